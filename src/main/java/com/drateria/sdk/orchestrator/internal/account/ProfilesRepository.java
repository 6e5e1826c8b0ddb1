package com.drateria.sdk.orchestrator.internal.account;

import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;

import java.util.List;

/**
 * The environment's profiles as this device keeps them: the server's copies go into the account
 * model beside the settings the device keeps for each.
 */
public class ProfilesRepository {

    private final IAccountModel mAccountModel;

    public ProfilesRepository(DrateRiaClient drateRiaClient, IAccountModel accountModel) {
        mAccountModel = accountModel;
    }

    /**
     * Takes the server's list of the device's profiles as of lastUpdateMemberProfiles; a null list
     * means nothing changed.
     */
    public void updateProfiles(String lastUpdateMemberProfiles, List<DrateRiaProfile> profiles) {
        // An empty list is not null and is passed on like any other.
        if (profiles == null) {
            return;
        }
        // Profiles are stored before the marker. If storing them throws, the old marker stays and
        // the next update asks from it.
        mAccountModel.updateAuthenticatorDrateRiaProfiles(profiles);
        mAccountModel.setLastUpdateMemberProfiles(lastUpdateMemberProfiles);
    }
}
