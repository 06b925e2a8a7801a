/**
 * Game canvas base class.
 */
public
abstract
class GameCanvas extends PhoneCanvas
{
  /**
   * Set by the constructor. createMenu uses it as the listener for widgets built by static
   * helpers.
   */
  public static GameCanvas instance = null;

  static final int[] optionCodes = new int[] { 7, 6 };
  static final int[] menuCodes = new int[] { 110, 111, 112 };

  // -------------------------------------------------------------------------
  protected static int state = 0;
  /**
   * mode picks what paint() draws: 1 loading, 2 current widget, 3 engine, 4 level loading, 5
   * orientation message, 6 resume screen. state picks the update() step. Most transitions change
   * both together.
   */
  protected static int mode = 0;
  // -------------------------------------------------------------------------
  public static GameEngine gameEngine;

  /**
   * Set while the loading screen paints and by onScreenSizeChanged. Widget centering and the touch
   * zones in the pointer handlers are computed from these values.
   */
  public static int screenWidth, screenHeight;

  /**
   * Outside play, handleKey stores the key here, and state 2 of update consumes and clears it once
   * per tick. Only the last key pressed between two ticks is acted on.
   */
  public static int pendingKey;

  /**
   * Set for the whole of loading state 1 until stage 16 clears it. While set, handleKey drops keys
   * and onKeyRelease ignores releases.
   */
  private static boolean busy = false;
  /**
   * True when record 0 did not exist at startup. Stage 0 then skips readState, stage 4 resets
   * Pointer, stage 13 may offer the language menu, and stage 14 writes an initial record so the
   * next start sees ready as false.
   */
  private static boolean ready;

  /**
   * After stage 1 this counts the languages whose translation resource opened, and the first
   * languageIndex entries of languageCodes hold those codes. It is 0 when there is no /lang
   * resource.
   */
  public static int languageIndex = -1;
  /**
   * Index into languageCodes used by loadLanguage. When stage 1 runs, a value outside
   * 0..languageIndex-1, such as the initial -1, is reset to 0.
   */
  public static int selectedLanguage = -1;
  /**
   * True only when stage 1 had to reset selectedLanguage and more than one language is available.
   * Together with ready it makes stage 13 show the language menu.
   */
  private boolean multipleLanguages;

  /**
   * Null when /lang is missing, in which case loadLanguage reads the plain /l18n resource.
   */
  public static String[] languageCodes;

  /**
   * Indexed text table. This class reads entries 13, 31, 68 and 79, and onScreenSizeChanged
   * tolerates it still being null.
   */
  public static String[] messages;

  /**
   * These three are filled from /lang entries through resolveUrl and stay null when the entry is
   * absent or the property lookup fails.
   */
  public static String portalUrl;
  public static String partnerUrl;
  public static String licenceUrl;

  /**
   * Turned on by a bare "demo" entry in /lang. A non-empty "Demo" property can override that, and
   * a non-empty "DemoMode" property is checked last and wins. In demo mode the license check is
   * skipped and images[2] is drawn as a banner.
   */
  public static boolean demoMode;

  private static String[] demoMessages;
  
  /**
   * demoUrls and demoMessages are sized to languageIndex and filled from demoURL__ and demoMsg__
   * entries, matching the two-character suffix against each language code.
   */
  public static String[] demoUrls;

  /**
   * Decided in stage 2: on only when mrcUrl is set and the EnableMRC property equals "ON".
   */
  private static boolean mrcEnabled = false;
  private static String mrcUrl;

  /**
   * Each digit key 1..10 shifts in one 4-bit value key-1, so keys 2 then 3 give 0x12, which is 18.
   * At most four digits are kept.
   */
  private int cheatCode;
  private int cheatLength;
  /**
   * Toggled by key 12, three presses of key 1 and then key 11: each press adds 0, so the code
   * stays 0 with length 3.
   */
  boolean cheatsEnabled = false;
  /**
   * True from key 12 until key 11 or any key that is not an accepted digit ends entry.
   */
  private boolean cheatEntry;
  /**
   * Set when entry is confirmed while cheats are on. Update states 2 and 4 then call
   * handleCheat(cheatCode) once.
   */
  private boolean pendingCheat;
  private static String toastText;
  /**
   * paint() decrements this every frame and shows toastText while it stays positive.
   */
  private static int toastTimer;
  
  /**
   * Cheat authorisation from the application properties.
   */
  public static boolean cheatsAllowed = false;

  /**
   * currentWidget is what mode 2 paints and what receives keys. mainWidget comes from createMenus,
   * gameWidget is the in-game menu shown when play stops, and dialogWidget is built by showDialog.
   */
  static Widget currentWidget, mainWidget, gameWidget, dialogWidget;
  private static Widget aboutWidget;

  /**
   * Stored by showDialog. A non-null title also selects defaultLabel as the dialog footer.
   */
  static String dialogTitle;

  static Label defaultLabel;
  
  /**
   * pause() sets restartRequested and resume() sets resetRequested. update() does nothing while
   * only the first is set, then clears both and marks justResumed for one tick.
   */
  private boolean resetRequested;
  private boolean restartRequested;

  /**
   * Sub-step counter: 0..16 during loading state 1, 20..22 in state 3, and 30..38 in state 5.
   */
  static int stage;

  /**
   * 45 slots filled by loadImages. imageFlags holds the per-slot value read with each image, which
   * loadImages uses to skip slots.
   */
  public static GameImage[] images;
  private static byte[] imageFlags;

  /**
   * Allocated by the first loadLanguage with that file's count, then reused and cleared on later
   * loads.
   */
  private static GameImage[] cachedImages;
  private static byte[] cachedFlags;

  /**
   * True only during the update call right after a resume has been completed.
   */
  private static boolean justResumed;

  /**
   * prepareMenu stores options[0] here before forcing slot 0 to 0.
   */
  protected static byte lastOption = -1;

  /**
   * Wrapped orientation message that paint() centres in mode 5.
   */
  private static String[] dialogLines;

  /**
   * state and mode from before the orientation message, restored when a height other than 240
   * arrives.
   */
  private static int savedState;
  private static int savedMode;
  
