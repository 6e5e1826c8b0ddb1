/*
 * Checks that SecurePreferences stores values in a plain SharedPreferences file in a form that a
 * second instance, over the same file and key, reads back. The first test supplies a random
 * 256-bit AES key directly. It also checks that the plain text is absent from the backing file.
 * The second test installs AndroidKeyStoreStandIn and obtains the key twice from MasterKeys, with
 * an AES-GCM spec under one alias. Both instances must get the same key for the read-back to
 * succeed.
 */
package com.drateria.sdk.defaultdata.securepreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.drateria.sdk.security.MasterKeys;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurePreferencesTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBackByANewInstance() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        SharedPreferences backing = RuntimeEnvironment.getApplication()
                .getSharedPreferences("secure_test", Context.MODE_PRIVATE);

        // The three typed values go through one editor and one commit. The new instance below
        // reads them only from the backing file.
        new SecurePreferences(backing, key).edit()
                .putString("token", "pairing-token")
                .putLong("lastUpdate", 42L)
                .putBoolean("registered", true)
                .commit();

        SecurePreferences reopened = new SecurePreferences(backing, key);
        assertEquals("pairing-token", reopened.getString("token", null));
        assertEquals(42L, reopened.getLong("lastUpdate", 0L));
        assertTrue(reopened.getBoolean("registered", false));
        // A key that was never written must give back the caller's default.
        assertEquals("fallback", reopened.getString("missing", "fallback"));
        // The raw value stored under token in the backing file must not contain the plain text.
        assertFalse(backing.getString("token", "").contains("pairing-token"));
    }

    @Test
    public void theKeyStorePathReadsBackWhatAnotherInstanceWrote() throws Exception {
        AndroidKeyStoreStandIn.install();
        SharedPreferences backing = RuntimeEnvironment.getApplication()
                .getSharedPreferences("keystore_test", Context.MODE_PRIVATE);

        SecurePreferences.create(backing, MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec("__keystore_test__")))
                .edit().putString("token", "pairing-token").commit();

        // A second getOrCreate with the same alias must return the key made above. A different key
        // could not read back the stored token.
        SharedPreferences reopened = SecurePreferences.create(backing,
                MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec("__keystore_test__")));
        assertEquals("pairing-token", reopened.getString("token", null));
    }
}
