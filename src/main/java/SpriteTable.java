/**
 * Sprites and their animators. "/spr" holds the frames (a short count; for each the sheet it is
 * cut from, as a byte, and its x, y, width and height as shorts) and the sprites (a short count;
 * for each a byte count of animations, and for each animation a byte count of frame numbers as
 * shorts). The sheets are the images "/s" plus their number, loaded by preload and flush.
 * An animator (new SpriteTable(n)) plays the animations of sprite n at x, y.
 */
public final class SpriteTable
{
  public static SpriteTable[] sprites;

  private static byte[] frameSheets;
  private static short[][] frameRects;
  private static GameImage[] sheets = new GameImage[0];
  private static boolean[] wanted = new boolean[0];

  public int index;
  private short[][] animations = new short[0][];
  private SpriteTable sprite;

  public int frame;
  public boolean playing;
  public int x;
  public int y;
  private int animation;

  public SpriteTable()
  {
    sprite = this;
  }

  /** An animator of sprite spriteIndex. */
  public SpriteTable(int spriteIndex)
  {
    sprite = sprites[spriteIndex];
    index = spriteIndex;
  }

  public static void initFrames(short count)
  {
    frameSheets = new byte[count];
    frameRects = new short[count][4];
  }

  public static void readFrames(DataReader reader)
  {
    for (int i = 0; i < frameSheets.length; i++)
    {
      frameSheets[i] = reader.readByte();
      for (int j = 0; j < 4; j++)
      {
        frameRects[i][j] = reader.readShort();
      }
    }
  }

  public static void initSprites(short count)
  {
    sprites = new SpriteTable[count];
  }

  public void read(DataReader reader)
  {
    animations = new short[reader.readByte()][];

    for (int i = 0; i < animations.length; i++)
    {
      animations[i] = new short[reader.readByte()];
      for (int j = 0; j < animations[i].length; j++)
      {
        animations[i][j] = reader.readShort();
      }
    }
  }

  /** Count of animations. */
  public int size()
  {
    return animations.length;
  }

  /** Marks the sheets of sprite spriteIndex for the next flush. */
  public static void preload(int spriteIndex)
  {
    short[][] anims = sprites[spriteIndex].animations;

    for (int i = 0; i < anims.length; i++)
    {
      for (int j = 0; j < anims[i].length; j++)
      {
        int sheet = frameSheets[anims[i][j]];
        if (sheet >= wanted.length)
        {
          boolean[] grown = new boolean[sheet + 1];
          System.arraycopy(wanted, 0, grown, 0, wanted.length);
          wanted = grown;
        }

        wanted[sheet] = true;
      }
    }
  }

  /** Loads the marked sheets and lets the others go. */
  public static void flush()
  {
    GameImage[] loaded = new GameImage[wanted.length];

    for (int i = 0; i < wanted.length; i++)
    {
      if (wanted[i])
      {
        loaded[i] = i < sheets.length && sheets[i] != null ? sheets[i] : Platform.loadImage("/s" + i);
      }
    }

    sheets = loaded;
    wanted = new boolean[0];
  }

  /** Starts animation number a from its first frame. */
  public void setAnimation(int a)
  {
    animation = a;
    frame = -1;
  }

  /** One tick: the next frame while playing; the last frame of an animation ends the play. */
  public void update()
  {
    short[] anim = sprite.animations[animation];

    if (frame < 0)
    {
      frame = 0;
    }
    else if (playing && ++frame >= anim.length)
    {
      frame = anim.length - 1;
      playing = false;
    }
  }

  /** Draws the frame shown, centred on x + dx, y + dy. */
  public void setPosition(int dx, int dy)
  {
    short[] anim = sprite.animations[animation];
    int f = anim[Math.max(0, Math.min(frame, anim.length - 1))];
    int sheet = frameSheets[f];

    if (sheet < sheets.length && sheets[sheet] != null)
    {
      short[] r = frameRects[f];
      Serializer.drawTile(sheets[sheet], r[0], r[1], r[2], r[3], x + dx, y + dy, 3);
    }
  }
}
