/*
 * Checks key learning on the settings page. Clicking a row of the key list opens a dialog, and
 * press sends each key to the dialog shown last. Two equal presses store the pressed code in
 * GlobalDataManager.idMap, mapped to the row's media code. The three rounds run in order against
 * the same static idMap and the latest toast, so each round must leave state the next one can
 * read.
 */
package com.cyvivik.zlink.adapter;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mdpi qualifier makes one dp one pixel, so the list rows sit at the sizes the 800x480 layout
 * expects.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class KeyCodeLearnAdapterTest {

    /** A key is learned from two equal presses within 7 s of the row's click; two different keys or a late one learn nothing. */
    @Test
    public void learnsTwoEqualPressesWithinSevenSeconds() {
        Activity settings = Host.launch(SettingActivity.class);
        Host.run(100);
        RecyclerView keys = settings.findViewById(R.id.rv_keycode_learn);

        // Round one: F2 then F3 differ, so the dialog rejects them and stores neither code.
        keys.getChildAt(0).performClick(); // next track
        press(KeyEvent.KEYCODE_F2);
        press(KeyEvent.KEYCODE_F3);
        assertEquals("The two keys differ, please learn again", ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalDataManager.idMap.containsKey(KeyEvent.KEYCODE_F2) || GlobalDataManager.idMap.containsKey(KeyEvent.KEYCODE_F3));

        keys.getChildAt(0).performClick();
        press(KeyEvent.KEYCODE_F2);
        // At 6900 ms the second press is still 100 ms inside the 7 s window, so it completes the
        // pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        press(KeyEvent.KEYCODE_F2);
        assertEquals("Next track: key learned", ShadowToast.getTextOfLatestToast());
        // The key map goes from the pressed code (F2) to row 0's code (MEDIA_NEXT).
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, (int) GlobalDataManager.idMap.get(KeyEvent.KEYCODE_F2));

        keys.getChildAt(1).performClick(); // previous track
        press(KeyEvent.KEYCODE_F3);
        // A full 7000 ms reaches the end of the window: the no-key toast shows before the second
        // press, and that late press then stores nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals("Previous track: no key learned", ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_F3);
        assertFalse(GlobalDataManager.idMap.containsKey(KeyEvent.KEYCODE_F3));
    }

    /**
     * Each press sends a down and then an up to the latest dialog, which is the one opened by the
     * most recent row click.
     */
    private static void press(int keyCode) {
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
