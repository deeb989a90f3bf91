/*
 * Holds one reward stub record and flattens it into a Parcel so Android can pass it between
 * components. All ten fields are written by writeToParcel and read back by the Parcel constructor
 * in the same order, starting with id and ending with user_id.
 */
package com.beldafen.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardStub implements Parcelable {
    public int id;
    public int rewards_id;
    public int user_id;
    public int claimed;

    public String date_redeemed;
    public String date_claimed;
    public String sec;
    public String rewards_code;
    public String rewards_description;
    public String name;

    public RewardStub() {
    }

    /**
     * Reads id, three strings, rewards_id, two strings, claimed, name and user_id, matching
     * writeToParcel; since reads are positional, changing either side alone shifts values into the
     * wrong fields.
     */
    public RewardStub(Parcel in) {
        id = in.readInt();
        date_redeemed = in.readString();
        date_claimed = in.readString();
        sec = in.readString();
        rewards_id = in.readInt();
        rewards_code = in.readString();
        rewards_description = in.readString();
        claimed = in.readInt();
        name = in.readString();
        user_id = in.readInt();
    }

    public static final Creator<RewardStub> CREATOR = new Creator<RewardStub>() {
        @Override
        public RewardStub createFromParcel(Parcel in) {
            return new RewardStub(in);
        }

        @Override
        public RewardStub[] newArray(int size) {
            return new RewardStub[size];
        }
    };

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date_redeemed);
        dest.writeString(date_claimed);
        dest.writeString(sec);
        dest.writeInt(rewards_id);
        dest.writeString(rewards_code);
        dest.writeString(rewards_description);
        dest.writeInt(claimed);
        dest.writeString(name);
        dest.writeInt(user_id);
    }

    @Override
    public String toString() {
        return "Stubs";
    }
}
