/*
 * Tests the enhancement tab of MainActivity, opened with the extra flag set to 2. Each of the five
 * rows first shows an EnhanceNoticeDialog. Cancelling the dialog starts nothing, and confirming it
 * starts the screen for that row.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.view.EnhanceNoticeDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EnhanceFragmentTest extends AppTest {

    @Test
    public void eachRowAsksFirstThenOpensItsScreen() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 2));
        // rows and screens are parallel arrays, and row i must open screens[i], so both arrays
        // change together.
        int[] rows = {R.id.tv_ai_setting, R.id.tv_equalizer, R.id.tv_directional, R.id.tv_mpo_adjust, R.id.tv_noise_reduction};
        Class<?>[] screens = {AiSettingActivity.class, EqualizerActivity.class, DirectionActivity.class,
                MPOActivity.class, ScenceDenoiseActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof EnhanceNoticeDialog && dialog.isShowing());
            dialog.findViewById(R.id.btn_cancel).performClick();
            run(100);
            assertFalse(dialog.isShowing());
            // getNextStartedActivity also removes the intent it returns. So null here means cancel
            // started nothing, and the later check sees only the intent from confirm.
            assertNull(shadowOf(main).getNextStartedActivity());

            click(main, rows[i]);
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_confirm).performClick();
            run(100);
            assertFalse(dialog.isShowing());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
