/*
 * Checks the data manager list of saved test results and equalizer files. Files are written with
 * FileUtil before the screen opens, then rows are expanded, opened and deleted through clicks, and
 * row positions shift as sections fold and unfold. Each saved file holds two comma-separated
 * lines; the assertions read the first as the left values and the second as the right.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.enhance.EqualizerActivity;
import com.mivalia.jinghao.w3.ui.test.TestResultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.util.FileUtil;

public class DataManagerTest extends MeTabTest {

    @Test
    public void listsOpensAndDeletesSavedFiles() {
        FileUtil.writeTestResultToFile(app, "tr1", "10,20,30,40,50,60,70,80\n15,25,35,45,55,65,75,85");
        FileUtil.writeEQToFile(app, "eq1", "1,2,3,4,5,6,7,8\n8,7,6,5,4,3,2,1");
        DataManagerActivity dm = openFromMeTab(R.id.rl_dm);
        // Only the two section headers show at first; each file row appears under its header once
        // that header is clicked.
        assertEquals(2, rows(dm, R.id.rlv_dm));

        row(dm, R.id.rlv_dm, 0).performClick();
        // Expanding the first section puts tr1 at row 1 and pushes the second header from row 1 to
        // row 2. That is why row 2 is clicked next, and eq1 then lands at row 3.
        row(dm, R.id.rlv_dm, 2).performClick();
        assertEquals(4, rows(dm, R.id.rlv_dm));
        assertEquals("tr1", text(row(dm, R.id.rlv_dm, 1), R.id.tv_dm_filename));
        assertEquals("eq1", text(row(dm, R.id.rlv_dm, 3), R.id.tv_dm_filename));

        row(dm, R.id.rlv_dm, 1).findViewById(R.id.dm_content).performClick();
        TestResultActivity tr = next(dm);
        assertEquals(app.getString(R.string.rename), text(tr, R.id.btn_auto_setting));
        assertArrayEquals(new int[]{15, 25, 35, 45, 55, 65, 75, 85}, tr.getIntent().getIntArrayExtra("rightResult"));

        row(dm, R.id.rlv_dm, 3).findViewById(R.id.dm_content).performClick();
        EqualizerActivity eq = next(dm);
        assertEquals("eq1", text(eq, R.id.tv_eq_name));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, eq.getIntent().getIntArrayExtra("leftEQ"));

        // Deleting tr1 leaves three rows and shifts eq1 up to row 2, which is why the next delete
        // clicks row 2. Each delete must also clear the stored filename.
        row(dm, R.id.rlv_dm, 1).findViewById(R.id.dm_right).performClick();
        run(100);
        assertEquals(3, rows(dm, R.id.rlv_dm));
        assertNull(FileUtil.getTestResultFilename(app));
        row(dm, R.id.rlv_dm, 2).findViewById(R.id.dm_right).performClick();
        run(100);
        assertEquals(2, rows(dm, R.id.rlv_dm));
        assertNull(FileUtil.getEQFilename(app));
    }

    @Test
    public void foldingASectionHidesItsFilesAndAMissingFileOpensNothing() {
        FileUtil.writeTestResultToFile(app, "tr1", "1,2,3,4,5,6,7,8\n1,2,3,4,5,6,7,8");
        DataManagerActivity dm = openFromMeTab(R.id.rl_dm);
        row(dm, R.id.rlv_dm, 0).performClick();
        assertEquals(3, rows(dm, R.id.rlv_dm));
        // The file is deleted without the list being told, so its row still shows, but opening it
        // must start nothing and show a toast instead.
        FileUtil.deleteTestResultFilename(app, "tr1");
        row(dm, R.id.rlv_dm, 1).findViewById(R.id.dm_content).performClick();
        assertNull(shadowOf(dm).getNextStartedActivity());
        assertEquals(dm.getString(R.string.cur_file_nor_exit), ShadowToast.getTextOfLatestToast());
        // Clicking the header again folds its section, leaving only the two headers.
        row(dm, R.id.rlv_dm, 0).performClick();
        assertEquals(2, rows(dm, R.id.rlv_dm));
    }
}
