/*
 * Draws a loading spinner made of four round-capped arcs of decreasing length, each turning a full
 * circle at its own speed so the arcs overtake one another. init starts a single AnimatorSet of
 * four endlessly repeating value animators. Their update listeners store each arc's start angle
 * and invalidate the view, and onDraw reads those angles. onSizeChanged computes the square
 * drawing rectangle and the stroke width that onDraw relies on, and onDetachedFromWindow cancels
 * the animation.
 */
package com.drateria.mobilesdk.view.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.drateria.sdk.orchestrator.R;

public class VeridiumProgressBar extends View {

    /**
     * Only a key naming the animated value inside each ValueAnimator; it is not a property on any
     * target object.
     */
    private static final String PROPERTY_ARC_START_ANGLE = "PROPERTY_ARC_START_ANGLE";

    /**
     * The sweeps are 30%, 20%, 10% and 5% of a circle. With the initial start angles below, the
     * arcs begin at 0-108, 126-198, 216-252 and 270-288 degrees, leaving equal 18-degree gaps
     * between them.
     */
    private static final float FIRST_ARC_SWEEP_ANGLE = 108.00001f;
    private static final float SECOND_ARC_SWEEP_ANGLE = 72f;
    private static final float THIRD_ARC_SWEEP_ANGLE = 36f;
    private static final float FORTH_ARC_SWEEP_ANGLE = 18f;

    private static final float FIRST_ARC_INITIAL_START_ANGLE = 0f;
    private static final float SECOND_ARC_INITIAL_START_ANGLE = 126f;
    private static final float THIRD_ARC_INITIAL_START_ANGLE = 216.00002f;
    private static final float FORTH_ARC_INITIAL_START_ANGLE = 270f;

    /**
     * Written by the animator update listeners and read in onDraw.
     */
    private float mFirstArcStartAngle;
    private float mSecondArcStartAngle;
    private float mThirdArcStartAngle;
    private float mForthArcStartAngle;

    private Paint mPaint;
    /**
     * Assigned only in onSizeChanged, so drawing depends on the view having received a size first.
     */
    private RectF mRect;

    /**
     * Kept so the running set can be cancelled when the view leaves the window.
     */
    private Animator mAnimator;

    public VeridiumProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public VeridiumProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VeridiumProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A ValueAnimator with no target, so values reach the view only through update listeners.
     * RESTART jumps back to the start value after each cycle, which is invisible because the end
     * value is always the start plus 360.
     */
    private ValueAnimator createAngleRotationAnimator(float start, float end) {
        PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(PROPERTY_ARC_START_ANGLE, start, end);
        ValueAnimator animator = new ValueAnimator();
        animator.setValues(holder);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    private void init(Context context, AttributeSet attrs) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // An initial 8dp stroke that onSizeChanged later replaces with a width proportional to the
        // radius.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        TypedValue typedValue = new TypedValue();
        // The arc colour comes from the theme's colorControlActivated attribute, with references
        // resolved.
        context.getTheme().resolveAttribute(R.attr.colorControlActivated, typedValue, true);
        int color = typedValue.data;
        mPaint.setColor(color);

        initAnimators();
    }

