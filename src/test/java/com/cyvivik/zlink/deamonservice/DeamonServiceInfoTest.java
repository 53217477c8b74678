/*
 * Drives a running phone session through daemon commands and reads the main page after each one.
 * Phone info updates the connect-state text, shows a custom toast and opens a dialog. Log lines
 * fill the debug view, with errors also toasted. Numbered notices toast their message, and notice
 * 3 sends the app to the background. Each step waits 400 ms so the next one sees its effect.
 */
package com.cyvivik.zlink.deamonservice;

import android.app.Dialog;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.GlobalDataManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J12: the phone's info (276), log lines (274) and notices (264) on the main page. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DeamonServiceInfoTest {
    @Rule
    public StandIns rule = new StandIns();

    @Test
    public void phoneInfoLogsAndNotices() {
        // Without debug logging on, tv_debug_info would not collect the log lines checked below.
        GlobalDataManager.getInstance().setDebugLogEnabled(true); // as About's long press does
        MainActivity main = rule.startPhone("iphone");
        // the microphone check of the start (J20) shows its toast about 2 s in: let it pass first
        for (int i = 0; i < 40 && !main.getString(R.string.mic_empty_msg).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Host.run(100);
        }
        // The phone's info shows its name both in a custom toast view and on the connect-state
        // label. It also opens a dialog about the phone not being on Bluetooth.
        phone("phone Alice 11:22 AliceBT 33:44");
        assertEquals("Alice", text(ShadowToast.getLatestToast().getView(), R.id.tv_content));
        assertEquals("Alice", text(main.getWindow().getDecorView(), R.id.tv_connect_state));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.carplay_in_use_not_conn_bt), text(dialog.getWindow().getDecorView(), R.id.tv_msg));

        phone("log info hello phone");
        phone("log err no route");
        // An err line is toasted with only its message; the latest toast is checked right after
        // it.
        assertEquals("no route", ShadowToast.getTextOfLatestToast());
        // Lines are listed newest first, each numbered by arrival from 0 and tagged with its
        // level.
        assertEquals("1: err-> no route\n0: info-> hello phone\n", text(main.getWindow().getDecorView(), R.id.tv_debug_info));
        phone("notice 2");
        assertEquals(main.getString(R.string.notice_not_usb_otg), ShadowToast.getTextOfLatestToast());
        phone("notice 18");
        // Notice 18 toasts an error-code text, leading space included.
        assertEquals(" ErrCode: 501", ShadowToast.getTextOfLatestToast());
        phone("notice 3"); // close UI: the app goes to the background
        assertNull(AppApplication.getCurrentActivity());
    }

    /**
     * The daemon answers "ok" once it accepts the command; the 400 ms after it lets the app handle
     * the resulting message.
     */
    private void phone(String command) {
        assertEquals("ok", rule.daemon.command(command));
        Host.run(400);
    }

    /**
     * findViewById gives null for an id missing under root, which would end in a
     * NullPointerException here.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
