/*
 * Callback that receives the client's new locked state when it changes.
 */
package com.drateria.sdk.client.api;

public interface LockingListener {
    void onClientLockingChanged(boolean isLocked);
}
