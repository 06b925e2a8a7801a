/**
 * Runs the game's menu front end, its save data and its screen painting on top of GameCanvas.
 * Menus are built once and then cleared and refilled by the build methods, and handleSelect, for
 * item picks, and handleMenuKey, for raw keys on custom screens, move between them through
 * onMenuShown. Progress is kept in static fields here and in PlayerData, and writeState and
 * readState store it in one fixed field order. advanceInit must finish before the custom screens
 * are painted, and loadLevelData must run before startLevel, because both fill tables the drawing
 * and level code index. When a level ends, updateGame applies the rewards and advanceScreen picks
 * the screen that follows.
 */
public final class GameScreen extends GameCanvas
{
    private Menu mainMenu;

    private MenuItem backMenu;

    private MenuItem continueItem;
    private Menu confirmMenu;
    private MenuItem yesItem;

    private Menu introMenu;

    private MenuItem noItem;
    private Menu levelMenuChoice;
    private MenuItem choiceA;
    private MenuItem choiceB;
    private MenuItem choiceC;
    private MenuItem playItem;
    private MenuItem chooseLevelItem;
    private Menu levelListMenu;
    private Menu levelPlayMenu;
    private MenuItem levelHeader;
    private MenuItem continueLevelItem;
    private Menu playMenu;
    private MenuItem resumeItem;

    private MenuItem levelSelectItem;
    private Menu levelSelectMenu;

    private MenuItem playBackItem;
    private MenuItem restartItem;
    private MenuItem restartConfirmItem;
    private MenuItem retryItem;
    private MenuItem optionsItem;
    private Menu fullSettingsMenu;

    private MenuItem startButton;
    private MenuItem quitButton;
    private MenuItem volumeItem;
    private MenuItem languageItem;
    private MenuItem eraseItem;
    private MenuItem eraseConfirmItem;
    private MenuItem partialSettingsItem;

    /**
     * Set by handleSelect whenever an option item changes a setting, and cleared by saveSettings
     * when a settings menu opens; leaving settings through partialSettingsItem calls
     * clearCacheRows(0) only when it is set.
     */
    private boolean dirty;

    private MenuItem bonusItem;

    private MenuItem extraItem;

    private MenuItem helpItem;
    private Menu helpMenu;
    private MenuItem controlsItem;

    private MenuItem controlsAltItem;
    private Menu textMenu;

    private MenuItem hudItem;
    private Menu infoMenu;
    private MenuItem iconsItem;
    private Menu iconMenu;
    private MenuItem tutorialItem;
    private MenuItem helpBackItem;

    private MenuItem aboutItem;
    private Menu aboutMenu;

    private MenuItem linkItem;
    private MenuItem aboutInfoItem;
    private MenuItem aboutBackItem;
    private MenuItem statsItem;
    private Menu statsScreenMenu;
    private MenuItem exitItem;
    private MenuItem menuReturnItem;
    private MenuItem backToRootItem;
    private MenuItem closeToRootItem;
    private MenuItem exitConfirmItem;
    private Menu exitMenu;
    private MenuItem resultHeader;
    private Menu resultMenu;
    private MenuItem upgradeHeader;
    private Menu upgradeMenu;
    private MenuItem levelSelectBackItem;

    private MenuItem resumeGameItem;
    private MenuItem restartGameItem;
    private MenuItem objectiveItem;
    private Menu objectiveMenu;
    private MenuItem pauseBackItem;
    private MenuItem pauseOptionsItem;
    private Menu partialSettingsMenu;
    private MenuItem pauseHelpItem;
    private MenuItem quitGameItem;
    private Menu quitMenu;

    private MenuItem quitConfirmItem;
    private Menu finalMenu;
    private MenuItem finalHeader;

    /**
     * Frame counter, advanced once per paintMenu call and never reset; drawMenuItem tests bit 2
     * for blinking, drawLevelScreen uses tick % 10 and drawAbilityList uses tick % 12.
     */
    private static long tick;
    /**
     * Image indices handed to buildIconMenu for the icons help page; the static block sets 20 to
     * 26, and the same range is used for the selected-row icons in drawAbilityList.
     */
    private static int[] achievementIcons;

    /**
     * Indexed through the per-level id arrays dialogIdsA and dialogIdsB, so every id read in
     * loadLevelData must be a valid index here; advanceScreen also reads entry 19 directly.
     */
    private static String[] tipTexts;

    /**
     * One entry is picked at random by updateRandom, using the entries of tipIndices that are not
     * -1 as indices into this array.
     */
    private static String[] hints;

    /**
     * statIndex walks this array on the stats screen; its length sets the last page, where the
     * right arrow stops being drawn.
     */
    private static String[] statTitles;

    /**
     * buildTextMenu shows entries 0 to 3 and buildInfoMenu shows entries 8 to 12.
     */
    private static String[] menuLabels;

    private static String[] statDescriptions;

    /**
     * Names for the seven upgrade rows, indexed by selectedRow in drawAbilityList and by icon
     * position in buildIconMenu.
     */
    private static String[] upgradeNames;

    /**
     * Description text per upgrade row; TextWidget is refilled from the selectedRow entry each
     * time the selection moves.
     */
    private static String[] upgradeValues;

    /**
     * Tutorial texts: buildAbilityMenu shows the entry at stepIndex, and labelIndex and the fixed
     * entry 22 pick captions for the interactive steps.
     */
    private static String[] iconLabels;


    /**
     * Highest unlocked level index, from 0 up to 11; reaching 11 also sets allUnlocked. The level
     * grid and level selection clamp it to 10, so 11 cells (indices 0 to 10) are the most that can
     * be chosen.
     */
    private static byte currentLevel;

    /**
     * spawnInterval, spawnCount and spawnDelay are public and written only by applyDifficulty,
     * from the difficulty stored in option 3.
     */
    public static int spawnInterval;

    public static int spawnCount;

    public static int spawnDelay;

    private static SpriteImage splashBg;

    private static SpriteImage logoImage;
    /**
     * Language the current logoImage was loaded for; the static block sets -1 so the first
     * loadFontSet call always loads.
     */
    private static int logoLang;

    private static SpriteImage arrowImage;
    private static SpriteImage buttonBg;

    private static SpriteImage rowImage;
    private static SpriteImage rowHighlight;
    private static SpriteImage pipImage;
    private static SpriteImage levelCellImage;
    private static SpriteImage badge0;
    private static SpriteImage badge1;

    private static SpriteImage badge2;

    private static SpriteImage badge3;

    private static SpriteImage badge4;

    private static SpriteImage badge5;

    private static SpriteImage badge6;

    private static SpriteImage badge7;

    private static SpriteImage badge8;

    private static SpriteImage badge9;

    private static SpriteImage badge10;

    private static SpriteImage badge11;

    private static SpriteImage badge12;

    private static SpriteImage badge13;

    private static SpriteImage badgeExtra;

    private static SpriteImage panelImage;

    private static SpriteImage digitImage;

    private static SpriteImage titleImage;
    private static SpriteImage bonusImage;

    /**
     * Image shown by drawBackdrop; levelBgIndex records which text image id it came from, so a
     * load is skipped when the wanted id is already loaded. The -1 from the static block forces
     * the first load.
     */
    public static SpriteImage levelBackground;
    public static int levelBgIndex;
    private static SpriteImage checkImage;
    private static Gauge gaugeMain;
    private static Gauge gaugeA;
    private static Gauge gaugeB;
    private static Gauge gaugeC;
    private static Gauge gaugeD;
    private static Gauge gaugeE;
    /**
     * sizeA to sizeE are read from the level data record and passed to the Gauge constructors and
     * Gauge.init in advanceInit, so loadLevelData has to run before the last init step.
     */
    private int sizeA;

    private int sizeB;

    private int sizeC;

    private int sizeD;

    private int sizeE;
    /**
     * Scroll state of the result screen: scrollOffset is the first row drawn, scrollBase the y of
     * the first row, scrollLimit the height available, and maxScroll the largest allowed
     * scrollOffset.
     */
    private static int scrollOffset;
    private static int scrollBase;
    private static int scrollLimit;
    /**
     * Parallel to rowTypes: row i has height rowHeights[i] and draws the content chosen by
     * rowTypes[i] in drawUpgradeList.
     */
    private static int[] rowHeights;
    private static int maxScroll;
    private static int[] rowTypes;
    /**
     * Upgrade list area: rows are drawn from y = listTop while their bottom stays above listTop +
     * listBottom.
     */
    private static int listTop;
    private static int listBottom;
    /**
     * selectedRow is the chosen upgrade row (0 to 6); visibleRow is the row counter used while
     * drawing; firstVisible is how many rows fit; previewRow is the first row drawn, moved when
     * the selection leaves the view.
     */
    private static int selectedRow;
    private static int visibleRow;
    private static int firstVisible;
    private static int previewRow;
    /**
     * Upgrade levels being edited on the upgrade screen, one per row: -1 means not owned and 3 is
     * the top level. Buying and refunding change only this array, and it is copied into
     * PlayerData.upgradeLevels when the screen is left.
     */
    private static byte[] pendingLevels;
    /**
     * showCost replaces the selected row's pips with a rank-needed message, and costNeeded is the
     * rank that message shows.
     */
    private static boolean showCost;
    private static int costNeeded;
    /**
     * True while the upgrade screen was opened on the way into a level; leaving it with key 14
     * then starts that level rather than returning to a menu.
     */
    private static boolean pendingLevelPick;
    /**
     * True when the level being played was chosen from the level grid, which changes where backing
     * out of the pre-level dialog returns.
     */
    private static boolean fromSelect;
    /**
     * Level grid layout from buildLevelSelect: gridRight is the right edge for wrapping,
     * gridBottom the lowest allowed cell bottom, gridStepY the gap between rows, gridCols the
     * cells per row and gridTop the first row's y.
     */
    private static int gridRight;
    private static int gridBottom;
    private static int gridStepY;
    private static int gridCols;
    private static int gridTop;
    /**
     * Grid cursor, from 0 up to min(currentLevel, 10); playedLevel is the level index last
     * started, used for the title text.
     */
    private static int selectedLevel;
    private static int playedLevel;
    /**
     * statIndex is the stats page shown; statValue is its percentage, capped at 100; statCount is
     * the raw count behind it.
     */
    private static int statIndex;
    private static int statValue;
    private static int statCount;
    /**
     * For each level, the tipTexts ids shown one page at a time before the level starts; the last
     * id also serves as the objective text in the pause menu.
     */
    private static int[][] dialogIdsA;
    /**
     * Current page in dialogIdsA and dialogIdsB; handleMenuKey puts it back to 0 after the last
     * page or on backing out, and startLevel reads it as the first page.
     */
    private static int dialogIndex;
    /**
     * Heading ids per dialog page, drawn above the text on the pre-level screen at the same
     * dialogIndex.
     */
    private static int[][] dialogIdsB;
    /**
     * Background text image id per level, compared with levelBgIndex so the image is only reloaded
     * when it changes.
     */
    private static int[] levelBgIds;
    /**
     * Tutorial step. animPhase is 1 while a step waits for input, and a negative value counts
     * frames up to 0 in tickTimers, which then moves on to the next step.
     */
    private static int stepIndex;
    private static int animPhase;
    /**
     * labelIndex picks the iconLabels caption on interactive steps; animTick counts tutorial
     * frames for text blinking; tabIndex picks which of images 20 to 24 fills the HUD icon box.
     */
    private static int labelIndex;
    private static int animTick;
    private static int tabIndex;
    /**
     * When set, the first Continue on a new save asks whether to show the tutorial and then clears
     * it; it is saved with the rest of the progress.
     */
    private static boolean firstRun;
    /**
     * Set when the tutorial is opened from the help menu, so ending or leaving it returns to
     * helpMenu rather than to the difficulty choice or the root.
     */
    private static boolean pendingHelp;
    /**
     * Recomputed by buildSettingsMenu from PlayerData.upgradePoints; a confirm on the result
     * screen goes to the upgrade screen while it is set.
     */
    private static boolean hasUpgradePoints;
    /**
     * Set by updateGame when the rank rises. The result screen then draws an extra banner and
     * reserves 24 pixels for it, and any key handled on that screen clears it.
     */
    public static boolean levelUp;
    /**
     * True when the level being played is currentLevel itself; only then does finishing it advance
     * currentLevel in updateGame.
     */
    public static boolean playingCurrent;
    /**
     * Set once all 11 levels are done; it drops the resume item from the play menu, and the
     * upgrade screen then returns to the level grid.
     */
    private static boolean allUnlocked;
    /**
     * Marks a replay of the current level started from the result or upgrade screen; it changes
     * the pre-level back item and skips the upgrade detour when backing out.
     */
    private static boolean replayFlag;
    /**
     * Chooses the three-row result layout (for state 3) instead of the four-row one (for state 1)
     * in buildSettingsMenu.
     */
    private static boolean compactResult;
    /**
     * Set when the very first level is started from the difficulty choice, so backing out returns
     * to that choice; cleared once currentLevel reaches 1.
     */
    private static boolean firstLevelPending;
    /**
     * Scroll position applied by the last onMenuShown call.
     */
    private static int savedScroll;
    /**
     * Width between the two HUD corner images, set by layoutHud; used as the top bar width and to
     * place a marker at screenRight - 66.
     */
    public static int screenRight;
    private static String levelTitle;
    /**
     * True when the level came from the numbered level list, so leaving the result or upgrade
     * screen goes back to that list.
     */
    private static boolean debugPick;
    /**
     * Step reached by advanceInit, reset to 0 when it finishes or when splashBg has been cleared.
     */
    private static int initStep;
    /**
     * Candidate hint indices; updateRandom sets entries 0, 4 and 7 to -1 when their hint does not
     * apply, and only entries that are not -1 can be picked.
     */
    private static int[] tipIndices;
    /**
     * startTick is the time the current splash phase began; splashState is the phase of
     * updateSplash (0, 2 or 3); splashImage is the picture for that phase.
     */
    private int startTick;
    private static int splashState;
    private SpriteImage splashImage;

    /**
     * Leaves room for HUD images 4 and 3 at the sides; drawLevelScreen and the info page draw the
     * top bar and a marker relative to this width.
     */
    protected final void layoutHud() {
        screenRight = GameCanvas.screenWidth - GameCanvas.images[4].image.getWidth() - GameCanvas.images[3].image.getWidth();
    }

    /**
     * Starts a new save: the first upgrade row is owned at level 0 and the other six are -1. The
     * committed and pending arrays get separate instances so edits on the upgrade screen stay
     * apart until committed. The 11 achievement flags must match the count readState and
     * writeState use.
     */
    public static void resetState() {
        currentLevel = 0;
        PlayerData.upgradeLevels = new byte[]{0, -1, -1, -1, -1, -1, -1};
        pendingLevels = new byte[]{0, -1, -1, -1, -1, -1, -1};
        PlayerData.coins = 0;
        PlayerData.upgradePoints = 0;
        allUnlocked = false;
        PlayerData.gainA = 0;
        PlayerData.gainB = 0;
        PlayerData.achieved = new boolean[11];
        firstRun = true;
    }

    /**
     * With GameCanvas.fullVersion set and currentLevel at 2 or more, mainMenu is returned as it
     * is; in every other case a menu is passed through the inherited buildPauseMenu first.
     */
    protected final Menu getMainMenu() {
        if (GameCanvas.fullVersion) {
            if (currentLevel >= 2) {
                return mainMenu;
            }

            return buildPauseMenu(mainMenu);
        }
        return buildPauseMenu(GameCanvas.rootMenu);
    }

    /**
     * Rebuilt when the language changed since it was made, so the prompt texts[33] and the confirm
     * label follow the current language.
     */
    protected final Menu getBackMenu() {
        if (exitMenu == null || exitMenu.cachedLanguage != GameCanvas.language) {
            exitConfirmItem = GameCanvas.makeItem(8, GameCanvas.texts);
            exitMenu = GameCanvas.makeConfirmMenu(exitConfirmItem, GameCanvas.rootMenu, GameCanvas.texts[33]);
            exitMenu.cachedLanguage = GameCanvas.language;
        }
        return exitMenu;
    }

    /**
     * Shows the current language's about content under the title texts[i1] joined by "||" to the
     * language name, and stores the menu in GameCanvas.dialogMenu so it can be shown from there.
     */
    private Menu buildNamedMenu(int i1, MenuItem ls) {
        return GameCanvas.dialogMenu = GameCanvas.makeTextMenu(GameCanvas.aboutContent[GameCanvas.language], GameCanvas.texts[i1] + "||" + GameCanvas.languageNames[GameCanvas.language], ls);
    }

