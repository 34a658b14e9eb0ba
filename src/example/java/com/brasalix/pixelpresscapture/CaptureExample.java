package com.brasalix.pixelpresscapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brasalix.Android.UnityNative.PPUnityActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part under Robolectric and no more. It starts PPUnityActivity as the
 * game would, calls UnityBridge__CaptureSheet as Unity would, starts each activity that is asked
 * for and hands each result back as Android would, feeds the sheet image to the camera as preview
 * frames, presses the named paper size button and the capture button once it is up, and then calls
 * UnityBridge__HideCaptureUI. What UnityPlayer prints is its output.
 *
 * Arguments: the sheet image's path, and optionally a paper size as its button shows it (20x40).
 */
public class CaptureExample {
	private static final int FRAME_MILLIS = 100;
	private static final int MAX_FRAMES = 50;

	/** Activities that hold a frame by address stay reachable until the program ends. */
	private static final List<Activity> ACTIVITIES = new ArrayList<>();

	public static void main(String[] args) {
		System.setProperty("example.sheet", args[0]);
		System.setProperty("example.paper", args.length > 1 ? args[1] : "");
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			PPUnityActivity unity = Robolectric.buildActivity(PPUnityActivity.class).setup().get();
			unity.UnityBridge__CaptureSheet();
			Intent cameraIntent = shadowOf(unity).getNextStartedActivity();
			ActivityController<PPCameraActivity> camera = Robolectric.buildActivity(PPCameraActivity.class, cameraIntent).setup();
			ACTIVITIES.add(camera.get());

			String paper = System.getProperty("example.paper");
			if (!paper.isEmpty()) {
				ArrayList<View> buttons = new ArrayList<>();
				camera.get().getWindow().getDecorView().findViewsWithText(buttons, paper, View.FIND_VIEWS_WITH_TEXT);
				if (buttons.isEmpty()) throw new IllegalArgumentException("no paper size button " + paper);
				buttons.get(0).performClick();
			}

			Camera device = ReflectionHelpers.getField(camera.get().findViewById(R.id.pp_capture_cameraView), "mCamera");
			Camera.Size size = device.getParameters().getPreviewSize();
			byte[] frame = nv21(System.getProperty("example.sheet"), size.width, size.height);
			ImageView captureButton = camera.get().findViewById(R.id.pp_captureButton);
			for (int i = 0; i < MAX_FRAMES && !isUp(captureButton); i++) {
				shadowOf(device).invokePreviewCallback(frame);
				while (camera.get().executor.getCompletedTaskCount() < camera.get().executor.getTaskCount()) Thread.sleep(5);
				// the camera ends each focus pass it was asked for
				if (shadowOf(device).hasRequestedAutoFocus()) shadowOf(device).invokeAutoFocusCallback(true, device);
				Thread.sleep(FRAME_MILLIS);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
			}

			if (isUp(captureButton)) {
				captureButton.performClick();
				Intent processingIntent = shadowOf(camera.get()).getNextStartedActivity();
				camera.pause();
				PPProcessingActivity processing = Robolectric.buildActivity(PPProcessingActivity.class, processingIntent).setup().get();
				ACTIVITIES.add(processing);
				while (!processing.isFinishing()) Thread.sleep(10);
				shadowOf(camera.get()).receiveResult(processingIntent, shadowOf(processing).getResultCode(),
						shadowOf(processing).getResultIntent());
			} else {
				// no sheet was seen: the user leaves the camera screen
				camera.pause();
			}
			shadowOf(unity).receiveResult(cameraIntent, shadowOf(camera.get()).getResultCode(),
					shadowOf(camera.get()).getResultIntent());
			unity.UnityBridge__HideCaptureUI();
		}
	}

	private static boolean isUp(ImageView captureButton) {
		return shadowOf(captureButton.getDrawable()).getCreatedFromResId() == R.drawable.han_capture_button_up;
	}

	/** The image fitted into a black frame of the camera's size, unstretched, as NV21 bytes. */
	private static byte[] nv21(String path, int width, int height) {
		Mat image = Imgcodecs.imread(path);
		if (image.empty()) throw new IllegalArgumentException("cannot read " + path);
		double scale = Math.min(width / (double) image.cols(), height / (double) image.rows());
		Size fitted = new Size(Math.round(image.cols() * scale), Math.round(image.rows() * scale));
		Mat canvas = new Mat(height, width, CvType.CV_8UC3, new Scalar(0, 0, 0));
		Rect place = new Rect((width - (int) fitted.width) / 2, (height - (int) fitted.height) / 2,
				(int) fitted.width, (int) fitted.height);
		Imgproc.resize(image, canvas.submat(place), fitted, 0, 0, Imgproc.INTER_AREA);

		Mat i420 = new Mat();
		Imgproc.cvtColor(canvas, i420, Imgproc.COLOR_BGR2YUV_I420);
		byte[] planes = new byte[width * height * 3 / 2];
		i420.get(0, 0, planes);
		byte[] nv21 = planes.clone();
		int ySize = width * height;
		int quarter = ySize / 4;
		for (int i = 0; i < quarter; i++) {
			nv21[ySize + 2 * i] = planes[ySize + quarter + i];
			nv21[ySize + 2 * i + 1] = planes[ySize + i];
		}
		return nv21;
	}
}
