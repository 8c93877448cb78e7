/*
 * Lets the user pick one of four directional modes on a swipeable pager and writes it to the
 * connected left and right devices. configure finds connected devices whose names contain "-L" or
 * "-R", subscribes to three BTProtocol feedback streams and sends each device a read-mode-file
 * command for the DENOISE scene. Each mode-file reply gets the current directionalMode applied and
 * is written back. Each successful write triggers a command that switches the device to DENOISE.
 * Successful switch replies are counted, and when the count matches the number of connected
 * devices the loading dialog closes. The subscriptions are replaced on every configure and
 * disposed in onDestroy.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.DirectionAdapter;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;

import io.reactivex.rxjava3.disposables.Disposable;

import me.forrest.commonlib.jh.BTProtocol;
import me.forrest.commonlib.jh.SceneMode;
import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.view.IOSLoadingDialog;

/*
 * Directional activity: set the directional mode
 */
public class DirectionActivity extends BaseToolBarActivity {
    private static final String TAG = DirectionActivity.class.getSimpleName();

    /**
     * Page indicator dots, one per pager page; selectPoint highlights one of them.
     */
    private ImageView ivPoint0, ivPoint1, ivPoint2, ivPoint3;
    private ViewPager2 viewPager2;

    /**
     * Gates every feedback handler. It is set in onResume and cleared in onPause, so replies that
     * arrive while paused are dropped.
     */
    private boolean visible;
    /**
     * MACs captured by configure; the feedback handlers use them to send each device its next
     * command.
     */
    private String leftDeviceMac;
    private String rightDeviceMac;
    private boolean leftConnected, rightConnected;
    /**
     * connectedCnt is the number of devices matched in configure; settingCnt counts successful
     * mode-switch replies, and configuring is complete when the two are equal.
     */
    private int connectedCnt, settingCnt;

    private Disposable modeFileDisposable; // modeFileContent subscription
    private Disposable writeFeedbackDisposable; // writeFeedback subscription
    private Disposable ctlFeedbackDisposable; // ctlFeedback subscription
    private BTProtocol.ModeFileContent leftModeFileContent;  // left device
    private BTProtocol.ModeFileContent rightModeFileContent; // right device
    /**
     * Set only by onPageSelected and read when a mode-file reply arrives, so the mode applied is
     * whichever page is selected at that moment.
     */
    private BTProtocol.DirectionalMode directionalMode;

