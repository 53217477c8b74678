package deamon.client;

import com.cyvivik.zlink.deamonservice.listener.PhoneEventListener;

/**
 * A phone event listener that the LogicManager calls back on the main thread.
 */
public interface ServiceListener extends PhoneEventListener {
}
