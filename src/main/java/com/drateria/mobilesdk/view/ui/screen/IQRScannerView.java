package com.drateria.mobilesdk.view.ui.screen;

import com.drateria.mobilesdk.model.data.domain.datamodel.QRType;
import com.drateria.mobilesdk.view.ui.IBaseView;
import com.drateria.sdk.orchestrator.internal.otp.OtpAccount;

/**
 * The QR scanner screen as its presenter drives it: the outcome of a scan and where each kind of
 * QR code leads.
 */
public interface IQRScannerView extends IBaseView {

    void onNavigateToPairServerActivity(String pairingToken);

    void onQRExternalTOTPRegistration(OtpAccount otpAccount);

    /**
     * Receives every field of the offline code, split on the QR separator, not a machine id alone.
     */
    void onQRRequestOfflineAuthentication(String[] exploiterMachineId);

    /**
     * The session field of an online code.
     */
    void onQRRequestOnlineAuthentication(String sessionId);

    void onScanCanceled();

    void onScanFailed();

    void onUnknownQRScanned();

    void onInvalidQRScanned(String error, String message);

    /**
     * Gets the detected type together with the raw scanned text.
     */
    void onScanSuccessful(QRType qrType, String qrData);
}
