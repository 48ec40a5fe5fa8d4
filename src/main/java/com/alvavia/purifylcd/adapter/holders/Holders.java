/*
 * View holder that looks up optional text, key, value and parent views by id, then wires text and
 * parent, when present, to one click listener and one touch listener. A click runs the sound
 * listener's own onClick and then containerClicked. A touch reports DOWN to onDown, and UP or
 * CANCEL to onUp. Subclasses override these three hooks, which do nothing here.
 */
package com.alvavia.purifylcd.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

/**
 * {@link RecyclerView.ViewHolder} holder for View in recycle list.
 */

public class Holders extends RecyclerView.ViewHolder {

    /**
     * Each of these is null when the inflated layout has no view with that id.
     */
    public final View parent;
    public final TextView text;
    public final TextView key;
    public final TextView value;

    private GestureDetector gestureDetector;

    public Holders(View itemView) {
        super(itemView);
        gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
        });
        text = (TextView) itemView.findViewById(R.id.text);
        key = (TextView) itemView.findViewById(R.id.key);
        value = (TextView) itemView.findViewById(R.id.value);

        if (text != null) {
            text.setOnClickListener(itemListener);
            text.setOnTouchListener(mOnTouchListener);

        }
        parent = itemView.findViewById(R.id.parent);
        if (parent != null) {
            parent.setOnClickListener(itemListener);
            parent.setOnTouchListener(mOnTouchListener);
        }


    }

    protected void containerClicked(View v) {

    }

    private void onContainerTouch(View viewID, MotionEvent event) {
        // DOWN calls onDown, and UP and CANCEL call onUp; the click itself reaches containerClicked
        // through the click listener. Other actions, such as MOVE, are ignored.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onUp();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onDown();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            onUp();
        }
    }

    protected void onDown() {

    }

    protected void onUp() {

    }

    private final SoundOnClickListener itemListener = new SoundOnClickListener() {
        @Override
        public void onClick(View v) {
            super.onClick(v);
            containerClicked(v);
        }
    };
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            onContainerTouch(v, event);

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs and the click listener fires after the touch callbacks.
            return false;
        }
    };


}
