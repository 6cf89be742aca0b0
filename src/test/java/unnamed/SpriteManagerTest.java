/*
 * Checks SpriteManager's play modes on the fade anim loaded from the shipped game.jAni. The fourth
 * argument of createSprite selects the mode: 1 plays once forward, -1 once backward, 2 loops and 0
 * holds. paint calls paintSprite with no Graphics n times and returns sprite[8], the frame being
 * shown. Slot 11 counts the ticks within the current frame.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The play modes on the shipped fade (anim 20: two frames of two ticks), painted without a screen. */
public class SpriteManagerTest
{
	SpriteManager sprites;

	@Before
	public void load()
	{
		sprites = new SpriteManager( null );
		sprites.loadAnimations( "/res/game.jAni" );
	}

	@After
	public void clear()
	{
		// paintOnly is static, so it is reset after each test to keep it from carrying over into
		// the next one.
		SpriteManager.paintOnly = false;
	}

	// Paints n times and returns the frame shown after, within the action.
	int paint( short[] sprite, int n )
	{
		for ( int i = 0; i < n; i++ )
		{
			sprites.paintSprite( null, sprite );
		}

		return sprite[8];
	}

	@Test
	public void onceForwardIsDoneAfterTheLastFrameHasShownItsTime()
	{
		short[] fade = sprites.createSprite( 0, 0, 20, 0, 1, 0, -1, 0 );
		assertEquals( 1, fade[6] );
		// After one tick, frame 0 has shown one tick. The second tick moves to frame 1 and resets
		// slot 11 to 0.
		assertEquals( 0, paint( fade, 1 ) );
		assertEquals( 1, fade[11] );
		assertEquals( 1, paint( fade, 1 ) );
		assertEquals( 0, fade[11] );
		paint( fade, 1 );
		assertFalse( SpriteManager.isActionDone( fade ) );
		// The fourth tick completes frame 1's two ticks, and only then is the action done.
		assertEquals( 1, paint( fade, 1 ) );
		assertTrue( SpriteManager.isActionDone( fade ) );
	}

	@Test
	public void onceBackwardStartsAtTheLastFrame()
	{
		short[] fade = sprites.createSprite( 0, 0, 20, 0, -1, 0, -1, 0 );
		assertEquals( 1, fade[8] );
		// Slot 7 starts one past the forward sprite's, which matches the start at the second
		// frame.
		assertEquals( sprites.createSprite( 0, 0, 20, 0, 1, 0, -1, 0 )[7] + 1, fade[7] );
		assertEquals( 0, paint( fade, 2 ) );
		paint( fade, 2 );
		assertTrue( SpriteManager.isActionDone( fade ) );
	}

	@Test
	public void loopAndHoldAreNeverDone()
	{
		short[] loop = sprites.createSprite( 0, 0, 20, 0, 2, 0, -1, 0 );
		short[] hold = sprites.createSprite( 0, 0, 20, 0, 0, 0, -1, 0 );
		// Loop goes from frame 0 to 1 after two ticks and wraps back to 0 after four. Hold stays
		// at frame 0.
		assertEquals( 1, paint( loop, 2 ) );
		assertEquals( 0, paint( loop, 2 ) );
		assertEquals( 0, paint( hold, 9 ) );
		assertFalse( SpriteManager.isActionDone( loop ) );
		assertFalse( SpriteManager.isActionDone( hold ) );
	}

	@Test
	public void paintOnlyDrawsWithoutAdvancing()
	{
		short[] fade = sprites.createSprite( 0, 0, 20, 0, 1, 0, -1, 0 );
		SpriteManager.paintOnly = true;
		paint( fade, 5 );
		assertEquals( 0, fade[11] );
		assertEquals( 0, fade[8] );
	}

	@Test
	public void setActionRestartsTheSprite()
	{
		short[] fade = sprites.createSprite( 0, 0, 20, 0, 1, 0, -1, 0 );
		paint( fade, 4 );
		// Setting the same action in mode -1 after it is done starts it again at the last frame
		// with no ticks shown.
		sprites.setAction( fade, 0, -1, 0, -1, 0 );
		assertFalse( SpriteManager.isActionDone( fade ) );
		assertEquals( 1, fade[8] );
		assertEquals( 0, fade[11] );
	}
}
