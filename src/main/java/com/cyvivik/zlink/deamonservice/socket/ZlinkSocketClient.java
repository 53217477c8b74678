/*
 * Keeps a string control state that normally advances notCon, justCon, inited, waitReqVideo,
 * videoReqed. Every setState mirrors that state into GlobalDataManager and reports real changes to
 * the StateListener. A background read thread parses framed messages and runs state messages (257)
 * through stateChangeListener. On wait-init that listener sends the init request (258); once the
 * phone is running and setReady(true) has been called, it asks the VideoClient given to setSender
 * for a frame. Socket breaks reset the state to notCon, and refreshState re-derives it from the
 * connection before asking for status.
 */
package com.cyvivik.zlink.deamonservice.socket;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.cyvivik.zlink.main.view.AudioFocusManager;
import com.cyvivik.zlink.main.view.MainActivity;
import com.obsalix.commonlib.utils.log.AppLog;

import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.auth.HexCodec;
import app.auth.PromptStrings;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import wireless.WirelessManager;
import app.util.AppUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Control-channel client: sends the init parameters to the phone and dispatches
 * the state, info, notice and data messages received from it.
 */
public class ZlinkSocketClient extends SocketClient {
    private int queueSize = 5;

    /**
     * Bounded to queueSize (5) entries; cleared in onChange and each time the read thread starts.
     */
    private ArrayBlockingQueue<MessageModels.VideoData> queue = new ArrayBlockingQueue<>(queueSize);
    private ZlinkSocketClient.DataListener dataListener;
    private ZlinkSocketClient.StateListener stateListener;
    private InfoListener infoListener;

    /**
     * Must be set through setSender before a running state arrives with ready true, because
     * requestVideoFrame calls it.
     */
    private VideoClient sender;
    /**
     * Set by setReady; gates the frame request in onPhoneRunning.
     */
    private boolean ready = false;
    //Status
    private String controlState = "";

    /**
     * No StateListener exists yet at construction, so this first notCon only produces the "cb
     * is-null" log.
     */
    public ZlinkSocketClient() {
        setState("notCon");
    }

    public interface DataListener {
        void onLogNotice(MessageModels.LogNoticeMsg log);

        void onBtInfo(MessageModels.BtInfoMsg btInfo);

        void onCpModeChange(MessageModels.CpModeChangeMsg cp);

        void onPhoneInfo(MessageModels.PhoneInfoMsg ph);

    }

    public interface InfoListener {
        void onInfo(MessageModels.InfoData infoData);
    }

    public interface StateListener {
        void onStateChanged(String msg);
    }

    public interface StateChangeListener {
        void onSocketState(MessageModels.StateData sta);
    }

    /**
     * Maps the phone's state codes to local handling: 0 runs the init logic, 1 only records
     * inited, and 2, 4, 5 and 6 mean a phone is running. Other codes are ignored, and so is every
     * code while DeamonService.appSuspended is true.
     */
    private StateChangeListener stateChangeListener = new StateChangeListener() {
        @Override
        public void onSocketState(MessageModels.StateData msg) {
            Log.i("zj", "stat:" + msg.state);

            if (DeamonService.appSuspended) {
                Log.i("zj", " ifAppSuspend = true, onStateChanged skipped!!");
                return;
            }

            switch (msg.state) {
                case 0://WAIT_INIT
                    AppLog.logInfoMessage("zj", "onStateChanged...wait_init");
                    onWaitInit();
                    break;
                case 1://INITED
                    setState("inited");
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                    onPhoneRunning(msg.state);
                    break;
            }
        }
    };

