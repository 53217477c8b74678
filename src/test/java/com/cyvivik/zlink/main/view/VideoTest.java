/*
 * Checks how MainActivity shows a phone's video stream fed by the rule's daemon. Each test begins
 * with connect, which activates the app, plugs a phone, launches the main page and waits for the
 * first frame request. The first test follows one session through surface loss, surface return and
 * an unplug. The second checks the layout when the video's aspect differs from the page's. The
 * third makes every decode fail and counts the attempts, reading private fields through
 * reflection.
 */
package com.cyvivik.zlink.main.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import host.HeadUnit;
import host.Host;
import host.HostRunner;
import lib.link.app.client.codec.VideoDecoder;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the phone's video on the main page, from MainActivity with the daemon stand-in's phone streaming.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class VideoTest {
    /**
     * The rule's daemon takes text commands such as plug, unplug and video, and await waits up to
     * the given milliseconds for a matching daemon line; the assertNotNull calls treat null as the
     * wait failing.
     */
    @Rule
    public StandIns rule = new StandIns();

    /** Activated, a phone plugged, the main page started: runs until the phone sent its first frame. */
    private MainActivity connect(String phone) {
        // Sends Robolectric's log output to standard out, so app logs print next to a failing
        // test.
        ShadowLog.stream = System.out;
        StandIns.activate(RuntimeEnvironment.getApplication(), "LA");
        rule.daemon.command("plug " + phone);
        Host.launch(MainActivity.class);
        // Waits up to 20 s for the frame request; only after that is the activity on top known to
        // be receiving video.
        assertNotNull(rule.await("VIDEO REQUEST FRAME", 20000));
        return (MainActivity) Host.top();
    }

    @Test
    public void phoneVideoIsShownUntilTheSurfaceGoes() {
        MainActivity main = connect("iphone");
        Host.run(500);
        // The decoder is private to MainActivity, hence the reflection; the same object is checked
        // after every phase below.
        VideoDecoder decoder = ReflectionHelpers.getField(main, "decoder");
        assertTrue(HeadUnit.decodedFrames > 0);
        assertTrue(decoder.isDecoding());
        assertEquals("Connected", ((TextView) main.findViewById(R.id.tv_connect_state)).getText().toString());
        assertTrue(ReflectionHelpers.<Boolean>getField(main.findViewById(R.id.iv_connect_state_bg), "highlighted"));
        assertEquals(View.GONE, main.findViewById(R.id.fl_root_view).getVisibility());
        // Worked sizes: 800x480 video in an 800x480 page leaves 800-800 = 0 width to fill, so the
        // fill view stays hidden.
        assertEquals(View.GONE, main.fillAreaView.getVisibility()); // 800x480 video fills the 800x480 page

        // Another page on top: the surface is destroyed, decoding stops and the video channel is closed.
        main.findViewById(R.id.ll_help_box).performClick();
        // Opening Help covers the main page; the test waits up to 5 s for the daemon to log the
        // close.
        assertNotNull(rule.await("CLOSE 51818", 5000));
        assertFalse(decoder.isDecoding());
        assertFalse(GlobalDataManager.getInstance().isActive());

        // Back on the main page: a new surface, a new session.
        Host.top().finish();
        // Counted before the reconnect, so the later comparison proves frames from the new session
        // only.
        int frames = HeadUnit.decodedFrames;
        assertNotNull(rule.await("CONNECT 51818", 5000));
        Host.run(1000);
        assertTrue(decoder.isDecoding());
        assertTrue(HeadUnit.decodedFrames > frames);

        // The phone goes: the video channel breaks, decoding stops and the cover is back.
        rule.daemon.command("unplug");
        // 1.5 s lets the broken channel be noticed before the decoder and cover text are checked.
        Host.run(1500);
        assertFalse(decoder.isDecoding());
        assertTrue(Host.texts(main).contains("Phone not connected"));
    }

    @Test
    public void letterboxPutsThePhoneLabelOnTheDriverSide() {
        MainActivity main = connect("auto");
        Host.run(500);
        // Worked sizes: 1024x768 scaled to the page height of 480 gives a width of 480*1024/768 =
        // 640, which leaves 800-640 = 160 for the fill area, as asserted below.
        rule.daemon.command("video 1024 768"); // 4:3 in an 800x480 page
        Host.run(1000);
        FrameLayout.LayoutParams video = (FrameLayout.LayoutParams) main.surfaceView.getLayoutParams();
        FrameLayout.LayoutParams fill = (FrameLayout.LayoutParams) main.fillAreaView.getLayoutParams();
        ImageView label = main.findViewById(R.id.v_auto_icon);
        assertEquals(View.VISIBLE, main.fillAreaView.getVisibility());
        assertEquals(R.drawable.ic_androidauto_label, shadowOf(label.getDrawable()).getCreatedFromResId());
        assertEquals(640, video.width);
        assertEquals(Gravity.LEFT, video.gravity);
        assertEquals(Gravity.RIGHT, fill.gravity);
        assertEquals(160, fill.width);

        // With 1 stored, the sides swap: video on the right, fill on the left; a new video size
        // follows so the layout runs again after the save.
        ConfigManager.saveInt("type_driver_pos_setting", 1); // right-hand drive
        rule.daemon.command("video 1024 800");
        Host.run(1000);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) main.surfaceView.getLayoutParams()).gravity);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) main.fillAreaView.getLayoutParams()).gravity);
    }

    @Test
    public void codecFailureRetriesOnceThenFinishes() {
        AtomicInteger tries = new AtomicInteger();
        // Registers an AVC decoder whose every call throws and counts its calls; it has to be in
        // place before connect starts decoding.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 16, (in, out) -> {
            tries.incrementAndGet();
            throw new IllegalStateException("decoder fault");
        }));
        MainActivity main = connect("iphone");
        // Polls in 20 ms steps, at most 100 times (2 s), until the loading dialog field is set.
        for (int t = 0; t < 100 && main.loadingDialog == null; t++) {
            Host.run(20);
        }
        assertTrue(main.loadingDialog.isShowing());
        assertFalse(main.isFinishing());
        // After 4 s the activity finishes and the counter reads 2: the first failing session plus
        // exactly one retry.
        Host.run(4000); // hidden 500 ms, a new surface, a new session that fails again
        assertTrue(main.isFinishing());
        assertEquals(2, tries.get());
    }
}
