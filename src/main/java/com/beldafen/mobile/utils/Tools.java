package com.beldafen.mobile.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.beldafen.mobile.R;
import com.google.android.gms.maps.GoogleMap;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small shared helpers for the screens: status bar colour, date texts and the expand arrow.
 */
public class Tools {

    public static void setSystemBarColor(Activity act) {
        setSystemBarColor(act, R.color.colorPrimary);
    }

    public static void setSystemBarColor(Activity act, int color) {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        act.getWindow().setStatusBarColor(act.getResources().getColor(color));
    }

    public static GoogleMap configActivityMaps(GoogleMap googleMap) {
        return googleMap;
    }

    public static String getFormattedDateCustom(long dateTime) {
        return new SimpleDateFormat("MM-dd-yyyy").format(new Date(dateTime));
    }

    /**
     * Hour and minute as "HH:mm", e.g. "14:05", so callers can split the text on ':'.
     */
    public static String getFormattedTimeCustom(long dateTime) {
        return new SimpleDateFormat("HH:mm").format(new Date(dateTime));
    }

    /**
     * The datetime text that the Odoo server stores, e.g. "2024-03-01 06:30:00".
     */
    public static String getFormattedTimestampCustom(long dateTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dateTime));
    }

    public static void toggleArrow(boolean show, View view) {
        toggleArrow(show, view, true);
    }

    /**
     * Points the arrow up (180 degrees) when show is true and down otherwise. Without delay the
     * turn takes no time, for restoring a row's state on bind.
     */
    public static void toggleArrow(boolean show, View view, boolean delay) {
        view.animate().setDuration(delay ? 200 : 0).rotation(show ? 180f : 0f);
    }
}
