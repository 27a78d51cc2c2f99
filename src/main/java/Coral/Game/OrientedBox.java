package Coral.Game;

/**
 * A box given by its centre, three unit axes and the half extent along each axis.
 */
public class OrientedBox {
    public float axis0X, axis0Y, axis0Z;
    public float axis1X, axis1Y, axis1Z;
    public float axis2X, axis2Y, axis2Z;
    public float centerX, centerY, centerZ;
    /**
     * Half extents: a box 2 units long on axis0 has extentX 1.
     */
    public float extentX, extentY, extentZ;
}
