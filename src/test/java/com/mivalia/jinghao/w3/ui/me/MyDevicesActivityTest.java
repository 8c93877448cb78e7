/*
 * Checks the my-devices screen against two connected stubs: each side's name, MAC and status
 * label, and a factory-reset button that follows that side's connection. It also checks that
 * confirming a reset rewrites only that side's mode files. The second test first fills every scene
 * mode of both stubs with the same content, so the reset side can be told apart from the untouched
 * one.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import stubs.earbud.Earbud;

public class MyDevicesActivityTest extends AppTest {

    @Test
    public void showsNameAddressAndStateOfEachSide() {
        connect(Earbud.left(), Earbud.right());
        MyDevicesActivity a = start(MyDevicesActivity.class);
        assertEquals("Earbud-L", text(a, R.id.tv_left_device_name));
        assertEquals(Earbud.LEFT_MAC, text(a, R.id.tv_left_device_info));
        assertEquals(app.getString(R.string.Connected), text(a, R.id.tv_left_device_status));
        assertEquals("Earbud-R", text(a, R.id.tv_right_device_name));
        assertEquals(Earbud.RIGHT_MAC, text(a, R.id.tv_right_device_info));
        assertEquals(app.getString(R.string.Connected), text(a, R.id.tv_right_device_status));
        assertTrue(a.findViewById(R.id.btn_right_factory_reset).isEnabled());

        pauseAndResume(a);
        // Only the right side drops: its status turns Disconnected and its reset button is
        // disabled, while the left stays Connected.
        Earbud.right().setInRange(false);
        run(500);
        assertEquals(app.getString(R.string.Disconnected), text(a, R.id.tv_right_device_status));
        assertFalse(a.findViewById(R.id.btn_right_factory_reset).isEnabled());
        assertEquals(app.getString(R.string.Connected), text(a, R.id.tv_left_device_status));
    }

    @Test
    public void factoryResetWritesTheFactoryFileToEveryModeOfThatSide() {
        connect(Earbud.left(), Earbud.right());
        // Setting EQ1 to 5 and NR to 2 makes every file non-zero before the reset, so a file
        // cleared by the reset stands out.
        BTProtocol.ModeFileContent file = new BTProtocol.ModeFileContent();
        file.EQ1 = 5;
        file.NR = 2;
        for (SceneMode mode : SceneMode.values()) {
            for (Earbud e : new Earbud[]{Earbud.left(), Earbud.right()}) {
                put(e, mode, file);
            }
        }
        MyDevicesActivity a = start(MyDevicesActivity.class);
        click(a, R.id.btn_right_factory_reset);
        // The reset only runs after the confirm button in the dialog that the reset click opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        run(2000);
        // Modes 0 to 4 are checked. Each of the right side's files must be 13 zero bytes, while
        // each left file keeps 5 in byte 0, where the assertion expects EQ1.
        for (int md = 0; md <= 4; md++) {
            assertArrayEquals("md " + md, new byte[13], Earbud.right().modeFile(md));
            assertEquals(5, Earbud.left().modeFile(md)[0]);
        }
        assertEquals(app.getString(R.string.tips_factory_recorver_ok), ShadowToast.getTextOfLatestToast());
    }
}
