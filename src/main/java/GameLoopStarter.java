/**
 * Starts the game loop on a new thread.
 */
final class GameLoopStarter implements Runnable
{
  public static GameLoopStarter INSTANCE = new GameLoopStarter();

  public final void run()
  {
    new Thread(GameCanvas.instance).start();
  }
}
