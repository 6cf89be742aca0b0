/*
 * Runs a side-scrolling action game whose rooms sit on a sliding-tile world map. tick and
 * renderGame dispatch on GameEngineCanvas.state to the title menu, the stage, the world map, a
 * scrolling text menu, stacked popups and the ending. Each creature, pickup, projectile and shot
 * emitter is a short[] record in the entities Vector, linked into two sorted lists through index
 * slots: by bottom y for painting and by x for hit checks. rooms maps each roomGraph node to a
 * room id, and an exit opens only when both neighbouring rooms have matching openings. Progress,
 * room layout, health and power go to the NAZHA2SAVE record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.midp20.TileMap;
import cylalio.mobile.GameUtils;
import cylalio.mobile.moto.v3.GameEngineCanvas;

/**
 * Entity records share slot meanings: 1 and 2 pixel x and bottom y, 4 current action (its low bit
 * is the facing), 24 to 27 cell x, cell y and the two sub-cell offsets, 28 to 31 list links, 32
 * kind (0 creature, 1 pickup, 2 projectile, 3 shot emitter), 33 type row, 34 team (a lifetime for
 * pickups), 39 intended move, 41 hurt countdown, 42 health, 43 full health, 46 attack power, 48
 * the player's power level and 64 the player's fire charge.
 */
public final class NaZhaStage extends GameScreen {
	/*
		Steps of the world map demonstration:
			{0, direction}			slide a room into the empty node
			{1, state, rooms...}	set the state of the given rooms
			{2, 0, message}			show a message
			{3, direction}			move the avatar
			{4}						back up the rooms and load the demonstration layout
			{5}						restore the rooms
	*/
	byte[][] actionScript = new byte[][]
	{
		{4},
		{2,0,0},
		{3,4},
		{2,0,1},
		{1,1,1},
		{3,4},
		{1,1,2},
		{3,2},
		{3,2},
		{2,0,2},
		{1,1,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16},
		{2,0,3},
		{0,4},
		{0,4},
		{0,4},
		{3,4},
		{3,4},
		{3,4},
		{3,3},
		{3,3},
		{3,3},
		{3,4},
		{3,4},
		{2,0,4},
		{2,0,5},
		{5}
	};

	/**
	 * One row per node of the puzzle grid. Columns 1 to 4 are the adjacent nodes, used for
	 * sliding, doors and the avatar. Columns 5 to 8 are where the world-map pointer goes for keys
	 * up, left, down and right. -1 means none. rooms is sized from this table, so both must list the same
	 * nodes.
	 */
	byte[][] roomGraph =
	{
		{0,-1,-1,-1, 1,-1,-1,-1, 1},
		{1,-1, 0, 5, 2,13,18, 5, 2},
		{1,-1, 1, 6, 3,14, 1, 6, 3},
		{1,-1, 2, 7, 4,15, 2, 7, 4},
		{1,-1, 3, 8,-1,16, 3, 8,18},
		{1, 1,-1, 9, 6, 1,19, 9, 6},
		{1, 2, 5,10, 7, 2, 5,10, 7},
		{1, 3, 6,11, 8, 3, 6,11, 8},
		{1, 4, 7,12,-1, 4, 7,12,19},
		{1, 5,-1,13,10, 5,20,13,10},
		{1, 6, 9,14,11, 6, 9,14,11},
		{1, 7,10,15,12, 7,10,15,12},
		{1, 8,11,16,-1, 8,11,16,20},
		{1, 9,-1,-1,14, 9,21, 1,14},
		{1,10,13,-1,15,10,13, 2,15},
		{1,11,14,-1,16,11,14, 3,16},
		{1,12,15,-1,17,12,15, 4,21},
		{0,16,-1,-1,-1,-1,-1,-1,-1},
		{0,-1,-1,-1,-1,21, 4,19, 1},
		{0,-1,-1,-1,-1,18, 8,20, 5},
		{0,-1,-1,-1,-1,19,12,21, 9},
		{0,-1,-1,-1,-1,20,16,18,13}
	};

	/**
	 * Cell rectangle {left, top, right, bottom} of the map's type-11 trigger. Fire inside it in
	 * stage mode 0, while the room's state is still 0, reloads the room in mode 1; loadStage drops
	 * it once the room's state is nonzero.
	 */
	short[] trapZone;

	/**
	 * Shown one at a time by script steps {2, 0, k}, where k indexes this array; the script uses
	 * indexes 0 to 5.
	 */
	String[] messages =
	{
		"\u54ea\u5412\uff0c\u524d\u9762\u7684\u516b\u5366\u8ff7\u9b42\u9635\u91cc\u9762\u6709\u5341\u4e94\u4e2a\u7cbe\u82f1\u602a\u62ff\u7740\u5341\u4e94\u4e2a\u5b9d\u7269\uff0c\u53ea\u6709\u593a\u56de\u6240\u6709\u5b9d\u7269\u624d\u80fd\u6253\u8d25\u725b\u9b54\u738b\u3002",
		"\u6d88\u706d\u672c\u5173\u7cbe\u82f1\u602a\u62ff\u5230\u5b9d\u7269\u540e\uff0c\u8be5\u533a\u57df\u4f1a\u663e\u793a\u6210\u7070\u8272\u3002",
		"\u5f53\u628a\u6240\u6709\u533a\u57df\u7684\u7cbe\u82f1\u602a\u90fd\u6d88\u706d\u540e\uff0c",
		"\u4f60\u5c31\u53ef\u4ee5\u62fc\u51fa\u4e00\u4e2a\u901a\u5411\u725b\u9b54\u738b\u7684\u8def\u5f84\uff0c\u53bb\u628a\u4ed6\u505a\u6389\u4e86\u3002",
		"\u6d88\u706d\u6389\u6700\u540e\u7684\u725b\u9b54\u738b\u5c31\u80dc\u5229\u4e86\uff01",
		"\u5982\u679c\u8bbe\u8ba1\u7684\u9053\u8def\u4e0d\u5bf9\u662f\u4e0d\u80fd\u901a\u8fc7\u7684\uff0c\u5207\u8bb0\uff0c\u5207\u8bb0\uff01"
	};

	/**
	 * Filled by loadResources; collectItem reaches an entry through column 0 of an itemTable row.
	 */
	String[] itemNames;
	/**
	 * Type-9 trigger rectangle: fire inside it opens the world map, and the first visit shows
	 * texts[4][2] once (flag 0).
	 */
	short[] portalZone;
	/**
	 * Created in onIntroDone; methods that paint, lay out text or create sprites need that to have
	 * run first.
	 */
	SpriteManager spriteManager;
	/**
	 * Type-10 trigger rectangle: fire inside it asks whether to save (choiceOpen), and the first
	 * visit shows texts[4][1] once (flag 1).
	 */
	short[] hintZone;
	/**
	 * Paging arrows, painted by paintArrow for paintCustomElement's type -1 parts.
	 */
	short[] rightArrow;
	short[] leftArrow;

	/**
	 * Loaded by loadMidi in onIntroDone; playMusic and playSound take the position in this array:
	 * 0 on the title, 1 in most rooms, 2 at node 0, 3 when the player dies, 4 at the ending, 5 in
	 * mode-1 stages, 6 at node 17.
	 */
	public static final String[] soundPaths =
	{
		"/snd/banquan",
		"/snd/bg",
		"/snd/xuanguan",
		"/snd/dead",
		"/snd/passall",
		"/snd/boss",
		"/snd/finalboss",
	};

	int wrappedWidth;

	/**
	 * Preference string from GameUtils.loadGameProps; boolean property 0 is the sound setting. It
	 * is written back by update() and before a game starts from the title.
	 */
	static String saveData;
	/**
	 * Rows read by fireProjectile: column 0 animation frame, 1 flip-with-facing flag, 2 damage, 3
	 * horizontal speed, 4 vertical speed, 6 lifetime, 7 shot count (nonzero makes an emitter), 8
	 * emitter speed, 9 shot interval, 10 and 11 where the emitter starts.
	 */
	static short[][] spawnTable;
	/**
	 * Column 0 of a row indexes itemNames.
	 */
	static short[][] itemTable;
	/**
	 * Per pickup type: column 0 frame, 1 lifetime in ticks (0 keeps it), 2 power-up flag, 3 health
	 * restored, 4 itemTable row of a treasure (0 for none).
	 */
	static short[][] pickupTable;
	/**
	 * Per drop set: up to three {pickup type, weight} pairs; pickDrop sums the weights at columns
	 * 1, 3 and 5.
	 */
	static short[][] dropTable;

	/**
	 * Layout of texts[2], built in paintTextElement's no-sprite element-46 pass and handed to
	 * showMenu by the title menu.
	 */
	int[] menuLayout2;
	/**
	 * Every stage entity. Removal writes null instead of shifting, because link slots and emitter
	 * owner slots hold Vector indexes; addEntity refills the first null slot.
	 */
	Vector entities;
	/**
	 * One {x, y, room id} row per roomGraph node, filled by loadRooms; id -1 marks the empty node
	 * that rooms slide into.
	 */
	short[][] rooms;
	/**
	 * Indexed by room id, not node: 0 until the room's treasure is taken, then 1 (collectItem). It
	 * picks the room's frame variant on the maps and its tile-layer frame in loadStage.
	 */
	byte[] roomState;
	/**
	 * World-map cursor, painted at playerNode unless a room is sliding; its action follows
	 * tileInfo column 3 of the room under it.
	 */
	short[] pointerSprite;
	/**
	 * While set, updateGame does nothing but wait for its action to end; that is where a pending
	 * transition gets loaded.
	 */
	short[] fadeSprite;
	/**
	 * {smallest, largest} entity index of the list sorted by x (slot 1), linked through slots 30
	 * and 31; -2 when empty.
	 */
	short[] posTable;
	/**
	 * Same as posTable for the list sorted by bottom y (slot 2), linked through slots 28 and 29;
	 * paintStage walks it.
	 */
	short[] currentSprites;
	/**
	 * Six saved ints: 0, 1 and 2 record that the portal, hint and trap texts were shown, 3 counts
	 * treasures found, 5 records that the first-kill text was shown.
	 */
	int[] nazhaOperationFlags;
	int[] endingLayout;
	short[] endingSprite;
	/**
	 * Created when the player's dying action ends; once its own action ends, updateGame returns to
	 * the title without the continue entry.
	 */
	short[] gameOverSprite;
	/**
	 * Pause overlay: while set, updateGame stops after handleTriggers and sound stays off.
	 */
	short[] counterSprite;
	short[] overlaySprite;
	int[] menuLayout1;
	String[] menuTexts;
	short[] gameMenuSprite;
	int[] menuTextLayout;
	private short[] titleSprite;
	/**
	 * Title entries, built once in showTitle; the continue entry can only sit at index 0.
	 */
	private Vector menuItems;
	int[] dialogLayout;
	/**
	 * Current message box. Slot 16 is the text element it draws, 17 its phase (0 opening, 1
	 * showing, 2 closing), 18 ticks left once the text is out, 19 set when the text is fully
	 * shown, 20 set when it may close.
	 */
	short[] dialogSprite;
	String[] dialogTexts;
	/**
	 * Room sprite sliding toward targetNode; while set, updateWorld animates nothing else and
	 * ignores keys.
	 */
	short[] movingSprite;
	short[] targetMarker;
	/**
	 * Last creature hit by the player or a projectile; cleared after targetTimer ticks, and its
	 * health bar is paintBar type 100.
	 */
	short[] target;
	/**
	 * Player record (team 0, type 0). loadStage creates it only when null and otherwise moves it,
	 * so health and power carry from room to room; resetGame clears it.
	 */
	short[] player;
	/**
	 * World-map marker for currentNode. Slots 1 and 2 hold an offset from the node that
	 * updateWorld eases to 0, which animates each move.
	 */
	short[] avatarSprite;
	short[] frontSprite;
	/**
	 * Drawn on the player while player[65] counts down.
	 */
	short[] effectSprite;
	/**
	 * Sprites made from the rows of map layer 2 in loadStage, painted right after the tiles.
	 */
	short[][] tileLayers;
	/**
	 * Pickups on the stage; each is also in entities.
	 */
	Vector pickups = new Vector();
	int[] menuLayout3;

	/**
	 * One row per room id (rooms[n][2]). Column 0 is the frame painted for the room, 2 the map
	 * loaded by loadStage, 3 the pointer action over it, and 4 to 7 its openings checked by
	 * updateLocks. Column 8 is what fire does over it on the world map: 1 slide, 2 leave when no
	 * exit is closed, 3 reload layout 0, 4 back to play, 5 run the demonstration.
	 */
	byte[][] tileInfo =
	{
		{0,0,0,0,0,0,0,1,0},
		{1,1,16,0,0,1,0,0,0},
		{2,2,1,0,1,0,1,0,1},
		{3,2,2,0,0,1,0,1,1},
		{4,2,3,0,1,1,0,0,1},
		{5,2,4,0,1,0,0,1,1},
		{6,2,5,0,0,0,1,1,1},
		{7,2,6,0,0,1,1,0,1},
		{8,2,7,0,0,0,1,0,1},
		{9,2,8,0,0,1,0,0,1},
		{10,2,9,0,1,0,0,0,1},
		{11,2,10,0,0,0,0,1,1},
		{12,2,11,0,1,1,1,0,1},
		{13,2,12,0,1,1,0,1,1},
		{14,2,13,0,1,0,1,1,1},
		{15,2,14,0,0,1,1,1,1},
		{16,2,15,0,1,1,1,1,1},
		{17,2,0,1,0,0,0,0,2},
		{18,2,0,1,0,0,0,0,3},
		{19,2,0,1,0,0,0,0,4},
		{20,2,0,1,0,0,0,0,5}
	};

	/**
	 * Flags of the images the stage needs; handleMenuInput reloads them when leaving the text
	 * menu.
	 */
	byte[] stageSprite;
	/**
	 * Popup taking input. Slot 16 is its savedScenes index, 17 its type, 18 the type to return to,
	 * 19 its sceneParamsList index, 20 the state it was opened from.
	 */
	short[] pendingScene;
	/**
	 * Text layout of the current popup; slot 0 is the selected line.
	 */
	int[] sceneParams;
	Vector sceneParamsList = new Vector();

	/**
	 * Colours and style of the highlighted line, recorded from element 76 and used by element 77.
	 */
	int textColor;
	int textBackColor;
	int textEffect;
	int textStyle;

	Vector savedScenes = new Vector();
	/**
	 * Projectiles; each is also in entities.
	 */
	Vector effects = new Vector();

	/**
	 * Message box of the world-map demonstration; updateWorld creates it at the first message step
	 * and drops it at the end.
	 */
	short[] helpSprite;
	int[] helpLayout;
	String[] helpTexts;
	/**
	 * Room layout and states kept while the demonstration replaces them; restored by step 5 or by
	 * any key.
	 */
	short[][] savedRooms;
	byte[] savedRoomState;

	/**
	 * Return-to-start question is open; answered in handleTriggers.
	 */
	boolean promptOpen;
	private boolean transitionPending = false;
	/**
	 * Save question is open; answered in handleTriggers.
	 */
	boolean choiceOpen;
	/**
	 * Set during writeSave, while renderScreen paints only the stage and the dialog.
	 */
	boolean redrawing;
	/**
	 * Toggled by the star key; paintStage then overlays the room map.
	 */
	boolean showRooms = false;
	/**
	 * Limits the treasure warning at an exit to once per stage load.
	 */
	boolean warnedTreasure;
	/**
	 * Whether the title offers the continue entry.
	 */
	boolean resumed;

	/**
	 * Index of the next actionScript step; -1 when the demonstration is not running.
	 */
	int stepIndex = -1;
	/**
	 * World-map node under the pointer.
	 */
	int playerNode;
	/**
	 * Ticks until the room reloads after a treasure is taken.
	 */
	int messageTimer;
	private int pendingNode;
	private int pendingSpawnId;
	private int pendingMode;
	/**
	 * Node of the room being played, and of the avatar on the world map.
	 */
	int currentNode;
	/**
	 * Node holding room id -1; startRoomMove sets it to the node a room leaves.
	 */
	int emptyNode;
	/**
	 * Ticks until startEnding after object type 22 dies.
	 */
	int fadeTimer;
	/**
	 * State to return to from the text menu.
	 */
	int previousMode;
	/**
	 * Fire hold time at the last attack step; -1 after fire is released.
	 */
	int lastTrigger = -1;
	private int menuIndex;
	/**
	 * 0 while the title intro plays, 1 while choosing, 2 while the exit action plays before the
	 * chosen entry runs.
	 */
	private int menuState;
	/**
	 * Slide in progress: destination node, the room id being moved and pixels per tick.
	 */
	int targetNode;
	int oldRoomId;
	int moveSpeed;
	/**
	 * Ticks left before target is cleared.
	 */
	int targetTimer;
	int endTimer;
	/**
	 * 0 for a normal room, 1 for the mode-1 reload from the trap zone; also passed to
	 * tileMap.load.
	 */
	int stageMode;

	/**
	 * Time after which renderScreen draws the loading text; 0 when not busy.
	 */
	private long waitUntil;

	// -----------------------------------------------------------------------------------------------
	public NaZhaStage( MIDlet midlet )
	{
		super( midlet );

		// 1 makes isWaitOver true at once, so the loading text can show before the first setBusy.
		waitUntil = 1L;
	}

