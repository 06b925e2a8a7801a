import javax.microedition.lcdui.Image;

/**
 * An image of the game: the lcdui Image it wraps.
 */
public final class GameImage
{
  public final Image raw;

  public GameImage(Image raw)
  {
    this.raw = raw;
  }
}
