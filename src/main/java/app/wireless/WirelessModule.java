package app.wireless;

import com.cyvivik.zlink.application.AppApplication;

import wireless.WirelessManager;

/**
 * Started by AppApplication: binds the BT backend and AP services through WirelessManager.
 */
public class WirelessModule {
    /**
     * Created when the class loads; one instance per process.
     */
    private static final WirelessModule instance = new WirelessModule();

    public static WirelessModule getInstance() {
        return instance;
    }

    public void init() {
        WirelessManager.getInstance().init(AppApplication.getInstance());
    }
}
