package com.drateria.sdk.orchestrator.internal.registration;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.model.domain.client.registration.RegisteringDevice;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.ad.AdvanceEnrollmentRequest;
import com.drateria.sdk.client.api.response.ReenrollAuthenticationMethodResponse;
import com.drateria.sdk.client.api.response.RegisterAccountResponse;
import com.drateria.sdk.client.api.response.RegisterAuthenticatorDeviceResponse;
import com.drateria.sdk.client.api.response.ad.AdvanceEnrollmentResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.internal.core.CoreSdkManager;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;
import com.drateria.sdk.orchestrator.internal.license.LicensingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.pairing.model.SystemSettings;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;
import com.drateria.sdk.util.Strings;

import java.util.List;
import java.util.Map;

/**
 * Registers this device with the environment's server: a new account for the member the
 * environment was paired for, or this device for an account that exists. The client's handler
 * makes the device key and takes the certificate the server issues for it; the registered profile
 * is then kept in the account model. Tasks complete on the client's dispatcher thread.
 */
public class RegistrationManager {

    private final Context mContext;
    private final EnvironmentStorage mEnvironmentStorage;
    private final CoreSdkManager mCoreSdkManager;
    private final LicensingManager mLicensingManager;
    private final IAccountModel mAccountModel;
    private final DeviceRuntimeService mDeviceRuntimeService;
    private final DeviceIntegrityProvider mDeviceIntegrityProvider;

    public RegistrationManager(Context context,
                               EnvironmentStorage environmentStorage,
                               CoreSdkManager coreSdkManager,
                               LicensingManager licensingManager,
                               IAccountModel accountModel,
                               DeviceRuntimeService deviceRuntimeService,
                               DeviceIntegrityProvider deviceIntegrityProvider) {
        mContext = context;
        mEnvironmentStorage = environmentStorage;
        mCoreSdkManager = coreSdkManager;
        mLicensingManager = licensingManager;
        mAccountModel = accountModel;
        mDeviceRuntimeService = deviceRuntimeService;
        mDeviceIntegrityProvider = deviceIntegrityProvider;
    }

    /**
     * Registers an account with the login data, in the first registration mode of the member
     * definition; extra form values, if any, go to the enrollment that the registration starts.
     */
    public Task<RegisteringProfile> register(final String loginData, final String extraFieldValues, final String pushId) {
        // The integrity token is fetched first because it travels inside the registering device.
        // When the settings do not ask for it, the token is null.
        return integrityToken().onSuccessTask(task -> {
            ProfileInformation profileInformation = new ProfileInformation(
                    mEnvironmentStorage.getEnvironment().memberDefinition.externalId,
                    registrationMode(),
                    loginData);
            RegisteringDevice registeringDevice = new RegisteringDevice();
            registeringDevice.bundleId = mContext.getPackageName();
            registeringDevice.sdkVersion = mDeviceRuntimeService.getVeridiumSdkVersion();
            registeringDevice.appVersion = mDeviceRuntimeService.getApplicationVersion();
            registeringDevice.pushRegId = pushId;
            registeringDevice.integrityToken = task.getResult();
            registeringDevice.biometricsCapabilities = biometricsCapabilities();

            TaskCompletionSource<RegisterAccountResponse> source = new TaskCompletionSource<>();
            client().registerAccount(profileInformation, registeringDevice, IDrateRiaListener.completing(source));
            return source.getTask();
        }).onSuccessTask(task -> {
            RegisterAccountResponse response = task.getResult();
            // The device id and status are stored before the enrollment is advanced. If the
            // advance fails, they stay stored but no profile is added.
            mEnvironmentStorage.setDeviceId(response.device.deviceId);
            mAccountModel.storeDeviceStatus(response.deviceStatus);
            // The tracker id and profile come from the registration answer. The profile is kept
            // only if the advance succeeds.
            return advanceEnrollment(response.enrollmentTrackerId, response.profile, loginData, extraFieldValues)
                    .onSuccess(advanced -> registered(advanced.getResult(), response.enrollmentTrackerId, loginData));
        });
    }

    /**
     * Registers this device for the account the device id (the enrollment token the server gave
     * for it) names.
     */
    public Task<RegisteringProfile> register(final String deviceId, final String pushId) {
        // No login data is known on this path. The profile keeps whatever login data the server
        // sends, possibly none.
        return integrityToken().onSuccessTask(task -> {
            TaskCompletionSource<RegisterAuthenticatorDeviceResponse> source = new TaskCompletionSource<>();
            client().registerAuthenticatorDevice(deviceId, biometricsCapabilities(), pushId,
                    mDeviceRuntimeService.getApplicationVersion(), mDeviceRuntimeService.getVeridiumSdkVersion(),
                    task.getResult(), IDrateRiaListener.completing(source));
            return source.getTask();
        }).onSuccess(task -> {
            RegisterAuthenticatorDeviceResponse response = task.getResult();
            mEnvironmentStorage.setDeviceId(response.getDevice().deviceId);
            mAccountModel.storeDeviceStatus(response.deviceStatus);
            return registered(response.getProfile(), response.getEnrollmentTrackerId(), null);
        });
    }

