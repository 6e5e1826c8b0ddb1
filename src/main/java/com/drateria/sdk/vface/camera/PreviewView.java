package com.drateria.sdk.vface.camera;

import android.content.Context;
import android.hardware.Camera;

import com.drateria.sdk.fourf.camera.Camera1PreviewView;

/**
 * The face module's camera preview: the 4F module's view, whose fatal error is the face camera's.
 */
public class PreviewView extends Camera1PreviewView {

    public PreviewView(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
        super(context, camera, previewCallback);
    }

    @Override
    protected void onFatalError() {
        // Overridden so a fatal camera error reaches the face module through its wrapper.
        VFaceCameraIntegrationWrapper.fatalError();
    }
}
