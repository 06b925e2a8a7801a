import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * With jad/licence.jad, against the stand-in licence server of stubs/, which refuses every
 * request: "License: invalid" stays until a key, then the MIDlet ends before its menus.
 */
public class LicenceTest
{
  @AfterClass
  public static void stopStub()
  {
    Props.stopStub();
  }

  @Test
  public void refusedLicenceEndsTheMidlet() throws Exception
  {
    Props.startStub();
    Phone.boot(Props.jad("licence"));
    Phone.waitFor("the licence message", () -> GameCanvas.showingMessage);
    assertEquals(1, Props.requested("/check?app=game&subNo=0123456789"));
    assertEquals("[License: invalid]", Arrays.toString((String[]) Props.field("loadingLines")));

    Phone.frames(10);
    assertTrue("the message waits for a key", GameCanvas.showingMessage && GameMIDlet.running);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the end", () -> !GameMIDlet.running);
    assertNull("no menus were made", GameCanvas.mainWidget);
  }
}
