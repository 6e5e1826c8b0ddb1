/*
 * Runs a barcode scan screen built on the journeyapps scanner view, whose decoding lifecycle is
 * driven by a CaptureManager that is forwarded the create, resume, pause, save and destroy
 * callbacks. Intent extras supply the top and bottom message text and whether location is
 * required. When location is required, the activity asks for location permission at creation and
 * shows a warning view while permission is missing or location services are off. That warning is
 * refreshed on resume, after a granted permission result, and from a providers-changed receiver
 * that is registered in onResume and unregistered in onPause.
 */
package com.drateria.mobilesdk.view.ui.screen.impl.qrscanner;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.orchestrator.R;

public class QRCaptureActivity extends ProgressActivity {

    /**
     * Links onRequestPermissionsResult to the location request made in onCreate; results with any
     * other code go to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 257;

    private CaptureManager capture;

    private DecoratedBarcodeView barcodeScannerView;
    private TextView mTopMessageTextView;
    private TextView mBottomMessageTextView;
    private TextView mWarningMessageTextView;

    private FusedLocationManager mFusedLocationManager;
    private boolean mIsLocationRequired;

    /**
     * Registered only while resumed and only when location is required, so location provider
     * toggles update the warning live; any other action is ignored.
     */
    private final BroadcastReceiver mLocationStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }

            updateLocationWarningStatus();
        }
    };

    /**
     * Shows the warning if either check fails. For example, permission granted but location
     * services off gives VISIBLE, and only both passing gives GONE.
     */
    private void updateLocationWarningStatus() {
        int visibility = !mFusedLocationManager.isLocationPermissionGranted()
                || !mFusedLocationManager.isLocationServicesEnabled() ?
                View.VISIBLE : View.GONE;
        mWarningMessageTextView.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before any updateLocationWarningStatus call, which the receiver and onResume
        // depend on.
        mFusedLocationManager = VeridiumMobileSDK.getInstance().getFusedLocationManager();

        setContentView(R.layout.activity_qr_scan);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        mTopMessageTextView = findViewById(R.id.qr_top_message);
        mBottomMessageTextView = findViewById(R.id.qr_bottom_message);
        mWarningMessageTextView = findViewById(R.id.qr_warning_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.drateria_qr_scan_code));
        }

        String topMessage = null;
        String bottomMessage = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            topMessage = extras.getString("qr_scan_primary_message");
            bottomMessage = extras.getString("qr_scan_secondary_message");

            // getBoolean returns false for an absent key, and without extras the field keeps its
            // default false, so location handling is opt-in.
            mIsLocationRequired = extras.getBoolean("qr_scan_is_location_required");
        }

        if (mIsLocationRequired) {
            // The dialog is requested only when neither fine nor coarse location is granted;
            // holding either one skips it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Do not show warning message text view because location is not required
            mWarningMessageTextView.setVisibility(View.GONE);
        }

        // Runs whether or not extras were present, so without extras both message views are given
        // null.
        mTopMessageTextView.setText(topMessage);
        mBottomMessageTextView.setText(bottomMessage);

        // The scanner reads its options from the same launch intent plus any saved state; decode
        // starts scanning.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gated by the same flag as the registration in onResume, and the flag is only set in
        // onCreate, so every unregister matches an earlier register.
        if (mIsLocationRequired) {
            unregisterReceiver(mLocationStatusReceiver);
        }
        capture.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Every entry must be granted. An empty array, as when the request is interrupted,
            // leaves this true, and the refresh then re-reads the real permission state.
            boolean allPermissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionGranted = false;
                    break;
                }
            }

            // On denial the warning keeps the state computed in onResume.
            if (allPermissionGranted) {
                updateLocationWarningStatus();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsLocationRequired) {
            // Refreshed on every resume because permission or location settings may have changed
            // while the screen was paused.
            updateLocationWarningStatus();
            registerReceiver(mLocationStatusReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without setting a result here.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume fall through to
        // default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
