/**
 * Sizes of the screen layout.
 */
public final class Layout
{
  /** Height of the text box of full-page texts (the level intro). */
  public static int textHeight = 160;

  private Layout()
  {
  }
}
