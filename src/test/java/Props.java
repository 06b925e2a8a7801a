import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Helpers of the application-property tests: the example .jad files of jad/ pointed at the
 * stand-in licence server of stubs/ (started on a free port of 127.0.0.1, its requests kept),
 * a fresh record store, menu selection by text, and GameCanvas's private members.
 */
final class Props
{
  static Process stub;
  static int port;
  static final Vector requests = new Vector();

  private Props()
  {
  }

  /** Starts stubs/licence-server.py on a free port and waits until it listens. */
  static void startStub() throws Exception
  {
    stub = new ProcessBuilder("python3", "stubs/licence-server.py", "0").start();
    final BufferedReader log = new BufferedReader(new InputStreamReader(stub.getErrorStream()));
    String first = log.readLine();
    assertTrue("the stand-in starts: " + first, first != null && first.startsWith("licence stand-in listening on 127.0.0.1:"));
    port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
    Thread reader = new Thread(() ->
    {
      try
      {
        for (String line; (line = log.readLine()) != null;)
        {
          requests.addElement(line);
        }
      }
      catch (Exception e)
      {
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  static void stopStub()
  {
    if (stub != null)
    {
      stub.destroy();
    }
  }

  /** How many GETs of path (with its query) the stand-in has had. */
  static int requested(String path)
  {
    int count = 0;
    for (int i = 0; i < requests.size(); i++)
    {
      if (((String) requests.elementAt(i)).contains("\"GET " + path + " HTTP/1.1\""))
      {
        count++;
      }
    }
    return count;
  }

  /** The options that boot with jad/name.jad, its URLs on the stand-in's port, and no saved state. */
  static String[] jad(String name) throws Exception
  {
    String text = new String(Files.readAllBytes(Paths.get("jad", name + ".jad")), "UTF-8");
    File file = File.createTempFile(name, ".jad");
    file.deleteOnExit();
    try (FileWriter out = new FileWriter(file))
    {
      out.write(text.replace("127.0.0.1:8099", "127.0.0.1:" + port));
    }
    return new String[] { "--rms", "memory", "--propertiesjad", file.getPath() };
  }

  /** Moves the focus to the top, then down to the item of that text, and selects it. */
  static void select(String text)
  {
    for (int i = 0; i < 12 && GameCanvas.currentWidget.selection > 0; i++)
    {
      Phone.key(Phone.UP);
    }
    for (int i = 0; i < 12 && !text.equals(Phone.focused()); i++)
    {
      Phone.key(Phone.DOWN);
    }
    assertTrue("no item " + text + " in " + Phone.texts(), text.equals(Phone.focused()));
    Phone.key(Phone.FIRE);
  }

  /** A private static field of GameCanvas. */
  static Object field(String name) throws Exception
  {
    Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** A private static method of GameCanvas taking one String. */
  static Object call(String name, String arg) throws Exception
  {
    Method m = GameCanvas.class.getDeclaredMethod(name, String.class);
    m.setAccessible(true);
    return m.invoke(null, arg);
  }
}
