/*
 * Turns the canvas to 320 by 240 and back. While wide the game must hold mode 5 and ignore FIRE;
 * on the return it must show the main menu with its first item focused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A height of 240 shows the orientation screen until the height changes again. */
public class LandscapeTest
{
  @Test
  public void landscapeIsRefusedUntilPortraitReturns()
  {
    Phone.bootToMainMenu();
    GameCanvas.instance.sizeChanged(320, 240);
    assertEquals(5, GameCanvas.mode);
    Phone.key(Phone.FIRE);
    assertEquals("keys wait", 5, GameCanvas.mode);

    GameCanvas.instance.sizeChanged(240, 320);
    assertEquals(2, GameCanvas.mode);
    Phone.frames(3);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    assertEquals("New game", Phone.focused());
  }
}
