/**
 * The loading screen's side of the display: what was drawn is shown with flush(), and hide()
 * lets go of what the loading screen held once the game is loaded.
 */
public final class Loader
{
  private Loader()
  {
  }

  /** Shows what was drawn into the off-screen buffer. */
  public static void flush()
  {
    Platform.flushGraphics();
  }

  public static void hide()
  {
    Platform.freeMemory();
  }
}
