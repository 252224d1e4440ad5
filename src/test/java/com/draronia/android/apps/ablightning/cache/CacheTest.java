/*
 * Tests that coupons written through Cache can be read back. In the first test three purchases,
 * two of the same discount, are added; the application's onCreate then runs again and the coupons
 * are read back over the same files. That test checks that each field came back, that the
 * purchases of one discount merged, and their order. The second test checks, without a restart,
 * that titles and business names with ampersand and angle brackets come back unchanged. The Server
 * rule gives each test its own server.
 */
package com.draronia.android.apps.ablightning.cache;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static org.junit.Assert.assertEquals;

import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.http.HttpService;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.types.User;

import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My coupons written through Cache survive a new start of the application. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();

    @Test
    public void myCouponsSurviveRestart() throws Exception {
        HttpService http = app().getHttpService();
        User user = http.register("keeper", "secret1", "keeper@mail.cn", null, null);
        http.setSession(user.getSession());
        // Buying d1 twice around a d5 purchase shows that a repeated discount merges with its
        // earlier coupon instead of adding an entry.
        Coupon first = http.buyDiscount(user.getId(), "d1");
        Coupon other = http.buyDiscount(user.getId(), "d5");
        Coupon second = http.buyDiscount(user.getId(), "d1");
        Cache.get().addNewCoupon(first);
        Cache.get().addNewCoupon(other);
        Cache.get().addNewCoupon(second); // joins d1's coupon, which moves to the top

        // Only a new Cache built in onCreate can show what reached the files, rather than what
        // stayed in memory.
        app().onCreate(); // a new start: new resource manager and disk cache over the same files
        Group<Coupon> read = Cache.get().getMyCoupons();

        // Three purchases give two entries: d1, with both of its items, first, then d5.
        assertEquals(2, read.size());
        Coupon d1 = read.get(0);
        assertEquals("d1", d1.getDiscount().getId());
        assertEquals("烤鸭套餐8折", d1.getDiscount().getTitle());
        assertEquals(first.getDiscount().getState(), d1.getDiscount().getState());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times are compared formatted to whole seconds, so precision below a second need not
        // survive storage.
        assertEquals(sdf.format(first.getDiscount().getEndTime()),
                sdf.format(d1.getDiscount().getEndTime()));
        Biz biz = d1.getDiscount().getBiz();
        assertEquals("b1", biz.getId());
        assertEquals("全聚德烤鸭店(前门店)", biz.getName());
        assertEquals(116397500, biz.getLongitudeE6());
        assertEquals(39899500, biz.getLatitudeE6());
        assertEquals("010-65112418", biz.getTel());
        assertEquals("东城区前门大街30号", biz.getAddress());
        assertEquals(first.getDiscount().getBiz().getLogo(), biz.getLogo());
        // The items keep purchase order: the first purchase's item at index 0 and the later one
        // appended at index 1.
        assertEquals(2, d1.getCouponItems().size());
        assertEquals(first.getCouponItems().get(0).getId(), d1.getCouponItems().get(0).getId());
        assertEquals(second.getCouponItems().get(0).getId(), d1.getCouponItems().get(1).getId());
        assertEquals(0, d1.getCouponItems().get(1).getState());
        assertEquals(sdf.format(second.getCouponItems().get(0).getBuyTime()),
                sdf.format(d1.getCouponItems().get(1).getBuyTime()));
        assertEquals("d5", read.get(1).getDiscount().getId());
        assertEquals(116411000, read.get(1).getDiscount().getBiz().getLongitudeE6());
        assertEquals(other.getCouponItems().get(0).getId(),
                read.get(1).getCouponItems().get(0).getId());
    }

    @Test
    public void namesWithAmpersandAndBracketsSurvive() throws Exception {
        User user = TestSupport.signUp("sharer");
        Coupon coupon = app().getHttpService().buyDiscount(user.getId(), "d1");
        // These edits are made on the local object only, so the strings read back can only have
        // come from what Cache stored.
        coupon.getDiscount().setTitle("买一送一 & <8折>");
        coupon.getDiscount().getBiz().setName("张记&李记");
        Cache.get().addNewCoupon(coupon);

        // Read back without a restart, through the same Cache instance.
        Group<Coupon> read = Cache.get().getMyCoupons();

        assertEquals(1, read.size());
        assertEquals("买一送一 & <8折>", read.get(0).getDiscount().getTitle());
        assertEquals("张记&李记", read.get(0).getDiscount().getBiz().getName());
    }
}
