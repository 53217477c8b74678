/*
 * Receives video frames over a socket using one request per frame. Each frame is a 128-byte text
 * header "VIDEO#...#LEN:n#" followed by n body bytes, and each frame read while requested triggers
 * another "REQUEST FRAME". videoState goes from notCon to justCon on connect and to videoReqed
 * once requestFirstFrame runs; frames read in any other state are dropped. Within a read thread,
 * nothing is queued until a head packet has been extracted, so the first queued frame is that
 * packet. Frames go into a five-slot queue read by pollFrame, with FirstFrameListener told of the
 * first and dataCallback of later ones.
 */
package com.cyvivik.zlink.deamonservice.socket;

import android.text.TextUtils;

import com.cyvivik.zlink.deamonservice.SessionState;
import com.cyvivik.zlink.deamonservice.message.MessageModels.BaseMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.VideoData;
import com.cyvivik.zlink.deamonservice.socket.Callback.Observer;
import com.obsalix.commonlib.utils.log.AppLog;

import app.auth.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoClient extends SocketClient {

    /**
     * Bodies are read in slices of at most 64 KiB, so a large LEN does not force one huge array up
     * front. For example, LEN 150000 reads 65536, 65536, then 18928 bytes.
     */
    private static final int FRAME_READ_CHUNK = 64 * 1024;

    private ArrayBlockingQueue<VideoData> frames;
    /**
     * Only five frames are buffered. put in the read thread blocks when the queue is full, which
     * also delays the next frame request.
     */
    private int capacity = 5;
    private String videoState;

    private FirstFrameListener listener;

    /**
     * Set by requestFirstFrame and cleared by the read thread at the first queued frame, choosing
     * onFirstFrame over onDataReceived exactly once per request.
     */
    private boolean waitingFirstFrame = false;

    public VideoClient() {
        frames = new ArrayBlockingQueue<>(capacity);
        videoState = "";
        setVideoState("notCon");
    }

    /**
     * Uses the same KEY:VALUE layout as the audio header, with VIDEO as the first field. Returns
     * null only when the first field differs or decoding fails. A bad number stops parsing and
     * keeps the fields read so far.
     */
    private BaseMsg parseVideoPacket(byte[] data) {
        VideoData videoData = null;
        try {
            String[] subs = new String(data, "utf-8").split("#");

            if ("VIDEO".equals(subs[0])) {
                videoData = new VideoData();

                for (int i = 1; i < subs.length; i++) {
                    if (TextUtils.isEmpty(subs[i])) {
                        continue;
                    }

                    String[] subs_b = subs[i].split(":");
                    if (subs_b.length == 2) {
                        switch (subs_b[0]) {
                            case "TYPE":
                                videoData.videoType = subs_b[1];
                                break;
                            case "WIDTH":
                                videoData.width = Integer.valueOf(subs_b[1]);
                                break;
                            case "HEIGHT":
                                videoData.height = Integer.valueOf(subs_b[1]);
                                break;
                            case "LEN":
                                videoData.length = Integer.valueOf(subs_b[1]);
                                break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            AppLog.logException(tag, e);
        }

        return videoData;
    }

    private void setVideoState(String stat) {
        AppLog.logInfoMessage(tag, "============ setVideoStat ============ stat:" + stat);
        videoState = stat;
    }

    @Override
    public Socket connect(int port, boolean needRead) throws IOException {
        setVideoState("notCon");
        Socket ret = super.connect(port, needRead);
        if (null != ret) {
            setVideoState("justCon");
        }
        return ret;
    }

    @Override
    public void onChange() {
        frames.clear();
    }

    public void connectVideo(final int port, final String todo) {

        AppLog.logInfoMessage(tag, "" + "========================== CONCONCONCONCONCONCONCON VIDEO ,todo:"
                + todo);

        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage(tag, "conn =================== VideoSocket run...begin...");
                try {
                    connect(port, true);
                    if ("justCon".equalsIgnoreCase(videoState)) {
                        if ("reqFrame".equals(todo)) {
                            requestFirstFrame();
                        }
                    } else {
                        AppLog.logInfoMessage(tag, " conn video Socket connect faild.");
                        handleSocketBreak();
                    }
                } catch (Exception e) {
                    if (e.getMessage() == null) {
                        AppLog.logErrorMessage(tag, "null");
                    } else {
                        AppLog.logErrorMessage(tag, e.getMessage());
                    }
                }
                AppLog.logInfoMessage(tag, "conn =================== VideoSocket run...end...");
            }

        }.start();
    }

    /**
     * The same listener also acts as the data callback, so it receives both the first-frame notice
     * and the later per-frame ones.
     */
    public void setFirstFrameListener(FirstFrameListener listener) {
        this.listener = listener;
        super.setDataCallback(listener);
    }

    @Override
    protected void startReadThread() {

        AppLog.logInfoMessage(tag, "beginToGetData, begin ");

        new Thread() {
            @Override
            public void run() {
                AppLog.logInfoMessage(tag, "beginToGetData...run...");
                long time = System.currentTimeMillis();

                // Clears leftover frames from a previous connection before reading.
                frames.clear();
                long fpsTime = 0;
                int fps = 0;

                String perFramString = "";

                // Local to this thread, so each new read thread waits for a head packet again.
                boolean gotHeadPacket = false;
                while (!state.stopped) {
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

                        BaseMsg msg = parseVideoPacket(headBuf);
                        if (msg == null) {
                            continue;
                        }

                        if (!(msg instanceof VideoData)) {
                            continue;
                        }

                        VideoData videoData = (VideoData) msg;

                        // A negative length skips this header without reading a body, so the bytes
                        // that follow are read as the next header.
                        if (videoData.length < 0) {
                            AppLog.logErrorMessage(tag, "invalid video frame length:" + videoData.length);
                            continue;
                        }

                        ByteArrayOutputStream body =
                                new ByteArrayOutputStream(Math.min(videoData.length, FRAME_READ_CHUNK));
                        int remaining = videoData.length;
                        // The loop stops early on stop or a negative read, and the checks after it
                        // end the thread for stop, -1 and -2.
                        while (remaining > 0) {
                            byte[] chunk = new byte[Math.min(remaining, FRAME_READ_CHUNK)];
                            readLen = readFully(chunk, state);
                            if (state.stopped || readLen < 0) {
                                break;
                            }
                            body.write(chunk, 0, chunk.length);
                            remaining -= chunk.length;
                        }
                        if (state.stopped || readLen == -1) {
                            break;
                        }

                        if (readLen == -2) {
                            handleSocketBreak();
                            break;
                        }
                        videoData.data = body.toByteArray();

                        // Frames read before requestFirstFrame has set videoReqed are discarded
                        // without requesting another.
                        if ("videoReqed".equals(videoState)) {
                            if (gotHeadPacket) {
                                frames.put(videoData);

                                if (waitingFirstFrame) {
                                    AppLog.logInfoMessage(tag,
                                            "============================== onGetFirst Video Frame ");
                                    waitingFirstFrame = false;
                                    listener.onFirstFrame();
                                } else {
                                    dataCallback.onDataReceived();
                                }

                            } else {
                                // Until a head packet turns up, each frame is searched for one,
                                // and frames without it are dropped. When one is found, only the
                                // extracted bytes are queued, with length updated to match.
                                byte[] headPacket = ContextUtils.extractVideoHeadData(videoData.data);
                                if (null != headPacket) {
                                    videoData.data = headPacket;
                                    videoData.length = videoData.data.length;
                                    gotHeadPacket = true;
                                    frames.put(videoData);
                                    if (waitingFirstFrame) {
                                        AppLog.logInfoMessage(tag,
                                                "============================== onGetFirst Video Frame ");
                                        waitingFirstFrame = false;
                                        listener.onFirstFrame();
                                    } else {
                                        dataCallback.onDataReceived();
                                    }
                                }
                            }
                            // Another frame is requested after every frame read in videoReqed
                            // state, including frames dropped while waiting for the head packet,
                            // so the stream keeps moving one frame at a time.
                            requestFrame();
                        } else {
                            AppLog.logInfoMessage(tag,
                                    "===================================  throw Video Frame ......");

                        }

                        // Publishes the queue depth after each frame; pollFrame does the same
                        // after each take.
                        SessionState.getInstance().setValue(frames.size());
                        perFramString += "-" + (System.currentTimeMillis() - time);
                        time = System.currentTimeMillis();
                        long nowSeconds = System.currentTimeMillis() / 1000;
                        // Counts frames within the same wall-clock second. When the second
                        // changes, the count and the per-frame gaps are logged, and the frame that
                        // starts the new second resets fps to 0.
                        if (fpsTime == nowSeconds) {
                            fps++;
                        } else {
                            fpsTime = nowSeconds;// 多少秒
                            AppLog.logInfoMessage(tag, "=======================================" + "video fps:" + fps);
                            AppLog.logInfoMessage(tag, "perFram:" + perFramString);
                            perFramString = "";
                            fps = 0;
                        }
                    } catch (Exception e) {
                        // The exception is logged, and the loop carries on with the next header.
                        AppLog.logException(tag, e);
                    }
                }

                AppLog.logInfoMessage(tag, " beginGetData, end");
            }

        }.start();

    }

    @Override
    protected void handleSocketBreak() {
        // Setting notCon after the break handling makes later frames be discarded until a new
        // connect and requestFirstFrame.
        super.handleSocketBreak();
        videoState = "notCon";
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Waits only one millisecond, so it returns null almost at once when no frame is queued.
     */
    public VideoData pollFrame() {
        try {
            VideoData videoData = frames.poll(1, TimeUnit.MILLISECONDS);
            SessionState.getInstance().setValue(frames.size());
            return videoData;
        } catch (InterruptedException e) {
            AppLog.logException(tag, e);
        }

        return null;
    }

    private void requestFrame() {
        sendCommand("REQUEST FRAME");
    }

    /**
     * Synchronized and guarded by videoState, so repeated calls send only one request. The state
     * and flag are set before the request, so the reply frame is accepted and reported through
     * onFirstFrame.
     */
    public synchronized void requestFirstFrame() {

        AppLog.logInfoMessage(tag, " reqFirstFrame, start ");
        if (videoState.equals("videoReqed")) {
            return;
        }
        setVideoState("videoReqed");
        waitingFirstFrame = true;

        requestFrame();

        AppLog.logInfoMessage(tag, " reqFirstFrame end");
    }

    public interface FirstFrameListener extends Observer {

        void onFirstFrame();

    }

}
