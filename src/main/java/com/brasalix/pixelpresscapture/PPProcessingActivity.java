/*
 * Runs glyph capture on a photo already held in native OpenCV memory, passed in by address along
 * with a paper type, while a three-dot animation plays. onCreate reads the intent, builds the Mat
 * and sets up a Handler whose messages step the dot count. onResume starts that loop and, on its
 * first call, a worker thread that hands the image to PixelPressAPI.capturedGlyphsForImage and
 * returns the resulting string to the caller. onPause removes pending animation messages so the
 * loop stops while hidden.
 */
package com.brasalix.pixelpresscapture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.opencv.core.Mat;

public class PPProcessingActivity extends Activity {

    private Mat imageToProcess = null;
    private JPaperType paper;
    private Thread processThread = null;
    private Thread watchingThread = null;
    private AssetManager assetManager;
    private GlyphGridView gridView;

    private Handler animateHandler = null;
    private View dotViews[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get asset manager
        assetManager = getAssets();

        // Get input / intent values
        long inputImageIntAddress = getIntent().getLongExtra("CVImageAddress", 0);
        // Zero is what getLongExtra returns when the extra is absent, so a missing address is
        // handled the same as an invalid one.
        if (inputImageIntAddress == 0) {
            // input address not valid, fail activity
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // Without a PaperType extra the paper falls back to MultiSheet_40x20.
            int inputPaper = getIntent().getIntExtra("PaperType", JPaperType.MultiSheet_40x20.value);
            paper = JPaperType.fromInt(inputPaper);
            // Get frame from intent
            imageToProcess = new Mat(inputImageIntAddress);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Show simple UI
        setContentView(R.layout.activity_ppprocessing);

        // Get image views from layout
        dotViews = new View[3];
        dotViews[0] = findViewById(R.id.pp_dot_1);
        dotViews[1] = findViewById(R.id.pp_dot_2);
        dotViews[2] = findViewById(R.id.pp_dot_3);

        animateHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.what carries the number of dots to show, from 0 to 3.
                final int dotCount = msg.what;

                // set first N visible
                for (int i = 0; i < dotCount; i++) dotViews[i].setVisibility(View.VISIBLE);

                // hide rest
                for (int i = dotCount; i < 3; i++) dotViews[i].setVisibility(View.INVISIBLE);

                // Each state posts the next one 500 ms later and 3 wraps back to 0, so the dots
                // cycle 0,1,2,3,0 every 2 seconds until onPause clears the pending message.
                animateHandler.sendEmptyMessageDelayed((dotCount+1) % 4, 500);

                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Codes 0 to 3 cover every state the loop posts, so clearing all four breaks the
        // self-rescheduling chain.
        for (int i = 0; i < 4; i++) {
            animateHandler.removeMessages(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // kick off animation state loop
        animateHandler.sendEmptyMessage(0);

        // Processing runs off the UI thread. Only the first resume starts it; later resumes
        // leave the running (or finished) thread alone.
        if (processThread != null) return;
        processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // OpenCV image processing
                String results = PixelPressAPI.capturedGlyphsForImage(imageToProcess, paper.value, assetManager);
                // Finish processing with results
                Intent intent = new Intent();
                // The caller reads the capture output under the GridData key.
                intent.putExtra("GridData", results);
                setResult(Activity.RESULT_OK, intent);
                // finish is called from the worker thread, once the native call has returned.
                finish();
            }
        });

        processThread.start();
    }
}
