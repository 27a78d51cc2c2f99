/*
 * Drives the started game's menus frame by frame. Each frame sets CoralCanvas.keys and keyHit and
 * runs one CoralCanvas.update, and the tests then read the screen, focus and settings the keys
 * changed. The game is started once through FrontEnd, and every test begins in state 8 on screen 1
 * with focus 0.
 */
package MideNix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Coral.CoralCanvas;
import Coral.UI.UiTables;

/** Keys on the menus of the game's own RaceHud and screen table, one frame per press. */
public class MenuKeysTest {
    static RaceHud menu;

    @BeforeClass
    public static void startGame() throws Exception {
        FrontEnd.start();
        menu = GameData.engine;
    }

    @Before
    public void mainMenu() throws Exception {
        CoralCanvas.state = 8;
        CoralCanvas.pauseState = 0;
        menu.showScreen(1);
        RaceHud.focus = 0;
        frame(0);
    }

    /** One frame with these keys held; pressed says whether a key went down in it. */
    static void frame(int keys, boolean pressed) throws Exception {
        CoralCanvas.keys = keys;
        CoralCanvas.keyHit = pressed;
        CoralCanvas.update();
    }

    static void frame(int keys) throws Exception {
        frame(keys, true);
    }

    @Test
    public void keysMoveTheFocusAndRunItemAndSoftKeyActions() throws Exception {
        frame(2);
        frame(2);
        // The key is held without a new press, so focus stays at 2: a move needs keyHit set in its
        // frame.
        frame(2, false);
        assertEquals(2, RaceHud.focus);
        frame(0x10);
        assertEquals(2, menu.getScreen());
        int sound = GameData.order[0];
        frame(0x100);
        // The expected value assumes GameData.order[0] is 0 or 1, which key 0x100 flips.
        assertEquals(1 - sound, GameData.order[0]);
        frame(0x200);
        assertEquals(1, menu.getScreen());

        frame(0x10);
        assertEquals(20, menu.getScreen());
        int laps = GameData.sceneManager.counter;
        frame(2);
        frame(2);
        frame(0x10);
        // A select steps the counter through 1 to 5 and wraps: 5 becomes 1 and 3 becomes 4.
        assertEquals(laps % 5 + 1, GameData.sceneManager.counter);
        frame(2);
        frame(2);
        frame(0x10);
        assertEquals(51, menu.getScreen());
        frame(0x200);
        assertEquals(20, menu.getScreen());
    }

    @Test
    public void carouselsTurnWithLeftAndRightAndPickTheFocusedEntry() throws Exception {
        GameData.sceneManager.clearAll();
        menu.showScreen(21);
        frame(8);
        frame(8);
        frame(2);
        frame(4);
        frame(8);
        assertEquals(2, RaceHud.focus);
        frame(0x10);
        assertEquals(20, menu.getScreen());
        assertEquals(2, GameData.sceneManager.currentTrack);
    }

    @Test
    public void exitAsksFirstAndNoReturnsToTheMenuItCameFrom() throws Exception {
        for (int i = 0; i < 5; i++) {
            frame(2);
        }
        frame(0x10);
        frame(0);
        assertEquals(10, menu.getScreen());
        assertEquals(11, CoralCanvas.state);
        // Backing out of the exit question returns to state 8 and screen 1, with focus restored to
        // item 5, the item that opened it.
        frame(0x200);
        assertEquals(8, CoralCanvas.state);
        assertEquals(1, menu.getScreen());
        assertEquals(5, RaceHud.focus);
    }

    @Test
    public void helpTextDrawsTheLineAfterItsLastBar() {
        menu.setFont(0);
        menu.drawMultiline(Image.createImage(240, 320).getGraphics(), "A|B\0".getBytes(), 0, 0);
        // The bar splits "A|B" and the zero byte ends the text, so the line after the last bar
        // must be counted, giving two lines.
        assertEquals(2, UiTables.fonts[0].lineCount);
    }

    @Test
    public void aClipThatCannotBeReadAndAClipWithoutAPlayerPlayAsSilence() throws Exception {
        // The test passes if triggerPlay returns without throwing while one listed clip cannot be
        // read.
        new SoundPlayer(new String[] {"/res/MGP_theme_mono.amr", "/res/none.amr", "/res/MGP_FX_crash_11.amr"},
                new int[] {6, 6, 6}).triggerPlay(2, 25, -1);
    }
}
