/*
 * Robolectric tests for the deal screens run each activity against the test server from the
 * mServer rule and poll with waitFor until background loads reach the views. Small helpers build
 * the intents with their extras, read text and drawable resource ids, and capture the activity
 * that a click starts. Several tests check state shared across screens. These include the coupon
 * cache that the buy, my-coupons and detail screens fill and read, the follow and unfollow
 * broadcasts that update the followed-businesses list, and the AsyncTask executor that two tests
 * pause to control when background work finishes.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static com.draronia.android.apps.ablightning.TestSupport.signUp;
import static com.draronia.android.apps.ablightning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.cache.Cache;
import com.draronia.android.apps.ablightning.http.HttpService;
import com.draronia.android.apps.ablightning.types.AbLocation;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.User;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Discount, business, buying, my coupons, coupon detail, followed businesses. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    /**
     * Broadcast actions sent when a business is followed or unfollowed; the followed-businesses
     * list reacts to them, and the tests match them against the last broadcast sent.
     */
    private static final String FAV_BIZ = "com.draronia.android.apps.ablightning.intent.action.FAV_BIZ";
    private static final String UNFAV_BIZ = "com.draronia.android.apps.ablightning.intent.action.UNFAV_BIZ";

    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();
    /**
     * The application's HTTP service, used to set up and read server-side state directly, without
     * going through the screens.
     */
    private HttpService mHttp;

    @Before
    public void setUp() throws Exception {
        mHttp = app().getHttpService();
    }

    /**
     * Runs the activity to the resumed, visible state in one step; loads started there finish
     * later, so tests wait on their views.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent discount(String bizId, String discountId) {
        return new Intent(app(), DiscountActivity.class).putExtra("biz_id", bizId)
                .putExtra("discount_id", discountId);
    }

    private static Intent biz(String bizId) {
        return new Intent(app(), BizActivity.class).putExtra("biz_id", bizId);
    }

    private static Intent buy(String dealId) {
        return new Intent(app(), DiscountBuyResultActivity.class).putExtra("deal_id", dealId);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The resource id that the background drawable was created from, so button states are compared
     * by drawable resource.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Clicks the view and returns the intent of the activity it started. */
    private static Intent click(Activity a, View v) {
        // Returns null when the click starts nothing; reading the next started activity also
        // removes it, so each click is checked against fresh state.
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent click(Activity a, int id) {
        return click(a, a.findViewById(id));
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Reads the newest of all broadcasts the app has sent; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    /** The device has a map app, which the address opens. */
    private static void installMaps() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // With this package installed, the geo intent that an address click builds can be captured
        // and checked.
        shadowOf(app().getPackageManager()).installPackage(maps);
    }

    /** The list's own adapter, under the header/footer wrapper when there is one. */
    private static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with header or footer views wraps its adapter, so the rows under test come from
        // the wrapped one.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void discountShowsDealBusinessAndOtherDeals() {
        DiscountActivity a = open(DiscountActivity.class, discount("b1", "d1"));
        // The title stays empty until the discount loads, so non-empty text marks the load as
        // finished.
        waitFor(() -> text(a, R.id.discount_title).length() > 0);

        assertEquals("烤鸭套餐8折", text(a, R.id.discount_title));
        assertEquals("凭优惠券享烤鸭套餐8折，每桌限用一张。", text(a, R.id.discount_description));
        // Only the shape of the time range is checked: two HH:mm times joined by a tilde at the
        // end of the text.
        assertTrue(text(a, R.id.discount_time).matches(".*\\d\\d:\\d\\d~\\d\\d:\\d\\d"));
        assertEquals("全聚德烤鸭店(前门店)", text(a, R.id.biz_name));
        assertEquals("东城区前门大街30号", text(a, R.id.biz_address));
        assertEquals("010-65112418", text(a, R.id.biz_tel));
        Button buy = a.findViewById(R.id.buy_button);
        assertTrue(buy.isEnabled());
        assertEquals("立即抢购", buy.getText().toString());
        assertEquals(R.drawable.bg_buy_button_now, background(buy));

        // The business's other current deals (d3 is over): separator and row each.
        LinearLayout others = a.findViewById(R.id.other_discounts_container);
        // Five children are one leading child plus a separator and a row each for d2 and d4, which
        // puts d2's row at index 2.
        assertEquals(5, others.getChildCount());
        assertEquals("午市特价", text(others.getChildAt(2), R.id.other_discount_title));
        Intent other = click(a, others.getChildAt(2));
        assertEquals(DiscountActivity.class.getName(), started(other));
        assertEquals("d2", other.getStringExtra("discount_id"));
        assertEquals("b1", other.getStringExtra("biz_id"));
        // Refreshing rebuilds the container instead of appending to it, so the count is still five
        // once the progress dialog closes.
        a.onClickRefresh(null);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, others.getChildCount());

        Intent result = click(a, buy);
        assertEquals(DiscountBuyResultActivity.class.getName(), started(result));
        assertEquals("d1", result.getStringExtra("deal_id"));

        // Sharing wraps the send intent in a chooser, so the shared text is read from the wrapped
        // intent's extras.
        Intent share = click(a, R.id.title_share_button);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String shared = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("马上要去全聚德烤鸭店(前门店)了。爱帮#优惠时刻#提供的优惠，烤鸭套餐8折"));

        Intent bizIntent = click(a, R.id.biz_name);
        assertEquals(BizActivity.class.getName(), started(bizIntent));
        assertEquals("b1", bizIntent.getStringExtra("biz_id"));
        installMaps();
        Intent geo = click(a, R.id.biz_address);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI centres on the business coordinates and repeats them in the query, with the
        // business name as the label.
        assertEquals("geo:39.8995,116.3975?q=39.8995,116.3975(全聚德烤鸭店（前门店）)",
                geo.getData().toString());
        Intent dial = click(a, R.id.biz_tel);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65112418", dial.getDataString());
    }

    @Test
    public void severalPhoneNumbersAreOfferedToChoose() {
        DiscountActivity a = open(DiscountActivity.class, discount("b7", "d10"));
        waitFor(() -> text(a, R.id.biz_tel).length() > 0);
        a.findViewById(R.id.biz_tel).performClick();
        // Several numbers are offered in a list dialog; item 1 is the second number, which the
        // dial intent then carries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:010-62562277", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void buyButtonIsDisabledUnlessCouponDealIsOn() {
        // Each row holds a deal, the disabled button's label and its background resource: no
        // coupon needed, not yet started, and ended.
        Object[][] cases = {
            {"d4", "无需优惠券", R.drawable.bg_buy_button_no_need_coupons},
            {"d2", "即将开始", R.drawable.bg_buy_button_coming},
            {"d3", "已经结束", R.drawable.bg_buy_button_expire},
        };
        for (Object[] c : cases) {
            DiscountActivity a = open(DiscountActivity.class, discount("b1", (String) c[0]));
            Button buy = a.findViewById(R.id.buy_button);
            // The button becomes visible only after the deal loads, which is the signal to check
            // it.
            waitFor(() -> buy.getVisibility() == View.VISIBLE);
            assertFalse(buy.isEnabled());
            assertEquals(c[1], buy.getText().toString());
            assertEquals(c[2], background(buy));
        }
    }

    @Test
    public void businessShowsDetailLogoAndFollows() throws Exception {
        // Signing up first gives an account, so following goes to the server instead of opening
        // login.
        User user = signUp("fan");
        BizActivity a = open(BizActivity.class, biz("b1"));
        waitFor(() -> text(a, R.id.biz_name).length() > 0);

        assertEquals("商家详情", text(a, R.id.title_text));
        assertEquals("全聚德烤鸭店(前门店)", text(a, R.id.biz_name));
        assertEquals("0人关注", text(a, R.id.button_fans_count));
        assertEquals("关注", text(a, R.id.button_favorite));
        assertEquals("百年老店，挂炉烤鸭。", text(a, R.id.biz_description));
        // The prompt, then separator and row for each current deal: d1, d2, d4.
        LinearLayout current = a.findViewById(R.id.current_discounts_container);
        // Index 2 is therefore d1's row and index 6, the last child, is d4's.
        assertEquals(7, current.getChildCount());
        assertEquals("烤鸭套餐8折", text(current.getChildAt(2), R.id.other_discount_title));
        assertEquals("d4", click(a, current.getChildAt(6)).getStringExtra("discount_id"));

        // The logo is downloaded from the server into the disk cache and shown.
        ImageView logo = a.findViewById(R.id.biz_logo);
        waitFor(() -> logo.getDrawable() != null);
        // The logo URL uses the test server's port; the resource manager must hold it once the
        // image is shown.
        assertTrue(app().getRemoteResourceManager().exists(
                Uri.parse("http://127.0.0.1:" + mServer.getPort() + "/logo/b1.png")));

        a.findViewById(R.id.button_favorite).performClick();
        // The label flips once the follow request completes; the fan count, toast, broadcast and
        // server record are then checked together.
        waitFor(() -> "取消关注".equals(text(a, R.id.button_favorite)));
        assertEquals("1人关注", text(a, R.id.button_fans_count));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(FAV_BIZ, lastBroadcast().getAction());
        assertEquals("b1", lastBroadcast().<Biz>getParcelableExtra("biz").getId());
        // Reading back from the server confirms that the follow was stored, not just shown.
        assertEquals(1, mHttp.getBizDetail("b1", user.getId()).getFansCount());

        a.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> "关注".equals(text(a, R.id.button_favorite)));
        assertEquals("0人关注", text(a, R.id.button_fans_count));
        assertEquals(UNFAV_BIZ, lastBroadcast().getAction());
        assertEquals("b1", lastBroadcast().<Biz>getParcelableExtra("biz").getId());
        assertFalse(mHttp.getBizDetail("b1", user.getId()).isFavorite());

        // A business without a description hides the whole block.
        BizActivity b3 = open(BizActivity.class, biz("b3"));
        waitFor(() -> text(b3, R.id.biz_name).length() > 0);
        assertEquals(View.GONE, b3.findViewById(R.id.biz_description_container).getVisibility());
    }

    @Test
    public void followEndingWhileTheScreenIsRecreatedDoesNotCrash() throws Exception {
        // Background tasks queue here until runAll, so the test decides when the follow task
        // finishes relative to the screen being recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        BizActivity a = open(BizActivity.class, biz("b1"));
        // The first runAll and idle complete the business load, so the later click starts its
        // follow task on a loaded screen.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.button_favorite).performClick(); // no account yet

        // The system detaches the task from the old screen before it builds the new one.
        AblightningBaseActivity.StateHolder holder =
                (AblightningBaseActivity.StateHolder) a.onRetainNonConfigurationInstance();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // After the task ends while detached, the holder no longer reports it running and the old
        // screen has started no login activity.
        assertFalse(holder.isRunningTask());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void followWithoutAccountOpensLoginThenReloadsForTheUser() throws Exception {
        BizActivity a = open(BizActivity.class, biz("b2"));
        waitFor(() -> text(a, R.id.biz_name).length() > 0);
        a.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started(login.intent));
        // Login is started for a result with request code 100, and the business screen stays open
        // to receive it.
        assertEquals(100, login.requestCode);
        assertFalse(a.isFinishing());

        // Signed in meanwhile (on another device this user already follows b2).
        User user = signUp("newcomer");
        mHttp.followBiz("b2", user.getId());
        // Delivering RESULT_OK for the login request makes the screen reload for the signed-in
        // user, which now shows the followed state and one fan.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> "取消关注".equals(text(a, R.id.button_favorite)));
        assertEquals("1人关注", text(a, R.id.button_fans_count));
    }

    @Test
    public void buyReservesCouponShowsAndCachesIt() throws Exception {
        User user = signUp("buyer");
        // A deal_limit of 2 fills the per-person limit line; the second prompt below passes no
        // limit.
        DiscountBuyActivity prompt = open(DiscountBuyActivity.class,
                new Intent(app(), DiscountBuyActivity.class).putExtra("deal_id", "d1")
                        .putExtra("deal_limit", 2));
        assertEquals("领取优惠券", text(prompt, R.id.title_text));
        assertEquals("每人限领2张", text(prompt, R.id.buy_prompt_info_3));
        Intent next = click(prompt, R.id.buy_button);
        assertEquals(DiscountBuyResultActivity.class.getName(), started(next));

        DiscountBuyResultActivity r = open(DiscountBuyResultActivity.class, next);
        waitFor(() -> text(r, R.id.buy_success_info1).length() > 0);
        // The coupon code is assigned by the server, so it is read back from the user's first
        // coupon and compared with the screen and the cache.
        String code = mHttp.getMyCoupons(user.getId()).getCoupons().get(0).getCouponItems().get(0)
                .getId();
        assertEquals("您已成功领取全聚德烤鸭店(前门店)的优惠券", text(r, R.id.buy_success_info1));
        assertTrue(text(r, R.id.buy_success_info2).startsWith("券号是" + code + "\n请于"));
        // The reserved coupon is also written to the coupon cache, with its deal and the same
        // code.
        Coupon cached = Cache.get().getMyCoupons().get(0);
        assertEquals("d1", cached.getDiscount().getId());
        assertEquals(code, cached.getCouponItems().get(0).getId());

        Intent sms = click(r, R.id.buy_success_sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("券号：" + code));
        // onClickTel is called directly with a null view; it dials the business number of the
        // coupon.
        r.onClickTel(null);
        assertEquals("tel:010-65112418", shadowOf(r).getNextStartedActivity().getDataString());
        Intent share = click(r, R.id.buy_success_share);
        assertEquals(DiscountShareActivity.class.getName(), started(share));
        assertTrue(share.getStringExtra("default_share_content").contains("烤鸭套餐8折"));

        // Without a limit the limit line is hidden.
        DiscountBuyActivity unlimited = open(DiscountBuyActivity.class,
                new Intent(app(), DiscountBuyActivity.class).putExtra("deal_id", "d1"));
        assertEquals(View.GONE,
                unlimited.findViewById(R.id.discount_buy_limit_container).getVisibility());
    }

    @Test
    public void refusedReserveShowsServerMessageAndCloses() throws Exception {
        signUp("eager");
        DiscountBuyResultActivity coming = open(DiscountBuyResultActivity.class, buy("d2"));
        // d2 has not started, so the server refuses the reservation and the screen toasts the
        // message and finishes itself.
        waitFor(coming::isFinishing);
        assertEquals("优惠尚未开始", ShadowToast.getTextOfLatestToast());

        DiscountBuyResultActivity first = open(DiscountBuyResultActivity.class, buy("d5"));
        waitFor(() -> text(first, R.id.buy_success_info1).length() > 0);
        // d5 allows one coupon per person; a second reservation is refused, and the cache keeps
        // only the first coupon.
        DiscountBuyResultActivity again = open(DiscountBuyResultActivity.class, buy("d5"));
        waitFor(again::isFinishing);
        assertEquals("每人限领1张，您已领完", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Cache.get().getMyCoupons().size());
    }

    @Test
    public void buyWithoutAccountOpensLogin() {
        DiscountBuyResultActivity r = open(DiscountBuyResultActivity.class, buy("d1"));
        // Without an account the screen asks for login with request code 100 and then finishes,
        // with nothing cached.
        waitFor(r::isFinishing);
        IntentForResult login = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started(login.intent));
        assertEquals(100, login.requestCode);
        assertEquals(0, Cache.get().getMyCoupons().size());
    }

    @Test
    public void myCouponsShowCacheAtOnceThenServerList() throws Exception {
        User user = signUp("collector");
        DiscountBuyResultActivity r = open(DiscountBuyResultActivity.class, buy("d1"));
        waitFor(() -> text(r, R.id.buy_success_info1).length() > 0);
        mHttp.buyDiscount(user.getId(), "d5"); // bought elsewhere: on the server only

        ActivityController<MyCouponsActivity> c = Robolectric.buildActivity(MyCouponsActivity.class,
                new Intent(app(), MyCouponsActivity.class)).create();
        ListView list = c.get().findViewById(R.id.list_view);
        // After onCreate alone the list already shows the one cached coupon, before any server
        // load.
        assertEquals(1, list.getAdapter().getCount());
        c.start().postCreate(null).resume().visible();
        // Resuming starts the server load; the list grows to two when the server's list replaces
        // the cached one.
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals("我的优惠券", text(c.get(), R.id.title_text));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王府井百货大楼", text(row, R.id.biz_name));
        assertEquals("全场满200减50", text(row, R.id.discount_title));
        assertEquals("1份", text(row, R.id.discount_number));
        assertEquals(R.drawable.icon_coupon_discount_state_now, shadowOf(
                ((ImageView) row.findViewById(R.id.discount_status_image)).getDrawable())
                .getCreatedFromResId());
        // The cache is overwritten with the server list in the server's order, so it holds two
        // coupons with d5 first.
        assertEquals("d5", Cache.get().getMyCoupons().get(0).getDiscount().getId());
        assertEquals(2, Cache.get().getMyCoupons().size());

        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), started(detail));
        assertEquals("d5", detail.<Coupon>getParcelableExtra("coupon").getDiscount().getId());
    }

    @Test
    public void couponDetailShowsCodesWithSmsForUnusedOnes() throws Exception {
        User user = signUp("holder");
        // Two purchases of d1 come back as one coupon that holds two items, so the detail list has
        // two rows.
        mHttp.buyDiscount(user.getId(), "d1");
        mHttp.buyDiscount(user.getId(), "d1");
        Coupon coupon = mHttp.getMyCoupons(user.getId()).getCoupons().get(0);
        // Marking the second item used changes only the local copy that goes into the intent, not
        // the server.
        coupon.getCouponItems().get(1).setState(1); // used at the shop meanwhile

        CouponDetailActivity a = open(CouponDetailActivity.class,
                new Intent(app(), CouponDetailActivity.class).putExtra("coupon", coupon));
        assertEquals("优惠券详情", text(a, R.id.title_text));
        ListView list = a.findViewById(R.id.list_view);
        ListAdapter items = adapter(list);
        assertEquals(2, items.getCount());

        View unused = items.getView(0, null, list);
        String code = coupon.getCouponItems().get(0).getId();
        assertEquals("全聚德烤鸭店(前门店)", text(unused, R.id.biz_name));
        assertEquals(code, text(unused, R.id.coupon_code));
        assertEquals("未使用", text(unused, R.id.coupon_code_status));
        View sms = unused.findViewById(R.id.coupon_sms_container);
        assertEquals(View.VISIBLE, sms.getVisibility());
        assertTrue(click(a, sms).getStringExtra("sms_body").endsWith("券号：" + code));

        // Passing row 0 as the recycled view checks that binding a used item hides the SMS views
        // even on a view that showed them.
        View used = items.getView(1, items.getView(0, null, list), list);
        assertEquals(coupon.getCouponItems().get(1).getId(), text(used, R.id.coupon_code));
        assertEquals("已使用", text(used, R.id.coupon_code_status));
        assertEquals(View.GONE, used.findViewById(R.id.coupon_sms_container).getVisibility());
        assertEquals(View.GONE, used.findViewById(R.id.coupon_sms_separator).getVisibility());

        assertEquals("东城区前门大街30号", text(a, R.id.biz_address));
        installMaps();
        assertTrue(click(a, R.id.biz_address).getDataString().startsWith("geo:39.8995,116.3975"));
        assertEquals("tel:010-65112418", click(a, R.id.biz_tel).getDataString());
    }

    @Test
    public void couponDetailWithoutItsBusinessShowsTheCodes() throws Exception {
        User user = signUp("nobiz");
        Coupon coupon = mHttp.buyDiscount(user.getId(), "d1");
        // Without the business on the coupon's discount, the codes must still list and the address
        // falls back to empty text.
        coupon.getDiscount().setBiz(null);

        CouponDetailActivity a = open(CouponDetailActivity.class,
                new Intent(app(), CouponDetailActivity.class).putExtra("coupon", coupon));
        ListView list = a.findViewById(R.id.list_view);
        View row = adapter(list).getView(0, null, list);
        assertEquals(coupon.getCouponItems().get(0).getId(), text(row, R.id.coupon_code));
        assertEquals("", text(a, R.id.biz_address));
    }

    @Test
    public void followTapsAndBroadcastsBeforeTheDataLoadsAreIgnored() throws Exception {
        // No account: the followed list never loads; the business detail is not loaded yet.
        MyFollowedBizActivity followed = open(MyFollowedBizActivity.class,
                new Intent(app(), MyFollowedBizActivity.class));
        Biz b1 = new Biz();
        b1.setId("b1");
        // Both actions arrive before any list exists, and neither of them creates an adapter.
        app().sendBroadcast(new Intent(FAV_BIZ).putExtra("biz", b1));
        app().sendBroadcast(new Intent(UNFAV_BIZ).putExtra("biz", b1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) followed.findViewById(R.id.list_view)).getAdapter());

        // A paused executor that is never run keeps the business detail from loading, so the
        // follow tap lands on an empty screen and changes nothing.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        BizActivity biz = open(BizActivity.class, biz("b1"));
        biz.findViewById(R.id.button_favorite).performClick();
        assertEquals(0, text(biz, R.id.biz_name).length());
    }

    @Test
    public void followedBusinessesListFollowsBroadcasts() throws Exception {
        User user = signUp("follower");
        mHttp.followBiz("b1", user.getId());
        Address here = new Address(Locale.CHINA); // by Tiananmen
        here.setLatitude(39.909230);
        here.setLongitude(116.397428);
        here.setAddressLine(0, "天安门");
        AbLocation location = new AbLocation();
        location.setAddress(here);
        // Distances are measured from this location, which lies about 0.0097° of latitude north of
        // the business position in the geo URI, roughly 1.08 km.
        app().updateLocation(location);

        MyFollowedBizActivity a = open(MyFollowedBizActivity.class,
                new Intent(app(), MyFollowedBizActivity.class));
        ListView list = a.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("我关注的商家", text(a, R.id.title_text));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("全聚德烤鸭店(前门店)", text(row, R.id.biz_name));
        assertEquals("距离：1.08公里", text(row, R.id.biz_distance));
        // Three current deals for b1 match d1, d2 and d4, the ones its business screen lists.
        assertEquals("3个优惠正在进行中...", text(row, R.id.biz_current_discount_count));

        // Following b2 on its screen adds it on top; unfollowing b1 there removes it.
        BizActivity b2 = open(BizActivity.class, biz("b2"));
        waitFor(() -> text(b2, R.id.biz_name).length() > 0);
        b2.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("b2", ((Biz) list.getAdapter().getItem(0)).getId());
        BizActivity b1 = open(BizActivity.class, biz("b1"));
        // b1 was followed on the server beforehand, so its screen first loads in the followed
        // state.
        waitFor(() -> "取消关注".equals(text(b1, R.id.button_favorite)));
        b1.findViewById(R.id.button_favorite).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("b2", ((Biz) list.getAdapter().getItem(0)).getId());

        // Clicking row 0 opens the business screen for that row's business, b2.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BizActivity.class.getName(), started(next));
        assertEquals("b2", next.getStringExtra("biz_id"));
    }
}
