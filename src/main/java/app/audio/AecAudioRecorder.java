/*
 * Captures stereo microphone audio, runs echo cancellation on it and streams the result to the
 * host through three threads linked by bounded queues. MicRecordThread reads PCM from AudioRecord,
 * resamples it through the Zaec engine and splits each interleaved frame into two channel queues.
 * AecThread pulls 320-byte frames from both queues, applies noise suppression, then echo
 * cancellation and optional gain, and queues the output. AecOutputPump groups that output into
 * 1280-byte packets and sends one per mic request from the host. The volatile state gates every
 * loop: start moves it from 0 to 1, the pump sets 2 once the host returns no request, and the mic
 * thread resets it to 0 after joining the other two.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.util.AppUtils;
import app.util.FileUtil;
import com.cyvivik.jni.Zaec;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.message.MessageModels.MicReqData;
import com.obsalix.commonlib.utils.log.AppLog;
import deamon.client.LogicManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AecAudioRecorder extends MicRecorder {

    /**
     * Scale applied to each echo-cancelled frame; values from 0.9 to 1.1 inclusive leave frames
     * untouched.
     */
    private float gain = 1.0f;
    /**
     * Chooses channel roles in AecThread: true treats the first split channel as the microphone,
     * false treats the second one as the microphone.
     */
    private boolean isRight = true;
    /**
     * Each queue holds at most 100 chunks, and offer drops a chunk once the queue is full rather
     * than blocking the producer. micQueue gets the first channel, audioQueue the second, and
     * aecQueue the 320-byte processed frames.
     */
    private ArrayBlockingQueue<byte[]> micQueue = new ArrayBlockingQueue<>(100);
    private ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(100);
    private ArrayBlockingQueue<byte[]> aecQueue = new ArrayBlockingQueue<>(100);
    /**
     * micRequest is fetched in start and consumed first by AecOutputPump; micRequestUsed makes
     * sure it is taken only once per session.
     */
    MicReqData micRequest; boolean micRequestUsed = false;
    private MicRecorder.RecorderListener listener;
    /**
     * 0 means idle, 1 means recording, 2 means the output pump found no further mic request. Only
     * state 1 keeps the loops running; it is volatile, as every worker thread reads it.
     */
    private volatile int state = 0;
    private AudioRecord audioRecord;
    /**
     * Buffers sized to the AudioRecord minimum in initRecord. After each ProcRESAM call, the first
     * element of processedLength is read as the number of bytes in processedBuffer.
     */
    byte[] recordBuffer = null;
    byte[] processedBuffer = null;
    int[] processedLength = new int[1];

    byte[] scratch;
    private static AecAudioRecorder instance;

    /**
     * Lazily creates one shared recorder. audioHost is taken only from the first call, while
     * isRight is overwritten on every call and read by AecThread on each frame.
     */
    public static AecAudioRecorder getInstance(LogicManager audioHost, boolean isRight) {
        if (instance == null) {
            instance = new AecAudioRecorder(audioHost);
        }
        instance.isRight = isRight;
        Log.i("zj", " AudioRecorderRLAec isRight:" + isRight);
        return instance;
    }

    private LogicManager audioHost;

    public AecAudioRecorder(LogicManager audioHost) {
        Log.i("zj", "AudioRecorderRLAec: ");
        this.audioHost = audioHost;
    }

    /**
     * Only gain is kept; the decoder and channel count are ignored.
     */
    @Override
    public void setGain(AudioDecoder audio, float gain, int channels) {
        this.gain = gain;
    }

    @Override
    public void setListener(MicRecorder.RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns without effect unless the state is idle and the host has a pending mic request; that
     * request is stored for the output pump's first packet. onStarted runs on the caller's thread
     * before MicRecordThread starts, and all further work, including the stop, happens on
     * background threads.
     */
    @Override
    public void start() {
        Log.i("zj", "start....mMicThread:" + micThread);
        if (state != 0) {
            Log.i("zj", " MIC-RECORD-STATE Err! return. state:" + state);
            return;
        }
        micRequest = audioHost.getApi().getMicRequest();
        if (micRequest == null) {
            Log.i("zj", " MIC-RECORD Err! NO-MIC-REQ!");
            return;
        }
        state = 1;
        if (listener != null) {
            listener.onStarted();
        }
        micThread = new MicRecordThread();
        micThread.start();
    }

    /**
     * Sends echo-cancelled audio to the host in 1280-byte packets of four AEC frames each, one
     * packet per mic request; a null request ends the session by setting state to 2.
     */
    class AecOutputPump extends Thread {

        byte[] currentAec = null;
        int currentAecOffset = 0;
        /**
         * Fills data from aecQueue across chunk boundaries and keeps a partly used chunk in
         * currentAec for the next call. Example: with 320-byte chunks, a 1280-byte request copies
         * four whole chunks, while a 200-byte request leaves the offset at 200, so the next call
         * starts with the remaining 120 bytes. Returns early with the count copied so far when a
         * poll times out or is interrupted.
         */
        private int readAecData(byte[] data, int timeout) {
            int length = data.length;
            int readPos = 0;
            try {
                while (readPos < length) {
                    if (currentAec == null) {
                        currentAec = aecQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        currentAecOffset = 0;
                        if (currentAec == null)
                            return readPos;
                    }
                    int needCopy = length - readPos;
                    int currentChunkRemaining = currentAec.length - currentAecOffset;
                    if (needCopy > currentChunkRemaining)
                        needCopy = currentChunkRemaining;
                    System.arraycopy(currentAec, currentAecOffset, data, readPos, needCopy);
                    currentAecOffset += needCopy;
                    readPos += needCopy;
                    if (currentAecOffset == currentAec.length)
                        currentAec = null;
                }
            } catch (InterruptedException e) {
                Log.i("zj", " getAecedData Interrupted!", e);
            }
            return readPos;
        }
        @Override
        public void run() {
            while (true) {
                MicReqData micReq = null;
                // The first request comes from start, so the host is not asked twice for the first
                // packet.
                if (!micRequestUsed) {
                    micReq = micRequest;
                    micRequestUsed = true;
                } else {
                    micReq = audioHost.getApi().getMicRequest();
                }
                if (micReq == null) {
                    state = 2;
                    Log.i("zj", " micReq null, stop.");
                    return;
                }
                // A fresh array is made for each packet, so bytes not filled before the 200 ms
                // poll timeout stay zero, and the packet is still sent at full length.
                byte[] aec = new byte[1280];
                readAecData(aec, 200);
                audioHost.getApi().sendData(aec);
            }
        }
    }



    /**
     * Consumes both channel queues together, 320 bytes from each per iteration, and produces one
     * processed frame per iteration until state leaves 1.
     */
    class AecThread extends Thread {

        int micChunkOffset = 0;
        int audioChunkOffset = 0;
        byte[] currentMicChunk = null;
        byte[] currentAudioChunk = null;

        /**
         * Uses the same chunk-spanning read as readAecData, but over micQueue with its own offset,
         * and readAudioData mirrors it for audioQueue. Because each queue keeps its own leftover
         * chunk, uneven chunk sizes on one channel never shift the other.
         */
        private int readMicData(byte[] data, int timeout) {
            int length = data.length;
            int readPos = 0;
            try {
                while (readPos < length) {
                    if (currentMicChunk == null) {
                        currentMicChunk = micQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        micChunkOffset = 0;
                        if (currentMicChunk == null)
                            return readPos;
                    }
                    int needCopy = length - readPos;
                    int currentChunkRemaining = currentMicChunk.length - micChunkOffset;
                    if (needCopy > currentChunkRemaining)
                        needCopy = currentChunkRemaining;
                    System.arraycopy(currentMicChunk, micChunkOffset, data, readPos, needCopy);
                    micChunkOffset += needCopy;
                    readPos += needCopy;
                    if (micChunkOffset == currentMicChunk.length)
                        currentMicChunk = null;
                }
            } catch (InterruptedException e) {
                Log.i("zj", " getAudioData Interrupted!", e);
            }
            return readPos;
        }

        private int readAudioData(byte[] data, int timeout) {
            int length = data.length;
            int readPos = 0;
            try {
                while (readPos < length) {
                    if (currentAudioChunk == null) {
                        currentAudioChunk = audioQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        audioChunkOffset = 0;
                        if (currentAudioChunk == null)
                            return readPos;
                    }
                    int needCopy = length - readPos;
                    int currentChunkRemaining = currentAudioChunk.length - audioChunkOffset;
                    if (needCopy > currentChunkRemaining)
                        needCopy = currentChunkRemaining;
                    System.arraycopy(currentAudioChunk, audioChunkOffset, data, readPos, needCopy);
                    audioChunkOffset += needCopy;
                    readPos += needCopy;
                    if (audioChunkOffset == currentAudioChunk.length)
                        currentAudioChunk = null;
                }
            } catch (InterruptedException e) {
                Log.i("zj", " getAudioData Interrupted!", e);
            }
            return readPos;
        }

        @Override
        public void run() {
            super.run();
            AppLog.logInfoMessage("AudioRecorder", "AEC RUN.");


            // Zaec is a single shared instance; this setup and the Denit calls at the end of run
            // bracket one session's use of it.
            Zaec.getInstance().initAec16k();
            Zaec.getInstance().InitNS(16000, 2);

            // The debug dump files are kept in the app's own cache and removed when the session
            // ends. They may stay null if creation fails; echo cancellation then runs without them.
            FileOutputStream mic = null;
            FileOutputStream audio = null;
            FileOutputStream aced = null;
            long time = System.currentTimeMillis();
            String micFilePath = AppApplication.getInstance().getCacheDir() + "/audio/ace-mic-" + time;
            String audioFilePath = AppApplication.getInstance().getCacheDir() + "/audio/ace-audio-" + time;
            String acedFile = AppApplication.getInstance().getCacheDir() + "/audio/aced-" + time;
            try {
                FileUtil.createFileIfAbsent(micFilePath);
                FileUtil.createFileIfAbsent(audioFilePath);
                FileUtil.createFileIfAbsent(acedFile);
                mic = new FileOutputStream(micFilePath);
                audio = new FileOutputStream(audioFilePath);
                aced = new FileOutputStream(acedFile);
            } catch (Exception e) {
                Log.i("zj", " Err!", e);
            }
            try {
                // 320 bytes is 160 16-bit samples; both inputs and the output use this frame size.
                int frameSize = 320;
                final byte[] currentAudioData = new byte[frameSize];
                final byte[] currentMicData = new byte[frameSize];
                final byte[] aecResult = new byte[frameSize];
                byte[] nsResult = new byte[frameSize];
                while (state == 1) {
                    // isRight decides which resampled channel is the microphone
                    if (isRight) {
                        // A read that times out after 1000 ms leaves the rest of the reused buffer
                        // holding the previous frame's bytes, and the frame is processed anyway.
                        readMicData(currentMicData, 1000);
                        readAudioData(currentAudioData, 1000);
                    } else {
                        readAudioData(currentMicData, 1000);
                        readMicData(currentAudioData, 1000);
                    }
                    if (mic != null && audio != null) {
                        mic.write(currentMicData);
                        audio.write(currentAudioData);
                    }

                    // Noise suppression runs on the microphone frame first, and its output, not
                    // the raw frame, goes into echo cancellation together with the other channel's
                    // frame.
                    Zaec.getInstance().ProcNS(currentMicData, nsResult, currentMicData.length);
                    Zaec.getInstance().ProcAEC(currentAudioData, nsResult, aecResult, currentAudioData.length, 10, 0);
                    if (aced != null) {
                        aced.write(aecResult);
                    }

                    // aecResult is reused on every iteration, so the queue needs its own copy;
                    // gain is applied only to that copy, which keeps the dump file unscaled.
                    byte[] aecResultTmp = new byte[aecResult.length];
                    System.arraycopy(aecResult, 0, aecResultTmp, 0, aecResult.length);
                    if (gain > 1.1F || gain < 0.9F) {
                        AppUtils.applyGain(aecResultTmp, gain, 16);
                    }
                    // If the pump falls behind and 100 frames are already waiting, offer drops
                    // this frame without logging.
                    aecQueue.offer(aecResultTmp);
                }
            } catch (Exception e) {
                Log.e("zj", " aec Err!", e);
            }
            // The dump streams are closed and their files deleted whatever happened above, since
            // the paths were fixed before creation was attempted.
            for (FileOutputStream dump : new FileOutputStream[]{mic, audio, aced}) {
                try {
                    if (dump != null) {
                        dump.close();
                    }
                } catch (Exception e) {
                    Log.i("zj", " Err!", e);
                }
            }
            new File(micFilePath).delete();
            new File(audioFilePath).delete();
            new File(acedFile).delete();

            Zaec.getInstance().DenitNS();
            Zaec.getInstance().DenitAEC();
            Zaec.getInstance().DenitAGC();
            Log.i("zj", " AEC END!");
        }
    }

    ///< MIC-THREAD-BEGIN
    private MicRecordThread micThread;

    /**
     * Owns a session's lifetime: it starts the two workers, feeds them until state leaves 1, then
     * releases the recorder and resampler, waits for the workers and reports the stop.
     */
    class MicRecordThread extends Thread {

        private int minBufferSize;

        /**
         * Opens the microphone at 44100 Hz, stereo, 16-bit PCM with the platform's minimum buffer
         * size, which also sizes the read and resample buffers.
         */
        private void initRecord() {
            int RECORDER_SAMPLERATE = 44100;
            int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
            int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

            minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
            Log.i("zj", "prepare....f:" + RECORDER_SAMPLERATE + ",c:" + RECORDER_CHANNELS + ",bits:" + RECORDER_AUDIO_ENCODING + ", minBufsz:" + minBufferSize);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, minBufferSize);
            audioRecord.startRecording();

            recordBuffer = new byte[minBufferSize];
            processedBuffer = new byte[minBufferSize];
            scratch = new byte[minBufferSize];
        }

        /**
         * Skips stop and release when the recorder never initialized, because AudioRecord.stop
         * throws in that state.
         */
        private void releaseRecord() {
            if (audioRecord != null) {
                AppLog.logInfoMessage("AudioRecorder", " releaseRecordRes, recordState:" +audioRecord.getState());
                if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        }
        @Override
        public void run() {
            super.run();
            Log.i("zj", "MicThread....run");

            // The queues are cleared before the workers start, so frames left from an earlier
            // session are not mixed in.
            audioQueue.clear();
            micQueue.clear();
            aecQueue.clear();
            // Resetting this lets the new output pump consume the request fetched in start.
            micRequestUsed = false;

            AecThread aecThread = new AecThread();
            aecThread.start();
            AecOutputPump outputPump = new AecOutputPump();
            outputPump.start();

            // The resampler is configured with the recording's 44100, 2, 16 format followed by
            // 16000, 2, 16, before the first ProcRESAM call.
            Zaec.getInstance().InitRESAM(44100, 2, 16, 16000, 2, 16);

            try {
                // A microphone that cannot be opened ends the recording through the cleanup below.
                initRecord();
                // The loop runs only while state is 1, so the pump setting state to 2 ends it
                // after the current read.
                while (state == 1 && state != 2) {
                    int readBytes = audioRecord.read(recordBuffer, 0, recordBuffer.length);
                    // A zero or negative count, which AudioRecord uses to report errors, is
                    // skipped, and the read is tried again.
                    if (readBytes <= 0) {
                        Log.i("zj", " audio record read:" + readBytes);
                        continue;
                    }

                    Zaec.getInstance().ProcRESAM(recordBuffer, readBytes, processedBuffer, processedLength);

                    // Each channel gets half of the resampled bytes. Example: 8 bytes give 4 per
                    // channel; i=0 copies bytes 0-1 into micData and bytes 2-3 into audioData, and
                    // i=4 copies bytes 4-5 and 6-7 to index 2 of each array.
                    byte[] micData = new byte[processedLength[0] / 2];
                    byte[] audioData = new byte[processedLength[0] / 2];

                    // split interleaved 16-bit stereo frames: first channel to micData, second to audioData
                    for (int i = 0; i < processedLength[0]; i += 4) {
                        micData[i / 2] = processedBuffer[i];
                        micData[i / 2 + 1] = processedBuffer[i + 1];
                        audioData[i / 2] = processedBuffer[i + 2];
                        audioData[i / 2 + 1] = processedBuffer[i + 3];
                    }
                    // A full queue means AecThread is behind; the chunk is dropped and only
                    // logged.
                    if (!micQueue.offer(micData))
                        Log.i("zj", " insert mic-que err!");
                    if (!audioQueue.offer(audioData))
                        Log.i("zj", " insert audio-que err!");
                }
            } catch (Exception e) {
                Log.e("zj", "audioRecoder Err!", e);
            }

            // Cleanup and onStopped run even after an exception. Setting state back to 0 last is
            // what lets start succeed again.
            releaseRecord();
            Zaec.getInstance().DenitRESAM();
            // The workers end before the next start can begin, so no old AEC thread de-inits the
            // shared engine under a new session.
            try {
                aecThread.join();
                outputPump.join();
            } catch (InterruptedException e) {
                Log.i("zj", " MIC-RECORD join Interrupted!", e);
            }
            Log.i("zj", " RELEASE MIC-RECORD-END! ");
            // onStopped runs while state is still nonzero, so isRecording still reports true
            // inside the callback.
            if (listener != null)
                listener.onStopped();
            state = 0;
            Log.i("zj", " MIC-RECORD-EXIT!");
        }
    }
    ///< MIC-THREAD-END

    @Override
    public boolean isRecording() {
        // True from a successful start until the mic thread finishes cleanup, including state 2
        // after the host stops sending requests.
        return state != 0;
    }
}
