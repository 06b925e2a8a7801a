import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The main menu by keys and by touch; the soft-key zones. */
public class MainMenuTest
{
  @Test
  public void keysAndTouchMoveTheFocusAndOpenItems()
  {
    Phone.bootToMainMenu();
    assertEquals("New game", Phone.focused());

    Phone.key(Phone.UP);
    assertEquals("the focus stops at the first item", "New game", Phone.focused());
    Phone.key('8');
    assertEquals("Settings", Phone.focused());
    Phone.key(Phone.DOWN);
    assertEquals("Help", Phone.focused());
    Phone.key('2');
    assertEquals("Settings", Phone.focused());
    for (int i = 0; i < 7; i++)
    {
      Phone.key(Phone.DOWN);
    }
    assertEquals("the focus stops at the last item", "Exit", Phone.focused());

    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    assertEquals("Help", Phone.focused());
    Phone.key(Phone.FIRE);
    assertEquals("Rules|Controls|Abilities|Tutorial|", Phone.texts());
    Phone.key(Phone.SOFT2);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);

    // touch: a tap on an item opens it; the right soft-key zone goes back
    Phone.tapItem(1);
    assertEquals("Sound: Medium|Vibration: On|Difficulty: Easy|Language: English|Reset progress|", Phone.texts());
    Phone.tap(230, 310);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    assertEquals("Settings", Phone.focused());

    // the left soft-key zone is no key on a menu, and back opens the exit question
    Phone.tap(10, 310);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    Phone.key(Phone.CLEAR);
    assertEquals("Exit the game?|", Phone.texts());
  }
}
