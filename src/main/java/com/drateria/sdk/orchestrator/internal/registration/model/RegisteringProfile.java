package com.drateria.sdk.orchestrator.internal.registration.model;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;

/**
 * A profile the server has just registered (or re-enrolled) and the account model now holds; its
 * enrolment tracker id leads the further registration steps.
 */
public class RegisteringProfile {

    /**
     * The same object that was handed to the account model, not a copy of it.
     */
    public final AuthenticatorProfile profile;

    public RegisteringProfile(AuthenticatorProfile profile) {
        this.profile = profile;
    }
}
