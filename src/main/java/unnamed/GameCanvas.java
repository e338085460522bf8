/*
 * Runs one level and draws it. startGame points GameWorld at this canvas, builds the level for the
 * current stage, clears the menu flags and blocks in updateLoop until exitRequested reaches 1 or
 * more, then sets menuActive so the midlet's loop returns to the menu. updateLoop polls the shared
 * frameCount, which the midlet's 20 ms timer raises, and on each due tick updates the world and
 * repaints synchronously. paint has three modes: a loading percentage, nothing while
 * isLoadingImage is set, or the room (or the pause menu) flushed through GameWorld.render. tick
 * advances the loading count during level building.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import ralmetro.RalmeTroMidlet;

public final class GameCanvas extends FullCanvas {

    private static boolean painting;
    public static int lastTick;

    /**
     * Must be called on the thread that should block; it returns only after the level loop ends,
     * which is why the midlet's loop can treat its return as "back to menu".
     */
    public final void startGame() {
        GameWorld.levelCanvas = this;
        GameWorld.startLevel(GameWorld.stage);
        GameCanvas2.menuDone = false;
        GameCanvas2.exitRequested = 0;
        GameCanvas2.menuActive = false;
        this.updateLoop();
        GameCanvas2.menuActive = true;
    }

    public final void updateLoop() {
        while (GameCanvas2.exitRequested < 1) {
            // timer ticks between updates
            int interval;
            // With tickStep at 4 or below, an update happens every 9 ticks (180 ms, about 5.6 per
            // second); above 4, every tick (20 ms).
            if (GameCanvas2.tickStep <= 4) {
                interval = 9;
            } else {
                interval = 1;
            }

            // Example: lastTick 100 and interval 9 means the next update runs once frameCount
            // reaches 109.
            if (RalmeTroMidlet.frameCount - lastTick >= interval) {
                GameCanvas2.updateTiming();
                // A hidden canvas suspends the game, which also freezes play through pauseApp;
                // becoming visible again only clears the paused flag.
                if (!this.isShown()) {
                    RalmeTroMidlet.suspend(2);
                } else if (RalmeTroMidlet.paused && this.isShown()) {
                    RalmeTroMidlet.resume();
                }

                // lastTick takes the current count rather than adding the interval, so ticks
                // missed during a slow update are dropped, not caught up.
                lastTick = RalmeTroMidlet.frameCount;
                int count = 0;
                if (GameWorld.stage == 6 && GameWorld.currentRoom == 11 && !GameWorld.bossDefeated) {
                    // On stage 6, door [10][1] is closed in room 11 while the boss is undefeated and
                    // held open once the boss is defeated.
                    GameWorld.actionActive[10][1] = false;
                }

                if (GameWorld.stage == 6 && GameWorld.bossDefeated) {
                    GameWorld.actionActive[10][1] = true;
                }

                GameWorld.update();
                // An exitRequested of exactly 1 skips the last redraw; any higher value still
                // repaints once before the loop ends.
                if (GameCanvas2.exitRequested != 1) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        GameCanvas2.onKeyPressed(keyCode, this.getGameAction(keyCode));
    }

    public final void keyReleased(int keyCode) {
        GameCanvas2.onKeyReleased(keyCode, this.getGameAction(keyCode));
    }

    public final void paint(Graphics graphics) {
        if (!this.isShown()) {
            return;
        }
        // tick reads this flag so it does not request a repaint while one is already running.
        painting = true;
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (GameWorld.loading) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            GameCanvas2.textBuffer.setLength(0);
            // Throws ArithmeticException if loadingSteps is 0.
            final int percent = GameWorld.loadingStepsDone * 100 / GameWorld.loadingSteps;
            GameCanvas2.textBuffer.append(GameCanvas2.uiText(0)).append(percent).append("%");
            // Text is placed at the screen centre in 8-bit fixed point, so a 176-pixel width gives
            // 88 << 8 = 22528.
            GameWorld.drawText(GameCanvas2.screenWidth >> 1 << 8, GameCanvas2.screenHeight >> 1 << 8, GameWorld.alignHCenter | GameWorld.alignVCenter, GameCanvas2.textBuffer.toString());
            GameWorld.render(graphics);
            painting = false;
        } else if (GameWorld.isLoadingImage) {
            painting = false;
        } else {
            // While paused, none of the room, characters or HUD are drawn, only the pause menu.
            if (!GameCanvas2.gamePaused) {
                GameWorld.centerCamera();
                GameWorld.drawRoomObjects();
                if (GameWorld.showingLevelIntro && !GameCanvas2.gamePaused) {
                    GameWorld.drawLevelIntro();
                }

                if (GameWorld.gameOver && !GameCanvas2.gamePaused) {
                    GameWorld.drawGameOver();
                }

                GameWorld.drawCharacters();
                GameWorld.drawProjectiles();
                GameWorld.drawUnits();
                GameWorld.drawHud();
                if (GameWorld.textBoxOpen && !GameCanvas2.gamePaused) {
                    GameWorld.drawTextBox();
                }
            } else {
                GameWorld.drawPauseMenu();
            }

            // render outputs to the real Graphics what the preceding draw calls prepared in
            // GameWorld.
            GameWorld.render(graphics);
            painting = false;
        }
    }

    public final void tick() {
        ++GameWorld.loadingStepsDone;

        // skip the repaint while a paint is in progress
        if (!painting) {
            this.repaint();
            this.serviceRepaints();
        }
    }
}
