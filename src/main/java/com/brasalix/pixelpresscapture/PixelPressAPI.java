package com.brasalix.pixelpresscapture;

import android.content.res.AssetManager;

import org.opencv.core.Mat;

/**
 * Static bridge to the native engine. All callers share its state.
 */
public class PixelPressAPI {

    // tests loading of the native engine with the given asset manager
    public static boolean TestBrainLoad(AssetManager assetManager) {
        return TestBrainLoadEngine(assetManager);
    }

    public static Mat workingImage;

    public static String GetHANVersion() {
        return HANEngineVersion;
    }

    // Input: captured image, paper type and asset manager
    // Output: glyph grid data produced by the native engine
    public static String capturedGlyphsForImage(Mat image,
                                                int paperType,
                                                AssetManager theAssetManager) {
        // The Mat is held in a static field so it stays reachable, and its native memory is not
        // released, while the native code works on its address.
        workingImage = image;
        long inputImageIntAddress = workingImage.getNativeObjAddr();
        assetManager = theAssetManager;
        return ProcessImage(inputImageIntAddress, paperType, assetManager);
    }

    // Input: image and known paper type
    // Output: verification score from the preprocess unit
    public static double quickVerifyImage(Mat image, JPaperType paperType) {
        // preprocessUnit is one shared instance, so its paper type is set on every call before
        // verifying.
        preprocessUnit.paperType = paperType;
        return preprocessUnit.quickVerifyImage(image);
    }

    static PPJPreprocessUnit preprocessUnit = new PPJPreprocessUnit();

    private static native boolean TestBrainLoadEngine(Object assetManager);
    private static native String ProcessImage(long InputImage, int paperType, Object assetManager);
    private static AssetManager assetManager;
    private static final String HANEngineVersion = "14w53a";
}
