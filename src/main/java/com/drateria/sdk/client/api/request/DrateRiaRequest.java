package com.drateria.sdk.client.api.request;

import com.google.gson.Gson;
import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

import java.lang.reflect.ParameterizedType;

/**
 * Base class used for issuing requests to the Veridium ID server. Extend this class when creating new
 * request types. You must supply it with a {@link DrateRiaResponse} type as generics parameter. Also, pass a
 * {@link VeridiumIDAPIMethod} to the constructor for specifying the API endpoint and content-type header.
 *
 * <p>{@link DrateRiaRequest}s instances will be serialized into JSON using the JSON codec
 * before sending them to the server. The non-transient attributes are the ones that will be serialized.</p>
 */
public abstract class DrateRiaRequest<DrateRiaResponseType extends DrateRiaResponse> {
    private transient boolean isAsync;
    private transient String apiPath; //request path

    private transient String apiContentType;
    private transient int requestReadTimeout;

    /**
     * Resolved once at construction; the response parser relies on it being set.
     */
    private final transient Class<DrateRiaResponseType> responseTypeClassType; //response class used to parse the reply

    private transient boolean requiresAuthentication;
    private transient VeridiumIDAPIMethod.HttpMethod method;

    /**
     * The only base fields that reach the JSON payload; transient ones above stay client-side.
     */
    private String ts, deviceId, val1, val2;

    /**
     * Default constructor.
     *
     * @param method The {@link VeridiumIDAPIMethod} describing the endpoint.
     */
    public DrateRiaRequest(VeridiumIDAPIMethod method) {
        this.isAsync = method.isAsync();
        this.apiPath = method.getAPIPath();
        this.apiContentType = method.getContentType();
        this.requiresAuthentication = method.requiresAuthentication;
        this.requestReadTimeout = method.getRequestReadTimeout();
        this.method = method.getMethod();
        // Reads the generic argument from the direct superclass, so the subclass must extend this
        // class with a concrete response type; an anonymous or further generic subclass breaks the
        // cast.
        this.responseTypeClassType = (Class<DrateRiaResponseType>)
            ((ParameterizedType)getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /**
     * Both arguments must be non-null; values are stored lowercased.
     */
    public void setVal12(String val1, String val2) {
        this.val1 = val1.toLowerCase();
        this.val2 = val2.toLowerCase();
    }

    /**
     * Alternative constructor
     *
     * @param apiPath within Veridium ID server
     * @param apiContentType the content type header
     * @param requiresAuthentication not all methods require authentication, in those cases use false
     */
    public DrateRiaRequest(
        int requestReadTimeout,
        String apiPath,
        String apiContentType,
        boolean requiresAuthentication,
        Class<DrateRiaResponseType> responseTypeClassType
    ) {
        // Unlike the main constructor, isAsync stays false and the HTTP method is always POST.
        this.requestReadTimeout = requestReadTimeout;
        this.apiPath = apiPath;
        this.apiContentType = apiContentType;
        this.responseTypeClassType = responseTypeClassType;
        this.requiresAuthentication = requiresAuthentication;
        this.method = VeridiumIDAPIMethod.HttpMethod.POST;
    }

    public String getApiContentType() {
        return apiContentType;
    }

    public String getApiPath() {
        return apiPath;
    }

    protected String getDeviceId() {
        return deviceId;
    }

    public VeridiumIDAPIMethod.HttpMethod getMethod() {
        return method;
    }

    /**
     * Serializes this whole object, so any new non-transient field in a subclass is sent to the
     * server.
     */
    public String getPayload(Gson jsonCodec) {
        return jsonCodec.toJson(this);
    }

    public int getRequestReadTimeout() {
        return requestReadTimeout;
    }

    public Class<DrateRiaResponseType> getResponseType() {
        return responseTypeClassType;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public boolean requiresAuthentication() {
        return requiresAuthentication;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
