/*
 * Every public operation hands its work to run, which executes it on the scheduled executor
 * (blocking there on the OTP service's tasks with await) and passes the outcome to deliver for the
 * callback. Any change made here, or reported by the pairing manager, goes to
 * notifyProfilesChanged, which reads the whole list again through getProfiles and passes it to
 * each listener. Reading the list also schedules the next such notification for when the earliest
 * shown passcode expires, so while listeners exist the refresh keeps rescheduling itself. The only
 * state shared between these paths is the listener list and the single pending refresh in
 * mPasscodeRefresh.
 */
package com.drateria.mobilesdk.managers;

import android.content.Context;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.domain.datamodel.TouchlessIDHandSettings;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.client.api.request.DeleteProfileRequest;
import com.drateria.sdk.client.api.response.DeleteProfileResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.OnProfilesChangedListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.otp.OtpAccount;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The profiles of every paired environment, as the app sees them, followed by the external OTP
 * accounts, each shown with its current passcode. Each profile lives in the account model of the
 * environment that registered it. Results reach the callbacks on the main thread; failures arrive
 * localized.
 */
public class ProfilesManager {

    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final LocalizedErrorAdapter mLocalizedErrorAdapter;
    private final ScheduledExecutorService mExecutor;
    private final OtpAuthAccountService mOtpAuthAccountService;
    /**
     * Copy-on-write, so the main thread can walk the listeners while others are added or removed
     * from any thread, without a ConcurrentModificationException.
     */
    private final List<OnProfilesChangedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * At most one refresh stays pending: each read of the profiles cancels the previous one before
     * scheduling its own; guarded by this object's lock.
     */
    private ScheduledFuture<?> mPasscodeRefresh;

    public ProfilesManager(Context context,
                           EnvironmentPairingManager environmentPairingManager,
                           LocalizedErrorAdapter localizedErrorAdapter,
                           ScheduledExecutorService executor,
                           OtpAuthAccountService otpAuthAccountService) {
        mEnvironmentPairingManager = environmentPairingManager;
        mLocalizedErrorAdapter = localizedErrorAdapter;
        mExecutor = executor;
        mOtpAuthAccountService = otpAuthAccountService;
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
        // A linear scan in the pairing manager's order; if two environments held the same id, the
        // first one found wins.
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
        run(() -> {
            // OTP accounts are looked up first; only when none has this id is the profile looked
            // for in the environments, failing with code -1 when no environment holds it.
            OtpAccount otpAccount = mOtpAuthAccountService.getOtpAccount(profileId).await();
            if (otpAccount != null) {
                return toProfile(otpAccount);
            }
            return new DrateRiaProfile(requireProfile(requireProvider(profileId).getAccountModel(), profileId));
        }, callback);
    }

    /**
     * Stores the profile's own settings (alias, colour, picture, liveness and hand) on this device.
     * Nothing else needs doing, so the result holds no pending intent.
     */
    public void updateProfile(final DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback) {
        run(() -> {
            OtpAccount otpAccount = mOtpAuthAccountService.getOtpAccount(profile.getId()).await();
            // An OTP account keeps only alias, colour and thumbnail; the liveness and hand
            // settings of the given profile are not stored for it.
            if (otpAccount != null) {
                otpAccount.setAlias(profile.getAlias());
                otpAccount.setProfileColor(profile.getProfileColor());
                otpAccount.setProfileThumbnail(profile.getProfileThumbnail());
                mOtpAuthAccountService.updateOtpAccount(otpAccount).await();
                notifyProfilesChanged();
                return new DrateRiaPendingIntent(null);
            }
            IAccountModel accountModel = requireProvider(profile.getId()).getAccountModel();
            AuthenticatorProfile stored = requireProfile(accountModel, profile.getId());
            stored.setAlias(profile.getAlias());
            stored.setProfileColor(profile.getProfileColor());
            stored.setProfileThumbnail(profile.getProfileThumbnail());
            stored.setTouchlessIDLivenessEnabled(profile.isTouchlessIDLivenessEnabled());
            stored.setVFaceIDLivenessEnabled(profile.isVFaceIDLivenessEnabled());
            stored.setUsingRightHand(profile.isUsingRightHand());
            // The two hand-setting enums are matched by constant name, so a constant missing from
            // TouchlessIDHandSettings makes Enum.valueOf throw IllegalArgumentException.
            stored.setTouchlessIDHandSettings(TouchlessIDHandSettings.valueOf(profile.getTouchlessIDHandSettings().name()));
            accountModel.saveAuthenticatorProfile(stored);
            notifyProfilesChanged();
            return new DrateRiaPendingIntent(null);
        }, callback);
    }

