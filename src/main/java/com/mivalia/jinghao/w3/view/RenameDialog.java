/*
 * Shows a rename prompt with a title, a message, a text field and one button, built from a given
 * layout or a default one. Chainable setters store the text, and refreshView copies it into the
 * views in onCreate and again after every show, so values set before or between shows appear. The
 * button only passes the dialog to the registered listener; the dialog does not close itself on
 * click.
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

public class RenameDialog extends Dialog {
    private Button btnRename;
    private ImageView imageIv;
    private TextView tv_title,tv_sub_title,tv_message;
    private String title, message,filenameText;
    private boolean canceledOnTouchOutside = true;
    private int resId;
    private TextInputEditText etFileName;

    public RenameDialog(Context context) {
        super(context);
    }

    /**
     * resId 0 selects the default layout; any other layout must contain btn_rename, edit_filename,
     * tv_title and tv_message, the ids initView looks up.
     */
    public RenameDialog(Context context, int resId, boolean canceledOnTouchOutside) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = resId == 0 ? R.layout.dialog_rename : resId;
        setContentView(LayoutInflater.from(getContext()).inflate(layoutId, null));
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // The window is fixed at 260 × 250 dp, and the transparent background leaves only the
        // layout's own drawing visible.
        attributes.width = DensityUtil.dip2px(getContext(), 260);
        attributes.height = DensityUtil.dip2px(getContext(), 250);
        getWindow().setAttributes(attributes);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        initView();

        refreshView();

        initEvent();
    }

    private void initEvent() {
        btnRename.setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onBottomClick(this);
            }
        });
    }

    private void refreshView() {
        // Empty or null values are skipped, leaving whatever the layout or an earlier call put in
        // the view; the title view is made visible once a title is set.
        if (!TextUtils.isEmpty(title)){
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
        // Dialog.show() runs onCreate on its first call, so the views are bound before this
        // refresh.
        super.show();

        refreshView();
    }

    private void initView() {
        btnRename = findViewById(R.id.btn_rename);
        etFileName = findViewById(R.id.edit_filename);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
    }

    public interface OnClickBottomListener {
        void onBottomClick(RenameDialog dialog);
    }

    private OnClickBottomListener onClickBottomListener;

    public RenameDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public RenameDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * This is an overload, not an override: a String argument picks it over Dialog's CharSequence
     * version, so the text goes to tv_title on the next refresh, not to the window title.
     */
    public RenameDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RenameDialog setFilenameText(String text) {
        this.filenameText = text;
        return this;
    }

    /**
     * Returns the preset text, not what the user typed.
     */
    public String getFilenameText() {
        return filenameText;
    }

    /**
     * Valid only after the dialog has been created, because etFileName is bound in onCreate.
     */
    public String getEditFilename() {
        if (etFileName.getText() == null)
            return null;
        return etFileName.getText().toString();
    }
}
