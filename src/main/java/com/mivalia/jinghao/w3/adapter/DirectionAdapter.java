/*
 * Fixed adapter of four pages. Each position binds one image and one label from two parallel
 * arrays. The page count comes from IMAGES alone, so both arrays must keep the same length and
 * order, or onBindViewHolder reads past the end of TEXTS.
 */
package com.mivalia.jinghao.w3.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.R;

/**
 * The four directional-mode pages, in DirectionalMode order: normal, TV, meeting, face to face.
 */
public class DirectionAdapter extends RecyclerView.Adapter<DirectionAdapter.Holder> {

    /**
     * Position i pairs IMAGES[i] with TEXTS[i]. For example, position 1 is the TV picture with the
     * TV label.
     */
    private static final int[] IMAGES = {R.drawable.pic_direction_normal, R.drawable.pic_direction_tv,
            R.drawable.pic_direction_meeting, R.drawable.pic_direction_face};
    private static final int[] TEXTS = {R.string.direction_normal, R.string.direction_tv,
            R.string.direction_meeting, R.string.direction_face_to_face};

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_direction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.image.setImageResource(IMAGES[position]);
        holder.text.setText(TEXTS[position]);
    }

    @Override
    public int getItemCount() {
        return IMAGES.length;
    }

    /**
     * Finds the two views once per inflated item, so binding on scroll needs no lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_direction);
            text = view.findViewById(R.id.tv_direction);
        }
    }
}
