/*
 * Pairs each frame from an ImageReader with the capture metadata whose sensor timestamp equals the
 * frame's timestamp, then hands both to a processing callback. Metadata entries queue up in
 * arrival order while at most one image is held. Each time metadata is added or a frame becomes
 * available, stale metadata is disposed, unmatched images are closed and a match is processed.
 * Closing or processing the held image pulls the next one from the reader, so work continues until
 * the reader is empty or an image waits for its metadata.
 */
package com.drateria.sdk.fourf.camera;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.LinkedList;
import java.util.Queue;

@TargetApi(22)
public class ImageTaggingQueue<AdditionalMetadata> {
    private final static String LOGTAG = "ImageTaggingQueue";
    /**
     * Kept in submission order and only the head is compared with the image, so entries must
     * arrive in rising SENSOR_TIMESTAMP order for matching to work.
     */
    private Queue<Capture_Purpose_tuple> metadata_queue = new LinkedList<>();
    /**
     * The single held image; null when none is waiting.
     */
    Image head_image = null;
    ImageReader internalImageReader;
    ImageMetadataDisposalCallback metadataDisposal = new ImageMetadataDisposalCallback();
    // Set the callback to do something with a full tagged image
    TaggedImageProcessingCallback imageProcessingCallback = new TaggedImageProcessingCallback();

    private class Capture_Purpose_tuple {
        public CaptureResult captureResult;
        public CaptureRequest captureRequest;
        public AdditionalMetadata metadata;

        Capture_Purpose_tuple(CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata capturePurpose) {
            this.captureResult = captureResult;
            this.captureRequest = captureRequest;
            this.metadata = capturePurpose;
        }
    }

    /**
     * Registers the listener so every new frame on the reader runs unpackImageReaderQueue on the
     * given handler's thread.
     */
    ImageTaggingQueue(ImageReader imageReader, Handler backgroundHandler) {
        super();
        this.internalImageReader = imageReader;
        imageReader.setOnImageAvailableListener(onPreviewImageAvailableListener, backgroundHandler);
    }

    /**
     * Callers must have checked canAddImage first; holding a second image throws.
     */
    private void addImage(Image image) {
        if (head_image != null) {
            throw new IllegalStateException("Only one image can be enqueued at a time.");
        }
        head_image = image;
        // Trimming runs before matching. With metadata 100 and 200 queued and an image at 200,
        // entry 100 is disposed and 200 can then match.
        trimFailedSubmissions();
        deployIfAvailable();
    }

    private void deployIfAvailable() {
        if (!metadata_queue.isEmpty() &&
                head_image != null &&
                metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) == head_image.getTimestamp())
        {

            ImageTaggingQueue<AdditionalMetadata>.Capture_Purpose_tuple tuple = metadata_queue.poll();
            // The image is closed as soon as process returns, so the callback must copy anything
            // it needs from it.
            imageProcessingCallback.process(head_image, tuple.captureResult, tuple.captureRequest, tuple.metadata);
            head_image.close();
            head_image = null;
            // Freeing the slot pulls the next waiting frame, which may match the new head entry.
            unpackImageReaderQueue();
        }
    }

    /**
     * Example: with head entries 100 and 150 and an image at 200, both entries are passed to
     * metadataDisposal.
     */
    private void trimFailedSubmissions() {
        while (!metadata_queue.isEmpty() &&
                head_image != null &&
                metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) < head_image.getTimestamp())
        {
            ImageTaggingQueue<AdditionalMetadata>.Capture_Purpose_tuple tuple = metadata_queue.remove();
            metadataDisposal.dispose(tuple.captureResult, tuple.captureRequest, tuple.metadata);
        }
        // If the head entry is newer, such as 300 against an image at 200, the image has no
        // metadata. It is closed and the next frame is fetched.
        if (!metadata_queue.isEmpty() &&
                head_image != null &&
                metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) > head_image.getTimestamp())
        {
            head_image.close();
            head_image = null;
            unpackImageReaderQueue();
        }
    }

    private boolean canAddImage() {
        return head_image == null;
    }

    /**
     * acquireNextImage returns null once the reader has no new frame, which ends the loop.
     * Otherwise the loop stops when an image stays held while awaiting its metadata.
     */
    private synchronized void unpackImageReaderQueue() {
        while (canAddImage()) {
            Image image = internalImageReader.acquireNextImage();
            if (image == null) break;
            addImage(image);
        }
    }

    public final synchronized void close() {
        internalImageReader.close();
    }

    public final synchronized Surface getSurface() {
        return internalImageReader.getSurface();
    }

    /******** LISTENERS ********/

    private final ImageReader.OnImageAvailableListener onPreviewImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {

                // Locks on the listener object. The queue's own lock is taken inside
                // unpackImageReaderQueue.
                @Override
                public synchronized void onImageAvailable(ImageReader imgReader) {
                    unpackImageReaderQueue();
                }

            };

    /**
     * Adding metadata may process the held image at once if its timestamp matches.
     */
    public synchronized void addMetadata(CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata capturePurpose) {
        Capture_Purpose_tuple tuple = new Capture_Purpose_tuple(captureResult, captureRequest, capturePurpose);
        metadata_queue.add(tuple);
        trimFailedSubmissions();
        deployIfAvailable();
    }

    /**
     * Does nothing by default; subclass it and pass it to setImageProcessingCallback.
     */
    public static class TaggedImageProcessingCallback<AdditionalMetadata> {
        public void process(Image image, CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata capturePurpose) {}
    }

    public void setImageProcessingCallback(TaggedImageProcessingCallback imageProcessingCallback) {
        this.imageProcessingCallback = imageProcessingCallback;
    }

    /**
     * Receives metadata that never matched an image; does nothing by default.
     */
    public static class ImageMetadataDisposalCallback<AdditionalMetadata> {
        public void dispose(CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata capturePurpose) {}
    }

    public void setMetadataDisposal(ImageMetadataDisposalCallback metadataDisposal) {
        this.metadataDisposal = metadataDisposal;
    }

}
