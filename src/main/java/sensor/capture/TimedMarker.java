/*
 * Pairs a label with the SystemClock.elapsedRealtime milliseconds at which it was added.
 */
package sensor.capture;

public class TimedMarker {

    private final String label;
    private final long timestamp;

    TimedMarker(String label, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
