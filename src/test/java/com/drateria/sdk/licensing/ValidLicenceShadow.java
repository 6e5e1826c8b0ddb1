package com.drateria.sdk.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.drateria.sdk.model.domain.LicenseStatus;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * TEST SCOPE ONLY: a Robolectric shadow of LicensingWrapper that answers as the validator answers
 * for a valid licence, so that a test begins behind the licence checks. A test names it in
 * {@code @Config(shadows = ValidLicenceShadow.class)}; main code, stubs and the program's start
 * never use it, and LicensingWrapper itself keeps refusing every licence.
 * <p>
 * A licence a test hands in is the Base64 of the licence's JSON, e.g.
 * {"type":"SDK","name":"SDK","startDate":..,"expirationDate":..}; a message is the Base64 of its
 * text.
 */
@Implements(LicensingWrapper.class)
public class ValidLicenceShadow {

    /** A licence of type SDK that never expires, as tests hand it in. */
    public static final String LICENCE = java.util.Base64.getEncoder().encodeToString(
            ("{\"type\":\"SDK\",\"name\":\"SDK\",\"startDate\":0,\"expirationDate\":" + Long.MAX_VALUE + "}")
                    .getBytes(StandardCharsets.UTF_8));

    /**
     * The listener gets the licence's JSON as the inner licence and an envelope holding the
     * licence as the outer one.
     */
    @Implementation
    protected static int validateLicence(Context context, String licence, ILicensingListener listener) {
        // The outer licence is the envelope {"licence": <licence as given>}, with the licence
        // still in Base64.
        JsonObject outer = new JsonObject();
        outer.addProperty("licence", licence);
        // The inner licence is the decoded JSON, the same as what extractLicenceFeatures returns.
        listener.onSuccess(extractLicenceFeatures(licence), outer.toString());
        return LicenseStatus.SUCCESS.getCode();
    }

    /**
     * The listener gets the message's text and the device's Android ID.
     */
    @Implementation
    protected static int decryptMessage(Context context, String message, ILicensingListener listener) {
        // The second argument is the device's Android ID as the settings provider reports it.
        listener.onSuccess(decode(message),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return LicenseStatus.SUCCESS.getCode();
    }

    /**
     * Also shadowed, so code that reads features directly gets the decoded JSON rather than the
     * refusal.
     */
    @Implementation
    protected static String extractLicenceFeatures(String licence) {
        return decode(licence);
    }

    private static String decode(String base64) {
        // Base64 with padding from java.util's encoder decodes under DEFAULT. Input that is not
        // Base64 throws IllegalArgumentException.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
