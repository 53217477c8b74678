/*
 * Callback interface for session events, among them connection and state changes, debug logs,
 * video stop and first frame, disconnection and service binding, plus the decoded HardKeyMsg,
 * InfoData and PhoneInfoMsg messages from MessageModels.
 */
package com.cyvivik.zlink.deamonservice.listener;

import com.cyvivik.zlink.deamonservice.message.MessageModels.HardKeyMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.InfoData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.PhoneInfoMsg;

public interface PhoneEventListener {

    void onPowerChanged(boolean ringing);

    void onConnStateChanged(String state);

    void onDebugLog(String log);

    void onVideoDataStop();

    void onDisconnected();

    void onStateChanged(boolean b);

    void onFirstFrame();

    void onNoticeUsbOtg();

    void onServiceBind();

    void onHardKey(HardKeyMsg k);

    void onInfo(InfoData s);

    void onPhoneInfo(PhoneInfoMsg p);
}
