/*
 * Opens the options screen from the Me tab and checks its list and links. Row 2 shows the
 * package's versionName, and rows 0 and 1 open MyDevicesActivity and LanguageActivity. The two
 * agreement links open HelpIntroActivity on pages in the zh/Protocol_V1.0 asset folder with
 * Chinese titles, with no language switch made in this test.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.mivalia.jinghao.w3.R;

import org.junit.Test;

public class OptionTest extends MeTabTest {

    @Test
    public void optionsShowTheVersionAndOpenTheirScreens() throws Exception {
        OptionActivity options = openFromMeTab(R.id.rl_option);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // An empty version is ruled out first, so the next assertion cannot pass against an empty
        // label.
        assertFalse(version.isEmpty());
        assertEquals(version, text(row(options, R.id.rlv_dm_info, 2), R.id.tv_item_value));

        row(options, R.id.rlv_dm_info, 0).performClick();
        assertEquals(MyDevicesActivity.class, next(options).getClass());
        row(options, R.id.rlv_dm_info, 1).performClick();
        assertEquals(LanguageActivity.class, next(options).getClass());

        click(options, R.id.tv_user_protocol);
        HelpIntroActivity agreement = next(options);
        assertEquals("服务协议", text(agreement, R.id.tv_toolbar_title));
        assertEquals("file:///android_asset/zh/Protocol_V1.0/UserProtocol.html", page(agreement));
        click(options, R.id.tv_privacy_policy);
        HelpIntroActivity privacy = next(options);
        assertEquals("隐私政策", text(privacy, R.id.tv_toolbar_title));
        assertEquals("file:///android_asset/zh/Protocol_V1.0/PrivacyProtocol.html", page(privacy));
    }
}
