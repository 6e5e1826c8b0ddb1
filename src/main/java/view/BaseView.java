package view;

import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.view.ui.IProgressView;
import com.drateria.sdk.DrateRiaPendingIntent;

/**
 * A screen that BaseAuthPresenter drives: progress, alerts and errors, plus what an SDK response
 * or a pushed pending intent leads to.
 */
public interface BaseView extends IProgressView {

    /**
     * @return whether the screen launched the intent
     */
    boolean handlePendingIntent(DrateRiaPendingIntent pendingIntent);

    /**
     * Launches the reset of an authentication method that the pending intent carries.
     */
    void startResetAuthentication(DrateRiaPendingIntent pendingIntent);

    /**
     * @param resultState 0 failed or timed out, 1 authenticated, 2 deferred
     */
    void showAuthenticationResult(int resultState,
                                  UserBehaviourOutput motionResult,
                                  UserBehaviourOutput contextResult,
                                  String description,
                                  Runnable onDismiss);

    /**
     * The offline one-time password, shown to the user as text.
     */
    void showOfflineOtp(String offlineOtp);
}
