package com.brasalix.Android.UnityNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.brasalix.pixelpresscapture.JPaperType;
import com.brasalix.pixelpresscapture.PPCameraActivity;
import com.brasalix.pixelpresscapture.PPProcessingActivity;
import com.brasalix.pixelpresscapture.PixelPressAPI;
import com.brasalix.pixelpresscapture.R;
import com.brasalix.pixelpresscapture.TestFrames;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PPUnityActivityTest {
	/**
	 * Kept so restoreConsole can put the real stream back; otherwise later tests would print into
	 * this test's buffer.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PPUnityActivity unity;

	@Before
	public void startGame() {
		// Autoflush puts each message in the buffer at once, and redirecting before the build also
		// catches the message sent at start.
		System.setOut(new PrintStream(printed, true));
		unity = Robolectric.buildActivity(PPUnityActivity.class).setup().get();
	}

	@After
	public void restoreConsole() {
		System.setOut(console);
	}

	private String[] messages() {
		// A limit of -1 keeps empty trailing pieces, so each message keeps its index even when
		// output ends with a newline.
		return printed.toString().split("\n", -1);
	}

	@Test
	public void startSendsTheEngineVersion() {
		assertEquals("HANUnityGameObject HANU_SetVersion " + PixelPressAPI.GetHANVersion(), messages()[0]);
	}

	@Test
	public void captureSheetSendsTheGridDataThatProcessingReturns() throws Exception {
		unity.UnityBridge__CaptureSheet();
		Intent cameraIntent = shadowOf(unity).getNextStartedActivity();
		assertEquals(PPCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
		ActivityController<PPCameraActivity> camera = Robolectric.buildActivity(PPCameraActivity.class, cameraIntent).setup();
		TestFrames.feed(camera.get(), TestFrames.sheet(JPaperType.MultiSheet_40x20));
		camera.get().findViewById(R.id.pp_captureButton).performClick();
		Intent processingIntent = shadowOf(camera.get()).getNextStartedActivity();
		// Pausing so processing can run must not end the camera, unlike a pause with nothing
		// captured.
		camera.pause();
		assertFalse(camera.get().isFinishing());

		PPProcessingActivity processing = TestFrames.keep(
				Robolectric.buildActivity(PPProcessingActivity.class, processingIntent).setup().get());
		TestFrames.awaitFinish(processing);
		// Processing's result goes to the camera, which then finishes, and the camera's result
		// then goes to Unity.
		shadowOf(camera.get()).receiveResult(processingIntent, shadowOf(processing).getResultCode(),
				shadowOf(processing).getResultIntent());
		assertTrue(camera.get().isFinishing());
		shadowOf(unity).receiveResult(cameraIntent, shadowOf(camera.get()).getResultCode(),
				shadowOf(camera.get()).getResultIntent());

		String gridData = shadowOf(processing).getResultIntent().getStringExtra("GridData");
		// Four bytes per cell: 40 x 20 cells give 3200 bytes.
		assertEquals(40 * 20 * 4, Base64.decode(gridData, 0).length);
		// Line breaks in the Base64 text are stripped, so the grid fits on one printed line.
		assertEquals("HANUnityGameObject HANU__glyphCaptureCompleted " + gridData.replace("\n", ""), messages()[1]);
	}

	@Test
	public void unfinishedCaptureSendsEmptyGridData() {
		unity.UnityBridge__CaptureSheet();
		Intent cameraIntent = shadowOf(unity).getNextStartedActivity();
		ActivityController<PPCameraActivity> camera = Robolectric.buildActivity(PPCameraActivity.class, cameraIntent).setup();
		// Paused before any capture, the camera ends canceled, and Unity then sends nothing after
		// the method name but the space.
		camera.pause();
		assertTrue(camera.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
		shadowOf(unity).receiveResult(cameraIntent, shadowOf(camera.get()).getResultCode(),
				shadowOf(camera.get()).getResultIntent());
		assertEquals("HANUnityGameObject HANU__glyphCaptureCompleted ", messages()[1]);
	}

	@Test
	public void hideCaptureUISendsHideCompleted() {
		unity.UnityBridge__HideCaptureUI();
		assertEquals("HANUnityGameObject HANU__hideCompleted ", messages()[1]);
	}
}
