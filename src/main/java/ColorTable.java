/**
 * The colours of the bars: the segments of progress bars, the stripes of the right side bar and
 * the stripes of the left side bar in its three states (0 empty, 1 low, 2 normal).
 */
public final class ColorTable
{
  public static final int[] barColors = new int[24];

  public static final int[] sideColors = { 0x1E90FF, 0x0A4A9A };

  public static final int[][] panelColors = {
    { 0x404040, 0x202020 },
    { 0xFF4020, 0x902010 },
    { 0x40E040, 0x208020 },
  };

  static
  {
    // from green through yellow to red, one colour a segment
    for (int i = 0; i < barColors.length; i++)
    {
      int red = Math.min(255, i * 510 / barColors.length);
      int green = Math.min(255, (barColors.length - i) * 510 / barColors.length);
      barColors[i] = red << 16 | green << 8 | 0x20;
    }
  }

  private ColorTable()
  {
  }
}
