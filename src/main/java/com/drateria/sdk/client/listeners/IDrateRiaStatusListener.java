package com.drateria.sdk.client.listeners;

/**
 * The client's owner, told when the client needs it to act.
 */
public interface IDrateRiaStatusListener {

    /**
     * A call needs the device certificate while the client is locked. The owner restores the
     * connection (for one, unlockClient) and then calls
     * DrateRiaClient.notifyConnectionRecoveryCompleted(); calls that need the device certificate
     * wait until then.
     */
    void recoverConnection();
}
