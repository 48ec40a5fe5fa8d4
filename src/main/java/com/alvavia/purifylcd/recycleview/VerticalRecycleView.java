/*
 * A vertical RecyclerView with a fixed top-to-bottom LinearLayoutManager and a dim divider between
 * rows, exposing the manager's first and last visible positions.
 */
package com.alvavia.purifylcd.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.alvavia.purifylcd.recycleview.decoration.RecycleViewDecoration;

public class VerticalRecycleView extends RecyclerView {

    private final LinearLayoutManager layoutManager;

    /**
     * Only the layout-inflation constructor exists, so the view is built from XML; the manager is
     * kept in a field so the position getters need no cast.
     */
    public VerticalRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutManager = new LinearLayoutManager(context, VERTICAL, false);
        setLayoutManager(layoutManager);
        addItemDecoration(new RecycleViewDecoration(getContext().getDrawable(android.R.drawable.divider_horizontal_dim_dark)));
    }

    /**
     * Both getters return RecyclerView.NO_POSITION (-1) when nothing is visible.
     */
    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

}
