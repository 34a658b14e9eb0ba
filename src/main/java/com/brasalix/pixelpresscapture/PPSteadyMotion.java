package com.brasalix.pixelpresscapture;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and runs the still observer once the acceleration magnitude has stayed
 * low for minimumTimeForStill ms. The sensor is registered when either observer goes from null to
 * set, and unregistered when either is cleared.
 */
public class PPSteadyMotion  implements SensorEventListener {

    // Manager class
    SensorManager mSensorManager = null;
    // accelerometer sensor
    Sensor mAccelerometer = null;

    // actions
    Runnable stillActionBlock = null;
    Runnable orientationActionBlock = null;

    // still variables
    public double stillLowThreshold;
    public double stillHighThreshold;
    public long minimumTimeForStill;
    long stillStartTime;
    // send data only once on new movement sequence
    boolean didSendStillAction;
    /**
     * When true, the still action can fire again after each movement. Otherwise it fires once
     * until an observer is set again.
     */
    boolean sendRepeatedStill;
    // we have an internal status as well
    boolean deviceIsStill = false;

    // cannot call empty constructor (do not know activity)
    private PPSteadyMotion() { }

    // must call constructor with context of activity
    public PPSteadyMotion(Activity activity) {
        // get access to sensor manager
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /* SENSOR ACTIONS */

    public void addObserverBlockForRepeatedStill(Runnable r) {
        addObserverBlockForStill_Repeat(r, true);
    }
    public void addObserverBlockForStill(Runnable r) {
        addObserverBlockForStill_Repeat(r, false);
    }
    /**
     * Setting an observer resets the still timing, so a new observer waits a full still interval.
     * Passing null stops the sensor and clears the still flag.
     */
    void addObserverBlockForStill_Repeat(Runnable r, boolean doRepeat) {
        // remember if previously is not setup
        boolean actionWasNil = stillActionBlock == null;
        // add new action
        stillActionBlock = r;
        sendRepeatedStill = doRepeat;
        // is it now nil?
        boolean actionIsNil = r == null;
        stillStartTime = 0;
        didSendStillAction = false;
        // start monitoring if required
        if (actionWasNil && !actionIsNil) {
            // scheduling is planned
            startWatchingMotion();
        }
        // stop monitoring if required
        if (!actionWasNil && actionIsNil) {
            // nothing to report after this
            stopWatchingMotion();
            deviceIsStill = false;
        }
    }

    public void addObserverForOrientation(Runnable r) {
        // remember if previously is not setup
        boolean actionWasNil = orientationActionBlock == null;
        // add new action
        orientationActionBlock = r;
        // is it now nil?
        boolean actionIsNil = r == null;
        // start monitoring if required
        if (actionWasNil && !actionIsNil) {
            // scheduling is planned
            startWatchingMotion();
        }
        // stop monitoring if required
        if (!actionWasNil && actionIsNil) {
            // nothing to report after this
            stopWatchingMotion();
        }
        // no change in motion ... nothing will schedule
    }

    public void startOrientationUpdates() {
    }
    public void stopOrientationUpdates() {
    }

    public boolean isStill() {
        return deviceIsStill;
    }

    /* private / internal */

    // fetch the accelerometer on first use, then register for its updates
    void startWatchingMotion() {
        // The accelerometer is looked up on first use only and kept for later unregistering.
        if (mAccelerometer == null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    void stopWatchingMotion() {
        mSensorManager.unregisterListener(this, mAccelerometer);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        // TODO: confirm if following is a valid gravity approximation
        double aMag = Math.sqrt((ax * ax) + (ay * ay) + (az * az));
        // Two thresholds: a count starts only below stillLowThreshold and continues while below
        // stillHighThreshold. With 9.7 and 9.9, a reading of 9.8 keeps a running count but cannot
        // start one.
        if (aMag < stillHighThreshold) {
            // in the range of motionless device
            long nowTimeStamp = System.currentTimeMillis();
            // possible start of still?
            if (stillStartTime == 0) {
                // pick sensitive starting threshold
                if (aMag < stillLowThreshold) {
                    // yes, start counting
                    stillStartTime = nowTimeStamp;
                }
            }
            // long enough still?
            boolean sendTheAction = false;
            // determine if action is to be performed
            if (stillStartTime > 0) {
                // still waiting
                if ((nowTimeStamp - stillStartTime) >= minimumTimeForStill) {
                    deviceIsStill = true;
                    if (!didSendStillAction) {
                        sendTheAction = true;
                        didSendStillAction = true;
                    }
                }
            }

            if (sendTheAction) {
                // do it now
                if (stillActionBlock != null) {
                    stillActionBlock.run();
                }
            }
        } else {
            // device is moving, not resting on a table
            deviceIsStill = false;
            stillStartTime = 0;
            // Movement rearms the action only in repeat mode. In single mode an action that has
            // run stays blocked until the observer is set again; one that has not still runs.
            if (sendRepeatedStill) didSendStillAction = false;
        }
    }
}
