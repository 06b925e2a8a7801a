/**
 * The play: stars, rocks and a golden star fall between the side bars; the catcher at the
 * bottom of the play area catches them. Enough stars before the time runs out clear the level;
 * rocks cost health. Abilities (slots 0..4 = skills 0..4) cost energy; skills 5 and 6 give more
 * energy and health. Also the tables read from "/l": experience per player level, decay.
 */
public class GameLogic extends GameEngine
{
  public static int loadingProgress;

  private static int[] experienceTable;
  private static byte[] decayTable;

  /** The side bars' width. */
  private static final int SIDE = 9;

  /** Falling things: x, y in quarter pixels, kind (0 none, 1 star, 2 rock, 3 golden star). */
  final int[] itemX = new int[16], itemY = new int[16], itemKind = new int[16];
  /** Frames left of each ability's effect. */
  final int[] active = new int[5];
  /** The selected ability, the catcher's centre, and the play area's bottom and the catcher's top. */
  int slot, catcherX, ground, netY;
  private int spawnEvery, spawnTimer, fallSpeed, catcherWidth, goldenTime, frame;
  private boolean goldenFallen;

  public static void readSave(DataReader reader)
  {
    experienceTable = new int[reader.readShort()];
    for (int i = 0; i < experienceTable.length; i++)
    {
      experienceTable[i] = reader.readInt();
    }

    skillCosts = readBytes(reader);

    byte[] order = readBytes(reader);
    levelOrder = new int[order.length];
    for (int i = 0; i < order.length; i++)
    {
      levelOrder[i] = order[i];
    }

    decayTable = readBytes(reader);
  }

  /** A byte count, then that many bytes. */
  private static byte[] readBytes(DataReader reader)
  {
    byte[] bytes = new byte[reader.readByte()];
    reader.readFully(bytes);
    return bytes;
  }

  public static int levelForExperience(int exp)
  {
    int level = 0;
    while (level < experienceTable.length && exp >= experienceTable[level])
    {
      level++;
    }
    return level;
  }

  /** The experience after the level; a golden star also marks the level's slot on the map. */
  public static void applyLevel(int index)
  {
    nextExperience = experience + starExperience + rockExperience;
    if (hasGoldenBonus)
    {
      nextExperience += goldenBonus;
      if (index >= 1)
      {
        unlocked[index - 1] = true;
      }
    }
  }

  public static int decay(int bonus)
  {
    return bonus * decayTable[GameCanvas.getOption(3)] / 100;
  }

  /** The first level's load. */
  public GameLogic()
  {
    reinit();
  }

  /** A new load of levelIndex: a restart or the next level. */
  public void reinit()
  {
    gameType = 1;
    loadingProgress = 0;
  }

  /** One loading step: the menus' images go, then the level is set up; the bar has 23 steps. */
  public boolean isReady()
  {
    if (loadingProgress == 0)
    {
      MenuScreen.releaseImages();
      Platform.freeMemory();
    }
    else if (loadingProgress == 1)
    {
      start();
    }
    return ++loadingProgress >= 23;
  }

  private void start()
  {
    MenuScreen.initDifficulty();
    spawnEvery = MenuScreen.spawnInterval;
    catcherWidth = MenuScreen.catcherScale / 3;
    fallSpeed = MenuScreen.fallScale / 20;

    timeLeft = levelLimits[levelIndex] * FPS;
    goldenTime = timeLeft * Serializer.randomInt(30, 85) / 100;
    goldenFallen = false;
    starTarget = levelScores[levelIndex];
    starsCaught = rocksBroken = rocksFallen = 0;
    hasTimeBonus = hasGoldenBonus = false;
    timeBonus = (short) (20 + 10 * levelIndex);
    goldenBonus = (short) (30 + 10 * levelIndex);
    pendingBonus = 0;
    playerLevel = levelForExperience(experience);

    // energy counts in FPS-ths: tick's refill of 10..30 a frame makes 10..30 units a second
    energyMax = (100 + 25 * (skillLevels[5] + 1)) * FPS;
    energy = energyMax;
    healthMax = 4 + skillLevels[6];
    health = healthMax;
    forcedEnd = 0;

    catcherX = GameCanvas.screenWidth >> 1;
    ground = GameCanvas.screenHeight - 130;
    netY = ground - 14;
    spawnTimer = 0;
    for (int i = 0; i < itemKind.length; i++)
    {
      itemKind[i] = 0;
    }
    for (int i = 0; i < active.length; i++)
    {
      active[i] = 0;
    }
    if (skillLevels[slot] < 0)
    {
      select(1);
    }
  }

  public void activate()
  {
    phase = 2;
    exitRequested = false;
    suspended = false;
    release();
  }

  public void pause()
  {
    if (phase == 2)
    {
      phase = 3;
      suspended = true;
    }
    release();
  }

