import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone as the game sees it: screen, resources, record store, application properties,
 * network, vibration and time, on the MIDP API.
 */
public final class Platform
{
  /** The running MIDlet; set by the start before the canvas is made. */
  public static MIDlet midlet;

  private static PhoneCanvas canvas;
  private static GameGraphics graphics;
  private static final Object paintLock = new Object();

  static final Random random = new Random();

  private static final String RECORD_STORE = "save";

  private Platform()
  {
  }

  public static void init()
  {
    canvas = GameCanvas.instance;
    random.setSeed(currentTime());
  }

  public static void exit()
  {
    GameMIDlet.running = false;
    SoundPlayer.stop();
    if (midlet != null)
    {
      midlet.notifyDestroyed();
    }
  }

  /**
   * Paints the canvas now and shows it.
   */
  public static void repaint()
  {
    synchronized (paintLock)
    {
      GameCanvas.instance.paint();
      Loader.flush();
    }
  }

  public static GameGraphics getGraphics()
  {
    if (graphics == null)
    {
      graphics = new GameGraphics(canvas.getBufferGraphics());
    }

    return graphics;
  }

  /** The off-screen buffer changes with the screen size. */
  static void resetGraphics()
  {
    graphics = null;
  }

  static void flushGraphics()
  {
    canvas.flushGraphics();
  }

  public static int getWidth()
  {
    return canvas.getWidth();
  }

  public static int getHeight()
  {
    return canvas.getHeight();
  }

  public static int getFontHeight(int font)
  {
    return TextWrapper.lineHeight(font);
  }

  /** An application property (the .jad's or the manifest's), or null. */
  public static String getProperty(String name)
  {
    return midlet == null ? null : midlet.getAppProperty(name);
  }

  /** The application's version, shown on the about screen. */
  public static String getStatusText()
  {
    return getProperty("MIDlet-Version");
  }

  /** The image "name.png" from the resources, or null when there is none. */
  public static GameImage loadImage(String name)
  {
    try
    {
      return new GameImage(Image.createImage(name.concat(".png")));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static DataReader openResource(String name)
  {
    InputStream in = Platform.class.getResourceAsStream(name);
    return in == null ? null : new DataReader(in);
  }

  /** Requests the URL and returns a reader over the reply, or null when it cannot be had. */
  public static DataReader openUrl(String url)
  {
    try
    {
      HttpConnection connection = (HttpConnection) Connector.open(url);
      return new DataReader(connection.openInputStream());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] loadRecord(int index)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
      try
      {
        return store.getNumRecords() > index ? store.getRecord(index + 1) : null;
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static void saveRecord(int index, byte[] data, int length)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
      try
      {
        while (store.getNumRecords() <= index)
        {
          store.addRecord(new byte[0], 0, 0);
        }

        store.setRecord(index + 1, data, 0, length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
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
    }
  }

  public static void freeMemory()
  {
    System.gc();
  }

  public static void vibrate(int ms)
  {
    if (midlet != null)
    {
      Display.getDisplay(midlet).vibrate(ms);
    }
  }

  public static long currentTime()
  {
    return System.currentTimeMillis();
  }
}
