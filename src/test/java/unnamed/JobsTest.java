/*
 * Plays the game end to end on top of GameHarness: each test begins at the title menu the harness
 * has waited for, presses keys on the canvas, then waits on stage fields (state, currentNode,
 * player slots, dialog and fade sprites) until a condition holds or WAIT runs out. The helpers
 * above the tests build longer moves out of press, hold, waitFor and the reflective call and
 * field. Expected strings come from the sprite manager's text groups, so assertions check the
 * strings the game itself draws. Player slots used: 1 and 2 position, 24 cell column, 42 health,
 * 43 the value kill refills it from.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import cylalio.mobile.GameUtils;
import cylalio.mobile.moto.v3.GameEngineCanvas;

/** One test a job of shared/JOBS.md, played from the start of the MIDlet through its keys. */
public class JobsTest extends GameHarness
{
	/**
	 * Returns the group array itself, not a copy, so assertSame against stage.menuTexts checks
	 * identity.
	 */
	String[] texts( int group )
	{
		return stage.spriteManager.texts[ group ];
	}

	// The game's own transition to a node, as an exit or the key 1 question starts it.
	void travel( final int node, int mode, int spawn ) throws Exception
	{
		// The ints are boxed for reflection. The wait needs the target node, no fade sprite and no
		// loading screen, so the next step runs in the settled room.
		call( "startTransition", new Class[] { int.class, int.class, int.class }, new Object[] { node, mode, spawn } );
		waitFor( "node " + node, new Condition() { public boolean holds() { return stage.currentNode == node && stage.fadeSprite == null && idle(); } } );
	}

	void openPause() throws Exception
	{
		// SOFT_RIGHT is -22 in the harness; state 5 is where the tests find the pause popup.
		press( SOFT_RIGHT );
		waitState( 5 );
	}

	// Moves the popup's cursor to the entry and chooses it.
	void choosePopupEntry( final int entry ) throws Exception
	{
		// sceneParams[0] is read as the popup's cursor; DOWN repeats until it equals entry, and an
		// unreachable entry ends in the harness's timeout.
		pressUntil( "entry " + entry, code( Canvas.DOWN ), new Condition() { public boolean holds() { return stage.sceneParams[0] == entry; } } );
		press( code( Canvas.FIRE ) );
	}

	void quitToTitle() throws Exception
	{
		// Skips opening the popup when it is already up, as after the help page in the pause test.
		if ( GameEngineCanvas.state != 5 )
		{
			openPause();
		}

		choosePopupEntry( 3 );
		// pendingScene[17] tells the popups apart: 1 here for the quit question, 2 for sound and 0
		// for pause in the pause test.
		waitFor( "quit question", new Condition() { public boolean holds() { return stage.pendingScene != null && stage.pendingScene[17] == 1; } } );
		press( code( Canvas.FIRE ) );
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
	}

	// Opens the world map at the portal and slides room 5 from node 12 into the empty node 16.
	void slideRoomFiveDown() throws Exception
	{
		// Column 4 of the start room is the portal; flag 0 records its hint, and FIRE opens the
		// map (state 3) only after that hint has closed.
		walkTo( 4 );
		waitFor( "the portal's hint", new Condition() { public boolean holds() { return stage.nazhaOperationFlags[0] == 1; } } );
		waitNoDialog();
		press( code( Canvas.FIRE ) );
		waitState( 3 );
		// the map's keys are cleared before the pointer is set on the leave button
		waitFor( "the pointer on the leave button", new Condition() { public boolean holds() { return stage.playerNode == 18; } } );
		press( code( Canvas.LEFT ) );
		// From node 18, LEFT then DOWN presses move the pointer until it reaches node 12.
		pressUntil( "node 12", code( Canvas.DOWN ), new Condition() { public boolean holds() { return stage.playerNode == 12; } } );
		press( code( Canvas.FIRE ) );
		// rooms[n][2] holds the room at node n, -1 for empty: after the slide 16 holds 5 and 12
		// holds -1.
		waitFor( "the slide", new Condition() { public boolean holds() { return stage.movingSprite == null && stage.rooms[16][2] == 5; } } );
		assertEquals( -1, stage.rooms[12][2] );
	}