  /** One frame; true when the level is over (screen tells how). */
  public boolean tick()
  {
    if (phase != 2)
    {
      return false;
    }
    frame++;

    timeLeft--;
    energy = Math.min(energyMax, energy + 10 + 5 * (skillLevels[5] + 1));
    for (int i = 0; i < active.length; i++)
    {
      if (active[i] > 0)
      {
        active[i]--;
      }
    }

    int width = width();
    if (held[1] || hit[1])
    {
      catcherX -= 6;
    }
    if (held[2] || hit[2])
    {
      catcherX += 6;
    }
    catcherX = Math.max(SIDE + width / 2, Math.min(GameCanvas.screenWidth - SIDE - width / 2, catcherX));
    if (hit[3])
    {
      select(-1);
    }
    if (hit[4])
    {
      select(1);
    }
    if (hit[5])
    {
      use();
    }
    for (int i = 0; i < hit.length; i++)
    {
      hit[i] = false;
    }

    // slow time halves the fall and the arrivals
    int slow = active[1] > 0 ? 2 : 1;
    if (++spawnTimer >= spawnEvery * slow)
    {
      spawnTimer = 0;
      spawn();
    }

    for (int i = 0; i < itemKind.length; i++)
    {
      if (itemKind[i] == 0)
      {
        continue;
      }

      itemY[i] += fallSpeed * 4 / slow;
      int y = itemY[i] >> 2;
      int dx = catcherX - itemX[i];
      if (itemKind[i] == 2 && active[4] > 0)
      {
        rocksBroken++;
        itemKind[i] = 0;
      }
      else if (y >= netY - 4 && y <= netY + 6 && Math.abs(dx) <= width / 2 + 6)
      {
        collect(i);
      }
      else if (y > ground)
      {
        itemKind[i] = 0;
      }
      else if (itemKind[i] != 2 && active[0] > 0 && y > 60)
      {
        // the magnet pulls stars sideways toward the catcher
        int pull = Math.min(Math.abs(dx), 2 + skillLevels[0]);
        itemX[i] += dx < 0 ? -pull : pull;
      }
    }

    if (forcedEnd == 1 || starsCaught >= starTarget)
    {
      starsCaught = Math.max(starsCaught, starTarget);
      return finish(levelIndex == 11 ? 3 : 1);
    }
    if (forcedEnd == 2 || health <= 0 || timeLeft <= 0)
    {
      return finish(2);
    }
    return false;
  }

  private int width()
  {
    return active[3] > 0 ? catcherWidth * (6 + skillLevels[3]) / 4 : catcherWidth;
  }

  private void spawn()
  {
    for (int i = 0; i < itemKind.length; i++)
    {
      if (itemKind[i] == 0)
      {
        itemX[i] = Serializer.randomInt(SIDE + 8, GameCanvas.screenWidth - SIDE - 8);
        itemY[i] = 40 << 2;
        if (!goldenFallen && timeLeft <= goldenTime)
        {
          goldenFallen = true;
          itemKind[i] = 3;
        }
        else if (Serializer.randomInt(0, 99) < 15 + levelIndex)
        {
          itemKind[i] = 2;
          rocksFallen++;
        }
        else
        {
          itemKind[i] = 1;
        }
        return;
      }
    }
  }

  private void collect(int i)
  {
    if (itemKind[i] == 1)
    {
      starsCaught++;
    }
    else if (itemKind[i] == 3)
    {
      hasGoldenBonus = true;
    }
    else if (active[2] > 0)
    {
      // a rock breaks on the shield
      rocksBroken++;
    }
    else
    {
      health--;
      GameCanvas.vibrateIfEnabled();
    }
    itemKind[i] = 0;
  }

  /** The energy an ability costs: Blast gets cheaper with its level. */
  private int cost()
  {
    return (slot == 4 ? 60 - 10 * skillLevels[4] : 40) * FPS;
  }

  private void use()
  {
    int level = skillLevels[slot];
    if (level >= 0 && energy >= cost())
    {
      energy -= cost();
      // Blast breaks every rock now and, from level 1, those that fall for a few seconds more
      active[slot] = slot == 4 ? 1 + FPS * level : FPS * (4 + 2 * level);
    }
  }

  /** The next learned ability in the step's direction. */
  private void select(int step)
  {
    for (int i = 1; i <= 5; i++)
    {
      int s = (slot + step * i + 10) % 5;
      if (skillLevels[s] >= 0)
      {
        slot = s;
        return;
      }
    }
  }

  private boolean finish(int result)
  {
    screen = result;
    phase = 1;
    starExperience = starsCaught * (5 + levelIndex);
    rockExperience = rocksBroken * (3 + levelIndex / 2);
    hasTimeBonus = result != 2 && timeLeft * 4 >= levelLimits[levelIndex] * FPS;
    if (!hasTimeBonus)
    {
      timeBonus = 0;
    }
    if (!hasGoldenBonus)
    {
      goldenBonus = 0;
    }
    release();
    return true;
  }

