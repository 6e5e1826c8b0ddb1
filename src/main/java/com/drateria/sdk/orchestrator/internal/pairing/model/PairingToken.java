/*
 * Holds the four strings that make up a pairing: a DMZ URL, a member-definition external id, an
 * enrollment token and login data, with value equality over all four.
 */
package com.drateria.sdk.orchestrator.internal.pairing.model;

import java.util.Objects;

/**
 * Basic data structure wrapping the pairing information.
 */
public class PairingToken {

    public final String dmzURL;
    public final String memberDefinitionExtId;
    public final String enrollmentToken;
    public final String loginData;

    public PairingToken(String dmzURL, String memberDefinitionExtId, String enrollmentToken,
                        String loginData) {
        this.dmzURL = dmzURL;
        this.memberDefinitionExtId = memberDefinitionExtId;
        this.enrollmentToken = enrollmentToken;
        this.loginData = loginData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PairingToken token = (PairingToken) o;
        // Two tokens are equal only when all four fields match by Objects.equals, with null equal
        // to null; hashCode uses the same fields, so equal tokens behave as the same map key.
        return Objects.equals(dmzURL, token.dmzURL) &&
                Objects.equals(memberDefinitionExtId, token.memberDefinitionExtId) &&
                Objects.equals(enrollmentToken, token.enrollmentToken) &&
                Objects.equals(loginData, token.loginData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dmzURL, memberDefinitionExtId, enrollmentToken, loginData);
    }

    @Override
    public String toString() {
        // Prints every field verbatim inside quotes, so a null field shows as 'null'.
        return "PairingToken{" +
                "dmzURL='" + dmzURL + '\'' +
                ", memberDefinitionExtId='" + memberDefinitionExtId + '\'' +
                ", enrollmentToken='" + enrollmentToken + '\'' +
                ", loginData='" + loginData + '\'' +
                '}';
    }
}
