// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no network of its own;
// it hands every call on to the host's android.location.Geocoder. The API key is ignored.
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

public class Geocoder {

    private final android.location.Geocoder mGeocoder;

    public Geocoder(Context context, String key) {
        mGeocoder = new android.location.Geocoder(context);
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        return mGeocoder.getFromLocation(latitude, longitude, maxResults);
    }

    public List<Address> getFromLocationName(String locationName, int maxResults)
            throws IOException {
        return mGeocoder.getFromLocationName(locationName, maxResults);
    }

    public List<Address> getFromLocationName(String locationName, int maxResults,
            double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude,
            double upperRightLongitude) throws IOException {
        return mGeocoder.getFromLocationName(locationName, maxResults, lowerLeftLatitude,
                lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
    }
}