  /**
   * Four option slots, each kept to its low 4 bits by setOption. Slot 0 is the sound level, slot 1
   * gates the play request in setOption, and slot 2 enables vibration when it equals 1.
   */
  protected static byte[] options = new byte[] { 0, 0, 1, 0 };

  private static String[] loadingLines;
  
  /**
   * messageLoop keeps showLicenseMessage redrawing until handleKey receives key 6, 16 or 14 and
   * clears it.
   */
  public static boolean showingMessage = false;
  private static boolean messageLoop = false;

  public GameCanvas()
  {
    // instance is published first so the static widget helpers have a listener.
    instance = this;

    Platform.init();

    // Both arrays have 45 entries, the fixed slot count loadImages indexes into.
    images = new GameImage[45];
    imageFlags = new byte[45];
  }

  public final void pause()
  {
    // Freezes update() until resume() sets resetRequested.
    restartRequested = true;

    // Stop any effects
    SoundPlayer.stop();

    // Pause the game engine
    if (GameEngine.gameType != 0) gameEngine.pause();
  }

  public final void resume()
  {
    resetRequested = true;
    // Drops any key that arrived before the resume so it does not act on the restored screen.
    pendingKey = 0;
  }

  // -------------------------------------------------------------------------

  public final void handleKey(int key)
  {
    // State 6 is the unsupported-orientation screen, so every key is ignored there.
    if (state == 6)
    {
      return;
    }

    // These keys end the blocking license message loop. They still continue through the normal
    // handling below.
    if (key == 6 || key == 16 || key == 14)
    {
      messageLoop = false;
    }
    
    // Keys 13 and 21 act as back. During startup (mode 0 or 1) they exit the application. On a
    // widget with flag 0x1000 they exit, on the main menu they open the exit dialog, and on the
    // in-game menu they resume play. Anything else, including the resume screen (state 7), turns
    // them into key 15.
    if (key == 13 || key == 21)
    {
      if (mode == 1 || mode == 0)
      {
        Platform.exit();
        return;
      }
      
      if (currentWidget != null && state != 7)
      {
        if ((currentWidget.flags & 0x1000) != 0)
        {
          Platform.exit();
          return;
        }

        if (currentWidget == mainWidget)
        {
          setCurrentWidget(createExitDialog());
          return;
        }

        if (currentWidget == gameWidget)
        {
          resumeGame();
          return;
        }
      }

      key = 15;
    }

    // During loading, keys are discarded rather than queued.
    if (busy)
    {
      pendingKey = 0;
      return;
    }

    if (cheatEntry)
    {
      if (key == 11)
      {
        if (cheatCode == 0 && cheatLength == 3)
        {
          // toggle cheats
          cheatsEnabled = !cheatsEnabled;
          showToast("CHEATS: " + cheatsEnabled);
        }
        else
        {
          // Any other confirmed sequence is only queued when cheats are on. update() hands
          // cheatCode to handleCheat.
          pendingCheat = cheatsEnabled;
        }
        
        cheatEntry = false;
        return;
      }
      
      // A fifth digit, or any non-digit key, falls through and ends entry without confirming it.
      if (cheatLength != 4 && key >= 1 && key <= 10)
      {
        cheatCode = (cheatCode << 4) | (key - 1);
        ++cheatLength;
        
        return;
      }
      
      cheatEntry = false;
      return;
    }
    
    // Cheat entry starts on key 12 when cheats are on, or on the about screen when gameType is 0.
    if (key == 12 && (cheatsEnabled || currentWidget == aboutWidget))
    {
      // On the about screen with cheats off, entry starts only when gameType is 0. Key 12 is
      // consumed either way.
      if (cheatsEnabled || GameEngine.gameType == 0)
      {
        cheatCode = 0;
        cheatLength = 0;
        cheatEntry = true;
      }
      
      return;
    }
    
    // During play, keys go straight to the engine instead of waiting in pendingKey.
    if (mode == 3)
    {
      gameEngine.keyPressed(key);
      return;
    }

    pendingKey = key;
  }

  public static void onKeyRelease(int key)
  {
    // Releases are only delivered to the engine, and only in play mode.
    if (busy)
    {
      return;
    }

    if (mode == 3)
    {
      gameEngine.keyReleased(key);
    }
  }

  public void onPointerPressed(int x, int y)
  {
    // Touch is ignored during startup, level loading and the orientation message.
    if (mode == 1 || mode == 0 || mode == 5 || mode == 4)
    {
      return;
    }

    // The bottom 40 pixels hold two soft-key zones, the left quarter for key 14 and the right
    // quarter for key 15. On a 240x320 screen, width is 60 and height is 280, so a tap at (30,
    // 300) sends key 14 and one at (200, 300) sends key 15.
    int width = screenWidth / 4;
    int height = screenHeight - 40;
    boolean leftArrow = false;
    boolean rightArrow = false;
    
    // Selections 10..13 always show both arrows. Other selections only show them when the widget
    // can scroll that way. Without a widget (play) there are no arrows.
    if (currentWidget != null && (currentWidget.selection == 11 || currentWidget.selection == 10 || currentWidget.selection == 12 || currentWidget.selection == 13))
    {
      leftArrow = true;
      rightArrow = true;
    }
    else if (currentWidget != null)
    {
      leftArrow = currentWidget.hasPrevious();
      rightArrow = currentWidget.hasNext();
    }

    int dy = y - MenuScreen.arrowY;
    int dx = x - MenuScreen.leftArrowX;

    if (x >= 0 && x <= width && y >= height && y <= height + 40)
    {
      // Widgets with flag 0x20, which createMenu and the language menu set, ignore taps on the
      // left soft-key zone.
      if (currentWidget != null && (currentWidget.flags & 0x20) != 0)
      {
        return;
      }

      handleKey(14);
      return;
    }

    if (x >= width * 3 && x <= width * 4 && y >= height && y <= height + 40)
    {
      handleKey(15);
      return;
    }

    dx = x - MenuScreen.leftArrowX;

    // 625 is 25 squared, so a tap within 25 pixels of an arrow's centre counts, but only while
    // that arrow is shown.
    if (dx * dx + dy * dy < 625 && leftArrow)
    {
      handleKey(17);
      return;
    }

    dx = x - MenuScreen.rightArrowX;

    if (dx * dx + dy * dy < 625 && rightArrow)
    {
      handleKey(18);
      return;
    }

    // Taps outside the soft-key and arrow zones go to the widget itself.
    if (currentWidget != null)
    {
      currentWidget.pointerPressed(x, y);
    }
  }

