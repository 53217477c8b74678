/*
 * Sends hard-key presses to the peer and delivers the peer's hard-key messages to a KeyListener.
 * sendKey encodes a key code and a pressed flag as message 1025. startReadThread runs a background
 * loop that reads 9-byte headers, parses valid messages and forwards type 1026 to the listener.
 * The loop stops when the shared stop flag is set or the read returns -1 or -2. Messages that
 * arrive while no listener is set are logged and dropped.
 */
package com.cyvivik.zlink.deamonservice.socket;

import android.util.Log;

import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.obsalix.commonlib.utils.log.AppLog;

import app.auth.HexCodec;

import java.util.ArrayList;
import java.util.List;

public class KeyEventClient extends SocketClient {

    @Override
    public void onChange() {

    }

    public interface KeyListener {
        void onKeyMessage(MessageModels.HardKeyMsg hardKeyMessage);
    }

    /**
     * Read on the read thread; while null, hard-key messages are only logged.
     */
    KeyListener keyListener;

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Builds message 1025 with param 0 = key code as a short and param 1 = a pressed byte. Only a
     * status equal to "DOWN", ignoring case, gives 1; anything else, including null, gives 0.
     * Example: sendKey("down", 4) sends {0: 4, 1: 1}, and a key of 40000 wraps to -25536 in the
     * short.
     */
    public void sendKey(String status, int key) {
        Log.i("zj", "key:" + key + ", stat:" + status);
        HexCodec.MessageParam param_key = new HexCodec.MessageParam(0, (short) key);
        int p = "DOWN".equalsIgnoreCase(status) ? 0x01 : 0x00;
        HexCodec.MessageParam param_pressed = new HexCodec.MessageParam(1, (byte) p);
        List<HexCodec.MessageParam> params = new ArrayList<>();
        params.add(param_key);
        params.add(param_pressed);
        sendRequestWithParams((short) 1025, params);
    }

    @Override
    protected void startReadThread() {
        AppLog.logInfoMessage(tag, "beginToGetData, begin ");

        // Each pass handles one message. The thread ends only through the breaks below, so an
        // invalid header or a caught exception keeps the loop running.
        Thread dataThread = new Thread() {
            public void run() {

                AppLog.logInfoMessage(tag, " RUN. ");

                while (true) {
                    if (state.stopped) {
                        break;
                    }
                    byte[] headBuf = new byte[9];

                    MessageModels.BaseMsg msg = null;
                    try {

                        int headSize = readFully(headBuf, state);

                        // A header that fails validation leaves msg null, so those 9 bytes are
                        // skipped and the next 9 are read.
                        if (headSize > 0) {
                            AppLog.logInfoMessage(tag, " onGet head: " + HexCodec.toHex(headBuf));
                            if (HexCodec.MessageParser.isValidHeader(headBuf)) {//Parse the head-map to (msg.msgType, msg.bodyLen)
                                msg = parseMessage(headBuf, state);
                            }
                        }

                        // The stop flag is checked again after the blocking read, so a stop
                        // requested during the read ends the loop before any dispatch.
                        if (state.stopped) {
                            AppLog.logInfoMessage(tag, " exit ,by mExit true.");
                            break;
                        } else if (headSize == -1) {
                            AppLog.logInfoMessage(tag, " exit ,by headSize -1.");
                            break;
                        } else if (headSize == -2) {
                            AppLog.logInfoMessage(tag, " exit ,by headSize -2.");
                            handleSocketBreak();
                            break;
                        } else if (msg != null) {
                            // Only type 1026 is handled; other parsed types are ignored.
                            switch (msg.msgType) {
                                //硬按键消息
                                case 1026:
                                    //处理硬按键事件的返回消息
                                    MessageModels.HardKeyMsg hardKeyMessage = ((MessageModels.HardKeyMsg) msg);

                                    Log.i("zj", " hk-msg:" + hardKeyMessage);

                                    if (keyListener != null) {
                                        keyListener.onKeyMessage(hardKeyMessage);
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Logged and swallowed so that one bad message does not end the read loop.
                        AppLog.logException(tag, e);
                    }
                }
                AppLog.logInfoMessage(tag, " beginGetData, end");
            }
        };
        dataThread.start();
    }

    @Override
    protected void handleSocketBreak() {
        AppLog.logInfoMessage(tag, "onSocketBreak..........");
        super.handleSocketBreak();
    }

    @Override
    public void stopSocket() {
        AppLog.logInfoMessage(tag, "stopSocket..........");
        super.stopSocket();
    }
}
