/*
 * Sends broadcasts to the app as other apps on the head unit would and checks the effects. The
 * effects are read from GlobalDataManager state, from the rule's daemon lines and from the top
 * activity. Every broadcast goes through send, which runs the host for 300 ms afterwards so the
 * receivers finish before the asserts. once waits for a daemon line and then proves that no second
 * copy arrived. The After method sends an exit command so that each test leaves the same state
 * behind.
 */
package com.cyvivik.zlink.receiver;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

import app.auth.ContextUtils;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: other apps on the head unit drive zlink with broadcasts to its manifest receivers.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ActionEnterReceiverTest {
    @Rule
    public StandIns rule = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared singleton whose flags (silent mode, audio playing, backcar stop, calling) are read
     * after each broadcast.
     */
    private final GlobalDataManager data = GlobalDataManager.getInstance();

    @Test
    public void commandsFromOtherAppsAreHandledOnce() {
        // Before activation the reply's keycode extra is none; after activating, the same request
        // returns the rule's key.
        send(command("REQ_APK_INFO"));
        assertEquals("none", apkInfo().getStringExtra("keycode"));
        StandIns.activate(app, "WLA");
        send(command("REQ_APK_INFO"));
        assertEquals(StandIns.KEY, apkInfo().getStringExtra("keycode"));

        // The key and dark commands below are checked while a phone session is up.
        Host.launch(MainActivity.class);
        rule.daemon.command("plug iphone");
        assertNotNull(rule.await("VIDEO REQUEST FRAME", 10000));
        // The special-function code reaches the daemon as a key down and then a key up, each
        // expected exactly once.
        send(command("REQ_SPEC_FUNC_CMD").putExtra("specFuncCode", 87));
        once("KEY 87 DOWN");
        once("KEY 87 UP");
        // A media-button broadcast holding only a down event gives one down line.
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 85)));
        once("KEY 85 DOWN");
        send(new Intent("com.cyvivik.zlink.action.OUT_DARK_START"));
        once("DARK on");
        send(new Intent("com.cyvivik.zlink.action.OUT_DARK_STOP"));
        once("DARK off");

        // 0: left-hand drive, 1: right-hand drive
        Object[][] positions = {{command("SET_DRIVER_POS_RIGHT"), 1}, {command("SET_DRIVER_POS_LEFT"), 0},
                {new Intent("com.cyvivik.zlink").putExtra("isLeftPosition", false), 1},
                {new Intent("com.szxg.tozlink.driverposition").putExtra("isLeftPosition", true), 0}};
        // Each row pairs a broadcast with the driver position it must store; the values alternate
        // 1, 0, 1, 0, so a broadcast that changed nothing would fail its row.
        for (Object[] p : positions) {
            send((Intent) p[0]);
            assertEquals(p[1], ConfigManager.getInt("type_driver_pos_setting"));
        }

        // Main audio has to be playing first, so the silent command has something to stop.
        rule.daemon.command("play main");
        Host.run(1500);
        assertTrue(data.getIsMainAudioPlaying());
        // SILENT is given 2500 ms, longer than the other steps, before silent mode and stopped
        // audio are checked.
        send(command("SILENT"));
        Host.run(2500);
        assertTrue(data.isSilentMode());
        assertFalse(data.getIsMainAudioPlaying());
        send(command("SILENT_BREAK"));
        Host.run(1500);
        assertFalse(data.isSilentMode());
        assertTrue(data.getIsMainAudioPlaying());
        send(new Intent("com.android.music.musicservicecommand.pause")); // for channel zxsd only
        // Outside that channel the pause broadcast leaves silent mode off.
        assertFalse(data.isSilentMode());

        send(new Intent("persist.sys.phone.auto.connection").putExtra("name", "carlife")); // the phone is on
        send(command("REQ_DISCONNECT_SESSION"));
        // The disconnect command must restart the daemon session once, not twice.
        once("RESTART");
        send(command("ACTION_EXIT"));
        // Exit leaves no activity on top and writes the suspend flag file.
        assertNull(Host.top());
        assertTrue(ContextUtils.hasFileFlag(app, "flag-app-suspend"));
    }

    @Test
    public void phoneFoundStartsAsTheCodeGates() {
        StandIns.activate(app, "WLA");
        ShadowSystemProperties.override("com.cyvivik.zlink", "enable");
        send(command("ACTION_ENTER"));
        // With no activity open, ACTION_ENTER alone makes the app reach the daemon.
        assertNotNull(rule.await("CONNECT 51878", 5000));
        send(command("ACTION_EXIT")); // no main page: the service suspends and stops (its restart may not get out first)
        assertTrue(ContextUtils.hasFileFlag(app, "flag-app-suspend"));
        assertFalse(DeamonService.running);
        // Cleared so the checks below only see lines that come after the exit.
        rule.daemon.received.clear();
        // While suspended, phone-found neither starts the service nor opens a page.
        send(command("ACTION_ZJ_PHONEFOUND"));
        assertFalse(DeamonService.running);
        assertNull(Host.top());

        // A second enter clears the suspend flag and asks the daemon for its status.
        send(command("ACTION_ENTER"));
        assertNotNull(rule.await("REQ STATUS", 5000));
        assertFalse(ContextUtils.hasFileFlag(app, "flag-app-suspend"));
        Host.run(500); // the daemon's answer: no phone
        send(new Intent("persist.sys.phone.auto.connection").putExtra("name", "carlife")); // no phone on
        once("RESTART");
        // Each pair is a hold and its release: phone-found during the hold opens nothing, and the
        // release is sent before the next pair so the holds never overlap.
        String[][] holds = {{"BACKCAR_START", "BACKCAR_STOP"}, {"POWER_OFF", "POWER_ON"}};
        for (String[] hold : holds) {
            send(new Intent("com.cyvivik.zlink.action." + hold[0]));
            send(command("ACTION_ZJ_PHONEFOUND"));
            Host.run(300);
            assertNull(hold[0], Host.top());
            send(new Intent("com.cyvivik.zlink.action." + hold[1]));
        }
        // With no hold left, phone-found opens MainActivity.
        send(command("ACTION_ZJ_PHONEFOUND"));
        Host.run(300);
        assertTrue(Host.top() instanceof MainActivity);
    }

    @Test
    public void backCarAndPowerOffSilenceThePhoneOutsideCalls() {
        StandIns.activate(app, "WLA");
        Host.launch(MainActivity.class);
        rule.daemon.command("plug iphone");
        assertNotNull(rule.await("VIDEO REQUEST FRAME", 10000));
        send(new Intent("com.cyvivik.zlink.action.BACKCAR_START"));
        // The app's own backcar start silences the phone and marks the audio as stopped by
        // backcar; a stop sent under the other action prefix clears both.
        assertTrue(data.isSilentMode() && data.isAudioStoppedByBackCar());
        send(new Intent("com.selvero.action.BACKCAR_STOP"));
        assertFalse(data.isSilentMode() || data.isAudioStoppedByBackCar());
        // With audio_break false, reversing leaves the phone unsilenced.
        send(new Intent("com.selvero.action.BACKCAR_START").putExtra("audio_break", false));
        assertFalse(data.isSilentMode());
        send(new Intent("com.cyvivik.zlink.action.BACKCAR_STOP"));
        send(new Intent("com.cyvivik.zlink.action.POWER_OFF"));
        assertTrue(data.isSilentMode());
        send(new Intent("com.cyvivik.zlink.action.POWER_ON"));
        assertFalse(data.isSilentMode());

        // Once the daemon reports a call, neither backcar nor power off silences the phone, and
        // the holds are released in reverse order.
        rule.daemon.command("call on");
        Host.run(500);
        assertTrue(data.isPhoneCalling());
        send(new Intent("com.cyvivik.zlink.action.BACKCAR_START"));
        send(new Intent("com.cyvivik.zlink.action.POWER_OFF"));
        assertFalse(data.isSilentMode() || data.isAudioStoppedByBackCar());
        send(new Intent("com.cyvivik.zlink.action.POWER_ON"));
        send(new Intent("com.cyvivik.zlink.action.BACKCAR_STOP"));
    }

    /** The app's state outlives a test: each ends as other apps end a session. */
    @After
    public void exit() {
        send(command("ACTION_EXIT"));
    }

    private static Intent command(String command) {
        // Every command shares one action and carries its name in the command extra, which is how
        // apkInfo finds the reply.
        return new Intent("com.cyvivik.zlink").putExtra("command", command);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // The 300 ms run lets the receivers and their follow-up work finish before the caller
        // asserts.
        Host.run(300);
    }

    /** The daemon printed the line, and not a second time. */
    private void once(String line) {
        assertEquals(line, rule.await(line, 3000));
        Host.run(300);
        // Passes only if await took the first copy out of received; a repeat arriving within the
        // extra 300 ms is left there and fails the test.
        assertFalse(line + " twice", rule.daemon.received.contains(line));
    }

    private Intent apkInfo() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so the reply to the latest request wins; returns null when no
        // RES_APK_INFO broadcast was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("RES_APK_INFO".equals(sent.get(i).getStringExtra("command"))) {
                return sent.get(i);
            }
        }
        return null;
    }
}
