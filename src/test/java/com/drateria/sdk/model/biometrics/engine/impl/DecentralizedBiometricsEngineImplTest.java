/*
 * Drives a DecentralizedBiometricsEngineImpl end to end over one ModularBiometricProcessor.
 * Identity detector and digest steps make each captured sample its own template. One test method
 * first enrols through PersistEnrollmentHandler, which writes to the shared storage field. It then
 * authenticates twice through AuthenticationHandler, whose matcher reads that same storage, so
 * enrolment has to come first. run turns whichever listener callback fires into a string and idles
 * the main looper until one does.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.processing.handling.impl.AuthenticationHandler;
import com.drateria.sdk.model.biometrics.engine.processing.handling.impl.PersistEnrollmentHandler;
import com.drateria.sdk.model.biometrics.engine.processing.matching.LocalBiometricMatcher;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.biometrics.persistence.impl.TemplateProviderFromTemplateStorage;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.BiometricsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

/**
 * The engine runs a processor over a sampler's samples: a template enrolled through it is kept in
 * the template storage, and LocalBiometricMatcher then matches the same template and refuses
 * another one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecentralizedBiometricsEngineImplTest {

    /**
     * "FINGER" is the same name the processor is built with in run, and the templates live in
     * memory for the life of this test instance.
     */
    private final BytesTemplatesStorage storage = new BytesTemplatesStorage("FINGER", new InMemoryKVStore());

    /** Matches when a stored template equals the captured one. */
    private final LocalBiometricMatcher matcher = new LocalBiometricMatcher(new TemplateProviderFromTemplateStorage(storage)) {
        // A match is a byte-for-byte equality between any stored template and the result's first
        // output. For example, stored {1,2,3} matches a capture of {1,2,3} and returns false for
        // {9,9,9}.
        @Override
        public boolean matchBiometrics(byte[][] storedTemplates, BiometricsResult<?> result) {
            for (byte[] stored : storedTemplates) {
                if (Arrays.equals(stored, result.getOutput(0))) {
                    return true;
                }
            }
            return false;
        }
    };

    @Test
    public void enrolledTemplateIsMatchedAndAnotherIsNot() throws Exception {
        // Enrolment completes and leaves exactly one stored template, the sample itself.
        assertEquals("complete", run(new byte[]{1, 2, 3}, new PersistEnrollmentHandler<byte[]>(storage)));
        assertArrayEquals(new byte[][]{{1, 2, 3}}, storage.restore());

        // The same bytes complete. Different bytes end in onFailure, and the test expects code 213
        // from it.
        assertEquals("complete", run(new byte[]{1, 2, 3}, new AuthenticationHandler<byte[]>(matcher)));
        assertEquals("failure 213", run(new byte[]{9, 9, 9}, new AuthenticationHandler<byte[]>(matcher)));
    }

    /** One engine run over a sampler that gives the sample; its template is the sample itself. */
    private static String run(final byte[] sample, IBiometricResultHandler<byte[]> handler) throws Exception {
        ModularBiometricProcessor<byte[], byte[]> processor = new ModularBiometricProcessor<>("FINGER", 5000, 1, 3, false);
        // Passing the input through unchanged in both steps makes the template equal to the raw
        // sample, so the matcher compares against exactly what was enrolled.
        processor.setSubjectDetector(input -> input);
        processor.setSampleDigest(input -> input);
        processor.setResultHandler(handler);
        // A one-element array lets the anonymous listener write the outcome. It stays null if no
        // callback fires, and a later callback overwrites an earlier one.
        final String[] outcome = new String[1];
        DecentralizedBiometricsEngineImpl<byte[], byte[]> engine = new DecentralizedBiometricsEngineImpl<>();
        engine.addProcessors(processor);
        // The supplier builds a fresh Sampler for this start, carrying the given sample.
        engine.start(() -> new Sampler(sample), new IBiometricsEngineListener<byte[]>() {
            @Override
            public void onSamplingReady(ICallback callBack) {
                // This proceeds at once, as if the user were ready, so sampling starts without any
                // input.
                callBack.call();
            }

            @Override
            public void onComplete(Map<String, BiometricsResult<byte[]>> results) {
                outcome[0] = "complete";
            }

            @Override
            public void onFailure(int code, String message) {
                outcome[0] = "failure " + code;
            }

            @Override
            public void onError(int code, String message) {
                outcome[0] = "error " + code;
            }

            @Override
            public void onTimeout() {
                outcome[0] = "timeout";
            }

            @Override
            public void onCancelled() {
                outcome[0] = "cancelled";
            }
        });
        // The engine answers through the main looper, so it is idled up to 100 times with 20 ms
        // pauses, about 2 s in all. If nothing arrives, null is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome[0];
    }

    /** A sensor that answers every request, basic or detailed, with the same sample. */
    private static final class Sampler implements IBiometricSampler<byte[], byte[]>, ISamplingMessageListener {

        private final byte[] mSample;

        Sampler(byte[] sample) {
            mSample = sample;
        }

        /**
         * The sampler holds nothing to set up or release, so init and uninit are empty.
         */
        @Override
        public void init(ISamplerErrorListener errorListener) {
        }

        @Override
        public void uninit() {
        }

        @Override
        public void startSampling(ISamplingReadyListener<byte[]> listener) {
            // Basic sampling hands the stored sample straight to the processor.
            listener.onSamplingReady(available -> available.onSampleAvailable(mSample));
        }

        @Override
        public void startDetailedSampling(IDetailedSamplingReadyListener<byte[], byte[]> listener) {
            // Detailed sampling passes back the subject it is given as the sample, so the
            // detector's output is what gets sampled.
            listener.onSamplingReady((subject, available) -> available.onSampleAvailable(subject));
        }
    }
}
