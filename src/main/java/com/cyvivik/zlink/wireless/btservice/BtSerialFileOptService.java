/*
 * Exposes a serial character device that takes text commands through an Android binder. Binder
 * calls write CR-LF terminated "AT#" command strings, encoded as UTF-8, to the device's output
 * stream. Once a callback is registered, a ReadThread reads raw bytes from the device.
 * dispatchData joins those bytes into whole lines, and onSerialMessage dispatches each line on its
 * two-letter prefix. Incoming lines update the shared nowMac, uuid, localMac, pendingCommands and
 * connectPending state, and connectBt reports a connection only when that state is complete.
 * onCreate must open the streams before any binder call, and nothing is read until
 * registerCallback runs.
 */
package com.cyvivik.zlink.wireless.btservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.auth.HexCodec;
import wireless.BtOptService;
import wireless.BtCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BtSerialFileOptService extends Service {
    /**
     * Set by registerCallback and used from the read thread, where every incoming event is
     * reported through it; events are dropped while it is null.
     */
    BtCallback callback;
    ReadThread readThread;
    InputStream rfInputStream;
    OutputStream rfOutputStream;

    private String localMac = "";

    private String nowMac = "";
    private String uuid = "";

    /**
     * Values from "UU" lines, in arrival order and with duplicates kept. They are emptied by "US",
     * "IB" and "IA", and passed to onBtConnected as an array.
     */
    private List<String> pendingCommands = new ArrayList<>();
    /**
     * Set only by an "IB" line and cleared only after connectBt has reported a connection.
     * resetState leaves it untouched.
     */
    private boolean connectPending = false;

    /**
     * When true, a payload longer than 100 bytes goes out as several send commands instead of one.
     */
    public static boolean splitPackage = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the device here so the stream fields are already set when the first binder call
        // arrives.
        initSerialFile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reader is asked to exit and the serial device's streams are closed with the service.
        if (readThread != null && rfInputStream != null) {
            readThread.requestExit();
        }
        try {
            if (rfInputStream != null) {
                rfInputStream.close();
            }
            if (rfOutputStream != null) {
                rfOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("btopt", "rf_serial close Err");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("btopt", " onBind, ");
        // Each bind gets a new binder, but every binder forwards to this single service's state
        // and streams.
        return new BtServiceBinder();
    }

    private void initSerialFile() {
        Log.i("btopt", " initSerialFile, ");
        File serReadFile = new File("/dev/rf_serial");
        try {
            rfInputStream = new FileInputStream(serReadFile);
            // The same device path is opened twice, once for reading and once for writing.
            rfOutputStream = new FileOutputStream(serReadFile);
            // The version command is the first write after opening. If either open fails, the
            // error is only logged and any stream not yet assigned stays null.
            rfOutputStream.write(buildVersionCmd());
        } catch (Exception e) {
            Log.e("btopt", "connRfCommDev file open Err");
        }
    }

    private void startReadThread(String mac, InputStream ins, BtCallback callback) {
        // Only one reader is kept. The old one sees its exit flag only after its current blocking
        // read returns.
        if (readThread != null) {
            readThread.requestExit();
        }
        readThread = new ReadThread(mac, ins, callback);
        readThread.start();
    }

    class BtServiceBinder extends BtOptService.ApiStub {
        @Override
        public void enableAdapter() {
        }

        @Override
        public void scanNow() {
            BtSerialFileOptService.this.scanNowBt();
        }

        @Override
        public String getLocalBtMac() {
            String ret = BtSerialFileOptService.this.localMac;
            Log.i("btopt", " getLocalBtMac, ret:" + ret);
            return ret;
        }

        @Override
        public boolean getIfBtEnable() {
            Log.i("btopt", " getIfBtEnable, ");
            // Always reports true without checking the device.
            return true;
        }

        @Override
        public int makeDiscoverable() {
            return 0;
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
        }

        @Override
        public void setBtName(String data) {
        }

        @Override
        public boolean connectRfcomm(String addr, String uuid) {
            Log.i("btopt", " conRfCom, ");
            BtSerialFileOptService.this.connectRfComm(addr, uuid);
            // The command is only written here and the result is always false. An actual
            // connection shows up later as an "SV" line, which calls onRfcommConnected.
            return false;
        }

        @Override
        public boolean stopConnect() {
            BtSerialFileOptService.this.breakRfComm();
            return false;
        }

        @Override
        public boolean sendData(byte[] data) {
            try {
                BtSerialFileOptService.this.sendToRfComm(data);
            } catch (Exception e) {
                Log.e("btopt", e.getMessage());
            }
            // Write failures are only logged, and false is returned in every case.
            return false;
        }

        @Override
        public boolean disconnect(String mac) {
            Log.i("btopt", " disConnectBt,=========================================== ");
            BtSerialFileOptService.this.sendDisconnect(mac);
            return false;
        }

        @Override
        public void registerCallback(BtCallback callback) {
            Log.i("btopt", "setCallBack");
            BtSerialFileOptService.this.callback = callback;
            // The reader is started with the new callback before the query is written, so it is
            // already in place to deliver the reply.
            BtSerialFileOptService.this.startReadThread("", BtSerialFileOptService.this.rfInputStream, BtSerialFileOptService.this.callback);
            BtSerialFileOptService.this.scanNowBt();
        }
    }

    /**
     * Payloads of up to 100 bytes, or any payload when splitPackage is false, go out as one
     * command. Otherwise they go out as consecutive 100-byte pieces, so 250 bytes become pieces of
     * 100, 100 and 50, each in its own send command.
     */
    public void sendToRfComm(byte[] data) throws IOException {
        Log.i("btopt", " send2RfComm, len:" + (data == null ? 0 : data.length) + ", btRfOus_null:" + (this.rfOutputStream == null) + ", ifSplitPackage:" + splitPackage);
        if (this.rfOutputStream != null) {
            if (data.length <= 100 || !splitPackage) {
                this.rfOutputStream.write(buildSendCmd(data));
                return;
            }
            int offset = 0;
            int itemLen = 100;
            while (offset < data.length) {
                // Only the final piece can be shorter than 100 bytes.
                if (data.length - offset < itemLen) {
                    itemLen = data.length - offset;
                }
                byte[] item = new byte[itemLen];
                System.arraycopy(data, offset, item, 0, item.length);
                this.rfOutputStream.write(buildSendCmd(item));
                offset += itemLen;
                Log.i("btopt", " send2RfComm, offset:" + offset);
            }
        }
    }

    public boolean connectRfComm(String mac, String uuid) {
        Log.i("btopt", " connRfComm, mac:" + mac + ",uuid:" + uuid);
        // The uuid has its dashes removed and is upper-cased, so "12ab-34cd" becomes "12AB34CD".
        // The mac is passed through unchanged.
        byte[] cmd = buildConnectCmd(mac, uuid.replace("-", "").toUpperCase());
        try {
            this.rfOutputStream.write(cmd);
        } catch (Exception e) {
            Log.e("btopt", "connRfCommDev Err");
        }
        // Returns true even when the write failed.
        return true;
    }

    class ReadThread extends Thread {
        public boolean exitFlag = false;
        InputStream inputStream;
        private byte[] buffer = new byte[1024];
        BtCallback callback;

        ReadThread(String mac, InputStream ins, BtCallback callback) {
            this.inputStream = ins;
            this.callback = callback;
        }

        public void requestExit() {
            Log.i("btopt", " toExit, ");
            this.exitFlag = true;
            // notifyAll wakes only threads waiting on the stream's monitor. A read that is already
            // blocked keeps waiting until data or end of stream arrives.
            synchronized (this.inputStream) {
                this.inputStream.notifyAll();
            }
        }

        @Override
        public void run() {
            super.run();
            Log.i("btopt", " =================== bt read data start.");
            this.exitFlag = false;
            try {
                while (!this.exitFlag) {
                    // Reads up to 1024 bytes at a time. Only the first count bytes are copied out,
                    // so later reads into the shared buffer cannot change data already dispatched.
                    int count = this.inputStream.read(this.buffer);
                    Log.i("btopt", " read cnt:" + count);
                    if (count > 0) {
                        byte[] data = new byte[count];
                        System.arraycopy(this.buffer, 0, data, 0, data.length);
                        BtSerialFileOptService.this.dispatchData(data, this.callback);
                    }
                    // A count of -1 means end of stream and ends the thread. A count of 0 just
                    // loops again.
                    if (count == -1) {
                        Log.i("btopt", " bt read data return -1, ins break.");
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception from the stream or from dispatch also ends the thread.
                Log.e("btopt", e.getMessage());
            }
            Log.i("btopt", " =================== bt read data end.");
        }
    }

    /** The start of a line whose end has not been read yet. */
    private String lineRest = "";

    private void dispatchData(byte[] data, BtCallback callback) {
        if (callback != null) {
            // Uses the platform default charset. A line split across two reads is held back until
            // its end arrives, so onSerialMessage only sees whole lines.
            String msg = lineRest + new String(data);
            // For example, with lineRest empty and data "SI0A\nJH12", lineEnd is 4, lineRest
            // becomes "JH12" and msg becomes "SI0A\n". With no newline at all, lineEnd is -1, the
            // whole text is held back and msg becomes "".
            int lineEnd = msg.lastIndexOf('\n');
            lineRest = msg.substring(lineEnd + 1);
            msg = msg.substring(0, lineEnd + 1);
            // split drops trailing empty strings, and an empty msg yields one empty element that
            // the loop skips. A "\r" before each newline is kept here and stripped in
            // onSerialMessage.
            String[] split = msg.split("\n");
            if (split == null || split.length == 0) {
                Log.e("zj", "onGetBtDataMsg Err. data:" + msg);
                return;
            }
            for (int i = 0; i < split.length; i++) {
                if (!TextUtils.isEmpty(split[i])) {
                    onSerialMessage(split[i]);
                }
            }
        }
    }

    private void onSerialMessage(String serialMsg) {
        // Lines shorter than two characters are ignored.
        if (serialMsg != null && serialMsg.length() >= 2) {
            Log.i("btopt", " <- onGetSerialMsg, msg:" + serialMsg);
            String msg = serialMsg.replace("\n", "").replace("\r", "");
            // The first two characters select the event and the rest is its argument, so "JHAABB"
            // gives code "JH" and action "AABB".
            String code = msg.substring(0, 2);
            String action = msg.length() > 2 ? msg.substring(2) : "";
            switch (code) {
                case "JH":
                    this.nowMac = action;
                    // "JH", "SA" and "DB" store their argument, and "UE" stores nothing. All four
                    // then try connectBt, which reports only once every condition it checks is
                    // met.
                    connectBt();
                    return;
                case "UE":
                    connectBt();
                    return;
                case "SA":
                    this.uuid = action;
                    connectBt();
                    return;
                case "DB":
                    this.localMac = action;
                    connectBt();
                    return;
                case "SV":
                    // Reports the mac from the last "JH" line, or "" if that mac was cleared by a
                    // reset.
                    onRfCommConnected(this.nowMac);
                    return;
                case "IB":
                    // The flag is set before the reset, so it survives it. Values collected after
                    // this line are the ones the next connection report carries.
                    this.connectPending = true;
                    resetState();
                    return;
                case "IA":
                    // Unlike "IB", this leaves connectPending as it was.
                    resetState();
                    if (this.callback != null) {
                        try {
                            this.callback.onBtDisconnected("", "");
                            return;
                        } catch (RemoteException e) {
                            Log.e("btopt", " remote Err");
                            return;
                        }
                    } else {
                        return;
                    }
                case "UU":
                    this.pendingCommands.add(action);
                    return;
                case "US":
                    // "US" is the only case that leaves the switch, and it reaches the clear below
                    // it.
                    break;
                case "SI":
                    onRfData(action);
                    return;
                default:
                    return;
            }
            this.pendingCommands.clear();
        }
    }

    private void onRfData(String rfHex) {
        if (!TextUtils.isEmpty(rfHex)) {
            // Without a callback the payload is dropped and not decoded.
            if (this.callback != null) {
                byte[] data = HexCodec.hexToBytes(rfHex);
                try {
                    this.callback.onGetData(data);
                    return;
                } catch (RemoteException e) {
                    Log.e("btopt", "onGetSerRfData Err");
                    return;
                }
            }
        }
    }

    /**
     * localMac and connectPending are not touched.
     */
    private void resetState() {
        this.uuid = "";
        this.nowMac = "";
        this.pendingCommands.clear();
    }

    /**
     * synchronized keeps the checks and the clearing of connectPending together. For a report,
     * connectPending must be set, nowMac non-empty and at least one pending command collected. If
     * a callback throws, the flag stays set, so the next triggering line tries again.
     */
    private synchronized void connectBt() {
        if (this.callback != null) {
            try {
                if (this.connectPending) {
                    if (!TextUtils.isEmpty(this.nowMac)) {
                        if (this.pendingCommands.size() > 0) {
                            String[] cmdArr = new String[this.pendingCommands.size()];
                            for (int i = 0; i < this.pendingCommands.size(); i++) {
                                cmdArr[i] = this.pendingCommands.get(i);
                            }
                            // onBtEvent is called before onBtConnected.
                            this.callback.onBtEvent();
                            this.callback.onBtConnected(this.nowMac, this.uuid, cmdArr, true);
                            this.connectPending = false;
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e("btopt", "onBtConnect RemoteException");
            }
        }
    }

    private void onRfCommConnected(String mac) {
        try {
            Log.i("btopt", " onRfCommConnected SUC! mNowMac:" + mac);
            if (this.callback != null) {
                // The uuid passed is the fixed text "def-uuid", not the stored uuid.
                this.callback.onRfcommConnected(mac, "def-uuid", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendDisconnect(String mac) {
        Log.i("btopt", " disconnectDev, ");
        try {
            // The mac argument does not affect the command; the same disconnect command is always
            // written.
            this.rfOutputStream.write(buildDisconnectCmd());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void scanNowBt() {
        Log.i("btopt", " toScanNowBt ");
        try {
            this.rfOutputStream.write(buildQueryCmd());
        } catch (Exception e) {
            Log.e("btopt", " toScanNowBt Err! ");
        }
    }

    public void breakRfComm() {
        Log.i("btopt", " toBreakRfComm, ");
        try {
            this.rfOutputStream.write(buildBreakCmd());
        } catch (Exception e) {
            Log.e("btopt", e.getMessage());
        }
    }

    /**
     * Every command is an ASCII text line ending in CR LF, built by encodeMessage.
     */
    private byte[] buildVersionCmd() {
        return encodeMessage("AT#VE\r\n");
    }

    private byte[] buildQueryCmd() {
        return encodeMessage("AT#QI\r\n");
    }

    private byte[] buildSendCmd(byte[] data) {
        // The payload bytes go into the command as text produced by HexCodec.bytesToHex.
        return encodeMessage("AT#SG" + HexCodec.bytesToHex(data, false) + "\r\n");
    }

    private byte[] buildBreakCmd() {
        return encodeMessage("AT#SH\r\n");
    }

    private byte[] buildConnectCmd(String mac, String uuid) {
        // The mac and the uuid are joined with no separator.
        return encodeMessage("AT#SP" + mac + uuid + "\r\n");
    }

    private byte[] buildDisconnectCmd() {
        return encodeMessage("AT#CD\r\n");
    }

    private byte[] encodeMessage(String str) {
        byte[] buff = null;
        Log.i("btopt", " -> msg:" + str);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            buff = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return buff;
    }
}
