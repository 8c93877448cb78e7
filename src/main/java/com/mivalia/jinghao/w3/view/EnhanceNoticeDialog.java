/*
 * A confirm/cancel notice dialog whose title, message and confirm label are set through chained
 * setters. refreshView writes them into the views in onCreate and again after every show, so
 * values set before or between shows appear. The layout defaults to dialog_enhance_notice unless a
 * nonzero resId was given, in a 260 by 250 dp window with a transparent background. Button taps go
 * to the listener with the dialog; the buttons do not close it themselves.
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

import androidx.annotation.NonNull;

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

public class EnhanceNoticeDialog extends Dialog {
    private String message;
    private String title;
    private String btnText;
    private int resId;
    private boolean canceledOnTouchOutside = true;
    private TextView tv_message;
    private TextView tv_title;
    private Button btn_confirm;
    private Button btn_cancel;
    private ImageView imageIv;
    private TextView tv_sub_title;
    private EnhanceNoticeDialog.OnClickListener onClickListener;

    public EnhanceNoticeDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * A resId of 0 falls back to the default layout in onCreate; canceledOutDialog decides whether
     * a tap outside the window cancels it.
     */
    public EnhanceNoticeDialog(@NonNull Context context, int resId, boolean canceledOutDialog) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOutDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resId = this.resId == 0 ? R.layout.dialog_enhance_notice : this.resId;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(resId, null);
        setContentView(view);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = DensityUtil.dip2px(getContext(), 260);
        attributes.height = DensityUtil.dip2px(getContext(), 250);
        getWindow().setAttributes(attributes);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // initView must run before refreshView and initEvent, since both use the views it looks
        // up.
        initView();
        refreshView();
        initEvent();
    }

    private void initEvent() {
        btn_confirm.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onConfirmClick(this);
            }
        });
        btn_cancel.setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCancelClick(this);
        });
    }

    /**
     * Null or empty fields leave the layout's own text in place; the title view is only ever made
     * visible here, never hidden.
     */
    public void refreshView() {
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(message)) {
            tv_message.setText(message);
        }
        if (!TextUtils.isEmpty(btnText)) {
            btn_confirm.setText(btnText);
        }
    }

    @Override
    public void show() {
        // On the first show super.show runs onCreate, so the views exist before refreshView
        // applies the latest values.
        super.show();
        refreshView();
    }


    private void initView() {
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_cancel = findViewById(R.id.btn_cancel);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
    }


    /**
     * The listener is kept in a field and read at click time, so it can be set or replaced after
     * the dialog is shown.
     */
    public EnhanceNoticeDialog setOnClickListener(EnhanceNoticeDialog.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public EnhanceNoticeDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the title for refreshView rather than setting the window title; a String argument
     * picks this overload over Dialog's own setTitle(CharSequence).
     */
    public EnhanceNoticeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EnhanceNoticeDialog setBtnText(String btnText) {
        this.btnText = btnText;
        return this;
    }

    public interface OnClickListener {
        void onConfirmClick(EnhanceNoticeDialog dialog);

        void onCancelClick(EnhanceNoticeDialog dialog);
    }
}