	/**
	 * Gives the first non-null entity other than the player whose slot 32 is 0, or null when there
	 * is none.
	 */
	short[] firstCreature()
	{
		for ( int i = 0; i < stage.entities.size(); i++ )
		{
			short[] e = ( short[] )stage.entities.elementAt( i );

			if ( e != null && e != stage.player && e[32] == 0 )
			{
				return e;
			}
		}

		return null;
	}

	// Faces the creature and attacks until it is gone, keeping the player's health up.
	void kill( short[] creature ) throws Exception
	{
		// Deadline is 3 * WAIT, 60 seconds. Vector.indexOf compares arrays by identity, so the
		// loop runs until this exact array leaves the list.
		long end = System.currentTimeMillis() + 3 * WAIT;

		while ( stage.entities.indexOf( creature ) != -1 )
		{
			assertTrue( "timed out killing a creature", System.currentTimeMillis() < end );
			// Health is refilled each round so contact damage cannot end the game mid-fight.
			stage.player[42] = stage.player[43];
			int dx = creature[1] - stage.player[1];
			// Example: dx 30 holds RIGHT 300 ms and does not attack; dx -15 holds LEFT 60 ms, then
			// FIRE, since 15 is within 24.
			hold( code( dx > 0 ? Canvas.RIGHT : Canvas.LEFT ), Math.abs( dx ) > 20 ? 300 : 60 );

			if ( Math.abs( dx ) <= 24 )
			{
				press( code( Canvas.FIRE ) );
			}
		}
	}

	@Test
	public void startShowsTheTitleMenu() throws Exception
	{
		assertEquals( 1, GameEngineCanvas.state );
		assertEquals( 1, ( ( short[] )field( "titleSprite" ) )[4] );
		// Slot 0 of group 0 is rewritten at run time; at the start it equals entry 1, the label
		// newGame chooses.
		assertEquals( texts( 0 )[1], texts( 0 )[0] );
		// pixel paints under paintOnly, so checking the colour does not advance any sprite.
		assertEquals( 0x301850, pixel( 5, 100 ) );
	}

	@Test
	public void titleMenuCyclesAndChooses() throws Exception
	{
		press( code( Canvas.DOWN ) );
		// DOWN from entry 1 lands on entry 3, so entry 2 is not in the menu of a fresh start.
		assertEquals( texts( 0 )[3], selectedEntry() );
		press( code( Canvas.UP ) );
		press( code( Canvas.LEFT ) );
		// LEFT from entry 1 wraps to entry 9 and RIGHT wraps back to 1.
		assertEquals( texts( 0 )[9], selectedEntry() );
		press( code( Canvas.RIGHT ) );
		assertEquals( texts( 0 )[1], selectedEntry() );
		// SOFT_RIGHT starts play (state 2) without FIRE.
		press( SOFT_RIGHT );
		waitState( 2 );
	}

	@Test
	public void soundEntrySwitchesSavesAndIsReadAtTheNextStart() throws Exception
	{
		chooseTitleEntry( texts( 0 )[4] );
		// Slot 0 of group 0 becomes a fixed prefix followed by entry 11 once sound is off.
		waitFor( "sound off", new Condition() { public boolean holds() { return !stage.isSoundEnabled() && ( "\u97f3\u6548\uff1a" + texts( 0 )[11] ).equals( texts( 0 )[0] ); } } );
		assertEquals( 1, GameEngineCanvas.state );
		newGame();
		// The setting is already stored by the time play starts.
		assertEquals( "[0]=0", GameUtils.loadGameProps() );
		stage.setSoundEnabled( true );
		// onIntroDone reads the stored setting back, so the true set just before is overwritten by
		// the saved off.
		stage.onIntroDone();
		assertFalse( stage.isSoundEnabled() );
	}

