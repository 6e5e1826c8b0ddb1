package com.drateria.sdk.orchestrator.api.response;

import android.os.Parcelable;

/**
 * A result handed back to the caller of an SDK screen as a parcelable extra.
 */
public interface DrateRiaResponse extends Parcelable {
}
