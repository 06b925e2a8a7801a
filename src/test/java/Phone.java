import static org.junit.Assert.assertTrue;

import java.util.Vector;

/**
 * Boots the MIDlet in MicroEmulator's headless mode, 240 x 320, in this JVM (one boot a test
 * class: Surefire forks a JVM for each), and drives it with the phone's key codes and taps.
 */
public final class Phone
{
  public static final int SOFT1 = -6, SOFT2 = -7, CLEAR = -8;
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  private Phone()
  {
  }

  public interface Condition
  {
    boolean holds();
  }

  /** Boots with the extra emulator options given; without "--propertiesjad" file, jad/game.jad's. */
  public static void boot(String... options)
  {
    Vector args = new Vector();
    String[] base = { "--resizableDevice", "240", "320", "--appclassloader", "system" };
    for (int i = 0; i < base.length; i++) args.addElement(base[i]);
    for (int i = 0; i < options.length; i++) args.addElement(options[i]);
    if (!args.contains("--propertiesjad"))
    {
      args.addElement("--propertiesjad");
      args.addElement("jad/game.jad");
    }
    args.addElement("GameMIDlet");
    String[] all = new String[args.size()];
    args.copyInto(all);
    org.microemu.app.Headless.main(all);
    waitFor("the canvas", () -> GameCanvas.instance != null);
  }

  /** Boots and answers the start question (and the language menu, first language) with yes. */
  public static void bootToMainMenu(String... options)
  {
    boot(options);
    waitFor("a menu", () -> GameCanvas.state == 2 && GameCanvas.currentWidget != null);
    if ((GameCanvas.currentWidget.flags & 0x800) != 0)
    {
      key(FIRE);
      waitFor("the start question", () -> GameCanvas.currentWidget != null && (GameCanvas.currentWidget.flags & 0x800) == 0);
    }
    key(SOFT1);
    waitFor("the main menu", () -> GameCanvas.currentWidget == GameCanvas.mainWidget);
  }

  public static void waitFor(String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  public static void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Lets the game loop take a few frames. */
  public static void frames(int count)
  {
    sleep(60 * count);
  }

  /** Presses and releases a key code, then lets the game take it. */
  public static void key(int code)
  {
    GameCanvas.instance.keyPressed(code);
    GameCanvas.instance.keyReleased(code);
    waitFor("the key taken", () -> GameCanvas.pendingKey == 0);
    frames(2);
  }

  /** Types digits, '*' and '#'. */
  public static void type(String keys)
  {
    for (int i = 0; i < keys.length(); i++)
    {
      key(keys.charAt(i));
    }
  }

  public static void tap(int x, int y)
  {
    GameCanvas.instance.pointerPressed(x, y);
    GameCanvas.instance.pointerReleased(x, y);
    frames(3);
  }

  /** Taps the middle of the current widget's item. */
  public static void tapItem(int index)
  {
    Label item = (Label) GameCanvas.currentWidget.items.elementAt(index);
    tap(120, GameCanvas.currentWidget.originY + item.top + item.height / 2);
  }

  /** The texts of the current widget's items. */
  public static String texts()
  {
    StringBuffer b = new StringBuffer();
    Vector items = GameCanvas.currentWidget.items;
    for (int i = 0; i < items.size(); i++)
    {
      String text = ((Label) items.elementAt(i)).getText();
      b.append(text == null ? "" : text).append('|');
    }
    return b.toString();
  }

  /** A private member of MenuScreen: what a screen shows that no member gives. */
  public static Object menuField(String name)
  {
    try
    {
      return field(name).get(GameCanvas.instance);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Sets a private member of MenuScreen, as a saved game would. */
  public static void setMenuField(String name, Object value)
  {
    try
    {
      field(name).set(GameCanvas.instance, value);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  private static java.lang.reflect.Field field(String name)
  {
    try
    {
      java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    }
    catch (NoSuchFieldException e)
    {
      throw new AssertionError(e);
    }
  }

  public static String focused()
  {
    Label item = GameCanvas.currentWidget.focusedItem;
    return item == null ? null : item.getText();
  }
}
