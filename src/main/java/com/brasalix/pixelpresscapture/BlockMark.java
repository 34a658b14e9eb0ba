/*
 * Defines the bit layout of one grid cell value: the low four bits are independent edge flags,
 * bits 4 to 7 hold a single mark code, and bit 15 marks a cell as unknown. GlyphGrid stores these
 * ints and GlyphGridView decodes them to draw each cell.
 */
package com.brasalix.pixelpresscapture;

public class BlockMark {
    public static final int BLOCK_NONE        = 0x0;

    public static final int BLOCK_LEFT        = 0x1 << 0;
    public static final int BLOCK_RIGHT       = 0x1 << 1;
    public static final int BLOCK_TOP         = 0x1 << 2;
    public static final int BLOCK_BOTTOM      = 0x1 << 3;

    /**
     * All four edge bits together, 0xF, the same value as BLOCK_OUTSIDE.
     */
    public static final int BLOCK_OUTLINED    = 0xF << 0;
    
    public static final int BLOCK_SOLID       = 0x1 << 4;

    /**
     * From here the values are codes, not flags: BLOCK_BACKSLASH (0x30) equals BLOCK_SLASH |
     * BLOCK_SOLID bitwise, so a reader must mask with BLOCK_INSIDE and compare for equality rather
     * than test single bits.
     */
    public static final int BLOCK_SLASH       = 0x2 << 4;
    public static final int BLOCK_BACKSLASH   = 0x3 << 4;
    public static final int BLOCK_X           = 0x4 << 4;
    public static final int BLOCK_VERTICAL_MIDDLE   = 0x5 << 4;
    public static final int BLOCK_KEY         = 0x6 << 4;
    public static final int BLOCK_HORIZONTAL_MIDDLE = 0x7 << 4;
    public static final int BLOCK_EQUAL       = 0x8 << 4;
    public static final int BLOCK_PLUS        = 0x9 << 4;
    public static final int BLOCK_CARAT_UP    = 0xA << 4;
    public static final int BLOCK_CARAT_DOWN  = 0xB << 4;
    public static final int BLOCK_CARAT_LEFT  = 0xC << 4;
    public static final int BLOCK_CARAT_RIGHT = 0xD << 4;
    public static final int BLOCK_HASH_EQUAL  = 0xE << 4;

    /**
     * Bit 15 lies above BLOCK_MAX_VALUE (0xFFF), so it never overlaps edge or mark bits;
     * GlyphGridView skips any cell carrying it.
     */
    public static final int BLOCK_UNKNOWN     = 0x1 << 15;

    public static final int BLOCK_OUTSIDE     = 0xF << 0;
    public static final int BLOCK_INSIDE      = 0xFF0;

    public static final int BLOCK_MAX_VALUE   = 0xFFF;
}
