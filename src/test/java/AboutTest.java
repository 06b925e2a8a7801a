/*
 * Checks the about screen, reached from the main menu by four moves down and fire, and that the
 * second soft key leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The about screen with the application's version, and back. */
public class AboutTest
{
  @Test
  public void aboutShowsTheVersion()
  {
    Phone.bootToMainMenu();
    for (int i = 0; i < 4; i++)
    {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.FIRE);
    assertTrue(Phone.texts().startsWith("Star Catcher|"));
    // The expected texts end with the line built from the application's MIDlet-Version property,
    // which getStatusText reads.
    assertTrue(Phone.texts().endsWith("||Version: 1.0.0|"));
    Phone.key(Phone.SOFT2);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
  }
}
