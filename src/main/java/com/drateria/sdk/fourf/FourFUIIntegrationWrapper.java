package com.drateria.sdk.fourf;

import stubs.fourf.FourFEngineStandIn;

/**
 * The screen's buttons and dialog answers, passed to the FourF engine. The engine is a native
 * library that is not here; these calls go to its stand-in, stubs.fourf.FourFEngineStandIn.
 */
public class FourFUIIntegrationWrapper {

    /**
     * Answers the dialog of handleBlockingUIInstruction; the engine waits for this call.
     */
    public static void handledBlockingUIInstruction(FourFUIInterface.UserAction action) {
        FourFEngineStandIn.handledBlockingUIInstruction(action);
    }

    public static void requestForceCapture() {
        FourFEngineStandIn.requestForceCapture();
    }

    public static void requestSwitchHand() {
        FourFEngineStandIn.requestSwitchHand();
    }

    /**
     * The engine ends the capture with a CANCEL failure.
     */
    public static void requestCancel() {
        FourFEngineStandIn.requestCancel();
    }

    public static void requestHelp() {
        FourFEngineStandIn.requestHelp();
    }

    public static void requestInstructions() {
        FourFEngineStandIn.requestInstructions();
    }
}
