package stubs.vface;

import android.content.Context;
import android.graphics.Bitmap;

import com.drateria.sdk.vface.IVFaceAccelerometer;
import com.drateria.sdk.vface.PlatformLoggerConnector;
import com.drateria.sdk.vface.ResponseCallbacks;
import com.drateria.sdk.vface.VFaceFragment;
import com.drateria.sdk.vface.VFaceIntegrationWrapper;
import com.drateria.sdk.vface.camera.IVFaceCamera;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the face engine, the native library vface_shared (not served; no binary is built or
 * loaded here). VFaceIntegrationWrapper and VFaceCameraIntegrationWrapper call this class where they
 * declared native methods. It works from the frames it is given:
 * <ul>
 * <li>licence: no licence key exists for the engine here, so checkLicence refuses every licence
 * (FailLicenceDecode) and nothing else answers until init passed; tests begin behind the check with
 * a test-scope shadow of checkLicence.</li>
 * <li>capture (enroll, authenticate): opens the registered camera at the preview size nearest VGA
 * and reads each NV21 frame's luminance. The face is the region that stands out from the frame's
 * border (the background); the fragment is told to look for a face, move closer or away, centre
 * it, hold still, or mend the light, and after {@value #STEADY_FRAMES} good frames in a row the face
 * becomes the template handed to the callbacks. No usable frame within {@value #TIMEOUT_MS} ms ends
 * with TIMEOUT, requestCancel with CANCEL; help and instructions hold the capture until the
 * fragment releases them. Liveness is not judged (its options are read by no one), nor is the
 * phone's posture (the accelerometer is not read).</li>
 * <li>template: "VFT1" and the inside of the face (the middle half of its region each way) scaled
 * to 32 x 32 grey levels, normalised to zero mean
 * and unit variance; a match score is the correlation of two templates, authorised from
 * {@value #MATCH_THRESHOLD}; no gallery adaptation (the updated gallery is empty).</li>
 * <li>errors: 1 when not initialised, 2 when no face with features is found; a debug data dump is
 * not made (a release build).</li>
 * </ul>
 */
public final class VFaceEngineStandIn {

    static final int STEADY_FRAMES = 3;
    static final long TIMEOUT_MS = 30000;
    static final float MATCH_THRESHOLD = 0.8f;

    private static final int SIDE = 32;
    private static final byte[] MAGIC = "VFT1".getBytes(StandardCharsets.US_ASCII);
    private static final int ERROR_NOT_INITTED = 1;
    private static final int ERROR_NO_FACE = 2;
    private static final Object CANCEL = new Object();
    private static final Object FATAL = new Object();

    private static volatile boolean sInitted;
    private static volatile PlatformLoggerConnector sLogger;
    private static volatile VFaceFragment sGui;
    private static volatile IVFaceCamera sCamera;
    private static volatile Capture sCapture;

    private VFaceEngineStandIn() {
    }

    /** The licence check: refuses every licence (no key to decode one). */
    static int checkLicence(String licence, Context context) {
        return VFaceIntegrationWrapper.InitResult.FailLicenceDecode.getCode();
    }

    public static int initNative(String licence, Context context) {
        if (sInitted) {
            return VFaceIntegrationWrapper.InitResult.SuccessAlreadyInitted.getCode();
        }
        int code = checkLicence(licence, context);
        sInitted = code >= 0;
        return code;
    }

    public static int shutdownNative() {
        if (!sInitted) {
            return VFaceIntegrationWrapper.ShutdownResult.Fail_TooManyShutdowns.getCode();
        }
        sInitted = false;
        return VFaceIntegrationWrapper.ShutdownResult.Success_Unloaded.getCode();
    }

    public static String version() {
        return "0.0.0-standin";
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isLoggingBuild() {
        return true;
    }

    public static void setDatadumpPath(String picturePath) {
        log(1, "datadump", "not a debug build, no data dump to " + picturePath);
    }

    public static void registerExternalLogger(PlatformLoggerConnector logger) {
        sLogger = logger;
    }

    public static void registerGui(VFaceFragment fragment) {
        sGui = fragment;
    }

    public static void registerCamera(IVFaceCamera camera) {
        sCamera = camera;
    }

    public static void registerAccelerometer(IVFaceAccelerometer accelerometer) {
    }

    public static VFaceIntegrationWrapper.MakeTemplateResult makeTemplate(Bitmap image, int wantedTemplateId) {
        if (!sInitted) {
            return new VFaceIntegrationWrapper.MakeTemplateResult(ERROR_NOT_INITTED);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] grey = grey(image);
        byte[] template = template(grey, w, findFace(grey, w, h));
        return template != null ? new VFaceIntegrationWrapper.MakeTemplateResult(template)
                : new VFaceIntegrationWrapper.MakeTemplateResult(ERROR_NO_FACE);
    }

    /**
     * The face box (x, y, width, height) and the measures read from the image's luminance on a 0 to
     * 100 scale; the measures it cannot judge are -1 (VFaceQuality.UNSUPPORTED).
     */
    public static VFaceIntegrationWrapper.QualityResult assessImageQuality(Bitmap image) {
        if (!sInitted) {
            return new VFaceIntegrationWrapper.QualityResult(ERROR_NOT_INITTED);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] grey = grey(image);
        int[] box = findFace(grey, w, h);
        int[] measures = new int[28];
        Arrays.fill(measures, -1);
        int min = 255, max = 0;
        long sum = 0, squares = 0;
        for (int v : grey) {
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
            squares += (long) v * v;
        }
        double mean = (double) sum / grey.length;
        measures[3] = (int) (mean * 100 / 255);
        measures[4] = (int) Math.min(100, Math.sqrt(squares / (double) grey.length - mean * mean) * 100 / 128);
        measures[7] = (max - min) * 100 / 255;
        measures[11] = box != null ? 100 : 0;
        measures[18] = box != null ? box[2] * 100 / w : 0;
        return new VFaceIntegrationWrapper.QualityResult(box != null ? box : new int[4], measures);
    }

    public static VFaceIntegrationWrapper.BioMatchRes bioMatch(byte[] gallery, byte[] probe) {
        if (!sInitted || !isTemplate(gallery) || !isTemplate(probe)) {
            return new VFaceIntegrationWrapper.BioMatchRes(false, sInitted ? ERROR_NO_FACE : ERROR_NOT_INITTED, 0, new byte[0]);
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = MAGIC.length; i < gallery.length; i++) {
            ab += gallery[i] * probe[i];
            aa += gallery[i] * gallery[i];
            bb += probe[i] * probe[i];
        }
        float score = (float) (ab / Math.sqrt(aa * bb));
        log(2, "match", "score " + score);
        return new VFaceIntegrationWrapper.BioMatchRes(score >= MATCH_THRESHOLD, 0, score, new byte[0]);
    }

    public static void enroll(String options, ResponseCallbacks callbacks) {
        start("enrol", callbacks);
    }

    public static void authenticate(String options, ResponseCallbacks callbacks) {
        start("authenticate", callbacks);
    }

    public static void requestCancel() {
        post(CANCEL);
    }

    public static void requestHelp() {
        post(VFaceFragment.blockingUserInstruction.DISPLAY_HELP);
    }

    public static void requestInstructions() {
        post(VFaceFragment.blockingUserInstruction.DISPLAY_INSTRUCTIONS);
    }

    public static void handledBlockingUIInstructionWithAction(int action) {
        post(action == VFaceFragment.blockingUserAction.CANCEL.getCode() ? CANCEL : VFaceFragment.blockingUserAction.NEXT);
    }

    /** A preview frame (encoding 0: NV21); dropped while two wait or no capture runs. */
    public static void processPreviewFrame(byte[] input, int encoding) {
        Capture capture = sCapture;
        if (capture != null && capture.pendingFrames.get() < 2) {
            capture.pendingFrames.incrementAndGet();
            capture.events.add(input.clone());
        }
    }

    /** The camera failed: the capture ends with an error. */
    public static void fatalError() {
        post(FATAL);
    }

    private static void post(Object event) {
        Capture capture = sCapture;
        if (capture != null) {
            capture.events.add(event);
        }
    }

    private static void log(int level, String tag, String message) {
        PlatformLoggerConnector logger = sLogger;
        if (logger != null) {
            logger.logString(level, tag, message);
        }
    }

    private static void start(String what, ResponseCallbacks callbacks) {
        if (!sInitted) {
            callbacks.onFailure(ResponseCallbacks.FailureCallbackReason.BAD_CONFIG.getCode());
            return;
        }
        Capture capture = new Capture(callbacks, sCamera, sGui);
        sCapture = capture;
        log(2, what, "capture started");
        new Thread(capture::run, "vface-standin-" + what).start();
    }

    /** One capture: the camera's frames and the fragment's requests, in order, on its own thread. */
    private static final class Capture {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final AtomicInteger pendingFrames = new AtomicInteger();
        final ResponseCallbacks callbacks;
        final IVFaceCamera camera;
        final VFaceFragment gui;
        int width;
        int height;

        Capture(ResponseCallbacks callbacks, IVFaceCamera camera, VFaceFragment gui) {
            this.callbacks = callbacks;
            this.camera = camera;
            this.gui = gui;
        }

        void run() {
            camera.openCamera();
            int[] sizes = camera.getResolutionList();
            for (int i = 0; i + 1 < sizes.length; i += 2) {
                if (width == 0 || Math.abs(sizes[i] * sizes[i + 1] - 640 * 480) < Math.abs(width * height - 640 * 480)) {
                    width = sizes[i];
                    height = sizes[i + 1];
                }
            }
            camera.setResolution(width, height);
            camera.completeInit();
            camera.startPreviewFrames();
            gui.handleUIInstruction(VFaceFragment.uiInstruction.VFaceInstructionNoFace.getCode());

            int[] previous = null;
            int steady = 0;
            int shown = VFaceFragment.uiInstruction.VFaceInstructionNoFace.getCode();
            while (true) {
                Object event;
                try {
                    event = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    event = CANCEL;
                }
                if (event == null) {
                    end(ResponseCallbacks.FailureCallbackReason.TIMEOUT, null);
                    return;
                } else if (event == CANCEL) {
                    end(ResponseCallbacks.FailureCallbackReason.CANCEL, null);
                    return;
                } else if (event == FATAL) {
                    end(ResponseCallbacks.FailureCallbackReason.EXCEPTON, null);
                    return;
                } else if (event instanceof VFaceFragment.blockingUserInstruction) {
                    gui.handleBlockingUIInstruction(((VFaceFragment.blockingUserInstruction) event).getCode());
                    steady = 0;
                    if (!awaitRelease()) {
                        end(ResponseCallbacks.FailureCallbackReason.CANCEL, null);
                        return;
                    }
                } else if (event instanceof byte[]) {
                    pendingFrames.decrementAndGet();
                    byte[] frame = (byte[]) event;
                    if (frame.length < width * height) {
                        continue;
                    }
                    int[] grey = new int[width * height];
                    for (int i = 0; i < grey.length; i++) {
                        grey[i] = frame[i] & 0xff;
                    }
                    int[] box = findFace(grey, width, height);
                    byte[] template = box != null ? template(grey, width, box) : null;
                    int instruction = template == null
                            ? VFaceFragment.uiInstruction.VFaceInstructionNoFace.getCode()
                            : instruction(grey, box, previous);
                    previous = box;
                    steady = instruction == VFaceFragment.uiInstruction.VFaceInstructionBlank.getCode() ? steady + 1 : 0;
                    if (steady >= STEADY_FRAMES) {
                        gui.handleUIInstruction(VFaceFragment.uiInstruction.VFaceInstructionProcessing.getCode());
                        gui.processingStarted();
                        gui.processingFinished();
                        end(null, template);
                        return;
                    }
                    if (instruction != shown) {
                        gui.handleUIInstruction(instruction);
                        shown = instruction;
                    }
                }
            }
        }

        /** Waits for the fragment's answer to a blocking instruction: false for cancel. */
        private boolean awaitRelease() {
            while (true) {
                Object event;
                try {
                    event = events.take();
                } catch (InterruptedException e) {
                    return false;
                }
                if (event instanceof byte[]) {
                    pendingFrames.decrementAndGet();
                } else if (event == CANCEL || event == FATAL) {
                    return false;
                } else if (event == VFaceFragment.blockingUserAction.NEXT) {
                    return true;
                }
            }
        }

        /** What the user must change on this frame, or Blank when the face is good. */
        private int instruction(int[] grey, int[] box, int[] previous) {
            long sum = 0;
            for (int y = box[1]; y < box[1] + box[3]; y++) {
                for (int x = box[0]; x < box[0] + box[2]; x++) {
                    sum += grey[y * width + x];
                }
            }
            long mean = sum / ((long) box[2] * box[3]);
            int cx = box[0] + box[2] / 2;
            int cy = box[1] + box[3] / 2;
            VFaceFragment.uiInstruction instruction = VFaceFragment.uiInstruction.VFaceInstructionBlank;
            if (mean < 50) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionNeedBrighter;
            } else if (mean > 205) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionNeedDarker;
            } else if (box[2] < width / 4) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveCloser;
            } else if (box[2] > width * 9 / 10 || box[3] > height * 9 / 10) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveAway;
            } else if (cx < width * 3 / 10) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveRight;
            } else if (cx > width * 7 / 10) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveLeft;
            } else if (cy < height * 3 / 10) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveDown;
            } else if (cy > height * 7 / 10) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionMoveUp;
            } else if (previous != null && (Math.abs(cx - previous[0] - previous[2] / 2) > width / 20
                    || Math.abs(cy - previous[1] - previous[3] / 2) > height / 20)) {
                instruction = VFaceFragment.uiInstruction.VFaceInstructionNeedSteady;
            }
            return instruction.getCode();
        }

        /** Stops the camera and hands the template, or the failure, to the callbacks. */
        private void end(ResponseCallbacks.FailureCallbackReason failure, byte[] template) {
            sCapture = null;
            camera.stopPreviewFrames();
            camera.closeCamera();
            log(2, "capture", failure != null ? failure.toString() : "template made");
            if (failure != null) {
                callbacks.onFailure(failure.getCode());
            } else {
                callbacks.onSuccess(template);
            }
        }
    }

    private static int[] grey(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
        }
        return pixels;
    }

    /**
     * The face: the box (x, y, width, height) of the pixels that differ from the mean of the
     * frame's border by more than 32 grey levels, or null when they are under 1% of the frame.
     */
    private static int[] findFace(int[] grey, int w, int h) {
        long border = 0;
        for (int x = 0; x < w; x++) {
            border += grey[x] + grey[(h - 1) * w + x];
        }
        for (int y = 0; y < h; y++) {
            border += grey[y * w] + grey[y * w + w - 1];
        }
        long background = border / (2L * (w + h));
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(grey[y * w + x] - background) > 32) {
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (count * 100L < (long) w * h) {
            return null;
        }
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /**
     * The face's template: the middle half of the box each way (inside an oval face, so neither its
     * outline nor the background counts) averaged to 32 x 32 cells, normalised to zero mean and unit
     * variance (32 steps a unit), after the magic; null for a face without features.
     */
    private static byte[] template(int[] grey, int w, int[] box) {
        if (box == null || box[2] < 2 * SIDE || box[3] < 2 * SIDE) {
            return null;
        }
        double[] cells = new double[SIDE * SIDE];
        for (int cy = 0; cy < SIDE; cy++) {
            for (int cx = 0; cx < SIDE; cx++) {
                int x0 = box[0] + box[2] / 4 + cx * box[2] / (2 * SIDE), x1 = box[0] + box[2] / 4 + (cx + 1) * box[2] / (2 * SIDE);
                int y0 = box[1] + box[3] / 4 + cy * box[3] / (2 * SIDE), y1 = box[1] + box[3] / 4 + (cy + 1) * box[3] / (2 * SIDE);
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += grey[y * w + x];
                    }
                }
                cells[cy * SIDE + cx] = (double) sum / ((x1 - x0) * (y1 - y0));
            }
        }
        double mean = 0, variance = 0;
        for (double c : cells) {
            mean += c / cells.length;
        }
        for (double c : cells) {
            variance += (c - mean) * (c - mean) / cells.length;
        }
        if (variance < 16) {
            return null;
        }
        byte[] template = new byte[MAGIC.length + cells.length];
        System.arraycopy(MAGIC, 0, template, 0, MAGIC.length);
        for (int i = 0; i < cells.length; i++) {
            template[MAGIC.length + i] = (byte) Math.max(-127, Math.min(127, Math.round((cells[i] - mean) / Math.sqrt(variance) * 32)));
        }
        return template;
    }

    private static boolean isTemplate(byte[] template) {
        if (template == null || template.length != MAGIC.length + SIDE * SIDE) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (template[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }
}