	/**
	 * Paints the custom parts of sprite frames. Type 20 parts fire the sprite's projectile when
	 * slot 11 is 0, and type 15 parts do so only while the player's power level is above 0. Types
	 * 97 and 98 paint the icon of the player's or the target's object type. A message box whose
	 * text is still coming out skips the rest. Type -1 paints paging arrows: frame 1 or 3 shows
	 * the left one, 2 or -3 the right one.
	 */
	public final void paintCustomElement( Graphics g, short[] sprite, int x, int y, int offsetX, int offsetY, int type, int frame )
	{
		if ( type == 20 && sprite[11] == 0 )
		{
			fireProjectile( effects, sprite, sprite[1] + offsetX, sprite[2] + offsetY );
		}

		if ( type == 15 && sprite[11] == 0 && player[48] > 0 )
		{
			fireProjectile( effects, sprite, sprite[1] + offsetX, sprite[2] + offsetY );
		}

		if ( type == 97 )
		{
			spriteManager.paintFrame( g, sprite, x + offsetX, y + offsetY, 27, TileMap.objectTypes[ player[33] ][1], 0 );
		}

		if ( type == 98 )
		{
			spriteManager.paintFrame( g, sprite, x + offsetX, y + offsetY, 27, TileMap.objectTypes[ target[33] ][1], 0 );
		}

		if ( dialogSprite != null && dialogSprite == sprite && dialogSprite[19] == 0 )
		{
			return;
		}

		if ( type == -1 )
		{
			paintArrow( g, frame, x + offsetX, y + offsetY, 1, 18, leftArrow );
			paintArrow( g, frame, x + offsetX, y + offsetY, 2, 18, rightArrow );
			paintArrow( g, frame, x + offsetX, y + offsetY, 3, 18, leftArrow );
			paintArrow( g, frame, x + offsetX, y + offsetY, 3, 17, rightArrow );
		}
	}

	/**
	 * Lays out (g null) or draws text elements: 76 records the highlight colours, 77 draws a popup
	 * list with its selected line highlighted, 46 the text menu (or, with no sprite, the three
	 * help texts), 10 the world-map help, and text group 10 the ending. A message box claims its
	 * own element first.
	 */
	public final void paintTextElement( Graphics g, int textGroup, short[] sprite, int x, int y, int offsetX, int offsetY, int width, int height, int style,
			int effect, int color, int backColor, int anchor, int elementId )
	{
		if ( drawDialogIfActive( g, sprite, x, y, offsetX, offsetY, width, height, style, effect, color, backColor, elementId ) )
		{
			return;
		}

		if ( elementId == 76 )
		{
			this.textColor = color;
			this.textBackColor = backColor;
			this.textStyle = style;
			this.textEffect = effect;

			return;
		}

		if ( elementId == 77 )
		{
			if ( g == null )
			{
				// Layout pass for a popup list: sceneParams is built here, before saveScene stores
				// it.
				sceneParams = layoutText( font, getFontMetrics(), spriteManager.texts[ textGroup ], width, height, true, 0 );

				return;
			}

			int[] metrics = getFontMetrics();

			spriteManager.drawLines( g, spriteManager.texts[ textGroup ], x + offsetX, y + offsetY, width, height, sceneParams[11], sceneParams[10], style, effect, color, backColor, anchor );
			spriteManager.drawText( g, spriteManager.texts[ textGroup ][ sceneParams[0] ], spriteManager.textX, spriteManager.textY + ( sceneParams[0] - sceneParams[11] ) * metrics[7], this.textStyle, this.textEffect, this.textColor, this.textBackColor, anchor );

			return;
		}

		if ( elementId == 46 )
		{
			if ( g == null )
			{
				if ( sprite == null )
				{
					// With no sprite the three help texts are wrapped and laid out; the title menu
					// reuses these layouts.
					spriteManager.texts[1] = wrapText( font, spriteManager.texts[1], width, true );
					spriteManager.texts[2] = wrapText( font, spriteManager.texts[2], width, true );
					spriteManager.texts[3] = wrapText( font, spriteManager.texts[3], width, true );

					menuLayout1 = layoutText( font, getFontMetrics(), spriteManager.texts[1], width, height, false, 0 );
					menuLayout2 = layoutText( font, getFontMetrics(), spriteManager.texts[2], width, height, false, 0 );
					menuLayout3 = layoutText( font, getFontMetrics(), spriteManager.texts[3], width, height, false, 0 );
				}
				else
				{
					menuTexts = wrapText( font, menuTexts, width, true );
					menuTextLayout = layoutText( font, getFontMetrics(), menuTexts, width, height, true, 0 );
				}
			}
			else
			{
				drawTextWithCursor( g, menuTexts, menuTextLayout, offsetX, offsetY, style, effect, color, backColor, false );
			}
		}

		if ( elementId == 10 )
		{
			if ( g == null )
			{
				helpTexts = wrapText( font, helpTexts, width, true );
				// Help text comes out one letter per tick with a pause of about five ticks after
				// each line.
				helpLayout = createMenuLayout( font, getFontMetrics(), helpTexts, width, height, 1, 5, 0 );
			}
			else
			{
				drawTextLines( g, helpTexts, helpLayout, x + offsetX, y + offsetY, style, effect, color, backColor );
			}
		}

		if ( textGroup == 10 )
		{
			if ( g == null )
			{
				spriteManager.texts[10] = wrapText( font, spriteManager.texts[10], width, true );
				// Ending text: three ticks per letter and a pause of about three after each line.
				endingLayout = createMenuLayout( font, getFontMetrics(), spriteManager.texts[10], width, height, 3, 3, 0 );

				return;
			}

			drawTextLines( g, spriteManager.texts[10], endingLayout, x + offsetX, y + offsetY, style, effect, color, backColor );
		}
	}

	// Draws the health bar of the player (99) or of the current target (100), clipped to the remaining health.
	public final void paintBar( Graphics g, short[] sprite, int x, int value, int type )
	{
		if ( type == 99 )
		{
			if ( player[45] != value )
			{
				player[45] = ( short )value;
				// Width is health × value ÷ full health, recomputed only when value differs from
				// slot 45; other code zeroes slot 45 after a health change to force it. Health 30
				// of 60 with value 80 gives 40.
				player[44] = ( short )( player[42] * player[45] / player[43] );
			}

			if ( player[44] > 0 )
			{
				// Clipping to the width shows only that much of the full-bar frame; the clip then
				// goes back to the 176 by 204 area.
				spriteManager.setClip( x, 0, player[44], 204 );
				spriteManager.paintFrame( g, sprite, 0, 0, 21, 1, 0 );
				spriteManager.setClip( 0, 0, 176, 204 );

				return;
			}
		}
		else if ( type == 100 )
		{
			if ( target[45] != value )
			{
				target[45] = ( short )value;
				target[44] = ( short )( target[42] * target[45] / target[43] );
			}

			if ( target[44] > 0 )
			{
				spriteManager.setClip( x, 0, target[44], 204 );
				spriteManager.paintFrame( g, sprite, 0, 0, 21, 3, 0 );
				spriteManager.setClip( 0, 0, 176, 204 );
			}
		}
	}

	/**
	 * Scrolls only horizontally, asking for the delta that puts the sprite 88 pixels from the
	 * left: at x 300 with scroll 100 the delta is 112.
	 */
	private void centerView( short[] sprite )
	{
		if ( sprite != null )
		{
			int left = sprite[1] - 88;

			tileMap.scrollByDelta( new int[] { left - tileMap.mapScroll[0], 0 } );
		}
	}

	// Breaks the texts into lines of the given width; "{...}" is kept as one token.
	private String[] wrapText( Font f, String[] texts, int width, boolean avoidLeadingPunctuation )
	{
		wrappedWidth = 0;

		Vector lines = new Vector();

		for ( int i = 0; i < texts.length; i++ )
		{
			String text = texts[i];
			int pos = 0;
			int lastPos = 0;

			if ( text.length() != 0 )
			{
				while ( pos < text.length() )
				{
					int lineWidth = 0;
					int lastLength = 0;
					String line = "";
					int next;

					// Takes one character or one {...} group per step until the next would pass
					// width; pos then points at the first token left over.
					for ( ; pos < text.length(); pos = next )
					{
						String token = text.substring( pos, pos + 1 );
						next = pos + 1;
						int close;

						// Without a closing brace the '{' is an ordinary character; with one, only
						// the text between the braces is measured and kept.
						if ( token.equals( "{" ) && ( close = text.indexOf( "}", pos ) ) != -1 )
						{
							token = text.substring( pos + 1, close );
							next = close + 1;
						}

						int tokenWidth;

						if ( ( tokenWidth = f.stringWidth( token ) ) + lineWidth > width )
						{
							break;
						}

						lineWidth += tokenWidth;
						line = new StringBuffer().append( line ).append( token ).toString();
						lastLength = token.length();
						lastPos = pos;
					}

					// Moves trailing tokens on while the next line would start with punctuation.
					// With room for three 10-pixel characters, 'abc,d' first fills 'abc'; ','
					// comes next, so 'c' is moved back and the lines become 'ab' and 'c,d'.
					if ( avoidLeadingPunctuation && pos > 0 && pos < text.length() )
					{
						String punctuation = ".,!?:\u3002\uff0c\uff01\uff1f\uff1a";

						while ( pos > 0 && punctuation.indexOf( text.charAt( pos ) ) != -1 )
						{
							pos = lastPos;
							line = line.substring( 0, line.length() - lastLength );
							lastPos--;
						}
					}

					if ( lineWidth > wrappedWidth )
					{
						wrappedWidth = lineWidth;
					}

					lines.addElement( new String( line ) );
				}
			}
			else
			{
				// An empty text still yields one empty line.
				lines.addElement( new String( "" ) );
			}
		}

		String[] result = new String[ lines.size() ];

		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = new String( ( String )lines.elementAt( i ) );
		}

