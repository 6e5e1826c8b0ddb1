/*
 * Checks two things under Robolectric. First, a GetProfilesRequest serialised with Gson carries
 * only its data fields and reports GetProfilesResponse as its response type. Second, resource ids
 * from the fingerprint module's R class resolve to their entry names in the test application.
 */
package com.drateria.sdk.client.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drateria.sdk.client.api.response.GetProfilesResponse;
import com.drateria.sdk.integrations.fingerprint.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrateRiaRequestTest {

    @Test
    public void payloadCarriesOnlyTheRequestFieldsAndResponseTypeComesFromTheSubclass() {
        GetProfilesRequest request = new GetProfilesRequest();
        request.setLastUpdateMemberProfiles("2026-12-01");
        request.setVal12("ABC", "Def");

        // The payload must leave out the request's apiPath and responseTypeClassType. The
        // assertions below check for both names as plain substrings of the JSON.
        String json = request.getPayload(new Gson());

        assertTrue(json, json.contains("\"lastUpdateMemberProfiles\":\"2026-12-01\""));
        // setVal12("ABC", "Def") must come out as val1 "abc" and val2 "def", so both values end up
        // lower-cased.
        assertTrue(json, json.contains("\"val1\":\"abc\"") && json.contains("\"val2\":\"def\""));
        assertFalse(json, json.contains("apiPath") || json.contains("responseTypeClassType"));
        assertEquals(GetProfilesResponse.class, request.getResponseType());
    }

    @Test
    public void firstCommitResourceIdsResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("drateria_fingerprint_default_color",
                context.getResources().getResourceEntryName(R.color.drateria_fingerprint_default_color));
        assertEquals("drateria_fingerprint_authentication_dialog",
                context.getResources().getResourceEntryName(R.layout.drateria_fingerprint_authentication_dialog));
    }
}
