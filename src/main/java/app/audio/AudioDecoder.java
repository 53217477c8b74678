/*
 * Plays PCM packets pulled on a background thread from the MediaController that LogicManager
 * provides, reading Bluetooth, recorded or playing audio according to the source type fixed at
 * construction. start launches a DecodeThread, which fetches packets until one is null or stop is
 * requested. For each packet it applies software gain and volume ramping, copies 16 kHz packets to
 * a microphone reference queue when one is set, and writes the packet to an AudioPlayer cached per
 * sample rate, channel mask, encoding and output stream. duck, unduck, setVolume,
 * setPhoneCallGain, setSilent and setPaused only change fields that the thread reads on its next
 * packet.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import deamon.client.LogicManager;
import app.core.link.client.audio.player.AudioPlayer;
import app.config.GlobalDataManager;
import app.util.AppUtils;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 实际上是一个播放器，只是实现起来是按照解码的方式实现的。
 */

public class AudioDecoder {
    /**
     * These hold the format of the last packet that chose a track. All four are zero before the
     * first packet, after a failed track and after the thread ends, so a real packet differs and a
     * track is chosen again.
     */
    private int channels;
    private int bitDepth;
    private int sampleRate;
    private int streamType;
    /**
     * When true, voice-call packets (stream type 5) play on STREAM_VOICE_CALL instead of
     * STREAM_MUSIC, and switching to or from them picks another track.
     */
    private boolean mixAllowed = false;
    private static final int LOCAL_AUDIO = 0;
    private static final int RECORD_AUDIO = 1;
    private static final int BT_AUDIO = 2;
    /**
     * Selects the MediaController getter the thread reads: BT_AUDIO uses getAudioData,
     * RECORD_AUDIO uses getRecordedAudio and any other value uses getPlayingAudio. Only
     * LOCAL_AUDIO can get the enlarged music buffer.
     */
    private int sourceType = LOCAL_AUDIO;
    /**
     * While true, each packet nudges the track volume back toward the maximum; duck clears it.
     */
    private boolean rampEnabled = true;
    /**
     * Software gain multiplied into the samples; setVolume accepts it only from 0.1 to 5.1.
     */
    private float volume = 1f;
    /**
     * Extra factor applied on top of volume, for stream type 5 packets only.
     */
    private float phoneCallGain = 1f;
    private boolean silent = false;
    DecodeListener listener;
    private AudioPlayer audioPlayer;
    /**
     * Players are keyed as rate-channel-encoding-stream, e.g. 44100-12-2-3. Entries are only added
     * here, and only for tracks that initialised, so a failed creation is retried on a later
     * format change.
     */
    private HashMap<String, AudioPlayer> audioPlayers = new HashMap<>();
    private DecodeThread decodeThread;
    /**
     * Queue that 16 kHz packets are copied into for the recorder's echo cancellation; while it is
     * null, nothing is copied.
     */
    private ArrayBlockingQueue<byte[]> micQueue = null;
    public interface DecodeListener {
        void onDecodeStarted();
        void onDecodeStopped();
    }

    /**
     * Counts channels for the buffer-duration estimate. Any mask other than the listed stereo ones
     * counts as one channel.
     */
    private int channelCount(int channelType) {
        int channelCount = 1;
        switch (channelType) {
            case AudioFormat.CHANNEL_IN_MONO:
            case AudioFormat.CHANNEL_IN_DEFAULT:
                channelCount = 1;
                break;

            case AudioFormat.CHANNEL_IN_STEREO:
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
                channelCount = 2;
                break;

            default:
                channelCount = 1;
                break;
        }

        return channelCount;
    }

    /**
     * Any encoding other than 16-bit PCM is counted as one byte per sample.
     */
    private int bytesPerSample(int sampleBit) {
        int bytes;
        if (sampleBit == AudioFormat.ENCODING_PCM_16BIT) {
            bytes = 2;
        } else {
            bytes = 1;
        }
        return bytes;
    }

    /**
     * Returns the cached player for this exact format and stream, creating and caching one only on
     * a miss. It returns null when the track cannot initialise.
     */
    private AudioPlayer getAudioPlayer(int frequency, int channel, int sampleBit, int streamType, boolean isMusic) {
        String playerKey = frequency + "-" + channel + "-" + sampleBit + "-" + streamType;
        AudioPlayer audioPlayer = audioPlayers.get(playerKey);
        if (audioPlayer == null) {
            audioPlayer = createAudioPlayer(frequency, channel, sampleBit, streamType, isMusic);
            if (audioPlayer != null) {
                audioPlayers.put(playerKey, audioPlayer);
            }
        }
        Log.i("zj", " getSpecAudioTrack, audioTrackKey:" + playerKey + ", audioTrack null?" + (audioPlayer == null));
        return audioPlayer;
    }

