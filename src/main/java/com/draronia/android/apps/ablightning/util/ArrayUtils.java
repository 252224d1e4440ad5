/*
 * Holds a single null-tolerant emptiness check for collections, so callers need no separate null
 * test.
 */
package com.draronia.android.apps.ablightning.util;

import java.util.Collection;

public class ArrayUtils {

    /**
     * @return true for a null or empty collection
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
