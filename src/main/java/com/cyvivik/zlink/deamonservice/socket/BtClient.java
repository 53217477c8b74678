/*
 * Exchanges binary framed messages over the Bluetooth bridge socket. A read thread takes 9-byte
 * headers, passes valid ones to the inherited parseMessage and routes message types 514, 515 and
 * 516 to a BtCallback. Outbound calls either wrap a string or byte array as parameter 0 or send a
 * bare request with a fixed type code. setBtListener must be called before messages arrive,
 * because the read thread calls btListener directly.
 */
package com.cyvivik.zlink.deamonservice.socket;

import android.util.Log;

import com.cyvivik.zlink.deamonservice.message.MessageModels.BaseMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.RawMessage;
import com.obsalix.commonlib.utils.log.AppLog;

import app.auth.HexCodec;

import java.util.ArrayList;

public class BtClient extends SocketClient {

    private BtCallback btListener;

    @Override
    public void onChange() {
    }

    public void setBtListener(BtCallback btListener) {
        this.btListener = btListener;
    }

    @Override
    protected void startReadThread() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                AppLog.logInfoMessage(tag, " beginToGetData ... run");

                while (!state.stopped) {
                    // Nine bytes are read for each header before it is validated.
                    byte[] headBuf = new byte[9];
                    BaseMsg msg = null;
                    try {
                        int readLen = readFully(headBuf, state);
                        if (readLen > 0) {
                            // A header that fails validation is dropped, and reading resumes with
                            // the next nine bytes.
                            if (!HexCodec.MessageParser.isValidHeader(headBuf)) {
                                continue;
                            }
                            msg = parseMessage(headBuf, state);
                        }

                        // The stop and break checks come after parsing, so a message parsed from
                        // the last read is discarded once the state is stopped.
                        if (state.stopped || readLen == -1) {
                            break;
                        }

                        if (readLen == -2) {
                            handleSocketBreak();
                            break;
                        }

                        if (msg == null) {
                            continue;
                        }

                        // The cast expects parseMessage to yield a RawMessage. A message without a
                        // reader carries no type and is skipped.
                        RawMessage rawMsg = (RawMessage) msg;
                        if (rawMsg.reader == null) {
                            continue;
                        }

                        // Types other than these three are read and ignored.
                        switch (rawMsg.reader.msgType) {
                            case 514:
                                // Parameter 0 carries the raw bytes for both the audio and the
                                // payload message.
                                byte[] paramDataAudio = rawMsg.reader.getParam(0).getBytes();
                                btListener.onRecvAudio(paramDataAudio);
                                break;
                            case 515:
                                Log.i("bt", " to disconnect BT");
                                btListener.onDisconnect();
                                break;
                            case 516:
                                byte[] paramDataPayload = rawMsg.reader.getParam(0).getBytes();
                                btListener.onRecvPayload(paramDataPayload);
                                break;
                        }
                    } catch (Exception e) {
                        AppLog.logException(tag, e);
                        // Any exception ends this read thread instead of retrying.
                        break;
                    }
                }

                AppLog.logInfoMessage(tag, " GetData......end ");
            }
        }.start();
    }

    public void sendString(String s) {
        ArrayList<HexCodec.MessageParam> params = new ArrayList<>();
        params.add(new HexCodec.MessageParam(0, s));
        // Strings go out as type 512. sendData below uses 514, the same code the read loop treats
        // as incoming audio.
        sendRequestWithParams((short) 512, params);
    }

    public void sendData(byte[] data) {
        ArrayList<HexCodec.MessageParam> params = new ArrayList<>();
        params.add(new HexCodec.MessageParam(0, data));
        sendRequestWithParams((short) 514, params);
    }

    public void sendBtConnected() {
        Log.i("bt", "sendBtConnected");
        sendRequest((short) 513);
    }

    public void sendBtDisconnected() {
        Log.i("bt", "sendBtDisconnected");
        sendRequest((short) 517);
    }

    public void sendBtPaired() {
        Log.i("bt", "sendBtPaired");
        sendRequest((short) 518);
    }

    /**
     * These callbacks run on the read thread, so a slow handler delays reading of the next header.
     */
    public interface BtCallback {

        public void onRecvPayload(byte[] data);

        public void onRecvAudio(byte[] data);

        public void onDisconnect();
    }

}