    private AudioPlayer createAudioPlayer(int frequency, int channel, int sampleBit, int streamType, boolean isMusic) {
        AudioPlayer audioPlayer = null;
        int minBufferSize = AudioTrack.getMinBufferSize(frequency, channel, sampleBit) * 2;
        if (isMusic) {
            // This is the buffer length in milliseconds: bytes × 1000 / rate / channels / bytes
            // per sample. For example, a doubled minimum of 14112 bytes at 44100 Hz, stereo,
            // 16-bit gives 80 ms.
            float bufInMis = minBufferSize * 1000f / frequency / channelCount(channel) / bytesPerSample(sampleBit);
            int targetBufInMis = 800;
            if (bufInMis < targetBufInMis) {
                // Scales by the integer quotient, so 80 ms becomes 80 × 10 = 800 ms, but 300 ms
                // only doubles to 600 ms because 800 / 300 truncates to 2.
                minBufferSize *= targetBufInMis / (int) bufInMis;
            }
            Log.i("zj", "genAudioTrack: bufMs: " + bufInMis + ", targetMs: " + targetBufInMis + ", isMusic: " + isMusic);
        }
        Log.i("zj", " genAudioTrack, mFrequency:" + frequency + ",mChannel:" + channel + ",mSampleBit:" + sampleBit + " steamT:" + streamType + ",minBufSize:" + minBufferSize);
        audioPlayer = new AudioPlayer(streamType, frequency, channel, sampleBit, minBufferSize, AudioTrack.MODE_STREAM);
        // Only an initialised track is started and returned; null tells the caller to reset its
        // stored format and try again later.
        if (audioPlayer.getState() == AudioTrack.STATE_INITIALIZED) {
            audioPlayer.play();
        } else {
            audioPlayer = null;
        }
        return audioPlayer;
    }

    /**
     * Drops the current track to 0.3 at once and stops ramping. currentVolume is set too, so after
     * unduck the ramp climbs from 0.3 and reaches 1.0 after 35 steps of 0.02.
     */
    public void duck() {
        rampEnabled = false;
        currentVolume = 0.3f;
        applyVolume(0.3f);
    }

    /**
     * Takes effect only for stream type 5 packets, where it is multiplied with volume.
     */
    public void setPhoneCallGain(float f) {
        Log.i("zj", "setPhoneCallVGain: " + f);
        phoneCallGain = f;
    }

    /**
     * The recorder sets this once its microphone delivers data; the decode thread reads the field
     * on every packet.
     */
    public void setMicQueue(ArrayBlockingQueue<byte[]> que) {
        AppLog.logInfoMessage("AudioDecoder", "setMicToRecordStart....");
        micQueue = que;
    }

    /**
     * While silent, packets are still fetched, gained and copied to the mic queue, but they are
     * not written to the track.
     */
    public void setSilent(boolean b) {
        Log.i("zj", "au-codec silent: " + b);
        silent = b;
    }

    /**
     * Only 16000 Hz packets are copied, and they already carry the software gain applied in the
     * loop. When the queue is full the packet is dropped and the queue size is logged.
     */
    private void queueMicData(MessageModels.AudioData audioData) {
        if (audioData.sampleRate == 16000) {
            try {
                if (!micQueue.offer(audioData.data)) {
                    Log.i("zj", "write audio data. :" + micQueue.size());
                }
            } catch (Exception e) {
                Log.e("zj", "audioDecoder cpDataToRecord Err!", e);
            }
        }
    }

    /**
     * Re-enables ramping, so the volume climbs from wherever duck left it.
     */
    public void unduck() {
        rampEnabled = true;
    }

    /**
     * Runs one playback session: it fetches packets in a loop, then resets the format and pause
     * state and notifies the listener.
     */
    class DecodeThread extends Thread {
        private boolean stopRequested = false;

