/*
 * Runs account and environment work across every paired environment that the pairing manager
 * reports. connect and refreshNotifications start one asynchronous request per environment and
 * count down the replies with an AtomicInteger, so the caller's callback fires once, when the last
 * reply arrives. The other public methods send their requests without waiting and only log the
 * outcome. Pushes returned by account sync, notification refresh and settings updates go to the
 * push notification manager. initialize ties the refresh-style methods to the app coming to the
 * foreground.
 */
package com.drateria.mobilesdk.managers;

import com.drateria.mobilesdk.VeridiumForegroundDetector;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.client.api.response.GetTranslationsResponse;
import com.drateria.sdk.client.api.response.GetUpdatesResponse;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.util.SemverComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InitManager {

    /**
     * Every method asks this manager for the current provider list on each call, so environments
     * paired or removed between calls are picked up the next time.
     */
    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final PushNotificationManager mPushNotificationManager;


    public InitManager(EnvironmentPairingManager environmentPairingManager, PushNotificationManager pushNotificationManager) {
        mEnvironmentPairingManager = environmentPairingManager;
        mPushNotificationManager = pushNotificationManager;
    }

    /**
     * Asks each environment's license manager for its licenses and does not wait for or use any
     * result; it is only called from the foreground listener in initialize.
     */
    private void updateLicenses() {
        List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();

        if (pairedEnvironmentProviders.isEmpty()) {
            return;
        }

        for (PairedEnvironmentProvider environmentProvider : pairedEnvironmentProviders) {
            environmentProvider.getLicenseManager().getLicenses();
        }
    }

    /**
     * connects to all available environments
     */
    public void connect(final Callback<List<DrateRiaAccount>> callback) {
        List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();
        // With no environments, the callback succeeds at once with an empty list, so callers never
        // wait on a countdown that would never reach zero.
        if (pairedEnvironmentProviders.isEmpty()) {
            callback.onSuccess(Collections.<DrateRiaAccount>emptyList());
            return;
        }

        // The counter starts at the number of environments, and each success or failure decrements
        // it exactly once. Example: with 3 environments where the second fails, the counts go 2,
        // 1, 0, and the reply that reaches 0 reports a list holding the two accounts.
        final AtomicInteger envCount = new AtomicInteger(pairedEnvironmentProviders.size());
        final List<DrateRiaAccount> environments = new ArrayList<>();
        boolean anyConnectStarted = false;
        for (PairedEnvironmentProvider environmentProvider : pairedEnvironmentProviders) {
            connectAccount(environmentProvider, new Callback<DrateRiaAccount>() {
                @Override
                public void onSuccess(DrateRiaAccount account) {
                    // The lock keeps the decrement, the add to the ArrayList (which is not
                    // thread-safe) and the final report together, so no account is added after the
                    // list has been handed to the caller.
                    synchronized (envCount) {
                        int remainingCount = envCount.decrementAndGet();
                        // A null account still counts as finished but is left out of the reported
                        // list.
                        if (account != null) {
                            environments.add(account);
                        }
                        if (remainingCount == 0) {
                            callback.onSuccess(environments);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed environment is not passed on; connect still reports success,
                    // listing only the accounts gathered from the other environments.
                    synchronized (envCount) {
                        int remainingCount = envCount.decrementAndGet();
                        if (remainingCount == 0) {
                            callback.onSuccess(environments);
                        }
                    }
                }
            });

            anyConnectStarted = true;
        }

        if (!anyConnectStarted) {
            callback.onSuccess(environments);
        }
    }

    /**
     * Starts one translations request per environment; the replies are only logged, and nothing
     * signals when all of them are done.
     */
    public void getTranslations() {
        List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();

        if (pairedEnvironmentProviders.isEmpty()) {
            return;
        }

        for (PairedEnvironmentProvider environmentProvider : pairedEnvironmentProviders) {
            environmentProvider.getAccountManager().getTranslations(new Callback<GetTranslationsResponse>() {
                @Override
                public void onSuccess(GetTranslationsResponse response) {
                    Timber.d("Successfully retrieved Translations.");
                }

                @Override
                public void onFailure(Throwable t) {
                    Timber.w(t, "Failed to get translations");
                }
            });
        }
    }


    /**
     * Non blocking request to refresh notifications.
     * <p>
     * There is no guarantee which account is refreshed first.
     * Refresh is attempted for all associated accounts
     *
     * @param callback is invoked when all refresh calls are performed (but may fail)
     */
    public void refreshNotifications(final Callback<Void> callback) {
        final List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();
        if (pairedEnvironmentProviders.isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        // Uses the same countdown as connect. No lock is needed because the atomic counter is the
        // only shared state changed here.
        final AtomicInteger environmentCount = new AtomicInteger(pairedEnvironmentProviders.size());

        for (final PairedEnvironmentProvider environmentProvider : pairedEnvironmentProviders) {
            environmentProvider.getAccountManager().getNotifications(new Callback<String[]>() {
                @Override
                public void onFailure(Throwable t) {
                    if (environmentCount.decrementAndGet() == 0) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onSuccess(String[] pushes) {
                    // The completion callback fires before this environment's pushes are
                    // dispatched, so the caller can see completion while the last batch is still
                    // being handled.
                    if (environmentCount.decrementAndGet() == 0) {
                        callback.onSuccess(null);
                    }
                    mPushNotificationManager.dispatchNotifications(pushes);

                }
            });
        }
    }

    public void updateDeviceInformation() {
        List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();

        if (pairedEnvironmentProviders.isEmpty()) {
            return;
        }

        for (PairedEnvironmentProvider environmentProvider : pairedEnvironmentProviders) {
            String environmentProductVersion = environmentProvider.getEnvironmentStorage().getEnvironmentProductVersion();
            // Device information is sent only when the stored product version is missing or sorts
            // below "3.6" under SemverComparator. For example, "3.5.2" triggers updateDevice,
            // while "3.6" or "4.0" skip it.
            if (environmentProductVersion == null || new SemverComparator().compare(environmentProductVersion, "3.6") < 0) {
                environmentProvider.getAccountManager().updateDevice();
            }
        }
    }

    public void updateSettings() {
        List<PairedEnvironmentProvider> pairedEnvironmentProviders = mEnvironmentPairingManager.getPairedEnvironmentProviders();

        if (pairedEnvironmentProviders.isEmpty()) {
            return;
        }

        for (final PairedEnvironmentProvider pairedEnvironmentProvider : pairedEnvironmentProviders) {
            pairedEnvironmentProvider.getAccountManager().getUpdates(new Callback<GetUpdatesResponse>() {
                @Override
                public void onSuccess(GetUpdatesResponse updatesResponse) {
                    // Pushes are dispatched first, and then listeners are told that this
                    // environment's accounts changed.
                    mPushNotificationManager.dispatchNotifications(updatesResponse.pushes);
                    mEnvironmentPairingManager.notifyAccountsChanged(pairedEnvironmentProvider.getEnvironmentId());
                }

                @Override
                public void onFailure(Throwable t) {
                    Timber.w(t, "Failed to synchronize account settings");
                }
            });
        }
    }


    /**
     * Synchronizes one environment's account and then reads the stored account through the pairing
     * manager into the callback. Error code 2001 is the only failure that stops this path: it
     * reports a failure instead.
     */
    private void connectAccount(final PairedEnvironmentProvider environmentProvider, final Callback<DrateRiaAccount> callback) {
        environmentProvider.getAccountManager().synchronizeAccount(new Callback<String[]>() {
            @Override
            public void onFailure(Throwable t) {
                Timber.d(t, "Refresh account failed");
                if (t instanceof DrateRiaException && ((DrateRiaException) t).getErrorCode() == 2001) {

                    // error code 2001: remove the environment locally
                    mEnvironmentPairingManager.removeEnvironment(environmentProvider.getEnvironmentId()).enqueue(new Callback<Void>() {
                        @Override
                        public void onFailure(Throwable t) {}

                        @Override
                        public void onSuccess(Void result) {}
                    });

                    callback.onFailure(t);
                } else {
                    // For any other sync failure, the locally stored account is still loaded, so
                    // connect can list an account whose sync did not succeed.
                    mEnvironmentPairingManager.getAccount(environmentProvider.getEnvironmentId()).enqueue(callback);
                }
            }

            @Override
            public void onSuccess(String[] pushes) {
                mPushNotificationManager.dispatchNotifications(pushes);
                mEnvironmentPairingManager.getAccount(environmentProvider.getEnvironmentId()).enqueue(callback);
            }
        });
      }

      /**
       * Registers a listener with the shared foreground detector. Going to the background does
       * nothing, and each return to the foreground starts the four refresh calls in this order.
       * The translations and settings replies are asynchronous, so they can arrive in any order.
       */
      public void initialize() {
        // the app needs to check the environment updates each time the app enters foreground (so after a backgrounding/locking)
        VeridiumForegroundDetector.getInstance().addOnForegroundStateChangeListener(
            isForeground -> {
              if (!isForeground) {
                  return;
              }
              updateDeviceInformation();
              getTranslations();
              updateLicenses();
              updateSettings();
            }
        );
    }
}
