/*
 * Sends down, move and up touches to the video surface of a running phone session. It checks the
 * TOUCH lines the daemon receives, in order, with state and coordinates.
 */
package com.cyvivik.zlink.main.view;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.HostRunner;

import static org.junit.Assert.assertEquals;

/** J7: touches on the video surface reach the phone as TOUCH heads in its screen's coordinates. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTouchTest {
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void touchesReachThePhone() {
        View surface = rule.startPhone("iphone").findViewById(R.id.sv_video_display);
        touch(surface, MotionEvent.ACTION_DOWN, 100, 50);
        touch(surface, MotionEvent.ACTION_MOVE, 400, 240);
        // On this 800x480 screen the points arrive unchanged, so (799, 479), the bottom-right
        // pixel, stays in the phone's range.
        touch(surface, MotionEvent.ACTION_UP, 799, 479);
        assertEquals("TOUCH#STATE:DOWN#100:50#", rule.await("TOUCH", 2000));
        assertEquals("TOUCH#STATE:MOVE#400:240#", rule.await("TOUCH", 2000));
        assertEquals("TOUCH#STATE:UP#799:479#", rule.await("TOUCH", 2000));
    }

    /**
     * Each event is stamped with the current uptime, dispatched straight to the view and then
     * recycled.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
