/*
 * Lists Bluetooth LE devices in two sections, paired and other, and lets the user scan, connect,
 * disconnect or forget a paired device. initView builds the adapter over the list from initData,
 * which also loads the left and right paired-device sets that the application object holds.
 * mBLEListener is registered in onCreate and removed in onDestroy. On each device list it rebuilds
 * both sections, records devices reaching status 1 in the paired sets, and after a scan press
 * auto-connects at most one paired device per side. The visible flag, set in onStart and onResume
 * and cleared in onPause, makes the listener drop updates while the screen is hidden.
 */
package com.mivalia.jinghao.w3.ui.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.MyApplication;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.SectionQuickAdapter;
import com.mivalia.jinghao.w3.entity.BLEDeviceEntity;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.BLEUtil.BLEDevice;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.util.PermissionUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

public class ConnectActivity extends BaseToolBarActivity {
    private static final String TAG = ConnectActivity.class.getSimpleName();
    private RecyclerView mRlvBLEDevice;
    private SectionQuickAdapter mAdapter;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the listener
     * routes its dialog and adapter updates through it, and the scan button uses it to time its
     * reset.
     */
    private final Handler mUIHandler = new Handler();
    private static final int REQUEST_CODE = 1;
    /**
     * Armed by the scan button and disarmed per side once that side auto-connects, or a device of
     * that side reaches status 1 or 4, so each scan press triggers at most one automatic connect
     * per side.
     */
    private boolean autoConnectLeft, autoConnectRight;
    /**
     * Built once in initData and put back as the first entry of each section on every rebuild.
     */
    private BLEDeviceEntity headerSection0, headerSection1;
    /**
     * The same set objects MyApplication returns, so changes here are seen app-wide; every change
     * is written back with FileUtil.writePairedDevices under "Left" or "Right".
     */
    private HashSet<BLEDevice> leftPairedDevices, rightPairedDevices;
    private List<BLEDevice> mBleDevices;
    /**
     * Replaced in initView by the list from initData; the listener later clears and refills it in
     * place and then notifies mAdapter.
     */
    private List<BLEDeviceEntity> mDeviceList = new ArrayList(5);
    private final List<BLEDeviceEntity> mPairedDeviceEntities = new ArrayList(5); //已配对过的设备
    private final List<BLEDeviceEntity> mOtherDevicesEntities = new ArrayList(5); //其他设备,未配对过的设备
    private boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        initView();
        // 开启监听
        BLEUtil.getInstance().addJHBleListener(mBLEListener);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "[onStart]");
        super.onStart();
        visible = true;
        // visible is set first, because mBLEListener discards any update that arrives while
        // visible is false.
        BLEUtil.getInstance().updateListenerForBLEDevices();
        requestPermissions();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "[onResume]");
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "[onPause]");
        super.onPause();
        // From here until the next onStart or onResume, device updates are ignored and the list is
        // not rebuilt.
        visible = false;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "[onStop]");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "[onDestroy]");
        super.onDestroy();
        // Pairs with the registration in onCreate.
        BLEUtil.getInstance().removeJHBLEListener(mBLEListener);
    }

    /**
     * If any of the four permissions is missing, all four are requested together, with the
     * rationale string.
     */
    private void requestPermissions() {
        String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!PermissionUtil.hasPermissionsGranted(this, permissions)) {
            PermissionUtil.requestPermission(this, permissions, REQUEST_CODE, getString(R.string.bluetooth_permission));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode + ",permissions.length=" + permissions.length);
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    CommonUtil.showToastLong(this, R.string.tips_bluetooth_permission);
                    finish();
                }
            }
        }
    }

    @Override
    protected void initView() {
        //返回
        findViewById(R.id.iv_toolbar_back_action).setOnClickListener(v -> finish());
        //搜索
        findViewById(R.id.tv_toolbar_right_action).setOnClickListener(v -> {
            // With Bluetooth off no scan starts, and the button keeps its label and stays enabled.
            if (!BLEUtil.getInstance().isEnableBT()) {
                CommonUtil.showToastLong(this, R.string.tips_open_bt);
                return;
            }
            // Arms auto-connect for both sides before scanning, so paired devices seen during this
            // scan can be connected automatically.
            autoConnectLeft = true;
            autoConnectRight = true;
            BLEUtil.getInstance().scanLeDevice(true);
            ((TextView) v).setText(R.string.bt_scanning);
            v.setEnabled(false);
            IOSLoadingDialog.instance.dismissDialog();
            IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getSupportFragmentManager(), getString(R.string.bt_scanning));
            // After 10500 ms the dialog is dismissed and the button restored, whatever the scan
            // state is at that moment.
            mUIHandler.postDelayed(() -> {
                IOSLoadingDialog.instance.dismissDialog();
                ((TextView) v).setText(R.string.bt_scan);
                v.setEnabled(true);
            }, 10500);
        });

        // 使用帮助
        final TextView needIntroduce = findViewById(R.id.tv_need_help);
        needIntroduce.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        needIntroduce.getPaint().setAntiAlias(true);
        needIntroduce.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.home_introduction));
            // Passes HelpIntroActivity a title and a page anchor to open.
            intent.putExtra("jumpFlag", "/HomePage.html#Connect");
            startActivity(intent);
        });

        //设置蓝牙配对界面
        mRlvBLEDevice = findViewById(R.id.rlv_ble_device);
        //设置管理器
        mRlvBLEDevice.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new SectionQuickAdapter(R.layout.item_section_content_device, R.layout.item_section_head_device, mDeviceList = initData());
        //子view item点击
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            Log.d(TAG, "onItemChildClick position = " + position + " " + view);
            // The click position is used directly as an index into mDeviceList, headers included.
            BLEDeviceEntity entity = mDeviceList.get(position);
            if (view.getId() == R.id.content) {
                // 判断该设备是否在已配对设备中
                for (BLEDeviceEntity e : mPairedDeviceEntities) {
                    // Entries are matched by name, not MAC, so a paired entry with the same name
                    // and a nonzero status blocks the connect.
                    if (e.connectStatus != 0 && e.deviceName.equals(entity.deviceName)) {
                        // 配对的设备中,有一个已连接或连接中,其他设备都不给连
                        return;
                    }
                }
                BLEUtil.getInstance().connectBLE(entity.mac);
            } else if (view.getId() == R.id.right) {
                TextView textView = view.findViewById(R.id.right_text);
                // The right button's label decides the action: anything but the delete string
                // disconnects; the delete string forgets the device.
                if (!getString(R.string.delete).equals(textView.getText())) { //断开连接
                    BLEUtil.getInstance().disconnectBLE(entity.mac);
                    return;
                }
                //删除配对设备
                BLEDevice device;
                // The side comes from "-L" or "-R" in the name; a name with neither is not removed
                // from either set.
                if (entity.deviceName.contains("-L")) {
                    Iterator<BLEDevice> it = leftPairedDevices.iterator();
                    while (it.hasNext()) {
                        device = it.next();
                        if (device.mac.equals(entity.mac)) {
                            // The loop breaks right after the removal, so the iterator is not
                            // advanced again after the set has changed.
                            leftPairedDevices.remove(device);
                            FileUtil.writePairedDevices(getApplicationContext(), "Left", leftPairedDevices);
                            BLEUtil.getInstance().updateListenerForBLEDevices(); //更新设备状态
                            break;
                        }
                    }
                } else if (entity.deviceName.contains("-R")) {
                    Iterator<BLEDevice> it = rightPairedDevices.iterator();
                    while (it.hasNext()) {
                        device = it.next();
                        if (device.mac.equals(entity.mac)) {
                            rightPairedDevices.remove(device);
                            FileUtil.writePairedDevices(getApplicationContext(), "Right", rightPairedDevices);
                            BLEUtil.getInstance().updateListenerForBLEDevices(); //更新设备状态
                            break;
                        }
                    }
                }

            }
        });
        mRlvBLEDevice.setAdapter(mAdapter);
    }

    /**
     * Returns a list holding only the two section headers, and fills the paired sets from their
     * files as a side effect.
     */
    private List<BLEDeviceEntity> initData() {
        List<BLEDeviceEntity> list = new LinkedList();
        headerSection0 = new BLEDeviceEntity(true);
        headerSection0.section = 0;
        // Headers get a non-null mac because the listener's MAC comparison also visits
        // headerSection0.
        headerSection0.mac = "";
        headerSection0.header = getResources().getString(R.string.paired_device);
        list.add(headerSection0);

        headerSection1 = new BLEDeviceEntity(true);
        headerSection1.section = 1;
        headerSection1.mac = "";
        headerSection1.header = getResources().getString(R.string.other_device);
        list.add(headerSection1);

        // The sets come from the application object, so entries read here stay there after this
        // activity ends.
        leftPairedDevices = ((MyApplication) getApplication()).getLeftPairedDevices();
        rightPairedDevices = ((MyApplication) getApplication()).getRightPairedDevices();

        FileUtil.readPairedDevices(this, "Left", leftPairedDevices);
        FileUtil.readPairedDevices(this, "Right", rightPairedDevices);

        return list;
    }

    /**
     * A name with "-L" is checked against the left set by MAC, and a name with "-R" against the
     * right set; for example, "W3-L" whose MAC is only in the right set is not paired.
     */
    private boolean isPairedDevice(BLEUtil.BLEDevice bleDevice) {
        if (bleDevice.deviceName.contains("-L")) {
            for (BLEDevice device : leftPairedDevices) {
                if (device.mac.equals(bleDevice.mac)) {
                    return true;
                }
            }
        }
        if (bleDevice.deviceName.contains("-R")) {
            for (BLEDevice device : rightPairedDevices) {
                if (device.mac.equals(bleDevice.mac)) {
                    return true;
                }
            }
        }

        return false;
    }


    private boolean displayLoading = false;
    /**
     * Name of the device last seen at status 1; only a status-4 update for that same name clears
     * the loading state.
     */
    private String displayLoadingDeviceName;
    private final BLEUtil.JHBLEListener mBLEListener = new BLEUtil.JHBLEListener() {
        @Override
        public void updateBLEDevice(List<BLEUtil.BLEDevice> list) {
            if (!visible) {
                return;
            }
            BLEDeviceEntity entity;
            mBleDevices = list;
            Log.d(TAG, "mBluetoothDevices size = " + mBleDevices.size());


            mPairedDeviceEntities.clear();
            mPairedDeviceEntities.add(headerSection0);
            mOtherDevicesEntities.clear();
            mOtherDevicesEntities.add(headerSection1);
            // Every saved paired device is listed with its stored status, even when absent from
            // the live list; matching live devices overwrite that status below.
            for (BLEDevice bleDevice : leftPairedDevices) {
                entity = new BLEDeviceEntity(false);
                entity.section = 0;
                entity.deviceName = bleDevice.deviceName;
                entity.mac = bleDevice.mac;
                entity.connectStatus = bleDevice.connectStatus;
                mPairedDeviceEntities.add(entity);
            }
            for (BLEDevice bleDevice : rightPairedDevices) {
                entity = new BLEDeviceEntity(false);
                entity.section = 0;
                entity.deviceName = bleDevice.deviceName;
                entity.mac = bleDevice.mac;
                entity.connectStatus = bleDevice.connectStatus;
                mPairedDeviceEntities.add(entity);
            }

            for (BLEDevice bleDevice : mBleDevices) {
                boolean isPaired = isPairedDevice(bleDevice); //该设备是否配对过
                // A live device goes to section 0 if it is paired or has a nonzero status; an
                // unpaired device with a nonzero status is appended as a new entry.
                if (isPaired || bleDevice.connectStatus != 0) {//配对设备下面会优先显示
                    if (isPaired) {
                        // Several entries can share a MAC, for example one saved in both sets, and
                        // all of them get the live status.
                        for (BLEDeviceEntity e : mPairedDeviceEntities) {
                            if (e.mac.equals(bleDevice.mac)) {
                                e.connectStatus = bleDevice.connectStatus; //更新连接状态
                            }
                        }
                    } else { //配对过的设备默认排在前面
                        entity = new BLEDeviceEntity(false);
                        entity.section = 0;
                        entity.deviceName = bleDevice.deviceName;
                        entity.mac = bleDevice.mac;
                        entity.connectStatus = bleDevice.connectStatus;
                        mPairedDeviceEntities.add(entity);
                    }

                    // Status 1 shows a loading dialog that is dismissed after 10000 ms and adds
                    // the device to its side's set; the file is rewritten only if the set grew, so
                    // a repeat of an already stored device writes nothing.
                    if (bleDevice.connectStatus == 1) {
                        displayLoading = true;
                        displayLoadingDeviceName = bleDevice.deviceName;
                        mUIHandler.post(() -> IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getSupportFragmentManager(), ""));
                        mUIHandler.postDelayed(IOSLoadingDialog.instance::dismissDialog, 10000);

                        if (bleDevice.deviceName.contains("-L")) {
                            autoConnectLeft = false;
                            int size = leftPairedDevices.size();
                            leftPairedDevices.add(new BLEDevice(bleDevice.deviceName, bleDevice.mac, 0));
                            if (leftPairedDevices.size() > size) {
                                FileUtil.writePairedDevices(ConnectActivity.this, "Left", leftPairedDevices);
                            }


                        } else if (bleDevice.deviceName.contains("-R")) {
                            autoConnectRight = false;
                            int size = rightPairedDevices.size();
                            rightPairedDevices.add(new BLEDevice(bleDevice.deviceName, bleDevice.mac, 0));
                            if (rightPairedDevices.size() > size) {
                                FileUtil.writePairedDevices(ConnectActivity.this, "Right", rightPairedDevices);
                            }
                        }
                    } else if (bleDevice.connectStatus == 4 && bleDevice.deviceName.equals(displayLoadingDeviceName)) {
                        displayLoading = false;

                        if (bleDevice.deviceName.contains("-L")) {
                            autoConnectLeft = false;
                        } else if (bleDevice.deviceName.contains("-R")) {
                            autoConnectRight = false;
                        }
                        if (!BLEUtil.getInstance().isScanning()) {
                            mUIHandler.post(IOSLoadingDialog.instance::dismissDialog);
                        }
                    }
                } else {
                    // Devices that are neither paired nor at a nonzero status go to section 1.
                    entity = new BLEDeviceEntity(false);
                    entity.section = 1;
                    entity.deviceName = bleDevice.deviceName;
                    entity.mac = bleDevice.mac;
                    entity.connectStatus = bleDevice.connectStatus;
                    mOtherDevicesEntities.add(entity);
                }

                // 自动连接逻辑
                if (isPaired && bleDevice.connectStatus == 0 && bleDevice.deviceName.contains("-L") && autoConnectLeft) {
                    BLEUtil.getInstance().connectBLE(bleDevice.mac);
                    autoConnectLeft = false;
                }
                if (isPaired && bleDevice.connectStatus == 0 && bleDevice.deviceName.contains("-R") && autoConnectRight) {
                    BLEUtil.getInstance().connectBLE(bleDevice.mac);
                    autoConnectRight = false;
                }
            }

            // The adapter list is paired section then other section, and the refresh itself is
            // posted through mUIHandler.
            mDeviceList.clear();
            mDeviceList.addAll(mPairedDeviceEntities);
            mDeviceList.addAll(mOtherDevicesEntities);
            mUIHandler.post(() -> mAdapter.notifyDataSetChanged());
        }

        // Battery and read events are received but not used by this screen.
        @Override
        public void onBatteryChanged(String deviceName, int battery) {

        }

        @Override
        public void onReadChanged(String deviceName, byte[] value) {

        }
    };

}
