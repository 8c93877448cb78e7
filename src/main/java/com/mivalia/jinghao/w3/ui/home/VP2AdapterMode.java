/*
 * Supplies exactly four mode pages, each with a background, icon and label. At most one page at a
 * time can swap its icon and label for a volume number. setProcess stores that choice in shared
 * fields and asks the RecyclerView to rebind the affected positions. onBindViewHolder then reads
 * those fields for each position.
 */
package com.mivalia.jinghao.w3.ui.home;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.R;

public class VP2AdapterMode extends RecyclerView.Adapter<VP2AdapterMode.ViewHolder> {
    private static final String TAG = VP2AdapterMode.class.getSimpleName();
    private boolean isShowNumber;
    /**
     * -1 means no page has been chosen yet, so the first setProcess call has no earlier position
     * to rebind.
     */
    private int needShowNumberPosition = -1;
    private int volume;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "[onCreateViewHolder]");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vp2_item_mode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d(TAG, "[onBindViewHolder] position=" + position);
        // The item view is tagged with its position.
        holder.itemView.setTag(position);
        // Each branch hides tv_volume; whether it is finally shown is decided only by the block
        // below.
        if (0 == position) {
            holder.iv_mode_bg.setImageResource(R.drawable.pic_custom);
            holder.iv_mode_icon.setImageResource(R.drawable.pic_custom_icon);
            holder.tv_mode.setText(R.string.custom);
            holder.tv_volume.setVisibility(View.INVISIBLE);
        } else if (1 == position) {
            holder.iv_mode_bg.setImageResource(R.drawable.pic_standard);
            holder.iv_mode_icon.setImageResource(R.drawable.pic_standard_icon);
            holder.tv_mode.setText(R.string.standard);
            holder.tv_volume.setVisibility(View.INVISIBLE);
        } else if (2 == position) {
            holder.iv_mode_bg.setImageResource(R.drawable.pic_noise);
            holder.iv_mode_icon.setImageResource(R.drawable.pic_nosic_icon);
            holder.tv_mode.setText(R.string.denoise);
            holder.tv_volume.setVisibility(View.INVISIBLE);
        } else if (3 == position) {
            holder.iv_mode_bg.setImageResource(R.drawable.pic_outdoor);
            holder.iv_mode_icon.setImageResource(R.drawable.pic_outdoor_icon);
            holder.tv_mode.setText(R.string.outdoor);
            holder.tv_volume.setVisibility(View.INVISIBLE);
        }

        // 只在指定位置显示音量数字
        if (isShowNumber && position == needShowNumberPosition) {
            holder.iv_mode_icon.setVisibility(View.INVISIBLE);
            holder.tv_mode.setVisibility(View.INVISIBLE);
            holder.tv_volume.setText(volume + "");
            holder.tv_volume.setVisibility(View.VISIBLE);
        } else {
            holder.iv_mode_icon.setVisibility(View.VISIBLE);
            holder.tv_mode.setVisibility(View.VISIBLE);
            holder.tv_volume.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the state and rebinds the given position and the one that showed the number before.
     * For example, setProcess(true, 2, 7) shows "7" on the denoise page in place of its icon and
     * label.
     */
    public void setProcess(boolean isShowNumber, int position, int volume) {
        this.isShowNumber = isShowNumber;
        this.volume = volume;
        // When the number moves, for example from page 1 to page 3, page 1 is rebound to drop its
        // number before page 3 is rebound to show it.
        if (needShowNumberPosition != -1 && needShowNumberPosition != position) notifyItemChanged(needShowNumberPosition);
        notifyItemChanged(needShowNumberPosition = position);
    }

    @Override
    public int getItemCount() {
        // Fixed at four, matching the positions 0 to 3 handled in onBindViewHolder.
        return 4;
    }

    /**
     * Looks up each child view once, so binding only sets content and visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout_item_mode;
        ImageView iv_mode_bg, iv_mode_icon;
        TextView tv_mode, tv_volume;

        public ViewHolder(View itemView) {
            super(itemView);
            layout_item_mode = itemView.findViewById(R.id.layout_item_mode);
            iv_mode_bg = itemView.findViewById(R.id.iv_mode);
            iv_mode_icon = itemView.findViewById(R.id.iv_mode_icon);
            tv_mode = itemView.findViewById(R.id.tv_mode);
            tv_volume = itemView.findViewById(R.id.tv_volume);
        }
    }
}
