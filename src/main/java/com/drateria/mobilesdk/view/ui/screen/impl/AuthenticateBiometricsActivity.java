/*
 * Runs one authentication request for a paired environment and returns its outcome to the caller.
 * onCreate resolves the environment named in the launching Intent, builds an
 * AuthenticateBiometricsPresenter and registers itself as its view. It then runs the location gate
 * (permission first, then the system location switch) before startAuthentication picks a presenter
 * call from the Intent action. The presenter drives the rest through the view methods: a method
 * chooser, a context confirmation dialog with a countdown, a transaction dialog, or PIN, biometric
 * and update sub-activities whose results onActivityResult forwards back to it. The flow ends in
 * completeAuthentication or completeAuthenticationWithError, which set the result and finish.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.presenter.impl.AuthenticateBiometricsPresenter;
import com.drateria.mobilesdk.view.ui.custom.adapters.RecyclerViewContextItemAdapter;
import com.drateria.mobilesdk.view.ui.screen.IAuthenticateBiometricsActionView;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorActivity;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorErrorResponse;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.core.localization.LocalizedContextWrapper;
import com.drateria.sdk.core.localization.LocalizedResources;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationMethodChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatorAssertionResponse;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatorErrorResponse;
import com.drateria.sdk.orchestrator.internal.authentication.model.EnrollMethodChallenge;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.util.Strings;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Activity is used as target for authentication handling.
 *
 * Supported actions:
 *
 * 1) ACTION_AUTHENTICATE_SESSION
 *
 * Parameters -
 *
 * com.drateria.sdk.ENVIRONMENT_ID
 *    environment the user is currently logged-in to - must be paired, otherwise the process fails
 * com.drateria.sdk.PROFILE_ID
 *    which profile (veridium user account) are we operating on
 * com.drateria.sdk.orchestrator.SESSION_ID
 *    session that is initiated for the operation
 * com.drateria.sdk.orchestrator.SESSION_EXTRA_VALUES
 *    custom challenge data to associate with this authentication
 * com.drateria.sdk.orchestrator.PUSH_AUTHENTICATION (false by default)
 *    indicates that this authentication request is in "push" mode
 * com.drateria.sdk.orchestrator.DELEGATE_MESSAGE
 *    custom message for the authentication challenge
 *
 * 2) ACTION_AUTHENTICATION_CODE
 *
 * Parameters -
 *
 * com.drateria.sdk.ENVIRONMENT_ID
 *    environment the user is currently logged-in to - must be paired, otherwise the process fails
 * com.drateria.sdk.orchestrator.SESSION_ID
 *    authentication code
 * com.drateria.sdk.orchestrator.EXTERNAL_SESSION_ID
 *    external session id
 *
 * 3) ACTION_AUTHENTICATE_OTP
 *
 * Parameters -
 *
 * com.drateria.sdk.ENVIRONMENT_ID
 *    environment the orchestration should be done in - must be paired, otherwise the process fails
 * com.drateria.sdk.orchestrator.EXPLOITER_MACHINE_ID
 *    machine id values that need to be used for orchestration.
 *
 * 4) ACTION_AUTHENTICATE_LOCAL
 *
 * Parameters -
 *
 * com.drateria.sdk.ENVIRONMENT_ID
 *    environment the orchestration should be done in - must be paired, otherwise the process fails
 * com.drateria.sdk.PROFILE_ID
 *    which profile (veridium user account) are we operating on
 *
 * Results:
 *
 * The results are returned via the DrateRiaAuthenticationResponse class
 * in an Intent passed as "com.drateria.orchestrator.DRATERIA_RESPONSE" parameter, or as a DrateRiaAuthenticationErrorResponse
 * as "com.drateria.orchestrator.DRATERIA_ERROR".
 */
