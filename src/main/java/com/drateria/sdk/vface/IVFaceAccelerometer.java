package com.drateria.sdk.vface;

/**
 * A handier interface to deal with sensor events form the {@see android.hardware.SensorManager.SENSOR_ACCELEROMETER}
 */
public interface IVFaceAccelerometer {
    /**
     * Values from getX, getY and getZ are only updated while monitoring is running, between start
     * and stop.
     */
    boolean getAccelerometerSupported();
    void startMonitoringAccelerometer();
    void stopMonitoringAccelerometer();
    float getX();
    float getY();
    float getZ();
}
