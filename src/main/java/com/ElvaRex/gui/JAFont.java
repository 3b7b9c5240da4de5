package com.ElvaRex.gui;

import com.ElvaRex.tools.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* The JAFont class provides functions and descriptions for the image fonts
* used by the application
*/
public class JAFont {
	
	/**
	 * This table is only used by CRC32.
	 */
	private static final int crcTable[] = {
		0x00000000, 0x1db71064, 0x3b6e20c8, 0x26d930ac,
		0x76dc4190, 0x6b6b51f4, 0x4db26158, 0x5005713c,
		0xedb88320, 0xf00f9344, 0xd6d6a3e8, 0xcb61b38c,
		0x9b64c2b0, 0x86d3d2d4, 0xa00ae278, 0xbdbdf21c
	};
	
	
	private static final short	FONT_INDEX_BASELINE = 0;
	private static final short	FONT_INDEX_SPACE_WIDTH = 1;
	private static final short	FONT_INDEX_DEFAULT_CHAR = 2;
	private static final short	FONT_INDEX_DEFAULT_KERNING = 3;
	private static final short	FONT_INDEX_FONT_RESOURCE_SIZE = 4;
	private static final short	FONT_INDEX_BORDER_RESOURCE_SIZE = 5;
	private static final short	FONT_INDEX_BORDER_LEFT = 6;
	private static final short	FONT_INDEX_BORDER_RIGHT = 7;
	private static final short	FONT_INDEX_BORDER_TOP = 8;
	private static final short	FONT_INDEX_BORDER_BOTTOM = 9;
	
	
	private static short[][] FONT_COLORS = { null , null , null , null };
	private static final byte PALETTE_Signature[] = { 0x50 , 0x4c , 0x54 , 0x45 };
	
	
	private static final byte[][][] FONT_KERNINGS =
	{
		null,
		null,
	};
	
