/*
 * Fires a callback once a click count reaches a fixed target, keeping the running count in the
 * listener itself, so one instance serves one view.
 */
package com.drateria.mobilesdk.view.ui.helper;

import android.view.View;

/**
 * Calls onMultipleClick on every clicksNeeded-th click, then counts again from zero.
 */
public abstract class MultipleClickListener implements View.OnClickListener {

    private final int mClicksNeeded;
    /**
     * Clicks since the callback last ran, from 0 up to mClicksNeeded.
     */
    private int mClicks;

    public MultipleClickListener(int clicksNeeded) {
        mClicksNeeded = clicksNeeded;
    }

    @Override
    public void onClick(View v) {
        mClicks++;
        if (mClicks == mClicksNeeded) {
            // The count is reset before the callback runs, so a click made from inside
            // onMultipleClick already counts toward the next round.
            mClicks = 0;
            onMultipleClick(v);
        }
    }

    public abstract void onMultipleClick(View v);
}
