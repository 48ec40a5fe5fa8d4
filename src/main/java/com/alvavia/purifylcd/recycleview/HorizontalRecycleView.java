/*
 * Sets up a RecyclerView from XML attributes that lays its items out in one horizontal,
 * non-reversed row, with a divider decoration between them, and reports the first and last visible
 * adapter positions.
 */
package com.alvavia.purifylcd.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.alvavia.purifylcd.recycleview.decoration.RecycleViewDecoration;

public class HorizontalRecycleView extends RecyclerView {

    private final LinearLayoutManager layoutManager;

    public HorizontalRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Kept in a field so both getters query this manager; if another layout manager were set
        // later, they would still read this one.
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addItemDecoration(new RecycleViewDecoration(getContext().getDrawable(android.R.drawable.divider_horizontal_dim_dark)));
    }

    public int getFirstVisiblePosition() {
        // Returns RecyclerView.NO_POSITION, which is -1, when no item is visible, for example
        // while the adapter is empty.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

}
