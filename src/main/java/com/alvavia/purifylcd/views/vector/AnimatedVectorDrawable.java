/*
 * Loads an animated-vector XML resource into a drawable that paints flat vector paths scaled to
 * its bounds and animates their colours. getDrawable parses the outer file, and inflateVector
 * reads the referenced vector's size, viewport, alpha and paths. Each target's animator is aimed
 * at the VPath of the same name. VPath setters call invalidateSelf, so a colour change from a
 * running animator redraws the drawable. draw() then applies the viewport scale and combines the
 * colour, path and drawable alphas.
 */
package com.alvavia.purifylcd.views.vector;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws an {@code <animated-vector>} resource: its android:drawable {@code <vector>} (its paths)
 * and the animators of its {@code <target>} elements. Paths are found by android:name;
 * the animators run on them (properties fillColor and strokeColor) and every change redraws the
 * drawable.
 */
public class AnimatedVectorDrawable extends Drawable implements Animatable {

    private static final String TAG = AnimatedVectorDrawable.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    // Attribute sets for obtainAttributes, kept in ascending id order as it requires.
    private static final int[] VECTOR_ATTRS = sorted(android.R.attr.width, android.R.attr.height,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight, android.R.attr.alpha);
    /**
     * Because the arrays are sorted, index() returns each attribute's position in them, which is
     * also its index in the TypedArray that obtainAttributes returns.
     */
    private static final int[] PATH_ATTRS = sorted(android.R.attr.name, android.R.attr.pathData,
            android.R.attr.fillColor, android.R.attr.strokeColor, android.R.attr.strokeWidth,
            android.R.attr.fillAlpha, android.R.attr.strokeAlpha);

    private final List<VPath> mPaths = new ArrayList<>();
    /**
     * Maps android:name to its VPath. Only named paths are entered, and a later path with a
     * duplicate name replaces the earlier one, so animators aim at the last path with that name.
     */
    private final Map<String, Object> mTargets = new HashMap<>();
    private final ArrayList<Animator> mAnimators = new ArrayList<>();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private float mViewportWidth;
    private float mViewportHeight;
    /**
     * mBaseAlpha is the vector's android:alpha and mAlpha is the value from setAlpha; alpha()
     * multiplies both into every path's paint.
     */
    private float mBaseAlpha = 1f;
    private int mAlpha = 255;

