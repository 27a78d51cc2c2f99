package Coral.Game;

/**
 * A component that produces a 4x4 matrix (row-major) in values.
 */
public class ValueComponent extends Component {
    /**
     * Row-major: element (r, c) is at index r * 4 + c.
     */
    public float[] values = new float[16];
}
