/*
 * Generic RecyclerView adapter that inflates the row layout a subclass names in getLayout and
 * binds each item through onSet. It turns a row's click and touch into onItem, onDownTouch and
 * onUpTouch calls with the item at that row's current position. Two lists are shared: mList is
 * what the RecyclerView shows, and originalData is the full list the filter reads. Filtering
 * replaces mList with a new list, while originalData stays put until refresh or the constructor
 * sets both to the same list.
 */
package com.alvavia.purifylcd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.alvavia.purifylcd.adapter.holders.Holders;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericRecycleAdapter<T, K extends Holders> extends RecyclerView.Adapter implements Filterable {

    protected List<T> mList = new ArrayList<T>() {
    };
    private List<T> originalData = null;

    private GenericRecycleAdapter<T, K>.ItemFilter mFilter = new ItemFilter();
    private final Context context;
    /**
     * Highest position setAnimation has animated so far; it starts at 0, so position 0 is never
     * animated.
     */
    private int lastPosition;


    public GenericRecycleAdapter(List<T> mDeviceList, Context context) {
        this.context = context;
        // A null list keeps the current list, so getItemCount and filtering never see null.
        if (mDeviceList != null) {
            this.mList = mDeviceList;
        }
        this.originalData = this.mList;
    }

    /**
     * Update adapter list.
     *
     * @param list new list.
     */
    public void refresh(List<T> list) {
        // Same rule as the constructor: null keeps mList, and originalData with it.
        if (list != null) {
            this.mList = list;
        }
        this.originalData = this.mList;
        this.notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(getLayout(), parent, false);
        return getCustomHolder(v);
    }

    /**
     * Each callback looks up its item when it fires, not at bind time, so it follows the row's
     * current adapter position; when the row has no adapter position, such as after
     * notifyDataSetChanged and before the next layout, the callback receives null.
     */
    public Holders getCustomHolder(View v) {
        return new Holders(v) {
            @Override
            protected void containerClicked(View v) {
                GenericRecycleAdapter.this.onItem(getItem());
            }

            @Override
            protected void onDown() {
                GenericRecycleAdapter.this.onDownTouch(getItem());
            }

            @Override
            protected void onUp() {
                GenericRecycleAdapter.this.onUpTouch(getItem());
            }


            private T getItem() {
                int pos = getAdapterPosition();
                return pos == RecyclerView.NO_POSITION ? null : GenericRecycleAdapter.this.mList.get(pos);
            }
        };
    }

    protected void onPosition(final int position) {

    }

    protected abstract void onDownTouch(T item);

    protected abstract void onUpTouch(T item);

    /**
     * True only for 0 <= index < size: for a list of 3, indexes 0 to 2 pass, and 3 or -1 fail.
     */
    public boolean indexExists(final List list, final int index) {
        return index >= 0 && index < list.size();
    }

    protected void onItem(T t, View v) {
    }

    protected void onImage(T t, ImageView image) {
    }

    protected abstract void onItem(T t);

    public abstract void onSet(T item, K holder);


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is cast to K with no runtime check and comes from getCustomHolder, so a
        // subclass whose K is narrower than Holders must also override getCustomHolder to build
        // that type.
        onSet(mList.get(position), (K) holder);

        onSetPosition((K) holder, position);
    }

    protected void onSetPosition(K holder, int position) {
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    public abstract int getLayout();

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public List<T> getFilteredList() {
        return mList;

    }

    /**
     * Get original list of objects.
     */
    public List<T> getOriginalList() {
        return originalData;
    }

    /**
     * Class for filter views in list.
     */
    private class ItemFilter extends Filter {
        /**
         * Runs on the Filter's worker thread and keeps, in their original order, the items of
         * originalData whose lowercased toString starts with the lowercased constraint; for
         * constraint "Ab", an item printing "ABC" is kept and "xab" is not, and an empty
         * constraint keeps every item.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<T> list = GenericRecycleAdapter.this.originalData;

            int count = list.size();
            final ArrayList<T> nlist = new ArrayList<T>(count);

            String filterableString;


            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).toString();
                if (filterImplementation(filterString, filterableString.toLowerCase())) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; only mList is swapped, so the next filter still starts from
            // the full originalData.
            GenericRecycleAdapter.this.mList = (ArrayList<T>) results.values;
            GenericRecycleAdapter.this.notifyDataSetChanged();
        }

    }

    protected boolean filterImplementation(final String constrain, final String door) {
        return door.startsWith(constrain);
    }

    protected void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (viewToAnimate != null) {
            // Only positions beyond the furthest one animated so far slide in: binding 1, 2, then
            // 1 again animates 1 and 2 but not the second 1.
            if ((position > lastPosition)) {
                Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }
    }

}
