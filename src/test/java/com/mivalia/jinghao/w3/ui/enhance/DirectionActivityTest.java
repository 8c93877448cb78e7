/*
 * Tests DirectionActivity, a ViewPager2 of direction choices with point indicators. Its configure
 * button writes the current page index into byte 12 of slot 3 of each connected earbud's mode file
 * and switches both earbuds to mode 3.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class DirectionActivityTest extends EnhanceScreenTest {

    @Test
    public void picksAModeAndConfiguresBothSides() {
        ModeFileContent denoise = new ModeFileContent();
        denoise.NR = 2;
        connect(Earbud.left(), Earbud.right());
        // The NR value put under SceneMode.DENOISE reappears at index 10 of slot 3 after
        // configuring. So the write keeps the side's other bytes and changes only byte 12.
        put(Earbud.left(), SceneMode.DENOISE, denoise);
        DirectionActivity screen = start(DirectionActivity.class);
        pauseAndResume(screen);
        ((ViewPager2) screen.findViewById(R.id.vp2_directional)).setCurrentItem(3);
        run(500);
        assertTrue(screen.findViewById(R.id.iv_point3).isSelected());
        assertFalse(screen.findViewById(R.id.iv_point0).isSelected());
        click(screen, R.id.btn_configure);
        run(600);
        assertEquals(3, Earbud.left().modeFile(3)[12]);
        assertEquals(2, Earbud.left().modeFile(3)[10]);
        assertEquals(3, Earbud.right().modeFile(3)[12]);
        assertEquals(3, Earbud.left().mode());
        assertEquals(3, Earbud.right().mode());
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(app.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());

        // A fresh screen starts back at page 0 rather than the last configured page, and
        // configuring it writes 0 to both sides.
        DirectionActivity again = start(DirectionActivity.class);
        assertTrue(again.findViewById(R.id.iv_point0).isSelected());
        click(again, R.id.btn_configure);
        run(600);
        assertEquals(0, Earbud.left().modeFile(3)[12]);
        assertEquals(0, Earbud.right().modeFile(3)[12]);
    }

    @Test
    public void withNothingConnectedItOnlySaysSo() {
        // With nothing connected, configure only shows no_devices_connected and never opens the
        // loading dialog.
        DirectionActivity screen = start(DirectionActivity.class);
        click(screen, R.id.btn_configure);
        assertEquals(app.getString(R.string.no_devices_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(IOSLoadingDialog.instance.isAdded());
    }
}
