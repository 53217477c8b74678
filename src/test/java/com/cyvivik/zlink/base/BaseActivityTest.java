package com.cyvivik.zlink.base;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.config.ConfigManager;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The 800x480 design fitted into the screen, by its height on a wider screen and by its width on a
 * narrower one: the page, its fragment and its list rows are each scaled
 * once, by the stored scale, and a landscape screen is not vertical.
 */
@RunWith(HostRunner.class)
public class BaseActivityTest {

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void scalesByHeightOn1024x600() {
        assertScaled(1.25f);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void scalesByWidthOn1024x768() {
        assertScaled(1.28f);
    }

    private static void assertScaled(float scale) {
        Activity settings = Host.launch(SettingActivity.class);
        Host.run(100);
        assertEquals(scale, ConfigManager.getScale(), 0.001f);
        assertFalse(ConfigManager.isVerticalScreen());
        assertEquals(22 * scale, textSize(settings.findViewById(R.id.tv_title)), 0.01f);
        assertEquals(20 * scale, textSize(settings.findViewById(R.id.tv_carplay_title)), 0.01f);
        RecyclerView keys = settings.findViewById(R.id.rv_keycode_learn);
        assertEquals(18 * scale, textSize(keys.getChildAt(0).findViewById(R.id.tv_keycode_name)), 0.01f);
    }

    private static float textSize(Object view) {
        return ((TextView) view).getTextSize();
    }
}
