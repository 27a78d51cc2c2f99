/*
 * A particle sprite that falls by a fixed gravity step on each update and turns itself off after a
 * timed lifetime. respawn places it at a small random offset around a position shared by all
 * sparks, which is set through setSharedPos. It also gives the spark a life of 900 to 1099 ms and
 * a random direction. update ignores deltaTime, adds gravity and pushes the position to the
 * sprite.
 */
package MideNix;

import Coral.Game.Sprite;
import Coral.Math.Float.Vector3;

public class Spark extends Sprite {
    private static Vector3 gravity = new Vector3(0.0f, -0.1f, 0.0f);
    private Vector3 position = new Vector3();
    private long expireTime;
    private static Vector3 sharedPos = new Vector3();

    public void update(float deltaTime) {
        Vector3.sum(this.position, this.position, gravity);

        setPosition(this.position.x,
                this.position.y,
                this.position.z);

        if (System.currentTimeMillis() > this.expireTime) {
            setActive(false);
        }
    }
    
    protected void respawn() {
        // The offset is x in [-0.1, 0.1), y in [0.75, 2.0) and z in [0, 0.5).
        position.set(-0.1f + Coral.CoralCanvas.random.nextFloat()*0.2f, 0.75f + Coral.CoralCanvas.random.nextFloat() * 1.25f, Coral.CoralCanvas.random.nextFloat() * 0.5f);
        position.add(sharedPos);

        expireTime = System.currentTimeMillis() + 900L + Coral.CoralCanvas.random.nextInt(200);
        
        // Values 5 to 9 pick the first direction, so each choice has a 5 in 10 chance.
        int dir = Coral.CoralCanvas.random.nextInt(10);
        if (dir >= 5) {
            setDirection(-0.5f+Coral.CoralCanvas.random.nextFloat(), 0.0f, 0.0f);
        } else {
            setDirection(-0.5f+Coral.CoralCanvas.random.nextFloat(), 0.0f, -1.0f);
        }
    }
    
    /**
     * Static, so it moves the spawn point of every spark that respawns afterwards.
     */
    public static void setSharedPos(float x, float y, float z) {
        sharedPos.set(x, y, z);
    }

}
