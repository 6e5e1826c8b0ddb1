package com.drateria.sdk.fourf.camera;

/**
 * A camera that cannot be used for four-finger capture: code 1 when the camera service fails, 2
 * when there is no rear camera. The code leads the message.
 */
public class FourFCameraException extends Exception {

    public FourFCameraException(int code, String message) {
        // For example, code 2 with "no rear camera" gives the message "2: no rear camera".
        super(code + ": " + message);
    }
}
