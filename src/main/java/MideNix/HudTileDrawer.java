/*
 * Draws one loaded image onto a shared 128x128 off-screen tile sheet owned by the scene manager.
 * The position depends on which of three id lists holds the image and which of six slots points to
 * that list entry. Each tick borrows the image from the canvas resources and releases it after
 * drawing.
 */
package MideNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudTileDrawer extends Coral.Util.TickHandler {

    @Override
    public void tick(long imageId) throws Exception {
        Image image = Coral.CoralCanvas.resources.getImage(imageId);

        // The sheet is created on the first call and then reused, so each later tick draws on top
        // of earlier ones.
        if (BrateVex.GameData.sceneManager.tileSheet == null) {
            BrateVex.GameData.sceneManager.tileSheet = Image.createImage(128, 128);
        }

        Graphics g = BrateVex.GameData.sceneManager.tileSheet.getGraphics();

        int index = -1;
        int counter;
        byte listType = -1;

        // find which id list holds the image and at which position
        for (counter = 0; counter < 9; ++counter) {
            if (imageId == GameData.firstImageIds[counter]) {
                listType = 0;
                break;
            }
            if (imageId == GameData.secondImageIds[counter]) {
                listType = 1;
                break;
            }
            if (imageId == GameData.thirdImageIds[counter]) {
                listType = 2;
                break;
            }
        }

        index = counter;

        // find the slot that uses this image
        for (counter = 0; counter < 6; ++counter) {
            if (listType == 0) {
                if (BrateVex.GameData.sceneManager.slots[counter].firstIndex == index) {
                    break;
                }
            } else if (listType == 1) {
                if (BrateVex.GameData.sceneManager.slots[counter].secondIndex == index) {
                    break;
                }
            } else if (BrateVex.GameData.sceneManager.slots[counter].thirdIndex == index) {
                break;
            }
        }

        index = counter;

        // Each tilePositions row holds three x,y pairs: columns 4-5 for the first list, 0-1 for
        // the second and 2-3 for the third. For example, a second-list image used by slot 3 lands
        // at tilePositions[3][0], tilePositions[3][1].
        if (listType == 0) {
            g.drawImage(image, GameData.tilePositions[index][4], GameData.tilePositions[index][5], 0);
        } else if (listType == 1) {
            g.drawImage(image, GameData.tilePositions[index][0], GameData.tilePositions[index][1], 0);
        } else {
            g.drawImage(image, GameData.tilePositions[index][2], GameData.tilePositions[index][3], 0);
        }

        Coral.CoralCanvas.resources.releaseImage(imageId);
    }
}
