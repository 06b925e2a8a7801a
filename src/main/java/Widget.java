import java.util.Vector;

/**
 * A screen of items: a menu whose focus moves over its items (flag 0x20), or a panel of text
 * lines that scrolls. centerX and originY place it (anchor 17: centerX is its middle, 20: its
 * left); height is the part shown, scrollReset the most it may show. The left soft key shows
 * footerLabel, the right one backItem. Activating an item hands it to the listener's attachLabel,
 * then an item with a target shows that widget.
 */
public class Widget
{
  public int flags;
  public int anchor = 20;
  /** 1 centres the items. */
  public int align;
  public int centerX;
  public int originY;
  public int width;
  public int height;
  public int fullHeight = -1;
  public int scrollReset;
  public int spacing;
  /** 1: up and down scroll the text instead of moving a focus. */
  public int cursorMode;
  public int tag;

  public Vector items = new Vector();
  public int selection;
  public Label focusedItem;

  public GameCanvas listener = GameCanvas.instance;
  public Label footerLabel;
  public Label backItem;

  /** The first item shown. */
  private int first;
  private Label pressedItem;

  private static final int FONT_TEXT = 4;

  /** A widget side pixels from either edge, from top down to bottom pixels above the screen's end. */
  public Widget(int side, int top, int bottom)
  {
    this(GameCanvas.screenWidth - 2 * side, GameCanvas.screenHeight - top - bottom);
    centerX = side;
    originY = top;
  }

  public Widget(int width, int height)
  {
    this.width = width;
    this.height = height;
    scrollReset = height;
  }

  public Label addItem(Label item)
  {
    item.margin = spacing;
    items.addElement(item);
    item.height();
    return item;
  }

  /** Adds text as lines that fit the width; "|" is a separator. */
  public void addText(String text)
  {
    if ("|".equals(text))
    {
      addItem(new Label(2, text));
      return;
    }

    String[] lines = TextWrapper.wrap(FONT_TEXT, text, width);
    for (int i = 0; i < lines.length; i++)
    {
      addItem(new Label(1, lines[i])).font = FONT_TEXT;
    }
  }

  private boolean hasFocus()
  {
    return (flags & 0x20) != 0 && cursorMode == 0;
  }

  private Label itemAt(int i)
  {
    return (Label) items.elementAt(i);
  }

  /** Places the items and keeps the focus on an item that takes it. */
  public void layout()
  {
    int left = (anchor & 1) != 0 ? centerX - width / 2 : centerX;
    int y = 0;

    for (int i = 0; i < items.size(); i++)
    {
      Label item = itemAt(i);
      item.top = y;
      boolean centred = align == 1 || (anchor & 1) != 0;
      item.x = centred ? left + width / 2 : left + item.marginX;
      item.anchor = centred ? 17 : 20;
      y += item.height + item.margin;
    }

    if (!hasFocus() || selection < 0)
    {
      focusedItem = null;
      first = Math.min(first, Math.max(0, items.size() - 1));
      return;
    }

    selection = Math.min(selection, items.size() - 1);
    if (selection >= 0 && !itemAt(selection).isFocusable())
    {
      selection = next(selection, 1);
    }

    focusedItem = selection >= 0 ? itemAt(selection) : null;
    showFocus();
  }

  /** Measures the items again, as after a change of language. */
  public void refresh()
  {
    for (int i = 0; i < items.size(); i++)
    {
      itemAt(i).height();
    }

    layout();
  }

  /** The next item from index in direction step that takes the focus, or -1. */
  private int next(int index, int step)
  {
    for (int i = index + step; i >= 0 && i < items.size(); i += step)
    {
      if (itemAt(i).isFocusable())
      {
        return i;
      }
    }

    return -1;
  }

  /** Count of items shown from first on. */
  private int shown()
  {
    int count = 0;
    for (int i = first; i < items.size(); i++, count++)
    {
      Label item = itemAt(i);
      if (count > 0 && item.top - itemAt(first).top + item.height > height)
      {
        break;
      }
    }

    return count;
  }

  private void showFocus()
  {
    if (selection < first)
    {
      first = selection;
    }

    while (selection >= first + shown() && first < selection)
    {
      first++;
    }
  }

  public boolean hasPrevious()
  {
    return items.isEmpty() || first > 0 || TextBox.scrollable && TextBox.firstLine != 0;
  }

