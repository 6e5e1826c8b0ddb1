/*
 * Request for REGISTER_PUSH_REGISTRATION_ID holding one final push service id, with equality,
 * hashing and toString built on that id alone.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RegisterPushRegistrationIdResponse;

public class RegisterPushRegistrationIdRequest extends DrateRiaRequest<RegisterPushRegistrationIdResponse> {

    public final String pushServiceId;

    public RegisterPushRegistrationIdRequest(String pushServiceId) {
        super(VeridiumIDAPIMethod.REGISTER_PUSH_REGISTRATION_ID);
        this.pushServiceId = pushServiceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegisterPushRegistrationIdRequest that = (RegisterPushRegistrationIdRequest) o;

        // Inherited DrateRiaRequest state is not compared, so two requests with the same id are
        // equal whatever else they hold, and two null ids are equal too.
        return pushServiceId != null ? pushServiceId.equals(that.pushServiceId) : that.pushServiceId == null;
    }

    @Override
    public String toString() {
        return "RegisterPushRegistrationIdRequest{" +
                "pushServiceId='" + pushServiceId + '\'' +
                '}' + " " + super.toString();
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and any other id uses the string's own hash.
        return pushServiceId != null ? pushServiceId.hashCode() : 0;
    }
}
