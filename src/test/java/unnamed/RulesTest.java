/*
 * Checks, with JUnit on the GameHarness stage, the rules behind GameUtils' property strings and
 * record store, TileMap's loading, scrolling and cell swaps, the save record's layout, hits on a
 * dying player, the x-sorted entity list, exit locks, text wrapping and reveal, and the layout
 * pass. The harness's call reaches game methods by name, given their parameter types and
 * arguments. The tests on hits, entities and locks first run newGame, press SOFT_RIGHT and wait
 * for state 5. Several tests write stage fields directly before calling.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import cylalio.game.gmm.midp20.TileMap;
import cylalio.mobile.GameUtils;

/** The rules the jobs rest on, checked on the running MIDlet and its shipped data. */
public class RulesTest extends GameHarness
{
	@Test
	public void propertiesAreReplacedAppendedAndReadBack() throws Exception
	{
		// A null string starts empty. Setting an index already present replaces its value in
		// place, and a new index is appended. Setting 3 and then 7, then 3 again, gives
		// "[3]=0[7]=0".
		String props = GameUtils.setBoolProp( null, 3, true );
		props = GameUtils.setBoolProp( props, 7, false );
		props = GameUtils.setBoolProp( props, 3, false );
		assertEquals( "[3]=0[7]=0", props );
		props = GameUtils.setBoolProp( props, 7, true );
		assertEquals( "[3]=0[7]=1", props );
		assertFalse( GameUtils.getBoolProp( props, 3, true ) );
		assertTrue( GameUtils.getBoolProp( props, 7, false ) );
		// Index 5 was never set, so the default passed in comes back. A null string also returns
		// the default.
		assertTrue( GameUtils.getBoolProp( props, 5, true ) );
		assertTrue( GameUtils.getBoolProp( null, 0, true ) );
	}

	@Test
	public void recordsAreOverwrittenAndMissingOnesAreNull() throws Exception
	{
		assertNull( GameUtils.loadRecord( "MISSING" ) );
		assertTrue( GameUtils.saveRecord( "R", new byte[] { 1, 2 } ) );
		// A second save under the same name replaces the first rather than adding to it, so
		// loading gives only {3}.
		assertTrue( GameUtils.saveRecord( "R", new byte[] { 3 } ) );
		assertArrayEquals( new byte[] { 3 }, GameUtils.loadRecord( "R" ) );
		assertFalse( GameUtils.saveRecord( "R", null ) );
		GameUtils.saveGameProps( "[0]=0" );
		assertEquals( "[0]=0", GameUtils.loadGameProps() );
	}

