package Coral.Util;

/**
 * Called once per frame with the previous frame's duration in milliseconds, or, as a resource
 * group's load handler, with the id of each entry that has loaded.
 */
public abstract class TickHandler {

    /**
     * May throw; StringTable.step passes the exception on to its own caller.
     */
    public abstract void tick(long value) throws Exception;
}
