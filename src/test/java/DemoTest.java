import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With jad/demo.jad: the DEMO banner, the demo notice, a buy dialog (the language's
 * demoURL) once two levels are cleared (here by the cheat *11# twice), and the exit's buy dialog
 * before the exit, which ends the MIDlet after its link.
 */
public class DemoTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    Props.startStub();
    Phone.boot(Props.jad("demo"));
  }

  @AfterClass
  public static void stopStub()
  {
    Props.stopStub();
  }

  /** The colour at x, y of what the canvas shows. */
  private static int pixel(int x, int y)
  {
    Image shot = Image.createImage(240, 320);
    GameCanvas.instance.paint(shot.getGraphics());
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void bannerAndBuyDialogs() throws Exception
  {
    String buy = "http://127.0.0.1:" + Props.port + "/buy?lang=";
    Phone.waitFor("the language menu", () -> GameCanvas.state == 2 && GameCanvas.currentWidget != null);
    assertEquals(buy + "fr", GameCanvas.demoUrls[1]);
    Phone.key(Phone.FIRE);
    Phone.key(Phone.SOFT1);
    assertTrue(Phone.texts().startsWith("This is a demo"));
    Phone.key(Phone.SOFT1);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    assertEquals("the DEMO banner", 0xA02020, pixel(2, 2));

    Props.select("About");
    Phone.type("*000#");
    Phone.key(Phone.SOFT2);
    Phone.type("*11#*11#");
    Props.select("New game");
    Props.select("Continue");
    assertTrue(Phone.texts().startsWith("Buy the full game to play on?"));
    assertEquals(buy + "en", GameCanvas.dialogTitle);
    Phone.key(Phone.SOFT1);
    Phone.waitFor("the buy link", () -> Props.requested("/buy?lang=en") == 1);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);

    Props.select("Exit");
    Phone.key(Phone.SOFT1);
    assertTrue(Phone.texts().startsWith("Buy the full game?"));
    Phone.key(Phone.SOFT1);
    Phone.waitFor("the end", () -> !GameMIDlet.running);
    assertEquals(2, Props.requested("/buy?lang=en"));
  }
}
