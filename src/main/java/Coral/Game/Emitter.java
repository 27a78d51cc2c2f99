package Coral.Game;

import Coral.Graphics3D.Group;
import Coral.Graphics3D.Node;

/**
 * A scene node holding a pool of sprites made by the SpriteProvider. While enabled it takes one
 * inactive sprite into use every interval milliseconds, for life milliseconds (0: no end); each
 * frame it updates the active sprites. The sprites are drawn with the visual group's texture,
 * from the atlas rectangle (u0, v0)-(u1, v1).
 */
public class Emitter extends Node {
    private final Sprite[] pool;
    private final Group visual;
    private final byte u0, v0, u1, v1;
    private final long interval;
    private final long life;
    private boolean enabled;
    private float clock;
    private float age;

    Emitter(SpriteProvider provider, int type, int max, Group visual, byte u0, byte v0, byte u1, byte v1,
            long interval, long life) {
        pool = new Sprite[max];
        for (int i = 0; i < max; i++) {
            // The provider may return null; null slots are skipped everywhere.
            pool[i] = provider.getSprite(type);
        }
        this.visual = visual;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
        this.interval = interval;
        this.life = life;
    }

    public void setOffset(float x, float y, float z) {
        setTranslation(x, y, z);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void update(float dt) {
        // dt is in seconds. Interval and life are in milliseconds.
        float ms = dt * 1000.0f;
        // Age grows even while disabled, so life counts from creation.
        age += ms;
        if (enabled && (life == 0L || age < life)) {
            clock += ms;
            // A long frame spawns several: with interval 10 and a 33 ms frame, 3 spawn and 3 ms
            // carry over. With interval 0 the loop fills the pool in one frame.
            while (clock >= interval) {
                clock -= interval;
                if (!spawn()) {
                    // With the pool full, the carried time is dropped so no burst follows when
                    // sprites free up.
                    clock = 0.0f;
                    break;
                }
            }
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].active) {
                pool[i].update(dt);
            }
        }
    }

    private boolean spawn() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && !pool[i].active) {
                pool[i].active = true;
                pool[i].respawn();
                return true;
            }
        }
        return false;
    }

    void release() {
        for (int i = 0; i < pool.length; i++) {
            // Empty slots make later updates and spawns do nothing.
            pool[i] = null;
        }
    }
}