    // scale pages down towards the sides, minimum 0.8
    private final ViewPager2.PageTransformer pageTransformer = new ViewPager2.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            // The centred page (position 0) keeps scale 1, and position 0.1 gives 0.9. Position
            // 0.5 gives 0.5, which is clamped up to 0.8, so side pages never shrink below 80%.
            final float v = 1 - Math.abs(position);
            float scale = v < 0.8f ? 0.8f : v;
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Disposing here stops the shared BTProtocol streams from calling into this activity after
        // it is destroyed.
        uninitRxListener();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.directional);

        // pager point
        ivPoint0 = findViewById(R.id.iv_point0);
        ivPoint1 = findViewById(R.id.iv_point1);
        ivPoint2 = findViewById(R.id.iv_point2);
        ivPoint3 = findViewById(R.id.iv_point3);

        // adapter
        viewPager2 = findViewById(R.id.vp2_directional);
        viewPager2.setAdapter(new DirectionAdapter());
        final RecyclerView recyclerView = (RecyclerView) viewPager2.getChildAt(0);
        // small transform effect
        viewPager2.setPageTransformer(pageTransformer);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "position = " + position);
                selectPoint(position);
                if (position == 0) {
                    directionalMode = BTProtocol.DirectionalMode.normal;
                } else if (position == 1) {
                    directionalMode = BTProtocol.DirectionalMode.TV;
                } else if (position == 2) {
                    directionalMode = BTProtocol.DirectionalMode.meeting;
                } else if (position == 3) {
                    directionalMode = BTProtocol.DirectionalMode.face_to_face;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // configure button
        findViewById(R.id.btn_configure).setOnClickListener(v -> configure());

        TextView tvNeedHelp = findViewById(R.id.tv_need_help);
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // underline
        tvNeedHelp.getPaint().setAntiAlias(true); // antialias
        tvNeedHelp.setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.enhancement_introduction));
            intent.putExtra("jumpFlag", "/Enhancement.html#Directional");
            startActivity(intent);
        });
    }

    /**
     * Clears all four dots first, so exactly one is highlighted for positions 0 to 3 and none for
     * any other value.
     */
    private void selectPoint(int position) {
        ivPoint0.setSelected(false);
        ivPoint1.setSelected(false);
        ivPoint2.setSelected(false);
        ivPoint3.setSelected(false);
        if (position == 0) {
            ivPoint0.setSelected(true);
        } else if (position == 1) {
            ivPoint1.setSelected(true);
        } else if (position == 2) {
            ivPoint2.setSelected(true);
        } else if (position == 3) {
            ivPoint3.setSelected(true);
        }
    }

    /**
     * Resets the per-run counters and flags before scanning, so leftover results from an earlier
     * run cannot complete this one.
     */
    private void configure() {
        leftConnected = false;
        rightConnected = false;
        connectedCnt = 0;
        settingCnt = 0;
        for (BLEUtil.BLEDevice device : BLEUtil.getInstance().getBLEDevices()) {
            // A device counts only when its connectStatus is 4. Because of the else-if, a name
            // containing both "-L" and "-R" is treated as left. Each match adds one to
            // connectedCnt.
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
        // Returns before the dialog is shown or any listener is registered.
        if (!leftConnected && !rightConnected) {
            CommonUtil.showToastShort(DirectionActivity.this, getString(R.string.no_devices_connected));
            return;
        }
        IOSLoadingDialog.instance.setOnTouchOutside(false).showDialog(getSupportFragmentManager(), "");

        // Dropping the old subscriptions first keeps repeated taps from stacking duplicate
        // handlers. Subscribing before the read commands go out means a listener is already in
        // place when the replies come back.
        uninitRxListener();
        initRxListener();
        if (leftConnected) {
            Log.d(TAG, "G.SoundBuds-L 获取模式文件");
            final byte[] cmd = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.DENOISE);
            BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, cmd);
        }
        if (rightConnected) {
            Log.d(TAG, "G.SoundBuds-R 获取模式文件");
            final byte[] cmd = BTProtocol.share.buildCMD_ReadModeFile(SceneMode.DENOISE);
            BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, cmd);
        }
    }

    private void initRxListener() {
        leftModeFileContent = null;
        rightModeFileContent = null;
        // Routes each reply by the "-L"/"-R" suffix in the device name. It stores the content,
        // rewrites it for the selected directional mode and writes it back to the same device
        // under the DENOISE scene.
        modeFileDisposable = BTProtocol.share.modeFileContentObservable.subscribe(modeFileContent -> {
            if (!visible) return;
            if (modeFileContent.mode.getDeviceName().contains("-L")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功 " + "写入新的PG参数，并切换至降噪模式");
                leftModeFileContent = modeFileContent;
                leftModeFileContent.directionalMode_to_PG(directionalMode);
                Log.d(TAG, "leftModeFile: " + leftModeFileContent.toString());

                final byte[] cmd = BTProtocol.share.buildCMD_WriteModeFile(leftModeFileContent, SceneMode.DENOISE);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, cmd);
            } else if (modeFileContent.mode.getDeviceName().contains("-R")) {
                Log.d(TAG, modeFileContent.mode.getDeviceName() + " 获取模式文件成功 " + "写入新的EQ参数，并切换至降噪模式");
                rightModeFileContent = modeFileContent;
                rightModeFileContent.directionalMode_to_PG(directionalMode);
                Log.d(TAG, "rightModeFileContent:" + rightModeFileContent.toString());

                final byte[] cmd = BTProtocol.share.buildCMD_WriteModeFile(rightModeFileContent, SceneMode.DENOISE);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, cmd);
            }
        });

        // Replies are "deviceName,boolean" strings. Boolean.parseBoolean is true only for "true",
        // ignoring case, so any other text counts as a failure. A failure calls configureFailed
        // and sends nothing more to that device. Success sends the switch-to-DENOISE control
        // command.
        writeFeedbackDisposable = BTProtocol.share.writeFeedbackObservable.subscribe(result -> {
            if (!visible) return;
            final String[] split = result.split(",");
            final String deviceName = split[0];
            final boolean ok = Boolean.parseBoolean(split[1]);
            if (!ok) configureFailed();
            if (deviceName.contains("-L") && ok) {
                Log.d(TAG, deviceName + " 写模式文件成功，切换到降噪模式");
                final byte[] cmd = BTProtocol.share.buildCMD_CtlMode(SceneMode.DENOISE);
                BLEUtil.getInstance().writeCharacteristic(leftDeviceMac, cmd);
            } else if (deviceName.contains("-R") && ok) {
                Log.d(TAG, deviceName + " 写模式文件成功，切换到降噪模式");
                final byte[] cmd = BTProtocol.share.buildCMD_CtlMode(SceneMode.DENOISE);
                BLEUtil.getInstance().writeCharacteristic(rightDeviceMac, cmd);
            }
        });

        // Only successful switches increment settingCnt, but the completion check runs after every
        // reply. With both sides connected, connectedCnt is 2, so the dialog closes and the toast
        // shows after the second success. A failed side keeps the count below 2.
        ctlFeedbackDisposable = BTProtocol.share.ctlFeedbackObservable.subscribe(result -> {
            if (!visible) return;
            final String[] split = result.split(",");
            final String deviceName = split[0];
            final boolean ok = Boolean.parseBoolean(split[1]);
            if (!ok) configureFailed();
            if (deviceName.contains("-L") && ok) {
                settingCnt++;
                Log.d(TAG, deviceName + " 切换模式成功");
            } else if (deviceName.contains("-R") && ok) {
                settingCnt++;
                Log.d(TAG, deviceName + " 切换模式成功");
            }
            if (settingCnt == connectedCnt) {
                IOSLoadingDialog.instance.dismissDialog();
                CommonUtil.showToastShort(this, R.string.configure_ok);
            }
        });
    }

    /**
     * Disposes each stream and nulls the field, so calling this twice, as configure and onDestroy
     * may, is harmless.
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
