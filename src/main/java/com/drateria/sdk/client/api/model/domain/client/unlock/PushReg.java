/*
 * Holds a push registration: an id fixed at construction and a push flag that can change later,
 * whose setter returns the same object for chaining.
 */
package com.drateria.sdk.client.api.model.domain.client.unlock;

public class PushReg {

    private final String id;
    private boolean enablePushes;

    public PushReg(String id, boolean enablePushes) {
        this.id = id;
        this.enablePushes = enablePushes;
    }

    public String getId() {
        return id;
    }

    public boolean isEnablePushes() {
        return enablePushes;
    }

    public PushReg setEnablePushes(boolean enablePushes) {
        this.enablePushes = enablePushes;
        return this;
    }
}
