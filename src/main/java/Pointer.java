/**
 * Touch state: where the scroll arrows were last drawn.
 */
public final class Pointer
{
  private Pointer()
  {
  }

  /** Puts the arrows off the screen until they are drawn, so no tap hits them before. */
  public static void reset()
  {
    MenuScreen.leftArrowX = MenuScreen.rightArrowX = MenuScreen.arrowY = -1000;
  }
}
