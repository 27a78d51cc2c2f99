package Coral.UI;

import Coral.CoralCanvas;
import Coral.Graphics2D.TextRenderer;
import Coral.Util.ByteString;
import Coral.Util.StringTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu engine: runs a table of screens. A row is {id, flags, title, left label, left action,
 * right label, right action, paint id, item count, item layout, navigation, items...}, the items
 * three ints each (string, action, param). A negative action goes to handleAction, a positive
 * one opens that screen. The subclass draws the title and soft keys (drawStatusIcons), the items
 * (drawMultiline) and the screen's own picture (paintScreen).
 */
public abstract class UiTables {

    /** Sine of 0..449 degrees, amplitude 256, so index a + 90 gives the cosine. */
    public static final int[] sinTable = new int[450];

    static {
        // 450 entries so that sinTable[a + 90] is cos a for a in 0 .. 359; values lie in -256 ..
        // 256, truncated toward zero, e.g. sinTable[90] = 256.
        for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 256);
        }
    }

    public static TextRenderer[] fonts;
    public static int language;
    /** The focused item of the current screen. */
    public static int focus;

    protected int[][] screens;
    /** Row index of the current screen in screens. */
    protected int current;
    protected int fontIndex;
    protected int[] colors = new int[10];
    protected Image[] frameImages;
    protected int[] frameHeights;
    protected int frameCount;
    protected int screenWidth;
    protected int screenHeight;
    protected int centerX;
    protected int centerY;
    protected int textAlign = Graphics.HCENTER;
    /** How far a text screen is scrolled up (0 or negative). */
    protected int scrollOffset;
    protected byte[] lineBuffer = new byte[1024];
    protected boolean moreAbove;
    protected boolean moreBelow;
    protected int speedValue;

    private int[] backRows;
    private int[] backFocus;
    private int backCount;
    private final int[] fontStack = new int[8];
    private int fontDepth;

    protected abstract void handleAction(int action);

    protected abstract void paintScreen(Graphics g, int paintId);

    protected abstract void drawMultiline(Graphics g, int[] row);

    protected abstract void drawStatusIcons(Graphics g);

    /**
     * Takes the screen table; frames is the number of frames (top, middle, bottom) and
     * historyDepth the depth of the screen history goBack returns through.
     */
    public void init(CoralCanvas host, int frames, int[][] table, int historyDepth) {
        screens = table;
        current = 0;
        focus = 0;
        screenWidth = host.getWidth();
        screenHeight = host.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        frameCount = frames;
        frameImages = new Image[frames];
        frameHeights = new int[frames];
        // frames must be at least 2. Only the middle frame gets a height here, the screen height;
        // the others start at 0.
        frameHeights[1] = screenHeight;
        // historyDepth must be at least 1, because showScreen writes backRows[backCount] after
        // trimming a full history.
        backRows = new int[historyDepth];
        backFocus = new int[historyDepth];
        backCount = 0;
    }

    public void onResume() {
        CoralCanvas.forceRedraw = true;
    }

    /** Makes the row with this id current; the screen left is kept for goBack. */
    public void showScreen(int id) {
        // An id with no row leaves the screen as it is.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i][0] == id) {
                // Showing the current screen again keeps its focus and adds no history.
                if (i != current) {
                    // A full history drops its oldest entry so that the newest fits.
                    if (backCount == backRows.length) {
                        System.arraycopy(backRows, 1, backRows, 0, backCount - 1);
                        System.arraycopy(backFocus, 1, backFocus, 0, backCount - 1);
                        backCount--;
                    }
                    backRows[backCount] = current;
                    backFocus[backCount++] = focus;
                    // A new screen opens on item 0, unscrolled.
                    enter(i, 0);
                }
                return;
            }
        }
    }

    /** Returns to the screen shown before the current one, with its focus. */
    public void goBack() {
        if (backCount > 0) {
            backCount--;
            // The row and focus come back, but enter resets the scroll to the top.
            enter(backRows[backCount], backFocus[backCount]);
        }
    }

    private void enter(int row, int item) {
        current = row;
        focus = item;
        scrollOffset = 0;
        moreAbove = false;
        moreBelow = false;
    }

    public int getScreen() {
        return screens[current][0];
    }

    /** Int k (0 string, 1 action, 2 param) of the focused item. */
    public int getElement(int k) {
        // Items start at index 11, three ints each: focus 2 with k 1 reads index 18.
        return screens[current][11 + 3 * focus + k];
    }

    /**
     * Opens screen id as the pause dialog: a pause just requested (pauseState 1) counts as shown,
     * in the menu's paused state 11, so the menu does not put its own pause screen over it.
     */
    public void onKey(int id) {
        if (CoralCanvas.pauseState == 1) {
            CoralCanvas.pauseState = 2;
            CoralCanvas.state = 11;
        }
        showScreen(id);
    }

    /**
     * Acts once per key press (CoralCanvas.keyHit): up/down (left/right on carousels, row[10] 2)
     * move the focus or scroll a screen without a list; fire and the left soft key run the left
     * soft key's action, or the focused item's when that is 0; the right soft key runs row[6].
     */
    public void handleKeys(int keys) {
        if (!CoralCanvas.keyHit) {
            return;
        }
        int[] row = screens[current];
        // Carousels (row[10] 2) use bits 4 and 8 for back and next, other screens bits 1 and 2.
        int back = row[10] == 2 ? 4 : 1;
        int next = row[10] == 2 ? 8 : 2;
        if ((keys & (back | next)) != 0) {
            // Screens without items, or with navigation 4, scroll by one line height; scrolling
            // stops where moreAbove or moreBelow is false.
            if (row[8] == 0 || row[10] == 4) {
                int step = fonts[fontIndex].getLineHeight();
                if ((keys & back) != 0 && moreAbove) {
                    scrollOffset += step;
                } else if ((keys & next) != 0 && moreBelow) {
                    scrollOffset -= step;
                }
            } else if ((keys & back) != 0) {
                // The focus stops at the first and last item and does not wrap.
                if (focus > 0) focus--;
            } else if (focus < row[8] - 1) {
                focus++;
            }
        } else if ((keys & 0x110) != 0) {
            int action = row[4];
            // A left action of 0 falls back to the focused item's action; on a screen without
            // items it stays 0 and nothing runs.
            if (action == 0 && row[8] > 0) {
                action = getElement(1);
            }
            run(action);
        } else if ((keys & 0x200) != 0) {
            run(row[6]);
        }
    }

    /**
     * Action 0 does nothing, a negative one goes to the subclass, and a positive one is a screen
     * id.
     */
    private void run(int action) {
        if (action < 0) {
            handleAction(action);
        } else if (action > 0) {
            showScreen(action);
        }
    }

    /** Frames, title and soft keys, the screen's paint, then its items. */
    public void drawMenu(Graphics g) {
        int[] row = screens[current];
        // colors[0] fills the whole screen first and shows wherever the frames leave gaps.
        g.setColor(colors[0]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        drawStatusIcons(g);
        // The order sets the layering: frames, title and soft keys, the screen's picture, then the
        // items on top.
        paintScreen(g, row[7]);
        drawMultiline(g, row);
    }

    /** The frame images stacked from the top. */
    public void drawBackground(Graphics g) {
        int y = 0;
        for (int i = 0; i < frameCount; i++) {
            if (frameImages[i] != null) {
                g.drawImage(frameImages[i], 0, y, Graphics.TOP | Graphics.LEFT);
            }
            // A frame without an image still takes up its height, so the frames below keep their
            // place.
            y += frameHeights[i];
        }
    }

    public void saveFont() {
        // Past eight nested saves a save is ignored, while every restore still pops one.
        if (fontDepth < fontStack.length) {
            fontStack[fontDepth++] = fontIndex;
        }
    }

    /** Takes back the last saved font; a restore with nothing saved keeps the font. */
    public void restoreFont() {
        if (fontDepth > 0) {
            fontIndex = fontStack[--fontDepth];
        }
    }

    public void setFont(int index) {
        fontIndex = index;
    }

    public void setPaletteColor(int index, int rgb) {
        colors[index] = rgb;
    }

    public int topPadding() {
        return 5;
    }

    public int sidePadding() {
        return 5;
    }

    public int softKeyY() {
        // Soft key text sits one line height plus topPadding above the bottom edge.
        return screenHeight - fonts[fontIndex].getLineHeight() - topPadding();
    }

    public int leftSoftKeyX(int stringId) {
        return sidePadding();
    }

    public int rightSoftKeyX(int stringId) {
        // Right-aligned: the text's width in from the right padding.
        return screenWidth - sidePadding() - fonts[fontIndex].stringWidth(StringTable.strings[stringId].getData());
    }

    public int leftKeyX(Graphics g, String label) {
        return sidePadding();
    }

    public int rightKeyX(Graphics g, String label) {
        return screenWidth - sidePadding() - g.getFont().stringWidth(label);
    }

    /** The text centred on a full-width band of colour rgb. */
    public void drawCaption(Graphics g, ByteString text, int y, int rgb) {
        g.setColor(rgb);
        // The band is one pixel taller than a line of text.
        g.fillRect(0, y, screenWidth, fonts[fontIndex].getLineHeight() + 1);
        fonts[fontIndex].drawCentered(g, centerX, y, text.getData());
    }

    public void drawNumber(Graphics g, int value, int x, int y, int pad, int font) {
        fonts[font].drawInt(g, x, y, value, pad);
    }

    /** A time in milliseconds as m:ss:hh, in the current font. */
    public void drawTime(Graphics g, long millis, int x, int y, int pad) {
        long hundredths = millis / 10;
        // Example: 83456 ms is 8345 hundredths, shown as 1:23:45; minutes are neither padded nor
        // capped.
        String s = (hundredths / 6000) + ":" + two(hundredths / 100 % 60) + ":" + two(hundredths % 100);
        fonts[fontIndex].drawText(g, x, y, s.getBytes());
    }

    private static String two(long v) {
        // Pads to two digits only, which is enough since both callers pass values below 100.
        return v < 10 ? "0" + v : "" + v;
    }

    public void release() {
        // fonts is static, so this clears it for every instance.
        fonts = null;
        for (int i = 0; i < frameCount; i++) {
            frameImages[i] = null;
        }
    }
}
