/*
 * Base view that also reports whether the biometric flow is an enrollment.
 */
package com.drateria.mobilesdk.view.ui;

public interface IBiometricView extends IBaseView {

    boolean isBiometricEnrollment();

}
