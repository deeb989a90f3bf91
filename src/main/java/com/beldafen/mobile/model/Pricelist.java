/*
 * Holds one price entry, a group and details string plus two double amounts, and flattens it into
 * a Parcel for passing between Android components.
 */
package com.beldafen.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pricelist implements Parcelable {
    public String group;
    public String details;
    public double price;
    public double dp;

    public Pricelist() {
    }

    /**
     * Reads group, details, price and dp in the order writeToParcel writes them; the two doubles
     * must stay last, after both strings, or the values land in the wrong fields.
     */
    public Pricelist(Parcel in) {
        group = in.readString();
        details = in.readString();
        price = in.readDouble();
        dp = in.readDouble();
    }

    public static final Creator<Pricelist> CREATOR = new Creator<Pricelist>() {
        @Override
        public Pricelist createFromParcel(Parcel in) {
            return new Pricelist(in);
        }

        @Override
        public Pricelist[] newArray(int size) {
            return new Pricelist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(group);
        dest.writeString(details);
        dest.writeDouble(price);
        dest.writeDouble(dp);
    }


    @Override
    public String toString() {
        return "Dealers";
    }

}
