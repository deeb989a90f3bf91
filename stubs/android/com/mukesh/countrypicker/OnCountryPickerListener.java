// Stand-in for com.mukesh country-picker's listener (that library is served by JitPack only).
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
