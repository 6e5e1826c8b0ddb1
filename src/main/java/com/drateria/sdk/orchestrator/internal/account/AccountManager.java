/*
 * Runs one environment's account calls against the server. Each public method builds its request
 * from the device runtime service or the account model, sends it through the client and passes the
 * outcome to the caller's callback. getUpdates first stores everything the answer carries, so its
 * callback, and synchronizeAccount's, see storage already updated. The account model holds the
 * last-update markers that each getUpdates sends and then replaces with those in the answer, so
 * each poll starts from what the previous one returned.
 */
package com.drateria.sdk.orchestrator.internal.account;

import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.TotpClock;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.client.DeviceInformation;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaMemberDefinition;
import com.drateria.sdk.client.api.request.GetNotificationsRequest;
import com.drateria.sdk.client.api.request.GetTranslationsRequest;
import com.drateria.sdk.client.api.request.GetUpdatesRequest;
import com.drateria.sdk.client.api.request.UpdateDeviceRequest;
import com.drateria.sdk.client.api.request.session.RemoveDeviceRequest;
import com.drateria.sdk.client.api.response.GetNotificationsResponse;
import com.drateria.sdk.client.api.response.GetTranslationsResponse;
import com.drateria.sdk.client.api.response.GetUpdatesResponse;
import com.drateria.sdk.client.api.response.RemoveDeviceResponse;
import com.drateria.sdk.client.api.response.UpdateDeviceResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.localization.LocalizedResourcesStorage;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.integrity.LocalIntegrityService;
import com.drateria.sdk.orchestrator.internal.license.LicensingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPolicyService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.pairing.model.Environment;

import java.util.List;
import java.util.Map;

/**
 * The device's account with one environment: what the server has changed since the last look
 * (member definition, profiles, settings, authentication methods, clock, version), its
 * translations and notifications, and the device itself. Callbacks run on the client's
 * dispatcher thread.
 */
public class AccountManager {

    /**
     * Holds the paired environment's state: member definition, system settings, authentication
     * methods, server clock offset, product version and device id.
     */
    private final EnvironmentStorage mEnvironmentStorage;
    private final LocalizedResourcesStorage mLocalizedResourcesStorage;
    private final DrateRiaClient mClient;
    /**
     * Keeps the last-update markers sent with getUpdates, along with registration modes,
     * authenticator type and device status.
     */
    private final IAccountModel mAccountModel;
    private final ProfilesRepository mProfilesRepository;
    private final DeviceRuntimeService mDeviceRuntimeService;
    /**
     * May be null; then the server clock offset is still stored but applied to no TOTP clock.
     */
    private final OtpProvider mOtpProvider;

    public AccountManager(String environmentId,
                          EnvironmentPairingManager pairingManager,
                          EnvironmentStorage environmentStorage,
                          LocalizedResourcesStorage localizedResourcesStorage,
                          DrateRiaClient client,
                          IAccountModel accountModel,
                          LicensingManager licensingManager,
                          ProfilesRepository profilesRepository,
                          OtpProvider otpProvider,
                          LocalIntegrityService localIntegrityService,
                          DeviceRuntimeService deviceRuntimeService,
                          EnvironmentPolicyService environmentPolicyService) {
        mEnvironmentStorage = environmentStorage;
        mLocalizedResourcesStorage = localizedResourcesStorage;
        mClient = client;
        mAccountModel = accountModel;
        mProfilesRepository = profilesRepository;
        mDeviceRuntimeService = deviceRuntimeService;
        mOtpProvider = otpProvider;
    }

