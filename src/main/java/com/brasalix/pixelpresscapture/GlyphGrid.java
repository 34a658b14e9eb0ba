/*
 * Holds a row-major array of BlockMark cell values sized columns by rows, with bounds-checked
 * reads and writes and a Base64 export of the raw cells. Out-of-range writes are ignored and
 * out-of-range reads return 0, and reads can OR in the edge flags of cells on the grid border.
 */
package com.brasalix.pixelpresscapture;

import android.util.Base64;

public class GlyphGrid {
	private int _rows = 0;
	private int _columns = 0;
	private int _blocks[] = null;
	
	public GlyphGrid(int columns, int rows) {
		init(columns, rows, BlockMark.BLOCK_NONE);
	}
	
	public GlyphGrid(int columns, int rows, int defaultValue) {
		init(columns, rows, defaultValue);
	}
	
	public int rows() { return _rows; }
	public int columns() { return _columns; }
	
	public void setBlockAtColumnRow(int column, int row, int value) {
		if(column >= 0 && column < _columns && row >= 0 && row < _rows) {
			// Row-major: in a 20-column grid, column 3 of row 2 is index 2*20+3 = 43.
			_blocks[row * _columns + column] = value;
		}
	}
	
	public int blockAtColumnRow(int column, int row, boolean ensureOuterEdge) {
		int ret = 0;
		
		if(column >= 0 && column < _columns && row >= 0 && row < _rows) {
			ret = _blocks[row * _columns + column];
			
			// Adds border edges without storing them: a cell stored as 0 at column 0, row 0 reads
			// back as BLOCK_LEFT | BLOCK_TOP = 5.
			if(ensureOuterEdge) {
				if(column == 0) ret = ret | BlockMark.BLOCK_LEFT;
				if(column == _columns - 1) ret = ret | BlockMark.BLOCK_RIGHT;
				if(row == 0) ret = ret | BlockMark.BLOCK_TOP;
				if(row == _rows - 1) ret = ret | BlockMark.BLOCK_BOTTOM;
			}
		}
		
		return ret;
	}
	
	/**
	 * Each cell becomes 4 big-endian bytes, so a 20x20 grid encodes 1600 bytes. Base64.DEFAULT
	 * inserts line breaks into the output.
	 */
	public String base64dataString() {
		byte byteData[] = new byte[_blocks.length * 4];
		
		int b=0;
		for (int block : _blocks) {
			// Each byte is masked then shifted out, most significant first, so 0x8010 becomes 00
			// 00 80 10.
			byteData[b++] = (byte)((block & 0xFF000000) >> 24);
			byteData[b++] = (byte)((block & 0xFF0000) >> 16);
			byteData[b++] = (byte)((block & 0xFF00) >> 8);
			byteData[b++] = (byte)(block & 0xFF);
		}		
		
		return Base64.encodeToString(byteData, Base64.DEFAULT);
	}
	
	private void init(int columns, int rows, int defaultValue) {
		// Non-positive sizes leave the grid at 0 by 0 with no array, so reads return 0 and writes
		// are ignored.
		if(rows <= 0 || columns <= 0) return;
		
		try {
			this._rows = rows;
			this._columns = columns;
			this._blocks = new int[rows * columns];
			for(int i=0; i < this._blocks.length; i++) {
				this._blocks[i] = defaultValue;
			}
		} catch(Exception e) {
			this._rows = 0;
			this._columns = 0;
			this._blocks = null;
		}
		
		
	}
	
}
