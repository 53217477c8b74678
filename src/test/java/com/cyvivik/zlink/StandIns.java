package com.cyvivik.zlink;

import android.content.Context;

import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.config.ConfigManager;
import host.Host;
import standin.ServerStandIn;
import standin.ZlinkDaemon;

/**
 * The stand-ins a test runs the app against: the zlink daemon (with its phone) and the licence and stats
 * server, on the addresses the head unit gives the app.
 */
public class StandIns extends ExternalResource {
    public static final String HWID = "HWID-0A1B2C3D";
    public static final String KEY = "TESTKEY1";

    public final ZlinkDaemon daemon = new ZlinkDaemon(HWID);
    public final ServerStandIn server = new ServerStandIn(18080);

    @Override
    protected void before() throws Throwable {
        server.start();
        daemon.start();
    }

    @Override
    protected void after() {
        Host.closeAll();
        daemon.stop();
        server.stop();
    }

    /** Runs the app until the daemon has printed a line starting with prefix; null after ms. */
    public String await(String prefix, long ms) {
        for (long t = 0; t < ms; t += 50) {
            for (String line : daemon.received) {
                if (line.startsWith(prefix)) {
                    daemon.received.remove(line);
                    return line;
                }
            }
            Host.run(50);
        }
        return null;
    }

    /** Activated, a phone of the given kind plugged and MainActivity started: returns it once the video is asked for. */
    public MainActivity startPhone(String phone) {
        activate(RuntimeEnvironment.getApplication(), "WL");
        daemon.command("plug " + phone);
        Host.launch(MainActivity.class);
        if (await("VIDEO REQUEST FRAME", 8000) == null) {
            throw new AssertionError("no video requested: " + daemon.command("status"));
        }
        return (MainActivity) Host.top();
    }

    /**
     * Puts the activated state in place through the app's own code, as a successful activation does: a
     * test begins behind the licence check. The device id comes from the daemon's hardware id.
     */
    public static void activate(Context context, String regMode) {
        ConfigManager.setCp(HWID);
        ConfigManager.setTValue(KEY);
        ConfigManager.setRegMode(regMode);
        AuthManager.saveAuth(context, KEY, ContextUtils.getAuthDeviceId(!"A".equalsIgnoreCase(regMode)), regMode);
    }
}
