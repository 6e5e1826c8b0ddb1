package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * Texture view that shows the camera2 preview; FourFCamera2 adds it to the preview holder and
 * listens for its surface texture.
 */
public class Camera2PreviewView extends TextureView {

    /**
     * Only the code constructor exists, so a layout cannot inflate this view.
     */
    public Camera2PreviewView(Context context) {
        super(context);
    }
}
