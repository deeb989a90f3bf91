// Stand-in for com.mukesh country-picker's Country (that library is served by JitPack only).
package com.mukesh.countrypicker;

public class Country {
    private final String name;

    public Country(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