	private static final byte[][] FONT_WIDTHS =
	{
		{
			8,	8,  8,  8,  8,  6,  9,  8,  5,  5,  9,  5, 12,  9,  8,
			8,	8,  8,  8,  6,  8,  9, 13,  8,  9,  9, 10,  9,  9, 10,
			8,  8, 10,  9,  4,  8, 11,  9, 13, 10, 10,  9, 12, 10, 10,
			10, 10, 10, 16, 10, 10, 11,  8,  8,  8,  5,  8,  8,  9,  7,
			9,  9, 10,  9,  9,  9,  9,  9,  4,  4,  4,  4,  4,  8,  7,
			12,  9,  9,  6,  6,  9,  4, 10,  9,  8, 11,  6,  6, 15,  6,
			6, 10, 10, 10, 10, 10,  8,  8,  8,  9,  8,  8,  8,  8,  6,
			6, 10, 10, 10, 10,  8,  8,  8, 10, 10,  8,  8,  8,  8,  8,
			6,  6,  6,  6, 10, 10,  8, 10,  9, 13, 14, 13, 12, 10,  9,
			10,  8, 10,  8, 12,  4,  8,
		},
		{
			7,	8,  7,  8,  8,  6,  8,  8,  5,  5,  8,  5, 10,  8,  8,
			8,	8,  6,  6,  6,  8,  7, 11,  9,  4,  9,  7,  9,  8,  8,
			9,  7,  7,  9,  9,  4,  7,  9,  8, 11,  9,  9,  8, 11,  9,
			7,  8,  9,  9, 13,  9, 10,  9,  7,  8,  8,  5,  8,  8,  8,
			6,  7,  8,  8,  7,  8,  8,  8,  8,  4,  4,  4,  4,  4,  6,
			5, 10,  9,  7,  5,  5,  7,  3,  7,  5,  7,  6,  7,  7,  9,
			6,  6,  8,  9,  9,  9,  9,  7,  7,  7,  8,  7,  7,  7,  8,
			4,  5,  9,  9,  9,  9,  8,  8,  8,  9,  9,  8,  8,  7,  7,
			6,  8,  5,  6,  5,  6,  9,  9,  8, 10,  9, 11, 12, 11, 12,
			9,  8,  9,  7,  9,  8, 10,
		},
	};
	

	
	private static final String[] FONT_CHARSETS =
	{
		
		"abcdefghijklmnopqrstuvwxyz" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"\u00e0\u00e8\u00e9\u00ec\u00f2\u00f9" +
		"0123456789" +
		".,:;!?\"%&/()=\'+-*\\<>@[]$" +
		
		"\u00c0\u00c1\u00c2\u00c3" +
		"\u00e1\u00e2\u00e3" +
		
		"\u00c7\u00e7" +
		"\u00c9\u00ca" +
		"\u00ea\u00cd\u00ed" +
		"\u00d2\u00d3\u00d4\u00d5" +
		"\u00f3\u00f4\u00f5" +
		"\u00da\u00dc" +
		"\u00fa\u00fc" +
		"\u00c8" +
		"\u00cb" +
		"\u00eb" +
		"\u00ce\u00cf" +
		"\u00ee\u00ef" +
		"\u00db" +
		"\u00d9" +
		"\u00fb" +
		"\u0178" +
		"\u00ff" +
		"\u00c6\u0152" +
		"\u00e6\u0153" +
		"\u00d1" +
		"\u00f1" +
		"\u00c4\u00e4\u00d6\u00f6" +
		"\u00df" +
		"\u00a1" +
		"\u00bf",
		
		
		"abcdefghijklmnopqrstuvwx\u00a1" +
		"yzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"\u00e0\u00e8\u00e9\u00ec\u00f2\u00f9" +
		"0123456789" +
		".,:;!?\"%&/()=\'+-*\\<>@[]$" +
		
		"\u00c0\u00c1\u00c2\u00c3" +
		"\u00e1\u00e2\u00e3" +
		
		"\u00c7\u00e7" +
		"\u00c9\u00ca" +
		"\u00ea\u00cd\u00ed" +
		"\u00d2\u00d3\u00d4\u00d5" +
		"\u00f3\u00f4\u00f5" +
		"\u00da\u00dc" +
		"\u00fa\u00fc" +
		"\u00c8" +
		"\u00cb" +
		"\u00bf" +
		"\u00eb" +
		"\u00ce\u00cf" +
		"\u00ee\u00ef" +
		"\u00db" +
		"\u00d9" + 
		"\u00fb" +
		"\u0178" +
		"\u00ff" +
		"\u00c6\u0152" +
		"\u00e6\u0153" +
		"\u00d1" +
		"\u00f1" +
		"\u00c4\u00e4\u00d6\u00f6" +
		"\u00df",
		
	};

	
	/**
	 * One row per font, read through the FONT_INDEX_* constants. Resource sizes of -1 are filled
	 * in at runtime.
	 */
	private static short[][]	FONT_DATA =
	{
		{ 17, 8, 73, 0, -1, -1 , 1,1,1,1,},
		{ 14, 6, 73, 0, -1, -1 , 1,1,1,1, },
	};						
	
	/**
	 * Entries come in pairs: the core image at 2 * fontIndex, the border image at 2 * fontIndex +
	 * 1. A null border entry means the font has no border.
	 */
	private static final String[] FONT_RESOURCES =
	{
		"fonts.png",			null,
		"smallfonts.png",	null,
	};
	
	private char[] charset;
	private short[] offsets;
	private short fontIndex;
	private short fontHeight;
	
	private short[][] coreFontOffsets;
	private short[][] borderFontOffsets;
	
	private long lastCoreColor = -1;
	private long lastBorderColor = -1;
	
	private boolean drawBorder = false;
	
	private Image borderFont = null;
	private Image coreFont = null;


	
	public static String FONT_PATH = null;
	
	
	    
	/**
	* Contructor for a font object containing the image information for the font and character set
	* 
	* @param fontIndex an integer, containing the index of the image font in the array of fonts
	*/
	