    /**
     * Outside PlayerData.mode 2 these key codes change progress straight away and show a toast
     * naming the change. All of them, and every unknown code, return true.
     */
    protected final boolean handleKey(int i1) {
        if (PlayerData.mode == 2)
            return PlayerData.handleKey(i1);
        switch (i1)
        { case 17:
                if (++currentLevel > 10) {
                    currentLevel = 11;
                    allUnlocked = true;
                }
                if (currentLevel == 1) {
                    firstLevelPending = false;
                    GameCanvas.rootMenu = buildLevelMenu();
                }
                buildLevelMenu();
                onMenuShown(GameCanvas.rootMenu);
                GameCanvas.toast("UNLOCK LVL: " + currentLevel);
                break;
            case 34:
                currentLevel = 11;
                allUnlocked = true;
                buildLevelMenu();
                onMenuShown(GameCanvas.rootMenu);
                GameCanvas.toast("UNLOCK ALL LVL");
                break;
            case 51:
                // Acts as if the numbered level list entry had been picked in the current menu.
                handleSelect(chooseLevelItem, GameCanvas.currentMenu);
                GameCanvas.toast("GO TO CHLVL");
                break;
            case 119:
                // Rank is taken from coins first, because the upgrade screen compares it with the
                // row costs.
                PlayerData.rank = GameLogic.rankFor(PlayerData.coins);
                buildUpgradeMenu(menuReturnItem);
                onMenuShown(upgradeMenu);
                GameCanvas.toast("UPGRADE SCREEN");
                break;
            case 136:
                PlayerData.upgradePoints++;
                GameCanvas.toast("+1 UPGRADE POINT");
                break;
            case 153:
                // Sets every row to the top level 3 in both arrays, so no pending edit is left and
                // no further purchase is possible.
                for (int i2 = 0; i2 < PlayerData.upgradeLevels.length; i2++) {
                    byte[] levels = PlayerData.upgradeLevels; pendingLevels[i2] =  3; levels[i2] = 3;
                }
                GameCanvas.toast("ABILITIES HEAVEN"); break;
            default:
                break; }

        return true;
    }

    /**
     * Only slot 0 holds data. Fields must be read in exactly the order writeState writes them:
     * save buffer, language, level, seven upgrade bytes, coins, points, allUnlocked, gainA, gainB,
     * eleven achievement flags, firstRun. A null stream returns and leaves the current values as
     * they are.
     */
    protected final void readState(int i, DataStream in) {
        if (in == null) {
            return;
        }
        switch (i)
        { case 0:
                in.readBytes(GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);
                GameCanvas.language = in.readByte();
                currentLevel = in.readByte();

                PlayerData.upgradeLevels = new byte[7];
                pendingLevels = new byte[7];
                for (int k = 0; k < PlayerData.upgradeLevels.length; k++)
                    pendingLevels[k] = PlayerData.upgradeLevels[k] = in.readByte();
                PlayerData.coins = in.readShort();
                PlayerData.upgradePoints = in.readShort();
                allUnlocked = in.readBoolean();
                PlayerData.gainA = in.readShort();
                PlayerData.gainB = in.readShort();
                PlayerData.achieved = new boolean[11];
                for (int k = 0; k < PlayerData.achieved.length; k++)
                    PlayerData.achieved[k] = in.readBoolean();
                firstRun = in.readBoolean();
                break;
            default:
                break; }

    }

    /**
     * Mirror of readState for slot 0. The upgrade and achievement loops write as many entries as
     * the arrays hold, while readState always reads 7 and 11, so those sizes must stay fixed.
     */
    protected final void writeState(int i, DataStream out) {
        switch (i)
        { case 0:
                out.writeBytes(GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);
                out.writeByte(GameCanvas.language);
                out.writeByte(currentLevel);

                for (int k = 0; k < PlayerData.upgradeLevels.length; k++)
                    out.writeByte(PlayerData.upgradeLevels[k]);
                out.writeShort(PlayerData.coins);
                out.writeShort(PlayerData.upgradePoints);
                out.writeBoolean(allUnlocked);
                out.writeShort(PlayerData.gainA);
                out.writeShort(PlayerData.gainB);

                for (int k = 0; k < PlayerData.achieved.length; k++) {
                    out.writeBoolean(PlayerData.achieved[k]);
                }
                out.writeBoolean(firstRun);
                break;
            default:
                break; }

    }

    /**
     * Each readStrings call consumes the next string table from the record, so this order must
     * match the resource layout. dialogMenu is dropped because it holds text from the previous
     * tables.
     */
    protected final void loadStrings(RecordBlock rec) {
        GameCanvas.texts = GameCanvas.readStrings(GameCanvas.texts, rec);
        hints = GameCanvas.readStrings(hints, rec);
        tipTexts = GameCanvas.readStrings(tipTexts, rec);
        statTitles = GameCanvas.readStrings(statTitles, rec);
        menuLabels = GameCanvas.readStrings(menuLabels, rec);
        statDescriptions = GameCanvas.readStrings(statDescriptions, rec);
        upgradeNames = GameCanvas.readStrings(upgradeNames, rec);
        upgradeValues = GameCanvas.readStrings(upgradeValues, rec);
        iconLabels = GameCanvas.readStrings(iconLabels, rec);
        GameCanvas.dialogMenu = null;
    }

    /**
     * After GameLogic.loadRecord, the record holds five byte gauge sizes, two shorts that are
     * skipped, and a level count. For each level it then holds a background id, two counted lists
     * of byte dialog ids, a time, a score, two ints and a counted list of typed blocks.
     */
    protected final void loadLevelData(RecordBlock rec) {
        GameLogic.loadRecord(rec);

        // These five sizes are only used later, when advanceInit creates the gauges.
        sizeA = rec.readByte();

        sizeB = rec.readByte();

        sizeC = rec.readByte();

        sizeD = rec.readByte();

        sizeE = rec.readByte();
        rec.readShort();
        rec.readShort();
        // Every per-level array here and in PlayerData is sized by this count, so level indices
        // from PlayerData.levelMap must stay below it.
        short len = rec.readShort();
        dialogIndex = 0;
        dialogIdsA = new int[len][];
        dialogIdsB = new int[len][];
        levelBgIds = new int[len];
        PlayerData.levelTimes = new short[len];
        PlayerData.levelScores = new short[len];
        PlayerData.levelGoalA = new int[len];
        PlayerData.levelGoalB = new int[len];
        for (int i = 0; i < len; i++) {


            levelBgIds[i] = rec.readShort();

            short n = rec.readShort();

            dialogIdsA[i] = new int[n]; int j;
            for (j = 0; j < dialogIdsA[i].length; j++) {


                dialogIdsA[i][j] = rec.readByte();
            }

            n = rec.readShort();

            dialogIdsB[i] = new int[n];
            for (j = 0; j < dialogIdsB[i].length; j++) {


                dialogIdsB[i][j] = rec.readByte();
            }

            PlayerData.levelTimes[i] = rec.readShort();

            PlayerData.levelScores[i] = rec.readShort();

            // The two ints become the backdrop colors: startLevel copies levelGoalA into the top
            // and bottom colors and levelGoalB into the frame color.
            PlayerData.levelGoalA[i] = rec.readInt();

            PlayerData.levelGoalB[i] = rec.readInt();

            short blocks = rec.readShort();

            // extra level blocks are read and skipped
            for (j = 0; j < blocks; j++)
            {
                // Types 1, 2 and 3 each carry a short count followed by that many bytes, all
                // discarded. Any other type consumes only its type byte, so an unknown type with a
                // payload would put later reads out of step.
                byte type = rec.readByte();


                switch (type)
                { case 1:
                        {
                            short count = rec.readShort();

                            for (int k = 0; k < count; k++) {



                                rec.readByte(); }
                            break;
                        }
                    case 2:
                        {
                            short count = rec.readShort();

                            for (int k = 0; k < count; k++) {



                                rec.readByte(); }
                            break;
                        }
                    case 3:
                        {
                            short count = rec.readShort();

                            for (int k = 0; k < count; k++) {



                                rec.readByte(); }
                            break;
                        }
                    default:
                        break; }

            }
        }
    }

    /**
     * Called repeatedly; each call runs one step and returns false, and step 3 returns true and
     * resets initStep. From a fresh start, three calls load steps 0 to 2 and the fourth call
     * finishes. When splashBg has been cleared, the sequence restarts from step 0.
     */
    protected final boolean advanceInit() {
        if (splashBg == null) {

            splashBg = loadIconImage(2);
            initStep = 0;
        }
        switch (initStep)
        { case 0:
                loadFontSet();


                // The logo and these two images are needed by the stats screen layout, which reads
                // the height of buttonBg and arrowImage.
                arrowImage = loadIconImage(1);
                buttonBg = loadIconImage(0);


                break;
            case 1:
                rowImage = loadIconImage(3);


                rowHighlight = loadIconImage(4);


                pipImage = loadIconImage(5);


                levelCellImage = loadIconImage(6);


                checkImage = loadIconImage(13);


                break;
            case 2:
                badge0 = loadIconImage(15);


                badge1 = loadIconImage(16);


                badge2 = loadIconImage(17);


                badge3 = loadIconImage(18);


                badge4 = loadIconImage(19);


                badge5 = loadIconImage(20);


                // badge6 and badge7 load icons 22 and 21, the reverse of the numeric order used
                // for the other badges.
                badge6 = loadIconImage(22);


                badge7 = loadIconImage(21);


                badge8 = loadIconImage(23);


                badge9 = loadIconImage(24);


                badge10 = loadIconImage(25);


                badge11 = loadIconImage(26);


                badge12 = loadIconImage(27);


                badge13 = loadIconImage(28);


                break;
            case 3:
                // Shared with GameCanvas rather than loaded, and the pre-level dialog draws its
                // text frame with it.
                panelImage = GameCanvas.images[5];

                digitImage = loadIconImage(7);

                // badgeExtra is only loaded when the final level has just ended (state 3 on level
                // 11); finalMenu paints it.
                if (PlayerData.screenState == 3 && PlayerData.level == 11)
                    badgeExtra = loadIconImage(14);
                titleImage = loadIconImage(11);

                bonusImage = loadIconImage(12);

                // Gauges are created only when missing, so they survive re-initialisation until
                // clearCache drops them. gaugeD and gaugeE share sizeC, and Gauge.init runs once
                // per new size before Gauge.reset.
                if (gaugeMain == null) {
                    gaugeMain = new Gauge(sizeA);
                    Gauge.init(sizeA);
                }
                if (gaugeA == null) {
                    gaugeA = new Gauge(sizeD);
                    Gauge.init(sizeD);
                }
                if (gaugeB == null) {
                    gaugeB = new Gauge(sizeE);
                    Gauge.init(sizeE);
                }
                if (gaugeC == null) {
                    gaugeC = new Gauge(sizeB);
                    Gauge.init(sizeB);
                }
                if (gaugeD == null) {
                    gaugeD = new Gauge(sizeC);
                    gaugeE = new Gauge(sizeC);
                    Gauge.init(sizeC);
                }
                Gauge.reset();
                initStep = 0;
                return true;
            default:
                break; }


        initStep++;
        return false;
    }

    /**
     * The logo is reloaded only when the language changed or the image is missing. Language codes
     * in the list get the file "/mt__" plus the lower-case code, and every other code uses "/mt".
     */
    private static void loadFontSet() {
        if (logoLang != GameCanvas.language || logoImage == null) {

            logoLang = GameCanvas.language;
            logoImage = null;
            String lang = GameCanvas.languageCodes[GameCanvas.language].toLowerCase();
            if (lang.equals("fr") || lang.equals("sn") || lang.equals("pt") || lang.equals("pl") || lang.equals("ru") || lang.equals("es") || lang.equals("bp")) {


                logoImage = ResourceLoader.loadImage("/mt__" + lang);
                return;
            }

            logoImage = ResourceLoader.loadImage("/mt");
        }
    }

    /**
     * Drops the images and gauges loaded by advanceInit, so they can be freed. Clearing splashBg
     * makes the next advanceInit start again from step 0 and rebuild everything, including the
     * gauges the tutorial needs. checkImage, panelImage and levelBackground are kept.
     */
    public static void clearCache() {
        splashBg = null;

        logoImage = null;

        arrowImage = null;


        buttonBg = null;


        rowImage = null;


        rowHighlight = null;


        pipImage = null;


        levelCellImage = null;


        badge0 = null;


        badge1 = null;


        badge2 = null;


        badge3 = null;


        badge4 = null;


        badge5 = null;


        badge6 = null;


        badge7 = null;


        badge8 = null;


        badge9 = null;


        badge10 = null;


        badge11 = null;


        badge12 = null;


        badge13 = null;


        badgeExtra = null;


        digitImage = null;


        bonusImage = null;

        titleImage = null;


        gaugeMain = null;
        gaugeA = null;
        gaugeB = null;
        gaugeC = null;
        gaugeD = null;
        gaugeE = null;
    }

    /**
     * Builds the root menu, the in-game pause menu (homeMenu), the exit flow and both settings
     * menus. The settings items must exist before buildOptionsMenu runs, because it adds them and
     * uses partialSettingsItem as its back item.
     */
    protected final Menu buildMainMenu() {
        GameCanvas.rootMenu = buildLevelMenu();

        resumeGameItem = GameCanvas.makeItem(12, GameCanvas.texts);
        restartGameItem = GameCanvas.makeItem(30, GameCanvas.texts);
        objectiveItem = GameCanvas.makeItem(97, GameCanvas.texts);
        pauseOptionsItem = GameCanvas.makeItem(16, GameCanvas.texts);
        pauseHelpItem = GameCanvas.makeItem(2, GameCanvas.texts);
        quitGameItem = GameCanvas.makeItem(73, GameCanvas.texts);
        Menu m;
        (m = new Menu(15, GameCanvas.screenHeight / 7, 19)).align = 17;
        m.x = GameCanvas.screenWidth / 2;
        m.flags = 160;
        m.listener = GameCanvas.listener;
        m.add(resumeGameItem);
        m.add(restartGameItem);
        m.add(objectiveItem);
        m.add(pauseOptionsItem);
        m.add(pauseHelpItem);
        m.add(quitGameItem);
        GameCanvas.homeMenu = m;
        pauseBackItem = GameCanvas.makeBackItem(4, GameCanvas.homeMenu);
        MenuItem ls5 = GameCanvas.makeBackItem(8, GameCanvas.rootMenu);
        backMenu = GameCanvas.makeItem(1, GameCanvas.texts);
        // From level 2 on, mainMenu is the about-style text menu titled texts[65]; before that, it
        // is a yes/no question whose no side returns to the root.
        if (currentLevel >= 2) {
            mainMenu = buildNamedMenu(65, backMenu);
            mainMenu.flags = 131072; } else {

            mainMenu = GameCanvas.makeYesNoMenu(ls5, backMenu, GameCanvas.texts[61]);
        }
        startButton = new MenuItem(0, GameCanvas.iconA);
        startButton.x = 20;
        volumeItem = new MenuItem(0, GameCanvas.iconB);
        volumeItem.x = 109;
        quitButton = new MenuItem(0, GameCanvas.iconA);
        quitButton.x = 21;
        // With a single language no language item is made and languageItem stays null, which
        // saveSettings and buildOptionsMenu both check.
        if (GameCanvas.languageCount > 1) {
            int[] icons = new int[GameCanvas.languageCount];
            for (int i = 0; i < GameCanvas.languageCount; i++) {
                icons[i] = 0;
            }
            languageItem = new MenuItem(0, icons);
            languageItem.x = 17;
        }
        partialSettingsItem = GameCanvas.makeItem(4, GameCanvas.texts);
        fullSettingsMenu = buildOptionsMenu(false);
        partialSettingsMenu = buildOptionsMenu(true);
        return GameCanvas.rootMenu;
    }

