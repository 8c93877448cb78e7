package com.mivalia.jinghao.w3.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.List;

/**
 * Rows of a name and a value (the value may be null or empty).
 */
public class DMInfoQuickAdapter extends BaseQuickAdapter<DMEntity, BaseViewHolder> {

    public DMInfoQuickAdapter(int layoutResId, List<DMEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DMEntity item) {
        helper.setText(R.id.tv_item_name, item.itemName);
        helper.setText(R.id.tv_item_value, item.value);
    }
}
