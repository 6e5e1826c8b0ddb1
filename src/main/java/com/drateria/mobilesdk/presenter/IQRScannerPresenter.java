package com.drateria.mobilesdk.presenter;

import android.content.Intent;

import com.drateria.mobilesdk.model.data.domain.datamodel.QRType;
import com.drateria.mobilesdk.view.ui.screen.IQRScannerView;

/**
 * Runs a QR scan for the scanner screen, tells what the scanned code is and hands it to the
 * screen's matching route.
 */
public interface IQRScannerPresenter {

    void setView(IQRScannerView view);

    void scanQR(String environmentId, String topMessage, String bottomMessage, boolean isLocationRequired);

    /**
     * The outcome of the scan that scanQR launched, passed on as the activity result's code and
     * Intent.
     */
    void onQRScanResult(int resultCode, Intent data);

    void handleQRType(QRType qrType, String qrData);
}
