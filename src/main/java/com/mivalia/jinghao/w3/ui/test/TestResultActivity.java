/*
 * Shows the left and right ear results of a hearing test as two line charts with an average-loss
 * summary for each ear, and can push those results to connected earbuds. The launching intent
 * supplies the two eight-value arrays, a file name and a UI type. The UI type decides whether the
 * main button saves and configures, only configures, or renames a saved result. Configuration is a
 * chain driven by Bluetooth replies: saveAndSetting sends a read request to each connected side,
 * and the three subscriptions set up in initRxListener answer the mode-file, write and mode-switch
 * replies in turn until settingCnt reaches connectedCnt. The subscriptions act only while the
 * screen is resumed, and they are disposed before each new run and on destroy.
 */
package com.mivalia.jinghao.w3.ui.test;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.view.AutoSettingDialog;
import com.mivalia.jinghao.w3.view.RenameDialog;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Locale;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

/**
 * Holds the per-ear arrays, the current file name and the counters of one configuration run, while
 * all Bluetooth traffic goes through the shared BLEUtil.getInstance() and BTProtocol.share
 * objects.
 */
public class TestResultActivity extends BaseToolBarActivity {
    private static final String TAG = "TestResultActivity";

    /**
     * Values for the uiType extra. With any other value no branch in initView matches, so the
     * button gets no label and its click does nothing.
     */
    public static final int UI_TYPE_TEST_RESULT = 1;
    public static final int UI_TYPE_CONFIGURE = 2;
    public static final int UI_TYPE_VIEW_RESULT = 3;

