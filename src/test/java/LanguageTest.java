/*
 * Starts with no saved choice, so the two-item language menu shows; it picks the second language
 * and checks the French texts. It then switches back in Settings and reads record 0 to see when
 * the choice is written: byte 4 holds 1 for French and 0 for English.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language menu at a first start, the Settings option, texts and title at once, saved. */
public class LanguageTest
{
  @Test
  public void languageIsChosenAtTheFirstStartAndSwitchedInSettings()
  {
    Phone.boot();
    Phone.waitFor("the language menu", () -> GameCanvas.state == 2 && GameCanvas.currentWidget != null);
    assertTrue((GameCanvas.currentWidget.flags & 0x800) != 0);
    assertEquals(2, GameCanvas.currentWidget.items.size());

    // Two DOWN presses on a two-item menu still land on the second item, since the focus stops at
    // the last.
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the start question", () -> (GameCanvas.currentWidget.flags & 0x1000) != 0);
    assertEquals("Français", GameCanvas.messages[0]);
    assertEquals("Activer le son ?|", Phone.texts());
    Object frenchTitle = Phone.menuField("localeTitleImage");

    Phone.key(Phone.SOFT1);
    assertEquals("Nouvelle partie|Options|Aide|Succès|À propos|Quitter|", Phone.texts());
    assertEquals("saved at once", 1, Platform.loadRecord(0)[4]);

    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    assertEquals("Langue: Français", Phone.focused());
    // RIGHT turns the option and its texts at once, but the record keeps 1 until Back leaves
    // Settings.
    Phone.key(Phone.RIGHT);
    assertEquals("texts change at once", "Language: English", Phone.focused());
    assertEquals("English", GameCanvas.messages[0]);
    assertNotSame("and the title", frenchTitle, Phone.menuField("localeTitleImage"));
    assertEquals("saved on Back", 1, Platform.loadRecord(0)[4]);

    Phone.key(Phone.SOFT2);
    assertEquals(0, Platform.loadRecord(0)[4]);
    assertEquals("New game|Settings|Help|Achievements|About|Exit|", Phone.texts());
  }
}
