/*
 * Runs as a bound Android service that lets a client drive Bluetooth through ApiBinder and get
 * results back through one registered BtCallback. connectRfComm opens a single RFCOMM socket
 * shared by every binder, startReadThread forwards incoming bytes to the callback, sendToRfComm
 * writes to the same socket, and resetSocket or breakRfComm tear it down. BluetoothEventReceiver
 * turns system broadcasts into connect and disconnect callbacks; a device with no cached UUIDs is
 * held in pendingUuidMac until an SDP fetch ends and reportConnectedDevices runs again. Dropping a
 * device goes through profile proxies and a reflective disconnect call. onCreate sets adapter and
 * registers the receiver, so it must run before any binder call.
 */
package com.cyvivik.zlink.wireless.btservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import wireless.BtCallback;
import wireless.BtOptService;
import app.util.AppUtils;
import common.base.tools.reflect.ReflectionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙相关接口服务.
 */
public class BtRawApiService extends Service {
	BluetoothAdapter adapter;
	/**
	 * The single RFCOMM link shared by every binder and the reader thread; connectRfComm reuses it
	 * while it is still connected.
	 */
	BluetoothSocket socket;
	Context         appContext;
	BtCallback      callback;
	BluetoothEventReceiver receiver = new BluetoothEventReceiver();
	//服务组件;
	BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			List<BluetoothDevice> allConnectedDevice = proxy.getConnectedDevices();
			Log.i("btopt"," onServiceConnected, profile:"+profile+"-dev_size:"+allConnectedDevice.size());
			if (allConnectedDevice != null && allConnectedDevice.size() > 0) {
				Iterator<BluetoothDevice> it = allConnectedDevice.iterator();
				while (it.hasNext()) {
					BluetoothDevice dev = it.next();
					Log.i("btopt"," onServiceConnected, dev: "+dev.getName()+"-"+dev.getAddress());
					if (profile == BluetoothProfile.HEADSET_CLIENT || profile == BluetoothProfile.A2DP_SINK) {
						Log.i("btopt", " dev.getAddress() != null "+(dev.getAddress() != null)+
								", toDisconnectDev != null： "+(toDisconnectDevice != null));
						if (dev.getAddress() != null
								&& toDisconnectDevice != null) {
							Log.i("btopt", " onServiceConnected, cachedBt:"+toDisconnectDevice.getAddress()
									+", name:"+toDisconnectDevice.getName());
							// Addresses are compared without regard to case, so "aa:bb" matches
							// "AA:BB".
							if (dev.getAddress().equalsIgnoreCase(toDisconnectDevice.getAddress())) {
								ReflectionHelper rh = new ReflectionHelper();
								//调用断开api;
								boolean disconnected = (boolean) rh.on(proxy).type().method("disconnect").invoke(dev);
								Log.i("btopt", " onServiceConnected , profile:" + profile + ", disConRs :" + disconnected);
							}
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(int profile) {
			Log.i("btopt", " onServiceDisconnected, ");
		}
	};
	/**
	 * Set by disconnectDevice before the proxies are requested, because profileListener reads it
	 * later, when each proxy connects.
	 */
	BluetoothDevice toDisconnectDevice;
	InputStream	inputStream;
	OutputStream outputStream;
	/**
	 * MAC of a device whose connect report waits for an SDP UUID fetch; an empty string means none
	 * is waiting.
	 */
	private String pendingUuidMac = "";

	/**
	 * Records the target and then asks for a proxy for every profile id from 1 to 17; the actual
	 * disconnect happens later in profileListener as each proxy arrives.
	 */
	private void disconnectDevice(Context appContext, String mac) {
		Log.i("btopt", " disconnectDev, ");
		toDisconnectDevice = adapter.getRemoteDevice(mac);
		if (adapter == null) {
			Log.i("btopt", " disconnectDev,mac:" + mac+", dev null!!!!");
			return;
		}
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		// Any discovery under way is cancelled before the profile proxies are requested.
		if (defaultAdapter.isDiscovering()) {
			defaultAdapter.cancelDiscovery();
		}
		for (int i = 1; i < 18; i++) {
			adapter.getProfileProxy(appContext, profileListener, i);
		}
	}
	/** 获取设备UUID,数组；**/
	private String[] getDeviceUuids(BluetoothDevice dev) {
		// getUuids returns only the UUIDs cached for the device and can be null until an SDP fetch
		// has run.
		ParcelUuid[] parcels = dev.getUuids();
		String[] strUuids = null;
		if (parcels != null && parcels.length > 0) {
			strUuids = new String[parcels.length];
			for  (int i = 0; i < parcels.length; i++) {
				//格式,X-X-X-X-X;
				//去掉'-'
				Log.i("btopt", "uuid:"+parcels[i].getUuid().toString());
				// For example, "12345678-9abc-def0-1234-56789abcdef0" becomes
				// "123456789ABCDEF0123456789ABCDEF0"; a device with no UUIDs yields null, not an
				// empty array.
				strUuids[i] =
						parcels[i].getUuid().toString().replace("-", "").toUpperCase();
			}
		}
		return strUuids;
	}

	/**
	 * Each bind gets a new instance, but all of them act on the service's shared adapter, socket
	 * and callback fields.
	 */
	class ApiBinder extends BtOptService.ApiStub {
		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
								String aString) {
		}

		@Override
		public void scanNow() {
			reportConnectedDevices();
		}

		@Override
		public String getLocalBtMac() {
			return adapter.getAddress();
		}

		@Override
		public boolean getIfBtEnable() {
			//判断蓝牙是否开启;
			Log.i("btopt", " getIfBtEnable, ");
			return adapter.isEnabled();
		}

		@Override
		public void registerCallback(BtCallback cb) {
			Log.i("btopt", "setCallBack");
			// Only one callback is kept; registering replaces the previous one and at once reports
			// the headset-client devices already connected.
			callback = cb;
			scanNow();
		}
		/** 断开连接;*/
		@Override
		public boolean disconnect(String mac) {
			Log.i("btopt", " disConnectBt," +
					"=========================================== ");
			disconnectDevice(appContext, mac);
			// Always returns false; the outcome comes only through profileListener.
			return false;
		}

		@Override
		public void enableAdapter() {
			adapter.enable();
		}
		/** 断开连接;*/
		@Override
		public boolean stopConnect() {
			breakRfComm("");
			// Always returns false, whether or not a link was closed.
			return false;
		}
		/** 可连接请求;*/
		@Override
		public int makeDiscoverable() throws RemoteException {
			// onDiscoverable reports 300 seconds as soon as the request activity is started,
			// whatever the user answers.
			requestDiscoverable(appContext, 300);
			callback.onDiscoverable(300);
			return 0;
		}
		/** 设置蓝牙名称；**/
		@Override
		public void setBtName(String name) {
			adapter.setName(name);
		}
		@Override
		public boolean connectRfcomm(String mac, String uuid) {
			connectRfComm(mac, uuid);
			// connectRfComm's result is dropped, so this returns false even on success; success
			// comes through onRfcommConnected.
			return false;
		}

		@Override
		public boolean sendData(byte[] data) {
			//发送;
			try {
				sendToRfComm(data);
			} catch (Exception e) {
				Log.e("btopt", e.getMessage());
				// A failed write closes the socket, so the client must call connectRfcomm again
				// before sending.
				resetSocket();//断开;
			}
			return false;
		}
	}
	/** 读Rfcomm数据;**/
	private void startReadThread() {
		Thread btReadThread = new Thread() {
			@Override
			public void run() {
				super.run();
				//读数据;
				byte[] bytes = new byte[1024];
				try {
					Log.i("btopt", " =================== bt read data start.");
					while (true) {
						Log.i("btopt", " read,loop begin");
						// Blocks until data arrives; a read of 0 delivers nothing and loops again,
						// and -1 ends the loop.
						int len = inputStream.read(bytes);
						Log.i("btopt", " read data-len:"+len);
						if (len > 0) {
							//callback;
							byte[] subBytes = new byte[len];
							System.arraycopy(bytes, 0, subBytes, 0, len);
							if (callback != null) {
								try {
									// Runs on the reader thread, not the main thread; a
									// RemoteException from a dead client is logged and reading
									// goes on.
									callback.onGetData(subBytes);
								} catch (RemoteException e) {
									Log.e("btopt", e.getMessage());
								}
							}
						}
						if (len == -1) {
							Log.i("btopt", " bt read data return -1, ins break.");
							break;
						}
					}
					Log.i("btopt", " =================== bt read data end.");
					resetSocket();
				} catch (IOException e) {
					Log.e("btopt", e.getMessage());
					// A dropped link leaves no connected socket behind for the next connect.
					resetSocket();
				}
			}
		};
		btReadThread.start();
	}

	/**
	 * Synchronized because the reader thread, the binder threads and the receiver all call it.
	 * Only a connected socket is closed and cleared; a non-null socket that is not connected is
	 * left as it is, and the stream fields are kept.
	 */
	private synchronized void resetSocket() {
		//重置，断开连接；
		if (socket != null && socket.isConnected()) {
			try {
				Log.i("btopt", " resetBtSocket ");
				//断开;
				socket.close();
			} catch (IOException e) {
				Log.e("btopt", e.getMessage());
			}
			socket = null;
		}
	}

	/**
	 * While true, the ACL connect and disconnect cases return at once and the headset-client case
	 * is handled; nothing in this class sets it.
	 */
	private boolean ignoreEvents = true;
	class BluetoothEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i("btopt", "onReceive====== " + AppUtils.describeIntent(intent));
			int type = -1;
			// Maps each broadcast action to a small code for the second switch; an unlisted action
			// keeps -1 and matches no case.
			switch (action) {
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					type = 0;
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					type = 3;
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
					type = 2;
					break;
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					type = 7;
					break;
				case "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED":
					type = 6;
					break;
				case BluetoothDevice.ACTION_ACL_CONNECTED:
					type = 5;
					break;
				case BluetoothDevice.ACTION_ACL_DISCONNECTED:
					type = 4;
					break;
				case BluetoothDevice.ACTION_FOUND:
					type = 1;
					break;
				case BluetoothDevice.ACTION_UUID:
					type = 8;
					break;
			}
			switch (type) {
				case 0:
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR);
					break;
				case 1:
					//Found new device.
					if (device != null) {
						Log.i("btopt", "found device==========device.name: " + device.getName() +
									", device.address: " + device.getAddress());
					}
					break;
				case 2:
					Log.i("btopt", "========================== search Begin ================");
					break;
				case 3:
					Log.i("btopt", "========================== search Finish =====================");
					break;
				case 4://ACTION_ACL_DISCONNECTED
					if (ignoreEvents) {
						break;
					}
					// The callback is copied to a local before use, so a concurrent registerCallback
					// cannot swap it between the null check and the call.
					BtCallback cb = callback;
					if (cb != null) {
						try {
							// Notifies the client first and closes the RFCOMM socket only once
							// that call returns normally.
							cb.onBtDisconnected(device.getAddress(), device.getName());
							resetSocket();
						} catch (RemoteException e) {
							Log.e("btopt", e.getMessage());
						}
					}
					break;
				case 5:
					if (ignoreEvents) {
						break;
					}
					if (callback != null) {
						try {
							Log.i("btopt", " onReceive, ACTION_ACL_CONNECTED");
							String[] uuids = getDeviceUuids(device);
							callback.onBtEvent();
							callback.onBtConnected(device.getAddress(), device.getName(), uuids,
									true);
						} catch (RemoteException e) {
							Log.e("btopt", e.getMessage());
						}
					}
					break;
				case 6:
					if (!ignoreEvents) {
						break;
					}
					// Only CONNECTED and DISCONNECTED are acted on; other states, and a missing
					// extra read as -1, are ignored.
					int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
					if (state == BluetoothProfile.STATE_CONNECTED) {
						Log.i("btopt", " state = BluetoothHeadset.STATE_CONNECTED");
						if (device == null) {
							Log.i("btopt", " device is null, break!");
							break;
						}
						if (callback != null) {
							String[] uuids = getDeviceUuids(device);
							if (uuids == null) {
								// The report is put off: the address is kept, an SDP fetch is
								// started, and the ACTION_UUID case below finishes the job.
								pendingUuidMac = device.getAddress();
								device.fetchUuidsWithSdp();
								Log.i("btopt", "uuids is null, so break, and to fetch it! mac:"+
										pendingUuidMac);
								break;
							}
							try {
								//附带UUID;
								callback.onBtEvent();
								callback.onBtConnected(device.getAddress(), device.getName(), uuids,
										true);
							} catch (RemoteException e) {
								Log.e("btopt", e.getMessage());
							}
						} else {
							Log.i("btopt", " mBtOptCb is null, break!");
							break;
						}
					} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
						Log.i("btopt", " state = BluetoothHeadset.STATE_DISCONNECTED");
						if (device == null) {
							Log.i("btopt", " device is null, break!");
							break;
						}
						BtCallback tmpCb = callback;
						//disconnect
						if (tmpCb != null) {
							try {
								tmpCb.onBtDisconnected(device.getAddress(), device.getName());
								// The socket is closed only when a callback is registered and the
								// notification does not throw.
								resetSocket();
							} catch (RemoteException e) {
								Log.e("btopt", e.getMessage());
							}
						} else {
							Log.i("btopt", " mBtOptCb is null, break!");
						}
					}
					break;
				case 7:
					//配对结果
					int bondState = device.getBondState();
					switch (bondState) {
						case BluetoothDevice.BOND_BONDED:
							Log.i("btopt", " ======= bt paired ");
							break;
						case BluetoothDevice.BOND_BONDING:
							Log.i("btopt", " ======= bt pairing ");
							break;
						case BluetoothDevice.BOND_NONE:
							Log.i("btopt", " ======= bt pair none ");
							break;
					}
					//继续检查待查询的UUID;
				case 8:
					//UUID queried;
					//Check if already pending;
					if (!TextUtils.isEmpty(pendingUuidMac) && pendingUuidMac.equalsIgnoreCase(device.getAddress())) {
						Log.i("btopt", " got uuid-4-just-queried, mac:"+pendingUuidMac);
						reportConnectedDevices();
						pendingUuidMac = "";
					}
					break;
			}
		}
	}

	/**
	 * Asks for a new HEADSET_CLIENT proxy on each call; the devices are reported later, in the
	 * listener, when the proxy connects.
	 */
	public void reportConnectedDevices() {
		BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				List<BluetoothDevice> connectedDevList = proxy.getConnectedDevices();
				Log.i("btopt","onServiceConnected devices len:" + connectedDevList.size());
				if (connectedDevList != null) {
					try {
						for (BluetoothDevice dev : connectedDevList) {
							if (dev == null) {
								continue;
							}
							Log.i("btopt"," dev: "+dev.getName()+"-"+dev.getName());
							String[] uuids = getDeviceUuids(dev);
							if (uuids == null) {
								// The SDP fetch starts here without setting pendingUuidMac, so the
								// ACTION_UUID it brings reports the device only if that address is
								// already pending.
								dev.fetchUuidsWithSdp();
							} else if (callback != null) {
								//附带UUID;
								callback.onBtEvent();
								// Passes false as the last argument, whereas the broadcast paths
								// pass true.
								callback.onBtConnected(dev.getAddress(), dev.getName(), uuids, false);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onServiceDisconnected(int profile) {
				Log.i("btopt", "onServiceDisconnected profile: "+profile);

			}
		};
		adapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET_CLIENT);
	}

	public void requestDiscoverable(Context context, int duration) {
		//通知可被连接
		Log.i("btopt", " reqScanAble, ");
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
		// NEW_TASK is needed because a service, not an activity, starts this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void breakRfComm(String tag) {
		Log.i("btopt", " breakRfComm, ");
		try {
			// Returns early unless both streams and the socket are set; otherwise it closes both
			// streams and then the socket.
			if (outputStream == null || inputStream == null || socket == null) {
				Log.i("btopt", "breakRfComm return...");
				return;
			}
			inputStream.close();
			outputStream.close();
			resetSocket();
		} catch (Exception e) {
			Log.e("btopt", e.getMessage());
		}
	}

	public void sendToRfComm(byte[] data) throws IOException {
		Log.i("btopt", " send2RfComm, data-len:"+data.length);
		// Data is dropped without an error when no socket is connected or no output stream exists;
		// an IOException from write goes up to the caller.
		if (socket != null && socket.isConnected()) {
			if (outputStream != null) {
				outputStream.write(data);
			}
		}
	}

	public boolean connectRfComm(String mac, String uuid) {
		Log.i("btopt", " connRfComm, mac:"+mac + ","+"uuid:"+uuid);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		try {
			// An existing connected socket is reused: the callback gets the requested mac and
			// uuid, and no new socket is opened.
			if (socket != null &&
					socket.isConnected()) {
				Log.i("btopt", " BT-SOCKET already-connected, call-back!");
				if (callback != null) {
					try {
						callback.onRfcommConnected(mac, uuid, true);
					} catch (RemoteException e) {
						Log.e("btopt", e.getMessage());
					}
				}
				return true;
			}
			socket =
					device.createRfcommSocketToServiceRecord(
							UUID.fromString(uuid));
			// Blocks the calling binder thread until the connection succeeds or fails.
			socket.connect();
		} catch (IOException e){
			Log.e("btopt", e.getMessage());
			return false;
		}
		//连上后：读数据+回调（带mac地址）
		try {
			Log.i("btopt", " get ins ous start.");
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			Log.i("btopt", " get ins ous end.");
		} catch (Exception e) {
			Log.e("btopt", e.getMessage());
			return false;
		}
		//读消息;
		startReadThread();
		//callback;
		BtCallback btCallback = callback;
		if (btCallback != null) {
			try {
				btCallback.onRfcommConnected(mac, uuid, true);
			} catch (RemoteException e) {
				Log.e("btopt", e.getMessage());
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		//蓝牙接口;
		Log.i("btopt", " onBind, ");
		return new ApiBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		adapter = BluetoothAdapter.getDefaultAdapter();
		appContext = getApplicationContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		intentFilter.addAction("android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED");//connect&disconnect;
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//connect&disconnect;
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//connect;
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//转到配对事宜;
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//开始搜索
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索结束
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//状态改变;
		// Registered once per service lifetime and unregistered in onDestroy; the nine actions
		// listed here are the ones onReceive maps.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
