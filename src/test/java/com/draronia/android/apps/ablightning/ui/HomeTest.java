/*
 * Drives the home screen activity under Robolectric and checks what it shows: the deal markers on
 * the map, the filter dialogs, the paged list, the all-city tiles, the location label and locate
 * button, switching city, and the exit prompt. Most tests first store a location through the app
 * and then build the activity with open. open waits until the state holder reports no running
 * task, so every assertion sees a finished load. Helpers read results back out of the views:
 * markers gives the sorted titles of each deal overlay, balloonTitle the open balloon, and
 * showList the flipped-in list. Two tests skip the network and call the state holder or the nested
 * Tile class directly, to check the filter rules and the tile arithmetic.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static com.draronia.android.apps.ablightning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.Overlay;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.types.AbLocation;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.ui.adapter.AdapterWrapper;
import com.draronia.android.apps.ablightning.ui.widget.DiscountOverlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The home screen (map, filters, list, tiles, location, city, exit). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Boot's default point, in 海淀 next to b7 and b8 of the server's data. */
    private static final double HAIDIAN_LAT = 39.988322, HAIDIAN_LNG = 116.321686;

    /**
     * JUnit rule from TestSupport that gives each test its server. Every expected title, count and
     * id below is an answer from that server's data, so changing the data changes these
     * expectations.
     */
    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();

    /**
     * Builds a China-locale Address with only the coordinates and the first address line set. open
     * stores it as the current location, and NamingGeocoder returns it from lookups, so line is
     * exactly the text the location label should show.
     */
    private static Address address(double lat, double lng, String line) {
        Address a = new Address(Locale.CHINA);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, line);
        return a;
    }

    /** Stores a location as boot does, then opens home and waits for the first map load. */
    private static NearbyDiscountsActivity open(double lat, double lng) {
        AbLocation loc = new AbLocation();
        loc.setAddress(address(lat, lng, "海淀区海淀大街"));
        // This must run before open() builds the activity, because the tests expect its first load
        // to use this point.
        app().updateLocation(loc);
        return open();
    }

    private static NearbyDiscountsActivity open() {
        // setup() drives the activity through create, start and resume, so the first load has
        // already been started when get() returns.
        NearbyDiscountsActivity home = Robolectric.buildActivity(NearbyDiscountsActivity.class)
                .setup().get();
        // Polls until the state holder's running flag drops. Without this wait, the assertions
        // would read the map before the first answer has been applied.
        waitFor(() -> !home.mStateHolder.isRunningTask());
        return home;
    }

    /** The titles of the markers, one list per drawn overlay of deals. */
    private static List<List<String>> markers(NearbyDiscountsActivity home) {
        List<List<String>> all = new ArrayList<List<String>>();
        // Only DiscountOverlay instances count, and other overlays are skipped. An empty outer
        // list therefore means no deal overlay was drawn at all, which the tests read as nothing
        // around.
        for (Overlay o : ((MapView) home.findViewById(R.id.map_view)).getOverlays()) {
            if (o instanceof DiscountOverlay) {
                List<String> titles = new ArrayList<String>();
                for (int i = 0; i < ((DiscountOverlay) o).size(); i++) {
                    titles.add(((DiscountOverlay) o).getItem(i).getTitle());
                }
                // Sorting makes the comparison independent of the order the overlay holds its
                // items in.
                Collections.sort(titles);
                all.add(titles);
            }
        }
        return all;
    }

    private static String balloonTitle(NearbyDiscountsActivity home) {
        TextView title = (TextView) home.findViewById(R.id.balloon_item_title);
        // Gives null when no balloon view exists in the layout, so a test can tell no balloon
        // apart from an empty title.
        return title == null ? null : title.getText().toString();
    }

    /** Opens a filter button's dialog and picks an entry, then waits for the reload. */
    private static void filter(NearbyDiscountsActivity home, int buttonId, int which) {
        home.findViewById(buttonId).performClick();
        // Picks from the most recent AlertDialog, so no other dialog may open between the click
        // and this line. which is the entry's index in that dialog's list, for example 2 for the
        // third distance.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        waitFor(() -> !home.mStateHolder.isRunningTask());
    }

    private static ListView showList(NearbyDiscountsActivity home, int rows) {
        home.findViewById(R.id.title_list_button).performClick();
        // The wait needs three things at once: the adapter count equals rows, that many child
        // views are laid out, and the last child carries a Discount tag. A trailing pending row
        // has no tag, so the wait cannot end while one is shown.
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // the pending row (no tag) stays while more pages may follow
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows
                && list.getChildAt(rows - 1).getTag() instanceof Discount);
        return list;
    }

    @Test
    public void homeMapShowsNowDealsAndOpensTappedBalloon() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);

        // b7 and b8 lie within 2.5 km; their "now" deals, the nearest one's balloon open
        assertEquals(Arrays.asList(Arrays.asList("图书满100减20", "自助烤肉9折")), markers(home));
        assertEquals("图书满100减20", balloonTitle(home));
        assertEquals("海淀图书城书店",
                ((TextView) home.findViewById(R.id.balloon_item_snippet)).getText().toString());

        // Tapping the balloon's inner layout should start DiscountActivity with both the business
        // id and the deal id of the opened marker. getNextStartedActivity hands back that intent.
        home.findViewById(R.id.balloon_inner_layout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DiscountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b7", next.getStringExtra("biz_id"));
        assertEquals("d10", next.getStringExtra("discount_id"));
    }

    @Test
    public void noDealAroundAsksThenLoadsTheWholeCity() {
        // south-west of the city, no business within 2.5 km
        NearbyDiscountsActivity home = open(39.80, 116.20);
        // Not even an empty deal overlay is drawn for this point.
        assertTrue(markers(home).isEmpty());

        // The prompt offering the whole city must be the latest dialog once the first load has
        // finished.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.error_no_discount_around_title),
                shadowOf(dialog).getTitle().toString());
        // Confirming starts a second load, so the test waits again before it reads the markers.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !home.mStateHolder.isRunningTask());

        // one marker per business with a deal on now in 北京 (b1 has two), nearest (b5) opened
        assertEquals(Arrays.asList(Arrays.asList("下午茶套餐", "健身月卡7折", "全场满200减50",
                "图书满100减20", "烤鸭套餐8折", "自助烤肉9折", "面部护理体验价")), markers(home));
        assertEquals("下午茶套餐", balloonTitle(home));
        // After the confirmation, the distance button's label is expected to have switched to the
        // whole city.
        assertEquals("全市", ((TextView) home.findViewById(R.id.filter_distance)).getText());

        // the list pages through the city's 11 deals on now, ten a page
        home.findViewById(R.id.title_list_button).performClick();
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // Each poll scrolls to the last row so the list asks for the next page. The loop ends when
        // the wrapped adapter holds 11 deals, which is 10 from page 1 plus 1 from page 2.
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return ((AdapterWrapper) list.getAdapter()).getWrappedAdapter().getCount() == 11;
        });
        // The outer adapter then counts 11 rows as well, so no pending row is left after the last
        // page.
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void filtersChangeTheMarkersAndTheList() {
        // at b1 (前门): b2 within 2.5 km, b4 and b5 within 3.5 km
        NearbyDiscountsActivity home = open(39.899500, 116.397500);
        // get(0) is the only deal overlay; its two markers are the deals within the default 2.5
        // km.
        assertEquals(2, markers(home).get(0).size());

        filter(home, R.id.filter_distance, 2); // 3.5KM
        assertEquals(Arrays.asList(Arrays.asList("下午茶套餐", "全场满200减50", "烤鸭套餐8折",
                "面部护理体验价")), markers(home));

        filter(home, R.id.filter_category, 1); // 餐饮: drawn from the loaded deals
        assertEquals(Arrays.asList(Arrays.asList("下午茶套餐", "烤鸭套餐8折")), markers(home));

        filter(home, R.id.filter_state, 1); // 未开始: reloaded, b3's 电影票半价 is 娱乐
        assertEquals(Arrays.asList(Arrays.asList("午市特价")), markers(home));
        // All three filter buttons should label the entries picked above, in the order distance,
        // category, state.
        assertEquals("3.5KM 餐饮 未开始", ((TextView) home.findViewById(R.id.filter_distance))
                .getText() + " " + ((TextView) home.findViewById(R.id.filter_category)).getText()
                + " " + ((TextView) home.findViewById(R.id.filter_state)).getText());

        // the list asks the server with the same filter: category 1, state 2, radius 3500
        ListView list = showList(home, 1);
        // The single row's tag is the Discount it shows, which is the same deal as the one marker.
        assertEquals("午市特价", ((Discount) list.getChildAt(0).getTag()).getTitle());
    }

    @Test
    public void loadEndingWhileHomeIsRecreatedDoesNotCrash() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        // The background work of AsyncTasks is parked in this executor, so the load started by the
        // filter click cannot finish until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        home.findViewById(R.id.filter_distance).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        // The system detaches the task from the old screen before it builds the new one.
        home.onRetainNonConfigurationInstance();
        // runAll finishes the parked load, and idling the main looper then delivers its result
        // after the activity was detached. The test passes if neither step throws and the running
        // flag ends cleared.
        background.runAll();
        ShadowLooper.idleMainLooper();

        assertFalse(home.mStateHolder.isRunningTask());
    }

    @Test
    public void listPagesOpensAndFlipsBack() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        // Both deals near the default point come back on a single page, so the wait in showList
        // ends at two rows.
        ListView list = showList(home, 2);

        // one page (totalpage 1): no pending row is left
        assertEquals("图书满100减20", ((TextView) list.getChildAt(0).findViewById(R.id.discount_title))
                .getText());
        assertEquals("自助烤肉9折", ((Discount) list.getChildAt(1).getTag()).getTitle());
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_map_button).getVisibility());

        // Clicks position 1 with id 1, the second row, so the started intent must carry b8's ids
        // rather than the first row's.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("b8", next.getStringExtra("biz_id"));
        assertEquals("d12", next.getStringExtra("discount_id"));

        // Back while the list is shown should flip to the map (child 0) and bring back the list
        // button, without finishing the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        assertEquals(0, ((ViewFlipper) home.findViewById(R.id.map_list_group)).getDisplayedChild());
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_list_button).getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    public void allCityLoadsTheTilesInViewAsTheMapMoves() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);

        // 全市: the tile around me (116.25-116.375, 39.875-40.0) within its radius
        filter(home, R.id.filter_distance, 3);
        // The tile load shows its own progress view, so the test also waits for that view to be
        // GONE before reading markers.
        waitFor(() -> home.findViewById(R.id.map_load_progress).getVisibility() == View.GONE);
        assertEquals(Arrays.asList(Arrays.asList("下午茶套餐", "图书满100减20", "烤鸭套餐8折",
                "自助烤肉9折", "面部护理体验价")), markers(home));

        // moved east to b6: the next refresh loads that tile too
        MapView map = (MapView) home.findViewById(R.id.map_view);
        // GeoPoint takes microdegrees, latitude first: 39.924 N, 116.44 E. 116.44 × 8 = 931.5, so
        // this point lies in column 931, the tile east of column 930 that was loaded first.
        map.getController().setCenter(new GeoPoint(39924000, 116440000));
        // Advances the main looper's clock six seconds. The test relies on the map's refresh after
        // the move being scheduled within that time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor(() -> markers(home).get(0).contains("健身月卡7折"));
    }

    @Test
    public void locationLabelAndLocateWithoutAFix() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        assertEquals("海淀区海淀大街", ((TextView) home.findViewById(R.id.label_location)).getText());

        // no location stored (boot timed out): label, distance 全市 fixed, locate toasts
        app().reset();
        home = open();
        assertEquals(home.getString(R.string.get_location_fail),
                ((TextView) home.findViewById(R.id.label_location)).getText());
        assertFalse(home.findViewById(R.id.filter_distance).isEnabled());
        home.findViewById(R.id.locate_button).performClick();
        assertEquals(home.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
    }

    /** Geocodes every point to an address naming its coordinates. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Replaces Geocoder.getFromLocation only in the test whose Config names this class. It
         * ignores max and always answers with one address whose line joins a prefix and the
         * coordinates, for example 39.9095,116.3975, so the label shows which point was geocoded.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return Collections.singletonList(address(lat, lng, "东城区 " + lat + "," + lng));
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void myFixIsGeocodedAndLocateRecentres() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and the fix is queued before home is built, so the fix is already
        // available when the activity starts to listen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9095);
        fix.setLongitude(116.3975);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        TextView label = (TextView) home.findViewById(R.id.label_location);
        // The label only changes after the fix has gone through the geocoder. The expected text is
        // this shadow's format applied to the fix's coordinates.
        waitFor(() -> "东城区 39.9095,116.3975".equals(label.getText().toString()));
        // The app keeps the fix in microdegrees: 39.9095 × 1e6 = 39909500, and 116.3975 × 1e6 =
        // 116397500.
        assertEquals(39909500, app().getLocationLatitudeE6());
        assertEquals(116397500, app().getLocationLongitudeE6());

        MapView map = (MapView) home.findViewById(R.id.map_view);
        // Locate should move the map centre to the stored fix rather than to the point home was
        // opened with.
        home.findViewById(R.id.locate_button).performClick();
        assertEquals(39909500, map.getMapCenter().getLatitudeE6());
        assertEquals(116397500, map.getMapCenter().getLongitudeE6());
    }

    @Test
    public void switchCityReloadsHomeAndClosesOtherScreens() {
        // in 上海 next to b9, the app still set to 北京: nothing around
        NearbyDiscountsActivity home = open(31.235000, 121.475000);
        assertTrue(markers(home).isEmpty());
        // A second screen is opened only to check that switching city closes it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The city list comes from the server, so the test waits for that task before it reads the
        // dialog.
        shadowOf(home).clickMenuItem(R.id.menu_switch_city);
        waitFor(() -> !home.mStateHolder.isRunningTask());
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, cities.getListView().getAdapter().getCount());
        shadowOf(cities).clickOnItem(1); // 上海
        // The reload after the city pick starts only after the click, so the wait needs both
        // markers present and no task running.
        waitFor(() -> !markers(home).isEmpty() && !home.mStateHolder.isRunningTask());

        assertEquals("上海", app().getCity());
        assertEquals(Arrays.asList(Arrays.asList("小笼包买二送一")), markers(home));
        assertTrue(settings.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void backOnTheMapConfirmsExit() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // The activity is expected to be finishing only after the main looper has run the work
        // queued by the positive button.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    /**
     * Builds a deal whose business sits due north of the default point by dLatE6 microdegrees. One
     * microdegree of latitude is about 0.111 m, so 9000 is about 1 km, 18000 about 2 km and 27000
     * about 3 km. The title repeats the id so the tests can compare ids.
     */
    private static Discount deal(String id, String bizId, int dLatE6, int state, String category) {
        Biz biz = new Biz();
        biz.setId(bizId);
        biz.setLatitudeE6((int) (HAIDIAN_LAT * 1E6) + dLatE6);
        biz.setLongitudeE6((int) (HAIDIAN_LNG * 1E6));
        Discount d = new Discount();
        d.setId(id);
        d.setTitle(id);
        d.setBiz(biz);
        d.setState(state);
        d.setCategory(category);
        return d;
    }

    /**
     * Sets all three filter values on the state holder and returns the sorted ids of the deals it
     * would draw, with no reload. A null group from getMapDiscountsByState counts as nothing
     * shown.
     */
    private static TreeSet<String> shown(NearbyDiscountsActivity home,
            NearbyDiscountsActivity.DiscountFilterDistance distance, String category,
            NearbyDiscountsActivity.DiscountFilterState state) {
        home.mStateHolder.setDiscountDistance(distance);
        home.mStateHolder.setDiscountCategory(category);
        home.mStateHolder.setDiscountState(state);
        TreeSet<String> ids = new TreeSet<String>();
        Group<Discount> ds = home.mStateHolder.getMapDiscountsByState();
        if (ds != null) {
            for (Discount d : ds) {
                ids.add(d.getId());
            }
        }
        return ids;
    }

    @Test
    public void mapFilterKeepsOneDealPerBusinessMatchingDistanceCategoryAndState() {
        NearbyDiscountsActivity home = open(HAIDIAN_LAT, HAIDIAN_LNG);
        // Drops what open loaded, so only the four deals added below take part.
        home.mStateHolder.clearMapData();
        Group<Discount> ds = new Group<Discount>();
        ds.add(deal("a", "A", 9000, Discount.STATE_NOW, "餐饮"));      // about 1 km
        ds.add(deal("a2", "A", 9000, Discount.STATE_NOW, "餐饮"));     // same business
        ds.add(deal("c", "C", 18000, Discount.STATE_EXPIRE, "餐饮"));  // about 2 km
        ds.add(deal("b", "B", 27000, Discount.STATE_COMING, "娱乐"));  // about 3 km
        DiscountList dl = new DiscountList();
        dl.setDiscounts(ds);
        home.mStateHolder.updateMapData(dl);

        NearbyDiscountsActivity.DiscountFilterDistance all =
                NearbyDiscountsActivity.DiscountFilterDistance.All;
        NearbyDiscountsActivity.DiscountFilterState any =
                NearbyDiscountsActivity.DiscountFilterState.All;
        // a2 never appears: only one deal per business is kept, and for business A the first one
        // added, a, is the one shown.
        assertEquals("[a, b, c]", shown(home, all, "全部分类", any).toString());
        // M1500 keeps only a at about 1 km. M2500 also keeps c at about 2 km but still drops b at
        // about 3 km.
        assertEquals("[a]", shown(home,
                NearbyDiscountsActivity.DiscountFilterDistance.M1500, "全部分类", any).toString());
        assertEquals("[a, c]", shown(home,
                NearbyDiscountsActivity.DiscountFilterDistance.M2500, "全部分类", any).toString());
        assertEquals("[a, c]", shown(home, all, "餐饮", any).toString());
        assertEquals("[b]", shown(home, all, "娱乐", any).toString());
        assertEquals("[a]", shown(home, all, "全部分类",
                NearbyDiscountsActivity.DiscountFilterState.Now).toString());
        assertEquals("[b]", shown(home, all, "全部分类",
                NearbyDiscountsActivity.DiscountFilterState.Coming).toString());
        assertEquals("[c]", shown(home, all, "全部分类",
                NearbyDiscountsActivity.DiscountFilterState.Expire).toString());
    }

    @Test
    public void tilesAreEighthDegreeCellsCoveredByTheirRadius() throws Exception {
        // Tile is a nested class of the activity, reached by name and reflection.
        Class<?> tile = Class.forName(NearbyDiscountsActivity.class.getName() + "$Tile");
        Method from = tile.getMethod("fromGeoPoint", GeoPoint.class);
        // Each cell is an eighth of a degree: 39.988322 × 8 = 319.9 gives row 319, and 116.321686
        // × 8 = 930.6 gives column 930. toString shows the column first, then the row.
        Object mine = from.invoke(null, new GeoPoint(39988322, 116321686));
        assertEquals("930,319", mine.toString());

        GeoPoint c = (GeoPoint) tile.getMethod("getCenter").invoke(mine);
        // The centre is the middle of the cell: (319 + 0.5) / 8 = 39.9375 and (930 + 0.5) / 8 =
        // 116.3125, in microdegrees.
        assertEquals(39937500, c.getLatitudeE6());
        assertEquals(116312500, c.getLongitudeE6());
        // half the diagonal of a 0.125 x 0.125 degree cell at 40 N: about 8.7 km
        long radius = (Long) tile.getMethod("getRadius").invoke(mine);
        // A cell is 0.125° of latitude (about 13.9 km) by 0.125° of longitude at about 39.94 N
        // (about 10.7 km). Half of the diagonal sqrt(13.9² + 10.7²) is about 8.76 km, which falls
        // inside the asserted range.
        assertTrue(radius > 8600 && radius < 8800);

        Constructor<?> make = tile.getConstructor(int.class, int.class);
        make.setAccessible(true);
        // Equality and hashCode go by column and row alone, so a tile built from (930, 319)
        // matches the one found from the point, while column 931 does not.
        assertEquals(mine, make.newInstance(930, 319));
        assertEquals(mine.hashCode(), make.newInstance(930, 319).hashCode());
        assertFalse(mine.equals(make.newInstance(931, 319)));
    }
}