	@Test
	public void tileMapLoadsVariantsScrollsToItsEdgesAndSwapsCells() throws Exception
	{
		TileMap map = new TileMap();
		map.configure( stage, 0, 0, 176, 204, 16, 16, null, null, 0, 1, 6, 8 );
		// From the data MakeData writes, map 16 variant 0 lists type 22 as its first spawn, and
		// map 3 variant 1 lists type 6.
		assertTrue( map.load( "/res/NaZha176x208.jMef", 16, 0 ) );
		assertEquals( 22, TileMap.spawns[0][0] );
		// the second load skips the header
		assertTrue( map.load( "/res/NaZha176x208.jMef", 3, 1 ) );
		// Layer 0 holds the background id that the variant was written with, which is 2 for
		// variant 1.
		assertEquals( 2, map.getCellValue( 0, 0, 2 ) );
		assertEquals( 6, TileMap.spawns[0][0] );
		// 22 cells of 16 pixels give 352.
		assertEquals( 352, map.mapPixelSize[0] );
		// Columns -1 and 22 lie outside the 22-column map and read as -127. Layer 0 also reads
		// -127 here.
		assertEquals( -127, map.getCell( 1, -1, 0 ) );
		assertEquals( -127, map.getCell( 1, 22, 0 ) );
		assertEquals( -127, map.getCell( 0, 0, 0 ) );

		stage.spriteManager.loadImages( GameScreen.imageGroups[ GameScreen.imgStage ] );
		stage.spriteManager.loadImages( new byte[] { 0, 1 } );
		map.setImages( stage.spriteManager.images );
		int[] delta = { -10, 0 };
		// Scrolling is clamped at the map's edges, and the delta is rewritten to the distance
		// actually moved. Moving left from 0 leaves 0.
		map.scrollByDelta( delta );
		assertEquals( 0, delta[0] );
		delta = new int[] { 40, 0 };
		map.scrollByDelta( delta );
		assertEquals( 40, delta[0] );
		assertEquals( 40, map.mapScroll[0] );
		// The largest x scroll is 352 - 176 = 176, so from 40 only 136 remains. The map is 13 * 16
		// = 208 high in a 204 view, so y stops after 4.
		delta = new int[] { 1000, 10 };
		map.scrollByDelta( delta );
		assertEquals( 136, delta[0] );
		assertEquals( 4, delta[1] );
		assertEquals( 176, map.mapScroll[0] );

		// The returned array holds one previous value per layer. Layer 1 held floor 1 at (3, 12)
		// and now holds 6, while the other two layers report -1.
		assertArrayEquals( new byte[] { -1, 1, -1 }, map.exchangeCells( 3, 12, new byte[] { 0, 6, 0 } ) );
		assertEquals( 6, map.getCell( 1, 3, 12 ) );

		// a variant past the last is refused before the map's size is read
		assertFalse( map.load( "/res/NaZha176x208.jMef", 3, 2 ) );
		// The refused load leaves the size from the earlier load in place.
		assertEquals( 352, map.mapPixelSize[0] );
		// buffering layers leave empty slots past the loaded ones, and the map still scrolls
		TileMap buffered = new TileMap();
		buffered.configure( stage, 0, 0, 176, 204, 16, 16, null, null, 2, 1, 6, 8 );
		assertTrue( buffered.load( "/res/NaZha176x208.jMef", 3, 1 ) );
		buffered.setImages( stage.spriteManager.images );
		delta = new int[] { 40, 0 };
		buffered.scrollByDelta( delta );
		assertEquals( 40, delta[0] );
	}

	@Test
	public void saveRecordHoldsFlagsNodeRoomsHealthAndPower() throws Exception
	{
		newGame();
		stage.roomState[5] = 1;
		// These two values are read back from the record below, at bytes 39 and 73.
		stage.player[42] = 40;
		call( "writeSave", new Class[0], new Object[0] );
		byte[] record = GameUtils.loadRecord( "NAZHA2SAVE" );
		// The record has a fixed length of 76 bytes.
		assertEquals( 76, record.length );
		assertEquals( 0, record[27] );
		// node 1 holds room 3, node 5's room state is room 5's
		assertEquals( 3, record[30] );
		assertEquals( 1, record[39] );
		assertEquals( 40, record[73] );
		assertEquals( 6, record[75] );

		// A 5-byte record is too short to restore from, so restoreSave reports false.
		GameUtils.saveRecord( "NAZHA2SAVE", new byte[] { 0, 0, 0, 0, 0 } );
		assertEquals( Boolean.FALSE, call( "restoreSave", new Class[0], new Object[0] ) );
	}

