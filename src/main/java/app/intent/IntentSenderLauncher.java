package app.intent;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Lets code start an IntentSender for a result without holding a concrete Activity.
 */
public interface IntentSenderLauncher {
    /**
     * Same as {@link android.app.Activity#startIntentSenderForResult(IntentSender, int,
     * Intent, int, int, int, Bundle)}.
     */
    void startIntentSender(IntentSender intent, int intentResultCode, Intent intentDataInput, int intentDataMask, int intentDataValues, int intentDataOutput, Bundle options) throws IntentSender.SendIntentException;
}
