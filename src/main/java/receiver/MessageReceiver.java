package receiver;

import android.content.Context;

/**
 * The app's receiver of messages, bound to the application context.
 */
public class MessageReceiver {

    private final Context context;

    /**
     * Package-private: other packages get an instance only through MessageReceivers.create.
     */
    MessageReceiver(Context context) {
        this.context = context;
    }
}
