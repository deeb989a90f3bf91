package com.beldafen.mobile.utils;

import android.view.View;

/**
 * Shows and hides a row's detail layout.
 */
public class ViewAnimation {

    public static void expand(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public static void collapse(View v) {
        v.setVisibility(View.GONE);
    }
}
