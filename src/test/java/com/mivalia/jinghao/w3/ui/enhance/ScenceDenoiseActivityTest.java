/*
 * Tests ScenceDenoiseActivity, which shows three scene icons and an on/off switch and writes the
 * chosen scene to slot 1 of both earbuds at once. Bytes 9, 10 and 11 of that file hold MPO, NR and
 * Expan. Per the assertions, street writes NR 1 Expan 1, home writes NR 3 Expan 0, and off writes
 * 0 and 0, while MPO is kept. NR 2 with Expan 1 reads back as the res scene.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Checkable;

import com.mivalia.jinghao.w3.R;

import org.junit.Test;

import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class ScenceDenoiseActivityTest extends EnhanceScreenTest {
    /**
     * The icons assertScene checks; scene 0 stands for none selected and the switch off.
     */
    private static final int[] SCENES = {R.id.iv_scene_street, R.id.iv_scene_res, R.id.iv_scene_home};

    @Test
    public void readsTheSceneAndSwitchesBothSides() {
        ModeFileContent custom = new ModeFileContent();
        custom.MPO = 4;
        custom.NR = 2;
        custom.Expan = 1;
        connect(Earbud.left(), Earbud.right());
        put(Earbud.left(), SceneMode.CUSTOM, custom);
        put(Earbud.right(), SceneMode.CUSTOM, custom);
        ScenceDenoiseActivity screen = start(ScenceDenoiseActivity.class);
        run(500);
        pauseAndResume(screen);
        assertScene(screen, R.id.iv_scene_res);

        click(screen, R.id.iv_scene_street);
        assertBoth(4, 1, 1, R.id.iv_scene_street, screen);
        click(screen, R.id.switch_on_off);
        assertBoth(4, 0, 0, 0, screen);
        click(screen, R.id.iv_scene_home);
        assertBoth(4, 3, 0, R.id.iv_scene_home, screen);
    }

    @Test
    public void sidesThatDifferShowOff() {
        ModeFileContent custom = new ModeFileContent();
        connect(Earbud.left(), Earbud.right());
        custom.NR = 1;
        put(Earbud.left(), SceneMode.CUSTOM, custom);
        // The same object changes between the two puts. The sides differ, and the screen shows
        // off, only if put keeps the bytes the object had when called.
        custom.NR = 3;
        put(Earbud.right(), SceneMode.CUSTOM, custom);
        ScenceDenoiseActivity screen = start(ScenceDenoiseActivity.class);
        run(500);
        assertScene(screen, 0);
        assertFalse(IOSLoadingDialog.instance.isAdded());
    }

    private void assertBoth(int mpo, int nr, int expan, int scene, ScenceDenoiseActivity screen) {
        // Waits for the writes, then requires identical bytes and mode 1 on both sides.
        run(600);
        for (Earbud earbud : new Earbud[]{Earbud.left(), Earbud.right()}) {
            assertArrayEquals(file(0, 0, 0, 0, 0, 0, 0, 0, 0, mpo, nr, expan), earbud.modeFile(1));
            assertEquals(1, earbud.mode());
        }
        assertScene(screen, scene);
    }

    /** Only that scene's icon is selected, and the switch is on unless it is 0 (off). */
    private static void assertScene(ScenceDenoiseActivity screen, int scene) {
        for (int id : SCENES) assertEquals(id == scene, screen.findViewById(id).isSelected());
        assertEquals(scene != 0, ((Checkable) screen.findViewById(R.id.switch_on_off)).isChecked());
    }
}
