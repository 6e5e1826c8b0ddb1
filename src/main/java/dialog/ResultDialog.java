/*
 * Fills an authentication result dialog. setState picks a title from a state index, and each text
 * view is hidden whenever its text is null or empty. buildDetails joins the motion and context
 * results into newline-separated lines, skipping any null result.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;

import java.util.Locale;

/**
 * The result of an authentication: its state as the title, a message, and the behaviour analysis details.
 */
public class ResultDialog extends Dialog {

    /**
     * Indexed by state: 0 failed, 1 authenticated, 2 deferred; any other state throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] STATE_TITLES = {
            R.string.result_dialog_failed, R.string.result_dialog_authenticated, R.string.result_dialog_deferred};

    private final TextView titleView;
    private final TextView messageView;
    private final TextView detailsView;

    public ResultDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_result);
        titleView = findViewById(R.id.tv_result_title);
        messageView = findViewById(R.id.tv_result_message);
        detailsView = findViewById(R.id.tv_result_details);
    }

    /**
     * @param state 0 failed or timed out, 1 authenticated, 2 deferred
     */
    public void setState(int state) {
        // The title stays hidden until a state is set.
        titleView.setText(STATE_TITLES[state]);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        show(messageView, message);
    }

    public void setDetails(String details) {
        show(detailsView, details);
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // A null or empty string hides the view instead of leaving a blank gap.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * One line for each result there is: motion, then context.
     */
    public static String buildDetails(UserBehaviourOutput motionResult, UserBehaviourOutput contextResult) {
        StringBuilder details = new StringBuilder();
        // The order is fixed: motion first, then context.
        appendResult(details, "Motion", motionResult);
        appendResult(details, "Context", contextResult);
        return details.toString();
    }

    public static String buildMessage(UserBehaviourOutput motionResult, UserBehaviourOutput contextResult) {
        return buildDetails(motionResult, contextResult);
    }

    private static void appendResult(StringBuilder details, String label, UserBehaviourOutput result) {
        if (result == null) {
            return;
        }
        // A newline goes in only between lines. With both results present the output has two
        // lines; with only context present it has one line and no leading newline.
        if (details.length() > 0) {
            details.append("\n");
        }
        details.append(label).append(": ");
        // An error message replaces the confidence and score.
        if (result.errorMessage != null) {
            details.append(result.errorMessage);
        } else {
            // The score is formatted with Locale.US and two decimals, so 0.876 becomes "(score
            // 0.88)" with a dot on any device locale.
            details.append(result.answerConfidence)
                    .append(String.format(Locale.US, " (score %.2f)", result.score));
        }
    }
}
