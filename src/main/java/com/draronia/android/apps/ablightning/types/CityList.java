/*
 * Holds a Group of City entries: mCities is null until setCities is called, so callers that read
 * it first must expect null.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * The cities the server offers.
 */
public class CityList implements AblightningType {

    private Group<City> mCities;

    public CityList() {

    }

    public Group<City> getCities() {
        return mCities;
    }

    public void setCities(Group<City> cities) {
        this.mCities = cities;
    }

}
