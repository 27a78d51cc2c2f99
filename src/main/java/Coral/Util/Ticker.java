/*
 * Each tick calls the static canvas update and ignores the elapsed milliseconds.
 */
package Coral.Util;

public class Ticker extends TickHandler {
    public void tick(long mSeconds) throws Exception {
        Coral.CoralCanvas.update();
    }
}
