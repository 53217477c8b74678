package com.cyvivik.zlink.deamonservice.listener;

import com.cyvivik.zlink.deamonservice.message.MessageModels.HardKeyMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.InfoData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.PhoneInfoMsg;

/**
 * Callbacks for phone session state and for incoming phone messages.
 */
public interface PhoneEventListener {

    void onPowerChanged(boolean ringing);

    void onName(String state);

    void onVersion(String log);

    void onConnected();

    void onDisconnected();

    /**
     * Only the argument value is passed; callers decide what it means.
     */
    void onStateChanged(boolean b);

    void onStop2();

    void onExit();

    void onReset();

    /**
     * Called with a parsed key event whose state is UP, DOWN, or empty.
     */
    void onHardKey(HardKeyMsg k);

    void onInfo(InfoData s);

    void onPhoneInfo(PhoneInfoMsg p);
}
