package com.cyvivik.zlink.deamonservice.listener;

import android.content.Context;

/**
 * Lifecycle hooks for a service, with attach and detach bound to an Android Context.
 */
public interface ServiceLifecycle {
    boolean isReady();

    void connect();

    void disconnect();

    void create();

    void stop();

    void pause();

    void resume();

    void attach(Context context);

    void detach();
}
