package cylalio.mobile.moto.v3;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * One Runnable body serves three threads (game loop, logo loader, frame counter); run() picks its
 * branch by comparing the current thread to the fields.
 */
public abstract class GameEngineCanvas extends GameCanvas implements Runnable {
	// thread
	private Thread moto_gameThreadObject;
	private Thread moto_loadThreadObject;
	private Thread moto_counterThreadObject;
	private int moto_refreshTime = 200; // time between each frame (in ms)
	public int moto_gameThreadState_run = 0;
	public int moto_gameThreadState_load = 0;
	public int moto_gameThreadState_counter = 0;

	// logo
	private static boolean logosLoaded = false;
	private static boolean canvasReady = false;
	private static boolean logoReady = false;
	private static boolean noLogo = false;
	private static boolean isPaused = false;
	private Image logoImage;
	private int logoBackgroundColor = -1;
	private int logoLoadedCount;
	private static Vector logoImageVector;
	
	// the screen the game is on; -1 until the title first opens
	public static int state = -1;

	// keys
	public static int moto_sysKey = -1;
	public static int moto_thread_action = 0;
	public static long moto_frameCounter = 0;

	// key state array
	static byte[] moto_keyStates = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private MIDlet midlet;

	/**
	 * Key slots: 0-9 digits, 10 '#', 11 '*', 12-16 up/down/left/right/fire, 17-18 soft keys. A
	 * pressed key is 1 and counts up each frame while held, up to 127. A release at 1 goes to -2
	 * and decays to 0, so a tap shorter than a frame stays visible for two frames.
	 */
	final protected static byte IS_RELEASED = 0;
	final protected static byte IS_PRESSED = 1;
	final protected static byte IS_RELEASING = -2;

	// digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down
	static byte[] g_nokiaKeyMapping = new byte[] {
		-1,
		-1,
		GameEngineCanvas.KEY_UP,
		-1,
		GameEngineCanvas.KEY_LEFT,
		GameEngineCanvas.KEY_FIRE,
		GameEngineCanvas.KEY_RIGHT,
		-1,
		GameEngineCanvas.KEY_DOWN,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1
	};

	private long logoCounter;
	private int logoCounterProgress;
	private static boolean isFirstShow;

	public abstract void onIntroDone();
	public abstract void onResume();
	public abstract void update();
	public abstract void renderGame(Graphics g);
	public abstract void renderScreen(Graphics g);
	public abstract void tick();

	/**
	 * GameEngineCanvas
	 * 
	 * @param midlet
	 *            the owning MIDlet
	 */
	public GameEngineCanvas(MIDlet midlet) {
		// false keeps key events flowing to keyPressed/keyReleased.
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);

