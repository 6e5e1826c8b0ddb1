/*
 * Returns the agent-mode fragment when ExportConfig.getAgentMode() is true and a plain
 * FourFUIFragment otherwise, with an unchecked cast to the caller's type.
 */
package com.drateria.sdk.fourf.ui;

import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.ExportConfig;
import com.drateria.sdk.fourf.FourFUIInterface;

public final class FourFUISelector {

    public static <FourFFragmentInterfaceUnion extends Fragment & FourFUIInterface> FourFFragmentInterfaceUnion getConfiguredUI() {
        if (ExportConfig.getAgentMode()) {
            return (FourFFragmentInterfaceUnion) new FourFAgentUIFragment();
        } else {
            return (FourFFragmentInterfaceUnion) new FourFUIFragment();
        }
    }

    /**
     * Private, so the class is used only through its static factory.
     */
    private FourFUISelector() {

    }

}
