/*
 * Drives the game through Phone input after a single boot, then checks several things in turn: the
 * menu shown after New game, the level map's key and touch selection, progress surviving a reset
 * through the record store, and the experience, decay and skill rules. The tests run in name order
 * and share one game state. Each test starts on the screen the previous one leaves, and levels
 * cleared in one carry into the next, so renaming or reordering a test changes what the later
 * tests see.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu, the level map and progress kept in the record store, then the
 * rules they rest on. One boot; each test goes on from where the last one ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
  /**
   * One boot for the whole class, so screens and progress carry from test to test instead of being
   * rebuilt.
   */
  @BeforeClass
  public static void boot()
  {
    Phone.bootToMainMenu();
    PlayTest.enableCheats();
  }

  private static int selectedLevel()
  {
    return ((Integer) Phone.menuField("selectedLevel")).intValue();
  }

  /** Taps the level map's button of a grid index: four 32 px buttons a row, 47 px apart. */
  private static void tapLevel(int index)
  {
    // Aims at the button's centre, 16 px in from its top-left corner; index 7, for example, is
    // column 3, row 1, so the tap lands at x 33 + 141 + 16 = 190, y 61 + 47 + 16 = 124.
    Phone.tap(33 + 47 * (index % 4) + 16, 61 + 47 * (index / 4) + 16);
  }

  @Test
  public void a_continueOpensTheGameMenuPlayNextAndRestartGame()
  {
    Phone.type("*11#");
    PlayTest.choose("New game");
    assertEquals("Continue|Level map|Restart game|", Phone.texts());
    PlayTest.choose("Continue");
    assertEquals("the next slot's level", 2, GameEngine.levelIndex);
    Phone.key(Phone.SOFT2);
    assertEquals("Continue|Level map|Restart game|", Phone.texts());

    PlayTest.choose("Restart game");
    // The confirmation is compared with its message text once the item separators are turned into
    // spaces.
    assertEquals(GameCanvas.messages[98], Phone.texts().replace("|", " ").trim());
    // Experience is set above zero just before confirming, so the zero asserted next shows the
    // restart wiped it.
    GameEngine.experience = 50;
    Phone.key(Phone.SOFT1);
    assertEquals("Easy|Normal|Hard|", Phone.texts());
    assertEquals("progress wiped", 0, GameEngine.experience);
    assertEquals(0, ((Byte) Phone.menuField("currentLevel")).byteValue());
    Phone.key(Phone.SOFT2);
  }

  @Test
  public void b_levelMapChoosesReachableLevelsByKeysAndTouch()
  {
    Phone.type("*11#");
    Phone.type("*11#");
    Phone.type("*11#");
    PlayTest.choose("New game");
    PlayTest.choose("Level map");
    assertEquals(0, selectedLevel());
    Phone.key(Phone.RIGHT);
    assertEquals(1, selectedLevel());
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    // From 1, one left gives 0 and the next wraps round to the highest reachable level, 3.
    assertEquals("wraps to the newest reachable", 3, selectedLevel());
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.DOWN);
    assertEquals("no row below within reach", 0, selectedLevel());

    tapLevel(2);
    assertEquals(2, selectedLevel());
    tapLevel(7);
    // Index 7 lies past the reachable levels, so the cursor jumps to the newest, 3, instead of
    // staying on 2.
    assertEquals("a locked level picks the newest", 3, selectedLevel());
    tapLevel(3);
    // The cursor is already on map slot 3, so this tap starts it; its level index is 4.
    assertEquals("a second tap plays it", 4, GameEngine.levelIndex);
  }

  @Test
  public void c_progressIsSavedAndRestoredFromTheRecordStore()
  {
    PlayTest.playIntro();
    PlayTest.cheatLevelEnd("*11#", 1);
    int experience = GameEngine.experience;
    int points = GameEngine.upgradePoints;
    int stars = GameEngine.totalStars;
    assertTrue(experience > 0 && stars > 0);

    // a new game's progress, as the start has it before reading the record
    MenuScreen.resetProgress();
    assertEquals(0, GameEngine.experience);
    PlayTest.restoreSaved();
    // Four: the restart in the first test left 0, the second test's map reached 3, and one more
    // level is cleared here.
    assertEquals("cleared levels", 4, ((Byte) Phone.menuField("currentLevel")).byteValue());
    assertEquals(experience, GameEngine.experience);
    assertEquals(points, GameEngine.upgradePoints);
    assertEquals(stars, GameEngine.totalStars);
    Phone.key(Phone.SOFT2);
    Phone.waitFor("the main menu", () -> GameCanvas.currentWidget == GameCanvas.mainWidget);
  }

  @Test
  public void d_experienceGivesPlayerLevelsAndReplayBonusesDecayByDifficulty()
  {
    int[] levels = { 0, 0, 1, 1, 2, 13, 14, 14 };
    // Pairs straddle each boundary: 49 and 50 level 1, 119 and 120 level 2, 4129 and 4130 level
    // 14; 99999 shows 14 is the top.
    int[] experience = { 0, 49, 50, 119, 120, 4129, 4130, 99999 };
    for (int i = 0; i < levels.length; i++)
    {
      assertEquals("XP " + experience[i], levels[i], GameLogic.levelForExperience(experience[i]));
    }

    // options[3] holds the difficulty; it is put back afterwards so later tests keep theirs.
    byte difficulty = GameCanvas.options[3];
    // What decay leaves of 65 on Easy, Normal and Hard, in that order.
    int[] kept = { 52, 39, 32 };
    for (int i = 0; i < kept.length; i++)
    {
      GameCanvas.options[3] = (byte) i;
      assertEquals(kept[i], GameLogic.decay(65));
    }
    GameCanvas.options[3] = difficulty;
  }

  @Test
  public void e_skillsStopAtTheTopAndOwnedLevelsAreNotRefunded()
  {
    Phone.type("*99#");
    Phone.type("*88#");
    Phone.type("*77#");
    int points = GameEngine.upgradePoints;
    Phone.key(Phone.FIRE);
    Phone.key(Phone.LEFT);
    // Points unchanged and skill 0 still at 3, its top, so the key neither raised nor refunded it.
    assertEquals(points, GameEngine.upgradePoints);
    assertEquals(3, GameEngine.skillLevels[0]);
    Phone.key(Phone.SOFT2);
  }

  @Test
  public void f_levelMapStopsAtTheEleventhLevelWhenAllAreCleared()
  {
    Phone.type("*22#");
    PlayTest.choose("New game");
    assertEquals("no next level", "Level map|Restart game|", Phone.texts());
    PlayTest.choose("Level map");
    Phone.key(Phone.LEFT);
    // Left from the first level wraps to index 10, the map's last.
    assertEquals(10, selectedLevel());
    Phone.key(Phone.UP);
    Phone.key(Phone.DOWN);
    assertEquals(10, selectedLevel());
    // Grid index 11 has a button position but no level, so the cursor stays on 10.
    tapLevel(11);
    assertEquals(10, selectedLevel());
  }

  @Test
  public void g_everySavedFieldComesBack()
  {
    byte[] keys = { 3, 1, 1, 2 };
    // Includes -1 so a negative byte must survive the save and load too.
    byte[] skills = { 3, 2, 1, 0, -1, 3, 2 };
    boolean[] unlocked = { true, false, true, true, false, false, true, false, false, true, true };
    System.arraycopy(keys, 0, GameCanvas.options, 0, 4);
    GameCanvas.selectedLanguage = 1;
    Phone.setMenuField("currentLevel", Byte.valueOf((byte) 7));
    GameEngine.skillLevels = skills.clone();
    GameEngine.experience = 1234;
    GameEngine.upgradePoints = 5;
    Phone.setMenuField("allLevelsUnlocked", Boolean.TRUE);
    GameEngine.totalStars = 77;
    GameEngine.totalRocks = 88;
    GameEngine.unlocked = unlocked.clone();
    Phone.setMenuField("needsIntro", Boolean.FALSE);
    // Writes record 0 from fields each set unlike its default, so a restore that skips one is
    // caught.
    GameCanvas.instance.saveSettings(0);

    MenuScreen.resetProgress();
    // resetProgress leaves these alone, so they are zeroed here to make the checks below depend on
    // the record.
    GameCanvas.options[0] = 0;
    GameCanvas.selectedLanguage = 0;
    PlayTest.restoreSaved();
    assertArrayEquals(keys, GameCanvas.options);
    assertEquals(1, GameCanvas.selectedLanguage);
    assertEquals(7, ((Byte) Phone.menuField("currentLevel")).byteValue());
    assertArrayEquals(skills, GameEngine.skillLevels);
    // The restore also fills the menu's pending skill levels with the saved values.
    assertArrayEquals(skills, (byte[]) Phone.menuField("pendingSkillLevels"));
    assertEquals(1234, GameEngine.experience);
    assertEquals(5, GameEngine.upgradePoints);
    assertTrue((Boolean) Phone.menuField("allLevelsUnlocked"));
    assertEquals(77, GameEngine.totalStars);
    assertEquals(88, GameEngine.totalRocks);
    assertArrayEquals(unlocked, GameEngine.unlocked);
    assertFalse((Boolean) Phone.menuField("needsIntro"));
  }
}
