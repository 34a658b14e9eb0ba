/*
 * Checks the mapping from paper codes to JPaperType and the size lookups in PaperTypeUtilities:
 * columns and rows, their landscape form with the longer side as width, aspect ratios, boundary
 * and box guide sizes, and the defaults for NONE and null. Runs as plain JUnit, without
 * Robolectric.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PaperTypeTest {
	@Test
	public void fromIntFindsEachCodeAndFallsBackToNone() {
		for (JPaperType type : JPaperType.values()) {
			// Each type's code maps back to the same constant.
			assertSame(type, JPaperType.fromInt(type.value));
		}
		// Unknown codes, above or below the range, give NONE.
		assertSame(JPaperType.PaperType_NONE, JPaperType.fromInt(10));
		assertSame(JPaperType.PaperType_NONE, JPaperType.fromInt(-1));
	}

	@Test
	public void lookupsGiveColumnsRowsAndTheirLandscapeForm() {
		JPaperType portrait = JPaperType.MultiSheet_20x40;
		assertEquals(20, PaperTypeUtilities.widthForPaper(portrait));
		assertEquals(40, PaperTypeUtilities.heightForPaper(portrait));
		// The landscape form turns 20x40 into 40 wide and 20 high.
		assertEquals(40, PaperTypeUtilities.landscapeWidthForPaper(portrait));
		assertEquals(20, PaperTypeUtilities.landscapeHeightForPaper(portrait));
		assertEquals(0.5, PaperTypeUtilities.aspectRatioForPaper(portrait), 0);
		assertEquals(2.0, PaperTypeUtilities.landscapeAspectRatioForPaper(portrait), 0);
		assertEquals(3.0, PaperTypeUtilities.landscapeAspectRatioForPaper(JPaperType.MultiSheet_20x60), 1e-9);
		// For this paper the boundary is its landscape size plus 3 each way: 43 x 23.
		assertEquals(43, PaperTypeUtilities.boundaryWidthForPaper(portrait));
		assertEquals(23, PaperTypeUtilities.boundaryHeightForPaper(portrait));
		assertEquals(22.5, PaperTypeUtilities.boxGuideSizeForPaper(portrait), 0);
		// Some papers, such as 60x40, have no box guide size.
		assertEquals(0, PaperTypeUtilities.boxGuideSizeForPaper(JPaperType.MultiSheet_60x40), 0);
		// This paper's lookups give 59 columns and 46 rows, so its ratio is 59 / 46.
		assertEquals(59.0 / 46.0, PaperTypeUtilities.aspectRatioForPaper(JPaperType.Floors_45x59), 0);
		assertEquals(59, PaperTypeUtilities.widthForPaper(JPaperType.Floors_45x59));
		assertEquals(46, PaperTypeUtilities.heightForPaper(JPaperType.Floors_45x59));
		// each paper's landscape sizes give its landscape ratio
		for (JPaperType paper : JPaperType.values()) {
			// NONE has no sizes, so its ratio is checked in the next test instead.
			if (paper == JPaperType.PaperType_NONE) continue;
			assertEquals(paper.name(), PaperTypeUtilities.landscapeAspectRatioForPaper(paper),
					PaperTypeUtilities.landscapeWidthForPaper(paper) / (double) PaperTypeUtilities.landscapeHeightForPaper(paper), 1e-9);
		}
	}

	@Test
	public void unlistedAndNullPapersGetTheDefaults() {
		// Null is handled like NONE, with no exception.
		for (JPaperType paper : new JPaperType[] {JPaperType.PaperType_NONE, null}) {
			assertEquals(1.0, PaperTypeUtilities.aspectRatioForPaper(paper), 0);
			assertEquals(0, PaperTypeUtilities.widthForPaper(paper));
			assertEquals(0, PaperTypeUtilities.heightForPaper(paper));
			assertEquals(0, PaperTypeUtilities.landscapeWidthForPaper(paper));
			assertEquals(0, PaperTypeUtilities.landscapeHeightForPaper(paper));
			assertEquals(0, PaperTypeUtilities.boundaryWidthForPaper(paper));
			assertEquals(0, PaperTypeUtilities.boundaryHeightForPaper(paper));
			assertEquals(0, PaperTypeUtilities.boxGuideSizeForPaper(paper), 0);
		}
	}
}