    /**
     * The four durations of 2500, 1000, 1500 and 1000 ms... correction: 2500, 2000, 1500 and 1000
     * ms per full turn give 144, 180, 240 and 360 degrees per second, so the shorter arcs move
     * faster and lap the longer ones.
     */
    private void initAnimators() {
        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator firstAnimator = createAngleRotationAnimator(FIRST_ARC_INITIAL_START_ANGLE, FIRST_ARC_INITIAL_START_ANGLE + 360f);
        firstAnimator.setDuration(2500);
        // Each listener invalidates. Several invalidate calls within one frame still produce a
        // single redraw.
        firstAnimator.addUpdateListener(animation -> {
            mFirstArcStartAngle = (float)animation.getAnimatedValue(PROPERTY_ARC_START_ANGLE);
            invalidate();
        });

        ValueAnimator secondAnimator = createAngleRotationAnimator(SECOND_ARC_INITIAL_START_ANGLE, SECOND_ARC_INITIAL_START_ANGLE + 360f);
        secondAnimator.setDuration(2000);
        secondAnimator.addUpdateListener(animation -> {
            mSecondArcStartAngle = (float)animation.getAnimatedValue(PROPERTY_ARC_START_ANGLE);
            invalidate();
        });

        ValueAnimator thirdAnimator = createAngleRotationAnimator(THIRD_ARC_INITIAL_START_ANGLE, THIRD_ARC_INITIAL_START_ANGLE + 360f);
        thirdAnimator.setDuration(1500);
        thirdAnimator.addUpdateListener(animation -> {
            mThirdArcStartAngle = (float)animation.getAnimatedValue(PROPERTY_ARC_START_ANGLE);
            invalidate();
        });

        ValueAnimator forthAnimator = createAngleRotationAnimator(FORTH_ARC_INITIAL_START_ANGLE, FORTH_ARC_INITIAL_START_ANGLE + 360f);
        forthAnimator.setDuration(1000);
        forthAnimator.addUpdateListener(animation -> {
            mForthArcStartAngle = (float)animation.getAnimatedValue(PROPERTY_ARC_START_ANGLE);
            invalidate();
        });

        // The interpolator set on the AnimatorSet is applied to every child, giving constant
        // angular speed. The default ValueAnimator easing would make each arc speed up and slow
        // down on every turn.
        animatorSet.setInterpolator(new LinearInterpolator());
        // The children repeat forever, so the set never ends on its own and runs until it is
        // cancelled.
        animatorSet.playTogether(firstAnimator, secondAnimator, thirdAnimator, forthAnimator);
        animatorSet.start();

        mAnimator = animatorSet;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the update callbacks from invalidating a view that is no longer
        // attached.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // useCenter is false, so only the stroked arc is drawn, with no wedge to the centre.
        canvas.drawArc(mRect, mFirstArcStartAngle, FIRST_ARC_SWEEP_ANGLE, false, mPaint);
        canvas.drawArc(mRect, mSecondArcStartAngle, SECOND_ARC_SWEEP_ANGLE, false, mPaint);
        canvas.drawArc(mRect, mThirdArcStartAngle, THIRD_ARC_SWEEP_ANGLE, false, mPaint);
        canvas.drawArc(mRect, mForthArcStartAngle, FORTH_ARC_SWEEP_ANGLE, false, mPaint);
    }

    /**
     * Requests 48dp in each direction. resolveSizeAndState uses an EXACTLY spec as given, caps
     * 48dp to an AT_MOST limit, and uses 48dp when the spec is UNSPECIFIED. At density 2 with
     * wrap_content this gives 96 by 96 pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int desiredSize = size;

        setMeasuredDimension(
                resolveSizeAndState(desiredSize, widthMeasureSpec, 0),
                resolveSizeAndState(desiredSize, heightMeasureSpec, 0)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Finds the largest square centred inside the padded area. For a 100x80 view with 10px
        // padding on every side, the content area is 80x60, so dimen is 60, the radius 30 and the
        // centre (50, 40).
        float xPadding = getPaddingLeft();
        float yPadding = getPaddingTop();
        float xPaddingRight = getWidth() - getPaddingRight();
        float yPaddingBottom = getHeight() - getPaddingBottom();
        float dimen = Math.min(xPaddingRight - xPadding, yPaddingBottom - yPadding);
        float radius = dimen / 2;
        float center_x = (xPaddingRight + xPadding) / 2;
        float center_y = (yPaddingBottom + yPadding) / 2;

        // In that example the stroke is 30 / 4.5, about 6.67, overriding the 8dp set in init.
        float strokeWidth = radius / 4.5f;
        mPaint.setStrokeWidth(strokeWidth);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke width to
        // keep the ring's outer edge inside the square. In the example the rectangle runs from
        // about (23.3, 13.3) to (76.7, 66.7).
        float correction = strokeWidth / 2;
        mRect = new RectF(center_x - radius + correction, center_y - radius + correction,
                center_x + radius - correction, center_y + radius - correction);
    }
}
