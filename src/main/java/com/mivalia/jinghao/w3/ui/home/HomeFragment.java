/*
 * Shows the connection, battery and volume state of a left and a right earpiece and lets the user
 * pick one of four scene modes, either from a tab row or by paging a carousel. Device events
 * arrive through a BLE listener and through RxJava streams from BTProtocol.share. They set shared
 * fields, among them leftConnected, rightConnected, leftMac, rightMac, leftMode, rightMode,
 * connectedCnt and modeCnt, which both the UI handlers and a background HandlerThread read.
 * Commands for mode switch, volume and mode-and-volume read are written per earpiece MAC, mostly
 * from the work handler. The matching feedback stream then triggers a follow-up read and closes
 * the loading dialog. Earpieces are told apart only by "-L" or "-R" in their device names, and
 * onCreate must start the work thread before any switch or sync posts to it.
 */
package com.mivalia.jinghao.w3.ui.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.umeng.commonsdk.UMConfigure;
import com.mivalia.jinghao.w3.MyApplication;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.view.AgreementDialog;
import com.mivalia.jinghao.w3.view.BatteryView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.DensityUtil;
import me.forrest.commonlib.util.FileUtil;
import me.forrest.commonlib.util.PermissionUtil;
import me.forrest.commonlib.util.SPUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

/**
 * 蓝牙 回调
 * 1 更新在线设备
 * 2 获取模式
 * 3 获取电量
 * <p>
 * UI操作
 * 1 切换模式
 * 2 同步模式
 */
