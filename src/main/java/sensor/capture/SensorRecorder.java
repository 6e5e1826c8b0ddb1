/*
 * Routes each sensor event into the matching series of a shared CaptureData, keyed by sensor type.
 * Timestamps are converted from nanoseconds to milliseconds. Every magnetic-field event also
 * produces an orientation sample, computed from that event together with the newest accelerometer
 * sample.
 */
package sensor.capture;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.TimeUnit;

class SensorRecorder implements SensorEventListener {

    private final CaptureData data;

    SensorRecorder(CaptureData data) {
        this.data = data;
    }

    /**
     * Builds the 3×3 rotation matrix from gravity and geomagnetic vectors, without an inclination
     * matrix. It then returns azimuth, pitch and roll in radians.
     */
    private float[] computeOrientation(float[] accelerometer, float[] magneticField) {
        float identity[] = new float[9];
        float orientation[] = new float[3];
        SensorManager.getRotationMatrix(identity, null, accelerometer, magneticField);
        return SensorManager.getOrientation(identity, orientation);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long timestamp = toMillis(event.timestamp);
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                data.getAccelerometer().addSample(timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                data.getMagneticField().addSample(timestamp, event.values[0], event.values[1], event.values[2]);
                // Orientation needs at least one accelerometer sample; until one arrives, only the
                // magnetic sample is stored.
                if (data.getAccelerometer().getTimestamps().isEmpty()) {
                    return;
                }
                float[] geomag = new float[3];
                System.arraycopy(event.values, 0, geomag, 0, 3);
                int i = data.getAccelerometer().getTimestamps().size() - 1;
                float[] accel = new float[]{
                        data.getAccelerometer().getXValues().get(i),
                        data.getAccelerometer().getYValues().get(i),
                        data.getAccelerometer().getZValues().get(i)
                };
                float[] angles = computeOrientation(accel, geomag);
                // DATA_X, DATA_Y and DATA_Z are indices 0, 1 and 2. The stored axes are therefore
                // minus pitch, roll and minus azimuth, stamped with the magnetic event's time.
                data.getOrientation().addSample(timestamp,
                        -angles[SensorManager.DATA_Y],
                        angles[SensorManager.DATA_Z],
                        -angles[SensorManager.DATA_X]);
                break;
            case Sensor.TYPE_GYROSCOPE:
                data.getGyroscope().addSample(timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GRAVITY:
                data.getGravity().addSample(timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                data.getLinearAcceleration().addSample(timestamp, event.values[0], event.values[1], event.values[2]);
                break;
        }
    }

    private long toMillis(long timestamp) {
        return TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.NANOSECONDS);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
