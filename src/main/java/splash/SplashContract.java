/*
 * The start screen's duties: open setup, open the profiles list with result data, or launch a
 * pushed authentication.
 */
package splash;

import android.os.Bundle;

import com.drateria.mobilesdk.view.ui.IProgressView;
import com.drateria.sdk.DrateRiaPendingIntent;

/**
 * The start screen as StartupPresenter drives it.
 */
public interface SplashContract extends IProgressView {

    void openSetupDrateRia();

    void openProfiles(Bundle activityResultData);

    void launchAuthentication(DrateRiaPendingIntent pendingIntentData);
}
