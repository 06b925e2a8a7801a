import javax.microedition.lcdui.Graphics;

/**
 * The game's drawing surface: the lcdui Graphics of the off-screen buffer, with the game's
 * images and fonts.
 */
public final class GameGraphics
{
  public final Graphics graphics;

  public GameGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public void setColor(int rgb)
  {
    graphics.setColor(rgb);
  }

  public void setClip(int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);
  }

  public void fillRect(int x, int y, int w, int h)
  {
    graphics.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h)
  {
    graphics.drawRect(x, y, w, h);
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1, y1, x2, y2);
  }

  /** Draws nothing for a missing image. */
  public void drawImage(GameImage image, int x, int y, int anchor)
  {
    if (image != null)
    {
      graphics.drawImage(image.raw, x, y, anchor);
    }
  }

  /** Draws text in one of the game's fonts, in the current colour. */
  public void drawString(int font, String text, int x, int y, int anchor)
  {
    graphics.setFont(TextWrapper.getFont(font));
    graphics.drawString(text, x, y, anchor);
  }

  public void translate(int x, int y)
  {
    graphics.translate(x, y);
  }
}
