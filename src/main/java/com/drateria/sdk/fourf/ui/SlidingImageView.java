/*
 * Image view that draws only the left part of its clip area, in proportion to mPercent, and asks
 * for a redraw after every draw so changes to mPercent show without further calls.
 */
package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SlidingImageView extends AppCompatImageView
    {
        private Rect mRect = new Rect();
        /**
         * Fraction of the width to draw: 0.0 draws nothing and 1.0 draws the whole view.
         */
        public float mPercent = 0.0f;

        public SlidingImageView(Context aContext)
        {
            super(aContext);
            // MATRIX scaling draws the drawable through the image matrix instead of fitting it to
            // the view.
            this.setScaleType(ImageView.ScaleType.MATRIX);
        }

        public SlidingImageView(Context aContext, @androidx.annotation.Nullable AttributeSet attrs)
        {
            super(aContext, attrs);
        }

        public int currentXPos;

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.getClipBounds(mRect);
            // Right edge of the clip area before it is trimmed.
            currentXPos = mRect.right;
            // Only draw the leftmost mPercent of the clip bounds
            Rect bounds = mRect;
            int widthOfBounds = bounds.width();
            // Example: a width of 400 and mPercent of 0.25 give 100, so only pixels from left to
            // left + 100 are drawn.
            int percentAmount = Math.round(widthOfBounds * mPercent);
            bounds.right = bounds.left + percentAmount;
            canvas.clipRect(bounds);
            super.onDraw(canvas);
            // Schedules the next draw, so the view redraws continuously.
            invalidate();
        }

    }
