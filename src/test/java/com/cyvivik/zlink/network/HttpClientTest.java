package com.cyvivik.zlink.network;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.auth.AuthManager;
import app.config.ReportManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HttpClientTest {
    @Rule
    public StandIns rule = new StandIns();

    /**
     * One outcome per request, as the callers take it: a reply other than 2xx and a failed connection
     * leave the report unsent and make the licence check offer a retry; a 2xx reply is the report's success.
     */
    @Test
    public void outcomesReachTheCallers() throws Exception {
        ReportManager reports = ReportManager.getInstance();
        // While unavailable, the server replies with something other than 2xx.
        rule.server.unavailable = true;
        reports.report("");
        Host.run(1000);
        assertFalse(reports.isReported());

        // With the server stopped, the connection itself fails.
        rule.server.stop();
        reports.report("");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthManager.getInstance().check2ServerIfAuthedDefault(activity, 1, null, "");
        Host.run(1000);
        assertFalse(reports.isReported());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        // The failed licence check offers a retry dialog with this message.
        assertTrue(((TextView) retry.findViewById(R.id.tv_msg)).getText().toString().contains("Please connect the Internet"));

        // Both the unavailable flag and the stopped server are undone before the success case.
        rule.server.unavailable = false;
        rule.server.start();
        reports.report("");
        Host.run(1000);
        assertTrue(reports.isReported());
        // Exactly one report is on the server: the two earlier tries do not count as sent.
        assertEquals(1, rule.server.reports.size());
    }
}
