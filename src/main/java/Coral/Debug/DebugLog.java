package Coral.Debug;

/**
 * Debug log hook; the shipped build logs nothing.
 */
public class DebugLog
{
    /**
     * Empty, so calling it has no effect.
     */
    public static void start()
    {
    }
}
