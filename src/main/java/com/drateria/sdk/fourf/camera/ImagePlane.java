package com.drateria.sdk.fourf.camera;

/**
 * A copy of one plane of a camera2 image (YUV_420_888: Y, U, V), kept after the image is closed.
 */
public class ImagePlane {

    public final byte[] data;
    public final int pixelStride;
    /**
     * The byte of pixel (x, y) is data[y * rowStride + x * pixelStride].
     */
    public final int rowStride;

    public ImagePlane(byte[] data, int pixelStride, int rowStride) {
        this.data = data;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }
}
