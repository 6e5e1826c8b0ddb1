package com.drateria.mobilesdk.managers;

import android.content.Context;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.domain.datamodel.TouchlessIDHandSettings;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.client.api.request.DeleteProfileRequest;
import com.drateria.sdk.client.api.response.DeleteProfileResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.OnProfilesChangedListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The profiles of every paired environment, as the app sees them. Each profile lives in the
 * account model of the environment that registered it. Results reach the callbacks on the main
 * thread; failures arrive localized.
 */
public class ProfilesManager {

    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final LocalizedErrorAdapter mLocalizedErrorAdapter;
    private final ScheduledExecutorService mExecutor;
    private final List<OnProfilesChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public ProfilesManager(Context context,
                           EnvironmentPairingManager environmentPairingManager,
                           LocalizedErrorAdapter localizedErrorAdapter,
                           ScheduledExecutorService executor,
                           OtpAuthAccountService otpAuthAccountService) {
        mEnvironmentPairingManager = environmentPairingManager;
        mLocalizedErrorAdapter = localizedErrorAdapter;
        mExecutor = executor;
        // A changed account (paired, registered, removed) may have changed its profiles.
        mEnvironmentPairingManager.addOnAccountsChangedListener(accounts -> notifyProfilesChanged());
    }

    public void addOnProfilesChangedListener(OnProfilesChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnProfilesChangedListener(OnProfilesChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The environment that holds the profile, or null when no paired environment does.
     */
    public PairedEnvironmentProvider getEnvironmentProvider(String profileId) {
        for (PairedEnvironmentProvider provider : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            if (provider.getAccountModel().getAuthenticatorProfileById(profileId) != null) {
                return provider;
            }
        }
        return null;
    }

    public void getProfiles(Callback<List<DrateRiaProfile>> callback) {
        run(this::readProfiles, callback);
    }

    public void getProfile(final String profileId, Callback<DrateRiaProfile> callback) {
        run(() -> new DrateRiaProfile(requireProfile(requireProvider(profileId).getAccountModel(), profileId)), callback);
    }

    /**
     * Stores the profile's own settings (alias, colour, picture, liveness and hand) on this device.
     * Nothing else needs doing, so the result holds no pending intent.
     */
    public void updateProfile(final DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback) {
        run(() -> {
            IAccountModel accountModel = requireProvider(profile.getId()).getAccountModel();
            AuthenticatorProfile stored = requireProfile(accountModel, profile.getId());
            stored.setAlias(profile.getAlias());
            stored.setProfileColor(profile.getProfileColor());
            stored.setProfileThumbnail(profile.getProfileThumbnail());
            stored.setTouchlessIDLivenessEnabled(profile.isTouchlessIDLivenessEnabled());
            stored.setVFaceIDLivenessEnabled(profile.isVFaceIDLivenessEnabled());
            stored.setUsingRightHand(profile.isUsingRightHand());
            stored.setTouchlessIDHandSettings(TouchlessIDHandSettings.valueOf(profile.getTouchlessIDHandSettings().name()));
            accountModel.saveAuthenticatorProfile(stored);
            notifyProfilesChanged();
            return new DrateRiaPendingIntent(null);
        }, callback);
    }

    /**
     * Deletes the profile on the server, then from this device.
     */
    public void deleteProfile(final DrateRiaProfile profile, final Callback<DrateRiaPendingIntent> callback) {
        final PairedEnvironmentProvider provider = getEnvironmentProvider(profile.getId());
        if (provider == null) {
            deliver(Task.forException(profileNotFound(profile.getId())), callback);
            return;
        }
        provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient().deleteProfile(profile.getId(), null,
                new IDrateRiaListener<DeleteProfileRequest, DeleteProfileResponse>() {
                    @Override
                    public void onSuccess(DeleteProfileResponse response) {
                        run(() -> {
                            IAccountModel accountModel = provider.getAccountModel();
                            AuthenticatorProfile stored = accountModel.getAuthenticatorProfileById(profile.getId());
                            if (stored != null) {
                                accountModel.deleteAuthenticatorDrateRiaProfile(stored.getDrateRiaProfile());
                            }
                            notifyProfilesChanged();
                            return new DrateRiaPendingIntent(null);
                        }, callback);
                    }

                    @Override
                    public void onFailure(DeleteProfileRequest request, Throwable error) {
                        deliver(Task.forException(error instanceof Exception ? (Exception) error : new Exception(error)), callback);
                    }
                });
    }

    private List<DrateRiaProfile> readProfiles() {
        List<DrateRiaProfile> profiles = new ArrayList<>();
        for (PairedEnvironmentProvider provider : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            for (AuthenticatorProfile profile : provider.getAccountModel().getAuthenticatorProfiles()) {
                profiles.add(new DrateRiaProfile(profile));
            }
        }
        return profiles;
    }

    private void notifyProfilesChanged() {
        if (mListeners.isEmpty()) {
            return;
        }
        getProfiles(new Callback<List<DrateRiaProfile>>() {
            @Override
            public void onSuccess(List<DrateRiaProfile> profiles) {
                for (OnProfilesChangedListener listener : mListeners) {
                    listener.onProfilesChanged(profiles);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    private PairedEnvironmentProvider requireProvider(String profileId) throws DrateRiaException {
        PairedEnvironmentProvider provider = getEnvironmentProvider(profileId);
        if (provider == null) {
            throw profileNotFound(profileId);
        }
        return provider;
    }

    private AuthenticatorProfile requireProfile(IAccountModel accountModel, String profileId) throws DrateRiaException {
        AuthenticatorProfile profile = accountModel.getAuthenticatorProfileById(profileId);
        if (profile == null) {
            throw profileNotFound(profileId);
        }
        return profile;
    }

    private DrateRiaException profileNotFound(String profileId) {
        return new DrateRiaException(-1, "Profile not found: " + profileId);
    }

    private <T> void run(Callable<T> work, Callback<T> callback) {
        deliver(Task.call(work, mExecutor), callback);
    }

    private <T> void deliver(Task<T> task, final Callback<T> callback) {
        task.continueWith(done -> {
            if (done.isSuccessful()) {
                callback.onSuccess(done.getResult());
            } else {
                callback.onFailure(mLocalizedErrorAdapter.getLocalizedException(done.getException()));
            }
            return null;
        }, Task.MAIN_THREAD_EXECUTOR);
    }
}
