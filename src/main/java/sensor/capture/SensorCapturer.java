/*
 * Records five sensor types into a CaptureData on a dedicated handler thread. startCapture sets up
 * the thread, listener and timeout timer; stopCapture or the timeout releases them. requestCapture
 * hands out snapshots while recording runs, and addMarker needs an active data object.
 */
package sensor.capture;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

public class SensorCapturer {

    private static final int[] SENSOR_TYPES = new int[]{
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GRAVITY
    };
    private final SensorManager sensorManager;
    private CountDownTimer timeoutTimer;
    private CaptureData data;
    private final HandlerThread handlerThread;
    private Handler handler;
    private SensorRecorder listener;

    public SensorCapturer(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        this.handlerThread = new HandlerThread("uba-capture-handler");
    }

    /**
     * Nulling handler switches requestCapture to its immediate path.
     */
    private void releaseSensors() {
        sensorManager.unregisterListener(listener);
        listener = null;
        handlerThread.quit();
        handler = null;
    }

    public interface CaptureCallback {
        void onCaptured(CaptureData data);
    }

    /**
     * While recording, the snapshot is posted to the handler thread, which also delivers sensor
     * events, so copying does not interleave with SensorRecorder appending samples.
     */
    public void requestCapture(final String tag, final CaptureCallback callback) {
        if (handler == null) {
            if (tag != null && data != null) {
                addMarker(tag);
            }
            callback.onCaptured(new CaptureData(data));
            return;
        }
        if (tag != null) {
            addMarker(tag);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCaptured(new CaptureData(data));
            }
        });

    }


    /**
     * Call at most once per instance, because the same HandlerThread cannot be started twice.
     */
    public void startCapture(final String tag, int samplingPeriodMicroseconds, final long timeoutMillis) {
        data = new CaptureData();
        handlerThread.start();
        listener = new SensorRecorder(data);
        handler = new Handler(handlerThread.getLooper());
        if (tag != null) {
            addMarker(tag);
        }
        for (int sensor : SENSOR_TYPES) {
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(sensor), samplingPeriodMicroseconds, handler);
        }
        timeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                releaseSensors();
            }
        }.start();

    }


    /**
     * Returns the live data, not a copy, and clears the field. After a timeout, listener is
     * already null, so release is skipped.
     */
    public CaptureData stopCapture(String tag) {
        if (tag != null) {
            addMarker(tag);
        }
        if (listener != null) {
            timeoutTimer.cancel();
            releaseSensors();
        }
        CaptureData captureData = data;
        data = null;
        return captureData;
    }

    public void addMarker(String tag) {
        data.getMarkers().add(new TimedMarker(tag, SystemClock.elapsedRealtime()));
    }

}
