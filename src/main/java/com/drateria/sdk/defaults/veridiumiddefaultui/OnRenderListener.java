package com.drateria.sdk.defaults.veridiumiddefaultui;

import java.util.List;

/**
 * Told how the rendering of a registration form went.
 */
public interface OnRenderListener {

    /**
     * The form for the input status could not be rendered.
     */
    void onRenderError(String inputStatus, String error);

    /**
     * The form is in the container.
     *
     * @param outputStatus the registration modes the form may register in
     * @param formContent  the title the server gave the form, or null
     * @param styles       the styles of the login definition's options, or null
     */
    void onRenderSuccess(String inputStatus, List<String> outputStatus, String formContent, String styles);
}
