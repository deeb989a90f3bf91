/*
 * Holds one dealer record and lets Android pass it between components by flattening it into a
 * Parcel. writeToParcel and the Parcel constructor must walk the fields in the same order, and
 * CREATOR is the hook the platform calls to rebuild instances.
 */
package com.beldafen.mobile.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class Dealers implements Parcelable {
    public int dealer_id;
    public String name;
    public String address;
    public String category;
    public String contact;
    public String coordinates;
    public String imageSrc;
    public String phone;
    public String home_service;
    /**
     * Never written to the parcel, so an instance rebuilt through CREATOR has a null image.
     */
    public Drawable image;

    public Dealers() {
    }


    /**
     * Reads eight strings and then dealer_id, mirroring writeToParcel; Parcel reads are
     * positional, so reordering either side alone shifts values into the wrong fields.
     */
    public Dealers(Parcel in) {
        name = in.readString();
        address = in.readString();
        category = in.readString();
        contact = in.readString();
        imageSrc = in.readString();
        coordinates = in.readString();
        phone = in.readString();
        home_service = in.readString();
        dealer_id = in.readInt();
    }

    public static final Creator<Dealers> CREATOR = new Creator<Dealers>() {
        @Override
        public Dealers createFromParcel(Parcel in) {
            return new Dealers(in);
        }

        @Override
        public Dealers[] newArray(int size) {
            return new Dealers[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(category);
        dest.writeString(contact);
        dest.writeString(imageSrc);
        dest.writeString(coordinates);
        dest.writeString(phone);
        dest.writeString(home_service);
        dest.writeInt(dealer_id);
    }


    @Override
    public String toString() {
        return "Dealers";
    }
}
