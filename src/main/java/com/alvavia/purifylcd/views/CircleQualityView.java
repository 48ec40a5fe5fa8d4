/*
 * Shows an air-quality level with five dots in an animated vector drawable, whose animation
 * targets are named "0" to "4". setStatus lights dots 0 to mode in the colour for that level,
 * animating fill and stroke from the colours of the previous status. While no status has been set
 * (mStatus is -1), a waiting animation pulses one dot grey at a time. A static runnable on a
 * shared WeakHandler starts it one second after construction. The end of each pulse calls
 * setWaitingStatus with the next index. After index 4, the dot is chosen from currentTimeLeft /
 * MAX_TIME, with the earlier dots filled. The loop stops once a status is set, the dots are
 * unbound, or the time left reaches zero.
 */
package com.alvavia.purifylcd.views;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.views.vector.AnimatedVectorDrawable;

import java.lang.ref.WeakReference;

public class CircleQualityView extends FrameLayout {

    @BindView(R.id.dots)
    ImageView mDots;

    private Unbinder unbind;

    /**
     * The field is static, so each new instance overwrites it; the weak reference means a queued
     * runnable does not keep a discarded view alive.
     */
    private static AnimationRunnable sRunnable;
    private static WeakHandler handler = new WeakHandler();
    /**
     * -1 means no status has been set, and the waiting animation runs only in this state; setMode
     * replaces it with each new mode.
     */
    private int mStatus = -1;
    /**
     * This becomes true whenever setWaitingStatus returns without scheduling another pulse.
     */
    public boolean mAnimationEnded;

    /**
     * This is the denominator for the fraction of time left, in the same units as currentTimeLeft.
     */
    private int MAX_TIME = 330;
    private int currentTimeLeft = 0;
    private Integer mLastStatus;

    public CircleQualityView(Context context) {
        super(context);
        init();
    }

