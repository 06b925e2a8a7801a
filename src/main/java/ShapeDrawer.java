/**
 * Shapes the images do not hold.
 */
public final class ShapeDrawer
{
  private ShapeDrawer()
  {
  }

  /**
   * A wipe from (x1, y1) to (x2, y2): a white band whose half-width grows from width1 at the
   * start to width2 at the end.
   */
  public static void drawWipe(GameGraphics g, int x1, int y1, int x2, int y2, int width1, int width2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int length = Math.max(1, Math.abs(dx) + Math.abs(dy));
    // the normal of the band, scaled to the half-widths
    int nx1 = -dy * width1 / length;
    int ny1 = dx * width1 / length;
    int nx2 = -dy * width2 / length;
    int ny2 = dx * width2 / length;

    g.setColor(0xFFFFFF);
    g.graphics.fillTriangle(x1 + nx1, y1 + ny1, x1 - nx1, y1 - ny1, x2 + nx2, y2 + ny2);
    g.graphics.fillTriangle(x1 - nx1, y1 - ny1, x2 + nx2, y2 + ny2, x2 - nx2, y2 - ny2);
  }
}
