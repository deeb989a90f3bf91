package com.beldafen.mobile.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * is_digital is an int, not a boolean, both in the field and in the parcel.
 */
public class RewardItem implements Parcelable {
    public int id;
    public int is_digital;
    public int points_required;

    public String code;
    public String category;
    public String name;
    public String description;
    public Drawable image;

    public RewardItem() {
    }

    /**
     * Reads id, code, description, category, is_digital, points_required and name, the same order
     * writeToParcel uses. The image is not in the parcel, and the system resources hold no app
     * drawable, so image stays null.
     */
    public RewardItem(Parcel in) {
        id = in.readInt();
        code = in.readString();
        description = in.readString();
        category = in.readString();
        is_digital = in.readInt();
        points_required = in.readInt();
        name = in.readString();
    }

    public static final Creator<RewardItem> CREATOR = new Creator<RewardItem>() {
        @Override
        public RewardItem createFromParcel(Parcel in) {
            return new RewardItem(in);
        }

        @Override
        public RewardItem[] newArray(int size) {
            return new RewardItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeInt(is_digital);
        dest.writeInt(points_required);
        dest.writeString(name);
    }

    @Override
    public String toString() {
        return "RewardsItems";
    }
}
