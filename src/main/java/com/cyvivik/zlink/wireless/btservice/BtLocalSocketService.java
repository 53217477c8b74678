/*
 * Bridges a bound client to an RFCOMM link that another service manages. The link is reached
 * through a filesystem local socket, and the link's state is read from a content provider. A
 * client binds, registers a BtCallback, then calls connectRfcomm with a uuid, which sends
 * disconnect and connect commands as intents. Two content observers on the main looper react to
 * provider changes: mode 2 with rfcomm state 1 and a stored uuid opens the socket and starts a
 * ReadThread that forwards incoming bytes to the callback, and any other rfcomm state closes the
 * socket. The socket, its streams, the callback and deviceUuid are plain fields shared by the main
 * looper, binder threads and the reader thread.
 */
package com.cyvivik.zlink.wireless.btservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import wireless.BtCallback;
import wireless.BtOptService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BtLocalSocketService extends Service {
    /**
     * Each of these URIs is read by queryInt or queryString, which take the "_value" column of the
     * first row.
     */
    private static final  Uri   btStateUri    = Uri.parse("content://com.stt.sttprovider/moudle/Bluetooth/p");      //当前蓝牙模式
    private static final  Uri   phoneMacUri    = Uri.parse("content://com.stt.sttprovider/moudle/BtInfo/4");      //手机MAC
    private static final  Uri   deviceNameUri    = Uri.parse("content://com.stt.sttprovider/moudle/BtInfo/5");
    private static final  Uri   localMacUri    = Uri.parse("content://com.stt.sttprovider/moudle/BtInfo/9");    //本机MAC
    private static final  Uri   pairedDevicesUri    = Uri.parse("content://com.stt.sttprovider/moudle/BtInfo/0");//已配对设备列表
    private static final  Uri   rfStateUri    = Uri.parse("content://com.stt.sttprovider/moudle/BtInfo/a"); //BT连接rfcomm 状态
    /**
     * Holds the last list read by scanNow or closeSocket; it stays null when the provider value is
     * null or empty.
     */
    private String[] pairedDevices;
    /**
     * Stays null until registerCallback runs; every notification path checks it first and does
     * nothing without it.
     */
    BtCallback callback;
    private String logTag = "btopt";
    private LocalSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ReadThread readThread;

    public BtLocalSocketService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The resolver must be set before the observers are registered, because both register
        // methods do nothing while it is null.
        resolver = getContentResolver();
        registerModeObserver();
        registerRfObserver();
    }

    /**
     * Set only by the binder's connectRfcomm; the rfcomm observer and startSocket need it to be
     * non-empty before they report or open anything.
     */
    private String deviceUuid;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket field is not cleared here, and the reader thread is left to end on its own.
        if (socket != null) {
            try {
                Log.e(logTag, "localSocket close");
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        unregisterModeObserver();

        unregisterRfObserver();
    }

    private ContentResolver resolver = null;
    /**
     * Returns defaultValue when the resolver or uri is null, the cursor is null, there are no
     * rows, or any exception is thrown during the query or read.
     */
    private int queryInt(Uri uri, int defaultValue) {
        try {
            if(null!=resolver&&uri!=null){
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        defaultValue = cursor.getInt(cursor.getColumnIndex("_value"));
                    }
                    cursor.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
    /**
     * Works like queryInt, but falls back to null instead of a caller-supplied default.
     */
    private String queryString(Uri uri) {
        String value = null;
        try {
            if(null!=resolver&&uri!=null){
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        value = cursor.getString(cursor.getColumnIndex("_value"));
                    }
                    cursor.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Sending a command only requests the change; the outcome arrives later as a change on
     * rfStateUri, which rfObserver handles.
     */
    public void connectRfcomm() {
        sendCommand("ConnectRfcom");
    }

    public void disconnectRfcomm() {
        sendCommand("DisConnectRfcom");
    }
    public void disconnect() {
        sendCommand("DisConnect");
    }

    /**
     * Sends an explicit intent to a fixed component with the extras OEM and CMD. Any exception
     * from startService is only printed, so callers never learn whether delivery failed.
     */
    private void sendCommand(String command) {
        Log.e(logTag, "sendCmd: "+command);
        if (command == null) return;
        try {
            Intent intent = new Intent("com.goodocom.gocsdk.service.GocsdkService");
            intent.setComponent(new ComponentName("com.goodocom.gocsdk", "com.goodocom.gocsdk.service.GocsdkService"));
            intent.putExtra("OEM", "CarPlay");
            intent.putExtra("CMD", command);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ContentObserver modeObserver = null;
    public void registerModeObserver() {
        if (null != resolver && modeObserver == null) {
            // The handler on the main looper makes onChange run on the main thread, not on a
            // binder thread.
            modeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    int btState = getBtState();
                    Log.e(logTag, "onChange: " + btState);
                    // In mode 2 a scan is reported; in any other mode the callback, once set, gets
                    // the phone MAC and name.
                    if (btState == 2) scanNow();
                    else if (callback != null) try {
                        callback.onBtDisconnected(getPhoneMac(), getDeviceName());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            try {
                // Passing true also reports changes under descendant URIs of btStateUri.
                resolver.registerContentObserver(btStateUri, true, modeObserver);
            } catch (Exception e) {
                // Clearing the field on failure lets a later call to registerModeObserver try
                // again.
                modeObserver = null;
            }
        }
    }
    public int getBtState() {
        return queryInt(btStateUri, 0);
    }

    public void unregisterModeObserver() {
        if (null != resolver && null != modeObserver) {
            resolver.unregisterContentObserver(modeObserver);
            modeObserver = null;
        }
    }

    /**
     * Acts only when both socket and callback are set. It reports false with the paired list as a
     * single string, for example ["A","B"] becomes "[A, B]" and null becomes "null".
     */
    private void closeSocket() {
        Log.i(logTag, "toCloseLocalSocket: ");
        if (socket != null && callback != null) {
            try {
                socket.close();
                // Clearing the field makes the next startSocket create and connect a new socket.
                socket = null;
                phoneMac = getPhoneMac();
                pairedDevices = getPairedDevices();
                callback.onRfcommConnected(formatMac(phoneMac), Arrays.toString(pairedDevices), false);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the MAC, name and paired list fresh from the provider each time, then calls onBtEvent
     * before onBtConnected. The paired array passed on may be null.
     */
    private void scanNow() {
        Log.e(logTag, "toScanNowBt: "+callback);
        if (callback != null) {
            try {
                phoneMac = getPhoneMac();
                String deviceName = getDeviceName();
                pairedDevices = getPairedDevices();
                Log.e(logTag, "toScanNowBt: " + phoneMac + "--" + deviceName + "--" + Arrays.toString(pairedDevices));
                callback.onBtEvent();
                callback.onBtConnected(formatMac(phoneMac), deviceName, pairedDevices, false);
            } catch (RemoteException e) {
                // getMessage can be null, so a fixed text is logged instead.
                String err = e.getMessage() == null ? " err----unknow " : e.getMessage();
                Log.e(logTag, err);
            }
        }
    }

    private String phoneMac = "";

    /**
     * Opens the socket only when none exists, so a repeated rfcomm-up reuses an open connection
     * and only re-reports it.
     */
    private void startSocket() {
        if (callback != null) {
            try {
                if (socket == null) {
                    Log.e(logTag, "toStartLocalSocket: ");
                    socket = new LocalSocket();
                    // Uses the filesystem namespace; connect throws IOException when nothing is
                    // listening at that path.
                    socket.connect(new LocalSocketAddress("/dev/socket/goc_rfcom", LocalSocketAddress.Namespace.FILESYSTEM));
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                }
                // A reader still running on the open socket goes on reading; a new one starts only
                // when there is none, so no two readers share the input stream.
                if (readThread == null || !readThread.isAlive()) {
                    readThread = new ReadThread();
                    readThread.start();
                }

                phoneMac = getPhoneMac();
                Log.e(logTag, "serPhoneMac:" + phoneMac + "serUuid:" + deviceUuid);
                // Without a uuid from connectRfcomm() the reader still starts, but the callback is
                // never told the link is up.
                if (TextUtils.isEmpty(deviceUuid)) return;
                callback.onRfcommConnected(formatMac(phoneMac), deviceUuid, true);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed connect keeps no socket, so the next rfcomm-up connects again.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a bare hex MAC into colon-separated upper-case pairs, for example "a1b2c3d4e5f6"
     * becomes "A1:B2:C3:D4:E5:F6". Null, or fewer than 12 characters, gives "".
     */
    private String formatMac(String mac) {
        Log.i(logTag, " toHexMacStr, mac:" + mac);
        if (mac == null || mac.length() < 12) return "";
        StringBuffer sb = new StringBuffer();
        mac = mac.toUpperCase();
        for (int i = 0; i + 1 < mac.length(); i += 2) {
            sb.append(mac.substring(i, i + 2));
            if (i + 2 < mac.length()) sb.append(":");
        }
        return sb.toString();
    }

    private ContentObserver rfObserver = null;
    public void registerRfObserver() {
        if (null != resolver && rfObserver == null) {
            // Only state 1 in mode 2 leads anywhere near a socket. State 1 in any other mode, and
            // every other state, goes to closeSocket. State 1 in mode 2 with no uuid does nothing
            // at all.
            rfObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    int rfState = getRfState();
                    Log.e(logTag, "RfonChange: " + rfState);
                    if (rfState == 1 && getBtState() == 2) {
                        if (!TextUtils.isEmpty(deviceUuid)) startSocket();
                    } else closeSocket();
                }
            };
            try {
                resolver.registerContentObserver(rfStateUri, true, rfObserver);
            } catch (Exception e) {
                rfObserver = null;
            }
        }
    }
    public int getRfState() {
        return queryInt(rfStateUri, 0);
    }
    /**
     * Quietly drops the data when no connected socket exists. A null array throws
     * NullPointerException, which sendData catches.
     */
    public void sendToRfComm(byte[] bs) throws IOException {
        if (socket == null || !socket.isConnected()) {
            Log.e(logTag, "send2RfComm: return");
            return;
        }
        if (outputStream == null) return;
        // Larger payloads go out in slices of at most 100 bytes; for example, 250 bytes are
        // written as 100, 100 and 50.
        if (bs.length > 100) {
            int written = 0;
            int sliceLength = 100;

            while (written < bs.length) {
                if (bs.length - written < sliceLength) {
                    sliceLength = bs.length - written;
                }
                outputStream.write(bs, written, sliceLength);
                written += sliceLength;
                Log.e(logTag, " send2RfComm, offset:" + written);
            }
        } else {
            outputStream.write(bs);
            outputStream.flush();
            Log.e(logTag, "send2RfComm: " + Arrays.toString(bs));
        }
    }

    /**
     * Splits the provider string on "#", so "A#B" gives ["A","B"]; null or empty gives null, not
     * an empty array.
     */
    public String[] getPairedDevices() {
        String pairedDevices = queryString(pairedDevicesUri);
        if (pairedDevices == null || pairedDevices.isEmpty()) return null;
        return pairedDevices.split("#");
    }

    public String getPhoneMac() {
        return queryString(phoneMacUri);
    }

    public String getDeviceName() {
        return queryString(deviceNameUri);
    }

    public String getLocalMac(){
        return queryString(localMacUri);
    }

    public void unregisterRfObserver() {
        if (null != resolver && rfObserver != null) {
            resolver.unregisterContentObserver(rfObserver);
            rfObserver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(logTag, "onBind: ");
        // Each bind gets its own binder, but all binders work on this service's shared fields.
        return new CallbackBinder();
    }

    class CallbackBinder extends BtOptService.ApiStub{

        @Override
        public void scanNow() {
            int btState = getBtState();
            Log.e(logTag, "scanNowBt: "+btState);
            // Outside mode 2 the request is ignored, and the callback hears nothing.
            if (btState == 2) BtLocalSocketService.this.scanNow();
        }

        @Override
        public void enableAdapter() {

        }

        @Override
        public int makeDiscoverable() {
            return 0;
        }

        @Override
        public boolean disconnect(String address) {
            Log.e(logTag, "disConnectBt: ");
            BtLocalSocketService.this.disconnect();
            return false;
        }

        @Override
        public boolean connectRfcomm(String address, String uuid) {
            // The uuid is stored before the commands go out, so rfObserver finds it when the
            // rfcomm state changes. Disconnecting first drops any current link before a new one is
            // requested. Returning true only means the two commands were sent.
            deviceUuid = uuid;
            Log.e(logTag, "conRfCom: "+BtLocalSocketService.this.getRfState());
            BtLocalSocketService.this.disconnectRfcomm();
            BtLocalSocketService.this.connectRfcomm();
            return true;
        }

        @Override
        public boolean stopConnect() {
            Log.e(logTag, "breakRfCom: "+BtLocalSocketService.this.getRfState());
            // The socket itself is closed later, by rfObserver, once the provider reports the new
            // rfcomm state.
            BtLocalSocketService.this.disconnectRfcomm();
            return false;
        }

        @Override
        public boolean sendData(byte[] data) {
            Log.e(logTag, "writeRfComData: ");
            try {
                // Every failure, including a missing socket or null data, is only logged.
                sendToRfComm(data);
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }
            return false;
        }

        @Override
        public void registerCallback(BtCallback cb) {
            Log.e(logTag, "setCallBack: "+BtLocalSocketService.this.getBtState());
            // A new callback replaces the old one. In mode 2 it gets an immediate scan report, and
            // the current rfcomm link is dropped, so a following connectRfcomm starts from a down
            // state.
            callback = cb;
            if(BtLocalSocketService.this.getBtState()==2){
                BtLocalSocketService.this.scanNow();
                BtLocalSocketService.this.disconnectRfcomm();
            }
        }

        @Override
        public void setBtName(String name) {

        }

        @Override
        public String getLocalBtMac() {
            // Returns null when the provider has no value.
            String localMac = getLocalMac();
            Log.e(logTag, "getLocalBtMac: '" + localMac+"'");
            return localMac;
        }

        @Override
        public boolean getIfBtEnable() {
            Log.e(logTag, "getIfBtEnable: ");
            return true;
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {

        }
    }

    /**
     * Reads the socket in chunks of up to 1024 bytes and hands each chunk to the callback as an
     * array of exactly the bytes read. The thread ends on end of stream, an IOException, a
     * RemoteException from the callback, or stopRequested seen before the next read.
     */
    class ReadThread extends Thread {
        public boolean stopRequested = false;//线程状态
        private byte[] buf = new byte[1024];

        public void requestStop() {
            Log.i(logTag, " toExit, ");
            // The flag is checked only at the top of the loop, so it takes effect before the next
            // read starts.
            stopRequested = true;
            synchronized (inputStream) {
                inputStream.notifyAll();
            }
        }

        @Override
        public void run() {
            super.run();
            stopRequested = false;
            // With no connected socket the thread ends at once. startSocket then sees it as not
            // alive and starts a new one on its next call.
            if (socket == null || !socket.isConnected()) {
                Log.e(logTag, "read return");
                return;
            }

            //循环读取
            try {
                int count;
                do {
                    if (stopRequested) {
                        return;
                    }
                    //没有数据阻塞
                    count = 0;
                    if (null != inputStream) {
                        // Blocks until data arrives; it returns -1 at end of stream, which ends
                        // the loop.
                        count = inputStream.read(buf);
                    }
                    if (count > 0) {
                        //收到数据
                        byte[] targetData = new byte[count];
                        System.arraycopy(buf, 0, targetData, 0, count);
                        // Data that arrives while no callback is registered is dropped.
                        if (callback != null) {
                            Log.e(logTag, "targetData:" + Arrays.toString(targetData));
                            callback.onGetData(targetData);
                        }
                    }
                } while (count != -1);
                Log.i(logTag, " bt read data return -1, ins break.");
            } catch (IOException e1) {
                Log.e(logTag, "run: " + e1.getMessage() + "--" + e1.getLocalizedMessage());
                e1.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
