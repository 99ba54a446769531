/*
 * Drives a menu and text-page system on a J2ME canvas, built from small byte scripts. enterScreen
 * maps a requested mode to a screen id. changeScreen then either runs that id's script from
 * screenTable or acts directly, for example by starting a scene, toggling sound or opening a
 * Bluetooth link. Scripts fill the parallel lists itemList and orderList, and layoutItems derives
 * itemRects from them. Each tick, tickFrame advances timers and the message panel, then
 * updateInput moves the selection, cycles option slots and arms delay and pendingArg so a later
 * tick calls changeScreen. paint draws everything from the same static state; enterScreen must run
 * first because it creates the lists that resetState clears.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one screen's rows, selection and message panel exist at a time, and
 * each changeScreen replaces them.
 */
public final class BoxGameScreen {
    /**
     * cycleSlot wraps each slot's value within 0..limit-1; enterScreen lowers slot 1 to two values
     * under the same condition that checkFlag(4) tests.
     */
    private static byte[] optionLimits = {12, 3}; // stores max values for options
    /**
     * While set, enterScreen allocates the slot arrays and seeds slot 1 from the stored sound
     * setting, then clears the flag.
     */
    static boolean firstRun = true; // for options initialization
    /**
     * Makes the fallback branch of enterScreen open screen 21 the first time and screen 1
     * afterwards.
     */
    static boolean introPending = true;
    /**
     * Marks an orderList entry as an option slot; the low byte then holds the slot index, and
     * paintItems draws slotData for that slot instead of the stored row text.
     */
    private static final int ITEM_SLOT = 0x80000;
    /**
     * Left-aligned at one eighth of the width; in the text block such a line does not count toward
     * the visible lines, because a following ITEM_RIGHT entry shares its line.
     */
    private static final int ITEM_LEFT = 131072;
    /**
     * Right-aligned; when it directly follows an ITEM_LEFT entry, layoutItems moves it back onto
     * that entry's line.
     */
    private static final int ITEM_RIGHT = 262144;
    /**
     * Marks a wrapped text line, which goes into the text block rather than the selectable rows;
     * the mask 0x90000 (this bit plus ITEM_SLOT) keeps such entries from being fired as actions.
     */
    private static final int ITEM_DISABLED = 65536;
    static int screenH;
    static int screenW;
    static int centerX;
    static int centerY;
    /**
     * Half the arrow sprite's size, used as the half extent of the touch boxes around the scroll
     * arrows; for a 16 px wide sprite, 16*2/4 gives 8.
     */
    static int cursorHalfW;
    static int cursorHalfH;
    static int glyphH;
    /**
     * Height of one wrapped text line in font 2; layoutItems steps text lines by this, and text
     * scrolling moves in multiples of it.
     */
    static int rowH;
    /**
     * Top of the text block when no title is shown: header text y, plus the header band, plus half
     * a glyph.
     */
    static int listTop;
    static int contentY;
    static int footerY;
    static int scrollLimit;
    /**
     * Set when a touch lands in the text-block band; while the canvas still reports a drag, each
     * drag longer than one line height scrolls the block by one line.
     */
    static boolean dragging;
    /**
     * Screen positions of the up and down scroll arrows, written by paintItems each frame and set
     * to -1 when an arrow is not drawn; updateInput hit-tests the positions from the last painted
     * frame.
     */
    static int[] leftArrowPos = new int[2];
    static int[] rightArrowPos = new int[2];
    /**
     * Three quarters of the screen width, used as the wrap width for appended text.
     */
    static int wrapWidth;
    static boolean showTitle;
    static boolean showText;
    /**
     * When set, moving past the last selectable row wraps to the first, and moving up from the
     * first wraps to the last; resetState turns it back on for every screen.
     */
    static boolean wrapAround;
    /**
     * Set by enterScreen for modes 2 and 6. It redirects screens 1 and 3 to their alternate
     * scripts, selects the sound slot 1 plays and skips sprite clearing before reloads.
     */
    static boolean inMenu;
    static boolean showHint;
    /**
     * Record which soft-button actions were queued, so updateView can replay them after a
     * re-layout.
     */
    static boolean hasLeftPress;
    static boolean hasRightPress;
    static boolean hasUpPress;
    static boolean hasDownPress;
    static boolean hasBackPress;
    /**
     * Set by script opcode 20. changeScreen then opens the message panel with text selectArg0
     * instead of finishing the list setup, and tickScroll stops advancing once the last page is
     * reached.
     */
    static boolean hasPendingSelect;
    static int selectArg0;
    static int selectArg1;
    /**
     * Screen id fired by the confirm path; when positive it takes precedence over the selected
     * row's own action.
     */
    static int leftValue;
    /**
     * Screen id fired by key bit 0x400 when positive.
     */
    static int rightValue;
    static int leftSoftLabel;
    static int rightSoftLabel;
    /**
     * Ticks left before a held up or down key repeats; both directions share this one counter.
     */
    static int repeatDelay;
    /**
     * Encoded header text from loadText, drawn only while showText is set.
     */
    static byte[] textBytes;
    /**
     * The three lists are indexed alike: encoded row text, the row's flags or action id, and the
     * rectangle layoutItems computes relative to originY or textOriginY.
     */
    static ByteArrayList itemList;
    static OrderList orderList;
    static IntArrayList itemRects;
    /**
     * Per slot: the current value index, the base text key (the label shown is text key base plus
     * value) and the encoded label drawn for the row.
     */
    static int[] slotValue;
    static int[] slotBase;
    static byte[][] slotData;
    /**
     * Reset to -1 on each input pass. In touch mode with touch support it takes each scanned row,
     * so it ends on the last visible row unless a tap returns earlier; paintItems highlights it
     * like the selection.
     */
    static int touchIndex;
    /**
     * Last selected row per screen id below 14. It is saved when a delayed screen change fires and
     * restored by changeScreen.
     */
    static int[] slotLast;
    public static int previousScreen;
    static int currentScreen;
    static int selectedIndex;
    /**
     * Counts from layoutItems: selectable rows and text-block lines.
     */
    static int itemCount;
    static int fixedCount;
    /**
     * Screen y added to the relative rectangle y of selectable rows and of text lines
     * respectively.
     */
    static int originY;
    static int textOriginY;
    static int listHeight;
    static int listSpan;
    /**
     * hasOverflow means more selectable rows than fit on screen. scrolling means more text lines
     * than fit, which turns up and down into text scrolling.
     */
    static boolean hasOverflow;
    static boolean scrolling;
    /**
     * Set by script opcode 7; when nonzero, changeScreen loads pending sprites after the screen is
     * built.
     */
    static int pendingAction;
    /**
     * topIndex is the first visible selectable row; scrollIndex is the itemList index of the first
     * drawn text-block entry.
     */
    static int topIndex;
    static int scrollIndex;
    /**
     * visibleCount is the number of selectable rows shown, at most 3; visibleScroll is the number
     * of text lines shown.
     */
    static int visibleCount;
    static int visibleScroll;
    static int rowSpan;
    /**
     * Ticks until changeScreen(pendingArg) runs; updateInput counts it down and ignores all other
     * input meanwhile.
     */
    static int delay;
    static int pendingArg;
    /**
     * Set to 1 when a delayed screen change fires; tickFrame counts it up and clears it on
     * reaching 8.
     */
    static int cooldown;
    static int rowHeightBase;
    static short[] inputMask = {0, 7, 2, 2, 12, 14, 13, 1, 3, 4};
    // menu scripts: opcodes above 6 carry one argument, above 14 a second one; 2 ends a script
    private static byte[] introScript = {1, 12, 2, 21, 67, 74, 12, 2, 21, 68, 75, 12, 1, 21, 59, 102, 12, 3,
            21, 67, 98, 12, 3, 21, 68, 99, 21, 17, 3, 21, 18, 5, 21, 20, 6, 25, 21, 24, 26, 22, 24, 12, 6, 21, 23,
            20, 15, 1, 0, 16, 2, 20, 2};
    /**
     * Through runScript: show the title, add row text 66 with action 100, then rows 58→101 and
     * 59→102 if flags 2 and 1 hold, left soft label 1 with value 0, right soft label 3 with value
     * 1. Ids 100 to 102 are direct cases in changeScreen.
     */
    private static byte[] pageScript = {1, 21, 66, 100, 12, 2, 21, 58, 101, 12, 1, 21, 59, 102, 15, 1, 0, 16, 3, 1, 2};
    /**
     * Header text 63 and right soft label 3 with value 1, so the right key leads to screen 1.
     */
    private static byte[] backScript = {9, 63, 16, 3, 1, 2};
    /**
     * Title; row 4→60 only when flag 7 holds; rows 18→5, 17→4 and 47→25; left soft label 1/0;
     * right soft label 4/60 only when flag 7 does not hold.
     */
    private static byte[] optionScript = {1, 12, 7, 21, 4, 60, 21, 18, 5, 21, 17, 4, 21, 47, 25, 15, 1, 0, 13, 7, 16, 4, 60, 2};
    /**
     * Rows 93→56 and 47→13 with left soft label 1/0 and no title; id 56 starts a new stage game.
     */
    private static byte[] exitScript = {21, 93, 56, 21, 47, 13, 15, 1, 0, 2};
    /**
     * Only the end opcode, so screen 10 builds nothing.
     */
    private static byte[] haltScript = {2};
    /**
     * Header text 17; slot 1 gets labels from key 28 when flag 4 holds, otherwise from key 25;
     * right soft label 3 leads to screen 1.
     */
    private static byte[] titleScript = {9, 17, 12, 4, 22, 28, 1, 13, 4, 22, 25, 1, 16, 3, 1, 2};
    /**
     * Same bytes as titleScript, reached as screen 4 when case 3 runs while inMenu is set.
     */
    private static byte[] titleScript2 = {9, 17, 12, 4, 22, 28, 1, 13, 4, 22, 25, 1, 16, 3, 1, 2};
    /**
     * Title and four rows leading to the text pages 17, 18, 30 and 31 that changeScreen builds
     * directly; left 1/0, right 3 to screen 1.
     */
    private static byte[] pauseScript = {1, 21, 67, 17, 21, 68, 18, 21, 39, 30, 21, 40, 31, 15, 1, 0, 16, 3, 1, 2};
    /**
     * Header text 20, the app name and version lines from opcode 5, messages 35 to 37, right soft
     * label 3 to screen 1.
     */
    private static byte[] quitScript = {9, 20, 5, 10, 35, 10, 36, 10, 37, 16, 3, 1, 2};
    /**
     * Title; opens the message panel with text 30, left soft label 7 firing 57 and right soft
     * label 6 firing 1; sets showHint.
     */
    private static byte[] levelScript = {1, 20, 30, 2, 15, 7, 57, 16, 6, 1, 4, 2};
    /**
     * Message panel with text 24, whose left key fires 65 (sound on) and whose right key fires 66
     * (sound off).
     */
    private static byte[] hardScript = {1, 20, 24, 2, 15, 7, 65, 16, 6, 66, 4, 2};
    /**
     * Header from loadText(22), which shows labelText. Message 33 or 34 depending on flag 5, left
     * soft label 5 firing 58 only when flag 5 holds, right soft label 2 firing 57.
     */
    private static byte[] resultScript = {9, 22, 12, 5, 10, 33, 13, 5, 10, 34, 12, 5, 15, 5, 58, 16, 2, 57, 4, 2};
    /**
     * Message panel with text 32, left key to 58, right key to 1.
     */
    private static byte[] retryScript = {1, 20, 32, 2, 15, 7, 58, 16, 6, 1, 4, 2};
    /**
     * Message panel with text 31, left key to 63, right key to 1.
     */
    private static byte[] clearScript = {1, 20, 31, 2, 15, 7, 63, 16, 6, 1, 4, 2};
    /**
     * Like clearScript but without the title and with the right key leading to 9.
     */
    private static byte[] endScript = {20, 31, 2, 15, 7, 63, 16, 6, 9, 4, 2};
    /**
     * Indexed by screen id. The default branch and the redirects in cases 1, 3, 7, 9, 65, 66, 74
     * and 75 run the entry at the id, so only ids with a non-null entry may reach them; ids of 40
     * and above go through explicit cases.
     */
    public static byte[][] screenTable = {
            null,
            introScript,
            optionScript,
            titleScript,
            titleScript2,
            pauseScript,
            quitScript,
            backScript,
            pageScript,
            exitScript,
            haltScript,
            null,
            null,
            endScript,
            null,
            null,
            null,
            null,
            null,
            null,
            levelScript,
            hardScript,
            null,
            resultScript,
            retryScript,
            clearScript
    };
    /**
     * Lines the message panel shows per page: 5 on tall screens, otherwise 4, set by resetCells.
     */
    public static int visibleRows;
    static int tileStartX;
    static int markerOffset;
    static int tileMargin;
    static int titleHeight;
    /**
     * Line count of the panel text from loadTextCache; scrollPos is the first panel line shown, in
     * whole lines.
     */
    static int maxScroll;
    static int scrollPos;
    static int fontHeight;
    /**
     * 0 means no panel, 1 means the panel is shown and scrolls, and 2 means it is sliding out,
     * after which tickScroll sets it back to 0.
     */
    static int scrollState;
    /**
     * When set, tickFast pages by taps instead of the smooth scroll; showMessage clears it.
     */
    static boolean fastScroll;
    static int panelWidth;
    /**
     * Horizontal slide offset of the panel in pixels shifted left by 10 bits; 0 means fully in
     * place and screenW << 10 means fully off screen.
     */
    static int scrollOffsetFixed;
    /**
     * Soft labels that tickFrame shows while scrollState is 1.
     */
    static int finishAction;
    static int finishArg;
    /**
     * Panel scroll in pixels and the page target that tickScroll eases toward.
     */
    static int scrollPixel;
    static int scrollTarget;
    static int footerBaseY;
    static int scrollSpeed;
    /**
     * Ticks left for the up, down, left and right press highlights; setHover sets one of them to
     * 5, and tickTimers counts them down.
     */
    static int upTimer;
    static int downTimer;
    static int leftTimer;
    static int rightTimer;
    static int lastHoverIndex;
    private static int tickCount;
    private static boolean scrollReady;
    static int frameCount;
    /**
     * Twelve arrays of six ints, allocated by resetCells.
     */
    private static int[][] cellCache = new int[12][];
    static int drawCount;
    /**
     * Output list, font index and line counter of the current wrapText call, shared with
     * addWrappedSegment; appendText reads textLineCount afterwards to add one ITEM_DISABLED entry
     * per line.
     */
    static ByteArrayList textSink;
    static int textAlign;
    static int textLineCount;
    protected static byte[] textCacheBytes;
    private static final char[] INTRO_CHARSET =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '!', '?', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                    'w', 'x', 'y', 'z', '@', ' '};

    BoxGameScreen()
    {
    }

    /**
     * Derives the layout metrics from the canvas size and the loaded sprites and fonts;
     * enterScreen and updateView call it before layoutItems uses the results.
     */
    private static void initLayout()
    {
        screenW = MainGameCanvas.screenWidth;
        screenH = MainGameCanvas.screenHeight;
        centerX = screenW >> 1;
        centerY = screenH >> 1;
        wrapWidth = screenW * 3 / 4;
        // Runs first because listTop below uses the fontHeight it sets.
        initMetrics();
        // If the arrow sprite is not loaded, the half sizes keep their earlier values.
        if(GameGraphics.sprites[2] != null)
        {
            cursorHalfW = GameGraphics.sprites[2].getWidth() * 2 / 4;
            cursorHalfH = GameGraphics.sprites[2].getHeight() * 2 / 4;
        }
        glyphH = GameGraphics.objects[2].getHeight();
        rowH = GameGraphics.objects[2].getHeight();
        int half = glyphH / 2;
        listTop = GameGraphics.layoutIds[6] + fontHeight + GameGraphics.layoutIds[7] + half;
        int headerH = 2;
        if(GameGraphics.sprites[1] != null)
            headerH = 2 + (GameGraphics.sprites[1].getSpanHeight() + glyphH);
        contentY = 4 + headerH + half + half;
        // Lowest y for rows, one and a half glyph heights above the bottom: screenH 320 with
        // glyphH 12 gives 302.
        footerY = screenH - glyphH - half;
        rowHeightBase = GameGraphics.sprites[3].getSpanHeight();
    }

    /**
     * Starts the menu system for a requested canvas mode and picks the first screen id. Mode 4
     * opens the language list (40), 2 and 6 open in-menu screens, 3 preloads every sprite first,
     * and 5 and 7 open screens 7 and 8. Any other mode opens 21 once, then 1.
     */
    public static void enterScreen(int screen)
    {
        // Fresh lists must exist before changeScreen, whose resetState clears them.
        itemList = new ByteArrayList();
        orderList = new OrderList();
        itemRects = new IntArrayList();
        inMenu = false;
        showTitle = false;
        if(firstRun)
        {
            // Slot 1 then offers two values; applySlotOption doubles the index, so the second
            // value maps to sound setting 2.
            if(!BoxALMidlet.showHint || BoxALMidlet.useColors)
                optionLimits[1] = 2;
            slotLast = new int[14];
            slotValue = new int[2];
            slotBase = new int[2];
            slotData = new byte[2][];
            // Seeded with the raw setting; in two-value mode a stored 2 is out of range, and the
            // step-0 case of cycleSlot turns it into 1 when setSlot runs.
            slotValue[1] = MainGameCanvas.soundSetting;
            firstRun = false;
        }
        int target;
        if(screen == 4)
        {
            if(BoxALMidlet.useColors)
                GameBase.pendingReset = false;
            target = 40;
        }
        else if(screen == 2)
        {
            inMenu = true;
            target = 2;
        }
        else if(screen == 6)
        {
            inMenu = true;
            if(AppInfo.demoEnabled)
                target = 10;
            else
                target = 9;
        }
        else if(screen == 3)
        {
            GameGraphics.clearFlags();
            GameGraphics.unloadUnused();
            // Sets busy, then loads sprites until loadNextSprite reports none left, all before the
            // screen is built.
            for(GameBase.busy = true; GameGraphics.loadNextSprite(); ) ;
            if(AppInfo.demoEnabled)
            {
                target = 23;
            }
            else
            {
                SoundManager.playSound(0, true);
                target = 1;
            }
        }
        else if(screen == 5)
            target = 7;
        else if(screen == 7)
            target = 8;
        else if(introPending)
        {
            GameBase.pendingReset = false;
            target = 21;
            introPending = false;
        }
        else
        {
            target = 1;
            SoundManager.playSound(0, true);
        }
        // Drops keys pressed before entering, so they do not act on the new screen.
        MainGameCanvas.pressedKeys = 0;
        initLayout();
        changeScreen(target);
    }

    /**
     * resetState runs before the lists are dropped because it clears them; enterScreen must run
     * again before any other method uses them.
     */
    public static void releaseScreen()
    {
        resetState();
        itemList = null;
        orderList = null;
        itemRects = null;
    }

    /**
     * Re-lays out the screen after a canvas change. When refresh is set, it rebuilds the row
     * rectangles, scrolls so the selection is visible and replays each queued soft-button action
     * so its canvas button is pressed again.
     */
    public static void updateView(boolean refresh)
    {
        if(MainGameCanvas.screen != 0)
            initLayout();
        if(refresh)
        {
            layoutItems();
            // Finds the smallest top row that keeps the selection on screen: with selectedIndex 4
            // and visibleCount 3, topIndex stops at 2.
            for(topIndex = 0; selectedIndex >= topIndex + visibleCount; topIndex++) ;
            if(hasLeftPress)
                queueConfirmAction(leftValue);
            if(hasRightPress)
                queueDownAction(rightValue);
            if(hasUpPress)
                queueUpAction(leftValue);
            if(hasDownPress)
                queueRightAction(rightValue);
            if(hasBackPress)
                queueCancelAction(leftValue);
        }
    }

    /**
     * Replaces the current screen with screenId: resets state, records the previous id, then runs
     * the id's script or acts directly. Ids that hand off to another canvas screen or start a game
     * return at once. The others go on to sprite loading, layout, selection restore and soft
     * labels, or open the message panel when opcode 20 queued one.
     */
    private static void changeScreen(int screenId)
    {
        // Remember which menu line was active (used by screen 50)
        int entry = 0;
        // Read before resetState clears orderList; the bounds test covers an empty or shorter
        // list.
        if (selectedIndex >= 0 && selectedIndex < orderList.size()) entry = orderList.get(selectedIndex);
        // Clear previous screen state and update navigation (previousScreen)
        resetState();
        // Starts closing any open message panel and clears pending game-action input.
        prepareFrame();
        previousScreen = currentScreen;
        // Main branch: decide what this screen should do
        currentScreen = screenId;
        switch (currentScreen) {
            // Main menu setup (closes any open connection first)
            case 1: {
                // While inMenu is set, screen 1 shows script 2 instead, and the connection and
                // game cleanup below is skipped.
                if (inMenu) currentScreen = 2;
                else {
                    if (MainGameCanvas.bluetooth != null) {
                        MainGameCanvas.bluetooth.closeConnections();
                        MainGameCanvas.bluetooth = null;
                    }
                    TextPack.loadResource();
                    if (MainGameCanvas.round != null) MainGameCanvas.round = null;
                    if (MainGameCanvas.localPlayer != null) MainGameCanvas.localPlayer = null;
                    if (MainGameCanvas.opponent != null) MainGameCanvas.opponent = null;
                    GameScreen.stopwatch = false;
                }
                runScript(screenTable[currentScreen]);
                break;
            }
            case 3: {
                if (inMenu) currentScreen = 4;
                runScript(screenTable[currentScreen]);
                break;
            }
            case 7: {
                currentScreen = 7;
                runScript(screenTable[currentScreen]);
                break;
            }
            case 9: {
                runScript(screenTable[currentScreen]);
                break;
            }
            // Nothing is built, so the screen stays empty with no soft labels.
            case 10:
            case 48:
                break;
            case 17: {
                // Text pages 17, 18, 30 and 31 get header text, wrapped message lines and right
                // soft label 3 with value 5, so key bit 0x400 leads to screen 5.
                loadText(67);
                addMessage(48);
                setCursorRight(3, 5);
                break;
            }
            case 18: {
                loadText(68);
                addMessage(49);
                setCursorRight(3, 5);
                break;
            }
            case 30: {
                loadText(39);
                if (AppInfo.touchMode) {
                    addMessage(51);
                    addMessage(52);
                    addMessage(50);
                } else {
                    addMessage(50);
                }
                setCursorRight(3, 5);
                break;
            }
            case 31: {
                loadText(40);
                addMessage(53);
                if (AppInfo.buyMenu && !AppInfo.demoEnabled)
                    appendText(new StringBuffer().append("\n- ").append(AppInfo.labelText).append(GameBase.getText(42)).toString());
                if (AppInfo.demoEnabled)
                    appendText(new StringBuffer().append("\n- ").append(AppInfo.labelText).append(GameBase.getText(43)).toString());
                addMessage(44);
                addMessage(56);
                setCursorRight(3, 5);
                break;
            }
            case 40: {
                // One row per available language: each row shows text key 0, read while
                // currentLanguage is set to that language, and stores the language index as its
                // action.
                boolean[] flags = GameBase.languageAvailable;
                for (int i = 0; i < flags.length; i++) {
                    if (flags[i]) {
                        GameBase.currentLanguage = (byte) i;
                        showTextAt(0, i);
                    }
                }
                selectedIndex = 0;
                // Selects the first row and makes its language current; updateInput keeps
                // currentLanguage in step as the selection moves.
                GameBase.currentLanguage = (byte) orderList.get(selectedIndex);
                // Left value 50 makes confirming fire screen 50, which stores the selected row's
                // entry, the language index, as loadStatus.
                setCursorLeft(1, 50);
                showTitle = true;
                break;
            }
            case 49: {
                setCursorRight(3, 12);
                break;
            }
            case 50: {
                MainGameCanvas.loadStatus = entry;
                MainGameCanvas.changeScreen(3);
                return;
            }
            case 56: {
                ((StageScreen) MainGameCanvas.localPlayer).startNewGame();
                MainGameCanvas.changeScreen(9);
                SoundManager.playSound(0, true);
                break;
            }
            // Hand-off ids switch the canvas screen and return before layout, because this menu is
            // being left.
            case 57: {
                MainGameCanvas.changeScreen(1);
                SoundManager.stopSound();
                return;
            }
            case 58: {
                MainGameCanvas.changeScreen(11);
                SoundManager.stopSound();
                return;
            }
            case 60: {
                MainGameCanvas.changeScreen(9);
                return;
            }
            case 61: {
                MainGameCanvas.changeScreen(9);
                return;
            }
            case 62: {
                MainGameCanvas.changeScreen(9);
                return;
            }
            case 63: {
                MainGameCanvas.changeScreen(4);
                return;
            }
            case 64: {
                MainGameCanvas.changeScreen(4);
                return;
            }
            case 65: {
                // Turning sound on from off stores setting 2 and mirrors it in slot 1, then shows
                // screen 1.
                if (MainGameCanvas.soundSetting == 0) {
                    MainGameCanvas.soundSetting = 2;
                    slotValue[1] = MainGameCanvas.soundSetting;
                }
                SoundManager.setSoundEnabled(true);
                SoundManager.playSound(0, true);
                currentScreen = 1;
                runScript(screenTable[1]);
                break;
            }
            case 66: {
                MainGameCanvas.soundSetting = 0;
                slotValue[1] = 0;
                SoundManager.setSoundEnabled(false);
                currentScreen = 1;
                runScript(screenTable[1]);
                break;
            }
            case 69: {
                MainGameCanvas.changeScreen(9);
                return;
            }
            // choose mode, then either start directly (demo) or show the next menu
            case 74: {
                // In demo builds the mode choice starts a game at once with the scene chosen in
                // slot 0; otherwise screen 8 offers the next choice.
                if (AppInfo.demoEnabled) {
                    GameScreen.mode = 1;
                    MainGameCanvas.seedRandom((int) GameBase.currentTime());
                    MainGameCanvas.bluetoothGame = false;
                    MainGameCanvas.enterScene(slotValue[0], 1);
                    return;
                }
                GameScreen.mode = 1;
                currentScreen = 8;
                runScript(screenTable[currentScreen]);
                break;
            }
            case 75: {
                if (AppInfo.demoEnabled) {
                    GameScreen.mode = 2;
                    MainGameCanvas.seedRandom((int) GameBase.currentTime());
                    MainGameCanvas.bluetoothGame = false;
                    MainGameCanvas.enterScene(slotValue[0], 1);
                    return;
                }
                GameScreen.mode = 2;
                currentScreen = 8;
                runScript(screenTable[currentScreen]);
                break;
            }
            // Ids 98 to 100 start a local game: reseed the random generator from the current time,
            // clear the Bluetooth flag and enter the scene in slot 0, which lies in 0..11 per
            // optionLimits.
            case 98: {
                GameScreen.mode = 1;
                MainGameCanvas.seedRandom((int) GameBase.currentTime());
                MainGameCanvas.bluetoothGame = false;
                MainGameCanvas.enterScene(slotValue[0], 1);
                return;
            }
            case 99: {
                GameScreen.mode = 2;
                MainGameCanvas.seedRandom((int) GameBase.currentTime());
                MainGameCanvas.bluetoothGame = false;
                MainGameCanvas.enterScene(slotValue[0], 1);
                return;
            }
            case 100: {
                MainGameCanvas.seedRandom((int) GameBase.currentTime());
                MainGameCanvas.bluetoothGame = false;
                MainGameCanvas.enterScene(slotValue[0], 1);
                return;
            }
            case 101: {
                MainGameCanvas.seedRandom((int) GameBase.currentTime());
                // Any earlier link is closed and the thread sleeps 500 ms before a new
                // BluetoothComms is created with 1; id 102 does the same with 2 and also sets
                // waitingPhone.
                if (MainGameCanvas.bluetooth != null) {
                    MainGameCanvas.bluetooth.closeConnections();
                    try {
                        Thread.sleep(500L);
                    } catch (Throwable ignored) {
                    }
                }
                MainGameCanvas.waitingPhone = false;
                MainGameCanvas.bluetooth = new BluetoothComms((byte) 1);
                MainGameCanvas.changeScreen(7);
                MainGameCanvas.bluetoothGame = true;
                return;
            }
            case 102: {
                MainGameCanvas.seedRandom((int) GameBase.currentTime());
                MainGameCanvas.bluetoothGame = true;
                if (MainGameCanvas.bluetooth != null) {
                    MainGameCanvas.bluetooth.closeConnections();
                    try {
                        Thread.sleep(500L);
                    } catch (Throwable ignored) {
                    }
                }
                MainGameCanvas.waitingPhone = true;
                MainGameCanvas.bluetooth = new BluetoothComms((byte) 2);
                MainGameCanvas.changeScreen(8);
                return;
            }
            default: {
                runScript(screenTable[currentScreen]);
                break;
            }
        }
        // Re-load sprites/backgrounds if the script asked for it
        if (pendingAction != 0) {
            // Outside the in-menu case, flags are cleared and unused sprites dropped first; then
            // sprites load until none remain.
            if (!inMenu) GameGraphics.clearFlags();
            if (!inMenu) GameGraphics.unloadUnused();
            while (GameGraphics.loadNextSprite()) {
            }
        }
        // Restore the line last selected on this screen
        selectedIndex = 0;
        // slotLast has 14 entries, so only ids below 14 restore a saved row; others start at row
        // 0.
        if (currentScreen < 14) selectedIndex = slotLast[currentScreen];
        layoutItems();
        // A queued message opens the panel with this screen's soft labels as its finish pair;
        // topIndex and the soft labels are left alone, since tickFrame shows the panel's pair.
        if (hasPendingSelect) {
            showMessageAt(selectArg0, leftSoftLabel, rightSoftLabel, selectArg1);
            return;
        }
        // Scroll the list so the selected line is visible
        topIndex = 0;
        while (selectedIndex >= topIndex + visibleCount) topIndex++;
        // scrollIndex indexes itemList directly, so starting at itemCount skips selectable rows
        // placed before the text lines; on pure text pages it is 0.
        scrollIndex = itemCount;
        if (AppInfo.touchMode) MainGameCanvas.touchHeldKeys = 0;
        MainGameCanvas.pressedKeys = 0;
        // Final: soft key bar for this screen
        MainGameCanvas.setSoftLabels(leftSoftLabel, rightSoftLabel);
    }


    /**
     * Applies a slot's value only when apply is true. Slot 0 enters that scene and starts it. Slot
     * 1 maps the index to a sound setting, doubled in two-value mode (0→0, 1→2). Only when the
     * setting changes does it switch sound on or off, play sound 1 in menu or 0 outside for
     * setting 2, stop sound otherwise and save settings.
     */
    private static void applySlotOption(int slot, boolean apply) {
        if (!apply) return;
        int value;
        boolean enabled = (value = slotValue[slot]) != 0;
        int refresh = 0;
        switch (slot) {
            case 0:
                MainGameCanvas.enterScene(value, 0);
                MainGameCanvas.scene.start();
                break;

            case 1:
                if (!BoxALMidlet.showHint || BoxALMidlet.useColors) value <<= 1;
                if (MainGameCanvas.soundSetting != (byte) value) {
                    MainGameCanvas.soundSetting = (byte) value;
                    SoundManager.setSoundEnabled(enabled);
                    if (value == 2) {
                        if (inMenu) SoundManager.playSound(1, true);
                        else SoundManager.playSound(0, true);
                    } else SoundManager.stopSound();
                    refresh = 1;
                }
        }

        if (refresh != 0) MainGameCanvas.saveSettings();
    }

    /**
     * Like the other queue methods, records the action for updateView. In debug mode it also
     * stores the value and presses a canvas button that updateInput consumes: buttons 1 and 3 fire
     * rightValue, button 0 fires leftValue and button 2 confirms.
     */
    private static void queueRightAction(int arg) {
        hasDownPress = true;
        if (AppInfo.debugEnabled) {
            rightValue = arg;
            MainGameCanvas.pressButton(3);
        }

    }

    /**
     * Presses button 2, which updateInput treats like the confirm key.
     */
    private static void queueCancelAction(int arg) {
        hasBackPress = true;
        if (AppInfo.debugEnabled) {
            leftValue = arg;
            MainGameCanvas.pressButton(2);
        }

    }

    /**
     * Presses button 0 with leftValue, the same button queueConfirmAction presses.
     */
    private static void queueUpAction(int arg) {
        hasUpPress = true;
        if (AppInfo.debugEnabled) {
            leftValue = arg;
            MainGameCanvas.pressButton(0);
        }

    }

    /**
     * Used by updateView for hasLeftPress and by setCursorLeft for key 7.
     */
    private static void queueConfirmAction(int arg) {
        hasLeftPress = true;
        if (AppInfo.debugEnabled) {
            leftValue = arg;
            MainGameCanvas.pressButton(0);
        }

    }

    /**
     * Presses button 1, which fires rightValue.
     */
    private static void queueDownAction(int arg) {
        hasRightPress = true;
        if (AppInfo.debugEnabled) {
            rightValue = arg;
            MainGameCanvas.pressButton(1);
        }

    }

    /**
     * Adds an option row: stores the base key, normalises and encodes the label through cycleSlot
     * with step 0 without applying it, then appends the row marked ITEM_SLOT | slot. Opcode bytes
     * 22 28 1 give slot 1 labels from keys 28 upward.
     */
    private static void setSlot(int value, int slot) {
        slotBase[slot] = value;
        cycleSlot(slot, 0);
        applySlotOption(slot, false);
        itemList.add(slotData[slot]);
        orderList.add(ITEM_SLOT | slot);
    }

    /**
     * Moves the value by step, wraps it within 0..limit-1 and re-encodes the label from text key
     * slotBase + value. With limit 12, 11+1 gives 0 and 0-1 gives 11. A step-0 value of 2 with
     * limit 2 becomes 1, not 0, so a stored sound setting 2 shows the second label.
     */
    private static void cycleSlot(int slot, int step) {
        int value = slotValue[slot] + step;
        byte limit = optionLimits[slot];
        if (value < 0) value = limit - 1;

        if (value >= limit) {
            if (value == 2 && limit == 2 && step == 0) {
                value = 1;
            } else {
                value = 0;
            }
        }

        slotValue[slot] = value;
        String text = GameBase.getText(slotBase[slot] + value);
        slotData[slot] = GameGraphics.objects[2].encode(text.toLowerCase());
    }

    /**
     * Stores opcode 20's text key and extra value for changeScreen, which opens the panel after
     * layout; also shows the title.
     */
    private static void queueSelect(int arg0, int arg1) {
        showTitle = true;
        hasPendingSelect = true;
        selectArg0 = arg0;
        selectArg1 = arg1;
    }

    /**
     * Adds a selectable row with text key and order value action: a language index on screen 40,
     * otherwise the screen id fired on confirm.
     */
    private static void showTextAt(int key, int action)
    {
        addTextLine(GameBase.getText(key), action);
    }

    private static void addTextLine(String text, int order)
    {
        // Lowercased, then encoded with font 2, like loadText and cycleSlot labels.
        itemList.add(GameGraphics.objects[2].encode(text.toLowerCase()));
        orderList.add(order);
    }

    private static void addMessage(int key) {
        appendText(GameBase.getText(key));
    }

    /**
     * Wraps the text to wrapWidth into itemList, then adds one ITEM_DISABLED entry per produced
     * line, so itemList and orderList keep equal lengths.
     */
    private static void appendText(String text){
        wrapText(text, wrapWidth, itemList, 2);
        for (int i = 0; i < textLineCount; i++) orderList.add(ITEM_DISABLED);
    }

    /**
     * Per-frame update in order: timers and panel animation, cooldown, input, then soft labels for
     * canvas screens 4, 10, 2 and 12. cooldown steps 1, 2, ... 8 and is then cleared.
     */
    static void tickFrame() {
        tickAll();
        if (cooldown != 0 && ++cooldown == 8) cooldown = 0;
        updateInput();
        if (MainGameCanvas.screen == 4 || MainGameCanvas.screen == 10 || MainGameCanvas.screen == 2 || MainGameCanvas.screen == 12) {
            if (scrollState == 1) {
                MainGameCanvas.setSoftLabels(finishAction, finishArg);
                return;
            }
            MainGameCanvas.setSoftLabels(leftSoftLabel, rightSoftLabel);
        }

    }

    /**
     * Handles input in priority order: a running delay, debug buttons, touch rows and arrows, the
     * right soft key, then navigation and slot cycling or, when a confirm key is down, firing
     * leftValue or the selected row. Firing sets delay and pendingArg; the change happens on a
     * later call when delay reaches 0, after the current row is saved into slotLast.
     */
    private static void updateInput() {
        // local mirrors of both pad + screen registers
        boolean downTap = false;
        boolean upTap = false;
        int pressedNow = MainGameCanvas.pressedKeys;
        int heldNow = MainGameCanvas.keyState;

        if (AppInfo.touchMode) {
            // Touch-made keys are merged and then cleared, so each is seen once.
            pressedNow |= MainGameCanvas.touchPressedKeys;
            MainGameCanvas.touchPressedKeys = 0;
            heldNow |= MainGameCanvas.touchHeldKeys;
            MainGameCanvas.touchHeldKeys = 0;
        }

        // While a change is pending, all other input is ignored.
        if (delay > 0) {
            --delay;
            if (delay == 0) {
                MainGameCanvas.pressedKeys = 0;
                if (selectedIndex >= 0 && currentScreen < 14) slotLast[currentScreen] = selectedIndex;

                cooldown = 1;
                changeScreen(pendingArg);
            }
            return;
        }
        if (AppInfo.debugEnabled) {
            // soft holds the sound for whichever button fired: 5 for right-value buttons, 3 for
            // the left one.
            int soft = 0;
            if (MainGameCanvas.consumeButton(3)) {
                pendingArg = rightValue;
                delay = 1;
                soft = 5;
            }
            if (MainGameCanvas.consumeButton(1)) {
                pendingArg = rightValue;
                delay = 1;
                soft = 5;
            }
            if (MainGameCanvas.consumeButton(0)) {
                pendingArg = leftValue;
                delay = 1;
                soft = 3;
            }
            if (pendingArg != 0) {
                SoundManager.startSound(soft);
                return;
            }
            // Button 2 confirms: leftValue wins, otherwise the selected row fires with delay 3
            // unless it is a slot or a text line.
            if (MainGameCanvas.consumeButton(2)) {
                if (leftValue > 0) {
                    delay = 1;
                    pendingArg = leftValue;
                    SoundManager.startSound(3);
                    return;
                }
                int entry;
                if (selectedIndex >= 0 && orderList != null && selectedIndex < orderList.size() && ((entry = orderList.get(selectedIndex)) & 0x90000) == 0) {
                    delay = 3;
                    pendingArg = entry;
                    SoundManager.startSound(3);
                }
                return;
            }
        }

        touchIndex = -1; // no row under the pointer yet
        if (AppInfo.touchMode) { // pointer input
            // Same base y as paintItems, including the one-row shift, so hit boxes match the drawn
            // rows.
            int baseY = originY - topIndex * rowSpan;
            if (visibleCount == 1) baseY += rowSpan;
            int row;
            for (row = topIndex; row < topIndex + visibleCount && row < itemCount; ++row) {
                int[] r = itemRects.get(row);
                int flags = orderList.get(row);
                if (MainGameCanvas.isTouchSupported()) touchIndex = row;
                // The hit box is the selected-bar frame height centred on the row, and as wide as
                // the bar plus two arrows: a 100 px bar with 12 px arrows gives 62 px each side of
                // centerX.
                int arrowH = GameGraphics.sprites[3].getFrameHeight(0);
                int top = r[1] + baseY - arrowH / 2;
                int bottom = r[1] + baseY + arrowH / 2;
                int hitW = GameGraphics.sprites[3].getFrameWidth(0) + GameGraphics.sprites[2].getFrameWidth(0) * 2;

                // On a slot row the left half decrements and the right half increments; a tap on
                // an unselected slot row only selects it.
                if ((flags & ITEM_SLOT) != 0) {
                    int slot = flags & 0xFF;
                    // decrement
                    if (MainGameCanvas.tapInRect(centerX - hitW / 2, top, centerX, bottom)) {
                        if (selectedIndex != row) selectedIndex = row;
                        else {
                            cycleSlot(slot, -1);
                            applySlotOption(slot, true);
                            setHover(3, row);
                            SoundManager.startSound(4);
                        }
                    }
                    // increment
                    else if (MainGameCanvas.tapInRect(centerX, top, centerX + hitW / 2, bottom)) {
                        if (selectedIndex != row) selectedIndex = row;
                        else {
                            cycleSlot(slot, 1);
                            applySlotOption(slot, true);
                            setHover(4, row);
                            SoundManager.startSound(4);
                        }
                    }
                } else if (MainGameCanvas.tapInRect(centerX - (hitW >> 1), top, centerX + (hitW >> 1), bottom))
                {
                    // A tap on the selected row confirms as the key path does, and a tap on
                    // another row selects it; either way scanning stops.
                    if (selectedIndex == row) {
                        if (leftValue > 0) {
                            pendingArg = leftValue;
                            delay = 3;
                            SoundManager.startSound(3);
                            return;
                        }
                        if ((flags & 0x90000) == 0) {
                            pendingArg = flags;
                            delay = 3;
                            SoundManager.startSound(3);
                            return;
                        }
                    } else {
                        selectedIndex = row;
                    }
                    return;
                }
            }
            if (fixedCount > 0) {
                if (dragging) {
                    if (!MainGameCanvas.dragging) dragging = false;
                    else { // dragging scrolls the text block by whole lines
                        if (fixedCount > 0) {
                            // One line height of drag moves one line, and the delta is reset so
                            // the next step needs another full line; with a threshold of 12, a
                            // delta of 15 scrolls up one line.
                            int threshold = GameGraphics.objects[2].getHeight();
                            if (MainGameCanvas.dragDeltaY > threshold) upTap = true;
                            else if (MainGameCanvas.dragDeltaY < -threshold) downTap = true;
                            if (upTap || downTap) MainGameCanvas.dragDeltaY = 0;
                        }
                    }
                } else if (MainGameCanvas.tapInRect(0, leftArrowPos[1], screenW, rightArrowPos[1]))
                    dragging = true;
            }
            // Arrow taps use positions from the last paint; -1 means the arrow was not drawn.
            if (rightArrowPos[0] != -1 && MainGameCanvas.tapInRect(rightArrowPos[0] - cursorHalfW, rightArrowPos[1] - cursorHalfH, rightArrowPos[0] + cursorHalfW, rightArrowPos[1] + cursorHalfH))
                downTap = true;
            if (leftArrowPos[0] != -1 && MainGameCanvas.tapInRect(leftArrowPos[0] - cursorHalfW, leftArrowPos[1] - cursorHalfH, leftArrowPos[0] + cursorHalfW, leftArrowPos[1] + cursorHalfH))
                upTap = true;
        }

        // Key bit 0x400 fires rightValue when positive and consumes the tick either way.
        if ((MainGameCanvas.pressedKeys & 0x400) != 0) {
            if (rightValue > 0) {
                pendingArg = rightValue;
                delay = 1;
                SoundManager.startSound(5);
            }
            return;
        }
        // Keys in this mask, or game action 8, take the confirm branches below; showHint changes
        // which bits count.
        int mask = showHint ? 512 : 131600;
        if ((MainGameCanvas.pressedKeys & mask) == 0 && !GameBase.isPressed(8)) {
            boolean downPressed = downTap | (pressedNow & 0x100008) != 0;
            boolean upPressed = upTap | (pressedNow & 0x4004) != 0;
            int downHeld = (heldNow & 0x100008) != 0 ? 1 : 0;
            int upHeld = (heldNow & 0x4004) != 0 ? 1 : 0;
            downPressed |= GameBase.isPressed(6);
            upPressed |= GameBase.isPressed(1);
            // Auto-repeat: a fresh press re-arms 5 ticks, and holding counts down, then repeats
            // every 2 ticks.
            if (downPressed) repeatDelay = 5;
            else if (downHeld != 0 && --repeatDelay <= 0) {
                downPressed = true;
                repeatDelay = 2;
            }
            if (upPressed) repeatDelay = 5;
            else if (upHeld != 0 && --repeatDelay <= 0) {
                upPressed = true;
                repeatDelay = 2;
            }

            int index = selectedIndex;
            // With a single row, it acts as row 0 whatever selectedIndex holds.
            if (itemCount == 1) index = 0;
            int entryFlags;
            // slot cycle via left / right
            if (orderList != null && index >= 0 && index < orderList.size() && ((entryFlags = orderList.get(index)) & ITEM_SLOT) != 0) {
                int step = 0;
                if ((pressedNow & 0x40002) != 0 || GameBase.isPressed(5)) {
                    setHover(4, index);
                    ++step;
                }
                if ((pressedNow & 0x10001) != 0 || GameBase.isPressed(2)) {
                    setHover(3, index);
                    --step;
                }
                if (step != 0) {
                    cycleSlot(entryFlags & 0xFF, step);
                    applySlotOption(entryFlags & 0xFF, true);
                    SoundManager.startSound(4);
                }
            }

            // Clears these game actions once handled.
            if (GameBase.isPressed(6) || GameBase.isPressed(1) || GameBase.isPressed(2) || GameBase.isPressed(5) || GameBase.isPressed(8))
                GameBase.clearInput();
            // scroll the text block
            if (scrolling) {
                // Keeps scrollIndex between 0 and fixedCount - visibleScroll; list navigation is
                // skipped while text scrolls.
                if (downPressed && scrollIndex < fixedCount - visibleScroll) ++scrollIndex;
                if (upPressed && scrollIndex > 0) --scrollIndex;
                return;
            }
            // main list navigation
            if (itemCount > 0) {
                int dir;
                int prev = selectedIndex;
                dir = 0;
                // With 5 rows, visibleCount 3, selection 2 and top 0, down gives selection 3 and
                // top 1; up from row 0 with wrap gives selection 4 and top 2.
                if (downPressed) {
                    dir = 2;
                    if (selectedIndex < itemCount - 1) {
                        ++selectedIndex;
                        if (selectedIndex > topIndex + visibleCount - 1)
                            topIndex = selectedIndex - visibleCount + 1;
                    } else if (wrapAround) {
                        selectedIndex = 0;
                        topIndex = 0;
                    }
                }
                if (upPressed) {
                    dir = 1;
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        if (selectedIndex < topIndex) topIndex = selectedIndex;
                    } else if (wrapAround) {
                        selectedIndex = itemCount - 1;
                        if (topIndex < itemCount - visibleCount)
                            topIndex = itemCount - visibleCount;
                    }
                }
                if (selectedIndex != prev) {
                    setHover(dir, selectedIndex);
                    SoundManager.startSound(4);
                    // The language screen previews the highlighted language and blanks the soft
                    // labels.
                    if (currentScreen == 40) {
                        GameBase.currentLanguage = (byte) orderList.get(selectedIndex);
                        MainGameCanvas.setSoftLabels(0, 0);
                    }
                }
                return;
            }
            return;
        } else if (leftValue > 0) {
            delay = 1;
            pendingArg = leftValue;
            SoundManager.startSound(3);
            return;
        } else {
            int finalEntry;
            // Otherwise the selected row's order entry is the target screen, unless the row is a
            // slot or a text line.
            if (selectedIndex >= 0 && orderList != null && selectedIndex < orderList.size() && ((finalEntry = orderList.get(selectedIndex)) & 0x90000) == 0) {
                delay = 3;
                pendingArg = finalEntry;
                SoundManager.startSound(3);
            }
        }
    }

    /**
     * Draws the background, the optional title sprite, the blinking demo label on screen 1, the
     * header text, the rows and text block, then the message panel on top while scrollState is
     * nonzero.
     */
    public static void paint(Graphics graphics) {
        ++drawCount;
        GameGraphics.drawBackground(graphics);
        if (showTitle) {
            int x = (MainGameCanvas.screenWidth - GameGraphics.sprites[1].getFrameWidth(0)) >> 1;
            GameGraphics.sprites[1].draw(graphics, x, 6, 0);
        }

        // (frameCount & 4) == 0 shows the label for four frames and hides it for the next four.
        if (AppInfo.demoEnabled && currentScreen == 1 && (MainGameCanvas.frameCount & 4) == 0)
            GameGraphics.objects[2].drawString(graphics, GameBase.getText(14).toLowerCase(),
                    MainGameCanvas.screenWidth - GameGraphics.layoutIds[5],
                    GameGraphics.layoutIds[6], 8, false);
        if (showText) {
            paintHeader(graphics);
            drawText(graphics, textBytes, GameGraphics.layoutIds[5], GameGraphics.layoutIds[6], 0, 2);
        }

        // Exceptions from row drawing are swallowed, so the panel is still drawn this frame.
        try {
            paintItems(graphics);
        } catch (Throwable ignored) {
        }

        ++frameCount;
        if (scrollState != 0) paintScroll(graphics);
    }

    /**
     * Draws the visible selectable rows from topIndex, with the selected or touched row on sprite
     * 3 and the others on sprite 4, then slot arrows, scroll arrows and the text block from
     * scrollIndex. Arrow positions are stored for updateInput's touch tests.
     */
    private static void paintItems(Graphics graphics) {
        int rowY=0;
        int baseY = originY - topIndex * rowSpan;
        int count = itemList.size();
        int textOffset = (GameGraphics.sprites[3].getSpanHeight() - GameGraphics.objects[2].getHeight()) / 2 + GameGraphics.layoutIds[2];
        // Frames 51 to 56 of every 57 use arrow offset 0; all others use 2.
        int arrowFrame = MainGameCanvas.frameCount % 57 > 50 ? 0 : 2;
        Sprite arrows = GameGraphics.sprites[2];
        if (visibleCount == 1) baseY += rowSpan;
        int[] leftPos = leftArrowPos;
        // Cleared each frame, so any arrow not drawn reads -1.
        leftArrowPos[1] = -1;
        leftPos[0] = -1;
        int[] rightPos = rightArrowPos;
        rightArrowPos[1] = -1;
        rightPos[0] = -1;
        int row;
        for (row = topIndex; row < topIndex + visibleCount && row < itemCount; ++row) {
            byte[] text = itemList.get(row);
            int[] rect = itemRects.get(row);
            int flags = orderList.get(row);
            int isSlot = 0;
            if ((flags & ITEM_SLOT) != 0) {
                isSlot = 1;
                text = slotData[flags & 0xFF];
            }

            int isSelected = 0;
            if (row == selectedIndex || row == touchIndex) isSelected = 1;

            rowY = rect[1] + baseY;

            int midX = screenW / 2;
            if (isSelected != 0) GameGraphics.sprites[3].draw(graphics, midX, rowY, 3);
            else GameGraphics.sprites[4].draw(graphics, midX, rowY, 3);
            if (isSlot != 0) {
                Sprite slotArrows = GameGraphics.sprites[2];
                int leftFrame = 0;
                int rightFrame = 1;
                int arrowW = slotArrows.getFrameWidth(0);
                int arrowH = slotArrows.getFrameHeight(0);
                // The lit arrow frames 0 and 1 show only while that side's timer runs on this row;
                // otherwise frames 2 and 3 are used.
                if (rightTimer == 0 || lastHoverIndex != row) rightFrame = 3;
                if (leftTimer == 0 || lastHoverIndex != row) leftFrame = 2;
                slotArrows.drawFrame(graphics, midX - GameGraphics.sprites[3].getSpanWidth() / 2 - arrowW / 2, rowY + arrowH / 2, leftFrame, 3);
                slotArrows.drawFrame(graphics, midX + GameGraphics.sprites[3].getSpanWidth() / 2 + arrowW / 2, rowY + arrowH / 2, rightFrame, 3);
            }

            GameGraphics.objects[2].drawBytesFrame(graphics, text, 0 + midX, rowY + textOffset, 3, null, 0, 0);
            // The up arrow sits above the top row when rows overflow; the down arrow below uses
            // rowY from the last drawn row.
            if (itemCount > visibleCount && row == topIndex) {
                leftPos[0] = centerX;
                leftPos[1] = rowY - GameGraphics.sprites[3].getSpanHeight() * 1;
                arrows.drawFrame(graphics, leftPos[0], leftPos[1], 4 + arrowFrame, 0);
            }
        }

        if (itemCount > visibleCount) {
            rightPos[0] = centerX;
            rightPos[1] = rowY + GameGraphics.sprites[3].getSpanHeight() * 1;
            arrows.drawFrame(graphics, rightPos[0], rightPos[1], 5 + arrowFrame, 0);
        }

        int listY = textOriginY - scrollIndex * rowH;
        // While the text scrolls, the block is shifted left by screenW/16.
        int listX = scrolling ? -(screenW >> 4) : 0;
        int shown = 0;
        int arrowSpanH = arrows.getSpanHeight();
        graphics.setColor(20, 20, 20);

        for (int r = scrollIndex; shown < visibleScroll && r < count; ++r) {
            // Dark band behind the visible lines with a 2 px margin, plus arrows at the right
            // edge. These overwrite the row arrow positions, so touch arrows then scroll the text.
            if (r == scrollIndex) {
                int[] first = itemRects.get(r);
                int top = first[1] + listY - 2;
                int height = GameGraphics.objects[2].getHeight() * visibleScroll + 4;
                graphics.fillRect(0, top, screenW, height);
                leftPos[0] = screenW - arrows.getSpanWidth() - 2;
                leftPos[1] = top + arrowSpanH / 2;
                arrows.drawFrame(graphics, leftPos[0], leftPos[1], 4 + arrowFrame, 0);
                rightPos[0] = screenW - arrows.getSpanWidth() - 2;
                rightPos[1] = top + height - arrowSpanH / 2 - 2;
                arrows.drawFrame(graphics, rightPos[0], rightPos[1], 5 + arrowFrame, 0);
            }

            byte[] text = itemList.get(r);
            int[] rect = itemRects.get(r);
            int flags = orderList.get(r);
            GameGraphics.objects[2].drawBytesFrame(graphics, text, rect[0] + listX, rect[1] + listY, 0, null, 0, 0);
            // A left-aligned line shares its line with the following right-aligned entry, so only
            // the latter counts.
            if ((flags & ITEM_LEFT) == 0) ++shown;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, measured with font align, and appends each
     * trimmed, encoded line to sink while counting them. Spaces are soft break points, and control
     * characters or '|' force a break. With 1 px characters and width 7, "one two three" gives
     * "one two" and "three".
     */
    private static void wrapText(String text, int maxWidth, ByteArrayList sink, int align) {
        textSink = sink;
        textAlign = align;
        textLineCount = 0;
        int lineStart = 0;
        int lastSpace = 0;
        int pos = 0;
        int pendingBreak = 0;
        while (pos < text.length()) {
            char ch;
            if ((ch = text.charAt(pos)) <= 32 || ch == 124) {
                if (ch >= 32 && ch != 124) {
                    // A space at the start of a line is skipped.
                    if (pos == lineStart) {
                        ++pos;
                        lastSpace = pos;
                        lineStart = pos;
                        continue;
                    }
                } else pendingBreak = 1;

                int saved = pos;
                int width = measureWidth(align, text, lineStart, pos);

                // While the line is too wide, it is emitted up to the last space; if there is no
                // space since lineStart, the word up to pos is emitted even when wider.
                while (width > maxWidth) {
                    if (lineStart == lastSpace) lastSpace = pos;

                    addWrappedSegment(text, lineStart, lastSpace);
                    lineStart = lastSpace;
                    if (text.charAt(lineStart) == 32) ++lineStart;

                    lastSpace = pos;
                    if (pos > lineStart) width = measureWidth(align, text, lineStart, pos);
                    else width = 0;

                    if (width == 0) pendingBreak = 0;
                }

                lastSpace = saved;
                // A forced break emits the line even when empty, so "\n\n" produces a blank line.
                if (pendingBreak != 0) {
                    addWrappedSegment(text, lineStart, pos);
                    lastSpace = pos + 1;
                    lineStart = pos + 1;
                    pendingBreak = 0;
                }
            }
            ++pos;
        }

        // The tail is split once more at the last space if it is too wide.
        if (pos > lineStart) {
            int width;
            if ((width = measureWidth(align, text, lineStart, pos)) > maxWidth && lineStart < lastSpace) {
                addWrappedSegment(text, lineStart, lastSpace);
                lineStart = lastSpace + 1;
            }
            if (lineStart < pos) addWrappedSegment(text, lineStart, pos);
        }
    }

    /**
     * Callers pass the align value here, and both name a font object index.
     */
    private static int measureWidth(int fontIndex, String text, int start, int end) {
        return GameGraphics.objects[fontIndex].stringWidth(Font.substring(text, start, end));
    }

    private static void addWrappedSegment(String text, int from, int to) {
        String part = Font.substring(text, from, to);
        textSink.add(GameGraphics.objects[textAlign].encode(part.trim()));
        ++textLineCount;
    }

    /**
     * Allocates the cell arrays, closes the panel state and sets the page size to 5 lines on tall
     * screens, otherwise 4.
     */
    public static void resetCells() {
        int i = 0;

        while (i < 12) {
            cellCache[i] = new int[6];
            ++i;
        }

        scrollState = 0;
        visibleRows = 5;
        if (!AppInfo.tallScreen) visibleRows = 4;
    }

    private static void initMetrics() {
        fontHeight = GameGraphics.objects[2].getHeight();
        titleHeight = GameGraphics.layoutIds[3];
        tileMargin = MainGameCanvas.screenWidth >> 4;
        tileStartX = MainGameCanvas.screenHeight - titleHeight;
        if (GameGraphics.isLoaded(1)) markerOffset = GameGraphics.sprites[1].getFrameHeight(0);
        else markerOffset = 0;

        // tileStartX ends as the screen height minus the title and marker heights.
        tileStartX -= markerOffset;
        panelWidth = MainGameCanvas.screenWidth * 80 / 100;
        footerBaseY = MainGameCanvas.screenHeight - footerBaseY + (footerBaseY - fontHeight >> 1) + 3;
    }

    private static void tickTimers() {
        if (upTimer > 0) --upTimer;
        if (downTimer > 0) --downTimer;
        if (leftTimer > 0) --leftTimer;
        if (rightTimer > 0) --rightTimer;
    }

    private static void tickAll() {
        tickTimers();
        tickScroll();
        ++tickCount;
    }

    /**
     * Animates the message panel. In state 2 the offset moves halfway toward screenW << 10 each
     * tick and returns to state 0 within 1 px, about eight ticks on a 240 px screen. In state 1
     * the offset halves toward 0, then scrolling follows.
     */
    private static void tickScroll() {
        if (scrollState != 0) if (scrollState == 2) {
            scrollOffsetFixed += (screenW << 10) - scrollOffsetFixed >> 1;
            if (scrollOffsetFixed >> 10 >= screenW - 1) scrollState = 0;
        } else {
            scrollOffsetFixed >>= 1;
            // Pixels scrollable past the first page: 9 lines with 4 visible at 12 px gives 60.
            int maxPx = (maxScroll - visibleRows) * fontHeight;
            if (hasPendingSelect && scrollPixel >= maxPx) return;

            if (fastScroll) {
                tickFast();
                return;
            }

            if (!scrollReady) {
                // Eases by half the gap, capped at 16: from 0 toward 48 it goes 16, 32, 40, 44,
                // 46, 47, then snaps to 48.
                if (scrollTarget > scrollPixel) {
                    int step;
                    if ((step = scrollTarget - scrollPixel >> 1) > 16) step = 16;

                    scrollPixel += step;
                    if (scrollTarget - scrollPixel < 2) scrollPixel = scrollTarget;

                    return;
                }

                if (maxPx > 0) {
                    // Holding game action 6 or 1 scrolls 2 px per tick; moving up also pulls the
                    // target back.
                    if (GameBase.isHeld(6)) {
                        scrollPixel += 2;
                        if (scrollPixel >= maxPx) scrollPixel = maxPx - 1;
                        scrollPos = scrollPixel / fontHeight;
                    } else if (GameBase.isHeld(1)) {
                        scrollPixel -= 2;
                        if (scrollPixel < 0) scrollPixel = 0;
                        scrollTarget = scrollPixel;
                        scrollPos = scrollPixel / fontHeight;
                    }
                }

                boolean pressed = isScrollPressed();
                if (AppInfo.touchMode && MainGameCanvas.tapInRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight)) pressed = true;

                // A press sets the target one page further, capped at maxPx; at the end it closes
                // the panel instead.
                if (pressed) if (scrollPixel < maxPx) {
                    scrollTarget = scrollPixel + visibleRows * fontHeight;
                    if (scrollTarget > maxPx) scrollTarget = maxPx;
                } else {
                    scrollState = 2;
                    GameBase.clearInput();
                }
            }
        }
    }

    /**
     * A left tap pages forward, closing the panel if already on the last page; reaching the last
     * page leaves finishAction at 6. A right tap starts closing the panel.
     */
    private static void tickFast() {
        if (MainGameCanvas.consumeLeftTap()) {
            if (scrollPos + visibleRows >= maxScroll) {
                scrollState = 2;
                GameBase.clearInput();
                return;
            }
            scrollPos += visibleRows;
            if (scrollPos + visibleRows >= maxScroll) {
                finishAction = 7;
                finishAction = 6;
                return;
            }

        } else if (MainGameCanvas.consumeRightTap()) {
            scrollState = 2;
            if (scrollPos + visibleRows >= maxScroll)
                GameBase.clearInput();
        }
    }

    /**
     * Game action 8 or a left tap counts as a press.
     */
    private static boolean isScrollPressed() {
        if (GameBase.isPressed(8)) return true;
        return MainGameCanvas.consumeLeftTap();
    }

    /**
     * An open panel starts sliding out; otherwise the offset is set fully off screen, so the next
     * panel slides in from the right.
     */
    private static void prepareFrame() {
        if (scrollState != 0) scrollState = 2;
        else
            scrollOffsetFixed = screenW << 10;

        scrollReady = false;
        scrollSpeed = MainGameCanvas.screenWidth << 5;
        GameBase.clearInput();
        GameBase.currentTime();
    }

    /**
     * Fills the band below the header text, starting fontHeight below its top y, across the screen
     * width.
     */
    private static void paintHeader(Graphics graphics) {
        short top = GameGraphics.layoutIds[6];
        short bottom = GameGraphics.layoutIds[7];
        graphics.setColor(-9408400);
        graphics.fillRect(0, top + fontHeight, MainGameCanvas.screenWidth, bottom);
    }

    /**
     * Lights one direction for 5 ticks and clears its opposite, so only one side of a slot row
     * shows lit; also records the row.
     */
    private static void setHover(int kind, int index) {
        switch (kind) {
            case 1:
                upTimer = 5;
                downTimer = 0;
                break;
            case 2:
                downTimer = 5;
                upTimer = 0;
                break;
            case 3:
                leftTimer = 5;
                rightTimer = 0;
                break;
            case 4:
                rightTimer = 5;
                leftTimer = 0;
        }

        lastHoverIndex = index;
    }

    /**
     * Clears per-screen state before a new screen is built; itemList and orderList must exist
     * here.
     */
    private static void resetState() {
        showTitle = false;
        showText = false;
        wrapAround = true;
        showHint = false;
        hasPendingSelect = false;
        pendingAction = 0;
        leftSoftLabel = 0;
        rightSoftLabel = 0;
        leftValue = 0;
        rightValue = 0;
        textBytes = null;
        itemList.clear();
        orderList.clear();
        itemCount = 0;
        fixedCount = 0;
        selectedIndex = 0;
        delay = 0;
        pendingArg = 0;
        hasLeftPress = false;
        hasRightPress = false;
        hasUpPress = false;
        hasDownPress = false;
        hasBackPress = false;
        EffectManager.clearEffects();
        if (AppInfo.debugEnabled) MainGameCanvas.clearButtons();
    }

    /**
     * Keys 21 and 22 show AppInfo.labelText instead of a text entry.
     */
    private static void loadText(int key) {
        showText = true;
        String text;
        if (key != 22 && key != 21) text = GameBase.getText(key);
        else text = AppInfo.labelText;
        textBytes = GameGraphics.objects[2].encode(text.toLowerCase());
    }

    /**
     * In touch debug mode, keys 1, 4 and 7 become canvas button presses and no soft label is
     * stored; any other key sets leftSoftLabel and leftValue.
     */
    private static void setCursorLeft(int key, int value) {
        if (AppInfo.touchMode && AppInfo.debugEnabled) {
            switch (key) {
                case 1:
                    queueCancelAction(value);
                    return;
                case 4:
                    queueUpAction(value);
                    return;
                case 7:
                    queueConfirmAction(value);
                    return;
            }
        }
        leftSoftLabel = key;
        leftValue = value;
    }

    /**
     * Same as setCursorLeft for the right side, with keys 3 and 6 becoming buttons.
     */
    static void setCursorRight(int key, int value) {
        if (AppInfo.touchMode && AppInfo.debugEnabled) {
            switch (key) {
                case 3:
                    queueRightAction(value);
                    return;
                case 6:
                    queueDownAction(value);
                    return;
            }
        }

        rightSoftLabel = key;
        rightValue = value;
    }

    /**
     * Interprets a screen script until opcode 2. For introScript, 1 shows the title, 12 2 tests
     * flag 2, and 21 67 74 then adds row text 67 with action 74.
     */
    private static void runScript(byte[] script) {
        int pc = 0;
        byte arg1 = 0;
        byte arg2 = 0;
        boolean skipNext = false;
        byte op;
        do {
            // Arguments are read even for a skipped opcode, so skipping keeps pc aligned.
            if ((op = script[pc++]) > 6) arg1 = script[pc++];
            if (op > 14) arg2 = script[pc++];
            // A flag test skips only the next opcode.
            if (skipNext) skipNext = false;
            else {
                switch (op) {
                    case 1:
                        showTitle = true;
                        break;
                    case 3:
                        wrapAround = true;
                        break;
                    case 4:
                        showHint = true;
                        break;
                    case 5:
                        appendText(AppInfo.appName);
                        if (AppInfo.demoEnabled)
                            appendText(new StringBuffer().append("Demo ").append(AppInfo.versionLabel).append("\n\n").toString());
                        else
                            appendText(new StringBuffer().append(AppInfo.versionLabel).append("\n\n").toString());
                        break;
                    case 7:
                        pendingAction = arg1;
                        break;
                    case 9:
                        loadText(arg1);
                        break;
                    case 10:
                        addMessage(arg1);
                        break;
                    case 12:
                        skipNext = !checkFlag(arg1);
                        break;
                    case 13:
                        skipNext = checkFlag(arg1);
                        break;
                    case 15:
                        setCursorLeft(arg1, arg2);
                        break;
                    case 16:
                        setCursorRight(arg1, arg2);
                        break;
                    case 20:
                        queueSelect(arg1, arg2);
                        break;
                    case 21:
                        showTextAt(arg1, arg2);
                        break;
                    case 22:
                        setSlot(arg1, arg2);
                        break;
                    case 25:
                        if (!AppInfo.demoEnabled && AppInfo.buyMenu) addTextLine(AppInfo.labelText, arg2);
                        break;
                    case 26:
                        if (AppInfo.demoEnabled && AppInfo.menuEnabled) addTextLine(AppInfo.labelText, arg2);
                        break;
                }
            }
        } while (op != 2);
    }

    /**
     * Keys 1, 6 and 8 hold, and key 2 repeats key 1. Key 4 uses enterScreen's two-value sound
     * condition, keys 5 and 7 read AppInfo flags, and any other key is false.
     */
    private static boolean checkFlag(int key) {
        boolean result = false;
        switch (key) {
            case 1:
                result = true;
                break;
            case 2:
                result = checkFlag(1);
                break;
            case 3:
                result = false;
                break;
            case 4:
                if (!BoxALMidlet.showHint || BoxALMidlet.useColors) result = true;
                break;
            case 5:
                result = AppInfo.exitFlag;
                break;
            case 6:
                result = true;
                break;
            case 7:
                result = AppInfo.debugEnabled;
                break;
            case 8:
                result = true;
        }
        return result;
    }

    private static void showMessageAt(int key, int arg1, int arg2, int extra) {
        showMessage(GameBase.getText(key), arg1, arg2, extra);
    }

    /**
     * Opens the panel with text: resets scroll and uses the given soft-label pair, unless the text
     * exceeds one page, in which case the pair becomes 4 and -1.
     */
    private static void showMessage(String text, int arg1, int arg2, int extra) {
        loadTextCache(text, panelWidth, 2);
        scrollState = 1;
        scrollPos = 0;
        scrollPixel = 0;
        scrollTarget = 0;
        fastScroll = false;
        if (maxScroll > visibleRows) {
            finishAction = 4;
            finishArg = -1;
        } else {
            finishAction = arg1;
            finishArg = arg2;
        }
        GameBase.clearInput();
    }

    /**
     * Encodes the text with the given font; tickScroll and paintScroll treat the count returned by
     * measureWrapped as lines.
     */
    private static void loadTextCache(String text, int width, int fontIndex) {
        textCacheBytes = GameGraphics.objects[fontIndex].encode(text);
        maxScroll = GameGraphics.objects[fontIndex].measureWrapped(textCacheBytes, width);
    }

    /**
     * Lays out rows relative to origins. Selectable rows step by rowHeightBase + gap, and text
     * lines by rowH. Visible rows are capped at 3: avail 200 with gap 4 and base 30 gives 204/34 =
     * 6, so 3. Text lines that exceed footerY - top, at rowH each, turn on scrolling.
     */
    private static void layoutItems() {
        short rowGap = GameGraphics.layoutIds[4];
        rowSpan = rowHeightBase + rowGap;
        // With a title, rows start below the header; otherwise one row span above the screen
        // centre.
        int startY = showTitle ? contentY + rowSpan * 0 : centerY - rowSpan * 1;
        int avail = footerY - startY;
        int count = itemList.size();
        itemRects.clear();
        itemCount = 0;
        fixedCount = 0;
        int lastFlags = 0;
        int normalY = 0;
        int fixedY = 0;
        int prevFlags;

        for (int idx = 0; idx < count; ++idx) {
            byte[] text = itemList.get(idx);
            prevFlags = lastFlags;
            lastFlags = orderList.get(idx);
            int itemH = rowH;
            int itemShift = 0;
            if ((lastFlags & ITEM_DISABLED) != 0) {
                itemH = rowH;
                itemShift = 0;
                ++fixedCount;
            } else {
                itemH = rowHeightBase;
                itemShift = rowGap;
                ++itemCount;
            }

            int textW = GameGraphics.objects[2].textWidth(text);
            int x;
            if ((lastFlags & ITEM_LEFT) != 0) x = screenW >> 3;
            else if ((lastFlags & ITEM_RIGHT) != 0) {
                // A right entry after a left one moves back a line and is not counted again.
                if ((prevFlags & ITEM_LEFT) != 0) {
                    fixedY -= itemH;
                    --fixedCount;
                }
                x = screenW - (screenW >> 4) - textW;
            } else x = centerX - (textW >> 1);

            int[] rect = new int[4];
            rect[0] = x;
            rect[2] = x + textW;
            if ((lastFlags & ITEM_DISABLED) != 0) {
                rect[1] = fixedY;
                rect[3] = fixedY + itemH;
                fixedY += itemH;
            } else {
                rect[1] = normalY;
                rect[3] = normalY + itemH;
                normalY += itemH + itemShift;
            }
            itemRects.add(rect);
        }

        scrolling = false;
        hasOverflow = false;
        int listTopY;
        int availRows;
        int maxRows;
        if (fixedCount == 0) {
            if (itemCount > 0) {
                int vis;
                if ((vis = (avail + rowGap) / (rowHeightBase + rowGap)) > 3) vis = 3;

                if (itemCount > vis) {
                    hasOverflow = true;
                    visibleCount = vis;
                } else visibleCount = itemCount;

                listHeight = visibleCount * rowHeightBase + (visibleCount - 1) * rowGap;
                originY = startY;
            }
        }
        else {
            if (itemCount > 0) originY = startY;
            listTopY = showTitle ? contentY : listTop;
            availRows = footerY - listTopY;
            maxRows = availRows / rowH;
            if (fixedCount > maxRows) {
                scrolling = true;
                visibleScroll = maxRows;
            } else visibleScroll = fixedCount;

            listSpan = visibleScroll * rowH;
            if (itemCount > 0) textOriginY = listTopY;
            else textOriginY = showTitle ? contentY : listTop;
        }

        if (scrolling) scrollLimit = listSpan;
        else if (hasOverflow) scrollLimit = listHeight;

        dragging = false;
    }

    /**
     * Draws the message panel: at most visibleRows lines tall plus one line, centred vertically
     * and kept above titleHeight, shifted by the slide offset, with up and down arrows when the
     * text exceeds a page.
     */
    private static void paintScroll(Graphics graphics) {
        int zero = 0;
        int visible = maxScroll <= visibleRows ? maxScroll : visibleRows;
        int panelH;
        int rowsH = (panelH = fontHeight * (visible + 1)) / 1;
        if (panelH % 1 != 0) ++rowsH;
        int top;
        if ((top = MainGameCanvas.screenHeight / 2 - (panelH >> 1)) + panelH > MainGameCanvas.screenHeight - titleHeight)
            top = MainGameCanvas.screenHeight - titleHeight - panelH;

        int shiftX = scrollOffsetFixed >> 10;
        int clipX = zero - shiftX;
        int maxPx;
        if ((maxPx = (maxScroll - visibleRows) * fontHeight) > 0) {
            if (scrollPixel > 0)
                GameGraphics.sprites[2].drawFrame(graphics, panelWidth - zero - shiftX, top + panelH - 1 - 1, 0, 0);
            if (scrollPixel < maxPx - 1)
                GameGraphics.sprites[2].drawFrame(graphics, panelWidth - zero - shiftX, top + panelH - 1 + 1, 2, 0);
        }

        // Text starts half a line below the panel top: with fontHeight 12 and 4 lines, the panel
        // is 60 px and the text starts at top + 6.
        int textY = top + (1 * rowsH - visible * fontHeight >> 1);
        graphics.setColor(48, 32, 32);
        graphics.fillRect(clipX, textY - GameGraphics.objects[2].getHeight(), screenW,
                GameGraphics.objects[2].getHeight() * (maxScroll + 2));
        GameGraphics.objects[2].drawBytesClip(graphics, textCacheBytes, centerX - shiftX, textY, 0,
                visibleRows * fontHeight, scrollPixel, 1);
        resetClip(graphics);
    }

    /**
     * Restores the full-screen clip after the clipped panel text.
     */
    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        graphics.clipRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    }

    private static void drawText(Graphics graphics, byte[] bytes, int x, int y, int anchor, int fontIndex) {
        GameGraphics.objects[fontIndex].drawBytes(graphics, bytes, x, y, anchor, false);
    }
}
