/*
 * Flushes the platform's graphics on each tick and ignores the elapsed time.
 */
package Coral.Util;

public class FrameTicker extends TickHandler {

    public void tick(long howManyMillisSinceLastRun) throws Exception {
        Coral.CoralCanvas.platform.flushGraphics();
    }

}
