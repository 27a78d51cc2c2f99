package Coral.Graphics3D;

import javax.microedition.m3g.World;

/**
 * The M3G world the Renderer draws; nodes are added to it and removed from it.
 */
public class SceneGraph {
    /**
     * Every node hangs directly under this one world.
     */
    final World world = new World();

    public void addNode(Node node) {
        world.addChild(node.getRoot());
    }

    public void removeNode(Node node) {
        // Pass the same node that was added, since its root is what comes out.
        world.removeChild(node.getRoot());
    }
}