	@Test
	public void helpPagesOpenScrollAndReturn() throws Exception
	{
		chooseTitleEntry( texts( 0 )[6] );
		waitState( 4 );
		// Waits for a positive menuTextLayout[2] before scrolling; slot 11 is then the top line
		// shown, moved by DOWN and UP.
		waitFor( "the help page's layout", new Condition() { public boolean holds() { return stage.menuTextLayout != null && stage.menuTextLayout[2] > 0; } } );
		assertSame( texts( 1 ), stage.menuTexts );
		assertEquals( texts( 6 )[1], texts( 6 )[0] );
		press( code( Canvas.DOWN ) );
		assertEquals( 1, stage.menuTextLayout[11] );
		press( code( Canvas.UP ) );
		assertEquals( 0, stage.menuTextLayout[11] );
		press( SOFT_RIGHT );
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
	}

	@Test
	public void newGameShowsTheStartRoomAndHud() throws Exception
	{
		newGame();
		assertEquals( 0, stage.currentNode );
		// New game places the player at cell column 2, slot 25 being 11.
		assertEquals( 2, stage.player[24] );
		assertEquals( 11, stage.player[25] );
		assertEquals( 0xE02020, pixel( 30, 9 ) );
		walkTo( 16 );
		// Walking to column 16 must scroll the map, so mapScroll[0] leaves 0.
		assertTrue( stage.tileMap.mapScroll[0] > 0 );
	}

	@Test
	public void playerWalksJumpsAttacksAndCharges() throws Exception
	{
		newGame();
		walkTo( 5 );
		walkTo( 3 );
		// Slot 2 falls as the player rises: the jump must lift him over 40 pixels, and landing
		// restores the exact ground value.
		final int ground = stage.player[2];
		stage.keyPressed( code( Canvas.UP ) );
		waitFor( "a jump", new Condition() { public boolean holds() { return stage.player[2] < ground - 40; } } );
		stage.keyReleased( code( Canvas.UP ) );
		waitFor( "landing", new Condition() { public boolean holds() { return stage.player[2] == ground; } } );
		press( code( Canvas.FIRE ) );
		// Masking with 0xFFFE drops bit 0, so e.g. 4 and 5 both read as 4: attack 4, standing 0,
		// charging 16, charged attack 18.
		waitFor( "an attack", new Condition() { public boolean holds() { return ( stage.player[4] & 0xFFFE ) == 4; } } );
		waitFor( "standing", new Condition() { public boolean holds() { return ( stage.player[4] & 0xFFFE ) == 0; } } );
		// Slot 48 is set to 1 before FIRE is held for the charge.
		stage.player[48] = 1;
		stage.keyPressed( code( Canvas.FIRE ) );
		waitFor( "charging", new Condition() { public boolean holds() { return ( stage.player[4] & 0xFFFE ) == 16; } } );
		waitFor( "the charged attack", new Condition() { public boolean holds() { return ( stage.player[4] & 0xFFFE ) == 18; } } );
		stage.keyReleased( code( Canvas.FIRE ) );
		waitFor( "a shot", new Condition() { public boolean holds() { return !stage.effects.isEmpty(); } } );
		// a key held for 127 frames and more still reads as held
		stage.keyPressed( code( Canvas.LEFT ) );
		// Index 14 is the slot keyHoldTime reads for LEFT here; the count stops at 127 and stays
		// there after 300 ms more.
		waitFor( "LEFT held 127 frames", new Condition() { public boolean holds() { return GameEngineCanvas.keyHoldTime( 14 ) == 127; } } );
		Thread.sleep( 300 );
		assertEquals( 127, GameEngineCanvas.keyHoldTime( 14 ) );
		stage.keyReleased( code( Canvas.LEFT ) );
	}

