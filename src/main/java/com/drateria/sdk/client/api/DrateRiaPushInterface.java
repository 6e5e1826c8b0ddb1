/*
 * String constants for the key names of action name, timestamp, device status and client password.
 */
package com.drateria.sdk.client.api;

public interface DrateRiaPushInterface {
    static final String ACTION_NAME = "actionName";
    static final String TS = "ts";
    static final String DEVICE_STATUS = "deviceStatus";
    static final String CLIENT_PASSWORD = "clientPassword";
}
