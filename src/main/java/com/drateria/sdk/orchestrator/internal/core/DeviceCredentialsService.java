/*
 * Holds one paired environment's id and the client, storage, pairing manager, licensing manager
 * and account model given with it. Every field is final and set once in the constructor, so an
 * instance stays bound to that single environment for its whole life.
 */
package com.drateria.sdk.orchestrator.internal.core;

import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.orchestrator.internal.license.LicensingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;

/**
 * The device's credentials with one paired environment's server. It holds the environment's
 * collaborators; no caller asks it for more yet.
 */
public class DeviceCredentialsService {

    /**
     * The environment these collaborators belong to.
     */
    private final String mEnvironmentId;
    private final DrateRiaClient mDrateRiaClient;
    private final EnvironmentStorage mEnvironmentStorage;
    private final EnvironmentPairingManager mPairingManager;
    private final LicensingManager mLicensingManager;
    private final IAccountModel mAccountModel;

    /**
     * All six arguments are stored exactly as passed, with no null checks, so a null shows up only
     * where a field is later used.
     */
    public DeviceCredentialsService(String environmentId, DrateRiaClient drateRiaClient,
                                    EnvironmentStorage environmentStorage,
                                    EnvironmentPairingManager pairingManager,
                                    LicensingManager licensingManager, IAccountModel accountModel) {
        mEnvironmentId = environmentId;
        mDrateRiaClient = drateRiaClient;
        mEnvironmentStorage = environmentStorage;
        mPairingManager = pairingManager;
        mLicensingManager = licensingManager;
        mAccountModel = accountModel;
    }
}
