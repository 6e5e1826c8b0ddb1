/*
 * Callback handed a batch of notification objects as a single list.
 */
package com.drateria.sdk.orchestrator.api;

import com.drateria.sdk.orchestrator.api.response.DrateRiaNotification;

import java.util.List;

public interface NotificationsListener {

    void onNotificationsReceived(List<DrateRiaNotification> notifications);
}
