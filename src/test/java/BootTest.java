/*
 * Walks a first start with no keys skipped: the language menu, the start question answered yes,
 * then the main menu. It checks the menu's items, that sound came on, and that DOWN moves the
 * focus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, splash, loading, the start question, then the main menu. */
public class BootTest
{
  @Test
  public void startsThroughTheStartQuestionToTheMainMenu()
  {
    Phone.boot();
    Phone.waitFor("the language menu", () -> GameCanvas.state == 2 && GameCanvas.currentWidget != null);
    assertTrue("several languages: the language menu first", (GameCanvas.currentWidget.flags & 0x800) != 0);

    Phone.key(Phone.FIRE);
    Phone.waitFor("the start question", () -> (GameCanvas.currentWidget.flags & 0x1000) != 0);
    // SOFT1 answers yes, so sound option 0 must read 2 on the main menu.
    Phone.key(Phone.SOFT1);

    Phone.waitFor("the main menu", () -> GameCanvas.currentWidget == GameCanvas.mainWidget);
    assertEquals("New game|Settings|Help|Achievements|About|Exit|", Phone.texts());
    assertEquals("sound switched on", 2, GameCanvas.getOption(0));

    Phone.key(Phone.DOWN);
    assertEquals("Settings", Phone.focused());
  }
}
