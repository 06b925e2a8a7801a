import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial's 22 steps by keys and touch, from the new-game offer and from Help. */
public class TutorialTest
{
  private static int get(String name)
  {
    return ((Integer) Phone.menuField(name)).intValue();
  }

  /** Waits until the step is shown and waits for a key (its timer at 1). */
  private static void waitForStep(final int step)
  {
    Phone.waitFor("step " + step, () -> get("tutorialStep") == step && get("tutorialTimer") == 1);
  }

  @Test
  public void allStepsRunFromTheOfferToDifficultyAndBackLeadsToHelp()
  {
    Phone.bootToMainMenu();
    Phone.key(Phone.FIRE);
    assertEquals("Play the tutorial first?|", Phone.texts());
    Phone.key(Phone.SOFT1);

    // steps 0..9 explain the HUD; the text box scrolls within its lines
    assertTrue(TextBox.scrollable);
    Phone.key(Phone.UP);
    assertEquals(0, TextBox.firstLine);
    for (int i = 0; i < 10; i++)
    {
      Phone.key(Phone.DOWN);
    }
    assertTrue("scrolled to the last line and no further", TextBox.atEnd && TextBox.firstLine > 0);
    for (int step = 0; step < 10; step++)
    {
      assertEquals(step, get("tutorialStep"));
      Phone.key(Phone.FIRE);
    }

    // step 10: select plays the animation; its timer counts up to the next step
    Phone.key(Phone.FIRE);
    assertTrue(get("tutorialTimer") < 0);
    waitForStep(11);
    Phone.key(Phone.FIRE);

    // step 12: down from slot 0 wraps to 4, up wraps back; down after up goes on
    Phone.key(Phone.DOWN);
    assertEquals(4, get("selectedSlot"));
    assertEquals(12, get("tutorialStep"));
    Phone.tap(203, 201);
    assertEquals("the next-slot button", 0, get("selectedSlot"));
    Phone.tap(37, 201);
    waitForStep(13);

    for (int step = 13; step <= 20; step += 2)
    {
      Phone.key(Phone.FIRE);
      waitForStep(step + 1);
      if (step + 1 < 21)
      {
        Phone.tap(120, 198);
        waitForStep(step + 2);
      }
    }

    Phone.key(Phone.FIRE);
    assertEquals("after step 21 the difficulty", "Easy|Normal|Hard|", Phone.texts());

    // from Help, back leads back to Help
    Phone.key(Phone.SOFT2);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Widget help = GameCanvas.currentWidget;
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    assertEquals("Tutorial", Phone.focused());
    Phone.key(Phone.FIRE);
    assertEquals(0, get("tutorialStep"));
    Phone.key(Phone.FIRE);
    Phone.key(Phone.SOFT2);
    assertSame(help, GameCanvas.currentWidget);
  }
}
