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

import z7.a_2;
import z7.b_2;
import z7.c_2;

/**
 * Resolves motion challenges from a UBA event snapshot and forwards capture start and stop to the
 * UBA manager.
 */
public class UbaMotionContextProvider implements ContextDataProvider {

    private final UBAManager mUbaManager;

    public UbaMotionContextProvider(UBAManager mUbaManager) {
        this.mUbaManager = mUbaManager;
    }

    private BehaviourData transformEventCollection(a_2 eventCollection) {
        if (eventCollection == null) {
            return null;
        }
        BehaviourData.SensorData acceleration = transformSensorData(eventCollection.g());
        BehaviourData.SensorData gyroscopeRotationRate = transformSensorData(eventCollection.d());
        BehaviourData.EventList touchEvents = transformEventData(eventCollection.f());
        // Only acceleration, rotation rate and touch events are captured. The other sensor slots
        // get empty lists, never null.
        return new BehaviourData(emptySensorData(), acceleration, emptySensorData(), emptySensorData(), emptySensorData(), gyroscopeRotationRate, touchEvents);
    }

    /**
     * The note and timestamp lists stay index-aligned, one entry each per event.
     */
    private BehaviourData.EventList transformEventData(List<b_2> eventData) {
        List<String> noteSequence = new ArrayList<>(eventData.size());
        List<Long> timestampSequence = new ArrayList<>(eventData.size());
        for (b_2 e : eventData) {
            noteSequence.add(e.a());
            timestampSequence.add(e.b());
        }
        return new BehaviourData.EventList(noteSequence, timestampSequence);
    }

    @Override
    public boolean resolveChallenge(ContextChallenge<?> challenge, ContextData.Builder builder) {
        if (!(challenge instanceof UbaMotionContextChallenge)) {
            return false;
        }

        // Turns the callback into a blocking call. There is no timeout, so this waits until the
        // snapshot callback fires.
        final CountDownLatch c = new CountDownLatch(1);
        try {
            // A one-element array lets the lambda write a result that is read after await.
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

    private BehaviourData.SensorData transformSensorData(c_2 sensorData) {
        return new BehaviourData.SensorData(sensorData.b(),
                sensorData.c(),
                sensorData.d(),
                sensorData.a());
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