    /**
     * Records the type of the running phone and, unless video was already requested,
     * moves on to waiting for the video request.
     */
    private void onPhoneRunning(int stat) {
        Log.i("zj", "p-running, Stat:" + controlState);
        String phoneType = "";
        // Codes 2 and 6 both map to IPHONE; any other code leaves the type empty.
        switch (stat) {
            case 2:
                phoneType = "IPHONE";
                break;
            case 4:
                phoneType = "ANDROID-CARLIFE";
                break;
            case 5:
                phoneType = "ANDROID-AUTO";
                break;
            case 6:
                phoneType = "IPHONE";
                break;
        }
        GlobalDataManager.getInstance().setPhoneType(phoneType);
        // Skipped once the frame has been requested, so repeated running states do not request
        // video again.
        if (!controlState.equals("videoReqed")) {
            // Only the first running state after init may set auto-connect and bring MainActivity
            // forward; one arriving in waitReqVideo goes straight to the state update.
            if (controlState.equals("inited")) {
                GlobalDataManager.getInstance().setAutoConnect(true);

                boolean sysDisAutoDaemon = SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false);
                Log.i("zj", "sys-persist.sys.zlink.autod.disa " + sysDisAutoDaemon);

                boolean lostFocus = GlobalDataManager.getInstance().isLostAudioFocus();

                // bring the app to the foreground unless disabled by property or audio focus was lost
                if (AppApplication.getCurrentActivity() == null && !sysDisAutoDaemon && !lostFocus) {
                    MainActivity.launch(AppApplication.getInstance());
                    AppLog.logInfoMessage(tag, " app is backGround, and got phone_runing state, so switch to MainActivity. ");
                }
            }
            setState("waitReqVideo");
            // Without ready, no frame is requested here and the state stays waitReqVideo.
            if (ready) {
                requestVideoFrame();
            }

        }

    }

    /**
     * lastAuthed records that auth once succeeded, so a later failure means the auth file was
     * lost. authRequested allows one forced auth check in MainActivity per successful auth.
     */
    private boolean lastAuthed = false, authRequested = false;

    /**
     * Handles the wait-init state: checks screen size and local auth, then sends the
     * init parameters when the app is in the foreground or background connection is enabled.
     */
    private void onWaitInit() {
        // These call, assistant and stopped flags are cleared on every wait-init, before any of
        // the early returns below.
        GlobalDataManager.getInstance().setPhoneCalling(false);
        GlobalDataManager.getInstance().setSiriActive(false);
        GlobalDataManager.getInstance().setStopped(false);
        AudioFocusManager.getInstance().onSiriOff();

        // A zero screen dimension means the size isn't known yet; init waits for a later
        // wait-init.
        if (ConfigManager.getScreenW() == 0 || ConfigManager.getScreenH() == 0) {
            Log.i("zj", " on receive wait-init, but the Gl w or h is 0 . so return.");
            return;
        }

        if (!AuthManager.getInstance().isLocalAuthed(AppApplication.getInstance())) {
            Log.i("zj", " on receive wait-init, but the zlink is not authed! lastAuthed:" + lastAuthed);
            if (lastAuthed) {
                Log.i("zj", " Auth File Missed! Toast Msg!");
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(),
                        PromptStrings.getActivateOnlineHint());
            }
            // authRequested is cleared here, so the forced check launches at most once until auth
            // succeeds again.
            if (authRequested && AppApplication.getCurrentActivity() != null && AppApplication.getCurrentActivity() instanceof MainActivity) {
                authRequested = false;
                MainActivity.launchWithTodo(AppApplication.getInstance(), "forceLocalAuthCheck");
            }
            return;
        }
        lastAuthed = true;
        authRequested = true;
        // Init is sent only with an activity in front or with background connection enabled;
        // otherwise this wait-init sends nothing.
        if (AppApplication.getCurrentActivity() != null
                || GlobalDataManager.getInstance().isBgConnEnabled()) {
            // size[0] is the width and size[1] the height; both are stored globally before
            // sending.
            int[] size = ContextUtils.calcInitSize(ConfigManager.getScreenW(), ConfigManager.getScreenH(), ConfigManager.isDistinctEnable());

            int w = size[0];
            int h = size[1];

            GlobalDataManager.getInstance().setInitVideoHeight(h);
            GlobalDataManager.getInstance().setInitVideoWidth(w);

            int dPos = ConfigManager.getInt("type_driver_pos_setting");
            int ifDev = GlobalDataManager.getInstance().getVehicleType();

            int linkT = getInitMode();

            byte[] acfg = null;

            // Auto config bytes are attached only when the link mode includes FLAG_EIGHT.
            // getAcfgBytes may still return null, in which case sendInit leaves out param 10.
            int acfgFlag = MessageModels.FLAG_EIGHT;
            if ((linkT & acfgFlag) == acfgFlag) {
                acfg = GlobalDataManager.getInstance().getAcfgBytes();
                Log.i("zj", "add Auto Cfg:" + ((acfg == null) ? " NULL " : " len:" + acfg.length));
            }
            // The rate is fixed at 30 and saved to ConfigManager, matching param 2 of the init.
            int rate = 30;

            ConfigManager.setVRate(rate);

            // The AP counts as on whenever an SSID is set.
            boolean isApOn = !TextUtils.isEmpty(WirelessManager.getInstance().getApSsid());
            byte[] iconData = null;
            if (GlobalDataManager.getInstance().isOemPathValid()) {
                iconData = GlobalDataManager.getInstance().getCachedBytes();
                // Icons over 51200 bytes (50 * 1024) are dropped, not sent; exactly 51200 bytes is
                // still sent.
                if (iconData != null && iconData.length > 51200) {
                    Log.i("zj", " iconData Err! len > 50*1024, so do-not-set! ");
                    iconData = null;
                }
            }
            // A mode of 0, for example from an empty reg mode, sends no init and leaves the state
            // unchanged.
            if (linkT != 0) {
                // iconName is null here, so param 13 is never sent on this path.
                sendInit(w, h, rate, dPos, ifDev, linkT, acfg, isApOn, iconData, null);
                setState("inited");
            } else {
                Log.i("zj", "donot-init, initType:" + linkT);
            }
        } else {
            Log.i("zj", " APP-BACKGROUND DON'T-INIT retun!");
        }
    }

    /**
     * The synchronized method holds the waitReqVideo guard and the move to videoReqed together.
     * Concurrent callers of this method therefore send at most one frame request per transition.
     */
    private synchronized void requestVideoFrame() {
        Log.i("zjd", "reqFFrame, ");
        if (!controlState.equals("waitReqVideo")) return;
        setState("videoReqed");
        sendReqFrame();
    }

    private void sendReqFrame() {
        sender.connectVideo(51818, "reqFrame");
    }

    @Override
    public Socket connect(int port, boolean needRead) throws IOException {

        // Only a non-null socket moves the state to justCon; a null return leaves it unchanged.
        Socket so = super.connect(port, needRead);

        if (so != null) {
            setState("justCon");
        }
        return so;
    }

    @Override
    public void onChange() {
        queue.clear();
    }

    /**
     * Builds message 258 from params keyed by id: 0 width and 1 height as shorts; 2 rate, 3 driver
     * position, 4 device kind and 9 init type as bytes; 11 the AP flag. Optional params are 10
     * auto config, 12 icon bytes and 13 icon name. The narrowing casts wrap out-of-range values,
     * e.g. a width of 40000 becomes -25536.
     */
    public void sendInit(int w, int h, int r, int dPos, int ifDev, int linkT, byte[] autoCfg,
                         boolean isApOn, byte[] iconData, String iconName) {
        Log.i("zj", " ^=^ w:" + w + ", h:" + h + ", r:" + r + ", dPos:" + dPos + ", ifDev:" + ifDev + ",linkT:" + linkT + ",acfgNotNull:" + (autoCfg != null)
                + ", isApOn:" + isApOn + ", cp-iconData:" + (iconData != null) + ", cpIconName:" + iconName);
        List<HexCodec.MessageParam> params = new ArrayList<HexCodec.MessageParam>();
        HexCodec.MessageParam param_w = new HexCodec.MessageParam(0, (short) w);
        HexCodec.MessageParam param_h = new HexCodec.MessageParam(1, (short) h);
        HexCodec.MessageParam param_r = new HexCodec.MessageParam(2, (byte) r);
        HexCodec.MessageParam param_driverPos = new HexCodec.MessageParam(3, (byte) dPos);
        HexCodec.MessageParam param_deviceKind = new HexCodec.MessageParam(4, (byte) ifDev);
        HexCodec.MessageParam param_initType = new HexCodec.MessageParam(9, (byte) linkT);
        params.add(param_w);
        params.add(param_h);
        params.add(param_r);
        params.add(param_driverPos);
        params.add(param_deviceKind);
        params.add(param_initType);

        if (autoCfg != null) {
            HexCodec.MessageParam param_autoCfg = new HexCodec.MessageParam(10, autoCfg);
            params.add(param_autoCfg);
        }
        // Always sent, unlike 10, 12 and 13. It is passed as an int rather than cast to a byte
        // like the other small values.
        HexCodec.MessageParam param_apinfo = new HexCodec.MessageParam(11, isApOn ? 1 : 0);
        params.add(param_apinfo);

        if (iconData != null) {
            Log.i("zj", " init-iconData-len:" + iconData.length);
            HexCodec.MessageParam param_iconData = new HexCodec.MessageParam(12, iconData);
            params.add(param_iconData);
        }
        // A null or empty name is omitted.
        if (!TextUtils.isEmpty(iconName)) {
            HexCodec.MessageParam param_iconName = new HexCodec.MessageParam(13, iconName);
            params.add(param_iconName);
        }

        sendRequestWithParams((short) 258, params);
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }


    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setSender(VideoClient sender) {
        this.sender = sender;
    }

    /**
     * Sends message 266 with 0 = ssid and 1 = psk; nothing is sent if either is null or empty.
     */
    public void sendApInfo(String ssid, String psk) {
        Log.i("zj", "sendApInfo: " + ssid);
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(psk)) {
            Log.i(tag, " sendApInfo, ssid or pwd is empty! return!!");
            return;
        }
        List<HexCodec.MessageParam> params = new ArrayList<HexCodec.MessageParam>();
        HexCodec.MessageParam param_ssid = new HexCodec.MessageParam(0, ssid);
        HexCodec.MessageParam param_psk = new HexCodec.MessageParam(1, psk);
        params.add(param_ssid);
        params.add(param_psk);
        sendRequestWithParams((short) 266, params);
    }


    @Override
    protected void startReadThread() {
        AppLog.logInfoMessage(tag, "beginToGetData, begin ");

        if (stateChangeListener == null) {
            throw new RuntimeException("mOngetStateMsgCB must not null !");
        }

        Thread dataThread = new Thread() {
            public void run() {

                AppLog.logInfoMessage(tag, " beginToGetData...run...mGetDataExit.mExit:" + state.stopped);
                // Clears stale queued data before the first read on this connection.
                queue.clear();

                while (true) {
                    if (state.stopped) {
                        break;
                    }
                    // Each pass reads one 9-byte header. An invalid header leaves msg null, and
                    // the loop simply reads on.
                    byte[] headBuf = new byte[9];

                    MessageModels.BaseMsg msg = null;
                    try {

                        int headSize = readFully(headBuf, state);

                        if (headSize > 0 && HexCodec.MessageParser.isValidHeader(headBuf)) {//Parse the head-map to (msg.msgType, msg.bodyLen)
                            msg = parseMessage(headBuf, state);
                        }

                        // The exit checks come after the read: the stop flag wins, -1 ends
                        // quietly, and only -2 runs handleSocketBreak, which also resets the state
                        // to notCon.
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
                            // Dispatches by message type; the listeners for 272-276 and 264 are
                            // null-checked, and unknown types are ignored.
                            switch (msg.msgType) {
                                case 257:
                                    MessageModels.StateData msgState = (MessageModels.StateData) msg;
                                    // State messages are handled on this read thread, so the init
                                    // and frame requests they trigger are also sent from it.
                                    stateChangeListener.onSocketState(msgState);
                                    break;
                                case 260:
                                    MessageModels.InfoData msgInfo = (MessageModels.InfoData) msg;
                                    AppLog.logInfoMessage(tag, "ongetInfoData:" + msgInfo);
                                    infoListener.onInfo(msgInfo);
                                    break;
                                case 274:
                                    MessageModels.LogNoticeMsg log = (MessageModels.LogNoticeMsg) msg;
                                    if (dataListener != null) {
                                        dataListener.onLogNotice(log);
                                    }
                                    break;
                                case 272:
                                    MessageModels.BtInfoMsg btInfo = (MessageModels.BtInfoMsg) msg;
                                    if (dataListener != null) {
                                        dataListener.onBtInfo(btInfo);
                                    }
                                    break;
                                case 275:
                                    MessageModels.CpModeChangeMsg cp = (MessageModels.CpModeChangeMsg) msg;
                                    if (dataListener != null) {
                                        dataListener.onCpModeChange(cp);
                                    }
                                    break;
                                case 276:
                                    MessageModels.PhoneInfoMsg ph = (MessageModels.PhoneInfoMsg) msg;
                                    if (dataListener != null) {
                                        dataListener.onPhoneInfo(ph);
                                    }
                                    break;
                                case 264:
                                    MessageModels.NoticeMsg notice = (MessageModels.NoticeMsg) msg;
                                    if (messageListener != null) {
                                        messageListener.onMessage(notice);
                                    }
                                    break;

                            }
                        }
                    } catch (Exception e) {
                        // Exceptions, including failed casts, are logged and the loop goes on with
                        // the next header.
                        AppLog.logException(tag, e);
                    }
                }
                AppLog.logInfoMessage(tag, " beginGetData, end");
            }
        };
        dataThread.start();
    }

    public void setState(String state) {
        Log.i("zj", " set-C-Stat :" + state);

        // The listener fires only on a non-empty state that differs from the current one, ignoring
        // case; controlState and the synced flags are updated every time.
        if (!TextUtils.isEmpty(state) && !state.equalsIgnoreCase(controlState)) {
            if (stateListener != null) {
                stateListener.onStateChanged(state);
            } else {
                Log.i("zj", " set-C-Stat cb is-null, Err!");
            }
        }

        controlState = state;
        syncVideoMode();
    }

    /**
     * Only records the flag and requests no frame itself. A phone already in waitReqVideo gets its
     * frame on its next running state.
     */
    public void setReady(boolean ready) {
        Log.i("zj", " SV-READY: " + ready);
        this.ready = ready;
    }

    @Override
    protected void handleSocketBreak() {
        // The base handling runs first, then the state drops to notCon and the global connection
        // flag is cleared.
        super.handleSocketBreak();
        setState("notCon");
        GlobalDataManager.getInstance().setHasConnection(false);
    }

    /**
     * Like requestHwId (259) and requestStatus (256), this sends a bare request with no params,
     * here 261.
     */
    public void requestRestart() {
        AppLog.logInfoMessage(tag, "restart....");
        sendRequest((short) 261);
    }


    /**
     * 262 {0: byte 1 night / 0 day}: the car's lights mode for the phone's screen.
     */
    public void sendDark(boolean dark) {
        List<HexCodec.MessageParam> params = new ArrayList<HexCodec.MessageParam>();
        params.add(new HexCodec.MessageParam(0, (byte) (dark ? 1 : 0)));
        sendRequestWithParams((short) 262, params);
    }

    public void requestHwId() {
        AppLog.logInfoMessage(tag, "requestHWId");
        sendRequest((short) 259);
    }

    public void requestStatus() {
        Log.i("zj", "reqStatus...");
        sendRequest((short) 256);
    }

    /**
     * When connected, videoReqed steps back to waitReqVideo so that a new frame request is
     * possible, and any other state becomes justCon; when not connected the state is notCon.
     * Example: connected in inited gives justCon. Status (256) is then requested.
     */
    public void refreshState() {
        setState(isConnected() ?
                ("videoReqed".equalsIgnoreCase(controlState) ? "waitReqVideo" : "justCon") : "notCon");
        requestStatus();
    }

    /**
     * Publishes controlState and marks the link registered only in the two video states,
     * waitReqVideo and videoReqed, compared ignoring case.
     */
    private void syncVideoMode() {
        GlobalDataManager.getInstance().setControlState(controlState);

        GlobalDataManager.getInstance().setRegistered(
                "waitReqVideo".equalsIgnoreCase(controlState) || "videoReqed".equalsIgnoreCase(controlState));
    }

    /**
     * Turns the reg mode letters into init flag bits. W adds FLAG_TWO and L adds FLAG_ONE unless
     * the cp property disables them; A adds FLAG_EIGHT unless the auto property disables it. Debug
     * info or isCarLifeEnable swaps FLAG_EIGHT for FLAG_FOUR. Example: reg "AWL" with no
     * properties gives FLAG_TWO|FLAG_ONE|FLAG_EIGHT, logged as "WLA"; with isCarLifeEnable true it
     * gives FLAG_TWO|FLAG_ONE|FLAG_FOUR, logged as "WLC".
     */
    public static int getInitMode() {
        String reg = ConfigManager.getRegMode();
        int mode = 0;
        // An empty reg mode returns 0, which makes onWaitInit skip the init.
        if (TextUtils.isEmpty(reg)) {
            Log.i("zj", "regMode empty!");
            return mode;
        }

        // modeStr only feeds the log lines below.
        String modeStr = "";
        //禁用车机投屏模式时不传
        boolean disCp = SystemProperties.getBoolean("persist.sys.zlink.cp.disa", false);
        if (!disCp) {
            if (reg.contains("W")) {
                mode |= MessageModels.FLAG_TWO;
                modeStr += "W";
            }
            if (reg.contains("L")) {
                mode |= MessageModels.FLAG_ONE;
                modeStr += "L";
            }
        }

        boolean disAu = SystemProperties.getBoolean("persist.sys.zlink.auto.disa", false);
        if (!disAu) {
            if (reg.contains("A")) {
                mode |= MessageModels.FLAG_EIGHT;
                modeStr += "A";
            }
        }

        // FLAG_FOUR is set here even when reg has no A, and any A is replaced by C in the logged
        // string.
        if (GlobalDataManager.getInstance().isDebugInfo() || ConfigManager.isCarLifeEnable()) {
            mode &= (~MessageModels.FLAG_EIGHT);
            mode |= MessageModels.FLAG_FOUR;
            modeStr = modeStr.replace("A", "");
            modeStr = modeStr.replace("C", "");
            modeStr += "C";
        }

        Log.i("zj", "persist.sys.zlink.cp.disa " + disCp);
        Log.i("zj", "persist.sys.zlink.auto.disa " + disAu);
        Log.i("zj", "reg-mode:" + reg + ",\npersist.sys.zlink.cp.disa:" + disCp
                + ",\npersist.sys.zlink.auto.disa " + disAu + ",\ninitMode: " + mode + " -> " + modeStr);
        return mode;
    }
}
