/*
 * Opens Exit with six DOWN presses, which stop on the last item, and checks that no keeps the
 * MIDlet running while yes ends it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks, and yes ends the MIDlet. */
public class ExitTest
{
  @Test
  public void exitConfirmedEndsTheMidlet()
  {
    Phone.bootToMainMenu();
    for (int i = 0; i < 6; i++)
    {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.FIRE);
    assertTrue(Phone.texts().startsWith("Exit the game?"));

    Phone.key(Phone.SOFT2);
    assertTrue("no keeps it running", GameMIDlet.running);
    // CLEAR on the main menu asks the exit question again.
    Phone.key(Phone.CLEAR);
    Phone.key(Phone.SOFT1);
    Phone.waitFor("the end", () -> !GameMIDlet.running);
    assertFalse(GameMIDlet.running);
  }
}
