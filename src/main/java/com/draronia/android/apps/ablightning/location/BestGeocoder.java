/*
 * Wraps the mapapi Geocoder so callers receive platform android.location.Address lists. Each
 * method passes its arguments through unchanged and lets the IOException the library declares
 * propagate.
 */
package com.draronia.android.apps.ablightning.location;

import android.content.Context;
import android.location.Address;

import com.autonavi.mapapi.Geocoder;

import java.io.IOException;
import java.util.List;

public class BestGeocoder {
    
    private Geocoder mCoder;
    
    public BestGeocoder(Context context) {
        // The second argument is the key string the mapapi Geocoder constructor takes. One
        // Geocoder is built per wrapper and reused for every lookup.
        mCoder = new Geocoder(context, "YOUR_MAPABC_API_KEY");
    }
    
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return mCoder.getFromLocation(latitude, longitude, maxResults);
    }
    
    /**
     * The four coordinates limit the search to the box running from the lower-left corner to the
     * upper-right corner.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        return mCoder.getFromLocationName(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude,
                upperRightLatitude, upperRightLongitude);
    }
    
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return mCoder.getFromLocationName(locationName, maxResults);
    }
}
