/*
 * Robolectric tests drive BootActivity through start-up against the in-process server that the
 * mServer rule provides: activation, a location fix reverse-geocoded by the geocoder shadow, login
 * with the stored account, and the hand-off to the home screen. Each test launches with the same
 * push-flagged intent. It then polls with TestSupport.waitFor, because the boot work finishes off
 * the main thread. Other tests cover a refused login, the network check service that the
 * application starts, and the settings dialog shown when no network is connected.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.TestSupport;
import com.draronia.android.apps.ablightning.http.HttpApi;
import com.draronia.android.apps.ablightning.push.CheckNetworkStateService;
import com.draronia.android.apps.ablightning.types.User;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.GeocoderShadow.class)
public class BootTest {

    @Rule
    public final TestSupport.Server mServer = new TestSupport.Server();

    /**
     * Builds the package's launch intent, marks it as started by a push, and runs the activity
     * through create, start and resume; the flag is checked again on the intent that opens home.
     */
    private BootActivity launch() {
        final Context context = app();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        intent.putExtra(BootActivity.EXTRA_BOOT_BY_PUSH, true);
        return Robolectric.buildActivity(BootActivity.class, intent).setup().get();
    }

    private Intent waitForHome(BootActivity boot) {
        final Intent[] next = new Intent[1];
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // intent out of the polling condition; reading the next started activity also removes it,
        // so each call sees only activities started since the previous one.
        TestSupport.waitFor(() -> (next[0] = shadowOf(boot).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void bootActivatesLocatesLogsInAndOpensHome() throws Exception {
        // Registering on the test server produces the account that login stores; the password is
        // set on the returned user so the stored account carries it for the login at boot.
        final User user = app().getHttpService().register("boot", "pw", "boot@example.com",
                "13800000000", "北京");
        user.setPassword("pw");
        app().login(user);
        final LocationManager lm = (LocationManager) app().getSystemService(
                Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The geocoder shadow hands back this address, so the address line asserted below comes
        // from here rather than from the fix.
        final Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "海淀区中关村大街1号");
        address.setLatitude(39.98);
        address.setLongitude(116.32);
        TestSupport.GeocoderShadow.setAddress(address);

        final BootActivity boot = launch();
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.32);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered only once activation has finished, keeping activation, locating and
        // login in boot order.
        TestSupport.waitFor(() -> app().isActivated());
        shadowOf(lm).simulateLocation(fix);
        final Intent home = waitForHome(boot);

        assertEquals(NearbyDiscountsActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(BootActivity.EXTRA_BOOT_BY_PUSH, false));
        assertEquals("海淀区中关村大街1号", app().getLocationAddress());
        // The latitude is kept in microdegrees: 39.98 × 1,000,000 = 39,980,000.
        assertEquals(39980000, app().getLocationLatitudeE6());
        assertTrue(app().getHttpService().hasSession());
        final String clientId = app().getClientId();
        assertNotNull(clientId);

        // A second boot reuses the stored client id and logs in again.
        app().getHttpService().setSession(null);
        waitForHome(launch());
        assertEquals(clientId, app().getClientId());
        assertTrue(app().getHttpService().hasSession());
    }

    @Test
    public void refusedLoginLogsOutAndToasts() throws Exception {
        final User user = app().getHttpService().register("refused", "right", "r@example.com",
                "13800000001", "北京");
        // The account was registered with "right", so logging in with "wrong" makes the server
        // refuse during boot.
        user.setPassword("wrong");
        app().login(user);

        final BootActivity boot = launch();
        TestSupport.waitFor(() -> app().isActivated());
        // Advancing the main looper's clock by ten seconds runs any delayed main-thread steps
        // before the test waits for home.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitForHome(boot);

        // Home still opens, but the refused account has been removed and the latest toast carries
        // the refusal text.
        assertFalse(app().hasAccount());
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationTestsTheNetworkInTheBackground() {
        // The application started the network check service when it was created; the shadow only
        // records that intent, so the test builds and starts the service itself.
        final Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(CheckNetworkStateService.class.getName(),
                service.getComponent().getClassName());
        // With a system proxy host set, the service is expected to publish a localhost proxy
        // address through HttpApi.
        System.setProperty("http.proxyHost", "localhost");
        Robolectric.buildService(CheckNetworkStateService.class, service).create()
                .startCommand(0, 1);
        TestSupport.waitFor(() -> HttpApi.getProxyHost().startsWith("http://localhost:"));
    }

    @Test
    public void noNetworkShowsTheSettingsDialog() {
        final ConnectivityManager cm = (ConnectivityManager) app().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Reporting the mobile network as disconnected leaves the boot check with no connected
        // network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
                NetworkInfo.State.DISCONNECTED));

        launch();
        // Idling runs the pending main-thread work, so the dialog exists before the latest dialog
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app().getString(R.string.boot_no_network_settings_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(R.string.boot_no_network_settings_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
