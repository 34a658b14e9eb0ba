/*
 * Finds eight box-shaped marks around the border of a grayscale page image and scores how well
 * they form the grid expected for the selected paper type. quickVerifyImage stores the image and
 * clears the cache flag. findBoundarySquares then crops the image to the paper's aspect ratio,
 * runs blur, Canny and a contour search, and sorts small uniform contours into eight position
 * buckets by their angle from the image center. It scores every combination of candidates, writes
 * the best set into the point fields, and in fast-check mode adds a contrast check around each
 * chosen box. The score is cached in imageQuality, and fixed negative values mark early exits.
 */
package com.brasalix.pixelpresscapture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PPJPreprocessUnit {

	public PPJPreprocessUnit() { }
	
	/**
	 * Selects the grid dimensions through PaperTypeUtilities; the cell counts feed the aspect
	 * crop, the box size bounds and the cell-size estimate.
	 */
	public JPaperType paperType = JPaperType.MultiSheet_40x20;
	
	/**
	 * When true and topCenter.x is positive, findBoundarySquares skips all work and returns
	 * imageQuality from the last successful run.
	 */
	boolean alreadyFoundSquares = false;
	double imageQuality = -1.0;
	/**
	 * Equals 8 × 1100, the most the eight contrast terms in fast-check mode can add, so the final
	 * ratio sits near 1 for a clean image.
	 */
	private static final double IDEAL_IMAGE_QUALITY = 8800.0;
	
	/**
	 * All points are in the coordinates of the trimmed image held in src_gray, not of src.
	 */
	Point topCenter;
	Point leftCenter;
	Point leftTop;
	Point leftBottom;
	Point rightTop;
	Point rightCenter;
	Point rightBottom;
	Point bottomCenter;
	Point center;
	
	/**
	 * Set by quickVerifyImage and only read here; its pixels are cropped into a new copy on each
	 * run.
	 */
	Mat src; 
	/**
	 * The trimmed copy owned by this object; it is released at the start of the next full run.
	 */
	Mat src_gray; 

	
	/**
	 * Clearing the flag forces a full analysis of the new image even if an earlier image was
	 * already scored.
	 */
	public double quickVerifyImage(Mat image) {
		src = image;
		alreadyFoundSquares = false;
		return findBoundarySquares(true);
	}
	
	/**
	 * Returns a fractional center, e.g. rect (10, 20, 5, 4) gives (12.5, 22.0).
	 */
	Point CVCenterPointFromRect(Rect rect) {
		return new Point(rect.x + 0.5 * rect.width, rect.y + 0.5 * rect.height);
	}

	
	double findBoundarySquares(boolean fastCheck) {
	// The && short-circuits, so on the first call, while topCenter is still null, it is never
	// read.
	if (!(alreadyFoundSquares && topCenter.x > 0))
	{
		Point trimOffset = new Point(0.0,0.0);

		final double BOUNDARY_BOX_CANNY_THRESHOLD_1 = 0;
		// Not final because it is raised to 60 for narrow crops below.
		double BOUNDARY_BOX_CANNY_THRESHOLD_2 = 30;
		final int BOUNDARY_BOX_CANNY_APERTURE  = 3; // 3x3 neighborhood (default)
		
		// Compared with the best alignment score, whose maximum is 11 (eleven items of at most 1
		// each).
		final int ALIGNMENT_QUALITY_THRESHOLD = 4;
		
		
		int paperWidth = PaperTypeUtilities.landscapeWidthForPaper(paperType);
		int paperHeight = PaperTypeUtilities.landscapeHeightForPaper(paperType);

		// Guards the aspect division below; returns -666 without touching the cache.
		if (paperHeight == 0) {
			return -666;
		}
		
		// trim edges to proper scale
		
		double srcAspect = paperWidth / (double) paperHeight;
		double imageAspect = src.size().width / src.size().height;
		// The crop keeps the center and trims the excess evenly. For example, with paper width 40
		// and height 20 (aspect 2.0), a 1920x1080 image (aspect about 1.78) gets newHeight 960, so
		// 60 rows are cut from the top and 60 from the bottom.
		if (srcAspect > imageAspect) {
			double newHeight = src.size().width / srcAspect;
			double trimBoth = (src.size().height - newHeight) / 2.0;
			trimOffset.x = 0.0;
			trimOffset.y = trimBoth;
		
		}
		else {
			// The image is wider than the paper, so columns are trimmed. For example, 2400x1000 at
			// aspect 2.0 gives newWidth 2000 and cuts 200 columns from each side.
			double newWidth = src.size().height * srcAspect;
			double trimBoth = (src.size().width - newWidth) / 2.0;
			trimOffset.x = trimBoth;
			trimOffset.y = 0.0;
		}
		// Range ends are exclusive and the offsets are truncated to int. clone() gives the crop
		// its own pixel buffer, so the views taken later read this copy and not src.
		Mat src_trim = new Mat(src, new org.opencv.core.Range((int)trimOffset.y, (int)(src.size().height - trimOffset.y)), new org.opencv.core.Range((int)trimOffset.x, (int)(src.size().width - trimOffset.x))).clone();
		
		// A box is expected to span between 1/8 of a cell and 1/0.7 of a cell. For example, 1920
		// columns and width 40 give floor(1920/320) = 6 and ceil(1920/28) = 69 pixels.
		double minBoxWidth = Math.floor(src_trim.cols()/ (paperWidth * 8.0));
		double minBoxHeight = Math.floor(src_trim.rows()/ (paperHeight * 8.0));
		double maxBoxWidth = Math.ceil(src_trim.cols() / (paperWidth * 0.7));
		double maxBoxHeight = Math.ceil(src_trim.rows() / (paperHeight * 0.7));
		
		if (src_trim.size().width < 1600) BOUNDARY_BOX_CANNY_THRESHOLD_2 = 60;

		double expectedBoxWidth = (maxBoxWidth + minBoxWidth) / 2.0;
		double expectedBoxHeight = (maxBoxHeight + minBoxHeight) / 2.0;
		
		// No color conversion happens here, so the input must already be gray. The trimmed copy
		// already owns its pixels, so it becomes src_gray as it is; the previous call's is
		// released, as nothing reads it after.
		if (src_gray != null) src_gray.release();
		src_gray = src_trim;
	
	    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    Mat hierarchy = Mat.zeros(0,0,0);
	    // Resets the corner and edge-center points to the crop's edges. The best* variables then
	    // start from this image, not from values left by a previous run.
	    topCenter = new Point(src_gray.size().width/2.0,0);
	    leftTop = new Point(0,0);
	    leftBottom = new Point(0,src_gray.size().height);
	    rightTop = new Point(src_gray.size().width,0);
	    rightBottom = new Point(src_gray.size().width,src_gray.size().height);
	    bottomCenter = new Point(src_gray.size().width/2.0,src_gray.size().height);
	    
	    // Point compares by value, so duplicate centers collapse within a bucket. The two
	    // side-center buckets keep Rects in lists, because their size can only be checked once
	    // corners are chosen.
	    Set<Point> topCBoxes = new HashSet<Point>();
	    Set<Point> topLBoxes = new HashSet<Point>();
	    List<Rect> rawLCBoxes = new ArrayList<Rect>();
	    Set<Point> bottomLBoxes = new HashSet<Point>();
	    Set<Point> topRBoxes = new HashSet<Point>();
	    List<Rect> rawRCBoxes = new ArrayList<Rect>();
	    Set<Point> bottomRBoxes = new HashSet<Point>();
	    Set<Point> bottomCBoxes = new HashSet<Point>();
	    
	    // A 3x3 box blur suppresses pixel noise so Canny yields fewer spurious edges.
	    Mat blurred_image = new Mat(src_gray.rows(), src_gray.cols(), src_gray.type());
		Imgproc.blur(src_gray, blurred_image, new Size(3, 3) );
		
	    Mat edgeImage = new Mat(blurred_image.rows(), blurred_image.cols(), blurred_image.type());
	    // The final false selects the L1 gradient norm.
	    Imgproc.Canny(blurred_image, edgeImage, BOUNDARY_BOX_CANNY_THRESHOLD_1, BOUNDARY_BOX_CANNY_THRESHOLD_2, BOUNDARY_BOX_CANNY_APERTURE, false );

	    
	    // find contours
	    Imgproc.findContours(edgeImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0) );
	    // These Mats hold native memory that Java's collector doesn't see, so they are freed as
	    // soon as findContours is done with them.
	    blurred_image.release();
	    edgeImage.release();
	    hierarchy.release();

	    int center_x, center_y;
	    center_x = src_gray.cols()/2;
	    center_y = src_gray.rows()/2;
	    
	    // now iterate through all the found contours
	    for (int i = 0; i < contours.size(); i++)
	    {
	    	// Compute bounding box
			Rect boundingBox = Imgproc.boundingRect( contours.get(i) );

			// Only the upper bound uses maxBox*. The lower bound is a fixed 4 pixels, so tiny
			// boxes below minBoxWidth can still pass.
			if (boundingBox.width >= 4 && boundingBox.height >= 4 && boundingBox.width <= maxBoxWidth && boundingBox.height <= maxBoxHeight) {

				// check that the box is evenly filled, count only center 80% of box

				org.opencv.core.Range yRange, xRange;
				// Samples the inner 80% to skip the contour's edge pixels. For example, y = 100
				// and height 20 give rows 102 up to 118 (exclusive).
				yRange = new org.opencv.core.Range((int)(boundingBox.y + 0.1 * boundingBox.height), (int)(boundingBox.y + 0.9 * boundingBox.height));
				xRange = new org.opencv.core.Range((int)(boundingBox.x + 0.1 * boundingBox.width), (int)(boundingBox.x + 0.9 * boundingBox.width));

				// A view into src_gray that shares its pixels, so no copy is made per contour.
				Mat subImage = new Mat(src_gray, yRange, xRange);
				Core.MinMaxLocResult res = Core.minMaxLoc(subImage);

				// Keeps boxes whose interior varies by at most 60 gray levels and whose brightest
				// pixel is at least 80.
				if (res.maxVal - res.minVal <= 60 && res.maxVal >= 80) {
					
					Point boxCenter = CVCenterPointFromRect(boundingBox);

					double dy = boxCenter.y - center_y;
					double dx = boxCenter.x - center_x;
					
					// Image y grows downward, so positive angles lie below the center. Sectors are
					// π/8 wide around each direction: |angle| ≥ 7π/8 is left-center, (5π/8, 7π/8)
					// bottom-left, [3π/8, 5π/8] bottom-center, (π/8, 3π/8) bottom-right, below
					// -5π/8 top-left, below -3π/8 top-center, below -π/8 top-right, and the rest
					// right-center.
					double angle = Math.atan2(dy, dx);

				    if (Math.abs(angle) >= Math.PI - Math.PI/8.0)
				    {
				    	// A left-center box must also lie in the left quarter of the crop; for a
				    	// width of 1920, center_x is 960 and x must be at most 480.
				    	if (boxCenter.x <= center_x / 2.0)
				    	{
				    		rawLCBoxes.add(boundingBox);
		    				// Each field ends up holding the last accepted candidate of its
		    				// bucket, which serves only as the fallback for the best* variables.
		    				leftCenter = boxCenter;
				    	}
				    }
				    else if (angle > Math.PI/2 + Math.PI/8)
				    {
						// Samples a strip one box height tall directly above the box, clamped to
						// the image. The box is kept only if that strip's brightest pixel is no
						// brighter than the box's darkest inner pixel.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y - boundingBox.height),Math.min(src_gray.rows()-1,boundingBox.y)), new org.opencv.core.Range(Math.max(0,boundingBox.x), Math.min(src_gray.cols()-1,boundingBox.x + boundingBox.width)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
							bottomLBoxes.add(boxCenter);
		    				leftBottom = boxCenter;
						}
				    }
				    else if (angle >= (3*Math.PI)/8.0)
				    {
						// Bottom-center uses the strip one box width to the left of the box.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y),Math.min(src_gray.rows()-1,boundingBox.y + boundingBox.height)), new org.opencv.core.Range(Math.max(0,boundingBox.x - boundingBox.width), Math.min(src_gray.cols()-1,boundingBox.x)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
		    				bottomCBoxes.add(boxCenter);
		    				bottomCenter = boxCenter;
						}
				    }
				    else if (angle > Math.PI/8)
				    {
						// Bottom-right uses the strip above the box, as bottom-left does.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y - boundingBox.height),Math.min(src_gray.rows()-1,boundingBox.y)), new org.opencv.core.Range(Math.max(0,boundingBox.x), Math.min(src_gray.cols()-1,boundingBox.x + boundingBox.width)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
		    				bottomRBoxes.add(boxCenter);
		    				rightBottom = boxCenter;
						}
				    }
				    else if (angle < -Math.PI/2 - Math.PI/8)
				    {
						// Top-left uses the strip one box height below the box.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y + boundingBox.height),Math.min(src_gray.rows()-1,boundingBox.y + 2*boundingBox.height)), new org.opencv.core.Range(Math.max(0,boundingBox.x), Math.min(src_gray.cols()-1,boundingBox.x + boundingBox.width)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
							topLBoxes.add(boxCenter);
		    				leftTop = boxCenter;
						}
				    }
				    else if (angle < -(3*Math.PI)/8.0)
				    {
						// Top-center uses the strip one box width to the right of the box.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y),Math.min(src_gray.rows()-1,boundingBox.y + boundingBox.height)), new org.opencv.core.Range(Math.max(0,boundingBox.x + boundingBox.width), Math.min(src_gray.cols()-1,boundingBox.x + 2*boundingBox.width)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
							topCBoxes.add(boxCenter);
		    				topCenter = boxCenter;
						}
				    }
				    else if (angle < -Math.PI/8)
				    {
						// Top-right uses the strip below the box, as top-left does.
						subImage = new Mat(src_gray, new org.opencv.core.Range(Math.max(0, boundingBox.y + boundingBox.height),Math.min(src_gray.rows()-1,boundingBox.y + 2*boundingBox.height)), new org.opencv.core.Range(Math.max(0,boundingBox.x), Math.min(src_gray.cols()-1,boundingBox.x + boundingBox.width)));
						Core.MinMaxLocResult boxres = Core.minMaxLoc(subImage);
						if (boxres.maxVal <= res.minVal)
						{
							topRBoxes.add(boxCenter);
		    				rightTop = boxCenter;
						}
				    }
				    else
				    {
			    		// A right-center box must also lie in the right quarter of the crop,
			    		// mirroring the left-center rule.
			    		if (boxCenter.x >= 1.5 * center_x)
			    		{
			    			rawRCBoxes.add(boundingBox);
		    				rightCenter = boxCenter;
			    		}
				    }
				}
			}
			
	    }
	    // The bounding Rects are plain Java values, so the buckets stay valid after the contours
	    // are freed.
	    for (MatOfPoint contour : contours) contour.release();
	     
		// every one of the 8 box positions needs at least one candidate
		double totalBoxCombinations = (double) topLBoxes.size() * topCBoxes.size() * topRBoxes.size() * rawLCBoxes.size() * rawRCBoxes.size() * bottomLBoxes.size() * bottomCBoxes.size() * bottomRBoxes.size();
		// Casting the first factor makes the whole product double, so large bucket counts can't
		// overflow int.
		if (totalBoxCombinations == 0.0)
		{
			// Returns early without setting the cache flag, so the next call analyzes again.
			return -245;
		}
		else
		{
		    // Starts low so the first scored combination normally replaces it. If nothing is
		    // scored, the best* points keep the fallbacks below.
		    double bestAlignmentQuality = -1000.0;
		    Point bestLT = leftTop; 
		    Point bestRT = rightTop;
		    Point bestTC = topCenter;
		    Point bestLB = leftBottom;
		    Point bestRB = rightBottom;
		    Point bestBC = bottomCenter;
		    double numberChecked = 0.0;
		    Point bestRC = rightCenter;
		    Point bestLC = leftCenter;

		 	    
		    double qualityOfFourBoxes, qualityOfFiveBoxes, qualityOfSixBoxes, qualityOfSevenBoxes, alignmentQuality;
		    double itemQuality;


		    double m1, m2 , m3, mmin, mmax;
		    // Tolerance on column slopes expressed as dx/dy; 0.04 is about 2.3 degrees.
		    double tbSlopeMargin = 0.04;

		    boolean noGoodAlignmentBoxes = false;
			
			// Search order is corners, then top-center, bottom-center, left-center and
			// right-center. Each level skips with continue when its geometry or score fails, so
			// deeper loops run only for promising partial sets.
			for (Point lt1 : topLBoxes){ 
			    leftTop = lt1;
				for  (Point rt1 : topRBoxes) {
				    rightTop = rt1;
				    // Both top corners must lie within one maximum box height of each other
				    // vertically.
				    if (Math.abs(rightTop.y - leftTop.y) > maxBoxHeight) 
						continue;
					for (Point lb1 : bottomLBoxes) {
					    leftBottom = lb1;
					    if (Math.abs(leftBottom.x - leftTop.x) > maxBoxWidth) 
							continue;
						for  (Point rb1 : bottomRBoxes) {
						    rightBottom = rb1;
						    if (Math.abs(rightBottom.x - rightTop.x) > maxBoxWidth)
								continue;
						    if (Math.abs(rightBottom.y - leftBottom.y) > maxBoxHeight)
								continue;
						    
						    qualityOfFourBoxes = 0.0;
						    
						    // Each item is (tolerance - error) / tolerance: 1 when perfect, 0 at
						    // the tolerance, and an extra -50 once at or past it. For example, top
						    // span 1800 against bottom span 1786 with tolerance 69 gives (69 - 14)
						    // / 69 ≈ 0.80.
						    itemQuality = (maxBoxWidth - Math.abs((rightTop.x - leftTop.x) - (rightBottom.x - leftBottom.x)))/maxBoxWidth;
						    if (itemQuality <= 0) itemQuality += -50;
						    qualityOfFourBoxes += itemQuality;
						    
						    // Compares the left side height with the right side height.
						    itemQuality = (maxBoxHeight - Math.abs((leftBottom.y - leftTop.y) - (rightBottom.y - rightTop.y)))/maxBoxHeight;
						    if (itemQuality <= 0) itemQuality += -50;
						    qualityOfFourBoxes += itemQuality;
						    // Unpenalized items lie in (0, 1] and penalized ones are at most -50,
						    // so a negative sum means a penalty fired.
						    if (qualityOfFourBoxes < 0) continue;
						   
							for  (Point tc1 : topCBoxes) {
							    topCenter = tc1;
							    
							    // Top-center must lie above both top corners (smaller y).
							    if (topCenter.y >= leftTop.y) continue;
							    if (topCenter.y >= rightTop.y) continue;
							    
						    	qualityOfFiveBoxes = qualityOfFourBoxes;
							    
							    // Expects top-center one minBoxHeight above the corners' mean y,
							    // with a tolerance of half maxBoxHeight.
							    itemQuality = ((maxBoxHeight / 2.0) - Math.abs((leftTop.y + rightTop.y )/2.0 - minBoxHeight - topCenter.y))/(maxBoxHeight / 2.0);
							    if (itemQuality <= 0) itemQuality += -50;
							    qualityOfFiveBoxes += itemQuality;
							    
							    // The distances from top-center to each top corner should match
							    // within three box widths, keeping it horizontally centered.
							    itemQuality = ((3 * maxBoxWidth) - Math.abs(Math.sqrt((leftTop.x - topCenter.x)*(leftTop.x - topCenter.x) + (leftTop.y - topCenter.y)*(leftTop.y - topCenter.y)) - Math.sqrt((rightTop.x - topCenter.x)*(rightTop.x - topCenter.x) + (rightTop.y - topCenter.y)*(rightTop.y - topCenter.y))))/(3.0 * maxBoxWidth);
							    if (itemQuality <= 0) itemQuality += -50;
							    qualityOfFiveBoxes += itemQuality;
							    
							    // By the same sign rule, the total drops only if one of the two
							    // new items was penalized.
							    if (qualityOfFiveBoxes < qualityOfFourBoxes) continue;
							    
								for  (Point bc1 : bottomCBoxes) {
								    bottomCenter = bc1;
								    
								    // Bottom-center must lie below both bottom corners.
								    if (bottomCenter.y <= leftBottom.y) continue;
								    if (bottomCenter.y <= rightBottom.y) continue;
								    
						    		qualityOfSixBoxes = qualityOfFiveBoxes;
							    
								    itemQuality = ((maxBoxHeight / 2.0) - Math.abs((leftBottom.y + rightBottom.y )/2.0 + minBoxHeight - bottomCenter.y))/(maxBoxHeight / 2.0);
								    if (itemQuality <= 0) itemQuality += -50;
								    qualityOfSixBoxes += itemQuality;
								    
								    itemQuality = ((3 * maxBoxWidth) - Math.abs(Math.sqrt((leftBottom.x - bottomCenter.x)*(leftBottom.x - bottomCenter.x) + (leftBottom.y - bottomCenter.y)*(leftBottom.y - bottomCenter.y)) - Math.sqrt((rightBottom.x - bottomCenter.x)*(rightBottom.x - bottomCenter.x) + (rightBottom.y - bottomCenter.y)*(rightBottom.y - bottomCenter.y))))/(3.0 * maxBoxWidth);
								    if (itemQuality <= 0) itemQuality += -50;
								    qualityOfSixBoxes += itemQuality;
								    
								    // slopes of the left, center and right columns
								    m1 = (leftBottom.x - leftTop.x) / (leftBottom.y - leftTop.y);
								    // Dividing by a zero dy gives infinity or NaN in double
								    // arithmetic, not an exception.
								    m2 = (bottomCenter.x - topCenter.x) / (bottomCenter.y - topCenter.y);
								    m3 = (rightBottom.x - rightTop.x) / (rightBottom.y - rightTop.y);
								    
								    mmin = Math.min(m1,m3);
								    mmax = Math.max(m1,m3);
								    
								    // If the outer columns differ by more than the margin, the
								    // middle column's slope must lie between them (else -50),
								    // scoring +0.1 near their mean and -20 otherwise. Nearly
								    // parallel outer columns are scored linearly instead: slopes
								    // 0.01 and 0.02 give (0.04 - 0.01) / 0.04 = 0.75.
								    if (mmax - mmin > tbSlopeMargin)
								    {
								    	if (!(mmin > m2) && !(m2 > mmax))
								    	{
								    		if (Math.abs(mmax + mmin - 2*m2) > tbSlopeMargin)
								    			itemQuality = -20;
								    		else
								    			itemQuality = +0.1;
								    	}
								    	else 
								    		itemQuality = -50;
								    }
								    else
								    	itemQuality = ((1.0 * tbSlopeMargin) - (mmax - mmin)) / tbSlopeMargin;
								    
								    // Pushes -20 to -70 and -50 to -100, so any slope miss shows
								    // as a negative step.
								    if (itemQuality <= 0) itemQuality += -50;
								    qualityOfSixBoxes += itemQuality;
								    
								    if (qualityOfSixBoxes < qualityOfFiveBoxes) continue;
								    
								    
								    double n;
								    
								    // Estimates the cell size from each side's length over its
								    // cell count plus a margin, then widens it to 0.8 to 1.2 of
								    // each estimate. For example, a 1800-pixel top side at width
								    // 40 gives n = 1800/42 ≈ 42.9 and a range of 34.3 to 51.4.
								    double minSideSize = src_gray.cols();
								    double maxSideSize = 0;
								    
								    n = Math.sqrt((leftTop.x - rightTop.x)*(leftTop.x - rightTop.x) + (leftTop.y - rightTop.y)*(leftTop.y - rightTop.y)) / (PaperTypeUtilities.landscapeWidthForPaper(paperType) + 2);
								    minSideSize = Math.min(minSideSize, 0.8 * n);
								    maxSideSize = Math.max(maxSideSize, 1.2 * n);
								    n = Math.sqrt((leftBottom.x - rightBottom.x)*(leftBottom.x - rightBottom.x) + (leftBottom.y - rightBottom.y)*(leftBottom.y - rightBottom.y)) / (PaperTypeUtilities.landscapeWidthForPaper(paperType) + 2);
								    minSideSize = Math.min(minSideSize, 0.8 * n);
								    maxSideSize = Math.max(maxSideSize, 1.2 * n);
								    n = Math.sqrt((leftTop.x - leftBottom.x)*(leftTop.x - leftBottom.x) + (leftTop.y - leftBottom.y)*(leftTop.y - leftBottom.y)) / (PaperTypeUtilities.landscapeHeightForPaper(paperType) + 1);
								    minSideSize = Math.min(minSideSize, 0.8 * n);
								    maxSideSize = Math.max(maxSideSize, 1.2 * n);
								    n = Math.sqrt((rightTop.x - rightBottom.x)*(rightTop.x - rightBottom.x) + (rightTop.y - rightBottom.y)*(rightTop.y - rightBottom.y)) / (PaperTypeUtilities.landscapeHeightForPaper(paperType) + 1);
								    minSideSize = Math.min(minSideSize, 0.8 * n);
								    maxSideSize = Math.max(maxSideSize, 1.2 * n);
								    
								    // Redone for every six-box combination, because the size
								    // window depends on the chosen corners.
								    Set<Point> lCBoxes = new HashSet<Point>();
								    for (Rect testrect : rawLCBoxes)
								    {
								    	if (minSideSize <= testrect.width && testrect.width <= maxSideSize
								    			&& minSideSize <= testrect.height && testrect.height <= maxSideSize) // in desired range on both sides
								    		lCBoxes.add(CVCenterPointFromRect(testrect));
								    }
								    
								    Set<Point> rCBoxes = new HashSet<Point>();
								    for (Rect testrect : rawRCBoxes)
								    {
								    	if (minSideSize <= testrect.width && testrect.width <= maxSideSize
								    			&& minSideSize <= testrect.height && testrect.height <= maxSideSize) // in desired range on both sides
								    		rCBoxes.add(CVCenterPointFromRect(testrect));
								    }
								    
									for  (Point l1 : lCBoxes) {
								    	leftCenter = l1;
								    	
											    // Left-center must be horizontally close to both
											    // left corners, within two box widths in total.
											    if (Math.abs(leftCenter.x - leftTop.x) + Math.abs(leftCenter.x - leftBottom.x) > 2 * maxBoxWidth) 
													continue;
											    
									    		qualityOfSevenBoxes = qualityOfSixBoxes;
											    
											    // Its x should lie midway between the corners' x
											    // values, and the next item asks for equal distances
											    // to both corners.
											    itemQuality = (maxBoxWidth - Math.abs((leftTop.x - leftCenter.x) - (leftCenter.x - leftBottom.x)))/maxBoxWidth;
											    if (itemQuality <= 0) itemQuality += -50;
											    qualityOfSevenBoxes += itemQuality;
											    
											    
											    itemQuality = ((3 * maxBoxHeight) - Math.abs(Math.sqrt((leftTop.x - leftCenter.x)*(leftTop.x - leftCenter.x) + (leftTop.y - leftCenter.y)*(leftTop.y - leftCenter.y)) - Math.sqrt((leftBottom.x - leftCenter.x)*(leftBottom.x - leftCenter.x) + (leftBottom.y - leftCenter.y)*(leftBottom.y - leftCenter.y))))/(3.0 * maxBoxHeight);
											    if (itemQuality <= 0) itemQuality += -50;
											    qualityOfSevenBoxes += itemQuality;
											    	
											    if (qualityOfSevenBoxes < qualityOfSixBoxes) continue;
											    
												for  (Point rc1 : rCBoxes) {
											    	rightCenter = rc1;
											    	
											    	
													    if (Math.abs(rightCenter.x - rightTop.x) + Math.abs(rightCenter.x - rightBottom.x) > 2 * maxBoxWidth) 
															continue;
													    
											    		alignmentQuality = qualityOfSevenBoxes;
													    
													    itemQuality = (maxBoxWidth - Math.abs((rightTop.x - rightCenter.x) - (rightCenter.x - rightBottom.x)))/maxBoxWidth;
													    if (itemQuality <= 0) itemQuality += -50;
													    alignmentQuality += itemQuality;
													    
													    itemQuality = ((3 * maxBoxHeight) - Math.abs(Math.sqrt((rightTop.x - rightCenter.x)*(rightTop.x - rightCenter.x) + (rightTop.y - rightCenter.y)*(rightTop.y - rightCenter.y)) - Math.sqrt((rightBottom.x - rightCenter.x)*(rightBottom.x - rightCenter.x) + (rightBottom.y - rightCenter.y)*(rightBottom.y - rightCenter.y))))/(3.0 * maxBoxHeight);
													    if (itemQuality <= 0) itemQuality += -50;
													    alignmentQuality += itemQuality;
													    
													      // The strict > keeps the first of equal scores, and
													      // HashSet iteration order is unspecified, so ties
													      // can resolve either way.
													      if (alignmentQuality > bestAlignmentQuality)
													        {
													        	
													        	bestLT = leftTop;
													        	bestRT = rightTop;
													        	bestTC = topCenter;
													        	bestLC = leftCenter;
													        	bestRC = rightCenter;
													        	bestLB = leftBottom;
													        	bestRB = rightBottom;
													        	bestBC = bottomCenter;

													        	bestAlignmentQuality = alignmentQuality;
													        }
													      numberChecked++;

												}
									    }
									}
							}
					}
				}
			}
			}
			
			
			if (bestAlignmentQuality <= ALIGNMENT_QUALITY_THRESHOLD) 
				noGoodAlignmentBoxes = true;

			double rawImageQuality = bestAlignmentQuality;

			// The best set is stored even when its score fails the threshold.
			leftBottom = bestLB;
			leftCenter = bestLC;
			leftTop = bestLT;
			rightBottom = bestRB;
			rightCenter = bestRC;
			rightTop = bestRT;
			topCenter = bestTC;
			bottomCenter = bestBC;

			if (fastCheck)
			{
				if (noGoodAlignmentBoxes)
				{
					// The cache flag stays false, so a later call recomputes instead of returning
					// this value.
					imageQuality = -1234;
					return imageQuality;
				}
			
				// confirm the 8 black boxes, using res.max - res.min
				Core.MinMaxLocResult boxres;
				Mat subImage;
				org.opencv.core.Range yRange, xRange;
			
				// Samples a patch spanning ±0.4 of the minimum box size around each chosen center.
				// Each patch adds 1100 minus its gray range, so a range of 40 adds 1060.
				yRange = new org.opencv.core.Range((int)(leftTop.y - 0.4 * minBoxHeight), (int)(leftTop.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(leftTop.x - 0.4 * minBoxWidth), (int)(leftTop.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);
				
				
				yRange = new org.opencv.core.Range((int)(topCenter.y - 0.4 * minBoxHeight), (int)(topCenter.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(topCenter.x - 0.4 * minBoxWidth), (int)(topCenter.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);
				

				yRange = new org.opencv.core.Range((int)(leftCenter.y - 0.4 * minBoxHeight), (int)(leftCenter.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(leftCenter.x - 0.4 * minBoxWidth), (int)(leftCenter.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);

				yRange = new org.opencv.core.Range((int)(rightCenter.y - 0.4 * minBoxHeight), (int)(rightCenter.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(rightCenter.x - 0.4 * minBoxWidth), (int)(rightCenter.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);

				
				yRange = new org.opencv.core.Range((int)(rightTop.y - 0.4 * minBoxHeight), (int)(rightTop.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(rightTop.x - 0.4 * minBoxWidth), (int)(rightTop.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);

				
				yRange = new org.opencv.core.Range((int)(leftBottom.y - 0.4 * minBoxHeight), (int)(leftBottom.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(leftBottom.x - 0.4 * minBoxWidth), (int)(leftBottom.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);

				
				yRange = new org.opencv.core.Range((int)(bottomCenter.y - 0.4 * minBoxHeight), (int)(bottomCenter.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(bottomCenter.x - 0.4 * minBoxWidth), (int)(bottomCenter.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);

				
				yRange = new org.opencv.core.Range((int)(rightBottom.y - 0.4 * minBoxHeight), (int)(rightBottom.y + 0.4 * minBoxHeight));
				xRange = new org.opencv.core.Range((int)(rightBottom.x - 0.4 * minBoxWidth), (int)(rightBottom.x + 0.4 * minBoxWidth));

				subImage = new Mat(src_gray, yRange, xRange);
				boxres = Core.minMaxLoc(subImage);

				rawImageQuality += 1100 - (boxres.maxVal - boxres.minVal);
			}
			
			// Enables the cached return at the top while topCenter.x stays positive.
			alreadyFoundSquares = true;
			// For example, contrast terms of 8400 plus an alignment score of 12 give 8412 / 8800 ≈
			// 0.96. Without fastCheck only the alignment score is divided, so the ratio stays
			// small.
			imageQuality = rawImageQuality / IDEAL_IMAGE_QUALITY;
			
			return imageQuality;
		
	 	}
	}
	else
	{
		// Returns the stored score without touching src, so the image passed in is not read.
		return imageQuality;
	}
	
	}
}
