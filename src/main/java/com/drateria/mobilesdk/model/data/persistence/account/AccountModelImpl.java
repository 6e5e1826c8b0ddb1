/*
 * Persists the mobile SDK's account state in one SharedPreferences store: authenticator profiles,
 * registration modes and login options, secrets, EULAs, biometric templates and method lists, sync
 * markers and device flags. Structured values are serialized to JSON with Gson and kept as strings
 * under fixed, prefixed keys, while plain strings such as the device status and sync markers are
 * stored as they are. Nothing is cached between calls: each read parses the stored text again, and
 * collection updates load the whole value, change it in memory and write it all back through
 * apply(). Readers whose default is an empty string return null while their key is absent, whereas
 * the EULA and notification timestamp maps default to empty. purgeAll clears every key the class
 * declares.
 */
package com.drateria.mobilesdk.model.data.persistence.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.mobilesdk.client.data.RegistrationState;
import com.drateria.mobilesdk.model.business.server.Eula;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.domain.datamodel.TouchlessIDHandSettings;
import com.drateria.mobilesdk.model.data.persistence.AppPreferences;
import com.drateria.sdk.client.api.model.domain.server.AuthenticationMode;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaSecret;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.util.Objects;
import com.drateria.sdk.log.Timber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class AccountModelImpl implements IAccountModel {
    /**
     * Namespaces every key so these entries can share the preferences file with other values;
     * changing it would leave data already written under the old names unreachable.
     */
    private static final String KEY_PREFIX = "com.drateria.mobilesdk" + ".";
    private static final String KEY_AUTHENTICATOR_PROFILES = KEY_PREFIX + "authenticatorProfiles";
    private static final String KEY_REGISTRATION_MODES = KEY_PREFIX + "registrationModes";
    private static final String KEY_AUTHENTICATION_METHODS_SERVER_ETAG = KEY_PREFIX + "authentication_methods_server_etag";
    private static final String KEY_PHONE_AUTHENTICATOR_TYPE = KEY_PREFIX + "authenticatorType";
    private static final String KEY_DEVICE_STATUS = KEY_PREFIX + "deviceStatus";
    private static final String KEY_MATCHING_PAIR_TAGS = KEY_PREFIX + "matchingPairTags";
    private static final String KEY_BIOMETRIC_TEMPLATES = KEY_PREFIX + "biometricTemplates";
    private static final String KEY_BIOMETRIC_SPLIT_TEMPLATES = KEY_PREFIX + "biometricSplitTemplates";
    private static final String KEY_AVAILABLE_BIOMETRIC_METHODS = KEY_PREFIX + "availableBiometricSettings";
    private static final String KEY_MANDATORY_BIOMETRIC_METHODS = KEY_PREFIX + "mandatoryBiometricSettings";
    private static final String KEY_SECRETS = KEY_PREFIX + "secrets";
    private static final String KEY_TOUCHLESSID_HAND_SETTING = KEY_PREFIX + "touchLessIdHandSetting";
    private static final String KEY_INTEGRATION_EULAS = KEY_PREFIX + "integrationEulas";
    private static final String KEY_LOGIN_DEFINITION_OPTIONS = KEY_PREFIX + "loginDefinitionOptions";
    private static final String KEY_REGISTRATION_STATE = KEY_PREFIX + "registrationState";
    private static final String KEY_LAST_UPDATE_DEFINITION = KEY_PREFIX + "lastUpdateDefinition";
    private static final String KEY_LAST_UPDATE_PROFILES = KEY_PREFIX + "lastUpdateProfiles";
    private static final String KEY_LAST_UPDATE_SETTINGS = KEY_PREFIX + "lastUpdateSettings";
    private static final String KEY_LAST_PROCESSED_NOTIFICATIONS_TIMESTAMP = KEY_PREFIX + "lastProcessedNotificationsTimestamp";

    /**
     * Raw fallback text handed to Gson by getPhoneAuthenticatorType when no type has been stored
     * yet.
     */
    private static final String DEFAULT_AUTHENTICATOR_TYPE = "CLIENT_FULL";
    /**
     * Default for absent JSON keys; Gson parses empty input to null, so most readers return null
     * rather than an empty collection until something has been stored.
     */
    private static final String DEFAULT_STRING_VALUE = "";

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static AccountModelImpl instance;

    private final SharedPreferences mSharedPreferences;
    private final Gson mGson;


    /**
     * Takes the store and serializer from the caller, so a different SharedPreferences or Gson can
     * be supplied instead of going through getInstance.
     */
    public AccountModelImpl(SharedPreferences sharedPreferences, Gson gson){
        mSharedPreferences = sharedPreferences;
        mGson = gson;
    }


    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner one stops two threads that both saw null from building two models. The context is used
     * only on the first successful call; later calls ignore it.
     */
    public static AccountModelImpl getInstance(Context context){
        if (instance == null) {
            synchronized (AccountModelImpl.class) {
                if (instance == null){
                    instance = new AccountModelImpl(AppPreferences.getInstance(context).getSharedPreferences(), new Gson());
                }
            }
        }
        return instance;
    }

    @Override
    public void addAuthenticatorProfile(AuthenticatorProfile profile) {
        String profilesJson = mSharedPreferences.getString(KEY_AUTHENTICATOR_PROFILES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<ArrayList<AuthenticatorProfile>>(){}.getType();
        List<AuthenticatorProfile> profiles = mGson.fromJson(profilesJson, type);
        // An absent key yields empty text, which Gson parses to null, so the very first profile
        // starts a new list.
        if(profiles == null){
            profiles = new ArrayList<>();
        }

        // Profiles are keyed by DrateRiaProfile id. An existing entry with the same id is
        // removed first, so adding acts as an upsert. The new profile always goes to the end of
        // the list.
        for (Iterator<AuthenticatorProfile> iterator = profiles.iterator(); iterator.hasNext(); ) {
            AuthenticatorProfile p = iterator.next();
            if (p.getDrateRiaProfile().id.equals(profile.getDrateRiaProfile().id)) {
                iterator.remove();
                // Stops at the first id match, so if duplicates are already stored, only the
                // earliest one is replaced.
                break;
            }
        }
        profiles.add(profile);
        saveAuthenticatorProfiles(profiles);
    }

    @Override
    public void deleteAuthenticatorDrateRiaProfile(DrateRiaProfile profileToRemove){
        if (profileToRemove == null){
            Timber.w("Invalid profile received param null");
            return;
        }
        Timber.d( "Deleting local profile %s", profileToRemove.profileExternalId);
        List<AuthenticatorProfile> profiles = getAuthenticatorProfiles();
        // getAuthenticatorProfiles gives null when no list has ever been stored.
        if (profiles == null){
            Timber.w("There are no profiles registered");
            return;
        }
        for(AuthenticatorProfile profile: profiles) {
            if (profileToRemove.id.equals(profile.getDrateRiaProfile().id)) {
                // Removing inside a for-each only works here because the method returns straight
                // after, before the loop asks the iterator for another element.
                profiles.remove(profile);
                // Writes the remaining list back; an empty list is stored as an empty JSON array,
                // so later reads return an empty list rather than null.
                String newAuthProfiles = new Gson().toJson(profiles);
                mSharedPreferences.edit().putString(KEY_AUTHENTICATOR_PROFILES, newAuthProfiles).apply();
                return;
            }
        }
        // Reached when no stored profile has the given id; storage is left unchanged.
        Timber.w("Profile [externalId=%s] cannot be found in local storage", profileToRemove.profileExternalId);
    }


    @Override
    public AuthenticatorProfile getAuthenticatorProfileByExternalId(String profileExternalId) {
        // Each call to getAuthenticatorProfiles parses the stored JSON again, so the null check
        // and the loop work on separate copies. Any exception, such as a null argument meeting a
        // stored profile, is printed and turned into null, the same result as no match.
        try {
            if (getAuthenticatorProfiles() != null)
                for (AuthenticatorProfile profile : getAuthenticatorProfiles()) {
                    // Matches on the nested profile's external id and returns the first hit in
                    // stored order.
                    if (profileExternalId.equals(profile.getDrateRiaProfile().profileExternalId)) {
                        return profile;
                    }
                }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public AuthenticatorProfile getAuthenticatorProfileById(String id) {
        // Same lookup as getAuthenticatorProfileByExternalId, but keyed by the internal id that
        // this class also uses for upserts and deletes.
        try {
            if (getAuthenticatorProfiles() != null)
                for (AuthenticatorProfile profile : getAuthenticatorProfiles()) {
                    if (id.equals(profile.getDrateRiaProfile().id)) {
                        return profile;
                    }
                }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Map<String, Long> getLastProcessedNotificationsTimestamp() {
        // Defaults to an empty JSON object, so callers get an empty map rather than null before
        // the first save.
        String timestampsJson = mSharedPreferences.getString(KEY_LAST_PROCESSED_NOTIFICATIONS_TIMESTAMP, "{}");
        Type type = new TypeToken<Map<String, Long>>(){}.getType();
        return mGson.fromJson(timestampsJson, type);
    }

    @Override
    public AuthenticationMode getPhoneAuthenticatorType() {
        // Normally the stored text is JSON written by setPhoneAuthenticatorType; before that, the
        // bare default text is what Gson is asked to parse.
        String stateJson = mSharedPreferences.getString(KEY_PHONE_AUTHENTICATOR_TYPE, DEFAULT_AUTHENTICATOR_TYPE);
        Type type = new TypeToken<AuthenticationMode>(){}.getType();
        return mGson.fromJson(stateJson, type);
    }

    @Override
    public RegistrationState getRegistrationState(){
        String stateJson = mSharedPreferences.getString(KEY_REGISTRATION_STATE, null);
        // The state is written with toString and read back with valueOf, so the two must
        // round-trip by constant name; an absent key means not_registered.
        return stateJson != null ? RegistrationState.valueOf(stateJson) : RegistrationState.not_registered;
    }

    @Override
    public boolean hasSecrets(String ownerDeviceExternalId, String ownerProfileExternalId) {
        // A secret counts only when both owner ids match; with no stored secrets the answer is
        // false.
        ArrayList<DrateRiaSecret> secrets = getSecrets();
        if (secrets != null){
            for(DrateRiaSecret secret : secrets){
                if (secret.ownerDeviceExternalId.equals(ownerDeviceExternalId) && secret.ownerProfileExternalId.equals(ownerProfileExternalId))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void purgeAll(){
        // Removes every key constant declared in this class in one editor batch; entries under
        // other keys in the same preferences file are untouched, so any new key constant has to be
        // added here too.
        mSharedPreferences.edit()
                .remove(KEY_REGISTRATION_MODES)
                .remove(KEY_AUTHENTICATOR_PROFILES)
                .remove(KEY_PHONE_AUTHENTICATOR_TYPE)
                .remove(KEY_DEVICE_STATUS)
                .remove(KEY_MATCHING_PAIR_TAGS)
                .remove(KEY_BIOMETRIC_TEMPLATES)
                .remove(KEY_BIOMETRIC_SPLIT_TEMPLATES)
                .remove(KEY_AVAILABLE_BIOMETRIC_METHODS)
                .remove(KEY_MANDATORY_BIOMETRIC_METHODS)
                .remove(KEY_SECRETS)
                .remove(KEY_TOUCHLESSID_HAND_SETTING)
                .remove(KEY_INTEGRATION_EULAS)
                .remove(KEY_LOGIN_DEFINITION_OPTIONS)
                .remove(KEY_REGISTRATION_STATE)
                .remove(KEY_LAST_UPDATE_DEFINITION)
                .remove(KEY_LAST_UPDATE_PROFILES)
                .remove(KEY_LAST_UPDATE_SETTINGS)
                .remove(KEY_AUTHENTICATION_METHODS_SERVER_ETAG)
                .remove(KEY_LAST_PROCESSED_NOTIFICATIONS_TIMESTAMP)
                .apply();
    }

    @Override
    public void removeEula(String url) {
        // getEulas defaults to an empty map, so removing from an empty store simply writes back an
        // empty JSON object.
        Map<String, Eula> eulas = getEulas();
        eulas.remove(url);
        mSharedPreferences.edit()
                .putString(KEY_INTEGRATION_EULAS, mGson.toJson(eulas))
                .apply();
    }

    @Override
    public Map<String, String> restoreMatchingPairTags() {
        // Returns null until storeMatchingPairTags has run, because the empty default parses to
        // null.
        String stringJson = mSharedPreferences.getString(KEY_MATCHING_PAIR_TAGS, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }


    @Override
    public Map<String, byte[][]> restoreBiometricTemplates() {
        // Gson writes each byte array as a JSON array of numbers, so the two-level arrays
        // round-trip element by element.
        String stringJson = mSharedPreferences.getString(KEY_BIOMETRIC_TEMPLATES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<Map<String, byte[][]>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public Map<String, byte[]> restoreSplitBiometricTemplates() {
        // Same scheme as the full templates, but with one byte array per key.
        String stringJson = mSharedPreferences.getString(KEY_BIOMETRIC_SPLIT_TEMPLATES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<Map<String, byte[]>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public void saveAuthenticatorProfile(AuthenticatorProfile updateVisualProfile) {
        // Copies the editable fields onto every stored profile whose id matches; if none matches,
        // the list is saved back unchanged and the argument is not added.
        List<AuthenticatorProfile> profiles = getAuthenticatorProfiles();
        for(AuthenticatorProfile profile : profiles) {
            if (profile.getDrateRiaProfile().id.equals(updateVisualProfile.getDrateRiaProfile().id)) {
                profile.setTouchlessIDHandSettings(updateVisualProfile.getTouchlessIDHandSettings());
                profile.setUsingRightHand(updateVisualProfile.isUsingRightHand());
                profile.setAlias(updateVisualProfile.getAlias());
                profile.setEmail(updateVisualProfile.getEmail());
                profile.setTouchlessIDLivenessEnabled(updateVisualProfile.isTouchlessIDLivenessEnabled());
                profile.setVFaceIDLivenessEnabled(updateVisualProfile.isVFaceIDLivenessEnabled());
                profile.setAuthenticatorKeyAlias(updateVisualProfile.getAuthenticatorKeyAlias());
                profile.setProfileColor(updateVisualProfile.getProfileColor());
                profile.setProfileThumbnail(updateVisualProfile.getProfileThumbnail());
                // The nested DrateRiaProfile is replaced as a whole, so its loginData and
                // credentialsData come from the argument and are not merged.
                profile.setDrateRiaProfile(updateVisualProfile.getDrateRiaProfile());
                profile.setEnrolmentTrackerId(updateVisualProfile.getEnrolmentTrackerId());
            }
        }
        // Writes the full list back, including the entries that were not touched.
        saveAuthenticatorProfiles(profiles);
    }

    @Override
    public void saveAuthenticatorProfiles(List<AuthenticatorProfile> authenticatorProfiles) {
        // Replaces the stored list wholesale, keeping the order it was given in.
        String newAuthProfiles = new Gson().toJson(authenticatorProfiles);
        mSharedPreferences.edit().putString(KEY_AUTHENTICATOR_PROFILES, newAuthProfiles).apply();
    }

    @Override
    public void setCurrentRegistrationModes(List<Map<String, Object>> registrationModes,
                                            Map<String, Object> loginDefinitionOptions) {
        // Both values go through one editor and one apply, so they are written together.
        mSharedPreferences.edit()
                .putString(KEY_REGISTRATION_MODES, mGson.toJson(registrationModes))
                .putString(KEY_LOGIN_DEFINITION_OPTIONS, mGson.toJson(loginDefinitionOptions))
                .apply();
    }

    @Override
    public void storeAvailableBiometricMethods(String[] availableMethods) {
        // Kept as a JSON array; getAvailableBiometricMethods returns null until this has run.
        String availableMethodsJson = mGson.toJson(availableMethods);
        mSharedPreferences.edit()
                .putString(KEY_AVAILABLE_BIOMETRIC_METHODS, availableMethodsJson)
                .apply();
    }

    @Override
    public void storeEula(String url, Eula eula) {
        Map<String, Eula> eulas = getEulas();
        // Keyed by URL; storing under an existing URL replaces the earlier EULA.
        eulas.put(url, eula);

        mSharedPreferences.edit()
                .putString(KEY_INTEGRATION_EULAS, mGson.toJson(eulas))
                .apply();
    }

    @Override
    public void storeMandatoryBiometricMethods(String[] mandatoryMethods) {
        // Kept separately from the available methods, under its own key, with the same JSON form.
        String mandatoryMethodsJson = mGson.toJson(mandatoryMethods);
        mSharedPreferences.edit()
                .putString(KEY_MANDATORY_BIOMETRIC_METHODS, mandatoryMethodsJson)
                .apply();
    }

    @Override
    public void updateAuthenticatorDrateRiaProfiles(List<DrateRiaProfile> drateRiaProfiles) {
        List<AuthenticatorProfile> authenticatorProfiles = getAuthenticatorProfiles();
        // Starts empty: the rebuilt list holds only server profiles that already exist locally, so
        // stored profiles missing from the argument are dropped and unknown server profiles are
        // skipped. Example: stored [A, B] and argument [A', C] leave just A' carrying A's local
        // fields.
        List<AuthenticatorProfile> updatedAuthenticatorProfiles = new ArrayList<>();
        if (authenticatorProfiles == null ){
            Timber.d("Authenticator profiles are null");
            // With nothing stored there is nothing to merge, and storage is left as it was.
            return;
        }
        for(DrateRiaProfile drateRiaProfile : drateRiaProfiles) {
            // Null entries in the server list are skipped.
            if (drateRiaProfile != null){
                AuthenticatorProfile authenticatorProfile = null;
                for(AuthenticatorProfile profile : authenticatorProfiles) {
                    // There is no break, so if several stored profiles share the id, the last one
                    // supplies the local fields.
                    if (drateRiaProfile.id.equals(profile.getDrateRiaProfile().id)) {
                        authenticatorProfile = profile;
                    }
                }
                if (authenticatorProfile != null){
                    // Missing loginData and credentialsData are filled from the stored copy; this
                    // also changes the caller's DrateRiaProfile objects.
                    if(drateRiaProfile.loginData == null) {
                        drateRiaProfile.loginData = authenticatorProfile.getDrateRiaProfile().loginData;
                    }
                    if (drateRiaProfile.credentialsData == null){
                        drateRiaProfile.credentialsData = authenticatorProfile.getDrateRiaProfile().credentialsData;

                        if (drateRiaProfile.credentialsData == null){
                            Timber.w("Credentials data is null for profile: %s", drateRiaProfile.id);
                        }
                    }
                    // The server supplies only the DrateRiaProfile. Every local-only field (key
                    // alias, alias, email, colour, thumbnail, liveness flags, hand settings,
                    // tracker id) is carried over from the stored profile.
                    updatedAuthenticatorProfiles.add(new AuthenticatorProfile(
                            drateRiaProfile,
                            authenticatorProfile.getAuthenticatorKeyAlias(),
                            authenticatorProfile.getAlias(),
                            authenticatorProfile.getEmail(),
                            authenticatorProfile.getProfileColor(),
                            authenticatorProfile.getProfileThumbnail(),
                            authenticatorProfile.isTouchlessIDLivenessEnabled(),
                            authenticatorProfile.isVFaceIDLivenessEnabled(),
                            authenticatorProfile.isUsingRightHand(),
                            authenticatorProfile.getTouchlessIDHandSettings(),
                            authenticatorProfile.getEnrolmentTrackerId()));
                }else{
                    Timber.d("New profiles were retrieved from server. This should not be called!");
                }
            }
        }
        // Overwrites the stored list with the rebuilt one, in the argument's order.
        String newAuthProfiles = new Gson().toJson(updatedAuthenticatorProfiles);
        mSharedPreferences.edit().putString(KEY_AUTHENTICATOR_PROFILES, newAuthProfiles).apply();
    }


    @Override
    public void updateCurrentRegistrationMode(Map<String, Object> registrationMode) {
        // Modes are matched by the value under the identifier entry.
        String uti = (String) registrationMode.get("identifier");
        List<Map<String,Object>> registrationModes = getCurrentRegistrationModes();
        if (registrationModes == null) {
            registrationModes = new ArrayList<>();
        }
        boolean replaced = false;

        //check if already exists the registration mode
        ListIterator<Map<String, Object>> iter = registrationModes.listIterator();
        while(iter.hasNext()) {
            Map<String, Object> mode = iter.next();
            if (Objects.equals(mode.get("identifier"), uti))
            {
                // Removing and then adding through the ListIterator puts the new map where the old
                // one was, so order is kept: [A, B, C] updated with B' becomes [A, B', C].
                iter.remove();
                iter.add(registrationMode);
                replaced = true;
                break;
            }
        }
        // A mode with an identifier not seen before is appended at the end.
        if(!replaced) registrationModes.add(registrationMode);

        mSharedPreferences.edit()
                .putString(KEY_REGISTRATION_MODES, mGson.toJson(registrationModes))
                .apply();
    }

    @Override
    public void deleteLocalFullBiometricTemplates() {
        // Removes only the full templates; the split templates under their own key stay.
        mSharedPreferences.edit()
                .remove(KEY_BIOMETRIC_TEMPLATES)
                .apply();
    }

    @Override
    public void deleteSplitBiometricTemplates() {
        mSharedPreferences.edit()
                .remove(KEY_BIOMETRIC_SPLIT_TEMPLATES)
                .apply();
    }

    @Override
    public String getAuthenticationMethodEtag() {
       // Null until an etag has been stored.
       return mSharedPreferences.getString(KEY_AUTHENTICATION_METHODS_SERVER_ETAG, null);
    }

    @Override
    public List<AuthenticatorProfile> getAuthenticatorProfiles() {
        // Every call parses afresh and returns new objects, so edits to the result have no effect
        // until they are passed to saveAuthenticatorProfiles.
        String stringJson = mSharedPreferences.getString(KEY_AUTHENTICATOR_PROFILES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<ArrayList<AuthenticatorProfile>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public String[] getAvailableBiometricMethods() {
        String availableMethodsJson = mSharedPreferences.getString(KEY_AVAILABLE_BIOMETRIC_METHODS, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<String[]>(){}.getType();
        return mGson.fromJson(availableMethodsJson, type);
    }

    @Override
    public Map<String, Object> getCurrentLoginDefinitionOptions() {
        String stringJson = mSharedPreferences.getString(KEY_LOGIN_DEFINITION_OPTIONS, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<Map<String,Object>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public List<Map<String, Object>> getCurrentRegistrationModes() {
        String stringJson = mSharedPreferences.getString(KEY_REGISTRATION_MODES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<List<Map<String,Object>>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public Map<String, Eula> getEulas() {
        // Defaults to an empty JSON object so storeEula and removeEula can change the result
        // without a null check.
        String stringJson = mSharedPreferences.getString(KEY_INTEGRATION_EULAS, "{}");
        Type type = new TypeToken<Map<String, Eula>>(){}.getType();
        return mGson.fromJson(stringJson, type);
    }

    @Override
    public String getLastUpdateMemberDefinition() {
        // Returns the text 0 when no update has been recorded; this class treats the value as
        // opaque text.
        return mSharedPreferences.getString(KEY_LAST_UPDATE_DEFINITION, "0");
    }

    @Override
    public String getLastUpdateMemberProfiles() {
        // Same default of 0 as the member definition marker, under its own key.
        return mSharedPreferences.getString(KEY_LAST_UPDATE_PROFILES, "0");
    }

    @Override
    public String getLastUpdateSettings() {
        return mSharedPreferences.getString(KEY_LAST_UPDATE_SETTINGS, "0");
    }

    @Override
    public String[] getMandatoryBiometricMethods() {
        // Returns null until storeMandatoryBiometricMethods has run.
        String mandatoryMethodsJson = mSharedPreferences.getString(KEY_MANDATORY_BIOMETRIC_METHODS, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<String[]>(){}.getType();
        return mGson.fromJson(mandatoryMethodsJson, type);
    }

    @Override
    public ArrayList<DrateRiaSecret> getSecrets() {
        // Null until setSecrets has stored a list, which hasSecrets treats as having no secrets.
        String secretsJson = mSharedPreferences.getString(KEY_SECRETS, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<ArrayList<DrateRiaSecret>>(){}.getType();
        return mGson.fromJson(secretsJson, type);
    }

    @Override
    public TouchlessIDHandSettings getTouchlessIDHandMode() {
        // Returns null while no hand setting has been stored.
        String savedHandSettingsJson = mSharedPreferences.getString(KEY_TOUCHLESSID_HAND_SETTING, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<TouchlessIDHandSettings>(){}.getType();
        return mGson.fromJson(savedHandSettingsJson, type);
    }

    @Override
    public String restoreDeviceStatus() {
        // Stored as plain text, not JSON; null until storeDeviceStatus runs.
        return mSharedPreferences.getString(KEY_DEVICE_STATUS, null);
    }

    @Override
    public void setAuthenticationMethodServerEtag(String etag) {
         // A null etag removes the key, as SharedPreferences treats a null string value that way.
         mSharedPreferences.edit()
                .putString(KEY_AUTHENTICATION_METHODS_SERVER_ETAG, etag)
                .apply();
    }

    @Override
    public void setLastProcessedNotificationsTimestamp(Map<String, Long> timestamps) {
        // Replaces the whole map of timestamps; there is no per-key merge.
        mSharedPreferences.edit()
                .putString(KEY_LAST_PROCESSED_NOTIFICATIONS_TIMESTAMP, mGson.toJson(timestamps))
                .apply();
    }

    @Override
    public void setLastUpdateMemberDefinition(String info) {
        mSharedPreferences.edit()
                .putString(KEY_LAST_UPDATE_DEFINITION, info)
                .apply();
    }

    @Override
    public void setLastUpdateMemberProfiles(String info) {
        mSharedPreferences.edit()
                .putString(KEY_LAST_UPDATE_PROFILES, info)
                .apply();
    }

    @Override
    public void setLastUpdateSettings(String info) {
        mSharedPreferences.edit()
                .putString(KEY_LAST_UPDATE_SETTINGS, info)
                .apply();
    }

    @Override
    public void setPhoneAuthenticatorType(AuthenticationMode authenticationMode) {
        // Saved as JSON so that getPhoneAuthenticatorType can parse it back with Gson.
        mSharedPreferences.edit()
                .putString(KEY_PHONE_AUTHENTICATOR_TYPE, mGson.toJson(authenticationMode))
                .apply();
    }

    @Override
    public void setRegistrationState(RegistrationState registrationState) {
        mSharedPreferences.edit()
                .putString(KEY_REGISTRATION_STATE, registrationState.toString())
                .apply();
    }

    @Override
    public void setSecrets(ArrayList<DrateRiaSecret> secrets) {
        // Replaces the whole list; hasSecrets and getSecrets read this single value.
        mSharedPreferences.edit()
                .putString(KEY_SECRETS, mGson.toJson(secrets))
                .apply();
    }

    @Override
    public void setTouchlessIDEnrollmentHandMode(TouchlessIDHandSettings savedHandSettings) {
        mSharedPreferences.edit()
                .putString(KEY_TOUCHLESSID_HAND_SETTING, mGson.toJson(savedHandSettings))
                .apply();
    }

    @Override
    public void storeBiometricTemplates(Map<String, byte[][]> biometricTemplates) {
        // Replaces the whole map of full templates; there is no per-key merge.
        mSharedPreferences.edit()
                .putString(KEY_BIOMETRIC_TEMPLATES, mGson.toJson(biometricTemplates))
                .apply();
    }


    @Override
    public void storeDeviceStatus(String deviceStatus) {
        mSharedPreferences.edit()
                .putString(KEY_DEVICE_STATUS, deviceStatus)
                .apply();
    }

    @Override
    public void storeMatchingPairTags(Map<String, String> matchingPairTags) {
        // Replaces the whole map, which restoreMatchingPairTags parses back.
        mSharedPreferences.edit()
                .putString(KEY_MATCHING_PAIR_TAGS, mGson.toJson(matchingPairTags))
                .apply();
    }


    @Override
    public void storeSplitBiometricTemplates(Map<String, byte[]> biometricSplitTemplates) {
        // Replaces the whole map of split templates, independent of the full templates.
        mSharedPreferences.edit()
                .putString(KEY_BIOMETRIC_SPLIT_TEMPLATES, mGson.toJson(biometricSplitTemplates))
                .apply();
    }



}