  public void paint()
  {
    GameGraphics g = Platform.getGraphics();
    GameImage[] images = GameCanvas.images;
    int w = GameCanvas.screenWidth;
    int h = GameCanvas.screenHeight;
    int leftWidth = images[3].raw.getWidth();
    int rightEdge = w - images[4].raw.getWidth();
    int barWidth = MenuScreen.rightPanelX;

    g.setClip(0, 0, w, h);
    g.setColor(bgColorA);
    g.fillRect(0, 0, w, h >> 1);
    g.setColor(bgColorC);
    g.fillRect(0, h >> 1, w, h - (h >> 1));
    g.drawImage(MenuScreen.levelBackgroundImage, w >> 1, h >> 1, 3);

    for (int i = 0; i < itemKind.length; i++)
    {
      if (itemKind[i] != 0)
      {
        g.drawImage(images[itemKind[i] == 1 ? 39 : itemKind[i] == 2 ? 41 : 42], itemX[i], itemY[i] >> 2, 3);
      }
    }
    drawCatcher(g);
    drawHud(110 * Math.max(0, health) / healthMax, 80 * energy / energyMax,
        Math.min(barWidth, barWidth * timeLeft / (levelLimits[levelIndex] * FPS)), g);

    drawTopBar(g, leftWidth);
    TextWrapper.drawText(0, new StringBuffer().append(starsCaught).append('/').append(starTarget).toString(), leftWidth + 25, 15, 20);
    if (hasGoldenBonus)
    {
      g.drawImage(images[42], leftWidth + images[40].raw.getWidth() + 6, 13, 20);
    }
    g.drawImage(images[20 + slot], rightEdge - 31, 10, 20);
    g.setColor(active[slot] > 0 ? 0xFFE060 : 0xFFFFFF);
    g.drawRect(rightEdge - 31, 10, 29, 29);

    // held buttons show pressed; the move buttons alternate two frames
    int blink = (frame >> 1) & 1;
    buttonIcons[0] = held[0] ? 44 : 38;
    buttonIcons[1] = held[1] ? 32 + 2 * blink : 36;
    buttonIcons[2] = held[2] ? 35 - 2 * blink : 37;
    buttonIcons[3] = held[3] ? 30 : 28;
    buttonIcons[4] = held[4] ? 31 : 29;
    buttonIcons[5] = (held[5] ? 6 : 20) + slot;
    drawFooter(g, 40);
    g.setColor(0xFFFFFF);
    g.fillRect(0, h - 40, w, 2);
    Serializer.drawFrame(images[1], w - images[1].raw.getWidth() / 5, h - images[1].raw.getHeight(), 5, 1, 2, 0);
  }

  /** The catcher: its net tiled to its width, centred on catcherX, its top at netY. */
  private void drawCatcher(GameGraphics g)
  {
    GameImage net = GameCanvas.images[0];
    int width = width();
    int left = catcherX - width / 2;

    g.setClip(left, netY, width, net.raw.getHeight());
    for (int x = left; x < left + width; x += net.raw.getWidth())
    {
      g.drawImage(net, x, netY, 20);
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /** Game keys to buttons: soft key right, left/4, right/6, down/8, up/2, fire/5. */
  private static int button(int key)
  {
    switch (key)
    {
      case 15: return 0;
      case 19: case 5: return 1;
      case 20: case 7: return 2;
      case 18: case 9: return 3;
      case 17: case 3: return 4;
      case 16: case 6: return 5;
    }
    return -1;
  }

  /** The button whose icon (40 px above its anchor) is within 25 px. */
  private static int buttonAt(int x, int y)
  {
    for (int i = 0; i < 6; i++)
    {
      int dx = x - buttonPositions[i][0];
      int dy = y - buttonPositions[i][1] + 40;
      if (dx * dx + dy * dy < 625)
      {
        return i;
      }
    }
    return -1;
  }

  private static void press(int button)
  {
    if (button >= 0)
    {
      held[button] = true;
      hit[button] = true;
      exitRequested |= button == 0;
    }
  }

  public void keyPressed(int key)
  {
    press(button(key));
  }

  public void keyReleased(int key)
  {
    int button = button(key);
    if (button >= 0)
    {
      held[button] = false;
    }
  }

  public void onPointerPressed(int x, int y)
  {
    press(buttonAt(x, y));
  }

  /** The finger slides (MenuScreen passes drags here): buttons left behind let go, a new one is pressed. */
  public void onPointerReleased(int x, int y)
  {
    int button = buttonAt(x, y);
    for (int i = 0; i < held.length; i++)
    {
      held[i] &= i == button;
    }
    if (button >= 0 && !held[button])
    {
      press(button);
    }
  }
}
