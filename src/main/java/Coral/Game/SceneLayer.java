/*
 * Keeps the scene's game objects and updates each one every frame, in the order they were added.
 */
package Coral.Game;

import Coral.Util.ObjectList;

/**
 * The game objects updated every frame.
 */
public class SceneLayer {
    private ObjectList objects;

    /**
     * Call this before add or update, because the list is null until then. It always returns 0.
     */
    public int allocate(int capacity, int growBy) {
        objects = new ObjectList(capacity, growBy);
        return 0;
    }

    public void add(GameObject o) {
        objects.add(o);
    }

    public void update() {
        for (int i = 0; i < objects.size(); i++) {
            ((GameObject) objects.get(i)).update();
        }
    }

    public void release() {
        objects.clear();
        objects = null;
    }
}
