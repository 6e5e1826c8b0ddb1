package com.drateria.mobilesdk.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the pending intents that open the authentication screen, and hands out the
 * authentication codes that screen leaves behind for its response.
 */
public class AuthenticationManager {

    /**
     * This screen serves local, session and message authentication; the action set on each intent
     * tells them apart.
     */
    private static final String AUTHENTICATE_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity";
    private static final String QR_SCANNER_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRScannerActivity";
    private static final String ACTION_AUTHENTICATE_LOCAL = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_LOCAL";
    private static final String ACTION_AUTHENTICATE_SESSION = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_SESSION";
    private static final String ACTION_AUTHENTICATION_CODE = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATION_CODE";

    private final Context mContext;
    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final ProfilesManager mProfilesManager;
    /**
     * Codes by id; each is given out once.
     */
    private final Map<String, String> mAuthenticationCodes = new ConcurrentHashMap<>();

    public AuthenticationManager(Context context, Gson gson, EnvironmentPairingManager environmentPairingManager,
                                 ProfilesManager profilesManager) {
        mContext = context;
        mEnvironmentPairingManager = environmentPairingManager;
        mProfilesManager = profilesManager;
    }

    /**
     * Without a profile the session comes from a QR code the user scans; the scanner hands it to
     * the authentication screen with these parameters. The scanner authenticates the profile they
     * name (com.drateria.sdk.PROFILE_ID), else the only profile paired.
     */
    public DrateRiaPendingIntent authenticate(Map<String, Object> parameters) throws DrateRiaException {
        // Fails before any intent is built when nothing is paired.
        if (mEnvironmentPairingManager.getPairedEnvironmentProviders().isEmpty()) {
            throw new DrateRiaException(EnvironmentPairingManager.ERROR_ENVIRONMENT_NOT_FOUND, "No paired environment");
        }
        Intent intent = new Intent().setClassName(mContext, QR_SCANNER_ACTIVITY);
        // A value under this key that isn't a String throws ClassCastException here.
        String profileId = parameters == null ? null : (String) parameters.get("com.drateria.sdk.PROFILE_ID");
        // One pass over the stored profiles: the named one, or the only one and how many there are.
        PairedEnvironmentProvider provider = null;
        AuthenticatorProfile profile = null;
        int count = 0;
        for (PairedEnvironmentProvider paired : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            List<AuthenticatorProfile> profiles = paired.getAccountModel().getAuthenticatorProfiles();
            // A null profile list counts as empty.
            for (AuthenticatorProfile candidate : profiles != null ? profiles : Collections.<AuthenticatorProfile>emptyList()) {
                count++;
                // With a name, the last matching profile wins. Without one, every profile matches,
                // and the count alone decides below.
                if (profileId == null || profileId.equals(candidate.getId())) {
                    provider = paired;
                    profile = candidate;
                }
            }
        }
        // Profile extras go only when the named profile was found, or when no name was given and
        // exactly one profile exists across all environments. Two environments with one profile
        // each give a count of 2, so the scanner is handed no profile. A name that matches nothing
        // also adds none, and no error is raised.
        if (profile != null && (profileId != null || count == 1)) {
            intent.putExtra("com.drateria.sdk.ENVIRONMENT_ID", provider.getEnvironmentId())
                    .putExtra("com.drateria.sdk.PROFILE_ID", profile.getId())
                    .putExtra("com.drateria.sdk.PROFILE_ID_EXTERNAL", profile.getExternalId());
        }
        putParameters(intent, parameters);
        return pendingIntent(intent);
    }

    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile, Map<String, Object> parameters) {
        // No authentication method extra is set.
        return authenticate(profile, null, parameters);
    }

    /**
     * Authenticates the profile on this device. A profile of no paired environment goes without an
     * environment id, which the screen answers with its error.
     */
    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile, String authenticationMethod,
                                              Map<String, Object> parameters) {
        PairedEnvironmentProvider provider = mProfilesManager.getEnvironmentProvider(profile.getId());
        Intent intent = localAuthentication(provider == null ? null : provider.getEnvironmentId(), profile);
        if (authenticationMethod != null) {
            intent.putExtra("com.drateria.sdk.orchestrator.AUTHENTICATION_METHOD", authenticationMethod);
        }
        putParameters(intent, parameters);
        return pendingIntent(intent);
    }

    /**
     * Authenticates the profile in the session the server opened.
     */
    public DrateRiaPendingIntent authenticateSession(DrateRiaProfile profile, String sessionId,
                                                     Map<String, Object> parameters) {
        PairedEnvironmentProvider provider = mProfilesManager.getEnvironmentProvider(profile.getId());
        // Replacing the local action gives this intent, and so its pending intent, an identity
        // apart from local authentication.
        Intent intent = localAuthentication(provider == null ? null : provider.getEnvironmentId(), profile)
                .setAction(ACTION_AUTHENTICATE_SESSION)
                .putExtra("com.drateria.sdk.orchestrator.SESSION_ID", sessionId);
        putParameters(intent, parameters);
        return pendingIntent(intent);
    }

    /**
     * Authenticates the profile to sign the message (transaction signing): the screen's response
     * carries the authentication code, with the signatures, for the party that handed the message.
     */
    public DrateRiaPendingIntent authenticateMessage(DrateRiaProfile profile, String message) throws DrateRiaException {
        PairedEnvironmentProvider provider = mProfilesManager.getEnvironmentProvider(profile.getId());
        // Unlike local and session authentication, a missing environment fails here instead of
        // reaching the screen.
        if (provider == null) {
            throw new DrateRiaException(EnvironmentPairingManager.ERROR_ENVIRONMENT_NOT_FOUND,
                    "No paired environment holds profile " + profile.getId());
        }
        Intent intent = localAuthentication(provider.getEnvironmentId(), profile)
                .setAction(ACTION_AUTHENTICATION_CODE)
                .putExtra("com.drateria.sdk.orchestrator.SESSION_ID", message);
        return pendingIntent(intent);
    }

    /**
     * Keeps the code the authentication screen produced and answers the id its response carries.
     */
    public String putAuthenticationCode(String code) {
        String codeId = UUID.randomUUID().toString();
        // ConcurrentHashMap rejects null, so a null code throws NullPointerException.
        mAuthenticationCodes.put(codeId, code);
        return codeId;
    }

    /**
     * The code stored under the id, or null when there is none or it was already consumed.
     */
    public String consumeAuthenticationCode(String codeId) {
        // remove is atomic, so of two callers with the same id only one gets the code. A null id
        // throws NullPointerException.
        return mAuthenticationCodes.remove(codeId);
    }

    private Intent localAuthentication(String environmentId, DrateRiaProfile profile) {
        return new Intent(ACTION_AUTHENTICATE_LOCAL)
                .setClassName(mContext, AUTHENTICATE_ACTIVITY)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", environmentId)
                .putExtra("com.drateria.sdk.PROFILE_ID", profile.getId());
    }

    private void putParameters(Intent intent, Map<String, Object> parameters) {
        if (parameters != null) {
            // Copied into a HashMap, which is Serializable, so any Map can be passed. The values
            // must be serializable too for the intent to be sent.
            intent.putExtra("com.drateria.sdk.orchestrator.SESSION_EXTRA_VALUES", new HashMap<>(parameters));
        }
    }

    private DrateRiaPendingIntent pendingIntent(Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras (same
        // screen and action) share one PendingIntent. Each new call replaces the extras of any
        // earlier one still held. FLAG_IMMUTABLE keeps the holder from filling in or changing
        // them.
        return new DrateRiaPendingIntent(PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
