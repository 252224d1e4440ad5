/*
 * Exercises push polling end to end against the server replacement. A poll is started as a service
 * and its wakeful services are run by hand. The alarms it schedules are read back by their data,
 * and they are fired by sending their pending intents. The test then checks the notifications
 * those alarms post, what opening them starts, the push deals screen and the version dialogs. The
 * push classes keep state in static fields, so setUp resets it before each test. Many helpers
 * share the same order of steps: deliver, idle the main looper, then drain the started services.
 */
package com.draronia.android.apps.ablightning.push;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static com.draronia.android.apps.ablightning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Notice;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.types.Version;
import com.draronia.android.apps.ablightning.ui.BootActivity;
import com.draronia.android.apps.ablightning.ui.DiscountActivity;
import com.draronia.android.apps.ablightning.ui.NearbyDiscountsActivity;
import com.draronia.android.apps.ablightning.ui.NoticeDialog;
import com.draronia.android.apps.ablightning.ui.PushDiscountsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push polling, notifications, opening them, the push deals screen, the version check. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Key under which scheduled() lists the polling alarm, whose intent carries no data.
     */
    private static final String POLLING = OnPushPollingReceiver.class.getName();
    private static final String N1 = "闪电优惠新版上线，欢迎体验！";

    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        // A fresh process: the push classes keep their state in static fields.
        Field active = PushPollingManager.class.getDeclaredField("mIsActive");
        active.setAccessible(true);
        active.setBoolean(null, false);
        PushManager.updatePushes(app(), new ArrayList<Discount>());
        PushManager.updateNotices(app(), new ArrayList<Notice>());
        PushManager.clearNotifiedPushes();
        PushManager.removeNotice("");
    }

    /** A user on the server following these businesses, signed in as boot signs in. */
    private static User signUp(String name, String... bizIds) throws Exception {
        User user = TestSupport.signUp(name);
        for (String bid : bizIds) {
            app().getHttpService().followBiz(bid, user.getId());
        }
        return user;
    }

    /**
     * Stored in seconds in the default preferences; commit writes before the poll reads it.
     */
    private static void pollingInterval(int seconds) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("push_polling_interval", seconds).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the wakeful services the app has started, as the system would. */
    private static void runStartedServices() throws Exception {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(i.getComponent().getClassName());
            if (WakefulIntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildService(cls.asSubclass(WakefulIntentService.class), i).create()
                        .get().onHandleIntent(i);
            }
        }
        idle();
    }

    private static void poll() throws Exception {
        app().startService(new Intent(app(), PushPollingService.class));
        runStartedServices();
    }

    /** The system sends the pending intent: its receiver runs, then the services it starts. */
    private static void send(PendingIntent pi) throws Exception {
        pi.send();
        idle();
        runStartedServices();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Scheduled alarms by their data (else receiver) with the seconds until each goes off. */
    private static Map<String, Long> scheduled() {
        Map<String, Long> m = new HashMap<String, Long>();
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            m.put(i.getData() != null ? i.getData().toString() : i.getComponent().getClassName(),
                    (a.triggerAtTime - SystemClock.elapsedRealtime()) / 1000);
        }
        return m;
    }

    private static void fire(String data) throws Exception {
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            // String.valueOf turns a null data into "null", so alarms without data, such as
            // polling, never match a notification URI.
            if (data.equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData()))) {
                send(a.operation);
                return;
            }
        }
        fail("no alarm for " + data);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** Polls as the followers of b1 and b7 (d2 and d11 coming) and lets these alarms go off. */
    private static void pollAndFire(String... data) throws Exception {
        // The follows decide which deals the poll returns as pushes; the three-hour interval gives
        // the poll its window.
        signUp("mia", "b1", "b7");
        pollingInterval(3 * 3600);
        poll();
        for (String d : data) {
            fire(d);
        }
    }

    private static void homeRuns() {
        // Fakes a running task whose base activity is home, so the app treats home as already
        // running when a notification is opened.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), NearbyDiscountsActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Takes the next started activity and checks its class; when nothing was started, the null
        // intent makes this throw.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Boots from this intent (no fix: the locate timeout) and returns the home intent. */
    private static Intent boot(Intent intent) {
        BootActivity boot = open(BootActivity.class, intent);
        waitFor(() -> app().isActivated());
        // No location is ever supplied, so the looper clock is moved ten seconds ahead to pass the
        // boot's locate timeout and let it go on to home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> shadowOf(boot).peekNextStartedActivity() != null);
        return started(boot, NearbyDiscountsActivity.class);
    }

    @Test
    public void pollingAfterRebootLogsInAndSchedulesNoticeAndPush() throws Exception {
        signUp("lily", "b1");
        // Dropping the session means the poll can only succeed by logging in again with the stored
        // user.
        app().getHttpService().setSession(null);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ScheduledAlarm polling = shadowOf(alarms()).peekNextScheduledAlarm();
        // The boot broadcast schedules a repeating polling alarm every 30 minutes, first due one
        // minute later.
        assertEquals(30 * 60 * 1000L, polling.interval);
        assertEquals(60L, (long) scheduled().get(POLLING));

        send(polling.operation);
        assertTrue(app().getHttpService().hasSession());
        Map<String, Long> s = scheduled();
        // Three alarms after the poll: two of them are the notice and push below, checked to
        // within two seconds.
        assertEquals(3, s.size());
        assertEquals(60, s.get("notification://notice?id=n1"), 2);
        assertEquals(1800, s.get("notification://discount?id=d2"), 2);
    }

    @Test
    public void notifiedNoticeIsDroppedFromThePoll() throws Exception {
        pollingInterval(3 * 3600);
        // Marking n1 before the poll means it must get no alarm, while n2 is still scheduled about
        // two hours ahead.
        app().addNotifiedNotice("n1");
        poll();
        assertFalse(scheduled().containsKey("notification://notice?id=n1"));
        assertEquals(7200, scheduled().get("notification://notice?id=n2"), 2);
    }

    @Test
    public void failedPushFetchSetsRetryScheduleUnlessPushIsOff() throws Exception {
        // This user was never registered, so the push fetch in the poll fails.
        User stranger = new User();
        stranger.setId("999");
        stranger.setName("nobody");
        stranger.setPassword("wrong");
        app().login(stranger);
        app().setIsPushOn(false);
        poll();
        // With push off a failed poll leaves no polling alarm; with it on, the next poll is due
        // again in five minutes.
        assertNull(scheduled().get(POLLING));

        app().setIsPushOn(true);
        poll();
        assertEquals(5 * 60L, (long) scheduled().get(POLLING));
    }

    @Test
    public void pushAlarmsPostOneSummaryThatDismissClears() throws Exception {
        pollAndFire("notification://discount?id=d2");
        assertEquals("午市特价", shadowOf(notification(10)).getContentText());

        // The second push replaces notification 10 with a summary whose number is the count of
        // notified pushes.
        fire("notification://discount?id=d11");
        Notification n = notification(10);
        assertEquals("您关注的商家有2个优惠即将开始", shadowOf(n).getContentText());
        assertEquals(2, n.number);
        assertEquals(2, PushManager.getNotifiedPushes().size());

        // Sending the notification's delete intent, as a swipe would, empties the list of notified
        // pushes.
        send(n.deleteIntent);
        assertTrue(PushManager.getNotifiedPushes().isEmpty());
    }

    @Test
    public void noticeAlarmPostsTheNoticeOnce() throws Exception {
        // No user is signed in, so the notice is scheduled without one.
        poll();
        fire("notification://notice?id=n1");
        assertEquals(N1, shadowOf(notification(11)).getContentText());
        assertTrue(app().isNoticeNotified("n1"));

        // After cancelAll the alarm fires again, but n1 is already marked notified, so nothing is
        // posted.
        notifications().cancelAll();
        fire("notification://notice?id=n1");
        assertNull(notification(11));
    }

    @Test
    public void aSecondNoticeOpensWithItsOwnText() throws Exception {
        pollAndFire("notification://notice?id=n1", "notification://notice?id=n2");
        Notification n = notification(11);
        // Both notices share notification 11, so its content intent carries the later notice's
        // text.
        assertEquals("今晚20:00起系统维护一小时。",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("content"));
    }

    @Test
    public void openedWhileHomeRunsHomeShowsThem() throws Exception {
        pollAndFire("notification://discount?id=d2", "notification://notice?id=n1");
        NearbyDiscountsActivity home = open(NearbyDiscountsActivity.class,
                new Intent(app(), NearbyDiscountsActivity.class));
        homeRuns();

        // With home running, opening the notification starts the screen from home directly rather
        // than booting.
        send(notification(10).contentIntent);
        started(home, PushDiscountsActivity.class);
        send(notification(11).contentIntent);
        assertEquals(N1, started(home, NoticeDialog.class).getStringExtra("content"));
    }

    @Test
    public void openedWithoutHomeBootsAndHomeShowsThem() throws Exception {
        pollAndFire("notification://discount?id=d2", "notification://notice?id=n1");

        send(notification(10).contentIntent);
        // With no home task, opening the notification starts BootActivity, flagged as booted by
        // push, and the intent is recorded on the application.
        Intent byPush = shadowOf(app()).getNextStartedActivity();
        assertTrue(byPush.getBooleanExtra(BootActivity.EXTRA_BOOT_BY_PUSH, false));
        // The home intent returned by boot carries the push, so opening home with it starts the
        // push deals screen.
        started(open(NearbyDiscountsActivity.class, boot(byPush)), PushDiscountsActivity.class);

        send(notification(11).contentIntent);
        Intent byNotice = shadowOf(app()).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), byNotice.getComponent().getClassName());
        NearbyDiscountsActivity home = open(NearbyDiscountsActivity.class, boot(byNotice));
        assertEquals(N1, started(home, NoticeDialog.class).getStringExtra("content"));
    }

    @Test
    public void pushDiscountsListsThePushesAndOpenedOnesLeave() throws Exception {
        pollAndFire("notification://discount?id=d2", "notification://discount?id=d11");
        PushDiscountsActivity screen = open(PushDiscountsActivity.class,
                new Intent(app(), PushDiscountsActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());

        // Opening a deal removes it from the list; the screen finishes only once the last one has
        // been opened.
        shadowOf(list).performItemClick(0);
        assertEquals("d2", started(screen, DiscountActivity.class).getStringExtra("discount_id"));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(screen.isFinishing());
        shadowOf(list).performItemClick(0);
        Intent last = started(screen, DiscountActivity.class);
        assertEquals("b7", last.getStringExtra("biz_id"));
        assertEquals("d11", last.getStringExtra("discount_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onePushOpensItsDiscountAtOnceAndNoticeDialogCloses() throws Exception {
        pollAndFire("notification://discount?id=d2", "notification://notice?id=n1");
        PushDiscountsActivity screen = open(PushDiscountsActivity.class,
                new Intent(app(), PushDiscountsActivity.class));
        // With only one push, the screen opens its discount at once and finishes without waiting
        // for a click.
        assertEquals("d2", started(screen, DiscountActivity.class).getStringExtra("discount_id"));
        assertTrue(screen.isFinishing());

        NoticeDialog dialog = open(NoticeDialog.class,
                new Intent(app(), NoticeDialog.class).putExtra("content", N1));
        assertEquals(N1, ((TextView) dialog.findViewById(R.id.notice_content)).getText());
        // The click handler finishes the dialog and does not use the view it is given, so null is
        // passed.
        dialog.onClickKnown(null);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void newerVersionAtHomeStartOffersTheDownload() throws Exception {
        NearbyDiscountsActivity home = open(NearbyDiscountsActivity.class,
                new Intent(app(), NearbyDiscountsActivity.class));
        assertTrue(scheduled().containsKey(POLLING));
        Intent check;
        // Opening home starts other services too; they are skipped until CheckVersionService is
        // found.
        do {
            check = shadowOf(app()).getNextStartedService();
        } while (!CheckVersionService.class.getName().equals(check.getComponent().getClassName()));
        Robolectric.buildService(CheckVersionService.class, check).create().get()
                .onHandleIntent(check);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://api.example/ablightning-1.1.0.apk", view.getDataString());
        // An optional upgrade leaves home open after the download starts.
        assertFalse(home.isFinishing());

        Version forced = new Version();
        forced.setUrl("http://api.example/forced.apk");
        // Upgrade type 2 makes cancelling the dialog finish home, unlike the first dialog.
        forced.setUpgradeType(2);
        app().sendBroadcast(new Intent(Action.SHOW_VERSION).putExtra("extra_version", forced));
        idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(home.isFinishing());
    }
}
