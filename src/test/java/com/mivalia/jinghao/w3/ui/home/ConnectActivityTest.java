/*
 * Tests ConnectActivity, the earbud list with a paired section 0 and an other section 1. The
 * toolbar action starts a scan. Tapping an other row's content connects that side and stores it
 * with FileUtil's paired devices. A paired row's right button first disconnects, then deletes.
 * section reads the adapter's data, row finds the on-screen row by its name text, and saved reads
 * one side's stored set.
 */
package com.mivalia.jinghao.w3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.SectionQuickAdapter;
import com.mivalia.jinghao.w3.entity.BLEDeviceEntity;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import me.forrest.commonlib.util.BLEUtil.BLEDevice;
import me.forrest.commonlib.util.FileUtil;
import stubs.earbud.Earbud;

public class ConnectActivityTest extends AppTest {

    /** The list section (0 paired, 1 other) the device is shown in, -1 if not listed. */
    private static int section(ConnectActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.rlv_ble_device);
        // Header entries are skipped, and the name must equal deviceName exactly.
        for (BLEDeviceEntity e : ((SectionQuickAdapter) list.getAdapter()).getData()) {
            if (!e.isHeader() && name.equals(e.deviceName)) return e.section;
        }
        return -1;
    }

    private static View row(ConnectActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.rlv_ble_device);
        // Only attached child views are searched, so a row scrolled off screen counts as not shown
        // and throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not shown");
    }

    private Set<BLEDevice> saved(String side) {
        Set<BLEDevice> set = new HashSet<>();
        FileUtil.readPairedDevices(app, side, set);
        return set;
    }

    @Test
    public void scanListsDevicesAndATapConnectsAndRemembersOne() {
        ConnectActivity a = start(ConnectActivity.class);
        click(a, R.id.tv_toolbar_right_action);
        run(1000);
        assertEquals(1, section(a, "Earbud-L"));
        assertEquals(1, section(a, "Earbud-R"));
        // A device in section 1 that is not connected has no right-hand button.
        assertEquals(View.GONE, row(a, "Earbud-R").findViewById(R.id.right).getVisibility());

        row(a, "Earbud-L").findViewById(R.id.content).performClick();
        run(1000);
        assertTrue(Earbud.left().isConnected());
        assertFalse(Earbud.right().isConnected());
        assertEquals(0, section(a, "Earbud-L"));
        assertEquals(app.getString(R.string.Connected), text(row(a, "Earbud-L"), R.id.tv_device_state));
        assertEquals(app.getString(R.string.disconnect), text(row(a, "Earbud-L"), R.id.right_text));
        assertTrue(saved("Left").contains(new BLEDevice("", Earbud.LEFT_MAC, 0)));
        // Only the connected side is saved, under "Left".
        assertTrue(saved("Right").isEmpty());
    }

    @Test
    public void pairedDeviceIsAutoConnectedByAScanThenDisconnectedAndDeleted() {
        Earbud left = Earbud.left();
        FileUtil.writePairedDevices(app, "Left", Set.of(new BLEDevice(left.name, left.mac, 0)));
        ConnectActivity a = start(ConnectActivity.class);
        // A saved device is listed as paired before any scan.
        assertEquals(0, section(a, "Earbud-L"));
        click(a, R.id.tv_toolbar_right_action);
        run(1500);
        // The scan alone connects the paired left side, while the unsaved right side stays
        // disconnected.
        assertTrue(left.isConnected());
        assertFalse(Earbud.right().isConnected());

        row(a, "Earbud-L").findViewById(R.id.right).performClick();
        run(500);
        assertFalse(left.isConnected());
        // The first tap on the right button disconnects and relabels it delete.
        assertEquals(app.getString(R.string.delete), text(row(a, "Earbud-L"), R.id.right_text));

        row(a, "Earbud-L").findViewById(R.id.right).performClick();
        run(500);
        // The second tap forgets the device: it moves back to section 1, the saved set is emptied
        // and the button is hidden.
        assertEquals(1, section(a, "Earbud-L"));
        assertTrue(saved("Left").isEmpty());
        assertEquals(View.GONE, row(a, "Earbud-L").findViewById(R.id.right).getVisibility());
    }

    @Test
    public void helpLinkOpensTheConnectHelp() throws IOException {
        ConnectActivity a = start(ConnectActivity.class);
        click(a, R.id.tv_need_help);
        HelpIntroActivity help = next(a);
        assertEquals(app.getString(R.string.home_introduction), text(help, R.id.tv_toolbar_title));
        assertTrue(page(help).endsWith("/HomePage.html#Connect"));
    }
}
