/*
 * Shows a timed splash panel. The constructor loads the panel image into image slot 1, sets a
 * deadline 150 ticks ahead and records the screen size for the other canvases. runLoading then
 * repaints until frameCount reaches that deadline or key slot 4 or 5 is hit. paint draws a 78x53
 * cell of that image, centred on a black screen, only while runLoading is active. An empty path
 * leaves slot 1 and endFrame as they were.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralmetro.RalmeTroMidlet;

public final class LoadingCanvas extends FullCanvas {

    public static int panelWidth;
    public static int panelHeight;
    public static int endFrame;
    public static int imageFrame;
    private static boolean painting;
    private static boolean loading;

    public LoadingCanvas(String imagePath, int frame) {
        panelWidth = 78;
        panelHeight = 53;
        imageFrame = frame;
        loading = false;
        // This compares references; the "" literal passed by startApp is the same interned object,
        // so it takes the skip branch.
        if (imagePath != "") {
            try {
                ImageCache.images[1] = Image.createImage(imagePath.toString());
            } catch (IOException ignored) {
            }
            // show the screen for 150 timer ticks
            endFrame = RalmeTroMidlet.frameCount + 150;
        }
        this.initSize();
    }

    private final void initSize() {
        // The screen size is stored in shared fields that GameCanvas and text drawing use later,
        // so creating this canvas updates them.
        GameCanvas2.screenWidth = this.getWidth();
        GameCanvas2.screenHeight = this.getHeight();
    }

    public final void paint(Graphics graphics) {
        if (this.isShown() && loading) {
            painting = true;
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            // The frame index given to the constructor picks which cell of the panel image is
            // drawn.
            GameWorld.spriteId = imageFrame;
            GameWorld.cellHeight = panelHeight;
            GameWorld.cellOffX = 0;
            GameWorld.cellOffY = 0;
            GameWorld.curImageIndex = 1;
            GameWorld.cellWidth = panelWidth;
            // centred position in 8-bit fixed point
            GameWorld.drawX = GameCanvas2.screenWidth - panelWidth >> 1 << 8;
            GameWorld.drawY = GameCanvas2.screenHeight - panelHeight >> 1 << 8;
            GameWorld.curDepth = 0;
            GameWorld.queueCell(2);
            GameWorld.render(graphics);
            painting = false;
        }
    }

    public final void runLoading() {
        loading = true;
        GameCanvas2.clearKeys();

        // With no key pressed, the loop runs until the 150-tick deadline, about 3 seconds at 20 ms
        // per tick.
        while (RalmeTroMidlet.frameCount < endFrame) {
            if (!this.isShown()) {
                RalmeTroMidlet.suspend(1);
            } else if (RalmeTroMidlet.paused && this.isShown()) {
                RalmeTroMidlet.resume();
            }
            GameCanvas2.updateKeys();
            // A hit on key slot 4 or 5 ends the splash early.
            if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
                break;
            }
            if (!painting) {
                this.repaint();
                this.serviceRepaints();
            }
        }

        // Clearing this makes later paints draw nothing, so a stale repaint after the splash
        // leaves the screen untouched.
        loading = false;
    }

    public final void keyPressed(int keyCode) {
        GameCanvas2.onKeyPressed(keyCode, this.getGameAction(keyCode));
    }

    public final void keyReleased(int keyCode) {
        GameCanvas2.onKeyReleased(keyCode, this.getGameAction(keyCode));
    }
}
