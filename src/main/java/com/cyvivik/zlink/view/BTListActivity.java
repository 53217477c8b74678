/*
 * Runs the Bluetooth settings screen: one list of paired devices read from BondedDeviceStore, one
 * list of found devices that starts empty, a power toggle, a discoverable button with a seconds
 * countdown, and a search button. onCreate registers the scan listener, then calls findViews,
 * initAdapters, initListeners, refreshView and startCountdown in that order, because each step
 * uses fields set by the one before it. The discoverable deadline is kept in the GlobalDataManager
 * singleton, so the countdown shared by this screen and the listener reads the same value. A long
 * press removes a paired record from the store's map, saves the map, and removes the row.
 */
package com.cyvivik.zlink.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.DialogUtil;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.main.core.wireless.BondedDeviceStore;
import wireless.WirelessManager;
import wireless.WirelessManager.LocalBtDev;

import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.adapter.BtDeviceAdapter;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.base.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

public class BTListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in initAdapters from getDefaultAdapter; onClick checks it for null before use.
     */
    private BluetoothAdapter bluetoothAdapter;

    private ListView pairedListView;
    private ListView foundListView;
    private TextView switchBtView;
    private TextView canBeFoundView;
    private TextView searchView;

    private BtDeviceAdapter pairedAdapter;
    /**
     * The same list object is handed to pairedAdapter, so removing from it and then calling
     * notifyDataSetChanged updates the list view.
     */
    private ArrayList<LocalBtDev> pairedDevices;

    private BtDeviceAdapter foundAdapter;
    private ArrayList<LocalBtDev> foundDevices;

    /**
     * Set by the click listener shared by both lists, taken from the tapped row's view holder.
     */
    private LocalBtDev selectedDevice;

    /**
     * handler is created in onCreate with no looper argument, so it runs on the UI thread and its
     * countdown may touch views; subHandler runs on a separate HandlerThread.
     */
    private Handler handler;
    private Handler subHandler;


    /**
     * The dialog is dismissed only when it exists and is showing.
     */
    private void dismissGlobalDialog() {
        if (GlobalDataManager.getInstance().dialog != null && GlobalDataManager.getInstance().dialog.isShowing()) {
            GlobalDataManager.getInstance().dialog.dismiss();
        }
    }

    /**
     * Reloads the store first, then turns each map entry (key = address, value = name) into a
     * LocalBtDev in keySet order; an empty map gives an empty list.
     */
    private ArrayList<LocalBtDev> loadPairedDevices() {
        BondedDeviceStore.getInstance().loadBondedDevices();
        ArrayList<LocalBtDev> pairedDevices = new ArrayList<>();
        Map<String, String> bondDevices = BondedDeviceStore.bondedDevices;
        for(String bondDeviceMac : bondDevices.keySet()){
            LocalBtDev btDev = new LocalBtDev();
            btDev.setAddress(bondDeviceMac);
            btDev.setName(bondDevices.get(bondDeviceMac));
            pairedDevices.add(btDev);
        }
        return pairedDevices;
    }

    @SuppressLint("MissingPermission")
    private void initAdapters() {
        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = loadPairedDevices();
        pairedAdapter = new BtDeviceAdapter(this,pairedDevices);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        foundDevices = new ArrayList<>();
        foundAdapter = new BtDeviceAdapter(this,foundDevices);
        foundListView.setAdapter(foundAdapter);
        foundListView.setOnItemClickListener(itemClickListener);
        // Background looper for subHandler; onDestroy clears its queue.
        HandlerThread subThread = new HandlerThread("subThread");
        subThread.start();
        subHandler = new Handler(subThread.getLooper());
    }

    private void initListeners() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        switchBtView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        canBeFoundView.setOnClickListener(this);
        pairedListView.setOnItemLongClickListener(itemLongClickListener);
    }

    private void findViews() {
        pairedListView = (ListView) findViewById(R.id.lvVerifyBT);
        foundListView = (ListView) findViewById(R.id.lvFoundBT);
        switchBtView = (TextView) findViewById(R.id.tv_switchBTState);
        canBeFoundView = (TextView) findViewById(R.id.tv_bt_can_be_found);
        searchView = (TextView) findViewById(R.id.tv_search_bt);
    }

    /**
     * Only STATE_ON and STATE_OFF change the views. enable() and disable() return before the
     * change finishes, so a call right after them can see a TURNING state and leave the label and
     * enabled flags as they were.
     */
    private void refreshView() {
        int state = bluetoothAdapter.getState();
        AppLog.logInfoMessage("BTListActivity", "refreshView=========BTState: " + state);
        switch (state) {
            case BluetoothAdapter.STATE_ON -> {
                switchBtView.setText("BT(ON)");
                searchView.setEnabled(true);
                canBeFoundView.setEnabled(true);
            }
            case BluetoothAdapter.STATE_OFF -> {
                switchBtView.setText("BT(OFF)");
                searchView.setEnabled(false);
                canBeFoundView.setEnabled(false);
            }
            default -> {}
        }
    }

    /**
     * Each run reads the shared deadline, shows the whole seconds left, and reposts itself after
     * 1000 ms while the deadline is still ahead. For example, if the deadline is 4500 ms after the
     * first post, the runs show 3, 2, 1 and 0, and the run at 5500 ms stops without resetting the
     * label.
     */
    private void startCountdown() {
        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                long deadline = GlobalDataManager.getInstance().getDeadline();
                long nowTime = System.currentTimeMillis();
                if (deadline > nowTime) {
                    int second = (int)((deadline - System.currentTimeMillis())/1000);
                    canBeFoundView.setText("beFound-"+second);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Position and device are captured at press time. On confirm the address is removed from the
     * store map, the whole map is saved, and the row is removed. Returning true consumes the long
     * press, so no item click follows it.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LocalBtDev localBtDev = pairedDevices.get(position);
            DialogUtil.showDialog(DialogUtil.createConfirmDialogWithListener(BTListActivity.this, "确定删除该条记录么？", new DialogUtil.ConfirmListener() {
                @Override
                public void onConfirm() {
                    BondedDeviceStore.bondedDevices.remove(localBtDev.getAddress());
                    ConfigManager.saveBtDevices(BondedDeviceStore.bondedDevices);
                    pairedDevices.remove(position);
                    pairedAdapter.notifyDataSetChanged();
                }
            }));
            AppLog.logInfoMessage("BTListActivity", "confirmDialog is showing...");
            return true;
        }
    };

    /**
     * The device comes from the view's tag holder, not from a list by position, so one listener
     * works for both lists.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLog.logInfoMessage("BTListActivity", "========BTOnItemClickListener  onItemClick position: " + position);
            BtDeviceAdapter.BtDeviceViewHolder holder = (BtDeviceAdapter.BtDeviceViewHolder) view.getTag();
            selectedDevice = holder.device;
        }
    };

    WirelessManager.ScanListener btListener = new WirelessManager.ScanListener() {
        @Override
        public void onBtDisconnected() {
            // The dismissal is posted to the UI thread of whichever activity is current, which
            // need not be this one; if there is none, nothing is dismissed.
            Activity topActivity = AppApplication.getCurrentActivity();
            AppLog.logInfoMessage("BTListActivity", " onBtDisconnect, activity:" + topActivity);
            if (topActivity != null) {
                topActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissGlobalDialog();
                    }
                });
            }
        }

        @Override
        public void onDiscoverable(int second) {
            // Stores the value in the shared singleton, then starts a countdown that reads it
            // back.
            GlobalDataManager.getInstance().setDeadline(second);
            startCountdown();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_switchBTState:
                // The switch turns the adapter off while it is on, and on otherwise.
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                    refreshView();
                }
                break;
            // A discoverable request is sent only when the label equals that exact text (case
            // ignored); while the label shows "beFound-N" a tap does nothing.
            case R.id.tv_bt_can_be_found:
                String label = ((TextView)v).getText().toString();
                if ("开放检测".equalsIgnoreCase(label)) {
                    WirelessManager.getInstance().requestDiscoverable(300);
                }
                break;
            case R.id.tv_search_bt:
                String searchLabel = ((TextView)v).getText().toString();
                if ("search".equalsIgnoreCase(searchLabel) && bluetoothAdapter != null) {
                    bluetoothAdapter.enable();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕适配布局
        addScaleViewId(R.id.fl_root_view);
        addScaleViewId(R.id.ll_title);
        addScaleViewId(R.id.ll_back);
        addScaleViewId(R.id.tv_back);
        addScaleViewId(R.id.iv_back);
        addScaleViewId(R.id.iv_logo);
        addScaleViewId(R.id.tv_title);
        addScaleViewId(R.id.llContent);

        setContentView(R.layout.activity_btlist);
        // The listener goes to the shared WirelessManager before the views exist.
        WirelessManager.getInstance().setScanListener(btListener);

        findViews();
        initAdapters();
        initListeners();
        refreshView();
        // Because the deadline lives in the singleton, a countdown still running from an earlier
        // visit resumes here.
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are cleared so the countdown does not keep reposting against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        subHandler.removeCallbacksAndMessages(null);
    }

}
