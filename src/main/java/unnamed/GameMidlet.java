/*
 * MIDlet entry point: the constructor creates the NaZhaStage canvas and shows it, startApp calls
 * NaZhaStage.setStarted, destroyApp calls release on the canvas, and pauseApp does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
  NaZhaStage canvas;
  
  public GameMidlet()
  {
    canvas = new NaZhaStage(this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    canvas.release();
  }

  protected final void pauseApp()
  {
  }

  protected final void startApp()
    throws MIDletStateChangeException
  {
    NaZhaStage.setStarted();
    
  }
}