    /**
     * The first call creates every root item, the play menu and the back items; later calls keep
     * them and only clear and refill the root list. The first entry depends on progress:
     * continueItem leads to the tutorial or difficulty flow on a fresh save, and continueLevelItem
     * opens the play menu once a level is done.
     */
    private Menu buildLevelMenu() {
        if (GameCanvas.rootMenu == null) {

            playItem = GameCanvas.makeItem(9, GameCanvas.texts);
            continueItem = GameCanvas.makeItem(114, GameCanvas.texts);
            continueLevelItem = GameCanvas.makeItem(114, GameCanvas.texts);
            yesItem = GameCanvas.makeItem(8, GameCanvas.texts);
            noItem = GameCanvas.makeItem(9, GameCanvas.texts);
            chooseLevelItem = GameCanvas.makeItemText(0, "CHOOSE LEVEL");
            resumeItem = GameCanvas.makeItem(28, GameCanvas.texts);
            levelSelectItem = GameCanvas.makeItem(99, GameCanvas.texts);
            restartItem = GameCanvas.makeItem(26, GameCanvas.texts);
            restartConfirmItem = GameCanvas.makeItem(8, GameCanvas.texts);
            optionsItem = GameCanvas.makeItem(16, GameCanvas.texts);
            if (GameCanvas.bonusContent != null)
                bonusItem = GameCanvas.makeItem(66, GameCanvas.texts);
            if (GameCanvas.extraContent != null) {
                extraItem = GameCanvas.makeItem(116, GameCanvas.texts);
            }
            helpItem = GameCanvas.makeItem(2, GameCanvas.texts);
            aboutItem = GameCanvas.makeItem(3, GameCanvas.texts);
            statsItem = GameCanvas.makeItem(29, GameCanvas.texts);
            exitItem = GameCanvas.makeItem(1, GameCanvas.texts);

            // The root menu must exist before the back items below, since each back item stores
            // the menu it returns to.
            GameCanvas.rootMenu = GameCanvas.newMenu();

            playMenu = buildPlayMenu();

            backToRootItem = GameCanvas.makeBackItem(4, GameCanvas.rootMenu);

            closeToRootItem = GameCanvas.makeBackItem(9, GameCanvas.rootMenu);

            menuReturnItem = GameCanvas.makeBackItem(15, GameCanvas.rootMenu);

            levelSelectBackItem = GameCanvas.makeBackItem(4, levelSelectMenu);
            playBackItem = GameCanvas.makeBackItem(4, playMenu);
            GameCanvas.urlItem = GameCanvas.makeItem(8, GameCanvas.texts);
        } else {
            GameCanvas.rootMenu.items.removeAllElements();
        }
        if (currentLevel == 0) {
            GameCanvas.rootMenu.add(continueItem);
        } else {
            GameCanvas.rootMenu.add(continueLevelItem);
        }
        GameCanvas.rootMenu.add(optionsItem);
        // The bonus and extra entries appear only when their content was present the first time
        // the items were built.
        if (bonusItem != null)
            GameCanvas.rootMenu.add(bonusItem);
        if (extraItem != null)
            GameCanvas.rootMenu.add(extraItem);
        GameCanvas.rootMenu.add(helpItem);
        GameCanvas.rootMenu.add(statsItem);
        GameCanvas.rootMenu.add(aboutItem);
        GameCanvas.rootMenu.add(exitItem);

        return GameCanvas.rootMenu;
    }

    /**
     * Reused across calls and refilled each time; once allUnlocked is set the resume entry is
     * dropped, leaving level select and restart.
     */
    private Menu buildPlayMenu() {
        if (playMenu == null) {
            playMenu = GameCanvas.newMenu();
        } else {
            playMenu.items.removeAllElements();
        }  if (allUnlocked) {
            playMenu.add(levelSelectItem);
            playMenu.add(restartItem);
        } else {
            playMenu.add(resumeItem);
            playMenu.add(levelSelectItem);
            playMenu.add(restartItem);
        }
        playMenu.backItem = menuReturnItem;
        return playMenu;
    }

    /**
     * Builds the tutorial screen for the current stepIndex: its text comes from
     * iconLabels[stepIndex] and its background from text image 6, which levelBgIndex records so a
     * later startLevel reloads the level image. Steps 12 to 19 also reset the tab and caption, and
     * every listed step sends gaugeMain back to target 0. gaugeMain must already exist, so
     * advanceInit must have finished.
     */
    private Menu buildAbilityMenu() {
        if (introMenu == null) {
            introMenu = new Menu(GameCanvas.images[3].image.getWidth() + 15, GameCanvas.images[3].image.getHeight() >> 1, 19);
            introMenu.flags = 648;
            introMenu.flags |= 32768;
            introMenu.y = 100;
            introMenu.align = 20;
            TextWidget.setText(iconLabels[stepIndex], GameCanvas.screenWidth - 48, 1, GameCanvas.screenHeight - 140, 20); } else {

            introMenu.items.removeAllElements();

            introMenu.layout();
            TextWidget.setText(iconLabels[stepIndex], GameCanvas.screenWidth - 48, 1, GameCanvas.screenHeight - 140, 20);
        }
        levelBgIndex = 6;

        levelBackground = loadTextImage(6);
        // Steps 0 and 9 also hide the previous value and make gaugeMain visible. Every step not
        // listed uses caption 23 and keeps tabIndex.
        switch (stepIndex)
        { case 0:
            case 9:
                tabIndex = 0;

                gaugeMain.value = 0;
                gaugeMain.visible = true;
                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            case 12:
                labelIndex = 27;
                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            case 13:
                tabIndex = 1;

                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            case 15:
                tabIndex = 2;

                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            case 17:
                tabIndex = 4;

                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            case 19:
                tabIndex = 3;

                gaugeMain.setTarget(0);
                gaugeMain.update();
                break;
            default:
                labelIndex = 23;

                break; }


        return introMenu;
    }

    /**
     * With flag true this gives the in-game settings, holding only the two button items; with flag
     * false it also holds volume, language when more than one exists, and the erase entry. The
     * erase items are created and added only while eraseItem is still null.
     */
    private Menu buildOptionsMenu(boolean flag) {
        Menu m = GameCanvas.newMenu();
        m.add(startButton);
        m.add(quitButton);
        if (!flag)
            m.add(volumeItem);
        if (!flag && GameCanvas.languageCount > 1) {
            m.add(languageItem);
        }
        if (!flag && eraseItem == null) {

            eraseConfirmItem = GameCanvas.makeItem(8, GameCanvas.texts);
            eraseItem = GameCanvas.makeItem(71, GameCanvas.texts);
            m.add(eraseItem);
        }
        m.backItem = partialSettingsItem;
        m.listener = this;
        m.layout();
        return m;
    }

    /**
     * Help menu shared by the main and pause menus; the caller passes the back item, so the same
     * menu returns to whichever menu opened it. The tutorial entry appears only in PlayerData.mode
     * 0. scrollY is set to scrollMax so onMenuShown snaps from the bottom.
     */
    private Menu buildStatsMenu(MenuItem b) {
        if (helpMenu == null) {

            helpMenu = GameCanvas.newMenu();

            controlsItem = GameCanvas.makeItem(27, GameCanvas.texts);

            controlsAltItem = GameCanvas.makeItem(106, GameCanvas.texts);
            hudItem = GameCanvas.makeItem(85, GameCanvas.texts);

            iconsItem = GameCanvas.makeItem(105, GameCanvas.texts);

            tutorialItem = GameCanvas.makeItem(108, GameCanvas.texts);
            helpBackItem = GameCanvas.makeBackItem(4, helpMenu);
        } else {
            helpMenu.items.removeAllElements();
            helpMenu.scrollY = helpMenu.scrollMax;
        }  helpMenu.add(controlsItem);
        helpMenu.add(hudItem);
        helpMenu.add(iconsItem);
        if (PlayerData.mode == 0) {

            helpMenu.add(tutorialItem);
        }

        helpMenu.backItem = b;
        helpMenu.listener = this;
        helpMenu.layout();
        return helpMenu;
    }

    /**
     * Adds the four control labels with a "|" text between each pair and none after the last.
     */
    private Menu buildTextMenu(MenuItem b) {
        if (textMenu == null) {
            textMenu = GameCanvas.newTextMenu();
            textMenu.flags |= 512;
        } else {
            textMenu.items.removeAllElements();
        }  for (int i = 0; i < 4; i++) {
            textMenu.addText(menuLabels[i]);
            if (i != 3)
                textMenu.addText("|");
        }
        textMenu.backItem = b;
        return textMenu;
    }

    /**
     * The five labels are positioned below the HUD corner image; paintMenu draws the numbered HUD
     * markers on top of this menu.
     */
    private Menu buildInfoMenu(MenuItem b) {
        if (infoMenu == null) {
            infoMenu = new Menu(GameCanvas.images[3].image.getWidth() + 15, GameCanvas.images[3].image.getHeight() >> 1, 26);
            infoMenu.flags = 648;
            infoMenu.y = (GameCanvas.images[3].image.getHeight() >> 1) + 25;
            infoMenu.align = 20; } else {

            infoMenu.items.removeAllElements();
        }
        for (int j = 8; j < 13; j++)
            infoMenu.addText(menuLabels[j]);
        infoMenu.backItem = b;
        return infoMenu;
    }

    /**
     * For each icon index it adds an image item, then the name, a space and the value text, with a
     * "|" after every entry but the last. upgradeNames and upgradeValues need at least as many
     * entries as icons.
     */
    private Menu buildIconMenu(MenuItem b, int[] icons) {
        if (iconMenu == null) {
            iconMenu = GameCanvas.newTextMenu();
            iconMenu.flags |= 512; } else {

            iconMenu.items.removeAllElements();
        }  for (int i = 0; i < icons.length; i++) {

            if (icons != null) {
                MenuItem item = new MenuItem(4, GameCanvas.images[icons[i]]);
                iconMenu.add(item);
            }
            iconMenu.addText(upgradeNames[i]);
            iconMenu.addText(" ");
            iconMenu.addText(upgradeValues[i]);
            if (i != icons.length - 1)
                iconMenu.addText("|");
        }
        iconMenu.backItem = b;
        return iconMenu;
    }


    /**
     * Computes the percentage for the current stats page; the page title and description are
     * refilled in place when the menu already exists.
     */
    private Menu buildStatsScreen() {
        // The list starts below two lines of font 4, the badge image and fixed gaps of 20, 35 and
        // 7 pixels.
        int y = 2 * FontRenderer.fontHeight(4) + buttonBg.image.getHeight() + 20 + 35 + 7;
        if (statsScreenMenu == null) {
            statsScreenMenu = new Menu(25, y, 26);
            statsScreenMenu.flags = 648;
            statsScreenMenu.align = 20;
            statsScreenMenu.x = 25;
            statsScreenMenu.y = y;
            statsScreenMenu.style = 1;
            statsScreenMenu.addText(statTitles[statIndex]);
            statsScreenMenu.backItem = backToRootItem;
            TextWidget.setText(statDescriptions[statIndex], GameCanvas.screenWidth - 40, 4, 2 * FontRenderer.fontHeight(4), 17); } else {

            statsScreenMenu.items.removeAllElements();
            statsScreenMenu.scrollY = statsScreenMenu.scrollMax;
            statsScreenMenu.addText(statTitles[statIndex]);
            statsScreenMenu.layout();
            TextWidget.setText(statDescriptions[statIndex], GameCanvas.screenWidth - 40, 4, 2 * FontRenderer.fontHeight(4), 17);
        }

        // Each case turns progress into a percentage, then it is capped at 100. For example, with
        // gainB at 7, page 0 gives 70 and page 1 gives 14. Page 6 keeps 0 because paintMenu checks
        // currentLevel instead.
        statValue = 0;
        statCount = 0;
        switch (statIndex)
        { case 0:
                statValue = 10 * PlayerData.gainB;
                break;
            case 1:
                statValue = 2 * PlayerData.gainB;
                break;
            case 2:
                statValue = PlayerData.gainB;
                break;
            case 3:
                statValue = 10 * PlayerData.gainA;
                break;
            case 4:
                statValue = 2 * PlayerData.gainA;
                break;
            case 5:
                statValue = PlayerData.gainA;
                break;
            case 7:
                // With currentLevel at 11 this gives 100; at 5 it gives 500 / 11 = 45 by integer
                // division.
                statValue = 100 * currentLevel / 11;
                break;
            case 8:
                // statCount becomes the highest owned level plus one: a row at level 3 gives 4,
                // and 25 times 4 is 100.
                for (int i = 0; i < PlayerData.upgradeLevels.length; i++) {
                    if (statCount < PlayerData.upgradeLevels[i] + 1)
                        statCount = PlayerData.upgradeLevels[i] + 1;
                }
                statValue = 25 * statCount;
                break;
            case 9:
                // Counts owned rows (those not -1) out of seven: four owned gives 400 / 7 = 57.
                for (int i = 0; i < PlayerData.upgradeLevels.length; i++) {
                    if (PlayerData.upgradeLevels[i] != -1)
                        statCount++;
                }
                statValue = 100 * statCount / 7;
                break;
            case 10:
                // Adds level plus one per row, so an unowned row adds 0 and a row at level 3 adds
                // 4; 28 is seven rows at level 3.
                for (int i = 0; i < PlayerData.upgradeLevels.length; i++) {
                    statCount += PlayerData.upgradeLevels[i] + 1;
                }
                statValue = 100 * statCount / 28;
                break;
            case 11:
                // A single achievement already reaches 100 here after the cap; page 12 needs 6 and
                // page 13 needs all 11.
                for (int i = 0; i < PlayerData.achieved.length; i++) {
                    if (PlayerData.achieved[i])
                        statCount++;
                }
                statValue = 100 * statCount;
                break;
            case 12:
                for (int i = 0; i < PlayerData.achieved.length; i++) {
                    if (PlayerData.achieved[i])
                        statCount++;
                }
                statValue = 100 * statCount / 6;
                break;
            case 13:
                for (int i = 0; i < PlayerData.achieved.length; i++) {
                    if (PlayerData.achieved[i])
                        statCount++;
                }
                statValue = 100 * statCount / 11;
                break;
            default:
                break; }

        if (statValue > 100) {
            statValue = 100;
        }
        return statsScreenMenu;
    }

    /**
     * Prepares the result screen. It decides whether a confirm leads to the upgrade screen, picks
     * the three- or four-row layout, and works out how far the rows can scroll. The row values
     * themselves are drawn later by drawUpgradeList from PlayerData.
     */
    private Menu buildSettingsMenu() {
        if (resultMenu == null) {
            int y = DrawUtil.panelHeight(2, 66);
            resultMenu = new Menu(GameCanvas.screenWidth - 30, y);
            resultMenu.flags = 8;
            resultMenu.flags = 128;
            resultMenu.align = 20;
            resultMenu.x = 15;
            resultMenu.y = 2;
            resultHeader = GameCanvas.makeItem(28, GameCanvas.texts); } else {

            resultMenu.items.removeAllElements();
        }
        if (PlayerData.upgradePoints > 0) {
            hasUpgradePoints = true;
        } else {
            hasUpgradePoints = false;
        }  resultMenu.backItem = menuReturnItem;
        resultMenu.headerItem = resultHeader;
        resultMenu.layout();
        scrollOffset = 0;
        scrollBase = 40;

        // The space left below scrollBase after the bottom bar and margins; a pending level-up
        // banner takes 24 more. For example, a 320-pixel screen without level-up gives 320 - 19 -
        // 2 - 40 = 259.
        scrollLimit = GameCanvas.screenHeight - 19 - (levelUp ? 24 : 0) - 2 - scrollBase;
        if (compactResult) {
            rowHeights = new int[] { 36, 36, 36 };
            rowTypes = new int[] { 2, 3, 4 };
        } else {
            rowHeights = new int[] { 36, 36, 36, 36 };
            rowTypes = new int[] { 0, 1, 3, 4 };
        }
        // count the rows that fit, starting from the last one
        int sum = rowHeights[rowHeights.length - 1] + 2;
        // Example with four 36-pixel rows: a limit of 259 fits them all, the loop runs past 0 and
        // maxScroll ends at 0. A limit of 139 fits rows 3 and 2, breaks at row 1, and lets
        // scrollOffset reach 1.
        int i = rowHeights.length - 1;
        for (; i >= 0; sum += rowHeights[i] + 2, i--) {
            if (sum + rowHeights[i] > scrollLimit)
                break;
        }  maxScroll = i;
        // A negative index means every row fits, so no scrolling is allowed.
        if (i < 0) {
            maxScroll = 0;
        }
        return resultMenu;
    }

