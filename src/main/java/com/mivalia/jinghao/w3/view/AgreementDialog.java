/*
 * Shows a fixed-size dialog with the user-agreement text, in which the first two 《…》 titles are
 * colored and made clickable. Taps on the two bottom views and on either title are forwarded to an
 * OnClickBottomListener, with index 0 for the first title and 1 for the second. The layout is
 * inflated in onCreate, and the default agreement layout is used when resId is 0.
 */
package com.mivalia.jinghao.w3.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.mivalia.jinghao.w3.R;

import me.forrest.commonlib.util.DensityUtil;
import me.forrest.commonlib.util.SpannableStringUtil;

public class AgreementDialog extends Dialog {
    private ImageView imageIv;
    private TextInputEditText etFileName;
    private TextView tvContent, tv_title, tv_sub_title;
    private OnClickBottomListener onClickBottomListener;
    private String title, message, filenameText;
    private int resId; // 页面布局
    private boolean canceledOnTouchOutside = true;// 是否外部取消
    private View vLeft, vRight;

    /**
     * Uses the default layout and allows cancelling by touching outside.
     */
    public AgreementDialog(Context context) {
        super(context);
    }

    /**
     * A resId of 0 falls back to the default agreement layout.
     */
    public AgreementDialog(Context context, int resId, boolean canceledOnTouchOutside) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resId == 0) {
            resId = R.layout.dialog_user_agreement;
        }
        setContentView(LayoutInflater.from(getContext()).inflate(resId, null));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is fixed at 260 × 280 dp, converted to pixels.
        lp.width = DensityUtil.dip2px(getContext(), 260);
        lp.height = DensityUtil.dip2px(getContext(), 280);
        getWindow().setAttributes(lp);
        // A transparent window background leaves only the layout's own background visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        initView();
        refreshView();
        // Must follow initView, which assigns vLeft and vRight.
        initEvent();
    }

    private void initEvent() {
        // The listener is read at click time, so it may be set before or after the dialog is
        // shown.
        vLeft.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onLeftBottomClick(this);
            }
        });
        vRight.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onRightBottomClick(this);
            }
        });
    }


    @Override
    public void show() {
        // On first show, super.show runs onCreate, so the views exist before refreshView is
        // called; refreshView has no body here.
        super.show();
        refreshView();
    }

    private void initView() {
        vLeft = findViewById(R.id.v_left);
        vRight = findViewById(R.id.v_right);
        tvContent = findViewById(R.id.tv_content);

        // 设置用户协议
        String content = getContext().getString(R.string.content_agreement_privacy);
        // Spans run from each 《 to just past its matching 》, brackets included. For a string like
        // "请阅读《服务协议》和《隐私政策》", the service span is 3..9 and the privacy span is 10..16. The second
        // search starts at serviceEnd so it finds the second pair.
        int serviceStart = content.indexOf('《');
        int serviceEnd = content.indexOf('》') + 1;
        int privacyStart = content.indexOf('《', serviceEnd);
        int privacyEnd = content.indexOf('》', serviceEnd) + 1;
        int COLOR = getContext().getResources().getColor(R.color.blue_jh_FF);
        SpannableString sp = new SpannableString(content);
        SpannableStringUtil.setTextColor(sp, COLOR, serviceStart, serviceEnd);// 服务协议
        SpannableStringUtil.setTextColor(sp, COLOR, privacyStart, privacyEnd);// 隐私政策
        SpannableStringUtil.setTextClick(sp, new TextClick(0), serviceStart, serviceEnd);
        SpannableStringUtil.setTextClick(sp, new TextClick(1), privacyStart, privacyEnd);
        tvContent.setText(sp);
        tvContent.setHighlightColor(Color.TRANSPARENT); // 设置点击后的颜色为透明
        tvContent.setMovementMethod(LinkMovementMethod.getInstance()); // 开始响应点击事件
    }

    /**
     * Clickable span that reports which agreement title was tapped.
     */
    private class TextClick extends ClickableSpan {
        private final int index;

        TextClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (onClickBottomListener != null) {
                onClickBottomListener.onTextClick(AgreementDialog.this, index);
            }
        }

        /**
         * An empty override stops ClickableSpan from applying its link color and underline, so the
         * color set above is kept.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public AgreementDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }


    private void refreshView() {
        // 是用于当布局中的元素需要更新显示内容时调用
    }

    /**
     * Receives clicks on the two bottom views and on the agreement titles.
     */
    public interface OnClickBottomListener {
        void onRightBottomClick(Dialog dialog);

        void onTextClick(Dialog dialog, int index);

        void onLeftBottomClick(Dialog dialog);
    }
}
