import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: /res/game.jAni (SpriteManager's anims and
 * texts), /res/NaZha176x208.jMef (TileMap's maps and the tables of the header), the placeholder
 * images /img/N.png (flat one-colour) and a silent MIDI file per sound. Texts come from
 * tools/texts.txt. Run from the project's root: java tools/MakeData.java
 */
public class MakeData
{
	static final String OUT = "src/main/resources";

	// {width, height, colour} by image id; the ids are those of GameScreen.imageGroups
	static final int[][] IMAGES = {
		{ 96, 16, 0x8B5A2B }, { 176, 204, 0x203060 }, { 176, 204, 0x602020 }, { 176, 204, 0x301850 },
		{ 120, 40, 0xD04020 }, { 176, 204, 0x183040 }, { 176, 204, 0x405020 }, { 6, 8, 0xFFE040 },
		{ 120, 90, 0x304080 }, { 168, 64, 0x304080 }, { 168, 72, 0x304080 }, { 120, 40, 0x800000 },
		{ 120, 40, 0x306030 }, { 16, 16, 0x40A040 }, { 16, 16, 0x808080 }, { 4, 4, 0xF0F0F0 },
		{ 32, 16, 0x806020 }, { 6, 6, 0xFFFF00 }, { 8, 8, 0xFF4040 }, { 176, 204, 0x000000 },
		{ 60, 4, 0xE02020 }, { 60, 4, 0xE08020 }, { 16, 16, 0xF0A0A0 }, { 16, 16, 0x60A060 },
		{ 16, 16, 0xA040A0 }, { 10, 10, 0xFF6080 }, { 10, 10, 0x40C0FF }, { 10, 10, 0xFFD700 },
		{ 16, 16, 0x20C0C0 }, { 16, 16, 0xC04000 }, { 16, 16, 0x606060 }, { 16, 16, 0x8040FF },
		{ 16, 8, 0xFFFF80 }, { 16, 24, 0xFF3030 }, { 16, 24, 0x30A030 }, { 32, 40, 0x6A0DAD },
		{ 6, 6, 0xFFA000 }
	};

	// tileInfo's openings by room: up, left, down, right
	static final int[][] OPENINGS = {
		{ 0, 0, 0, 1 }, { 0, 1, 0, 0 }, { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, { 1, 1, 0, 0 }, { 1, 0, 0, 1 },
		{ 0, 0, 1, 1 }, { 0, 1, 1, 0 }, { 0, 0, 1, 0 }, { 0, 1, 0, 0 }, { 1, 0, 0, 0 }, { 0, 0, 0, 1 },
		{ 1, 1, 1, 0 }, { 1, 1, 0, 1 }, { 1, 0, 1, 1 }, { 0, 1, 1, 1 }, { 1, 1, 1, 1 }
	};

	// the room in each roomGraph node: layout 0 (the game's) and 1 (the demonstration's); -1 empty
	static final int[][] LAYOUTS = {
		{ 0, 3, 13, 15, 7, 4, 6, 8, 2, 9, 10, 14, 5, 11, 12, 16, -1, 1, 17, 18, 19, 20 },
		{ 0, 3, 13, 7, 4, 6, 8, 2, 9, -1, 10, 11, 14, 12, 16, 5, 15, 1, 17, 18, 19, 20 }
	};

	static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00;

	static List<short[]> parts = new ArrayList<short[]>();
	static List<short[]> frames = new ArrayList<short[]>();
	static List<List<Short>> anims = new ArrayList<List<Short>>();

	public static void main( String[] args ) throws Exception
	{
		List<List<String>> texts = readTexts( "tools/texts.txt" );

		new File( OUT + "/res" ).mkdirs();
		new File( OUT + "/img" ).mkdirs();
		new File( OUT + "/snd" ).mkdirs();

		for ( int i = 0; i < IMAGES.length; i++ )
		{
			BufferedImage image = new BufferedImage( IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB );

			for ( int y = 0; y < IMAGES[i][1]; y++ )
			{
				for ( int x = 0; x < IMAGES[i][0]; x++ )
				{
					image.setRGB( x, y, IMAGES[i][2] );
				}
			}

			ImageIO.write( image, "png", new File( OUT + "/img/" + i + ".png" ) );
		}

		// a header chunk and one track holding only its end
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0 };

		for ( String name : new String[] { "banquan", "bg", "xuanguan", "dead", "passall", "boss", "finalboss" } )
		{
			Files.write( Paths.get( OUT + "/snd/" + name + ".mid" ), midi );
		}

		writeAnims( texts );
		writeMaps( texts.get( 12 ) );
	}

	static List<List<String>> readTexts( String path ) throws IOException
	{
		List<List<String>> groups = new ArrayList<List<String>>();

		for ( String line : Files.readAllLines( Paths.get( path ), StandardCharsets.UTF_8 ) )
		{
			if ( line.matches( "#\\d+" ) )
			{
				groups.add( new ArrayList<String>() );
			}
			else if ( !line.startsWith( "# " ) )
			{
				groups.get( groups.size() - 1 ).add( line );
			}
		}

		return groups;
	}

	// ---- anims: parts, frames and actions ----

	static short[] p( int... values )
	{
		short[] part = new short[ values.length ];

		for ( int i = 0; i < values.length; i++ )
		{
			part[i] = ( short )values[i];
		}

		return part;
	}

	static short[] img( int id, int x, int y )
	{
		return p( 1, id, x, y );
	}

	static short[] box( int x, int y, int w, int h )
	{
		return p( 17, x, y, w, h );
	}

	static short[] label( int x, int y, int group, int index, int color )
	{
		return p( 30, x, y, group, index, 17, 1, color >> 16, color & 0xFFFF, 0, 0 );
	}

	static short[] block( int x, int y, int w, int h, int group, int element, int color, int anchor )
	{
		return p( 31, x, y, w, h, group, element, 0, 0, anchor, color >> 16, color & 0xFFFF, 0, 0 );
	}

	static short[][] f( short[]... frameParts )
	{
		return frameParts;
	}

	// Adds one action to the anim: its frames, each shown the given number of ticks.
	static void act( int anim, int ticks, short[][]... actionFrames )
	{
		while ( anims.size() <= anim )
		{
			anims.add( new ArrayList<Short>() );
		}

		anims.get( anim ).add( ( short )frames.size() );
		anims.get( anim ).add( ( short )actionFrames.length );

		for ( short[][] frame : actionFrames )
		{
			frames.add( p( parts.size(), frame.length, ticks ) );

			for ( short[] part : frame )
			{
				parts.add( part );
			}
		}
	}

	// The twenty actions of a creature, in facing pairs; element is 15 (player) or 20 (creatures).
	static void creature( int anim, int image, int w, int h, int range, int element )
	{
		for ( int action = 0; action < 20; action += 2 )
		{
			for ( int right = 0; right < 2; right++ )
			{
				short[] body = box( -w / 2 + 2, -h + 2, w - 4, h - 2 );
				short[] look = img( image, -w / 2, -h );
				short[] hit = right == 1 ? box( 0, -h + 4, range, h - 8 ) : box( -range, -h + 4, range, h - 8 );
				short[] shot = p( element, right == 1 ? w / 2 : -w / 2, -h / 2, 0 );

				if ( action == 2 )
				{
					// dying has no body box: a hit would start the dying action again
					act( anim, 2, f( look ), f(), f( look ), f() );
				}
				else if ( action == 4 || action == 18 )
				{
					act( anim, action == 4 ? 3 : 4, f( body, look ), f( body, hit, shot, look ) );
				}
				else if ( action == 12 || action == 14 )
				{
					act( anim, 2, f( body, hit, look ) );
				}
				else if ( action == 10 || action == 16 )
				{
					act( anim, 2, f( body, look ), f( body ) );
				}
				else
				{
					act( anim, 2, f( body, look ) );
				}
			}
		}
	}

	static void writeAnims( List<List<String>> texts ) throws IOException
	{
		// 0: the world-map layouts, a point a roomGraph node
		short[][][] layouts = new short[2][22][];

		for ( int l = 0; l < 2; l++ )
		{
			for ( int n = 0; n < 22; n++ )
			{
				int x = n == 0 ? 2 : n <= 16 ? 26 + 22 * ( ( n - 1 ) % 4 ) : n == 17 ? 116 : 140;
				int y = n == 0 ? 30 : n <= 16 ? 30 + 22 * ( ( n - 1 ) / 4 ) : n == 17 ? 96 : 30 + 22 * ( n - 18 );

				layouts[l][n] = p( 40, x, y, LAYOUTS[l][n] << 8 );
			}
		}

		act( 0, 1, layouts[0], layouts[1] );
		// 2: the title, opening then menu
		act( 2, 3, f( img( 3, 0, 0 ) ), f( img( 3, 0, 0 ), img( 4, 28, 40 ) ) );
		act( 2, 2, f( img( 3, 0, 0 ), img( 4, 28, 40 ), label( 88, 150, 0, 0, WHITE ), p( -1, 30, 152, 1 ), p( -1, 140, 152, 2 ) ) );
		// 3: the menu page; 4: the ending; 5: the arrows
		act( 3, 2, f( img( 5, 0, 0 ), label( 88, 6, 6, 0, YELLOW ), block( 8, 26, 160, 96, 0, 46, WHITE, 20 ) ) );
		act( 4, 2, f( img( 6, 0, 0 ), block( 8, 20, 160, 170, 10, 0, WHITE, 20 ) ) );
		act( 5, 2, f( img( 7, 0, 0 ) ) );
		act( 5, 2, f( img( 7, 0, 0 ) ) );

		// 8: the popups, pause, quit and sound, over groups 7, 8 and 9
		for ( int group = 7; group <= 9; group++ )
		{
			act( 8, 2, f( img( 8, 28, 56 ), block( 0, 0, 0, 0, 0, 76, YELLOW, 17 ), block( 36, 64, 104, 74, group, 77, WHITE, 17 ) ) );
		}

		// 10: game over, an empty action, the treasure counter
		act( 10, 20, f( img( 11, 28, 82 ), label( 88, 92, 4, 9, WHITE ) ) );
		act( 10, 2, f() );
		act( 10, 2, f( img( 12, 28, 82 ), label( 88, 94, 5, 0, WHITE ) ) );

		// 13: the world map's rooms, open and done, with their openings; then its buttons
		for ( int room = 0; room <= 20; room++ )
		{
			if ( room > 16 )
			{
				short[][] button = f( img( 16, 0, 2 ), label( 16, 4, 11, room - 17, WHITE ) );

				act( 13, 1, button, button );

				continue;
			}

			short[][][] looks = new short[2][][];

			for ( int done = 0; done < 2; done++ )
			{
				List<short[]> look = new ArrayList<short[]>();
				look.add( img( done == 0 ? 13 : 14, 2, 2 ) );
				int[][] doors = { { 8, 0 }, { 0, 8 }, { 8, 16 }, { 16, 8 } };

				for ( int side = 0; side < 4; side++ )
				{
					if ( OPENINGS[ room ][ side ] == 1 )
					{
						look.add( img( 15, doors[ side ][0], doors[ side ][1] ) );
					}
				}

				looks[ done ] = look.toArray( new short[0][] );
			}

			act( 13, 1, looks[0], looks[1] );
		}

		// 14: the pointer over rooms and over buttons; 15: message box, message and question
		act( 14, 3, f( img( 17, -3, -3 ) ), f() );
		act( 14, 3, f( img( 17, -3, 0 ) ), f() );
		act( 15, 2, f( img( 10, 4, 126 ), block( 10, 130, 156, 64, 0, 10, WHITE, 20 ) ) );
		act( 15, 2, f( img( 9, 4, 70 ), block( 10, 76, 156, 52, 0, 50, WHITE, 20 ) ) );
		act( 15, 2, f( img( 9, 4, 70 ), block( 10, 76, 156, 52, 0, 50, WHITE, 20 ), p( -1, 10, 124, 1 ), p( -1, 160, 124, 2 ) ) );
		// 16: the avatar; 19: the stage backgrounds; 20: the fade
		act( 16, 2, f( img( 18, 6, 6 ) ) );
		act( 19, 1, f( img( 1, 0, 0 ) ) );
		act( 19, 1, f( img( 2, 0, 0 ) ) );
		act( 20, 2, f(), f( img( 19, 0, 0 ) ) );
		// 21: the HUD, the player's bar and portrait, then the target's
		act( 21, 2, f( p( 97, 2, 2, 0 ), p( 99, 22, 8, 60 ) ) );
		act( 21, 2, f( img( 20, 22, 8 ) ) );
		act( 21, 2, f( p( 98, 158, 2, 0 ), p( 100, 94, 8, 60 ) ) );
		act( 21, 2, f( img( 21, 94, 8 ) ) );

		// 22: pickups; 23: decorations (save point, trap, trap done, portal)
		for ( int i = 0; i < 4; i++ )
		{
			act( 22, 2, f( box( -5, -10, 10, 10 ), img( i == 0 ? 25 : 24 + i, -5, -10 ) ) );
		}

		for ( int i = 0; i < 4; i++ )
		{
			act( 23, 2, f( img( 28 + i, 0, -15 ) ) );
		}

		// 26: the stun effect; 27: portraits; 28 to 30: player, creature, boss; 31: shots
		act( 26, 2, f( img( 32, -8, -34 ) ), f() );

		for ( int i = 0; i < 3; i++ )
		{
			act( 27, 2, f( img( 22 + i, 0, 0 ) ) );
		}

		creature( 28, 33, 16, 24, 24, 15 );
		creature( 29, 34, 16, 24, 20, 20 );
		creature( 30, 35, 32, 40, 28, 20 );
		act( 31, 2, f( box( -3, -3, 6, 6 ), img( 36, -3, -3 ) ) );
		act( 31, 2, f( box( -3, -3, 6, 6 ), img( 36, -3, -3 ) ) );

		DataOutputStream out = new DataOutputStream( new FileOutputStream( OUT + "/res/game.jAni" ) );
		out.writeShort( IMAGES.length );
		writeTable( out, parts );
		writeTable( out, frames );

		List<short[]> animRows = new ArrayList<short[]>();

		for ( List<Short> anim : anims )
		{
			short[] row = new short[ anim.size() ];

			for ( int i = 0; i < row.length; i++ )
			{
				row[i] = anim.get( i );
			}

			animRows.add( row );
		}

		writeTable( out, animRows );
		out.writeShort( 12 );

		for ( int group = 0; group < 12; group++ )
		{
			writeStrings( out, texts.get( group ) );
		}

		out.close();
	}

	// ---- maps ----

	static void writeTable( DataOutputStream out, List<short[]> rows ) throws IOException
	{
		out.writeShort( rows.size() );

		for ( short[] row : rows )
		{
			out.writeShort( row.length );

			for ( short value : row )
			{
				out.writeShort( value );
			}
		}
	}

	static void writeTable( DataOutputStream out, int[][] rows ) throws IOException
	{
		List<short[]> list = new ArrayList<short[]>();

		for ( int[] row : rows )
		{
			list.add( p( row ) );
		}

		writeTable( out, list );
	}

	static void writeStrings( DataOutputStream out, List<String> strings ) throws IOException
	{
		out.writeShort( strings.size() );

		for ( String s : strings )
		{
			out.writeUTF( s );
		}
	}

	/**
	 * One variant of a map, 22 by 13 cells: the floor, two platforms, and the triggers, spawns
	 * and decorations given, {x1, y1, x2, y2, type}, {type, x, y, behaviour}, {x, y, action + 1}.
	 */
	static byte[] variant( int background, boolean pit, int[][] triggers, int[][] spawns, int[][] decorations ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( 0 );
		out.writeShort( 0 );
		out.writeShort( 3 );
		out.writeShort( 22 );
		out.writeShort( 13 );
		out.write( new byte[] { 4, 0, 0, 3, 0, 1, 0, 0, ( byte )background } );
		out.write( new byte[] { 1, 0, 0, 22, 0, 13 } );

		for ( int y = 0; y < 13; y++ )
		{
			for ( int x = 0; x < 22; x++ )
			{
				boolean floor = y == 12 && !( pit && ( x == 10 || x == 11 ) );
				out.writeByte( floor ? 1 : y == 9 && x >= 6 && x <= 15 ? 3 : y == 6 && x >= 9 && x <= 12 ? 4 : 0 );
			}
		}

		out.write( new byte[] { 4, 23, 0, 3, 0, ( byte )decorations.length } );

		for ( int[] decoration : decorations )
		{
			for ( int value : decoration )
			{
				out.writeByte( value );
			}
		}

		writeTable( out, spawns );
		writeTable( out, triggers );
		writeTable( out, new int[0][] );

		return bytes.toByteArray();
	}

	// Blocks after a count and a table of ints; int k is the skip, from just after it, to block k.
	static byte[] indexed( List<byte[]> blocks ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( blocks.size() );
		int before = 0;

		for ( int k = 0; k < blocks.size(); k++ )
		{
			out.writeInt( 4 * ( blocks.size() - k - 1 ) + before );
			before += blocks.get( k ).length;
		}

		for ( byte[] block : blocks )
		{
			out.write( block );
		}

		return bytes.toByteArray();
	}

	static void writeMaps( List<String> itemNames ) throws IOException
	{
		int[][] objectTypes = new int[23][];
		objectTypes[0] = new int[] { 28, 0, 60, 6, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0 };
		objectTypes[1] = new int[] { 29, 1, 10, 0, 8, 0, 1, 0, 0, 0, 0, -1, 0, 0 };
		objectTypes[2] = new int[] { 29, 1, 12, 1, 14, 20, 2, 6, 5, 12, 1, -1, 0, 0 };
		objectTypes[3] = new int[] { 29, 1, 12, 1, 14, 20, 2, 6, 5, 12, 1, -1, 0, 0 };
		objectTypes[4] = new int[] { 29, 1, 10, 1, 20, 80, 1, 8, 6, 16, 1, 2, 0, 0 };
		objectTypes[5] = new int[] { 29, 1, 14, 1, 14, 20, 2, 8, 5, 12, 1, -1, 64, 30 };
		objectTypes[6] = new int[] { 29, 1, 30, 3, 14, 24, 2, 8, 5, 12, 2, 2, 0, 0 };

		for ( int i = 7; i < 22; i++ )
		{
			objectTypes[i] = objectTypes[2];
		}

		objectTypes[22] = new int[] { 30, 2, 60, 3, 14, 40, 2, 10, 6, 12, 0, 3, 0, 0 };

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream( bytes );
		writeTable( header, objectTypes );
		header.writeShort( 0 );
		writeTable( header, new int[][] { { 0, 0, 0, 0, 0 }, { 1, 100, 0, 20, 0 }, { 2, 100, 1, 0, 0 }, { 3, 0, 0, 0, 1 } } );
		writeTable( header, new int[][] { { 0 }, { 0 } } );
		writeTable( header, new int[][] { { 0, 0, 0, 0, 0, 0 }, { 1, 2, 2, 1, 0, 1 }, { 3, 1, 0, 0, 0, 0 } } );
		writeTable( header, new int[][] { { 31, 1, 3, 8, 0, 1, 16, 0, 0, 0, 0, 0 }, { 31, 1, 6, 10, 0, 1, 16, 0, 0, 0, 0, 0 },
				{ 31, 1, 1, 5, 0, 1, 30, 0, 0, 0, 0, 0 }, { 31, 0, 2, 0, 6, 1, 40, 3, 3, 8, 1, 0 } } );
		writeStrings( header, itemNames );
		header.writeShort( 0 );

		int[][] arrivals = { { 2, 11, 2, 11, 5 }, { 19, 11, 19, 11, 6 }, { 10, 5, 10, 5, 7 }, { 8, 11, 8, 11, 8 } };
		int[][] exits = { { 10, 1, 11, 2, 3 }, { 0, 9, 0, 11, 1 }, { 10, 12, 11, 12, 4 }, { 21, 9, 21, 11, 2 } };
		List<byte[]> maps = new ArrayList<byte[]>();
		List<byte[]> variants = new ArrayList<byte[]>();

		// map 0, the start room: the exit right, the portal and the save point
		variants.add( variant( 1, false, new int[][] { exits[3], arrivals[0], arrivals[1], { 4, 10, 5, 11, 9 }, { 9, 10, 10, 11, 10 } }, new int[0][],
				new int[][] { { 4, 11, 4 }, { 9, 11, 1 } } ) );
		maps.add( indexed( variants ) );

		// maps 1 to 15, rooms 2 to 16: the exits where tileInfo opens them, the trap, and the arena
		for ( int room = 2; room <= 16; room++ )
		{
			List<int[]> triggers = new ArrayList<int[]>();

			for ( int side = 0; side < 4; side++ )
			{
				if ( OPENINGS[ room ][ side ] == 1 )
				{
					triggers.add( exits[ side ] );
				}

				triggers.add( arrivals[ side ] );
			}

			triggers.add( new int[] { 15, 10, 16, 11, 11 } );

			variants.clear();
			variants.add( variant( 1, OPENINGS[ room ][2] == 1, triggers.toArray( new int[0][] ),
					new int[][] { { 2 + room % 2, 5, 11, 8 }, { 4, 13, 11, 1 }, { 5, 18, 11, 7 } }, new int[][] { { 15, 11, 2 } } ) );
			variants.add( variant( 2, false, new int[][] { { 3, 10, 4, 11, 11 } }, new int[][] { { 6, 15, 11, 8 }, { 2, 9, 11, 8 } }, new int[0][] ) );
			maps.add( indexed( variants ) );
		}

		// map 16, the final boss's room
		variants.clear();
		variants.add( variant( 2, false, new int[][] { exits[1], arrivals[0] }, new int[][] { { 22, 16, 11, 1 } }, new int[0][] ) );
		maps.add( indexed( variants ) );

		DataOutputStream out = new DataOutputStream( new FileOutputStream( OUT + "/res/NaZha176x208.jMef" ) );
		out.writeInt( bytes.size() );
		out.write( bytes.toByteArray() );
		out.write( indexed( maps ) );
		out.close();
	}
}
