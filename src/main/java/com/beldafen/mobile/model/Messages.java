/*
 * Holds one message record, mixing request, scheduling and reward fields, and flattens it into a
 * Parcel so Android can pass it between components. All nineteen fields travel: writeToParcel
 * writes them and the Parcel constructor reads them back in one fixed sequence that interleaves
 * strings and ints.
 */
package com.beldafen.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Messages implements Parcelable {
    public int expanded;
    public int msg_id;
    public int link_id;
    public int swiped;
    public int points_earned_spent;

    public String category;
    public String model;
    public String sub_model;
    public String job_type;
    public String status;
    public String vin;
    public String scheduled_on;
    public String requested_on;
    public String dealer;
    public String remarks;
    public String rewards_date;
    public String earn_thru;
    public String spent_in;
    public String reward_type;

    public Messages() {
    }


    /**
     * Mirrors writeToParcel step by step: category, msg_id, link_id, eight strings from model to
     * dealer, swiped, expanded, four strings from remarks to spent_in, points_earned_spent,
     * reward_type. Parcel reads are positional, so reading a string where an int was written
     * misreads every later field.
     */
    public Messages(Parcel in) {
        category = in.readString();
        msg_id = in.readInt();
        link_id = in.readInt();
        model = in.readString();
        sub_model = in.readString();
        job_type = in.readString();
        status = in.readString();
        vin = in.readString();
        scheduled_on = in.readString();
        requested_on = in.readString();
        dealer = in.readString();
        swiped = in.readInt();
        expanded = in.readInt();
        remarks = in.readString();
        rewards_date = in.readString();
        earn_thru = in.readString();
        spent_in = in.readString();
        points_earned_spent = in.readInt();
        reward_type = in.readString();
    }

    public static final Creator<Messages> CREATOR = new Creator<Messages>() {
        @Override
        public Messages createFromParcel(Parcel in) {
            return new Messages(in);
        }

        @Override
        public Messages[] newArray(int size) {
            return new Messages[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to the class must be written here and read at the same position in the
     * Parcel constructor, or it is lost when the object is passed through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeInt(msg_id);
        dest.writeInt(link_id);
        dest.writeString(model);
        dest.writeString(sub_model);
        dest.writeString(job_type);
        dest.writeString(status);
        dest.writeString(vin);
        dest.writeString(scheduled_on);
        dest.writeString(requested_on);
        dest.writeString(dealer);
        dest.writeInt(swiped);
        dest.writeInt(expanded);
        dest.writeString(remarks);
        dest.writeString(rewards_date);
        dest.writeString(earn_thru);
        dest.writeString(spent_in);
        dest.writeInt(points_earned_spent);
        dest.writeString(reward_type);
    }


    @Override
    public String toString() {
        return "Messages";
    }
}
