package stubs.fourf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.fourf.FourFIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.FourFUIInterface.FourFFinishReason;
import com.drateria.sdk.fourf.FourFUIInterface.blockingUIInstruction;
import com.drateria.sdk.fourf.FourFUIInterface.captureMode;
import com.drateria.sdk.fourf.FourFUIInterface.printToCapture;
import com.drateria.sdk.fourf.FourFUIInterface.uiInstruction;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.fourf.camera.ImagePlane;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native four-finger engine (a vendor library that is not served; no binary is
 * built or loaded here). Plain Java, so it runs on x86 and Arm. It answers the calls the FourF
 * wrappers make and works from the frames the camera sends:
 * <ul>
 * <li>finger regions: in a preview frame's luma, the runs of columns lit brighter than the
 * background; four runs make a hand, and their span and place give the screen's instruction
 * (move closer/away, left/right, up/down, hold fingers apart/together, or take the picture);</li>
 * <li>a template: the hand captured (left/right) and, for each of the four finger regions, a
 * 16x48 grey image cut from the still picture (JPEG);</li>
 * <li>a match: a mean correlation of the four finger images of at least {@link #MATCH_THRESHOLD}
 * (an authentication capture offers no hand switch, so the hands are not compared).</li>
 * </ul>
 * No 4F licence can be verified here, so {@link #initLicence} refuses every licence; tests begin
 * behind it with a test-scope shadow.
 */
public final class FourFEngineStandIn {

    private static final float MATCH_THRESHOLD = 0.8f;

    private static final int LUMA_THRESHOLD = 96;
    private static final int CROP_WIDTH = 16;
    private static final int CROP_HEIGHT = 48;
    private static final RectF HAND_ROI = new RectF(0.2f, 0.25f, 0.8f, 0.75f);

    private static FourFUIInterface gui;
    private static IFourFCamera camera;
    private static FourFIntegrationWrapper.ResponseCallbacks callbacks;
    private static boolean capturing;
    private static boolean blocked;
    private static boolean pictureRequested;
    private static boolean forceCapture;
    private static boolean handSelectable;
    private static printToCapture target = printToCapture.HAND_LEFT;
    private static int previewWidth;
    private static int previewHeight;
    private static RectF[] pictureRois;

    private FourFEngineStandIn() {
    }

    /**
     * The engine's licence check: no 4F licence can be verified here, so every licence is refused
     * (FailLicenceDecode).
     */
    public static int initLicence(String licence) {
        return FourFIntegrationWrapper.InitResult.FailLicenceDecode.getCode();
    }

    public static String version() {
        return "4F engine stand-in 1.0";
    }

    public static void registerGui(FourFUIInterface fourFGui) {
        gui = fourFGui;
    }

    public static void registerCamera(IFourFCamera fourFCamera) {
        camera = fourFCamera;
    }

    /**
     * Opens the registered camera (largest preview up to 1280 wide, largest still), configures the
     * screen for the left hand and waits for frames.
     */
    public static synchronized void capture(boolean enroll, boolean selectHand, FourFIntegrationWrapper.ResponseCallbacks cb) {
        callbacks = cb;
        handSelectable = selectHand;
        target = printToCapture.HAND_LEFT;
        blocked = false;
        pictureRequested = false;
        forceCapture = false;
        capturing = true;
        camera.openCamera();
        int[] preview = pick(camera.getPreviewResolutionList(), 1280);
        int[] full = pick(camera.getFullResolutionList(), Integer.MAX_VALUE);
        if (preview == null || full == null) {
            end(FourFFinishReason.ERROR, null);
            return;
        }
        previewWidth = preview[0];
        previewHeight = preview[1];
        camera.setPreviewResolution(previewWidth, previewHeight);
        camera.setFullResolution(full[0], full[1]);
        camera.completeInit();
        camera.startPreviewFrames();
        ui(() -> gui.configureUI(captureMode.Hand, target, HAND_ROI, handSelectable));
    }

    /** The largest width, height pair whose width is at most maxWidth; null when there is none. */
    private static int[] pick(int[] sizes, int maxWidth) {
        int[] best = null;
        for (int i = 0; i + 1 < sizes.length; i += 2) {
            if (sizes[i] <= maxWidth && (best == null || sizes[i] * sizes[i + 1] > best[0] * best[1])) {
                best = new int[]{sizes[i], sizes[i + 1]};
            }
        }
        return best;
    }

    public static synchronized boolean bioMatch(byte[] gallery, byte[] probe) {
        if (gallery == null || probe == null || gallery.length != probe.length) {
            return false;
        }
        int crop = CROP_WIDTH * CROP_HEIGHT;
        float sum = 0;
        for (int finger = 0; finger < 4; finger++) {
            sum += correlation(gallery, probe, 1 + finger * crop, crop);
        }
        return sum / 4 >= MATCH_THRESHOLD;
    }

    private static float correlation(byte[] a, byte[] b, int offset, int length) {
        double meanA = 0, meanB = 0;
        for (int i = offset; i < offset + length; i++) {
            meanA += a[i] & 0xff;
            meanB += b[i] & 0xff;
        }
        meanA /= length;
        meanB /= length;
        double ab = 0, aa = 0, bb = 0;
        for (int i = offset; i < offset + length; i++) {
            double da = (a[i] & 0xff) - meanA;
            double db = (b[i] & 0xff) - meanB;
            ab += da * db;
            aa += da * da;
            bb += db * db;
        }
        return aa == 0 || bb == 0 ? 0 : (float) (ab / Math.sqrt(aa * bb));
    }

    // ---- the screen's requests (FourFUIIntegrationWrapper) ----

    public static synchronized void handledBlockingUIInstruction(FourFUIInterface.UserAction action) {
        blocked = false;
        if (action == FourFUIInterface.UserAction.CANCEL) {
            end(FourFFinishReason.CANCEL, null);
        }
    }

    public static synchronized void requestForceCapture() {
        forceCapture = true;
    }

    /** Switches the hand to capture between left and right and configures the screen for it. */
    public static synchronized void requestSwitchHand() {
        if (!capturing) {
            return;
        }
        target = target == printToCapture.HAND_LEFT ? printToCapture.HAND_RIGHT : printToCapture.HAND_LEFT;
        ui(() -> gui.configureUI(captureMode.Hand, target, HAND_ROI, handSelectable));
    }

    public static synchronized void requestCancel() {
        end(FourFFinishReason.CANCEL, null);
    }

    public static synchronized void requestHelp() {
        block(blockingUIInstruction.DISPLAY_HELP);
    }

    public static synchronized void requestInstructions() {
        block(blockingUIInstruction.DISPLAY_INSTRUCTIONS);
    }

    private static void block(blockingUIInstruction instruction) {
        if (capturing) {
            blocked = true;
            ui(() -> gui.handleBlockingUIInstruction(instruction));
        }
    }

    // ---- the camera's frames (FourFCameraIntegrationWrapper) ----

    public static synchronized void fatalError() {
        end(FourFFinishReason.ERROR, null);
    }

    /** A camera1 preview frame, NV21: its first width x height bytes are the luma. */
    public static synchronized void processPreviewFrame(byte[] frame) {
        processLuma(frame, 1, previewWidth);
    }

    public static synchronized void processCamera2PreviewFrame(ImagePlane[] planes, float focus_cm) {
        processLuma(planes[0].data, planes[0].pixelStride, planes[0].rowStride);
    }

    public static synchronized void processCamera2FocusSweepFrame(ImagePlane[] planes, float focus_cm) {
        processLuma(planes[0].data, planes[0].pixelStride, planes[0].rowStride);
    }

    /** The still asked for after a frame that held the hand: its template ends the capture. */
    public static synchronized void sendFullFrame(byte[] jpeg, float focus_cm) {
        if (!capturing || !pictureRequested) {
            return;
        }
        pictureRequested = false;
        ui(() -> {
            gui.onTakePictureStop();
            gui.onProcessingStart();
        });
        Bitmap still = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        byte[] template = still == null ? null : template(still, pictureRois);
        ui(() -> gui.onProcessingStop());
        if (template == null) {
            ui(() -> gui.onImageRejection());
            return;
        }
        ui(() -> gui.onImageAcceptance());
        end(null, template);
    }

    private static void processLuma(byte[] luma, int pixelStride, int rowStride) {
        if (!capturing || blocked || pictureRequested || luma == null
                || luma.length < (previewHeight - 1) * rowStride + previewWidth * pixelStride) {
            return;
        }
        int w = previewWidth, h = previewHeight;
        // columns lit in more than an eighth of the rows belong to a finger
        boolean[] lit = new boolean[w];
        for (int x = 0; x < w; x++) {
            int count = 0;
            for (int y = 0; y < h; y++) {
                if ((luma[y * rowStride + x * pixelStride] & 0xff) > LUMA_THRESHOLD) {
                    count++;
                }
            }
            lit[x] = count > h / 8;
        }
        List<RectF> fingers = new ArrayList<>();
        for (int x = 0; x < w; ) {
            if (!lit[x]) {
                x++;
                continue;
            }
            int start = x;
            while (x < w && lit[x]) {
                x++;
            }
            if (x - start >= w / 50) {
                int middle = (start + x) / 2, top = -1, bottom = -1;
                for (int y = 0; y < h; y++) {
                    if ((luma[y * rowStride + middle * pixelStride] & 0xff) > LUMA_THRESHOLD) {
                        if (top < 0) {
                            top = y;
                        }
                        bottom = y + 1;
                    }
                }
                fingers.add(new RectF((float) start / w, (float) top / h, (float) x / w, (float) bottom / h));
            }
        }
        final uiInstruction instruction = instruction(fingers);
        if (fingers.size() == 4) {
            final RectF[] rois = fingers.toArray(new RectF[4]);
            final float span = rois[3].right - rois[0].left;
            ui(() -> gui.displayRealTimeInformation(rois, (0.6f - span) * 10));
        }
        ui(() -> gui.handleUIInstruction(instruction));
        if (instruction == uiInstruction.Yes || (forceCapture && !fingers.isEmpty())) {
            forceCapture = false;
            pictureRois = fingers.toArray(new RectF[0]);
            pictureRequested = true;
            ui(() -> gui.onTakePictureStart());
            camera.takePicture();
        }
    }

    /** What the user must do for the regions found to make a hand in the target area. */
    private static uiInstruction instruction(List<RectF> fingers) {
        if (fingers.size() == 1 && fingers.get(0).width() > 0.25f) {
            return uiInstruction.FingersHoldApart;
        }
        if (fingers.size() != 4) {
            return uiInstruction.InvalidROIS;
        }
        float left = fingers.get(0).left, right = fingers.get(3).right;
        float top = 1, bottom = 0, widths = 0, widestGap = 0;
        for (int i = 0; i < 4; i++) {
            RectF finger = fingers.get(i);
            top = Math.min(top, finger.top);
            bottom = Math.max(bottom, finger.bottom);
            widths += finger.width();
            if (i > 0) {
                widestGap = Math.max(widestGap, finger.left - fingers.get(i - 1).right);
            }
        }
        float span = right - left;
        if (span < 0.35f) {
            return uiInstruction.RoiTooSmall;
        }
        if (span > 0.9f) {
            return uiInstruction.RoiTooBig;
        }
        if (widestGap > 2 * widths / 4) {
            return uiInstruction.FingersTooFarApart;
        }
        float centreX = (left + right) / 2, centreY = (top + bottom) / 2;
        if (centreX < 0.35f) {
            return uiInstruction.FingersFarLeft;
        }
        if (centreX > 0.65f) {
            return uiInstruction.FingersFarRight;
        }
        if (centreY < 0.35f) {
            return uiInstruction.FingersHigh;
        }
        if (centreY > 0.65f) {
            return uiInstruction.FingersLow;
        }
        return uiInstruction.Yes;
    }

    /**
     * The hand (0 left, 1 right), then each finger region of the still as a CROP_WIDTH x
     * CROP_HEIGHT grey image; null unless four regions were found.
     */
    private static byte[] template(Bitmap still, RectF[] rois) {
        if (rois == null || rois.length != 4) {
            return null;
        }
        int crop = CROP_WIDTH * CROP_HEIGHT;
        byte[] template = new byte[1 + 4 * crop];
        template[0] = (byte) (target.isLeftHand() ? 0 : 1);
        int w = still.getWidth(), h = still.getHeight();
        for (int finger = 0; finger < 4; finger++) {
            RectF roi = rois[finger];
            for (int cy = 0; cy < CROP_HEIGHT; cy++) {
                for (int cx = 0; cx < CROP_WIDTH; cx++) {
                    int x = Math.min(w - 1, (int) ((roi.left + roi.width() * (cx + 0.5f) / CROP_WIDTH) * w));
                    int y = Math.min(h - 1, (int) ((roi.top + roi.height() * (cy + 0.5f) / CROP_HEIGHT) * h));
                    int pixel = still.getPixel(x, y);
                    int grey = (((pixel >> 16) & 0xff) * 3 + ((pixel >> 8) & 0xff) * 6 + (pixel & 0xff)) / 10;
                    template[1 + finger * crop + cy * CROP_WIDTH + cx] = (byte) grey;
                }
            }
        }
        return template;
    }

    /** Ends the capture: closes the camera and reports the template, or why it ended. */
    private static void end(FourFFinishReason reason, byte[] template) {
        if (!capturing) {
            return;
        }
        capturing = false;
        blocked = false;
        pictureRequested = false;
        camera.stopPreviewFrames();
        camera.closeCamera();
        FourFIntegrationWrapper.ResponseCallbacks cb = callbacks;
        callbacks = null;
        if (template != null) {
            cb.onSuccess(template);
        } else {
            cb.onFailure(reason);
        }
    }

    /** Screen calls run on the main thread, as the screen's views need. */
    private static void ui(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
