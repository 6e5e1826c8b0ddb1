/*
 * Single-method callback interface that signals a VFragment is ready.
 */
package com.drateria.sdk.vface;

public interface OnVFragmentReadyListener {
    void onVFragmentReady();
}
