/*
 * Checks that the about screen's code turns cheats on and that each menu code then acts. Codes are
 * typed as key presses, and each is judged by the toast text it shows and by engine fields it
 * changes. Each cheat call lets two frames pass so the toast is set before its text is compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * *000# on the about screen toggles cheats, then the menu codes do their work. No
 * property is needed: cheatURL sets cheatsAllowed, which nothing reads.
 */
public class CheatsTest
{
  private static void cheat(String code, String toast) throws Exception
  {
    Phone.type(code);
    Phone.frames(2);
    assertEquals(code, toast, Props.field("toastText"));
  }

  @Test
  public void aboutCodeTogglesCheatsAndMenuCodesWork() throws Exception
  {
    Phone.bootToMainMenu("--rms", "memory");
    // Typed while cheats are still off, *11# must change nothing, so the main menu keeps its six
    // items.
    Phone.type("*11#");
    assertEquals("cheats start off", "New game|Settings|Help|Achievements|About|Exit|", Phone.texts());

    Props.select("About");
    cheat("*000#", "CHEATS: true");
    Phone.key(Phone.SOFT2);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);

    cheat("*11#", "UNLOCK LVL: 1");
    Props.select("New game");
    // After one unlocked level, New game leads to a game menu with Continue instead of the
    // tutorial question.
    assertEquals("Continue opens the game menu", "Continue|Level map|Restart game|", Phone.texts());
    cheat("*22#", "UNLOCK ALL LVL");
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    Props.select("New game");
    assertEquals("all unlocked: no next level", "Level map|Restart game|", Phone.texts());

    cheat("*33#", "GO TO CHLVL");
    assertTrue(Phone.texts().startsWith("LEVEL 0|LEVEL 1|"));
    assertTrue(Phone.texts().endsWith("|LEVEL 11|"));

    int points = GameEngine.upgradePoints;
    cheat("*88#", "+1 UPGRADE POINT");
    assertEquals(points + 1, GameEngine.upgradePoints);
    cheat("*99#", "ABILITIES HEAVEN");
    // *99# must set each of the seven skills to 3.
    assertEquals("[3, 3, 3, 3, 3, 3, 3]", java.util.Arrays.toString(GameEngine.skillLevels));
    cheat("*77#", "UPGRADE SCREEN");
    // skillMenu is private in MenuScreen, so Phone reads it by reflection.
    assertSame("the skill screen", Phone.menuField("skillMenu"), GameCanvas.currentWidget);
  }
}
