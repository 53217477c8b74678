/*
 * Runs a phone session with the main page in the background and checks the app's broadcasts in
 * order. A call brings the main page forward and sends it back when the call ends. Ring and voice
 * changes add their own on and off statuses. statuses is shared with the mode-change test, which
 * reads the same broadcast log.
 */
package com.cyvivik.zlink.deamonservice;

import android.content.Intent;

import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** J11: the phone's call, ring, voice and turn-by-turn changes (275) become the app's broadcasts. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DeamonServicePhoneEventsTest {
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void phoneEventsBroadcast() {
        MainActivity main = rule.startPhone("iphone");
        // With the page sent back first, the call-on step can show that the call brings it
        // forward.
        main.moveTaskToBack(true);
        // Turn-by-turn changes run alongside the others, but statuses keeps only PHONE_ and SIRI_
        // entries, so they are not in the list checked at the end.
        phone("nav on");
        assertNull(AppApplication.getCurrentActivity());
        phone("call on"); // the main page comes to the front for the call, and goes back when it ends
        assertSame(main, AppApplication.getCurrentActivity());
        phone("ring on");
        phone("ring off");
        phone("call off");
        assertNull(AppApplication.getCurrentActivity());
        phone("voice on");
        phone("voice off");
        phone("nav off");
        // Ring on and off sit inside the call's on and off, in the order the commands were sent.
        assertEquals(Arrays.asList("PHONE_CALL_ON", "PHONE_RING_ON", "PHONE_RING_OFF", "PHONE_CALL_OFF", "SIRI_ON", "SIRI_OFF"), statuses());
    }

    private void phone(String command) {
        assertEquals("ok", rule.daemon.command(command));
        Host.run(400);
    }

    /**
     * Collects, in send order, the status extra of every broadcast so far with the app's action
     * and a PHONE_ or SIRI_ value. Intents without a status give null and are skipped.
     */
    static List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String s = i.getStringExtra("status");
            if ("com.cyvivik.zlink".equals(i.getAction()) && s != null && s.matches("PHONE_.*|SIRI_.*")) {
                out.add(s);
            }
        }
        return out;
    }
}
