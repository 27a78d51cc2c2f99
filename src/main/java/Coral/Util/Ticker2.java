package Coral.Util;

/**
 * Called once per frame with the previous frame's duration in milliseconds.
 */
public abstract class Ticker2 {

    public abstract void tick(long lastFrameDuration) throws Exception;
}
