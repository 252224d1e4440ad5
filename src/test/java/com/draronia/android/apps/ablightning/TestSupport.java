/*
 * Shared helpers for the Robolectric tests: they start the API server replacement and route the
 * app's HTTP traffic to it through the JVM proxy properties. They also create a signed-in user and
 * wait on conditions while the main looper runs. The Server rule wraps startServerAndNetwork
 * around every test of a class. The network test has to come after the proxy properties are set.
 * GeocoderShadow replaces every Geocoder with one static answer.
 */
package com.draronia.android.apps.ablightning;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.draronia.android.apps.ablightning.types.User;

import apiserver.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helpers: the API server replacement on a free port, reached through the system proxy
 * settings as the app reaches it, and a wait that runs the main looper while background tasks work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server and points the proxy settings at it; call app().testNetwork() next. */
    public static ApiServer startServer(int port) throws Exception {
        final ApiServer server = ApiServer.start(port);
        // These are JVM-wide system properties: they stay set after the server stops, until the
        // next startServer overwrites them with a new port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static Ablightning app() {
        // The cast only succeeds when the test application is an Ablightning instance.
        return (Ablightning) RuntimeEnvironment.getApplication();
    }

    /** Starts the server and tests the network, as boot does before any request. */
    public static ApiServer startServerAndNetwork() throws Exception {
        final ApiServer server = startServer(0);
        // The proxy properties must already point at the server here, so this call has to come
        // after startServer.
        app().testNetwork();
        return server;
    }

    /** The server for each test of a class: started with the network before it, stopped after. */
    public static class Server extends ExternalResource {
        private ApiServer mServer;

        @Override
        protected void before() throws Exception {
            mServer = startServerAndNetwork();
        }

        @Override
        protected void after() {
            // Runs after every test, passing or failing, so each test gets its own server
            // instance.
            mServer.stop();
        }

        public int getPort() {
            return mServer.getPort();
        }
    }

    /** A user registered on the server (name, name@mail.cn, secret1), signed in as boot signs in. */
    public static User signUp(String name) throws Exception {
        final User user = app().getHttpService().register(name, "secret1", name + "@mail.cn",
                null, null);
        app().getHttpService().setSession(user.getSession());
        // The password is set on the returned object only, before login, so login receives a user
        // with name and password filled in.
        user.setPassword("secret1");
        app().login(user);
        return user;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is run before each check, so work already posted to the main thread is
            // done even when the condition holds at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so one last check follows the ten
            // seconds; fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // The short sleep gives background threads time to post their results between
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The device's geocoder for @Config(shadows = ...): every Geocoder the app creates answers the
     * address given here (Robolectric's own shadow is programmed per instance).
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so every Geocoder instance sees the same answer, and it outlives the call that
         * set it; before any setAddress it answers an empty list.
         */
        private static List<Address> sAddresses = new ArrayList<Address>();

        public static void setAddress(Address address) {
            // Replaced rather than cleared, so lists handed out earlier keep their contents.
            sAddresses = new ArrayList<Address>();
            sAddresses.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Latitude, longitude and max are ignored: every call returns a new copy of the whole
            // list.
            return new ArrayList<Address>(sAddresses);
        }
    }
}
