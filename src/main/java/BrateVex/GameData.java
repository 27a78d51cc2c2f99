/*
 * Holds the race's shared static state: the canvas, HUD, scene manager and sound player, the
 * timing values, and four constant tables of 18 rows each. findIndicesByCategory and
 * findOtherWithCategory both compare against column 2 of trackTable. loadImage builds an image
 * from imagePath on first use and caches it, so imagePath must be set before the first successful
 * call; changing it later has no effect while a cached image exists.
 */
package BrateVex;

import MideNix.SoundPlayer;
import MideNix.GameCanvas;
import MideNix.RaceHud;
import MideNix.SceneManager;

import javax.microedition.lcdui.Image;

public class GameData {
	
	/**
	 * Shared 64-byte buffer that any caller may overwrite.
	 */
	public static byte[] scratch = new byte[ 64 ];
	
	public static GameCanvas canvas;
	
	public static RaceHud engine;
	
	public static SceneManager sceneManager;
	
	public static SoundPlayer soundPlayer;
	
	public static long startTime;
	public static long elapsedTime;
	public static long lapStartTime;
	public static long bestTime;
	public static long lastTime;
	
	/**
	 * Ten minutes in milliseconds: 60 * 10 * 1000 = 600000.
	 */
	public static long timeLimit = 60 * 10 * 1000L;
	
	public static long remainingTime;
	public static long deadline;
	
	public static int raceState;
	public static int[] order;
	
	/**
	 * One entry per trackTable row, so it is indexed the same way as the other tables.
	 */
	public static final int[] resourceIds = 
	{ 
		138,
		139,
		140,
		141,
		142,
		143,
		0,
		144,
		145,
		146,
		147,
		148,
		0,
		149,
		150,
		151,
		152,
		0
	};
	
	public static final byte[][] trackTable = 
	{
		{ 0, 88, 8, 4, 15 },
		{ 1, 99, 8, 4, 7 },
		{ 2, 66, 7, 2, 9 },
		{ 3, 4, 7, 2, 18 },
		{ 4, 33, 6, 0, 5 },
		{ 5, 24, 6, 0, 1 },
		{ 6, 50, 5, 1, 4 },
		{ 7, 6, 5, 1, 14 },
		{ 8, 27, 2, 2, 15 },
		{ 9, 17, 3, 5, 4 },
		{ 10, 5, 0, 1, 10 },
		{ 11, 71, 4, 3, 15 },
		{ 12, 21, 4, 3, 10 },
		{ 13, 19, 3, 5, 4 },
		{ 14, 65, 2, 2, 5 },
		{ 15, 26, 1, 0, 1 },
		{ 16, 1, 1, 0, 10 },
		{ 17, 46, 0, 1, 5 }
	};
	
	public static final byte[][] speedTable = 
	{
		{ 44, 54, 59, 55 },
		{ 51, 50, 48, 45 },
		{ 66, 55, 63, 65 },
		{ 64, 64, 69, 55 },
		{ 61, 60, 68, 65 },
		{ 66, 55, 63, 65 },
		{ 64, 64, 69, 55 },
		{ 61, 60, 68, 65 },
		{ 66, 55, 63, 65 },
		{ 64, 64, 69, 55 },
		{ 61, 60, 68, 65 },
		{ 66, 55, 63, 65 },
		{ 75, 73, 75, 80 },
		{ 75, 73, 60, 75 },
		{ 70, 68, 70, 68 },
		{ 75, 73, 75, 80 },
		{ 78, 70, 70, 70 },
		{ 79, 68, 78, 88 }
	};
	
	public static final byte[][] pathTable = 
	{
		{ 0, 2, 0, 0 },
		{ 1, 2, 0, 1 },
		{ 2, 2, 0, 2 },
		{ 3, 2, 0, 3 },
		{ 4, 3, 2, 4 },
		{ 5, 2, 0, 5 },
		{ 6, 2, 0, 6 },
		{ 7, 3, 2, 7 },
		{ 8, 3, 0, 8 },
		{ 9, 2, 1, 9 },
		{ 10, 3, 0, 10 },
		{ 11, 2, 2, 11 },
		{ 12, 3, 0, 5 },
		{ 13, 3, 1, 13 },
		{ 14, 2, 0, 14 },
		{ 15, 2, 0, 15 },
		{ 16, 2, 0, 16 },
		{ 17, 2, 1, 17 }
	};
	
	public static String[] trackNames = 
	{
	    "MTGP07_QR",
	    "MTGP07_CA",
	    "MTGP07_ST"
	};
	
	public static String trackCode;
	public static String imagePath;
	
	public static boolean isPaused;
	public static boolean isLoaded;
	
	/**
	 * Writes the indices of the rows whose column 2 equals category into output, in row order, and
	 * returns how many were written; for category 8 it writes 0 and 1 and returns 2.
	 */
	public static final int findIndicesByCategory( final int category, final int[] output ) 
	{
		int count = 0;

		for ( int i = 0; i < GameData.trackTable.length; i++ )	
		{		
			// Once output is full, further matches are skipped, so the count never exceeds
			// output.length; a null output makes the method return 0.
			if ( GameData.trackTable[ i ][ 2 ] == category && null != output && output.length > count )						
			{
				output[ count++ ] = i;
			}
		}

		return count;
	}	
	
	private static Image cachedImage;
	
	/**
	 * Returns the first row other than trackIndex sharing its category, or -1 when none does. An
	 * index of -1 takes the category from SeasonProgress.playerTeam instead, and then no row is
	 * skipped.
	 */
	public static final int findOtherWithCategory( final int trackIndex )
	{
		// A byte is compared against byte table cells, so the category must fit in a byte.
		final byte category = 
		(
			-1 == trackIndex 
		 	
		  ? SeasonProgress.playerTeam 
		  : GameData.trackTable[ trackIndex ][ 2 ]
		);
		
		// For trackIndex 3 the category is 7, and row 2 is the first other match, so 2 is
		// returned.
		for ( int i = 0; i < GameData.trackTable.length; i++ )
		{
			if ( i != trackIndex &&	GameData.trackTable[ i ][ 2 ] == category )		
			{
				return i;
			}
		}
		
		return -1;
	}	
	
	public static final Image loadImage()
	{
		// A failed load leaves the cache null, so the next call tries again.
		if ( null == GameData.cachedImage )
		{
			try
			{
				GameData.cachedImage = Image.createImage( "/" + GameData.imagePath );
			}
			catch ( Exception ex )
			{
				// Any exception from createImage makes this method return null, so callers must
				// handle a null image.
				GameData.cachedImage = null;
			}
		}
		
		return GameData.cachedImage;
	}	
}
