package Coral.Game;

import Coral.Math.Float.Vector3;

/**
 * One particle of an Emitter's pool. The emitter calls respawn() when it takes an inactive sprite
 * into use and update(dt) every frame while the sprite is active; the sprite returns itself to the
 * pool with setActive(false).
 */
public abstract class Sprite {
    private final Vector3 position = new Vector3();
    private final Vector3 snapshot = new Vector3();
    private final Vector3 direction = new Vector3();
    private float scale = 1.0f;
    /**
     * Package access lets the Emitter take a sprite into use directly.
     */
    boolean active;

    public void update(float dt) {
    }

    protected void respawn() {
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    /**
     * A copy of the position, which later moves do not change.
     */
    public Vector3 getPosition() {
        // One snapshot vector per sprite, so the next getPosition() call overwrites what an
        // earlier call returned. Copy it to keep it.
        snapshot.copy(position);
        return snapshot;
    }

    public void move(float dx, float dy, float dz) {
        position.add(dx, dy, dz);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDirection(float x, float y, float z) {
        direction.set(x, y, z);
    }

    public void setScale(float s) {
        scale = s;
    }
}
