/*
 * Checks the language screen. The save action starts disabled; picking a row and saving opens
 * MainActivity with the Me item selected. The chosen language then shows in that screen's strings
 * and in the type MultiLanguageUtil reports after init.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;

import me.forrest.commonlib.util.MultiLanguageUtil;

public class LanguageActivityTest extends AppTest {

    /** Picks a row (0 Chinese, 1 English), saves, and returns the restarted app. */
    private MainActivity choose(int row) {
        LanguageActivity lang = start(LanguageActivity.class);
        // Save stays disabled until a row is picked.
        assertFalse(lang.findViewById(R.id.tv_toolbar_right_action).isEnabled());
        RecyclerView list = lang.findViewById(R.id.rlv_lan_type);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run(100);
        click(lang, R.id.tv_toolbar_right_action);
        MainActivity main = next(lang);
        assertEquals(R.id.navigation_me, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        return main;
    }

    @Test
    public void savingALanguageRestartsTheAppInItAndKeepsIt() {
        agree();
        // Row 0 must give the Chinese label on the data-management row and type 2. The test then
        // switches back with row 1, which must give the English label and type 1.
        assertEquals("数据管理", text(choose(0), R.id.rl_dm));
        MultiLanguageUtil.init(app);
        assertEquals(2, MultiLanguageUtil.getInstance().getLanguageType());

        assertEquals("Data management", text(choose(1), R.id.rl_dm));
        MultiLanguageUtil.init(app);
        assertEquals(1, MultiLanguageUtil.getInstance().getLanguageType());
    }
}
