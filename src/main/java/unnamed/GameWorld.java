/*
 * Holds the game's shared state as static fields and runs a three-queue sprite renderer on that
 * state. To queue a cell, a caller sets the parameter block (spriteId, drawX, drawY, curDepth,
 * cellWidth, cellHeight, animPhase, cellBottom, curImageIndex) and calls addGlyph. addGlyph culls
 * cells that lie off screen and copies the block into one of three parallel-array queues; drawText
 * does this for each character into queue 0. render draws queue 2, an optional menu cursor bar,
 * queue 1 sorted by depth and then queue 0, cutting each cell from a column-packed sheet in
 * SpriteBank.images, and then empties all queues. allocateBuffers must run before the first
 * addGlyph because the queue arrays are null until then, and update is the per-frame dispatcher
 * whose flags choose which step methods run.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralmetro.RalmeTroMidlet;

public final class GameWorld
{
    public static long startTimeMillis = 0L;
    public static long elapsedMillis = 0L;
    public static boolean[][] tileVisited;

    // Draw queue filled by addGlyph(0); drawn last.
    public static short[] pendingX;
    /**
     * Entry i of each pending array together describes one queued cell; only entries 0 to
     * pendingCount - 1 are valid, and the arrays are counter long.
     */
    public static short[] pendingY;
    public static byte[] pendingOffX;
    public static byte[] pendingOffY;
    public static short[] pendingChar;
    public static short[] pendingWidth;
    public static short[] pendingHeight;
    public static byte[] pendingImageIndex;

    // Draw queue filled by addGlyph(1); depth-sorted before drawing.
    public static short[] overlayX;
    /**
     * Same layout as the pending queue plus overlayDepth, the whole-pixel sort key used by
     * sortOverlays; valid entries are 0 to overlayCount - 1.
     */
    public static short[] overlayY;
    public static short[] overlayDepth;
    public static byte[] overlayOffX;
    public static byte[] overlayOffY;
    public static short[] overlayChar;
    public static short[] overlayWidth;
    public static short[] overlayHeight;
    public static byte[] overlayImageIndex;

    // Draw queue filled by addGlyph(2); drawn first.
    public static short[] textX;
    /**
     * Laid out like the pending queue, bounded by textCapacity and counted by textCount.
     */
    public static short[] textY;
    public static byte[] textOffX;
    public static byte[] textOffY;
    public static short[] textChar;
    public static short[] textWidth;
    public static short[] textHeight;
    public static byte[] textImageIndex;

    /** Parameter block read by addGlyph(). */
    public static int spriteId;
    /**
     * drawX, drawY and curDepth are 8.8 fixed point (256 = one pixel), and addGlyph keeps only
     * their integer parts; sortOverlays reuses this whole block as swap scratch.
     */
    public static int drawX;
    public static int drawY;
    public static int curDepth;
    /**
     * Cell size in whole pixels; it bounds the culling test in addGlyph and sets both the clip
     * rectangle and the sheet stride in render.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * animPhase and cellBottom are whole-pixel offsets subtracted from the position to find the
     * cell's top-left corner; they are stored as bytes, so values outside -128 to 127 wrap.
     */
    public static int animPhase;
    public static int cellBottom;
    /**
     * Index into SpriteBank.images that selects the sheet the cell is cut from.
     */
    public static byte curImageIndex;

    /**
     * Number of valid entries in each queue; render sets all three back to zero after drawing.
     */
    public static short pendingCount;
    public static short overlayCount;
    public static short textCount;
    /**
     * Capacity of the pending queue, set by allocateBuffers; addGlyph drops cmd 0 cells once
     * pendingCount reaches it.
     */
    public static int counter;
    /**
     * Capacities of the overlay and text queues, which addGlyph enforces in the same way.
     */
    public static int overlayCapacity;
    public static int textCapacity;

    // Anchor flags for drawText()
    public static int alignRight = 2;
    /**
     * Tested only after alignRight, so when both bits are set the text is right-aligned.
     */
    public static int alignCenter = 4;
    public static int alignBottom = 32;

    public static String[] levelNames2;
    public static String CONST_STRING2;
    /** Per-character width reduction from the 6px cell, indexed by (char - 32). */
    public static byte[] charAdvanceTable = {4, 3, 0, 0, 0, 0, 0, 2, 1, 1, 0, 0, 2, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2,
                                             0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
                                             0, 0, 0, 0, 0, 1, 1, 1, 0, 0};
    public static WorldData worldData;
    public static byte[] sideCounters = {0, 0};
    public static byte gameMode;
    public static byte subMode;
    public static byte modeTimer;
    public static boolean flagReady;
    public static boolean flagStarted;
    public static boolean gameOver2;
    public static boolean levelComplete;
    public static int scoreValue;
    public static int bestScore;
    public static boolean scoreChanged;
    public static byte livesLeft;
    public static byte continuesLeft;
    public static boolean[] keyStates = {false, false, false, false};
    public static String[] menuItems;
    public static byte[] menuValues;
    public static byte menuSelection;
    public static byte menuTop;
    public static byte menuSize;
    public static byte menuPage;
    public static byte menuMode;
    public static boolean hasPendingInput;
    public static boolean inputLocked;
    public static boolean blinkOn;
    public static boolean showHud;
    public static int hudTimer;
    public static byte[] slotIndexMap = {0, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};
    public static int viewX;
    public static int viewY;
    public static int[] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] highScoreLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] highScoreFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int startTime;
    public static int lastTime;
    public static byte levelIndex;
    public static byte levelCount;
    public static short[] mapTiles;
    public static byte[] mapAttributes;
    public static byte[][] roomTiles;
    public static byte[][] roomLinks;
    public static byte[][] roomObjects;
    public static byte[][] roomEnemies;
    public static byte[][] roomItems;
    public static byte[][] roomDoors;
    public static boolean[][] roomVisited;
    public static boolean[] roomCleared;
    public static boolean[] roomLit;
    public static byte[] roomTypes;
    public static byte[][] enemyPaths;
    public static byte[][] enemyStates;
    public static byte[][] enemyFrames;
    public static byte[][] enemyDirections;
    public static int[][] enemyPositionsX;
    public static int[][] enemyPositionsY;
    public static byte enemyTotal;
    public static byte enemyActive;
    public static byte[] enemyTypes;
    public static byte[][] enemyTimers;
    public static byte[][] enemySpeeds;
    public static byte[][] enemyHealth;
    public static boolean[] enemyAlive;
    public static byte[] enemyKinds;
    public static byte[][] itemTypes;
    public static byte[][] itemStates;
    public static byte[][] itemFrames;
    public static byte[] itemCounts;
    public static byte[] itemValues;
    public static byte[] itemFlags;
    public static int[] itemTimers;
    public static byte[][] trapTypes;
    public static byte[][] trapStates;
    public static byte[][] trapFrames;
    public static byte[][] trapTimers;
    public static byte[][] trapDirections;
    public static byte[] doorStates;
    public static byte[] doorKeys;
    public static byte[] doorTimers;
    public static int[] doorPositionsX;
    public static int[] doorPositionsY;
    public static byte[] switchStates;
    public static byte switchCount;
    public static short[][] platformPaths;
    public static short[] platformPositions;
    public static boolean[][] platformActive;
    public static byte[] platformTypes;
    public static byte[][] platformSpeeds;
    public static byte[][] platformTimers;
    public static byte[] platformCounts;
    public static byte[][] ladderTiles;
    public static byte[][] ladderHeights;
    public static byte[] ladderCounts;
    public static byte[][] ropeTiles;
    public static byte[][] ropeLengths;
    public static boolean[] ropeActive;
    public static byte[] ropeCounts;
    public static byte[][] blockTiles;
    public static byte[][] blockStates;
    public static byte[][] blockTimers;
    public static byte[] blockCounts;
    public static boolean[][] blockMoved;
    public static boolean[] blockFalling;
    public static boolean[][] spikeActive;
    public static byte[] spikeCounts;
    public static boolean[] spikeVisible;
    public static byte[][] spikeTiles;
    public static byte[][] spikeTimers;
    public static byte[][] torchTiles;
    public static byte[] torchCounts;
    public static byte[][] torchFrames;
    public static int[] torchPositionsX;
    public static int[] torchPositionsY;
    public static int[][] gemPositions;
    public static byte[] gemCounts;
    public static boolean[] gemCollected;
    public static byte[][] gemTiles;
    public static byte[][] gemTypes;
    public static byte[][] gemFrames;
    public static byte[] gemValues;
    public static byte[][] scrollTiles;
    public static int[] scrollPositionsX;
    public static int[] scrollPositionsY;
    public static int[][] scrollBounds;
    public static byte scrollCount;
    public static byte scrollIndex;
    public static byte scrollState;
    public static boolean[] scrollRead;
    public static byte[] scrollTypes;
    public static byte[] scrollLevels;
    public static String[] displayedText;
    public static byte[] textLengths;
    public static byte[][] exitTiles;
    public static byte[][] exitTargets;
    public static byte[] exitCounts;
    public static byte[][] spawnTiles;
    public static byte[][] spawnTypes;
    public static byte[][] spawnTimers;
    public static byte[][] spawnDelays;
    public static int spawnCounter;
    public static int spawnInterval;
    public static int spawnLimit;
    public static short[] particleX;
    public static short[] particleY;
    public static byte[] particleLife;
    public static byte[] particleTypes;
    public static byte[] particleFrames;
    public static boolean[] playerAlive = {false, false};
    public static int[] playerPosX = {0, 0};
    public static int[] playerPosY = {0, 0};
    public static int[] playerVelX = {0, 0};
    public static int[] playerVelY = {0, 0};
    public static int[] playerTargetX = {0, 0};
    public static int[] playerTargetY = {0, 0};
    public static byte[] playerDir = {0, 0};
    public static final byte[] walkFrames = {0, 1, 1, 0, -1};
    public static final byte[] climbFrames = {2, 3, 3, 2, -1};
    public static final byte[] jumpFrames = {4, 5, 5, 4, -1};
    public static final byte[] fallFrames = {2, 3, 3, 2, -1};
    public static boolean inCutscene;
    public static boolean gameOver;
    public static boolean levelStarting;
    public static boolean levelEnding;
    public static boolean playerDying;
    public static boolean playerRespawning;
    public static int cutsceneTimer;
    public static int cutsceneStep;
    public static short[] cutsceneData;
    public static short cutsceneLength;
    public static byte cutsceneIndex;
    public static byte[] cutsceneFrames;
    public static byte[] cutsceneActors;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static byte playerIndex;
    public static byte playerCount;
    public static int[] playerScore = {0, 0};
    public static int[] playerLives = {0, 0};
    public static int[] playerEnergy = {0, 0};
    public static int[] playerAmmo = {0, 0};
    public static byte[] playerState = {0, 0};
    public static byte[] playerFrame = {0, 0};
    public static byte[] playerAnimTimer = {0, 0};
    public static byte[] playerJumpTimer = {0, 0};
    public static byte[] playerFallTimer = {0, 0};
    public static byte[] playerClimbTimer = {0, 0};
    public static byte[] playerAttackTimer = {0, 0};
    public static byte[] playerHurtTimer = {0, 0};
    public static byte[] playerKeys = {0, 0};
    public static byte[] playerItems = {0, 0};
    public static byte[] playerWeapon = {0, 0};
    public static int health;
    public static int maxHealth;
    public static int timeLimit;
    public static int timeBonus;
    public static boolean[] playerVisible = {true, true};
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean wallHit;
    public static boolean doorOpening;
    public static boolean menuOpen;
    public static boolean mapShown;
    public static boolean hintShown;
    public static boolean messageShown;
    public static boolean redrawNeeded;
    public static byte messageIndex;
    public static byte messageTimer;
    public static byte hintIndex;
    public static byte hintTimer;
    public static byte fadeLevel;
    public static byte fadeDirection;
    public static byte flashTimer;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static byte bonusIndex;
    public static byte bonusTimer;
    public static final byte[] bonusFrames = {0, 1, 2};
    public static final byte[] blinkPattern = {0, 0, 0, 1, 1, 1};
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossTimer;
    public static byte currentLevel;
    public static byte bossState;
    public static int bossFrame;
    public static boolean bossHit;
    public static boolean[] buttonHeld = {false, false};
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static boolean actionHeld;
    public static int keyCode;
    public static int lastKeyCode;
    public static int keyRepeat;
    public static int pointerX;
    public static int pointerY;
    public static int dragX;
    public static int dragY;
    public static int dragTimer;
    public static byte softKeyLeft;
    public static byte softKeyRight;
    public static byte softKeyState;
    /**
     * Two wrapping counters that advance once per normal game frame in update: index 0 counts up
     * 0, 1, 2 and index 1 counts down 2, 1, 0.
     */
    public static byte[] cycleCounters = {0, 0};
    public static byte loadStep;
    public static byte loadTotal;
    public static byte loadStage;
    public static byte[] loadFlags = {0, 0, 0, 0, 0};
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static DataInputStream altDataStream;
    public static byte languageIndex;
    public static String[] textStrings;
    public static final byte[] iconFrames = {2, 9};
    public static final byte[] iconSizes = {6, 6};

    /**
     * Creates every queue array at the given capacities and zeroes the counts, so anything queued
     * before the call is lost. It must run before addGlyph or render touch a queue, because the
     * arrays start as null. A capacity of zero makes addGlyph drop every cell for that queue, and
     * a negative one throws NegativeArraySizeException.
     */
    public static final void allocateBuffers(int pendingCap, int overlayCap, int textCap) {
        counter         = pendingCap;
        overlayCapacity = overlayCap;
        textCapacity    = textCap;
        pendingX          = new short[counter];
        pendingY          = new short[counter];
        pendingOffX       = new byte[counter];
        pendingOffY       = new byte[counter];
        pendingChar       = new short[counter];
        pendingWidth      = new short[counter];
        pendingHeight     = new short[counter];
        pendingImageIndex = new byte[counter];
        overlayX          = new short[overlayCapacity];
        overlayY          = new short[overlayCapacity];
        overlayDepth      = new short[overlayCapacity];
        overlayOffX       = new byte[overlayCapacity];
        overlayOffY       = new byte[overlayCapacity];
        overlayChar       = new short[overlayCapacity];
        overlayWidth      = new short[overlayCapacity];
        overlayHeight     = new short[overlayCapacity];
        overlayImageIndex = new byte[overlayCapacity];
        textX          = new short[textCapacity];
        textY          = new short[textCapacity];
        textOffX       = new byte[textCapacity];
        textOffY       = new byte[textCapacity];
        textChar       = new short[textCapacity];
        textWidth      = new short[textCapacity];
        textHeight     = new short[textCapacity];
        textImageIndex = new byte[textCapacity];
        textCount    = 0;
        overlayCount = 0;
        pendingCount = 0;
    }

    public static final void update() {
        // The previous tick moves into lastTime first, so the startTime != lastTime test below is
        // true only on frames where frameCount / 50 changes; going from frame 99 to 100, for
        // example, moves startTime from 1 to 2.
        lastTime = startTime;
        startTime = RalmeTroMidlet.frameCount / 50;
        // Keys are refreshed before any handler below runs in this frame.
        Game.updateKeys();

        // A saveFlag of 1 stops all menu and game handling for the frame; only checkPauseToggle at
        // the end still runs.
        if (Game.saveFlag != 1) {
            // Menu input is handled while paused or when gameOver2 is set, separately from the
            // dispatch below, so with gameOver2 set and no pause both blocks run.
            if (Game.pausedFlag || GameWorld.gameOver2) {
                handleMenuInput();
            }
        }
        if (Game.saveFlag != 1) {
            // The branches below exclude each other and go in priority order: cutscene, game over,
            // open menu, wallHit, and a full game frame only when none of these holds.
            if (!Game.pausedFlag) {
                if (GameWorld.inCutscene) {
                    updateLevelTimer();
                } else if (GameWorld.gameOver) {
                    handleSlideMenu();
                } else if (GameWorld.menuOpen) {
                    runOpcode();
                    // While the menu is open, updateGame runs only if one of these three flags is
                    // set, but tickGame runs on every such frame.
                    if (GameWorld.hasPendingInput || GameWorld.blinkOn || GameWorld.buttonHeld[0]) {
                        updateGame();
                    }
                    if (GameWorld.wallHit) {
                        updateScroll();
                    }
                    tickGame();
                } else if (GameWorld.wallHit) {
                    updateScroll();
                } else {
                    // Runs once per 50-frame tick, and only while health is at most 256.
                    if (startTime != lastTime && GameWorld.health <= 256) {
                        ScreenFx.playClip(8, false);
                        ScreenFx.stopAll();
                    }
                    // Example: cycleCounters[0] at 2 becomes 3 and wraps to 0, giving 0, 1, 2, 0,
                    // and so on; index 1 goes from 0 to -1 and is reset to 2, giving 2, 1, 0, 2,
                    // and so on.
                    GameWorld.cycleCounters[0] = (byte) (GameWorld.cycleCounters[0] + 1);
                    if (GameWorld.cycleCounters[0] == 3) {
                        GameWorld.cycleCounters[0] = 0;
                    }
                    final byte[] cycleCounters = GameWorld.cycleCounters;
                    --cycleCounters[1];
                    if (GameWorld.cycleCounters[1] == -1) {
                        GameWorld.cycleCounters[1] = 2;
                    }
                    // The normal game frame always runs these steps once, in this fixed order.
                    updateGame();
                    collectItems();
                    updateShots();
                    advanceAnimation();
                    updateEnemies();
                    updateMissiles();
                    tickGame();
                    activateSpawns();
                    tryBomb();
                    // Requires displayedText and levelNames2 to be non-null and longer than
                    // currentLevel; otherwise this throws.
                    if (GameWorld.playerIndex == 1) {
                        displayedText[GameWorld.currentLevel] = levelNames2[GameWorld.currentLevel];
                    }
                }
            }
        }
        // Runs every frame, even when saveFlag is 1 or the game is paused.
        checkPauseToggle();
    }

    /**
     * Queues a string for drawing, one glyph per character.
     * Positions are in 8.8 fixed point.
     *
     * @return  X position after the last character
     */
    public static final int drawText(int xPos, int yPos, int anchorFlag, String str) {
        // The first pass sums every advance so the anchor can be applied before any glyph is
        // queued. Each character minus 0x20 must index charAdvanceTable's 64 entries, so a
        // character below a space or past the table throws ArrayIndexOutOfBoundsException. An
        // empty string queues nothing and returns xPos, since totalWidth stays 0.
        final int charCount = str.length();
        int totalWidth = 0;
        for (int i = 0; i < charCount; i++) {
            // The advance is 6 pixels minus the table entry, in 8.8: an entry of 1 gives (6 - 1)
            // << 8 = 1280, which is 5 pixels.
            totalWidth += ((6 - charAdvanceTable[str.charAt(i) - 0x20]) + 0) << 8;
        }

        int textX = xPos;
        // Example: two characters whose entries are 0 total 2 * 1536 = 3072; right alignment
        // starts at xPos - 3072 (12 pixels left) and centering starts at xPos - 1536.
        if ((anchorFlag & alignRight) == alignRight) {
            textX = xPos - totalWidth;
        } else if ((anchorFlag & alignCenter) == alignCenter) {
            textX = xPos - (totalWidth >> 1);
        }

        int textY = yPos;
        if ((anchorFlag & alignBottom) == alignBottom) {
            // Bottom alignment raises the text by 1024, which is 4 pixels in 8.8.
            textY = yPos - 1024;
        }

        // Every glyph comes from SpriteBank.images[0] as a 6 by 8 cell with no offsets; drawY and
        // these fields stay fixed for the whole string, and only spriteId and drawX change per
        // character.
        curImageIndex = 0;

        drawY = textY;
        cellWidth  = 6;
        cellHeight   = 8;
        animPhase = 0;
        cellBottom = 0;
        for (int i = 0; i < charCount; i++) {
            // The frame is the character code minus 0x20, which stays below 64, so text never sets
            // the flip bit.
            spriteId    = str.charAt(i) - 0x20;
            drawX = textX;
            // Spaces are skipped
            if (spriteId != 0) {
                addGlyph(0);
            }
            // Computed the same way as in the first pass, so the loop ends at the start position
            // plus totalWidth, with skipped spaces still advancing.
            final int charSpacing = ((6 - charAdvanceTable[str.charAt(i) - 0x20]) + 0) << 8;
            textX += charSpacing;
        }
        // The returned position is in 8.8 and lies just past the last advance; for left alignment
        // it equals xPos + totalWidth.
        return textX;
    }

    // Queues one glyph/sprite into the draw queue selected by cmd,
    // unless it lies fully off screen or the queue is full.
    public static final void addGlyph(final int cmd) {
        // Culling uses the cell's top-left corner in whole pixels: for example, drawX 0x1400 (20
        // px) with animPhase 4 gives screenX 16.
        final int screenX = ((drawX - (animPhase << 8)) >> 8);
        final int screenY = ((drawY - (cellBottom << 8)) >> 8);

        // A cell is kept only when screenX is at least -cellWidth and below Game.screenWidth, and
        // screenY is at least -cellHeight and below Game.scrollY; Game.scrollY is also the bottom
        // of render's menu-bar clip.
        if ((screenX + cellWidth < 0) || (screenX >= Game.screenWidth)) {
            return;
        }
        if ((screenY + cellHeight < 0) || (screenY >= Game.scrollY)) {
            return;
        }

        // If the chosen queue is full, or cmd is not 0, 1 or 2, the cell is dropped with no error
        // and no return value.
        if ((cmd == 0) && (pendingCount < counter)) {
            pendingChar[pendingCount] = (short) spriteId;
            pendingImageIndex[pendingCount] = curImageIndex;
            // Positions are stored in whole pixels without the offsets, and render subtracts the
            // stored offsets later; the short casts assume the pixel values fit in -32768 to
            // 32767.
            pendingX[pendingCount] = (short) (drawX >> 8);
            pendingY[pendingCount] = (short) (drawY >> 8);
            pendingWidth[pendingCount] = (short) cellWidth;
            pendingHeight[pendingCount] = (short) cellHeight;
            pendingOffX[pendingCount] = (byte) animPhase;
            pendingOffY[pendingCount] = (byte) cellBottom;
            pendingCount++;
        } else if ((cmd == 1) && (overlayCount < overlayCapacity)) {
            overlayChar[overlayCount] = (short) spriteId;
            overlayImageIndex[overlayCount] = curImageIndex;
            overlayX[overlayCount] = (short) (drawX >> 8);
            overlayY[overlayCount] = (short) (drawY >> 8);
            // Only the overlay queue keeps a depth, taken from the integer part of curDepth.
            overlayDepth[overlayCount] = (short) (curDepth >> 8);
            overlayWidth[overlayCount] = (short) cellWidth;
            overlayHeight[overlayCount] = (short) cellHeight;
            overlayOffX[overlayCount] = (byte) animPhase;
            overlayOffY[overlayCount] = (byte) cellBottom;
            overlayCount++;
        } else if ((cmd == 2) && (textCount < textCapacity)) {
            textChar[textCount] = (short) spriteId;
            textImageIndex[textCount] = curImageIndex;
            textX[textCount] = (short) (drawX >> 8);
            textY[textCount] = (short) (drawY >> 8);
            textWidth[textCount] = (short) cellWidth;
            textHeight[textCount] = (short) cellHeight;
            textOffX[textCount] = (byte) animPhase;
            textOffY[textCount] = (byte) cellBottom;
            textCount++;
        }
    }

    /**
     * Draws the queues back to front in a fixed order: text queue, the optional menu cursor bar,
     * overlays sorted by depth, and the pending queue on top. Each cell sets its own clip before
     * drawing, and the clip is left at the last cell's rectangle on return. Every queue is cleared
     * at the end, so sprites have to be queued again each frame, and each referenced
     * SpriteBank.images entry must be non-null.
     */
    public static final void render(final Graphics graphics) {
        // DirectGraphics is used only for cells with the flip bit set; unflipped cells go through
        // the plain Graphics.drawImage.
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int i1 = 0; i1 < textCount; ++i1) {
            final short itemX = textX[i1];
            final short itemY = textY[i1];
            int originOffset = 0;
            final short cellW = textWidth[i1];
            final short cellH = textHeight[i1];
            final byte offX = textOffX[i1];
            final byte offY = textOffY[i1];
            // -8193 is ~0x2000, so this clears the DirectGraphics.FLIP_HORIZONTAL bit (8192) and
            // leaves the frame number; the next line keeps the flip bit separately.
            final int frameIndex = textChar[i1] & -8193;
            final int flip = textChar[i1] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = SpriteBank.images[textImageIndex[i1]];
            final int dstX = itemX - offX;
            final int dstY = itemY - offY;
            final int imageHeight = sourceImage.getHeight();
            // Frames are laid out in columns of the source image
            int sourceX = (frameIndex * cellH / imageHeight) * cellW;
            // DirectGraphics mirrors the whole sheet, so the column moves to its mirrored place:
            // with image width 24, cellW 6 and sourceX 6 it becomes 24 - 12 = 12.
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) != 0) {
                sourceX = sourceImage.getWidth() - (sourceX + cellW);
            }
            // Frames fill each column from top to bottom and then move to the next column. With
            // imageHeight 32 and cellH 8, frame 5 gives 5 * 8 = 40, column 40 / 32 = 1 (sourceX =
            // cellW) and row offset 40 % 32 = 8, so the sheet is drawn 8 pixels higher to put that
            // frame at dstY.
            final int drawOriginY = dstY - frameIndex * cellH % imageHeight;
            final int drawOriginX = dstX - sourceX;
            // The clip limits drawImage to this one cell, so the rest of the sheet drawn around it
            // stays hidden.
            graphics.setClip(dstX, dstY, cellW, cellH);
            if (flip == 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawOriginX and drawOriginY are
                // the sheet's top-left corner.
                graphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20);
            } else {
                directGraphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20, flip);
            }
        }

        // Menu cursor bar
        if (Game.loading && (Game.gameState == 0 || Game.gameState == 1)) {
            // Resets the clip from the last text cell to the whole play area before filling.
            graphics.setClip(0, 0, Game.screenWidth, Game.scrollY);
            final int barBase = (Game.gameState == 0) ? 0x2D00 : 0x3C00;
            // The multiply binds before the shift, so each cursor step moves the bar 10 pixels.
            // Example: gameState 0 and menuCursor 2 give 11520 + 5120 - 1280 = 15360, which is 60
            // pixels, so the 10-pixel bar is filled from y 59.
            final int yBar = (barBase + (Game.menuCursor * 10 << 8)) - 1280;
            // Only the red channel varies, taken from Game.pulseAlpha, which must be 0 to 255 or
            // setColor throws IllegalArgumentException.
            graphics.setColor(Game.pulseAlpha, 0, 0);
            graphics.fillRect(0, (yBar >> 8) - 1, Game.screenWidth, 10);
            graphics.setClip(0, 0, Game.screenWidth, Game.scrollY);
        }

        // Sorting happens at draw time, so overlays can be queued in any order; lower depths are
        // drawn first and end up underneath.
        sortOverlays();

        // Cells are cut and clipped exactly as in the text loop, in sorted order.
        for (int i1 = 0; i1 < overlayCount; ++i1) {
            final short itemX = overlayX[i1];
            final short itemY = overlayY[i1];
            final short cellW = overlayWidth[i1];
            final short cellH = overlayHeight[i1];
            final byte offX = overlayOffX[i1];
            final byte offY = overlayOffY[i1];
            final int frameIndex = overlayChar[i1] & -8193;
            final int flip = overlayChar[i1] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = SpriteBank.images[overlayImageIndex[i1]];
            final int dstX = itemX - offX;
            final int dstY = itemY - offY;
            final int imageHeight = sourceImage.getHeight();
            int sourceX = (frameIndex * cellH / imageHeight) * cellW;
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) != 0) {
                sourceX = sourceImage.getWidth() - (sourceX + cellW);
            }
            final int drawOriginY = dstY - frameIndex * cellH % imageHeight;
            final int drawOriginX = dstX - sourceX;
            graphics.setClip(dstX, dstY, cellW, cellH);
            if (flip == 0) {
                graphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20);
            } else {
                directGraphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20, flip);
            }
        }

        // The pending queue, which drawText fills, is drawn last and so covers everything drawn
        // before it.
        for (int i1 = 0; i1 < pendingCount; ++i1) {
            final short itemX = pendingX[i1];
            final short itemY = pendingY[i1];
            final short cellW = pendingWidth[i1];
            final short cellH = pendingHeight[i1];
            final byte offX = pendingOffX[i1];
            final byte offY = pendingOffY[i1];
            final int frameIndex = pendingChar[i1] & -8193;
            final int flip = pendingChar[i1] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = SpriteBank.images[pendingImageIndex[i1]];
            final int dstX = itemX - offX;
            final int dstY = itemY - offY;
            final int imageHeight = sourceImage.getHeight();
            int sourceX = (frameIndex * cellH / imageHeight) * cellW;
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) != 0) {
                sourceX = sourceImage.getWidth() - (sourceX + cellW);
            }
            final int drawOriginY = dstY - frameIndex * cellH % imageHeight;
            final int drawOriginX = dstX - sourceX;
            graphics.setClip(dstX, dstY, cellW, cellH);
            if (flip == 0) {
                graphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20);
            } else {
                directGraphics.drawImage(sourceImage, drawOriginX, drawOriginY, 20, flip);
            }
        }

        // Only the counts are zeroed; the array contents stay in place until the next frame's
        // addGlyph calls overwrite them.
        pendingCount = overlayCount = textCount = 0;
    }

    // Bubble sort of the overlay queue by depth, then by x.
    private static final void sortOverlays() {
        // Full passes repeat until one makes no swap: n entries take at most n passes of n - 1
        // comparisons, and 0 or 1 entries end after one empty pass. The strict comparisons keep
        // equal entries in the order they were queued.
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < overlayCount - 1; ++i) {
                // Sort key is depth ascending, then x ascending; for example, depths 3 then 2
                // swap, and so do equal depths at x 40 then x 10.
                if ((overlayDepth[i + 1] < overlayDepth[i + 0]) ||
                    ((overlayDepth[i + 1] == overlayDepth[i + 0]) && (overlayX[i + 1] < overlayX[i + 0]))) {
                    // The parameter-block statics hold the swap temporaries, so after render they
                    // contain the last swapped entry in whole pixels, not the 8.8 values a caller
                    // set; set all of them again before the next addGlyph.
                    spriteId = overlayChar[i + 1];
                    drawX = overlayX[i + 1];
                    drawY = overlayY[i + 1];
                    curDepth = overlayDepth[i + 1];
                    cellWidth = overlayWidth[i + 1];
                    cellHeight = overlayHeight[i + 1];
                    animPhase = overlayOffX[i + 1];
                    cellBottom = overlayOffY[i + 1];
                    curImageIndex = overlayImageIndex[i + 1];
                    overlayChar[i + 1] = overlayChar[i + 0];
                    overlayX[i + 1] = overlayX[i + 0];
                    overlayY[i + 1] = overlayY[i + 0];
                    overlayDepth[i + 1] = overlayDepth[i + 0];
                    overlayWidth[i + 1] = overlayWidth[i + 0];
                    overlayHeight[i + 1] = overlayHeight[i + 0];
                    overlayOffX[i + 1] = overlayOffX[i + 0];
                    overlayOffY[i + 1] = overlayOffY[i + 0];
                    overlayImageIndex[i + 1] = overlayImageIndex[i + 0];
                    overlayChar[i + 0] = (short) spriteId;
                    overlayX[i + 0] = (short) drawX;
                    overlayY[i + 0] = (short) drawY;
                    overlayDepth[i + 0] = (short) curDepth;
                    overlayWidth[i + 0] = (short) cellWidth;
                    overlayHeight[i + 0] = (short) cellHeight;
                    overlayOffX[i + 0] = (byte) animPhase;
                    overlayOffY[i + 0] = (byte) cellBottom;
                    overlayImageIndex[i + 0] = curImageIndex;
                    swapped = true;
                }
            }
        } while (swapped);
    }
}
