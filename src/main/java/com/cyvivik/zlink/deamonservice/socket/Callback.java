/*
 * Declares a change hook plus a nested observer for socket breaks and received data.
 */
package com.cyvivik.zlink.deamonservice.socket;

public interface Callback {
    void onChange();


    public interface Observer {
        void onSocketBreak();
        void onDataReceived();
    }
}
