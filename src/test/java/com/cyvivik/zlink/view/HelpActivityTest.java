/*
 * Checks the help screen's four step texts and three images in three locales. The English case
 * reaches the screen through MainActivity's help box. The Chinese and Arabic cases launch it
 * directly under a locale qualifier. All three share assertSteps, where the first two images
 * follow the locale and the third is the same drawable in every case.
 */
package com.cyvivik.zlink.view;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.main.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the four steps and the images in the app's language. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HelpActivityTest {

    @Test
    public void englishFromTheMainScreen() {
        Host.launch(MainActivity.class);
        Host.run(300);
        Host.top().findViewById(R.id.ll_help_box).performClick();
        Host.run(300);
        assertSteps(Host.top(), "1. Connect iPhone to HU over BlueTooth", R.drawable.ic_help_wireless_1_en, R.drawable.ic_help_wireless_2_en);
    }

    @Test
    @Config(qualifiers = "zh-rCN-w800dp-h480dp-land-mdpi")
    public void chinese() {
        // The zh-rCN qualifier selects the _zh drawables.
        assertSteps(Host.launch(HelpActivity.class), "1. 苹果手机通过蓝牙连接车载导航", R.drawable.ic_help_wireless_1_zh, R.drawable.ic_help_wireless_2_zh);
    }

    @Test
    @Config(qualifiers = "ar-w800dp-h480dp-land-mdpi")
    public void arabic() {
        // The Arabic step 1 has no space after the number.
        assertSteps(Host.launch(HelpActivity.class), "1.\u0627\u0631\u0628\u0637", R.drawable.ic_help_wireless_1_ar, R.drawable.ic_help_wireless_2_ar);
    }

    private static void assertSteps(Activity help, String step1, int image1, int image2) {
        assertTrue(help instanceof HelpActivity);
        assertTrue(text(help, R.id.tv_content_1).startsWith(step1));
        // Steps 2 to 4 only need their number prefix, so their wording can change per language.
        assertTrue(text(help, R.id.tv_content_2).startsWith("2."));
        assertTrue(text(help, R.id.tv_content_3).startsWith("3."));
        assertTrue(text(help, R.id.tv_content_4).startsWith("4."));
        assertEquals(image1, image(help, R.id.iv_help_1));
        assertEquals(image2, image(help, R.id.iv_help_2));
        assertEquals(R.drawable.ic_help_3_in_carplay, image(help, R.id.iv_help_3));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        // Compares the resource id the drawable was created from, taken from its Robolectric
        // shadow, not pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
