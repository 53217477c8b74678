/*
 * Checks the application's start and its restart. The first start leaves the first-start flag
 * cleared, stores the AEC setting in the user_domain preferences, maps keys, binds both services
 * and broadcasts the ENTER status. A second onCreate on the same object must keep a changed
 * setting. It must also merge saved learnt keys with the fixed ones, with the fixed entries
 * winning.
 */
package com.cyvivik.zlink.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppApplicationTest {

    /**
     * J1: the main process's start writes the first-start defaults (once: a later start keeps the user's
     * settings), maps the keys (learnt ones, then the fixed entries), binds the BT and AP services and
     * announces ENTER.
     */
    @Test
    public void startSetsUpTheApp() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // The 300 ms gives both service bindings time to connect; the check reads their connection
        // log lines.
        Host.run(300);
        assertTrue(logged(" btOpt onServiceConnected") && logged(" apOpt onServiceConnected"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.cyvivik.zlink".equals(i.getAction()) && "ENTER".equals(i.getStringExtra("status"))));
        assertFalse(ConfigManager.isFirstStart());
        assertTrue(app.getSharedPreferences("user_domain", 0).contains("type_aec_setting"));
        // Key code 20 (DPAD_DOWN) is one of the fixed entries.
        assertEquals(1502, (int) GlobalDataManager.idMap.get(20));

        // A setting is changed from its default first, so if the restart rewrote the defaults,
        // isShowOnConn would turn true again.
        ConfigManager.setShowOnConn(false);
        HashMap<Integer, Integer> learnt = new HashMap<>();
        learnt.put(66, 23);
        learnt.put(20, 5);
        ConfigManager.saveKeyCodeFile(learnt);
        // Calling onCreate directly reruns the start on the same application, with the saved prefs
        // and key file still in place.
        app.onCreate(); // the next start
        assertFalse(ConfigManager.isShowOnConn());
        assertEquals(23, (int) GlobalDataManager.idMap.get(66));
        // The learnt 20→5 is overwritten because the fixed entries are applied after the learnt
        // ones; 66→23 has no fixed entry, so it stays.
        assertEquals(1502, (int) GlobalDataManager.idMap.get(20));
    }

    /**
     * Only log lines under tag "zj" are matched, and only by prefix, so any text after the message
     * is ignored.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("zj").stream().anyMatch(l -> l.msg.startsWith(msg));
    }
}
