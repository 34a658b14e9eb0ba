/*
 * Runs PPCameraActivity under Robolectric with frames from TestFrames and checks what the user
 * would see and what the camera is told. Paper buttons pick the sheet that frames are checked
 * against and set the indicators, sheet image and guide. A frame with that sheet turns the guide
 * green and raises the capture button for a time. Frames without one move through the focus
 * states, which are read by reflection from captureState. Capture hands the held frame to
 * PPProcessingActivity by native address. Screen state is read through view visibility,
 * ColorDrawable colours and the resource id each drawable came from.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PPCameraActivityTest {
	/**
	 * Guide colour when a sheet is seen; RED below is the colour when none is.
	 */
	private static final int GREEN = Color.rgb(0x4D, 0xFF, 0x4D);
	private static final int RED = Color.rgb(0xFF, 0x4D, 0x4D);
	/**
	 * In the order of the paper rows below; each row's second column indexes this array.
	 */
	private static final int[] INDICATORS = {R.id.pp_CaptureSize20x20ButtonIndicator,
			R.id.pp_CaptureSize20x40ButtonIndicator, R.id.pp_CaptureSize40x20ButtonIndicator,
			R.id.pp_CaptureSize40x40ButtonIndicator};

	private PPCameraActivity activity;
	private Camera camera;

	@BeforeClass
	public static void loadOpenCV() {
		// OpenCV's native code must be loaded before any Mat is made.
		System.loadLibrary("opencv_java");
	}

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(PPCameraActivity.class).setup().get();
		camera = TestFrames.camera(activity);
	}

	private int guideColor(int guideId) {
		// The guide's first child is one of its edges, whose plain colour is the guide colour.
		View edge = ((ViewGroup) activity.findViewById(guideId)).getChildAt(0);
		return ((ColorDrawable) edge.getBackground()).getColor();
	}

	private int imageOf(int imageViewId) {
		return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	private String state() {
		// The private state is read by reflection; its string is the state name, such as
		// Steadying.
		return ReflectionHelpers.getField(activity, "captureState").toString();
	}

	private void pressPaper(String code) {
		// Paper buttons are found by their tag, which is the paper's code as text.
		activity.findViewById(android.R.id.content).findViewWithTag(code).performClick();
	}

	@Test
	public void paperButtonsShowTheirIndicatorSheetAndGuide() throws Exception {
		// Each row holds the button tag, the index of the indicator that shows, the sheet image,
		// the guide shown and the top indicator shown.
		Object[][] papers = {
				{"2", 0, R.drawable.han_20x20, R.id.han_cameraFrameSquare, R.id.pp_imageViewTopLandscapeIndicator},
				{"4", 1, R.drawable.han_20x40, R.id.han_cameraFrameRectangle, R.id.pp_imageViewTopPortraitIndicator},
				{"7", 2, R.drawable.han_40x20, R.id.han_cameraFrameRectangle, R.id.pp_imageViewTopLandscapeIndicator},
				{"3", 3, R.drawable.han_40x40, R.id.han_cameraFrameSquare, R.id.pp_imageViewTopLandscapeIndicator}};
		for (Object[] paper : papers) {
			pressPaper((String) paper[0]);
			for (int i = 0; i < INDICATORS.length; i++) {
				assertEquals(i == (int) paper[1] ? View.VISIBLE : View.GONE,
						activity.findViewById(INDICATORS[i]).getVisibility());
			}
			assertEquals(paper[2], imageOf(R.id.imageViewCurrentSheetSize));
			assertEquals(View.VISIBLE, activity.findViewById((int) paper[3]).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById((int) paper[4]).getVisibility());
		}
		// After the last press, 40x40, the unused guide and the portrait indicator are hidden as
		// INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.han_cameraFrameRectangle).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pp_imageViewTopPortraitIndicator).getVisibility());

		// frames are now checked as 40x40 sheets, and processing gets that paper
		TestFrames.feed(activity, TestFrames.sheet(JPaperType.MultiSheet_40x40));
		assertEquals(GREEN, guideColor(R.id.han_cameraFrameSquare));
		activity.findViewById(R.id.pp_captureButton).performClick();
		// Tag 3 reaches processing as PaperType 3.
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("PaperType", 0));
	}

	@Test
	public void sheetTurnsGuideGreenAndCaptureButtonUpFor2500Milliseconds() throws Exception {
		// Before any sheet frame the button is inactive.
		assertEquals(R.drawable.han_capture_button_inactive, imageOf(R.id.pp_captureButton));
		TestFrames.feed(activity, TestFrames.sheet(JPaperType.MultiSheet_40x20));
		// Start of the 2500 millisecond window in which the capture button stays up.
		long goodFrameTime = System.currentTimeMillis();
		assertEquals(GREEN, guideColor(R.id.han_cameraFrameRectangle));
		assertEquals(R.drawable.han_capture_button_up, imageOf(R.id.pp_captureButton));
		// the guide stays green while the held frame can be captured
		TestFrames.feed(activity, TestFrames.blank());
		assertEquals(GREEN, guideColor(R.id.han_cameraFrameRectangle));
		// frames without a sheet start a focus pass; once focused, frames are checked again
		Thread.sleep(850);
		TestFrames.feed(activity, TestFrames.blank());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);

		// Both real time and the main looper's clock are moved past the window: at 2400 looper
		// milliseconds the button is still up, and by 2600 it is inactive.
		Thread.sleep(Math.max(0, goodFrameTime + 2600 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertEquals(R.drawable.han_capture_button_up, imageOf(R.id.pp_captureButton));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(R.drawable.han_capture_button_inactive, imageOf(R.id.pp_captureButton));
		TestFrames.feed(activity, TestFrames.blank());
		// With the window over, a blank frame turns the guide red.
		assertEquals(RED, guideColor(R.id.han_cameraFrameRectangle));
	}

	@Test
	public void steadyingFocusesThenScansOnceTheDeviceIsStill() throws Exception {
		// A new screen starts in Steadying.
		assertEquals("Steadying", state());
		Thread.sleep(850);
		TestFrames.feed(activity, TestFrames.blank());
		assertEquals("Focusing", state());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Camera.Parameters focusing = camera.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, focusing.getFocusMode());
		assertEquals(1, focusing.getFocusAreas().size());
		// Camera focus areas span -1000 to 1000 on both axes, so the 1x1 rect at (0, 0) is the
		// picture's centre.
		assertEquals(new Rect(0, 0, 1, 1), focusing.getFocusAreas().get(0).rect);
		assertEquals(1000, focusing.getFocusAreas().get(0).weight);

		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals("Focused", state());
		// On success the camera goes back to continuous focus with no areas.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
		assertNull(camera.getParameters().getFocusAreas());

		for (long wait : new long[] {0, 200}) {
			Thread.sleep(wait);
			// Two zero readings 200 ms apart are still enough to move from Focused to Scanning.
			activity.getMotionManager().onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 0}).build());
		}
		assertEquals("Scanning", state());

		activity.focusAtPoint(0, 0);
		// Falling back after a tap focus restores continuous focus and clears the tapped area.
		activity.fallbackToSteadying();
		assertEquals("Steadying", state());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
		assertNull(camera.getParameters().getFocusAreas());
	}

	@Test
	public void tapFocusesOnTheTappedPointInTheCameraRange() {
		// reconnected once laid out, as a phone connects the camera, so taps scale to the view
		PPNativeCameraView view = activity.findViewById(R.id.pp_capture_cameraView);
		view.disableView();
		view.enableView();
		camera = TestFrames.camera(activity);
		view.focusAtPoint(view.getWidth() * 0.75f, view.getHeight() * 0.25f, (success, focused) -> { });
		// Three quarters across maps to -1000 + 0.75 x 2000 = 500, and a quarter down maps to
		// -1000 + 0.25 x 2000 = -500, each given a one-unit square.
		assertEquals(new Rect(500, -500, 501, -499), camera.getParameters().getFocusAreas().get(0).rect);
	}

	@Test
	public void captureButtonHandsTheHeldFrameToProcessing() throws Exception {
		activity.findViewById(R.id.pp_captureButton).performClick();
		// With no held frame, a press starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Mat sheet = TestFrames.sheet(JPaperType.MultiSheet_40x20);
		TestFrames.feed(activity, sheet);
		activity.findViewById(R.id.pp_captureButton).performClick();

		Intent processing = shadowOf(activity).getNextStartedActivity();
		assertEquals(PPProcessingActivity.class.getName(), processing.getComponent().getClassName());
		assertEquals(JPaperType.MultiSheet_40x20.value, processing.getIntExtra("PaperType", 0));
		// The frame travels as its native address in a long; 0 is what an absent extra reads as.
		long address = processing.getLongExtra("CVImageAddress", 0);
		assertNotEquals(0, address);
		Mat difference = new Mat();
		// Wrapping the address in a Mat and finding no differing pixels shows that processing gets
		// the very frame that was fed in.
		Core.absdiff(TestFrames.keep(new Mat(address)), sheet, difference);
		assertEquals(0, Core.countNonZero(difference));
		// Capture uses up the held frame: the button goes inactive and a second press starts
		// nothing.
		assertEquals(R.drawable.han_capture_button_inactive, imageOf(R.id.pp_captureButton));

		activity.findViewById(R.id.pp_captureButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
