package com.drateria.sdk.authenticator.certificate.securityKey;

import com.yubico.yubikit.android.YubiKitManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.util.Base64InputStream;

import com.drateria.sdk.authenticator.certificate.CertificateAuthenticator;
import com.drateria.sdk.authenticator.certificate.CertificateAuthenticatorRequestOptions;
import com.drateria.sdk.authenticator.piv.R;
import com.drateria.sdk.core.util.function.Predicate;
import com.drateria.sdk.log.Timber;
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.android.transport.usb.UsbConfiguration;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.core.application.ApplicationNotAvailableException;
import com.yubico.yubikit.core.application.BadResponseException;
import com.yubico.yubikit.core.application.InvalidPinException;
import com.yubico.yubikit.core.smartcard.ApduException;

import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyDevice;

import com.yubico.yubikit.core.smartcard.SmartCardConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import com.yubico.yubikit.piv.KeyType;
import com.yubico.yubikit.piv.Slot;
import com.yubico.yubikit.piv.TouchPolicy;
import com.yubico.yubikit.piv.PivSession;

import com.yubico.yubikit.piv.jca.PivProvider;

/**
 * A service that authenticates a user with a certificate stored on a security key.
 */
public class SecurityKeyCertificateAuthenticatorService {
    /**
     * The Intent action to grant the USB permission
     */
    public static final String ACTION_USB_PERMISSION = "com.drateria.sdk.authenticator.piv.usb_permission";

    /**
     * The constant that provides the message when the communication with the security key failed.
     */
    public static final int SECURITY_KEY_ACQUIRED_INSUFFICIENT = 2;

    /**
     * The constant that provides the message when the security key USB is connected.
     */
    public static final int SECURITY_KEY_ACQUIRED_USB = 3;

    /**
     * The constant that provides the message when the security key requires touch
     */
    public static final int SECURITY_KEY_ACQUIRED_TOUCH_DEVICE = 4;

    /**
     * The constant that provides the message when USB permission is not granted.
     */
    public static final int SECURITY_KEY_ERROR_INSUFFICIENT_USB_PERMISSION = 5;

    /**
     * The constant that provides the message when NFC has been found unavailable.
     */
    public static final int SECURITY_KEY_ERROR_NFC_HW_NOT_PRESENT = 10;

    /**
     * The constant that provides the message when the PIV applet can't be found on the security key.
     */
    public static final int SECURITY_KEY_ERROR_PIV_NOT_AVAILABLE = 11;

    /**
     * Searchable slots for certificates
     * the slots order matters, so be careful if this array has to be modified
     */
    private static final Slot[] SEARCHABLE_SLOTS = {Slot.AUTHENTICATION, Slot.SIGNATURE, Slot.CARD_AUTH, Slot.KEY_MANAGEMENT};

    private final Context mContext;
    private final Handler mMainThreadHandler;
    private final YubiKitManager mYubiKitManager;

    private Runnable mTimeoutRunnable;
    private SecurityKeyCallbackHandler mCallbackHandler;

    private SecurityKeyCertificateAuthenticatorService(Context context) {
        mContext = context;
        mMainThreadHandler = new Handler(context.getMainLooper());
        mYubiKitManager = new YubiKitManager(context);
    }

