/*
 * Drives the permission screen and the countdown confirm dialog on an 800x480 landscape
 * configuration. The first test turns write-settings access off through the app-ops shadow and has
 * the host deny one request. It then checks that the permission screen stays on top until its OK
 * button is pressed. The second test builds a countdown dialog on the main looper and checks that
 * only the confirm callback fires.
 */
package com.cyvivik.zlink.main.view;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.cyvivik.zlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.auth.DialogUtil;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PermissionReqActivityTest {

    /** J2: with permissions and write-settings access missing, the permission screen asks until all are granted. */
    @Test
    public void asksAgainUntilGrantedThenOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for the app's own uid and package is what makes needsWriteSettings report
        // true below, so the flow has to cover write settings as well as permissions.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(PermissionReqActivity.needsWriteSettings(app)); // write-settings access is missing too
        // Set before the launch, so the denial is already in place when MainActivity starts the
        // flow.
        Host.denials = 1;
        Host.launch(MainActivity.class);
        Host.run(300);
        assertTrue(Host.top() instanceof PermissionReqActivity); // the user denied: asked again
        // The test then expects MainActivity on top and no permission still needed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Host.run(300);
        assertTrue(Host.top() instanceof MainActivity);
        assertFalse(PermissionReqActivity.needsPermissions(app));
    }

    /** A countdown dialog the user confirmed does not time out as well once its time is up. */
    @Test
    public void confirmedCountdownDoesNotTimeOut() {
        List<String> heard = new ArrayList<>();
        // The countdown argument of 1 has to run out within the 2500 ms run below, or a missing
        // timeout would prove nothing.
        Dialog dialog = DialogUtil.createCountdownConfirmDialog(Robolectric.setupActivity(Activity.class), "", "OK", 1,
                new Handler(Looper.getMainLooper()), new DialogUtil.CountdownListener() {
                    @Override
                    public void onConfirm() {
                        heard.add("confirm");
                    }

                    @Override
                    public void onCancel2() {
                        heard.add("cancel");
                    }

                    @Override
                    public void onTimeout() {
                        heard.add("timeout");
                    }
                });
        dialog.findViewById(R.id.tv_ok).performClick();
        Host.run(2500);
        // Exactly one entry: a timeout fired after the confirm would add a second one and fail
        // here.
        assertEquals(Arrays.asList("confirm"), heard);
    }
}
