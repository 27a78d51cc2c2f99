package MideNix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the device starts: it shows one GameCanvas and runs its engine loop.
 */
public class MideNixMidlet extends MIDlet {

	/**
	 * Set by the end-of-demo prompt just before the game exits.
	 */
	public static String trackCode;

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause, so the canvas is made and started only the first
		// time.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// Progress is saved before the canvas unloads.
			if (BrateVex.GameData.sceneManager != null) {
				BrateVex.GameData.sceneManager.saveAll();
			}
			canvas.unload();
		}
	}

	/**
	 * Called by GameCanvas.exit() once the engine loop has stopped.
	 */
	public void quit() {
		// After notifyDestroyed the platform does not call destroyApp, so quit calls it first.
		destroyApp(true);
		notifyDestroyed();
	}
}