public class AuthenticateBiometricsActivity extends ProgressActivity implements
        IAuthenticateBiometricsActionView,
        OnMapReadyCallback {

    /**
     * Compared against the Intent action in startAuthentication. An Intent carrying any other
     * action starts no presenter call, and the activity stays open.
     */
    public final static String ACTION_AUTHENTICATE_SESSION = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_SESSION";
    public final static String ACTION_AUTHENTICATION_CODE = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATION_CODE";
    public final static String ACTION_AUTHENTICATE_OTP = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_OTP";
    public final static String ACTION_AUTHENTICATE_LOCAL = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_LOCAL";

    /**
     * Bundle key under which mIsUserAssertionInProgress survives activity recreation.
     */
    public static final String EXTRA_ASSERTION_IN_PROGRESS = "com.drateria.sdk.orchestrator.ASSERTION_IN_PROGRESS";

    /**
     * Request codes that onActivityResult uses to route sub-activity results.
     * REQUEST_CODE_ENABLE_LOCATION_SERVICES is also used for the app-details settings screen, so
     * returning from either screen re-runs the location check.
     */
    private final static int REQUEST_CODE_BIOMETRIC_ASSERTION = 256;
    private final static int REQUEST_CODE_PIN_ASSERTION = 257;
    private final static int REQUEST_UPDATE_AUTHENTICATOR = 258;
    private static final int REQUEST_CODE_ENABLE_LOCATION_SERVICES = 259;

    /**
     * Checked in onRequestPermissionsResult. Results for any other code go to the superclass.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 153;

    /**
     * Context confirmation dialog built by showAuthenticationContextDialog. The countdown timer
     * and the expiry update write into its count_down view.
     */
    private Dialog mSessionDialog;
    /**
     * Null whenever no countdown is running. It is cancelled and cleared on pause and on dialog
     * dismissal, and rebuilt on resume from mSessionExpirationTime.
     */
    private CountDownTimer mPendingSessionTimer;
    private String mProfileId;
    private String mEnvironmentId;
    /**
     * Absolute deadline in System.nanoTime units. Zero means no pending session, so onResume
     * neither restarts a timer nor marks the session expired; it is set back to zero after an
     * accept or Done.
     */
    private long mSessionExpirationTime;
    /**
     * Location drawn by onMapReady. It is assigned before getMapAsync, so it is set when the
     * callback arrives.
     */
    private VeridiumBopsLocation mExploiterContext;

    private AuthenticateBiometricsPresenter mPresenter;
    private IVeridiumSDK mVeridiumSDK;
    private EnvironmentPairingManager mEnvironmentPairingManager;
    private LocalizedResources mLocalizedResources;
    private LocalizedErrorAdapter mLocalizedErrorAdapter;
    /**
     * Set to true just before an authenticator activity is launched, and saved across recreation.
     * A rebuilt activity passes it back to the presenter so the presenter can tell that an
     * assertion was already under way.
     */
    private boolean mIsUserAssertionInProgress = false;


    /**
     * Both flags come from the paired environment's system settings. Either flag makes the
     * location switch mandatory; the precise flag also demands ACCESS_FINE_LOCATION specifically.
     */
    private boolean mIsLocationRequired;
    private boolean mIsPreciseLocationRequired;
    private FusedLocationManager mLocationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pairing lookup comes before anything else. The error adapter and location manager
        // are taken from the provider first because they are provider-wide and still needed if the
        // environment is not paired.
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        mEnvironmentId = getIntent().getStringExtra("com.drateria.sdk.ENVIRONMENT_ID");
        mProfileId = getIntent().getStringExtra("com.drateria.sdk.PROFILE_ID");

        DrateRiaSDKContextProvider provider = VeridiumMobileSDK.getInstance().getSDKProvider();
        mEnvironmentPairingManager = provider.getEnvironmentPairingManager();
        PairedEnvironmentProvider paired =
                mEnvironmentPairingManager.getPairedEnvironmentProvider(mEnvironmentId);

        mLocalizedErrorAdapter = provider.getLocalizedErrorAdapter();
        mLocationManager = provider.getFusedLocationManager();

        // Unknown or unpaired environment: report error 1005 for the profile and return before a
        // presenter exists. That is why onDestroy checks mPresenter for null.
        if (paired == null) {
            completeAuthenticationWithError(new DrateRiaAuthenticationErrorResponse(
                            1005,
                            getString(R.string.drateria_error_message_1005), mProfileId));
            return;
        }
        mLocalizedResources = paired.getLocalizeResources();
        mVeridiumSDK = paired.getCoreSdkManager().getVeridiumSDK();

        mIsLocationRequired = paired.getEnvironmentStorage().getSystemSettings().isLocationServicesRequired();
        mIsPreciseLocationRequired = paired.getEnvironmentStorage().getSystemSettings().isPreciseLocationRequired();

        // The presenter mixes provider-wide services with the paired environment's services and is
        // bound to the profile from the launching Intent.
        mPresenter = new AuthenticateBiometricsPresenter(
                provider.getAuthenticationManager(),
                paired.getAuthenticationServiceFactory(),
                paired.getRegistrationManager(),
                paired.getEnvironmentStorage(),
                paired.getContextDataService(),
                provider.getFusedLocationManager(),
                mLocalizedErrorAdapter,
                paired.getAuthenticationMethodService(),
                mProfileId);
        // The presenter reports back through this view; onDestroy clears the link.
        mPresenter.setView(this);

        // The empty-bundle check keeps the default false when nothing was saved.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mIsUserAssertionInProgress =
                    savedInstanceState.getBoolean(EXTRA_ASSERTION_IN_PROGRESS, false);
        }

        // If the gate shows a prompt instead, the flow resumes from onRequestPermissionsResult or
        // onActivityResult, which run the same check again.
        if (validateLocationServicePolicy()) {
            startAuthentication();
        }
    }

    /**
     * Returns true when a prompt was shown and the flow must wait, false when there is nothing to
     * do. It checks only the device location switch, not permissions.
     */
    private boolean requestEnableLocationService() {
        if ((mIsLocationRequired || mIsPreciseLocationRequired) && !mLocationManager.isLocationServicesEnabled()) {
            String title = getString(R.string.drateria_error_type_location_services_required);
            String explanation = mIsPreciseLocationRequired
                    ? getString(R.string.drateria_precise_location_missing_permissions_explanation)
                    : getString(R.string.drateria_location_missing_location_services_explanation);
            String ok = getString(R.string.drateria_enable_location);
            String cancel = getString(R.string.drateria_cancel);
            // OK opens the system location settings under REQUEST_CODE_ENABLE_LOCATION_SERVICES,
            // so coming back re-validates. Cancel ends with a CANCELED response.
            showError(title, explanation, ok, cancel, () -> {
                Intent intent = new Intent().setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES);
            }, () -> completeAuthentication(new DrateRiaAuthenticationResponse(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED)));
            return true;
        }
        return false;
    }

    /**
     * Returns true when a permission request or an explanation dialog was started, false when the
     * flow may go on. A granted precise permission satisfies every case at once.
     */
    private boolean requestLocationPermission() {
        if (mLocationManager.isPreciseLocationPermissionGranted()) {
            return false;
        }

        // When precise location is required, only the fine permission is asked for, and a coarse
        // grant does not count.
        if (mIsPreciseLocationRequired) {
            boolean shouldShowFgPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION);
            final String[] permissions = new String[]{ACCESS_FINE_LOCATION};
            if (!shouldShowFgPermissionRationale) {
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        REQUEST_CODE_LOCATION_PERMISSIONS);
                return true;
            } else {
                String title = getString(R.string.drateria_error_type_permission_required);
                String explanation = getString(R.string.drateria_precise_location_missing_permissions_explanation);
                String ok = getString(R.string.drateria_grant_permissions);
                String cancel = getString(R.string.drateria_cancel);
                showError(title, explanation, ok, cancel, () -> ActivityCompat.requestPermissions(this,
                        permissions,
                        REQUEST_CODE_LOCATION_PERMISSIONS), () -> completeAuthentication(new DrateRiaAuthenticationResponse(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED)));
                return true;
            }
        }


        // Reached when precise location is not required: any granted location permission is
        // enough.
        if (mLocationManager.isLocationPermissionGranted()) {
            return false;
        }

        // A rationale is due for the pair if it is due for either permission.
        boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION);

        final String[] permissions = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        // With no rationale due (for example, on the first request), the system prompt is shown
        // even when location is optional. When it is optional, a denial later continues without
        // location.
        if (!shouldShowPermissionRationale) {
            ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    REQUEST_CODE_LOCATION_PERMISSIONS);
            return true;
        } else if (mIsLocationRequired) {
            String title = getString(R.string.drateria_error_type_permission_required);
            String explanation = getString(R.string.drateria_location_missing_permissions_explanation);
            String ok = getString(R.string.drateria_grant_permissions);
            String cancel = getString(R.string.drateria_cancel);
            showError(title, explanation, ok, cancel, () -> ActivityCompat.requestPermissions(this,
                    permissions,
                    REQUEST_CODE_LOCATION_PERMISSIONS), () -> completeAuthentication(new DrateRiaAuthenticationResponse(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED)));
            return true;
        }
        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS) {
            // granted when at least one of the requested permissions was granted
            boolean granted = false;
            // grantResults can be empty when the request was interrupted; that case counts as
            // denied.
            if (grantResults.length > 0) {
                // Any single grant is enough. For example, fine denied and coarse granted gives
                // granted = true.
                for (int i = 0; i < permissions.length; i++) {
                    granted |= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (granted) {
                if (validateLocationServicePolicy()) {
                    startAuthentication();
                }
            } else if (mIsPreciseLocationRequired) {
                String t = getString(R.string.drateria_error_type_permission_required);
                String expl = getString(R.string.drateria_precise_location_missing_permissions_explanation);
                String okButton = getString(R.string.drateria_grant_permissions);
                String cancel = getString(R.string.drateria_cancel);
                showError(t, expl, okButton, cancel, () -> {
                    // If a rationale is still allowed, the system prompt can be shown again.
                    // Otherwise the only route is the app-details settings screen. Its return
                    // arrives under REQUEST_CODE_ENABLE_LOCATION_SERVICES and re-validates.
                    boolean shouldShowFgPermissionGoSettings = ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION);
                    if (shouldShowFgPermissionGoSettings) {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{ACCESS_FINE_LOCATION},
                                REQUEST_CODE_LOCATION_PERMISSIONS);
                    } else { // permanently denied
                        Intent intent = new Intent().setAction(ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES);
                    }
                }, () -> completeAuthentication(new DrateRiaAuthenticationResponse(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED)));
            } else if (mIsLocationRequired) {
                String t = getString(R.string.drateria_error_type_permission_required);
                String expl = getString(R.string.drateria_location_missing_permissions_explanation);
                String okButton = getString(R.string.drateria_grant_permissions);
                String cancel = getString(R.string.drateria_cancel);
                showError(t, expl, okButton, cancel, () -> {
                    // Same choice as the precise branch, but over both permissions: either one
                    // still having a rationale allows asking again.
                    boolean shouldShowFgPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(AuthenticateBiometricsActivity.this, ACCESS_FINE_LOCATION);
                    boolean shouldShowBgPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(AuthenticateBiometricsActivity.this, ACCESS_COARSE_LOCATION);
                    if (shouldShowFgPermissionRationale || shouldShowBgPermissionRationale) {
                        ActivityCompat.requestPermissions(
                                AuthenticateBiometricsActivity.this,
                                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                                REQUEST_CODE_LOCATION_PERMISSIONS);
                    } else { // permanently denied
                        Intent intent = new Intent().setAction(ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES);
                    }
                }, () -> completeAuthentication(new DrateRiaAuthenticationResponse(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED)));
            } else {
                // Location is optional here, so a denial does not block authentication.
                startAuthentication();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Validates the location policy and when the location is required applies the following policy:
     * <p>
     * If the location permission is missing, request it or show a dialog that informs the user that the location permission is needed
     * <p>
     * If the location service is disabled prompt it to enable it
     *
     * @return {@code true} when all the prerequisites for location are met, otherwise {@code false}
     */
    private boolean validateLocationServicePolicy() {
        // Short-circuit order: the location switch is checked only when no permission prompt was
        // needed, so the user sees at most one prompt at a time. True means every prerequisite is
        // met.
        return !requestLocationPermission() && !requestEnableLocationService();
    }

    /**
     * Each branch forwards the saved assertion flag, so a recreated activity resumes its presenter
     * call instead of starting fresh.
     */
    private void startAuthentication() {
        if (ACTION_AUTHENTICATE_SESSION.equals(getIntent().getAction())) {
            String sessionId = getIntent().getStringExtra("com.drateria.sdk.orchestrator.SESSION_ID");
            String profileId = getIntent().getStringExtra("com.drateria.sdk.PROFILE_ID");

            // An unchecked cast of the serializable extra. A missing extra gives null.
            Map<String, String> extraValues = (Map<String, String>) getIntent().getSerializableExtra("com.drateria.sdk.orchestrator.SESSION_EXTRA_VALUES");
            boolean pushAuthentication = getIntent().getBooleanExtra("com.drateria.sdk.orchestrator.PUSH_AUTHENTICATION", false);
            String delegateMessage = getIntent().getStringExtra("com.drateria.sdk.orchestrator.DELEGATE_MESSAGE");
            mPresenter.authenticate(profileId, sessionId, extraValues, pushAuthentication, delegateMessage, mIsUserAssertionInProgress);
        } else if ("com.drateria.sdk.orchestrator.ACTION_AUTHENTICATION_CODE".equals(getIntent().getAction())) {
            // For the code action, the SESSION_ID extra carries the authentication code, and the
            // profile comes from the value read in onCreate.
            String authCode = getIntent().getStringExtra("com.drateria.sdk.orchestrator.SESSION_ID");
            String extSessionId = getIntent().getStringExtra("com.drateria.sdk.orchestrator.EXTERNAL_SESSION_ID");
            mPresenter.authenticate(authCode, mProfileId, extSessionId, mIsUserAssertionInProgress);
        } else if (ACTION_AUTHENTICATE_OTP.equals(getIntent().getAction())) {
            // A missing array extra passes null to the presenter.
            String[] machineIds = getIntent().getStringArrayExtra("com.drateria.sdk.orchestrator.EXPLOITER_MACHINE_ID");
            mPresenter.authenticateOffline(machineIds, mIsUserAssertionInProgress);
        } else if (ACTION_AUTHENTICATE_LOCAL.equals(getIntent().getAction())) {
            final String profileId = getIntent().getStringExtra("com.drateria.sdk.PROFILE_ID");
            mPresenter.authenticateLocal(profileId, mIsUserAssertionInProgress);
        }
    }

    /**
     * Dismissing the dialog releases its window with the activity. Detaching the view keeps late
     * presenter callbacks from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSessionDialog != null) {
            mSessionDialog.dismiss();
        }
        if (mPresenter != null) {
            mPresenter.setView(null);
        }
    }

    /**
     * Async map callback, so the location is checked again. With no city known, the area is drawn
     * wider and further out: a 300 km circle at zoom 5, against 10 km at zoom 10 with a city.
     * Gestures are turned off so the map stays a fixed preview.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (mExploiterContext != null && mExploiterContext.coordinates != null) {
            double radius;
            float zoom;

            if (Strings.isEmpty(mExploiterContext.city)) {
                radius = 300_000;
                zoom = 5;
            } else {
                radius = 10_000;
                zoom = 10;
            }
            LatLng ipLocation = new LatLng(mExploiterContext.coordinates.latitude, mExploiterContext.coordinates.longitude);

            CircleOptions circle = new CircleOptions();
            circle.center(ipLocation);
            circle.radius(radius); // In meters
            circle.strokeColor(ContextCompat.getColor(this, R.color.drateria_color_accent));
            circle.fillColor(ContextCompat.getColor(this, R.color.drateria_color_map_overlay));
            circle.strokeWidth(2.0f);

            googleMap.addCircle(circle);

            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ipLocation, zoom));
        }
    }

    /**
     * Stops the countdown while the activity is hidden. onResume rebuilds it from the stored
     * deadline rather than resuming the old timer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPendingSessionTimer != null) {
            mPendingSessionTimer.cancel();
            mPendingSessionTimer = null;
        }
    }

    /**
     * For example, with a 90 s window, pausing at 30 s and resuming at 50 s starts a fresh 40 000
     * ms timer. Resuming at 100 s gives a negative remainder, and a non-zero deadline shows the
     * expired state. With the deadline at zero, nothing happens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // refresh count down (in case we're resuming a suspended app)
        long nanoTime = System.nanoTime();
        long pendingTimeNanos = mSessionExpirationTime - nanoTime;
        if (pendingTimeNanos > 0) {
            mPendingSessionTimer = startPendingSessionTimer(TimeUnit.NANOSECONDS.toMillis(pendingTimeNanos));
            mPendingSessionTimer.start();
        } else if (mSessionExpirationTime > 0) {
            updateContextDialogSessionExpired();
        }
    }

    /**
     * Only the assertion flag is saved. The session deadline is not, so a recreated activity
     * starts with no countdown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_ASSERTION_IN_PROGRESS, mIsUserAssertionInProgress);
    }


    /**
     * Sorts the caller's list in place, then shows it as a single-choice dialog. The adapter wraps
     * that same sorted list, so the clicked index maps straight back to the challenge. The sort
     * key is the localized name of each challenge's first method, so every challenge needs at
     * least one method.
     */
    @Override
    public void showAuthenticationMethods(final List<AuthenticationChallenge> authenticationChallenges) {

        // to provide a deterministic order of the auth methods every time
        Collections.sort(authenticationChallenges, (ac1, ac2) -> mLocalizedErrorAdapter.getLocalizedAuthenticationMethod(ac1.getAuthenticationMethodChallenges().get(0).getId()).compareToIgnoreCase(mLocalizedErrorAdapter.getLocalizedAuthenticationMethod(ac2.getAuthenticationMethodChallenges().get(0).getId())));

        // Dialog creation is posted to the UI thread, so this method can be called from a
        // background callback.
        runOnUiThread(() -> {
            ArrayAdapter<AuthenticationChallenge> arrayAdapter = new ArrayAdapter<AuthenticationChallenge>(AuthenticateBiometricsActivity.this,
                    R.layout.drateria_dynamic_form_list_item_single_choioce,
                    authenticationChallenges) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row shows all of a challenge's methods joined by " + ". A challenge
                    // with methods A and B reads "A + B".
                    View ownView = super.getView(position, convertView, parent);
                    AuthenticationChallenge item = getItem(position);
                    StringBuilder name = new StringBuilder();
                    Iterator<AuthenticationMethodChallenge> iterator = item.getAuthenticationMethodChallenges().iterator();
                    while (iterator.hasNext()) {
                        AuthenticationMethodChallenge methodChallenge = iterator.next();
                        name.append(mLocalizedErrorAdapter.getLocalizedAuthenticationMethod(methodChallenge.getId()));
                        if (iterator.hasNext()) {
                            name.append(" + ");
                        }
                    }

                    TextView textView = ownView.findViewById(android.R.id.text1);
                    textView.setText(name);

                    return ownView;
                }
            };

            // Picking an item dismisses the dialog (no cancel) and hands over the challenge. The
            // Cancel button and the back key cancel it, which ends the session through the cancel
            // listener. Touches outside are ignored.
            Dialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.drateria_choose_auth_method))
                    .setSingleChoiceItems(arrayAdapter, -1, (dialog, which) -> {
                        Timber.d("On item choose %d", which);
                        dialog.dismiss();
                        AuthenticationChallenge authenticationChallenge = authenticationChallenges.get(which);
                        mPresenter.onAuthenticationMethodOptionSelected(authenticationChallenge);
                    })
                    .setNegativeButton(R.string.drateria_cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> mPresenter.cancelSession()).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        });
    }

    @Override
    public LocalizedContextWrapper getLocalizedContextWrapper() {
        // A new wrapper on each call, backed by the paired environment's localized resources. This
        // field is set only once pairing succeeded.
        return new LocalizedContextWrapper(this, mLocalizedResources);
    }

    /**
     * Marks an assertion as in progress before leaving the activity. PIN goes to the SDK's own
     * PinAuthenticatorActivity; any other name gets its Intent from the core SDK plus the
     * environment id. The presenter's options travel along as extras in both cases.
     */
    @Override
    public void authenticate(final String authenticatorName, Bundle options) {
        mIsUserAssertionInProgress = true;
        if ("PIN".equals(authenticatorName)) {
            Intent intent = new Intent(this, PinAuthenticatorActivity.class);

            intent.setAction("com.drateria.sdk.AUTHENTICATE").putExtras(options);
            startActivityForResult(intent, REQUEST_CODE_PIN_ASSERTION);
        } else {
            Intent intent = mVeridiumSDK.authenticate(authenticatorName);
            startActivityForResult(intent.putExtras(options).putExtra("com.drateria.sdk.ENVIRONMENT_ID", mEnvironmentId), REQUEST_CODE_BIOMETRIC_ASSERTION);
        }
    }

    /**
     * Routes each sub-activity result to the presenter by request code. Unknown codes go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION_SERVICES) {
            if (validateLocationServicePolicy()) {
                startAuthentication();
            }
        } else if (requestCode == REQUEST_CODE_PIN_ASSERTION) {
            // A PIN screen cancelled by the user ends the session.
            if (resultCode == RESULT_CANCELED) {
                mPresenter.cancelSession();
            } else {
                // An error bundle takes precedence; only when it is absent is the response bundle
                // parsed as a PIN assertion.
                Bundle bundle = data.getExtras().getBundle("com.drateria.sdk.authenticator.pin.ERROR");
                if (bundle != null) {
                    PinAuthenticatorErrorResponse response = PinAuthenticatorErrorResponse.fromBundle(bundle);
                    mPresenter.handleAuthenticatorErrorResponse(new AuthenticatorErrorResponse("PIN", false, response.getErrorCode(), response.getErrorMessage()));
                } else {
                    AuthenticatorAssertionResponse response = AuthenticatorAssertionResponse.fromBundle("PIN", data.getExtras().getBundle("com.drateria.sdk.authenticator.pin.RESPONSE"));
                    mPresenter.handleAuthenticatorResponse(response);
                }
            }
        } else if (requestCode == REQUEST_CODE_BIOMETRIC_ASSERTION) {
            switch (resultCode) {
                case RESULT_OK:
                    // Assertion succeeded
                    AuthenticatorAssertionResponse response = AuthenticatorAssertionResponse.fromBundle(data.getExtras());
                    // A result that cannot be parsed is treated as a cancellation instead of being
                    // passed on.
                    if (response == null) {
                        Timber.w("Failed to extract authenticator response! Session will be cancelled");
                        mPresenter.cancelSession();
                    } else {
                        mPresenter.handleAuthenticatorResponse(response);
                    }
                    break;

                case RESULT_CANCELED:
                    // User cancelled the authentication
                    mPresenter.cancelSession();
                    break;

                default:
                    // Assertion was aborted by error
                    AuthenticatorErrorResponse errorResponse = AuthenticatorErrorResponse.fromBundle(data.getExtras());
                    mPresenter.handleAuthenticatorErrorResponse(errorResponse);
                    break;
            }
        } else if (requestCode == REQUEST_UPDATE_AUTHENTICATOR) {
            // data may be null here. The update counts as successful only with RESULT_OK and no
            // error parcel.
            DrateRiaErrorResponse errorResponse = data != null ? (DrateRiaErrorResponse) data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR") : null;
            boolean success = errorResponse == null && resultCode == RESULT_OK;

            mPresenter.handleAuthenticatorUpdate(success, errorResponse);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showTransactionDialog(String transactionText, final IAuthenticateBiometricsActionView.OnDialogListener callback) {
        // OK accepts with no value. The Cancel button and the back key both cancel, and the cancel
        // listener turns that into a decline.
        Dialog transactionDialog = new AlertDialog.Builder(this)
                .setView(R.layout.dialog_transaction_text_verify)
                .setOnCancelListener(dialog -> {
                    callback.onDeclined();
                })
                .setPositiveButton(R.string.drateria_ok, (dialog, which) -> {
                    callback.onAccepted(null);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.drateria_cancel, (dialog, which) -> dialog.cancel())
                .show();
        ((TextView) transactionDialog.findViewById(R.id.tv_transactionSigningText)).setText(transactionText);
    }

    @Override
    public void completeAuthentication(DrateRiaAuthenticationResponse response) {
        // Always RESULT_OK. The outcome, including CANCELED, travels inside the response extra.
        setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_RESPONSE", response));
        finish();
    }

    @Override
    public void showAuthenticationContextDialog(String userName, long duration, List<AuthenticateBiometricsPresenter.AuthenticationContextItem> contextItemList, VeridiumBopsLocation exploiterContext, List<String> upButtonsSuggestions, final String delegateMessage, final IAuthenticateBiometricsActionView.OnDialogListener callback) {
        // The deadline is computed from the millisecond duration, so onResume can rebuild the
        // countdown after a pause.
        mSessionExpirationTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(duration);
        mExploiterContext = exploiterContext;
        mSessionDialog = new Dialog(this, R.style.DrateRia_Theme);
        mSessionDialog.requestWindowFeature(1);
        // Not cancelable, so the back key cannot close the dialog; only its buttons end it.
        mSessionDialog.setCancelable(false);
        mSessionDialog.setContentView(R.layout.dialog_authentication_context_confirmation);

        if (mExploiterContext != null && mExploiterContext.coordinates != null) {
            // The map fragment is looked up in the activity's fragment manager, and this activity
            // receives the map when it is ready.
            mSessionDialog.findViewById(R.id.map).setVisibility(View.VISIBLE);
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        } else {
            mSessionDialog.findViewById(R.id.map).setVisibility(View.GONE);
        }

        TextView authUserView = mSessionDialog.findViewById(R.id.authentication_user);
        authUserView.setVisibility(View.VISIBLE);
        authUserView.setText(userName);

        TextView layoutTitle = mSessionDialog.findViewById(R.id.authentication_message);
        TextView delegateViewMessage = mSessionDialog.findViewById(R.id.delegate_authentication_message);
        // A delegate message switches to the delegate title and shows the message; otherwise the
        // message view is hidden.
        if (Strings.isEmpty(delegateMessage)) {
            delegateViewMessage.setVisibility(View.GONE);
            layoutTitle.setText(R.string.drateria_authentication_context_title);
        } else {
            delegateViewMessage.setVisibility(View.VISIBLE);
            delegateViewMessage.setText(delegateMessage);
            layoutTitle.setText(R.string.drateria_authentication_context_delegate_title);
        }

        ConstraintLayout imProvingButtonsLayout = mSessionDialog.findViewById(R.id.up_button_layout);
        ConstraintLayout legacyButtonsLayout = mSessionDialog.findViewById(R.id.legacy_button_layout);

        // Any dismissal stops the countdown, including the one done in onDestroy.
        mSessionDialog.setOnDismissListener(dialogInterface -> {
            if (mPendingSessionTimer != null) {
                mPendingSessionTimer.cancel();
                mPendingSessionTimer = null;
            }
        });

        RecyclerView recycleView = mSessionDialog.findViewById(R.id.authentication_context_items);
        RecyclerViewContextItemAdapter adapter = new RecyclerViewContextItemAdapter(contextItemList);
        recycleView.setLayoutManager(new LinearLayoutManager(getViewContext()));
        recycleView.setAdapter(adapter);

        // Shared by the three suggestion buttons: the pressed button's own text is the accepted
        // value. Clearing the deadline keeps a later onResume from restarting the timer or showing
        // expiry.
        View.OnClickListener upButtonCallbackListener = view -> {
            String selectedValue = ((Button) view).getText().toString();

            mSessionDialog.dismiss();
            mSessionExpirationTime = 0;
            callback.onAccepted(selectedValue);
        };

        // With suggestions present, items 0 to 2 fill three buttons, so the list must hold at
        // least three entries. Without suggestions, the plain accept/decline layout is used.
        if (upButtonsSuggestions != null) {
            Button suggestedButton1 = mSessionDialog.findViewById(R.id.up_code_1);
            suggestedButton1.setText(upButtonsSuggestions.get(0));
            suggestedButton1.setOnClickListener(upButtonCallbackListener);

            Button suggestedButton2 = mSessionDialog.findViewById(R.id.up_code_2);
            suggestedButton2.setText(upButtonsSuggestions.get(1));
            suggestedButton2.setOnClickListener(upButtonCallbackListener);

            Button suggestedButton3 = mSessionDialog.findViewById(R.id.up_code_3);
            suggestedButton3.setText(upButtonsSuggestions.get(2));
            suggestedButton3.setOnClickListener(upButtonCallbackListener);

            mSessionDialog.findViewById(R.id.up_context_decline).setOnClickListener(view -> {
                mSessionDialog.dismiss();
                callback.onDeclined();
            });

            imProvingButtonsLayout.setVisibility(View.VISIBLE);
            legacyButtonsLayout.setVisibility(View.GONE);
        } else {
            // Plain accept passes null, as the transaction dialog does.
            mSessionDialog.findViewById(R.id.authentication_context_accept).setOnClickListener(view -> {
                mSessionDialog.dismiss();
                mSessionExpirationTime = 0;
                callback.onAccepted(null);
            });
            mSessionDialog.findViewById(R.id.authentication_context_decline).setOnClickListener(view -> {
                mSessionDialog.dismiss();
                callback.onDeclined();
            });
            imProvingButtonsLayout.setVisibility(View.GONE);
            legacyButtonsLayout.setVisibility(View.VISIBLE);
        }

        // Done is shown by the expiry update. It finishes without setting a result and without
        // calling the presenter.
        mSessionDialog.findViewById(R.id.authentication_context_done).setOnClickListener(view -> {
            mSessionDialog.dismiss();
            mSessionExpirationTime = 0;
            finish();
        });

        mSessionDialog.show();

        // Started only after the dialog is showing, because each tick writes into its count_down
        // view.
        mPendingSessionTimer = startPendingSessionTimer(duration);
        mPendingSessionTimer.start();
    }

    @Override
    public void completeAuthenticationWithError(DrateRiaAuthenticationErrorResponse errorResponse) {
        // A caller waiting for a result gets the error as an extra with RESULT_OK. Without one,
        // there is nobody to receive it, so the error is shown in a dialog and the activity
        // finishes on OK.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_ERROR", errorResponse));
            finish();
        } else {
            String errorString = getString(R.string.drateria_error_message_error_type_authentication);
            showError(errorString, errorResponse.getDescription(), getString(R.string.drateria_ok), this::finish);
        }
    }

    @Override
    public void updateAuthenticator(EnrollMethodChallenge challenge) {
        // The identity, enrollment tracker and authenticator type come from the challenge; the
        // environment is this activity's own.
        Intent intent = new Intent(this, RegisterAuthenticatorsActivity.class)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", mEnvironmentId)
                .putExtra("com.drateria.sdk.PROFILE_ID", challenge.getIdentityId())
                .putExtra("com.drateria.sdk.orchestrator.ENROLLMENT_TRACKER_ID", challenge.getEnrollmentTrackerId())
                .putExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME", challenge.getType());
        // MANDATORY is added only when the challenge gives an explicit value, so the receiver's
        // default holds otherwise.
        if (challenge.isMandatory() != null) {
            intent.putExtra("com.drateria.sdk.orchestrator.MANDATORY", challenge.isMandatory());
        }
        startActivityForResult(intent, REQUEST_UPDATE_AUTHENTICATOR);
    }

    /* ---------------------------------- private methods ----------------------------------- */

    private CountDownTimer startPendingSessionTimer(long duration) {
        // Builds the timer without starting it; callers call start(). It ticks once a second and
        // shows mm:ss. Minutes are not wrapped: 125 000 ms shows "02:05" and 3 700 000 ms shows
        // "61:40". Reaching zero switches the dialog to its expired state.
        return new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = TimeUnit.SECONDS.convert(millisUntilFinished, TimeUnit.MILLISECONDS) % 60;
                long minutes = TimeUnit.MINUTES.convert(millisUntilFinished, TimeUnit.MILLISECONDS);
                ((TextView) mSessionDialog.findViewById(R.id.count_down)).setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }

            public void onFinish() {
                updateContextDialogSessionExpired();
            }
        };
    }

    /**
     * Guarded because onResume can get here before any dialog exists. Both choice layouts are
     * hidden, so only Done remains and an expired session can no longer be accepted or declined.
     */
    private void updateContextDialogSessionExpired() {
        if (mSessionDialog != null) {
            ((TextView) mSessionDialog.findViewById(R.id.count_down)).setText(R.string.drateria_authentication_context_session_expired);
            ((TextView) mSessionDialog.findViewById(R.id.count_down)).setTextColor(ContextCompat.getColor(this, R.color.drateria_color_warning));
            mSessionDialog.findViewById(R.id.up_button_layout).setVisibility(View.GONE);
            mSessionDialog.findViewById(R.id.legacy_button_layout).setVisibility(View.GONE);
            mSessionDialog.findViewById(R.id.authentication_context_done).setVisibility(View.VISIBLE);
        }
    }

}
