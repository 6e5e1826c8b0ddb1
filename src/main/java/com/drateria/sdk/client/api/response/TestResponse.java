package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.TestRequest;

/**
 * Test Response
 */
public class TestResponse extends DrateRiaResponse<TestRequest> {

}
