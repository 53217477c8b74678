/*
 * Broadcast receiver whose handler reads the incoming action and does nothing else with it.
 */
package com.cyvivik.zlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BTStateReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    }
}
