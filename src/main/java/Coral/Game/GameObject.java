package Coral.Game;

import Coral.Util.ObjectList;

/**
 * An object of the scene made of components; update() updates each of them in the order added.
 */
public class GameObject {
    private ObjectList components = new ObjectList(4, 4);

    public void addComponent(Component c) {
        components.add(c);
    }

    public void update() {
        // size() is read on each pass, so a component added during update also runs this pass.
        for (int i = 0; i < components.size(); i++) {
            ((Component) components.get(i)).update();
        }
    }
}
