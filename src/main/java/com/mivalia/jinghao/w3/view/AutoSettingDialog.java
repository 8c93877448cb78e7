/*
 * Dialog for saving an automatic setting under a file name. It shows an optional title and message
 * and a pre-filled name field, and reports the save button's click to an OnClickBottomListener,
 * which can read the edited name through getEditFilename. Text is supplied through chained
 * setters, and refreshView copies the non-empty values into the views at creation and on every
 * show.
 */
package com.mivalia.jinghao.w3.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

/**
 * @description: 保存自动设置的dialog
 */
public class AutoSettingDialog extends Dialog {
    private ImageView imageIv;
    private TextInputEditText etFileName;
    private TextView tv_title, tv_sub_title, tv_message;
    private Button btnSaveAndSetting;
    private OnClickBottomListener onClickBottomListener;
    private String title, message, filenameText;
    private int resId; // 页面布局
    private boolean canceledOnTouchOutside = true;// 是否外部取消

    /**
     * Uses the default layout and allows cancelling by touching outside.
     */
    public AutoSettingDialog(Context context) {
        super(context);
    }

    public AutoSettingDialog(Context context, int resId,
                             boolean canceledOnTouchOutside) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resId == 0) {
            resId = R.layout.dialog_auto_setting;
        }
        setContentView(LayoutInflater.from(getContext()).inflate(resId, null));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = DensityUtil.dip2px(getContext(), 260);
        // The window is fixed at 260 × 270 dp, converted to pixels.
        lp.height = DensityUtil.dip2px(getContext(), 270);
        getWindow().setAttributes(lp);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        initView();
        refreshView();
        // Must follow initView, which assigns btnSaveAndSetting.
        initEvent();
    }

    private void initEvent() {
        // The listener is read at click time, so it may be set after the dialog is shown.
        btnSaveAndSetting.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onBottomClick(this);
            }
        });
    }

    private void refreshView() {
        // 是用于当布局中的元素需要更新显示内容时调用
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(message)) {
            tv_message.setText(message);
        }
        if (!TextUtils.isEmpty(filenameText)) {
            etFileName.setText(filenameText);
        }
    }

    @Override
    public void show() {
        // On first show, super.show runs onCreate first, so the views exist here.
        super.show();
        refreshView();
    }

    private void initView() {
        btnSaveAndSetting = findViewById(R.id.btn_save_auto_setting);
        etFileName = findViewById(R.id.edit_filename);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
    }

    public AutoSettingDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The setters only store values; a change made while the dialog is showing appears at the next
     * show.
     */
    public AutoSettingDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AutoSettingDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Pre-fills the name field at the next creation or show; it does not read the user's edit.
     */
    public AutoSettingDialog setFilenameText(String filenameText) {
        this.filenameText = filenameText;
        return this;
    }

    public String getFilenameText() {
        return filenameText;
    }

    /**
     * Returns the text currently in the field. Call only after the dialog has been created, since
     * etFileName is assigned in initView.
     */
    public String getEditFilename() {
        return etFileName.getText() == null ? null:etFileName.getText().toString();
    }

    public interface OnClickBottomListener {
        void onBottomClick(AutoSettingDialog dialog);
    }
}
