/*
 * Builds the message receiver on the application context rather than the caller's context.
 */
package receiver;

import android.content.Context;

/**
 * Creates the app's message receiver.
 */
public final class MessageReceivers {

    public static MessageReceiver create(Context context) {
        return new MessageReceiver(context.getApplicationContext());
    }

    private MessageReceivers() {
    }
}