  public void onPointerReleased(int x, int y)
  {
    if (mode == 1 || mode == 0 || mode == 5 || mode == 4)
    {
      return;
    }

    int width = screenWidth / 4;
    int height = screenHeight - 40;
    int dy = y - MenuScreen.arrowY;
    int dx = x - MenuScreen.leftArrowX;

    // Releases use the same soft-key zones. onKeyRelease only reaches the engine in mode 3, so in
    // menus these releases go nowhere rather than to the widget.
    if (x >= 0 && x <= width && y >= height && y <= height + 40)
    {
      onKeyRelease(14);
      return;
    }

    if (x >= width * 3 && x <= width * 4 && y >= height && y <= height + 40)
    {
      onKeyRelease(15);
      return;
    }

    dx = x - MenuScreen.leftArrowX;

    // 289 is 17 squared, a smaller radius than the press test, and arrow visibility is not checked
    // on release.
    if (dx * dx + dy * dy < 289)
    {
      onKeyRelease(17);
      return;
    }

    dx = x - MenuScreen.rightArrowX;

    if (dx * dx + dy * dy < 289)
    {
      onKeyRelease(18);
      return;
    }

    if (currentWidget != null)
    {
      currentWidget.pointerReleased(x, y);
    }
  }

  // -------------------------------------------------------------------------

  public void onPointerDragged(int x, int y)
  {
    if (currentWidget != null)
    {
      currentWidget.pointerDragged(x, y);
    }
  }

  // -------------------------------------------------------------------------

