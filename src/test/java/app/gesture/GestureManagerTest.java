/*
 * Sends gesture codes through the daemon with a phone plugged in and checks their effects. It
 * checks the keys sent to the phone, the arrow views added to the main page's floating window, and
 * the media volume. Arrows are collected through a hierarchy listener on the floating window.
 * While the phone rings, the left and right codes send different keys. Tapping the prompt toggles
 * gestures off and on. With the activity in the background, the gestures keep working after a
 * volume gesture that comes while an arrow is up.
 */
package app.gesture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J13: while a phone is registered, the gesture sensor's codes from the daemon show on the main page's
 * floating window and drive the phone and the media volume.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GestureManagerTest {
    @Rule
    public StandIns rule = new StandIns();
    /**
     * The same application the activation and the audio service below use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gesturesDriveThePhoneAndTheVolume() {
        // Activates with mode "WLA" before launch, so the app registers the phone.
        StandIns.activate(app, "WLA");
        Host.launch(MainActivity.class);
        rule.daemon.command("plug iphone");
        assertNotNull(rule.await("VIDEO REQUEST FRAME", 10000));
        Activity main = Host.top();
        final List<View> arrows = new ArrayList<>();
        ((ViewGroup) main.findViewById(R.id.aav_floating_window)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View arrow) {
                // Records each arrow view added, so each gesture can be checked for exactly one
                // arrow.
                arrows.add(arrow);
            }

            @Override
            public void onChildViewRemoved(View parent, View arrow) {
            }
        });
        int[][] bound = {{65, 1500}, {67, 88}, {68, 87}}; // gesture, key sent to the phone
        for (int[] g : bound) {
            rule.daemon.command("key " + g[0]);
            assertNotNull(rule.await("KEY " + g[1] + " DOWN", 3000));
            assertNotNull(rule.await("KEY " + g[1] + " UP", 3000));
            assertEquals(g[1] + " slid in", 1, arrows.size());
            arrows.clear();
            Host.run(2000); // keys are taken again 700 ms after the last one
        }

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 7 lets the test see the volume go up and then down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        View ring = main.findViewById(R.id.rvv_floating_window);
        // Code 104 shows the volume ring and raises the volume over the next 2.5 seconds.
        rule.daemon.command("key 104");
        for (int t = 0; t < 2000 && ring.getVisibility() != View.VISIBLE; t += 50) {
            Host.run(50);
        }
        assertEquals(View.VISIBLE, ring.getVisibility());
        Host.run(2500);
        int raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(raised > 7);
        // Code 69 lowers the volume below the raised value.
        rule.daemon.command("key 69");
        Host.run(2500);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < raised);
        // Volume gestures send no key to the phone.
        assertNull(rule.await("KEY", 100));

        // while the phone rings, left hangs up and right answers
        rule.daemon.command("ring on");
        Host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_phone_call).getVisibility());
        // While ringing, code 67 sends key 6 instead of 88.
        rule.daemon.command("key 67");
        assertNotNull(rule.await("KEY 6 DOWN", 3000));
        assertNotNull(rule.await("KEY 6 UP", 3000));
        rule.daemon.command("ring off");
        rule.daemon.command("ring on");
        // Restarts the ring and waits out the 700 ms key pause before code 68, which must send key
        // 5.
        Host.run(2000);
        rule.daemon.command("key 68");
        assertNotNull(rule.await("KEY 5 DOWN", 3000));
        assertNotNull(rule.await("KEY 5 UP", 3000));
        rule.daemon.command("call off");
        Host.run(1500);

        // a tap on the prompt turns gestures off, and on again
        View tap = main.findViewById(R.id.rl_prompt_floating_window);
        // The first tap turns gestures off, so code 65 sends nothing; the second turns them on
        // again.
        for (boolean on : new boolean[]{false, true}) {
            tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals(on, ConfigManager.canUseGesture());
            rule.daemon.command("key 65");
            assertEquals(on, rule.await("KEY 1500 DOWN", 1500) != null);
            Host.run(1500);
        }
        // in the background the gestures show on the system overlay: a volume gesture while an arrow is up
        // leaves the gestures working
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, the background activity shows gestures on the system overlay.
        main.moveTaskToBack(true);
        Host.run(300);
        rule.daemon.command("key 65");
        // A volume code right after an arrow gesture; the later code 65 must still reach the
        // phone.
        rule.daemon.command("key 104");
        assertNotNull(rule.await("KEY 1500 DOWN", 3000));
        Host.run(2500);
        rule.daemon.command("key 65");
        assertNotNull(rule.await("KEY 1500 DOWN", 3000));
        // Tells the app to exit through its broadcast, so the run ends cleanly.
        app.sendBroadcast(new Intent("com.cyvivik.zlink").putExtra("command", "ACTION_EXIT"));
        Host.run(300);
    }
}
