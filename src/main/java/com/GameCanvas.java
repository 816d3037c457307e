/*
 * Runs the whole game front end on one full-screen canvas. A thread started by start() loops
 * updateGame, a synchronous repaint and a wait that holds each frame near frameDelay, until
 * stopRequested is set, which state 24 does. The int field state picks both the input branch in
 * updateGame and the drawing branch in paint. Most changes go through setState, which runs
 * handleStateChange's leave hook for the old state, runs the enter hook for the new one when
 * asked, and records prevState. Key events only store a bitmask in pressedKey; each update copies
 * it into keyMask and derives the static select and direction flags. Menus share cursor and
 * menuId, lists share listPage and scrollOffset, and the static dialog, tip, alert and confirm
 * fields are overlays that paint draws and advances one step per frame over the current state.
 */
package com;

import com.nokia.mid.ui.FullCanvas;

import actor.Actor;
import actor.Animation;
import actor.TileMap;
import script.ScriptManager;
import util.GameData;
import util.GameUtil;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the Runnable its game thread executes and the object whose paint draws every
 * screen. The loop and the platform's paint calls therefore read the same fields, most of them
 * without locking.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameCallback
{
    /**
     * When true, state 2 lets up and down step triggerPos through triggerTable, and paint prints
     * the chosen triggerIndex on the sound prompt.
     */
    public boolean triggerPressed = false;
    public int triggerIndex = 0;
    /**
     * The values that triggerIndex cycles through in state 2. triggerPos is always kept inside
     * 0..length-1 by wrapping at both ends, so triggerIndex is always one of these entries.
     */
    public int[] triggerTable = new int[] { 0, 43, 44, 7, 8, 9, 11, 15, 19, 24, 25, 28, 32, 36, 39 };
    public int triggerPos = 0;
    /**
     * Target length of one frame. run waits for whatever part of it updateGame and the repaint did
     * not use.
     */
    public long frameDelay = 70L; // ~14 FPS
    /**
     * Worked once at construction with integer division: 1000 / 70 gives 14. Later changes to
     * frameDelay do not update it.
     */
    public int frameRate = (int)(1000L / frameDelay);
    /**
     * Box as x, y, width, height filled by collectBoxes from box 4 of the title menu actor (state
     * 4) or of the message panel (state 20). The values are offsets from the screen centre, so
     * drawing code adds half the screen size.
     */
    protected int[] viewBounds = new int[4];
    /**
     * One four-int box per save-slot button, built on entering state 22 and set to null on leaving
     * it. Paint of state 22 indexes it by slot.
     */
    protected int[][] buttonRects = null;
    /**
     * Frame counter of the loading state. Particular counts trigger one loading job each, so the
     * work is spread over frames and the loading bar can repaint between them.
     */
    private int loadStep = 0;
    /**
     * Both start at -1 so the constructor's first setState(0) counts as a change, and
     * handleStateChange ignores the negative old state.
     */
    public int state = -1;
    public int prevState = -1;
    /**
     * Set by hideNotify while the pause screen covers another state. While it is true, setState
     * neither runs the old state's leave hook nor overwrites prevState.
     */
    public boolean suspended;
    public int savedState;
    /**
     * Lines of the current text page (help, about, promotion, purchase, revive). The enter hooks
     * build it, and paint rebuilds it when a state has cleared it to null.
     */
    String[] pageTexts = null;
    /**
     * Slot handed to GameScene.load when state 6 is entered. The new-game entry sets -1 and the
     * load screen sets the chosen slot.
     */
    int saveSlot = -1;
    /**
     * Animation bank loaded from /ui.bin at load step 2. Every entry of sprites is built from it,
     * so it must exist before steps 4, 6 and 8.
     */
    public static Animation resources = null;
    /**
     * Five UI actors. From their use: 0 is the main panel or backdrop, 1 the title menu (alive
     * only in state 4), 2 the popup frame of confirm and tip boxes, 3 the arrow and marker actor,
     * and 4 a second panel layer.
     */
    public Actor[] sprites = new Actor[5];
    /**
     * Global frame count, wrapped to 0 after 30240. paint uses it to choose animation frames
     * (frameCounter % frame count) and to run the garbage collector every 12th frame.
     */
    public static int frameCounter = 0;
    private int stateTicks = 0;
    /**
     * Key bitmask seen by this update, copied from pressedKey at its start. -1 means none;
     * walkthrough and guide steps write -1 to swallow a key, and state 6 writes -9999, which
     * matches no flag.
     */
    public static int keyMask = -1;
    /**
     * When either mask is not -1, state 6 discards every key except these two. showTip sets 32768
     * and 16, showBlockingAlert sets 16 and 32768, and hideTip and tickAlert restore -1.
     */
    public static int confirmKeyMask = -1;
    public static int cancelKeyMask = -1;
    /**
     * Captions for the title menu, indexed by cursor in state 4's paint. There are eight, matching
     * the eight entries of menuItemIndices[menuMain].
     */
    private String[] mainMenuLabels = {
        "新游戏", "继续游戏", "精品游戏", "游戏设置", "帮助信息", "关于我们", "QQ游戏中心", "退出游戏"
    };
    /**
     * Per menu id, the sprite-0 action shown for each cursor position. A row's length is that
     * menu's item count: main 8, items 4, system 4, quest 2, trade 3.
     */
    private byte[][] menuItemIndices = {
        {0, 1, 2, 3, 4, 5, 6, 7}, {5, 6, 7, 8}, {9, 10, 11, 12}, {29, 30}, {14, 15, 16}
    };
    /**
     * Selection index shared by every menu, list row, save slot and promotion page. Each enter
     * hook or setMenu call sets it for the screen being opened.
     */
    public byte cursor;
    /**
     * Last cursor of each menu. applyMenuSelection stores it every frame so a return to that menu
     * can restore the old position through setMenu.
     */
    byte[] cursors = new byte[menuItemIndices.length];
    /**
     * Index of the active row of menuItemIndices. The five fields below are the constant ids
     * compared with it.
     */
    private byte menuId;
    private byte menuMain = 0;
    private byte menuItems = 1;
    private byte menuSystem = 2;
    private byte menuQuest = 3;
    private byte menuTrade = 4;
    /**
     * Price option of the purchase page. It picks the text built in state 27 and is passed to
     * ShopScreen.open.
     */
    public byte payOption = 0;
    /**
     * Step of the guided tour inside the equipment (17) and shop (18) screens. 0 means no tour;
     * the walkthrough sets 1 and the screens advance it.
     */
    public byte purchaseStep;
    /**
     * Shop walkthrough driven at the top of updateGame. walkthroughStage runs 0..9 and
     * walkthroughTimer counts frames in the stages that wait.
     */
    public boolean walkthroughActive;
    public byte walkthroughStage;
    public short walkthroughTimer;
    /**
     * Guide text shown in the description box of states 17 and 18 while purchaseStep is above 0.
     * Steps that show no text set it to null.
     */
    public String hintText;
    /**
     * When set, paint covers the finished frame with black in every state except 20.
     */
    public boolean fadeToBlack;
    /**
     * Present only while state 0 runs. Its finished flag moves the canvas on to loading.
     */
    IntroScreen introScreen = null;
    /**
     * Static so the static alert methods can reach its uiSprites. Each entry into state 6 with
     * enter true releases it and builds a new one.
     */
    static GameScene gameSession = null;
    /**
     * Reused to build the quest-complete lines in paint so each frame does not allocate new
     * buffers.
     */
    StringBuffer textBuffer = new StringBuffer();
    /**
     * Text scrolled in state 20. The leave hook sets it to null, and state 20 closes at once when
     * it is null.
     */
    String messageText = null;
    Thread gameThread = null;
    /**
     * currentTime holds the start of the frame being run and lastFrameTime the end of the previous
     * wait. Their difference, taken before currentTime updates, is the full previous frame.
     */
    private static long currentTime;
    private static long lastFrameTime = 0L;
    /**
     * Counts down the milliseconds left in the current second. When it drops below zero fpsCounter
     * restarts.
     */
    private static long secondAccumulator = 1000L;
    /**
     * Duration of the previous whole frame in milliseconds, including its wait; 0 on the first
     * frame.
     */
    public static long frameDeltaMillis;
    /**
     * Frames run since the last one-second boundary.
     */
    public int fpsCounter = 0;
    /**
     * Ends the while loop in run, which then calls stop. State 24 sets it.
     */
    boolean stopRequested;
    /**
     * Timer that repaints every 500 ms while blankScreen is set. It lets the busy animation move
     * while the game thread is blocked in loading.
     */
    Timer busyTimer = null;
    /**
     * While true, paint draws only the busy animation of sprite 0.
     */
    boolean blankScreen;
    /**
     * One-line toast. Each paint types one more character of dialogLines[dialogLineIndex]; after
     * the line is complete, dialogPause counts paints until it passes dialogPauseLimit, then the
     * next line starts.
     */
    static String[] dialogLines;
    static short dialogCharCount;
    static short dialogPause = 0;
    static short dialogPauseLimit = 15;
    static boolean dialogActive = false;
    static byte dialogLineIndex = 0;
    /**
     * Toast anchor. x is the horizontal centre, and the box is drawn 40 pixels below y.
     */
    static short dialogX = 0;
    static short dialogY = 0;
    static int dialogColor;
    /**
     * Bitmask of the key currently down, written by keyPressed on the event thread. It stays set
     * until release or clearKeyState, so a state that does not clear it sees the same key every
     * frame.
     */
    private static int pressedKey = -1;
    /**
     * Holds the last vertical-direction mask pressed, even after clearKeyState. updateKeyFlags ORs
     * it into upPressed and downPressed, so holding up or down repeats until release or
     * resetInput.
     */
    public static int heldKey = -1;
    /**
     * Argument of the pending confirm action: a quest entry, an item id or a list index, depending
     * on confirmAction.
     */
    int pendingItem;
    /**
     * updateGame routes input to the confirm box only when both this and confirmOpen are true.
     * showConfirm and handleConfirm set it.
     */
    boolean dialogRedraw = false;
    /**
     * Confirm box: question, the two option captions, the open flag and the action code (0..3)
     * that handleConfirm runs on acceptance.
     */
    String confirmText = null;
    String[] confirmOptions = new String[2];
    boolean confirmOpen = false;
    byte confirmAction;
    /**
     * Small tip box, used for the pause screen. The body caption appears only after the title has
     * been typed out.
     */
    String tipTitle = null;
    String tipBody = null;
    boolean tipOpen = false;
    /**
     * alertActive marks a timed alert that closes by itself. blockingAlert marks one that pauses
     * the session and advances on key presses.
     */
    static boolean alertActive = false;
    /**
     * Frames a finished timed alert stays up. It counts down through zero and the alert closes
     * when a check finds it below zero.
     */
    static short alertTimer;
    static String alertSpeakerName;
    static String[] alertLines;
    static boolean blockingAlert = false;
    /**
     * 1 while the current page is still typing, 0 or less once drawTypewriterText has shown all of
     * it. Alerts and tips read it to know a page is finished.
     */
    static byte alertStage;
    /**
     * Page of the quest list (5 rows per page), bag (10 per page) and shop list (5 per page).
     */
    static byte listPage;
    /**
     * textPage is the page within the current text and lastTextPage its last page. alertLineIndex
     * is the line of alertLines shown, and typedChars the characters typed so far.
     */
    static byte textPage;
    static byte lastTextPage;
    static byte alertLineIndex;
    static short typedChars;
    /**
     * Speaker data of the current alert: speakerKind is column 0 of the speaker's record in table
     * 0, portraitFrame column 7 (the action for uiSprites[48]).
     */
    static short speakerKind;
    static short portraitFrame;
    /**
     * Pixel offset of scrolling text, shared by all scroll views. The help pages move it by keys,
     * while drawScrollLines adds 1 each paint and resets it to 0 after the last line has passed.
     */
    short scrollOffset;
    /**
     * Key flags rebuilt from keyMask and heldKey by updateKeyFlags each update and cleared by
     * clearKeyFlags. Static code reads them through the class.
     */
    public static boolean selectPressed = false;
    public static boolean confirmPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    /**
     * Punctuation dropped when it would start a wrapped line, for example a comma carried onto the
     * next row.
     */
    final char[] leadingPunctuation = new char[] { '，', '。', '？', ',', '.', '!', '！', '?', '、' };
    MainMidlet midlet;
    /**
     * Page mode of state 27: 1 shows the price text, 2 asks to confirm sending, and any other
     * value shows the option list. Key 32 moves from 1 to 2 and from 2 opens the shop screen.
     */
    private int purchaseMode;
    /**
     * Purchase count printed on the purchase page text.
     */
    public static int purchaseCount;
    /**
     * Set when the shop screen shows a buy result, or the message shown instead of a buy. Step 3
     * of the shop guide waits for it before it accepts the cancel key.
     */
    private boolean purchased;
    /**
     * Static copy of cancel (mask 64 or 128) for the shop guide, which needs it before keyMask is
     * filtered.
     */
    private static boolean cancelPressed;

    public GameCanvas(MainMidlet midlet)
    {
        // Screen sizes must be known before any state builds layouts, so they are measured first.
        GameUtil.updateViewSize(this);
        // state is still -1 here, so only the enter hook of state 0 runs and creates the intro
        // screen.
        setState(0, true);
        stopRequested = false;
        this.midlet = midlet;
        purchaseMode = 1;
        purchaseCount = 0;
        purchased = false;
        cancelPressed = false;
        ScriptManager.releaseCommon();
    }

    public final void start()
    {
        // Starts the loop of run on a new thread. start must not be called again while one runs,
        // since both would drive the same fields.
        gameThread = new Thread(this);
        gameThread.start();
        loadStep = 0;
    }

    public final void stop()
    {
        // Clearing the reference does not halt run; the loop itself ends through stopRequested and
        // then calls this method.
        gameThread = null;
        GameUtil.stopSound();
        // Ends the application through the midlet after sound is stopped.
        midlet.destroyApp(true);
        System.gc();
    }

    /**
     * One logic step per frame. Order matters: counters, then one key snapshot, then the confirm
     * box, which takes all input when open, then the walkthrough filter, then the branch of the
     * current state, and last the sound refresh.
     */
    private void updateGame()
    {
        // Both counters wrap to 0 after 30240 so they never overflow the int while modulo-based
        // animation keeps working.
        stateTicks = stateTicks < 30240 ? stateTicks + 1 : 0;
        frameCounter = frameCounter < 30240 ? frameCounter + 1 : 0;
        // Takes one snapshot because keyPressed may change pressedKey on another thread during the
        // update; every branch below then agrees on one key.
        keyMask = pressedKey;
        updateKeyFlags();

        // An open confirm box freezes the game: select accepts, masks 64 and 128 decline, anything
        // else is ignored, and the return skips the state branch and sound refresh for this frame.
        if (confirmOpen && dialogRedraw)
        {
            if (selectPressed)
            {
                handleConfirm(true);
            }
            else if (keyMask == 64 || keyMask == 128)
            {
                handleConfirm(false);
            }

            clearKeyState();
            return;
        }

        // Guided walkthrough of the shop: other input is blocked until the expected key is pressed.
        if (walkthroughActive)
        {
            // Set by any stage that is still waiting. At the end it wipes the key so the state
            // branch below sees nothing this frame.
            boolean blockInput = false;

            if (walkthroughStage == 0)
            {
                // Waits 23 frames: the check is true only when the timer, read before
                // incrementing, is above 21. Meanwhile the info alert is requested every frame,
                // but showTimedAlert ignores repeats while it is up.
                if (walkthroughTimer++ > 21)
                {
                    walkthroughTimer = 0;
                    walkthroughStage = 1;
                    // Pause limit 29999 keeps the toast on screen until clearDialog or a new
                    // showDialog replaces it.
                    showDialog(new String[] {"菜单键呼出菜单"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    closeAlert();
                    // Reactivates the session and drops the info alert so the stage 1 prompt is
                    // not covered.
                    gameSession.setActive(true);
                    alertActive = false;
                }
                else
                {
                    showTimedAlert(-1, new String[] {"将战斗中获得的战利品兑换成购买装备的银两"}, null, 20);
                    blockInput = true;
                }
            }

            // Not an else-if, so stage 1 already runs in the frame where stage 0 ends. Forcing
            // mode -10 makes key 32 in state 6 open the item menu, the only key let through.
            if (walkthroughStage == 1)
            {
                gameSession.mode = -10;

                if (keyMask == 32)
                {
                    showDialog(new String[] {"选择随身商店"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    walkthroughStage = 2;
                }
                else
                {
                    blockInput = true;
                }
            }
            else if (walkthroughStage == 2)
            {
                // Waits for select on entry 2 of the item menu, which opens the trade menu. Left
                // and right stay allowed because state 5 moves its cursor with them.
                if (selectPressed && cursor == 2)
                {
                    showDialog(new String[] {"选择卖道具"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    walkthroughStage = 3;
                }
                else
                {
                    blockInput = true;
                }

                if (leftPressed || rightPressed)
                {
                    blockInput = false;
                }
            }
            else if (walkthroughStage == 3)
            {
                if (selectPressed && cursor == 2)
                {
                    // Selling here does what confirm action 2 does, without the confirm box. The
                    // sell entry in applyMenuSelection is skipped while walkthroughActive, so the bag is
                    // not sold a second time.
                    walkthroughStage = 4;
                    clearDialog();
                    setState(6, false);
                    int earned = gameSession.collectGold();
                    gameSession.hero.silver += earned;
                    gameSession.hero.bag.removeAllElements();
                    gameSession.hero.bag.trimToSize();
                    showDialog(new String[] {"赚得" + earned + "银两"}, 200, GameUtil.viewWidth / 2, 5, 16777215);
                }
                else
                {
                    blockInput = true;
                }

                if (leftPressed || rightPressed)
                {
                    blockInput = false;
                }
            }
            else if (walkthroughStage == 4)
            {
                // Waits 32 frames so the earnings toast can be read, then reopens the item menu
                // with its enter hook (cursor 0) and prompts for the trade menu again.
                if (walkthroughTimer++ > 30)
                {
                    setState(5, true);
                    showDialog(new String[] {"选择随身商店"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    walkthroughTimer = 0;
                    walkthroughStage = 5;
                }
                else
                {
                    blockInput = true;
                }
            }
            else if (walkthroughStage == 5)
            {
                // Same wait as stage 2, now for the second visit to the trade menu.
                if (selectPressed && cursor == 2)
                {
                    showDialog(new String[] {"选择买"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    walkthroughStage = 6;
                }
                else
                {
                    blockInput = true;
                }

                if (leftPressed || rightPressed)
                {
                    blockInput = false;
                }
            }
            else if (walkthroughStage == 6)
            {
                // Select on entry 0 of the trade menu opens the buy list, and purchaseStep 1
                // starts the shop's own guide. The toast is cleared so the shop hint shows alone.
                if (selectPressed && cursor == 0)
                {
                    purchaseStep = 1;
                    walkthroughStage = 7;
                    clearDialog();
                }
                else
                {
                    blockInput = true;
                }

                if (leftPressed || rightPressed)
                {
                    blockInput = false;
                }
            }
            else if (walkthroughStage == 7)
            {
                // State 18 resets purchaseStep to 0 when it is left, so this stage waits for the
                // shop to close before it prompts for the equipment entry.
                if (purchaseStep == 0)
                {
                    setState(5, true);
                    showDialog(new String[] {"选择装备"}, 29999, GameUtil.viewWidth / 2, 5, 16777215);
                    walkthroughStage = 8;
                }
            }
            else if (walkthroughStage == 8)
            {
                // Entry 0 of the item menu opens equipment state 17 with its guide started at step
                // 1.
                if (selectPressed && cursor == 0)
                {
                    purchaseStep = 1;
                    walkthroughStage = 9;
                    clearDialog();
                }
                else
                {
                    blockInput = true;
                }

                if (leftPressed || rightPressed)
                {
                    blockInput = false;
                }
            }
            else if (walkthroughStage == 9 && purchaseStep == 0)
            {
                walkthroughActive = false;
            }

            if (blockInput)
            {
                // Clears flags and heldKey, and keyMask -1 also hides the key from the comparisons
                // of the state branch.
                resetInput();
                keyMask = -1;
            }
        }

        switch (state)
        {
            case 0:

                // introScreen can be null briefly during construction, so finished is read only
                // when it exists.
                if (introScreen != null && introScreen.finished)
                {
                    setState(1, true);
                }

                break;

            case 1:

                // Step 0 does nothing. Loading happens on fixed steps: the bank at 2, actors from
                // it at 4, 6 and 8, game images at 11. The bank must come first because every
                // actor is built from it.
                if (loadStep != 0)
                {
                    if (loadStep == 2)
                    {
                        resources = Animation.load("/ui.bin", false);
                    }
                    else if (loadStep == 4)
                    {
                        sprites[2] = new Actor(resources, 2, true);
                        sprites[3] = new Actor(resources, 3, true);
                    }
                    else if (loadStep == 6)
                    {
                        sprites[0] = new Actor(resources, 0, true);
                    }
                    else if (loadStep == 8)
                    {
                        sprites[4] = new Actor(resources, 4, true);
                    }
                    else if (loadStep == 11)
                    {
                        GameUtil.allocGameImages();
                    }
                }

                // The check comes before the increment, so the jump to the sound prompt happens on
                // the frame where loadStep is 15; paint then shows the full bar.
                if (loadStep > 14)
                {
                    setState(2, true);
                }

                ++loadStep;
                break;

            case 2:

                // Key 32 turns sound on and starts the title tune; key 64 turns it off and sets
                // volume 0. Both go on to the title menu.
                if (keyMask == 32)
                {
                    GameUtil.soundEnabled = true;
                    GameUtil.requestSound("/0.dot", -1);
                    setState(4, true);
                }

                if (keyMask == 64)
                {
                    GameUtil.soundEnabled = false;
                    GameUtil.requestSound("/0.dot", 5);
                    GameUtil.setVolume(0);
                    setState(4, true);
                }

                if (triggerPressed)
                {
                    if (upPressed)
                    {
                        // Wraps both ways, for example moving up from position 0 goes to the last
                        // entry.
                        --triggerPos;

                        if (triggerPos < 0)
                        {
                            triggerPos = triggerTable.length - 1;
                        }

                        triggerIndex = triggerTable[triggerPos];
                    }

                    if (downPressed)
                    {
                        ++triggerPos;

                        if (triggerPos > triggerTable.length - 1)
                        {
                            triggerPos = 0;
                        }

                        triggerIndex = triggerTable[triggerPos];
                    }
                }

                // Clears flags and heldKey every frame, so each press moves the trigger list one
                // step only.
                resetInput();
                break;

            case 4:

                // The title menu clamps at both ends instead of wrapping, unlike moveCursor.
                if (upPressed)
                {
                    cursor = (byte)Math.max(0, cursor - 1);
                }
                else if (downPressed)
                {
                    cursor = (byte)Math.min(menuItemIndices[menuId].length - 1, cursor + 1);
                }

                // Runs the chosen entry when select is down and remembers the cursor for this
                // menu.
                applyMenuSelection();
                resetInput();
                break;

            case 5:

                // Any key other than cancel (64 or 128) drives the menu; left and right move the
                // cursor with wrapping through moveCursor.
                if (keyMask != 64 && keyMask != 128)
                {
                    byte oldCursor = cursor;
                    moveCursor(keyMask == 1 || keyMask == 4096, keyMask == 2 || keyMask == 262144, menuItemIndices[menuId].length);

                    if (oldCursor != cursor)
                    {
                        // The panel action shows the highlighted entry, looked up for the new
                        // cursor in menuItemIndices.
                        sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                    }

                    applyMenuSelection();
                    clearKeyState();
                    sprites[0].advanceFrame(false);
                    break;
                }

                // Returns to play without the enter hook, since entering state 6 would release and
                // reload the session.
                setState(6, false);
                GameUtil.resumeSound();
                clearKeyState();
                break;

            case 6:

                // While a tip or blocking alert has set its key masks, any other key becomes
                // -9999, which no flag matches, and heldKey is dropped so the hero stops.
                if ((confirmKeyMask != -1 || cancelKeyMask != -1) && keyMask != confirmKeyMask && keyMask != cancelKeyMask)
                {
                    keyMask = -9999;
                    heldKey = -1;
                    updateKeyFlags();
                }

                if (blockingAlert)
                {
                    // Only masks 32768 and 16 advance a blocking alert. The session update below
                    // still runs, but showBlockingAlert has set the session inactive.
                    if (keyMask == 32768 || keyMask == 16)
                    {
                        tickAlert();
                        clearKeyState();
                    }
                }
                else
                {
                    if (keyMask == 256)
                    {
                        // Key 256 opens the quest detail screen.
                        setState(15, true);
                        clearKeyState();
                    }

                    // Mode -10 gives keys 32 and 64 the menu and purchase-page meanings. The early
                    // returns skip the session update for the frame in which the screen changes.
                    if (gameSession != null && gameSession.mode == -10)
                    {
                        if (keyMask == 32)
                        {
                            setState(5, true);
                            clearKeyState();
                            return;
                        }

                        if (keyMask == 64)
                        {
                            setState(27, true);
                            // Entered through setState, so prevState is 6 and the purchase page's
                            // cancel comes back to play.
                            purchaseMode = 1;
                            clearKeyState();
                            return;
                        }
                    }
                }

                // The tip closes only after its title has been typed out (alertStage 0).
                if (tipOpen && (keyMask == 32768 || keyMask == 16) && alertStage == 0)
                {
                    hideTip();
                    clearKeyState();
                }

                if (gameSession != null)
                {
                    gameSession.update();
                }

                break;

            case 7:
            case 9:

                // Left and right scroll by one character height. Keys 64, 128 and 32 go back to
                // the menu the page was opened from.
                if (keyMask != 64 && keyMask != 128 && keyMask != 32)
                {
                    if (leftPressed)
                    {
                        scrollOffset -= GameUtil.charWidth;
                    }
                    else if (rightPressed)
                    {
                        scrollOffset += GameUtil.charWidth;
                    }
                }
                else if (prevState == 5)
                {
                    // Returning to the in-game menu does not run state 5's enter hook, so the
                    // system menu and its panel action are restored here.
                    setMenu(menuSystem, cursors[menuSystem]);
                    sprites[0].setActionIndex(menuItemIndices[menuSystem][cursor], false);
                    setState(prevState, false);
                }
                else if (prevState == 4)
                {
                    // The title menu actor was released when state 4 was left, so returning needs
                    // the enter hook, after the menu id and cursor are restored.
                    setMenu(menuMain, cursors[menuMain]);
                    sprites[0].setActionIndex(menuItemIndices[menuMain][cursor], false);
                    setState(prevState, true);
                }

                clearKeyState();
                break;

            case 8:

                if (keyMask != 32 && keyMask != 128 && keyMask != 64)
                {
                    // Up and down step the volume within 0..5. Action 25 plus the level makes the
                    // second panel show the level, for example level 3 selects action 28.
                    if (upPressed)
                    {
                        GameUtil.setVolume(Math.max(0, GameUtil.volumeLevel - 1));
                        sprites[0].setAction(21);
                        sprites[4].setAction(25 + GameUtil.volumeLevel);
                    }
                    else if (downPressed)
                    {
                        GameUtil.setVolume(Math.min(5, GameUtil.volumeLevel + 1));
                        sprites[0].setAction(21);
                        sprites[4].setAction(25 + GameUtil.volumeLevel);
                    }
                }
                else if (prevState == 5)
                {
                    setMenu(menuSystem, cursors[menuSystem]);
                    sprites[0].setActionIndex(menuItemIndices[menuSystem][cursor], false);
                    setState(prevState, false);
                }
                else if (prevState == 4)
                {
                    setMenu(menuMain, cursors[menuMain]);
                    sprites[0].setActionIndex(menuItemIndices[menuMain][cursor], false);
                    setState(prevState, true);
                }

                // Applied every frame: volume 0 pauses and disables sound, any higher level
                // resumes it.
                if (GameUtil.volumeLevel > 0)
                {
                    GameUtil.resumeSound();
                    GameUtil.soundEnabled = true;
                }
                else if (GameUtil.volumeLevel == 0)
                {
                    GameUtil.pauseSound();
                    GameUtil.soundEnabled = false;
                }

                // resetInput drops the held key too, so each press changes the volume by exactly
                // one.
                resetInput();
                break;

            case 11:
                // The panel animates each frame, and cancel returns to play.
                sprites[0].advanceFrame(false);

                if (keyMask == 64 || keyMask == 128)
                {
                    clearKeyState();
                    setState(6, false);
                }

                break;

            case 12:
            {
                byte oldPage = listPage;
                // Absolute entry index before this frame's keys, page times 5 plus row. The
                // description is refetched only when this changes.
                int oldIndex = listPage * 5 + cursor;

                if (keyMask != 64 && keyMask != 128)
                {
                    if (gameSession != null && gameSession.entryNames != null)
                    {
                        // Action 26 is the page-turn animation. Input waits until advanceFrame
                        // reports its end, then the list panel (25) and the row highlight return.
                        if (sprites[0].getActionIndex() == 26)
                        {
                            if (sprites[0].advanceFrame(false))
                            {
                                sprites[0].setAction(25);
                                sprites[4].setAction(20 + cursor);
                            }
                        }
                        else
                        {
                            if (leftPressed)
                            {
                                cursor = (byte)Math.max(0, cursor - 1);
                            }
                            else if (rightPressed)
                            {
                                // Right moves only while another entry follows, so the cursor
                                // cannot pass the end of a short last page.
                                if (listPage * 5 + cursor + 1 < gameSession.entries.length)
                                {
                                    cursor = (byte)Math.min(4, cursor + 1);
                                }
                            }
                            else if (upPressed)
                            {
                                listPage = (byte)Math.max(0, listPage - 1);
                            }
                            else if (downPressed)
                            {
                                // Last page index is the entry count divided by 5, rounded up,
                                // minus 1: 12 entries give 2 + 1 - 1 = 2, so pages 0..2.
                                int entryCount = gameSession.entries.length;
                                listPage = (byte)Math.min(entryCount / 5 + (entryCount % 5 == 0 ? 0 : 1) - 1, listPage + 1);
                            }

                            // A page change restarts the cursor at the first row and plays the
                            // turn animation instead of moving the highlight.
                            if (oldPage != listPage)
                            {
                                cursor = 0;
                                sprites[0].setActionIndex(26, false);
                            }
                            else
                            {
                                sprites[4].setAction(20 + cursor);
                                sprites[4].advanceFrame(false);
                            }

                            if (gameSession.detailText == null || oldIndex != listPage * 5 + cursor)
                            {
                                gameSession.detailText = gameSession.getDescription(listPage * 5 + cursor);
                                resetScroll();
                            }

                            // Select offers confirm action 0 only for entries that canAccept
                            // allows; the same index is handed on as pendingItem.
                            if (selectPressed)
                            {
                                if (gameSession.canAccept(listPage * 5 + cursor))
                                {
                                    showConfirm(0, "是否接受任务？", "是", "否", listPage * 5 + cursor);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Cancel goes back to the opener. The enter hook runs unless that is play (6),
                    // whose enter hook would reload the session.
                    setState(prevState, prevState != 6);
                }

                clearKeyState();
                break;
            }

            case 13:

                // The quest-complete popup closes on the confirm keys (16 or 32768) only.
                if (confirmPressed)
                {
                    setState(6, false);
                    clearKeyState();
                }

                break;

            case 14:
            {
                byte oldCursor = cursor;
                // This menu has no cancel branch here; it is left through the entries handled in
                // applyMenuSelection.
                moveCursor(keyMask == 1 || keyMask == 4096, keyMask == 2 || keyMask == 262144, menuItemIndices[menuId].length);

                if (oldCursor != cursor)
                {
                    sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                }

                applyMenuSelection();
                clearKeyState();
                break;
            }

            case 15:
                // The detail screen animates, and any of masks 64, 32, 128 or 256 returns to play.
                sprites[0].advanceFrame(false);

                if (keyMask == 64 || keyMask == 32 || keyMask == 128 || keyMask == 256)
                {
                    clearKeyState();
                    setState(6, false);
                }

                break;

            case 16:
            {
                byte oldPage = listPage;
                // The bag shows 10 goods per page, so index is page times 10 plus cursor, and
                // cursor runs 0..9.
                int oldIndex = listPage * 10 + cursor;

                if (keyMask != 64 && keyMask != 128 && keyMask != 32)
                {
                    if (gameSession != null && gameSession.entryNames != null && gameSession.hero.bag.size() > 0)
                    {
                        // Action 23 is this screen's page-turn animation; input waits for it to
                        // finish, as in the quest list.
                        if (sprites[0].getActionIndex() == 23)
                        {
                            if (sprites[0].advanceFrame(false))
                            {
                                sprites[0].setAction(22);
                                sprites[4].setAction(6 + cursor);
                            }
                        }
                        else
                        {
                            if (leftPressed)
                            {
                                cursor = (byte)Math.max(0, cursor - 1);
                            }
                            else if (rightPressed)
                            {
                                // Right moves only while another bag entry exists after the
                                // cursor.
                                if (listPage * 10 + cursor + 1 < gameSession.hero.bag.size())
                                {
                                    cursor = (byte)Math.min(9, cursor + 1);
                                }
                            }
                            else if (upPressed)
                            {
                                listPage = (byte)Math.max(0, listPage - 1);
                            }
                            else if (downPressed)
                            {
                                int bagSize = gameSession.hero.bag.size();
                                // Last page: 23 goods give 23 / 10 + 1 - 1 = 2.
                                listPage = (byte)Math.min(bagSize / 10 + (bagSize % 10 == 0 ? 0 : 1) - 1, listPage + 1);
                            }

                            if (oldPage != listPage)
                            {
                                cursor = 0;
                                sprites[0].setActionIndex(23, false);
                            }
                            else
                            {
                                sprites[4].setAction(6 + cursor);
                                sprites[4].advanceFrame(false);
                            }

                            // Description and icon change only when the selection moved or no text
                            // is loaded. Element 0 of a bag entry is the goods id used for both.
                            if (gameSession.shopText == null || oldIndex != listPage * 10 + cursor)
                            {
                                if (gameSession.hero.bag.size() > 0)
                                {
                                    Vector bag = gameSession.hero.bag;
                                    short[] goods = (short[])bag.elementAt(listPage * 10 + cursor);
                                    gameSession.shopText = gameSession.getGoodsDesc(goods[0]);
                                    resetScroll();

                                    if (gameSession.uiSprites != null && gameSession.uiSprites[54] != null)
                                    {
                                        gameSession.uiSprites[54].setAction(goods[0]);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Back to the item menu with its remembered cursor.
                    setState(5, true);
                    setMenu(menuItems, cursors[menuItems]);
                    sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                }

                clearKeyState();
                break;
            }

            case 17:

                // Guided steps of the equipment screen: each step lets one key through, swallows
                // all others, and sets the hint for the next press.
                if (purchaseStep > 0)
                {
                    int guideKey = -1;

                    if (purchaseStep == 1)
                    {
                        if (rightPressed)
                        {
                            purchaseStep = 2;
                        }
                        else
                        {
                            resetInput();
                            keyMask = -1;
                        }

                        hintText = "8键选择装备";
                    }
                    else if (purchaseStep == 2)
                    {
                        if (downPressed)
                        {
                            purchaseStep = 3;
                        }
                        else
                        {
                            resetInput();
                            keyMask = -1;
                        }

                        hintText = "6键切换购买的武器";
                    }
                    else if (purchaseStep == 3)
                    {
                        if (selectPressed)
                        {
                            purchaseStep = 4;
                        }
                        else
                        {
                            resetInput();
                            keyMask = -1;
                        }

                        hintText = "5键装备武器";
                    }
                    else if (purchaseStep == 4)
                    {
                        // Step 4 lets only the confirm keys through for this single frame, then
                        // always moves on to step 5, which swallows nothing and ends on cancel
                        // below.
                        if (keyMask != 16 && keyMask != 32768)
                        {
                            resetInput();
                            keyMask = -1;
                        }
                        else
                        {
                            guideKey = -1;
                        }

                        purchaseStep = 5;
                        hintText = null;
                    }

                    // The guide icon shows the key for the step now current. Its action comes from
                    // table 6 at the position of that key code in GameData.KEY_MASKS. Steps 4 and 5
                    // show none.
                    if (purchaseStep == 1)
                    {
                        guideKey = 262144;
                    }
                    else if (purchaseStep == 2)
                    {
                        guideKey = 65536;
                    }
                    else if (purchaseStep == 3)
                    {
                        guideKey = 32768;
                    }

                    // Steps 4 and 5 leave guideKey at -1, so no new guide icon action is set.
                    if (guideKey >= 0)
                    {
                        gameSession.uiSprites[53].changeAction(ScriptManager.table.getRecord(6, indexOfCode(guideKey)).getInt(0));
                    }
                }

                // subState 0 is the character row and 1..4 are the slots 0..3. Left stops at 0,
                // while right wraps from 4 back to 0.
                if (keyMask != 64 && keyMask != 128)
                {
                    if (gameSession != null)
                    {
                        byte oldSubState = gameSession.subState;

                        if (leftPressed)
                        {
                            gameSession.subState = (byte)Math.max(0, gameSession.subState - 1);
                        }
                        else if (rightPressed)
                        {
                            ++gameSession.subState;

                            if (gameSession.subState >= 5)
                            {
                                gameSession.subState = 0;
                            }
                        }
                        else if (gameSession.subState == 0)
                        {
                            // On the character row up picks the hero (27) and down the partner
                            // (28), the latter only if a partner exists.
                            if (upPressed)
                            {
                                gameSession.equipMode = 27;
                            }
                            else if (downPressed && gameSession.hero.partner != null)
                            {
                                gameSession.equipMode = 28;
                            }

                            if (gameSession.itemText != null)
                            {
                                gameSession.itemText = null;
                            }
                        }
                        else
                        {
                            boolean hasSlot = true;

                            // A slot value of -1 means nothing to browse, so the text is cleared
                            // and the slot is skipped.
                            if (gameSession.equipMode == 27)
                            {
                                if (gameSession.hero.slots[gameSession.subState - 1] == -1)
                                {
                                    gameSession.itemText = null;
                                    hasSlot = false;
                                }
                            }
                            else if (gameSession.equipMode == 28 && gameSession.hero.partner.partnerSlots[gameSession.subState - 1] == -1)
                            {
                                gameSession.itemText = null;
                                hasSlot = false;
                            }

                            if (hasSlot)
                            {
                                int slot = gameSession.subState - 1;
                                int previousItem;

                                // Slot 3 holds a tai chi index directly. Slots 0..2 hold a
                                // position in slotLists[slot], whose element is the item id, so
                                // the old item is read through the list.
                                if (slot == 3)
                                {
                                    previousItem = gameSession.hero.slots[slot];
                                }
                                else
                                {
                                    previousItem = gameSession.equipMode == 27 ? ((Integer)gameSession.hero.slotLists[slot].elementAt(gameSession.hero.slots[slot])).intValue() : ((Integer)gameSession.hero.partner.partnerLists[slot].elementAt(gameSession.hero.partner.partnerSlots[slot])).intValue();
                                }

                                gameSession.selectedItem = 0;

                                if (gameSession.equipMode == 27)
                                {
                                    int choiceCount;

                                    if (slot < 3)
                                    {
                                        choiceCount = gameSession.hero.slotLists[slot].size();
                                    }
                                    else
                                    {
                                        // Slot 3 offers tai chi skills 0..taiChiMax, so taiChiMax 2 gives 3
                                        // choices.
                                        choiceCount = gameSession.hero.taiChiMax + 1;
                                    }

                                    // Up and down move the position within 0..choiceCount-1 and
                                    // clamp there.
                                    if (upPressed)
                                    {
                                        gameSession.hero.slots[slot] = (byte)Math.max(0, gameSession.hero.slots[slot] - 1);
                                    }
                                    else if (downPressed)
                                    {
                                        gameSession.hero.slots[slot] = (byte)Math.min(choiceCount - 1, gameSession.hero.slots[slot] + 1);
                                    }

                                    if (slot == 3)
                                    {
                                        gameSession.selectedItem = gameSession.hero.slots[slot];
                                    }
                                    else
                                    {
                                        gameSession.selectedItem = ((Integer)gameSession.hero.slotLists[slot].elementAt(gameSession.hero.slots[slot])).intValue();
                                    }
                                }
                                else if (gameSession.equipMode == 28 && slot == 0)
                                {
                                    if (upPressed)
                                    {
                                        gameSession.hero.partner.partnerSlots[0] = (byte)Math.max(0, gameSession.hero.partner.partnerSlots[0] - 1);
                                    }
                                    else if (downPressed)
                                    {
                                        gameSession.hero.partner.partnerSlots[0] = (byte)Math.min(gameSession.hero.partner.partnerLists[0].size() - 1, gameSession.hero.partner.partnerSlots[0] + 1);
                                    }

                                    gameSession.selectedItem = ((Integer)gameSession.hero.partner.partnerLists[slot].elementAt(gameSession.hero.partner.partnerSlots[slot])).intValue();
                                }

                                // Text is refetched only when the choice changed. For item slots
                                // the choice is written into selected or partnerEquipped and stats
                                // are recomputed, so the panel previews the numbers before
                                // confirming.
                                if (gameSession.itemText == null || gameSession.selectedItem != previousItem)
                                {
                                    if (slot == 3)
                                    {
                                        gameSession.itemText = gameSession.hero.taiChiDescs[gameSession.selectedItem];
                                    }
                                    else
                                    {
                                        gameSession.itemText = gameSession.getItemDesc(gameSession.selectedItem);

                                        if (gameSession.equipMode == 27)
                                        {
                                            gameSession.hero.selected[slot] = (byte)gameSession.selectedItem;
                                            gameSession.hero.refresh(false);
                                        }
                                        else if (gameSession.equipMode == 28)
                                        {
                                            gameSession.hero.partner.partnerEquipped[slot] = (byte)gameSession.selectedItem;
                                            gameSession.hero.partner.applyEquip();
                                        }
                                    }

                                    resetScroll();
                                }

                                // Confirm commits the preview: hero items into equipped, the tai
                                // chi choice into selectedTaiChi, partner items into
                                // partnerSnapshot. The leave hook restores these committed arrays,
                                // and the toast appears only when something changed.
                                if (confirmPressed)
                                {
                                    if (gameSession.equipMode == 27)
                                    {
                                        if (slot < 3)
                                        {
                                            if (gameSession.hero.equipped[slot] != gameSession.selectedItem)
                                            {
                                                gameSession.hero.equipped[slot] = (byte)gameSession.selectedItem;
                                                showDialog(new String[] {"已装备 " + gameSession.itemNames[gameSession.selectedItem]}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                                            }
                                        }
                                        else if (slot == 3 && gameSession.hero.selectedTaiChi != gameSession.selectedItem)
                                        {
                                            gameSession.hero.selectedTaiChi = (byte)gameSession.selectedItem;
                                        }
                                    }
                                    else if (gameSession.equipMode == 28 && gameSession.hero.partner.partnerSnapshot[slot] != gameSession.selectedItem)
                                    {
                                        gameSession.hero.partner.partnerSnapshot[slot] = (byte)gameSession.selectedItem;
                                        showDialog(new String[] {"已装备 " + gameSession.itemNames[gameSession.selectedItem]}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                                    }
                                }
                            }
                        }

                        // Panel actions follow the focus: 19 or 20 and tab 0 or 1 for hero or
                        // partner on the character row, else 2 + slot to mark the slot.
                        if (gameSession.subState == 0)
                        {
                            sprites[0].changeAction(gameSession.equipMode == 27 ? 19 : 20);
                            sprites[4].changeAction(gameSession.equipMode == 27 ? 0 : 1);
                        }
                        else
                        {
                            sprites[4].changeAction(2 + gameSession.subState - 1);
                        }

                        // A focus change drops the text so the next frame loads the description
                        // for the new slot.
                        if (oldSubState != gameSession.subState && gameSession.itemText != null)
                        {
                            gameSession.itemText = null;
                        }
                    }
                }
                else if (purchaseStep == 5)
                {
                    setState(6, false);
                    purchaseStep = 0;
                }
                else
                {
                    setState(5, true);
                    setMenu(menuItems, cursors[menuItems]);
                    sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                }

                resetInput();
                break;

            case 18:

                // Guided steps of the shop: step 1 waits for right, step 2 for select, and step 3
                // first lets select through to buy, then waits for cancel once a purchase result
                // has been shown.
                if (purchaseStep > 0)
                {
                    int guideKey = -1;

                    if (purchaseStep == 1)
                    {
                        if (rightPressed)
                        {
                            purchaseStep = 2;
                        }
                        else
                        {
                            resetInput();
                            keyMask = -1;
                        }

                        hintText = "8键选武器";
                    }
                    else if (purchaseStep == 2)
                    {
                        if (selectPressed)
                        {
                            purchaseStep = 3;
                        }
                        else
                        {
                            resetInput();
                            keyMask = -1;
                        }

                        hintText = "5键买武器";
                    }
                    else if (purchaseStep == 3)
                    {
                        hintText = null;

                        if (purchased)
                        {
                            if (cancelPressed)
                            {
                                // Step 4 makes the cancel branch below go to play instead of the
                                // item menu.
                                purchaseStep = 4;
                            }
                            else
                            {
                                resetInput();
                                keyMask = -1;
                            }
                        }
                        else if (!selectPressed)
                        {
                            resetInput();
                            keyMask = -1;
                        }
                    }

                    if (purchaseStep == 1)
                    {
                        guideKey = 262144;
                    }
                    else if (purchaseStep == 2)
                    {
                        guideKey = 32768;
                    }

                    if (guideKey >= 0)
                    {
                        gameSession.uiSprites[53].changeAction(ScriptManager.table.getRecord(6, indexOfCode(guideKey)).getInt(0));
                    }
                }

                if (keyMask != 64 && keyMask != 128)
                {
                    if (gameSession != null && gameSession.hero != null)
                    {
                        // subState 0 is the tab column: up and down choose tab 0..3 and left or
                        // right enter the list at its first row.
                        if (gameSession.subState == 0)
                        {
                            byte oldTab = gameSession.tabIndex;

                            if (!leftPressed && !rightPressed)
                            {
                                if (upPressed)
                                {
                                    gameSession.tabIndex = (byte)Math.max(0, gameSession.tabIndex - 1);
                                }
                                else if (downPressed)
                                {
                                    gameSession.tabIndex = (byte)Math.min(3, gameSession.tabIndex + 1);
                                }
                            }
                            else
                            {
                                gameSession.subState = 1;
                                cursor = 0;
                            }

                            // A new tab starts at its first page and row.
                            if (gameSession.tabIndex != oldTab)
                            {
                                cursor = 0;
                                listPage = 0;
                            }

                            gameSession.itemText = null;
                        }
                        else if (gameSession.subState == 1)
                        {
                            int previousItem = 0;

                            // Tabs without any goods have no list; the return ends updateGame for
                            // this frame.
                            if (gameSession.itemLists[gameSession.tabIndex] == null)
                            {
                                return;
                            }

                            // previousItem records the id under the cursor before this frame's
                            // keys, so the description is refetched only on change.
                            if (listPage * 5 + cursor < gameSession.itemLists[gameSession.tabIndex].size())
                            {
                                Vector list = gameSession.itemLists[gameSession.tabIndex];
                                previousItem = ((Integer)list.elementAt(listPage * 5 + cursor)).intValue();
                            }

                            if (leftPressed)
                            {
                                // Left on the first row, or right on the last, goes back to the
                                // tab column.
                                if (cursor == 0)
                                {
                                    gameSession.subState = 0;
                                    gameSession.itemText = null;
                                }

                                cursor = (byte)Math.max(0, cursor - 1);
                            }
                            else if (rightPressed)
                            {
                                if (cursor == 4)
                                {
                                    gameSession.subState = 0;
                                }

                                cursor = (byte)Math.min(4, cursor + 1);
                            }
                            else if (upPressed)
                            {
                                listPage = (byte)Math.max(0, listPage - 1);
                            }
                            else if (downPressed)
                            {
                                int listSize = gameSession.itemLists[gameSession.tabIndex].size();
                                // The outer max keeps page 0 for an empty list, where the
                                // rounded-up page count minus 1 would be -1.
                                listPage = (byte)Math.max(0, Math.min(listSize / 5 + (listSize % 5 == 0 ? 0 : 1) - 1, listPage + 1));
                            }

                            boolean hasItem = false;
                            int index = listPage * 5 + cursor;
                            int itemId = 0;

                            if (index < gameSession.itemLists[gameSession.tabIndex].size())
                            {
                                hasItem = true;
                                itemId = ((Integer)gameSession.itemLists[gameSession.tabIndex].elementAt(index)).intValue();
                            }

                            if (hasItem)
                            {
                                if (selectPressed)
                                {
                                    // Buy mode. When hasItem is false for both hero and partner, a
                                    // message replaces the purchase, its text chosen by whether a
                                    // partner exists. Otherwise goods[id][2] is the price, and
                                    // silver at or above it offers confirm action 1.
                                    if (gameSession.shopMode == 0)
                                    {
                                        if (!gameSession.hero.hasItem(itemId) && (gameSession.hero.partner == null || !gameSession.hero.partner.hasItem(itemId)))
                                        {
                                            if (gameSession.hero.partner == null)
                                            {
                                                showDialog(new String[] {"还不能购买 " + gameSession.itemNames[itemId]}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                                                purchased = true;
                                            }
                                            else
                                            {
                                                showDialog(new String[] {"已有 " + gameSession.itemNames[itemId]}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                                                purchased = true;
                                            }
                                        }
                                        else if (gameSession.hero.silver >= gameSession.goods[itemId][2])
                                        {
                                            showConfirm(1, "是否购买 " + gameSession.itemNames[itemId] + " ?", "是", "否", itemId);
                                        }
                                        else
                                        {
                                            // Too little silver jumps straight to the purchase
                                            // page without setState, so the shop's leave hook does
                                            // not run and its lists survive. prevState 18 brings
                                            // the page's cancel back here.
                                            prevState = state;
                                            state = 27;
                                            pageTexts = null;
                                        }
                                    }
                                    else if (gameSession.shopMode == 1)
                                    {
                                        // Sell mode, price goods[id][3]. A kind 3 good cannot be
                                        // sold while the partner wears it in slot 0; other kinds
                                        // cannot while they are the selected item of the slot
                                        // matching the tab. Confirm action 3 receives the list
                                        // index.
                                        if (gameSession.goods[itemId][1] == 3)
                                        {
                                            if (gameSession.hero.partner == null || gameSession.hero.partner.partnerEquipped[0] != itemId)
                                            {
                                                showConfirm(3, "是否卖掉 " + gameSession.itemNames[itemId] + " ?", "是", "否", index);
                                            }
                                        }
                                        else if (gameSession.hero.selected[gameSession.tabIndex] != itemId)
                                        {
                                            showConfirm(3, "是否卖掉 " + gameSession.itemNames[itemId] + " ?", "是", "否", index);
                                        }
                                    }
                                }

                                if (gameSession.itemText == null || previousItem != itemId)
                                {
                                    gameSession.itemText = gameSession.getItemDesc(itemId);
                                    resetScroll();
                                }
                            }
                            else
                            {
                                gameSession.itemText = null;
                            }
                        }

                        // The second panel shows the active tab, actions 16..19.
                        sprites[4].changeAction(16 + gameSession.tabIndex);
                    }
                }
                else
                {
                    // Cancel goes to play when the shop was opened from play (returnMode 6) or the
                    // guide reached step 4, else to the item menu; the guide always ends here.
                    if (gameSession.returnMode != 6 && purchaseStep != 4)
                    {
                        setState(5, true);
                        setMenu(menuItems, cursors[menuItems]);
                        sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                    }
                    else
                    {
                        setState(6, false);
                    }

                    purchaseStep = 0;
                }

                resetInput();
                break;

            case 19:

                if (keyMask != 64 && keyMask != 128)
                {
                    if (gameSession != null)
                    {
                        byte oldCursor = cursor;
                        moveCursor(keyMask == 1 || keyMask == 4096, keyMask == 2 || keyMask == 262144, menuItemIndices[menuId].length);

                        if (oldCursor != cursor)
                        {
                            sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                        }

                        // Selections open the buy or sell list or sell the whole bag.
                        applyMenuSelection();
                    }
                }
                else if (gameSession.returnMode == 6)
                {
                    setState(6, false);
                }
                else
                {
                    setState(5, true);
                    setMenu(menuItems, cursors[menuItems]);
                    sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                }

                resetInput();
                break;

            case 20:

                // Closes when the text has scrolled past the box and key 1024 is pressed, when
                // drawScrollLines has wrapped scrollOffset to 0 after the last line, or when there
                // is no text.
                if (scrollOffset > viewBounds[3] && keyMask == 1024 || scrollOffset == 0 || messageText == null)
                {
                    setState(6, false);
                }

                break;

            case 21:
                // Paused every frame so sound stays off even if something resumes it.
                GameUtil.pauseSound();

                if (keyMask == 64 || keyMask == 128)
                {
                    GameUtil.resumeSound();

                    // After hideNotify the saved state comes back without its enter hook.
                    // suspended is still true inside setState, so prevState keeps the value from
                    // before the pause.
                    if (suspended)
                    {
                        setState(savedState, false);
                        suspended = false;
                    }
                    else
                    {
                        setState(6, false);
                    }

                    clearKeyState();
                }

                break;

            case 22:

                if (keyMask != 64 && keyMask != 128)
                {
                    if (selectPressed)
                    {
                        // "0" marks an empty save slot. A used slot sets saveSlot, and entering
                        // state 6 loads from it.
                        if (!"0".equals(GameUtil.savedParts[cursor]))
                        {
                            saveSlot = cursor;
                            setState(6, true);
                        }
                        else
                        {
                            showDialog(new String[] {"当前无记录！"}, 10, GameUtil.viewWidth / 2, 5, 16777215);
                        }
                    }
                    else
                    {
                        // Left and right masks move through the slots with wrapping.
                        moveCursor(keyMask == 1 || keyMask == 4096, keyMask == 2 || keyMask == 262144, GameUtil.savedParts.length);
                    }
                }
                else
                {
                    setMenu(menuMain, cursors[menuMain]);
                    sprites[0].setActionIndex(menuItemIndices[menuMain][cursor], false);
                    setState(4, true);
                }

                clearKeyState();
                break;

            case 24:
                // Stops the loop at the end of this frame; run then calls stop.
                stopRequested = true;
                break;

            case 25:

                // The shop screen does its own update while this state is shown.
                if (ShopScreen.instance != null)
                {
                    ShopScreen.instance.refresh();
                }

                break;

            case 26:

                if (keyMask != 64 && keyMask != 128)
                {
                    // Key 32 opens the address from the midlet property named Tj1Url, Tj2Url and
                    // so on, matched to the page, for example cursor 1 reads Tj2Url. Failures are
                    // only printed.
                    if (keyMask == 32)
                    {
                        try
                        {
                            midlet.platformRequest(midlet.getAppProperty("Tj" + (cursor + 1) + "Url"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (upPressed)
                    {
                        // Up and down flip pages with wrapping over the page texts.
                        --cursor;

                        if (cursor < 0)
                        {
                            cursor = (byte)(pageTexts.length - 1);
                        }
                    }
                    else if (downPressed)
                    {
                        ++cursor;

                        if (cursor >= pageTexts.length)
                        {
                            cursor = 0;
                        }
                    }
                }
                else
                {
                    setMenu(menuMain, cursors[menuMain]);
                    sprites[0].setActionIndex(menuItemIndices[menuMain][cursor], false);
                    setState(4, true);
                }

                resetInput();
                break;

            case 27:
                GameUtil.pauseSound();

                if (keyMask != 64 && keyMask != 128)
                {
                    // Key 32 goes from the price text to the send confirmation, and from there, or
                    // from the option list, opens the shop screen for the page's option.
                    if (keyMask == 32)
                    {
                        if (purchaseMode == 1)
                        {
                            purchaseMode = 2;
                        }
                        else if (purchaseMode == 2)
                        {
                            ShopScreen shop = new ShopScreen(midlet, this);
                            shop.open(prevState, new short[] {1, 0});
                            purchaseMode = 1;
                        }
                        else
                        {
                            ShopScreen shop = new ShopScreen(midlet, this);
                            shop.open(prevState, new short[] {1, (short)payOption});
                            purchaseMode = 1;
                        }

                        pageTexts = null;
                    }
                }
                else
                {
                    if (purchaseMode == 1)
                    {
                        // Cancel on the price text returns to prevState by direct assignment, so
                        // no hooks run and a shop opened before is left as it was.
                        state = prevState;
                        GameUtil.resumeSound();
                    }
                    else if (purchaseMode == 2)
                    {
                        purchaseMode = 1;
                    }

                    // Cleared so paint rebuilds the page text for the new mode.
                    pageTexts = null;
                }

                resetInput();
                break;

            case 28:

                if (keyMask != 64 && keyMask != 128)
                {
                    if (keyMask == 32 && gameSession != null && gameSession.hero != null)
                    {
                        // A revive costs 3000 silver. Enough silver records the purchase and
                        // returns to play; too little opens the purchase page with prevState 28 so
                        // its cancel comes back here.
                        if (gameSession.hero.silver >= 3000)
                        {
                            gameSession.recordPurchase();
                            gameSession.hero.silver -= 3000;
                            state = 6;
                        }
                        else
                        {
                            prevState = 28;
                            state = 27;
                            pageTexts = null;
                        }
                    }
                }
                else
                {
                    // Declining returns to play and lets the session refresh its items.
                    state = 6;

                    if (gameSession != null)
                    {
                        gameSession.refreshItems();
                    }
                }

                resetInput();
                break;

            default:
                break;
        }

        // The sound refresh runs only while this canvas is the displayable currently shown.
        if (midlet != null && Display.getDisplay(midlet).getCurrent().equals(this))
        {
            GameUtil.refreshSound();
        }
    }

    private void resetTicks()
    {
        stateTicks = 0;
    }

    /**
     * Does nothing when the state is unchanged. The enter hook runs while state still holds the
     * old value, then prevState and state are updated. Example: 4 to 22 with enter releases the
     * title actor, builds the slot buttons and sets prevState to 4.
     */
    public final void setState(int newState, boolean enter)
    {
        if (newState != state)
        {
            hideTip();

            // Walkthrough toasts must survive screen changes, so the toast stays while the
            // walkthrough runs.
            if (!walkthroughActive)
            {
                clearDialog();
            }

            resetTicks();

            // While suspended the old state is only covered by the pause screen, so its leave hook
            // must not free its resources.
            if (!suspended)
            {
                handleStateChange(state, false);
            }

            if (enter)
            {
                handleStateChange(newState, true);
            }

            if (!suspended)
            {
                prevState = state;
            }

            state = newState;
        }
    }

    /**
     * Runs the setup (enter true) or teardown (enter false) of one state. A negative target, the
     * initial -1, has no hooks.
     */
    private void handleStateChange(int target, boolean enter)
    {
        if (target < 0)
        {
            return;
        }

        switch (target)
        {
            case 0:

                if (enter)
                {
                    // The intro exists only for state 0 and is dropped by its leave hook.
                    introScreen = new IntroScreen();
                }
                else
                {
                    introScreen = null;
                }

                break;

            case 1:

                if (enter)
                {
                    // Restarts the loading sequence from step 0.
                    loadStep = 0;
                }
                else
                {
                    introScreen = null;
                }

                break;

            case 2:

                if (enter)
                {
                    // Sound prompt backdrop; image 5 of the bank is loaded for it.
                    sprites[0].setActionIndex(0, false);
                    resources.loadImage(5);
                }

                break;

            case 3:
                break;

            case 4:

                if (enter)
                {
                    // The title actor is rebuilt on every entry and its box 4 becomes viewBounds,
                    // the caption area used by paint. The leave hook frees the actor and its
                    // images again.
                    sprites[1] = new Actor(resources, 1, true);
                    sprites[1].setAction(0);
                    setMenu(menuMain, cursors[menuMain]);
                    sprites[1].collectBoxes(viewBounds, 4);
                }
                else
                {
                    sprites[1].releaseActionImages();
                    sprites[1].release();
                    sprites[1] = null;
                    resources.releaseAction(1);
                }

                break;

            case 5:

                if (enter)
                {
                    // Enter sets the item menu at cursor 0. Returns into state 5 without enter
                    // restore the menu by hand instead.
                    sprites[0].setActionIndex(4, false);
                    setMenu(menuItems, 0);
                }

                break;

            case 6:

                if (enter)
                {
                    // Shows the busy animation while the old session is released and a new one
                    // loads from saveSlot, so every entry with enter true means a fresh load.
                    startAnimation();

                    if (gameSession != null)
                    {
                        gameSession.release();
                        gameSession = null;
                    }

                    gameSession = new GameScene(this);
                    gameSession.load(saveSlot);
                    stopAnimation();
                }

                break;

            case 7:

                if (enter)
                {
                    // Help page: panel action 1 and the help text lines.
                    sprites[0].setActionIndex(1, false);
                    pageTexts = new String[] {
                        "故事描述", " ", "题材取自于水浒传，主要描写林冲上梁山的故事。", "游戏中鲁智深将和你一起前进，这是手游的即时双打新概念。", " ", "操作信息", " ", "基本技能", "4、6键：左右移动", "2、8键：跃起、跳下", "5键：连技攻击", " ", "条件获得", "1、3键：飞翔连技", "7键：太极密宗五式", "9键：超级必杀技", " ", "其他功能键", "#键：任务中的引导", "菜单中左软键：确认", "右软键：返回", "游戏中左软键：菜单", "右软键：暂停"
                    };
                }
                else
                {
                    // Leaving drops the text and restarts the scroll for the next page.
                    pageTexts = null;
                    resetScroll();
                }

                break;

            case 8:

                if (enter)
                {
                    // Volume screen: panel 21 and the level action 25 plus the current level.
                    sprites[0].setActionIndex(21, false);
                    sprites[4].setActionIndex(25 + GameUtil.volumeLevel, false);
                }

                break;

            case 9:

                // About page: panel action 0 and the credit lines.
                if (enter)
                {
                    sprites[0].setActionIndex(0, false);
                    pageTexts = new String[] {
                        "大话水浒-林冲传", "内容提供：", "示例工作室", "版本号：", "1.0.0", "发行商：示例发行", "客服：", "000-00000000", "10000000000", "Email:support@publisher.example", " ", "制作群", " ", "总策划、监督：某甲", "脚本策划：某乙", " ", "角色：某丙", "地图：某丁、某戊", "封面：某己", " ", "程序支持：某庚", "音乐制作：某甲", " ", "测试：某辛、某壬"
                    };
                }
                else
                {
                    pageTexts = null;
                    resetScroll();
                }

                break;

            case 11:
                break;

            case 12:

                if (enter)
                {
                    // Opens on the session's current entry, for example entry 7 gives page 1 and
                    // row 2. Boxes 4 and 5 of the panel become the list box and the description
                    // box.
                    int entryIndex = gameSession != null ? gameSession.getCurrentEntryIndex() : 0;
                    listPage = (byte)(entryIndex / 5);
                    resetScroll();
                    cursor = (byte)(entryIndex % 5);
                    sprites[0].setActionIndex(25, false);
                    sprites[4].setActionIndex(20, false);
                    gameSession.layout = new int[2][];

                    for (int box = 0; box < gameSession.layout.length; ++box)
                    {
                        gameSession.layout[box] = new int[4];
                        sprites[0].collectBoxes(gameSession.layout[box], 4 + box);
                    }
                }
                else
                {
                    // Leaving drops the boxes and the description.
                    gameSession.layout = null;
                    gameSession.detailText = null;
                }

                break;

            case 13:

                if (enter)
                {
                    // Quest-complete popup uses panel action 28.
                    sprites[0].setActionIndex(28, false);
                }

                break;

            case 14:

                if (enter)
                {
                    // Enter opens the quest menu at row 0. Leaving unlocks the hero and resets its
                    // phase.
                    setMenu(menuQuest, 0);
                    sprites[0].setActionIndex(menuItemIndices[menuId][cursor], false);
                }
                else if (gameSession.hero != null)
                {
                    gameSession.hero.locked = false;
                    gameSession.hero.phase = 0;
                }

                break;

            case 15:

                if (enter)
                {
                    // Quest detail panel 27. The description is dropped on both enter and leave,
                    // so paint fetches it fresh.
                    sprites[0].setActionIndex(27, false);
                }

                gameSession.detailText = null;
                break;

            case 16:

                if (enter)
                {
                    // Bag screen: three boxes from panel boxes 4..6, used by paint as the list,
                    // the silver counter and the description.
                    listPage = 0;
                    resetScroll();
                    cursor = 0;
                    sprites[0].setActionIndex(22, false);
                    sprites[4].setActionIndex(6, false);
                    gameSession.layout = new int[3][];

                    for (int box = 0; box < gameSession.layout.length; ++box)
                    {
                        gameSession.layout[box] = new int[4];
                        sprites[0].collectBoxes(gameSession.layout[box], 4 + box);
                    }
                }
                else
                {
                    gameSession.shopText = null;
                    gameSession.layout = null;
                }

                break;

            case 17:

                if (enter)
                {
                    // Equipment screen starts on the hero row. Ten boxes from panel boxes 4..13
                    // hold, by their use in paint, the name, slot list, description, six stats and
                    // silver.
                    gameSession.equipMode = 27;
                    gameSession.subState = 0;
                    listPage = 0;
                    resetScroll();
                    cursor = 0;
                    sprites[0].setActionIndex(19, false);
                    sprites[4].setActionIndex(0, false);
                    gameSession.layout = new int[10][];

                    for (int box = 0; box < gameSession.layout.length; ++box)
                    {
                        gameSession.layout[box] = new int[4];
                        sprites[0].collectBoxes(gameSession.layout[box], 4 + box);
                    }

                    if (gameSession.hero != null)
                    {
                        // Copies the current choices into the committed arrays, so preview and
                        // committed start equal and the leave hook can restore them.
                        gameSession.hero.snapshot();
                        System.arraycopy(gameSession.hero.selected, 0, gameSession.hero.equipped, 0, gameSession.hero.selected.length);
                    }

                    if (gameSession.hero.partner != null)
                    {
                        gameSession.hero.partner.snapshot();
                        System.arraycopy(gameSession.hero.partner.partnerEquipped, 0, gameSession.hero.partner.partnerSnapshot, 0, gameSession.hero.partner.partnerEquipped.length);
                    }

                    System.gc();
                    // Opens uiSprites[23] for the item icons; the leave hook releases its images.
                    gameSession.openPage(23, true);
                }
                else
                {
                    if (gameSession.hero != null)
                    {
                        // Undoes an uncommitted preview on either page by restoring the committed
                        // array and recomputing the stats.
                        System.arraycopy(gameSession.hero.equipped, 0, gameSession.hero.selected, 0, gameSession.hero.equipped.length);
                        gameSession.hero.refresh(false);
                    }
                    if (gameSession.hero.partner != null)
                    {
                        System.arraycopy(gameSession.hero.partner.partnerSnapshot, 0, gameSession.hero.partner.partnerEquipped, 0, gameSession.hero.partner.partnerSnapshot.length);
                        gameSession.hero.partner.applyEquip();
                    }

                    // Drops the text, boxes and icon images held only by this screen.
                    gameSession.itemText = null;
                    gameSession.layout = null;
                    gameSession.uiSprites[23].releaseActionImages();
                }

                break;

            case 18:

                if (enter)
                {
                    // Shop screen on tab 0 with three boxes: list, silver and description.
                    gameSession.subState = 0;
                    gameSession.tabIndex = 0;
                    listPage = 0;
                    resetScroll();
                    cursor = 0;
                    sprites[0].setActionIndex(24, false);
                    sprites[4].setActionIndex(16, false);
                    gameSession.layout = new int[3][];

                    for (int box = 0; box < gameSession.layout.length; ++box)
                    {
                        gameSession.layout[box] = new int[4];
                        sprites[0].collectBoxes(gameSession.layout[box], 4 + box);
                    }

                    if (gameSession.hero != null)
                    {
                        // Buy mode lists every good whose goods[id][0] is above 1 under its kind
                        // goods[id][1], creating tab lists on demand.
                        if (gameSession.shopMode == 0)
                        {
                            for (int itemId = 0; itemId < gameSession.goods.length; ++itemId)
                            {
                                if (gameSession.goods[itemId][0] > 1)
                                {
                                    short kind = gameSession.goods[itemId][1];

                                    if (gameSession.itemLists[kind] == null)
                                    {
                                        gameSession.itemLists[kind] = new Vector();
                                    }

                                    gameSession.itemLists[kind].addElement(new Integer(itemId));
                                }
                            }
                        }
                        else if (gameSession.shopMode == 1)
                        {
                            if (gameSession.hero.slotLists != null && gameSession.hero.slotLists.length > 0)
                            {
                                for (int list = 0; list < gameSession.hero.slotLists.length; ++list)
                                {
                                    if (gameSession.itemLists[list] == null)
                                    {
                                        gameSession.itemLists[list] = new Vector();
                                    }

                                    if (gameSession.hero.slotLists[list] != null && gameSession.hero.slotLists[list].size() > 0)
                                    {
                                        for (int entry = 0; entry < gameSession.hero.slotLists[list].size(); ++entry)
                                        {
                                            gameSession.itemLists[list].addElement(gameSession.hero.slotLists[list].elementAt(entry));
                                        }
                                    }
                                }
                            }

                            if (gameSession.hero.partner != null && gameSession.hero.partner.partnerLists != null && gameSession.hero.partner.partnerLists.length > 0)
                            {
                                for (int list = 0; list < gameSession.hero.partner.partnerLists.length; ++list)
                                {
                                    if (gameSession.itemLists[3] == null)
                                    {
                                        gameSession.itemLists[3] = new Vector();
                                    }

                                    if (gameSession.hero.partner.partnerLists[list] != null && gameSession.hero.partner.partnerLists[list].size() > 0)
                                    {
                                        for (int entry = 0; entry < gameSession.hero.partner.partnerLists[list].size(); ++entry)
                                        {
                                            gameSession.itemLists[3].addElement(gameSession.hero.partner.partnerLists[list].elementAt(entry));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    System.gc();
                    gameSession.openPage(23, true);
                }
                else
                {
                    gameSession.itemText = null;
                    gameSession.layout = null;
                    gameSession.uiSprites[23].releaseActionImages();

                    // The lists are emptied and set to null on leave, so the next entry rebuilds
                    // them without duplicates.
                    for (int list = 0; list < gameSession.itemLists.length; ++list)
                    {
                        if (gameSession.itemLists[list] != null)
                        {
                            gameSession.itemLists[list].removeAllElements();
                            gameSession.itemLists[list].trimToSize();
                            gameSession.itemLists[list] = null;
                        }
                    }
                }

                break;

            case 19:

                if (enter)
                {
                    // Trade menu: panel 14, trade rows at cursor 0.
                    sprites[0].setActionIndex(14, false);
                    setMenu(menuTrade, 0);
                }

                break;

            case 20:

                if (enter)
                {
                    // Message screen takes its text area from panel box 4; resetScroll sets 1, so
                    // state 20 does not close on the first frame.
                    sprites[0].setActionIndex(17, false);
                    sprites[0].collectBoxes(viewBounds, 4);
                    resetScroll();
                }
                else
                {
                    messageText = null;
                }

                break;

            case 21:

                if (enter)
                {
                    // The pause screen is the tip box. Its leave hook also ends the suspension.
                    showTip("暂停中", "右软键返回");
                }
                else
                {
                    hideTip();
                    suspended = false;
                }

                break;

            case 22:

                if (enter)
                {
                    sprites[0].setActionIndex(18, false);
                    // Save list: boxes 4 and 5 of panel 18 are the two slot buttons, and the slot
                    // names are loaded.
                    buttonRects = new int[2][];

                    for (int box = 0; box < buttonRects.length; ++box)
                    {
                        buttonRects[box] = new int[4];
                        sprites[0].collectBoxes(buttonRects[box], 4 + box);
                    }

                    cursor = 0;
                    GameUtil.loadSavedParts();
                }
                else
                {
                    buttonRects = null;
                }

                break;

            case 26:

                if (enter)
                {
                    // Promotion pages: menu images are loaded on entry and released on leave, and
                    // the cursor restarts at page 0 both ways.
                    sprites[0].setActionIndex(0, false);
                    GameUtil.loadMenuImages();
                    pageTexts = new String[] {"古老的诅咒开启，始皇帝再临，您-中国劳拉-如何化解。免费下载(不含通信费)", "1000万用户的最佳3D卡丁车游戏，绝对不容错过！免费下载(不含通信费)", "卡丁车强力续作！神秘钟声+魔力拼图，更多精彩不容错过！免费下载(不含通信费)"};
                }
                else
                {
                    GameUtil.releaseMenuImages();
                }

                cursor = 0;
                break;

            case 27:
                break;

            case 28:
                // Cleared on both enter and leave so paint builds the revive text again.
                pageTexts = null;
                break;

            default:
                break;
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Only the bitmask is stored here; the game thread reads it on the next update.
        pressedKey = GameUtil.keyCodeToBitmask(keyCode);

        // These four masks feed upPressed and downPressed, so they are kept in heldKey for repeat
        // while down.
        if (pressedKey == 16384 || pressedKey == 65536 || pressedKey == 4 || pressedKey == 8)
        {
            heldKey = pressedKey;
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Any release clears the pressed key, but heldKey is cleared only when one of the four
        // vertical masks is released.
        pressedKey = -1;
        int releasedKey;

        if ((releasedKey = GameUtil.keyCodeToBitmask(keyCode)) == 16384 || releasedKey == 65536 || releasedKey == 4 || releasedKey == 8)
        {
            heldKey = -1;
        }
    }

    /**
     * Consumes the current press: pressedKey stays -1 until the next keyPressed, so holding a key
     * acts once. heldKey is kept, and held up or down still repeats.
     */
    public static final void clearKeyState()
    {
        pressedKey = -1;
        clearKeyFlags();
    }

    /**
     * Also drops heldKey, so held vertical keys stop repeating until pressed again.
     */
    public static final void resetInput()
    {
        clearKeyState();
        heldKey = -1;
    }

    public final void run()
    {
        // Each pass: timing, one logic step, a synchronous paint, then a wait for the rest of
        // frameDelay. Exceptions are printed and the loop goes on.
        while (!stopRequested)
        {
            try
            {
                // Previous frame length: end of the last wait minus start of the last frame. On
                // the first pass both are 0, giving 0.
                frameDeltaMillis = lastFrameTime - currentTime;
                currentTime = System.currentTimeMillis();
                secondAccumulator -= frameDeltaMillis;

                // Passing a second boundary adds 1000 back and restarts fpsCounter. At 70 ms per
                // frame the 15th subtraction reaches -50 and the counter restarts with 950 left.
                if (secondAccumulator < 0L)
                {
                    secondAccumulator += 1000L;

                    // A very long frame can leave it negative even after adding 1000; it is then
                    // reset to a full second.
                    if (secondAccumulator < 0L)
                    {
                        secondAccumulator = 1000L;
                    }

                    fpsCounter = 0;
                }
                else
                {
                    ++fpsCounter;
                }

                updateGame();
                flushFrame();
                lastFrameTime = System.currentTimeMillis();

                synchronized (this)
                {
                    // Waits only for the unused part of the frame, for example 30 ms of work
                    // leaves a 40 ms wait. The monitor is held because wait requires it.
                    if (lastFrameTime - currentTime < frameDelay)
                    {
                        this.wait(frameDelay - (lastFrameTime - currentTime));
                    }
                }

                lastFrameTime = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        stop();
    }

    /**
     * serviceRepaints blocks until paint has run, so drawing finishes inside this frame's timing.
     */
    public final void flushFrame()
    {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // While loading runs under startAnimation only the busy animation is drawn, since session
        // data may be half released.
        if (blankScreen)
        {
            drawBlank(g);
            return;
        }

        g.setFont(GameUtil.smallFont);
        g.setColor(0);
        g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
        // Every frame starts from a black, fully clipped screen.
        g.fillRect(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);

        switch (state)
        {
            case 0:
                introScreen.paint(g);
                break;

            case 1:
                GameUtil.fillRectColor(g, 0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight, 0);
                GameUtil.drawShadowText("加载中,请稍候", GameUtil.maxScreenWidth / 2, GameUtil.maxScreenHeight / 3, 16776977, 11180288, g, Graphics.TOP | Graphics.HCENTER);
                g.setColor(14998532);
                g.drawRoundRect((GameUtil.maxScreenWidth - 101) / 2, GameUtil.maxScreenHeight - 15, 101, 6, 4, 4);

                // The bar has up to 33 segments, 3 pixels apart, inside a 101 pixel frame:
                // loadStep 5 draws 5 * 33 / 15 = 11, and step 15 draws all 33. Colour shifts with
                // the segment index.
                for (int segment = 0; segment < loadStep * 33 / 15; ++segment)
                {
                    g.setColor(250 - segment * 7, 150 + segment * 3, segment * 3);
                    g.fillRect((GameUtil.maxScreenWidth - 101) / 2 + 3 * segment + 2, GameUtil.maxScreenHeight - 15 + 2, 2, 3);
                }

                break;

            case 2:
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                GameUtil.drawAlignedText(g, "打开音乐？", GameUtil.maxScreenWidth / 2, GameUtil.maxScreenHeight / 3, 16777215, Graphics.BOTTOM | Graphics.HCENTER);

                // Shows the triggerIndex chosen in state 2.
                if (triggerPressed)
                {
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    GameUtil.drawAlignedText(g, "TriggerIndex:" + triggerIndex, GameUtil.maxScreenWidth / 2, GameUtil.maxScreenHeight / 2, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
                }

                break;

            case 4:
                sprites[1].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);

                // Left arrow unless on the first entry, right arrow (mirrored) unless on the last,
                // both at mid height of viewBounds and animated by frameCounter.
                if (cursor != 0)
                {
                    sprites[3].setPosition(viewBounds[0], viewBounds[1] + viewBounds[3] / 2);
                    sprites[3].changeAction(7);
                    sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                    sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                }

                if (cursor != menuItemIndices[menuId].length - 1)
                {
                    sprites[3].setPosition(viewBounds[0] + viewBounds[2], viewBounds[1] + viewBounds[3] / 2);
                    sprites[3].changeAction(7);
                    sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                    sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, true);
                }

                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                g.setColor(16777215);
                // Caption of the highlighted entry, centred in viewBounds after shifting its
                // centre-based offsets to screen coordinates.
                g.drawString(mainMenuLabels[cursor], viewBounds[0] + viewBounds[2] / 2 + GameUtil.screenWidth / 2, viewBounds[1] + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;

            case 5:
            case 6:
            case 13:
            case 14:
            case 19:
            case 21:

                // A pause over a non-game screen shows a black background. Over states 5, 6, 14
                // and 19 the game stays visible behind the pause tip.
                if (suspended && savedState != 14 && savedState != 5 && savedState != 6 && savedState != 19)
                {
                    g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
                    break;
                }

                if (gameSession != null)
                {
                    // The scene is layered: world, overlay, HUD, then the timed alert, the
                    // blocking alert and the toast.
                    gameSession.paintWorld(g);
                    gameSession.paintOverlay(g);
                    gameSession.paintHud(g);
                    updateAlert(g);
                    drawBlockingAlert(g);
                    drawDialog(g);
                }

                // States 5 and 19 draw the menu panel over the scene at the end; state 13 draws
                // the completion popup, 14 its panel, and 6 and 21 nothing more.
                if (state != 5 && state != 19)
                {
                    if (state == 13)
                    {
                        sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);

                        // The text is drawn only when collectBoxes returns 1 for box 4, which also
                        // fills gameSession.rect with the text area.
                        if (sprites[0].collectBoxes(gameSession.rect, 4) == 1)
                        {
                            g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);

                            if (gameSession != null)
                            {
                                String entryName = gameSession.entryNames[gameSession.currentEntry];
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append("<").append(entryName).append(">").append("完成");
                                g.setColor(16777215);
                                drawTypewriterText(g, textBuffer.toString(), gameSession.rect[3] / GameUtil.charWidth, gameSession.rect[2] / GameUtil.defaultCharWidth, gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.maxScreenWidth / 2, gameSession.rect[1] + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                                textBuffer.delete(0, textBuffer.length());
                                // Reward numbers come from columns 0 and 1 of the current entry's
                                // record in table 9.
                                int rewardSilver = ScriptManager.table.getRecord(9, gameSession.currentEntry).getInt(0);
                                int rewardExp = ScriptManager.table.getRecord(9, gameSession.currentEntry).getInt(1);
                                textBuffer.append("获得：银两 ").append(rewardSilver).append(" 两").append(", 经验 ").append(rewardExp);
                                drawTypewriterText(g, textBuffer.toString(), gameSession.rect[3] / GameUtil.charWidth, gameSession.rect[2] / GameUtil.defaultCharWidth, gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.maxScreenWidth / 2, gameSession.rect[1] + 2 * GameUtil.charWidth + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                            }

                            g.setColor(16776960);
                            g.drawString("5键关闭", gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.maxScreenWidth / 2, gameSession.rect[1] + gameSession.rect[3] + GameUtil.maxScreenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        }

                        break;
                    }

                    if (state == 14)
                    {
                        sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                    }

                    break;
                }

                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                break;

            case 7:
            case 9:
            {
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                // Text band one character in from each side, as many whole lines as fit minus 4,
                // with two lines kept free below: charWidth 16 on a 208 pixel screen gives 9
                // lines, 144 pixels.
                int left = GameUtil.charWidth;
                int width = GameUtil.maxScreenWidth - 2 * left;
                int height = (GameUtil.maxScreenHeight / GameUtil.charWidth - 4) * GameUtil.charWidth;
                int bottom = 2 * GameUtil.charWidth;

                // On the first frame of the page the offset is set to the band height, so the
                // first lines are visible at once instead of scrolling in.
                if (stateTicks == 1)
                {
                    scrollOffset = (short)height;
                }

                drawScrollText(g, pageTexts, left, width, height, bottom);
                break;
            }

            case 8:
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                break;

            case 11:
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                break;

            case 12:
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);

                // The list is hidden while the page-turn animation (26) plays.
                if (gameSession != null && sprites[0].getActionIndex() != 26)
                {
                    gameSession.rect = gameSession.layout[0];

                    // Arrows show that earlier or later pages exist.
                    if (listPage != 0)
                    {
                        sprites[3].setPosition(gameSession.rect[0], gameSession.rect[1] + gameSession.rect[3] / 2);
                        sprites[3].changeAction(4);
                        sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                        sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                    }

                    int entryCount = gameSession.entries.length;

                    if (listPage != entryCount / 5 + (entryCount % 5 == 0 ? 0 : 1) - 1)
                    {
                        sprites[3].setPosition(gameSession.rect[0] + gameSession.rect[2], gameSession.rect[1] + gameSession.rect[3] / 2);
                        sprites[3].changeAction(5);
                        sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                        sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                    }

                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    // Each of 5 rows gets a fifth of the box height, and the text is centred
                    // vertically inside its row.
                    int rowY = gameSession.rect[1] + GameUtil.screenHeight / 2 + (gameSession.rect[3] / 5 - GameUtil.charWidth) / 2;
                    int centerX = gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.screenWidth / 2;

                    for (int row = 0; row < 5; ++row)
                    {
                        int index = listPage * 5 + row;

                        if (index < gameSession.entries.length)
                        {
                            // Entries that canAccept allows are white, the others grey.
                            g.setColor(gameSession.canAccept(index) ? 16777215 : 8421247);
                            String entryName = gameSession.entryNames[listPage * 5 + row];
                            g.drawString(entryName, centerX, rowY + row * (gameSession.rect[3] / 5), Graphics.TOP | Graphics.HCENTER);

                            // Flagged entries get a mark image right-aligned at the box edge.
                            if (gameSession.entryFlags[index] == 1)
                            {
                                String flaggedName = gameSession.entryNames[listPage * 5 + row];
                                g.drawString(flaggedName, centerX, rowY + row * (gameSession.rect[3] / 5), Graphics.TOP | Graphics.HCENTER);

                                if (GameUtil.gameImages[6] != null)
                                {
                                    Image mark = GameUtil.gameImages[6];
                                    g.drawImage(mark, centerX + gameSession.rect[2] / 2, rowY + row * (gameSession.rect[3] / 5) - (GameUtil.gameImages[6].getHeight() - GameUtil.charWidth) / 2, Graphics.TOP | Graphics.RIGHT);
                                }
                            }
                        }
                    }

                    // Short descriptions are centred in the box; longer ones scroll upward by one
                    // pixel per frame through drawScrollLines.
                    if (gameSession.detailText != null)
                    {
                        gameSession.rect = gameSession.layout[1];
                        int textX = gameSession.rect[0] + GameUtil.screenWidth / 2 + gameSession.rect[2] / 2;
                        int textY = gameSession.rect[1] + GameUtil.screenHeight / 2;
                        int boxWidth = gameSession.rect[2];
                        int boxHeight = gameSession.rect[3];
                        int charsPerLine = boxWidth / GameUtil.defaultCharWidth;
                        int maxLines = boxHeight / GameUtil.charWidth;
                        int bottomMargin = GameUtil.screenHeight - (textY + boxHeight);
                        g.setColor(16777215);
                        g.setClip(0, textY, GameUtil.screenWidth, boxHeight);
                        // Line count is the length divided by characters per line, rounded up: 25
                        // characters at 10 per line give 3.
                        int lineCount = gameSession.detailText.length() % charsPerLine == 0 ? gameSession.detailText.length() / charsPerLine : gameSession.detailText.length() / charsPerLine + 1;

                        if (lineCount <= maxLines)
                        {
                            // Centring offset: 4 lines of room, 2 used and charWidth 12 give (48 -
                            // 24) / 2 = 12 pixels.
                            drawTypewriterText(g, gameSession.detailText, maxLines, charsPerLine, textX, textY + (maxLines * GameUtil.charWidth - lineCount * GameUtil.charWidth) / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                            break;
                        }

                        drawScrollLines(g, new String[] {gameSession.detailText}, textX, boxWidth, boxHeight, bottomMargin);
                    }
                }

                break;

            case 15:
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);

                if (sprites[0].collectBoxes(gameSession.rect, 4) == 1)
                {
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    g.setColor(16777215);

                    // A negative selectedEntry means no quest is selected, and the no-quest text
                    // is drawn.
                    if (gameSession.selectedEntry >= 0)
                    {
                        String entryName = gameSession.entryNames[gameSession.selectedEntry];

                        if (gameSession.detailText == null)
                        {
                            gameSession.detailText = gameSession.getDescription(gameSession.selectedEntry);
                        }

                        int top = gameSession.rect[1] + GameUtil.maxScreenHeight / 2;
                        g.drawString(entryName, gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.maxScreenWidth / 2, gameSession.rect[1] + GameUtil.maxScreenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        int charsPerLine = gameSession.rect[2] / GameUtil.defaultCharWidth;
                        int lineCount = gameSession.detailText.length() % charsPerLine == 0 ? gameSession.detailText.length() / charsPerLine : gameSession.detailText.length() / charsPerLine + 1;
                        int centerX = gameSession.rect[0] + GameUtil.maxScreenWidth / 2 + gameSession.rect[2] / 2;
                        drawTypewriterText(g, gameSession.detailText, lineCount, charsPerLine, centerX, top + 1 * GameUtil.charWidth, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                        // The session's label is placed just below the last description line.
                        gameSession.drawLabel(g, centerX, top + (1 + lineCount) * GameUtil.charWidth, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }

                    g.drawString("无任务", gameSession.rect[0] + gameSession.rect[2] / 2 + GameUtil.maxScreenWidth / 2, gameSession.rect[1] + GameUtil.maxScreenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case 16:
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);

                // Hidden while the bag's page-turn animation (23) plays.
                if (gameSession != null && sprites[0].getActionIndex() != 23)
                {
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    gameSession.rect = gameSession.layout[1];
                    int silverX = gameSession.rect[0] + GameUtil.screenWidth / 2;
                    int silverY = gameSession.rect[1] + GameUtil.screenHeight / 2 + (gameSession.rect[3] - 9) / 2;
                    g.setColor(16776960);
                    // Silver in box 1, drawn with image 0 as a digit strip.
                    GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.hero.silver, silverX, silverY, 7, 9, 0);
                    gameSession.rect = gameSession.layout[0];
                    g.setColor(16777215);
                    int rowY = gameSession.rect[1] + GameUtil.screenHeight / 2 + (gameSession.rect[3] / 5 - GameUtil.charWidth) / 2;

                    for (int slot = 0; slot < 10; ++slot)
                    {
                        int index = listPage * 10 + slot;

                        if (index < gameSession.hero.bag.size())
                        {
                            short[] goods = (short[])gameSession.hero.bag.elementAt(index);
                            String label = gameSession.goodsNames[goods[0]] + "x" + goods[1];
                            // Slots 0..4 form the left column at a quarter of the width, slots
                            // 5..9 the right column near three quarters, each at row slot % 5.
                            int columnX = slot / 5 == 0 ? GameUtil.viewWidth / 4 : GameUtil.viewWidth * 3 / 4 - GameUtil.defaultCharWidth / 2;
                            int row = slot % 5;
                            g.drawString(label, columnX, rowY + row * (gameSession.rect[3] / 5), Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (listPage != 0)
                    {
                        sprites[3].setPosition(gameSession.rect[0], gameSession.rect[1] + gameSession.rect[3] / 2);
                        sprites[3].changeAction(4);
                        sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                        sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                    }

                    // The right arrow shows only when goods remain beyond this page.
                    if (gameSession.hero.bag.size() > 10 * (listPage + 1))
                    {
                        sprites[3].setPosition(gameSession.rect[0] + gameSession.rect[2], gameSession.rect[1] + gameSession.rect[3] / 2);
                        sprites[3].changeAction(5);
                        sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                        sprites[3].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                    }

                    if (gameSession.shopText != null)
                    {
                        gameSession.rect = gameSession.layout[2];
                        int iconX = gameSession.rect[0] + GameUtil.screenWidth / 2;
                        // The icon takes the left 30 pixels of the box; the text is centred in the
                        // rest.
                        int textX = iconX + 30 + (gameSession.rect[2] - 30) / 2;
                        int textY = gameSession.rect[1] + GameUtil.screenHeight / 2;
                        int boxWidth = gameSession.rect[2] - 30;
                        int boxHeight = gameSession.rect[3];
                        gameSession.uiSprites[54].setPosition(iconX + 10, textY + 10);
                        gameSession.uiSprites[54].advanceFrame(true);
                        gameSession.uiSprites[54].paint(g);
                        int charsPerLine = boxWidth / GameUtil.defaultCharWidth;
                        int maxLines = boxHeight / GameUtil.charWidth;
                        int bottomMargin = GameUtil.screenHeight - (textY + boxHeight);
                        g.setColor(16777215);
                        g.setClip(0, textY, GameUtil.screenWidth, boxHeight);
                        int lineCount = gameSession.shopText.length() % charsPerLine == 0 ? gameSession.shopText.length() / charsPerLine : gameSession.shopText.length() / charsPerLine + 1;

                        if (lineCount <= maxLines)
                        {
                            drawTypewriterText(g, gameSession.shopText, maxLines, charsPerLine, textX, textY + (maxLines * GameUtil.charWidth - lineCount * GameUtil.charWidth) / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                            break;
                        }

                        drawScrollLines(g, new String[] {gameSession.shopText}, textX, boxWidth, boxHeight, bottomMargin);
                    }
                }

                break;

            case 17:
            {
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                g.setColor(16777215);
                // The name depends on which character is shown; the six stats follow, and the
                // partner has no sixth stat, so 0 is drawn there.
                g.drawString(gameSession.equipMode == 27 ? "林冲" : "鲁智深", gameSession.layout[0][0] + gameSession.layout[0][2] / 2 + GameUtil.screenWidth / 2, gameSession.layout[0][1] + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.power : gameSession.hero.partner.power, gameSession.layout[3][0] + GameUtil.screenWidth / 2, gameSession.layout[3][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.defense : gameSession.hero.partner.defense, gameSession.layout[4][0] + GameUtil.screenWidth / 2, gameSession.layout[4][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.agility : gameSession.hero.partner.agility, gameSession.layout[5][0] + GameUtil.screenWidth / 2, gameSession.layout[5][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.stamina : gameSession.hero.partner.stamina, gameSession.layout[6][0] + GameUtil.screenWidth / 2, gameSession.layout[6][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.reach : gameSession.hero.partner.reach, gameSession.layout[7][0] + GameUtil.screenWidth / 2, gameSession.layout[7][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.equipMode == 27 ? gameSession.hero.luck : 0, gameSession.layout[8][0] + GameUtil.screenWidth / 2, gameSession.layout[8][1] + GameUtil.screenHeight / 2, 7, 9, 0);

                if (gameSession.equipMode == 27)
                {
                    for (int slot = 0; slot < gameSession.hero.slots.length; ++slot)
                    {
                        // Slot 3 always has choices (tai chi skills); item slots are drawn only
                        // with a non-empty list. Each slot uses a quarter of box 1.
                        if (gameSession.hero.slots[slot] != -1 && (slot >= 3 || gameSession.hero.slotLists[slot] != null && gameSession.hero.slotLists[slot].size() != 0))
                        {
                            int itemId = 0;
                            String name;

                            if (slot == 3)
                            {
                                name = gameSession.hero.taiChiNames[gameSession.hero.slots[slot]];
                                // The highlight colour marks the committed choice: selectedTaiChi
                                // for slot 3 and equipped[slot] for the others.
                                g.setColor(gameSession.hero.slots[slot] == gameSession.hero.selectedTaiChi ? 16711680 : 16777215);
                            }
                            else
                            {
                                itemId = ((Integer)gameSession.hero.slotLists[slot].elementAt(gameSession.hero.slots[slot])).intValue();
                                name = gameSession.itemNames[itemId];
                                g.setColor(itemId == gameSession.hero.equipped[slot] ? 16711680 : 16777215);
                            }

                            g.drawString(name, gameSession.layout[1][0] + gameSession.layout[1][2] / 2 + GameUtil.screenWidth / 2, gameSession.layout[1][1] + slot * (gameSession.layout[1][3] / 4) + 3 + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

                            // Icon action is the item kind times 5 plus its icon frame. The clip
                            // is reset because the icon paint may change it.
                            if (slot < 3)
                            {
                                gameSession.uiSprites[23].changeAction(gameSession.goods[itemId][1] * 5 + gameSession.getIconFrame(itemId));
                                gameSession.uiSprites[23].setPosition(GameUtil.screenWidth / 2, gameSession.layout[1][1] + slot * (gameSession.layout[1][3] / 4) + gameSession.layout[1][3] / 4 / 2 + GameUtil.screenHeight / 2);
                                gameSession.uiSprites[23].setFrame(frameCounter % gameSession.uiSprites[23].getFrameCount());
                                gameSession.uiSprites[23].paint(g);
                                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                            }
                        }
                    }
                }
                else if (gameSession.equipMode == 28)
                {
                    // Partner slots follow the same layout; red marks the item committed in
                    // partnerSnapshot.
                    for (int slot = 0; slot < gameSession.hero.partner.partnerSlots.length; ++slot)
                    {
                        if (gameSession.hero.partner.partnerSlots[slot] != -1 && gameSession.hero.partner.partnerLists[slot] != null && gameSession.hero.partner.partnerLists[slot].size() != 0)
                        {
                            int itemId = ((Integer)gameSession.hero.partner.partnerLists[slot].elementAt(gameSession.hero.partner.partnerSlots[slot])).intValue();
                            g.setColor(itemId == gameSession.hero.partner.partnerSnapshot[slot] ? 16711680 : 16777215);
                            g.drawString(gameSession.itemNames[itemId], gameSession.layout[1][0] + gameSession.layout[1][2] / 2 + GameUtil.screenWidth / 2, gameSession.layout[1][1] + slot * (gameSession.layout[1][3] / 4) + 3 + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            gameSession.uiSprites[23].changeAction(gameSession.goods[itemId][1] * 5 + gameSession.getIconFrame(itemId));
                            gameSession.uiSprites[23].setPosition(GameUtil.screenWidth / 2, gameSession.layout[1][1] + slot * (gameSession.layout[1][3] / 4) + gameSession.layout[1][3] / 4 / 2 + GameUtil.screenHeight / 2);
                            gameSession.uiSprites[23].setFrame(frameCounter % gameSession.uiSprites[23].getFrameCount());
                            gameSession.uiSprites[23].paint(g);
                            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        }
                    }
                }

                int textX = gameSession.layout[2][0] + GameUtil.screenWidth / 2 + gameSession.layout[2][2] / 2;
                int textY = gameSession.layout[2][1] + GameUtil.screenHeight / 2;
                int boxWidth = gameSession.layout[2][2];
                int boxHeight = gameSession.layout[2][3];
                int charsPerLine = boxWidth / GameUtil.defaultCharWidth;
                int maxLines = boxHeight / GameUtil.charWidth;
                int bottomMargin = GameUtil.screenHeight - (textY + boxHeight);
                String text = null;

                // During the guide the hint replaces the description, and the guide icon is drawn
                // with it.
                if (purchaseStep > 0)
                {
                    if (hintText != null)
                    {
                        text = hintText;
                        gameSession.uiSprites[53].setPosition(GameUtil.maxScreenWidth - 20, textY + 20);
                        gameSession.uiSprites[53].setFrame(frameCounter % gameSession.uiSprites[53].getFrameCount());
                        gameSession.uiSprites[53].paint(g);
                    }
                }
                else
                {
                    text = gameSession.itemText;
                }

                g.setColor(16777215);
                g.setClip(0, textY, GameUtil.screenWidth, boxHeight);

                if (text != null)
                {
                    int lineCount = text.length() % charsPerLine == 0 ? text.length() / charsPerLine : text.length() / charsPerLine + 1;

                    if (lineCount <= maxLines)
                    {
                        drawTypewriterText(g, text, maxLines, charsPerLine, textX, textY + (maxLines * GameUtil.charWidth - lineCount * GameUtil.charWidth) / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                    }
                    else
                    {
                        drawScrollLines(g, new String[] {text}, textX, boxWidth, boxHeight, bottomMargin);
                    }
                }

                GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.hero.silver, gameSession.layout[9][0] + GameUtil.screenWidth / 2, gameSession.layout[9][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                drawDialog(g);
                // The second panel is drawn again last so it stays on top of text and toasts.
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                break;
            }

            case 18:
            {
                sprites[0].changeAction(24);
                sprites[4].changeAction(16);
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                sprites[4].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                // Tab marker over the active tab, 24 pixels per tab, bobbing one pixel on
                // alternate frames while the tab column has focus.
                sprites[3].setPosition(gameSession.tabIndex * 24 + 14, 50 + (gameSession.subState == 0 ? frameCounter % 2 : 0));
                sprites[3].changeAction(6);
                sprites[3].paint(g);

                if (gameSession.hero != null)
                {
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                    if (gameSession.subState == 1)
                    {
                        // Pulsing highlight behind the selected row.
                        int blink = frameCounter / 3;

                        // blink % 3 also moves the bar up and changes its height, so it pulses as
                        // well as changing colour.
                        if (blink % 3 == 1)
                        {
                            g.setColor(2039583);
                        }
                        else if (blink % 3 == 2)
                        {
                            g.setColor(9144970);
                        }
                        else
                        {
                            g.setColor(0);
                        }

                        g.fillRect(gameSession.layout[0][0] + GameUtil.screenWidth / 2 + 24 + 5, gameSession.layout[0][1] + cursor * (gameSession.layout[0][3] / 5) + GameUtil.screenHeight / 2 + 4 + 2 - blink % 3, GameUtil.screenWidth - 2 * (gameSession.layout[0][0] + GameUtil.screenWidth / 2) - 24 - 6, gameSession.layout[0][3] / 5 - 10 - 2 * (2 - blink % 3));
                    }

                    for (int row = 0; row < 5; ++row)
                    {
                        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                        if (gameSession.itemLists[gameSession.tabIndex] != null)
                        {
                            int index = listPage * 5 + row;

                            if (index < gameSession.itemLists[gameSession.tabIndex].size())
                            {
                                int itemId = ((Integer)gameSession.itemLists[gameSession.tabIndex].elementAt(index)).intValue();
                                short kind = gameSession.goods[itemId][1];
                                String name = gameSession.itemNames[itemId];
                                int iconFrame = gameSession.getIconFrame(itemId);
                                short price = gameSession.goods[itemId][2];

                                // Buy mode greys goods for which hasItem is false for hero and
                                // partner; sell mode shows the sell price and reddens goods that
                                // cannot be sold, by the same rule as the sell branch of
                                // updateGame.
                                if (gameSession.shopMode == 0)
                                {
                                    g.setColor(!gameSession.hero.hasItem(itemId) && (gameSession.hero.partner == null || !gameSession.hero.partner.hasItem(itemId)) ? 6447457 : 16777215);
                                }
                                else if (gameSession.shopMode == 1)
                                {
                                    price = gameSession.goods[itemId][3];
                                    boolean sellable;

                                    if (kind == 3)
                                    {
                                        sellable = !(gameSession.hero.partner != null && gameSession.hero.partner.partnerEquipped[0] == itemId);
                                    }
                                    else
                                    {
                                        sellable = gameSession.hero.selected[gameSession.tabIndex] != itemId;
                                    }

                                    g.setColor(sellable ? 16777215 : 16711680);
                                }

                                // Name starts right of the 24 pixel icon column; price is drawn
                                // just outside the right edge of the box.
                                g.drawString(name, gameSession.layout[0][0] + GameUtil.screenWidth / 2 + 30, gameSession.layout[0][1] + row * (gameSession.layout[0][3] / 5) + 3 + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(price), gameSession.layout[0][0] + gameSession.layout[0][2] + GameUtil.screenWidth / 2 + 8, gameSession.layout[0][1] + row * (gameSession.layout[0][3] / 5) + 3 + GameUtil.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                                gameSession.uiSprites[23].changeAction(kind * 5 + iconFrame);
                                gameSession.uiSprites[23].setPosition(gameSession.layout[0][0] + GameUtil.screenWidth / 2 + 12, gameSession.layout[0][1] + row * (gameSession.layout[0][3] / 5) + gameSession.layout[0][3] / 5 / 2 + GameUtil.screenHeight / 2);
                                gameSession.uiSprites[23].setFrame(frameCounter % gameSession.uiSprites[23].getFrameCount());
                                gameSession.uiSprites[23].paint(g);
                            }
                        }
                    }

                    if (gameSession.itemText != null)
                    {
                        int textX = gameSession.layout[2][0] + GameUtil.screenWidth / 2 + gameSession.layout[2][2] / 2;
                        int textY = gameSession.layout[2][1] + GameUtil.screenHeight / 2;
                        int boxWidth = gameSession.layout[2][2];
                        int boxHeight = gameSession.layout[2][3];
                        int charsPerLine = boxWidth / GameUtil.defaultCharWidth;
                        int maxLines = boxHeight / GameUtil.charWidth;
                        int bottomMargin = GameUtil.screenHeight - (textY + boxHeight);
                        g.setColor(16777215);
                        g.setClip(0, textY, GameUtil.screenWidth, boxHeight);
                        int lineCount = gameSession.itemText.length() % charsPerLine == 0 ? gameSession.itemText.length() / charsPerLine : gameSession.itemText.length() / charsPerLine + 1;

                        if (lineCount <= maxLines)
                        {
                            drawTypewriterText(g, gameSession.itemText, maxLines, charsPerLine, textX, textY + (maxLines * GameUtil.charWidth - lineCount * GameUtil.charWidth) / 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                        }
                        else
                        {
                            drawScrollLines(g, new String[] {gameSession.itemText}, textX, boxWidth, boxHeight, bottomMargin);
                        }
                    }

                    GameUtil.drawNumber(g, GameUtil.getGameImage(0), gameSession.hero.silver, gameSession.layout[1][0] + GameUtil.screenWidth / 2, gameSession.layout[1][1] + GameUtil.screenHeight / 2, 7, 9, 0);
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                    // The guide hint sits at the top right with its key icon.
                    if (purchaseStep > 0 && hintText != null)
                    {
                        g.setColor(16777215);
                        g.drawString(hintText, GameUtil.maxScreenWidth - 20, 60, Graphics.TOP | Graphics.RIGHT);
                        gameSession.uiSprites[53].setPosition(GameUtil.maxScreenWidth - 10, 60);
                        gameSession.uiSprites[53].setFrame(frameCounter % gameSession.uiSprites[53].getFrameCount());
                        gameSession.uiSprites[53].paint(g);
                    }

                    drawDialog(g);
                }

                break;
            }

            case 20:
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);

                if (messageText != null)
                {
                    g.setColor(16777215);
                    int textX = viewBounds[0] + GameUtil.screenWidth / 2 + viewBounds[2] / 2;
                    int textY = viewBounds[1] + GameUtil.screenHeight / 2;
                    int boxWidth = viewBounds[2];
                    int boxHeight = viewBounds[3];
                    int bottomMargin = GameUtil.screenHeight - (textY + boxHeight);
                    g.setClip(0, textY, GameUtil.screenWidth, boxHeight);
                    drawScrollLines(g, new String[] {messageText}, textX, boxWidth, boxHeight, bottomMargin);
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                    // The skip hint appears once the text has scrolled past the box height, the
                    // same condition under which key 1024 closes the screen.
                    if (scrollOffset > boxHeight)
                    {
                        g.setColor(16776960);
                        g.drawString("0键跳过", textX, textY + boxHeight + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                break;

            case 22:
                sprites[0].paintAt(g, -GameUtil.screenWidth / 2, -GameUtil.screenHeight / 2, false);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                for (int slot = 0; slot < GameUtil.savedParts.length; ++slot)
                {
                    int labelX = buttonRects[slot][0] + buttonRects[slot][2] / 2 + GameUtil.screenWidth / 2;
                    int labelY = buttonRects[slot][1] + GameUtil.screenHeight / 2;
                    // The highlighted slot is white; an empty slot ("0") shows a placeholder
                    // instead of its name.
                    g.setColor(cursor == slot ? 16777215 : 9144970);
                    g.drawString("0".equals(GameUtil.savedParts[slot]) ? "无" : GameUtil.savedParts[slot], labelX, labelY, Graphics.TOP | Graphics.HCENTER);
                }

                drawDialog(g);
                break;

            case 25:

                if (ShopScreen.instance != null)
                {
                    ShopScreen.instance.paint(g);
                }

                break;

            case 26:
            {
                sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                g.setColor(16777215);
                // Page counter, page image, its text under the image and both arrows; the page
                // text may use up to 20 lines.
                g.drawString((cursor + 1) + "/" + pageTexts.length, GameUtil.maxScreenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(GameUtil.menuImages[cursor], GameUtil.maxScreenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
                int textY = 30 + (GameUtil.menuImages[cursor].getHeight() + 5);
                drawTypewriterText(g, pageTexts[cursor], 20, (GameUtil.maxScreenWidth - 2 * GameUtil.defaultCharWidth) / GameUtil.defaultCharWidth, GameUtil.maxScreenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, false);
                sprites[3].setPosition(12, GameUtil.maxScreenHeight / 2);
                sprites[3].changeAction(4);
                sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                sprites[3].paint(g);
                sprites[3].setPosition(GameUtil.maxScreenWidth - 4 - 8, GameUtil.maxScreenHeight / 2);
                sprites[3].changeAction(5);
                sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                sprites[3].paint(g);
                break;
            }

            case 27:
            {
                // Option mode builds its text once: payOption 0 or 1 picks the text, and option 1
                // varies with the FeeMode property. A missing or non-numeric property counts as 0.
                if (pageTexts == null && purchaseMode == 0)
                {
                    int feeMode;

                    try
                    {
                        feeMode = Integer.parseInt(midlet.getAppProperty("FeeMode"));
                    }
                    catch (Exception e)
                    {
                        feeMode = 0;
                    }

                    if (payOption == 0)
                    {
                        pageTexts = new String[] {"只需2元，您就可以获得30000银两您需要发送1条短信，资费2元/条，不含通信费。"};
                    }
                    else if (payOption == 1)
                    {
                        pageTexts = new String[] {"只需4元，您就可以获得100000银两，" + (feeMode == 0 ? "您需要发送2条短信，资费2元/条，不含通信费。" : "您需要发送1条短信，资费4元/条，不含通信费。")};
                    }
                }

                drawBackground(g);
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                // The price text is rebuilt on every paint so the purchase count shown is current.
                if (purchaseMode == 1)
                {
                    g.setColor(16777215);
                    g.drawString("购买银两", GameUtil.screenWidth / 2, 30, 17);
                    int textTop = 30 + GameUtil.charWidth;
                    pageTexts = new String[] {"需支付信息费2元，您就可以获得30000银两，您需要发送1条短信，资费2元/条（不含通信费），每购买两次将赠送40000银两，已购买" + purchaseCount + "次。"};
                    drawScrollText(g, pageTexts, GameUtil.defaultCharWidth, GameUtil.screenWidth - 2 * GameUtil.defaultCharWidth, GameUtil.screenHeight - 2 * GameUtil.charWidth - textTop, 2 * GameUtil.charWidth);
                    break;
                }

                if (purchaseMode == 2)
                {
                    g.setColor(16777215);
                    g.drawString("是否确认发送消息", GameUtil.screenWidth / 2, (GameUtil.screenHeight - GameUtil.charWidth) / 2, 17);
                    break;
                }

                // Option list: the arrow sits beside the row of payOption, one text line per
                // option.
                sprites[3].setPosition(12, 30 + 2 * GameUtil.charWidth + payOption * GameUtil.charWidth + 10);
                sprites[3].changeAction(5);
                sprites[3].setFrame(frameCounter % sprites[3].getFrameCount());
                sprites[3].paint(g);
                g.setColor(16777215);
                g.drawString("需要更多的银两吗？", 12, 30, 20);
                int lineY = 30 + 2 * GameUtil.charWidth;
                g.drawString("2元=3万银两", 24, lineY, 20);
                lineY += GameUtil.charWidth;
                g.drawString("4元=10万银两", 24, lineY, 20);
                lineY += 2 * GameUtil.charWidth;
                drawScrollText(g, pageTexts, GameUtil.defaultCharWidth, GameUtil.screenWidth - 2 * GameUtil.defaultCharWidth, GameUtil.screenHeight - 2 * GameUtil.charWidth - lineY, 2 * GameUtil.charWidth);
                break;
            }

            case 28:

                // Built once while the page is shown; the hooks of state 28 clear it.
                if (pageTexts == null)
                {
                    pageTexts = new String[] {"英雄岂可出师未捷身先死！", "您目前的等级只需支付" + 3000 + "银两即可获得以下效果", " ", "角色原地满血复活", "20秒霸体效果", "20秒攻击力上升"};
                }

                drawBackground(g);
                drawScrollText(g, pageTexts, GameUtil.defaultCharWidth, GameUtil.screenWidth - 2 * GameUtil.defaultCharWidth, GameUtil.screenHeight - 4 * GameUtil.charWidth, 2 * GameUtil.charWidth);
                break;

            default:
                break;
        }

        // Walkthrough toasts are drawn over every screen, even states that do not draw the dialog
        // themselves.
        if (walkthroughActive)
        {
            drawDialog(g);
        }

        // Tip and confirm boxes come last so they cover everything; the fade below covers them
        // too.
        drawTip(g);
        drawConfirm(g);

        if (fadeToBlack && state != 20)
        {
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }

        // Collects garbage every 12th frame, about once per 840 ms at 70 ms per frame.
        if (frameCounter % 12 == 0)
        {
            System.gc();
        }
    }

    private void setMenu(int menu, int selection)
    {
        // Only sets the fields; callers update the panel action themselves.
        cursor = (byte)selection;
        menuId = (byte)menu;
    }

    /**
     * Wrapping move: with 4 items, previous from 0 goes to 3 and next from 3 goes to 0.
     */
    private void moveCursor(boolean previous, boolean next, int count)
    {
        if (previous)
        {
            --cursor;

            if (cursor < 0)
            {
                cursor = (byte)(count - 1);
                return;
            }
        }
        else if (next)
        {
            ++cursor;

            if (cursor > count - 1)
            {
                cursor = 0;
            }
        }
    }

    private void applyMenuSelection()
    {
        // Stored on every call, selected or not, so a return restores the last highlight.
        cursors[menuId] = cursor;

        // Title entries: new game loads with slot -1, then the save list, promotions, volume,
        // help, about, an external page, and exit, which sets state 24 directly and ends the loop.
        if (menuId == menuMain && selectPressed)
        {
            switch (cursor)
            {
                case 0:
                    saveSlot = -1;
                    setState(6, true);
                    break;

                case 1:
                    setState(22, true);
                    break;

                case 2:
                    setState(26, true);
                    break;

                case 3:
                    setState(8, true);
                    break;

                case 4:
                    setState(7, true);
                    break;

                case 5:
                    setState(9, true);
                    break;

                case 6:
                    try
                    {
                        midlet.platformRequest("http://gamecenter.example/");
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    break;

                case 7:
                    state = 24;
                    break;

                default:
                    break;
            }
        }

        // Item menu: equipment, bag, trade (returnMode 5 so its cancel comes back here) and the
        // system menu, which only swaps the panel rows without a state change.
        if (menuId == menuItems)
        {
            if (selectPressed)
            {
                switch (cursor)
                {
                    case 0:
                        setState(17, true);
                        break;

                    case 1:
                        setState(16, true);
                        break;

                    case 2:
                        gameSession.returnMode = 5;
                        setState(19, true);
                        break;

                    case 3:
                        setMenu(menuSystem, 0);
                        sprites[0].setActionIndex(13, false);
                        break;

                    default:
                        break;
                }
            }
        }
        else if (menuId == menuSystem)
        {
            if (selectPressed)
            {
                switch (cursor)
                {
                    case 0:

                        // Saves with the map id and the hero's tile coordinates, pixel position
                        // divided by tile size, unless saving is locked.
                        if (gameSession != null && !gameSession.saveLocked)
                        {
                            gameSession.saveGame(gameSession.mapId, gameSession.hero.posX / TileMap.tileWidth, gameSession.hero.posY / TileMap.tileHeight, 1, -1);
                            showDialog(new String[] {"手动存档完毕"}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                            break;
                        }

                        showDialog(new String[] {"现在不能存档"}, 12, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                        break;

                    case 1:
                        setState(8, true);
                        break;

                    case 2:
                        setState(7, true);
                        break;

                    case 3:
                        returnToTitle();
                        break;

                    default:
                        break;
                }
            }
        }
        else if (menuId == menuQuest)
        {
            // Quest menu: entry 0 returns to play, places the spawn at the point findSpawnPoint
            // gives or else the stored spawn, and runs event 6; entry 1 offers accepting the
            // current quest.
            if (selectPressed)
            {
                switch (cursor)
                {
                    case 0:
                        setState(6, false);

                        if (gameSession != null)
                        {
                            short[] spawn;

                            if ((spawn = gameSession.findSpawnPoint()) == null)
                            {
                                gameSession.setSpawn(gameSession.spawnX, gameSession.spawnY, gameSession.spawnZ);
                            }
                            else
                            {
                                gameSession.setSpawn(spawn[0], spawn[1], spawn[2]);
                            }
                        }

                        gameSession.runEvent(6, new int[] {0}, 0);
                        break;

                    case 1:

                        if (gameSession.canAccept(gameSession.currentEntry))
                        {
                            showConfirm(0, "是否接受任务？", "是", "否", gameSession.currentEntry);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
        else if (menuId == menuTrade && selectPressed)
        {
            switch (cursor)
            {
                case 0:
                    gameSession.shopMode = 0;
                    setState(18, true);
                    return;

                case 1:
                    gameSession.shopMode = 1;
                    setState(18, true);
                    return;

                case 2:

                    if (!walkthroughActive)
                    {
                        if (gameSession.hero.bag != null && gameSession.hero.bag.size() > 0)
                        {
                            showConfirm(2, "是否卖掉背包里的道具？", "是", "否", 0);
                            return;
                        }

                        showDialog(new String[] {"没有道具可卖"}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Back to the title: busy animation while the session is released, sound stopped, title menu
     * built by its enter hook, title tune started.
     */
    public final void returnToTitle()
    {
        startAnimation();

        if (gameSession != null)
        {
            gameSession.release();
            gameSession = null;
        }

        GameUtil.stopSound();
        setState(4, true);
        GameUtil.requestSound("/0.dot", -1);
        System.gc();
        stopAnimation();
    }

    /**
     * A second request while a box is open is ignored, so the first question keeps its action and
     * item.
     */
    final void showConfirm(int action, String text, String yesLabel, String noLabel, int item)
    {
        if (confirmOpen)
        {
            return;
        }

        confirmText = text;
        confirmOptions[0] = yesLabel;
        confirmOptions[1] = noLabel;
        confirmOpen = true;
        confirmAction = (byte)action;
        pendingItem = item;
        dialogRedraw = true;
        // Restarts the popup frame animation and the typing of the question.
        sprites[2].setAction(0);
        typedChars = 0;
    }

    final void drawConfirm(Graphics g)
    {
        if (confirmOpen && confirmText != null)
        {
            sprites[2].changeAction(0);
            sprites[2].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
            int[] box = null;

            // The scratch box is made only near the end of the opening animation; when
            // advanceFrame reports the end, box 4 of the frame gives the text area.
            if (sprites[2].isNearLastFrame(2))
            {
                box = new int[4];
            }

            if (sprites[2].advanceFrame(false))
            {
                sprites[2].collectBoxes(box, 4);
                int charsPerLine = box[2] / GameUtil.defaultCharWidth;
                int maxLines = box[3] / GameUtil.charWidth;
                int centerX = GameUtil.viewWidth / 2;
                int top = GameUtil.maxScreenHeight / 2 + box[1];
                g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
                // Question on top, the two options two lines lower at a quarter and three quarters
                // of the width.
                drawTypewriterText(g, confirmText, maxLines, charsPerLine, centerX, top, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, true);
                drawTypewriterText(g, confirmOptions[0], maxLines, charsPerLine, centerX / 2, top + GameUtil.charWidth * 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, true);
                drawTypewriterText(g, confirmOptions[1], maxLines, charsPerLine, centerX * 3 / 2, top + GameUtil.charWidth * 2, Graphics.TOP | Graphics.HCENTER, 8421247, 16777215, true);
            }
        }
    }

    final void handleConfirm(boolean accepted)
    {
        // On acceptance: 0 accepts a quest through event 3 and returns to play; 1 buys at
        // goods[id][2] for the partner (kind 3) or the hero; 2 sells the whole bag for
        // collectGold's amount; 3 sells one listed item.
        if (accepted)
        {
            if (confirmAction == 0)
            {
                gameSession.runEvent(3, new int[] {pendingItem}, 0);
                setState(6, false);
            }
            else if (confirmAction == 1)
            {
                int itemId = pendingItem;
                gameSession.hero.silver -= gameSession.goods[itemId][2];

                if (gameSession.goods[itemId][1] == 3)
                {
                    gameSession.hero.partner.addItem(itemId);
                }
                else
                {
                    gameSession.hero.addItem(itemId);
                }

                showDialog(new String[] {"购买成功"}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
                purchased = true;
            }
            else if (confirmAction == 2)
            {
                int earned = gameSession.collectGold();
                gameSession.hero.silver += earned;
                gameSession.hero.bag.removeAllElements();
                gameSession.hero.bag.trimToSize();
                showDialog(new String[] {"赚得" + earned + "银两"}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
            }
            else if (confirmAction == 3)
            {
                // Here pendingItem is a position in the current tab's list. The row is removed
                // from the displayed list as well as from its owner, so the list shows the sale at
                // once.
                int itemId = ((Integer)gameSession.itemLists[gameSession.tabIndex].elementAt(pendingItem)).intValue();
                gameSession.hero.silver += gameSession.goods[itemId][3];

                if (gameSession.goods[itemId][1] == 3)
                {
                    gameSession.hero.partner.removeItem(itemId);
                    gameSession.itemLists[gameSession.tabIndex].removeElementAt(pendingItem);
                }
                else
                {
                    gameSession.hero.removeItem(itemId);
                    gameSession.itemLists[gameSession.tabIndex].removeElementAt(pendingItem);
                }

                showDialog(new String[] {"赚得" + gameSession.goods[itemId][3] + "银两"}, 20, GameUtil.viewWidth / 2, GameUtil.viewHeight / 5, 16777215);
            }
        }

        // Declining only closes the box; either way the question is cleared.
        confirmOpen = false;
        dialogRedraw = true;
        confirmText = null;
    }

    public final void drawBackground(Graphics g)
    {
        // Draws panel action 0 as the backdrop of the text pages, when sprite 0 exists.
        if (sprites != null && sprites[0] != null)
        {
            sprites[0].changeAction(0);
            sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
        }
    }

    /**
     * Restarts the toast at its first line and character, replacing any toast shown.
     */
    static final void showDialog(String[] lines, int pauseLimit, int x, int y, int color)
    {
        dialogLines = lines;
        dialogCharCount = 0;
        dialogActive = true;
        dialogLineIndex = 0;
        dialogPause = 0;
        dialogPauseLimit = (short)pauseLimit;
        setDialogPos(x, y);
        dialogColor = color;
    }

    static final void setDialogPos(int x, int y)
    {
        dialogX = (short)x;
        dialogY = (short)y;
    }

    /**
     * Types one character per paint. The box is centred on dialogX and sized to the typed text: x
     * 120, 4 characters of width 12 give left edge 86 and width 68.
     */
    final void drawDialog(Graphics g)
    {
        if (dialogLines != null && dialogActive)
        {
            g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
            String line = dialogLines[dialogLineIndex];
            String shown = line.substring(0, dialogCharCount);
            int textWidth = shown.length() * GameUtil.defaultCharWidth;
            GameUtil.fillRectColor(g, (2 * dialogX - textWidth) / 2 - 10, dialogY + 40, textWidth + 20, GameUtil.charWidth + 12, 0);
            GameUtil.drawRectColor(g, (2 * dialogX - textWidth) / 2 - 10, dialogY + 40, textWidth + 20, GameUtil.charWidth + 12, 16777215);
            g.setColor(dialogColor);
            g.drawString(shown, dialogX, dialogY + 45, Graphics.TOP | Graphics.HCENTER);
            dialogCharCount = (short)Math.min(line.length(), dialogCharCount + 1);

            // With limit 20 the next line starts on the 22nd paint after the line is complete,
            // because the counter is compared before it increments.
            if (dialogCharCount == line.length() && dialogPause++ > dialogPauseLimit)
            {
                dialogPause = 0;
                dialogLineIndex++;
                dialogCharCount = 0;

                if (dialogLineIndex > dialogLines.length - 1)
                {
                    clearDialog();
                }
            }

            return;
        }

        // Reached when no toast is active; it resets the fields so a stale line index cannot be
        // used.
        dialogLines = null;
        dialogActive = false;
        dialogLineIndex = 0;
    }

    final void clearDialog()
    {
        dialogLines = null;
        dialogActive = false;
        dialogLineIndex = 0;
    }

    /**
     * While open, state 6 accepts only masks 32768 and 16. alertStage 1 keeps the body caption
     * hidden until the title is typed.
     */
    final void showTip(String title, String body)
    {
        tipTitle = title;
        tipBody = body;
        tipOpen = true;
        confirmKeyMask = 32768;
        cancelKeyMask = 16;
        alertStage = 1;

        if (sprites != null && sprites[2] != null)
        {
            sprites[2].setAction(0);
        }
    }

    /**
     * Also releases the key masks and clears alertStage.
     */
    final void hideTip()
    {
        tipTitle = null;
        tipBody = null;
        tipOpen = false;
        confirmKeyMask = -1;
        cancelKeyMask = -1;
        alertStage = 0;
    }

    private void drawTip(Graphics g)
    {
        // Same opening sequence as drawConfirm; the title is typed in, and the body appears at the
        // bottom right of the box once typing is done.
        if (sprites != null && sprites[2] != null && tipTitle != null && tipOpen)
        {
            sprites[2].changeAction(0);
            sprites[2].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
            int[] box = null;

            if (sprites[2].isNearLastFrame(2))
            {
                box = new int[4];
            }

            if (sprites[2].advanceFrame(false))
            {
                sprites[2].collectBoxes(box, 4);
                g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
                drawTypewriterText(g, tipTitle, box[3] / GameUtil.charWidth, box[2] / GameUtil.defaultCharWidth, GameUtil.viewWidth / 2, GameUtil.maxScreenHeight / 2 + box[1], Graphics.TOP | Graphics.HCENTER, 8421247, 16776960, true);

                if (alertStage == 0)
                {
                    GameUtil.drawAlignedText(g, tipBody, GameUtil.viewWidth / 2 + box[0] + box[2] - 3, GameUtil.maxScreenHeight / 2 + box[1] + box[3], 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Speaker -1 means no name and portrait action 8. Otherwise the name comes from column 1 of
     * the speaker's record in table 0 unless one is given, with kind from column 0 and portrait
     * from column 7.
     */
    static final void showAlert(int speakerId, String[] lines, String speakerName)
    {
        alertStage = 1;
        alertLines = lines;
        alertLineIndex = 0;
        textPage = 0;
        typedChars = 0;

        // Without the session's portrait sprite, only the text state is reset.
        if (gameSession != null && gameSession.uiSprites != null && gameSession.uiSprites[48] != null)
        {
            if (speakerId == -1)
            {
                alertSpeakerName = null;
                speakerKind = 0;
                portraitFrame = 8;
            }
            else
            {
                if (speakerName == null)
                {
                    alertSpeakerName = ScriptManager.table.getRecord(0, speakerId).getString(1);
                }
                else
                {
                    alertSpeakerName = speakerName;
                }

                if ("持刀贼寇".equals(alertSpeakerName))
                {
                    alertSpeakerName = "持刀贼";
                }

                speakerKind = (short)ScriptManager.table.getRecord(0, speakerId).getInt(0);
                portraitFrame = (short)ScriptManager.table.getRecord(0, speakerId).getInt(7);
            }

            gameSession.uiSprites[48].setAction(portraitFrame);
        }
    }

    /**
     * Moves an alert to its next page and restarts the typing. Past lastTextPage it moves to the
     * next line of alertLines. With wrap, the page counter restarts at 0; without it, the counter
     * stays at lastTextPage, so each later call moves on by one more line. Returns true once every
     * line is used or there are none.
     */
    final boolean advanceAlert(boolean wrap)
    {
        ++textPage;
        typedChars = 0;
        alertStage = 1;

        // Past the last page the next line begins.
        if (textPage > lastTextPage)
        {
            ++alertLineIndex;

            if (wrap)
            {
                textPage = 0;
            }
            else
            {
                textPage = lastTextPage;
            }
        }

        if (alertLines == null)
        {
            return true;
        }

        if (alertLineIndex >= alertLines.length)
        {
            return true;
        }

        return false;
    }

    final void closeAlert()
    {
        // Closing an alert whose kind matches the session's questGiverKind opens quest list state 12
        // when saving is not locked.
        if (gameSession != null && !gameSession.saveLocked && gameSession.questGiverKind == speakerKind)
        {
            setState(12, true);
        }

        // Clears the alert data; alertActive and blockingAlert are reset by the callers.
        alertLines = null;
        alertSpeakerName = null;
        portraitFrame = 0;
        speakerKind = 0;
        textPage = 0;
    }

    final void drawAlert(Graphics g)
    {
        // Portrait frame 0 of the speaker's action; hitBox is reused as scratch for the text box
        // (4) and the name box (5).
        gameSession.uiSprites[48].changeAction(portraitFrame);
        gameSession.uiSprites[48].setFrame(0);
        gameSession.uiSprites[48].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
        g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);

        if (gameSession.uiSprites[48].collectBoxes(gameSession.uiSprites[48].hitBox, 4) == 1)
        {
            int top = GameUtil.maxScreenHeight / 2 + gameSession.uiSprites[48].hitBox[1];
            // The line index is clamped because updateAlert moves it to the line count after the
            // last line.
            drawTypewriterText(g, alertLines[Math.min(alertLines.length - 1, alertLineIndex)], gameSession.uiSprites[48].hitBox[3] / GameUtil.charWidth, gameSession.uiSprites[48].hitBox[2] / GameUtil.defaultCharWidth, GameUtil.maxScreenWidth / 2 + gameSession.uiSprites[48].hitBox[0], top, Graphics.TOP | Graphics.LEFT, 8421247, 16777215, true);
        }

        if (gameSession.uiSprites[48].collectBoxes(gameSession.uiSprites[48].hitBox, 5) == 1 && alertSpeakerName != null)
        {
            GameUtil.drawAlignedText(g, alertSpeakerName, GameUtil.maxScreenWidth / 2 + gameSession.uiSprites[48].hitBox[0] + gameSession.uiSprites[48].hitBox[2] / 2, GameUtil.maxScreenHeight / 2 + gameSession.uiSprites[48].hitBox[1], 14145237, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Ignored while any alert is up, so a request repeated every frame starts only one.
     */
    static final void showTimedAlert(int speakerId, String[] lines, String speakerName, int duration)
    {
        if (!blockingAlert && !alertActive)
        {
            alertActive = true;
            alertTimer = (short)duration;
            showAlert(speakerId, lines, speakerName);
        }
    }

    /**
     * Called every paint. A fully typed page moves on the next paint with no pause; after the last
     * line the index is pinned and alertTimer counts down, so duration 20 closes on the 22nd
     * frame.
     */
    final void updateAlert(Graphics g)
    {
        if (alertLines != null && alertActive)
        {
            drawAlert(g);

            if (alertStage <= 0 && alertLineIndex < alertLines.length && advanceAlert(false))
            {
                alertLineIndex = (byte)alertLines.length;
                typedChars = 1000;
            }

            if (alertLineIndex == alertLines.length && alertTimer-- < 0)
            {
                closeAlert();
                alertActive = false;
            }
        }
    }

    /**
     * Replaces a timed alert and pauses the session; state 6 then accepts only masks 16 and 32768.
     */
    final void showBlockingAlert(int speakerId, String[] lines, String speakerName)
    {
        if (alertActive)
        {
            closeAlert();
            alertActive = false;
        }

        if (gameSession != null && gameSession.active)
        {
            gameSession.setActive(false);
        }

        blockingAlert = true;
        confirmKeyMask = 16;
        cancelKeyMask = 32768;
        showAlert(speakerId, lines, speakerName);
    }

    /**
     * First press while typing shows the whole page; the next press turns the page or line. After
     * the last line the alert closes and the key masks are released.
     */
    final void tickAlert()
    {
        if (alertStage <= 0)
        {
            if (advanceAlert(true))
            {
                closeAlert();
                blockingAlert = false;
                confirmKeyMask = -1;
                cancelKeyMask = -1;
            }
        }
        else
        {
            if (alertLines != null)
            {
                typedChars = 1000;
                repaint();
            }

            alertStage--;
        }
    }

    final void drawBlockingAlert(Graphics g)
    {
        if (alertLines != null && blockingAlert)
        {
            // Hidden while the session is active.
            if (gameSession.active)
            {
                return;
            }

            drawAlert(g);
        }
    }

    /**
     * Draws one page of text. lastTextPage becomes the last page index: 50 characters at 10 per
     * line and 2 lines per page give (49/10)/2 = 2, so pages 0..2. The page drawn comes from the
     * shared textPage, so a text drawn while an alert is paged starts at that page too.
     */
    final void drawTypewriterText(Graphics g, String text, int maxLines, int charsPerLine, int x, int y, int anchor, int shadowColor, int color, boolean typewriter)
    {
        // Every call overwrites the shared lastTextPage and reads the shared textPage.
        lastTextPage = (byte)((text.length() - 1) / charsPerLine / maxLines);
        int start = textPage * maxLines * charsPerLine;

        if (typewriter)
        {
            // Each call reveals one more character, capped at 1000; callers set 1000 to show a
            // page at once.
            typedChars = (short)Math.min(typedChars + 1, 1000);
            String page = text.substring(Math.abs(start), Math.abs(Math.min(text.length(), start + maxLines * charsPerLine)));
            String shown = page.substring(0, Math.abs(Math.min(typedChars, page.length())));

            // A fully shown page sets the shared alertStage to 0, which is how alerts, tips and
            // the confirm box learn typing has ended.
            if (shown.length() >= page.length())
            {
                alertStage = 0;
            }

            g.setColor(color);

            for (int line = 0; line < maxLines; ++line)
            {
                if (line * charsPerLine < shown.length())
                {
                    g.drawString(stripLeadingPunct(shown.substring(line * charsPerLine, Math.min(shown.length(), line * charsPerLine + charsPerLine))), x, y + line * GameUtil.charWidth, anchor);
                }
            }
        }
        else
        {
            // Without typing the whole page is drawn at once.
            g.setColor(color);

            for (int line = 0; line < maxLines; ++line)
            {
                if (start + line * charsPerLine < text.length())
                {
                    g.drawString(stripLeadingPunct(text.substring(start + line * charsPerLine, Math.min(text.length(), start + line * charsPerLine + charsPerLine))), x, y + line * GameUtil.charWidth, anchor);
                }
            }
        }
    }

    final String stripLeadingPunct(String line)
    {
        // Removes only one leading character from the list.
        char first = line.charAt(0);

        for (int i = 0; i < leadingPunctuation.length; ++i)
        {
            if (first == leadingPunctuation[i])
            {
                return line.substring(1);
            }
        }

        return line;
    }

    final void drawScrollText(Graphics g, String[] lines, int left, int width, int height, int bottom)
    {
        // Clips to a band of the given height ending bottom pixels above the screen bottom.
        g.setClip(0, GameUtil.maxScreenHeight - height - bottom, GameUtil.maxScreenWidth, height);
        int totalLines = 0;
        int[] lineCounts = new int[lines.length];

        for (int i = 0; i < lines.length; ++i)
        {
            int charsPerLine;
            int length;

            // A leading '$' marks a line laid out with a fixed narrow character width.
            if (lines[i].charAt(0) == '$')
            {
                // Lines marked this way count 3 pixels per character, so width 120 fits 40
                // characters instead of 10 at width 12.
                charsPerLine = width / 3;
                length = lines[i].length() - 1;
            }
            else
            {
                charsPerLine = width / GameUtil.defaultCharWidth;
                length = lines[i].length();
            }

            // Lines per source line, rounded up: 25 characters at 10 per line give 3.
            lineCounts[i] = length % charsPerLine == 0 ? length / charsPerLine : length / charsPerLine + 1;
            totalLines += lineCounts[i];
        }

        // The offset is capped at the text height, so scrolling stops at the end; while below the
        // cap, a marker shows more text.
        if (scrollOffset >= totalLines * GameUtil.charWidth)
        {
            scrollOffset = (short)(totalLines * GameUtil.charWidth);
        }
        else
        {
            g.setColor(16776960);

            for (int side = 0; side < 2; ++side)
            {
                g.drawLine(left + width + 3, GameUtil.maxScreenHeight - bottom - GameUtil.charWidth + 3 + 8, left + width + 3 + (side == 0 ? -2 : 2), GameUtil.maxScreenHeight - bottom - GameUtil.charWidth + 8);
            }
        }

        // The offset never goes below the band height, so the first lines stay in view; above it a
        // marker shows text above.
        if (scrollOffset <= height)
        {
            scrollOffset = (short)height;
        }
        else
        {
            g.setColor(16776960);

            for (int side = 0; side < 2; ++side)
            {
                g.drawLine(left + width + 3, GameUtil.maxScreenHeight - bottom - height, left + width + 3 + (side == 0 ? -2 : 2), GameUtil.maxScreenHeight - bottom - height + 3);
            }
        }

        g.setColor(16777215);

        // Each source line is drawn with the offset minus the pixel height of the lines before it,
        // so they stack as one column.
        for (int i = 0; i < lines.length; ++i)
        {
            int skipped = 0;

            if (i > 0)
            {
                for (int previous = 0; previous < i; ++previous)
                {
                    skipped += lineCounts[previous] * GameUtil.charWidth;
                }
            }

            drawWrappedText(g, lines[i], left, width, height, bottom, scrollOffset - skipped);
        }
    }

    final void drawWrappedText(Graphics g, String text, int left, int width, int height, int bottom, int offset)
    {
        // A negative offset means this block has not reached the band yet.
        if (offset < 0)
        {
            return;
        }

        int visibleLines = height / GameUtil.charWidth;
        int charsPerLine;
        int length;

        if (text.charAt(0) == '$')
        {
            text = text.substring(1, text.length());
            charsPerLine = width / 3;
            length = text.length();
        }
        else
        {
            charsPerLine = width / GameUtil.defaultCharWidth;
            length = text.length();
        }

        int lineCount = length % charsPerLine == 0 ? length / charsPerLine : length / charsPerLine + 1;
        int first;
        int end;
        int top;

        if (offset < height)
        {
            first = 0;
            end = Math.min(offset / GameUtil.charWidth + 1, lineCount);
            top = GameUtil.maxScreenHeight - bottom - offset;
        }
        else
        {
            first = Math.max(0, (offset - height) / GameUtil.charWidth);
            end = Math.min(first + visibleLines + 1, lineCount);
            top = GameUtil.maxScreenHeight - bottom - height - (offset - height) % GameUtil.charWidth;
        }

        for (int line = first; line < end; ++line)
        {
            // A positive left gives left-aligned text; otherwise lines are centred on the screen.
            if (left > 0)
            {
                g.drawString(stripLeadingPunct(text.substring(line * charsPerLine, Math.min(line * charsPerLine + charsPerLine, text.length()))), left, top + (line - first) * GameUtil.charWidth, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString(stripLeadingPunct(text.substring(line * charsPerLine, Math.min(line * charsPerLine + charsPerLine, text.length()))), GameUtil.maxScreenWidth / 2, top + (line - first) * GameUtil.charWidth, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Starts at 1 rather than 0 so that drawScrollLines, which runs only at 0 or above, starts
     * scrolling, and state 20 does not read 0 as finished.
     */
    final void resetScroll()
    {
        scrollOffset = 1;
    }

    final void drawScrollLines(Graphics g, String[] lines, int centerX, int width, int height, int bottom)
    {
        // Auto-scroll from the bottom of the box: one pixel per paint, rows mapped back to their
        // source line through firstLine.
        if (scrollOffset >= 0 && lines != null && lines.length != 0)
        {
            int charsPerLine = width / GameUtil.defaultCharWidth;
            int visibleLines = height / GameUtil.charWidth;
            int totalLines = 0;
            int[] firstLine = new int[lines.length];

            for (int i = 0; i < lines.length; ++i)
            {
                String line = lines[i];
                firstLine[i] = totalLines;
                totalLines += line.length() % charsPerLine == 0 ? line.length() / charsPerLine : line.length() / charsPerLine + 1;
            }

            int first;
            int end;
            int top;

            if (scrollOffset < height)
            {
                first = 0;
                end = Math.min(scrollOffset / GameUtil.charWidth + 1, totalLines);
                top = GameUtil.screenHeight - bottom - scrollOffset;
            }
            else
            {
                first = Math.max(0, (scrollOffset - height) / GameUtil.charWidth);
                // One extra row is drawn beyond drawWrappedText's count.
                end = Math.min(first + visibleLines + 1 + 1, totalLines);
                top = GameUtil.screenHeight - bottom - height - (scrollOffset - height) % GameUtil.charWidth;
            }

            for (int row = first; row < end; ++row)
            {
                for (int i = firstLine.length - 1; i >= 0; --i)
                {
                    if (row >= firstLine[i])
                    {
                        String line = lines[i];
                        g.drawString(stripLeadingPunct(line.substring((row - firstLine[i]) * charsPerLine, Math.min((row - firstLine[i]) * charsPerLine + charsPerLine, line.length()))), centerX, top + (row - first) * GameUtil.charWidth, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                }
            }

            ++scrollOffset;

            // After every line has scrolled out, the offset wraps to 0 and the text starts again;
            // state 20 closes on that.
            if (first >= totalLines)
            {
                scrollOffset = 0;
            }
        }
    }

    private void updateKeyFlags()
    {
        // Mask 32 counts as select but not confirm; 16 and 32768 count as both. Up and down also
        // read heldKey, left and right do not.
        selectPressed = keyMask == 32 || keyMask == 16 || keyMask == 32768;
        confirmPressed = keyMask == 16 || keyMask == 32768;
        upPressed = keyMask == 4 || keyMask == 16384 || heldKey == 16384 || heldKey == 4;
        downPressed = keyMask == 8 || keyMask == 65536 || heldKey == 65536 || heldKey == 8;
        leftPressed = keyMask == 1 || keyMask == 4096;
        rightPressed = keyMask == 2 || keyMask == 262144;
        cancelPressed = keyMask == 64 || keyMask == 128;
    }

    public static final void clearKeyFlags()
    {
        selectPressed = false;
        confirmPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        cancelPressed = false;
    }

    public final void startAnimation()
    {
        // Nested calls do nothing while the busy screen is up.
        if (!blankScreen)
        {
            // Set before the timer's first repaint, which may run while the scene is released.
            blankScreen = true;

            if (busyTimer == null)
            {
                // Sprite 0 plays action 3 as the busy animation; the timer repaints it every 500
                // ms while the game thread is blocked.
                if (sprites[0] != null)
                {
                    sprites[0].setActionIndex(3, false);
                }

                busyTimer = new Timer();
                busyTimer.schedule(new RepaintTask(this), 0L, 500L);
            }

            // Drops any press made before the load so it does not act on the new screen.
            clearKeyState();
            repaint();
        }
    }

    /**
     * Called once loading ends; a new timer is made by the next startAnimation.
     */
    public final void stopAnimation()
    {
        blankScreen = false;

        if (busyTimer != null)
        {
            busyTimer.cancel();
            busyTimer = null;
        }
    }

    final void drawBlank(Graphics g)
    {
        if (sprites[0] != null)
        {
            g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
            // Steps the animation on each timer repaint.
            sprites[0].advanceFrame(true);
            sprites[0].paintAt(g, -GameUtil.maxScreenWidth / 2, -GameUtil.maxScreenHeight / 2, false);
        }
    }

    /**
     * When the canvas is hidden, sound pauses and play moves under the pause screen. The pause
     * screen itself, the shop screen (25) and loading (1) are left as they are.
     */
    public final void hideNotify()
    {
        if (state == 21)
        {
            return;
        }

        GameUtil.pauseSound();

        if (state != 25 && state != 1)
        {
            // Set before setState so the covered state's leave hook is skipped and prevState is
            // kept, letting state 21 return to it.
            suspended = true;
            savedState = state;
            setState(21, true);
        }
    }

    public final void showNotify()
    {
        // Only sound resumes; the pause screen stays until its key is pressed.
        GameUtil.resumeSound();
    }

    /**
     * Position of code in GameData.KEY_MASKS, or -1 when absent.
     */
    private int indexOfCode(int code)
    {
        // Linear search; the first match wins.
        for (int i = 0; i < GameData.KEY_MASKS.length; ++i)
        {
            if (GameData.KEY_MASKS[i] == code)
            {
                return i;
            }
        }

        return -1;
    }
}
