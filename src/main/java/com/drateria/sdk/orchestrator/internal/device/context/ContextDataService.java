/*
 * Coordinates context collection: it picks which context challenges to issue from the stored
 * system settings, starts and stops a fixed list of context providers, and resolves challenges
 * into a ContextData. The list from getContextChallenges can be passed to getContextData, which
 * runs on a background executor and lets the providers write into one shared ContextData.Builder.
 * The order of the provider list decides which provider handles each challenge.
 */
package com.drateria.sdk.orchestrator.internal.device.context;

import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.DeviceContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.LocationContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.UbaMotionContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.provider.ContextDataProvider;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.pairing.model.SystemSettings;
import com.drateria.sdk.task.Task;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ContextDataService {

    private final List<ContextDataProvider> mContextDataProviders;
    private final EnvironmentStorage mEnvironmentStorage;

    public ContextDataService(List<ContextDataProvider> contextDataProviders,
                              EnvironmentStorage environmentStorage) {
        // Wrapped in an unmodifiable view, so neither this class nor callers of
        // getContextDataProviders can add or remove providers; changes to the list passed in would
        // still show through the view.
        mContextDataProviders = Collections.unmodifiableList(contextDataProviders);
        mEnvironmentStorage = environmentStorage;
    }

    /**
     * Builds the challenges in a fixed order: device first, then location, then UBA motion. For
     * example, null settings give a one-element list, and a non-empty location filter list with
     * UBA enabled gives three.
     */
    public List<ContextChallenge<?>> getContextChallenges() {
        SystemSettings systemSettings = mEnvironmentStorage.getSystemSettings();

        List<ContextChallenge<?>> deviceChallenges = new LinkedList<>();

        // always add device context challenge (= default challenge)
        deviceChallenges.add(new DeviceContextChallenge(new DeviceContextChallenge.Attributes()));

        // if system settings are missing skip all other challenges
        if (systemSettings == null) {
            return deviceChallenges;
        }

        // A null or empty filter list means no location challenge, and the other location settings
        // are read only when one is created.
        List<String> locationFilterAttributes = systemSettings.getLocationFilterAttributes();
        if (locationFilterAttributes != null && !locationFilterAttributes.isEmpty()) {
            LocationContextChallenge.Attributes challengeAttributes = new LocationContextChallenge.Attributes(
                    locationFilterAttributes,
                    systemSettings.getLocationCoordinatesPrecision(),
                    systemSettings.isLocationEnhancedOnServer(),
                    systemSettings.locationMinAccuracy(),
                    systemSettings.locationMaxWaitTime()
            );

            deviceChallenges.add(new LocationContextChallenge(challengeAttributes));
        }

        if (systemSettings.isUbaEnabled()) {
            UbaMotionContextChallenge.Attributes attributes =
                    new UbaMotionContextChallenge.Attributes();

            deviceChallenges.add(new UbaMotionContextChallenge(attributes));
        }

        return deviceChallenges;
    }

    /**
     * Matches on the exact runtime class, so a subclass of challengeClass does not match. It
     * returns the first match in list order, or null when none matches. The unchecked cast holds
     * because class equality was just tested.
     */
    public <T extends ContextDataProvider> T getContextProvider(Class<T> challengeClass) {
        for (ContextDataProvider contextProvider : mContextDataProviders) {
            if (contextProvider.getClass().equals(challengeClass)) {
                return (T) contextProvider;
            }
        }

        return null;
    }

    @SafeVarargs
    public final void startContextProviders(Class<? extends ContextDataProvider>... providers) {
        // Passing no classes starts every provider; otherwise each class is looked up, and classes
        // with no registered provider are skipped silently.
        if (providers.length == 0) {
            for (ContextDataProvider contextProvider : mContextDataProviders) {
                contextProvider.start();
            }
        } else {
            for (Class<? extends ContextDataProvider> provider : providers) {
                ContextDataProvider contextProvider = getContextProvider(provider);
                if (contextProvider != null) {
                    contextProvider.start();
                }
            }
        }
    }

    @SafeVarargs
    public final void stopContextProviders(Class<? extends ContextDataProvider>... providers) {
        // Mirrors startContextProviders: with no arguments it stops every provider, and classes
        // with no registered provider are ignored.
        if (providers.length == 0) {
            for (ContextDataProvider contextProvider : mContextDataProviders) {
                contextProvider.stop();
            }
        } else {
            for (Class<? extends ContextDataProvider> provider : providers) {
                ContextDataProvider contextProvider = getContextProvider(provider);
                if (contextProvider != null) {
                    contextProvider.stop();
                }
            }
        }
    }

    public Task<ContextData> getContextData(List<ContextChallenge<?>> contextChallenges) {

        // Runs on the background executor, so every resolveChallenge call happens off the caller's
        // thread and writes into the one builder created here.
        return Task.call(() -> {
            ContextData.Builder contextDataBuilder = new ContextData.Builder();

            // each challenge is resolved by the first provider that accepts it
            for (ContextChallenge<?> contextChallenge : contextChallenges) {
                for (ContextDataProvider contextProvider : mContextDataProviders) {
                    // A provider that returns true claims the challenge and later providers are
                    // not asked; a challenge that no provider accepts adds nothing to the result.
                    if (contextProvider.resolveChallenge(contextChallenge, contextDataBuilder)) {
                        break;
                    }
                }
            }

            // build() reads the device attributes, so some provider must have set them while
            // resolving; otherwise the call fails inside the task.
            return contextDataBuilder.build();
        }, Task.BACKGROUND_EXECUTOR);
    }

    public List<ContextDataProvider> getContextDataProviders() {
        return mContextDataProviders;
    }
}
