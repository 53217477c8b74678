/*
 * Handles broadcasts that steer the phone-projection app: a command action carrying a "command"
 * extra plus optional driver-position and connection-status extras, reverse-gear start and stop,
 * power on and off, an auto-connection change, and dark-mode toggles. Each action goes to a
 * private handler that mostly updates flags on the GlobalDataManager singleton and then calls
 * AudioFocusManager or the API held by LogicManager. Reverse start and power off record their flag
 * and silence, duck and stop audio unless a phone call is active, while reverse stop and power on
 * clear the flag and unmute. The phone-found command can start the daemon service when system
 * properties enable it, and can open MainActivity.
 */
package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import deamon.client.LogicManager;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.auth.ContextUtils;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.main.view.AudioFocusManager;

public class CommonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Logs every received intent with its extras before dispatch, so unhandled actions still
        // leave a trace.
        Log.i("zj", "CommonReceiver-onReceive, " + ContextUtils.describeIntentExtras(intent));

        String action = intent.getAction();
        switch (action) {

            // Z-Link 指令
            case "com.cyvivik.zlink":
                // The command extra is optional; the position and status extras below are read
                // whether or not a command was present, so a single broadcast can carry all three.
                String command = intent.getStringExtra("command");
                if (!TextUtils.isEmpty(command)) {
                    switch (command) {
                        case "ACTION_ZJ_PHONEFOUND":
                            checkAndStartZlink(context);
                            break;
                        case "SILENT":
                            enterSilentMode();
                            break;
                        case "SILENT_BREAK":
                            exitSilentMode();
                            break;
                        case "REQ_APK_INFO":
                            requestApkInfo(context);
                            break;
                        case "SET_DRIVER_POS_LEFT":
                            setDriverPosition(context, true);
                            break;
                        case "SET_DRIVER_POS_RIGHT":
                            setDriverPosition(context, false);
                            break;
                        case "REQ_SPEC_FUNC_CMD":
                            // A missing specFuncCode extra yields 0, which sendSpecFuncCode
                            // ignores.
                            sendSpecFuncCode(context, intent.getIntExtra("specFuncCode", 0));
                            break;
                        case "REQ_DISCONNECT_SESSION":
                            restartZlink(context);
                            break;
                    }
                }

                // Here isLeftPosition defaults to true, so an extra that cannot be read as a
                // boolean counts as a left-hand driver.
                if (intent.hasExtra("isLeftPosition")) {
                    setDriverPosition(context, intent.getBooleanExtra("isLeftPosition", true));
                }

                // The status is stored as the "carplay_connected" property only when the platform
                // name is "fuerda": CONNECTED writes 1, DISCONNECT writes 0, and any other value
                // leaves the property unchanged.
                if (intent.hasExtra("status")) {
                    String status = intent.getStringExtra("status");
                    if ("fuerda".equals(GlobalDataManager.getInstance().getPlatformName())) {
                        if ("CONNECTED".equals(status)) {
                            ContextUtils.saveIntProperty("carplay_connected", 1);
                        } else if ("DISCONNECT".equals(status)) {
                            ContextUtils.saveIntProperty("carplay_connected", 0);
                        }
                    } else if ("dingwei".equals(GlobalDataManager.getInstance().getPlatformName())) {
                        intent.getStringExtra("phoneMode");
                        if ("CONNECTED".equals(status)) {

                        } else if ("DISCONNECT".equals(status)) {

                        }
                    }
                }

                break;
            case "com.szxg.tozlink.driverposition":
                if (intent.hasExtra("isLeftPosition")) {
                    setDriverPosition(context, intent.getBooleanExtra("isLeftPosition", true));
                }
                break;
            // Both action names share one handler; without an "audio_break" extra the audio is
            // interrupted.
            case "com.cyvivik.zlink.action.BACKCAR_START":
            case "com.selvero.action.BACKCAR_START": // 倒车回调
                handleBackCarStart(intent.getBooleanExtra("audio_break", true));
                break;
            case "com.cyvivik.zlink.action.BACKCAR_STOP":
            case "com.selvero.action.BACKCAR_STOP": // 倒车回调
                handleBackCarStop(intent.getBooleanExtra("audio_continue", true));
                break;
            case "com.cyvivik.zlink.action.POWER_ON":

                handlePowerOn();
                break;
            case "com.cyvivik.zlink.action.POWER_OFF":
                handlePowerOff();
                break;
            // The action string has the form of a system property name; the "name" extra tells
            // which app the auto-connection setting now points to.
            case "persist.sys.phone.auto.connection": {

                String name = intent.getStringExtra("name");
                handleAutoConnChange(context, name);

                break;
            }

            case "com.cyvivik.zlink.action.OUT_DARK_START":
                setDarkMode(context, true);
                break;
            case "com.cyvivik.zlink.action.OUT_DARK_STOP":
                setDarkMode(context, false);
                break;
        }
    }

    /**
     * 方控/多功能方向盘按键值
     *
     * @param context
     * @param specFuncCode
     */
    private void sendSpecFuncCode(Context context, int specFuncCode) {
        // Zero means no key, so nothing is sent.
        if (specFuncCode == 0)
            return;

        // Keys go out only while the daemon service runs and the API exists; otherwise the press
        // is silently dropped.
        if (DeamonService.running && LogicManager.getInstance(context).getApi() != null) {
            // Code 1500 is not sent while Siri is already active, so a repeated press does not
            // reach the phone again.
            if (specFuncCode == 1500 && GlobalDataManager.getInstance().isSiriActive()) {
                Log.i("zj", " specFuncCode to wake Siri, but Siri is running, return");
                return;
            }

            // Each key is sent as a DOWN followed by an UP, forming one press and release.
            LogicManager.getInstance(context).getApi().sendCommand("DOWN", specFuncCode);
            LogicManager.getInstance(context).getApi().sendCommand("UP", specFuncCode);
        }
    }

    /**
     * 自动连接变化的广播操作
     *
     * @param context
     * @param name
     */
    private void handleAutoConnChange(Context context, String name) {

        if (LogicManager.getInstance(context).getApi() == null) {
            Log.i("zj", " onGetAutoConnChange Err, ActionDelegate is null! return.");
            return;
        }

        // An empty name or "zlink" means the setting still points at this app, so nothing is
        // reset.
        if (TextUtils.isEmpty(name) || "zlink".equals(name)) {
            return;
        }

        // The API is reset only when the app is not suspended and is no longer registered with the
        // service.
        if (!DeamonService.appSuspended) {
            // 判断zlink连接app服务，如果已经退出，重新连接
            if (!GlobalDataManager.getInstance().isRegistered()) {
                Log.i("zj", "onGetAutoConnChange, to restart app.");
                LogicManager.getInstance(context).getApi().reset();
            }
        } else {
            Log.i("zj", "onGetAutoConnChange, ifAppSuspend is true! return.");
        }

    }

    /**
     * 暗夜模式
     *
     * @param context
     * @param isDark  是否进入暗夜模式
     */
    private void setDarkMode(Context context, boolean isDark) {

        if (LogicManager.getInstance(context).getApi() == null) {
            Log.i("zj", " onGetDisconnectSession Err, ActionDelegate is null! return.");
            return;
        }

        Log.i("zj", " dark: " + isDark);
        LogicManager.getInstance(context).getApi().setDark(isDark);
    }

    /**
     * 重启Z-Link APP
     *
     * @param context
     */
    private void restartZlink(Context context) {

        if (LogicManager.getInstance(context).getApi() == null) {
            Log.i("zj", " onGetDisconnectSession Err, ActionDelegate is null! return.");
            return;
        }

        Log.i("zj", " onGetDisconnectSession restart z-link");
        LogicManager.getInstance(context).getApi().reset();
    }

    /**
     * 取消倒车
     *
     * @param isAudioCont 是否保持音频，为true时，可以隐藏界面，为false时，不可以隐藏
     */
    private void handleBackCarStop(boolean isAudioCont) {
        Log.i("zj", " onBackCarStop,");

        // The reverse flag is cleared first, so checkAndStartZlink may launch the main page again
        // after this point.
        GlobalDataManager.getInstance().setBackCarOn(false);

        // With no activity in the foreground and a call still active, the main page is brought
        // back.
        if (AppApplication.getCurrentActivity() == null) {
            // 此时 蓝牙电话没断开
            if (GlobalDataManager.getInstance().isPhoneCalling()) {
                Log.i("zj", " onBackCarStop, on phone calling , start mainPage. ");
                MainActivity.launch(AppApplication.getInstance());
            }
        }

        // Audio is always unmuted, but playback and volume are restored only when reversing had
        // stopped it and the broadcast asks to continue (default true).
        AudioFocusManager.getInstance().setMainSilent(false, true);

        if (GlobalDataManager.getInstance().isAudioStoppedByBackCar()) {
            if (isAudioCont) {
                AudioFocusManager.getInstance().resumeMainPlayback();
                AudioFocusManager.getInstance().restoreMainVolume();
            }
        }

        // Cleared on every stop, so a later stop does not resume audio that reversing never
        // paused.
        GlobalDataManager.getInstance().setAudioStoppedByBackCar(false); // 取消打断倒车音频
    }

    /**
     * 触发倒车
     *
     * @param isBreakAudio 是否打断声音
     */
    private void handleBackCarStart(boolean isBreakAudio) {
        GlobalDataManager.getInstance().setBackCarOn(true);
        Log.i("zj", " onReceive, phoneCallOn:" + GlobalDataManager.getInstance().isPhoneCalling());

        // During a call nothing is silenced; otherwise the main audio is muted and ducked, and is
        // stopped as well only when the pause-on-reverse setting is on.
        if (isBreakAudio) {
            if (!GlobalDataManager.getInstance().isPhoneCalling()) {

                AudioFocusManager.getInstance().setMainSilent(true, true);

                AudioFocusManager.getInstance().duckMainVolume();
                if (GlobalDataManager.getInstance().isPauseOnBackCar()) {
                    // The flag is set before stopping so that handleBackCarStop knows to resume
                    // playback.
                    GlobalDataManager.getInstance().setAudioStoppedByBackCar(true);
                    AudioFocusManager.getInstance().notifyToStopAudio();
                }
            }
        }
    }

    private void handlePowerOn() {
        // Power on unmutes and resumes playback whatever state power off left behind.
        GlobalDataManager.getInstance().setPowerOff(false);

        AudioFocusManager.getInstance().setMainSilent(false, true);
        AudioFocusManager.getInstance().resumeMainPlayback();
    }

    private void handlePowerOff() {
        GlobalDataManager.getInstance().setPowerOff(true);
        Log.i("zj", " onReceive, phoneCallOn:" + GlobalDataManager.getInstance().isPhoneCalling());
        // An active call keeps its audio when power goes off; only the power-off flag is recorded.
        if (!GlobalDataManager.getInstance().isPhoneCalling()) {
            AudioFocusManager.getInstance().setMainSilent(true, true);

            AudioFocusManager.getInstance().duckMainVolume();
            AudioFocusManager.getInstance().notifyToStopAudio();
        }
    }

    private void checkAndStartZlink(Context context) {

        String iniDeamon = SystemProperties.get("com.cyvivik.zlink");
        boolean iniSpecial = SystemProperties.getBoolean("persist.sys.zlink.canstart", false);
        Log.i("zj", "com.cyvivik.zlink : " + iniDeamon + ", and DeamonService.sIfRunning is "
                + DeamonService.running);
        Log.i("zj", "persist.sys.zlink.canstart : " + iniSpecial + ", and DeamonService.sIfRunning is "
                + DeamonService.running);

        // Either property enables the daemon, e.g. canstart false with "ENABLE" still enables it,
        // because the comparison ignores case.
        boolean isDeamonEnable = iniSpecial || "enable".equalsIgnoreCase(iniDeamon); // 考虑特例

        // The suspend flag file returns early, which also skips the relaunch check below.
        if (!DeamonService.running && isDeamonEnable) {
            if (ContextUtils.hasFileFlag(context, "flag-app-suspend")) {
                Log.i("zj", " zlink-in-suspend RETURN!!");
                return;
            }

            // 开启Z-Link服务
            startService();
        }

        // 判断，是否需要重拨
        boolean existApp = GlobalDataManager.getInstance().isControlSocConnected();
        // The relaunch check runs when no control SoC is connected, the service runs, or the
        // daemon is enabled.
        if (!existApp || DeamonService.running || isDeamonEnable) {
            boolean notDialAuto = SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false);

            boolean autoDial = ConfigManager.isShowOnConn();

            Log.i("zj", "sys-persist.sys.zlink.autod.disa " + notDialAuto);
            // 正常的重拨流程
            if (AppApplication.getCurrentActivity() == null && !notDialAuto && autoDial) {
                if (GlobalDataManager.getInstance().isPowerOff()) {
                } else if (GlobalDataManager.getInstance().isBackCarOn() || GlobalDataManager.getInstance().isLostAudioFocus()) {
                } else {

                    MainActivity.launch(AppApplication.getInstance());
                }
            }
        }
    }

    private void requestApkInfo(Context context) {
        ContextUtils.broadcastApkInfos(context);
    }

    private void enterSilentMode() {
        AudioFocusManager.getInstance().setMainSilent(true, true);
        AudioFocusManager.getInstance().notifyToStopAudio();
    }

    private void exitSilentMode() {

        AudioFocusManager.getInstance().setMainSilent(false, true);
        AudioFocusManager.getInstance().resumeMainPlayback();
    }

    private void setDriverPosition(Context context, boolean isLeftPosition) {

        // The config is initialised before reading, since this receiver may run before anything
        // else has set it up.
        ConfigManager.init(context);

        // Left maps to 0 and right to 1; the value is written only when it differs from the stored
        // one.
        int position = isLeftPosition ? 0 : 1;
        if (position != ConfigManager.getInt("type_driver_pos_setting")) {

            ConfigManager.saveInt("type_driver_pos_setting", position);
        }

        Log.i("zj", " dealPosValue, isLeft:" + isLeftPosition);
    }

    private void startService() {
        Log.i("zj", " toStartService, AppApplication.getInstance() is null? " + (AppApplication.getInstance() == null));
        // Without an application instance the service is not started; only the log above records
        // the attempt.
        if (AppApplication.getInstance() != null) {
            LogicManager.getInstance(AppApplication.getInstance()).startService();
        }
    }

}
