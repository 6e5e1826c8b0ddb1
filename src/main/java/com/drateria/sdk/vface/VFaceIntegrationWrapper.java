/*
 * Static gateway between the SDK and the face engine: every public static method forwards to
 * VFaceEngineStandIn, and init and shutdown turn the returned int into an enum. Callers initialise
 * with init, register the fragment, camera, accelerometer and logger, then run enroll or
 * authenticate with callbacks. The engine reaches the UI through the registered VFaceFragment. The
 * fragment's user requests come back through requestCancel, requestHelp, requestInstructions and
 * handledBlockingUIInstructionWithAction. The nested result classes are plain holders whose fields
 * stay public and mutable.
 */
package com.drateria.sdk.vface;

import android.content.Context;
import android.graphics.Bitmap;

import com.drateria.sdk.vface.camera.IVFaceCamera;

import stubs.vface.VFaceEngineStandIn;

public class VFaceIntegrationWrapper {
    /**
     * Negative codes are failures and codes of zero or above are successes; VFaceLoader accepts
     * only the three non-negative values. An engine code not listed here resolves to null.
     */
    public enum InitResult {
        FailInitThrewException(-8),
        FailLibraryInconsistentState(-7),
        FailDeviceFingerprint(-6),
        FailLicenceDecode(-5),
        FailLicenceExpired(-4),
        FailLicenceVersionMissmatch(-3),
        FailLicenceBiometricDisabled(-2),
        FailUnspecified(-1),
        Success(0),
        SuccessWithGrace(1),
        SuccessAlreadyInitted(2);
        private int code;

        InitResult(int code) {
            this.code = code;
        }
        public static InitResult resolve(int code){
            for(InitResult r : values()){
               if(r.code==code){
                   return r;
               }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * Codes 0 and 1 are successes and -127 and -126 are failures; any other engine code resolves
     * to null.
     */
    public enum ShutdownResult {
        Success_Unloaded(0),
        Success_StillLoaded(1),
        Fail_TooManyShutdowns(-127),
        Fail_LibraryInconsistentState(-126);
        private int code;

        ShutdownResult(int code) {
            this.code = code;
        }
        public static ShutdownResult resolve(int code){
            for(ShutdownResult r : values()){
                if(r.code==code){
                    return r;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * Returns null rather than throwing when the engine gives a code that InitResult does not
     * list.
     */
    public static InitResult init(String licence,Context context) {
        return InitResult.resolve(initNative(licence,context));
    }
    private static int initNative(String licence,Context context) { return VFaceEngineStandIn.initNative(licence, context); }
    public static ShutdownResult shutdown() {
        return ShutdownResult.resolve(shutdownNative());
    }
    /**
     * Match outcome holding the authorization flag, error number, score and the gallery buffer
     * from the engine, each stored as passed in.
     */
    public static class BioMatchRes{
        public BioMatchRes(boolean authorized,int error_no,float score,byte [] updatedGallery){
            this.authorized=authorized;
            this.error_no=error_no;
            this.score=score;
            this.updatedGallery=updatedGallery;
        }
        public boolean authorized;
        public int error_no;
        public float score;
        public byte [] updatedGallery;
    }
    /**
     * The template constructor sets error_code to 0, and the error constructor sets template to
     * null. Callers can therefore test either field to tell which case they hold.
     */
    public static class MakeTemplateResult{
        public MakeTemplateResult(byte[] template){
            this.template=template;
            this.error_code=0;
        }
        public MakeTemplateResult(int errorCode){
            this.error_code=errorCode;
            this.template=null;
        }
        public int error_code;
        public byte[] template;
    }
    /**
     * Same pattern as MakeTemplateResult: success sets error_code to 0, and the error constructor
     * leaves face_box and measures null.
     */
    public static class QualityResult{
        public QualityResult(int[] faceBox,int[] measures){
            this.face_box=faceBox;
            this.measures=measures;
            this.error_code=0;
        }
        public QualityResult(int errorCode){
            this.error_code=errorCode;
            this.face_box=null;
            this.measures=null;
        }
        public int error_code;
        public int[] face_box;
        public int[] measures;
    }
    public static void registerExternalLogger(PlatformLoggerConnector v) { VFaceEngineStandIn.registerExternalLogger(v); }
    public static boolean isDebugBuild() { return VFaceEngineStandIn.isDebugBuild(); }
    public static boolean isLoggingBuild() { return VFaceEngineStandIn.isLoggingBuild(); }
    public static MakeTemplateResult makeTemplate(Bitmap image, int wanted_template_id) { return VFaceEngineStandIn.makeTemplate(image, wanted_template_id); }
    public static QualityResult assessImageQuality(Bitmap image) { return VFaceEngineStandIn.assessImageQuality(image); }
    public static void setDatadumpPath(String picturePath) { VFaceEngineStandIn.setDatadumpPath(picturePath); }
    public static String version() { return VFaceEngineStandIn.version(); }
    public static BioMatchRes bioMatch(byte [] gallery,byte []probe) { return VFaceEngineStandIn.bioMatch(gallery, probe); }
    private static int shutdownNative() { return VFaceEngineStandIn.shutdownNative(); }
    // The native library vface_shared is not loaded: its stand-in is stubs.vface.VFaceEngineStandIn.

    public static void registerGui(VFaceFragment fragment) { VFaceEngineStandIn.registerGui(fragment); }
    public static void registerCamera(IVFaceCamera camera) { VFaceEngineStandIn.registerCamera(camera); }
    public static void registerAccelerometer(IVFaceAccelerometer accelerometer) { VFaceEngineStandIn.registerAccelerometer(accelerometer); }
    public static void handledBlockingUIInstructionWithAction(int action) { VFaceEngineStandIn.handledBlockingUIInstructionWithAction(action); }
    public static void requestCancel() { VFaceEngineStandIn.requestCancel(); }
    public static void requestInstructions() { VFaceEngineStandIn.requestInstructions(); }
    public static void requestHelp() { VFaceEngineStandIn.requestHelp(); }
    /**
     * Connects the engine's logging to a new PlatformLoggerConnector by way of
     * registerExternalLogger.
     */
    public static void registerPlatformLogger(){
        registerExternalLogger(new PlatformLoggerConnector());
    }
    /**
     * Passes the data dump path and callbacks to the engine, which reports the enrolment outcome
     * through those callbacks; authenticate below works the same way.
     */
    public static void enroll(String datadumpPath, ResponseCallbacks callbacks) { VFaceEngineStandIn.enroll(datadumpPath, callbacks); }
    public static void authenticate(String datadumpPath, ResponseCallbacks callbacks) { VFaceEngineStandIn.authenticate(datadumpPath, callbacks); }

}
