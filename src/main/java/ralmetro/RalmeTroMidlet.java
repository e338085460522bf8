package ralmetro;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ImageCache;
import unnamed.LoadingCanvas;
import unnamed.PlayScreen;
import unnamed.Sprites;
import unnamed.Stage;

/**
 * MIDlet entry point; a 20 ms timer drives all game clocks, and the game itself runs on a separate
 * thread started 250 ms after construction.
 */
public final class RalmeTroMidlet extends MIDlet {

    public static RalmeTroMidlet instance;
    private static Timer frameTimer;
    private static Timer delayTimer;
    private static TimerTask frameTask;
    private static TimerTask introTask;
    public static GameCanvas gameCanvas;
    public static PlayScreen playScreen;
    private static LoadingCanvas loadingCanvas;
    public static int frameCount;
    public static boolean paused;

    public RalmeTroMidlet() {
        instance = this;
        frameCount = 0;

        frameTimer = new Timer();
        frameTask = new TimerTask() {
            public final void run() {
                // frameCount advances even while suspended, so loading screens and update pacing
                // keep measuring real time.
                frameCount++;
                PlayScreen.update();
                if (Stage.suspended) {
                    return;
                }
                // The level timer and countdown only run while play is neither frozen nor in a
                // menu, and both clamp at zero rather than going negative.
                if (Stage.timerActive && !PlayScreen.frozen && !Stage.inMenu) {
                    --Stage.timeLeft;
                    if (Stage.timeLeft <= 0) {
                        Stage.timeLeft = 0;
                    }
                    // On stage 6 with a time limit, each tick with time still left freezes play.
                    if (Stage.hasTimeLimit && Stage.stage == 6 && Stage.timeLeft != 0) {
                        PlayScreen.frozen = true;
                    }
                }
                if (Stage.countdownActive && !PlayScreen.frozen && !Stage.inMenu) {
                    --Stage.countdown;
                    if (Stage.countdown <= 0) {
                        Stage.countdown = 0;
                    }
                }
                // toggles animFrame between 0 and 1 every 12 ticks
                ++Stage.tickCounter;
                if (Stage.tickCounter == 12) {
                    Stage.tickCounter = 0;
                    ++Stage.animFrame;
                    Stage.animFrame &= 1;
                }
            }
        };
        // Fixed-rate scheduling catches up on late ticks, so frameCount tracks wall time at 50
        // ticks per second.
        frameTimer.scheduleAtFixedRate(frameTask, 0L, 20L); // 20ms = 50 ticks per second

        delayTimer = new Timer();
        introTask = new TimerTask() {
            private final RalmeTroMidlet midlet = RalmeTroMidlet.this;

            public final void run() {
                midlet.runGameLoop();
            }
        };
        // The game loop runs on this timer's thread, not the UI thread, so its blocking loops
        // never hold up key or paint callbacks.
        delayTimer.schedule(introTask, 250L);
    }

    public final void startApp() {
        loadingCanvas = new LoadingCanvas("", 0);
        Display.getDisplay(this).setCurrent(loadingCanvas);
        PlayScreen.resetInput();
    }

    public final void pauseApp() {
        PlayScreen.frozen = true;
        PlayScreen.activeKey = 0;
        PlayScreen.keyTimers[0] = 0;
    }

    /**
     * The source argument is not used; suspending always clears input and freezes play through
     * pauseApp.
     */
    public static final void suspend(int source) {
        paused = true;
        PlayScreen.resetInput();
        instance.pauseApp();
    }

    /**
     * Clears input but leaves PlayScreen.frozen set, so play stays frozen until something else
     * clears it.
     */
    public static final void resume() {
        paused = false;
        PlayScreen.resetInput();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * After this, instance is null; any later suspend() call would throw.
     */
    public static final void quit() {
        PlayScreen.shutdown();
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Shows the two loading screens once, then alternates forever between the play screen and the
     * game canvas; each phase drops its images and collects garbage first, to keep heap use low.
     */
    public final void runGameLoop() {
        PlayScreen.resetState();
        PlayScreen.initAssets();
        Stage.setPanel(100, 10, 10);
        ImageCache.loadImages(false);
        loadingCanvas = new LoadingCanvas("/L1.png", 0);
        Display.getDisplay(this).setCurrent(loadingCanvas);
        loadingCanvas.runLoading();
        loadingCanvas = new LoadingCanvas("/L1.png", 1);
        Display.getDisplay(this).setCurrent(loadingCanvas);
        loadingCanvas.runLoading();
        loadingCanvas = null;
        System.gc();

        while (true) {
            Stage.setPanel(100, 10, 10);
            try {
                // A missing background image is ignored and leaves the slot null.
                ImageCache.images[1] = Image.createImage("/BKG.png");
            } catch (IOException ignored) {
            }

            playScreen = new PlayScreen();
            Display.getDisplay(this).setCurrent(playScreen);
            PlayScreen.resetInput();
            PlayScreen.playTime = 0;
            PlayScreen.running = true;
            Stage.levelStarted = true;
            // Blocks until running is cleared.
            while (PlayScreen.running) {
                if (PlayScreen.phase == 0) {
                    Sprites.updateSprites();
                } else {
                    Sprites.updateSprites();
                    Sprites.spawnSprite(13, false);
                }
                playScreen.step();
            }

            ImageCache.images[1] = null;
            playScreen = null;
            System.gc();
            // Panel size 78x53 matches the size LoadingCanvas uses.
            Stage.setPanel(78, 20, 53);
            Sprites.updateSprites();
            if (Stage.stage == 6) {
                Stage.showIntro = false;
                Stage.bossActive = false;
            }
            Stage.cutscene = false;
            Stage.hasTimeLimit = false;

            // startGame blocks until the level loop ends, then sets running back to true.
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            PlayScreen.resetInput();
            gameCanvas.startGame();
            ImageCache.releaseImages();
            ImageCache.images[1] = null;
            gameCanvas = null;
            System.gc();
        }
    }
}
