/*
 * Checks GlyphGrid, which keeps one int mark per cell in row-major order, along with its Base64
 * export of those marks, the sizes it refuses and how GlyphGridView draws a grid. The drawing test
 * swaps in a Canvas that writes each rectangle and line as text, with rounded coordinates and an
 * RGB colour, so the expected shapes can be matched as strings.
 */
package com.brasalix.pixelpresscapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlyphGridTest {
	@Test
	public void cellsAreStoredRowMajorAndOffGridCellsIgnored() {
		GlyphGrid grid = new GlyphGrid(5, 3);
		grid.setBlockAtColumnRow(2, 1, BlockMark.BLOCK_X);
		// Column 5 is one past the last column and -1 one before the first; both writes are
		// dropped and no other cell changes.
		grid.setBlockAtColumnRow(5, 0, BlockMark.BLOCK_SOLID);
		grid.setBlockAtColumnRow(-1, 0, BlockMark.BLOCK_SOLID);

		assertEquals(BlockMark.BLOCK_X, grid.blockAtColumnRow(2, 1, false));
		assertEquals(BlockMark.BLOCK_NONE, grid.blockAtColumnRow(1, 2, false));
		assertEquals(BlockMark.BLOCK_NONE, grid.blockAtColumnRow(4, 0, false));
		// Reading off the grid gives 0 rather than throwing.
		assertEquals(0, grid.blockAtColumnRow(5, 0, false));
		// bytes 28..31 hold cell (2,1), index 7
		assertEquals(BlockMark.BLOCK_X, Base64.decode(grid.base64dataString(), 0)[31]);
	}

	@Test
	public void ensureOuterEdgeAddsBorderFlagsOnlyToTheValueRead() {
		// The third argument fills every cell with that mark.
		GlyphGrid grid = new GlyphGrid(3, 2, BlockMark.BLOCK_SOLID);
		// With the edge flag set, a cell gets one border flag for each outer side it touches: the
		// corner (0,0) gets LEFT and TOP, and the middle top cell only TOP.
		assertEquals(BlockMark.BLOCK_SOLID | BlockMark.BLOCK_LEFT | BlockMark.BLOCK_TOP, grid.blockAtColumnRow(0, 0, true));
		assertEquals(BlockMark.BLOCK_SOLID | BlockMark.BLOCK_TOP, grid.blockAtColumnRow(1, 0, true));
		assertEquals(BlockMark.BLOCK_SOLID | BlockMark.BLOCK_RIGHT | BlockMark.BLOCK_BOTTOM, grid.blockAtColumnRow(2, 1, true));
		assertEquals(BlockMark.BLOCK_SOLID, grid.blockAtColumnRow(0, 0, false));
	}

	@Test
	public void base64dataStringHoldsFourBigEndianBytesACell() {
		GlyphGrid grid = new GlyphGrid(2, 1);
		grid.setBlockAtColumnRow(0, 0, BlockMark.BLOCK_UNKNOWN);
		grid.setBlockAtColumnRow(1, 0, 0x12345678);
		// Each cell is written most significant byte first, so 0x12345678 appears as 12 34 56 78
		// after the first cell's four bytes.
		assertArrayEquals(new byte[] {0, 0, (byte) 0x80, 0, 0x12, 0x34, 0x56, 0x78},
				Base64.decode(grid.base64dataString(), 0));

		String large = new GlyphGrid(20, 20).base64dataString();
		// 400 cells give 1600 bytes; the encoded text has line breaks, yet it still decodes whole.
		assertTrue(large.contains("\n"));
		assertEquals(1600, Base64.decode(large, 0).length);
	}

	@Test
	public void sizesThatCannotBeHeldLeaveAnEmptyGrid() {
		// Zero columns, and 50000 x 50000, which is 2.5 billion cells and more than an int index
		// can reach, both leave a 0 x 0 grid.
		for (GlyphGrid grid : new GlyphGrid[] {new GlyphGrid(0, 5), new GlyphGrid(50000, 50000)}) {
			assertEquals(0, grid.columns());
			assertEquals(0, grid.rows());
		}
	}

	/** Records the rectangles and lines drawn, with their colours. */
	private static class RecordingCanvas extends Canvas {
		final List<String> drawn = new ArrayList<>();

		RecordingCanvas(int width, int height) {
			// A real bitmap gives the canvas a size for the view to lay the grid into.
			super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			// Masking off alpha leaves six hex digits of RGB to compare.
			drawn.add(String.format("rect %.0f %.0f %.0f %.0f %06x", left, top, right, bottom, paint.getColor() & 0xFFFFFF));
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			drawn.add(String.format("line %.0f %.0f %.0f %.0f %06x", startX, startY, stopX, stopY, paint.getColor() & 0xFFFFFF));
		}
	}

	@Test
	public void gridViewDrawsEdgesFillsAndMarks() {
		GlyphGrid grid = new GlyphGrid(3, 1);
		grid.setBlockAtColumnRow(0, 0, BlockMark.BLOCK_SOLID | BlockMark.BLOCK_LEFT);
		grid.setBlockAtColumnRow(1, 0, BlockMark.BLOCK_SLASH | BlockMark.BLOCK_TOP);
		grid.setBlockAtColumnRow(2, 0, BlockMark.BLOCK_UNKNOWN | BlockMark.BLOCK_SOLID);
		GlyphGridView view = new GlyphGridView(RuntimeEnvironment.getApplication());
		view.setGlyphGrid(grid);
		// 91x41 gives 30 pixel cells, centered at (0, 5)
		RecordingCanvas canvas = new RecordingCanvas(91, 41);
		view.onDraw(canvas);

		List<String> drawn = canvas.drawn;
		// Cell 0 has LEFT, drawn as a black line, and SOLID, drawn as a black filled rectangle.
		assertTrue(drawn.contains("line 0 5 0 35 000000"));
		assertTrue(drawn.contains("rect 0 5 30 35 000000"));
		// The edge between cells 0 and 1, flagged on neither side, is drawn light blue.
		assertTrue(drawn.contains("line 30 5 30 35 daf3fb"));
		// a marked cell's white fill starts inside its edge lines, so its black top edge stays
		assertTrue(drawn.contains("line 30 5 60 5 000000"));
		assertTrue(drawn.contains("rect 31 6 60 35 ffffff"));
		// SLASH draws a black diagonal from the cell's bottom left to its top right.
		assertTrue(drawn.contains("line 30 35 60 5 000000"));
		// Cell 2 is marked UNKNOWN as well as SOLID and gets no fill at all.
		assertFalse(drawn.stream().anyMatch(shape -> shape.startsWith("rect 60 5 90 35")));
	}
}
