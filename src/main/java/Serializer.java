import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the tables and images of the data files, and draws parts of image sheets.
 */
public final class Serializer
{
  private Serializer()
  {
  }

  /** A short count, then that many strings. */
  public static String[] readStrings(DataReader reader)
  {
    String[] strings = new String[reader.readShort()];

    for (int i = 0; i < strings.length; i++)
    {
      strings[i] = reader.readString();
    }

    return strings;
  }

  /**
   * One image entry: a flag byte, and for a flag above 0 the PNG data, whose byte length is
   * length or, when length is -1, an int read before it. A flag of 0 leaves the slot empty.
   */
  public static void readImage(DataReader reader, GameImage[] images, byte[] flags, int index, int length)
  {
    byte flag = reader.readByte();
    flags[index] = flag;

    if (flag > 0)
    {
      byte[] data = new byte[length < 0 ? reader.readInt() : length];
      reader.readFully(data);
      images[index] = new GameImage(Image.createImage(data, 0, data.length));
    }
  }

  public static void readImages(DataReader reader, GameImage[] images, byte[] flags, int count)
  {
    for (int i = 0; i < count; i++)
    {
      readImage(reader, images, flags, i, -1);
    }
  }

  public static String toRadixString(char ch, int radix)
  {
    return Integer.toString(ch, radix);
  }

  /** Draws frame (column, row) of a sheet of columns x rows equal frames, its top left at x, y. */
  public static void drawFrame(GameImage image, int x, int y, int columns, int rows, int column, int row)
  {
    if (image == null)
    {
      return;
    }

    int w = image.raw.getWidth() / columns;
    int h = image.raw.getHeight() / rows;
    drawTile(image, column * w, row * h, w, h, x, y, 20);
  }

  /** Draws the w x h part of the image at sx, sy, placed by anchor at x, y. */
  public static void drawTile(GameImage image, int sx, int sy, int w, int h, int x, int y, int anchor)
  {
    if (image != null)
    {
      Platform.getGraphics().graphics.drawRegion(image.raw, sx, sy, w, h, 0, x, y, anchor);
    }
  }

  /**
   * Draws value with the ten digit frames of a number sheet, the last digit ending at x and the
   * digits' top at y, gap pixels apart. With zeros it is padded to the given count of digits.
   */
  public static void drawNumber(GameImage font, int value, int digits, int x, int y, int gap, boolean zeros)
  {
    String text = Integer.toString(value);

    while (zeros && text.length() < digits)
    {
      text = "0".concat(text);
    }

    int w = font.raw.getWidth() / 10;
    for (int i = text.length() - 1; i >= 0; i--)
    {
      x -= w;
      drawFrame(font, x, y, 10, 1, text.charAt(i) - '0', 0);
      x -= gap;
    }
  }

  /** A random number from min to max, both included. */
  public static int randomInt(int min, int max)
  {
    return min + (Platform.random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
  }

  /** percent of the screen height, cut to whole lines of the font. */
  public static int scaledHeight(int font, int percent)
  {
    int line = TextWrapper.lineHeight(font);
    return GameCanvas.screenHeight * percent / 100 / line * line;
  }
}
