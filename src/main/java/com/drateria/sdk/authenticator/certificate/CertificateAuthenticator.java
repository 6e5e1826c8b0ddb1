/*
 * Defines what the certificate authenticator and its callers share. That covers the Intent extra
 * keys that carry request options, result bundles and error bundles, and a value type that pairs
 * signed bytes with their algorithm and certificate. It also covers the callback a prompt uses to
 * report outcomes and the integer codes passed with those reports.
 */
package com.drateria.sdk.authenticator.certificate;

public interface CertificateAuthenticator {

    String UID = "CERTIFICATE";
    String KEY_RESPONSE_EXTRA = "com.drateria.sdk.authenticator.certificate.RESPONSE";
    String KEY_ERROR_EXTRA = "com.drateria.sdk.authenticator.certificate.ERROR";
    String KEY_EXTRA_REQUEST_OPTIONS = "com.drateria.authenticator.certificate.REQUEST_OPTIONS";

    /**
     * The constructor stores the three values as given and the getters return them unchanged. The
     * arrays are kept by reference, so a change made through one holder is seen by every other.
     */
    final class AuthenticationResult {

        private final byte[] mSignedData;
        private final String mAlgorithm;
        private final byte[] mCertificate;

        public AuthenticationResult(byte[] signedData, String algorithm, byte[] cert) {
            this.mSignedData = signedData;
            this.mAlgorithm = algorithm;
            this.mCertificate = cert;
        }

        public String getAlgorithm() {
            return mAlgorithm;
        }

        public byte[] getCertificate() {
            return mCertificate;
        }

        public byte[] getSignedData() {
            return mSignedData;
        }
    }

    /**
     * Only the success method must be implemented. Error, failure and help events do nothing
     * unless a subclass overrides them.
     */
    abstract class AuthenticationCallback {

        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public abstract void onAuthenticationSuccessful(AuthenticationResult result);
    }

    /**
     * The activity in this package compares error codes received in onAuthenticationError against
     * these values. It uses them to decide whether to wait for USB permission, open NFC settings
     * or finish.
     */
    int CERTIFICATE_ACQUIRED_GOOD = 0;
    int CERTIFICATE_ACQUIRED_VENDOR = 1;
    int CERTIFICATE_ERROR_TIMEOUT = 2;
    int CERTIFICATE_ERROR_CANCELED = 3;
    int CERTIFICATE_ERROR_LOCKOUT = 4;
    int CERTIFICATE_ERROR_UNABLE_TO_PROCESS = 5;
    int CERTIFICATE_ERROR_HW_NOT_PRESENT = 6;
    int CERTIFICATE_ERROR_HW_UNAVAILABLE = 1;
    int CERTIFICATE_ERROR_USER_CANCELED = 7;
    int CERTIFICATE_ERROR_NO_CERTIFICATES = 8;
    int CERTIFICATE_ERROR_VENDOR = 9;
}
