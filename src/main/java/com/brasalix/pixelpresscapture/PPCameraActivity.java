package com.brasalix.pixelpresscapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Drives one capture: steady the device, focus, scan frames for a paper, then hand a good frame to
 * PPProcessingActivity and pass its result back to the caller.
 */
@SuppressWarnings("deprecation")
public class PPCameraActivity extends Activity implements CvCameraViewListener2 {
	// Earlier in the program state, a motion detector is used to check for still-ness.
	//	Apparently when the camera is focusing it can cause device motion as well, so even if the user is perfectly still it can report false positives
	enum CameraCaptureState {
		Initial(0) // waiting to become "visible" (view has appeared, eg the camera has come on)
		, Steadying(1) // Start up the motion detector, fire the 'start' continuous auto focus, wait for motion to go still
		, Focusing(2) // Start a "one pass" auto focus, then wait for camera to stop actively auto focusing, or for a timeout.
		, Focused(3) // Wait a second before going to 'scanning', so that motion detection has a chance to spot still device
		, Scanning(4) // Looking for a paper, and then a glare-reduced image we can quality control
		, Capturing(5) // Video preview is all white
		, Captured(6) // A good image has been taken; the camera view is disabled
		, AwaitingSnap(7)
		, Snap(8) // Video preview is black
		, Flash(9) // Video preview is black
		, Done(10);
		
		/**
		 * Leaving Captured re-enables the camera only for states whose value is lower than
		 * Captured's, so the declared order matters.
		 */
		public final int value;
		
		CameraCaptureState(int value) {
			this.value = value;
		}
	} 
	
	private CameraCaptureState captureState = CameraCaptureState.Initial;
	
	/**
	 * Set by setCaptureState on every transition; the timeouts in processImage are measured from
	 * it.
	 */
	long timeInCaptureState;
	
	private PPSteadyMotion motion = null;
	
	// state variables
	private PPNativeCameraView     mOpenCvCameraView = null;
	
	private JPaperType paper = JPaperType.MultiSheet_40x20;
	private boolean captureButtonEnabled = false;
	
	private final long CAPTURE_BUTTON_ENABLE_TIME = 2500;
    private final long TIME_TO_SKIP_STILL_CHECK = 1500;
    private final long TIME_TO_FORCE_FOCUS = 800;
    private final long TIME_TO_FORCE_REFOCUS = 8000;    
    /**
     * Pushed 2500 ms ahead by every high quality frame; the capture button turns off only once
     * this time has passed.
     */
    private long      captureButtonDisableTime = 999999999;
    private boolean   rotateCameraOutput = false;
    /**
     * Set just before the processing screen opens, so the pause caused by that launch does not
     * cancel this activity.
     */
    private boolean   isProcessingImage = false;
    
    /**
     * One worker and a queue of one, with extra tasks discarded: at most one frame is processed
     * and one waits, and newer frames are dropped instead of piling up behind the camera.
     */
    ThreadPoolExecutor executor;
    
    // Ui Elements
    ImageButton       captureSize20x20ButtonIndicator;
    ImageButton       captureSize20x40ButtonIndicator;
    ImageButton       captureSize40x20ButtonIndicator;
    ImageButton       captureSize40x40ButtonIndicator;

    ViewGroup         cameraGuideSquare;  // Images of sheet size
    ViewGroup         cameraGuideRectangle; // Images of sheet size rectangle
    
    private ImageView captureButton;
    
    View              topLandscapeIndicator;
    View 			  topPortraitIndicator;
    
    // Image view showing the current capture selection
    ImageView         currentSheetSizeImageView;
    
    // camera image handed to the processing screen
    private Mat        satisfactoryFrame;
    private Mat        imageToKeep;

    View cropView;
    
