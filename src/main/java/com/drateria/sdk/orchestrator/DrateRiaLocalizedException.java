/*
 * Exception whose message gains its numeric code, inherited from the parent exception, only in
 * verbose mode.
 */
package com.drateria.sdk.orchestrator;

import com.drateria.sdk.DrateRiaException;

public class DrateRiaLocalizedException extends DrateRiaException {

    private boolean isVerboseMode;

    public DrateRiaLocalizedException(int code, String message, boolean isVerboseMode) {
        super(code, message);
        this.isVerboseMode = isVerboseMode;
    }

    @Override
    public String getMessage() {
        // Message "Timeout" with code 7 in verbose mode yields "Timeout", a blank line, then
        // "ErrorCode:7"; otherwise the parent message is returned unchanged.
        return super.getMessage() + (isVerboseMode ? "\n\nErrorCode:" + code : "");
    }
}
