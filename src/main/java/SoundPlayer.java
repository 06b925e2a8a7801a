import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: the sound list of "/l" (a byte count, then a resource name and a content type
 * for each sound), played at the volume of option 0 (0 silent, 1..3 louder).
 */
public final class SoundPlayer
{
  private static String[] names;
  private static String[] types;
  private static int level;
  private static Player player;

  private SoundPlayer()
  {
  }

  public static void load(DataReader reader)
  {
    int count = reader.readByte();
    names = new String[count];
    types = new String[count];

    for (int i = 0; i < count; i++)
    {
      names[i] = reader.readString();
      types[i] = reader.readString();
    }
  }

  /** Plays sound index over and over until stopped; silent at level 0. */
  public static void play(int index)
  {
    stop();

    if (level == 0 || names == null || index >= names.length)
    {
      return;
    }

    try
    {
      InputStream in = SoundPlayer.class.getResourceAsStream(names[index]);
      player = Manager.createPlayer(in, types[index]);
      player.realize();
      player.setLoopCount(-1);
      setVolume();
      player.start();
    }
    catch (Exception e)
    {
      // the phone cannot play it: the game goes on without sound
      player = null;
    }
  }

  public static void setLevel(int value)
  {
    level = value;
    if (level == 0)
    {
      stop();
    }
    else
    {
      setVolume();
    }
  }

  private static void setVolume()
  {
    if (player != null)
    {
      VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
      if (volume != null)
      {
        volume.setLevel(level * 100 / 3);
      }
    }
  }

  public static void stop()
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
  }

  /** Stops and lets the players go before a level loads. */
  public static void reset()
  {
    stop();
    Platform.freeMemory();
  }

  /** The buzz that answers sound being switched off. */
  public static void pulse()
  {
    GameCanvas.vibrateIfEnabled();
  }
}