    private void authenticateInternal(
            PivSession session,
            String certificateAlias,
            char[] securityKeyPin,
            byte[] signingData,
            Executor executor,
            AuthenticationCallback authenticationCallback
    ) throws BadResponseException, InvalidPinException, ApduException, IOException {
        Provider provider = new PivProvider(session);
        // The provider is inserted at position 1 so that Signature.getInstance below, which names
        // no provider, resolves to the security key implementation for keys held on the key; the
        // finally block removes it again so it does not outlive this one signing.
        Security.insertProviderAt(provider, 1);
        try {
            // The alias doubles as the slot name, so it must be a name that Slot.fromName accepts,
            // such as the alias stored from a SecurityKeyCertificate.
            X509Certificate certificate = session.getCertificate(Slot.fromStringAlias(certificateAlias));
            KeyStore keyStore = KeyStore.getInstance("YkPiv", provider);
            keyStore.load(null);

            // The PIN is passed as the key password; it is checked again when the key is used, so
            // a wrong PIN here surfaces wrapped, as handled in the catch below.
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificateAlias, securityKeyPin);
            final String signatureAlgorithm = detectSignatureAlgorithm(certificate);
            final Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(privateKey);

            Timber.d("Signature initialization completed");

            signature.update(signingData);
            byte[] signedData = signature.sign();
            byte[] signerCertificate = certificate.getEncoded();

            Timber.d("Challenge signing completed");

            executor.execute(() -> authenticationCallback.onAuthenticationSuccessful(
                    new CertificateAuthenticator.AuthenticationResult(
                            signedData,
                            signatureAlgorithm,
                            signerCertificate
                    )
            ));
        } catch (ApduException | BadResponseException | IOException e) {
            // the exceptions above are handled by the caller
            throw e;
        } catch (Exception e) {
            Timber.w(e, "The signing process failed");

            // unwrap the cause so that a wrong PIN or a communication error
            // reaches the caller's handler
            if (e.getCause() != null) {
                if (e.getCause() instanceof InvalidPinException) {
                    throw (InvalidPinException) e.getCause();
                } else if (e.getCause() instanceof ApduException) {
                    throw (ApduException) e.getCause();
                } else if (e.getCause() instanceof BadResponseException) {
                    throw (BadResponseException) e.getCause();
                } else if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
            }

            // Reached only when the cause is none of the four rethrown types, so the caller gets a
            // terminal error and not a retry prompt.
            executor.execute(() -> authenticationCallback.onAuthenticationError(
                    CertificateAuthenticator.CERTIFICATE_ERROR_VENDOR,
                    mContext.getString(R.string.drateria_certificate_error_signature_failed)
            ));
        } finally {
            // Removal runs on every path, including rethrown exceptions, so that no provider bound
            // to a closed session is left registered in the process-wide Security list.
            Security.removeProvider(provider.getName());
        }
    }

    private void connectSecurityKey(
            Activity activity,
            YubiKeyDevice device,
            OnSecurityKeyConnectionCallback connectionCallback
    ) {
        try {
            // The result callback may run on a thread owned by the key library, so the flow below
            // is not on the main thread.
            device.requestConnection(SmartCardConnection.class, connectionResult -> {
                final PivSession session;
                try {
                    Timber.d("Establishing session with device");

                    SmartCardConnection smartCardConnection = connectionResult.getValue();
                    session = new PivSession(smartCardConnection);

                    Timber.d("Session established with device sn=%s", session.getSerialNumber());
                } catch (IOException | ApduException | ApplicationNotAvailableException e) {
                    // the exceptions above are caught by a common error handler
                    connectionCallback.handleException(e);
                    return;
                }

                try {
                    connectionCallback.execute(session, device);

                    // When execute stopped to wait for a PIN or a certificate choice, discovery
                    // stays active so the flow can resume on the same device; otherwise it is
                    // stopped after 1.5 s.
                    if (!mCallbackHandler.isUserInputRequested()) {
                        // Finish the current discovery as authentication has finished
                        cancelInternal(activity, 1500);
                    }
                } catch (InterruptedException e) {
                    // InterruptedException is used inside execute as a control signal after an
                    // error has already been reported; in that case nothing more is reported here.
                    if (Thread.interrupted()) {
                        Timber.w(e, "Thread was interrupted by an unhandled exception");
                        // Reached only when the thread's interrupt flag was set, and
                        // handleException then gets the wrapped cause.
                        connectionCallback.handleException((Exception) e.getCause());
                    } else {
                        Timber.w("Execution interrupted by a processing error: " + e.getMessage());
                    }
                } catch (Exception e) {
                    connectionCallback.handleException(e);
                }
            });
        } catch (IllegalStateException e) {
            Timber.w(e, "Connection request failed");
            connectionCallback.handleException(e);
        }
    }

    /**
     * Maps the certificate's public key type to a JCA signature name; both RSA sizes use SHA-256.
     * Any other key type throws, and since that is not one of the rethrown types it ends as a
     * terminal signing error.
     */
    private String detectSignatureAlgorithm(X509Certificate certificate) throws NoSuchAlgorithmException {
        final KeyType keyType = KeyType.fromKey(certificate.getPublicKey());
        switch (keyType) {
            case ECCP256:
                return "SHA256withECDSA";
            case ECCP384:
                return "SHA384withECDSA";
            case RSA1024:
            case RSA2048:
                return "SHA256withRSA";
            default:
                throw new NoSuchAlgorithmException("Signature algorithm is not supported for KeyType" + keyType);
        }
    }

    private void discoverSecurityKey(
            Activity activity,
            UsbConfiguration usbConfiguration,
            NfcConfiguration nfcConfiguration,
            CancellationSignal cancellationSignal,
            OnSecurityKeyConnectionCallback connectionCallback
    ) {
        try {
            // NFC discovery failing does not stop the USB discovery started after it, so a USB key
            // can still be used without NFC.
            mYubiKitManager.startNfcDiscovery(nfcConfiguration, activity, device -> {
                connectSecurityKey(activity, device, connectionCallback);
            });
        } catch (NfcNotAvailable e) {
            connectionCallback.handleException(e);
        }

        mYubiKitManager.startUsbDiscovery(usbConfiguration, device -> {
            // Unplugging the USB key cancels the whole operation through the cancellation signal.
            device.setOnClosed(cancellationSignal::cancel);

            if (device.hasPermission()) {
                connectSecurityKey(activity, device, connectionCallback);
            } else {
                // USB permission requests are turned off in the configuration, so a device without
                // permission is routed to the permission prompt through handleException.
                connectionCallback.handleException(new UsbPermissionNotGrantedException(device));
            }
        });
    }

    /**
     * Each entry is a Base64 certificate without line breaks; the result holds the subject names of
     * those certificates, the issuers of what they signed. A null or empty list gives an empty list, which
     * later means no issuer filter.
     */
    private List<String> extractIssuerNames(List<String> issuerCertificates) throws CertificateException {
        List<String> issuers = new ArrayList<>();

        if (issuerCertificates != null && !issuerCertificates.isEmpty()) {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            for (String cert : issuerCertificates) {
                X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(
                        new Base64InputStream(
                                new ByteArrayInputStream(cert.getBytes()),
                                Base64.NO_WRAP
                        )
                );
                // The subject name is taken in the default RFC 2253 form so it compares against the
                // same form read from certificates on the key.
                issuers.add(x509Certificate.getSubjectX500Principal().getName());
            }
        }

        return issuers;
    }

    private List<SecurityKeyCertificate> filterCertificates(
            PivSession session,
            Predicate<X509Certificate> predicate
    ) throws IOException {
        List<SecurityKeyCertificate> certificates = new ArrayList<>();

        // Slots are read in array order; because AUTHENTICATION is first and returns at once on a
        // match, a matching certificate there is always the only result and no choice is shown.
        for (Slot slot : SEARCHABLE_SLOTS) {
            try {
                X509Certificate x509Certificate = session.getCertificate(slot);
                if (predicate.test(x509Certificate)) {
                    Resources resources = mContext.getResources();
                    certificates.add(SecurityKeyCertificate.from(resources, slot, x509Certificate));

                    // prioritize the certificate from the authentication slot
                    if (Slot.AUTHENTICATION == slot) {
                        return certificates;
                    }
                }
            } catch (ApduException | BadResponseException e) {
                Timber.d("The slot %s does not contain a valid certificate", slot.getStringAlias());
            }
        }

        return certificates;
    }

    /**
     * Create new instance of an authenticator.
     *
     * @param context The application context.
     * @return the instance of this authenticator.
     */
    public static SecurityKeyCertificateAuthenticatorService from(Context context) {
        // The application context is kept in preference to the one given, so the service does not
        // hold an activity beyond its life.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        return new SecurityKeyCertificateAuthenticatorService(context);
    }

    /**
     * Starts the process of authentication based on the certificate from a security key.
     * Most of the time the process must be stopped and a dialog to notify user about it (unplugged
     * device or a security pin is required).
     *
     * @param activity            An activity that is required to enable NFC in the system.
     * @param cancellationSignal  The signal that can be cancelled to stop usb and nfc listener.
     * @param requestOptions      The request options of a certificate authenticator.
     * @param authenticatorExecutor The executor where the signature and all related authentication
     *                            operations must be run.
     * @param authCallback        callback run when the authentication is processed or finished.
     *                            It provides signed challenge or error message.
     */
    public void authenticate(
            Activity activity,
            CancellationSignal cancellationSignal,
            CertificateAuthenticatorRequestOptions requestOptions,
            Executor authenticatorExecutor,
            AuthenticationCallback authCallback
    ) {
        // The timeout is used both as the NFC discovery timeout and as the overall timeout below.
        int timeoutMs = (int) requestOptions.getTimeout();

        // USB permission is requested through the callback handler instead
        UsbConfiguration usbConfiguration = new UsbConfiguration().handlePermissions(false);
        NfcConfiguration nfcConfiguration = new NfcConfiguration()
                .timeout(timeoutMs);

        // execute on timeout on separate thread
        setupTimeout(() -> authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                SECURITY_KEY_ACQUIRED_INSUFFICIENT,
                mContext.getString(R.string.drateria_certificate_error_timeout)
        )), timeoutMs);

        // extract the issuers from the certificates
        final List<String> issuers;
        try {
            issuers = extractIssuerNames(requestOptions.getIssuers());
        } catch (CertificateException e) {
            authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                    CertificateAuthenticator.CERTIFICATE_ERROR_NO_CERTIFICATES,
                    mContext.getString(R.string.drateria_certificate_error_no_certificates)
            ));
            return;
        }

        // set up the callback handler that will be used to continue the authentication process
        mCallbackHandler = new SecurityKeyCallbackHandler(activity, authCallback);

        // request user input for the security key pin
        // execute on a separate thread
        authenticatorExecutor.execute(() -> authCallback.onUserInputRequired(
                new SecurityTokenPinCallback(mContext.getString(R.string.drateria_certificate_authenticator_pin_instruction)),
                mCallbackHandler
        ));

        // Cancelling stops discovery at once and always reports the cancel error code 7.
        cancellationSignal.setOnCancelListener(() -> {
            Timber.d("Cancellation signal received");
            cancelInternal(activity, 0);
            // execute on a separate thread
            authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                    CertificateAuthenticator.CERTIFICATE_ERROR_USER_CANCELED,
                    mContext.getString(R.string.drateria_certificate_error_canceled)
            ));
        });

        discoverSecurityKey(activity, usbConfiguration, nfcConfiguration, cancellationSignal, new OnSecurityKeyConnectionCallback() {
            @Override
            public void execute(
                    PivSession session,
                    YubiKeyDevice device
            ) throws BadResponseException, ApduException, IOException, InterruptedException {
                // remember the device and this callback so the flow can resume after user input
                mCallbackHandler.setConnectedDevice(device, this);

                // While a prompt is open, a reconnect of the key must not start a second flow.
                if (mCallbackHandler.isUserInputRequested()) {
                    Timber.w("Waiting for user input");
                    return;
                }

                // execute on a separate thread
                authenticatorExecutor.execute(() -> authCallback.onAuthenticationHelp(
                        0,
                        mContext.getString(R.string.drateria_certificate_acquired_good)
                ));

                final char[] securityKeyPin;

                try {
                    // check if PIN is locked out
                    if (session.getPinAttempts() <= 0) {
                        // execute on a separate thread
                        authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                                SECURITY_KEY_ACQUIRED_TOUCH_DEVICE,
                                mContext.getString(R.string.drateria_certificate_error_security_key_lockout)
                        ));
                        throw new InterruptedException("The security key is in lockout");
                    }

                    // Check if PIN is cached or it is requested to the user
                    securityKeyPin = mCallbackHandler.getSecurityKeyPin();
                    // With no PIN yet, requestUserInput marks a prompt as open and the flow
                    // returns; handle calls connectSecurityKey again once the PIN is given.
                    if (securityKeyPin == null) {
                        mCallbackHandler.requestUserInput();

                        final String prompt;
                        if (device.getTransport() == Transport.USB) {
                            // usb has its own pin instruction
                            prompt = mContext.getString(R.string.drateria_certificate_authenticator_pin_instruction_usb);
                        } else {
                            prompt = mContext.getString(R.string.drateria_certificate_authenticator_pin_instruction);
                        }
                        // execute on a separate thread
                        authenticatorExecutor.execute(() -> authCallback.onUserInputRequired(
                                new SecurityTokenPinCallback(prompt),
                                mCallbackHandler
                        ));
                        return;
                    }

                    // verify the user key pin
                    session.verifyPin(mCallbackHandler.getSecurityKeyPin());

                    // filter the certificates and prompt the user when multiple available
                    if (mCallbackHandler.getCertificateAlias() == null) {
                        final List<SecurityKeyCertificate> certificates = filterCertificatesByIssuers(session, issuers);

                        // Exactly one match is used at once; none ends with error 8 and more than
                        // one asks the user to choose, only if no other prompt is open.
                        if (certificates.size() != 1) {
                            // more certs are present and need to select one
                            if (certificates.isEmpty()) {
                                // execute on a separate thread
                                authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                                        CertificateAuthenticator.CERTIFICATE_ERROR_NO_CERTIFICATES,
                                        mContext.getString(R.string.drateria_certificate_error_no_certificates)
                                ));
                                throw new InterruptedException("No valid certificate found for issuers=" + issuers);
                            } else if (mCallbackHandler.requestUserInput()) {
                                Timber.d("Found %s certificates for issuers=%s", certificates.size(), certificates);
                                // execute on a separate thread
                                authenticatorExecutor.execute(() -> authCallback.onUserInputRequired(
                                        new SecurityTokenCertificateChoiceCallback(
                                                mContext.getString(R.string.drateria_certificate_authenticator_select_certificate_description),
                                                certificates
                                        ),
                                        mCallbackHandler
                                ));
                            }
                            // Returning with a prompt open keeps discovery active; handle resumes
                            // the flow when the choice arrives.
                            return;
                        }

                        // otherwise pick the first available certificate alias
                        SecurityKeyCertificate certificate = certificates.get(0);
                        Timber.d("Found security key certificate %s for issuers=%s", certificate, issuers);
                        mCallbackHandler.setCertificateAlias(certificate.getAlias());
                    }

                    // get the certificate slot touch policy (checked over usb only)
                    if (device.getTransport() == Transport.USB) {
                        try {
                            TouchPolicy touchPolicy = session.getSlotMetadata(Slot.fromStringAlias(mCallbackHandler.getCertificateAlias()))
                                    .getTouchPolicy();
                            // Both ALWAYS and CACHED may need a touch for this signing, so the
                            // user is told before signing starts.
                            if (touchPolicy == TouchPolicy.ALWAYS || touchPolicy == TouchPolicy.CACHED) {
                                // execute on a separate thread
                                authenticatorExecutor.execute(() -> authCallback.onAuthenticationHelp(
                                        SECURITY_KEY_ACQUIRED_TOUCH_DEVICE,
                                        mContext.getString(R.string.drateria_certificate_acquire_touch)
                                ));
                            }
                        } catch (UnsupportedOperationException e) {
                            Timber.w("Could not extract slot %s metadata: %s", mCallbackHandler.getCertificateAlias(), e.getMessage());
                        }
                    }

                    // authentication is now initialised and processing
                    authenticateInternal(session, mCallbackHandler.getCertificateAlias(), securityKeyPin, requestOptions.getSigningData(), authenticatorExecutor, authCallback);
                } catch (InvalidPinException e) {
                    // Zero retries left means the key is now locked; a lockout error is reported
                    // and the flow ends.
                    if (e.getAttemptsRemaining() <= 0) {
                        // execute on a separate thread
                        authenticatorExecutor.execute(() -> authCallback.onAuthenticationError(
                                SECURITY_KEY_ACQUIRED_TOUCH_DEVICE,
                                mContext.getString(R.string.drateria_certificate_error_security_key_lockout)
                        ));
                        throw new InterruptedException("The security key is in lockout");
                    } else if (mCallbackHandler.requestUserInput()) {
                        // ask the user for the PIN again, with the attempts left
                        // execute on a separate thread
                        authenticatorExecutor.execute(() -> {
                            authCallback.onUserInputRequired(
                                    new SecurityTokenPinCallback(mContext.getString(R.string.drateria_certificate_error_wrong_pin, e.getAttemptsRemaining())),
                                    mCallbackHandler
                            );
                            authCallback.onAuthenticationFailed();
                        });
                    }
                    // Always thrown so connectSecurityKey does not stop discovery; the retry
                    // resumes through handle.
                    throw new InterruptedException(e.getMessage());
                }
            }

            @Override
            public void handleException(Exception e) {
                // The lock keeps two exceptions from different discoveries from both opening a
                // prompt at once.
                synchronized (this) {
                    if (e instanceof NfcNotAvailable) {
                        // execute on a separate thread
                        authenticatorExecutor.execute(() -> {
                            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
                            // No adapter means the device has no NFC hardware; an adapter that is
                            // only switched off leads to a prompt to enable it.
                            if (nfcAdapter == null) {
                                Timber.e("NFC is not available on the device");
                                authCallback.onAuthenticationHelp(
                                        SECURITY_KEY_ERROR_NFC_HW_NOT_PRESENT,
                                        mContext.getString(R.string.drateria_certificate_error_nfc_not_available)
                                );
                            } else {
                                Timber.e("NFC is not enabled");
                                authCallback.onUserInputRequired(
                                        new SecurityKeyEnableNfcCallbackHandler(mContext.getString(R.string.drateria_certificate_error_hw_unavailable)),
                                        mCallbackHandler
                                );
                            }
                        });
                        // NFC discovery is stopped so the same failure is not reported again; USB
                        // discovery goes on.
                        mYubiKitManager.stopNfcDiscovery(activity);
                        return;
                    } else if (e instanceof UsbPermissionNotGrantedException) {
                        Timber.e("Usb permission is required");
                        YubiKeyDevice device = ((UsbPermissionNotGrantedException) e).getDevice();
                        mCallbackHandler.setConnectedDevice(device, this);
                        // Called directly, not through the executor, on the thread that reported
                        // the USB device.
                        authCallback.onUserInputRequired(
                                new SecurityKeyUsbPermissionCallbackHandler(),
                                mCallbackHandler
                        );
                        return;
                    } else if (mCallbackHandler.isUserInputRequested()) {
                        Timber.w("Waiting for user input");
                        return;
                    }
                }

                authenticatorExecutor.execute(() -> {
                    // Communication errors are only help messages, since the user may retry by
                    // presenting the key again.
                    if (e instanceof IOException || e instanceof ApduException || e instanceof BadResponseException) {
                        Timber.w(e, "A communication error was encountered");
                        authCallback.onAuthenticationHelp(
                                SECURITY_KEY_ACQUIRED_INSUFFICIENT,
                                mContext.getString(R.string.drateria_certificate_acquired_insufficient)
                        );
                    } else {
                        Timber.e(e, "An unexpected error occurred");

                        // For other errors the cached alias and PIN are cleared and the flow
                        // starts over from the PIN prompt, if no prompt is open; a missing PIV
                        // application or an open prompt end with a terminal error instead.
                        if (!(e instanceof ApplicationNotAvailableException) && mCallbackHandler.requestUserInput()) {
                            mCallbackHandler.setCertificateAlias(null);
                            mCallbackHandler.setSecurityKeyPin(null);
                            authCallback.onUserInputRequired(
                                    new SecurityTokenPinCallback(mContext.getString(R.string.drateria_certificate_authenticator_pin_instruction)),
                                    mCallbackHandler
                            );
                        } else if (e instanceof ApplicationNotAvailableException) {
                            authCallback.onAuthenticationError(
                                    SECURITY_KEY_ERROR_PIV_NOT_AVAILABLE,
                                    mContext.getString(R.string.drateria_certificate_error_security_key_piv_not_available)
                            );
                        } else {
                            authCallback.onAuthenticationError(
                                    CertificateAuthenticator.CERTIFICATE_ERROR_VENDOR,
                                    mContext.getString(R.string.drateria_certificate_error_unable_to_process)
                            );
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the NFC and usb discoveries
     *
     * @param activity An activity that is required to enable NFC in the system.
     * @param delayMs  The delay in milliseconds before cancelling the NFC and USB discoveries
     */
    public void cancelInternal(Activity activity, int delayMs) {
        Runnable task = () -> {
            Timber.d("Stop the authenticator discovery");
            // stop the current active discoveries
            mYubiKitManager.stopNfcDiscovery(activity);
            mYubiKitManager.stopUsbDiscovery();

            // Removing the timeout means a finished or cancelled run never reports a timeout
            // later.
            if (mTimeoutRunnable != null) {
                Timber.d("Cancelled scheduled timeout");
                mMainThreadHandler.removeCallbacks(mTimeoutRunnable);
            } else {
                Timber.d("Timeout is not scheduled");
            }
        };
        if (delayMs > 0) {
            mMainThreadHandler.postDelayed(task, delayMs);
        } else {
            task.run();
        }
    }

    private List<SecurityKeyCertificate> filterCertificatesByIssuers(
            PivSession session,
            final List<String> issuers
    ) throws IOException {
        // With a null or empty issuer list every certificate matches. Otherwise the issuer's
        // distinguished name must equal one entry exactly as a string, so the same name in another
        // format does not match.
        return filterCertificates(session, x509Certificate -> {
            if (issuers != null && !issuers.isEmpty()) {
                for (String issuer : issuers) {
                    if (x509Certificate.getIssuerX500Principal().getName().equals(issuer)) {
                        return true;
                    }
                }
                return false;
            }

            return true;
        });
    }

    /**
     * All callbacks and messages on the main handler are removed first, so only one timeout is
     * pending at a time.
     */
    private void setupTimeout(Runnable task, int timeout) {
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mTimeoutRunnable = task;
        mMainThreadHandler.postDelayed(mTimeoutRunnable, timeout);

        Timber.i("Schedule timeout in %s ms", timeout);
    }

    private interface OnSecurityKeyConnectionCallback {
        /**
         * Executes the core authentication flow after connecting to the security key
         * (@see {@link SecurityKeyCertificateAuthenticatorService#connectSecurityKey(Activity, YubiKeyDevice, OnSecurityKeyConnectionCallback)}).
         *
         * @param session             The PIV session opened on the connected security key
         * @param device              The connected device (USB or NFC)
         * @throws BadResponseException if the security key sends an unexpected response
         * @throws ApduException        if a command fails on the security key
         * @throws IOException          if the security key connection was forcibly closed
         * @throws InterruptedException if the session was interrupted when requesting user input
         */
        void execute(
                PivSession session,
                YubiKeyDevice device
        ) throws BadResponseException, ApduException, IOException, InterruptedException;

        void handleException(Exception e);
    }

    private abstract static class SecurityKeyCallback implements Callback {
        private final String mPrompt;

        private SecurityKeyCallback(String prompt) {
            mPrompt = prompt;
        }

        public String getPrompt() {
            return mPrompt;
        }
    }

    private final class SecurityKeyCallbackHandler implements CallbackHandler {
        private final WeakReference<Activity> mActivityRef;
        private final AuthenticationCallback mAuthenticationCallback;
        /**
         * Atomic so that the check-and-set of a pending prompt is one step across the library and
         * executor threads.
         */
        private final AtomicBoolean mWaitingUserInput;

        private String mCertificateAlias;
        private char[] mSecurityKeyPin;
        private YubiKeyDevice mConnectedDevice;
        private OnSecurityKeyConnectionCallback mConnectionCallback;

        private SecurityKeyCallbackHandler(
                Activity activity,
                AuthenticationCallback authenticationCallback
        ) {
            mActivityRef = new WeakReference<>(activity);
            mAuthenticationCallback = authenticationCallback;
            mWaitingUserInput = new AtomicBoolean(false);
        }

        private String getCertificateAlias() {
            return mCertificateAlias;
        }

        private char[] getSecurityKeyPin() {
            return mSecurityKeyPin;
        }

        private void setCertificateAlias(String certificateAlias) {
            mCertificateAlias = certificateAlias;
        }

        private void setConnectedDevice(
                YubiKeyDevice device,
                OnSecurityKeyConnectionCallback connectionCallback
        ) {
            mConnectedDevice = device;
            mConnectionCallback = connectionCallback;
        }

        private void setSecurityKeyPin(char[] securityKeyPin) {
            mSecurityKeyPin = securityKeyPin;
        }

        @Override
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            // The activity is held weakly; when it is gone the answer is dropped and the flow does
            // not resume.
            Activity activity = mActivityRef.get();

            if (activity == null) {
                Timber.w("Activity is already destroyed");
                return;
            }

            for (Callback callback : callbacks) {
                if (callback instanceof SecurityTokenPinCallback) {
                    final SecurityTokenPinCallback securityTokenPinCallback = (SecurityTokenPinCallback) callback;
                    setSecurityKeyPin(securityTokenPinCallback.getInputPin());

                    // The prompt flag is cleared before reconnecting, or execute would see a
                    // pending prompt and return at once.
                    mWaitingUserInput.set(false);

                    // With no key connected yet the PIN is only stored, and is used when a key is
                    // discovered.
                    if (mConnectedDevice != null && mConnectionCallback != null) {
                        connectSecurityKey(activity, mConnectedDevice, mConnectionCallback);
                    }
                } else if (callback instanceof SecurityTokenCertificateChoiceCallback) {
                    final SecurityTokenCertificateChoiceCallback certificateChoiceCallback = (SecurityTokenCertificateChoiceCallback)
                            callback;
                    mCertificateAlias = certificateChoiceCallback.getCertificateAlias();

                    mWaitingUserInput.set(false);

                    if (mConnectedDevice != null && mConnectionCallback != null) {
                        connectSecurityKey(activity, mConnectedDevice, mConnectionCallback);
                    }
                } else if (callback instanceof SecurityKeyEnableNfcCallbackHandler) {
                    // if the user refuses to enable NFC, then stop the operation with an error
                    mWaitingUserInput.set(false);

                    // Refusing to enable NFC stops all discovery and ends with error code 1.
                    cancelInternal(activity, 0);

                    mAuthenticationCallback.onAuthenticationError(1, null);
                } else if (callback instanceof SecurityKeyUsbPermissionCallbackHandler) {
                    mWaitingUserInput.set(false);

                    // report the missing USB permission and ask the system for it
                    if (mConnectedDevice != null && mConnectedDevice.getTransport() == Transport.USB) {
                        mAuthenticationCallback.onAuthenticationError(SECURITY_KEY_ERROR_INSUFFICIENT_USB_PERMISSION, null);

                        // The system permission dialog is requested shortly after the error is
                        // reported, on the main thread; the cast holds because the transport was
                        // checked as USB.
                        mMainThreadHandler.postDelayed(() -> {
                            final UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                            final PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                    mContext,
                                    0,
                                    new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                                    PendingIntent.FLAG_MUTABLE
                            );
                            usbManager.requestPermission(((UsbYubiKeyDevice) mConnectedDevice).getUsbDevice(), usbPermissionIntent);
                        }, 50);
                    }
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }

        boolean isUserInputRequested() {
            return mWaitingUserInput.get();
        }

        /**
         * Determines if a new user input can be requested.
         *
         * This method makes sure that two requests of user input are not managed
         * at the same time, causing unreliable behaviour.
         *
         * @return true if no user input was requested, false otherwise.
         */
        boolean requestUserInput() {
            // Returns true only for the caller that moves the flag from false to true, so at most
            // one prompt is open at a time.
            return mWaitingUserInput.compareAndSet(false, true);
        }
    }

    public static final class SecurityKeyUsbPermissionCallbackHandler extends SecurityKeyCallback {
        public SecurityKeyUsbPermissionCallbackHandler() {
            super(null);
        }
    }

    public static final class SecurityKeyEnableNfcCallbackHandler extends SecurityKeyCallback {
        public SecurityKeyEnableNfcCallbackHandler(String prompt) {
            super(prompt);
        }
    }

    public static class SecurityTokenPinCallback extends SecurityKeyCallback {
        private char[] inputPin;

        public SecurityTokenPinCallback(String prompt) {
            super(prompt);
        }

        public char[] getInputPin() {
            return inputPin;
        }

        public void setInputPin(char[] inputPin) {
            this.inputPin = inputPin;
        }
    }

    public static class SecurityTokenCertificateChoiceCallback extends SecurityKeyCallback {
        private final List<SecurityKeyCertificate> mCertificates;
        private String mCertificateAlias;

        public SecurityTokenCertificateChoiceCallback(
                String prompt,
                List<SecurityKeyCertificate> certificates
        ) {
            super(prompt);
            mCertificates = certificates;
        }

        public String getCertificateAlias() {
            return mCertificateAlias;
        }

        public List<SecurityKeyCertificate> getCertificates() {
            return mCertificates;
        }

        public void setCertificateAlias(String certificateAlias) {
            mCertificateAlias = certificateAlias;
        }
    }

    /**
     * Callback used to complete the actual authentication from the security key
     *
     * <p>{@link #onUserInputRequired(Callback, CallbackHandler)} is called in conjunction with
     * {@link CallbackHandler} in order to implement the actual authentication flow.
     *
     * <p>{@link #onAuthenticationSuccessful(AuthenticationResult)} is called once
     * a signature has been successfully generated by the device. The {@link AuthenticationResult}
     * will be used to complete the authentication.
     *
     * <p>{@link #onAuthenticationError(int, CharSequence)} is called in the case when authentication
     * fails and further progress cannot be done.
     */
    public static abstract class AuthenticationCallback extends CertificateAuthenticator.AuthenticationCallback {

        /**
         * Method called to instruct the delegate to the prompt the user for input. The user input is
         * provided through {@link CallbackHandler#handle(Callback[])}.
         *
         * @param input    the callback that describes the input the prompt for
         * @param callback the handler to notify when showing the prompt is completed
         */
        public abstract void onUserInputRequired(Callback input, CallbackHandler callback);

        @Override
        public abstract void onAuthenticationSuccessful(CertificateAuthenticator.AuthenticationResult result);
    }

    /**
     * Unchecked so it can be passed through handleException from the USB discovery callback; it
     * carries the device so permission can be asked for it.
     */
    private static final class UsbPermissionNotGrantedException extends RuntimeException {
        private final YubiKeyDevice mUsbDevice;

        public UsbPermissionNotGrantedException(YubiKeyDevice usbDevice) {
            mUsbDevice = usbDevice;
        }

        public YubiKeyDevice getDevice() {
            return mUsbDevice;
        }
    }
}
