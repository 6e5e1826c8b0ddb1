/*
 * Starts the program on an in-process host with no licence and walks through the screens it opens.
 * Each screen is built from the intent the previous one started, then its visible texts are
 * printed and its window is drawn to a PNG. Waiting for the next screen runs the main looper and
 * sleeps between tries, because screens may start their successor from other threads. A failed
 * start is reported as output rather than as a test failure. The host is stopped on every path.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start (README, "Start"): the host starts it with no licence, then the launcher activity and
 * each screen it moves to are built, printed and drawn to target/screens/. Without a licence the program
 * stops at its licence check, which is printed as where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            System.out.println("[start] stand-in server: " + host.server.getWebsecUrl());
            System.out.println("[start] pairing token: " + host.server.issuePairingToken("member-1"));
            try {
                host.startProgram(null);
            } catch (RuntimeException e) {
                // Printing the exception and each cause, then returning, ends the test as passed;
                // the finally block still stops the host.
                System.out.println("[start] stopped at: " + e);
                for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                    System.out.println("[start]   caused by: " + cause);
                }
                return;
            }
            Intent next = host.launcher();
            // At most ten screens are shown; the walk also ends early when a screen starts nothing
            // within the wait in nextStarted.
            for (int screen = 1; next != null && screen <= 10; screen++) {
                // The class is loaded from the intent's component name; asSubclass throws
                // ClassCastException if that class is not an Activity.
                Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                show(screen, activity);
                next = nextStarted(activity);
            }
        } finally {
            host.stop();
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("[start] screen " + screen + ": " + name + ", title \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap rejects a zero width or height, so a root that was never laid out gives a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", screen + "-" + name + ".png");
        // mkdirs creates target/screens on first use and does nothing when it already exists.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start]   drawn to " + png.getPath());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons reach this branch and are labelled separately.
            System.out.println("[start]   " + (view instanceof Button ? "button" : "text") + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Screens may load off the main thread; waits a while for the one this screen starts. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // Sixty rounds with a 50 ms sleep wait about three seconds at most before giving up with
        // null.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
