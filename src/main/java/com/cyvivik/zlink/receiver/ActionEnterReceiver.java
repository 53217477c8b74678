/*
 * Handles broadcasts that control the projection app from outside: commands carried in a "command"
 * extra, power, head-unit navigation, reverse-gear and auto-connection actions, and driver-side
 * settings. Most handlers update flags on the GlobalDataManager singleton. They then mute, duck,
 * stop or resume main audio through AudioFocusManager, or start, reset or stop the service through
 * LogicManager. Reverse-gear start records when it stopped audio, and reverse-gear stop resumes
 * playback only in that case. Driver-side values are saved to ConfigManager.
 */
package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import deamon.client.LogicManager;
import app.auth.ContextUtils;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.main.view.AudioFocusManager;

public class ActionEnterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("zj", " onReceive, " + ContextUtils.describeIntentExtras(intent));
        // Switching on a String throws NullPointerException when the intent carries no action.
        String action = intent.getAction();
        switch (action) {
            case "com.cyvivik.zlink":
                // The command is optional. When it is empty, the inner switch is skipped, but the
                // position and status extras below are still checked in the same broadcast.
                String command = intent.getStringExtra("command");
                if (!TextUtils.isEmpty(command)) {
                    switch (command) {
                        case "REQ_SPEC_FUNC_CMD":
                            // A missing specFuncCode defaults to 0, which onSpecFuncCmd ignores.
                            onSpecFuncCmd(context, intent.getIntExtra("specFuncCode", 0));
                            break;
                        case "SET_DRIVER_POS_RIGHT":
                        case "SET_DRIVER_POS_LEFT":
                            // Both driver commands share one handler, and the flag is true only
                            // for SET_DRIVER_POS_LEFT.
                            dealPosValue(context, "SET_DRIVER_POS_LEFT".equals(command));
                            break;
                        case "REQ_DISCONNECT_SESSION":
                            onGetDisconnectSession(context);
                            break;
                        case "ACTION_EXIT":
                            onActionExit();
                            break;
                        case "ACTION_ENTER":
                            onActionEnter(context);
                            break;
                        case "ACTION_ZJ_PHONEFOUND":
                            onPhoneFound(context);
                            break;
                        case "REQ_APK_INFO":
                            onReqApkInfo(context);
                            break;
                        case "SILENT":
                            onSilent();
                            break;
                        case "SILENT_BREAK":
                            onSilentBreak();
                            break;
                    }
                }
				// A position extra can ride along with any command. The true default is never
				// used, because the extra is read only when present.
				if (intent.hasExtra("isLeftPosition")) {
                    dealPosValue(context, intent.getBooleanExtra("isLeftPosition", true));
                }

                if(intent.hasExtra("status")) {
					String status = intent.getStringExtra("status");
					// On the "fuerda" platform, CONNECTED stores 1 and DISCONNECT stores 0 in the
					// carplay_connected property. Any other status value leaves the property
					// unchanged.
					if("fuerda".equals(GlobalDataManager.getInstance().getPlatformName())){
						if ("CONNECTED".equals(status))
							ContextUtils.saveIntProperty("carplay_connected", 1);
						else if ("DISCONNECT".equals(status))
							ContextUtils.saveIntProperty("carplay_connected", 0);
					}else if("dingwei".equals(GlobalDataManager.getInstance().getPlatformName())){

						String phoneMode = intent.getStringExtra("phoneMode");
						if ("CONNECTED".equals(status)){

						}else if ("DISCONNECT".equals(status)){

						}
					}
                }

                break;

            case "com.cyvivik.zlink.action.POWER_ON":
                onPowerOn();
                break;
            case "com.cyvivik.zlink.action.POWER_OFF":
                onPowerOff();
                break;
            case "com.cyvivik.zlink.action.HU_NAVI_START":
                onHuNaviStart();
                break;
            case "com.cyvivik.zlink.action.HU_NAVI_STOP":
                onHuNaviStop();
                break;
            case "persist.sys.phone.auto.connection":
                // The action string has the form of a system property name, and the "name" extra
                // is passed on to the handler.
                onGetAutoConnChange(context, intent.getStringExtra("name"));
                break;
            case "com.cyvivik.zlink.action.BACKCAR_START":
            case "com.selvero.action.BACKCAR_START":
                // Both action spellings reach the same handler. Audio is interrupted unless the
                // sender sets audio_break to false.
                onBackCarStart(intent.getBooleanExtra("audio_break", true));
                break;
            case "com.cyvivik.zlink.action.BACKCAR_STOP":
            case "com.selvero.action.BACKCAR_STOP":
                // Playback resumes only if audio_continue is true or absent, and only if reverse
                // gear stopped it.
                onBackCarStop(intent.getBooleanExtra("audio_continue", true));
                break;
            case "com.szxg.tozlink.driverposition": {
                // Same driver-side handling as the isLeftPosition extra in the command branch.
                if (intent.hasExtra("isLeftPosition")) {
                    dealPosValue(context, intent.getBooleanExtra("isLeftPosition", true));
                }
                break;
            }

        }
    }

    /**
     * Resets the session through the API when it exists. Otherwise it only logs.
     */
    private void onGetDisconnectSession(Context context) {
        if (LogicManager.getInstance(context).getApi() != null) {
            Log.i("zj", " onGetDisconnectSession restart z-link");
            LogicManager.getInstance(context).getApi().reset();
        } else {
            Log.i("zj", " onGetDisconnectSession Err, ActionDelegate is null! return.");
        }

    }

    /**
     * The reverse flag is cleared first. If no activity is in front and a call is active, the main
     * page is launched again. Main audio is always unmuted, whatever the extras say.
     */
    private void onBackCarStop(boolean isAudioCon) {
        Log.i("zj", " onBackCarStop,");
        GlobalDataManager.getInstance().setBackCarOn(false);

		if(AppApplication.getCurrentActivity() == null && GlobalDataManager.getInstance().isPhoneCalling()){
			Log.i("zj", " onBackCarStop, on phone calling , start mainPage. ");
			MainActivity.launch(AppApplication.getInstance());
		}
        AudioFocusManager.getInstance().setMainSilent(false, true);


        // Resume and volume restore happen only when reverse start actually stopped audio. For
        // example, a reverse gear engaged during a call never sets the stopped flag, so nothing
        // resumes here.
        if (GlobalDataManager.getInstance().isAudioStoppedByBackCar() && isAudioCon) {
            AudioFocusManager.getInstance().resumeMainPlayback();
            AudioFocusManager.getInstance().restoreMainVolume();
        }
        // Cleared even when audio_continue is false, so a later reverse stop cannot resume a pause
        // from an earlier reverse.
        GlobalDataManager.getInstance().setAudioStoppedByBackCar(false);
    }

    /**
     * The back-car flag is set before the early return, so even without an audio break it still
     * blocks auto-launch in onPhoneFound.
     */
    private void onBackCarStart(boolean isAudioNeedBreak) {

        GlobalDataManager.getInstance().setBackCarOn(true);

        Log.i("zj", " onReceive, phoneCallOn:" + GlobalDataManager.getInstance().isPhoneCalling());

        if (!isAudioNeedBreak)
            return;
        // During a phone call, audio is left untouched.
        if (!GlobalDataManager.getInstance().isPhoneCalling()) {
            AudioFocusManager.getInstance().setMainSilent(true, true);
            AudioFocusManager.getInstance().duckMainVolume();

            // Mute and duck always happen. Playback is also stopped and marked only when
            // pause-on-reverse is configured.
            if (GlobalDataManager.getInstance().isPauseOnBackCar()) {
                GlobalDataManager.getInstance().setAudioStoppedByBackCar(true);
                AudioFocusManager.getInstance().notifyToStopAudio();
            }

        }
    }


    private void onHuNaviStop() {
        GlobalDataManager.getInstance().setHuNaviActive(false);
    }

    private void onHuNaviStart() {
        GlobalDataManager.getInstance().setHuNaviActive(true);
    }

    private void onReqApkInfo(Context context) {
        ContextUtils.broadcastApkInfos(context);
    }

    /**
     * Either property enables startup. For example, canstart false with the com.cyvivik.zlink
     * property set to "Enable" still enables it, because of equalsIgnoreCase. If the service is
     * not running, startup is enabled and no suspend flag file exists, the service is started. The
     * main page is then auto-launched when allowed.
     */
    private void onPhoneFound(Context context) {
        String zlinkPv = SystemProperties.get("com.cyvivik.zlink");
        boolean enableZLink = SystemProperties.getBoolean("persist.sys.zlink.canstart", false);
        Log.i("zj", "com.cyvivik.zlink : " + zlinkPv + ", and DeamonService.sIfRunning is " + DeamonService.running);
        Log.i("zj", "persist.sys.zlink.canstart : " + enableZLink + ", and DeamonService.sIfRunning is " + DeamonService.running);
        boolean enable = (enableZLink || "enable".equalsIgnoreCase(zlinkPv));
        if (!DeamonService.running) {
            if (enable) {
                // onActionEnter deletes this flag file, so suspension lasts until an ACTION_ENTER
                // command arrives.
                if (ContextUtils.hasFileFlag(context, "flag-app-suspend")) {
                    Log.i("zj", " zlink-in-suspend RETURN!!");
                    return;
                }
                toStartService();
            }
        }
        // With the control SoC connected, a disabled and stopped service means no auto-launch.
        if (GlobalDataManager.getInstance().isControlSocConnected() && !DeamonService.running && !enable) {
            return;
        }
        boolean autoDialDisabled = SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false);
        boolean isEnableAutoStart = ConfigManager.isShowOnConn();
        Log.i("zj", "sys-persist.sys.zlink.autod.disa " + autoDialDisabled);
        // Auto-launch needs: no activity in front, auto-dial not disabled, show-on-connect
        // configured, and none of reverse gear, power off or lost audio focus.
        if (AppApplication.getCurrentActivity() == null && !autoDialDisabled && isEnableAutoStart && !(GlobalDataManager.getInstance().isBackCarOn() || GlobalDataManager.getInstance().isPowerOff() || GlobalDataManager.getInstance().isLostAudioFocus())) {
            MainActivity.launch(AppApplication.getInstance());
        }
    }

    /**
     * Ignored when the API is absent, the name is empty or "zlink", or the app is suspended.
     * Otherwise the session is reset, but only while not registered.
     */
    private void onGetAutoConnChange(Context context, String name) {
        if (LogicManager.getInstance(context).getApi() == null) {
            Log.i("zj", " onGetAutoConnChange Err, ActionDelegate is null! return.");
            return;
        }
        if (TextUtils.isEmpty(name) || "zlink".equals(name)) {
            //  when ZLink connected or disconnected , we just ignore!
            return;
        }

        String logPrefix = "onGetAutoConnChange, ";
        if (DeamonService.appSuspended) {
            Log.i("zj", logPrefix + "ifAppSuspend is true! return.");
            return;
        }

        if (!GlobalDataManager.getInstance().isRegistered()) {
            Log.i("zj", logPrefix + "to restart app.");
            LogicManager.getInstance(context).getApi().reset();
        }
    }

    /**
     * Uses the application instance rather than the receiver's short-lived context, and skips
     * starting when it is null.
     */
    private void toStartService() {
        Log.i("zj", " toStartService, AppApplication.getInstance() is null? " + (AppApplication.getInstance() == null));
        if (AppApplication.getInstance() != null) {
            LogicManager.getInstance(AppApplication.getInstance()).startService();
        }
    }

    /**
     * Unlike reverse stop, power on unmutes and resumes playback without checking whether power
     * off stopped it.
     */
    private void onPowerOn() {
        GlobalDataManager.getInstance().setPowerOff(false);
        AudioFocusManager.getInstance().setMainSilent(false, true);
        AudioFocusManager.getInstance().resumeMainPlayback();
    }

    /**
     * The power-off flag is set even during a call. Audio is muted, ducked and stopped only when
     * no call is active.
     */
    private void onPowerOff() {
        GlobalDataManager.getInstance().setPowerOff(true);
        Log.i("zj", " onReceive, phoneCallOn:" + GlobalDataManager.getInstance().isPhoneCalling());
        if (!GlobalDataManager.getInstance().isPhoneCalling()) {
            AudioFocusManager.getInstance().setMainSilent(true, true);
            AudioFocusManager.getInstance().duckMainVolume();

            AudioFocusManager.getInstance().notifyToStopAudio();
        }
    }


    /**
     * Suspension is cleared before the service starts, so later onPhoneFound checks no longer
     * return early on the suspend flag.
     */
    private void onActionEnter(Context context) {
        DeamonService.appSuspended = false;
        ContextUtils.deleteFileFlag(context, "flag-app-suspend");
        Log.i("zj", " rec del SUSPEND-FILE FLAG ");
        toStartService();
    }

    /**
     * Prefers letting the main page exit itself. Without it, a running service is stopped
     * directly, but only when its API exists: stopConnect runs before stopService.
     */
    private void onActionExit() {
        MainActivity activeActivity = GlobalDataManager.getInstance().getMainActivity();
        if (activeActivity != null) {
            Log.i("zj", " MainPage to Exit ");
            activeActivity.exitMainPage();
        } else {
            if (DeamonService.running) {
                LogicManager manager = LogicManager.getInstance(AppApplication.getInstance());
                MediaController controller = manager.getApi();
                Log.i("zj", " Directly To stop service to Exit, delegate null?" + (controller == null));
                if (controller != null) {
                    controller.stopConnect();
                    manager.stopService();
                }
            } else {
                Log.i("zj", " DeamonS not Running!");
            }
        }
    }

    /**
     * ConfigManager is initialised before reading, and the setting is written only when it
     * changes. For example, isLeft false gives 1; if 1 is already stored, no save happens.
     */
    private void dealPosValue(Context context, boolean isLeft) {
        ConfigManager.init(context);
        // 0: left-hand drive, 1: right-hand drive
        int currentPositionSetting = (!isLeft ? 1 : 0);
        if (currentPositionSetting != ConfigManager.getInt("type_driver_pos_setting")) {
            ConfigManager.saveInt("type_driver_pos_setting", currentPositionSetting);
        }
        Log.i("zj", " dealPosValue, isLeft:" + isLeft);
    }

    /**
     * Mutes and stops main audio without ducking the volume.
     */
    private void onSilent() {
        AudioFocusManager.getInstance().setMainSilent(true, true);
        AudioFocusManager.getInstance().notifyToStopAudio();
    }

    // 音量打断后 继续播放
    private void onSilentBreak() {
        AudioFocusManager.getInstance().setMainSilent(false, true);
        AudioFocusManager.getInstance().resumeMainPlayback();
    }

    /**
     * Nothing is sent for code 0, a stopped service or a missing API. Code 1500 is also skipped
     * while Siri is active. Otherwise a DOWN and then an UP command with the same code are sent,
     * forming one press-and-release.
     */
    private void onSpecFuncCmd(Context context, int funcCode) {
        if (funcCode == 0 || !DeamonService.running || LogicManager.getInstance(context).getApi() == null) return;

        if (funcCode == 1500 && GlobalDataManager.getInstance().isSiriActive()) {
            Log.i("zj", " specFuncCode to wake Siri, but Siri is running, return");
            return;
        }
        LogicManager.getInstance(context).getApi().sendCommand("DOWN", funcCode);
        LogicManager.getInstance(context).getApi().sendCommand("UP", funcCode);
    }
}
