/*
 * Four registration stages; valueOf needs the lower-case names exactly as declared.
 */
package com.drateria.mobilesdk.client.data;

public enum RegistrationState {
    not_registered,
    user_registered,
    enrolled_biometrics,
    completed
}
