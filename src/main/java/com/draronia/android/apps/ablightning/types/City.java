/*
 * Bean holding one city name: mName is null until setName is called, and the getter returns it as
 * stored.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * A city the server has deals for, known by its name.
 */
public class City implements AblightningType {

    private String mName;

    public City() {

    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

}