	@Test
	public void theDyingHaveNoBodyToHitAgain() throws Exception
	{
		newGame();
		press( SOFT_RIGHT );
		waitState( 5 );
		// a creature whose body and attack boxes cover the player
		short[] creature = new short[ 70 ];
		// Slot 46 holds the damage: a landed hit takes the player's value at 42 from 0 to -5.
		creature[33] = 2;
		creature[46] = 5;
		creature[16] = creature[20] = creature[18] = creature[22] = -1000;
		creature[17] = creature[21] = creature[19] = creature[23] = 1000;
		Class[] bounds = { short[].class, int.class, int.class };
		short[] player = stage.player;
		player[41] = 0;
		player[42] = 0;
		// dying: a hit would start the dying action again, and a creature at him would keep it going
		stage.spriteManager.setAction( player, 2, 1, 0, -1, 0 );
		// Dying frames carry no body box, so updateBounds finds none and the creature's attack
		// cannot land.
		assertEquals( Boolean.FALSE, call( "updateBounds", bounds, new Object[] { player, 16, 0 } ) );
		call( "checkAttacks", new Class[] { short[].class }, new Object[] { creature } );
		assertEquals( 0, player[42] );
		// Action 0 has a body box again, so the same attack now subtracts 5.
		stage.spriteManager.setAction( player, 0, 2, 0, -1, 0 );
		call( "updateBounds", bounds, new Object[] { player, 16, 0 } );
		call( "checkAttacks", new Class[] { short[].class }, new Object[] { creature } );
		assertEquals( -5, player[42] );
	}

	// x of each entity along the x-sorted list, from the small end
	String walk() throws Exception
	{
		String xs = "";
		short[] e = null;
		Class[] types = { Vector.class, short[].class, short[].class, int.class, int.class };

		// A null start returns the entity with the smallest x. Each later call returns the next
		// one along the list, and null ends the walk.
		while ( ( e = ( short[] )call( "getNeighbor", types, new Object[] { stage.entities, e, stage.posTable, 30, 0 } ) ) != null )
		{
			xs += e[1] + " ";
		}

		return xs;
	}

	@Test
	public void sortedListsKeepOrderThroughAddsMovesAndRemovals() throws Exception
	{
		newGame();
		press( SOFT_RIGHT );
		waitState( 5 );
		Class[] add = { short[].class };
		short[][] items = new short[3][];
		int[] xs = { 300, 100, 200 };

		for ( int i = 0; i < 3; i++ )
		{
			items[i] = stage.spriteManager.createSpriteSized( xs[i], 50, 22, 1, 2, 0, -1, 0, 53 );
			items[i][32] = 1;
			call( "addEntity", add, new Object[] { items[i] } );
		}

		// The entity at x 40 was already in the list before the three were added. The three are
		// added at 300, 100 and 200 but are walked in ascending order.
		assertEquals( "40 100 200 300 ", walk() );
		call( "removeEntity", new Class[] { Vector.class, short[].class }, new Object[] { stage.entities, items[2] } );
		assertEquals( "40 100 300 ", walk() );
		// the removed one keeps its place and leads nowhere
		assertEquals( 200, items[2][1] );
		assertNull( call( "getNeighbor", new Class[] { Vector.class, short[].class, short[].class, int.class, int.class }, new Object[] { stage.entities, items[2], stage.posTable, 30, 1 } ) );
		items[1][1] = 400;
		// After its x is raised to 400, sortEntity moves the entity past the one at 300.
		call( "sortEntity", new Class[] { Vector.class, short[].class, int.class, short[].class, int.class }, new Object[] { stage.entities, items[1], 1, stage.posTable, 30 } );
		assertEquals( "40 300 400 ", walk() );
		// the freed slot is taken again
		call( "addEntity", add, new Object[] { items[2] } );
		// Four entries means the one at 40 plus the three items: re-adding did not grow the
		// vector.
		assertEquals( 4, stage.entities.size() );
	}

	@Test
	public void locksOpenMatchingExitsAndWallTheOthers() throws Exception
	{
		newGame();
		press( SOFT_RIGHT );
		waitState( 5 );
		// Layer 1 at (21, 10) lies in the right-edge exit column and starts open as 0.
		assertEquals( 0, stage.tileMap.getCell( 1, 21, 10 ) );
		stage.rooms[1][2] = 10;
		// With this value at rooms[1][2], updateLocks reports true and walls the exit cell with
		// tile 6. With 3, it reports false and the cell below stays open.
		assertEquals( Boolean.TRUE, call( "updateLocks", new Class[0], new Object[0] ) );
		assertEquals( 6, stage.tileMap.getCell( 1, 21, 10 ) );
		stage.rooms[1][2] = 3;
		assertEquals( Boolean.FALSE, call( "updateLocks", new Class[0], new Object[0] ) );
		assertEquals( 0, stage.tileMap.getCell( 1, 21, 11 ) );
	}

