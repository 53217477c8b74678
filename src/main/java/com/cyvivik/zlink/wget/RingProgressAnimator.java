/*
 * Animates a float from a start value to an end value over a fixed duration. It ticks a
 * java.util.Timer every 15 ms and hands each interpolated value to an AnimationListener. The
 * caller sets the listener and then calls start(). Each tick either reports the next value through
 * onUpdate or, once the duration has passed, resets the state, cancels the timer and calls
 * onFinish. stop() ends the run early from outside and also drops the listener. Callbacks run on
 * the timer's own thread, not the caller's.
 */
package com.cyvivik.zlink.wget;

import java.util.Timer;
import java.util.TimerTask;

class RingProgressAnimator {

    private float currentValue;
    private float startValue;
    private float endValue;
    private long duration;
    private int step;

    private AnimationListener listener;
    private Timer timer;
    private TimerTask timerTask;

    private boolean running;

    public interface AnimationListener {
        void onUpdate(float value);

        void onFinish();
    }

    RingProgressAnimator(float startValue, float endValue, long duration) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
    }

    void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            // Both the timer and the task are cancelled, and stop() does nothing when start() was
            // never called.
            this.timerTask.cancel();
            this.timerTask = null;
            this.timer = null;
            this.currentValue = 0.0F;
            this.step = 0;
            this.running = false;
            if (this.listener != null) {
                this.listener.onFinish();
            }

            this.listener = null;
        }
    }

    void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    boolean isRunning() {
        return this.running;
    }

    void clearListener() {
        if (this.listener != null)
            this.listener = null;
    }

    void start() {
        final long startTime = System.currentTimeMillis();
        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime >= duration) {
                    currentValue = 0;
                    step = 0;
                    running = false;
                    timer.cancel();
                    if (listener != null) {
                        listener.onFinish();
                    }
                } else {
                    // running turns true only at the first tick, so isRunning() reports false
                    // between start() and that tick.
                    running = true;
                    step++;
                    // Each tick advances by (end - start) * 15 / duration, the share of the range
                    // covered in one 15 ms period. For example, start 5, end 15 and duration 250
                    // give 0.6 per step, so step 10 yields 11.
                    currentValue = startValue + (endValue - startValue) * 15f / duration * step;
                    if (listener != null) {
                        listener.onUpdate(currentValue);
                    }
                }
            }
        };
        this.timer.scheduleAtFixedRate(timerTask, 0, 15);
    }
}
