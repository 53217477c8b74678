/*
 * Reacts to the standard Android music-service pause and command broadcasts, but only when the
 * platform name equals "zxsd" ignoring case. Pause mutes main audio and asks it to stop; a "play"
 * command unmutes it and resumes playback.
 */
package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.auth.ContextUtils;
import app.config.GlobalDataManager;

import com.cyvivik.zlink.main.view.AudioFocusManager;
import com.obsalix.commonlib.utils.log.AppLog;

public class ActionMusicPauseOrReplayReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        String currentChain = GlobalDataManager.getInstance().getPlatformName();
        Log.i("zj", " onReceive, " + ContextUtils.describeIntentExtras(intent));

        // On any other platform, the broadcast is only logged and then ignored.
        if ("zxsd".equalsIgnoreCase(currentChain)) {

            String action = intent.getAction();

            AppLog.logInfoMessage("zj", "onReceive..." + action);

            if ("com.android.music.musicservicecommand.pause".equalsIgnoreCase(action)) {
                AudioFocusManager.getInstance().setMainSilent(true, true);
                AudioFocusManager.getInstance().notifyToStopAudio();
            } else if ("com.android.music.musicservicecommand".equalsIgnoreCase(action)) {
                // Only a "play" command value is acted on. Any other command is only logged.
                String cmd = intent.getStringExtra("command");
                AppLog.logInfoMessage("zj", "cmd..." + cmd);
                if ("play".equalsIgnoreCase(cmd)) {
                    AudioFocusManager.getInstance().setMainSilent(false, true);
                    AudioFocusManager.getInstance().resumeMainPlayback();
                }

            }
        }
    }

}
