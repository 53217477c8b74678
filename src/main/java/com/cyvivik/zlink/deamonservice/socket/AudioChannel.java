package com.cyvivik.zlink.deamonservice.socket;

import android.text.TextUtils;

import com.cyvivik.zlink.deamonservice.message.MessageModels.AudioData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.ModeMapper;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Phone audio channel (main 51828, alt 51858, alt2 51898): each packet is a 128-byte head
 * "AUDIO#TYPE:<t>#SAMPLE:<hz>#BITS:<8|16>#CHANNELS:<1|2>#STREAMT:<n>#LEN:<n>#" followed by LEN bytes
 * of PCM, queued for the AudioDecoder.
 */
public class AudioChannel extends SocketClient {

    /**
     * True once the decoder was started for the current stream; the service sets it, and it is
     * cleared again when the stream pauses or the socket breaks.
     */
    public boolean decoderStarted = false;

    /**
     * Holds at most 100 packets. offer drops new packets when full instead of blocking the reader
     * thread.
     */
    private ArrayBlockingQueue<AudioData> queue = new ArrayBlockingQueue<>(100);
    private boolean playing = true;
    private boolean reconnectEnabled = false;

    @Override
    public void onChange() {
        // Discards queued packets so none from before the change get played.
        queue.clear();
    }

    /**
     * The service reconnects the audio channels in its health check and passes false.
     */
    public void setReconnectEnabled(boolean enabled) {
        reconnectEnabled = enabled;
    }

    /**
     * The reader is started by connect, once per connection; nothing else runs on this channel.
     */
    public void startThreads() {
        AppLog.logInfoMessage(tag, "startThreads, connected:" + isConnected() + ", reconnect:" + reconnectEnabled);
    }

    /**
     * false while the app does not play the phone's audio: packets are read and dropped.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (!playing) {
            // Drops packets already queued, not only the ones that arrive later.
            queue.clear();
        }
    }

    /**
     * Next packet, or null after a second without one: the decoder session then ends, and the next
     * packet starts a new one.
     */
    public AudioData pollData() {
        try {
            // Waits up to a second; this timeout is what ends a decoder session.
            AudioData data = queue.poll(1000, TimeUnit.MILLISECONDS);
            if (data == null) {
                decoderStarted = false;
            }
            return data;
        } catch (InterruptedException e) {
            AppLog.logException(tag, e);
        }
        return null;
    }

    /**
     * Null when the head does not start with AUDIO. Fields may come in any order.
     */
    private AudioData parseAudioPacket(byte[] data) {
        AudioData audioData = null;
        try {
            String[] subs = new String(data, "utf-8").split("#");
            if ("AUDIO".equals(subs[0])) {
                audioData = new AudioData();
                for (int i = 1; i < subs.length; i++) {
                    String[] kv = subs[i].split(":");
                    // Empty fields and fields without exactly one ':' are skipped, and unknown
                    // keys are ignored.
                    if (TextUtils.isEmpty(subs[i]) || kv.length != 2) {
                        continue;
                    }
                    switch (kv[0]) {
                        case "TYPE":
                            audioData.type = kv[1];
                            break;
                        case "SAMPLE":
                            audioData.sampleRate = Integer.valueOf(kv[1]);
                            break;
                        case "BITS":
                            audioData.sampleBits = Integer.valueOf(kv[1]);
                            audioData.bits = ModeMapper.toEncoding(audioData.sampleBits);
                            break;
                        case "CHANNELS":
                            audioData.channelCount = Integer.valueOf(kv[1]);
                            audioData.channel = ModeMapper.toChannelConfig(audioData.channelCount);
                            break;
                        case "STREAMT":
                            audioData.streamType = Integer.valueOf(kv[1]);
                            break;
                        case "LEN":
                            audioData.length = Integer.valueOf(kv[1]);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(tag, e);
        }
        return audioData;
    }

    @Override
    protected void startReadThread() {
        new Thread() {
            @Override
            public void run() {
                AppLog.logInfoMessage(tag, "beginToGetData...run");
                queue.clear();
                while (!state.stopped) {
                    // A fixed 128-byte head, read in full before the PCM.
                    byte[] headBuf = new byte[128];
                    int readLen = readFully(headBuf, state);
                    // A failed head read skips parsing. A -2 is then handled below as a socket
                    // break.
                    AudioData audioData = readLen < 0 ? null : parseAudioPacket(headBuf);
                    if (audioData != null) {
                        // The PCM is read even while not playing, so the next read starts at the
                        // next packet head.
                        audioData.data = new byte[audioData.length];
                        readLen = readFully(audioData.data, state);
                    }
                    // Checked after the reads so a stop during a read ends the loop without being
                    // treated as a break.
                    if (state.stopped) {
                        break;
                    }
                    // -2 from the last read means the socket broke. This thread ends, and
                    // handleSocketBreak takes over.
                    if (readLen == -2) {
                        handleSocketBreak();
                        break;
                    }
                    // Packets that did not parse, and all packets while not playing, are read and
                    // then dropped here.
                    if (audioData == null || !playing) {
                        continue;
                    }
                    // A full queue means nobody plays this stream: the packet is dropped.
                    queue.offer(audioData);
                    // Called even when offer refused the packet because the queue was full.
                    dataCallback.onDataReceived();
                }
                AppLog.logInfoMessage(tag, "GetData...run..end");
            }
        }.start();
    }
}
