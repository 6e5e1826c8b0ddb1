/*
 * Turns a scanned QR code into one of the SDK's flows. scanQR may start location providers and
 * then launches the capture activity for a result. onQRScanResult takes that result, classifies
 * the text with getQRType and hands both the type and the text to the view. The view later calls
 * handleQRType, which splits or parses the same text again and routes it to the matching view
 * callback. The only state here is the context data service, which both the scan start and a
 * failed or cancelled result touch.
 */
package com.drateria.mobilesdk.presenter.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.drateria.mobilesdk.VeridiumConstants;
import com.drateria.mobilesdk.model.data.domain.datamodel.QRType;
import com.drateria.mobilesdk.presenter.BaseAbstractPresenter;
import com.drateria.mobilesdk.presenter.IQRScannerPresenter;
import com.drateria.mobilesdk.view.ui.screen.IQRScannerView;
import com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRCaptureActivity;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.internal.device.context.ContextDataService;
import com.drateria.sdk.orchestrator.internal.device.context.provider.LocationContextDataProvider;
import com.drateria.sdk.orchestrator.internal.otp.OtpAccount;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.model.PairingToken;
import com.drateria.sdk.util.Strings;

import java.nio.charset.StandardCharsets;

/**
 * Opens the capture screen and reads what it scanned: an otpauth:// account, an authentication
 * code of the VeridiumConstants layout (online: mode/-/session, offline: mode/-/session/machine/
 * profile/salt) or a server pairing token (the Base64 of its JSON).
 */
public class QRScannerPresenterImpl extends BaseAbstractPresenter<IQRScannerView> implements IQRScannerPresenter {

    /**
     * May be null; each use checks it before starting or stopping the location provider.
     */
    private final ContextDataService mContextDataService;

    /**
     * The context data service of the screen's environment, or null without one. hasProfile tells
     * whether the screen was opened for a profile; the routes check what they need themselves.
     */
    public QRScannerPresenterImpl(ContextDataService contextDataService, boolean hasProfile) {
        mContextDataService = contextDataService;
    }

    /**
     * While a scan that needs location runs, the environment's location provider gets its fix for
     * the authentication that follows.
     */
    @Override
    public void scanQR(String environmentId, String topMessage, String bottomMessage, boolean isLocationRequired) {
        // Providers started here are stopped in onQRScanResult only when a scan yields no
        // contents.
        if (isLocationRequired && mContextDataService != null) {
            mContextDataService.startContextProviders(LocationContextDataProvider.class);
        }
        // The view's context must be an Activity, since the scan is launched for a result; any
        // other context fails this cast.
        Activity activity = (Activity) getView().getViewContext();
        Intent intent = new IntentIntegrator(activity)
                .setCaptureActivity(QRCaptureActivity.class)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .createScanIntent()
                .putExtra(VeridiumConstants.EXTRA_KEY_QR_SCAN_TOP_MESSAGE, topMessage)
                .putExtra(VeridiumConstants.EXTRA_KEY_QR_SCAN_BOTTOM_MESSAGE, bottomMessage)
                .putExtra(VeridiumConstants.EXTRA_KEY_QR_IS_LOCATION_REQUIRED, isLocationRequired);
        // The result comes back under IntentIntegrator.REQUEST_CODE, and its result code and
        // intent must be passed to onQRScanResult.
        activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
    }

    @Override
    public void onQRScanResult(int resultCode, Intent data) {
        // Contents are read only from an OK result with data. For example, RESULT_OK with an
        // intent that carries no text still gives null and ends in onScanFailed, since only
        // RESULT_CANCELED counts as a cancel.
        String contents = resultCode == Activity.RESULT_OK && data != null
                ? IntentIntegrator.parseActivityResult(resultCode, data).getContents() : null;
        if (contents == null) {
            if (mContextDataService != null) {
                mContextDataService.stopContextProviders(LocationContextDataProvider.class);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                getView().onScanCanceled();
            } else {
                getView().onScanFailed();
            }
            return;
        }
        // The type is computed once here, and the same raw text goes along so handleQRType can
        // route it later.
        getView().onScanSuccessful(getQRType(contents), contents);
    }

    @Override
    public void handleQRType(QRType qrType, String qrData) {
        switch (qrType) {
            case SERVER_PAIRING:
                getView().onNavigateToPairServerActivity(qrData);
                break;
            case ONLINE_AUTHENTICATION:
                // Indexing by SESSION_ID_INDEX relies on getQRType returning this type only when
                // the split has exactly NUMBER_OF_ELEMENTS_IN_QRCODE fields.
                getView().onQRRequestOnlineAuthentication(
                        qrData.split(VeridiumConstants.QR_CODE_SEPARATOR)[VeridiumConstants.SESSION_ID_INDEX]);
                break;
            case OFFLINE_AUTHENTICATION:
                // The whole split array is passed, whose length getQRType matched to
                // NUMBER_OF_ELEMENTS_IN_OFFLINE_QRCODE.
                getView().onQRRequestOfflineAuthentication(qrData.split(VeridiumConstants.QR_CODE_SEPARATOR));
                break;
            case EXTERNAL_OTP:
                // Classification only checks the otpauth scheme, so a hotp or secret-less otpauth
                // code reaches this point and ends as an invalid-code error.
                OtpAccount otpAccount = parseOtpAccount(qrData);
                if (otpAccount == null) {
                    getView().onInvalidQRScanned(getResourceString(R.string.drateria_qr_error_title_invalid),
                            getResourceString(R.string.drateria_error_message_1030));
                } else {
                    getView().onQRExternalTOTPRegistration(otpAccount);
                }
                break;
            default:
                getView().onUnknownQRScanned();
                break;
        }
    }

