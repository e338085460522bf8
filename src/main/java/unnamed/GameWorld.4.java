/*
 * Queues a sprite for every object in the current level through addGlyph: comparison emitters and
 * their wall partners, waypoint emitters, action objects, moving NPCs and missiles, enemies with
 * their key and hint icons, hazards, a three-part marker, doors, bonuses, the boss, pickups,
 * gates, the banner, blocks and inactive actions. Each position is a tile column or row multiplied
 * by tileWidth or tileHeight and shifted left by 8 into fixed point. cameraX and cameraY2 are then
 * subtracted to make it screen-relative. Before each addGlyph call the method writes the shared
 * statics spriteId, curImageIndex, cellWidth, cellHeight, animPhase, cellBottom and usually
 * curDepth. Any static not rewritten keeps the previous glyph's value, so the order of assignments
 * inside each block matters. Per-level tables are read as [currentLevel][i], but several state
 * arrays are indexed by i alone.
 */
package unnamed;

// Scene rendering routine: walks the level's enemies, doors, markers, items,
// blocks and other sprites and queues each one for drawing.
// Member used here but declared in another part of this class:
//   public static final void addGlyph(int i)
public final class GameWorld {

    public static long frameTime = 0L;
    public static short[] shortBuffer;

    public static int spriteId;

    public static int drawX, drawY, curDepth;
    public static int cellWidth, cellHeight;
    public static int animPhase, cellBottom;
    public static byte curImageIndex;
    public static byte markerX, markerY;
    public static byte markerType;
    public static boolean gameActive;

    /**
     * Per-level tables: the outer index is currentLevel and the inner length comes from the
     * matching count array, e.g. constantCount bounds constByte1, constByte2, actionTypes,
     * actionParams and actionActive.
     */
    public static byte[] constantCount;
    public static byte[][] constByte1;
    public static byte[][] constByte2;
    public static byte[][] actionTypes;
    public static byte[][] actionParams;
    public static boolean[][] actionActive;
    /**
     * enemyCounts bounds levelStarts, levelEnds, doorKeys and levelHints; levelStarts and
     * levelEnds are used as fixed-point world coordinates, because only the camera offset is
     * subtracted from them.
     */
    public static byte[] enemyCounts;
    public static byte[][] doorKeys;
    public static byte[][] levelHints;
    public static int[][] levelStarts;
    public static int[][] levelEnds;
    public static byte brightness;
    public static byte powerState;
    public static byte[] arrayOpCount;
    public static byte[][] arrayA;
    public static byte[][] arrayB;
    public static boolean[] collected;
    public static byte[] doorCount;
    public static byte[][] doorX;
    public static byte[][] doorY;
    public static byte[][] doorColors;
    public static byte[] hazardCount;
    public static byte[][] hazardX;
    public static byte[][] hazardY;
    public static byte[] doorCount2;
    public static byte[][] doorCol;
    public static byte[][] doorRow;
    public static byte[] gateCount;
    public static byte[][] gateCol;
    public static byte[][] gateRow;
    public static boolean[] gateOpen;
    public static byte[] blockCount;
    public static byte[][] blockX;
    public static byte[][] blockY;
    public static byte[][] blockTypes;
    public static byte[] blockTimers;
    public static boolean[][] blockActive;
    public static boolean[][] itemDone;
    public static byte[] waypointCount;
    /**
     * missileActive and missilePosX hold two slots per waypoint entry, at i*2+j, and missilePosX
     * is already in fixed point.
     */
    public static boolean[] missileActive;
    public static byte[][] arithA;
    public static byte[][] arithB;
    public static byte[][] arithSign;
    public static int[] missilePosX;
    public static byte[] cmpCount;
    /**
     * npcVisited and npcX hold two slots per cmp entry, at i*2+j, and npcX is already a
     * fixed-point world X.
     */
    public static boolean[] npcVisited;
    public static byte[][] cmpA;
    public static byte[][] cmpB;
    public static byte[][] cmpSign;
    public static int[] npcX;
    public static byte bossStage;
    public static byte bossTileX;
    public static byte bossTileY;
    public static boolean[] bannerVisible;
    public static byte[] bannerX;
    public static byte[] bannerY;
    public static byte[] bonusCount;
    public static byte[][] bonusCol;
    public static byte[][] bonusRow;
    public static boolean inCutscene;
    public static boolean gameOver;
    public static byte stage;
    /**
     * Row-major grid read as collisionMap[ty * mapWidth + tx]; only bits 1 and 2 are tested here.
     */
    public static byte[] collisionMap;
    public static int mapWidth;
    public static int tileWidth, tileHeight;
    public static boolean animating;

