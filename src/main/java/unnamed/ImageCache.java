/*
 * Holds the shared array of eight image slots. loadImages(false) loads only the font sheet into
 * slot 0, once; loadImages(true) also fills slots 1, 2, 3, 5 and 6 with level sheets, choosing
 * slot 3's sheet by playerIndex. releaseImages clears those level slots, keeping slot 0.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    public static boolean fontLoaded = false;
    public static Image[] images = new Image[8];

    public static final void loadImages(final boolean loadLevelImages) {
        if (!fontLoaded) {
            try {
                images[0] = Image.createImage("/F1.png");
            } catch (IOException ignored) {
            }

            fontLoaded = true;
        }

        if (loadLevelImages) {
            // If one load throws, every later load in this block is skipped and those slots keep
            // their earlier values.
            try {
                images[2] = Image.createImage("/C1.png");
                if (GameWorld.playerIndex == 0) {
                    images[3] = Image.createImage("/C2.png");
                } else {
                    images[3] = Image.createImage("/C3.png");
                }

                images[1] = Image.createImage("/OB1.png");
                // When bossEnabled is set, slot 5 keeps its previous value, which is null after
                // releaseImages.
                if (!GameWorld.bossEnabled) {
                    images[5] = Image.createImage("/DNS.png");
                }
                images[6] = Image.createImage("/DEW.png");
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Slot 0 is kept across levels, matching the fontLoaded flag that prevents reloading it.
     */
    public static final void releaseImages() {
        images[2] = null;
        images[3] = null;
        images[1] = null;
        images[5] = null;
        images[6] = null;
        System.gc();
    }
}
