package com.drateria.sdk.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a camera preview undistorted. The aspect ratio is the camera's
 * height over width (1280x720 gives 0.5625); shown in portrait that is the view's width over
 * height. With a fixed width the height follows from it (720 px wide gives 1280 px high), with a
 * fixed height the width; the view may then overflow its parent. Until a ratio and a fixed side
 * are set, it measures as a plain FrameLayout.
 */
public class AspectRatioSafeFrameLayout extends FrameLayout {

    private float mAspectRatio;
    private boolean mFixedWidth;
    private boolean mFixedHeight;

    public AspectRatioSafeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        // The new ratio takes effect on the next measure pass.
        requestLayout();
    }

    public void setFixedWidth(boolean fixedWidth) {
        mFixedWidth = fixedWidth;
        requestLayout();
    }

    public void setFixedHeight(boolean fixedHeight) {
        mFixedHeight = fixedHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 (the default) or below, or no fixed side, leaves measuring to FrameLayout.
        if (mAspectRatio > 0 && (mFixedWidth || mFixedHeight)) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (mFixedWidth) {
                // When both flags are set, the fixed width wins. For example, 720 / 0.5625 = 1280.
                height = Math.round(width / mAspectRatio);
            } else {
                // For example, 1280 * 0.5625 = 720.
                width = Math.round(height * mAspectRatio);
            }
            // EXACTLY makes FrameLayout and its children take the derived size, even past the
            // parent's bounds.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
