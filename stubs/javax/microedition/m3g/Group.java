/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        // Unlike M3G, which throws, this stub accepts a child that already has a parent.
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    /** Animates the group and everything under it. */
    public int animate(int time) {
        super.animate(time);
        for (int i = 0; i < children.size(); i++) {
            ((Node) children.elementAt(i)).animate(time);
        }
        return Integer.MAX_VALUE;
    }
}
