/*
 * Converts between E6 integer coordinates and decimal-degree strings, and measures distances
 * between E6 points. BigDecimal keeps the conversions exact and independent of the locale.
 */
package com.draronia.android.apps.ablightning.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Coordinates are E6 ints (degrees times 1,000,000). They travel as decimal degrees with six
 * decimals, and every pair of points is given longitude first.
 */
public class CoordUtils {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * @return the great-circle (haversine) distance between the two points in metres
     */
    public static long getDistance(int lng1E6, int lat1E6, int lng2E6, int lat2E6) {
        double lat1 = Math.toRadians(lat1E6 / 1E6);
        double lat2 = Math.toRadians(lat2E6 / 1E6);
        double dLat = lat2 - lat1;
        // The E6 difference fits in an int, since longitudes are at most 360000000 apart, and
        // dividing by the double 1E6 keeps the fraction.
        double dLng = Math.toRadians((lng2E6 - lng1E6) / 1E6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding error can push sqrt(h) slightly above 1, where asin returns NaN, so it is
        // capped. Example: the same longitude with latitudes 0.009 degrees apart gives about 1001
        // metres.
        return Math.round(2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    /**
     * @return the degrees with exactly six decimals, e.g. 116321686 gives "116.321686" and -5
     *         gives "-0.000005", whatever the locale
     */
    public static String encode(int e6) {
        return BigDecimal.valueOf(e6, 6).toPlainString();
    }

    /**
     * The inverse of encode: "116.321686" gives 116321686. Digits past the sixth decimal are
     * rounded half up.
     */
    public static int decodeSingleE6(String degrees) {
        // Malformed text throws NumberFormatException, and a result beyond the int range makes
        // intValueExact throw ArithmeticException. For example, "116.3216865" rounds up to
        // 116321687.
        return new BigDecimal(degrees).movePointRight(6).setScale(0, RoundingMode.HALF_UP)
                .intValueExact();
    }

    /**
     * A point in decimal degrees. The constructor takes the longitude first.
     */
    public static class LatLng {
        public double lat;
        public double lng;

        public LatLng(double lng, double lat) {
            this.lng = lng;
            this.lat = lat;
        }
    }
}
