/*
 * Checks the achievements screen, third on the main menu: with set totals of rocks and stars, each
 * move by key or by arrow tap shows another entry and its percentage, capped at 100 and held at
 * the first and last entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fourteen achievements, left and right by keys and by the two arrows, percentages. */
public class AchievementsTest
{
  private static int percent()
  {
    return ((Integer) Phone.menuField("achievementPercent")).intValue();
  }

  @Test
  public void entriesTurnByKeysAndArrowsWithTheirPercentages()
  {
    Phone.bootToMainMenu();
    // Fixed totals make the percentages known in advance: 5 rocks of a goal of 10 give 50.
    GameEngine.totalRocks = 5;
    GameEngine.totalStars = 50;
    for (int i = 0; i < 3; i++)
    {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.FIRE);
    assertEquals("Rock Breaker|", Phone.texts());
    assertEquals("5 of 10 rocks", 50, percent());

    Phone.key(Phone.LEFT);
    assertEquals("the first stays", "Rock Breaker|", Phone.texts());
    Phone.key(Phone.RIGHT);
    assertEquals("5 of 50 rocks", 10, percent());
    // The key '6' moves right like RIGHT, so two presses go from the second entry to the fourth.
    Phone.key('6');
    Phone.key('6');
    assertEquals("50 of 10 stars, at most 100", 100, percent());

    // the arrows: right of the bar next, left of it previous
    int y = 60 + 3 * TextWrapper.lineHeight(4) + 22 + 8;
    Phone.tap(218, y);
    assertEquals("50 of 50 stars", 100, percent());
    // Two taps left from the fifth entry reach the third, whose goal of 100 rocks gives 5 percent.
    Phone.tap(22, y);
    Phone.tap(22, y);
    assertEquals("5 of 100 rocks", 5, percent());

    for (int i = 0; i < 20; i++)
    {
      Phone.key(Phone.RIGHT);
    }
    assertEquals("the last stays", "Golden Sky|", Phone.texts());
  }
}
