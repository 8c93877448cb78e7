package me.forrest.commonlib.view;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import me.forrest.commonlib.util.DensityUtil;

/**
 * A loading box (spinner and message) shared by all screens as {@link #instance}.
 * Every call may come from any thread and may repeat: the work is posted to the main thread,
 * where the fragment is added or removed at once, so calls take effect in the order made.
 */
public class IOSLoadingDialog extends DialogFragment {

    private static final String TAG = "IOSLoadingDialog";

    public static final IOSLoadingDialog instance = new IOSLoadingDialog();

    private volatile boolean touchOutside = true;
    private String message = "";
    private TextView tvMessage;

    /** Whether a touch outside the box closes it; applied by the next showDialog. */
    public IOSLoadingDialog setOnTouchOutside(boolean cancel) {
        touchOutside = cancel;
        return this;
    }

    /** Shows the box in that FragmentManager, or only changes its message when it is already showing there. */
    public void showDialog(FragmentManager fm, String msg) {
        runOnMain(() -> {
            message = msg == null ? "" : msg;
            if (isAdded()) {
                // A removal may be pending, e.g. after the user cancelled the box.
                getParentFragmentManager().executePendingTransactions();
            }
            if (isAdded() && getParentFragmentManager() != fm) {
                removeNow();
            }
            if (isAdded()) {
                refresh();
            } else if (!fm.isDestroyed()) {
                fm.beginTransaction().add(this, TAG).commitNowAllowingStateLoss();
            }
        });
    }

    public void dismissDialog() {
        runOnMain(this::removeNow);
    }

    /** Same as {@link #dismissDialog()}: safe from any thread and when not showing. */
    @Override
    public void dismiss() {
        dismissDialog();
    }

    private void removeNow() {
        if (!isAdded()) return;
        FragmentManager fm = getParentFragmentManager();
        dismissAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = DensityUtil.dip2px(requireContext(), 20);

        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth(DensityUtil.dip2px(requireContext(), 120));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(DensityUtil.dip2px(requireContext(), 10));
        box.setBackground(bg);

        ProgressBar progressBar = new ProgressBar(requireContext());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        box.addView(progressBar);

        tvMessage = new TextView(requireContext());
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(0, pad / 2, 0, 0);
        box.addView(tvMessage);

        dialog.setContentView(box);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        refresh(dialog);
        return dialog;
    }

    private void refresh() {
        if (getDialog() != null) refresh(getDialog());
    }

    private void refresh(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(touchOutside);
        tvMessage.setText(message);
        tvMessage.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
