/*
 * Draws the race HUD with MIDP Graphics: a speed dial with a needle and digit images, lap and
 * position boxes on the left, time boxes on the right, a clock, and a track polyline with markers.
 * Almost every element is shifted horizontally by the shared static slideOffset. resetSlide sets
 * it to -100, and each updateSlide(false) call adds 10 until it reaches 0, so the panels slide in
 * over ten calls. Static show flags switch each element off. Track coordinates are offset by the
 * values from setOffset.
 */
package BrateVex;

import Coral.Util.StringTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudRenderer 
{
	public Image icon;
	public Image[] digits = new Image[ 10 ];
	
	private int posX;
	private int posY;
	
	private int altX;
	private int altY;	
	
	public long timeLimitMs;
	
	private static int offsetX;
	private static int offsetY;	
	
	public static int maxWidth;
	public static int maxHeight;
	
	private int angle;
	
	static boolean showTop = true;
	static boolean showBottom = true;
	
	static boolean showLeftTime = true;
	static boolean showRightTime = true;
	static boolean showClock = true;
	
	static boolean showLines = true;
	static boolean showDial = true;
	
	static boolean scaled = true;
	
	public static byte[] labelText;
	
	private static int slideOffset = 0;
	
	public void setAngle( final int degrees )
	{
		angle = degrees;
		
		if ( !scaled )
		{
			// Scales by 412/256, about 1.61; for example 100 becomes 41200 >> 8 = 160.
			angle = ( ( angle * 412 ) >> 8 );
		}
	}	
	
	public static void updateSlide( final boolean reset )
	{		
		if ( reset )
		{
			slideOffset = 0;
		}
		else
		{
			// Clamped at 0, so starting from -100 the offset settles after ten calls.
			if ( ( slideOffset += 10 ) > 0 )
			{
				slideOffset = 0;
			}
		}
	}
	
	public static void resetSlide()
	{
		slideOffset = -100;
	}
	
	public void setPosition( final int x, final int y )
	{
		posX = x;
		posY = y;
	}
	
	public void setAltPosition( final int x, final int y )
	{
		altX = x;
		altY = y;
	}	
	
	/**
	 * Reads points as alternating x,y pairs and keeps the largest of each. Both start at 0, so
	 * all-negative coordinates give 0, and an odd-length array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void computeBounds( final int[] points )
	{
		maxWidth = 0;
		maxHeight = 0;
		
		for ( int i = 0; i < points.length; i += 2 )
		{
			if ( maxWidth < points[ i + 0 ] )
			{
				maxWidth = points[ i + 0 ];
			}
			
			if ( maxHeight < points[ i + 1 ] )
			{
				maxHeight = points[ i + 1 ];
			}
		}
	}
	
	public static void setOffset( final int x, final int y )
	{
		offsetX = x;
		offsetY = y;
	}
	
	public void drawSpeedDial( final Graphics g )
	{
		if ( showDial )
		{
			// The dial is anchored from the left but moves right while slideOffset is negative.
			final int x = posX + -slideOffset;
			final int y = posY;
			
			g.drawImage( icon, x, y, 0 );
			
			drawDigits( g, x + 14, y + 26, angle, 0 );
			
			// The needle starts at 150 degrees; for an angle of 250 the sum 400 wraps to 40 and is
			// clamped to 30. Because a2 stays at or below 359, index a2 + 90 reaches at most 449,
			// and that index is used as the cosine.
			int a2 = ( 150 + angle );
			
			if ( a2 >= 360 )
			{
				a2 -= 360;
				
				if ( a2 > 30 )
				{
					a2 = 30;
				}
			}
			
			g.setColor( 0xff4040 );
			
			g.drawLine
			( 
				x + 19 + 0, 
				y + 19 + 0,
				x + 19 + ( Coral.UI.UiTables.sinTable[ a2 + 90 ] >> 4 ), 
				y + 19 + ( Coral.UI.UiTables.sinTable[ a2 ] >> 4 )
			);
		}
	}
	
	public void drawTimes( final Graphics g, final long cur, final long lastLap, final long bestLap, final int flag )
	{
		if ( showRightTime || showLeftTime )
		{
			final int h = Coral.UI.UiTables.fonts[ 0 ].getLineHeight();
			int y = 10;
			
			if ( showLeftTime )
			{
				if ( 0 == flag )
				{				
					// The left box shows the time since lastLap, or zero when flag is nonzero.
					drawLabelBox( g, y, 156, formatTime( cur - lastLap ).getData(), h );
				}
				else
				{
					drawLabelBox( g, y, 156, formatTime( 0 ).getData(), h );
				}
			}
			
			if ( showRightTime )
			{			
				y += 25;
	
				// The box is drawn only when cur modulo 512 is at least 256, which makes it
				// visible for half of each 512 ms cycle.
				if ( 0 < bestLap )
				{
					// blinks until the time limit has been reached
					if ( timeLimitMs <= cur || ( cur & 511 ) >= 256 )
					{	
						drawLabelBox( g, y, 22, formatTime( bestLap ).getData(), h );					
					}
				}
				else
				{
					drawLabelBox( g, y, 22, formatTime( 0 ).getData(), h );		
				}
			}		
		}
	}
	
	public void drawLapCounter ( final Graphics g, final int lap, final int totalLaps, final int position )
	{
		if ( showBottom || showTop )
		{
			final int h = Coral.UI.UiTables.fonts[ 0 ].getLineHeight();
			int y = 10;
			
			if ( showTop )
			{
				// A lap below 1 is shown as 1.
				if ( lap < 1 )
				{
					drawStatusBox( g, y, 17, 1, 0, h );
				}
				else
				{
					drawStatusBox( g, y, 17, lap, 0, h );
				}

				Coral.UI.UiTables.fonts[ 0 ].drawText( g, 15 + slideOffset, y + h + 3, labelText  );
			}
			
			if ( showBottom )
			{
				y += 25;
				
				// Padding 2 is passed to drawInt for the position number.
				drawStatusBox( g, y, 18, position, 2, h );			
	
				Coral.UI.UiTables.fonts[ 0 ].drawText( g, 15 + slideOffset, y + h + 3,  StringTable.strings[ 19 ].getData() );		
			}
		}
	}
	
	public static void drawTrack( final Graphics g, final int[] points, final int c )
	{
		drawPath( g, points, c, false );
	}
	
	/**
	 * Points are alternating x,y pairs and need at least one pair. A grey pass is drawn first
	 * unless fast is set, then the coloured polyline shifted 1 px right, then a red 4x4 square
	 * centred on the first point.
	 */
	public static void drawPath( final Graphics g, final int[] points, final int c, final boolean fast )
	{
		if ( showLines )
		{
			int x = points[ 0 + 0 ];
			int y = points[ 0 + 1 ];				
			
			if ( !fast )
			{
				g.setColor( 0xc0c0c0 );

				for ( int j = 2; j < points.length; j += 2 )
				{
					g.drawLine
					( 
						offsetX + x + 0 + slideOffset, 
						offsetY + y + 0, 
						offsetX + points[ j + 0 ] + slideOffset, 
						offsetY + points[ j + 1 ]
					);

					x = points[ j + 0 ];
					y = points[ j + 1 ];
				}				
			}
			
			g.setColor( c );

			final int p = 1;

			x = points[ 0 ];
			y = points[ 1 ];

			for ( int j = 2; j < points.length; j += 2 )
			{
				g.drawLine
				( 
					offsetX + x + p + slideOffset, 
					offsetY + y + 0, 
					offsetX + points[ j + 0 ] + p + slideOffset, 
					offsetY + points[ j + 1 ]
				);

				x = points[ j + 0 ];
				y = points[ j + 1 ];
			}
			
			x = points[ 0 ];
			y = points[ 1 ];			
			
			g.setColor( 0xff0000 );
			
			g.fillRect
			( 
				offsetX + x - 2 + slideOffset, 
				offsetY + y - 2, 
				4, 
				4 
			);			
		}
	}
	
	public void drawMarker( final Graphics g, final int x, final int y, final long time, final int state )
	{
		if ( showLines )
		{
			// A 5x5 black square whose 3x3 interior is blue for state 0 and grey otherwise,
			// centred on the offset point.
			final int x0 = offsetX + x - 2 + slideOffset;
			final int y0 = offsetY + y - 2;
			
			final int size = 5;
			
			g.setColor( 0 );
			g.fillRect( x0, y0, size, size );
			
			if ( 0 == state )
			{
				g.setColor( 0x4444ff );
			}
			else
			{
				g.setColor( 0xaaaaaa );
			}
			
			g.fillRect( x0 + 1, y0 + 1, size - 2, size - 2 );					
		}
	}	
	
	public void drawClock( final Graphics g, final long ms )
	{
		if ( showClock )
		{		
			// Negative times are shown as zero.
			drawTextBox( g, 10, 23, formatTime( Math.max( 0, ms ) ).getData(), Coral.UI.UiTables.fonts[ 0 ].getLineHeight() );
		}
	}
	
	//------------------------------------------------------------------------------

	private void drawLabelBox ( final Graphics g, final int y, final int textId, final byte[] message, final int h )
	{
		final int w2 = 75;
		// The box is right-anchored at x = 240 minus slideOffset, so a negative offset pushes it
		// past the right edge.
		final int x2 = 240 - slideOffset;
		
		final int w = 81;
		
		fillBoxShadowLeft( g, x2 - w, y, w, h + 1, 0xbc0244 );		
		
		Coral.UI.UiTables.fonts[ 0 ].drawText( g, x2 - w + 5, y + 1, StringTable.strings[ textId ].getData() );
		
		// The value row sits h + 2 pixels below the label row, just under the label box of height
		// h + 1.
		final int y3 = y + h + 1 + 1;
		
		fillBoxShadowLeft( g, x2 - w, y3, w, h + 1, 0x202020 );		
		
		Coral.UI.UiTables.fonts[ 0 ].drawText( g, x2 - w + 20, y3 + 1, message );		
	}	
	
	private void drawTextBox( final Graphics g, final int y, final int textId, final byte[] message, final int h )
	{
		int x2 = slideOffset;
		// The box width follows the label text plus 7 px, so the value row must fit within the
		// label's width.
		final int w = Coral.UI.UiTables.fonts[ 0 ].stringWidth( StringTable.strings[ textId ].getData() ) + 7;

		fillBoxShadowRight( g, x2, y, w, h + 1, 0xbc0244 );
		
		Coral.UI.UiTables.fonts[ 0 ].drawText( g, x2 + 2, y + 1, StringTable.strings[ textId ].getData() );
		
		final int y2 = y + h + 1 + 1;
		
		fillBoxShadowRight( g, x2, y2, w, h + 1, 0x202020 );		

		Coral.UI.UiTables.fonts[ 0 ].drawText( g, x2 + 2 + 8, y2 + 1, message );
	}
	
	private void drawStatusBox( final Graphics g, final int y, final int textId, final int number, final int padding, final int h )
	{
		int x2 = 2 + slideOffset;

		fillBoxShadowRight( g, slideOffset, y, 45, h + 1, 0xbc0244 );
		
		Coral.UI.UiTables.fonts[ 0 ].drawText( g, x2, y + 1, StringTable.strings[ textId ].getData() );
		
		final int y2 = y + h + 1 + 1;
		
		fillBoxShadowRight( g, slideOffset, y2, 45, h + 1, 0x202020 );		
		
		Coral.UI.UiTables.fonts[ 0 ].drawInt( g, x2 + 1, y2 + 1, number, padding );
	}
	
	/**
	 * Adds two 1-pixel columns right of the box, each 2 px shorter at the top and the bottom than
	 * the previous one, which tapers the edge; h must be at least 4 to keep the heights
	 * non-negative.
	 */
	public static void fillBoxShadowRight( final Graphics g, int x, int y, final int w, final int h, final int color )
	{
		g.setColor( color );
		g.fillRect( x, y, w, h );
		
		g.fillRect( x + w, y + 1, 1, h - 2 );
		g.fillRect( x + w + 1, y + 2, 1, h - 4 );
	}
	
	/**
	 * Mirror of fillBoxShadowRight, with the tapered columns on the left.
	 */
	public static void fillBoxShadowLeft( final Graphics g, int x, int y, final int w, final int h, final int color )
	{
		g.setColor( color );
		g.fillRect( x, y, w, h );
		
		g.fillRect( x - 1, y + 1, 1, h - 2 );
		g.fillRect( x - 2, y + 2, 1, h - 4 );
	}
	
	/**
	 * Splits value into hundreds, tens and ones, so value must be 0 to 999 to index the ten digit
	 * images. With flag 0, leading zeros are skipped and the remaining digits shift left 4 px
	 * each; 45 gives digits 0, 4 and 5 with offset 1, drawn at x and x + 4. The ones digit is
	 * always drawn.
	 */
	private void drawDigits( final Graphics g, int x, final int y, final int value, final int flag )
	{
		final int[] digits = new int[ 3 ];
		
		digits[ 0 ] = value / 100;
		
		final int a1 = value - digits[ 0 ] * 100;
		
		digits[ 1 ] = a1 / 10;
		digits[ 2 ] = a1 - digits[ 1 ] * 10;
		
		// skip leading zeros
		
		int offset = 0;
		
		if ( 0 == flag )
		{
			if ( 0 == digits[ 0 ] )
			{
				offset = 1;
			}
			
			if ( 0 == digits[ 0 ] && 0 == digits[ 1 ] )
			{
				offset = 2;
			}		
		}
		
		for ( int i = offset; i < 3; i++ )
		{
			g.drawImage( this.digits[ digits[ i ] ], x + i * 4 - offset * 4, y, 0 );
		}		
	}	
	
	/**
	 * Converts milliseconds to hundredths; 83450 ms gives time 8345, so m 1, s 23 and h 45 produce
	 * "1:23:45". Minutes are not zero-padded, and the cut-off applies only above 60000 hundredths.
	 */
	public static final Coral.Util.ByteString formatTime( final long v )
	{
		long time = v / 10;

		final long m = time / 6000;
		final long s = ( time / 100 ) - ( m * 60 );
		final long h = ( time ) - ( s * 100 ) - ( m * 6000 );

		final String s2 = s < 10 ? ":0" + s : ":" + s;
		final String h2 = h < 10 ? ":0" + h : ":" + h;

		// over ten minutes the hundredths are left out
		if ( time > 60000L )
		{
			return new Coral.Util.ByteString( "" + m + s2 );
		}
		else
		{
			return new Coral.Util.ByteString( "" + m + s2 + h2 );
		}
	}
	
	//------------------------------------------------------------------------------		
}