  public final void update()
  {
    // Reset every tick so justResumed lasts exactly one update.
    justResumed = false;

    if (restartRequested)
    {
      // Wait until the display has been resumed
      if (!resetRequested) return;
      
      pendingKey = 0;
      restartRequested = false;
      resetRequested = false;
      justResumed = true;
    }

    switch (state)
    {
      case 0:
      {
        busy = true;

        // no saved state yet
        ready = Platform.loadRecord(0) == null;
        ++state;
        mode = 1;
        
        // Called after state and mode already read 1. If the height is 240, this saves them and
        // switches to the orientation screen, so loading continues only after the orientation
        // changes.
        onScreenSizeChanged(Platform.getWidth(), Platform.getHeight());
        
        if (mode == 5)
        {
          Platform.repaint();
        }
        
        busy = false;
      }
      return;

      case 1:
      {
        // Each update call performs one loading stage, and advanceStage(false) at the end moves to
        // the next. Stage 3 has no case and just advances.
        busy = true;

        switch (stage)
        {
          case 0:
          {
            if (!ready)
            {
              // The record may be absent by now, in which case readState gets a null stream.
              byte[] bs = Platform.loadRecord(0); // read state
              ByteStream stream = null;
              if (bs != null)
              {
                stream = new ByteStream();
                stream.setBuffer(bs, 0, bs.length);
              }

              readState(0, stream);
            }
          }
          break;

          case 1:
          {
            DataReader reader;
            if ((reader = Platform.openResource("/lang")) == null)
            {
              languageCodes = null;
              languageIndex = 0;
              multipleLanguages = false;
            }
            else
            {
              languageCodes = Serializer.readStrings(reader);

              // filter out invalid languages

              languageIndex = 0;
              // Valid codes are compacted to the front. With codes {en, de, fr} and no resource
              // for de, the array ends as {en, fr, fr} with languageIndex 2, and entries past
              // languageIndex are stale.
              for (int i = 0; i < languageCodes.length; ++i)
              {
                DataReader langReader;
                String name = "/l18n__".concat(languageCodes[i]);
                if ((langReader = Platform.openResource(name)) == null)
                {
                  languageCodes[i] = null;
                }
                else
                {
                  languageCodes[languageIndex++] = languageCodes[i];
                  langReader.close();
                }
              }

              demoUrls = new String[languageIndex];
              demoMessages = new String[languageIndex];

              // The rest of /lang is name/value string pairs, except "demo", which has no value.
              while (!reader.isEof())
              {
                String name = reader.readString();
                int len = name.length();
                
                if ("demo".equals(name))
                {
                  demoMode = true;
                  
                  String value;
                  
                  if ((value = Platform.getProperty("Demo")) != null && value.length() > 0)
                  {
                    demoMode = value.equals("ON");
                  }
                  
                  continue;
                }
                
                String value = reader.readString();

                if ("mrcURL".equals(name))
                {
                  mrcUrl = resolveUrl(value);
                }

                if ("buyURL".equals(name))
                {
                  resolveUrl(value);
                }
                
                if ("portalURL".equals(name))
                {
                  portalUrl = resolveUrl(value);
                }
                
                if ("licenceURL".equals(name))
                {
                  licenceUrl = resolveUrl(value);
                }
                
                if ("disneyURL".equals(name))
                {
                  partnerUrl = resolveUrl(value);
                }
                
                if ("cheatURL".equals(name))
                {
                  // The flag comes from the last four characters of the resolved value. Shorter or
                  // null values leave cheatsAllowed unchanged.
                  if ((value = resolveUrl(value)) != null && value.length() >= 4)
                  {
                    cheatsAllowed = value.substring(value.length() - 4).equals("true");
                  }
                }

                // Only names with exactly two characters after the prefix are considered. Those
                // characters are compared with each available language code.
                if (name.startsWith("demoURL__") && len == "demoURL__".length() + 2)
                {
                  for (int i = 0; i < languageIndex; ++i)
                  {
                    if (name.startsWith(languageCodes[i], len - 2))
                    {
                      demoUrls[i] = resolveUrl(value);
                    }
                  }
                }

                if (name.startsWith("demoMsg__") && len == "demoMsg__".length() + 2)
                {
                  for (int i = 0; i < languageIndex; ++i)
                  {
                    if (name.startsWith(languageCodes[i], len - 2))
                    {
                      demoMessages[i] = value;
                    }
                  }
                }
              }

              String value;
              
              if ((value = Platform.getProperty("DemoMode")) != null && value.length() > 0)
              {
                demoMode = value.equals("ON");
              }
              
              if (reader != null)
              {
                reader.close();
              }

              // A selection already in range is kept, and the language menu is then not offered.
              if (selectedLanguage < 0 || selectedLanguage >= languageIndex)
              {
                selectedLanguage = 0;
                multipleLanguages = languageIndex > 1;
              }
              else
              {
                multipleLanguages = false;
              }
            }
          }
          break;

          case 2:
          {
            // The break skips the check, and advanceStage still moves on to the next stage.
            if (demoMode)
            {
              // Disable license check in demo mode.
              
              break;
            }

            mrcEnabled = mrcUrl != null && "ON".equals(Platform.getProperty("EnableMRC"));
            
            boolean contentOkay = true;
            
            if (mrcEnabled)
            {
              contentOkay = false;
              
              DataReader reader;
              // The device id property is appended as the subNo query parameter.
              String url = mrcUrl + "&subNo=" + Platform.getProperty("CarrierDeviceId");

              if ((reader = Platform.openUrl(url)) != null)
              {
                byte[] bs = new byte[10];

                byte val;
                int len = 0;

                // Reads at most ten bytes, stopping early when readByte returns -1.
                while ((val = reader.readByte()) != -1 && len < 10)
                {
                  bs[len++] = (byte) val;
                }
                
                String result;
                
                // Only a trimmed reply of exactly "valid" passes the check.
                if ((result = new String(bs, 0, len).trim()).equals("valid"))
                {
                  contentOkay = true;
                }

                if (reader != null)
                {
                  reader.close();
                }

                // Blocks until the user dismisses the message, whatever the result.
                showLicenseMessage("License: " + result);
              }
              else
              {
                showLicenseMessage("License: connection failed");
              }
            }
            
            // With the check enabled, anything other than "valid", including a failed connection,
            // exits the application.
            if (!contentOkay)
            {
              Platform.exit();
              return;
            }
          }
          break;

          case 4: // load images
          {
            if (ready)
            {
              Pointer.reset();
            }
            
            loadImages();
          }
          break;

          case 5:
          {
            loadSprites();
          }
          break;

          case 6: // font
          {
            loadFont();
          }
          break;

          case 7: // load translations
          {
            loadLanguage();
          }
          break;

          case 8: // load remaining resources
          case 9:
          case 10:
          case 11:
          {
            loadResourceStep();
          }
          break;

          case 12: // initialize menus, screens, etc.
          {
            // Sleeps in 200 ms steps while the orientation message is up.
            while (mode == 5)
            {
              Platform.sleep(200);
            }

            mainWidget = createMenus();
          }
          break;

          case 13:
          {
            prepareMenus();

            if (ready && multipleLanguages)
            {
              // First run with several languages: the user picks a language before the start menu.
              setCurrentWidget(createLanguageMenu());
            }
            else
            {
              // Go automatically to start menu
              setCurrentWidget(createStartMenu());
            }
          }
          break;

          case 14: // save initial state
          {
            if (ready)
            {
              // Writes record 0 so the next start treats itself as a returning run.
              saveSettings(0);
            }
          }
          break;

          case 15:
          {
            // The base advanceStage(true) returns false, so loading stays on stage 15 until an
            // override returns true. After that, the break leads to advanceStage(false).
            if (!advanceStage(true))
            {
              return;
            }
          }
          break;

          case 16: // finish loading
          {
            Loader.hide(); // Removes loading screen
            onLoadingFinished();

            while (mode == 5)
            {
              Platform.sleep(200);
            }

            // Ends loading: menu state and mode, and busy cleared.
            state = 2;
            mode = 2;
            pendingKey = 0;

            busy = false;
          }
          break;
        }

        advanceStage(false);
      }
      return;

      case 2:
      {
        if (justResumed)
        {
          // After a resume with gameType 0, the resume screen is shown unless the widget has flag
          // 0x800.
          if (GameEngine.gameType == 0 && currentWidget != null && (currentWidget.flags & 0x800) == 0)
          {
            state = 7;
            mode = 6;
          }

          Platform.repaint();
          return;
        }

        if (pendingCheat)
        {
          pendingCheat = false;

          handleCheat(cheatCode);
        }

        // The key is taken once and cleared before handling, so it is not handled twice.
        int key = pendingKey;
        pendingKey = 0;

        if (key != 0)
        {
          handleWidgetKey(currentWidget, key);
          
          // If the widget's action left menu state, for example through startLoading, this tick
          // skips onMenuTick and the repaint.
          if (state != 2)
          {
            break;
          }
        }

        // Only widgets with flag 0x8000 receive a per-tick callback.
        if (currentWidget != null && (currentWidget.flags & 0x8000) != 0)
        {
          onMenuTick();
        }

        Platform.repaint();
      }
      return;

      // Stages 20..22 are set by startLoading: show the tip, wait for the engine, then start play.
      case 3:
      {
        switch (stage)
        {
          case 20: // loading tip
          {
            showLoadingTip();
            stage++;
          }
          break;

          case 21:
          {
            if (gameEngine.isReady())
            {
              stage++;
            }
          }
          break;

          case 22:
          {
            gameEngine.activate();
            state = 4;
            mode = 3;
          }
          break;
        }

        Platform.repaint();
      }
      return;

      case 4:
      {
        boolean resumed = justResumed;
        boolean exiting = GameEngine.exitRequested;

        // Both a resume and an engine exit request return to the in-game menu. The sound is
        // stopped only on a real exit request.
        if (resumed || exiting)
        {
          if (exiting)
          {
            gameEngine.pause();
          }

          state = 2;

          // Lays out the in-game menu again before showing it.
          gameWidget.layout();
          setCurrentWidget(gameWidget);

          if (!resumed)
          {
            SoundPlayer.stop();
          }

          GameEngine.suspended = false;
          return;
        }

        if (pendingCheat)
        {
          pendingCheat = false;

          handleCheat(cheatCode);
        }

        // A true result from tick() ends the level.
        if (gameEngine.tick())
        {
          leaveLevel();
          return;
        }
      }
      break;

      // Stages 30..38 are set by leaveLevel. Each tick performs one step, and every step repaints
      // so the level-loading screen stays visible.
      case 5: // back from the level
      {
        switch (stage)
        {
          case 30:
          {
            // Passes one tick so the loading screen is drawn before the heavier steps.
            stage++;
          }
          break;

          case 31:
          {
            if (gameEngine != null)
            {
              gameEngine.reset();
            }

            stage++;
          }
          break;

          case 32:
          {
            Platform.freeMemory();
            Platform.sleep(150);
            stage++;
          }
          break;

          case 33:
          case 34:
          case 35:
          case 36:
          {
            // Four calls to the resource hook. Its return value is not used here.
            loadResourceStep();
            stage++;
          }
          break;

          case 37:
          {
            applyLevelResult();
            stage++;
          }
          break;

          case 38:
          {
            showLevelEnd();

            // Back to the menu loop after the level-end screen is built.
            state = 2;
            mode = 2;

            SoundPlayer.play(0);
          }
          break;
        }

        Platform.repaint();
      }
      return;

      case 6:
      {
        // Idles until onScreenSizeChanged restores the saved state and mode.
        Platform.repaint();
        Platform.sleep(200);
      }
      return;

      case 7: // resume screen
      {
        // Other keys stay in pendingKey and do nothing while the resume screen is shown.
        if (pendingKey == 15 || pendingKey == 13)
        {
          pendingKey = 0;

          state = 2;
          mode = 2;

          if (GameEngine.gameType == 0)
          {
            SoundPlayer.play(0);
          }
        }

        Platform.repaint();
      }
      return;
    }
  }

