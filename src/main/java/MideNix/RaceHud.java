/*
 * Draws the race overlay on top of the menu screen machinery. loadAssets fills the HUD renderer
 * and the shared start icons, so it must run before drawHud, which reads global race state each
 * frame to pick between the start icons and the full race display. Index 11 supplies the speed,
 * sector time and lap distance shown, and the map shows markers for all twelve racer slots unless
 * one mode narrows it to slot 11. beginRace builds the label text, and finishSession releases the
 * scene and switches the canvas state.
 */
package MideNix;

import Coral.CoralCanvas;
import Coral.Util.StringTable;
import Coral.Util.ByteSlice;
import Coral.Util.ByteString;
import BrateVex.GameData;
import BrateVex.HudRenderer;
import BrateVex.MenuScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceHud extends MenuScreen {

    private int pendingState = -10;
    public HudRenderer display;
    /**
     * Static, so every instance shares the three icons that the last loadAssets call stored.
     */
    private static Image[] icons = new Image[3];

    public void init(CoralCanvas engine, int count, int[][] table) {
        super.init(engine, count, table);
        display = new HudRenderer();
    }

    /**
     * Every action goes to the superclass; the switch has only its default branch.
     */
    protected final void handleAction(int action) {
        switch (action) {
            default:
                super.handleAction(action);
                break;
        }
    }

    /**
     * Draws the start icons while lastTime is positive; otherwise, once startTime
     * is past 500, draws the race HUD and, if enabled, the track map with markers.
     */
    public final void drawHud(Graphics graphics) {
        if (GameData.lastTime > 0L) {
            // The icon is right-aligned with a 4 pixel margin, and the smaller icons are placed at
            // offsets from that corner.
            int iconX = screenWidth - icons[0].getWidth() - 4;
            int iconY = 4;
            graphics.drawImage(icons[0], iconX, iconY, 0);

            // Above 1000 four icons[1] images form a 2 by 2 block; from 1 to 1000 two icons[2]
            // images form one row.
            if (GameData.lastTime > 1000L) {
                graphics.drawImage(icons[1], iconX + 10, iconY + 23, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(icons[1], iconX + 23, iconY + 23, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(icons[1], iconX + 10, iconY + 36, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(icons[1], iconX + 23, iconY + 36, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(icons[2], iconX + 10, iconY + 10, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(icons[2], iconX + 23, iconY + 10, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (GameData.startTime > 500L) {
            display.updateSlide(false);

            int focusIndex;
            // Only raceState 1 gives focus 0. Every other value gives focus 1.
            if (GameData.raceState == 1) {
                focusIndex = 0;
            } else {
                focusIndex = 1;
            }

            display.drawTimes(graphics, GameData.startTime, GameData.sceneManager.sectorTimes[11], GameData.elapsedTime, focusIndex);

            // The cast comes before the modulo, so speed 10 gives 10 * 2.24 * 1.35 = 30.24, which
            // becomes 30, and a non-negative result stays within 0 to 999.
            speedValue = (int) (MideNix.GameData.world.getBike(11).getSpeed() * 2.24f * 1.35f) % 1000;
            display.setAngle(speedValue);
            display.drawSpeedDial(graphics);
            display.drawClock(graphics, GameData.remainingTime - GameData.startTime);

            // Clamps the shown distance at the limit, so distance 7 with limit 5 draws as 5 of 5.
            if (GameData.sceneManager.lapDistances[11] > GameData.sceneManager.lapLimit) {
                display.drawLapCounter(graphics, GameData.sceneManager.lapLimit, GameData.sceneManager.lapLimit, GameData.sceneManager.lapIndex + 1);
            } else {
                display.drawLapCounter(graphics, GameData.sceneManager.lapDistances[11], GameData.sceneManager.lapLimit, GameData.sceneManager.lapIndex + 1);
            }

            if (GameData.order[8] == 1) {
                display.drawTrack(graphics, polyCoords, -1);

                if ((GameData.sceneManager.mode == 1) && (GameData.sceneManager.raceResult != 4)) {
                    Bike bike = MideNix.GameData.world.getBike(GameData.sceneManager.racers[11].index);
                    // World positions are scaled by 0.05 and shifted by the map origin; x = 400
                    // gives 20 minus originX.
                    int markerX = (int) (bike.position.x * 0.05f);
                    int markerY = (int) (bike.position.z * 0.05f);
                    display.drawMarker(graphics, markerX - originX, markerY - originY, GameData.startTime, 0);
                } else {
                    for (int i = 0; i < 12; i++) {
                        // Slot 0 draws with state 11 and slot 11 with state 0, while the
                        // single-marker branch above always passes 0.
                        final int state = 11 - i;
                        Bike bike = MideNix.GameData.world.getBike(GameData.sceneManager.racers[i].index);
                        int markerX = (int) (bike.position.x * 0.05f);
                        int markerY = (int) (bike.position.z * 0.05f);
                        display.drawMarker(graphics, markerX - originX, markerY - originY, GameData.startTime, state);
                    }
                }
            }
        }
    }

    protected final void onEnter() {
        ready = false;
    }

    /**
     * Releases the scene and requests screen 8.
     */
    public final void finishSession() {
        GameData.sceneManager.release();

        // The scene is released before the canvas moves to state 8, and ready flags completion,
        // undoing the false set in onEnter.
        CoralCanvas.state = 8;
        ready = true;
    }

    public ByteSlice loadShape(byte index) {

        // index is a signed byte, so values above 127 arrive negative.
        return CoralCanvas.resources.getSlice(MideNix.GameData.trackIds[index]);
    }

    public final void loadAssets() {

        super.loadAssets();

        // The icon must load before setPosition, whose coordinates use its size to keep a 2 pixel
        // gap from the bottom right corner.
        display.icon = CoralCanvas.resources.getImage(869765048743545L);

        long[] keys = {898828669419640L, 899178196553085L, 899514571680376L, 899869060506010L, 900231409252870L, 900602428457589L, 900950482644789L, 901304433084934L, 901655188047703L, 902007165308554L};
        for (int i = 0; i < 10; i++) {
            // All ten digit frames come from one group key, each with its own frame key.
            display.digits[i] = CoralCanvas.resources.loadFrame(894959799354178L, keys[i]);
        }

        display.setPosition(GameData.canvas.getWidth() - display.icon.getWidth() - 2, GameData.canvas.getHeight() - display.icon.getHeight() - 2);
        display.setAltPosition(GameData.canvas.getWidth() - 51, 17);

        icons[0] = CoralCanvas.resources.getImage(848020109232890L);
        icons[1] = CoralCanvas.resources.getImage(852759781846504L);
        icons[2] = CoralCanvas.resources.getImage(855000277380215L);
    }

    /**
     * Builds the HUD label from string entry 20 and the lap limit.
     */
    public final void beginRace() {
        byte[] data = StringTable.strings[20].getData();
        // The label leaves out the string's final byte.
        ByteString label = new ByteString(data, 0, data.length - 1);
        byte sep = 35;
        // The lap limit is turned into decimal text bytes and passed to replace with a one-byte
        // array holding the separator value.
        label.replace((new StringBuffer().append("").append(GameData.sceneManager.lapLimit).toString()).getBytes(), new byte[]{sep});
        display.labelText = label.getData();
    }
}
