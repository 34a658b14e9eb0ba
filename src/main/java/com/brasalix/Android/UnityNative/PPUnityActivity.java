package com.brasalix.Android.UnityNative;

import android.content.Intent;
import android.os.Bundle;

import com.brasalix.pixelpresscapture.PPCameraActivity;
import com.brasalix.pixelpresscapture.PixelPressAPI;
import com.turner.pixelpressadventuretime.PluginUnityActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Unity-facing activity that starts the camera capture and reports the result to the Unity object
 * "HANUnityGameObject" through UnityPlayer messages.
 */
public class PPUnityActivity extends PluginUnityActivity {
	private static int CAPTURE_REQUEST = 0;
	
	public void UnityBridge__CaptureSheet() {
        // You need to make sure the shared objects are loaded
        System.loadLibrary("opencv_java");
        // Both native libraries are loaded before the capture activity starts. onCreate already
        // loaded them, and loading an already loaded library again has no further effect.
        System.loadLibrary("pixelpress_capture");
		Intent myIntent = new Intent(this, PPCameraActivity.class);
		startActivityForResult(myIntent, CAPTURE_REQUEST); 
	}
	
	public void UnityBridge__HideCaptureUI() {
		UnityPlayer.UnitySendMessage("HANUnityGameObject", "HANU__hideCompleted", "");	
	}

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        System.loadLibrary("opencv_java");
        System.loadLibrary("pixelpress_capture");
      
		UnityPlayer.UnitySendMessage("HANUnityGameObject", "HANU_SetVersion", PixelPressAPI.GetHANVersion());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes other than the capture request go to the base class so its own results are
		// still handled.
		if (requestCode == CAPTURE_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// The capture result arrives as the "GridData" string extra. Unity gets the same
				// method name on success and on cancel, and an empty string means no capture.
				String gridData = data.getStringExtra("GridData");
				UnityPlayer.UnitySendMessage("HANUnityGameObject", "HANU__glyphCaptureCompleted", gridData);
			} else {
				// if the user did not complete capture, just send a message back to Unity without GridData
				UnityPlayer.UnitySendMessage("HANUnityGameObject", "HANU__glyphCaptureCompleted", "");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