    private static QRType getQRType(String qrData) {
        // This check comes first, so an otpauth URI is never split or Base64-decoded. A string
        // without a scheme gives null, which equalsIgnoreCase treats as no match.
        if (VeridiumConstants.SCHEME_OTP_AUTH.equalsIgnoreCase(Uri.parse(qrData).getScheme())) {
            return QRType.EXTERNAL_OTP;
        }
        String[] fields = qrData.split(VeridiumConstants.QR_CODE_SEPARATOR);
        // An enterprise code is judged only by its field count. Matching neither the online nor
        // the offline count gives UNKNOWN without trying the pairing decode.
        if (VeridiumConstants.ENTERPRISE.equals(fields[VeridiumConstants.ENTERPRISE_AUTH_MODE_INDEX])) {
            if (fields.length == VeridiumConstants.NUMBER_OF_ELEMENTS_IN_QRCODE) {
                return QRType.ONLINE_AUTHENTICATION;
            }
            if (fields.length == VeridiumConstants.NUMBER_OF_ELEMENTS_IN_OFFLINE_QRCODE) {
                return QRType.OFFLINE_AUTHENTICATION;
            }
            return QRType.UNKNOWN;
        }
        // Anything else is tried as Base64 of a JSON pairing token. Base64.decode throws
        // IllegalArgumentException on bad input and Gson throws JsonParseException or its subclass
        // JsonSyntaxException on bad JSON; both end as UNKNOWN.
        try {
            PairingToken token = new Gson().fromJson(
                    new String(Base64.decode(qrData, Base64.DEFAULT), StandardCharsets.UTF_8), PairingToken.class);
            // Gson returns null for empty input, and a token without a DMZ URL or an enrollment
            // token is not treated as pairing.
            if (token != null && !Strings.isEmpty(token.dmzURL) && !Strings.isEmpty(token.enrollmentToken)) {
                return QRType.SERVER_PAIRING;
            }
        } catch (IllegalArgumentException | JsonParseException e) {
            // not a pairing token
        }
        return QRType.UNKNOWN;
    }

    /**
     * otpauth://totp/[issuer:]name?secret=...[&issuer=][&algorithm=][&digits=][&period=]; the label
     * is the account's id, so the same account scanned twice is refused as a duplicate. Null when
     * it is no TOTP account with a secret that decodes (Base32, as its passcodes are made from it).
     */
    private static OtpAccount parseOtpAccount(String qrData) {
        Uri uri = Uri.parse(qrData);
        String label = uri.getPath() != null ? uri.getPath().replaceFirst("^/", "") : null;
        String secret = uri.getQueryParameter("secret");
        if (!"totp".equalsIgnoreCase(uri.getHost()) || Strings.isEmpty(label) || Strings.isEmpty(secret)
                || !BaseEncoding.base32().ignoreCase().canDecode(secret)) {
            return null;
        }
        String name = label;
        String issuer = uri.getQueryParameter("issuer");
        // An issuer query parameter wins over the label prefix. For label Issuer:user with no
        // issuer parameter, name is user and issuer is Issuer; the name is trimmed while the
        // prefix is not.
        int separator = label.indexOf(':');
        if (separator >= 0) {
            name = label.substring(separator + 1).trim();
            if (Strings.isEmpty(issuer)) {
                issuer = label.substring(0, separator);
            }
        }
        String algorithm = uri.getQueryParameter("algorithm");
        String digits = uri.getQueryParameter("digits");
        String period = uri.getQueryParameter("period");
        try {
            // Period is passed before digits. Missing values fall back to the service defaults,
            // and a non-numeric period or digits makes the whole result null through the catch
            // below.
            return new OtpAccount(label, name, issuer, secret,
                    Strings.isEmpty(algorithm) ? OtpAuthAccountService.DEFAULT_ACCOUNT_ALGORITHM : algorithm,
                    Strings.isEmpty(period) ? OtpAuthAccountService.DEFAULT_ACCOUNT_VALIDITY : Integer.parseInt(period),
                    Strings.isEmpty(digits) ? OtpAuthAccountService.DEFAULT_ACCOUNT_DIGITS : Integer.parseInt(digits),
                    null, null, null);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