	@Test
	public void wrappedLinesFitAndNeverStartWithPunctuation() throws Exception
	{
		String text = stage.spriteManager.texts[2][0] + stage.spriteManager.texts[2][1];
		// Width 60 with flag true. The trailing "" input comes back as the last line, and the loop
		// checks only the lines before it.
		String[] lines = ( String[] )call( "wrapText", new Class[] { Font.class, String[].class, int.class, boolean.class }, new Object[] { stage.font, new String[] { text, "" }, 60, true } );
		String joined = "";

		for ( int i = 0; i < lines.length - 1; i++ )
		{
			assertTrue( stage.font.stringWidth( lines[i] ) <= 60 );
			// No wrapped line may begin with an ideographic full stop or a fullwidth comma.
			assertEquals( -1, "\u3002\uff0c".indexOf( lines[i].charAt( 0 ) ) );
			joined += lines[i];
		}

		// Joining the lines gives back the input, so wrapping drops and adds no character.
		assertEquals( text, joined );
		assertEquals( "", lines[ lines.length - 1 ] );
		String[] braces = ( String[] )call( "wrapText", new Class[] { Font.class, String[].class, int.class, boolean.class }, new Object[] { stage.font, new String[] { "{AB}CD" }, 100, false } );
		// With flag false, the braces are removed from the text.
		assertEquals( "ABCD", braces[0] );
	}

	@Test
	public void textIsRevealedLetterByLetterWithLineDelays() throws Exception
	{
		Class[] types = { Font.class, int[].class, String[].class, int.class, int.class, int.class, int.class, int.class };
		String[] texts = { "ab", "c" };
		int[] layout = ( int[] )call( "createMenuLayout", types, new Object[] { stage.font, stage.getFontMetrics(), texts, 100, 100, 1, 5, 0 } );
		assertEquals( 2, layout[8] );
		assertEquals( 2, layout[10] );
		assertTrue( layout[2] < 0 );
		Class[] advance = { String[].class, int[].class };
		int calls = 1;

		while ( ( ( Boolean )call( "advanceText", advance, new Object[] { texts, layout } ) ).booleanValue() )
		{
			calls++;
		}

		// The count starts at 1, so it includes the final call that returned false: 12 advancing
		// steps, then the end.
		assertEquals( 13, calls );
		assertEquals( 1, layout[18] );
		// Once the reveal is finished, further calls keep returning false.
		assertEquals( Boolean.FALSE, call( "advanceText", advance, new Object[] { texts, layout } ) );
	}

	@Test
	public void layoutPassReachesTheCallbacksAndDrawLinesPlacesTheCursorLine() throws Exception
	{
		stage.menuLayout1 = null;
		// A paint with null graphics still runs the layout pass, which creates menuLayout1.
		stage.spriteManager.paintFrame( null, null, 0, 0, 3, 0, 0 );
		assertNotNull( stage.menuLayout1 );

		SpriteManager sprites = stage.spriteManager;
		sprites.drawLines( null, new String[] { "a", "b", "c" }, 10, 20, 100, 50, 1, 2, 0, 0, 0, 0, 17 );
		// Anchor 17 is HCENTER|TOP, so x is 10 + 100 / 2 = 60 and y stays at the top, 20.
		assertEquals( 60, sprites.textX );
		assertEquals( 20, sprites.textY );
		sprites.drawLines( null, new String[] { "a" }, 10, 20, 100, 50, 0, 1, 0, 0, 0, 0, 20 );
		// Anchor 20 is TOP|LEFT, so x stays at the left edge, 10.
		assertEquals( 10, sprites.textX );
	}
}