public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Identifies the Bluetooth permission request so that onRequestPermissionsResult can match its
     * answer.
     */
    private static final int REQUEST_CODE = 1;
    private HomeViewModel homeViewModel;

    // 用于更新左右耳连接状态
    private RelativeLayout layoutUnconnected;
    private LinearLayout layoutConnect;
    private ImageView ivLeftDevice;
    private ImageView ivRightDevice;
    private TextView tvLeftDevice;
    private TextView tvRightDevice;

    // 用于更新左右耳的电量
    private BatteryView batteryViewLeft;
    private BatteryView batteryViewRight;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;

    // 用于更新左右耳的音量
    private AppCompatSeekBar sbLeftVolume;
    private AppCompatSeekBar sbRightVolume;

    // 模式切换
    private ImageView ivTabCustom;
    private TextView tvTabCustom;
    private ImageView ivTabStandard;
    private TextView tvTabStandard;
    private ImageView ivTabDenoise;
    private TextView tvTabDenoise;
    private ImageView ivTabOutdoor;
    private TextView tvTabOutdoor;
    private ViewPager2 viewPager2;
    /**
     * Cleared only just before a page change that mirrors a mode the device reported, so that one
     * onPageSelected sends no switch command back; onPageSelected sets it to true again after each
     * call.
     */
    private boolean needModeChange = false;  //点击 标题栏切换模式时，需要切换  ViewPager 的 页面

    // 当连接上设备 且 返回模式后，readLeftBat 变量为 true，只在进入首页的时候刷新一次电量，之后接受设备的电量回调
    private boolean readLeftBat;
    /**
     * Both flags are cleared in onStop, so after each return to the screen the first mode report
     * from each side triggers one battery read for that side.
     */
    private boolean readRightBat;

    // BLE callback 使用
    private boolean leftConnected;
    private boolean rightConnected;
    /**
     * MACs of the connected earpieces, kept from the last update in which each side was connected;
     * every command to a side is written to this address.
     */
    private String leftMac;
    private String rightMac;
    private boolean visible;    // 页面是否可见，onPause 时为false
    /**
     * Sets owned by MyApplication and filled from stored files on the first start only;
     * isPairedDevice matches scanned devices against them by MAC.
     */
    private HashSet<BLEUtil.BLEDevice> leftPairedDevices;
    private HashSet<BLEUtil.BLEDevice> rightPairedDevices;
    /**
     * True while a side with stored devices still awaits its one automatic connection;
     * firstAutoConnect clears each flag when it connects that side.
     */
    private boolean firstConnectLeft;
    private boolean firstConnectRight;
    private MyApplication application;
    private SceneMode leftMode;
    private SceneMode rightMode;
    /**
     * Milliseconds that the mode-and-volume read in updateBLEDevice waits after a connection
     * change: 1000 from onStart and onResume, 2000 once auto-connect starts a connection, 3000
     * when a device reports status 5.
     */
    private int delay;
    private int connectedCnt; //连接上的耳机数量（0，1，2）
    /**
     * Counts type -111 mode reports since the last reset; the scene-mode handler compares it with
     * connectedCnt to tell when every connected side has answered.
     */
    private int modeCnt;
    /**
     * Subscription for the current switch or sync; each new switch or sync disposes the old one
     * first, so at most one of these feedback handlers is live.
     */
    private Disposable ctlFeedbackDisposable;
    private Disposable sceneModeDisposable, volumeFeedbackDisposable;
    private boolean firstStart = true;

    /**
     * Background thread for command writes, delayed reads and dialog dismissal; started in
     * onCreate and quit in onDestroy.
     */
    private HandlerThread mWorkThread = new HandlerThread("WorkThread");
    private Handler mWorkHandler;

    /**
     * Starts the work thread before anything can post to mWorkHandler, then registers the BLE
     * listener and subscribes to the protocol streams; these last for the whole fragment rather
     * than its view and are released in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);

        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        // BLE callback 注册
        BLEUtil.getInstance().addJHBleListener(mBLEListener);
        initRxListener();
    }

    // region 页面初始化

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]");

        homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.white_EC));

        ivTabCustom = root.findViewById(R.id.tab_icon_custom);
        tvTabCustom = root.findViewById(R.id.tab_text_custom);
        ivTabStandard = root.findViewById(R.id.tab_icon_standard);
        tvTabStandard = root.findViewById(R.id.tab_text_standard);
        ivTabDenoise = root.findViewById(R.id.tab_icon_denoise);
        tvTabDenoise = root.findViewById(R.id.tab_text_denoise);
        ivTabOutdoor = root.findViewById(R.id.tab_icon_outdoor);
        tvTabOutdoor = root.findViewById(R.id.tab_text_outdoor);

        viewPager2 = root.findViewById(R.id.vp2_mode);
        viewPager2.setAdapter(new VP2AdapterMode());

        // ViewPager2 keeps its pages in a RecyclerView as its first child, and side padding lets
        // the neighbouring pages show. Example: on a 1080 px wide screen where 236 dp comes to 708
        // px, the padding is (1080 - 708) / 2 = 186 px on each side.
        RecyclerView recyclerView = (RecyclerView) viewPager2.getChildAt(0);
        int padding = (DensityUtil.getScreenWidth(getContext()) - DensityUtil.dip2px(getContext(), 236)) / 2;
        recyclerView.setPadding(padding, 0, padding, 0);
        recyclerView.setClipToPadding(false);        //允许子元素绘制在padding区域内，露出相邻页面
        viewPager2.setPageTransformer(pageTransformer);

        initView(root);
        return root;
    }

    /**
     * Scales each page by its distance from the centre: position 0 keeps full size, position 0.1
     * gives 0.9, and any page 0.2 or further away is held at 0.8.
     */
    private final ViewPager2.PageTransformer pageTransformer = new ViewPager2.PageTransformer() {
        @Override
        public void transformPage(@NonNull View page, float position) {
            float scale = 1 - Math.abs(position);
            page.setScaleX(scale < 0.8f ? 0.8f : scale);
            page.setScaleY(scale < 0.8f ? 0.8f : scale);
        }
    };

    /**
     * Wires the tab row, the page callback, the connect entry points and both volume bars; it
     * needs the views found in onCreateView and runs once per view creation.
     */
    private void initView(View root) {
        Log.d(TAG, "[initView]");
        // 监听 标题栏模式切换
        root.findViewById(R.id.ll_tab_custom).setOnClickListener(v -> {
            // The tabs are only cleared here; the highlight comes from updateModeTab(position)
            // once the earpieces report the new mode.
            updateModeTab(-1);
            needModeChange = true;
            // Tapping the tab of the page already shown calls switchMode directly; for any other
            // page, setCurrentItem leads to onPageSelected, which sends the switch because
            // needModeChange is now true.
            if (viewPager2.getCurrentItem() == 0) {
                switchMode(0);
            } else {
                viewPager2.setCurrentItem(0);
            }
        });
        // Same pattern as the first tab, for page 1.
        root.findViewById(R.id.ll_tab_standard).setOnClickListener(v -> {
            updateModeTab(-1);
            needModeChange = true;
            if (viewPager2.getCurrentItem() == 1) {
                switchMode(1);
            } else {
                viewPager2.setCurrentItem(1);
            }
        });
        // Same pattern, for page 2.
        root.findViewById(R.id.ll_tab_denoise).setOnClickListener(v -> {
            updateModeTab(-1);
            needModeChange = true;
            if (viewPager2.getCurrentItem() == 2) {
                switchMode(2);
            } else {
                viewPager2.setCurrentItem(2);
            }
        });
        // Same pattern, for page 3.
        root.findViewById(R.id.ll_tab_outdoor).setOnClickListener(v -> {
            updateModeTab(-1);
            needModeChange = true;
            if (viewPager2.getCurrentItem() == 3) {
                switchMode(3);
            } else {
                viewPager2.setCurrentItem(3);
            }
        });

        // ViewPager 滚动时 更新标题栏
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "                  onPageSelected = " + position);
                super.onPageSelected(position);
                // Swipes and tab taps arrive here with needModeChange true and send a switch; a
                // page change that mirrors a device report arrives with it false and only re-arms
                // the flag.
                if (needModeChange) {
                    updateModeTab(-1);
                    switchMode(position);
                }
                needModeChange = true;
            }
        });

        // 选择【连接设备】对话框
        layoutUnconnected = root.findViewById(R.id.layout_unconnected);
        layoutConnect = root.findViewById(R.id.layout_connect);
        ivLeftDevice = root.findViewById(R.id.im_left_connect);
        ivRightDevice = root.findViewById(R.id.im_connect_right);
        tvLeftDevice = root.findViewById(R.id.tv_connect_left);
        tvRightDevice = root.findViewById(R.id.tv_connect_right);

        // The unconnected panel and both device icons all open ConnectActivity.
        layoutUnconnected.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ConnectActivity.class);
            startActivity(intent);
        });
        ivLeftDevice.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ConnectActivity.class);
            startActivity(intent);
        });
        ivRightDevice.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ConnectActivity.class);
            startActivity(intent);
        });

        //电量
        batteryViewLeft = root.findViewById(R.id.bv_left_bat);
        batteryViewRight = root.findViewById(R.id.bv_right_bat);
        tvBatteryLeft = root.findViewById(R.id.tv_left_bat);
        tvBatteryRight = root.findViewById(R.id.tv_right_bat);
        // Until a battery report arrives, each side shows 0% in the same text colour that
        // onBatteryChanged uses below 10%.
        batteryViewLeft.setBattery(0.00f);
        tvBatteryLeft.setText("0%");
        tvBatteryLeft.setTextColor(0xFFE22732);
        batteryViewRight.setBattery(0.00f);
        tvBatteryRight.setText("0%");
        tvBatteryRight.setTextColor(0xFFE22732);

        //音量
        sbLeftVolume = root.findViewById(R.id.sb_left_volume);
        sbRightVolume = root.findViewById(R.id.sb_right_volume);
        // The volume bars start disabled and dimmed; updateBLEDevice enables each side only while
        // that side is connected.
        sbLeftVolume.setEnabled(false);
        sbRightVolume.setEnabled(false);
        sbLeftVolume.setAlpha(0.4f);
        sbRightVolume.setAlpha(0.4f);
        sbLeftVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only between the start and end of a user drag, so progress set by the
            // scene-mode stream never reaches the page adapter.
            boolean touch = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (leftMode != null && touch) {
                    // The page index is the mode number minus one, so mode 2 maps to page 1; while
                    // dragging, the adapter gets the live value with true as the first argument.
                    int position = leftMode.getMd() - 1;
                    ((VP2AdapterMode) (viewPager2.getAdapter())).setProcess(true, position, seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only on release, as one command built from the whole current mode
                // with its new volume. mode is the leftMode object itself, so its stored volume
                // changes as well, and the page then gets the final value with false.
                if (leftMode == null) return;
                SceneMode mode = leftMode;
                int position = mode.getMd() - 1;
                mode.setVolume((byte) seekBar.getProgress());
                byte[] cmd = BTProtocol.share.buildCMD_CtlVC(mode);
                BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
                ((VP2AdapterMode) (viewPager2.getAdapter())).setProcess(false, position, seekBar.getProgress());
                touch = false;
            }
        });
        // Mirror of the left bar, writing to rightMac and using rightMode.
        sbRightVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean touch = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (rightMode != null && touch) {
                    int position = rightMode.getMd() - 1;
                    ((VP2AdapterMode) (viewPager2.getAdapter())).setProcess(true, position, seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (rightMode == null) return;
                SceneMode mode = rightMode;
                int position = mode.getMd() - 1;
                mode.setVolume((byte) seekBar.getProgress());
                byte[] cmd = BTProtocol.share.buildCMD_CtlVC(mode);
                BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
                ((VP2AdapterMode) (viewPager2.getAdapter())).setProcess(false, position, seekBar.getProgress());
                touch = false;
            }
        });
    }

    /**
     * Clears all four tabs, then highlights the tab at the given index. Any index outside 0 to 3,
     * such as the -1 used throughout this class, leaves all four unselected.
     */
    private void updateModeTab(int heightLightPosition) {
        ivTabCustom.setSelected(false);
        tvTabCustom.setSelected(false);
        ivTabStandard.setSelected(false);
        tvTabStandard.setSelected(false);
        ivTabDenoise.setSelected(false);
        tvTabDenoise.setSelected(false);
        ivTabOutdoor.setSelected(false);
        tvTabOutdoor.setSelected(false);
        if (heightLightPosition == 0) {
            ivTabCustom.setSelected(true);
            tvTabCustom.setSelected(true);
        } else if (heightLightPosition == 1) {
            ivTabStandard.setSelected(true);
            tvTabStandard.setSelected(true);
        } else if (heightLightPosition == 2) {
            ivTabDenoise.setSelected(true);
            tvTabDenoise.setSelected(true);
        } else if (heightLightPosition == 3) {
            ivTabOutdoor.setSelected(true);
            tvTabOutdoor.setSelected(true);
        }
    }

    /**
     * Shows the agreement dialog until it is accepted, then resets the per-start connection cache,
     * asks for permissions and asks for Bluetooth to be turned on; the later steps run on every
     * start, whether or not the dialog is showing.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "[onStart]");
        super.onStart();
        visible = true;

        boolean userAgreement = SPUtil.getInstance(getContext()).getBoolean("user_agreement", false);
        if (!userAgreement) {
            AgreementDialog dialog = new AgreementDialog(getContext(), R.layout.dialog_user_agreement, false);
            // Declining closes the activity; accepting stores the flag, so the dialog does not
            // come back, and only then initializes UMConfigure.
            dialog.setOnClickBottomListener(new AgreementDialog.OnClickBottomListener() {
                @Override
                public void onLeftBottomClick(Dialog dialog) {
                    dialog.dismiss();
                    getActivity().finish();
                }

                @Override
                public void onRightBottomClick(Dialog dialog) {
                    dialog.dismiss();
                    SPUtil.getInstance(getContext()).putBoolean("user_agreement", true);
                    // Umeng init
                    UMConfigure.init(getContext(), "YOUR_UMENG_APP_KEY", "tencent", 1, "");
                }

                // Positions 0 and 1 open the help page with one of two titles; any other position
                // opens it with no title extra.
                @Override
                public void onTextClick(Dialog dialog, int position) {
                    dialog.dismiss();
                    Intent intent = new Intent(getContext(), HelpIntroActivity.class);
                    if (position == 0) {
                        intent.putExtra("title", "服务协议");
                    } else if (position == 1) {
                        intent.putExtra("title", "隐私政策");
                    }
                    startActivity(intent);
                }
            });
            dialog.show();
        }
        // Clearing macStatusMap before asking for a fresh listener update makes isStatusChanged
        // report a change for the first device it sees, so the screen is rebuilt and the mode read
        // again.
        delay = 1000;
        macStatusMap.clear();
        BLEUtil.getInstance().updateListenerForBLEDevices();
        requestPermissions();
        openBT();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume]");
        super.onResume();
        visible = true;
        if (getActivity() == null) {
            return;
        }

        // 首次打开APP 首次到首页 读取上次配对或连接的耳机
        application = (MyApplication) (getActivity().getApplication());
        // The application-wide flag is cleared at once, so this block runs only the first time the
        // flag is found true, and later resumes skip it.
        if (application.getFirstStart()) {
            application.setFirstStart(false);
            leftPairedDevices = application.getLeftPairedDevices();
            rightPairedDevices = application.getRightPairedDevices();
            FileUtil.readPairedDevices(getContext(), "Left", leftPairedDevices);
            FileUtil.readPairedDevices(getContext(), "Right", rightPairedDevices);
            // Auto-connect is tried only for a side whose stored set holds at least one device.
            firstConnectLeft = leftPairedDevices.size() > 0;
            firstConnectRight = rightPairedDevices.size() > 0;
            if (firstConnectLeft || firstConnectRight) {
                delay = 1000;
                // 首次进入 自动扫描和连接
                BLEUtil.getInstance().scanLeDevice(true);
                // The scanning dialog is closed 10.5 s later by the work handler, whatever the
                // scan found; firstAutoConnect waits 9 s before it looks at the results.
                IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getParentFragmentManager(), getString(R.string.bt_scanning));
                mWorkHandler.postDelayed(() -> IOSLoadingDialog.instance.dismissDialog(),
                        10500L);
                firstAutoConnect();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause]");
        super.onPause();
        visible = false;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "[onStop]");
        super.onStop();
        // Clearing these makes the next mode report from each side request one battery read again.
        readLeftBat = false;
        readRightBat = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BLEUtil.getInstance().removeJHBLEListener(mBLEListener);
        // The subscriptions go with the listener, so no feedback reaches this fragment or its
        // work handler afterwards.
        sceneModeDisposable.dispose();
        volumeFeedbackDisposable.dispose();
        if (ctlFeedbackDisposable != null) {
            ctlFeedbackDisposable.dispose();
        }
        // quitSafely still runs messages that are already due and drops delayed ones, such as a
        // pending read or the dialog dismissal; join blocks until the thread has ended, and an
        // interrupt leaves both fields set.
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

    // endregion 页面初始化

    // region 权限申请

    private void requestPermissions() {
        // Location permissions are requested along with the Bluetooth ones; the request is made
        // only when hasPermissionsGranted returns false.
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        if (!PermissionUtil.hasPermissionsGranted(getActivity(), permissions)) {
            String why = getString(R.string.bluetooth_permission);
            PermissionUtil.requestPermission(this, permissions, REQUEST_CODE, why);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode + ",permissions.length=" + permissions.length);
        switch (requestCode) {
            case REQUEST_CODE:
                // Each denied permission shows a toast and finishes the activity.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        CommonUtil.showToastShort(getActivity(), "未授予蓝牙权限，程序无法正常使用！");
                        getActivity().finish();
                    }
                }
                break;
        }
    }

    private void openBT() {
        // Only when Bluetooth is off is the user sent to turn it on.
        if (!BLEUtil.getInstance().isEnableBT()) {
            BLEUtil.getInstance().jumpToEnableBT(getActivity());
        }
    }
    // endregion 权限申请

    // region ViewPager 切换模式/同步模式

    // 切换模式
    private void switchMode(int position) {
        // With neither side connected, the tap only changes the page: no command is sent and no
        // feedback is awaited.
        if (!leftConnected && !rightConnected) {
            return;
        }

        // The command is built and written on the work thread. Pages map in order to custom,
        // standard, denoise and outdoor, and any other index sends UNKNOWN.
        mWorkHandler.post(() -> {
            SceneMode curMode = SceneMode.UNKNOWN;
            if (position == 0) {
                curMode = SceneMode.CUSTOM;
            } else if (position == 1) {
                curMode = SceneMode.STANDARD;
            } else if (position == 2) {
                curMode = SceneMode.DENOISE;
            } else if (position == 3) {
                curMode = SceneMode.OUTDOOR;
            }

            // Any dialog already showing is closed before the switching dialog is shown.
            IOSLoadingDialog.instance.dismissDialog();
            IOSLoadingDialog.instance.showDialog(getParentFragmentManager(), getString(R.string.switching_mode));

            // The same command goes to each connected side.
            byte[] cmd = BTProtocol.share.buildCMD_CtlMode(curMode);
            if (leftConnected) {
                Log.d(TAG, "切换模式: 左耳 ");
                BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
            }
            if (rightConnected) {
                Log.d(TAG, "切换模式: 右耳 ");
                BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
            }
        });

        // modeCnt starts again from zero, so the -111 reports that follow the switch are counted
        // against connectedCnt from scratch.
        modeCnt = 0;
        // Disposing any earlier switch or sync subscription keeps only this switch's feedback
        // counter live.
        if (ctlFeedbackDisposable != null) {
            ctlFeedbackDisposable.dispose();
        }
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable
                .subscribe(new Consumer<String>() {
                    // Counts feedback from connected sides. When it reaches connectedCnt, for
                    // example 2 with both sides connected, the subscription ends and the dialog
                    // closes.
                    int ctlFeedbackCnt = 0;

                    @Override
                    public void accept(String result) throws Throwable {
                        mWorkHandler.post(() -> {
                            Log.d(TAG, "模式切换成功, 读取当前运行状态 (当前模式 和 各模式下的档位) " + result);
                            // After a confirmed switch, each side that answered is asked for its
                            // mode and volumes, with 0xFF as the argument.
                            byte[] cmd = BTProtocol.share.buildCMD_ReadModeVolume((byte) 0xFF);
                            // Feedback is a device name and a result separated by a comma; for
                            // example "X-L,true" splits into "X-L" and "true". The parsed result
                            // flag does not change what is sent.
                            String[] parts = result.split(",");
                            String deviceName = parts[0];
                            boolean success = Boolean.parseBoolean(parts[1]);
                            if (deviceName.contains("-L") && leftConnected) {
                                ctlFeedbackCnt++;
                                BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
                            } else if (deviceName.contains("-R") && rightConnected) {
                                ctlFeedbackCnt++;
                                BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
                            }
                            if (ctlFeedbackCnt == connectedCnt) {
                                ctlFeedbackDisposable.dispose();
                                ctlFeedbackDisposable = null;
                                getActivity().runOnUiThread(() -> IOSLoadingDialog.instance.dismissDialog());
                            }
                        });
                    }
                });
    }


    // 同步模式
    private void syncMode(int position, final String deviceName) {
        // deviceName here is the side to bring into line, passed as just "-L" or "-R"; the method
        // returns early when that side is not connected.
        if (deviceName.contains("-L") && !leftConnected) {
            return;
        }
        if (deviceName.contains("-R") && !rightConnected) {
            return;
        }

        mWorkHandler.post(() -> {
            SceneMode curMode = SceneMode.UNKNOWN;
            if (position == 0) {
                curMode = SceneMode.CUSTOM;
            } else if (position == 1) {
                curMode = SceneMode.STANDARD;
            } else if (position == 2) {
                curMode = SceneMode.DENOISE;
            } else if (position == 3) {
                curMode = SceneMode.OUTDOOR;
            }

            IOSLoadingDialog.instance.dismissDialog();
            IOSLoadingDialog.instance.showDialog(getParentFragmentManager(), getString(R.string.switching_mode));

            byte[] cmd = BTProtocol.share.buildCMD_CtlMode(curMode);
            if (deviceName.contains("-L")) {
                Log.d(TAG, "同步模式: 左耳 ");
                BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
            } else if (deviceName.contains("-R")) {
                Log.d(TAG, "同步模式: 右耳 ");
                BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
            }
        });

        // Unlike switchMode, modeCnt is lowered by one instead of reset. When the synced side next
        // reports type -111 the count rises back to its earlier value, so the check against
        // connectedCnt can still match.
        modeCnt--;
        if (ctlFeedbackDisposable != null) {
            ctlFeedbackDisposable.dispose();
        }
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Throwable {
                        // Disposed at once, so a second feedback queues no second run, and a
                        // later switch's subscription is never the one disposed here.
                        ctlFeedbackDisposable.dispose();
                        ctlFeedbackDisposable = null;
                        // Only the side named in the feedback is read again, and the dialog closes
                        // after the first feedback.
                        mWorkHandler.post(() -> {
                            Log.d(TAG, "模式同步成功, 读取当前运行状态 (当前模式 和 各模式下的档位) " + result);
                            byte[] cmd = BTProtocol.share.buildCMD_ReadModeVolume((byte) 0xFF);
                            String[] parts = result.split(",");
                            String deviceName = parts[0];
                            boolean success = Boolean.parseBoolean(parts[1]);
                            if (deviceName.contains("-L") && leftConnected) {
                                BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
                            } else if (deviceName.contains("-R") && rightConnected) {
                                BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
                            }
                            IOSLoadingDialog.instance.dismissDialog();
                        });
                    }
                });
    }

    // endregion  ViewPager 切换模式/同步模式

    // region BLE回调

    private final BLEUtil.JHBLEListener mBLEListener = new BLEUtil.JHBLEListener() {
        // The pending delayed read. A new connection change cancels the old one, so only the
        // latest read is sent.
        private Runnable readRunnable;

        @Override
        public void updateBLEDevice(List<BLEUtil.BLEDevice> devices) {
            // Updates are ignored while the fragment is paused, and also when isStatusChanged
            // finds no change, so the flags and UI are not rebuilt on every scan result.
            if (!visible) return;
            Log.d(TAG, "callback --> updateBLEDevice size=" + devices.size());

            boolean statusChanged = isStatusChanged(devices);
            Log.d(TAG, "statusChanged = " + statusChanged);
            if (!statusChanged) {
                return;
            }

            // All connection flags, modes and counters are rebuilt from this list alone; a side
            // missing from the list counts as disconnected.
            leftConnected = false;
            rightConnected = false;
            leftMode = null;    // 连接上，则返回模式；断开，模式 归0
            rightMode = null;
            connectedCnt = 0;
            modeCnt = 0;
            for (BLEUtil.BLEDevice device : devices) {
                Log.d(TAG, "       device " + device.toString());
                // Step1 记录左右耳的连接状态（connectStatus 4 表示已连接）
                if (device.deviceName.contains("-L")
                        && device.connectStatus == 4) {
                    leftConnected = true;
                    leftMac = device.mac;
                    connectedCnt++;
                } else if (device.deviceName.contains("-R")
                        && device.connectStatus == 4) {
                    rightConnected = true;
                    rightMac = device.mac;
                    connectedCnt++;
                }
            }

            if (getActivity() == null) {
                return;
            }

            // Step2 根据左右耳是否已连接，更新【连接设备】对话框
            getActivity().runOnUiThread(() -> {
                // Battery views are shown for both sides when either side is connected; the
                // per-side blocks below then hide the percentage text of a side that is not
                // connected.
                if (!leftConnected && !rightConnected) {
                    layoutUnconnected.setVisibility(View.VISIBLE);
                    layoutConnect.setVisibility(View.INVISIBLE);
                    batteryViewLeft.setVisibility(View.INVISIBLE);
                    tvBatteryLeft.setVisibility(View.INVISIBLE);
                    batteryViewRight.setVisibility(View.INVISIBLE);
                    tvBatteryRight.setVisibility(View.INVISIBLE);
                } else {
                    layoutUnconnected.setVisibility(View.INVISIBLE);
                    layoutConnect.setVisibility(View.VISIBLE);
                    batteryViewLeft.setVisibility(View.VISIBLE);
                    tvBatteryLeft.setVisibility(View.VISIBLE);
                    batteryViewRight.setVisibility(View.VISIBLE);
                    tvBatteryRight.setVisibility(View.VISIBLE);
                }

                ivLeftDevice.setSelected(leftConnected);
                ivRightDevice.setSelected(rightConnected);
                tvLeftDevice.setSelected(leftConnected);
                tvRightDevice.setSelected(rightConnected);
                sbLeftVolume.setEnabled(leftConnected);
                sbRightVolume.setEnabled(rightConnected);
                // The tabs stay cleared until the next mode report highlights one.
                updateModeTab(-1);

                if (leftConnected) {    // update UI
                    tvLeftDevice.setText(R.string.connected_L);
                    sbLeftVolume.setAlpha(1.0f);
                    tvBatteryLeft.setVisibility(View.VISIBLE);
                } else {
                    // A disconnected side is reset to 0% with the low-battery colour, so old
                    // values do not remain on screen.
                    tvLeftDevice.setText(R.string.to_connect_L);
                    sbLeftVolume.setAlpha(0.4f);
                    batteryViewLeft.setBattery(0.00f);
                    tvBatteryLeft.setText("0%");
                    tvBatteryLeft.setTextColor(0xFFE22732);
                    tvBatteryLeft.setVisibility(View.INVISIBLE);
                }
                if (rightConnected) { // update UI
                    tvRightDevice.setText(R.string.connected_R);
                    sbRightVolume.setAlpha(1.0f);
                    tvBatteryRight.setVisibility(View.VISIBLE);
                } else {
                    tvRightDevice.setText(R.string.to_connect_R);
                    sbRightVolume.setAlpha(0.4f);
                    batteryViewRight.setBattery(0.00f);
                    tvBatteryRight.setText("0%");
                    tvBatteryRight.setTextColor(0xFFE22732);
                    tvBatteryRight.setVisibility(View.INVISIBLE);
                }
            });

            /**
             * Step3 查询左右耳的模式及档位
             */
            if (connectedCnt > 0) {
                // A dialog with no text is shown while the read is pending; the scene-mode handler
                // closes it once every side has answered, and a failed write closes it here.
                IOSLoadingDialog.instance.dismissDialog();
                IOSLoadingDialog.instance.setOnTouchOutside(true)
                        .showDialog(getParentFragmentManager(), "");

                // Delay example: after firstAutoConnect connects a paired side, delay is 2000, so
                // the read is sent 2 s after this update; a status 5 seen in isStatusChanged makes
                // it 3 s.
                if (readRunnable != null) mWorkHandler.removeCallbacks(readRunnable);
                readRunnable = () -> {
                    byte[] cmd = BTProtocol.share.buildCMD_ReadModeVolume((byte) 0xFF);
                    if (leftConnected) {
                        Log.d(TAG, "读取 左耳 当前模式 及 档位");
                        boolean sendResult = BLEUtil.getInstance().writeCharacteristic(leftMac, cmd);
                        if (!sendResult) {
                            IOSLoadingDialog.instance.dismissDialog();
                        }
                    }
                    if (rightConnected) {
                        Log.d(TAG, "读取 右耳 当前模式 及 档位");
                        boolean sendResult = BLEUtil.getInstance().writeCharacteristic(rightMac, cmd);
                        if (!sendResult) {
                            IOSLoadingDialog.instance.dismissDialog();
                        }
                    }
                };
                mWorkHandler.postDelayed(readRunnable, delay);
            }
        }

        @Override
        public void onBatteryChanged(String deviceName, int battery) {
            // Text colour falls in three bands: below 10, from 10 to 29, and 30 and up. For
            // example, battery 25 shows "25%" in the middle colour with a fill of 0.25.
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                if (deviceName.contains("-L")) {
                    batteryViewLeft.setBattery(battery / 100f);
                    tvBatteryLeft.setText(battery + "%");
                    if (battery < 10) {
                        tvBatteryLeft.setTextColor(0xFFE22732);
                    } else if (battery < 30) {
                        tvBatteryLeft.setTextColor(0xFFF06D06);
                    } else {
                        tvBatteryLeft.setTextColor(0xFF16DC8F);
                    }
                } else if (deviceName.contains("-R")) {
                    batteryViewRight.setBattery(battery / 100f);
                    tvBatteryRight.setText(battery + "%");
                    if (battery < 10) {
                        tvBatteryRight.setTextColor(0xFFE22732);
                    } else if (battery < 30) {
                        tvBatteryRight.setTextColor(0xFFF06D06);
                    } else {
                        tvBatteryRight.setTextColor(0xFF16DC8F);
                    }
                }
            });

        }

        // Left empty: this screen takes device data from the battery callback and the BTProtocol
        // streams instead.
        @Override
        public void onReadChanged(String deviceName, byte[] value) {

        }

    };

    /**
     * Last known connectStatus for each MAC, filled and compared by isStatusChanged and cleared in
     * onStart; the capacity of 5 is only a sizing hint.
     */
    private final HashMap<String, Integer> macStatusMap = new HashMap<>(5);


    // endregion BLE回调

    // region 蓝牙Rx 回调

    private void initRxListener() {
        // 获取模式
        sceneModeDisposable = BTProtocol.share.sceneModeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SceneMode>() {
                    // Runs on the main thread because of observeOn, so it updates the seek bars
                    // and the pager directly; reports are dropped while the fragment is paused.
                    @Override
                    public void accept(SceneMode sceneMode) throws Throwable {
                        Log.d(TAG, "获取模式成功 " + sceneMode);
                        if (!visible) return;

                        /**
                         * 1 读当前模式(onResume 时被动读)
                         * 2 切换模式 点击事件
                         * 3 同步模式 点击事件
                         */
                        if (sceneMode.getDeviceName().contains("-L")) {
                            // Only type -111 reports count toward modeCnt; reports of other types
                            // still update the stored mode and the volume bar.
                            if (sceneMode.getType() == -111) {
                                modeCnt++;
                            }
                            leftMode = sceneMode;
                            // This progress change does not reach the page adapter, because touch
                            // is false outside a drag.
                            sbLeftVolume.setProgress(leftMode.getVolume());
                            // The first report from each side since the flag was cleared triggers
                            // one battery read for that side.
                            if (!readLeftBat) {
                                readLeftBat = true;
                                BLEUtil.getInstance().readBatValue(leftMac);
                            }
                        } else if (sceneMode.getDeviceName().contains("-R")) {
                            if (sceneMode.getType() == -111) {
                                modeCnt++;
                            }
                            rightMode = sceneMode;
                            sbRightVolume.setProgress(rightMode.getVolume());
                            if (!readRightBat) {
                                readRightBat = true;
                                BLEUtil.getInstance().readBatValue(rightMac);
                            }
                        }

                        if (sceneMode.getType() == -111) {
                            // When both sides are connected and have both reported, and leftMode
                            // and rightMode are different objects by reference, a toast is shown
                            // and the pager is left alone.
                            if (modeCnt == connectedCnt && modeCnt == 2 && leftMode != rightMode) {
                                IOSLoadingDialog.instance.dismiss();
                                CommonUtil.showToast(getActivity(), getString(R.string.mode_not_same));
                            } else if (modeCnt == connectedCnt) {
                                // Once every connected side has reported, the pager and tabs
                                // follow this report, with needModeChange cleared so
                                // onPageSelected does not send the mode straight back; for
                                // example, a report of mode 3 gives position 2.
                                IOSLoadingDialog.instance.dismiss();
                                int position = sceneMode.getMd() - 1;
                                if (viewPager2.getCurrentItem() != position) {
                                    needModeChange = false;
                                    viewPager2.setCurrentItem(position);
                                }
                                updateModeTab(position);
                            }
                        }
                        // 模式同步 逻辑
                        else if (sceneMode.getType() == -97) {
                            if (connectedCnt == 2 && leftMode != rightMode) {
                                if (sceneMode.getDeviceName().contains("-L")) {
                                    syncMode(sceneMode.getMd() - 1, "-R");
                                } else if (sceneMode.getDeviceName().contains("-R")) {
                                    syncMode(sceneMode.getMd() - 1, "-L");
                                }
                            } else if (connectedCnt == 1) {
                                int position = sceneMode.getMd() - 1;
                                if (viewPager2.getCurrentItem() != position) {
                                    needModeChange = false;
                                    viewPager2.setCurrentItem(position);
                                }
                                updateModeTab(position);
                            }
                        }
                    }
                });

        // 获取音量设置状态
        volumeFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable
                .subscribe(result -> Log.d(TAG, "获取音量设置状态 " + result));
    }
    // endregion 蓝牙Rx 回调

    // region 首次自动连接

    private void firstAutoConnect() {
        // Runs on a plain thread so the waits do not block the UI: 9 s for the scan started in
        // onResume, then 100 ms polls until scanning stops, then one pass over the devices found.
        new Thread() {
            @Override
            public void run() {
                CommonUtil.sleep(9000L);
                while (BLEUtil.getInstance().isScanning()) {
                    CommonUtil.sleep(100L);
                }
                for (BLEUtil.BLEDevice device : BLEUtil.getInstance().getBLEDevices()) {
                    Log.d(TAG, "firstAutoConnect : " + device.toString());
                    // A device qualifies when its side still awaits auto-connect, its MAC is in
                    // that side's stored set and its connectStatus is 0; each side connects at
                    // most once, because its flag is cleared on connecting.
                    boolean pairedLeft = firstConnectLeft && isPairedDevice(device) && device.deviceName.contains("-L") &&
                            device.connectStatus == 0;
                    boolean pairedRight = firstConnectRight && isPairedDevice(device) && device.deviceName.contains("-R") &&
                            device.connectStatus == 0;

                    if (pairedLeft) {
                        // Raising delay to 2000 gives the new connection more time before
                        // updateBLEDevice sends its read.
                        delay = 2000;
                        firstConnectLeft = false;
                        BLEUtil.getInstance().connectBLE(device.mac);
                    } else if (pairedRight) {
                        delay = 2000;
                        firstConnectRight = false;
                        BLEUtil.getInstance().connectBLE(device.mac);
                    }
                }
            }
        }.start();
    }

    /**
     * Matches by MAC within the set for the side tagged in the device name; a name carrying
     * neither tag returns false.
     */
    private boolean isPairedDevice(BLEUtil.BLEDevice device) {
        if (device.deviceName.contains("-L")) {
            for (BLEUtil.BLEDevice pairedDevice : leftPairedDevices) {
                if (pairedDevice.mac.equals(device.mac)) {
                    return true;
                }
            }
        }
        if (device.deviceName.contains("-R")) {
            for (BLEUtil.BLEDevice pairedDevice : rightPairedDevices) {
                if (pairedDevice.mac.equals(device.mac)) {
                    return true;
                }
            }
        }
        return false;
    }
    // endregion 首次自动连接

    /**
     * 检查耳机状态是否改变
     *
     * @param currDeviceList 当前BLEDevice列表
     * @return 连接状态改变 或者 重连需要发送读模式&档位 指令
     */
    private boolean isStatusChanged(List<BLEUtil.BLEDevice> currDeviceList) {
        // An empty list never counts as a change, so updateBLEDevice does not reset the UI when a
        // scan returns nothing.
        if (currDeviceList.size() == 0) return false;

        int cnt = 0;
        for (BLEUtil.BLEDevice device : currDeviceList) {
            // The first device with an unknown MAC makes the method return true at once, so
            // devices after it in the list are neither checked nor recorded until the next update.
            Integer oldStatus = macStatusMap.get(device.mac);
            if (oldStatus == null) {
                macStatusMap.put(device.mac, device.connectStatus);
                return true;
            }

            // Status 5 is neither compared nor stored; it only sets delay to 3000, which the next
            // scheduled read uses.
            if (device.connectStatus == 5) {    // 重连 需要发送读模式&档位 指令
                delay = 3000;
                continue;
            }

            // Only a difference of exactly 4 counts, as in 0 to 4 or 4 to 0; other steps, such as
            // 0 to 1, are neither counted nor stored, so the stored status stays 0.
            int diff = Math.abs(device.connectStatus - oldStatus);
            if (diff == 4) {  // 从 【未连接】变为 【已连接】，或者 从【已连接】变为【未连接】
                Log.d(TAG, device.deviceName + " newStatus=" + device.connectStatus + " oldStatus=" + oldStatus);
                macStatusMap.put(device.mac, device.connectStatus);
                cnt++;
            }
        }
        return cnt > 0;
    }

}