    /**
     * Opens the upgrade screen with the selection at row 0. When the screen is a stop on the way
     * into a level, it loads that level's background and colors now so the backdrop matches. b
     * becomes the menu's back item, which handleMenuKey compares with menuReturnItem when the
     * screen is left.
     */
    private Menu buildUpgradeMenu(MenuItem b) {
        if (upgradeMenu == null) {
            int y = DrawUtil.panelHeight(2, 20);
            upgradeMenu = new Menu(GameCanvas.screenWidth, y);
            upgradeMenu.flags = 8;
            upgradeMenu.flags = 128;
            upgradeMenu.align = 20;
            upgradeMenu.x = 0;
            upgradeMenu.y = 2;
            upgradeHeader = GameCanvas.makeItem(28, GameCanvas.texts); } else {

            upgradeMenu.items.removeAllElements();
        }
        if (pendingLevelPick) {
            int bgId;
            // The background comes from the mapped level id, while the colors are read from the
            // goal tables at level index + 1.
            if (playingCurrent) {
                bgId = levelBgIds[PlayerData.levelMap[currentLevel]]; PlayerData.backColorTop = PlayerData.backColorBottom = PlayerData.levelGoalA[currentLevel + 1]; PlayerData.frameColor = PlayerData.levelGoalB[currentLevel + 1]; } else {

                bgId = levelBgIds[PlayerData.levelMap[selectedLevel]]; PlayerData.backColorTop = PlayerData.backColorBottom = PlayerData.levelGoalA[selectedLevel + 1]; PlayerData.frameColor = PlayerData.levelGoalB[selectedLevel + 1];
            }
            if (levelBgIndex != bgId) {
                levelBgIndex = bgId;
                levelBackground = null;
                levelBackground = loadTextImage(levelBgIndex);
            }
        }
        listTop = 50;
        // Space for rows between listTop and the 95-pixel description box above the bottom bar.
        listBottom = GameCanvas.screenHeight - 19 - 95 - listTop;
        selectedRow = 0;
        visibleRow = 0;
        previewRow = 0;
        costNeeded = 0;
        showCost = false;
        // Counts how many rows fit. With 30-pixel rows and listBottom at 156, sums of 62, 94 and
        // 126 fit and 158 does not, so firstVisible is 3.
        int sum = rowImage.image.getHeight() + 2;
        int i = 0;
        for (; i <= 6; sum += rowImage.image.getHeight() + 2, i++) {
            if (sum + rowImage.image.getHeight() > listBottom)
                break;
        }  firstVisible = i;
        // i starts at 0 and only grows, so this check never changes firstVisible.
        if (i < 0)
            firstVisible = 0;
        // Resets the text widget and shows the description of row 0, matching selectedRow.
        TextWidget.reset();
        TextWidget.setShortText(upgradeValues[selectedRow], 140, 0, 20);
        upgradeMenu.backItem = b;
        upgradeMenu.headerItem = upgradeHeader;
        return upgradeMenu;
    }

    /**
     * Lays out the level grid and resets the cursor to level 0. gridCols must match the wrapping
     * drawLevelGrid does, because moving up or down steps the cursor by gridCols.
     */
    private Menu buildLevelSelect() {
        if (levelSelectMenu == null) {
            levelSelectMenu = GameCanvas.newTextMenu();
            levelSelectMenu.flags = 128; } else {

            levelSelectMenu.items.removeAllElements();
        }  levelSelectMenu.headerItem = GameCanvas.makeItem(28, GameCanvas.texts);
        levelSelectMenu.backItem = playBackItem;
        gridTop = 36;
        gridRight = GameCanvas.screenWidth - 44;
        gridBottom = GameCanvas.screenHeight - 19 - 36 - 5;
        selectedLevel = 0;
        // Each cell is one third of the three-frame cell image wide, plus 8 pixels of gap. With
        // 50-pixel cells and gridRight 196, sums 108 and 166 fit and 224 does not, so gridCols is
        // 3.
        int sum = levelCellImage.image.getWidth() / 3 + 8;
        int i = 0;
        for (; i <= 10; sum += levelCellImage.image.getWidth() / 3 + 8, i++) {
            if (sum + levelCellImage.image.getWidth() / 3 > gridRight)
                break;
        }  gridCols = i + 1;
        if (gridCols < 0)
            gridCols = 0;
        // Follows the same wrap rule as drawLevelGrid for all 11 cells to find the y of the last
        // row.
        sum = gridTop;
        int left = 22;
        gridStepY = 7;

        // shrink the grid spacing when all 11 cells do not fit
        for (int j = 0; j < 11; j++) {

            if (left + levelCellImage.image.getWidth() / 3 > gridRight + 22) {
                left = 22;
                sum += levelCellImage.image.getHeight() + gridStepY;
            }
            left += 8 + levelCellImage.image.getWidth() / 3;
        }

        // When the last row would pass gridBottom, the row gap drops from 7 to 3 and the grid
        // moves up 4 pixels.
        if (sum + levelCellImage.image.getHeight() > gridBottom) {
            gridStepY = 3;
            gridTop = 32;
        }
        return levelSelectMenu;
    }

    /**
     * Difficulty choice: the three items carry values 0, 1 and 2, which handleSelect stores as
     * option 3 before starting the first level.
     */
    private Menu buildMenuChoice() {
        if (levelMenuChoice == null) {
            levelMenuChoice = GameCanvas.newMenu();

            levelMenuChoice.y = 24 + GameCanvas.screenHeight / 3;
            choiceA = GameCanvas.makeItem(110, GameCanvas.texts); choiceA.value = 0;

            choiceB = GameCanvas.makeItem(111, GameCanvas.texts); choiceB.value = 1;

            choiceC = GameCanvas.makeItem(112, GameCanvas.texts); choiceC.value = 2; } else {

            levelMenuChoice.items.removeAllElements();
        }
        TextWidget.reset();
        // The prompt texts[113] sits in the upper third of the screen, and the menu starts 24
        // pixels below that.
        TextWidget.setText(GameCanvas.texts[113], GameCanvas.screenWidth - 40, 1, GameCanvas.screenHeight / 3, 20);
        levelMenuChoice.add(choiceA);
        levelMenuChoice.add(choiceB);
        levelMenuChoice.add(choiceC);
        levelMenuChoice.backItem = menuReturnItem;
        return levelMenuChoice;
    }

    /**
     * Runs only while the tutorial menu is shown. A negative animPhase counts up once per call; on
     * reaching 0 the tutorial moves to the next step and waits for input again. For example,
     * animPhase -20 gives 20 calls of animation.
     */
    protected final void tickTimers() {
        if (GameCanvas.currentMenu == introMenu) {
            if (animPhase < 0 && ++animPhase == 0) {
                stepIndex++;
                buildAbilityMenu();
                animPhase = 1;
            }
            animTick++;
        }
    }

    /**
     * Handles raw keys for the custom screens, checking each known menu in turn; keys not handled
     * here reach super.handleMenuKey. Keys come in pairs with the same effect, such as 9 and 18 or
     * 3 and 17.
     */
    protected final void handleMenuKey(Menu m, int key) {
        // Keys 7 or 20 go to the next stats page and 5 or 19 to the previous one, clamped at both
        // ends. Each move rebuilds the page so statValue is recomputed.
        if (m == statsScreenMenu) {
            if (key == 7 || key == 20) {
                if (++statIndex > statTitles.length - 1) {
                    statIndex = statTitles.length - 1;
                }
                onMenuShown(buildStatsScreen());
                return;
            }
            if (key == 5 || key == 19) {
                if (--statIndex < 0) {
                    statIndex = 0;
                }
                onMenuShown(buildStatsScreen());
                return;
            }
        }
        if (m == introMenu) {
            // Even steps above 9 are interactive. After their own handling, only keys 15 and 13 go
            // on to the general tutorial keys below, so confirm keys cannot skip a demo while it
            // waits.
            if (stepIndex > 9 && stepIndex % 2 == 0) {
                // Each demo step starts its animation on key 16 or 6, but only while animPhase is
                // 1; tickTimers then moves to the next step when the count reaches 0.
                switch (stepIndex)
                { case 10:
                        if (animPhase == 1 && (key == 16 || key == 6)) {
                            animPhase = -20;
                            gaugeA.visible = true;
                            gaugeA.setTarget(0);
                            gaugeA.update();
                            gaugeA.x = GameCanvas.screenWidth >> 1;
                            gaugeA.y = GameCanvas.screenHeight - 35;
                            gaugeMain.setTarget(1);
                            gaugeMain.update();
                        }
                        break;
                    // Step 12 cycles tabIndex over 0 to 4. Keys 3 or 17 go forward and set caption
                    // 28. Keys 9 or 18 go back, and also finish the step when the caption is one
                    // of the listed ones, so after build (caption 27) a 3/17 press must come
                    // first.
                    case 12:
                        if (key != 9 && key != 18) {
                            if (key != 3 && key != 17) {
                                break;
                            }
                            if (++tabIndex > 4) {
                                tabIndex = 0;
                            }
                            labelIndex = 28;
                            TextWidget.setShortText(iconLabels[labelIndex], GameCanvas.screenWidth - 50, 1, 33);
                            break;
                        }
                        if (--tabIndex < 0) {
                            tabIndex = 4;
                        }
                        if (labelIndex != 28 && labelIndex != 32 && labelIndex != 35 && labelIndex != 30) {
                            break;
                        }
                        stepIndex++;
                        buildAbilityMenu();
                        animPhase = 1;
                        break;
                    // Step 14 runs a five-frame effect drawn by drawLevelScreen while animPhase is
                    // negative.
                    case 14:
                        if (animPhase == 1 && (key == 16 || key == 6)) {
                            animPhase = -5;
                            gaugeMain.setTarget(1);
                            gaugeMain.update();
                        }
                        break;
                    // Step 16 places gaugeB one fifteenth of the screen width per step beyond
                    // twice that width off the right edge; drawLevelScreen then slides it across
                    // over the 29 frames.
                    case 16:
                        if (animPhase == 1 && (key == 16 || key == 6)) {
                            animPhase = -29;
                            gaugeB.value = 0;
                            gaugeB.visible = true;
                            gaugeB.setTarget(2);
                            gaugeB.update();
                            int i = GameCanvas.screenWidth / 15;
                            gaugeB.x = GameCanvas.screenWidth + i * 2;
                            gaugeB.y = GameCanvas.screenHeight >> 1;
                            gaugeMain.setTarget(1);
                            gaugeMain.update();
                        }
                        break;
                    // Step 18 shows three gauges at once with targets 0, 1 and 4.
                    case 18:
                        if (animPhase == 1 && (key == 16 || key == 6)) {
                            animPhase = -25;
                            gaugeC.visible = true;
                            gaugeC.setTarget(0);
                            gaugeC.update();
                            gaugeD.visible = true;
                            gaugeD.setTarget(1);
                            gaugeD.update();
                            gaugeE.visible = true;
                            gaugeE.setTarget(4);
                            gaugeE.update();
                            gaugeMain.setTarget(1);
                            gaugeMain.update();
                        }
                        break;
                    case 20:
                        if (animPhase == 1 && (key == 16 || key == 6)) {
                            animPhase = -20;
                            gaugeMain.setTarget(3);
                            gaugeMain.update();
                        }
                        break;
                    default:
                        break; }

                // Any other key is consumed here while on an interactive step.
                if (key != 15 && key != 13)
                    return;
            }
            // Key 14 is also accepted here. Step 5 jumps straight to 9, so steps 5 to 8 are never
            // shown. Going past 21 ends the tutorial.
            if (key == 14 || key == 16 || key == 6) {


                if (++stepIndex == 5) {
                    stepIndex = 9;
                }
                if (stepIndex > 21) {
                    // A tutorial opened from help returns to the help menu; one offered at the
                    // first Continue goes on to the difficulty choice.
                    if (pendingHelp) {
                        pendingHelp = false;


                        onMenuShown(helpMenu);
                        return;
                    }

                    onMenuShown(buildMenuChoice());
                    return;
                }
                buildAbilityMenu();
                animPhase = 1;
                if (stepIndex > 9) {
                    TextWidget.setShortText(iconLabels[labelIndex], GameCanvas.screenWidth - 50, 1, 33);
                }
                return;
            }  if (key == 9 || key == 18) {
                TextWidget.scroll(16);
                return;
            }
            if (key == 3 || key == 17) {
                TextWidget.scroll(8);
                return;
            }
            // Back leaves the tutorial early, to helpMenu or the root, by the same pendingHelp
            // rule as the normal end.
            if (key == 15) {
                if (pendingHelp) {
                    pendingHelp = false;
                    onMenuShown(helpMenu);
                    return;
                }
                onMenuShown(GameCanvas.rootMenu);
                return;
            }
        }
        // Keys 9 or 18 and 3 or 17 scroll the result rows within 0 to maxScroll. Key 15 clears
        // levelUp and then falls through to super.handleMenuKey.
        if (m == resultMenu) {
            if (key != 14 && key != 6 && key != 16) {
                if (key == 15) {
                    levelUp = false;
                } else {
                    if (key == 9 || key == 18) {
                        if (++scrollOffset > maxScroll) {
                            scrollOffset = maxScroll;
                        }
                        return;
                    }
                    if (key == 3 || key == 17) {
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        return;
                    }
                }
            } else {
                // On confirm, the order of checks is: spend upgrade points, then the level grid
                // once the game is done, then replay the current level, then go back to the
                // numbered level list, and otherwise show the level grid.
                if (hasUpgradePoints) {
                    buildUpgradeMenu(menuReturnItem);
                    onMenuShown(upgradeMenu);
                } else if (currentLevel == 11) {
                    buildLevelSelect();
                    onMenuShown(levelSelectMenu);
                } else if (playingCurrent) {
                    replayFlag = true;
                    startLevel(PlayerData.levelMap[currentLevel]);
                    playedLevel = currentLevel;
                } else if (debugPick) {
                    debugPick = false;
                    onMenuShown(levelListMenu);
                } else {
                    onMenuShown(levelSelectMenu);
                }
                levelUp = false;
            }
        }
        // Pre-level dialog: confirm keys move to the next page, and after the last page the level
        // title is set and the game starts.
        if (m == levelPlayMenu) {
            if (key == 16 || key == 14 || key == 6) {
                // The page text is refreshed only while pages remain. Past the end, dialogIndex
                // goes back to 0 so the next startLevel opens on page one.
                if (++dialogIndex < dialogIdsA[PlayerData.level].length) {
                    TextWidget.setText(tipTexts[dialogIdsA[PlayerData.level][dialogIndex]], GameCanvas.screenWidth - 40, 1, DialogLayout.textHeight, 20);
                }
                if (dialogIndex >= dialogIdsA[PlayerData.level].length) {
                    dialogIndex = 0;
                    levelTitle = GameCanvas.texts[94] + " " + (playedLevel + 1);
                    startGame();
                }
                return;
            }  if (key == 9 || key == 18) {
                TextWidget.scroll(16);
                return;
            }
            if (key == 3 || key == 17) {
                TextWidget.scroll(8);
                return;
            }
            // Backing out of the dialog: with unspent points (outside a replay) it goes to the
            // upgrade screen marked as a level stop. Otherwise it returns to the grid, the
            // difficulty choice or the play menu, and it falls back to the root for replays and
            // for levels from the numbered list.
            if (key == 15) {
                dialogIndex = 0;
                if (!debugPick) {
                    if (PlayerData.upgradePoints > 0 && !replayFlag) {
                        TextWidget.reset();
                        TextWidget.setShortText(upgradeValues[selectedRow], 140, 0, 20);
                        pendingLevelPick = true;
                        replayFlag = false;
                        onMenuShown(upgradeMenu);
                        return;
                    }
                    if ((fromSelect && !playingCurrent) || (fromSelect && currentLevel == selectedLevel)) {
                        onMenuShown(levelSelectMenu);
                        return;
                    }
                    if (firstLevelPending) {
                        onMenuShown(buildMenuChoice());
                        return;
                    }
                    if (!replayFlag) {
                        onMenuShown(playMenu);
                        return;
                    }
                }
                onMenuShown(GameCanvas.rootMenu);
                return;
            }
        }
        // Upgrade screen: keys 9/18 and 3/17 move the selection within rows 0 to 6, confirm-type
        // keys buy a level, keys 5/19 refund one, and keys 15 and 14 commit and leave.
        if (m == upgradeMenu) {
            if (key == 9 || key == 18) {
                selectedRow++;
                showCost = false;
                // Moving the selection onto the first row past the drawn ones scrolls the view so
                // that row is last: previewRow = selectedRow - firstVisible. With 3 rows visible,
                // selecting row 3 makes row 0 scroll out.
                if (selectedRow <= 6 && selectedRow == visibleRow) {
                    previewRow = selectedRow - firstVisible;
                }
                if (selectedRow > 6)
                    selectedRow = 6;
                TextWidget.setShortText(upgradeValues[selectedRow], 140, 0, 20);
                return;
            }
            if (key == 3 || key == 17) {
                showCost = false;
                // Moving up from the top drawn row scrolls the view up by one.
                if (selectedRow >= 1 && selectedRow == previewRow) {
                    previewRow--;
                }
                if (--selectedRow < 0) {
                    selectedRow = 0;
                }
                TextWidget.setShortText(upgradeValues[selectedRow], 140, 0, 20);
                return;
            }
            // A level can be bought only below level 3, with the rank at least the cost of the
            // next level and a point to spend. An unowned row (-1) uses cost index 0. If the next
            // index is past the cost table, costNeeded keeps its previous value.
            if (key == 16 || key == 6 || key == 7 || key == 20) {
                if (pendingLevels[selectedRow] != 3) {
                    if (pendingLevels[selectedRow] + 1 <= PlayerData.rankCosts.length - 1) {
                        costNeeded = PlayerData.rankCosts[pendingLevels[selectedRow] + 1];
                    }
                    if (PlayerData.rank >= costNeeded) {
                        if (PlayerData.upgradePoints > 0) {
                            byte mapped;
                            if ((mapped = pendingLevels[selectedRow]) != 3) {
                                pendingLevels[selectedRow] = (byte)(mapped + 1);
                                PlayerData.upgradePoints--;
                            }
                            return;
                        }
                    } else {
                        // Rank too low: the row shows the rank needed, until the selection moves
                        // or a refund key is pressed.
                        showCost = true;
                    }
                }
                return;
            }
            if (key == 5 || key == 19) {
                showCost = false;
                // A refund works only while pending is above the committed level, so levels saved
                // earlier cannot be sold back.
                if (PlayerData.upgradeLevels[selectedRow] != pendingLevels[selectedRow]) {
                    pendingLevels[selectedRow] = (byte)(pendingLevels[selectedRow] - 1);
                    PlayerData.upgradePoints++;
                }
                return;
            }
            // Key 15 commits the pending levels, then leaves for the grid or the play menu,
            // depending on how the screen was reached, unless its back item is menuReturnItem,
            // which sends it to the root.
            if (key == 15) {
                for (int k = 0; k < PlayerData.upgradeLevels.length; k++) {
                    PlayerData.upgradeLevels[k] = pendingLevels[k];
                }
                clearCacheRows(0);
                if (m.backItem != menuReturnItem) {
                    if (fromSelect && pendingLevelPick) {
                        onMenuShown(levelSelectMenu);
                        return;
                    }
                    if (playingCurrent && !replayFlag) {
                        onMenuShown(playMenu);
                        return;
                    }
                }
                onMenuShown(GameCanvas.rootMenu);
                return;
            }
            // Key 14 commits and then continues: back to the grid, start the level this screen was
            // a stop for, replay the current level, or return to the numbered list.
            // pendingLevelPick is cleared in every case.
            if (key == 14) {
                for (int k = 0; k < PlayerData.upgradeLevels.length; k++) {
                    PlayerData.upgradeLevels[k] = pendingLevels[k];
                }
                clearCacheRows(0);
                if (fromSelect && !pendingLevelPick && !playingCurrent) {
                    buildLevelSelect();
                    onMenuShown(levelSelectMenu);
                } else if (allUnlocked && !pendingLevelPick) {
                    replayFlag = false;
                    buildLevelSelect();
                    onMenuShown(levelSelectMenu);
                } else if (pendingLevelPick) {
                    if (playingCurrent) {
                        startLevel(PlayerData.levelMap[currentLevel]);
                        playedLevel = currentLevel;
                    } else {
                        startLevel(PlayerData.levelMap[selectedLevel]);
                        playedLevel = selectedLevel;
                    }
                } else if (playingCurrent) {
                    replayFlag = true;
                    startLevel(PlayerData.levelMap[currentLevel]);
                    playedLevel = currentLevel;
                } else if (debugPick) {
                    debugPick = false;
                    onMenuShown(levelListMenu);
                }
                pendingLevelPick = false;
                return;
            }
        }
        // Level grid: keys 7/20 and 5/19 step one cell and wrap at both ends. Vertical keys move
        // by gridCols only when the target exists; for example, with 3 columns and 10 as the last
        // index, the cursor at 8 stays put.
        if (m == levelSelectMenu) {
            if (key == 7 || key == 20) {
                byte maxLevel = (currentLevel > 10) ? (byte) 10 : currentLevel;
                if (++selectedLevel > maxLevel) {
                    selectedLevel = 0;
                }
                return;
            }
            if (key == 5 || key == 19) {
                byte maxLevel = (currentLevel > 10) ? (byte) 10 : currentLevel;
                if (--selectedLevel < 0) {
                    selectedLevel = maxLevel;
                }
                return;
            }
            if (key == 9 || key == 18) {
                byte maxLevel = (currentLevel > 10) ? (byte) 10 : currentLevel;
                if (selectedLevel + gridCols <= maxLevel) {
                    selectedLevel += gridCols;
                }
                return;
            }
            if (key == 3 || key == 17) {
                if (selectedLevel - gridCols >= 0) {
                    selectedLevel -= gridCols;
                }
                return;
            }
            // With GameCanvas.fullVersion set, levels from index 2 show the named text menu 64
            // instead of starting. Otherwise the level starts, after a stop at the upgrade screen
            // when points are left.
            if (key == 16 || key == 6 || key == 14) {
                if (GameCanvas.fullVersion && selectedLevel >= 2) {
                    onMenuShown(buildNamedMenu(64, menuReturnItem));
                    return;
                }
                fromSelect = true;
                if (selectedLevel == currentLevel) {
                    playingCurrent = true;
                } else {
                    playingCurrent = false;
                }
                if (PlayerData.upgradePoints > 0) {
                    pendingLevelPick = true;
                    buildUpgradeMenu(levelSelectBackItem);
                    onMenuShown(upgradeMenu);
                    return;
                }
                startLevel(PlayerData.levelMap[selectedLevel]);
                playedLevel = selectedLevel;
                return;
            }
        }
        // The final screen takes every key: a confirm moves on to the result screen, and other
        // keys are dropped.
        if (m == finalMenu) {
            if (key == 14 || key == 16 || key == 6) {
                buildSettingsMenu();
                onMenuShown(resultMenu);
            }
            return;
        }
        super.handleMenuKey(m, key);
    }

