/*
 * Builds emitters from the current provider, keeps each one, and steps them all every frame with
 * the frame time in seconds. release empties their sprite pools and drops both the emitters and
 * the provider.
 */
package Coral.Game;

import Coral.Graphics3D.Group;
import Coral.Util.ObjectList;

/**
 * Makes the emitters, whose sprites come from the provider, and updates them every frame.
 */
public class SpriteFactory {
    private SpriteProvider provider;
    private ObjectList emitters = new ObjectList(4, 4);

    /**
     * Set this before createEmitter, since each new emitter fills its pool from this provider at
     * once.
     */
    public void setProvider(SpriteProvider provider) {
        this.provider = provider;
    }

    public Emitter createEmitter(int type, int max, Group visual, byte u0, byte v0, byte u1, byte v1,
            long intervalMs, long lifeMs) {
        Emitter e = new Emitter(provider, type, max, visual, u0, v0, u1, v1, intervalMs, lifeMs);
        emitters.add(e);
        return e;
    }

    public void update(float dt) {
        for (int i = 0; i < emitters.size(); i++) {
            ((Emitter) emitters.get(i)).update(dt);
        }
    }

    public void release() {
        for (int i = 0; i < emitters.size(); i++) {
            ((Emitter) emitters.get(i)).release();
        }
        emitters.clear();
        provider = null;
    }
}