    /**
     * Brings the account up to date with the server and answers the notifications that waited
     * for the device.
     */
    public void synchronizeAccount(final Callback<String[]> callback) {
        // Only the pending pushes reach the caller; the rest of the answer has already been stored
        // inside getUpdates.
        getUpdates(new Callback<GetUpdatesResponse>() {
            @Override
            public void onSuccess(GetUpdatesResponse response) {
                callback.onSuccess(response.pushes);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Asks for what changed since the last answer and keeps it before the callback hears of it.
     */
    public void getUpdates(final Callback<GetUpdatesResponse> callback) {
        // Sent on every poll, so the server sees the current SDK and app versions.
        DeviceInformation deviceInformation = new DeviceInformation(mDeviceRuntimeService.getVeridiumSdkVersion(),
                mDeviceRuntimeService.getApplicationVersion());
        // The three markers are the ones written back by the previous storeUpdates, so each poll
        // carries what the last answer returned.
        mClient.getUpdates(deviceInformation,
                mAccountModel.getLastUpdateMemberDefinition(),
                mAccountModel.getLastUpdateMemberProfiles(),
                mAccountModel.getLastUpdateSettings(),
                new IDrateRiaListener<GetUpdatesRequest, GetUpdatesResponse>() {
                    @Override
                    public void onSuccess(GetUpdatesResponse response) {
                        // Stored before the caller hears of it, so the callback can read the new
                        // values straight from storage.
                        storeUpdates(response);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(GetUpdatesRequest request, Throwable error) {
                        // Only the error is passed on; the request object is dropped.
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Keeps the server's messages for this environment's texts.
     */
    public void getTranslations(final Callback<GetTranslationsResponse> callback) {
        mClient.getTranslations(new GetTranslationsRequest(), new IDrateRiaListener<GetTranslationsRequest, GetTranslationsResponse>() {
            @Override
            public void onSuccess(GetTranslationsResponse response) {
                // An answer without messages leaves the stored translations as they were, yet the
                // caller still gets onSuccess.
                if (response.messages != null) {
                    mLocalizedResourcesStorage.setTranslations(response.messages);
                }
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(GetTranslationsRequest request, Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public void getNotifications(final Callback<String[]> callback) {
        mClient.getNotifications(new IDrateRiaListener<GetNotificationsRequest, GetNotificationsResponse>() {
            @Override
            public void onSuccess(GetNotificationsResponse response) {
                // Only the pushes array is forwarded; nothing is stored.
                callback.onSuccess(response.pushes);
            }

            @Override
            public void onFailure(GetNotificationsRequest request, Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Tells the server the device's current OS and versions; the outcome is only logged.
     */
    public void updateDevice() {
        // Carries the OS version as well as the SDK and app versions that getUpdates sends.
        UpdateDeviceRequest request = new UpdateDeviceRequest(mDeviceRuntimeService.getOperatingSystemVersion(),
                mDeviceRuntimeService.getVeridiumSdkVersion(), mDeviceRuntimeService.getApplicationVersion());
        // There is no callback, so callers cannot learn whether the server accepted the update.
        mClient.updateDevice(request, new IDrateRiaListener<UpdateDeviceRequest, UpdateDeviceResponse>() {
            @Override
            public void onSuccess(UpdateDeviceResponse response) {
                Timber.d("Device information updated");
            }

            @Override
            public void onFailure(UpdateDeviceRequest request, Throwable error) {
                Timber.w(error, "Failed to update device information");
            }
        });
    }

    /**
     * Removes the device from the server; the client then forgets its device certificate and
     * the environment its device id.
     */
    public void removeDevice(final Callback<Void> callback) {
        mClient.removeDevice(new IDrateRiaListener<RemoveDeviceRequest, RemoveDeviceResponse>() {
            @Override
            public void onSuccess(RemoveDeviceResponse response) {
                // Local state is dropped only after the server confirms; on failure the device
                // certificate and device id stay as they were.
                mClient.hardReset();
                mEnvironmentStorage.setDeviceId(null);
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoveDeviceRequest request, Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    private void storeUpdates(GetUpdatesResponse response) {
        // Null means no definitions were sent, so the stored definition and its marker both stay.
        if (response.definitions != null) {
            Environment environment = mEnvironmentStorage.getEnvironment();
            for (DrateRiaMemberDefinition definition : response.definitions) {
                // Only the definition whose externalId matches the paired environment's is stored.
                // With no environment or no stored definition nothing is stored, but the marker
                // below still advances.
                if (environment != null && environment.memberDefinition != null
                        && environment.memberDefinition.externalId.equals(definition.externalId)) {
                    storeMemberDefinition(definition);
                }
            }
            mAccountModel.setLastUpdateMemberDefinition(response.lastUpdateMemberDefinitions);
        }
        // Called on every answer; the repository gets the marker and the profile list even when
        // the list is null.
        mProfilesRepository.updateProfiles(response.lastUpdateMemberProfiles, response.profiles);
        // Settings and their marker are written together, so the marker never moves without the
        // settings it belongs to.
        if (response.systemSettings != null) {
            mEnvironmentStorage.setSystemSettings(response.systemSettings);
            mAccountModel.setLastUpdateSettings(response.lastUpdateSettings);
        }
        if (response.authenticationMethods != null) {
            mEnvironmentStorage.setAuthenticationMethods(response.authenticationMethods);
            // The etag is kept alongside the methods it describes, like the other markers.
            mAccountModel.setAuthenticationMethodServerEtag(response.authenticationMethodsEtag);
        }
        // Offset is server time minus device time: server at 1,000,500 ms and device at 1,000,000
        // ms give +500. A zero or negative currentTime is treated as absent and the old offset
        // stays.
        if (response.currentTime > 0) {
            // The TOTP clock is given the offset read back from storage; the cast requires the
            // provider's clock to be a TotpClock.
            mEnvironmentStorage.setServerTimeOffset(response.currentTime - System.currentTimeMillis());
            // the environment's TOTP runs on the server's clock
            if (mOtpProvider != null) {
                ((TotpClock) mOtpProvider.getClock()).setOffsetMillis(mEnvironmentStorage.getServerTimeOffset());
            }
        }
        if (response.productVersion != null) {
            mEnvironmentStorage.setEnvironmentProductVersion(response.productVersion);
        }
        // A null device id keeps the stored one; removeDevice is where it is cleared.
        if (response.deviceId != null) {
            mEnvironmentStorage.setDeviceId(response.deviceId);
        }
        // Written on every answer, even when the status is null.
        mAccountModel.storeDeviceStatus(response.deviceStatus);
    }

    /**
     * The registration form and the authentication mode follow the member definition.
     */
    @SuppressWarnings("unchecked")
    private void storeMemberDefinition(DrateRiaMemberDefinition definition) {
        // loginDefinition is an untyped map: a missing key passes null, and a value that is not a
        // List or Map throws ClassCastException here.
        if (definition.loginDefinition != null) {
            mAccountModel.setCurrentRegistrationModes(
                    (List<Map<String, Object>>) definition.loginDefinition.get("registrationModes"),
                    (Map<String, Object>) definition.loginDefinition.get("options"));
        }
        // A null type leaves the stored authenticator type unchanged.
        if (definition.phoneAuthenticatorType != null) {
            mAccountModel.setPhoneAuthenticatorType(definition.phoneAuthenticatorType);
        }
    }
}
