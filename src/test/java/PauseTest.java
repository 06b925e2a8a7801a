/*
 * Plays through pausing and level ends on one booted game; the tests run in name order, each
 * starting where the previous one left off. The class setup enables cheats, skips the tutorial
 * question with SOFT2, picks Easy and plays the intro, so the first test starts in play. In the
 * asserts, engine phase 2 is play and 3 is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu, the phone's pause, the retry after a fail and the ending
 * after the last level. One boot; each test goes on from where the last one ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.bootToMainMenu();
    PlayTest.enableCheats();
    PlayTest.choose("New game");
    Phone.key(Phone.SOFT2);
    PlayTest.choose("Easy");
    PlayTest.playIntro();
  }

  /**
   * The game widget serves as the pause menu, and the engine must be paused while it shows.
   */
  private static void pauseMenu()
  {
    Phone.waitFor("the pause menu", () -> GameCanvas.currentWidget == GameCanvas.gameWidget);
    assertEquals("paused", 3, GameEngine.phase);
  }

  @Test
  public void a_pauseMenuResumesRestartsTellsTheStorySettingsHelpAndQuits()
  {
    Phone.key(Phone.SOFT2);
    pauseMenu();
    assertEquals("Resume|Restart level|Story|Settings|Help|Quit|", Phone.texts());
    PlayTest.choose("Resume");
    assertEquals(4, GameCanvas.state);
    assertEquals(2, GameEngine.phase);

    // the pause button, touched
    int[] pause = GameEngine.buttonPositions[0];
    // The pause icon is drawn 40 pixels above its stored anchor, so the tap aims there.
    Phone.tap(pause[0], pause[1] - 40);
    pauseMenu();
    int timeLeft = GameEngine.timeLeft;
    PlayTest.choose("Restart level");
    // A restart must give more time left than was read in the pause menu.
    Phone.waitFor("play again", () -> GameCanvas.state == 4 && GameEngine.timeLeft > timeLeft);

    Phone.key(Phone.SOFT2);
    pauseMenu();
    PlayTest.choose("Story");
    assertTrue(Phone.texts().startsWith("Catch enough stars"));
    Phone.key(Phone.SOFT2);
    pauseMenu();

    PlayTest.choose("Settings");
    String settings = Phone.texts();
    assertTrue(settings, settings.startsWith("Sound: ") && settings.contains("|Vibration: "));
    assertFalse(settings, settings.contains("Difficulty") || settings.contains("Language") || settings.contains("Reset"));
    Phone.key(Phone.SOFT2);
    pauseMenu();

    PlayTest.choose("Help");
    assertEquals("no tutorial while a level is on", "Rules|Controls|Abilities|", Phone.texts());
    Phone.key(Phone.SOFT2);
    pauseMenu();

    PlayTest.choose("Quit");
    // Quit asks with message 32; the label texts joined by | are turned back into spaced words
    // before the compare.
    assertEquals(GameCanvas.messages[32], Phone.texts().replace("|", " ").trim());
    Phone.key(Phone.SOFT1);
    Phone.waitFor("the main menu", () -> GameCanvas.currentWidget == GameCanvas.mainWidget);
    assertEquals(4, GameEngine.screen);
    assertEquals(0, GameEngine.gameType);
    assertEquals(0, GameEngine.phase);
  }

  @Test
  public void b_phonePausesTheMenusIntoTheResumeScreenAndPlayIntoThePauseMenu()
  {
    // Hiding and showing while on the main menu must lead to the resume screen, state 7, and SOFT2
    // there returns to the main menu.
    GameCanvas.instance.hideNotify();
    GameCanvas.instance.showNotify();
    Phone.waitFor("the resume screen", () -> GameCanvas.state == 7);
    Phone.key(Phone.SOFT2);
    assertEquals(GameCanvas.mainWidget, GameCanvas.currentWidget);

    Phone.type("*33#");
    PlayTest.choose("LEVEL 11");
    PlayTest.playIntro();
    // In play, hiding must pause at once, before showing again brings up the pause menu.
    GameCanvas.instance.hideNotify();
    assertEquals(3, GameEngine.phase);
    GameCanvas.instance.showNotify();
    pauseMenu();
    PlayTest.choose("Resume");
    assertEquals(2, GameEngine.phase);
  }

  @Test
  public void c_failedLevelOffersARetry()
  {
    // *22# during play must end the level at screen 2 with retry message 96; yes must then reload
    // level 11's intro.
    PlayTest.cheatLevelEnd("*22#", 2);
    assertEquals(GameCanvas.messages[96] + "|", Phone.texts());
    Phone.key(Phone.SOFT1);
    assertEquals("the same level's intro", 11, GameEngine.levelIndex);
  }

  @Test
  public void d_theLastLevelEndsWithTheEndingThenItsResults()
  {
    PlayTest.playIntro();
    PlayTest.cheatLevelEnd("*11#", 3);
    assertTrue(Phone.texts().startsWith("The last star is back in its place"));
    assertTrue(GameEngine.hasTimeBonus);
    // (20 + 110) / 2 is 65, and 65 * 80 / 100 gives 52.
    assertEquals("a replay's time bonus: halved, 80% kept on easy", (20 + 110) / 2 * 80 / 100, GameEngine.timeBonus);

    Phone.key(Phone.SOFT1);
    // Unlike the results after a normal clear, the ending's results leave out the stars and rocks
    // rows.
    assertEquals("the ending's results: time bonus, golden star, total", "[2, 3, 4]",
        java.util.Arrays.toString((int[]) Phone.menuField("resultRowTypes")));
  }
}