	@Test
	public void monstersChaseHurtAndDie() throws Exception
	{
		newGame();
		walkTo( 21 );
		// Column 21 of node 0 exits into node 1, where the player arrives at column 2.
		waitFor( "node 1", new Condition() { public boolean holds() { return stage.currentNode == 1 && stage.fadeSprite == null && idle(); } } );
		final short[] monster = firstCreature();
		final short health = monster[42];
		// Slot 39 leaves 12 when the monster wakes; health below its slot 43 value means it
		// touched the player.
		waitFor( "the monster awake", new Condition() { public boolean holds() { return monster[39] != 12; } } );
		waitFor( "contact", new Condition() { public boolean holds() { return stage.player[42] < stage.player[43]; } } );
		pressUntil( "a hit", code( Canvas.FIRE ), new Condition() { public boolean holds() { return monster[42] < health; } } );
		assertSame( monster, stage.target );
		kill( monster );
		// Flag 5 marks the first kill's message.
		waitFor( "the first kill's message", new Condition() { public boolean holds() { return stage.nazhaOperationFlags[5] == 1 && stage.dialogSprite != null; } } );
	}

	@Test
	public void pickupsHealPowerBlinkAndVanish() throws Exception
	{
		newGame();
		Class[] types = { short[].class, int.class };
		stage.player[42] = 10;
		// spawnPickup takes an entity and a kind and places the pickup at that entity's cell; here
		// all four appear on the player and are taken.
		call( "spawnPickup", types, new Object[] { stage.player, 1 } );
		call( "spawnPickup", types, new Object[] { stage.player, 2 } );
		call( "spawnPickup", types, new Object[] { stage.player, 2 } );
		call( "spawnPickup", types, new Object[] { stage.player, 2 } );
		waitFor( "the pickups taken", new Condition() { public boolean holds() { return stage.pickups.isEmpty(); } } );
		// Health goes from the preset 10 to 30, and slot 48 to 2.
		assertEquals( 30, stage.player[42] );
		assertEquals( 2, stage.player[48] );
		short[] far = ( short[] )stage.player.clone();
		// A clone moved to column 12 spawns a pickup away from the player; its slot 34 counts
		// down, reads as blinking between 1 and 19, and the pickup leaves untaken, so health stays
		// 30.
		far[24] = 12;
		final short[] left = ( short[] )call( "spawnPickup", types, new Object[] { far, 1 } );
		waitFor( "blinking", new Condition() { public boolean holds() { return left[34] < 20 && left[34] > 0; } } );
		waitFor( "the pickup gone", new Condition() { public boolean holds() { return stage.pickups.isEmpty(); } } );
		assertEquals( 30, stage.player[42] );
	}

	@Test
	public void openExitsLeadOnAndClosedOnesAreWalls() throws Exception
	{
		newGame();
		// on the world map, room 5 slides down next to the final boss's room, then back to play
		slideRoomFiveDown();
		// the pointer followed the room to node 16; the back-to-play button is right of it, up one
		press( code( Canvas.RIGHT ) );
		pressUntil( "node 20", code( Canvas.UP ), new Condition() { public boolean holds() { return stage.playerNode == 20; } } );
		press( code( Canvas.FIRE ) );
		waitState( 2 );

		walkTo( 21 );
		waitFor( "node 1", new Condition() { public boolean holds() { return stage.currentNode == 1 && stage.fadeSprite == null && idle(); } } );
		// Node 1 is entered from its left, at column 2.
		assertEquals( 2, stage.player[24] );
		travel( 2, 0, 5 );
		// room 13 opens up, but node 2 has no node above it
		assertEquals( 6, stage.tileMap.getCell( 1, 10, 1 ) );
		assertEquals( 0, stage.tileMap.getCell( 1, 0, 10 ) );
		travel( 16, 0, 5 );
		stage.player[42] = stage.player[43];
		walkTo( 21 );
		// Walking right in node 16 shows the refusal and sets warnedTreasure; half a second after
		// it closes there is no new dialog and the node is unchanged, so the exit acts as a wall.
		waitFor( "the refusal", new Condition() { public boolean holds() { return stage.dialogSprite != null && stage.warnedTreasure; } } );
		waitNoDialog();
		Thread.sleep( 500 );
		assertNull( stage.dialogSprite );
		assertEquals( 16, stage.currentNode );
	}