    public static int cameraX;
    public static int cameraY2;
    public static byte currentLevel;
        /**
         * Animation offsets added to sprite 18: index 0 for entries whose direction is
         * non-negative, index 1 for negative ones.
         */
        public static byte[] cycleCounters = {0, 0};
    /**
     * Produces no return value; its output is the ordered sequence of addGlyph calls plus whatever
     * the statics hold when it finishes.
     */
    public static final void renderScene() {
        for (int i = 0; i < cmpCount[currentLevel]; i++) {
            curImageIndex = 4;
            cellWidth = 12;
            cellHeight = 24;
            cellBottom = 0;
            animPhase = 0;
            // Places the emitter one tile above row cmpB at column cmpA; with tileWidth 12 and
            // column 3, drawX is 36 << 8 = 9216 before the camera shift.
            drawX = ((cmpA[currentLevel][i] + 0) * tileWidth) << 8;
            spriteId = 25;
            // Direction -1 selects sprite 53, and any other value selects 25; the partner drawn by
            // the scan below uses the swapped pair.
            if (cmpSign[currentLevel][i] == -1) {
                spriteId = 53;
            }
            drawY = (cmpB[currentLevel][i] - 1) * tileHeight << 8;
            // Depth is taken from the world Y before the camera is subtracted, so it does not
            // change as the view scrolls.
            curDepth = drawY;
            drawX -= cameraX;
            drawY -= cameraY2;
            addGlyph(0);
            byte dir = cmpSign[currentLevel][i];
            int tx = cmpA[currentLevel][i] + dir;
            int ty = cmpB[currentLevel][i];
            // Left-facing entries look for bit 2 in the collision map, and all others look for bit
            // 1.
            byte mask = (dir == -1) ? (byte)2 : (byte)1;
            // scan along the row until the first matching tile or the map edge
            while (true) {
                if ((collisionMap[ty * mapWidth + tx] & mask) != 0) {
                    // The partner reuses the emitter's drawY and curDepth, so only X and the
                    // sprite change.
                    drawX = ((tx + 0) * tileWidth) << 8;
                    drawX -= cameraX;
                    spriteId = 53;
                    if (dir == -1) {
                        spriteId = 25;
                    }
                    addGlyph(0);
                } else if ((tx += dir) >= 0 && tx < mapWidth) {
                    continue;
                }
                break;
            }
        }
        // Waypoint emitters use image 0 with a 6x8 cell.
        for (int i = 0; i < waypointCount[currentLevel]; i++) {
            curImageIndex = 0;
            cellWidth = 6;
            cellHeight = 8;
            // Anchors sit at half the cell, 3 and 4.
            animPhase = cellWidth >> 1;
            cellBottom = cellHeight >> 1;
            // The shift binds after the addition, so this is (col*tileWidth + tileWidth/2) << 8,
            // the tile centre; col 3 with width 12 gives 42 << 8 = 10752.
            drawX = arithA[currentLevel][i] * tileWidth + tileWidth / 2 << 8;
            drawY = (curDepth = arithB[currentLevel][i] * tileHeight + tileHeight / 2 << 8);
            drawX -= cameraX;
            drawY -= cameraY2;
            if (arithSign[currentLevel][i] == -1) {
                // 768 is 3 << 8, a three-pixel nudge in the direction given by arithSign.
                drawX -= 768;
            } else {
                drawX += 768;
            }
            spriteId = 4;
            addGlyph(1);
        }
        // Defaults for the action-object sprites below, which are skipped entirely while paused,
        // game over, animating or in a cutscene.
        curImageIndex = 1;
        cellWidth = 12;
        cellHeight = 24;
        cellBottom = 0;
        animPhase = 0;
        if (!GameCanvas2.pausedFlag && !gameOver && !animating && !inCutscene) {
            for (int i = 0; i < constantCount[currentLevel]; i++) {
                // Only actionParams 3 and 1 are drawn here; other values are handled in the final
                // loop.
                if (actionParams[currentLevel][i] == 3) {
                    curImageIndex = 1;
                    drawX = constByte1[currentLevel][i] * tileWidth << 8;
                    drawY = constByte2[currentLevel][i] * tileHeight << 8;
                    // Raises the sprite by one tile row so it stands on top of its tile.
                    drawY -= tileHeight << 8;
                    curDepth = drawY;
                    drawX -= cameraX;
                    drawY -= cameraY2;
                    spriteId = 12;
                    // In stage 6 with gameActive set, type 3 uses sprite 0 instead of 12.
                    if (stage == 6 && gameActive) {
                        spriteId = 0;
                    }
                    addGlyph(0);
                } else if (actionParams[currentLevel][i] == 1) {
                    curImageIndex = 1;
                    drawX = constByte1[currentLevel][i] * tileWidth << 8;
                    drawY = (constByte2[currentLevel][i] * tileHeight) << 8;
                    drawY -= tileHeight << 8;
                    curDepth = drawY;
                    drawX -= cameraX;
                    drawY -= cameraY2;
                    // 8204 is 12 with the 8192 bit set, the same bit that missiles and type-3
                    // actions get when their direction is negative.
                    spriteId = 8204;
                    addGlyph(0);
                }
            }
        }
        // A 16x16 cell anchored at x 8 and at its full height, shared by every NPC glyph in the
        // next loop.
        curImageIndex = 1;
        cellHeight = 16;
        cellWidth = 16;
        animPhase = 8;
        cellBottom = cellHeight;
        for (int i = 0; i < cmpCount[currentLevel]; i++) {
            byte dir = cmpSign[currentLevel][i];
            for (int j = 0; j < 2; j++) {
                // Only occupied slots are drawn; Y is the centre of the owning entry's row, and X
                // comes straight from npcX.
                if (npcVisited[i * 2 + j]) {
                    drawX = npcX[i * 2 + j] - cameraX;
                    drawY = cmpB[currentLevel][i] * tileHeight << 8;
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY;
                    drawY -= cameraY2;
                    // The sprite alternates by adding the direction's cycle counter to 18.
                    spriteId = 18 + cycleCounters[0];
                    if (dir < 0) {
                        spriteId = 18 + cycleCounters[1];
                    }
                    addGlyph(1);
                }
            }
        }
        // A 12x4 missile cell anchored at 6 and 2.
        cellWidth = 12;
        cellHeight = 4;
        animPhase = cellWidth / 2;
        cellBottom = cellHeight / 2;
        for (int i = 0; i < waypointCount[currentLevel]; i++) {
            byte dir = arithSign[currentLevel][i];
            for (int j = 0; j < 2; j++) {
                if (missileActive[i * 2 + j]) {
                    drawX = missilePosX[i * 2 + j] - cameraX;
                    drawY = arithB[currentLevel][i] * tileHeight << 8;
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY;
                    drawY -= cameraY2;
                    spriteId = 5;
                    if (dir < 0) {
                        // Negative direction sets the 8192 bit on sprite 5.
                        spriteId |= 8192;
                    }
                    addGlyph(1);
                }
            }
        }
        // Enemy bodies: a 12x19 cell anchored at x 6 and at its bottom.
        cellWidth = 12;
        cellHeight = 19;
        animPhase = cellWidth / 2;
        cellBottom = cellHeight;
        // One spriteId, 0, is shared by every enemy body.
        spriteId = 0;
        if (powerState == 0) {
            for (int i = 0; i < enemyCounts[currentLevel]; i++) {
                drawX = levelStarts[currentLevel][i] - cameraX;
                drawY = levelEnds[currentLevel][i];
                // Moves the stored Y down half a tile before it becomes the depth and the screen
                // Y.
                drawY += tileHeight / 2 << 8;
                curDepth = drawY;
                drawY -= cameraY2;
                addGlyph(1);
            }
        }
        cellWidth = 12;
        cellHeight = 12;
        animPhase = cellWidth / 2;
        cellBottom = 0;
        curImageIndex = 5;
        // Key icons float above enemies that carry a key but no hint.
        if (powerState == 0) {
            for (int i = 0; i < enemyCounts[currentLevel]; i++) {
                if (doorKeys[currentLevel][i] != 0 && levelHints[currentLevel][i] == 0) {
                    // A key value k maps to sprite 3 + k - 1, so k 1 gives 3 and k 3 gives 5.
                    spriteId = 3 + (doorKeys[currentLevel][i] - 1);
                    drawX = levelStarts[currentLevel][i] - cameraX;
                    drawY = levelEnds[currentLevel][i];
                    drawY += tileHeight / 2 << 8;
                    // The icon's depth is 256, one fixed-point pixel, past the body's.
                    curDepth = drawY + 256;
                    // 4864 is 19 << 8, lifting the icon by the body's 19-pixel cell height.
                    drawY -= 4864;
                    drawY -= cameraY2;
                    addGlyph(1);
                }
            }
        }
        cellWidth = 10;
        cellHeight = 10;
        animPhase = cellWidth >> 1;
        cellBottom = 0;
        curImageIndex = 7;
        if (powerState == 0) {
            for (int i = 0; i < enemyCounts[currentLevel]; i++) {
                // Enemies with both a key and a hint get a 10x10 icon from image 7 instead.
                if (doorKeys[currentLevel][i] != 0 && levelHints[currentLevel][i] != 0) {
                    // Hint 2 adds 3 and hint 3 adds 9; any other non-zero hint leaves k - 1. For
                    // example, k 2 with hint 3 gives 1 + 9 = 10.
                    spriteId = doorKeys[currentLevel][i] - 1;
                    if (levelHints[currentLevel][i] == 2) {
                        spriteId += 3;
                    } else if (levelHints[currentLevel][i] == 3) {
                        spriteId += 9;
                    }
                    drawX = levelStarts[currentLevel][i];
                    drawY = levelEnds[currentLevel][i];
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY + 256;
                    // 4608 is 18 << 8, so this icon sits one pixel lower than the key icon.
                    drawY -= 4608;
                    drawX -= cameraX;
                    drawY -= cameraY2;
                    addGlyph(1);
                }
            }
        }
        // With powerState 1 every enemy is drawn as a 14x23 image-2 sprite, and the key and hint
        // icons above are skipped.
        if (powerState == 1) {
            cellWidth = 14;
            cellHeight = 23;
            animPhase = cellWidth >> 1;
            cellBottom = cellHeight;
            // The upper bits of brightness pick the frame: brightness 48 gives 48 >> 4 = 3, sprite
            // 24.
            spriteId = brightness >> 4;
            spriteId += 21;
            curImageIndex = 2;
            for (int i = 0; i < enemyCounts[currentLevel]; i++) {
                drawX = levelStarts[currentLevel][i];
                drawY = levelEnds[currentLevel][i];
                curDepth = drawY;
                drawX -= cameraX;
                drawY -= cameraY2;
                addGlyph(1);
            }
        }
        cellWidth = 12;
        cellHeight = 12;
        cellBottom = 0;
        animPhase = 0;
        spriteId = 21;
        curImageIndex = 1;
        // Hazards and the other addGlyph(2) calls below do not set curDepth, so it keeps the last
        // value written.
        for (int i = 0; i < hazardCount[currentLevel]; i++) {
            drawX = (hazardX[currentLevel][i] * tileWidth << 8) - cameraX;
            drawY = (hazardY[currentLevel][i] * tileHeight << 8) - cameraY2;
            addGlyph(2);
        }
        // A -1 in any marker field suppresses the marker.
        if (markerX == -1 || markerY == -1 || markerType == -1) {
            // skip marker drawing
        } else {
            cellWidth = 3;
            cellHeight = 12;
            animPhase = 1;
            cellBottom = cellHeight;
            spriteId = 167;
            int stepY = 0;
            int stepX = 0;
            int offsetX;
            int offsetY;
            // Each type fixes a start offset and a 4-pixel step. Type 0 steps X from (2,10), types
            // 1 and 3 step Y, and type 2 steps X from (2,2). The three glyphs land at offsets 2, 6
            // and 10 along the stepped axis.
            if (markerType == 0) {
                offsetX = 2;
                offsetY = 10;
                stepX = 4;
            } else if (markerType == 1) {
                offsetX = 2;
                offsetY = 2;
                stepY = 4;
            } else if (markerType == 2) {
                offsetX = 2;
                offsetY = 2;
                stepX = 4;
            } else {
                offsetX = 10;
                offsetY = 2;
                stepY = 4;
            }
            for (int i = 0; i < 3; i++) {
                drawX = (markerX * tileWidth + offsetX << 8) - cameraX;
                drawY = markerY * tileHeight + offsetY << 8;
                curDepth = drawY;
                drawY -= cameraY2;
                addGlyph(1);
                offsetX += stepX;
                offsetY += stepY;
            }
        }
        // Doors use a 12x24 cell anchored at x 6 and at its bottom.
        cellWidth = 12;
        cellHeight = 24;
        animPhase = 6;
        cellBottom = cellHeight;
        spriteId = 6;
        for (int i = 0; i < doorCount2[currentLevel]; i++) {
            drawX = (doorCol[currentLevel][i] * tileWidth << 8) - cameraX;
            drawY = doorRow[currentLevel][i] * tileHeight << 8;
            // Y is the bottom edge of the tile, matching the bottom anchor.
            drawY += tileHeight << 8;
            curDepth = drawY;
            // Parses as (tileWidth >> 1) << 8, half a tile right, which centres the glyph
            // horizontally.
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY2;
            addGlyph(1);
        }
        // Bonuses reuse the door cell settings and placement, and only the sprite changes.
        spriteId = 7;
        for (int i = 0; i < bonusCount[currentLevel]; i++) {
            drawX = (bonusCol[currentLevel][i] * tileWidth << 8) - cameraX;
            drawY = bonusRow[currentLevel][i] * tileHeight << 8;
            drawY += tileHeight << 8;
            curDepth = drawY;
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY2;
            addGlyph(1);
        }
        spriteId = 8;
        // The boss is drawn only on the level equal to bossStage.
        if (bossStage == currentLevel) {
            drawX = (bossTileX * tileWidth << 8) - cameraX;
            drawY = bossTileY * tileHeight << 8;
            drawY += tileHeight << 8;
            curDepth = drawY;
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY2;
            addGlyph(1);
        }
        cellHeight = 12;
        cellWidth = 12;
        cellBottom = 0;
        animPhase = 0;
        for (int i = 0; i < arrayOpCount[currentLevel]; i++) {
            spriteId = 22;
            // collected is indexed by i alone, so the same flags are read on every level; a set
            // flag turns sprite 22 into 23.
            if (collected[i]) {
                spriteId++;
            }
            drawX = (arrayA[currentLevel][i] * tileWidth << 8) - cameraX;
            drawY = (arrayB[currentLevel][i] * tileHeight << 8) - cameraY2;
            addGlyph(2);
        }
        // The enemyCounts test comes first, so doorKeys[currentLevel][0] is read only when the
        // level has at least one enemy.
        if (enemyCounts[currentLevel] != 0 && powerState == 0 && doorKeys[currentLevel][0] == 0) {
            curImageIndex = 5;
            spriteId = 10;
            for (int i = 0; i < doorCount[currentLevel]; i++) {
                drawX = (doorX[currentLevel][i] * tileWidth << 8) - cameraX;
                drawY = (doorY[currentLevel][i] * tileHeight << 8) - cameraY2;
                addGlyph(2);
            }
            curImageIndex = 1;
        }
        // animPhase and cellBottom stay at 0 from the pickup settings.
        cellWidth = 12;
        cellHeight = 12;
        curImageIndex = 5;
        if (powerState == 0) {
            for (int i = 0; i < doorCount[currentLevel]; i++) {
                if (doorColors[currentLevel][i] != 0) {
                    // Uses the same colour mapping as the key icons: colour c gives sprite 3 + c -
                    // 1.
                    spriteId = 3 + (doorColors[currentLevel][i] - 1);
                    drawX = (doorX[currentLevel][i] * tileWidth << 8) - cameraX;
                    drawY = (doorY[currentLevel][i] * tileHeight << 8) - cameraY2;
                    addGlyph(2);
                }
            }
        }
        // In the powered state doors are drawn like powered enemies, centred on their tile.
        if (powerState == 1) {
            cellWidth = 14;
            cellHeight = 23;
            animPhase = cellWidth >> 1;
            cellBottom = cellHeight;
            spriteId = brightness >> 4;
            spriteId += 21;
            curImageIndex = 2;
            for (int i = 0; i < doorCount[currentLevel]; i++) {
                drawX = doorX[currentLevel][i] * tileWidth + tileWidth / 2 << 8;
                drawY = doorY[currentLevel][i] * tileHeight + tileHeight / 2 << 8;
                curDepth = drawY;
                drawX -= cameraX;
                drawY -= cameraY2;
                addGlyph(1);
            }
        }
        cellHeight = 12;
        cellWidth = 12;
        cellBottom = 0;
        animPhase = 0;
        spriteId = 19;
        curImageIndex = 4;
        // gateOpen is indexed by i alone; only open gates get sprite 19.
        for (int i = 0; i < gateCount[currentLevel]; i++) {
            if (gateOpen[i]) {
                drawX = (gateCol[currentLevel][i] * tileWidth << 8) - cameraX;
                drawY = (gateRow[currentLevel][i] * tileHeight << 8) - cameraY2;
                addGlyph(2);
            }
        }
        curImageIndex = 1;
        spriteId = 28;
        // At most one banner per level, drawn when that level's flag is set.
        if (bannerVisible[currentLevel]) {
            drawX = (bannerX[currentLevel] * tileWidth << 8) - cameraX;
            drawY = (bannerY[currentLevel] * tileHeight << 8) - cameraY2;
            addGlyph(2);
        }
        // Blocks use curImageIndex 1 and anchors 0 from the settings above; inactive blocks
        // produce no glyph.
        for (int i = 0; i < blockCount[currentLevel]; i++) {
            if (blockActive[currentLevel][i]) {
                drawX = (blockX[currentLevel][i] * tileWidth << 8) - cameraX;
                drawY = (blockY[currentLevel][i] * tileHeight << 8) - cameraY2;
                curDepth = (blockY[currentLevel][i] * tileHeight << 8);
                if (!itemDone[currentLevel][i]) {
                    cellHeight = 12;
                    cellWidth = 12;
                    // An unfinished block animates from its timer's upper bits: timer 64 gives 18
                    // + 2 = 20.
                    spriteId = 18 + (blockTimers[i] >> 5);
                } else {
                    // A finished block's type picks its sprite. Any type outside 0 to 8 keeps the
                    // spriteId and cell size left by the previous glyph.
                    switch (blockTypes[currentLevel][i]) {
                        case 1:
                        case 2:
                        case 3:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 29;
                            break;
                        case 4:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 27;
                            break;
                        case 5:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 31;
                            break;
                        case 6:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 30;
                            break;
                        case 7:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 26;
                            break;
                        case 0:
                            // Type 0 shifts the smaller 9x8 sprite by 1 pixel right and 2 pixels
                            // down.
                            drawX += 256;
                            drawY += 512;
                            cellWidth = 9;
                            cellHeight = 8;
                            spriteId = 78;
                            break;
                        case 8:
                            cellHeight = 12;
                            cellWidth = 12;
                            spriteId = 39;
                            // In stage 6 on level 11, type 8 shows sprite 19 instead of 39.
                            if (stage == 6 && currentLevel == 11) {
                                spriteId = 19;
                            }
                    }
                }
                // curDepth uses the block's world Y, taken before the camera was subtracted.
                addGlyph(1);
            }
        }
        // Last pass: actions with a non-zero type that are not yet active.
        for (int i = 0; i < constantCount[currentLevel]; i++) {
            if (actionTypes[currentLevel][i] != 0 && !actionActive[currentLevel][i]) {
                byte tileCol = constByte1[currentLevel][i];
                int tileRow = constByte2[currentLevel][i];
                if (actionParams[currentLevel][i] == 0) {
                    // Type 0 is drawn one row higher, as a 12x22 sprite from image 5.
                    tileRow--;
                    cellWidth = 12;
                    cellHeight = 22;
                    cellBottom = 0;
                    animPhase = 0;
                    curImageIndex = 5;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    drawY = (tileRow * tileHeight << 8) - cameraY2;
                    spriteId = 0;
                    addGlyph(2);
                } else if (actionParams[currentLevel][i] == 2) {
                    cellWidth = 12;
                    cellHeight = 11;
                    cellBottom = 0;
                    animPhase = 0;
                    curImageIndex = 5;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    drawY = (tileRow * tileHeight << 8) - cameraY2;
                    spriteId = 2;
                    addGlyph(2);
                } else {
                    // Every other param, including 1 and 3, uses a 30-pixel-tall image-6 sprite.
                    cellHeight = 30;
                    cellWidth = 12;
                    animPhase = cellWidth >> 1;
                    cellBottom = 0;
                    curImageIndex = 6;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    // 1536 is 6 << 8, matching the 6-pixel animPhase.
                    drawX += 1536;
                    drawY = (tileRow * tileHeight << 8) - cameraY2;
                    // Raises the sprite by one and a half tiles: tileHeight 12 gives (12 + 6) << 8
                    // = 4608.
                    drawY -= tileHeight + tileHeight / 2 << 8;
                    spriteId = 0;
                    // Param 3 sets the 8192 bit on sprite 0.
                    if (actionParams[currentLevel][i] == 3) {
                        spriteId |= 8192;
                    }
                    addGlyph(2);
                }
            }
        }

    }
}
