/*
 * Image view that shows the current operating mode. It starts with an animated vector drawable.
 * Each goTo method swaps in the static drawable for one mode and then plays a wiggle animation,
 * loaded once at construction and shared by all of them. Drawing is done with anti-aliasing forced
 * on.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.views.vector.AnimatedVectorDrawable;

public class ModeImageView extends AppCompatImageView {

    private Animation anim;

    public ModeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setImageDrawable(AnimatedVectorDrawable.getDrawable(getContext(), R.drawable.single_animated));
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.wiggle);

    }

    public void wiggle() {
        // The same Animation instance is reused each time; starting it again restarts it on this
        // view.
        this.startAnimation(anim);
    }

    public void goToOff() {
        setImageResource(R.drawable.off);
        wiggle();
    }

    public void goToSilent() {
        setImageResource(R.drawable.silent);
        wiggle();
    }

    public void goToAuto() {
        setImageResource(R.drawable.auto);
        wiggle();
    }

    public void goToManual() {
        setImageResource(R.drawable.manual);
        wiggle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The filter clears and then sets the anti-alias flag on each paint used while drawing
        // children, so edges are smoothed whatever each paint's own setting is.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        super.dispatchDraw(canvas);
    }
}
