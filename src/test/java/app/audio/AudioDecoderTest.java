/*
 * Checks which AudioTrack the app writes each format of the daemon's main audio stream to. A
 * Robolectric audio-data listener records every track that receives PCM, along with the loudest
 * sample per track. play() starts a stream and polls until a track with that stream's sample rate
 * and stream type has been written to. The order of steps matters: music, then a mono format, then
 * music again to show the first track is reused; then the main stream is stopped, a call starts,
 * and a call-type stream must get its own voice-call track with the call gain applied.
 */
package app.audio;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main stream's tracks: one per format, reused when the format comes back; a voice call on its own track with the call gain. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AudioDecoderTest {
    @Rule
    public StandIns rule = new StandIns();

    /**
     * Tracks written to since play() last cleared the list; being copy-on-write, it lets play()
     * iterate while the listener adds to it.
     */
    private final List<AudioTrack> writes = new CopyOnWriteArrayList<>();
    /** The loudest sample written to each track. */
    private final Map<AudioTrack, Integer> peaks = new ConcurrentHashMap<>();

    @Test
    public void oneTrackPerFormatAndCallGain() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Reads each write as little-endian 16-bit PCM and keeps the largest absolute sample per
        // track.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Needing two bytes left skips a trailing odd byte; Math.abs works on the int-promoted
            // short, so -32768 gives 32768 without overflow.
            while (pcm.remaining() > 1) {
                peaks.merge(track, Math.abs(pcm.getShort()), Math::max);
            }
            writes.add(track);
        });
        StandIns.activate(app, "B");
        Host.launch(MainActivity.class);
        // Fails the test if the app has not connected to the daemon within 15 seconds.
        assertNotNull(rule.await("CONNECT 51828", 15000));
        rule.daemon.command("plug iphone");

        AudioTrack music = play("main 44100 2 3");
        rule.daemon.command("stop main");
        rule.daemon.command("empty main 16000 1 3"); // the new format first comes with no sound
        AudioTrack mono = play("main 16000 1 3");
        assertNotSame(music, mono);
        assertEquals(1, mono.getChannelCount());
        // The first format coming back must land on the very same track object, not a new one.
        assertSame(music, play("main 44100 2 3"));
        // Bounds the music track's loudest sample, in contrast with the call track checked further
        // down.
        assertTrue(peaks.get(music) < 6100);

        rule.daemon.command("stop main");
        // Polls in 50 ms steps for up to 5 seconds until the app reports that main audio has
        // stopped, so the call starts on an idle main stream.
        for (int t = 0; t < 5000 && GlobalDataManager.getInstance().getIsMainAudioPlaying(); t += 50) {
            Host.run(50);
        }
        rule.daemon.command("call on");
        for (int t = 0; t < 5000 && !GlobalDataManager.getInstance().isPhoneCalling(); t += 50) {
            Host.run(50);
        }
        // A last field of 5 makes play() look for a voice-call track rather than a music one.
        AudioTrack call = play("main 16000 1 5");
        assertNotSame(mono, call);
        assertEquals(AudioManager.STREAM_VOICE_CALL, AudioAttributes.toLegacyStreamType(call.getAudioAttributes()));
        // The call must have asked for transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        // the call gain (2.5) on the phone's 6000 tone
        assertTrue(peaks.get(call) > 14000);
    }

    /** Plays a stream on the daemon's main port; returns the track its packets reach. */
    private AudioTrack play(String stream) {
        rule.daemon.command("play " + stream);
        String[] f = stream.split(" ");
        // For "main 16000 1 5", f is [main, 16000, 1, 5]: f[1] is the sample rate to match, and
        // f[3] picks the stream type.
        int streamType = f[3].equals("5") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        // Clearing after the play command means only tracks written to from here on can match; an
        // older track counts again once it is written to.
        writes.clear();
        for (int t = 0; t < 5000; t += 50) {
            Host.run(50);
            for (AudioTrack track : writes) {
                if (track.getSampleRate() == Integer.parseInt(f[1])
                        && AudioAttributes.toLegacyStreamType(track.getAudioAttributes()) == streamType) {
                    // Runs 200 ms more after the match so further samples reach peaks before the
                    // caller checks them.
                    Host.run(200);
                    return track;
                }
            }
        }
        // No matching track after 5 seconds of polling.
        throw new AssertionError("no track for " + stream);
    }
}
