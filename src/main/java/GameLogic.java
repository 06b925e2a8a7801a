/**
 * The gameplay (skeleton, filled by the play issue).
 */
public class GameLogic extends GameEngine
{
  public static int loadingProgress;

  private static int[] experienceTable;
  private static byte[] decayTable;

  public static void readSave(DataReader reader)
  {
    experienceTable = new int[reader.readShort()];
    for (int i = 0; i < experienceTable.length; i++)
    {
      experienceTable[i] = reader.readInt();
    }

    skillCosts = new byte[reader.readByte()];
    for (int i = 0; i < skillCosts.length; i++)
    {
      skillCosts[i] = reader.readByte();
    }

    levelOrder = new int[reader.readByte()];
    for (int i = 0; i < levelOrder.length; i++)
    {
      levelOrder[i] = reader.readByte();
    }

    decayTable = new byte[reader.readByte()];
    for (int i = 0; i < decayTable.length; i++)
    {
      decayTable[i] = reader.readByte();
    }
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

  public static void applyLevel(int index)
  {
    nextExperience = experience + baseA + baseB;
  }

  public static int decay(int bonus)
  {
    return bonus * decayTable[GameCanvas.getKeyState(3)] / 100;
  }

  public void pause() { }
  public void activate() { phase = 2; }
  public void reinit() { }
  public boolean isReady() { return true; }
  public boolean tick() { return false; }
  public void paint() { }
  public void keyPressed(int key) { }
  public void keyReleased(int key) { }
  public void onPointerPressed(int x, int y) { }
  public void onPointerReleased(int x, int y) { }
}