  /**
   * Empty hooks for subclasses: applyLevelResult runs at stage 37 and showLevelEnd at stage 38
   * after a level.
   */
  protected void applyLevelResult() { }
  protected void showLevelEnd() { }

  /**
   * prepareMenus runs at stage 13 before the first menu is chosen. onMenuTick runs each menu tick
   * for widgets with flag 0x8000.
   */
  protected void prepareMenus() { }
  protected void onMenuTick() { }

  /**
   * Drawn every frame in mode 1.
   */
  protected void paintLoading(GameGraphics g) { }

  /**
   * Called at stage 16, after the loader screen is hidden.
   */
  protected void onLoadingFinished() { }

  protected boolean advanceStage(boolean hold)
  {
    // The stage advances only when hold is false. The base version never reports completion.
    stage += hold ? 0 : 1;
    // Each stage step repaints so the loading screen can show progress.
    Platform.repaint();
    return false; // Always block
  }

  // -------------------------------------------------------------------------

  protected static void loadFont()
  {
    // Only loads a font resource when TextWrapper reports one is needed.
    if (!TextWrapper.needsFont())
    {
      return;
    }

    DataReader reader;
    TextWrapper.loadFont(reader = Platform.openResource(TextWrapper.fontPath));

    if (reader != null)
    {
      reader.close();
    }
  }

  private void loadImages()
  {
    int count;

    int flag = 0;

    int index = 0;
    DataReader reader;
    // /l starts with an unsigned byte image count, followed by the image records.
    count = (reader = Platform.openResource("/l")).readByte() & 0xFF;

    while (index < count)
    {
      Serializer.readImage(reader, images, imageFlags, index, -1);
      flag = imageFlags[index];

      // The index advances by the entry's flag, at least 1, and flag-1 extra records are read
      // through slot 0. A flag of 3 at index 5 moves to index 8 after two extra reads.
      index += Math.max(1, flag);
      while (flag > 1)
      {
        Serializer.readImage(reader, images, imageFlags, 0, -1);
        flag--;
      }
    }

    // Sound data and then subclass resources follow the images in the same stream, so the reads
    // must keep this order.
    SoundPlayer.load(reader);
    readResources(reader);
    if (reader != null)
      reader.close();
  }

  protected void readResources(DataReader reader)
  {
  }

  /**
   * Called at loading stages 8..11 and after a level at stages 33..36.
   */
  protected boolean loadResourceStep() // may be overriden
  {
    return true;
  }

  private static void loadSprites()
  {
    DataReader loader;
    short count;
    // /spr holds a frame count, the frames, a sprite count, and then each sprite's data.
    SpriteTable.initFrames(count = (loader = Platform.openResource("/spr")).readShort());
    SpriteTable.readFrames(loader);
    SpriteTable lastSprite = null, sprite;
    SpriteTable.initSprites(count = loader.readShort());

    for (int i = 0; i < count; i++)
    {
      (sprite = new SpriteTable()).index = i;
      sprite.read(loader);

      // Empty sprites share the first empty instance
      if (sprite.size() == 0)
      {
        if (lastSprite == null)
        {
          lastSprite = sprite;
        }
        else
        {
          sprite = lastSprite;
        }
      }

      // Every slot is filled, empty sprites with the shared instance.
      SpriteTable.sprites[i] = sprite;
    }

    loader.close();
  }

  // -------------------------------------------------------------------------

  protected GameEngine createEngine()
  {
    // Called only on the first startLoading. Later level starts call reinit on the existing engine
    // instead.
    return null;
  }

  /**
   * Clears the current widget and moves to state 3 / mode 4 at stage 20, which update then walks
   * through into play.
   */
  protected final void startLoading()
  {
    setCurrentWidget(null);
    SoundPlayer.reset();

    if (gameEngine == null)
    {
      gameEngine = createEngine();
    }
    else
    {
      gameEngine.reinit();
    }

    TextBox.clear();

    state = 3;
    mode = 4;

    stage = 20;

    Platform.repaint();
  }

