package com.drateria.sdk.orchestrator.api.response;

/**
 * A push notification for the app, delivered through NotificationsListener.
 */
public class DrateRiaNotification {
}
