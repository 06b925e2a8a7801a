import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In the order a player meets them: a new game up to play, the play, the
 * results after the clear, the skills. One boot; each test goes on from where the last one ends.
 * The static helpers serve the other play tests too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.bootToMainMenu();
    enableCheats();
  }

  /** On the About screen, as a player would: * 0 0 0 #. */
  static void enableCheats()
  {
    choose("About");
    Phone.type("*000#");
    assertTrue(GameCanvas.instance.cheatsEnabled);
    Phone.key(Phone.SOFT2);
    Phone.waitFor("the main menu", () -> GameCanvas.currentWidget == GameCanvas.mainWidget);
  }

  /** Moves the focus up or down to the item and selects it. */
  static void choose(String text)
  {
    String texts = Phone.texts();
    int steps = index(texts, text) - index(texts, Phone.focused());
    for (int i = 0; i < Math.abs(steps); i++)
    {
      Phone.key(steps < 0 ? Phone.UP : Phone.DOWN);
    }
    assertEquals(text, Phone.focused());
    Phone.key(Phone.FIRE);
  }

  private static int index(String texts, String text)
  {
    String before = texts.substring(0, Math.max(0, texts.indexOf(text + "|")));
    return text == null ? 0 : before.length() - before.replace("|", "").length();
  }

  /** From the level intro: its pages, the loading, then play. */
  static void playIntro()
  {
    for (int i = 0; i < 5 && GameCanvas.state == 2; i++)
    {
      Phone.key(Phone.FIRE);
    }
    Phone.waitFor("play", () -> GameCanvas.state == 4 && GameEngine.phase == 2);
  }

  /** Types a cheat while playing and waits for the level's end to be loaded back. */
  static void cheatLevelEnd(String code, int screen)
  {
    Phone.type(code);
    Phone.waitFor("the menus after the level", () -> GameCanvas.state == 2);
    assertEquals(screen, GameEngine.screen);
    assertEquals("no level loaded", 0, GameEngine.gameType);
  }

  static GameLogic game()
  {
    return (GameLogic) GameEngine.gameLogic;
  }

  /** Reads the saved record back as the start does. */
  static void restoreSaved()
  {
    byte[] saved = Platform.loadRecord(0);
    ByteStream stream = new ByteStream();
    stream.setBuffer(saved, 0, saved.length);
    ((MenuScreen) GameCanvas.instance).readState(0, stream);
  }

  @Test
  public void a_newGameOffersTheTutorialThenDifficultyIntroLoadingAndPlay()
  {
    choose("New game");
    assertEquals("Play the tutorial first?|", Phone.texts());
    Phone.key(Phone.SOFT2);
    assertEquals("Easy|Normal|Hard|", Phone.texts());
    choose("Normal");
    assertEquals("normal difficulty kept", 1, GameCanvas.getOption(3));
    assertEquals("the first progress slot's level", 1, GameEngine.levelIndex);

    Phone.key(Phone.FIRE);
    assertEquals("the intro's second page still shows", 2, GameCanvas.state);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the loading bar under way", () -> GameCanvas.state == 3 && GameLogic.loadingProgress > 0);
    Phone.waitFor("play", () -> GameCanvas.state == 4 && GameEngine.phase == 2);
    assertEquals(23, GameLogic.loadingProgress);
    assertTrue(GameEngine.gameType != 0);
    assertEquals("normal: an arrival every 15 frames", 15, MenuScreen.spawnInterval);
    assertEquals(GameEngine.levelScores[1], GameEngine.starTarget);

    Phone.key(Phone.SOFT1);
    assertEquals("the left soft key does not pause", 4, GameCanvas.state);
  }

  @Test
  public void b_keysAndTouchMoveTheCatcherAStarCountsAndTheLevelEnds()
  {
    GameLogic game = game();
    int x = game.catcherX;
    GameCanvas.instance.keyPressed(Phone.LEFT);
    Phone.frames(4);
    GameCanvas.instance.keyReleased(Phone.LEFT);
    assertTrue("left moves left", game.catcherX < x);

    // the right button's icon is drawn 40 px above its anchor
    x = game.catcherX;
    int[] right = GameEngine.buttonPositions[2];
    GameCanvas.instance.pointerPressed(right[0], right[1] - 40);
    Phone.frames(4);
    GameCanvas.instance.pointerReleased(right[0], right[1] - 40);
    assertTrue("touch moves right", game.catcherX > x);

    // a finger sliding from the right button onto the left one moves left
    GameCanvas.instance.pointerPressed(right[0], right[1] - 40);
    int[] left = GameEngine.buttonPositions[1];
    GameCanvas.instance.pointerDragged(left[0], left[1] - 40);
    Phone.frames(1);
    x = game.catcherX;
    Phone.frames(4);
    GameCanvas.instance.pointerReleased(left[0], left[1] - 40);
    assertTrue("slid onto left", game.catcherX < x);

    // steer under the lowest star until one is caught
    long end = System.currentTimeMillis() + 15000;
    while (GameEngine.starsCaught == 0 && System.currentTimeMillis() < end)
    {
      int star = -1;
      for (int i = 0; i < game.itemKind.length; i++)
      {
        if (game.itemKind[i] == 1 && (star < 0 || game.itemY[i] > game.itemY[star]))
        {
          star = i;
        }
      }
      int dx = star < 0 ? 0 : game.itemX[star] - game.catcherX;
      GameCanvas.instance.keyPressed(dx < 0 ? Phone.LEFT : Phone.RIGHT);
      Phone.sleep(Math.abs(dx) > 4 ? 25 : 0);
      GameCanvas.instance.keyReleased(dx < 0 ? Phone.LEFT : Phone.RIGHT);
      Phone.sleep(25);
    }
    assertTrue("a star caught counts", GameEngine.starsCaught >= 1);

    cheatLevelEnd("*11#", 1);
  }

  @Test
  public void c_resultsShowTheRewardsScrollWithinTheirRowsAndHintTheLevelUp()
  {
    // 7 stars of level 1 at 6 XP, no rock broken; the time bonus (30) counts in the total
    assertEquals(7, GameEngine.starsCaught);
    assertEquals(42, GameEngine.starExperience);
    assertTrue(GameEngine.hasTimeBonus);
    assertEquals(72, GameEngine.experience);
    assertEquals(1, GameEngine.playerLevel);
    assertEquals("a player level is worth two points", 2, GameEngine.upgradePoints);
    assertTrue("the level-up hint", MenuScreen.showHint);
    assertEquals("rows: stars, rocks, golden star, total", "[0, 1, 3, 4]",
        java.util.Arrays.toString((int[]) Phone.menuField("resultRowTypes")));

    // all four rows fit on 240 x 320: scrolling stays at the top
    Phone.key(Phone.DOWN);
    assertEquals(0, Phone.menuField("resultsScrollIndex"));
    Phone.key(Phone.UP);
    assertEquals(0, Phone.menuField("resultsScrollIndex"));
  }

  @Test
  public void d_skillsAreBoughtWithPointsRefundedAndCommittedOnLeaving()
  {
    Phone.key(Phone.FIRE);
    assertEquals("points wait: the skill screen", 0, Phone.menuField("selectedSkill"));
    assertFalse(MenuScreen.showHint);

    Phone.key(Phone.FIRE);
    assertTrue("Magnet 1 needs player level 3", (Boolean) Phone.menuField("showCostHint"));
    assertEquals(2, GameEngine.upgradePoints);

    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    assertEquals("Slow time learned", 1, GameEngine.upgradePoints);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    assertEquals("refunded once, not below what was owned", 2, GameEngine.upgradePoints);
    Phone.key(Phone.FIRE);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    assertEquals(0, GameEngine.upgradePoints);
    assertEquals("pending until leaving", -1, GameEngine.skillLevels[1]);

    Phone.key(Phone.SOFT1);
    assertEquals(0, GameEngine.skillLevels[1]);
    assertEquals(0, GameEngine.skillLevels[2]);
    assertEquals("on to the next level's intro", 2, GameEngine.levelIndex);

    GameEngine.skillLevels = null;
    restoreSaved();
    assertEquals("saved", 0, GameEngine.skillLevels[2]);
  }
}
