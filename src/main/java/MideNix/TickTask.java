package MideNix;

import Coral.Util.Ticker2;
import BrateVex.GameData;

public class TickTask extends Ticker2 {
    public void tick(long delta) throws Exception {
        // Advances the scene manager one step on each tick. delta is not used.
        GameData.sceneManager.step();
    }
}
