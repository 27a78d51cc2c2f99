package Coral.Graphics2D;

import Coral.Util.ByteString;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its data: byte 0 the glyph count G, then G advance widths, then G glyphs of
 * cellH rows, each row ceil(cellW / 8) bytes with the leftmost pixel in the top bit. Glyph g is
 * character 32 + g below 96, after that the letters of accentedChars in order. Texts are bytes ending at
 * a 0 byte or at the end of the array; ink is white.
 */
public class TextRenderer {

    /** The window drawWrapped draws lines in: lines outside it only take their space. */
    public static int clipTop;
    /**
     * Both start at 0, so drawWrapped draws no line until they are set.
     */
    public static int clipBottom;
    /** The accented letters that follow the 96 ASCII glyphs. */
    public static int[] accentedChars;

    /**
     * Opaque white. Unset pixels stay 0, which is fully transparent.
     */
    private static final int INK = 0xFFFFFFFF;

    /** Extra pixels after every character. */
    public int spacing;
    /** Widest line and number of lines of the last drawWrapped. */
    public int maxWidth;
    public int lineCount;
    /** Width of the last centred text. */
    public int lastWidth;

    private Image sheet;
    private int[] widths;
    private int cellWidth;
    private int cellHeight;

    public void setup(byte[] data, int cellW, int cellH, int flags) {
        int count = data[0] & 0xFF;
        // Bytes per glyph row: cellW 10 gives 2.
        int rowBytes = (cellW + 7) >> 3;
        // All glyphs sit side by side in one strip, count * cellW pixels wide.
        int[] rgb = new int[count * cellW * cellH];
        widths = new int[count];
        for (int g = 0; g < count; g++) {
            widths[g] = data[1 + g] & 0xFF;
            // Glyph rows follow the count byte and the count width bytes.
            int base = 1 + count + g * cellH * rowBytes;
            for (int y = 0; y < cellH; y++) {
                for (int x = 0; x < cellW; x++) {
                    // 0x80 >> (x & 7) puts pixel 0 of each byte in its top bit.
                    if ((data[base + y * rowBytes + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
                        rgb[y * count * cellW + g * cellW + x] = INK;
                    }
                }
            }
        }
        cellWidth = cellW;
        cellHeight = cellH;
        sheet = Image.createRGBImage(rgb, count * cellW, cellH, true);
    }

    public int getLineHeight() {
        return cellHeight;
    }

    private int glyph(byte b) {
        int c = b & 0xFF;
        int g = 0;
        // Unknown characters fall back to glyph 0, character 32. A repeated entry in accentedChars
        // resolves to its last match.
        if (c >= 32 && c < 128) {
            g = c - 32;
        } else {
            for (int i = 0; i < accentedChars.length; i++) {
                if (accentedChars[i] == c) g = 96 + i;
            }
        }
        // An index past the glyph count also falls back to glyph 0.
        return g < widths.length ? g : 0;
    }

    private int advance(byte b) {
        return widths[glyph(b)] + spacing;
    }

    private static int length(byte[] text) {
        int n = 0;
        while (n < text.length && text[n] != 0) n++;
        return n;
    }

    private int width(byte[] text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) w += advance(text[i]);
        return w;
    }

    public int stringWidth(byte[] text) {
        return width(text, 0, length(text));
    }

    public int textWidth(ByteString text) {
        return stringWidth(text.getData());
    }

    private void draw(Graphics g, int x, int y, byte[] text, int from, int to) {
        for (int i = from; i < to; i++) {
            int k = glyph(text[i]);
            // One cell is drawn, but the pen moves by the glyph's own width, so cells may overlap.
            g.drawRegion(sheet, k * cellWidth, 0, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[k] + spacing;
        }
    }

    /** Left/top anchored. */
    public void drawText(Graphics g, int x, int y, byte[] text) {
        draw(g, x, y, text, 0, length(text));
    }

    public void drawString(Graphics g, int x, int y, ByteString text) {
        drawText(g, x, y, text.getData());
    }

    public void drawCentered(Graphics g, int cx, int y, byte[] text) {
        lastWidth = stringWidth(text);
        // >> 1 halves the width; an odd width is rounded toward the left.
        drawText(g, cx - (lastWidth >> 1), y, text);
    }

    public void drawCenteredInWidth(Graphics g, int width, int y, byte[] text) {
        drawCentered(g, width >> 1, y, text);
    }

    /** "label value" centred in width. */
    public void drawPair(Graphics g, int width, int y, byte[] label, byte[] value) {
        int l = stringWidth(label);
        // The gap is a space's advance, spacing included.
        int gap = advance((byte) ' ');
        int x = (width - (l + gap + stringWidth(value))) >> 1;
        drawText(g, x, y, label);
        drawText(g, x + l + gap, y, value);
    }

    /**
     * Breaks the text at '|' and wraps it at spaces to lines no wider than lineWidth (or width),
     * aligned in width by align (Graphics.LEFT, RIGHT, else centred). Only lines inside
     * clipTop..clipBottom are drawn. Returns the y below the last line.
     */
    public int drawWrapped(Graphics g, int width, int y, byte[] text, int align, int lineWidth, boolean f) {
        // Lines wrap at the narrower of the two widths.
        int wrap = lineWidth < width ? lineWidth : width;
        int len = length(text);
        maxWidth = 0;
        lineCount = 0;
        int start = 0;
        while (start < len) {
            int end = start;
            int w = 0;
            int space = -1;
            while (end < len && text[end] != '|') {
                int a = advance(text[end]);
                // A line always takes at least one character, even one wider than wrap, so the
                // loop always advances.
                if (w + a > wrap && end > start) {
                    // The line breaks at its last space. With no space, the word is cut.
                    if (space > start) end = space;
                    break;
                }
                if (text[end] == ' ') space = end;
                w += a;
                end++;
            }
            // Measured again, since end may have moved back to the space.
            w = width(text, start, end);
            int x = (width - w) >> 1;
            if (align == Graphics.LEFT) {
                // Left and right align to the wrap column centred in width: width 176 and wrap 160
                // put x at 8.
                x = (width - wrap) >> 1;
            } else if (align == Graphics.RIGHT) {
                x = ((width + wrap) >> 1) - w;
            }
            // Only a line wholly inside the window is drawn. Others still move y.
            if (y >= clipTop && y + cellHeight <= clipBottom) {
                draw(g, x, y, text, start, end);
            }
            if (w > maxWidth) maxWidth = w;
            lineCount++;
            y += cellHeight;
            start = end;
            // Exactly one '|' or space is dropped at the break; further spaces start the next
            // line.
            if (start < len && (text[start] == '|' || text[start] == ' ')) start++;
        }
        return y;
    }

    public void drawInt(Graphics g, int x, int y, int value, int pad) {
        drawIntPadded(g, x, y, value, pad, '0');
    }

    /** The number with padChar in front up to digits characters. */
    public void drawIntPadded(Graphics g, int x, int y, int value, int digits, char padChar) {
        // Padded to at least digits characters, never cut: 42 with 4 and '0' gives "0042".
        StringBuffer s = new StringBuffer(Integer.toString(value));
        while (s.length() < digits) s.insert(0, padChar);
        drawText(g, x, y, s.toString().getBytes());
    }
}
