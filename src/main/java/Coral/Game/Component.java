package Coral.Game;

/**
 * A behaviour attached to a GameObject. update() runs once per frame through
 * GameObject.update(); reset() puts the behaviour back to its start.
 */
public class Component {
    public int flags;
    public int state;

    /**
     * Empty here; subclasses override it and reset().
     */
    public void update() {
    }

    public void reset() {
    }
}
