/*
 * Tests AiSettingActivity, which lists saved hearing-test results. Once a result is picked, the
 * screen opens TestResultActivity, whose auto-setting button writes both earbuds. Results are
 * written with FileUtil.writeTestResultToFile before the screen starts, each as two lines of eight
 * comma-separated values. The expected bytes show that the first line feeds the left side and the
 * second line the right.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.test.TestResultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;
import stubs.earbud.Earbud;

public class AiSettingActivityTest extends EnhanceScreenTest {

    @Test
    public void picksASavedResultAndConfiguresBothSidesFromIt() {
        FileUtil.writeTestResultToFile(app, "a", "0,0,0,0,0,0,0,0\n0,0,0,0,0,0,0,0");
        FileUtil.writeTestResultToFile(app, "b", "20,30,40,50,60,70,80,40\n10,10,10,10,10,10,10,10");
        connect(Earbud.left(), Earbud.right());
        AiSettingActivity screen = start(AiSettingActivity.class);
        RecyclerView list = screen.findViewById(R.id.rlv_test_record);
        assertEquals(2, list.getAdapter().getItemCount());

        // Configuring before a row is picked only shows the select_first toast and starts nothing.
        click(screen, R.id.btn_configure);
        assertEquals(app.getString(R.string.select_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        View record = row(list, 1);
        assertEquals("b", text(record, R.id.tv_record));
        record.performClick();
        run(200);
        assertTrue(row(list, 1).findViewById(R.id.tv_record).isSelected());
        click(screen, R.id.btn_configure);
        TestResultActivity result = next(screen);
        click(result, R.id.btn_auto_setting);
        run(1000);

        // Left bytes are derived from the first line of result "b" and right bytes from its second
        // line; the all-10 right line yields 2 in most slots.
        assertArrayEquals(file(5, 7, 10, 12, 15, 15, 15, 25, 10), Earbud.left().modeFile(1));
        assertArrayEquals(file(2, 2, 2, 2, 2, 2, 2, 4, 2), Earbud.right().modeFile(1));
        for (Earbud earbud : new Earbud[]{Earbud.left(), Earbud.right()}) {
            assertEquals(1, earbud.mode());
            assertEquals(7, earbud.volume(1));
        }
        assertFalse(IOSLoadingDialog.instance.isAdded());
        assertEquals(app.getString(R.string.configure_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoResultsThePlaceholderCannotBePicked() {
        AiSettingActivity screen = start(AiSettingActivity.class);
        RecyclerView list = screen.findViewById(R.id.rlv_test_record);
        // With no saved results the adapter still holds one placeholder row. Tapping it selects
        // nothing, and configure then does nothing at all, not even the select_first toast.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        run(200);
        assertFalse(row(list, 0).findViewById(R.id.tv_record).isSelected());
        click(screen, R.id.btn_configure);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds only holders that are laid out, so the list is
        // scrolled to the row and given time first. A row that is not laid out gives null, and
        // reading itemView then throws.
        list.scrollToPosition(position);
        run(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
