/*
 * Declares the licence checks the manager exposes: validating a licence into a status, decrypting
 * a message, and extracting licence features.
 */
package com.drateria.sdk.licensing;

import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.licensing.model.LicenseValidationOutput;

public interface LicensingService {
    LicenseValidationOutput validateLicence(String licence);
    String verifyMessage(String licence) throws LicenseValidationException;
    String extractLicenceFeatures(String licence);
}
