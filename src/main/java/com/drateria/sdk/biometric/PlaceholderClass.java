/*
 * Declares an empty final class that has no fields or methods.
 */
package com.drateria.sdk.biometric;

public final class PlaceholderClass {}
