/*
 * Names the kinds of QR code content the SDK tells apart.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

public enum QRType {
    SERVER_PAIRING,
    ADD_PROFILE,
    ONLINE_AUTHENTICATION,
    OFFLINE_AUTHENTICATION,
    UNKNOWN,
    EXTERNAL_OTP
}
