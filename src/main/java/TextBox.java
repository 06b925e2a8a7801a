/**
 * The text box: one text kept wrapped in lines, shown in a box of a set height that scrolls line
 * by line, or drawn whole at an origin. scrollable tells that the text is taller than its box,
 * firstLine is the first line shown (not 0: lines above, the up arrow applies) and atEnd that
 * the last line is shown (no down arrow).
 */
public final class TextBox
{
  public static boolean scrollable;
  public static int firstLine;
  public static boolean atEnd;

  private static String[] lines;
  private static int font;
  private static int width;
  private static int boxHeight;
  private static int anchor;
  private static int pending;

  private static final int PADDING = 6;

  private TextBox()
  {
  }

  /** Drops the text. */
  public static void clear()
  {
    lines = null;
    reset();
  }

  /** Back to the first line, with no scroll waiting. */
  public static void reset()
  {
    firstLine = 0;
    pending = 0;
    scrollable = false;
    atEnd = true;
  }

  /** Keeps text for a box of width and height; anchor 17 centres the lines, 20 sets them left. */
  public static void showText(String text, int width, int font, int height, int anchor)
  {
    TextBox.font = font;
    TextBox.width = width;
    TextBox.anchor = anchor;
    lines = TextWrapper.wrap(font, text, width);
    boxHeight = height;
    reset();
    scroll();
  }

  /** Keeps text to be drawn whole at an origin (setOrigin). */
  public static void showTextAt(String text, int width, int font, int anchor)
  {
    showText(text, width, font, 0, anchor);
    boxHeight = lines.length * TextWrapper.lineHeight(font) + 4;
    scroll();
  }

  /** Scrolls one line at the next drawing: 16 down, 8 up. */
  public static void setPending(int scroll)
  {
    pending |= scroll;
  }

  public static boolean isReady()
  {
    return lines == null;
  }

  /** Lines that fit the box. */
  private static int visibleLines()
  {
    return Math.max(1, (boxHeight - 4) / TextWrapper.lineHeight(font));
  }

  private static void scroll()
  {
    int last = lines.length - visibleLines();

    if ((pending & 16) != 0 && firstLine < last)
    {
      firstLine++;
    }

    if ((pending & 8) != 0 && firstLine > 0)
    {
      firstLine--;
    }

    pending = 0;
    scrollable = last > 0;
    atEnd = firstLine >= last;
  }

  /**
   * Draws the lines shown at x, y: the anchor's horizontal part places them (17 and 33 centred
   * on x); with a bottom anchor (33) the last line ends at y.
   */
  public static void setOrigin(int x, int y)
  {
    if (lines == null)
    {
      return;
    }

    scroll();
    int count = Math.min(visibleLines(), lines.length - firstLine);
    int line = TextWrapper.lineHeight(font);

    if ((anchor & 32) != 0)
    {
      y -= count * line;
    }

    for (int i = 0; i < count; i++)
    {
      TextWrapper.drawText(font, lines[firstLine + i], x, y + i * line, (anchor & 1) != 0 ? 17 : 20);
    }
  }

  /** The box with the lines that fit in it, its top left at x, y. */
  public static void drawTextBox(GameGraphics g, int x, int y, GameImage panel)
  {
    if (lines == null)
    {
      return;
    }

    drawBox(g, x, y, width + 2 * PADDING, visibleLines() * TextWrapper.lineHeight(font) + 4, panel);
    setOrigin((anchor & 1) != 0 ? x + PADDING + width / 2 : x + PADDING, y + 2);
  }

  /** A box: the panel image repeated over it, in a white frame. */
  public static void drawBox(GameGraphics g, int x, int y, int w, int h, GameImage panel)
  {
    if (panel != null)
    {
      g.setClip(x, y, w, h);
      int pw = panel.raw.getWidth();
      int ph = panel.raw.getHeight();

      for (int ty = y; ty < y + h; ty += ph)
      {
        for (int tx = x; tx < x + w; tx += pw)
        {
          g.drawImage(panel, tx, ty, 20);
        }
      }
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** The box behind a widget, a padding wider than its content. */
  public static void drawPanel(GameGraphics g, int x, int y, int w, int h, GameImage panel)
  {
    drawBox(g, x - PADDING, y - PADDING, w + 2 * PADDING, h + 2 * PADDING, panel);
  }
}
