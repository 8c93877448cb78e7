package com.mivalia.jinghao.w3.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.R;

import org.junit.Test;

public class DialogTest extends AppTest {

    @Test
    public void titleAndMessageSetBeforeShowAreShown() {
        Activity screen = start(Activity.class);
        shows(new AutoSettingDialog(screen).setTitle("T").setMessage("M"));
        shows(new RenameDialog(screen).setTitle("T").setMessage("M"));
        shows(new CountDownDialog(screen, R.layout.dialog_count_down, false).setTitle("T").setMessage("M"));
        shows(new EnhanceNoticeDialog(screen).setTitle("T").setMessage("M"));
        shows(new FactoryNoticeDialog(screen, R.layout.dialog_factory_notice, true).setTitle("T").setMessage("M"));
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
