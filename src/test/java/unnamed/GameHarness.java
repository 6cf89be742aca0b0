package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import cylalio.mobile.moto.v3.GameEngineCanvas;

/**
 * Starts unnamed.GameMidlet in MicroEmulator (headless, record stores in memory, the stubs/
 * handset profile) and plays it through the canvas's own key handlers.
 */
public abstract class GameHarness
{
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;
	static final long WAIT = 20000;

	NaZhaStage stage;
	volatile boolean destroyed;

	@Before
	public void startMidlet() throws Exception
	{
		// key slots are static: none pressed in an earlier test may reach this MIDlet
		GameEngineCanvas.moto_clearKeyStates();
		Headless.main( new String[] { "--device", "org/microemu/device/default/moto.xml", "--appclassloader", "system", "unnamed.GameMidlet" } );
		// the MIDlet's end is recorded, rather than ending the test JVM
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		destroyed = false;
		MIDletBridge.setMicroEmulator( ( MicroEmulator )Proxy.newProxyInstance( MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
			public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
			{
				if ( method.getName().equals( "notifyDestroyed" ) )
				{
					destroyed = true;

					return null;
				}

				return method.invoke( emulator, args );
			}
		} ) );
		stage = ( ( GameMidlet )MIDletBridge.getCurrentMIDlet() ).canvas;
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
	}

	@After
	public void stopMidlet() throws Exception
	{
		Field loop = GameEngineCanvas.class.getDeclaredField( "moto_gameThreadObject" );
		loop.setAccessible( true );
		Thread thread = ( Thread )loop.get( stage );
		// ends the canvas's threads, so that the next MIDlet of this JVM runs alone; the settings
		// are static, and the next start destroys this MIDlet, which saves them. The game loop's
		// last frame is waited for: a loop that outlives the next start sees the static
		// isFirstShow that start sets, and its notifyDestroyed brings up the emulator's launcher.
		stage.hideNotify();

		if ( thread != null )
		{
			thread.join( WAIT );
		}

		NaZhaStage.saveData = null;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	void waitFor( String what, Condition condition ) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;

		while ( !condition.holds() )
		{
			if ( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "timed out waiting for " + what + " (state " + GameEngineCanvas.state + ")" );
			}

			Thread.sleep( 20 );
		}
	}

	void waitState( final int state ) throws Exception
	{
		waitFor( "state " + state, new Condition() { public boolean holds() { return GameEngineCanvas.state == state; } } );
	}

	// True once no loading screen is up.
	boolean idle()
	{
		try
		{
			return ( ( Long )field( "waitUntil" ) ).longValue() == 0L;
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	boolean titleReady() throws Exception
	{
		return idle() && GameEngineCanvas.state == 1 && ( ( Integer )field( "menuState" ) ).intValue() == 1;
	}

	int code( int gameAction )
	{
		return stage.getKeyCode( gameAction );
	}

	// Presses and releases a key, holding it for about two ticks.
	void press( int keyCode ) throws Exception
	{
		hold( keyCode, 220 );
	}

	void hold( int keyCode, long millis ) throws Exception
	{
		stage.keyPressed( keyCode );
		Thread.sleep( millis );
		stage.keyReleased( keyCode );
		Thread.sleep( 150 );
	}

	void pressUntil( String what, int keyCode, Condition condition ) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;

		while ( !condition.holds() )
		{
			if ( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "timed out pressing for " + what );
			}

			press( keyCode );
		}
	}

	// Moves the title's cursor to the entry and chooses it.
	void chooseTitleEntry( final String label ) throws Exception
	{
		waitFor( "title menu", new Condition() { public boolean holds() throws Exception { return titleReady(); } } );
		pressUntil( label, code( Canvas.DOWN ), new Condition() { public boolean holds() throws Exception { return label.equals( selectedEntry() ); } } );
		press( code( Canvas.FIRE ) );
	}

	String selectedEntry() throws Exception
	{
		return ( String )( ( java.util.Vector )field( "menuItems" ) ).elementAt( ( ( Integer )field( "menuIndex" ) ).intValue() );
	}

	void newGame() throws Exception
	{
		chooseTitleEntry( stage.spriteManager.texts[0][1] );
		waitFor( "the start room", new Condition() { public boolean holds() { return GameEngineCanvas.state == 2 && stage.player != null && stage.fadeSprite == null && idle(); } } );
	}

	// Walks the player until his cell column is x, or times out.
	void walkTo( final int x ) throws Exception
	{
		int key = code( stage.player[24] < x ? Canvas.RIGHT : Canvas.LEFT );
		stage.keyPressed( key );

		try
		{
			waitFor( "column " + x, new Condition() { public boolean holds() { return stage.player[24] == x; } } );
		}
		finally
		{
			stage.keyReleased( key );
		}
	}

	// Closes any message box the game shows, by waiting for it to go.
	void waitNoDialog() throws Exception
	{
		waitFor( "no dialog", new Condition() { public boolean holds() { return stage.dialogSprite == null && stage.fadeSprite == null; } } );
	}

	Object call( String name, Class[] types, Object[] args ) throws Exception
	{
		Method m = NaZhaStage.class.getDeclaredMethod( name, types );
		m.setAccessible( true );

		return m.invoke( stage, args );
	}

	Object field( String name ) throws Exception
	{
		Field f = NaZhaStage.class.getDeclaredField( name );
		f.setAccessible( true );

		return f.get( stage );
	}

	// Paints the current screen into an image and returns the colour at (x, y).
	int pixel( int x, int y )
	{
		Image image = Image.createImage( 176, 204 );
		SpriteManager.paintOnly = true;
		stage.paint( image.getGraphics() );
		SpriteManager.paintOnly = false;
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );

		return rgb[0] & 0xFFFFFF;
	}
}
