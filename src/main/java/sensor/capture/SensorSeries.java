/*
 * Stores samples as four parallel lists, where index i in each list belongs to the same sample.
 * The getters return the live lists, so outside edits can break that alignment.
 */
package sensor.capture;

import java.util.LinkedList;
import java.util.List;

public class SensorSeries {

    private final List<Float> xValues;
    private final List<Float> yValues;
    private final List<Float> zValues;
    private final List<Long> timestamps;

    SensorSeries() {
        this.xValues = new LinkedList<Float>();
        this.yValues = new LinkedList<Float>();
        this.zValues = new LinkedList<Float>();
        this.timestamps = new LinkedList<Long>();
    }

    /**
     * Appends to all four lists together, keeping their lengths equal.
     */
    void addSample(long timestamp, float x, float y, float z) {
        xValues.add(x);
        yValues.add(y);
        zValues.add(z);
        timestamps.add(timestamp);


    }

    /**
     * Copies each list, so the copy stays fixed as the source grows.
     */
    SensorSeries(SensorSeries series) {
        this.xValues = new LinkedList<Float>(series.xValues);
        this.yValues = new LinkedList<Float>(series.yValues);
        this.zValues = new LinkedList<Float>(series.zValues);
        this.timestamps = new LinkedList<Long>(series.timestamps);
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    public List<Float> getXValues() {
        return xValues;
    }

    public List<Float> getYValues() {
        return yValues;
    }

    public List<Float> getZValues() {
        return zValues;
    }
}
