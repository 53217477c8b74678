/*
 * Forwards hardware media-button presses to the projection session. The key event from a
 * MEDIA_BUTTON broadcast becomes a DOWN or UP command carrying the Android key code. That command
 * is sent through the LogicManager held by GlobalDataManager. Events with other key actions are
 * dropped, and nothing is sent while the manager or its API is missing.
 */
package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import app.auth.ContextUtils;
import app.config.GlobalDataManager;
import deamon.client.LogicManager;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("mbr", " onReceive, " + ContextUtils.describeIntentExtras(intent));
        String action = intent.getAction();
        // The key event is read for every action, but it is acted on only for ACTION_MEDIA_BUTTON.
        KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        if (event != null) {
            Log.i("mbr", "Action ---->" + action + "  KeyEvent----->" + event.toString());
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            int keyCode = event.getKeyCode();
            String keyEventAction = "";
            // Only key-down and key-up map to commands. Any other key action, such as
            // ACTION_MULTIPLE, returns without sending.
            if ((event.getAction()) == KeyEvent.ACTION_DOWN) {
                keyEventAction = "DOWN";
            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                keyEventAction = "UP";
            } else
                return;
            sendKeyEvent(keyEventAction, keyCode);
        }
    }

    private void sendKeyEvent(String keyEventAction, int keyCode) {
        // The manager comes from GlobalDataManager rather than LogicManager.getInstance, so the
        // command is dropped while that field or its API is null.
        LogicManager logicManager = GlobalDataManager.getInstance().getLogicManager();
        if (logicManager == null || logicManager.getApi() == null) {
            Log.i("mbr", "sendKeyEvent logicManager not init");
            return;
        }
        Log.i("mbr", " sendKeyEvent, act:" + keyEventAction + ", code:" + keyCode);
        logicManager.getApi().sendCommand(keyEventAction, keyCode);
    }

}