	@Test
	public void trapFightWinsTheRoomsTreasure() throws Exception
	{
		newGame();
		travel( 1, 0, 5 );
		walkTo( 15 );
		waitNoDialog();
		press( code( Canvas.FIRE ) );
		// stageMode 1 is the trap arena entered by FIRE at column 15 of node 1.
		waitFor( "the arena", new Condition() { public boolean holds() { return stage.stageMode == 1 && stage.fadeSprite == null && idle(); } } );
		short[] elite = null;

		// Kills creatures in list order until the first one has kind 6 in slot 33, then kills that
		// one too.
		while ( ( elite = firstCreature() )[33] != 6 )
		{
			kill( elite );
		}

		kill( elite );

		for ( int i = 0; i < stage.pickups.size() && stage.nazhaOperationFlags[3] == 0; i++ )
		{
			short[] pickup = ( short[] )stage.pickups.elementAt( i );

			// Walks to each kind-3 pickup until flag 3 records the treasure.
			if ( pickup[33] == 3 )
			{
				walkTo( pickup[24] );
			}
		}

		waitFor( "the treasure", new Condition() { public boolean holds() { return stage.nazhaOperationFlags[3] == 1; } } );
		assertEquals( 1, stage.roomState[3] );
		// Back in the room, with stageMode 0 and no trapZone, at the column where the fight began.
		waitFor( "the room again, without its trap", new Condition() { public boolean holds() { return stage.stageMode == 0 && stage.fadeSprite == null && idle() && stage.trapZone == null; } } );
		assertEquals( 15, stage.player[24] );
	}

	@Test
	public void savePointAsksSavesAndHintsOnce() throws Exception
	{
		newGame();
		walkTo( 9 );
		waitFor( "the save point's hint", new Condition() { public boolean holds() { return stage.nazhaOperationFlags[1] == 1 && stage.dialogSprite != null; } } );
		waitNoDialog();
		press( code( Canvas.FIRE ) );
		waitFor( "the question", new Condition() { public boolean holds() { return stage.choiceOpen && stage.dialogSprite[19] != 0; } } );
		// SOFT_LEFT declines, so no save record exists; the second question is accepted with
		// SOFT_RIGHT.
		press( SOFT_LEFT );
		waitNoDialog();
		assertNull( GameUtils.loadRecord( "NAZHA2SAVE" ) );
		press( code( Canvas.FIRE ) );
		waitFor( "the question", new Condition() { public boolean holds() { return stage.choiceOpen && stage.dialogSprite[19] != 0; } } );
		press( SOFT_RIGHT );
		waitFor( "saved", new Condition() { public boolean holds() { return texts( 4 )[0].equals( stage.dialogTexts[0] ); } } );
		// The saved record is 76 bytes long, and the message shown is entry 0 of group 4.
		assertEquals( 76, GameUtils.loadRecord( "NAZHA2SAVE" ).length );
		waitNoDialog();
		walkTo( 6 );
		walkTo( 9 );
		// Leaving and coming back to column 9 raises no second hint.
		assertNull( stage.dialogSprite );
	}

	@Test
	public void loadRestoresTheSavedGame() throws Exception
	{
		chooseTitleEntry( texts( 0 )[3] );
		Thread.sleep( 500 );
		// Choosing load before any save leaves the title menu up.
		assertEquals( 1, GameEngineCanvas.state );
		newGame();
		walkTo( 9 );
		waitFor( "the save point's hint", new Condition() { public boolean holds() { return stage.nazhaOperationFlags[1] == 1; } } );
		waitNoDialog();
		press( code( Canvas.FIRE ) );
		waitFor( "the question", new Condition() { public boolean holds() { return stage.choiceOpen && stage.dialogSprite[19] != 0; } } );
		// Health 33 is set just before saving, so the loaded player can be told from a new one.
		stage.player[42] = 33;
		press( SOFT_RIGHT );
		waitNoDialog();
		quitToTitle();
		chooseTitleEntry( texts( 0 )[3] );
		waitFor( "the saved game", new Condition() { public boolean holds() { return GameEngineCanvas.state == 2 && stage.player != null && stage.player[42] == 33; } } );
		assertEquals( 9, stage.player[24] );
		assertEquals( 1, stage.nazhaOperationFlags[1] );
	}

