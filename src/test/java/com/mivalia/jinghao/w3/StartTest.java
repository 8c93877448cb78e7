package com.mivalia.jinghao.w3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import me.forrest.commonlib.util.SPUtil;

public class StartTest extends AppTest {

    @Test
    public void agreeingSavesTheAgreementAndStartsAnalytics() {
        MainActivity main = start(MainActivity.class);
        assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int inits = UMConfigure.initCount;
        dialog.findViewById(R.id.v_right).performClick();
        run(100);
        assertFalse(dialog.isShowing());
        assertTrue(SPUtil.getInstance(app).getBoolean("user_agreement", false));
        assertEquals(inits + 1, UMConfigure.initCount);
    }

    @Test
    public void languageFlagOpensTheMeTab() {
        agree();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 3));
        assertEquals(R.id.navigation_me, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
