/*
 * Singleton that links a WirelessManager to the LogicManager API in both directions. init must run
 * first: it keeps the context, initializes the manager and registers this object as its listener,
 * and any later init is ignored until release clears the context. The manager's callbacks forward
 * connection results, incoming bytes and access point details to the API, while sendData and
 * startBt pass requests back to the manager.
 */
package com.cyvivik.zlink.deamonservice.wireless;

import android.content.Context;
import android.util.Log;

import deamon.client.LogicManager;
import app.config.GlobalDataManager;
import app.util.AppUtils;
import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.deamonservice.listener.ListenerMarker;
import wireless.WirelessManager;

public class WirelessTaskDealer implements ListenerMarker, WirelessManager.BtListener {
    private static WirelessTaskDealer INSTANCE = new WirelessTaskDealer();

    private WirelessManager btManager;
    private Context context;

    private WirelessTaskDealer() {
        //空构造函数
    }

    public static WirelessTaskDealer getInstance() {
        return INSTANCE;
    }

    @Override
    public void onBtEvent() {
        LogicManager.getInstance(context).getApi().resume();
    }

    public void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context;
        btManager = WirelessManager.getInstance();
        btManager.init(context);
        btManager.setListener(this);
    }

    @Override
    public void onConnectionChanged(boolean success, String deviceId) {
        AppLog.logInfoMessage("WirelessTaskDealer", " onBtConn, suc:" + success);
        // On success the local mac must be non-empty. If it is null or empty, the API gets neither
        // the mac nor the connected notice, and a toast is shown instead.
        if (success) {
            String localBtMac = btManager.getLocalBtMac();
            Log.i("WirelessTaskDealer", "localMac: " + localBtMac);
            if (localBtMac != null && localBtMac.length() > 0) {
                // The mac string goes out before sendBtConnected.
                LogicManager.getInstance(context).getApi().sendString(localBtMac);
                LogicManager.getInstance(context).getApi().sendBtConnected();
            } else {
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), "Local BT mac empty !");
                Log.e("WirelessTaskDealer", "Local BT mac empty !");
            }
        } else {
            // A failed connection resets the API instead.
            LogicManager.getInstance(context).getApi().reset();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        AppLog.logInfoMessage("WirelessTaskDealer", " onGetRfCommData, data size is :" + data.length);
        LogicManager.getInstance(context).getApi().writeData(data);
    }

    @Override
    public void onApStarted() {
        Log.i("WT", " onApReady, ");
        String ssid = btManager.getApSsid();
        String password = btManager.getApPassword();
        LogicManager.getInstance(context).getApi().sendApInfo(ssid, password);
    }

    /**
     * Any exception from the manager is logged and not rethrown, including the
     * NullPointerException raised when this is called before init while btManager is still null.
     */
    public void sendData(byte[] data) {
        try {
            btManager.sendData(data);
        } catch (Exception e) {
            AppLog.logException("WirelessTaskDealer", e);
        }
    }

    /**
     * btManager is kept after deInit; clearing the context is what lets a later init run again and
     * fetch the manager afresh.
     */
    public void release() {
        if (btManager != null) {
            btManager.deInit();
        }
        this.context = null;
    }

    /**
     * Needs init first, because btManager is used here without a null check.
     */
    public void startBt() {
        btManager.disconnectTargetBtDev();
    }
}
