/*
 * Holds the loaded level as static state and provides a few per-frame helpers that work on it.
 * openLevelResource opens the level resource and skips whole records until it reaches the one for
 * stage. readLevelHeader must run next, on the same stream: it sizes the per-method tables, sets
 * each player's start tile and fixed-point position, and reads the level's strings, while
 * byteOffset counts every byte consumed. planMove uses the collision map, the player state and the
 * ten waypoint slots to choose an entity's next target tile. computeAngle turns a vector into an
 * angle, and checkPauseToggle flips Engine's pause state on key 6.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameWorld {

    public static long lastTime = 0L;
    public static long startTime = 0L;
    public static boolean[][] constIsKnown;
    public static byte[] levelBytes;
    public static byte[] tileBytes;
    public static int ALIGN_CENTER = 4;
    public static String[] levelNames2;
    /**
     * Set to one fixed line of text each time a matching level header is read.
     */
    public static String currentText;
    public static Sprite sprite;
    /**
     * Set to true when checkPauseToggle leaves pause; nothing in this class clears it.
     */
    public static boolean actionLatch;

    /** Waypoints: column, row and priority of each. */
    public static int[] pathPriority = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Columns of the ten waypoint slots read by planMove; a slot whose column and row equal the
     * entity's own tile is skipped.
     */
    public static byte[] frameIndexes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rows of the ten waypoint slots, paired index by index with frameIndexes.
     */
    public static byte[] frameAnims = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * readLevelHeader allocates most arrays from here on with one slot per methodCount entry;
     * two-dimensional ones get only their outer array there.
     */
    public static short[] branchTargets;
    public static byte[] constantCount;
    public static byte[][] constByte1;
    public static byte[][] constByte2;
    public static byte[][] actionTypes;
    public static byte[][] constByte3;
    public static byte[][] constByte4;
    public static byte[][] actionParams;
    public static boolean[][] actionActive;
    public static boolean[] activeFlags;
    public static boolean[] enabledFlags;
    public static byte[] enemyCounts;
    public static byte[][] enemyCols;
    public static byte[][] enemyRows;
    public static byte[][] doorKeys;
    public static byte[][] levelHints;
    public static int[][] levelStarts;
    public static int[][] levelEnds;
    public static byte[] arrayOpCount;
    public static byte[][] arrayA;
    public static byte[][] arrayB;
    public static byte[][] arrayC;
    public static byte[] doorCount;
    public static byte[][] doorX;
    public static byte[][] doorY;
    public static byte[][] doorColors;
    public static byte[] entityCounts;
    /**
     * Target column chosen by planMove for each entity: either the player's tile or a waypoint's
     * column.
     */
    public static byte[] entityTileX;
    /**
     * Target row chosen by planMove, set together with entityTileX.
     */
    public static byte[] entityState;
    /**
     * Priority of the last waypoint an entity was sent to; planMove only accepts waypoints with a
     * strictly higher priority, so an entity passes through waypoints in rising priority.
     */
    public static int[] entityScreenX;
    public static byte[][] entityCol;
    public static byte[][] entityRow;
    public static byte[][] entityKind;
    /**
     * Indexed by [currentLevel][entity]; planMove sets it to 1 whenever it assigns a target.
     */
    public static byte[][] entityMode;
    public static byte[][] entityTypeIndex;
    public static byte[] entityPhase;
    public static byte[] entityDir;
    public static short[][] entityFlipped;
    public static boolean[][] hasGroundAlarm;
    public static byte[] hazardCount;
    public static byte[][] hazardX;
    public static byte[][] hazardY;
    public static byte[] doorCount2;
    public static byte[][] doorCol;
    public static byte[][] doorRow;
    public static byte[] gateCount;
    public static byte[][] gateCol;
    public static byte[][] gateRow;
    public static byte[] blockCount;
    public static byte[][] blockX;
    public static byte[][] blockY;
    public static byte[][] blockTypes;
    public static boolean[][] blockActive;
    public static boolean[][] itemDone;
    public static byte[] waypointCount;
    public static byte[][] arithA;
    public static byte[][] arithB;
    public static byte[][] arithC;
    public static byte[][] arithSign;
    public static int[][] arithIndex;
    public static byte[] cmpCount;
    public static byte[][] cmpA;
    public static byte[][] cmpB;
    public static byte[][] cmpC;
    public static byte[][] cmpSign;
    public static int[][] cmpIndex;
    /**
     * Reset to -1 each time a matching level header is read.
     */
    public static byte bossStage;
    public static boolean[] endLevelFlags;
    public static byte[] bannerX;
    public static byte[] bannerY;
    public static String[] displayedText;
    public static byte[] bonusCount;
    public static byte[][] bonusCol;
    public static byte[][] bonusRow;
    public static byte[] iincCount;
    public static byte[][] iincA;
    public static byte[][] iincB;
    public static byte[][] iincC;
    public static byte[][] iincD;
    /**
     * Read from the header as table sizes, then zeroed once animFrameCounts, animStartIndex and
     * animFlags (stageCount) and animDeltaX and animDeltaY (frameCount) exist; animIndex keeps the
     * stageCount that was read.
     */
    public static int stageCount;
    public static int frameCount;
    public static int animIndex;
    public static short[] animFrameCounts;
    public static short[] animStartIndex;
    public static byte[] animDeltaX;
    public static byte[] animDeltaY;
    public static byte[] animFlags;
    public static short[] jumpTarget;
    /**
     * Zero-based level to load; openLevelResource skips this many records, and readLevelHeader
     * only accepts a header whose stored number minus one equals it.
     */
    public static byte stage;
    /**
     * Row-major tiles at index row * mapWidth + col; any nonzero entry blocks planMove's
     * straight-line walks.
     */
    public static byte[] collisionMap;

    /** Dimensions of the collision map in tiles */
    public static int mapWidth;
    public static int mapHeight;

    /** Dimensions of a single tile in pixels */
    public static int tileWidth;
    public static int tileHeight;

    /** Number of bytes consumed from the level resource. */
    public static int byteOffset;

    /** Valid values for playerIndex are 0 & 1. playerIndex indicates which
     player is 'current' in the game. */
    public static byte playerIndex;

    /** Per-player state; index 0 and 1 are the two players. Positions are 8.8 fixed point. */
    public static int[] playerPixelX2 = {0, 0};
    public static int[] playerPixelY2 = {0, 0};
    /**
     * Start tile of each player as read from the header; planMove measures waypoint distance from
     * these, not from the pixel position.
     */
    public static byte[] playerCol = {0, 0};
    public static byte[] playerRow = {0, 0};
    /**
     * readLevelHeader copies each player's start column into keyBack and start row into keySelect.
     */
    public static byte[] keyBack = {0, 0};
    public static byte[] keySelect = {0, 0};
    /**
     * Replaced from bits 0 and 1 of the header's player flag byte.
     */
    public static boolean[] active = {true, true};

    /**
     * Read twice from the header, once before each player's tile; the second read wins and is
     * decremented, so the stored byte is one-based.
     */
    public static byte currentLevel;
    public static byte methodCount;
    public static InputStream resourceInput;
    /**
     * Stays open between calls, so readLevelHeader continues exactly where openLevelResource
     * stopped skipping.
     */
    public static DataInputStream resourceStream;
    public static byte stringCount;
    public static String[] levelNames;

    /** Sends the entity towards the current player, or else to the nearest reachable waypoint. */
    public static final void planMove(int entity, int startCol, int startRow) {
        // Player positions are 8.8 fixed point, so >> 8 gives whole pixels before dividing by tile
        // size; e.g. 14336 with tileWidth 16 gives 56 / 16 = column 3.
        int targetCol = (playerPixelX2[playerIndex] >> 8) / tileWidth;
        int targetRow = (playerPixelY2[playerIndex] >> 8) / tileHeight;
        int dx = targetCol - startCol;
        int dy = targetRow - startRow;
        boolean clear = true;
        int col = startCol;
        int row = startRow;
        // Walk horizontally first, then vertically, checking the collision map
        if (dx != 0) {
            // Steps 0 to |dx| test every cell from the start column through the target column
            // along the start row, so dx = 3 tests four cells, and a blocked start cell also fails
            // the path.
            for (int step = 0; step <= Engine.abs(dx); step++) {
                if (collisionMap[row * mapWidth + col] != 0) {
                    clear = false;
                }
                col += Engine.sign(dx);
                if (col < 0 || col >= mapWidth) {
                    clear = false;
                    break;
                }
            }
            // The loop leaves col one cell past the target; stepping back puts it on the target
            // column so that the vertical walk runs down that column.
            col -= Engine.sign(dx);
        }

        // The vertical leg is only tested when the horizontal leg was clear, giving an L-shaped
        // path whose corner cell is tested by both legs.
        if (dy != 0 && clear) {
            for (int step = 0; step <= Engine.abs(dy); step++) {
                if (collisionMap[row * mapWidth + col] != 0) {
                    clear = false;
                }
                row += Engine.sign(dy);
                if (row < 0 || row >= mapHeight) {
                    clear = false;
                    break;
                }
            }
        }

        // A clear L-path sends the entity straight to the player's tile; entityDir becomes 1 for a
        // purely vertical move and 0 when there is a horizontal part.
        if (clear) {
            entityTileX[entity] = (byte) targetCol;
            entityState[entity] = (byte) targetRow;
            entityMode[currentLevel][entity] = 1;
            if (dx == 0) {
                entityDir[entity] = 1;
                return;
            }
            entityDir[entity] = 0;
            return;
        }

        // Fallback: a waypoint's squared tile distance to the player must be under 400, so within
        // 20 tiles. The limit then tightens to each accepted candidate's distance, so the closest
        // reachable waypoint wins and ties keep the lower slot.
        int bestDistance = 400;
        int best = -1;

        for (int i = 0; i < 10; i++) {
            if (startCol != frameIndexes[i] || startRow != frameAnims[i]) {
                dx = frameIndexes[i] - startCol;
                int wayDy = frameAnims[i] - startRow;
                int toPlayerX = playerCol[playerIndex] - frameIndexes[i];
                int toPlayerY = playerRow[playerIndex] - frameAnims[i];
                // The cheap distance and priority test runs first, so slots that cannot win skip
                // the collision walk.
                if (toPlayerX * toPlayerX + toPlayerY * toPlayerY < bestDistance && pathPriority[i] > entityScreenX[entity]) {
                    boolean reachable = true;
                    col = startCol;
                    row = startRow;
                    // Same L-shaped walk as above, from the entity's tile to this waypoint.
                    if (dx != 0) {
                        for (int step = 0; step <= Engine.abs(dx); step++) {
                            if (collisionMap[row * mapWidth + col] != 0) {
                                reachable = false;
                            }
                            col += Engine.sign(dx);
                            if (col < 0 || col >= mapWidth) {
                                reachable = false;
                                break;
                            }
                        }
                        col -= Engine.sign(dx);
                    }

                    if (wayDy != 0 && reachable) {
                        for (int step = 0; step <= Engine.abs(wayDy); step++) {
                            if (collisionMap[row * mapWidth + col] != 0) {
                                reachable = false;
                            }
                            row += Engine.sign(wayDy);
                            if (row < 0 || row >= mapHeight) {
                                reachable = false;
                                break;
                            }
                        }
                    }

                    int distance;
                    if (reachable && (distance = toPlayerX * toPlayerX + toPlayerY * toPlayerY) < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
            }
        }

        // If no waypoint qualifies, the entity's target, mode and direction stay as they were.
        if (best != -1) {
            entityTileX[entity] = frameIndexes[best];
            entityState[entity] = frameAnims[best];
            // Records this waypoint's priority, so the next call needs a higher one.
            entityScreenX[entity] = pathPriority[best];
            entityMode[currentLevel][entity] = 1;
            if (dx == 0) {
                entityDir[entity] = 1;
            } else {
                entityDir[entity] = 0;
            }
            // Phase restarts at 0 for each new waypoint target.
            entityPhase[entity] = 0;
        }
    }

    public static final void checkPauseToggle() {
        // Acts only while key 6 is down and Engine.keyDelay is zero; this method does not change
        // keyDelay itself.
        if (Engine.keys[6] && Engine.keyDelay == 0) {
            if (!Engine.paused) {
                // Entering pause puts the menu back on its first entry, then calls Display.refresh
                // and returns.
                Engine.paused = true;
                Engine.menuIndex = 0;
                Engine.menuSelection[0] = 0;
                Display.refresh();
                return;
            }
            Engine.paused = false;
            actionLatch = true;
        }
    }

    /** Approximates the angle of the vector (dx, dy); 1024 units per quarter turn. */
    public static final int computeAngle(int dx, int dy) {
        int absX = dx;
        int absY = dy;
        int quadrant = 0;
        // A zero component becomes 1 so the division below never divides by zero; dx = dy = 0
        // therefore returns 512.
        if (absX < 0) {
            quadrant = 1;
            absX = -absX;
        } else if (absX == 0) {
            absX++;
        }

        if (absY < 0) {
            // Quadrant bit 0 marks negative x and bit 1 marks negative y.
            quadrant |= 2;
            absY = -absY;
        } else if (absY == 0) {
            absY++;
        }

        int angle;
        // The smaller component over the larger is scaled by 512 (<< 16 then >> 7), so the angle
        // grows with the tangent, not the true angle: (100, 50) gives 32768 >> 7 = 256, where an
        // exact value is about 302. Components must stay below 32768 in magnitude so the shift
        // fits in an int.
        if (absX > absY) {
            angle = (absY << 16) / absX >> 7;
        } else {
            // Steeper than 45 degrees: the value is measured back from 1024, so 45 degrees gives
            // 512 on either branch.
            angle = 1024 - ((absX << 16) / absY >> 7);
        }

        // Mirrors into the other quadrants: (-100, 50) gives 1792, (100, -50) gives -256 and
        // (-100, -50) gives 2304. Results span about -1024 to 3072 and are not wrapped into 0 to
        // 4095.
        switch (quadrant) {
            case 1:
                angle = 2048 - angle;
                break;
            case 2:
                angle = -angle;
                break;
            case 3:
                angle = 2048 + angle;
                break;
            default:
                break;
        }

        return angle;
    }

    /** Opens the level resource and skips the records of the levels before the current stage. */
    public static final void openLevelResource() {
        try {
            // Builds the resource path in the shared Engine.textBuffer, overwriting whatever it
            // held.
            Engine.textBuffer.setLength(0);
            Engine.textBuffer.append("/").append("L.bin");
            // Loading through java.lang.Thread's class means the leading slash resolves from the
            // root of the classpath.
            resourceInput = Class.forName("java.lang.Thread").getResourceAsStream(Engine.textBuffer.toString());
            resourceStream = new DataInputStream(resourceInput);
            int level = 0;

            // An IOException ends the skipping early and is ignored, leaving the stream wherever
            // the failure happened.
            try {
                // Each record is a type byte, a two-byte length passed through reverseShort, then
                // that many payload bytes. byteOffset grows by 3 plus the length per record and is
                // not reset here.
                for (; level != stage; level++) {
                    resourceStream.readByte();
                    short length = (short) reverseShort(resourceStream.readShort());
                    byteOffset += 3;
                    resourceStream.skipBytes(length);
                    byteOffset += length;
                }
            } catch (IOException e) {
            }
            return;
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    /**
     * Must run right after openLevelResource. It reads an outer record header and a nested one,
     * and builds the level's tables only when both types match and the stored level number minus
     * one equals stage. Any other record returns with nothing allocated.
     */
    public static final void readLevelHeader() {
        try {
            short recordType = (short) resourceStream.readByte();
            // Both record lengths are read and discarded; only the type bytes are checked.
            resourceStream.readShort();
            byteOffset += 3;
            if (recordType == 0) {
                short headerType = (short) resourceStream.readByte();
                resourceStream.readShort();
                byteOffset += 3;
                if (headerType == 1) {
                    // Level numbers are stored one-based.
                    byte levelNumber = (byte) (resourceStream.readByte() - 1);
                    byteOffset++;
                    if (levelNumber == stage) {
                        methodCount = resourceStream.readByte();
                        byteOffset++;
                        // Every per-method table gets methodCount slots; two-dimensional ones get
                        // only their outer array here, and each row is still null.
                        branchTargets = new short[methodCount];
                        constantCount = new byte[methodCount];
                        activeFlags = new boolean[methodCount];
                        enabledFlags = new boolean[methodCount];
                        constByte1 = new byte[methodCount][];
                        constByte2 = new byte[methodCount][];
                        actionTypes = new byte[methodCount][];
                        constByte3 = new byte[methodCount][];
                        constByte4 = new byte[methodCount][];
                        actionParams = new byte[methodCount][];
                        actionActive = new boolean[methodCount][];
                        constIsKnown = new boolean[methodCount][];
                        enemyCounts = new byte[methodCount];
                        enemyCols = new byte[methodCount][];
                        enemyRows = new byte[methodCount][];
                        doorKeys = new byte[methodCount][];
                        levelHints = new byte[methodCount][];
                        levelStarts = new int[methodCount][];
                        levelEnds = new int[methodCount][];
                        arrayOpCount = new byte[methodCount];
                        arrayA = new byte[methodCount][];
                        arrayB = new byte[methodCount][];
                        arrayC = new byte[methodCount][];
                        doorCount = new byte[methodCount];
                        doorX = new byte[methodCount][];
                        doorY = new byte[methodCount][];
                        doorColors = new byte[methodCount][];
                        entityCounts = new byte[methodCount];
                        entityCol = new byte[methodCount][];
                        entityRow = new byte[methodCount][];
                        entityKind = new byte[methodCount][];
                        entityMode = new byte[methodCount][];
                        hasGroundAlarm = new boolean[methodCount][];
                        entityTypeIndex = new byte[methodCount][];
                        entityFlipped = new short[methodCount][];
                        hazardCount = new byte[methodCount];
                        hazardX = new byte[methodCount][];
                        hazardY = new byte[methodCount][];
                        doorCount2 = new byte[methodCount];
                        doorCol = new byte[methodCount][];
                        doorRow = new byte[methodCount][];
                        gateCount = new byte[methodCount];
                        gateCol = new byte[methodCount][];
                        gateRow = new byte[methodCount][];
                        blockCount = new byte[methodCount];
                        blockX = new byte[methodCount][];
                        blockY = new byte[methodCount][];
                        blockTypes = new byte[methodCount][];
                        blockActive = new boolean[methodCount][];
                        itemDone = new boolean[methodCount][];
                        waypointCount = new byte[methodCount];
                        arithA = new byte[methodCount][];
                        arithB = new byte[methodCount][];
                        arithC = new byte[methodCount][];
                        arithSign = new byte[methodCount][];
                        arithIndex = new int[methodCount][];
                        cmpCount = new byte[methodCount];
                        cmpA = new byte[methodCount][];
                        cmpB = new byte[methodCount][];
                        cmpC = new byte[methodCount][];
                        cmpSign = new byte[methodCount][];
                        cmpIndex = new int[methodCount][];
                        bossStage = -1;
                        endLevelFlags = new boolean[methodCount];
                        bannerX = new byte[methodCount];
                        bannerY = new byte[methodCount];
                        displayedText = new String[methodCount];
                        levelNames2 = new String[methodCount];
                        currentText = "I CAN'T MAKE THIS OUT. EVY, CAN YOU READ IT?";
                        bonusCount = new byte[methodCount];
                        bonusCol = new byte[methodCount][];
                        bonusRow = new byte[methodCount][];
                        iincCount = new byte[methodCount];
                        iincA = new byte[methodCount][];
                        iincB = new byte[methodCount][];
                        iincC = new byte[methodCount][];
                        iincD = new byte[methodCount][];
                        jumpTarget = new short[methodCount];
                        // Bit 0 enables player 0 and bit 1 player 1; both are cleared first, so a
                        // missing bit always leaves that player inactive.
                        byte playerFlags = resourceStream.readByte();
                        byteOffset++;
                        active[1] = false;
                        active[0] = false;
                        if ((playerFlags & 1) == 1) {
                            active[0] = true;
                        }

                        if ((playerFlags & 2) == 2) {
                            active[1] = true;
                        }

                        // Each player has three bytes: a level byte, a start column and a start
                        // row. Only player 1's level byte survives.
                        currentLevel = resourceStream.readByte();
                        playerCol[0] = resourceStream.readByte();
                        playerRow[0] = resourceStream.readByte();
                        currentLevel = resourceStream.readByte();
                        playerCol[1] = resourceStream.readByte();
                        playerRow[1] = resourceStream.readByte();
                        currentLevel--;
                        keyBack[0] = playerCol[0];
                        keySelect[0] = playerRow[0];
                        keyBack[1] = playerCol[1];
                        keySelect[1] = playerRow[1];
                        byteOffset += 6;
                        // Start positions are tile centres in 8.8 fixed point; e.g. column 3 with
                        // tileWidth 16 gives (48 + 8) << 8 = 14336. tileWidth and tileHeight must
                        // already be set.
                        playerPixelX2[0] = (playerCol[0] * tileWidth + tileWidth / 2) << 8;
                        playerPixelY2[0] = (playerRow[0] * tileHeight + tileHeight / 2) << 8;
                        playerPixelX2[1] = (playerCol[1] * tileWidth + tileWidth / 2) << 8;
                        playerPixelY2[1] = (playerRow[1] * tileHeight + tileHeight / 2) << 8;
                        // Two four-byte counts pass through reverseInt and size the animation
                        // tables: stageCount for the per-animation arrays and frameCount for the
                        // per-frame deltas.
                        stageCount = reverseInt(resourceStream.readInt());
                        animIndex = stageCount;
                        frameCount = reverseInt(resourceStream.readInt());
                        byteOffset += 8;
                        animFrameCounts = new short[stageCount];
                        animStartIndex = new short[stageCount];
                        animDeltaX = new byte[frameCount];
                        animDeltaY = new byte[frameCount];
                        animFlags = new byte[stageCount];
                        stageCount = 0;
                        frameCount = 0;
                        stringCount = resourceStream.readByte();
                        byteOffset++;
                        levelNames = new String[stringCount];

                        // Zero-terminated strings
                        for (int i = 0; i < stringCount; i++) {
                            levelNames[i] = new String();
                            Engine.textBuffer.setLength(0);
                            byte character;
                            // Each byte is widened straight to a char. The terminating zero is
                            // read but not counted inside the loop, which is why stringCount is
                            // added to byteOffset afterwards.
                            while ((character = resourceStream.readByte()) != 0) {
                                Engine.textBuffer.append((char) character);
                                byteOffset++;
                            }
                            levelNames[i] = Engine.textBuffer.toString();
                        }

                        byteOffset += stringCount;
                    }
                }
            }
            return;
        } catch (IOException e) {
            // The IOException is swallowed; fields assigned before the failure keep their new
            // values.
            return;
        }
    }
}