	@Test
	public void worldMapMovesSlidesAndLeaves() throws Exception
	{
		newGame();
		slideRoomFiveDown();
		press( code( Canvas.RIGHT ) );
		pressUntil( "the reset button", code( Canvas.DOWN ), new Condition() { public boolean holds() { return stage.playerNode == 19; } } );
		press( code( Canvas.FIRE ) );
		// Node 19 resets the rooms to their first layout, emptying node 16 again.
		waitFor( "layout 0", new Condition() { public boolean holds() { return stage.rooms[16][2] == -1; } } );
		press( code( Canvas.DOWN ) );
		press( code( Canvas.DOWN ) );
		assertEquals( 21, stage.playerNode );
		press( code( Canvas.FIRE ) );
		// Node 21 runs a slide demonstration; FIRE during it sets stepIndex to -1 and leaves the
		// layout as it was.
		waitFor( "a slide of the demonstration", new Condition() { public boolean holds() { return stage.stepIndex > 12; } } );
		press( code( Canvas.FIRE ) );
		waitFor( "the demonstration's end", new Condition() { public boolean holds() { return stage.stepIndex == -1; } } );
		assertEquals( -1, stage.rooms[16][2] );
		press( code( Canvas.UP ) );
		press( code( Canvas.UP ) );
		press( code( Canvas.UP ) );
		// Three UP presses go from node 21 to 18, the leave button, which returns to play in node
		// 1.
		assertEquals( 18, stage.playerNode );
		press( code( Canvas.FIRE ) );
		waitFor( "node 1", new Condition() { public boolean holds() { return stage.currentNode == 1 && GameEngineCanvas.state == 2 && stage.fadeSprite == null && idle(); } } );
	}

	@Test
	public void pausePopupResumesHelpsSwitchesSoundAndQuits() throws Exception
	{
		newGame();
		openPause();
		choosePopupEntry( 0 );
		waitState( 2 );
		openPause();
		// SOFT_LEFT also closes the pause popup.
		press( SOFT_LEFT );
		waitState( 2 );
		openPause();
		choosePopupEntry( 1 );
		waitState( 4 );
		// SOFT_RIGHT in the help page returns to the popup, not to play.
		press( SOFT_RIGHT );
		waitState( 5 );
		choosePopupEntry( 2 );
		waitFor( "sound popup", new Condition() { public boolean holds() { return stage.pendingScene[17] == 2; } } );
		// DOWN then FIRE in the sound popup turns sound off and goes back to the pause popup.
		press( code( Canvas.DOWN ) );
		press( code( Canvas.FIRE ) );
		waitFor( "pause popup", new Condition() { public boolean holds() { return stage.pendingScene[17] == 0; } } );
		assertFalse( stage.isSoundEnabled() );
		quitToTitle();
	}

	@Test
	public void treasureCounterShowsAndMutes() throws Exception
	{
		newGame();
		press( SOFT_LEFT );
		// the counter is set before the sound goes off, and cleared before it comes back
		waitFor( "the counter, muted", new Condition() { public boolean holds() { return stage.counterSprite != null && !stage.isSoundEnabled(); } } );
		// Entry 0 of group 5 holds the counter's text, compared to a literal ending in 0/15.
		assertEquals( "\u5b9d\u7269\uff1a0/15", texts( 5 )[0] );
		press( SOFT_LEFT );
		waitFor( "no counter, the sound back", new Condition() { public boolean holds() { return stage.counterSprite == null && stage.isSoundEnabled(); } } );
	}

