/*
 * Drives the game's front-end menus: a table of screen rows, key-driven actions, and per-screen
 * drawing on top of UiTables. handleAction takes the negative action codes found in the rows and
 * soft keys. It edits the shared GameData.sceneManager state, then picks the next screen with
 * showScreen, navigate or setSoftKeys, and the latter two also rewrite the chosen row's caption
 * and soft-key slots. paintScreen draws the extra content for the id it is given, and
 * drawMultiline(int[]) draws a row's item list according to its widget kind. Static fields carry
 * state between screens, such as the keyboard cursor, the upgrade snapshot and the saved setup.
 * loadImages must run before loadAssets, which reads the font line heights, and both before any
 * drawing.
 */
package BrateVex;

import Coral.CoralCanvas;
import Coral.Graphics2D.TextRenderer;
import Coral.UI.UiTables;
import Coral.Util.ByteSlice;
import Coral.Util.ByteString;
import Coral.Util.StringTable;
import Coral.Util.MeshUtil;

import MideNix.MideNixMidlet;
import MideNix.GameCanvas;
import MideNix.SceneManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply beginRace, finishSession and loadShape. Most menu state is static, so it is
 * shared by every instance and survives screen changes.
 */
public abstract class MenuScreen extends UiTables {

    /**
     * Keyboard cursor. On the letter pad, 0 to 35 are grid cells in rows of ten (cell 23 is row 2,
     * column 3), 40 is the space key and 41 is delete. On the number pad, 0 to 9 are digits and 10
     * is delete. -17 sets it to 10 before the name screen and -18 sets it to 0 before the number
     * screen.
     */
    private static int cursor;
    /**
     * -36 sets it to 24 when the upgrade screen opens from screen 43, and to -7 otherwise. It is
     * passed on as the confirm action, both through navigate and by drawMultiline widget kind 10,
     * which writes it into entry 4.
     */
    private static int widgetOffset = 0;// Used in multiple places for offsets in dialogs
    /**
     * -36 stores the screen that was showing, and -65 shows it again.
     */
    private static int returnScreen = 0; //Remember what screen to return to when you can buy....
    /**
     * Snapshot of roundPoints taken by -36, so that -65 can undo points spent on upgrades.
     */
    private static int savedFunds;
    /**
     * Snapshot of penaltyTotals taken by -36. The copy loops run over penaltyTotals.length, so
     * that array must not be longer than these four entries.
     */
    private static int[] savedUpgrades = {0, 0, 0, 0};
    /**
     * One row per screen. Entry 0 matches the id passed to showScreen. setSoftKeys, navigate and
     * drawStatusIcons use entry 2 as a caption string, 3 and 5 as the left and right soft-key
     * labels, and 4 and 6 as their actions. drawMultiline reads entry 8 as the item count, entry 9
     * as the widget kind, and item i as a triple starting at 11 + 3 * i: string, action, flag.
     * Handlers write into these rows while running, so a row's contents depend on what was shown
     * before.
     */
    public static final int[][] layoutTable = {
            {1, 0, 28, 8, 0, 0, 0, 0, 6, 6, 1, 32, -2, 0, 33, -3, 0, 29, 2, 0, 31, 4, 0, 182, 3, 0, 7, -23, 0},
            {60, 0, 28, 8, 0, 0, 0, 0, 5, 6, 1, 32, -2, 0, 29, 2, 0, 31, 4, 0, 182, 3, 0, 7, -23, 0},
            {59, 0, 28, 8, 0, 0, 0, 0, 7, 6, 1, 32, -2, 0, 33, -3, 0, 29, 2, 0, 31, 4, 0, 182, 3, 0, 1, 57, 0, 7, -23,
            0},
            {62, 0, 28, 8, 0, 0, 0, 0, 7, 6, 1, 32, -2, 0, 33, -3, 0, 29, 2, 0, 31, 4, 0, 182, 3, 0, 1, 61, 0, 7, -23,
            0}, {57, 5, 1, 4, -71, 5, -72, 52, 1, 6, 1, 16}, {61, 5, 0, 0, 0, 6, -72, 54, 0, 6, 1, 16},
            {58, 5, 0, 4, -73, 5, -72, 53, 0, 6, 1},
            {20, 0, 32, 8, 0, 6, -8, 10, 5, 9, 1, 79, 21, -1, 73, 22, -1, 35, -12, -1, 80, -14, -1, 173, -4, -1},
            {21, 0, 44, 8, -10, 6, 20, 20, 18, 5, 2, 86, -10, 0, 87, -10, 1, 88, -10, 2, 89, -10, 3, 90, -10, 4, 91,
            -10, 5, 92, -10, 6, 93, -10, 7, 94, -10, 8, 95, -10, 9, 96, -10, 10, 97, -10, 11, 98, -10, 12, 99, -10, 13,
            100, -10, 14, 101, -10, 15, 102, -10, 16, 103, -10, 17},
            {22, 1, 46, 8, -11, 6, 20, 21, 18, 8, 2, 105, -11, 0, 106, -11, 1, 107, -11, 2, 108, -11, 3, 109, -11, 4,
            110, -11, 5, 111, -11, 6, 112, -11, 7, 113, -11, 8, 114, -11, 9, 115, -11, 10, 116, -11, 11, 117, -11, 12,
            118, -11, 13, 119, -11, 14, 120, -11, 15, 121, -11, 16, 122, -11, 17},
            {50, 0, 25, 9, -7, 0, 0, 40, 0, 0, 1}, {51, 0, 0, 173, -25, 6, -25, 41, 0, 0, 1},
            {52, 0, 0, 173, -25, 6, -25, 42, 0, 0, 1}, {53, 0, 170, 0, -25, 6, -7, 42, 0, 0, 1},
            {42, 0, 33, 8, 0, 6, -72, 0, 2, 6, 1, 50, -7, -1, 51, 47, -1},
            {47, 5, 51, 8, 0, 6, 42, 51, 2, 6, 1, 5, 42, -1, 4, -42, -1},
            {48, 5, 52, 8, 0, 6, -7, 0, 2, 6, 1, 5, -7, -1, 4, -43, -1},
            {49, 5, 53, 8, 0, 6, -7, 0, 2, 6, 1, 5, -7, -1, 4, -72, -1},
            {40, 0, 33, 8, 0, 53, 49, 11, 6, 9, 1, 169, -40, -1, 170, -41, -1, 173, -5, -1, 64, -36, -1, 25, -19, -1,
            45, 48, -1}, {43, 0, 58, 8, 0, 6, -72, 31, 4, 9, 1, 157, -17, -1, 59, -18, -1, 57, 46, -1, 9, -36, -1},
            {44, 1, 157, 8, 44, 6, 43, 32, 0, 0, 1}, {45, 1, 59, 8, 45, 6, -39, 33, 0, 0, 1},
            {46, 1, 159, 8, -16, 6, 43, 23, 15, 11, 2, 0, -16, 15, 0, -16, 3, 0, -16, 11, 0, -16, 7, 0, -16, 4, 0, -16,
            9, 0, -16, 5, 0, -16, 14, 0, -16, 16, 0, -16, 8, 0, -16, 13, 0, -16, 0, 0, -16, 1, 0, -16, 2, 0, -16, 10},
            {41, 1, 64, 0, 0, 6, 0, 30, 4, 10, 3, 74, 41, -1, 75, 41, -1, 76, 41, -1, 77, 41, -1},
            {24, 1, 84, 8, -13, 6, 41, 0, 4, 6, 1, 60, -13, 0, 61, -13, 1, 62, -13, 2, 63, -13, 3},
            {25, 1, 84, 8, -13, 6, 48, 0, 4, 6, 1, 60, -13, 0, 61, -13, 1, 62, -13, 2, 63, -13, 3},
            {56, 5121, 174, 9, -36, 0, 0, 36, 0, 0, 1}, {54, 5121, 67, 9, -37, 0, 0, 34, 0, 0, 1},
            {55, 5121, 68, 9, -38, 0, 0, 35, 0, 0, 1},
            {2, 1, 29, 8, 0, 6, -72, 0, 3, 7, 1, 37, -30, 0, 78, -33, 1, 30, -35, -1},
            {7, 1, 30, 8, 0, 6, 2, 0, 7, 7, 1, 17, -34, 3, 168, -34, 4, 21, -34, 5, 22, -34, 6, 40, -34, 8, 41, -34, 9,
            70, -34, 10},
            {8, 1, 30, 8, 0, 6, 2, 0, 5, 7, 1, 21, -34, 11, 22, -34, 12, 40, -34, 14, 41, -34, 15, 70, -34, 16},
            {9, 1, 30, 8, 0, 6, 2, 0, 6, 7, 1, 21, -34, 11, 22, -34, 12, 42, -34, 13, 40, -34, 14, 41, -34, 15, 70, -34,
            16}, {4, 0, 31, 8, 0, 6, -72, 0, 4, 6, 1, 193, -60, -1, 32, -60, -1, 33, -60, -1, 39, 6, -1},
            {5, 0, 31, 0, 0, 6, 4, 3, 0, 0, 1}, {3, 0, 182, 0, 0, 6, -72, 2, 0, 0, 1},
            {6, 1, 39, 0, 0, 6, 4, 43, 1, 4, 4, 0, 6, -1}, {14, 5, 11, 8, 0, 0, 0, 0, 1, 6, 1, 12, -21, -1},
            {13, 5, 11, 8, 0, 0, 0, 0, 5, 7, 1, 12, -20, -1, 37, -30, 0, 78, -33, 1, 30, -35, -1, 15, 11, -1},
            {10, 5, 7, 8, 0, 6, -21, 50, 2, 6, 1, 5, -21, -1, 4, -22, -1},
            {11, 5, 15, 8, 0, 0, 0, 50, 2, 6, 1, 5, 13, -1, 4, -70, -1}};
    /**
     * Item picked at -60. Screen 3 shows string 204 plus this value, so only the four values 0 to
     * 3 set by -60 are expected.
     */
    private static int variantIndex;

