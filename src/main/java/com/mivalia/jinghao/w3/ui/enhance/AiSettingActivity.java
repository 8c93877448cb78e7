/*
 * Shows the saved test-result files as a horizontal picker and opens TestResultActivity in
 * configure mode with the chosen result. initView calls initData to fill filenameList and set
 * haveTestResult, then wires the list and buttons to that shared state. While haveTestResult is
 * false, both the item-click handler and the configure button do nothing. A click moves the
 * isSelected flag between RecordEntity items and records selectedIndex. The configure button reads
 * that index to load the file, parse it into left and right int arrays and pass them as extras.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.HorizontalQuickAdapter;
import com.mivalia.jinghao.w3.entity.RecordEntity;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.ui.test.TestResultActivity;

import java.util.ArrayList;
import java.util.List;

import me.forrest.commonlib.adapter.SpacesItemDecoration;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.DensityUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.util.NumberUtil;

/*
 * AI setting Activity
 */
public class AiSettingActivity extends BaseToolBarActivity {
    private static final String TAG = AiSettingActivity.class.getSimpleName();

    private RecyclerView rlvTestRecord;
    private HorizontalQuickAdapter adapterTestRecord;
    private List<RecordEntity> filenameList = new ArrayList<>(10);
    /**
     * Index into filenameList of the highlighted record, or -1 when none is chosen; it is reset to
     * -1 after initData rebuilds the list.
     */
    private int selectedIndex;
    private boolean haveTestResult; // Flag bit: should test first if there is no test result

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_setting);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.ai_setting);

        // RecyclerView
        rlvTestRecord = findViewById(R.id.rlv_test_record);
        rlvTestRecord.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int screenWidth = DensityUtil.getScreenWidth(getApplicationContext());
        int itemWidth = DensityUtil.dip2px(getApplicationContext(), 140);
        // Half the width left over after one item. For example, a 1080px screen with a 140dp item
        // at 3x density (420px) gives (1080 - 420) / 2 = 330px, passed to the decoration as
        // spacing.
        int spanX = (screenWidth - itemWidth) / 2;
        int spanY = DensityUtil.dip2px(getApplicationContext(), 55);
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(spanY, spanX, true);
        rlvTestRecord.addItemDecoration(itemDecoration);
        initData();
        selectedIndex = -1;

        adapterTestRecord = new HorizontalQuickAdapter(R.layout.item_test_record, filenameList);
        // Ignores clicks on the placeholder list and re-clicks on the current item. Otherwise it
        // clears the old item's flag, sets the new one and redraws the whole list so both rows
        // update.
        adapterTestRecord.setOnItemClickListener((adapter, view, position) -> {
            if (!haveTestResult) {
                return;
            }
            if (selectedIndex == position) {
                return;
            }
            // The bounds check skips clearing when nothing was selected yet (-1).
            if (selectedIndex >= 0 && selectedIndex < filenameList.size()) {
                filenameList.get(selectedIndex).isSelected = false;
            }
            filenameList.get(position).isSelected = true;
            selectedIndex = position;
            adapterTestRecord.notifyDataSetChanged();
        });
        rlvTestRecord.setAdapter(adapterTestRecord);

        // Configure button
        findViewById(R.id.btn_configure).setOnClickListener(v -> {
            if (!haveTestResult) {
                return;
            }

            // With no valid selection, including an empty but non-null filename array, the user is
            // only shown a toast.
            if (selectedIndex >= 0 && selectedIndex < filenameList.size()) {
                String filename = filenameList.get(selectedIndex).filename;
                String content = FileUtil.readTestResultFromFile(getApplicationContext(), filename);
                Log.d(TAG, "filename =" + filename + " content = " + content);
                int[] leftResult = null;
                int[] rightResult = null;
                // The file is expected to hold two lines, left then right. String.split drops
                // trailing empty strings, so "1,2\n3,4\n" still yields two lines. Any other line
                // count leaves both arrays null, and they are still sent as extras.
                String[] sContent = content.split("\n");
                if (sContent.length == 2) {
                    String left = sContent[0];
                    String right = sContent[1];
                    leftResult = NumberUtil.StringToIntArray(left, ",");
                    rightResult = NumberUtil.StringToIntArray(right, ",");
                }

                Intent intent = new Intent(getApplicationContext(), TestResultActivity.class);
                intent.putExtra("uiType", TestResultActivity.UI_TYPE_CONFIGURE);
                intent.putExtra("leftResult", leftResult);
                intent.putExtra("rightResult", rightResult);
                this.startActivity(intent);
            } else {
                CommonUtil.showToastShort(AiSettingActivity.this, getString(R.string.select_first));
            }
        });

        TextView tvNeedHelp = findViewById(R.id.tv_need_help);
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // underline
        tvNeedHelp.getPaint().setAntiAlias(true); // antialias
        tvNeedHelp.setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.enhancement_introduction));
            // Anchor passed to HelpIntroActivity so it opens at the setting section of the
            // enhancement help.
            intent.putExtra("jumpFlag", "/Enhancement.html#Setting");
            startActivity(intent);
        });
    }

    /**
     * Rebuilds filenameList from the stored test-result filenames. A null array yields one
     * placeholder record built with the first flag true and leaves haveTestResult false. Any other
     * array, even an empty one, sets haveTestResult true and adds one record per filename.
     */
    private void initData() {
        filenameList.clear();
        haveTestResult = false;
        String[] filenames = FileUtil.getTestResultFilename(getApplicationContext());
        Log.d(TAG, "filenames = " + filenames);
        if (filenames == null) { // no test result, add default
            haveTestResult = false;
            filenameList.add(new RecordEntity(true, false, "暂无测听记录"));
        } else { // have test result, add
            haveTestResult = true;
            for (String filename : filenames) {
                filenameList.add(new RecordEntity(false, false, filename));
            }
        }
    }
}
