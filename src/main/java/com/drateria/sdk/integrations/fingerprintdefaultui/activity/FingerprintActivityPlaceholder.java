/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.drateria.sdk.integrations.fingerprintdefaultui.activity;

public final class FingerprintActivityPlaceholder {
}