  /**
   * Called when tick() reports the level is over. Sound stops and update runs stages 30..38 to
   * return to the menus.
   */
  protected static void leaveLevel()
  {
    SoundPlayer.stop();

    state = 5;
    mode = 4;

    stage = 30;
  }

  /**
   * Returns straight to play from the in-game menu without the loading stages.
   */
  protected final void resumeGame()
  {
    setCurrentWidget(null);
    gameEngine.activate();
    state = 4;
    mode = 3;
  }

  // -------------------------------------------------------------------------

  protected void paintResumeScreen()
  {
  }

  public final void paint()
  {
    GameGraphics graphics = Platform.getGraphics();
    // Resets any translation left behind by earlier drawing so every mode paints from the screen
    // origin.
    graphics.translate(-(graphics.graphics.getTranslateX()), -(graphics.graphics.getTranslateY()));

    switch (mode)
    {
      case 1:
      {
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();

        paintLoading(graphics);

        if (demoMode)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (images[2] != null)
          {
            // demo banner
            graphics.drawImage(images[2], 1, 1, 20);
          }
        }
      }
      break;

      case 2:
      {
        paintWidget(currentWidget);
        
        // The demo banner is drawn over widgets without flag 0x80, and always over the in-game
        // menu.
        if (demoMode && currentWidget != null && ((currentWidget.flags & 0x80) == 0 || currentWidget == gameWidget))
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawImage(images[2], 1, 1, 20);
        }
      }
      break;

      case 3:
      {
        gameEngine.paint();
      }
      break;
      
      case 4:
      {
        paintLevelLoading(graphics);
      }
      break;
      
      case 5:
      {
        int w = Platform.getWidth();
        int h = Platform.getHeight();

        GameGraphics g = Platform.getGraphics();
        g.setColor(0);
        g.setClip(0, 0, w, h);

        g.fillRect(0, 0, w, h);

        if (dialogLines != null)
        {
          int th = Platform.getFontHeight(2);
          // Centres the block vertically. With h = 320, a font height of 20 and 3 lines, the first
          // line is drawn at y = 130.
          int y = (h - th * dialogLines.length) / 2;
          w /= 2;

          g.setColor(16777215);
          for (int i = 0; i < dialogLines.length; i++)
          {
            g.drawString(2, dialogLines[i], w, y, 17);
            y += th;
          }
        }
      }
      break;
      
