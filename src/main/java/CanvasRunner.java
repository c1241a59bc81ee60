/**
 * Runs GameCanvas.runPending when executed.
 */
final class CanvasRunner implements Runnable
{
  public CanvasRunner()
  {
  }

  public final void run()
  {
    GameCanvas.runPending();
  }
}
