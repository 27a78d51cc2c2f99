/*
 * Checks CoralCanvas's static key and frame state through Probe, a subclass whose update and
 * render hooks only count calls. The counters and key fields are static and shared by both tests,
 * so each test resets what it reads before it acts.
 */
package Coral;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoralCanvasTest
{
    static int updates, renders;

    static class Probe extends CoralCanvas
    {
        protected void updateState()
        {
            updates++;
        }

        protected void renderState(Graphics g)
        {
            renders++;
        }
    }

    @BeforeClass
    public static void host()
    {
        Headless.start();
    }

    @Test
    public void softKeyBitLastsUntilAFrameHasSeenIt() throws Exception
    {
        Probe canvas = new Probe();
        canvas.resetInput();
        // A soft key pressed and released within one frame still leaves its bit set (0x200 for -7)
        // until update runs once. A key held across update (-6, bit 0x100) clears only when it is
        // released.
        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        assertEquals(0x200, CoralCanvas.keys);
        assertTrue(CoralCanvas.keyHit);
        assertEquals(-7, CoralCanvas.lastKey);
        CoralCanvas.update();
        assertEquals(0, CoralCanvas.keys);
        canvas.keyPressed(-6);
        CoralCanvas.update();
        assertEquals(0x100, CoralCanvas.keys);
        canvas.keyReleased(-6);
        assertEquals(0, CoralCanvas.keys);
    }

    @Test
    public void frameUpdatesDrawsAndEndsTheFadeAndThePress() throws Exception
    {
        Probe canvas = new Probe();
        CoralCanvas.exiting = false;
        CoralCanvas.keyHit = true;
        updates = renders = 0;
        // The test expects a fade of length 2 to stay active before each of three updates and to
        // end after the third. Each update calls updateState and renderState once and clears
        // keyHit.
        canvas.startFade(2, 0xffffff);
        for (int frame = 0; frame < 3; frame++)
        {
            assertTrue(canvas.isFading());
            CoralCanvas.update();
        }
        assertFalse(canvas.isFading());
        assertFalse(CoralCanvas.keyHit);
        assertEquals(3, updates);
        assertEquals(3, renders);
    }
}
