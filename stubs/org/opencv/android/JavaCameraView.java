// Stand-in for OpenCV's org.opencv.android.JavaCameraView, whose served build runs only on a phone:
// the same bridge over android.hardware.Camera, with the members this project calls. Each NV21
// preview frame becomes a CvCameraViewFrame: gray() is its Y plane, rgba() the converted colours.
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("deprecation")
public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

	protected Camera mCamera;

	public JavaCameraView(Context context, int cameraId) {
		super(context, cameraId);
	}

	public JavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Opens the camera and starts its preview at the largest size that fits width x height, or at
	// the camera's current size when none fits (as before the view is laid out).
	protected boolean initializeCamera(int width, int height) {
		mCamera = (mCameraIndex == CAMERA_ID_ANY) ? Camera.open() : Camera.open(mCameraIndex);
		if (mCamera == null) return false;

		Camera.Parameters params = mCamera.getParameters();
		Camera.Size size = params.getPreviewSize();
		int best = 0;
		for (Camera.Size candidate : params.getSupportedPreviewSizes()) {
			if (candidate.width <= width && candidate.height <= height && candidate.width * candidate.height > best) {
				best = candidate.width * candidate.height;
				size = candidate;
			}
		}
		mFrameWidth = size.width;
		mFrameHeight = size.height;
		params.setPreviewFormat(ImageFormat.NV21);
		params.setPreviewSize(mFrameWidth, mFrameHeight);
		mCamera.setParameters(params);
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
		return true;
	}

	@Override
	protected boolean connectCamera(int width, int height) {
		return initializeCamera(width, height);
	}

	@Override
	protected void disconnectCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
		yuv.put(0, 0, data);
		deliverAndDrawFrame(new JavaCameraFrame(yuv, mFrameWidth, mFrameHeight));
	}

	private static class JavaCameraFrame implements CvCameraViewFrame {
		private final Mat mYuvFrameData;
		private final int mWidth;
		private final int mHeight;

		JavaCameraFrame(Mat yuv, int width, int height) {
			mYuvFrameData = yuv;
			mWidth = width;
			mHeight = height;
		}

		@Override
		public Mat gray() {
			return mYuvFrameData.submat(0, mHeight, 0, mWidth);
		}

		@Override
		public Mat rgba() {
			Mat rgba = new Mat();
			Imgproc.cvtColor(mYuvFrameData, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
			return rgba;
		}
	}
}