	@Test
	public void keyOneAsksBackToTheStartAndStarShowsTheMap() throws Exception
	{
		// a '*' on the title is released there and leaves the map closed in play
		press( '*' );
		newGame();
		press( '1' );
		assertNull( stage.dialogSprite );
		// Key 1 in the start node asks nothing, and the map of rooms stays closed after the
		// title's '*'.
		assertFalse( stage.showRooms );
		press( '*' );
		// '*' toggles showRooms in play.
		assertTrue( stage.showRooms );
		press( '*' );
		assertFalse( stage.showRooms );
		travel( 1, 0, 5 );
		press( '1' );
		// In node 1 key 1 opens the question, and SOFT_RIGHT takes the player back to node 0.
		waitFor( "the question", new Condition() { public boolean holds() { return stage.promptOpen && stage.dialogSprite[19] != 0; } } );
		press( SOFT_RIGHT );
		waitFor( "the start room", new Condition() { public boolean holds() { return stage.currentNode == 0 && stage.fadeSprite == null && idle(); } } );
	}

	@Test
	public void continueResumesTheGameInProgress() throws Exception
	{
		newGame();
		walkTo( 6 );
		short[] player = stage.player;
		quitToTitle();
		// Right after quitting, the title menu lacks entry 2; after a visit to help it is the
		// first item.
		assertFalse( ( ( java.util.Vector )field( "menuItems" ) ).contains( texts( 0 )[2] ) );
		chooseTitleEntry( texts( 0 )[6] );
		waitState( 4 );
		press( SOFT_RIGHT );
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
		assertEquals( texts( 0 )[2], ( ( java.util.Vector )field( "menuItems" ) ).elementAt( 0 ) );
		chooseTitleEntry( texts( 0 )[2] );
		waitState( 2 );
		// The same player array comes back, at column 6 where he was left.
		assertSame( player, stage.player );
		assertEquals( 6, stage.player[24] );
	}

	@Test
	public void deathShowsGameOverThenTheTitle() throws Exception
	{
		newGame();
		travel( 1, 0, 5 );
		// With health 1 in node 1, the wait relies on the game reaching game over, then the title,
		// with resumed false.
		stage.player[42] = 1;
		waitFor( "game over", new Condition() { public boolean holds() { return stage.gameOverSprite != null; } } );
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
		assertFalse( stage.resumed );
	}

	@Test
	public void finalBossDeathShowsTheEnding() throws Exception
	{
		newGame();
		travel( 17, 0, 5 );
		short[] boss = firstCreature();
		// The creature of node 17 has kind 22 in slot 33; walking to column 10 makes it add
		// effects.
		assertEquals( 22, boss[33] );
		walkTo( 10 );
		waitFor( "the boss's rain", new Condition() { public boolean holds() { return !stage.effects.isEmpty(); } } );
		// Health 1 lets a single hit end it; state 6 shows the ending before the title returns.
		boss[42] = 1;
		kill( boss );
		waitState( 6 );
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
	}

	@Test
	public void exitEntrySavesSettingsAndEndsTheMidlet() throws Exception
	{
		chooseTitleEntry( texts( 0 )[4] );
		chooseTitleEntry( texts( 0 )[9] );
		// destroyed is set by the harness's emulator proxy instead of ending the JVM; the settings
		// with sound off are stored by then.
		waitFor( "the MIDlet's end", new Condition() { public boolean holds() { return destroyed; } } );
		assertEquals( "[0]=0", GameUtils.loadGameProps() );
	}

	@Test
	public void suspendDuringPlayShowsTheCounter() throws Exception
	{
		newGame();
		// Suspending and resuming during play brings up the counter and leaves sound off.
		stage.hideNotify();
		stage.showNotify();
		assertNotNull( stage.counterSprite );
		assertFalse( stage.isSoundEnabled() );
	}
}
