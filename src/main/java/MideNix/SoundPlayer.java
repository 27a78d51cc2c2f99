package MideNix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds every clip's bytes but only ever builds players for indices 0 and 1; playClip and stopAll
 * touch just those two.
 */
public class SoundPlayer {

    static ByteArrayInputStream currentStream = null;
    // Store clips based on resourceNames index
    static byte[][] clips;
    /**
     * Static, so a second instance replaces the clips and names of the first.
     */
    static String[] resourceNames;
    static Player currentPlayer = null;
    static Player[] players = new Player[2];
    public boolean enabled = true;
    public int playIndex = 0;
    private static VolumeControl volumeControl;

    /**
     * Loads every clip and creates players for the first two of them.
     *
     * @param newResourceNames A string array containing all the names of
     * resources for the sound clips to be loaded.
     *
     * @param clipLengths An int array containing the size in bytes of each clip.
     */
    SoundPlayer(String[] newResourceNames, int[] clipLengths)
            throws Exception {

        resourceNames = newResourceNames;
        // One slot per name, so clipLengths needs at least as many entries as newResourceNames.
        clips = new byte[resourceNames.length][];

        try {
            for (byte clip = 0; clip < clips.length; clip++) {
                clips[clip] = readResource(resourceNames[clip], clipLengths[clip]);
            }

            // Needs at least two clips; with fewer, the missing player stays null.
            for (int i = 0; i < 2; i++) {
                currentStream = new ByteArrayInputStream(clips[i]);
                players[i] = Manager.createPlayer(currentStream, "audio/amr");
                if (players[i] != null) players[i].realize();
            }
        } catch (Exception e) {
            // A clip that cannot be read or played leaves its player null, which plays as silence.
            e.printStackTrace();
        }

        if (players[0] != null) {
            // Volume is set only on the first player; the second keeps its default level.
            volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(50); // 0-100
            }
        }

    }

    public static final void playClip(int soundID) {

        // Only the first two clips have players; a higher ID is ignored.
        if (soundID < 0 || soundID >= players.length) {
            return;
        }

        if (players[soundID] != null) {
            try {
                // A clip already started is left alone rather than restarted, so rapid triggers of
                // one sound do not overlap.
                if (players[soundID].getState() != javax.microedition.media.Player.STARTED) {
                    players[soundID].start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final byte[] readResource(String resourceName, int clipLength)
            throws Exception {

        // The buffer is sized by the caller; a resource shorter than clipLength leaves trailing
        // zero bytes.
        byte[] clipData = new byte[clipLength];

        InputStream stream = getClass().getResourceAsStream(resourceName);

        try {
            // A single read call may return fewer bytes, so reading goes on to the end.
            for (int n = 0, r; n < clipLength && (r = stream.read(clipData, n, clipLength - n)) > 0; n += r) {
            }
        } finally {
            stream.close();
        }

        // Return the byte array representing the clip
        return clipData;

    }

    public void stopAll() {
        for (int i = 0; i < 2; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void pause(int index) {
        stopAll();
    }

    public void stop() {
        stopAll();
    }

    /**
     * loopCount and volume are accepted but not used; only the sound index reaches playClip.
     */
    public void triggerPlay(int sound, int loopCount, int volume) {
        playClip(sound);

    }

    public void onEvents(long[] newEvents) {
    }

    public void halt() {
        stopAll();
    }

    public void onExit() {
        stopAll();
    }
}
