/*
 * Response to DeleteProfileRequest, adding two public string fields, loginData and id.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.DeleteProfileRequest;

public class DeleteProfileResponse extends DrateRiaResponse<DeleteProfileRequest> {

   public String loginData;
   public String id;

}
