/*
 * Lists saved hearing-test results and equalizer settings as two collapsible sections of one
 * RecyclerView, and lets the user open or delete each saved file. dmList is the adapter's backing
 * list and always holds both section headers. Expanding a header reloads that section's file names
 * from FileUtil into dmTRList or dmEQList and splices those entries in after the header;
 * collapsing removes them again. Tapping an entry reads its file, splits it into left and right
 * integer arrays and opens the matching viewer for a result. When a viewer returns
 * RESULT_FIRST_USER, that section is rebuilt from storage and shown expanded.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.DMSectionQuickAdapter;
import com.mivalia.jinghao.w3.entity.DMEntity;
import com.mivalia.jinghao.w3.ui.enhance.EqualizerActivity;
import com.mivalia.jinghao.w3.ui.test.TestResultActivity;

import java.util.LinkedList;
import java.util.List;

import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.util.NumberUtil;

/**
 * 数据管理
 */
public class DataManagerActivity extends BaseToolBarActivity {

    private static final String TAG = DataManagerActivity.class.getSimpleName();
    private RecyclerView rlvDataManager;
    private DMSectionQuickAdapter adapter;
    // 测试结果和均衡调节数据
    private final List<DMEntity> dmList = new LinkedList<>();
    // 历史测试纪录
    private final List<DMEntity> dmTRList = new LinkedList<>();
    // 均衡调节记录
    private final List<DMEntity> dmEQList = new LinkedList<>();

