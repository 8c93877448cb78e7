package com.mivalia.jinghao.w3.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.BLEDeviceEntity;

import java.util.List;

/**
 * Device sections (0 paired, 1 other): a header, then name and state per device. Child clicks on
 * content (connect) and right (delete a paired idle device, disconnect an active one; none on an
 * idle other device).
 */
public class SectionQuickAdapter extends BaseSectionQuickAdapter<BLEDeviceEntity, BaseViewHolder> {

    public SectionQuickAdapter(int layoutResId, int sectionHeadResId, List<BLEDeviceEntity> data) {
        super(sectionHeadResId, layoutResId, data);
        addChildClickViewIds(R.id.content, R.id.right);
    }

    @Override
    protected void convertHeader(BaseViewHolder helper, BLEDeviceEntity item) {
        helper.setText(R.id.tv_header, item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, BLEDeviceEntity item) {
        helper.setText(R.id.tv_device_name, item.deviceName);
        int state = item.connectStatus == 4 ? R.string.Connected
                : item.connectStatus == 1 ? R.string.connecting : R.string.Disconnected;
        helper.setText(R.id.tv_device_state, state);
        helper.setText(R.id.right_text, item.section == 0 && item.connectStatus == 0
                ? R.string.delete : R.string.disconnect);
        helper.setGone(R.id.right, item.section == 1 && item.connectStatus == 0);
    }
}
