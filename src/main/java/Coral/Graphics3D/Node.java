/*
 * Wraps an M3G group so scene code can attach children and set visibility, translation, scale or a
 * full matrix. Subclasses may replace root with content of their own.
 */
package Coral.Graphics3D;

import javax.microedition.m3g.Transform;

import Coral.Math.Float.Matrix;

/**
 * A scene node backed by an M3G group (getRoot()); children, visibility and transform go to that
 * group.
 */
public class Node {
    protected javax.microedition.m3g.Group root = new javax.microedition.m3g.Group();
    private final float[] matrix = new float[16];
    private final Transform transform = new Transform();

    public javax.microedition.m3g.Group getRoot() {
        return root;
    }

    public void addChild(Node child) {
        root.addChild(child.getRoot());
    }

    public void removeChild(Node child) {
        root.removeChild(child.getRoot());
    }

    public void setVisible(boolean visible) {
        root.setRenderingEnable(visible);
    }

    /**
     * Goes through the reused array and Transform, so a call allocates nothing. In M3G this sets
     * the group's general matrix, which combines with its translation and scale.
     */
    public void setTransform(Matrix m) {
        m.load(matrix);
        transform.set(matrix);
        root.setTransform(transform);
    }

    public void setTranslation(float x, float y, float z) {
        root.setTranslation(x, y, z);
    }

    public void setScale(float x, float y, float z) {
        root.setScale(x, y, z);
    }
}
