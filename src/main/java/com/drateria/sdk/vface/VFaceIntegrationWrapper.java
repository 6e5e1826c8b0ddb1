package com.drateria.sdk.vface;

import android.content.Context;
import android.graphics.Bitmap;

import com.drateria.sdk.vface.camera.IVFaceCamera;

public class VFaceIntegrationWrapper {
    /**
     * Native init status codes. Negative values are failures, zero and above are successes.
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
        /**
         * Returns null for a code with no constant; VFaceLoader switches on the result, so null
         * there throws NullPointerException.
         */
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
     * Maps the native int to an InitResult, which may be null for an unlisted code.
     */
    public static InitResult init(String licence,Context context) {
        return InitResult.resolve(initNative(licence,context));
    }
    private static native int initNative(String licence,Context context);
    public static ShutdownResult shutdown() {
        return ShutdownResult.resolve(shutdownNative());
    }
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
     * Either template is set with error_code 0, or error_code is set with template null.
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
     * On error, face_box and measures are null, so check error_code first.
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
    public static native void registerExternalLogger(PlatformLoggerConnector v);
    public static native boolean isDebugBuild();
    public static native boolean isLoggingBuild();
    public static native MakeTemplateResult makeTemplate(Bitmap image, int wanted_template_id);
    public static native QualityResult assessImageQuality(Bitmap image);
    public static native void setDatadumpPath(String picturePath);
    public static native String version();
    public static native BioMatchRes bioMatch(byte [] gallery,byte []probe);
    private static native int shutdownNative();
    static{
        System.loadLibrary("vface_shared");
    }

    public static native void registerGui(VFaceFragment fragment);
    public static native void registerCamera(IVFaceCamera camera);
    public static native void registerAccelerometer(IVFaceAccelerometer accelerometer);
    public static native void handledBlockingUIInstructionWithAction(int action);
    public static native void requestCancel();
    public static native void requestInstructions();
    public static native void requestHelp();
    /**
     * Installs a PlatformLoggerConnector as the native logger.
     */
    public static void registerPlatformLogger(){
        registerExternalLogger(new PlatformLoggerConnector());
    }
    public static native void enroll(String datadumpPath, ResponseCallbacks callbacks);
    public static native void authenticate(String datadumpPath, ResponseCallbacks callbacks);

}
