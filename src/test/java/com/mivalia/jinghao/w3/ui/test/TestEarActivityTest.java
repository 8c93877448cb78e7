/*
 * Drives the tone test. Each answer click records heard or not heard for the current tone, and
 * each ear gets one tone per frequency, with a view per frequency selected once that tone is done.
 * The expected results fit a start at 50 dB that drops 10 after a heard tone and rises 5 after a
 * miss, ending on a heard tone that follows a miss, or at 20. rightEarAndResults finishes the
 * right ear at 55 dB on every tone and checks the results intent, then returns it so callers can
 * read the left results.
 */
package com.mivalia.jinghao.w3.ui.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tones play in the order 1000, 1500, 2000, 2500, 3000, 4000, 500, 250 Hz; results come 250..4000 Hz. */
public class TestEarActivityTest extends AppTest {
    /**
     * Set by each test before the helpers use it.
     */
    private TestEarActivity ear;

    /** H: heard, U: not heard. */
    private void answer(String keys) {
        for (char k : keys.toCharArray()) click(ear, k == 'H' ? R.id.btn_heard : R.id.btn_unheard);
    }

    private boolean done(int id) {
        return ear.findViewById(id).isSelected();
    }

    /** Finishes with the right ear heard at 55 dB everywhere and returns the intent of the results screen. */
    private Intent rightEarAndResults() {
        assertEquals(ear.getString(R.string.next), text(ear, R.id.btn_next_step));
        click(ear, R.id.btn_next_step);
        assertEquals(ear.getString(R.string.right_ear), text(ear, R.id.tv_ear));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Each "UH" is a miss at 50 and a hit at 55, giving 55 per tone. Seven pairs leave the
        // eighth tone open, and its done view is checked before and after the last pair.
        answer("UH".repeat(7));
        assertFalse(done(R.id.tv_right_8));
        answer("UH");
        assertTrue(done(R.id.tv_right_8));
        assertEquals(ear.getString(R.string.read_test_result), text(ear, R.id.btn_next_step));
        click(ear, R.id.btn_next_step);
        Intent intent = shadowOf(ear).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new int[]{55, 55, 55, 55, 55, 55, 55, 55}, intent.getIntArrayExtra("rightResult"));
        return intent;
    }

    @Test
    public void countDownThenBothEarsThenTheResults() {
        ear = start(TestEarActivity.class);
        Dialog first = ShadowDialog.getLatestDialog();
        pauseAndResume(ear);
        assertFalse(first.isShowing());
        Dialog countDown = ShadowDialog.getLatestDialog();
        assertTrue(countDown.isShowing());
        run(5500);
        assertFalse(countDown.isShowing());
        assertEquals(ear.getString(R.string.left_ear), text(ear, R.id.tv_ear));
        // heard down to 20; up after a miss; down, miss, up; ...; a miss after a fall settles one step up
        answer("HHHH" + "UH" + "HUH" + "HHUH" + "UUH" + "HHHUH" + "HUUH");
        // Seven tones done leaves only the eighth, 250 Hz.
        assertTrue(done(R.id.tv_left_7));
        assertFalse(done(R.id.tv_left_8));
        answer("UUUH");
        assertTrue(done(R.id.tv_left_8));
        // Results run from 250 to 4000 Hz. So "HHHH" on the first tone (1000 Hz) gives 20 at index
        // 2, and "UUUH" on the last tone (250 Hz) climbs 50, 55, 60 to a heard 65 at index 0.
        assertArrayEquals(new int[]{65, 50, 20, 55, 45, 35, 60, 25},
                rightEarAndResults().getIntArrayExtra("leftResult"));
    }

    @Test
    public void missesStopAt100ExceptAt250Hz() {
        ear = start(TestEarActivity.class);
        run(5500);
        // Eleven misses climb from 50 to 100 at 1000 Hz, where the level stays and the toast
        // appears; the heard answer then records 100.
        answer("U".repeat(11) + "H");
        assertEquals("已经到了最大测试音量", ShadowToast.getTextOfLatestToast());
        // The eighth tone, 250 Hz, is not held at 100: twelve misses climb from 50 to 105, and the
        // heard answer at 110 is recorded.
        answer("UH".repeat(6) + "U".repeat(12) + "H");
        assertArrayEquals(new int[]{110, 55, 100, 55, 55, 55, 55, 55},
                rightEarAndResults().getIntArrayExtra("leftResult"));
    }

    @Test
    public void exitLeavesTheTest() {
        ear = start(TestEarActivity.class);
        run(5500);
        exitsToMain(ear);
    }
}