    /**
     * Labels for the eight chart x positions 0 to 7; setData places entry i at x = i, so the
     * formatter shows label i under it.
     */
    private final String[] xValues = {"250", "500", "1K", "1.5K", "2K", "2.5k", "3k", "4k"};
    private int[] rightResult;
    private int[] leftResult;
    private TextView tvLeftLoss;
    private TextView tvRightLoss;
    private TextView tvRetest;
    private Button btnAutoSetting;
    private LineChart chartLeftResult;
    private LineChart chartRightResult;
    private AutoSettingDialog autoSettingDialog;
    private RenameDialog renameDialog;
    private String filename;
    /**
     * Returned by the back button only in UI_TYPE_VIEW_RESULT; a rename attempt changes it to
     * RESULT_FIRST_USER.
     */
    private int resultCode = RESULT_CANCELED;
    private int uiType=UI_TYPE_TEST_RESULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);
        Intent intent = getIntent();
        // A missing uiType extra defaults to the test-result screen; missing arrays stay null, and
        // setData then leaves the charts and loss lines empty.
        uiType = intent.getIntExtra("uiType", UI_TYPE_TEST_RESULT);
        filename = intent.getStringExtra("filename");
        rightResult = intent.getIntArrayExtra("rightResult");
        leftResult = intent.getIntArrayExtra("leftResult");
        // initView must run first, because setData writes into the charts and text views that
        // initView looks up.
        initView();
        setData(leftResult,rightResult);
    }

    /**
     * Gates the Bluetooth reply listeners. It is set in onResume and cleared in onPause.
     */
    private boolean visible;
    @Override
    protected void onResume() {
        super.onResume();
        this.visible=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.visible=false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        // Disposes any subscriptions left from a configuration run, so no reply handler outlives
        // this screen.
        uninitRxListener();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setText(R.string.exit);
        toolbarTitle.setText(R.string.test_result);
        tvLeftLoss = findViewById(R.id.tv_left_hear_lost);
        tvRightLoss = findViewById(R.id.tv_right_hear_lost);
        btnAutoSetting = findViewById(R.id.btn_auto_setting);
        tvRetest = findViewById(R.id.tv_retest);
        TextView tvNeedHelp = findViewById(R.id.tv_need_help);
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNeedHelp.getPaint().setAntiAlias(true);//抗锯齿
        tvNeedHelp.setOnClickListener((v)->{
            Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.enhancement_introduction));
            intent.putExtra("jumpFlag",  "/Enhancement.html#Setting");
            startActivity(intent);
        });
        // Each mode sets the main button's label and which helper views show; only the view-result
        // mode hides the exit text and passes resultCode back on back press.
        if (uiType == UI_TYPE_TEST_RESULT) {
            btnAutoSetting.setText(R.string.auto_setting);
            tvRetest.setVisibility(View.INVISIBLE);
            tvNeedHelp.setVisibility(View.INVISIBLE);
            // Back in this mode and in configure mode finishes without setResult, so the caller
            // gets the activity's default result.
            this.toolbarBack.setOnClickListener((v) -> {
                this.finish();
            });
        } else if (uiType == UI_TYPE_CONFIGURE) {
            btnAutoSetting.setText(R.string.one_key_configure);
            tvRetest.setVisibility(View.INVISIBLE);
            tvNeedHelp.setVisibility(View.VISIBLE);
            this.toolbarBack.setOnClickListener((v) -> {
                this.finish();
            });
        } else if (uiType == UI_TYPE_VIEW_RESULT) {
            btnAutoSetting.setText(R.string.rename);
            tvRetest.setVisibility(View.INVISIBLE);
            toolbarRight.setVisibility(View.INVISIBLE);
            tvNeedHelp.setVisibility(View.INVISIBLE);
            this.toolbarBack.setOnClickListener((v) -> {
                // resultCode is still RESULT_CANCELED here unless a rename was attempted.
                setResult(resultCode);
                this.finish();
            });
        }

        // Both charts are set up the same way: touch, drag and scale are off, so they only
        // display, and only the left Y axis is drawn.
        chartLeftResult = findViewById(R.id.line_chart_left_result);
        chartLeftResult.setTouchEnabled(false);
        chartLeftResult.setDrawGridBackground(false);
        chartLeftResult.getDescription().setEnabled(false);
        chartLeftResult.setDragEnabled(false);
        chartLeftResult.setScaleEnabled(false);
        XAxis xAxisLeft = chartLeftResult.getXAxis();
        xAxisLeft.setDrawAxisLine(true);
        xAxisLeft.setDrawGridLines(false);
        xAxisLeft.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisLeft.setTextColor(getResources().getColor(R.color.text_unselected));
        xAxisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // value is an x position from setData, 0 to 7, and the cast drops any fraction, so
                // 2.0 reads xValues[2], "1K".
                return xValues[(int) value];
            }
        });
        YAxis yAxisLeft = chartLeftResult.getAxisLeft();
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setDrawGridLines(false);
        // Inverted with a 10 to 110 range, so 10 sits at the top and higher values are drawn lower
        // on the chart.
        yAxisLeft.setInverted(true);
        yAxisLeft.setTextColor(getResources().getColor(R.color.text_unselected));
        chartLeftResult.getAxisRight().setEnabled(false);
        yAxisLeft.setAxisMaximum(110);
        yAxisLeft.setAxisMinimum(10);

        chartRightResult = findViewById(R.id.line_chart_right_result);
        chartRightResult.setTouchEnabled(false);
        chartRightResult.setDrawGridBackground(false);
        chartRightResult.getDescription().setEnabled(false);
        chartRightResult.setDragEnabled(false);
        chartRightResult.setScaleEnabled(false);
        XAxis xAxisRight = chartRightResult.getXAxis();
        xAxisRight.setDrawAxisLine(true);
        xAxisRight.setDrawGridLines(false);
        xAxisRight.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisRight.setTextColor(getResources().getColor(R.color.text_unselected));
        xAxisRight.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return xValues[(int) value];
            }
        });
        YAxis yAxisRight = chartRightResult.getAxisLeft();
        yAxisRight.setDrawAxisLine(true);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setInverted(true);
        yAxisRight.setTextColor(getResources().getColor(R.color.text_unselected));
        chartRightResult.getAxisRight().setEnabled(false);
        // Same range and inversion as the left chart, so the two ears read on one scale.
        yAxisRight.setAxisMaximum(110);
        yAxisRight.setAxisMinimum(10);

        // 设置自动配置按钮事件
        btnAutoSetting.setOnClickListener((v) -> {
            // One button, three actions, chosen by uiType at click time.
            if (uiType == UI_TYPE_TEST_RESULT) {
                // The save dialog is built once and reused; its listener reads the typed name only
                // when the user confirms.
                if (autoSettingDialog == null) {
                    autoSettingDialog = new AutoSettingDialog(this).setOnClickBottomListener((dialog) -> {
                        dialog.dismiss();
                        // The dialog is dismissed before the check, so an empty or null name only
                        // shows a toast, and nothing is saved or sent.
                        if (dialog.getEditFilename() == null || dialog.getEditFilename().length() == 0) {
                            CommonUtil.showToastShort(this, R.string.input_right_filename);
                            return;
                        }
                        saveAndSetting(dialog.getEditFilename());
                    });
                }
                // Every opening refills the name with a fresh date-time string, replacing whatever
                // was typed last time.
                autoSettingDialog.setFilenameText(FileUtil.getDateTimeString());
                if (!autoSettingDialog.isShowing()) {
                    autoSettingDialog.show();
                }
            } else if (uiType == UI_TYPE_CONFIGURE) {
                // Configure mode passes null, which saveAndSetting never uses, since it writes a
                // file only in test-result mode.
                saveAndSetting(null);
            } else if (uiType == UI_TYPE_VIEW_RESULT) {
                if (renameDialog == null) {
                    // The dialog is made once; each rename starts from filename, which follows
                    // every successful rename.
                    renameDialog = new RenameDialog(this).setFilenameText(filename).setOnClickBottomListener((dialog) -> {
                        dialog.dismiss();
                        Log.d(TAG, "filename=" + filename + " newFilename = " + dialog.getEditFilename());
                        // An empty name or an unchanged name ends the attempt without touching the
                        // file or resultCode.
                        if (dialog.getEditFilename() == null || dialog.getEditFilename().length() == 0) {
                            return;
                        }
                        if (dialog.getEditFilename().equals(filename)) {
                            return;
                        }
                        boolean successful = FileUtil.renameTRFilename(getApplicationContext(), filename, dialog.getEditFilename());
                        // Set after any attempted rename, whether it succeeded or not; filename
                        // moves to the new name only on success, so after a failure later attempts
                        // still start from the old name.
                        resultCode = RESULT_FIRST_USER;
                        if (successful) {
                            filename = dialog.getEditFilename();
                            CommonUtil.showToastShort(this, R.string.rename_successful);
                        }
                    });
                }
                if (!renameDialog.isShowing()) {
                    renameDialog.show();
                }
            }

        });

    }

    /**
     * Fills both charts and both loss lines. Indices 0 to 7 of each array are read, so each needs
     * at least eight values; if either array is null nothing changes.
     */
    public void setData(int[] leftResult,int[] rightResult){
        if(leftResult==null||rightResult==null){
            return;
        }
        // 设置左耳测试数据
        {
            ArrayList<Entry> leftDataEntries = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Entry entry = new Entry(i, leftResult[i]);
                leftDataEntries.add(entry);
            }
            // When the chart already holds a data set, only its entries are replaced and the chart
            // is told of the change; otherwise a styled data set is built. A second call to
            // setData therefore keeps the first styling.
            if (chartLeftResult.getData() != null && chartLeftResult.getData().getDataSetCount() > 0) {
                LineDataSet leftDataSet = (LineDataSet) chartLeftResult.getData().getDataSetByIndex(0);
                leftDataSet.setValues(leftDataEntries);
                leftDataSet.notifyDataSetChanged();
                chartLeftResult.getData().notifyDataChanged();
                chartLeftResult.notifyDataSetChanged();
            } else {

                LineDataSet leftDataSet = new LineDataSet(leftDataEntries, "");
                leftDataSet.setDrawIcons(false);
                leftDataSet.setLineWidth(1f);
                leftDataSet.setColor(0xFF029FED);
                leftDataSet.setCircleColor(0xFF029FED);
                leftDataSet.setCircleRadius(4f);
                leftDataSet.setDrawCircleHole(false);
                chartLeftResult.getLegend().setEnabled(false);
                leftDataSet.setValueTextSize(9f);
                leftDataSet.setDrawFilled(false);
                ArrayList<ILineDataSet> leftDataSets = new ArrayList<>();
                leftDataSets.add(leftDataSet);
                LineData leftLineData = new LineData(leftDataSets);
                chartLeftResult.setData(leftLineData);
            }
        }

        // 设置右耳测试数据
        {
            ArrayList<Entry> rightDataEntries = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Entry entry = new Entry(i, rightResult[i]);
                rightDataEntries.add(entry);
            }
            // Same reuse-or-create path as the left chart, with its own line and circle color.
            if (chartRightResult.getData() != null && chartRightResult.getData().getDataSetCount() > 0) {
                LineDataSet rightDataSet = (LineDataSet) chartRightResult.getData().getDataSetByIndex(0);
                rightDataSet.setValues(rightDataEntries);
                rightDataSet.notifyDataSetChanged();
                chartRightResult.getData().notifyDataChanged();
                chartRightResult.notifyDataSetChanged();
            } else {
                LineDataSet rightDataSet = new LineDataSet(rightDataEntries, "");
                rightDataSet.setDrawIcons(false);
                rightDataSet.setLineWidth(1f);
                rightDataSet.setColor(0xFFD93B36);
                rightDataSet.setCircleColor(0xFFD93B36);
                rightDataSet.setCircleRadius(4f);
                rightDataSet.setDrawCircleHole(false);
                chartRightResult.getLegend().setEnabled(false);
                rightDataSet.setValueTextSize(9f);
                rightDataSet.setDrawFilled(false);

                ArrayList<ILineDataSet> rightDataSets = new ArrayList<>();
                rightDataSets.add(rightDataSet);
                LineData rightLineData = new LineData(rightDataSets);
                chartRightResult.setData(rightLineData);
            }
        }
        // 设置左右耳听损信息
        {
            // The four-frequency average: indices 1, 2, 4 and 7, the 500, 1K, 2K and 4k points.
            // Integer division truncates: 20, 25, 30 and 36 sum to 111, and 111 / 4 gives 27,
            // which is mild.
            int leftHearingLoss = (leftResult[1] + leftResult[2] + leftResult[4] + leftResult[7]) / 4;
            int rightHearingLoss = (rightResult[1] + rightResult[2] + rightResult[4] + rightResult[7]) / 4;
            String leftLossStr = "";
            // evaluate maps the truncated average to a band; the switch only picks that band's
            // word, and each branch builds the text as the ear label, the value, "dB " and the
            // word.
            HearingLossLevel level = HearingLossLevel.evaluate(leftHearingLoss);
            switch (level) {
                case normal:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.normal);
                    break;
                case mild:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.mild);
                    break;
                case moderate:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.moderate);
                    break;
                case moderately_severe:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.moderate_severe);
                    break;
                case severe:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.severe);
                    break;
                case profound:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.profound);
                    break;
                case complete:
                    leftLossStr = getString(R.string.left_hearing_loss) + leftHearingLoss + "dB " + getString(R.string.complete);
                    break;
            }
            String rightLossStr = "";
            // level is reused for the right ear; an average of 50, for example, gives
            // moderately_severe and is shown with the moderate_severe string.
            level = HearingLossLevel.evaluate(rightHearingLoss);
            switch (level) {
                case normal:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.normal);
                    break;
                case mild:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.mild);
                    break;
                case moderate:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.moderate);
                    break;
                case moderately_severe:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.moderate_severe);
                    break;
                case severe:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.severe);
                    break;
                case profound:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.profound);
                    break;
                case complete:
                    rightLossStr = getString(R.string.right_hearing_loss) + rightHearingLoss + "dB " + getString(R.string.complete);
                    break;
            }
            tvLeftLoss.setText(leftLossStr);
            tvRightLoss.setText(rightLossStr);
        }

    }

    /**
     * State of one configuration run, reset at the start of saveAndSetting: which sides are
     * connected, their MAC addresses, how many matching devices were found, and how many have
     * reached the volume step.
     */
    private boolean leftConnected;
    private String leftDeviceMac;
    private boolean rightConnected;
    private String rightDeviceMac;
    private int connectedCnt;
    private int settingCnt;
    /**
     * Starts a configuration run. In test-result mode both arrays are first saved as two lines of
     * eight comma-separated values, left line first, and Locale.US keeps the digits plain ASCII;
     * the file is written before any device check, so it is saved even with no earbuds connected.
     */
    private void saveAndSetting(String filename){
        leftConnected = false;
        rightConnected = false;
        connectedCnt=0;
        settingCnt=0;
        if (uiType == UI_TYPE_TEST_RESULT) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d", leftResult[0], leftResult[1], leftResult[2], leftResult[3], leftResult[4], leftResult[5], leftResult[6], leftResult[7]));
            sb.append("\n");
            sb.append(String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d", rightResult[0], rightResult[1], rightResult[2], rightResult[3], rightResult[4], rightResult[5], rightResult[6], rightResult[7]));
            String path = FileUtil.writeTestResultToFile(getApplicationContext(), filename, sb.toString());
            Log.d(TAG, "path = " + path);
            Log.d(TAG, "TestResult = " + sb.toString());
        }
        // connectStatus 4: connected
        for (BLEUtil.BLEDevice device : BLEUtil.getInstance().getBLEDevices()) {
            // "-L" is checked first, so a name holding both markers counts as left. Each matching
            // device adds one to connectedCnt, but only the last matching MAC is kept for each
            // side.
            if (device.deviceName.contains("-L") && device.connectStatus == 4) {
                leftConnected = true;
                connectedCnt++;
                leftDeviceMac = device.mac;
            }else if (device.deviceName.contains("-R")&& device.connectStatus == 4) {
                rightConnected = true;
                connectedCnt++;
                rightDeviceMac = device.mac;
            }
        }
        // With no side connected the run stops here, before listeners are set up or the loading
        // dialog appears.
        if (!leftConnected && !rightConnected) {
            CommonUtil.showToastShort(this,getString(R.string.no_devices_connected));
            return;
        }
        // Old subscriptions are disposed before new ones are made, so a second press does not
        // leave two handlers answering each reply.
        uninitRxListener();
        initRxListener();
        // Touching outside cannot close the dialog; the mode-switch handler dismisses it once
        // settingCnt reaches connectedCnt.
        IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getSupportFragmentManager(), getString(R.string.tips_auto_setting));
        // Step one of the chain: ask each connected side for its custom-mode file; the reply
        // arrives on modeFileContentObservable.
        if(leftConnected) {
            Log.d(TAG, "G.SoundBuds-L 获取模式文件");
            byte[] bytes = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
        }
        if(rightConnected) {
            Log.d(TAG, "G.SoundBuds-R 获取模式文件");
            byte[] bytes = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
        }
    }

    /**
     * Subscriptions and per-side state of the reply chain. isCtlVCLeft and isCtlVCRight start true
     * and are cleared only after a successful write, so a mode-switch reply leads to the volume
     * command at most once per successful write.
     */
    private Disposable modeFileContentDisposable;
    private BTProtocol.ModeFileContent leftModeFileContent;
    private BTProtocol.ModeFileContent rightModeFileContent;
    private Disposable writeFeedbackDisposable;
    private Disposable ctlFeedbackDisposable;
    private boolean isCtlVCLeft = true;
    private boolean isCtlVCRight = true;
    /**
     * Clears the stored mode contents and subscribes the three reply handlers. Each handler picks
     * the side by whether the device name contains "-L" or "-R", checking "-L" first.
     */
    private void initRxListener() {
        leftModeFileContent = null;
        rightModeFileContent = null;
        // 监听 蓝牙通信模块－耳机信息 反馈
        modeFileContentDisposable = BTProtocol.share.modeFileContentObservable.subscribe((modeFileContent -> {
            // Replies that arrive while the screen is paused are dropped by this handler, not held
            // for later.
            if(!visible){
                return;
            }
            if (modeFileContent.mode.getDeviceName().contains("-L")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功 写入新的EQ参数，并切换至定义模式");
                this.leftModeFileContent = modeFileContent;
                // Step two: the ear's eight results and the received content go to testResultToEQ,
                // then that same content object is written back as the custom mode file, and its
                // reply comes on writeFeedbackObservable.
                BTProtocol.ModeFileContent.testResultToEQ(leftResult,modeFileContent);
                Log.d(TAG, "测试结果转EQ:" + this.leftModeFileContent.toString());
                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(this.leftModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
            } else if (modeFileContent.mode.getDeviceName().contains("-R")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功 写入新的EQ参数，并切换至定义模式");
                this.rightModeFileContent = modeFileContent;
                BTProtocol.ModeFileContent.testResultToEQ(rightResult,modeFileContent);
                Log.d(TAG, "测试结果转EQ:" + this.rightModeFileContent.toString());
                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(this.rightModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
            }
        }));
        // 监听 蓝牙通信模块－写入文件 反馈
        writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable.subscribe(value -> {
            if(!visible){
                return;
            }
            // Replies are "name,true" or "name,false" text; Boolean.parseBoolean returns false for
            // anything other than "true" in any case, which counts as a failure here.
            String[] arr = value.split(",");
            String deviceName = arr[0];
            boolean success = Boolean.parseBoolean(arr[1]);
            // After a failure configureFailed runs, and neither branch below sends anything more
            // for that reply.
            if (!success) configureFailed();
            if (deviceName.contains("-L") && success) {
                // Step three: switch the side to the custom mode and clear its flag, so that
                // side's next successful switch reply is acted on.
                byte[] bytes = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
                isCtlVCLeft = false;
                Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
            } else if (deviceName.contains("-R") && success) {
                byte[] bytes = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
                isCtlVCRight = false;
                Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
            }
        });
        // 监听 蓝牙通信模块－切换模式 反馈
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable.subscribe((value -> {
            if(!visible){
                return;
            }
            String[] arr = value.split(",");
            String deviceName = arr[0];
            boolean success = Boolean.parseBoolean(arr[1]);
            if (!success) configureFailed();
            // Step four, once per successful write: a successful switch reply for a side whose
            // flag is cleared sets the flag again, sends volume 7 built from SceneMode.CUSTOM and
            // counts the side as done.
            if (deviceName.contains("-L") && success && !isCtlVCLeft) {
                isCtlVCLeft = true;
                SceneMode sceneMode = SceneMode.CUSTOM;
                sceneMode.setVolume((byte) 7);
                byte[] bytes = BTProtocol.share.buildCMD_CtlVC(sceneMode);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
                settingCnt++;
                Log.d(TAG, deviceName + " 切换模式成功，设置音量为7");
            } else if (deviceName.contains("-R") && success && !isCtlVCRight) {
                isCtlVCRight = true;
                SceneMode sceneMode = SceneMode.CUSTOM;
                sceneMode.setVolume((byte) 7);
                byte[] bytes = BTProtocol.share.buildCMD_CtlVC(sceneMode);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
                settingCnt++;
                Log.d(TAG, deviceName + " 切换模式成功，设置音量为7");
            }
            // Checked on every switch reply, including ones that did not raise settingCnt. With
            // both sides connected connectedCnt is 2: the first volume step makes settingCnt 1 and
            // the second makes it 2, which closes the dialog and shows the success toast.
            if (settingCnt == connectedCnt) {
                IOSLoadingDialog.instance.dismissDialog();
                CommonUtil.showToastShort(this, R.string.configure_ok);
            }
        }));

    }

    /**
     * Disposes and clears each subscription; fields that are already null are skipped, so this can
     * run before any configuration run and more than once.
     */
    private void uninitRxListener() {
        if (modeFileContentDisposable != null) {
            modeFileContentDisposable.dispose();
            modeFileContentDisposable = null;
        }
        if (writeFeedbackDisposable != null) {
            writeFeedbackDisposable.dispose();
            writeFeedbackDisposable = null;
        }
        if (ctlFeedbackDisposable != null) {
            ctlFeedbackDisposable.dispose();
            ctlFeedbackDisposable = null;
        }
    }

    /**
     * Hearing-loss bands for an average in dB, listed from least to most loss.
     */
    enum HearingLossLevel {
        normal, mild, moderate, moderately_severe, severe, profound, complete;

        /**
         * Each upper bound is exclusive: 20 is normal, 21 to 34 mild, 35 to 49 moderate, 50 to 64
         * moderately severe, 65 to 79 severe, 80 to 94 profound, and 95 and above complete.
         * Negative values also return normal.
         */
        static HearingLossLevel evaluate(int db) {
            if (db < 21) {
                return normal;
            } else if (db < 35) {
                return mild;
            } else if (db < 50) {
                return moderate;
            } else if (db < 65) {
                return moderately_severe;
            } else if (db < 80) {
                return severe;
            } else if (db < 95) {
                return profound;
            } else {
                return complete;
            }
        }
    }
}
