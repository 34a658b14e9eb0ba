/*
 * Runs PPProcessingActivity under Robolectric on one 20x40 sheet frame, passed by its native
 * address as the camera screen does. The tests check that its result equals the engine's own
 * answer for that frame and paper, that a pause and resume does not process again, that a missing
 * address ends it at once, and that the three waiting dots cycle on the main looper until it is
 * paused. Work runs on processThread, so the tests wait for it before reading results.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PPProcessingActivityTest {
	/**
	 * Shared by all tests, and only its address goes in the intent, so it must outlive each
	 * activity.
	 */
	private static Mat frame;

	@BeforeClass
	public static void loadLibraries() {
		System.loadLibrary("opencv_java");
		// The engine's native library, used by the activity and by the direct PixelPressAPI call
		// below.
		System.loadLibrary("pixelpress_capture");
		frame = TestFrames.sheet(JPaperType.MultiSheet_20x40);
	}

	private static ActivityController<PPProcessingActivity> processing(long address) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPProcessingActivity.class);
		// With address 0 the intent carries no extras at all.
		if (address != 0) {
			intent.putExtra("CVImageAddress", address).putExtra("PaperType", JPaperType.MultiSheet_20x40.value);
		}
		return Robolectric.buildActivity(PPProcessingActivity.class, intent);
	}

	@Test
	public void returnsTheEngineGridForTheFrameAndPaper() throws Exception {
		PPProcessingActivity activity = TestFrames.keep(processing(frame.getNativeObjAddr()).setup().get());
		TestFrames.awaitFinish(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The expected grid comes from calling the engine directly with the same frame, paper and
		// assets.
		assertEquals(PixelPressAPI.capturedGlyphsForImage(frame, JPaperType.MultiSheet_20x40.value, activity.getAssets()),
				shadowOf(activity).getResultIntent().getStringExtra("GridData"));
	}

	@Test
	public void pausedAndResumedItProcessesTheFrameOnce() throws Exception {
		ActivityController<PPProcessingActivity> controller = TestFrames.keep(processing(frame.getNativeObjAddr()).setup());
		Thread processThread = ReflectionHelpers.getField(controller.get(), "processThread");
		processThread.join();
		Intent result = shadowOf(controller.get()).getResultIntent();
		controller.pause().resume();
		((Thread) ReflectionHelpers.getField(controller.get(), "processThread")).join();
		// Getting the very same result intent back shows the resume did not produce a second
		// result.
		assertSame(result, shadowOf(controller.get()).getResultIntent());
	}

	@Test
	public void zeroAddressEndsCanceled() {
		// Only created: with no address it is already finishing, canceled, by the end of create.
		PPProcessingActivity activity = processing(0).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void dotsCycleWhileItWorks() throws Exception {
		ActivityController<PPProcessingActivity> controller = TestFrames.keep(processing(frame.getNativeObjAddr()).setup());
		int[] dots = {R.id.pp_dot_1, R.id.pp_dot_2, R.id.pp_dot_3};
		for (int step = 0; step < 6; step++) {
			for (int i = 0; i < dots.length; i++) {
				// The number of visible dots is step mod 4, moving every 500 ms: none, one, two,
				// three, then none and one again.
				assertEquals(i < step % 4 ? View.VISIBLE : View.INVISIBLE,
						controller.get().findViewById(dots[i]).getVisibility());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		controller.pause();
		// After pause nothing is left queued, so the dots stop.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		// The work thread still has to finish before the test ends.
		TestFrames.awaitFinish(controller.get());
	}
}
