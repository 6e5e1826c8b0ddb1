/*
 * Read-only view of a server error code and description. Nothing in this class assigns them, so a
 * new instance reports NO_ERROR and a null description.
 */
package com.drateria.sdk.client.api.model.domain.server;

public class DrateRiaServerError {

    public static final int NO_ERROR                      = 0;
    public static final int ERROR_COULD_NOT_FIND_DEVICE   = 118;
    public static final int ERROR_INVALID_UNLOCK_PASSWORD = 153;

    private int errorCode = NO_ERROR;
    private String errorDescription;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
