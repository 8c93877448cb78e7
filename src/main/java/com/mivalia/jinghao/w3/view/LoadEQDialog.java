/*
 * A drop-down dialog, pinned to the top end of the window just below the toolbar, that lists
 * DMEntity file names, each with a selected or unselected icon. setDataList stores the caller's
 * list. refreshView runs in onCreate and after every show; it sizes the window to the list and
 * hands the list to the adapter. Tapping an unchecked row makes it the only checked entry and
 * reports its filename to the listener, while tapping the checked row does nothing.
 */
package com.mivalia.jinghao.w3.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.List;

import me.forrest.commonlib.util.DensityUtil;

public class LoadEQDialog extends Dialog {
    private static final String TAG = "LoadEQDialog";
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
    private List<DMEntity> dataList;
    private LoadEQDialog.OnClickListener onClickListener;
    private RecyclerView recyclerView;
    private EQFileNameAdapter adapter;

    public LoadEQDialog(@NonNull Context context) {
        super(context);
    }



    public LoadEQDialog(@NonNull Context context, int resId, boolean canceledOutDialog) {
        super(context);
        this.resId = resId;
        this.canceledOnTouchOutside = canceledOutDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        int resId = this.resId==0?R.layout.dialog_load_eq:this.resId;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(resId,null);
        setContentView(view);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // With END and TOP gravity, x is measured in from the right edge and y down from the top,
        // so a y of toolbar height plus 5 puts the dialog just under the toolbar.
        attributes.x = 20;
        attributes.y = (int) (getContext().getResources().getDimension(R.dimen.toolbarHeight)+5);
        attributes.width = DensityUtil.dip2px(getContext(),260);
        attributes.height = DensityUtil.dip2px(getContext(),120);
        getWindow().setAttributes(attributes);
        getWindow().setGravity(Gravity.END|Gravity.TOP);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // initView builds the adapter that refreshView then uses, so it must run first.
        initView();
        refreshView();
    }


    public void refreshView(){
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Each row gets 40 dp, capped at five rows: 3 items give 120 dp and 8 give 200 dp, with
        // the rest reached by scrolling; an empty list gives 0 and a null list keeps the earlier
        // height.
        if (dataList != null) {
            attributes.height = Math.min(dataList.size(),5) * DensityUtil.dip2px(getContext(),40);
        }
        getWindow().setAttributes(attributes);
        adapter.setNewInstance(dataList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }


    private void initView(){
        recyclerView = findViewById(R.id.rlv_eq);
        // The adapter is built once; refreshView hands it the list last set, so a list set after
        // the first show is shown on the next show.
        adapter = new EQFileNameAdapter(R.layout.item_section_load_eq,dataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(((adapter1, view, position) -> {
            DMEntity model = dataList.get(position);
            // Only an unchecked row reacts; clearing every flag before setting this one keeps at
            // most one entry checked.
            if(!model.checked){
               for(DMEntity m : dataList){
                   m.checked = false;
               }
                model.checked = true;
                // Rows are redrawn to swap icons before the listener is told; the dialog stays
                // open unless the listener closes it.
                adapter.notifyDataSetChanged();
                if (onClickListener != null)
                    onClickListener.onItemClick(this,model.filename);
            }
        }));
    }



    public LoadEQDialog setOnClickListener(LoadEQDialog.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * Keeps the caller's list itself, so the checked flags set by taps are visible to the caller;
     * a new list takes effect at the next refreshView or show.
     */
    public void setDataList(List<DMEntity> dataList) {
        this.dataList = dataList;
    }


    /**
     * Called with the dialog and the tapped entry's filename, only when the selection changes.
     */
    public interface OnClickListener{
        void onItemClick(LoadEQDialog dialog, String filename);
    }

    /**
     * Binds one row per DMEntity: its filename, and an icon chosen by its checked flag.
     */
    private static class EQFileNameAdapter extends BaseQuickAdapter<DMEntity, BaseViewHolder> {

        public EQFileNameAdapter(int layoutResId, @Nullable List<DMEntity> data) {
            super(layoutResId,data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DMEntity item) {
            helper.setText(R.id.tv_item_eq_filename,item.filename);
            if(item.checked){
                helper.setImageResource(R.id.iv_item_status,R.drawable.ic_load_selected);
            }else {
                helper.setImageResource(R.id.iv_item_status,R.drawable.ic_load_unselected);
            }
        }

    }
}
