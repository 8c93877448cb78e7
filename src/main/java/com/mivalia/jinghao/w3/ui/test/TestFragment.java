/*
 * Measures ambient noise through MeasureNoiseUtil and shows it as a needle angle and a dB reading,
 * enabling the step to TestAdjustVolumeActivity only while the level is 50 dB or lower. Recording
 * follows visibility: onStart checks the microphone permission and either starts recording or
 * requests it, onRequestPermissionsResult starts it once granted, and onStop stops it. The
 * MeasureNoiseUtil instance lives as long as the fragment, while each view built in onCreateView
 * subscribes to its dbObservable in initView until onDestroyView disposes that subscription.
 */
package com.mivalia.jinghao.w3.ui.test;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.me.HelpIntroActivity;
import com.mivalia.jinghao.w3.util.MeasureNoiseUtil;
import com.mivalia.jinghao.w3.view.DashboardView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import me.forrest.commonlib.util.CommonUtil;
import me.forrest.commonlib.util.PermissionUtil;

public class TestFragment extends Fragment {
    /**
     * Tags the microphone request so onRequestPermissionsResult can tell its answer from any other
     * request.
     */
    private static final int REQUEST_CODE = 2;

    private static final String TAG = TestFragment.class.getSimpleName();

    private DashboardViewModel dashboardViewModel;
    private DashboardView dashboardView;
    private TextView tvdb;
    private TextView tvEnvNotice;
    private Button btnNext;
    private MeasureNoiseUtil measureNoiseUtil;
    private Disposable dbDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        // Created once per fragment, not per view, so recording state and the observable survive
        // view recreation.
        measureNoiseUtil = new MeasureNoiseUtil(getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]");
        dashboardViewModel =
                new ViewModelProvider(this).get(DashboardViewModel.class);
        View root = inflater.inflate(R.layout.fragment_test, container, false);
        // Recolors the status bar of the whole host activity, not just this fragment's area.
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.white_EC));
        initView(root);
        return root;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "[onStart]");
        super.onStart();
        // Runs on every start, so a permission granted from system settings while the screen was
        // hidden is picked up on return.
        requestPermissions();
    }

    private void requestPermissions() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        if (!PermissionUtil.hasPermissionsGranted(getActivity(), permissions)) {
            PermissionUtil.requestPermission(this, permissions, REQUEST_CODE, getString(R.string.mic_permission));
        } else {
            measureNoiseUtil.startRecord();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause]");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "[onStop]");
        super.onStop();
        // Pairs with the start in requestPermissions or onRequestPermissionsResult, so no
        // recording runs while the fragment is stopped.
        measureNoiseUtil.stopRecord();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view subscribes again; this one's views are let go.
        dbDisposable.dispose();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy]");
        super.onDestroy();
    }

    private void initView(View root) {
        dashboardView = root.findViewById(R.id.v_dashboard);
        tvdb = root.findViewById(R.id.tv_db);
        tvEnvNotice = root.findViewById(R.id.tv_env_notice);
        btnNext = root.findViewById(R.id.btn_next_step);

        // observeOn moves each reading to the main thread, so the view updates below are safe
        // whichever thread the measurement emits on.
        dbDisposable = measureNoiseUtil.dbObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(db -> {
                    // Clamping to 20–90 keeps the needle on the dial; a 95 dB reading shows as 90
                    // and the button logic also sees 90.
                    if (db > 90) {
                        db = 90.0;
                    } else if (db < 20) {
                        db = 20.0;
                    }

                    // Worked example: 35 dB gives (15 / 70) × 180 − 90 ≈ −51.4°, 55 dB gives 0°
                    // and 90 dB gives 90°.
                    float degree = (float) ((db - 20) / 70 * 180.0) - 90f; // 20~90dB -> -90~90
                    dashboardView.setDegree(degree);
                    // intValue truncates, so 45.7 dB is shown as "45dB".
                    tvdb.setText(db.intValue() + "dB");
                    // Exactly 50 dB counts as quiet; anything above disables the next step until a
                    // later reading drops back.
                    if (db > 50) {
                        tvEnvNotice.setText(R.string.env_notice_noisy);
                        btnNext.setEnabled(false);
                    } else {
                        tvEnvNotice.setText(R.string.env_notice_quiet);
                        btnNext.setEnabled(true);
                    }
                });

        btnNext.setOnClickListener(v ->
                startActivity(new Intent(getContext(), TestAdjustVolumeActivity.class)));

        TextView tvNeedHelp = root.findViewById(R.id.tv_need_help);
        // setFlags replaces every paint flag with underline alone, which clears anti-aliasing, so
        // the next line sets it again.
        tvNeedHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNeedHelp.getPaint().setAntiAlias(true);//抗锯齿
        tvNeedHelp.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), HelpIntroActivity.class);
            intent.putExtra("title", getString(R.string.test_introduction));
            // Both extras are read by HelpIntroActivity under these exact keys, so renaming them
            // here breaks that screen.
            intent.putExtra("jumpFlag", "/Testing.html");
            startActivity(intent);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode + ", permissions.length=" + permissions.length);
        // Answers carrying other request codes are ignored and never start recording.
        if (requestCode == REQUEST_CODE) {
            // Recording starts only if every requested permission was granted; the first denial
            // shows a toast and stops. Empty results mean the request was cancelled.
            if (grantResults.length == 0) return;
            // Walks permissions and grantResults in step, index by index.
            for(int i=0;i<permissions.length;i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    CommonUtil.showToastLong(requireActivity(), getString(R.string.tips_mic_permission));
                    return;
                }
            }
            // Reached only when every requested permission came back granted.
            measureNoiseUtil.startRecord();
        }
    }
}
