package com.cyvivik.zlink.deamonservice.listener;

import android.content.Context;

/**
 * Audio hooks the service calls as its channels get data or break; attach binds them to an Android
 * Context.
 */
public interface ServiceLifecycle {
    boolean isReady();

    void stopAltAudio();

    void startAlt2Audio();

    void stopAlt2Audio();

    void startMicRecording();

    void startMainAudio();

    void stopMainAudio();

    void attach(Context context);

    void startAltAudio();
}