      case 6:
      {
        paintResumeScreen();
      }
      break;
    }

    // The toast lasts 25 paints. It is skipped on frames where the remaining count is a multiple
    // of 3, which makes it blink, and it is drawn offset by one pixel each way behind the main
    // text.
    if (--toastTimer > 0)
    {
      int half = screenWidth >> 1;

      // blinking message at the top of the screen
      if (toastTimer % 3 != 0)
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);

        graphics.drawString(0, toastText, half - 1, 9, 17);
        graphics.drawString(0, toastText, half + 1, 11, 17);

        graphics.setColor(16776960);
        graphics.drawString(0, toastText, half, 10, 17);
      }
    }
  }

  public void setCurrentWidget(Widget widget)
  {
    // Setting the same widget again does nothing, so refresh is not repeated.
    if (currentWidget == widget)
    {
      return;
    }

    currentWidget = null;

    if (widget != null)
    {
      currentWidget = widget;

      // A widget shown during play switches painting from the engine to the widget.
      if (mode == 3)
      {
        mode = 2;
      }
      
      currentWidget.refresh();
    }
  }

  // -------------------------------------------------------------------------

  public static Widget createMenu()
  {
    // Menus built here carry flag 0x20, so taps on the left soft-key zone are ignored for them.
    Widget w = new Widget(13, 100, 40);
    w.anchor = 17;
    w.centerX = screenWidth / 2;
    w.flags = 32;
    w.listener = instance;

    return w;
  }

  public static Label createWidgetItem(int id, String[] lines)
  {
    // lines is filled after construction, and marginX/marginY are the same small margins
    // createTextLabel uses.
    Label l = new Label(0, id);

    l.marginX = 3;
    l.marginY = 4;
    l.lines = lines;

    return l;
  }

  public static Label createTextLabel(int id, String str)
  {
    Label l = new Label(0, str);

    l.marginX = 3;
    l.marginY = 4;
    // index carries the caller's id so listeners can tell items apart.
    l.index = (byte) id;

    return l;
  }
  
  public static void showToast(String str)
  {
    toastText = str;
    toastTimer = 25;
  }

  public static Label createBackLabel(int id, Widget target)
  {
    Label label = new Label(3, id);

    label.target = target;

    return label;
  }

  protected final Widget prepareMenu(Widget target)
  {
    // The previous sound level is kept in lastOption, then setOption(0, 0) stops sound.
    lastOption = options[0];
    setOption(0, 0);

    Label label = createBackLabel(8, target);
    label.index = 1;

    Widget w = createDialog(label, target, messages[31]);
    // Flag 0x1000 makes the back keys exit the application from this dialog.
    w.flags |= 0x1000;

    return w;
  }

  protected final Widget createPanel(String text, Label footer, Label back)
  {
    Widget panel = new Widget(23, 110, 50);
    panel.flags |= 0x10;
    panel.anchor = 17;
    panel.centerX = screenWidth >> 1;
    panel.align = 1;

    panel.addText(text);
    
    int h = 0;
    // Sums each item's height and spacing to measure the text content.
    for (int i = 0; i < panel.items.size(); ++i)
    {
      Label label = (Label) panel.items.elementAt(i);
      if (label != null)
        h += label.height + label.getSpacing();
    }

    panel.flags |= 0x40;
    
    // center vertically if the content is smaller than the panel
    if (h < panel.height)
    {
      // Centres short content vertically. With screenHeight 320 and content height 200, originY is
      // 60.
      panel.originY = (screenHeight - h) >> 1;
    }

    panel.footerLabel = footer;
    panel.backItem = back;

    panel.layout();
    panel.listener = this;

    return panel;
  }

  protected final Widget createDialog(Label label, Widget back, String text)
  {
    // createDialog builds its back item from a target widget. createConfirmDialog takes a
    // ready-made label instead.
    Label backLabel = back != null ? createBackLabel(9, back) : null;

    Widget panel = createPanel(text, label, backLabel);
    panel.flags |= 0x200;

    return panel;
  }

  protected final Widget createConfirmDialog(Label label, Label back, String text)
  {
    Widget pane = createPanel(text, label, back);
    pane.flags |= 0x200;

    return pane;
  }

  public final Widget showDialog(String title, String text, Label button)
  {
    dialogTitle = title;

    if (title != null)
    {
      // A non-null title selects defaultLabel as the footer.
      dialogWidget = createPanel(text, defaultLabel, button);
    }
    else
    {
      dialogWidget = createPanel(text, null, button);
    }

    return dialogWidget;
  }

  public static final int getImageWidth(int id)
  {
    GameImage image = images[1];
    return image.raw.getWidth();
  }

  public static final int getImageHeight(int id)
  {
    GameImage image = images[1];
    return image.raw.getHeight();
  }

  // -------------------------------------------------------------------------

  protected static Widget createPage()
  {
    // Pages differ from menus by type, size and flags.
    Widget w = new Widget(18, 105, 45);
    w.flags = 264;
    w.align = 1;

    return w;
  }

  protected final Widget createAboutScreen(Label back)
  {
    Widget w = createPage();
    // aboutWidget is the screen where cheat entry is allowed even when cheats are off.
    aboutWidget = w;

    // Flag 0x200 is also set on dialogs built by createDialog and createConfirmDialog.
    w.flags |= 0x10000;
    aboutWidget.flags |= 0x200;
    aboutWidget.backItem = back;

    if (demoMode)
    {
      aboutWidget.addText("DEMO");
    }
    
    aboutWidget.addText(messages[79]);

    String s;
    // A status line is appended only when the platform reports one, prefixed with messages[13].
    if ((s = Platform.getStatusText()) != null)
    {
      aboutWidget.addText("");
      aboutWidget.addText(messages[13].concat(": ").concat(s));
    }
    
    return aboutWidget;
  }

  private Widget createLanguageMenu()
  {
    Widget menu = new Widget(23, 100, 40);
    // 0x820 includes 0x800, so a resume does not put the resume screen over this menu, and 0x20,
    // so left soft-key taps are ignored.
    menu.flags |= 0x820;
    menu.anchor = 17;
    menu.centerX = screenWidth >> 1;

    GameImage image;
    
    int y = 0;
    for (int i = 0; i < languageIndex; ++i)
    {
      Label l;
      if ((image = Platform.loadImage("/lp__".concat(languageCodes[i]))) != null)
      {
        y = Math.max(y, image.raw.getHeight());
        l = menu.addItem(new Label(0, image));
      }
      else
      {
        l = menu.addItem(new Label(0, languageCodes[i]));
      }
      
      // The item index maps the choice back to languageCodes.
      l.index = (byte) i;
    }
    
    menu.footerLabel = new Label(3, 10);
    
    menu.listener = this;
    menu.refresh();
    
    menu.layout();
    // Selection is set to -1 after layout.
    menu.selection = -1;

    return menu;
  }

  protected void paintWidget(Widget widget)
  {
    if (widget == null)
    {
      return;
    }
    
    // A negative fullHeight marks a widget that has never been laid out, so the first paint lays
    // it out.
    if (widget.fullHeight < 0)
    {
      widget.fullHeight = widget.height;
      widget.layout();
    }

    GameGraphics g = Platform.getGraphics();
    g.setClip(0, 0, screenWidth, screenHeight);
    widget.paint(g);
    g.translate(-(g.graphics.getTranslateX()), -(g.graphics.getTranslateY()));
  }

  public void drawOverlayBars(boolean next, boolean previous, boolean left, boolean right)
  {
  }

  // -------------------------------------------------------------------------

  public final void saveSettings(int slot)
  {
    // State is serialised into a 1024-byte buffer, and only the bytes written are stored in record
    // 0.
    ByteStream dataStream = new ByteStream();
    byte[] data = new byte[1024];
    dataStream.setBuffer(data, 0, data.length);

    writeState(0, dataStream);
    Platform.saveRecord(0, data, dataStream.getPosition());
  }

  protected void readState(int slot, ByteStream dataStream)
  {
  }

  protected void writeState(int slot, ByteStream dataStream)
  {
  }

  // -------------------------------------------------------------------------

  protected final void loadLanguage()
  {
    // Without a language list, the single /l18n resource is used.
    String path = "/l18n";
    if (languageCodes != null)
    {
      path = "/l18n__".concat(languageCodes[selectedLanguage]);
    }

    DataReader reader;
    if ((reader = Platform.openResource(path)) != null)
    {
      // Layout: a skipped short, an int image count, the images, another skipped short, then the
      // rest is read by onLanguageLoaded.
      reader.readShort();
      int count = reader.readInt();

      if (cachedImages == null)
      {
        cachedImages = new GameImage[count];
        cachedFlags = new byte[count];
      }

      for (int i = 0; i < count; i++)
      {
        cachedImages[i] = null;
        cachedFlags[i] = 0;
      }

      Serializer.readImages(reader, cachedImages, cachedFlags, count);

      reader.readShort();
      onLanguageLoaded(reader);

      if (reader != null)
        reader.close();
    }

    if (currentWidget != null)
    {
      // Refreshes the visible widget so it picks up the new language's text.
      currentWidget.refresh();
    }
  }

  protected void onLanguageLoaded(DataReader reader)
  {
  }

  public static String[] mergeMessages(String[] old, DataReader reader)
  {
    // With a null table, the freshly read array is returned. Otherwise, with 100 old entries and
    // 80 new ones, the first 80 are replaced and the remaining 20 are kept.
    String[] strings = Serializer.readStrings(reader);

    if (old == null)
    {
      old = strings;
    }
    else
    {
      // The new strings overwrite the start of old, so old must be at least as long.
      for (int i = 0; i < strings.length; ++i)
      {
        old[i] = strings[i];
      }
    }

    return old;
  }

  // -------------------------------------------------------------------------

  protected void handleWidgetKey(Widget widget, int key)
  {
    // Keys that arrive while no widget is shown are dropped.
    if (widget == null)
    {
      return;
    }
    
    widget.keyPressed(key);
  }

  protected void paintLevelLoading(GameGraphics g)
  {
  }

  protected void showLoadingTip()
  {
  }

  protected boolean handleCheat(int code)
  {
    // Receives the accumulated code, for example 18 for digit keys 2 and 3.
    return true;
  }

  // -------------------------------------------------------------------------

  protected abstract Widget createStartMenu();

  protected abstract Widget createExitDialog();

  protected abstract Widget createMenus();

  protected abstract void attachLabel(Label item, Widget widget);

  protected void onAttach(Widget widget, Label item, int offset)
  {
  }

  // -------------------------------------------------------------------------

  // Values prefixed with "jad:" are looked up as application properties
  private static String resolveUrl(String s)
  {
    // Other values are returned unchanged.
    if (!s.startsWith("jad:"))
    {
      return s;
    }
    
    s = s.substring("jad:".length());

    int i;
    // "jad:Name" or "jad:Name|" with a blank tail returns property Name. "jad:Name|base" returns
    // base + "&url=" + the encoded property value. A missing property gives null.
    if ((i = s.lastIndexOf('|')) == -1 || s.substring(i + 1).trim().length() == 0)
    {
      String value;
      if ((value = Platform.getProperty(i == -1 ? s : s.substring(0, i))) != null)
      {
        return value;
      }

      return null;
    }

    String key = s.substring(0, i);
    String val = s.substring(i + 1);
    String value;

    if ((value = Platform.getProperty(key)) == null)
    {
      return null;
    }

    // When the combined string is over 128 characters, the plain property value is returned
    // instead.
    if ((s = (val + "&url=" + urlEncode(value))).length() > 128)
    {
      return value;
    }

    return s;
  }

  private static String urlEncode(String s)
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);

      // Letters, digits, '-', '_' and '.' are kept and a space becomes '+'. Any other character
      // becomes '%' followed by its code in base 16 from Serializer.toRadixString.
      if (ch == ' ')
      {
        buffer.append("+");
      }
      else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
      {
        buffer.append(ch);
      }
      else if (ch == '-' || ch == '_' || ch == '.')
      {
        buffer.append(ch);
      }
      else
      {
        buffer.append("%");
        buffer.append(Serializer.toRadixString(ch, 0x10));
      }
    }

    return buffer.toString();
  }
  
  // -------------------------------------------------------------------------
  
  public static void onScreenSizeChanged(int w, int h)
  {
    // A height of 240 is treated as an unsupported orientation
    if (h == 240)
    {
      if (mode == 5)
      {
        return;
      }
      
      String message = "Orientation not supported";

      if (messages != null && messages[68] != null)
      {
        message = messages[68];
      }

      // Wraps to the new width, saves state and mode for restoring, and switches to the idle
      // orientation state.
      dialogLines = TextWrapper.wrap(2, message, w);
      savedState = state;
      savedMode = mode;
      state = 6;
      mode = 5;

      screenWidth = w;
      screenHeight = h;

      Platform.repaint();
      return;
    }

    // Any other height restores what was saved. Outside mode 5, other sizes leave screenWidth and
    // screenHeight to be updated by the loading paint.
    if (mode == 5)
    {
      state = savedState;
      mode = savedMode;

      screenWidth = w;
      screenHeight = h;
    }
  }
  
  // -------------------------------------------------------------------------
  
  public static void setOption(int slot, int val)
  {
    // The play request compares options[0] before this call stores the new value.
    boolean sound = slot == 1;

    if (slot == 0)
    {
      if (val == 0)
      {
        SoundPlayer.stop();
      }

      // Changing slot 0 changes the sound level. A play request also fires when slot 1 changes
      // or slot 0 was previously 0, but only for gameType 0 with options[1] at 0.
      sound |= options[0] == 0;
      // Example: with options[0] at 0, gameType 0 and options[1] at 0, setOption(0, 5) sets the
      // level and requests play(0).
      SoundPlayer.setLevel(val);
    }

    // Only the low 4 bits are stored, so a value of 17 is saved as 1.
    options[slot] = (byte) (val & 0xF);
    
    if (sound && GameEngine.gameType == 0)
    {
      switch (options[1])
      {
        case 0:
          SoundPlayer.play(0);
          break;
      }
    }

    if (slot == 2)
    {
      // Vibrating on a change to slot 2 gives immediate feedback when it is switched to 1.
      vibrateIfEnabled();
    }
  }
  
  public static final byte getOption(int slot)
  {
    return options[slot];
  }
  
  public static void vibrateIfEnabled()
  {
    // A vibration option of 1 gives a 200 ms vibration.
    if (options[2] == 1)
    {
      Platform.vibrate(200);
    }
  }

  // -------------------------------------------------------------------------
  
  private static void showLicenseMessage(String msg)
  {
    // Wraps to the screen width minus a 30-pixel margin.
    loadingLines = TextWrapper.wrap(2, msg, Platform.getWidth() - 30);
    
    showingMessage = true;
    messageLoop = true;
    
    GameGraphics g;
      
    // Blocks until the message is dismissed by a key press
    do
    {
      if ((g = Platform.getGraphics()) != null)
      {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        
        g.setClip(0, 0, w, h);
  
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
  
        g.setColor(0);
        int ts = Platform.getFontHeight(2);
  
        // Lines are spaced at twice the font height, starting 15 pixels from the top.
        int spacing = ts << 1;
        int y = 15;
        
        if (loadingLines != null)
        {
          for (int j = 0; j < loadingLines.length; j++)
          {
            g.drawString(2, loadingLines[j], 15, y, 20);
            y += spacing;
          }
        }
  
        g.drawString(2, "OK", 4, h - 4, 36);
      }

      Loader.flush();
      // Redraws about three times a second until handleKey clears messageLoop.
      Platform.sleep(333);
    }
    while (messageLoop);
    
    showingMessage = false;
  }
}
