/*
 * Abstract canvas base that extends GameEngineCanvas, owns a TileMap and holds static tables for
 * the screens: a fallback layout, font settings, soft-key game actions, tile data, per-screen
 * image flags and jump speeds. The constructor loads a font from fontDefaults and keeps that same
 * array as the layout that getFontMetrics returns.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.midp20.TileMap;
import cylalio.mobile.moto.v3.GameEngineCanvas;

public abstract class GameScreen
  extends GameEngineCanvas
{
  /**
   * Returned by getFontMetrics only while layout is null.
   */
  static final int defaultLayout[] = { 
    0,16,0,13,2, 1, 20,16     
  };
  static final int fontDefaults[] = new int[] {
                                            Font.FACE_SYSTEM, Font.SIZE_SMALL, Font.STYLE_PLAIN, 15, 1, 2, 20, 0
  };
  TileMap tileMap = new TileMap();
  
  
 

  /**
   * Creates the font with face p[0], style p[2] and size p[1]. If its height differs from p[6],
   * p[3] takes the real height and p[4] and p[5] become 0; p[7] is then set to p[3] + p[5]. With
   * fontDefaults and a 20-pixel font, p[7] = 15 + 2 = 17; with a 14-pixel font, p[7] = 14. The
   * array is changed in place, so the static defaults keep the changes for later screens.
   */
  private static Font loadFont( int p[] ) {
    Font f = Font.getFont( p[0], p[2], p[1] );
    if (f.getHeight() != p[6]) {
      p[3] = f.getHeight();
      p[5] = 0;
      p[4] = 0;
         System.out.println("Font not default");
    }
    p[7] = p[3] + p[5];
    
    return f;
  }
  
    /**
     * These are Canvas game action constants, not raw key codes.
     */
    static final int softKeyCodes[] = new int[] { 
         Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_B, Canvas.GAME_D 
    };
    
    public static byte [][] tileData =
        { 
	{ 0 },
	{
            0x1, 0x9, 0x13,
            
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            
            0x8
        },
	{
            0x0, 0x0, 0x0, 0xA,
            0x0, 0x0, 0x0, 0x6,
            0x8, 0x9, 0xA, 0x0,
            0x1, 0x17, 0x0, 0x2,
	    0x78, 0x38, 0xB, 0x2,
	    0x1, 0x1, 0x1, 0x0,
	    0x1, 0x1C, 0x0, 0x0,
	    0x1, 0xE, 0x0, 0x0,
	    0x0, 0x9, 0x1, 0x1,
	},
	{
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1,
        },
    };
    
    /**
     * Image flags by image id, one array a screen; SpriteManager.loadImages loads the flagged ones.
     */
    public static final int imgCommon = 0, imgTitle = 1, imgMenu = 2, imgStage = 3, imgBoss = 4, imgEnding = 5;
    public static final byte[][] imageGroups =
        {
	{ 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1 },
	{ 0, 0, 0, 1, 1 },
	{ 0, 0, 0, 0, 0, 1 },
	{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
	{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1 },
	{ 0, 0, 0, 0, 0, 0, 1 },
    };

    /**
     * The rise in pixels for each tick of a jump, read from the last entry backward: 72 pixels in
     * all, four and a half cells.
     */
    public static final short[] jumpSpeeds = { 2, 4, 6, 8, 10, 12, 14, 16 };

    public final int[] getFontMetrics() {
        if (layout != null) return layout;
        
        return(defaultLayout);
    }
    public static int dirNone = 0;
    public static int dirUp = 1, dirDown = 2, dirLeft = 2, dirRight = 1;
    public static int mapCount = 3;
    
    
    int[] layout;
    Font font;
    
    private void setFontAndLayout( Font f, int lay[] ) {
        font = f; layout = lay;
  }
  
  public GameScreen(MIDlet midlet)
  {
    super(midlet);
    // The font array is also the layout array that getFontMetrics returns.
    setFontAndLayout(loadFont(fontDefaults), fontDefaults);
  }
}
