/*
 * Counts the reports the app posts to the stats server across the main screen's starts. The first
 * launch must post exactly one report, with a_src "m-onstart". Opening About and coming back
 * starts the main screen again, and the count must stay at one.
 */
package app.config;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;

/**
 * No activation is set up, since only reports are checked.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ReportManagerTest {
    @Rule
    public StandIns rule = new StandIns();

    /** J19: the first onStart posts one report to the stats server; later ones post none. */
    @Test
    public void firstStartIsReportedOnce() {
        Host.launch(MainActivity.class);
        Host.run(1000);
        // One second after launch, exactly one report must have arrived.
        assertEquals(1, rule.server.reports.size());
        assertEquals("m-onstart", JSON.parseObject(rule.server.reports.get(0)).getString("a_src"));

        Activity main = Host.top();
        // Opening About sends the main screen to the background, so closing About restarts it.
        main.findViewById(R.id.ll_about_box).performClick();
        Host.run(300);
        Host.top().onBackPressed(); // About closes: the main screen starts again
        Host.run(1000);
        // The restart posts no second report.
        assertEquals(1, rule.server.reports.size());
    }
}
