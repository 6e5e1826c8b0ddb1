package com.drateria.sdk.orchestrator.api.response;

import java.util.Map;

/**
 * A push notification for the app, delivered through NotificationsListener.
 */
public class DrateRiaNotification {

    private final Map<String, String> mData;

    public DrateRiaNotification(Map<String, String> data) {
        // The map is kept as given, not copied, so later changes to it show through getData.
        mData = data;
    }

    /**
     * The push's values by name: its action name, its time stamp and what the action needs.
     */
    public Map<String, String> getData() {
        return mData;
    }
}
