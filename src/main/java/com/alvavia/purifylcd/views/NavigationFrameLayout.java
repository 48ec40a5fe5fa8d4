/*
 * Overlay that shows navigation arrows over its content and hides them five seconds after the last
 * interaction. XML attributes, read once at construction, decide which of the four arrows and the
 * bottom caption may appear. A touch or an arrow click shows them again and restarts the timer
 * through a weak handler. Clicks go to a listener whose default posts GoLeft or GoRight on the
 * default EventBus and does nothing for top or bottom. Bound views are released on detach and
 * bound again on the next attach, so the code that touches them checks for null first.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.GoLeft;
import com.alvavia.purifylcd.events.GoRight;

import org.greenrobot.eventbus.EventBus;

public class NavigationFrameLayout extends FrameLayout {
    @BindView(R.id.bottom)
    ImageView mBottom;

    @BindView(R.id.top)
    ImageView mTop;

    @BindView(R.id.left)
    ImageView mLeft;

    @BindView(R.id.right)
    ImageView mRight;

    @BindView(R.id.parent)
    FrameLayout mParent;

    @BindView(R.id.bottom_text)
    TextView mBottomText;


    /**
     * These flags are set only from the attributes. They decide which views become visible each
     * time the arrows are shown.
     */
    private boolean mLeftArrow, mRightArrow, mTopArrow, mBottomArrow;

    /**
     * Runs the delayed hide; the timer keeps at most one pending callback for it.
     */
    private WeakHandler mVisibilityHandler;

    /**
     * Default listener: top and bottom do nothing, while left and right keep the base class's
     * EventBus posts.
     */
    private OnNavigationListener listener = new OnNavigationListener() {
        @Override
        public void onTop() {}

        @Override
        public void onBottom() {}
    };

    private Runnable mVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            // A hide can fire after detach, when unbinding has set the fields to null. Only mLeft
            // is checked because all five views are bound and cleared together.
            if(mLeft != null) {
                mLeft.setVisibility(View.GONE);
                mRight.setVisibility(View.GONE);
                mTop.setVisibility(View.GONE);
                mBottom.setVisibility(View.GONE);
                mBottomText.setVisibility(View.GONE);
            }
        }
    };
    private Unbinder unbind;
    private static final int MAX_IMAGE_VISIBLE_TIME_MS = 5000;

    public NavigationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVisibilityHandler = new WeakHandler();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.navigation_layout, null);
        unbind = ButterKnife.bind(this, layout);
        addView(layout);
        // Read after binding so that setArrowVisibility can apply the flags to the views straight
        // away.
        initAttributes(attrs);
        setVisibilityTimer();
        // Replaces any id given in XML with a fixed one.
        setId(R.id.navigation_view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach unbinds the arrows; when the overlay is shown again they are bound again and
        // shown as at the start.
        if (mLeft == null) {
            unbind = ButterKnife.bind(this, getChildAt(0));
            showArrows();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(unbind != null) {
            unbind.unbind();
        }
    }

    private void setVisibilityTimer() {
        // Removing the callback first leaves a single pending hide, so the five seconds always
        // count from the latest call.
        mVisibilityHandler.removeCallbacks(mVisibilityRunnable);
        mVisibilityHandler.postDelayed(mVisibilityRunnable, MAX_IMAGE_VISIBLE_TIME_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches this view brings the arrows back before the normal touch handling
        // runs.
        showArrows();
        return super.onTouchEvent(event);
    }

    public void showArrows() {
        setVisibilityTimer();
        setArrowVisibility();
    }

    @OnClick({R.id.left, R.id.right, R.id.bottom, R.id.top})
    public void onClick(View view) {
        // The timer restarts before the listener runs, so the arrows stay up for another five
        // seconds after each press.
        setVisibilityTimer();
        setArrowVisibility();
        switch (view.getId()) {
            case R.id.left:
                listener.onLeft();
                break;
            case R.id.right:
                listener.onRight();
                break;
            case R.id.top:
                listener.onTop();
                break;
            case R.id.bottom:
                listener.onBottom();
                break;
        }
    }

    /**
     * Subclasses must handle top and bottom; left and right post navigation events unless
     * overridden.
     */
    public abstract static class OnNavigationListener {
        public abstract void onBottom();
        public abstract void onTop();

        public void onRight() {
            EventBus.getDefault().post(new GoRight());
        }

        public void onLeft() {
            EventBus.getDefault().post(new GoLeft());
        }
    }

    private void initAttributes(AttributeSet attrs) {
        // Each flag defaults to false, so an arrow not set in XML stays hidden.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.navigation_layout, 0, 0);
        try {
            mBottomArrow = a.getBoolean(R.styleable.navigation_layout_nav2Bottom, false);
            mTopArrow = a.getBoolean(R.styleable.navigation_layout_nav1Top, false);
            mLeftArrow = a.getBoolean(R.styleable.navigation_layout_nav3Left, false);
            mRightArrow = a.getBoolean(R.styleable.navigation_layout_nav4Right, false);
            setArrowVisibility();
        } finally {
            // Recycling in finally releases the TypedArray even if reading throws.
            a.recycle();
        }
    }

    private void setArrowVisibility() {
        // A null caption means the views are unbound, so nothing is changed; this one check covers
        // all five views.
        if(mBottomText != null) {
            if(mBottomArrow) {
                mBottomText.setVisibility(VISIBLE);
                mBottom.setVisibility(VISIBLE);
            }else {
                mBottomText.setVisibility(GONE);
                mBottom.setVisibility(GONE);
            }
            if(mTopArrow) {
                mTop.setVisibility(VISIBLE);
            }else {
                mTop.setVisibility(GONE);
            }
            if(mRightArrow) {
                mRight.setVisibility(VISIBLE);
            }else {
                mRight.setVisibility(GONE);
            }
            if(mLeftArrow) {
                mLeft.setVisibility(VISIBLE);
            }else {
                mLeft.setVisibility(GONE);
            }
        }
    }
}
