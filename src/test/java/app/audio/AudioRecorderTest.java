/*
 * Checks that the phone's microphone requests are answered from the head unit's microphone, once
 * for each mic type (0 and 1). For each type, it first runs a session while the microphone is
 * busy, which must still start and stop. It then runs a recording session, checks the recorder
 * class chosen for that type, and reads the daemon's answers until one is loud enough. Broadcast
 * counts add up across the loop, so the expected counts grow with the mic type. Last, the dump
 * directories in the cache and in external storage must be empty.
 */
package app.audio;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.AudioFocusManager;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import app.config.ConfigManager;
import host.HeadUnitMicrophone;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the phone's MIC requests are answered from the head unit's microphone, by the recorder the mic type picks. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AudioRecorderTest {
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void micRequestsAnsweredFromTheMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the head unit's microphone record a tone whose samples can exceed the 1000
        // threshold checked below.
        HeadUnitMicrophone.amplitude = 3000;
        StandIns.activate(app, "B");
        Host.launch(MainActivity.class);
        assertNotNull(rule.await("CONNECT 51838", 15000));
        rule.daemon.command("plug iphone");

        for (int micType = 0; micType <= 1; micType++) {
            ConfigManager.setMicType(micType);
            // a microphone another app holds: the session still ends, and the next one records
            HeadUnitMicrophone.busy = true;
            rule.daemon.command("mic on");
            // Broadcast intents are never cleared, so counts are cumulative: for type 0 the busy
            // session is start 1 and the recording session start 2; for type 1 they are 3 and 4.
            awaitBroadcasts("CMD_MIC_START", 2 * micType + 1);
            rule.daemon.command("mic off");
            awaitBroadcasts("CMD_MIC_STOP", 2 * micType + 1);
            HeadUnitMicrophone.busy = false;

            // Drops earlier daemon lines so the awaits below see only this session's answers.
            rule.daemon.received.clear();
            rule.daemon.command("mic on");
            awaitBroadcasts("CMD_MIC_START", 2 * micType + 2);
            // Reads the recorder the app created for this session; its class must follow the mic
            // type.
            MicRecorder recorder = AudioFocusManager.getInstance().micRecorder;
            assertEquals(micType == 0 ? AudioRecorder.class : AecAudioRecorder.class, recorder.getClass());
            // each request answered with 1280 bytes (16 kHz mono, 40 ms) of the recorded tone
            int loudest = 0;
            // Reads up to four answers, stopping early once one has a loudest sample above 1000.
            for (int i = 0; i < 4 && loudest <= 1000; i++) {
                String answer = rule.await("MIC 1280 bytes, ", 3000);
                assertNotNull(answer);
                // "MIC 1280 bytes, N" splits to [MIC, 1280, bytes,, N], so index 3 is the loudest
                // sample of that answer.
                loudest = Math.max(loudest, Integer.parseInt(answer.split(" ")[3]));
            }
            assertTrue(loudest > 1000);

            rule.daemon.command("mic off");
            awaitBroadcasts("CMD_MIC_STOP", 2 * micType + 2);
            // Gives the stop 100 ms to reach the recorder before checking that it has stopped.
            Host.run(100);
            assertFalse(recorder.isRecording());
        }
        // the echo canceller's dumps of the microphone are gone with the session
        for (File dumps : new File[] {new File(app.getCacheDir(), "audio"), new File(Environment.getExternalStorageDirectory(), "audio")}) {
            // list() gives null for a directory that does not exist, which counts as empty.
            String[] left = dumps.list();
            assertTrue(dumps + ": " + Arrays.toString(left), left == null || left.length == 0);
        }
    }

    /**
     * Recounts matching broadcasts from the app's whole broadcast history on each 50 ms pass, for
     * up to 5 seconds.
     */
    private void awaitBroadcasts(String command, int count) {
        int n = 0;
        for (int t = 0; t < 5000 && n < count; t += 50) {
            Host.run(50);
            n = 0;
            for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                n += command.equals(i.getStringExtra("command")) ? 1 : 0;
            }
        }
        // Fails on too many broadcasts as well as too few.
        assertEquals(command, count, n);
    }
}
