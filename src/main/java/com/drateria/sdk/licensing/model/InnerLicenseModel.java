package com.drateria.sdk.licensing.model;

/**
 * The signed content of a licence, as the validator unwraps it (JSON).
 */
public class InnerLicenseModel {
}
