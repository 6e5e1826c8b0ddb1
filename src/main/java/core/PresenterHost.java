/*
 * Turns each push into an SDK pending intent and hands it to whichever presenter is attached.
 * Pushes arrive either as a list from the SDK's listener or as one Firebase message, and both
 * paths go through processNotification and then deliver. An intent the presenter refuses, or that
 * arrives while no presenter is attached, is queued for later. On Android O and above, a queued
 * intent also posts a notification that opens the app. The queue is concurrent and the presenter
 * field is volatile, so delivery and attachment can run on different threads.
 */
package core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.NotificationHelper;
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
 * notification (NotificationHelper's, from Android O) opens the app.
 */
public class PresenterHost implements NotificationsListener {

    /**
     * A fixed id, so each new notification replaces the previous one: two queued pushes show as a
     * single notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Kept in arrival order; getPendingIntents exposes this live queue to whatever later drains
     * it.
     */
    private final Queue<DrateRiaPendingIntent> pendingIntents = new ConcurrentLinkedQueue<>();
    private volatile AuthPresenter<?> activePresenter;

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
        // Read once into a local, so the null check and the call use the same presenter even if
        // setActivePresenter runs in between.
        AuthPresenter<?> presenter = activePresenter;
        if (presenter != null && presenter.onPendingIntent(pendingIntent)) {
            return;
        }
        // Reached when there is no presenter or it returned false.
        pendingIntents.add(pendingIntent);
        notifyPending();
    }

    private void notifyPending() {
        // Below O the intent is only queued and no notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = VeridiumApplication.getInstance();
        // The app's own launcher intent, so a tap opens the app from its start screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
        // refreshed; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent open = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper helper = new NotificationHelper(context);
        helper.notify(NOTIFICATION_ID, helper.getNotification(context.getString(R.string.app_name), null)
                .setSmallIcon(R.drawable.drateria_ic_fingerprint)
                .setContentIntent(open));
    }
}
