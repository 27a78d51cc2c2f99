package MideNix;

import Coral.Game.Component;

public class RaceBinding extends Component {
    private BikeView owner;
    public boolean enabled = true;

    public final void bind(BikeView owner) {
        // Binding sets the component state to 3 and stores the owning view. update then needs
        // owner to be non-null.
        state = 3;
        this.owner = owner;
    }

    public void onReset() {
    }

    public void update() {
        if (enabled) {
            // Each update copies the bike's current matrix and the bike itself onto the
            // owner. Clearing enabled stops this.
            Bike bike = GameData.world.getBike(owner.index);
            owner.setTransform(bike.getWorldMatrix());
            owner.tick(bike);
        }
    }
}
