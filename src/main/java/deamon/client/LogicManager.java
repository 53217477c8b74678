/*
 * Singleton bridge between a bound DeamonService and one screen listener. startService binds to
 * the service; once connected, the manager stores the service's MediaController, registers the
 * callback and lifecycle, and signals the bind. The callback turns each service event into a
 * message or posted task on a Handler tied to the main looper, so every ServiceListener method
 * runs on the main thread. Each delivery reads listener at run time, so events are dropped while
 * none is set or after clearListener.
 */
package deamon.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.deamonservice.listener.PhoneEventListener;
import com.cyvivik.zlink.deamonservice.listener.ServiceLifecycle;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.cyvivik.zlink.main.view.AudioFocusManager;
import com.obsalix.commonlib.utils.log.AppLog;

public class LogicManager {

    /**
     * Replaced by the application context when startService binds, and stopService unbinds through
     * that same context.
     */
    private Context context;
    /**
     * True from onServiceConnected until disconnect or stopService; it keeps startService from
     * binding again and keeps stopService from unbinding when nothing is bound.
     */
    private boolean bound = false;
    /**
     * Null until the service connects, so sendTouch and sendKey do nothing before then.
     */
    private MediaController api;
    ServiceListener listener = null;
    private ServiceLifecycle lifecycle;
    private static LogicManager instance;

    /**
     * Lazy singleton: only the context passed on the first call is kept, and later contexts are
     * ignored.
     */
    public static LogicManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogicManager(context);
        }
        return instance;
    }

    private LogicManager(Context context) {
        this.context = context;
        this.lifecycle = AudioFocusManager.getInstance();
        // Attaches the shared lifecycle only when it is not already ready, so building the manager
        // does not attach it twice.
        if (!lifecycle.isReady()) {
            lifecycle.attach(context);
        }
        // The handler must exist before the service can call back, since every callback goes
        // through it.
        initHandler();
    }


    private Handler handler;

    private void initHandler() {
        // Uses the main looper, so handleMessage and every posted runnable run on the UI thread,
        // whatever thread the service calls from.
        handler = new MainHandler(context.getMainLooper());
    }

    /** 定义服务连接对象，用于监听服务的创建和销毁 */
    private ServiceConnection connection = new ServiceConnection() {
        /** 当服务创建时会回调这个方法 */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("zj", "onServiceConnected...");
            bound = true;
            // 获得服务对象
            DeamonService.LocalBinder binder = (DeamonService.LocalBinder) service;
            // The cast only holds when the binder is the service's own LocalBinder.
            api = binder.getService();
            // Events begin to reach the callback only from here on.
            api.setListener(callback);
            api.setLifecycle(lifecycle);
            Log.i("zj", " onServiceConnected , call onServiceBind ");
            // Routed through MSG_SERVICE_BIND, so the listener hears of the new binding on the main
            // thread.
            callback.onServiceBind();
        }

        /** 当服务销毁时会回调这个方法 */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.logInfoMessage("LogicManager","+++++++++++++++++++ onServiceDisconnected ++++++++++++++++++++++");
            bound = false;
        }
    };

    public MediaController getApi() {
        return api;
    }

    public void sendTouch(int action, int x, int y) {
        if (api != null) {
            api.sendTouch(action, x, y);
        }
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    public void sendKey(String state, int keyCode) {
        if (api != null) {
            api.sendCommand(state, keyCode);
        }
    }

    /**
     * Relays service events in two ways: signals without data, and onInfo with its data in obj,
     * become what codes handled in MainHandler, while the other events post runnables that capture
     * their arguments; both land on the same main-thread queue.
     */
    PhoneEventListener callback = new PhoneEventListener() {
        @Override
        public void onVideoDataStop() {
            handler.obtainMessage(MSG_VIDEO_DATA_STOP).sendToTarget();
        }

        @Override
        public void onHardKey(final MessageModels.HardKeyMsg key) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked when the runnable runs, not when it is posted, so a
                    // listener cleared in between misses the event.
                    if (listener != null) {
                        listener.onHardKey(key);
                    }
                }
            });
        }

        @Override
        public void onInfo(MessageModels.InfoData info) {
            Message message = handler.obtainMessage(MSG_INFO);
            // The info rides in obj and is cast back in the MSG_INFO case.
            message.obj = info;
            message.sendToTarget();
        }

        @Override
        public void onPhoneInfo(final MessageModels.PhoneInfoMsg phoneInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPhoneInfo(phoneInfo);
                    }
                }
            });
        }

        @Override
        public void onConnStateChanged(final String state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnStateChanged(state);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(final boolean normal) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoFocusChanged(normal);
                    }
                }
            });
        }

        @Override
        public void onDisconnected() {
            // Delivered to the listener as handleBackKey in MainHandler.
            handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
        }

        @Override
        public void onDebugLog(final String log) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDebugLog(log);
                    }
                }
            });
        }

        @Override
        public void onPowerChanged(final boolean ringing) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPowerChanged(ringing);
                    }
                }
            });
        }

        @Override
        public void onFirstFrame() {
            handler.obtainMessage(MSG_FIRST_FRAME).sendToTarget();
        }

        @Override
        public void onServiceBind() {
            handler.obtainMessage(MSG_SERVICE_BIND).sendToTarget();
        }

        @Override
        public void onNoticeUsbOtg() {
            handler.obtainMessage(MSG_NOTICE_USB_OTG).sendToTarget();
        }
    };

    /**
     * These are the what codes for MainHandler; each must stay distinct for the switch to route
     * correctly.
     */
    private static final int MSG_VIDEO_DATA_STOP = 102;
    private static final int MSG_FIRST_FRAME = 101;
    private static final int MSG_INFO = 201;
    private static final int MSG_DISCONNECTED = 202;
    private static final int MSG_NOTICE_USB_OTG = 203;
    private static final int MSG_SERVICE_BIND = 204;
    /**
     * Events already queued are then dropped, because each delivery checks listener when it runs.
     */
    public void clearListener() {
        this.listener = null;
    }

    class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes not listed here are ignored.
            switch (msg.what) {
                case MSG_SERVICE_BIND: {
                    if (listener != null) {
                        listener.onServiceBind();
                    }
                    break;
                }
                case MSG_NOTICE_USB_OTG: {
                    if (listener != null) {
                        listener.onNoticeUsbOtg();
                    }
                    break;
                }
                case MSG_VIDEO_DATA_STOP: {
                    if (listener != null) {
                        listener.onVideoDataStop();
                    }
                    break;
                }
                case MSG_FIRST_FRAME: {
                    if (listener != null) {
                        listener.onFirstFrame();
                    }
                    break;
                }
                case MSG_INFO: {
                    if (listener != null) {
                        listener.onInfo((MessageModels.InfoData) msg.obj);
                    }
                    break;
                }
                case MSG_DISCONNECTED: {
                    if (listener != null) {
                        listener.handleBackKey();
                    }
                    break;
                }
            }
        }
    }

    public void startService() {
        Log.i("zj", " startService, isBinded:" + bound);
        if (!bound) {
            Intent intent = new Intent();
            intent.setClass(context, DeamonService.class);
            // Switches to the application context before binding, so the binding is not tied to
            // whatever context was passed in; the intent above was already built with the original
            // one.
            context = context.getApplicationContext();
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        Log.i("zj", " stopService, isBinded:" + bound);
        if (bound) {
            context.unbindService(connection);
            // Cleared here because an explicit unbind does not trigger onServiceDisconnected.
            bound = false;
        }
    }
}
