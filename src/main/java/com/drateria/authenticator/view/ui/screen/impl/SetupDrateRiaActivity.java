package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;

/**
 * First-run screen, opened by the splash when nothing is enrolled: it leads to pairing a server,
 * either by scanning its QR code or by typing its token.
 */
public class SetupDrateRiaActivity extends ProgressActivity {

    // Started by class name, as the SDK's managers start the QR scanner.
    private static final String QR_SCANNER_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRScannerActivity";
    private static final String PAIR_VIA_TOKEN_ACTIVITY = "com.drateria.authenticator.view.ui.screen.impl.PairServerViaTokenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_drateria);

        findViewById(R.id.btn_scan_qr).setOnClickListener(view -> open(QR_SCANNER_ACTIVITY));
        findViewById(R.id.btn_enter_token).setOnClickListener(view -> open(PAIR_VIA_TOKEN_ACTIVITY));
    }

    private void open(String activityClassName) {
        startActivity(new Intent().setClassName(this, activityClassName));
    }
}
