/*
 * Runs a phone session from MainActivity's start against the rule's daemon. The service asks for
 * the hardware id and opens eight channels. Activation, a plugged phone and the daemon's state
 * lead to INIT, a video channel and frame requests. A daemon restart must reconnect every channel,
 * and stopConnect suspends the session behind a flag file until resume. The second test checks
 * that a destroyed service opens no further connections.
 */
package com.cyvivik.zlink.deamonservice;

import android.app.Activity;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;

import app.config.ConfigManager;
import deamon.client.LogicManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J5: the phone session, from MainActivity's LogicManager.startService, against the daemon stand-in. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DeamonServiceTest {
    /**
     * connected awaits a "CONNECT port" line for each of these eight ports.
     */
    static final int[] PORTS = {51828, 51838, 51848, 51858, 51868, 51878, 51888, 51898};
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void session() throws Exception {
        Host.launch(MainActivity.class);
        // The hardware id request comes first; ConfigManager.getCp then holds the id the daemon
        // returned.
        assertNotNull(rule.await("REQ HWID", 5000));
        connected(3000);
        assertEquals(StandIns.HWID, ConfigManager.getCp());
        rule.daemon.command("state 0"); // not activated: the phone waits for an init that never comes
        assertNull(rule.await("INIT", 1500));
        assertEquals("Phone not connected", cover());

        rule.daemon.stop(); // the daemon restarts: the health check connects every channel again
        Host.run(500);
        rule.daemon.start();
        connected(8000);

        // Polls up to 50 × 100 ms = 5 s for another page to replace MainActivity on top.
        for (int i = 0; i < 50 && Host.top() instanceof MainActivity; i++) {
            Host.run(100); // the licence server refuses: the activation page opens
        }
        StandIns.activate(Host.top(), "WL");
        rule.daemon.command("plug iphone");
        rule.daemon.command("state 0");
        // The INIT line carries the 800x480 screen of the qualifiers.
        assertEquals("INIT w=800 h=480 fps=30 drivePos=0 kind=0 mask=3 ap=0 acfg=- icon=-", rule.await("INIT", 3000));
        if (!(Host.top() instanceof MainActivity)) {
            Host.top().finish(); // back from the activation page
        }
        // 51818 is not among PORTS; this connection opens only after the phone's INIT.
        assertNotNull(rule.await("CONNECT 51818", 5000));
        assertNotNull(rule.await("VIDEO REQUEST FRAME", 3000));
        assertTrue(cover(), cover().startsWith("Connect"));

        Activity main = Host.top();
        File flag = new File(main.getFilesDir(), "flag-app-suspend");
        // Older lines are cleared so that the awaits below only see what follows the stop.
        rule.daemon.received.clear();
        LogicManager.getInstance(main).getApi().stopConnect(); // stop
        assertNotNull(rule.await("RESTART", 3000));
        // The suspend flag is a file in the app's files dir; resume deletes it.
        assertTrue(flag.exists());
        rule.daemon.command("plug iphone"); // ignored while suspended
        assertNull(rule.await("INIT", 1000));
        LogicManager.getInstance(main).getApi().resume();
        assertFalse(flag.exists());
    }

    /** A service destroyed soon after it started connects nothing more: its health check ends with it. */
    @Test
    public void destroyedServiceReconnectsNothing() {
        // The service is only created, not started, and is destroyed once its channels have
        // connected.
        ServiceController<DeamonService> service = Robolectric.buildService(DeamonService.class).create();
        connected(1500);
        service.destroy();
        Host.run(200);
        rule.daemon.received.clear();
        // With earlier lines cleared, 3 s without any CONNECT shows the health check stopped with
        // the service.
        assertNull(rule.await("CONNECT", 3000));
    }

    /**
     * ms is the limit for each port, so one call can wait up to 8 × ms in all.
     */
    private void connected(long ms) {
        for (int port : PORTS) {
            assertNotNull("port " + port, rule.await("CONNECT " + port, ms));
        }
    }

    /**
     * Waits 200 ms, then reads the connect-state label of whichever activity is on top.
     */
    private static String cover() {
        Host.run(200);
        return ((TextView) Host.top().findViewById(R.id.tv_connect_state)).getText().toString();
    }
}
