/*
 * Declares the persisted account state that an implementation must keep. This covers registration
 * state, per-key notification timestamps, biometric templates, matching pair tags, device status,
 * EULAs, biometric method lists, server update markers and etags, authenticator profiles,
 * registration modes, the phone authenticator type, hand settings and secrets. Much of it comes in
 * writer and reader pairs (store/restore or set/get), plus separate delete, remove, update and
 * purge calls. Callers depend only on this contract, and the storage behind it is left to the
 * implementing class.
 */
package com.drateria.mobilesdk.model.data.persistence.account;

import com.drateria.mobilesdk.client.data.RegistrationState;
import com.drateria.mobilesdk.model.business.server.Eula;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.domain.datamodel.TouchlessIDHandSettings;
import com.drateria.sdk.client.api.model.domain.server.AuthenticationMode;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaSecret;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IAccountModel {

    RegistrationState getRegistrationState();
    void setRegistrationState(RegistrationState state);

    Map<String, Long> getLastProcessedNotificationsTimestamp();
    void setLastProcessedNotificationsTimestamp(Map<String, Long> timestamps);

    /**
     * Full templates hold several byte arrays under each key, unlike the split variant below,
     * which holds one byte array per key; each kind has its own delete call.
     */
    Map<String, byte[][]> restoreBiometricTemplates();
    void storeBiometricTemplates(Map<String, byte[][]> biometricTemplates);
    void deleteLocalFullBiometricTemplates();

    Map<String, byte[]> restoreSplitBiometricTemplates();
    void storeSplitBiometricTemplates(Map<String, byte[]> biometricTemplates);
    void deleteSplitBiometricTemplates();

    Map<String, String> restoreMatchingPairTags();
    void storeMatchingPairTags(Map<String, String> matchingPairTags);

    String restoreDeviceStatus();
    void storeDeviceStatus(String status);

    void storeEula(String eulaId, Eula eula);
    Map<String, Eula> getEulas();
    void removeEula(String eulaId);

    void storeAvailableBiometricMethods(String[] availableMethods);
    String[] getAvailableBiometricMethods();

    void storeMandatoryBiometricMethods(String[] mandatoryMethods);
    String[] getMandatoryBiometricMethods();

    String getAuthenticationMethodEtag();
    void setAuthenticationMethodServerEtag(String etag);

    String getLastUpdateMemberProfiles();
    void setLastUpdateMemberProfiles(String lastUpdateMemberProfiles);

    String getLastUpdateSettings();
    void setLastUpdateSettings(String lastUpdate);

    void deleteAuthenticatorDrateRiaProfile(DrateRiaProfile profile);

    void updateAuthenticatorDrateRiaProfiles(List<DrateRiaProfile> updatedProfiles);

    List<AuthenticatorProfile> getAuthenticatorProfiles();

    AuthenticatorProfile getAuthenticatorProfileById(String securityUserId);

    AuthenticatorProfile getAuthenticatorProfileByExternalId(String securityUserId);

    void addAuthenticatorProfile(AuthenticatorProfile profile);

    void saveAuthenticatorProfile(AuthenticatorProfile profile);

    void saveAuthenticatorProfiles(List<AuthenticatorProfile> profiles);

    /**
     * Each registration mode is an untyped map of string keys to objects, so callers must know the
     * key names and value types they expect.
     */
    List<Map<String, Object>> getCurrentRegistrationModes();

    String getLastUpdateMemberDefinition();

    void setLastUpdateMemberDefinition(String lastUpdate);

    Map<String, Object> getCurrentLoginDefinitionOptions();

    void updateCurrentRegistrationMode(Map<String, Object> registrationModes);

    /**
     * One call takes both the mode list and the login definition options, while reading them back
     * uses two separate methods.
     */
    void setCurrentRegistrationModes(List<Map<String, Object>> registrationModes, Map<String, Object> loginDefinitionOptions);

    AuthenticationMode getPhoneAuthenticatorType();

    void setPhoneAuthenticatorType(AuthenticationMode type);

    /**
     * Uses the concrete ArrayList type in both directions, so callers must supply and accept an
     * ArrayList rather than any List.
     */
    ArrayList<DrateRiaSecret> getSecrets();

    void setSecrets(ArrayList<DrateRiaSecret> secrets);

    void purgeAll();

    TouchlessIDHandSettings getTouchlessIDHandMode();

    void setTouchlessIDEnrollmentHandMode(TouchlessIDHandSettings touchlessIDEnrollmentHandMode);

    /**
     * Unlike getSecrets, this check takes a device id and an access token as inputs.
     */
    boolean hasSecrets(String deviceId, String accessToken);
}
