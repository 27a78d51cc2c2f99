package Coral.Graphics3D;

import java.io.IOException;

import javax.microedition.m3g.Loader;

import Coral.CoralCanvas;

/**
 * A node whose content is a model loaded from a resource entry.
 */
public class Group extends Node {

    /**
     * Makes the model in entry id the root. n is not used (callers pass a bike index).
     */
    public void load(long id, int n) {
        try {
            // Only the first loaded object is used, and it must be an M3G Group.
            root = (javax.microedition.m3g.Group) Loader.load(CoralCanvas.resources.getData(id), 0)[0];
        } catch (IOException e) {
            // an unreadable model leaves the node empty
        }
    }

    public void release() {
        // A fresh empty group replaces the model.
        root = new javax.microedition.m3g.Group();
    }
}
