/*
 * Request for REGISTER_AUTHENTICATOR_DEVICE that carries an enrollment token and the registering
 * device, both final and fixed by the constructor, plus two transient longs set later through
 * setInitialVal12. toString shows the token and device followed by the base class's string.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.registration.RegisteringDevice;
import com.drateria.sdk.client.api.response.RegisterAuthenticatorDeviceResponse;

public class RegisterAuthenticatorDeviceRequest extends DrateRiaRequest<RegisterAuthenticatorDeviceResponse> {

    private final String enrollmentToken;

    private final RegisteringDevice registeringDevice;

    /**
     * Transient and left out of toString; each reads 0 until setInitialVal12 stores both together.
     */
    private transient long initialVal1;
    private transient long initialVal2;

    public RegisterAuthenticatorDeviceRequest(String enrollmentToken, RegisteringDevice registeringDevice) {
        super(VeridiumIDAPIMethod.REGISTER_AUTHENTICATOR_DEVICE);
        this.registeringDevice = registeringDevice;
        this.enrollmentToken = enrollmentToken;
    }

    public void setInitialVal12(long initialVal1, long initialVal2) {
        this.initialVal1 = initialVal1;
        this.initialVal2 = initialVal2;
    }

    /**
     * Example: token t1 prints RegisterAuthenticatorRequest{enrollmentToken='t1',
     * registeringDevice=<device>}, then a space and the base string, and a null token prints as
     * 'null'.
     */
    @Override
    public String toString() {
        // Appends the base toString.
        return "RegisterAuthenticatorRequest{" +
                "enrollmentToken='" + enrollmentToken + '\'' +
                ", registeringDevice=" + registeringDevice + '}' + " " + super.toString();
    }

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    public long getInitialVal1() {
        return initialVal1;
    }

    public long getInitialVal2() {
        return initialVal2;
    }

    public RegisteringDevice getRegisteringDevice() {
        return registeringDevice;
    }
}
