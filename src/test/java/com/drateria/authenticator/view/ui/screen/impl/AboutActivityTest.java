/*
 * Drives the About screen as a user would: each test starts the licensed program through AppHost,
 * opens the profiles list, taps its About button and builds About from the intent that click
 * recorded. Seven taps on About's toolbar reveal the Debug settings entry and turn on the SDK
 * configuration's debug flag. From there the tests check the accuracy field, which survives a host
 * restart, and the log export, which hands a content URI to a share target. They also check Help's
 * single server row, which opens a browser.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import static host.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import host.AppHost;

/**
 * About (reached from the profiles list), its hidden Debug settings and Help, with the program started by the
 * host behind the licence check (ValidLicenceShadow). The face module's package is instrumented so that its native
 * library (vface_shared, not on this host) isn't loaded when the log export asks the modules' versions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = {"com.drateria.sdk.orchestrator.internal.device.integrity", "com.drateria.sdk.vface"})
public class AboutActivityTest {

    // Rebuilt in each setUp and replaced partway through the restart test, so tearDown stops
    // whichever host is current.
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sevenTapsUnlockDebugModeAndHelpListsTheServers() throws Exception {
        // Pairs with a server before About opens, so that Help has one server to list; the test
        // waits on await so pairing has finished first.
        VeridiumMobileSDK.getInstance().getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        AboutActivity about = openAbout();
        View debugMode = about.findViewById(R.id.tv_debug_mode);
        // The debug entry starts hidden; only the toolbar clicks below make it visible.
        assertEquals(View.GONE, debugMode.getVisibility());

        // Seven taps, the same count openDebugMode uses; both the view's visibility and the
        // configuration's debug flag are checked afterwards.
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.toolbar).performClick();
        }
        assertEquals(View.VISIBLE, debugMode.getVisibility());
        assertTrue(VeridiumMobileSDK.getInstance().getConfiguration().isDebugEnabled());
        debugMode.performClick();
        assertEquals(DebugModeActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        about.findViewById(R.id.tv_help).performClick();
        // getNextStartedActivity consumes the queued intent, so after the Debug intent was taken
        // above, this call returns the one Help's click queued.
        Intent next = shadowOf(about).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        RecyclerView list = help.findViewById(R.id.help_list);
        // Help fills its list asynchronously, so this idles up to 100 times and stops as soon as a
        // row appears; if none arrives, the assert below fails.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring and laying out in a 1000 by 1000 box makes the RecyclerView bind its first
        // row; without layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping the server row sends a VIEW intent for that server's support page.
        assertEquals(Uri.parse("https://www.company.example/support"), browser.getData());
    }

    @Test
    public void debugScreenRefusesAnUnreadableAccuracyAndKeepsAValidOneAcrossARestart() throws Exception {
        DebugModeActivity debug = openDebugMode();
        EditText accuracy = debug.findViewById(R.id.et_accuracy_value);

        // Text that doesn't parse as a number leaves the accuracy at the 1500 asserted here, while
        // "40" replaces it as soon as it is typed, with no save step.
        accuracy.setText("12m");
        assertEquals(1500, VeridiumMobileSDK.getInstance().getConfiguration().getAccuracy());
        accuracy.setText("40");
        assertEquals(40, VeridiumMobileSDK.getInstance().getConfiguration().getAccuracy());

        // Stopping this host and starting a new one acts as a program restart; the field then
        // shows "40" only if the value was stored.
        host.stop();
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        accuracy = openDebugMode().findViewById(R.id.et_accuracy_value);
        assertEquals("40", accuracy.getText().toString());
    }

    @Test
    public void logExportSharesTheLogFile() throws Exception {
        ShadowBuild.setFingerprint("brand/product/device:14/BUILD.ID/1:user/release-keys");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Compose";
        // Registers one app that answers ACTION_SEND for text/plain, so the export's share intent
        // has a target to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, target);
        DebugModeActivity debug = openDebugMode();

        debug.findViewById(R.id.btn_exportLogs).performClick();

        Intent sent = shadowOf(debug).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri log = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log goes out as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("content", log.getScheme());
        assertEquals("com.drateria.authenticator.my.package.name.provider", log.getAuthority());
    }

    /** The profiles list's About button: the screen it starts. */
    private AboutActivity openAbout() {
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        profiles.findViewById(R.id.btn_about).performClick();
        // Builds About from the intent the click recorded, so it receives whatever extras the list
        // put on it.
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(profiles).getNextStartedActivity())
                .setup().get();
    }

    /** About's debug entry, unlocked by seven taps on its toolbar. */
    private DebugModeActivity openDebugMode() {
        AboutActivity about = openAbout();
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.toolbar).performClick();
        }
        // Tapping the revealed entry queues the Debug intent; setup then runs that activity
        // through create, start and resume.
        about.findViewById(R.id.tv_debug_mode).performClick();
        return Robolectric.buildActivity(DebugModeActivity.class, shadowOf(about).getNextStartedActivity())
                .setup().get();
    }
}
