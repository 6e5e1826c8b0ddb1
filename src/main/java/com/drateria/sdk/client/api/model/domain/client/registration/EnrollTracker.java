/*
 * Plain mutable holder for an enrollment tracker's state: identifiers, status, timing, required
 * methods, salt and value maps. It has no logic, and the boxed Long and Integer fields stay null
 * when unset.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import java.util.Map;

public class EnrollTracker {

    public String id;
    public String identityId ;
    public String deviceId ;
    public String status ;
    public String policy ;
    public String command ;
    public Long createdAt ;
    public Long timeout ;
    public String[] availableRequiredEnrollmentMethods;
    public String salt ;
    public Map<Object, Object> externalValues ;
    public Map<Object, Object> serverSideSecretValues;
    public String sessionId;
    public String purpose;
    public Integer submitRetryCount;
}
