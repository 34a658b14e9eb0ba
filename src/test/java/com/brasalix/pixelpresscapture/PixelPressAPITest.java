/*
 * Tests the native PixelPress calls under Robolectric, loading both native libraries once before
 * any test runs. One test checks brain loading with and without an asset manager. One draws dark
 * cells on a white frame and compares the captured glyph data with a grid marked at the same
 * cells. One checks that quick verification of one drawn sheet depends on the paper type passed in
 * each call.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PixelPressAPITest {
	private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

	@BeforeClass
	public static void loadLibraries() {
		// JUnit needs this static @BeforeClass method; it runs once before the first test.
		System.loadLibrary("opencv_java");
		System.loadLibrary("pixelpress_capture");
	}

	@Test
	public void testBrainLoadNeedsAnAssetManager() {
		assertTrue(PixelPressAPI.TestBrainLoad(assets));
		assertFalse(PixelPressAPI.TestBrainLoad(null));
	}

	@Test
	public void capturedGlyphsForImageGivesTheGridOfThePaper() {
		// a 20x40 paper is 20 columns by 40 rows: 5x5 pixel cells on a 100x200 frame
		Mat frame = new Mat(200, 100, CvType.CV_8UC1, new Scalar(255));
		GlyphGrid expected = new GlyphGrid(20, 40);
		int[][] darkCells = {{0, 0}, {19, 0}, {7, 13}, {0, 39}};
		for (int[] cell : darkCells) {
			// A thickness of -1 fills the rectangle, so cell (7,13) darkens pixels x 35–39, y
			// 65–69.
			Imgproc.rectangle(frame, new Point(cell[0] * 5, cell[1] * 5), new Point(cell[0] * 5 + 4, cell[1] * 5 + 4),
					new Scalar(0), -1);
			expected.setBlockAtColumnRow(cell[0], cell[1], BlockMark.BLOCK_SOLID);
		}
		assertEquals(expected.base64dataString(),
				PixelPressAPI.capturedGlyphsForImage(frame, JPaperType.MultiSheet_20x40.value, assets));
	}

	@Test
	public void quickVerifyImageChecksAgainstThePaperOfEachCall() {
		Mat sheet = TestFrames.sheet(JPaperType.MultiSheet_20x20);
		assertEquals(1.0, PixelPressAPI.quickVerifyImage(sheet, JPaperType.MultiSheet_20x20), 0.01);
		assertEquals(-245, PixelPressAPI.quickVerifyImage(sheet, JPaperType.MultiSheet_40x20), 0);
	}
}
