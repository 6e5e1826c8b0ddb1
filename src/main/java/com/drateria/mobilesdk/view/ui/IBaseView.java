/*
 * Minimal contract for a view: connectivity state, its context, and a localized context wrapper.
 */
package com.drateria.mobilesdk.view.ui;

import android.content.Context;

import com.drateria.sdk.core.localization.LocalizedContextWrapper;

public interface IBaseView {

    boolean hasConnection();

    Context getViewContext();

    LocalizedContextWrapper getLocalizedContextWrapper();

}
