/**
 * The gameplay's base (skeleton, filled by the play issue).
 */
public abstract class GameEngine
{
  public static GameEngine gameLogic;

  public static int gameType;
  public static int phase;
  public static boolean exitRequested;
  public static boolean suspended;
  public static int screen;

  public static int levelIndex;
  public static int[] levelOrder;
  public static short[] levelLimits;
  public static short[] levelScores;
  public static int[] levelColorA;
  public static int[] levelColorB;
  public static int bgColorA, bgColorB, bgColorC;

  public static byte[] skillLevels;
  public static byte[] skillCosts;
  public static int experience, nextExperience, playerLevel;
  public static int upgradePoints, pendingBonus;
  public static int statA, statB, gainA, gainB, baseA, baseB, maxBonus, maxGain;
  public static short bonusA, bonusB;
  public static boolean hasBonusA, hasBonusB;
  public static boolean[] unlocked;

  public static int[][] buttonPositions;
  public static int[] buttonIcons = new int[6];

  public abstract void pause();
  public abstract void activate();
  public abstract void reinit();
  public abstract boolean isReady();
  public abstract boolean tick();
  public abstract void paint();
  public abstract void keyPressed(int key);
  public abstract void keyReleased(int key);
  public abstract void onPointerPressed(int x, int y);
  public abstract void onPointerReleased(int x, int y);

  public static void reset() { }
  public static boolean handleKey(int key) { return true; }
  public static void drawTitle(GameGraphics g) { }
  public static void drawHud(int x, int y, int w, GameGraphics g) { }
  public static void drawTopBar(GameGraphics g, int leftWidth) { }
  public static void drawFooter(GameGraphics g, int height) { }
}
