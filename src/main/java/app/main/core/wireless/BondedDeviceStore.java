package app.main.core.wireless;

import app.config.ConfigManager;

import java.util.HashMap;

/**
 * Bonded BT devices (MAC -> name) as stored in the config under init_bt_devices.
 */
public class BondedDeviceStore {
    private static final BondedDeviceStore instance = new BondedDeviceStore();

    public static HashMap<String, String> bondedDevices = new HashMap<>();

    public static BondedDeviceStore getInstance() {
        return instance;
    }

    public void loadBondedDevices() {
        // Replaces the map instead of filling it, so references taken before a reload keep the old
        // contents.
        bondedDevices = ConfigManager.getBtDevices();
    }
}
