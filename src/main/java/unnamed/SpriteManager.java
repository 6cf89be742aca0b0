package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.game.gmm.midp20.TileMap;

/**
 * The sprite, animation and text engine. /res/game.jAni holds, read with TileMap's tables: a
 * short image count, the frame parts, the frames {first part, part count, ticks}, the anims (per
 * action its first frame and frame count), then a short group count and the text groups.
 * Image id n is the resource /img/n.png.
 */
public final class SpriteManager
{
	/** Set while a screen is repainted under a popup: sprites are drawn but do not advance. */
	static boolean paintOnly;

	Image[] images;
	String[][] texts;
	int textX;
	int textY;

	short[] frameStart;
	short[] frameEnd;
	short[][] frameParts;
	short[] frameTime;
	short[][] anims;

	private NaZhaStage stage;
	private int[] clip = new int[] { 0, 0, 176, 204 };

	public SpriteManager( NaZhaStage stage )
	{
		this.stage = stage;
	}

	public final void loadAnimations( String path )
	{
		DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( path ) );

		try
		{
			images = new Image[ dis.readShort() ];
			frameParts = TileMap.readShortTable( dis );

			short[][] frames = TileMap.readShortTable( dis );

			frameStart = new short[ frames.length ];
			frameEnd = new short[ frames.length ];
			frameTime = new short[ frames.length ];

			for ( int i = 0; i < frames.length; i++ )
			{
				frameStart[i] = frames[i][0];
				frameEnd[i] = ( short )( frames[i][0] + frames[i][1] - 1 );
				frameTime[i] = frames[i][2];
			}

			anims = TileMap.readShortTable( dis );
			texts = new String[ dis.readShort() ][];

			for ( int i = 0; i < texts.length; i++ )
			{
				texts[i] = TileMap.readStringTable( dis );
			}

			dis.close();
		}
		catch ( Exception e )
		{
			System.out.println( "ANI ERROR: " + e.toString() );
		}
	}

	// Loads each flagged image not loaded yet; loaded images stay.
	public final void loadImages( byte[] flags )
	{
		for ( int i = 0; i < flags.length && i < images.length; i++ )
		{
			if ( flags[i] != 0 && images[i] == null )
			{
				try
				{
					images[i] = Image.createImage( "/img/" + i + ".png" );
				}
				catch ( Exception e )
				{
					System.out.println( "IMG ERROR: " + i );
				}
			}
		}
	}

	// Returns a copy of flags with image id set or cleared, grown to hold it.
	public final byte[] setImageFlag( byte[] flags, int id, boolean on )
	{
		byte[] result = new byte[ Math.max( flags.length, id + 1 ) ];

		System.arraycopy( flags, 0, result, 0, flags.length );
		result[ id ] = ( byte )( on ? 1 : 0 );

		return result;
	}

	/**
	 * Header slots: 0 anim, 1 x, 2 y, 3 mode, 4 action, 5 first frame, 6 last frame, 7 global frame
	 * shown (-1 none), 8 frame within the action, 9 done, 10 the caller's value, 11 ticks the frame
	 * has been shown.
	 */
	public final short[] createSprite( int x, int y, int anim, int action, int mode, int firstFrame, int lastFrame, int p )
	{
		return createSpriteSized( x, y, anim, action, mode, firstFrame, lastFrame, p, 0 );
	}

	public final short[] createSpriteSized( int x, int y, int anim, int action, int mode, int firstFrame, int lastFrame, int p, int extra )
	{
		short[] sprite = new short[ 16 + extra ];

		sprite[0] = ( short )anim;
		sprite[1] = ( short )x;
		sprite[2] = ( short )y;

		setAction( sprite, action, mode, firstFrame, lastFrame, p );

		return sprite;
	}

	/**
	 * Modes: 0 holds the first frame, 1 plays once forward, -1 once backward, 2 loops. A last frame
	 * of -1 is the action's last.
	 */
	public final void setAction( short[] sprite, int action, int mode, int firstFrame, int lastFrame, int p )
	{
		sprite[3] = ( short )mode;
		sprite[4] = ( short )action;
		sprite[5] = ( short )firstFrame;
		sprite[6] = ( short )( lastFrame < 0 ? getMaxFrame( sprite[0], action ) : lastFrame );
		sprite[8] = mode == -1 ? sprite[6] : sprite[5];
		sprite[9] = 0;
		sprite[10] = ( short )p;
		sprite[11] = 0;
		sprite[7] = ( short )getFrame( sprite[0], action, sprite[8] );
	}

	// True once a mode 1 or -1 action has shown its last frame for that frame's time.
	public static boolean isActionDone( short[] sprite )
	{
		return sprite[9] != 0;
	}

	public final void paintSprite( Graphics g, short[] sprite )
	{
		prepareSprite( g, sprite, 0, 0, true, true );
	}

	public final void paintSpriteAt( Graphics g, short[] sprite, int dx, int dy )
	{
		prepareSprite( g, sprite, dx, dy, true, true );
	}

	/**
	 * Paints the sprite's frame at its position moved by (dx, dy), then advances it one tick. With
	 * g null nothing is drawn, but the parts still call back into the stage.
	 */
	public final void prepareSprite( Graphics g, short[] sprite, int dx, int dy, boolean paint, boolean advance )
	{
		if ( paint && sprite[7] >= 0 )
		{
			paintParts( g, sprite, sprite[1] + dx, sprite[2] + dy, sprite[7] );
		}

		if ( !advance || paintOnly || sprite[7] < 0 || ++sprite[11] < frameTime[ sprite[7] ] )
		{
			return;
		}

		short time = frameTime[ sprite[7] ];

		if ( sprite[3] == 1 && sprite[8] < sprite[6] )
		{
			sprite[8]++;
			time = 0;
		}
		else if ( sprite[3] == -1 && sprite[8] > sprite[5] )
		{
			sprite[8]--;
			time = 0;
		}
		else if ( sprite[3] == 2 )
		{
			sprite[8] = sprite[8] < sprite[6] ? ( short )( sprite[8] + 1 ) : sprite[5];
			time = 0;
		}
		else if ( sprite[3] != 0 )
		{
			sprite[9] = 1;
		}

		sprite[11] = time;
		sprite[7] = ( short )getFrame( sprite[0], sprite[4], sprite[8] );
	}

	public final void paintFrame( Graphics g, short[] sprite, int x, int y, int anim, int action, int frame )
	{
		int index = getFrame( anim, action, frame );

		if ( index >= 0 )
		{
			paintParts( g, sprite, x, y, index );
		}
	}

	private void paintParts( Graphics g, short[] sprite, int x, int y, int frame )
	{
		for ( int i = frameStart[ frame ]; i <= frameEnd[ frame ]; i++ )
		{
			short[] part = frameParts[i];
			int kind = part[0];

			if ( kind == 1 || kind == 2 || kind == 3 )
			{
				// {kind, image, x, y}
				if ( g != null && images[ part[1] ] != null )
				{
					g.setClip( clip[0], clip[1], clip[2], clip[3] );
					g.drawImage( images[ part[1] ], x + part[2], y + part[3], Graphics.TOP | Graphics.LEFT );
				}
			}
			else if ( kind == 15 || kind == 20 || kind == 97 || kind == 98 || kind == -1 )
			{
				// {kind, x, y, value}
				stage.paintCustomElement( g, sprite, x, y, part[1], part[2], kind, part[3] );
			}
			else if ( kind == 99 || kind == 100 )
			{
				// {kind, x, y, width}
				stage.paintBar( g, sprite, x + part[1], part[3], kind );
			}
			else if ( kind == 30 )
			{
				// {30, x, y, group, index, anchor, effect, colour high, low, back colour high, low}
				drawText( g, texts[ part[3] ][ part[4] ], x + part[1], y + part[2], 0, part[6], color( part, 7 ), color( part, 9 ), part[5] );
			}
			else if ( kind == 31 )
			{
				// {31, x, y, w, h, group, element, style, effect, anchor, colour high, low, back high, low}
				stage.paintTextElement( g, part[5], sprite, x, y, part[1], part[2], part[3], part[4], part[7], part[8], color( part, 10 ), color( part, 12 ), part[9], part[6] );
			}
		}
	}

	private static int color( short[] part, int i )
	{
		return ( part[i] & 0xFF ) << 16 | part[ i + 1 ] & 0xFFFF;
	}

	private int getFrame( int anim, int action, int frame )
	{
		if ( anim < 0 || anim >= anims.length || action < 0 || action * 2 + 1 >= anims[ anim ].length || frame < 0 || frame >= anims[ anim ][ action * 2 + 1 ] )
		{
			return -1;
		}

		return anims[ anim ][ action * 2 ] + frame;
	}

	public final short[] getFramePart( int anim, int action, int frame, int part )
	{
		int index = getFrame( anim, action, frame );

		if ( index < 0 || frameStart[ index ] + part > frameEnd[ index ] )
		{
			return null;
		}

		return frameParts[ frameStart[ index ] + part ];
	}

	public final short getPartValue( short[] part, int i )
	{
		return part[i];
	}

	public final int getMaxAction( int anim )
	{
		return anims[ anim ].length / 2 - 1;
	}

	public final int getMaxFrame( int anim, int action )
	{
		return getFrame( anim, action, 0 ) < 0 ? -1 : anims[ anim ][ action * 2 + 1 ] - 1;
	}

	public final int getPartCount( int anim, int action, int frame )
	{
		int index = getFrame( anim, action, frame );

		return index < 0 ? 0 : frameEnd[ index ] - frameStart[ index ] + 1;
	}

	public final void setClip( int x, int y, int w, int h )
	{
		clip = new int[] { x, y, w, h };
	}

	// Draws in the stage's font; effect 1 outlines the text in backColor.
	public final void drawText( Graphics g, String s, int x, int y, int style, int effect, int color, int backColor, int anchor )
	{
		if ( g == null || s == null )
		{
			return;
		}

		g.setFont( stage.font );
		g.setClip( clip[0], clip[1], clip[2], clip[3] );

		if ( effect == 1 )
		{
			g.setColor( backColor );
			g.drawString( s, x - 1, y, anchor );
			g.drawString( s, x + 1, y, anchor );
			g.drawString( s, x, y - 1, anchor );
			g.drawString( s, x, y + 1, anchor );
		}

		g.setColor( color );
		g.drawString( s, x, y, anchor );
	}

	/**
	 * Draws lines top to top + count - 1, one every getFontMetrics()[7] pixels. textX and textY
	 * are where the first went, so drawText at (textX, textY + k * pitch) covers line top + k.
	 */
	public final void drawLines( Graphics g, String[] lines, int x, int y, int w, int h, int top, int count, int style, int effect, int color, int backColor, int anchor )
	{
		int pitch = stage.getFontMetrics()[7];

		textX = ( anchor & Graphics.HCENTER ) != 0 ? x + w / 2 : ( anchor & Graphics.RIGHT ) != 0 ? x + w : x;
		textY = y;

		for ( int k = 0; k < count && top + k < lines.length; k++ )
		{
			drawText( g, lines[ top + k ], textX, textY + k * pitch, style, effect, color, backColor, anchor );
		}
	}
}
