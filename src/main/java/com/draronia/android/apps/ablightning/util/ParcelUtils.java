/*
 * Helpers that let Parcelable classes write nullable strings and dates, as well as booleans, as an
 * int flag followed by the value when present. Each read helper consumes exactly what its writer
 * produced.
 */
package com.draronia.android.apps.ablightning.util;

import android.os.Parcel;

import java.util.Date;

/**
 * Writes values with a presence flag before them, so a null comes back as null. Each read must
 * meet the write of the same kind.
 */
public class ParcelUtils {

    public static void writeStringToParcel(Parcel dest, String value) {
        if (value != null) {
            dest.writeInt(1);
            dest.writeString(value);
        } else {
            dest.writeInt(0);
        }
    }

    public static String readStringFromParcel(Parcel in) {
        return in.readInt() == 1 ? in.readString() : null;
    }

    public static void writeBooleanToParcel(Parcel dest, boolean value) {
        // Booleans carry no presence flag: the int itself is the value, 1 for true.
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBooleanFromParcel(Parcel in) {
        return in.readInt() == 1;
    }

    public static void writeDateToParcel(Parcel dest, Date value) {
        if (value != null) {
            dest.writeInt(1);
            // Dates are sent as epoch milliseconds and rebuilt with new Date, so the reader always
            // gets a new object.
            dest.writeLong(value.getTime());
        } else {
            dest.writeInt(0);
        }
    }

    public static Date readDateFromParcel(Parcel in) {
        return in.readInt() == 1 ? new Date(in.readLong()) : null;
    }
}
