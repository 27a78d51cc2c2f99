package Coral;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import Coral.Util.FrameTicker;
import Coral.Util.RecordStorage;
import Coral.Util.StringTable;
import Coral.Util.Ticker;
import Coral.Util.TickHandler;

/**
 * The engine: a full-screen canvas whose thread runs the frames (resource loading, audio, state
 * update, drawing with a fade overlay, flush) at about 30 frames a second until exiting is set.
 * The statics hold the state machine, the key state and the shared engine objects.
 */
public abstract class CoralCanvas extends GameCanvas implements Runnable
{
    public static int state, pauseState, keys, lastKey, screenWidth, screenHeight;
    public static boolean keyHit, forceRedraw, exiting;
    public static Random random = new Random();
    public static StringTable resources = new StringTable();
    public static RecordStorage storage = new RecordStorage();
    /** The running canvas. */
    public static CoralCanvas platform;

    /**
     * 33 ms a frame gives about 30 frames a second (1000 / 33 is about 30.3).
     */
    private static final int FRAME_MILLIS = 33;
    /**
     * Starts at one full frame, so getTimeStep() reads 0.033 before the first frame has been
     * timed.
     */
    private static long frameMillis = FRAME_MILLIS;
    private static boolean active;
    /** Keys pressed since the last frame began, and those of them already released. */
    private static int unseenKeys, lateReleases;

    private Graphics graphics;
    private int fadeSteps;
    private int fadeLeft = -1;
    private int fadeColor;
    private int[] fadeRow;

    protected CoralCanvas()
    {
        // false lets key events reach keyPressed and keyReleased, which keep the key state.
        super(false);
        setFullScreenMode(true);
        platform = this;
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** The last frame's time in seconds. */
    public static float getTimeStep()
    {
        return frameMillis / 1000.0f;
    }

    /** While inactive the frame does not step the resource loader. */
    public static void setActive(boolean on)
    {
        active = on;
    }

    /** One engine frame: loader step, audio, state update, drawing and the fade overlay. */
    public static void update() throws Exception
    {
        CoralCanvas c = platform;
        // The press flag and the deferred releases are read before the state update. Any key event
        // after this point belongs to the next frame.
        boolean pressed = keyHit;
        int released = lateReleases;
        lateReleases = 0;
        // From here on a new press counts as unseen, so its release is held back until a frame has
        // seen it.
        unseenKeys = 0;

        if (active)
            resources.step();
        c.pollAudio();
        c.updateState();
        if (!exiting)
        {
            // While fading every screen redraws, since the overlay changes each frame.
            if (c.fadeLeft >= 0)
                forceRedraw = true;
            c.renderState(c.graphics);
            c.drawFade(c.graphics);
        }
        // A press is seen for one frame; one that arrives during this frame waits for the next.
        if (pressed)
            keyHit = false;
        // A key let go before any frame saw it stays down for this one frame.
        keys &= ~released;
    }

    /** Starts the frame loop thread. */
    public void start()
    {
        new Thread(this).start();
    }

    public void run()
    {
        TickHandler updater = new Ticker();
        TickHandler flusher = new FrameTicker();
        long last = System.currentTimeMillis();

        while (!exiting)
        {
            long now = System.currentTimeMillis();
            // Measured from one frame start to the next, so the sleep is included. The first frame
            // gets close to 0.
            frameMillis = now - last;
            last = now;
            try
            {
                updater.tick(frameMillis);
                flusher.tick(frameMillis);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - now;
            // Only the rest of the 33 ms is slept. A slower frame starts the next one at once,
            // with a larger time step.
            if (spent < FRAME_MILLIS)
            {
                try
                {
                    Thread.sleep(FRAME_MILLIS - spent);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // Runs on the frame thread after the loop has seen exiting.
        exit();
    }

    /** Fades from rgb to the screen over the given number of frames. */
    public void startFade(int steps, int rgb)
    {
        fadeSteps = steps;
        fadeLeft = steps;
        fadeColor = rgb & 0xffffff;
    }

    public boolean isFading()
    {
        return fadeLeft >= 0;
    }

    private void drawFade(Graphics g)
    {
        if (fadeLeft > 0)
        {
            int w = screenWidth;
            // Eight rows are reused for every band. The buffer is rebuilt only when the screen
            // width changes.
            if (fadeRow == null || fadeRow.length != w * 8)
                fadeRow = new int[w * 8];
            // Alpha falls linearly: with 10 steps, 10 left is 255, 5 left is 127, 1 left is 25.
            int argb = ((255 * fadeLeft / fadeSteps) << 24) | fadeColor;
            for (int i = 0; i < fadeRow.length; i++)
                fadeRow[i] = argb;
            for (int y = 0; y < screenHeight; y += 8)
                g.drawRGB(fadeRow, 0, w, 0, y, w, Math.min(8, screenHeight - y), true);
        }
        // The frame at 0 draws nothing and ends the fade at -1. A fade therefore forces redraws
        // for steps + 1 frames.
        if (fadeLeft >= 0)
            fadeLeft--;
    }

    public void resetInput()
    {
        keys = 0;
        keyHit = false;
    }

    /** Drops the per-group load handlers. */
    public void releaseScenes()
    {
        for (int group = 0; group < StringTable.GROUPS; group++)
            resources.setScene(group, null);
    }

    /** Frees every loaded resource. */
    public void unload()
    {
        resources.close();
    }

    /** The engine's event hook; the base does nothing. */
    public void notifyEvent(int event, int value)
    {
    }

    protected abstract void updateState();

    protected abstract void renderState(Graphics g);

    public void pollAudio()
    {
    }

    public void pause()
    {
    }

    public void exit()
    {
    }

    private int keyBit(int code)
    {
        // Codes -6 and -7 are tested before the game action, so they keep their own bits.
        if (code == -6)
            return 0x100;
        if (code == -7)
            return 0x200;
        switch (getGameAction(code))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
        }
        // Unmapped keys give 0. They still set lastKey and keyHit but change no bit of keys.
        return 0;
    }

    protected void keyPressed(int code)
    {
        lastKey = code;
        keyHit = true;
        keys |= keyBit(code);
        unseenKeys |= keyBit(code);
        forceRedraw = true;
    }

    protected void keyReleased(int code)
    {
        int bit = keyBit(code);
        // A key pressed and released between two frames stays down for one frame, so the press is
        // not lost.
        if ((unseenKeys & bit) != 0)
            lateReleases |= bit;
        else
            keys &= ~bit;
    }

    protected void hideNotify()
    {
        pause();
    }

    protected void showNotify()
    {
        forceRedraw = true;
    }

    protected void sizeChanged(int w, int h)
    {
        // fadeRow follows the new width on the next fade frame.
        screenWidth = w;
        screenHeight = h;
    }
}
