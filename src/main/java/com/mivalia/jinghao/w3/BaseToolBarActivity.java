package com.mivalia.jinghao.w3;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.MultiLanguageUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

/**
 * Screen with the shared toolbar (layout_toolbar). Subclasses call setContentView, then initView,
 * which finds the toolbar views; back closes the screen, the right action exits to MainActivity
 * unless the screen sets its own. Shows in the chosen language.
 */
public class BaseToolBarActivity extends AppCompatActivity {

    protected ImageView toolbarBack;
    protected TextView toolbarTitle;
    protected TextView toolbarRight;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    protected void initView() {
        toolbarBack = findViewById(R.id.iv_toolbar_back_action);
        toolbarTitle = findViewById(R.id.tv_toolbar_title);
        toolbarRight = findViewById(R.id.tv_toolbar_right_action);
        toolbarBack.setOnClickListener(v -> finish());
        // Exit: back to the MainActivity below, on the tab it showed, closing the screens above it.
        toolbarRight.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
    }

    /**
     * An earbud refused a write or a mode switch: no further reply will close the loading box, so
     * it closes here and the user is told.
     */
    protected void configureFailed() {
        IOSLoadingDialog.instance.dismissDialog();
        CommonUtil.showToastShort(this, R.string.configure_failed);
    }
}
