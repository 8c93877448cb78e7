package me.forrest.commonlib.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a horizontal list: {@code space} between neighbouring items and, with
 * {@code includeEdge}, {@code edgeSpace} before the first and after the last item, so that
 * an item of width (list width - 2 * edgeSpace) at either end stands in the middle.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int edgeSpace;
    private final boolean includeEdge;

    public SpacesItemDecoration(int space, int edgeSpace, boolean includeEdge) {
        this.space = space;
        this.edgeSpace = edgeSpace;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int last = state.getItemCount() - 1;
        int edge = includeEdge ? edgeSpace : 0;
        outRect.left = position == 0 ? edge : space;
        outRect.right = position == last ? edge : 0;
    }
}
