/*
 * Checks that channel settings read from a customized build's assets replace the default splash on
 * BootActivity and show the channel's name and link on AboutActivity. The test packs those assets
 * into a temporary zip and points an AssetManager at it. It then initializes the ChannelUtils
 * singleton through a context that returns that AssetManager. The reset after each test keeps the
 * singleton's state from reaching later tests.
 */
package com.draronia.android.apps.ablightning.ui;

import static com.draronia.android.apps.ablightning.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.util.ChannelUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @After
    public void tearDown() throws Exception {
        // The channel settings are process-wide; the next test starts from the defaults.
        final Field instance = ChannelUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void customizedChannelShowsItsSplashAndAboutLink() throws Exception {
        // A customized build ships assets/channel and assets/splash.
        final File apk = File.createTempFile("channel", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/channel"));
            // The JSON marks the channel as customized and supplies the about name and link that
            // the assertions below expect.
            zip.write(("{\"channel\":{\"name\":\"demo\",\"customize\":true,"
                    + "\"about_name\":\"演示市场\",\"about_link\":\"http://market.example/app\"}}")
                    .getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("assets/splash"));
            // A 4×4 PNG is enough for the channel splash view to get a background drawable.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden, so every other call reaches the application context.
        ChannelUtils.get().init(new ContextWrapper(app()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, 0);

        final BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertEquals(View.GONE, boot.findViewById(R.id.splash_screen).getVisibility());
        assertNotNull(boot.findViewById(R.id.channel_splash_screen).getBackground());

        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.channel_container).getVisibility());
        assertEquals("演示市场", ((TextView) about.findViewById(R.id.go_channel)).getText());
        // The handler is called with a null view; it starts a view intent whose data is the
        // channel link.
        about.onClickChannelWebsite(null);
        assertEquals("http://market.example/app",
                shadowOf(about).getNextStartedActivity().getDataString());
    }
}
