package com.drateria.sdk.licensing.model;

import com.drateria.sdk.model.domain.LicenseStatus;

/**
 * The status of a licence validation with the licence's outer and inner content; both are null
 * when the licence was refused.
 */
public class LicenseValidationOutput {

    public final LicenseStatus status;
    public final OuterLicenseModel outer;
    public final InnerLicenseModel inner;

    /**
     * Check status before reading outer or inner; when the licence is refused, both are null.
     */
    public LicenseValidationOutput(LicenseStatus status, OuterLicenseModel outer, InnerLicenseModel inner) {
        this.status = status;
        this.outer = outer;
        this.inner = inner;
    }
}
