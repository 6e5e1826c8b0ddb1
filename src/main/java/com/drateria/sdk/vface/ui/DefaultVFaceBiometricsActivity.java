package com.drateria.sdk.vface.ui;

import com.drateria.sdk.vface.VFaceBiometricsActivity;
import com.drateria.sdk.vface.VFaceFragment;

/**
 * The VFACE capture activity with the default capture fragment.
 */
public class DefaultVFaceBiometricsActivity extends VFaceBiometricsActivity {

    @Override
    protected VFaceFragment fragmentToShow() {
        // A new fragment is built each time the base activity asks for one.
        return new DefaultVFaceFragment();
    }
}