		return result;
	}

	/**
	 * One world-map tick: reveals help text, eases the avatar, then slides a room, runs one
	 * demonstration step or reads keys. A slide returns early every tick, so keys wait until it
	 * ends; a script step runs only when the help text is fully out and the avatar has settled.
	 */
	private void updateWorld()
	{
		boolean textDone = !advanceText( helpTexts, helpLayout );
		boolean sliding = false;

		if ( avatarSprite[1] != 0 || avatarSprite[2] != 0 )
		{
			// The offset eases by 6 pixels per tick: 20 goes 14, 8, 2, 0.
			avatarSprite[1] = ( short )approach( avatarSprite[1], 0, 6 );
			avatarSprite[2] = ( short )approach( avatarSprite[2], 0, 6 );

			sliding = true;
		}

		if ( movingSprite != null )
		{
			// The room moves along x first and only then along y, by moveSpeed per tick, clamped
			// so it stops exactly on the target.
			int dx = rooms[ targetNode ][0] - movingSprite[1];
			int dy = rooms[ targetNode ][1] - movingSprite[2];

			if ( dx < 0 )
			{
				movingSprite[1] -= moveSpeed;

				if ( movingSprite[1] < rooms[ targetNode ][0] )
				{
					movingSprite[1] = rooms[ targetNode ][0];
				}

				return;
			}

			if ( dx > 0 )
			{
				movingSprite[1] += moveSpeed;

				if ( movingSprite[1] > rooms[ targetNode ][0] )
				{
					movingSprite[1] = rooms[ targetNode ][0];
				}

				return;
			}

			if ( dy < 0 )
			{
				movingSprite[2] -= moveSpeed;

				if ( movingSprite[2] < rooms[ targetNode ][1] )
				{
					movingSprite[2] = rooms[ targetNode ][1];
				}

				return;
			}

			if ( dy > 0 )
			{
				movingSprite[2] += moveSpeed;

				if ( movingSprite[2] > rooms[ targetNode ][1] )
				{
					movingSprite[2] = rooms[ targetNode ][1];
				}

				return;
			}

			// Arrived: the room id lands in the target node, and a pointer left on the emptied
			// node follows the room.
			movingSprite = null;
			rooms[ targetNode ][2] = ( short )( byte )oldRoomId;

			if ( rooms[ playerNode ][2] == -1 )
			{
				playerNode = targetNode;
			}
		}
		else if ( stepIndex != -1 && textDone && !sliding )
		{
			// stepIndex -1 turns the demonstration off and hides its box.
			if ( stepIndex >= actionScript.length )
			{
				stepIndex = -1;
				helpSprite = null;

				return;
			}

			byte[] step;

			if ( ( step = actionScript[ stepIndex ] )[0] == 0 )
			{
				// Column step[1] of the empty node names the neighbour to slide in; startRoomMove
				// then finds the empty node as that room's free neighbour.
				if ( roomGraph[ emptyNode ][ step[1] ] != -1 )
				{
					startRoomMove( roomGraph[ emptyNode ][ step[1] ], 10 );
				}

				stepIndex++;
			}
			else if ( step[0] == 2 )
			{
				// Each message replaces the help text; the box is created once and prepared again
				// for the new text.
				helpTexts = new String[] { messages[ step[2] ] };

				if ( helpSprite == null )
				{
					helpSprite = spriteManager.createSprite( 0, 0, 15, 0, 2, 0, -1, 0 );
				}

				spriteManager.prepareSprite( null, helpSprite, 0, 0, true, true );

				stepIndex++;
			}
			else if ( step[0] == 3 )
			{
				moveDirection( step[1] );

				stepIndex++;
			}
			else if ( step[0] == 1 )
			{
				// Byte 1 is the new state; the remaining bytes are nodes, converted to room ids
				// because roomState is indexed by id. The empty node (id -1) is skipped.
				for ( int i = 2; i < step.length; i++ )
				{
					if ( rooms[ step[i] ][2] >= 0 )
					{
						roomState[ rooms[ step[i] ][2] ] = step[1];
					}
				}

				stepIndex++;
			}
			else if ( step[0] == 4 )
			{
				// Keeps the live arrays: loadRooms and the new roomState allocate fresh ones, so
				// the backups are not overwritten.
				savedRooms = rooms;
				savedRoomState = roomState;

				loadRooms( 1 );

				roomState = new byte[ rooms.length ];

				stepIndex++;
			}
			else if ( step[0] == 5 )
			{
				rooms = savedRooms;
				roomState = savedRoomState;
				// The avatar returns to node 0 after the demonstration.
				currentNode = 0;

				stepIndex++;
			}
		}

		handleWorldInput();
	}

	/**
	 * Counts the 50 ending ticks only after the ending text is fully shown, then returns to the
	 * title.
	 */
	private void updateEndTimer()
	{
		if ( advanceText( spriteManager.texts[10], endingLayout ) )
		{
			return;
		}

		if ( --endTimer <= 0 )
		{
			showTitle( false );
		}
	}

	private void updateMenuScreen()
	{
		handleMenuInput();
	}

	/**
	 * Title menu tick. When the intro action ends the menu becomes choosable; when the exit action
	 * started by updateMenuNav ends, the chosen entry runs.
	 */
	private void updateMainMenu()
	{
		if ( SpriteManager.isActionDone( titleSprite ) )
		{
			if ( menuState == 0 )
			{
				spriteManager.setAction( titleSprite, 1, 2, 0, -1, 0 );

				menuState = 1;
			}
			else
			{
				String label;

				if ( ( label = ( String )menuItems.elementAt( menuIndex ) ).equals( spriteManager.texts[0][4] ) )
				{
					setSoundEnabled( !isSoundEnabled() );
					saveData = GameUtils.setBoolProp( saveData, 0, isSoundEnabled() );
					refreshSoundText();
				}
				else if ( label.equals( spriteManager.texts[0][9] ) )
				{
					quit();
				}
				else
				{
					if ( label.equals( spriteManager.texts[0][1] ) )
					{
						// Resets the cursor for the next title visit and saves preferences before
						// the game loads.
						menuIndex = 0;
						GameUtils.saveGameProps( saveData );
						startNewGame();

						return;
					}

					if ( label.equals( spriteManager.texts[0][2] ) )
					{
						menuIndex = 0;
						GameUtils.saveGameProps( saveData );
						enterPlayMode();

						return;
					}

					if ( label.equals( spriteManager.texts[0][3] ) )
					{
						menuIndex = 0;
						GameUtils.saveGameProps( saveData );

						// With no save the title stays, rather than acting on the first entry.
						if ( !restoreSave() )
						{
							showTitle( resumed );
						}

						return;
					}

					if ( label.equals( spriteManager.texts[0][6] ) )
					{
						// Help entries open the text menu with their prebuilt layouts.
						showMenu( 3, 0, spriteManager.texts[6][1], spriteManager.texts[1], menuLayout1 );
					}
					else if ( label.equals( spriteManager.texts[0][7] ) )
					{
						showMenu( 3, 0, spriteManager.texts[6][2], spriteManager.texts[2], menuLayout2 );
					}
					else if ( label.equals( spriteManager.texts[0][8] ) )
					{
						showMenu( 3, 0, spriteManager.texts[6][3], spriteManager.texts[3], menuLayout3 );
					}
				}
			}
		}

		updateMenuNav();
	}

	/**
	 * Puts the record in the first free slot and links it into both sorted lists; links are set to
	 * -1 first so linkSorted treats it as new.
	 */
	private int addEntity( short[] data )
	{
		int idx = entities.indexOf( null );

		if ( idx == -1 )
		{
			entities.addElement( data );

			idx = entities.size() - 1;
		}
		else
		{
			entities.setElementAt( data, idx );
		}

		data[28] = -1;
		data[29] = -1;

		data[30] = -1;
		data[31] = -1;

		linkSorted( entities, data, 2, currentSprites, 28 );
		linkSorted( entities, data, 1, posTable, 30 );

		return idx;
	}

	/**
	 * Moves value toward goal by at most step without passing it: -10 goes to -4, then 0.
	 */
	private static int approach( int value, int goal, int step )
	{
		if ( value < goal )
		{
			if ( ( value += step ) > goal )
			{
				value = goal;
			}
		}
		else if ( value > goal && ( value -= step ) < goal )
		{
			value = goal;
		}

		return value;
	}

	/**
	 * Moves the pointer along key column 5 to 8 of roomGraph. An empty node is skipped by stepping
	 * again in the same direction, and the pointer's action then follows tileInfo column 3 of the
	 * room it lands on. From node 1, key left (column 6) reaches node 18.
	 */
	private void moveToNeighbor( int key )
	{
		if ( roomGraph[ playerNode ][ key ] != -1 )
		{
			do
			{
				playerNode = roomGraph[ playerNode ][ key ];
			}
			while ( rooms[ playerNode ][2] == -1 );

			if ( pointerSprite[4] != tileInfo[ rooms[ playerNode ][2] ][3] )
			{
				spriteManager.setAction( pointerSprite, tileInfo[ rooms[ playerNode ][2] ][3], 2, 0, -1, 0 );
			}
		}
	}

	/**
	 * Records where to go and starts the fade; the load itself waits until updateGame sees the
	 * fade end and calls endTransition.
	 */
	private void startTransition( int nodeId, int mode, int spawnId )
	{
		pendingNode = nodeId;
		pendingMode = mode;
		pendingSpawnId = spawnId;
		transitionPending = true;

		fadeSprite = spriteManager.createSprite( 0, 0, 20, 0, 1, 0, -1, 0 );
	}

	/**
	 * Hit check for a projectile: walks the x-sorted list from it up to 176 pixels each way,
	 * refreshing body (slot 16) and attack (slot 20) boxes, and runs tryHit on each. The last
	 * creature hit becomes target for 10 ticks.
	 */
	private short[] findTarget( short[] entity0 )
	{
		short[] sprite = null;
		updateBounds( entity0, 16, 0 );

		int px = entity0[1] - 176;
		int px1 = entity0[1] + 176;
		short[] neighbor = entity0;

		while ( ( neighbor = getNeighbor( entities, neighbor, posTable, 30, 1 ) ) != null && neighbor[1] >= px )
		{
			updateBounds( neighbor, 16, 0 );
			updateBounds( neighbor, 20, 1 );

			short[] entity;

			if ( ( entity = tryHit( entity0, neighbor ) ) != null )
			{
				sprite = entity;
			}
		}

		neighbor = entity0;

		while ( ( neighbor = getNeighbor( entities, neighbor, posTable, 30, 0 ) ) != null && neighbor[1] <= px1 )
		{
			updateBounds( neighbor, 16, 0 );
			updateBounds( neighbor, 20, 1 );

			short[] entity;

			if ( ( entity = tryHit( entity0, neighbor ) ) != null )
			{
				sprite = entity;
			}
		}

		if ( sprite != null )
		{
			target = sprite;
			targetTimer = 10;
		}

		return sprite;
	}

	/**
	 * Hurts entity1 by the projectile's damage (slot 35) when the two body boxes overlap. Object
	 * type 1, the projectile's own team, non-creatures and creatures still in their hurt countdown
	 * are passed over. A hit sets the hit flag, a 5-tick hurt countdown and slot 45 to 0 for the
	 * bar; the player is never returned as a target.
	 */
	private short[] tryHit( short[] entity0, short[] entity1 )
	{
		if ( entity1[33] == 1 )
		{
			return null;
		}

		if ( entity0[34] == entity1[34] )
		{
			return null;
		}

		if ( entity1[32] != 0 )
		{
			return null;
		}

		short[] entity = null;

		if ( entity1[41] == 0 && overlaps( entity0, 16, entity1, 16 ) )
		{
			entity1[40] = 1;
			entity1[41] = 5;
			entity1[42] -= entity0[35];
			entity1[45] = 0;

			if ( entity1 != player )
			{
				entity = entity1;
			}
		}

		return entity;
	}

	/**
	 * Player contact pass over creatures and pickups within 176 pixels each way in the x-sorted
	 * list; the last creature hit becomes target.
	 */
	private void updateTargets()
	{
		short[] hit = null;

		updateBounds( player, 16, 0 );
		updateBounds( player, 20, 1 );

		int px = player[1] - 176;
		int px1 = player[1] + 176;
		short[] neighbor = player;

		while ( ( neighbor = getNeighbor( entities, neighbor, posTable, 30, 1 ) ) != null && neighbor[1] >= px )
		{
			if ( neighbor[32] == 0 || neighbor[32] == 1 )
			{
				updateBounds( neighbor, 16, 0 );
				updateBounds( neighbor, 20, 1 );

				short[] entity;

				if ( ( entity = checkAttacks( neighbor ) ) != null && entity != player )
				{
					hit = entity;
				}
			}
		}

		neighbor = player;

		while ( ( neighbor = getNeighbor( entities, neighbor, posTable, 30, 0 ) ) != null && neighbor[1] <= px1 )
		{
			if ( neighbor[32] == 0 || neighbor[32] == 1 )
			{
				updateBounds( neighbor, 16, 0 );
				updateBounds( neighbor, 20, 1 );

				short[] entity;

				if ( ( entity = checkAttacks( neighbor ) ) != null && entity != player )
				{
					hit = entity;
				}
			}
		}

		if ( hit != null )
		{
			target = hit;
			targetTimer = 10;
		}
	}

	// True when the cell is not one that can be stood on.
	private boolean isAirCell( int x, int y )
	{
		int tileId = tileMap.getCell( 1, x, y );

		// Cells 1, 3, 4 and 6 are ground; any other value, including the 0 written by updateLocks,
		// is air.
		if ( tileId != 1 && tileId != 3 && tileId != 4 && tileId != 6 )
		{
			return true;
		}

		return false;
	}

	private boolean isPassable( int x, int y )
	{
		int tileId = tileMap.getCell( 1, x, y );

		// Only cell 6, the value updateLocks writes into closed exits, blocks sideways movement.
		if ( tileId == 6 )
		{
			return false;
		}

		return true;
	}

	/**
	 * Checks the player against one creature or pickup. The player's attack box hurts a creature
	 * by the player's power, and a charged attack (action 18 or 19) adds half again, so power 10
	 * deals 15. Body contact collects a pickup or takes the creature's power from the player; the
	 * creature's attack box does the same, and type 3 creatures also start the 10-tick effect.
	 * Returns the creature hit, or null.
	 */
	private short[] checkAttacks( short[] entity1 )
	{
		if ( entity1[32] == 0 && entity1[33] == 1 )
		{
			return null;
		}

		if ( entity1[32] == 3 )
		{
			return null;
		}

		short[] entity = null;

		if ( overlaps( player, 20, entity1, 16 ) && entity1[32] == 0 )
		{
			entity1[40] = 1;
			entity1[41] = 5;

			// Masking the low bit matches both facings of action 18.
			if ( ( player[4] & 0xFFFE ) == 18 )
			{
				entity1[42] -= player[46] >> 1;
			}

			entity1[42] -= player[46];
			entity1[45] = 0;

			entity = entity1;
		}

		if ( player[41] == 0 && overlaps( player, 16, entity1, 16 ) )
		{
			if ( entity1[32] == 1 )
			{
				collectItem( entity1 );
			}
			else if ( entity1[32] == 0 && player[41] == 0 && entity1[46] > 0 )
			{
				player[42] -= entity1[46];
				player[45] = 0;
				player[41] = 5;
				player[40] = 1;
			}
		}

		if ( player[41] == 0 && overlaps( player, 16, entity1, 20 ) )
		{
			if ( entity1[33] == 3 )
			{
				player[65] = 10;
			}

			player[42] -= entity1[46];
			player[45] = 0;
			player[41] = 5;
			player[40] = 1;
		}

		return entity;
	}

	private void resetFlags()
	{
		nazhaOperationFlags = new int[6];
	}

	// Closes the current popup; with closeAll the popups it was opened from are closed too.
	private void restoreScene( boolean closeAll )
	{
		do
		{
			short nextState = pendingScene[18];

			// Slots become null rather than being removed, so indexes stored in other popups stay
			// valid.
			savedScenes.setElementAt( null, pendingScene[16] );
			sceneParamsList.setElementAt( null, pendingScene[19] );

			// Returns to the state this popup was opened from.
			GameEngineCanvas.state = pendingScene[20];
			pendingScene = null;
			sceneParams = null;

			if ( nextState == -1 || findSavedScene( nextState ) == null )
			{
				return;
			}

			pendingScene = ( short[] )savedScenes.elementAt( nextState );
			sceneParams = ( int[] )sceneParamsList.elementAt( pendingScene[19] );
		}
		while ( closeAll );
	}

	/**
	 * Skips one leading short, then reads the tables in a fixed order that the resource data must
	 * follow.
	 */
	public final boolean loadResources( DataInputStream dis ) throws Exception
	{
		dis.readShort();

		pickupTable = TileMap.readShortTable( dis );
		itemTable = TileMap.readShortTable( dis );
		dropTable = TileMap.readShortTable( dis );
		spawnTable = TileMap.readShortTable( dis );
		itemNames = TileMap.readStringTable( dis );

		return true;
	}

	public final void update()
	{
		GameUtils.saveGameProps( saveData );
	}

	/**
	 * Loads the stage between busy calls, then starts a second fade; with transitionPending now
	 * false, updateGame only waits for it.
	 */
	private void endTransition()
	{
		setBusy( true, 1000 );
		loadStage( pendingNode, pendingMode, pendingSpawnId );
		transitionPending = false;

		fadeSprite = spriteManager.createSprite( 0, 0, 20, 0, -1, 0, -1, 0 );

		setBusy( false, 1000 );
	}

	// Inserts the entity into the linked list kept at linkOffset (previous) and linkOffset + 1 (next), sorted by fieldIndex.
	private void linkSorted( Vector entities, short[] entity, int fieldIndex, short[] ends, int linkOffset )
	{
		short entryIndex = ( short )entities.indexOf( entity );
		int n = linkOffset + 1;
		int p = linkOffset + 0;

		// With a single slot in the Vector the entity is both ends and both its links end the
		// list.
		if ( entities.size() == 1 )
		{
			entity[n] = -2;
			entity[linkOffset + 0] = -2;

			ends[1] = entryIndex;
			ends[0] = entryIndex;

			return;
		}

		// -1 marks an entity that is not linked yet (addEntity sets it). It is appended at
		// ends[0], the small-key end, and then sorted into place.
		if ( entity[p] == -1 )
		{
			( ( short[] )entities.elementAt( ends[0] ) )[n] = entryIndex;
			entity[n] = -2;

			entity[p] = ends[0];
			ends[0] = entryIndex;
		}

		sortEntity( entities, entity, fieldIndex, ends, linkOffset );
	}

	/**
	 * Moves one entity to its place after its key changed. Along the "next" slot (linkOffset + 1)
	 * keys never increase, so ends[1] holds the entry with the largest key and ends[0] the one
	 * with the smallest; -2 ends the list. Links hold Vector indexes,
	 * which is why removed entities leave a null slot instead of being taken out.
	 */
	private static void sortEntity( Vector entities, short[] entity, int fieldIndex, short[] ends, int linkOffset )
	{
		short entryIndex = ( short )entities.indexOf( entity );
		int n = linkOffset + 1;
		int p = linkOffset + 0;

		short previousIndex;
		short[] previous;

		// Moves the entity toward the head while the previous key is smaller. Next-order A50, B30,
		// C10 with D40 appended after C: C and then B are passed, giving A50, D40, B30, C10.
		while ( ( previousIndex = entity[p] ) != -2 && ( previous = ( short[] )entities.elementAt( previousIndex ) )[fieldIndex] < entity[fieldIndex] )
		{
			if ( entity[n] >= 0 )
			{
				( ( short[] )entities.elementAt( entity[n] ) )[p] = previousIndex;
			}

			if ( previous[p] >= 0 )
			{
				( ( short[] )entities.elementAt( previous[p] ) )[n] = entryIndex;
			}

			previous[n] = entity[n];
			entity[n] = previousIndex;
			entity[p] = previous[p];
			previous[p] = entryIndex;

			if ( ends[0] == entryIndex )
			{
				ends[0] = previousIndex;
			}

			if ( ends[1] == previousIndex )
			{
				ends[1] = entryIndex;
			}
		}

		short nextIndex;

		// Moves the entity toward the tail while the next key is larger; after the first loop has
		// moved it, the entry it passed is smaller, so this loop stops at once.
		while ( ( nextIndex = entity[n] ) != -2 )
		{
			short[] next;

			if ( ( next = ( short[] )entities.elementAt( nextIndex ) )[fieldIndex] <= entity[fieldIndex] )
			{
				return;
			}

			if ( entity[p] >= 0 )
			{
				( ( short[] )entities.elementAt( entity[p] ) )[n] = nextIndex;
			}

			if ( next[n] >= 0 )
			{
				( ( short[] )entities.elementAt( next[n] ) )[p] = entryIndex;
			}

			next[p] = entity[p];
			entity[p] = nextIndex;
			entity[n] = next[n];
			next[n] = entryIndex;

			if ( ends[1] == entryIndex )
			{
				ends[1] = nextIndex;
			}

			if ( ends[0] == nextIndex )
			{
				ends[0] = entryIndex;
			}
		}
	}

	/**
	 * Sets a creature's intended move (slot 39) from its behavior (slot 37) and AI state (slot 38:
	 * 0 patrol, 2 chase, 1 in range, 3 dive for behavior 7); updateGame turns the intent into
	 * actions and movement. Returns true on every path.
	 */
	private boolean updateMonster( short[] monster )
	{
		// Intent 12 comes from createEnemy: the creature stays still until the player is within 7
		// columns.
		if ( monster[39] == 12 )
		{
			if ( Math.abs( monster[24] - player[24] ) < 7 )
			{
				monster[39] = 0;
			}

			return true;
		}

		// Seen when within one row, closer in columns than type column 7, and within one cell of
		// the creature's walkable span (slots 55 and 56).
		boolean seesPlayer = monster[25] <= player[25] + 1 && monster[25] >= player[25] - 1
				&& Math.abs( monster[24] - player[24] ) < TileMap.objectTypes[ monster[33] ][7] && player[24] >= monster[55] - 1
				&& player[24] <= monster[56] + 1;

		int dx;
		int distance = Math.abs( dx = player[1] - monster[1] );

		// A side is open when the next cell has ground below and can be walked into, so patrols
		// turn back at edges and walls.
		boolean left = !isAirCell( monster[24] - 1, monster[25] + 1 ) && isPassable( monster[24] - 1, monster[25] );
		boolean right = !isAirCell( monster[24] + 1, monster[25] + 1 ) && isPassable( monster[24] + 1, monster[25] );

		// True when the monster faces the player. An odd action faces right, and dx > 0 means
		// the player is to the right.
		boolean facesPlayer = ( dx > 0 ) == ( ( monster[4] & 1 ) != 0 );

		short[] type = TileMap.objectTypes[ monster[33] ];

		// Behavior 8 works like behavior 1 below, except that in range its attack intent is 13, a
		// dash.
		if ( monster[37] == 8 )
		{
			if ( monster[38] == 0 )
			{
				if ( seesPlayer )
				{
					monster[38] = 2;

					return true;
				}

				if ( monster[39] == 2 )
				{
					if ( !right )
					{
						monster[39] = 1;
					}
				}
				else if ( monster[39] == 1 )
				{
					if ( !left )
					{
						monster[39] = 2;
					}
				}
				else
				{
					monster[39] = 1;
				}
			}
			else if ( monster[38] == 2 )
			{
				if ( !seesPlayer )
				{
					monster[38] = 0;
					monster[60] = 0;

					return true;
				}

				// A wind-up still counting from state 1 forces attack intent 4 when it runs out
				// here.
				if ( monster[58] > 0 && --monster[58] == 0 )
				{
					monster[39] = 4;

					return true;
				}

				// Slot 60 is the pause after leaving range; the creature stands still until it
				// runs out.
				if ( monster[60] > 0 )
				{
					monster[60]--;
					monster[39] = 0;

					return true;
				}

				int offset;

				// Chases toward the player; in range and facing the player it enters state 1 with
				// the wind-up from type column 8.
				if ( ( offset = player[1] - monster[1] ) > 0 )
				{
					monster[39] = 2;

					if ( distance < monster[57] && facesPlayer )
					{
						monster[38] = 1;
						monster[58] = TileMap.objectTypes[ monster[33] ][8];
					}
				}
				else if ( offset < 0 )
				{
					monster[39] = 1;

					if ( offset > -monster[57] && ( monster[4] & 1 ) == 0 )
					{
						monster[38] = 1;
						monster[58] = TileMap.objectTypes[ monster[33] ][8];
					}
				}
			}
			else if ( monster[38] == 1 )
			{
				int offset;

				if ( ( offset = player[1] - monster[1] ) > 0 )
				{
					if ( offset < monster[57] && ( monster[4] & 1 ) != 0 )
					{
						monster[39] = 13;
					}
					else
					{
						monster[38] = 2;
						monster[60] = TileMap.objectTypes[ monster[33] ][9];
					}
				}
				else if ( offset < 0 )
				{
					if ( offset > -monster[57] && ( monster[4] & 1 ) == 0 )
					{
						monster[39] = 13;
					}
					else
					{
						monster[38] = 2;
						monster[60] = TileMap.objectTypes[ monster[33] ][9];
					}
				}
			}
			else
			{
				monster[38] = 0;
			}
		}
		else if ( monster[37] == 7 )
		{
			// Behavior 7: slot 62 is the dive cooldown, counting down only while not diving (slot
			// 61 is 0).
			if ( monster[61] == 0 && monster[62] > 0 )
			{
				monster[62]--;
			}

			if ( monster[38] == 0 )
			{
				if ( seesPlayer )
				{
					monster[38] = 2;

					return true;
				}

				if ( monster[39] == 2 )
				{
					if ( !right )
					{
						monster[39] = 1;
					}
				}
				else if ( monster[39] == 1 )
				{
					if ( !left )
					{
						monster[39] = 2;
					}
				}
				else
				{
					monster[39] = 1;
				}
			}
			else if ( monster[38] == 2 )
			{
				if ( !seesPlayer )
				{
					monster[38] = 0;
					monster[60] = 0;

					return true;
				}

				if ( monster[60] > 0 )
				{
					monster[60]--;
				}

				if ( distance < monster[57] && facesPlayer )
				{
					monster[38] = 1;
				}
				else if ( monster[60] <= 0 )
				{
					monster[39] = dx > 0 ? ( short )2 : ( short )1;
				}
				else
				{
					monster[39] = 0;
				}
			}
			else if ( monster[38] == 1 )
			{
				// Close enough (type column 12) with the cooldown over: start a dive, reloading
				// the cooldown from column 13.
				if ( distance < type[12] && monster[62] <= 0 )
				{
					monster[38] = 3;
					monster[61] = 1;
					monster[62] = type[13];
					monster[58] = 0;

					return true;
				}

				if ( distance < monster[57] && facesPlayer )
				{
					monster[39] = 4;
				}
				else
				{
					monster[38] = 2;
					monster[60] = type[9];
				}
			}
			else if ( monster[38] == 3 )
			{
				// On reaching the target column (slot 49) a new one is picked 5 columns past the
				// player, kept inside the walkable span; if the player has left dive range the
				// dive ends with a wind-up.
				if ( monster[24] == monster[49] )
				{
					if ( distance < type[12] )
					{
						monster[49] = ( short )( dx > 0 ? player[24] + 5 : player[24] - 5 );

						if ( monster[49] < monster[55] )
						{
							monster[49] = monster[55];
						}

						if ( monster[49] > monster[56] )
						{
							monster[49] = monster[56];
						}
					}
					else
					{
						monster[61] = 0;
						monster[58] = type[8];
						monster[38] = 1;
					}
				}
				else
				{
					// Not there yet: intent 10 flies toward column 49 on the creature's current
					// row.
					monster[39] = 10;
					monster[50] = monster[25];
				}
			}
			else
			{
				monster[38] = 0;
			}
		}
		else if ( monster[37] == 1 )
		{
			if ( monster[38] == 0 )
			{
				if ( seesPlayer )
				{
					monster[38] = 2;

					return true;
				}

				if ( monster[39] == 2 )
				{
					if ( !right )
					{
						monster[39] = 1;
					}
				}
				else if ( monster[39] == 1 )
				{
					if ( !left )
					{
						monster[39] = 2;
					}
				}
				else
				{
					monster[39] = 1;
				}
			}
			else if ( monster[38] == 2 )
			{
				if ( !seesPlayer )
				{
					monster[38] = 0;
					monster[60] = 0;

					return true;
				}

				if ( monster[58] > 0 && --monster[58] == 0 )
				{
					monster[39] = 4;

					return true;
				}

				if ( monster[60] > 0 )
				{
					monster[60]--;
					monster[39] = 0;

					return true;
				}

				int offset;

				if ( ( offset = player[1] - monster[1] ) > 0 )
				{
					monster[39] = 2;

					if ( distance < monster[57] && facesPlayer )
					{
						monster[38] = 1;
						monster[58] = TileMap.objectTypes[ monster[33] ][8];
					}
				}
				else if ( offset < 0 )
				{
					monster[39] = 1;

					if ( offset > -monster[57] && ( monster[4] & 1 ) == 0 )
					{
						monster[38] = 1;
						monster[58] = TileMap.objectTypes[ monster[33] ][8];
					}
				}
			}
			else if ( monster[38] == 1 )
			{
				int offset;

				if ( ( offset = player[1] - monster[1] ) > 0 )
				{
					if ( offset < monster[57] && ( monster[4] & 1 ) != 0 )
					{
						monster[39] = 4;
					}
					else
					{
						monster[38] = 2;
						monster[60] = TileMap.objectTypes[ monster[33] ][9];
					}
				}
				else if ( offset < 0 )
				{
					if ( offset > -monster[57] && ( monster[4] & 1 ) == 0 )
					{
						monster[39] = 4;
					}
					else
					{
						monster[38] = 2;
						monster[60] = TileMap.objectTypes[ monster[33] ][9];
					}
				}
			}
			else
			{
				monster[38] = 0;
			}
		}

		return true;
	}

	/**
	 * Spawns one shot from entity0. An emitter (kind 3) uses its own spawnTable row; other
	 * entities take the row from object type column 11, plus the power level minus 1 when it is
	 * above 0 (base row 4 at level 2 gives row 5). A row with a shot count in column 7 makes an
	 * emitter aimed at the player instead of a projectile. Types without column 11, or with -1
	 * there, fire nothing.
	 */
	private void fireProjectile( Vector list, short[] entity0, int x, int y )
	{
		if ( entity0 == null )
		{
			return;
		}

		short[] type;

		if ( entity0[32] == 3 )
		{
			type = spawnTable[ entity0[35] ];
		}
		else
		{
			short typeId = entity0[33];

			if ( TileMap.objectTypes[ typeId ].length <= 11 || TileMap.objectTypes[ typeId ][11] == -1 )
			{
				return;
			}

			int spawnRow = entity0[48] > 0 ? TileMap.objectTypes[ typeId ][11] + entity0[48] - 1 : TileMap.objectTypes[ typeId ][11];

			if ( ( type = spawnTable[ spawnRow ] )[7] != 0 )
			{
				createAttack( type[10] == 1 ? player[1] : x, type[11] == 1 ? player[2] : type[11] == 2 ? entity0[2] : 0, 0,
						entities.indexOf( entity0 ), entity0[34], spawnRow, type[7], player[1] > entity0[1] ? type[8] : -type[8], type[9] );

				return;
			}
		}

		// Flips the frame only for rows that allow it and for owners facing right (odd action).
		int flip = type[1] != 0 && ( entity0[4] & 1 ) != 0 ? 1 : 0;
		short[] entity1 = spriteManager.createSpriteSized( x, y, type[0], flip, type[5] != 0 ? 2 : 1, 0, -1, 0, 28 );
		entity1[35] = type[2];
		// Horizontal speed follows the owner's facing; the shot keeps the owner's team so tryHit
		// skips that side.
		entity1[36] = ( short )( ( entity0[4] & 1 ) != 0 ? type[3] : -type[3] );
		entity1[37] = type[4];
		entity1[39] = type[6];
		entity1[32] = 2;
		entity1[34] = entity0[34];
		entity1[1] = ( short )x;
		entity1[2] = ( short )y;

		list.addElement( entity1 );

		addEntity( entity1 );
	}

	/**
	 * Makes an unpainted emitter (kind 3) that updateGame moves by speed each tick and that fires
	 * every interval ticks until shotCount shots are out or its owner is gone or dying. Slot 40
	 * keeps the owner's Vector index and slot 4 its action.
	 */
	private short[] createAttack( int x, int y, int attackId, int ownerIndex, int team, int spawnId, int shotCount, int speed, int interval )
	{
		short[] owner = ( short[] )entities.elementAt( ownerIndex );

		short[] entity = spriteManager.createSpriteSized( x, y, 0, 0, 0, 0, -1, 0, 25 );
		entity[32] = 3;
		entity[33] = ( short )attackId;
		entity[34] = ( short )team;
		entity[35] = ( short )spawnId;
		entity[36] = ( short )shotCount;
		entity[37] = ( short )speed;
		entity[38] = ( short )interval;
		entity[39] = ( short )interval;
		entity[40] = ( short )ownerIndex;
		entity[4] = owner[4];
		entity[1] = ( short )x;
		entity[2] = ( short )y;

		addEntity( entity );

		return entity;
	}

	/**
	 * First open popup of the given type (slot 17), or null.
	 */
	private short[] findSavedScene( int state )
	{
		short[] scene = null;

		for ( int i = 0; i < savedScenes.size(); i++ )
		{
			short[] candidate;

			if ( ( candidate = ( short[] )savedScenes.elementAt( i ) ) != null && candidate[17] == state )
			{
				scene = candidate;

				break;
			}
		}

		return scene;
	}

	/**
	 * Starts sliding the room at nodeId into an empty neighbour, checked up, down, left, then
	 * right; with none, nothing happens. The node is emptied at once and the room id kept in
	 * oldRoomId until updateWorld sets it down.
	 */
	private void startRoomMove( int nodeId, int moveSpeed )
	{
		byte targetNode;

		if ( roomGraph[ nodeId ][1] != -1 && rooms[ roomGraph[ nodeId ][1] ][2] == -1 )
		{
			targetNode = roomGraph[ nodeId ][1];
		}
		else if ( roomGraph[ nodeId ][3] != -1 && rooms[ roomGraph[ nodeId ][3] ][2] == -1 )
		{
			targetNode = roomGraph[ nodeId ][3];
		}
		else if ( roomGraph[ nodeId ][2] != -1 && rooms[ roomGraph[ nodeId ][2] ][2] == -1 )
		{
			targetNode = roomGraph[ nodeId ][2];
		}
		else
		{
			if ( roomGraph[ nodeId ][4] == -1 || rooms[ roomGraph[ nodeId ][4] ][2] != -1 )
			{
				return;
			}

			targetNode = roomGraph[ nodeId ][4];
		}

		oldRoomId = rooms[ nodeId ][2];

		rooms[ nodeId ][2] = -1;

		emptyNode = nodeId;
		this.targetNode = targetNode;
		this.moveSpeed = moveSpeed;
		movingSprite = spriteManager.createSprite( rooms[ nodeId ][0], rooms[ nodeId ][1], 13, tileInfo[ oldRoomId ][0], 0, roomState[ oldRoomId ], roomState[ oldRoomId ], 0 );
	}

	/**
	 * Shots with no speed last until their animation ends, shots with a lifetime last that many
	 * ticks, and the rest last until they leave the map; a shot still alive moves by its speed.
	 */
	private void updateProjectile( short[] entry )
	{
		if ( entry[36] == 0 && entry[37] == 0 )
		{
			if ( SpriteManager.isActionDone( entry ) )
			{
				removeEntity( entities, entry );
				effects.removeElement( entry );

				return;
			}
		}
		else if ( entry[39] != 0 )
		{
			if ( --entry[39] <= 0 )
			{
				removeEntity( entities, entry );
				effects.removeElement( entry );

				return;
			}
		}
		else if ( entry[36] != 0 && ( entry[1] > tileMap.mapPixelSize[0] || entry[1] < 0 ) || entry[37] != 0 && ( entry[2] > tileMap.mapPixelSize[1] || entry[2] < 0 ) )
		{
			removeEntity( entities, entry );
			effects.removeElement( entry );

			return;
		}

		entry[1] += entry[36];
		entry[2] += entry[37];
	}

	/**
	 * Title menu keys while choosing: up/left and down/right wrap around; fire or right soft
	 * toggles sound or quits in place, and any other entry starts the title's exit action
	 * (menuState 2) for updateMainMenu to finish.
	 */
	private void updateMenuNav()
	{
		if ( menuState != 1 )
		{
			return;
		}

		if ( isKeyPressed( KEY_UP ) || isKeyPressed( KEY_LEFT ) )
		{
			if ( --menuIndex < 0 )
			{
				menuIndex = menuItems.size() - 1;
			}

			// Refreshes texts[0][0], the shown label, with the sound word filled in.
			refreshSoundText();
		}
		else if ( isKeyPressed( KEY_DOWN ) || isKeyPressed( KEY_RIGHT ) )
		{
			if ( ++menuIndex >= menuItems.size() )
			{
				menuIndex = 0;
			}

			refreshSoundText();
		}
		else if ( isKeyPressed( KEY_FIRE ) || isKeyPressed( KEY_RIGHTSOFT ) )
		{
			String label = ( String )menuItems.elementAt( menuIndex );

			if ( label.equals( spriteManager.texts[0][4] ) )
			{
				setSoundEnabled( !isSoundEnabled() );
				saveData = GameUtils.setBoolProp( saveData, 0, isSoundEnabled() );
				refreshSoundText();
			}
			else if ( label.equals( spriteManager.texts[0][9] ) )
			{
				quit();
			}
			else
			{
				spriteManager.setAction( titleSprite, 0, -1, 0, -1, 0 );

				menuState = 2;
			}
		}
	}

	/**
	 * Stage keys in priority order: open yes/no dialogs, any other message box (which blocks all
	 * keys), the popup and pause soft keys, then the player's intent.
	 */
	private void handleTriggers()
	{
		// Yes/no dialogs accept the soft keys only once their text is fully shown (19 is set by
		// updateDialog).
		if ( choiceOpen )
		{
			if ( dialogSprite[19] != 0 )
			{
				if ( isKeyPressed( KEY_RIGHTSOFT ) )
				{
					choiceOpen = false;

					// The saving text is shown before writeSave, which blocks; writeSave's
					// redrawing flag keeps it painted. A failed save closes it without the saved
					// text.
					showTextBox( new String[] { spriteManager.texts[4][5] }, 0, true );

					if ( writeSave() )
					{
						showTextBox( new String[] { spriteManager.texts[4][0] }, 0, false );
					}
					else
					{
						dialogSprite[20] = 1;
					}

					return;
				}

				if ( isKeyPressed( KEY_LEFTSOFT ) )
				{
					choiceOpen = false;

					dialogSprite[20] = 1;
				}
			}

			return;
		}

		if ( promptOpen )
		{
			if ( dialogSprite[19] != 0 )
			{
				if ( isKeyPressed( KEY_RIGHTSOFT ) )
				{
					promptOpen = false;
					currentNode = 0;

					// Back to node 0 in mode 0 at the type-5 spawn.
					startTransition( currentNode, 0, 5 );

					dialogSprite[20] = 1;

					return;
				}

				if ( isKeyPressed( KEY_LEFTSOFT ) )
				{
					promptOpen = false;

					dialogSprite[20] = 1;
				}
			}

			return;
		}

		if ( dialogSprite != null )
		{
			return;
		}

		if ( isKeyPressed( KEY_RIGHTSOFT ) )
		{
			// Right soft opens the main popup (type 0, no parent).
			saveScene( 8, 0, 0, -1 );

			return;
		}

		if ( isKeyPressed( KEY_LEFTSOFT ) )
		{
			if ( counterSprite == null )
			{
				showCounter( true );
			}
			else
			{
				showCounter( false );
			}
		}

		if ( counterSprite != null )
		{
			return;
		}

		if ( player != null )
		{
			int trig = keyHoldTime( KEY_FIRE );

			// During the type-3 hit effect the player cannot move.
			if ( player[65] != 0 )
			{
				player[39] = 0;
			}
			else if ( keyHoldTime( KEY_LEFT ) != 0 )
			{
				player[39] = 1;
			}
			else if ( keyHoldTime( KEY_RIGHT ) != 0 )
			{
				player[39] = 2;
			}
			else if ( keyHoldTime( KEY_UP ) != 0 )
			{
				player[39] = 3;
			}
			else if ( trig != 0 && lastTrigger < trig )
			{
				// A new fire step goes first to the portal, trap and hint zones; elsewhere it
				// charges an attack.
				if ( portalZone != null && player[24] >= portalZone[0] && player[24] <= portalZone[2] && player[25] >= portalZone[1] && player[25] <= portalZone[3] )
				{
					openWorldMap();

					return;
				}

				if ( trapZone != null && stageMode == 0 && roomState[ rooms[ currentNode ][2] ] == 0 && player[24] >= trapZone[0] && player[24] <= trapZone[2] && player[25] >= trapZone[1]
						&& player[25] <= trapZone[3] )
				{
					startTransition( currentNode, 1, 11 );

					return;
				}

				if ( hintZone != null && player[24] >= hintZone[0] && player[24] <= hintZone[2] && player[25] >= hintZone[1] && player[25] <= hintZone[3] )
				{
					showDialog( 15, 2, new String[] { spriteManager.texts[4][4] }, 50, 20, true );
					choiceOpen = true;
				}
				else
				{
					short action;

					// Each attack step adds one to the charge unless an attack action is running;
					// updateGame turns a charge of 5 or 10 into a charged action.
					if ( ( action = player[4] ) != 5 && action != 4 )
					{
						player[39] = 14;
						player[64]++;
					}

					lastTrigger = trig;
				}
			}
			else if ( player[64] != 0 )
			{
				// Released with charge: attack intent 4, which also clears the charge.
				player[39] = 4;

				lastTrigger = -1;
			}
			else
			{
				player[39] = 0;

				lastTrigger = -1;
			}
		}

		// Key code 1 outside node 0 in mode 0 asks about returning to the start.
		if ( isKeyPressed( 1 ) && currentNode != 0 && stageMode == 0 )
		{
			showDialog( 15, 2, new String[] { spriteManager.texts[4][6] }, 50, 0, true );
			promptOpen = true;
		}

		if ( isKeyPressed( KEY_STAR ) )
		{
			showRooms = !showRooms;
		}
	}

	/**
	 * Advances the message box and returns true while one exists, which halts the rest of the
	 * stage update. In phase 1 the text comes out; once it is all out, slot 18 counts down and, if
	 * the box may close, the closing action starts (phase 2); when that ends the box is dropped. A
	 * delay of 20 closes about 20 ticks after the last letter.
	 */
	private boolean updateDialog( short[] sprite )
	{
		if ( sprite != null )
		{
			if ( dialogSprite[21] != 0 )
			{
				return true;
			}

			if ( sprite[17] == 0 )
			{
				if ( SpriteManager.isActionDone( sprite ) )
				{
					sprite[17] = 1;
				}
			}
			else if ( sprite[17] == 2 )
			{
				if ( SpriteManager.isActionDone( sprite ) )
				{
					dialogSprite = null;

					dialogLayout = null;
					dialogTexts = null;
				}
			}
			else if ( sprite[17] == 1 && !advanceText( dialogTexts, dialogLayout ) )
			{
				sprite[19] = 1;

				if ( --sprite[18] <= 0 && sprite[20] != 0 )
				{
					spriteManager.setAction( sprite, sprite[4], -1, 0, -1, 0 );

					sprite[17] = 2;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Lays out or draws the message box text when elementId equals the box's slot 16. While the
	 * box opens or closes, layout slot 17 is set, which pauses advanceText.
	 */
	private boolean drawDialogIfActive( Graphics g, short[] subject, int x, int y, int offsetX, int offsetY, int w, int h, int style, int effect, int color, int backColor, int elementId )
	{
		if ( dialogSprite != null && dialogSprite == subject && elementId == subject[16] )
		{
			if ( g == null )
			{
				dialogTexts = wrapText( font, dialogTexts, w, true );
				dialogLayout = createMenuLayout( font, getFontMetrics(), dialogTexts, w, h, 1, 5, 0 );
			}
			else
			{
				dialogLayout[17] = dialogSprite[17] != 1 ? 1 : 0;

				drawTextLines( g, dialogTexts, dialogLayout, x + offsetX, y + offsetY, style, effect, color, backColor );
			}

			return true;
		}

		return false;
	}

	// Layout for text that is revealed letter by letter.
	private int[] createMenuLayout( Font f, int[] param, String[] texts, int w, int h, int charDelay, int lineDelay, int extra )
	{
		int[] flags;

		( flags = layoutText( f, param, texts, w, h, true, 7 + extra ) )[12] = 0;
		// Reveal state: 12 line being revealed, 13 letters shown on it, 14 ticks per letter, 15
		// pause after a line, 16 countdown, 17 paused, 18 finished; the 7 extra slots make room
		// for 12 to 18.
		flags[13] = 0;
		flags[14] = charDelay;
		flags[16] = charDelay;
		flags[15] = lineDelay;
		flags[17] = 0;
		flags[18] = 0;

		return flags;
	}

	/**
	 * Opening fills texts[5][0] with the treasure count and mutes sound; closing restores sound
	 * from the saved preference.
	 */
	private void showCounter( boolean show )
	{
		if ( show && counterSprite == null )
		{
			counterSprite = spriteManager.createSprite( 0, 0, 10, 2, 1, 0, -1, 0 );
			spriteManager.texts[5][0] = replaceToken( spriteManager.texts[5][6], "[BOXCOUNT]", String.valueOf( nazhaOperationFlags[3] ) );

			setSoundEnabled( false );

			return;
		}

		if ( !show )
		{
			counterSprite = null;
			setSoundEnabled( GameUtils.getBoolProp( saveData, 0, true ) );
		}
	}

	/**
	 * A treasure (column 4) shows its name, sets the room's state to 1, counts it and starts the
	 * 50-tick timer that reloads the room. Power-ups raise the level to at most 2; healing is
	 * capped at full health.
	 */
	private void collectItem( short[] entry )
	{
		if ( pickupTable[ entry[33] ][4] != 0 )
		{
			messageTimer = 50;

			String itemText = replaceToken( spriteManager.texts[5][5], "[ITEM]", itemNames[ itemTable[ pickupTable[ entry[33] ][4] ][0] ] );

			showDialog( 15, 1, new String[] { itemText }, 50, 20, false );

			roomState[ rooms[ currentNode ][2] ] = 1;

			nazhaOperationFlags[3]++;
		}

		if ( pickupTable[ entry[33] ][2] != 0 && player[48] < 2 )
		{
			player[48]++;
		}

		if ( pickupTable[ entry[33] ][3] != 0 )
		{
			player[42] += pickupTable[ entry[33] ][3];

			if ( player[42] > player[43] )
			{
				player[42] = player[43];
			}

			player[45] = 0;
		}

		removeEntity( entities, entry );
		pickups.removeElement( entry );
	}

	/**
	 * Writes NAZHA2SAVE: six flag ints, currentNode, then a room id byte and a roomState byte for
	 * each of the 22 nodes, then health and power as shorts, 76 bytes in all. restoreSave reads
	 * the same order. Any exception leaves the result false.
	 */
	private boolean writeSave()
	{
		int i;
		boolean saved = false;
		redrawing = true;

		setLoading( true );

		try
		{
			Thread.sleep( 1000L );
		}
		catch ( Exception e )
		{
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream( bos );

		try
		{
			i = 0;

			while ( i < nazhaOperationFlags.length )
			{
				s.writeInt( nazhaOperationFlags[i] );

				i++;
			}

			s.writeInt( currentNode );

			i = 0;

			while ( i < rooms.length )
			{
				s.writeByte( rooms[i][2] );
				s.writeByte( roomState[i] );

				i++;
			}

			s.writeShort( player[42] );
			s.writeShort( player[46] );

			saved = GameUtils.saveRecord( "NAZHA2SAVE", bos.toByteArray() );
		}
		catch ( Exception ex )
		{
		}
		finally
		{
			try
			{
				s.close();
				bos.close();
			}
			catch ( Exception e )
			{
			}
		}

		setLoading( false );

		redrawing = false;

		return saved;
	}

	private void handleInput()
	{
		if ( isKeyPressed( KEY_DOWN ) )
		{
			advanceLine( sceneParams );
		}
		else if ( isKeyPressed( KEY_UP ) )
		{
			retreatLine( sceneParams );
		}
		else if ( isKeyPressed( KEY_LEFTSOFT ) )
		{
			restoreScene( false );
		}

		if ( isKeyPressed( KEY_FIRE ) || isKeyPressed( KEY_RIGHTSOFT ) )
		{
			if ( pendingScene[17] == 0 )
			{
				if ( sceneParams[0] == 0 )
				{
					restoreScene( true );
				}
				else if ( sceneParams[0] == 1 )
				{
					showMenu( 3, 0, spriteManager.texts[6][1], spriteManager.texts[1], menuLayout1 );
				}
				else if ( sceneParams[0] == 2 )
				{
					saveScene( 8, 2, 2, pendingScene[17] );
				}
				else if ( sceneParams[0] == 3 )
				{
					saveScene( 8, 1, 1, pendingScene[17] );
				}
			}
			else if ( pendingScene[17] == 1 )
			{
				if ( sceneParams[0] == 0 )
				{
					restoreScene( true );

					showCounter( false );
					showTitle( false );
				}
				else if ( sceneParams[0] == 1 )
				{
					restoreScene( true );
				}
			}
			else if ( pendingScene[17] == 2 )
			{
				if ( sceneParams[0] == 0 )
				{
					// Sound stays off while the pause overlay is up, though on is saved.
					setSoundEnabled( counterSprite == null );
					saveData = GameUtils.setBoolProp( saveData, 0, true );
					restoreScene( false );
				}
				else if ( sceneParams[0] == 1 )
				{
					setSoundEnabled( false );
					saveData = GameUtils.setBoolProp( saveData, 0, false );

					restoreScene( false );
				}
			}
		}
	}

	/**
	 * Creates a team-1 creature for each map spawn {type, cell x, cell y, behavior} and marks its
	 * images, so loadStage loads only what the stage uses.
	 */
	private void spawnNpcs()
	{
		for ( int i = 0; i < TileMap.spawns.length; i++ )
		{
			short[] spawn = TileMap.spawns[i];
			short[] type = TileMap.objectTypes[ spawn[0] ];

			addEntity( createEnemy( spawn[1], spawn[2], spawn[0], 1, type[0], 1, type[6], spawn[3] ) );

			stageSprite = markSpriteImages( stageSprite, type[0] );
		}
	}

	/**
	 * Moves the avatar to the neighbour in roomGraph column direction and sets its offset to old
	 * minus new, so it is drawn at the old node and eased over. From (40, 60) to (80, 60) the
	 * offset is -40.
	 */
	private void moveDirection( int direction )
	{
		byte nextNode;

		if ( ( nextNode = roomGraph[ currentNode ][ direction ] ) == -1 )
		{
			return;
		}

		int deltaX = rooms[ currentNode ][0] - rooms[ nextNode ][0];
		int deltaY = rooms[ currentNode ][1] - rooms[ nextNode ][1];

		currentNode = nextNode;

		avatarSprite[1] = ( short )deltaX;
		avatarSprite[2] = ( short )deltaY;
	}

	/**
	 * Fresh game state: no player (loadStage creates one), flags cleared, room layout 0 with every
	 * state 0, and the continue entry enabled for later.
	 */
	private void resetGame()
	{
		resumed = true;
		counterSprite = null;

		resetFlags();

		gameOverSprite = null;
		overlaySprite = null;
		player = null;
		frontSprite = spriteManager.createSprite( 0, 0, 21, 0, 2, 0, -1, 0 );
		targetMarker = spriteManager.createSprite( 0, 0, 21, 2, 2, 0, -1, 0 );
		effectSprite = spriteManager.createSprite( 0, 0, 26, 0, 2, 0, -1, 0 );
		avatarSprite = spriteManager.createSprite( 0, 0, 16, 0, 2, 0, -1, 0 );

		GameEngineCanvas.state = 2;

		loadRooms( 0 );

		roomState = new byte[ rooms.length ];
	}

	/**
	 * Refills the open message box with new text; dialogSprite must exist.
	 */
	private void showTextBox( String[] texts, int delay, boolean waitForKey )
	{
		dialogSprite[18] = ( short )delay;
		dialogSprite[19] = 0;

		dialogTexts = texts;

		spriteManager.prepareSprite( null, dialogSprite, 0, 0, true, true );

		// Reuses the open dialog; waitForKey true keeps it open until a key.
		dialogSprite[20] = ( short )( waitForKey ? 0 : 1 );
	}

	/**
	 * Draws the visible lines from the scroll offset; with cursor set the selected line swaps its
	 * colours.
	 */
	private void drawTextWithCursor( Graphics g, String[] texts, int[] menuLayout, int x, int y, int style, int effect, int color, int backColor, boolean cursor )
	{
		int lineX = x + menuLayout[6];
		int lineY = y + menuLayout[7];

		for ( int i = 0; i < menuLayout[10] && i + menuLayout[11] < texts.length; i++ )
		{
			if ( cursor && menuLayout[0] == i + menuLayout[11] )
			{
				spriteManager.drawText( g, texts[ i + menuLayout[11] ], lineX, lineY, style, effect, backColor, color, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				spriteManager.drawText( g, texts[ i + menuLayout[11] ], lineX, lineY, style, effect, color, backColor, Graphics.TOP | Graphics.LEFT );
			}

			lineY += menuLayout[5];
		}
	}

	/**
	 * Replaces any open message box; time is stored in slot 16, the text element the box draws.
	 */
	private void showDialog( int anim, int action, String[] texts, int time, int delay, boolean waitForKey )
	{
		dialogSprite = spriteManager.createSpriteSized( 0, 0, anim, action, 1, 0, -1, 0, 6 );

		dialogSprite[16] = ( short )time;
		dialogSprite[17] = 0;
		dialogSprite[18] = ( short )delay;
		dialogSprite[19] = 0;
		dialogSprite[20] = ( short )( waitForKey ? 0 : 1 );
		dialogTexts = texts;

		spriteManager.prepareSprite( null, dialogSprite, 0, 0, true, true );
	}

	/**
	 * Loads a room: map from tileInfo column 2 of the room at nodeId, boss images for mode 1 or
	 * node 17, exits opened or walled by updateLocks, the player placed at the spawn trigger of
	 * type spawnId, creatures spawned and layer-2 cells turned into sprites. Music follows node
	 * and mode.
	 */
	private void loadStage( int nodeId, int mode, int spawnId )
	{
		warnedTreasure = false;
		stageMode = mode;
		tileMap.unload();

		int imageSet = mode == 0 && nodeId != 17 ? GameScreen.imgStage : GameScreen.imgBoss;

		tileMap.load( "/res/NaZha176x208.jMef", tileInfo[ rooms[ nodeId ][2] ][2], mode );

		short tileId = spriteManager.getPartValue( spriteManager.getFramePart( 19, tileMap.getCellValue( 0, 0, 2 ) - 1, 0, 0 ), 1 );

		stageSprite = spriteManager.setImageFlag( GameScreen.imageGroups[ imageSet ], tileId, true );

		tileMap.setBackground( tileId, 11, 13 );

		// New lists on each load; the player is added first, so it takes index 0.
		entities = new Vector();
		currentSprites = new short[] { -2, -2 };
		posTable = new short[] { -2, -2 };

		currentNode = nodeId;

		// Needs currentNode already set; it rewrites exit cells before anyone is placed.
		updateLocks();

		tileMap.setScrollCell( 0, 0 );
		tileMap.setImages( spriteManager.images );

		short[] spawn = findTriggerByType( spawnId );

		if ( player == null )
		{
			player = createEnemy( spawn[0], spawn[1], 0, 0, 28, 1, TileMap.objectTypes[0][6], 5 );
		}
		else
		{
			// A kept player is moved to the spawn cell and keeps health and power.
			player[24] = spawn[0];
			player[25] = spawn[1];

			syncPosition( player );
		}

		// Cancels any jump in progress.
		player[35] = 0;

		addEntity( player );
		spawnNpcs();

		spriteManager.loadImages( stageSprite );

		portalZone = findTriggerByType( 9 );
		trapZone = findTriggerByType( 11 );
		hintZone = findTriggerByType( 10 );
		tileLayers = new short[ tileMap.getRowCount( 2 ) ][];

		for ( int i = 0; i < tileLayers.length; i++ )
		{
			int index;

			// Layer-2 cells give frame, column and row; frame 1 is shown as frame 2 in a room
			// whose state is set.
			if ( ( index = tileMap.getCellValue( 2, i, 2 ) - 1 ) == 1 && roomState[ rooms[ currentNode ][2] ] != 0 )
			{
				index = 2;
			}

			tileLayers[i] = spriteManager.createSprite( tileMap.getCellValue( 2, i, 0 ) * TileMap.cellSize[0],
					tileMap.getCellValue( 2, i, 1 ) * TileMap.cellSize[1] + TileMap.cellSize[1] - 1, tileMap.getTileIndex( 2 ), index,
					2, 0, -1, 0 );
		}

		// Cleared so the map does not also draw these cells.
		tileMap.clearLayer( 2 );

		if ( roomState[ rooms[ currentNode ][2] ] != 0 )
		{
			trapZone = null;
		}

		tileMap.setImages( spriteManager.images );

		centerView( player );

		if ( nodeId == 0 )
		{
			playMusic( 2 );

			return;
		}

		if ( nodeId == 17 )
		{
			playMusic( 6 );

			return;
		}

		if ( mode == 1 )
		{
			playMusic( 5 );

			return;
		}

		playMusic( 1 );
	}

	private static void enterPlayMode()
	{
		GameEngineCanvas.state = 2;
	}

	/**
	 * Loads NAZHA2SAVE if present: resets the game, reads the fields in writeSave order, loads the
	 * saved node at the type-10 spawn, then restores health and power. Slot 45 at -1 forces the
	 * bar to recompute. A read error returns false after resetGame has already run.
	 */
	private boolean restoreSave()
	{
		boolean restored = false;
		byte[] data;

		if ( ( data = GameUtils.loadRecord( "NAZHA2SAVE" ) ) != null )
		{
			setLoading( true );

			try
			{
				Thread.sleep( 2000L );
			}
			catch ( Exception e )
			{
			}

			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			DataInputStream s = new DataInputStream( bis );

			try
			{
				resetGame();

				int i = 0;

				while ( i < nazhaOperationFlags.length )
				{
					nazhaOperationFlags[i] = s.readInt();

					i++;
				}

				currentNode = s.readInt();

				i = 0;

				while ( i < rooms.length )
				{
					rooms[i][2] = ( short )s.readByte();
					roomState[i] = s.readByte();

					i++;
				}

				short health = s.readShort();
				short power = s.readShort();

				loadStage( currentNode, 0, 10 );

				player[42] = health;
				player[45] = -1;
				player[46] = power;

				restored = true;
			}
			catch ( Exception e )
			{
			}
			finally
			{
				try
				{
					s.close();
					bis.close();
				}
				catch ( Exception e )
				{
				}
			}
		}

		setLoading( false );

		return restored;
	}

	/**
	 * Fits texts in a w by h box with param[3] as line height and param[5] as gap: with h 100,
	 * height 12 and gap 4, six lines fit, 92 pixels tall, 4 from the top. Slots: 0 selection, 1
	 * and 2 scroll range, 3 and 4 text size, 5 line step, 6 and 7 centring offsets, 8 line count,
	 * 9 pages, 10 rows drawn (the line count when fewer and flag is set), 11 first row shown.
	 */
	private static int[] layoutText( Font f, int[] param, String[] texts, int w, int h, boolean flag, int extra )
	{
		int maxStrWidth = 0;

		for ( int i = 0; i < texts.length; i++ )
		{
			int len;

			if ( ( len = f.stringWidth( texts[i] ) ) > maxStrWidth )
			{
				maxStrWidth = len;
			}
		}

		int total = texts.length;
		int maxVisible;
		int contentHeight = ( maxVisible = ( h + param[5] ) / ( param[3] + param[5] ) ) * ( param[3] + param[5] ) - param[5];

		int[] flags;
		( flags = new int[ 12 + extra ] )[0] = 0;

		flags[11] = 0;
		flags[1] = 0;
		flags[2] = total - maxVisible;
		flags[8] = total;

		flags[3] = maxStrWidth;
		flags[4] = contentHeight;
		flags[6] = ( w - maxStrWidth ) / 2;
		flags[7] = ( h - contentHeight ) / 2;
		flags[9] = ( total - 1 ) / maxVisible + 1;
		flags[10] = flag && maxVisible > total ? total : maxVisible;

		flags[5] = param[3] + param[5];

		return flags;
	}

	/**
	 * One stage tick. A fade, the pause overlay or a message box ends it early, as do the treasure
	 * reload timer, the ending timer and a finished game-over. Then come zone texts, exits, player
	 * contact checks and each entity's update, and the view follows the player.
	 */
	private void updateGame()
	{
		if ( fadeSprite != null )
		{
			if ( SpriteManager.isActionDone( fadeSprite ) )
			{
				fadeSprite = null;

				if ( transitionPending )
				{
					endTransition();
				}

				flushGraphics();
			}

			return;
		}

		handleTriggers();

		if ( counterSprite != null )
		{
			return;
		}

		if ( updateDialog( dialogSprite ) )
		{
			return;
		}

		if ( messageTimer > 0 && --messageTimer == 0 )
		{
			startTransition( currentNode, 0, 11 );

			return;
		}

		if ( fadeTimer > 0 && --fadeTimer == 0 )
		{
			startEnding();

			return;
		}

		if ( gameOverSprite != null && SpriteManager.isActionDone( gameOverSprite ) )
		{
			resumed = false;

			showTitle( resumed );

			return;
		}

		if ( targetTimer > 0 && --targetTimer == 0 )
		{
			target = null;
		}

		if ( player[65] > 0 )
		{
			player[65]--;
		}

		// Each zone text shows once per game, remembered in the saved flags.
		if ( portalZone != null && nazhaOperationFlags[0] == 0 && portalZone[0] <= player[24] && portalZone[2] >= player[24] && portalZone[1] <= player[25] && portalZone[3] >= player[25] )
		{
			nazhaOperationFlags[0] = 1;

			showDialog( 15, 1, new String[] { spriteManager.texts[4][2] }, 50, 20, false );
		}

		if ( hintZone != null && nazhaOperationFlags[1] == 0 && hintZone[0] <= player[24] && hintZone[2] >= player[24] && hintZone[1] <= player[25] && hintZone[3] >= player[25] )
		{
			nazhaOperationFlags[1] = 1;

			showDialog( 15, 1, new String[] { spriteManager.texts[4][1] }, 50, 20, false );
		}

		if ( trapZone != null && nazhaOperationFlags[2] == 0 && trapZone[0] <= player[24] && trapZone[2] >= player[24] && trapZone[1] <= player[25] && trapZone[3] >= player[25] )
		{
			nazhaOperationFlags[2] = 1;

			showDialog( 15, 1, new String[] { spriteManager.texts[4][3] }, 50, 20, false );
		}

		// Exits are checked only while the player stands in a passable cell.
		if ( isPassable( player[24], player[25] ) )
		{
			for ( int i = 0; i < TileMap.triggers.length; i++ )
			{
				// Trigger types 1 to 4 lead left, right, up and down (roomGraph columns 2, 4, 1,
				// 3), entering at spawns 6, 5, 8 and 7.
				if ( TileMap.triggers[i][4] >= 1 && TileMap.triggers[i][4] <= 4
						&& TileMap.triggers[i][0] <= player[24] && TileMap.triggers[i][2] >= player[24]
						&& TileMap.triggers[i][1] <= player[25] && TileMap.triggers[i][3] >= player[25] )
				{
					byte nextNode = -1;
					int spawnId = -1;

					if ( TileMap.triggers[i][4] == 1 )
					{
						nextNode = roomGraph[ currentNode ][2];
						spawnId = 6;
					}
					else if ( TileMap.triggers[i][4] == 2 )
					{
						nextNode = roomGraph[ currentNode ][4];
						spawnId = 5;
					}
					else if ( TileMap.triggers[i][4] == 3 )
					{
						nextNode = roomGraph[ currentNode ][1];
						spawnId = 8;
					}
					else if ( TileMap.triggers[i][4] == 4 )
					{
						nextNode = roomGraph[ currentNode ][3];
						spawnId = 7;
					}

					// Entering the node holding room id 1 needs 15 treasures; otherwise the
					// warning shows once and no other exit is checked this tick.
					if ( rooms[ nextNode ][2] == 1 && nazhaOperationFlags[3] < 15 )
					{
						if ( !warnedTreasure )
						{
							showDialog( 15, 1, new String[] { "还没有收集到15各宝物" }, 50, 20, false );

							warnedTreasure = true;
						}

						break;
					}

					startTransition( nextNode, 0, spawnId );

					return;
				}
			}
		}

		updateTargets();

		// Walks slots from last to first; removals only null a slot, so indexes stay put.
		for ( int i = entities.size() - 1; i >= 0; i-- )
		{
			short[] node;

			if ( ( node = ( short[] )entities.elementAt( i ) ) == null )
			{
				continue;
			}

			short previousY = node[2];
			short previousX = node[1];

			if ( node[32] == 3 )
			{
				short[] owner;

				// Emitters live while their owner exists and is not dying (action 2 or 3).
				if ( ( owner = ( short[] )entities.elementAt( node[40] ) ) != null && ( owner[4] & 0xFE ) != 2 )
				{
					if ( --node[39] <= 0 )
					{
						fireProjectile( effects, node, node[1], node[2] );

						if ( --node[36] <= 0 )
						{
							removeEntity( entities, node );

							continue;
						}

						node[39] = node[38];
					}

					node[1] += node[37];
				}
				else
				{
					removeEntity( entities, node );
				}
			}
			else if ( node[32] == 1 )
			{
				// Pickups with a lifetime vanish when it runs out; 0 keeps them.
				if ( node[34] > 0 && --node[34] == 0 )
				{
					removeEntity( entities, node );
					pickups.removeElement( node );
				}
			}
			else if ( node[32] == 2 )
			{
				updateProjectile( node );

				findTarget( node );
			}
			else
			{
				short action = node[4];
				// On ground: not jumping, no vertical sub-cell offset and ground below.
				boolean onGround = node[35] == 0 && node[27] == 0 && !isAirCell( node[24], node[25] + 1 );

				if ( node[41] > 0 )
				{
					node[41]--;
				}

				if ( node[58] > 0 )
				{
					node[58]--;
				}

				// Hit this tick: with no health left the dying action plays once; the player also
				// loses a power level.
				if ( node[40] != 0 )
				{
					node[40] = 0;

					if ( node[42] <= 0 )
					{
						node[41] = 0;

						spriteManager.setAction( node, 2 + ( action & 1 ), 1, 0, -1, 0 );
					}

					if ( node == player && player[48] > 0 )
					{
						player[48]--;
					}
				}

				// Actions come in pairs whose low bit is the facing, so "n + (action & 1)"
				// keeps the facing. Dying (2, 3) skips all movement.
				if ( action != 2 && action != 3 )
				{
					if ( updateMonster( node ) && action != 9 && action != 8 )
					{
						if ( action != 15 && action != 14 )
						{
							if ( action != 5 && action != 4 )
							{
								if ( action != 18 && action != 19 )
								{
									if ( node[39] == 14 )
									{
										// Holding fire charges: 10 steps give action 18/19, 5 give
										// 16/17.
										if ( player[64] >= 10 )
										{
											if ( action != 18 && action != 19 )
											{
												spriteManager.setAction( node, 18 + ( action & 1 ), 1, 0, -1, 0 );
											}
										}
										else if ( player[64] >= 5 && action != 16 && action != 17 )
										{
											spriteManager.setAction( node, 16 + ( action & 1 ), 2, 0, -1, 0 );
										}
									}
									else if ( node[61] != 0 )
									{
										// Diving creatures take off (10/11) and then loop the
										// flying action (12/13).
										if ( action != 12 && action != 13 )
										{
											if ( action != 10 && action != 11 )
											{
												spriteManager.setAction( node, 10 + ( action & 1 ), 1, 0, -1, 0 );
											}
											else
											{
												if ( !SpriteManager.isActionDone( node ) )
												{
													continue;
												}

												spriteManager.setAction( node, 12 + ( action & 1 ), 2, 0, -1, 0 );
											}
										}
									}
									else if ( action != 12 && action != 13 )
									{
										if ( ( action == 10 || action == 11 ) && SpriteManager.isActionDone( node ) )
										{
											spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );
										}
									}
									else
									{
										spriteManager.setAction( node, 10 + ( action & 1 ), -1, 0, -1, 0 );
									}

									// Intents: 0 idle, 6 face the player, 4 attack, 13 dash for 20
									// ticks, 1 and 2 walk, 10 fly to the dive column and row, 11
									// home in on the player.
									if ( node[39] == 0 )
									{
										if ( action != 0 && action != 1 )
										{
											spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );
										}
									}
									else if ( node[39] == 6 )
									{
										if ( node[1] >= player[1] )
										{
											if ( action != 0 )
											{
												spriteManager.setAction( node, 0, 2, 0, -1, 0 );
											}
										}
										else if ( action != 1 )
										{
											spriteManager.setAction( node, 1, 2, 0, -1, 0 );
										}
									}
									else if ( node[39] == 4 )
									{
										node[64] = 0;

										if ( action != 4 && action != 5 && node[58] <= 0 )
										{
											spriteManager.setAction( node, 4 + ( action & 1 ), 1, 0, -1, 0 );
										}
									}
									else if ( node[39] == 13 )
									{
										if ( action != 14 && action != 15 && node[58] <= 0 )
										{
											node[63] = 20;

											spriteManager.setAction( node, 14 + ( action & 1 ), 2, 0, -1, 0 );
										}
									}
									else if ( node[39] == 1 )
									{
										if ( node[61] == 0 && action != 0 && ( action != 6 || onGround ) )
										{
											spriteManager.setAction( node, onGround ? 0 : 6, 2, 0, -1, 0 );
										}

										moveEntity( node, new int[] { -node[36], 0 }, true );
									}
									else if ( node[39] == 2 )
									{
										if ( node[61] == 0 && action != 1 && ( action != 7 || onGround ) )
										{
											spriteManager.setAction( node, onGround ? 1 : 7, 2, 0, -1, 0 );
										}

										moveEntity( node, new int[] { node[36], 0 }, true );
									}
									else if ( node[39] == 10 )
									{
										int monsterPositionX = 0;
										int monsterPositionY = 0;

										if ( node[24] > node[49] )
										{
											monsterPositionX = -node[36];
										}
										else if ( node[24] < node[49] )
										{
											monsterPositionX = node[36];
										}

										if ( node[25] > node[50] )
										{
											monsterPositionY = -node[36];
										}
										else if ( node[25] < node[50] )
										{
											monsterPositionY = node[36];
										}

										// Blocked sideways: the target column becomes the current
										// one, so the dive logic picks again.
										if ( moveEntity( node, new int[] { monsterPositionX, monsterPositionY }, false )[0] != monsterPositionX )
										{
											node[49] = node[24];
										}
									}
									else if ( node[39] == 11 )
									{
										int monsterPositionX;

										if ( ( monsterPositionX = player[1] - node[1] ) > node[36] )
										{
											monsterPositionX = node[36];
										}

										if ( monsterPositionX < -node[36] )
										{
											monsterPositionX = -node[36];
										}

										int monsterPositionY;

										if ( ( monsterPositionY = player[2] - node[2] ) > node[36] )
										{
											monsterPositionY = node[36];
										}

										if ( monsterPositionY < -node[36] )
										{
											monsterPositionY = -node[36];
										}

										moveEntity( node, new int[] { monsterPositionX, monsterPositionY }, false );

										if ( monsterPositionX < 0 && action != 0 )
										{
											spriteManager.setAction( node, 0, 2, 0, -1, 0 );
										}
										else if ( monsterPositionX > 0 && action != 1 )
										{
											spriteManager.setAction( node, 1, 2, 0, -1, 0 );
										}
									}
								}
								else if ( SpriteManager.isActionDone( node ) )
								{
									// A charged attack ends with a cooldown 5 ticks longer than a
									// normal one.
									spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );

									node[58] = ( short )( 5 + TileMap.objectTypes[ node[33] ][4] );
									node[59] = 0;
									player[64] = 0;
								}
							}
							else if ( SpriteManager.isActionDone( node ) )
							{
								spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );

								node[58] = TileMap.objectTypes[ node[33] ][4];
								player[64] = 0;
								node[59] = 0;
							}
						}
						else if ( --node[63] <= 0 )
						{
							spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );

							node[58] = TileMap.objectTypes[ node[33] ][4];
							node[59] = 0;
						}
						else
						{
							// Dash at twice walking speed in the facing direction.
							moveEntity( node, new int[] { ( action & 1 ) == 0 ? -node[36] * 2 : node[36] * 2, 0 }, true );
						}

						// Slot 35 counts down through jumpSpeeds from the end, rising that many
						// pixels each tick; otherwise gravity pulls 8 pixels.
						if ( node[35] > 0 )
						{
							node[35]--;

							moveEntity( node, new int[] { 0, -GameScreen.jumpSpeeds[ node[35] ] }, true );
						}
						else
						{
							if ( onGround )
							{
								if ( node[39] == 3 )
								{
									player[64] = 0;

									if ( action != 5 && action != 4 )
									{
										node[35] = ( short )GameScreen.jumpSpeeds.length;

										spriteManager.setAction( node, 6 + ( action & 1 ), 2, 0, -1, 0 );
									}
								}
								else if ( action == 7 || action == 6 )
								{
									spriteManager.setAction( node, 0 + ( action & 1 ), 2, 0, -1, 0 );
								}
							}

							// A fall voids the walkable span; creatures other than the player
							// recompute it.
							if ( moveEntity( node, new int[] { 0, 8 }, true )[1] != 0 )
							{
								node[55] = -1;
								node[56] = -1;
							}

							if ( node != player && node[55] == -1 )
							{
								computeLimits( node );
							}
						}

						// Re-sorts only the lists whose key changed.
						if ( previousY != node[2] )
						{
							sortEntity( entities, node, 2, currentSprites, 28 );
						}

						if ( previousX != node[1] )
						{
							sortEntity( entities, node, 1, posTable, 30 );
						}
					}
				}
				else if ( SpriteManager.isActionDone( node ) )
				{
					if ( node == player )
					{
						if ( gameOverSprite == null )
						{
							gameOverSprite = spriteManager.createSprite( 0, 0, 10, 0, 1, 0, -1, 0 );

							stopEffect();
							playSound( 3 );
						}

						// The player's death ends the tick; the game-over sprite's end leads back
						// to the title.
						return;
					}

					if ( node[33] == 22 )
					{
						// Object type 22's death starts the 30-tick countdown to the ending.
						fadeTimer = 30;
					}

					removeEntity( entities, node );

					if ( nazhaOperationFlags[5] == 0 )
					{
						showDialog( 15, 1, new String[] { spriteManager.texts[4][8] }, 50, 20, false );

						nazhaOperationFlags[5] = 1;
					}

					// The drop uses the removed creature's last position.
					pickDrop( node );
				}
			}
		}

		centerView( player );
	}

	/**
	 * Unlinks from both lists, then nulls the slot.
	 */
	private void removeEntity( Vector list, short[] data )
	{
		unlinkSorted( list, data, currentSprites, 28 );
		unlinkSorted( list, data, posTable, 30 );

		entities.setElementAt( null, list.indexOf( data ) );
	}

	/**
	 * Joins the neighbours, moves the ends if needed, and marks the links -1 so linkSorted would
	 * treat the entity as new.
	 */
	private static void unlinkSorted( Vector entities, short[] entity, short[] ends, int linkOffset )
	{
		short n = entity[ linkOffset + 1 ];
		short p = entity[ linkOffset + 0 ];

		int entryIndex = entities.indexOf( entity );

		if ( n != -2 )
		{
			( ( short[] )entities.elementAt( n ) )[ linkOffset + 0 ] = p;
		}

		if ( p != -2 )
		{
			( ( short[] )entities.elementAt( p ) )[ linkOffset + 1 ] = n;
		}

		if ( ends[1] == entryIndex )
		{
			ends[1] = n;
		}

		if ( ends[0] == entryIndex )
		{
			ends[0] = p;
		}

		entity[ linkOffset + 1 ] = -1;
		entity[ linkOffset + 0 ] = -1;
	}

	// Moves the sprite cell by cell; with collide set, walls and ground stop it. Returns the distance actually moved.
	private int[] moveEntity( short[] sprite, int[] moveVec, boolean collide )
	{
		int tileX = sprite[24];
		int tileY = sprite[25];

		// Position is a cell (slots 24, 25) plus a sub-cell offset (26, 27); the x offset ends
		// within 0 to 15.
		int displacementX = sprite[26] + moveVec[0];
		int displacementY = sprite[27] + moveVec[1];

		int movedY = 0;

		// Downward steps stop on ground below; upward steps are not checked.
		while ( displacementY > 0 )
		{
			if ( tileY >= 0 && collide && !isAirCell( tileX, tileY + 1 ) )
			{
				displacementY = 0;

				break;
			}

			displacementY -= 16;
			tileY++;
			movedY += 16;
		}

		while ( displacementY <= -16 )
		{
			displacementY += 16;
			tileY--;
			movedY -= 16;
		}

		int nextY = movedY + ( displacementY - sprite[27] );

		sprite[2] += ( short )nextY;

		int movedX = 0;

		// Cell x 3 with offset 10 moved by 10 gives 20, so cell 4, offset 4, and nextX = 16 + (4 -
		// 10) = 10. A wall or the map edge parks the offset at 15.
		while ( displacementX >= 16 )
		{
			if ( collide && !isPassable( tileX + 1, tileY ) )
			{
				displacementX = 15;

				break;
			}

			if ( tileX + 1 >= tileMap.mapCols )
			{
				displacementX = 15;

				break;
			}

			displacementX -= 16;
			tileX++;
			movedX += 16;
		}

		while ( displacementX < 0 )
		{
			if ( collide && !isPassable( tileX - 1, tileY ) )
			{
				displacementX = 0;

				break;
			}

			if ( tileX - 1 < 0 )
			{
				displacementX = 0;

				break;
			}

			displacementX += 16;
			tileX--;
			movedX -= 16;
		}

		int nextX = movedX + ( displacementX - sprite[26] );

		sprite[1] += ( short )nextX;

		moveVec[0] = nextX;
		moveVec[1] = nextY;

		sprite[24] = ( short )tileX;
		sprite[25] = ( short )tileY;
		sprite[26] = ( short )displacementX;
		sprite[27] = ( short )displacementY;

		return moveVec;
	}

	/**
	 * x is cell × 16 + offset and y is the cell's bottom edge: cell (2, 3) with offsets (8, 0)
	 * gives (40, 64).
	 */
	private static short[] syncPosition( short[] sprite )
	{
		sprite[1] = ( short )( sprite[24] * 16 + sprite[26] );
		sprite[2] = ( short )( sprite[25] * 16 + sprite[27] + 16 );

		return sprite;
	}

	// Picks a drop from the weighted pairs {pickup type, weight} of the monster's drop table.
	private short[] pickDrop( short[] sprite )
	{
		short dropId = TileMap.objectTypes[ sprite[33] ][10];
		int total;

		if ( ( total = dropTable[ dropId ][1] + dropTable[ dropId ][3] + dropTable[ dropId ][5] ) == 0 )
		{
			return null;
		}

		// Weights 50, 30, 20 with a roll of 60 pass the first pair (60 - 50 = 10) and pick the
		// second.
		int roll = GameUtils.randomInt( total );

		for ( int i = 1; i < dropTable[ dropId ].length; i += 2 )
		{
			if ( roll < dropTable[ dropId ][i] && dropTable[ dropId ][ i - 1 ] > 0 )
			{
				return spawnPickup( sprite, dropTable[ dropId ][ i - 1 ] );
			}

			roll -= dropTable[ dropId ][i];
		}

		return null;
	}

	/**
	 * Paints the screen for the current state; an exception drops only this frame.
	 */
	public final void renderGame( Graphics g )
	{
		try
		{
			g.setFont( font );

			if ( GameEngineCanvas.state == 1 )
			{
				paintTitle( g );
			}
			else if ( GameEngineCanvas.state == 2 )
			{
				paintStage( g );
			}
			else if ( GameEngineCanvas.state == 3 )
			{
				paintWorld( g );
			}
			else if ( GameEngineCanvas.state == 4 )
			{
				paintMenu( g );
			}
			else if ( GameEngineCanvas.state == 5 )
			{
				paintScenes( g );
			}
			else if ( GameEngineCanvas.state == 6 )
			{
				paintEnd( g );
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Catch Exception" );
		}
	}

	/**
	 * World map over a stage snapshot: rooms with their state variant, the sliding room or the
	 * pointer, the avatar plus its easing offset, and the help box.
	 */
	private void paintWorld( Graphics g )
	{
		paintStage( g );

		for ( int i = 0; i < rooms.length; i++ )
		{
			if ( rooms[i][2] != -1 )
			{
				spriteManager.paintFrame( g, null, rooms[i][0], rooms[i][1], 13, tileInfo[ rooms[i][2] ][0], roomState[ rooms[i][2] ] );
			}
		}

		if ( movingSprite != null )
		{
			spriteManager.paintSprite( g, movingSprite );
		}
		else
		{
			spriteManager.paintSpriteAt( g, pointerSprite, rooms[ playerNode ][0], rooms[ playerNode ][1] );
		}

		spriteManager.paintSpriteAt( g, avatarSprite, rooms[ currentNode ][0], rooms[ currentNode ][1] );

		if ( helpSprite != null )
		{
			spriteManager.paintSprite( g, helpSprite );
		}
	}

	private void paintEnd( Graphics g )
	{
		spriteManager.paintSprite( g, endingSprite );
	}

	private void paintMenu( Graphics g )
	{
		spriteManager.paintSprite( g, gameMenuSprite );
	}

	/**
	 * During writeSave, which sleeps inside tick, the stage is redrawn and the dialog stepped
	 * here. Otherwise the loading text is drawn once the busy wait has passed.
	 */
	public final void renderScreen( Graphics g )
	{
		if ( redrawing )
		{
			g.setFont( font );
			updateDialog( dialogSprite );
			paintStage( g );

			return;
		}

		if ( isWaitOver() )
		{
			g.setClip( 0, 0, 176, 204 );

			if ( GameEngineCanvas.state == -1 )
			{
				g.setColor( 0, 0, 0 );
				g.fillRect( 0, 0, 176, 204 );
			}

			if ( spriteManager != null )
			{
				spriteManager.drawText( g, "加载中", 88, 102, 32, 1, 0, 25700, 65 );
			}
		}
	}

	private void paintTitle( Graphics g )
	{
		spriteManager.paintSprite( g, titleSprite );
	}

	private void paintDialog( Graphics g )
	{
		if ( dialogSprite != null )
		{
			spriteManager.paintSprite( g, dialogSprite );
		}
	}

	/**
	 * Paints back to front: tiles, layer-2 sprites, entities from the smallest bottom y up, player
	 * effect, front layer, target marker, room overlay, game-over, overlay, pause, message box and
	 * fade.
	 */
	private void paintStage( Graphics g )
	{
		System.out.println( "paintStage" );

		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0, 0, 0 );
		g.fillRect( 0, 0, 176, 204 );
		tileMap.paint( g, 0, 0 );

		for ( int i = 0; i < tileLayers.length; i++ )
		{
			spriteManager.paintSpriteAt( g, tileLayers[i], -tileMap.mapScroll[0], -tileMap.mapScroll[1] );
		}

		short[] entity = null;

		while ( ( entity = getNeighbor( entities, entity, currentSprites, 28, 0 ) ) != null )
		{
			// Emitters are never painted; entities outside the view plus a margin are skipped.
			if ( entity[32] == 3 || entity[1] - tileMap.mapScroll[0] < -30 || entity[1] - tileMap.mapScroll[0] > 206 || entity[2] - tileMap.mapScroll[1] < -20
					|| entity[2] - tileMap.mapScroll[1] > 196 )
			{
				continue;
			}

			if ( entity[32] == 1 )
			{
				// Pickups blink in their last 20 ticks: odd ticks are painted with no Graphics.
				spriteManager.paintSpriteAt( entity[34] < 20 && ( entity[34] & 1 ) != 0 ? null : g, entity, -tileMap.mapScroll[0], -tileMap.mapScroll[1] );

				continue;
			}

			// Hurt creatures flicker on odd hurt ticks.
			spriteManager.paintSpriteAt( ( entity[41] & 1 ) == 0 ? g : null, entity, -tileMap.mapScroll[0], -tileMap.mapScroll[1] );
		}

		if ( player[65] != 0 )
		{
			spriteManager.paintSpriteAt( g, effectSprite, player[1] - tileMap.mapScroll[0], player[2] - tileMap.mapScroll[1] );
		}

		spriteManager.paintSprite( g, frontSprite );

		if ( target != null )
		{
			spriteManager.paintSprite( g, targetMarker );
		}

		if ( showRooms )
		{
			for ( int i = 0; i < rooms.length; i++ )
			{
				// The overlay shows only room ids 0 to 16.
				if ( rooms[i][2] != -1 && rooms[i][2] <= 16 )
				{
					spriteManager.paintFrame( g, null, rooms[i][0], rooms[i][1], 13, tileInfo[ rooms[i][2] ][0], roomState[ rooms[i][2] ] );
				}
			}

			if ( avatarSprite != null )
			{
				spriteManager.paintSpriteAt( g, avatarSprite, rooms[ currentNode ][0], rooms[ currentNode ][1] );
			}
		}

		if ( gameOverSprite != null )
		{
			spriteManager.paintSprite( g, gameOverSprite );
		}

		if ( overlaySprite != null )
		{
			spriteManager.paintSprite( g, overlaySprite );
		}

		if ( counterSprite != null )
		{
			spriteManager.paintSprite( g, counterSprite );
		}

		paintDialog( g );

		if ( fadeSprite != null )
		{
			spriteManager.paintSprite( g, fadeSprite );
		}
	}

	// Paints every open popup over the screen it was opened from.
	private void paintScenes( Graphics g )
	{
		// Each popup is painted over the screen it came from: the state is set to that origin with
		// paintOnly on, then back to 5. pendingScene and sceneParams are switched per popup and
		// restored at the end.
		short[] savedScene = pendingScene;
		int[] savedParams = sceneParams;

		for ( int i = 0; i < savedScenes.size(); i++ )
		{
			pendingScene = ( short[] )savedScenes.elementAt( i );

			if ( pendingScene != null )
			{
				if ( pendingScene[20] != 5 )
				{
					GameEngineCanvas.state = pendingScene[20];

					SpriteManager.paintOnly = true;

					renderGame( g );

					SpriteManager.paintOnly = false;

					GameEngineCanvas.state = 5;
				}

				sceneParams = ( int[] )sceneParamsList.elementAt( pendingScene[19] );

				spriteManager.paintSprite( g, pendingScene );
			}
		}

		pendingScene = savedScene;
		sceneParams = savedParams;
	}

	/**
	 * Reads each node's x, y and room id from part i of frame layout in animation 0. The id is the
	 * high byte sign-extended, so 0x0500 gives 5 and 0xFF00 gives -1, the empty node.
	 */
	private void loadRooms( int layout )
	{
		rooms = new short[ roomGraph.length ][3];

		for ( int i = 0; i < rooms.length; i++ )
		{
			short[] data = spriteManager.getFramePart( 0, 0, layout, i );

			rooms[i][0] = spriteManager.getPartValue( data, 1 );
			rooms[i][1] = spriteManager.getPartValue( data, 2 );
			rooms[i][2] = ( short )( byte )( spriteManager.getPartValue( data, 3 ) >> 8 & 0xFF );

			if ( rooms[i][2] == -1 )
			{
				emptyNode = i;
			}
		}
	}

	/**
	 * Walkable span: extends left and right while the next cell has ground below and is passable;
	 * used for sighting and dive limits.
	 */
	private void computeLimits( short[] sprite )
	{
		int left;

		for ( left = sprite[24]; !isAirCell( left - 1, sprite[25] + 1 ) && isPassable( left - 1, sprite[25] ); left-- )
		{
		}

		sprite[55] = ( short )left;

		int right;

		for ( right = sprite[24]; !isAirCell( right + 1, sprite[25] + 1 ) && isPassable( right + 1, sprite[25] ); right++ )
		{
		}

		sprite[56] = ( short )right;
	}

	private void paintArrow( Graphics g, int page, int x, int y, int step, int side, short[] sprite )
	{
		if ( page == -step && side == 17 || page == step && side == 18 )
		{
			spriteManager.paintSpriteAt( g, sprite, x, y );
		}
	}

	/**
	 * Sets every cell of the trigger rectangle in layer 1 to cell and updates its graphic.
	 */
	private void fillZone( short[] zone, byte cell )
	{
		for ( int x = zone[0]; x <= zone[2]; x++ )
		{
			for ( int y = zone[1]; y <= zone[3]; y++ )
			{
				tileMap.setCell( 1, x, y, cell );
				tileMap.exchangeCells( x, y, new byte[] { 0, cell, 0, 0 } );
			}
		}
	}

	// Opens the exits whose neighbouring room connects back and walls up the others; true if any exit is closed.
	private boolean updateLocks()
	{
		boolean blocked = false;

		for ( int i = 0; i < TileMap.triggers.length; i++ )
		{
			if ( TileMap.triggers[i][4] == 1 )
			{
				// The left exit opens when this room has a left opening (column 5) and the left
				// neighbour a right one (column 7); room 2 has no left opening, so its left exit
				// is always walled. The other three exits are symmetric.
				if ( tileInfo[ rooms[ currentNode ][2] ][5] == 1 && roomGraph[ currentNode ][2] != -1 && rooms[ roomGraph[ currentNode ][2] ][2] != -1 && tileInfo[ rooms[ roomGraph[ currentNode ][2] ][2] ][7] == 1 )
				{
					fillZone( TileMap.triggers[i], ( byte )0 );
				}
				else
				{
					blocked = true;
					fillZone( TileMap.triggers[i], ( byte )6 );
				}
			}
			else if ( TileMap.triggers[i][4] == 2 )
			{
				if ( tileInfo[ rooms[ currentNode ][2] ][7] == 1 && roomGraph[ currentNode ][4] != -1 && rooms[ roomGraph[ currentNode ][4] ][2] != -1 && tileInfo[ rooms[ roomGraph[ currentNode ][4] ][2] ][5] == 1 )
				{
					fillZone( TileMap.triggers[i], ( byte )0 );
				}
				else
				{
					blocked = true;
					fillZone( TileMap.triggers[i], ( byte )6 );
				}
			}
			else if ( TileMap.triggers[i][4] == 3 )
			{
				if ( tileInfo[ rooms[ currentNode ][2] ][4] == 1 && roomGraph[ currentNode ][1] != -1 && rooms[ roomGraph[ currentNode ][1] ][2] != -1 && tileInfo[ rooms[ roomGraph[ currentNode ][1] ][2] ][6] == 1 )
				{
					fillZone( TileMap.triggers[i], ( byte )0 );
				}
				else
				{
					blocked = true;
					fillZone( TileMap.triggers[i], ( byte )6 );
				}
			}
			else if ( TileMap.triggers[i][4] == 4 )
			{
				if ( tileInfo[ rooms[ currentNode ][2] ][6] == 1 && roomGraph[ currentNode ][3] != -1 && rooms[ roomGraph[ currentNode ][3] ][2] != -1 && tileInfo[ rooms[ roomGraph[ currentNode ][3] ][2] ][4] == 1 )
				{
					fillZone( TileMap.triggers[i], ( byte )0 );
				}
				else
				{
					blocked = true;
					fillZone( TileMap.triggers[i], ( byte )6 );
				}
			}
		}

		return blocked;
	}

	/**
	 * Runs one update for the current state; an unknown state goes to the title.
	 */
	public final void tick()
	{
		try
		{
			if ( GameEngineCanvas.state == 1 )
			{
				updateMainMenu();
			}
			else if ( GameEngineCanvas.state == 2 )
			{
				updateGame();
			}
			else if ( GameEngineCanvas.state == 3 )
			{
				updateWorld();
			}
			else if ( GameEngineCanvas.state == 4 )
			{
				updateMenuScreen();
			}
			else if ( GameEngineCanvas.state == 5 )
			{
				handleInput();
			}
			else if ( GameEngineCanvas.state == 6 )
			{
				updateEndTimer();
			}
			else
			{
				showTitle( false );
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Catch Exception" );
		}
	}

	public final int getLogoColor()
	{
		// white
		return 0xFFFFFF;
	}

	/**
	 * First trigger whose slot 4 equals type, or null; types 5 to 8, 10 and 11 serve as spawns and
	 * 9 to 11 as zones.
	 */
	private short[] findTriggerByType( int type )
	{
		for ( int i = 0; i < TileMap.triggers.length; i++ )
		{
			if ( TileMap.triggers[i] != null && TileMap.triggers[i][4] == type )
			{
				return TileMap.triggers[i];
			}
		}

		return null;
	}

	// Next (direction 0) or previous (direction 1) entry of a sorted list; from == null starts at the list's end.
	private static short[] getNeighbor( Vector list, short[] from, short[] ends, int linkOffset, int direction )
	{
		short index;

		if ( from == null )
		{
			index = ends[ direction ];
		}
		else
		{
			index = from[ linkOffset + direction ];
		}

		if ( index < 0 )
		{
			return null;
		}

		return ( short[] )list.elementAt( index );
	}

	/**
	 * Returning to the app mid-stage opens the pause overlay.
	 */
	public final void onResume()
	{
		if ( GameEngineCanvas.state == 2 )
		{
			showCounter( true );
		}
	}

	/**
	 * One-time setup: sprites, images, map view, sounds, preferences and arrows. The [MENU] and
	 * [PAUSE] tokens of the help texts are filled before the layout pass below.
	 */
	public final void onIntroDone()
	{
		setKeypadMode( 0 );

		spriteManager = new SpriteManager( this );
		spriteManager.loadAnimations( "/res/game.jAni" );
		spriteManager.loadImages( GameScreen.imageGroups[ GameScreen.imgCommon ] );

		tileMap.configure( this, 0, 0, 176, 204, 16, 16, new int[] { 0, 6 }, new int[] { 0, 6 }, 0, 4, 6, 8 );

		loadMidi( soundPaths );

		saveData = GameUtils.loadGameProps();
		setSoundEnabled( GameUtils.getBoolProp( saveData, 0, true ) );

		leftArrow = spriteManager.createSprite( 0, 0, 5, 0, 2, 0, -1, 0 );
		rightArrow = spriteManager.createSprite( 0, 0, 5, 1, 2, 0, -1, 0 );

		for ( int i = 0; i < spriteManager.texts[1].length; i++ )
		{
			spriteManager.texts[1][i] = replaceToken( spriteManager.texts[1][i], "[MENU]", spriteManager.texts[0][16] );
			spriteManager.texts[1][i] = replaceToken( spriteManager.texts[1][i], "[PAUSE]", spriteManager.texts[0][15] );
		}

		// A paint with no Graphics and no sprite is the layout pass; paintTextElement builds
		// menuLayout1 to 3 in it.
		spriteManager.paintFrame( null, null, 0, 0, 3, 0, 0 );

		setFrameInterval( 100 );
	}

	/**
	 * Enters the world map with the pointer on node 18 and an empty help text; the null paint lays
	 * out the help element.
	 */
	private void openWorldMap()
	{
		setBusy( true, 1000 );

		GameEngineCanvas.state = 3;
		// The fire key that opened the map would otherwise press the button under the pointer.
		moto_clearKeyStates();
		playerNode = 18;
		pointerSprite = spriteManager.createSprite( 0, 0, 14, 1, 2, 0, -1, 0 );
		helpTexts = new String[] { "" };

		spriteManager.paintFrame( null, null, 0, 0, 15, 0, 0 );

		flushGraphics();

		setBusy( false, 1000 );
	}

	/**
	 * Loads the ending images and layout, sets 50 ticks to show once its text is out, and starts
	 * the ending music.
	 */
	private void startEnding()
	{
		setBusy( true, 1000 );

		spriteManager.loadImages( GameScreen.imageGroups[ GameScreen.imgEnding ] );

		endingSprite = spriteManager.createSprite( 0, 0, 4, 0, 2, 0, -1, 0 );
		spriteManager.paintSprite( null, endingSprite );

		endTimer = 50;

		playMusic( 4 );

		GameEngineCanvas.state = 6;

		setBusy( false, 1000 );
	}

	/**
	 * Opens the scrolling text menu. A prebuilt layout is reused; without one the null paint
	 * builds it. The calling state is kept for handleMenuInput.
	 */
	private void showMenu( int anim, int action, String title, String[] texts, int[] layout )
	{
		setBusy( true, 1000 );
		setKeypadMode( 0 );

		spriteManager.loadImages( GameScreen.imageGroups[ GameScreen.imgMenu ] );

		gameMenuSprite = spriteManager.createSprite( 0, 0, anim, action, 2, 0, -1, 0 );
		menuTexts = texts;
		spriteManager.texts[6][0] = title;

		if ( layout != null )
		{
			menuTextLayout = layout;
		}
		else
		{
			spriteManager.paintFrame( null, gameMenuSprite, 0, 0, anim, action, 0 );
		}

		resetCursor( layout );

		previousMode = GameEngineCanvas.state;
		GameEngineCanvas.state = 4;

		setBusy( false, 1000 );
	}

	/**
	 * Builds the title menu; items are made once, and the continue entry is removed and
	 * re-inserted at index 0 on each call as withContinue says.
	 */
	private void showTitle( boolean withContinue )
	{
		setBusy( true, 1000 );

		spriteManager.loadImages( GameScreen.imageGroups[ GameScreen.imgTitle ] );

		titleSprite = spriteManager.createSprite( 0, 0, 2, 0, 1, 0, -1, 0 );

		if ( menuItems == null )
		{
			menuItems = new Vector();
			menuItems.addElement( new String( spriteManager.texts[0][1] ) );
			menuItems.addElement( new String( spriteManager.texts[0][3] ) );
			menuItems.addElement( new String( spriteManager.texts[0][4] ) );
			menuItems.addElement( new String( spriteManager.texts[0][6] ) );
			menuItems.addElement( new String( spriteManager.texts[0][7] ) );
			menuItems.addElement( new String( spriteManager.texts[0][8] ) );
			menuItems.addElement( new String( spriteManager.texts[0][9] ) );

			menuIndex = 0;
		}

		if ( spriteManager.texts[0][2].equals( ( String )menuItems.elementAt( 0 ) ) )
		{
			menuItems.removeElementAt( 0 );
		}

		if ( withContinue )
		{
			menuItems.insertElementAt( new String( spriteManager.texts[0][2] ), 0 );
		}

		refreshSoundText();

		menuState = 0;

		setKeypadMode( 0 );
		playMusic( 0 );

		GameEngineCanvas.state = 1;

		setBusy( false, 1000 );
	}

	/**
	 * New game at node 0, mode 0, type-5 spawn.
	 */
	private void startNewGame()
	{
		setBusy( true, 1000 );

		resetGame();
		loadStage( 0, 0, 5 );

		setBusy( false, 1000 );
	}

	// Opens a popup box; parentType is the type of the popup to return to, or -1.
	private void saveScene( int anim, int action, int type, int parentType )
	{
		short[] scene = spriteManager.createSpriteSized( 0, 0, anim, action, 2, 0, -1, 0, 5 );
		// The layout pass; for a popup list it builds the sceneParams stored below.
		spriteManager.paintSprite( null, scene );

		int index;

		if ( ( index = savedScenes.indexOf( null ) ) == -1 )
		{
			savedScenes.addElement( scene );
			index = savedScenes.size() - 1;
		}
		else
		{
			savedScenes.setElementAt( scene, index );
		}

		// Free slots are reused so indexes in other popups stay valid.
		scene[16] = ( short )index;
		scene[17] = ( short )type;
		scene[18] = ( short )parentType;
		scene[20] = ( short )GameEngineCanvas.state;

		int paramIndex;

		if ( ( paramIndex = sceneParamsList.indexOf( null ) ) == -1 )
		{
			sceneParamsList.addElement( sceneParams );
			paramIndex = sceneParamsList.size() - 1;
		}
		else
		{
			sceneParamsList.setElementAt( sceneParams, paramIndex );
		}

		scene[19] = ( short )paramIndex;

		pendingScene = scene;

		GameEngineCanvas.state = 5;
	}

	/**
	 * Boxes are {left, right, top, bottom} at each offset, as updateBounds writes them; touching
	 * edges count, and an empty box never overlaps.
	 */
	private static boolean overlaps( short[] first, int firstOffset, short[] second, int secondOffset )
	{
		if ( first[ firstOffset + 0 ] <= second[ secondOffset + 1 ] && first[ firstOffset + 1 ] >= second[ secondOffset + 0 ] && first[ firstOffset + 2 ] <= second[ secondOffset + 3 ]
				&& first[ firstOffset + 3 ] >= second[ secondOffset + 2 ] )
		{
			return true;
		}

		return false;
	}

	private boolean isWaitOver()
	{
		if ( waitUntil != 0L && System.currentTimeMillis() >= waitUntil )
		{
			return true;
		}

		return false;
	}

	/**
	 * World-map keys. During the demonstration any key stops it and restores the rooms. Arrows
	 * move the pointer; fire acts on tileInfo column 8 of the room under it.
	 */
	private void handleWorldInput()
	{
		if ( stepIndex != -1 )
		{
			if ( anyKeyPressed() )
			{
				stepIndex = -1;
				rooms = savedRooms;
				roomState = savedRoomState;
				currentNode = 0;
				movingSprite = null;
				helpSprite = null;
			}

			return;
		}

		if ( isKeyPressed( KEY_LEFT ) )
		{
			moveToNeighbor( 6 );

			return;
		}

		if ( isKeyPressed( KEY_RIGHT ) )
		{
			moveToNeighbor( 8 );

			return;
		}

		if ( isKeyPressed( KEY_UP ) )
		{
			moveToNeighbor( 5 );

			return;
		}

		if ( isKeyPressed( KEY_DOWN ) )
		{
			moveToNeighbor( 7 );

			return;
		}

		if ( isKeyPressed( KEY_FIRE ) )
		{
			if ( tileInfo[ rooms[ playerNode ][2] ][8] == 1 )
			{
				startRoomMove( playerNode, 5 );

				return;
			}

			if ( tileInfo[ rooms[ playerNode ][2] ][8] == 3 )
			{
				loadRooms( 0 );

				return;
			}

			if ( tileInfo[ rooms[ playerNode ][2] ][8] == 4 )
			{
				// Back to play; exits are rebuilt for the new neighbours first.
				updateLocks();
				enterPlayMode();

				return;
			}

			if ( tileInfo[ rooms[ playerNode ][2] ][8] == 5 )
			{
				stepIndex = 0;

				return;
			}

			if ( tileInfo[ rooms[ playerNode ][2] ][8] == 2 )
			{
				// Leaving needs every exit of the current room open and enters the right-hand
				// neighbour at spawn 5; otherwise texts[4][7] is shown.
				if ( !updateLocks() )
				{
					startTransition( roomGraph[ currentNode ][4], 0, 5 );
				}
				else
				{
					showDialog( 15, 1, new String[] { spriteManager.texts[4][7] }, 50, 20, false );
				}

				enterPlayMode();
			}
		}
	}

	/**
	 * Up and down scroll; fire or right soft leaves, to the title when opened from it, otherwise
	 * back to the previous state with the stage images reloaded.
	 */
	private void handleMenuInput()
	{
		if ( !isKeyPressed( KEY_RIGHTSOFT ) && !isKeyPressed( KEY_FIRE ) )
		{
			if ( isKeyPressed( KEY_UP ) )
			{
				scrollUp( menuTextLayout );

				return;
			}

			if ( isKeyPressed( KEY_DOWN ) )
			{
				scrollDown( menuTextLayout );
			}

			return;
		}

		if ( previousMode == 1 )
		{
			showTitle( resumed );

			return;
		}

		setLoading( true );

		spriteManager.loadImages( stageSprite );

		GameEngineCanvas.state = previousMode;

		setLoading( false );
	}

	/**
	 * Drops a pickup at the source's cell and offsets, with its lifetime from pickupTable column
	 * 1.
	 */
	private short[] spawnPickup( short[] source, int type )
	{
		short[] item;

		( item = spriteManager.createSpriteSized( source[1], source[2], 22, pickupTable[ type ][0], 2, 0, -1, 0, 53 ) )[24] = source[24];
		item[25] = source[25];
		item[26] = source[26];
		item[27] = source[27];
		item[32] = 1;
		item[33] = ( short )type;
		item[34] = pickupTable[ type ][1];

		syncPosition( item );

		pickups.addElement( item );

		addEntity( item );

		return item;
	}

	/**
	 * Creature record at a cell with x offset 8, waiting (intent 12) until the player comes near.
	 * Health, power and attack range come from object type columns 2, 3 and 5, and the walkable
	 * span is computed at once.
	 */
	private short[] createEnemy( int tileX, int tileY, int typeId, int team, int anim, int action, int speed, int behavior )
	{
		short[] enemy;

		( enemy = spriteManager.createSpriteSized( 0, 0, anim, action, 2, 0, -1, 0, 50 ) )[24] = ( short )tileX;
		enemy[25] = ( short )tileY;
		enemy[26] = 8;
		enemy[27] = 0;
		enemy[32] = 0;
		enemy[33] = ( short )typeId;
		enemy[49] = enemy[26];
		enemy[52] = -1;
		enemy[36] = ( short )speed;
		enemy[37] = ( short )behavior;
		enemy[28] = -1;
		enemy[29] = -1;
		enemy[30] = -1;
		enemy[31] = -1;
		enemy[39] = 12;
		enemy[34] = ( short )team;
		enemy[42] = TileMap.objectTypes[ typeId ][2];
		enemy[43] = enemy[42];
		enemy[46] = TileMap.objectTypes[ typeId ][3];
		enemy[57] = TileMap.objectTypes[ typeId ][5];

		syncPosition( enemy );
		computeLimits( enemy );

		return enemy;
	}

	/**
	 * Draws lines up to the one being revealed, cut to its shown letters.
	 */
	private void drawTextLines( Graphics g, String[] texts, int[] layout, int x, int y, int style, int effect, int color, int backColor )
	{
		int lineX = x + layout[6];
		int lineY = y + layout[7];

		for ( int i = 0; i <= layout[12] && i < layout[10] && i + layout[11] < texts.length; i++ )
		{
			String line = texts[ i + layout[11] ];

			if ( layout[11] + i == layout[12] )
			{
				line = line.substring( 0, layout[13] );
			}

			spriteManager.drawText( g, line, lineX, lineY, style, effect, color, backColor, Graphics.TOP | Graphics.LEFT );

			lineY += layout[5];
		}
	}

	// Reveals one more letter; false once all the text is shown.
	private boolean advanceText( String[] texts, int[] layout )
	{
		if ( layout[18] != 0 )
		{
			return false;
		}

		if ( layout[17] != 0 )
		{
			return true;
		}

		while ( true )
		{
			if ( layout[16] > 0 )
			{
				layout[16]--;

				return true;
			}

			String line = texts[ layout[12] ];

			if ( layout[13] < line.length() )
			{
				// Last letter of a line: the line pause replaces the letter delay.
				if ( ++layout[13] == line.length() )
				{
					layout[16] = layout[15];

					continue;
				}

				layout[16] = layout[14];

				continue;
			}

			if ( layout[12] >= layout[8] - 1 )
			{
				layout[18] = 1;

				return false;
			}

			layout[12]++;
			layout[13] = 0;

			// Scrolls so the new line is in view.
			while ( layout[12] - layout[11] >= layout[10] )
			{
				advanceLine( layout );
			}
		}
	}

	/**
	 * Replaces only the first match.
	 */
	private static String replaceToken( String text, String token, String value )
	{
		int index;

		if ( ( index = text.indexOf( token ) ) != -1 )
		{
			text = new StringBuffer().append( text.substring( 0, index ) ).append( value ).append( text.substring( index + token.length() ) )
					.toString();
		}

		return text;
	}

	private static void resetCursor( int[] layout )
	{
		if ( layout != null )
		{
			layout[0] = 0;
			layout[11] = 0;
		}
	}

	/**
	 * Moves the selection down; with 6 rows shown from row 0, selecting row 5 scrolls to row 1.
	 * False at the last line.
	 */
	private static boolean advanceLine( int[] layout )
	{
		if ( layout[0] < layout[8] - 1 )
		{
			layout[0]++;

			if ( layout[0] >= layout[11] + layout[10] - 1 && layout[11] < layout[2] )
			{
				layout[11]++;
			}

			return true;
		}

		return false;
	}

	/**
	 * Mirror of advanceLine, never going above slot 1.
	 */
	private static void retreatLine( int[] layout )
	{
		if ( layout[0] > layout[1] )
		{
			layout[0]--;

			if ( layout[0] <= layout[11] && layout[11] > layout[1] )
			{
				layout[11]--;
			}
		}
	}

	private static void scrollDown( int[] layout )
	{
		if ( layout[11] < layout[2] )
		{
			layout[11]++;
		}
	}

	private static void scrollUp( int[] layout )
	{
		if ( layout[11] > layout[1] )
		{
			layout[11]--;
		}
	}

	// Stores the bounding box of the given frame part (kind 17) at offset; an empty box if there is none.
	private boolean updateBounds( short[] sprite, int offset, int part )
	{
		short first;
		short[] data;

		if ( sprite[7] != -1 && ( first = spriteManager.frameStart[ sprite[7] ] ) + part <= spriteManager.frameEnd[ sprite[7] ] && ( data = spriteManager.frameParts[ first + part ] ) != null && spriteManager.getPartValue( data, 0 ) == 17 )
		{
			sprite[ offset + 0 ] = ( short )( sprite[1] + spriteManager.getPartValue( data, 1 ) );
			sprite[ offset + 2 ] = ( short )( sprite[2] + spriteManager.getPartValue( data, 2 ) );
			sprite[ offset + 1 ] = ( short )( sprite[ offset + 0 ] + spriteManager.getPartValue( data, 3 ) );
			sprite[ offset + 3 ] = ( short )( sprite[ offset + 2 ] + spriteManager.getPartValue( data, 4 ) );

			return true;
		}

		sprite[ offset + 0 ] = 32767;
		sprite[ offset + 1 ] = -32768;
		sprite[ offset + 2 ] = 32767;
		sprite[ offset + 3 ] = -32768;

		return false;
	}

	/**
	 * Marks the images referenced by parts of kind 1 to 3 in every frame of the animation.
	 */
	private byte[] markSpriteImages( byte[] flags, int anim )
	{
		int actions = spriteManager.getMaxAction( anim ) + 1;

		for ( int action = 0; action < actions; action++ )
		{
			int frames = spriteManager.getMaxFrame( anim, action ) + 1;

			for ( int frame = 0; frame < frames; frame++ )
			{
				int parts = spriteManager.getPartCount( anim, action, frame );

				for ( int part = 0; part < parts; part++ )
				{
					short[] data;
					short kind;

					if ( ( data = spriteManager.getFramePart( anim, action, frame, part ) ) != null && ( ( kind = spriteManager.getPartValue( data, 0 ) ) == 1 || kind == 2 || kind == 3 ) )
					{
						flags = spriteManager.setImageFlag( flags, spriteManager.getPartValue( data, 1 ), true );
					}
				}
			}
		}

		return flags;
	}

	// Shows the loading screen; when it ends, waits until it has been shown for at least minTime milliseconds.
	private void setBusy( boolean busy, int minTime )
	{
		if ( busy )
		{
			if ( waitUntil == 0L )
			{
				waitUntil = System.currentTimeMillis() + minTime;
			}
		}
		else
		{
			long currentTimeMillis;

			// From t = 0 with 1000 ms: done at 300 ms skips the sleep and no loading text is
			// drawn; done at 1200 ms sleeps 800 ms, so the text stays up 1000 ms.
			if ( minTime > 0 && ( currentTimeMillis = System.currentTimeMillis() ) >= waitUntil && currentTimeMillis < waitUntil + minTime )
			{
				try
				{
					Thread.sleep( waitUntil + minTime - currentTimeMillis );
				}
				catch ( Exception e )
				{
				}
			}

			waitUntil = 0L;
		}

		super.setLoading( busy );

		flushGraphics();
	}

	/**
	 * Shows the selected title entry in texts[0][0], with [SND] filled by the on or off word.
	 */
	private void refreshSoundText()
	{
		String label = ( String )menuItems.elementAt( menuIndex );
		String text = replaceToken( label, "[SND]", isSoundEnabled() ? spriteManager.texts[0][10] : spriteManager.texts[0][11] );

		spriteManager.texts[0][0] = text;
	}
}
