/*
 * Hand toggle built in code: a background image lies under a horizontal row of two equal-width
 * labels for left and right. Selecting a side makes its label black and the other white, and
 * mirrors the background for left but not for right. Every constructor builds the views through
 * init, which starts with left selected. set_invisible and set_visible hide and restore the labels
 * and the background image.
 */
package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class LayoutSwitchHand extends RelativeLayout {

    ImageView iv_background;
    TextView tv_left;
    TextView tv_right;
    LinearLayout label_layout;

    public LayoutSwitchHand(Context context) {
        super(context);
        init(context);
    }

    public LayoutSwitchHand(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LayoutSwitchHand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Scale -1.0 mirrors the background horizontally. The selected label is black and the other
     * white.
     */
    private void set_left_selected() {
        tv_left.setTextColor(0xff000000);
        tv_right.setTextColor(0xffffffff);
        iv_background.setScaleX(-1.0f);
    }

    private void set_right_selected() {
        tv_left.setTextColor(0xffffffff);
        tv_right.setTextColor(0xff000000);
        iv_background.setScaleX(1.0f);
    }

    protected void init(Context context) {
        tv_left = new TextView(context);
        tv_right = new TextView(context);
        iv_background = new ImageView(context);
        label_layout = new LinearLayout(context);

        // Views are added before their layout params are touched, because addView supplies the
        // default params that getLayoutParams reads below; before that it would return null.
        label_layout.addView(tv_left);
        label_layout.addView(tv_right);
        addView(iv_background);
        addView(label_layout);

        label_layout.setOrientation(LinearLayout.HORIZONTAL);
        label_layout.setWeightSum(2.0f);
        tv_left.setText(R.string.drateria_fourf_left);
        tv_right.setText(R.string.drateria_fourf_right);
        tv_left.setAllCaps(true);
        tv_right.setAllCaps(true);
        tv_left.setGravity(Gravity.CENTER);
        tv_right.setGravity(Gravity.CENTER);
        iv_background.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_hand_selector, null));
        // Sizes are in dp. At density 2.0 the row is 340 by 60 pixels and each label is 170 by 60.
        float density = context.getResources().getDisplayMetrics().density;
        label_layout.getLayoutParams().height = (int)(density * 30);
        label_layout.getLayoutParams().width  = (int)(density * 170);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(density * 85), (int)(density * 30));
        // A weight of 1 out of a sum of 2 gives each label half the row.
        params.weight = 1.0f;
        params.gravity=Gravity.CENTER;
        tv_left.setLayoutParams(params);
        tv_right.setLayoutParams(params);
        set_left_selected();
    }

    public void isLeftHand(boolean isLeft) {
        if(isLeft) {
            set_left_selected();
        }else{
            set_right_selected();
        }
    }

    public void set_invisible() {
        tv_left.setVisibility(View.INVISIBLE);
        tv_right.setVisibility(View.INVISIBLE);
        iv_background.setImageResource(android.R.color.transparent);
    }

    public void set_visible() {
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        // Only the drawable is restored. The view's scaleX, and so the current selection, stays as
        // it was.
        iv_background.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_hand_selector, null));
    }
}
