/*
 * Android screen that sets the noise-reduction scene (off, street, restaurant or home) on left and
 * right earbuds connected over BLE. The two sides are told apart by "-L" or "-R" in the device
 * name. Each device-list update reads the custom mode file from every connected side, and the
 * mode-file stream caches each side's content and shows its NR value on the switch and scene
 * icons. A user choice patches NR and Expan into the cached contents and writes them back. Each
 * successful write is followed by a control command to custom mode, and control successes are
 * counted against connectedCnt before the loading dialog closes.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

public class ScenceDenoiseActivity extends BaseToolBarActivity {

    private static final String TAG = "ScenceDenoiseActivity";

    /**
     * Set by initStatus for each connected side and used as the target of every write to that
     * side.
     */
    private String leftDeviceMac;
    private String rightDeviceMac;
    /**
     * Rebuilt by initStatus from the device list; setScene does nothing when both are false.
     */
    private boolean leftConnected;
    private boolean rightConnected;
    /**
     * One per device that initStatus accepts as connected; both the mode-file and control-feedback
     * handlers compare their counters with it to decide when to close the dialog.
     */
    private int connectedCnt;
    /**
     * True only between onResume and onPause; all three stream handlers drop events while it is
     * false.
     */
    private boolean visible;

    //中间开关按钮
    private SwitchMaterial swOnOff;
    private ImageView ivStreet;
    private ImageView ivRestaurant;
    private ImageView ivHome;

    /**
     * Last mode file received from each side, or null until one arrives; initRxListener resets
     * both to null, and setScene edits them in place before writing them back.
     */
    private BTProtocol.ModeFileContent leftModeFileContent;
    private BTProtocol.ModeFileContent rightModeFileContent;
    /**
     * Mode files received since the last reset; the mismatch check sets it back to 0.
     */
    private int modeFileCnt;
    /**
     * Successful control feedbacks since the last setScene or initStatus.
     */
    private int settingCnt;

    /**
     * Held so uninitRxListener can end the subscriptions made in initRxListener.
     */
    private Disposable modeFileDisposable;
    private Disposable writeFeedbackDisposable;
    private Disposable ctlFeedbackDisposable;

    // 程序内更新开关状态时不触发场景设置
    private boolean needCheckAction = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scence_denoise);

        initView();

        // Registered once per activity lifetime and removed in onDestroy, while the Rx
        // subscriptions follow onStart and onStop.
        BLEUtil.getInstance().addJHBleListener(mBLEListener);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Subscriptions are created before the device listeners are refreshed, so the streams are
        // already observed when any reads follow.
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

        // Disposing here means the next onStart subscribes again and clears the cached mode files.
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

        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.noise_reduction);

        swOnOff = findViewById(R.id.switch_on_off);
        ivStreet = findViewById(R.id.iv_scene_street);
        ivRestaurant = findViewById(R.id.iv_scene_res);
        ivHome = findViewById(R.id.iv_scene_home);

        // needCheckAction starts false, so this setChecked does not send a scene, and switch taps
        // do nothing until a mode file has been shown through uiSceneChange.
        swOnOff.setEnabled(true);
        swOnOff.setChecked(false);
        // Turning the switch on picks home and turning it off picks off; the UI updates at once,
        // before any device confirms.
        swOnOff.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    if (!needCheckAction) {
                        return;
                    } else {
                        if (isChecked) {
                            setScene(BTProtocol.SceneNR.home);
                            uiSceneChange(true, BTProtocol.SceneNR.home);
                        } else {
                            setScene(BTProtocol.SceneNR.off);
                            uiSceneChange(true, BTProtocol.SceneNR.off);
                        }
                    }
                });


        // Each icon sends its scene and then selects itself; the UI still changes when setScene
        // returns early because no side is connected.
        ivStreet.setOnClickListener(v -> {
            setScene(BTProtocol.SceneNR.street);
            uiSceneChange(true, BTProtocol.SceneNR.street);
        });

        ivRestaurant.setOnClickListener(v -> {
            setScene(BTProtocol.SceneNR.restaurant);
            uiSceneChange(true, BTProtocol.SceneNR.restaurant);
        });

        ivHome.setOnClickListener(v -> {
            setScene(BTProtocol.SceneNR.home);
            uiSceneChange(true, BTProtocol.SceneNR.home);
        });

        //帮助跳转按钮
        TextView textView = findViewById(R.id.tv_need_help);
        //下划线
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);//抗锯齿
        // Opens the help page with a title and an anchor for the noise-reduction section.
        textView.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.enhancement_introduction));
            intent.putExtra("jumpFlag", "/Enhancement.html#Noise");
            startActivity(intent);
        });
    }

    /**
     * Every device-list update reruns initStatus, which resets the counters and reads the mode
     * files again; read and battery callbacks are ignored here.
     */
    private final BLEUtil.JHBLEListener mBLEListener = new BLEUtil.JHBLEListener() {
        @Override
        public void updateBLEDevice(List<BLEUtil.BLEDevice> bleDevices) {
            initStatus();
        }

        @Override
        public void onReadChanged(String mac, byte[] value) {
        }

        @Override
        public void onBatteryChanged(String mac, int level) {
        }
    };

    /**
     * Clears all three icon selections and then selects the one for the scene. The switch is
     * checked for any scene except off, with needCheckAction held false around setChecked so the
     * switch listener does not send the scene back. Example: street selects ivStreet and checks
     * the switch. With enable false, only the switch is disabled and the icons are cleared.
     */
    private void uiSceneChange(boolean enable, BTProtocol.SceneNR scene) {
        swOnOff.setEnabled(enable);
        ivStreet.setSelected(false);
        ivRestaurant.setSelected(false);
        ivHome.setSelected(false);

        if (enable && scene == BTProtocol.SceneNR.off) {
            needCheckAction = false;
            swOnOff.setChecked(false);
            needCheckAction = true;
        } else if (enable && scene == BTProtocol.SceneNR.street) {
            ivStreet.setSelected(true);
            needCheckAction = false;
            swOnOff.setChecked(true);
            needCheckAction = true;
        } else if (enable && scene == BTProtocol.SceneNR.restaurant) {
            ivRestaurant.setSelected(true);
            needCheckAction = false;
            swOnOff.setChecked(true);
            needCheckAction = true;
        } else if (enable && scene == BTProtocol.SceneNR.home) {
            ivHome.setSelected(true);
            needCheckAction = false;
            swOnOff.setChecked(true);
            needCheckAction = true;
        }
    }

    /**
     * Returns without showing the dialog when no side is connected. A side whose mode file has not
     * arrived yet is skipped.
     */
    private void setScene(BTProtocol.SceneNR nr) {
        if (!(leftConnected || rightConnected)) {
            return;
        }

        IOSLoadingDialog.instance.setOnTouchOutside(false)
                .showDialog(getSupportFragmentManager(), "");

        // Reset so the control-feedback handler counts only confirmations for this request.
        settingCnt = 0;

        if (leftConnected && leftModeFileContent != null) {
            // NR takes the scene's raw value; Expan is 1 for street and restaurant and 0 for off
            // and home.
            leftModeFileContent.NR = (byte) nr.rawValue;

            switch (nr) {
                case off:
                    leftModeFileContent.Expan = 0;
                    break;
                case street:
                    leftModeFileContent.Expan = 1;
                    break;
                case restaurant:
                    leftModeFileContent.Expan = 1;
                    break;
                case home:
                    leftModeFileContent.Expan = 0;
                    break;
            }

            // The whole cached file is written back with only NR and Expan changed; success is
            // reported on writeFeedbackObservable.
            byte[] writeData = BTProtocol.share.buildCMD_WriteModeFile(
                    leftModeFileContent, SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, writeData);
        }

        // Same patch for the right side, applied independently so a single connected side still
        // gets its write.
        if (rightConnected && rightModeFileContent != null) {
            rightModeFileContent.NR = (byte) nr.rawValue;

            switch (nr) {
                case off:
                    rightModeFileContent.Expan = 0;
                    break;
                case street:
                    rightModeFileContent.Expan = 1;
                    break;
                case restaurant:
                    rightModeFileContent.Expan = 1;
                    break;
                case home:
                    rightModeFileContent.Expan = 0;
                    break;
            }

            byte[] writeData = BTProtocol.share.buildCMD_WriteModeFile(
                    rightModeFileContent, SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, writeData);
        }
    }

    /**
     * Counters are zeroed first so values from an earlier connection state cannot meet
     * connectedCnt by accident.
     */
    private void initStatus() {
        leftConnected = false;
        rightConnected = false;
        connectedCnt = 0;
        settingCnt = 0;
        modeFileCnt = 0;

        List<BLEUtil.BLEDevice> bleDevices = BLEUtil.getInstance().getBLEDevices();
        for (BLEUtil.BLEDevice bleDevice : bleDevices) {
            // Only devices whose connectStatus equals 4 count. Because of the else-if, a name
            // containing both markers counts as left.
            if (bleDevice.deviceName.contains("-L") && bleDevice.connectStatus == 4) {
                leftConnected = true;
                connectedCnt++;
                leftDeviceMac = bleDevice.mac;
            } else if (bleDevice.deviceName.contains("-R") && bleDevice.connectStatus == 4) {
                rightConnected = true;
                connectedCnt++;
                rightDeviceMac = bleDevice.mac;
            }
        }

        // With nothing connected, a toast is shown and no dialog or reads are started.
        if (!leftConnected && !rightConnected) {
            CommonUtil.showToastShort(ScenceDenoiseActivity.this,
                    getString(R.string.no_devices_connected));
            return;
        }

        // The mode-file handler closes this dialog once modeFileCnt reaches connectedCnt.
        IOSLoadingDialog.instance.setOnTouchOutside(false)
                .showDialog(getSupportFragmentManager(), "");
        byte[] data = null;
        if (leftConnected) {
            Log.d(TAG, "G.SoundBuds-L 获取模式文件");
            data = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, data);
        }
        if (rightConnected) {
            Log.d(TAG, "G.SoundBuds-R 获取模式文件");
            // The same read command is built for each side and sent to that side's MAC.
            data = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.CUSTOM);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, data);
        }
    }

    /**
     * Cached contents are cleared so setScene writes nothing until fresh files arrive. Only the
     * mode-file stream is moved to the main thread before it touches views.
     */
    private void initRxListener() {
        leftModeFileContent =  null;
        rightModeFileContent = null;

        modeFileCnt = 0;
        modeFileDisposable = BTProtocol.share.modeFileContentObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(modeFileContent -> {
                    if (!visible) {
                        return;
                    }

                    // The UI follows the most recent file, so with two sides the later arrival
                    // decides what is shown unless the mismatch check below overrides it.
                    if (modeFileContent.mode.getDeviceName().contains("-L")) {
                        Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                        leftModeFileContent = modeFileContent;
                        modeFileCnt++;
                        uiSceneChange(true, BTProtocol.SceneNR.scene(modeFileContent.NR));
                    } else if (modeFileContent.mode.getDeviceName().contains("-R")) {
                        Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功");
                        rightModeFileContent = modeFileContent;
                        modeFileCnt++;
                        uiSceneChange(true, BTProtocol.SceneNR.scene(modeFileContent.NR));
                    }

                    // With both files read but different NR values, the page shows off, the loading
                    // dialog closes and modeFileCnt goes back to 0, so a later file from one side
                    // starts a fresh count.
                    if (modeFileCnt == 2 && (leftModeFileContent.NR != rightModeFileContent.NR)) {
                        CommonUtil.showToastLong(ScenceDenoiseActivity.this, "当前只有左右耳场景降噪模式不一致");
                        modeFileCnt = 0;
                        uiSceneChange(true, BTProtocol.SceneNR.off);
                        IOSLoadingDialog.instance.dismissDialog();
                    }

                    // Example: one side connected gives 1 == 1 after its file arrives. With two
                    // matching sides the second file gives 2 == 2. After a mismatch, modeFileCnt
                    // is 0, and the dialog was already dismissed above.
                    if (connectedCnt == modeFileCnt) {
                        IOSLoadingDialog.instance.dismissDialog();
                    }
                });

        // Feedback is "name,flag" split on commas. Boolean.parseBoolean treats anything but
        // "true", in any case, as failure, which calls configureFailed. A success sends the
        // control command that switches that side to custom mode.
        writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable
                .subscribe(writeFeedback -> {
                    if (!visible) {
                        return;
                    }

                    String[] strings = writeFeedback.split(",");
                    String deviceName = strings[0];
                    boolean success = Boolean.parseBoolean(strings[1]);
                    if (!success) configureFailed();

                    if (deviceName.contains("-L") && success) {
                        byte[] data = BTProtocol.share.buildCMD_CtlMode(
                                SceneMode.CUSTOM);
                        BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, data);
                        Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
                    } else if (deviceName.contains("-R") && success) {
                        byte[] data = BTProtocol.share.buildCMD_CtlMode(
                                SceneMode.CUSTOM);
                        BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, data);
                        Log.d(TAG, deviceName + " 写模式文件成功，切换到自定义模式");
                    }
                });

        // Each successful side adds one to settingCnt. Example with two sides: left gives 1, right
        // gives 2, which equals connectedCnt, so the dialog closes and the success toast appears.
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable
                .subscribe(ctlFeedback -> {
                    if (!visible) {
                        return;
                    }

                    String[] strings = ctlFeedback.split(",");
                    String deviceName = strings[0];
                    boolean success = Boolean.parseBoolean(strings[1]);
                    if (!success) configureFailed();

                    if (deviceName.contains("-L") && success) {
                        settingCnt++;
                        Log.d(TAG, deviceName + " 切换模式成功");
                    } else if (deviceName.contains("-R") && success) {
                        settingCnt++;
                        Log.d(TAG, deviceName + " 切换模式成功");
                    }

                    if (settingCnt == connectedCnt) {
                        IOSLoadingDialog.instance.dismissDialog();
                        CommonUtil.showToastShort(ScenceDenoiseActivity.this, R.string.configure_ok);
                    }
                });
    }

    /**
     * Each subscription is disposed and nulled, and the null checks let this run more than once
     * without error.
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
