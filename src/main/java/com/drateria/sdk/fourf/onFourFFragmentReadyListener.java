package com.drateria.sdk.fourf;

/**
 * Told by the FourF screen when it can host the camera preview (view made, camera permission
 * granted), or that it cannot.
 */
public interface onFourFFragmentReadyListener {

    void onFourFFragmentReady();

    /**
     * Called in place of onFourFFragmentReady, for example when camera permission is refused.
     */
    void onFourFFragmentFail();
}
