/*
 * Draws a GlyphGrid as a centered diagram of square cells: a half-transparent white backdrop and
 * pale blue grid, then each cell's edges in black or blue and its interior mark. setGlyphGrid
 * swaps in a grid and requests a redraw, and onDraw keeps scheduling itself about every 66 ms so
 * later changes to the grid's cells appear without further calls. Nothing is drawn until a grid is
 * set.
 */
package com.brasalix.pixelpresscapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GlyphGridView extends SurfaceView {
	/**
	 * Null until setGlyphGrid is called; onDraw returns early while it is null.
	 */
	private GlyphGrid glyphGrid = null;

	public GlyphGridView(Context context) {
		super(context);
	}
	
	public GlyphGridView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public GlyphGridView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public void setGlyphGrid(GlyphGrid aGrid) {
		this.glyphGrid = aGrid;
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(glyphGrid == null) return;
		
		int maxHeight = canvas.getHeight();
		int maxWidth = canvas.getWidth();

		// Square cells sized by the tighter axis: on a 1080x1920 canvas with 20 columns and 40
		// rows, min(54, 48) = 48 pixels. A grid with no rows or columns gives 0 instead of
		// dividing by zero.
		int blockSize = (glyphGrid.columns() > 0 && glyphGrid.rows() > 0)
				? Math.min(maxWidth / glyphGrid.columns(), maxHeight / glyphGrid.rows()) : 0;
		// Centers the grid; the +1 leaves room for the closing line on the far edge. With the
		// numbers above, the x offset is (1080 - 961) / 2 = 59.
		int xOffset = (maxWidth - (glyphGrid.columns() * blockSize + 1))/2;
		int yOffset = (maxHeight - (glyphGrid.rows() * blockSize + 1))/2;
		
		Paint paint_white = new Paint();
		paint_white.setColor(Color.WHITE);
		Paint paint_black = new Paint();
		paint_black.setColor(Color.BLACK);
		Paint paint_transparent_blue = new Paint();
		// The alpha set here is overwritten with the same 128 below; only the RGB part sets this
		// paint apart from white.
		paint_transparent_blue.setColor(Color.argb(128,218,243,251));
		
		// The backdrop and base grid use half alpha so whatever lies beneath the view stays partly
		// visible.
		paint_white.setAlpha(128);
		paint_transparent_blue.setAlpha(128);
		
        canvas.drawRect(xOffset, yOffset, (glyphGrid.columns()*blockSize)+xOffset+1, (glyphGrid.rows()*blockSize)+yOffset+1, paint_white);
        
        // First draw the grid using the transparent blue color        
        for(int r=0; r<=glyphGrid.rows(); r++) {
        	// Loops to rows inclusive, drawing rows + 1 lines so both the top and bottom borders
        	// appear.
        	canvas.drawLine(xOffset, (r*blockSize) + yOffset, (glyphGrid.columns()*blockSize) + xOffset + 1, (r*blockSize) + yOffset, paint_transparent_blue);
        }
        for(int c=0; c<=glyphGrid.columns(); c++) {
        	canvas.drawLine((c*blockSize) + xOffset, yOffset, (c*blockSize) + xOffset, (glyphGrid.rows()*blockSize) + yOffset + 1, paint_transparent_blue);
        }
        
        // Now set the alpha to 255 so we can draw on top of the grid
        paint_white.setAlpha(255);
        // Made opaque again because the same Paint objects are reused for the edges, fills and
        // marks below.
        paint_transparent_blue.setAlpha(255);
        
        for(int r=0; r<glyphGrid.rows(); r++) {
    		for(int c=0; c<glyphGrid.columns(); c++) {
				int leftPixel = c*blockSize + xOffset;
				int topPixel = r*blockSize + yOffset;
				
				// false: only edges stored in the cell turn black; border edges are not forced on.
				int block = glyphGrid.blockAtColumnRow(c, r, false);
				
				// Unknown cells keep only the half-transparent backdrop and grid lines.
				if((block & BlockMark.BLOCK_UNKNOWN) == BlockMark.BLOCK_UNKNOWN) continue;
				
				Paint paintToUse = paint_transparent_blue;
				
				// A shared boundary is drawn by both neighbours, so the cell drawn later, to the
				// right or below, decides its colour.
				if((block & BlockMark.BLOCK_LEFT) == BlockMark.BLOCK_LEFT) {
					paintToUse = paint_black;
				} else {
					paintToUse = paint_transparent_blue;
				}
				canvas.drawLine(leftPixel, topPixel, leftPixel, topPixel + blockSize, paintToUse);

				if((block & BlockMark.BLOCK_RIGHT) == BlockMark.BLOCK_RIGHT) {
					paintToUse = paint_black;
				} else {
					paintToUse = paint_transparent_blue;
				}
				canvas.drawLine(leftPixel + blockSize, topPixel, leftPixel + blockSize, topPixel + blockSize, paintToUse);

				if((block & BlockMark.BLOCK_TOP) == BlockMark.BLOCK_TOP) {
					paintToUse = paint_black;
				} else {
					paintToUse = paint_transparent_blue;
				}
				canvas.drawLine(leftPixel, topPixel, leftPixel + blockSize, topPixel, paintToUse);

				if((block & BlockMark.BLOCK_BOTTOM) == BlockMark.BLOCK_BOTTOM) {
					paintToUse = paint_black;
				} else {
					paintToUse = paint_transparent_blue;
				}
				canvas.drawLine(leftPixel, topPixel + blockSize, leftPixel + blockSize, topPixel + blockSize, paintToUse);

				// The inner code is compared only after masking, since the codes overlap bitwise.
				// A solid cell is filled black over its own edges. Every other cell gets a white
				// fill inside its edge lines, so no fill covers an edge line, and then its mark on
				// top.
				if((block & BlockMark.BLOCK_INSIDE) == BlockMark.BLOCK_SOLID) {
					// Solid Black
					canvas.drawRect(leftPixel, topPixel, leftPixel + blockSize, topPixel + blockSize, paint_black);
				} else {
					canvas.drawRect(leftPixel + 1, topPixel + 1, leftPixel + blockSize, topPixel + blockSize, paint_white);
					// Only the mark code is switched on, so edge bits don't affect the match; a
					// code with no case, including no mark at all, leaves a plain white cell.
					switch(block & BlockMark.BLOCK_INSIDE) {
						case BlockMark.BLOCK_SLASH: // Character '/'
							canvas.drawLine(leftPixel, topPixel + blockSize, leftPixel + blockSize, topPixel, paint_black);
							break;
						case BlockMark.BLOCK_BACKSLASH: // Character '\'
							canvas.drawLine(leftPixel, topPixel, leftPixel + blockSize, topPixel + blockSize, paint_black);
							break;
						case BlockMark.BLOCK_X: // Character 'X'
							canvas.drawLine(leftPixel, topPixel + blockSize, leftPixel + blockSize, topPixel, paint_black);
							canvas.drawLine(leftPixel, topPixel, leftPixel + blockSize, topPixel + blockSize, paint_black);
							break;
						case BlockMark.BLOCK_VERTICAL_MIDDLE: // Vertical line through the middle
							canvas.drawLine(leftPixel + blockSize/2, topPixel + blockSize, leftPixel + blockSize/2, topPixel, paint_black);
							break;
						case BlockMark.BLOCK_KEY: // Two vertical lines
							// Quarter positions use integer division: for a 48-pixel cell the
							// lines sit 12 and 36 pixels in.
							canvas.drawLine(leftPixel + blockSize/4, topPixel + blockSize, leftPixel + blockSize/4, topPixel, paint_black);
							canvas.drawLine(leftPixel + (blockSize*3)/4, topPixel + blockSize, leftPixel + (blockSize*3)/4, topPixel, paint_black);
							break;
						case BlockMark.BLOCK_HORIZONTAL_MIDDLE: // Horizontal line through the middle
							canvas.drawLine(leftPixel, topPixel + blockSize/2, leftPixel + blockSize, topPixel + blockSize/2, paint_black);
							break;
						case BlockMark.BLOCK_EQUAL: // Character '='
							canvas.drawLine(leftPixel, topPixel + blockSize/4, leftPixel + blockSize, topPixel + blockSize/4, paint_black);
							canvas.drawLine(leftPixel, topPixel + (blockSize*3)/4, leftPixel + blockSize, topPixel + (blockSize*3)/4, paint_black);
							break;
						case BlockMark.BLOCK_PLUS: // Character '+'
							canvas.drawLine(leftPixel + blockSize/2, topPixel + blockSize, leftPixel + blockSize/2, topPixel, paint_black);
							canvas.drawLine(leftPixel, topPixel + blockSize/2, leftPixel + blockSize, topPixel + blockSize/2, paint_black);
							break;
						case BlockMark.BLOCK_CARAT_UP: // Character '^'
							// Each caret runs from two corners of one side to the midpoint of the
							// opposite side.
							canvas.drawLine(leftPixel, topPixel + blockSize, leftPixel + blockSize/2, topPixel, paint_black);
							canvas.drawLine(leftPixel + blockSize, topPixel + blockSize, leftPixel + blockSize/2, topPixel, paint_black);
							break;
						case BlockMark.BLOCK_CARAT_DOWN: // Downward caret 'v'
							canvas.drawLine(leftPixel, topPixel, leftPixel + blockSize/2, topPixel + blockSize, paint_black);
							canvas.drawLine(leftPixel + blockSize, topPixel, leftPixel + blockSize/2, topPixel + blockSize, paint_black);
							break;
						case BlockMark.BLOCK_CARAT_LEFT: // Character '<'
							canvas.drawLine(leftPixel + blockSize, topPixel, leftPixel, topPixel + blockSize/2, paint_black);
							canvas.drawLine(leftPixel + blockSize, topPixel + blockSize, leftPixel, topPixel + blockSize/2, paint_black);
							break;
						case BlockMark.BLOCK_CARAT_RIGHT: // Character '>'
							canvas.drawLine(leftPixel, topPixel, leftPixel + blockSize, topPixel + blockSize/2, paint_black);
							canvas.drawLine(leftPixel, topPixel + blockSize, leftPixel + blockSize, topPixel + blockSize/2, paint_black);
							break;
						case BlockMark.BLOCK_HASH_EQUAL: // Vertical middle line with two horizontal lines
							canvas.drawLine(leftPixel + blockSize/2, topPixel + blockSize, leftPixel + blockSize/2, topPixel, paint_black);
							canvas.drawLine(leftPixel, topPixel + blockSize/4, leftPixel + blockSize, topPixel + blockSize/4, paint_black);
							canvas.drawLine(leftPixel, topPixel + (blockSize*3)/4, leftPixel + blockSize, topPixel + (blockSize*3)/4, paint_black);
							break;
						default:
							break;
					}
				}
			}
		}

        // Schedules the next frame about 66 ms ahead, roughly 15 per second, so redraws continue
        // for as long as the view keeps being drawn.
        postInvalidateDelayed(66);
	}
}
