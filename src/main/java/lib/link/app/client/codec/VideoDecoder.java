package lib.link.app.client.codec;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import deamon.client.LogicManager;

import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.deamonservice.message.MessageModels;

import java.nio.ByteBuffer;

/**
 * Shows the phone's H.264 video on the main page's SurfaceView. A thread waits for a valid
 * surface, pulls Annex-B access units from the service and feeds them to a "video/avc" MediaCodec
 * that renders to the surface. A session begins with a frame that starts at the SPS (frames before
 * it are dropped) and ends with stopDecoding or a codec error. The next one waits until that
 * surface is gone (the page rebuilds it to retry after a codec error) or, after stopDecoding, until
 * onFrameReceived.
 */
public class VideoDecoder {
    /**
     * Called on the decode thread.
     */
    public interface Callback {
        /**
         * Callbacks run with the decoder's lock held, so stopDecoding and onFrameReceived on other
         * threads wait until they return.
         */
        void onCodecFail();

        void onVideoSize(int w, int h);

        /**
         * The first frame of a session is on the surface.
         */
        void onFirstFrameShown();
    }

    private final Object lock = new Object();
    private LogicManager logic;
    private SurfaceView surfaceView;
    private Callback callback;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private final MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    private int width, height;
    /**
     * Guarded by lock. failed and stopped keep the thread from taking frames until the surface
     * goes invalid or onFrameReceived runs.
     */
    private boolean frameShown, failed, stopped;

    public void attachLogic(LogicManager lm) {
        logic = lm;
    }

    /**
     * Called once, before the surface exists: the thread waits for it, and runs until the page
     * that holds the SurfaceView is destroyed.
     */
    public void startDecoding(SurfaceView sv, Callback cb) {
        surfaceView = sv;
        callback = cb;
        new DecodeThread().start();
    }

    /**
     * Ends the session: the codec is released, so nothing is rendered after this returns. After
     * onFrameReceived or on a new surface, the next frame that starts at the SPS begins a new session.
     */
    public void stopDecoding() {
        synchronized (lock) {
            releaseCodec();
            stopped = true;
        }
    }

    public boolean isDecoding() {
        return codec != null;
    }

    /**
     * The service queued the first frame of a new video session: wake the thread.
     */
    public void onFrameReceived() {
        synchronized (lock) {
            stopped = false;
            lock.notifyAll();
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            Log.i("zj", " vDecoder release codec ");
            codec.release();
            codec = null;
        }
    }

    private static boolean startsWithSps(byte[] d) {
        // Needs the four-byte start code 00 00 00 01. The low five bits of the next byte are the
        // NAL type, and 7 is SPS, e.g. 0x67 & 0x1f = 7.
        return d.length > 4 && d[0] == 0 && d[1] == 0 && d[2] == 0 && d[3] == 1 && (d[4] & 0x1f) == 7;
    }

    /**
     * Called with the lock held. A null frame only drains the decoder's output.
     */
    private void decode(MessageModels.VideoData frame, Surface surface) {
        try {
            // An SPS with another size starts the session again with that size.
            if (frame != null && startsWithSps(frame.data) && (codec == null || frame.width != width || frame.height != height)) {
                releaseCodec();
                width = frame.width;
                height = frame.height;
                Log.i("zj", " vDecoder new session, " + frame);
                callback.onVideoSize(width, height);
                codec = MediaCodec.createDecoderByType("video/avc");
                // No codec-specific data is given, so the SPS and PPS must come in-band with the
                // first frame.
                codec.configure(MediaFormat.createVideoFormat("video/avc", width, height), surface, null, 0);
                codec.start();
                inputBuffers = codec.getInputBuffers();
                frameShown = false;
            }
            // Frames that arrive before the first SPS of a session end here and are dropped.
            if (codec == null) {
                return;
            }
            if (frame != null) {
                // Waits at most 10 ms (10000 µs) for an input buffer.
                int in = codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    inputBuffers[in].clear();
                    inputBuffers[in].put(frame.data);
                    // nanoTime / 1000 gives microseconds, the unit MediaCodec takes.
                    codec.queueInputBuffer(in, 0, frame.data.length, System.nanoTime() / 1000, 0);
                } else {
                    Log.i("zj", " vDecoder no input buffer, frame dropped ");
                }
            }
            int out;
            // Drains all ready output without waiting; negative codes such as a format change are
            // skipped.
            while ((out = codec.dequeueOutputBuffer(outInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    codec.releaseOutputBuffer(out, true);
                    if (!frameShown) {
                        frameShown = true;
                        callback.onFirstFrameShown();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("zj", "vDecoder codec Err!", e);
            releaseCodec();
            // Until the surface goes invalid, failed keeps the thread from taking more frames.
            failed = true;
            callback.onCodecFail();
        }
    }

    class DecodeThread extends Thread {
        @Override
        public void run() {
            Log.i("zj", " VideoDecodeT begin ");
            try {
                while (!((Activity) surfaceView.getContext()).isDestroyed()) {
                    synchronized (lock) {
                        MediaController api = logic.getApi();
                        Surface surface = surfaceView.getHolder().getSurface();
                        boolean valid = surface != null && surface.isValid();
                        // An invalid surface clears failed and stopped, so the next valid surface
                        // can start a new session.
                        failed &= valid;
                        stopped &= valid;
                        // Until the surface can show them, frames stay queued in the service.
                        MessageModels.VideoData frame = valid && api != null && !failed && !stopped ? api.getVideoData() : null;
                        // With no frame but a live codec, decode(null) only drains output still
                        // held by the codec.
                        if (frame != null || (valid && codec != null)) {
                            decode(frame, surface);
                        } else {
                            // wait releases the lock. onFrameReceived wakes it early; otherwise
                            // the loop checks again after 20 ms.
                            lock.wait(20);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.i("zj", " VideoDecodeT interrupted ");
            }
            // Releases the codec when the page is destroyed or the thread is interrupted.
            stopDecoding();
            Log.i("zj", " VideoDecodeT end ");
        }
    }
}
