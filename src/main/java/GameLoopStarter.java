/**
 * Runs one frame of the game loop on a new thread; each frame queues it again.
 */
final class GameLoopStarter implements Runnable
{
  public static GameLoopStarter INSTANCE = new GameLoopStarter();

  public final void run()
  {
    new Thread(GameCanvas.instance).start();
  }
}
