/*
 * Keeps the user's coupons in one disk-cached XML file, writing it as hand-built XML and reading
 * it back through CouponListParser. A single shared instance comes from get(), and init must
 * supply the application first, because the disk cache is reached through it. addNewCoupon reads
 * the stored list, merges or prepends the new coupon, and rewrites the whole file. Write failures
 * are swallowed, and read failures yield an empty group.
 */
package com.draronia.android.apps.ablightning.cache;

import android.text.TextUtils;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.http.parser.AbstractParser;
import com.draronia.android.apps.ablightning.http.parser.CouponListParser;
import com.draronia.android.apps.ablightning.resource.DiskCache;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.CouponList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public class Cache {
    private static final String TAG = "Cache";

    private static final boolean DEBUG = false;

    private static final String MY_COUPONS_FILE_NAME = "mycoupons";

    private Ablightning mApp;

    private static Cache mInstance;

    private Cache() {

    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static Cache get() {
        if (mInstance == null) {
            mInstance = new Cache();
        }
        return mInstance;
    }

    /**
     * Must run before the cache methods, since getDiskCache dereferences this application object.
     */
    public void init(Ablightning context) {
        mApp = context;
    }

    public void clearMyCouponsCache() {
        getDiskCache().invalidate(MY_COUPONS_FILE_NAME);
    }

    /**
     * Replaces the stored file with the full group, never appending. Element names must match what
     * CouponListParser reads back in getMyCoupons.
     */
    public void updateMyCouponsCache(Group<Coupon> coupons) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<root><deallist>");
            // One formatter serves every timestamp in this call, so start, end and buy times share
            // one pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Coupon c : coupons) {
                sb.append("<deal>");
                sb.append("<id>").append(c.getDiscount().getId()).append("</id>");
                // Text values are escaped, so a name with & or < keeps the file well-formed.
                sb.append("<title>").append(xml(c.getDiscount().getTitle())).append("</title>");
                sb.append("<start>").append(sdf.format(c.getDiscount().getStartTime()))
                        .append("</start>");
                sb.append("<end>").append(sdf.format(c.getDiscount().getEndTime())).append("</end>");
                sb.append("<state>").append(c.getDiscount().getState()).append("</state>");
                sb.append("<biz>");
                sb.append("<bid>").append(c.getDiscount().getBiz().getId()).append("</bid>");
                // Coordinates are E6 integers passed through CoordUtils.encode; longitude goes to
                // mapx and latitude to mapy.
                sb.append("<mapx>")
                        .append(CoordUtils.encode(c.getDiscount().getBiz().getLongitudeE6()))
                        .append("</mapx>");
                sb.append("<mapy>")
                        .append(CoordUtils.encode(c.getDiscount().getBiz().getLatitudeE6()))
                        .append("</mapy>");
                sb.append("<bname>").append(xml(c.getDiscount().getBiz().getName()))
                        .append("</bname>");
                sb.append("<tel>").append(xml(c.getDiscount().getBiz().getTel())).append("</tel>");
                sb.append("<addr>").append(xml(c.getDiscount().getBiz().getAddress()))
                        .append("</addr>");
                sb.append("<logo>").append(xml(c.getDiscount().getBiz().getLogo()))
                        .append("</logo>");
                sb.append("</biz>");
                // Each coupon item becomes one coupons element inside its deal, so an empty item
                // list writes a deal with none.
                for (CouponItem ci : c.getCouponItems()) {
                    sb.append("<coupons>");
                    sb.append("<code>").append(ci.getId()).append("</code>");
                    sb.append("<state>").append(ci.getState()).append("</state>");
                    sb.append("<time>").append(sdf.format(ci.getBuyTime())).append("</time>");
                    sb.append("</coupons>");
                }
                sb.append("</deal>");
            }
            sb.append("</deallist></root>");
            ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes());
            getDiskCache().store(MY_COUPONS_FILE_NAME, is);

            is.close();
        } catch (Exception e) {
            // Failures to write the cache are ignored.
        }
    }

    /**
     * For example, if stored deals are A, B, C and the new coupon matches B's discount id, its
     * items are appended to B's and B moves first, giving B, A, C. An unmatched coupon is inserted
     * at the front instead.
     */
    public void addNewCoupon(Coupon coupon) {
        Group<Coupon> old = getMyCoupons();
        boolean exist = false;
        for (int i = 0; i < old.size(); i++) {
            if (old.get(i).getDiscount().getId().equals(coupon.getDiscount().getId())) {
                old.get(i).getCouponItems().addAll(coupon.getCouponItems());
                old.add(0, old.remove(i));
                exist = true;
                break;
            }
        }
        if (!exist) {
            old.add(0, coupon);
        }
        updateMyCouponsCache(old);
    }

    /**
     * A missing file or any parse error returns a new empty group rather than throwing, so
     * addNewCoupon starts from an empty list in that case.
     */
    public Group<Coupon> getMyCoupons() {
        try {
            InputStream is = getDiskCache().getInputStream(MY_COUPONS_FILE_NAME);
            try {
                CouponListParser cp = new CouponListParser();
                CouponList cl = cp.parse(AbstractParser.createXmlPullParser(is));
                return cl.getCoupons();
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return new Group<Coupon>();
        }
    }

    /** The text escaped for an XML element; null is written as "null", as append does. */
    private static String xml(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    private DiskCache getDiskCache() {
        return mApp.getRemoteResourceManager().getDiskCache();
    }
}
