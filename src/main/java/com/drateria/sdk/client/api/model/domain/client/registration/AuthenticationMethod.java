/*
 * Contract for a registration method that exposes its content as a map keyed by strings.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import java.util.Map;

public interface AuthenticationMethod {

    Map<String, Object> toMap();
}
