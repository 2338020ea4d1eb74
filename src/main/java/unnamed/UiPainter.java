/*
 * Static drawing helpers over a MIDP Graphics: bevel frames, skin-tiled bars and panels,
 * separators, word-wrapped text, and text anchored in a box or outlined. Frame and separator
 * colours come from the LabelPanel.palettes row picked by Constants.settings[1]; the other helpers
 * use fixed RGB ints. The four skin tiles in images are cut on the first call to drawTiledBar and
 * then shared by every later call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter
{
	private UiPainter()
	{
	}

	/**
	 * Anchor 20 is TOP|LEFT. The tile sits 3 px from the bottom and from the chosen side; on the
	 * right its x is screenWidth - 17.
	 */
	public static void drawEdgeBar( final Graphics g, final int index, final boolean alignLeft )
	{
		final int x = !alignLeft ? GameScreen.screenWidth - 3 - 14 : 3;
		final int y = GameScreen.screenHeight - 3 - 12;
		Util.drawTile( g, index, x, y, 20 );
	}

	/**
	 * right and bottom are inclusive, so the frame fits inside width by height. Palette entry 2
	 * colours the top and left edges and entry 3 the bottom and right; inverted swaps them. The
	 * top-left colour is drawn last, so it wins at the two shared corners.
	 */
	public static void drawBevelFrame( final Graphics g, final int x, final int y, final int width, final int height, final boolean inverted )
	{
		final int right = width + x - 1;
		final int bottom = height + y - 1;
		final int topLeftColor;
		final int bottomRightColor;
		if ( !inverted )
		{
			topLeftColor = LabelPanel.palettes[ Constants.settings[ 1 ] ][ 2 ];
			bottomRightColor = LabelPanel.palettes[ Constants.settings[ 1 ] ][ 3 ];
		}
		else
		{
			topLeftColor = LabelPanel.palettes[ Constants.settings[ 1 ] ][ 3 ];
			bottomRightColor = LabelPanel.palettes[ Constants.settings[ 1 ] ][ 2 ];
		}
		g.setColor( bottomRightColor );
		g.drawLine( x, bottom, right, bottom );
		g.drawLine( right, y, right, bottom );
		g.setColor( topLeftColor );
		g.drawLine( x, y, right, y );
		g.drawLine( x, y, x, bottom );
	}

	/**
	 * Inset by one pixel on every side, with 3 px corner arcs.
	 */
	public static void fillRoundedBox( final Graphics g, final int x, final int y, final int width, final int height, final int color )
	{
		g.setColor( color );
		g.fillRoundRect( x + 1, y + 1, width - 2, height - 2, 3, 3 );
	}

	public static void drawFrame( final Graphics g, final int x, final int y, final int width, final int height, final boolean outlined )
	{
		drawTiledBar( g, x, y, width, height, outlined, false );
	}

	/**
	 * Breaks greedily, with no regard for word boundaries: a line ends at the first count whose
	 * width fits while one more character would not. With 6 px glyphs and maxWidth 20, three
	 * characters (18 px) fit and four (24 px) do not. It returns the number of lines, or -1 for
	 * null. An empty string still counts as one line, and draw false only measures.
	 */
	public static int drawWrappedText( final Graphics g, final String s, final int x, final int y, final int color, final int anchor, final int maxWidth, final int lineHeight, final Font font, final boolean draw )
	{
		if ( s == null )
		{
			return -1;
		}
		int start = 0;
		final int length = s.length();
		int lineY = y;
		int lines = 0;
		g.setColor( color );
		int count = 0;
		while ( count + start < length + 1 )
		{
			if ( start + count != length )
			{
				// break the line where the next character would exceed maxWidth
				final int width = font.substringWidth( s, start, count );
				final int nextWidth = font.substringWidth( s, start, count + 1 );
				if ( width <= maxWidth && maxWidth < nextWidth )
				{
					if ( draw )
					{
						g.drawString( s.substring( start, start + count ), x, lineY, anchor );
					}
					lineY += lineHeight;
					lines++;
					start += count;
					count = 0;
				}
				count++;
				continue;
			}
			// The tail from start to the end of the string is drawn as the last line.
			if ( draw )
			{
				g.drawString( s.substring( start ), x, lineY, anchor );
			}
			lines++;
			break;
		}
		return lines;
	}

	/**
	 * Draws a top row of edge tiles only when both x and y are non-zero, then covers the rest of
	 * the area with the fill tile. The clip is set to the rectangle and not restored, so
	 * overflowing tiles are trimmed and the caller inherits the clip. Tile counts round up; for
	 * example, width 50 with 16 px tiles gives 4 columns.
	 */
	public static void drawTiledBar( final Graphics g, final int x, final int y, final int width, final int height, final boolean outlined, final boolean noBottomLine )
	{
		if ( UiPainter.images == null )
		{
			try
			{
				// Any failure while cutting is swallowed, so the array may keep null entries.
				UiPainter.images = new Image[ 4 ];
				UiPainter.images[ 0 ] = Util.cutTile( 19, Util.skinImage );
				UiPainter.images[ 1 ] = Util.cutTile( 20, Util.skinImage );
				UiPainter.images[ 2 ] = Util.cutTile( 21, Util.skinImage );
				UiPainter.images[ 3 ] = Util.cutTile( 38, Util.skinImage );
			}
			catch ( final Exception _ex )
			{
			}
		}
		g.setClip( x, y, width, height );
		final int tileSize = UiPainter.images[ 0 ].getHeight();
		final int fillTileSize = UiPainter.images[ 3 ].getHeight();
		int fillHeight = height;
		int fillY = y;
		final int columns = width / tileSize + ( width % tileSize == 0 ? 0 : 1 );
		if ( x != 0 && y != 0 )
		{
			for ( int col = 0; col < columns; col++ )
			{
				int tileX = 0;
				Graphics target;
				final Image img;
				if ( col == 0 )
				{
					target = g;
					img = UiPainter.images[ 0 ];
					tileX = x;
				}
				else if ( col == columns - 1 )
				{
					target = g;
					img = UiPainter.images[ 2 ];
					// The last top tile is placed 16 px left of the right edge, regardless of
					// where the middle tiles stopped.
					tileX = ( x + width ) - 16;
				}
				else
				{
					target = g;
					img = UiPainter.images[ 1 ];
					tileX = x + col * tileSize;
				}
				target.drawImage( img, tileX, y, 20 );
			}

			fillHeight = height - tileSize;
			fillY = y + tileSize;
		}
		if ( fillHeight > 0 )
		{
			final int rows = fillHeight / fillTileSize + ( fillHeight % fillTileSize != 0 ? 1 : 0 );
			final int fillColumns = width / fillTileSize + ( width % fillTileSize != 0 ? 1 : 0 );
			for ( int row = 0; row < rows; row++ )
			{
				for ( int col = 0; col < fillColumns; col++ )
				{
					g.drawImage( UiPainter.images[ 3 ], x + col * fillTileSize, fillY + row * fillTileSize, 20 );
				}

			}

		}
		// Side edges start 2 px below y. The optional bottom line and outline are drawn after the
		// tiles, so they lie on top of them.
		g.setColor( 11324404 );
		g.drawLine( x, y + 2, x, y + height );
		g.setColor( 475017 );
		g.drawLine( x + width - 1, y + 2, x + width - 1, y + height );
		if ( !noBottomLine )
		{
			g.setColor( 475017 );
			g.drawLine( x, y + height - 1, x + width, y + height - 1 );
		}
		if ( outlined )
		{
			g.setColor( 11324404 );
			g.drawRect( x, y, width - 1, height - 1 );
			g.setColor( 475017 );
			g.drawLine( x, y, x, y + height );
			g.drawLine( x, y, x + width, y );
		}
	}

	/**
	 * Occupies rows y+5 to y+8: palette entry 4 on the outer rows and entry 2 on the inner ones.
	 * The first inner row is then redrawn in 16312320, which leaves only the second inner row in
	 * palette 2.
	 */
	public static void drawSeparator( final Graphics g, final int x, int y, final int width )
	{
		y += 5;
		g.setColor( LabelPanel.palettes[ Constants.settings[ 1 ] ][ 2 ] );
		g.drawLine( x, y + 1, x + width, y + 1 );
		g.drawLine( x, y + 2, x + width, y + 2 );
		g.setColor( LabelPanel.palettes[ Constants.settings[ 1 ] ][ 4 ] );
		g.drawLine( x, y, x + width, y );
		g.drawLine( x, y + 3, x + width, y + 3 );
		g.setColor( 16312320 );
		g.drawLine( x, y + 1, x + width, y + 1 );
	}

	/**
	 * Width and height -1 make drawAlignedText anchor at the point itself.
	 */
	public static void drawText( final Graphics g, final String s, final int x, final int y, final int color, final int outlineColor, final int anchor )
	{
		drawOutlinedText( g, s, x, y, -1, -1, color, outlineColor, anchor );
	}

	/**
	 * Within a box, LEFT (4) and RIGHT (8) use 2 px padding, and HCENTER (1) uses the middle. TOP
	 * (16) and BOTTOM (32) also pad by 2 px.
	 */
	public static void drawAlignedText( final Graphics g, final String s, int x, int y, final int width, final int height, final int color, int anchor )
	{
		if ( s == null )
		{
			return;
		}
		int textX = 0;
		int textY = 0;
		if ( width == -1 && height == -1 )
		{
			textX = x;
			textY = y;
		}
		else
		{
			if ( ( anchor & 4 ) != 0 )
			{
				textX = x + 2;
			}
			else if ( ( anchor & 8 ) != 0 )
			{
				textX = ( x + width ) - 2;
			}
			else if ( ( anchor & 1 ) != 0 )
			{
				textX = x + width / 2;
			}
			if ( ( anchor & 0x10 ) != 0 )
			{
				textY = y + 2;
			}
			else if ( ( anchor & 0x20 ) != 0 )
			{
				textY = ( y + height ) - 2;
			}
			else
			if ( ( anchor & 0x40 ) != 0 )
			{
				// vertical centering: replace VCENTER with TOP
				textY = y + ( height - GameScreen.lineHeight ) / 2;
				anchor = ( anchor & 0xffffffbf ) | 0x10;
			}
		}
		g.setColor( color );
		g.drawString( s, textX, textY, anchor );
	}

	/**
	 * Four copies offset one pixel left, right, up and down form the outline. The main colour is
	 * drawn last so it stays on top.
	 */
	public static void drawOutlinedText( final Graphics g, final String s, final int x, final int y, final int width, final int height, final int color, final int outlineColor, final int anchor )
	{
		drawAlignedText( g, s, x - 1, y, width, height, outlineColor, anchor );
		drawAlignedText( g, s, x + 1, y, width, height, outlineColor, anchor );
		drawAlignedText( g, s, x, y - 1, width, height, outlineColor, anchor );
		drawAlignedText( g, s, x, y + 1, width, height, outlineColor, anchor );
		drawAlignedText( g, s, x, y, width, height, color, anchor );
	}

	/**
	 * The optional inner bar is fillWidth wide and inset by one pixel; fillColor -1 skips it. The
	 * grey bottom and right lines lie at x+width and y+height, one pixel outside the filled area.
	 */
	public static void drawPanel( final Graphics g, final int x, final int y, final int width, final int height, final int fillWidth, final int fillColor, final int background )
	{
		g.setColor( background );
		g.fillRect( x, y, width, height );
		if ( fillColor != -1 )
		{
			g.setColor( fillColor );
			g.fillRect( x + 1, y + 1, fillWidth, height - 2 );
		}
		g.setColor( 0 );
		g.drawLine( x, y, x, y + height - 1 );
		g.drawLine( x, y, x + width - 1, y );
		g.setColor( 8947848 );
		g.drawLine( x + width, y, x + width, y + height );
		g.drawLine( x + 1, y + height, x + width, y + height );
	}

	/**
	 * Index 0 is the left top tile, 1 the middle, 2 the right, and 3 the fill tile.
	 */
	public static Image[] images;
}
