/*
 * Adapts Android accelerometer events to IVFaceAccelerometer. startMonitoringAccelerometer
 * registers this object with the system SensorManager, onSensorChanged stores each reading scaled
 * to units of g, and the getters return the latest stored values. Until the first event arrives,
 * the getters return 0. stopMonitoringAccelerometer unregisters the listener and drops the
 * manager, so a later start registers afresh.
 */
package com.drateria.sdk.vface;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class VFaceAccelerometer implements SensorEventListener, IVFaceAccelerometer {

    private static final float EARTH_GRAVITATIONAL_ACCELERATION = 9.81f;

    private float xGravityValue;
    private float yGravityValue;
	private float zGravityValue;

    private Context mContext = null;

	public VFaceAccelerometer(Context ctx) {
        mContext = ctx;
    }

	/**
	 * Returns false without a context; otherwise asks PackageManager whether the device declares
	 * the accelerometer feature.
	 */
	public boolean getAccelerometerSupported() {
		if (mContext != null)
			return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		else
		    return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if ( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER )
			return;

        // Dividing by 9.81 expresses acceleration in g, so a reading of 9.81 m/s² gives 1.0. Z is
        // also negated, flipping its sign relative to the sensor axis.
        xGravityValue = event.values[0] / EARTH_GRAVITATIONAL_ACCELERATION;
        yGravityValue = event.values[1] / EARTH_GRAVITATIONAL_ACCELERATION;
        zGravityValue = - event.values[2] / EARTH_GRAVITATIONAL_ACCELERATION;
	}

    private SensorManager sensorManager;

	@Override 
    public void startMonitoringAccelerometer() { 
        if ( mContext != null ) {
            sensorManager = (SensorManager) mContext.getSystemService( Context.SENSOR_SERVICE ); 
            sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_UI ); 
        } 
    }

    @Override 
    public void stopMonitoringAccelerometer() { 
        if ( sensorManager != null ) { 
            sensorManager.unregisterListener( this ); 
            sensorManager = null; 
        } 
    }

	@Override
	public float getX() {
	    return xGravityValue;
	}

	@Override
	public float getY() {
	    return yGravityValue;
	}

	@Override
	public float getZ() {
	    return zGravityValue;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
