/*
 * Shows the left and right Bluetooth devices from BLEUtil's device list and lets the user
 * factory-reset a connected one. BLEUtil calls mBLEListener.updateBLEDevice, which sorts the
 * devices by name into left and right fields and then updates the views and reset buttons on the
 * UI thread. A reset button opens a confirm dialog that both buttons share. Confirming runs
 * recoveryDevice on a private HandlerThread, which sends five mode-file writes and steps through
 * them as BTProtocol reports write feedback. The listener is registered in onCreate and removed in
 * onDestroy, where the worker thread is also stopped.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.view.FactoryNoticeDialog;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

public class MyDevicesActivity extends BaseToolBarActivity {
    private static final String TAG = MyDevicesActivity.class.getSimpleName();

    private TextView tvLeftDeviceName, tvLeftDeviceInfo, tvLeftDeviceStatus;
    private Button btnLeftFactoryReset;
    private TextView tvRightDeviceName, tvRightDeviceInfo, tvRightDeviceStatus;
    private Button btnRightFactoryReset;
    private boolean readLeftBat;
    private boolean readRightBat;
    private FactoryNoticeDialog dialog;
    /**
     * Set by updateBLEDevice from the device list and read inside its runOnUiThread block to
     * choose between showing the name and MAC or the unknown texts.
     */
    private boolean leftConnected, rightConnected;
    private SceneMode leftMode, rightMode;
    private int modeCnt;
    private int connectedCnt;
    private boolean needModeChange = false;
    /**
     * MACs from the last device list that named each side; they are not cleared when a side
     * disappears, but that side's reset button is disabled then.
     */
    private String leftMac, rightMac;
    /**
     * True between onStart/onResume and onPause; updateBLEDevice drops device lists while it is
     * false.
     */
    private boolean visible;

    private Handler mWorkHandler;
    /**
     * Created with the activity but only started in onCreate; recoveryDevice posts its work to it
     * through mWorkHandler.
     */
    private HandlerThread mWorkThread = new HandlerThread("WorkThread");
    private String leftDeviceName;
    private String rightDeviceName;
    private Disposable writeFeedbackDisposable;
    /**
     * Position in the reset command array of the write awaiting feedback; both the posted task and
     * the feedback subscriber change it.
     */
    int index;
    /**
     * MAC picked by the last reset button pressed; the confirm callback reads it at click time, so
     * the one dialog built by either button resets the side whose button opened it.
     */
    String curMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);
        initView();
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive, and the Handler cannot be built on a null looper.
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
        BLEUtil.getInstance().addJHBleListener(mBLEListener);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "[onStart]");
        super.onStart();
        // Set before asking BLEUtil to refresh its listeners, so a device list delivered during
        // that call passes the visible check in updateBLEDevice.
        visible = true;
        BLEUtil.getInstance().updateListenerForBLEDevices();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume]");
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause]");
        super.onPause();
        visible = false;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "[onStop]");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLEUtil.getInstance().removeJHBLEListener(mBLEListener);
        // Ends the feedback subscription, so a reset still in progress no longer writes to the
        // device or shows a toast for this finished activity.
        if (writeFeedbackDisposable != null) writeFeedbackDisposable.dispose();
        // quitSafely lets messages that are already due run, and join waits for the thread to end,
        // so no posted reset task is still running when the handler fields are cleared.
        mWorkThread.quitSafely();
        try {
            mWorkThread.join();
            mWorkThread = null;
            mWorkHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[onDestroy]");
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.my_devices);
        tvLeftDeviceName = findViewById(R.id.tv_left_device_name);
        tvLeftDeviceInfo = findViewById(R.id.tv_left_device_info);
        tvLeftDeviceStatus = findViewById(R.id.tv_left_device_status);
        btnLeftFactoryReset = findViewById(R.id.btn_left_factory_reset);
        tvRightDeviceName = findViewById(R.id.tv_right_device_name);
        tvRightDeviceInfo = findViewById(R.id.tv_right_device_info);
        tvRightDeviceStatus = findViewById(R.id.tv_right_device_status);
        btnRightFactoryReset = findViewById(R.id.btn_right_factory_reset);
        // Both buttons stay disabled until updateBLEDevice reports that side as connected.
        btnLeftFactoryReset.setEnabled(false);
        btnRightFactoryReset.setEnabled(false);
        btnLeftFactoryReset.setOnClickListener(v -> {
            curMac = leftMac;
            // The dialog is built on the first click of either button and reused afterwards, which
            // is why its callback reads curMac instead of a captured MAC.
            if (dialog == null) {
                dialog = new FactoryNoticeDialog(this, R.layout.dialog_factory_notice, true);
                dialog.setOnClickListener(new FactoryNoticeDialog.OnClickListener() {
                    @Override
                    public void onConfirmClick(FactoryNoticeDialog dialog) {
                        dialog.dismiss();
                        recoveryDevice(curMac);
                    }

                    @Override
                    public void onCancelClick(FactoryNoticeDialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        });
        btnRightFactoryReset.setOnClickListener(v -> {
            curMac = rightMac;
            if (dialog == null) {
                dialog = new FactoryNoticeDialog(this, R.layout.dialog_factory_notice, true);
                dialog.setOnClickListener(new FactoryNoticeDialog.OnClickListener() {
                    @Override
                    public void onConfirmClick(FactoryNoticeDialog dialog) {
                        dialog.dismiss();
                        recoveryDevice(curMac);
                    }

                    @Override
                    public void onCancelClick(FactoryNoticeDialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        });
    }

    // Writes the reset commands one after another, moving to the next one on each successful write feedback.
    final void recoveryDevice(String mac) {
        // Building the commands, showing the loading dialog and sending the first write all happen
        // on the worker thread, not the UI thread.
        mWorkHandler.post(() -> {
            // One default ModeFileContent is written for all five scene modes, in the order listed
            // below.
            BTProtocol.ModeFileContent factory = new BTProtocol.ModeFileContent();
            byte[][] resetCommands = {
                    BTProtocol.share.buildCMD_WriteModeFile(factory, SceneMode.UNKNOWN),
                    BTProtocol.share.buildCMD_WriteModeFile(factory, SceneMode.CUSTOM),
                    BTProtocol.share.buildCMD_WriteModeFile(factory, SceneMode.STANDARD),
                    BTProtocol.share.buildCMD_WriteModeFile(factory, SceneMode.DENOISE),
                    BTProtocol.share.buildCMD_WriteModeFile(factory, SceneMode.OUTDOOR)};
            IOSLoadingDialog.instance.setOnTouchOutside(true).showDialog(getSupportFragmentManager(), getString(R.string.tips_factory_recorvey));
            index = 0;
            BLEUtil.getInstance().writeCharacteristic(mac, resetCommands[index]);
            // Any subscription left from an earlier reset is dropped, so two sequences never
            // advance the shared index together.
            if (writeFeedbackDisposable != null) writeFeedbackDisposable.dispose();
            writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable.subscribe(result -> {
                // Feedback is a comma-separated string whose second field is parsed as a boolean:
                // only "true", in any letter case, counts as success, and the first field is read
                // into name but never compared.
                String[] fields = result.split(",");
                Log.d(TAG, result);
                String name = fields[0];
                Boolean success = Boolean.parseBoolean(fields[1]);
                // A failed write leaves index unchanged and sends nothing, so the sequence waits
                // for further feedback.
                if (success) {
                    index++;
                    // With five commands, index runs from 0 to 4; after the fifth success it
                    // becomes 5, which ends the sequence by disposing the subscription, closing
                    // the loading dialog and showing a success toast.
                    if (index > 4) {
                        writeFeedbackDisposable.dispose();
                        writeFeedbackDisposable = null;
                        IOSLoadingDialog.instance.dismissDialog();
                        CommonUtil.showToastLong(this, R.string.tips_factory_recorver_ok);
                    } else {
                        BLEUtil.getInstance().writeCharacteristic(mac, resetCommands[index]);
                    }
                }
            });
        });
    }

    private final BLEUtil.JHBLEListener mBLEListener = new BLEUtil.JHBLEListener() {

        @Override
        public void onReadChanged(String deviceName, byte[] value) {
        }

        @Override
        public void onBatteryChanged(String mac, int battLevel) {
        }

        @Override
        public void updateBLEDevice(List<BLEUtil.BLEDevice> deviceList) {
            // Lists that arrive while the activity is paused or stopped are ignored entirely, so
            // the views keep their last state.
            if (!visible) return;
            Log.d(TAG, "callback --> updateBLEDevice ");
            // All per-side state is cleared first, so a side missing from this list is shown as
            // disconnected.
            leftConnected = false;
            rightConnected = false;
            leftMode = null;
            rightMode = null;
            leftDeviceName = "";
            rightDeviceName = "";
            connectedCnt = 0;
            modeCnt = 0;
            for (BLEUtil.BLEDevice device : deviceList) {
                // Sides are chosen by name, and "-L" is checked first, so a name containing both
                // goes to left; a later device for the same side overwrites an earlier one. Only a
                // connectStatus of 4 counts as connected: for example, [A-L at 4, A-R at 2] gives
                // leftConnected true, rightConnected false and connectedCnt 1.
                if (device.deviceName.contains("-L")) {
                    leftConnected = device.connectStatus == 4;
                    leftMac = device.mac;
                    leftDeviceName = device.deviceName;
                    connectedCnt = leftConnected ? connectedCnt + 1 : connectedCnt;
                } else if (device.deviceName.contains("-R")) {
                    rightConnected = device.connectStatus == 4;
                    rightMac = device.mac;
                    rightDeviceName = device.deviceName;
                    connectedCnt = rightConnected ? connectedCnt + 1 : connectedCnt;
                }
                Log.d(TAG, "callback --> device "+device.toString());
            }
            // Views may only be changed on the UI thread; the flags read here are the ones this
            // call just set.
            runOnUiThread(() -> {
                if (leftConnected) {
                    tvLeftDeviceName.setText(leftDeviceName);
                    tvLeftDeviceInfo.setText(leftMac);
                    tvLeftDeviceStatus.setText(R.string.Connected);
                    btnLeftFactoryReset.setEnabled(true);
                } else {
                    tvLeftDeviceName.setText(R.string.unknown);
                    tvLeftDeviceInfo.setText(R.string.unknown);
                    tvLeftDeviceStatus.setText(R.string.Disconnected);
                    btnLeftFactoryReset.setEnabled(false);
                }
                if (rightConnected) {
                    tvRightDeviceName.setText(rightDeviceName);
                    tvRightDeviceInfo.setText(rightMac);
                    tvRightDeviceStatus.setText(R.string.Connected);
                    btnRightFactoryReset.setEnabled(true);
                } else {
                    tvRightDeviceName.setText(R.string.unknown);
                    tvRightDeviceInfo.setText(R.string.unknown);
                    tvRightDeviceStatus.setText(R.string.Disconnected);
                    btnRightFactoryReset.setEnabled(false);
                }
                // The toast appears each time a visible list has no connected side, including an
                // empty list.
                if (!leftConnected && !rightConnected) {
                    CommonUtil.showToastLong(MyDevicesActivity.this, getString(R.string.no_devices_connected));
                }
            });
        }
    };
}
