/*
 * An item decoration that reserves room for the given divider in front of each item after the
 * first and paints the divider into that room. getItemOffsets and onDraw both ask isHorizontal, so
 * the reserved space and the drawing always fall on the same side.
 */
package com.alvavia.purifylcd.recycleview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider between neighbouring items (none after the last one). The direction follows
 * the list's LinearLayoutManager: a horizontal line in vertical lists, a vertical line in
 * horizontal lists.
 */
public class RecycleViewDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public RecycleViewDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A null divider gives no offsets, and adapter position 0 gets none, so nothing sits above
        // or to the left of the first item.
        if (mDivider == null || parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        if (isHorizontal(parent)) {
            outRect.left = mDivider.getIntrinsicWidth();
        } else {
            outRect.top = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        boolean horizontal = isHorizontal(parent);
        // The divider sits in the offset before every child but the first.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Position 0 is skipped as in getItemOffsets, and children at RecyclerView.NO_POSITION
            // (-1), such as views being removed, are skipped too.
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (horizontal) {
                int right = child.getLeft() - params.leftMargin;
                int left = right - mDivider.getIntrinsicWidth();
                mDivider.setBounds(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                // The divider ends at the child's top edge minus its margin and spans the padded
                // width: a 2 px divider over a child at top 100 with no margin fills 98 to 100.
                int bottom = child.getTop() - params.topMargin;
                int top = bottom - mDivider.getIntrinsicHeight();
                mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
            }
            mDivider.draw(c);
        }
    }

    /**
     * Only a LinearLayoutManager or subclass set to HORIZONTAL counts as horizontal; any other
     * manager is handled as vertical.
     */
    private boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }
}
