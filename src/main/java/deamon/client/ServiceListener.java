package deamon.client;

import com.cyvivik.zlink.deamonservice.message.MessageModels;

/**
 * The screen's listener for phone events, which the LogicManager calls back on the main thread.
 */
public interface ServiceListener {
    void onServiceBind();

    void onVideoDataStop();

    void handleBackKey();

    void onVideoFocusChanged(boolean videoFocus);

    void onPowerChanged(boolean isPhoneRinging);

    void onConnStateChanged(String state);

    void onDebugLog(String msg);

    void onFirstFrame();

    void onNoticeUsbOtg();

    void onHardKey(MessageModels.HardKeyMsg key);

    void onInfo(MessageModels.InfoData info);

    void onPhoneInfo(MessageModels.PhoneInfoMsg msg);
}