    public CircleQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.circle_quality_view, null);
        // Binding must happen before setDots, which uses mDots.
        unbind = ButterKnife.bind(this, view);
        addView(view);
        setDots();

        sRunnable = new AnimationRunnable(new WeakReference<CircleQualityView>(this));
        // The first waiting pulse starts at dot 0 after 1000 ms.
        handler.postDelayed(sRunnable, 1000);
    }

    public void setDots() {
        mDots.setImageDrawable(AnimatedVectorDrawable.getDrawable(getContext(),R.drawable.dots));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (unbind != null) {
                // Unbinding sets mDots to null, so later status and waiting calls do nothing. A
                // second unbind throws IllegalStateException, which is caught here so a repeated
                // detach does not crash.
                unbind.unbind();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setMaxTime(final int time) {
        MAX_TIME = time;
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.navigation_layout, 0, 0);

        attr.recycle();
    }

    public void setStatus(final Integer mode) {
        mLastStatus = mode;

        // A null mode is recorded but changes nothing on screen; a non-null mode animates over
        // 1000 ms.
        if (mode != null)
            setStatus(mode, 1000);
    }

    public void setStatus(final Integer mode, final int speed) {

        // A mode equal to mStatus does nothing. A null mode gets past the first test but is
        // stopped by the inner check.
        if(mode == null || mStatus != mode) {
            if (mode != null && mDots != null){
                final AnimatedVectorDrawable vector = (AnimatedVectorDrawable) mDots.getDrawable();
                if (vector != null) {
                    vector.clearAllAnimations();
                    vector.clearAnimators();
                    vector.stop();
                    // setMode has to run between stop and start, because the animators it attaches
                    // are the ones start then plays.
                    setMode(mode,vector,speed);
                    vector.start();
                }
            }
        }
    }

    public void setWaitingStatus(final int start) {
        mAnimationEnded = false;

        // This check runs on every pulse, so a status set during the loop ends it when the current
        // pulse finishes.
        if (mStatus != -1){
            mAnimationEnded = true;
            return;
        }

        if (mDots == null)   {
            mAnimationEnded = true;
            return;
        }

        final AnimatedVectorDrawable vector = (AnimatedVectorDrawable) mDots.getDrawable();
        if (vector == null){
            mAnimationEnded = true;
            return;
        }

        vector.clearAnimators();
        vector.stop();

        int nextAnimation = start;
        // Indexes 0 to 4 are pulsed in turn; at 5 or more, the dot comes from the time left. For
        // example, with MAX_TIME 330 and 150 left, 150 / 330 is about 0.45, which picks dot 2, so
        // dots 0 to 2 are filled and dot 2 pulses. If setCurrentTimeLeft was never called, the
        // fraction is 0, so all five dots fill and the loop ends.
        if (start > 4) {
            nextAnimation = 0;

            double percentLeft = currentTimeLeft / ((double)MAX_TIME);

            if (percentLeft > 0.8){
                nextAnimation = 0;
            } else if (percentLeft > 0.6){
                nextAnimation = 1;
            } else if (percentLeft > 0.4){
                nextAnimation = 2;
            } else if (percentLeft > 0.2){
                nextAnimation = 3;
            } else if (percentLeft > 0 || percentLeft == 0){
                nextAnimation = 4;
            }

            fillAll(nextAnimation,vector);

            if (percentLeft == 0) {
                mAnimationEnded = true;
                return;
            }
        }

        // Each pulse fades in over 500 ms, then fades out over 500 ms after a 500 ms delay, one
        // second per dot. The 1000 ms default from getColorAnimator is replaced by these
        // durations.
        final ObjectAnimator animator = getColorAnimator(vector, android.R.color.transparent, R.color.md_grey_500);
        final ObjectAnimator animatorTransparent = getColorAnimator(vector, R.color.md_grey_500, android.R.color.transparent);

        animator.setDuration(500);
        animatorTransparent.setDuration(500);
        animatorTransparent.setStartDelay(500);

        vector.setupAnimatorsForTarget("" + nextAnimation, animator);
        vector.setupAnimatorsForTarget("" + nextAnimation, animatorTransparent);

        final int finalStart = nextAnimation;
        animatorTransparent.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a time-based pick of k, the next indexes are k + 1 to 4, pulsed directly;
                // after that, 5 brings back the time-based choice. A pick of 4 therefore
                // recomputes the dot every second.
                setWaitingStatus(finalStart + 1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        vector.start();
    }

    public void setCurrentTimeLeft(int currentTimeLeft) {
        this.currentTimeLeft = currentTimeLeft < 0 ? 0 : currentTimeLeft;
    }

    private void fillAll(int count,AnimatedVectorDrawable vector){
        // The bound is inclusive, so count 2 instantly colours dots 0, 1 and 2 grey with
        // zero-length animators.
        for (int i = 0; i <= count;i++){
            final ObjectAnimator animator = getColorAnimator(vector, R.color.md_grey_500,R.color.md_grey_500);
            animator.setDuration(0);
            vector.setupAnimatorsForTarget("" + i, animator);
        }
        vector.start();
    }

    /**
     * This returns colour resource ids. Level k colours dots 0 to k in one colour, and any other
     * value, such as -1 or 5, leaves all five dots at the default. For example, 2 gives three
     * light_yellow dots followed by two defaults.
     */
    private int[] getStatusColors(int last, int defaultColor){
        int[] colors = new int[]{
            defaultColor,
            defaultColor,
            defaultColor,
            defaultColor,
            defaultColor
        };

        switch (last){
            case 0:
                colors[0] = R.color.shamrock_green;
                break;
            case 1:
                colors[0] = R.color.cerulean;
                colors[1] = R.color.cerulean;
                break;
            case 2:
                colors[0] = R.color.light_yellow;
                colors[1] = R.color.light_yellow;
                colors[2] = R.color.light_yellow;
                break;
            case 3:
                colors[0] = R.color.mango;
                colors[1] = R.color.mango;
                colors[2] = R.color.mango;
                colors[3] = R.color.mango;
                break;
            case 4:
                colors[0] = R.color.orange_red;
                colors[1] = R.color.orange_red;
                colors[2] = R.color.orange_red;
                colors[3] = R.color.orange_red;
                colors[4] = R.color.orange_red;
                break;
        }
        return colors;
    }

    private void setMode(final int mode, final AnimatedVectorDrawable vector, final int speed) {
        // Fill defaults to transparent and border to grey. The first call, with mStatus at -1,
        // therefore animates from all-default colours.
        final int[] lastColors = getStatusColors(mStatus,android.R.color.transparent);
        final int[] nextColors = getStatusColors(mode,android.R.color.transparent);

        final int[] lastBorderColors = getStatusColors(mStatus,R.color.md_grey_500);
        final int[] nextBorderColors = getStatusColors(mode,R.color.md_grey_500);

        // mStatus is updated before the animators run, so the next setMode starts from this mode's
        // colours.
        mStatus = mode;

        for (int i = 0; i <= 4;i++) {
            vector.setupAnimatorsForTarget(""+i, getColorAnimator(vector, lastColors[i], nextColors[i],speed));
            vector.setupAnimatorsForTarget(""+i, getBorderColorAnimator(vector,lastBorderColors[i],nextBorderColors[i],speed));
        }
    }

    /**
     * The statuses follow getStatusColors: 0 (excellent, one green dot) to 4 (poor, five red
     * dots); unknown is 5, which leaves every dot grey.
     */
    public void setExcelent() {
        setStatus(0);
    }

    public void setGood() {
        setStatus(1);
    }

    public void setFair() {
        setStatus(2);
    }

    public void setInferior() {
        setStatus(3);
    }

    public void setPoor() {
        setStatus(4);
    }

    public void setUnknown() {
        setStatus(5);
    }

    protected ObjectAnimator getColorAnimator(AnimatedVectorDrawable vector, int colorIn, int colorOut, int speed) {
        // The animator sets the vector's fillColor property. ArgbEvaluator blends each colour
        // channel separately; plain int steps between two packed colours would give wrong colours
        // in between.
        final ObjectAnimator animator = ObjectAnimator.ofInt(vector, "fillColor", getResources().getColor(colorIn), getResources().getColor(colorOut));
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(speed);
        return animator;
    }

    protected ObjectAnimator getColorAnimator(AnimatedVectorDrawable vector, int colorIn, int colorOut) {
        return getColorAnimator(vector, colorIn, colorOut, 1000);
    }

    protected ObjectAnimator getBorderColorAnimator(AnimatedVectorDrawable vector, int colorIn, int colorOut, int speed) {
        // Same as getColorAnimator, but it drives the strokeColor property, which forms each dot's
        // outline.
        final ObjectAnimator animator = ObjectAnimator.ofInt(vector, "strokeColor", getResources().getColor(colorIn), getResources().getColor(colorOut));
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(speed);
        return animator;
    }

    protected ObjectAnimator getBorderColorAnimator(AnimatedVectorDrawable vector, int colorIn, int colorOut) {
        return getBorderColorAnimator(vector, colorIn, colorOut,1000);
    }

    private static class AnimationRunnable implements Runnable{
        private WeakReference<CircleQualityView> reference;

        public AnimationRunnable(WeakReference<CircleQualityView> reference) {
            this.reference = reference;
        }

        @Override
        public void run() {
            CircleQualityView qualityView = reference.get();
            // If the view has already been collected, the runnable does nothing and no waiting
            // animation starts.
            if (qualityView != null) {
                qualityView.setWaitingStatus(0);
            }
        }
    }
}
