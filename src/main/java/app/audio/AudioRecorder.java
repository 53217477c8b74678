/*
 * Captures the microphone, resamples it, removes noise and echo, and sends it on in fixed-size
 * packets for as long as mic requests keep arriving. start fetches a first request and launches
 * MicThread, which reads 44100 Hz audio, resamples it into micQueue and starts two workers.
 * AecThread turns micQueue into 320-byte frames, cancelling echo against the reference queue that
 * AudioDecoder fills with 16 kHz playback. SendDataThread packs those frames into 1280-byte
 * packets for sendData. The shared state field steers the capture and AEC loops: a null mic
 * request sets it to 2, and MicThread sets it back to 0 after teardown.
 */
package app.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import deamon.client.LogicManager;
import app.util.AppUtils;

import com.cyvivik.jni.Zaec;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRecorder extends MicRecorder {
    /**
     * state is shared by all worker threads, so it is volatile; 0 = stopped, 1 = recording, 2 = stop
     * requested by SendDataThread.
     */
    private volatile int state = 0;//0 stop, 1 recording , 2 stop req.
    private RecorderListener listener;
    private static AudioRecorder instance = null;
    /**
     * Each queue holds up to 100 arrays, and offers to a full queue drop the data. micQueue
     * carries resampled capture, referenceQueue the decoder's playback copy and processedQueue the
     * finished frames.
     */
    private ArrayBlockingQueue<byte[]> micQueue = new ArrayBlockingQueue<byte[]>(100);
    private ArrayBlockingQueue<byte[]> referenceQueue = new ArrayBlockingQueue<byte[]>(100);
    private ArrayBlockingQueue<byte[]> processedQueue = new ArrayBlockingQueue<byte[]>(100);
    /**
     * The request fetched in start is handed to the first send iteration, so it is not fetched
     * twice.
     */
    boolean requestConsumed = false;
    MessageModels.MicReqData micRequest;

    private AudioRecord audioRecord;
    private MicThread micThread;
    /**
     * Software gain for finished frames, applied only outside the range 0.9 to 1.1.
     */
    private float gain = 1f;
    /**
     * Decoder that receives the reference queue on the first capture; it must be set through
     * setGain before recording reads data.
     */
    private AudioDecoder decoder;

    private LogicManager audioHub;

    @Override
    public void setGain(AudioDecoder d, float value, int smoothStep) {
        // Later AEC frames pick up the new gain; the decoder given here is the one fed with the
        // reference queue.
        gain = value;
        decoder = d;
    }

    public AudioRecorder(LogicManager hub) {
        super();
        Log.i("zj", "AudioRecorder: ");
        audioHub = hub;
    }

    /**
     * Returns one shared recorder; the hub passed on later calls is ignored.
     */
    public static AudioRecorder getInstance(LogicManager hub) {
        if (instance == null) {
            instance = new AudioRecorder(hub);
        }
        return instance;
    }

    @Override
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRecording() {
        return state != 0;
    }


    @Override
    public void start() {
        Log.i("zj", "start....mMicThread:" + micThread);
        if (state != 0) {
            Log.i("zj", " MIC-RECORD-STATE Err! return. state:" + state);
            return;
        }
        micRequest = audioHub.getApi().getMicRequest();
        // Without a pending request, nothing starts and state stays 0.
        if (micRequest == null) {
            Log.i("zj", " MIC-RECORD Err! NO-MIC-REQ!");
            return;
        }
        state = 1;
        if (listener != null) {
            listener.onStarted();
        }
        micThread = new MicThread();
        micThread.start();
    }

    /**
     * Owns the AudioRecord and the resampler. It starts both workers before opening the microphone
     * and waits for them with join before finishing.
     */
    class MicThread extends Thread {
        private int bufferSize;

        /**
         * The buffer size is the platform minimum for 44100 Hz with the requested channel mask and
         * encoding. All three work buffers share it, so each read returns at most that many bytes.
         */
        private void prepareRecord() {
            int minBufferSize = AudioRecord.getMinBufferSize(44100, micRequest.channel, micRequest.sampleBit);
            Log.i("zj", "mic-prepare....f:44100,c:" + micRequest.channel + ",bits:" + micRequest.sampleBit + ", minBufsz:" + minBufferSize);
            bufferSize = minBufferSize;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, micRequest.channel, micRequest.sampleBit, minBufferSize);
            audioRecord.startRecording();
            captureBuffer = new byte[bufferSize];
            processedBuffer = new byte[bufferSize];
            scratchBuffer = new byte[bufferSize];
        }

        private void releaseRecord() {
            if (audioRecord != null) {
                AppLog.logInfoMessage("AudioRecorder", " releaseRecordRes, recordState:" + audioRecord.getState());
                // An uninitialized recorder cannot be stopped or released this way.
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
            // Queues are cleared so data from an earlier session is not mixed in, and
            // requestConsumed is reset so the request fetched in start is used first.
            referenceQueue.clear();
            micQueue.clear();
            processedQueue.clear();
            requestConsumed = false;
            AecThread aecThread = new AecThread();
            aecThread.start();
            SendDataThread sendDataThread = new SendDataThread();
            sendDataThread.start();
            // Sets up resampling from the 44100 Hz capture rate to 16000 Hz, the rate used by the
            // AEC and NS stages and by the decoder's reference copy.
            Zaec.getInstance().InitRESAM(44100, 1, 16, 16000, 1, 16);
            boolean isFirst = true;
            int recLength;
            try {
                // A microphone that cannot be opened ends the recording through the cleanup below.
                prepareRecord();
                while (state == 1) {
                    recLength = audioRecord.read(captureBuffer, 0, captureBuffer.length);
                    // Errors and empty reads are skipped without ending the loop.
                    if (recLength <= 0) {
                        continue;
                    }
                    // The reference feed starts only after the first real capture, so both queues
                    // begin filling together.
                    if (isFirst) {
                        Log.i("zj", " PUT MIC BEGIN , au-que:" + referenceQueue.size());
                        decoder.setMicQueue(referenceQueue);
                        isFirst = false;
                    }
                    // processedBuffer is reused on every read, so only its first
                    // processedLength[0] bytes are copied out before queueing.
                    Zaec.getInstance().ProcRESAM(captureBuffer, recLength, processedBuffer, processedLength);
                    byte[] micData = Arrays.copyOfRange(processedBuffer, 0, processedLength[0]);
                    if (!micQueue.offer(micData)) {
                        Log.i("zj", " insert que err!");
                    }
                }
            } catch (Exception e) {
                Log.e("zj", "audioRecoder Err!", e);
            }
            // Order matters: the reference feed stops before the recorder and resampler are torn
            // down, and state is reset last so start cannot restart mid-teardown.
            decoder.stopMic();
            releaseRecord();
            Zaec.getInstance().DenitRESAM();
            // The workers end before the next start can begin, so no old AEC thread de-inits the
            // shared engine under a new session.
            try {
                aecThread.join();
                sendDataThread.join();
            } catch (InterruptedException e) {
                Log.i("zj", " MIC-RECORD join Interrupted!", e);
            }
            Log.i("zj", " RELEASE MIC-RECORD-END! ");
            if (listener != null) {
                listener.onStopped();
            }
            state = 0;
            Log.i("zj", " MIC-RECORD-EXIT!");
        }
    }

    /**
     * The work buffers are sized in prepareRecord. processedLength is a one-element array so the
     * resampler can return the output byte count.
     */
    byte[] captureBuffer = null;
    byte[] scratchBuffer = null;
    byte[] processedBuffer = null;
    int[] processedLength = new int[1];

    /**
     * Consumes micQueue in 320-byte frames (160 samples at 16 bits) and pushes processed frames to
     * processedQueue while state is 1.
     */
    class AecThread extends Thread {
        /**
         * A partly used chunk and its offset stay in these fields between calls, so no bytes are
         * lost when chunk and frame sizes differ.
         */
        int micOffset = 0;
        byte[] micChunk = null;
        int refOffset = 0;
        byte[] refChunk = null;

        /**
         * Fills dst from referenceQueue, waiting up to timeout ms for each new chunk. It returns
         * the bytes copied, which is fewer than dst.length when a wait times out or is
         * interrupted. Example: chunks of 200 and 300 bytes fill a 320-byte frame with 200 + 120,
         * leaving 180 bytes at refOffset 120 for the next call.
         */
        private int readReference(byte[] dst, int timeout) {
            int collected = 0;
            try {
                int need = dst.length;
                while (collected < need) {
                    if (refChunk == null) {
                        refChunk = referenceQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        refOffset = 0;
                        if (refChunk == null) {
                            return collected;
                        }
                    }
                    int toCopy = need - collected;
                    int remaining = refChunk.length - refOffset;
                    if (toCopy > remaining) {
                        toCopy = remaining;
                    }
                    System.arraycopy(refChunk, refOffset, dst, collected, toCopy);
                    refOffset += toCopy;
                    collected += toCopy;
                    if (refOffset == refChunk.length) {
                        refChunk = null;
                    }
                }
                return collected;
            } catch (InterruptedException e) {
                Log.i("zj", " Data Copy Err!", e);
            }
            return collected;
        }

        /**
         * Uses the same chunk splitting as readReference, reading micQueue instead.
         */
        private int readMic(byte[] dst, int timeout) {
            int collected = 0;
            try {
                int need = dst.length;
                while (collected < need) {
                    if (micChunk == null) {
                        micChunk = micQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        micOffset = 0;
                        if (micChunk == null) {
                            return collected;
                        }
                    }
                    int toCopy = need - collected;
                    int remaining = micChunk.length - micOffset;
                    if (toCopy > remaining) {
                        toCopy = remaining;
                    }
                    System.arraycopy(micChunk, micOffset, dst, collected, toCopy);
                    micOffset += toCopy;
                    collected += toCopy;
                    if (micOffset == micChunk.length) {
                        micChunk = null;
                    }
                }
            } catch (InterruptedException e) {
                Log.i("zj", " Data Copy Err!", e);
            }
            return collected;
        }

        @Override
        public void run() {
            super.run();
            Log.i("zj", " AecThread start");
            // Both engines run at 16000 Hz to match the resampler output.
            Zaec.getInstance().InitAECM(16000, 0, 3);
            Zaec.getInstance().InitNS(16000, 2);
            try {
                byte[] refBuf = new byte[320];
                byte[] micBuf = new byte[320];
                byte[] out = new byte[320];
                while (state == 1){
                    // Waits up to one second for each new chunk toward a full frame.
                    readMic(micBuf, 1000);
                    byte[] nsOut = new byte[320];
                    Zaec.getInstance().ProcNS(micBuf, nsOut, micBuf.length);
                    // Echo cancellation runs only when reference audio is waiting, and then waits
                    // at most 1 ms; otherwise the noise-suppressed frame passes through.
                    if (referenceQueue.size() > 0){
                        readReference(refBuf, 1);
                        Zaec.getInstance().ProcAECM(refBuf, nsOut, micBuf, out, micBuf.length, 60);
                    }else {
                        System.arraycopy(nsOut, 0, out, 0, nsOut.length);
                    }
                    // Each queued frame gets its own array because out is reused on the next pass.
                    byte[] frame = new byte[out.length];
                    System.arraycopy(out, 0, frame, 0, out.length);
                    if (gain > 1.1f || gain < 0.9f) {
                        AppUtils.applyGain(frame, gain, 16);
                    }
                    // When processedQueue is full, the frame is dropped.
                    processedQueue.offer(frame);
                }
            } catch (Exception e) {
                Log.e("zj", " aec Err!", e);
            }

            // The engines are de-initialised on this thread, after its loop ends.
            Zaec.getInstance().DenitNS();
            Zaec.getInstance().DenitAECM();
            Log.i("zj", " AEC END!");
        }
    }

    /**
     * Keeps sending while mic requests arrive and does not read state; a null request is what ends
     * the whole recording.
     */
    class SendDataThread extends Thread {
        byte[] pendingChunk = null;
        int chunkOffset = 0;

        /**
         * Uses the same chunk splitting as readMic, reading processedQueue; a 1280-byte packet
         * takes four 320-byte frames.
         */
        private int fillPacket(byte[] dst, int timeout) {
            int collected = 0;
            try {
                int need = dst.length;
                while (collected < need) {
                    if (pendingChunk == null) {
                        pendingChunk = processedQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        chunkOffset = 0;
                        if (pendingChunk == null) {
                            return collected;
                        }
                    }
                    int toCopy = need - collected;
                    int remaining = pendingChunk.length - chunkOffset;
                    if (toCopy > remaining) {
                        toCopy = remaining;
                    }
                    System.arraycopy(pendingChunk, chunkOffset, dst, collected, toCopy);
                    chunkOffset += toCopy;
                    collected += toCopy;
                    if (chunkOffset == pendingChunk.length) {
                        pendingChunk = null;
                    }
                }
            } catch (InterruptedException e) {
                Log.i("zj", " Data Copy Err!", e);
            }
            return collected;
        }

        @Override
        public void run() {
            Log.i("zj", " SendDataThread start");
            while (true) {
                MessageModels.MicReqData req;
                if (!requestConsumed) {
                    req = micRequest;
                    requestConsumed = true;
                } else {
                    req = audioHub.getApi().getMicRequest();
                }
                if (req == null) {
                    // Setting 2 ends the capture and AEC loops; MicThread then tears down and sets
                    // state to 0.
                    state = 2;
                    Log.i("zj", " micReq null, stop.");
                    break;
                }
                // A fresh zeroed array is used each time, so after a 200 ms timeout the unfilled
                // tail is sent as zero bytes.
                byte[] packet = new byte[1280];
                fillPacket(packet, 200);
                audioHub.getApi().sendData(packet);
            }
            Log.i("zj", " SendDataThread-END! ");
        }
    }
}
