/*
 * Checks the agreement dialog that MainActivity shows at start. Agreeing closes the dialog, stores
 * user_agreement through SPUtil and initializes UMConfigure once. Disagreeing finishes the
 * activity and does neither. The two bracketed titles in the dialog's text open HelpIntroActivity
 * on the matching pages. Each test starts MainActivity afresh and takes the dialog from
 * ShadowDialog.getLatestDialog.
 */
package com.mivalia.jinghao.w3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import me.forrest.commonlib.util.SPUtil;

public class StartTest extends AppTest {

    @Test
    public void agreeingSavesTheAgreementAndStartsAnalytics() {
        MainActivity main = start(MainActivity.class);
        assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The counter is read before the click and compared after it, so the check holds whatever
        // earlier tests left in this static count: exactly one init from agreeing, none from
        // disagreeing.
        int inits = UMConfigure.initCount;
        dialog.findViewById(R.id.v_right).performClick();
        run(100);
        assertFalse(dialog.isShowing());
        assertTrue(SPUtil.getInstance(app).getBoolean("user_agreement", false));
        assertEquals(inits + 1, UMConfigure.initCount);
    }

    @Test
    public void disagreeingClosesTheApp() {
        MainActivity main = start(MainActivity.class);
        int inits = UMConfigure.initCount;
        ShadowDialog.getLatestDialog().findViewById(R.id.v_left).performClick();
        run(100);
        assertTrue(main.isFinishing());
        assertFalse(SPUtil.getInstance(app).getBoolean("user_agreement", false));
        assertEquals(inits, UMConfigure.initCount);
    }

    @Test
    public void titlesInTheAgreementOpenTheirPages() throws IOException {
        MainActivity main = start(MainActivity.class);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans does not promise any order, so the spans are sorted by start offset to line up
        // with titles and pages: the first link in the text must open the first page.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        assertEquals(2, spans.length);
        String[] titles = {"服务协议", "隐私政策"};
        String[] pages = {"UserProtocol.html", "PrivacyProtocol.html"};
        for (int i = 0; i < 2; i++) {
            // The link text is the span's own range, so the check below requires the brackets to
            // lie inside the clickable part.
            String link = text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString();
            assertTrue(link, link.startsWith("《") && link.endsWith("》"));
            spans[i].onClick(content);
            run(100);
            HelpIntroActivity help = next(main);
            assertEquals(titles[i], text(help, R.id.tv_toolbar_title));
            assertTrue(page(help).endsWith(pages[i]));
        }
    }
}
