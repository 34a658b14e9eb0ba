/*
 * Feeds accelerometer readings to PPSteadyMotion through Robolectric's sensor manager and counts
 * how often its observer runs. With the camera screen's thresholds, a magnitude below the low one
 * starts or continues a still count, and one above the high one is movement. A magnitude between
 * the two continues a count already running but starts none. A single observer runs once, while a
 * repeated one runs again after each movement.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PPSteadyMotionTest {
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PPSteadyMotion motion;
	private final AtomicInteger stillCount = new AtomicInteger();

	@Before
	public void createDetector() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is registered so the detector has an accelerometer to listen to.
		shadowOf(sensorManager).addSensor(accelerometer);
		// the camera screen's thresholds
		motion = new PPSteadyMotion(activity);
		motion.stillLowThreshold = 0.0392;
		motion.stillHighThreshold = 0.0417;
		// Milliseconds a still count must last; readings are timed by the clock, so the test waits
		// with Thread.sleep.
		motion.minimumTimeForStill = 150;
	}

	/** One accelerometer reading of the given magnitude, after waiting the given milliseconds. */
	private void reading(float magnitude, long waitMillis) throws InterruptedException {
		Thread.sleep(waitMillis);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, magnitude}).build());
	}

	@Test
	public void singleObserverRunsOnceUntilSetAgain() throws Exception {
		motion.addObserverBlockForStill(stillCount::incrementAndGet);
		// Setting an observer registers the detector as a listener; setting null at the end
		// removes it.
		assertTrue(shadowOf(sensorManager).hasListener(motion));

		// set while the device moves, it still runs once the device is set down
		reading(5f, 0);
		reading(0.01f, 0);
		reading(0.01f, 50);
		assertEquals(0, stillCount.get());
		// between the thresholds a running count goes on
		reading(0.04f, 150);
		// 50 + 150 = 200 ms since the count began passes the 150 ms needed.
		assertEquals(1, stillCount.get());
		assertTrue(motion.isStill());

		reading(0.01f, 200);
		reading(5f, 0);
		assertFalse(motion.isStill());
		reading(0.01f, 0);
		reading(0.01f, 200);
		// Another still spell does not run the single observer again.
		assertEquals(1, stillCount.get());

		motion.addObserverBlockForStill(null);
		assertFalse(shadowOf(sensorManager).hasListener(motion));
	}

	@Test
	public void repeatedObserverRunsAgainAfterEachMovement() throws Exception {
		motion.addObserverBlockForRepeatedStill(stillCount::incrementAndGet);
		for (int i = 1; i <= 2; i++) {
			reading(0.01f, 0);
			// 0 + 200 + 50 ms of still readings pass the minimum; the 5 reading after it ends the
			// spell and lets the next one count.
			reading(0.01f, 200);
			reading(0.01f, 50);
			assertEquals(i, stillCount.get());
			reading(5f, 0);
		}
	}

	@Test
	public void readingBetweenTheThresholdsStartsNoCount() throws Exception {
		motion.addObserverBlockForStill(stillCount::incrementAndGet);
		reading(0.04f, 0);
		reading(0.04f, 200);
		assertEquals(0, stillCount.get());
		assertFalse(motion.isStill());
	}
}
