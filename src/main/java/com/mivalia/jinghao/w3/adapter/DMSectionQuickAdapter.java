package com.mivalia.jinghao.w3.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.List;

/**
 * Sections of saved files: a header whose fold icon is selected when the section is open, then
 * a row per file. Child clicks on dm_content (open) and dm_right (delete).
 */
public class DMSectionQuickAdapter extends BaseSectionQuickAdapter<DMEntity, BaseViewHolder> {

    public DMSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<DMEntity> data) {
        super(sectionHeadResId, layoutResId, data);
        addChildClickViewIds(R.id.dm_content, R.id.dm_right);
    }

    @Override
    protected void convertHeader(BaseViewHolder helper, DMEntity item) {
        helper.setText(R.id.tv_dm_header, item.header);
        helper.getView(R.id.iv_dm_fold).setSelected(!item.isFord);
    }

    @Override
    protected void convert(BaseViewHolder helper, DMEntity item) {
        helper.setText(R.id.tv_dm_filename, item.filename);
    }
}