    /**
     * Only getDrawable creates instances, so every drawable is filled by parsing.
     */
    private AnimatedVectorDrawable() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Parses the animated-vector resource resId. Returns null when it cannot be read.
     */
    public static AnimatedVectorDrawable getDrawable(Context context, int resId) {
        Resources res = context.getResources();
        try {
            XmlResourceParser parser = res.getXml(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            AnimatedVectorDrawable drawable = null;
            int type;
            // Only start tags matter. A target that comes before the animated-vector element is
            // skipped because no drawable exists yet, and a file without that element returns
            // null.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("animated-vector".equals(parser.getName())) {
                    drawable = new AnimatedVectorDrawable();
                    // A missing android:drawable yields 0, and res.getXml(0) throws
                    // Resources.NotFoundException, which the catch turns into a null result.
                    drawable.inflateVector(res, attrs.getAttributeResourceValue(ANDROID_NS, "drawable", 0));
                } else if ("target".equals(parser.getName()) && drawable != null) {
                    String name = attrs.getAttributeValue(ANDROID_NS, "name");
                    int animation = attrs.getAttributeResourceValue(ANDROID_NS, "animation", 0);
                    // A target without android:animation is skipped rather than registered.
                    if (animation != 0) {
                        drawable.setupAnimatorsForTarget(name, AnimatorInflater.loadAnimator(context, animation));
                    }
                }
            }
            parser.close();
            return drawable;
        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            Log.e(TAG, "cannot load animated vector " + resId, e);
            return null;
        }
    }

    private void inflateVector(Resources res, int vectorId) throws XmlPullParserException, IOException {
        XmlResourceParser parser = res.getXml(vectorId);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Tags other than vector and path are passed over, but paths nested inside them are still
        // read. Path attributes missing from the XML fall back to the defaults given here, such as
        // 1 for both alphas and 0, which draws nothing, for colours.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();
            if (type == XmlPullParser.START_TAG) {
                if ("vector".equals(tag)) {
                    TypedArray a = res.obtainAttributes(attrs, VECTOR_ATTRS);
                    mIntrinsicWidth = (int) a.getDimension(index(VECTOR_ATTRS, android.R.attr.width), 0);
                    mIntrinsicHeight = (int) a.getDimension(index(VECTOR_ATTRS, android.R.attr.height), 0);
                    // Without a viewport the intrinsic size is used, so one viewport unit maps to
                    // one pixel at intrinsic size.
                    mViewportWidth = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportWidth), mIntrinsicWidth);
                    mViewportHeight = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportHeight), mIntrinsicHeight);
                    mBaseAlpha = a.getFloat(index(VECTOR_ATTRS, android.R.attr.alpha), 1f);
                    a.recycle();
                } else if ("path".equals(tag)) {
                    VPath path = new VPath();
                    TypedArray a = res.obtainAttributes(attrs, PATH_ATTRS);
                    path.mName = a.getString(index(PATH_ATTRS, android.R.attr.name));
                    path.mPath = PathParser.createPathFromPathData(a.getString(index(PATH_ATTRS, android.R.attr.pathData)));
                    path.mFillColor = a.getColor(index(PATH_ATTRS, android.R.attr.fillColor), 0);
                    path.mStrokeColor = a.getColor(index(PATH_ATTRS, android.R.attr.strokeColor), 0);
                    path.mStrokeWidth = a.getFloat(index(PATH_ATTRS, android.R.attr.strokeWidth), 0);
                    path.mFillAlpha = a.getFloat(index(PATH_ATTRS, android.R.attr.fillAlpha), 1f);
                    path.mStrokeAlpha = a.getFloat(index(PATH_ATTRS, android.R.attr.strokeAlpha), 1f);
                    a.recycle();
                    mPaths.add(path);
                    if (path.mName != null) {
                        mTargets.put(path.mName, path);
                    }
                }
            }
        }
        parser.close();
    }

    /**
     * Points the animator at the path named name and registers it; start() runs it.
     */
    public void setupAnimatorsForTarget(String name, Animator animator) {
        // Animators for unknown names are dropped with a warning, so start() never runs an
        // animator without a target.
        Object target = mTargets.get(name);
        if (target == null) {
            Log.w(TAG, "no target named " + name);
            return;
        }
        // An ObjectAnimator for property fillColor or strokeColor reaches the VPath through its
        // public setFillColor or setStrokeColor.
        animator.setTarget(target);
        mAnimators.add(animator);
    }

    /**
     * Forgets the registered animators without touching them.
     */
    public void clearAnimators() {
        mAnimators.clear();
    }

    /**
     * Cancels the registered animators. Their listeners are removed first, because a cancel also
     * reports the end.
     */
    public void clearAllAnimations() {
        // Iterating over a copy keeps the loop valid if mAnimators changes while the animators are
        // being cancelled.
        for (Animator animator : new ArrayList<>(mAnimators)) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    /**
     * Starts every registered animator that is not started yet.
     */
    @Override
    public void start() {
        for (Animator animator : new ArrayList<>(mAnimators)) {
            // Running animators are left alone rather than restarted, so a second start() does not
            // rewind them.
            if (!animator.isStarted()) {
                animator.start();
            }
        }
    }

    @Override
    public void stop() {
        for (Animator animator : new ArrayList<>(mAnimators)) {
            // end() jumps each animator to its final values, so the paths keep their end colours.
            animator.end();
        }
    }

    @Override
    public boolean isRunning() {
        for (Animator animator : mAnimators) {
            if (animator.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds or a zero viewport draw nothing; the viewport check also keeps the scale
        // division from producing infinity.
        if (bounds.width() <= 0 || bounds.height() <= 0 || mViewportWidth <= 0 || mViewportHeight <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // The scale maps viewport units to pixels: a 24 by 24 viewport in 48 by 48 bounds scales
        // by 2, which also doubles the stroke width.
        canvas.scale(bounds.width() / mViewportWidth, bounds.height() / mViewportHeight);
        for (VPath path : mPaths) {
            if (path.mPath == null) {
                continue;
            }
            // A colour of 0 skips the fill. The stroke also needs a positive width, and it is
            // painted over the fill.
            if (path.mFillColor != 0) {
                mFillPaint.setColor(path.mFillColor);
                // Calling setAlpha after setColor replaces the colour's own alpha with the
                // combined value.
                mFillPaint.setAlpha(alpha(path.mFillColor, path.mFillAlpha));
                canvas.drawPath(path.mPath, mFillPaint);
            }
            if (path.mStrokeColor != 0 && path.mStrokeWidth > 0) {
                mStrokePaint.setColor(path.mStrokeColor);
                mStrokePaint.setAlpha(alpha(path.mStrokeColor, path.mStrokeAlpha));
                mStrokePaint.setStrokeWidth(path.mStrokeWidth);
                canvas.drawPath(path.mPath, mStrokePaint);
            }
        }
        canvas.restore();
    }

    private int alpha(int color, float pathAlpha) {
        // The colour's alpha byte is scaled by the path alpha, the vector alpha and mAlpha/255:
        // alpha 255 with path alpha 0.5, vector alpha 1 and mAlpha 255 gives round(127.5) = 128.
        return Math.round((color >>> 24) * pathAlpha * mBaseAlpha * mAlpha / 255f);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The drawable is always reported as translucent, since paths may be partly transparent or
        // leave parts of the bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    private static int index(int[] attrs, int attr) {
        // For an attribute in the sorted array this is its position; binarySearch returns a
        // negative value for one that is absent.
        return Arrays.binarySearch(attrs, attr);
    }

    /**
     * A named path: colours are ARGB ints, 0 draws nothing.
     */
    public class VPath {
        String mName;
        Path mPath;
        int mFillColor;
        int mStrokeColor;
        float mStrokeWidth;
        float mFillAlpha = 1f;
        float mStrokeAlpha = 1f;

        /**
         * VPath is an inner class, so invalidateSelf() in its setters acts on the drawable that
         * owns the path.
         */
        public int getFillColor() {
            return mFillColor;
        }

        public void setFillColor(int fillColor) {
            mFillColor = fillColor;
            invalidateSelf();
        }

        public int getStrokeColor() {
            return mStrokeColor;
        }

        public void setStrokeColor(int strokeColor) {
            mStrokeColor = strokeColor;
            invalidateSelf();
        }
    }
}
