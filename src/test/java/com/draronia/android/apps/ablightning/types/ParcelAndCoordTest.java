/*
 * Checks that the app's Parcelable model types (Discount, Biz, Coupon, CouponItem, User, Notice,
 * Version) survive being written to a Parcel and read back, and it also checks the CoordUtils
 * coordinate helpers. Each object graph is built with setters, copied through roundTrip, and
 * checked field by field. Where a getter is missing, the check compares the marshalled bytes of
 * the original and the copy. Nested groups, null fields and default values are covered on purpose.
 * The coordinate test checks E6 text encoding under a comma-decimal locale, decoding with
 * rounding, and great-circle distances with a tolerance.
 */
package com.draronia.android.apps.ablightning.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelAndCoordTest {

    /**
     * Writes the value, rewinds, and rebuilds it through the type's CREATOR, so the copy is a
     * fresh object made only from parcel data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the read position at the end of the data, so without this rewind
            // createFromParcel would read past everything just written.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // The parcel goes back to the pool in finally, so a creator that throws does not leak
            // it.
            parcel.recycle();
        }
    }

    /** The parcel bytes, so fields without getters are compared too. */
    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // The bytes are copied out of the parcel before the finally block recycles it.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The end time is 7200000 ms after the start, which is 7200 seconds and matches
     * endSecondsLeft, so the fixture is self-consistent.
     */
    private static Discount discount(String id, Biz biz) {
        Discount discount = new Discount();
        discount.setId(id);
        discount.setTitle("5折蛋糕");
        discount.setState(Discount.STATE_NOW);
        discount.setStartTime(new Date(1300000000000L));
        discount.setEndTime(new Date(1300007200000L));
        discount.setEndSecondsLeft(7200);
        discount.setLimit(3);
        discount.setIsNeedCoupon(true);
        discount.setBiz(biz);
        return discount;
    }

    /**
     * The coordinates are degrees times one million, so 116321686 is 116.321686. The nested
     * discount list lets the test see a Biz carry its own Group through the parcel.
     */
    private static Biz biz() {
        Biz biz = new Biz();
        biz.setId("b1");
        biz.setName("示例蛋糕店");
        biz.setLongitudeE6(116321686);
        biz.setLatitudeE6(39984702);
        biz.setLogo("http://api.example/logo/b1.png");
        biz.setFansCount(12);
        biz.setIsFavorite(true);
        biz.setDistance(850);
        Group<Discount> others = new Group<Discount>();
        // The inner discount has no Biz, so the nesting stops after one level, and the test can
        // check that a null Biz is read back as null.
        others.add(discount("d2", null));
        biz.setDiscounts(others);
        return biz;
    }

    @Test
    public void discountWithBizCouponAndUserSurviveParcel() {
        Discount discount = roundTrip(discount("d1", biz()), Discount.CREATOR);
        assertEquals("d1", discount.getId());
        // Description is never set, so this checks that an unset string comes back null and not
        // empty.
        assertNull(discount.getDescription());
        assertTrue(discount.isNeedCoupon());
        assertEquals(1300007200000L, discount.getEndTime().getTime());
        Biz biz = discount.getBiz();
        assertEquals("示例蛋糕店", biz.getName());
        assertEquals(39984702, biz.getLatitudeE6());
        assertTrue(biz.isFavorite());
        assertEquals(850, biz.getDistance());
        assertNull(biz.getTel());
        // The logo string is turned into a Uri on read. Its last path segment proves the whole URL
        // survived.
        assertEquals("b1.png", biz.getLogoUri().getLastPathSegment());
        assertEquals("d2", biz.getDiscounts().get(0).getId());
        assertNull(biz.getDiscounts().get(0).getBiz());
        // These two use fresh objects, not parcel copies: an unset distance defaults to -1, and no
        // logo gives a null Uri.
        assertEquals(-1, new Biz().getDistance());
        assertNull(new Biz().getLogoUri());

        Coupon coupon = new Coupon();
        coupon.setDiscount(discount("d1", biz()));
        Group<CouponItem> items = new Group<CouponItem>();
        CouponItem used = new CouponItem();
        used.setId("C-1");
        used.setState(1);
        used.setBuyTime(new Date(1300000500000L));
        items.add(used);
        // A blank CouponItem next to a filled one checks that null id and null buy time survive
        // inside a list without shifting later entries.
        items.add(new CouponItem());
        coupon.setCouponItems(items);
        User user = new User();
        user.setName("demo");
        user.setCouponCount(1);
        Group<Coupon> coupons = new Group<Coupon>();
        coupons.add(coupon);
        // A blank Coupon with no discount checks that a null nested Discount is written and read
        // back as null.
        coupons.add(new Coupon());
        user.setCoupons(coupons);

        User copy = roundTrip(user, User.CREATOR);
        assertEquals("demo", copy.getName());
        assertNull(copy.getEmail());
        assertEquals(2, copy.getCoupons().size());
        Coupon copied = copy.getCoupons().get(0);
        assertEquals("b1", copied.getDiscount().getBiz().getId());
        assertEquals(2, copied.getCouponItems().size());
        assertEquals("C-1", copied.getCouponItems().get(0).getId());
        assertEquals(1, copied.getCouponItems().get(0).getState());
        assertEquals(1300000500000L, copied.getCouponItems().get(0).getBuyTime().getTime());
        assertNull(copied.getCouponItems().get(1).getId());
        assertNull(copied.getCouponItems().get(1).getBuyTime());
        assertNull(copy.getCoupons().get(1).getDiscount());
        // Writing the copy again must give the same bytes as the original, which catches any field
        // the getters above do not reach.
        assertArrayEquals(bytes(user), bytes(copy));
    }

    @Test
    public void noticeAndVersionSurviveParcel() {
        Notice notice = new Notice();
        notice.setId("n1");
        notice.setStartTime(new Date(1300000000000L));
        notice.setEndTime(new Date(1300086400000L));
        notice.setRemainSeconds(90);
        Notice copy = roundTrip(notice, Notice.CREATOR);
        assertEquals("n1", copy.getId());
        assertNull(copy.getContent());
        assertEquals(90, copy.getRemainSeconds());
        // The byte check covers Notice fields that are not asserted here, such as the start and
        // end times.
        assertArrayEquals(bytes(notice), bytes(copy));

        Version version = new Version();
        version.setVersion("1.2.10");
        version.setUpgradeType(2);
        Version v = roundTrip(version, Version.CREATOR);
        assertEquals(2, v.getUpgradeType());
        assertNull(v.getUrl());
        // The comparison is numeric per dot-separated part. Against 1.2.9 the last parts are 10
        // and 9, so 1.2.10 is newer, although as strings "10" sorts before "9".
        Version.setCurrentVersion("1.2.9");
        assertTrue(v.hasNewVersion());
        Version.setCurrentVersion("1.2.10");
        assertFalse(v.hasNewVersion());
        // Against 1.10 the second parts are 2 and 10, so 1.2.10 is older and no update is offered.
        Version.setCurrentVersion("1.10");
        assertFalse(v.hasNewVersion());
        // A Version whose own version was never set reports no new version.
        assertFalse(new Version().hasNewVersion());
    }

    @Test
    public void coordinatesEncodeDecodeAndDistance() {
        Locale saved = Locale.getDefault();
        // The German default locale uses a comma as the decimal mark, so these asserts prove
        // encode writes a dot whatever the default locale is. The saved locale is restored in
        // finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("116.321686", CoordUtils.encode(116321686));
            assertEquals("-0.000005", CoordUtils.encode(-5));
            assertEquals("0.000000", CoordUtils.encode(0));
            // The values cover both hemispheres, one-unit magnitudes around zero, the ±180/±90
            // extremes and a small value (100 → "0.000100"), each of which must decode back
            // exactly.
            for (int e6 : new int[] {116321686, 39984702, -122419416, -5, 5, 1, -1, 0,
                    180000000, -90000000, 100}) {
                assertEquals(e6, CoordUtils.decodeSingleE6(CoordUtils.encode(e6)));
            }
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(39984702, CoordUtils.decodeSingleE6("39.984702"));
        // 116.3216865 is 116321686.5 millionths and decodes to 116321687, so decoding rounds
        // rather than truncates.
        assertEquals(116321687, CoordUtils.decodeSingleE6("116.3216865"));

        // One degree of latitude, and one of longitude on the equator, is about 111.2 km.
        assertEquals(111195, CoordUtils.getDistance(116000000, 39000000, 116000000, 40000000), 100);
        // Longitudes -0.5 and 0.5 on the equator are one degree apart. The expected 111195 m
        // equals 6371000 × π / 180, the arc of one degree on a sphere of radius 6371 km, within
        // 100 m.
        assertEquals(111195, CoordUtils.getDistance(-500000, 0, 500000, 0), 100);
        // Identical points must give exactly zero, with no rounding noise.
        assertEquals(0, CoordUtils.getDistance(116321686, 39984702, 116321686, 39984702));
    }
}
