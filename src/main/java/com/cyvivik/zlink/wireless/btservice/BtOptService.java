/*
 * Runs as a bound Android service that connects a remote client callback to an external Bluetooth
 * service and to one RFCOMM data socket. onCreate enables the adapter, registers a receiver for
 * the Bluetooth report broadcast and binds the external service, whose binder becomes btService.
 * Clients bind, get a BtServiceStub and register a BtCallback, which then gets connect,
 * disconnect, RFCOMM and pairing events built from btService queries. connectRfcomm opens the
 * socket, and a ReadThread forwards incoming bytes to the callback, while sendData writes to the
 * socket's output stream. The callback, the current device mac and name, and the throttle
 * timestamps are shared between binder calls, the receiver and the read thread.
 */
package com.cyvivik.zlink.wireless.btservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import vendor.bt.remote.BtRemoteService;
import app.auth.ContextUtils;
import wireless.BtCallback;
import app.bt.common.wireless.IBtOptService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BtOptService extends Service {
    BluetoothAdapter btAdapter = null;
    /**
     * Output stream of the open RFCOMM socket; null means nothing is connected, and sendData then
     * only logs.
     */
    OutputStream rfcommOutput;
    BluetoothSocket rfcommSocket;
    Context appContext;
    BtCallback callback;
    ReadThread readThread;

    /**
     * Static, so the setting applies to every instance; when true, payloads over 100 bytes are
     * written in 100-byte pieces.
     */
    public static boolean chunkedWrite = false;

    /**
     * Guards lastSendTime and connWindowEnd, which are changed both from the receiver and through
     * sendNowInfo.
     */
    Object stateLock = new Object();

    private BtRemoteService btService = null;
    private Boolean connLock = true;//lock
    private String nowMac;
    private String nowName;

    /**
     * Earliest time at which sendNowInfo may report complete device info again; set to now plus 20
     * s after each report, and reset to now on disconnect so a reconnect reports at once.
     */
    long lastSendTime = 0;
    /**
     * End of the window during which a second RFCOMM-connected event is ignored; set to now plus
     * 120 s after a report and to now on disconnect.
     */
    long connWindowEnd = 0;

    /**
     * Last connect_state seen in a report broadcast, so a disconnect is passed to the callback
     * only when the state changes.
     */
    int lastConnState = -1;

    /**
     * class stub
     */
    class BtServiceStub extends IBtOptService.ApiStub {
        /**
         * Passes the mac to disconnectDevice and always returns false, whatever happened.
         */
        @Override
        public boolean disconnect(String mac) throws RemoteException {
            Log.i("btopt", " disConnectBt," +
                    "=========================================== ");
            disconnectDevice(mac);
            return false;
        }

        /**
         * The boolean result of connRfComm is dropped; success or failure reaches the client only
         * through callback events.
         */
        @Override
        public boolean connectRfcomm(String mac, String uuid) throws RemoteException {
            Log.i("btopt", " TO conRfCom, ");
            connRfComm(mac, uuid);
            return false;
        }

        @Override
        public boolean getIfBtEnable() throws RemoteException {
            Log.i("btopt", " getIfBtEnable, ");
            return true;
        }

        /**
         * Reads the local address from the system setting "BTAddr" and formats it with toHexMac,
         * so a missing value or one shorter than 12 characters yields "".
         */
        @Override
        public String getLocalBtMac() throws RemoteException {
            String mac = Settings.System.getString(appContext.getContentResolver(), "BTAddr");
            Log.i("btopt", " getLocalBtMac, mac:" + mac);
            String ret = toHexMac(mac);
            Log.i("btopt", " getLocalBtMac, ret:" + ret);
            return ret;
        }

        /**
         * Reporting right after storing the callback lets a client that registers while a device
         * is already connected get its info without waiting for a broadcast.
         */
        @Override
        public void registerCallback(BtCallback cb) throws RemoteException {
            Log.i("btopt", "setCallBack");
            callback = cb;
            scanNowBt();//actively send now bt info
        }

        /**
         * Forwards the request string unchanged to the external service; it does nothing when that
         * service is not bound.
         */
        @Override
        public void setBtName(String request) throws RemoteException {
            if (null != btService) {
                try {
                    btService.sendRequest(request);
                } catch (RemoteException e) {
                    Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
                }
            }
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        @Override
        public void enableAdapter() throws RemoteException {
        }

        @Override
        public void scanNow() throws RemoteException {
            scanNowBt();
        }

        @Override
        public boolean stopConnect() throws RemoteException {
            resetRfComm();
            return false;
        }

        /**
         * Only reports 30 to the callback and returns 0; the adapter is not touched here.
         */
        @Override
        public int makeDiscoverable() throws RemoteException {
            callback.onDiscoverable(30);
            return 0;
        }

        /**
         * Any failure, not only an IOException, tears down the socket, stream and read thread so
         * the next connectRfcomm starts fresh.
         */
        @Override

        public boolean sendData(byte[] data) throws RemoteException {
            try {
                BtOptService.this.sendData(data);
            } catch (Exception e) {
                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
                resetRfComm();
            }
            return false;
        }

    }

    /**
     * btservice interface
     */
    private ServiceConnection serviceConn = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            btService = null;
        }

        // Stores the binder, asks the external service to refresh its state, then reports the
        // current device if one is already connected (state 1 or more), with jConn false.
        public void onServiceConnected(ComponentName name, IBinder service) {
            btService = BtRemoteService.BtRemoteServiceStub.asInterface(service);
            try {
                btService.refreshState();
            } catch (Exception e) {
                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
            }

            //scan now bt info
            if (btService != null) {

                try {
                    synchronized (connLock) {
                        if (btService.getConnectState() >= 1) {
                            sendNowInfo(false);
                        }
                    }
                } catch (Exception e) {
                    Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
                }
            }
        }
    };

    /**
     * bt broadCast receiver
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("btopt", " Receive :" + ContextUtils.describeIntentExtras(intent));

            // -100 marks a missing extra; it is below 1, so it counts as disconnected, but this
            // branch only runs when hasExtra confirms the key.
            int connState = intent.getIntExtra("connect_state", -100);
            String action = intent.getAction();
            try {
                if ("com.microntek.bt.report".equalsIgnoreCase(action)) {

                    // Receiving the device's UUID list can make the info complete, so it is sent
                    // again.
                    if (intent.hasExtra("phone_uuids")) {
                        sendNowInfo(true);
                    }

                    if (intent.hasExtra("connect_state")) {

                        //disconnected notify
                        if (null != callback && connState < 1) {
                            try {

                                if (lastConnState != connState) {
                                    Log.i("btopt", " BT DISCONNECTED ");
                                    callback.onBtDisconnected(nowMac, nowName);
                                }

                                //close outs, thread, socket of the current device
                                if (nowMac != null && readThread != null) {
                                    // Resets the socket only if the read thread belongs to the
                                    // device that dropped; the thread clears its mac to "" on
                                    // exit, so a finished thread never matches.
                                    if (nowMac.equalsIgnoreCase(readThread.mac)) {
                                        resetRfComm();
                                    }
                                }

                            } catch (RemoteException e) {
                                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
                            }

                            // Both timestamps move to now, so the next connect and the next RFCOMM
                            // success are reported without waiting out an old window.
                            synchronized (stateLock) {
                                lastSendTime = System.currentTimeMillis();
                                connWindowEnd = System.currentTimeMillis();
                            }
                        }


                        //connected...
                        if (connState >= 1) {
                            sendNowInfo(true);
                        }

                        // Updated after the disconnect check so that check compares against the
                        // previous broadcast.
                        lastConnState = connState;
                    }

                    if (intent.hasExtra("spp_state")) {
                        synchronized (stateLock) {
                            int sppState = intent.getIntExtra("spp_state", -100);
                            // Example: a success reported at time T sets connWindowEnd to
                            // T+120000, so further state-2 broadcasts before T+120000 are only
                            // logged.
                            boolean outOfWindow = System.currentTimeMillis() >= connWindowEnd;
                            if (!outOfWindow) {
                                Log.i("btopt", " rfcomm-conn in-20s ");
                            }
                            if (sppState == 2 && outOfWindow && null != callback) {
                                Log.i("btopt", " Rfcomm connect SUC! ");
                                // The uuid string here is fixed as "def-uuid" because the
                                // broadcast carries none.
                                callback.onRfcommConnected(nowMac, "def-uuid", true);
                                connWindowEnd = System.currentTimeMillis() + 120000L;
                            }
                        }
                    }

                    if (intent.hasExtra("bt_pair")) {
                        boolean pair = intent.getBooleanExtra("bt_pair", false);
                        if (pair && null != callback) {
                            callback.onBtEvent();
                        }
                    }

                }
            } catch (Exception e) {
                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
            }
        }
    };


    /**
     * @desc: disconnect device
     */
    private void disconnectDevice(String mac) {
        Log.i("btopt", " disconnectDev, mac:" + mac);

        if (null != btService) {
            try {
                if (TextUtils.isEmpty(mac)) {
                    String[] uuids = getNowBtUuids();
                    if (!ContextUtils.checkUuidMatch(uuids)) {
                        return;
                    }

                    mac = getNowBtMac();
                }


                if (TextUtils.isEmpty(mac)) {
                    Log.i("btopt", "now bt mac empty!! Err");
                    return;
                }

                Log.i("btopt", " btInterface.disconnectBT, mac:" + mac.replace(":", ""));

            } catch (RemoteException e) {
                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
            }
        }
    }

    /**
     * @desc: start read thread
     */
    private void startReadThread(String mac, InputStream ois, BtCallback btCallback) {
        if (readThread != null) {
            readThread.stopRead();
        }

        readThread = new ReadThread(mac, ois, btCallback);
        readThread.start();
    }

    /**
     * @desc: send now bt info to the callback
     * if just-now connected, then true,else false
     */
    private void sendNowInfo(boolean jConn) {
        Log.i("btopt", " sendBtNowInfo, connJustNow:" + jConn);

        try {
            if (null != callback && null != btService) {
                // Also refreshes nowMac and nowName, which later disconnect events and the RFCOMM
                // callback use.
                nowMac = getNowBtMac();
                nowName = btService.getNowDeviceName();

                String[] uuids = getNowBtUuids();

                Log.i("btopt", " sendBtNowInfo, get uuids:" + Arrays.toString(uuids));
                Log.i("btopt", " sendBtNowInfo, mNowMac:" + nowMac);
                Log.i("btopt", " sendBtNowInfo, mNowName:" + nowName);


                if (null == uuids || uuids.length == 0 || TextUtils.isEmpty(nowMac)) {
                    callback.onBtConnected(nowMac, nowName, uuids, jConn);
                    Log.i("btopt", " bt-info not-full-to-carplay, just notify ....");
                    return;
                }

                // Example: a report at time T sets lastSendTime to T+20000; a second UUID
                // broadcast at T+5000 is only logged, unless a disconnect in between reset
                // lastSendTime to its own time.
                boolean send = (System.currentTimeMillis() >= lastSendTime);
                if (send) {
                    callback.onBtConnected(nowMac, nowName, uuids, jConn);
                    lastSendTime = System.currentTimeMillis() + 1000 * 20;
                } else {
                    Log.i("btopt", " UUIDS broadCast," +
                            " CONNECT STATE already send in-20s");
                }

            } else {
                Log.e("btopt", "sendBtNowInfo err, cb:"
                        + callback + ", intface:" + btService);
            }
        } catch (RemoteException e) {
            Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
        }
    }


    /**
     * Turns 12 hex digits into colon pairs, for example "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6".
     * Null or fewer than 12 characters gives "", and with an odd length the last character is
     * dropped because a pair needs two characters.
     */
    private String toHexMac(String macSr) {
        Log.i("btopt", " toHexMacStr, mac:" + macSr);

        if (null == macSr || macSr.length() < 12) {
            return "";
        }

        macSr = macSr.toUpperCase();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i + 1 < macSr.length(); ) {
            sb.append(macSr.substring(i, i + 2));

            if (i + 2 < macSr.length()) {
                sb.append(":");
            }

            i = i + 2;
        }

        return sb.toString();
    }


    private String getNowBtMac() throws RemoteException {
        // Twelve digits, leading zeros kept.
        String mac = String.format("%012x", btService.getNowDeviceAddress());
        mac = toHexMac(mac);
        Log.i("btopt", " getNowMac :[" + mac + "]");
        return mac;
    }

    /**
     * Returns null, not an empty array, when the service gives no list or an empty one; callers
     * treat both as incomplete info. Colons are removed from each entry.
     */
    private String[] getNowBtUuids() throws RemoteException {
        List<String> uuidList = btService.getNowDeviceUuids();

        Log.i("btopt", " getNowDevUuids , mUuids "
                + (uuidList == null ? "null" : ("len:" + uuidList.size())));

        String[] uuids = null;

        if (null != uuidList && uuidList.size() > 0) {

            uuids = new String[uuidList.size()];
            uuidList.toArray(uuids);
            for (int i = 0; i < uuids.length; i++) {
                uuids[i] = uuids[i].replace(":", "");
            }
        }

        return uuids;
    }

    /**
     * @desc: send now bt info if a device is connected
     */
    private void scanNowBt() {
        Log.i("btopt", " scanNowBt, ");

        try {
            if (btService != null) {
                byte nowState = btService.getConnectState();
                synchronized (connLock) {
                    if (nowState >= 1) {
                        sendNowInfo(false);
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("btopt", "scanNowBt Err!");
        }
    }


    /**
     * Closes the output stream, stops the reader, then closes the socket; an exception at any step
     * skips the remaining steps and is only logged.
     */
    public void resetRfComm() {
        Log.i("btopt", " RESET-RfComm------ ");
        try {
            if (rfcommOutput != null) {
                rfcommOutput.close();
                rfcommOutput = null;
            }

            if (readThread != null) {
                readThread.stopRead();
                readThread = null;
            }

            // The socket is closed and cleared only while it reports itself connected.
            if (rfcommSocket != null && rfcommSocket.isConnected()) {
                rfcommSocket.close();
                rfcommSocket = null;
            }

        } catch (Exception e) {
            Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
        }
    }

    /**
     * @desc: send msg to rfcomm
     */
    public void sendData(byte[] data) throws IOException {
        Log.i("btopt", " send, len:" + data.length);

        if (rfcommOutput != null) {
            if (data.length > 100 && chunkedWrite) {
                int offset = 0;
                while (offset < data.length) {
                    int len = 100;

                    if ((data.length - offset) < len) {
                        len = data.length - offset;
                    }

                    rfcommOutput.write(data, offset, len);
                    offset += len;

                    Log.i("btopt", " send2RfComm, offset:" + offset);
                }
            } else {
                rfcommOutput.write(data);
            }
        } else {
            Log.i("btopt", " send2RfComm, btRfOus_null:" + (rfcommOutput == null));
        }


    }


    /**
     * read bt msg thread,
     */
    class ReadThread extends Thread {
        /**
         * Checked only between reads, so a read that is blocked keeps the thread running until the
         * stream returns data, returns -1 or throws.
         */
        public boolean isStop = false;//sign for exit
        private byte[] buffer = new byte[1024];
        InputStream ins;
        BtCallback cb;
        String mac;

        ReadThread(String mac, InputStream is, BtCallback callback) {
            this.mac = mac;
            ins = is;
            cb = callback;
        }

        /**
         * Sets the exit flag and wakes any waiters on the stream's monitor; a blocked read itself
         * does not end because of this call.
         */
        public void stopRead() {
            Log.i("btopt", " toExit, ");
            this.isStop = true;

            synchronized (ins) {
                ins.notifyAll();
            }
        }

        @Override
        public void run() {
            super.run();
            Log.i("btopt", " =================== bt read data start.");
            isStop = false;
            try {

                while (!isStop) {
                    int len = ins.read(buffer);
                    Log.i("btopt", " read len:" + len);
                    if (len > 0) {
                        // A fresh copy is passed because buffer is reused on the next read and
                        // would otherwise be overwritten while the client handles the data.
                        byte[] data = new byte[len];

                        System.arraycopy(buffer, 0, data, 0, len);

                        if (null != cb) {
                            try {
                                cb.onGetData(data);
                            } catch (RemoteException e) {
                                Log.e("btopt", e.getMessage() == null ? " err----unknow " : e.getMessage());
                            }
                        }
                    }

                    // End of stream stops the loop; a read of 0 bytes does nothing and loops
                    // again.
                    if (len == -1) {
                        Log.i("btopt", " bt read data return -1, ins break.");
                        break;
                    }
                }

                // Clearing mac stops a later disconnect broadcast from matching this finished
                // thread; the stream is closed only on a normal exit, not after an IOException.
                mac = "";
                ins.close();

            } catch (IOException e1) {
                Log.e("btopt", e1.getMessage() == null ? " err----unknow " : e1.getMessage());
            }

            Log.i("btopt", " =================== bt read data end.");
        }
    }


    /**
     * @desc: conn device by rfcomm UUID
     */
    public boolean connRfComm(String mac, String uuid) {
        Log.i("btopt", " connRfComm, mac:" + mac + ",uuid:" + uuid);
        BluetoothDevice device = btAdapter.getRemoteDevice(mac);


        try {
            if (rfcommSocket != null && rfcommSocket.isConnected()) {
                Log.i("btopt", " BT-SOCKET already-connected, call-back!");
                if (null != callback) {
                    try {
                        callback.onRfcommConnected(mac, uuid, true);
                    } catch (RemoteException e) {
                        Log.e("btopt", e.getMessage());
                    }
                }
                return true;
            }

            rfcommSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            // Looks up a no-argument method by this name on the socket's runtime class through
            // reflection; if it is absent, or the call fails, the exception lands in the catch
            // below, which resets and returns false.
            Method connectMethod = rfcommSocket.getClass().getMethod("connectRfcom");
            connectMethod.invoke(rfcommSocket);

        } catch (Exception e) {

            Log.i("btopt", " connRfCommDev, createRfErr... ");

            if (e.getMessage() == null) {
                Log.e("btopt", " err----unknow ");
            } else {
                Log.e("btopt", e.getMessage());
            }

            resetRfComm();
            return false;
        }


        try {

            Log.i("btopt", " get ins ous start.");
            InputStream ins = rfcommSocket.getInputStream();
            rfcommOutput = rfcommSocket.getOutputStream();

            if (ins != null && rfcommOutput != null) {
                Log.i("btopt", " get ins ous end.");

                // The read thread gets the callback as it is now; a callback registered later does
                // not reach this thread.
                startReadThread(mac, ins, callback);
                return true;
            } else {
                Log.i("btopt", " connRfCommDev, ERR mBtRfCommIns or Outs is null ===============================");
                return false;
            }

        } catch (Exception e) {


            if (e.getMessage() == null) {
                Log.e("btopt", " err----unknow ");
            } else {
                Log.e("btopt", e.getMessage());
            }

            resetRfComm();
            return false;
        }
    }

    /**
     * @desc: bind BT Service
     */
    void bindBtService() {
        Log.i("btopt", " start, to bind HCT service.");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("android.microntek.mtcser",
                "android.microntek.mtcser.BlueToothService"));
        getApplicationContext().bindService(intent, serviceConn, BIND_AUTO_CREATE);
    }

    void unbindBtService() {
        getApplicationContext().unbindService(serviceConn);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("btopt", " onBind, ");
        return new BtServiceStub();
    }

    /**************************************************************
     * onCreate
     */
    public void onCreate() {
        super.onCreate();

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.enable();
        appContext = getApplicationContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microntek.bt.report");//bt status
        intentFilter.addAction("com.microntek.obd");//obd data
        registerReceiver(stateReceiver, intentFilter);
        bindBtService();

    }

    /**
     * Unbinds and unregisters but leaves any RFCOMM socket and read thread as they are.
     */
    public void onDestroy() {
        super.onDestroy();
        unbindBtService();
        unregisterReceiver(stateReceiver);
    }


}
