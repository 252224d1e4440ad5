/*
 * Supplies lazily created, shared comparators for sorting Discount objects. One orders by state
 * descending, then by the business's distance ascending, then by end time ascending; the other
 * orders by start time alone. Neither comparator holds state, so once built the same instance is
 * returned on every call.
 */
package com.draronia.android.apps.ablightning.util;

import com.draronia.android.apps.ablightning.types.Discount;

import java.util.Comparator;

public class Comparators {
    private static Comparator<Discount> sDiscountComparator = null;
    private static Comparator<Discount> sDiscountStartTimeComparator = null;

    public static Comparator<Discount> getDiscountComparator() {
        if (sDiscountComparator == null) {
            sDiscountComparator = new Comparator<Discount>() {
                // Higher state sorts first; equal states fall back to the nearer business, then
                // the earlier end time, and 0 is returned only when all three tie. Example: equal
                // states with distances 500 and 1000 give -1, so the 500 one comes first.
                public int compare(Discount object1, Discount object2) {
                    int state1 = object1.getState();
                    int state2 = object2.getState();
                    int ret = 0;
                    if (state1 > state2) {
                        ret = -1;
                    } else if (state1 < state2) {
                        ret = 1;
                    } else {
                        // Both discounts need a biz and an end time set to reach these
                        // tie-breakers.
                        long distance1 = object1.getBiz().getDistance();
                        long distance2 = object2.getBiz().getDistance();
                        if (distance1 < distance2) {
                            ret = -1;
                        } else if (distance1 > distance2) {
                            ret = 1;
                        } else {
                            long endtime1 = object1.getEndTime().getTime();
                            long endtime2 = object2.getEndTime().getTime();
                            if (endtime1 < endtime2) {
                                ret = -1;
                            } else if (endtime1 > endtime2) {
                                ret = 1;
                            }
                        }
                    }
                    return ret;
                }
            };
        }
        return sDiscountComparator;
    }

    public static Comparator<Discount> getDiscountStartTimeComparator() {
        if (sDiscountStartTimeComparator == null) {
            sDiscountStartTimeComparator = new Comparator<Discount>() {
                // Comparing the longs explicitly, rather than subtracting them, keeps large time
                // gaps from overflowing the int result.
                public int compare(Discount object1, Discount object2) {
                    int ret = 0;
                    long starttime1 = object1.getStartTime().getTime();
                    long starttime2 = object2.getStartTime().getTime();
                    if (starttime1 < starttime2) {
                        ret = -1;
                    } else if (starttime1 > starttime2) {
                        ret = 1;
                    }
                    return ret;
                }
            };
        }
        return sDiscountStartTimeComparator;
    }
}
