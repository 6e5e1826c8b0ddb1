package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.drateria.authenticator.R;

/**
 * A dialog showing one message, such as an offline one-time password; it closes on a tap outside or back.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String message) {
        super(context);
        // The layout must be set before findViewById, which otherwise finds no view and returns
        // null.
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
    }
}
