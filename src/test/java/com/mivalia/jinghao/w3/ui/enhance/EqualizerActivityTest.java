/*
 * Tests EqualizerActivity, where eight sliders set a side's EQ bands and tv_left or tv_right picks
 * the side. Audition writes the shown side to its earbud, save writes a file and both earbuds, and
 * the toolbar action loads a saved file. Slider values are read from the private eq field of each
 * bar, and the expected numbers fit eq = 2 × raw − 30. Files hold two lines of eight values, left
 * then right, with 255 for a side without EQ.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.view.LoadEQDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class EqualizerActivityTest extends EnhanceScreenTest {
    /**
     * Slider ids indexed by the loops below. Even and odd indexes are dragged in different tests,
     * so each test leaves its own alternating 15/0 pattern.
     */
    private static final int[] BARS = {R.id.seekBar250, R.id.seekBar500, R.id.seekBar1000, R.id.seekBar1500,
            R.id.seekBar2000, R.id.seekBar2500, R.id.seekBar3000, R.id.seekBar4000};
    /**
     * A file line for a side with no EQ: all eight bands 255.
     */
    private static final String NO_EQ = "255,255,255,255,255,255,255,255";

    @Test
    public void readsEachSideAndAuditionWritesOnlyTheSelectedOne() {
        ModeFileContent custom = new ModeFileContent();
        custom.EQ1 = 3;
        custom.EQ9 = 12;
        custom.MPO = 5;
        connect(Earbud.left(), Earbud.right());
        put(Earbud.left(), SceneMode.CUSTOM, custom);
        EqualizerActivity screen = start(EqualizerActivity.class);
        run(500);
        pauseAndResume(screen);
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(app.getString(R.string.eq_cur_param), text(screen, R.id.tv_eq_name));
        assertTrue(screen.findViewById(R.id.tv_left).isSelected());
        // EQ1 = 3 shows 2 × 3 − 30 = −24 on the first bar, and EQ9 = 12 shows −6 on the last bar.
        assertEquals(-24, eq(screen, R.id.seekBar250));
        assertEquals(-6, eq(screen, R.id.seekBar4000));

        click(screen, R.id.tv_toolbar_right_action);
        // With no saved EQ files, the load action only shows tips_no_eq_files.
        assertEquals(app.getString(R.string.tips_no_eq_files), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.tv_right);
        assertTrue(screen.findViewById(R.id.tv_right).isSelected());
        // No file was put for the right side, so its first band reads raw 0 and shows −30.
        assertEquals(-30, eq(screen, R.id.seekBar250));
        // A drag to (0, 0) sets a band to raw 15, as the arrays below show.
        for (int i = 0; i < 8; i += 2) drag(screen, BARS[i], 0, 0);
        click(screen, R.id.btn_audition);
        run(500);
        assertArrayEquals(file(15, 0, 15, 0, 15, 0, 15, 15, 0), Earbud.right().modeFile(1));
        assertEquals(1, Earbud.right().mode());
        // Audition wrote only the selected right side. The left file still holds the bytes put
        // above (EQ1 3, EQ9 12, MPO 5), and the left mode stays 2 while the right switches to 1.
        assertArrayEquals(file(3, 0, 0, 0, 0, 0, 0, 0, 12, 5), Earbud.left().modeFile(1));
        assertEquals(2, Earbud.left().mode());
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(app.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesToAFileAndBothSidesThenLoadsASavedFile() {
        FileUtil.writeEQToFile(app, "other", "1,2,3,4,5,6,7,8\n" + NO_EQ);
        connect(Earbud.left(), Earbud.right());
        EqualizerActivity screen = start(EqualizerActivity.class);
        run(500);
        for (int i = 1; i < 8; i += 2) drag(screen, BARS[i], 0, 0);
        click(screen, R.id.btn_save);
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edit_filename);
        // The dialog proposes a name starting with EQ-, which is replaced here so the file can be
        // read back by a known name.
        assertTrue(name.getText().toString().startsWith("EQ-"));
        name.setText("mine");
        save.findViewById(R.id.btn_save_auto_setting).performClick();
        run(600);
        assertFalse(save.isShowing());
        // Only the left side was selected while dragging, so the right line stays all 0 as read.
        assertEquals("0,15,0,15,0,15,0,15\n0,0,0,0,0,0,0,0", FileUtil.readEQFromFile(app, "mine"));
        assertArrayEquals(file(0, 15, 0, 15, 0, 15, 0, 15, 15), Earbud.left().modeFile(1));
        assertEquals(1, Earbud.left().mode());
        assertEquals(1, Earbud.right().mode());
        assertEquals(app.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.tv_toolbar_right_action);
        LoadEQDialog load = (LoadEQDialog) ShadowDialog.getLatestDialog();
        RecyclerView files = load.findViewById(R.id.rlv_eq);
        assertEquals(2, files.getAdapter().getItemCount());
        // Position 1 is "other". Its left line, raw 1 to 8, sets band i to 2(i + 1) − 30, from −28
        // up to −14.
        files.findViewHolderForAdapterPosition(1).itemView.performClick();
        run(200);
        assertFalse(load.isShowing());
        assertEquals("other", text(screen, R.id.tv_eq_name));
        for (int i = 0; i < 8; i++) assertEquals(2 * (i + 1) - 30, eq(screen, BARS[i]));
        click(screen, R.id.tv_right);
        // The loaded right line is all 255, so switching to the right side is refused with
        // not_get_right_eq and the left side stays selected.
        assertEquals(app.getString(R.string.not_get_right_eq), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.tv_left).isSelected());
    }

    @Test
    public void savingWithNoEarbudsKeepsTheFileAndClosesTheLoadingBox() {
        EqualizerActivity screen = start(EqualizerActivity.class);
        click(screen, R.id.btn_save);
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit_filename)).setText("mine");
        save.findViewById(R.id.btn_save_auto_setting).performClick();
        run(200);
        // With no earbuds the file is still written, with both lines NO_EQ since nothing was read,
        // and the loading dialog ends closed.
        assertEquals(NO_EQ + "\n" + NO_EQ, FileUtil.readEQFromFile(app, "mine"));
        assertFalse(IOSLoadingDialog.instance.isAdded());
    }

    @Test
    public void aDragThatEndsInACancelStillSetsTheBand() {
        connect(Earbud.left(), Earbud.right());
        EqualizerActivity screen = start(EqualizerActivity.class);
        run(500);
        drag(screen, R.id.seekBar250, 0, 0, MotionEvent.ACTION_CANCEL);
        click(screen, R.id.btn_audition);
        run(500);
        // A drag ending in ACTION_CANCEL still sets the band: byte 0 becomes 15, as after a
        // release.
        assertEquals(15, Earbud.left().modeFile(1)[0]);
    }

    @Test
    public void viewsASavedEqAndRenamesIt() {
        FileUtil.writeEQToFile(app, "old", "1,2,3,4,5,6,7,8\n" + NO_EQ);
        FileUtil.writeEQToFile(app, "taken", "x");
        int[] none = new int[8];
        Arrays.fill(none, 255);
        // uiType 3 with a filename and both lines opens a read-only view of a saved EQ: sliders
        // disabled, save and audition hidden, rename offered.
        EqualizerActivity screen = start(EqualizerActivity.class, new Intent(app, EqualizerActivity.class)
                .putExtra("uiType", 3).putExtra("filename", "old")
                .putExtra("leftEQ", new int[]{1, 2, 3, 4, 5, 6, 7, 8}).putExtra("rightEQ", none));
        assertEquals("old", text(screen, R.id.tv_eq_name));
        assertEquals(-28, eq(screen, R.id.seekBar250));
        assertFalse(screen.findViewById(R.id.seekBar250).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_audition).getVisibility());

        click(screen, R.id.btn_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edit_filename);
        assertEquals("old", name.getText().toString());
        name.setText("taken");
        rename.findViewById(R.id.btn_rename).performClick();
        run(200);
        // Renaming onto an existing name changes nothing: "taken" keeps its content and the title
        // still shows "old".
        assertEquals("x", FileUtil.readEQFromFile(app, "taken"));
        assertEquals("old", text(screen, R.id.tv_eq_name));
        click(screen, R.id.btn_rename);
        // The field from the first rename is typed into again, so the test relies on btn_rename
        // showing the same dialog once more.
        name.setText("new");
        rename.findViewById(R.id.btn_rename).performClick();
        run(200);
        assertNull(FileUtil.readEQFromFile(app, "old"));
        assertEquals("1,2,3,4,5,6,7,8\n" + NO_EQ, FileUtil.readEQFromFile(app, "new"));
        assertEquals("new", text(screen, R.id.tv_eq_name));
        click(screen, R.id.iv_toolbar_back_action);
        assertTrue(screen.isFinishing());
        // Leaving after a rename finishes with result code 1.
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    private static int eq(EqualizerActivity screen, int bar) {
        return (int) field(screen, bar, "eq");
    }
}
