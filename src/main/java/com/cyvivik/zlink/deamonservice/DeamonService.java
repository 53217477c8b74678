/*
 * Runs as a bound Android service that owns nine socket clients (control, video, three audio
 * streams, microphone, touch, hard keys and a wireless link) and relays their events to a bound
 * UI. onCreate builds and wires every client and starts connecting them on background threads;
 * eight connect to fixed ports here, and video has no connect call in this class. It then
 * schedules two main-looper polls: one asks for a hardware id until config holds one, and one
 * re-checks every channel each 2 s and reconnects the ones that are down. Channel breaks re-arm
 * that check, and the static appSuspended flag stops it. Control-channel mode-change and notice
 * messages drive the phone-call, ring, voice and navigation handlers, which update
 * GlobalDataManager, broadcast status and adjust audio focus.
 */
package com.cyvivik.zlink.deamonservice;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppUtils;
import app.auth.ContextUtils;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import wireless.WirelessManager;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.deamonservice.listener.PhoneEventListener;
import com.cyvivik.zlink.deamonservice.listener.ServiceLifecycle;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.cyvivik.zlink.deamonservice.socket.AudioChannel;
import com.cyvivik.zlink.deamonservice.socket.AudioClient;
import com.cyvivik.zlink.deamonservice.socket.BtClient;
import com.cyvivik.zlink.deamonservice.socket.Callback;
import com.cyvivik.zlink.deamonservice.socket.KeyEventClient;
import com.cyvivik.zlink.deamonservice.socket.SocketClient;
import com.cyvivik.zlink.deamonservice.socket.TouchClient;
import com.cyvivik.zlink.deamonservice.socket.VideoClient;
import com.cyvivik.zlink.deamonservice.socket.ZlinkSocketClient;
import com.cyvivik.zlink.deamonservice.wireless.WirelessTaskDealer;
import com.cyvivik.zlink.main.view.AudioFocusManager;
import com.cyvivik.zlink.main.view.MainActivity;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class DeamonService extends Service {

    /**
     * Set only through serviceApi.setListener, so it stays null until a bound client registers;
     * every UI notification below checks it first.
     */
    private PhoneEventListener uiCallback;
    /**
     * Set through serviceApi.setLifecycle; it receives the start and stop events for the three
     * audio streams and the microphone, and is null-checked before each use.
     */
    private ServiceLifecycle audioLifecycle;

    private ZlinkSocketClient controlChannel;
    private VideoClient videoChannel;
    private AudioChannel audioChannel;
    private AudioChannel altAudioChannel;
    private AudioChannel alt2AudioChannel;
    private KeyEventClient hardKeyChannel;
    private AudioClient micChannel;
    private TouchClient touchChannel;
    private BtClient wirelessChannel;
    /**
     * Created in onCreate on the main looper; all delayed checks and toasts are posted here, so
     * they run on the main thread whatever socket thread triggered them.
     */
    Handler mainHandler;

    // 主线程消息会转发给这里的所有Handler
    private List<Handler> handlers = new ArrayList<>();
    /**
     * Singleton obtained and initialised in onCreate and released in onDestroy; the wireless
     * channel feeds received audio into it.
     */
    private WirelessTaskDealer audioTaskDealer;

    /**
     * Created with the service; onBind hands this same instance to every client.
     */
    private LocalBinder binder = new LocalBinder();
    /**
     * Static, so code outside the service can see it; true from onCreate until onDestroy.
     */
    public static boolean running;
    /**
     * Static suspend flag, mirrored by the "flag-app-suspend" file flag. While it is true,
     * postCheckChannels schedules nothing and a running checkSocketTask stops on its next run.
     */
    public static boolean appSuspended;

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logInfoMessage("DeamonService", "onBind...");
        clearSuspendFlag();
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i ("DeamonService", "service onCreate...");
        super.onCreate();
        running = true;
        mainHandler = new MainHandler (Looper.getMainLooper());
        audioTaskDealer = WirelessTaskDealer.getInstance();
        audioTaskDealer.init(this);
        // The audio focus manager is attached only once; if another path has already made it
        // ready, it is left as is.
        if(!AudioFocusManager.getInstance().isReady()){
            AppLog.logInfoMessage("DeamonService", " onCreate, init audio task dealer.");
            AudioFocusManager.getInstance().attach(this);
        }

        // connection created ...
        initChannels();
        SessionState.getInstance().configure(videoChannel, audioChannel, altAudioChannel, micChannel, touchChannel);
        // startInitSocket calls connectWirelessChannel again; the isRecentlyActive guard in that
        // method decides whether a second connect thread starts.
        connectWirelessChannel();
        // 清除app suspend标记
        clearSuspendFlag();
        // The first hardware-id poll runs after 1500 ms and the first channel check after 2000 ms,
        // which gives the connect threads started here time to finish.
        postCheckHwid(1500);

        // The control channel is connected with "reqHwid", so its first request after connecting
        // asks for the hardware id.
        startInitSocket("reqHwid");
        postCheckChannels(2000);


    }

    @Override
    public void onDestroy() {
        Log.i ("zj", "service onDestroy....");
        running = false;
        super.onDestroy();


        if (audioTaskDealer != null) {
            audioTaskDealer.release();
        }
        // stopChannel does no null check, which is fine here because initChannels assigned all
        // nine fields in onCreate.
        stopAllChannels();
        // The health check and the hwid poll end with the service.
        mainHandler.removeCallbacks(checkSocketTask);
        mainHandler.removeCallbacks(hwidCheckTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logInfoMessage("DeamonService", "onStartCommand...");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logInfoMessage("DeamonService", "onUnbind...");
        return super.onUnbind(intent);
    }

    /**
     * The order here only affects logging, since each client is stopped on its own.
     */
    private void stopAllChannels() {
        Log.i ("DeamonService", "============ stopAllClient ============= ");
        stopChannel(videoChannel);
        stopChannel(controlChannel);
        stopChannel(audioChannel);
        stopChannel(altAudioChannel);
        stopChannel(alt2AudioChannel);
        stopChannel(micChannel);
        stopChannel(touchChannel);
        stopChannel(hardKeyChannel);
        stopChannel(wirelessChannel);
    }


    /**
     * Binder for clients in the same process: getService returns the MediaController facade, not
     * the service itself, so clients reach the channels only through serviceApi.
     */
    public class LocalBinder extends Binder {
        public MediaController getService() {
            return serviceApi;
        }
    }


    /**
     * Facade handed to bound clients. Most methods forward to one channel and skip the call when
     * that channel is null. The poll and frame getters dereference their channel directly, so they
     * assume onCreate has already run.
     */
    public MediaController serviceApi = new MediaController() {
        @Override
        public void sendApInfo(String wifiName, String wifiPwd) {
            // The password is replaced with *** in the log line.
            AppLog.logInfoMessage("DeamonService", " sendLocalApInfo, name:" + wifiName + ", pwd:***");
            if (controlChannel != null) {
                controlChannel.sendApInfo(wifiName, wifiPwd);
            }
        }

        @Override
        public void sendData(byte[] bytes) {
            // Outgoing bytes go up the microphone client, not one of the playback channels.
            if (micChannel != null) {
                micChannel.sendAudio(bytes);
            }
        }

        @Override
        public void setFlags(boolean videoOn, boolean autoReopen) {
            // false means tear down video: control is marked not ready, and video is stopped if
            // open. true marks control ready and either resumes or reconnects it. autoReopen
            // chooses a restart request instead of a status request.
            if (!videoOn) {
                Log.i("zj", "SV-HIDE TO BREAK Channel ");
                // Marking control not ready comes first, so state refreshed by refreshState below
                // already reflects the hidden video.
                controlChannel.setReady(false);
                if (videoChannel.isSocketReady()) {
                    stopChannel(videoChannel);
                }
                // onChange runs whether or not the video socket was open, so video listeners are
                // notified on every hide.
                videoChannel.onChange();
                controlChannel.refreshState();

            } else {
                Log.i ("zj", "SV-SHOW TO INIT Channel ");
                controlChannel.setReady(true);
                // Socket readiness is read once; both branches below act on this snapshot rather
                // than checking again.
                boolean controlOn = controlChannel.isSocketReady();
                if (autoReopen) {
                    if (controlOn) {
                        controlChannel.requestRestart();
                    } else {
                        connectControlChannel("reqRestart");
                    }
                } else {
                    if (controlOn) {
                        controlChannel.requestStatus();
                    } else {
                        connectControlChannel("normal");
                    }
                }
            }

        }

        @Override
        public void setEnabled(boolean enabled) {
            if (audioChannel != null) {
                // Only the main audio channel is toggled; the two alternate audio channels are
                // left untouched.
                audioChannel.setPlaying(enabled);
            }
        }

        @Override
        public void setListener(PhoneEventListener listener) {
            AppLog.logInfoMessage("DeamonService", "setUICallBack...notifyUi:" + listener);
            uiCallback = listener;
        }


        @Override
        public void setLifecycle(ServiceLifecycle lifecycle) {
            audioLifecycle = lifecycle;
        }


        @Override
        public void sendString(String text) {
            if (wirelessChannel != null) {
                wirelessChannel.sendString(text);
            }
        }


        @Override
        public void sendCommand(String state, int keyCode) {
            if (hardKeyChannel != null) {
                hardKeyChannel.sendKey(state, keyCode);
            }
        }


        @Override
        public void sendTouch(int action, int x, int y) {
            if (touchChannel != null) {
                touchChannel.sendTouch(action, x, y);
            }
        }

        @Override
        public void stopConnect() {
            AppLog.logInfoMessage("DeamonService", "stopConnect...start.");
            // The suspend is set in two places: the static field for this process and a file flag
            // via ContextUtils.
            appSuspended = true;
            ContextUtils.createFileFlag(DeamonService.this, "flag-app-suspend");
            Log.i ("zj", " SAVE SUSPEND-FILE FLAG ");
            // Loaded is cleared under the shared lock, so readers holding that lock see a
            // consistent value. With loaded false, a later "waitReqVideo" state asks for a 100 ms
            // channel check.
            synchronized (GlobalDataManager.getInstance().sharedLock) {
                GlobalDataManager.getInstance().setLoaded(false);
            }
            // 清空电话以及siri状态;
            GlobalDataManager.getInstance().setPhoneCalling(false);
            GlobalDataManager.getInstance().setSiriActive(false);
            // reset still sends a restart request or starts a control reconnect even though the
            // health checks are now suspended.
            reset();
            AppLog.logInfoMessage("DeamonService", "stopConnect...end.");
        }

        @Override
        public int getFrameCount() {
            // The video getters read the client's frame buffer directly, and there is no null
            // check.
            return videoChannel.getFrameCount();
        }

        @Override
        public MessageModels.VideoData getVideoData() {
            return videoChannel.pollFrame();
        }

        @Override
        public void sendBtConnected() {
            Log.i ("zj", " onTargetBTConn, ");
            if (wirelessChannel != null) {
                wirelessChannel.sendBtConnected();
            }
        }

        @Override
        public void resume() {
            AppLog.logInfoMessage("DeamonService", "startConnectService...start.");
            // Only the suspend flag is cleared here. No channel check is scheduled, so checks
            // resume when something else calls postCheckChannels, such as a channel break or a
            // "waitReqVideo" state.
            clearSuspendFlag();
            AppLog.logInfoMessage("DeamonService", "startConnectService...end.");
        }

        @Override
        public void sendBtPaired() {
            Log.i ("zj", " onTargetBTPaired, ");
            if (wirelessChannel != null) {
                wirelessChannel.sendBtPaired();
            }
        }

        @Override
        public void writeData(byte[] bytes) {
            if (wirelessChannel != null) {
                wirelessChannel.sendData(bytes);
            }
        }

        @Override
        public void reset() {
            AppLog.logInfoMessage("DeamonService", "restart...");
            // Before onCreate builds the control client, reset does nothing.
            if (controlChannel != null) {
                // With a live control socket, only a restart request is sent; otherwise a
                // reconnect with the same intent is started.
                if (controlChannel.isSocketReady()) {
                    controlChannel.requestRestart();
                } else {
                    connectControlChannel("reqRestart");
                }
            }
        }

        @Override
        public void sendBtDisconnected() {
            if (wirelessChannel != null) {
                wirelessChannel.sendBtDisconnected();
            }
        }

        @Override
        public void setDark(boolean dark) {
            if (controlChannel != null) {
                // The dark flag goes to the phone side over the control socket.
                controlChannel.sendDark(dark);
            }
        }

        @Override
        public MessageModels.AudioData getRecordedAudio() {
            // Each getter drains a different audio channel: recorded audio from altAudioChannel,
            // generic audio from alt2AudioChannel, mic requests from micChannel and playing audio
            // from audioChannel.
            return altAudioChannel.pollData();
        }

        @Override
        public MessageModels.AudioData getAudioData() {
            return alt2AudioChannel.pollData();
        }

        @Override
        public MessageModels.MicReqData getMicRequest() {
            return micChannel.pollData();
        }

        @Override
        public MessageModels.AudioData getPlayingAudio() {
            return audioChannel.pollData();
        }
    };


    /**
     * socket状态轮询检查...
     */
    final Runnable checkSocketTask = new Runnable() {
        @Override
        public void run() {
            if (appSuspended) {
                Log.i ("zj", " check Conn, ====== AppSuspend return! ");
                // Clearing the flag lets a later postCheckChannels start a fresh loop once the
                // suspend is lifted.
                checkingSocket = false;
                return;
            }
            // For example, if only the mic socket is down, checkSockets starts a mic connect and
            // returns true, so the loop runs again in 2000 ms and stops only on a round where
            // every checked channel reports ready.
            if (checkSockets()) {
                SessionState.getInstance().increment();
                mainHandler.postDelayed(this, 2000);
            } else {
                checkingSocket = false;
            }
        }
    };


    /**
     * True from the moment postCheckChannels schedules the loop until the loop ends. While it is
     * true, further schedule requests are dropped, so only one loop runs at a time.
     */
    private boolean checkingSocket = false;

    /**
     * Without a ready control socket, the id request is deferred to the connect thread through the
     * "reqHwid" type; otherwise it is sent at once.
     */
    private void requestHwid() {
        if (controlChannel == null || !controlChannel.isSocketReady()) {
            connectControlChannel("reqHwid");
        } else {
            controlChannel.requestHwId();
        }
    }

    /**
     * Used as the way to bring up video: both startInitSocket and checkSockets ask control for
     * status rather than connecting the video client themselves.
     */
    private void requestVideoState() {
        AppLog.logInfoMessage("DeamonService", "reqVideoState....");
        if (controlChannel != null) {
            controlChannel.requestStatus();
        }
    }


    /**
     * The main page opens at most once: it is skipped when MainActivity is already on top, and
     * also when audio focus is lost. Only an actual launch marks the call active.
     */
    private void showMainPage() {
        // 先判断topActivity,如果是MainAct,则不能再打开MainAct;
        Activity topAct = AppApplication.getCurrentActivity();
        if (topAct != null && topAct instanceof MainActivity) {
            // 如果已经是MainAct,则不需要重复打开;
            AppLog.logInfoMessage("DeamonService", "MainAct is Showing ...");
        } else {
            if (!GlobalDataManager.getInstance().isLostAudioFocus()) {
                AppLog.logInfoMessage("DeamonService", "open the main page show call...");
                MainActivity.launch(AppApplication.getInstance());
                GlobalDataManager.getInstance().setCallActive(true);
            }
        }
        // These steps run whether or not the page was launched. The main audio is unsilenced only
        // when a call or voice session is active and focus was lost, which is why callers set
        // phoneCalling or siriActive before calling here.
        AudioFocusManager.getInstance().onSiriOn();
        boolean phoneCalling = GlobalDataManager.getInstance().isPhoneCalling();
        boolean siriActive = GlobalDataManager.getInstance().isSiriActive();
        if ((phoneCalling || siriActive) && GlobalDataManager.getInstance().isLostAudioFocus()) {
            AudioFocusManager.getInstance().setMainSilent(false, false);
        }
    }


    /**
     * Undoes onPhoneCallOn: broadcasts the end, clears the calling state, tells the focus manager
     * that voice is off, and closes the call UI only if showMainPage had opened it.
     */
    private void onPhoneCallOff() {
        ContextUtils.sendBroadcastCommand(AppApplication.getInstance(),
                "com.cyvivik.zlink",
                "PHONE_CALL_OFF",
                GlobalDataManager.getInstance().getCarPlayType());
        GlobalDataManager.getInstance().setPhoneCalling(false);
        AudioFocusManager.getInstance().onSiriOff();
        if (GlobalDataManager.getInstance().isCallActive()) {
            if (uiCallback != null) {
                uiCallback.onDisconnected();
            }
            GlobalDataManager.getInstance().setCallActive(false);
        }
        // With focus lost, the main audio is silenced again once the call ends.
        if (GlobalDataManager.getInstance().isLostAudioFocus()) {
            AudioFocusManager.getInstance().setMainSilent(true, false);
        }
        if (uiCallback != null) {
            uiCallback.onStateChanged(false);
        }
        // The status property is written only when the channel id equals "vendorx"; the GIS and
        // voice handlers below follow the same rule.
        if("vendorx".equals(ContextUtils.getApkTdChannelId())){
            ContextUtils.saveIntProperty("carplay_phone_status", 0);
        }
    }


    private void onCarplayGisOff() {
        if ("vendorx".equals(ContextUtils.getApkTdChannelId())) {
            ContextUtils.saveIntProperty("carplay_gis_status", 0);
        }
    }

    private void onCarplayGisOn() {
        if ("vendorx".equals(ContextUtils.getApkTdChannelId())) {
            ContextUtils.saveIntProperty("carplay_gis_status", 1);
        }
    }

    /**
     * siriActive is set before showMainPage, because showMainPage reads it to decide whether to
     * unsilence the main audio.
     */
    private void onVoiceOn() {
        ContextUtils.sendBroadcastStatus(AppApplication.getInstance(), "com.cyvivik.zlink", "SIRI_ON");
        GlobalDataManager.getInstance().setSiriActive(true);
        showMainPage();
        if ("vendorx".equals(ContextUtils.getApkTdChannelId())) {
            ContextUtils.saveIntProperty("voice_status", 1);
        }
    }


    private void onPhoneCallOn() {
        // phoneCalling is set first for the same reason: showMainPage reads it right after the
        // broadcast.
        GlobalDataManager.getInstance().setPhoneCalling(true);
        ContextUtils.sendBroadcastCommand(AppApplication.getInstance(),
                "com.cyvivik.zlink",
                "PHONE_CALL_ON",
                GlobalDataManager.getInstance().getCarPlayType());
        showMainPage();
        if (uiCallback != null) {
            uiCallback.onStateChanged(true);
        }

        if("vendorx".equals(ContextUtils.getApkTdChannelId())){
            ContextUtils.saveIntProperty("carplay_phone_status", 1);
        }
    }

    /**
     * Ring changes reach the UI through onPowerChanged and are broadcast with the current CarPlay
     * type; no GlobalDataManager state is changed.
     */
    private void onPhoneRingOff() {
        android.util.Log.i ("zj", "onPhoneRingOff ");
        if (uiCallback != null) {
            uiCallback.onPowerChanged(false);
        }
        ContextUtils.sendBroadcastCommand(AppApplication.getInstance(),
                "com.cyvivik.zlink",
                "PHONE_RING_OFF",
                GlobalDataManager.getInstance().getCarPlayType());
    }

    private void onPhoneRingOn() {
        Log.i ("zj", "onPhoneRingOn ");
        if (uiCallback != null) {
            uiCallback.onPowerChanged(true);
        }
        ContextUtils.sendBroadcastCommand(AppApplication.getInstance(),
                "com.cyvivik.zlink",
                "PHONE_RING_ON",
                GlobalDataManager.getInstance().getCarPlayType());
    }

    /**
     * Mirrors onVoiceOn: clears the flag, broadcasts SIRI_OFF, and silences the main audio again
     * if focus is lost.
     */
    private void onSiriOff() {
        GlobalDataManager.getInstance().setSiriActive(false);
        ContextUtils.sendBroadcastStatus(AppApplication.getInstance(), "com.cyvivik.zlink", "SIRI_OFF");
        AudioFocusManager.getInstance().onSiriOff();
        if(GlobalDataManager.getInstance().isLostAudioFocus()){
            AudioFocusManager.getInstance().setMainSilent(true, false);
        }
        if("vendorx".equals(ContextUtils.getApkTdChannelId())){
            ContextUtils.saveIntProperty("voice_status", 0);
        }
    }

    /**
     * Counts runs of hwidCheckTask; nothing in this class resets it, so the hardware-id poll runs
     * at most once per service instance.
     */
    int hwidCheckCount = 0;
    /**
     * Polls for a hardware id. While neither cp nor prodid is set in ConfigManager, each run sends
     * a request and reposts itself 1 s later. The counter check stops it after the run with count
     * 5, so at most six requests are sent: after the first 1500 ms delay, then at 1 s intervals.
     */
    Runnable hwidCheckTask = new Runnable() {
        @Override
        public void run() {
            if (hwidCheckCount > 5) {
                return;
            }
            // Either value being set ends the poll; the control channel's onInfo stores a cp from
            // a hardware id, or a prodid when no MFI is found.
            if (TextUtils.isEmpty(ConfigManager.getCp()) && TextUtils.isEmpty(ConfigManager.getProdid())) {
                requestHwid();
                mainHandler.postDelayed(hwidCheckTask, 1000);
            }
            hwidCheckCount++;
        }
    };


    /**
     * Uses postDelayed without first removing a pending copy, unlike postCheckChannels.
     */
    private void postCheckHwid(int delayMs) {
        Log.i ("zj", "post2CheckHwid...");
        mainHandler.postDelayed(hwidCheckTask, delayMs);
    }

    /**
     * Marks the session loaded before connecting, so the waitReqVideo state handler does not
     * schedule another check. The type string chooses what connectControlChannel sends after
     * connecting: "normal" requests status, "reqHwid" requests the hardware id, and "reqRestart"
     * sends a restart request.
     */
    private synchronized void startInitSocket(String connTodoType) {
        GlobalDataManager.getInstance().setLoaded(true);
        AppLog.logInfoMessage("DeamonService", "startInitSocket...");
        AppLog.logInfoMessage("DeamonService", " connSockets, to connect all Socket, except ControlSoc");
        connectControlChannel(connTodoType);
        requestVideoState();

        connectAudioChannel();
        connectAltAudioChannel();
        connectAlt2AudioChannel();
        connectMicChannel();
        connectTouchChannel();
        connectHardKeyChannel();
        connectWirelessChannel();
    }

    /**
     * A null client counts as down, so checkSockets treats it as needing a reconnect.
     */
    private boolean isChannelOk(SocketClient socket) {
        return socket != null && socket.isSocketReady();
    }

    private void connectAlt2AudioChannel() {
        // Skips starting a new connect thread while the channel reports recent activity, so the
        // periodic check and the onSocketBreak notifications do not stack parallel connects on one
        // socket.
        if (alt2AudioChannel.isRecentlyActive()) {
            Log.i("zj", "connAA2C, channel Connecting return! ");
            return;
        }
        // The connect runs on a new thread each time, so the blocking connect and the setup after
        // it stay off the main looper that calls this method.
        AppLog.logInfoMessage("DeamonService", "============================= connAlt2AudioSoc");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== alt2AudioSocket run...begin...");
                try {
                    // startThreads runs only when connect returns normally; if connect throws, the
                    // exception is logged and nothing is started.
                    alt2AudioChannel.connect(51898, true);
                    alt2AudioChannel.startThreads();
                } catch (Exception ex) {
                    // A null exception message is logged as "null", so the logger always gets a
                    // non-null string.
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== alt2AudioSocket run...end...");

            }
        }.start();
    }

    private void connectAltAudioChannel() {
        // Same pattern as the alt2 channel, on port 51858.
        if (altAudioChannel.isRecentlyActive()) {
            Log.i("zj", "connAAC, channel Connecting return! ");
            return;
        }
        AppLog.logInfoMessage("DeamonService", "============================= connAltAudioSoc");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== altAudioSocket run...begin...");
                try {
                    altAudioChannel.connect(51858, true);
                    altAudioChannel.startThreads();
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== altAudioSocket run...end...");
            }
        }.start();

    }


    /**
     * Entry point for every channel check. It is dropped while a loop is already pending or
     * running, or while suspended. Otherwise it marks a check in progress, clears any queued run
     * and posts a single run after delayMs.
     */
    private void postCheckChannels(int delayMs) {
        Log.i ("zj", "post2CheckChannels...delayMs:" + delayMs);
        if (checkingSocket || appSuspended) {
            AppLog.logInfoMessage("DeamonService", "isCheckingSocket return..");
            return;
        }
        checkingSocket = true;
        mainHandler.removeCallbacks(checkSocketTask);
        mainHandler.postDelayed(checkSocketTask, delayMs);
    }

    private void stopChannel(SocketClient socket) {
        // Expects a non-null client; every field passed here is assigned by initChannels.
        socket.stopSocket();
    }


    private void connectControlChannel(String connTodoType) {
        Log.i ("zj", "========================== connect control Channel ...connTodoType:" + connTodoType);
        // A recently active control client makes this call a no-op, so the connTodoType of the
        // dropped call is lost; for example, a "reqHwid" during a connect already in progress
        // sends no id request.
        if (controlChannel.isRecentlyActive()) {
            Log.i("zj", "connCC, channel Connecting return! ");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== controlSoc conn run...begin...");
                try {
                    // The follow-up request is sent only after connect returns normally, on this
                    // same thread, so it goes out on a connected socket.
                    controlChannel.connect(51878, true);
                    if ("normal".equalsIgnoreCase(connTodoType)) {
                        controlChannel.requestStatus();
                    }
                    if ("reqHwid".equalsIgnoreCase(connTodoType)) {
                        controlChannel.requestHwId();
                    }
                    if ("reqRestart".equalsIgnoreCase(connTodoType)) {
                        controlChannel.requestRestart();
                    }
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== controlSoc conn run...end...");
            }
        }.start();

    }

    private void toastError(String msg) {
        // Callers include socket listener threads, so the toast is posted to the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), msg);
            }
        });
    }


    private void connectAudioChannel() {
        if (audioChannel.isRecentlyActive()) {
            Log.i("zj", "connAC, channel Connecting return! ");
            return;
        }
        AppLog.logInfoMessage("DeamonService", " ================================ connAudioSoc....");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== audioSocket run...begin...");
                try {
                    // Main audio connects on port 51828 and then starts its worker threads, like
                    // the two alternate audio channels.
                    audioChannel.connect(51828, true);
                    audioChannel.startThreads();
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== audioSocket run...end...");
            }
        }.start();
    }


    private void connectHardKeyChannel() {
        if (hardKeyChannel.isRecentlyActive()) {
            Log.i("zj", "connHC, channel Connecting return! ");
            return;
        }
        AppLog.logInfoMessage("DeamonService", "=====================================connHardKeySoc ...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== hardKeySoc run...begin...");
                try {
                    // Hard keys, mic, touch and wireless only connect; unlike the audio channels,
                    // no startThreads call follows.
                    hardKeyChannel.connect(51868, true);
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== hardKeySoc run...end...");
            }
        }.start();
    }


    private void connectMicChannel() {
        if (micChannel.isRecentlyActive()) {
            Log.i("zj", "connMC, channel Connecting return! ");
            return;
        }
        AppLog.logInfoMessage("DeamonService", "\t\t+++++++++++++ initMicSocCB...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== micSocket run...begin...");
                try {
                    // Mic connects on port 51838.
                    micChannel.connect(51838, true);
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== micSocket run...end...");
            }
        }.start();
    }


    private void connectTouchChannel() {
        // Unlike the other connect methods, this logs before the recently-active check, so the
        // line appears even when the connect is skipped.
        AppLog.logInfoMessage("DeamonService", "=====================================connTouchSoc...");
        if (touchChannel.isRecentlyActive()) {
            Log.i("zj", "connTC, channel Connecting return! ");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== touchSocket run...begin...");
                try {
                    // Touch connects on port 51848.
                    touchChannel.connect(51848, true);
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== touchSocket run...end...");
            }
        }.start();
    }


    private void connectWirelessChannel() {
        if (wirelessChannel.isRecentlyActive()) {
            Log.i("zj", "connWC, channel Connecting return! ");
            return;
        }
        AppLog.logInfoMessage("DeamonService", "=====================================connWireLessLogicSoc ...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage("DeamonService", "conn =================== wireless logic run...begin...");
                try {
                    // Wireless connects on port 51888.
                    wirelessChannel.connect(51888, true);
                } catch (Exception ex) {
                    AppLog.logErrorMessage("DeamonService", ex.getMessage() == null ? "null" : ex.getMessage());
                }
                AppLog.logInfoMessage("DeamonService", "conn =================== connWireLessLogicSoc run...end...");
            }
        }.start();
    }

    /**
     * 清除app suspend标记
     */
    private void clearSuspendFlag() {
        // Clears both markers that stopConnect sets: the static field and the file flag.
        appSuspended = false;
        ContextUtils.deleteFileFlag(this, "flag-app-suspend");
        Log.i ("zj", " DELETE SUSPEND-FILE FLAG ");
    }

    private void notifyToCheckSocket() {
        // Every channel break lands here; the 2000 ms delay lets a connect thread that is still
        // running settle before the next check.
        AppLog.logInfoMessage("DeamonService", "notifyToCheckSocket....");
        postCheckChannels(2000);
    }

    /**
     * Returns true when any channel needed work, which keeps the check loop going. Each down
     * channel gets its own connect call, and the isRecentlyActive guards skip channels already
     * connecting.
     */
    private boolean checkSockets() {
        AppLog.logInfoMessage("DeamonService", "================ deamToCheckSocket...loop_start========================");
        boolean disConn = false;
        if (isChannelOk(controlChannel)) {
            AppLog.logInfoMessage("DeamonService", "========= controlSoc is-ok ");
        } else {
            AppLog.logInfoMessage("DeamonService", "========= controlSoc to-conn ");
            // The control channel reconnects with "normal", so once it is connected it asks for
            // status.
            connectControlChannel("normal");
            disConn = true;
        }


        // Video counts only while the session is active and registered. In that state, a down
        // video socket triggers a status request instead of a direct connect and keeps the loop
        // running; otherwise video does not affect the result.
        if (GlobalDataManager.getInstance().isActive() && GlobalDataManager.getInstance().isRegistered()) {
            if (isChannelOk(videoChannel) == false) {
                requestVideoState();
                AppLog.logInfoMessage("DeamonService", " ========= videoSoc to-conn ");
                disConn = true;
            } else {
                AppLog.logInfoMessage("DeamonService", " ========= videoSoc is-ok ");
            }
        } else {
            if (!GlobalDataManager.getInstance().isRegistered()) {
                AppLog.logInfoMessage("DeamonService", " ifSocsNeedToCheck, phone not running. ");
            }
            if (!GlobalDataManager.getInstance().isActive()) {
                AppLog.logInfoMessage("DeamonService", " ifSocsNeedToCheck, sv notReady. ");
            }
        }

        if (isChannelOk(micChannel)) {
            AppLog.logInfoMessage("DeamonService", "========= micSoc is-ok ");
        } else {
            AppLog.logInfoMessage("DeamonService", "========= micSoc to-conn ");
            connectMicChannel();
            disConn = true;
        }



        if (isChannelOk(audioChannel) == false) {
            connectAudioChannel();
            AppLog.logInfoMessage("DeamonService", "========= audioSoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= audioSoc is-ok ");
        }

        if (isChannelOk(altAudioChannel) == false) {
            connectAltAudioChannel();
            AppLog.logInfoMessage("DeamonService", "========= altAudioSoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= altAudioSoc is-ok ");
        }

        if (isChannelOk(alt2AudioChannel) == false) {
            connectAlt2AudioChannel();
            AppLog.logInfoMessage("DeamonService", "========= alt2AudioSoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= alt2AudioSoc is-ok ");
        }

        if (isChannelOk(touchChannel) == false) {
            connectTouchChannel();
            AppLog.logInfoMessage("DeamonService", "========= touchSoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= touchSoc is-ok ");
        }

        if (isChannelOk(hardKeyChannel) == false) {
            connectHardKeyChannel();
            AppLog.logInfoMessage("DeamonService", "========= hardKeySoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= hardKeySoc is-ok ");
        }


        if (isChannelOk(wirelessChannel) == false) {
            connectWirelessChannel();
            AppLog.logInfoMessage("DeamonService", "========= mWirelessSoc to_conn ");
            disConn = true;
        } else {
            AppLog.logInfoMessage("DeamonService", "========= mWirelessSoc is-ok ");
        }


        AppLog.logInfoMessage("DeamonService", "=================================deamToCheckSocket...loop_end==================");
        // False only when every checked socket is ready; checkSocketTask then ends the loop.
        return disConn;
    }


    /**
     * Builds the second alternate audio client. With reconnect disabled on the client, reconnects
     * come from the check loop, which onSocketBreak starts through notifyToCheckSocket.
     */
    private void initAlt2AudioChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t++++++++++++++++++++++++ initAlt2AudioSocCB...");
        alt2AudioChannel = new AudioChannel();
        alt2AudioChannel.setReconnectEnabled(false);
        alt2AudioChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                // Any channel break triggers a full check, so its siblings are reconnected too.
                notifyToCheckSocket();
                if (audioLifecycle != null) {
                    audioLifecycle.stopAlt2Audio();
                }
                // decoderStarted makes onDataReceived start the session only once per stream.
                // onSocketBreak re-arms it, so repeated data callbacks do not send repeated start
                // events.
                alt2AudioChannel.decoderStarted = false;
            }

            @Override
            public void onDataReceived() {
                if (alt2AudioChannel.decoderStarted == false) {
                    if (audioLifecycle != null) {
                        audioLifecycle.startAlt2Audio();
                    }
                    alt2AudioChannel.decoderStarted = true;
                }
            }
        });
    }

    /**
     * Same wiring as the alt2 channel, using the alt-audio lifecycle calls.
     */
    private void initAltAudioChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t++++++++++++++++++++++++ initAltAudioSocCB...");
        altAudioChannel = new AudioChannel();
        altAudioChannel.setReconnectEnabled(false);
        altAudioChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
                if (audioLifecycle != null) {
                    audioLifecycle.stopAltAudio();
                }
                // Re-arming the flag on break lets the next data after a reconnect send
                // startAltAudio again.
                altAudioChannel.decoderStarted = false;
            }

            @Override
            public void onDataReceived() {
                // Only the first data callback after a break starts the stream.
                if (altAudioChannel.decoderStarted == false) {
                    if (audioLifecycle != null) {
                        audioLifecycle.startAltAudio();
                    }
                    altAudioChannel.decoderStarted = true;
                }
            }
        });
    }

    /**
     * Main audio uses the same once-per-stream start flag, and also shares channelListener with
     * the control channel, so notice messages can arrive on either socket.
     */
    private void initAudioChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t+++++++++++++++++++++ initAudioSocCB...");
        audioChannel = new AudioChannel();
        audioChannel.setReconnectEnabled(false);
        audioChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
                if (audioLifecycle != null) {
                    audioLifecycle.stopMainAudio();
                }
                audioChannel.decoderStarted = false;
            }

            @Override
            public void onDataReceived() {
                if (audioChannel.decoderStarted == false) {
                    if (audioLifecycle != null) {
                        audioLifecycle.startMainAudio();
                    }
                    audioChannel.decoderStarted = true;
                }
            }
        });
        audioChannel.setMessageListener(channelListener);
    }

    /**
     * The control client carries info, notices, BT/mode data and state changes. Its break callback
     * is empty, so a control drop does not start a check; it is reconnected by checkSockets,
     * requestHwid, reset or setFlags.
     */
    private void initControlChannel() {
        // 维护一个控制通道的连接，
        controlChannel = new ZlinkSocketClient();
        controlChannel.setInfoListener(new ZlinkSocketClient.InfoListener() {
            @Override
            public void onInfo(MessageModels.InfoData info) {
                Log.i("zj", "onGetInfoData...info:" + info);
                if (uiCallback != null) {
                    uiCallback.onInfo(info);
                }
                // The MFI fake flag is stored from every info message, before any of its optional
                // fields are checked.
                GlobalDataManager.getInstance().setMfiFake(info.mfiFake);
                // A non-empty hardware id becomes the cp and clears prodid, which ends the
                // hwidCheckTask poll.
                if (!TextUtils.isEmpty(info.hwId)) {
                    ConfigManager.setCp(info.hwId);
                    ConfigManager.setHasMfiId(true);
                    ConfigManager.setProdid("");
                    Log.i("zj", " cp-hw ");
                }

                if (!TextUtils.isEmpty(info.msg)) {
                    Log.i("zj", " infoData-msg: " + info.msg);
                    // The message branch runs after the hwId branch. If one message carries both a
                    // hwId and "no mfi was found", cp ends up empty and prodid holds the channel
                    // serial.
                    if ("no mfi was found".equalsIgnoreCase(info.msg)) {
                        ConfigManager.setProdid(ContextUtils.getChannelSerial());
                        Log.i("zj", "device ProdId:" + ConfigManager.getProdid());
                        ConfigManager.setHasMfiId(false);
                        ConfigManager.setCp("");
                        // In registration mode "A", the no-MFI message is stored but not shown.
                        if ("A".equalsIgnoreCase(ConfigManager.getRegMode())){
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), info.msg);
                            }
                        });
                    } else {
                        // Other messages are toasted only with debug logging enabled, and only if
                        // an activity is current when the posted runnable runs.
                        if (!GlobalDataManager.getInstance().isDebugLogEnabled()) {
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity currAct = AppApplication.getCurrentActivity();
                                AppLog.logInfoMessage("DeamonService", "toastMsg...activity" + (currAct == null) + ",msg:" + info.msg);
                                if (currAct != null) {
                                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(), info.msg);
                                }
                            }
                        });
                    }
                }
            }
        });

        // The video client is passed in as the control channel's sender, which is why initChannels
        // must create video before control.
        controlChannel.setSender(videoChannel);
        controlChannel.setMessageListener(channelListener);
        controlChannel.setDataListener(btInfoListener);
        controlChannel.setStateListener(new ZlinkSocketClient.StateListener() {
            @Override
            public void onStateChanged(String state) {
                if (uiCallback != null) {
                    uiCallback.onConnStateChanged(state);
                }
                // When the phone side waits for a video request but loading was cleared by
                // stopConnect, a fast 100 ms check is scheduled to reconnect channels.
                if ("waitReqVideo".equalsIgnoreCase(state)) {
                    // Because postCheckChannels still refuses while suspended, this fast check
                    // only takes effect when loading is cleared and appSuspended is false.
                    if (GlobalDataManager.getInstance().isLoaded() == false) {
                        postCheckChannels(100);
                    }
                }
            }
        });
        controlChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
            }

            @Override
            public void onDataReceived() {
            }
        });
    }


    private void initHardKeyChannel() {
        // Hard-key breaks join the shared check loop; decoded key messages go straight to the UI.
        hardKeyChannel = new KeyEventClient();
        hardKeyChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
            }

            @Override
            public void onDataReceived() {
            }
        });
        hardKeyChannel.setKeyListener(new KeyEventClient.KeyListener() {
            @Override
            public void onKeyMessage(MessageModels.HardKeyMsg msg) {
                if (uiCallback != null) {
                    uiCallback.onHardKey(msg);
                }
            }
        });

    }


    /**
     * Unlike the audio channels, mic data is not guarded by a start flag: startMicRecording is
     * called on every data callback.
     */
    private void initMicChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t+++++++++++++++++++++++++ initMicSocCB...");
        micChannel = new AudioClient();
        micChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
            }

            @Override
            public void onDataReceived() {
                if (audioLifecycle != null) {
                    audioLifecycle.startMicRecording();
                }
            }
        });
    }


    /**
     * Video is created first because initControlChannel hands videoChannel to setSender; the
     * listener fields used by control and audio already exist because field initialisers run when
     * the service object is built.
     */
    private void initChannels() {
        initVideoChannel();
        initControlChannel();
        initAudioChannel();
        initAltAudioChannel();
        initAlt2AudioChannel();
        initMicChannel();
        initTouchChannel();
        initHardKeyChannel();
        initWirelessChannel();
    }

    private void initTouchChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t++++++++++++++++++++++++ initTouchSocCB...");
        touchChannel = new TouchClient();
        touchChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
            }

            @Override
            public void onDataReceived() {
            }
        });
    }

    /**
     * 视频socket！
     */
    private void initVideoChannel() {
        AppLog.logInfoMessage("DeamonService", "\t\t+++++++++++++++++++++ initVideoSocCB...");
        videoChannel = new VideoClient();
        // The video break callback does not call notifyToCheckSocket; video recovery depends on
        // the status request below and on checkSockets.
        videoChannel.setFirstFrameListener(new VideoClient.FirstFrameListener() {
            @Override
            public void onSocketBreak() {
                if (uiCallback != null) {
                    uiCallback.onVideoDataStop();
                }
                // After a video socket break, the control side is asked for status so that the UI
                // state is refreshed.
                controlChannel.requestStatus();
            }

            @Override
            public void onDataReceived() {
            }

            @Override
            public void onFirstFrame() {
                AppLog.logInfoMessage("DeamonService", "==================onGetFirstVideoData.....");
                // Both connection flags are updated only when a UI listener is registered.
                if (uiCallback != null) {
                    uiCallback.onFirstFrame();
                    GlobalDataManager.getInstance().setAutoConnect(false);
                    GlobalDataManager.getInstance().setHasConnection(true);
                }
            }

        });
    }

    /**
     * The wireless link feeds received audio into audioTaskDealer and asks it to start Bluetooth
     * when the link disconnects; payload callbacks are ignored.
     */
    private void initWirelessChannel() {
        wirelessChannel = new BtClient();
        wirelessChannel.setDataCallback(new Callback.Observer() {
            @Override
            public void onSocketBreak() {
                notifyToCheckSocket();
            }

            @Override
            public void onDataReceived() {

            }
        });
        wirelessChannel.setBtListener(new BtClient.BtCallback() {
            @Override
            public void onRecvAudio(byte[] bytes) {
                audioTaskDealer.sendData(bytes);
            }

            @Override
            public void onRecvPayload(byte[] payLoad) {

            }

            @Override
            public void onDisconnect() {
                audioTaskDealer.startBt();
            }
        });
    }

    // BtInfoListener
    ZlinkSocketClient.DataListener btInfoListener = new ZlinkSocketClient.DataListener() {
        @Override
        public void onLogNotice(MessageModels.LogNoticeMsg msg) {
            Log.i("zj", "onLogMsg: " + msg);
            // Only "err" level notices, compared case-insensitively, raise a toast; every notice
            // is still forwarded to the UI as "level-> message".
            if ("err".equalsIgnoreCase(msg.level)) {
                toastError(msg.message);
            }
            if (uiCallback != null) {
                uiCallback.onDebugLog(msg.level + "-> " + msg.message);
            }
        }

        @Override
        public void onPhoneInfo(MessageModels.PhoneInfoMsg msg) {
            Log.i("zj", "onPhoneInfoMsg: " + msg);
            if (uiCallback != null) {
                uiCallback.onPhoneInfo(msg);
            }
        }

        @Override
        public void onBtInfo(MessageModels.BtInfoMsg data) {
            Log.i ("zj", " btInfo:" + data);
            // Only a non-empty remote MAC starts the AP path; an empty one is just logged as a
            // disconnect.
            if (!TextUtils.isEmpty(data.remoteMac)) {
                Log.i("DeamonService", " onBtInfoChange, to start AP");
                Activity topAct = AppApplication.getCurrentActivity();
                // With no activity in front, a registered session ignores the message; otherwise
                // MainActivity is launched with "openAp" instead of starting the AP here.
                if (topAct == null) {
                    if (GlobalDataManager.getInstance().isRegistered()) {
                        Log.i ("zj", " curr-state phoneRunning, ignore BT-Info msg!!! ");
                        return;
                    } else {
                        Log.i ("zj", " topAct is Null, skip to MainActivity and openAp.");
                        MainActivity.launchWithTodo(AppApplication.getInstance().getApplicationContext(), "openAp");
                    }
                } else {
                    Log.i("zj", " onBtConnect, openAp. ");
                    WirelessManager.getInstance().startAp();
                    // A boolean system property that defaults to false; when set, a fixed AP name
                    // and password are toasted and sent over control right after the AP starts.
                    if (SystemProperties.getBoolean("persist.sys.zlink.mock.openap", false)) {
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), "MOCK-AP:" + "carplay-wifi" + "-" + "12345678");
                        controlChannel.sendApInfo("carplay-wifi", "12345678");
                    }
                }
            } else {
                Log.i("DeamonService", " onBtInfoChange, non-hct-bt disconnect ");
            }
        }

        @Override
        public void onCpModeChange(MessageModels.CpModeChangeMsg msg) {
            // Compares each incoming message with the previous one to find edges in three modes.
            // getLastModeChange must return a non-null message, since its fields are read without
            // a check.
            if (msg == null) {
                return;
            }

            MessageModels.CpModeChangeMsg lastModeChange = GlobalDataManager.getInstance().getLastModeChange();
            // Ring edges count only while phoneCallMode is 1 in both messages. For example, last
            // {call 1, audio 2} and new {call 1, audio 4} raise ring on; last {call 1, audio 4}
            // and new {call 1, audio 0} raise ring off.
            if (lastModeChange.phoneCallMode == msg.phoneCallMode && msg.phoneCallMode == 1) {
                if (msg.mainAudioMode == 4 && lastModeChange.mainAudioMode != msg.mainAudioMode) {
                    onPhoneRingOn();
                }
                if (lastModeChange.mainAudioMode == 4 && lastModeChange.mainAudioMode != msg.mainAudioMode) {
                    onPhoneRingOff();
                }
            }
            if (lastModeChange.phoneCallMode != msg.phoneCallMode) {
                // Entering call mode 1 turns the call on; leaving 1 turns it off. A change between
                // two other values, such as 0 to 2, triggers neither.
                if (msg.phoneCallMode == 1) {
                    onPhoneCallOn();
                    Log.i ("DeamonService", " PHONE CALL ON");
                } else if (lastModeChange.phoneCallMode == 1) {
                    onPhoneCallOff();
                    Log.i ("DeamonService", " PHONE CALL OFF");
                }
                // phoneCallMode is written into the stored object here, but setLastModeChange below
                // replaces the whole stored message anyway, so later comparisons always use the
                // latest message.
                lastModeChange.phoneCallMode = msg.phoneCallMode;
            }
            if (lastModeChange.mainAudioMode != msg.mainAudioMode) {// SIRI唤醒语音标志
                // Main audio mode 3 marks voice: entering it calls onVoiceOn and leaving it calls
                // onSiriOff. Because the ring checks run first, a jump from 4 to 3 during a call
                // sends ring off, then voice on.
                if (msg.mainAudioMode == 3) {
                    onVoiceOn();
                } else if (lastModeChange.mainAudioMode == 3) {
                    onSiriOff();
                }
            }

            if (lastModeChange.turnByTurnMode != msg.turnByTurnMode) {
                // Only the values 1 and 0 switch navigation status; a change to any other value is
                // ignored.
                if (msg.turnByTurnMode == 1) {
                    onCarplayGisOn();
                } else if (msg.turnByTurnMode == 0){
                    onCarplayGisOff();
                }
            }


            // This must run last. Every comparison above reads the previous message from
            // getLastModeChange, so storing the new one earlier would hide every transition.
            GlobalDataManager.getInstance().setLastModeChange(msg);

        }
    };


    /**
     * 通道监听器
     */
    SocketClient.MessageListener channelListener = new SocketClient.MessageListener() {
        @Override
        public void onMessage(MessageModels.NoticeMsg msg) {
            AppLog.logInfoMessage("DeamonService", "noticeMsg:" + msg);
            switch (msg.noticeMsg) {
                case 0:// 开启
                    if (!GlobalDataManager.getInstance().isPendingRoute()) {
                        onPhoneCallOn();
                    }
                    break;
                case 1:// 结束
                    if(!GlobalDataManager.getInstance().isPendingRoute()) {
                        onPhoneCallOff();
                    }
                    break;
                case 2:
                    if (uiCallback != null) {
                        uiCallback.onNoticeUsbOtg();
                    }
                    break;
                case 3:
                    if (uiCallback != null) {
                        uiCallback.onDisconnected();
                    }
                    break;
                case 18:
                    // Notice 18 shows a fixed error toast through the main looper.
                    toastError(" ErrCode: 501");
                    break;
                case 19:
                    if (!GlobalDataManager.getInstance().isPendingRoute()) {
                        onVoiceOn();
                    }
                    break;
                case 20:
                    if (!GlobalDataManager.getInstance().isPendingRoute()) {
                        onSiriOff();
                    }
                    break;

            }
        }
    };


    /**
     * Message dispatcher on the main looper. Each message is forwarded to every non-null handler
     * in the handlers list, under that list's lock, so adding or removing handlers must also
     * synchronize on it.
     */
    class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (handlers) {
                for (Handler handler : handlers) {
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }


}
