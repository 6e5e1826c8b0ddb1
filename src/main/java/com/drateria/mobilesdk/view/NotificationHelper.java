/*
 * Wraps a context to register a high-importance notification channel and to build and post
 * notifications on it. The constructor creates the channel, using the ID "default" and the app's
 * label as its name. getNotification returns an unbuilt builder bound to that channel, and notify
 * builds and posts it through a lazily fetched NotificationManager.
 */
package com.drateria.mobilesdk.view;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.drateria.sdk.orchestrator.R;

/**
 * NotificationChannel exists only from API 26. This annotation adds no runtime check, so callers
 * must construct the helper only on such devices.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationHelper extends ContextWrapper {

    private NotificationManager manager;
    public static final String PRIMARY_CHANNEL = "default";

    public NotificationHelper(Context base) {
        super(base);

        // channel
        NotificationChannel chan1 = new NotificationChannel(PRIMARY_CHANNEL, base.getApplicationInfo().loadLabel(base.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
        chan1.setLightColor(base.getColor(R.color.drateria_color_blue));
        chan1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        chan1.enableLights(true);
        // Creating a channel whose ID already exists only updates its name and description, so
        // constructing several helpers does not duplicate the channel.
        getManager().createNotificationChannel(chan1);
    }

    /**
     * Fetches the system service once and caches it for later calls.
     */
    private NotificationManager getManager() {
        if (manager == null)
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        return manager;
    }

    /**
     * Returned unbuilt so callers can add options before passing it to notify. Auto-cancel removes
     * the notification when it is tapped.
     */
    public NotificationCompat.Builder getNotification(String title, String body) {
        return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true);
    }

    /**
     * Posting again with the same number replaces the notification already shown under that ID.
     */
    public void notify(int number, NotificationCompat.Builder notification) {
        getManager().notify(number, notification.build());
    }
}
