/*
 * Checks the OTP account service of a program started behind a valid licence. It covers three
 * things: the codes computed for accounts whose secret is the Base32 text of the RFC 6238 test
 * seeds, removal of an account by its id, and the profile listener hearing a fresh passcode once a
 * one-second code runs out. setUp starts a program before each test and reads the service from
 * that start's SDK provider, and tearDown stops the program again.
 */
package com.drateria.sdk.orchestrator.internal.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.OnProfilesChangedListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.google.common.io.BaseEncoding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;

/**
 * The SDK's external OTP accounts, with the program started by the host behind the licence check
 * (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class OtpAuthAccountServiceTest {

    /** RFC 6238 appendix B: the times (s) and the 8-digit codes of SHA1, SHA256 and SHA512. */
    private static final long[] TIMES = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
    /**
     * Row a holds the codes for ALGORITHMS[a] and column t the code at TIMES[t], so CODES[1][0] is
     * the SHA256 code at 59 s.
     */
    private static final String[][] CODES = {
            {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"},
            {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"},
            {"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}};
    private static final String[] ALGORITHMS = {"SHA1", "SHA256", "SHA512"};
    /**
     * Each seed's length matches its algorithm's hash output, as in the test vectors: 20 ASCII
     * bytes for SHA1, 32 for SHA256 and 64 for SHA512.
     */
    private static final String[] SEEDS = {"12345678901234567890", "12345678901234567890123456789012",
            "1234567890123456789012345678901234567890123456789012345678901234"};

    private AppHost host;
    private OtpAuthAccountService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        service = VeridiumMobileSDK.getInstance().getSDKProvider().getOtpAuthAccountService();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void rfc6238TestVectorsFromAnAccountsBase32Secret() throws Exception {
        for (int a = 0; a < ALGORITHMS.length; a++) {
            // The seed's ASCII bytes are Base32-encoded because the account holds its secret as
            // Base32 text, and the 30 s step and 8 digits match the vectors' parameters.
            OtpAccount account = account("rfc", ALGORITHMS[a], 30,
                    BaseEncoding.base32().encode(SEEDS[a].getBytes(StandardCharsets.US_ASCII)));
            OtpProvider provider = service.getOtpProvider(account);
            for (int t = 0; t < TIMES.length; t++) {
                // Converts seconds to the clock's milliseconds, so 59 s becomes 59000 ms, which
                // under a 30 s step falls in time step 1. The per-iteration local keeps the
                // lambda's capture effectively final.
                long millis = TIMES[t] * 1000;
                provider.setClock(() -> millis);
                // The seed is taken from the service for the account, not from SEEDS, so the
                // assertion also depends on the seed the service derives from the stored secret.
                assertEquals(ALGORITHMS[a] + " at " + TIMES[t], CODES[a][t],
                        provider.computeCurrentToken(service.getSeed(account)));
            }
        }
    }

    @Test
    public void removingOneOfTwoAccountsWithEqualDataRemovesTheOneWithItsId() throws Exception {
        // Both accounts share algorithm, step and secret and differ only by id, so the removal
        // below must go by id rather than by equal data. Each await blocks until its add
        // completes.
        service.addOtpAccount(account("first", "SHA1", 30, "JBSWY3DPEHPK3PXP")).await();
        service.addOtpAccount(account("second", "SHA1", 30, "JBSWY3DPEHPK3PXP")).await();

        service.removeOtpAccount("second").await();

        // Read after the removal has completed, so the list reflects it.
        List<OtpAccount> left = service.getOtpAccounts().await();
        assertEquals(1, left.size());
        assertEquals("first", left.get(0).getId());
    }

    @Test
    public void listenersGetTheNextPasscodeWhenTheShownOneExpires() throws Exception {
        // A one-second validity makes the shown code expire within the wait below.
        service.addOtpAccount(account("fast", "SHA1", 1, "JBSWY3DPEHPK3PXP")).await();
        List<DrateRiaProfile> heard = new ArrayList<>();
        // Only the first profile of each notification is kept.
        OnProfilesChangedListener listener = profiles -> heard.add(profiles.get(0));
        VeridiumMobileSDK.getInstance().addOnProfilesChangedListener(listener);
        List<DrateRiaProfile> shown = new ArrayList<>();
        // The failure branch does nothing, so a failure leaves shown empty, and the test then
        // fails when it reads shown's first element.
        VeridiumMobileSDK.getInstance().getProfiles(new Callback<List<DrateRiaProfile>>() {
            @Override
            public void onSuccess(List<DrateRiaProfile> profiles) {
                shown.add(profiles.get(0));
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        // Polls at most 100 times, about 50 ms each (roughly five seconds in all), idling the main
        // looper so posted work runs. The loop stops as soon as the listener has heard a change.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Removed before the assertions, so later expiries no longer add to heard.
        VeridiumMobileSDK.getInstance().removeOnProfilesChangedListener(listener);

        assertEquals("fast", shown.get(0).getId());
        // With validity 1, the shown code's window is 1000 ms from creation to end.
        assertEquals(1000, shown.get(0).getTotpEndingTs() - shown.get(0).getTotpCreatedTs());
        assertTrue(!heard.isEmpty());
        // The heard passcode's window starts no earlier than the shown one ended, so it is the
        // next code and not a repeat.
        assertTrue(heard.get(0).getTotpCreatedTs() >= shown.get(0).getTotpEndingTs());
        assertNotNull(heard.get(0).getTotpPin());
    }

    /**
     * Builds an eight-digit account, matching the 8-digit test codes; user and issuer are fixed
     * and the last three arguments are null.
     */
    private static OtpAccount account(String id, String algorithm, int validity, String secret) {
        return new OtpAccount(id, "alice@example.com", "Example", secret, algorithm, validity, 8, null, null, null);
    }
}
