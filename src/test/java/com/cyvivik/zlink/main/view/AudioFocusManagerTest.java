/*
 * Plays the phone's audio streams through the daemon and watches the AudioTracks and the audio
 * manager. Each stream gets its own focus request, and stopping it abandons that same listener.
 * Focus changes are then fed to the main stream's listener. Ducking lowers the volume, and gaining
 * focus ramps it back up. A transient loss drops writes, and a full loss abandons focus, notes it
 * and sends the phone a pause key. writes is filled by a ShadowAudioTrack listener set in setUp,
 * and play and await poll it and the broadcast log.
 */
package com.cyvivik.zlink.main.view;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvivik.zlink.StandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.GlobalDataManager;
import app.core.link.client.audio.player.AudioPlayer;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the phone's audio from the daemon reaches AudioTracks, with audio focus and broadcasts. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AudioFocusManagerTest {
    @Rule
    public StandIns rule = new StandIns();

    /** The track of each write, in order. */
    private final List<AudioTrack> writes = new CopyOnWriteArrayList<>();
    /**
     * app and audio are set in setUp and read by commands and the focus checks.
     */
    private Application app;
    /**
     * The shadowed AudioManager records the last focus request and the last abandoned listener.
     */
    private ShadowAudioManager audio;

    /**
     * The audio listener is added before the launch so that no write from the session is missed.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> writes.add(track));
        StandIns.activate(app, "B");
        Host.launch(MainActivity.class);
        // 51898 is the last of the eight channel ports; the phone is plugged only after it
        // connects.
        assertNotNull(rule.await("CONNECT 51898", 15000));
        rule.daemon.command("plug iphone");
    }

    @Test
    public void phoneAudioPlaysWithFocus() {
        AudioTrack main = play("main 48000 2 3", "MAIN_AUDIO_START");
        assertFormat(main, 48000, 2, AudioManager.STREAM_MUSIC);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        // The listener is kept so that the later abandon can be matched by identity.
        AudioManager.OnAudioFocusChangeListener mainFocus = audio.getLastAudioFocusRequest().listener;
        // music gets a long buffer (about 800 ms)
        assertTrue(main.getBufferSizeInFrames() >= 48000 * 6 / 10);

        AudioTrack alt = play("alt 44100 1 3", "ALT_AUDIO_START");
        assertFormat(alt, 44100, 1, AudioManager.STREAM_MUSIC);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        AudioManager.OnAudioFocusChangeListener altFocus = audio.getLastAudioFocusRequest().listener;

        // No broadcast is checked for alt2, so play returns on the first matching write.
        AudioTrack alt2 = play("alt2 16000 1 3", null);
        assertFormat(alt2, 16000, 1, AudioManager.STREAM_MUSIC);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        AudioManager.OnAudioFocusChangeListener alt2Focus = audio.getLastAudioFocusRequest().listener;

        // Each stop must abandon the listener of its own stream's request, checked right after
        // that stream's stop broadcast.
        rule.daemon.command("stop main");
        await("MAIN_AUDIO_STOP");
        assertSame(mainFocus, audio.getLastAbandonedAudioFocusListener());
        rule.daemon.command("stop alt");
        await("ALT_AUDIO_STOP");
        assertSame(altFocus, audio.getLastAbandonedAudioFocusListener());
        rule.daemon.command("stop alt2");
        // Lacking a broadcast to wait on, this polls up to 3 s for alt2's listener to be
        // abandoned.
        for (int t = 0; t < 3000 && audio.getLastAbandonedAudioFocusListener() != alt2Focus; t += 50) {
            Host.run(50);
        }
        assertSame(alt2Focus, audio.getLastAbandonedAudioFocusListener());

        // focus changes while main audio plays
        writes.clear();
        // writes is cleared first because play matches tracks by sample rate alone, and the
        // earlier 48000 Hz track would otherwise be returned again.
        AudioPlayer player = (AudioPlayer) play("main 48000 2 3", null);
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        // A duckable loss sets the volume to exactly 0.3.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, player.getVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // the volume ramps back up in small steps, it does not jump to full
        for (int t = 0; t < 2000 && player.getVolume() == 0.3f; t += 50) {
            Host.run(50);
        }
        // Anywhere between 0.3 and 0.9 means the ramp has started but has not reached full.
        assertTrue(player.getVolume() > 0.3f && player.getVolume() < 0.9f);

        // transient loss: the phone's main audio is muted (dropped), until focus comes back
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Writes get 200 ms to settle, then must stay flat for 400 ms, showing the stream is
        // dropped.
        Host.run(200);
        int muted = writes.size();
        Host.run(400);
        assertEquals(muted, writes.size());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.run(300);
        // New writes after the gain show the stream is played again.
        assertTrue(writes.size() > muted);

        // loss: focus given back and noted, the phone told to pause, the audio dropped
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        assertTrue(GlobalDataManager.getInstance().isLostAudioFocus());
        // 127 is KEYCODE_MEDIA_PAUSE, sent to the phone as a down and then an up.
        assertNotNull(rule.await("KEY 127 DOWN", 3000));
        assertNotNull(rule.await("KEY 127 UP", 3000));
        Host.run(200);
        muted = writes.size();
        Host.run(400);
        assertEquals(muted, writes.size());
    }

    /** Starts a stream on the daemon; returns the track it reaches once broadcast (if any) and writes are seen. */
    private AudioTrack play(String stream, String broadcast) {
        rule.daemon.command("play " + stream);
        int rate = Integer.parseInt(stream.split(" ")[1]);
        for (int t = 0; t < 5000; t += 50) {
            for (AudioTrack track : writes) {
                if (track.getSampleRate() == rate && (broadcast == null || commands().contains(broadcast))) {
                    return track;
                }
            }
            Host.run(50);
        }
        // The message lists the broadcasts seen, so a timeout shows how far the stream got.
        throw new AssertionError("no audio written for " + stream + ", broadcasts " + commands());
    }

    /**
     * Polls up to 5 s for a broadcast command; the assert after the loop fails with the commands
     * seen.
     */
    private void await(String command) {
        for (int t = 0; t < 5000 && !commands().contains(command); t += 50) {
            Host.run(50);
        }
        assertTrue(command + " in " + commands(), commands().contains(command));
    }

    /**
     * Reads every broadcast so far, whatever its action, and keeps each non-null "command" extra
     * in send order.
     */
    private List<String> commands() {
        List<String> out = new CopyOnWriteArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getStringExtra("command") != null) {
                out.add(i.getStringExtra("command"));
            }
        }
        return out;
    }

    /**
     * The stream type is read back from the track's attributes through the legacy mapping.
     */
    static void assertFormat(AudioTrack track, int rate, int channels, int streamType) {
        assertEquals(rate, track.getSampleRate());
        assertEquals(channels, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(streamType, AudioAttributes.toLegacyStreamType(track.getAudioAttributes()));
    }
}
