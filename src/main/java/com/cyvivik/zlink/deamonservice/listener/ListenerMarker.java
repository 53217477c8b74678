/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package com.cyvivik.zlink.deamonservice.listener;

public interface ListenerMarker {
}
