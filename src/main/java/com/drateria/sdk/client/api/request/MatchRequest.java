/*
 * Request for the MATCH method carrying biometric data as a string together with its packaging
 * format, biometric type, client shared data and session id. The class only stores these values
 * and checks none of them, and every field stays null until its setter runs.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.MatchResponse;
import com.drateria.sdk.model.domain.PackagingFormat;

public class MatchRequest extends DrateRiaRequest<MatchResponse> {

    /**
     * Held as a String, so any binary biometric content must already be in text form before
     * setBiometricData is called.
     */
    private String biometricData;

    private PackagingFormat biometricFormat;

    private String biometricType;

    private String clientSharedData;

    private String sessionId;

    public MatchRequest() {
        super(VeridiumIDAPIMethod.MATCH);
    }

    public String getBiometricData() {
        return biometricData;
    }

    public PackagingFormat getBiometricFormat() {
        return biometricFormat;
    }

    public String getBiometricType() {
        return biometricType;
    }

    public String getClientSharedData() {
        return clientSharedData;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setBiometricData(String biometricData) {
        this.biometricData = biometricData;
    }

    public void setBiometricFormat(PackagingFormat biometricFormat) {
        this.biometricFormat = biometricFormat;
    }

    public void setBiometricType(String biometricType) {
        this.biometricType = biometricType;
    }

    public void setClientSharedData(String clientSharedData) {
        this.clientSharedData = clientSharedData;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
