// Stand-in for com.mukesh country-picker (JitPack only): a dialog listing java.util.Locale's countries.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Locale;

public class CountryPicker {
    private final OnCountryPickerListener listener;

    private CountryPicker(OnCountryPickerListener listener) {
        this.listener = listener;
    }

    public void showDialog(Activity activity) {
        String[] codes = Locale.getISOCountries();
        final String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = new Locale("", codes[i]).getDisplayCountry();
        }
        Arrays.sort(names);
        // Each picked Country carries only its display name here; the library's also carries code,
        // dial code and flag.
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> listener.onSelectCountry(new Country(names[which])))
                .show();
    }

    public static class Builder {
        private OnCountryPickerListener listener;

        /**
         * The context is ignored in this stub, unlike the library, which keeps it for the picker.
         */
        public Builder with(Context context) {
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(listener);
        }
    }
}
