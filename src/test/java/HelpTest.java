/*
 * Walks the three help pages opened from the main menu's third item: the rules, scrolled by arrow
 * taps and by keys, then the controls and the abilities. Each page is checked by its texts and by
 * counting labels of one type. Back from each page must return to the same help widget.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages: rules that scroll, the controls with their callouts, the abilities. */
public class HelpTest
{
  /**
   * The rules page must hold two labels of type 2, and the abilities page seven of type 4.
   */
  private static int count(int type)
  {
    int n = 0;
    for (int i = 0; i < GameCanvas.currentWidget.items.size(); i++)
    {
      n += ((Label) GameCanvas.currentWidget.items.elementAt(i)).type == type ? 1 : 0;
    }
    return n;
  }

  @Test
  public void rulesScrollAndControlsAndAbilitiesShow()
  {
    Phone.bootToMainMenu();
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Widget help = GameCanvas.currentWidget;

    // rules: three paragraphs between two separators, scrolled a line a key, within their ends
    Phone.key(Phone.FIRE);
    assertTrue(Phone.texts().startsWith("Stars fall from the night sky."));
    assertEquals(2, count(2));
    assertFalse(GameCanvas.currentWidget.hasPrevious());
    Phone.tap(MenuScreen.rightArrowX, MenuScreen.arrowY);
    assertTrue("the next arrow scrolls down", GameCanvas.currentWidget.hasPrevious());
    Phone.tap(MenuScreen.leftArrowX, MenuScreen.arrowY);
    assertFalse("the previous arrow scrolls up", GameCanvas.currentWidget.hasPrevious());
    Phone.key(Phone.UP);
    assertFalse("nothing above the first line", GameCanvas.currentWidget.hasPrevious());
    // Presses DOWN until nothing lies below; the cap of 100 makes a page that never ends fail the
    // assert instead of looping.
    int steps = 0;
    while (GameCanvas.currentWidget.hasNext() && steps < 100)
    {
      Phone.key(Phone.DOWN);
      steps++;
    }
    assertTrue(steps > 0 && steps < 100);
    assertTrue(GameCanvas.currentWidget.hasPrevious());
    // Key '2' must scroll up as UP does, so as many presses as went down must reach the top again.
    for (int i = 0; i < steps; i++)
    {
      Phone.key('2');
    }
    assertFalse("back at the first line", GameCanvas.currentWidget.hasPrevious());
    Phone.key(Phone.SOFT2);
    assertEquals(help, GameCanvas.currentWidget);

    // controls: the eleven numbered callouts
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    assertTrue(Phone.texts().startsWith("1 Energy"));
    assertTrue(Phone.texts().contains("11 Move right"));
    Phone.key(Phone.SOFT2);

    // abilities: seven icons with their names and texts
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    assertEquals(7, count(4));
    assertTrue(Phone.texts().startsWith("|Magnet| |Pulls"));
    Phone.key(Phone.SOFT2);
    assertEquals(help, GameCanvas.currentWidget);
  }
}
