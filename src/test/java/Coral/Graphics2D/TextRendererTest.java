/*
 * Builds a small bitmap font in memory once, then checks string widths and wrapped drawing into an
 * lcdui image. As the bytes are filled, the data holds a glyph count, then one width byte per
 * glyph, then eight row bytes per glyph with glyph 0 at character 32.
 */
package Coral.Graphics2D;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Coral.Headless;

public class TextRendererTest {
    static TextRenderer font;

    /** 112 glyphs 5 wide in 8x8 cells, 'A' a full block, the fifth accented letter 9 wide. */
    @BeforeClass
    public static void makeFont() {
        Headless.start();
        byte[] data = new byte[1 + 112 + 112 * 8];
        data[0] = 112;
        for (int g = 0; g < 112; g++) {
            data[1 + g] = 5;
        }
        // Glyph 96 + 4 is the one the fifth accentedChars entry, 0xc4, is drawn with.
        data[1 + 96 + 4] = 9;
        for (int row = 0; row < 8; row++) {
            data[1 + 112 + ('A' - 32) * 8 + row] = (byte) 0xFF;
        }
        TextRenderer.accentedChars = new int[]{0xa1, 0xbf, 0xc0, 0xc1, 0xc4};
        font = new TextRenderer();
        font.setup(data, 8, 8, 0);
        font.spacing = 1;
    }

    @Test
    public void widthsEndAtTheZeroByteAndMapAccentedLetters() {
        // 'A' and 'B' are 5 wide plus spacing 1 each, 12 in all; the zero byte ends the string, so
        // 'C' is not counted.
        assertEquals(12, font.stringWidth(new byte[]{'A', 'B', 0, 'C'}));
        // 0xc4 maps to the wide glyph: 9 plus spacing 1 gives 10.
        assertEquals(10, font.stringWidth(new byte[]{(byte) 0xc4}));
    }

    @Test
    public void wrapsAtSpacesBreaksAtBarsAndDrawsOnlyInsideTheClip() {
        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 40);
        TextRenderer.clipTop = 10;
        TextRenderer.clipBottom = 26;
        // lines at y 2 (above the clip), 10, 18 and 26 (below it)
        int y = font.drawWrapped(g, 60, 2, "AA AA AA|A".getBytes(), Graphics.HCENTER, 20, false);
        // Four lines of 8 pixels starting at y 2 end at 34, and the widest line, "AA", is 5 + 1 +
        // 5 + 1 = 12.
        assertEquals(34, y);
        assertEquals(4, font.lineCount);
        assertEquals(12, font.maxWidth);
        // The test expects ink only on the line that lies inside the clip; the first line (above
        // clipTop) and the last line (at clipBottom) leave the background black.
        assertEquals(0, ink(image, 24, 3));
        assertEquals(0xffffff, ink(image, 24, 11));
        assertEquals(0, ink(image, 27, 27));
    }

    static int ink(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
