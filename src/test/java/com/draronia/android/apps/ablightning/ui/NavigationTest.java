/*
 * Checks the screens reached from the title bar's navigation grid, the settings, about and contact
 * screens, and the PulseTab widget built from an attribute set, all under Robolectric. Each test
 * builds its activity with open, clicks views, and reads back the next started intent through
 * click. click unwraps a chooser, so mail, web and phone links can be compared by their data. Only
 * the settings test needs the network: it keeps the ApiServer it started in mServer, and tearDown
 * stops that server after the test.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.ui.widget.PulseTab;

import apiserver.ApiServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Stays null unless a test started a server, which is why tearDown checks it first.
     */
    private ApiServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Clicks the view and returns the intent it started, unwrapping a chooser. */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT, so the inner one is returned; any
        // other intent is returned as it is.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Clicks the title bar's navigation button and returns the grid it shows. */
    private static PopupWindow openGrid(Activity activity) {
        activity.findViewById(R.id.title_home_nav_button).performClick();
        // The grid is the latest popup the app's shadow recorded, so it must be the one this click
        // opened.
        PopupWindow grid = shadowOf(app()).getLatestPopupWindow();
        assertTrue(grid.isShowing());
        return grid;
    }

    private static View item(PopupWindow grid, int index) {
        // Grid entries are the children of the tracks view, in display order, with the home entry
        // at index 0.
        return ((ViewGroup) grid.getContentView().findViewById(R.id.tracks)).getChildAt(index);
    }

    @Test
    public void navGridItemsOpenTheirScreensAndHomeClosesThem() {
        SettingsActivity activity = open(SettingsActivity.class);
        // Grid items 1 to 4 in order; item 0, the home entry, is checked last.
        Class<?>[] screens = {
                MyCouponsActivity.class, MyFollowedBizActivity.class, AccountActivity.class,
                SettingsActivity.class
        };
        for (int i = 0; i < screens.length; i++) {
            // The grid is opened again on each round because clicking an item is expected to
            // dismiss it.
            PopupWindow grid = openGrid(activity);
            item(grid, i + 1).performClick();
            assertFalse(grid.isShowing());
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        PopupWindow grid = openGrid(activity);
        assertEquals("附近优惠", ((TextView) item(grid, 0).findViewById(R.id.title)).getText().toString());
        item(grid, 0).performClick();
        // Idling the main looper delivers the broadcast sent by the home item before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(grid.isShowing());
        // the HOME broadcast closes every screen built on the base activity
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPicksCityFromServerListAndOpensAbout() throws Exception {
        mServer = TestSupport.startServerAndNetwork();
        SettingsActivity activity = open(SettingsActivity.class);
        assertEquals(app().getCity(),
                ((TextView) activity.findViewById(R.id.current_city)).getText().toString());
        assertEquals(AboutActivity.class.getName(),
                click(activity, R.id.about_container).getComponent().getClassName());

        activity.findViewById(R.id.switch_city_container).performClick();
        // ProgressDialog is also an AlertDialog, so the wait skips the one shown while the city
        // list loads and ends on the first other dialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The items must match the server's city list in the same order, so index 1 below picks
        // 上海.
        assertArrayEquals(new CharSequence[] {"北京", "上海", "广州"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("上海", app().getCity());
        // The test only checks that a broadcast with this action was sent during the switch.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                "com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY".equals(i.getAction())));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensMailWebAndPhone() {
        AboutActivity activity = open(AboutActivity.class);
        assertEquals("关于", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // The version label joins the app name, " v" and the version name string.
        assertEquals(activity.getString(R.string.app_name) + " v"
                + activity.getString(R.string.app_version_name),
                ((TextView) activity.findViewById(R.id.about_app_version_name)).getText().toString());
        // no channel asset: the channel block stays hidden
        assertEquals(View.GONE, activity.findViewById(R.id.channel_container).getVisibility());

        assertEquals("mailto:feedback@example.com",
                click(activity, R.id.feedback_container).getDataString());
        assertEquals("mailto:contact@example.com",
                click(activity, R.id.mail_container).getDataString());
        // click unwraps a chooser if there is one, so the website intent is compared directly as
        // ACTION_VIEW with its URL.
        Intent web = click(activity, R.id.website_container);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.company.example", web.getDataString());
        Intent tel = click(activity, R.id.tel_container);
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:" + activity.getString(R.string.contact_tel), tel.getDataString());
    }

    @Test
    public void contactShowsTitleAndOpensMailAndPhone() {
        ContactActivity activity = open(ContactActivity.class);
        assertEquals("联系我们", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        Intent mail = click(activity, R.id.contact_mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@example.com", mail.getDataString());
        assertEquals("tel:010-55501234", click(activity, R.id.contact_tel).getDataString());
    }

    @Test
    public void pulseTabFromAttributesAddsTabsAndMovesTracker() {
        Activity activity = open(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical")
                .addAttribute(R.attr.tracker, "@drawable/icon")
                .addAttribute(R.attr.trackerLine, "#ff0000ff")
                .addAttribute(R.attr.indicatorTextColor, "#ffffffff")
                .addAttribute(R.attr.indicatorBackground, "@drawable/icon")
                .build();
        PulseTab tabs = new PulseTab(activity, attrs);
        tabs.addTab(11, "附近");
        tabs.addTab(12, "全市");
        // Tab 11 is added a second time. The two expected radio buttons show that a duplicate id
        // is not added again, and the first label is kept.
        tabs.addTab(11, "重复");
        activity.setContentView(tabs);
        tabs.setCurrentTab(11);
        shadowOf(Looper.getMainLooper()).idle();

        // Children in order: the radio group of tabs, the row of trackers, then the line view
        // whose background takes the trackerLine colour.
        RadioGroup group = (RadioGroup) tabs.getChildAt(0);
        LinearLayout trackers = (LinearLayout) tabs.getChildAt(1);
        assertEquals(2, group.getChildCount());
        assertEquals("附近", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals(0xff0000ff, ((ColorDrawable) tabs.getChildAt(2).getBackground()).getColor());
        View first = trackers.getChildAt(0);
        View second = trackers.getChildAt(1);
        // Tab 11 is current, so only the first tracker should show at first.
        assertEquals(View.INVISIBLE, second.getVisibility());

        // Clicking the second tab starts a slide on the first tracker. idleFor 400 ms then lets
        // the slide end and the trackers swap visibility.
        group.getChildAt(1).performClick();
        Animation slide = first.getAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // the first tracker slid one tab width to the right, then the second one shows
        Transformation t = new Transformation();
        // Sampling at the start time plus the duration gives the slide's end state. Its x
        // translation must equal one tab width, within half a pixel.
        slide.getTransformation(slide.getStartTime() + slide.getDuration(), t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        assertEquals(group.getChildAt(0).getWidth(), m[Matrix.MTRANS_X], 0.5f);
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }
}