    /**
     * Expected key sequence that paintScreen case 2 compares, in order, against
     * CoralCanvas.lastKey.
     */
    private int[] cheatCode = {'0', '0', '7', '8', '6', '0'};
    /**
     * Number of keys of cheatCode matched so far. A wrong key sets it back to 0, and a full match
     * also resets it after acting.
     */
    private int cheatProgress = 0;
    /**
     * Once set, left and right keys on drawMainMenu and drawSettings step the track or the round
     * between 0 and 17.
     */
    public static boolean cheatEntered = false;
    protected boolean ready;
    /**
     * Time of the last key press that reached onKey. -20 adds the time elapsed since then to
     * GameData.bestTime.
     */
    private long lastTouchTime;
    protected int menuValue;
    protected int menuIndex = -1;
    public int[] polyCoords;
    public int modelId = -1;
    public int originX;
    public int originY;
    /**
     * Line height of font 0, set by loadAssets. It stays 0 until then, so layouts drawn earlier
     * collapse their row spacing.
     */
    private static int rowHeight = 0;
    /**
     * Line height of font 1, set by loadAssets. Used for list spacing and keyboard rows.
     */
    private static int lineHeight = 0;
    /**
     * Makes sure the text replacement in string 183 runs once per run instead of on every paint of
     * screen 2.
     */
    private static boolean nameReplaced = false;
    /**
     * String index shown under the number keyboard: 190 for an empty entry and 191 for a number
     * already in trackTable. It is cleared by the keyboard's fire key, and while it is non-zero
     * drawStatusIcons hides the right soft key.
     */
    private static int errorCode = 0;
    /**
     * Bottom y returned when screen 51's wrapped text is drawn. Widget kind 6 on screen 47 starts
     * its list one lineHeight below it. It starts at -100 until case 51 has been painted.
     */
    private static int menuTop = -100;
    /**
     * X positions of the three columns of the key grid in drawControlsHelp.
     */
    private static final int[] columnX = {43, 73, 103};
    /**
     * Y positions of the four rows of the key grid. The fourth row holds only the middle key,
     * index 9.
     */
    private static final int[] rowY = {74, 99, 124, 149};
    /**
     * -8 stores the current setup in savedTrack, savedSlot, savedStage and savedMode, and -2
     * copies them back when quick-race mode is entered again.
     */
    private static int savedTrack = 0;
    private static int savedSlot = 0;
    /**
     * Starts at 2, so the first quick race without a stored setup gets counter 2.
     */
    private static int savedStage = 2;
    private static byte savedMode = 0;
    /**
     * Reset at the start of each paintScreen call and set when the focused track or rider is
     * locked. drawStatusIcons reads it afterwards to hide the left soft key on screens 21 and 22.
     */
    private static boolean showHint = false;
    Image soundImage;

    /**
     * Called by -6 before the start sound and ss.startRace, and before the state switches to 13.
     */
    protected abstract void beginRace();

    /**
     * Called as the last step of -70, after the times are saved and the HUD slide is updated.
     */
    public abstract void finishSession();

    /**
     * Must return vertex records of 12 bytes each (three big-endian floats), which parseModel
     * turns into a 2D outline.
     */
    public abstract ByteSlice loadShape(byte trackIndex);

