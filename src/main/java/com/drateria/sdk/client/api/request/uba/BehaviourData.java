/*
 * Immutable container for behaviour sensor captures: six SensorData series, each holding parallel
 * x, y, z and timestamp lists, plus an EventList that pairs event names with times. The fields are
 * final, but the lists are stored as given, so their contents can still change through the
 * caller's references. SensorData defines value equality and hashing over its four lists, while
 * BehaviourData and EventList keep identity equality.
 */
package com.drateria.sdk.client.api.request.uba;

import java.util.List;

public class BehaviourData {

    public final SensorData attitude;
    public final SensorData rotationRate;
    public final SensorData gravity;
    public final SensorData acceleration;
    public final SensorData magneticField;
    public final SensorData linearAcceleration;
    public final EventList eventList;

    public BehaviourData(SensorData attitude, SensorData rotationRate,
                         SensorData gravity, SensorData acceleration, SensorData magneticField,
                         SensorData linearAcceleration, EventList eventList) {

        this.attitude = attitude;
        this.rotationRate = rotationRate;
        this.gravity = gravity;
        this.acceleration = acceleration;
        this.magneticField = magneticField;
        this.linearAcceleration = linearAcceleration;
        this.eventList = eventList;
    }

    public static class SensorData {

        /**
         * Index i of x, y, z and timestamps describes one sample; the constructor does not check
         * that the lengths match.
         */
        public final List<Float> x;
        public final List<Float> y;
        public final List<Float> z;
        public final List<Long> timestamps;

        public SensorData(List<Float> x, List<Float> y, List<Float> z, List<Long> timestamps) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.timestamps = timestamps;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison, rather than instanceof, means a subclass instance never
            // equals a SensorData.
            if (o == null || getClass() != o.getClass()) return false;

            SensorData UBAVector = (SensorData) o;

            // Each list comparison treats two nulls as equal and treats null against non-null as
            // unequal.
            if (x != null ? !x.equals(UBAVector.x) : UBAVector.x != null) return false;
            if (y != null ? !y.equals(UBAVector.y) : UBAVector.y != null) return false;
            if (z != null ? !z.equals(UBAVector.z) : UBAVector.z != null) return false;
            return timestamps != null ? timestamps.equals(UBAVector.timestamps) : UBAVector.timestamps == null;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination, with a null list contributing 0, so
            // objects that are equal under equals get equal hashes.
            int result = x != null ? x.hashCode() : 0;
            result = 31 * result + (y != null ? y.hashCode() : 0);
            result = 31 * result + (z != null ? z.hashCode() : 0);
            result = 31 * result + (timestamps != null ? timestamps.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // The label reads UBAVector, not the class name.
            return "UBAVector{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    ", timestamps=" + timestamps +
                    '}';
        }
    }

    public static class EventList {

        /**
         * Parallel lists: the event at index i happened at the timeStamp at index i.
         */
        public final List<String> event;
        public final List<Long> timeStamp;

        public EventList(List<String> event, List<Long> timeStamp) {
            this.event = event;
            this.timeStamp = timeStamp;
        }
    }
}
