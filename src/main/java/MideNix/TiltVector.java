/*
 * A Vector3 that carries one extra float, tilt, alongside its components.
 */
package MideNix;

import Coral.Math.Float.Vector3;

public class TiltVector extends Vector3 {
    public float tilt;
}
