/*
 * Draws a glowing status ring centred in the view: a wide blurred circle, a sharp circle on top of
 * it, and a black circle that forms the hole. A colour change animates both ring paints from
 * lastColor to the new colour over 1500 ms. The show-me effect puts a sweep-gradient shader on
 * those paints and spins the whole view in 5-degree, 50 ms steps. The end of each step starts the
 * next, until stopShowMeEffect sets mStopCalled. While any effect runs, mIgnoreStatusChange blocks
 * setStatus; stopShowMeEffect and stopEffect clear it. A touch that goes down inside the
 * touch_dimen circle is passed on, and every other touch is consumed.
 */
package com.alvavia.purifylcd.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.util.AirQualityCalculator;

/**
 * This view handles the state of the main interface
 */
public class BlurSensorRingView extends View {

    private boolean showFull;
    private RectF mBlurRingRect;
    private RectF mArcRect;
    private RectF mHoleDimen;
    private SweepGradient mShader;

    /**
     * These run after the View super constructor has returned, so getResources is already usable;
     * each holds a resolved ARGB value, not a resource id.
     */
    private int black = getResources().getColor(R.color.black);
    private int unknown = getResources().getColor(R.color.shamrock_green);
    private int inferior = getResources().getColor(R.color.mango);
    private int fair = getResources().getColor(R.color.light_yellow);
    private int good = getResources().getColor(R.color.cerulean);
    private int poor = getResources().getColor(R.color.orange_red);
    private int excelent = getResources().getColor(R.color.shamrock_green);

    /**
     * This is the start colour of the next animation. It begins as unknown to match the first
     * paint colour, and it is set when an animation starts, so a later call animates from this
     * target rather than from the colour now shown.
     */
    private int lastColor = unknown;
    private Paint paintBlur;
    private Paint paintBlurHole;
    private Paint paintSimple;
    private Paint paintSimpleHole;
    private Paint borderPaint;

    /**
     * The centre is set on the first onDraw and reused by onTouchEvent; before the first draw both
     * values are 0.
     */
    float cX = 0;
    float cY = 0;

    /**
     * Flag to stop the rotation animation
     */
    private boolean mStopCalled;

    /**
     * While an effect is running, status changes are ignored so they
     * don't interfere with it.
     */
    private boolean mIgnoreStatusChange;

    public BlurSensorRingView(Context context) {
        this(context, null, 0);
    }

