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
import unnamed.GameCanvas2;
import unnamed.GameWorld;
import unnamed.SoundPlayer;

/**
 * MIDlet entry point; a 20 ms timer drives all game clocks, and the game itself runs on a separate
 * thread started 250 ms after construction.
 */
public final class RalmeTroMidlet extends MIDlet {

    public static RalmeTroMidlet instance;
    private static Timer frameTimer;
    private static Timer gameLoopTimer;
    private static TimerTask frameTask;
    private static TimerTask gameLoopTask;
    public static GameCanvas gameCanvas;
    public static GameCanvas2 menuScreen;
    private static LoadingCanvas loadingCanvas;
    public static volatile int frameCount;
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
                GameCanvas2.mixSeed();
                if (GameWorld.isLoadingImage) {
                    return;
                }
                // The escape timer and countdown only run while play is neither frozen nor in a
                // dialog, and both clamp at zero rather than going negative.
                if (GameWorld.escapeTimerRunning && !GameCanvas2.gamePaused && !GameWorld.textBoxOpen) {
                    --GameWorld.escapeTicks;
                    if (GameWorld.escapeTicks <= 0) {
                        GameWorld.escapeTicks = 0;
                    }
                    // On stage 6 with the game completed, each tick with time still left freezes play.
                    if (GameWorld.gameCompleted && GameWorld.stage == 6 && GameWorld.escapeTicks != 0) {
                        GameCanvas2.gamePaused = true;
                    }
                }
                if (GameWorld.roomTimerRunning && !GameCanvas2.gamePaused && !GameWorld.textBoxOpen) {
                    --GameWorld.countdownTicks;
                    if (GameWorld.countdownTicks <= 0) {
                        GameWorld.countdownTicks = 0;
                    }
                }
                // toggles tileBlinkPhase between 0 and 1 every 12 ticks
                ++GameWorld.tileBlinkTicks;
                if (GameWorld.tileBlinkTicks == 12) {
                    GameWorld.tileBlinkTicks = 0;
                    ++GameWorld.tileBlinkPhase;
                    GameWorld.tileBlinkPhase &= 1;
                }
            }
        };
        // Fixed-rate scheduling catches up on late ticks, so frameCount tracks wall time at 50
        // ticks per second.
        frameTimer.scheduleAtFixedRate(frameTask, 0L, 20L); // 20ms = 50 ticks per second

        gameLoopTimer = new Timer();
        gameLoopTask = new TimerTask() {
            private final RalmeTroMidlet midlet = RalmeTroMidlet.this;

            public final void run() {
                midlet.runGameLoop();
            }
        };
        // The game loop runs on this timer's thread, not the UI thread, so its blocking loops
        // never hold up key or paint callbacks.
        gameLoopTimer.schedule(gameLoopTask, 250L);
    }

    public final void startApp() {
        loadingCanvas = new LoadingCanvas("", 0);
        Display.getDisplay(this).setCurrent(loadingCanvas);
        GameCanvas2.clearKeys();
    }

    public final void pauseApp() {
        GameCanvas2.gamePaused = true;
        GameCanvas2.pauseMenuPage = 0;
        GameCanvas2.pauseMenuCursor[0] = 0;
    }

    /**
     * The source argument is not used; suspending always clears input and freezes play through
     * pauseApp.
     */
    public static final void suspend(int source) {
        paused = true;
        GameCanvas2.clearKeys();
        instance.pauseApp();
    }

    /**
     * Clears input but leaves GameCanvas2.gamePaused set, so play stays frozen until something else
     * clears it.
     */
    public static final void resume() {
        paused = false;
        GameCanvas2.clearKeys();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * After this, instance is null; any later suspend() call would throw.
     */
    public static final void quit() {
        GameCanvas2.saveSettings();
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Shows the two loading screens once, then alternates forever between the menu screen and the
     * game canvas; each phase drops its images and collects garbage first, to keep heap use low.
     */
    public final void runGameLoop() {
        GameCanvas2.init();
        GameCanvas2.loadSettings();
        GameWorld.allocateBuffers(100, 10, 10);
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
            GameWorld.allocateBuffers(100, 10, 10);
            try {
                // A missing background image is ignored and leaves the slot null.
                ImageCache.images[1] = Image.createImage("/BKG.png");
            } catch (IOException ignored) {
            }

            menuScreen = new GameCanvas2();
            Display.getDisplay(this).setCurrent(menuScreen);
            GameCanvas2.clearKeys();
            GameCanvas2.menuMode = 0;
            GameCanvas2.menuActive = true;
            GameWorld.resetMenuFade = true;
            // Blocks until menuActive is cleared.
            while (GameCanvas2.menuActive) {
                if (GameCanvas2.soundOn == 0) {
                    SoundPlayer.stopAll();
                } else {
                    SoundPlayer.stopAll();
                    SoundPlayer.playClip(13, false);
                }
                menuScreen.runLoop();
            }

            ImageCache.images[1] = null;
            menuScreen = null;
            System.gc();
            // Queue sizes 78x53 match the panel LoadingCanvas uses.
            GameWorld.allocateBuffers(78, 20, 53);
            SoundPlayer.stopAll();
            if (GameWorld.stage == 6) {
                GameWorld.bossEnabled = false;
                GameWorld.bossDefeated = false;
            }
            GameWorld.scriptRunning = false;
            GameWorld.gameCompleted = false;

            // The canvas is painted as soon as it is shown, before startLevel has built the level,
            // so it draws nothing until startLevel clears this flag.
            GameWorld.isLoadingImage = true;
            // startGame blocks until the level loop ends, then sets menuActive back to true.
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            GameCanvas2.clearKeys();
            gameCanvas.startGame();
            ImageCache.releaseImages();
            ImageCache.images[1] = null;
            gameCanvas = null;
            System.gc();
        }
    }
}
