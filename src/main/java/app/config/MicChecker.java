/*
 * Checks whether the microphone delivers any sound. It records on a background thread and, if only
 * zero bytes arrive within the given time, shows a toast on the main thread. start stores the
 * audio format, duration, context and a main-looper Handler in the singleton's fields and then
 * launches a MicCheckTask, which reads those fields and owns the shared audioRecord until it
 * releases it. Only one task runs at a time, since start returns early while the previous one is
 * alive.
 */
package app.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import app.util.AppUtils;

import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.R;

public class MicChecker {
    private static MicChecker instance;
    private int sampleRate;
    private int channelConfig;
    private int sampleBits;
    private long recordDurationMs;
    /**
     * Twice the platform minimum for the chosen format; set by prepareRecorder before any read.
     */
    private int minBufferSize;
    private Handler handler;
    private AudioRecord audioRecord;
    private Context context;
    private MicCheckTask recordTask;

    /**
     * hasData turns true at the first read that contains a non-zero byte; elapsedMs is the time
     * spent on silent reads so far.
     */
    class MicCheckTask extends Thread {
        boolean hasData;
        long elapsedMs;

        MicCheckTask() {
        }

        @Override
        public void run() {
            AppLog.logInfoMessage("CheckMicRecord", "mRecordTime: " + MicChecker.this.recordDurationMs);
            long startMs = System.currentTimeMillis();
            try {
                // A microphone that cannot be opened is reported like one that records nothing.
                prepareRecorder();
                // Keeps reading while the silent time is within recordDurationMs, so a silent
                // microphone is read for at least that long plus one more read; the first
                // non-silent buffer ends the loop early.
                while (this.elapsedMs <= MicChecker.this.recordDurationMs) {
                    // A fresh zeroed buffer ten times minBufferSize on each pass; with
                    // minBufferSize 7680 each pass reads into 76800 bytes, and any bytes a short
                    // read leaves unwritten stay zero.
                    byte[] buffer = new byte[MicChecker.this.minBufferSize * 10];
                    MicChecker.this.audioRecord.read(buffer, 0, buffer.length);
                    if (isSilent(buffer)) {
                        this.elapsedMs = System.currentTimeMillis() - startMs;
                    } else {
                        this.hasData = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("zj", " CHECK MIC Exception!");
            }
            // Reached after a timeout, a break or an exception; the toast appears only when no
            // non-zero byte was seen.
            if (!this.hasData) {
                AppLog.logInfoMessage("CheckMicRecord", " ================= CAN NOT GET MIC DATA ========================");
                notifyUser(MicChecker.this.context.getResources().getString(R.string.mic_empty_msg));
            }
            // Runs on every path, including after an exception in prepareRecorder or a read.
            releaseRecorder();
        }

        private void prepareRecorder() {
            // A recorder left running by an earlier probe is stopped before the field is replaced.
            if (MicChecker.this.audioRecord != null && MicChecker.this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                MicChecker.this.audioRecord.stop();
            }
            // If getMinBufferSize reports an error as a negative value, the doubled size is
            // negative and the AudioRecord constructor throws, which run catches.
            MicChecker.this.minBufferSize = AudioRecord.getMinBufferSize(MicChecker.this.sampleRate, MicChecker.this.channelConfig, MicChecker.this.sampleBits) * 2;
            AppLog.logDebug("CheckMicRecord", "prepare AudioRecord: micSampleRate-" + MicChecker.this.sampleRate + ", mMicChannel-" + MicChecker.this.channelConfig + ", mMicSampleBits-" + MicChecker.this.sampleBits + ", mMinBufferSize-" + MicChecker.this.minBufferSize);
            MicChecker.this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, MicChecker.this.sampleRate, MicChecker.this.channelConfig, MicChecker.this.sampleBits, MicChecker.this.minBufferSize);
            MicChecker.this.audioRecord.startRecording();
        }

        /**
         * Toasts must be shown from the main thread, so the message is posted to the main-looper
         * handler that start created.
         */
        private void notifyUser(final String message) {
            MicChecker.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(), message);
                }
            });
        }

        private void releaseRecorder() {
            if (MicChecker.this.audioRecord != null) {
                try {
                    MicChecker.this.audioRecord.stop();
                    MicChecker.this.audioRecord.release();
                    MicChecker.this.audioRecord = null;
                } catch (Exception e) {
                    Log.e("zj", " CHECK MIC release Err! ");
                }
            }
        }

        /**
         * Counts null or empty input as silent; any single non-zero byte makes the buffer
         * non-silent.
         */
        private boolean isSilent(byte[] pcmData) {
            if (pcmData != null && pcmData.length != 0) {
                for (int i = 0; i < pcmData.length; i++) {
                    if (pcmData[i] != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public static MicChecker getInstance() {
        if (instance == null) {
            instance = new MicChecker();
        }
        return instance;
    }

    /**
     * Returns without recording when RECORD_AUDIO is not granted, or
     * while an earlier probe still runs: the probes share the one audioRecord field.
     */
    public void start(Context ctx, int micSampleRate, int micChannel, int micSampleBits, long recordTime) {
        if (ContextCompat.checkSelfPermission(ctx, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            Log.e("zj", "startCheck: Manifest.permission.RECORD_AUDIO NOT-GRANTED! ");
            return;
        }
        if (this.recordTask != null && this.recordTask.isAlive()) {
            Log.e("zj", "startCheck: a check is running. ");
            return;
        }
        // These fields are written before recordTask.start(), which makes them visible to the new
        // thread.
        this.context = ctx;
        this.sampleRate = micSampleRate;
        this.channelConfig = micChannel;
        this.sampleBits = micSampleBits;
        this.recordDurationMs = recordTime;
        // Bound to the main looper, so the posts from notifyUser run on the UI thread whichever
        // thread called start.
        this.handler = new Handler(Looper.getMainLooper());
        this.recordTask = new MicCheckTask();
        this.recordTask.start();
    }
}
