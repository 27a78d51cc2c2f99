/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        // The format and image go unchecked; M3G throws on invalid ones.
        this.format = format;
        this.image = image;
    }
}
