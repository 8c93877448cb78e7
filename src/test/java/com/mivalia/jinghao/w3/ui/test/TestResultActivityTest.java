/*
 * Robolectric tests for the hearing test result screen, which is started by an intent carrying the
 * UI type, an optional file name and eight-value left and right results. Each test connects stub
 * earbuds as needed and presses the bottom button, whose label and action depend on the UI type.
 * It then checks the saved result files through FileUtil, the earbuds' mode file, mode and volume,
 * the latest toast and the loading dialog. Earbud stub state starts fresh in each test, so earbuds
 * begin in standard mode with volume 8.
 */
package com.mivalia.jinghao.w3.ui.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class TestResultActivityTest extends AppTest {
    /**
     * Thresholds in dB for eight frequency points per ear; indices 1, 2, 4 and 7 are the 500 Hz, 1
     * kHz, 2 kHz and 4 kHz points that the grade averages.
     */
    private static final int[] LEFT = {30, 35, 40, 45, 50, 60, 70, 80};
    private static final int[] RIGHT = {20, 20, 25, 30, 30, 40, 55, 100};

    private TestResultActivity result(int uiType, String filename, int[] left, int[] right) {
        return start(TestResultActivity.class, new Intent(app, TestResultActivity.class).putExtra("uiType", uiType)
                .putExtra("filename", filename).putExtra("leftResult", left).putExtra("rightResult", right));
    }

    /** Clicks the bottom button, types the name into the dialog it opens and confirms. */
    private void bottomButton(Activity screen, String name, int confirmId) {
        click(screen, R.id.btn_auto_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_filename)).setText(name);
        dialog.findViewById(confirmId).performClick();
        // Earbud replies arrive on the main looper after each earbud's latency, so a second of
        // looper time lets configuring and its toast finish before the checks.
        run(1000);
    }

    /** The custom mode files that LEFT and RIGHT give: half the loss per band, in 2 dB steps. */
    private static final byte[] LEFT_FILE = {7, 8, 10, 11, 12, 15, 15, 30, 15, 0, 0, 0, 0};
    /**
     * Traced on the left: 30 dB loss gives gain 15, which is seven 2 dB steps, and 40 dB gives
     * gain 20, which is ten steps; each file is 13 bytes, the size of an Earbud mode file.
     */
    private static final byte[] RIGHT_FILE = {5, 5, 6, 7, 7, 10, 13, 28, 15, 0, 0, 0, 0};

    /**
     * Slot 1 is the custom mode, and the earbuds start in mode 2 with volume 8, so mode 1 and
     * volume 7 show that the screen also switched mode and set the volume.
     */
    private static void assertConfigured(Earbud earbud, byte[] file) {
        assertArrayEquals(file, earbud.modeFile(1));
        assertEquals(1, earbud.mode());
        assertEquals(7, earbud.volume(1));
    }

    private static void assertCurve(Activity screen, int chartId, int[] result) {
        ILineDataSet set = ((LineChart) screen.findViewById(chartId)).getData().getDataSetByIndex(0);
        assertEquals(8, set.getEntryCount());
        for (int i = 0; i < 8; i++) assertEquals(result[i], set.getEntryForIndex(i).getY(), 0);
    }

    private static String grade(Activity screen, int side, int db, int level) {
        return screen.getString(side) + db + "dB " + screen.getString(level);
    }

    /** A result whose 500, 1K, 2K and 4K points are a, b, c, d; the others far off. */
    private static int[] ear(int a, int b, int c, int d) {
        // The 100s sit on the points that must not count, so averaging any wrong point would push
        // the grade far off.
        return new int[]{100, a, b, 100, c, 100, 100, d};
    }

    /** Shows the result on both ears and checks each ear's grade. */
    private void grades(int[] ear, int db, int level) {
        TestResultActivity screen = result(TestResultActivity.UI_TYPE_TEST_RESULT, null, ear, ear);
        assertEquals(grade(screen, R.string.left_hearing_loss, db, level), text(screen, R.id.tv_left_hear_lost));
        assertEquals(grade(screen, R.string.right_hearing_loss, db, level), text(screen, R.id.tv_right_hear_lost));
    }

    @Test
    public void saveWritesTheResultAndConfiguresBothEarbuds() {
        connect(Earbud.left(), Earbud.right());
        TestResultActivity screen = result(TestResultActivity.UI_TYPE_TEST_RESULT, null, LEFT, RIGHT);
        // Curves and grades are checked only after a pause and resume, so they must survive the
        // screen's onPause and onResume.
        pauseAndResume(screen);
        assertCurve(screen, R.id.line_chart_left_result, LEFT);
        assertCurve(screen, R.id.line_chart_right_result, RIGHT);
        // The left points 35, 40, 50 and 80 average 51.25 and show as 51; the right points 20, 25,
        // 30 and 100 average 43.75 and show as 43, so the fraction is dropped, not rounded.
        assertEquals(grade(screen, R.string.left_hearing_loss, 51, R.string.moderate_severe),
                text(screen, R.id.tv_left_hear_lost));
        assertEquals(grade(screen, R.string.right_hearing_loss, 43, R.string.moderate),
                text(screen, R.id.tv_right_hear_lost));
        assertEquals(screen.getString(R.string.auto_setting), text(screen, R.id.btn_auto_setting));

        bottomButton(screen, "mine", R.id.btn_save_auto_setting);
        // The file holds each ear's results comma-separated, with the left line first.
        assertEquals("30,35,40,45,50,60,70,80\n20,20,25,30,30,40,55,100",
                FileUtil.readTestResultFromFile(app, "mine"));
        assertConfigured(Earbud.left(), LEFT_FILE);
        assertConfigured(Earbud.right(), RIGHT_FILE);
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(screen.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gradeFollowsTheAverageOf500And1kAnd2kAnd4k() {
        // After the first case, the fourth point is 3 dB above the others, which makes the average
        // x.75; it still shows and grades as x.
        grades(ear(20, 20, 20, 20), 20, R.string.normal);
        grades(ear(34, 34, 34, 37), 34, R.string.mild);
        grades(ear(49, 49, 49, 52), 49, R.string.moderate);
        grades(ear(64, 64, 64, 67), 64, R.string.moderate_severe);
        grades(ear(79, 79, 79, 82), 79, R.string.severe);
        grades(ear(94, 94, 94, 97), 94, R.string.profound);
        grades(ear(95, 95, 95, 95), 95, R.string.complete);
    }

    @Test
    public void configureOnlySendsToTheConnectedSideAndSavesNothing() {
        connect(Earbud.left());
        TestResultActivity screen = result(TestResultActivity.UI_TYPE_CONFIGURE, null, LEFT, RIGHT);
        assertEquals(screen.getString(R.string.one_key_configure), text(screen, R.id.btn_auto_setting));
        click(screen, R.id.btn_auto_setting);
        run(1000);
        assertConfigured(Earbud.left(), LEFT_FILE);
        // Mode 2 is the right earbud's starting mode, so nothing reached it.
        assertEquals(2, Earbud.right().mode());
        // A null list of names means no result file was saved.
        assertNull(FileUtil.getTestResultFilename(app));
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(screen.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithoutANameOrWithoutEarbuds() {
        TestResultActivity screen = result(TestResultActivity.UI_TYPE_TEST_RESULT, null, LEFT, RIGHT);
        bottomButton(screen, "", R.id.btn_save_auto_setting);
        assertEquals(screen.getString(R.string.input_right_filename), ShadowToast.getTextOfLatestToast());
        assertNull(FileUtil.getTestResultFilename(app));
        // With no earbud connected, the result is still saved; only the configuring step ends in
        // the no-devices toast.
        bottomButton(screen, "mine", R.id.btn_save_auto_setting);
        assertEquals(screen.getString(R.string.no_devices_connected), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"mine"}, FileUtil.getTestResultFilename(app));
        assertFalse(IOSLoadingDialog.instance.isAdded());
    }

    @Test
    public void viewedResultIsRenamedAndTheCallerToldOnBack() {
        // This content differs from LEFT and RIGHT, so the checks below show that renaming moves
        // the stored file rather than saving the intent's results.
        FileUtil.writeTestResultToFile(app, "old", "1\n2");
        TestResultActivity screen = result(TestResultActivity.UI_TYPE_VIEW_RESULT, "old", LEFT, RIGHT);
        assertEquals(screen.getString(R.string.rename), text(screen, R.id.btn_auto_setting));
        click(screen, R.id.btn_auto_setting);
        assertEquals("old", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_filename)).getText().toString());
        // Closing this prefilled dialog lets bottomButton find the new one that its own click
        // opens.
        ShadowDialog.getLatestDialog().dismiss();
        bottomButton(screen, "new", R.id.btn_rename);
        assertNull(FileUtil.readTestResultFromFile(app, "old"));
        assertEquals("1\n2", FileUtil.readTestResultFromFile(app, "new"));
        assertEquals(screen.getString(R.string.rename_successful), ShadowToast.getTextOfLatestToast());
        // A second rename starts from the new name, so only the third name remains.
        bottomButton(screen, "third", R.id.btn_rename);
        assertArrayEquals(new String[]{"third"}, FileUtil.getTestResultFilename(app));
        click(screen, R.id.iv_toolbar_back_action);
        assertTrue(screen.isFinishing());
        // RESULT_FIRST_USER on back is how the caller learns that the result was renamed.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
    }

    @Test
    public void exitLeavesTheTest() {
        exitsToMain(result(TestResultActivity.UI_TYPE_TEST_RESULT, null, LEFT, RIGHT));
    }
}