    /**
     * The superclass is set up first with 20 as its last argument. Colors and text clipping are
     * then fixed, and goToNextScreen runs last so that the first screen is chosen with everything
     * in place. The second clipTop and clipBottom pair overwrites the first, leaving 61 and height
     * minus 30.
     */
    public void init(CoralCanvas host, int frames, int[][] table) {
        super.init(host, frames, table, 20);
        ready = true;
        colors[0] = 0x00FFFFFF;
        colors[1] = 0x00000000;
        colors[2] = 0x00000000;
        colors[8] = 0x00DDDDDD;
        colors[9] = 0x005555FF;
        colors[3] = 0x00000000;
        TextRenderer.clipTop = 53;
        TextRenderer.clipBottom = host.getHeight() - 16;

        TextRenderer.clipTop = 61;
        TextRenderer.clipBottom = host.getHeight() - 30;

        Coral.Debug.DebugLog.start();
        goToNextScreen();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Screens 10, 11, 13 and 14 pass no keys to onKey and do not update lastTouchTime. On every
     * other screen the key goes to onKey, and the press time is then stored for the idle-time
     * adjustment in -20.
     */
    public final void onKeyPressed(int key) {
        switch (getScreen()) {
            case 10:
            case 11:
            case 13:
            case 14:
                break;
            default:
                onKey(key);
                lastTouchTime = System.currentTimeMillis();
                break;
        }
    }

    /**
     * Picks the top menu. A paused game goes to 60. A loaded game goes to 59 or 62 depending on
     * whether browserLink equals "TRUE" or "FALSE", and any other value leaves the screen
     * unchanged. Otherwise the menu is screen 1.
     */
    private void goToNextScreen() {
        if (GameData.isPaused) {
            showScreen(60);
        } else if (GameData.isLoaded) {
            if (GameCanvas.browserLink.equals("TRUE")) {
                showScreen(59);
            } else if (GameCanvas.browserLink.equals("FALSE")) {
                showScreen(62);
            }
        } else {
            showScreen(1);
        }
    }

    /**
     * Handles the negative action codes from table rows and soft keys, and ignores unknown codes.
     * data is the pathTable row of the current round: judging by -5, entry 0 is the track, 1 the
     * counter and 2 the difficulty. Several cases call handleAction(-7) again to reuse its screen
     * routing.
     */
    protected void handleAction(int action) {
        SceneManager ss = GameData.sceneManager;
        int item = UiTables.focus;
        byte[] data = GameData.pathTable[ss.round];

        switch (action) {
            // Sets state 1 and copies GameData.trackCode to the midlet. Any exception is
            // swallowed, so the state change still holds.
            case -73:
                try {
                    CoralCanvas.state = 1;
                    MideNixMidlet.trackCode = GameData.trackCode;
                } catch (Exception ee) {
                }
                break;
            case -72:
                goToNextScreen();
                break;
            // Stops sound and waits 100 ms before setting state 1. Only when gameSelect matches
            // its fixed value and browserLink is "TRUE", it opens the URL for the current language
            // (0 to 4, other values use the English one) and ends the midlet. A failure there only
            // sets state 1 again.
            case -71: {
                GameData.soundPlayer.onExit();
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                CoralCanvas.state = 1;
                // Both string fields must be non-null, because equals is called on them.
                if (GameCanvas.gameSelect.equals("gmgwo") && GameCanvas.browserLink.equals("TRUE")) {
                    try {
                        switch (language) {
                            case 0: { System.out.println("ENGLISH"); GameCanvas.midlet.platformRequest(GameCanvas.urlEn); } break;
                            case 1: { System.out.println("FRENCH"); GameCanvas.midlet.platformRequest(GameCanvas.urlFr); } break;
                            case 2: { System.out.println("ITALIAN"); GameCanvas.midlet.platformRequest(GameCanvas.urlIt); } break;
                            case 3: { System.out.println("GERMAN"); GameCanvas.midlet.platformRequest(GameCanvas.urlDe); } break;
                            case 4: { System.out.println("SPANISH"); GameCanvas.midlet.platformRequest(GameCanvas.urlEs); } break;
                            default: { System.out.println("ENGLISH"); GameCanvas.midlet.platformRequest(GameCanvas.urlEn); } break;
                        }
                        GameCanvas.midlet.notifyDestroyed();
                    } catch (Exception e) {
                        CoralCanvas.state = 1;
                    }
                }
                break;
            }
            // Ends a race and leaves the game view for state 8. After the screen routing below,
            // the times are saved (an IOException is ignored), the HUD slide is updated and
            // finishSession runs, whatever the mode.
            case -70:
                GameData.raceState = 0;
                CoralCanvas.state = 8;
                CoralCanvas.pauseState = 3;
                // Mode 0 returns to setup screen 20. In mode 1, raceResult 3 advances the scene
                // manager and other results go to the results path through -7.
                if (GameData.sceneManager.mode == 0) {
                    showScreen(20);
                } else if (GameData.sceneManager.mode == 1) {
                    if (ss.raceResult == 3) {
                        ss.update();
                    } else {
                        handleAction(-7);
                    }
                }
                try {
                    ss.saveTimes();
                } catch (IOException e) {
                }
                HudRenderer.updateSlide(true);
                finishSession();
                break;
            // Returns from the upgrade screen. Except when coming back to screen 43, points and
            // upgrades are restored from the -36 snapshot and focus goes to 0, so spending is
            // undone. From 43 the spent points are kept.
            case -65:
                if (returnScreen != 43) {
                    GameData.sceneManager.roundPoints = savedFunds;
                    for (int i = 0; i < GameData.sceneManager.penaltyTotals.length; i++) {
                        GameData.sceneManager.penaltyTotals[i] = savedUpgrades[i];
                    }
                    focus = 0;
                }
                showScreen(returnScreen);
                break;
            // Shows screen 5 and then sets entry 2 of the row that current points to after
            // showScreen. Items 0, 1 and 2 give 193, 32 and 33, and any other item gives 39. These
            // are the same strings as the four items of row 4, so the detail screen is captioned
            // with the chosen item.
            case -60:
                variantIndex = item;
                showScreen(5);
                if (item == 0) {
                    layoutTable[current][2] = 193;
                    break;
                }
                if (item == 1) {
                    layoutTable[current][2] = 32;
                    break;
                }
                if (item == 2) {
                    layoutTable[current][2] = 33;
                    break;
                }
                layoutTable[current][2] = 39;
                break;
            // Resets season state with the true flag and shows screen 25. -42 does the same with
            // false and shows 43.
            case -43:
                ss.resetState(true);
                showScreen(25);
                break;
            case -42:
                ss.resetState(false);
                showScreen(43);
                break;
            // A finished season goes to screen 48. Otherwise it loads the round's track and
            // difficulty, with counter 9999.
            case -41:
                if (ss.finished) {
                    showScreen(48);
                    break;
                }
                // pathTable rows must hold at least three entries, since 0 and 2 are read here and
                // 1 by -5.
                ss.currentTrack = data[0];
                ss.difficulty = data[2];
                ss.counter = 9999;
                // Timed races build the standings screen directly. Otherwise raceResult 3 starts with
                // no deadline, and -6 begins the race.
                if (ss.timed) {
                    prepareRace();
                    break;
                }
                ss.raceResult = 3;
                GameData.deadline = 0L;
                navigate(52, 170, -6, -7);
                break;
            // Sets raceResult 2 with the round's track and difficulty and counter 9999. It then
            // shows screen 51 with caption 169, left action -6 (start) and right action -7.
            case -40:
                if (ss.finished) {
                    showScreen(48);
                    break;
                }
                ss.raceResult = 2;
                ss.currentTrack = data[0];
                ss.difficulty = data[2];
                ss.counter = 9999;
                navigate(51, 169, -6, -7);
                break;
            // Checks the entered number before moving on to screen 43. The data ends in a
            // terminator byte, so length 1 means nothing was typed and gives error 190. The digits
            // before the terminator are parsed, so bytes '2', '3', 0 give 23. Any trackTable entry
            // whose entry 1 equals it gives error 191, and the screen stays.
            case -39: {
                byte[] number = ss.playerNumber.getData();
                if (number.length == 1) {
                    errorCode = 190;
                    break;
                }
                int code = Integer.parseInt(new String(number, 0, number.length - 1));
                boolean found = false;
                for (int i = 0; i < GameData.trackTable.length; i++) {
                    if (GameData.trackTable[i][1] == code) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    errorCode = 191;
                    break;
                }
                showScreen(43);
                break;
            }
            // Clears savedSlot so that the -7 routing skips screen 55, then routes.
            case -38:
                ss.savedSlot = -1;
                handleAction(-7);
                break;
            // Clears resultSlot so that the -7 routing skips screen 54, then routes.
            case -37:
                ss.resultSlot = -1;
                handleAction(-7);
                break;
            // Takes the snapshot that -65 may restore, then opens upgrade screen 41 with caption
            // 64 and right action -65. Only the confirm action differs: 24 from screen 43 and -7
            // from anywhere else.
            case -36: {
                int currentScreen = getScreen();
                savedFunds = GameData.sceneManager.roundPoints;
                for (int i = 0; i < GameData.sceneManager.penaltyTotals.length; i++) {
                    savedUpgrades[i] = GameData.sceneManager.penaltyTotals[i];
                }
                if (currentScreen == 43) {
                    widgetOffset = 24;
                    returnScreen = currentScreen;
                    navigate(41, 64, widgetOffset, -65);
                    break;
                }
                widgetOffset = -7;
                returnScreen = currentScreen;
                navigate(41, 64, widgetOffset, -65);
                break;
            }
            // Opens an options screen with caption 30, toggle action -34 and the current screen id
            // in the right action slot. In mode 1, raceResult 2 picks row 8, 3 picks row 9 and
            // anything else row 7. Mode 0 always uses row 7.
            case -35:
                if (GameData.sceneManager.mode == 1) {
                    byte command = GameData.sceneManager.raceResult;
                    if (command == 2) {
                        navigate(8, 30, -34, getScreen());
                    } else if (command == 3) {
                        navigate(9, 30, -34, getScreen());
                    } else navigate(7, 30, -34, getScreen());
                } else {
                    navigate(7, 30, -34, getScreen());
                }
                break;
            // Flips the option whose index is entry 2 of the focused item. Any non-zero value
            // becomes 0, and 0 becomes 1.
            case -34: {
                int check = getElement(2);
                GameData.order[check] = GameData.order[check] == 0 ? 1 : 0;
                break;
            }
            case -33:
                GameData.order[1] = GameData.order[1] == 0 ? 1 : 0;
                break;
            case -30:
                GameData.order[0] = GameData.order[0] == 0 ? 1 : 0;
                // The sound player follows option 0 straight away.
                GameData.soundPlayer.enabled = GameData.order[0] == 1;
                break;
            // Fills the sort table and shows screen 50 with caption 164 and right action -19.
            case -26:
                ss.fillSortTableFixed();
                GameData.engine.setSoftKeys(true, 164, -19);
                break;
            // Pauses the canvas and feeds key 10 to onKey, as if that key had been pressed.
            case -23:
                GameData.canvas.pause();
                onKey(10);
                break;
            case -22:
                CoralCanvas.state = 1;
                break;
            // Leaves for state 8 and returns to the previous screen through goBack.
            case -21:
                CoralCanvas.state = 8;
                CoralCanvas.pauseState = 3;
                goBack();
                break;
            // Resumes the race in state 9. Both race clocks shift by now minus (startTime +
            // lapStartTime). With startTime 1000, lapStartTime 500 and now 5000, the shift is
            // 3500, giving lapStartTime 4000 and startTime 4500. bestTime also grows by the time
            // since the last key press.
            case -20: {
                CoralCanvas.state = 9;
                CoralCanvas.pauseState = 3;
                long resumeTime = System.currentTimeMillis() - (GameData.startTime + GameData.lapStartTime);
                GameData.lapStartTime += resumeTime;
                GameData.startTime += resumeTime;
                long idleTime = System.currentTimeMillis() - lastTouchTime;
                GameData.bestTime += idleTime;
                updateVisibility();
                goToNextScreen();
                break;
            }
            // After sorting, the soft keys depend on the season. Finished shows caption 27 with
            // action 56. Active with points left offers -36 (upgrades), active with none offers
            // -7, and inactive puts -7 on the right key.
            case -19:
                ss.sortByScores();
                if (ss.finished) {
                    setSoftKeys(true, 27, 56);
                } else if (ss.active) {
                    if (ss.roundPoints > 0) {
                        GameData.engine.setSoftKeys(true, 26, -36);
                    } else {
                        GameData.engine.setSoftKeys(true, 26, -7);
                    }
                } else GameData.engine.setSoftKeys(false, 26, -7);
                break;
            // Opens number entry (screen 45) with the cursor on digit 0, and clears pending keys
            // so the opening press is not typed.
            case -18:
                cursor = 0;
                showScreen(45);
                CoralCanvas.keys = 0;
                break;
            // Opens name entry (screen 44) with the cursor on cell 10, and clears pending keys for
            // the same reason.
            case -17:
                cursor = 10;
                showScreen(44);
                CoralCanvas.keys = 0;
                break;
            case -16:
                ss.level = (byte) getElement(2);
                showScreen(43);
                break;
            case -14:
                // difficulty cycles 0, 1, 2, 0.
                ss.difficulty++;
                if (ss.difficulty > 2) ss.difficulty = 0;
                break;
            // Stores the chosen grid offset and saves progress, ignoring an IOException, then
            // routes through -7.
            case -13:
                ss.gridOffset = (byte) getElement(2);
                try {
                    ss.saveProgress();
                } catch (IOException ee) {
                }
                handleAction(-7);
                break;
            // counter cycles 1 to 5: from 5 it goes to 6 and is set back to 1. Values at or below
            // 5 just step up, so a 9999 left by -41 resets to 1 on the first press.
            case -12:
                ss.counter++;
                if (ss.counter > 5) ss.counter = 1;
                break;
            case -11:
                // Only riders that are not locked are taken. getElement(2) is the entry
                // index.
                if (!ss.isRiderLocked(getElement(2))) {
                    ss.id = (byte) getElement(2);
                    showScreen(20);
                }
                break;
            case -10:
                // Only tracks that are not locked can be chosen.
                if (!ss.isTrackLocked(getElement(2))) {
                    ss.currentTrack = getElement(2);
                    showScreen(20);
                }
                break;
            // Stores the quick-race setup for -2 to restore before going back to the top menu.
            case -8:
                savedTrack = ss.currentTrack;
                savedSlot = ss.id;
                savedStage = ss.counter;
                savedMode = ss.difficulty;
                goToNextScreen();
                break;
            // Marks the season inactive and shows the first pending screen. A set resultSlot goes
            // to 54, otherwise a set savedSlot goes to 55, otherwise the standings on 40. -37 and
            // -38 clear one slot each to move down this chain.
            case -7:
                ss.active = false;
                if (ss.resultSlot != -1) showScreen(54);
                else if (ss.savedSlot != -1) showScreen(55);
                else showScreen(40);
                break;
            // The start sound plays only when option 0 is on. HUD visibility is set before
            // ss.startRace, and then state 13 hands control to the race.
            case -6:
                beginRace();
                if (GameData.order[0] == 1) {
                    GameData.soundPlayer.triggerPlay(0, 25, -1);
                }
                updateVisibility();
                ss.startRace();
                CoralCanvas.state = 13;
                break;
            // Starts a standard round from the pathTable row, including its counter. It restores
            // the last rank, leaves champion mode and shows screen 51 with caption 54, start on
            // the left and -7 on the right.
            case -5:
                if (ss.finished) {
                    showScreen(48);
                    break;
                }
                ss.raceResult = 4;
                ss.currentTrack = data[0];
                ss.difficulty = data[2];
                ss.counter = data[1];
                SeasonProgress.rank = SeasonProgress.lastRank;
                ss.championMode = false;
                navigate(51, 54, -6, -7);
                break;
            // Sets rank 12 before showing the start screen. Its right action slot receives 20, a
            // screen id rather than an action.
            case -4:
                ss.calculateStartingPositions();
                SeasonProgress.rank = 12;
                navigate(51, 54, -6, 20);
                break;
            // A paused game goes straight to screen 60. Otherwise season mode starts with id -1
            // and a reset season: screen 42 if ss.isLoaded(), else a fresh state and screen 43.
            case -3:
                if (GameData.isPaused) {
                    showScreen(60);
                    break;
                }
                ss.mode = 1;
                ss.id = -1;
                ss.resetSeason();
                if (ss.isLoaded()) {
                    showScreen(42);
                    break;
                }
                ss.resetState(false);
                showScreen(43);
                break;
            // Enters quick-race mode with grid offset 0 and the setup stored by -8, then shows
            // setup screen 20.
            case -2:
                ss.gridOffset = 0;
                ss.mode = 0;
                ss.currentTrack = savedTrack;
                ss.id = (byte) savedSlot;
                ss.counter = savedStage;
                ss.difficulty = savedMode;
                showScreen(20);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the standings. Rank comes from the time, and the offsets are filled from the deadline
     * or from 90000 when no deadline is set. With no deadline, the player's row at rank - 1 gets
     * time 0, so rank must be 1 to 12. The result shows on screen 50 with caption 172 and right
     * action -7.
     */
    public void prepareRace() {
        SeasonProgress ss = GameData.sceneManager;
        ss.updateRankFromTime();
        if (GameData.deadline == 0L) {
            ss.fillTimeOffsets(90000L, 0);
        } else {
            ss.fillTimeOffsets(GameData.deadline, 0);
        }
        ss.buildOrder();
        if (GameData.deadline == 0L) ss.sortTable[SeasonProgress.rank - 1][1] = 0L;
        setSoftKeys(true, 172, -7);
    }

    /**
     * Shows screen 50 first and then rewrites its row, so every caller lands on 50. With rightFlag
     * set, softB goes on the key labelled 9 in slots 3 and 4 and the other key is cleared. Without
     * it, softB goes on the key labelled 6 in slots 5 and 6 and slots 3 and 4 are cleared.
     */
    public void setSoftKeys(boolean rightFlag, int softA, int softB) {
        showScreen(50);
        int[] softArray = screens[current];
        softArray[2] = softA;
        if (rightFlag) {
            softArray[4] = softB;
            softArray[3] = 9;
            softArray[6] = 0;
            softArray[5] = 0;
        } else {
            softArray[4] = 0;
            softArray[3] = 0;
            softArray[6] = softB;
            softArray[5] = 6;
        }
    }

    /**
     * A non-negative i shows that screen and writes a as caption, b into slot 4 and c into slot 6,
     * leaving the labels in slots 3 and 5. A negative i runs as an action through handleAction,
     * and a, b and c are ignored.
     */
    private void navigate(int i, int a, int b, int c) {
        if (i >= 0) {
            showScreen(i);
            int[] softArray = screens[current];
            softArray[2] = a;
            softArray[4] = b;
            softArray[6] = c;
        } else handleAction(i);
    }

    /**
     * Draws per-screen content for the given id in font 0, then adds a hint caption and marker
     * when showHint was set. The font is saved at the start and restored at the end, so cases may
     * switch fonts freely. lighted is never set here, so the string 165 branch does not run.
     */
    protected final void paintScreen(Graphics g, int screen) {
        int helpY = 0;
        showHint = false;
        boolean lighted = false;
        SeasonProgress ss = GameData.sceneManager;
        saveFont();
        setFont(0);
        switch (screen) {
            case 2: {
                if (!nameReplaced) {
                    byte[] text = {36};
                    // The name in string 183 is replaced once per run. nameReplaced stops the replace
                    // from repeating on later frames.
                    StringTable.strings[183].replace("MIDENIX".getBytes(), text);
                    nameReplaced = true;
                }
                // Help text starts 20 px below the clip top, moved by the current scroll offset.
                helpY = TextRenderer.clipTop + scrollOffset;
                helpY += 20;
                drawMultiline(g, StringTable.strings[183].getData(), helpY, 0);
                // Key matching happens during paint, once per frame with keyHit set. A key out of
                // sequence starts the match over from the first key.
                if (CoralCanvas.keyHit) {
                    if (CoralCanvas.lastKey == cheatCode[cheatProgress])
                        cheatProgress++;
                    else
                        cheatProgress = 0;
                }
                // On a full match, and only if the game is not paused, palette color 8 changes,
                // all progress is cleared and cheatEntered is set. The progress count resets
                // either way.
                if (cheatProgress == cheatCode.length) {
                    if (!GameData.isPaused) {
                        GameData.engine.setPaletteColor(8, 16711680);
                        ss.clearAll();
                        cheatEntered = true;
                    }
                    cheatProgress = 0;
                }
            }
            break;
            case 3:
                helpY = TextRenderer.clipTop + scrollOffset;
                helpY += 20;
                drawMultiline(g, StringTable.strings[204 + variantIndex].getData(), helpY, 0);
                break;
            case 10:
                drawMainMenu(g);
                break;
            case 11:
                drawSettings(g);
                break;
            case 20:
                // The hint appears when the focused track is locked, drawn at the screen's
                // vertical center.
                drawTrackPreview(g, getElement(2));
                showHint = ss.isTrackLocked(getElement(2));
                helpY = centerY;
                break;
            case 21:
                // Focus is taken from entry 2 of the focused item before drawing, so
                // drawRiderDetails and the lock check use the rider index.
                focus = getElement(2);
                drawRiderDetails(g);
                showHint = ss.isRiderLocked(focus);
                helpY = frameHeights[0] + topPadding() + 9;
                break;
            case 23: {
                int trackNum = getElement(2);
                drawIndicator(g, centerX - 16, centerY, trackNum);
                // The description for the track sits eight font-0 rows above the bottom of the
                // screen.
                fonts[1].drawWrapped(g, screenWidth, screenHeight - (rowHeight << 3),
                        StringTable.strings[GameData.resourceIds[trackNum]].getData(), textAlign, 200, false);
                break;
            }
            case 30:
                drawUpgrades(g);
                break;
            case 31:
                drawPlayerInfo(g, centerY + 25);
                break;
            case 32:
                drawLabel(g, 110, StringTable.strings[160].getData(), ss.playerName.getData());
                drawKeyboard(g, false, 11, ss.playerName);
                break;
            case 33:
                drawLabel(g, 110, StringTable.strings[59].getData(), ss.playerNumber.getData());
                drawKeyboard(g, true, 3, ss.playerNumber);
                // An error from -39 is drawn below the number pad until the next fire key clears
                // it.
                if (errorCode != 0) {
                    fonts[0].drawWrapped(g, screenWidth, screenHeight - (rowHeight << 3),
                            StringTable.strings[errorCode].getData(), textAlign, 200, false);
                }
                break;
            case 34:
                // resultSlot must be a valid track index here, since it indexes both the preview
                // and string 86 plus the slot.
                drawTrackPreview(g, ss.resultSlot);
                fonts[1].drawWrapped(g, screenWidth, screenHeight - (rowHeight << 3),
                        StringTable.strings[86 + ss.resultSlot].getData(), textAlign, 200, false);
                break;
            case 35:
                focus = ss.savedSlot;
                drawRiderDetails(g);
                break;
            case 36:
                drawStats(g);
                break;
            case 40:
                drawRaceTable(g);
                break;
            case 41:
                drawTrackPreview(g, ss.currentTrack);
                fonts[1].drawWrapped(g, screenWidth, screenHeight - (rowHeight << 3),
                        StringTable.strings[86 + ss.currentTrack].getData(), textAlign, 200, false);
                break;
            case 42:
                drawTrackPreview(g, ss.currentTrack);
                fonts[1].drawWrapped(g, screenWidth, screenHeight - (rowHeight << 3),
                        StringTable.strings[86 + ss.currentTrack].getData(), textAlign, 200, false);
                // In a timed season, string 171 is drawn one row below the top frame.
                helpY = frameHeights[0] + topPadding() + rowHeight + 3;
                if (GameData.sceneManager.timed)
                    fonts[0].drawText(g, 5, helpY + 1, StringTable.strings[171].getData());
                break;
            case 43:
                // Four lines of growing width form a small downward arrow near the bottom center.
                g.setColor(0xFFFFF0);
                for (int i = 0; i < 4; i++) {
                    g.drawLine(centerX - 10 + i, screenHeight - 15 + 4 - i, centerX - 10 - i, screenHeight - 15 + 4 - i);
                }
                break;
            case 50:
                fonts[0].drawCentered(g, centerX, frameHeights[0] + topPadding() + rowHeight * 3,
                        StringTable.strings[16].getData());
                break;
            case 51:
                // The returned bottom y is kept in menuTop so that the list of screen 47 can start
                // below this text.
                menuTop = fonts[0].drawWrapped(g, screenWidth, frameHeights[0] + topPadding() + rowHeight,
                        StringTable.strings[192].getData(), textAlign, 200, false);
                break;
            case 52: {
                // Without an image the fill and picture are skipped and only the soft keys are
                // drawn.
                Image keyBitmap = GameData.loadImage();
                if (keyBitmap != null) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(keyBitmap, centerX - keyBitmap.getWidth() / 2, centerY - keyBitmap.getHeight() / 2, 0);
                }
                drawStatusIcons(g);
                break;
            }
            case 53:
                fonts[0].drawCentered(g, centerX, centerY - 10, StringTable.strings[2].getData());
                fonts[0].drawCentered(g, centerX, centerY + 10, StringTable.strings[3].getData());
                drawStatusIcons(g);
                break;
            case 54:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight - 20);
                // The logo is loaded on first paint and kept. A failed load leaves it null for the
                // next frame to retry.
                if (GameCanvas.logoImage == null) {
                    try {
                        GameCanvas.logoImage = Image.createImage("/res/splash_gmg_orange.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(GameCanvas.logoImage, 0, 0, 0);
                break;
            default:
                break;
        }
        if (showHint || lighted) {
            setFont(1);
            if (showHint) drawCaption(g, StringTable.strings[162], helpY, colors[2]);
            else drawCaption(g, StringTable.strings[165], helpY, colors[2]);
            drawHint(g, helpY);
        }
        restoreFont();
    }

    private void drawHint(Graphics g, int y) {
        drawImageHint(g, y, false);
    }

    /**
     * Draws the focus marker centered on the screen. With two set, a second copy goes one
     * lineHeight lower, for items that wrap onto two lines.
     */
    private void drawImageHint(Graphics g, int y, boolean two) {
        Image b = CoralCanvas.resources.getImage(873078373183727L);
        int helpX = centerX - (b.getWidth() >> 1);
        g.drawImage(b, helpX, y, 0);
        if (two)
            g.drawImage(b, helpX, y + lineHeight, 0);
    }

    /**
     * Player details come first, then three value rows from y 120, each rowHeight + 3 apart.
     */
    private void drawStats(Graphics g) {
        drawPlayerInfo(g, frameHeights[0] + 7);
        int y = 120;
        drawValueRow(g, y, StringTable.strings[175].getData(), GameData.sceneManager.seasonBonus);
        y += rowHeight + 3;
        drawValueRow(g, y, StringTable.strings[176].getData(), GameData.sceneManager.firstPlaceCount);
        y += rowHeight + 3;
        drawValueRow(g, y, StringTable.strings[177].getData(), GameData.sceneManager.bonusCount);
        y += rowHeight + 3;
    }

    /**
     * Name, then number, then the level indicator placed after the width of string 57 with a 15 px
     * margin.
     */
    private void drawPlayerInfo(Graphics g, int y) {
        drawLabel(g, y, StringTable.strings[160].getData(), GameData.sceneManager.playerName.getData());
        y += rowHeight + 3;
        drawLabel(g, y, StringTable.strings[59].getData(), GameData.sceneManager.playerNumber.getData());
        y += rowHeight + 3;
        drawTextRowPlain(g, y, 57, 0, 21);
        drawIndicator(g, 15 + fonts[0].textWidth(StringTable.strings[57]), y + 1, GameData.sceneManager.level);
    }

    /**
     * Shows total and unspent points, then moves points by key. Right (keys 8) moves one point
     * from roundPoints into the focused upgrade, capped at 100. Left (keys 4) moves one back. With
     * 3 points and an upgrade at 99, one right press gives 100 and 2 points, and further presses
     * change nothing.
     */
    private void drawUpgrades(Graphics g) {
        int y = frameHeights[0] + 7;
        y += 50;
        drawLabel(g, y, StringTable.strings[65].getData(), StringTable.strings[0].getData());
        fonts[0].drawInt(g, 20 + fonts[0].stringWidth(StringTable.strings[65].getData()), y + 1,
                GameData.sceneManager.totalPoints, 0);
        y += rowHeight + 3;
        drawLabel(g, y, StringTable.strings[66].getData(), StringTable.strings[0].getData());
        fonts[0].drawInt(g, 20 + fonts[0].stringWidth(StringTable.strings[66].getData()), y + 1,
                GameData.sceneManager.roundPoints, 0);
        // right moves a point into the focused upgrade, left takes it back
        if (CoralCanvas.keys == 8 && GameData.sceneManager.roundPoints > 0) {
            if (GameData.sceneManager.penaltyTotals[focus] < 100) {
                GameData.sceneManager.penaltyTotals[focus]++;
                GameData.sceneManager.roundPoints--;
            }
        } else if (CoralCanvas.keys == 4 && GameData.sceneManager.penaltyTotals[focus] > 0) {
            GameData.sceneManager.penaltyTotals[focus]--;
            GameData.sceneManager.roundPoints++;
        }
    }

    /**
     * Draws the focused rider from trackTable: f[0] picks the name at string 105 + f[0], f[1] is a
     * number, f[2] and f[3] pick strings at 123 and 132 offsets, and f[4] the indicator. The
     * portrait is a 30 px cell of a strip, shown by clipping and shifting the image by 30 per
     * rider.
     */
    private void drawRiderDetails(Graphics g) {
        int indOffset = topPadding();
        final int height = sidePadding();
        byte[] f = GameData.trackTable[focus];
        int startY = frameHeights[0] + topPadding();
        startY += 20;

        int startX = centerX - 30 - height;
        Image kb = CoralCanvas.resources.getImage(822539330378430L);
        g.setClip(startX, startY, 30, 30);
        g.drawImage(kb, startX - 30 * focus, startY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawIndicator(g, centerX + height, startY + 5, f[4]);
        startY += (kb.getHeight() + indOffset + 8);
        startY += 20;

        drawRow(g, startY, 0x0049, 0x0069 + f[0]);
        startY += rowHeight + 3;
        drawRow(g, startY, 0x003B, 0x0);
        fonts[0].drawInt(g, fonts[fontIndex].stringWidth(StringTable.strings[0x003B].getData()) + 20, startY + 1, f[1], 0);
        startY += rowHeight + 3;

        drawRow(g, startY, 0x0038, 0x007B + f[2]);
        startY += rowHeight + 3;
        drawRow(g, startY, 0x0055, 0x0084 + f[3]);
        startY += rowHeight + 10;
        startY += 20;
        // Four bars scaled in fixed point. A value of 50 on a 200 px bar gives (50 << 8) / 100 =
        // 128, then 128 * 200 >> 8 = 100 px.
        for (int bar = 0; bar < 4; bar++) {
            int fullWidth = screenWidth - (height << 1);
            g.setColor(0x00202020);
            g.fillRect(height, startY, fullWidth, rowHeight);
            int value = (GameData.speedTable[focus][bar] << 8) / 100 * fullWidth >> 8;
            g.setColor(0x00404040);
            g.fillRect(height, startY, value, rowHeight);

            byte[] text = StringTable.strings[0x004a + bar].getData();
            fonts[0].drawText(g, screenWidth - fonts[0].stringWidth(text) >> 1, startY + 1, text);

            startY += rowHeight + 2;
        }
    }

    /**
     * Draws an on-screen keyboard and edits input from the same frame's keys. The letter pad shows
     * four rows of ten characters from string 187 plus space and delete. The number pad shows only
     * the first row and delete. Each handled key clears CoralCanvas.keys, so one press acts once
     * and later checks in the same call see nothing.
     */
    private final void drawKeyboard(Graphics g, boolean number, int maxLength, ByteString input) {
        ByteString text = StringTable.strings[187];
        saveFont();
        setFont(1);
        int rowH = lineHeight;
        int y = 85;
        int x = 12;
        int spaceBetweenLetters = 16;
        x += 30;
        y += 60;

        g.setColor(11797048);
        // The highlight cell follows cursor: 40 and 41 cover the space and delete words, and grid
        // cells sit at column cursor % 10 and row cursor / 10. Cell 23 is drawn at column 3 of row
        // 2.
        if (cursor == 40) {
            g.fillRect(x - 2, y + 4 * (rowH + 3), fonts[fontIndex].stringWidth(StringTable.strings[188].getData()) + 4, rowH + 1);
        } else if (cursor == 41) {
            g.fillRect(4 + x + fonts[fontIndex].stringWidth(StringTable.strings[188].getData()), y + 4 * (rowH + 3),
                    fonts[fontIndex].stringWidth(StringTable.strings[189].getData()) + 4, rowH + 1);
        } else if (!number) {
            int width = fonts[fontIndex].stringWidth(text.substring(cursor, cursor + 1).getData()) + 5;
            g.fillRect(3 + x + (cursor - cursor / 10 * 10) * spaceBetweenLetters - 5, y + cursor / 10 * (rowH + 3), width, rowH + 1);
        } else if (cursor == 10) {
            g.fillRect(x - 2, y + rowH + 3, fonts[fontIndex].stringWidth(StringTable.strings[189].getData()) + 4, rowH + 1);
        } else {
            g.fillRect(2 + x + (cursor - cursor / 10 * 10) * spaceBetweenLetters - 5, y + cursor / 10 * (rowH + 3), 14, rowH + 1);
        }
        for (int i = 0; i < 10; i++) {
            fonts[fontIndex].drawText(g, x + i * spaceBetweenLetters, y + 0 * (rowH + 3) + 1, text.substring(i, i + 1).getData());
            if (!number) {
                fonts[fontIndex].drawText(g, x + i * spaceBetweenLetters, y + 1 * (rowH + 3) + 1, text.substring(i + 10, i + 11).getData());
                fonts[fontIndex].drawText(g, x + i * spaceBetweenLetters, y + 2 * (rowH + 3) + 1, text.substring(i + 20, i + 21).getData());
                fonts[fontIndex].drawText(g, x + i * spaceBetweenLetters, y + 3 * (rowH + 3) + 1, text.substring(i + 30, i + 31).getData());
            }
        }
        if (number) {
            fonts[fontIndex].drawText(g, x, y + 1 * (rowH + 3) + 1, StringTable.strings[189].getData());
        } else {
            fonts[fontIndex].drawText(g, x, y + 4 * (rowH + 3) + 1, StringTable.strings[188].getData());
            fonts[fontIndex].drawText(g, x + fonts[fontIndex].stringWidth(StringTable.strings[188].getData()) + 6,
                    y + 4 * (rowH + 3) + 1, StringTable.strings[189].getData());
        }
        restoreFont();

        // fire: 40 is space, 41 (or 10 on the number pad) deletes, else the letter under the cursor
        if ((CoralCanvas.keys & 0x10) == 16 || (CoralCanvas.keys & 0x100) == 256) {
            if (cursor == 40) {
                if (input.length() < maxLength) input.append(new ByteString(" ".getBytes(), 0, 1));
            } else if (cursor != 41 && (!number || cursor != 10)) {
                if (input.length() < maxLength) {
                    if (number) {
                        if (cursor < 10) input.append(text.substring(cursor, cursor + 1));
                    } else {
                        input.append(text.substring(cursor, cursor + 1));
                    }
                }
            } else if (input.length() > 1) {
                input.remove(input.length() - 2, input.length() - 1);
            }
            CoralCanvas.keys = 0;
            errorCode = 0;
        }
        // Right steps forward. On the letters, stepping past 35 jumps to space at 40, and 41 is
        // the limit. On the digits, 10 (delete) is the limit.
        if ((CoralCanvas.keys & 8) == 8) {
            if (number) {
                if (cursor < 10) cursor++;
            } else {
                if (cursor < 41) cursor++;
                if (cursor == 36) cursor = 40;
            }
            CoralCanvas.keys = 0;
        }
        // Left steps back to 0 at most. On the letters, stepping back from space at 40 lands on 39
        // and is moved to 35, skipping the empty cells.
        if ((CoralCanvas.keys & 4) == 4) {
            if (cursor > 0) cursor--;
            if (cursor == 39 && !number) cursor = 35;
            CoralCanvas.keys = 0;
        }
        // Down on the digits goes straight to delete. On the letters it adds 10 and sends any
        // result past 35 to space, so 31 becomes 41 and then 40.
        if ((CoralCanvas.keys & 2) == 2) {
            if (number) {
                cursor = 10;
            } else {
                if (cursor < 40) cursor += 10;
                if (cursor > 35) cursor = 40;
            }
            CoralCanvas.keys = 0;
        }
        // Up removes 10 from anything at 10 or more, so space at 40 goes to 30 and delete at 41 to
        // 31.
        if ((CoralCanvas.keys & 1) == 1) {
            if (cursor >= 10) cursor -= 10;
            CoralCanvas.keys = 0;
        }
    }

    /**
     * Draws twelve standings rows from sortTable. Entry 0 is an id and entry 1 a score or a time.
     * The rank is the row number, and a row matching the player's id gets the brighter colors.
     */
    private final void drawRaceTable(Graphics g) {
        int rowH = rowHeight;
        int iconOffset = sidePadding();
        int i = frameHeights[2] + topPadding() + (lineHeight << 1);
        i += 40;
        int columnWidth = screenWidth / 10;
        int eachHalfColumn = screenWidth / 10;
        int halfPage = centerX;
        setFont(0);
        SeasonProgress ss = GameData.sceneManager;

        // There are always 12 standing rows. The player row is highlighted when its id matches
        // the player's id.
        for (int j = 0; j < 12; j++) {
            if (GameData.sceneManager.sortTable[j][0] == GameData.sceneManager.id) {
                g.setColor(0x00404040);
                g.fillRect(iconOffset, i, screenWidth, rowH + 1);
                HudRenderer.fillBoxShadowRight(g, 0, i, eachHalfColumn + 22, rowH + 1, 255);
                HudRenderer.fillBoxShadowRight(g, 0, i, eachHalfColumn + 2, rowH + 1, 16711680);
            } else {
                g.setColor(0x00202020);
                g.fillRect(iconOffset, i, screenWidth, rowH + 1);
                HudRenderer.fillBoxShadowRight(g, 0, i, eachHalfColumn + 22, rowH + 1, 473488);
                HudRenderer.fillBoxShadowRight(g, 0, i, eachHalfColumn + 2, rowH + 1, 12781312);
            }
            fonts[0].drawInt(g, iconOffset, i + 1, j + 1, 2);
            // An id of -1 shows the player's own number and name. Other ids index trackTable for
            // the number and string 105 + id for the name.
            if (GameData.sceneManager.sortTable[j][0] == -1L) {
                fonts[0].drawText(g, eachHalfColumn + iconOffset + 5, i + 1, ss.playerNumber.getData());
                fonts[0].drawText(g, eachHalfColumn + iconOffset + 27, i + 1, ss.playerName.getData());
            } else {
                fonts[0].drawIntPadded(g, eachHalfColumn + iconOffset + 5, i + 1,
                        GameData.trackTable[(int) ss.sortTable[j][0]][1], 2, ' ');
                fonts[0].drawText(g, eachHalfColumn + iconOffset + 27, i + 1,
                        StringTable.strings[105 + (int) ss.sortTable[j][0]].getData());
            }
            // sortMode 1 shows the value as a plain number, and any other mode formats it as a
            // time.
            if (GameData.sceneManager.sortMode == 1) {
                drawNumber(g, (int) GameData.sceneManager.sortTable[j][1], eachHalfColumn + columnWidth + halfPage + columnWidth,
                        i + 1, 0, fontIndex);
            } else {
                drawTime(g, GameData.sceneManager.sortTable[j][1], eachHalfColumn + columnWidth + halfPage + columnWidth - 3,
                        i + 1, 0);
            }
            i += rowH + 4;
        }
    }

    /**
     * Draws the item list of a table row according to its widget kind in data[9]. Item i's string
     * is at data[11 + 3 * i] and its flag at data[13 + 3 * i].
     */
    protected final void drawMultiline(Graphics g, int[] data) {
        int rowH = rowHeight;
        switch (data[9]) {
            // Kind 5 shows only the focused item's text near the bottom, with arrows centered on
            // the wrapped block.
            case 5: {
                int i = data[11 + focus * 3];
                int lineOffset = screenHeight - (frameHeights[2] + topPadding() + lineHeight * 3);
                fonts[1].drawWrapped(g, screenWidth, lineOffset, StringTable.strings[i].getData(), textAlign, 200, false);
                int width = fonts[1].maxWidth;
                drawArrows(g, centerX - (width >> 1), lineOffset + ((fonts[1].lineCount - 1) * rowH >> 1), width);
                break;
            }
            case 6: {
                // Kind 6 is a centered list. It sits in the middle of the middle frame, or on
                // screen 47 under menuTop. With three items and lineHeight 12, total is 39,
                // centered in frameHeights[1].
                int total = (lineHeight + 1) * data[8];
                int y;
                if (getScreen() == 47) {
                    y = menuTop + lineHeight;
                } else {
                    y = frameHeights[0] + (frameHeights[1] - total) / 2;
                }
                for (int item = 0; item < data[8]; item++) {
                    boolean wrapped = false;
                    // For language 4 on screen 42, items are wrapped at width 270 instead of
                    // centered. A wrapped item 1 then gets the two-line marker.
                    if (language == 4 && getScreen() == 42) {
                        fonts[1].drawWrapped(g, screenWidth, y, StringTable.strings[data[11 + 3 * item]].getData(), textAlign, 270, false);
                        wrapped = true;
                    } else {
                        fonts[1].drawCentered(g, screenWidth >> 1, y, StringTable.strings[data[11 + 3 * item]].getData());
                    }
                    if (item == focus) {
                        if (wrapped && item == 1) {
                            drawImageHint(g, y, true);
                        } else {
                            drawHint(g, y);
                        }
                    }
                    y += lineHeight + 1;
                }
                break;
            }
            case 7: {
                int total = (lineHeight + 1) * data[8];
                int y = frameHeights[0] + (frameHeights[1] - total) / 2;
                for (int item = 0; item < data[8]; item++) {
                    // Kind 7 lists options. Flag -1 is a plain label. Flags 10 and 16 show strings
                    // 71 + value, and the others strings 178 + value, using GameData.order[flag].
                    int flag = data[13 + item * 3];
                    int startY = y;
                    if (flag == -1) {
                        fonts[1].drawCenteredInWidth(g, screenWidth, y, StringTable.strings[data[11 + 3 * item]].getData());
                    } else if (flag != 10 && flag != 16) {
                        // For flag 1 in languages 3 and 4, label and value take two lines. y moves
                        // one extra line, and the marker is drawn at both.
                        if (flag == 1 && (language == 3 || language == 4)) {
                            fonts[1].drawCenteredInWidth(g, screenWidth, y, StringTable.strings[data[11 + 3 * item]].getData());
                            y += lineHeight + 1;
                            fonts[1].drawCenteredInWidth(g, screenWidth, y, StringTable.strings[178 + GameData.order[flag]].getData());
                        } else {
                            fonts[1].drawPair(g, screenWidth + 2, y, StringTable.strings[data[11 + 3 * item]].getData(),
                                    StringTable.strings[178 + GameData.order[flag]].getData());
                        }
                    } else {
                        fonts[1].drawPair(g, screenWidth + 2, y, StringTable.strings[data[11 + 3 * item]].getData(),
                                StringTable.strings[71 + GameData.order[flag]].getData());
                    }
                    if (item == focus) {
                        if (flag == 1 && (language == 3 || language == 4)) {
                            drawHint(g, startY);
                            drawHint(g, startY + 13);
                        } else {
                            drawHint(g, startY);
                        }
                    }
                    y += lineHeight + 1;
                }
                break;
            }
            case 8: {
                int half = centerX;
                drawArrows(g, centerX - (half >> 1), 91, half);
                break;
            }
            case 9: {
                // Kind 9 is a right-aligned list with a marker image at the right edge beside the
                // focused item.
                int y = frameHeights[0] + 5;
                for (int item = 0; item < data[8]; item++) {
                    byte[] text = StringTable.strings[data[11 + 3 * item]].getData();
                    int width = fonts[1].stringWidth(text);
                    int x = screenWidth - width - 2;
                    fonts[1].drawText(g, x, y, text);
                    if (item == focus) {
                        Image image = CoralCanvas.resources.getImage(874396330488919L);
                        g.drawImage(image, screenWidth - image.getWidth(), y, 0);
                    }
                    y += lineHeight + 1;
                }
                break;
            }
            case 10: {
                int y = frameHeights[0] + 50;
                int textX = 32;
                y += 60;
                topPadding();
                int pad = sidePadding();
                int width = GameData.canvas.getWidth();
                // Kind 10 is one upgrade bar per item. Fill uses the same fixed-point scale as the
                // rider bars, so 25 points on a 160 px bar give 40 px. Arrows flank the focused
                // bar.
                for (int item = 0; item < data[8]; item++) {
                    int barWidth = width - (pad << 1);
                    g.setColor(2105376);
                    g.fillRect(pad, y - 2, barWidth, rowH + 4);
                    g.setColor(11797048);
                    g.fillRect(pad, y - 2, (GameData.sceneManager.penaltyTotals[item] << 8) / 100 * barWidth >> 8, rowH + 4);
                    fonts[0].drawText(g, textX, y, StringTable.strings[data[11 + 3 * item]].getData());
                    fonts[0].drawInt(g, textX + fonts[0].stringWidth(StringTable.strings[data[11 + 3 * item]].getData()) + 5, y,
                            GameData.sceneManager.penaltyTotals[item], 0);
                    if (item == focus) {
                        g.drawImage(CoralCanvas.resources.getImage(820812706326218L), pad + 5, y - 3, 0);
                        Image image = CoralCanvas.resources.getImage(821665970473758L);
                        g.drawImage(image, width - pad - 5 - image.getWidth(), y - 3, 0);
                    }
                    y += rowH + 7;
                }
                // the confirm key only shows once all points are spent or every upgrade is full
                if (GameData.sceneManager.roundPoints != 0 && !allUpgradesFull()) {
                    data[3] = 0;
                    data[4] = 0;
                    break;
                }
                data[3] = 184;
                data[4] = widgetOffset;
                break;
            }
            case 11: {
                int size = 32;
                int y = centerY + 7;
                // Kind 11 puts arrows 7 px below center around a 32 px gap.
                drawArrows(g, centerX - (size >> 1), y, size);
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only when all four upgrade totals have reached 100.
     */
    private boolean allUpgradesFull() {
        if (GameData.sceneManager.penaltyTotals[3] >= 100 && GameData.sceneManager.penaltyTotals[1] >= 100
                && GameData.sceneManager.penaltyTotals[0] >= 100 && GameData.sceneManager.penaltyTotals[2] >= 100) {
            return true;
        }
        return false;
    }

    /**
     * Builds both fonts from resource data, 8 px for font 0 and 12 px for font 1, and sets the
     * accented character list they share. loadAssets reads their line heights, so this must run
     * first. drawProgressBar also calls it once font 1's data exists.
     */
    public static void loadImages() {
        fonts = new TextRenderer[2];
        TextRenderer.accentedChars = new int[]{0x00a1, 0x00bf, 0x00c0, 0x00c1, 0x00c4, 0x00c8, 0x00c9, 0x00cc, 0x00cd, 0x00ce,
                0x00d1, 0x00d3, 0x00d6, 0x00d9, 0x00da, 0x00dc};

        fonts[0] = new TextRenderer();
        fonts[0].setup(CoralCanvas.resources.getData(20949574420L), 8, 8, 0);
        fonts[0].spacing = 1;
        fonts[1] = new TextRenderer();
        fonts[1].setup(CoralCanvas.resources.getData(8335616390161L), 12, 12, 0);
    }

    /**
     * Reads line heights from the fonts and the top and bottom frame images. The middle frame
     * height is whatever the screen leaves: a 320 px screen with frames of 50 and 30 gets 240.
     */
    public void loadAssets() {
        rowHeight = fonts[0].getLineHeight();
        lineHeight = fonts[1].getLineHeight();
        frameImages[0] = CoralCanvas.resources.getImage(807047085229023L);
        frameImages[2] = CoralCanvas.resources.getImage(801960742647065L);
        for (int i = 0; i < frameCount; i++) {
            if (frameImages[i] != null)
                frameHeights[i] = frameImages[i].getHeight();
        }
        frameHeights[1] = screenHeight - (frameHeights[0] + frameHeights[2]);
    }

    /**
     * The left arrow shows unless the first item has focus. The right arrow shows unless focus is
     * on the last item, counted from entry 8 of the current row.
     */
    private final void drawArrows(Graphics g, int left, int offset, int width) {
        if (focus != 0) {
            Image img = CoralCanvas.resources.getImage(820812706326218L);
            g.drawImage(img, left - img.getWidth() - 5, offset, 0);
        }
        if (focus < screens[current][8] - 1) {
            g.drawImage(CoralCanvas.resources.getImage(821665970473758L), left + width + 5, offset, 0);
        }
    }

    // vertices are 12 bytes of float x, y, z; only x and z are kept, scaled down
    private final int[] parseModel(ByteSlice shape) {
        int vertexCount = shape.getLength() / 4 / 3;
        int[] coords = new int[vertexCount * 2];
        int offset = 0;
        for (int i = 0; i < shape.getLength(); i += 12) {
            coords[offset++] = (int) Float.intBitsToFloat(MeshUtil.readIntBE(shape.getData(), i + shape.getOffset())) / 20;
            coords[offset++] = (int) Float.intBitsToFloat(MeshUtil.readIntBE(shape.getData(), i + shape.getOffset() + 8)) / 20;
        }

        // find rectangle to keep polygon in
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        for (int i = 0; i < coords.length; i += 2) {
            int xx = coords[i];
            if (xx < minX) minX = xx;
            xx = coords[i + 1];
            if (xx < minY) minY = xx;
        }

        // correct the polygon
        originX = minX;
        originY = minY;
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] -= originX;
            coords[i + 1] -= originY;
        }
        return coords;
    }

    /**
     * Reparses only when the id changes, so repeated paints reuse polyCoords. computeBounds runs
     * right after each parse, and drawing code reads the bounds it sets. HUD lines are switched on
     * on every call.
     */
    private final void setModel(int id) {
        if (modelId != id) {
            polyCoords = parseModel(loadShape((byte) id));
            HudRenderer.computeBounds(polyCoords);
            modelId = id;
        }
        HudRenderer.showLines = true;
    }

    /**
     * setModel must run before setOffset here, since the centering reads the bounds that a fresh
     * parse sets.
     */
    protected final void drawTrackPreview(Graphics g, int trackIndex) {
        int padding = frameHeights[0] + topPadding();
        byte[] lastTrackText = StringTable.strings[22].getData();
        drawLabel(g, padding, lastTrackText, HudRenderer.formatTime(SeasonProgress.bestTimes[trackIndex]).getData());
        drawIndicator(g, screenWidth - 32 - sidePadding(), padding, trackIndex);
        setModel(trackIndex);
        HudRenderer.setOffset(centerX - (HudRenderer.maxWidth >> 1), centerY - (HudRenderer.maxHeight >> 1));
        HudRenderer.drawTrack(g, polyCoords, 0xFFFFFF);
    }

    /**
     * Switches every HUD part on, then the options switch parts off. In season mode, raceResult 2
     * hides the clock and uses options 11 to 16. raceResult 3 keeps the clock when option 13 is
     * on. Other results and quick races hide the clock and use options 3 to 10. Scaling is turned
     * off when its option is 1, the others when theirs is 0.
     */
    protected final void updateVisibility() {
        HudRenderer.showTop = true;
        HudRenderer.showBottom = true;
        HudRenderer.showClock = true;
        HudRenderer.showLeftTime = true;
        HudRenderer.showRightTime = true;
        HudRenderer.showLines = true;
        HudRenderer.showDial = true;
        HudRenderer.scaled = true;

        if (GameData.sceneManager.mode == 1) {
            switch (GameData.sceneManager.raceResult) {
                case 2: {
                    HudRenderer.showTop = false;
                    HudRenderer.showBottom = false;
                    HudRenderer.showClock = false;
                    if (GameData.order[15] == 0) HudRenderer.showDial = false;
                    if (GameData.order[11] == 0) HudRenderer.showLeftTime = false;
                    if (GameData.order[12] == 0) HudRenderer.showRightTime = false;
                    if (GameData.order[16] == 1) HudRenderer.scaled = false;
                    if (GameData.order[14] == 0) HudRenderer.showLines = false;
                }
                break;
                case 3: {
                    HudRenderer.showTop = false;
                    HudRenderer.showBottom = false;
                    if (GameData.order[13] == 0) HudRenderer.showClock = false;
                    if (GameData.order[15] == 0) HudRenderer.showDial = false;
                    if (GameData.order[11] == 0) HudRenderer.showLeftTime = false;
                    if (GameData.order[12] == 0) HudRenderer.showRightTime = false;
                    if (GameData.order[16] == 1) HudRenderer.scaled = false;
                    if (GameData.order[14] == 0) HudRenderer.showLines = false;
                }
                break;

                default: {
                    HudRenderer.showClock = false;
                    if (GameData.order[3] == 0) HudRenderer.showTop = false;
                    if (GameData.order[4] == 0) HudRenderer.showBottom = false;
                    if (GameData.order[9] == 0) HudRenderer.showDial = false;
                    if (GameData.order[5] == 0) HudRenderer.showLeftTime = false;
                    if (GameData.order[6] == 0) HudRenderer.showRightTime = false;
                    if (GameData.order[10] == 1) HudRenderer.scaled = false;
                    if (GameData.order[8] == 0) HudRenderer.showLines = false;
                }
            }
        } else {
            HudRenderer.showClock = false;
            if (GameData.order[3] == 0) HudRenderer.showTop = false;
            if (GameData.order[4] == 0) HudRenderer.showBottom = false;
            if (GameData.order[9] == 0) HudRenderer.showDial = false;
            if (GameData.order[5] == 0) HudRenderer.showLeftTime = false;
            if (GameData.order[6] == 0) HudRenderer.showRightTime = false;
            if (GameData.order[10] == 1) HudRenderer.scaled = false;
            if (GameData.order[8] == 0) HudRenderer.showLines = false;
        }
    }

    /**
     * Shows the quick-race setup: track indicator and outline, track and rider names, a 1 to 5
     * strip with the current counter highlighted, and the difficulty strip. With counter 3, the
     * third digit gets the box.
     */
    protected final void drawMainMenu(Graphics g) {
        SeasonProgress ss = GameData.sceneManager;
        int padding = frameHeights[0] + topPadding();
        int indOffset = sidePadding();

        drawIndicator(g, indOffset, padding, ss.currentTrack);
        padding += 25;
        setModel((byte) ss.currentTrack);
        HudRenderer.setOffset(indOffset, padding);
        HudRenderer.drawTrack(g, polyCoords, 0xFFFFFF);

        int yOffset = 185;
        drawRow(g, yOffset, 0x004f, 0x0056 + ss.currentTrack);
        yOffset += rowHeight + 2;
        drawRow(g, yOffset, 0x0049, 0x0069 + ss.id);
        yOffset += rowHeight + 2;
        drawRow(g, yOffset, 0x0023, 0x0);

        for (int i = 0; i < 5; i++) {
            int spacing = fonts[0].textWidth(StringTable.strings[0x23]) + 15;
            if (i + 1 == ss.counter) {
                g.setColor(11797048);
                g.fillRect(indOffset + spacing + i * 10 - 2, yOffset, 9, rowHeight + 1);
            }
            fonts[0].drawInt(g, indOffset + spacing + i * 10, yOffset + 1, i + 1, 0);
        }
        yOffset += rowHeight + 2;
        drawTextRowPlain(g, yOffset, 0x0050, 0x0, 22);
        drawProgressRow(g, indOffset + 50, yOffset + 1, ss.difficulty, true);
        restoreFont();

        // With cheatEntered set, right and left step the track, clamped to 0 to 17, even while
        // this screen is only being painted.
        if (cheatEntered) {
            if (CoralCanvas.keys == 8) {
                ss.currentTrack++;
                if (ss.currentTrack > 17) ss.currentTrack = 17;
            }
            if (CoralCanvas.keys == 4) {
                ss.currentTrack--;
                if (ss.currentTrack < 0) ss.currentTrack = 0;
            }
        }
    }

    private void drawRow(Graphics g, int y, int textIndex, int textValue) {
        drawBar(g, y, StringTable.strings[textIndex].getData(), StringTable.strings[textValue].getData(), rowHeight, 0, false);
    }

    /**
     * nameLength sets only the height of the dark background. The label tab still uses rowHeight.
     */
    private void drawTextRowPlain(Graphics g, int y, int textIndex, int textValue, int nameLength) {
        drawBar(g, y, StringTable.strings[textIndex].getData(), StringTable.strings[textValue].getData(), nameLength, 0, false);
    }

    private void drawLabel(Graphics g, int y, byte[] text1, byte[] text2) {
        drawBar(g, y, text1, text2, rowHeight, 0, false);
    }

    private void drawValueRow(Graphics g, int y, byte[] text, int textValue) {
        drawBar(g, y, text, StringTable.strings[0].getData(), rowHeight, textValue, true);
    }

    /**
     * The dark band is rowH + 1 tall across the canvas. The label tab is the label width plus 10,
     * with two 1 px steps tapering its right edge. The value follows at label width + 12 from the
     * side padding, as text or, with number set, as textValue.
     */
    private void drawBar(Graphics g, int y, byte[] text1, byte[] text2, int rowH, int textValue, boolean number) {
        int offset = sidePadding();
        int lineLength = fonts[0].stringWidth(text1);

        g.setColor(0x00202020);
        g.fillRect(0, y, GameData.canvas.getWidth(), rowH + 1);
        g.setColor(11797048);
        g.fillRect(0, y, lineLength + 10, rowHeight + 1);
        g.fillRect(lineLength + 10, y + 1, 1, rowHeight - 1);
        g.fillRect(lineLength + 11, y + 2, 1, rowHeight - 3);
        fonts[0].drawText(g, offset, y + 1, text1);
        if (number) {
            fonts[0].drawInt(g, offset + lineLength + 12, y + 1, textValue, 0);
        } else fonts[0].drawText(g, offset + lineLength + 12, y + 1, text2);
    }

    /**
     * Shows the current season round: track outline, a single difficulty cell, then track name,
     * the 1-based round (round 0 shows 1), counter, grid string 60 + gridOffset and the first
     * score.
     */
    protected final void drawSettings(Graphics g) {
        int imgh = sidePadding();

        byte[] data = GameData.pathTable[GameData.sceneManager.round];
        int y = 111;
        y += 17;
        setModel(data[0]);
        HudRenderer.setOffset(imgh - 2, y - HudRenderer.maxHeight - rowHeight + 2);
        HudRenderer.drawTrack(g, polyCoords, 0xffffff);
        int i = 100 + rowHeight + 2;
        i += 33;
        drawProgressRow(g, imgh, i, data[2], false);
        i += 50;
        drawLabel(g, i, StringTable.strings[0x004f].getData(), StringTable.strings[0x0056 + data[0]].getData());
        i += rowHeight + 3;
        drawValueRow(g, i, StringTable.strings[0x00a7].getData(), GameData.sceneManager.round + 1);
        i += rowHeight + 3;
        drawValueRow(g, i, StringTable.strings[0x0023].getData(), data[1]);
        i += rowHeight + 3;
        drawLabel(g, i, StringTable.strings[0x0054].getData(),
                StringTable.strings[0x003c + GameData.sceneManager.gridOffset].getData());
        drawValueRow(g, i + (rowHeight + 3), StringTable.strings[0x00a4].getData(), GameData.sceneManager.scores[0]);

        // With cheatEntered set, right and left step the round, clamped to 0 to 17.
        if (cheatEntered) {
            if (CoralCanvas.keys == 8) {
                GameData.sceneManager.round++;
                if (GameData.sceneManager.round > 17) GameData.sceneManager.round = 17;
            }
            if (CoralCanvas.keys == 4) {
                GameData.sceneManager.round--;
                if (GameData.sceneManager.round < 0) GameData.sceneManager.round = 0;
            }
        }
    }

    /**
     * Shows one 32 by 20 cell of a horizontal strip, offset by 32 per index, then resets the clip
     * to the full canvas.
     */
    public final void drawIndicator(Graphics g, int x, int y, int trackIndex) {
        Image kb = CoralCanvas.resources.getImage(857239080363264L);
        g.setClip(x, y, 32, 20);
        g.drawImage(kb, x - 32 * trackIndex, y, 0);
        g.setClip(0, 0, GameData.canvas.getWidth(), GameData.canvas.getHeight());
    }

    /**
     * Cells are 25 by 20. The image is drawn at x each time, so each clipped segment shows its own
     * column of the strip. The strip's top row is used for the chosen value, and the row below it
     * for the others.
     */
    private void drawProgressRow(Graphics g, int x, int i, int value, boolean showAll) {
        Image kb = CoralCanvas.resources.getImage(864951622718016L);
        if (showAll) {
            // all three segments, the chosen one from the lit row of the strip
            for (int elem = 0; elem < 3; elem++) {
                g.setClip(x + elem * 25, i, 25, 20);
                if (value == elem) g.drawImage(kb, x, i, 0);
                else g.drawImage(kb, x, i - 20, 0);
            }
            g.setClip(0, 0, GameData.canvas.getWidth(), GameData.canvas.getHeight());
            g.setColor(11797048);
            g.drawRect(x + value * 25, i, 25, 20);
        } else {
            g.setClip(x, i, 25, 20);
            g.drawImage(kb, x - value * 25, i, 0);
            g.setClip(0, 0, GameData.canvas.getWidth(), GameData.canvas.getHeight());
        }
    }

    /**
     * Draws the row's caption and soft-key labels. Language 4 on screen 47 uses caption 45
     * instead. The left label is hidden on screens 21 and 22 while a lock hint shows. The right
     * label is hidden while errorCode is set.
     */
    protected void drawStatusIcons(Graphics g) {
        int[] softArray = screens[current];
        saveFont();
        setFont(1);
        int icon = softArray[2];
        if (language == 4 && getScreen() == 47) icon = 45;
        if (icon != 0) {
            fonts[fontIndex].drawText(g, sidePadding(), frameImages[0].getHeight() - 17, StringTable.strings[icon].getData());
        }
        setFont(0);
        int left = softArray[3];
        if (left != 0 && (getScreen() != 22 && getScreen() != 21 || !showHint)) {
            fonts[fontIndex].drawText(g, leftSoftKeyX(left), softKeyY(), StringTable.strings[left].getData());
        }
        int right = softArray[5];
        if (right != 0 && errorCode == 0) {
            fonts[fontIndex].drawText(g, rightSoftKeyX(right), softKeyY(), StringTable.strings[right].getData());
        }
        restoreFont();
    }

    /**
     * Draws 0-terminated text as lines split at '|'. Each line is wrapped at width 270 and y moves
     * down by what was drawn. Then it records the widest line and the line count on the font and
     * sets the scroll markers. lineBuffer must hold the longest line plus its terminator.
     */
    public void drawMultiline(Graphics g, byte[] text, int y, int xOffset) {
        int previousIndex = 0;
        int maxWidth = 0;
        int lineNum = 0;
        // The loop ends after the first 0 byte, so the text must be 0-terminated or indexing runs
        // off the array.
        for (int i = 0; i == 0 || text[i - 1] != 0; i++) {
            if ((text[i] == '|') || (text[i] == 0x00)) {
                // Each '|' and the final 0 end a line. The bytes before it are copied into
                // lineBuffer with a 0 terminator and drawn wrapped, and y advances by the height
                // that was drawn.
                System.arraycopy(text, previousIndex, lineBuffer, 0, i - previousIndex);
                lineBuffer[i - previousIndex] = 0;
                y = fonts[fontIndex].drawWrapped(g, screenWidth, y, lineBuffer, textAlign, 270, false);
                previousIndex = i + 1;
                if (fonts[fontIndex].maxWidth > maxWidth) maxWidth = fonts[fontIndex].maxWidth;
                lineNum++;
            }
        }
        fonts[fontIndex].maxWidth = maxWidth;
        fonts[fontIndex].lineCount = lineNum;

        int help_5, help_1x;
        g.setColor(11797048);
        help_5 = (screenWidth >> 1) + 5 + xOffset;
        help_1x = screenHeight - 10;
        // Text reaching clipBottom sets moreBelow with a down arrow. A negative scrollOffset sets
        // moreAbove with an up arrow just right of center.
        if (y >= TextRenderer.clipBottom) {
            for (int i = 0; i < 4; i++) g.drawLine(help_5 - 10 + i, help_1x + 4 - i, help_5 - 10 - i, help_1x + 4 - i);
            moreBelow = true;
        } else moreBelow = false;
        if (scrollOffset < 0) {
            for (int i = 0; i < 4; i++) g.drawLine(help_5 + i, help_1x + i, help_5 - i, help_1x + i);
            moreAbove = true;
        } else moreAbove = false;
    }

    /**
     * Draws one key image moved 32 right and 56 down. The key's character is taken from string 187
     * at elem and centered in 32 px.
     */
    private final void drawImageLabel(Graphics g, Image image, int x, int y, int elem) {
        x += 32;
        y += 32 + 24;

        byte[] str = StringTable.strings[0xBB].substring(elem, elem + 1).getData();
        int helpX = (32 - fonts[fontIndex].stringWidth(str)) / 2;

        g.drawImage(image, x, y, 0);
        fonts[fontIndex].drawText(g, x + helpX, y + 6, str);
    }

    /**
     * Clears the screen and shows the 3 by 3 key grid plus key 9. It captions the control mode and
     * lights that mode's keys, then draws the loading bar. Fonts are saved after the first
     * setFont, so restoreFont returns to font 1.
     */
    public void drawControlsHelp(Graphics g, int mode, int progress) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        setFont(1);
        fonts[fontIndex].drawText(g, sidePadding(), frameImages[0].getHeight() - 17, StringTable.strings[10].getData());
        saveFont();
        setFont(1);
        Image highlight = CoralCanvas.resources.getImage(882362482961222L);
        Image key = CoralCanvas.resources.getImage(876429414026835L);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawImageLabel(g, key, columnX[col], rowY[row], row * 3 + col);
            }
            drawImageLabel(g, key, columnX[1], rowY[3], 9);
        }
        if (highlight != null) {
            // With option 1 on and mode not 2, the mode moves to another caption set: mode + 5,
            // less one above 6. So 0 becomes 5, 1 becomes 6, 3 becomes 7 and 4 becomes 8.
            if (GameData.order[1] == 1 && mode != 2) {
                mode += 5;
                if (mode > 6) {
                    mode--;
                }
            }
            ByteString caption = StringTable.strings[194 + mode];
            setFont(0);
            int x = centerX - fonts[fontIndex].textWidth(caption) / 2;
            int y = (topPadding() + frameHeights[0] + (centerY - 35)) / 2;
            fonts[fontIndex].drawWrapped(g, screenWidth, y, caption.getData(), textAlign, 270, false);
            setFont(1);
            // light up the keys used in this mode
            switch (mode) {
                case 0:
                case 5:
                    drawImageLabel(g, highlight, columnX[1], rowY[0], 1);
                    break;
                case 1:
                case 6:
                    drawImageLabel(g, highlight, columnX[0], rowY[0], 0);
                    drawImageLabel(g, highlight, columnX[2], rowY[0], 2);
                    break;
                case 2:
                    drawImageLabel(g, highlight, columnX[0], rowY[1], 3);
                    drawImageLabel(g, highlight, columnX[2], rowY[1], 5);
                    break;
                case 3:
                case 7:
                    drawImageLabel(g, highlight, columnX[1], rowY[2], 7);
                    break;
                case 4:
                case 8:
                    drawImageLabel(g, highlight, columnX[0], rowY[2], 6);
                    drawImageLabel(g, highlight, columnX[2], rowY[2], 8);
                    break;
                default:
                    break;
            }
        }
        restoreFont();
        drawLoadingBar(g, progress);
    }

    /**
     * Fills width * percent / 100 pixels, so 37 on 200 gives 74. The label box needs font 0. Until
     * fonts exist, a request for text builds them once their data has loaded.
     */
    public void drawProgressBar(Graphics g, int percent, boolean showText) {
        int pad = sidePadding();
        int y = screenHeight - topPadding() - 4;
        int width = screenWidth - pad - pad;
        int barHeight = 4;
        g.setColor(colors[8]);
        g.drawRect(pad - 1, y - 1, width + 1, barHeight);
        g.setColor(colors[9]);
        g.fillRect(pad, y, width * percent / 100, barHeight - 1);
        if (fonts != null && fonts[0] != null && showText) {
            saveFont();
            setFont(0);
            int boxWidth = fonts[fontIndex].textWidth(StringTable.strings[10]) + 4;
            g.setColor(0);
            g.fillRect(pad, y - 14, boxWidth, 12);
            fonts[fontIndex].drawString(g, pad + 2, y - 12, StringTable.strings[10]);
            restoreFont();
        } else if (showText) {
            // fonts can be built as soon as their data is available
            if (CoralCanvas.resources.getData(8335616390161L) != null) {
                loadImages();
            }
        }
    }

    public void drawLoadingBar(Graphics g, int percent) {
        drawProgressBar(g, percent, true);
    }

    /**
     * Returns 1 when a fire bit selects the highlighted language and applies it to the resources,
     * 0 when key 0x200 exits, and -1 otherwise. Only languages whose bit is set in mask are listed
     * and reachable. The list is drawn only when forceRedraw is set.
     */
    public final int selectLanguage(Graphics g, int mask, int keys) {
        String[] names = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "Dutch", "Portuguese"};
        String[] selectLabels = {"SELECT", "SELECT.", "SEL.", "AUSW.", "SELEC.", "", ""};
        String[] exitLabels = {"EXIT", "SORTIR", "ESCI", "BEENDEN", "SALIR", "", ""};
        int result = -1;
        int first = MeshUtil.lowestSetBit(mask);
        int last = MeshUtil.highestSetBit(mask);
        // The screen is redrawn only when forceRedraw is set. Key handling below runs every call.
        if (CoralCanvas.forceRedraw) {
            CoralCanvas.forceRedraw = false;
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int height = font.getHeight();
            g.setColor(colors[0]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int pad = sidePadding();
            int boxWidth = screenWidth - (pad + pad);
            int y = centerY - 40;
            g.setFont(font);
            for (int lang = first; lang <= last; lang++) {
                if (MeshUtil.testBit(mask, lang)) {
                    if (language == lang) {
                        int boxY = y - 3;
                        g.setColor(0);
                        g.fillRoundRect(pad + 20, boxY + 1, boxWidth - 40, height + 4, 16, 16);
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(names[lang], screenWidth >> 1, y, 0);
                    int flagHeight = 14;
                    int flagWidth = 18;
                    Image flags = CoralCanvas.resources.getImage(892532591152954L);
                    if (flags != null) {
                        int flagX = (screenWidth >> 1) - (flagWidth << 1);
                        g.setClip(flagX, y - 1, flagWidth, flagHeight);
                        g.drawImage(flags, flagX - lang * flagWidth, y - 1, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    y += height + 4;
                }
            }
            int softY = screenHeight - height;
            g.setColor(colors[3]);
            g.drawString(selectLabels[language], leftKeyX(g, selectLabels[language]), softY, 0);
            g.drawString(exitLabels[language], rightKeyX(g, exitLabels[language]), softY, 0);
        }
        if (CoralCanvas.keyHit) {
            if (keys == 1) {
                CoralCanvas.keyHit = false;
                // Up and down move to the previous or next set bit. The moves stay between the
                // lowest and highest set bits, so the search loops always find a bit. With mask
                // 10101 binary, up from 2 skips 1 and lands on 0.
                if (language > first) {
                    while (!MeshUtil.testBit(mask, --language)) {}
                }
            } else if (keys == 2) {
                CoralCanvas.keyHit = false;
                if (language < last) {
                    while (!MeshUtil.testBit(mask, ++language)) {}
                }
            }
        }
        if ((keys & 0x10) != 16 && (keys & 0x100) != 256) {
            if ((keys & 0x200) == 512) {
                CoralCanvas.keys = 0;
                CoralCanvas.keyHit = false;
                result = 0;
            }
        } else {
            CoralCanvas.keys = 0;
            CoralCanvas.keyHit = false;
            result = 1;
            CoralCanvas.resources.setLanguage(language);
        }
        return result;
    }

    /**
     * Asks whether to enable sound in the current language, with the image at the top. It returns
     * 1 for a fire bit, 0 for key 0x200 and -1 while no answer is given. The screen is drawn only
     * on forceRedraw, while key checks run on every call.
     */
    public final int askSound(Graphics g, int keys) {
        int result = -1;
        String[] questions = {"Enable Audio?", "Activer l'Audio?", "Attiva l'Audio?", "Ton anschalten?",
                "\u00bfPermitir Sonido?", "", ""};
        String[] yesLabels = {"Yes", "Oui", "S\u00ec", "Ja", "S\u00ed", "", ""};
        String[] noLabels = {"No", "Non", "No", "Nein", "No", "", ""};
        try {
            soundImage = Image.createImage("/res/soundonoff.png");
        } catch (Exception e) {
        }
        if (CoralCanvas.forceRedraw) {
            CoralCanvas.forceRedraw = false;
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int height = font.getHeight();
            g.setColor(colors[0]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int y = centerY - 20;
            g.drawImage(soundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            y += 72;
            g.setFont(font);
            g.setColor(colors[1]);
            int stringWidth = g.getFont().stringWidth(questions[language]);
            g.drawString(questions[language], screenWidth - stringWidth >> 1, y - 6, 0);
            int softY = screenHeight - height - topPadding();
            g.setColor(colors[3]);
            g.drawString(yesLabels[language], leftKeyX(g, yesLabels[language]), softY, 0);
            g.drawString(noLabels[language], rightKeyX(g, noLabels[language]), softY, 0);
        }
        if ((keys & 0x10) != 16 && (keys & 0x100) != 256) {
            if ((keys & 0x200) == 512) {
                CoralCanvas.keys = 0;
                CoralCanvas.keyHit = false;
                result = 0;
            }
        } else {
            CoralCanvas.keys = 0;
            CoralCanvas.keyHit = false;
            result = 1;
        }
        return result;
    }
}