        /**
         * Only sets the flag. The loop sees it once the current fetch returns, and a null packet
         * ends the loop as well.
         */
        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            Log.i("zj", " AudioDecodeT begin ");
            String msg = null;
            MediaController controller = LogicManager.getInstance(AppApplication.getInstance()).getApi();
            // Without a controller, the thread logs and ends without calling either listener
            // method.
            if (controller == null) {
                msg = " dataSource is null , so exit run.";
            } else {
                if (listener != null) {
                    listener.onDecodeStarted();
                }
                int lastXRun = 0;
                int lastBufSize = 0;
                int lastBufFullSize = 0;
                while (stopRequested == false) {
                    MessageModels.AudioData audioData;
                    if (sourceType == BT_AUDIO) {
                        audioData = controller.getAudioData();
                    } else if (sourceType == RECORD_AUDIO) {
                        audioData = controller.getRecordedAudio();
                    } else {
                        audioData = controller.getPlayingAudio();
                    }
                    // A null packet ends the session the same way as a stop request.
                    if (stopRequested || audioData == null) {
                        stopRequested = true;
                        paused = false;
                        Log.i("zj", "audio data null , exit!");
                        break;
                    }
                    if (rampEnabled) {
                        rampUpVolume();
                    }
                    // Gain is skipped near unity (0.99 to 1.0) unless the packet is a voice call,
                    // which always takes phoneCallGain. For example, volume 1.0 with phoneCallGain
                    // 0.5 scales a stream-5 packet by 0.5.
                    if (volume < 0.99f || volume > 1.0f || audioData.streamType == 5) {
                        float gain = volume;
                        if (audioData.streamType == 5) {
                            gain *= phoneCallGain;
                        }
                        int bytesPerSample = MessageModels.ModeMapper.bytesPerSample(audioData.bits);
                        // The third argument is the sample width in bits: 8 times the packet's
                        // bytes per sample.
                        AppUtils.applyGain(audioData.data, gain, 8 * bytesPerSample);
                    }
                    if (micQueue != null) {
                        queueMicData(audioData);
                    }
                    // Only a packet with data is checked, so a zero-length packet neither updates
                    // the stored format nor chooses a track.
                    boolean isFormatChange = audioData.length > 0 && formatChanged(audioData);
                    if (audioData.length > 0 && isFormatChange) {
                        int newStreamType;
                        // Voice-call routing needs both mixAllowed and stream type 5.
                        if (mixAllowed && audioData.streamType == 5) {
                            newStreamType = AudioManager.STREAM_VOICE_CALL;
                        } else {
                            newStreamType = AudioManager.STREAM_MUSIC;
                        }
                        boolean isMusic;
                        if (sourceType == LOCAL_AUDIO) {
                            // Local audio counts as music, and so gets the 800 ms buffer, unless
                            // special Bluetooth mode is on and the stream type is not 2.
                            isMusic = !GlobalDataManager.getInstance().isSpecialBtMode() || GlobalDataManager.getInstance().isSpecialBtMode() && audioData.streamType == 2;
                        } else {
                            isMusic = false;
                        }
                        // The key uses the mapped output stream, so every non-voice packet of one
                        // rate, channel mask and encoding shares a track.
                        audioPlayer = getAudioPlayer(sampleRate, channels, bitDepth, newStreamType, isMusic);
                        if (audioPlayer == null) {
                            Log.i("zj", " audioCodec, init AudioTrack faild! continue");
                            // Clearing the stored format makes the next packet with data count as
                            // a change, so creation is retried; this packet is skipped.
                            channels = 0;
                            bitDepth = 0;
                            sampleRate = 0;
                            streamType = 0;
                            continue;
                        }
                    }

                    if (audioData.length > 0) {
                        if (!silent) {
                            if (audioPlayer != null) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                    // Logs underrun and buffer sizes only when one of them
                                    // changes, so steady playback adds no log lines. This runs
                                    // only on API levels above 25.
                                    if (lastXRun != audioPlayer.getUnderrunCount()
                                            || lastBufSize != audioPlayer.getBufferSizeInFrames()
                                            || lastBufFullSize != audioPlayer.getBufferCapacityInFrames()) {
                                        lastXRun = audioPlayer.getUnderrunCount();
                                        lastBufSize = audioPlayer.getBufferSizeInFrames();
                                        lastBufFullSize = audioPlayer.getBufferCapacityInFrames();
                                        Log.i("zj", "audio-play at:" + sourceType + ", underRunCnt: " + lastXRun + ", bufSize: " + audioPlayer.getBufferSizeInFrames() + ", bufs-ca: " + audioPlayer.getBufferCapacityInFrames());
                                    }
                                }
                                // Packets read while paused are dropped rather than held. The
                                // pause lifts by itself once more than 1000 ms have passed since
                                // setPaused.
                                if (paused) {
                                    if (Math.abs(System.currentTimeMillis() - pausedAt) > 1000) {
                                        paused = false;
                                    }
                                    continue;
                                }
                                audioPlayer.write(audioData.data, 0, audioData.length);
                            }
                        }
                    }
                }
                // Zeroing the format means a restarted thread looks up a track again on its first
                // packet.
                channels = 0;
                bitDepth = 0;
                sampleRate = 0;
                streamType = 0;
                paused = false;
                if (listener != null) {
                    listener.onDecodeStopped();
                }
                msg = "AudioDecode, exit.";
            }
            Log.i("zj", msg);
        }
    }

    /**
     * Compares the packet with the stored format and, on any difference, stores all four fields so
     * the next packet is compared against this one. A null packet is never a change.
     */
    private boolean formatChanged(MessageModels.AudioData audioData) {
        boolean changed = false;
        if (audioData != null) {
            // with mixing allowed, switching into or out of a voice-call stream (5) also needs another track
            if (audioData.sampleRate != sampleRate
                    || audioData.channel != channels
                    || audioData.bits != bitDepth || mixAllowed && (audioData.streamType != 5 || streamType != 5) && (audioData.streamType == 5 || streamType == 5)) {
                channels = audioData.channel;
                bitDepth = audioData.bits;
                sampleRate = audioData.sampleRate;
                streamType = audioData.streamType;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Out-of-range values are logged and ignored, keeping the previous volume.
     */
    public void setVolume(float value) {
        if (value < 0.1f || value > 5.1f) {
            Log.i("zj", " setVToChange, value Err. toValue:" + value);
        } else {
            Log.i("zj", " setVToChange, value:" + value);
            volume = value;
        }
    }

    /**
     * Starts at the maximum, so ramping does nothing until duck lowers it.
     */
    private float currentVolume = AudioTrack.getMaxVolume();
    private float volumeStep = 0.02f;

    /**
     * Called once per packet while ramping is on; it adds volumeStep and clamps at the maximum,
     * e.g. 0.99 + 0.02 becomes 1.0.
     */
    public void rampUpVolume() {
        if (audioPlayer == null || audioPlayer.getVolume() >= AudioTrack.getMaxVolume()) {
            return;
        }
        if (currentVolume < AudioTrack.getMaxVolume()) {
            currentVolume += volumeStep;
        }
        if (currentVolume > AudioTrack.getMaxVolume()) {
            currentVolume = AudioTrack.getMaxVolume();
            AppLog.logInfoMessage("AudioDecoder", "backUp+++++++++++++++++++++++++++");
        }
        if (audioPlayer != null) {
            audioPlayer.setStereoVolume(currentVolume, currentVolume);
        }
    }

    /**
     * Sets both channels of the current track only; duck uses it for the fixed 0.3 level.
     */
    private void applyVolume(float value) {
        AppLog.logInfoMessage("AudioDecoder", "setVolume...v:" + value);
        if (audioPlayer != null) {
            audioPlayer.setStereoVolume(value, value);
        }
    }

    /**
     * paused is cleared on thread exit, on a null packet, or once pausedAt is more than 1000 ms
     * old.
     */
    private boolean paused = false;
    private long pausedAt = 0;

    /**
     * sourceType takes LOCAL_AUDIO, RECORD_AUDIO or BT_AUDIO (0, 1, 2), and mix sets mixAllowed.
     */
    public AudioDecoder(int sourceType, boolean mix, DecodeListener listener) {
        this.sourceType = sourceType;
        this.listener = listener;
        mixAllowed = mix;
    }

    /**
     * The time is recorded on every call, so repeated setPaused(true) calls restart the 1000 ms
     * window.
     */
    public void setPaused(boolean b) {
        pausedAt = System.currentTimeMillis();
        paused = b;
    }

    /**
     * Each call starts a new thread and replaces the reference, so stop reaches only the latest
     * one.
     */
    public void start() {
        AppLog.logInfoMessage("AudioDecoder", "start...");
        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    /**
     * Returns at once; the thread finishes and calls onDecodeStopped on its own.
     */
    public void stop() {
        AppLog.logInfoMessage("AudioDecoder", "stop...");
        if (decodeThread != null) decodeThread.requestStop();
    }

    /**
     * Copying to the mic queue stops from the next packet on.
     */
    public void stopMic() {
        AppLog.logInfoMessage("AudioDecoder", "stopMic....");
        micQueue = null;
    }
}
