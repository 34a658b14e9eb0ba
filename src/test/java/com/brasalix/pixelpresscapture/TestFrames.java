package com.brasalix.pixelpresscapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gray camera frames for the tests, and their delivery to the camera screen. A sheet is a dark
 * frame with eight bright alignment boxes around a white drawing area of the paper's landscape
 * size, centered in the frame.
 */
public final class TestFrames {
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	/**
	 * A Mat made from another's address frees that native Mat again when it is collected, so the
	 * tests keep each such Mat, and each processing screen that holds one, for the whole run.
	 */
	private static final List<Object> KEPT = new ArrayList<>();

	private TestFrames() { }

	public static <T> T keep(T object) {
		KEPT.add(object);
		return object;
	}

	public static Mat sheet(JPaperType paper) {
		return sheet(paper, 1);
	}

	/** leftCenterSize is the side of the left center box, in cells; the other boxes are one cell. */
	public static Mat sheet(JPaperType paper, double leftCenterSize) {
		int w = PaperTypeUtilities.landscapeWidthForPaper(paper);
		int h = PaperTypeUtilities.landscapeHeightForPaper(paper);
		double cropWidth = Math.min(WIDTH, HEIGHT * w / (double) h);
		int cell = (int) Math.min(cropWidth / (w + 4.5), cropWidth * h / w / (h + 4.5));
		double left = (WIDTH - (w + 4) * cell) / 2.0;
		double top = (HEIGHT - (h + 4) * cell) / 2.0;

		Mat frame = blank();
		Imgproc.rectangle(frame, new Point(left + 2 * cell, top + 2 * cell),
				new Point(left + (w + 2) * cell - 1, top + (h + 2) * cell - 1), new Scalar(255), -1);
		double[][] centers = {
				{1, 1.5}, {w + 3, 1.5}, {1, h + 2.5}, {w + 3, h + 2.5},
				{(w + 4) / 2.0, 1.3}, {(w + 4) / 2.0, h + 2.7},
				{w + 3, (h + 4) / 2.0}, {1, (h + 4) / 2.0}};
		for (int i = 0; i < centers.length; i++) {
			double side = (i == centers.length - 1 ? leftCenterSize : 1) * cell;
			double x = left + centers[i][0] * cell - side / 2;
			double y = top + centers[i][1] * cell - side / 2;
			Imgproc.rectangle(frame, new Point(x, y), new Point(x + side - 1, y + side - 1), new Scalar(255), -1);
		}
		return frame;
	}

	public static Mat blank() {
		return new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(0));
	}

	/**
	 * Gives the frame to the screen's camera as NV21 preview data (the gray frame as its Y plane),
	 * waits until the screen has checked it, then runs what that posted to the UI thread.
	 */
	public static void feed(PPCameraActivity activity, Mat gray) throws InterruptedException {
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		byte[] y = new byte[WIDTH * HEIGHT];
		gray.get(0, 0, y);
		System.arraycopy(y, 0, nv21, 0, y.length);
		shadowOf(camera(activity)).invokePreviewCallback(nv21);
		while (activity.executor.getCompletedTaskCount() < activity.executor.getTaskCount()) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an activity that finishes from a thread of its own. */
	public static void awaitFinish(Activity activity) throws InterruptedException {
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
		}
	}

	public static Camera camera(PPCameraActivity activity) {
		return ReflectionHelpers.getField(activity.findViewById(R.id.pp_capture_cameraView), "mCamera");
	}
}
