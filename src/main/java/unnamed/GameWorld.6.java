/*
 * Builds each frame's draw list for two player sprites, the HUD and a paged text box. Every sprite
 * is drawn by loading a set of shared static fields (drawX, drawY, spriteId, cell size,
 * curImageIndex, curDepth) and then calling addGlyph; text goes through drawText. Positions are
 * 8.8 fixed point: pixel values are shifted left by 8, so 512 is 2 pixels. drawBoard picks poses
 * from the game flags and per-player arrays. advanceAnimation cycles animFrame over the non-empty
 * slots of flags5, and drawHud shows that slot; updateScroll pages through text that drawTitle
 * lays out with drawWrapped, using the same 18-character wrap rule as countLines. Because the draw
 * fields are shared, each draw reloads the ones it relies on instead of trusting values left by
 * the previous glyph.
 */
package unnamed;

public final class GameWorld
{
    /**
     * updateScroll turns a page only when startTime is more than 200 ms past this value.
     */
    public static long lastTime = 0L;
    /**
     * Set from System.currentTimeMillis on every unpaused updateScroll call.
     */
    public static long startTime = 0L;
    public static short[] enemyTileX;
    public static short[] overlayX;
    public static byte[] buffer;
    public static short[] colors;
    /**
     * Frame number to draw; drawBoard may set bit 13 (8192) on top of it for direction 3.
     */
    public static int spriteId;
    /**
     * drawX and drawY are 8.8 fixed-point screen positions; for board sprites they are world
     * positions minus cameraX and cameraY2.
     */
    public static int drawX;
    public static int drawY;
    /**
     * drawBoard sets this to the sprite's unscrolled world Y; drawBox resets it to 0.
     */
    public static int curDepth;
    /**
     * Cell size in pixels. Board sprites always load animPhase with half the width and cellBottom
     * with height minus one; HUD and box tiles set both to 0.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int animPhase;
    public static int cellBottom;
    /**
     * Image selector seen here: 0 for the countdown icon, 1 for HUD and box tiles, 2 for normal
     * player frames and 3 for the enlarged held-button frames.
     */
    public static byte curImageIndex;
    public static int counter;
    /**
     * Alignment codes passed to drawText; the countdown number passes 0 instead.
     */
    public static int ALIGN_RIGHT = 2;
    public static int ALIGN_CENTER = 4;
    /**
     * Per-player value indexed by playerIndex, drawn with an icon by drawHud only when nonzero.
     */
    public static byte[] countdowns = {0, 0};
    public static boolean gameActive;
    public static String[] helpLines;
    public static byte scriptPos;
    public static byte opState;
    public static boolean flashing;
    public static byte[][] actionParams;
    public static String[] displayedText;
    /**
     * Each table is indexed by animTimer >> 4 while a button is held, so animTimer 0–15 selects
     * entry 0, 16–31 entry 1, and so on.
     */
    public static final byte[] frameTableA = {0, 1, 1, 0, -1};
    public static final byte[] frameTableB = {2, 3, 3, 2, -1};
    public static final byte[] frameTableC = {4, 5, 5, 4, -1};
    /**
     * Same contents as frameTableB; used for direction 3 and any direction value above it.
     */
    public static final byte[] frameTableD = {2, 3, 3, 2, -1};
    public static boolean gameOver;
    public static boolean bonusActive;
    public static boolean hasGoal;
    public static int bonusTimer;
    public static short countdownTicks;
    public static byte stage;
    public static byte playerIndex;
    public static byte moveStep;
    /**
     * World positions of players 0 and 1 in 8.8 fixed point; the Y value also serves as draw
     * depth.
     */
    public static int[] playerPixelX2 = {0, 0};
    public static int[] playerPixelY2 = {0, 0};
    /**
     * Used two ways: shifted right by 4 as a timer for frame-table and flashing lookups, and
     * overwritten by drawBoard with a plain frame number in the walking and standing poses.
     */
    public static byte[] animTimer = {0, 0};
    /**
     * Per-player direction 0 to 3; directions 1 and 3 share frame numbers, and 3 also sets bit
     * 8192.
     */
    public static byte[] chaseDirection = {0, 0};
    /**
     * 8.8 fixed point: each 256 is one full HUD icon.
     */
    public static int health;
    /**
     * Zero means no blinking; otherwise drawBoard hides the current player for two counts in every
     * four.
     */
    public static int blinkCounter;
    public static int gameOverTimer;
    public static boolean[] active = {true, true};
    public static boolean carried;
    public static boolean animating;
    public static boolean dead;
    public static boolean hasKey;
    public static byte pauseState;
    /**
     * Index into helpLines while hasKey is set; updateScroll returns it to 0 when the box closes.
     */
    public static byte ammo;
    /**
     * First visible line of the text box; updateScroll steps it by 2 and drawTitle passes it as
     * firstLine.
     */
    public static byte attackFrame;
    /**
     * Indexed by moveStep in drawBoard, so moveStep must stay within 0–2.
     */
    public static final byte[] phaseOffsets = {0, 1, 2};
    public static int cameraX;
    public static int cameraY2;
    /**
     * Accumulates GameCanvas2.timeStep until it reaches 20.
     */
    public static int animTick;
    /**
     * Slot 0–4 of flags5 currently shown in the HUD.
     */
    public static int animFrame;
    public static byte currentLevel;
    public static boolean[] buttonHeld = {false, false};
    public static boolean isTeleporting;
    public static boolean portalMismatch;
    public static int itemCount;
    /**
     * Five counters: advanceAnimation only rests on nonzero slots, and drawHud shows a count for
     * values above 1.
     */
    public static byte[] flags5 = {0, 0, 0, 0, 0};

