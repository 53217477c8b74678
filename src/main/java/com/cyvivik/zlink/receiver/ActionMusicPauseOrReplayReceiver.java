package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.common.core.util.IntentUtils;
import app.zlink.core.util.SystemHelper;

import com.cyvivik.zlink.main.view.PlaybackController;
import com.obsalix.commonlib.utils.log.AppLog;

public class ActionMusicPauseOrReplayReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        String currentChain = SystemHelper.getChain();
        Log.i("zj", " onReceive, " + IntentUtils.describe(intent));

        if ("zxsd".equalsIgnoreCase(currentChain)) {

            String action = intent.getAction();

            AppLog.logInfoMessage("zj", "onReceive..." + action);

            if ("com.android.music.musicservicecommand.pause".equalsIgnoreCase(action)) {
                PlaybackController.getInstance().setInterrupted(true, true);
                PlaybackController.getInstance().pauseMusic();
            } else if ("com.android.music.musicservicecommand".equalsIgnoreCase(action)) {
                String cmd = intent.getStringExtra("command");
                AppLog.logInfoMessage("zj", "cmd..." + cmd);
                if ("play".equalsIgnoreCase(cmd)) {
                    PlaybackController.getInstance().setInterrupted(false, true);
                    PlaybackController.getInstance().resumeMusic();
                }

            }
        }
    }

}
