package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.zlink.core.data.SettingsStore;
import app.zlink.core.data.ZlinkState;
import deamon.client.LogicManager;
import app.zlink.core.util.StartupChecker;
import app.zlink.core.util.SystemHelper;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.DeamonService;
import com.cyvivik.zlink.deamonservice.listener.MediaController;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.main.view.PlaybackController;

public class ActionEnterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("zj", " onReceive, " + SystemHelper.describeIntent(intent));
        String action = intent.getAction();
        switch (action) {
            case "com.cyvivik.zlink":
                String command = intent.getStringExtra("command");
                if (!TextUtils.isEmpty(command)) {
                    switch (command) {
                        case "REQ_SPEC_FUNC_CMD":
                            onSpecFuncCmd(context, intent.getIntExtra("specFuncCode", 0));
                            break;
                        case "SET_DRIVER_POS_RIGHT":
                        case "SET_DRIVER_POS_LEFT":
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
				if (intent.hasExtra("isLeftPosition")) {
                    dealPosValue(context, intent.getBooleanExtra("isLeftPosition", true));
                }

                if(intent.hasExtra("status")) {
					String status = intent.getStringExtra("status");
					if("fuerda".equals(ZlinkState.getInstance().getChannel())){
						if ("CONNECTED".equals(status))
							SystemHelper.setSystemValue("carplay_connected", 1);
						else if ("DISCONNECT".equals(status))
							SystemHelper.setSystemValue("carplay_connected", 0);
					}else if("dingwei".equals(ZlinkState.getInstance().getChannel())){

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
                onGetAutoConnChange(context, intent.getStringExtra("name"));
                break;
            case "com.cyvivik.zlink.action.BACKCAR_START":
            case "com.selvero.action.BACKCAR_START":
                onBackCarStart(intent.getBooleanExtra("audio_break", true));
                break;
            case "com.cyvivik.zlink.action.BACKCAR_STOP":
            case "com.selvero.action.BACKCAR_STOP":
                onBackCarStop(intent.getBooleanExtra("audio_continue", true));
                break;
            case "com.szxg.tozlink.driverposition": {
                if (intent.hasExtra("isLeftPosition")) {
                    dealPosValue(context, intent.getBooleanExtra("isLeftPosition", true));
                }
                break;
            }

        }
    }

    private void onGetDisconnectSession(Context context) {
        if (LogicManager.getInstance(context).getDelegate() != null) {
            Log.i("zj", " onGetDisconnectSession restart z-link");
            LogicManager.getInstance(context).getDelegate().restart();
        } else {
            Log.i("zj", " onGetDisconnectSession Err, ActionDelegate is null! return.");
        }

    }

    private void onBackCarStop(boolean isAudioCon) {
        Log.i("zj", " onBackCarStop,");
        ZlinkState.getInstance().setBackCarOn(false);

		if(AppApplication.getCurrentActivity() == null && ZlinkState.getInstance().isPhoneCallOn()){
			Log.i("zj", " onBackCarStop, on phone calling , start mainPage. ");
			MainActivity.start(AppApplication.getInstance());
		}
        PlaybackController.getInstance().setInterrupted(false, true);


        if (ZlinkState.getInstance().shouldResumeAfterBackCar() && isAudioCon) {
            PlaybackController.getInstance().resumeMusic();
            PlaybackController.getInstance().restoreVolume();
        }
        ZlinkState.getInstance().setPausedByBackCar(false);
    }

    private void onBackCarStart(boolean isAudioNeedBreak) {

        ZlinkState.getInstance().setBackCarOn(true);

        Log.i("zj", " onReceive, phoneCallOn:" + ZlinkState.getInstance().isPhoneCallOn());

        if (!isAudioNeedBreak)
            return;
        if (!ZlinkState.getInstance().isPhoneCallOn()) {
            PlaybackController.getInstance().setInterrupted(true, true);
            PlaybackController.getInstance().duckVolume();

            if (ZlinkState.getInstance().shouldPauseOnBackCar()) {
                ZlinkState.getInstance().setPausedByBackCar(true);
                PlaybackController.getInstance().pauseMusic();
            }

        }
    }


    private void onHuNaviStop() {
        ZlinkState.getInstance().setHuNaviActive(false);
    }

    private void onHuNaviStart() {
        ZlinkState.getInstance().setHuNaviActive(true);
    }

    private void onReqApkInfo(Context context) {
        SystemHelper.sendApkInfo(context);
    }

    private void onPhoneFound(Context context) {
        String zlinkPv = SystemProperties.get("com.cyvivik.zlink");
        boolean enableZLink = SystemProperties.getBoolean("persist.sys.zlink.canstart", false);
        Log.i("zj", "com.cyvivik.zlink : " + zlinkPv + ", and DeamonService.sIfRunning is " + DeamonService.sIfRunning);
        Log.i("zj", "persist.sys.zlink.canstart : " + enableZLink + ", and DeamonService.sIfRunning is " + DeamonService.sIfRunning);
        boolean enable = (enableZLink || "enable".equalsIgnoreCase(zlinkPv));
        if (!DeamonService.sIfRunning) {
            if (enable) {
                if (SystemHelper.hasFlagFile(context, "flag-app-suspend")) {
                    Log.i("zj", " zlink-in-suspend RETURN!!");
                    return;
                }
                toStartService();
            }
        }
        if (StartupChecker.getInstance().isRestricted(AppApplication.getInstance()) && !DeamonService.sIfRunning && !enable) {
            return;
        }
        boolean aDisable = SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false);
        boolean isEnableAutoStart = ZlinkState.getInstance().isAutoStartEnabled();
        Log.i("zj", "sys-persist.sys.zlink.autod.disa " + aDisable);
        if (AppApplication.getCurrentActivity() == null && !aDisable && isEnableAutoStart && !(ZlinkState.getInstance().isBackCarActive() || ZlinkState.getInstance().isPowerOffActive() || ZlinkState.getInstance().isAutoStartSuppressed())) {
            MainActivity.start(AppApplication.getInstance());
        }
    }

    private void onGetAutoConnChange(Context context, String netAct) {
        if (LogicManager.getInstance(context).getDelegate() == null) {
            Log.i("zj", " onGetAutoConnChange Err, ActionDelegate is null! return.");
            return;
        }
        if (TextUtils.isEmpty(netAct) || "zlink".equals(netAct)) {
            //  when ZLink connected or disconnected , we just ignore!
            return;
        }

        String logPrefix = "onGetAutoConnChange, ";
        if (DeamonService.sIfAppSuspend) {
            Log.i("zj", logPrefix + "ifAppSuspend is true! return.");
            return;
        }

        if (!ZlinkState.getInstance().isConnected()) {
            Log.i("zj", logPrefix + "to restart app.");
            LogicManager.getInstance(context).getDelegate().restart();
        }
    }

    private void toStartService() {
        final String l = " toStartService, ";
        Log.i("zj", l + "AppApplication.getInstance() is null? " + (AppApplication.getInstance() == null));
        if (AppApplication.getInstance() != null) {
            LogicManager.getInstance(AppApplication.getInstance()).startService();
        }
    }

    private void onPowerOn() {
        ZlinkState.getInstance().setPowerOff(false);
        PlaybackController.getInstance().setInterrupted(false, true);
        PlaybackController.getInstance().resumeMusic();
    }

    private void onPowerOff() {
        ZlinkState.getInstance().setPowerOff(true);
        Log.i("zj", " onReceive, phoneCallOn:" + ZlinkState.getInstance().isPhoneCallOn());
        if (!ZlinkState.getInstance().isPhoneCallOn()) {
            PlaybackController.getInstance().setInterrupted(true, true);
            PlaybackController.getInstance().duckVolume();

            PlaybackController.getInstance().pauseMusic();
        }
    }


    private void onActionEnter(Context context) {
        DeamonService.sIfAppSuspend = false;
        SystemHelper.deleteFlagFile(context, "flag-app-suspend");
        Log.i("zj", " rec del SUSPEND-FILE FLAG ");
        toStartService();
    }

    private void onActionExit() {
        MainActivity activeActivity = ZlinkState.getInstance().getMainActivity();
        if (activeActivity != null) {
            Log.i("zj", " MainPage to Exit ");
            activeActivity.exit();
        } else {
            if (DeamonService.sIfRunning) {
                LogicManager manager = LogicManager.getInstance(AppApplication.getInstance());
                MediaController controller = manager.getDelegate();
                Log.i("zj", " Directly To stop service to Exit, delegate null?" + (controller == null));
                if (controller != null) {
                    controller.exit();
                    manager.stopService();
                }
            } else {
                Log.i("zj", " DeamonS not Running!");
            }
        }
    }

    private void dealPosValue(Context context, boolean isLeft) {
        SettingsStore manager = SettingsStore.getInstance(context);
        // 0: left-hand drive, 1: right-hand drive
        int currentPositionSetting = (!isLeft ? 1 : 0);
        if (currentPositionSetting != SettingsStore.getInt("type_driver_pos_setting")) {
            SettingsStore.putInt("type_driver_pos_setting", currentPositionSetting);
        }
        Log.i("zj", " dealPosValue, isLeft:" + isLeft);
    }

    private void onSilent() {
        PlaybackController.getInstance().setInterrupted(true, true);
        PlaybackController.getInstance().pauseMusic();
    }

    // 音量打断后 继续播放
    private void onSilentBreak() {
        PlaybackController.getInstance().setInterrupted(false, true);
        PlaybackController.getInstance().resumeMusic();
    }

    private void onSpecFuncCmd(Context context, int funcCode) {
        if (funcCode == 0 || !DeamonService.sIfRunning || LogicManager.getInstance(context).getDelegate() == null) return;

        if (funcCode == 1500 && ZlinkState.getInstance().isSiriRunning()) {
            Log.i("zj", " specFuncCode to wake Siri, but Siri is running, return");
            return;
        }
        LogicManager.getInstance(context).getDelegate().sendKeyEvent("DOWN", funcCode);
        LogicManager.getInstance(context).getDelegate().sendKeyEvent("UP", funcCode);
    }
}
