/*
 * Checks the activation flow against the licence server and local activation. In the refused flow,
 * the app starts unactivated and opens the activation page. The test then checks the first licence
 * request and decodes the page's QR code to compare it with that request. A typed code sends a
 * second request that is refused, and going back leaves the main screen unactivated. The other
 * tests check that a repeated page request opens one page, and that local activation follows the
 * auth file's key, mode and device id.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.view.AuthInfoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.config.ConfigManager;
import app.util.Base64Codec;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs with a fresh daemon and server from the StandIns rule, and none except the last
 * calls activate before starting.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AuthManagerTest {
    @Rule
    public StandIns rule = new StandIns();

    /**
     * J4: the device id comes from the daemon's hardware id; the server refuses it, the activation page
     * shows the QR code of the check request, refuses a code entered with the server's message, and the
     * main screen stays "Inactivated".
     */
    @Test
    public void activationIsRefused() throws Exception {
        // No activation is written first, so the app must open AuthInfoActivity on its own; the
        // loop polls for it for up to 10 seconds.
        Host.launch(MainActivity.class);
        for (int t = 0; t < 100 && !(Host.top() instanceof AuthInfoActivity); t++) {
            Host.run(100);
        }
        Activity page = Host.top();
        assertEquals(StandIns.HWID, ConfigManager.getCp());
        // The first request the server logged is the check sent while the page opened.
        String check = rule.server.licenceRequests.get(0);
        assertTrue(check.startsWith("/check-regV4 "));
        // Everything after the first space is the request's JSON body.
        JSONObject sent = JSON.parseObject(check.substring(check.indexOf(' ')));
        assertEquals(Md5Util.md5(StandIns.HWID), sent.getString("d_id"));

        page.findViewById(100).performClick(); // the user picks the first mode
        Host.run(200);
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_qrCode)).getDrawable()).getBitmap();
        // Copies the QR bitmap into ARGB pixels so ZXing can decode it.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, with no other content to
        // search through.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        JSONObject shown = JSON.parseObject(text);
        assertEquals(sent.getString("d_id"), shown.getString("d_id"));
        assertEquals(sent.getString("z_pro_did"), shown.getString("z_pro_did"));
        assertEquals("LA", shown.getString("z_reg_mode"));
        assertEquals(1, shown.getIntValue("z_just_check"));
        // The shown request must leave out the os_fp and os_mf fields.
        assertFalse(shown.containsKey("os_fp") || shown.containsKey("os_mf"));

        ((EditText) page.findViewById(R.id.et_auth_code)).setText("abc123");
        page.findViewById(R.id.tv_to_auth).performClick();
        // The code was typed as "abc123", but the refusal must name it in upper case.
        String refusal = "Activation code ABC123 is not valid";
        // Waits up to 3 seconds for the refusal toast.
        for (int t = 0; t < 60 && !refusal.equals(ShadowToast.getTextOfLatestToast()); t++) {
            Host.run(50);
        }
        // The typed code goes out as a second request, to /regV4.
        assertTrue(rule.server.licenceRequests.get(1).startsWith("/regV4 "));
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.ll_back).performClick();
        Host.run(300);
        Activity main = Host.top();
        assertTrue(main instanceof MainActivity);
        assertTrue(Host.texts(main).contains(" Inactivated,click to activate "));
        assertFalse(AuthManager.getInstance().isLocalAuthed(main));
    }

    /** A second request for the activation page within two seconds opens no second page. */
    @Test
    public void repeatedRequestOpensOnePage() {
        // A plain activity is enough here, because only its started intents are inspected.
        Activity main = Robolectric.setupActivity(Activity.class);
        AuthInfoActivity.skipTo(main, 7, "", "", "");
        AuthInfoActivity.skipTo(main, 7, "", "", "");
        // Only one start is recorded: the first call opens the page, and the second, made at once,
        // is dropped.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** The local activation: the auth file must hold the key, reg mode and device id it was written for. */
    @Test
    public void localAuthFollowsTheAuthFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes the auth file for mode "LA" through the app's own code.
        StandIns.activate(app, "LA");
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.isLocalAuthed(app));

        String id = Md5Util.md5(StandIns.HWID);
        // The file name is built from the md5 of the hardware id: for an id starting "0123456…" it
        // is "." + '1' + '5' + "12" + "456".
        File file = new File(app.getFilesDir(), "." + id.charAt(1) + id.charAt(5) + id.substring(1, 3) + id.substring(4, 7));
        byte[] written = Files.readAllBytes(file.toPath());
        // Replaces the content with the same mode and device id under a different key, which must
        // fail the check.
        Files.write(file.toPath(), Base64Codec.encode(("OTHERKEYLA" + id).getBytes("utf-8")).getBytes("utf-8"));
        assertFalse(auth.isLocalAuthed(app));
        // Restoring the written bytes must make the check pass again.
        Files.write(file.toPath(), written);
        assertTrue(auth.isLocalAuthed(app));

        ConfigManager.setCp("HWID-FFFFFFFF"); // another device
        assertFalse(auth.isLocalAuthed(app));
        ConfigManager.setCp(StandIns.HWID);
        // With the key setting cleared, the unchanged file no longer matches.
        ConfigManager.setTValue("");
        assertFalse(auth.isLocalAuthed(app));
    }
}
