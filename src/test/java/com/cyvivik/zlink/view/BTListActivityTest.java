/*
 * Launches the BT list screen directly with two stored bonded devices, after setting the channel
 * through another test's helper. It drives the list, the delete confirmation, the on/off switch,
 * the search button and the visibility countdown. The list count is checked against the stored
 * devices, and the switch and search against the adapter shadow.
 */
package com.cyvivik.zlink.view;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivik.zlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;

import app.config.ConfigManager;
import host.Host;
import host.HostRunner;
import wireless.WirelessCarPlayTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BT list screen (nothing in the app opens it; an explicit intent does) on the default channel's
 * Microntek backend.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BTListActivityTest {
    @Test
    public void listsBondedDevicesDeletesAndCountsDown() {
        WirelessCarPlayTest.channel(RuntimeEnvironment.getApplication(), "cyvivik");
        HashMap<String, String> bonded = new HashMap<>();
        bonded.put("A4:5E:60:11:22:33", "iPhone");
        // An empty name makes the list show the address instead, as the texts check below expects.
        bonded.put("A4:5E:60:44:55:66", "");
        ConfigManager.saveBtDevices(bonded);
        BTListActivity screen = Host.launch(BTListActivity.class);
        Host.run(500);
        ListView paired = screen.findViewById(R.id.lvVerifyBT);
        assertEquals(2, paired.getCount());
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("iPhone", "A4:5E:60:44:55:66")));

        // Which device is row 0 depends on HashMap order, so only counts are checked; OK in the
        // confirm dialog removes it from the list and from storage.
        paired.getOnItemLongClickListener().onItemLongClick(paired, paired.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(1, paired.getCount());
        assertEquals(1, ConfigManager.getBtDevices().size());

        TextView bt = screen.findViewById(R.id.tv_switchBTState);
        bt.performClick(); // the switch turns BT off, and on again
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("BT(OFF)", bt.getText().toString());
        bt.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("BT(ON)", bt.getText().toString());

        // With BT off, the search button turns it on first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.findViewById(R.id.tv_search_bt).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        TextView found = screen.findViewById(R.id.tv_bt_can_be_found);
        found.performClick();
        // 1100 ms takes one second off the 30 s count, so the label reads in the twenties.
        Host.run(1100);
        String left = found.getText().toString();
        assertTrue(left, left.matches("beFound-2\\d")); // the Microntek backend's 30 s, a second gone
    }
}