    static final int PROCESSING_REQUEST = 0;
       
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Hide the statusbar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_ppcamera);
        
        
        // Create clean image
        satisfactoryFrame = Mat.zeros(0, 0, 1);
        
        imageToKeep = Mat.zeros(0, 0, 1);        
        captureButton = findViewById(R.id.pp_captureButton);
        
        cropView = this.findViewById(R.id.pp_capture_cropView);     
        
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mOpenCvCameraView = findViewById(R.id.pp_capture_cameraView);
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);        
        mOpenCvCameraView.setCvCameraViewListener(this);
                
        // Initialize UI elements
        captureSize20x20ButtonIndicator = findViewById(R.id.pp_CaptureSize20x20ButtonIndicator);
        captureSize20x40ButtonIndicator = findViewById(R.id.pp_CaptureSize20x40ButtonIndicator);
        captureSize40x20ButtonIndicator = findViewById(R.id.pp_CaptureSize40x20ButtonIndicator);
        captureSize40x40ButtonIndicator = findViewById(R.id.pp_CaptureSize40x40ButtonIndicator);
   
        cameraGuideSquare = findViewById(R.id.han_cameraFrameSquare);
        cameraGuideRectangle = findViewById(R.id.han_cameraFrameRectangle);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        
        // Resize camera preview squares
        int shortEdge = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // For example, a 1920x1080 screen gives a 756 pixel square.
        int squareHeight = (int)(shortEdge * 0.70);
        
        // rectangle is different: 
        // if screen is taller than wide, then base rectangle height on screen width
        // if screen is wider than tall, 0.35 * width would result in short boxes... so make required height 80% of shortest edge
        int rectangleHeight;
        
        // For 1920x1080, 1080 is not below 672, so the rectangle is 672 high and 1344 wide; for
        // 2000x600 it is 480 by 960.
        if (displayMetrics.heightPixels < displayMetrics.widthPixels * 0.35) {
        	rectangleHeight = (int)(displayMetrics.heightPixels * 0.8);
        } else {
        	rectangleHeight = (int)(displayMetrics.widthPixels * 0.35);
        }
        
        ViewGroup.LayoutParams params = cameraGuideSquare.getLayoutParams();
        params.height = squareHeight;
        params.width = squareHeight;
        cameraGuideSquare.setLayoutParams(params);

        ViewGroup.LayoutParams rectParams = cameraGuideRectangle.getLayoutParams();
        rectParams.height = rectangleHeight;
        // The rectangle guide always keeps a 2:1 width to height ratio.
        rectParams.width = rectangleHeight * 2;
        cameraGuideRectangle.setLayoutParams(rectParams);
                
        topLandscapeIndicator = findViewById(R.id.pp_imageViewTopLandscapeIndicator);
        topPortraitIndicator = findViewById(R.id.pp_imageViewTopPortraitIndicator);
        
        currentSheetSizeImageView = findViewById(R.id.imageViewCurrentSheetSize);
   
        pickPaperType(paper);
        
        // setup executor service to handle image processing
        executor = new ThreadPoolExecutor(
        		1, 
        		1, 
        		1,
        		TimeUnit.SECONDS,
        		new ArrayBlockingQueue<Runnable>(1), 
        		new ThreadPoolExecutor.DiscardPolicy()
        );
        
        // Locks to landscape; if the display is not currently at ROTATION_90, reverse landscape is
        // requested instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = wm.getDefaultDisplay().getRotation();
        
        switch(rotation) {
            case Surface.ROTATION_90: 
            	// ignore
                break;
            default: 
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
            	break; 
        }
    }
    
    // Decides whether the camera output has to be flipped for display
    void setCameraDisplayOrientation() {

    	// Only ROTATION_180 flips the preview; 0, 90 and 270 show it unflipped.
    	int rotation = this.getWindowManager().getDefaultDisplay().getRotation();        
        switch (rotation) {
            case Surface.ROTATION_0:
                rotateCameraOutput = false;
                break;
            case Surface.ROTATION_180:
                rotateCameraOutput = true;
                break;
            default:
                rotateCameraOutput = false;
        }    	
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // A late auto focus callback is ignored once the state is no longer Focusing.
        setCaptureState(CameraCaptureState.Initial);
        
        // Drops any held frame so a resume cannot hand over a stale image.
        imageToKeep = Mat.zeros(0, 0, 1);
        
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        
        // If the paused view isn't because the processing screen is being displayed, then
        //	assume user has cancelled.
        if (!isProcessingImage) {
        	// Any pause other than opening the processing screen is treated as the user
        	// cancelling.
        	setResult(RESULT_CANCELED);
        	finish();
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (motion != null) {
    		motion.addObserverBlockForStill(null);
    		motion = null;
    	}
    	
    	imageToKeep = Mat.zeros(0, 0, 1);

    	if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        
    	executor.shutdown();
    	executor = null;
    }

    
    /**
     * Creates the detector lazily; the thresholds below are set only on creation, and the same
     * instance is reused afterwards.
     */
    PPSteadyMotion getMotionManager() {
    	if (motion == null) {
    		motion = new PPSteadyMotion(this);
    		
    		// Default thresholds
            motion.stillLowThreshold = 0.0392;
            motion.stillHighThreshold = 0.0417;
            motion.minimumTimeForStill = 150;     		

    	}
    	
    	return motion;
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume starts over on the 40x20 sheet, whatever was picked before.
        pickPaperType(JPaperType.MultiSheet_40x20);
        mOpenCvCameraView.enableView();
   
        getMotionManager();
    }

    
	/**
	 * Shows only the indicator and guide for the picked size; a value outside the four cases
	 * leaves the views as they were.
	 */
	public void pickPaperType(final JPaperType newPaper) {
		paper = newPaper;	
		
        // update img view to new capture selection
		// update button indicators and the camera frame
        switch(paper) {
        case MultiSheet_20x20:
            captureSize20x20ButtonIndicator.setVisibility(View.VISIBLE);
            captureSize20x40ButtonIndicator.setVisibility(View.GONE);
            captureSize40x20ButtonIndicator.setVisibility(View.GONE);
            captureSize40x40ButtonIndicator.setVisibility(View.GONE);
            
            currentSheetSizeImageView.setImageResource(R.drawable.han_20x20);
            topLandscapeIndicator.setVisibility(View.VISIBLE);
            topPortraitIndicator.setVisibility(View.INVISIBLE);
            
            cameraGuideSquare.setVisibility(View.VISIBLE);
            cameraGuideRectangle.setVisibility(View.INVISIBLE);
            break;
        case MultiSheet_20x40:
            captureSize20x20ButtonIndicator.setVisibility(View.GONE);
            captureSize20x40ButtonIndicator.setVisibility(View.VISIBLE);
            captureSize40x20ButtonIndicator.setVisibility(View.GONE);
            captureSize40x40ButtonIndicator.setVisibility(View.GONE);
            
            currentSheetSizeImageView.setImageResource(R.drawable.han_20x40);
            topLandscapeIndicator.setVisibility(View.INVISIBLE);
            topPortraitIndicator.setVisibility(View.VISIBLE);

            cameraGuideSquare.setVisibility(View.INVISIBLE);
            cameraGuideRectangle.setVisibility(View.VISIBLE);
            break;
        case MultiSheet_40x20:
            captureSize20x20ButtonIndicator.setVisibility(View.GONE);
            captureSize20x40ButtonIndicator.setVisibility(View.GONE);
            captureSize40x20ButtonIndicator.setVisibility(View.VISIBLE);
            captureSize40x40ButtonIndicator.setVisibility(View.GONE);
            
            currentSheetSizeImageView.setImageResource(R.drawable.han_40x20);
            topLandscapeIndicator.setVisibility(View.VISIBLE);
            topPortraitIndicator.setVisibility(View.INVISIBLE);
            
            cameraGuideSquare.setVisibility(View.INVISIBLE);
            cameraGuideRectangle.setVisibility(View.VISIBLE);

            break;
        case MultiSheet_40x40:
            captureSize20x20ButtonIndicator.setVisibility(View.GONE);
            captureSize20x40ButtonIndicator.setVisibility(View.GONE);
            captureSize40x20ButtonIndicator.setVisibility(View.GONE);
            captureSize40x40ButtonIndicator.setVisibility(View.VISIBLE);
         
            currentSheetSizeImageView.setImageResource(R.drawable.han_40x40);
            topLandscapeIndicator.setVisibility(View.VISIBLE);
            topPortraitIndicator.setVisibility(View.INVISIBLE);
            
            cameraGuideSquare.setVisibility(View.VISIBLE);
            cameraGuideRectangle.setVisibility(View.INVISIBLE);
        	break;
        default:
        	break;
        }
        
        updateGuideViews();
        
	}
    
    // By default, do nothing - subclasses should override this
    public void updateGuideViews() {}

    @Override
    public void onCameraViewStarted(int width, int height) {                
    	// Steadying starts paper detection on incoming frames and starts the 800 ms force-focus
    	// timeout.
    	setCaptureState(CameraCaptureState.Steadying);
    	    	
    	// Trigger a focus each time the device comes to rest
    	getMotionManager().addObserverBlockForRepeatedStill(new Runnable() {
    		@Override
    		public void run() {
    			// Focusing is posted to the UI thread because it changes views.
    			PPCameraActivity.this.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					forceFocus();
    				}
    			});
    		}
    	});
    }
    
    public void forceFocus() {
    	// Focus requests made outside Steadying or Scanning are ignored by focusAtPoint.
    	focusAtPoint(0, 0);
    	
    	getMotionManager().addObserverBlockForStill(new Runnable() {
    		@Override
    		public void run() {}
    	});    	
    }
    
    
    public void focusAtPoint(int x, int y) {
    	// Only trigger a new auto focus once we've achieved steadying and only if there's no current focusing going on
    	if (captureState == CameraCaptureState.Steadying || captureState == CameraCaptureState.Scanning) {
    		// Entering Focusing first blocks further requests while this pass runs.
    		setCaptureState(CameraCaptureState.Focusing);
    		mOpenCvCameraView.focusAtPoint(x, y, 
					new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							// A callback that arrives after the state has moved on, such as after
							// a pause or a capture, is ignored.
							if (captureState == CameraCaptureState.Focusing)
							{
								// Focused moves on to Scanning once the device is still, or after
								// 1500 ms without paper through processImage.
								setCaptureState(CameraCaptureState.Focused);
								
								// set it up so that the UI indicates we've achieved focus.
								// For UI validation, we only do this after the device has come to rest
								getMotionManager().addObserverBlockForStill(new Runnable() {
									@Override
									public void run() {
										PPCameraActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												deviceIsStill();
											}
										});
									}
								});
							}
						}
				}
    		);
    	}
    }

    
    void deviceIsStill() {
    	// Ignored unless still Focused, so a late still event cannot pull the flow back from a
    	// later state.
    	if (captureState == CameraCaptureState.Focused) {
    		// switch to looking for a paper in focus
    		setCaptureState(CameraCaptureState.Scanning);
    	}
    }
    
    public void fallbackToSteadying() {    	
    	setCaptureState(CameraCaptureState.Steadying);
    	mOpenCvCameraView.setContinuousAutoFocus();
    }
    
    @Override
    public void onCameraViewStopped() {}
    
    
    // Hands the captured frame over to the processing activity
    public void foundSatisfactoryFrame(Mat frame) {
        // Copied into a field this activity keeps: the processing screen reads this native memory
        // by address, and captureButtonPressed replaces imageToKeep right afterwards.
        frame.copyTo(satisfactoryFrame);
        
        long addr = satisfactoryFrame.getNativeObjAddr();
        
        try {   
            Intent intent = new Intent(this, PPProcessingActivity.class);
            // Only the native pointer crosses the intent; it stays valid only while this activity
            // keeps satisfactoryFrame alive.
            intent.putExtra("CVImageAddress", addr);
            intent.putExtra("PaperType", paper.value );
            // Must be set before the launch, because the launch pauses this activity and onPause
            // finishes it unless this is true.
            isProcessingImage = true;
            startActivityForResult(intent, PROCESSING_REQUEST);
            
        }
        catch (Exception ex) {
        	// A failed launch ends the capture as cancelled.
        	setResult(RESULT_CANCELED);
        	finish();
        }
    }

    // From the image processing activity, tells us it's finished or something went wrong...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// depending on the activity we called, we treat the resultCode differently
    	
    	if (requestCode == PROCESSING_REQUEST) {
    		// Return the result and its data to the caller to handle.
    		if (resultCode == RESULT_OK) {
    			// Forwards the processing result as this activity's own, then closes so the caller
    			// receives it directly.
    			setResult(resultCode, data);
    		} else {
    			setResult(resultCode);
    		}
    		finish();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    
    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
    	Mat frame;
    	
    	// Pick the frame we report on; processing works on the gray channel only
    	
    	switch (captureState) {
    	// These states queue no processing work; the preview is still returned below.
    	case Initial: // Ignore everything
    	case Focusing: // Ignore everything
    	case Capturing: // Ignore everything
    	case Captured: // If we're here, ignore everything
    	case AwaitingSnap:
    	case Snap: 
    	case Flash: 
    	case Done: // Ignore everything
    		break;
    	default:
        	// Cloned because the frame's buffers are reused for the next camera frame while the
        	// worker may still be reading them. The worker releases it once checked; a good frame
        	// has been copied into imageToKeep by then.
        	final Mat grayClone = inputFrame.gray().clone();
        	
    		// Handle the image processing (look for paper and check quality) asynchronously
        	executor.execute(new Runnable() {
        		@Override
        		public void run() {
                	processImage(grayClone);
                	grayClone.release();
        		}
        	});
        	
    		break;
    	}
    	
    	// Flipping both axes with -1 turns the preview 180 degrees, as set by
    	// setCameraDisplayOrientation for ROTATION_180.
    	if (rotateCameraOutput) {
	        Mat outputFrame = inputFrame.rgba();
	        
	        // Rotate it before sending it back for display
	        // Create target Matrix for the flipped image
	        frame = new Mat (outputFrame.rows (), outputFrame.cols (), outputFrame.type());
	
	        // Flip around both axis and write this output image into output Matrix
	        Core.flip(outputFrame, frame, -1);   
	    }
	    else {
	        frame = inputFrame.rgba();
	    }    	
    	
    	return frame;
    }

    enum GuideStatus {
    	GREEN,
    	RED,
    	BLACK
    }
    /**
     * Called from the worker thread; the colour is applied on the UI thread. BLACK and any other
     * value show as mid gray.
     */
    void setGuideDisplay(GuideStatus guideStatus) {
    	int newColor;
    	
    	switch (guideStatus) {
    	case GREEN:
    	    newColor = Color.rgb(0x4D, 0xFF, 0x4D);
    	    break;
    	case RED:
    	    newColor = Color.rgb(0xFF, 0x4D, 0x4D);
    	    break;
    	case BLACK:
    	default:
    		newColor = Color.rgb(0x80, 0x80, 0x80);
    		break;
    	}
    	
        // Run update on UI thread as it will change colours
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one guide is recoloured; if both are visible, the rectangle wins.
				if (cameraGuideRectangle.getVisibility() == View.VISIBLE) {
					// change the color of all children
			    	final int count = cameraGuideRectangle.getChildCount();
			    	
			    	for (int index = 0; index < count; ++index) {
			    		final View frame = cameraGuideRectangle.getChildAt(index);
			    		
			    		frame.setBackgroundColor(newColor);
			    	}
				} else if (cameraGuideSquare.getVisibility() == View.VISIBLE) {
					// change the color of all children
			    	final int count = cameraGuideSquare.getChildCount();
			    	
			    	for (int index = 0; index < count; ++index) {
			    		final View frame = cameraGuideSquare.getChildAt(index);
			    		
			    		frame.setBackgroundColor(newColor);
			    	}
				}
			}
        });
    }
    
    /**
     * Runs on the executor thread. Capturing, Captured, Snap and Flash drop the frame; Focusing
     * frames are still checked.
     */
    protected void processImage(Mat image) {
    	if (captureState == CameraCaptureState.Focusing ||
    		captureState == CameraCaptureState.Capturing ||    		
    		captureState == CameraCaptureState.Captured ||
    		captureState == CameraCaptureState.Snap ||
    		captureState == CameraCaptureState.Flash)
    	{
    		if (captureState == CameraCaptureState.Focusing) {
    			// Focusing frames are still checked
    		} else {
        		return;
    		}
    	}

	    // Step 1: Try to find a paper
		double imgQuality = PixelPressAPI.quickVerifyImage(image, paper);
    	
    	// We find the paper, can optimize focus and capture the frame
    	if (imgQuality > 0.0) {
    		setGuideDisplay(GuideStatus.GREEN);

    		// A quality of 0.86 or more counts as capture quality: the frame is kept and the
    		// button is enabled for 2500 ms.
    		if (imgQuality >= 0.86) {
			    captureButtonDisableTime = System.currentTimeMillis() + CAPTURE_BUTTON_ENABLE_TIME;
			    // Locked with captureButtonPressed, so a press never hands over a half-copied frame.
			    synchronized (this) {
			    	image.copyTo(imageToKeep);
			    	captureButtonEnabled = true;
			    }
			    
			    runOnUiThread(new Runnable() {
					@Override
					public void run() {
						captureButton.setImageResource(R.drawable.han_capture_button_up);
						setGuideDisplay(GuideStatus.GREEN);
					}
			    });
				
				// After the enable time, clear the "high quality" image flag
				captureButton.postDelayed(new Runnable() {
					// Each good frame pushes captureButtonDisableTime forward, so older delayed
					// checks find it still in the future and leave the button on.
					public void run() {
						if (captureButtonDisableTime < System.currentTimeMillis()) {
							disableCaptureButton();
						}
					}
				}, CAPTURE_BUTTON_ENABLE_TIME);
			    	
			    	return;
    		} else if (captureState == CameraCaptureState.Steadying) {
    			// If a paper is seen at too low a quality while steadying, focus at once instead
    			// of waiting for the timeout.
    			focusAtPoint(0, 0);
    		}
    		
    		return;
    	} else {
    		// The guide stays green while a recent good frame can still be captured.
    		if (!captureButtonEnabled) {
    			setGuideDisplay(GuideStatus.RED);
    		}
    		
    		// Handle the different auto focus states
    		// While scanning, check for a long time out where we'll also switch to re-focusing
    		switch (captureState) {
    		case Focused: // if we're focused and still don't have a good detected paper, then force us back on "scanning" for new paper
    	    	// Focused for 1500 ms with no paper: stop waiting for stillness.
    	    	if (System.currentTimeMillis() - timeInCaptureState > TIME_TO_SKIP_STILL_CHECK) {
    	    		setCaptureState(CameraCaptureState.Scanning);    			
    	    	}
    	    	break;
    		case Steadying:
    			// Steadying for 800 ms with no paper: force a focus pass.
    			if (System.currentTimeMillis() - timeInCaptureState > TIME_TO_FORCE_FOCUS) {
    				focusAtPoint(0,0);
    			}
    			break;
    		case Scanning:
    			// Scanning for 8000 ms with no paper: refocus; entering Focusing resets the clock
    			// through setCaptureState.
    			if (System.currentTimeMillis() - timeInCaptureState > TIME_TO_FORCE_REFOCUS) {
    				focusAtPoint(0, 0);		    			
    			}
    		default:
    			break;
    		}
    	}
    }
    
    protected void disableCaptureButton() {
    	// Rechecks the time, so a good frame that arrived after this check was posted keeps the
    	// button on.
    	if (captureButtonEnabled && captureButtonDisableTime < System.currentTimeMillis()) {
			captureButtonEnabled = false;
        	captureButton.setImageResource(R.drawable.han_capture_button_inactive);
    	}
    }
    
    void setCaptureState(CameraCaptureState nextState)
    {
    	CameraCaptureState prevState = captureState;
    	
    	captureState = nextState;
    	// Resets the timeout clock on every transition, including a repeat of the same state.
    	timeInCaptureState = System.currentTimeMillis();
    	
    	float cropViewAlpha = 0;
    	boolean cameraViewVisible = true;
    	int backgroundColor = 0;
    	
    	switch (captureState) {
    	case Initial:
    	case Captured:
    	case AwaitingSnap:
    	case Snap:
    	case Flash:
    	case Done:
    		// For this set of states, it's fully visible (no time for animating changes as the camera is snapping it)
    		cropViewAlpha = 1f;
    	// The terminal states fall through to here: like Capturing they hide the guides, but with
    	// a black fill and an opaque crop view.
    	case Capturing:
    		cameraViewVisible = false;
    		
    		// Apply immediate changes.  Uses a white background while capturing, black otherwise.
    		if (captureState == CameraCaptureState.Capturing) {
    			backgroundColor = Color.WHITE;
    		} else {
    			backgroundColor = Color.BLACK;
    		}
    		break;
    	default:
    		// state does not effect any of these values, so ignore it.
    		break;
    	}
    	
    	// the camera view is switched off while in the Captured state and on again when going back to an earlier state
    	if (prevState == CameraCaptureState.Captured && nextState.value < CameraCaptureState.Captured.value) {
			// Leaving Captured for an earlier state turns the camera back on; Done has a higher
			// value, so Captured followed by Done keeps it off.
			mOpenCvCameraView.enableView();
    	} else if (nextState == CameraCaptureState.Captured && prevState != CameraCaptureState.Captured) {
			mOpenCvCameraView.disableView();
    	}
    	
    	cropView.setAlpha(cropViewAlpha);
    	
    	// Seems to add a bit more flexibility to also control alpha through the visibility
    	if (cropViewAlpha == 0) {
    		// At zero alpha the crop view is also made invisible, so it is neither drawn nor
    		// touched.
    		cropView.setVisibility(View.INVISIBLE);
    	} else {
    		cropView.setVisibility(View.VISIBLE);
    	}
    	
    	if (cameraViewVisible) {
    		cameraGuideRectangle.setAlpha(1);
    		cameraGuideSquare.setAlpha(1);
    	} else {
    		cameraGuideRectangle.setAlpha(0);
    		cameraGuideSquare.setAlpha(0);
    	}
    	
    	// When the guides are hidden, fill the camera view with the state's background colour
    	if (!cameraViewVisible) {
    		mOpenCvCameraView.setBackgroundColor(backgroundColor);
    	}
    }
	
    public synchronized void captureButtonPressed(View ui) {
    	// rows() > 0 tells a held frame apart from the empty 0x0 placeholder.
    	if (captureButtonEnabled && imageToKeep.rows() > 0) {
    		captureButtonEnabled = false;
    		captureButton.setImageResource(R.drawable.han_capture_button_inactive);
    		
    		// Captured switches the camera view off; Done then keeps it off because its value is
    		// higher.
    		setCaptureState(CameraCaptureState.Captured);
    		setCaptureState(CameraCaptureState.Done);
    		
    		foundSatisfactoryFrame(imageToKeep);
    		
    		// The frame already lives in satisfactoryFrame, so the held one is dropped to stop a
    		// second press from resending it.
    		imageToKeep = Mat.zeros(0, 0, 1);
    	} else {
        	captureButton.setImageResource(R.drawable.han_capture_button_inactive);
    	}
    }
    
    public void paperTypeButtonPressed(View view) {
    	// The button tag must hold an integer string; anything else throws NumberFormatException.
    	pickPaperType( JPaperType.fromInt(Integer.parseInt(view.getTag().toString())) );
    }
}
