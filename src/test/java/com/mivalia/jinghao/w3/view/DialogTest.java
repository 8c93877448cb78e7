/*
 * Checks five dialogs whose title and message are set before their first show, expecting both
 * texts shown and the title visible. Also checks that LoadEQDialog shows a list replaced after its
 * first show and reports the clicked row's file name through its listener.
 */
package com.mivalia.jinghao.w3.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogTest extends AppTest {

    @Test
    public void titleAndMessageSetBeforeShowAreShown() {
        Activity screen = start(Activity.class);
        // The setters run before the first show, so the values must be kept until the dialog's
        // views exist.
        shows(new AutoSettingDialog(screen).setTitle("T").setMessage("M"));
        shows(new RenameDialog(screen).setTitle("T").setMessage("M"));
        shows(new CountDownDialog(screen, R.layout.dialog_count_down, false).setTitle("T").setMessage("M"));
        shows(new EnhanceNoticeDialog(screen).setTitle("T").setMessage("M"));
        shows(new FactoryNoticeDialog(screen, R.layout.dialog_factory_notice, true).setTitle("T").setMessage("M"));
    }

    @Test
    public void loadEqShowsAListSetAfterItsFirstShow() {
        LoadEQDialog dialog = new LoadEQDialog(start(Activity.class), R.layout.dialog_load_eq, true);
        List<String> picked = new ArrayList<>();
        dialog.setOnClickListener((d, filename) -> picked.add(filename));
        dialog.setDataList(new ArrayList<>(Arrays.asList(new DMEntity("a", false))));
        // This first show and dismiss with a one-row list makes the later list a replacement
        // rather than the initial data.
        dialog.show();
        dialog.dismiss();
        dialog.setDataList(new ArrayList<>(Arrays.asList(new DMEntity("b", false), new DMEntity("c", false))));
        dialog.show();
        // Gives the RecyclerView time to lay out its rows before a view holder is looked up.
        run(100);
        RecyclerView rows = dialog.findViewById(R.id.rlv_eq);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Position 1 is "c", so the listener must get the file name of the clicked row and not the
        // first one.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Arrays.asList("c"), picked);
    }

    private static void shows(Dialog dialog) {
        dialog.show();
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals("T", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("M", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.dismiss();
    }
}
