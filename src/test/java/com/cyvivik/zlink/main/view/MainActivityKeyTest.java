package com.cyvivik.zlink.main.view;

import android.view.KeyEvent;

import com.cyvivik.zlink.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: hardware and media keys in MainActivity reach the phone as key messages 1025 on the key channel. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityKeyTest {
    /**
     * Each test gets its own rule; rule.await returns null when no line with that head arrives
     * within the timeout, and the media-key check below relies on that.
     */
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void keysReachThePhone() {
        MainActivity main = rule.startPhone("iphone");
        // DPAD_LEFT is mapped (mapId) to the phone's 1501; sent, and left to the system
        assertFalse(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // False means the key was forwarded but not consumed, so Android still handles DPAD_LEFT
        // as well.
        assertFalse(key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // The phone receives its own code 1501 for this key, not Android's DPAD_LEFT code.
        assertEquals("KEY 1501 DOWN", rule.await("KEY", 2000));
        assertEquals("KEY 1501 UP", rule.await("KEY", 2000));

        // a media key goes to the phone, and is consumed, only while the phone's main audio plays
        assertFalse(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Before main audio plays, no KEY line may arrive within 1 s. This silent wait is the
        // whole check, so a shorter timeout weakens it.
        assertNull(rule.await("KEY", 1000));
        rule.daemon.command("play main");
        // This waits at most 40 × 100 ms = 4 s for the audio flag and stops as soon as it is set.
        for (int i = 0; i < 40 && !GlobalDataManager.getInstance().getIsMainAudioPlaying(); i++) {
            Host.run(100);
        }
        assertTrue(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        // A media key is not remapped: it goes out under Android's own code 87.
        assertEquals("KEY 87 DOWN", rule.await("KEY", 2000));
        assertEquals("KEY 87 UP", rule.await("KEY", 2000));

        // BACK while the phone runs: the first is only sent, the second at once puts the app in the background
        assertTrue(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first BACK is consumed and sent, but the task stays in front.
        assertFalse(shadowOf(main).isTaskMovedToBack());
        assertTrue(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // Only one KEY 4 DOWN line is awaited here.
        assertEquals("KEY 4 DOWN", rule.await("KEY", 2000));
    }

    /**
     * dispatchKeyEvent returns whether the activity consumed the key, and that is what the asserts
     * test.
     */
    private static boolean key(MainActivity main, int action, int code) {
        return main.dispatchKeyEvent(new KeyEvent(action, code));
    }
}
