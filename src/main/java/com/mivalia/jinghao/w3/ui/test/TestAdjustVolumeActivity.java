/*
 * Shows the music stream volume on a circular dashboard and, once a Bluetooth headset is found,
 * raises that stream to its maximum before opening TestEarActivity. onCreate binds the views and
 * fetches the AudioManager, which onStart then uses to read the maximum and current volume and
 * draw the starting position. onStart registers a VolumeBroadcastReceiver and onStop unregisters
 * it, so the dashboard follows volume changes only while the screen is visible. The receiver reads
 * the activity's fields directly, so it relies on onCreate having set them before registration.
 */
package com.mivalia.jinghao.w3.ui.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.view.CircleDashboardView;

import me.forrest.commonlib.util.CommonUtil;

public class TestAdjustVolumeActivity extends BaseToolBarActivity {

    /**
     * Spelled out as literals because the framework broadcast and extra they name are not exposed
     * as public AudioManager constants.
     */
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private Button mBtnNext;
    private AudioManager mAudioManager;
    private int mMaxVolume;
    /**
     * Read only in onStart; the receiver never updates it, so the click handler compares against
     * the volume from when the screen last started.
     */
    private int mCurVolume;
    private CircleDashboardView mDashboardView;
    private VolumeBroadcastReceiver mVolumeBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_adjust_volume);
        initView();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mCurVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("Test", String.format("MUSIC Max=%d cur=%d", mMaxVolume, mCurVolume));
        // With a maximum of 15 and a current volume of 5, for example, the dashboard is drawn at a
        // third of its range.
        mDashboardView.setDegree(mCurVolume, mMaxVolume);

        registerReceiver();
        // Undoes the click handler's disable, so the button works again when the user returns from
        // the next screen.
        mBtnNext.setEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setText(R.string.exit);
        toolbarTitle.setText("");

        mDashboardView = findViewById(R.id.v_music_volume);
        mBtnNext = findViewById(R.id.btn_next_step);
        mBtnNext.setOnClickListener(v -> {
            if (!isBlueToothHeadsetConnected()) {
                CommonUtil.showToastLong(TestAdjustVolumeActivity.this, R.string.tips_connect_hearset);
                return;
            }
            // Flags of 0 change the volume without showing the system volume panel or playing a
            // sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0);
            mBtnNext.setEnabled(false);
            // At full volume there is no change to wait for; otherwise the 500 ms delay lets the
            // volume change and the receiver's dashboard update land before the next screen opens.
            if (mCurVolume == mMaxVolume) {
                Intent intent = new Intent(getApplicationContext(), TestEarActivity.class);
                startActivity(intent);
            } else {
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent(getApplicationContext(), TestEarActivity.class);
                    startActivity(intent);
                }, 500L);
            }
        });

    }

    /**
     * Static, with an explicit activity reference, so it can read the activity's private fields
     * while being constructed in registerReceiver.
     */
    static class VolumeBroadcastReceiver extends BroadcastReceiver {

        private TestAdjustVolumeActivity adjustVolumeActivity;

        public VolumeBroadcastReceiver(TestAdjustVolumeActivity adjustVolumeActivity) {
            this.adjustVolumeActivity = adjustVolumeActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default means broadcasts without a stream type are skipped, as are changes to
            // any stream other than music.
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())
                    && (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1)
                    == AudioManager.STREAM_MUSIC)) {
                // Reads the live volume from AudioManager rather than from the broadcast's extras.
                int curSystemVolume = adjustVolumeActivity.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                adjustVolumeActivity.mDashboardView.setDegree(curSystemVolume, adjustVolumeActivity.mMaxVolume);
            }
        }
    }

    public void registerReceiver() {
        mVolumeBroadcastReceiver = new VolumeBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        // Registered on the application context, so unregisterReceiver must use the same context
        // to find it.
        getApplicationContext().registerReceiver(mVolumeBroadcastReceiver, filter);
    }

    public void unregisterReceiver() {
        // The null check and the reset make repeated calls harmless; if unregistering throws, the
        // field keeps the receiver.
        if (mVolumeBroadcastReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mVolumeBroadcastReceiver);
                mVolumeBroadcastReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBlueToothHeadsetConnected() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int headsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);//可操控蓝牙设备，如带播放暂停功能的蓝牙耳。//
            // Connecting, connected and disconnecting all count as connected; only a fully
            // disconnected headset profile returns false.
            return headsetState != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception e) {
            // state unknown: treat as connected
        }

        return true;
    }
}
