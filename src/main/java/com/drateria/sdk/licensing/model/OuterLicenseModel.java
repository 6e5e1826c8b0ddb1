package com.drateria.sdk.licensing.model;

/**
 * The envelope of a licence, as the validator unwraps it (JSON).
 */
public class OuterLicenseModel {
}
