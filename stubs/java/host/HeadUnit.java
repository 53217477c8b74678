/*
 * Stand-in for the head unit around the app (Robolectric is its Android host): the system properties the
 * head unit sets (`rw.zlink.channel` = the manifest channel, `persist.sys.zlink.server` = the base URL of
 * the licence and stats stand-ins on this machine), its mounted storage and its hardware `video/avc` decoder.
 * HostRunner installs it before the app is created; a test may change a property afterwards. Once the app is
 * created, the Microntek BT service (standin.MicrontekBtService) is there for the app to bind, as on that head unit.
 */
package host;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.ByteBuffer;

import standin.MicrontekBtService;

import static org.robolectric.Shadows.shadowOf;

public final class HeadUnit {
    public static final String CHANNEL = System.getProperty("zlink.channel", "cyvivik");
    public static final String SERVER = System.getProperty("zlink.server", "http://127.0.0.1:18080");

    /** Access units the decoder took, for a test to read. */
    public static volatile int decodedFrames;
    /** The head unit's Microntek BT service, for a test to drive. */
    public static MicrontekBtService microntek;

    public static void install() {
        ShadowSystemProperties.override("rw.zlink.channel", CHANNEL);
        ShadowSystemProperties.override("persist.sys.zlink.server", SERVER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // keycfg.json lives there
        decodedFrames = 0;
        // The hardware decoder: takes each access unit and gives one output buffer back.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 16,
                (ByteBuffer in, ByteBuffer out) -> {
                    if (in.remaining() > 0) {
                        decodedFrames++;
                    }
                    in.position(in.limit());
                    out.put(new byte[16]);
                }));
    }

    public static void attach() {
        Application app = RuntimeEnvironment.getApplication();
        microntek = new MicrontekBtService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(MicrontekBtService.COMPONENT), MicrontekBtService.COMPONENT, microntek);
    }

    private HeadUnit() {
    }
}
