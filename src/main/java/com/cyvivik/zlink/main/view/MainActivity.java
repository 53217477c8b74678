/*
 * Hosts the phone-projection screen. It starts the link service through LogicManager and registers
 * itself as the ServiceListener for connection, video, phone-info and key events. A VideoDecoder
 * renders into the SurfaceView. Touches on the surface are scaled to the phone's screen and sent
 * as touch events, and hardware keys are mapped and then forwarded to the remote API. A chain of
 * AuthManager callbacks checks activation locally and with a server, and the resulting authed flag
 * decides whether video is brought to the foreground, while lifecycle methods keep the status
 * text, cover view, audio focus and gesture lock in step with visibility.
 */
package com.cyvivik.zlink.main.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.auth.DialogUtil;
import deamon.client.LogicManager;
import deamon.client.ServiceListener;
import lib.link.app.client.codec.VideoDecoder;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.config.MicChecker;
import app.config.ReportManager;
import app.gesture.GestureManager;
import app.gesture.StatusListener;
import wireless.WirelessManager;

import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.base.BaseActivity;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.cyvivik.zlink.setting.SettingActivity;
import com.cyvivik.zlink.view.AboutActivity;
import com.cyvivik.zlink.view.AuthInfoActivity;
import com.cyvivik.zlink.view.HelpActivity;
import com.cyvivik.zlink.wget.ProgressBarRoundRectL2R;

public class MainActivity extends BaseActivity implements View.OnClickListener, ServiceListener {
    private ProgressBarRoundRectL2R connectProgressBar;// 连接状态背景
    private TextView connectStateText, debugInfoView;
    private ImageView connectStateIcon;
    SurfaceView surfaceView;// 显示手机投屏界面
    private View rootView, muteView;
    View fillAreaView;
    private CommandReceiver commandReceiver;
    private VideoDecoder decoder;
    private boolean channelError = false, authed = false, authRequested = false;
    /**
     * Loaded from config in onCreate; the first hard-key message turns it on and persists the
     * gesture-setting flag once.
     */
    private boolean hardKeyReady = false;
    private LogicManager carplayController;
    Dialog loadingDialog;
    /**
     * videoWidth and videoHeight are written by VideoEventListener.onVideoSize; logLineCount
     * numbers the lines shown by onDebugLog.
     */
    int videoWidth, videoHeight, logLineCount;
    /**
     * Time of the last back press, in milliseconds, used by onKeyDown for its 600 ms double-press
     * window.
     */
    long lastBackTime;
    /**
     * Created with the activity, so its runnables run on the UI thread. It is shared with
     * GlobalDataManager and VideoEventListener, and all its pending callbacks are dropped in
     * onDestroy.
     */
    Handler handler = new Handler();
    /**
     * Y of the pointer with id 1 when a second finger goes down; set to -1 on ACTION_UP.
     */
    private float secondPointerY;

    /**
     * GestureManager reports recognised gestures here; each status is forwarded as a key command
     * through LogicManager, and the enabled state is persisted in ConfigManager.
     */
    StatusListener gestureListener = new StatusListener() {
        @Override
        public void notifyStatus(String status, int signal) {
            LogicManager.getInstance(MainActivity.this).sendKey(status, signal);
        }

        @Override
        public void setEnabled(boolean b) {// 反馈手势开启状态
            ConfigManager.setCanUseGesture(b);
        }
    };

    /**
     * True while the delayed activation check posted by onResume is pending, so resumes within its
     * 3 s delay do not queue a second check.
     */
    private boolean devIdCheckPosted = false;

    /**
     * While false, setRootVisible(true) is ignored. stopVideo clears it in hide-on-disconnect mode
     * and onStop sets it back, so the cover stays hidden until the page has left the screen.
     */
    private boolean rootVisibleAllowed = true;

    /**
     * Must run after setContentView. The same touchListener is attached to the surface and to the
     * v_touchSpec view, so coordinates are scaled against whichever view was touched.
     */
    private void initViews() {
        connectStateText = (TextView) findViewById(R.id.tv_connect_state);
        surfaceView = (SurfaceView) findViewById(R.id.sv_video_display);
        rootView = findViewById(R.id.fl_root_view);
        muteView = findViewById(R.id.iv_mute);
        findViewById(R.id.v_not_auth).setOnClickListener(this);

        surfaceView.getHolder().addCallback(surfaceCallback);
        surfaceView.setOnTouchListener(touchListener);
        findViewById(R.id.v_touchSpec).setOnTouchListener(touchListener);

        fillAreaView = findViewById(R.id.fl_video_fill_area);
        connectProgressBar = (ProgressBarRoundRectL2R) findViewById(R.id.iv_connect_state_bg);
        connectStateIcon = (ImageView) findViewById(R.id.iv_connect_state);

        debugInfoView = (TextView) findViewById(R.id.tv_debug_info);
        TextView notAuthView = (TextView) findViewById(R.id.v_not_auth);
        // Shows the English label when the app language is "en" and the Chinese label otherwise.
        notAuthView.setText("en".equalsIgnoreCase(AppUtils.getAppLanguage()) ? " Inactivated,click to activate " : "未激活，点击激活");

        TextView verNoticeTv = (TextView) findViewById(R.id.tv_ver_notice);
        verNoticeTv.setText(ContextUtils.getVersionName(this));

        hideLogoName();
    }

    private void hideLogoName() {
        TextView logoNameView = (TextView) findViewById(R.id.tv_logo_name);
        logoNameView.setVisibility(View.GONE);
    }

