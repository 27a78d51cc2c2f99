package Coral.Graphics3D;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

import Coral.Util.MeshUtil;

/**
 * How a Mesh is drawn: a texture from an image entry, used while enabled.
 */
public class Appearance {
    final javax.microedition.m3g.Appearance appearance = new javax.microedition.m3g.Appearance();
    private Texture2D texture;

    /**
     * format 1 is an image with alpha (RGBA), 0 one without (RGB). A missing image gives no
     * texture.
     */
    public void setTexture(long imageId, int format) {
        // Any format but 1 gives RGB. A missing image leaves no texture.
        Image2D image = MeshUtil.createImage2D(imageId, format == 1 ? Image2D.RGBA : Image2D.RGB);
        texture = image == null ? null : new Texture2D(image);
    }

    public void setEnabled(boolean enabled) {
        // Disabling clears texture unit 0 but keeps the texture, so enabling restores it.
        appearance.setTexture(0, enabled ? texture : null);
    }
}
