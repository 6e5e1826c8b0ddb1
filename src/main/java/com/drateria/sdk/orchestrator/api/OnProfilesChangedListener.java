/*
 * Callback handed a list of profiles when profiles change.
 */
package com.drateria.sdk.orchestrator.api;

import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import java.util.List;

public interface OnProfilesChangedListener {

    void onProfilesChanged(List<DrateRiaProfile> profiles);

}
