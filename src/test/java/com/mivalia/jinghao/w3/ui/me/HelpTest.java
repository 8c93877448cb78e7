/*
 * Checks that each help row opens HelpIntroActivity with the right title and asset page, and that
 * the asset folder follows the app language. The folder is HelpPageEnglish by default and HelpPage
 * after switching to language type 2. TITLES and PAGES are parallel: entry i gives the title and
 * page file of row i. The last test reaches the same Testing page from the need-help link,
 * starting MainActivity with flag 1 before and after the switch.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;

import java.io.IOException;

import me.forrest.commonlib.util.MultiLanguageUtil;

public class HelpTest extends MeTabTest {
    private static final int[] TITLES = {R.string.home_introduction, R.string.test_introduction,
            R.string.enhancement_introduction, R.string.me_introduction, R.string.op_guide};
    private static final String[] PAGES = {"HomePage", "Testing", "Enhancement", "Me", "Manual"};

    /** Opens each of the five help rows and checks its title and the page it loads from the folder. */
    private void eachHelpRowLoadsItsPage(String folder) throws IOException {
        HelpActivity help = openFromMeTab(R.id.rl_help);
        assertEquals(5, rows(help, R.id.rlv_dm_info));
        for (int i = 0; i < 5; i++) {
            row(help, R.id.rlv_dm_info, i).performClick();
            HelpIntroActivity intro = next(help);
            assertEquals(help.getString(TITLES[i]), text(intro, R.id.tv_toolbar_title));
            assertEquals("file:///android_asset/" + folder + "/" + PAGES[i] + ".html", page(intro));
        }
    }

    @Test
    public void helpRowsLoadTheEnglishPages() throws IOException {
        eachHelpRowLoadsItsPage("HelpPageEnglish");
    }

    @Test
    public void helpRowsLoadTheChinesePagesInChinese() throws IOException {
        String english = app.getString(R.string.home_introduction);
        MultiLanguageUtil.getInstance().updateLanguage(2);
        // Guards against a language switch that did nothing, which would let the Chinese test pass
        // on English strings.
        assertNotEquals(english, app.getString(R.string.home_introduction));
        eachHelpRowLoadsItsPage("HelpPage");
    }

    @Test
    public void helpLinkJumpsToItsPageInTheAppLanguage() throws IOException {
        agree();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 1));
        click(main, R.id.tv_need_help);
        assertEquals("file:///android_asset/HelpPageEnglish/Testing.html", page(next(main)));
        MultiLanguageUtil.getInstance().updateLanguage(2);
        // A new MainActivity is started after the switch before the link is clicked again, and the
        // link must now point into the HelpPage folder.
        main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 1));
        click(main, R.id.tv_need_help);
        assertEquals("file:///android_asset/HelpPage/Testing.html", page(next(main)));
    }
}
