/*
 * Tests MPOActivity, where one slider sets a side's MPO byte (index 9 of slot 1) and a curve view
 * follows it. Releasing the slider writes the selected side right away. The expected numbers fit
 * mpo = 4 × raw − 24 and knee = raw + 1.5: raw 3 gives −12 and 4.5, raw 0 gives −24 and 1.5, and
 * raw 6 gives 0 and 7.5.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class MPOActivityTest extends EnhanceScreenTest {

    @Test
    public void readsEachSideAndSetsTheSelectedOne() {
        ModeFileContent custom = new ModeFileContent();
        custom.EQ1 = 4;
        custom.MPO = 3;
        connect(Earbud.left(), Earbud.right());
        put(Earbud.left(), SceneMode.CUSTOM, custom);
        MPOActivity screen = start(MPOActivity.class);
        run(500);
        pauseAndResume(screen);
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertTrue(screen.findViewById(R.id.tv_left).isSelected());
        assertEquals(-12, field(screen, R.id.sb_mpo, "mpo"));
        assertEquals(4.5f, knee(screen), 0);

        click(screen, R.id.tv_right);
        assertTrue(screen.findViewById(R.id.tv_right).isSelected());
        assertEquals(-24, field(screen, R.id.sb_mpo, "mpo"));
        assertEquals(1.5f, knee(screen), 0);
        // An x far past the slider's end pins it at its maximum, raw 6.
        drag(screen, R.id.sb_mpo, 10000, 0);
        assertEquals(7.5f, knee(screen), 0);
        run(600);
        assertEquals(6, Earbud.right().modeFile(1)[9]);
        assertEquals(1, Earbud.right().mode());
        // The left side's file and its mode are left as they were.
        assertArrayEquals(file(4, 0, 0, 0, 0, 0, 0, 0, 0, 3), Earbud.left().modeFile(1));
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(app.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSideLostBeforeTheOtherIsReadAgainLeavesNothingToSlide() {
        connect(Earbud.left(), Earbud.right());
        MPOActivity screen = start(MPOActivity.class);
        run(500);
        // The right earbud drops out after both sides were read. A drag then writes nothing: the
        // left stays in mode 2 and remains selected.
        Earbud.right().setInRange(false);
        run(20);
        drag(screen, R.id.sb_mpo, 0, 0);
        assertEquals(2, Earbud.left().mode());
        assertTrue(screen.findViewById(R.id.tv_left).isSelected());
    }

    /** The output level where the curve levels off. */
    private static float knee(MPOActivity screen) {
        // Row 8, column 1 of the curve's private coords array.
        return ((float[][]) field(screen, R.id.view_mpo, "coords"))[8][1];
    }
}