	public JAFont(int fontIndex)
	{
	// The constructor needs FONT_PATH to be set beforehand, because setColor below builds the
	// resource name from it.
	this.fontIndex = (short)fontIndex;
	byte fontWidths[] = FONT_WIDTHS[fontIndex];
	int m;
	int coreWidth;
	int coreHeight;
	int borderWidth;
	int borderHeight;
	short desp, xPos, yPos, borderYPos;

	// This must run first: it loads coreFont, whose size drives the glyph layout below.
	// lastCoreColor starts at -1, which no packed colour can equal, so this first call always
	// loads the image.
	setColor( 0 , 256 , 256);
	
	coreWidth = borderWidth = this.coreFont.getWidth();
	coreHeight = borderHeight = this.coreFont.getHeight();

	this.coreFontOffsets = new short[2][];
	this.coreFontOffsets[0] = new short [fontWidths.length];
	this.coreFontOffsets[1] = new short [fontWidths.length];

	// For a font whose border resource is null this returns at once, and borderFont stays null.
	setBorderColor(0, 256, 256);

	m = 0;

	if (this.borderFont != null)
		{
		borderWidth = this.borderFont.getWidth();
		borderHeight = this.borderFont.getHeight();
		
		this.borderFontOffsets = new short[2][];
		this.borderFontOffsets[0] = new short [fontWidths.length];
		this.borderFontOffsets[1] = new short [fontWidths.length];

		// Each border cell is wider than its glyph by the left and right border widths together.
		m = FONT_DATA[fontIndex][FONT_INDEX_BORDER_LEFT] + FONT_DATA[fontIndex][FONT_INDEX_BORDER_RIGHT];
		}
		
	xPos = 0;
	yPos = 0;

	desp = 0;
	borderYPos = 0;

	// Lay the glyphs out row by row in the font images
	for (int i = 0; i < fontWidths.length; ++i)
		{
		if (xPos + fontWidths[i] > coreWidth)
			{
			xPos = 0;	yPos++;
			}
		this.coreFontOffsets[0][i] = xPos;
		this.coreFontOffsets[1][i] = yPos;
		xPos += fontWidths[i];

		if (this.borderFont != null)
			{
			if (desp + fontWidths[i] + m > borderWidth)
				{
				desp = 0;	borderYPos++;
				}
			this.borderFontOffsets[0][i] = desp;
			this.borderFontOffsets[1][i] = borderYPos;
			desp += fontWidths[i] + m;
			}
		}

	// Row numbers start at 0, so the row count is one more than the last row. A 34-pixel-high
	// image with rows 0 and 1 gives 2 rows of 17 pixels.
	yPos++;
	coreHeight /= yPos;
	fontHeight = (short)coreHeight;

	if (this.borderFont != null)
		{
		borderYPos++;	borderHeight /= borderYPos;
		}
	
	// This turns row numbers into pixel offsets: with 17-pixel rows, row 1 starts at y 17.
	for (int i = 0; i < fontWidths.length; ++i)
		{
		this.coreFontOffsets[1][i] *= coreHeight;
		if (this.borderFont != null)
			{
			this.borderFontOffsets[1][i] *= borderHeight;
			}
		}

	int size = FONT_CHARSETS[fontIndex].length();

	this.charset = new char[size];
	this.offsets = new short[size];

	// Character i of the charset uses glyph i of FONT_WIDTHS, so both lists must stay in the same
	// order. The charset must not be longer than the width list.
	for (int i = 0; i < size; ++i)
		{
		this.charset[i] = FONT_CHARSETS[fontIndex].charAt(i);
		this.offsets[i] = (short)i;
		}

	// Sorting moves offsets with the characters, so getOffset can binary-search the charset while
	// offsets still gives the glyph index.
	quickSort(0, size-1);
	}
	    

	
	/**
	* Query if the font has a border drawn around the image
	* 
	* @return true, if the font has a border drawn around the image; false otherwise
	*/
	
	public boolean hasBorder()
		{
		return this.drawBorder;
		}
	

	
	/**
	* Set if the font has a border drawn around the image
	* 
	* @param drawBorder a boolean indicating if the font has a border drawn around the image
	*/
	
	public void enableBorder(boolean drawBorder)
		{
		// Borders can only be turned on for fonts that have a border resource.
		if (FONT_RESOURCES[2 * this.fontIndex + 1] != null)
			this.drawBorder = drawBorder;
		}
	

	/**
	* Query the border at the top of the image
	* 
	* @return the number of pixels of border at the top of the image
	*/
	
