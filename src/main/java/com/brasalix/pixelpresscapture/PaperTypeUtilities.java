/*
 * Maps each JPaperType to fixed sheet measurements through separate switch lookups: plain and
 * landscape width and height, aspect ratio, a box guide size and boundary dimensions. Every lookup
 * checks for null and falls back to 0, except the aspect ratio, which falls back to 1. Only
 * landscapeAspectRatioForPaper builds on another method, by inverting aspectRatioForPaper. The
 * other methods each hold their own table, and these tables agree with one another in the ways
 * traced below.
 */
package com.brasalix.pixelpresscapture;

public class PaperTypeUtilities {

    /**
     * Gives widthForPaper divided by heightForPaper for each listed type, e.g. MultiSheet_20x40
     * gives 20/40 = 0.5. Null, or a constant with no case, keeps the initial 1.
     */
    public static double aspectRatioForPaper(JPaperType thePaperType) {
        double result = 1;
        // The null check is needed because a switch on a null enum reference throws
        // NullPointerException.
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    // The Floors ratio uses 59 and 46, matching what widthForPaper and
                    // heightForPaper return for this type.
                    result = (59.0 / 46.0);
                    break;
                case MultiSheet_20x20:
                    result = 1.0; // square
                    break;
                case MultiSheet_20x40:
                    result = (20.0 / 40.0);
                    break;
                case MultiSheet_40x20:
                    result = (40.0 / 20.0);
                    break;
                case MultiSheet_40x40:
                    result = 1.0; // square
                    break;
                case MultiSheet_40x60:
                    result = (40.0 / 60.0);
                    break;
                case MultiSheet_60x20:
                    result = (60.0 / 20.0);
                    break;
                case MultiSheet_60x40:
                    result = (60.0 / 40.0);
                    break;
                case MultiSheet_20x60:
                    result = (20.0 / 60.0);
                    break;
            }
        }
        return result;
    }

    // always returns >= 1.0 (landscape mode of returned aspect ratio)
    public static double landscapeAspectRatioForPaper(JPaperType thePaperType) {
        // Portrait ratios are inverted, e.g. MultiSheet_20x60 gives 20/60 ≈ 0.333, which becomes
        // 3.0. Null still yields 1.0 through aspectRatioForPaper.
        double result = aspectRatioForPaper(thePaperType);
        if (result < 1.0) {
            result = (1.0 / result);
        }
        return result;
    }

    // returns the size of the square box guide for the paper (0 when none is defined)
    public static double boxGuideSizeForPaper(JPaperType thePaperType) {
        // Zero is both the null fallback and the stored value for MultiSheet_40x60 and
        // MultiSheet_60x40, so a caller cannot tell these cases apart by the result.
        double result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 16.5;
                    break;
                case MultiSheet_20x20:
                    result = 30.25;
                    break;
                // Mirrored sheets share a value here (20x40 and 40x20 both give 22.5, 60x20 and
                // 20x60 both give 15.25), so for these pairs the result does not depend on
                // orientation.
                case MultiSheet_20x40:
                    result = 22.5;
                    break;
                case MultiSheet_40x20:
                    result = 22.5;
                    break;
                case MultiSheet_40x40:
                    result = 16.25;
                    break;
                case MultiSheet_40x60:
                    result = 0;
                    break;
                case MultiSheet_60x20:
                    result = 15.25;
                    break;
                case MultiSheet_60x40:
                    result = 0;
                    break;
                case MultiSheet_20x60:
                    result = 15.25;
                    break;
            }
        }
        return result;
    }

    /**
     * For every MultiSheet type the value is landscapeWidthForPaper plus 3, e.g. MultiSheet_20x60
     * gives 60 + 3 = 63. Floors_45x59 gives 65 against a landscape width of 59. Null gives 0.
     */
    public static int boundaryWidthForPaper(JPaperType thePaperType) {
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 65;
                    break;
                case MultiSheet_20x20:
                    result = 23;
                    break;
                case MultiSheet_20x40:
                    result = 43;
                    break;
                case MultiSheet_40x20:
                    result = 43;
                    break;
                case MultiSheet_40x40:
                    result = 43;
                    break;
                case MultiSheet_40x60:
                    result = 63;
                    break;
                case MultiSheet_60x20:
                    result = 63;
                    break;
                case MultiSheet_60x40:
                    result = 63;
                    break;
                case MultiSheet_20x60:
                    result = 63;
                    break;
            }
        }
        return result;
    }

    /**
     * Every listed value is landscapeHeightForPaper plus 3, e.g. MultiSheet_40x60 gives 40 + 3 =
     * 43 and Floors_45x59 gives 46 + 3 = 49. The case order differs from the width table but
     * covers the same types.
     */
    public static int boundaryHeightForPaper(JPaperType thePaperType) {
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 49;
                    break;
                case MultiSheet_20x20:
                    result = 23;
                    break;
                case MultiSheet_20x40:
                    result = 23;
                    break;
                case MultiSheet_20x60:
                    result = 23;
                    break;
                case MultiSheet_40x20:
                    result = 23;
                    break;
                case MultiSheet_40x40:
                    result = 43;
                    break;
                case MultiSheet_40x60:
                    result = 43;
                    break;
                case MultiSheet_60x20:
                    result = 23;
                    break;
                case MultiSheet_60x40:
                    result = 43;
                    break;
            }
        }
        return result;
    }

    // landscape aspect ratio for paper is always >= 1.0, this computes the idealized height for display of paper
    public static int landscapeHeightForPaper(JPaperType thePaperType) {
        // Each value is the shorter of widthForPaper and heightForPaper, so mirrored types agree:
        // MultiSheet_20x60 and MultiSheet_60x20 both give 20.
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 46;
                    break;
                case MultiSheet_20x20:
                    result = 20;
                    break;
                case MultiSheet_20x40:
                    result = 20;
                    break;
                case MultiSheet_20x60:
                    result = 20;
                    break;
                case MultiSheet_40x20:
                    result = 20;
                    break;
                case MultiSheet_40x40:
                    result = 40;
                    break;
                case MultiSheet_40x60:
                    result = 40;
                    break;
                case MultiSheet_60x20:
                    result = 20;
                    break;
                case MultiSheet_60x40:
                    result = 40;
                    break;
            }
        }
        return result;
    }

    // see note on landscape height
    public static int landscapeWidthForPaper(JPaperType thePaperType) {
        // Each value is the longer of the two dimensions, so dividing it by
        // landscapeHeightForPaper gives landscapeAspectRatioForPaper, e.g. 60/40 = 1.5 for both
        // MultiSheet_40x60 and MultiSheet_60x40.
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 59;
                    break;
                case MultiSheet_20x20:
                    result = 20;
                    break;
                case MultiSheet_20x40:
                    result = 40;
                    break;
                case MultiSheet_20x60:
                    result = 60;
                    break;
                case MultiSheet_40x20:
                    result = 40;
                    break;
                case MultiSheet_40x40:
                    result = 40;
                    break;
                case MultiSheet_40x60:
                    result = 60;
                    break;
                case MultiSheet_60x20:
                    result = 60;
                    break;
                case MultiSheet_60x40:
                    result = 60;
                    break;
            }
        }
        return result;
    }

    // width for paper
    public static int widthForPaper(JPaperType thePaperType) {
        // Unlike the landscape lookups, this one depends on orientation: MultiSheet types return
        // the first number of their name and Floors_45x59 returns 59. Null gives 0.
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 59;
                    break;
                case MultiSheet_20x20:
                    result = 20;
                    break;
                case MultiSheet_20x40:
                    result = 20;
                    break;
                case MultiSheet_20x60:
                    result = 20;
                    break;
                case MultiSheet_40x20:
                    result = 40;
                    break;
                case MultiSheet_40x40:
                    result = 40;
                    break;
                case MultiSheet_40x60:
                    result = 40;
                    break;
                case MultiSheet_60x20:
                    result = 60;
                    break;
                case MultiSheet_60x40:
                    result = 60;
                    break;
            }
        }
        return result;
    }

    /**
     * Paired with widthForPaper, the quotient width/height equals aspectRatioForPaper for every
     * listed type, e.g. MultiSheet_60x20 gives 60/20 = 3.0. MultiSheet types return the second
     * number of their name and Floors_45x59 returns 46.
     */
    public static int heightForPaper(JPaperType thePaperType) {
        int result = 0;
        if (thePaperType != null) {
            switch (thePaperType) {
                case Floors_45x59:
                    result = 46;
                    break;
                case MultiSheet_20x20:
                    result = 20;
                    break;
                case MultiSheet_20x40:
                    result = 40;
                    break;
                case MultiSheet_20x60:
                    result = 60;
                    break;
                case MultiSheet_40x20:
                    result = 20;
                    break;
                case MultiSheet_40x40:
                    result = 40;
                    break;
                case MultiSheet_40x60:
                    result = 60;
                    break;
                case MultiSheet_60x20:
                    result = 20;
                    break;
                case MultiSheet_60x40:
                    result = 40;
                    break;
            }
        }
        return result;
    }
}
