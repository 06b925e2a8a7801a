import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's five fonts (0..4), read from the font table at fontPath: for each a face, style and
 * size of the phone's fonts and a colour. Wraps texts into lines and draws them.
 */
public final class TextWrapper
{
  public static final String fontPath = "/f";

  private static Font[] fonts;
  private static int[] colors;

  private TextWrapper()
  {
  }

  public static boolean needsFont()
  {
    return fonts == null;
  }

  public static void loadFont(DataReader reader)
  {
    Font[] loaded = new Font[5];
    colors = new int[loaded.length];

    for (int i = 0; i < loaded.length; i++)
    {
      int face = reader.readByte();
      int style = reader.readByte();
      int size = reader.readByte();
      loaded[i] = Font.getFont(face, style, size);
      colors[i] = reader.readColor();
    }

    fonts = loaded;
  }

  public static Font getFont(int font)
  {
    return fonts == null ? Font.getDefaultFont() : fonts[font];
  }

  public static int lineHeight(int font)
  {
    return getFont(font).getHeight();
  }

  public static int textWidth(int font, String text)
  {
    return getFont(font).stringWidth(text);
  }

  /** The text in lines no wider than width, broken at spaces and at '\n'. */
  public static String[] wrap(int font, String text, int width)
  {
    Font f = getFont(font);
    Vector lines = new Vector();
    int start = 0;

    while (start <= text.length())
    {
      int newline = text.indexOf('\n', start);
      int end = newline < 0 ? text.length() : newline;
      String line = text.substring(start, end);

      while (f.stringWidth(line) > width)
      {
        int cut = line.lastIndexOf(' ');
        while (cut > 0 && f.stringWidth(line.substring(0, cut)) > width)
        {
          cut = line.lastIndexOf(' ', cut - 1);
        }

        if (cut <= 0)
        {
          // a word wider than the line is cut where it no longer fits
          cut = line.length() - 1;
          while (cut > 1 && f.stringWidth(line.substring(0, cut)) > width)
          {
            cut--;
          }

          lines.addElement(line.substring(0, cut));
          line = line.substring(cut);
        }
        else
        {
          lines.addElement(line.substring(0, cut));
          line = line.substring(cut + 1);
        }
      }

      lines.addElement(line);
      start = end + 1;
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** Draws one line in the font's colour. */
  public static void drawText(int font, String text, int x, int y, int anchor)
  {
    GameGraphics g = Platform.getGraphics();
    g.setColor(colors == null ? 0xFFFFFF : colors[font]);
    g.drawString(font, text, x, y, anchor);
  }

  public static void drawInt(int font, int value, int x, int y, int anchor)
  {
    drawText(font, Integer.toString(value), x, y, anchor);
  }
}
