/**
 * The play's base: the state the menus read and write, the six buttons (held by keys or
 * fingers), the cheat keys of the play, and the HUD pieces that the tutorial and the help draw
 * too. GameLogic is the play itself.
 */
public abstract class GameEngine
{
  public static GameEngine gameLogic;

  /** Not 0 while a level is loaded or played. */
  public static int gameType;
  /** 0 menus, 1 level over, 2 playing, 3 paused. */
  public static int phase;
  public static boolean exitRequested;
  public static boolean suspended;
  /** How the level ended: 1 cleared, 2 failed, 3 cleared the last level, 4 quit. */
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

  /** Buttons 0..5 (pause, left, right, previous, next, use): held now, pressed since the last frame. */
  static final boolean[] held = new boolean[6];
  static final boolean[] hit = new boolean[6];

  /** Frames a second: the game loop runs a frame every 50 ms. */
  static final int FPS = 20;

  /** Frames left, energy and health with their tops, a cheat's end (1 clear, 2 fail). */
  static int timeLeft, energy, energyMax, health, healthMax, forcedEnd;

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

  /**
   * Lets go of every button (a finger lifted). Outside play (after a level, or quitting from the
   * pause menu) it also ends the level; a lift in the play state never does.
   */
  public static void reset()
  {
    release();
    if (phase != 2 && GameCanvas.state != 4)
    {
      gameType = 0;
      phase = 0;
    }
  }

  static void release()
  {
    for (int i = 0; i < held.length; i++)
    {
      held[i] = false;
    }
  }

  /** The play's cheats: 17 clear, 34 fail, 51 more time, 119 energy, 136 health, 153 golden star. */
  public static boolean handleKey(int key)
  {
    String text = null;
    switch (key)
    {
      case 17:
        forcedEnd = 1;
        text = "CLEAR LVL";
        break;

      case 34:
        forcedEnd = 2;
        text = "FAIL LVL";
        break;

      case 51:
        timeLeft += 30 * FPS;
        text = "+30 SEC";
        break;

      case 119:
        energy = energyMax;
        text = "FULL ENERGY";
        break;

      case 136:
        health = healthMax;
        text = "FULL HEALTH";
        break;

      case 153:
        hasBonusB = true;
        text = "GOLDEN STAR";
        break;
    }

    if (text != null)
    {
      GameCanvas.showToast(text);
    }
    return true;
  }

  /** The title of the loading screen after a level. */
  public static void drawTitle(GameGraphics g)
  {
    if (screen != 4)
    {
      int id = screen != 2 ? 118 : timeLeft <= 0 ? 39 : 38;
      TextWrapper.drawText(2, GameCanvas.messages[id], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 3, 17);
    }
  }

  /** The catcher (its net tiled to width w) centred on x, its top at y, a star in it. */
  public static void drawHud(int x, int y, int w, GameGraphics g)
  {
    GameImage net = GameCanvas.images[0];
    int left = x - w / 2;

    g.setClip(left, y, w, net.raw.getHeight());
    for (int px = left; px < left + w; px += net.raw.getWidth())
    {
      g.drawImage(net, px, y, 20);
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.drawImage(GameCanvas.images[39], x, y + 4, 33);
  }

  /** The star counter's box and star, right of the HUD's left piece; the count goes at leftWidth + 25, 15. */
  public static void drawTopBar(GameGraphics g, int leftWidth)
  {
    GameImage box = GameCanvas.images[40];

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.drawImage(box, leftWidth + 2, 10, 20);
    g.drawImage(GameCanvas.images[39], leftWidth + 8, 10 + (box.raw.getHeight() >> 1), 6);
  }

  /** The control panel from screenHeight - 130 down to screenHeight - height, with the six buttons. */
  public static void drawFooter(GameGraphics g, int height)
  {
    int top = GameCanvas.screenHeight - 130;

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0x101828);
    g.fillRect(0, top, GameCanvas.screenWidth, 130 - height);
    g.setColor(0x2A3C5A);
    g.drawLine(0, top, GameCanvas.screenWidth, top);

    for (int i = 0; i < 6; i++)
    {
      g.drawImage(GameCanvas.images[buttonIcons[i]], buttonPositions[i][0], buttonPositions[i][1] - 40, 3);
    }
  }
}
