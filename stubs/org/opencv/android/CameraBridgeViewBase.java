// Stand-in for OpenCV's Android camera bridge (org.opencv.android.CameraBridgeViewBase), whose
// served build runs only on a phone. It holds the members this project calls: the listener, and
// enableView / disableView, which connect and disconnect the camera of the subclass.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

	public interface CvCameraViewFrame {
		Mat rgba();

		Mat gray();
	}

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	public static final int CAMERA_ID_ANY = -1;

	protected int mFrameWidth;
	protected int mFrameHeight;
	protected int mCameraIndex = CAMERA_ID_ANY;
	private CvCameraViewListener2 mListener;
	private boolean mConnected = false;

	public CameraBridgeViewBase(Context context, int cameraId) {
		super(context);
		mCameraIndex = cameraId;
	}

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	// Opens the camera at the view's size and reports the frame size to the listener.
	public void enableView() {
		if (mConnected) return;
		mConnected = connectCamera(getWidth(), getHeight());
		if (mConnected && mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
	}

	// Stops and releases the camera, then tells the listener.
	public void disableView() {
		if (!mConnected) return;
		mConnected = false;
		disconnectCamera();
		if (mListener != null) mListener.onCameraViewStopped();
	}

	// Hands a frame to the listener; what it returns would be drawn on a phone's screen.
	protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
		if (mListener != null) mListener.onCameraFrame(frame);
	}

	protected abstract boolean connectCamera(int width, int height);

	protected abstract void disconnectCamera();
}
