/*
 * Process-wide singleton holding an int value, exposed through a getter and a setter, and a
 * private counter that increment raises by one.
 */
package com.cyvivik.zlink.deamonservice;

import com.cyvivik.zlink.deamonservice.socket.AudioChannel;
import com.cyvivik.zlink.deamonservice.socket.AudioClient;
import com.cyvivik.zlink.deamonservice.socket.TouchClient;
import com.cyvivik.zlink.deamonservice.socket.VideoClient;

public class SessionState {
    /**
     * Created eagerly when the class loads, so getInstance returns the same object from its first
     * call on.
     */
    private static SessionState INSTANCE = new SessionState();
    private int value;

    /**
     * Private, so the INSTANCE field is the only way to obtain one.
     */
    private SessionState() {
        //空构造函数
    }

    public static SessionState getInstance() {
        return INSTANCE;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    private int counter;

    public void configure(VideoClient videoClient, AudioChannel mainAudioChannel,
                          AudioChannel alternateAudioChannel, AudioClient audioClient,
                          TouchClient touchController) {
    }

    public void increment() {
        counter++;
    }

    public void handleTick(int timestamp) {
    }
}
