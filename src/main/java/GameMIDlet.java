import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the game canvas, shows it and runs the game loop, a frame every 50 ms. The
 * phone's pause and resume reach the canvas; Platform.exit() ends the loop and the MIDlet.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
  static volatile boolean running;

  private MenuScreen canvas;

  protected void startApp()
  {
    if (canvas != null)
    {
      canvas.resume();
      return;
    }

    Platform.midlet = this;
    // a new game's progress, until the saved one is read
    MenuScreen.resetProgress();
    canvas = new MenuScreen();
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    new Thread(this).start();
  }

  protected void pauseApp()
  {
    canvas.pause();
  }

  protected void destroyApp(boolean unconditional)
  {
    running = false;
    SoundPlayer.stop();
  }

  public void run()
  {
    while (running)
    {
      long start = Platform.currentTime();

      canvas.update();

      // The menus and loading screens repaint from update(); play is drawn every frame.
      if (running && GameCanvas.mode == 3)
      {
        Platform.repaint();
      }

      long rest = 50 - (Platform.currentTime() - start);
      Platform.sleep((int) Math.max(5, rest));
    }
  }
}
