/*
 * Shows and edits eight equalizer bands for a left and a right earpiece in one of two modes,
 * chosen by the "uiType" extra. In the enhancement mode it finds connected "-L"/"-R" devices
 * through BLEUtil and asks each for its custom-scene mode file. The replies arrive on BTProtocol's
 * RxJava streams and feed the sliders. Slider edits go into the mutable mode-file fields, and
 * audition or save copies them into the device's file and writes it, after which write and
 * mode-switch feedback count settingCnt down to close the loading dialog. In the view mode it
 * takes two EQ arrays from the intent, shows them on disabled sliders and lets the user rename the
 * stored file. Rx subscriptions live from onStart to onStop, and the BLE listener lives from
 * onCreate to onDestroy.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.view.AutoSettingDialog;
import com.mivalia.jinghao.w3.view.EQSeekBar;
import com.mivalia.jinghao.w3.view.LoadEQDialog;
import com.mivalia.jinghao.w3.view.RenameDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.DensityUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

/**
 * Extends BaseToolBarActivity, whose toolbarBack, toolbarRight and toolbarTitle fields are bound
 * in initView before onCreate attaches their click handlers.
 */
public class EqualizerActivity extends BaseToolBarActivity {
    private static final String TAG = "EqualizerActivity";


    /**
     * {@code EqualizerActivity}的UI类型 <br>
     */
    public static final int UI_TYPE_ENHANCEMENT = 1;
    /**
     * Value 3 selects the read-only branch in onCreate; a uiType other than 1 or 3 matches neither
     * branch, and then no BLE listener or Rx subscription is ever set up.
     */
    public static final int UI_TYPE_VIEW_EQ = 3;

    /**
     * Name of the stored EQ file in view mode; replaced only after FileUtil reports a successful
     * rename.
     */
    private String filename;
    /**
     * Intent arrays in view mode; each is read at indexes 0 to 7, and 255 at index 0 marks an ear
     * without data.
     */
    private int[] leftEQ;
    private int[] rightEQ;

    /**
     * Gates all Rx callbacks. Set in onStart and onResume and cleared in onPause.
     */
    private boolean visible;
    /**
     * Stays RESULT_CANCELED unless a rename succeeds; it is handed back only by the view-mode back
     * button.
     */
    private int resultCode = RESULT_CANCELED;
    // 当前EQ窗口的界面类型
    private int uiType = UI_TYPE_ENHANCEMENT;
    /**
     * Set by initStatus for each matching connected device and used as the write target;
     * initStatus does not clear these, so they keep the last address found.
     */
    private String leftDeviceMac;
    private String rightDeviceMac;
    // 保存模式文件对话框
    private AutoSettingDialog dialog;
    /**
     * Full mode file as received from the device; audition and save copy the slider bands into it
     * and derive EQ8 before building the write command.
     */
    private BTProtocol.ModeFileContent leftModeFileContent;
    private BTProtocol.ModeFileContent rightModeFileContent;
    // 滑块调整参数用的模式文件
    private BTProtocol.ModeFileContent mutableLeftModeFileContent;
    private BTProtocol.ModeFileContent mutableRightModeFileContent;
    /**
     * Set in initStatus from devices whose connectStatus is 4; they gate every write in audition
     * and save.
     */
    private boolean leftConnected;
    private boolean rightConnected;
    private int connectedCnt;    // 当前在连接中的设备数量，用于对比 modeFileCnt == connectedCnt
    private int modeFileCnt;    // 当前已获取模式文件数量，用于对比 modeFileCnt == connectedCnt
    // 正在配置中的设备数量，为0时表示配置完成
    private int settingCnt;
    // RxJava subscriptions, disposed in uninitRxListener
    private Disposable modeFileDisposable;
    private Disposable writeFeedbackDisposable;
    private Disposable ctlFeedbackDisposable;

    /**
     * Built lazily on the first click of the toolbar's right action, and reused after that.
     */
    private LoadEQDialog loadEQDialog;
    private List<DMEntity> eqFilenameList = new ArrayList<>(10);
    private boolean needUpdateDataList = true;    // 需要更新列表数据的标志

    /**
     * Tap markers shown beside whichever ear label setModeFile selects.
     */
    private ImageView ivLeftTap;
    private ImageView ivRightTap;
    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvEQName;
    private Button btnAudition;
    private EQSeekBar seekBar250;
    private EQSeekBar seekBar500;
    private EQSeekBar seekBar1000;
    private EQSeekBar seekBar1500;
    private EQSeekBar seekBar2000;
    private EQSeekBar seekBar2500;
    private EQSeekBar seekBar3000;
    private EQSeekBar seekBar4000;
    private RenameDialog renameDialog;
    private Button btnSave;
    private Button btnRename;

