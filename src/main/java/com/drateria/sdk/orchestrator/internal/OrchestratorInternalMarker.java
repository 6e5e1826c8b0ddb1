/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.drateria.sdk.orchestrator.internal;

public final class OrchestratorInternalMarker {
}
