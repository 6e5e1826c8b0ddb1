package core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.orchestrator.api.NotificationsListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaNotification;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import mvp.AuthPresenter;

/**
 * Turns pushes into pending intents through the SDK and hands each to the attached presenter;
 * when no presenter takes it, it is queued for the next one that attaches and a system
 * notification opens the app.
 */
public class PresenterHost implements NotificationsListener {

    private static final String CHANNEL_ID = "authentication";
    private static final int NOTIFICATION_ID = 1;

    private final NotificationManager notificationManager;
    private final Queue<DrateRiaPendingIntent> pendingIntents = new ConcurrentLinkedQueue<>();
    private volatile AuthPresenter<?> activePresenter;

    public PresenterHost(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public void onNotificationsReceived(List<DrateRiaNotification> notifications) {
        for (DrateRiaNotification notification : notifications) {
            deliver(VeridiumMobileSDK.getInstance().processNotification(notification));
        }
    }

    public void handlePushMessage(RemoteMessage message) {
        deliver(VeridiumMobileSDK.getInstance().processNotification(message.getData()));
    }

    public boolean hasPendingNotification() {
        return !pendingIntents.isEmpty();
    }

    public Queue<DrateRiaPendingIntent> getPendingIntents() {
        return pendingIntents;
    }

    /**
     * @param presenter the presenter of the screen in front, or null when none is attached
     */
    public void setActivePresenter(AuthPresenter<?> presenter) {
        activePresenter = presenter;
    }

    private void deliver(DrateRiaPendingIntent pendingIntent) {
        if (!pendingIntent.hasPendingIntent()) {
            return;
        }
        AuthPresenter<?> presenter = activePresenter;
        if (presenter != null && presenter.onPendingIntent(pendingIntent)) {
            return;
        }
        pendingIntents.add(pendingIntent);
        notifyPending();
    }

    private void notifyPending() {
        Context context = VeridiumApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent open = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.drateria_ic_fingerprint)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
