/*
 * Opens the About screen from MainActivity and checks what it shows and what its long presses
 * switch. openAbout is the shared start: activate with the rule's key, launch, click the About box
 * and return the top activity. The toggle test long-presses the title, logo and content twice
 * each, so every switch is checked both ways. The unbind test reads the licence requests recorded
 * by the rule's server to tell whether the code was sent.
 */
package com.cyvivik.zlink.view;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.Md5Util;
import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AboutActivityTest {
    @Rule
    public StandIns rule = new StandIns();

    private AboutActivity openAbout() {
        StandIns.activate(RuntimeEnvironment.getApplication(), "LA");
        Host.launch(MainActivity.class);
        Host.run(500);
        Host.top().findViewById(R.id.ll_about_box).performClick();
        Host.run(300);
        return (AboutActivity) Host.top();
    }

    /** J15: About shows version, device id, channel and reg mode; long presses toggle debug log, debug info, unbind. */
    @Test
    public void aboutShowsInfoAndToggles() {
        AboutActivity about = openAbout();
        String info = ((TextView) about.findViewById(R.id.tv_apk_ver)).getText().toString();
        // Device ID shows the MD5 of the hardware id, not the raw id.
        assertTrue(info, info.contains("APK version:1.0") && info.contains("CHANNEL: CYVIVIK")
                && info.contains("Device ID:" + Md5Util.md5(StandIns.HWID)));
        // Code and mode sit on two lines within one text view.
        assertTrue(((TextView) about.findViewById(R.id.tv_curr_reg_mode)).getText().toString().startsWith("CODE: " + StandIns.KEY + "\nMODE: "));

        TextView title = about.findViewById(R.id.tv_title);
        // Each title long press toggles the debug log; the title gains the suffix while it is on.
        title.performLongClick();
        Host.run(100);
        assertTrue(GlobalDataManager.getInstance().isDebugLogEnabled());
        assertTrue(title.getText().toString().endsWith("-show-debug-mode"));
        title.performLongClick();
        Host.run(100);
        assertFalse(GlobalDataManager.getInstance().isDebugLogEnabled());

        // The logo long press toggles debug info directly, with no host run needed.
        about.findViewById(R.id.iv_logo).performLongClick();
        assertTrue(GlobalDataManager.getInstance().isDebugInfo());
        about.findViewById(R.id.iv_logo).performLongClick();
        assertFalse(GlobalDataManager.getInstance().isDebugInfo());

        View unbind = about.findViewById(R.id.v_unbind);
        // A content long press shows unbind; a second one hides it as INVISIBLE, so the view keeps
        // its space in the layout.
        about.findViewById(R.id.ll_content).performLongClick();
        assertEquals(View.VISIBLE, unbind.getVisibility());
        about.findViewById(R.id.ll_content).performLongClick();
        assertEquals(View.INVISIBLE, unbind.getVisibility());
    }

    /** J4: unbinding asks for the code; a wrong one is refused, the right one goes to the licence server. */
    @Test
    public void unbindAsksForTheCode() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.ll_content).performLongClick();
        about.findViewById(R.id.v_unbind).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText("1234");
        // 1234 is refused locally: a toast, the dialog stays open, and no /unbindTdKeyV4 request
        // reaches the server.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("解绑口令错误,请询问经销商", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(rule.server.licenceRequests.stream().noneMatch(r -> r.startsWith("/unbindTdKeyV4")));

        ((EditText) dialog.findViewById(R.id.et_code)).setText("3456");
        // The second code is accepted, and within a 1 s run the unbind request appears at the
        // server.
        dialog.findViewById(R.id.tv_ok).performClick();
        Host.run(1000);
        assertTrue(rule.server.licenceRequests.stream().anyMatch(r -> r.startsWith("/unbindTdKeyV4")));
    }
}
