package MideNix;

import Coral.Game.Component;
import Coral.Math.Float.MatrixStack;

public class RaceBinding extends Component {
    private Bike currentTrack;
    private Session owner;
    private MatrixStack scale;
    public boolean enabled = true;

    public final void bind(Session owner) {
        // Binding sets the component state to 3 and stores the owning session. refresh then needs
        // owner to be non-null.
        state = 3;
        this.owner = owner;
    }

    public void onReset() {
    }

    public void refresh() {
        if (enabled) {
            // Each refresh copies the bike's current matrix stack and the bike itself onto the
            // owner. Clearing enabled stops this.
            currentTrack = World.world.getBike(owner.bikeIndex);
            scale = currentTrack.getMatrixStack();
            owner.setTransform(scale);
            owner.setBike(currentTrack);
        }
    }
}