    /**
     * Runs the action of a chosen menu item: flag-driven menus first, then a chain of checks on
     * the item. Several branches rebuild a menu before showing it, because the shown menu may hold
     * state from an earlier visit.
     */
    public final void handleSelect(MenuItem b, Menu z) {
        if (b == null) {
            return;
        }
        // In a menu with flag 2048 the item id is the language index. Texts, font and logo are
        // reloaded before the main menu is shown again.
        if ((z.flags & 2048) != 0) {

            GameCanvas.language = b.id;
            clearCacheRows(0);
            loadTexts();
            GameCanvas.reloadLanguage();
            loadFontSet();
            onMenuShown(getMainMenu());
            return;
        }
        // In a menu with flag 4096, on restores the last nonzero value of option 0, or 1 when
        // there is none. Off stores 0 and stops the sound player.
        if ((z.flags & 4096) != 0) {

            boolean flag = (b.id > 0);
            if (flag) {
                if (GameCanvas.lastOption > 0) {
                    GameCanvas.setOption(0, GameCanvas.lastOption);
                    return;
                }
                GameCanvas.setOption(0, 1);
                return;
            }
            GameCanvas.setOption(0, 0);
            SoundPlayer.stop();
            return;
        }
        // Restart asks for confirmation only once a level has been done; on a fresh save it does
        // nothing.
        if (b == restartItem) {
            if (currentLevel > 0) {
                playingCurrent = true;
                onMenuShown(GameCanvas.makeConfirmMenu(restartConfirmItem, playMenu, GameCanvas.texts[98]));
            }
            return;
        }

        // Confirmed restart wipes progress but sets firstRun false, so the tutorial question is
        // not asked again, then rebuilds the root and goes to the difficulty choice.
        if (b == restartConfirmItem) {

            playingCurrent = true;
            fromSelect = false;
            replayFlag = false;
            resetState();
            firstRun = false;
            clearCacheRows(0);
            GameCanvas.rootMenu = buildLevelMenu();
            onMenuShown(buildMenuChoice());
            return;
        }

        // On a fresh save the first Continue asks texts[107] with yes leading to the tutorial;
        // afterwards, and for no, it goes straight to the difficulty choice.
        if (b == continueItem) {

            if (firstRun) {
                firstRun = false;
                clearCacheRows(0);
                confirmMenu = GameCanvas.makeQuestionMenu(GameCanvas.texts[107], yesItem, noItem);
                confirmMenu.flags |= 512;
                onMenuShown(confirmMenu);
                return;
            }
            onMenuShown(buildMenuChoice());
            return;
        }
        if (b == continueLevelItem) {
            onMenuShown(buildPlayMenu());
            return;
        }
        if (b == yesItem) {
            stepIndex = 0;
            onMenuShown(buildAbilityMenu());
            return;
        }
        if (b == noItem) {
            onMenuShown(buildMenuChoice());
            return;
        }
        // Each difficulty item stores its value in option 3, then falls into the play branch below
        // by swapping b.
        if (b == choiceA) {
            GameCanvas.setOption(3, choiceA.value);
            b = playItem;
        }
        if (b == choiceB) {
            GameCanvas.setOption(3, choiceB.value);
            b = playItem;
        }
        if (b == choiceC) {
            GameCanvas.setOption(3, choiceC.value);
            b = playItem;
        }
        // Starts level 0 only while nothing is done; marking firstLevelPending makes backing out
        // of its dialog return to the difficulty choice.
        if (b == playItem) {

            if (currentLevel == 0) {

                playingCurrent = true;
                fromSelect = false;
                replayFlag = false;
                firstLevelPending = true;
                startLevel(PlayerData.levelMap[currentLevel]);
                playedLevel = currentLevel;
            }
            return;
        }
        // Resume plays currentLevel. With GameCanvas.fullVersion set and level 2 or more, it shows
        // the named text menu 64 instead. Unspent points send the player to the upgrade screen
        // first, with rank refreshed from coins for the cost checks.
        if (b == resumeItem) {

            if (GameCanvas.fullVersion && currentLevel >= 2) {
                onMenuShown(buildNamedMenu(64, menuReturnItem));
                return;
            }
            fromSelect = false;
            playingCurrent = true;
            replayFlag = false;



            if (PlayerData.upgradePoints > 0) {
                pendingLevelPick = true;
                PlayerData.rank = GameLogic.rankFor(PlayerData.coins);
                buildUpgradeMenu(playBackItem);

                onMenuShown(upgradeMenu);
                return;
            }

            startLevel(PlayerData.levelMap[currentLevel]);
            playedLevel = currentLevel;
            return;
        }
        // Rank is refreshed from coins here so a stop at the upgrade screen after picking a level
        // checks costs against the current rank.
        if (b == levelSelectItem) {
            replayFlag = false;
            PlayerData.rank = GameLogic.rankFor(PlayerData.coins);
            buildLevelSelect();
            onMenuShown(levelSelectMenu);
            return;
        }
        // Builds once a list of 12 items labelled "LEVEL 0" to "LEVEL 11", each with its index as
        // id; picking one starts that level index directly.
        if (b == chooseLevelItem) {
            playingCurrent = false;
            replayFlag = false;
            if (levelListMenu == null) {
                levelListMenu = GameCanvas.newMenu();
                for (int i = 0; i < 12; i++) {
                    levelListMenu.add(GameCanvas.makeItemText(i, "LEVEL " + i));
                }
                levelListMenu.backItem = backToRootItem;
            }
            onMenuShown(levelListMenu);
            return;
        }
        // Any item in that list other than its back item starts the level with debugPick set, so
        // the result flow returns here.
        if (z == levelListMenu) {

            if (b == levelListMenu.backItem) {
                return;
            }
            debugPick = true;
            startLevel(b.id);
            playedLevel = b.id;
            return;
        }
        if (b == retryItem) {
            startLevel(PlayerData.level);
            return;
        }
        // Option values are copied into the items before the full settings menu is shown, so it
        // shows the current settings.
        if (b == optionsItem) {
            saveSettings();
            onMenuShown(fullSettingsMenu);
            return;
        }
        // Each setting item writes its value to its own option slot: start to 0, quit to 2, volume
        // to 3.
        if (b == startButton) {
            GameCanvas.setOption(0, b.value);
            dirty = true;
            return;
        }
        if (b == null) {
            GameCanvas.setOption(1, b.value);
            dirty = true;
            return;
        }
        if (b == quitButton) {
            GameCanvas.setOption(2, b.value);
            dirty = true;
            return;
        }
        if (b == volumeItem) {
            GameCanvas.setOption(3, b.value);
            dirty = true; }
        // The language item's value is the new language index; texts, font and logo are reloaded
        // in place without leaving the menu.
        if (b == languageItem) {
            GameCanvas.language = (byte)languageItem.value;
            loadTexts();
            GameCanvas.reloadLanguage();
            dirty = true;
            loadFontSet();
            return;
        }
        if (b == eraseItem) {
            onMenuShown(GameCanvas.makeConfirmMenu(eraseConfirmItem, fullSettingsMenu, GameCanvas.texts[86]));
            return;
        }
        // Confirmed erase resets progress like restart, but returns to the rebuilt root instead of
        // the difficulty choice.
        if (b == eraseConfirmItem) {
            resetState();
            firstRun = false;
            clearCacheRows(0);
            GameCanvas.rootMenu = buildLevelMenu();
            onMenuShown(GameCanvas.rootMenu);
            return;
        }
        // Leaving settings returns to the root outside the game (mode 0) and to the pause menu
        // otherwise.
        if (b == partialSettingsItem) {
            if (dirty) {
                clearCacheRows(0);
            }
            if (PlayerData.mode == 0) {
                onMenuShown(GameCanvas.rootMenu);
                return;
            }
            onMenuShown(GameCanvas.homeMenu);
            return;
        }
        if (b == helpItem) {
            onMenuShown(buildStatsMenu(backToRootItem));
            return;
        }
        // Both control items skip this chain and reach the control text page at the end of the
        // method.
        if (b != controlsItem && b != controlsAltItem) {
            if (b == hudItem) {
                onMenuShown(buildInfoMenu(helpBackItem));
                return;
            }
            if (b == iconsItem) {
                onMenuShown(buildIconMenu(helpBackItem, achievementIcons));
                return;
            }
            if (b == tutorialItem) {
                stepIndex = 0;
                pendingHelp = true;
                onMenuShown(buildAbilityMenu());
                return;
            }
            // When link content exists, a two-entry about menu is built once, offering the link
            // text and the about page; otherwise the about page opens directly.
            if (b == aboutItem) {
                if (GameCanvas.linkContent != null) {
                    if (aboutMenu == null) {
                        aboutMenu = GameCanvas.newMenu();
                        linkItem = GameCanvas.makeItem(119, GameCanvas.texts);
                        aboutInfoItem = GameCanvas.makeItem(120, GameCanvas.texts);
                        aboutMenu.add(linkItem);
                        aboutMenu.add(aboutInfoItem);
                        aboutMenu.backItem = backToRootItem;
                    }
                    onMenuShown(aboutMenu);
                    return;
                }
                onMenuShown(GameCanvas.makeAboutMenu(backToRootItem));
                return;
            }
            if (b == aboutInfoItem) {
                aboutBackItem = GameCanvas.makeBackItem(4, aboutMenu);
                onMenuShown(GameCanvas.makeAboutMenu(aboutBackItem));
            }
            if (b == linkItem) {
                aboutBackItem = GameCanvas.makeBackItem(9, aboutMenu);
                GameCanvas.dialogMenu = GameCanvas.makeTextMenu(GameCanvas.linkContent, GameCanvas.texts[121], aboutBackItem);
                onMenuShown(GameCanvas.dialogMenu);
            }
            if (b == statsItem) {
                statIndex = 0;
                onMenuShown(buildStatsScreen());
                return;
            }
            if (b == exitItem) {
                onMenuShown(getBackMenu());
                return;
            }
            // With GameCanvas.fullVersion set, the exit confirmation first shows the named text
            // menu 62, whose backMenu item quits. Otherwise the app quits at once.
            if (b == exitConfirmItem) {
                if (GameCanvas.fullVersion) {
                    (GameCanvas.dialogMenu = buildNamedMenu(62, backMenu)).flags = 131072;
                    onMenuShown(GameCanvas.dialogMenu);
                    return;
                }
                ResourceLoader.quit();
                return;
            }
            if (b == backMenu) {
                ResourceLoader.quit();
                return;
            }
            if (b == resumeGameItem) {
                resumeGame();
                return;
            }
            // In mode 3 the session is stopped before the game restarts.
            if (b == restartGameItem) {
                if (PlayerData.mode == 3) {
                    GameCanvas.session.stop();
                }
                startGame();
                return;
            }
            // The objective is the last dialog page of the current level, rebuilt on each visit.
            if (b == objectiveItem) {
                objectiveMenu = GameCanvas.newTextMenu();
                objectiveMenu.flags = 512;
                objectiveMenu.addText(tipTexts[dialogIdsA[PlayerData.level][dialogIdsA[PlayerData.level].length - 1]]);
                objectiveMenu.backItem = pauseBackItem;
                onMenuShown(objectiveMenu);
                return;
            }
            if (b == pauseOptionsItem) {
                saveSettings();
                onMenuShown(partialSettingsMenu);
                return;
            }
            if (b == pauseHelpItem) {
                onMenuShown(buildStatsMenu(pauseBackItem));
                return;
            }
            // The quit confirmation is cached and rebuilt only when the language changes.
            if (b == quitGameItem) {
                if (quitMenu == null || quitMenu.cachedLanguage != GameCanvas.language) {
                    quitConfirmItem = GameCanvas.makeItem(8, GameCanvas.texts);
                    quitMenu = GameCanvas.makeConfirmMenu(quitConfirmItem, GameCanvas.homeMenu, GameCanvas.texts[32]);
                    quitMenu.cachedLanguage = GameCanvas.language;
                }
                onMenuShown(quitMenu);
                return;
            }
            // State 4 makes advanceScreen return to the root after the game finishes.
            if (b == quitConfirmItem) {
                PlayerData.screenState = 4;
                GameCanvas.finishGame();
                return;
            }
            if (b == pauseBackItem) {
                onMenuShown(GameCanvas.homeMenu);
                return;
            }
            if (b == bonusItem) {
                GameCanvas.makeTextMenu(GameCanvas.bonusContent, GameCanvas.texts[22], closeToRootItem);
                onMenuShown(GameCanvas.dialogMenu);
                return;
            }
            if (b == extraItem) {
                GameCanvas.makeTextMenu(GameCanvas.extraContent, GameCanvas.texts[115], closeToRootItem);
                onMenuShown(GameCanvas.dialogMenu);
                return;
            }
            if (b == GameCanvas.urlItem) {
                ResourceLoader.openLink(GameCanvas.linkUrl);
                return;
            }
            return;
        }
        onMenuShown(buildTextMenu(helpBackItem));
    }

