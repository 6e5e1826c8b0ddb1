/*
 * Settings screen for SDK debug options and log export. onCreate sets each switch and field from
 * the SDK configuration (or the session store for the secure flag), then hooks listeners that
 * write changes back right away. The location switch also shows or hides the accuracy and
 * waiting-time rows. Changing the secure flag is confirmed in a dialog and then restarts the app.
 * The export button merges an app and device header with the SDK's log files into one cached file
 * and offers it to other apps through a share intent.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.help.Devices;

import storage.SessionStore;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DebugModeActivity extends ProgressActivity {

    /**
     * Computed once when the class loads, so every export in the same process uses the same
     * prefix; createTempFile adds its own unique part, so file names still differ.
     */
    private static final String logFilePrefix = Devices.getDeviceName()+ "_"+
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

    private SessionStore settingsStore;
    private TextView accuracyLabel;
    private TextView accuracyMeasureLabel;
    private TextView waitingTimeLabel;
    private TextView waitingTimeMeasureLabel;
    private EditText accuracyInput;
    private EditText waitingTimeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the secure switch is set up, since that switch reads its state from this
        // store.
        settingsStore = VeridiumApplication.getInstance().getPreferences();

        setContentView(R.layout.activity_debug_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab =  getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        CompoundButton swDebug = findViewById(R.id.sw_debugEnabled);
        // The checked state is set before the listener is attached, so filling in the initial
        // value does not call back into the configuration.
        swDebug.setChecked(VeridiumMobileSDK.getInstance().getConfiguration().isDebugEnabled());
        swDebug.setOnCheckedChangeListener(this::onDebugToggled);

        CompoundButton swLocation = findViewById(R.id.sw_locationEnabled);
        swLocation.setChecked(VeridiumMobileSDK.getInstance().getConfiguration().isLocationEnabled());
        swLocation.setOnCheckedChangeListener(this::onLocationToggled);

        CompoundButton swVerbose = findViewById(R.id.sw_verboseMode);
        swVerbose.setChecked(VeridiumMobileSDK.getInstance().getConfiguration().isVerboseEnabled());
        swVerbose.setOnCheckedChangeListener(DebugModeActivity::onVerboseToggled);

        CompoundButton swSecure = findViewById(R.id.sw_deviceSecureFlag);
        swSecure.setChecked(settingsStore.isSecureEnabled());
        // This is a click listener, not a checked-change listener, so it fires only on user taps,
        // after the switch has already flipped; programmatic setChecked in revertSecureToggle does
        // not call it again.
        swSecure.setOnClickListener(l -> onSecureFlagClicked(swSecure, l));

        Button exportButton = findViewById(R.id.btn_exportLogs);
        exportButton.setOnClickListener(this::onExportLogsClicked);

        accuracyLabel = findViewById(R.id.tv_accuracy);
        accuracyMeasureLabel = findViewById(R.id.tv_accuracy_measure);
        accuracyInput = findViewById(R.id.et_accuracy_value);
        // The text is set before the watcher is added, so the initial value is not parsed and
        // written back.
        accuracyInput.setText(String.valueOf(VeridiumMobileSDK.getInstance().getConfiguration().getAccuracy()));
        accuracyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty, non-numeric or out-of-int-range text throws and is ignored, so the
                    // configuration keeps the last valid number; for example, deleting "12" down
                    // to "1" stores 1, and deleting again to "" leaves 1 in place.
                    VeridiumMobileSDK.getInstance().getConfiguration().setAccuracy(Integer.parseInt(s.toString()));
                } catch (NumberFormatException e){
                    // ignore
                }
            }
        });

        waitingTimeLabel = findViewById(R.id.tv_waiting_time);
        waitingTimeMeasureLabel = findViewById(R.id.tv_waiting_time_measure);
        waitingTimeInput = findViewById(R.id.et_waiting_time_value);
        waitingTimeInput.setText(String.valueOf(VeridiumMobileSDK.getInstance().getConfiguration().getWaitingTime()));
        waitingTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    VeridiumMobileSDK.getInstance().getConfiguration().setWaitingTime(Integer.parseInt(s.toString()));
                } catch (NumberFormatException e){
                    // ignore
                }
            }
        });

        // Runs last because it uses the label and input fields assigned above; it also writes the
        // current location flag back to the configuration.
        updateLocationViews(VeridiumMobileSDK.getInstance().getConfiguration().isLocationEnabled());
    }

    private void onDebugToggled(CompoundButton checkbox, boolean applyDebugEnabled){
        applyDebugEnabled(applyDebugEnabled);
    }

    private void onLocationToggled(CompoundButton checkbox, boolean applyLocationEnabled){
        updateLocationViews(applyLocationEnabled);
    }

    /**
     * Stores the flag and then shows or hides the two location rows (label, unit label, input)
     * together, so the rows never differ in visibility.
     */
    private void updateLocationViews(boolean locationEnabled){
        VeridiumMobileSDK.getInstance().getConfiguration().setLocationEnabled(locationEnabled);
        if (!locationEnabled){
            accuracyLabel.setVisibility(View.GONE);
            accuracyMeasureLabel.setVisibility(View.GONE);
            accuracyInput.setVisibility(View.GONE);

            waitingTimeLabel.setVisibility(View.GONE);
            waitingTimeMeasureLabel.setVisibility(View.GONE);
            waitingTimeInput.setVisibility(View.GONE);
        } else {
            accuracyLabel.setVisibility(View.VISIBLE);
            accuracyMeasureLabel.setVisibility(View.VISIBLE);
            accuracyInput.setVisibility(View.VISIBLE);
            accuracyInput.setEnabled(true);

            waitingTimeLabel.setVisibility(View.VISIBLE);
            waitingTimeMeasureLabel.setVisibility(View.VISIBLE);
            waitingTimeInput.setVisibility(View.VISIBLE);
            waitingTimeInput.setEnabled(true);
        }
    }

    private static void onVerboseToggled(CompoundButton checkbox, boolean applyVerboseEnabled){
        VeridiumMobileSDK.getInstance().getConfiguration().setVerboseModeEnabled(applyVerboseEnabled);
    }

    private void onSecureFlagClicked(CompoundButton checkbox, View view){
        // The first callback persists the flag and restarts the app; the second restores the
        // switch. The click has already changed the switch's state, so both callbacks read or
        // invert that new state.
        showAlert(
                R.string.drateria_secure_mode_changed,
                R.string.drateria_secure_mode_changed_message,
                R.string.drateria_restart,
                R.string.drateria_cancel,
                (d,w) -> applySecureModeAndRestart(checkbox, d, w),
                (d,w) -> revertSecureToggle(checkbox, d, w));
    }

    /**
     * The switch flipped on the click, so inverting it restores the value it had before the
     * dialog.
     */
    private static void revertSecureToggle(CompoundButton button, DialogInterface d, int w) {
        //revert; clicked cancel
        button.setChecked(!button.isChecked());
    }

    private void applySecureModeAndRestart(CompoundButton button, DialogInterface d, int w){
        // Written both to the app's session store, which onCreate reads on the next start, and to
        // the SDK, before the restart.
        settingsStore.setSecureEnabled(button.isChecked());
        VeridiumSDK.setSecureEnabled(button.isChecked());
        restartApp(this);
    }

    private void onExportLogsClicked(View l){
        shareLogs();
    }

    private void applyDebugEnabled(boolean debugEnabled){
        VeridiumMobileSDK.getInstance().getConfiguration().setDebugEnabled(debugEnabled);
    }


    private void restartApp(Context context) {
        // Uses the app's own launcher intent; the flags are meant to clear the existing activities
        // so that the app starts again with the new secure setting.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was not given as a resource, so the literal label from the
        // manifest is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Returns a content URI for a temp file in the cache dir, or null only when the file itself
     * could not be created.
     */
    private Uri buildLogFileUri() {
        File[] files = VeridiumMobileSDK.getInstance().exportLogs();

        String appVerName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version stays the empty string and the header still
            // gets written.
            appVerName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SpannableStringBuilder sb = new SpannableStringBuilder()
                .append("App Name: ")
                .append(getAppName())
                .append("\n")
                .append("App Version: ")
                .append(appVerName)
                .append("\n");

        sb.append(VeridiumMobileSDK.getInstance().getVeridiumSDKVersion()).append("\n");
        for(Map.Entry<String, String> bioVersion :
                VeridiumMobileSDK.getInstance().getBiometricVersions().entrySet()) {
            sb.append( String.format("%s: %s\n", bioVersion.getKey(), bioVersion.getValue()) );
        }

        String deviceName = Build.DEVICE;
        String deviceModel = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        // In the standard fingerprint layout
        // brand/product/device:release/id/incremental:type/tags, index 3 is the build ID field.
        String buildNumber = Build.FINGERPRINT.split("/")[3];

        sb.append("Phone Name: ").append(deviceName).append("\n")
                .append("Phone Model: ").append(deviceModel).append("\n")
                .append("Phone OS: ").append(androidVersion).append("\n")
                .append("Phone Build Number: ").append(buildNumber).append("\n\n");

        // The text header is turned into a stream so it can go through the same copy path as the
        // log files that follow it.
        InputStream inputStream = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
        OutputStream outputStream = null;
        File logFile = null;
        try {
            // The header is written first, then each exported SDK log file is appended whole, in
            // array order, into one output file.
            logFile = File.createTempFile(logFilePrefix, ".log", getCacheDir());
            outputStream = new FileOutputStream(logFile);
            IOUtils.copy(inputStream, outputStream);
            inputStream.close();
            for (File file : files) {
                inputStream = new FileInputStream(file);
                IOUtils.copy(inputStream, outputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            // If a copy fails after the file was created, logFile is not null, so the partly
            // written file is still returned for sharing.
            Timber.d("Failed to attach logging file to email!");
        } finally {
            // Covers streams left open when a copy throws; closing a stream that was already
            // closed is harmless.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        if(logFile == null){
            return null;
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(this,
                getApplication().getPackageName() + ".my.package.name.provider",
                logFile);
    }

    private void shareLogs() {
        Uri uri = buildLogFileUri();
        if(uri == null){
            // Shown only when the temp file could not be created.
            Toast.makeText(this, "Failed to retrieve logging files", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_SUBJECT, "Examplesoft Log File")
                    .putExtra(Intent.EXTRA_STREAM, uri);

            // When no app can handle ACTION_SEND, nothing is started and no message is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
}