    /**
     * Shared by all eight sliders; it tells them apart by view id and writes only when a finger
     * lifts, so dragging alone changes no data.
     */
    private EQSeekBar.OnSlideChangeListener onSlideChangeListener = new EQSeekBar.OnSlideChangeListener() {
        @Override
        public void onSlideStopTouch(View view, int progress) {
            BTProtocol.ModeFileContent currentModeFileContent = null;

            // The selected ear label decides which mutable file receives the value; with neither
            // selected the slide is dropped.
            if (tvLeft.isSelected()) {
                currentModeFileContent = mutableLeftModeFileContent;
            } else if (tvRight.isSelected()) {
                currentModeFileContent = mutableRightModeFileContent;
            } else {
                return;
            }

            // The cast keeps the low eight bits of the progress, so a progress of 200 would become
            // -56 before value2eq converts it.
            byte value = (byte) progress;

            // Eight sliders map to EQ1–EQ7 and EQ9; EQ8 has no slider and is derived as EQ7 + EQ9
            // when a file is sent.
            if (view.getId() == R.id.seekBar250) {
                currentModeFileContent.EQ1 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar500) {
                currentModeFileContent.EQ2 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar1000) {
                currentModeFileContent.EQ3 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar1500) {
                currentModeFileContent.EQ4 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar2000) {
                currentModeFileContent.EQ5 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar2500) {
                currentModeFileContent.EQ6 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar3000) {
                currentModeFileContent.EQ7 = BTProtocol.ModeFileContent.value2eq(value);
            } else if (view.getId() == R.id.seekBar4000) {
                currentModeFileContent.EQ9 = BTProtocol.ModeFileContent.value2eq(value);
            }
        }

        // Intentionally empty: live movement does not touch the mode file.
        @Override
        public void OnSlideChangeListener(View view, int progress) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        // Views must be bound before the branches below, which change visibility of btnAudition,
        // btnSave and btnRename and call setModeFile.
        initView();


        Intent intent = getIntent();
        // Read after initView; the handlers set up there read uiType only when clicked, so the
        // late assignment still reaches them.
        uiType = intent.getIntExtra("uiType", UI_TYPE_ENHANCEMENT);

        TextView tvNeedHelp = findViewById(R.id.tv_need_help);
        // Underlines the help link text.
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNeedHelp.getPaint().setAntiAlias(true);
        // Opens the help page at the equalizer section.
        tvNeedHelp.setOnClickListener(view -> {
            Intent helpIntroIntent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            helpIntroIntent.putExtra("title", getString(R.string.enhancement_introduction));
            helpIntroIntent.putExtra("jumpFlag", "/Enhancement.html#Equalizer");
            startActivity(helpIntroIntent);
        });


        if (uiType == UI_TYPE_ENHANCEMENT) {
            tvNeedHelp.setVisibility(View.VISIBLE);

            // Registration is paired with removal in onDestroy; the listener's device-list
            // callback reruns initStatus.
            BLEUtil.getInstance().addJHBleListener(mBLEListener);

            toolbarBack.setOnClickListener(v -> finish());
            // Load action: builds the dialog once, refreshes the file list when needed, then shows
            // it or a toast if no files exist.
            toolbarRight.setOnClickListener(v -> {
                if (loadEQDialog == null) {
                    loadEQDialog = new LoadEQDialog(this, R.layout.dialog_load_eq, true);

                    // Expects the two-line text written by saveAndSetting, one line per ear, each
                    // holding eight comma-separated byte values.
                    loadEQDialog.setOnClickListener((dialog, filename) -> {
                        String eq = FileUtil.readEQFromFile(getApplicationContext(), filename);
                        // A file with fewer than two lines or eight fields throws an index
                        // exception, and a field outside -128..127 makes Byte.parseByte throw.
                        String[] eqLines = eq.split("\n");
                        String[] leftEQStr = eqLines[0].split(",");
                        String[] rightEQStr = eqLines[1].split(",");

                        // 含有255的一行表示该耳无EQ数据
                        if (!eqLines[0].contains("255")) {
                            // The existing object is reused; after a device reply it is the same
                            // object as leftModeFileContent, so these writes change that file too.
                            if (mutableLeftModeFileContent == null) {
                                mutableLeftModeFileContent = new BTProtocol.ModeFileContent();
                            }

                            mutableLeftModeFileContent.EQ1 = Byte.parseByte(leftEQStr[0]);
                            mutableLeftModeFileContent.EQ2 = Byte.parseByte(leftEQStr[1]);
                            mutableLeftModeFileContent.EQ3 = Byte.parseByte(leftEQStr[2]);
                            mutableLeftModeFileContent.EQ4 = Byte.parseByte(leftEQStr[3]);
                            mutableLeftModeFileContent.EQ5 = Byte.parseByte(leftEQStr[4]);
                            mutableLeftModeFileContent.EQ6 = Byte.parseByte(leftEQStr[5]);
                            mutableLeftModeFileContent.EQ7 = Byte.parseByte(leftEQStr[6]);
                            mutableLeftModeFileContent.EQ9 = Byte.parseByte(leftEQStr[7]);
                        } else {
                            // A null ear cannot be selected later; tapping its label only shows a
                            // toast.
                            mutableLeftModeFileContent = null;
                        }

                        if (!eqLines[1].contains("255")) {
                            if (mutableRightModeFileContent == null) {
                                mutableRightModeFileContent = new BTProtocol.ModeFileContent();
                            }

                            mutableRightModeFileContent.EQ1 = Byte.parseByte(rightEQStr[0]);
                            mutableRightModeFileContent.EQ2 = Byte.parseByte(rightEQStr[1]);
                            mutableRightModeFileContent.EQ3 = Byte.parseByte(rightEQStr[2]);
                            mutableRightModeFileContent.EQ4 = Byte.parseByte(rightEQStr[3]);
                            mutableRightModeFileContent.EQ5 = Byte.parseByte(rightEQStr[4]);
                            mutableRightModeFileContent.EQ6 = Byte.parseByte(rightEQStr[5]);
                            mutableRightModeFileContent.EQ7 = Byte.parseByte(rightEQStr[6]);
                            mutableRightModeFileContent.EQ9 = Byte.parseByte(rightEQStr[7]);
                        } else {
                            mutableRightModeFileContent = null;
                        }

                        // Left wins the selection when both ears have data; the label then shows
                        // the loaded name.
                        setModeFile(mutableLeftModeFileContent, mutableRightModeFileContent);
                        tvEQName.setText(filename);

                        loadEQDialog.dismiss();
                    });
                }

                // The directory is listed only on first open or after saveAndSetting sets the flag
                // again.
                if (needUpdateDataList) {
                    needUpdateDataList = false;

                    eqFilenameList.clear();

                    // FileUtil may return null, which leaves the list empty.
                    String[] filenames = FileUtil.getEQFilename(getApplicationContext());
                    if (filenames != null) {
                        for (String str : filenames) {
                            eqFilenameList.add(new DMEntity(str, false));
                        }
                    }

                    loadEQDialog.setDataList(eqFilenameList);
                }

                // With no files the dialog is not shown; the user gets a toast instead.
                if (eqFilenameList.size() > 0) {
                    loadEQDialog.show();
                } else {
                    CommonUtil.showToastShort(EqualizerActivity.this, getString(R.string.tips_no_eq_files));
                }
            });
        } else if (uiType == UI_TYPE_VIEW_EQ) {
            // View mode keeps the layout slot of the help link but hides it.
            tvNeedHelp.setVisibility(View.INVISIBLE);

            filename = intent.getStringExtra("filename");
            leftEQ = intent.getIntArrayExtra("leftEQ");
            rightEQ = intent.getIntArrayExtra("rightEQ");

            // Cast to byte keeps the low eight bits, so values saved from bytes (-128..127) come
            // back unchanged.
            if (leftEQ[0] != 255) {
                mutableLeftModeFileContent = new BTProtocol.ModeFileContent();

                mutableLeftModeFileContent.EQ1 = (byte) leftEQ[0];
                mutableLeftModeFileContent.EQ2 = (byte) leftEQ[1];
                mutableLeftModeFileContent.EQ3 = (byte) leftEQ[2];
                mutableLeftModeFileContent.EQ4 = (byte) leftEQ[3];
                mutableLeftModeFileContent.EQ5 = (byte) leftEQ[4];
                mutableLeftModeFileContent.EQ6 = (byte) leftEQ[5];
                mutableLeftModeFileContent.EQ7 = (byte) leftEQ[6];
                mutableLeftModeFileContent.EQ9 = (byte) leftEQ[7];
            } else {
                mutableLeftModeFileContent = null;
            }

            if (rightEQ[0] != 255) {
                mutableRightModeFileContent = new BTProtocol.ModeFileContent();

                mutableRightModeFileContent.EQ1 = (byte) rightEQ[0];
                mutableRightModeFileContent.EQ2 = (byte) rightEQ[1];
                mutableRightModeFileContent.EQ3 = (byte) rightEQ[2];
                mutableRightModeFileContent.EQ4 = (byte) rightEQ[3];
                mutableRightModeFileContent.EQ5 = (byte) rightEQ[4];
                mutableRightModeFileContent.EQ6 = (byte) rightEQ[5];
                mutableRightModeFileContent.EQ7 = (byte) rightEQ[6];
                mutableRightModeFileContent.EQ9 = (byte) rightEQ[7];
            } else {
                mutableRightModeFileContent = null;
            }

            // 重载Back键功能
            toolbarBack.setOnClickListener(v -> {
                // Hands RESULT_FIRST_USER to the caller if a rename happened here, else
                // RESULT_CANCELED.
                setResult(resultCode);
                finish();
            });

            // 设置toolbarRight不可见
            toolbarRight.setVisibility(View.INVISIBLE);

            // 设置btnAudition不可见
            btnAudition.setVisibility(View.INVISIBLE);

            // 设置btnSave不可见
            btnSave.setVisibility(View.INVISIBLE);

            tvEQName.setText(filename);

            // 设置btnRename可见
            btnRename.setVisibility(View.VISIBLE);

            // In view mode setModeFile keeps the sliders disabled while still moving them to the
            // stored values.
            setModeFile(mutableLeftModeFileContent, mutableRightModeFileContent);
        }

        // 屏幕像素获取DEBUG
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // dp to px
        int SH_dp2px = (int) getResources().getDimension(R.dimen.SH);
        String screenSize;
        screenSize = String.format(Locale.getDefault(), "w x h = %d x %d", DensityUtil.getScreenWidth(getApplicationContext()), DensityUtil.getScreenHeight(getApplicationContext()));
        // px to dp
        String densityInfo = " dp=" + dm.density + " SH = " + (SH_dp2px / dm.density) + "dp " + SH_dp2px + "px";
        ((TextView) (findViewById(R.id.tv_debug))).setText(screenSize + densityInfo);
        ((TextView) (findViewById(R.id.tv_debug))).setTextColor(Color.RED);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Only the enhancement mode talks to devices; subscriptions are made before the refresh
        // call so the streams are already observed when replies arrive.
        if (uiType == UI_TYPE_ENHANCEMENT) {
            initRxListener();
            BLEUtil.getInstance().updateListenerForBLEDevices();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rx callbacks act only while this flag is true, from onResume until onPause.
        visible = true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        visible = false;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Disposal mirrors onStart, so each start gets fresh subscriptions with cleared mode-file
        // state.
        if (uiType == UI_TYPE_ENHANCEMENT) {
            uninitRxListener();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Removed only in the mode that registered it in onCreate.
        if (uiType == UI_TYPE_ENHANCEMENT) {
            BLEUtil.getInstance().removeJHBLEListener(mBLEListener);
        }
    }

    /**
     * 功    能：init views
     */
    @Override
    protected void initView() {
        // toolbar
        toolbarBack = findViewById(R.id.iv_toolbar_back_action);
        // The right toolbar action acts as the load button in enhancement mode.
        toolbarRight = findViewById(R.id.tv_toolbar_right_action);
        toolbarRight.setText(R.string.load);
        toolbarTitle = findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(R.string.equalizer);


        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        ivLeftTap = findViewById(R.id.iv_left_tap);
        ivRightTap = findViewById(R.id.iv_right_tap);
        tvEQName = findViewById(R.id.tv_eq_name);

        // seekBars
        seekBar250 = findViewById(R.id.seekBar250);
        seekBar500 = findViewById(R.id.seekBar500);
        seekBar1000 = findViewById(R.id.seekBar1000);
        seekBar1500 = findViewById(R.id.seekBar1500);
        seekBar2000 = findViewById(R.id.seekBar2000);
        seekBar2500 = findViewById(R.id.seekBar2500);
        seekBar3000 = findViewById(R.id.seekBar3000);
        seekBar4000 = findViewById(R.id.seekBar4000);
        // All sliders share one listener, which relies on their view ids to choose the band.
        seekBar250.setOnSlideChangeListener(onSlideChangeListener);
        seekBar500.setOnSlideChangeListener(onSlideChangeListener);
        seekBar500.setOnSlideChangeListener(onSlideChangeListener);
        seekBar1000.setOnSlideChangeListener(onSlideChangeListener);
        seekBar1500.setOnSlideChangeListener(onSlideChangeListener);
        seekBar2000.setOnSlideChangeListener(onSlideChangeListener);
        seekBar2500.setOnSlideChangeListener(onSlideChangeListener);
        seekBar3000.setOnSlideChangeListener(onSlideChangeListener);
        seekBar4000.setOnSlideChangeListener(onSlideChangeListener);

        // Passing null for the right ear makes setModeFile select only the left, enabling sliders
        // with its values.
        tvLeft.setOnClickListener(v -> {
            if (mutableLeftModeFileContent != null) {
                setModeFile(mutableLeftModeFileContent, null);
            } else {

                CommonUtil.showToastShort(this, R.string.not_get_left_eq);
            }
        });
        // Passing null for the left ear unselects it, which lets the right branch of setModeFile
        // run.
        tvRight.setOnClickListener(v -> {
            if (mutableRightModeFileContent != null) {
                setModeFile(null, mutableRightModeFileContent);
            } else {
                CommonUtil.showToastShort(this, R.string.not_get_right_eq);
            }
        });
        btnAudition = findViewById(R.id.btn_audition);
        // Audition sends only the selected ear, left first; it needs the ear connected, its device
        // file received and mutable values present.
        btnAudition.setOnClickListener(v -> {
            // Reset then counted up to 1; the mode-switch feedback counts it back to 0 to close
            // the loading dialog.
            settingCnt = 0;    // 清除配置标记
            if (leftConnected && tvLeft.isSelected() && leftModeFileContent != null && mutableLeftModeFileContent != null) {
                settingCnt++;
                IOSLoadingDialog.instance.showDialog(getSupportFragmentManager(), getString(R.string.tip_configure));

                leftModeFileContent.EQ1 = mutableLeftModeFileContent.EQ1;
                leftModeFileContent.EQ2 = mutableLeftModeFileContent.EQ2;
                leftModeFileContent.EQ3 = mutableLeftModeFileContent.EQ3;
                leftModeFileContent.EQ4 = mutableLeftModeFileContent.EQ4;
                leftModeFileContent.EQ5 = mutableLeftModeFileContent.EQ5;
                leftModeFileContent.EQ6 = mutableLeftModeFileContent.EQ6;
                leftModeFileContent.EQ7 = mutableLeftModeFileContent.EQ7;
                leftModeFileContent.EQ9 = mutableLeftModeFileContent.EQ9;
                // Byte addition wraps, e.g. EQ7 = 100 and EQ9 = 50 give 150, stored as -106.
                leftModeFileContent.EQ8 = (byte) (leftModeFileContent.EQ7 + leftModeFileContent.EQ9);

                // A successful write reported on writeFeedbackObservable triggers the follow-up
                // switch to the custom scene.
                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(leftModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
            } else if (rightConnected && tvRight.isSelected() && rightModeFileContent != null && mutableRightModeFileContent != null) {
                settingCnt++;
                IOSLoadingDialog.instance.showDialog(getSupportFragmentManager(), getString(R.string.tip_configure));
                rightModeFileContent.EQ1 = mutableRightModeFileContent.EQ1;
                rightModeFileContent.EQ2 = mutableRightModeFileContent.EQ2;
                rightModeFileContent.EQ3 = mutableRightModeFileContent.EQ3;
                rightModeFileContent.EQ4 = mutableRightModeFileContent.EQ4;
                rightModeFileContent.EQ5 = mutableRightModeFileContent.EQ5;
                rightModeFileContent.EQ6 = mutableRightModeFileContent.EQ6;
                rightModeFileContent.EQ7 = mutableRightModeFileContent.EQ7;
                rightModeFileContent.EQ9 = mutableRightModeFileContent.EQ9;
                rightModeFileContent.EQ8 = (byte) (rightModeFileContent.EQ7 + rightModeFileContent.EQ9);

                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(rightModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
            } else {
                CommonUtil.showToastShort(this, R.string.no_devices_connected);
            }
        });
        btnSave = findViewById(R.id.btn_save);
        // Save opens a name dialog, built once; each opening proposes "EQ-" plus the current
        // date-time string.
        btnSave.setOnClickListener(v -> {
            if (dialog == null) {
                dialog = new AutoSettingDialog(this)
                        .setOnClickBottomListener(it -> {
                            // The entered name goes to saveAndSetting, which writes the file and
                            // then the devices.
                            saveAndSetting(it.getEditFilename());
                            it.dismiss();
                        });
            }
            dialog.setFilenameText("EQ-" + FileUtil.getDateTimeString());
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });

        btnRename = findViewById(R.id.btn_rename);
        // Rename is visible only in view mode; the dialog is built once and refilled with the
        // current name on every opening.
        btnRename.setOnClickListener(v -> {
            if (renameDialog == null) {
                renameDialog = new RenameDialog(this)
                        .setFilenameText(filename)
                        .setOnClickBottomListener(it -> {
                            it.dismiss();

                            Log.d(TAG, "filename=" + filename + " newFilename = " + it.getEditFilename());
                            // Null, empty or unchanged names are ignored; unlike save, no trimming
                            // is done here.
                            if (it.getEditFilename() != null
                                    && it.getEditFilename().length() != 0
                                    && !it.getEditFilename().equals(filename)) {
                                // Field, label and result code change only when FileUtil reports
                                // the rename succeeded.
                                if (FileUtil.renameEQFilename(getApplicationContext(), filename, it.getEditFilename())) {
                                    filename = it.getEditFilename();
                                    tvEQName.setText(it.getEditFilename());

                                    resultCode = RESULT_FIRST_USER;

                                    CommonUtil.showToastShort(EqualizerActivity.this, R.string.rename_successful);
                                }
                            }
                        });
            }

            renameDialog.setFilenameText(filename);
            if (!renameDialog.isShowing()) {
                renameDialog.show();
            }
        });

        // Starts disabled; sliders are enabled only once an ear's data is selected in enhancement
        // mode.
        updateView(false, null);
    }


    /**
     * 设置modeFileContent值
     *
     * @param left  左耳值
     * @param right 右耳值
     */
    private void setModeFile(BTProtocol.ModeFileContent left, BTProtocol.ModeFileContent right) {
        // Resets to disabled first, so with both arguments null the sliders stay disabled and keep
        // their last positions.
        updateView(false, null);

        // Case trace: left and right both non-null selects left and skips right; left null with
        // right non-null selects right.
        if (left != null) {    // 左耳值不为null
            tvLeft.setSelected(true);
            ivLeftTap.setVisibility(View.VISIBLE);

            tvRight.setSelected(false);

            // Enhancement mode enables editing; view mode shows the values but keeps sliders
            // disabled.
            if (uiType == UI_TYPE_ENHANCEMENT) {
                updateView(true, left);
            } else if (uiType == UI_TYPE_VIEW_EQ) {
                updateView(false, left);
            }
        } else {    // 左耳值为null
            tvLeft.setSelected(false);
            ivLeftTap.setVisibility(View.INVISIBLE);
        }

        // Tests the label state set just above, so a present left ear always takes precedence.
        if (right != null && !tvLeft.isSelected()) {    // 右耳值不为null
            tvLeft.setSelected(false);
            tvRight.setSelected(true);
            ivRightTap.setVisibility(View.VISIBLE);
            updateView(true, right);

            // In view mode the later call disables the sliders again while keeping the right ear's
            // values shown.
            if (uiType == UI_TYPE_ENHANCEMENT) {
                updateView(true, right);
            } else if (uiType == UI_TYPE_VIEW_EQ) {
                updateView(false, right);
            }
        } else {    // 右耳值为null
            // Reached also when left won, which clears any earlier right selection and marker.
            tvRight.setSelected(false);
            ivRightTap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新EQ UI状态
     *
     * @param enabled    使能
     * @param dspContent 此参数有效时，更新UI
     */
    private void updateView(boolean enabled, BTProtocol.ModeFileContent dspContent) {
        // Disabled controls are drawn at half opacity.
        float alpha = enabled ? 1.0f : 0.5f;

        seekBar250.setAlpha(alpha);
        seekBar500.setAlpha(alpha);
        seekBar1000.setAlpha(alpha);
        seekBar1500.setAlpha(alpha);
        seekBar2000.setAlpha(alpha);
        seekBar2500.setAlpha(alpha);
        seekBar3000.setAlpha(alpha);
        seekBar4000.setAlpha(alpha);

        seekBar250.setEnabled(enabled);
        seekBar500.setEnabled(enabled);
        seekBar1000.setEnabled(enabled);
        seekBar1500.setEnabled(enabled);
        seekBar2000.setEnabled(enabled);
        seekBar2500.setEnabled(enabled);
        seekBar3000.setEnabled(enabled);
        seekBar4000.setEnabled(enabled);

        // Audition and save follow the same flag, so they work only while an ear is editable.
        btnAudition.setEnabled(enabled);
        btnSave.setEnabled(enabled);

        // Null content changes only the enabled state and leaves slider positions as they were.
        if (dspContent == null) return;

        // EQ2Value turns each stored band into a slider position; the slide listener converts back
        // with value2eq.
        seekBar250.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ1));
        seekBar500.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ2));
        seekBar1000.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ3));
        seekBar1500.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ4));
        seekBar2000.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ5));
        seekBar2500.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ6));
        seekBar3000.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ7));
        seekBar4000.setEQ(BTProtocol.ModeFileContent.EQ2Value(dspContent.EQ9));
    }

    /**
     * 通过ModeFileContent保存EQ配置值，并配置给蓝牙设备
     *
     * @param filename 保存的文件名称
     */
    private void saveAndSetting(String filename) {
        // Eight 255 fields mark an ear without data; the loader and the view mode both check for
        // that marker.
        String leftEQ = "255,255,255,255,255,255,255,255";
        String rightEQ = "255,255,255,255,255,255,255,255";


        if (mutableLeftModeFileContent != null) {    // 左耳数值有效
            // Locale.US keeps plain ASCII digits so Byte.parseByte can read the line back, e.g.
            // "0,-3,2,0,0,1,0,4".
            leftEQ = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d",
                    mutableLeftModeFileContent.EQ1,
                    mutableLeftModeFileContent.EQ2,
                    mutableLeftModeFileContent.EQ3,
                    mutableLeftModeFileContent.EQ4,
                    mutableLeftModeFileContent.EQ5,
                    mutableLeftModeFileContent.EQ6,
                    mutableLeftModeFileContent.EQ7,
                    mutableLeftModeFileContent.EQ9);
        }

        if (mutableRightModeFileContent != null) {    // 右耳数值有效
            rightEQ = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d",
                    mutableRightModeFileContent.EQ1,
                    mutableRightModeFileContent.EQ2,
                    mutableRightModeFileContent.EQ3,
                    mutableRightModeFileContent.EQ4,
                    mutableRightModeFileContent.EQ5,
                    mutableRightModeFileContent.EQ6,
                    mutableRightModeFileContent.EQ7,
                    mutableRightModeFileContent.EQ9);
        }


        // A null, empty or all-whitespace name skips both the file write and the device writes.
        if (filename != null && filename.length() != 0 && filename.trim().length() != 0) {
            // Left line first, right line second, the order the loader reads them in.
            String eq = leftEQ + "\n" + rightEQ;

            String path = FileUtil.writeEQToFile(getApplicationContext(), filename, eq);

            // 当配置新的EQ文件后，需要更新列表文件数据
            needUpdateDataList = true;

            Log.d(TAG, "path = " + path);
            Log.d(TAG, "EQ = " + eq);

            // The dialog is shown before sending; settingCnt counts each ear written and the
            // mode-switch feedback counts it down.
            IOSLoadingDialog.instance.showDialog(getSupportFragmentManager(), getString(R.string.tip_configure));
            settingCnt = 0;    // 清除配置状态

            // Unlike audition, save writes every connected ear that has both a device file and
            // mutable values, whatever is selected.
            if (leftConnected && leftModeFileContent != null && mutableLeftModeFileContent != null) {
                Log.d(TAG, "G.SoundBuds-L 写入模式文件");
                settingCnt++;

                leftModeFileContent.EQ1 = mutableLeftModeFileContent.EQ1;
                leftModeFileContent.EQ2 = mutableLeftModeFileContent.EQ2;
                leftModeFileContent.EQ3 = mutableLeftModeFileContent.EQ3;
                leftModeFileContent.EQ4 = mutableLeftModeFileContent.EQ4;
                leftModeFileContent.EQ5 = mutableLeftModeFileContent.EQ5;
                leftModeFileContent.EQ6 = mutableLeftModeFileContent.EQ6;
                leftModeFileContent.EQ7 = mutableLeftModeFileContent.EQ7;
                leftModeFileContent.EQ9 = mutableLeftModeFileContent.EQ9;
                leftModeFileContent.EQ8 = (byte) (leftModeFileContent.EQ7 + leftModeFileContent.EQ9);
                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(leftModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
            }

            if (rightConnected && rightModeFileContent != null && mutableRightModeFileContent != null) {
                Log.d(TAG, "G.SoundBuds-R 写入模式文件");
                settingCnt++;

                rightModeFileContent.EQ1 = mutableRightModeFileContent.EQ1;
                rightModeFileContent.EQ2 = mutableRightModeFileContent.EQ2;
                rightModeFileContent.EQ3 = mutableRightModeFileContent.EQ3;
                rightModeFileContent.EQ4 = mutableRightModeFileContent.EQ4;
                rightModeFileContent.EQ5 = mutableRightModeFileContent.EQ5;
                rightModeFileContent.EQ6 = mutableRightModeFileContent.EQ6;
                rightModeFileContent.EQ7 = mutableRightModeFileContent.EQ7;
                rightModeFileContent.EQ9 = mutableRightModeFileContent.EQ9;
                rightModeFileContent.EQ8 = (byte) (rightModeFileContent.EQ7 + rightModeFileContent.EQ9);
                byte[] bytes = BTProtocol.share.buildCMD_WriteModeFile(rightModeFileContent, SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
            }
            // Nothing was sent, so no reply would close the loading dialog.
            if (settingCnt == 0) IOSLoadingDialog.instance.dismissDialog();
        }
    }

    /**
     * Any change in the device list reruns initStatus; read and battery events are ignored here.
     */
    private final BLEUtil.JHBLEListener mBLEListener = new BLEUtil.JHBLEListener() {
        @Override
        public void updateBLEDevice(List<BLEUtil.BLEDevice> bleDeviceList) {
            initStatus();
        }

        @Override
        public void onReadChanged(String deviceName, byte[] data) {
            // do nothing
        }

        @Override
        public void onBatteryChanged(String deviceName, int battery) {
            // do nothing
        }

    };

    /**
     * 功    能：设备连接状态初始化
     */
    private void initStatus() {
        // Clears all ear state and counters so the counts below start from zero for this scan.
        leftConnected = false;
        rightConnected = false;

        leftModeFileContent = null;
        rightModeFileContent = null;
        mutableLeftModeFileContent = null;
        mutableRightModeFileContent = null;

        connectedCnt = 0;
        settingCnt = 0;
        modeFileCnt = 0;

        List<BLEUtil.BLEDevice> bleDeviceList = BLEUtil.getInstance().getBLEDevices();

        // Each matching device increments connectedCnt; two devices with "-L" would both count
        // while the later address wins.
        for (BLEUtil.BLEDevice device : bleDeviceList) {
            // connectStatus 4: 已连接
            if (device.deviceName.contains("-L") && device.connectStatus == 4) {
                leftConnected = true;
                connectedCnt++;
                leftDeviceMac = device.mac;
            } else if (device.deviceName.contains("-R") && device.connectStatus == 4) {
                rightConnected = true;
                connectedCnt++;
                rightDeviceMac = device.mac;
            }
        }

        // With nothing connected it shows a toast and sends no requests, leaving the sliders as
        // they are.
        if (!leftConnected && !rightConnected) {
            CommonUtil.showToastShort(this, getString(R.string.no_devices_connected));
            return;
        } else {
            // The loading dialog can be dismissed by tapping outside; otherwise it closes when
            // modeFileCnt reaches connectedCnt.
            IOSLoadingDialog.instance.setOnTouchOutside(true).showDialog(getSupportFragmentManager(), getString(R.string.tip_getting_eq_param));
        }

        if (leftConnected) {
            Log.d(TAG, "G.SoundBuds-L 获取模式文件");
            // Requests the custom-scene mode file; the reply arrives on modeFileContentObservable.
            byte[] bytes = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
        }

        if (rightConnected) {
            Log.d(TAG, "G.SoundBuds-R 获取模式文件");
            byte[] bytes = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
        }
    }

    /**
     * 初始化监听Rx事件
     */
    private void initRxListener() {
        // Clears the mode files so stale data from a previous start is not shown or written.
        leftModeFileContent = null;
        rightModeFileContent = null;
        mutableLeftModeFileContent = null;
        mutableRightModeFileContent = null;

        modeFileCnt = 0;    // 接收模式文件计数清零

        // 左右耳的模式文件
        modeFileDisposable = BTProtocol.share.modeFileContentObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(modeFileContent -> {
                    // Events are ignored from onPause until the next onResume sets visible again.
                    if (!visible) return;

                    // 接收模式文件成功
                    if (modeFileContent.mode.getDeviceName().contains("-L")) {
                        Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                        // Both fields hold the same received object, so slider edits change the
                        // file that audition and save later send.
                        leftModeFileContent = modeFileContent;    // 包含信息修改的模式文件
                        mutableLeftModeFileContent = modeFileContent;    // 后续可通过滑块修改参数的模式文件
                        modeFileCnt++;

                        // Passing the current right value keeps left selected, since setModeFile
                        // lets the left ear win.
                        setModeFile(modeFileContent, mutableRightModeFileContent);
                    } else if (modeFileContent.mode.getDeviceName().contains("-R")) {
                        Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                        rightModeFileContent = modeFileContent;
                        mutableRightModeFileContent = modeFileContent;
                        modeFileCnt++;

                        // If left data already exists it stays selected; otherwise the right ear
                        // becomes selected.
                        setModeFile(mutableLeftModeFileContent, modeFileContent);
                    }

                    // 接收完成数量等于连接数量时，显示当前参数名称并关闭加载窗口
                    if (connectedCnt == modeFileCnt) {
                        // With both ears connected the second reply makes 2 == 2; a repeated reply
                        // from one ear also counts toward that total.
                        tvEQName.setText(R.string.eq_cur_param);
                        IOSLoadingDialog.instance.dismissDialog();
                    }
                });

        // 模式文件写入反馈
        writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable.subscribe(booleanString -> {
            // Without observeOn this callback runs on whichever thread emits the feedback.
            if (!visible) return;
            // Payload is "name,flag", e.g. "...-L,true"; Boolean.parseBoolean yields true only for
            // "true" in any case.
            String[] split = booleanString.split(",");
            String deviceName = split[0];
            boolean isSuccess = Boolean.parseBoolean(split[1]);
            if (!isSuccess) configureFailed();
            // A successful write is followed by switching the same ear to the custom scene.
            if (deviceName.contains("-L") && isSuccess) {
                // G.SoundBuds-L 写入模式文件成功，切换到自定义模式
                byte[] bytes = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, bytes);
                Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
            } else if (deviceName.contains("-R") && isSuccess) {
                // G.SoundBuds-R 写入模式文件成功，切换到自定义模式
                byte[] bytes = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, bytes);
                Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
            }
        });

        // 模式切换反馈
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable.subscribe(booleanString -> {
            if (!visible) return;
            String[] split = booleanString.split(",");
            String deviceName = split[0];
            boolean isCustomMode = Boolean.parseBoolean(split[1]);
            if (!isCustomMode) configureFailed();
            if (deviceName.contains("-L") && isCustomMode) {
                // Each successful switch cancels one pending write counted in audition or save.
                settingCnt--;
                Log.d(TAG, deviceName + " 切换模式成功");
            } else if (deviceName.contains("-R") && isCustomMode) {
                settingCnt--;
                Log.d(TAG, deviceName + " 切换模式成功");
            }

            // 配置完成后
            if (settingCnt == 0) {
                IOSLoadingDialog.instance.dismissDialog();
                CommonUtil.showToastShort(this, getString(R.string.configure_ok));
            }
        });
    }

    /**
     * 注销监听
     */
    private void uninitRxListener() {
        // Each subscription is disposed and nulled, so repeated calls do nothing and onStart can
        // subscribe again.
        if (modeFileDisposable != null) {
            modeFileDisposable.dispose();
            modeFileDisposable = null;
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

}
