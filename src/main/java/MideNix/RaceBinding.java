package MideNix;

import Coral.Game.Component;
import Coral.Math.Float.Matrix;

public class RaceBinding extends Component {
    private Bike currentTrack;
    private BikeView owner;
    private Matrix scale;
    public boolean enabled = true;

    public final void bind(BikeView owner) {
        // Binding sets the component state to 3 and stores the owning session. update then needs
        // owner to be non-null.
        state = 3;
        this.owner = owner;
    }

    public void onReset() {
    }

    public void update() {
        if (enabled) {
            // Each update copies the bike's current matrix stack and the bike itself onto the
            // owner. Clearing enabled stops this.
            currentTrack = GameData.world.getBike(owner.index);
            scale = currentTrack.getMatrixStack();
            owner.setTransform(scale);
            owner.tick(currentTrack);
        }
    }
}
