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
  public static int totalStars, totalRocks, starsCaught, rocksBroken, starExperience, rockExperience;
  public static int starTarget, rocksFallen;
  public static short timeBonus, goldenBonus;
  public static boolean hasTimeBonus, hasGoldenBonus;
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
        hasGoldenBonus = true;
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

  /**
   * The HUD's frame, as the help's controls page shows it: the side bars (energy left, 80 px
   * full, low below half and empty below a tenth; health right, 110 px full), the HUD's top
   * pieces and the top bar with the time left, time px of MenuScreen.rightPanelX.
   */
  public static void drawHud(int health, int energy, int time, GameGraphics g)
  {
    GameImage[] images = GameCanvas.images;
    int w = GameCanvas.screenWidth;
    int leftWidth = images[3].raw.getWidth();
    int rightEdge = w - images[4].raw.getWidth();
    int barWidth = MenuScreen.rightPanelX;

    g.setClip(0, 0, w, GameCanvas.screenHeight);
    g.setColor(0);
    g.fillRect(0, 31, 9, 118);
    g.fillRect(w - 9, 31, 9, 118);
    drawBar(g, 0, energy, ColorTable.panelColors[energy * 10 < 80 ? 0 : energy * 2 < 80 ? 1 : 2]);
    drawBar(g, w - 8, health, ColorTable.sideColors);
    g.drawImage(images[3], 0, 0, 20);
    g.drawImage(images[4], rightEdge, 0, 20);

    g.setColor(33262);
    g.drawLine(leftWidth, 0, rightEdge, 0);
    g.fillRect(leftWidth, 6, barWidth, 3);
    g.setColor(0);
    g.fillRect(leftWidth, 2, barWidth, 4);
    g.setColor(0xFFFFFF);
    g.fillRect(leftWidth, 2, time, 4);
    g.setColor(273746);
    g.drawLine(leftWidth, 1, rightEdge, 1);
    g.drawLine(leftWidth, 9, rightEdge, 9);
  }

  /** A side bar's stripes, 4 px each, height px up from y 149. */
  private static void drawBar(GameGraphics g, int x, int height, int[] colors)
  {
    for (int i = 0; i < colors.length; i++)
    {
      g.setColor(colors[i]);
      g.fillRect(x + 4 * i, 149 - height, 4, height);
    }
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