    /**
     * Maps the difficulty in option 3 to spawn settings: 1 gives 15/120/90, 2 gives 10/100/100,
     * and any other value, including 0, gives 40/150/60.
     */
    public static void applyDifficulty() {
        switch (GameCanvas.getOption(3)) {
            case 1:
                spawnInterval = 15;
                spawnCount = 120;
                spawnDelay = 90;
                return;
            case 2:
                spawnInterval = 10;
                spawnCount = 100;
                spawnDelay = 100;
                return;
            default:
                spawnInterval = 40;
                spawnCount = 150;
                spawnDelay = 60;
                return;
        }
    }

    /**
     * Resets focus and snaps the menu's scroll to an item boundary before the parent shows it.
     * Builders that want the bottom set scrollY to scrollMax first.
     */
    public final void onMenuShown(Menu m) {
        GameCanvas.focusIndex = 0;
        if (m != null) {
            // restore the scroll position to the last item that starts inside the view
            int idx = 0;
            int size = m.items.size();
            int y;
            MenuItem item;
            for (y = 0; idx < size && y <= m.scrollMax; y += item.getHeight() + item.spacing, idx++) {
                item = (MenuItem)m.items.elementAt(idx);
            }
            // Example with 20-pixel items, 4-pixel spacing, scrollMax 50 and scrollY 50: the loop
            // stops at y 72 after three items, 72 is past scrollY, so it steps back to 48.
            if (y > m.scrollY && idx > 0 && size > 0) {
                idx--;
                MenuItem item0 = (MenuItem)m.items.elementAt(idx);
                y -= item0.getHeight() + item0.spacing;
            }
            savedScroll = y; m.scrollY = savedScroll;
            m.layout();
        }  super.onMenuShown(m);
    }

    /**
     * Copies the options into the settings items so the menu shows them, and clears dirty so
     * leaving without changes skips clearCacheRows.
     */
    private void saveSettings() {
        startButton.value = (short)GameCanvas.getOption(0);
        volumeItem.value = (short)GameCanvas.getOption(3);
        quitButton.value = (short)GameCanvas.getOption(2);
        if (languageItem != null) {
            languageItem.value = (short)GameCanvas.language;
        }  dirty = false;
    }

    /**
     * Opens the pre-level dialog for a level index: background, colors and first page come from
     * the loadLevelData tables, so the index must be below the level count. PlayerData.level is
     * set last, and the dialog key handling reads it for later pages.
     */
    private void startLevel(int levelIndex) {
        if (levelPlayMenu == null) {
            levelPlayMenu = new Menu(GameCanvas.screenWidth, GameCanvas.screenHeight);
            levelPlayMenu.flags = 8;
            levelPlayMenu.flags |= 128;
            levelPlayMenu.align = 20;
            levelHeader = GameCanvas.makeItem(28, GameCanvas.texts); } else {

            levelPlayMenu.items.removeAllElements();
        }

        // The background image is reloaded only when this level uses a different id from the one
        // loaded.
        if (levelBgIndex != levelBgIds[levelIndex]) {
            levelBgIndex = levelBgIds[levelIndex];
            levelBackground = null;
            levelBackground = loadTextImage(levelBgIndex);
        }
        PlayerData.backColorTop = PlayerData.backColorBottom = PlayerData.levelGoalA[levelIndex]; PlayerData.frameColor = PlayerData.levelGoalB[levelIndex];
        TextWidget.reset();
        TextWidget.setText(tipTexts[dialogIdsA[levelIndex][dialogIndex]], GameCanvas.screenWidth - 40, 1, DialogLayout.textHeight, 20);
        // Back item: replays return to the root through menuReturnItem. A level not from the grid
        // returns to the play menu unless it is the current level with points to spend, and every
        // other case uses backToRootItem.
        if (replayFlag) {
            levelPlayMenu.backItem = menuReturnItem;
        } else if (!fromSelect && (!playingCurrent || PlayerData.upgradePoints <= 0)) {
            levelPlayMenu.backItem = playBackItem;
        } else {
            levelPlayMenu.backItem = backToRootItem;
        }  levelPlayMenu.headerItem = levelHeader;
        PlayerData.level = levelIndex;
        onMenuShown(levelPlayMenu);
    }

    /**
     * In menus with flag 0x800 the focused item (focus requires flag 0x20) is skipped whenever bit
     * 2 of tick is clear, so it shows for 4 frames and hides for 4.
     */
    protected final void drawMenuItem(Menu m, MenuItem b, int y) {
        Painter g = ResourceLoader.getPainter();
        boolean focused = (m.flags & 0x20) != 0 && m.focused == b;


        if ((m.flags & 0x800) != 0) {

            // focused item blinks
            if (focused && (tick & 0x4L) == 0L)
                return;
            b.paint(g, y);
            return;
        }
        b.paint(g, y);
    }

    /**
     * Draws the scroll arrows from the two halves of image 43, the top half 10 pixels left of
     * centre and the bottom half 10 pixels right. Only showUp and showDown decide what is drawn;
     * the other two flags only prevent the early return.
     */
    public final void updateDividers(boolean showDown, boolean showUp, boolean compact, boolean solidColors) {
        if (!showDown && !showUp && !compact && !solidColors) {
            return;
        }



        SpriteImage img = GameCanvas.images[43];
        int imgW = img.image.getWidth();
        int imgH = img.image.getHeight() / 2;
        int arrowX = GameCanvas.screenWidth / 2;
        int arrowY = GameCanvas.screenHeight - imgH - 1;
        if (showUp) {
            DrawUtil.drawRegion(img, 0, 0, imgW, imgH, arrowX - 10, arrowY, 24);
        }

        if (showDown) {
            DrawUtil.drawRegion(img, 0, imgH, imgW, imgH, arrowX + 10, arrowY, 20);
        }
    }



    /**
     * Clears the screen to black. With splashBg loaded it is centred, and the logo is drawn at the
     * top unless the menu has flag 0x80; without it, the level backdrop is drawn instead.
     */
    private static void drawBackground(Painter g, Menu m) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (splashBg != null) {
            g.drawImage(splashBg, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            if (logoImage != null && (m.flags & 0x80) == 0) {
                g.drawImage(logoImage, GameCanvas.screenWidth >> 1, 10, 17);
            }
        } else {
            drawBackdrop(g);
        }
    }

    protected final void paintOverlayIntro() {
        Painter g = ResourceLoader.getPainter();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(g, GameCanvas.currentMenu);
        FontRenderer.drawString(2, GameCanvas.texts[23], GameCanvas.screenWidth / 2, 74, 17);
        DrawUtil.drawFrame(GameCanvas.images[1], GameCanvas.screenWidth - GameCanvas.getImageWidth(1) / 5, GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 2, 0);
    }

