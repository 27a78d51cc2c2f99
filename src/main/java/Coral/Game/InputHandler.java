package Coral.Game;

/**
 * The engine's per-frame input hook. The key state itself lives in Coral.CoralCanvas.keys, which
 * the canvas keeps, so there is nothing to set up, poll or free here.
 */
public class InputHandler {

    /**
     * Empty, like update() and release().
     */
    public void init() {
    }

    public void update() {
    }

    public void release() {
    }
}
