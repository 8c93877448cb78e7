/*
 * Builds the Enhance tab and wires five rows, each to one screen class. A tap creates a new
 * EnhanceNoticeDialog with its own listener. Confirm dismisses it and then starts the row's
 * activity from the fragment's context.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.view.EnhanceNoticeDialog;

/**
 * Enhance tab: a row per enhancement screen. A tap shows the notice dialog; confirm opens the
 * screen, cancel only closes the dialog.
 */
public class EnhanceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_enhance, container, false);
        bindRow(root, R.id.tv_ai_setting, AiSettingActivity.class);
        bindRow(root, R.id.tv_equalizer, EqualizerActivity.class);
        bindRow(root, R.id.tv_directional, DirectionActivity.class);
        bindRow(root, R.id.tv_mpo_adjust, MPOActivity.class);
        bindRow(root, R.id.tv_noise_reduction, ScenceDenoiseActivity.class);
        return root;
    }

    /**
     * The screen class is captured by the click lambda, so each row opens its own activity. The id
     * must exist in fragment_enhance, because the listener is set on the view found here.
     */
    private void bindRow(View root, int id, Class<?> screen) {
        root.findViewById(id).setOnClickListener(v -> new EnhanceNoticeDialog(requireContext())
                .setOnClickListener(new EnhanceNoticeDialog.OnClickListener() {
                    @Override
                    public void onConfirmClick(EnhanceNoticeDialog dialog) {
                        // Dismissed first, so the dialog is not still showing when the user comes
                        // back from the opened screen.
                        dialog.dismiss();
                        startActivity(new Intent(getContext(), screen));
                    }

                    @Override
                    public void onCancelClick(EnhanceNoticeDialog dialog) {
                        dialog.dismiss();
                    }
                }).show());
    }
}
