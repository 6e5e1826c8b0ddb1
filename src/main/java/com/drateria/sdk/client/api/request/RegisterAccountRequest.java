/*
 * Request that registers an account with packed biometrics, profile information and the
 * registering device, sent as REGISTER_ACCOUNT unless a constructor is given another API method.
 * Callers fill fields through the constructors or the setters, which return this so calls can be
 * chained. Two transient longs travel with the object through setVal12 and the getVal1 and getVal2
 * getters.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.registration.PackedBiometric;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.model.domain.client.registration.RegisteringDevice;
import com.drateria.sdk.client.api.response.RegisterAccountResponse;

public class RegisterAccountRequest extends DrateRiaRequest<RegisterAccountResponse> {

    private PackedBiometric[] biometrics;
    private ProfileInformation profileInformation;
    private RegisteringDevice registeringDevice;
    /**
     * Transient, so standard Java serialization leaves both values out; they read 0 until setVal12
     * runs.
     */
    private transient long val1l;
    private transient long val2l;

    public RegisterAccountRequest() {
        super(VeridiumIDAPIMethod.REGISTER_ACCOUNT);
    }

    public void setVal12(long val1l, long val2l) {
        this.val1l = val1l;
        this.val2l = val2l;
    }

    /**
     * Lets the same payload be sent under a different API method, which is how the four-argument
     * constructor works.
     */
    public RegisterAccountRequest(VeridiumIDAPIMethod veridiumIDAPIMethod) {
        super(veridiumIDAPIMethod);
    }

    /**
     * Chains to the no-argument constructor, so the method is REGISTER_ACCOUNT and biometrics stay
     * null.
     */
    public RegisterAccountRequest(RegisteringDevice registeringDevice, ProfileInformation profileInformation) {
        this();
        this.registeringDevice = registeringDevice;
        this.profileInformation = profileInformation;
    }

    public RegisterAccountRequest(RegisteringDevice registeringDevice, ProfileInformation profileInformation, PackedBiometric[] biometrics, VeridiumIDAPIMethod veridiumIDAPIMethod) {
        this(veridiumIDAPIMethod);
        this.registeringDevice = registeringDevice;
        this.profileInformation = profileInformation;
        this.biometrics = biometrics;
    }

    public PackedBiometric[] getBiometrics() {
        return biometrics;
    }

    public ProfileInformation getProfileInformation() {
        return profileInformation;
    }

    public RegisteringDevice getRegisteringDevice() {
        return registeringDevice;
    }

    public long getVal1() {
        return val1l;
    }

    public long getVal2() {
        return val2l;
    }

    /**
     * Example: new
     * RegisterAccountRequest().setRegisteringDevice(d).setProfileInformation(p).setBiometrics(b)
     * builds the same state as the four-argument constructor given REGISTER_ACCOUNT.
     */
    public RegisterAccountRequest setBiometrics(PackedBiometric[] biometrics) {
        this.biometrics = biometrics;
        return this;
    }

    public RegisterAccountRequest setProfileInformation(ProfileInformation profileInformation) {
        this.profileInformation = profileInformation;
        return this;
    }

    public RegisterAccountRequest setRegisteringDevice(RegisteringDevice registeringDevice) {
        this.registeringDevice = registeringDevice;
        return this;
    }
}
