package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import ralmetro.RalmeTroMidlet;

/**
 * Runs a level by polling frameCount; the game advances at most once per interval ticks.
 */
public final class GameCanvas extends FullCanvas {

    private static boolean painting;
    public static int lastTick;

    public final void startGame() {
        Stage.activeCanvas = this;
        Stage.loadLevel(Stage.stage);
        PlayScreen.fadeIn = false;
        PlayScreen.loopState = 0;
        PlayScreen.running = false;
        this.updateLoop();
        PlayScreen.running = true;
    }

    public final void updateLoop() {
        while (PlayScreen.loopState < 1) {
            // timer ticks between updates
            int interval;
            // At speed level 4 or below, an update happens every 9 ticks (180 ms, about 5.6 per
            // second); above 4, every tick (20 ms).
            if (PlayScreen.speedLevel <= 4) {
                interval = 9;
            } else {
                interval = 1;
            }

            if (RalmeTroMidlet.frameCount - lastTick >= interval) {
                PlayScreen.advance();
                if (!this.isShown()) {
                    RalmeTroMidlet.suspend(2);
                } else if (RalmeTroMidlet.paused && this.isShown()) {
                    RalmeTroMidlet.resume();
                }

                // This records the tick when the update ran, not when it was due, so late updates
                // push later ones back instead of catching up.
                lastTick = RalmeTroMidlet.frameCount;
                int count = 0;
                if (Stage.stage == 6 && Stage.stepIndex == 11 && !Stage.bossActive) {
                    // On stage 6, door [10][1] is closed at step 11 while the boss is inactive and
                    // held open while the boss is active.
                    Stage.doorOpen[10][1] = false;
                }

                if (Stage.stage == 6 && Stage.bossActive) {
                    Stage.doorOpen[10][1] = true;
                }

                Stage.updateTimers();
                // No repaint is made on the pass that ends the loop.
                if (PlayScreen.loopState != 1) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        PlayScreen.keyDown(keyCode, this.getGameAction(keyCode));
    }

    public final void keyReleased(int keyCode) {
        PlayScreen.keyUp(keyCode, this.getGameAction(keyCode));
    }

    public final void paint(Graphics graphics) {
        if (!this.isShown()) {
            return;
        }
        painting = true;
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (Stage.loadingScreen) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, PlayScreen.screenWidth, PlayScreen.screenHeight);
            PlayScreen.hudText.setLength(0);
            // Throws ArithmeticException if totalTicks is 0.
            final int percent = Stage.frameTicks * 100 / Stage.totalTicks;
            PlayScreen.hudText.append(PlayScreen.label(0)).append(percent).append("%");
            Stage.drawText(PlayScreen.screenWidth >> 1 << 8, PlayScreen.screenHeight >> 1 << 8, Stage.anchorH | Stage.anchorV, PlayScreen.hudText.toString());
            Stage.drawAll(graphics);
            painting = false;
        } else if (Stage.suspended) {
            painting = false;
        } else {
            // Game logic runs inside paint, so it advances only as often as frames are painted.
            if (!PlayScreen.frozen) {
                Stage.updatePlayer();
                Stage.updateEnemies();
                if (Stage.hasTraps && !PlayScreen.frozen) {
                    Stage.updateTraps();
                }

                if (Stage.hasGates && !PlayScreen.frozen) {
                    Stage.updateGates();
                }

                Stage.updateBullets();
                Stage.updateEffects();
                Stage.updateHazards();
                Stage.updateMovers();
                if (Stage.inMenu && !PlayScreen.frozen) {
                    Stage.updateMenu();
                }
            } else {
                Stage.drawFrozen();
            }

            Stage.drawAll(graphics);
            painting = false;
        }
    }

    /**
     * Counts progress for the loading percentage.
     */
    public final void tick() {
        ++Stage.frameTicks;

        // skip the repaint while a paint is in progress
        if (!painting) {
            this.repaint();
            this.serviceRepaints();
        }
    }
}
