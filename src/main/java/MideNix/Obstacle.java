/*
 * Moves a sprite in the plane and deactivates it once it leaves the square from -75 to 75 on x and
 * y, or once GameData.startTime passes its expiry. All instances share one drift speed through the
 * static setSpeed, which RiderScene calls each riding tick with the bike's speed. respawn places a
 * sprite at a random point in that square, gives it a random scale and sets its lifetime.
 */
package MideNix;

import Coral.CoralCanvas;
import Coral.Game.Sprite;
import Coral.Math.Float.Vector3;

public class Obstacle extends Sprite {

    private Vector3 position;
    private Vector3 velocity;
    private long expiry;

    private static Vector3 scratch = new Vector3();
    private static float speed;

    public Obstacle() {
        super();
        velocity = new Vector3();
    }

    public static void setSpeed(float newSpeed) {
        speed = newSpeed;
    }

    public void update(final float timeStep) {
        position = getPosition();

        float x, y;
        // Above speed 50 the step grows with the distance from the origin, pushing sprites
        // outward: x=10 at speed 100 moves 10 * 0.005 * 2 = 0.1. At 50 or below every sprite
        // drifts down 0.05 per update.
        if (speed > 50.0f) {
            x = position.x * 0.005f * (speed * 0.02f);
            y = position.y * 0.005f * (speed * 0.02f);
        } else {
            x = 0.0f;
            y = -0.05f;
        }
        move(x, y, 0.0f);

        if (position.x > 75.0f || position.x < -75.0f ||
                position.y > 75.0f || position.y < -75.0f ||
                GameData.startTime > expiry) {
            setActive(false);
        }
    }

    protected void respawn() {
        float x = -75.0f + CoralCanvas.random.nextFloat() * 150.0f;
        float y = -75.0f + CoralCanvas.random.nextFloat() * 150.0f;
        // Expires 12000 time units after the current startTime, which update compares against.
        expiry = GameData.startTime + 12000;
        // Gives a scale from 2 up to, but not including, 8.
        setScale(2.0f + CoralCanvas.random.nextFloat() * 6.0f);
        setPosition(x, y, 0.0f);
    }
}
