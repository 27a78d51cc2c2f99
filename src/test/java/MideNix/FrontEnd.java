package MideNix;

import Coral.CoralCanvas;
import Coral.Headless;

/** Test helper: starts the game on the test host and runs it past the title and sound menus
 * (world, startup list, front end) to its splashes, state 6. */
final class FrontEnd {
    static void start() throws Exception {
        Headless.start();
        GameCanvas canvas = new GameCanvas(null);
        CoralCanvas.exiting = false;
        CoralCanvas.state = 2;
        canvas.updateState();
        CoralCanvas.resources.setLanguage(0);
        CoralCanvas.state = 15;
        // Each update is one frame. The loop has no cap, so a front end that never reaches state 6
        // keeps the test run from ending.
        while (CoralCanvas.state != 6) {
            CoralCanvas.update();
        }
    }
}
