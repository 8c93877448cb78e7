/*
 * Confirmation dialog with a title, message and one button whose click is reported to an
 * OnClickBottomListener. Text is supplied through chained setters and copied into the views by
 * refreshView at creation and on every show. refreshView is public, so a caller can push new text
 * into a dialog that is already showing.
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

import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;

public class CountDownDialog extends Dialog {
    private ImageView imageIv;
    private TextView tv_title, tv_sub_title, tv_message;
    private Button btn_confirm;
    private OnClickBottomListener onClickBottomListener;
    private String title, message, btnText;
    private int resId; // 页面布局
    private boolean canceledOnTouchOutside = true;// 是否外部取消

    /**
     * Uses the default layout and allows cancelling by touching outside.
     */
    public CountDownDialog(Context context) {
        super(context);
    }

    public CountDownDialog(Context context, int resId,
                           boolean canceledOnTouchOutside) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resId == 0) {
            resId = R.layout.dialog_count_down;
        }
        setContentView(LayoutInflater.from(getContext()).inflate(resId, null));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = DensityUtil.dip2px(getContext(), 260);
        // The window is fixed at 260 × 250 dp, converted to pixels.
        lp.height = DensityUtil.dip2px(getContext(), 250);
        getWindow().setAttributes(lp);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        initView();
        refreshView();
        // Must follow initView, which assigns btn_confirm.
        initEvent();
    }

    private void initEvent() {
        btn_confirm.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onBottomClick(this);
            }
        });
    }

    /**
     * Call only after the dialog has been created, since the views are assigned in initView. Null
     * or empty values leave the layout's text unchanged.
     */
    public void refreshView() {
        // 是用于当布局中的元素需要更新显示内容时调用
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
        // On first show, super.show runs onCreate first, so the views exist here.
        super.show();
        refreshView();
    }

    private void initView() {
        btn_confirm = findViewById(R.id.btn_confirm);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
    }

    public CountDownDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stores the message only; call refreshView or show to display it.
     */
    public CountDownDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CountDownDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Stores the button label only; call refreshView or show to display it.
     */
    public CountDownDialog setBtnText(String btnText) {
        this.btnText = btnText;
        return this;
    }

    public interface OnClickBottomListener {
        void onBottomClick(CountDownDialog dialog);
    }
}