  public boolean hasNext()
  {
    return items.isEmpty() || first + shown() < items.size() || TextBox.scrollable && !TextBox.atEnd;
  }

  private void move(int step)
  {
    if (hasFocus())
    {
      int to = next(selection, step);
      if (to >= 0)
      {
        selection = to;
        focusedItem = itemAt(to);
        showFocus();
      }
      return;
    }

    TextBox.setPending(step > 0 ? 16 : 8);
    if (step > 0 ? first + shown() < items.size() : first > 0)
    {
      first += step;
    }
  }

  /** Hands the item to the listener, then shows its target. */
  private void activate(Label item)
  {
    if (item == null)
    {
      return;
    }

    listener.attachLabel(item, this);

    if (item.target != null)
    {
      listener.setCurrentWidget(item.target);
    }
  }

  private void change(Label item, int step)
  {
    item.cycle(step);
    activate(item);
  }

  public void keyPressed(int key)
  {
    Label item = hasFocus() ? focusedItem : null;

    switch (key)
    {
      case 17:
      case 3:
        move(-1);
        break;

      case 18:
      case 9:
        move(1);
        break;

      case 19:
      case 5:
      case 20:
      case 7:
        if (item != null && item.isOption())
        {
          change(item, key == 19 || key == 5 ? -1 : 1);
        }
        break;

      case 14:
      case 16:
      case 6:
        if (item != null && item.isOption())
        {
          change(item, 1);
        }
        else
        {
          activate(item != null ? item : footerLabel);
        }
        break;

      case 15:
        activate(backItem);
        break;
    }
  }

  /** The item shown at x, y, or null. */
  private Label hit(int x, int y)
  {
    int left = (anchor & 1) != 0 ? centerX - width / 2 : centerX;
    if (x < left || x >= left + width)
    {
      return null;
    }

    int count = shown();
    for (int i = first; i < first + count; i++)
    {
      Label item = itemAt(i);
      int top = originY + item.top - itemAt(first).top;
      if (y >= top && y < top + item.height)
      {
        return item;
      }
    }

    return null;
  }

  private void focus(Label item)
  {
    if (item != null && item.isFocusable() && hasFocus())
    {
      selection = items.indexOf(item);
      focusedItem = item;
    }
  }

  public void pointerPressed(int x, int y)
  {
    pressedItem = hit(x, y);
    focus(pressedItem);
  }

  public void pointerDragged(int x, int y)
  {
    focus(hit(x, y));
  }

  /** Releasing on the item pressed activates it. */
  public void pointerReleased(int x, int y)
  {
    Label item = hit(x, y);
    if (item != null && item == pressedItem && item == focusedItem)
    {
      keyPressed(16);
    }

    pressedItem = null;
  }

  public void paint(GameGraphics g)
  {
    int left = (anchor & 1) != 0 ? centerX - width / 2 : centerX;
    int count = shown();

    for (int i = first; i < first + count; i++)
    {
      Label item = itemAt(i);
      int y = originY + item.top - itemAt(first).top;

      if (item == focusedItem)
      {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x2050A0);
        g.fillRect(left, y, width, item.height);
      }

      listener.onAttach(this, item, y);
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // a dialog's title (the URL of a link dialog) stands above it
    if (this == GameCanvas.dialogWidget && GameCanvas.dialogTitle != null)
    {
      TextWrapper.drawText(0, GameCanvas.dialogTitle, left + width / 2, originY - TextWrapper.lineHeight(0) - 8, 17);
    }

    drawSoftKey(g, footerLabel, 1, 4, 36);
    drawSoftKey(g, backItem, 2, GameCanvas.screenWidth - 4, 40);

    if (!items.isEmpty())
    {
      listener.drawOverlayBars(first + count < items.size(), first > 0, false, false);
    }
  }

  /** A soft key: frame of the key sheet images[1] in its corner, its text over it. */
  private static void drawSoftKey(GameGraphics g, Label item, int frame, int x, int anchor)
  {
    if (item == null)
    {
      return;
    }

    GameImage sheet = GameCanvas.images[1];
    int w = sheet.raw.getWidth() / 5;
    int h = sheet.raw.getHeight();
    Serializer.drawFrame(sheet, (anchor & 8) != 0 ? GameCanvas.screenWidth - w : 0, GameCanvas.screenHeight - h, 5, 1, frame, 0);
    TextWrapper.drawText(2, item.getText(), x, GameCanvas.screenHeight - 8, anchor);
  }
}