    /**
     * Queues both player sprites on layer 1 through addGlyph, choosing each pose from the shared
     * flags: hasKey, a death or game-over state, or normal play with blinking and teleport
     * effects.
     */
    public static final void drawBoard()
    {
        // Default player cell: 14 by 23 pixels, animPhase 7 and cellBottom 22. Later sprites
        // reload it because an earlier one may have switched to the larger held-button cell.
        cellWidth = 14;
        cellHeight = 23;
        animPhase = cellWidth >> 1;
        cellBottom = cellHeight - 1;
        curImageIndex = 2;

        // With hasKey set, both players are drawn without blinking or teleport effects.
        if (hasKey)
        {
            if (active[0])
            {
                cellWidth = 14;
                cellHeight = 23;
                animPhase = cellWidth >> 1;
                cellBottom = cellHeight - 1;
                curImageIndex = 2;
                drawX = playerPixelX2[0] - cameraX;
                drawY = playerPixelY2[0] - cameraY2;

                // Held button: a 15 by 24 cell and image 3, with the frame taken from the
                // direction's table at animTimer >> 4; for example, animTimer 37 with direction 0
                // gives frameTableA[2] = 1.
                if (buttonHeld[0])
                {
                    cellWidth = 15;
                    cellHeight = 24;
                    animPhase = cellWidth >> 1;
                    cellBottom = 23;

                    if (chaseDirection[0] == 0)
                    {
                        spriteId = frameTableA[animTimer[0] >> 4];
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        spriteId = frameTableB[animTimer[0] >> 4];
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        spriteId = frameTableC[animTimer[0] >> 4];
                    }
                    else
                    {
                        spriteId = frameTableD[animTimer[0] >> 4];
                    }

                    curImageIndex = 3;
                }
                else if (carried && playerIndex == 0)
                {
                    if (chaseDirection[0] == 0)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 0);
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 3);
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 6);
                    }
                    else if (chaseDirection[0] == 3)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 3);
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }
                else
                {
                    // Standing pose: the first frame of each direction's group of three.
                    if (chaseDirection[0] == 0)
                    {
                        animTimer[0] = 0;
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        animTimer[0] = 3;
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        animTimer[0] = 6;
                    }
                    else if (chaseDirection[0] == 3)
                    {
                        animTimer[0] = 3;
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }

                // Direction 3 reuses direction 1's frames with bit 13 (8192) set in spriteId.
                if (chaseDirection[0] == 3)
                {
                    spriteId |= 8192;
                }

                // Depth is the world Y, not the camera-adjusted drawY.
                curDepth = playerPixelY2[0];
                addGlyph(1);
            }

            if (active[1])
            {
                cellWidth = 14;
                cellHeight = 23;
                animPhase = cellWidth >> 1;
                cellBottom = cellHeight - 1;
                curImageIndex = 2;
                drawX = playerPixelX2[1] - cameraX;
                drawY = playerPixelY2[1] - cameraY2;

                // Flashing uses frame 18 plus animTimer[1] >> 4, so animTimer 0–15 gives 18 and
                // 16–31 gives 19.
                if (flashing)
                {
                    spriteId = animTimer[1] >> 4;
                    spriteId += 18;
                    curImageIndex = 2;
                }
                else if (carried && playerIndex == 1)
                {
                    if (chaseDirection[1] == 0)
                    {
                        animTimer[1] = (byte)(phaseOffsets[moveStep] + 0);
                    }
                    else if (chaseDirection[1] == 1)
                    {
                        animTimer[1] = (byte)(phaseOffsets[moveStep] + 3);
                    }
                    else if (chaseDirection[1] == 2)
                    {
                        animTimer[1] = (byte)(phaseOffsets[moveStep] + 6);
                    }
                    else if (chaseDirection[1] == 3)
                    {
                        animTimer[1] = (byte)(phaseOffsets[moveStep] + 3);
                    }

                    // Player 1's frames are player 0's numbers shifted by 9, so direction 1 at
                    // moveStep 0 gives frame 12.
                    spriteId = animTimer[1];
                    spriteId += 9;
                    curImageIndex = 2;
                }
                else
                {
                    if (chaseDirection[1] == 0)
                    {
                        animTimer[1] = 0;
                    }
                    else if (chaseDirection[1] == 1)
                    {
                        animTimer[1] = 3;
                    }
                    else if (chaseDirection[1] == 2)
                    {
                        animTimer[1] = 6;
                    }
                    else if (chaseDirection[1] == 3)
                    {
                        animTimer[1] = 3;
                    }

                    spriteId = animTimer[1];
                    spriteId += 9;
                    curImageIndex = 2;
                }

                if (chaseDirection[1] == 3)
                {
                    spriteId |= 8192;
                }

                curDepth = playerPixelY2[1];
                addGlyph(1);
            }
            else if (!active[1] && gameActive)
            {
                drawX = playerPixelX2[1];
                // curDepth keeps the world Y, while only drawY is shifted by the camera.
                drawY = curDepth = playerPixelY2[1];
                drawX -= cameraX;
                drawY -= cameraY2;
                spriteId = 15;
                cellWidth = 14;
                cellHeight = 23;
                animPhase = cellWidth >> 1;
                cellBottom = cellHeight - 1;
                curImageIndex = 2;
                addGlyph(1);
            }
        }
        else if (dead || gameOver && gameOverTimer >> 8 == 8)
        {
            // At gameOverTimer >> 8 == 8 nothing is drawn. Before that, both players get frame 22
            // plus GameCanvas2.min(1, gameOverTimer >> 8), whatever their active flags, in the
            // default cell set at the top.
            if (gameOverTimer >> 8 != 8)
            {
                drawX = playerPixelX2[0] - cameraX;
                drawY = playerPixelY2[0] - cameraY2;
                spriteId = 22 + GameCanvas2.min(1, gameOverTimer >> 8);
                curDepth = playerPixelY2[0];
                addGlyph(1);
                drawX = playerPixelX2[1] - cameraX;
                drawY = playerPixelY2[1] - cameraY2;
                spriteId = 22 + GameCanvas2.min(1, gameOverTimer >> 8);
                curDepth = playerPixelY2[1];
                addGlyph(1);
            }
        }
        else
        {
            // The current player blinks while the blink counter runs
            boolean blinkVisible;

            // A zero counter means always visible; otherwise the player is visible for two counts
            // in every four. For example, 5 % 4 = 1 shows and 6 % 4 = 2 hides.
            if (blinkCounter == 0)
            {
                blinkVisible = true;
            }
            else
            {
                blinkVisible = blinkCounter % 4 < 2;
            }

            cellWidth = 14;
            cellHeight = 23;
            animPhase = cellWidth >> 1;
            cellBottom = cellHeight - 1;
            curImageIndex = 2;

            // Player 0 is skipped only when it is the current player and in the hidden phase of
            // the blink.
            if (active[0] && (playerIndex != 0 || playerIndex == 0 && blinkVisible))
            {
                drawX = playerPixelX2[0] - cameraX;
                drawY = playerPixelY2[0] - cameraY2;

                if (buttonHeld[0])
                {
                    cellWidth = 15;
                    cellHeight = 24;
                    animPhase = cellWidth >> 1;
                    cellBottom = 23;

                    if (chaseDirection[0] == 0)
                    {
                        spriteId = frameTableA[animTimer[0] >> 4];
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        spriteId = frameTableB[animTimer[0] >> 4];
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        spriteId = frameTableC[animTimer[0] >> 4];
                    }
                    else
                    {
                        spriteId = frameTableD[animTimer[0] >> 4];
                    }

                    curImageIndex = 3;
                }
                else if (!isTeleporting && carried && !portalMismatch)
                {
                    if (chaseDirection[0] == 0)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 0);
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 3);
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 6);
                    }
                    else if (chaseDirection[0] == 3)
                    {
                        animTimer[0] = (byte)(phaseOffsets[moveStep] + 3);
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }
                else
                {
                    if (chaseDirection[0] == 0)
                    {
                        animTimer[0] = 0;
                    }
                    else if (chaseDirection[0] == 1)
                    {
                        animTimer[0] = 3;
                    }
                    else if (chaseDirection[0] == 2)
                    {
                        animTimer[0] = 6;
                    }
                    else if (chaseDirection[0] == 3)
                    {
                        animTimer[0] = 3;
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }

                if (chaseDirection[0] == 3)
                {
                    spriteId |= 8192;
                }

                curDepth = playerPixelY2[0];
                addGlyph(1);
            }

            // Reset to the default cell because player 0 may have left the 15 by 24 held-button
            // cell in place.
            cellWidth = 14;
            cellHeight = 23;
            animPhase = cellWidth >> 1;
            cellBottom = cellHeight - 1;
            curImageIndex = 2;

            if (active[1])
            {
                if (playerIndex != 1 || playerIndex == 1 && blinkVisible)
                {
                    drawX = playerPixelX2[1] - cameraX;
                    drawY = playerPixelY2[1] - cameraY2;

                    // Outside a teleport, pauseState 2 forces walking frames for player 1,
                    // whatever carried and buttonHeld say.
                    if (!isTeleporting)
                    {
                        if (pauseState == 2)
                        {
                            if (chaseDirection[1] == 0)
                            {
                                // Adding 9 moves the frame into player 1's range; for example,
                                // direction 0 at moveStep 1 gives 10.
                                animTimer[1] = (byte)(phaseOffsets[moveStep] + 0 + 9);
                            }
                            else if (chaseDirection[1] == 1)
                            {
                                animTimer[1] = (byte)(phaseOffsets[moveStep] + 3 + 9);
                            }
                            else if (chaseDirection[1] == 2)
                            {
                                animTimer[1] = (byte)(phaseOffsets[moveStep] + 6 + 9);
                            }
                            else if (chaseDirection[1] == 3)
                            {
                                animTimer[1] = (byte)(phaseOffsets[moveStep] + 3 + 9);
                            }

                            spriteId = animTimer[1];
                            curImageIndex = 2;

                            if (chaseDirection[1] == 3)
                            {
                                spriteId |= 8192;
                            }

                            curDepth = playerPixelY2[1];
                            addGlyph(1);
                        }
                        else
                        {
                            if (buttonHeld[1])
                            {
                                cellWidth = 15;
                                cellHeight = 24;
                                animPhase = cellWidth >> 1;
                                cellBottom = 23;

                                if (chaseDirection[1] == 0)
                                {
                                    spriteId = frameTableA[animTimer[1] >> 4];
                                }
                                else if (chaseDirection[1] == 1)
                                {
                                    spriteId = frameTableB[animTimer[1] >> 4];
                                }
                                else if (chaseDirection[1] == 2)
                                {
                                    spriteId = frameTableC[animTimer[1] >> 4];
                                }
                                else
                                {
                                    spriteId = frameTableD[animTimer[1] >> 4];
                                }

                                curImageIndex = 3;
                            }
                            else if (!carried)
                            {
                                if (chaseDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (chaseDirection[1] == 1)
                                {
                                    animTimer[1] = 12;
                                }
                                else if (chaseDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }
                                else if (chaseDirection[1] == 3)
                                {
                                    animTimer[1] = 12;
                                }

                                spriteId = animTimer[1];
                                curImageIndex = 2;
                            }
                            else
                            {
                                if (chaseDirection[1] == 0)
                                {
                                    animTimer[1] = (byte)(phaseOffsets[moveStep] + 0 + 9);
                                }
                                else if (chaseDirection[1] == 1)
                                {
                                    animTimer[1] = (byte)(phaseOffsets[moveStep] + 3 + 9);
                                }
                                else if (chaseDirection[1] == 2)
                                {
                                    animTimer[1] = (byte)(phaseOffsets[moveStep] + 6 + 9);
                                }
                                else if (chaseDirection[1] == 3)
                                {
                                    animTimer[1] = (byte)(phaseOffsets[moveStep] + 3 + 9);
                                }

                                spriteId = animTimer[1];
                                curImageIndex = 2;
                            }

                            if (chaseDirection[1] == 3)
                            {
                                spriteId |= 8192;
                            }

                            curDepth = playerPixelY2[1];
                            addGlyph(1);
                        }
                    }
                    else
                    {
                        if (itemCount == 0)
                        {
                            // The player itself appears only at moveStep 0, in frame 9 or 15 for
                            // directions 0 and 2; other directions reuse whatever animTimer[1]
                            // already holds.
                            if (moveStep == 0)
                            {
                                if (chaseDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (chaseDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }

                                spriteId = animTimer[1];
                                curDepth = playerPixelY2[1];
                                addGlyph(1);
                            }

                            // The effect frame is 18 + moveStep (18, 19, 20), with depth 256 past
                            // the player's, one whole unit on the 8.8 scale.
                            spriteId = 18 + moveStep;
                            curDepth = playerPixelY2[1] + 256;
                            addGlyph(1);
                        }
                        else if (itemCount == 2)
                        {
                            // Reverse order: the player shows at the last step, moveStep 2, and
                            // the effect runs 20, 19, 18.
                            if (moveStep == 2)
                            {
                                if (chaseDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (chaseDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }

                                spriteId = animTimer[1];
                                curDepth = playerPixelY2[1];
                                addGlyph(1);
                            }

                            spriteId = 20 - moveStep;
                            curDepth = playerPixelY2[1] + 256;
                            addGlyph(1);
                        }
                    }
                }
            }
            else if (!active[1] && gameActive)
            {
                drawX = playerPixelX2[1];
                drawY = curDepth = playerPixelY2[1];
                drawX -= cameraX;
                drawY -= cameraY2;
                cellWidth = 14;
                cellHeight = 23;
                animPhase = cellWidth >> 1;
                cellBottom = cellHeight - 1;
                curImageIndex = 2;

                if (pauseState == 2)
                {
                    if (chaseDirection[1] == 0)
                    {
                        // Here phaseOffsets is indexed by animTimer[1], not moveStep, so
                        // animTimer[1] must be 0–2. For example, 1 with direction 2 gives 1 + 6 +
                        // 9 = 16.
                        spriteId = (byte)(phaseOffsets[animTimer[1]] + 0 + 9);
                    }
                    else if (chaseDirection[1] == 1)
                    {
                        spriteId = (byte)(phaseOffsets[animTimer[1]] + 3 + 9);
                    }
                    else if (chaseDirection[1] == 2)
                    {
                        spriteId = (byte)(phaseOffsets[animTimer[1]] + 6 + 9);
                    }
                    else if (chaseDirection[1] == 3)
                    {
                        spriteId = (byte)(phaseOffsets[animTimer[1]] + 3 + 9);
                    }

                    if (chaseDirection[1] == 3)
                    {
                        spriteId |= 8192;
                    }
                }
                else
                {
                    spriteId = 15;
                }

                addGlyph(1);
            }
        }
    }

    /**
     * Each time 20 units of GameCanvas2.timeStep build up, moves animFrame to the next nonzero
     * slot of flags5, wrapping from 4 to 0.
     */
    public static final void advanceAnimation()
    {
        // This guard ensures a nonzero slot exists, so the search loop below always ends.
        if (flags5[0] != 0 || flags5[1] != 0 || flags5[2] != 0 || flags5[3] != 0 || flags5[4] != 0)
        {
            animTick += GameCanvas2.timeStep;

            if (animTick >= 20)
            {
                // animTick is set to 0, not reduced by 20, so time beyond 20 in this step is not
                // carried over.
                animTick = 0;
                ++animFrame;

                if (animFrame == 5)
                {
                    animFrame = 0;
                }

                // Skips empty slots. For example, flags5 {0, 2, 0, 1, 0} with animFrame 1 steps to
                // 2, finds it empty and stops at 3; a single nonzero slot is found again after a
                // full lap.
                while (flags5[animFrame] == 0)
                {
                    ++animFrame;

                    if (animFrame == 5)
                    {
                        animFrame = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the HUD on layer 0: health icons at the top left, a MM:SS timer centred at the top,
     * the current player's countdown at scrollY − 9 pixels, and the selected flags5 slot at the
     * top right.
     */
    public static final void drawHud()
    {
        // health is 8.8 fixed point; for example, 700 gives fullUnits 2 and remainder 188.
        int fullUnits = health >> 8;
        int remainder = health - (fullUnits << 8);
        int baseSprite;

        // Two icon sets: 78 onward while gameActive is false, 26 onward while it is true.
        if (!gameActive)
        {
            baseSprite = 78;
        }
        else
        {
            baseSprite = 26;
        }

        // Start 2 pixels in from the top left (512 = 2 << 8).
        drawX = 512;
        drawY = 512;
        curImageIndex = 1;
        spriteId = baseSprite;
        cellBottom = 0;
        animPhase = 0;
        cellWidth = 9;
        cellHeight = 8;

        for (int unit = 0; unit < fullUnits; ++unit)
        {
            addGlyph(0);
            // Icons sit 9 pixels apart: the cell width converted to 8.8.
            drawX += cellWidth << 8;
        }

        // The partial icon comes from the remainder: 129–255 gives base + 1, 65–128 gives base + 2
        // and 1–64 gives base + 3. With 700, the remainder 188 gives base + 1 after the two full
        // icons.
        if (remainder != 0)
        {
            if (remainder > 128)
            {
                spriteId = baseSprite + 1;
            }
            else if (remainder > 64)
            {
                spriteId = baseSprite + 2;
            }
            else
            {
                spriteId = baseSprite + 3;
            }

            addGlyph(0);
        }

        int totalSeconds;
        int minutes;

        // bonusTimer counts 50 per second; for example, 4550 gives 91 seconds, shown as 01:31.
        if (bonusActive)
        {
            totalSeconds = bonusTimer / 50;
            minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            GameCanvas2.textBuffer.setLength(0);

            // Zero-pad to two digits so the width stays fixed.
            if (minutes < 10)
            {
                GameCanvas2.textBuffer.append("0").append(minutes);
            }
            else
            {
                GameCanvas2.textBuffer.append(minutes);
            }

            GameCanvas2.textBuffer.append(":");

            if (seconds < 10)
            {
                GameCanvas2.textBuffer.append("0").append(seconds);
            }
            else
            {
                GameCanvas2.textBuffer.append(seconds);
            }

            // (screenWidth / 2) << 8 centres the text, because division binds tighter than the
            // shift.
            drawText(GameCanvas2.screenWidth / 2 << 8, 512, ALIGN_CENTER, GameCanvas2.textBuffer.toString());
        }

        // The goal timer shows only when no bonus timer runs, so the two never overlap.
        if (hasGoal && !bonusActive)
        {
            totalSeconds = countdownTicks / 50;
            minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            GameCanvas2.textBuffer.setLength(0);

            if (minutes < 10)
            {
                GameCanvas2.textBuffer.append("0").append(minutes);
            }
            else
            {
                GameCanvas2.textBuffer.append(minutes);
            }

            GameCanvas2.textBuffer.append(":");

            if (seconds < 10)
            {
                GameCanvas2.textBuffer.append("0").append(seconds);
            }
            else
            {
                GameCanvas2.textBuffer.append(seconds);
            }

            int padding = 0;
            drawText(GameCanvas2.screenWidth / 2 << 8, 512, ALIGN_CENTER, GameCanvas2.textBuffer.toString());
        }

        // The current player's countdown: icon 2 or 6 at 1 pixel from the left and the value at 5
        // pixels (1280), both at (scrollY − 9) << 8, since the subtraction binds before the shift.
        if (countdowns[playerIndex] != 0)
        {
            cellWidth = 6;
            cellHeight = 8;
            cellBottom = 0;
            animPhase = 0;
            curImageIndex = 0;
            drawX = 256;
            drawY = GameCanvas2.scrollY - 9 << 8;

            if (playerIndex == 0)
            {
                spriteId = 2;
            }
            else
            {
                spriteId = 6;
            }

            addGlyph(0);
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(countdowns[playerIndex]);
            drawText(1280, GameCanvas2.scrollY - 9 << 8, 0, GameCanvas2.textBuffer.toString());
        }

        cellHeight = 12;
        cellWidth = 12;
        cellBottom = 0;
        animPhase = 0;
        curImageIndex = 1;
        // Right edge: (screenWidth − 14) << 8, which leaves 2 pixels beyond the 12-pixel cell.
        drawX = GameCanvas2.screenWidth - (cellWidth + 2) << 8;
        drawY = 512;

        if (flags5[0] != 0 || flags5[1] != 0 || flags5[2] != 0 || flags5[3] != 0 || flags5[4] != 0)
        {
            // animFrame picks the icon for its slot; slot 4 uses 12 only when stage is 6 and
            // currentLevel is 11.
            switch (animFrame)
            {
                case 0:
                    spriteId = 29;
                    break;

                case 1:
                    spriteId = 27;
                    break;

                case 2:
                    spriteId = 31;
                    break;

                case 3:
                    spriteId = 30;
                    break;

                case 4:
                    if (stage == 6 && currentLevel == 11)
                    {
                        spriteId = 12;
                    }
                    else
                    {
                        spriteId = 26;
                    }

                default:
            }

            addGlyph(0);

            // A count such as "3X" is drawn right-aligned 16 pixels from the right edge, only when
            // the slot holds more than 1.
            if (flags5[animFrame] > 1)
            {
                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(flags5[animFrame]).append("X");
                drawText(GameCanvas2.screenWidth - 16 << 8, 512, ALIGN_RIGHT, GameCanvas2.textBuffer.toString());
            }
        }
    }

    /**
     * Pages the open text box. When the game is not paused, key 4 or 5 has just been pressed and
     * more than 200 ms have passed since lastTime, attackFrame advances two lines, or on the last
     * page the box closes by clearing animating.
     */
    public static final void updateScroll()
    {
        int lineCount;

        // The line count comes from the same string drawTitle shows, so the paging matches what is
        // drawn.
        if (hasKey)
        {
            lineCount = countLines(helpLines[ammo]);
        }
        else
        {
            lineCount = countLines(displayedText[currentLevel]);
        }

        if (!GameCanvas2.pausedFlag)
        {
            startTime = System.currentTimeMillis();

            if (startTime - lastTime > 200L && (GameCanvas2.keyJustPressed[4] || GameCanvas2.keyJustPressed[5]))
            {
                // Advances while lines remain past this page. For example, with 5 lines
                // attackFrame goes 0, 2, 4, and the next press closes the box because 4 is not
                // below 3.
                if (attackFrame < lineCount - 2)
                {
                    attackFrame += 2;
                }
                else
                {
                    animating = false;
                }

                // This also runs if animating was already false. On close, with hasKey set the
                // script position moves on by 2 and opState restarts at 0; the page and help index
                // go back to 0 for the next box.
                if (!animating)
                {
                    if (hasKey)
                    {
                        scriptPos += 2;
                        opState = 0;
                    }

                    attackFrame = 0;
                    ammo = 0;
                }
            }
        }
    }

    /**
     * Draws a 10 by 2 tile frame with its top at scrollY − 26 pixels, then two wrapped lines
     * starting 2 pixels lower, beginning at line attackFrame.
     */
    public static final void drawTitle()
    {
        drawBox(10, 2, GameCanvas2.scrollY - 26, (byte)0);

        if (hasKey)
        {
            drawWrapped(GameCanvas2.scrollY - 24 << 8, helpLines[ammo], attackFrame, 2);
        }
        else
        {
            drawWrapped(GameCanvas2.scrollY - 24 << 8, displayedText[currentLevel], attackFrame, 2);
        }
    }

    // Lines break at the last space within 18 characters of the line start.
    public static final int countLines(String text)
    {
        // The wrap rule must stay the same as in drawWrapped, or updateScroll's page count would
        // not match the drawn lines.
        int length = text.length();
        int lastSpace = 0;
        int lineStart = 0;
        int breaks = 0;

        for (int i = 0; i < length; ++i)
        {
            char ch;

            // 32 is the space character, so only spaces can end a line; a non-space last character
            // past the limit adds one final break.
            if ((ch = text.charAt(i)) != 32)
            {
                if (i == length - 1)
                {
                    if (i > lineStart + 18)
                    {
                        ++breaks;
                    }

                    break;
                }
            }
            else
            {
                if (i <= lineStart + 18 && i > lastSpace)
                {
                    lastSpace = i;
                }

                // Passing the limit at a space rewinds i to lastSpace − 1, so the loop resumes at
                // the break, which becomes the new lineStart. For example, in "the quick brown fox
                // jumps over" the space at 19 breaks at 15, the rest fits and the result is 2.
                if (i > lineStart + 18)
                {
                    i = lastSpace - 1;
                    lineStart = lastSpace;
                    ++breaks;
                }
            }
        }

        // Breaks plus one, so an empty string gives 1.
        return breaks + 1;
    }

    // Draws up to maxLines wrapped lines of text, starting at line firstLine.
    public static final void drawWrapped(int y, String text, int firstLine, int maxLines)
    {
        int length = text.length();
        int lineStart = 0;
        int lineEnd = 0;
        int lineIndex = 0;
        int drawn = 0;

        // Each pass finds lineEnd for the line starting at lineStart, draws it once lineIndex
        // reaches firstLine, then continues from lineEnd.
        while (drawn < maxLines)
        {
            for (int i = lineStart; i < length; ++i)
            {
                char ch;

                if ((ch = text.charAt(i)) != 32)
                {
                    if (i == length - 1)
                    {
                        // A last character past the limit leaves lineEnd at the last space, so the
                        // tail falls to the next line.
                        if (i > lineStart + 18)
                        {
                            break;
                        }

                        lineEnd = i;
                        break;
                    }
                }
                else
                {
                    if (i <= lineStart + 18 && i > lineEnd)
                    {
                        lineEnd = i;
                    }

                    if (i > lineStart + 18)
                    {
                        break;
                    }
                }
            }

            if (lineIndex >= firstLine)
            {
                GameCanvas2.textBuffer.setLength(0);

                // Copies lineStart to lineEnd inclusive, so a line keeps the break space at each
                // end; with the example above, the lines are "the quick brown " and " fox jumps
                // over".
                for (int j = lineStart; j <= lineEnd; ++j)
                {
                    GameCanvas2.textBuffer.append(text.charAt(j));
                }

                drawText(GameCanvas2.screenWidth >> 1 << 8, y, ALIGN_CENTER, GameCanvas2.textBuffer.toString());
                ++drawn;

                // Stops once the drawn line reaches the end of the text, even if fewer than
                // maxLines were drawn.
                if (lineEnd >= length - 1)
                {
                    return;
                }

                // The next line is 10 pixels lower (2560 = 10 << 8).
                y += 2560;
            }

            // Lines before firstLine are skipped but still advance lineStart, so drawing starts at
            // the right place.
            lineStart = lineEnd;
            ++lineIndex;
        }
    }

    /**
     * Lays out a frame of columns by rows tiles, each 12 pixels, centred horizontally with its top
     * row at pixel top, through addGlyph on the given layer.
     */
    public static final void drawBox(int columns, int rows, int top, byte layer)
    {
        curImageIndex = 1;
        cellHeight = 12;
        cellWidth = 12;
        cellBottom = 0;
        animPhase = 0;
        curDepth = 0;
        int tileSize = 12;
        drawY = top << 8;

        for (int row = 0; row < rows; ++row)
        {
            // Each row restarts at x = (screenWidth − columns * 12) / 2; for example, 10 columns
            // on a 176-pixel screen start at 28.
            drawX = (GameCanvas2.screenWidth - columns * tileSize) / 2 << 8;

            for (int column = 0; column < columns; ++column)
            {
                // Tiles are 2, 3, 4 on the top row, 5, 6, 7 on the bottom and 8, 9, 10 in between,
                // as left, middle and right. A single row uses the top set and a single column
                // uses the left tile.
                if (row == 0)
                {
                    if (column == 0)
                    {
                        spriteId = 2;
                    }
                    else if (column == columns - 1)
                    {
                        spriteId = 4;
                    }
                    else
                    {
                        spriteId = 3;
                    }
                }
                else if (row == rows - 1)
                {
                    if (column == 0)
                    {
                        spriteId = 5;
                    }
                    else if (column == columns - 1)
                    {
                        spriteId = 7;
                    }
                    else
                    {
                        spriteId = 6;
                    }
                }
                else if (column == 0)
                {
                    spriteId = 8;
                }
                else if (column == columns - 1)
                {
                    spriteId = 10;
                }
                else
                {
                    spriteId = 9;
                }

                addGlyph(layer);
                drawX += tileSize << 8;
            }

            drawY += tileSize << 8;
        }
    }
}
