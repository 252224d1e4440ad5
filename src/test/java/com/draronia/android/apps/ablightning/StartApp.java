/*
 * Launches the app through its launcher intent and follows it through up to four screens, printing
 * the class name and visible texts of each screen. It runs against the API server replacement,
 * with a network location provider and a geocoder that answers one fixed address. For each screen,
 * the main looper is run and a fresh location reading is fed in until the activity starts another
 * one or ten seconds pass. The intent that activity started becomes the next screen to build. The
 * server is stopped in the finally block even when a screen fails to build.
 */
package com.draronia.android.apps.ablightning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command, not part of the test run (see README): starts the API server replacement,
 * launches the app through its launcher intent and prints each screen it reaches with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.GeocoderShadow.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger yields 0 when the api.port property is absent, the same port value
        // startServerAndNetwork passes for any free port.
        final ApiServer server = TestSupport.startServer(Integer.getInteger("api.port", 0));
        System.out.println("API server replacement on 127.0.0.1:" + server.getPort());
        try {
            final Context context = TestSupport.app();
            // The device: a fix at the default point and its address.
            final LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // Without an enabled network provider, the location requests the app makes would not
            // receive the simulated readings fed in below.
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            final Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京市海淀区中关村大街");
            address.setLatitude(39.988322);
            address.setLongitude(116.321686);
            // GeocoderShadow keeps this address in a static list, so every Geocoder the app
            // creates later answers with it whatever coordinates it is given.
            TestSupport.GeocoderShadow.setAddress(address);

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                    context.getPackageName());
            // Stops early when a screen starts no activity within its wait, because the intent is
            // then still null.
            for (int screen = 0; screen < 4 && intent != null; screen++) {
                final Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(
                                Activity.class), intent).setup().get();
                // Cleared so the wait below can tell whether this screen started a new activity.
                intent = null;
                final long end = System.currentTimeMillis() + 10000;
                // Each pass takes about 100 ms, so up to about one hundred readings are fed per
                // screen; each carries the current time, so a listener the app registers late
                // still gets a recent reading.
                while (intent == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                    fix.setLatitude(address.getLatitude());
                    fix.setLongitude(address.getLongitude());
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(lm).simulateLocation(fix);
                    intent = shadowOf(activity).getNextStartedActivity();
                    Thread.sleep(100);
                }
                System.out.println("== " + activity.getClass().getSimpleName());
                // The screen is printed after its wait, so texts loaded by background work in that
                // time are included.
                print(activity.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, printing the text of each visible non-empty TextView; an
     * invisible view hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView prints nothing, and a TextView's children, if any, are never visited
        // because the ViewGroup branch is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
