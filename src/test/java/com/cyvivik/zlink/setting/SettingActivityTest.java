/*
 * Walks the settings screen opened from MainActivity. It binds a gesture, learns one hardware key
 * for two actions and picks a new icon. It then checks that the restart after leaving the screen
 * carries the changes to the daemon. The daemon's INIT line reports the icon, and key presses come
 * back as KEY lines with the bound codes. row and press are shared helpers that read list children
 * and feed key events to the newest dialog.
 */
package com.cyvivik.zlink.setting;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingActivityTest {
    @Rule
    public StandIns rule = new StandIns();

    /** J14: gesture binding, key learning and a new OEM icon, from the main screen's Settings button. */
    @Test
    public void settingsBindGestureLearnKeyAndSendNewIcon() throws Exception {
        StandIns.activate(RuntimeEnvironment.getApplication(), "L");
        Host.launch(MainActivity.class);
        // An INIT line ending with icon=- means no custom icon is set yet.
        assertTrue(rule.await("INIT", 15000).endsWith("icon=-"));
        rule.daemon.command("plug iphone");
        Host.run(1000);
        rule.daemon.command("key 105"); // the forward gesture, unbound; the gesture setting appears
        assertNotNull(rule.await("KEY 105 DOWN", 3000));

        Host.top().findViewById(R.id.ll_setting_box).performClick();
        Host.run(300);
        Activity settings = Host.top();
        row(settings, R.id.rv_gesture_setting, 4).performClick(); // forward
        Host.run(100);
        Dialog pop = ShadowDialog.getLatestDialog();
        GridView actions = pop.findViewById(R.id.gv_to_set_gesture);
        actions.performItemClick(actions.getChildAt(2), 2, 2); // open maps
        pop.dismiss();

        row(settings, R.id.rv_keycode_learn, 3).performClick(); // open Siri
        // Learning needs the same key twice; the key file then maps 131 (KEYCODE_F1) to 1500.
        press(KeyEvent.KEYCODE_F1);
        press(KeyEvent.KEYCODE_F1);
        assertEquals("Open Siri: key learned", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(Paths.get(ConfigManager.keyCfgPath))).contains("131:1500"));
        row(settings, R.id.rv_keycode_learn, 4).performClick(); // open music, with the same key
        press(KeyEvent.KEYCODE_F1);
        // A key already bound is refused, and the map still sends F1 as 1500.
        assertEquals("This key is already used for Open Siri", ShadowToast.getTextOfLatestToast());
        assertEquals(1500, (int) GlobalDataManager.idMap.get(KeyEvent.KEYCODE_F1));

        settings.findViewById(R.id.tv_oem_icon).performClick();
        Host.run(100);
        // Picking icon row 1 and going back restarts the link; the new INIT carries icon= followed
        // by digits and B.
        row(settings, R.id.crv_carplay_setting, 1).performClick();
        settings.findViewById(R.id.ll_back).performClick();
        assertNotNull(rule.await("RESTART", 5000));
        assertTrue(rule.await("INIT", 15000).matches(".* icon=\\d+B"));
        Host.run(1000);

        // After the restart the bound gesture arrives as 1504, and F1 on the main page as 1500.
        rule.daemon.command("key 105");
        assertNotNull(rule.await("KEY 1504 DOWN", 3000));
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertNotNull(rule.await("KEY 1500 DOWN", 3000));
    }

    static View row(Activity a, int listId, int position) {
        // getChildAt indexes laid-out child views, not adapter positions, so position matches the
        // row only while the list shows from its top.
        return ((RecyclerView) a.findViewById(listId)).getChildAt(position);
    }

    static void press(int keyCode) {
        // Uses whatever dialog is newest, so the caller has to open the learning dialog first; a
        // down and an up make one press.
        Dialog learning = ShadowDialog.getLatestDialog();
        learning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        learning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
