/*
 * Reads fixed 128-byte text headers from the audio socket on a background thread. Each
 * "MIC#KEY:VALUE#..." header becomes a MicReqData, which goes into a bounded queue that pollData
 * drains. Each queued header is followed by a dataCallback.onDataReceived notification, so a
 * consumer knows to poll. onChange and the start of every read thread empty the queue, so requests
 * from an earlier connection are not served. Outbound audio uses sendAudio, which puts a length
 * header in front of the bytes and hands both to the inherited enqueue.
 */
package com.cyvivik.zlink.deamonservice.socket;

import android.text.TextUtils;

import com.cyvivik.zlink.deamonservice.message.MessageModels.MicReqData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.ModeMapper;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioClient extends SocketClient {

    /**
     * Holds at most capacity entries. put in the read thread blocks while the queue is full, so a
     * consumer that stops polling stalls reading rather than losing headers.
     */
    private ArrayBlockingQueue<MicReqData> queue;
    private int capacity = 100;

    public AudioClient() {
        queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Splits on '#', requires the first field to be exactly MIC, then reads KEY:VALUE fields,
     * ignoring fields without exactly one colon and unknown keys. Example:
     * "MIC#CMD:start#SAMPLE:16000#LEN:640#" gives cmd "start", frequence 16000 and length 640. The
     * unused tail of the buffer lands in a field with no colon, which is skipped. Returns null
     * when the first field is not MIC or decoding fails.
     */
    private MicReqData parseAudioPacket(byte[] data) {
        MicReqData micReqData = null;
        try {
            String[] subs = new String(data, "utf-8").split("#");

            if ("MIC".equals(subs[0])) {
                micReqData = new MicReqData();

                for (int i = 1; i < subs.length; i++) {
                    if (TextUtils.isEmpty(subs[i])) {
                        continue;
                    }

                    String[] subs_b = subs[i].split(":");
                    if (subs_b.length == 2) {
                        switch (subs_b[0]) {
                            case "CMD":
                                micReqData.cmd = subs_b[1];
                                break;
                            case "TYPE":
                                micReqData.type = subs_b[1];
                                break;
                            case "SAMPLE": {
                                // A non-numeric value throws here and stops parsing. The object
                                // already created is still returned with only the fields read so
                                // far.
                                int frequency = Integer.valueOf(subs_b[1]);
                                ModeMapper.passThrough(frequency);
                                micReqData.frequence = frequency;
                                break;
                            }
                            case "BITS":
                                micReqData.sampleBit = ModeMapper.toEncoding(Integer.valueOf(subs_b[1]));
                                break;
                            case "CHANNELS":
                                micReqData.channel = ModeMapper.toChannelConfig(Integer.valueOf(subs_b[1]));
                                break;
                            case "LEN":
                                micReqData.length = Integer.valueOf(subs_b[1]);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(tag, e);
        }

        return micReqData;
    }

    @Override
    public void onChange() {
        // Drops queued headers on a connection change so pollData does not return a request from
        // the previous stream.
        queue.clear();
    }

    @Override
    protected void startReadThread() {

        new Thread() {
            @Override
            public void run() {
                super.run();

                AppLog.logInfoMessage(tag, "beginToGetData...run");

                queue.clear();

                // readFully returning -1 ends the loop quietly, -2 goes through handleSocketBreak
                // first, and any other result is parsed as a header.
                while (!state.stopped) {
                    // Headers are read as fixed 128-byte blocks.
                    byte[] headBuf = new byte[128];

                    try {
                        int readLen = readFully(headBuf, state);
                        if (state.stopped || readLen == -1) {
                            break;
                        }

                        if (readLen == -2) {
                            handleSocketBreak();
                            break;
                        }

                        MicReqData micReqData = parseAudioPacket(headBuf);

                        // The callback fires only after put has succeeded, so a consumer woken by
                        // it finds the header already queued.
                        queue.put(micReqData);

                        dataCallback.onDataReceived();
                    } catch (Exception e) {
                        // The exception is only logged, and the loop goes on to the next header
                        // instead of ending the thread.
                        AppLog.logException(tag, e);
                    }
                }

                AppLog.logInfoMessage(tag, "GetData...run..end");
            }
        }.start();
    }

    /**
     * For a 640-byte buffer this builds "MIC#LEN:640#", telling the receiver how many audio bytes
     * follow.
     */
    public void sendAudio(byte[] audio) {
        String head = "MIC#LEN:" + audio.length + "#";
        this.enqueue(head, audio);
    }

    /**
     * Waits up to one second and returns null on timeout or interrupt, so callers must handle
     * null.
     */
    public MicReqData pollData() {
        try {
            return queue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            AppLog.logException(tag, e);
        }

        return null;
    }

}