    /**
     * Deletes the profile on the server, then from this device. An external OTP account has no
     * server and is only removed from this device.
     */
    public void deleteProfile(final DrateRiaProfile profile, final Callback<DrateRiaPendingIntent> callback) {
        // No environment holds the id, so it can only be an OTP account; when it is not one
        // either, the callback gets the -1 not-found error.
        final PairedEnvironmentProvider provider = getEnvironmentProvider(profile.getId());
        if (provider == null) {
            run(() -> {
                if (mOtpAuthAccountService.getOtpAccount(profile.getId()).await() == null) {
                    throw profileNotFound(profile.getId());
                }
                mOtpAuthAccountService.removeOtpAccount(profile.getId()).await();
                notifyProfilesChanged();
                return new DrateRiaPendingIntent(null);
            }, callback);
            return;
        }
        // The device copy is deleted only after the server confirms, so a server failure leaves
        // the profile in place on this device.
        provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient().deleteProfile(profile.getId(), null,
                new IDrateRiaListener<DeleteProfileRequest, DeleteProfileResponse>() {
                    @Override
                    public void onSuccess(DeleteProfileResponse response) {
                        run(() -> {
                            IAccountModel accountModel = provider.getAccountModel();
                            AuthenticatorProfile stored = accountModel.getAuthenticatorProfileById(profile.getId());
                            // A profile already gone locally is not an error: listeners are still
                            // notified and the callback still succeeds.
                            if (stored != null) {
                                accountModel.deleteAuthenticatorDrateRiaProfile(stored.getDrateRiaProfile());
                            }
                            notifyProfilesChanged();
                            return new DrateRiaPendingIntent(null);
                        }, callback);
                    }

                    @Override
                    public void onFailure(DeleteProfileRequest request, Throwable error) {
                        // Task.forException takes an Exception, so any other Throwable is wrapped
                        // before it is localized and delivered on the main thread.
                        deliver(Task.forException(error instanceof Exception ? (Exception) error : new Exception(error)), callback);
                    }
                });
    }

