package MideNix;

import Coral.Game.Component;
import Coral.Math.Float.Matrix;

public class RaceBinding extends Component {
    private Bike bike;
    private BikeView owner;
    private Matrix matrix;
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
            bike = GameData.world.getBike(owner.index);
            matrix = bike.getWorldMatrix();
            owner.setTransform(matrix);
            owner.tick(bike);
        }
    }
}
