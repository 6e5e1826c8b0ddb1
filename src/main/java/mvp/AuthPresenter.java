package mvp;

import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

/**
 * A presenter of a screen that shows authentication results and takes pending intents pushed
 * to the app while it is attached.
 */
public interface AuthPresenter<T> {

    /**
     * Handles both an error and a successful response from an SDK screen.
     */
    void onResponse(DrateRiaResponse response);

    /**
     * @return whether the screen took the intent
     */
    boolean onPendingIntent(DrateRiaPendingIntent pendingIntent);

    void attach();

    void detach();
}