    /**
     * In multi-window mode the page finishes; otherwise moveTaskToBack hides the task and keeps
     * this instance and its connection alive.
     */
    private void exitOrBackground() {
        if (isInMultiWindow()) {
            Log.i("mainp", "toBackG: finish");
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * 0 means not linked, 1 linking, 2 linked; onResume reapplies the stored value to redraw the
     * status views.
     */
    private int phoneState = 0;// set a record for default resume

    /**
     * Video is only foregrounded while a surface exists. Creation marks the page active and asks
     * the remote side for video; destruction stops the decoder first and then clears the active
     * flag, which onResume and onServiceBind read before re-requesting video.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.i("zj", "SV-Changed...");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("zj", "SV-Created...");
            GlobalDataManager.getInstance().setActive(true);
            setVideoForeground(true);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("zj", "SV-Destroyed....");
            decoder.stopDecoding();
            GlobalDataManager.getInstance().setActive(false);
            setVideoForeground(false);
        }
    };

    /**
     * Request codes for the auth page and settings page; onActivityResult branches on them.
     */
    private static final int CAR_AUTH = 102;
    private static final int SETTING = 101;

    public static void launch(Context context) {
        launchWithTodo(context, null);
    }

    /**
     * @param todoType  可以传入如下值：
     *           openAp: 开启wifi-ap
     *           toAuth: 跳到授权页面
     *           forceLocalAuthCheck: 重新检查本地授权
     */
    public static void launchWithTodo(Context context, String todoType) {
        Log.i("zj", " Main skipTo, t:" + todoType);
        Intent i = new Intent();
        i.setClass(context, MainActivity.class);
        if (!TextUtils.isEmpty(todoType)) {
            i.putExtra("todoType", todoType);
        }
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    // 媒体键只在主音频播放时转发并拦截,其余按键转发但不拦截
    private boolean dispatchKey(int keyCode, String eventDetail) {
        // Returns true only when the key was sent and must be consumed. With no API nothing is
        // sent and false is returned. A media key such as KEYCODE_MEDIA_NEXT while main audio is
        // not playing breaks out of the switch unsent and returns false. Any other key, such as
        // BACK, is sent but returns false, so the caller's own handling still runs.
        if (carplayController.getApi() != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (GlobalDataManager.getInstance().getIsMainAudioPlaying()) {
                        carplayController.getApi().sendCommand(eventDetail, keyCode);
                        return true;
                    }
                    break;
                default:
                    carplayController.getApi().sendCommand(eventDetail, keyCode);
                    return false;
            }
        }
        return false;
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Only the primary pointer's position is sent. sendTouch gets 1 for down, 2 for move
            // and 0 for up. DOWN and MOVE return true so the view keeps receiving the gesture.
            int[] ps;
            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    ps = mapTouchToVideo((int) e.getX(), (int) e.getY(), v);
                    carplayController.sendTouch(1, ps[0], ps[1]);
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // The second finger's Y is recorded only when exactly two pointers are down
                    // and the new one has id 1; both paths return false.
                    if (e.getPointerCount() != 2) {
                        return false;
                    }
                    AppLog.logInfoMessage("mainp", " onTouch, second point down.");
                    if (e.getPointerId(1) != 1) {
                        return false;
                    }
                    secondPointerY = e.getY(1);
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    ps = mapTouchToVideo((int) e.getX(), (int) e.getY(), v);
                    // When move events are disabled, each move is resent as a down event (code 1)
                    // at the new position.
                    if (GlobalDataManager.getInstance().isMoveEventEnabled()) {
                        carplayController.sendTouch(2, ps[0], ps[1]);
                    } else {
                        carplayController.sendTouch(1, ps[0], ps[1]);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    ps = mapTouchToVideo((int) e.getX(), (int) e.getY(), v);
                    carplayController.sendTouch(0, ps[0], ps[1]);
                    // ACTION_UP comes with the last pointer lifting, so the count here is one and
                    // the stored second-finger Y is reset.
                    if (e.getPointerCount() < 2) {
                        secondPointerY = -1;
                    }
                    return false;
                }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * 根据view控件宽高映射上手机图像宽高的坐标
     */
    private int[] mapTouchToVideo(int x, int y, View v) {
        // Scales view coordinates by the ratio of the view size to the phone screen size held in
        // GlobalDataManager. A view of 1280x720 touched at (640, 360) with a 1920x1080 phone gives
        // rx = ry = 0.5, so the result is (960, 540).
        int[] xy = {0, 0};
        float rx = x * 1.0f / v.getWidth();
        float ry = y * 1.0f / v.getHeight();
        xy[0] = (int) (GlobalDataManager.getInstance().getScreenWidth() * rx);
        xy[1] = (int) (GlobalDataManager.getInstance().getScreenHeight() * ry);
        return xy;
    }

    private void setConnectText(String str) {
        connectStateText.setText(str);
    }

    /**
     * State 0 unhighlights the bar and shows the not-linked text with the phone icon. State 1
     * resets the progress, and state 2 highlights the bar. Both show the stored phone name, or a
     * default string when it is empty, and the iPhone or Android icon. Any other value is only
     * stored.
     */
    private void setPhoneState(int pstate) {
        Log.i("mainp", " setPhoneState, pstate:" + pstate);
        phoneState = pstate;
        if (pstate == 0) {
            connectProgressBar.setHighlighted(false);
            connectStateText.setText(getResources().getText(R.string.phone_not_link));
            connectStateIcon.setImageResource(R.drawable.phone);
            return;
        }
        int icon = R.drawable.iphone;
        if (pstate == 1) {
            connectProgressBar.setProgress(0);
            String name = getResources().getText(R.string.phone_linking).toString();
            if (!TextUtils.isEmpty(GlobalDataManager.getInstance().getPhoneName())) {
                name = GlobalDataManager.getInstance().getPhoneName();
            }
            connectStateText.setText(name);
            connectStateIcon.setImageResource(GlobalDataManager.getInstance().isIphone() ? icon : R.drawable.android);
        } else if (pstate == 2) {
            connectProgressBar.setHighlighted(true);
            String name = getResources().getText(R.string.android_linked).toString();
            if (!TextUtils.isEmpty(GlobalDataManager.getInstance().getPhoneName())) {
                name = GlobalDataManager.getInstance().getPhoneName();
            }
            connectStateText.setText(name);
            connectStateIcon.setImageResource(GlobalDataManager.getInstance().isIphone() ? icon : R.drawable.android);
        }
    }

    private void showNoticeToast(String msg) {
        // Inflates a custom layout into a long toast anchored top-right with a 50-pixel offset
        // from both edges.
        Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        View toastView = LayoutInflater.from(this).inflate(R.layout.toast_view_notice, null);
        ((TextView) toastView.findViewById(R.id.tv_content)).setText(msg);
        toast.setView(toastView);
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, 50, 50);
        toast.show();
    }

    private void checkBtDelayed(int delayInMs) {
        String mode = ConfigManager.getRegMode();
        Log.i("zj", " toCheckBt, regMode: " + mode);
        // A scan is scheduled only when the registration mode contains "W" and no phone is
        // registered. Each call posts its own runnable, so repeated calls queue repeated scans.
        if (mode.contains("W")) {
            if (!GlobalDataManager.getInstance().isRegistered()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WirelessManager.getInstance().scanNow();
                    }
                }, delayInMs);
            }
        }
    }

    // carplay 开关视频
    void setVideoForeground(boolean foreground) {
        // When the controller or its API is not yet available the request is only logged and
        // dropped; onServiceBind and onResume send it again later.
        if (carplayController != null && carplayController.getApi() != null) {
            carplayController.getApi().setFlags(foreground, false);
        } else {
            Log.i("zj", "sendVideoFon, mL:" + carplayController + ", de:" + (carplayController != null ? carplayController.getApi() : " mloc-null ") + " isOn:" + foreground);
        }
    }

    private void showBlankToast() {
        AppLog.logInfoMessage("mainp", "onGetVideoFrame....");
        // Tells the decoder a frame has arrived, then shows a blank-layout toast centred on screen
        // for a short duration.
        decoder.onFrameReceived();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View toastView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_blank, null);
                Toast toast = new Toast(MainActivity.this);
                toast.setView(toastView);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Receives the decoder's callbacks and works directly on this activity's package-private
     * fields.
     */
    private VideoEventListener videoListener = new VideoEventListener(MainActivity.this);

    DialogUtil.CheckboxCountdownListener btBreakListener = new DialogUtil.CheckboxCountdownListener() {
        @Override
        public void onConfirm() {
        }

        @Override
        public void onChecked() {
            // Persists the "do not show again" choice under the key onPhoneInfo checks before
            // showing the Bluetooth dialog.
            ConfigManager.setDoNotShowAgain("notify-break-bt", true);
        }
    };

    private void onSilentUiChanged() {
        updateMuteVisibility();
    }

    private void stopVideo() {
        AppLog.logInfoMessage("mainp", "toStopVideo....");
        // In hide-on-disconnect mode the cover is blocked from reappearing and the page goes to
        // the background. Otherwise the cover is shown and the letterbox fill area hidden. The
        // decoder is then stopped and the status reset to not linked.
        if (ConfigManager.isHideOnDisconnect()) {
            Log.i("mainp", "onVideoDataEnd, Hide-On-DisConnect!");
            rootVisibleAllowed = false;
            handleBackKey();
        } else {
            setRootVisible(true);
            fillAreaView.setVisibility(View.GONE);
        }
        if (decoder != null) {
            Log.i("zj", "toStopVideo decoder null:" + (decoder == null));
            decoder.stopDecoding();
        }
        setPhoneState(0);
    }

    private void releaseServices() {
        // Audio is released first, then the connection and service are stopped, and the listener
        // is cleared last so later service events no longer reach this page; getApi() must be
        // non-null here.
        AudioFocusManager.getInstance().abandonMainFocus();
        AudioFocusManager.getInstance().notifyToStopAudio();
        carplayController.getApi().stopConnect();
        carplayController.stopService();
        carplayController.clearListener();
    }

    private void unregisterCommandReceiver() {
        // Skipped when the receiver was never registered.
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }
    }

    private void updateCoverDismiss() {
        boolean autoConnect = GlobalDataManager.getInstance().isAutoConnect();
        Log.i("zj", " setCoverDismiss, lateResponse:" + autoConnect + ", pRun:" + GlobalDataManager.getInstance().isRegistered());
        // The cover is hidden only when a phone is registered and auto-connect is off. In every
        // other case it is shown, subject to rootVisibleAllowed, with the fill area hidden.
        if (GlobalDataManager.getInstance().isRegistered() && !autoConnect) {
            setRootVisible(false);
        } else {
            setRootVisible(true);
            fillAreaView.setVisibility(View.GONE);
        }
    }

    private void updateFeatureIcons() {
        // Each feature icon depends on one letter of the upper-cased registration mode: "wl" shows
        // the W and L icons and hides the A icon.
        String featureCode = ConfigManager.getRegMode().toUpperCase();
        findViewById(R.id.v_fea_cpwl).setVisibility(featureCode.contains("W") ? View.VISIBLE : View.GONE);
        findViewById(R.id.v_fea_cp).setVisibility(featureCode.contains("L") ? View.VISIBLE : View.GONE);
        findViewById(R.id.v_fea_auto).setVisibility(featureCode.contains("A") ? View.VISIBLE : View.GONE);
        findViewById(R.id.v_fea_auto).getVisibility();
    }

    private void updateNoticeWarm(boolean isBgThread) {
        // The warning text comes from ContextUtils.checkMd5Libs; an empty result hides the notice
        // view.
        String warmMsg = ContextUtils.checkMd5Libs(isBgThread);
        TextView noticeTv = (TextView) findViewById(R.id.tv_noice_warm);
        int visibility = View.GONE;
        if (!TextUtils.isEmpty(warmMsg)) {
            noticeTv.setText(warmMsg);
            visibility = View.VISIBLE;
        }
        noticeTv.setVisibility(visibility);
    }

    /**
     * 判断本地是否已经激活
     */
    private void checkAuth() {
        // With a channel error authed is left unchanged. Once authed is true the local check is
        // not repeated. The device-id argument in the log is true unless the registration mode is
        // exactly "A".
        if (channelError) {
            Log.i("mainp", "checkifAuth: ChannelErr return!");
            return;
        }
        if (!authed) {
            authed = AuthManager.getInstance().isLocalAuthed(this);
        }
        AppLog.logInfoMessage("mainp", "checkifAuth....tk:" + ConfigManager.getTValue() + ",did:" +
                ContextUtils.getAuthDeviceId(!"A".equalsIgnoreCase(ConfigManager.getRegMode())) + ",ifAuthed:" + authed);
    }

    DialogUtil.SingleButtonListener singleButtonListener = new DialogUtil.SingleButtonListener() {
        @Override
        public void onClick2() {
            // Dismisses whatever dialog authDialog currently holds.
            DialogUtil.dismissDialog(authDialog);
        }
    };

    AuthManager.CheckCallback authResultCallback = new AuthManager.CheckCallback() {
        @Override
        public void onSuccess() {
            // The view change is posted to the UI thread. Video foregrounding, the success report
            // and a Bluetooth scan 2 s later run on the calling thread right away.
            authed = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.v_not_auth).setVisibility(View.GONE);
                    ContextUtils.broadcastApkInfos(MainActivity.this);
                }
            });
            setVideoForeground(true);
            ReportManager.getInstance().report("auth-server-suc");
            checkBtDelayed(2000);
        }

        @Override
        public void onNeedRegister(String localDId, String tickValue, String serverDId) {
            // For one specific platform name, the local serial hash is compared with the server's
            // device id. On a mismatch the server check runs again with the local hash and the
            // auth page is not shown. Otherwise the auth page opens for CAR_AUTH unless the user
            // already returned from it unactivated.
            boolean ifShow = true;
            boolean needRecheck = "zhuoxw".equalsIgnoreCase(GlobalDataManager.getInstance().getPlatformName());
            if (needRecheck) {
                String serverRes = ContextUtils.getMmcSerialHash();
                if (!serverRes.equalsIgnoreCase(serverDId)) {
                    ifShow = false;
                    AuthManager.getInstance().check2ServerIfAuthed(MainActivity.this, 1, authResultCallback, "", serverRes);
                }
            }
            if (ifShow && !authRequested) {
                AuthInfoActivity.skipTo(MainActivity.this, CAR_AUTH, "", "", "");
            }
        }

        @Override
        public void onNetError() {
        }
    };

    private void startDevIdCheck() {
        // Clearing authRequested lets a user tap reopen the auth page. The chain runs
        // checkAuthAndInit, then devIdCallback.onAuthResult, then checkIdsExist, then
        // authCallback.onIdsFound, then the server check reporting to authResultCallback.
        authRequested = false;
        AuthManager.getInstance().checkAuthAndInit(this, devIdCallback);
    }

    AuthManager.AuthStateCallback devIdCallback = new AuthManager.AuthStateCallback() {
        @Override
        public void onNoAuth() {
        }

        @Override
        public void onAuthResult(boolean okRun) {
            AuthManager.getInstance().checkIdsExist(MainActivity.this, authCallback);
        }

        @Override
        public void onDaemonMissing() {
        }
    };

    AuthManager.IdsCheckCallback authCallback = new AuthManager.IdsCheckCallback() {
        @Override
        public void onIdsFound() {
            // Ids exist locally, so the default server check runs and reports to
            // authResultCallback.
            AuthManager.getInstance().check2ServerIfAuthedDefault(MainActivity.this, 1, authResultCallback, "");
        }

        @Override
        public void onIdsMissing(String tip) {
        }
    };

    Dialog authDialog = null;

    private void bindClickListeners() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.ll_setting_box).setOnClickListener(this);
        findViewById(R.id.ll_help_box).setOnClickListener(this);
        findViewById(R.id.ll_about_box).setOnClickListener(this);
        findViewById(R.id.tv_break_wlcp).setOnClickListener(this);
        findViewById(R.id.v_setting_test).setOnClickListener(this);
        findViewById(R.id.v_info_box).setOnClickListener(this);
    }

    @Override
    public void onVideoDataStop() {
        AppLog.logInfoMessage("mainp", "onVideoDataStop....");
        stopVideo();
    }

    @Override
    public void onHardKey(MessageModels.HardKeyMsg key) {
        // The first hard-key message enables the gesture setting once. Keys reach GestureManager
        // only while a phone is registered: a state of "DOWN" is a press, and any other state is a
        // release.
        Log.i("zj", "onGetHardKeyMsg: " + key);
        if (!hardKeyReady) {
            ConfigManager.setCanShowGestureSetting(true);
            hardKeyReady = true;
        }
        if (GlobalDataManager.getInstance().isRegistered()) {
            if ("DOWN".equalsIgnoreCase(key.state)) {
                GestureManager.getInstance().handleKey(key.keyCode, true, ConfigManager.canUseGesture(), ConfigManager.isGestureAnimationAndVolume());
            } else {
                GestureManager.getInstance().handleKey(key.keyCode, false, ConfigManager.canUseGesture(), ConfigManager.isGestureAnimationAndVolume());
            }
        }
    }

    @Override
    public void onInfo(MessageModels.InfoData info) {
    }

    @Override
    public void onPhoneInfo(MessageModels.PhoneInfoMsg msg) {
        // msg.name is preferred; when it is empty and a Bluetooth MAC is present, msg.btName is
        // stored instead.
        if (msg == null) {
            return;
        }
        if (!TextUtils.isEmpty(msg.name)) {
            GlobalDataManager.getInstance().setPhoneName(msg.name);
        } else if (!TextUtils.isEmpty(msg.btMac)) {
            GlobalDataManager.getInstance().setPhoneName(msg.btName);
        }
        if (TextUtils.isEmpty(GlobalDataManager.getInstance().getPhoneName())) {
            Log.i("zj", " onGetPhoneInfo BUT name and btName is empty! ");
            return;
        }
        // The stopped flag is set before posting, so the name toast and Bluetooth dialog show once
        // and later phone-info messages return here.
        if (GlobalDataManager.getInstance().isStopped()) {
            Log.i("zj", " onGetPhoneInfo BUT name hasShowed, return! ");
            return;
        }
        GlobalDataManager.getInstance().setStopped(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setConnectText(GlobalDataManager.getInstance().getPhoneName());
                showNoticeToast(GlobalDataManager.getInstance().getPhoneName());
                // The countdown dialog is shown only for an iPhone and only until the user ticks
                // "do not show again".
                if (GlobalDataManager.getInstance().isIphone() && !ConfigManager.isDoNotShowAgain("notify-break-bt")) {
                    String s = getResources().getString(R.string.carplay_in_use_not_conn_bt);
                    DialogUtil.createCountdownCheckboxDialog(MainActivity.this, s, "OK", 3, true, btBreakListener, handler);
                }
            }
        });
    }

    DialogUtil.CheckboxCountdownListener listener = new DialogUtil.CheckboxCountdownListener() {
        @Override
        public void onConfirm() {
        }

        @Override
        public void onChecked() {
            // Persists the opt-out key that VideoEventListener.onFirstFrameShown checks before its
            // Bluetooth notice.
            ConfigManager.setDoNotShowAgain("notify-bt-not-conn", true);
        }
    };

    @Override
    public void onConnStateChanged(String str) {
        // "videoReqed" and "waitReqVideo" move the status to linking. Any state other than
        // "notCon" and "inited" is ignored. "notCon" also stops an active decoder and clears the
        // stored phone name.
        Log.i("zj", " onConnStateChanged, state is " + str);
        // notCon,inited ->0
        if ("notCon".equalsIgnoreCase(str)) {
            if (decoder.isDecoding()) {
                stopVideo();
            }
            GlobalDataManager.getInstance().setPhoneName("");
        } else if ("videoReqed".equalsIgnoreCase(str) || "waitReqVideo".equalsIgnoreCase(str)) {
            setPhoneState(1);
            return;
        } else if (!"inited".equalsIgnoreCase(str)) {
            return;
        }
        setPhoneState(0);
    }

    @Override
    public void onVideoFocusChanged(boolean videoFocus) {
        // Losing video focus clears GestureManager's key flags; gaining focus changes nothing.
        if (!videoFocus) {
            GestureManager.getInstance().resetKeyFlags();
        }
    }

    @Override
    public void handleBackKey() {
        exitOrBackground();
    }

    @Override
    public void onDebugLog(String msg) {
        // Lines are added only while the debug view is visible; each is numbered and prepended, so
        // the newest is on top. Ten lines of 30 px in a 200 px view give h = 300, so the view
        // scrolls to y = 100.
        if (debugInfoView.getVisibility() == View.VISIBLE) {
            debugInfoView.setText(logLineCount + ": " + msg + "\n" + debugInfoView.getText().toString());
            logLineCount++;
            int h = debugInfoView.getLineCount() * debugInfoView.getLineHeight();
            if (debugInfoView.getLineCount() > 5 && h > debugInfoView.getHeight()) {
                debugInfoView.scrollTo(0, h - debugInfoView.getHeight());
            }
        }
    }

    @Override
    public void onPowerChanged(boolean isPhoneRinging) {
        // A true flag means the phone is ringing; false means the call ended.
        if (isPhoneRinging) {
            GestureManager.getInstance().onPhoneRing();
        } else {
            GestureManager.getInstance().onCallEnded();
        }
    }

    @Override
    public void onFirstFrame() {
        AppLog.logInfoMessage("mainp", "onGetVideoFirstFrame....");
        // Skipped unless MainActivity is the current activity; otherwise the status becomes linked
        // and the blank toast is shown on the UI thread.
        if (AppApplication.getCurrentActivity() == null || !(AppApplication.getCurrentActivity() instanceof MainActivity)) {
            AppLog.logInfoMessage("mainp", " onGetVideoFirstFrame, but the mainPage not on Top , so return-bak.");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPhoneState(2);
                showBlankToast();
            }
        });
    }

    @Override
    public void onServiceBind() {
        // The API exists only after the bind, so the resume and any video request dropped earlier
        // are sent now, provided activation passed and the surface is active.
        AppLog.logInfoMessage("mainp", " mainPage onServiceBind , ifAuthed:" + authed);
        resumeApi();
        if (authed && GlobalDataManager.getInstance().isActive()) {
            setVideoForeground(true);
        }
        if (AudioFocusManager.getInstance() != null) {
            AudioFocusManager.getInstance().resumeMainPlayback();
        }
    }

    @Override
    public void onNoticeUsbOtg() {
        String warn = getResources().getString(R.string.notice_not_usb_otg);
        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), warn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logInfoMessage("mainp", "onActivityResult ...reqC:" + requestCode + " resC:" + resultCode);
        if (SETTING == requestCode) {
            // Only a confirmed settings change restarts the stream.
            if (RESULT_OK == resultCode) {
                if (carplayController != null && carplayController.getApi() != null) {
                    Log.i("zj", " Setting-changed, restart! ");
                    carplayController.getApi().reset();
                }
            }
        } else if (CAR_AUTH == requestCode) {
            // On return from the auth page, local activation is checked again. If it still failed,
            // the page is not reopened automatically; if it passed, app info is broadcast and a
            // Bluetooth scan is scheduled.
            checkAuth();
            if (!authed) {
                authRequested = true;
            } else {
                ContextUtils.broadcastApkInfos(this);// auth suc
                checkBtDelayed(2000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // ll_about_box and v_info_box both open About; v_not_auth starts the activation chain from
        // startDevIdCheck.
        final int id = v.getId();
        switch (id) {
            case R.id.ll_back:
                exitOrBackground();
                break;
            case R.id.ll_setting_box:
                SettingActivity.start(this, SETTING);
                break;
            case R.id.ll_help_box:
                HelpActivity.start(this);
                break;
            case R.id.ll_about_box:
            case R.id.v_info_box:
                AboutActivity.start(this);
                break;
            case R.id.v_not_auth:
                // 打开开发者ID
                startDevIdCheck();
                break;
            default:
        }
    }

    /**
     * Counted by VideoEventListener.onCodecFail: a first failure triggers a recovery attempt and
     * the next one finishes the page, resetting the count to 0.
     */
    int codecFailCount = 0;

    private void exitToBackground() {
        // Used by the back key; unlike exitOrBackground it always keeps the task and also drops
        // audio focus and stops audio.
        moveTaskToBack(true);// 点击返回,退到后台
        AudioFocusManager.getInstance().abandonMainFocus();
        AudioFocusManager.getInstance().notifyToStopAudio();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        setContentView(contentView);

        // The handler is handed over before the permission check. When that check finishes the
        // page, controller, decoder and views stay null, and onStart and onResume return early
        // through isFinishing.
        GlobalDataManager.getInstance().setHandler(handler);
        // On API above 22 the page hands off to PermissionReqActivity and finishes when
        // needsPermissions returns true. Nothing below runs in that case.
        if (getApplicationInfo().targetSdkVersion > 22 && PermissionReqActivity.needsPermissions(this)) {
            PermissionReqActivity.skipTo(this);
            finish();
            return;
        }

        // Computed once; a non-empty mismatch message blocks auth checks and most of onResume for
        // this page's life.
        channelError = !TextUtils.isEmpty(ContextUtils.checkChannelMatch());
        hardKeyReady = ConfigManager.isCanShowGestureSetting();

        carplayController = LogicManager.getInstance(getApplicationContext());
        carplayController.setListener(this);
        carplayController.startService();// 启动并绑定服务

        // following are ui
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.v_for_4_x).setVisibility(View.GONE);
        }
        // The decoder is bound to the controller here and starts on the surface only after
        // initViews has found the SurfaceView.
        decoder = new VideoDecoder();
        decoder.attachLogic(carplayController);
        GlobalDataManager.getInstance().setMainActivity(this);
        // Needs carplayController, so it runs after the controller is assigned.
        restartIfConfigChanged();
        if (!AudioFocusManager.getInstance().isReady()) {
            AppLog.logInfoMessage("mainp", " onCreate, init audio task dealer.");
            AudioFocusManager.getInstance().attach(MainActivity.this);
        }

        GlobalDataManager.getInstance().setLogicManager(carplayController);
        initViews();

        decoder.startDecoding(surfaceView, videoListener);

        bindClickListeners();
        checkAuth();
        registerCommandReceiver();
        showTestNotice();

        MicChecker.getInstance().start(this, 44100, 2, 2, 2000L);

        String tdChannel = ContextUtils.getApkTdChannelId();
        // Some channel ids hide the help box, logo or settings box; one of them also moves the
        // back button's top margin to 20 times scale.
        if ("dingwei".equalsIgnoreCase(tdChannel)) {
            findViewById(R.id.ll_help_box).setVisibility(View.GONE);
            findViewById(R.id.iv_logo).setVisibility(View.GONE);
            View backV = findViewById(R.id.ll_back);
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) backV.getLayoutParams();
            flp.setMargins(flp.leftMargin, (int) (20 * scale), flp.rightMargin, flp.bottomMargin);
            backV.requestLayout();
        } else if ("fuerda".equalsIgnoreCase(tdChannel)) {
            findViewById(R.id.ll_setting_box).setVisibility(View.GONE);
        } else if ("guangliansx".equalsIgnoreCase(tdChannel)) {
            findViewById(R.id.ll_help_box).setVisibility(View.GONE);
        }
        // Gestures are set up on the inflated content view, and recognised gestures are reported
        // through gestureListener.
        GestureManager.getInstance().init(MainActivity.this, contentView, ConfigManager.isVerticalScreen());
        GestureManager.getInstance().setGestureCallback(gestureListener);
        updateNoticeWarm(true);
    }

    private void resumeApi() {
        // Does nothing until the service is bound and the API exists.
        if (carplayController != null && carplayController.getApi() != null) {
            carplayController.getApi().resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Broadcasts an EXIT command, releases receivers and the global page reference, and for
        // one channel also stops audio. Removing all handler callbacks drops the pending
        // activation check, scans and splash task.
        super.onDestroy();
        Log.i("mainp", "onDestroy...");
        GestureManager.getInstance().setScreenLocked(false, true);
        ContextUtils.sendBroadcastCommand(getApplicationContext(), "com.cyvivik.zlink", "EXIT", "");
        unregisterCommandReceiver();
        AudioFocusManager.getInstance().unregisterMediaButtonReceiver();
        GlobalDataManager.getInstance().setMainActivity(null);
        if (ContextUtils.getApkTdChannelId().equalsIgnoreCase("hengchangtong")) {
            AudioFocusManager.getInstance().notifyToStopAudio();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("zj", "onKeyDown...keyCode:" + keyCode + ",event:" + event.getRepeatCount());
        // Every key is first mapped through GlobalDataManager.mapId, and the mapped code is what
        // gets dispatched and passed to super.
        int mappedKeyCode = GlobalDataManager.getInstance().mapId(keyCode);
        AppLog.logInfoMessage("mainp", "covertKeyCode:" + mappedKeyCode);

        if (GlobalDataManager.getInstance().isRegistered()) {
            if (dispatchKey(mappedKeyCode, "DOWN")) {
                return true;
            }
        }

        if (mappedKeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 双击或未连接时退到后台
            if (System.currentTimeMillis() - lastBackTime < 600 || !GlobalDataManager.getInstance().isRegistered()) {
                exitToBackground();
            }
            lastBackTime = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(mappedKeyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        AppLog.logInfoMessage("mainp", "onKeyLongPress...keyCode:" + keyCode);
        // Same mapping and dispatch as onKeyDown, tagged "LONG PRESS", with no back-key handling.
        int mappedKeyCode = GlobalDataManager.getInstance().mapId(keyCode);
        AppLog.logInfoMessage("mainp", "onKeyLongPress...covertKeyCode:" + mappedKeyCode);
        if (GlobalDataManager.getInstance().isRegistered() && dispatchKey(mappedKeyCode, "LONG PRESS")) {
            return true;
        }
        return super.onKeyLongPress(mappedKeyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.logInfoMessage("mainp", "onKeyUp...keyCode:" + keyCode);
        // Same mapping and dispatch as onKeyDown, tagged "UP"; unconsumed keys go to super with
        // the mapped code.
        int mappedKeyCode = GlobalDataManager.getInstance().mapId(keyCode);
        AppLog.logInfoMessage("mainp", "onKeyUp...covertKeyCode:" + mappedKeyCode);

        if (GlobalDataManager.getInstance().isRegistered() && dispatchKey(mappedKeyCode, "UP")) {
            return true;
        }
        return super.onKeyUp(mappedKeyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("zj", " onNewIntent: " + AppUtils.describeIntent(intent));
        // setIntent makes checkTodoType read the new extras. If the page is not on top they are
        // left for onStart.
        setIntent(intent);
        boolean isTop = AppApplication.getCurrentActivity() != null && AppApplication.getCurrentActivity() instanceof MainActivity;
        if (isTop) {
            checkTodoType();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("zj", "onPause, sv:" + (surfaceView.getVisibility() == View.VISIBLE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also guards the permission hand-off from onCreate, where views and controller were never
        // set up.
        if (isFinishing()) {
            Log.i("mainp", "onResume: finished !");
            return;
        }

        Log.i("zj", "onResume, sv:" + (surfaceView.getVisibility() == View.VISIBLE));
        resumeApi();
        if (channelError) {
            return;
        }

        // When activated, the inactive banner is hidden and feature icons are updated. Otherwise,
        // after 3 s the activation check runs and the banner is shown, at most once per pending
        // delay.
        if (authed) {
            findViewById(R.id.v_not_auth).setVisibility(View.GONE);
            updateFeatureIcons();
        } else if (!devIdCheckPosted) {// 防止多次调用该方法
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("zj", " to check dev-id ");
                    AuthManager.getInstance().checkAuthAndInit(MainActivity.this, devIdCallback);
                    findViewById(R.id.v_not_auth).setVisibility(View.VISIBLE);
                    devIdCheckPosted = false;
                }
            }, 3_000);
            devIdCheckPosted = true;
        } else {
            Log.i("zj", " checkDevIdPosted :" + devIdCheckPosted);
        }

        // On every resume the surface and cover are restored, audio focus and playback are
        // requested unless a call is active, the status is redrawn, the mute icon is updated and a
        // Bluetooth scan is scheduled after 10 ms.
        surfaceView.setVisibility(View.VISIBLE);
        updateCoverDismiss();

        if (GlobalDataManager.getInstance().isForegroundRequested()) {
            AudioFocusManager.getInstance().requestAudioFocus(true);
        }

        if (!GlobalDataManager.getInstance().isPhoneCalling()) {
            AudioFocusManager.getInstance().resumeMainPlayback();
        }
        setPhoneState(phoneState);

        AudioFocusManager.getInstance().setMainSilent(false, false);
        updateMuteVisibility();
        checkBtDelayed(10);
        if (GlobalDataManager.getInstance().isActive()) {
            setVideoForeground(true);
        }
    }

    private void showSplash() {
        final View splash = findViewById(R.id.fl_splash);
        final TextView notice = (TextView) findViewById(R.id.tv_notice);
        // After 1.5 s the splash fades out over 700 ms when the channel matches; on a mismatch the
        // message is toasted and left on the splash.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String s = ContextUtils.checkChannelMatch();
                if (TextUtils.isEmpty(s)) {
                    ContextUtils.hideViewAnimated(splash, 700);
                } else {
                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(), s);
                    notice.setText(s);
                }
            }
        }, 1500);
    }

    private void restartIfConfigChanged() {
        // Runs only when no phone is registered and an initial video size was recorded (non-zero
        // width). The size is recomputed from the screen and the distinct option, and the link is
        // reset if either dimension differs, for example 1280x720 recorded against 1920x1080
        // computed.
        if (!GlobalDataManager.getInstance().isRegistered() && GlobalDataManager.getInstance().getInitVideoWidth() != 0) {
            int[] initSize = ContextUtils.calcInitSize(GlobalDataManager.getInstance().getScreenWidth(), GlobalDataManager.getInstance().getScreenHeight(), ConfigManager.isDistinctEnable());
            if (GlobalDataManager.getInstance().getInitVideoWidth() != initSize[0] || GlobalDataManager.getInstance().getInitVideoHeight() != initSize[1]) {
                Log.i("zj", " restart for cfg-changed");
                carplayController.getApi().reset();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing()) {
            Log.i("mainp", "onStart:  finished!");
            return;
        }
        showSplash();
        GestureManager.getInstance().setScreenLocked(true, false);
        if (!ReportManager.getInstance().isReported()) {
            ReportManager.getInstance().report("m-onstart");
        }
        surfaceView.setVisibility(View.VISIBLE);
        checkTodoType();
        // DebugLog显示与隐藏
        if (GlobalDataManager.getInstance().isDebugLogEnabled()) {
            debugInfoView.setVisibility(View.VISIBLE);
        } else {
            debugInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GestureManager.getInstance().setScreenLocked(false, false);
        // When no activity is current, no phone is registered and background connection is
        // disabled, the link is reset. rootVisibleAllowed is restored so the cover can appear on
        // the next show.
        if (AppApplication.getCurrentActivity() == null && !GlobalDataManager.getInstance().isRegistered()) {
            if (!GlobalDataManager.getInstance().isBgConnEnabled() && (carplayController != null && carplayController.getApi() != null)) {
                carplayController.getApi().reset();
                Log.i("zj", " page-hidden, not phone-running, restart z-link");
            }
        }
        rootVisibleAllowed = true;
        Log.i("mainp", "onStop ");
    }

    /**
     * 处理 intent 中带的 todoType
     */
    public void checkTodoType() {
        // "openAp" starts the access point only when activated and clears the extra only then, so
        // an unactivated attempt is retried on the next check. "forceLocalAuthCheck" forgets the
        // activation state, checks again and resets the link.
        Intent intent = getIntent();
        Log.i("zj", " checkTodoType: " + AppUtils.describeIntent(intent));
        String todoType = intent.getStringExtra("todoType");
        if ("openAp".equalsIgnoreCase(todoType)) {
            checkAuth();
            if (authed) {
                WirelessManager.getInstance().startAp();
                intent.putExtra("todoType", "");// clear intent
            }
        } else if ("toAuth".equalsIgnoreCase(todoType)) {
            checkAuth();
        } else if ("forceLocalAuthCheck".equalsIgnoreCase(todoType)) {
            authed = false;
            checkAuth();
            if (carplayController != null && carplayController.getApi() != null) {
                carplayController.getApi().reset();
            }
        }
    }

    /**
     * 释放服务并关闭页面
     */
    public void exitMainPage() {
        // Releases audio, connection, service and listener before finishing; requires a bound API.
        releaseServices();
        Log.i("mainp", "mainPageExit: finish");
        finish();
    }

    /**
     * Only the inner action with command "ACTION_UPDATE_SILENT_UI" is handled, and it refreshes
     * the mute icon.
     */
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvivik.zlink.inner".equalsIgnoreCase(action)) {
                String cmd = intent.getStringExtra("command");
                Log.i("zj", "mainpage-onReceive action:" + action + ",cmd:" + cmd);
                if ("ACTION_UPDATE_SILENT_UI".equalsIgnoreCase(cmd)) {
                    onSilentUiChanged();
                }
            }
        }
    }

    private void registerCommandReceiver() {
        // Registered in onCreate and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyvivik.zlink.inner");
        commandReceiver = new CommandReceiver();
        registerReceiver(commandReceiver, intentFilter);
    }

    final void setRootVisible(boolean isShow) {
        Log.i("mainp", "setRootVShow: " + isShow + ", canShow:" + rootVisibleAllowed);
        // Ignored before initViews has found rootView. Hiding always applies; showing is blocked
        // while rootVisibleAllowed is false.
        if (rootView == null) {
            return;
        }
        if (!isShow) {
            rootView.setVisibility(View.GONE);
        } else {
            if (!rootVisibleAllowed) {
                return;
            }
            rootView.setVisibility(View.VISIBLE);
        }
    }

    private void updateMuteVisibility() {
        if (muteView != null) {
            // Posted through the view, so the visibility change runs on the UI thread whether the
            // broadcast receiver or onResume calls it.
            muteView.post(new Runnable() {
                @Override
                public void run() {
                    muteView.setVisibility(GlobalDataManager.getInstance().isSilentMode() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void showTestNotice() {
        // The test notice is shown only when the product mode is "DEBUG".
        if ("DEBUG".equalsIgnoreCase(ContextUtils.getProductMode())) {
            findViewById(R.id.tv_test_notice).setVisibility(View.VISIBLE);
        }
    }
}
