/*
 * Each row shows a record's filename, and the label's selected state mirrors isSelected. A change
 * of the mark shows only after the row is bound again.
 */
package com.mivalia.jinghao.w3.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.RecordEntity;

import java.util.List;

/**
 * Test records in a row; the selected one is marked.
 */
public class HorizontalQuickAdapter extends BaseQuickAdapter<RecordEntity, BaseViewHolder> {

    public HorizontalQuickAdapter(int layoutResId, List<RecordEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecordEntity item) {
        helper.setText(R.id.tv_record, item.filename);
        // Set on every bind, so a recycled row never keeps the mark of the record it showed
        // before.
        helper.getView(R.id.tv_record).setSelected(item.isSelected);
    }
}
