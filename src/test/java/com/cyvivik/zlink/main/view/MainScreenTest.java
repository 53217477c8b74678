/*
 * Checks the main page's start. Normally the splash shows and then fades, leaving the cover texts
 * and the version. A head unit set to another channel keeps the splash with a channel error, and
 * no licence request reaches the server.
 */
package com.cyvivik.zlink.main.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainScreenTest {
    @Rule
    public StandIns rule = new StandIns();

    /** J3: after the splash fades, the cover shows the connect state, the buttons and the version. */
    @Test
    public void coverShowsAfterSplash() {
        Host.launch(MainActivity.class);
        // At 1 s the splash must still be visible.
        Host.run(1000);
        Activity main = Host.top();
        assertTrue(main instanceof MainActivity);
        View splash = main.findViewById(R.id.fl_splash);
        assertTrue(splash.isShown());
        // Polls up to 40 × 50 ms = 2 s for the splash to become GONE.
        for (int t = 0; t < 40 && splash.getVisibility() != View.GONE; t++) {
            Host.run(50);
        }
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(Host.texts(main).containsAll(Arrays.asList("Phone not connected", "Settings", "Help", "About", "1.0")));
    }

    /** A head unit of another channel: the splash stays with the channel error and no activation check runs. */
    @Test
    public void channelMismatchKeepsSplash() {
        // A channel property that does not match the app's own stops the start at the splash.
        ShadowSystemProperties.override("rw.zlink.channel", "otherbrand");
        Host.launch(MainActivity.class);
        // 6 s is well past the time the splash takes to fade in the first test, so the splash is
        // still showing because of the error.
        Host.run(6000);
        Activity main = Host.top();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.findViewById(R.id.fl_splash).isShown());
        assertTrue(((TextView) main.findViewById(R.id.tv_notice)).getText().toString().contains("CHANNEL-MISS-MATCH"));
        // The server recorded no licence request.
        assertTrue(rule.server.licenceRequests.isEmpty());
    }
}
