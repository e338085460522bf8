package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralmetro.RalmeTroMidlet;

public final class SplashCanvas extends FullCanvas {
    /* ── Splash screen (logo/loading wait screen) ── */
    public static int panelWidth;

    public static int panelHeight;

    public static int endFrame;

    public static int imageFrame;

    private static boolean painting;

    private static boolean active;

    public SplashCanvas(String image, int frame) {
        panelWidth = 78;
        panelHeight = 53;
        this.imageFrame = frame;
        this.active = false;
        // This compares references, not contents. Only the literal empty string passed as image
        // skips the image load.
        if (image != "") {
            try {
                ImageCache.images[1] = Image.createImage(image.toString());
            } catch (IOException e) { }

            // The display deadline is set only when an image path is given. An empty path leaves
            // the previous endFrame in place.
            endFrame = RalmeTroMidlet.frameCount + 150;
        }
        updateScreenSize();
    }

    private final void updateScreenSize() {
        GameCanvas2.screenWidth = this.getWidth();
        // screenHeight holds the screen height here, and it is used later as the fill height.
        GameCanvas2.screenHeight = this.getHeight();
    }

    public final void paint(Graphics g) {
        if (this.isShown() && active) {
            painting = true;
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

            GameWorld.spriteId  = imageFrame;
            GameWorld.cellHeight  = panelHeight;
            GameWorld.cellOffX     = 0;
            GameWorld.cellOffY     = 0;
            GameWorld.curImageIndex        = 1;
            GameWorld.cellWidth   = panelWidth;
            // Centres the panelWidth x panelHeight area on screen in 8.8 fixed point. For example,
            // a 128 px wide screen gives ((128-78)>>1)<<8 = 25<<8.
            GameWorld.drawX     = ((GameCanvas2.screenWidth  - panelWidth)  >> 1) << 8;
            GameWorld.drawY     = ((GameCanvas2.screenHeight - panelHeight) >> 1) << 8;
            GameWorld.curDepth      = 0;

            GameWorld.queueCell(2);
            GameWorld.render(g);
            painting = false;
        }
    }

    public final void run() {
        active = true;
        GameCanvas2.clearKeys();

        // Keys are polled and the screen is repainted until the deadline passes. Leaving the
        // screen pauses the game with source 1, and returning to it resumes.
        while (RalmeTroMidlet.frameCount < endFrame) {
            if (!this.isShown()) {
                RalmeTroMidlet.suspend(1);
            } else if (RalmeTroMidlet.paused && this.isShown()) {
                RalmeTroMidlet.resume();
            }

            GameCanvas2.updateKeys();

            if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5])
                break;
            // A new repaint is skipped while paint is still running, so redraws never stack up.
            if (!painting) {
                this.repaint();
                this.serviceRepaints();
            }
        }
        active = false;
    }

    public final void keyPressed(int key) {
        GameCanvas2.onKeyPressed(key, this.getGameAction(key));
    }

    public final void keyReleased(int key) {
        GameCanvas2.onKeyReleased(key, this.getGameAction(key));
    }
}
