import javax.microedition.lcdui.Canvas;

/**
 * The MIDP canvas under GameCanvas: a full-screen lcdui.game.GameCanvas whose off-screen buffer
 * Platform draws into. It turns the phone's key codes into game keys, and pointer, show/hide and
 * size events into GameCanvas calls.
 */
public
abstract
class PhoneCanvas extends javax.microedition.lcdui.game.GameCanvas
{
  private boolean hidden;

  protected PhoneCanvas()
  {
    super(false);
    setFullScreenMode(true);
  }

  public abstract void handleKey(int key);

  public abstract void onPointerPressed(int x, int y);

  public abstract void onPointerReleased(int x, int y);

  public abstract void onPointerDragged(int x, int y);

  public abstract void pause();

  public abstract void resume();

  // -------------------------------------------------------------------------

  /**
   * Game keys: 1..10 the digits 0..9, 11 '#', 12 '*', 13 back, 14 and 15 the soft keys, 16 fire,
   * 17..20 up, down, left, right, 21 clear. 0 is a key the game does not use.
   */
  public final int toGameKey(int keyCode)
  {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
    {
      return keyCode - KEY_NUM0 + 1;
    }

    switch (keyCode)
    {
      case KEY_POUND: return 11;
      case KEY_STAR: return 12;
      case -11: return 13;
      case -6: return 14;
      case -7: return 15;
      case -8: return 21;
    }

    int action = 0;
    try
    {
      action = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
    }

    switch (action)
    {
      case FIRE: return 16;
      case UP: return 17;
      case DOWN: return 18;
      case LEFT: return 19;
      case RIGHT: return 20;
    }

    return 0;
  }

  protected void keyPressed(int keyCode)
  {
    int key = toGameKey(keyCode);
    if (key != 0)
    {
      handleKey(key);
    }
  }

  protected void keyReleased(int keyCode)
  {
    int key = toGameKey(keyCode);
    if (key != 0)
    {
      GameCanvas.onKeyRelease(key);
    }
  }

  protected void pointerPressed(int x, int y)
  {
    onPointerPressed(x, y);
  }

  protected void pointerReleased(int x, int y)
  {
    onPointerReleased(x, y);
  }

  protected void pointerDragged(int x, int y)
  {
    onPointerDragged(x, y);
  }

  protected void hideNotify()
  {
    hidden = true;
    pause();
  }

  protected void showNotify()
  {
    // The first show is the start, not a resume.
    if (hidden)
    {
      hidden = false;
      resume();
    }
  }

  /** The off-screen buffer's drawing surface. */
  final javax.microedition.lcdui.Graphics getBufferGraphics()
  {
    return getGraphics();
  }

  protected void sizeChanged(int w, int h)
  {
    Platform.resetGraphics();
    GameCanvas.onScreenSizeChanged(w, h);
  }
}
