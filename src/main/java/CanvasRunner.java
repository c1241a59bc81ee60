/**
 * Runs GameCanvas.soundLoop when executed.
 */
final class CanvasRunner implements Runnable
{
  public CanvasRunner()
  {
  }

  public final void run()
  {
    GameCanvas.soundLoop();
  }
}
