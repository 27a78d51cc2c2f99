package BrateVex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import Coral.Headless;

public class HudRendererTest {
	/** The track map: a grey line, then the coloured one a pixel to its right, from the start. */
	@Test
	public void theColouredLineStartsAtTheFirstPoint() {
		Headless.start();
		Image image = Image.createImage(40, 40);
		HudRenderer.setOffset(0, 0);
		HudRenderer.updateSlide(true);
		HudRenderer.showLines = true;
		HudRenderer.drawTrack(image.getGraphics(), new int[] {10, 10, 30, 10, 30, 30}, 0x00ff00);
		int[] rgb = new int[1];
		// Pixel (20,10) is mid-way along the first segment, 10,10 to 30,10. The mask drops the
		// alpha byte before comparing.
		image.getRGB(rgb, 0, 1, 20, 10, 1, 1);
		assertEquals(0x00ff00, rgb[0] & 0xffffff);
	}
}
