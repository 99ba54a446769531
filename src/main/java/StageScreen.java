/*
 * Runs one card-game screen as a state machine. handleInput takes a round update and picks a
 * state, tick moves the animations and the per-state logic on and then reads keys or taps by mode,
 * and paint draws the current state from the same fields. Moving elements are slots in the objects
 * table: the slide and fly helpers set a slot's position, target, speed and timer, updateObject
 * advances it, and hasWaited reads its tick counter to time the next transition. A player's choice
 * is sent by filling message and calling round.onData, which is usually followed by state 4.
 * selectLayout picks one of two layout tables of pixel offsets, and paint recentres some entries
 * before each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// ゲームの各種シーンを画面単位でまとめた画面クラス
public final class StageScreen extends Card
{
    private long time = 0L;
    /**
     * Shared {0, 0} origin and offset, passed to drawSprite when background sprite 6 is drawn at
     * the screen corner.
     */
    private int[] zero = {0, 0};
    /**
     * Number of ticks loaded into countdown when the result screen (state 6) starts, or when state
     * 8 hands the next turn on after its reveal.
     */
    public static int resultDelay = 40;
    /**
     * Static frame counter that goes up by one each tick and is set back to 0 by reset. It drives
     * the cursor sprite frame, (animFrame >> 2) % 4, and the scroll of the speed lines.
     */
    private static int animFrame = 0;
    /**
     * Goes down by one per tick while it is positive. State 6 moves on when it reaches 0.
     */
    public int countdown = 0;
    /**
     * Sub-step of the reveal animation and of the roulette in state 10. It is static, and
     * enterState clears it on every state change.
     */
    private static int phase;
    /**
     * Mode before the last change. State 4 draws according to it, because enterState(4) overwrites
     * mode with 120.
     */
    private int previousMode;
    /**
     * Set when handleInput receives mode 3. When the reveal finishes, state 7 then follows instead
     * of state 6.
     */
    private boolean gameOver;
    /**
     * Result of the latest higher/lower check in sub-state 13 or 15. It picks footer 85 or 86 in
     * sub-state 16.
     */
    private boolean guessCorrect;
    /**
     * Number of correct guesses in the guess game, 0 to 2. It is sent as message[2] and picks the
     * closing title.
     */
    private int correctCount;
    /**
     * Which guess button is selected, 0 (object 13) or 1 (object 14). Choice 1 counts as right
     * when the next value is not greater, choice 0 when it is not smaller.
     */
    private int guessChoice;
    /**
     * Index into hand of the card drawn in state 4 and in sub-state 16. handleInput sets it to 0
     * and each judged guess adds one.
     */
    private int revealIndex;
    /**
     * Right edges returned by drawTextLabel for the two guess buttons. paint stores them so that
     * handleGuessInput can hit-test the buttons on the next tick.
     */
    private int[] buttonEnds = new int[2];
    /**
     * Screen position of the token marker beside the selected guess button. An x of -999 keeps
     * paint from drawing it.
     */
    private int[] markerPos = new int[2];
    /**
     * Chosen stat value padded with a space on each side, shown under label 100 in sub-state 11.
     */
    private String statLine;
    /**
     * Set by updateRevealAnimation at the end of its last phase. States 5 and 8 poll it, and
     * entering either state clears it.
     */
    private boolean animationDone;
    /**
     * How many stat rows, or description lines, fit on the card: 0 to 5, as worked out by
     * computeVisibleRows.
     */
    private int visibleRows;
    /**
     * When false, drawCard leaves out the stat values. The bonus pick turns it off until a stat is
     * confirmed.
     */
    private boolean showValues;
    /**
     * True shows the stat list and false shows the wrapped description. handleStatInput toggles
     * it, and confirmPressed accepts nothing while it is false.
     */
    private boolean showStats;
    /**
     * Public flag raised when this side has finished its part of a token animation without sending
     * a message. handleInput lowers it.
     */
    public static boolean readyForNext;
    /**
     * Index of the highlighted stat, 0 to TextPack.getEntryCount() - 1, wrapping at both ends. It
     * is sent as message[1].
     */
    private int selectedStat = 0;
    /**
     * Current drawn y of the row cursor. -1 means it is not placed yet, so the next drawCard snaps
     * it to the row instead of gliding.
     */
    private int cursorY;
    /**
     * x of the animated row cursor as last drawn. confirmPressed ignores taps while it is -1.
     */
    private int cursorX;
    /**
     * First and last stat rows in the visible window. The scrolling in handleStatInput keeps
     * lastRow - firstRow + 1 equal to visibleRows.
     */
    private int firstRow;
    private int lastRow;
    /**
     * Encoded description of the shown card, rebuilt by prepareDescription each time drawCard
     * draws the description view.
     */
    private static byte[] descText;
    /**
     * Line count of descText once wrapped; it bounds descScroll.
     */
    private static int descLines;
    /**
     * True from a touch that starts on the stat list until the pointer is released.
     */
    private static boolean dragging;
    /**
     * Touch y where the current drag began. A release within one row height of it counts as a tap.
     */
    private static int dragStartY;
    /**
     * First description line shown, from 0 up to descLines - visibleRows.
     */
    private int descScroll;
    /**
     * Two-slot cache of scaled card pictures, used when the pack has been received, with the card
     * ids held in cachedIds.
     */
    private static Image[] cachedImages = new Image[2];
    private static Sprite[] cachedSprites = new Sprite[2];
    /**
     * Card id held in each slot; -1 when the slot is empty.
     */
    private static int[] cachedIds = new int[2];
    /**
     * Slot that the next newly loaded card replaces. It flips between 0 and 1 after each load, so
     * the older of the two entries is the one dropped.
     */
    private static int cacheSlot = 0;
    // per object: 0,1 position, 2,3 target, 4,5 velocity, 6,7 acceleration,
    // 8 elapsed ticks, 9 duration, 10 movement type (0 = ease to target, 2 = physics)
    private int[][] objects = new int[16][];
    /**
     * Number of roulette steps taken; spinIndex is spinStep % 6.
     */
    private int spinStep;
    /**
     * Ticks left before the roulette steps to the next segment.
     */
    private int spinTimer;
    /**
     * Ticks between roulette steps. It grows by one on each tick the roulette sits on the target
     * segment, and phase 0 ends when it reaches 12.
     */
    private int spinDelay;
    /**
     * Segment the roulette must stop on, from modeIndex. It stays -1 until object 9 has run for
     * tinyWait ticks.
     */
    private int spinTarget;
    /**
     * Segment 0 to 5 that drawRoulette highlights.
     */
    private int spinIndex;
    /**
     * Tick counts compared with object counters by hasWaited to pace the transitions, from the
     * longest to the shortest.
     */
    private int longWait = 100;
    private int mediumWait = 50;
    private int shortWait = 25;
    private int tinyWait = 10;
    /**
     * Text ids of the title, subtitle, label and footer, drawn at objects 3, 4, 5 and 8. An id of
     * -1 makes drawTextLabel draw nothing.
     */
    public static int titleId;
    public static int subtitleId;
    public static int labelId;
    public static int footerId;
    /**
     * Pixel offsets read by index throughout drawing and hit-testing. selectLayout can point it at
     * compactLayout, and paint overwrites indexes 0, 48, 74 and 76 with centred x values.
     */
    static short[] layout;
    /**
     * Second table read with the same indexes as layout.
     */
    static short[] compactLayout;

    /**
     * Both tables are filled once when the class loads. Entries are read by position, so the two
     * arrays must keep the same order and length.
     */
    static
    {
        layout = new short[]{66, 96, 23, 21, 302, 243, 12, 256, 0, 258, 21, 297, 45, 299, 204, 299, 24, 2, 275, 2, 30, 330, 0,
                30, 418, 3, 450, 40, 357, 8, 6, 3, 30, 40, 62, 8, 0, 45, 0, 95, 0, 145, 0, 293, 0, 152, 0, 202, 105,
                176, 19, 14, 11, 89, 17, 196, 202, 90, 142, 15, 140, 197, 36, 152, 85, 70, 183, 64, 235, 155, 183, 241,
                86, 237, 21, 492, 21, 97, 50, 21, 38, 0, 99, 110, 296, 100, 0, 227, 185, 274, 0, 0, 0, 1, 282, 0};
        compactLayout = new short[]{17, 70, 22, 54, 151, 122, 141, 7, 0, 10, 273, 44, 298, 46, 454, 46, 24, 2, 275, 2, 282, 74, 0,
                30, 596, 1, 464, 20, 357, 8, 6, 3, 15, 20, 62, 8, 0, 34, 0, 83, 0, 132, 0, 181, 0, 138, 0, 187, 229, 93,
                12, 9, 7, 57, 11, 127, 131, 59, 92, 9, 91, 129, 36, 152, 85, 70, 183, 64, 235, 155, 183, 241, 86, 237,
                186, 300, 186, 45, 28, 13, 11, 0, 171, 33, 171, 237, 0, 92, 263, 137, 0, 0, 0, -1, 282, 0};
    }

    /**
     * Gives each of the 16 objects its 11-int record, so updateObject and the placement helpers
     * never meet a null slot.
     */
    public StageScreen()
    {
        for (int i = 0; i < 16; i++)
        {
            objects[i] = new int[11];
        }
    }

    /**
     * Returns the screen to a fresh-round state: selection and scrolling, reveal phase and scores,
     * the card-picture cache, drag tracking, pending input and the pointer position.
     */
    private void reset()
    {
        guessChoice = 0;
        animFrame = 0;
        selectedStat = 0;
        firstRow = 0;
        cursorY = -1;
        cursorX = -1;
        // Computed before lastRow, which depends on it.
        visibleRows = computeVisibleRows();
        lastRow = visibleRows - 1;
        descScroll = 0;
        phase = 0;
        timer = 0;
        opponentPoints = 0;
        myPoints = 0;
        step = 0;
        opponentPoints = 0;
        myPoints = 0;
        animationDone = false;
        // Emptying both slots and setting their ids to -1 makes drawCardImage load each picture
        // again on first use.
        cachedImages[1] = null;
        cachedImages[0] = null;
        cachedSprites[1] = null;
        cachedSprites[0] = null;
        cachedIds[1] = -1;
        cachedIds[0] = -1;
        cacheSlot = 0;
        dragging = false;
        dragStartY = -1;
        gameOver = false;
        // handleInput calls this after storing the new mode, so previousMode ends up equal to the
        // current mode.
        previousMode = mode;
        // Clearing input stops a key held on the previous screen from acting on the new one.
        GameBase.clearInput();
        MainGameCanvas.pointerY = -1;
        MainGameCanvas.pointerX = -1;
    }

    /**
     * Only size 5 changes anything: it points layout at compactLayout, and every other size keeps
     * the current table. Nothing in this class points layout back at the first table.
     */
    public static void selectLayout(int size)
    {
        switch (size)
        {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 5:
                layout = compactLayout;
                break;
            default:
                break;
        }
    }

    // number of stat rows that fit between the list top and the bottom of the screen
    private static int computeVisibleRows()
    {
        // With no GameGraphics.objects loaded there is nothing to measure, so no rows are shown.
        if (GameGraphics.objects == null)
        {
            return 0;
        }
        int rows = 0;
        int rowY = layout[1] + layout[21];
        // The lowest usable y is the screen height less one line of the current font and less
        // GameGraphics.layoutIds[8].
        int bottom = MainGameCanvas.screenHeight - GameGraphics.objects[MainGameCanvas.getFontIndex()].getHeight() - GameGraphics.layoutIds[8];
        // Keeps a further one and a half row heights of margin: with a row height of 30, rows must
        // start at least 45 pixels above that bottom.
        int limit = bottom - layout[23] * 3 / 2;
        // Second limit: layout[0] plus the height of sprite 8.
        int panelLimit = layout[0] + GameGraphics.sprites[8].getHeight();
        // Counts at least one row, adds one row height per pass and stops at either limit.
        // Example: rowY 120, row height 30, limit 250 and a larger panel limit count rows while
        // rowY steps 150, 180, 210, 240, and stop at 270 with 5 rows.
        do
        {
            rows++;
        } while ((rowY += layout[23]) < limit && rowY < panelLimit);
        // Capped at five rows whatever the screen size.
        if (rows > 5)
        {
            rows = 5;
        }
        return rows;
    }

    /**
     * Takes one round update: it copies 11 round bytes into Card.roundData, copies the hand if one
     * is given, maps the scores to this player's side, and then picks the next state from newMode,
     * the winner byte and roundData[6].
     */
    public final void handleInput(int newMode, byte[] data, byte[] handData)
    {
        readyForNext = false;
        previousMode = this.mode;
        this.mode = newMode;
        // data must hold at least 11 bytes or the copy throws.
        for (int i = 0; i < 11; i++)
        {
            Card.roundData[i] = data[i];
        }
        // A null hand keeps the current cards. Otherwise TextPack.getRecordSize() + 1 bytes are
        // copied and countCards is run.
        if (handData != null)
        {
            for (int i = 0; i < TextPack.getRecordSize() + 1; i++)
            {
                hand[i] = handData[i];
            }
            countCards();
        }
        showValues = true;
        showStats = true;
        revealIndex = 0;
        this.winner = data[0];
        roundNo = data[8];
        // data[4] and data[5] hold the points by player id, so player 0 reads its own score from
        // data[4] and player 1 reads it from data[5].
        if (playerId == 0)
        {
            myPoints = data[4];
            opponentPoints = data[5];
        }
        else
        {
            myPoints = data[5];
            opponentPoints = data[4];
        }
        myTurn = false;
        // Modes ending in 1 are the turns where this player acts. Mode 3 ends the game through the
        // reveal, and mode 7 goes straight to state 8; neither reaches the winner check below.
        switch (newMode)
        {
            case 1:
            case 11:
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
                myTurn = true;
                break;
            case 3:
                gameOver = true;
                setState(5);
                return;
            case 7:
                setState(8);
                return;
            default:
                break;
        }
        // Winner byte 126 starts a fresh round: the screen is reset, then mode 1 for the acting
        // player opens stat selection (state 2) and mode 2 for the waiting player opens state 3.
        // Any other mode opens the score display (state 9).
        if (this.winner == 126)
        {
            reset();
            if (myTurn)
            {
                if (newMode == 1)
                {
                    setState(2);
                    return;
                }
                setState(9);
                return;
            }
            if (newMode == 2)
            {
                setState(3);
                return;
            }
            setState(9);
            return;
        }
        // Otherwise the update carries a round result: roundData[6] equal to 3 plays the card
        // reveal of state 5, and other values go to state 8.
        if (Card.roundData[6] == 3)
        {
            setState(5);
            return;
        }
        setState(8);
    }

    /**
     * Advances one object by a tick and returns true once it has arrived or run out of time. Type
     * 0 halves the remaining distance, aiming one pixel past the target so that integer halving
     * cannot stall short of it. Example: x 100 toward 0 aims at -1 and goes 50, 25, 12, 6, 3, 1,
     * then reports arrival once both axes are within a pixel. Type 2 adds acceleration to speed
     * and speed to position, and ends only by its duration.
     */
    private boolean updateObject(int index)
    {
        int[] obj = objects[index];
        obj[8]++;
        // A duration of 0 means no time limit. Otherwise the counter, already advanced above, is
        // checked before any movement, so the object freezes once it passes the duration.
        if (obj[9] > 0 && obj[8] > obj[9])
        {
            return true;
        }
        switch (obj[10])
        {
            case 0:
            {
                int targetX = obj[2];
                int targetY = obj[3];
                int aimX = targetX + (obj[0] < obj[2] ? 1 : -1);
                int aimY = targetY + (obj[1] < obj[3] ? 1 : -1);
                obj[0] += (aimX - obj[0]) / 2;
                obj[1] += (aimY - obj[1]) / 2;
                if (Math.abs(obj[0] - obj[2]) <= 1 && Math.abs(obj[1] - obj[3]) <= 1)
                {
                    return true;
                }
                return false;
            }
            case 2:
                obj[4] += obj[6];
                obj[5] += obj[7];
                obj[0] += obj[4];
                obj[1] += obj[5];
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Advances the screen by one step. It counts the countdown down, updates the objects the
     * current state shows, moves the state machine on when timers or flags allow, and then handles
     * input by mode. The input switch still runs after a state change made in the first switch, so
     * it sees the new state and mode.
     */
    public final void tick()
    {
        time += 50L;
        animFrame++;
        if (countdown > 0)
        {
            countdown--;
        }
        switch (state)
        {
            // State 0 only exists to enter state 1 on the first tick.
            case 0:
                setState(1);
                break;
            case 1:
                updateObject(8);
                break;
            case 2:
                updateObject(0);
                updateObject(3);
                break;
            // Waiting screen during the other player's turn. Modes 42 and 52 replay the opponent's
            // token steal or gain, and readyForNext is raised once object 3 has run for mediumWait
            // ticks.
            case 3:
                updateObject(0);
                updateObject(3);
                updateObject(8);
                updateObject(9);
                updateObject(11);
                updateObject(10);
                if (mode == 42)
                {
                    updateTokenSteal();
                }
                if (mode == 52)
                {
                    updateTokenGain();
                    break;
                }
                if (hasWaited(3, mediumWait))
                {
                    readyForNext = true;
                    break;
                }
                readyForNext = false;
                break;
            // After a choice has been sent, the objects keep flying out. Once the card (object 0)
            // is more than one screen width right, object 2 starts moving; past two widths the
            // footer is advanced twice per tick.
            case 4:
                updateObject(3);
                updateObject(0);
                updateObject(8);
                if (objects[0][0] > MainGameCanvas.screenWidth)
                {
                    updateObject(2);
                }
                if (objects[0][0] > MainGameCanvas.screenWidth * 2)
                {
                    updateObject(8);
                }
                break;
            // Full card reveal. When it ends, the game either finishes (state 7) or shows the
            // result screen (state 6) for resultDelay ticks.
            case 5:
                updateRevealAnimation();
                if (animationDone)
                {
                    if (gameOver)
                    {
                        setState(7);
                        break;
                    }
                    setState(6);
                    countdown = resultDelay;
                }
                break;
            // Result screen. When countdown reaches 0, the acting player picks the next stat
            // (state 2) and the other player waits (state 3).
            case 6:
                updateObject(3);
                updateObject(4);
                updateObject(8);
                updateObject(15);
                if (countdown == 0)
                {
                    if (myTurn)
                    {
                        setState(2);
                        break;
                    }
                    setState(3);
                }
                break;
            case 7:
                updateObject(3);
                updateObject(4);
                updateObject(5);
                updateObject(8);
                // Once object 4 has run for tinyWait ticks, the footer is advanced twice per tick.
                if (hasWaited(4, tinyWait))
                {
                    updateObject(8);
                }
                break;
            case 8:
                // The round end type in roundData[6] chooses the path. The first three types play
                // the reveal first; then roundData[9] equal to 1 shows the round result (state
                // 12), and otherwise the next turn starts with countdown at resultDelay. The last
                // three types go straight to state 12.
                switch (Card.roundData[6])
                {
                    case CardGameRound.GS_T_LUCKY_DIP_END:
                    case CardGameRound.GS_T_ONE_ARMED_BANDIT_END:
                    case CardGameRound.GS_T_DUELS_END:
                        updateRevealAnimation();
                        if (animationDone)
                        {
                            if (Card.roundData[9] == 1)
                            {
                                setState(12);
                            }
                            else
                            {
                                if (myTurn)
                                {
                                    setState(11);
                                }
                                else
                                {
                                    setState(3);
                                }
                                countdown = resultDelay;
                            }
                        }
                        break;
                    case CardGameRound.GS_T_SUPER_MYSTERY_END:
                    case CardGameRound.GS_T_SUPER_LUCKY_DIP_END:
                    case CardGameRound.GS_T_EVEN_STEVENS_END:
                        setState(12);
                        break;
                    default:
                        break;
                }
                break;
            // Score display. After object 3 has run for mediumWait ticks, roundData[10] equal to
            // 127 starts the roulette (state 10) and any other value goes to the final screen
            // (state 7).
            case 9:
                updateObject(3);
                updateObject(4);
                updateObject(10);
                updateObject(11);
                if (hasWaited(3, mediumWait))
                {
                    if (Card.roundData[10] == 127)
                    {
                        setState(10);
                        break;
                    }
                    setState(7);
                }
                break;
            case 10:
                updateObject(3);
                updateObject(4);
                updateObject(9);
                updateObject(10);
                switch (phase)
                {
                    case 0:
                        // the roulette slows down once it has reached the mode's segment
                        spinTimer--;
                        // Each time spinTimer runs out it reloads from spinDelay and the roulette
                        // moves one segment, so a larger delay means slower steps.
                        if (spinTimer == 0)
                        {
                            spinTimer = spinDelay;
                            spinStep++;
                        }
                        spinIndex = spinStep % 6;
                        // After object 9 has run for tinyWait ticks, the target is fixed once and
                        // the delay drops to 2; after that the delay only grows.
                        if (hasWaited(9, tinyWait) && spinTarget < 0)
                        {
                            spinDelay = 2;
                            spinTarget = modeIndex();
                        }
                        // Each tick spent on the target segment adds one tick of delay, so every
                        // pass over the target slows the wheel further.
                        if (spinTarget >= 0 && spinIndex == spinTarget)
                        {
                            spinDelay++;
                        }
                        // The delay can only reach 12 on the tick that adds to it, while the
                        // target is lit, so the roulette stops on the target. The title and
                        // subtitle then fly up.
                        if (spinDelay >= 12)
                        {
                            phase++;
                            flyOutUp(3);
                            flyOutUp(4);
                        }
                        break;
                    case 1:
                        // Once the title has flown out for its whole duration, the mode's name,
                        // text 70 + modeTextIndex(), slides in as the new title.
                        if (isExpired(3))
                        {
                            phase++;
                            titleId = 70 + modeTextIndex();
                            slideFromRight(3, textCenterX(titleId), layout[37]);
                        }
                        break;
                    case 2:
                        // After mediumWait ticks, the acting player plays the mode (state 11) and
                        // the other player waits (state 3).
                        if (hasWaited(3, mediumWait))
                        {
                            if (myTurn)
                            {
                                setState(11);
                            }
                            else
                            {
                                setState(3);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // The acting player's turn in the current mode. Modes 31, 41, 51 and 61 run their own
            // step machines; modes 1, 11 and 21 use only the input handling below.
            case 11:
                updateObject(3);
                updateObject(4);
                updateObject(5);
                updateObject(8);
                updateObject(9);
                updateObject(10);
                updateObject(11);
                updateObject(0);
                switch (mode)
                {
                    case 31:
                        updateGuessGame();
                        break;
                    case 41:
                        updateTokenSteal();
                        break;
                    case 51:
                        updateTokenGain();
                        break;
                    case 61:
                        updateBonusPick();
                        break;
                    default:
                        break;
                }
                break;
            // Round result text. After object 3 has run for mediumWait ticks, the score display
            // (state 9) follows.
            case 12:
                updateObject(3);
                updateObject(4);
                updateObject(8);
                if (hasWaited(3, mediumWait))
                {
                    setState(9);
                }
                break;
            default:
                break;
        }
        // Input by mode. Confirming sends playerId and the selected stat through round.onData and
        // enters state 4. Mode 120, which enterState(4) sets, only lets the player browse the stat
        // list.
        switch (mode)
        {
            case 1:
            {
                // Read before handleStatInput, which may clear the pending input.
                boolean confirmed = confirmPressed();
                handleStatInput();
                // The choice is sent only while stat selection (state 2) is showing.
                if (state == 2 && confirmed)
                {
                    clearMessage();
                    message[0] = playerId;
                    message[1] = (byte) selectedStat;
                    round.onData(message);
                    setState(4);
                }
                return;
            }
            case 2:
            case 12:
            case 22:
                handleStatInput();
                return;
            case 3:
                return;
            case 11:
            {
                boolean confirmed = confirmPressed();
                // When roundData[0] is 2, the stat comes from roundData[1] and the player cannot
                // move the cursor.
                if (Card.roundData[0] == 2)
                {
                    selectedStat = Card.roundData[1];
                }
                else
                {
                    handleStatInput();
                }
                if (state == 11 && confirmed)
                {
                    clearMessage();
                    message[0] = playerId;
                    message[1] = (byte) selectedStat;
                    round.onData(message);
                    setState(4);
                }
                return;
            }
            case 21:
            {
                // Same handling as mode 11.
                boolean confirmed = confirmPressed();
                if (Card.roundData[0] == 2)
                {
                    selectedStat = Card.roundData[1];
                }
                else
                {
                    handleStatInput();
                }
                if (state == 11 && confirmed)
                {
                    clearMessage();
                    message[0] = playerId;
                    message[1] = (byte) selectedStat;
                    round.onData(message);
                    setState(4);
                }
                return;
            }
            case 31:
                return;
            case 41:
                return;
            case 51:
                return;
            case 61:
                return;
            case 120:
                handleStatInput();
                break;
            default:
                break;
        }
    }

    /**
     * Plays sound 3, clears input and sends this player's id with message[3] set to 1, then brings
     * in the opening footer (state 1).
     */
    public final void startNewGame()
    {
        SoundManager.startSound(3);
        GameBase.clearInput();
        clearMessage();
        message[0] = playerId;
        message[1] = 0;
        message[3] = 1;
        round.onData(message);
        setState(1);
    }

    /**
     * Steps the reveal by phase, timing each phase with object 15's counter, which is zeroed at
     * each change. Sequence: this player's card is held, then flies left; a pause; the opponent's
     * card slides in from the right and flies off; both cards charge in from off-screen while the
     * result title rises; then the win or loss sound; finally animationDone is set.
     */
    private void updateRevealAnimation()
    {
        updateObject(15);
        updateObject(0);
        updateObject(1);
        updateObject(3);
        switch (phase)
        {
            case 0:
                placeAt(0, 0, 0);
                // A counter of 1 is the first tick of the phase, so the sound starts once.
                if (objects[15][8] == 1)
                {
                    SoundManager.startSound(7);
                }
                if (hasWaited(15, 15))
                {
                    objects[15][8] = 0;
                    phase++;
                    return;
                }
                break;
            case 1:
                if (hasWaited(15, 30))
                {
                    objects[15][8] = 0;
                    // Object 15 gets a duration of 20, which drawReveal uses to flash white over
                    // the last five ticks of phase 2.
                    objects[15][9] = 20;
                    flyOutLeft(0);
                    // flyOutLeft's random acceleration is replaced by a fixed -5.
                    objects[0][6] = -5;
                    phase++;
                    return;
                }
                break;
            case 2:
                if (hasWaited(15, 20))
                {
                    objects[15][8] = 0;
                    phase++;
                    return;
                }
                break;
            case 3:
                if (hasWaited(15, 10))
                {
                    objects[15][8] = 0;
                    phase++;
                    // The opponent's card enters as object 1.
                    slideFromRight(1, 0, 0);
                    SoundManager.startSound(11);
                    return;
                }
                break;
            case 4:
                if (hasWaited(15, 40))
                {
                    objects[15][8] = 0;
                    phase++;
                    flyOutRight(1);
                    objects[1][6] = 5;
                    return;
                }
                break;
            case 5:
                if (hasWaited(15, 10))
                {
                    objects[15][8] = 0;
                    phase++;
                    return;
                }
                break;
            case 6:
                if (hasWaited(15, 10))
                {
                    // Both cards restart one and a half screen widths out: on a 240-pixel screen,
                    // at -360 and 360.
                    int[] leftStart = {-(MainGameCanvas.screenWidth * 3) / 2, 0};
                    int[] rightStart = {MainGameCanvas.screenWidth * 3 / 2, 0};
                    setPosition(0, leftStart);
                    setPosition(1, rightStart);
                    // Opposite accelerations of 15 per tick, for 40 ticks, drive the two cards
                    // toward each other.
                    launch(0, 15, 0, 0, 0, 40);
                    launch(1, -15, 0, 0, 0, 40);
                    if (winner == playerId)
                    {
                        titleId = 90;
                    }
                    else if (winner == 2)
                    {
                        // A winner byte of 2 gets its own title, 92.
                        titleId = 92;
                    }
                    else
                    {
                        titleId = 91;
                    }
                    slideFromBottom(3, textCenterX(titleId), layout[37]);
                    phase++;
                    SoundManager.startSound(11);
                    return;
                }
                break;
            case 7:
                // Phase 7 waits for the incoming right-hand card to pass x = 0, not for a timer.
                if (objects[1][0] < 0)
                {
                    objects[15][8] = 0;
                    phase++;
                    SoundManager.startSound(7);
                    return;
                }
                break;
            case 8:
                // Sound 9 for this player's win, sound 10 for any other outcome.
                if (hasWaited(15, 50))
                {
                    if (winner == playerId)
                    {
                        SoundManager.startSound(9);
                    }
                    else
                    {
                        SoundManager.startSound(10);
                    }
                    phase++;
                    return;
                }
                break;
            case 9:
                if (hasWaited(15, 20))
                {
                    animationDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the higher/lower game of mode 31 through sub-states 10 to 16: pick a stat, show its
     * value, guess whether the next card's value is higher or lower, show the reveal, possibly
     * guess a second time, then report the number of correct guesses.
     */
    private void updateGuessGame()
    {
        // Both guess buttons keep moving on every tick of the game.
        updateObject(13);
        updateObject(14);
        switch (subState)
        {
            case 10:
            {
                boolean confirmed = confirmPressed();
                handleStatInput();
                if (confirmed)
                {
                    setSubState(11);
                    return;
                }
                break;
            }
            case 11:
                if (hasWaited(5, mediumWait))
                {
                    setSubState(12);
                    return;
                }
                break;
            case 12:
                // A guess is accepted only after the title has been shown for shortWait ticks.
                if (hasWaited(3, shortWait) && handleGuessInput())
                {
                    setSubState(13);
                    return;
                }
                break;
            case 13:
            case 15:
            {
                // Reveal steps after a correct guess: the next card slides in; a token (object 12)
                // flies from the marker to the next free slot in the player's token row; then the
                // row and the token leave and the next sub-state begins.
                updateObject(12);
                switch (step)
                {
                    case 0:
                        if (hasWaited(10, shortWait))
                        {
                            slideFromLeft(0, 0, 0);
                            step++;
                        }
                        break;
                    case 1:
                        if (hasWaited(10, mediumWait))
                        {
                            // The token starts where the marker was and aims at slot myPoints, the
                            // first free slot.
                            setPosition(12, markerPos);
                            setTarget(12, objects[10][0] + tokenOffset(myPoints), objects[10][1] + layout[79]);
                            step++;
                        }
                        break;
                    case 2:
                        // markerPos follows the flying token, so paint draws the token in flight.
                        markerPos[0] = objects[12][0];
                        markerPos[1] = objects[12][1];
                        if (hasWaited(12, mediumWait))
                        {
                            flyOutLeft(10);
                            flyOutLeft(12);
                            // From 13 this opens the second guess (14); from 15 it ends the game
                            // (16).
                            setSubState(subState + 1);
                            step++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                if (hasWaited(3, shortWait) && handleGuessInput())
                {
                    setSubState(15);
                    return;
                }
                break;
            case 16:
                // After the closing text has shown for longWait ticks, playerId, the stat and
                // correctCount go out in one message.
                if (hasWaited(8, longWait))
                {
                    GameBase.clearInput();
                    clearMessage();
                    message[0] = playerId;
                    message[1] = (byte) selectedStat;
                    message[2] = (byte) correctCount;
                    round.onData(message);
                    setState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves one token between the two rows in three steps timed on object 11. When this player
     * acts it takes one of the opponent's tokens; when the opponent acts this player loses one.
     * The steps are: start the flying token, count it in on arrival, then report and enter state
     * 4. With no token to take, footer 107 appears instead.
     */
    private void updateTokenSteal()
    {
        switch (step)
        {
            case 0:
                if (hasWaited(11, shortWait))
                {
                    transferring = false;
                    if (myTurn && opponentPoints > 0)
                    {
                        placeAt(12, layout[76] + tokenOffset(opponentPoints), layout[77] + layout[79]);
                        setTarget(12, layout[74] + tokenOffset(myPoints), layout[75] + layout[79]);
                        // The source count drops when the token sets off, so that row is drawn one
                        // short while the token flies; the other count rises only at the end of
                        // step 1.
                        opponentPoints--;
                        transferring = true;
                    }
                    else if (!myTurn && myPoints > 0)
                    {
                        placeAt(12, layout[74] + tokenOffset(myPoints), layout[75] + layout[79]);
                        setTarget(12, layout[76] + tokenOffset(opponentPoints), layout[77] + layout[79]);
                        myPoints--;
                        transferring = true;
                    }
                    // Zeroing object 11's counter restarts the shortWait timer for the next step.
                    objects[11][8] = 0;
                    step++;
                    return;
                }
                break;
            case 1:
                if (myTurn && transferring)
                {
                    updateObject(12);
                }
                else if (!myTurn && transferring)
                {
                    updateObject(12);
                }
                if (hasWaited(11, shortWait))
                {
                    if (myTurn && transferring)
                    {
                        myPoints++;
                    }
                    else if (!myTurn && transferring)
                    {
                        opponentPoints++;
                    }
                    else
                    {
                        footerId = 107;
                        slideFromRight(8, textCenterX(footerId), layout[43]);
                    }
                    // The opponent's token row (object 11) leaves to the right.
                    flyOutRight(11);
                    objects[11][8] = 0;
                    step++;
                    return;
                }
                break;
            case 2:
                if (hasWaited(11, shortWait))
                {
                    // Only the acting player sends a message; the other side raises readyForNext
                    // instead.
                    if (myTurn)
                    {
                        clearMessage();
                        message[0] = playerId;
                        round.onData(message);
                    }
                    else
                    {
                        readyForNext = true;
                    }
                    setState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds tokens one at a time to the acting side's row, timed on object 9. Each flight sends
     * object 12 into the next free slot, from below for this player and from above for the
     * opponent, and the count rises when the token lands. Two tokens are normally added; if either
     * count reaches 9 after the first, step 2 is skipped.
     */
    private void updateTokenGain()
    {
        switch (step)
        {
            case 0:
                if (hasWaited(9, shortWait))
                {
                    if (myTurn)
                    {
                        slideFromBottom(12, layout[74] + tokenOffset(myPoints), layout[75] + layout[79]);
                    }
                    else
                    {
                        slideFromTop(12, layout[76] + tokenOffset(opponentPoints), layout[77] + layout[79]);
                    }
                    objects[9][8] = 0;
                    step++;
                    return;
                }
                break;
            case 1:
            {
                updateObject(12);
                if (hasWaited(9, shortWait))
                {
                    if (myTurn)
                    {
                        myPoints++;
                        slideFromBottom(12, layout[74] + tokenOffset(myPoints), layout[75] + layout[79]);
                    }
                    else
                    {
                        opponentPoints++;
                        slideFromTop(12, layout[76] + tokenOffset(opponentPoints), layout[77] + layout[79]);
                    }
                    objects[9][8] = 0;
                    // Nine is the cap: starting at 7, both tokens land for a total of 9; starting
                    // at 8, the first token makes 9 and the game goes straight to step 3.
                    if (myPoints != 9 && opponentPoints != 9)
                    {
                        step++;
                        return;
                    }
                    step = 3;
                    return;
                }
                break;
            }
            case 2:
            {
                updateObject(12);
                if (hasWaited(9, shortWait))
                {
                    if (myTurn)
                    {
                        myPoints++;
                    }
                    else
                    {
                        opponentPoints++;
                    }
                    objects[9][8] = 0;
                    step++;
                    return;
                }
                break;
            }
            case 3:
                if (hasWaited(9, shortWait))
                {
                    if (myTurn)
                    {
                        clearMessage();
                        message[0] = playerId;
                        round.onData(message);
                    }
                    else
                    {
                        readyForNext = true;
                    }
                    setState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bonus pick of mode 61, timed on object 9. The roulette, token row and title leave; the card
     * slides in from far right with its values hidden; the player chooses a stat; then the values
     * are shown and the choice is sent.
     */
    private void updateBonusPick()
    {
        switch (step)
        {
            case 0:
                if (hasWaited(9, tinyWait))
                {
                    flyOutLeft(9);
                    flyOutLeft(10);
                    flyOutLeft(3);
                    // Placing the card on its own target keeps it still, three screen widths
                    // right, until step 1 slides it in.
                    placeAt(0, MainGameCanvas.screenWidth * 3, 0);
                    setTarget(0, MainGameCanvas.screenWidth * 3, 0);
                    objects[9][8] = 0;
                    step++;
                    return;
                }
                break;
            case 1:
                if (hasWaited(9, tinyWait))
                {
                    slideFromRight(0, 0, 0);
                    titleId = 109;
                    slideFromRight(3, textCenterX(titleId), layout[37]);
                    objects[9][8] = 0;
                    step++;
                    showValues = false;
                    return;
                }
                break;
            case 2:
            {
                boolean confirmed = confirmPressed();
                if (Card.roundData[0] == 2)
                {
                    selectedStat = Card.roundData[1];
                }
                else
                {
                    handleStatInput();
                }
                // Confirming only shows the values. The message goes out tinyWait ticks later, in
                // step 3.
                if (confirmed)
                {
                    showValues = true;
                    objects[9][8] = 0;
                    step++;
                    return;
                }
                break;
            }
            case 3:
                if (hasWaited(9, tinyWait))
                {
                    clearMessage();
                    message[0] = playerId;
                    message[1] = (byte) selectedStat;
                    round.onData(message);
                    setState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every state change goes through enterState.
     */
    private void setState(int newState)
    {
        enterState(newState);
    }

    /**
     * Stores the state, clears step and the static phase, then stages the new state's objects.
     * Each text element gets its id and a slide toward its place; elements that leave are given a
     * fly-out.
     */
    private void enterState(int newState)
    {
        this.state = newState;
        step = 0;
        phase = 0;
        switch (newState)
        {
            case 1:
                // Returns the stat list to the top and brings in footer 95.
                firstRow = 0;
                lastRow = visibleRows - 1;
                footerId = 95;
                slideFromTop(8, textCenterX(footerId), layout[43]);
                return;
            case 2:
                // Stat selection: the card slides in from the left under title 69.
                slideFromLeft(0, 0, 0);
                titleId = 69;
                slideFromRight(3, textCenterX(titleId), layout[37]);
                SoundManager.startSound(6);
                return;
            case 3:
                slideFromLeft(0, 0, 0);
                titleId = modeTextIndex() + 70;
                slideFromTop(3, textCenterX(titleId), layout[37]);
                footerId = 98;
                slideFromTop(8, textCenterX(footerId), layout[43]);
                // The roulette (object 9) and both token rows (objects 10 and 11) slide in, and
                // object 9's counter is zeroed because the token replays time on it.
                slideFromLeft(9, layout[48], layout[49]);
                slideFromRight(10, layout[74], layout[75]);
                slideFromRight(11, layout[76], layout[77]);
                objects[9][8] = 0;
                SoundManager.startSound(11);
                return;
            case 4:
                // Modes 1, 11 and 21 keep the card on screen; other modes send it off to the
                // right. mode becomes 120 so that tick only browses the list, while previousMode
                // keeps the real mode for paint.
                if (mode != 1 && mode != 11 && mode != 21)
                {
                    flyOutRight(0);
                }
                previousMode = mode;
                mode = 120;
                flyOutLeft(3);
                // Objects 2 and 8 aim at 0, 0 because paint in this state adds their y to fixed
                // layout positions.
                slideFromBottom(2, 0, 0);
                slideFromBottom(8, 0, 0);
                return;
            case 5:
                // Clearing the flag and object 15's counter restarts the reveal timing from phase
                // 0.
                animationDone = false;
                objects[15][8] = 0;
                return;
            case 6:
                // Subtitle 88 or 89 by turn. Object 15 carries the card-count panel, placed below
                // the footer by one and a half label heights.
                if (myTurn)
                {
                    subtitleId = 88;
                }
                else
                {
                    subtitleId = 89;
                }
                titleId = 96;
                footerId = 81;
                slideFromRight(3, textCenterX(titleId), layout[37]);
                slideFromBottom(4, textCenterX(subtitleId), layout[39]);
                slideFromTop(8, textCenterX(footerId), layout[43]);
                slideFromTop(15, MainGameCanvas.centerX, layout[43] + GameGraphics.sprites[5].getHeight() * 3 / 2);
                return;
            case 7:
                // Title 90 for a win and 91 otherwise. Object 8 aims at three quarters of centerY
                // times two, where paint animates sprite 37 when the title is not 90.
                if (winner == playerId)
                {
                    titleId = 90;
                }
                else
                {
                    titleId = 91;
                }
                slideFromTop(3, textCenterX(titleId), layout[37]);
                slideFromTop(8, MainGameCanvas.centerX, MainGameCanvas.centerY * 3 / 2);
                MainGameCanvas.changeScreen(12);
                SoundManager.playSound(1, true);
                return;
            case 8:
                animationDone = false;
                objects[15][8] = 0;
                return;
            case 9:
                // Both token rows come in with labels placed from their y: title 113 two token-row
                // heights below the opponent's row, and subtitle 112 one height above this
                // player's row.
                titleId = 113;
                slideFromRight(3, textCenterX(titleId), layout[77] + GameGraphics.sprites[25].getHeight() * 2);
                slideFromRight(11, layout[76], layout[77]);
                subtitleId = 112;
                slideFromLeft(4, textCenterX(subtitleId), layout[75] - GameGraphics.sprites[25].getHeight() * 1);
                slideFromLeft(10, layout[74], layout[75]);
                SoundManager.startSound(11);
                return;
            case 10:
                titleId = 94;
                subtitleId = myTurn ? 112 : 113;
                slideFromRight(3, textCenterX(titleId), 2);
                slideFromLeft(4, textCenterX(subtitleId), 0 + GameGraphics.sprites[5].getHeight() * 120 / 100);
                slideFromLeft(9, layout[48], layout[49]);
                slideFromRight(10, layout[74], layout[75]);
                // Roulette start: a delay of 1 makes the first steps one tick apart, and
                // spinTarget -1 means no target has been chosen yet.
                spinStep = 0;
                spinDelay = 1;
                spinTimer = spinDelay;
                spinTarget = -1;
                SoundManager.startSound(8);
                return;
            case 11:
                // Modes 1, 11 and 21 send the token rows up and bring in the card and mode title;
                // 31 starts the guess game; 41 brings the opponent's row back with no footer; 51
                // and 61 restart object 9's timer from step 0.
                switch (mode)
                {
                    case 1:
                    case 11:
                    case 21:
                        flyOutUp(10);
                        flyOutUp(11);
                        slideFromRight(0, 0, 0);
                        titleId = modeTextIndex() + 70;
                        slideFromLeft(3, textCenterX(titleId), layout[37]);
                        break;
                    case 31:
                        setSubState(10);
                        break;
                    case 41:
                        slideFromRight(11, layout[76], layout[77]);
                        // -1 makes drawTextLabel skip the footer.
                        footerId = -1;
                        break;
                    case 51:
                        objects[9][8] = 0;
                        step = 0;
                        break;
                    case 61:
                        step = 0;
                        objects[9][8] = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                // Title 114 when roundData[0] equals playerId, otherwise 115. The subtitle names
                // the end type, and the footer is 104 plus roundData[7], so a value of 2 gives
                // 106.
                titleId = Card.roundData[0] == playerId ? 114 : 115;
                subtitleId = outcomeTextId(Card.roundData[6]);
                footerId = 104 + Card.roundData[7];
                slideFromBottom(3, textCenterX(titleId), layout[37]);
                slideFromBottom(4, textCenterX(subtitleId), layout[39]);
                slideFromTop(8, textCenterX(footerId), layout[43]);
                if (winner == playerId)
                {
                    SoundManager.startSound(9);
                    return;
                }
                SoundManager.startSound(10);
                break;
            default:
                break;
        }
    }

    /**
     * Stages each sub-state of the guess game. Sub-states 13 and 15 also judge the guess and, when
     * it is wrong, go straight on to 16.
     */
    private void setSubState(int newSubState)
    {
        this.subState = newSubState;
        switch (newSubState)
        {
            case 10:
            {
                correctCount = 0;
                guessChoice = 0;
                revealIndex = 0;
                // -999 hides the marker until handleGuessInput places it.
                markerPos[1] = -999;
                markerPos[0] = -999;
                titleId = 69;
                flyOutLeft(9);
                flyOutLeft(10);
                slideFromRight(0, 0, 0);
                slideFromRight(3, textCenterX(titleId), layout[37]);
                SoundManager.startSound(11);
                return;
            }
            case 11:
                flyOutLeft(3);
                labelId = 100;
                statLine = new StringBuffer().append(" ").append(TextPack.formatValue(hand[0], selectedStat)).append(" ").toString();
                slideFromTop(5, labelCenterX(labelId), layout[41]);
                slideFromBottom(8, lineCenterX(statLine), layout[43]);
                SoundManager.startSound(11);
                return;
            case 12:
                titleId = 101;
                subtitleId = 76 + modeIndex();
                flyOutLeft(5);
                flyOutLeft(8);
                slideFromRight(3, textCenterX(titleId), layout[37]);
                slideFromRight(4, textCenterX(subtitleId), layout[39]);
                // Both guess buttons share the x centerX / 2, each with its own y from the layout.
                slideFromRight(13, MainGameCanvas.centerX / 2, layout[45]);
                slideFromRight(14, MainGameCanvas.centerX / 2, layout[47]);
                SoundManager.startSound(11);
                return;
            case 13:
            case 15:
            {
                step = 0;
                // Sub-state 13 compares hand[1] with hand[0]; sub-state 15 compares hand[2] with
                // hand[1].
                int first = newSubState == 13 ? 0 : 1;
                guessCorrect = false;
                revealIndex++;
                // Equal values count as right for either choice. Example: current 50 and next 50
                // is right for both; next 40 is right only for choice 1; next 60 only for choice
                // 0.
                if (guessChoice == 1 && TextPack.readValue(hand[first + 1], selectedStat) <= TextPack.readValue(hand[first], selectedStat))
                {
                    guessCorrect = true;
                }
                else if (guessChoice == 0 && TextPack.readValue(hand[first + 1], selectedStat) >= TextPack.readValue(hand[first], selectedStat))
                {
                    guessCorrect = true;
                }
                if (guessCorrect)
                {
                    correctCount++;
                    footerId = 85;
                    slideFromRight(8, textCenterX(footerId), layout[43]);
                    flyOutLeft(0);
                    flyOutLeft(3);
                    flyOutLeft(4);
                    slideFromLeft(10, layout[74], layout[75]);
                    SoundManager.startSound(11);
                    return;
                }
                // A wrong guess ends the game at once.
                setSubState(16);
                return;
            }
            case 14:
                // Entering the second guess counts the token that has just flown in after the
                // first correct guess.
                myPoints++;
                subtitleId = 76 + modeIndex();
                slideFromRight(4, textCenterX(subtitleId), layout[39]);
                flyOutRight(8);
                return;
            case 16:
                // Closing title by score: 105 for one correct guess, 106 for two, 104 for none.
                if (correctCount == 1)
                {
                    titleId = 105;
                }
                else if (correctCount == 2)
                {
                    titleId = 106;
                }
                else
                {
                    titleId = 104;
                }
                footerId = guessCorrect ? 85 : 86;
                flyOutLeft(4);
                flyOutLeft(13);
                flyOutLeft(14);
                slideFromRight(3, textCenterX(titleId), layout[37]);
                slideFromRight(8, textCenterX(footerId), layout[43]);
                slideFromRight(0, 0, 0);
                SoundManager.startSound(11);
                break;
            default:
                break;
        }
    }

    /**
     * True once the object's tick counter has reached ticks. Counters only grow through
     * updateObject, so an object not updated in the current state never finishes its wait.
     */
    private boolean hasWaited(int index, int ticks)
    {
        if (objects[index][8] >= ticks)
        {
            return true;
        }
        return false;
    }

    /**
     * True once the counter reaches the duration. With duration 0, as setTarget leaves it, this is
     * true at once.
     */
    private boolean isExpired(int index)
    {
        if (objects[index][8] >= objects[index][9])
        {
            return true;
        }
        return false;
    }

    // higher/lower choice; returns true once the choice is confirmed
    private boolean handleGuessInput()
    {
        // On touch, each button's hit box runs from one frame width left of its x to the right
        // edge stored in buttonEnds. A first tap selects a button; a tap on the button already
        // selected confirms it.
        if (AppInfo.touchMode)
        {
            for (int i = 0; i < 2; i++)
            {
                int x = objects[13 + i][0];
                int y = objects[13 + i][1];
                int edge = GameGraphics.sprites[5].getFrameWidth(0);
                int buttonHeight = GameGraphics.sprites[5].getHeight();
                if (MainGameCanvas.tapInRect(x - edge, y, buttonEnds[i] + edge, y + buttonHeight))
                {
                    if (guessChoice == i)
                    {
                        return true;
                    }
                    guessChoice = i;
                }
            }
        }
        // Keys 1 and 6 both toggle between the two buttons.
        if (GameBase.isPressed(1) || GameBase.isPressed(6))
        {
            GameBase.clearInput();
            guessChoice = (guessChoice + 1) % 2;
            SoundManager.startSound(4);
        }
        // The marker sits two and a half marker widths left of button 1's x and is centred
        // vertically on the selected button.
        markerPos[0] = objects[14][0] - GameGraphics.sprites[24].getWidth() * 5 / 2;
        if (guessChoice == 0)
        {
            markerPos[1] = objects[13][1] + (GameGraphics.sprites[5].getHeight() - GameGraphics.sprites[24].getHeight()) / 2;
        }
        else
        {
            markerPos[1] = objects[14][1] + (GameGraphics.sprites[5].getHeight() - GameGraphics.sprites[24].getHeight()) / 2;
        }
        // Key 8 confirms the selected guess.
        if (GameBase.isPressed(8))
        {
            GameBase.clearInput();
            SoundManager.startSound(3);
            return true;
        }
        return false;
    }

    /**
     * Reads keys and touches for the card panel and applies them. In the list view they move the
     * selection and scroll the window of rows; in the description view they scroll the text; the
     * toggle switches between the two views. During the reveal states 5 and 8 it does nothing.
     */
    private void handleStatInput()
    {
        int moveDown = 0;
        int moveUp = 0;
        int showList = 0;
        int showDescription = 0;
        int tappedRow = -1;
        if (state != 5 && state != 8)
        {
            if (AppInfo.touchMode)
            {
                // The view toggle is half of sprite 17's width wide. Its hit area is the right
                // half in the list view and the left half in the description view.
                int toggleWidth = GameGraphics.sprites[17].getWidth() / 2;
                int toggleHeight = GameGraphics.sprites[17].getHeight();
                int toggleX = layout[10] + layout[0];
                int toggleY = layout[11] + layout[1];
                if (showStats)
                {
                    toggleX += toggleWidth;
                }
                else
                {
                    // In the description view the arrows drawn by drawCard can be tapped. A
                    // position of -1 means drawCard did not draw that arrow this frame.
                    if (BoxGameScreen.rightArrowPos[0] != -1)
                    {
                        if (MainGameCanvas.tapInRect(BoxGameScreen.rightArrowPos[0] - BoxGameScreen.cursorHalfW, BoxGameScreen.rightArrowPos[1] - BoxGameScreen.cursorHalfH, BoxGameScreen.rightArrowPos[0] + BoxGameScreen.cursorHalfW, BoxGameScreen.rightArrowPos[1] + BoxGameScreen.cursorHalfH))
                        {
                            moveDown = 1;
                        }
                        else
                        {
                            moveDown = 0;
                        }
                    }
                    if (BoxGameScreen.leftArrowPos[0] != -1)
                    {
                        if (MainGameCanvas.tapInRect(BoxGameScreen.leftArrowPos[0] - BoxGameScreen.cursorHalfW, BoxGameScreen.leftArrowPos[1] - BoxGameScreen.cursorHalfH, BoxGameScreen.leftArrowPos[0] + BoxGameScreen.cursorHalfW, BoxGameScreen.leftArrowPos[1] + BoxGameScreen.cursorHalfH))
                        {
                            moveUp = 1;
                        }
                        else
                        {
                            moveUp = 0;
                        }
                    }
                }
                // A tap on the toggle sets both flags, so it flips whichever view is showing.
                if (MainGameCanvas.tapInRect(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight))
                {
                    showDescription = 1;
                    showList = 1;
                }
                // A drag of more than one row height moves the selection one row and resets
                // dragDeltaY, so a long drag repeats the move.
                if (dragging)
                {
                    if (!MainGameCanvas.dragging)
                    {
                        // released without moving far: treat it as a tap on a row
                        dragging = false;
                        int listTop = layout[21] + layout[1];
                        short rowHeight = layout[23];
                        // Example: list top 100, row height 30 and a release at y 175 give row
                        // (175 - 100) / 30 = 2, counted from firstRow.
                        if (Math.abs(dragStartY - GameBase.touchY) < rowHeight)
                        {
                            tappedRow = (GameBase.touchY - listTop) / rowHeight;
                        }
                    }
                    else
                    {
                        short rowHeight = layout[23];
                        if (MainGameCanvas.dragDeltaY > rowHeight)
                        {
                            // In the list view dragging down moves the selection down; in the
                            // description view the direction is reversed.
                            if (showStats)
                            {
                                moveDown = 1;
                            }
                            else
                            {
                                moveUp = 1;
                            }
                        }
                        else if (MainGameCanvas.dragDeltaY < -rowHeight)
                        {
                            if (showStats)
                            {
                                moveUp = 1;
                            }
                            else
                            {
                                moveDown = 1;
                            }
                        }
                        if (moveUp != 0 || moveDown != 0)
                        {
                            MainGameCanvas.dragDeltaY = 0;
                        }
                    }
                }
                else
                {
                    int rowWidth = GameGraphics.sprites[15].getWidth();
                    int listHeight = GameGraphics.sprites[15].getHeight() * visibleRows;
                    int listX = layout[20] + layout[0];
                    int listY = layout[21] + layout[1];
                    // A drag can start only inside the list area, which is visibleRows rows of
                    // sprite 15 high.
                    if (MainGameCanvas.tapInRect(listX, listY, listX + rowWidth, listY + listHeight))
                    {
                        dragging = true;
                        dragStartY = GameBase.touchY;
                    }
                }
            }
            // Key 6 moves down and key 1 moves up. Key 5 opens the description from the list, and
            // key 2 returns to the list from the description.
            if (GameBase.isPressed(6))
            {
                moveDown = 1;
            }
            else if (GameBase.isPressed(1))
            {
                moveUp = 1;
            }
            if (showStats)
            {
                if (GameBase.isPressed(5))
                {
                    showDescription = 1;
                }
            }
            else if (GameBase.isPressed(2))
            {
                showList = 1;
            }
            // Any action that was recognised consumes the input, so it applies once.
            if (moveUp != 0 || moveDown != 0 || showList != 0 || showDescription != 0)
            {
                GameBase.clearInput();
            }
            if (showStats)
            {
                if (showDescription != 0)
                {
                    showStats = false;
                    descScroll = 0;
                    SoundManager.startSound(5);
                    return;
                }
                if (moveUp != 0)
                {
                    GameBase.clearInput();
                    // Moving up wraps from 0 to the last entry; adding the count before
                    // subtracting keeps the remainder non-negative. After a wrap the window jumps
                    // so that the last entry is its bottom row: 8 entries and 5 visible rows give
                    // rows 3 to 7.
                    selectedStat = (selectedStat + TextPack.getEntryCount() - 1) % TextPack.getEntryCount();
                    if (selectedStat < firstRow)
                    {
                        firstRow--;
                        lastRow--;
                    }
                    if (selectedStat > lastRow)
                    {
                        lastRow = selectedStat;
                        firstRow = lastRow - visibleRows + 1;
                    }
                    SoundManager.startSound(4);
                }
                if (moveDown != 0)
                {
                    GameBase.clearInput();
                    // Moving down past the last entry wraps to 0 and sends the window back to the
                    // top; any other step below lastRow scrolls the window by one row.
                    selectedStat = (selectedStat + 1) % TextPack.getEntryCount();
                    if (selectedStat > lastRow)
                    {
                        firstRow++;
                        lastRow++;
                    }
                    if (selectedStat < firstRow)
                    {
                        firstRow = 0;
                        lastRow = visibleRows - 1;
                    }
                    SoundManager.startSound(4);
                }
                if (tappedRow != -1)
                {
                    // A tapped row counts from the top of the window, so firstRow is added.
                    selectedStat = tappedRow + firstRow;
                    SoundManager.startSound(4);
                    return;
                }
            }
            else
            {
                if (showList != 0)
                {
                    showStats = true;
                    SoundManager.startSound(5);
                    return;
                }
                if (moveDown != 0)
                {
                    // Scrolling stops when the last line reaches the bottom of the box: 9 lines
                    // with 5 visible allow descScroll up to 4.
                    if (descScroll < descLines - visibleRows)
                    {
                        descScroll++;
                    }
                    SoundManager.startSound(4);
                    return;
                }
                if (moveUp != 0)
                {
                    if (descScroll > 0)
                    {
                        descScroll--;
                    }
                    SoundManager.startSound(4);
                }
            }
            return;
        }
    }

    /**
     * Maps both modes of each pair, the one ending in 1 and the one ending in 2, to a roulette
     * segment 0 to 5; other modes give -1. Subtitles in the guess game use 76 plus this value.
     */
    private int modeIndex()
    {
        switch (mode)
        {
            case 11:
            case 12:
                return 0;
            case 21:
            case 22:
                return 2;
            case 31:
            case 32:
                return 4;
            case 41:
            case 42:
                return 1;
            case 51:
            case 52:
                return 5;
            case 61:
            case 62:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Same mapping as modeIndex, used for the mode title 70 plus the index: mode 41 gives 1, so
     * text 71.
     */
    private int modeTextIndex()
    {
        switch (mode)
        {
            case 11:
            case 12:
                return 0;
            case 21:
            case 22:
                return 2;
            case 31:
            case 32:
                return 4;
            case 41:
            case 42:
                return 1;
            case 51:
            case 52:
                return 5;
            case 61:
            case 62:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Text id for a round end type: 67 for type 3, 70 plus an offset for the six named end types,
     * and -1 otherwise, which drawTextLabel skips. Example: GS_T_EVEN_STEVENS_END gives 75.
     */
    private static int outcomeTextId(int outcome)
    {
        int textId = 70;
        switch (outcome)
        {
            case 3:
                textId = 67;
                break;
            case CardGameRound.GS_T_LUCKY_DIP_END:
                textId += 0;
                break;
            case CardGameRound.GS_T_ONE_ARMED_BANDIT_END:
                textId += 2;
                break;
            case CardGameRound.GS_T_SUPER_MYSTERY_END:
                textId += 4;
                break;
            case CardGameRound.GS_T_SUPER_LUCKY_DIP_END:
                textId++;
                break;
            case CardGameRound.GS_T_EVEN_STEVENS_END:
                textId += 5;
                break;
            case CardGameRound.GS_T_DUELS_END:
                textId += 3;
                break;
            default:
                textId = -1;
                break;
        }
        return textId;
    }

    /**
     * True when the player confirms the highlighted stat, either with key 8 or by tapping the
     * cursor rectangle that drawCard last drew. It is false while the description view shows. A
     * true result consumes the input.
     */
    private boolean confirmPressed()
    {
        int pressed = 0;
        if (!showStats)
        {
            return false;
        }
        if (AppInfo.touchMode)
        {
            int width = GameGraphics.sprites[15].getWidth();
            int height = GameGraphics.sprites[15].getHeight();
            int x = cursorX;
            int y = cursorY;
            // cursorX of -1 means the cursor has not been drawn yet, so taps are ignored.
            if (x != -1 && MainGameCanvas.tapInRect(x, y, x + width, y + height))
            {
                pressed = 1;
            }
        }
        if (GameBase.isPressed(8))
        {
            pressed = 1;
        }
        if (pressed != 0)
        {
            GameBase.clearInput();
            return true;
        }
        return false;
    }

    /**
     * Moves an object at once, leaving its target and timer as they are.
     */
    private void setPosition(int index, int[] position)
    {
        objects[index][0] = position[0];
        objects[index][1] = position[1];
    }

    private void placeAt(int index, int x, int y)
    {
        objects[index][0] = x;
        objects[index][1] = y;
    }

    /**
     * Turns an object into type 0, easing toward x, y with no time limit, and restarts its
     * counter. The current position is kept.
     */
    private void setTarget(int index, int x, int y)
    {
        objects[index][2] = x;
        objects[index][3] = y;
        objects[index][10] = 0;
        objects[index][9] = 0;
        objects[index][8] = 0;
    }

    /**
     * Starts the object at least two screen widths left of its target, plus a random extra from
     * randomInt, at the target's y, so elements sent together do not start at the same x.
     */
    private void slideFromLeft(int index, int x, int y)
    {
        setTarget(index, x, y);
        objects[index][0] = x - MainGameCanvas.screenWidth * 2 - MainGameCanvas.randomInt(MainGameCanvas.screenWidth * 2);
        objects[index][1] = y;
    }

    /**
     * Mirror of slideFromLeft, starting to the right.
     */
    private void slideFromRight(int index, int x, int y)
    {
        setTarget(index, x, y);
        objects[index][0] = x + MainGameCanvas.screenWidth * 2 + MainGameCanvas.randomInt(MainGameCanvas.screenWidth * 2);
        objects[index][1] = y;
    }

    /**
     * Starts the object above its target by at least two screen heights plus a random extra.
     */
    private void slideFromTop(int index, int x, int y)
    {
        setTarget(index, x, y);
        objects[index][0] = x;
        objects[index][1] = y - MainGameCanvas.screenHeight * 2 - MainGameCanvas.randomInt(MainGameCanvas.screenHeight * 2);
    }

    /**
     * Starts the object below its target by at least two screen heights plus a random extra.
     */
    private void slideFromBottom(int index, int x, int y)
    {
        setTarget(index, x, y);
        objects[index][0] = x;
        objects[index][1] = y + MainGameCanvas.screenHeight * 2 + MainGameCanvas.randomInt(MainGameCanvas.screenHeight * 2);
    }

    /**
     * Makes the object type 2 for duration ticks, with the given start speed and constant
     * acceleration and no change of position. After duration ticks updateObject leaves it where it
     * is.
     */
    private void launch(int index, int accelX, int accelY, int speedX, int speedY, int duration)
    {
        int[] obj = objects[index];
        obj[8] = 0;
        obj[9] = duration;
        obj[10] = 2;
        obj[4] = speedX;
        obj[5] = speedY;
        obj[6] = accelX;
        obj[7] = accelY;
    }

    /**
     * Throws an object off to the left for 30 ticks, with a rightward start speed and a leftward
     * acceleration. With speed 10 and acceleration -5, it moves +5, 0, -5, -10, and so on, a small
     * recoil before it leaves.
     */
    private void flyOutLeft(int index)
    {
        launch(index, -5 - MainGameCanvas.randomInt(4), 0, 10 + MainGameCanvas.randomInt(5), 0, 30);
    }

    /**
     * Mirror of flyOutLeft toward the right.
     */
    private void flyOutRight(int index)
    {
        launch(index, 5 + MainGameCanvas.randomInt(4), 0, -10 - MainGameCanvas.randomInt(5), 0, 30);
    }

    /**
     * Same throw upward: a downward kick first, then an upward acceleration.
     */
    private void flyOutUp(int index)
    {
        launch(index, 0, 5 + MainGameCanvas.randomInt(4), 0, -10 - MainGameCanvas.randomInt(5), 30);
    }

    /**
     * Draws the top bar: backdrop sprite 19, sprite 20 at the right edge with text 82 beside it
     * and the round number, and sprite 20 at the left with text 81 and the card total.
     */
    private void drawHeader(Graphics graphics, int cardTotal, int round)
    {
        Font font = GameGraphics.objects[2];
        int[] origin = {0, 0};
        int[] offset = new int[2];
        int textWidth = font.textWidth(font.encode(GameBase.getText(82)));
        drawSprite(graphics, 19, origin, origin);
        int rightX = offset[0] = MainGameCanvas.screenWidth - GameGraphics.sprites[20].getWidth();
        offset[1] = 1;
        drawSprite(graphics, 20, origin, offset);
        // Text 82 ends three pixels left of the right-hand box.
        offset[0] = offset[0] - textWidth - 3;
        offset[1] = layout[29];
        drawText(graphics, 82, 2, origin, offset, 0);
        offset[0] = layout[26];
        // The round number's x is the centre of the right-hand box, drawn with anchor 3.
        offset[0] = rightX + GameGraphics.sprites[20].getWidth() / 2;
        offset[1] = layout[27];
        drawString(graphics, new StringBuffer().append("").append(round).toString(), 2, origin, offset, 3);
        offset[1] = 1;
        offset[0] = 1;
        drawSprite(graphics, 20, origin, offset);
        offset[0] = layout[34];
        offset[1] = layout[35];
        drawText(graphics, 81, 2, origin, offset, 0);
        offset[0] = layout[32];
        offset[1] = layout[33];
        drawString(graphics, new StringBuffer().append("").append(cardTotal).toString(), 2, origin, offset, 3);
    }

    // draws text on a box tiled from the frames of sprite 5; returns the right edge
    private static int drawLabel(Graphics graphics, String text, int x, int y)
    {
        Sprite box = GameGraphics.sprites[5];
        int halfHeight = box.getHeight() / 2;
        int tile = box.getFrameWidth(0);
        int textWidth = GameGraphics.objects[2].textWidth(GameGraphics.objects[2].encode(text));
        // The box width rounds the text width up to whole tiles, with at least one tile of
        // padding. Text 45 wide with 10-pixel tiles gives (45 + 10) / 10 * 10 = 50, and the text
        // starts (50 - 45) >> 1 = 2 pixels in.
        int boxWidth = (textWidth + tile) / tile * tile;
        int textOffset = boxWidth - textWidth >> 1;
        // The left cap frame sits one tile before x, middle frames fill the box width, and the
        // right cap starts at x + boxWidth, which is also the edge returned.
        int start = -tile;
        box.drawFrame(graphics, x + start, y + halfHeight, 0, 2);
        int pos;
        for (pos = start + tile; pos < boxWidth; pos += tile)
        {
            box.drawFrame(graphics, x + pos, y + halfHeight, 1, 2);
        }
        box.drawFrame(graphics, x + pos, y + halfHeight, 2, 2);
        // The text is drawn at the vertical middle of the box plus layout[93].
        int textY = halfHeight + layout[93];
        GameGraphics.objects[2].drawString(graphics, text, x + textOffset, y + textY, 2);
        return x + pos;
    }

    /**
     * Draws a text id as a label and returns its right edge, or returns -1 without drawing when
     * the id is negative.
     */
    private int drawTextLabel(Graphics graphics, int textId, int x, int y)
    {
        if (textId < 0)
        {
            return -1;
        }
        return drawLabel(graphics, GameBase.getText(textId), x, y);
    }

    /**
     * Draws a text id centred across the screen at y.
     */
    private int drawCenteredLabel(Graphics graphics, int textId, int y)
    {
        GameBase.getText(textId);
        return drawTextLabel(graphics, textId, textCenterX(textId), y);
    }

    /**
     * Width of the box that drawLabel draws for text, by the same tile rounding, so centring by
     * this width matches the drawn box.
     */
    private static int labelWidth(String text)
    {
        int tile = GameGraphics.sprites[5].getFrameWidth(0);
        int textWidth = GameGraphics.objects[2].textWidth(GameGraphics.objects[2].encode(text));
        return (textWidth + tile) / tile * tile;
    }

    private int textLabelWidth(int textId)
    {
        return labelWidth(GameBase.getText(textId));
    }

    /**
     * Left x that centres a text id's label; '-' binds before '>>'. A 50-wide label on a 240-pixel
     * screen gives (240 - 50) >> 1 = 95.
     */
    private int textCenterX(int textId)
    {
        return MainGameCanvas.screenWidth - textLabelWidth(textId) >> 1;
    }

    private int labelCenterX(int textId)
    {
        return textCenterX(textId);
    }

    /**
     * Centring for a raw string instead of a text id.
     */
    private int stringCenterX(String text)
    {
        return MainGameCanvas.screenWidth - labelWidth(text) >> 1;
    }

    private int lineCenterX(String text)
    {
        return stringCenterX(text);
    }

    /**
     * Left padding that centres a card name within sprite 8's frame width, measured in font 1, the
     * font the name is drawn with.
     */
    private static int nameOffset(String name)
    {
        int textWidth = GameGraphics.objects[1].textWidth(GameGraphics.objects[1].encode(name));
        int panelWidth = GameGraphics.sprites[8].getFrameWidth(0);
        return panelWidth - textWidth >> 1;
    }

    /**
     * Draws the header, this player's top card with the selected stat, and the label of textId at
     * object 3.
     */
    private void drawStatScreenTitled(Graphics graphics, int textId)
    {
        drawHeader(graphics, countCards(), roundNo);
        drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], true, true, false, true);
        drawTextLabel(graphics, textId, objects[3][0], objects[3][1]);
    }

    private void drawStatScreen(Graphics graphics)
    {
        drawStatScreenTitled(graphics, titleId);
    }

    /**
     * Draws one streak unless it starts right of the screen. When the sprite is missing, a 30 by 5
     * filled rectangle in a fixed colour is drawn instead.
     */
    private static void drawStreak(Graphics graphics, int spriteId, int x, int y)
    {
        if (x <= MainGameCanvas.screenWidth)
        {
            if (GameGraphics.sprites[spriteId] != null)
            {
                GameGraphics.sprites[spriteId].draw(graphics, x, y, 0);
                return;
            }
            graphics.setColor(11579568);
            graphics.fillRect(x, y, 30, 5);
        }
    }

    // three layers of streaks scrolling left at different speeds
    private void drawSpeedLines(Graphics graphics)
    {
        int screenWidth = MainGameCanvas.screenWidth;
        int farWidth = GameGraphics.sprites[23] != null ? GameGraphics.sprites[23].getWidth() : 30;
        int farPeriod = MainGameCanvas.screenWidth + farWidth * 1;
        // Each layer moves a fixed distance left per frame and wraps with a period of the screen
        // width plus a few streak widths. Java's remainder of a negative number is negative, so x
        // runs from the right edge leftward. Example: frame 10, period 270 on a 240-pixel screen:
        // -310 % 270 = -40, so x = 200.
        int farX = animFrame * -31 % farPeriod + screenWidth;
        drawStreak(graphics, 23, farX, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 32);
        drawStreak(graphics, 23, farX, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 32);
        int midWidth = GameGraphics.sprites[22] != null ? GameGraphics.sprites[22].getWidth() : 25;
        int midPeriod = MainGameCanvas.screenWidth + midWidth * 3;
        int midX = animFrame * -23 % midPeriod + screenWidth;
        drawStreak(graphics, 22, midX, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 6);
        drawStreak(graphics, 22, midX + midWidth * 1, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 10);
        drawStreak(graphics, 22, midX + midWidth * 2, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 6);
        drawStreak(graphics, 22, midX + midWidth * 2, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 6);
        drawStreak(graphics, 22, midX + midWidth * 1, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 10);
        drawStreak(graphics, 22, midX, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 6);
        int nearWidth = GameGraphics.sprites[21] != null ? GameGraphics.sprites[21].getWidth() : 15;
        int nearPeriod = MainGameCanvas.screenWidth + nearWidth * 3;
        int nearX = animFrame * -11 % nearPeriod + screenWidth;
        drawStreak(graphics, 21, nearX, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 3);
        drawStreak(graphics, 21, nearX + nearWidth * 1, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 4);
        drawStreak(graphics, 21, nearX + nearWidth * 2, MainGameCanvas.centerY - MainGameCanvas.screenHeight / 3);
        drawStreak(graphics, 21, nearX + nearWidth * 2, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 3);
        drawStreak(graphics, 21, nearX + nearWidth * 1, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 4);
        drawStreak(graphics, 21, nearX, MainGameCanvas.centerY + MainGameCanvas.screenHeight / 3);
    }

    /**
     * True when the point lies more than one screen width or height past any edge; drawPanel skips
     * drawing there.
     */
    private static boolean isOffScreen(int x, int y)
    {
        if (x >= -MainGameCanvas.screenWidth && x <= MainGameCanvas.screenWidth * 2 && y >= -MainGameCanvas.screenHeight && y <= MainGameCanvas.screenHeight * 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Draws a panel at origin plus offset with a centred title and, when detail is given, a second
     * line below it. A missing sprite is drawn as a black box of layout[84] by layout[85] with a
     * grey 2-pixel border.
     */
    private void drawPanel(Graphics graphics, int ticks, int spriteId, String title, String detail, int[] origin, int[] offset)
    {
        int x = origin[0] + offset[0];
        int y = origin[1] + offset[1];
        if (isOffScreen(x, y))
        {
            return;
        }
        int panelWidth;
        int panelHeight;
        if (GameGraphics.sprites[spriteId] != null)
        {
            GameGraphics.sprites[spriteId].draw(graphics, x, y, 0);
            panelWidth = GameGraphics.sprites[spriteId].getWidth();
            panelHeight = GameGraphics.sprites[spriteId].getHeight();
        }
        else
        {
            panelHeight = layout[85];
            panelWidth = layout[84];
            graphics.setColor(80, 80, 80);
            graphics.fillRect(x - 2, y - 2, panelWidth + 4, panelHeight + 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(x, y, panelWidth, panelHeight);
        }
        if (detail != null)
        {
            int lineHeight = GameGraphics.objects[2].getHeight();
            int titleWidth = GameGraphics.objects[2].stringWidth(title);
            GameGraphics.objects[2].drawString(graphics, title, x + panelWidth / 2 - titleWidth / 2, y + lineHeight / 2, 0);
            int detailWidth = GameGraphics.objects[1].stringWidth(detail);
            // The detail line stays hidden until ticks passes 5, so it appears after the title.
            if (ticks > 5)
            {
                GameGraphics.objects[1].drawString(graphics, detail, x + panelWidth / 2 - detailWidth / 2, y + 3 * lineHeight / 2, 0);
                return;
            }
        }
        else
        {
            int lineHeight = GameGraphics.objects[1].getHeight();
            int titleWidth = GameGraphics.objects[1].stringWidth(title);
            GameGraphics.objects[1].drawString(graphics, title, x + panelWidth / 2 - titleWidth / 2, y + panelHeight / 2 - lineHeight / 2, 0);
        }
    }

    /**
     * Panel with both players' card counts. The opponent's count is TextPack.getRecordSize()
     * rounded down to an even number, less this player's count: a size of 31 gives 30, so 12 here
     * shows 18 for the opponent.
     */
    private void drawCardCounts(Graphics graphics, int centerX, int y)
    {
        int panelWidth = GameGraphics.sprites[26] != null ? GameGraphics.sprites[26].getWidth() : layout[84];
        short panelHeight = layout[85];
        int total = TextPack.getRecordSize() / 2 * 2;
        String mine = new StringBuffer().append(GameBase.getText(112)).append(" : ").append(countCards()).toString();
        String theirs = new StringBuffer().append(GameBase.getText(113)).append(" : ").append(total - countCards()).toString();
        int left = centerX - panelWidth / 2;
        if (GameGraphics.sprites[26] != null)
        {
            GameGraphics.sprites[26].draw(graphics, left, y, 0);
        }
        else
        {
            graphics.setColor(80, 80, 80);
            graphics.fillRect(left - 2, y - 2, panelWidth + 4, panelHeight + 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(left, y, panelWidth, panelHeight);
        }
        int lineHeight = GameGraphics.objects[2].getHeight();
        int mineWidth = GameGraphics.objects[2].stringWidth(mine);
        GameGraphics.objects[2].drawString(graphics, mine, left + panelWidth / 2 - mineWidth / 2, y + lineHeight / 2, 0);
        int theirsWidth = GameGraphics.objects[2].stringWidth(theirs);
        GameGraphics.objects[2].drawString(graphics, theirs, left + panelWidth / 2 - theirsWidth / 2, y + 3 * lineHeight / 2, 0);
    }

    /**
     * Draws a sprite at origin plus offset. When it is missing, sprite 6 is replaced by filling
     * the screen black, and any other sprite is skipped.
     */
    private static void drawSprite(Graphics graphics, int spriteId, int[] origin, int[] offset)
    {
        if (GameGraphics.sprites[spriteId] != null)
        {
            GameGraphics.sprites[spriteId].draw(graphics, origin[0] + offset[0], origin[1] + offset[1], 0);
            return;
        }
        if (spriteId == 6)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        }
    }

    private static void drawString(Graphics graphics, String text, int fontId, int[] origin, int[] offset, int anchor)
    {
        GameGraphics.objects[fontId].drawString(graphics, text, origin[0] + offset[0], origin[1] + offset[1], anchor);
    }

    private static void drawText(Graphics graphics, int textId, int fontId, int[] origin, int[] offset, int anchor)
    {
        String text = GameBase.getText(textId);
        GameGraphics.objects[fontId].drawString(graphics, text, origin[0] + offset[0], origin[1] + offset[1], anchor);
    }

    /**
     * Encodes text and counts its wrapped lines at width, storing both in the static fields that
     * drawCard and handleStatInput read.
     */
    private static void prepareDescription(String text, int width, int fontId)
    {
        descText = GameGraphics.objects[fontId].encode(text);
        descLines = GameGraphics.objects[fontId].measureWrapped(descText, width);
    }

    // keeps the two most recently shown card pictures loaded
    private void drawCardImage(Graphics graphics, int cardId, int[] origin, int[] offset)
    {
        // Once MainGameCanvas.packReceived is set, pictures are decoded from TextPack.entryData
        // and scaled to layout[4] by layout[5]; before that they come from sprite 38 + cardId.
        if (MainGameCanvas.packReceived)
        {
            Image image;
            if (cardId == cachedIds[0])
            {
                image = cachedImages[0];
            }
            else if (cardId == cachedIds[1])
            {
                image = cachedImages[1];
            }
            else
            {
                // A miss decodes into the cacheSlot slot, replacing its picture, and then flips
                // cacheSlot. Cards 4 then 9 fill slots 0 and 1; card 2 then replaces card 4 in
                // slot 0.
                Image source = Image.createImage(TextPack.entryData[cardId], 0, TextPack.entryData[cardId].length);
                image = cachedImages[cacheSlot] = MainGameCanvas.scaleImage(source, layout[4], layout[5]);
                cachedIds[cacheSlot] = cardId;
                cacheSlot = cacheSlot == 0 ? 1 : 0;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the point given is the picture's
            // top-left corner.
            graphics.drawImage(image, origin[0] + offset[0], origin[1] + offset[1], 20);
            return;
        }
        // Without the pack, a miss unloads the sprite of the card held in the slot about to be
        // reused before loading the new one, so this cache keeps at most two card sprites loaded.
        if (cardId != cachedIds[0] && cardId != cachedIds[1])
        {
            int slot = cacheSlot == 0 ? 0 : 1;
            if (cachedIds[slot] != -1)
            {
                GameGraphics.unloadSprite(38 + cachedIds[slot]);
            }
            GameGraphics.loadSprite(38 + cardId);
            cachedSprites[cacheSlot] = GameGraphics.sprites[38 + cardId];
            cachedIds[cacheSlot] = cardId;
            cacheSlot = cacheSlot == 0 ? 1 : 0;
        }
        drawSprite(graphics, 38 + cardId, origin, offset);
    }

    /**
     * Draws a card panel at x, y plus layout[0], layout[1]: background, picture, name, view
     * toggle, and then either the stat list with its gliding cursor or the scrolling description
     * with its arrows. The flags choose whether values show, whether the selected row's value
     * shows, whether pointer sprite 11 replaces the row cursor, and whether the picture is drawn.
     */
    private void drawCard(Graphics graphics, byte cardId, int statIndex, int x, int y, boolean showValue, boolean showSelectedValue, boolean pointerOnly, boolean showImage)
    {
        int[] origin = new int[2];
        int[] position = {x, y};
        int[] noOffset = {0, 0};
        int[] offset = new int[2];
        int markPointer = 0;
        int pointerX = 0;
        int pointerY = 0;
        Sprite arrows = GameGraphics.sprites[2];
        // Clearing the arrow positions first means handleStatInput hit-tests only arrows drawn in
        // this frame.
        BoxGameScreen.leftArrowPos[1] = -1;
        BoxGameScreen.leftArrowPos[0] = -1;
        BoxGameScreen.rightArrowPos[1] = -1;
        BoxGameScreen.rightArrowPos[0] = -1;
        // Card id 127 draws nothing.
        if (cardId == 127)
        {
            return;
        }
        origin[0] = layout[0] + position[0];
        origin[1] = layout[1] + position[1];
        drawSprite(graphics, 8, origin, noOffset);
        offset[0] = layout[2];
        offset[1] = layout[3];
        if (showImage)
        {
            drawCardImage(graphics, cardId, origin, offset);
        }
        offset[0] = layout[6];
        offset[1] = layout[7];
        drawSprite(graphics, 9, origin, offset);
        String name = TextPack.getLabel(cardId);
        int[] namePos = new int[2];
        namePos[0] = nameOffset(name) + layout[8];
        namePos[1] = 0 + layout[9];
        drawString(graphics, name, 1, origin, namePos, 0);
        offset[0] = layout[10];
        offset[1] = layout[11];
        drawSprite(graphics, showStats ? 17 : 18, origin, offset);
        offset[0] = layout[12];
        offset[1] = layout[13];
        drawText(graphics, 83, 0, origin, offset, 0);
        offset[0] = layout[14];
        offset[1] = layout[15];
        drawText(graphics, 84, 0, origin, offset, 0);
        if (showStats)
        {
            int[] rowPos = new int[2];
            rowPos[0] = layout[20];
            rowPos[1] = layout[21];
            // Rows alternate sprites 15 and 16 by index, and each row steps by layout[22],
            // layout[23].
            for (int row = firstRow; row < lastRow + 1; row++)
            {
                int rowSprite;
                if (row % 2 == 0)
                {
                    rowSprite = 15;
                }
                else
                {
                    rowSprite = 16;
                }
                drawSprite(graphics, rowSprite, origin, rowPos);
                offset[0] = rowPos[0] + layout[16];
                offset[1] = rowPos[1] + layout[17];
                drawString(graphics, TextPack.getEntryName(row), 0, origin, offset, 0);
                offset[0] = rowPos[0] + layout[18];
                offset[1] = rowPos[1] + layout[19];
                // Leaving out the selected row's value is what lets drawReveal and the guess game
                // blink it.
                if ((showSelectedValue || row != statIndex) && showValue)
                {
                    drawString(graphics, TextPack.formatValue(cardId, row), 0, origin, offset, 8);
                }
                if (row == statIndex)
                {
                    int rowX = origin[0] + rowPos[0];
                    int rowY = origin[1] + rowPos[1];
                    // the cursor glides toward the selected row
                    if (cursorY == -1)
                    {
                        cursorY = rowY;
                    }
                    else
                    {
                        // Aiming 3 pixels past the row keeps the one-third step from stopping
                        // short. Cursor 100 toward row 130 aims at 133 and moves 111, 118, 123,
                        // 126, 128, 129, 130, then stays.
                        if (cursorY < rowY)
                        {
                            rowY += 3;
                        }
                        else if (cursorY > rowY)
                        {
                            rowY -= 3;
                        }
                        cursorY += (rowY - cursorY) / 3;
                    }
                    // With pointerOnly set, or without sprite 10, the cursor is pointer sprite 11,
                    // drawn after the list. cursorX changes only when the animated cursor is
                    // drawn.
                    if (!pointerOnly && GameGraphics.sprites[10] != null)
                    {
                        cursorX = rowX;
                        GameGraphics.sprites[10].drawFrame(graphics, rowX, cursorY, (animFrame >> 2) % 4, 0);
                    }
                    else
                    {
                        markPointer = 1;
                        pointerX = rowX + GameGraphics.sprites[11].getWidth() / 4;
                        pointerY = cursorY + GameGraphics.sprites[11].getHeight() / 4;
                    }
                }
                rowPos[0] += layout[22];
                rowPos[1] += layout[23];
            }
        }
        else
        {
            int lineHeight = GameGraphics.objects[0].getHeight();
            int boxHeight = lineHeight * visibleRows;
            int scrollY = lineHeight * descScroll;
            // The arrows blink: when the frame count mod 23 is above 16 they use frames 4 and 5
            // and are drawn over the text; otherwise frames 6 and 7 are drawn under it.
            int blink = MainGameCanvas.frameCount % 23 > 16 ? 0 : 2;
            int arrowWidth = arrows.getFrameWidth(0);
            int arrowHeight = arrows.getFrameHeight(0);
            int textWidth;
            int cursorWidth;
            if (GameGraphics.sprites[10] != null)
            {
                // The text wraps to 80 percent of the cursor sprite's width, or to 70 percent of
                // the panel's width when that sprite is missing.
                textWidth = GameGraphics.sprites[10].getWidth() * 80 / 100;
                cursorWidth = GameGraphics.sprites[10].getWidth();
            }
            else
            {
                textWidth = GameGraphics.sprites[8].getWidth() * 70 / 100;
                cursorWidth = layout[94];
            }
            prepareDescription(TextPack.getTitle(cardId), textWidth, 0);
            offset[0] = layout[20];
            offset[1] = layout[21];
            int textX = offset[0] + origin[0] + MainGameCanvas.screenWidth / 32;
            int textY = offset[1] + origin[1];
            int listX = origin[0] + layout[20];
            int listY = origin[1] + layout[21];
            // Both arrows share an x half an arrow inside the cursor's right edge. The up arrow
            // (leftArrowPos) sits at the top of the text box and the down arrow at its bottom.
            BoxGameScreen.leftArrowPos[0] = listX + cursorWidth - arrowWidth / 2;
            BoxGameScreen.leftArrowPos[1] = listY + arrowHeight / 2;
            BoxGameScreen.rightArrowPos[0] = listX + cursorWidth - arrowWidth / 2;
            BoxGameScreen.rightArrowPos[1] = listY + boxHeight - arrowHeight / 2;
            if (blink != 0)
            {
                arrows.drawFrame(graphics, BoxGameScreen.leftArrowPos[0], BoxGameScreen.leftArrowPos[1], 4 + blink, 0);
                arrows.drawFrame(graphics, BoxGameScreen.rightArrowPos[0], BoxGameScreen.rightArrowPos[1], 5 + blink, 0);
            }
            // The text is offset by scrollY, which is descScroll lines. The full-screen setClip
            // afterwards lets later drawing use the whole screen again.
            GameGraphics.objects[0].drawBytesClip(graphics, descText, textX, textY, 0, boxHeight, scrollY, 0);
            graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            if (blink == 0)
            {
                arrows.drawFrame(graphics, BoxGameScreen.leftArrowPos[0], BoxGameScreen.leftArrowPos[1], 4 + blink, 0);
                arrows.drawFrame(graphics, BoxGameScreen.rightArrowPos[0], BoxGameScreen.rightArrowPos[1], 5 + blink, 0);
            }
        }
        if (markPointer != 0)
        {
            GameGraphics.sprites[11].draw(graphics, pointerX, pointerY, 3);
        }
    }

    /**
     * x offset of token slot index within a row, index * layout[80] + layout[78]. The slot at the
     * current count is where the next token lands.
     */
    private static int tokenOffset(int index)
    {
        return index * layout[80] + layout[78];
    }

    /**
     * Draws the row background, sprite 25, at the object's position, and count tokens, sprite 24,
     * in their slots.
     */
    private void drawTokens(Graphics graphics, int index, int count)
    {
        GameGraphics.sprites[25].draw(graphics, objects[index][0], objects[index][1], 0);
        for (int i = 0; i < count; i++)
        {
            GameGraphics.sprites[24].draw(graphics, objects[index][0] + tokenOffset(i), objects[index][1] + layout[79], 0);
        }
    }

    /**
     * Draws the roulette base at object 9 and highlights segment spinIndex with that segment's
     * sprite at its layout offset. With blink set, the highlight is hidden on two of every four
     * ticks of object 9's counter.
     */
    private void drawRoulette(Graphics graphics, boolean blink)
    {
        int[] offset = new int[2];
        int spriteId = -1;
        int visible = 1;
        int anchor = 0;
        int x = objects[9][0];
        int y = objects[9][1];
        GameGraphics.sprites[34].draw(graphics, x, y, 0);
        if (blink && objects[9][8] % 4 > 1)
        {
            visible = 0;
        }
        if (visible == 0)
        {
            return;
        }
        if (spinIndex == 0)
        {
            spriteId = 28;
            offset[0] = layout[52];
            offset[1] = layout[53];
        }
        else if (spinIndex == 1)
        {
            spriteId = 32;
            offset[0] = layout[50];
            offset[1] = layout[51];
        }
        else if (spinIndex == 2)
        {
            spriteId = 31;
            offset[0] = layout[58];
            offset[1] = layout[59];
        }
        else if (spinIndex == 3)
        {
            spriteId = 30;
            offset[0] = layout[56];
            offset[1] = layout[57];
        }
        else if (spinIndex == 4)
        {
            spriteId = 29;
            offset[0] = layout[60];
            offset[1] = layout[61];
        }
        else if (spinIndex == 5)
        {
            spriteId = 33;
            offset[0] = layout[54];
            offset[1] = layout[55];
        }
        if (GameGraphics.sprites[spriteId] == null)
        {
            spriteId = 11;
            // A missing segment sprite falls back to pointer sprite 11 at pairs from layout[62]
            // on; segment 2 uses layout[66] and layout[67].
            offset[0] = layout[62 + spinIndex * 2 + 0];
            offset[1] = layout[62 + spinIndex * 2 + 1];
            anchor = 3;
        }
        GameGraphics.sprites[spriteId].draw(graphics, x + offset[0], y + offset[1], anchor);
    }

    /**
     * Paints the reveal phase by phase, in step with updateRevealAnimation: this player's card
     * with a blinking value and its panel, a white flash, speed lines with flash sprite 36, the
     * opponent's card and panel, both cards charging in, then a white flash and the winning card
     * under a blinking result panel.
     */
    private void drawReveal(Graphics graphics)
    {
        byte myCard;
        byte otherCard;
        // roundData[2] and [3] hold the cards by player id, like the scores in handleInput.
        if (playerId == 0)
        {
            myCard = Card.roundData[2];
            otherCard = Card.roundData[3];
        }
        else
        {
            myCard = Card.roundData[3];
            otherCard = Card.roundData[2];
        }
        String myLine = new StringBuffer().append(TextPack.getEntryName(Card.roundData[1])).append(" ").append(TextPack.formatValue(myCard, Card.roundData[1])).toString();
        String otherLine = new StringBuffer().append(TextPack.getEntryName(Card.roundData[1])).append(" ").append(TextPack.formatValue(otherCard, Card.roundData[1])).toString();
        int[] origin = {0, 0};
        int[] offset = {0, 0};
        drawSprite(graphics, 6, zero, zero);
        int ticks = objects[15][8];
        switch (phase)
        {
            case 0:
            case 1:
            case 2:
                // The selected value blinks every two ticks and the cursor is the pointer sprite.
                drawCard(graphics, myCard, Card.roundData[1], objects[0][0], objects[0][1], true, ticks % 4 < 2, true, true);
                if (phase > 0)
                {
                    int panelWidth = GameGraphics.sprites[26] != null ? GameGraphics.sprites[26].getWidth() : layout[84];
                    origin[0] = objects[0][0];
                    origin[1] = objects[0][1];
                    offset[0] = layout[0] + (GameGraphics.sprites[8].getWidth() - panelWidth) / 2;
                    offset[1] = layout[1] + layout[21];
                    offset[1] += layout[91];
                    drawPanel(graphics, ticks, 26, GameBase.getText(112), myLine, origin, offset);
                }
                // The last five ticks before object 15's duration cover the screen in white.
                if (phase == 2 && ticks > objects[15][9] - 5)
                {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                    return;
                }
                break;
            case 3:
            {
                int flashFrame = -1;
                if (GameGraphics.sprites[35] != null)
                {
                    GameGraphics.sprites[35].draw(graphics, layout[86], layout[87], 0);
                }
                drawSpeedLines(graphics);
                // Sprite 36 plays frames 0 to 3 from tick 5 onward, two ticks per frame, and holds
                // frame 3 after tick 10.
                if (ticks > 10)
                {
                    flashFrame = 3;
                }
                else if (ticks > 8)
                {
                    flashFrame = 2;
                }
                else if (ticks > 6)
                {
                    flashFrame = 1;
                }
                else if (ticks > 4)
                {
                    flashFrame = 0;
                }
                if (flashFrame >= 0 && GameGraphics.sprites[36] != null)
                {
                    GameGraphics.sprites[36].drawFrame(graphics, layout[88], layout[89], flashFrame, 0);
                    return;
                }
                break;
            }
            case 4:
            case 5:
            {
                int panelWidth = GameGraphics.sprites[27] != null ? GameGraphics.sprites[27].getWidth() : layout[84];
                origin[0] = objects[1][0];
                origin[1] = objects[1][1];
                offset[0] = layout[0] + (GameGraphics.sprites[8].getWidth() - panelWidth) / 2;
                offset[1] = layout[1] + layout[21];
                offset[1] += layout[91];
                drawSpeedLines(graphics);
                if (GameGraphics.sprites[35] != null)
                {
                    GameGraphics.sprites[35].draw(graphics, layout[86], layout[87], 0);
                }
                drawCard(graphics, otherCard, Card.roundData[1], objects[1][0], objects[1][1], false, false, false, true);
                drawPanel(graphics, ticks, 27, GameBase.getText(113), otherLine, origin, offset);
                return;
            }
            case 6:
            case 7:
                drawSpeedLines(graphics);
                if (GameGraphics.sprites[35] != null)
                {
                    GameGraphics.sprites[35].draw(graphics, layout[86], layout[87], 0);
                }
                // This player's card is drawn last, and so on top, only when this player won.
                if (this.winner == playerId)
                {
                    drawCard(graphics, otherCard, Card.roundData[1], objects[1][0], objects[1][1], false, false, false, true);
                    drawCard(graphics, myCard, Card.roundData[1], objects[0][0], objects[0][1], false, false, false, true);
                    return;
                }
                drawCard(graphics, myCard, Card.roundData[1], objects[0][0], objects[0][1], false, false, false, true);
                drawCard(graphics, otherCard, Card.roundData[1], objects[1][0], objects[1][1], false, false, false, true);
                return;
            case 8:
            case 9:
                // Object 15's counter restarts at phase 8, so the first three ticks of phase 8 are
                // a white flash.
                if (ticks < 3)
                {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                    return;
                }
                if (GameGraphics.sprites[35] != null)
                {
                    GameGraphics.sprites[35].draw(graphics, layout[86], layout[87], 0);
                }
                if (this.winner == playerId)
                {
                    drawCard(graphics, myCard, Card.roundData[1], 0, 0, true, true, true, true);
                }
                else
                {
                    drawCard(graphics, otherCard, Card.roundData[1], 0, 0, true, true, true, true);
                }
                // The result panel follows the title's y and blinks on object 3's counter, visible
                // on 5 of every 9 ticks.
                if (objects[3][8] % 9 > 3)
                {
                    int panelWidth = GameGraphics.sprites[27] != null ? GameGraphics.sprites[27].getWidth() : layout[84];
                    origin[1] = 0;
                    origin[0] = 0;
                    offset[0] = MainGameCanvas.centerX - panelWidth / 2;
                    offset[1] = objects[3][1];
                    drawPanel(graphics, ticks, 27, GameBase.getText(titleId), null, origin, offset);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes into layout the x that centres the sprite on screen, when the sprite is loaded. This
     * changes the shared static table, compactLayout included when it is selected.
     */
    private static void centerLayout(int spriteId, int index)
    {
        if (GameGraphics.sprites[spriteId] != null)
        {
            layout[index + 0] = (short) (MainGameCanvas.screenWidth - GameGraphics.sprites[spriteId].getWidth() >> 1);
        }
    }

    /**
     * Draws the current state. Each frame first recentres the card panel, both token rows and the
     * roulette in layout. paint mostly reads state, but in state 7 it also advances objects 3 and
     * 8.
     */
    public final void paint(Graphics graphics)
    {
        centerLayout(8, 0);
        centerLayout(25, 74);
        centerLayout(25, 76);
        centerLayout(34, 48);
        switch (state)
        {
            case 0:
                drawSprite(graphics, 6, zero, zero);
                return;
            case 1:
            {
                drawSprite(graphics, 6, zero, zero);
                drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                return;
            }
            case 2:
                drawSprite(graphics, 6, zero, zero);
                drawStatScreen(graphics);
                return;
            case 3:
                drawSprite(graphics, 6, zero, zero);
                // What the waiting player sees depends on the opponent's mode: the card and stat,
                // sprite 37 animating for mode 32, or the replay of the token steal or gain.
                switch (mode)
                {
                    case 2:
                    case 12:
                    case 22:
                    case 62:
                    {
                        drawHeader(graphics, countCards(), roundNo);
                        drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], true, true, false, true);
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        break;
                    }
                    case 32:
                    {
                        if (GameGraphics.sprites[37] != null)
                        {
                            GameGraphics.sprites[37].drawFrame(graphics, MainGameCanvas.centerX, objects[8][1] + MainGameCanvas.centerY / 2, objects[8][8] % 12, 0);
                        }
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        break;
                    }
                    case 42:
                    {
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        drawRoulette(graphics, true);
                        drawTokens(graphics, 10, this.myPoints);
                        drawTokens(graphics, 11, this.opponentPoints);
                        // The flying token is drawn only while a transfer is running in step 1.
                        if (transferring && step == 1)
                        {
                            GameGraphics.sprites[24].draw(graphics, objects[12][0], objects[12][1], 0);
                        }
                        break;
                    }
                    case 52:
                    {
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        drawRoulette(graphics, true);
                        drawTokens(graphics, 11, this.opponentPoints);
                        if (step > 0)
                        {
                            GameGraphics.sprites[24].draw(graphics, objects[12][0], objects[12][1], 0);
                        }
                        break;
                    }
                    default:
                    {
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        break;
                    }
                }
                // The footer blinks, shown on 4 of every 10 ticks of object 8.
                if (objects[8][8] % 10 > 5)
                {
                    drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                    return;
                }
                break;
            case 4:
                drawSprite(graphics, 6, zero, zero);
                // Uses previousMode because enterState(4) set mode to 120.
                switch (previousMode)
                {
                    case 1:
                    case 11:
                    case 21:
                    {
                        String chosen = new StringBuffer().append(TextPack.getEntryName(selectedStat)).append(" : ").append(TextPack.formatValue(hand[0], selectedStat)).toString();
                        int[] origin = new int[2];
                        int[] offset = {0, 0};
                        offset[1] = objects[2][1];
                        drawCard(graphics, hand[revealIndex], selectedStat, objects[0][0], objects[0][1], true, true, false, true);
                        origin[0] = layout[82];
                        origin[1] = layout[83];
                        // Passing object 8's counter mod 10 as ticks makes the panel's detail line
                        // show on ticks 6 to 9 of every ten.
                        drawPanel(graphics, objects[8][8] % 10, 26, GameBase.getText(110), chosen, origin, offset);
                        break;
                    }
                    case 31:
                        drawCard(graphics, hand[revealIndex], selectedStat, objects[0][0], objects[0][1], true, true, false, true);
                        break;
                    default:
                        break;
                }
                // Label 99 blinks, shown on 15 of every 23 ticks, and rides on object 8's y.
                if (objects[8][8] % 23 > 7)
                {
                    drawCenteredLabel(graphics, 99, layout[43] + objects[8][1]);
                    return;
                }
                break;
            case 5:
                drawReveal(graphics);
                return;
            case 6:
            {
                drawSprite(graphics, 6, zero, zero);
                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                if (objects[4][8] % 8 > 3)
                {
                    drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                }
                drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                drawCardCounts(graphics, objects[15][0], objects[15][1]);
                return;
            }
            case 7:
            {
                // In state 7 these two objects are advanced here as well as in tick.
                updateObject(3);
                updateObject(8);
                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                // On a win an effect is spawned above the top edge whenever object 3's counter is
                // a multiple of 7; otherwise sprite 37 cycles frames 0 to 11 at object 8.
                if (titleId == 90)
                {
                    if (objects[3][8] % 7 == 0 && GameGraphics.sprites[37] != null)
                    {
                        EffectManager.spawnEffect(1, MainGameCanvas.centerX, -20);
                        return;
                    }
                    break;
                }
                if (GameGraphics.sprites[37] != null)
                {
                    GameGraphics.sprites[37].drawFrame(graphics, objects[8][0], objects[8][1], objects[8][8] % 12, 0);
                    return;
                }
                break;
            }
            case 8:
                switch (Card.roundData[6])
                {
                    case CardGameRound.GS_T_LUCKY_DIP_END:
                    case CardGameRound.GS_T_ONE_ARMED_BANDIT_END:
                    case CardGameRound.GS_T_DUELS_END:
                        drawReveal(graphics);
                        return;
                    case CardGameRound.GS_T_SUPER_MYSTERY_END:
                    case CardGameRound.GS_T_SUPER_LUCKY_DIP_END:
                    case CardGameRound.GS_T_EVEN_STEVENS_END:
                    {
                        drawSprite(graphics, 6, zero, zero);
                        drawSpeedLines(graphics);
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                        drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                        return;
                    }
                    default:
                        return;
                }
            case 9:
            {
                // flash alternates every four ticks of object 3's counter.
                int flash = objects[3][8] % 8 > 3 ? 1 : 0;
                drawSprite(graphics, 6, zero, zero);
                int shownOpponent = this.opponentPoints;
                int shownMine = this.myPoints;
                // the tokens just won blink
                if (objects[3][8] % 4 > 1)
                {
                    if (Card.roundData[0] == playerId)
                    {
                        // roundData[7] tokens are hidden on 2 of every 4 ticks: a row of 5 after
                        // winning 2 shows 3 and 5 in turn.
                        shownMine -= Card.roundData[7];
                    }
                    else
                    {
                        shownOpponent -= Card.roundData[7];
                    }
                }
                drawTokens(graphics, 10, shownMine);
                drawTokens(graphics, 11, shownOpponent);
                // The acting player sees the title held steady with the subtitle flashing; the
                // waiting player sees the reverse.
                if (myTurn)
                {
                    drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                    if (flash != 0)
                    {
                        drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                        return;
                    }
                    break;
                }
                if (flash != 0)
                {
                    drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                }
                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                return;
            }
            case 10:
            {
                drawSprite(graphics, 6, zero, zero);
                drawTokens(graphics, 10, this.myPoints);
                // After the spin the roulette blinks and the subtitle is drawn; while it spins the
                // highlight stays steady.
                if (phase >= 1)
                {
                    drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                    drawRoulette(graphics, true);
                }
                else
                {
                    drawRoulette(graphics, false);
                }
                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                if (objects[4][8] % 8 > 3)
                {
                    drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                    return;
                }
                break;
            }
            case 11:
                drawSprite(graphics, 6, zero, zero);
                switch (mode)
                {
                    case 11:
                    case 21:
                    {
                        drawStatScreen(graphics);
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        break;
                    }
                    case 31:
                    {
                        // blink is true on 5 of every 8 ticks of object 3's counter and decides
                        // whether the selected value is drawn.
                        boolean blink = false;
                        if (objects[3][8] % 8 > 2)
                        {
                            blink = true;
                        }
                        switch (subState)
                        {
                            case 10:
                            {
                                drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], true, true, false, true);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawRoulette(graphics, true);
                                drawTokens(graphics, 10, this.myPoints);
                                break;
                            }
                            case 11:
                            {
                                drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], true, true, true, true);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                labelId = 100;
                                statLine = new StringBuffer().append(" ").append(TextPack.formatValue(hand[0], selectedStat)).append(" ").toString();
                                drawTextLabel(graphics, labelId, objects[5][0], objects[5][1]);
                                drawLabel(graphics, statLine, objects[8][0], objects[8][1]);
                                break;
                            }
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            {
                                // The card tracks the guesses: hand[0] during the first guess,
                                // hand[1] once the first reveal has started and through the second
                                // guess, and hand[2] once the second reveal starts.
                                byte shownCard = hand[0];
                                if (subState == 13 && step > 0)
                                {
                                    shownCard = hand[1];
                                }
                                else if (subState == 12 || subState == 13)
                                {
                                    shownCard = hand[0];
                                }
                                if (subState == 15 && step > 0)
                                {
                                    shownCard = hand[2];
                                }
                                else if (subState == 14 || subState == 15)
                                {
                                    shownCard = hand[1];
                                }
                                drawCard(graphics, shownCard, selectedStat, objects[0][0], objects[0][1], true, blink, true, true);
                                // Storing the right edges lets handleGuessInput hit-test the
                                // buttons on the next tick.
                                buttonEnds[0] = drawTextLabel(graphics, 102, objects[13][0], objects[13][1]);
                                buttonEnds[1] = drawTextLabel(graphics, 103, objects[14][0], objects[14][1]);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                                if (subState == 13 || subState == 15)
                                {
                                    drawTokens(graphics, 10, this.myPoints);
                                }
                                // An x of -999 means the marker is hidden.
                                if (markerPos[0] != -999)
                                {
                                    GameGraphics.sprites[24].draw(graphics, markerPos[0], markerPos[1], 0);
                                }
                                break;
                            }
                            case 16:
                            {
                                drawCard(graphics, hand[revealIndex], selectedStat, objects[0][0], objects[0][1], true, blink, true, true);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                                if (objects[8][8] % 9 < 6)
                                {
                                    drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                                }
                                drawTextLabel(graphics, 102, objects[13][0], objects[13][1]);
                                drawTextLabel(graphics, 103, objects[14][0], objects[14][1]);
                                break;
                            }
                            default:
                                break;
                        }
                        drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                        break;
                    }
                    case 41:
                    {
                        drawRoulette(graphics, true);
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                        drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                        drawTokens(graphics, 10, this.myPoints);
                        drawTokens(graphics, 11, this.opponentPoints);
                        if (transferring && step == 1)
                        {
                            GameGraphics.sprites[24].draw(graphics, objects[12][0], objects[12][1], 0);
                        }
                        break;
                    }
                    case 51:
                    {
                        drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                        drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                        drawRoulette(graphics, true);
                        drawTokens(graphics, 10, this.myPoints);
                        if (step > 0)
                        {
                            GameGraphics.sprites[24].draw(graphics, objects[12][0], objects[12][1], 0);
                        }
                        break;
                    }
                    case 61:
                        switch (step)
                        {
                            case 0:
                            {
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                                drawRoulette(graphics, true);
                                drawTokens(graphics, 10, this.myPoints);
                                return;
                            }
                            case 1:
                            {
                                drawRoulette(graphics, true);
                                drawTokens(graphics, 10, this.myPoints);
                                // Step 1 draws the card with the pointer cursor; from step 2 on,
                                // the animated cursor shows while the player chooses.
                                drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], showValues, true, true, true);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                                return;
                            }
                            case 2:
                            case 3:
                            {
                                drawCard(graphics, hand[0], selectedStat, objects[0][0], objects[0][1], showValues, true, false, true);
                                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                                return;
                            }
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case 12:
            {
                drawSprite(graphics, 6, zero, zero);
                drawTextLabel(graphics, titleId, objects[3][0], objects[3][1]);
                drawTextLabel(graphics, subtitleId, objects[4][0], objects[4][1]);
                drawTextLabel(graphics, footerId, objects[8][0], objects[8][1]);
                return;
            }
            default:
                break;
        }
    }
}
