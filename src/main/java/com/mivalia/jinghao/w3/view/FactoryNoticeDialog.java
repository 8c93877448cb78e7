/*
 * A notice dialog with title, message, confirm and cancel controls. The chained setters only store
 * strings, and refreshView copies the non-empty ones into the views in onCreate and after each
 * show. Without a nonzero resId it inflates dialog_factory_notice, sized 260 by 250 dp on a
 * transparent window background. Both buttons report to the listener with the dialog itself and
 * leave dismissing to it.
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

public class FactoryNoticeDialog extends Dialog {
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
    private FactoryNoticeDialog.OnClickListener onClickListener;

    public FactoryNoticeDialog(@NonNull Context context) {
        super(context);
    }



    /**
     * resId 0 means the default layout; canceledOutDialog sets whether an outside tap cancels the
     * dialog.
     */
    public FactoryNoticeDialog(@NonNull Context context, int resId, boolean canceledOutDialog) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOutDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resId = this.resId==0?R.layout.dialog_factory_notice:this.resId;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(resId,null);
        setContentView(view);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = DensityUtil.dip2px(getContext(),260);
        attributes.height = DensityUtil.dip2px(getContext(),250);
        getWindow().setAttributes(attributes);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Views are looked up here before refreshView and initEvent touch them.
        initView();
        refreshView();
        initEvent();
    }

    private void initEvent() {

        btn_confirm.setOnClickListener(v -> {
            if (onClickListener != null){
                onClickListener.onConfirmClick(this);
            }
        });
        btn_cancel.setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCancelClick(this);
        });
    }

    /**
     * Null or empty values are skipped, so the layout's own text remains; the title view is made
     * visible once a title is set.
     */
    public void refreshView(){
        if(!TextUtils.isEmpty(title)){
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(message)){
            tv_message.setText(message);
        }
        if (!TextUtils.isEmpty(btnText)){
            btn_confirm.setText(btnText);
        }
    }

    @Override
    public void show() {
        // super.show creates the dialog on first use, which is what makes the views available to
        // refreshView.
        super.show();
        refreshView();
    }


    private void initView(){
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_cancel = findViewById(R.id.btn_cancel);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
    }



    /**
     * The listener field is read inside each click handler, so setting it after show still takes
     * effect.
     */
    public FactoryNoticeDialog setOnClickListener(FactoryNoticeDialog.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public interface OnClickListener{
        void onConfirmClick(FactoryNoticeDialog dialog);
        void onCancelClick(FactoryNoticeDialog dialog);
    }

    public String getMessage() {
        return message;
    }

    public FactoryNoticeDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stores the title for refreshView; a String argument selects this overload rather than
     * Dialog's setTitle(CharSequence), which sets the window title.
     */
    public FactoryNoticeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FactoryNoticeDialog setBtnText(String btnText) {
        this.btnText = btnText;
        return this;
    }
}