    /**
     * Each call advances tick, draws the shared background, then the custom layer of the current
     * screen, and lets super draw the items last, on top.
     */
    protected final void paintMenu(Menu m) {
        if (m == null)
            return;
        tick++;
        Painter g = ResourceLoader.getPainter();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(g, m);
        // The final screen covers the background in black and centres badgeExtra, which
        // advanceInit loads only after the last level.
        if (m == finalMenu) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(badgeExtra, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        }
        // Menus with flag 0x200 get a text frame sized from the current menu, shifted left by half
        // its width when the align value has bit 1 set.
        if ((m.flags & 0x200) != 0) {
            int width = GameCanvas.currentMenu.width;
            int x = GameCanvas.currentMenu.x;
            if ((m.align & 1) != 0) {
                x -= width >> 1;
            }
            TextWidget.drawFrame(g, x, GameCanvas.currentMenu.y, width, GameCanvas.currentMenu.scrollY, GameCanvas.images[5]);
        }
        if (m == statsScreenMenu) {
            // The badge sits below the title box and two lines of font 4; the side arrows are
            // centred on the badge height.
            int badgeY = 35 + 2 * FontRenderer.fontHeight(4) + 10;
            int arrowY = badgeY + (buttonBg.image.getHeight() >> 1) - (arrowImage.image.getHeight() >> 1);
            int centerX = GameCanvas.screenWidth >> 1;
            TextWidget.drawBox(g, centerX - 78, 7, 156, 22, GameCanvas.images[5]);
            FontRenderer.drawString(2, GameCanvas.texts[29], centerX, 18 - (FontRenderer.fontHeight(2) >> 1) + 2, 17);
            TextWidget.drawTextAt(centerX, 35 - (FontRenderer.fontHeight(4) >> 1));
            // Each page shows its badge once its percentage reaches 100; below that it shows the
            // empty badge with the percentage printed on it.
            switch (statIndex)
            { case 0:
                    if (statValue == 100) {
                        g.drawImage(badge0, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 1:
                    if (statValue == 100) {
                        g.drawImage(badge1, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 2:
                    if (statValue == 100) {
                        g.drawImage(badge2, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 3:
                    if (statValue == 100) {
                        g.drawImage(badge3, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 4:
                    if (statValue == 100) {
                        g.drawImage(badge4, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 5:
                    if (statValue == 100) {
                        g.drawImage(badge5, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 6:
                    // Page 6 has no percentage: its badge appears once currentLevel reaches 4.
                    if (currentLevel >= 4) {
                        g.drawImage(badge6, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    break;
                case 7:
                    if (statValue == 100) {
                        g.drawImage(badge7, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 8:
                    if (statValue == 100) {
                        g.drawImage(badge8, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    // Pages 8 to 10 always print 0% before any level is done.
                    if (currentLevel > 0) {

                        FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                        break;
                    }
                    FontRenderer.drawString(1, "0%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 9:
                    if (statValue == 100) {
                        g.drawImage(badge9, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    if (currentLevel > 0) {

                        FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                        break;
                    }
                    FontRenderer.drawString(1, "0%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 10:
                    if (statValue == 100) {
                        g.drawImage(badge10, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    if (currentLevel > 0) {

                        FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                        break;
                    }
                    FontRenderer.drawString(1, "0%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 11:
                    if (statValue == 100) {
                        g.drawImage(badge11, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 12:
                    if (statValue == 100) {
                        g.drawImage(badge12, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                case 13:
                    if (statValue == 100) {
                        g.drawImage(badge13, centerX, badgeY, 17);
                        break;
                    }
                    g.drawImage(buttonBg, centerX, badgeY, 17);
                    FontRenderer.drawString(1, statValue + "%", centerX - 6, badgeY + (buttonBg.image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 17);
                    break;
                default:
                    break; }


            // The left arrow is hidden on the first page and the right arrow on the last, matching
            // the clamping in handleMenuKey.
            if (statIndex != 0) {
                DrawUtil.drawFrame(arrowImage, 7, arrowY, 2, 1, 0, 0);
            }
            if (statIndex != statTitles.length - 1) {
                int x = GameCanvas.screenWidth - 7 - (arrowImage.image.getWidth() >> 1);
                DrawUtil.drawFrame(arrowImage, x, arrowY, 2, 1, 1, 0);
            }
            if (TextWidget.active) {
                if (TextWidget.pageIndex != 0) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(false, true, false, false);
                }
                if (!TextWidget.atEnd) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(true, false, false, false);
                }
            }
        }
        if (m == resultMenu) {
            drawUpgradeList(g);
        }
        if (m == upgradeMenu) {
            drawAbilityList(g);
        }
        if (m == levelPlayMenu) {
            drawBackdrop(g);
            int left = GameCanvas.screenWidth >> 1;

            if (dialogIdsB != null)
                FontRenderer.drawString(2, tipTexts[dialogIdsB[PlayerData.level][dialogIndex]], left, 36, 17);
            TextWidget.drawText(g, 20, 62, panelImage);

            if (TextWidget.active) {
                if (TextWidget.pageIndex != 0) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(false, true, false, false);
                }
                if (!TextWidget.atEnd) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(true, false, false, false);
                }
            }
        }
        if (m == levelSelectMenu) {
            drawLevelGrid(g);
        }

        // Draws a copy of the in-game HUD with short lines and the numbers 1 to 5 next to its
        // parts, beside the five labels of buildInfoMenu.
        if (m == infoMenu) {
            int left = GameCanvas.images[3].image.getWidth();
            int right = GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth();
            PlayerData.drawBadge(73, 55, screenRight - 66, g);

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            PlayerData.drawStats(g, left);



            FontRenderer.drawString(0, "2/5", (GameCanvas.images[3]).image.getWidth() + 2 + 16, 14, 20);
            g.drawImage(GameCanvas.images[20], right - 23, 11, 20);
            g.setColor(16777215);
            g.drawRect(right - 23 - 1, 10, 23, 23);
            g.setColor(16777215);


            g.drawLine(3, (GameCanvas.images[3]).image.getHeight() >> 1, 25, (GameCanvas.images[3]).image.getHeight() >> 1);
            FontRenderer.drawNumber(1, 1, 30, ((GameCanvas.images[3]).image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine(GameCanvas.screenWidth - 3, (GameCanvas.images[3]).image.getHeight() >> 1, GameCanvas.screenWidth - 3 - 22, (GameCanvas.images[3]).image.getHeight() >> 1);
            FontRenderer.drawNumber(1, 2, GameCanvas.screenWidth - 3 - 22 - 12, ((GameCanvas.images[3]).image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine(GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15, 29, GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15 - 22, 29);
            FontRenderer.drawNumber(1, 3, GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15 - 22 - 12, 29 - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine(screenRight - 66, 5, screenRight - 66, 14);
            FontRenderer.drawNumber(1, 4, screenRight - 66 - (FontRenderer.textWidth(1, "4") >> 1), 16, 20);


            g.drawLine((GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() - 4, (GameCanvas.images[40]).image.getHeight() + 8, (GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() + 11, (GameCanvas.images[40]).image.getHeight() + 8);
            FontRenderer.drawNumber(1, 5, (GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() + 11 + 5, (GameCanvas.images[40]).image.getHeight() + 8 - (FontRenderer.fontHeight(1) >> 1), 20);
        }
        if (m == introMenu) {
            drawLevelScreen(g);
        }  if (m == levelMenuChoice) {
            TextWidget.drawText(g, 20, 17, GameCanvas.images[5]);
        }
        super.paintMenu(m);
    }

    /**
     * Upper half in backColorTop, lower half in frameColor, with the level image centred over
     * both; startLevel and buildUpgradeMenu set these colors per level.
     */
    private static void drawBackdrop(Painter g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(PlayerData.backColorTop);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
        g.setColor(PlayerData.frameColor);
        g.fillRect(0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (levelBackground != null)
            g.drawImage(levelBackground, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
    }

    /**
     * Paints the tutorial: a copy of the HUD on top of the level image. Steps 0 to 4 make one HUD
     * part blink, steps below 9 label the parts with numbers, and even steps from 10 on draw the
     * gauge demos.
     */
    private void drawLevelScreen(Painter g) {
        // true during the first half of every 10-frame cycle
        boolean flashPhase = !(tick % 10L != 0L && tick % 10L != 1L && tick % 10L != 2L && tick % 10L != 3L && tick % 10L != 4L);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);

        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(levelBackground, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        g.drawImage(titleImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
        int coinEndX = GameCanvas.images[3].image.getWidth();
        int coinStartX = GameCanvas.screenWidth - GameCanvas.images[4].image.getWidth();

        // On interactive steps, the waiting state (animPhase 1) blinks the step text, showing it
        // on three of every four frames; during animation, caption 22 is shown bottom left
        // instead.
        if (stepIndex >= 9 && stepIndex % 2 == 0) {
            if (animPhase == 1) {
                if ((animTick & 0x3) != 0) {
                    TextWidget.drawTextAt(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                }
            } else
                FontRenderer.drawString(1, iconLabels[22], 10, GameCanvas.screenHeight - 10, 36);


            Painter g2 = g;
            switch (stepIndex)
            { case 10:
                    g2.drawImage(bonusImage, GameCanvas.screenWidth >> 1, 35, 17);
                    if (animPhase < 0) {

                        gaugeA.draw(0, 0);
                        gaugeA.update();
                        // Moves gaugeA a quarter of the way to y 45 each frame; from 285 it goes
                        // to 225, then 180, closing in on 45.
                        int dy = gaugeA.y - 45;
                        gaugeA.y -= dy / 4;
                    }
                    break;
                case 14:
                    // Draws one of six segments along the line, picked by -animPhase, so as
                    // animPhase counts from -5 to -1 the segment moves from the end point back
                    // toward the start.
                    if (animPhase < 0) {
                        int x1 = (GameCanvas.screenWidth >> 1) - 22;
                        int y1 = GameCanvas.screenHeight - 80;
                        int x2 = GameCanvas.screenWidth >> 1;
                        int y2 = GameCanvas.screenHeight - 35;
                        int dx = (x2 - x1) / 6;
                        int dy = (y2 - y1) / 6;
                        int offset = -animPhase;
                        int startX = x1 + offset * dx;
                        int startY = y1 + offset * dy;
                        Effect.drawEffect(g2, startX, startY, startX + dx, startY + dy, offset, offset + 1);
                    }
                    break;
                case 16:
                    if (animPhase < 0) {
                        int i = -animPhase;
                        int dx = GameCanvas.screenWidth / 15;
                        // With i = -animPhase, frames 29 to 17 move gaugeB left, 16 to 12 move it
                        // right and 11 to 1 move it left again, with target changes at 19 and 14.
                        if (i >= 17) {

                            gaugeB.x -= dx;
                            if (i == 19) {
                                gaugeB.setTarget(1);
                                gaugeB.update();
                            }
                        } else if (i >= 12) {

                            gaugeB.x += dx;
                            if (i == 14) {
                                gaugeB.setTarget(2);
                                gaugeB.update();
                            }
                        } else {

                            gaugeB.x -= dx;
                        }
                        gaugeB.draw(0, 0);
                        gaugeB.update();
                    }
                    break;
                case 18:
                    g2.drawImage(bonusImage, GameCanvas.screenWidth >> 1, 35, 17);
                    if (animPhase < 0) {
                        gaugeC.draw(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 35);
                        gaugeC.update();
                        gaugeD.draw(GameCanvas.screenWidth >> 1, 45);
                        gaugeD.update();
                        gaugeE.draw((GameCanvas.screenWidth >> 1) - 22, GameCanvas.screenHeight - 80);
                        gaugeE.update();
                    }
                    break;
                default:
                    break; }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gaugeMain.draw(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 35);
        } else {
            TextWidget.drawText(g, 24, 100, GameCanvas.images[5]);
            if (TextWidget.active) {
                if (TextWidget.pageIndex != 0) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(false, true, false, false);
                }
                if (!TextWidget.atEnd) {
                    int h = (GameCanvas.images[43]).image.getHeight();
                    updateDividers(true, false, false, false);
                }
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            DrawUtil.drawFrame(GameCanvas.images[1], 0, GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 1, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        DrawUtil.drawFrame(GameCanvas.images[1], GameCanvas.screenWidth - GameCanvas.images[1].image.getWidth() / 5, GameCanvas.screenHeight - GameCanvas.getImageHeight(1), 5, 1, 2, 0);


        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(33262);
        g.drawLine(coinEndX, 0, coinStartX, 0);
        g.fillRect(coinEndX, 6, screenRight, 3);
        g.setColor(0);
        g.fillRect(coinEndX, 2, screenRight, 4);
        g.setColor(16777215);
        // The white fill of the top bar blinks on step 3; the bars on the right blink on step 1
        // and those on the left on step 0.
        if (stepIndex != 3 || flashPhase)
            g.fillRect(coinEndX, 2, screenRight - 66, 4);
        g.setColor(273746);
        g.drawLine(coinEndX, 1, coinStartX, 1);
        g.drawLine(coinEndX, 9, coinStartX, 9);

        g.setColor(0);
        int leftX = 0;
        g.fillRect(0, 25, 9, 83);
        int rightX = GameCanvas.screenWidth - 6;
        g.fillRect(rightX - 1, 25, 9, 83);
        int i;
        for (i = 0; i < Tables.barColors.length; i++) {
            g.setColor(Tables.barColors[i]);
            if (stepIndex != 1 || flashPhase)
                g.fillRect(rightX, 35, 3, 73);
            rightX += 3;
        }
        g.drawImage(GameCanvas.images[4], coinStartX, 0, 20);
        for (i = 0; i < Tables.iconsB[2].length; i++) {
            g.setColor(Tables.iconsB[2][i]);
            if (stepIndex != 0 || flashPhase)
                g.fillRect(leftX, 53, 3, 55);
            leftX += 3;
        }
        g.drawImage(GameCanvas.images[3], 0, 0, 20);
        // Step 4 blinks the stats text, and step 2 blinks the icon box; on other steps the box
        // shows the icon picked by tabIndex.
        if (stepIndex != 4 || flashPhase) {
            PlayerData.drawStats(g, coinEndX);



            FontRenderer.drawString(0, "2/5", GameCanvas.images[3].image.getWidth() + 2 + 16, 14, 20);
        }
        if (stepIndex == 2) {
            if (flashPhase) {
                g.drawImage(GameCanvas.images[20], coinStartX - 23, 11, 20);
            }
        } else {

            g.drawImage(GameCanvas.images[20 + tabIndex], coinStartX - 23, 11, 20);
        }
        g.setColor(16777215);
        g.drawRect(coinStartX - 23 - 1, 10, 23, 23);
        // Before step 9 the numbered markers point at the HUD parts described on the text steps.
        if (stepIndex < 9) {
            g.setColor(16777215);
            g.drawLine(screenRight - 66, 5, screenRight - 66, 14);
            FontRenderer.drawNumber(1, 4, screenRight - 66 - (FontRenderer.textWidth(1, "4") >> 1), 16, 20);


            g.drawLine(GameCanvas.screenWidth - 3, (GameCanvas.images[3]).image.getHeight() >> 1, GameCanvas.screenWidth - 3 - 22, (GameCanvas.images[3]).image.getHeight() >> 1);
            FontRenderer.drawNumber(1, 2, GameCanvas.screenWidth - 3 - 22 - 12, ((GameCanvas.images[3]).image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine(3, (GameCanvas.images[3]).image.getHeight() >> 1, 25, (GameCanvas.images[3]).image.getHeight() >> 1);
            FontRenderer.drawNumber(1, 1, 30, ((GameCanvas.images[3]).image.getHeight() >> 1) - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine((GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() - 4, (GameCanvas.images[40]).image.getHeight() + 8, (GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() + 11, (GameCanvas.images[40]).image.getHeight() + 8);
            FontRenderer.drawNumber(1, 5, (GameCanvas.images[3]).image.getWidth() + (GameCanvas.images[40]).image.getWidth() + 11 + 5, (GameCanvas.images[40]).image.getHeight() + 8 - (FontRenderer.fontHeight(1) >> 1), 20);


            g.drawLine(GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15, 29, GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15 - 22, 29);
            FontRenderer.drawNumber(1, 3, GameCanvas.screenWidth - (GameCanvas.images[4]).image.getWidth() - 15 - 22 - 12, 29 - (FontRenderer.fontHeight(1) >> 1), 20);
        }
    }

    /**
     * Draws the result rows from scrollOffset for as long as a row's bottom stays above scrollBase
     * + scrollLimit; each row takes 38 pixels (36 plus a 2-pixel gap). The level-up banner goes
     * right under the last drawn row.
     */
    private void drawUpgradeList(Painter g) {
        int centerX = GameCanvas.screenWidth >> 1;

        drawBackdrop(g);
        TextWidget.drawBox(g, centerX - 78, 2, 156, 36, GameCanvas.images[5]);
        FontRenderer.drawString(2, GameCanvas.texts[118], centerX, 22 - (FontRenderer.fontHeight(2) >> 1), 17);
        int i = scrollOffset;
        int cumulative;
        int y;
        for (cumulative = scrollBase; i < rowHeights.length && cumulative + rowHeights[i] < scrollBase + scrollLimit; cumulative = y) {
            int type = rowTypes[i++];
            y = cumulative;
            Painter g2 = g;
            int x2 = GameCanvas.screenWidth >> 1;
            int xRight = x2 - 78 + 7;
            int xRight2 = x2 - 39 - 7;
            int x3 = x2 + 39;
            switch (type)
            { case 0:
                    TextWidget.drawBox(g2, x2 - 78, y, 156, 36, GameCanvas.images[5]);
                    FontRenderer.drawString(1, GameCanvas.texts[90], xRight, y + 18 - FontRenderer.fontHeight(1) - 2, 20);
                    FontRenderer.drawString(1, "+" + PlayerData.bonusA + " " + GameCanvas.texts[100], xRight2, y + 18 + (FontRenderer.fontHeight(1) >> 1) - 2, 20);
                    FontRenderer.drawString(1, PlayerData.rateA + "/" + PlayerData.rateMaxA, x3, y + 18, 20);
                    y += 38;
                    break;
                case 1:
                    TextWidget.drawBox(g2, x2 - 78, y, 156, 36, GameCanvas.images[5]);
                    FontRenderer.drawString(1, GameCanvas.texts[91], xRight, y + 18 - FontRenderer.fontHeight(1) - 2, 20);
                    FontRenderer.drawString(1, "+" + PlayerData.bonusB + " " + GameCanvas.texts[100], xRight2, y + 18 + (FontRenderer.fontHeight(1) >> 1) - 2, 20);
                    FontRenderer.drawString(1, PlayerData.rateB + "/" + PlayerData.rateMaxB, x3, y + 18, 20);
                    y += 38;
                    break;
                case 2:
                    TextWidget.drawBox(g2, x2 - 78, y, 156, 36, GameCanvas.images[5]);
                    FontRenderer.drawString(1, GameCanvas.texts[103], xRight, y + 18 - FontRenderer.fontHeight(1) - 2, 20);
                    // Painting also writes 0 into the tool bonus when that tool is off or the rank
                    // is 14 or more; the check frame shows whether the tool is on.
                    if (!PlayerData.toolAOn)
                        PlayerData.ammoA = 0;
                    if (PlayerData.toolAOn) {
                        if (PlayerData.rank >= 14)
                            PlayerData.ammoA = 0;
                        DrawUtil.drawFrame(checkImage, x3, y + 18 - 2, 2, 1, 1, 0);
                    } else {

                        DrawUtil.drawFrame(checkImage, x3, y + 18 - 2, 2, 1, 0, 0);
                    }
                    FontRenderer.drawString(1, "+" + PlayerData.ammoA + " " + GameCanvas.texts[100], xRight2, y + 18 + (FontRenderer.fontHeight(1) >> 1) - 2, 20);
                    y += 38;
                    break;
                case 3:
                    TextWidget.drawBox(g2, x2 - 78, y, 156, 36, GameCanvas.images[5]);
                    FontRenderer.drawString(1, GameCanvas.texts[92], xRight, y + 18 - FontRenderer.fontHeight(1) - 2, 20);
                    if (!PlayerData.toolBOn)
                        PlayerData.ammoB = 0;
                    if (PlayerData.toolBOn) {
                        if (PlayerData.rank >= 14)
                            PlayerData.ammoB = 0;
                        DrawUtil.drawFrame(checkImage, x3, y + 18 - 2, 2, 1, 1, 0);
                    } else {

                        DrawUtil.drawFrame(checkImage, x3, y + 18 - 2, 2, 1, 0, 0);
                    }
                    FontRenderer.drawString(1, "+" + PlayerData.ammoB + " " + GameCanvas.texts[100], xRight2, y + 18 + (FontRenderer.fontHeight(1) >> 1) - 2, 20);
                    y += 38;
                    break;
                case 4:
                    TextWidget.drawBox(g2, x2 - 78, y, 156, 36, GameCanvas.images[5]);
                    FontRenderer.drawString(1, GameCanvas.texts[93], xRight, y + 18 - FontRenderer.fontHeight(1) - 2 - 1, 20);
                    // The total adds both bonuses and, below rank 14, the first tool's bonus and,
                    // when on, the second tool's bonus.
                    short bonusTotal = 0;
                    if (PlayerData.rank < 14)
                        bonusTotal = PlayerData.ammoA;
                    short toolBonus = 0;
                    if (PlayerData.toolBOn && PlayerData.rank < 14)
                        toolBonus = PlayerData.ammoB;
                    int sum = PlayerData.bonusB + PlayerData.bonusA + bonusTotal + toolBonus;
                    FontRenderer.drawString(1, sum + " " + GameCanvas.texts[100], x2, y + 18 + (FontRenderer.fontHeight(1) >> 1) - 2, 20);
                    y += 38;
                    break;
                default:
                    break; }

        }
        if (levelUp) {
            TextWidget.drawBox(g, centerX - 78, cumulative + 2, 156, 24, GameCanvas.images[5]);
            FontRenderer.drawString(2, GameCanvas.texts[88], centerX, cumulative + 12 - (FontRenderer.fontHeight(2) >> 1) + 4, 17);
        }
        // The up arrow shows once scrolled and the down arrow until maxScroll is reached.
        if (scrollOffset != 0) {
            int h = (GameCanvas.images[43]).image.getHeight();
            updateDividers(false, true, false, false);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (scrollOffset != maxScroll) {
            int h = (GameCanvas.images[43]).image.getHeight();
            updateDividers(true, false, false, false);
        }
    }

    /**
     * Draws the upgrade screen: title, rank and points, the visible rows from previewRow with
     * their level pips, and a description box for the selected row.
     */
    private void drawAbilityList(Painter g) {
        int centerX = GameCanvas.screenWidth >> 1;
        int x = (GameCanvas.screenWidth >> 1) - 78 + 8;
        int infoX = centerX - 50;

        drawBackdrop(g);
        TextWidget.drawBox(g, centerX - 78, 2, 156, 22, GameCanvas.images[5]);
        FontRenderer.drawString(2, GameCanvas.texts[87], centerX, 13 - (FontRenderer.fontHeight(2) >> 1) + 2, 17);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TextWidget.drawBox(g, centerX - 78, 26, 156, 22, GameCanvas.images[5]);
        FontRenderer.drawString(1, GameCanvas.texts[94] + " " + PlayerData.rank, x, 37 + (FontRenderer.fontHeight(1) >> 1) + 1, 36);
        FontRenderer.drawString(2, "+ " + PlayerData.upgradePoints, centerX + 39 - FontRenderer.textWidth(2, "+"), 37 + (FontRenderer.fontHeight(2) >> 1) + 3, 36);
        int y = listTop;
        visibleRow = previewRow;
        // Rows are drawn while they fit; visibleRow stops at 6, so any extra space repeats the
        // last row rather than reading past the arrays.
        while (y + rowImage.image.getHeight() < listBottom + listTop) {
            if (visibleRow == selectedRow) {
                g.drawImage(rowImage, centerX, y, 17);
            } else {
                g.drawImage(rowHighlight, centerX, y, 17);
            }
            if (showCost && visibleRow == selectedRow) {
                FontRenderer.drawString(0, GameCanvas.texts[94] + " " + costNeeded + " " + GameCanvas.texts[95], centerX - (rowImage.image.getWidth() >> 2), y + rowImage.image.getHeight() + 1 - (FontRenderer.fontHeight(0) >> 1), 36);
            } else {
                // Four pips per row, for levels 0 to 3: committed levels use frame 0, pending
                // purchases frame 3, the next level a cost-dependent marker, and the rest frame 2.
                // An unowned row (-1) starts with no committed pips.
                byte curLevel = PlayerData.upgradeLevels[visibleRow];
                byte pendingLevel = pendingLevels[visibleRow];
                int xOffset = 0;
                int filledPips = -1;
                int i;
                for (i = 0; i <= curLevel; i++) {
                    DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 0, 0);
                    xOffset += (pipImage.image.getWidth() >> 2) + 3;
                    filledPips = i;
                }
                for (i = curLevel; i < pendingLevel; i++) {
                    DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 3, 0);
                    xOffset += (pipImage.image.getWidth() >> 2) + 3;
                    filledPips++;
                }
                // The marker is drawn only while fewer than four pips are drawn, which keeps
                // pendingLevel at 2 or less, so rankCosts[pendingLevel + 1] stays within index 3.
                if (filledPips < 3) {
                    int nextLevel = pendingLevels[selectedRow] + 1;
                    if (nextLevel > 3) nextLevel = 3;
                    byte nextCost = PlayerData.rankCosts[nextLevel];
                    if (PlayerData.rank >= nextCost) {
                        // On the selected row the marker flashes frame 3 for 5 ticks of every 12.
                        if (!((tick % 12L == 0L || tick % 12L == 1L || tick % 12L == 2L || tick % 12L == 3L || tick % 12L == 4L) && visibleRow == selectedRow)) {
                            if (PlayerData.rank < PlayerData.rankCosts[pendingLevel + 1]) {
                                DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 2, 0);
                            } else {
                                DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 1, 0);
                            }
                        } else {
                            DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 3, 0);
                        }
                        xOffset += (pipImage.image.getWidth() >> 2) + 3;
                        if (filledPips != 3) {
                            filledPips++;
                        }
                    } else if (PlayerData.rank >= PlayerData.rankCosts[pendingLevel + 1]) {
                        DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 1, 0);
                        xOffset += (pipImage.image.getWidth() >> 2) + 3;
                        if (filledPips != 3) {
                            filledPips++;
                        }
                    }
                }
                if (filledPips < 3) {
                    for (i = filledPips; i < 3; i++) {
                        DrawUtil.drawFrame(pipImage, infoX + xOffset, y + (pipImage.image.getHeight() >> 1) + 4, 4, 1, 2, 0);
                        xOffset += (pipImage.image.getWidth() >> 2) + 3;
                    }
                }
            }
            // The selected row uses icons 20 onward and other rows use icons 6 onward, both
            // indexed by row.
            if (visibleRow == selectedRow) {
                g.drawImage(GameCanvas.images[20 + visibleRow], centerX - (rowImage.image.getWidth() >> 1) + 2, y + 2, 20);
            } else {
                g.drawImage(GameCanvas.images[6 + visibleRow], centerX - (rowImage.image.getWidth() >> 1) + 2, y + 2, 20);
            }
            y += rowImage.image.getHeight() + 2;
            if (++visibleRow >= 6) visibleRow = 6;
        }

        // The box under the list shows the selected row's name and the text set by the last
        // selection change.
        TextWidget.drawBox(g, centerX - 78, y, 156, 95, GameCanvas.images[5]);
        FontRenderer.drawString(1, upgradeNames[selectedRow], x, y + 5, 20);
        TextWidget.drawTextAt(x, y + 23 - 4);
        if (selectedRow != 0) {
            int h = (GameCanvas.images[43]).image.getHeight();
            updateDividers(false, true, false, false);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (selectedRow != 6) {
            int h = (GameCanvas.images[43]).image.getHeight();
            updateDividers(true, false, false, false);
        }
    }

    /**
     * Draws the level grid with the same wrap rule as buildLevelSelect: unlocked cells 0 to
     * min(currentLevel, 10) with their 1-based numbers, then locked cells. The bottom panel shows
     * whether the selected level's achievement flag is set.
     */
    private static void drawLevelGrid(Painter g) {
        int centerX = GameCanvas.screenWidth >> 1;

        TextWidget.drawBox(g, centerX - 78, 7, 156, 22, GameCanvas.images[5]);
        FontRenderer.drawString(2, GameCanvas.texts[99], centerX, 18 - (FontRenderer.fontHeight(2) >> 1) + 2, 17);
        int startCol = 0;
        int y = gridTop;
        int left = 22;
        byte maxLevel = (currentLevel > 10) ? (byte) 10 : currentLevel;
        for (int index = 0; index <= maxLevel; index++) {
            if (left + levelCellImage.image.getWidth() / 3 > gridRight + 22) {
                left = 22;
                y += levelCellImage.image.getHeight() + gridStepY;
            }
            // The selected cell uses frame 2 of the three-frame cell image and other unlocked
            // cells use frame 1.
            if (index == selectedLevel) {
                DrawUtil.drawFrame(levelCellImage, left, y, 3, 1, 2, 0);
            } else {
                DrawUtil.drawFrame(levelCellImage, left, y, 3, 1, 1, 0);
            }
            int digits = Integer.toString(index + 1).length();
            DrawUtil.drawNumber(digitImage, index + 1, digits, left + levelCellImage.image.getWidth() / 3 - 9, y + (digitImage.image.getHeight() >> 1) + 3, 0, false);

            left += 8 + levelCellImage.image.getWidth() / 3;
            // startCol ends at the last unlocked index, and locked cells are drawn from there to
            // 9, so 11 cells are always drawn: with level 3 unlocked, 4 plus 7.
            startCol = index;
        }
        // locked levels
        for (int index = startCol; index < 10; index++) {
            if (left + levelCellImage.image.getWidth() / 3 > gridRight + 22) {
                left = 22;
                y += levelCellImage.image.getHeight() + gridStepY;
            }
            DrawUtil.drawFrame(levelCellImage, left, y, 3, 1, 0, 0);
            left += 8 + levelCellImage.image.getWidth() / 3;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int panelY = GameCanvas.screenHeight - 19 - 36;
        TextWidget.drawBox(g, centerX - 78, panelY, 156, 36, GameCanvas.images[5]);
        FontRenderer.drawString(1, GameCanvas.texts[92], centerX - 78 + 7, GameCanvas.screenHeight - 19 - 18 - 2, 36);
        // The flag is read at selectedLevel, which stays at 10 or less, so the 11-entry
        // achievement array is never exceeded.
        if (PlayerData.achieved[selectedLevel]) {
            DrawUtil.drawFrame(checkImage, centerX + 39, GameCanvas.screenHeight - 19 - 18 - 2, 2, 1, 1, 0);
            return;
        }

        DrawUtil.drawFrame(checkImage, centerX + 39, GameCanvas.screenHeight - 19 - 18 - 2, 2, 1, 0, 0);
    }

    /**
     * displayMode 3 shows the level title, optional text and a 23-segment bar of
     * GameLogic.progressValue. displayMode 5 shows the HUD and an 8-segment bar of progressPos
     * minus 30. The texts[14] label is drawn in other modes, and in mode 5 only when screenState
     * is 4.
     */
    protected final void paintOverlay(Painter g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean drawLabel = true;
        if (GameCanvas.displayMode == 3) {
            drawLabel = false;
            drawBackdrop(g);

            FontRenderer.drawString(2, levelTitle, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 3, 17);
            if (!TextWidget.isShowing() && (GameCanvas.progressPos == 20 || GameCanvas.progressPos == 21)) {
                TextWidget.drawText(g, GameCanvas.screenWidth / 6, GameCanvas.screenHeight / 3, GameCanvas.images[5]);
            }

            int barWidth = 80 * GameCanvas.screenWidth / 100;
            drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barWidth, 4, GameLogic.progressValue, 23, Tables.progressColors);
        } else if (GameCanvas.displayMode == 5) {

            drawBackdrop(g);

            PlayerData.drawHud(g);

            int barWidth = 80 * GameCanvas.screenWidth / 100;
            drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barWidth, 4, GameCanvas.progressPos - 30, 8, Tables.progressColors);
            if (PlayerData.screenState != 4) {
                drawLabel = false;
            }
        }
        if (drawLabel) {
            FontRenderer.drawString(4, GameCanvas.texts[14], GameCanvas.screenWidth >> 4, (GameCanvas.screenHeight << 1) / 3, 20);
        }
    }

    /**
     * Picks a random hint. Hints 0 and 4 need more than one owned upgrade among the first five
     * rows, and hint 7 needs option 3 to be nonzero. Entries 1, 2, 3, 5, 6, 8 and 9 always stay
     * valid, so the retry loop always finds one.
     */
    protected final void updateRandom() {
        int count = 0;
        for (int i = 0; i < PlayerData.upgradeLevels.length - 2; i++) {
            count += (PlayerData.upgradeLevels[i] >= 0) ? 1 : 0;
        }
        if (count > 1) {
            tipIndices[0] = 0;
        } else {
            tipIndices[0] = -1;
        }
        if (count > 1) {
            tipIndices[4] = 4;
        } else {
            tipIndices[4] = -1;
        }
        if (GameCanvas.getOption(3) != 0) {
            tipIndices[7] = 7;
        } else {
            tipIndices[7] = -1;
        }
        int idx;
        int hint;
        do {
            idx = DrawUtil.randomRange(0, tipIndices.length - 1);
        } while ((hint = tipIndices[idx]) == -1);
        TextWidget.setText(hints[hint], (GameCanvas.screenWidth << 1) / 3, 1, (GameCanvas.screenHeight << 1) / 3, 20);
    }

    /**
     * Creates the game logic object and also stores it as PlayerData.instance.
     */
    protected final PlayerData createLogic() {
        return PlayerData.instance = new GameLogic();
    }

    /**
     * For states 1 and 3, it advances progress when the played level was the current one, then
     * turns the level's outcome into coins, totals, rank and upgrade points.
     */
    protected final void updateGame() {
        if (PlayerData.screenState == 1 || PlayerData.screenState == 3) {

            if (playingCurrent)
                currentLevel++;
            // Same clamp as in handleKey: beyond 10 means all 11 levels are done, and the play
            // menu drops its resume entry.
            if (currentLevel > 10) {
                currentLevel = 11;
                allUnlocked = true;
                buildPlayMenu();
            }
            if (currentLevel == 1) {
                firstLevelPending = false;
                GameCanvas.rootMenu = buildLevelMenu();
            }

            GameLogic.updateLevel(PlayerData.level);
            // Coins are replaced by this level's gain rather than added to, while gainA and gainB
            // add up across levels.
            PlayerData.coins = PlayerData.coinGain;
            PlayerData.gainA += PlayerData.rateA;
            PlayerData.gainB += PlayerData.rateB;
            if (PlayerData.rank < 14) {
                if (!playingCurrent) {
                    // On a replay the first tool's bonus is halved before GameLogic.decayed is
                    // applied.
                    PlayerData.ammoA = (short) GameLogic.decayed(PlayerData.ammoA /= 2);
                }
                PlayerData.coins += PlayerData.ammoA;
                // Rank follows coins; for example, rank 5 with coins worth rank 7 sets levelUp and
                // adds 2 to rankBonus. Reaching rank 14 gives one extra point.
                if (PlayerData.rank < GameLogic.rankFor(PlayerData.coins)) {
                    levelUp = true;
                    PlayerData.rankBonus += GameLogic.rankFor(PlayerData.coins) - PlayerData.rank;
                    if ((PlayerData.rank = GameLogic.rankFor(PlayerData.coins)) == 14) {
                        PlayerData.upgradePoints++;
                    }
                }
            }
            // Each unit of rankBonus is worth two points, so the +2 above gives 4 when rankBonus
            // started at 0. rankBonus itself is not reset here.
            PlayerData.upgradePoints += PlayerData.rankBonus << 1;
            clearCacheRows(0);
        }
    }

    /**
     * Picks the screen after a level from PlayerData.screenState: 1 gives the four-row result, 3
     * gives the three-row result or the final screen after level 11, 2 asks to retry, and 4
     * returns to the root.
     */
    protected final void advanceScreen() {
        if (PlayerData.screenState == 1) {
            compactResult = false;
            // With GameCanvas.fullVersion set, and from level 2 on, a finished level shows the
            // named text menu 63 instead of the results.
            if (GameCanvas.fullVersion && currentLevel >= 2) {
                onMenuShown(buildNamedMenu(63, menuReturnItem));
                return;
            }

            buildSettingsMenu();
            onMenuShown(resultMenu);
            return;
        }
        if (PlayerData.screenState == 3) {
            compactResult = true;
            if (PlayerData.level == 11) {
                // The final screen is built once and then refilled with text 19 on each visit; its
                // confirm leads to the results in handleMenuKey.
                if (finalMenu == null) {
                    finalMenu = GameCanvas.newTextMenu();
                    finalMenu = new Menu(12, (GameCanvas.screenHeight << 1) / 5, 24);
                    finalMenu.flags |= 128;
                    finalMenu.flags |= 512;
                    finalMenu.align = 17;
                    finalMenu.x = GameCanvas.screenWidth >> 1;
                    finalHeader = GameCanvas.makeItem(28, GameCanvas.texts); } else {

                    finalMenu.items.removeAllElements();
                }
                finalMenu.style = 1;
                finalMenu.addText(tipTexts[19]);
                finalMenu.headerItem = finalHeader;
                onMenuShown(finalMenu);
                return;
            }

            buildSettingsMenu();
            onMenuShown(resultMenu);
            return;
        }
        if (PlayerData.screenState == 2) {
            retryItem = GameCanvas.makeItem(8, GameCanvas.texts);
            onMenuShown(GameCanvas.makeConfirmMenu(retryItem, GameCanvas.rootMenu, GameCanvas.texts[96]));
            return;
        }  if (PlayerData.screenState == 4)
            onMenuShown(GameCanvas.rootMenu);
    }

    protected final void resetSplash() {
        splashImage = null;
    }

    /**
     * Splash sequence: state 0 waits for progressPos 3, then shows "/br0"; after 2.5 s state 3
     * shows "/splash", and true is returned 2.5 s later. State 0 also returns true while waiting.
     */
    protected final boolean updateSplash(boolean startPressed) {
        // Time is cast to int before subtracting startTick, both here and where startTick is set.
        int elapsed = (int)ResourceLoader.currentTime() - startTick;
        super.updateSplash(startPressed);
        switch (splashState)
        { case 0:
                if (GameCanvas.progressPos == 3) {
                    splashState = 2;
                    splashImage = null;
                    splashImage = ResourceLoader.loadImage("/br0");
                    loadFontSet();
                    startTick = (int)ResourceLoader.currentTime();
                }
                return true;
            case 2:
                if (elapsed > 2500) {
                    splashImage = null;
                    splashImage = ResourceLoader.loadImage("/splash");
                    splashState = 3;
                    startTick = (int)ResourceLoader.currentTime();
                }
                return false;
            case 3:
                if (elapsed > 2500) {
                    return true;
                }
                return false;
            default:
                return false; }
    }

    /**
     * State 2 centres its image on white; state 3 centres it on black with the logo and a
     * 16-segment loading bar.
     */
    protected final void paintSplash(Painter g) {
        if (splashImage == null) {
            return;
        }
        switch (splashState)
        { case 2:
                if (splashImage != null) {
                    g.setColor(16777215);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                }
                return;
            case 3:
                if (splashImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    if (logoImage != null) {
                        g.drawImage(logoImage, GameCanvas.screenWidth >> 1, 10, 17);
                    }
                }

                int barWidth = 80 * GameCanvas.screenWidth / 100;
                drawProgressBar(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 6, barWidth, 4, GameCanvas.progressPos, 16, Tables.progressColors);
                break;
            default:
                break; }

    }

    /**
     * Splits the width into equal integer segments and fills the first progress segments in
     * colors[i]; progress must not exceed the color table. With width 192 and 23 segments, each is
     * 8 pixels, the bar is 184 wide and starts 92 left of centre. The fill height is always 4,
     * whatever height is passed.
     */
    private static void drawProgressBar(int centerX, int y, int totalWidth, int height, int progress, int segments, int[] colors) {
        int segmentWidth = totalWidth / segments;
        int barWidth = segmentWidth * segments;
        int startX = centerX - (barWidth >> 1);
        Painter g = ResourceLoader.getPainter();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(startX - 1, y - 1, barWidth + 2, 6);
        for (int i = 0; i < progress; i++) {
            g.setColor(colors[i]);
            g.fillRect(startX, y, segmentWidth, 4);
            startX += segmentWidth;
        }
    }

    static {
        // logoLang and levelBgIndex start at -1 so the first loads always happen; tipIndices
        // starts with each entry equal to its index, all ten hints eligible.
        achievementIcons = new int[] { 20, 21, 22, 23, 24, 25, 26 };
        logoLang = -1;
        levelBgIndex = -1;
        debugPick = false;
        tipIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    }

    /**
     * Text images are the files "/tx" followed by the index.
     */
    public static final SpriteImage loadTextImage(int index) {
        return ResourceLoader.loadImage("/tx" + index);
    }

    /**
     * Icon images are the files "/i" followed by the index.
     */
    public static final SpriteImage loadIconImage(int index) {
        return ResourceLoader.loadImage("/i" + index);
    }
}
