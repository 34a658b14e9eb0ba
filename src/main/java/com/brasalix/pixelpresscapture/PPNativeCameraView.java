package com.brasalix.pixelpresscapture;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.JavaCameraView;

// Provides customization on the Open CV native java camera view to customize the FOCUS AREA for the camera.
public class PPNativeCameraView extends JavaCameraView {	
	/**
	 * Used until initializeCamera stores the real size; at 2000, the float focusAtPoint maps x to
	 * x - 1000.
	 */
	private int mViewWidth = 2000;
	private int mViewHeight = 2000;
	
	public PPNativeCameraView(Context context, int cameraId) {
		super(context, cameraId);
	}

	public PPNativeCameraView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	// Switch to continuous auto focus mode and clear the focus areas.
	public void setContinuousAutoFocus() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			
			// Choose the appropriate auto focus mode
			if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			
			// Clear out the focus areas
			parameters.setFocusAreas(null);
			
			// Focus areas set to null let the driver choose; if setParameters fails, the error is
			// printed and the camera keeps its old settings.
			try {
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	
	
	public void focusAtPoint(float x, float y, final Camera.AutoFocusCallback callback) {
	 	// For example, a view width of 1000 and x of 250 give 250 * 2000 / 1000 = 500, less 1000
	 	// gives -500, in the camera's -1000 to 1000 range.
	 	float newX = x * 2000 / mViewWidth;
	    int androidX = (int) (newX) - 1000;
	    
	    float newY = y * 2000 / mViewHeight;
	    int androidY = (int) (newY) - 1000;
	    
	    focusAtPoint(androidX, androidY, callback);
	}
	
	public void focusAtPoint(int point_x, int point_y, final Camera.AutoFocusCallback callback) {
		if (mCamera != null) {
			// Any auto focus still running is cancelled before the parameters change.
			mCamera.cancelAutoFocus();
			
			Rect focusRect = new Rect(
					point_x, 
					point_y,
					point_x + 1, point_y + 1
			);
			
			Camera.Parameters parameters = mCamera.getParameters();
			
			// Choose the appropriate auto focus mode
			if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
	
			List<Camera.Area> focusList = new ArrayList<Camera.Area>();
			// 1000 is the highest weight a Camera.Area accepts.
			Camera.Area focusArea = new Camera.Area(focusRect, 1000);
			focusList.add(focusArea);
			parameters.setFocusAreas(focusList);
			
			try {
				// Apply the single-point auto focus and start it.
				mCamera.cancelAutoFocus();				
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				
				// The caller's callback runs only from inside the branch that switches the mode
				// back to continuous.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					// After one focus, switch back to continuous if we aren't already in continuous mode.
					public void onAutoFocus(boolean success, Camera camera) {
						// If not already continuous mode, then set it as such
						if (camera.getParameters().getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
							Camera.Parameters parameters = camera.getParameters();
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							parameters.setFocusAreas(null);
							camera.setParameters(parameters);
							camera.startPreview();
							
				            callback.onAutoFocus(success, camera);
						}
					}
				});
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Reports failure to the caller instead of leaving it without a callback.
				callback.onAutoFocus(false, mCamera);
			}
		}		
	}

	
	@Override
	protected boolean initializeCamera(int width, int height)
	{
		// Save width/height so we can calculate coordinates
		mViewWidth = width;
		// Saved before the base class starts the camera, so focus coordinates scale to this
		// preview size.
		mViewHeight = height;
		
		// Let the base class do its thing:
		return super.initializeCamera(width, height);
	}
	
}
