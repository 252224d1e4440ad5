/*
 * Supplies a fixed city name; getCity ignores any stored setting.
 */
package com.draronia.android.apps.ablightning.data;

public class Preferences {

    public static String getCity() {
        return "北京";
    }
}