	public int getTopBorder()
		{
		return this.drawBorder ? FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_TOP] : 0;
		}

	
	/**
	* Query the border at the bottom of the image
	* 
	* @return the number of pixels of border at the bottom of the image
	*/
	
	public int getBottomBorder()
		{
		return this.drawBorder ? FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_BOTTOM] : 0;
		}
	

	/**
	* Query the border at the left of the image
	* 
	* @return the number of pixels of border at the left of the image
	*/
	
	public int getLeftBorder()
		{
		return this.drawBorder ? FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_LEFT] : 0;
		}
	

	/**
	* Query the border at the right of the image
	* 
	* @return the number of pixels of border at the right of the image
	*/
	
	public int getRightBorder()
		{
		return this.drawBorder ? FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_RIGHT] : 0;
		}
	

	/**
	* Query the position of the baseline of the text
	* 
	* @return an integer, containing the position of the baseline of the text
	*/
	
	public int getBaselinePosition()
		{
		return FONT_DATA[this.fontIndex][FONT_INDEX_BASELINE];
		}
	

	/**
	* Query the height of the font
	* 
	* @return an integer, containing the height of the font
	*/
	
	public int getHeight()
		{
		return this.fontHeight - 2;
		}
	

	/**
	* Set the color to use in drawing the string, representing the HSV (Hue / Saturation / Value)
	* properties, as 16 bit unsigned integers in the three least significant 16 bit words of a 64 bit long,
	* with the most significant word unused
	* 
	* @param color an unsigned long, containing the HSV color to use in drawing the string
	* @see #drawString
	*/
	
	public void setColor(long color)
		{
		// The top 16 bits of color are ignored.
		setColor((int)(color >> 32) & 0xFFFF, (int)(color >> 16) & 0xFFFF, (int)color & 0xFFFF);
		}

	
	/**
	* Set the color to use in drawing the string, representing the HSV (Hue / Saturation / Value)
	* properties, as 16 bit unsigned integers
	* 
	* @param hue an unsigned short, containing the hue to use in drawing the string
	* @param saturation an unsigned short, containing the saturation to use in drawing the string
	* @param value an unsigned short, containing the value to use in drawing the string
	* @see #drawString
	*/
	
	public void setColor(int hue, int saturation, int value)
		{
		
		// Hue wraps into 0..255: -1 becomes 255 and 300 becomes 44. Saturation and value only lose
		// bits above 16.
		hue %= 256; if (hue < 0) hue += 256; hue &= 0xFFFF;
		saturation &= 0xFFFF;
		value &= 0xFFFF;

		// The layout is hue << 32 | saturation << 16 | value, the same one setColor(long) unpacks.
		long color = hue;	color <<= 16;	color |= saturation;	color <<= 16;	color |= value;

		// The image is reloaded only when the colour changes.
		if (color == this.lastCoreColor) return;

		this.lastCoreColor = color;

		String fontResource = FONT_PATH + FONT_RESOURCES[2 * this.fontIndex];

		// A negative size in FONT_DATA means not yet measured. It is measured once, on first use,
		// and kept in the shared static table for every instance.
		if (FONT_DATA[this.fontIndex][FONT_INDEX_FONT_RESOURCE_SIZE] < 0)
			FONT_DATA[this.fontIndex][FONT_INDEX_FONT_RESOURCE_SIZE] =
				(short)getResourceSize(fontResource);

		this.coreFont =
			setImageColor(fontResource,
							FONT_DATA[this.fontIndex][FONT_INDEX_FONT_RESOURCE_SIZE],
							hue, saturation, value,
							FONT_COLORS[2 * this.fontIndex]);

		}
	

	
	/**
	* Set the color to use in drawing the string borders, representing the HSV (Hue / Saturation / Value)
	* properties, as 16 bit unsigned integers in the three least significant 16 bit words of a 64 bit long,
	* with the most significant word unused
	* 
	* @param color an unsigned long, containing the HSV color to use in drawing the string border
	* @see #drawString
	*/
	
	public void setBorderColor(long color)
		{
		setBorderColor((int)(color >> 32) & 0xFFFF, (int)(color >> 16) & 0xFFFF, (int)color & 0xFFFF);
		}
	

	
	/**
	* Set the color to use in drawing the string borders, representing the HSV (Hue / Saturation / Value)
	* properties, as 16 bit unsigned integers
	* 
	* @param hue an unsigned short, containing the hue to use in drawing the string border
	* @param saturation an unsigned short, containing the saturation to use in drawing the string border
	* @param value an unsigned short, containing the value to use in drawing the string border
	* @see #drawString
	*/
	
	public void setBorderColor(int hue, int saturation, int value)
		{
		// A font without a border resource ignores border colours.
		if (FONT_RESOURCES[2 * this.fontIndex + 1] == null) return;

		hue %= 256; if (hue < 0) hue += 256; hue &= 0xFFFF;
		saturation &= 0xFFFF;
		value &= 0xFFFF;

		long color = hue;	color <<= 16;	color |= saturation;	color <<= 16;	color |= value;

		if (color == this.lastBorderColor) return;

		this.lastBorderColor = color;

		String fontResource = FONT_PATH + FONT_RESOURCES[2 * this.fontIndex + 1];

		if (FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_RESOURCE_SIZE] < 0)
			FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_RESOURCE_SIZE] =
				(short)getResourceSize(fontResource);
		
		this.borderFont =
			setImageColor(fontResource,
							FONT_DATA[this.fontIndex][FONT_INDEX_BORDER_RESOURCE_SIZE],
							hue, saturation, value,
							FONT_COLORS[2 * this.fontIndex + 1]);

		}
	

	
	/**
	* Compute the string's width in pixels
	* 
	* @param str a String, containing the text to compute the width of
	* @return an integer, containing the string's width in pixels
	* @see #drawString
	*/
	
	public int stringWidth(String str)
		{
		
		int length = str.length();
		int width = 0;
		short[] fontData = FONT_DATA[this.fontIndex];
				
		short wch = -1;
		int index;
		short wchn;
		char ch;
		
		for (int i = 0; i < length; ++i)
			{
			ch = str.charAt(i);

			if (ch == ' ')
				{
				width += fontData[FONT_INDEX_SPACE_WIDTH];
				continue;
				}
			
			index = getOffset(ch);
	
			wchn = index < 0 ? fontData[FONT_INDEX_DEFAULT_CHAR] :
				this.offsets[index];
				
			if (wch >= 0)
				{
				width += getKerning(wch, wchn);
				}
			
			width += FONT_WIDTHS[this.fontIndex][wchn];
			wch = wchn;
			
			}
		
		return width;
		
		}

	
	
	/**
	* Draw the text string
	* 
	* @param g a graphics object for renderization
	* @param str a String, containing the text to draw
	* @param x an integer, containing the x coordinate to use in drawing the string
	* @param y an integer, containing the y coordinate to use in drawing the string
	* @see #setColor
	* @see #setBorderColor
	* @see #stringWidth
	*/
	
	public void drawString(Graphics g, String str, int x, int y)
		{
		// The caller's clip is saved so that every glyph can be clipped to its own cell within it.
		// The saved clip is restored at the end.
		short[] fontData = FONT_DATA[this.fontIndex];

		int xc = g.getClipX(),
			yc = g.getClipY(),
			xmax = g.getClipWidth(),
			ymax = g.getClipHeight();
		
		int index, length = str.length();
		short wch, wchn;
		char ch;
		
		// The border pass runs first so the core glyphs are drawn over it. y is moved up by the
		// top border for this pass only and put back afterwards.
		if (this.drawBorder)
			{
			wch = -1;
			int tx = x - fontData[FONT_INDEX_BORDER_LEFT];
			y -= fontData[FONT_INDEX_BORDER_TOP] ;

			int wmax = fontData[FONT_INDEX_BORDER_LEFT] + fontData[FONT_INDEX_BORDER_RIGHT],
				hmax = fontData[FONT_INDEX_BORDER_TOP] + fontData[FONT_INDEX_BORDER_BOTTOM];
			for (int i = 0; i < length; ++i)
				{
				ch = str.charAt(i);

				if (ch == ' ')
					{
					tx += fontData[FONT_INDEX_SPACE_WIDTH];
					wch = -1;
					continue;
					}
				
				index = getOffset(ch);
		
				wchn = index < 0 ? fontData[FONT_INDEX_DEFAULT_CHAR] :
					this.offsets[index];
					
				if (wch >= 0)
					{
					tx += getKerning(wch, wchn);
					}
				
				// The clip is reset before clipRect because clipRect only narrows the current
				// clip.
				g.setClip(xc, yc, xmax, ymax);
				g.clipRect(tx, y,
							wmax + FONT_WIDTHS[this.fontIndex][wchn],
							hmax + this.fontHeight);
				
				g.drawImage(this.borderFont,
							tx - this.borderFontOffsets[0][wchn],
							y - this.borderFontOffsets[1][wchn],
							Graphics.LEFT | Graphics.TOP);
				
				tx += FONT_WIDTHS[this.fontIndex][wchn];
				wch = wchn;
				}
			
			y += fontData[FONT_INDEX_BORDER_TOP] ;
			}
		
		wch = -1;
		for (int i = 0; i < length; ++i)
			{
			ch = str.charAt(i);

			// A space draws nothing and breaks kerning, so no kerning applies across it.
			if (ch == ' ')
				{
				x += fontData[FONT_INDEX_SPACE_WIDTH];
				wch = -1;
				continue;
				}
			
			// A character missing from the charset is drawn with the font's default glyph.
			index = getOffset(ch);
			wchn = index < 0 ? fontData[FONT_INDEX_DEFAULT_CHAR] :
					this.offsets[index];
				
			if (wch >= 0)
				{
				x += getKerning(wch, wchn);
				}
			
			g.setClip(xc, yc, xmax, ymax);
			g.clipRect(x, y,
							FONT_WIDTHS[this.fontIndex][wchn],
							this.fontHeight);
			
			// The whole font image is drawn shifted so that this glyph's cell lands at x, y. The
			// clip hides the other glyphs.
			g.drawImage(this.coreFont,
						x - this.coreFontOffsets[0][wchn],
						y - this.coreFontOffsets[1][wchn],
						Graphics.LEFT | Graphics.TOP);
			
			x += FONT_WIDTHS[this.fontIndex][wchn];
			wch = wchn;
			}
		
		g.setClip(xc, yc, xmax, ymax);

		}
	

	
	private static long RGB2HSV(final int red, final int green, final int blue)
		{
		int h, s, v,
		M = red, m = red;

		if (green < m) m = green;
		if (green > M) M = green;
		if (blue < m) m = blue;
		if (blue > M) M = blue;
		// Hue is worked out on a 0..65535 scale and rounded to 0..255 at the end. 21845 and 43690
		// are one third and two thirds of 65536. For pure red (255, 0, 0): h 0, s 256, v 255.
		h = 6 * (M - m);

		if (m == M) h = 0;
		else if (M == red)
			{
			h = (65536 * (green - blue))/h;
			if (green < blue) h += 65536;
			}
		else if (M == green)
			{
			h = (65536 * (blue - red))/h;
			h += 21845;
			}
		else
			{
			h = (65536 * (red - green))/h;
			h += 43690;
			}
		h += 128; h >>= 8;

		// Saturation runs from 0 to 256, and black gets 0.
		s = M == 0 ? 0 : 256 - (256 * m)/M;
		v =	M;

		long rv = h & 0xFFFF;	rv <<= 16;	rv |= s & 0xFFFF;	rv <<= 16;	rv |= v & 0xFFFF;
		return rv;
		}	



	private static int HSV2RGB(int h, int s, int v)
		{
		// i is the colour-wheel sector (0..5) and f is the position within it (0..255). h 128
		// gives i 3 and f 0.
		int i = h*6>>8,
		    f = h*6 & 255,
		    p = v*(256-s)/256,
		    q = v*(256-f*s/256)/256,
		    t = v*(256-(256-f)*s/256)/256;
		int r, g, b;

		switch(i)
			{
			case 0: r = v; g = t; b = p; break;
			case 1: r = q; g = v; b = p; break;
			case 2: r = p; g = v; b = t; break;
			case 3: r = p; g = q; b = v; break;
			case 4: r = t; g = p; b = v; break;
			default: r = v; g = p; b = q; break;
			}

		// Saturation and value can reach 256, so each channel is capped so it fits in 8 bits.
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;

		int rv = r & 0xFF;	rv <<= 8;	rv |= g & 0xFF;	rv <<= 8;	rv |= b & 0xFF;
		return rv;
		}	



	private static int getResourceSize(String name)
		{
		int rv = 0;
		InputStream is = Thread.currentThread().getClass().getResourceAsStream(name);
		if (is == null) return -1;

		try
			{
			// The size is found by reading the stream to its end. A missing resource or a read
			// error gives -1.
			for (;is.read() >= 0; ++rv);
			is.close();
			}
		catch(IOException e)
			{
			rv = -1;
			}

		return rv;
		}
	


	// The colour arguments are ignored; the image is loaded as stored
	private static Image setImageColor(String resource,
										short fontSize,
										int newHue,
										int newSaturation,
										int newValue,
										short[] fontColors)
		{
		return Utils.createImage(resource);
		}

	
	
	// CRC-32 over length bytes starting at offset, one nibble at a time
	private static int CRC32(int crc, byte[] b, int offset, int length)
		{
		byte t0, t1;

		while (length-- > 0)
			{
			// Each byte is processed in two 4-bit steps, low nibble first. The mask clears the
			// bits that the signed shift copies in from the sign.
			t0 = (byte)((byte)crc ^ b[offset]);		crc = (crc >> 4) & 0xFFFFFFF;	crc ^= crcTable[0xF & t0];
			t1 = (byte)((byte)crc ^ (b[offset++] >> 4));		crc = (crc >> 4) & 0xFFFFFFF;	crc ^= crcTable[0xF & t1];
			}
		return crc;
		}
	

	
	private void swap(int i, int j)
		{
		if (i == j) return;
		
		short ti = this.offsets[i]; char tc = this.charset[i]; 
		this.offsets[i] = this.offsets[j]; this.charset[i] = this.charset[j];
		this.offsets[j] = ti; this.charset[j] = tc;
		}
	

	
	/**
	 * Each swap moves a character together with its glyph index, so the charset and offsets stay
	 * paired.
	 */
	private void quickSort(int low, int high)
		{
		if (low >= high) return;
		
		int l = low, r = high;
		char pivot = this.charset[(low + high)/2];

		while (l <= r)
			{
			while (this.charset[l] < pivot) l++;
			while (this.charset[r] > pivot) r--;
			if (l > r) break;
			swap(l++, r--);
			}

		quickSort(low, r);
		quickSort(l, high);
		}

	

	// Looks up the kerning between the glyph wch0 and the following glyph wchn
	private int getKerning(short wch0, short wchn)
		{
		
		int rv = FONT_DATA[this.fontIndex][FONT_INDEX_DEFAULT_KERNING];
		
		byte[][] kerns = FONT_KERNINGS[this.fontIndex];
			
		byte[] kd = null;
		
		int l = kerns == null ? 0 : kerns.length;
		
		int i, j, k;
		
		int t1, t2;
		
		for (i = 0; i < l; i++)
			{
			kd = kerns[i];
			for (j = 1, k = kd.length; j < k && kd[j] != wchn; j++);
			if (j < k) break;
			i += rv -  kd[0];
			}
			
		if (i < l)
			{
			for (j = kd[0]; j < rv; ++j)
				{
				kd = kerns[++i];
		
				if (kd == null) continue;

				for (k = 0, l = kd.length; k < l; ++k)
					{
					t1 = kd[k]; t2 = kd[k];
					
					if (t1 < 0)
						{
						t1 = -t1 - 1; t2 = kd[++k];
						}
					
					if (wch0 < t1 || wch0 > t2) continue;
						
					break;
					}
				
				if (k < l)
					{
					rv = j;
					}
				}
			}
			
		return rv;
		}
	

	
	// Binary search in the sorted charset; -1 if the character is missing
	private int getOffset(char ch)
		{
		try
			{
			int offset;
			
			int low = 0, high = this.charset.length;
			
			while (low < high)
				{
				offset = (low + high)/2;
				
				if (this.charset[offset] < ch)
					{
					low = offset + 1;
					}
				else
					high = offset;
				}
			
			if (this.charset[low] != ch)
				low = -1;
		
			return low;
		
			}
		catch(Exception e)
			{
			
			return -1;
			}
		}
	
	}
