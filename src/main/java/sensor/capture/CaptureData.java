/*
 * Collects one capture session: timed markers plus six three-axis series. Five of the series are
 * filled straight from sensor events; the orientation series is derived from magnetic and
 * accelerometer samples.
 */
package sensor.capture;

import java.util.ArrayList;
import java.util.List;

public class CaptureData {

    private final List<TimedMarker> markers;
    private final SensorSeries accelerometer;
    private final SensorSeries gravity;
    private final SensorSeries gyroscope;
    private final SensorSeries magneticField;
    private final SensorSeries orientation;
    private final SensorSeries linearAcceleration;

    /**
     * Starts empty; only package code such as SensorCapturer creates live instances.
     */
    CaptureData() {
        this.markers = new ArrayList<TimedMarker>();
        this.accelerometer = new SensorSeries();
        this.gravity = new SensorSeries();
        this.gyroscope = new SensorSeries();
        this.magneticField = new SensorSeries();
        this.orientation = new SensorSeries();
        this.linearAcceleration = new SensorSeries();
    }

    /**
     * Copies the marker list and every series, so sensor samples recorded later do not appear in
     * the copy.
     */
    public CaptureData(CaptureData data) {
        this.markers = new ArrayList<TimedMarker>(data.markers);
        this.accelerometer = new SensorSeries(data.accelerometer);
        this.gravity = new SensorSeries(data.gravity);
        this.gyroscope = new SensorSeries(data.gyroscope);
        this.magneticField = new SensorSeries(data.magneticField);
        this.orientation = new SensorSeries(data.orientation);
        this.linearAcceleration = new SensorSeries(data.linearAcceleration);
    }

    public SensorSeries getAccelerometer() {
        return accelerometer;
    }

    public SensorSeries getOrientation() {
        return orientation;
    }

    public SensorSeries getGravity() {
        return gravity;
    }

    public SensorSeries getLinearAcceleration() {
        return linearAcceleration;
    }

    public SensorSeries getMagneticField() {
        return magneticField;
    }

    public List<TimedMarker> getMarkers() {
        return markers;
    }

    public SensorSeries getGyroscope() {
        return gyroscope;
    }
}
