/**
 * Runs the game's menu layer on top of GameCanvas. It builds each menu widget once and refills it
 * when reused, turns keys, taps and picked items into screen changes, and paints the custom
 * screens (tutorial, achievements, skill upgrades, results, level map, level intro, loading and
 * splash) before the superclass draws the items. Progress lives in static fields here and in
 * GameEngine: cleared levels, skill levels, experience, points, totals and unlocked flags.
 * readState and writeState move it in one fixed field order. Images load over several
 * loadResourceStep calls, and prepareMenus, the builders and the painters read them. A level runs
 * from the map or a menu, through an optional skill screen and the enterLevel intro, to loading;
 * its results are applied by applyLevelResult and shown by showLevelEnd. The flags levelPlayMode,
 * inLevelFlow, retryPending, skillPurchasePending, levelFromMenu and fromNewGame record how that
 * flow began and steer every back and confirm key along it.
 */
public final class MenuScreen extends GameCanvas {
    /**
     * Menu widgets and the labels placed in them. attachLabel and handleWidgetKey tell screens and
     * items apart by object identity against these fields, so each field must hold the same object
     * that was added to its menu.
     */
    private Widget playMenu;
    private Label exitLabel;
    private Label newGameLabel;
    private Widget introPanel;
    private Label introYesLabel;
    private Widget tutorialMenu;
    private Label introNoLabel;
    private Widget difficultyMenu;
    private Label easyLabel;
    private Label normalLabel;
    private Label hardLabel;
    private Label startLevelLabel;
    private Label chooseLevelLabel;
    private Widget levelSelectMenu;
    private Widget levelIntroMenu;
    private Label levelIntroFooter;
    private Label continueLabel;
    private Widget gameMenu;
    private Label playNextLabel;
    private Label levelMapLabel;
    private Widget levelMapMenu;
    private Label gameMenuBackLabel;
    private Label restartGameLabel;
    private Label restartConfirmLabel;
    private Label retryLabel;
    private Label settingsLabel;
    private Widget settingsMenu;
    private Label soundOption;
    private Label effectsOption;
    private Label difficultyOption;
    private Label languageOption;
    private Label resetProgressLabel;
    private Label resetConfirmLabel;
    private Label settingsBackLabel;
    /**
     * Set by any option change in attachLabel and cleared by syncMenuValues when a settings menu
     * opens. The settings back label saves only while it is true.
     */
    private boolean settingsChanged;
    private Label portalLabel;
    private Label partnerLabel;
    private Label helpLabel;
    private Widget helpMenu;
    private Label helpStoryLabel;
    private Label helpRulesLabel;
    private Widget infoMenu;
    private Label helpControlsLabel;
    private Widget controlsMenu;
    private Label helpAbilitiesLabel;
    private Widget abilitiesMenu;
    private Label helpTutorialLabel;
    private Label helpBackLabel;
    private Label aboutLabel;
    private Widget aboutMenu;
    private Label aboutLinkLabel;
    private Label aboutTextLabel;
    private Label aboutBackLabel;
    private Label achievementsLabel;
    private Widget achievementsPanel;
    private Label exitMenuLabel;
    private Label menuReturnLabel;
    private Label backLabel;
    private Label linkBackLabel;
    private Widget exitConfirmMenu;
    private Label exitConfirmLabel;
    private Widget resultsMenu;
    private Label resultsFooterLabel;
    private Widget skillMenu;
    private Label skillFooterLabel;
    private Label levelMapBackLabel;
    private Label resumeLabel;
    private Label restartLevelLabel;
    private Label storyLabel;
    private Widget storyWidget;
    private Label pauseBackLabel;
    private Label pauseSettingsLabel;
    private Widget ingameSettingsMenu;
    private Label pauseHelpLabel;
    private Label quitLabel;
    private Widget quitDialog;
    private Label quitConfirmLabel;
    private Widget endingMenu;
    private Label endingFooterLabel;
    /**
     * Advanced once per paintWidget call and used as the blink clock. Language entries use bit 2,
     * tutorial highlights a 10-frame cycle, step 5 icons an 8-frame cycle, and skill pips a
     * 12-frame cycle.
     */
    private static long frameCounter;
    /**
     * Image indices for the abilities help page, seven entries like the seven skill bytes.
     * buildAbilitiesMenu pairs entry i with skillNames[i] and skillDescriptions[i].
     */
    public static int[] abilityIconIds = new int[] { 20, 21, 22, 23, 24, 25, 26 };
    /**
     * Localized text tables. onLanguageLoaded merges them one after another from the same reader,
     * so their order there has to match the language data.
     */
    private static String[] dialogTexts;
    private static String[] tipTexts;
    private static String[] achievementNames;
    private static String[] infoLabels;
    private static String[] achievementDescriptions;
    private static String[] skillNames;
    private static String[] skillDescriptions;
    private static String[] tutorialTexts;
    /**
     * Count of levels cleared. 0 means a fresh game; 11 means all cleared, and applyLevelResult and
     * handleCheat clamp to that. It is saved as a single byte. The level map offers indices 0 to
     * min(currentLevel, 10).
     */
    private static byte currentLevel;
    /**
     * Difficulty tuning, written only by initDifficulty from option 3.
     */
    public static int spawnInterval;
    public static int catcherScale;
    public static int fallScale;
    /**
     * Menu backdrop. While it is null, drawBackground paints the level background instead and
     * loadResourceStep starts over from step 0.
     */
    private static GameImage backgroundImage;
    private static GameImage localeTitleImage;
    /**
     * Language whose title image is held in localeTitleImage. The initial -1 matches no language,
     * so the first loadLocaleResources call always loads.
     */
    private static int cachedLocaleIndex = -1;
    private static GameImage arrowImage;
    private static GameImage progressBarImage;
    private static GameImage selectorImage;
    private static GameImage highlightImage;
    private static GameImage pipImage;
    /**
     * Sheet of three frames side by side, so width/3 is one button. drawLevelSelect uses frame 0
     * for levels beyond reach, 1 for reachable ones and 2 for the selected one.
     */
    private static GameImage levelButtonImage;
    /**
     * Completion icons. paintWidget draws icon N in place of the progress bar when achievement N
     * is complete.
     */
    private static GameImage achievementIcon0;
    private static GameImage achievementIcon1;
    private static GameImage achievementIcon2;
    private static GameImage achievementIcon3;
    private static GameImage achievementIcon4;
    private static GameImage achievementIcon5;
    private static GameImage achievementIcon6;
    private static GameImage achievementIcon7;
    private static GameImage achievementIcon8;
    private static GameImage achievementIcon9;
    private static GameImage achievementIcon10;
    private static GameImage achievementIcon11;
    private static GameImage achievementIcon12;
    private static GameImage achievementIcon13;
    private static GameImage endingBackground;
    private static GameImage panelImage;
    /**
     * Digit sheet used by drawLevelSelect for the button numbers.
     */
    private static GameImage numberFont;
    /**
     * Strip drawn along the lower 130 px of the tutorial screen.
     */
    private static GameImage levelPreviewImage;
    private static GameImage titleImage;
    /**
     * Texture of the level being entered or played. drawLevelBackground centres it over the
     * two-colour fill.
     */
    public static GameImage levelBackgroundImage;
    /**
     * Index of the texture now held in levelBackgroundImage; -1 means none yet. enterLevel and
     * buildSkillMenu compare against it so the same texture is not loaded twice.
     */
    public static int loadedTextureIndex = -1;
    private static GameImage checkboxImage;
    /**
     * Tutorial animations. handleWidgetKey starts them and sets their start positions, and
     * drawTutorialScreen moves and advances them each paint.
     */
    private static SpriteTable cursorAnimator;
    private static SpriteTable bannerAnimator1;
    private static SpriteTable bannerAnimator2;
    private static SpriteTable bannerAnimator3;
    private static SpriteTable bannerAnimator4;
    private static SpriteTable bannerAnimator5;
    /**
     * Sprite ids read by readResources in the order cursor, banner 3, banner 4, banner 1, banner
     * 2. Step 3 of loadResourceStep turns them into animators.
     */
    private int cursorSprite;
    private int bannerSprite3;
    private int bannerSprite4;
    private int bannerSprite1;
    private int bannerSprite2;
    /**
     * Results scroll state. resultsScrollIndex is the first row drawn and stays within
     * 0..resultsMaxScroll; top and height bound the area rows may occupy.
     */
    private static int resultsScrollIndex;
    private static int resultsScrollTop;
    private static int resultsScrollHeight;
    /**
     * Parallel arrays set by buildResultsMenu. The type picks the row drawResultsScreen paints: 0
     * stars, 1 rocks, 2 time bonus, 3 golden bonus, 4 total.
     */
    private static int[] resultRowHeights;
    private static int resultsMaxScroll;
    private static int[] resultRowTypes;
    /**
     * Vertical band of the skill list, set by buildSkillMenu and used for drawing and tap hit
     * tests.
     */
    private static int skillScrollTop;
    private static int skillScrollHeight;
    /**
     * Skill under the cursor, kept within 0..6.
     */
    private static int selectedSkill;
    /**
     * Written by drawSkillScreen: the index after the last row it drew, capped at 6. The down key
     * compares against it to decide when to scroll.
     */
    private static int skillDrawIndex;
    /**
     * Number of rows buildSkillMenu found to fit; the down key subtracts it when scrolling.
     */
    private static int skillVisibleStart;
    /**
     * Skill shown in the first visible row.
     */
    private static int skillScrollIndex;
    /**
     * Working copy of GameEngine.skillLevels edited on the skill screen. Each purchase moves one
     * point out of upgradePoints at once, and the levels are copied back when the screen is left
     * with back or confirm. Level -1 counts as unlearned in achievement 9 and showLoadingTip, and
     * 3 is the top level.
     */
    private static byte[] pendingSkillLevels;
    /**
     * When true, drawSkillScreen replaces the selected row's pips with the player level needed,
     * skillCostHint.
     */
    private static boolean showCostHint;
    private static int skillCostHint;
    /**
     * True when the skill screen was opened on the way into a level. buildSkillMenu then loads
     * that level's texture and colours, and the confirm key enters the level.
     */
    private static boolean skillPurchasePending;
    /**
     * True once a level was started from the level map, false when it was started by new game,
     * restart or play next. The back and confirm handlers read it to pick where to return.
     */
    private static boolean inLevelFlow;
    /**
     * Level map geometry from buildLevelMapMenu. The tap handler and drawLevelSelect must use the
     * same values so the hit areas match the drawn buttons.
     */
    private static int levelGridRight;
    private static int levelGridBottom;
    private static int levelGridRowGap;
    private static int levelGridColumns;
    private static int levelGridTop;
    /**
     * Map selection, kept within 0..min(currentLevel, 10).
     */
    private static int selectedLevel;
    /**
     * Map position of the level being entered; only the loading title reads it, showing
     * pendingLevel + 1.
     */
    private static int pendingLevel;
    /**
     * Achievement on show and its computed progress; buildAchievementsPanel rewrites both percent
     * and count each time.
     */
    private static int selectedAchievement;
    private static int achievementPercent;
    private static int achievementCount;
    /**
     * Touch centres of the two achievement arrows; onPointerPressed accepts taps within 20 px of
     * them.
     */
    private int nextArrowX;
    private int nextArrowY;
    private int previousArrowX;
    private int previousArrowY;
    /**
     * Per-level lists of dialogTexts indices read by readResources. The intro shows one entry per
     * confirm key, and the pause story item shows the last one.
     */
    private static int[][] levelDialogLines;
    /**
     * Intro page currently shown. The intro's finish and back paths and readResources set it to 0,
     * and enterLevel relies on that.
     */
    private static int dialogLineIndex;
    /**
     * Per-level dialogTexts indices for the intro heading. paintWidget indexes them by
     * dialogLineIndex as well, so a level needs a heading entry for every dialog line.
     */
    private static int[][] levelTextLines;
    /**
     * Texture index for each level, read by readResources.
     */
    private static int[] levelBackgroundIds;
    /**
     * Tutorial page, 0 to 21; going past 21 ends the tutorial.
     */
    private static int tutorialStep;
    /**
     * 1 while an interactive step waits for its key. A negative value counts up once per
     * onMenuTick, and reaching 0 advances the step.
     */
    private static int tutorialTimer;
    /**
     * tutorialTexts index of the bottom hint from step 10 onward. Step 12 also uses it to decide
     * when the slot exercise is done.
     */
    private static int tutorialTextIndex;
    /**
     * Counts onMenuTick calls while the tutorial shows; drawTutorialScreen reads its low two bits.
     */
    private static int clockTicks;
    /**
     * Slot shown in the tutorial's slot box, 0 to 4; its icon is images[20 + selectedSlot].
     */
    private static int selectedSlot;
    /**
     * Saved flag. While it is true, New Game first asks whether to play the tutorial.
     */
    private static boolean needsIntro;
    /**
     * Set when the tutorial was opened from help, so finishing or backing out returns to the help
     * menu instead of the difficulty or main menu.
     */
    private static boolean pendingHelpReturn;
    /**
     * Whether points were waiting when the results screen was built; the results confirm key reads
     * it.
     */
    private static boolean hasUpgradePoints;
    /**
     * Set by applyLevelResult on a level-up. The results screen then shrinks its scroll area by 27
     * px and draws a hint box; confirm or back clears it.
     */
    public static boolean showHint;
    /**
     * True when the level being entered is currentLevel, the newest one. applyLevelResult only
     * advances currentLevel in that case, and replays halve the experience bonus.
     */
    public static boolean levelPlayMode;
    /**
     * Set once currentLevel reaches 11. The game menu then drops Play Next and the results confirm
     * key leads to the map. Saved with progress.
     */
    private static boolean allLevelsUnlocked;
    /**
     * Set when the newest level is replayed straight from the results or skill screen. The intro
     * then gets the main-menu return label as back item, and the intro's back key skips the skill
     * detour.
     */
    private static boolean retryPending;
    /**
     * Chooses the results rows: true after screen 3 gives time bonus, golden bonus and total;
     * false after screen 1 gives stars, rocks, golden bonus and total.
     */
    private static boolean endingFlag;
    /**
     * Set when the first level starts from the difficulty menu, so backing out of that intro
     * returns there. Cleared when currentLevel becomes 1.
     */
    private static boolean fromNewGame;
    /**
     * Item height total that setCurrentWidget last gave a widget.
     */
    private static int menuScrollOffset;
    public static int rightPanelX;
    /**
     * Heading painted while a level loads; set when the intro finishes.
     */
    private static String loadingTitle;
    /**
     * Arrow positions recorded by drawOverlayBars on each call.
     */
    public static int leftArrowX;
    public static int rightArrowX;
    public static int arrowY;
    /**
     * Right and bottom edges of the level map tap area; the left edge is x 33 and the top is
     * levelGridTop.
     */
    private static int levelGridTapRight;
    private static int levelGridEndY;
    /**
     * skillBoxBottomY is written by drawSkillScreen at the top of its description box, so taps on
     * the skill list work only after one paint. The other three bound the list horizontally.
     */
    private static int skillBoxLeftX;
    private static int skillBoxBottomY;
    private static int skillAreaRight;
    private static int skillAreaLeft;
    /**
     * Tutorial touch centres, placed 40 px above the button anchors by buildTutorialMenu.
     */
    private static int playButtonX;
    private static int playButtonY;
    private static int menuLeftX;
    private static int menuRightX;
    private static int menuY;
    /**
     * True while a level picked from the numbered level list is in progress; the results and skill
     * confirm keys return to that list and clear it.
     */
    private static boolean levelFromMenu = false;
    /**
     * Next step of loadResourceStep, 0 to 3.
     */
    private static int loadStep;
    /**
     * Tip indices for showLoadingTip; -1 marks a slot that cannot be picked. Slots 4 and 7 are
     * switched on each call, and slots 0 and 1 are never switched on.
     */
    private static int[] tipPool = { -1, -1, 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Time the current splash image appeared, from Platform.currentTime.
     */
    private int splashStartTick;
    /**
     * Splash sequence: 0 waits for stage 3, 2 shows the first image, 3 shows the splash with the
     * progress bar.
     */
    private static int splashPhase;
    /**
     * Image shown by paintLoading; onLoadingFinished drops it.
     */
    private GameImage splashImage;

    /**
     * Computes positions that depend on screen size and loaded images: tutorial button anchors and
     * icons, the level grid tap edge, the skill list area and the achievement arrow centres.
     */
    protected final void prepareMenus() {

        // Width left between the two side images. Example: screen 240 with side images 40 and 50
        // wide gives 150. drawTutorialScreen uses it as the fill width of the top bar.
        rightPanelX = GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth() - GameCanvas.images[3].raw.getWidth();
        int centerX = GameCanvas.screenWidth >> 1;

        // Six button anchor points measured from the bottom edge. Slot 0 is bottom centre, 1 and 2
        // are 95 px to either side, 3 and 4 are 83 px to either side and higher, and 5 is centre
        // and higher. The tutorial and help screens read these, so prepareMenus must run first.
        GameEngine.buttonPositions = new int[6][2];
        GameEngine.buttonPositions[0][0] = centerX;
        GameEngine.buttonPositions[0][1] = GameCanvas.screenHeight - 15;
        GameEngine.buttonPositions[1][0] = centerX - 95;
        GameEngine.buttonPositions[1][1] = GameCanvas.screenHeight - 24;
        GameEngine.buttonPositions[2][0] = centerX + 95;
        GameEngine.buttonPositions[2][1] = GameCanvas.screenHeight - 24;
        GameEngine.buttonPositions[3][0] = centerX - 83;
        GameEngine.buttonPositions[3][1] = GameCanvas.screenHeight - 79;
        GameEngine.buttonPositions[4][0] = centerX + 83;
        GameEngine.buttonPositions[4][1] = GameCanvas.screenHeight - 79;
        GameEngine.buttonPositions[5][0] = centerX;
        GameEngine.buttonPositions[5][1] = GameCanvas.screenHeight - 82;
        // Default icon per slot. buildTutorialMenu writes the same values back each step, since
        // steps 5 to 8 swap them to blink.
        GameEngine.buttonIcons[0] = 38;
        GameEngine.buttonIcons[1] = 36;
        GameEngine.buttonIcons[2] = 37;
        GameEngine.buttonIcons[3] = 28;
        GameEngine.buttonIcons[4] = 29;
        GameEngine.buttonIcons[5] = 20;
        // The right tap edge keeps the same 33 px margin the grid has on its left.
        levelGridTapRight = GameCanvas.screenWidth - 33;
        // selectorImage and pipImage must already be loaded by loadResourceStep. The pip sheet holds four
        // frames side by side, so width/8 is half a pip. This is the left edge the pointer handler
        // measures pip columns from.
        skillBoxLeftX = centerX - (selectorImage.raw.getWidth() >> 2) - (pipImage.raw.getWidth() / 8) + 6;
        // Skill rows accept taps across the selector image's width, centred on screen.
        skillAreaLeft = centerX - (selectorImage.raw.getWidth() >> 1);
        skillAreaRight = centerX + (selectorImage.raw.getWidth() >> 1);
        // Touch centres for the achievement arrows. The arrow sheet has two frames side by side,
        // so width>>2 is half a frame.
        nextArrowX = GameCanvas.screenWidth - 12 - (arrowImage.raw.getWidth() >> 2);
        // The arrow's vertical centre equals the progress bar's centre in paintWidget: 60, plus
        // three lines of font 4, plus 22 gives the bar's top, and half its height is added.
        nextArrowY = 60 + 3 * TextWrapper.lineHeight(4) + 22 + (progressBarImage.raw.getHeight() >> 1);
        previousArrowX = 12 + (arrowImage.raw.getWidth() >> 2);
        previousArrowY = nextArrowY;
    }

    /**
     * Restores a fresh game: only skill 0 learned, at level 0, no experience or points, nothing
     * unlocked. It does not save; the two reset confirmations in attachLabel save afterwards.
     */
    public static void resetProgress() {
        currentLevel = 0;
        GameEngine.skillLevels = new byte[] { 0, -1, -1, -1, -1, -1, -1 };
        // A separate array from skillLevels, so edits on the skill screen stay apart until they
        // are committed.
        pendingSkillLevels = new byte[] { 0, -1, -1, -1, -1, -1, -1 };
        GameEngine.experience = 0;
        GameEngine.upgradePoints = 0;
        allLevelsUnlocked = false;
        GameEngine.totalStars = 0;
        GameEngine.totalRocks = 0;
        // Eleven flags, one per map level; readState and writeState handle the same count.
        GameEngine.unlocked = new boolean[11];
        needsIntro = true;
    }

    /**
     * Picks the first widget shown. In demo mode it is the play dialog, passed through prepareMenu
     * unless currentLevel is 2 or more; otherwise it is the main menu through prepareMenu.
     */
    protected final Widget createStartMenu() {
        if (GameCanvas.demoMode) {
            if (currentLevel >= 2) {
                return playMenu;
            }
            return prepareMenu(playMenu);
        }
        return prepareMenu(GameCanvas.mainWidget);
    }

    protected final Widget createExitDialog() {
        // Cached dialog tagged with the language it was built in; after a language change the tag
        // differs and the dialog is rebuilt with the new text.
        if (exitConfirmMenu == null || exitConfirmMenu.tag != GameCanvas.selectedLanguage) {
            exitConfirmLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
            exitConfirmMenu = createDialog(exitConfirmLabel, GameCanvas.mainWidget, GameCanvas.messages[33]);
            exitConfirmMenu.tag = GameCanvas.selectedLanguage;
        }
        return exitConfirmMenu;
    }

    /**
     * Shows the demo link for the current language with message index as its text and item as its
     * label. The dialog is stored in GameCanvas.dialogWidget as well as returned.
     */
    private Widget createBuyDialog(int index, Label item) {
        return GameCanvas.dialogWidget = showDialog(GameCanvas.demoUrls[GameCanvas.selectedLanguage],
                GameCanvas.messages[index], item);
    }

    /**
     * Shortcut keys in the menus; each shows a toast naming its effect. In phase 2 the key goes to
     * GameEngine.handleKey instead. Every other key, listed or not, returns true.
     */
    protected final boolean handleCheat(int key) {
        if (GameEngine.phase == 2) {
            return GameEngine.handleKey(key);
        }
        switch (key) {
            case 17:
                // Past 10 the count clamps at 11 and unlocks everything, as applyLevelResult does.
                if (++currentLevel > 10) {
                    currentLevel = 11;
                    allLevelsUnlocked = true;
                }
                // Reaching 1 means the main menu must show Continue instead of New Game, and
                // fromNewGame no longer applies, as in applyLevelResult.
                if (currentLevel == 1) {
                    fromNewGame = false;
                    GameCanvas.mainWidget = buildMainMenu();
                }
                // The rebuild reuses GameCanvas.mainWidget, so its return value need not be
                // stored.
                buildMainMenu();
                setCurrentWidget(GameCanvas.mainWidget);
                GameCanvas.showToast(new StringBuffer().append("UNLOCK LVL: ").append(currentLevel).toString());
                break;
            case 34:
                currentLevel = 11;
                allLevelsUnlocked = true;
                buildMainMenu();
                setCurrentWidget(GameCanvas.mainWidget);
                GameCanvas.showToast("UNLOCK ALL LVL");
                break;
            case 51:
                // Acts as if the choose-level item had been picked, opening the numbered level
                // list.
                attachLabel(chooseLevelLabel, GameCanvas.currentWidget);
                GameCanvas.showToast("GO TO CHLVL");
                break;
            case 119:
                // playerLevel is refreshed from experience first, because the skill screen checks
                // costs against it.
                GameEngine.playerLevel = GameLogic.levelForExperience(GameEngine.experience);
                buildSkillMenu(menuReturnLabel);
                setCurrentWidget(skillMenu);
                GameCanvas.showToast("UPGRADE SCREEN");
                break;
            case 136:
                GameEngine.upgradePoints++;
                GameCanvas.showToast("+1 UPGRADE POINT");
                break;
            case 153:
                // Sets every skill to 3, the top level, in both arrays, so nothing is left
                // pending.
                for (int i = 0; i < GameEngine.skillLevels.length; i++) {
                    pendingSkillLevels[i] = 3;
                    GameEngine.skillLevels[i] = 3;
                }
                GameCanvas.showToast("ABILITIES HEAVEN");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Restores progress saved by writeState. Version 0 reads, in this order: options, language,
     * currentLevel, seven skill bytes, experience, upgrade points, the all-unlocked flag,
     * totalStars, totalRocks, eleven unlocked flags and the intro flag. A null stream returns at
     * once, so the defaults set by resetProgress stay. Any other version is ignored.
     */
    protected final void readState(int version, ByteStream stream) {
        if (stream == null) {
            return;
        }
        switch (version) {
            case 0:
                stream.read(GameCanvas.options, 0, GameCanvas.options.length);
                GameCanvas.selectedLanguage = stream.readByte();
                currentLevel = stream.readByte();
                // Fresh arrays of seven. The loop writes each byte into both, so the skill screen
                // starts with nothing pending.
                GameEngine.skillLevels = new byte[7];
                pendingSkillLevels = new byte[7];
                for (int i = 0; i < GameEngine.skillLevels.length; i++) {
                    pendingSkillLevels[i] = (GameEngine.skillLevels[i] = stream.readByte());
                }
                GameEngine.experience = stream.readInt();
                GameEngine.upgradePoints = stream.readInt();
                allLevelsUnlocked = stream.readBoolean();
                GameEngine.totalStars = stream.readInt();
                GameEngine.totalRocks = stream.readInt();
                // Always eleven flags, the count writeState writes when GameEngine.unlocked comes
                // from resetProgress or this method.
                GameEngine.unlocked = new boolean[11];
                for (int i = 0; i < GameEngine.unlocked.length; i++) {
                    GameEngine.unlocked[i] = stream.readBoolean();
                }
                needsIntro = stream.readBoolean();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the fields in exactly the order readState reads them for version 0, so a field added
     * here must be added there at the same place. Other versions write nothing.
     */
    protected final void writeState(int version, ByteStream stream) {
        switch (version) {
            case 0:
                stream.writeBytes(GameCanvas.options, 0, GameCanvas.options.length);
                stream.writeByte(GameCanvas.selectedLanguage);
                stream.writeByte(currentLevel);
                // Only committed levels are written; readState rebuilds pendingSkillLevels from
                // them.
                for (int i = 0; i < GameEngine.skillLevels.length; i++) {
                    stream.writeByte(GameEngine.skillLevels[i]);
                }
                stream.writeInt(GameEngine.experience);
                stream.writeInt(GameEngine.upgradePoints);
                stream.writeBoolean(allLevelsUnlocked);
                stream.writeInt(GameEngine.totalStars);
                stream.writeInt(GameEngine.totalRocks);
                for (int i = 0; i < GameEngine.unlocked.length; i++) {
                    stream.writeBoolean(GameEngine.unlocked[i]);
                }
                stream.writeBoolean(needsIntro);
                break;
            default:
                break;
        }
    }

    /**
     * Merges each text table from the reader, in a fixed sequence.
     */
    protected final void onLanguageLoaded(DataReader reader) {
        GameCanvas.messages = GameCanvas.mergeMessages(GameCanvas.messages, reader);
        tipTexts = GameCanvas.mergeMessages(tipTexts, reader);
        dialogTexts = GameCanvas.mergeMessages(dialogTexts, reader);
        achievementNames = GameCanvas.mergeMessages(achievementNames, reader);
        infoLabels = GameCanvas.mergeMessages(infoLabels, reader);
        achievementDescriptions = GameCanvas.mergeMessages(achievementDescriptions, reader);
        skillNames = GameCanvas.mergeMessages(skillNames, reader);
        skillDescriptions = GameCanvas.mergeMessages(skillDescriptions, reader);
        tutorialTexts = GameCanvas.mergeMessages(tutorialTexts, reader);
        // The stored dialog was built from the previous messages, so it is dropped.
        GameCanvas.dialogWidget = null;
    }

    /**
     * Parses level data. GameLogic.readSave reads its part of the stream first, then come five
     * sprite ids, two ignored shorts and a level count. Each level record holds a texture id, a
     * dialog list, a heading list, a limit, a score, two colours and tagged extra blocks. Every
     * per-level array is sized from that count.
     */
    protected final void readResources(DataReader reader) {
        GameLogic.readSave(reader);
        cursorSprite = reader.readInt();
        bannerSprite3 = reader.readInt();
        bannerSprite4 = reader.readInt();
        bannerSprite1 = reader.readInt();
        bannerSprite2 = reader.readInt();
        // Read only to move past them in the stream.
        reader.readShort();
        reader.readShort();
        short levelCount = reader.readShort();

        // The first intro then starts on its first line.
        dialogLineIndex = 0;
        levelDialogLines = new int[levelCount][];
        levelTextLines = new int[levelCount][];
        levelBackgroundIds = new int[levelCount];
        GameEngine.levelLimits = new short[levelCount];
        GameEngine.levelScores = new short[levelCount];
        GameEngine.levelColorA = new int[levelCount];
        GameEngine.levelColorB = new int[levelCount];

        for (int level = 0; level < levelCount; level++) {
            levelBackgroundIds[level] = reader.readShort();
            short dialogCount = reader.readShort();
            levelDialogLines[level] = new int[dialogCount];
            for (int line = 0; line < levelDialogLines[level].length; line++) {
                levelDialogLines[level][line] = reader.readInt();
            }

            short textCount = reader.readShort();
            levelTextLines[level] = new int[textCount];
            for (int line = 0; line < levelTextLines[level].length; line++) {
                levelTextLines[level][line] = reader.readInt();
            }

            GameEngine.levelLimits[level] = reader.readShort();
            GameEngine.levelScores[level] = reader.readShort();
            GameEngine.levelColorA[level] = reader.readColor();
            GameEngine.levelColorB[level] = reader.readColor();
            short extraCount = reader.readShort();

            // Extra blocks start with an int tag. Tag 1 replaces the dialog list, reallocating
            // only when the count differs; tags 2 and 3 are read and dropped; any other tag reads
            // nothing further.
            for (int extra = 0; extra < extraCount; extra++) {
                switch (reader.readInt()) {
                    case 1: {
                        short count = reader.readShort();
                        if (levelDialogLines[level].length != count) {
                            levelDialogLines[level] = new int[count];
                        }
                        for (int i = 0; i < count; i++) {
                            levelDialogLines[level][i] = reader.readInt();
                        }
                        break;
                    }
                    case 2: {
                        short count = reader.readShort();
                        for (int i = 0; i < count; i++) {
                            reader.readInt();
                        }
                        break;
                    }
                    case 3: {
                        short count = reader.readShort();
                        for (int i = 0; i < count; i++) {
                            reader.readInt();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads menu images across four calls, returning false until the last one, which returns true
     * and sets loadStep back to 0. Example: the first call after releaseImages loads the backdrop
     * and step 0, the next two load steps 1 and 2, and the fourth loads step 3 and returns true.
     */
    protected final boolean loadResourceStep() {
        if (backgroundImage == null) {
            backgroundImage = loadIconImage(2);
            loadStep = 0;
        }
        switch (loadStep) {
            case 0:
                loadLocaleResources();
                arrowImage = loadIconImage(1);
                progressBarImage = loadIconImage(0);
                break;
            case 1:
                selectorImage = loadIconImage(3);
                highlightImage = loadIconImage(4);
                pipImage = loadIconImage(5);
                levelButtonImage = loadIconImage(6);
                checkboxImage = loadIconImage(13);
                break;
            case 2:
                achievementIcon0 = loadIconImage(15);
                achievementIcon1 = loadIconImage(16);
                achievementIcon2 = loadIconImage(17);
                achievementIcon3 = loadIconImage(18);
                achievementIcon4 = loadIconImage(19);
                achievementIcon5 = loadIconImage(20);
                // achievementIcon6 comes from file 22 and achievementIcon7 from file 21. paintWidget
                // draws icon N for achievement N.
                achievementIcon6 = loadIconImage(22);
                achievementIcon7 = loadIconImage(21);
                achievementIcon8 = loadIconImage(23);
                achievementIcon9 = loadIconImage(24);
                achievementIcon10 = loadIconImage(25);
                achievementIcon11 = loadIconImage(26);
                achievementIcon12 = loadIconImage(27);
                achievementIcon13 = loadIconImage(28);
                break;
            case 3:
                // Shares GameCanvas.images[5] instead of loading a file.
                panelImage = GameCanvas.images[5];
                numberFont = loadIconImage(7);
                // The ending background is only loaded when returning from screen 3 at level index
                // 11. paintWidget draws it on endingMenu, which showLevelEnd only shows in that
                // same case.
                if (GameEngine.screen == 3 && GameEngine.levelIndex == 11) {
                    endingBackground = loadIconImage(14);
                }

                levelPreviewImage = loadIconImage(11);
                titleImage = loadIconImage(12);
                // Each animator is created once and survives later calls. releaseImages nulls
                // them so the next load recreates them. bannerAnimator4 and bannerAnimator5 share
                // one sprite.
                if (cursorAnimator == null) {
                    cursorAnimator = new SpriteTable(this.cursorSprite);
                    SpriteTable.preload(this.cursorSprite);
                }

                if (bannerAnimator1 == null) {
                    bannerAnimator1 = new SpriteTable(this.bannerSprite1);
                    SpriteTable.preload(this.bannerSprite1);
                }

                if (bannerAnimator2 == null) {
                    bannerAnimator2 = new SpriteTable(this.bannerSprite2);
                    SpriteTable.preload(this.bannerSprite2);
                }

                if (bannerAnimator3 == null) {
                    bannerAnimator3 = new SpriteTable(this.bannerSprite3);
                    SpriteTable.preload(this.bannerSprite3);
                }

                if (bannerAnimator4 == null) {
                    bannerAnimator4 = new SpriteTable(this.bannerSprite4);
                    bannerAnimator5 = new SpriteTable(this.bannerSprite4);
                    SpriteTable.preload(this.bannerSprite4);
                }

                SpriteTable.flush();
                loadStep = 0;
                return true;
            default:
                break;
        }

        // Steps 0 to 2 reach this point and move on to the next step.
        ++loadStep;
        return false;
    }

    /**
     * Loads the title image only when the language changed or the image was released. The codes
     * listed below have their own file named after the code; every other language uses the shared
     * file.
     */
    private static void loadLocaleResources() {
        if (cachedLocaleIndex != GameCanvas.selectedLanguage || localeTitleImage == null) {
            cachedLocaleIndex = GameCanvas.selectedLanguage;
            localeTitleImage = null;
            String code;
            // The code is lower-cased once and compared against each listed code.
            if ((code = GameCanvas.languageCodes[GameCanvas.selectedLanguage].toLowerCase()).equals("fr") || code.equals("sn") || code.equals("pt") || code.equals("pl") || code.equals("ru")
                    || code.equals("es") || code.equals("bp")) {
                localeTitleImage = Platform.loadImage((new StringBuffer().append("/mt__")).append(code).toString());
                return;
            }

            localeTitleImage = Platform.loadImage("/mt");
        }

    }

    /**
     * Releases menu images and animators so the next loadResourceStep reloads them. panelImage,
     * checkboxImage, levelBackgroundImage and the splash image are left as they are.
     */
    public static void releaseImages() {
        // Nulling the backdrop makes the next loadResourceStep start over from step 0.
        backgroundImage = null;
        localeTitleImage = null;
        arrowImage = null;
        progressBarImage = null;
        selectorImage = null;
        highlightImage = null;
        pipImage = null;
        levelButtonImage = null;
        achievementIcon0 = null;
        achievementIcon1 = null;
        achievementIcon2 = null;
        achievementIcon3 = null;
        achievementIcon4 = null;
        achievementIcon5 = null;
        achievementIcon6 = null;
        achievementIcon7 = null;
        achievementIcon8 = null;
        achievementIcon9 = null;
        achievementIcon10 = null;
        achievementIcon11 = null;
        achievementIcon12 = null;
        achievementIcon13 = null;
        endingBackground = null;
        numberFont = null;
        titleImage = null;
        levelPreviewImage = null;
        cursorAnimator = null;
        bannerAnimator1 = null;
        bannerAnimator2 = null;
        bannerAnimator3 = null;
        bannerAnimator4 = null;
        bannerAnimator5 = null;
    }

    /**
     * Builds the menus once at startup: the main menu, the pause menu stored in
     * GameCanvas.gameWidget, the demo play dialog, the option labels and both settings menus. The
     * kind of play dialog depends on currentLevel at this moment.
     */
    protected final Widget createMenus() {
        GameCanvas.mainWidget = buildMainMenu();
        this.resumeLabel = GameCanvas.createWidgetItem(12, GameCanvas.messages);
        this.restartLevelLabel = GameCanvas.createWidgetItem(30, GameCanvas.messages);
        this.storyLabel = GameCanvas.createWidgetItem(97, GameCanvas.messages);
        this.pauseSettingsLabel = GameCanvas.createWidgetItem(16, GameCanvas.messages);
        this.pauseHelpLabel = GameCanvas.createWidgetItem(2, GameCanvas.messages);
        this.quitLabel = GameCanvas.createWidgetItem(73, GameCanvas.messages);
        // Anchor bit 1 with centerX at mid screen centres the pause menu horizontally, as the
        // panel drawing in paintWidget shows.
        Widget pauseMenu = new Widget(13, GameCanvas.screenHeight / 7, 40);
        pauseMenu.anchor = 17;
        pauseMenu.centerX = GameCanvas.screenWidth / 2;
        pauseMenu.flags = 160;
        pauseMenu.listener = GameCanvas.instance;
        pauseMenu.addItem(this.resumeLabel);
        pauseMenu.addItem(this.restartLevelLabel);
        pauseMenu.addItem(this.storyLabel);
        pauseMenu.addItem(this.pauseSettingsLabel);
        pauseMenu.addItem(this.pauseHelpLabel);
        pauseMenu.addItem(this.quitLabel);
        GameCanvas.gameWidget = pauseMenu;
        // Back label that returns to the pause menu; the story page and the in-game help use it.
        this.pauseBackLabel = GameCanvas.createBackLabel(4, GameCanvas.gameWidget);
        // Back label to the main menu, used as the confirm choice of the early demo dialog.
        Label demoPlayLabel = GameCanvas.createBackLabel(8, GameCanvas.mainWidget);
        this.exitLabel = GameCanvas.createWidgetItem(1, GameCanvas.messages);
        // From level 2 the demo play dialog becomes a buy dialog flagged 131072; picking its link
        // label then exits after opening the link (see the defaultLabel branch of attachLabel).
        if (currentLevel >= 2) {
            this.playMenu = createBuyDialog(65, this.exitLabel);
            this.playMenu.flags = 131072;
        } else {
            this.playMenu = createConfirmDialog(demoPlayLabel, this.exitLabel, GameCanvas.messages[61]);
        }
        // Four choices for option 0.
        int[] soundCodes = new int[] { 7, 80, 81, 82 };
        this.soundOption = new Label(0, soundCodes);
        this.soundOption.flags = 40;
        this.difficultyOption = new Label(0, GameCanvas.menuCodes);
        this.difficultyOption.flags = 109;
        this.effectsOption = new Label(0, GameCanvas.optionCodes);
        this.effectsOption.flags = 21;
        // The language chooser exists only with more than one language; otherwise languageOption
        // stays null, which syncMenuValues and buildSettingsMenu both check.
        if (GameCanvas.languageIndex > 1) {
            int[] languageCodes = new int[GameCanvas.languageIndex];

            for (int i = 0; i < GameCanvas.languageIndex; ++i) {
                languageCodes[i] = 0;
            }

            this.languageOption = new Label(0, languageCodes);
            this.languageOption.flags = 17;
        }

        this.settingsBackLabel = GameCanvas.createWidgetItem(4, GameCanvas.messages);
        // Both menus hold the same option label objects, so a value set in one is the value seen
        // in the other.
        this.settingsMenu = buildSettingsMenu(false);
        this.ingameSettingsMenu = buildSettingsMenu(true);
        return GameCanvas.mainWidget;
    }

    /**
     * Fills the main menu. Labels are created once; later calls only clear
     * and refill the items. New Game is shown with no progress, Continue otherwise. Portal and
     * partner entries exist only when their URLs are set.
     */
    private Widget buildMainMenu() {
        // The first call creates every label of the main and game menus, builds gameMenu, and
        // creates the back labels that target them.
        if (GameCanvas.mainWidget == null) {
            this.startLevelLabel = GameCanvas.createWidgetItem(9, GameCanvas.messages);
            this.newGameLabel = GameCanvas.createWidgetItem(114, GameCanvas.messages);
            // newGameLabel and continueLabel show the same message but are distinct objects, and
            // attachLabel tells them apart by identity.
            this.continueLabel = GameCanvas.createWidgetItem(114, GameCanvas.messages);
            this.introYesLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
            this.introNoLabel = GameCanvas.createWidgetItem(9, GameCanvas.messages);
            this.chooseLevelLabel = GameCanvas.createTextLabel(0, "CHOOSE LEVEL");
            this.playNextLabel = GameCanvas.createWidgetItem(28, GameCanvas.messages);
            this.levelMapLabel = GameCanvas.createWidgetItem(99, GameCanvas.messages);
            this.restartGameLabel = GameCanvas.createWidgetItem(26, GameCanvas.messages);
            this.restartConfirmLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
            this.settingsLabel = GameCanvas.createWidgetItem(16, GameCanvas.messages);
            if (GameCanvas.portalUrl != null) {
                this.portalLabel = GameCanvas.createWidgetItem(66, GameCanvas.messages);
            }

            if (GameCanvas.partnerUrl != null) {
                this.partnerLabel = GameCanvas.createWidgetItem(116, GameCanvas.messages);
            }

            this.helpLabel = GameCanvas.createWidgetItem(2, GameCanvas.messages);
            this.aboutLabel = GameCanvas.createWidgetItem(3, GameCanvas.messages);
            this.achievementsLabel = GameCanvas.createWidgetItem(29, GameCanvas.messages);
            this.exitMenuLabel = GameCanvas.createWidgetItem(1, GameCanvas.messages);
            GameCanvas.mainWidget = GameCanvas.createMenu();
            this.gameMenu = buildGameMenu();
            this.backLabel = GameCanvas.createBackLabel(4, GameCanvas.mainWidget);
            this.linkBackLabel = GameCanvas.createBackLabel(9, GameCanvas.mainWidget);
            this.menuReturnLabel = GameCanvas.createBackLabel(15, GameCanvas.mainWidget);
            this.levelMapBackLabel = GameCanvas.createBackLabel(4, this.levelMapMenu);
            this.gameMenuBackLabel = GameCanvas.createBackLabel(4, this.gameMenu);
            GameCanvas.defaultLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
        } else {
            // Later calls keep the labels and only refill the list, so mainWidget stays the same
            // object that back labels and dialogs point to.
            GameCanvas.mainWidget.items.removeAllElements();
        }

        if (currentLevel == 0) {
            GameCanvas.mainWidget.addItem(this.newGameLabel);
        } else {
            GameCanvas.mainWidget.addItem(this.continueLabel);
        }

        GameCanvas.mainWidget.addItem(this.settingsLabel);
        if (this.portalLabel != null) {
            GameCanvas.mainWidget.addItem(this.portalLabel);
        }

        if (this.partnerLabel != null) {
            GameCanvas.mainWidget.addItem(this.partnerLabel);
        }

        GameCanvas.mainWidget.addItem(this.helpLabel);
        GameCanvas.mainWidget.addItem(this.achievementsLabel);
        GameCanvas.mainWidget.addItem(this.aboutLabel);
        GameCanvas.mainWidget.addItem(this.exitMenuLabel);
        return GameCanvas.mainWidget;
    }

    private Widget buildGameMenu() {
        if (this.gameMenu == null) {
            this.gameMenu = GameCanvas.createMenu();
        } else {
            this.gameMenu.items.removeAllElements();
        }

        // With every level cleared there is no next level, so Play Next is left out.
        if (allLevelsUnlocked) {
            this.gameMenu.addItem(this.levelMapLabel);
            this.gameMenu.addItem(this.restartGameLabel);
        } else {
            this.gameMenu.addItem(this.playNextLabel);
            this.gameMenu.addItem(this.levelMapLabel);
            this.gameMenu.addItem(this.restartGameLabel);
        }

        // The game menu's back item returns to the main menu.
        this.gameMenu.backItem = this.menuReturnLabel;
        return this.gameMenu;
    }

    /**
     * Builds tutorial step tutorialStep. It shows that step's title, loads texture 6, places
     * touch centres and resets button icons. Then it applies step-specific state: steps 0 and 9
     * restart the cursor, and 13, 15, 17 and 19 select slots 1, 2, 4 and 3.
     */
    private Widget buildTutorialMenu() {
        // The widget is sized once; later steps clear its items and swap the text box contents.
        if (this.tutorialMenu == null) {
            this.tutorialMenu = new Widget(GameCanvas.images[3].raw.getWidth() + 20, GameCanvas.images[3].raw.getHeight() >> 1, 170);
            this.tutorialMenu.flags = 648;
            this.tutorialMenu.flags |= 32768;
            this.tutorialMenu.originY = 114;
            this.tutorialMenu.anchor = 20;
            this.tutorialMenu.spacing = 12;
            TextBox.showText(tutorialTexts[tutorialStep], GameCanvas.screenWidth - 60, 1,
                    GameCanvas.screenHeight - 284, 20);
        } else {
            this.tutorialMenu.items.removeAllElements();
            this.tutorialMenu.layout();
            TextBox.showText(tutorialTexts[tutorialStep], GameCanvas.screenWidth - 60, 1,
                    GameCanvas.screenHeight - 284, 20);
        }

        // The tutorial shows texture 6. Recording 6 keeps loadedTextureIndex accurate, so
        // enterLevel reloads only when a level needs a different texture.
        loadedTextureIndex = 6;
        levelBackgroundImage = loadTextureImage(6);
        // Touch centres sit 40 px above the button anchors, where the tutorial's callout lines
        // start.
        playButtonX = GameEngine.buttonPositions[5][0];
        playButtonY = GameEngine.buttonPositions[5][1] - 40;
        menuLeftX = GameEngine.buttonPositions[3][0];
        menuRightX = GameEngine.buttonPositions[4][0];
        menuY = GameEngine.buttonPositions[3][1] - 40;
        // Icons are restored each step, since steps 5 to 8 overwrite them while blinking.
        GameEngine.buttonIcons[1] = 36;
        GameEngine.buttonIcons[2] = 37;
        GameEngine.buttonIcons[3] = 28;
        GameEngine.buttonIcons[4] = 29;
        GameEngine.buttonIcons[0] = 38;
        switch (tutorialStep) {
            case 0:
            case 9:
                selectedSlot = 0;
                cursorAnimator.frame = 0;
                cursorAnimator.playing = true;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                GameEngine.buttonIcons[5] = 20;
                break;
            // Step 12 starts the slot exercise with text 31; handleWidgetKey watches
            // tutorialTextIndex to decide when the step ends.
            case 12:
                tutorialTextIndex = 31;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                break;
            case 13:
                selectedSlot = 1;
                GameEngine.buttonIcons[5] = 21;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                break;
            case 15:
                selectedSlot = 2;
                GameEngine.buttonIcons[5] = 22;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                break;
            case 17:
                selectedSlot = 4;
                GameEngine.buttonIcons[5] = 24;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                break;
            case 19:
                selectedSlot = 3;
                GameEngine.buttonIcons[5] = 23;
                cursorAnimator.setAnimation(0);
                cursorAnimator.update();
                break;
            // All other steps use text 24 for the bottom hint.
            default:
                tutorialTextIndex = 24;
                break;
        }

        return this.tutorialMenu;
    }

    /**
     * The in-game version, inGame true, leaves out difficulty, language and reset progress.
     */
    private Widget buildSettingsMenu(boolean inGame) {
        Widget menu = GameCanvas.createMenu();
        menu.addItem(this.soundOption);
        menu.addItem(this.effectsOption);
        if (!inGame) {
            menu.addItem(this.difficultyOption);
        }

        if (!inGame && GameCanvas.languageIndex > 1) {
            menu.addItem(this.languageOption);
        }

        // The reset labels are created by the first non-game build only, and createMenus builds
        // the main version first, so only that menu gets the reset entry.
        if (!inGame && this.resetProgressLabel == null) {
            this.resetConfirmLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
            this.resetProgressLabel = GameCanvas.createWidgetItem(71, GameCanvas.messages);
            menu.addItem(this.resetProgressLabel);
        }

        menu.backItem = this.settingsBackLabel;
        // Items picked here come back to this class's attachLabel.
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * One help menu reused for the main and pause menus; only its back item changes with the
     * caller.
     */
    private Widget buildHelpMenu(Label backItem) {
        if (this.helpMenu == null) {
            this.helpMenu = GameCanvas.createMenu();
            this.helpStoryLabel = GameCanvas.createWidgetItem(27, GameCanvas.messages);
            this.helpRulesLabel = GameCanvas.createWidgetItem(106, GameCanvas.messages);
            this.helpControlsLabel = GameCanvas.createWidgetItem(85, GameCanvas.messages);
            this.helpAbilitiesLabel = GameCanvas.createWidgetItem(105, GameCanvas.messages);
            this.helpTutorialLabel = GameCanvas.createWidgetItem(108, GameCanvas.messages);
            this.helpBackLabel = GameCanvas.createBackLabel(4, this.helpMenu);
        } else {
            this.helpMenu.items.removeAllElements();
            // Height is restored from scrollReset before the items change, so setCurrentWidget
            // measures from the full height again.
            this.helpMenu.height = this.helpMenu.scrollReset;
        }

        this.helpMenu.addItem(this.helpRulesLabel);
        this.helpMenu.addItem(this.helpControlsLabel);
        this.helpMenu.addItem(this.helpAbilitiesLabel);
        // The tutorial entry is offered only in phase 0; the settings back label also treats phase
        // 0 as being outside a game.
        if (GameEngine.phase == 0) {
            this.helpMenu.addItem(this.helpTutorialLabel);
        }

        this.helpMenu.backItem = backItem;
        this.helpMenu.listener = this;
        this.helpMenu.layout();
        return this.helpMenu;
    }

    /**
     * Text page holding info entries 4 and 5, each followed by a '|' separator, then entry 6.
     */
    private Widget buildInfoMenu(Label backItem) {
        if (this.infoMenu == null) {
            this.infoMenu = GameCanvas.createPage();
            // Flag bit 512 makes paintWidget draw a panel behind the page.
            this.infoMenu.flags |= 512;
        } else {
            this.infoMenu.items.removeAllElements();
        }

        for (int i = 4; i < 6; ++i) {
            this.infoMenu.addText(infoLabels[i]);
            this.infoMenu.addText("|");
        }

        this.infoMenu.addText(infoLabels[6]);
        this.infoMenu.backItem = backItem;
        return this.infoMenu;
    }

    private Widget buildControlsMenu(Label backItem) {
        if (this.controlsMenu == null) {
            this.controlsMenu = new Widget(GameCanvas.images[3].raw.getWidth() + 20, GameCanvas.images[3].raw.getHeight() >> 1, 200);
            this.controlsMenu.flags = 648;
            this.controlsMenu.originY = (GameCanvas.images[3].raw.getHeight() >> 1) + 30;
            this.controlsMenu.anchor = 20;
        } else {
            this.controlsMenu.items.removeAllElements();
        }

        // Entries 8 to 18 inclusive, eleven lines; paintWidget numbers the matching HUD parts 1 to
        // 11 around them.
        for (int i = 8; i <= 18; ++i) {
            this.controlsMenu.addText(infoLabels[i]);
        }

        this.controlsMenu.backItem = backItem;
        return this.controlsMenu;
    }

    private Widget buildAbilitiesMenu(Label backItem, int[] icons) {
        if (this.abilitiesMenu == null) {
            this.abilitiesMenu = GameCanvas.createPage();
            this.abilitiesMenu.flags |= 512;
        } else {
            this.abilitiesMenu.items.removeAllElements();
        }

        // For each icon i it adds the icon, then skillNames[i], a space and skillDescriptions[i],
        // with a '|' between entries but not after the last. icons must be no longer than the
        // skill text tables.
        for (int i = 0; i < icons.length; ++i) {
            if (icons != null) {
                Label icon = new Label(4, GameCanvas.images[icons[i]]);
                this.abilitiesMenu.addItem(icon);
            }

            this.abilitiesMenu.addText(skillNames[i]);
            this.abilitiesMenu.addText(" ");
            this.abilitiesMenu.addText(skillDescriptions[i]);
            if (i != icons.length - 1) {
                this.abilitiesMenu.addText("|");
            }
        }

        this.abilitiesMenu.backItem = backItem;
        return this.abilitiesMenu;
    }

    /**
     * Shows achievement selectedAchievement and computes its percentage into achievementPercent,
     * clamped to 100. paintWidget shows the maximum icon only at exactly 100.
     */
    private Widget buildAchievementsPanel() {
        // Places the panel below the title, the three-line description and the progress bar: three
        // lines of font 4, the bar's height, then 44 + 60 + 10 px.
        int panelY = 3 * TextWrapper.lineHeight(4) + progressBarImage.raw.getHeight() + 44 + 60 + 10;
        if (this.achievementsPanel == null) {
            this.achievementsPanel = new Widget(25, panelY, 50);
            this.achievementsPanel.flags = 648;
            this.achievementsPanel.anchor = 20;
            this.achievementsPanel.centerX = 25;
            this.achievementsPanel.originY = panelY;
            this.achievementsPanel.cursorMode = 1;
            this.achievementsPanel.addText(achievementNames[selectedAchievement]);
            this.achievementsPanel.backItem = this.backLabel;
            TextBox.showText(achievementDescriptions[selectedAchievement], GameCanvas.screenWidth - 36, 4,
                    3 * TextWrapper.lineHeight(4), 17);
        } else {
            this.achievementsPanel.items.removeAllElements();
            this.achievementsPanel.height = this.achievementsPanel.scrollReset;
            this.achievementsPanel.addText(achievementNames[selectedAchievement]);
            this.achievementsPanel.layout();
            TextBox.showText(achievementDescriptions[selectedAchievement], GameCanvas.screenWidth - 36, 4,
                    3 * TextWrapper.lineHeight(4), 17);
        }

        // Reset on every build so no value carries over from the previous entry.
        achievementPercent = 0;
        achievementCount = 0;
        switch (selectedAchievement) {
            case 0:
                // Entries 0 to 2 scale totalRocks by 10, 2 and 1, so 10, 50 and 100 reach 100%.
                // Entries 3 to 5 do the same with totalStars.
                achievementPercent = 10 * GameEngine.totalRocks;
                break;
            case 1:
                achievementPercent = 2 * GameEngine.totalRocks;
                break;
            case 2:
                achievementPercent = GameEngine.totalRocks;
                break;
            case 3:
                achievementPercent = 10 * GameEngine.totalStars;
                break;
            case 4:
                achievementPercent = 2 * GameEngine.totalStars;
                break;
            case 5:
                achievementPercent = GameEngine.totalStars;
                break;
            // Cleared levels out of 11, with integer division. Example: currentLevel 5 gives 500 /
            // 11 = 45.
            case 7:
                achievementPercent = 100 * currentLevel / 11;
                break;
            case 8:
                // Highest skill level plus one, times 25: a skill at 3 gives 100, and unlearned
                // skills at -1 add nothing.
                for (int i = 0; i < GameEngine.skillLevels.length; ++i) {
                    if (achievementCount < GameEngine.skillLevels[i] + 1) {
                        achievementCount = GameEngine.skillLevels[i] + 1;
                    }
                }

                achievementPercent = 25 * achievementCount;
                break;
            case 9:
                // Learned skills out of seven. Example: 3 learned gives 300 / 7 = 42.
                for (int i = 0; i < GameEngine.skillLevels.length; ++i) {
                    if (GameEngine.skillLevels[i] != -1) {
                        ++achievementCount;
                    }
                }

                achievementPercent = 100 * achievementCount / 7;
                break;
            case 10:
                // Sum of level + 1 over all skills against 28, the sum when all seven sit at 3.
                // Example: levels 0, 1 and five unlearned give 1 + 2 = 3, so 300 / 28 = 10.
                for (int i = 0; i < GameEngine.skillLevels.length; ++i) {
                    achievementCount += GameEngine.skillLevels[i] + 1;
                }

                achievementPercent = 100 * achievementCount / 28;
                break;
            case 11:
                // After the clamp below, a single unlocked flag already shows 100.
                for (int i = 0; i < GameEngine.unlocked.length; ++i) {
                    if (GameEngine.unlocked[i]) {
                        ++achievementCount;
                    }
                }

                achievementPercent = 100 * achievementCount;
                break;
            case 12:
                // Six unlocked flags reach 100; three give 50.
                for (int i = 0; i < GameEngine.unlocked.length; ++i) {
                    if (GameEngine.unlocked[i]) {
                        ++achievementCount;
                    }
                }

                achievementPercent = 100 * achievementCount / 6;
                break;
            case 13:
                // All eleven flags are needed. Example: 5 give 500 / 11 = 45.
                for (int i = 0; i < GameEngine.unlocked.length; ++i) {
                    if (GameEngine.unlocked[i]) {
                        ++achievementCount;
                    }
                }

                achievementPercent = 100 * achievementCount / 11;
                break;
            // Entry 6 and any other index keep 0 here; paintWidget judges entry 6 by currentLevel
            // instead.
            default:
                break;
        }

        // The larger multipliers can pass 100, for example 20 rocks in entry 0 give 200, so the
        // value is capped.
        if (achievementPercent > 100) {
            achievementPercent = 100;
        }

        return this.achievementsPanel;
    }

    /**
     * Prepares the results screen: its back and footer labels, the row list and the scroll limit.
     * Painting is done by drawResultsScreen.
     */
    private Widget buildResultsMenu() {
        if (this.resultsMenu == null) {
            int menuHeight = Serializer.scaledHeight(2, 87);
            this.resultsMenu = new Widget(GameCanvas.screenWidth - 30, menuHeight);
            this.resultsMenu.flags = 8;
            this.resultsMenu.flags = 128;
            this.resultsMenu.anchor = 20;
            this.resultsMenu.centerX = 15;
            this.resultsMenu.originY = 2;
            this.resultsMenu.spacing = 11;
            this.resultsFooterLabel = GameCanvas.createWidgetItem(28, GameCanvas.messages);
        } else {
            this.resultsMenu.items.removeAllElements();
        }

        // Snapshot at the moment the screen opens; the confirm key uses it to decide whether to go
        // to the skill screen first.
        if (GameEngine.upgradePoints > 0) {
            hasUpgradePoints = true;
        } else {
            hasUpgradePoints = false;
        }

        this.resultsMenu.backItem = this.menuReturnLabel;
        this.resultsMenu.footerLabel = this.resultsFooterLabel;
        this.resultsMenu.layout();
        resultsScrollIndex = 0;
        resultsScrollTop = 51;
        // The rows end 40 px above the bottom, less 27 px for the hint box and a 2 px gap.
        // Example: height 320 without the hint gives 320 - 40 - 2 - 51 = 227.
        resultsScrollHeight = GameCanvas.screenHeight - 40 - (showHint ? 27 : 0) - 2 - resultsScrollTop;
        // After screen 3, three rows (time bonus, golden bonus, total); after screen 1, four rows
        // (stars, rocks, golden bonus, total). All are 47 px high.
        if (endingFlag) {
            resultRowHeights = new int[] { 47, 47, 47 };
            resultRowTypes = new int[] { 2, 3, 4 };
        } else {
            resultRowHeights = new int[] { 47, 47, 47, 47 };
            resultRowTypes = new int[] { 0, 1, 3, 4 };
        }

        int usedHeight = resultRowHeights[resultRowHeights.length - 1] + 2;

        // find the last row from which the remaining rows still fit
        int row;
        for (row = resultRowHeights.length - 1; row >= 0; --row) {
            if (usedHeight + resultRowHeights[row] > resultsScrollHeight) {
                break;
            }

            usedHeight += resultRowHeights[row] + 2;
        }

        // A negative result means every row fits, so scrolling stays at 0.
        resultsMaxScroll = row;
        if (row < 0) {
            resultsMaxScroll = 0;
        }

        return this.resultsMenu;
    }

    /**
     * Prepares the skill screen and moves the selection back to the first skill. With a purchase
     * pending it also loads the texture and colours of the level about to be entered, so the
     * backdrop matches.
     */
    private Widget buildSkillMenu(Label backItem) {
        if (this.skillMenu == null) {
            int menuHeight = Serializer.scaledHeight(2, 41);
            this.skillMenu = new Widget(GameCanvas.screenWidth - 2, menuHeight);
            this.skillMenu.flags = 8;
            this.skillMenu.flags = 128;
            this.skillMenu.anchor = 20;
            this.skillMenu.centerX = 1;
            this.skillMenu.originY = 2;
            this.skillMenu.spacing = 10;
            this.skillFooterLabel = GameCanvas.createWidgetItem(28, GameCanvas.messages);
        } else {
            this.skillMenu.items.removeAllElements();
        }

        // levelPlayMode picks the newest level, otherwise the level chosen on the map.
        if (skillPurchasePending) {
            int textureId;
            if (levelPlayMode) {
                textureId = levelBackgroundIds[GameEngine.levelOrder[currentLevel]];
                GameEngine.bgColorA = GameEngine.bgColorB = GameEngine.levelColorA[currentLevel + 1];
                GameEngine.bgColorC = GameEngine.levelColorB[currentLevel + 1];
            } else {
                textureId = levelBackgroundIds[GameEngine.levelOrder[selectedLevel]];
                GameEngine.bgColorA = GameEngine.bgColorB = GameEngine.levelColorA[selectedLevel + 1];
                GameEngine.bgColorC = GameEngine.levelColorB[selectedLevel + 1];
            }

            // The texture is reloaded only when it differs from the one held.
            if (loadedTextureIndex != textureId) {
                loadedTextureIndex = textureId;
                levelBackgroundImage = null;
                levelBackgroundImage = loadTextureImage(loadedTextureIndex);
            }
        }

        skillScrollTop = 68;
        // The list starts at 68 and stops 152 px above the bottom, leaving room for the 112 px
        // description box and the 40 px footer. Example: height 320 gives 320 - 152 - 68 = 100.
        skillScrollHeight = GameCanvas.screenHeight - 40 - 112 - skillScrollTop;
        selectedSkill = 0;
        skillDrawIndex = 0;
        skillScrollIndex = 0;
        skillCostHint = 0;
        showCostHint = false;

        // count the skill rows that fit into the scroll area
        int usedHeight = selectorImage.raw.getHeight() + 2;
        int rows = 0;
        for (; rows <= 6 && usedHeight + selectorImage.raw.getHeight() <= skillScrollHeight; usedHeight += selectorImage.raw.getHeight() + 2, rows++) {
        }

        // Example: a 30 px selector in a 100 px area gives 32, then 64 and 96 after two rows, and
        // 126 would not fit, so 2 rows.
        skillVisibleStart = rows;
        if (rows < 0) {
            skillVisibleStart = 0;
        }

        // The description box is refilled for skill 0, matching the reset selection.
        TextBox.reset();
        TextBox.showTextAt(skillDescriptions[selectedSkill], 196, 0, 20);
        this.skillMenu.backItem = backItem;
        this.skillMenu.footerLabel = this.skillFooterLabel;
        return this.skillMenu;
    }

    /**
     * Sets the grid geometry, a new footer label and selection 0 on each call.
     */
    private Widget buildLevelMapMenu() {
        if (this.levelMapMenu == null) {
            this.levelMapMenu = GameCanvas.createPage();
            this.levelMapMenu.flags = 128;
        } else {
            this.levelMapMenu.items.removeAllElements();
        }

        this.levelMapMenu.footerLabel = GameCanvas.createWidgetItem(28, GameCanvas.messages);
        this.levelMapMenu.backItem = this.gameMenuBackLabel;
        // The grid starts at x 33, and levelGridRight is the width left after two 33 px margins;
        // rows start at y 61.
        levelGridTop = 61;
        levelGridRight = GameCanvas.screenWidth - 66;
        levelGridBottom = GameCanvas.screenHeight - 40 - 47 - 5;
        selectedLevel = 0;

        // count the level buttons that fit into one row
        int rowWidth = levelButtonImage.raw.getWidth() / 3 + 15;
        int columns = 0;
        for (; columns <= 10 && rowWidth + levelButtonImage.raw.getWidth() / 3 <= levelGridRight; rowWidth += levelButtonImage.raw.getWidth() / 3 + 15, columns++) {
        }

        // The loop counts the buttons after the first, hence the + 1. Example: width 240 gives
        // right 174; with 30 px buttons the widths 45, 90 and 135 pass and 180 does not, so 3 + 1
        // = 4 columns.
        if ((levelGridColumns = columns + 1) < 0) {
            levelGridColumns = 0;
        }

        // Repeats drawLevelSelect's wrapping for all 11 levels to learn where the last row ends.
        int rowY = levelGridTop;
        int buttonX = 33;
        levelGridRowGap = 15;

        for (int level = 0; level < 11; ++level) {
            if (buttonX + levelButtonImage.raw.getWidth() / 3 > levelGridRight + 33) {
                buttonX = 33;
                rowY += levelButtonImage.raw.getHeight() + levelGridRowGap;
            }

            buttonX += 15 + levelButtonImage.raw.getWidth() / 3;
        }

        levelGridEndY = rowY + levelButtonImage.raw.getHeight();
        // When the grid would reach into the box above the footer, rows move up to 54 and the row
        // gap shrinks to 8 px.
        if (rowY + levelButtonImage.raw.getHeight() > levelGridBottom) {
            levelGridRowGap = 8;
            levelGridTop = 54;
        }

        return this.levelMapMenu;
    }

    /**
     * The choice values 0, 1 and 2 are stored in option 3, which initDifficulty reads.
     */
    private Widget buildDifficultyMenu() {
        if (this.difficultyMenu == null) {
            this.difficultyMenu = GameCanvas.createMenu();
            // Sits below the explanation box, which paintWidget draws from y 105 and which is up
            // to a third of the screen height tall.
            this.difficultyMenu.originY = 105 + GameCanvas.screenHeight / 3;
            this.easyLabel = GameCanvas.createWidgetItem(110, GameCanvas.messages);
            this.easyLabel.value = 0;
            this.normalLabel = GameCanvas.createWidgetItem(111, GameCanvas.messages);
            this.normalLabel.value = 1;
            this.hardLabel = GameCanvas.createWidgetItem(112, GameCanvas.messages);
            this.hardLabel.value = 2;
        } else {
            this.difficultyMenu.items.removeAllElements();
        }

        // The text box is cleared before the explanation is shown in it.
        TextBox.reset();
        TextBox.showText(GameCanvas.messages[113], GameCanvas.screenWidth - 36, 1, GameCanvas.screenHeight / 3, 20);
        this.difficultyMenu.addItem(this.easyLabel);
        this.difficultyMenu.addItem(this.normalLabel);
        this.difficultyMenu.addItem(this.hardLabel);
        this.difficultyMenu.backItem = this.menuReturnLabel;
        return this.difficultyMenu;
    }

    /**
     * Advances the tutorial clock. A negative tutorialTimer counts up one per tick; at 0 the next
     * step is built and the timer returns to 1, the idle value. Example: the -20 set on a key
     * press moves to the next step 20 ticks later.
     */
    protected final void onMenuTick() {
        if (GameCanvas.currentWidget == this.tutorialMenu) {
            if (tutorialTimer < 0 && ++tutorialTimer == 0) {
                ++tutorialStep;
                buildTutorialMenu();
                tutorialTimer = 1;
            }

            // clockTicks runs only while the tutorial is the current widget.
            ++clockTicks;
        }

    }

    /**
     * Handles keys by the identity of the current widget. Most branches return once they act; keys
     * a branch does not use, and branches that only set state such as back on the results screen,
     * continue to super.handleWidgetKey.
     */
    protected final void handleWidgetKey(Widget widget, int key) {
        if (widget == this.achievementsPanel) {
            // Selection stops at both ends instead of wrapping, and the panel is rebuilt so the
            // percentage and text follow the new entry.
            if (key == 7 || key == 20) {
                ++selectedAchievement;
                if (selectedAchievement > achievementNames.length - 1) {
                    selectedAchievement = achievementNames.length - 1;
                }

                setCurrentWidget(buildAchievementsPanel());
                return;
            }

            if (key == 5 || key == 19) {
                --selectedAchievement;
                if (selectedAchievement < 0) {
                    selectedAchievement = 0;
                }

                setCurrentWidget(buildAchievementsPanel());
                return;
            }
        }

        if (widget == this.tutorialMenu) {
            // Even steps after 9 are interactive: each waits for its key while the timer is 1,
            // starts an animation, and onMenuTick advances when the animation ends. After the
            // switch only keys 15 and 13 continue to the general handling below.
            if (tutorialStep > 9 && tutorialStep % 2 == 0) {
                switch (tutorialStep) {
                    case 10:
                        if (tutorialTimer == 1 && (key == 16 || key == 6)) {
                            // A negative timer starts an animation lasting that many ticks.
                            // drawTutorialScreen uses its magnitude as the frame step.
                            tutorialTimer = -20;
                            bannerAnimator1.playing = true;
                            bannerAnimator1.setAnimation(0);
                            bannerAnimator1.update();
                            bannerAnimator1.x = GameCanvas.screenWidth >> 1;
                            bannerAnimator1.y = GameCanvas.screenHeight - 35;
                            cursorAnimator.setAnimation(1);
                            cursorAnimator.update();
                        }
                        break;
                    case 12:
                        // Slot wraps from 0 to 4 and the slot icon follows it. Here the step only
                        // advances when tutorialTextIndex holds one of the listed values; the
                        // other direction sets it to 32.
                        if (key == 9 || key == 18) {
                            --selectedSlot;
                            if (selectedSlot < 0) {
                                selectedSlot = 4;
                            }

                            GameEngine.buttonIcons[5] = 20 + selectedSlot;
                            if (tutorialTextIndex == 28 || tutorialTextIndex == 32 || tutorialTextIndex == 35 || tutorialTextIndex == 30) {
                                ++tutorialStep;
                                buildTutorialMenu();
                                tutorialTimer = 1;
                            }
                        } else if (key == 3 || key == 17) {
                            ++selectedSlot;
                            if (selectedSlot > 4) {
                                selectedSlot = 0;
                            }

                            GameEngine.buttonIcons[5] = 20 + selectedSlot;
                            // Moving the other way shows text 32, one of the values that lets the
                            // next opposite press finish the step.
                            tutorialTextIndex = 32;
                            TextBox.showTextAt(tutorialTexts[tutorialTextIndex], GameCanvas.screenWidth - 46, 1, 33);
                        }
                        break;
                    case 14:
                        if (tutorialTimer == 1 && (key == 16 || key == 6)) {
                            // The wipe in drawTutorialScreen runs for these five ticks.
                            tutorialTimer = -5;
                            cursorAnimator.setAnimation(1);
                            cursorAnimator.update();
                        }
                        break;
                    case 16:
                        if (tutorialTimer == 1 && (key == 16 || key == 6)) {
                            tutorialTimer = -29;
                            bannerAnimator2.frame = 0;
                            bannerAnimator2.playing = true;
                            bannerAnimator2.setAnimation(2);
                            bannerAnimator2.update();
                            // The banner starts two fifteenths of the width beyond the right edge;
                            // drawTutorialScreen moves it a fifteenth of the width per paint.
                            int step = GameCanvas.screenWidth / 15;
                            bannerAnimator2.x = GameCanvas.screenWidth + step * 2;
                            bannerAnimator2.y = (GameCanvas.screenHeight >> 1) - 60;
                            cursorAnimator.setAnimation(1);
                            cursorAnimator.update();
                        }
                        break;
                    case 18:
                        if (tutorialTimer == 1 && (key == 16 || key == 6)) {
                            // Three animators play together during these 25 ticks.
                            tutorialTimer = -25;
                            bannerAnimator3.playing = true;
                            bannerAnimator3.setAnimation(0);
                            bannerAnimator3.update();
                            bannerAnimator4.playing = true;
                            bannerAnimator4.setAnimation(1);
                            bannerAnimator4.update();
                            bannerAnimator5.playing = true;
                            bannerAnimator5.setAnimation(4);
                            bannerAnimator5.update();
                            cursorAnimator.setAnimation(1);
                            cursorAnimator.update();
                        }
                        break;
                    case 20:
                        if (tutorialTimer == 1 && (key == 16 || key == 6)) {
                            tutorialTimer = -20;
                            cursorAnimator.setAnimation(3);
                            cursorAnimator.update();
                        }
                        break;
                    default:
                        break;
                }

                if (key != 15 && key != 13) {
                    return;
                }
            }

            // Confirm keys on the other steps advance. Past step 21 the tutorial ends in the help
            // menu when it came from help, otherwise in the difficulty menu.
            if (key == 14 || key == 16 || key == 6) {
                ++tutorialStep;
                if (tutorialStep > 21) {
                    if (pendingHelpReturn) {
                        pendingHelpReturn = false;
                        setCurrentWidget(this.helpMenu);
                        return;
                    }

                    setCurrentWidget(buildDifficultyMenu());
                    return;
                }

                buildTutorialMenu();
                tutorialTimer = 1;
                // From step 10 the bottom hint shows the text buildTutorialMenu chose for the
                // step.
                if (tutorialStep > 9) {
                    TextBox.showTextAt(tutorialTexts[tutorialTextIndex], GameCanvas.screenWidth - 46, 1, 33);
                }

                return;
            }

            // These keys only scroll the text box.
            if (key == 9 || key == 18) {
                TextBox.setPending(16);
                return;
            }

            if (key == 3 || key == 17) {
                TextBox.setPending(8);
                return;
            }

            // Back leaves the tutorial to help or to the main menu, with no difficulty choice.
            if (key == 15) {
                if (pendingHelpReturn) {
                    pendingHelpReturn = false;
                    setCurrentWidget(this.helpMenu);
                    return;
                }

                setCurrentWidget(GameCanvas.mainWidget);
                return;
            }
        }

        // Results screen. Scrolling clamps to 0..resultsMaxScroll. Confirm priority: spend waiting
        // points, the map once all levels are cleared, the newest level again, the level chooser,
        // then the map.
        if (widget == this.resultsMenu) {
            // Only the three confirm keys take the else branch; back clears the hint and continues
            // to super, and the scroll keys move within the clamp.
            if (key != 14 && key != 6 && key != 16) {
                if (key == 15) {
                    showHint = false;
                } else {
                    if (key == 9 || key == 18) {
                        ++resultsScrollIndex;
                        if (resultsScrollIndex > resultsMaxScroll) {
                            resultsScrollIndex = resultsMaxScroll;
                        }

                        return;
                    }

                    if (key == 3 || key == 17) {
                        --resultsScrollIndex;
                        if (resultsScrollIndex < 0) {
                            resultsScrollIndex = 0;
                        }

                        return;
                    }
                }
            } else {
                if (hasUpgradePoints) {
                    buildSkillMenu(this.menuReturnLabel);
                    setCurrentWidget(this.skillMenu);
                } else if (currentLevel == 11) {
                    buildLevelMapMenu();
                    setCurrentWidget(this.levelMapMenu);
                } else if (levelPlayMode) {
                    // retryPending gives the intro the main-menu return label and keeps the
                    // intro's back key from detouring to the skill screen.
                    retryPending = true;
                    enterLevel(GameEngine.levelOrder[currentLevel]);
                    // Set after enterLevel; only the loading title reads it, once the intro ends.
                    pendingLevel = currentLevel;
                } else if (levelFromMenu) {
                    levelFromMenu = false;
                    setCurrentWidget(this.levelSelectMenu);
                } else {
                    setCurrentWidget(this.levelMapMenu);
                }

                showHint = false;
            }
        }

        // Each confirm key shows the next dialog line. After the last line the index goes back to
        // 0 and loading starts with the title message 94 followed by pendingLevel + 1; for
        // example, pendingLevel 2 shows 3.
        if (widget == this.levelIntroMenu) {
            if (key == 16 || key == 14 || key == 6) {
                ++dialogLineIndex;
                if (dialogLineIndex < levelDialogLines[GameEngine.levelIndex].length) {
                    TextBox.showText(dialogTexts[levelDialogLines[GameEngine.levelIndex][dialogLineIndex]],
                            GameCanvas.screenWidth - 36, 1, Layout.textHeight, 20);
                }

                if (dialogLineIndex >= levelDialogLines[GameEngine.levelIndex].length) {
                    dialogLineIndex = 0;
                    loadingTitle = (new StringBuffer().append(GameCanvas.messages[94])).append(" ").append(pendingLevel + 1).toString();
                    startLoading();
                }

                return;
            }

            if (key == 9 || key == 18) {
                TextBox.setPending(16);
                return;
            }

            if (key == 3 || key == 17) {
                TextBox.setPending(8);
                return;
            }

            // Back leaves without playing. Unless the level came from the numbered list, it goes
            // to the skill screen when points wait and no retry is pending; to the map when
            // started from the map as a replay or with the map selection on currentLevel; to
            // difficulty on a first game; to the game menu when no retry is pending. Everything
            // else returns to the main menu.
            if (key == 15) {
                dialogLineIndex = 0;
                if (!levelFromMenu) {
                    if (GameEngine.upgradePoints > 0 && !retryPending) {
                        TextBox.reset();
                        TextBox.showTextAt(skillDescriptions[selectedSkill], 196, 0, 20);
                        skillPurchasePending = true;
                        retryPending = false;
                        setCurrentWidget(this.skillMenu);
                        return;
                    }

                    if (inLevelFlow && !levelPlayMode || inLevelFlow && currentLevel == selectedLevel) {
                        setCurrentWidget(this.levelMapMenu);
                        return;
                    }

                    if (fromNewGame) {
                        setCurrentWidget(buildDifficultyMenu());
                        return;
                    }

                    if (!retryPending) {
                        setCurrentWidget(this.gameMenu);
                        return;
                    }
                }

                setCurrentWidget(GameCanvas.mainWidget);
                return;
            }
        }

        // Down moves the selection, at most to 6. When it reaches the row drawSkillScreen left
        // undrawn, skillScrollIndex moves so the list follows.
        if (widget == this.skillMenu) {
            if (key == 9 || key == 18) {
                ++selectedSkill;
                showCostHint = false;
                if (selectedSkill <= 6 && selectedSkill == skillDrawIndex) {
                    skillScrollIndex = selectedSkill - skillVisibleStart;
                }

                if (selectedSkill > 6) {
                    selectedSkill = 6;
                }

                TextBox.showTextAt(skillDescriptions[selectedSkill], 196, 0, 20);
                return;
            }

            // Up from the first visible row scrolls the list back by one before the selection
            // moves.
            if (key == 3 || key == 17) {
                showCostHint = false;
                if (selectedSkill >= 1 && selectedSkill == skillScrollIndex) {
                    --skillScrollIndex;
                }

                --selectedSkill;
                if (selectedSkill < 0) {
                    selectedSkill = 0;
                }

                TextBox.showTextAt(skillDescriptions[selectedSkill], 196, 0, 20);
                return;
            }

            // Buying: below level 3, the cost of the next level is looked up in skillCosts. If
            // playerLevel meets it and a point waits, one point moves into pendingSkillLevels; if
            // playerLevel is too low, the cost hint is shown instead. Example: pending 0,
            // skillCosts[1] 5, playerLevel 4 shows the hint with 5.
            if (key == 16 || key == 6 || key == 7 || key == 20) {
                if (pendingSkillLevels[selectedSkill] != 3) {
                    if (pendingSkillLevels[selectedSkill] + 1 <= GameEngine.skillCosts.length - 1) {
                        skillCostHint = GameEngine.skillCosts[pendingSkillLevels[selectedSkill] + 1];
                    }

                    if (GameEngine.playerLevel >= skillCostHint) {
                        if (GameEngine.upgradePoints > 0) {
                            if (pendingSkillLevels[selectedSkill] != 3) {
                                ++pendingSkillLevels[selectedSkill];
                                --GameEngine.upgradePoints;
                            }
                            return;
                        }
                    } else {
                        showCostHint = true;
                    }
                }

                return;
            }

            // Undo returns one point bought on this visit, never going below the committed level
            // in skillLevels.
            if (key == 5 || key == 19) {
                showCostHint = false;
                if (GameEngine.skillLevels[selectedSkill] != pendingSkillLevels[selectedSkill]) {
                    --pendingSkillLevels[selectedSkill];
                    ++GameEngine.upgradePoints;
                }
                return;
            }

            // Back commits the pending levels and saves. Opened from the map or game menu it
            // returns to the map when a purchase was pending, or to the game menu for a
            // newest-level play without retry; every other case goes to the main menu.
            if (key == 15) {
                for (int i = 0; i < GameEngine.skillLevels.length; ++i) {
                    GameEngine.skillLevels[i] = pendingSkillLevels[i];
                }

                saveSettings(0);
                if (widget.backItem != this.menuReturnLabel) {
                    if (inLevelFlow && skillPurchasePending) {
                        setCurrentWidget(this.levelMapMenu);
                        return;
                    }

                    if (levelPlayMode && !retryPending) {
                        setCurrentWidget(this.gameMenu);
                        return;
                    }
                }

                setCurrentWidget(GameCanvas.mainWidget);
                return;
            }

            // Confirm commits and saves like back, then continues the flow: the map for map
            // replays or once all levels are open, the level waiting behind the purchase, a replay
            // of the newest level, or the numbered list. skillPurchasePending is cleared whichever
            // branch ran.
            if (key == 14) {
                for (int i = 0; i < GameEngine.skillLevels.length; ++i) {
                    GameEngine.skillLevels[i] = pendingSkillLevels[i];
                }

                saveSettings(0);
                if (inLevelFlow && !skillPurchasePending && !levelPlayMode) {
                    buildLevelMapMenu();
                    setCurrentWidget(this.levelMapMenu);
                } else if (allLevelsUnlocked && !skillPurchasePending) {
                    retryPending = false;
                    buildLevelMapMenu();
                    setCurrentWidget(this.levelMapMenu);
                } else if (skillPurchasePending) {
                    if (levelPlayMode) {
                        enterLevel(GameEngine.levelOrder[currentLevel]);
                        pendingLevel = currentLevel;
                    } else {
                        enterLevel(GameEngine.levelOrder[selectedLevel]);
                        pendingLevel = selectedLevel;
                    }
                } else if (levelPlayMode) {
                    retryPending = true;
                    enterLevel(GameEngine.levelOrder[currentLevel]);
                    pendingLevel = currentLevel;
                } else if (levelFromMenu) {
                    levelFromMenu = false;
                    setCurrentWidget(this.levelSelectMenu);
                }

                skillPurchasePending = false;
                return;
            }
        }

        if (widget == this.levelMapMenu) {
            // Left and right wrap over 0..maxLevel, maxLevel being currentLevel capped at 10.
            // Example: currentLevel 3 cycles 0, 1, 2, 3, then 0.
            if (key == 7 || key == 20) {
                byte maxLevel = currentLevel > 10 ? 10 : currentLevel;
                ++selectedLevel;
                if (selectedLevel > maxLevel) {
                    selectedLevel = 0;
                }

                return;
            }

            if (key == 5 || key == 19) {
                byte maxLevel = currentLevel > 10 ? 10 : currentLevel;
                --selectedLevel;
                if (selectedLevel < 0) {
                    selectedLevel = maxLevel;
                }

                return;
            }

            // Up and down jump a whole row, and only when the target level exists.
            if (key == 9 || key == 18) {
                byte maxLevel = currentLevel > 10 ? 10 : currentLevel;
                if (selectedLevel + levelGridColumns <= maxLevel) {
                    selectedLevel += levelGridColumns;
                }

                return;
            }

            if (key == 3 || key == 17) {
                if (selectedLevel - levelGridColumns >= 0) {
                    selectedLevel -= levelGridColumns;
                }

                return;
            }

            if (key == 16 || key == 6 || key == 14) {
                // In demo mode levels from index 2 lead to the buy dialog instead.
                if (GameCanvas.demoMode && selectedLevel >= 2) {
                    setCurrentWidget(createBuyDialog(64, this.menuReturnLabel));
                    return;
                }

                inLevelFlow = true;
                // Choosing currentLevel plays the newest level, so clearing it advances progress
                // in applyLevelResult.
                if (selectedLevel == currentLevel) {
                    levelPlayMode = true;
                } else {
                    levelPlayMode = false;
                }

                // Points that are waiting send the player to the skill screen first; its confirm
                // key then enters the chosen level.
                if (GameEngine.upgradePoints > 0) {
                    skillPurchasePending = true;
                    buildSkillMenu(this.levelMapBackLabel);
                    setCurrentWidget(this.skillMenu);
                    return;
                }

                // levelOrder maps the map position to the index of the level data.
                enterLevel(GameEngine.levelOrder[selectedLevel]);
                pendingLevel = selectedLevel;
                return;
            }
        }

        if (widget == this.endingMenu) {
            if (key == 14 || key == 16 || key == 6) {
                buildResultsMenu();
                setCurrentWidget(this.resultsMenu);
            }
            return;
        }

        super.handleWidgetKey(widget, key);
    }

    /**
     * Touch input. With a message showing in mode 1, the bottom-left strip 40 px high acts as key
     * 14. In modes 0, 1, 4 and 5 touches are otherwise ignored; in state 4 they go to the game
     * engine. Other taps become keys for the current widget, or go to super.
     */
    public final void onPointerPressed(int x, int y) {
        if (GameCanvas.showingMessage && GameCanvas.mode == 1 && y >= GameCanvas.screenHeight - 40 && y < GameCanvas.screenHeight
                && x < GameCanvas.screenWidth / 2) {
            this.handleKey(14);
            return;
        }
        if (GameCanvas.mode != 1 && GameCanvas.mode != 0 && GameCanvas.mode != 5 && GameCanvas.mode != 4) {
            if (GameCanvas.state == 4) {
                GameCanvas.gameEngine.onPointerPressed(x, y);
                return;
            }

            if (GameCanvas.currentWidget == this.achievementsPanel) {
                int dx = x - this.nextArrowX;
                int dy = y - this.nextArrowY;
                // 400 is 20 squared, so taps within 20 px of an arrow centre act as its key.
                if (dx * dx + dy * dy < 400) {
                    this.handleKey(20);
                    return;
                }

                int leftDx = x - this.previousArrowX;
                int leftDy = y - this.previousArrowY;
                if (leftDx * leftDx + leftDy * leftDy < 400) {
                    this.handleKey(19);
                    return;
                }
            } else {
                if (GameCanvas.currentWidget == this.levelMapMenu) {
                    // Column = (x - 33) / (button width + 15) and row = (y - top) / (button height
                    // + gap). Example: 30 px buttons and x 80 give 47 / 45 = column 1; in row 0
                    // with 4 columns that is index 1.
                    if (y <= levelGridEndY && y >= levelGridTop && x <= levelGridTapRight && x >= 33) {
                        x -= 33;
                        int offsetY = y - levelGridTop;
                        int column = x / (15 + levelButtonImage.raw.getWidth() / 3);
                        int row = offsetY / (levelButtonImage.raw.getHeight() + levelGridRowGap);
                        int index = row * levelGridColumns + column;
                        // A tap on the level already selected enters it; the first tap only
                        // selects.
                        if (index >= 0 && index < 11 && selectedLevel == index) {
                            this.handleKey(14);
                        }

                        selectedLevel = index;
                        // Indices at or past currentLevel select the newest reachable level,
                        // capped at 10.
                        if (index >= currentLevel) {
                            selectedLevel = currentLevel > 10 ? 10 : currentLevel;
                        }

                        return;
                    }

                    super.onPointerPressed(x, y);
                    return;
                }

                if (GameCanvas.currentWidget == this.skillMenu) {
                    // Taps outside the list go to super. The bottom edge comes from the last
                    // drawSkillScreen.
                    if (y >= skillBoxBottomY || y < skillScrollTop || x < skillAreaLeft || x > skillAreaRight) {
                        super.onPointerPressed(x, y);
                        return;
                    }

                    int offsetX = x - skillBoxLeftX;
                    int offsetY = y - skillScrollTop;
                    x = offsetX / ((pipImage.raw.getWidth() >> 2) + 3);
                    // The row is the y offset divided by the row pitch (selector height + 2), plus
                    // the scroll index. Example: pitch 32, offset 70 and scroll index 1 select
                    // skill 3.
                    selectedSkill = y = offsetY / (selectorImage.raw.getHeight() + 2) + skillScrollIndex;
                    TextBox.showTextAt(skillDescriptions[selectedSkill], 196, 0, 20);
                    if (y == selectedSkill) {
                        // If the skill is affordable, below 3 and a point waits, the tap buys
                        // through the confirm key. Otherwise it hides the hint and refunds at once
                        // every level bought for that skill on this visit.
                        if (GameEngine.playerLevel >= skillCostHint && GameEngine.upgradePoints > 0 && pendingSkillLevels[selectedSkill] != 3) {
                            if (GameEngine.upgradePoints > 0) {
                                this.handleKey(16);
                                return;
                            }
                        } else {
                            showCostHint = false;
                            skillCostHint = 0;
                            if (GameEngine.skillLevels[selectedSkill] != pendingSkillLevels[selectedSkill]) {
                                int refund = pendingSkillLevels[selectedSkill] - GameEngine.skillLevels[selectedSkill];
                                pendingSkillLevels[selectedSkill] -= refund;
                                GameEngine.upgradePoints += refund;
                                return;
                            }
                        }
                    }
                } else if (GameCanvas.currentWidget == this.tutorialMenu) {
                    // The centre button acts as confirm (key 6), and the two side buttons as keys
                    // 9 and 3.
                    int playDx = x - playButtonX;
                    int playDy = y - playButtonY;
                    int leftDx = x - menuLeftX;
                    int rightDx = x - menuRightX;
                    int menuDy = y - menuY;
                    // 625 is a 25 px radius squared around the touch centres set in
                    // buildTutorialMenu.
                    if (playDx * playDx + playDy * playDy < 625) {
                        this.handleKey(6);
                        return;
                    }

                    if (leftDx * leftDx + menuDy * menuDy < 625) {
                        this.handleKey(9);
                        return;
                    }

                    if (rightDx * rightDx + menuDy * menuDy < 625) {
                        this.handleKey(3);
                        return;
                    }
                }
            }

            super.onPointerPressed(x, y);
        }

    }

    /**
     * Outside the ignored modes, a release in state 4 resets GameEngine; other releases go to
     * super.
     */
    public final void onPointerReleased(int x, int y) {
        if (GameCanvas.mode != 1 && GameCanvas.mode != 0 && GameCanvas.mode != 5 && GameCanvas.mode != 4) {
            if (GameCanvas.state == 4) {
                GameEngine.reset();
            } else {
                super.onPointerReleased(x, y);
            }

        }
    }

    /**
     * Drags in state 4 go to the game engine's release handler; others go to super.
     */
    public final void onPointerDragged(int x, int y) {
        if (GameCanvas.mode != 1 && GameCanvas.mode != 0 && GameCanvas.mode != 5 && GameCanvas.mode != 4) {
            if (GameCanvas.state == 4) {
                GameCanvas.gameEngine.onPointerReleased(x, y);
            } else {
                super.onPointerDragged(x, y);
            }

        }
    }

    /**
     * Handles a picked item. Widget flag bit 2048 marks the language list and bit 4096 an on/off
     * list for option 0; after that, items are matched by identity. The difficulty labels are
     * rewritten to startLevelLabel and handled by that branch. A null item does nothing.
     */
    public final void attachLabel(Label item, Widget widget) {
        if (item == null) {
            return;
        }
        if ((widget.flags & 2048) != 0) {
            // Picking a language saves it, reloads texts, font and title image, then rebuilds the
            // start screen in the new language.
            GameCanvas.selectedLanguage = item.index;
            this.saveSettings(0);
            this.loadLanguage();
            GameCanvas.loadFont();
            loadLocaleResources();
            this.setCurrentWidget(this.createStartMenu());
            return;
        }

        if ((widget.flags & 4096) != 0) {
            // Index above 0 turns option 0 on with its last non-zero value, or 2 when there is
            // none; index 0 turns it off and calls SoundPlayer.pulse.
            boolean enabled = item.index > 0;
            if (enabled) {
                if (GameCanvas.lastOption > 0) {
                    GameCanvas.setOption(0, GameCanvas.lastOption);
                    return;
                }

                GameCanvas.setOption(0, 2);
                return;
            }

            GameCanvas.setOption(0, 0);
            SoundPlayer.pulse();
            return;
        }

        // Restart needs some progress first; the confirmation dialog then returns to the game menu
        // if declined.
        if (item == this.restartGameLabel) {
            if (currentLevel > 0) {
                levelPlayMode = true;
                this.setCurrentWidget(this.createDialog(this.restartConfirmLabel, this.gameMenu, GameCanvas.messages[98]));
            }

            return;
        }
        // Wipes progress, keeps the tutorial question from showing again, saves, rebuilds the main
        // menu so it shows New Game, and goes straight to difficulty.
        if (item == this.restartConfirmLabel) {
            levelPlayMode = true;
            inLevelFlow = false;
            retryPending = false;
            resetProgress();
            needsIntro = false;
            this.saveSettings(0);
            GameCanvas.mainWidget = this.buildMainMenu();
            this.setCurrentWidget(this.buildDifficultyMenu());
            return;
        }

        // The tutorial question is cleared and saved before the panel shows, so it appears at most
        // once.
        if (item == this.newGameLabel) {
            if (needsIntro) {
                needsIntro = false;
                this.saveSettings(0);
                this.introPanel = this.createPanel(GameCanvas.messages[107], this.introYesLabel, this.introNoLabel);
                this.introPanel.flags |= 512;
                this.setCurrentWidget(this.introPanel);
                return;
            }

            this.setCurrentWidget(this.buildDifficultyMenu());
            return;
        }

        // Continue opens the game menu, rebuilt so it reflects allLevelsUnlocked.
        if (item == this.continueLabel) {
            this.setCurrentWidget(this.buildGameMenu());
            return;
        }

        // The tutorial always starts at step 0 from here.
        if (item == this.introYesLabel) {
            tutorialStep = 0;
            this.setCurrentWidget(this.buildTutorialMenu());
            return;
        }
        if (item == this.introNoLabel) {
            this.setCurrentWidget(this.buildDifficultyMenu());
            return;
        }

        // Each difficulty stores its value in option 3, then continues as startLevelLabel.
        if (item == this.easyLabel) {
            GameCanvas.setOption(3, this.easyLabel.value);
            item = this.startLevelLabel;
        }

        if (item == this.normalLabel) {
            GameCanvas.setOption(3, this.normalLabel.value);
            item = this.startLevelLabel;
        }

        if (item == this.hardLabel) {
            GameCanvas.setOption(3, this.hardLabel.value);
            item = this.startLevelLabel;
        }

        // Starts the first level only on a fresh game; with progress the pick does nothing.
        if (item == this.startLevelLabel) {
            if (currentLevel == 0) {
                levelPlayMode = true;
                inLevelFlow = false;
                retryPending = false;
                fromNewGame = true;
                enterLevel(GameEngine.levelOrder[currentLevel]);
                pendingLevel = currentLevel;
            }

            return;
        }
        // Plays the newest level. Points that are waiting route through the skill screen first,
        // with playerLevel refreshed from experience for the cost checks.
        if (item == this.playNextLabel) {
            if (GameCanvas.demoMode && currentLevel >= 2) {
                this.setCurrentWidget(createBuyDialog(64, this.menuReturnLabel));
                return;
            }

            inLevelFlow = false;
            levelPlayMode = true;
            retryPending = false;
            if (GameEngine.upgradePoints > 0) {
                skillPurchasePending = true;
                GameEngine.playerLevel = GameLogic.levelForExperience(GameEngine.experience);
                buildSkillMenu(this.gameMenuBackLabel);
                this.setCurrentWidget(this.skillMenu);
                return;
            }

            enterLevel(GameEngine.levelOrder[currentLevel]);
            pendingLevel = currentLevel;
            return;
        }
        // playerLevel is refreshed before the map opens.
        if (item == this.levelMapLabel) {
            retryPending = false;
            GameEngine.playerLevel = GameLogic.levelForExperience(GameEngine.experience);
            this.buildLevelMapMenu();
            this.setCurrentWidget(this.levelMapMenu);
            return;
        }

        // The numbered list holds level indices 0 to 11 and is built once. Picking an entry enters
        // that data index directly, with no levelOrder mapping.
        if (item == this.chooseLevelLabel) {
            levelPlayMode = false;
            retryPending = false;
            if (this.levelSelectMenu == null) {
                this.levelSelectMenu = GameCanvas.createMenu();

                for (int i = 0; i < 12; ++i) {
                    this.levelSelectMenu.addItem(GameCanvas.createTextLabel(i, (new StringBuffer().append("LEVEL ")).append(i).toString()));
                }

                this.levelSelectMenu.backItem = this.backLabel;
            }

            this.setCurrentWidget(this.levelSelectMenu);
            return;
        }

        // Any entry other than back enters its index and sets levelFromMenu, so the results and
        // skill screens return here.
        if (widget == this.levelSelectMenu) {
            if (item == this.levelSelectMenu.backItem) {
                return;
            }

            levelFromMenu = true;
            this.enterLevel(item.index);
            pendingLevel = item.index;
            return;
        }

        // Retry enters the level that just ended again.
        if (item == this.retryLabel) {
            this.enterLevel(GameEngine.levelIndex);
            return;
        }

        // The labels are loaded from the options before the menu shows, which also clears
        // settingsChanged.
        if (item == this.settingsLabel) {
            this.syncMenuValues();
            this.setCurrentWidget(this.settingsMenu);
            return;
        }

        // Each option change writes its option at once and marks the settings for saving on back.
        if (item == this.soundOption) {
            GameCanvas.setOption(0, item.value);
            this.settingsChanged = true;
            return;
        }

        if (item == null) {
            GameCanvas.setOption(1, item.value);
            this.settingsChanged = true;
            return;
        }

        if (item == this.effectsOption) {
            GameCanvas.setOption(2, item.value);
            this.settingsChanged = true;
            return;
        }

        if (item == this.difficultyOption) {
            GameCanvas.setOption(3, item.value);
            this.settingsChanged = true;
        }

        // A language change reloads texts, font and title image straight away; it is saved when
        // the menu is left.
        if (item == this.languageOption) {
            GameCanvas.selectedLanguage = this.languageOption.value;
            this.loadLanguage();
            GameCanvas.loadFont();
            this.settingsChanged = true;
            loadLocaleResources();
            return;
        }

        // Reset goes through a confirmation dialog that returns to the settings menu if declined.
        if (item == this.resetProgressLabel) {
            this.setCurrentWidget(this.createDialog(this.resetConfirmLabel, this.settingsMenu, GameCanvas.messages[86]));
            return;
        }

        if (item == this.resetConfirmLabel) {
            resetProgress();
            needsIntro = false;
            this.saveSettings(0);
            GameCanvas.mainWidget = this.buildMainMenu();
            this.setCurrentWidget(GameCanvas.mainWidget);
            return;
        }

        // Saves only when something changed, then returns to the main menu in phase 0 and to the
        // pause menu otherwise.
        if (item == this.settingsBackLabel) {
            if (this.settingsChanged) {
                this.saveSettings(0);
            }

            if (GameEngine.phase == 0) {
                this.setCurrentWidget(GameCanvas.mainWidget);
                return;
            }

            this.setCurrentWidget(GameCanvas.gameWidget);
            return;
        }

        // Help opened from the main menu gets the main-menu back label.
        if (item == this.helpLabel) {
            this.setCurrentWidget(this.buildHelpMenu(this.backLabel));
            return;
        }

        // The story and rules items skip this block and open the info page at the end.
        if (item != this.helpStoryLabel && item != this.helpRulesLabel) {
            if (item == this.helpControlsLabel) {
                this.setCurrentWidget(this.buildControlsMenu(this.helpBackLabel));
                return;
            }

            if (item == this.helpAbilitiesLabel) {
                this.setCurrentWidget(this.buildAbilitiesMenu(this.helpBackLabel, abilityIconIds));
                return;
            }

            if (item == this.helpTutorialLabel) {
                tutorialStep = 0;
                pendingHelpReturn = true;
                this.setCurrentWidget(this.buildTutorialMenu());
                return;
            }

            // With a licence link, an about submenu offers the link and the text; without one, the
            // about screen opens directly.
            if (item == this.aboutLabel) {
                if (GameCanvas.licenceUrl != null) {
                    if (this.aboutMenu == null) {
                        this.aboutMenu = GameCanvas.createMenu();
                        this.aboutLinkLabel = GameCanvas.createWidgetItem(119, GameCanvas.messages);
                        this.aboutTextLabel = GameCanvas.createWidgetItem(120, GameCanvas.messages);
                        this.aboutMenu.addItem(this.aboutLinkLabel);
                        this.aboutMenu.addItem(this.aboutTextLabel);
                        this.aboutMenu.backItem = this.backLabel;
                    }

                    this.setCurrentWidget(this.aboutMenu);
                    return;
                }

                this.setCurrentWidget(this.createAboutScreen(this.backLabel));
                return;
            }

            if (item == this.aboutTextLabel) {
                this.aboutBackLabel = GameCanvas.createBackLabel(4, this.aboutMenu);
                this.setCurrentWidget(this.createAboutScreen(this.aboutBackLabel));
            }

            // The link dialog gets a back label returning to the about submenu.
            if (item == this.aboutLinkLabel) {
                this.aboutBackLabel = GameCanvas.createBackLabel(9, this.aboutMenu);
                GameCanvas.dialogWidget = showDialog(GameCanvas.licenceUrl, GameCanvas.messages[121], this.aboutBackLabel);
                this.setCurrentWidget(GameCanvas.dialogWidget);
            }

            if (item == this.achievementsLabel) {
                selectedAchievement = 0;
                this.setCurrentWidget(this.buildAchievementsPanel());
                return;
            }

            if (item == this.exitMenuLabel) {
                this.setCurrentWidget(this.createExitDialog());
                return;
            }

            // In demo mode exit shows one more buy dialog, flagged 131072 so that following its
            // link also exits.
            if (item == this.exitConfirmLabel) {
                if (GameCanvas.demoMode) {
                    (GameCanvas.dialogWidget = createBuyDialog(62, this.exitLabel)).flags = 131072;
                    this.setCurrentWidget(GameCanvas.dialogWidget);
                    return;
                }

                Platform.exit();
                return;
            }

            if (item == this.exitLabel) {
                Platform.exit();
                return;
            }

            if (item == this.resumeLabel) {
                this.resumeGame();
                return;
            }

            // A level in phase 3 is paused before loading restarts it.
            if (item == this.restartLevelLabel) {
                if (GameEngine.phase == 3) {
                    GameCanvas.gameEngine.pause();
                }

                this.startLoading();
                return;
            }

            // Shows the current level's last dialog line on a text page that returns to the pause
            // menu.
            if (item == this.storyLabel) {
                this.storyWidget = GameCanvas.createPage();
                this.storyWidget.flags = 512;
                this.storyWidget.addText(dialogTexts[levelDialogLines[GameEngine.levelIndex][levelDialogLines[GameEngine.levelIndex].length - 1]]);
                this.storyWidget.backItem = this.pauseBackLabel;
                this.setCurrentWidget(this.storyWidget);
                return;
            }

            if (item == this.pauseSettingsLabel) {
                this.syncMenuValues();
                this.setCurrentWidget(this.ingameSettingsMenu);
                return;
            }

            if (item == this.pauseHelpLabel) {
                this.setCurrentWidget(this.buildHelpMenu(this.pauseBackLabel));
                return;
            }

            if (item == this.quitLabel) {
                // Cached and rebuilt on a language change, like the exit dialog.
                if (this.quitDialog == null || this.quitDialog.tag != GameCanvas.selectedLanguage) {
                    this.quitConfirmLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
                    this.quitDialog = this.createDialog(this.quitConfirmLabel, GameCanvas.gameWidget, GameCanvas.messages[32]);
                    this.quitDialog.tag = GameCanvas.selectedLanguage;
                }

                this.setCurrentWidget(this.quitDialog);
                return;
            }

            // Screen 4 makes showLevelEnd return to the main menu after leaving the level.
            if (item == this.quitConfirmLabel) {
                GameEngine.screen = 4;
                GameCanvas.leaveLevel();
                return;
            }

            if (item == this.pauseBackLabel) {
                this.setCurrentWidget(GameCanvas.gameWidget);
                return;
            }

            if (item == this.portalLabel) {
                this.showDialog(GameCanvas.portalUrl, GameCanvas.messages[22], this.linkBackLabel);
                this.setCurrentWidget(GameCanvas.dialogWidget);
                return;
            }

            if (item == this.partnerLabel) {
                this.showDialog(GameCanvas.partnerUrl, GameCanvas.messages[115], this.linkBackLabel);
                this.setCurrentWidget(GameCanvas.dialogWidget);
                return;
            }

            // The link label opens GameCanvas.dialogTitle; dialogs flagged 131072 exit afterwards,
            // others return to the main menu.
            if (item == GameCanvas.defaultLabel) {
                Platform.openUrl(GameCanvas.dialogTitle);
                if ((GameCanvas.currentWidget.flags & 131072) != 0) {
                    Platform.exit();
                    return;
                }

                this.setCurrentWidget(GameCanvas.mainWidget);
            }

            return;
        }

        // Reached only by the story and rules items.
        this.setCurrentWidget(this.buildInfoMenu(this.helpBackLabel));
    }

    /**
     * Option 3 picks the spawn interval and the catcher and fall scales: 1 gives 15/120/90, 2
     * gives 10/100/100, and anything else 40/150/60.
     */
    public static void initDifficulty() {
        switch (GameCanvas.getOption(3)) {
            case 1:
                spawnInterval = 15;
                catcherScale = 120;
                fallScale = 90;
                return;
            case 2:
                spawnInterval = 10;
                catcherScale = 100;
                fallScale = 100;
                return;
            default:
                spawnInterval = 40;
                catcherScale = 150;
                fallScale = 60;
                return;
        }

    }

    /**
     * Clears any pending key, then sizes the widget to whole items: item height plus margin is
     * summed until the total passes scrollReset. If that total is more than the current height,
     * the last item is dropped. Example: four 20 px items with scrollReset 50 sum to 60 after
     * three; with height 55 the third is dropped and the height becomes 40.
     */
    public final void setCurrentWidget(Widget widget) {
        GameCanvas.pendingKey = 0;
        if (widget != null) {
            int index = 0;
            int size = widget.items.size();
            int total;

            // sum whole item heights until the maximum height is passed
            for (total = 0; index < size && total <= widget.scrollReset; index++) {
                Label item = (Label) widget.items.elementAt(index);
                total += item.height() + item.margin;
            }

            // The size check keeps the removal from reading before the first item.
            if (total > widget.height && index > 0 && size > 0) {
                --index;
                Label last = (Label) widget.items.elementAt(index);
                total -= last.height() + last.margin;
            }

            menuScrollOffset = total;
            widget.height = menuScrollOffset;
            widget.layout();
        }

        super.setCurrentWidget(widget);
    }

    /**
     * Loads the option labels from the current options and marks the settings as unchanged.
     */
    private void syncMenuValues() {
        this.soundOption.value = GameCanvas.getOption(0);
        this.difficultyOption.value = GameCanvas.getOption(3);
        this.effectsOption.value = GameCanvas.getOption(2);
        if (this.languageOption != null) {
            this.languageOption.value = GameCanvas.selectedLanguage;
        }

        this.settingsChanged = false;
    }

    /**
     * Prepares the intro of a level: loads its texture if different, sets its colours, shows the
     * current dialog line, picks the back item, records GameEngine.levelIndex and shows the intro.
     */
    private void enterLevel(int levelIndex) {
        if (this.levelIntroMenu == null) {
            this.levelIntroMenu = new Widget(GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.levelIntroMenu.flags = 8;
            this.levelIntroMenu.flags |= 128;
            this.levelIntroMenu.spacing = 13;
            this.levelIntroMenu.anchor = 20;
            this.levelIntroFooter = GameCanvas.createWidgetItem(28, GameCanvas.messages);
        } else {
            this.levelIntroMenu.items.removeAllElements();
        }

        // The texture is reloaded only when this level's texture id differs from the one held.
        if (loadedTextureIndex != levelBackgroundIds[levelIndex]) {
            loadedTextureIndex = levelBackgroundIds[levelIndex];
            levelBackgroundImage = null;
            levelBackgroundImage = loadTextureImage(loadedTextureIndex);
        }

        // The top half of the backdrop uses colour A and the bottom half colour B, through
        // drawLevelBackground.
        GameEngine.bgColorA = GameEngine.bgColorB = GameEngine.levelColorA[levelIndex];
        GameEngine.bgColorC = GameEngine.levelColorB[levelIndex];
        TextBox.reset();
        TextBox.showText(dialogTexts[levelDialogLines[levelIndex][dialogLineIndex]], GameCanvas.screenWidth - 36, 1,
                Layout.textHeight, 20);
        // Retries get the main-menu return label. Starts outside the map flow get the game-menu
        // back label, unless a newest-level play has points waiting. Map starts get backLabel.
        if (retryPending) {
            this.levelIntroMenu.backItem = this.menuReturnLabel;
        } else if (!inLevelFlow && (!levelPlayMode || GameEngine.upgradePoints <= 0)) {
            this.levelIntroMenu.backItem = this.gameMenuBackLabel;
        } else {
            this.levelIntroMenu.backItem = this.backLabel;
        }

        this.levelIntroMenu.footerLabel = this.levelIntroFooter;
        // Set before the widget shows, because painting the intro reads levelIndex.
        GameEngine.levelIndex = levelIndex;
        this.setCurrentWidget(this.levelIntroMenu);
    }

    protected final void onAttach(Widget widget, Label item, int offset) {
        GameGraphics graphics = Platform.getGraphics();
        // Focus counts only when the widget has flag bit 32. Entries in a language list are
        // skipped on frames where bit 2 of frameCounter is clear, so the focused one shows for 4
        // frames and hides for 4.
        boolean focused = (widget.flags & 32) != 0 && widget.focusedItem == item;
        if ((widget.flags & 2048) != 0) {
            // the focused language entry blinks
            if (focused && (frameCounter & 4L) == 0L) {
                return;
            }

            item.draw(graphics, offset);
            return;
        }

        item.draw(graphics, offset);
    }

    /**
     * Draws the previous and next arrows at the bottom centre. The upper half of images[43] is
     * previous, drawn 15 px left of centre, and the lower half is next, 15 px right of centre. The
     * arrow positions are recorded on each call that draws.
     */
    public final void drawOverlayBars(boolean next, boolean previous, boolean left, boolean right) {
        if (!next && !previous && !left && !right) {
            return;
        }
        GameImage arrowImg = GameCanvas.images[43];
        int arrowW = arrowImg.raw.getWidth();
        int arrowH = arrowImg.raw.getHeight() / 2;
        int centerX = GameCanvas.screenWidth / 2;
        // One pixel above the bottom edge, leaving room for one half-height frame.
        int barY = GameCanvas.screenHeight - arrowH - 1;
        leftArrowX = centerX - (arrowImg.raw.getWidth() >> 1) - 15;
        rightArrowX = centerX + (arrowImg.raw.getWidth() >> 1) + 15;
        arrowY = barY + (arrowImg.raw.getHeight() >> 2);
        if (previous) {
            Serializer.drawTile(arrowImg, 0, 0, arrowW, arrowH, centerX - 15, barY, 24);
        }

        if (next) {
            Serializer.drawTile(arrowImg, 0, arrowH, arrowW, arrowH, centerX + 15, barY, 20);
        }

    }

    /**
     * Clears to black, then draws the centred menu backdrop and, unless the widget has flag bit
     * 128, the language title near the top. Without a backdrop it draws the level background
     * instead.
     */
    private static void drawBackground(GameGraphics g, Widget current) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            if (localeTitleImage != null && (current.flags & 128) == 0) {
                g.drawImage(localeTitleImage, GameCanvas.screenWidth >> 1, 15, 17);
            }
        } else {
            drawLevelBackground(g);
        }

    }

    /**
     * Paints the screen shown before a game resumes: backdrop, message 23 and frame 2 of the
     * five-frame sheet images[1] in the bottom-right corner.
     */
    protected final void paintResumeScreen() {
        GameGraphics g = Platform.getGraphics();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(g, GameCanvas.currentWidget);
        TextWrapper.drawText(2, GameCanvas.messages[23], GameCanvas.screenWidth / 2, 110, 17);
        Serializer.drawFrame(GameCanvas.images[1], GameCanvas.screenWidth - GameCanvas.getImageWidth(1) / 5,
                GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 2, 0);
    }

    /**
     * Paints the background, then the extras of specific widgets, then the items through super.
     * frameCounter advances once per call, including calls for widgets with no extras.
     */
    protected final void paintWidget(Widget widget) {
        if (widget == null) {
            return;
        }
        frameCounter += 1L;
        GameGraphics g = Platform.getGraphics();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(g, widget);
        // The ending page covers the backdrop with black and its own centred image.
        if (widget == this.endingMenu) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(endingBackground, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        }

        // Widgets with flag bit 512 get a panel sized from currentWidget. With anchor bit 1,
        // centerX is the middle, so the panel starts half a width to its left.
        if ((widget.flags & 512) != 0) {
            GameImage panel = GameCanvas.images[5];
            int panelWidth = GameCanvas.currentWidget.width;
            int panelX = GameCanvas.currentWidget.centerX;
            if ((widget.anchor & 1) != 0) {
                panelX -= panelWidth >> 1;
            }

            TextBox.drawPanel(g, panelX, GameCanvas.currentWidget.originY, panelWidth, GameCanvas.currentWidget.height, panel);
        }

        // Title box, then the description at the text origin, the progress bar or completion icon,
        // and arrows at both sides except at the list ends.
        if (widget == this.achievementsPanel) {
            int iconY = 60 + 3 * TextWrapper.lineHeight(4) + 22;
            int arrowTop = iconY + (progressBarImage.raw.getHeight() >> 1) - (arrowImage.raw.getHeight() >> 1);
            int centerX = GameCanvas.screenWidth >> 1;
            TextBox.drawBox(g, centerX - 110, 15, 220, 31, GameCanvas.images[5]);
            TextWrapper.drawText(2, GameCanvas.messages[29], centerX, 30 - (TextWrapper.lineHeight(2) >> 1) - 1, 17);
            TextBox.setOrigin(centerX, 60 - (TextWrapper.lineHeight(4) >> 1));
            switch (selectedAchievement) {
                case 0:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon0, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 1:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon1, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 2:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon2, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 3:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon3, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 4:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon4, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 5:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon5, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                // Entry 6 has no percentage: its icon shows from currentLevel 4, otherwise an
                // empty bar.
                case 6:
                    if (currentLevel >= 4) {
                        g.drawImage(achievementIcon6, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    break;
                case 7:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon7, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 8:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon8, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    // With currentLevel 0 these three entries show a fixed 0%.
                    if (currentLevel > 0) {
                        TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                                iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                        break;
                    }
                    TextWrapper.drawText(1, "0%", centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 9:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon9, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    if (currentLevel > 0) {
                        TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                                iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                        break;
                    }
                    TextWrapper.drawText(1, "0%", centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 10:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon10, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    if (currentLevel > 0) {
                        TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                                iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                        break;
                    }
                    TextWrapper.drawText(1, "0%", centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 11:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon11, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 12:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon12, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                case 13:
                    if (achievementPercent == 100) {
                        g.drawImage(achievementIcon13, centerX, iconY, 17);
                        break;
                    }
                    g.drawImage(progressBarImage, centerX, iconY, 17);
                    TextWrapper.drawText(1, (new StringBuffer()).append(achievementPercent).append("%").toString(), centerX - 8,
                            iconY + (progressBarImage.raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 17);
                    break;
                default:
                    break;
            }

            // Arrows disappear at the list ends, matching the clamps in handleWidgetKey.
            if (selectedAchievement != 0) {
                Serializer.drawFrame(arrowImage, 12, arrowTop, 2, 1, 0, 0);
            }

            if (selectedAchievement != achievementNames.length - 1) {
                int rightArrow = GameCanvas.screenWidth - 12 - (arrowImage.raw.getWidth() >> 1);
                Serializer.drawFrame(arrowImage, rightArrow, arrowTop, 2, 1, 1, 0);
            }

            // Arrows at the bottom show when the description can scroll up or down.
            if (TextBox.scrollable) {
                if (TextBox.firstLine != 0) {
                    this.drawOverlayBars(false, true, false, false);
                }

                if (!TextBox.atEnd) {
                    this.drawOverlayBars(true, false, false, false);
                }
            }
        }

        if (widget == this.resultsMenu) {
            this.drawResultsScreen(g);
        }

        if (widget == this.skillMenu) {
            this.drawSkillScreen(g);
        }

        // Level intro: the heading from levelTextLines for the current page, above the dialog text
        // box.
        if (widget == this.levelIntroMenu) {
            drawLevelBackground(g);
            int centerX = GameCanvas.screenWidth >> 1;
            if (levelTextLines != null) {
                TextWrapper.drawText(2, dialogTexts[levelTextLines[GameEngine.levelIndex][dialogLineIndex]], centerX, 36, 17);
            }

            // Arrows appear only when the dialog text is longer than the box.
            TextBox.drawTextBox(g, 18, 65, panelImage);
            if (TextBox.scrollable) {
                if (TextBox.firstLine != 0) {
                    this.drawOverlayBars(false, true, false, false);
                }

                if (!TextBox.atEnd) {
                    this.drawOverlayBars(true, false, false, false);
                }
            }
        }

        if (widget == this.levelMapMenu) {
            drawLevelSelect(g);
        }

        // Controls page: a reference HUD with numbered callouts 1 to 11, matching the eleven lines
        // buildControlsMenu lists. Tutorial steps 0 to 8 draw the same callouts.
        if (widget == this.controlsMenu) {
            int leftWidth = GameCanvas.images[3].raw.getWidth();
            int rightEdge = GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth();
            GameEngine.drawHud(110, 80, rightPanelX - 85, g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameEngine.drawTopBar(g, leftWidth);
            TextWrapper.drawText(0, "2/5", GameCanvas.images[3].raw.getWidth() + 2 + 23, 15, 20);
            g.drawImage(GameCanvas.images[20], rightEdge - 31, 10, 20);
            g.setColor(16777215);
            g.drawRect(rightEdge - 31, 10, 29, 29);
            g.setColor(16777215);
            g.drawLine(3, GameCanvas.images[3].raw.getHeight() >> 1, 35, GameCanvas.images[3].raw.getHeight() >> 1);
            TextWrapper.drawInt(1, 1, 40, (GameCanvas.images[3].raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 20);
            g.drawLine(GameCanvas.screenWidth - 3, GameCanvas.images[3].raw.getHeight() >> 1, GameCanvas.screenWidth - 3 - 32,
                    GameCanvas.images[3].raw.getHeight() >> 1);
            TextWrapper.drawInt(1, 2, GameCanvas.screenWidth - 3 - 32 - 12,
                    (GameCanvas.images[3].raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 20);
            g.drawLine(GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth() - 27, 39,
                    GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth() - 27 - 32, 39);
            TextWrapper.drawInt(1, 3, GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth() - 27 - 32 - 12, 39 - (TextWrapper.lineHeight(1) >> 1), 20);
            g.drawLine(rightPanelX - 85, 5, rightPanelX - 85, 18);
            TextWrapper.drawInt(1, 4, rightPanelX - 85 - (TextWrapper.textWidth(1, "4") >> 1), 20, 20);
            g.drawLine(GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() - 4,
                    GameCanvas.images[40].raw.getHeight() + 8, GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() + 11,
                    GameCanvas.images[40].raw.getHeight() + 8);
            TextWrapper.drawInt(1, 5, GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() + 11 + 5,
                    GameCanvas.images[40].raw.getHeight() + 8 - (TextWrapper.lineHeight(1) >> 1), 20);
            // Button labels sit 145 px above the bottom; each line runs from 40 px above a button
            // anchor to its label.
            int labelY = GameCanvas.screenHeight - 130 - 15;
            GameEngine.drawFooter(g, 40);
            g.setColor(16777215);
            g.fillRect(0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, 2);
            g.setColor(16777215);
            g.drawLine(GameEngine.buttonPositions[1][0], GameEngine.buttonPositions[1][1] - 40, GameEngine.buttonPositions[1][0] - 8, labelY);
            TextWrapper.drawInt(1, 6, GameEngine.buttonPositions[1][0] - 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[3][0], GameEngine.buttonPositions[3][1] - 40, GameEngine.buttonPositions[3][0] + 8, labelY);
            TextWrapper.drawInt(1, 7, GameEngine.buttonPositions[3][0] + 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[0][0], GameEngine.buttonPositions[0][1] - 40, GameEngine.buttonPositions[0][0] - 12, labelY);
            TextWrapper.drawInt(1, 8, GameEngine.buttonPositions[0][0] - 12, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[5][0], GameEngine.buttonPositions[5][1] - 40, GameEngine.buttonPositions[5][0] + 12, labelY);
            TextWrapper.drawInt(1, 9, GameEngine.buttonPositions[5][0] + 12, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[2][0], GameEngine.buttonPositions[2][1] - 40, GameEngine.buttonPositions[2][0] + 8, labelY);
            TextWrapper.drawInt(1, 11, GameEngine.buttonPositions[2][0] + 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[4][0], GameEngine.buttonPositions[4][1] - 40, GameEngine.buttonPositions[4][0] - 8, labelY);
            TextWrapper.drawInt(1, 10, GameEngine.buttonPositions[4][0] - 8, labelY, 33);
        }

        if (widget == this.tutorialMenu) {
            this.drawTutorialScreen(g);
        }

        // The difficulty explanation box is drawn at y 105, above the menu's origin.
        if (widget == this.difficultyMenu) {
            TextBox.drawTextBox(g, 18, 105, GameCanvas.images[5]);
        }

        super.paintWidget(widget);
    }

    /**
     * Fills the top half with bgColorA and the bottom half with bgColorC, then centres the level
     * texture over them if one is loaded.
     */
    private static void drawLevelBackground(GameGraphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(GameEngine.bgColorA);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
        g.setColor(GameEngine.bgColorC);
        g.fillRect(0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (levelBackgroundImage != null) {
            g.drawImage(levelBackgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        }

    }

    /**
     * Paints the mock game screen the tutorial describes: texture and preview strip, top bar, side
     * bars, slot box, footer and buttons. Steps 0 to 8 blink the part being described and draw
     * numbered callouts; even steps from 10 run the animations started in handleWidgetKey.
     */
    private void drawTutorialScreen(GameGraphics g) {
        // highlighted elements blink for half of every ten frames
        boolean blink = frameCounter % 10L == 0L
                || frameCounter % 10L == 1L
                || frameCounter % 10L == 2L
                || frameCounter % 10L == 3L
                || frameCounter % 10L == 4L;

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The texture is centred in the area above the 130 px preview strip.
        g.drawImage(levelBackgroundImage, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - 130) >> 1, 3);
        g.drawImage(levelPreviewImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 130, 33);

        int leftWidth = GameCanvas.images[3].raw.getWidth();
        int rightEdge = GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth();

        // Even steps from 10 are the interactive ones; the rest show the text box.
        if (tutorialStep >= 9 && tutorialStep % 2 == 0) {
            // While waiting for the key, the text origin is set on three of every four ticks;
            // during an animation the line tutorialTexts[22] shows near the bottom-left corner
            // instead.
            if (tutorialTimer == 1) {
                if ((clockTicks & 3) != 0) {
                    TextBox.setOrigin(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60);
                }
            } else {
                TextWrapper.drawText(1, tutorialTexts[22], 10, GameCanvas.screenHeight - 10, 36);
            }

            switch (tutorialStep) {
                case 10:
                    g.drawImage(titleImage, GameCanvas.screenWidth >> 1, 15, 17);
                    if (tutorialTimer < 0) {
                        bannerAnimator1.setPosition(0, 0);
                        bannerAnimator1.update();
                        // The banner eases toward y 25 by a quarter of the remaining distance per
                        // paint. Example: y 105 moves to 85, then 70.
                        int distance = bannerAnimator1.y - 25;
                        bannerAnimator1.y -= distance / 4;
                    }
                    break;
                case 14:
                    if (tutorialTimer < 0) {
                        int startX = (GameCanvas.screenWidth >> 1) - 30;
                        int startY = GameCanvas.screenHeight - 110 - 130;
                        int endX = GameCanvas.screenWidth >> 1;
                        int endY = GameCanvas.screenHeight - 35 - 130;
                        // The path from the start point to the centre is split into six steps, and
                        // -tutorialTimer picks the segment drawn. Example: timer -5 draws from
                        // step 5 to step 6.
                        int stepX = (endX - startX) / 6;
                        int stepY = (endY - startY) / 6;
                        int step = -tutorialTimer;
                        int wipeX = startX + step * stepX;
                        int wipeY = startY + step * stepY;
                        ShapeDrawer.drawWipe(g, wipeX, wipeY, wipeX + stepX, wipeY + stepY, step, step + 1);
                    }
                    break;
                case 16:
                    if (tutorialTimer < 0) {
                        // By ticks left: 29 to 17 move left, 16 to 12 move right, below 12 left
                        // again; the animation switches at 19 and 14.
                        int step = -tutorialTimer;
                        int stepX = GameCanvas.screenWidth / 15;
                        if (step >= 17) {
                            bannerAnimator2.x -= stepX;
                            if (step == 19) {
                                bannerAnimator2.setAnimation(1);
                                bannerAnimator2.update();
                            }
                        } else if (step >= 12) {
                            bannerAnimator2.x += stepX;
                            if (step == 14) {
                                bannerAnimator2.setAnimation(2);
                                bannerAnimator2.update();
                            }
                        } else {
                            bannerAnimator2.x -= stepX;
                        }

                        bannerAnimator2.setPosition(0, 0);
                        bannerAnimator2.update();
                    }
                    break;
                case 18:
                    g.drawImage(titleImage, GameCanvas.screenWidth >> 1, 15, 17);
                    if (tutorialTimer < 0) {
                        bannerAnimator3.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 35 - 130);
                        bannerAnimator3.update();
                        bannerAnimator4.setPosition(GameCanvas.screenWidth >> 1, 25);
                        bannerAnimator4.update();
                        bannerAnimator5.setPosition((GameCanvas.screenWidth >> 1) - 30, GameCanvas.screenHeight - 130 - 110);
                        bannerAnimator5.update();
                    }
                    break;
                default:
                    break;
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The cursor stays on the centre button during the interactive steps.
            cursorAnimator.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 35 - 130);
        } else {
            // Text steps show the tutorial text box with scroll arrows, and frame 1 of images[1]
            // in the bottom-left corner.
            TextBox.drawTextBox(g, 30, 114, GameCanvas.images[5]);
            if (TextBox.scrollable) {
                if (TextBox.firstLine != 0) {
                    this.drawOverlayBars(false, true, false, false);
                }

                if (!TextBox.atEnd) {
                    this.drawOverlayBars(true, false, false, false);
                }
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Serializer.drawFrame(GameCanvas.images[1], 0, GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 1, 0);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Frame 2 of the same sheet is drawn in the bottom-right corner on every step.
        Serializer.drawFrame(GameCanvas.images[1], GameCanvas.screenWidth - GameCanvas.images[1].raw.getWidth() / 5,
                GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 2, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Top bar between the two side images. The white part stops 85 px short of the full fill
        // width and blinks on step 3.
        g.setColor(33262);
        g.drawLine(leftWidth, 0, rightEdge, 0);
        g.fillRect(leftWidth, 6, rightPanelX, 3);
        g.setColor(0);
        g.fillRect(leftWidth, 2, rightPanelX, 4);
        g.setColor(16777215);
        if (tutorialStep != 3 || blink) {
            g.fillRect(leftWidth, 2, rightPanelX - 85, 4);
        }

        g.setColor(273746);
        g.drawLine(leftWidth, 1, rightEdge, 1);
        g.drawLine(leftWidth, 9, rightEdge, 9);
        g.setColor(0);
        // Black backing strips at both sides, then one 4 px column per colour entry: the right bar
        // from screenWidth - 8, the left bar from x 0. Steps 1 and 0 blink them.
        int leftBarX = 0;
        g.fillRect(0, 31, 9, 118);
        int rightBarX = GameCanvas.screenWidth - 8;
        g.fillRect(rightBarX - 1, 31, 9, 118);

        for (int i = 0; i < ColorTable.sideColors.length; ++i) {
            g.setColor(ColorTable.sideColors[i]);
            if (tutorialStep != 1 || blink) {
                g.fillRect(rightBarX, 39, 4, 110);
            }

            rightBarX += 4;
        }

        g.drawImage(GameCanvas.images[4], rightEdge, 0, 20);

        for (int i = 0; i < ColorTable.panelColors[2].length; ++i) {
            g.setColor(ColorTable.panelColors[2][i]);
            if (tutorialStep != 0 || blink) {
                g.fillRect(leftBarX, 69, 4, 80);
            }

            leftBarX += 4;
        }

        g.drawImage(GameCanvas.images[3], 0, 0, 20);
        // Step 4 blinks the top bar and its counter.
        if (tutorialStep != 4 || blink) {
            GameEngine.drawTopBar(g, leftWidth);
            TextWrapper.drawText(0, "2/5", GameCanvas.images[3].raw.getWidth() + 2 + 23, 15, 20);
        }

        // Step 2 blinks slot 0's icon; other steps show the selected slot.
        if (tutorialStep == 2) {
            if (blink) {
                g.drawImage(GameCanvas.images[20], rightEdge - 31, 10, 20);
            }
        } else {
            g.drawImage(GameCanvas.images[20 + selectedSlot], rightEdge - 31, 10, 20);
        }

        g.setColor(16777215);
        g.drawRect(rightEdge - 31, 10, 29, 29);
        // Steps 0 to 8 number the HUD parts 1 to 5; the buttons follow below.
        if (tutorialStep < 9) {
            g.setColor(16777215);
            g.drawLine(rightPanelX - 85, 5, rightPanelX - 85, 18);
            TextWrapper.drawInt(1, 4, rightPanelX - 85 - (TextWrapper.textWidth(1, "4") >> 1), 20, 20);
            g.drawLine(GameCanvas.screenWidth - 3, GameCanvas.images[3].raw.getHeight() >> 1, GameCanvas.screenWidth - 3 - 32,
                    GameCanvas.images[3].raw.getHeight() >> 1);
            TextWrapper.drawInt(1, 2, GameCanvas.screenWidth - 3 - 32 - 12,
                    (GameCanvas.images[3].raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 20);
            g.drawLine(3, GameCanvas.images[3].raw.getHeight() >> 1, 35, GameCanvas.images[3].raw.getHeight() >> 1);
            TextWrapper.drawInt(1, 1, 40, (GameCanvas.images[3].raw.getHeight() >> 1) - (TextWrapper.lineHeight(1) >> 1), 20);
            g.drawLine(GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() - 4,
                    GameCanvas.images[40].raw.getHeight() + 8, GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() + 11,
                    GameCanvas.images[40].raw.getHeight() + 8);
            TextWrapper.drawInt(1, 5, GameCanvas.images[3].raw.getWidth() + GameCanvas.images[40].raw.getWidth() + 11 + 5,
                    GameCanvas.images[40].raw.getHeight() + 8 - (TextWrapper.lineHeight(1) >> 1), 20);
            int lineX = GameCanvas.screenWidth - GameCanvas.images[4].raw.getWidth() - 27;
            g.drawLine(lineX, 39, lineX - 32, 39);
            TextWrapper.drawInt(1, 3, lineX - 32 - 12, 39 - (TextWrapper.lineHeight(1) >> 1), 20);
        }

        // Footer, then a 2 px white line at its top edge, 40 px above the bottom.
        GameEngine.drawFooter(g, 40);
        g.setColor(16777215);
        g.fillRect(0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, 2);

        if (tutorialStep < 9) {
            int labelY = GameCanvas.screenHeight - 130 - 15;
            // Step 5 cycles the side-button icons over eight frames: frames 0 and 1 show one pair,
            // 4 and 5 another, and the rest the defaults.
            if (tutorialStep == 5) {
                if (frameCounter % 8L == 0L || frameCounter % 8L == 1L) {
                    GameEngine.buttonIcons[1] = 32;
                    GameEngine.buttonIcons[2] = 35;
                } else if (frameCounter % 8L == 4L || frameCounter % 8L == 5L) {
                    GameEngine.buttonIcons[1] = 34;
                    GameEngine.buttonIcons[2] = 33;
                } else {
                    GameEngine.buttonIcons[1] = 36;
                    GameEngine.buttonIcons[2] = 37;
                }
            } else if (tutorialStep == 6) {
                if (blink) {
                    GameEngine.buttonIcons[3] = 30;
                    GameEngine.buttonIcons[4] = 31;
                } else {
                    GameEngine.buttonIcons[3] = 28;
                    GameEngine.buttonIcons[4] = 29;
                }
            } else if (tutorialStep == 7) {
                if (blink) {
                    GameEngine.buttonIcons[5] = 6;
                } else {
                    GameEngine.buttonIcons[5] = 20;
                }
            } else if (tutorialStep == 8) {
                if (blink) {
                    GameEngine.buttonIcons[0] = 38;
                } else {
                    GameEngine.buttonIcons[0] = 44;
                }
            }

            g.setColor(16777215);
            g.drawLine(GameEngine.buttonPositions[1][0], GameEngine.buttonPositions[1][1] - 40, GameEngine.buttonPositions[1][0] - 8, labelY);
            TextWrapper.drawInt(1, 6, GameEngine.buttonPositions[1][0] - 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[3][0], GameEngine.buttonPositions[3][1] - 40, GameEngine.buttonPositions[3][0] + 8, labelY);
            TextWrapper.drawInt(1, 7, GameEngine.buttonPositions[3][0] + 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[0][0], GameEngine.buttonPositions[0][1] - 40, GameEngine.buttonPositions[0][0] - 12, labelY);
            TextWrapper.drawInt(1, 8, GameEngine.buttonPositions[0][0] - 12, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[5][0], GameEngine.buttonPositions[5][1] - 40, GameEngine.buttonPositions[5][0] + 12, labelY);
            TextWrapper.drawInt(1, 9, GameEngine.buttonPositions[5][0] + 12, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[2][0], GameEngine.buttonPositions[2][1] - 40, GameEngine.buttonPositions[2][0] + 8, labelY);
            TextWrapper.drawInt(1, 11, GameEngine.buttonPositions[2][0] + 8, labelY, 33);
            g.drawLine(GameEngine.buttonPositions[4][0], GameEngine.buttonPositions[4][1] - 40, GameEngine.buttonPositions[4][0] - 8, labelY);
            TextWrapper.drawInt(1, 10, GameEngine.buttonPositions[4][0] - 8, labelY, 33);
        }

    }

    /**
     * Paints the whole results screen. Rows are drawn from resultsScrollIndex while they fit
     * fully; each is a 47 px box plus a 2 px gap, 49 in all. The hint box goes under the last
     * drawn row.
     */
    private void drawResultsScreen(GameGraphics g) {
        int centerX = GameCanvas.screenWidth >> 1;
        drawLevelBackground(g);
        // Title box at the top; the rows start below it at resultsScrollTop.
        TextBox.drawBox(g, centerX - 112, 2, 224, 47, GameCanvas.images[5]);
        TextWrapper.drawText(2, GameCanvas.messages[118], centerX, 25 - (TextWrapper.lineHeight(2) >> 1), 17);

        int row = resultsScrollIndex;
        int rowY;
        int nextY;
        // Rows are drawn from the scroll index while each one ends inside the area. Example: top
        // 51 and height 227 fit rows at 51, 100, 149 and 198, since 198 + 47 = 245 < 278.
        for (rowY = resultsScrollTop; row < resultRowHeights.length
                && rowY + resultRowHeights[row] < resultsScrollTop + resultsScrollHeight; rowY = nextY) {
            int rowType = resultRowTypes[row++];
            nextY = rowY;
            int middle = GameCanvas.screenWidth >> 1;
            // Label 10 px inside the box, value 71 px left of centre, tally or checkbox 61 px
            // right of centre.
            int textX = middle - 112 + 10;
            int valueX = middle - 56 - 10 - 5;
            int checkX = middle + 56 + 5;

            switch (rowType) {
                case 0:
                    TextBox.drawBox(g, middle - 112, nextY, 224, 47, GameCanvas.images[5]);
                    TextWrapper.drawText(1, GameCanvas.messages[90], textX, nextY + 23 - TextWrapper.lineHeight(1) - 2, 20);
                    TextWrapper.drawText(1, (new StringBuffer()).append("+").append(GameEngine.starExperience).append(" ")
                            .append(GameCanvas.messages[100]).toString(), valueX,
                            nextY + 23 + (TextWrapper.lineHeight(1) >> 1) - 2, 20);
                    TextWrapper.drawText(1, (new StringBuffer()).append(GameEngine.starsCaught).append("/")
                            .append(GameEngine.starTarget).toString(), checkX, nextY + 23, 20);
                    nextY += 49;
                    break;
                case 1:
                    TextBox.drawBox(g, middle - 112, nextY, 224, 47, GameCanvas.images[5]);
                    TextWrapper.drawText(1, GameCanvas.messages[91], textX, nextY + 23 - TextWrapper.lineHeight(1) - 2, 20);
                    TextWrapper.drawText(1, (new StringBuffer()).append("+").append(GameEngine.rockExperience).append(" ")
                            .append(GameCanvas.messages[100]).toString(),
                            valueX, nextY + 23 + (TextWrapper.lineHeight(1) >> 1) - 2, 20);
                    TextWrapper.drawText(1, (new StringBuffer()).append(GameEngine.rocksBroken).append("/")
                            .append(GameEngine.rocksFallen).toString(), checkX, nextY + 23, 20);
                    nextY += 49;
                    break;
                case 2:
                    TextBox.drawBox(g, middle - 112, nextY, 224, 47, GameCanvas.images[5]);
                    TextWrapper.drawText(1, GameCanvas.messages[103], textX, nextY + 23 - TextWrapper.lineHeight(1) - 2, 20);
                    // Bonus rows write GameEngine.timeBonus and goldenBonus while painting: zero
                    // when not earned or at level 14 and above. Row 4 reads them later in the same
                    // pass.
                    if (!GameEngine.hasTimeBonus) {
                        GameEngine.timeBonus = 0;
                    }

                    // The checkbox uses frame 1 when the bonus was earned and frame 0 otherwise,
                    // the same frames the map uses for unlocked levels.
                    if (GameEngine.hasTimeBonus) {
                        if (GameEngine.playerLevel >= 14) {
                            GameEngine.timeBonus = 0;
                        }

                        Serializer.drawFrame(checkboxImage, checkX, nextY + 23 - 2, 2, 1, 1, 0);
                    } else {
                        Serializer.drawFrame(checkboxImage, checkX, nextY + 23 - 2, 2, 1, 0, 0);
                    }

                    TextWrapper.drawText(1, (new StringBuffer()).append("+").append(GameEngine.timeBonus)
                            .append(" ").append(GameCanvas.messages[100]).toString(),
                            valueX, nextY + 23 + (TextWrapper.lineHeight(1) >> 1) - 2, 20);
                    nextY += 49;
                    break;
                case 3:
                    TextBox.drawBox(g, middle - 112, nextY, 224, 47, GameCanvas.images[5]);
                    TextWrapper.drawText(1, GameCanvas.messages[92], textX, nextY + 23 - TextWrapper.lineHeight(1) - 2, 20);
                    if (!GameEngine.hasGoldenBonus) {
                        GameEngine.goldenBonus = 0;
                    }

                    if (GameEngine.hasGoldenBonus) {
                        if (GameEngine.playerLevel >= 14) {
                            GameEngine.goldenBonus = 0;
                        }

                        Serializer.drawFrame(checkboxImage, checkX, nextY + 23 - 2, 2, 1, 1, 0);
                    } else {
                        Serializer.drawFrame(checkboxImage, checkX, nextY + 23 - 2, 2, 1, 0, 0);
                    }

                    TextWrapper.drawText(1, (new StringBuffer()).append("+").append(GameEngine.goldenBonus)
                            .append(" ").append(GameCanvas.messages[100]).toString(),
                            valueX, nextY + 23 + (TextWrapper.lineHeight(1) >> 1) - 2, 20);
                    nextY += 49;
                    break;
                case 4: {
                    TextBox.drawBox(g, middle - 112, nextY, 224, 47, GameCanvas.images[5]);
                    TextWrapper.drawText(1, GameCanvas.messages[93], textX, nextY + 23 - TextWrapper.lineHeight(1) - 2 - 1, 20);
                    // The total adds timeBonus whenever playerLevel is below 14, and goldenBonus
                    // only when hasGoldenBonus is also set.
                    short timeBonus = 0;
                    if (GameEngine.playerLevel < 14) {
                        timeBonus = GameEngine.timeBonus;
                    }

                    short goldenBonus = 0;
                    if (GameEngine.hasGoldenBonus && GameEngine.playerLevel < 14) {
                        goldenBonus = GameEngine.goldenBonus;
                    }

                    // Example: starExperience 10, rockExperience 5, timeBonus 3 and goldenBonus 2
                    // give 20.
                    int total = GameEngine.rockExperience + GameEngine.starExperience + timeBonus + goldenBonus;
                    TextWrapper.drawText(1, (new StringBuffer()).append(total).append(" ").append(GameCanvas.messages[100]).toString(),
                            middle + 15, nextY + 23 + (TextWrapper.lineHeight(1) >> 1) - 2, 20);
                    nextY += 49;
                    break;
                }
                default:
                    break;
            }
        }

        // The hint box goes just under where the row loop stopped.
        if (showHint) {
            TextBox.drawBox(g, centerX - 112, rowY + 2, 224, 27, GameCanvas.images[5]);
            TextWrapper.drawText(2, GameCanvas.messages[88], centerX, rowY + 13 - (TextWrapper.lineHeight(2) >> 1) + 1, 17);
        }

        // The previous arrow shows when scrolled down; the next arrow shows until the last scroll
        // position.
        if (resultsScrollIndex != 0) {
            this.drawOverlayBars(false, true, false, false);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (resultsScrollIndex != resultsMaxScroll) {
            this.drawOverlayBars(true, false, false, false);
        }

    }

    /**
     * Paints the skill screen: title, player level and free points, the visible skill rows with
     * their pips, and a 112 px description box just below the last row. It also writes
     * skillDrawIndex and skillBoxBottomY, which the key and tap handlers read.
     */
    private void drawSkillScreen(GameGraphics g) {
        int centerX = GameCanvas.screenWidth >> 1;
        int textX = (GameCanvas.screenWidth >> 1) - 110 + 12;
        int pipX = centerX - 68;
        drawLevelBackground(g);
        TextBox.drawBox(g, centerX - 110, 2, 220, 31, GameCanvas.images[5]);
        TextWrapper.drawText(2, GameCanvas.messages[87], centerX, 17 - (TextWrapper.lineHeight(2) >> 1) - 1, 17);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TextBox.drawBox(g, centerX - 110, 35, 220, 31, GameCanvas.images[5]);
        TextWrapper.drawText(1, (new StringBuffer()).append(GameCanvas.messages[94]).append(" ")
                .append(GameEngine.playerLevel).toString(), textX, 50 + (TextWrapper.lineHeight(1) >> 1) + 1, 36);
        TextWrapper.drawText(2, (new StringBuffer()).append("+ ").append(GameEngine.upgradePoints).toString(),
                centerX + 55 - TextWrapper.textWidth(2, "+"), 50 + (TextWrapper.lineHeight(2) >> 1), 36);
        // Rows start at the scroll index; skillDrawIndex walks forward as rows are drawn.
        int rowY = skillScrollTop;
        skillDrawIndex = skillScrollIndex;

        // Rows are drawn while each one ends inside the list area.
        while (rowY + selectorImage.raw.getHeight() < skillScrollHeight + skillScrollTop) {
            if (skillDrawIndex == selectedSkill) {
                g.drawImage(selectorImage, centerX - 1, rowY, 17);
            } else {
                g.drawImage(highlightImage, centerX - 1, rowY, 17);
            }

            if (showCostHint && skillDrawIndex == selectedSkill) {
                TextWrapper.drawText(0, (new StringBuffer()).append(GameCanvas.messages[94]).append(" ")
                        .append(skillCostHint).append(" ")
                        .append(GameCanvas.messages[95]).toString(), centerX
                        - 1 - (selectorImage.raw.getWidth() >> 2), rowY + selectorImage.raw.getHeight() + 1
                        - (TextWrapper.lineHeight(0) >> 1), 36);
            } else {
                // Pips: frame 0 for each owned level, none when owned is -1; frame 3 for each
                // level bought on this visit.
                byte owned = GameEngine.skillLevels[skillDrawIndex];
                byte pending = pendingSkillLevels[skillDrawIndex];
                int pipOffset = 0;
                int lastPip = -1;

                for (int pip = 0; pip <= owned; ++pip) {
                    Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 0, 0);
                    pipOffset += (pipImage.raw.getWidth() >> 2) + 3;
                    lastPip = pip;
                }

                for (int pip = owned; pip < pending; ++pip) {
                    Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 3, 0);
                    pipOffset += (pipImage.raw.getWidth() >> 2) + 3;
                    ++lastPip;
                }

                // Below four pips, one more pip can show the next level's state: frame 1 when
                // playerLevel reaches skillCosts[pending + 1], frame 2 when it does not; on the
                // selected row it shows frame 3 for 5 of every 12 frames.
                if (lastPip < 3) {
                    int nextLevel;
                    if ((nextLevel = pendingSkillLevels[selectedSkill] + 1) > 3) {
                        nextLevel = 3;
                    }

                    byte cost = GameEngine.skillCosts[nextLevel];
                    if (GameEngine.playerLevel >= cost) {
                        if (frameCounter % 12L != 0L && frameCounter % 12L != 1L && frameCounter % 12L != 2L
                                && frameCounter % 12L != 3L && frameCounter % 12L != 4L
                                || skillDrawIndex != selectedSkill) {
                            if (GameEngine.playerLevel < GameEngine.skillCosts[pending + 1]) {
                                Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 2, 0);
                            } else {
                                Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 1, 0);
                            }
                        } else {
                            Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 3, 0);
                        }

                        pipOffset += (pipImage.raw.getWidth() >> 2) + 3;
                        if (lastPip != 3) {
                            ++lastPip;
                        }
                    } else if (GameEngine.playerLevel >= GameEngine.skillCosts[pending + 1]) {
                        Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 1, 0);
                        pipOffset += (pipImage.raw.getWidth() >> 2) + 3;
                        if (lastPip != 3) {
                            ++lastPip;
                        }
                    }
                }

                // The remaining slots are filled with frame 2, so each row ends with four pips.
                // Example: owned 0 and pending 1 give frame 0, frame 3, the next-level pip and one
                // filler.
                if (lastPip < 3) {
                    for (int pip = lastPip; pip < 3; ++pip) {
                        Serializer.drawFrame(pipImage, pipX + pipOffset, rowY + (pipImage.raw.getHeight() >> 1) + 6, 4, 1, 2, 0);
                        pipOffset += (pipImage.raw.getWidth() >> 2) + 3;
                    }
                }
            }

            // The selected row uses icon images[20 + i], others images[6 + i].
            if (skillDrawIndex == selectedSkill) {
                g.drawImage(GameCanvas.images[20 + skillDrawIndex], centerX - (selectorImage.raw.getWidth() >> 1) + 3, rowY + 3, 20);
            } else {
                g.drawImage(GameCanvas.images[6 + skillDrawIndex], centerX - (selectorImage.raw.getWidth() >> 1) + 3, rowY + 3, 20);
            }

            rowY += selectorImage.raw.getHeight() + 2;
            // Capped so the index never passes the last skill.
            if (++skillDrawIndex >= 6) {
                skillDrawIndex = 6;
            }
        }

        TextBox.drawBox(g, centerX - 110, rowY, 220, 112, GameCanvas.images[5]);
        TextWrapper.drawText(1, skillNames[selectedSkill], textX, rowY + 7, 20);
        TextBox.setOrigin(textX, rowY + 28);
        if (selectedSkill != 0) {
            this.drawOverlayBars(false, true, false, false);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (selectedSkill != 6) {
            this.drawOverlayBars(true, false, false, false);
        }

        // Top of the description box, and so the bottom of the tappable list.
        skillBoxBottomY = rowY;
    }

    /**
     * Draws the title, the buttons 0..maxLevel with their numbers, plain frame-0 buttons for the
     * rest, and the unlocked checkbox for the selected level. The wrapping matches
     * buildLevelMapMenu.
     */
    private static void drawLevelSelect(GameGraphics g) {
        int centerX = GameCanvas.screenWidth >> 1;
        TextBox.drawBox(g, centerX - 110, 15, 220, 31, GameCanvas.images[5]);
        TextWrapper.drawText(2, GameCanvas.messages[99], centerX, 30 - (TextWrapper.lineHeight(2) >> 1) - 1, 17);
        int lastDrawn = 0;
        int buttonY = levelGridTop;
        int buttonX = 33;
        // Example: currentLevel 3 draws four numbered buttons, then seven plain ones from index 3
        // to 9, eleven in all.
        byte maxLevel = currentLevel > 10 ? 10 : currentLevel;

        for (int level = 0; level <= maxLevel; ++level) {
            if (buttonX + levelButtonImage.raw.getWidth() / 3 > levelGridRight + 33) {
                buttonX = 33;
                buttonY += levelButtonImage.raw.getHeight() + levelGridRowGap;
            }

            if (level == selectedLevel) {
                Serializer.drawFrame(levelButtonImage, buttonX, buttonY, 3, 1, 2, 0);
            } else {
                Serializer.drawFrame(levelButtonImage, buttonX, buttonY, 3, 1, 1, 0);
            }

            // The digit count tells drawNumber how many digits to draw, 1 for levels 1 to 9 and 2
            // from 10.
            int digits = Integer.toString(level + 1).length();
            Serializer.drawNumber(numberFont, level + 1, digits, buttonX + levelButtonImage.raw.getWidth() / 3 - 9,
                    buttonY + (numberFont.raw.getHeight() >> 1) + 3, 0, false);
            buttonX += 15 + levelButtonImage.raw.getWidth() / 3;
            lastDrawn = level;
        }

        for (int level = lastDrawn; level < 10; ++level) {
            if (buttonX + levelButtonImage.raw.getWidth() / 3 > levelGridRight + 33) {
                buttonX = 33;
                buttonY += levelButtonImage.raw.getHeight() + levelGridRowGap;
            }

            Serializer.drawFrame(levelButtonImage, buttonX, buttonY, 3, 1, 0, 0);
            buttonX += 15 + levelButtonImage.raw.getWidth() / 3;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int boxY = GameCanvas.screenHeight - 40 - 47;
        TextBox.drawBox(g, centerX - 112, boxY, 224, 47, GameCanvas.images[5]);
        TextWrapper.drawText(1, GameCanvas.messages[92], centerX - 112 + 10, GameCanvas.screenHeight - 40 - 23 - 2, 36);
        // The checkbox tells whether the selected level's unlocked flag is set.
        if (GameEngine.unlocked[selectedLevel]) {
            Serializer.drawFrame(checkboxImage, centerX + 56 + 5, GameCanvas.screenHeight - 40
                    - 23 - 2, 2, 1, 1, 0);
            return;
        }

        Serializer.drawFrame(checkboxImage, centerX + 56 + 5, GameCanvas.screenHeight - 40
                - 23 - 2, 2, 1, 0, 0);
    }

    /**
     * State 3: level background, the loading title, a tip box during stages 20 and 21 while
     * TextBox is not ready, and a 23-segment bar filled to GameLogic.loadingProgress. State 5:
     * backdrop, title and an 8-segment bar filled to stage - 30. Message 14 shows in other states,
     * and in state 5 only when screen is 4.
     */
    protected final void paintLevelLoading(GameGraphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean showPrompt = true;
        if (GameCanvas.state == 3) {
            showPrompt = false;
            drawLevelBackground(g);
            TextWrapper.drawText(2, loadingTitle, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 3, 17);
            if (!TextBox.isReady() && (GameCanvas.stage == 20 || GameCanvas.stage == 21)) {
                TextBox.drawTextBox(g, GameCanvas.screenWidth / 6, GameCanvas.screenHeight / 3,
                        GameCanvas.images[5]);
            }

            // The bar takes 80 percent of the width, 6 px above the bottom.
            int barW = 80 * GameCanvas.screenWidth / 100;
            drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barW, 4,
                    GameLogic.loadingProgress, 23, ColorTable.barColors);
        } else if (GameCanvas.state == 5) {
            drawLevelBackground(g);
            GameEngine.drawTitle(g);
            int barW = 80 * GameCanvas.screenWidth / 100;
            drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barW, 4,
                    GameCanvas.stage - 30, 8, ColorTable.barColors);
            if (GameEngine.screen != 4) {
                showPrompt = false;
            }
        }

        if (showPrompt) {
            TextWrapper.drawText(4, GameCanvas.messages[14], GameCanvas.screenWidth >> 4,
                    (GameCanvas.screenHeight << 1) / 3, 20);
        }

    }

    /**
     * Chooses a random loading tip. Tip 4 is offered only when more than one of the first five
     * skills is learned. Tip 7 is offered only when option 3 is non-zero.
     */
    protected final void showLoadingTip() {
        int learnedSkills = 0;

        // Counts learned skills among the first five (length minus 2), with level 0 or more
        // counting as learned.
        for (int i = 0; i < GameEngine.skillLevels.length - 2; ++i) {
            learnedSkills += GameEngine.skillLevels[i] >= 0 ? 1 : 0;
        }

        if (learnedSkills > 1) {
            tipPool[4] = 4;
        } else {
            tipPool[4] = -1;
        }

        if (GameCanvas.getOption(3) != 0) {
            tipPool[7] = 7;
        } else {
            tipPool[7] = -1;
        }

        int index;
        int tip;
        // Draws random slots until one is usable. Slots 2, 3, 5, 6, 8 and 9 are never -1, so the
        // loop always ends.
        do {
            index = Serializer.randomInt(0, tipPool.length - 1);
        } while ((tip = tipPool[index]) == -1);

        TextBox.showText(tipTexts[tip], (GameCanvas.screenWidth << 1) / 3, 1,
                (GameCanvas.screenHeight << 1) / 3, 20);
    }

    /**
     * Creates the GameLogic engine and also stores it in GameEngine.gameLogic.
     */
    protected final GameEngine createEngine() {
        return GameEngine.gameLogic = new GameLogic();
    }

    /**
     * Screens 1 and 3 count as a finished level: progress advances, totals and experience are
     * updated, a level-up grants points, and the result is saved. Other screens change nothing
     * here.
     */
    protected final void applyLevelResult() {
        if (GameEngine.screen == 1 || GameEngine.screen == 3) {
            if (levelPlayMode) {
                ++currentLevel;
            }

            // Past 10 the count clamps to 11 and the game menu is rebuilt without Play Next.
            if (currentLevel > 10) {
                currentLevel = 11;
                allLevelsUnlocked = true;
                this.buildGameMenu();
            }

            if (currentLevel == 1) {
                fromNewGame = false;
                GameCanvas.mainWidget = this.buildMainMenu();
            }

            // Experience is taken from GameEngine.nextExperience after GameLogic.applyLevel has
            // run for this level; star and rock totals add this run's counts.
            GameLogic.applyLevel(GameEngine.levelIndex);
            GameEngine.experience = GameEngine.nextExperience;
            GameEngine.totalStars += GameEngine.starsCaught;
            GameEngine.totalRocks += GameEngine.rocksBroken;

            if (GameEngine.playerLevel < 14) {
                if (!levelPlayMode) {
                    // Replays halve the time bonus before GameLogic.decay. Example: 40 becomes 20,
                    // then goes through decay.
                    GameEngine.timeBonus = (short) (GameEngine.timeBonus / 2);
                    GameEngine.timeBonus = (short) GameLogic.decay(GameEngine.timeBonus);
                }

                GameEngine.experience += GameEngine.timeBonus;
                // On a level-up, the number of levels gained is added to pendingBonus, the results
                // hint shows, and reaching level 14 gives one extra point.
                if (GameEngine.playerLevel < GameLogic.levelForExperience(GameEngine.experience)) {
                    showHint = true;
                    GameEngine.pendingBonus += GameLogic.levelForExperience(GameEngine.experience) - GameEngine.playerLevel;
                    GameEngine.playerLevel = GameLogic.levelForExperience(GameEngine.experience);
                    if (GameEngine.playerLevel == 14) {
                        ++GameEngine.upgradePoints;
                    }
                }
            }

            // Points gained are twice pendingBonus. Example: pendingBonus 1 gives 2 points.
            GameEngine.upgradePoints += GameEngine.pendingBonus << 1;
            saveSettings(0);
        }

    }

    /**
     * Picks the screen after a level by GameEngine.screen: 1 shows results, 3 shows results or the
     * ending page, 2 a retry dialog, 4 the main menu.
     */
    protected final void showLevelEnd() {
        if (GameEngine.screen == 1) {
            endingFlag = false;
            // In demo mode, results past level 2 are replaced by the buy dialog.
            if (GameCanvas.demoMode && currentLevel >= 2) {
                this.setCurrentWidget(createBuyDialog(63, this.menuReturnLabel));
                return;
            }

            this.buildResultsMenu();
            this.setCurrentWidget(this.resultsMenu);
            return;
        }
        if (GameEngine.screen == 3) {
            endingFlag = true;
            // Level index 11 shows the ending page before the results; its confirm key opens the
            // results.
            if (GameEngine.levelIndex == 11) {
                if (this.endingMenu == null) {
                    this.endingMenu = new Widget(11, (GameCanvas.screenHeight << 1) / 5, 45);
                    this.endingMenu.flags |= 128;
                    this.endingMenu.flags |= 512;
                    this.endingMenu.anchor = 17;
                    this.endingMenu.centerX = GameCanvas.screenWidth >> 1;
                    this.endingFooterLabel = GameCanvas.createWidgetItem(28, GameCanvas.messages);
                } else {
                    this.endingMenu.items.removeAllElements();
                }

                this.endingMenu.cursorMode = 1;
                this.endingMenu.addText(dialogTexts[19]);
                this.endingMenu.footerLabel = this.endingFooterLabel;
                this.setCurrentWidget(this.endingMenu);
                return;
            }

            this.buildResultsMenu();
            this.setCurrentWidget(this.resultsMenu);
            return;
        }
        if (GameEngine.screen == 2) {
            // A new retry label each time; attachLabel re-enters the level that ended when it is
            // picked.
            this.retryLabel = GameCanvas.createWidgetItem(8, GameCanvas.messages);
            this.setCurrentWidget(this.createDialog(this.retryLabel, GameCanvas.mainWidget, GameCanvas.messages[96]));
            return;
        }
        // Screen 4 is set when the player quits from the pause menu.
        if (GameEngine.screen == 4) {
            this.setCurrentWidget(GameCanvas.mainWidget);
        }

    }

    /**
     * Drops the splash image once loading has finished.
     */
    protected final void onLoadingFinished() {
        this.splashImage = null;
    }

    /**
     * Runs the splash sequence next to super.advanceStage. Phase 0 returns true until stage 3,
     * then shows "/br0". After more than 2500 time units it switches to "/splash", and returns
     * true once that has also shown for more than 2500.
     */
    protected final boolean advanceStage(boolean hold) {
        int elapsed = (int) Platform.currentTime() - this.splashStartTick;
        super.advanceStage(hold);
        switch (splashPhase) {
            case 0:
                // The language title is loaded with the first image, because phase 3 draws it over
                // the splash.
                if (GameCanvas.stage == 3) {
                    splashPhase = 2;
                    this.splashImage = null;
                    this.splashImage = Platform.loadImage("/br0");
                    loadLocaleResources();
                    this.splashStartTick = (int) Platform.currentTime();
                }

                return true;
            case 2:
                // elapsed is measured before super runs, from the tick stored when the current
                // image appeared.
                if (elapsed > 2500) {
                    this.splashImage = null;
                    this.splashImage = Platform.loadImage("/splash");
                    splashPhase = 3;
                    this.splashStartTick = (int) Platform.currentTime();
                }

                return false;
            case 3:
                if (elapsed > 2500) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Phase 2 shows the first image centred on white. Phase 3 shows the splash on black with the
     * language title and a 16-segment bar filled to the current stage.
     */
    protected final void paintLoading(GameGraphics g) {
        if (this.splashImage == null) {
            return;
        }
        switch (splashPhase) {
            case 2:
                if (this.splashImage != null) {
                    g.setColor(16777215);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                }
                return;
            case 3:
                if (this.splashImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    if (localeTitleImage != null) {
                        g.drawImage(localeTitleImage, GameCanvas.screenWidth >> 1, 15, 17);
                    }
                }

                int barW = 80 * GameCanvas.screenWidth / 100;
                drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barW,
                        4, GameCanvas.stage, 16, ColorTable.barColors);
                break;
            default:
                break;
        }

    }

    /**
     * Rounds the width down to whole segments and centres it, draws a black frame 1 px larger,
     * then fills segments from left to right, each with its own colour. Example: width 192 with 16
     * segments gives 12 px each. colors must hold at least filled entries.
     */
    private static void drawProgressBar(int centerX, int y, int width, int height, int filled,
                                        int segments, int[] colors) {
        int segmentWidth = width / segments;
        int totalWidth = segmentWidth * segments;
        int x = centerX - (totalWidth >> 1);
        GameGraphics g = Platform.getGraphics();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(x - 1, y - 1, totalWidth + 2, 6);

        for (int i = 0; i < filled; ++i) {
            g.setColor(colors[i]);
            g.fillRect(x, y, segmentWidth, 4);
            x += segmentWidth;
        }

    }

    /**
     * Builds the resource path "/tx" followed by the index; for example, 6 loads "/tx6".
     */
    public static final GameImage loadTextureImage(int index) {
        return Platform.loadImage((new StringBuffer()).append("/tx").append(index).toString());
    }

    /**
     * Builds the resource path "/i" followed by the index; for example, 13 loads "/i13".
     */
    public static final GameImage loadIconImage(int index) {
        return Platform.loadImage((new StringBuffer()).append("/i").append(index).toString());
    }

}
