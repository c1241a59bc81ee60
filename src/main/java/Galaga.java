/*
 * Connects the MIDlet lifecycle to GameCanvas: the first startApp builds the static canvas, makes
 * it current and calls its run method directly, while later startApp calls only make it current
 * again. Pause and destroy requests forward to static GameCanvas methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Galaga extends MIDlet
{
  private static GameCanvas canvas;
  private static Display display;

  public final void startApp()
  {
    if (canvas == null)
    {
      display = Display.getDisplay(this);
      canvas = new GameCanvas(this, display);

      display.setCurrent(canvas);

      canvas.run();
    }
    else
    {
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
    }
  }

  public final void pauseApp()
  {
    // A positive autoPauseMillis, or no canvas yet, makes a platform pause request do nothing.
    if (GameCanvas.autoPauseMillis > 0 || canvas == null)
    {
      return;
    }

    GameCanvas.pauseGame();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (canvas != null) GameCanvas.releaseResources();
  }
}
