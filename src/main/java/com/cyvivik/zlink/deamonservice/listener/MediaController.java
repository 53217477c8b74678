package com.cyvivik.zlink.deamonservice.listener;

import com.cyvivik.zlink.deamonservice.message.MessageModels.AudioData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.MicReqData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.VideoData;

/**
 * Control and data API for the projection session: lifecycle, settings, outgoing data, and polling
 * for media frames.
 */
public interface MediaController {
    void start();
    void stopAll();
    void resume();
    void reset();

    void setEnabled(boolean b);
    void setInfo(String key, String value);

    void setLifecycle(ServiceLifecycle bleManager);

    void setListener(PhoneEventListener wirelessTaskDealer);

    void setFlags(boolean b, boolean b1);

    void sendCommand(String command,int s);
    void sendData(byte[] d);
    void sendString(String s);
    MicReqData getMicRequest();
    /**
     * Argument order is channel, sample rate, then sample size.
     */
    void configureAudio(int channel ,int sampleRate ,int sampleSize );
    void requestKeyframe();
    int getStatus();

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

    void clear();

    /**
     * Tells the phone that the car's lights switched to night (true) or day (false) mode.
     */
    void setDark(boolean dark);

}
