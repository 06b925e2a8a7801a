/**
 * An item of a Widget. Type 0 is a menu item and type 3 one that leads to its target widget;
 * both take the focus. Type 4 is an icon row, type 1 a line of text and type 2 a separator
 * (Widget.addText), none of which takes the focus. The text is messages[textId] (lines[textId]
 * when lines is set), a given string or an image; an option (made with codes) shows its title
 * messages[flags] and its value messages[codes[value]].
 */
public class Label
{
  public int type;
  public byte index;
  public int value;
  public int flags;
  public String[] lines;
  public Widget target;
  public GameImage image;

  public int marginX;
  public int marginY;
  /** The gap below the item. */
  public int margin;
  public int height;

  /** Where the item is drawn: its reference x and anchor, and its top within the widget. */
  int x;
  int anchor = 20;
  int top;
  int font = 2;

  private int textId = -1;
  private String text;
  private int[] codes;

  public Label(int type, int textId)
  {
    this.type = type;
    this.textId = textId;
  }

  public Label(int type, String text)
  {
    this.type = type;
    this.text = text;
  }

  public Label(int type, GameImage image)
  {
    this.type = type;
    this.image = image;
  }

  public Label(int type, int[] codes)
  {
    this.type = type;
    this.codes = codes;
  }

  public boolean isOption()
  {
    return codes != null;
  }

  /** Moves an option's value by step, from the last value round to the first and back. */
  public void cycle(int step)
  {
    value = (value + step + codes.length) % codes.length;
  }

  public boolean isFocusable()
  {
    return type == 0 || type == 3;
  }

  public String getText()
  {
    if (codes != null)
    {
      return GameCanvas.messages[flags] + ": " + GameCanvas.messages[codes[value]];
    }

    if (textId >= 0)
    {
      return (lines != null ? lines : GameCanvas.messages)[textId];
    }

    return text;
  }

  /** Measures the item in the language shown now. */
  public int height()
  {
    if (image != null)
    {
      height = image.raw.getHeight();
    }
    else if (type == 2)
    {
      height = 5;
    }
    else
    {
      height = TextWrapper.lineHeight(font);
    }

    height += 2 * marginY;
    return height;
  }

  public int getSpacing()
  {
    return margin;
  }

  /** Draws the item with its top at y. */
  public void draw(GameGraphics g, int y)
  {
    if (image != null)
    {
      g.drawImage(image, x, y + marginY, anchor);
    }
    else if (type == 2)
    {
      g.setColor(0xFFFFFF);
      g.drawLine(x - 30, y + marginY + 2, x + 30, y + marginY + 2);
    }
    else
    {
      TextWrapper.drawText(font, getText(), x, y + marginY, anchor);
    }
  }
}