		// initialize variables
		isFirstShow = true;
		// These flags are static and outlive an instance, so each new canvas resets them.
		logosLoaded = false;
		canvasReady = false;
		logoReady = false;
		noLogo = false;
		isPaused = false;
		moto_sysKey = -1;
		state = -1;
	}

	/**
	 * isFirstShow makes the game loop stop the players and destroy the MIDlet after its next
	 * sleep.
	 */
	final public void quit() {
		isFirstShow = true;
		saveBeforeQuit();
	}

	/**
	 * Draws through paint() and blocks until painting ends, not through GameCanvas's off-screen
	 * buffer.
	 */
	final public void flushGraphics() {
		repaint();
		serviceRepaints();
	}

	final public void setFrameInterval(int refreshTime) {
		moto_refreshTime = refreshTime;
	}

	final public void setLoading(boolean suspended) {
		if (isPaused != suspended) {
			isPaused = suspended;
			flushGraphics();
		}
	}

	private void saveBeforeQuit() {
		update();
	}

	final public void paint(Graphics g) {
		if (!logoReady) {
			drawLogo(g);
		} else if (isPaused || !logosLoaded) {
			renderScreen(g);
		} else {
			renderGame(g);
		}
	}

	final public void showNotify() {
		setFullScreenMode(true);

		// check first launch
		if (isFirstShow) {
			isFirstShow = false;

			logoImageVector = new Vector();

			// request load
			moto_loadThreadObject = new Thread(this);
			logoReady = false;
			noLogo = false;
			logoCounter = 10000000L; // delays the first logo until the loader starts
			moto_loadThreadObject.start();
		} else {
			// Cleared so keys held while hidden do not stay pressed.
			onResume();
			moto_clearKeyStates();
		}

		// New threads each show; older ones end on their own once hideNotify has replaced their
		// fields, as their loops compare against them.
		moto_counterThreadObject = new Thread(this);
		moto_counterThreadObject.start();

		// run thread
		moto_gameThreadObject = new Thread(this);
		moto_gameThreadObject.start();
	}

	final public void hideNotify() {
		// stop music when suspended; a playing effect starts again on the first frame once shown
		mSoundChanged |= mPlayerSnd != null && mPlayerSnd.getState() == Player.STARTED;
		moto_stopPlayerSave(mPlayerSnd);
		moto_stopPlayer(mPlayerMusic);

		// release thread ready to reconstruct it on showNotify
		moto_gameThreadObject = null;
		moto_counterThreadObject = null;
	}

	public static void setStarted() {
		canvasReady = true; // start app
	}

	/**
	 * run
	 * 
	 * Body of the game, logo loading and frame counter threads.
	 * 
	 */
	final public void run() {
		moto_thread_action++;
		Thread currentThread = Thread.currentThread();
		if (currentThread == moto_gameThreadObject) {
			moto_gameThreadState_run++;

			long endTime = System.currentTimeMillis();

			// as long as the program is running...
			while (currentThread == moto_gameThreadObject) {
				// The deadline is taken before the frame's work, so work time counts toward the
				// interval. With 200 ms and a 150 ms tick it sleeps 50 ms, and never less than 25
				// ms.
				endTime = System.currentTimeMillis() + moto_refreshTime;

				// advance the logos or the game once started
				if (canvasReady) {
					if (!logoReady) {
						// logoCounter is in frame-counter ticks of about 100 ms, so 10 shows each
						// logo for about a second.
						if (logoCounter <= moto_frameCounter)
							loadNextLogo(10);
					} else if (logosLoaded) {
						tick();
						flushGraphics();
						updateMusic();
					}
				}
				decayKeyStates();

				// sleep for a while
				long sleepTime = endTime - System.currentTimeMillis();
				try {
					if (sleepTime <= 25)
						Thread.sleep(25);
					else
						Thread.sleep(sleepTime);
				} catch (Exception x) {
				}

				if (isFirstShow) {
					moto_stopPlayer(mPlayerMusic);
					moto_stopPlayer(mPlayerSnd);
					midlet.notifyDestroyed();
				}
			}
			moto_gameThreadState_run--;
		} else if (currentThread == moto_loadThreadObject) {
			// The loader runs once and never reads its field again.
			moto_loadThreadObject = null;
			moto_gameThreadState_load++;
			int i = 1;
			try {
				logoCounter = 0;
				// loads logos until the next one is missing
				while (true) {
					// Loads /png/logo-1.png, logo-2.png, ... until the first missing index throws;
					// that exception is the normal end of loading.
					Image image = Image.createImage("/png/logo-" + i + ".png");
					logoImageVector.addElement(image);
					++i;
				}
			} catch (Exception ex) {
				// onIntroDone runs before logosLoaded is set, so tick() cannot run until it
				// returns.
				noLogo = true;
				onIntroDone();
				logosLoaded = true;
				moto_gameThreadState_load--;
			}
		} else if (currentThread == moto_counterThreadObject) {
			moto_gameThreadState_counter++;
			// This thread advances moto_frameCounter about every 100 ms. It also repaints during
			// pause and the logo phase, when the game loop does not flush.
			while (currentThread == moto_counterThreadObject) {
				// try to repaint the screen
				long endTime = System.currentTimeMillis() + 100;

				// sleep for a while
				long sleepTime = endTime - System.currentTimeMillis();
				try {
					if (sleepTime <= 25)
						Thread.sleep(25);
					else
						Thread.sleep(sleepTime);
				} catch (Exception x) {
				}
				moto_frameCounter++;

				if (isPaused || !logoReady) {
					flushGraphics();
				}
			}
			moto_gameThreadState_counter--;
		}

		moto_thread_action--;
	}

	public final void release() {
		isFirstShow = true;
		saveBeforeQuit();
	}

	private int numKeyMode = 0;

	// key state indices
	protected final static int KEY_UP = 12;
	protected final static int KEY_DOWN = 13;
	protected final static int KEY_LEFT = 14;
	protected final static int KEY_RIGHT = 15;
	protected final static int KEY_FIRE = 16;
	protected final static int KEY_POUND = 10;
	protected final static int KEY_STAR = 11;
	protected final static int KEY_LEFTSOFT = 17;
	protected final static int KEY_RIGHTSOFT = 18;

	public final void setKeypadMode(int mode) {
		numKeyMode = mode;
	}

	final private static void moto_setStateUpKey(int key) {
		// Only a press not yet decayed (value 1) is kept visible; a key held longer is released at
		// once.
		if (moto_keyStates[key] > IS_RELEASED && moto_keyStates[key] < 2) {
			moto_keyStates[key] = IS_RELEASING;
		} else {
			moto_keyStates[key] = IS_RELEASED;
		}
		return;
	}

	final private static void moto_setStateDownKey(int key) {
		moto_keyStates[key] = IS_PRESSED;
	}

	final private static void decayKeyStates() {
		for (int key = 0; key < moto_keyStates.length; key++) {
			// A held key stops at 127, so it never wraps round to released.
			if (moto_keyStates[key] == IS_RELEASED || moto_keyStates[key] == Byte.MAX_VALUE)
				continue;
			moto_keyStates[key]++;
		}
	}

	/**
	 * Reports whether any slot was non-zero and clears all of them.
	 */
	final public static boolean anyKeyPressed() {
		boolean any = false;
		for (int key = 0; key < moto_keyStates.length; key++) {
			any |= moto_keyStates[key] != IS_RELEASED;
			moto_keyStates[key] = IS_RELEASED;
		}
		return any;
	}

	final public static int keyHoldTime(int key) {
		return moto_keyStates[key];
	}

	/**
	 * One-shot read: a set key reports true once, then is cleared.
	 */
	final public static boolean isKeyPressed(int key) {
		if (moto_keyStates[key] != IS_RELEASED) {
			moto_keyStates[key] = IS_RELEASED;
			return true;
		}
		return false;
	}

	final public static void moto_clearKeyStates() {
		for (int i = 0; i < moto_keyStates.length; i++) {
			moto_keyStates[i] = IS_RELEASED;
		}
	}

	final public void keyPressed(int keyCode) {
		int keys = 0;
		try {
			// An invalid key code leaves keys at 0.
			keys = getGameAction(keyCode);
		} catch (Exception x) {
		}

		if (keyCode == -21 || keyCode == 21) {
			moto_setStateDownKey(KEY_LEFTSOFT);
			return;
		}

		if (keyCode == -22 || keyCode == 22) {
			moto_setStateDownKey(KEY_RIGHTSOFT);
			return;
		}

		// '0'..'9' map to slots 0-9. In mode 0 the digits 2, 4, 5, 6, 8 go to direction slots
		// instead, e.g. '4' goes to slot 14.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			int number = keyCode - Canvas.KEY_NUM0;

			if (numKeyMode == 0) {
				byte mappedKey = g_nokiaKeyMapping[number];
				if (mappedKey != -1) {
					moto_setStateDownKey(mappedKey);
					return;
				}
			}
			moto_setStateDownKey(number);
			return;
		} else {

			if (keys == Canvas.UP) {
				moto_setStateDownKey(KEY_UP);
			} else if (keys == Canvas.DOWN) {
				moto_setStateDownKey(KEY_DOWN);
			}

			if (keys == Canvas.LEFT) {
				moto_setStateDownKey(KEY_LEFT);
				return;
			}
			if (keys == Canvas.RIGHT) {
				moto_setStateDownKey(KEY_RIGHT);
				return;
			}
			if (keys == Canvas.FIRE) {
				moto_setStateDownKey(KEY_FIRE);
				return;
			}
			if (keyCode == '*') {
				moto_setStateDownKey(KEY_STAR);
				return;
			}
			if (keyCode == '#') {
				moto_setStateDownKey(KEY_POUND);
				return;
			}
		}
	}

	final public void keyReleased(int keyCode) {
		int keys = 0;
		try {
			keys = getGameAction(keyCode);
		} catch (Exception x) {
		}

		if (keyCode == -21 || keyCode == 21) {
			moto_setStateUpKey(KEY_LEFTSOFT);
			return;
		}

		if (keyCode == -22 || keyCode == 22) {
			moto_setStateUpKey(KEY_RIGHTSOFT);
			return;
		}

		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			int number = keyCode - Canvas.KEY_NUM0;

			if (numKeyMode == 0) {
				byte mappedKey = g_nokiaKeyMapping[number];
				if (mappedKey != -1) {
					moto_setStateUpKey(mappedKey);
					return;
				}
			}
			moto_setStateUpKey(number);
		} else {

			if (keys == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				moto_setStateUpKey(KEY_UP);
			}

			else if (keys == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				moto_setStateUpKey(KEY_DOWN);
			}

			if (keys == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				moto_setStateUpKey(KEY_LEFT);
				return;
			}

			if (keys == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				moto_setStateUpKey(KEY_RIGHT);
				return;
			}

			if (keys == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				moto_setStateUpKey(KEY_FIRE);
				return;
			}

			if (keyCode == '*') {
				moto_setStateUpKey(KEY_STAR);
				return;
			}
			if (keyCode == '#') {
				moto_setStateUpKey(KEY_POUND);
				return;
			}
		}
	}

	public abstract int getLogoColor();

	/**
	 * Shows the next queued logo for the given counter ticks. If the queue is empty and loading
	 * is over, the logo phase ends. If it is empty while loading continues, logoCounter stays 0
	 * and the next frame retries.
	 */
	private boolean loadNextLogo(int ticks) {
		logoCounter = 0;
		boolean added = false;
		if (logoImageVector.size() > 0) {
			logoBackgroundColor = getLogoColor();
			logoImage = (Image) logoImageVector.firstElement();
			logoImageVector.removeElement(logoImage);
			flushGraphics();

			logoCounter = moto_frameCounter + ticks;
			logoLoadedCount++;
			added = true;
		} else if (noLogo) {
			logoImage = null;
			logoReady = true;
			logoLoadedCount = 0;
			flushGraphics();
		}
		return added;
	}

	final public void setLoadProgress(int progress) {
		logoCounterProgress = progress;
		flushGraphics();
	}

	private void drawLogo(Graphics g) {
		if (logoImage != null) {
			g.setColor(logoBackgroundColor);
			// Fixed 176x204 layout with the logo centred at (88,102).
			g.setClip(0, 0, 176, 204);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			renderScreen(g);
		}
		if (logoCounterProgress > 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 199, 176, 5);
			g.setColor(0xff0000);
			// Progress 50 gives 176*50/100-2 = 86 px of red inside the white strip.
			g.fillRect(1, 200, 176 * logoCounterProgress / 100 - 2, 3);
		}
	}

	private Vector mPlayers = null;
	private Vector mActivePlayers = null;

	/**
	 * Player index equals soundFiles index. A failed creation stores null to keep the indices
	 * aligned, and that id is then silently skipped by moto_startPlayer.
	 */
	final public void loadMidi(String[] soundFiles) {

		mPlayers = new Vector();
		mActivePlayers = new Vector();

		Player p;

		for (int i = 0; i < soundFiles.length; ++i) {
			p = null;
			try {
				p = Manager.createPlayer(
						getClass().getResourceAsStream(
								soundFiles[i] + ".mid"),
						"audio/midi");
			} catch (Exception ex) {
			}
			mPlayers.addElement(p);
		}
	}

	private int mRequestedTrack = -1; // request track to be played (-1 if no request)
	private Player mPlayerMusic = null; // current music player

	private Player mPlayerSnd = null; // current effect player (looping)
	private int mSndLastId = -1;
	private boolean mSoundChanged = false;

	/**
	 * Runs on the game thread each frame. Order: a pending music request first, then waiting while
	 * music plays, then the looping effect.
	 */
	final private void updateMusic() {

		// verify is sound enable
		if (!isSoundEnabled())
			return;

		// is music request ?
		if (mRequestedTrack != -1) {

			// stop all old music
			moto_stopPlayer(mPlayerMusic);
			moto_stopPlayer(mPlayerSnd);

			// start new music
			mPlayerMusic = (Player) mPlayers.elementAt(mRequestedTrack);
			// Music plays once; its end clears mPlayerMusic below so the effect can resume.
			moto_startPlayer(mPlayerMusic, 1, true);

			mRequestedTrack = -1;
			return;
		}

		// a music is already playing
		if (mPlayerMusic != null) {
			// music is stop
			int s = mPlayerMusic.getState();
			if (s != Player.STARTED)
				mPlayerMusic = null;

			return;
		}

		if (mPlayerSnd != null) {

			// restart the effect if it changed or is no longer playing
			int state = mPlayerSnd.getState();
			if (mSoundChanged || (state != Player.STARTED && state != Player.PREFETCHED)) {
				moto_startPlayer(mPlayerSnd, -1, false);
				mSoundChanged = false;
			}
		}
	}

	/**
	 * Select a sound effect to be started by the game loop. The sound
	 * overrides the existing one.
	 * 
	 * @param currentSound
	 *            sound id to play
	 */
	public final void playSound(int currentSound) {

		// The same id is ignored, so calling this every frame does not restart the effect;
		// playback starts in updateMusic.
		if (mSndLastId != currentSound) {
			stopEffect();
			mSndLastId = currentSound;
			mPlayerSnd = (Player) mPlayers.elementAt(mSndLastId);

			mSoundChanged = true;
		}
	}

	/**
	 * Stop the current effect.
	 */
	public final void stopEffect() {
		mSndLastId = -1;

		if (mPlayerSnd != null) {
			moto_stopPlayer(mPlayerSnd);
			mPlayerSnd = null;
		}
	}

	/**
	 * Request a music to be played by the game loop.
	 * 
	 * @param id
	 *            music id (specified in loadMidi())
	 */
	public final void playMusic(int id) {
		// id indexes the players from loadMidi; the next frame stops music and effect before
		// starting it.
		mRequestedTrack = id;
	}

	/**
	 * Stop a player, ignoring errors.
	 * 
	 * @param p
	 *            the player to stop
	 */
	static private void moto_stopPlayer(Player p) {
		try {
			if (p != null) {

				p.stop();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stop a player, ignoring errors.
	 * 
	 * @param p
	 *            the player to stop
	 */
	static private void moto_stopPlayerSave(Player p) {
		try {
			if (p != null) {

				p.stop();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Start a player with optional stopping music (track) and sound and with
	 * optional loops setting
	 * 
	 * @param p
	 *            the player to start
	 * @param loops
	 *            the loop value (0 or negative value is consider as infinite
	 *            looping)
	 * @param replaceMusic
	 *            should replace (stop) the current playing music and sound
	 */
	private void moto_startPlayer(Player p, int loops, boolean replaceMusic) {

		// reject null player and disable sound
		if (p == null || !isSoundEnabled())
			return;

		// need replace music ?
		if (replaceMusic) {
			moto_stopPlayer(mPlayerMusic);

			moto_stopPlayerSave(mPlayerSnd);
		}

		try {
			// Before a new player starts, one active player is stopped and deallocated: the last
			// one not started, else the last. At most one player stays active.
			boolean pNonFound = mActivePlayers.indexOf(p) == -1;

			// remove a player if needed
			if (pNonFound && mActivePlayers.size() >= 1) {

				int removeId = mActivePlayers.size() - 1;
				for (int i = mActivePlayers.size() - 1; i >= 0; --i) {
					Player z = (Player) mActivePlayers.elementAt(i);
					if (z.getState() != Player.STARTED) {

						removeId = i;
						break;
					}
				}

				Player r = (Player) mActivePlayers.elementAt(removeId);
				r.stop();
				r.deallocate();
				mActivePlayers.removeElementAt(removeId);
			}

			// set volume & start player
			applyVolume(p);
			// Zero or negative loops become -1, which loops forever.
			if (loops <= 0)
				loops = -1;
			p.setLoopCount(loops);
			p.start();

			// add player if needed
			if (pNonFound)
				mActivePlayers.addElement(p);
		} catch (Exception ex) {
		}
	}

	// volume level (-1: keep system volume)
	private int volumeLevel = -1; 

	/**
	 * Apply the current volume level to the specified player while a music
	 * is set
	 */
	private void applyVolume(Player player) {

		// Volume is applied only while a music player is set; -1 keeps the system volume.
		if (mPlayerMusic != null) {
			try {
				VolumeControl vc = (VolumeControl) player
						.getControl("VolumeControl");
				if (vc != null && volumeLevel != -1)
					vc.setLevel(volumeLevel);
			} catch (Exception exception) {
			}
		}
	}

	// music enable attribut
	private boolean soundEnabled = true;

	final public boolean isSoundEnabled() {
		return soundEnabled;
	}

	final public void setSoundEnabled(boolean on) {
		soundEnabled = on;
		if (!soundEnabled) {
			moto_stopPlayer(mPlayerMusic);

			moto_stopPlayer(mPlayerSnd);
		} else {
			// Forces the current effect to restart on the next frame.
			mSoundChanged = true;
		}
	}

	/**
	 * Custom method to draw image frames
	 */
	public static void drawImageRegion(Graphics g, Image image, int x_dest,
			int y_dest, int x_src, int y_src, int width, int height,
			int transform) {
		// use Graphics.drawRegion :
		g.drawRegion(image, x_src, y_src, width, height, transform, x_dest,
				y_dest, Graphics.LEFT | Graphics.TOP);
	}

}