    /**
     * When a passcode is listed, the listeners hear of the profiles again as soon as the first
     * listed passcode expires, so a shown passcode is replaced by the next one.
     */
    private List<DrateRiaProfile> readProfiles() throws Exception {
        List<DrateRiaProfile> profiles = new ArrayList<>();
        for (PairedEnvironmentProvider provider : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            for (AuthenticatorProfile profile : provider.getAccountModel().getAuthenticatorProfiles()) {
                profiles.add(new DrateRiaProfile(profile));
            }
        }
        // Long.MAX_VALUE stands for no passcode listed; accounts without a passcode (unknown
        // algorithm) never set it, so they schedule nothing.
        long firstExpiry = Long.MAX_VALUE;
        for (OtpAccount otpAccount : mOtpAuthAccountService.getOtpAccounts().await()) {
            DrateRiaProfile profile = toProfile(otpAccount);
            profiles.add(profile);
            if (profile.getTotpPin() != null) {
                // Example: passcodes ending 12000 ms and 27000 ms from now keep the earlier one,
                // so the refresh fires in about 12000 ms.
                firstExpiry = Math.min(firstExpiry, profile.getTotpEndingTs());
            }
        }
        if (firstExpiry != Long.MAX_VALUE) {
            // Reads can run on several executor threads at once; the lock makes cancel-and-replace
            // one step, so two reads cannot both leave a refresh pending.
            synchronized (this) {
                if (mPasscodeRefresh != null) {
                    // cancel(false) lets a refresh already running finish; it only stops one still
                    // waiting.
                    mPasscodeRefresh.cancel(false);
                }
                // If the expiry passed while the list was being read, the delay is zero or
                // negative, which ScheduledExecutorService runs at once.
                mPasscodeRefresh = mExecutor.schedule(this::notifyProfilesChanged,
                        firstExpiry - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        }
        return profiles;
    }

    /**
     * The external OTP account as a profile of its own: the account's label as id, its name as
     * external id, and the current passcode of its secret. An account whose algorithm is unknown
     * shows no passcode.
     */
    private DrateRiaProfile toProfile(OtpAccount otpAccount) throws Exception {
        // The server's profile type, named in full because the imported DrateRiaProfile is the
        // app-facing one that wraps it.
        com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile data =
                new com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile();
        data.id = otpAccount.getId();
        data.profileExternalId = otpAccount.getName();
        data.memberExternalId = otpAccount.getIssuer();
        data.status = "ACTIVE";
        // Empty method arrays instead of null, so an OTP profile lists no biometric methods.
        data.biometricMethods = new String[0];
        data.availableBiometricMethods = new String[0];
        data.requiredBiometricMethods = new String[0];
        data.externalValues = new HashMap<>();
        // The three false flags and LEFT_HAND_ONLY are fixed values, so an OTP profile never shows
        // settings of its own for them.
        AuthenticatorProfile profile = new AuthenticatorProfile(data, new HashMap<>(), otpAccount.getAlias(), null,
                otpAccount.getProfileColor(), otpAccount.getProfileThumbnail(), false, false, false,
                TouchlessIDHandSettings.LEFT_HAND_ONLY, null);
        OtpProvider otpProvider = mOtpAuthAccountService.getOtpProvider(otpAccount);
        if (otpProvider == null) {
            // No passcode and 0 for both timestamps; readProfiles checks only the passcode, so
            // such an account never drives a refresh.
            return new DrateRiaProfile(profile, null, 0, 0);
        }
        // The passcode is computed at the start of its period, so it and its span are of one period.
        long start = otpProvider.getCurrentTokenStartTs();
        otpProvider.setClock(() -> start);
        return new DrateRiaProfile(profile, otpProvider.computeCurrentToken(mOtpAuthAccountService.getSeed(otpAccount)),
                start, otpProvider.getCurrentTokenEndTs());
    }

    private void notifyProfilesChanged() {
        // With no listeners nothing is read, which also ends the chain of scheduled refreshes
        // until a listener is added and a read happens again.
        if (mListeners.isEmpty()) {
            return;
        }
        // The list is read afresh on the executor and reaches the listeners on the main thread
        // through deliver.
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

    /**
     * Throws the -1 not-found error when no paired environment holds the profile; inside run it
     * becomes the callback's failure.
     */
    private PairedEnvironmentProvider requireProvider(String profileId) throws DrateRiaException {
        PairedEnvironmentProvider provider = getEnvironmentProvider(profileId);
        if (provider == null) {
            throw profileNotFound(profileId);
        }
        return provider;
    }

    /**
     * Same as requireProvider, for a provider that exists but whose account model has no such
     * profile.
     */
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

    /**
     * The work runs on mExecutor; only the callback moves to the main thread.
     */
    private <T> void run(Callable<T> work, Callback<T> callback) {
        deliver(Task.call(work, mExecutor), callback);
    }

    private <T> void deliver(Task<T> task, final Callback<T> callback) {
        // Success and failure both reach the callback on the main thread, and every failure is
        // first passed through the localizing adapter.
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
