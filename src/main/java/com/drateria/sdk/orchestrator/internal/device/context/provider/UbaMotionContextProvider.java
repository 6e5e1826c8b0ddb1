/*
 * Supplies captured user-behaviour data for motion challenges. resolveChallenge asks the UBA
 * manager for a snapshot through a callback and blocks on a latch until the callback has converted
 * the snapshot into BehaviourData. It then stores that data in the context builder. start and stop
 * begin and end the manager's event capture, and addEvent forwards a named event to it.
 */
package com.drateria.sdk.orchestrator.internal.device.context.provider;

import com.drateria.mobilesdk.managers.UBAManager;
import com.drateria.sdk.client.api.request.uba.BehaviourData;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.UbaMotionContextChallenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import sensor.capture.CaptureData;
import sensor.capture.SensorSeries;
import sensor.capture.TimedMarker;

public class UbaMotionContextProvider implements ContextDataProvider {

    private final UBAManager mUbaManager;

    public UbaMotionContextProvider(UBAManager mUbaManager) {
        this.mUbaManager = mUbaManager;
    }

    /**
     * A null snapshot becomes null behaviour data, which resolveChallenge still stores in the
     * builder.
     */
    private BehaviourData transformEventCollection(CaptureData eventCollection) {
        if (eventCollection == null) {
            return null;
        }
        BehaviourData.SensorData gyroscopeRotationRate = transformSensorData(eventCollection.getGyroscope());
        BehaviourData.SensorData linearAcceleration = transformSensorData(eventCollection.getLinearAcceleration());
        BehaviourData.EventList touchEvents = transformEventData(eventCollection.getMarkers());
        // Only rotation rate, linear acceleration and touch events are captured. The other sensor
        // slots get empty lists, never null.
        return new BehaviourData(emptySensorData(), gyroscopeRotationRate, emptySensorData(), emptySensorData(), emptySensorData(), linearAcceleration, touchEvents);
    }

    /**
     * Splits the markers into two parallel lists of labels and timestamps that share the same
     * index order and length.
     */
    private BehaviourData.EventList transformEventData(List<TimedMarker> eventData) {
        List<String> noteSequence = new ArrayList<>(eventData.size());
        List<Long> timestampSequence = new ArrayList<>(eventData.size());
        for (TimedMarker e : eventData) {
            noteSequence.add(e.getLabel());
            timestampSequence.add(e.getTimestamp());
        }
        return new BehaviourData.EventList(noteSequence, timestampSequence);
    }

    @Override
    public boolean resolveChallenge(ContextChallenge<?> challenge, ContextData.Builder builder) {
        if (!(challenge instanceof UbaMotionContextChallenge)) {
            return false;
        }

        // The one-element array carries the result out of the lambda, which can only capture
        // effectively final locals. The latch countdown happens-before await returns, so the value
        // written by the callback is visible afterwards. await has no timeout, so this call
        // returns only after the callback runs or the thread is interrupted.
        final CountDownLatch c = new CountDownLatch(1);
        try {
            final BehaviourData[] motionData = new BehaviourData[1];
            mUbaManager.snapshotEventCapture(eventCollection -> {
                motionData[0] = transformEventCollection(eventCollection);
                c.countDown();
            });
            c.await();
            builder.setBehaviourData(motionData[0]);
        } catch (Exception e) {
            Timber.w(e, "Could not process challenge %s", challenge);
        }
        return true;
    }

    private BehaviourData.SensorData emptySensorData() {
        return new BehaviourData.SensorData(
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList());
    }

    /**
     * Passes the series' axis value lists and timestamp list through as they are.
     */
    private BehaviourData.SensorData transformSensorData(SensorSeries sensorData) {
        return new BehaviourData.SensorData(sensorData.getXValues(),
                sensorData.getYValues(),
                sensorData.getZValues(),
                sensorData.getTimestamps());
    }

    public void addEvent(String eventName) {
        mUbaManager.addUBAEvent(eventName);
    }

    @Override
    public void start() {
        mUbaManager.startEventCapture(null, "Start");
    }

    @Override
    public void stop() {
        mUbaManager.stopEventCapture(null);
    }
}
