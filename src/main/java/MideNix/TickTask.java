package MideNix;

import Coral.Util.TickHandler;
import BrateVex.GameData;

public class TickTask extends TickHandler {
    public void tick(long id) throws Exception {
        // Advances the scene manager one step each time an entry of its group loads. id is not used.
        GameData.sceneManager.step();
    }
}
