/*
 * The start: runs the app in its host as a user meets it. Robolectric creates AppApplication from the
 * manifest, the launcher activity MainActivity starts, and the app runs for the seconds given; then the
 * texts on screen and the toasts are printed and the screen is saved as a PNG. The app's log goes to
 * standard output as it runs. On the activation page, which shows its QR code once a mode is chosen, the
 * user picks the first mode offered. Usage: ZlinkStart [seconds] [png file]
 */
package host;

import android.app.Activity;
import android.widget.RadioGroup;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.view.AuthInfoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public final class ZlinkStart {
    public static void main(String[] args) {
        // Session runs in Robolectric's sandbox with its own copy of this class: hand the values on as properties
        if (args.length > 0) {
            System.setProperty("zlink.start.seconds", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("zlink.start.png", args[1]);
        }
        Result result = new JUnitCore().run(Session.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(HostRunner.class)
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            long seconds = Long.getLong("zlink.start.seconds", 30);
            String png = System.getProperty("zlink.start.png", "target/screen.png");
            Host.launch(MainActivity.class);
            List<String> shown = null;
            int toasts = 0;
            for (long t = 0; t < seconds * 1000; t += 500) {
                Host.run(500);
                RadioGroup modes = Host.top().findViewById(R.id.rg_reg_selector);
                if (Host.top() instanceof AuthInfoActivity && modes.getCheckedRadioButtonId() == -1 && modes.getChildCount() > 0) {
                    System.out.println("[user] picks the first mode on the activation page");
                    modes.getChildAt(0).performClick();
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
                }
                List<String> texts = Host.texts(Host.top());
                if (!texts.equals(shown)) {
                    shown = texts;
                    System.out.println("== screen at " + (t + 500) / 1000.0 + " s: " + Host.top().getClass().getSimpleName());
                    for (String text : texts) {
                        System.out.println("  " + text);
                    }
                }
            }
            Activity top = Host.top();
            Host.savePng(top, new File(png));
            System.out.println("== saved " + png);
        }
    }
}
