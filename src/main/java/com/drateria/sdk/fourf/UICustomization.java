package com.drateria.sdk.fourf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * The colours of the FourF result and step images: the back layer takes the background colour,
 * the front layer the foreground colour.
 */
public class UICustomization {

    private static final int BACKGROUND_COLOR = Color.rgb(0, 120, 200);
    private static final int FOREGROUND_COLOR = Color.WHITE;

    public static Drawable getImageWithBackgroundColor(Drawable image) {
        return tint(image, BACKGROUND_COLOR);
    }

    public static Drawable getImageWithForegroundColor(Drawable image) {
        return tint(image, FOREGROUND_COLOR);
    }

    private static Drawable tint(Drawable image, int color) {
        // A null image gives null, so callers can pass an optional drawable.
        if (image == null) {
            return null;
        }
        // mutate() keeps the filter off other drawables that share this one's constant state, such
        // as the same resource loaded elsewhere.
        Drawable tinted = image.mutate();
        // SRC_IN keeps the image's alpha and replaces its colour, so the shape stays and only the
        // fill changes.
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    private UICustomization() {
    }
}
