package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPJPreprocessUnitTest {
	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary("opencv_java");
	}

	private static double verify(Mat image, JPaperType paper) {
		PPJPreprocessUnit unit = new PPJPreprocessUnit();
		unit.paperType = paper;
		return unit.quickVerifyImage(image);
	}

	@Test
	public void cleanSheetOfThePaperScoresAboutOne() {
		for (JPaperType paper : new JPaperType[] {JPaperType.MultiSheet_20x20, JPaperType.MultiSheet_20x40,
				JPaperType.MultiSheet_40x20, JPaperType.MultiSheet_40x40}) {
			assertEquals(paper.name(), 1.0, verify(TestFrames.sheet(paper), paper), 0.01);
		}
	}

	@Test
	public void failuresScoreTheirCodes() {
		// no paper size to trim to
		assertEquals(-666, verify(TestFrames.sheet(JPaperType.MultiSheet_40x20), JPaperType.PaperType_NONE), 0);
		// a box position without a candidate: no sheet, or a sheet of another shape
		assertEquals(-245, verify(TestFrames.blank(), JPaperType.MultiSheet_40x20), 0);
		assertEquals(-245, verify(TestFrames.sheet(JPaperType.MultiSheet_40x40), JPaperType.MultiSheet_40x20), 0);
		// all eight positions seen, but the left center box is too small to align
		assertEquals(-1234, verify(TestFrames.sheet(JPaperType.MultiSheet_20x20, 0.5), JPaperType.MultiSheet_20x20), 0);
	}
}
