/*
 * Robolectric UI tests for the account screens: log in, register, the account page, editing email,
 * phone and password, binding and unbinding Sina and Tencent Weibo, and sharing a discount. Each
 * test runs against the TestSupport.Server rule. It drives activities by setting field text and
 * tapping views by their visible text, then reads toasts, the stored app account and the server
 * profile. The started helper takes the next startActivityForResult request. The test opens that
 * activity itself, and handBack delivers its result to the caller, because Robolectric does not
 * chain activities on its own. Server round trips are awaited with waitFor. Purely local checks
 * are asserted right after the tap.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static com.draronia.android.apps.ablightning.TestSupport.signUp;
import static com.draronia.android.apps.ablightning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.push.OnPushPollingReceiver;
import com.draronia.android.apps.ablightning.types.User;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, account, edits, Weibo binding, sharing. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A JUnit rule, so each test gets the test server that the app's HTTP service talks to.
     */
    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the returned activity is laid out and ready
        // for taps.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    /** Taps the visible view showing exactly this text, or the row holding it. */
    private static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the string, so the
        // exact comparison below picks the right one.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (text.equals(((TextView) v).getText().toString())) {
                // Rows often put a plain TextView inside a clickable container. Walking up parents
                // reaches the view that actually handles the click.
                while (!v.isClickable()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return;
            }
        }
        // Reached only when no view shows the exact text. The test then fails with the missing
        // text named.
        fail("nothing shows " + text);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Only the latest toast is read. Checks made right after a tap therefore depend on the
        // validation toast being shown synchronously.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    /** Waits until the activity starts another one and takes that request. */
    private static IntentForResult started(Activity a) {
        // The get call below removes the request from the queue, so each call to started consumes
        // one request. Later peeks see only requests made after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static void assertStarts(Activity a, Class<?> cls) {
        // Only the target class is compared, so an extra or a flag on the intent does not affect
        // this check.
        assertEquals(cls.getName(), started(a).intent.getComponent().getClassName());
    }

    /** The result a finished activity gave, handed back to the one that asked for it. */
    private static void handBack(Activity from, Activity to, IntentForResult request) {
        // The source activity must already have finished. Otherwise its result code and result
        // intent would not be final.
        assertTrue(from.isFinishing());
        // Delivers the finished activity's code and data to the caller's onActivityResult, as the
        // system would on return.
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    /**
     * Taps bind on a bind screen; the sign-in page opens and its client sees the page leave with
     * the verifier (Sina: redirect to the callback; Tencent: the next page carries "v").
     */
    private static OAuthWebActivity bindOnPage(EditAccountActivity edit, String verifier) {
        tap(edit, "绑定");
        IntentForResult request = started(edit);
        OAuthWebActivity page = open(OAuthWebActivity.class, request.intent);
        WebView web = (WebView) page.findViewById(R.id.webview);
        String url = request.intent.getStringExtra("url");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Tencent's page is spotted by its host and completes when the next page to load carries
        // the verifier as v. Any other URL is taken as Sina, which must ask for the callback
        // scheme.
        if (url.startsWith("https://open.t.qq.com/")) {
            client.onPageStarted(web, "https://open.t.qq.com/cgi-bin/authorize_done?v=" + verifier,
                    null);
        } else {
            assertTrue(url.contains("oauth_callback=weibo4android"));
            // Fakes the redirect to the weibo4android callback, reusing the oauth_token from the
            // sign-in URL. A null verifier leaves out oauth_verifier entirely.
            client.shouldOverrideUrlLoading(web, "weibo4android://EditAccountActivity?oauth_token="
                    + android.net.Uri.parse(url).getQueryParameter("oauth_token")
                    + (verifier == null ? "" : "&oauth_verifier=" + verifier));
        }
        handBack(page, edit, request);
        return page;
    }

    private static User profile(User user) throws Exception {
        // Reads the user back from the server, so a test can check that an edit reached the server
        // and not only local storage.
        return app().getHttpService().profile(user.getId());
    }

    @Test
    public void loginByEmailStoresAccountAndReturnsOk() throws Exception {
        User user = app().getHttpService().register("lily", "pw1", "lily@mail.cn", null, null);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.account_edit, "lily@mail.cn");
        type(login, R.id.password_edit, "pw1");
        tap(login, "登录");
        // Login finishes only after the server replies, so the test waits instead of asserting
        // right away.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(user.getId(), app().getUserUid());
        assertEquals("lily", app().getUserName());
        assertEquals("pw1", app().getUserPassword());
        // The profile call succeeds with the email the server stored, so the login session was
        // passed on to the HTTP service.
        assertEquals("lily@mail.cn", profile(user).getEmail()); // the session was handed on
    }

    @Test
    public void loginSendsThePasswordInTheBodyNotInTheUrl() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // Port 0 lets the system pick a free port. The handler records each request's URI and body
        // before answering.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " | "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A response length of -1 means no body. The 404 makes login throw the IOException
            // caught below, after the request has been recorded.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        recorder.start();
        // The recorder's port is published through http.proxyPort before testNetwork is called,
        // and exactly one request is then expected to reach the recorder.
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        app().testNetwork();
        try {
            app().getHttpService().login("lily", "pw1", 1);
            fail("the recorder answers 404");
        } catch (IOException expected) {
        } finally {
            recorder.stop(0);
        }
        assertEquals(1, requests.size());
        // The URI holds only the path, and the credentials appear in the form body, so the
        // password never shows up in the URL.
        assertEquals("/u.d | m=login&user=lily&pwd=pw1&logintype=1", requests.get(0));
    }

    @Test
    public void loginByNameGoesHomeAndRefusals() throws Exception {
        app().getHttpService().register("mike", "pw2", "mike@mail.cn", null, null);
        Intent intent = new Intent(app(), LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_OPTION, LoginActivity.EXTRA_OPTION_GO_HOME);
        LoginActivity login = open(LoginActivity.class, intent);
        // With the go-home option and no show-jump extra, the skip button stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.jump).getVisibility());

        // The empty account is reported before the password is checked. Both checks are local, so
        // the toast can be read at once.
        tap(login, "登录");
        assertEquals(str(R.string.error_account_empty), toast());
        type(login, R.id.account_edit, "mike");
        tap(login, "登录");
        assertEquals(str(R.string.error_password_empty), toast());
        type(login, R.id.password_edit, "wrong");
        tap(login, "登录");
        // A wrong password is refused by the server, so the test waits for its message. The screen
        // stays open and no user name is stored.
        waitFor(() -> "密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(app().getUserName());

        type(login, R.id.password_edit, "pw2");
        tap(login, "登录");
        waitFor(login::isFinishing);
        Intent home = started(login).intent;
        assertEquals(NearbyDiscountsActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with CLEAR_TOP, which is tested as a single bit in the intent's flags.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("mike", app().getUserName());
    }

    @Test
    public void registerLinkPrefillsAndJumpGoesHome() {
        Intent intent = new Intent(app(), LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_SHOW_JUMP, true);
        LoginActivity login = open(LoginActivity.class, intent);
        type(login, R.id.account_edit, "nick@mail.cn");
        tap(login, "没有帐号？立即注册");
        Intent register = started(login).intent;
        // An account containing "@" is passed on as the initial email. The same screen passes a
        // plain name as the initial username, as checked below.
        assertEquals("nick@mail.cn", register.getStringExtra(RegisterActivity.EXTRA_INITIAL_EMAIL));
        // The show-jump setting is passed on to the register screen.
        assertTrue(register.getBooleanExtra(RegisterActivity.EXTRA_SHOW_JUMP, false));
        type(login, R.id.account_edit, "nick");
        tap(login, "没有帐号？立即注册");
        assertEquals("nick", started(login).intent.getStringExtra(
                RegisterActivity.EXTRA_INITIAL_USERNAME));

        tap(login, "先不登录，随便看看");
        // Skipping finishes login at once and starts the home screen without any server call.
        assertTrue(login.isFinishing());
        assertStarts(login, NearbyDiscountsActivity.class);
    }

    @Test
    public void registerFromLoginLogsTheNewUserIn() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.account_edit, "olga");
        tap(login, "没有帐号？立即注册");
        IntentForResult request = started(login);
        RegisterActivity register = open(RegisterActivity.class, request.intent);
        // The name typed on the login screen arrives as the prefilled username on the register
        // screen.
        assertEquals("olga", text(register, R.id.username_edit));
        type(register, R.id.account_edit, "olga@mail.cn");
        type(register, R.id.password_edit, "pw3");
        type(register, R.id.password_verify_edit, "pw3");
        tap(register, "注册");
        waitFor(register::isFinishing);
        // The login screen receives the register result and finishes with RESULT_OK itself, so the
        // new user counts as logged in.
        handBack(register, login, request);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("olga", app().getUserName());
        assertEquals("pw3", app().getUserPassword());
        assertEquals("olga@mail.cn", app().getHttpService().profile(app().getUserUid()).getEmail());
    }

    @Test
    public void registerChecksInOrderAndTakenName() throws Exception {
        app().getHttpService().register("pete", "pw", "pete@mail.cn", null, null);
        RegisterActivity register = open(RegisterActivity.class);
        // Each row holds username, email, password, password verify and the expected toast. The
        // order of rows shows the order of the checks: username, empty email, empty password,
        // password mismatch, and finally email format.
        String[][] steps = {
                {"", "", "", "", str(R.string.register_error_username_empty)},
                {"pete", "", "", "", str(R.string.error_email_empty)},
                {"pete", "pete2", "", "", str(R.string.register_error_password_empty)},
                {"pete", "pete2", "a", "b", str(R.string.register_error_password_verify)},
                {"pete", "pete2", "a", "a", str(R.string.error_email_invalid)},
        };
        for (String[] s : steps) {
            // Every field is retyped on each pass, so a value from an earlier row cannot let a
            // later check pass by accident.
            type(register, R.id.username_edit, s[0]);
            type(register, R.id.account_edit, s[1]);
            type(register, R.id.password_edit, s[2]);
            type(register, R.id.password_verify_edit, s[3]);
            tap(register, "注册");
            assertEquals(s[4], toast());
        }
        type(register, R.id.account_edit, "pete2@mail.cn");
        tap(register, "注册");
        // The name pete was registered above, so the server refuses it once the local checks pass.
        // The screen stays open and nothing is stored.
        waitFor(() -> "用户名已被注册".equals(toast()));
        assertFalse(register.isFinishing());
        assertNull(app().getUserName());
    }

    @Test
    public void accountShowsProfileSwitchesPushAndLinks() throws Exception {
        User user = signUp("quinn");
        // A Sina account is set on the server beforehand, so the page should show it and mark
        // Tencent as not bound.
        app().getHttpService().updateSns(user.getId(), "sina", "t", "s", "quinn_wb");
        AccountActivity account = open(AccountActivity.class);
        waitFor(() -> "quinn".equals(text(account, R.id.user_name)));
        assertEquals("quinn_wb", text(account, R.id.sina_weibo_account));
        assertEquals(str(R.string.weibo_not_bound), text(account, R.id.tencent_weibo_account));
        assertEquals("quinn@mail.cn", text(account, R.id.user_email));
        assertEquals(str(R.string.email_phone_not_set), text(account, R.id.user_phone));
        // Loading the profile also stores the Sina account locally, not only in the view.
        assertEquals("quinn_wb", app().getUserSinaWeiboAccount());

        CheckBox push = (CheckBox) account.findViewById(R.id.push_checkbox);
        // Push starts on. One click turns it off and a second turns it back on, and the preference
        // follows each click.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(app().isPushOn());
        push.performClick();
        assertTrue(app().isPushOn());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        boolean polling = false;
        // Other alarms may be scheduled, so the loop ORs over all of them, looking for one whose
        // PendingIntent targets the push polling receiver.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            polling |= OnPushPollingReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(polling);

        tap(account, "我的优惠券");
        assertStarts(account, MyCouponsActivity.class);
        tap(account, "我关注的商家");
        assertStarts(account, MyFollowedBizActivity.class);
    }

    @Test
    public void weiboRowsWaitForTheProfile() throws Exception {
        AccountActivity account = open(AccountActivity.class); // no account: the profile fails
        // The failed profile load sends the user to login, and this call consumes that request.
        assertStarts(account, LoginActivity.class);
        tap(account, "新浪微博");
        tap(account, "腾讯微博");
        // Without a loaded profile the Weibo rows ignore taps, so no request follows the login
        // one.
        assertNull(shadowOf(account).getNextStartedActivityForResult());
    }

    @Test
    public void logoutClearsAccountSendsHomeAndOpensLogin() throws Exception {
        signUp("rosa");
        AccountActivity account = open(AccountActivity.class);
        waitFor(() -> "rosa".equals(text(account, R.id.user_name)));
        tap(account, "注销");

        assertTrue(account.isFinishing());
        assertFalse(app().hasAccount());
        assertNull(app().getUserUid());
        // The logout broadcasts the HOME action. The test checks every broadcast sent, not only
        // the last one.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                "com.draronia.android.apps.ablightning.intent.action.HOME".equals(i.getAction())));
        assertStarts(account, LoginActivity.class);
    }

    @Test
    public void editEmailIsSentStoredAndShown() throws Exception {
        User user = signUp("sara");
        AccountActivity account = open(AccountActivity.class);
        waitFor(() -> "sara".equals(text(account, R.id.user_name)));
        // The email row is tapped by the address it shows, and that opens the email editor.
        tap(account, "sara@mail.cn");
        IntentForResult request = started(account);
        EditAccountActivity edit = open(EditAccountActivity.class, request.intent);
        assertEquals(str(R.string.title_edit_email), text(edit, R.id.title_text));

        // Empty and badly formed emails are refused locally before any request. Only the valid
        // address causes a server call and the wait.
        type(edit, R.id.user_email_edit, "");
        tap(edit, "确定");
        assertEquals(str(R.string.edit_error_email_empty), toast());
        type(edit, R.id.user_email_edit, "sara.mail.cn");
        tap(edit, "确定");
        assertEquals(str(R.string.edit_error_email_invalid), toast());
        type(edit, R.id.user_email_edit, "sara@new.cn");
        tap(edit, "确定");
        waitFor(edit::isFinishing);
        assertEquals(str(R.string.edit_email_success), toast());
        assertEquals("sara@new.cn", app().getUserEmail());
        assertEquals("sara@new.cn", profile(user).getEmail());

        handBack(edit, account, request);
        // The account page updates its email row from the result handed back.
        assertEquals("sara@new.cn", text(account, R.id.user_email));
    }

    @Test
    public void editPhoneAndPasswordChecks() throws Exception {
        User user = signUp("tina");
        // Type 2 opens the phone editor.
        Intent intent = new Intent(app(), EditAccountActivity.class).putExtra("extra_type", 2);
        EditAccountActivity phone = open(EditAccountActivity.class, intent);
        tap(phone, "确定");
        assertEquals(str(R.string.edit_error_phone_empty), toast());
        // Ten digits are refused and the eleven-digit number below is accepted.
        type(phone, R.id.user_phone_edit, "1380013800");
        tap(phone, "确定");
        assertEquals(str(R.string.edit_error_phone_invalid), toast());
        type(phone, R.id.user_phone_edit, "13800138000");
        tap(phone, "确定");
        waitFor(phone::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertEquals("13800138000", app().getUserPhone());
        assertEquals("13800138000", profile(user).getPhone());

        EditAccountActivity pwd = open(EditAccountActivity.class,
                new Intent(intent).putExtra("extra_type", 3));
        // The screen checks the new password before the old one. It reports the empty new password
        // even though the old password is filled in.
        type(pwd, R.id.user_old_password_edit, "secret1");
        tap(pwd, "确定");
        assertEquals(str(R.string.edit_error_password_empty), toast());
        type(pwd, R.id.user_new_password_edit, "new1");
        type(pwd, R.id.user_new_password_verify_edit, "new2");
        tap(pwd, "确定");
        assertEquals(str(R.string.edit_error_password_verify), toast());
        type(pwd, R.id.user_old_password_edit, "bad");
        type(pwd, R.id.user_new_password_verify_edit, "new1");
        tap(pwd, "确定");
        // A wrong old password is refused by the server, and the stored password stays as signUp
        // left it.
        waitFor(() -> "原密码错误".equals(toast()));
        assertEquals("secret1", app().getUserPassword());
        type(pwd, R.id.user_old_password_edit, "secret1");
        tap(pwd, "确定");
        waitFor(pwd::isFinishing);
        assertEquals(str(R.string.edit_password_success), toast());
        assertEquals("new1", app().getUserPassword());
        // A fresh login with the new password returns the same user id, so the change reached the
        // server.
        assertEquals(user.getId(), app().getHttpService().login("tina", "new1", 1).getId());
    }

    @Test
    public void bindSinaThroughTheSignInPage() throws Exception {
        User user = signUp("uma");
        AccountActivity account = open(AccountActivity.class);
        waitFor(() -> "uma".equals(text(account, R.id.user_name)));
        tap(account, "新浪微博");
        IntentForResult request = started(account);
        EditAccountActivity edit = open(EditAccountActivity.class, request.intent);
        // Tapping the Sina row opens the bind screen, whose title is the network's name.
        assertEquals(str(R.string.sina_weibo), text(edit, R.id.title_text));

        bindOnPage(edit, "uma_sina");
        waitFor(edit::isFinishing);
        assertEquals(str(R.string.bind_weibo_success), toast());
        assertEquals("uma_sina", app().getUserSinaWeiboAccount());
        assertEquals("uma_sina", profile(user).getSinaWeiboAccount());
        handBack(edit, account, request);
        // After the result is handed back, the account page shows the new Sina account.
        assertEquals("uma_sina", text(account, R.id.sina_weibo_account));
    }

    @Test
    public void tencentBindUnbindShareFlagAndRefusedVerifier() throws Exception {
        User user = signUp("vera");
        // Type 4 with weibo type 2 opens binding for Tencent. The same intent is copied below with
        // only the extras that change replaced.
        Intent intent = new Intent(app(), EditAccountActivity.class).putExtra("extra_type", 4)
                .putExtra("extra_weibo_type", 2).putExtra("extra_weibo_name", str(R.string.tencent_weibo));
        EditAccountActivity bind = open(EditAccountActivity.class, intent);
        bindOnPage(bind, "vera_qq");
        waitFor(bind::isFinishing);
        assertEquals("vera_qq", app().getUserTencentWeiboAccount());
        assertEquals("vera_qq", profile(user).getTencentWeiboAccount());

        EditAccountActivity unbind = open(EditAccountActivity.class,
                new Intent(intent).putExtra("extra_type", 5));
        // The share prompt is built from the weibo name extra.
        assertEquals("分享到腾讯微博", text(unbind, R.id.weibo_share_prompt));
        CheckBox share = (CheckBox) unbind.findViewById(R.id.weibo_share_checkbox);
        share.performClick();
        // Ticking the box stores the share-to-Tencent preference at once, before any unbind.
        assertTrue(app().isShareTencentWeibo());
        tap(unbind, str(R.string.unbind));
        waitFor(unbind::isFinishing);
        assertEquals(str(R.string.unbind_weibo_success), toast());
        // After the unbind the app stores an empty string for the account, while the server
        // profile reports null.
        assertEquals("", app().getUserTencentWeiboAccount());
        assertNull(profile(user).getTencentWeiboAccount());

        // A callback without a verifier: no access token, nothing bound.
        EditAccountActivity sina = open(EditAccountActivity.class, new Intent(intent)
                .putExtra("extra_weibo_type", 1).putExtra("extra_weibo_name", str(R.string.sina_weibo)));
        // Without a verifier no access token is obtained. The bind fails, the screen stays open,
        // and neither side stores an account.
        bindOnPage(sina, null);
        waitFor(() -> "绑定失败".equals(toast()));
        assertFalse(sina.isFinishing());
        assertNull(app().getUserSinaWeiboAccount());
        assertNull(profile(user).getSinaWeiboAccount());
    }

    @Test
    public void shareBindsFromTheScreenAndSendsToChosenNetworks() throws Exception {
        signUp("wendy");
        Intent intent = new Intent(app(), DiscountShareActivity.class)
                .putExtra(DiscountShareActivity.EXTRA_DEFAULT_CONTENT, "好吃不贵");
        DiscountShareActivity share = open(DiscountShareActivity.class, intent);
        // The counter shows what is left of 140 characters: the four-character default content
        // leaves 136.
        assertEquals("136/140", text(share, R.id.share_content_word_counter));
        // The Sina checkbox stays hidden while no network is bound, and sending is refused
        // locally.
        assertEquals(View.GONE, share.findViewById(R.id.sina_weibo_check_container).getVisibility());
        tap(share, "发送");
        assertEquals(str(R.string.error_no_sns_bind), toast());

        tap(share, "绑定新浪微博");
        IntentForResult request = started(share);
        // The bind link opens the editor in bind mode, type 4.
        assertEquals(4, request.intent.getIntExtra("extra_type", 0));
        EditAccountActivity edit = open(EditAccountActivity.class, request.intent);
        bindOnPage(edit, "wendy_sina");
        waitFor(edit::isFinishing);
        handBack(edit, share, request);
        assertEquals(View.VISIBLE, share.findViewById(R.id.sina_weibo_check_container).getVisibility());
        // Once the bound result is handed back, the share screen shows the Sina checkbox and the
        // Tencent container.
        assertEquals(View.VISIBLE, share.findViewById(R.id.tencent_weibo_container).getVisibility());

        tap(share, "新浪微博");
        assertTrue(app().isShareSinaWeibo());
        type(share, R.id.share_content_edit, "");
        // Empty content shows all 140 characters free, and sending it is refused before any
        // request.
        assertEquals("140/140", text(share, R.id.share_content_word_counter));
        tap(share, "发送");
        assertEquals(str(R.string.error_share_content_empty), toast());
        type(share, R.id.share_content_edit, "今天半价");
        tap(share, "发送");
        waitFor(share::isFinishing);
        assertEquals(str(R.string.send_success), toast());

        // A Tencent flag left from an earlier binding: "sina|qq" goes out and the server refuses.
        app().setIsShareTencentWeibo(true);
        DiscountShareActivity again = open(DiscountShareActivity.class, intent);
        tap(again, "发送");
        waitFor(() -> "未绑定腾讯微博".equals(toast()));
        assertFalse(again.isFinishing());
    }
}
