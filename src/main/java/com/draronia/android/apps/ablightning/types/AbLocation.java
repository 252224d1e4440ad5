/*
 * Holds one android Address, which carries both the coordinates and any geocoded lines.
 * Ablightning.updateLocation reads its latitude, longitude, first line and locality.
 */
package com.draronia.android.apps.ablightning.types;

import android.location.Address;

/**
 * A located point with its geocoded address. A bare Address with only coordinates stands for a
 * fix that could not be geocoded.
 */
public class AbLocation implements AblightningType {

    private Address mAddress;

    public AbLocation() {

    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        this.mAddress = address;
    }

}
