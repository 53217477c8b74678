/*
 * Starts MainActivity three times with different microphone states and checks the mic-empty toast.
 * The first start is with a microphone recording a tone, which must show no toast. The second is
 * with a silent microphone and the third with a microphone another app holds, and both must show
 * it. Each start is finished first, so the next launch runs the check again.
 */
package app.config;

import android.app.Application;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.HeadUnitMicrophone;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J20: MainActivity's start checks the microphone and tells the user when it records nothing. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MicCheckerTest {
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void silentMicrophoneIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        // The expected toast text comes from the app's own string resource.
        String empty = app.getString(R.string.mic_empty_msg);
        StandIns.activate(app, "B");

        HeadUnitMicrophone.amplitude = 3000;
        Host.launch(MainActivity.class);
        // Three seconds let the start check finish before asserting that no toast appeared.
        Host.run(3000);
        assertFalse(ShadowToast.showedToast(empty));

        // Finishing and waiting 500 ms lets the next launch run the check again from a new start.
        Host.top().finish();
        Host.run(500);
        HeadUnitMicrophone.amplitude = 0;
        Host.launch(MainActivity.class);
        Host.run(4000);
        assertTrue(ShadowToast.showedToast(empty));

        // a microphone another app holds is reported too
        Host.top().finish();
        Host.run(500);
        // Clears toast history so the previous run's toast cannot satisfy the last check.
        ShadowToast.reset();
        HeadUnitMicrophone.busy = true;
        Host.launch(MainActivity.class);
        // A busy microphone is reported within 1.5 seconds.
        Host.run(1500);
        assertTrue(ShadowToast.showedToast(empty));
    }
}
