package com.drateria.sdk.licensing;

/**
 * Receives what the licence validator unwraps from a licence: for a validation the inner and the
 * outer licence JSON, for a decrypted message the message and the device id.
 */
public interface ILicensingListener {

    /**
     * What the parameters mean depends on the call: after a decryption, outerData holds the device
     * id.
     */
    void onSuccess(String data, String outerData);
}
