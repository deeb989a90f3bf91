/*
 * Holds one unit record, four int ids and numbers plus email, vin, model, sub_model and color, and
 * flattens it into a Parcel for passing between Android components.
 */
package com.beldafen.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Units implements Parcelable {
    public int id;
    public int user_id;
    public int year_model;
    public int lot_id;

    public String email;
    public String vin;
    public String model;
    public String sub_model;
    public String color;

    public Units() {
    }

    /**
     * Reads id, email, user_id, vin, model, sub_model, color, year_model and lot_id in the exact
     * order writeToParcel writes them; all nine fields travel, and reordering either side alone
     * misassigns values.
     */
    public Units(Parcel in) {
        id = in.readInt();
        email = in.readString();
        user_id = in.readInt();
        vin = in.readString();
        model = in.readString();
        sub_model = in.readString();
        color = in.readString();
        year_model = in.readInt();
        lot_id = in.readInt();

    }

    public static final Creator<Units> CREATOR = new Creator<Units>() {
        @Override
        public Units createFromParcel(Parcel in) {
            return new Units(in);
        }

        @Override
        public Units[] newArray(int size) {
            return new Units[size];
        }
    };

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeInt(user_id);
        dest.writeString(vin);
        dest.writeString(model);
        dest.writeString(sub_model);
        dest.writeString(color);
        dest.writeInt(year_model);
        dest.writeInt(lot_id);
    }


    @Override
    public String toString() {
        return "Units";
    }
}
