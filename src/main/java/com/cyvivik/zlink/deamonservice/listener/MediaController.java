package com.cyvivik.zlink.deamonservice.listener;

import com.cyvivik.zlink.deamonservice.message.MessageModels.AudioData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.MicReqData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.VideoData;

/**
 * Control and data API for the projection session: lifecycle, settings, outgoing data, and polling
 * for media frames.
 */
public interface MediaController {
    void sendBtConnected();
    void sendBtPaired();
    void resume();
    void reset();

    void setEnabled(boolean enabled);
    void sendApInfo(String ssid, String password);

    void setLifecycle(ServiceLifecycle lifecycle);

    void setListener(PhoneEventListener listener);

    void setFlags(boolean videoOn, boolean autoReopen);

    void sendCommand(String state,int keyCode);
    void sendData(byte[] d);
    void sendString(String s);
    MicReqData getMicRequest();
    /**
     * Argument order is action (0 up, 1 down, 2 move), then x and y.
     */
    void sendTouch(int action ,int x ,int y );
    void stopConnect();
    int getFrameCount();

    /**
     * These getters poll for the next available frame.
     */
    VideoData getVideoData();
    AudioData getAudioData();
    /**
     * Takes raw bytes received over RFCOMM, as forwarded by WirelessTaskDealer.
     */
    void writeData(byte[] data);
    AudioData getPlayingAudio();
    AudioData getRecordedAudio();

    void sendBtDisconnected();

    /**
     * Tells the phone that the car's lights switched to night (true) or day (false) mode.
     */
    void setDark(boolean dark);

}
