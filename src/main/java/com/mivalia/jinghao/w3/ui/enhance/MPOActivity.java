/*
 * Lets the user view and change the MPO value held in the custom-scene mode file of connected left
 * and right BLE devices. Any device-list update runs initStatus, which clears state, finds the
 * connected "-L" and "-R" devices and sends each a read command. Mode files arrive through an Rx
 * stream and are shown by setModeFile/updateView on the slider and coordinate view. Releasing the
 * slider writes the file back, write feedback triggers a switch to the custom scene, and switch
 * feedback is counted until the loading dialog closes. Subscriptions live from onStart to onStop,
 * and the visible flag drops events outside onResume..onPause.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.view.MPOSeekBar;
import com.mivalia.jinghao.w3.view.MpoCoordView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.BTProtocol.ModeFileContent;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.BLEUtil.BLEDevice;
import me.forrest.commonlib.util.BLEUtil.JHBLEListener;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

public class MPOActivity extends BaseToolBarActivity {
    private static final String TAG = MPOActivity.class.getSimpleName();
    private MPOSeekBar sbMpo;
    private MpoCoordView mpoCoordView;

    private TextView tvLeft;
    private TextView tvRight;
    private ImageView ivLeftTap;
    private ImageView ivRightTap;

    /**
     * Set by initStatus only for a device whose name contains the side marker and whose
     * connectStatus is 4.
     */
    private boolean leftConnected;
    private boolean rightConnected;
    private String leftDeviceMac;
    private String rightDeviceMac;
    /**
     * Number of connected sides counted by initStatus; the dialogs close when modeFileCnt or
     * settingCnt reaches it.
     */
    private int connectedCnt;
    private int settingCnt;
    private int modeFileCnt;

    /**
     * True only between onResume and onPause; every subscription handler discards events while it
     * is false, and those events are not replayed later.
     */
    private boolean visible;

    /**
     * Null until that side's mode file arrives; clicking a side label while its content is null
     * only shows a toast.
     */
    private ModeFileContent leftModeFileContent;
    private ModeFileContent rightModeFileContent;

    // 订阅模式文件RxJava对象
    private Disposable modeFileDisposable;
    // 订阅模式文件写反馈
    private Disposable writeFeedbackDisposable;
    // 订阅模式文件控制反馈
    private Disposable ctlFeedbackDisposable;

    /**
     * Any change in the device list re-runs initStatus, discarding received mode files and reading
     * them again.
     */
    private final JHBLEListener mBLEListener = new JHBLEListener() {
        @Override
        public void updateBLEDevice(List<BLEDevice> list) {
            initStatus();
        }

        @Override
        public void onBatteryChanged(String name, int power) {

        }

        @Override
        public void onReadChanged(String name, byte[] data) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpo);
        initView();
        BLEUtil.getInstance().addJHBleListener(mBLEListener);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Subscribing comes before the device-list refresh so that any mode-file reply to reads
        // sent from the listener already has a handler.
        initRxListener();
        BLEUtil.getInstance().updateListenerForBLEDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

        // Pairs with initRxListener in onStart, so each start/stop cycle holds one set of
        // subscriptions.
        uninitRxListener();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        BLEUtil.getInstance().removeJHBLEListener(mBLEListener);
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.GONE);
        toolbarTitle.setText(R.string.mpo_adjust);

        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        ivLeftTap = findViewById(R.id.iv_left_tap);
        ivRightTap = findViewById(R.id.iv_right_tap);
        tvLeft.setOnClickListener(v -> {
            if (leftModeFileContent != null) {
                setModeFile(leftModeFileContent, null);
            } else {
                CommonUtil.showToastShort(MPOActivity.this, R.string.not_get_left_mpo);
            }
        });
        tvRight.setOnClickListener(v -> {
            if (rightModeFileContent != null) {
                setModeFile(null, rightModeFileContent);
            } else {
                CommonUtil.showToastShort(MPOActivity.this, R.string.not_get_right_mpo);
            }
        });

        sbMpo = findViewById(R.id.sb_mpo);
        // Stays disabled until setModeFile shows a received mode file for a selected side.
        sbMpo.setEnabled(false);
        sbMpo.setOnSlideChangeListener(new MPOSeekBar.OnSlideChangeListener() {
            @Override
            public void OnSlideChangeListener(View view, int mpo) {
                // Preview only while dragging; nothing is sent to a device until the touch stops.
                mpoCoordView.setMpo(mpo);
            }

            @Override
            public void onSlideStopTouch(View view, int mpo) {
                // Only the selected side is written, so settingCnt starts one below connectedCnt
                // and one successful mode switch makes them equal; with both sides connected 2 - 1
                // = 1 becomes 2, with one side 0 becomes 1.
                Log.d(TAG, "eq = " + mpo);
                if (tvLeft.isSelected() && leftConnected) {
                    settingCnt = connectedCnt - 1;
                    // Updates the cached content as well, so reselecting this side later shows the
                    // new value.
                    leftModeFileContent.MPO = ModeFileContent.value2MPO(mpo);
                    IOSLoadingDialog.instance.showDialog(getSupportFragmentManager(), getString(R.string.tip_configure));
                    Log.d(TAG, leftModeFileContent.mode.getDeviceName() + " 写模式文件 " + leftModeFileContent.toString());
                    byte[] cmd = BTProtocol.share.buildCMD_WriteModeFile(leftModeFileContent, SceneMode.CUSTOM);
                    BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, cmd);
                } else if (tvRight.isSelected() && rightConnected) {
                    settingCnt = connectedCnt - 1;
                    rightModeFileContent.MPO = ModeFileContent.value2MPO(mpo);
                    IOSLoadingDialog.instance.showDialog(getSupportFragmentManager(), getString(R.string.tip_configure));
                    Log.d(TAG, rightModeFileContent.mode.getDeviceName() + " 写模式文件 " + rightModeFileContent.toString());
                    byte[] cmd = BTProtocol.share.buildCMD_WriteModeFile(rightModeFileContent, SceneMode.CUSTOM);
                    BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, cmd);
                } else {
                    CommonUtil.showToastShort(MPOActivity.this, R.string.no_devices_connected);
                }
            }
        });

        mpoCoordView = findViewById(R.id.view_mpo);
        // 需要帮助？
        TextView tvNeedHelp = findViewById(R.id.tv_need_help);
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNeedHelp.getPaint().setAntiAlias(true);
        tvNeedHelp.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.enhancement_introduction));
            intent.putExtra("jumpFlag", "/Enhancement.html#MPO");
            startActivity(intent);
        });
    }

    /**
     * @param left  左耳机模式文件
     * @param right 右耳机模式文件
     */
    private void setModeFile(ModeFileContent left, ModeFileContent right) {
        // Slider is disabled first and re-enabled only when a side ends up selected.
        updateView(false, null);

        // Left wins when both contents exist: right is selected only if left was not. E.g. "-R"
        // replies first, so right is selected; when "-L" then arrives, setModeFile(left, right)
        // selects left and deselects right.
        if (null != left) {
            tvLeft.setSelected(true);
            ivLeftTap.setVisibility(View.VISIBLE);
            tvRight.setSelected(false);
            updateView(true, left);
        } else {
            tvLeft.setSelected(false);
            ivLeftTap.setVisibility(View.INVISIBLE);
        }
        if (null != right && !tvLeft.isSelected()) {
            tvLeft.setSelected(false);
            tvRight.setSelected(true);
            ivRightTap.setVisibility(View.VISIBLE);
            updateView(true, right);
        } else {
            tvRight.setSelected(false);
            ivRightTap.setVisibility(View.INVISIBLE);
        }
    }

    private void updateView(boolean isEnabled, ModeFileContent modeFileContent) {
        sbMpo.setEnabled(isEnabled);

        if (!isEnabled) {
            return;
        }

        // MPO2Value is the reverse of value2MPO used when writing; the slider takes it as a byte
        // while the coordinate view takes the int.
        sbMpo.setMpo((byte) ModeFileContent.MPO2Value(modeFileContent.MPO));
        mpoCoordView.setMpo(ModeFileContent.MPO2Value(modeFileContent.MPO));
    }

    private void initStatus() {
        leftConnected = false;
        rightConnected = false;
        leftModeFileContent = null;
        rightModeFileContent = null;
        // Clears the selection and disables the slider until a mode file arrives again.
        setModeFile(null, null);
        connectedCnt = 0;
        settingCnt = 0;
        modeFileCnt = 0;
        for (BLEUtil.BLEDevice d : BLEUtil.getInstance().getBLEDevices()) {
            if (d.deviceName.contains("-L") && d.connectStatus == 4) {
                leftConnected = true;
                connectedCnt++;
                leftDeviceMac = d.mac;
            } else if (d.deviceName.contains("-R") && d.connectStatus == 4) {
                rightConnected = true;
                connectedCnt++;
                rightDeviceMac = d.mac;
            }
        }
        // With nothing connected no read is sent and the slider stays disabled.
        if (!leftConnected && !rightConnected) {
            CommonUtil.showToastShort(this, getString(R.string.no_devices_connected));
            return;
        }

        // Outside touches cannot close this dialog; the mode-file handler closes it once
        // modeFileCnt equals connectedCnt.
        IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getSupportFragmentManager(), getString(R.string.tip_getting_eq_param));
        if (leftConnected) {
            Log.d(TAG, "G.SoundBuds-L 获取模式文件");
            // Both sides get the same custom-scene read command, each sent to its own MAC.
            byte[] cmd = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, cmd);
        }
        if (rightConnected) {
            Log.d(TAG, "G.SoundBuds-R 获取模式文件");
            byte[] cmd = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, cmd);
        }
    }


    private void initRxListener() {
        // Cleared on every start so contents from an earlier session are never shown before fresh
        // replies arrive.
        leftModeFileContent = null;
        rightModeFileContent = null;
        modeFileCnt = 0;
        // Delivered on the main thread because the handler updates views and the dialog.
        modeFileDisposable = BTProtocol.share.modeFileContentObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(modeFileContent -> {
            if (!visible) {
                return;
            }
            if (modeFileContent.mode.getDeviceName().contains("-L")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                leftModeFileContent = modeFileContent;
                ++modeFileCnt;
                setModeFile(leftModeFileContent, rightModeFileContent);
            } else if (modeFileContent.mode.getDeviceName().contains("-R")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                rightModeFileContent = modeFileContent;
                ++modeFileCnt;
                setModeFile(leftModeFileContent, rightModeFileContent);
            }
            // If a connected side never replies, the counts never match and the dialog stays open.
            if (connectedCnt == modeFileCnt) {
                IOSLoadingDialog.instance.dismissDialog();
            }
        });

        // No observeOn here, so this runs on the emitting thread. The result is "name,boolean"; a
        // successful write is followed by a command that switches that device to the custom scene
        // so the new file is used.
        writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable.subscribe(result -> {
            if (!visible) {
                return;
            }
            String[] strings = result.split(",");
            String name = strings[0];
            // parseBoolean returns true only for "true", ignoring case; anything else counts as
            // failure.
            boolean isSuccess = Boolean.parseBoolean(strings[1]);
            if (!isSuccess) configureFailed();
            if (name.contains("-L") && isSuccess) {
                byte[] writeCmd = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, writeCmd);
                Log.d(TAG, name + " 写模式文件成功，切换到自定义模式");
            } else if (name.contains("-R") && isSuccess) {
                byte[] writeCmd = BTProtocol.share.buildCMD_CtlMode(SceneMode.CUSTOM);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, writeCmd);
                Log.d(TAG, name + " 写模式文件成功，切换到自定义模式");
            }
        });

        // Each successful switch raises settingCnt; reaching connectedCnt means the started write
        // finished on the device.
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable.subscribe(result -> {
            if (!visible) {
                return;
            }
            String[] strings = result.split(",");
            String name = strings[0];
            boolean isSuccess = Boolean.parseBoolean(strings[1]);
            if (!isSuccess) configureFailed();
            if (name.contains("-L") && isSuccess) {
                ++settingCnt;
                Log.d(TAG, name + " 切换模式成功");
            } else if (name.contains("-R") && isSuccess) {
                ++settingCnt;
                Log.d(TAG, name + " 切换模式成功");
            }
            if (settingCnt == connectedCnt) {
                // Reset so a later slider release starts its count afresh.
                settingCnt = 0;
                IOSLoadingDialog.instance.dismissDialog();
                CommonUtil.showToastShort(this, R.string.configure_ok);
            }
        });
    }

    /**
     * Fields are nulled after dispose so repeated calls skip subscriptions already released.
     */
    private void uninitRxListener() {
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