    /**
     * Section header rows. headSection0 always stays at index 0 of dmList because test-result
     * entries are inserted at index 1. headSection1 moves down as test entries are added, so its
     * position is looked up with indexOf.
     */
    private DMEntity headSection0;
    private DMEntity headSection1;
    /**
     * Request codes that tell onActivityResult whether a test-result viewer or an equalizer viewer
     * is returning.
     */
    public static final int REQUEST_CODE_TR = 300;
    public static final int REQUEST_CODE_EQ = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_manager);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        toolbarRight.setVisibility(View.INVISIBLE);

        toolbarTitle.setText(R.string.data_management);

        rlvDataManager = findViewById(R.id.rlv_dm);

        initData();

        // dmList is handed to the adapter itself, so an adapter position indexes dmList directly,
        // and every change to dmList must be followed by notifyDataSetChanged to reach the screen.
        adapter = new DMSectionQuickAdapter(R.layout.item_section_content_dm, R.layout.item_section_head_dm, dmList);
        rlvDataManager.setLayoutManager(new LinearLayoutManager(DataManagerActivity.this, LinearLayoutManager.VERTICAL, false));

        adapter.setOnItemClickListener((adapter, view, position) -> {
            Log.d(TAG, "onItemClick position="+ position);
            // isFord is the header's collapsed flag, with true meaning collapsed. A tap on a
            // collapsed header expands it and a tap on an expanded one collapses it; taps on
            // content rows match no branch here.
            DMEntity entity = dmList.get(position);
            // 测听结果
            if (entity.isHeader() && entity.section == 0 && entity.isFord) {
                entity.isFord = false;
                // The file list is re-read on every expansion, so files saved since the last one
                // appear; index 1 is directly below headSection0.
                getTRFilenames();
                dmList.addAll(1, dmTRList);
                adapter.notifyDataSetChanged();
            } else if (entity.isHeader() && entity.section == 0 && !entity.isFord) {
                entity.isFord = true;
                dmList.removeAll(dmTRList);
                adapter.notifyDataSetChanged();
            }

            // 均衡调节
            else if (entity.isHeader() && entity.section == 1 && entity.isFord) {
                entity.isFord = false;
                getEQFilenames();
                // Example: with three test results shown, dmList is [h0, t1, t2, t3, h1], so index
                // is 4 and the equalizer entries go in from position 5.
                final int index = dmList.indexOf(headSection1);
                dmList.addAll(index + 1, dmEQList);
                adapter.notifyDataSetChanged();
            } else if (entity.isHeader() && entity.section == 1 && !entity.isFord) {
                entity.isFord = true;
                dmList.removeAll(dmEQList);
                adapter.notifyDataSetChanged();
            }
        });

        // Child clicks handle the two tappable views of a content row: dm_content opens the file
        // and dm_right deletes it.
        adapter.setOnItemChildClickListener((adapter, view, position) -> {

            Log.d(TAG, "setOnItemChildClickListener position="+ position);
            DMEntity entity = dmList.get(position);
            if (view.getId() == R.id.dm_content) {

                // content
                if (!entity.isHeader() && entity.section == 0) {
                    final String filename = dmList.get(position).filename;
                    // A null content means the file could not be read, so a toast is shown and
                    // nothing opens.
                    String content = FileUtil.readTestResultFromFile(getApplicationContext(), filename);
                    if (content == null) {
                        CommonUtil.showToastShort(DataManagerActivity.this, R.string.cur_file_nor_exit);
                        return;
                    }
                    Log.d(TAG, "position="+position+"filename ="+filename
                            + " content = " + content);

                    int[] leftResult = null;
                    int[] rightResult = null;
                    // The file is expected to hold two lines, left ear then right, each a
                    // comma-separated list of ints. Any other line count leaves both arrays null,
                    // and they are still passed to the viewer.
                    String[] lines = content.split("\n");
                    if (lines.length == 2) {

                        leftResult = NumberUtil.StringToIntArray(lines[0], ",");
                        rightResult = NumberUtil.StringToIntArray(lines[1], ",");
                    }
                    Intent intent = new Intent(getApplicationContext(), TestResultActivity.class);
                    intent.putExtra("uiType", TestResultActivity.UI_TYPE_VIEW_RESULT);
                    intent.putExtra("filename", filename);
                    intent.putExtra("leftResult", leftResult);
                    intent.putExtra("rightResult", rightResult);

                    // Started for a result so onActivityResult can refresh this section when the
                    // viewer reports a change with RESULT_FIRST_USER.
                    startActivityForResult(intent, REQUEST_CODE_TR);
                } else if (!entity.isHeader() && entity.section == 1){
                    final String filename = dmList.get(position).filename;
                    String content = FileUtil.readEQFromFile(getApplicationContext(), filename);

                    if (content == null) {
                        CommonUtil.showToastShort(DataManagerActivity.this, R.string.cur_file_nor_exit);
                        return;
                    }
                    Log.d(TAG, "position="+position+"filename ="+filename
                            + " content = " + content);

                    int[] leftEQ = null;
                    int[] rightEQ = null;
                    String[] lines = content.split("\n");
                    if (lines.length == 2) {

                        leftEQ = NumberUtil.StringToIntArray(lines[0], ",");
                        rightEQ = NumberUtil.StringToIntArray(lines[1], ",");
                    }
                    Intent intent = new Intent(getApplicationContext(), EqualizerActivity.class);
                    intent.putExtra("uiType", EqualizerActivity.UI_TYPE_VIEW_EQ);
                    intent.putExtra("filename", filename);
                    intent.putExtra("leftEQ", leftEQ);
                    intent.putExtra("rightEQ", rightEQ);

                    startActivityForResult(intent, REQUEST_CODE_EQ);
                }
            }

            else if (view.getId() == R.id.dm_right) {
                Log.d(TAG, "position="+position+" section="+entity.section+" filename="+entity.filename);
                // Deletion removes the entry from the section list and from the displayed list,
                // then deletes the stored file, so neither list keeps a row for the deleted file.
                if (!entity.isHeader() && entity.section == 0) {
                    // 删除 测听结果
                    dmTRList.remove(entity);
                    dmList.remove(entity);
                    FileUtil.deleteTestResultFilename(getApplicationContext(), entity.filename);
                    adapter.notifyDataSetChanged();
                }
                if (!entity.isHeader() && entity.section == 1) {
                    // 删除 均衡调节
                    dmEQList.remove(entity);
                    dmList.remove(entity);
                    FileUtil.deleteEQFilename(getApplicationContext(), entity.filename);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        rlvDataManager.setAdapter(adapter);
    }

    /**
     * Builds the initial collapsed state: only the two headers, both with isFord true, in section
     * order 0 then 1. No file names are read until a header is expanded.
     */
    private void initData() {
        dmList.clear();
        // section 0
        headSection0 = new DMEntity(true);
        headSection0.isFord = true;
        headSection0.section = 0;
        headSection0.header = getString(R.string.hearing_test_result);

        // section 1
        headSection1 = new DMEntity(true);
        headSection1.isFord = true;
        headSection1.section = 1;
        headSection1.header = getString(R.string.eq_adjustment_result);

        dmList.add(headSection0);

        dmList.add(headSection1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode="+requestCode + " resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // dmList.get(0) is always headSection0 here, so the test-result section is marked expanded
        // before its rows are reloaded.
        if (requestCode == REQUEST_CODE_TR && resultCode == RESULT_FIRST_USER) {
            dmList.get(0).isFord = false;
            // The old entries are removed before getTRFilenames because that call clears dmTRList
            // and refills it with new objects, after which the old rows could no longer be matched
            // for removal.
            dmList.removeAll(dmTRList);
            getTRFilenames();
            dmList.addAll(1, dmTRList);
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CODE_EQ && resultCode == RESULT_FIRST_USER) {
            // The same remove-then-reload order is used for the equalizer section, with the insert
            // point taken from headSection1's current position.
            final int index = dmList.indexOf(headSection1);
            dmList.get(index).isFord = false;
            dmList.removeAll(dmEQList);
            getEQFilenames();
            dmList.addAll(index+1, dmEQList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds dmTRList from the stored test-result file names as section-0 content rows. A null
     * array from FileUtil leaves the list empty, so the section expands to nothing.
     */
    private void getTRFilenames() {
        dmTRList.clear();
        String[] filenames = FileUtil.getTestResultFilename(getApplicationContext());
        if (filenames == null) return;
        for (String filename : filenames
        ) {
            Log.d(TAG, "TRFilename = " + filename);
            DMEntity entity = new DMEntity(false, filename, 0);
            dmTRList.add(entity);
        }
    }

    /**
     * Same as getTRFilenames, but for equalizer files, tagged as section 1.
     */
    private void getEQFilenames() {
        dmEQList.clear();
        String[] filenames = FileUtil.getEQFilename(getApplicationContext());
        if (filenames == null) return;
        for (String filename : filenames
        ) {
            Log.d(TAG, "EQFilename = " + filename);
            DMEntity entity = new DMEntity(false, filename, 1);
            dmEQList.add(entity);
        }
    }
}