    public BlurSensorRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public BlurSensorRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The blur mask filter on paintBlur is drawn with software rendering, so the view stays on
        // a software layer outside the show-me effect.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        initColors();
    }

    /**
     * status.getColor() gives a colour resource id, resolved here. A status that arrives during an
     * effect is dropped, not stored, so the ring keeps the effect colour until the next setStatus
     * after the effect ends.
     */
    public void setStatus(final AirQualityCalculator.Status status) {
        if (!mIgnoreStatusChange) {
            setColor(getResources().getColor(status.getColor()));
        }
    }

    private void setUnknown() {
        setColor(unknown);
    }

    private void setInferior() {
        setColor(inferior);
    }

    private void setFair() {
        setColor(fair);
    }

    private void setGood() {
        setColor(good);
    }

    private void setPoor() {
        setColor(poor);
    }

    private void setExcellent() {
        setColor(excelent);
    }

    private void setColor(final int color) {
        setColor(color, 1500);
    }

    /**
     * Animates the Blur and the Simple Paint
     */
    private void setColor(final int color, final int time) {

        // Asking for the colour already targeted starts no animator and causes no redraw.
        if (lastColor != color) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, color);
            colorAnimation.setDuration(time);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Both paints take the same blended value on each frame, so the halo and the
                    // sharp ring change colour together; invalidate makes onDraw show it.
                    BlurSensorRingView.this.paintBlur.setColor((Integer) animator.getAnimatedValue());
                    BlurSensorRingView.this.paintSimple.setColor((Integer) animator.getAnimatedValue());
                    invalidate();
                }
            });

            colorAnimation.start();

            lastColor = color;
        }
    }

    /**
     * Init the colors being used
     */
    private void initColors() {
        paintSimple = new Paint();
        paintSimple.setAntiAlias(true);
        paintSimple.setDither(true);
        paintSimple.setColor(unknown);
        paintSimple.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ring_stroke));
        paintSimple.setStyle(Paint.Style.STROKE);
        paintSimple.setAntiAlias(true);

        paintSimpleHole = new Paint();
        paintSimpleHole.setAntiAlias(true);
        paintSimpleHole.setDither(true);
        paintSimpleHole.setColor(black);
        paintSimpleHole.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ring_stroke));
        paintSimpleHole.setStyle(Paint.Style.STROKE);
        paintSimpleHole.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(black);
        borderPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.border_stroke));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);


        // The paint copies every setting of paintSimple, then gets a wider blur_stroke width and a
        // 20 px normal blur, so it draws the soft halo under the sharp ring.
        paintBlur = new Paint();
        paintBlur.set(paintSimple);
        paintBlur.setColor(unknown);
        paintBlur.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.blur_stroke));
        paintBlur.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));

        paintBlurHole = new Paint();
        paintBlurHole.set(paintSimpleHole);
        paintBlurHole.setColor(black);
        paintBlurHole.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.blur_stroke));
        paintBlurHole.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Colors used should be put in this array
     */
    private int[] getRingColors() {
        // The first and last colours are the same, so the gradient wraps without a seam. With null
        // positions the five stops are evenly spaced at 0, 90, 180, 270 and 360 degrees.
        int[] arrayColors = new int[5];
        arrayColors[0] = getResources().getColor(R.color.aqua_blue);
        arrayColors[1] = getResources().getColor(R.color.orange_red);
        arrayColors[2] = getResources().getColor(R.color.toxic_green);
        arrayColors[3] = getResources().getColor(R.color.white);
        arrayColors[4] = getResources().getColor(R.color.aqua_blue);
        return arrayColors;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Center of the canvas will be the center of the SweepGradient
        if (mShader == null) {
            // Width and height are only known after layout, so the centre and shader are made on
            // the first draw and are not recomputed if the size changes later.
            cX = getWidth() / 2f;
            cY = getHeight() / 2f;
            mShader = new SweepGradient(cX, cY, getRingColors(), null);
        }

        // Each rect is a square around the centre with the dimension as its half-side. For
        // example, a status_ring_dimen of 100 px with the centre at (240, 240) gives the rect 140
        // to 340, which is a circle of radius 100.
        if (mArcRect == null) {
            mArcRect = new RectF(
                    cX - getResources().getDimensionPixelSize(R.dimen.status_ring_dimen),
                    cY - getResources().getDimensionPixelSize(R.dimen.status_ring_dimen),
                    cX + getResources().getDimensionPixelSize(R.dimen.status_ring_dimen),
                    cY + getResources().getDimensionPixelSize(R.dimen.status_ring_dimen)
            );

            mBlurRingRect = new RectF(
                    cX - getResources().getDimensionPixelSize(R.dimen.blur_ring_dimen),
                    cY - getResources().getDimensionPixelSize(R.dimen.blur_ring_dimen),
                    cX + getResources().getDimensionPixelSize(R.dimen.blur_ring_dimen),
                    cY + getResources().getDimensionPixelSize(R.dimen.blur_ring_dimen)
            );

            mHoleDimen = new RectF(
                    cX - getResources().getDimensionPixelSize(R.dimen.hole_dimen),
                    cY - getResources().getDimensionPixelSize(R.dimen.hole_dimen),
                    cX + getResources().getDimensionPixelSize(R.dimen.hole_dimen),
                    cY + getResources().getDimensionPixelSize(R.dimen.hole_dimen)
            );
        }

        if (showFull) {
            canvas.drawArc(mBlurRingRect, 0, 360, false, paintBlur);
            canvas.drawArc(mArcRect, 0, 360, false, paintSimple);
        } else {
            canvas.drawArc(mBlurRingRect, 0, 360, false, paintBlur);
            canvas.drawArc(mArcRect, 0, 360, false, paintSimple);
        }

        // The hole is drawn last, so its black stroke covers anything the rings drew underneath at
        // that radius.
        canvas.drawArc(mHoleDimen, 0, 360, false, paintSimpleHole);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_DOWN inside the inner circle returns false, so this view does not take the
        // gesture and it goes to the views behind it. Outside the circle, the case has no break
        // and falls through into the default branch, which returns true and consumes the gesture.
        boolean retValue;

        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                if (pointInCircle(touchX, touchY, cX, cY,
                        getResources().getDimensionPixelSize(R.dimen.touch_dimen))) {
                    retValue = false;
                    break;
                }
            }

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default: {
                retValue = true;
                break;
            }
        }
        return retValue;
    }

    /**
     * Check if a touch event was within the inner circle
     */
    boolean pointInCircle(float x, float y, float cx, float cy, float radius) {
        // Squared distances are compared, so no square root is needed. For example, a touch at
        // offset (3, 4) with radius 5 gives 25 <= 25, which counts as inside.
        float distancesquared = (x - cx) * (x - cx) + (y - cy) * (y - cy);
        return distancesquared <= radius * radius;
    }

    /**
     * Start the Show Me Effect
     */
    public void startShowMeEffect() {
        mIgnoreStatusChange = true;
        // The hardware layer is used only while the view rotates; stopShowMeEffect sets it back to
        // software.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // mStopCalled must be cleared before animateArc is called, or the first step would see the
        // old stop flag and never run.
        mStopCalled = false;
        // While a shader is set on these paints it takes the place of their solid colour.
        paintBlur.setShader(mShader);
        paintSimple.setShader(mShader);
        invalidate();
        animateArc(0, 5, 50);
    }

    /**
     * Stop the Show Me effect
     */
    public void stopShowMeEffect() {
        mIgnoreStatusChange = false;
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        paintBlur.setShader(null);
        paintSimple.setShader(null);
        invalidate();
        // Setting the flag does not cancel the step that is running; that step finishes, and its
        // onAnimationEnd then finds the flag and schedules no further step.
        mStopCalled = true;
    }

    /**
     * Start the updating effect
     */
    public void showUpdatingEffect() {
        // The ring moves to the good colour and stays there, locked against status updates, until
        // stopEffect; stopEffect does not restore the earlier colour.
        mIgnoreStatusChange = true;

        setGood();
    }

    /**
     * Start the showing error effect
     */
    public void showErrorEffect() {
        mIgnoreStatusChange = true;

        setPoor();
    }

    /***
     * Stop the current effect
     */
    public void stopEffect() {
        mIgnoreStatusChange = false;
    }

    /**
     * Keeps rotating the ring in small steps until the effect is stopped
     */
    private void animateArc(float fromAngle, final float toAngle, final long duration) {
        // Each step starts where the last one ended: 0 to 5, then 5 to 10, and so on. So 72 steps,
        // or about 3.6 s, make one full turn, and the angle keeps growing for as long as the
        // effect runs.
        if (!mStopCalled) {
            showFull = true;
            // The pivot at 0.5 of the view's own width and height makes the view spin about its
            // centre.
            RotateAnimation rotate = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(duration);
            invalidate();
            startAnimation(rotate);
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showFull = false;
                    // This recursive call is what keeps the loop going; it checks mStopCalled
                    // again before it starts another step.
                    animateArc(toAngle, toAngle + 5, duration);
                    invalidate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

}
