package com.beldafen.mobile.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable news item. Only the image source string imageSrc goes into the parcel; the Drawable
 * does not.
 */
public class News implements Parcelable {

    public Drawable image;
    public String articleSrc;
    public String imageSrc;
    public String category;
    public String date;
    public String title;

    public News() {
    }

    /**
     * Reads imageSrc, title, category, date and articleSrc, matching writeToParcel. The image is
     * not in the parcel, and the system resources hold no app drawable, so image stays null.
     */
    public News(Parcel in) {
        imageSrc = in.readString();
        title = in.readString();
        category = in.readString();
        date = in.readString();
        articleSrc = in.readString();
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageSrc);
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(date);
        dest.writeString(articleSrc);
    }


    @Override
    public String toString() {
        return "News";
    }
}
