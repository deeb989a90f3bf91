/*
 * Stores and reads string values in the app's private SharedPreferences file named by PREF_NAME,
 * printing each save and each value read to standard error. save writes synchronously with commit,
 * so a later getData sees the new value, and getData returns an empty string for a missing key.
 */
package com.beldafen.mobile.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    public static final String PREF_NAME = "com.beldafen.mobile";

    public void save(Context cxt, String key, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        System.err.println("SAVE");
        editor.commit();
    }


    public String getData(Context cxt, String key) {
        SharedPreferences settings = cxt.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String v = settings.getString(key, "");
        System.err.println("GET:"+v);
        return v;
    }

}
