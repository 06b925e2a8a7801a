/*
 * Opens Settings from the main menu and checks that each option steps through its values with
 * wrap-around, whether moved by right, left, select, a digit key or a tap, with each new value
 * landing in GameCanvas.options. Back saves the first four options to record 0. Reset progress
 * wipes experience only after a yes on its confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The settings options cycle, are kept in GameCanvas.options and saved on Back; reset asks. */
public class SettingsTest
{
  @Test
  public void optionsCycleAndAreSavedOnBackAndResetAsks()
  {
    Phone.bootToMainMenu();
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    assertEquals("Sound: Medium|Vibration: On|Difficulty: Easy|Language: English|Reset progress|", Phone.texts());

    // Sound starts on Medium; two steps right pass High and wrap to Off, option value 0.
    Phone.key(Phone.RIGHT);
    assertEquals("Sound: High", Phone.focused());
    Phone.key(Phone.RIGHT);
    assertEquals("past the last value to the first", "Sound: Off", Phone.focused());
    assertEquals(0, GameCanvas.getOption(0));
    Phone.key(Phone.LEFT);
    assertEquals("before the first value to the last", "Sound: High", Phone.focused());
    Phone.key(Phone.FIRE);
    assertEquals("select moves on too", "Sound: Off", Phone.focused());
    Phone.key('6');
    assertEquals("Sound: Low", Phone.focused());

    Phone.tapItem(1);
    assertEquals("a tap moves an option on", "Vibration: Off", Phone.focused());
    Phone.key(Phone.DOWN);
    Phone.key(Phone.RIGHT);
    assertEquals("Difficulty: Normal", Phone.focused());
    assertEquals(1, GameCanvas.getOption(3));

    Phone.key(Phone.SOFT2);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    // Sound Low is 1, music untouched at 0, vibration Off 0, difficulty Normal 1.
    byte[] saved = Platform.loadRecord(0);
    assertEquals("sound, music, vibration, difficulty saved", "1 0 0 1",
        saved[0] + " " + saved[1] + " " + saved[2] + " " + saved[3]);

    // reset progress asks first; no keeps the progress, yes wipes and saves it
    GameEngine.experience = 500;
    Phone.key(Phone.FIRE);
    assertEquals("Sound: Low|Vibration: Off|Difficulty: Normal|Language: English|Reset progress|", Phone.texts());
    // Four steps down move the focus from the first item, Sound, to Reset progress.
    for (int i = 0; i < 4; i++)
    {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.FIRE);
    assertEquals("Reset all progress?|", Phone.texts());
    // The second soft key answers no: experience stays and the focus returns to Reset progress.
    Phone.key(Phone.SOFT2);
    assertEquals(500, GameEngine.experience);
    assertEquals("Reset progress", Phone.focused());
    Phone.key(Phone.FIRE);
    Phone.key(Phone.SOFT1);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
    assertEquals(0, GameEngine.experience);
  }
}