    /**
     * Starts the enrollment of the profile's authentication method again, in the registration
     * mode of the client integration, and keeps the profile the server answers with.
     */
    public void resetAuthenticationMethod(final String profileId, final String clientIntegrationId,
                                          final String extraFieldValues, final Callback<RegisteringProfile> callback) {
        // An unknown profile fails at once through the callback, with code -1 and no server call.
        final AuthenticatorProfile stored = mAccountModel.getAuthenticatorProfileById(profileId);
        if (stored == null) {
            callback.onFailure(new DrateRiaException(-1, "Profile not found: " + profileId));
            return;
        }
        final String loginData = stored.getDrateRiaProfile().loginData;
        TaskCompletionSource<ReenrollAuthenticationMethodResponse> source = new TaskCompletionSource<>();
        // Here the client integration id takes the place of the registration mode that account
        // registration uses.
        client().reenrollAuthenticationMethod(profileId,
                new ProfileInformation(stored.getMemberExternalId(), clientIntegrationId, loginData),
                IDrateRiaListener.completing(source));
        source.getTask().onSuccessTask(task -> {
            ReenrollAuthenticationMethodResponse response = task.getResult();
            return advanceEnrollment(response.enrollmentTrackerId, response.profile, loginData, extraFieldValues)
                    .onSuccess(advanced -> {
                        // The stored profile object is updated in place. Its tracker id is
                        // replaced by the one from the re-enrollment, then saved.
                        stored.setDrateRiaProfile(withLoginData(advanced.getResult(), loginData));
                        stored.setEnrolmentTrackerId(response.enrollmentTrackerId);
                        mAccountModel.saveAuthenticatorProfile(stored);
                        return new RegisteringProfile(stored);
                    });
        }).continueWith(task -> {
            if (task.isSuccessful()) {
                callback.onSuccess(task.getResult());
            } else {
                callback.onFailure(task.getException());
            }
            return null;
        });
    }

    private DrateRiaClient client() {
        return mCoreSdkManager.getVeridiumIDSDK().getDrateRiaClient();
    }

    /**
     * A Play Integrity token when the environment's settings ask for one, else null.
     */
    private Task<String> integrityToken() {
        SystemSettings systemSettings = mEnvironmentStorage.getSystemSettings();
        if (systemSettings != null && systemSettings.isPlayIntegrityEnabled()) {
            return mDeviceIntegrityProvider.getPlayIntegrityService().getDeviceIntegrityToken(null);
        }
        return Task.forResult(null);
    }

    private String[] biometricsCapabilities() {
        return mCoreSdkManager.getVeridiumSDK().getAvailableAuthenticatorIds(false);
    }

    private String registrationMode() {
        // Only the first mode's "identifier" is used. With no modes the mode is null. A non-string
        // identifier throws on the cast.
        List<Map<String, Object>> registrationModes = mAccountModel.getCurrentRegistrationModes();
        if (registrationModes == null || registrationModes.isEmpty()) {
            return null;
        }
        return (String) registrationModes.get(0).get("identifier");
    }

    /**
     * Sends the extra form values (a JSON object) to the enrollment and answers the profile as it
     * then stands; with no extra values the profile is answered as it is.
     */
    private Task<DrateRiaProfile> advanceEnrollment(String enrollmentTrackerId, final DrateRiaProfile profile,
                                                   String loginData, String extraFieldValues) {
        // Without extra values no server call is made and the profile passes through unchanged.
        if (Strings.isEmpty(extraFieldValues)) {
            return Task.forResult(profile);
        }
        DrateRiaClient client = client();
        // The values must be a JSON object. Bad JSON or another shape throws here and fails the
        // task.
        Map<String, Object> extraValues = client.getGson().fromJson(extraFieldValues,
                new TypeToken<Map<String, Object>>() {
                }.getType());
        TaskCompletionSource<AdvanceEnrollmentResponse> source = new TaskCompletionSource<>();
        client.advanceEnrollment(new AdvanceEnrollmentRequest(enrollmentTrackerId, profile.id, loginData, extraValues),
                IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task ->
                task.getResult().getProfile() != null ? task.getResult().getProfile() : profile);
    }

    /**
     * Keeps the new profile, then fetches the licences the registered device may now have.
     */
    private RegisteringProfile registered(DrateRiaProfile profile, String enrollmentTrackerId, String loginData) {
        AuthenticatorProfile authenticatorProfile = new AuthenticatorProfile(withLoginData(profile, loginData), enrollmentTrackerId);
        // The profile is in the account model before the licences are requested. The licence
        // call's result is not used here.
        mAccountModel.addAuthenticatorProfile(authenticatorProfile);
        mLicensingManager.getLicenses();
        return new RegisteringProfile(authenticatorProfile);
    }

    /**
     * The server may leave out the login data the profile was registered with; the device keeps it.
     */
    private static DrateRiaProfile withLoginData(DrateRiaProfile profile, String loginData) {
        // Only a missing value is filled. Login data sent by the server wins over the device's.
        if (profile.loginData == null) {
            profile.loginData = loginData;
        }
        return profile;
    }

}
