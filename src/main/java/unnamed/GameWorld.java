/*
 * Holds the game's shared state as static fields and runs a three-queue sprite renderer on that
 * state. To queue a cell, a caller sets the parameter block (spriteId, drawX, drawY, curDepth,
 * cellWidth, cellHeight, cellOffX, cellOffY, curImageIndex) and calls queueCell. queueCell culls
 * cells that lie off screen and copies the block into one of three parallel-array queues; drawText
 * does this for each character into queue 0. render draws queue 2, an optional menu cursor bar,
 * queue 1 sorted by depth and then queue 0, cutting each cell from a column-packed sheet in
 * ImageCache.images, and then empties all queues. allocateBuffers must run before the first
 * queueCell because the queue arrays are null until then, and update is the per-frame dispatcher
 * whose flags choose which step methods run.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralmetro.RalmeTroMidlet;

public final class GameWorld
{
    /**
     * updateTextBox turns a page only when lastScrollTime is more than 200 ms past this value.
     */
    public static long resumeTime = 0L;
    /**
     * Set from System.currentTimeMillis on every unpaused updateTextBox call.
     */
    public static long lastScrollTime = 0L;
    /**
     * Copy of actionActive for the tiles kept across a death; drawPauseMenu restores the current room
     * from it while the death panel shows.
     */
    /**
     * Per room and per action entry (tags 20–24); starts true only for tag-20 entries.
     */
    public static boolean[][] actionStartsActive;

    // Draw queue filled by queueCell(0); drawn last.
    // front draw queue arrays
    public static short[] frontX;
    /**
     * Entry i of each front array together describes one queued cell; only entries 0 to
     * frontCount - 1 are valid, and the arrays are frontCapacity long.
     */
    public static short[] frontY;
    public static byte[] frontOffX;
    public static byte[] frontOffY;
    public static short[] frontFrame;
    public static short[] frontWidth;
    public static short[] frontHeight;
    public static byte[] frontImageIndex;

    // Draw queue filled by queueCell(1); depth-sorted before drawing.
    public static short[] overlayX;
    /**
     * Same layout as the front queue plus overlayDepth, the whole-pixel sort key used by
     * sortOverlays; valid entries are 0 to overlayCount - 1.
     */
    public static short[] overlayY;
    public static short[] overlayDepth;
    public static byte[] overlayOffX;
    public static byte[] overlayOffY;
    public static short[] overlayFrame;
    public static short[] overlayWidth;
    public static short[] overlayHeight;
    public static byte[] overlayImageIndex;

    // Draw queue filled by queueCell(2); drawn first.
    public static short[] backX;
    /**
     * Laid out like the front queue, bounded by backCapacity and counted by backCount.
     */
    public static short[] backY;
    public static byte[] backOffX;
    public static byte[] backOffY;
    public static short[] backFrame;
    public static short[] backWidth;
    public static short[] backHeight;
    public static byte[] backImageIndex;

    /** Parameter block read by queueCell(). */
    /**
     * Frame number to draw; drawCharacters may set bit 13 (8192) on top of it for direction 3.
     */
    // transient render state used by drawProjectiles()
    /**
     * Per-sprite draw state that drawUnits fills in before each queueCell(1) call; spriteId
     * holds the frame number, and bit 13 is set for a mirrored frame.
     */
    public static int spriteId;
    /**
     * drawX, drawY and curDepth are 8.8 fixed point (256 = one pixel), and queueCell keeps only
     * their integer parts; sortOverlays reuses this whole block as swap scratch.
     */
    /**
     * drawX and drawY are 8.8 fixed-point screen positions; for board sprites they are world
     * positions minus cameraX and cameraY.
     */
    /**
     * drawX and drawY are screen positions in the same fixed point as entity positions, with
     * cameraX/cameraY already taken off; curDepth keeps the world Y before that subtraction.
     */
    public static int drawX;
    public static int drawY;
    /**
     * drawCharacters sets this to the sprite's unscrolled world Y; drawBox resets it to 0.
     */
    public static int curDepth;
    /**
     * Cell size in whole pixels; it bounds the culling test in queueCell and sets both the clip
     * rectangle and the sheet stride in render.
     */
    /**
     * Cell size in pixels. Character sprites always load cellOffX with half the width and cellOffY
     * with height minus one; HUD and box tiles set both to 0.
     */
    /**
     * drawUnits always sets cellOffX to half of cellWidth (15 gives 7) and cellOffY to
     * cellHeight.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * cellOffX and cellOffY are whole-pixel offsets subtracted from the position to find the
     * cell's top-left corner; they are stored as bytes, so values outside -128 to 127 wrap.
     */
    public static int cellOffX;
    public static int cellOffY;
    /**
     * Index into ImageCache.images that selects the sheet the cell is cut from.
     */
    /**
     * Image selector seen here: 0 for the charges icon, 1 for HUD and box tiles, 2 for normal
     * player frames and 3 for the enlarged held-button frames.
     */
    /**
     * Slot in ImageCache.images that the current sprite is drawn from: 2, 5 or 7 in this code.
     */
    public static byte curImageIndex;

    /**
     * Number of valid entries in each queue; render sets all three back to zero after drawing.
     */
    public static short frontCount;
    public static short overlayCount;
    public static short backCount;
    /**
     * Capacity of the front queue, set by allocateBuffers; queueCell drops layer 0 cells once
     * frontCount reaches it.
     */
    public static int frontCapacity;
    /**
     * Capacities of the overlay and back queues, which queueCell enforces in the same way.
     */
    public static int overlayCapacity;
    public static int backCapacity;

    // Anchor flags for drawText()
    /**
     * Alignment codes passed to drawText; the charge count passes 0 instead.
     */
    public static int alignRight = 2;
    /**
     * Tested only after alignRight, so when both bits are set the text is right-aligned.
     */
    public static int alignHCenter = 4;
    public static int alignVCenter = 32;

    public static String[] signText;
    /**
     * Set to one fixed line of text each time a matching level header is read.
     */
    public static String unreadableSignText;
    /** Per-character width reduction from the 6px cell, indexed by (char - 32). */
    public static byte[] charAdvanceTable = {4, 3, 0, 0, 0, 0, 0, 2, 1, 1, 0, 0, 2, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2,
                                             0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
                                             0, 0, 0, 0, 0, 1, 1, 1, 0, 0};
    public static GameCanvas levelCanvas;
    /**
     * Index 0 and 1 belong to the two characters, as in every other two-entry character array
     * below.
     */
    /**
     * Per-character charges for the action key. An action starts only while the acting character's
     * entry is above zero, and one charge is spent unless scriptRunning is set.
     */
    /**
     * Per-player value indexed by playerIndex, drawn with an icon by drawHud only when nonzero.
     */
    // per-player projectile charges
    public static byte[] projectileCharges = {0, 0};
    public static byte markerCol;
    public static byte markerRow;
    public static byte markerFacing;
    public static boolean loading;
    /**
     * Gates the respawn of the refill item in tickGame and the bossUnitsLeft countdown in updateEnemies.
     */
    public static boolean inBossRoom;
    public static boolean playerDead;
    /**
     * Set to true when checkPauseToggle leaves pause; the next updateGame call clears it.
     */
    public static boolean actionLatch;
    public static int loadingSteps;
    public static int loadingStepsDone;
    public static boolean hasCrateGrid;
    public static byte gridCols;
    public static byte gridRows;
    /**
     * Four boss-script flags, always cleared together when the fight must restart.
     */
    /**
     * Cleared all together on entering the boss room without bossDefeated. bossScriptStarted[0] is set once
     * the stage-6 proximity script has started, so that script starts only once.
     */
    // scripted-event progress flags
    /**
     * bossScriptStarted[0] and bossEnabled together gate updateBossFight; bossScriptStarted[1] and bossScriptStarted[2] are set once the
     * scripts at stage*3+1 and stage*3+2 are loaded, and bossScriptStarted[1] also turns on the boss's blink
     * in drawUnits.
     */
    public static boolean[] bossScriptStarted = {false, false, false, false};
    public static String[] scriptLines;
    // event script stream
    /**
     * Opcodes of the loaded script with their operands inline, ending with the 0 opcode that
     * closes the script.
     */
    public static byte[] scriptBytes;
    /**
     * Being a byte, it can index only the first 127 entries of scriptBytes.
     */
    public static byte scriptPos;
    /**
     * When scriptRunning is set and inBossRoom is false, drawUnits picks the boss pose from opcode:
     * 9 and 11 have their own frame sequences, and any other value falls back to the vanishing
     * choice.
     */
    public static byte opcode;
    /**
     * 0 before an opcode's first call; the setup branch increments it, and finishing resets it to
     * 0 for the next opcode.
     */
    public static byte opState;
    /**
     * tickGame sets this to a column beside player 0 (one left if the column is above 2, else one
     * right), and walkTargetRow to player 0's row, when the eighth contact switches bossState to 2.
     */
    /**
     * Target tile the second character walks to while bossState is 2; the character closes the column
     * first, then the row.
     */
    /**
     * walkTargetCol and walkTargetRow are the two operands of opcodes 1 and 2, compared against the addressed
     * character's column and row.
     */
    public static byte walkTargetCol;
    public static byte walkTargetRow;
    public static boolean walkingToTarget;
    public static boolean screenShaking;
    public static boolean scriptActionPending;
    public static boolean vanishing;
    public static int scriptTimer;
    // Per level, three entries each; -1 means no event
    /**
     * Looked up at stage*3 + slot, and -1 marks a slot with no script. For example, stage 6 slot 0
     * reads index 18, which holds 10.
     */
    // event script index: [stage*3 + phase] -> script number
    /**
     * Read at stage*3+1 and stage*3+2 to choose the script for loadScript, so with 22 entries the
     * stage may be at most 6.
     */
    public static byte[] levelScripts = {0, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, 5, 6, 7, -1, 8, 9, 10, 11, 12, 13};
    public static int stepCount;
    /**
     * Write slot of the ten-entry trail ring. It is advanced and wrapped (9 becomes 0) before each
     * write, so it always points at the newest entry.
     */
    public static int trailHead;
    /**
     * Step number recorded with each trail entry, so the newest entry has the largest value.
     */
    /** Waypoints: column, row and step of each. */
    public static int[] trailStep = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Leader column for each trail ring slot. trailRow holds the matching row.
     */
    /**
     * Columns of the ten waypoint slots read by planMove; a slot whose column and row equal the
     * entity's own tile is skipped.
     */
    public static byte[] trailCol = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rows of the ten waypoint slots, paired index by index with trailCol.
     */
    public static byte[] trailRow = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int currentSecond;
    public static int lastSecond;
    public static byte tileBlinkPhase;
    public static byte tileBlinkTicks;
    /**
     * Indexed by room number and passed to loadRoom to select that room's data.
     */
    /**
     * readLevelHeader allocates most arrays from here on with one slot per roomCount entry;
     * two-dimensional ones get only their outer array there.
     */
    /**
     * Indexed by room: the record's second short minus one.
     */
    public static short[] roomMapIndex;
    /**
     * Per-room tables: the outer index is currentRoom and the inner length comes from the
     * matching count array, e.g. actionCount bounds actionCol, actionRow, actionTypes,
     * actionSide and actionActive.
     */
    /**
     * Per-room number of action slots, which bounds every loop over actionTypes and actionActive;
     * types 2, 4 and 5 are the ones acted on here.
     */
    /**
     * Number of tag 20–24 entries in a room; during loading it also serves as the write cursor for
     * those entries.
     */
    public static byte[] actionCount;
    public static byte[][] actionCol;
    public static byte[][] actionRow;
    /**
     * 0 for tag 20, 1–4 for tags 21–24, overwritten with 5 when a tag-54 entry points at the
     * entry.
     */
    public static byte[][] actionTypes;
    public static byte[][] actionTargetRoom;
    public static byte[][] actionTargetEntry;
    public static byte[][] actionSide;
    /**
     * Per room and action tile. A true entry makes stepping onto that tile change room, and it is
     * set by switches, by spending inventory[0] on type 1, or by solving the room for type 4.
     */
    public static boolean[][] actionActive;
    /**
     * Per room, true once the room is solved. It keeps the solve effects from running twice and
     * disables pushing in that room.
     */
    // trigger conditions
    public static boolean[] roomSolved;
    /**
     * Set for a room once every entityRequired entity has reached mode 4; openActionTiles then
     * enables that room's type-2 actions.
     */
    public static boolean[] entitiesDefeated;
    /**
     * crateCount bounds crateX, crateY, crateColor and cratePicture; crateX and
     * crateY are used as fixed-point world coordinates, because only the camera offset is
     * subtracted from them.
     */
    /**
     * Bounds crateX/crateY, which hold fixed-point pixel positions (shifted left by 8)
     * whose collision tiles tickGame clears when the room countdown ends.
     */
    /**
     * Counts tags 27, 50 and 51 together, since all three write into the same crate arrays.
     */
    public static byte[] crateCount;
    public static byte[][] crateStartCol;
    public static byte[][] crateStartRow;
    /**
     * Colour byte of tag-50 and tag-51 crates; 0 for tag 27.
     */
    public static byte[][] crateColor;
    /**
     * Read only from tag-50 entries; 0 for the other crate tags.
     */
    public static byte[][] cratePicture;
    /**
     * Fixed-point x of each crate per room, with crateY holding y. A crate's cell is (value >>
     * 8) / tileWidth, and a push adds four pixels per tick.
     */
    /**
     * Crate tile centre x in pixels, shifted left 8 bits (times 256); crateY holds the same for
     * y.
     */
    public static int[][] crateX;
    public static int[][] crateY;
    // crate/break
    public static byte crateBreakProgress;
    /**
     * Becomes 1 when the room countdown ends; tickGame then adds 8 to crateBreakProgress per call and sets
     * 2 once it reaches 32, for example 0, 8, 16, 24, 32 over four calls.
     */
    public static byte crateBreakState;
    public static byte[] switchCount;
    public static byte[][] switchCol;
    public static byte[][] switchRow;
    /**
     * Holds the file's third byte minus one.
     */
    public static byte[][] switchAction;
    /**
     * Indexed by switch number only, not by room. A true entry means the switch was occupied on
     * the previous finished step, which keeps its sound from repeating.
     */
    public static boolean[] switchPressed;
    /**
     * Tags 25 and 52 share these goal arrays; tag 25 gives colour 0, tag 52 supplies it.
     */
    public static byte[] goalCount;
    public static byte[][] goalCol;
    public static byte[][] goalRow;
    public static byte[][] goalColor;
    // enemies / entities
    // Number of units per room.
    public static byte[] entityCounts;
    // Tile column each unit is heading for.
    /**
     * Target column chosen by planMove for each entity: either the player's tile or a waypoint's
     * column.
     */
    public static byte[] entityTargetCol;
    // Tile row each unit is heading for.
    /**
     * Target row chosen by planMove, set together with entityTargetCol.
     */
    public static byte[] entityTargetRow;
    /**
     * Cleared to 0 when updateBossFight respawns units 1 and 2.
     */
    /**
     * Step of the last waypoint an entity was sent to; planMove only accepts waypoints with a
     * strictly higher step, so an entity passes through waypoints in rising order.
     */
    public static int[] entityTrailStep;
    // Start tile column per room and unit.
    public static byte[][] entityStartCol;
    // Start tile row per room and unit.
    public static byte[][] entityStartRow;
    /**
     * Kind 2 uses bossX/Y instead of its own position, and each kind deals different
     * contact damage in updateEnemies.
     */
    // Unit kind per room and unit.
    public static byte[][] entityKind;
    /**
     * Mode 0, 1 and 2 select the move routine; 3 advances entityPhase until the entity turns into
     * 4; 3, 4 and 5 are ignored by contact and projectile checks.
     */
    // Unit mode per room and unit.
    /**
     * Indexed by [currentRoom][entity]; planMove sets it to 1 whenever it assigns a target.
     */
    public static byte[][] entityMode;
    // Path index per room and unit.
    /**
     * File value minus one.
     */
    public static byte[][] entityPath;
    // Facing per unit: 0 up, 1 right, 2 down, 3 left.
    public static byte[] entityFacing;
    // Step counter per unit.
    public static byte[] entityPhase;
    /**
     * Hit cooldown: set to 10 after a projectile hit and reduced by GameCanvas2.tickStep; while nonzero
     * the entity neither moves nor takes projectile damage.
     */
    // Blink counter per unit; while nonzero the unit flickers.
    public static byte[] entityHurtTimer;
    /**
     * Unit position in pixels shifted left by 8, and the tile is (value >> 8) / tileWidth.
     * Example: column 3 with tileWidth 16 is centred at (3*16+8) << 8 = 14336.
     */
    public static int[] entityPosX;
    public static int[] entityPosY;
    /**
     * Leg of the chase in chaseUnit: 0 while closing in on entityTargetCol, 1 while closing in on the
     * row held in entityTargetRow.
     */
    public static byte[] entityChaseLeg;
    /**
     * 1 when player 1 already stands on column walkTargetCol at the moment bossState becomes 2, else 0.
     */
    /**
     * 0 while the second character first aligns its column, 1 once it moves along the row; updateBossFight
     * moves it from 0 to 1.
     */
    public static byte partnerWalkLeg;
    /**
     * Index of the path entry that the unit is steering for, per room and unit; patrolUnit wraps it
     * at pathLength.
     */
    public static short[][] entityPathStep;
    /**
     * Reduced by 256 or 172 per projectile hit depending on projectileOwner; at zero or below the entity
     * is switched to mode 3.
     */
    /**
     * updateBossFight sets this to 512 for kind 0 and 1024 for kind 1 when it respawns a unit.
     */
    public static short[] entityHealth;
    /**
     * Marks the entities counted by the all-defeated check in updateEnemies.
     */
    /**
     * True for tag 46, false for tag 47.
     */
    public static boolean[][] entityRequired;
    // passable tiles for shots
    public static byte[] hazardCount;
    /**
     * With hazardRow, lists tiles where a wall bit does not stop shots, missiles or projectiles.
     */
    public static byte[][] hazardCol;
    public static byte[][] hazardRow;
    /**
     * Counts tag-38 entries, which are kept apart from the tag 25/52 goals in goalCount.
     */
    public static byte[] obstacleCount;
    public static byte[][] obstacleCol;
    public static byte[][] obstacleRow;
    public static byte[] gateCount;
    public static byte[][] gateCol;
    public static byte[][] gateRow;
    public static boolean[] gateOpen;
    // block objects
    /**
     * Counts the nine block tags 29–35, 37 and 56.
     */
    public static byte[] blockCount;
    public static byte[][] blockCol;
    public static byte[][] blockRow;
    /**
     * Type 0 restores health, types 1 to 7 raise an inventory counter and type 8 refills projectileCharges.
     */
    /**
     * Tags 29, 37, 30, 31, 32, 33, 34, 35, 56 map to types 0 through 8 in that order.
     */
    public static byte[][] blockTypes;
    /**
     * blockTimers and blockHit are indexed by slot only, unlike the other block arrays, which also
     * take the room.
     */
    public static byte[] blockTimers;
    /**
     * False only for tags 30 and 31.
     */
    public static boolean[][] blockActive;
    public static boolean[] blockHit;
    /**
     * Set once the hit animation finishes; only done blocks can be picked up.
     */
    public static boolean[][] blockOpened;
    // missile launchers
    /**
     * Counts tags 42 and 43 and sizes the launcher arrays.
     */
    public static byte[] launcherCount;
    /**
     * missileActive and missilePosX hold two slots per launcher entry, at i*2+j, and missilePosX
     * is already in fixed point.
     */
    /**
     * Two missile slots per launcher, at launcher*2 and launcher*2+1.
     */
    public static boolean[] missileActive;
    /**
     * Per launcher: launcherCol is the spawn column, launcherRow the fixed row, launcherPattern an 8-bit firing
     * pattern, launcherDir the direction (+1 or -1) and launcherPeriod the reload period in frameDelta
     * units.
     */
    public static byte[][] launcherCol;
    public static byte[][] launcherRow;
    public static byte[][] launcherPattern;
    /**
     * Pattern step 0 to 7, choosing which bit of launcherPattern decides whether a missile spawns.
     */
    public static byte[] launcherStep;
    /**
     * +1 for tag 42, -1 for tag 43; shooterDir likewise gives +1 for tag 44 and -1 for tag 45.
     */
    public static byte[][] launcherDir;
    /**
     * Fixed-point pixel X (shifted left by 8); the Y coordinate is always the launcher's row.
     */
    public static int[] missilePosX;
    public static int[] launcherTimer;
    public static int[][] launcherPeriod;
    // shot launchers
    public static byte[] shooterCount;
    /**
     * shotActive and shotX hold two slots per shooter entry, at i*2+j, and shotX is already a
     * fixed-point world X.
     */
    /**
     * Shot slots laid out like the missile slots, with shooterCol/shooterRow/shooterPattern/shooterDir/shooterPeriod in the same
     * roles as the launcher arrays.
     */
    public static boolean[] shotActive;
    public static byte[][] shooterCol;
    public static byte[][] shooterRow;
    public static byte[][] shooterPattern;
    public static byte[] shooterStep;
    public static byte[][] shooterDir;
    public static int[] shotX;
    public static int[] shooterTimer;
    public static int[][] shooterPeriod;
    // altar position/config
    /**
     * Reset to -1 each time a matching level header is read.
     */
    /**
     * Room of the first tag-36 entry; the loader records an altar only while this is -1, so later
     * ones are ignored.
     */
    public static byte altarRoom;
    /**
     * checkLevelComplete requires the player to stand one row below (altarCol, altarRow) in room
     * altarRoom.
     */
    public static byte altarCol;
    public static byte altarRow;
    /**
     * Raised during the counting pass, cleared before the filling pass, then set again once a
     * room's first tag-48 text has been read.
     */
    public static boolean[] hasSign;
    public static byte[] signCol;
    public static byte[] signRow;
    public static String[] signTextShown;
    public static byte[] sceneryCount;
    public static byte[][] sceneryCol;
    public static byte[][] sceneryRow;
    public static byte[] portalCount;
    public static byte[][] portalCol;
    public static byte[][] portalRow;
    public static byte[][] portalEndCol;
    public static byte[][] portalEndRow;
    /**
     * Read from the header as table sizes, then zeroed once pathLength, pathStart and
     * pathFlags (pathCount) and pathPointCol and pathPointRow (pathPointCount) exist; pathRecordCount keeps the
     * pathCount that was read.
     */
    /**
     * Number of type-3 path records stored so far, used as the index into the per-path
     * arrays; the loader never resets it.
     */
    public static int pathCount;
    /**
     * Running total of points across all paths, used as the index into pathPointCol and
     * pathPointRow.
     */
    public static int pathPointCount;
    /**
     * Number of path records read after the room records.
     */
    public static int pathRecordCount;
    /**
     * Number of entries per path
     */
    public static short[] pathLength;
    /**
     * Start of each path in pathPointCol / pathPointRow
     */
    /**
     * First index in pathPointCol/pathPointRow of each path's points.
     */
    public static short[] pathStart;
    /**
     * List of column coordinates
     */
    public static byte[] pathPointCol;
    /**
     * List of row coordinates
     */
    public static byte[] pathPointRow;
    /**
     * Path flags; bit 6 set: entries are absolute tiles, else offsets from the start tile
     */
    public static byte[] pathFlags;
    /**
     * Two slots for the effect spawned by the action animation. A true entry marks a slot in use,
     * and projectileOwner records which character filled it.
     */
    // player projectile state
    public static boolean[] projectileActive = {false, false};
    /**
     * Each side's projectile keeps a draw point, which is drawn, and a test point, which is
     * collision-tested; both move 2304 (9 pixels in fixed point) per tickGame along projectileDirX and projectileDirY.
     */
    public static int[] projectileDrawX = {0, 0};
    public static int[] projectileDrawY = {0, 0};
    public static int[] projectileX = {0, 0};
    public static int[] projectileY = {0, 0};
    public static int[] projectileDirX = {0, 0};
    public static int[] projectileDirY = {0, 0};
    /**
     * 0 gives the short sprite and 256 damage per hit; any other value gives the long sprite and
     * 172 damage.
     */
    public static byte[] projectileOwner = {0, 0};
    /**
     * Frame tables for directions 0 to 3, indexed by animTimer >> 4. The -1 at index 4 ends the
     * action animation after four ticks of +16.
     */
    /**
     * Each table is indexed by animTimer >> 4 while the character is firing, so animTimer 0–15 selects
     * entry 0, 16–31 entry 1, and so on.
     */
    public static final byte[] fireFramesUp = {0, 1, 1, 0, -1};
    public static final byte[] fireFramesRight = {2, 3, 3, 2, -1};
    public static final byte[] fireFramesDown = {4, 5, 5, 4, -1};
    /**
     * Same contents as fireFramesRight; used for direction 3 and any direction value above it.
     */
    public static final byte[] fireFramesLeft = {2, 3, 3, 2, -1};
    public static boolean showingLevelIntro;
    // gameplay state
    public static boolean gameOver;
    /**
     * Is loading image
     */
    public static boolean isLoadingImage;
    /**
     * While set, escapeTicks reaching zero or below sets health to 0 and ends the game.
     */
    /**
     * Turned on, with escapeTicks = 6000, when bossState 3 finishes.
     */
    public static boolean escapeTimerRunning;
    public static boolean roomTimerRunning;
    public static boolean resetMenuFade;
    public static int levelIntroTimer;
    public static int escapeTicks;
    /**
     * Set by tag-54 and tag-55 entries of a room.
     */
    public static short[] roomTimeLimit;
    public static short countdownTicks;
    /**
     * Selects which inventory counter checkLevelComplete needs and the levelScripts row, using stage*3 plus a
     * phase.
     */
    /**
     * Multiplied by 3 to index levelScripts.
     */
    /**
     * Zero-based level to load; openLevelResource skips this many records, and readLevelHeader
     * only accepts a header whose stored number minus one equals it.
     */
    public static byte stage;
    /**
     * One code per map tile after remapping; each tile covers a 2x2 block of collision cells, so a
     * row holds mapWidth >> 1 codes.
     */
    /**
     * Half-resolution map read at (row>>1)*(mapWidth>>1)+(col>>1); a value of 21 lets projectiles
     * pass wall bits.
     */
    public static byte[] tileMap;
    /**
     * One byte per collision cell, row-major with stride mapWidth; loadRoom writes 0xF for a
     * blocked cell and 0 for an open one.
     */
    /**
     * Row-major grid read as collisionMap[ty * mapWidth + tx]; only bits 1 and 2 are tested here.
     */
    /**
     * One byte per cell, row-major at row*mapWidth + col. Entering a cell is refused by bit 2 when
     * moving up, bit 1 moving down, bit 8 moving left and bit 4 moving right. A value of 15 closes
     * every side and 0 opens them all.
     */
    /**
     * Full-resolution direction bits 1, 2, 4 and 8 per tile, indexed row*mapWidth+col; 15 sets all
     * four and 0 clears the tile.
     */
    /**
     * Row-major tiles at index row * mapWidth + col; any nonzero entry blocks planMove's
     * straight-line walks.
     */
    public static byte[] collisionMap;
    /**
     * Map size counted in collision cells, twice the tile counts stored in the record.
     */
    /** Dimensions of the collision map in tiles */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Pixel size of one collision cell, half the size stored in the record; a drawn tile is twice
     * this on each side.
     */
    /**
     * Pixel size of one tile; every pixel-to-tile conversion divides by these, so they must be
     * nonzero before any update or draw.
     */
    /** Dimensions of a single tile in pixels */
    public static int tileWidth;
    public static int tileHeight;
    /** Number of bytes consumed from the level resource. */
    /**
     * Bytes consumed from the start of L.bin; the second pass seeks back to a position derived
     * from it.
     */
    public static int byteOffset;
    /**
     * Controlled character, 0 or 1. The expression playerIndex + 1 & 1 names the other character,
     * because + binds tighter than &.
     */
    /**
     * Which one of the two characters (0 or 1) the units look for and measure their distance to.
     */
    /**
     * Selects which of the two characters, 0 or 1, the per-character arrays below are addressed
     * through.
     */
    public static byte playerIndex;
    /**
     * Ticks spent in the current three-tick step, counting 0 to 2. Teleport phases reuse the same
     * counter.
     */
    public static byte moveStep;
    /**
     * Pixel centre of each character's tile, shifted left 8 bits; playerCol and playerRow
     * hold the same position in tiles.
     */
    /**
     * Per-player positions in 8.8 fixed point, indexed by playerIndex for the active player and by
     * (playerIndex + 1) & 1 for the other.
     */
    /**
     * Fixed-point centre x of each character, with playerY holding y. Grid cells are
     * recomputed from these at the end of every tick that is not in an action animation.
     */
    /**
     * World positions of players 0 and 1 in 8.8 fixed point; the Y value also serves as draw
     * depth.
     */
    /**
     * Player positions in fixed point; updateBossFight moves entry 1 in bossState 2, and attackWithUnit
     * measures its distance to the entry at playerIndex.
     */
    /** Per-player state; index 0 and 1 are the two players. Positions are 8.8 fixed point. */
    /**
     * Two-element pixel positions in the same 256-scaled form as crateX; only entry 1 is set
     * here.
     */
    public static int[] playerX = {0, 0};
    public static int[] playerY = {0, 0};
    public static int[] moveDx = {0, 0};
    public static int[] moveDy = {0, 0};
    /**
     * Tile of each player entry, used by the sight and catch checks; updateBossFight compares entry 1
     * with the target tile but does not write it.
     */
    /**
     * Current tile of each player as recomputed from its position; planMove measures waypoint distance from
     * these, not from the pixel position.
     */
    public static byte[] playerCol = {0, 0};
    public static byte[] playerRow = {0, 0};
    /**
     * readLevelHeader copies each player's start column into entryCol and start row into entryRow.
     */
    public static byte[] entryCol = {0, 0};
    public static byte[] entryRow = {0, 0};
    /**
     * Follow target column for each character, with followRow holding the row. It is set to the
     * leader's tile at the start of a step, so the other character trails one tile behind.
     */
    public static byte[] followCol = {0, 0};
    public static byte[] followRow = {0, 0};
    /**
     * Used two ways: shifted right by 4 as a timer for frame-table and vanishing lookups, and
     * overwritten by drawCharacters with a plain frame number in the walking and standing poses.
     */
    /**
     * animTimer[1] counts ticks 0..2 in bossState 2, and the vanishing pose in drawUnits draws
     * frame 18 + (animTimer[1] >> 4).
     */
    public static byte[] animTimer = {0, 0};
    /**
     * Facing of each character: 0 up, 1 right, 2 down, 3 left. Pressing a direction the character
     * is not facing only turns it and does not move it.
     */
    /**
     * Per-player direction 0 to 3; directions 1 and 3 share frame numbers, and 3 also sets bit
     * 8192.
     */
    /**
     * playerDirection[1] keeps the second character moving once its column or row already matches: 1
     * goes right and 0 goes up, while any other value goes left or down.
     */
    /**
     * Values 0 to 3; opcode 7 sets the two entries to opposite values so each character faces the
     * other.
     */
    public static byte[] playerDirection = {0, 0};
    public static byte[] entryDirection = {0, 0};
    public static byte[] playerItems = {0, 0};
    public static byte[] playerWeapon = {0, 0};
    /**
     * Lowered by 64 for each hazard bump; checkGameOver is called right after.
     */
    /**
     * 8.8 fixed point: each 256 is one full HUD icon.
     */
    /**
     * Items cap it at 768; hits remove 64, 128 or 192.
     */
    /**
     * Lowered by 192 for each hit in attackWithUnit, after which checkGameOver is called.
     */
    public static int health;
    /**
     * Hurt cooldown, lowered by GameCanvas2.tickStep and clamped at 0. While it is above zero,
     * hazard bumps do no damage.
     */
    /**
     * Zero means no blinking; otherwise drawCharacters hides the current player for two counts in every
     * four.
     */
    /**
     * Set to 20 after any hit; all damage code requires it to be zero first.
     */
    /**
     * Set to 20 on each hit.
     */
    public static int blinkCounter;
    public static int gameOverTimer;
    public static int gameOverChoice;
    /**
     * playerPresent[1] decides whether the second character also counts in the catch checks; updateBossFight sets
     * it when that character reaches its target.
     */
    /**
     * Replaced from bits 0 and 1 of the header's player flag byte.
     */
    public static boolean[] playerPresent = {true, true};
    /**
     * True while a three-tick step is in progress. It blocks switching, actions and new movement
     * input.
     */
    public static boolean stepping;
    /**
     * Required for picking up items and for the stage 4 to 6 triggers in checkLevelComplete.
     */
    public static boolean stepFinished;
    public static boolean textBoxOpen;
    public static boolean panelSliding;
    /**
     * True from loadScript until opcode 0 releases the script.
     */
    public static boolean scriptRunning;
    public static boolean nextLevelPending;
    /**
     * Together with bossScriptStarted[0] this enables updateBossFight, and it also gates the boss drawing in
     * drawUnits.
     */
    public static boolean bossEnabled;
    public static boolean bossDefeated;
    public static boolean gameCompleted;
    /**
     * Tile that updateBossFight centres bossX/Y on, and where drawUnits draws the poses shown
     * while the script is running.
     */
    public static byte bossCol;
    public static byte bossRow;
    /**
     * 1 or -1 while walking in bossState 1, and 0..3 while turning in bossState 2.
     */
    public static byte bossFacing;
    /**
     * Decremented as each entity finishes mode 3; reaching zero with bossWaveCount at 4 or more
     * sets bossState to 1.
     */
    public static byte bossUnitsLeft;
    /**
     * Number of respawns done so far; it picks the unit kind and triggers the script load when it
     * reaches 3.
     */
    public static byte bossWaveCount;
    // boss / fight state
    public static byte bossState;
    /**
     * Counts projectile contacts with a kind-2 entity; the eighth resets it and sets bossState to
     * 2.
     */
    public static byte bossHits;
    /**
     * Fixed-point pixel position, used as the position of kind-2 entities.
     */
    /**
     * Boss position in fixed point, which drawUnits draws from while the script is not running.
     */
    public static int bossX;
    public static int bossY;
    /**
     * A timer whose use depends on bossState: it runs up to 96 in state 0, counts ticks 0..5 in
     * state 1 and steps by 16 in state 3. drawUnits reads it as a frame source in most states.
     */
    public static int bossTimer;
    /**
     * Index into scriptLines while scriptRunning is set; updateTextBox returns it to 0 when the box closes.
     */
    public static byte textIndex;
    /**
     * First visible line of the text box; updateTextBox steps it by 2 and drawTextBox passes it as
     * firstLine.
     */
    public static byte textFirstLine;
    /**
     * Indexed by moveStep in drawCharacters, so moveStep must stay within 0–2.
     */
    public static final byte[] stepFrames = {0, 1, 2};
    /**
     * Maps a 0..5 tick counter to a two-frame cycle, so callers must keep the index below 6.
     */
    public static final byte[] animFrameTable = 
    {
        0, 0, 0,
        1, 1, 1,
    };
    /**
     * Camera offset in the same fixed point as positions, taken off every drawX and drawY.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Accumulates GameCanvas2.tickStep until it reaches 20.
     */
    public static int inventoryTimer;
    /**
     * Slot 0–4 of inventory currently shown in the HUD.
     */
    /**
     * Set to the group index (0 to 4) of the first collectible picked while all inventory counters
     * are zero.
     */
    public static int inventorySlot;
    // current room index
    /**
     * Selects the row of every per-room table, such as entityMode and entityStartCol.
     */
    /**
     * Read twice from the header, once before each player's tile; the second read wins and is
     * decremented, so the stored byte is one-based.
     */
    public static byte currentRoom;
    /**
     * Number of records the first loop reads.
     */
    public static byte roomCount;
    /**
     * Index of the crate being pushed, or -1 when none.
     */
    public static int pushedCrate;
    public static boolean roomChangePending;
    public static boolean[] firing = {false, false};
    public static boolean pushingCrate;
    public static boolean isTeleporting;
    public static boolean separatedByPortal;
    public static int portalStartX;
    public static int portalStartY;
    public static int portalEndX;
    public static int portalEndY;
    public static int portalStepX;
    public static int portalStepY;
    public static int portalSteps;
    public static int portalPhase;
    public static byte nextRoom;
    public static byte nextRoomEntry;
    public static byte usedAction;
    /**
     * Two wrapping counters that advance once per normal game frame in update: index 0 counts up
     * 0, 1, 2 and index 1 counts down 2, 1, 0.
     */
    /**
     * Animation offsets added to sprite 18: index 0 for entries whose direction is
     * non-negative, index 1 for negative ones.
     */
    public static byte[] cycleCounters = {0, 0};
    /**
     * Tile, with portalOriginRow, where character 1 stepped into its first teleporter. It is kept while
     * separatedByPortal is true, so only a return to that tile clears the mismatch.
     */
    public static byte portalOriginCol;
    public static byte portalOriginRow;
    /**
     * Facing used by the current push. It returns to -1 once that direction key is released, and a
     * new push is allowed only at -1, so each push needs a fresh press.
     */
    public static byte pushDirection;
    /**
     * Five slots; startLevel zeroes them all, and level 6 starts with slot 4 set to 1.
     */
    /**
     * Five counters: cycleInventorySlot only rests on nonzero slots, and drawHud shows a count for
     * values above 1.
     */
    /**
     * Pickup counters: [0] for types 1 to 3 and [1] to [4] for types 4 to 7; checkLevelComplete checks one of
     * them per stage.
     */
    /**
     * Entry 4 is cleared by opcode 8 at stage 6 and set by opcode 13 at stage 5.
     */
    public static byte[] inventory = {0, 0, 0, 0, 0};
    public static InputStream resourceInput;
    public static DataInputStream mapStream;
    /**
     * Stays open between calls, so readLevelHeader continues exactly where openLevelResource
     * stopped skipping.
     */
    /**
     * Every read goes through this stream; it is closed and replaced during each type-4 record, so
     * any earlier reference to it is left closed.
     */
    public static DataInputStream levelStream;
    public static byte introLineCount;
    public static String[] introLines;
    /**
     * Indexed by unit number minus 1.
     */
    public static final byte[] unitSpawnCol = {2, 9};
    public static final byte[] unitSpawnRow = {6, 6};

    /**
     * Creates every queue array at the given capacities and zeroes the counts, so anything queued
     * before the call is lost. It must run before queueCell or render touch a queue, because the
     * arrays start as null. A capacity of zero makes queueCell drop every cell for that queue, and
     * a negative one throws NegativeArraySizeException.
     */
    public static final void allocateBuffers(int frontCap, int overlayCap, int backCap) {
        frontCapacity         = frontCap;
        overlayCapacity = overlayCap;
        backCapacity    = backCap;
        frontX          = new short[frontCapacity];
        frontY          = new short[frontCapacity];
        frontOffX       = new byte[frontCapacity];
        frontOffY       = new byte[frontCapacity];
        frontFrame       = new short[frontCapacity];
        frontWidth      = new short[frontCapacity];
        frontHeight     = new short[frontCapacity];
        frontImageIndex = new byte[frontCapacity];
        overlayX          = new short[overlayCapacity];
        overlayY          = new short[overlayCapacity];
        overlayDepth      = new short[overlayCapacity];
        overlayOffX       = new byte[overlayCapacity];
        overlayOffY       = new byte[overlayCapacity];
        overlayFrame       = new short[overlayCapacity];
        overlayWidth      = new short[overlayCapacity];
        overlayHeight     = new short[overlayCapacity];
        overlayImageIndex = new byte[overlayCapacity];
        backX          = new short[backCapacity];
        backY          = new short[backCapacity];
        backOffX       = new byte[backCapacity];
        backOffY       = new byte[backCapacity];
        backFrame       = new short[backCapacity];
        backWidth      = new short[backCapacity];
        backHeight     = new short[backCapacity];
        backImageIndex = new byte[backCapacity];
        backCount    = 0;
        overlayCount = 0;
        frontCount = 0;
    }

    public static final void update() {
        // The previous second moves into lastSecond first, so the currentSecond != lastSecond test below is
        // true only on frames where frameCount / 50 changes; going from frame 99 to 100, for
        // example, moves currentSecond from 1 to 2.
        lastSecond = currentSecond;
        currentSecond = RalmeTroMidlet.frameCount / 50;
        // Keys are refreshed before any handler below runs in this frame.
        GameCanvas2.updateKeys();

        // An exitRequested of 1 stops all menu and game handling for the frame; only checkPauseToggle at
        // the end still runs.
        if (GameCanvas2.exitRequested != 1) {
            // Menu input is handled while paused or when playerDead is set, separately from the
            // dispatch below, so with playerDead set and no pause both blocks run.
            if (GameCanvas2.gamePaused || GameWorld.playerDead) {
                updatePauseMenu();
            }
        }
        if (GameCanvas2.exitRequested != 1) {
            // The branches below exclude each other and go in priority order: intro, game over,
            // running script, textBoxOpen, and a full game frame only when none of these holds.
            if (!GameCanvas2.gamePaused) {
                if (GameWorld.showingLevelIntro) {
                    updateLevelIntro();
                } else if (GameWorld.gameOver) {
                    updateGameOver();
                } else if (GameWorld.scriptRunning) {
                    runOpcode();
                    // While the script is running, updateGame runs only if one of these three flags is
                    // set, but tickGame runs on every such frame.
                    if (GameWorld.walkingToTarget || GameWorld.scriptActionPending || GameWorld.firing[0]) {
                        updateGame();
                    }
                    if (GameWorld.textBoxOpen) {
                        updateTextBox();
                    }
                    tickGame();
                } else if (GameWorld.textBoxOpen) {
                    updateTextBox();
                } else {
                    // Runs once per 50-frame tick, and only while health is at most 256.
                    if (currentSecond != lastSecond && GameWorld.health <= 256) {
                        SoundPlayer.playClip(8, false);
                        SoundPlayer.stopAll();
                    }
                    // Example: cycleCounters[0] at 2 becomes 3 and wraps to 0, giving 0, 1, 2, 0,
                    // and so on; index 1 goes from 0 to -1 and is reset to 2, giving 2, 1, 0, 2,
                    // and so on.
                    GameWorld.cycleCounters[0] = (byte) (GameWorld.cycleCounters[0] + 1);
                    if (GameWorld.cycleCounters[0] == 3) {
                        GameWorld.cycleCounters[0] = 0;
                    }
                    --cycleCounters[1];
                    if (GameWorld.cycleCounters[1] == -1) {
                        GameWorld.cycleCounters[1] = 2;
                    }
                    // The normal game frame always runs these steps once, in this fixed order.
                    updateGame();
                    collectItems();
                    updateShots();
                    cycleInventorySlot();
                    updateEnemies();
                    updateMissiles();
                    tickGame();
                    openActionTiles();
                    checkLevelComplete();
                    // Requires signTextShown and signText to be non-null and longer than
                    // currentRoom; otherwise this throws.
                    if (GameWorld.playerIndex == 1) {
                        signTextShown[GameWorld.currentRoom] = signText[GameWorld.currentRoom];
                    }
                }
            }
        }
        // Runs every frame, even when exitRequested is 1 or the game is paused.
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
        } else if ((anchorFlag & alignHCenter) == alignHCenter) {
            textX = xPos - (totalWidth >> 1);
        }

        int textY = yPos;
        if ((anchorFlag & alignVCenter) == alignVCenter) {
            // Vertical centring raises the text by 1024, which is 4 pixels in 8.8.
            textY = yPos - 1024;
        }

        // Every glyph comes from ImageCache.images[0] as a 6 by 8 cell with no offsets; drawY and
        // these fields stay fixed for the whole string, and only spriteId and drawX change per
        // character.
        curImageIndex = 0;

        drawY = textY;
        cellWidth  = 6;
        cellHeight   = 8;
        cellOffX = 0;
        cellOffY = 0;
        for (int i = 0; i < charCount; i++) {
            // The frame is the character code minus 0x20, which stays below 64, so text never sets
            // the flip bit.
            spriteId    = str.charAt(i) - 0x20;
            drawX = textX;
            // Spaces are skipped
            if (spriteId != 0) {
                queueCell(0);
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

    // Queues one glyph/sprite into the draw queue selected by layer,
    // unless it lies fully off screen or the queue is full.
    public static final void queueCell(final int layer) {
        // Culling uses the cell's top-left corner in whole pixels: for example, drawX 0x1400 (20
        // px) with cellOffX 4 gives screenX 16.
        final int screenX = ((drawX - (cellOffX << 8)) >> 8);
        final int screenY = ((drawY - (cellOffY << 8)) >> 8);

        // A cell is kept only when screenX is at least -cellWidth and below GameCanvas2.screenWidth, and
        // screenY is at least -cellHeight and below GameCanvas2.screenHeight; GameCanvas2.screenHeight is also the bottom
        // of render's menu-bar clip.
        if ((screenX + cellWidth < 0) || (screenX >= GameCanvas2.screenWidth)) {
            return;
        }
        if ((screenY + cellHeight < 0) || (screenY >= GameCanvas2.screenHeight)) {
            return;
        }

        // If the chosen queue is full, or layer is not 0, 1 or 2, the cell is dropped with no error
        // and no return value.
        if ((layer == 0) && (frontCount < frontCapacity)) {
            frontFrame[frontCount] = (short) spriteId;
            frontImageIndex[frontCount] = curImageIndex;
            // Positions are stored in whole pixels without the offsets, and render subtracts the
            // stored offsets later; the short casts assume the pixel values fit in -32768 to
            // 32767.
            frontX[frontCount] = (short) (drawX >> 8);
            frontY[frontCount] = (short) (drawY >> 8);
            frontWidth[frontCount] = (short) cellWidth;
            frontHeight[frontCount] = (short) cellHeight;
            frontOffX[frontCount] = (byte) cellOffX;
            frontOffY[frontCount] = (byte) cellOffY;
            frontCount++;
        } else if ((layer == 1) && (overlayCount < overlayCapacity)) {
            overlayFrame[overlayCount] = (short) spriteId;
            overlayImageIndex[overlayCount] = curImageIndex;
            overlayX[overlayCount] = (short) (drawX >> 8);
            overlayY[overlayCount] = (short) (drawY >> 8);
            // Only the overlay queue keeps a depth, taken from the integer part of curDepth.
            overlayDepth[overlayCount] = (short) (curDepth >> 8);
            overlayWidth[overlayCount] = (short) cellWidth;
            overlayHeight[overlayCount] = (short) cellHeight;
            overlayOffX[overlayCount] = (byte) cellOffX;
            overlayOffY[overlayCount] = (byte) cellOffY;
            overlayCount++;
        } else if ((layer == 2) && (backCount < backCapacity)) {
            backFrame[backCount] = (short) spriteId;
            backImageIndex[backCount] = curImageIndex;
            backX[backCount] = (short) (drawX >> 8);
            backY[backCount] = (short) (drawY >> 8);
            backWidth[backCount] = (short) cellWidth;
            backHeight[backCount] = (short) cellHeight;
            backOffX[backCount] = (byte) cellOffX;
            backOffY[backCount] = (byte) cellOffY;
            backCount++;
        }
    }

    /**
     * Draws the queues back to front in a fixed order: back queue, the optional menu cursor bar,
     * overlays sorted by depth, and the front queue on top. Each cell sets its own clip before
     * drawing, and the clip is left at the last cell's rectangle on return. Every queue is cleared
     * at the end, so sprites have to be queued again each frame, and each referenced
     * ImageCache.images entry must be non-null.
     */
    public static final void render(final Graphics graphics) {
        // DirectGraphics is used only for cells with the flip bit set; unflipped cells go through
        // the plain Graphics.drawImage.
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int i = 0; i < backCount; ++i) {
            final short itemX = backX[i];
            final short itemY = backY[i];
            int originOffset = 0;
            final short cellW = backWidth[i];
            final short cellH = backHeight[i];
            final byte offX = backOffX[i];
            final byte offY = backOffY[i];
            // -8193 is ~0x2000, so this clears the DirectGraphics.FLIP_HORIZONTAL bit (8192) and
            // leaves the frame number; the next line keeps the flip bit separately.
            final int frameIndex = backFrame[i] & -8193;
            final int flip = backFrame[i] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = ImageCache.images[backImageIndex[i]];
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
        if (GameCanvas2.menuActive && (GameCanvas2.menuMode == 0 || GameCanvas2.menuMode == 1)) {
            // Resets the clip from the last back cell to the whole play area before filling.
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            final int barBase = (GameCanvas2.menuMode == 0) ? 0x2D00 : 0x3C00;
            // The multiply binds before the shift, so each cursor step moves the bar 10 pixels.
            // Example: menuMode 0 and menuSelection 2 give 11520 + 5120 - 1280 = 15360, which is 60
            // pixels, so the 10-pixel bar is filled from y 59.
            final int yBar = (barBase + (GameCanvas2.menuSelection * 10 << 8)) - 1280;
            // Only the red channel varies, taken from GameCanvas2.fadeLevel, which must be 0 to 255 or
            // setColor throws IllegalArgumentException.
            graphics.setColor(GameCanvas2.fadeLevel, 0, 0);
            graphics.fillRect(0, (yBar >> 8) - 1, GameCanvas2.screenWidth, 10);
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }

        // Sorting happens at draw time, so overlays can be queued in any order; lower depths are
        // drawn first and end up underneath.
        sortOverlays();

        // Cells are cut and clipped exactly as in the back loop, in sorted order.
        for (int i = 0; i < overlayCount; ++i) {
            final short itemX = overlayX[i];
            final short itemY = overlayY[i];
            final short cellW = overlayWidth[i];
            final short cellH = overlayHeight[i];
            final byte offX = overlayOffX[i];
            final byte offY = overlayOffY[i];
            final int frameIndex = overlayFrame[i] & -8193;
            final int flip = overlayFrame[i] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = ImageCache.images[overlayImageIndex[i]];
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

        // The front queue, which drawText fills, is drawn last and so covers everything drawn
        // before it.
        for (int i = 0; i < frontCount; ++i) {
            final short itemX = frontX[i];
            final short itemY = frontY[i];
            final short cellW = frontWidth[i];
            final short cellH = frontHeight[i];
            final byte offX = frontOffX[i];
            final byte offY = frontOffY[i];
            final int frameIndex = frontFrame[i] & -8193;
            final int flip = frontFrame[i] & DirectGraphics.FLIP_HORIZONTAL;
            final Image sourceImage = ImageCache.images[frontImageIndex[i]];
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
        // queueCell calls overwrite them.
        frontCount = overlayCount = backCount = 0;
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
                    // set; set all of them again before the next queueCell.
                    spriteId = overlayFrame[i + 1];
                    drawX = overlayX[i + 1];
                    drawY = overlayY[i + 1];
                    curDepth = overlayDepth[i + 1];
                    cellWidth = overlayWidth[i + 1];
                    cellHeight = overlayHeight[i + 1];
                    cellOffX = overlayOffX[i + 1];
                    cellOffY = overlayOffY[i + 1];
                    curImageIndex = overlayImageIndex[i + 1];
                    overlayFrame[i + 1] = overlayFrame[i + 0];
                    overlayX[i + 1] = overlayX[i + 0];
                    overlayY[i + 1] = overlayY[i + 0];
                    overlayDepth[i + 1] = overlayDepth[i + 0];
                    overlayWidth[i + 1] = overlayWidth[i + 0];
                    overlayHeight[i + 1] = overlayHeight[i + 0];
                    overlayOffX[i + 1] = overlayOffX[i + 0];
                    overlayOffY[i + 1] = overlayOffY[i + 0];
                    overlayImageIndex[i + 1] = overlayImageIndex[i + 0];
                    overlayFrame[i + 0] = (short) spriteId;
                    overlayX[i + 0] = (short) drawX;
                    overlayY[i + 0] = (short) drawY;
                    overlayDepth[i + 0] = (short) curDepth;
                    overlayWidth[i + 0] = (short) cellWidth;
                    overlayHeight[i + 0] = (short) cellHeight;
                    overlayOffX[i + 0] = (byte) cellOffX;
                    overlayOffY[i + 0] = (byte) cellOffY;
                    overlayImageIndex[i + 0] = curImageIndex;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /*
     * Holds the shared static state of a level: the tile map, per-room object and item tables, the two
     * characters, the inventory, boss counters and the pause and game-over menus. startLevel resets
     * all of this and fills it through a fixed chain of loaders, stepping the loading bar once per
     * loader, then places the characters and starts the level intro. resetRoom reloads only the current
     * room, after a death or a game-over retry. The update/draw pairs read GameCanvas2.keyHit and the
     * menu cursors each frame and report back through flags such as actionLatch and
     * GameCanvas2.exitRequested. Positions and text coordinates are pixels shifted left by 8 bits.
     */
   /**
    * Reloads the current room and puts both characters back. With bossStart they go to fixed tiles
    * (6,7) and (7,7) facing 3; otherwise room 0 of levels 4 to 6 uses fixed tiles (7,14) and
    * (8,14) facing 4; any other case uses the saved start tile and facing. isLoadingImage stays true
    * for the whole reload, so code that checks it can tell a reload from normal play. Entering
    * room 11 of level 6 before the boss is defeated also arms the boss fight.
    */
   public static final void resetRoom(boolean bossStart) {
      playerDead = false;
      isLoadingImage = true;
      // The scene is reset before loadRoom and refreshed only after the room data and the cleared
      // object selections are in place.
      ImageCache.releaseImages();
      roomChangePending = false;
      loadRoom(roomMapIndex[currentRoom], (short) currentRoom, false);
      if (stage == 6 && currentRoom == 11) {
         inBossRoom = true;
      } else {
         inBossRoom = false;
      }
      usedAction = -1;
      nextRoomEntry = -1;
      nextRoom = -1;
      ImageCache.loadImages(true);
      GameCanvas2.gamePaused = false;
      if (!bossStart && (stage == 6 || stage == 5 || stage == 4) && currentRoom == 0) {
         playerCol[0] = 7;
         playerCol[1] = 8;
         playerRow[0] = 14;
         playerRow[1] = 14;
         playerDirection[0] = 4;
         playerDirection[1] = 4;
      } else if (bossStart) {
         playerCol[0] = 6;
         playerCol[1] = 7;
         playerRow[0] = 7;
         playerRow[1] = 7;
         playerDirection[0] = 3;
         playerDirection[1] = 3;
      } else {
         playerCol[0] = entryCol[0];
         playerCol[1] = entryCol[1];
         playerRow[0] = entryRow[0];
         playerRow[1] = entryRow[1];
         playerDirection[0] = entryDirection[0];
         playerDirection[1] = entryDirection[1];
      }
      // Tile centre in 8-bit fixed point
      playerX[0] = playerCol[0] * tileWidth + tileWidth / 2 << 8;
      playerY[0] = playerRow[0] * tileHeight + tileHeight / 2 << 8;
      playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
      playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
      // Before the boss is defeated, character 1 is moved to tile (5,2) after the normal
      // placement has run, so this overrides any of the three cases above.
      if (inBossRoom && !bossDefeated) {
         playerCol[1] = 5;
         playerRow[1] = 2;
         playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
         playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
      }
      stepping = false;
      byte[] anim = animTimer;
      animTimer[1] = 0;
      anim[0] = 0;
      // All bossScriptStarted flags are cleared, units 1 and 2 of the room get mode 5, and the boss
      // counters start from zero.
      if (inBossRoom && !bossDefeated) {
         boolean[] started0 = bossScriptStarted;
         boolean[] started1 = bossScriptStarted;
         boolean[] started2 = bossScriptStarted;
         bossScriptStarted[3] = false;
         started2[2] = false;
         started1[1] = false;
         started0[0] = false;
         entityMode[currentRoom][1] = 5;
         entityMode[currentRoom][2] = 5;
         bossEnabled = true;
         bossUnitsLeft = 0;
         bossWaveCount = 0;
         bossState = 0;
      }
      isLoadingImage = false;
   }

   /**
    * Handles pause-menu input for one frame. Completion and death screens take priority and return
    * early. Page 0 has cursor rows 0 to 2 (resume, sound, page 1); page 1 has rows 0 and 1 (back,
    * quit). Up is tested before down, so when both are pressed only up moves the cursor.
    */
   public static final void updatePauseMenu() {
      if (gameCompleted) {
         // Keys 4 and 5 both confirm throughout this class.
         if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
            GameCanvas2.exitRequested = 1;
            GameCanvas2.menuMode = 3;
            Display.getDisplay(RalmeTroMidlet.instance).setCurrent(RalmeTroMidlet.menuScreen);
         }
         // Cleared on every frame the completion screen shows, whether or not a key is pressed.
         escapeTimerRunning = false;
         return;
      }
      if (playerDead) {
         if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
            resetRoom(false);
            actionLatch = true;
         }
         return;
      }
      if (GameCanvas2.pauseMenuPage == 0) {
         if (GameCanvas2.keyHit[0] && GameCanvas2.pauseMenuCursor[0] != 0) {
            GameCanvas2.pauseMenuCursor[0]--;
         } else if (GameCanvas2.keyHit[1] && GameCanvas2.pauseMenuCursor[0] != 2) {
            GameCanvas2.pauseMenuCursor[0]++;
         }
         if (GameCanvas2.pauseMenuCursor[0] != 1 && (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5])) {
            if (GameCanvas2.pauseMenuCursor[0] == 0) {
               GameCanvas2.gamePaused = false;
               actionLatch = true;
               // Records when play resumed.
               resumeTime = System.currentTimeMillis();
               return;
            }
            if (GameCanvas2.pauseMenuCursor[0] == 2) {
               GameCanvas2.pauseMenuPage = 1;
               GameCanvas2.pauseMenuCursor[1] = 0;
               return;
            }
         } else if (GameCanvas2.pauseMenuCursor[0] == 1 && (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5])) {
            // Toggle sound on/off
            GameCanvas2.soundOn++;
            // Increment then mask flips between 0 and 1; sound stops only on the switch to 0.
            GameCanvas2.soundOn &= 1;
            if (GameCanvas2.soundOn == 0) {
               SoundPlayer.stopAll();
               return;
            }
         }
      } else {
         if (GameCanvas2.keyHit[0] && GameCanvas2.pauseMenuCursor[1] != 0) {
            GameCanvas2.pauseMenuCursor[1]--;
         } else if (GameCanvas2.keyHit[1] && GameCanvas2.pauseMenuCursor[1] != 1) {
            GameCanvas2.pauseMenuCursor[1]++;
         }
         if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
            if (GameCanvas2.pauseMenuCursor[1] == 0) {
               GameCanvas2.pauseMenuPage = 0;
               GameCanvas2.pauseMenuCursor[0] = 0;
               return;
            }
            // Quitting from page 1 requests exit and stops sound.
            GameCanvas2.exitRequested = 1;
            SoundPlayer.stopAll();
         }
      }
   }

   /**
    * Draws the panel that matches updatePauseMenu's current branch. In every drawBox call here the
    * height subtracted from screenHeight is 12 times the second argument (36, 48, 60), so the
    * third argument centres the panel vertically. Selected rows are wrapped with '^' before and
    * '_' after the text.
    */
   public static final void drawPauseMenu() {
      if (gameCompleted) {
         drawBox(6, 3, GameCanvas2.screenHeight - 36 >> 1, (byte) 0);
         drawText(GameCanvas2.screenWidth >> 1 << 8, GameCanvas2.screenHeight >> 1 << 8, alignHCenter | alignVCenter, GameCanvas2.uiText(24));
         return;
      }
      if (playerDead) {
         drawBox(8, 4, GameCanvas2.screenHeight - 48 >> 1, (byte) 0);
         // Actions not starting active in this room are deactivated
         for (int index = 0; index < actionCount[currentRoom]; index++) {
            if (!actionStartsActive[currentRoom][index]) {
               actionActive[currentRoom][index] = false;
            }
         }
         roomSolved[currentRoom] = false;
         // Four text lines, texts 20 to 23, spaced 10 pixels apart starting 20 above centre.
         for (int index = 0; index < 4; index++) {
            drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 20 + index * 10 << 8, alignHCenter, GameCanvas2.uiText(20 + index));
         }
         return;
      }
      drawBox(8, 5, GameCanvas2.screenHeight - 60 >> 1, (byte) 0);
      if (GameCanvas2.pauseMenuPage == 0) {
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 26 << 8, alignHCenter, GameCanvas2.uiText(16));
      } else {
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 26 << 8, alignHCenter, GameCanvas2.uiText(15));
      }
      if (GameCanvas2.pauseMenuPage == 0) {
         GameCanvas2.textBuffer.setLength(0);
         GameCanvas2.textBuffer.append(GameCanvas2.pauseMenuCursor[0] == 0 ? '^' : ' ').append(GameCanvas2.uiText(17)).append(GameCanvas2.pauseMenuCursor[0] == 0 ? '_' : ' ');
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 6 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
         GameCanvas2.textBuffer.setLength(0);
         // The sound row appends text 7 or text 8, depending on soundOn being 0 or 1.
         GameCanvas2.textBuffer.append(GameCanvas2.pauseMenuCursor[0] == 1 ? '^' : ' ').append(GameCanvas2.uiText(3)).append(GameCanvas2.uiText(7 + GameCanvas2.soundOn))
                 .append(GameCanvas2.pauseMenuCursor[0] == 1 ? '_' : ' ');
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 4 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
         GameCanvas2.textBuffer.setLength(0);
         GameCanvas2.textBuffer.append(GameCanvas2.pauseMenuCursor[0] == 2 ? '^' : ' ').append(GameCanvas2.uiText(15)).append(GameCanvas2.pauseMenuCursor[0] == 2 ? '_' : ' ');
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 14 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
         return;
      }
      GameCanvas2.textBuffer.setLength(0);
      GameCanvas2.textBuffer.append(GameCanvas2.pauseMenuCursor[1] == 0 ? '^' : ' ').append(GameCanvas2.uiText(18)).append(GameCanvas2.pauseMenuCursor[1] == 0 ? '_' : ' ');
      drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 6 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
      GameCanvas2.textBuffer.setLength(0);
      GameCanvas2.textBuffer.append(GameCanvas2.pauseMenuCursor[1] == 1 ? '^' : ' ').append(GameCanvas2.uiText(19)).append(GameCanvas2.pauseMenuCursor[1] == 1 ? '_' : ' ');
      drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 4 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
   }

   /**
    * levelIntroTimer is set to 40 by startLevel and reduced by the frame time; the intro ends when
    * it reaches zero or on a confirm key.
    */
   public static final void updateLevelIntro() {
      levelIntroTimer -= GameCanvas2.tickStep;
      if (levelIntroTimer <= 0 || GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
         levelIntroTimer = 0;
         showingLevelIntro = false;
      }
   }

   /**
    * Shows text 12 followed by the 1-based level number, then the two intro lines; introLines
    * must hold at least two entries.
    */
   public static final void drawLevelIntro() {
      drawBox(8, 4, GameCanvas2.screenHeight - 48 >> 1, (byte) 0);
      GameCanvas2.textBuffer.setLength(0);
      GameCanvas2.textBuffer.append(GameCanvas2.uiText(12)).append(stage + 1);
      drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 20 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
      drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 0 << 8, alignHCenter, introLines[0]);
      drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 10 << 8, alignHCenter, introLines[1]);
   }

   /**
    * gameOverTimer grows by tickStep*128 per frame and is clamped at 2048; with a tickStep of 1
    * that takes 16 frames. Choices can be changed only once the slide has finished, and the choice
    * is reset to 0 when it does.
    */
   public static final void updateGameOver() {
      if (panelSliding) {
         gameOverTimer += GameCanvas2.tickStep * 128;
         if (gameOverTimer >= 2048) {
            gameOverTimer = 2048;
            gameOverChoice = 0;
            panelSliding = false;
         }
      }
      if (!panelSliding && gameOverTimer == 2048) {
         if (GameCanvas2.keyHit[0] && gameOverChoice == 1) {
            gameOverChoice--;
         } else if (GameCanvas2.keyHit[1] && gameOverChoice == 0) {
            gameOverChoice++;
         }
         if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
            if (gameOverChoice == 0) {
               // On level 6 after the boss was defeated, the retry restarts in room 11 with the
               // timer running from 6000 and boss placement.
               boolean bossStart = false;
               if (stage == 6 && bossDefeated) {
                  currentRoom = 11;
                  escapeTimerRunning = true;
                  escapeTicks = 6000;
                  bossStart = true;
               }
               resetRoom(bossStart);
               gameOver = false;
               // A retry gives half of startLevel's values: health 384 instead of 768 and charges
               // 15 instead of 30.
               GameWorld.health = 384;
               projectileCharges[1] = 15;
               projectileCharges[0] = 15;
               actionLatch = true;
               return;
            }
            // Choice 1 requests exit.
            GameCanvas2.exitRequested = 1;
         }
      }
   }

   /**
    * Draws nothing while the panel is still sliding, matching the point where updateGameOver
    * starts accepting input.
    */
   public static final void drawGameOver() {
      if (!panelSliding && gameOverTimer == 2048) {
         drawBox(8, 4, GameCanvas2.screenHeight - 48 >> 1, (byte) 0);
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) - 20 << 8, alignHCenter, GameCanvas2.uiText(13));
         GameCanvas2.textBuffer.setLength(0);
         GameCanvas2.textBuffer.append(gameOverChoice == 0 ? '^' : ' ').append(GameCanvas2.uiText(14)).append(gameOverChoice == 0 ? '_' : ' ');
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 0 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
         GameCanvas2.textBuffer.setLength(0);
         GameCanvas2.textBuffer.append(gameOverChoice == 1 ? '^' : ' ').append(GameCanvas2.uiText(15)).append(gameOverChoice == 1 ? '_' : ' ');
         drawText(GameCanvas2.screenWidth >> 1 << 8, (GameCanvas2.screenHeight >> 1) + 10 << 8, alignHCenter, GameCanvas2.textBuffer.toString());
      }
   }

   // Swaps the two low bytes
   public static final int swapBytes16(int value) {
      return (value & 0xff00) >> 8 | (value & 0xff) << 8;
   }

   // Reverses the byte order of a 32-bit value
   public static final int swapBytes32(int value) {
      return swapBytes16(value >> 16 & 0xffff) | swapBytes16(value & 0xffff) << 16;
   }

   /**
    * Resets all level state and loads the level named by stage into currentRoom. Exactly
    * ten levelCanvas.tick calls match loadingSteps = 10, so adding or removing a step means
    * changing both. The level data is read by openLevelResource, readLevelHeader and readRoomRecords
    * in that order, and levelStream is closed only after loadRoom has run.
    */
   public static final void startLevel(byte level) {
      isLoadingImage = true;
      loading = true;
      loadingSteps = 10;
      loadingStepsDone = 0;
      // The old image reference is dropped and gc runs before the new image is created, so both
      // are not held at once. If loading fails, the slot stays null.
      ImageCache.images[4] = null;
      System.gc();
      try {
         ImageCache.images[4] = Image.createImage("/LT.png");
      } catch (IOException ignored) {}
      levelCanvas.tick();
      playerIndex = 0;
      GameWorld.health = 768;
      // All five aliases point to the same array, so every inventory slot is zeroed.
      byte[] slot0 = inventory;
      byte[] slot1 = inventory;
      byte[] slot2 = inventory;
      byte[] slot3 = inventory;
      inventory[4] = 0;
      slot3[3] = 0;
      slot2[2] = 0;
      slot1[1] = 0;
      slot0[0] = 0;
      gameOverChoice = 0;
      gameOver = false;
      roomTimerRunning = false;
      escapeTimerRunning = false;
      escapeTicks = 0;
      scriptRunning = false;
      bossDefeated = false;
      nextLevelPending = false;
      actionLatch = false;
      bossUnitsLeft = 0;
      bossWaveCount = 0;
      bossState = 0;
      bossHits = 0;
      gameCompleted = false;
      levelCanvas.tick();
      pathPointCount = 0;
      pathCount = 0;
      pathRecordCount = 0;
      pathLength = null;
      pathStart = null;
      pathPointCol = null;
      pathPointRow = null;
      GameCanvas2.gamePaused = false;
      boolean[] started0 = bossScriptStarted;
      boolean[] started1 = bossScriptStarted;
      boolean[] started2 = bossScriptStarted;
      bossScriptStarted[3] = false;
      started2[2] = false;
      started1[1] = false;
      started0[0] = false;
      byte[] facing = playerDirection;
      playerDirection[1] = 0;
      facing[0] = 0;
      moveDx[1] = moveDx[0] = 0;
      moveDy[1] = moveDy[0] = 0;
      // Both characters start a level with charges 30.
      projectileCharges[1] = 30;
      projectileCharges[0] = 30;
      byteOffset = 0;
      openLevelResource();
      levelCanvas.tick();
      readLevelHeader();
      levelCanvas.tick();
      readRoomRecords();
      levelCanvas.tick();
      loadRoom(roomMapIndex[currentRoom], (short) currentRoom, false);
      if (stage == 6 && currentRoom == 11) {
         inBossRoom = true;
      } else {
         inBossRoom = false;
      }
      usedAction = -1;
      nextRoomEntry = -1;
      nextRoom = -1;
      levelCanvas.tick();
      try {
         levelStream.close();
         levelStream = null;
         System.gc();
      } catch (IOException ignored) {}
      levelCanvas.tick();
      // Each level owns three entries of levelScripts, and the first one is run at load. Example:
      // level 0 reads index 0, which is 0, so loadScript(0) runs; level 1 reads index 3, which
      // is -1, so nothing runs. Only levels 0 to 5 are checked.
      if (stage <= 5 && levelScripts[stage * 3 + 0] != -1) {
         loadScript(levelScripts[stage * 3 + 0]);
      }
      levelCanvas.tick();
      ImageCache.loadImages(true);
      levelCanvas.tick();
      // Characters are placed after the room refresh, using the same fixed-point tile centre as
      // resetRoom.
      playerX[0] = playerCol[0] * tileWidth + tileWidth / 2 << 8;
      playerY[0] = playerRow[0] * tileHeight + tileHeight / 2 << 8;
      playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
      playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
      showingLevelIntro = true;
      levelIntroTimer = 40;
      inventorySlot = 0;
      inventoryTimer = 0;
      textBoxOpen = false;
      textFirstLine = 0;
      textIndex = 0;
      levelCanvas.tick();
      // Level 6 starts with slot 4 filled and inventorySlot set to 4.
      if (stage == 6) {
         inventory[4] = 1;
         inventorySlot = 4;
      }
      // Both flags are cleared only after all loading is done, then the sound starts.
      isLoadingImage = false;
      loading = false;
      SoundPlayer.playClip(12, false);
   }

    /*
     * Holds the world state in static fields and builds one room at a time from the R.bin resource.
     * loadRoom resets per-room flags and picks enemy images. It then reads the chosen record into
     * tileMap and derives collisionMap, first from tile shapes and then from hazards, obstacles, scenery,
     * gates, blocks and crates. Finally it sizes the per-room entity arrays and places the players.
     * centerCamera then clamps the camera to the active player and submits every map tile through
     * queueCell. Positions are kept in 8.8 fixed point (pixels times 256), and loadRoom must run first
     * because it allocates tileMap and sets the map and tile sizes centerCamera uses.
     */
   /**
    * Rebuilds the world for a room: mapIndex selects the record in R.bin and room indexes
    * every per-room table. With placeCharacters both players move to the current spawn cell; without
    * it their cells stay as they were, though the history buffers are still reseeded from them.
    */
   public static final void loadRoom(short mapIndex, short room, boolean placeCharacters) {
      roomChangePending = false;
      firing[1] = firing[0] = false;
      isTeleporting = false;
      stepFinished = false;
      separatedByPortal = false;
      textFirstLine = 0;
      textIndex = 0;
      blinkCounter = 0;
      pushedCrate = -1;
      projectileActive[1] = projectileActive[0] = false;
      stepCount = 0;
      trailHead = 0;
      portalOriginCol = portalOriginRow = pushDirection = -1;
      // A nonzero roomTimeLimit for the room both turns roomTimerRunning on and becomes the starting
      // countdownTicks.
      if (roomTimeLimit[room] != 0) {
         roomTimerRunning = true;
      } else {
         roomTimerRunning = false;
      }

      countdownTicks = roomTimeLimit[room];
      // Both enemy image slots are cleared and System.gc() is requested before new images are
      // created; a slot whose image fails to load stays null because the IOException is swallowed.
      ImageCache.images[7] = null;
      ImageCache.images[5] = null;
      System.gc();
      if (entityCounts[room] > 0) {
         try {
            // Only the kind of the room's first entity picks the images. Any kind other than 0 or
            // 1 loads E3 and E1 and enables the boss, unless bossDefeated is already set, in which
            // case both slots stay null.
            switch (entityKind[room][0]) {
               case 0:
                  ImageCache.images[7] = Image.createImage("/E1.png");
                  break;
               case 1:
                  ImageCache.images[7] = Image.createImage("/E2.png");
                  break;
               default:
                  if (!bossDefeated) {
                     ImageCache.images[5] = Image.createImage("/E3.png");
                     ImageCache.images[7] = Image.createImage("/E1.png");
                     bossEnabled = true;
                     bossUnitsLeft = bossWaveCount = 0;
                  }
            }
         } catch (IOException ignored) {
         }
      }

      hasCrateGrid = false;
      // When the room has crates, a nonzero first picture and a nonzero first crate colour, the crates
      // form a grid three wide, and PP.png replaces whatever image 7 was loaded above. Integer
      // division drops a partial row: 7 crates give 2 rows.
      if (crateCount[room] != 0 && cratePicture[room][0] != 0 && crateColor[room][0] != 0) {
         gridCols = 3;
         gridRows = (byte) (crateCount[room] / gridCols);

         try {
            ImageCache.images[7] = Image.createImage("/PP.png");
         } catch (IOException ignored) {
         }

         hasCrateGrid = true;
      }

      try {
         GameCanvas2.textBuffer.setLength(0);
         GameCanvas2.textBuffer.append("/").append("R.bin");
         // The absolute path is resolved through the Thread class, so the lookup does not depend
         // on this class's package.
         resourceInput = Class.forName("java.lang.Thread").getResourceAsStream(GameCanvas2.textBuffer.toString());
         mapStream = new DataInputStream(resourceInput);

         int record = 0;

         try {
            // skip the records that come before the requested one
            while (record != mapIndex) {
               // Each record is a width byte, a height byte, two cell-size bytes and width*height
               // tile bytes, so after reading the first two the loop skips their product plus 2.
               // Example: bytes 10 and 8 skip 82 bytes to reach the next record.
               int recordSize = mapStream.readByte();
               recordSize *= mapStream.readByte();
               recordSize += 2;
               mapStream.skipBytes(recordSize);
               ++record;
            }

            // Widths and heights are doubled to count collision cells, and cell sizes are halved
            // to match. Stored 10 by 8 tiles of 16 by 16 pixels give a 20 by 16 cell map of 8 by 8
            // pixel cells.
            int width = mapStream.readByte() << 1;
            int height = mapStream.readByte() << 1;
            int cellW = mapStream.readByte() >> 1;
            int cellH = mapStream.readByte();
            cellH >>= 1;
            int cellCount = width * height;
            tileMap = new byte[cellCount / 4];
            collisionMap = new byte[cellCount];

            int tile = 0;
            mapWidth = width;
            mapHeight = height;
            tileWidth = cellW;
            tileHeight = cellH;

            // Reads width*height/4 codes, which equals the stored tile count, one per tile.
            for (; tile < cellCount / 4; ++tile) {
               // remap the stored tile codes to the ones used by the renderer
               byte code;
               // Example of the remap: 25 becomes 12, 26 becomes 17 and 29 becomes 23; any other
               // code of 27 or more moves down by one, so 28 becomes 27 and 30 becomes 29.
               if ((code = mapStream.readByte()) == 25) {
                  code = 12;
               }

               if (code == 26) {
                  code = 17;
               }

               if (code == 29) {
                  code = 23;
               } else if (code >= 27) {
                  --code;
               }

               tileMap[tile] = code;
               // The indices run tile*4 to tile*4+3, so across the whole loop every collision cell
               // is cleared before any shape is marked.
               collisionMap[tile * 4 + 2] = collisionMap[tile * 4 + 3] = collisionMap[tile * 4 + 1] = collisionMap[tile * 4 + 0] = 0;
            }
         } catch (IOException ignored) {
         }
      } catch (ClassNotFoundException ignored) {
      }

      try {
         // The stream is closed and dropped once the record has been read; nothing below reads
         // from it again.
         mapStream.close();
         mapStream = null;
         System.gc();
      } catch (IOException ignored) {
      }

      int i;
      int col;
      int row;

      // each tile covers 2x2 collision cells; mark the blocked ones by tile shape
      for (int y = 0; y < mapHeight; ++y) {
         // Every collision cell looks up its own tile, so each tile's 2x2 block is written four
         // times with the same result. Row offset 0 is top and 1 bottom; column offset 0 is left
         // and 1 right. Example: with mapWidth 20, tile row 1 column 3 has its bottom-left cell at
         // (2 + 1) * 20 + 6 = 66.
         for (int x = 0; x < mapWidth; ++x) {
            int tileCol = x >> 1;
            int tileRow = y >> 1;
            // The first group and 11/16/18 block the bottom row, 1 and 6 three cells, 2/3/12/19
            // the left column, 7/8/14/17 the right column, 4 and 9 one bottom cell and 21 all
            // four; other codes leave the block open.
            switch (tileMap[tileRow * (mapWidth >> 1) + tileCol]) {
               case 0:
               case 5:
               case 10:
               case 13:
               case 15:
               case 22:
               case 23:
               case 24:
               case 28:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 1:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 2:
               case 3:
               case 12:
               case 19:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  break;
               case 4:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  break;
               case 6:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 7:
               case 8:
               case 14:
               case 17:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 9:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 11:
               case 16:
               case 18:
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               case 21:
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 0) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 0] = 0xF;
                  collisionMap[((tileRow << 1) + 1) * mapWidth + (tileCol << 1) + 1] = 0xF;
                  break;
               default:
                  break;
            }
         }
      }

      // Hazards, obstacles and scenery items each block the single cell they stand on; their coordinates
      // are collision cells, not tiles.
      for (i = 0; i < hazardCount[room]; ++i) {
         col = hazardCol[room][i];
         row = hazardRow[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      for (i = 0; i < obstacleCount[room]; ++i) {
         col = obstacleCol[room][i];
         row = obstacleRow[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      for (i = 0; i < sceneryCount[room]; ++i) {
         col = sceneryCol[room][i];
         row = sceneryRow[room][i];
         collisionMap[row * mapWidth + col] = 0xF;
      }

      // The altar cell is blocked only in the room recorded as altarRoom.
      if (altarRoom == room) {
         col = altarCol;
         row = altarRow;
         collisionMap[row * mapWidth + col] = 0xF;
      }

      // gateOpen is reallocated per room. Without the solved flag, crates return to their listed
      // cells, gates close and block their cells, and active type 3 blocks are switched off. With
      // it, crates keep their stored positions and every gate opens and clears its cell.
      gateOpen = new boolean[gateCount[room]];
      if (!roomSolved[room]) {
         for (i = 0; i < crateCount[room]; ++i) {
            col = crateStartCol[room][i];
            row = crateStartRow[room][i];
            // Cell centre in 8.8 fixed point; the shift binds after the addition. Example: column
            // 3 with tileWidth 8 gives (24 + 4) << 8 = 7168.
            crateX[room][i] = col * tileWidth + tileWidth / 2 << 8;
            crateY[room][i] = row * tileHeight + tileHeight / 2 << 8;
         }

         for (i = 0; i < gateCount[room]; ++i) {
            gateOpen[i] = false;
            col = gateCol[room][i];
            row = gateRow[room][i];
            collisionMap[row * mapWidth + col] = 0xF;
         }

         for (i = 0; i < blockCount[room]; ++i) {
            if (blockActive[room][i]) {
               if (blockTypes[room][i] == 3) {
                  blockActive[room][i] = false;
               }
            }
         }
      } else {
         for (i = 0; i < gateCount[room]; ++i) {
            gateOpen[i] = true;
            col = gateCol[room][i];
            row = gateRow[room][i];
            collisionMap[row * mapWidth + col] = 0;
         }
      }

      // Rooms with a time limit activate every type 5 action.
      if (roomTimeLimit[room] != 0) {
         for (i = 0; i < actionCount[room]; ++i) {
            if (actionTypes[room][i] == 5) {
               actionActive[room][i] = true;
            }
         }
      }

      // Block timers and hit flags are new per load, and type 8 blocks are fully reset each time
      // the room is loaded.
      blockTimers = new byte[blockCount[room]];
      blockHit = new boolean[blockCount[room]];

      for (i = 0; i < blockCount[room]; ++i) {
         if (blockTypes[room][i] == 8) {
            blockOpened[room][i] = false;
            blockHit[i] = false;
            blockActive[room][i] = true;
            blockTimers[i] = 0;
         }

         col = blockCol[room][i];
         row = blockRow[room][i];
         // A block stands in the collision map only while active and not opened; otherwise its cell
         // is set to 0, overriding any earlier mark on that cell.
         if (blockActive[room][i] && !blockOpened[room][i]) {
            collisionMap[row * mapWidth + col] = 0xF;
         } else {
            collisionMap[row * mapWidth + col] = 0;
         }
      }

      // Crate cells are always blocked. In a solved room the cell is recovered from the
      // stored position by undoing the centring: 7168 >> 8 = 28, minus 4 is 24, divided by 8 gives
      // column 3.
      for (i = 0; i < crateCount[room]; ++i) {
         if (roomSolved[room]) {
            col = (crateX[room][i] >> 8) - tileWidth / 2;
            col /= tileWidth;
            row = (crateY[room][i] >> 8) - tileHeight / 2;
            row /= tileHeight;
         } else {
            col = crateStartCol[room][i];
            row = crateStartRow[room][i];
         }

         collisionMap[row * mapWidth + col] = 0xF;
      }

      // Missile and shot position and flag arrays hold two slots per launcher or shooter, while launcherStep,
      // shooterStep and timer arrays hold one.
      missilePosX = new int[launcherCount[room] * 2];
      shotX = new int[shooterCount[room] * 2];
      launcherStep = new byte[launcherCount[room]];
      shooterStep = new byte[shooterCount[room]];
      missileActive = new boolean[launcherCount[room] * 2];
      shotActive = new boolean[shooterCount[room] * 2];

      for (i = 0; i < launcherCount[room] * 2; ++i) {
         missileActive[i] = false;
      }

      for (i = 0; i < shooterCount[room] * 2; ++i) {
         shotActive[i] = false;
      }

      launcherTimer = new int[launcherCount[room]];
      shooterTimer = new int[shooterCount[room]];
      crateBreakState = crateBreakProgress = 0;
      // These per-entity arrays are new on every load, so any value not set below starts at zero.
      switchPressed = new boolean[switchCount[room]];
      entityHurtTimer = new byte[entityCounts[room]];
      entityPhase = new byte[entityCounts[room]];
      entityFacing = new byte[entityCounts[room]];
      entityHealth = new short[entityCounts[room]];
      entityPosX = new int[entityCounts[room]];
      entityPosY = new int[entityCounts[room]];
      entityChaseLeg = new byte[entityCounts[room]];
      // Stage 6 room 11 skips the general reset and needs at least three entities there. Entities
      // 1 and 2 get mode 5 and entity 0 health 8192, while every position keeps the zeros of the
      // new arrays.
      if (stage == 6 && room == 11) {
         entityMode[room][2] = entityMode[room][1] = 5;
         entityHealth[0] = 8192;
         entityPhase[0] = 0;
         bossTimer = 0;
      } else {
         for (i = 0; i < entityCounts[room]; ++i) {
            // && binds tighter than ||: an entity resets when it is not required and its mode is
            // neither 3 nor 4, or when it is required and the room's defeated flag is clear. A reset
            // moves it to its cell centre and sets mode 0, except that mode 5 is kept.
            if (!entityRequired[room][i] && entityMode[room][i] != 3 && entityMode[room][i] != 4 || entityRequired[room][i] && !entitiesDefeated[room]) {
               entityPosX[i] = entityStartCol[room][i] * tileWidth + tileWidth / 2 << 8;
               entityPosY[i] = entityStartRow[room][i] * tileHeight + tileHeight / 2 << 8;
               if (entityMode[room][i] != 5) {
                  entityMode[room][i] = 0;
               }

               entityPhase[i] = 0;
               // Health depends on kind in 8.8 fixed point: 512, 1024 and 8192 are 2, 4 and 32.
               if (entityKind[room][i] == 0) {
                  entityHealth[i] = 512;
               } else if (entityKind[room][i] == 1) {
                  entityHealth[i] = 1024;
               } else {
                  entityHealth[i] = 8192;
               }

               entityHurtTimer[i] = 0;
            }
         }
      }

      entityTargetCol = new byte[entityCounts[room]];
      entityTargetRow = new byte[entityCounts[room]];
      entityTrailStep = new int[entityCounts[room]];

      // Bit 64 of the path flags for the entity's path sets entityPathStep to 1, otherwise to
      // 0.
      for (i = 0; i < entityCounts[room]; ++i) {
         if ((pathFlags[entityPath[room][i]] & 64) != 0) {
            entityPathStep[room][i] = 1;
         } else {
            entityPathStep[room][i] = 0;
         }
      }

      // Computed from bossCol and bossRow whether or not placeCharacters is set.
      bossX = bossCol * tileWidth + tileWidth / 2 << 8;
      bossY = bossRow * tileHeight + tileHeight / 2 << 8;
      if (placeCharacters) {
         int spawnCol;
         // The spawn cell comes from the tables for nextRoom and nextRoomEntry. The active
         // player stands one step along its move direction and the other on the spawn cell; +
         // binds before &, so (playerIndex + 1) & 1 names the other player. Example: spawn (5, 7)
         // with moveDx 1 and moveDy 0 puts the active player at (6, 7).
         spawnCol = actionCol[nextRoom][nextRoomEntry];
         int spawnRow = actionRow[nextRoom][nextRoomEntry];
         playerCol[playerIndex] = (byte) (spawnCol + moveDx[playerIndex] * 1);
         playerRow[playerIndex] = (byte) (spawnRow + moveDy[playerIndex] * 1);
         playerCol[playerIndex + 1 & 1] = (byte) (spawnCol + moveDx[playerIndex] * 0);
         playerRow[playerIndex + 1 & 1] = (byte) (spawnRow + moveDy[playerIndex] * 0);
         playerX[0] = playerCol[0] * tileWidth + tileWidth / 2 << 8;
         playerY[0] = playerRow[0] * tileHeight + tileHeight / 2 << 8;
         playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
         playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
         // The other player copies the active player's direction, then cells and directions are
         // saved as the entry values.
         playerDirection[playerIndex + 1 & 1] = playerDirection[playerIndex];
         entryCol[0] = playerCol[0];
         entryCol[1] = playerCol[1];
         entryRow[0] = playerRow[0];
         entryRow[1] = playerRow[1];
         entryDirection[0] = playerDirection[0];
         entryDirection[1] = playerDirection[1];
      }

      // All ten history entries get the active player's cell and the current stepCount, which is 0
      // after the reset above, so none holds a cell from the previously loaded room.
      for (i = 0; i < 10; ++i) {
         trailCol[i] = playerCol[playerIndex];
         trailRow[i] = playerRow[playerIndex];
         trailStep[i] = stepCount;
      }

      // Whenever stage is 6, room 10's first action is set to type 4 with side 1 and
      // deactivated, whichever room was loaded.
      if (stage == 6) {
         actionActive[10][0] = false;
         actionSide[10][0] = 1;
         actionTypes[10][0] = 4;
         actionSide[10][0] = 1;
      }

   }

   /**
    * Centres the camera on the active player, clamped to the map, then submits every tile.
    * GameCanvas2.screenWidth bounds the view horizontally and GameCanvas2.screenHeight vertically; the map spans
    * tileWidth * mapWidth by tileHeight * mapHeight pixels.
    */
   public static final void centerCamera() {
      int left = (playerX[playerIndex] >> 8) - GameCanvas2.screenWidth / 2;
      int right = (playerX[playerIndex] >> 8) + GameCanvas2.screenWidth / 2;
      // Example: a 176-wide screen with the player at x 50 gives left -38, clamped to 0; near the
      // right edge left becomes map width minus screen width, so the view ends at the map edge.
      if (left < 0) {
         left = 0;
      }

      if (right > tileWidth * mapWidth) {
         left = tileWidth * mapWidth - GameCanvas2.screenWidth;
      }

      int top = (playerY[playerIndex] >> 8) - GameCanvas2.screenHeight / 2;
      int bottom = (playerY[playerIndex] >> 8) + GameCanvas2.screenHeight / 2;
      if (top < 0) {
         top = 0;
      }

      if (bottom > tileHeight * mapHeight) {
         top = tileHeight * mapHeight - GameCanvas2.screenHeight;
      }

      // Stored back in 8.8 fixed point to match the position fields.
      cameraX = left << 8;
      cameraY = top << 8;
      // camera shake
      if ((scriptRunning && screenShaking
            || stage == 6 && bossScriptStarted[2] && bossDefeated && currentRoom != 0) && !GameCanvas2.gamePaused && !stepFinished) {
         // The shake adds up to 768 either way, three pixels, after clamping, so the view can move
         // slightly past the map edge; it never applies while GameCanvas2.gamePaused or stepFinished is set.
         cameraX += GameCanvas2.random(-768, 768);
         cameraY += GameCanvas2.random(-768, 768);
      }

      // A drawn tile spans two collision cells each way; image 4 and zeroed depth, cellOffX and
      // cellOffY are the defaults for every tile below.
      cellWidth = tileWidth * 2;
      cellHeight = tileHeight * 2;
      curImageIndex = 4;
      cellOffY = 0;
      cellOffX = 0;
      curDepth = 0;
      drawY = -cameraY;

      for (int tileRow = 0; tileRow < mapHeight >> 1; ++tileRow) {

         // drawX restarts at minus the camera for each row, so a tile's screen position is its map
         // position less the camera offset.
         drawX = -cameraX;

         for (int tileCol = 0; tileCol < mapWidth >> 1; ++tileCol) {
            spriteId = tileMap[tileRow * (mapWidth >> 1) + tileCol];
            // queueCell is passed only the constant 2; everything else this code supplies is the
            // spriteId and draw fields set just before the call.
            queueCell(2);
            // On tile 23 with tileBlinkPhase 1, two extra 6 by 16 glyphs from image 0, sprites 5 and
            // 14, are drawn 8 pixels down and 6 then 12 pixels right (2048, 1536 and 3072 in 8.8).
            if (spriteId == 23 && tileBlinkPhase == 1) {
               int savedX = drawX;
               int savedY = drawY;
               cellWidth = 6;
               cellHeight = 16;
               curImageIndex = 0;
               drawX += 1536;
               drawY += 2048;

               spriteId = 5;
               queueCell(2);
               drawX += 1536;
               spriteId = 14;
               queueCell(2);

               // restore the regular tile drawing settings
               cellWidth = tileWidth * 2;
               cellHeight = tileHeight * 2;
               curImageIndex = 4;
               // drawX must be restored because the step below advances from it; otherwise the
               // rest of the row would be shifted 12 pixels right.
               drawX = savedX;
               drawY = savedY;
            }

            // Advances one drawn tile, tileWidth * 2 pixels in 8.8; drawX restarts every row while
            // drawY accumulates across rows.
            drawX += tileWidth * 2 << 8;
         }

         drawY += tileHeight * 2 << 8;
      }
   }

    /*
     * Queues a sprite for every object in the current room through queueCell: shooter fixtures and
     * their wall partners, missile launchers, action tiles, rolling shots and missiles, crates with
     * their colour and picture icons, hazards, a three-part marker, obstacles, scenery, the altar, switches,
     * gates, the sign, blocks and inactive actions. Each position is a tile column or row multiplied
     * by tileWidth or tileHeight and shifted left by 8 into fixed point. cameraX and cameraY are then
     * subtracted to make it screen-relative. Before each queueCell call the method writes the shared
     * statics spriteId, curImageIndex, cellWidth, cellHeight, cellOffX, cellOffY and usually
     * curDepth. Any static not rewritten keeps the previous glyph's value, so the order of assignments
     * inside each block matters. Per-room tables are read as [currentRoom][i], but several state
     * arrays are indexed by i alone.
     */
    // Scene rendering routine: walks the room's crates, goals, markers, items,
    // blocks and other sprites and queues each one for drawing.
    /**
     * Produces no return value; its output is the ordered sequence of queueCell calls plus whatever
     * the statics hold when it finishes.
     */
    public static final void drawRoomObjects() {
        for (int i = 0; i < shooterCount[currentRoom]; i++) {
            curImageIndex = 4;
            cellWidth = 12;
            cellHeight = 24;
            cellOffY = 0;
            cellOffX = 0;
            // Places the emitter one tile above row shooterRow at column shooterCol; with tileWidth 12 and
            // column 3, drawX is 36 << 8 = 9216 before the camera shift.
            drawX = ((shooterCol[currentRoom][i] + 0) * tileWidth) << 8;
            spriteId = 25;
            // Direction -1 selects sprite 53, and any other value selects 25; the partner drawn by
            // the scan below uses the swapped pair.
            if (shooterDir[currentRoom][i] == -1) {
                spriteId = 53;
            }
            drawY = (shooterRow[currentRoom][i] - 1) * tileHeight << 8;
            // Depth is taken from the world Y before the camera is subtracted, so it does not
            // change as the view scrolls.
            curDepth = drawY;
            drawX -= cameraX;
            drawY -= cameraY;
            queueCell(0);
            byte dir = shooterDir[currentRoom][i];
            int tx = shooterCol[currentRoom][i] + dir;
            int ty = shooterRow[currentRoom][i];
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
                    queueCell(0);
                } else if ((tx += dir) >= 0 && tx < mapWidth) {
                    continue;
                }
                break;
            }
        }
        // Missile launchers use image 0 with a 6x8 cell.
        for (int i = 0; i < launcherCount[currentRoom]; i++) {
            curImageIndex = 0;
            cellWidth = 6;
            cellHeight = 8;
            // Anchors sit at half the cell, 3 and 4.
            cellOffX = cellWidth >> 1;
            cellOffY = cellHeight >> 1;
            // The shift binds after the addition, so this is (col*tileWidth + tileWidth/2) << 8,
            // the tile centre; col 3 with width 12 gives 42 << 8 = 10752.
            drawX = launcherCol[currentRoom][i] * tileWidth + tileWidth / 2 << 8;
            drawY = (curDepth = launcherRow[currentRoom][i] * tileHeight + tileHeight / 2 << 8);
            drawX -= cameraX;
            drawY -= cameraY;
            if (launcherDir[currentRoom][i] == -1) {
                // 768 is 3 << 8, a three-pixel nudge in the direction given by launcherDir.
                drawX -= 768;
            } else {
                drawX += 768;
            }
            spriteId = 4;
            queueCell(1);
        }
        // Defaults for the action-object sprites below, which are skipped entirely while paused,
        // game over, stepFinished or in the intro.
        curImageIndex = 1;
        cellWidth = 12;
        cellHeight = 24;
        cellOffY = 0;
        cellOffX = 0;
        if (!GameCanvas2.gamePaused && !gameOver && !stepFinished && !showingLevelIntro) {
            for (int i = 0; i < actionCount[currentRoom]; i++) {
                // Only actionSide 3 and 1 are drawn here; other values are handled in the final
                // loop.
                if (actionSide[currentRoom][i] == 3) {
                    curImageIndex = 1;
                    drawX = actionCol[currentRoom][i] * tileWidth << 8;
                    drawY = actionRow[currentRoom][i] * tileHeight << 8;
                    // Raises the sprite by one tile row so it stands on top of its tile.
                    drawY -= tileHeight << 8;
                    curDepth = drawY;
                    drawX -= cameraX;
                    drawY -= cameraY;
                    spriteId = 12;
                    // In stage 6 with inBossRoom set, side 3 uses sprite 0 instead of 12.
                    if (stage == 6 && inBossRoom) {
                        spriteId = 0;
                    }
                    queueCell(0);
                } else if (actionSide[currentRoom][i] == 1) {
                    curImageIndex = 1;
                    drawX = actionCol[currentRoom][i] * tileWidth << 8;
                    drawY = (actionRow[currentRoom][i] * tileHeight) << 8;
                    drawY -= tileHeight << 8;
                    curDepth = drawY;
                    drawX -= cameraX;
                    drawY -= cameraY;
                    // 8204 is 12 with the 8192 bit set, the same bit that missiles and side-3
                    // actions get when their direction is negative.
                    spriteId = 8204;
                    queueCell(0);
                }
            }
        }
        // A 16x16 cell anchored at x 8 and at its full height, shared by every shot glyph in the
        // next loop.
        curImageIndex = 1;
        cellHeight = 16;
        cellWidth = 16;
        cellOffX = 8;
        cellOffY = cellHeight;
        for (int i = 0; i < shooterCount[currentRoom]; i++) {
            byte dir = shooterDir[currentRoom][i];
            for (int j = 0; j < 2; j++) {
                // Only occupied slots are drawn; Y is the centre of the owning entry's row, and X
                // comes straight from shotX.
                if (shotActive[i * 2 + j]) {
                    drawX = shotX[i * 2 + j] - cameraX;
                    drawY = shooterRow[currentRoom][i] * tileHeight << 8;
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY;
                    drawY -= cameraY;
                    // The sprite alternates by adding the direction's cycle counter to 18.
                    spriteId = 18 + cycleCounters[0];
                    if (dir < 0) {
                        spriteId = 18 + cycleCounters[1];
                    }
                    queueCell(1);
                }
            }
        }
        // A 12x4 missile cell anchored at 6 and 2.
        cellWidth = 12;
        cellHeight = 4;
        cellOffX = cellWidth / 2;
        cellOffY = cellHeight / 2;
        for (int i = 0; i < launcherCount[currentRoom]; i++) {
            byte dir = launcherDir[currentRoom][i];
            for (int j = 0; j < 2; j++) {
                if (missileActive[i * 2 + j]) {
                    drawX = missilePosX[i * 2 + j] - cameraX;
                    drawY = launcherRow[currentRoom][i] * tileHeight << 8;
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY;
                    drawY -= cameraY;
                    spriteId = 5;
                    if (dir < 0) {
                        // Negative direction sets the 8192 bit on sprite 5.
                        spriteId |= 8192;
                    }
                    queueCell(1);
                }
            }
        }
        // Crate bodies: a 12x19 cell anchored at x 6 and at its bottom.
        cellWidth = 12;
        cellHeight = 19;
        cellOffX = cellWidth / 2;
        cellOffY = cellHeight;
        // One spriteId, 0, is shared by every crate body.
        spriteId = 0;
        if (crateBreakState == 0) {
            for (int i = 0; i < crateCount[currentRoom]; i++) {
                drawX = crateX[currentRoom][i] - cameraX;
                drawY = crateY[currentRoom][i];
                // Moves the stored Y down half a tile before it becomes the depth and the screen
                // Y.
                drawY += tileHeight / 2 << 8;
                curDepth = drawY;
                drawY -= cameraY;
                queueCell(1);
            }
        }
        cellWidth = 12;
        cellHeight = 12;
        cellOffX = cellWidth / 2;
        cellOffY = 0;
        curImageIndex = 5;
        // Colour icons float above crates that carry a colour but no picture.
        if (crateBreakState == 0) {
            for (int i = 0; i < crateCount[currentRoom]; i++) {
                if (crateColor[currentRoom][i] != 0 && cratePicture[currentRoom][i] == 0) {
                    // A colour value k maps to sprite 3 + k - 1, so k 1 gives 3 and k 3 gives 5.
                    spriteId = 3 + (crateColor[currentRoom][i] - 1);
                    drawX = crateX[currentRoom][i] - cameraX;
                    drawY = crateY[currentRoom][i];
                    drawY += tileHeight / 2 << 8;
                    // The icon's depth is 256, one fixed-point pixel, past the body's.
                    curDepth = drawY + 256;
                    // 4864 is 19 << 8, lifting the icon by the body's 19-pixel cell height.
                    drawY -= 4864;
                    drawY -= cameraY;
                    queueCell(1);
                }
            }
        }
        cellWidth = 10;
        cellHeight = 10;
        cellOffX = cellWidth >> 1;
        cellOffY = 0;
        curImageIndex = 7;
        if (crateBreakState == 0) {
            for (int i = 0; i < crateCount[currentRoom]; i++) {
                // Crates with both a colour and a picture get a 10x10 icon from image 7 instead.
                if (crateColor[currentRoom][i] != 0 && cratePicture[currentRoom][i] != 0) {
                    // Picture 2 adds 3 and picture 3 adds 9; any other non-zero picture leaves k - 1. For
                    // example, k 2 with picture 3 gives 1 + 9 = 10.
                    spriteId = crateColor[currentRoom][i] - 1;
                    if (cratePicture[currentRoom][i] == 2) {
                        spriteId += 3;
                    } else if (cratePicture[currentRoom][i] == 3) {
                        spriteId += 9;
                    }
                    drawX = crateX[currentRoom][i];
                    drawY = crateY[currentRoom][i];
                    drawY += tileHeight / 2 << 8;
                    curDepth = drawY + 256;
                    // 4608 is 18 << 8, so this icon sits one pixel lower than the colour icon.
                    drawY -= 4608;
                    drawX -= cameraX;
                    drawY -= cameraY;
                    queueCell(1);
                }
            }
        }
        // With crateBreakState 1 every crate is drawn as a 14x23 image-2 sprite, and the colour and picture
        // icons above are skipped.
        if (crateBreakState == 1) {
            cellWidth = 14;
            cellHeight = 23;
            cellOffX = cellWidth >> 1;
            cellOffY = cellHeight;
            // The upper bits of crateBreakProgress pick the frame: crateBreakProgress 48 gives 48 >> 4 = 3, sprite
            // 24.
            spriteId = crateBreakProgress >> 4;
            spriteId += 21;
            curImageIndex = 2;
            for (int i = 0; i < crateCount[currentRoom]; i++) {
                drawX = crateX[currentRoom][i];
                drawY = crateY[currentRoom][i];
                curDepth = drawY;
                drawX -= cameraX;
                drawY -= cameraY;
                queueCell(1);
            }
        }
        cellWidth = 12;
        cellHeight = 12;
        cellOffY = 0;
        cellOffX = 0;
        spriteId = 21;
        curImageIndex = 1;
        // Hazards and the other queueCell(2) calls below do not set curDepth, so it keeps the last
        // value written.
        for (int i = 0; i < hazardCount[currentRoom]; i++) {
            drawX = (hazardCol[currentRoom][i] * tileWidth << 8) - cameraX;
            drawY = (hazardRow[currentRoom][i] * tileHeight << 8) - cameraY;
            queueCell(2);
        }
        // A -1 in any marker field suppresses the marker.
        if (markerCol == -1 || markerRow == -1 || markerFacing == -1) {
            // skip marker drawing
        } else {
            cellWidth = 3;
            cellHeight = 12;
            cellOffX = 1;
            cellOffY = cellHeight;
            spriteId = 167;
            int stepY = 0;
            int stepX = 0;
            int offsetX;
            int offsetY;
            // Each facing fixes a start offset and a 4-pixel step. Facing 0 steps X from (2,10), facings
            // 1 and 3 step Y, and facing 2 steps X from (2,2). The three glyphs land at offsets 2, 6
            // and 10 along the stepped axis.
            if (markerFacing == 0) {
                offsetX = 2;
                offsetY = 10;
                stepX = 4;
            } else if (markerFacing == 1) {
                offsetX = 2;
                offsetY = 2;
                stepY = 4;
            } else if (markerFacing == 2) {
                offsetX = 2;
                offsetY = 2;
                stepX = 4;
            } else {
                offsetX = 10;
                offsetY = 2;
                stepY = 4;
            }
            for (int i = 0; i < 3; i++) {
                drawX = (markerCol * tileWidth + offsetX << 8) - cameraX;
                drawY = markerRow * tileHeight + offsetY << 8;
                curDepth = drawY;
                drawY -= cameraY;
                queueCell(1);
                offsetX += stepX;
                offsetY += stepY;
            }
        }
        // Obstacles use a 12x24 cell anchored at x 6 and at its bottom.
        cellWidth = 12;
        cellHeight = 24;
        cellOffX = 6;
        cellOffY = cellHeight;
        spriteId = 6;
        for (int i = 0; i < obstacleCount[currentRoom]; i++) {
            drawX = (obstacleCol[currentRoom][i] * tileWidth << 8) - cameraX;
            drawY = obstacleRow[currentRoom][i] * tileHeight << 8;
            // Y is the bottom edge of the tile, matching the bottom anchor.
            drawY += tileHeight << 8;
            curDepth = drawY;
            // Parses as (tileWidth >> 1) << 8, half a tile right, which centres the glyph
            // horizontally.
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY;
            queueCell(1);
        }
        // Scenery reuses the obstacle cell settings and placement, and only the sprite changes.
        spriteId = 7;
        for (int i = 0; i < sceneryCount[currentRoom]; i++) {
            drawX = (sceneryCol[currentRoom][i] * tileWidth << 8) - cameraX;
            drawY = sceneryRow[currentRoom][i] * tileHeight << 8;
            drawY += tileHeight << 8;
            curDepth = drawY;
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY;
            queueCell(1);
        }
        spriteId = 8;
        // The altar is drawn only in the room equal to altarRoom.
        if (altarRoom == currentRoom) {
            drawX = (altarCol * tileWidth << 8) - cameraX;
            drawY = altarRow * tileHeight << 8;
            drawY += tileHeight << 8;
            curDepth = drawY;
            drawX += tileWidth >> 1 << 8;
            drawY -= cameraY;
            queueCell(1);
        }
        cellHeight = 12;
        cellWidth = 12;
        cellOffY = 0;
        cellOffX = 0;
        for (int i = 0; i < switchCount[currentRoom]; i++) {
            spriteId = 22;
            // switchPressed is indexed by i alone, so the same flags are read in every room; a set
            // flag turns sprite 22 into 23.
            if (switchPressed[i]) {
                spriteId++;
            }
            drawX = (switchCol[currentRoom][i] * tileWidth << 8) - cameraX;
            drawY = (switchRow[currentRoom][i] * tileHeight << 8) - cameraY;
            queueCell(2);
        }
        // The crateCount test comes first, so crateColor[currentRoom][0] is read only when the
        // room has at least one crate.
        if (crateCount[currentRoom] != 0 && crateBreakState == 0 && crateColor[currentRoom][0] == 0) {
            curImageIndex = 5;
            spriteId = 10;
            for (int i = 0; i < goalCount[currentRoom]; i++) {
                drawX = (goalCol[currentRoom][i] * tileWidth << 8) - cameraX;
                drawY = (goalRow[currentRoom][i] * tileHeight << 8) - cameraY;
                queueCell(2);
            }
            curImageIndex = 1;
        }
        // cellOffX and cellOffY stay at 0 from the switch settings.
        cellWidth = 12;
        cellHeight = 12;
        curImageIndex = 5;
        if (crateBreakState == 0) {
            for (int i = 0; i < goalCount[currentRoom]; i++) {
                if (goalColor[currentRoom][i] != 0) {
                    // Uses the same colour mapping as the crate icons: colour c gives sprite 3 + c -
                    // 1.
                    spriteId = 3 + (goalColor[currentRoom][i] - 1);
                    drawX = (goalCol[currentRoom][i] * tileWidth << 8) - cameraX;
                    drawY = (goalRow[currentRoom][i] * tileHeight << 8) - cameraY;
                    queueCell(2);
                }
            }
        }
        // In the breaking state goals are drawn like breaking crates, centred on their tile.
        if (crateBreakState == 1) {
            cellWidth = 14;
            cellHeight = 23;
            cellOffX = cellWidth >> 1;
            cellOffY = cellHeight;
            spriteId = crateBreakProgress >> 4;
            spriteId += 21;
            curImageIndex = 2;
            for (int i = 0; i < goalCount[currentRoom]; i++) {
                drawX = goalCol[currentRoom][i] * tileWidth + tileWidth / 2 << 8;
                drawY = goalRow[currentRoom][i] * tileHeight + tileHeight / 2 << 8;
                curDepth = drawY;
                drawX -= cameraX;
                drawY -= cameraY;
                queueCell(1);
            }
        }
        cellHeight = 12;
        cellWidth = 12;
        cellOffY = 0;
        cellOffX = 0;
        spriteId = 19;
        curImageIndex = 4;
        // gateOpen is indexed by i alone; only open gates get sprite 19.
        for (int i = 0; i < gateCount[currentRoom]; i++) {
            if (gateOpen[i]) {
                drawX = (gateCol[currentRoom][i] * tileWidth << 8) - cameraX;
                drawY = (gateRow[currentRoom][i] * tileHeight << 8) - cameraY;
                queueCell(2);
            }
        }
        curImageIndex = 1;
        spriteId = 28;
        // At most one sign per room, drawn when that room's flag is set.
        if (hasSign[currentRoom]) {
            drawX = (signCol[currentRoom] * tileWidth << 8) - cameraX;
            drawY = (signRow[currentRoom] * tileHeight << 8) - cameraY;
            queueCell(2);
        }
        // Blocks use curImageIndex 1 and anchors 0 from the settings above; inactive blocks
        // produce no glyph.
        for (int i = 0; i < blockCount[currentRoom]; i++) {
            if (blockActive[currentRoom][i]) {
                drawX = (blockCol[currentRoom][i] * tileWidth << 8) - cameraX;
                drawY = (blockRow[currentRoom][i] * tileHeight << 8) - cameraY;
                curDepth = (blockRow[currentRoom][i] * tileHeight << 8);
                if (!blockOpened[currentRoom][i]) {
                    cellHeight = 12;
                    cellWidth = 12;
                    // An unfinished block animates from its timer's upper bits: timer 64 gives 18
                    // + 2 = 20.
                    spriteId = 18 + (blockTimers[i] >> 5);
                } else {
                    // A finished block's type picks its sprite. Any type outside 0 to 8 keeps the
                    // spriteId and cell size left by the previous glyph.
                    switch (blockTypes[currentRoom][i]) {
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
                            // In stage 6 in room 11, type 8 shows sprite 19 instead of 39.
                            if (stage == 6 && currentRoom == 11) {
                                spriteId = 19;
                            }
                    }
                }
                // curDepth uses the block's world Y, taken before the camera was subtracted.
                queueCell(1);
            }
        }
        // Last pass: actions with a non-zero type that are not yet active.
        for (int i = 0; i < actionCount[currentRoom]; i++) {
            if (actionTypes[currentRoom][i] != 0 && !actionActive[currentRoom][i]) {
                byte tileCol = actionCol[currentRoom][i];
                int tileRow = actionRow[currentRoom][i];
                if (actionSide[currentRoom][i] == 0) {
                    // Side 0 is drawn one row higher, as a 12x22 sprite from image 5.
                    tileRow--;
                    cellWidth = 12;
                    cellHeight = 22;
                    cellOffY = 0;
                    cellOffX = 0;
                    curImageIndex = 5;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    drawY = (tileRow * tileHeight << 8) - cameraY;
                    spriteId = 0;
                    queueCell(2);
                } else if (actionSide[currentRoom][i] == 2) {
                    cellWidth = 12;
                    cellHeight = 11;
                    cellOffY = 0;
                    cellOffX = 0;
                    curImageIndex = 5;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    drawY = (tileRow * tileHeight << 8) - cameraY;
                    spriteId = 2;
                    queueCell(2);
                } else {
                    // Every other side, including 1 and 3, uses a 30-pixel-tall image-6 sprite.
                    cellHeight = 30;
                    cellWidth = 12;
                    cellOffX = cellWidth >> 1;
                    cellOffY = 0;
                    curImageIndex = 6;
                    drawX = (tileCol * tileWidth << 8) - cameraX;
                    // 1536 is 6 << 8, matching the 6-pixel cellOffX.
                    drawX += 1536;
                    drawY = (tileRow * tileHeight << 8) - cameraY;
                    // Raises the sprite by one and a half tiles: tileHeight 12 gives (12 + 6) << 8
                    // = 4608.
                    drawY -= tileHeight + tileHeight / 2 << 8;
                    spriteId = 0;
                    // Side 3 sets the 8192 bit on sprite 0.
                    if (actionSide[currentRoom][i] == 3) {
                        spriteId |= 8192;
                    }
                    queueCell(2);
                }
            }
        }

    }

    /*
     * Advances a two-character, tile-based puzzle room by one tick in updateGame and holds all the
     * state that tick reads and writes. Positions are fixed-point pixels with eight fractional bits.
     * They become grid cells by shifting right 8 and dividing by the tile size. Every walk or push
     * lasts three ticks, and the stepping flag keeps new input out until the step ends. Per-room
     * tables, indexed first by currentRoom, describe blocks, goals, hazards, gates, floor switches
     * and action tiles, and collisionMap holds the wall bits of the loaded room. When a step ends on
     * an active action tile, the next room is loaded through loadRoom.
     */
	/**
	 * Runs one tick in a fixed order: cooldown, switching and action input, then the action
	 * animation (which returns early). After that come input or forced movement, teleport travel,
	 * the three-tick step with room change and crate settling, grid refresh, the hazard lookahead,
	 * and finally the checks run when a step ends.
	 */
	public static void updateGame() {
		stepFinished = false;

		// hurt cooldown
		if (blinkCounter != 0) {
			blinkCounter -= GameCanvas2.tickStep;
			if (blinkCounter < 0) {
				blinkCounter = 0;
			}
		}

		// Switching and actions are refused mid-step, during an action animation, under forced
		// movement and when bossState is 2 or more.
		if (!stepping && !firing[0] && !firing[1] && !scriptRunning && bossState < 2) {
			// switch between the two characters
			if (GameCanvas2.keyHit[7] && !isTeleporting && !separatedByPortal) {
				// A character can be switched to only if its playerPresent flag is set; otherwise the
				// press keeps the current one.
				if (playerIndex == 0 && playerPresent[1]) {
					playerIndex = 1;
				} else if (playerIndex == 1 && playerPresent[0]) {
					playerIndex = 0;
				}

				// change character image
				ImageCache.images[3] = null;
				System.gc();
				if (playerIndex == 0) {
					try {
						ImageCache.images[3] = Image.createImage("/C2.png");
					} catch (IOException ignored) {
					}
				} else {
					try {
						ImageCache.images[3] = Image.createImage("/C3.png");
					} catch (IOException ignored) {
					}
				}
			}

			if (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]) {
				// tile in front of the player
				byte tX = playerCol[playerIndex];
				byte tY = playerRow[playerIndex];
				if (playerDirection[playerIndex] == 0) {
					tY--;
				} else if (playerDirection[playerIndex] == 1) {
					tX++;
				} else if (playerDirection[playerIndex] == 2) {
					tY++;
				} else {
					tX--;
				}

				// Any block hit or dialog opened by this press clears this, so the same press does
				// not also start the action animation.
				int canMove = 1;

				// blocks
				int n;
				for (n = 0; n < blockCount[currentRoom]; n++) {
					// A hit block is marked and its timer restarted only if it is active and not
					// already hit.
					if (tX == blockCol[currentRoom][n] && tY == blockRow[currentRoom][n]
							&& blockActive[currentRoom][n] && !blockHit[n]) {
						SoundPlayer.playClip(3, false);
						blockHit[n] = true;
						blockTimers[n] = 0;
						canMove = 0;
					}
				}

				// dialogs
				if (hasSign[currentRoom]) {
					if (playerIndex == 0) {
						signTextShown[currentRoom] = unreadableSignText;
					}
					if (tX == signCol[currentRoom] && tY == signRow[currentRoom]) {
						if (!textBoxOpen) {
							textBoxOpen = true;
							// After the block loop, n equals blockCount[currentRoom].
							textIndex = (byte) n;
							textFirstLine = 0;
							canMove = 0;
						}
					}
				}

				// An action needs no animation already running, the latch clear, and either a
				// charge left or scriptRunning.
				if (!isTeleporting && canMove != 0 && !firing[0] && !firing[1] && !actionLatch && (projectileCharges[playerIndex] > 0 || scriptRunning)) {
					SoundPlayer.playClip(6, false);
					firing[playerIndex] = true;
					animTimer[playerIndex] = 0;
					if (!scriptRunning) {
						projectileCharges[playerIndex]--;
					}
				}
			}
		}

		// The latch is cleared here, after the input check, so it blocks an action for exactly the
		// tick it was set.
		if (actionLatch) {
			actionLatch = false;
		}

		// A pending action starts the action animation for character 0 without a key press or
		// charge; it is consumed once started.
		if (scriptRunning && scriptActionPending && playerIndex == 0) {
			SoundPlayer.playClip(6, false);
			firing[0] = true;
			animTimer[0] = 0;
			scriptActionPending = false;
		}

		// action animation in progress
		if (firing[0] || firing[1]) {
			// Each tick adds 16, so animTimer >> 4 counts frames 1, 2, 3, 4. The effect is spawned
			// on frame 1, and frame 4 hits the -1 end marker.
			animTimer[playerIndex] += 16;
			if (animTimer[playerIndex] >> 4 == 1 && (!projectileActive[0] || !projectileActive[1])) {
				// Uses the first free slot. The check above ensures at least one slot is free.
				int i = !projectileActive[0] ? 0 : 1;
				projectileActive[i] = true;
				if (playerIndex == 0) {
					projectileOwner[i] = 0;
				} else {
					projectileOwner[i] = 1;
				}
				projectileX[i] = playerX[playerIndex];
				projectileY[i] = playerY[playerIndex];
				switch (playerDirection[playerIndex]) {
					case 0:
						// The offsets are in the same eight-fraction-bit units; for example, 768
						// is three pixels.
						projectileDrawX[i] = playerX[playerIndex] + 768;
						projectileDrawY[i] = playerY[playerIndex] - 5888;
						projectileDirX[i] = 0;
						projectileDirY[i] = -1;
						break;

					case 1:
						projectileDrawX[i] = playerX[playerIndex] + 2304;
						projectileDrawY[i] = playerY[playerIndex] - 5888 + 2048;
						projectileDirX[i] = 1;
						projectileDirY[i] = 0;
						break;

					case 2:
						projectileDrawX[i] = playerX[playerIndex] + 256;
						projectileDrawY[i] = playerY[playerIndex] - 5888 + 4096;
						projectileDirX[i] = 0;
						projectileDirY[i] = 1;
						break;

					case 3:
						projectileDrawX[i] = playerX[playerIndex] - 2048;
						projectileDrawY[i] = playerY[playerIndex] - 5888 + 2048;
						projectileDirX[i] = -1;
						projectileDirY[i] = 0;
						break;

					default:
						break;
				}
			}
			// finish animation
			if ((playerDirection[playerIndex] == 0 && fireFramesUp[animTimer[playerIndex] >> 4] == -1)
					|| (playerDirection[playerIndex] == 1 && fireFramesRight[animTimer[playerIndex] >> 4] == -1)
					|| (playerDirection[playerIndex] == 2 && fireFramesDown[animTimer[playerIndex] >> 4] == -1)
					|| (playerDirection[playerIndex] == 3 && fireFramesLeft[animTimer[playerIndex] >> 4] == -1)) {
				firing[1] = firing[0] = false;
			}
			// While an action animation runs nothing else updates: no movement, grid refresh or
			// end-of-step checks.
			return;
		}

		if (!stepping && !isTeleporting && bossState < 2) {
			// Forced movement walks toward column walkTargetCol and row walkTargetRow. A turn uses up a tick,
			// and when both a column and a row differ, both deltas can be set for a diagonal step.
			if (scriptRunning) { // forced movement towards the target tile
				if (walkTargetCol < playerCol[playerIndex]) {
					if (playerDirection[playerIndex] == 3) {
						moveDx[playerIndex] = -1;
					} else {
						playerDirection[playerIndex] = 3;
					}
				} else if (walkTargetCol > playerCol[playerIndex]) {
					if (playerDirection[playerIndex] == 1) {
						moveDx[playerIndex] = 1;
					} else {
						playerDirection[playerIndex] = 1;
					}
				}
				if (walkTargetRow < playerRow[playerIndex]) {
					if (playerDirection[playerIndex] == 0) {
						moveDy[playerIndex] = -1;
					} else {
						playerDirection[playerIndex] = 0;
					}
				} else if (walkTargetRow > playerRow[playerIndex]) {
					if (playerDirection[playerIndex] == 2) {
						moveDy[playerIndex] = 1;
					} else {
						playerDirection[playerIndex] = 2;
					}
				}
				stepping = true;
				moveStep = 0;
			} else {
				// release the push direction once its key is no longer held
				if (pushDirection == 0 && !GameCanvas2.keyState[0]) {
					pushDirection = -1;
				} else if (pushDirection == 1 && !GameCanvas2.keyState[3]) {
					pushDirection = -1;
				} else if (pushDirection == 2 && !GameCanvas2.keyState[1]) {
					pushDirection = -1;
				} else if (pushDirection == 3 && !GameCanvas2.keyState[2]) {
					pushDirection = -1;
				}

				// horizontal movement has priority over vertical movement
				moveDx[playerIndex] = moveDy[playerIndex] = 0;
				moveDx[playerIndex + 1 & 1] = moveDy[playerIndex + 1 & 1] = 0;
				if (GameCanvas2.keyState[2]) {
					if (playerDirection[playerIndex] == 3) {
						moveDx[playerIndex] = -1;
					} else {
						playerDirection[playerIndex] = 3; // a turn costs one step
					}
				} else if (GameCanvas2.keyState[3]) {
					if (playerDirection[playerIndex] == 1) {
						moveDx[playerIndex] = 1;
					} else {
						playerDirection[playerIndex] = 1;
					}
				}
				// Vertical input is used only when no horizontal move was chosen, so left or right
				// wins when both are held.
				if (GameCanvas2.keyState[0] && moveDx[playerIndex] == 0) {
					if (playerDirection[playerIndex] == 0) {
						moveDy[playerIndex] = -1;
					} else {
						playerDirection[playerIndex] = 0;
					}
				} else if (GameCanvas2.keyState[1] && moveDx[playerIndex] == 0) {
					if (playerDirection[playerIndex] == 2) {
						moveDy[playerIndex] = 1;
					} else {
						playerDirection[playerIndex] = 2;
					}
				}

				if (moveDx[playerIndex] != 0 || moveDy[playerIndex] != 0) {
					int canMove = 1;

					// walls
					if (moveDy[playerIndex] == -1
							&& (collisionMap[(playerRow[playerIndex] - 1) * mapWidth
									+ playerCol[playerIndex]] & 2) == 2) {
						canMove = 0;
					} else if (moveDy[playerIndex] == 1
							&& (collisionMap[(playerRow[playerIndex] + 1) * mapWidth
									+ playerCol[playerIndex]] & 1) == 1) {
						canMove = 0;
					} else if (moveDx[playerIndex] == -1
							&& (collisionMap[playerRow[playerIndex] * mapWidth
									+ (playerCol[playerIndex] - 1)] & 8) == 8) {
						canMove = 0;
					} else if (moveDx[playerIndex] == 1
							&& (collisionMap[playerRow[playerIndex] * mapWidth
									+ (playerCol[playerIndex] + 1)] & 4) == 4) {
						canMove = 0;
					}

					// bumping into a hazard hurts
					if (canMove == 0 && blinkCounter == 0) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else {
							tX++;
						}

						for (int n = 0; n < hazardCount[currentRoom]; n++) {
							if (tX == hazardCol[currentRoom][n] && tY == hazardRow[currentRoom][n]) {
								health -= 64;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}

					// Reset before the push search, so -1 means no crate gets pushed during this step.
					pushedCrate = -1;

					// pushable crates
					if (!pushingCrate && crateBreakState == 0 && !roomSolved[currentRoom]) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else {
							tX++;
						}
						for (int n = 0; n < crateCount[currentRoom]; n++) {
							byte enX = (byte) ((crateX[currentRoom][n] >> 8) / tileWidth);
							byte enY = (byte) ((crateY[currentRoom][n] >> 8) / tileHeight);
							if (tX == enX && tY == enY && pushDirection == -1) {
								canMove = 1;

								// the crate itself must be free to move
								if (moveDy[playerIndex] == -1 && (collisionMap[(enY - 1) * mapWidth + enX] & 2) != 0) {
									canMove = 0;
								} else if (moveDx[playerIndex] == 1
										&& (collisionMap[enY * mapWidth + enX + 1] & 4) != 0) {
									canMove = 0;
								} else if (moveDy[playerIndex] == 1
										&& (collisionMap[(enY + 1) * mapWidth + enX] & 1) != 0) {
									canMove = 0;
								} else if (moveDx[playerIndex] == -1
										&& (collisionMap[enY * mapWidth + enX - 1] & 8) != 0) {
									canMove = 0;
								}

								if (canMove != 0) {
									pushedCrate = n;
									pushingCrate = true;
									pushDirection = playerDirection[playerIndex];
									// The crate's old cell is opened so the player can enter it.
									// The new cell is closed with 15 when the crate comes to rest.
									collisionMap[tY * mapWidth + tX] = 0;
									break;
								}
							}
						}
					}

					// A refused move that also pushes no crate may still trigger an action tile or a
					// teleporter at the blocked cell.
					if (canMove == 0) {
						byte tX = playerCol[playerIndex];
						byte tY = playerRow[playerIndex];
						if (moveDy[playerIndex] == -1) {
							tY--;
						} else if (moveDy[playerIndex] == 1) {
							tY++;
						} else if (moveDx[playerIndex] == -1) {
							tX--;
						} else if (moveDx[playerIndex] == 1) {
							tX++;
						}

						// exits and locked actions
						for (int n = 0; n < actionCount[currentRoom]; n++) {
							if (tX == actionCol[currentRoom][n] && tY == actionRow[currentRoom][n]) {
								// An active action tile starts a normal step toward it and
								// schedules the room change for when the step ends. nextRoom
								// and nextRoomEntry come from the tables minus one.
								if (actionActive[currentRoom][n]) {
									followCol[playerIndex + 1 & 1] = playerCol[playerIndex];
									followRow[playerIndex + 1 & 1] = playerRow[playerIndex];
									stepping = true;
									moveStep = 0;
									roomChangePending = true;
									nextRoom = (byte) (actionTargetRoom[currentRoom][n] - 1);
									nextRoomEntry = (byte) (actionTargetEntry[currentRoom][n] - 1);
									usedAction = (byte) n;
									break;
								}
								// An inactive type-1 tile is unlocked by spending one inventory[0]; the
								// move itself still stays refused this tick.
								if (actionTypes[currentRoom][n] == 1 && inventory[0] != 0) {
									inventory[0]--;
									actionActive[currentRoom][n] = true;
								}
							}
						}

						// teleporters, second character only
						if (playerIndex == 1) {
							for (int n = 0; n < portalCount[currentRoom]; n++) {
								if (tX == portalCol[currentRoom][n] && tY == portalRow[currentRoom][n]) {
									isTeleporting = true;
									if (!separatedByPortal) {
										portalOriginCol = playerCol[1];
										portalOriginRow = playerRow[1];
									}
									portalPhase = 0;
									portalStartX = playerX[1];
									portalStartY = playerY[1];
									// Aims at the centre of the destination cell, in fixed point.
									// The travel length is split into moves of at most 768 (three
									// pixels) per tick; for example, a 30-pixel horizontal jump is
									// 7680, giving ten ticks of 768.
									portalEndX = portalEndCol[currentRoom][n] * tileWidth
											+ tileWidth / 2 << 8;
									portalEndY = portalEndRow[currentRoom][n]
											* tileHeight
											+ tileHeight
													/ 2 << 8;
									portalStepX = portalEndX - portalStartX;
									portalStepY = portalEndY - portalStartY;

									portalSteps = GameCanvas2.max(GameCanvas2.abs(portalStepX),
											GameCanvas2.abs(portalStepY)) / 768;
									portalStepX /= portalSteps;
									portalStepY /= portalSteps;
								}
							}
						}
					} else {
						// the other character follows into the current tile
						followCol[playerIndex + 1 & 1] = playerCol[playerIndex];
						followRow[playerIndex + 1 & 1] = playerRow[playerIndex];
						stepping = true;
						moveStep = 0;
					}
				}
			}
		}

		if (isTeleporting) {
			// Phases 0 and 2 each wait three ticks using moveStep. Phase 1 moves every tick until
			// portalSteps runs out. Reaching phase 3 snaps character 1 to the exact end point.
			if (portalPhase != 1) {
				if (++moveStep == 3) {
					moveStep = 0;
					if (++portalPhase == 3) {
						playerX[1] = portalEndX;
						playerY[1] = portalEndY;
						isTeleporting = false;
						byte portalX = (byte) ((playerX[1] >> 8) / tileWidth);
						byte portalY = (byte) ((playerY[1] >> 8) / tileHeight);
						// The flag stays set unless the arrival cell is the recorded origin.
						// While it is set, the characters cannot switch and the follower does not
						// walk.
						if (portalX == portalOriginCol && portalY == portalOriginRow) {
							separatedByPortal = false;
						} else {
							separatedByPortal = true;
						}
						moveStep = 0;
					}
				}
			}
			if (portalPhase == 1) {
				playerX[1] += portalStepX;
				playerY[1] += portalStepY;
				if (--portalSteps <= 0) {
					portalSteps = 0;
					portalPhase++;
				}
			}
		}

		if (stepping) {
			// the other character walks towards its follow tile
			if (!isTeleporting && !separatedByPortal && !scriptRunning) {
				// The follower closes its row gap before its column gap, one axis per step, and
				// faces the way it moves.
				if (followRow[playerIndex + 1 & 1] < playerRow[playerIndex + 1 & 1]) {
					moveDy[playerIndex + 1 & 1] = -1;
					playerDirection[playerIndex + 1 & 1] = 0;
				} else if (followRow[playerIndex + 1 & 1] > playerRow[playerIndex + 1 & 1]) {
					moveDy[playerIndex + 1 & 1] = 1;
					playerDirection[playerIndex + 1 & 1] = 2;
				} else if (followCol[playerIndex + 1 & 1] < playerCol[playerIndex + 1 & 1]) {
					moveDx[playerIndex + 1 & 1] = -1;
					playerDirection[playerIndex + 1 & 1] = 3;
				} else if (followCol[playerIndex + 1 & 1] > playerCol[playerIndex + 1 & 1]) {
					moveDx[playerIndex + 1 & 1] = 1;
					playerDirection[playerIndex + 1 & 1] = 1;
				}
			}

			// pushed crate moves with the player
			if (pushingCrate && pushedCrate != -1) {
				crateX[currentRoom][pushedCrate] += moveDx[playerIndex] * 4 << 8;
				crateY[currentRoom][pushedCrate] += moveDy[playerIndex] * 4 << 8;
			}

			if (scriptRunning) {
				playerX[playerIndex] += moveDx[playerIndex] * 4 << 8;
				playerY[playerIndex] += moveDy[playerIndex] * 4 << 8;
			} else {
				playerX[playerIndex] += moveDx[playerIndex] * 4 << 8;
				playerY[playerIndex] += moveDy[playerIndex] * 4 << 8;
				playerX[playerIndex + 1 & 1] += moveDx[playerIndex + 1 & 1] * 4 << 8;
				playerY[playerIndex + 1 & 1] += moveDy[playerIndex + 1 & 1] * 4 << 8;
				// When character 1 is inactive in the boss room, it is pinned to cell (5, 2)
				// every tick.
				if (inBossRoom && !playerPresent[1]) {
					// the inactive second character stays at a fixed tile
					playerCol[1] = 5;
					playerRow[1] = 2;
					playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
					playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
				}
			}

			// The third tick ends the step: 3 ticks of four pixels move twelve pixels in total.
			if (++moveStep == 3) {
				stepping = false;
				moveStep = 0;
				stepFinished = true;
				if (roomChangePending && !scriptRunning) {
					// Leaving through a type-5 action tile while a room timer runs stops that
					// timer.
					if (roomTimeLimit[currentRoom] != 0 && roomTimerRunning
							&& actionTypes[currentRoom][usedAction] == 5) {
						roomTimeLimit[currentRoom] = 0;
						roomTimerRunning = false;
						countdownTicks = 0;
					}
					// Images are released before loadRoom and reloaded after it, with
					// isLoadingImage set over that span.
					isLoadingImage = true;
					ImageCache.releaseImages();
					roomChangePending = false;
					loadRoom(roomMapIndex[nextRoom], (short) nextRoom, true);
					currentRoom = nextRoom;
					nextRoomEntry = -1;
					nextRoom = -1;

					// Only stage 6, room 11 counts as the boss room.
					if (stage == 6 && currentRoom == 11) {
						inBossRoom = true;
					} else {
						inBossRoom = false;
					}
					if (inBossRoom && !playerPresent[1]) {
						playerCol[1] = 5;
						playerRow[1] = 2;
						playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
						playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
					}
					ImageCache.loadImages(true);
					isLoadingImage = false;
					if (inBossRoom && !bossDefeated) {
						bossScriptStarted[3] = (bossScriptStarted[2] = (bossScriptStarted[1] = (bossScriptStarted[0] = false)));
					}
				}
				// pushed crate comes to rest
				if (pushingCrate && !scriptRunning && crateBreakState == 0) {
					pushingCrate = false;
					if (pushedCrate != -1) {
						byte restCol = (byte) ((crateX[currentRoom][pushedCrate] >> 8) / tileWidth);
						byte restRow = (byte) ((crateY[currentRoom][pushedCrate] >> 8) / tileHeight);
						// The crate's new cell is closed on every side.
						collisionMap[restRow * mapWidth + restCol] = 15;
						for (int n = 0; n < goalCount[currentRoom]; n++) {
							// With colour 0 any goal cell gives the sound; otherwise the goal colour
							// must equal the crate's colour.
							if (crateColor[currentRoom][pushedCrate] == 0) {
								if (goalCol[currentRoom][n] == restCol && goalRow[currentRoom][n] == restRow) {
									SoundPlayer.playClip(5, false);
									break;
								}
							} else if (goalCol[currentRoom][n] == restCol && goalRow[currentRoom][n] == restRow
									&& goalColor[currentRoom][n] == crateColor[currentRoom][pushedCrate]) {
								SoundPlayer.playClip(5, false);
								break;
							}
						}
						pushedCrate = -1;

						// is a crate now standing in front of an action tile against a wall?
						boolean found = false;
						for (int n = 0; n < actionCount[currentRoom]; n++) {
							byte tX = actionCol[currentRoom][n];
							byte tY = actionRow[currentRoom][n];
							if (actionSide[currentRoom][n] == 0) {
								tY++;
							} else if (actionSide[currentRoom][n] == 1) {
								tX--;
							} else if (actionSide[currentRoom][n] == 2) {
								tY--;
							} else {
								tX++;
							}

							for (byte en = 0; en < crateCount[currentRoom]; en++) {
								byte enX = (byte) ((crateX[currentRoom][en] >> 8) / tileWidth);
								byte enY = (byte) ((crateY[currentRoom][en] >> 8) / tileHeight);
								if (tX == enX && tY == enY) {
									if (actionSide[currentRoom][n] != 0
											&& actionSide[currentRoom][n] != 2) {
										if ((collisionMap[(enY - 1) * mapWidth + enX] & 2) != 0) {
											found = true;
										} else if ((collisionMap[(enY + 1) * mapWidth + enX] & 1) != 0) {
											found = true;
										}
									} else if ((collisionMap[enY * mapWidth + (enX - 1)] & 8) != 0) {
										found = true;
									} else if ((collisionMap[enY * mapWidth + (enX + 1)] & 4) != 0) {
										found = true;
									}
								}
							}
							if (found) {
								GameCanvas2.gamePaused = true;
								playerDead = true;
								break;
							}
						}
					}
				}
			}
		}

		// grid positions from pixel positions
		playerCol[0] = (byte) ((playerX[0] >> 8) / tileWidth);
		playerRow[0] = (byte) ((playerY[0] >> 8) / tileHeight);
		playerCol[1] = (byte) ((playerX[1] >> 8) / tileWidth);
		playerRow[1] = (byte) ((playerY[1] >> 8) / tileHeight);

		// look up to four tiles ahead for a hazard
		byte tX = playerCol[playerIndex];
		byte tY = playerRow[playerIndex];
		int sdy = 0;
		int sdx = 0;
		if (playerDirection[playerIndex] == 0) {
			sdy = -1;
		} else if (playerDirection[playerIndex] == 1) {
			sdx = 1;
		} else if (playerDirection[playerIndex] == 2) {
			sdy = 1;
		} else if (playerDirection[playerIndex] == 3) {
			sdx = -1;
		}
		markerFacing = -1;
		markerRow = -1;
		markerCol = -1;
		boolean hazardAhead = false;
		for (byte step = 0; step < 4; step++) {
			for (int n = 0; n < hazardCount[currentRoom]; n++) {
				if (tX == hazardCol[currentRoom][n] && tY == hazardRow[currentRoom][n]) {
					markerCol = tX;
					markerRow = tY;
					markerFacing = playerDirection[playerIndex];
					hazardAhead = true;
					break;
				}
			}

			tX += sdx;
			tY += sdy;

			if (tX < 0 || tX >= mapWidth || tY < 0 || tY >= mapHeight || hazardAhead) {
				break;
			}
		}

		// a step has just finished
		if (stepFinished && !scriptRunning) {
			if (stage == 6 && inBossRoom && !bossScriptStarted[0]) {
				// When character 0 comes within three cells on both axes of the room's first
				// entity, the stage's first script starts.
				int dx1 = GameCanvas2.abs(entityStartCol[currentRoom][0] - playerCol[0]);
				int dy1 = GameCanvas2.abs(entityStartRow[currentRoom][0] - playerRow[0]);
				if (dx1 <= 3 && dy1 <= 3) {
					loadScript(levelScripts[stage * 3 + 0]);
					bossScriptStarted[0] = true;
				}
			}

			// record the path history
			trailHead++;
			trailHead %= 10;
			stepCount++;
			trailStep[trailHead] = stepCount;
			trailCol[trailHead] = playerCol[playerIndex];
			trailRow[trailHead] = playerRow[playerIndex];

			// floor switches
			for (int n = 0; n < switchCount[currentRoom]; n++) {
				tX = switchCol[currentRoom][n];
				tY = switchRow[currentRoom][n];
				// A switch is pressed when either character stands on it. Its target action tile
				// stays active after the character leaves, while switchPressed resets.
				if ((tX == playerCol[playerIndex] && tY == playerRow[playerIndex])
						|| (tX == playerCol[playerIndex + 1 & 1] && tY == playerRow[playerIndex + 1 & 1])) {
					if (!switchPressed[n]) {
						SoundPlayer.playClip(5, false);
					}
					switchPressed[n] = true;
					byte target = switchAction[currentRoom][n];
					if (!actionActive[currentRoom][target]) {
						actionActive[currentRoom][target] = true;
					}
				} else {
					switchPressed[n] = false;
				}
			}

			// crates standing on their goal tiles
			byte cratesOnGoals = 0;
			for (byte n = 0; n < goalCount[currentRoom]; n++) {
				for (byte en = 0; en < crateCount[currentRoom]; en++) {
					byte enX = (byte) ((crateX[currentRoom][en] >> 8) / tileWidth);
					byte enY = (byte) ((crateY[currentRoom][en] >> 8) / tileHeight);
					if (crateColor[currentRoom][en] == 0) {
						if (enX == goalCol[currentRoom][n] && enY == goalRow[currentRoom][n]
								&& crateBreakState == 0) {
							cratesOnGoals++;
						}
					} else if (enX == goalCol[currentRoom][n] && enY == goalRow[currentRoom][n]
							&& crateColor[currentRoom][en] == goalColor[currentRoom][n]
							&& crateBreakState == 0) {
						cratesOnGoals++;
					}
				}
			}

			// crates arranged as a grid relative to the first crate
			byte gridMatches = 0;
			// Crate y*gridCols + x must sit at crate 0's cell plus (x, y). For example, with a 2
			// by 2 grid, crate 3 must be one cell right of and one cell below crate 0.
			if (hasCrateGrid) {
				int baseY = 0;
				int baseX = 0;
				for (byte y = 0; y < gridRows; y++) {
					for (byte x = 0; x < gridCols; x++) {
						if (y == 0 && x == 0) {
							baseX = (crateX[currentRoom][0] >> 8) / tileWidth;
							baseY = (crateY[currentRoom][0] >> 8) / tileHeight;
							gridMatches++;
						} else {
							int wantX = baseX + x;
							int wantY = baseY + y;
							byte gotX = (byte) ((crateX[currentRoom][y * gridCols + x] >> 8) / tileWidth);
							byte gotY = (byte) ((crateY[currentRoom][y * gridCols + x] >> 8) / tileHeight);
							if (gotX == wantX && gotY == wantY) {
								gridMatches++;
							}
						}
					}
				}
			}

			// room solved
			if (((cratesOnGoals == goalCount[currentRoom] && goalCount[currentRoom] > 0) || (hasCrateGrid
					&& gridMatches == gridCols * gridRows)) && !roomSolved[currentRoom]) {
				roomSolved[currentRoom] = true;
				SoundPlayer.playClip(2, false);

				if (roomTimerRunning) {
					roomTimeLimit[currentRoom] = 0;
					roomTimerRunning = false;
					countdownTicks = 0;
				}

				// Type-3 blocks appear on solving and close their cells with 15.
				for (int n = 0; n < blockCount[currentRoom]; n++) {
					if (blockTypes[currentRoom][n] == 3) {
						blockActive[currentRoom][n] = true;
						tX = blockCol[currentRoom][n];
						tY = blockRow[currentRoom][n];
						collisionMap[tY * mapWidth + tX] = 15;
					}
				}

				// open the gates
				for (int n = 0; n < gateCount[currentRoom]; n++) {
					gateOpen[n] = true;
					tX = gateCol[currentRoom][n];
					tY = gateRow[currentRoom][n];
					collisionMap[tY * mapWidth + tX] = 0;
				}

				// Type-4 action tiles unlock only when the room is solved.
				for (int n = 0; n < actionCount[currentRoom]; n++) {
					if (actionTypes[currentRoom][n] == 4) {
						if (!actionActive[currentRoom][n]) {
							actionActive[currentRoom][n] = true;
						}
					}
				}
			}
		}
	}


    /*
     * Builds each frame's draw list for two player sprites, the HUD and a paged text box. Every sprite
     * is drawn by loading a set of shared static fields (drawX, drawY, spriteId, cell size,
     * curImageIndex, curDepth) and then calling queueCell; text goes through drawText. Positions are
     * 8.8 fixed point: pixel values are shifted left by 8, so 512 is 2 pixels. drawCharacters picks poses
     * from the game flags and per-player arrays. cycleInventorySlot cycles inventorySlot over the non-empty
     * slots of inventory, and drawHud shows that slot; updateTextBox pages through text that drawTextBox
     * lays out with drawWrapped, using the same 18-character wrap rule as countLines. Because the draw
     * fields are shared, each draw reloads the ones it relies on instead of trusting values left by
     * the previous glyph.
     */
    /**
     * Queues both player sprites on layer 1 through queueCell, choosing each pose from the shared
     * flags: scriptRunning, a death or game-over state, or normal play with blinking and teleport
     * effects.
     */
    public static final void drawCharacters()
    {
        // Default player cell: 14 by 23 pixels, cellOffX 7 and cellOffY 22. Later sprites
        // reload it because an earlier one may have switched to the larger firing-pose cell.
        cellWidth = 14;
        cellHeight = 23;
        cellOffX = cellWidth >> 1;
        cellOffY = cellHeight - 1;
        curImageIndex = 2;

        // With scriptRunning set, both players are drawn without blinking or teleport effects.
        if (scriptRunning)
        {
            if (playerPresent[0])
            {
                cellWidth = 14;
                cellHeight = 23;
                cellOffX = cellWidth >> 1;
                cellOffY = cellHeight - 1;
                curImageIndex = 2;
                drawX = playerX[0] - cameraX;
                drawY = playerY[0] - cameraY;

                // Firing pose: a 15 by 24 cell and image 3, with the frame taken from the
                // direction's table at animTimer >> 4; for example, animTimer 37 with direction 0
                // gives fireFramesUp[2] = 1.
                if (firing[0])
                {
                    cellWidth = 15;
                    cellHeight = 24;
                    cellOffX = cellWidth >> 1;
                    cellOffY = 23;

                    if (playerDirection[0] == 0)
                    {
                        spriteId = fireFramesUp[animTimer[0] >> 4];
                    }
                    else if (playerDirection[0] == 1)
                    {
                        spriteId = fireFramesRight[animTimer[0] >> 4];
                    }
                    else if (playerDirection[0] == 2)
                    {
                        spriteId = fireFramesDown[animTimer[0] >> 4];
                    }
                    else
                    {
                        spriteId = fireFramesLeft[animTimer[0] >> 4];
                    }

                    curImageIndex = 3;
                }
                else if (stepping && playerIndex == 0)
                {
                    if (playerDirection[0] == 0)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 0);
                    }
                    else if (playerDirection[0] == 1)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 3);
                    }
                    else if (playerDirection[0] == 2)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 6);
                    }
                    else if (playerDirection[0] == 3)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 3);
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }
                else
                {
                    // Standing pose: the first frame of each direction's group of three.
                    if (playerDirection[0] == 0)
                    {
                        animTimer[0] = 0;
                    }
                    else if (playerDirection[0] == 1)
                    {
                        animTimer[0] = 3;
                    }
                    else if (playerDirection[0] == 2)
                    {
                        animTimer[0] = 6;
                    }
                    else if (playerDirection[0] == 3)
                    {
                        animTimer[0] = 3;
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }

                // Direction 3 reuses direction 1's frames with bit 13 (8192) set in spriteId.
                if (playerDirection[0] == 3)
                {
                    spriteId |= 8192;
                }

                // Depth is the world Y, not the camera-adjusted drawY.
                curDepth = playerY[0];
                queueCell(1);
            }

            if (playerPresent[1])
            {
                cellWidth = 14;
                cellHeight = 23;
                cellOffX = cellWidth >> 1;
                cellOffY = cellHeight - 1;
                curImageIndex = 2;
                drawX = playerX[1] - cameraX;
                drawY = playerY[1] - cameraY;

                // Vanishing uses frame 18 plus animTimer[1] >> 4, so animTimer 0–15 gives 18 and
                // 16–31 gives 19.
                if (vanishing)
                {
                    spriteId = animTimer[1] >> 4;
                    spriteId += 18;
                    curImageIndex = 2;
                }
                else if (stepping && playerIndex == 1)
                {
                    if (playerDirection[1] == 0)
                    {
                        animTimer[1] = (byte)(stepFrames[moveStep] + 0);
                    }
                    else if (playerDirection[1] == 1)
                    {
                        animTimer[1] = (byte)(stepFrames[moveStep] + 3);
                    }
                    else if (playerDirection[1] == 2)
                    {
                        animTimer[1] = (byte)(stepFrames[moveStep] + 6);
                    }
                    else if (playerDirection[1] == 3)
                    {
                        animTimer[1] = (byte)(stepFrames[moveStep] + 3);
                    }

                    // Player 1's frames are player 0's numbers shifted by 9, so direction 1 at
                    // moveStep 0 gives frame 12.
                    spriteId = animTimer[1];
                    spriteId += 9;
                    curImageIndex = 2;
                }
                else
                {
                    if (playerDirection[1] == 0)
                    {
                        animTimer[1] = 0;
                    }
                    else if (playerDirection[1] == 1)
                    {
                        animTimer[1] = 3;
                    }
                    else if (playerDirection[1] == 2)
                    {
                        animTimer[1] = 6;
                    }
                    else if (playerDirection[1] == 3)
                    {
                        animTimer[1] = 3;
                    }

                    spriteId = animTimer[1];
                    spriteId += 9;
                    curImageIndex = 2;
                }

                if (playerDirection[1] == 3)
                {
                    spriteId |= 8192;
                }

                curDepth = playerY[1];
                queueCell(1);
            }
            else if (!playerPresent[1] && inBossRoom)
            {
                drawX = playerX[1];
                // curDepth keeps the world Y, while only drawY is shifted by the camera.
                drawY = curDepth = playerY[1];
                drawX -= cameraX;
                drawY -= cameraY;
                spriteId = 15;
                cellWidth = 14;
                cellHeight = 23;
                cellOffX = cellWidth >> 1;
                cellOffY = cellHeight - 1;
                curImageIndex = 2;
                queueCell(1);
            }
        }
        else if (panelSliding || gameOver && gameOverTimer >> 8 == 8)
        {
            // At gameOverTimer >> 8 == 8 nothing is drawn. Before that, both players get frame 22
            // plus GameCanvas2.min(1, gameOverTimer >> 8), whatever their playerPresent flags, in the
            // default cell set at the top.
            if (gameOverTimer >> 8 != 8)
            {
                drawX = playerX[0] - cameraX;
                drawY = playerY[0] - cameraY;
                spriteId = 22 + GameCanvas2.min(1, gameOverTimer >> 8);
                curDepth = playerY[0];
                queueCell(1);
                drawX = playerX[1] - cameraX;
                drawY = playerY[1] - cameraY;
                spriteId = 22 + GameCanvas2.min(1, gameOverTimer >> 8);
                curDepth = playerY[1];
                queueCell(1);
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
            cellOffX = cellWidth >> 1;
            cellOffY = cellHeight - 1;
            curImageIndex = 2;

            // Player 0 is skipped only when it is the current player and in the hidden phase of
            // the blink.
            if (playerPresent[0] && (playerIndex != 0 || playerIndex == 0 && blinkVisible))
            {
                drawX = playerX[0] - cameraX;
                drawY = playerY[0] - cameraY;

                if (firing[0])
                {
                    cellWidth = 15;
                    cellHeight = 24;
                    cellOffX = cellWidth >> 1;
                    cellOffY = 23;

                    if (playerDirection[0] == 0)
                    {
                        spriteId = fireFramesUp[animTimer[0] >> 4];
                    }
                    else if (playerDirection[0] == 1)
                    {
                        spriteId = fireFramesRight[animTimer[0] >> 4];
                    }
                    else if (playerDirection[0] == 2)
                    {
                        spriteId = fireFramesDown[animTimer[0] >> 4];
                    }
                    else
                    {
                        spriteId = fireFramesLeft[animTimer[0] >> 4];
                    }

                    curImageIndex = 3;
                }
                else if (!isTeleporting && stepping && !separatedByPortal)
                {
                    if (playerDirection[0] == 0)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 0);
                    }
                    else if (playerDirection[0] == 1)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 3);
                    }
                    else if (playerDirection[0] == 2)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 6);
                    }
                    else if (playerDirection[0] == 3)
                    {
                        animTimer[0] = (byte)(stepFrames[moveStep] + 3);
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }
                else
                {
                    if (playerDirection[0] == 0)
                    {
                        animTimer[0] = 0;
                    }
                    else if (playerDirection[0] == 1)
                    {
                        animTimer[0] = 3;
                    }
                    else if (playerDirection[0] == 2)
                    {
                        animTimer[0] = 6;
                    }
                    else if (playerDirection[0] == 3)
                    {
                        animTimer[0] = 3;
                    }

                    spriteId = animTimer[0];
                    curImageIndex = 2;
                }

                if (playerDirection[0] == 3)
                {
                    spriteId |= 8192;
                }

                curDepth = playerY[0];
                queueCell(1);
            }

            // Reset to the default cell because player 0 may have left the 15 by 24 firing-pose
            // cell in place.
            cellWidth = 14;
            cellHeight = 23;
            cellOffX = cellWidth >> 1;
            cellOffY = cellHeight - 1;
            curImageIndex = 2;

            if (playerPresent[1])
            {
                if (playerIndex != 1 || playerIndex == 1 && blinkVisible)
                {
                    drawX = playerX[1] - cameraX;
                    drawY = playerY[1] - cameraY;

                    // Outside a teleport, bossState 2 forces walking frames for player 1,
                    // whatever stepping and firing say.
                    if (!isTeleporting)
                    {
                        if (bossState == 2)
                        {
                            if (playerDirection[1] == 0)
                            {
                                // Adding 9 moves the frame into player 1's range; for example,
                                // direction 0 at moveStep 1 gives 10.
                                animTimer[1] = (byte)(stepFrames[moveStep] + 0 + 9);
                            }
                            else if (playerDirection[1] == 1)
                            {
                                animTimer[1] = (byte)(stepFrames[moveStep] + 3 + 9);
                            }
                            else if (playerDirection[1] == 2)
                            {
                                animTimer[1] = (byte)(stepFrames[moveStep] + 6 + 9);
                            }
                            else if (playerDirection[1] == 3)
                            {
                                animTimer[1] = (byte)(stepFrames[moveStep] + 3 + 9);
                            }

                            spriteId = animTimer[1];
                            curImageIndex = 2;

                            if (playerDirection[1] == 3)
                            {
                                spriteId |= 8192;
                            }

                            curDepth = playerY[1];
                            queueCell(1);
                        }
                        else
                        {
                            if (firing[1])
                            {
                                cellWidth = 15;
                                cellHeight = 24;
                                cellOffX = cellWidth >> 1;
                                cellOffY = 23;

                                if (playerDirection[1] == 0)
                                {
                                    spriteId = fireFramesUp[animTimer[1] >> 4];
                                }
                                else if (playerDirection[1] == 1)
                                {
                                    spriteId = fireFramesRight[animTimer[1] >> 4];
                                }
                                else if (playerDirection[1] == 2)
                                {
                                    spriteId = fireFramesDown[animTimer[1] >> 4];
                                }
                                else
                                {
                                    spriteId = fireFramesLeft[animTimer[1] >> 4];
                                }

                                curImageIndex = 3;
                            }
                            else if (!stepping)
                            {
                                if (playerDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (playerDirection[1] == 1)
                                {
                                    animTimer[1] = 12;
                                }
                                else if (playerDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }
                                else if (playerDirection[1] == 3)
                                {
                                    animTimer[1] = 12;
                                }

                                spriteId = animTimer[1];
                                curImageIndex = 2;
                            }
                            else
                            {
                                if (playerDirection[1] == 0)
                                {
                                    animTimer[1] = (byte)(stepFrames[moveStep] + 0 + 9);
                                }
                                else if (playerDirection[1] == 1)
                                {
                                    animTimer[1] = (byte)(stepFrames[moveStep] + 3 + 9);
                                }
                                else if (playerDirection[1] == 2)
                                {
                                    animTimer[1] = (byte)(stepFrames[moveStep] + 6 + 9);
                                }
                                else if (playerDirection[1] == 3)
                                {
                                    animTimer[1] = (byte)(stepFrames[moveStep] + 3 + 9);
                                }

                                spriteId = animTimer[1];
                                curImageIndex = 2;
                            }

                            if (playerDirection[1] == 3)
                            {
                                spriteId |= 8192;
                            }

                            curDepth = playerY[1];
                            queueCell(1);
                        }
                    }
                    else
                    {
                        if (portalPhase == 0)
                        {
                            // The player itself appears only at moveStep 0, in frame 9 or 15 for
                            // directions 0 and 2; other directions reuse whatever animTimer[1]
                            // already holds.
                            if (moveStep == 0)
                            {
                                if (playerDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (playerDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }

                                spriteId = animTimer[1];
                                curDepth = playerY[1];
                                queueCell(1);
                            }

                            // The effect frame is 18 + moveStep (18, 19, 20), with depth 256 past
                            // the player's, one whole unit on the 8.8 scale.
                            spriteId = 18 + moveStep;
                            curDepth = playerY[1] + 256;
                            queueCell(1);
                        }
                        else if (portalPhase == 2)
                        {
                            // Reverse order: the player shows at the last step, moveStep 2, and
                            // the effect runs 20, 19, 18.
                            if (moveStep == 2)
                            {
                                if (playerDirection[1] == 0)
                                {
                                    animTimer[1] = 9;
                                }
                                else if (playerDirection[1] == 2)
                                {
                                    animTimer[1] = 15;
                                }

                                spriteId = animTimer[1];
                                curDepth = playerY[1];
                                queueCell(1);
                            }

                            spriteId = 20 - moveStep;
                            curDepth = playerY[1] + 256;
                            queueCell(1);
                        }
                    }
                }
            }
            else if (!playerPresent[1] && inBossRoom)
            {
                drawX = playerX[1];
                drawY = curDepth = playerY[1];
                drawX -= cameraX;
                drawY -= cameraY;
                cellWidth = 14;
                cellHeight = 23;
                cellOffX = cellWidth >> 1;
                cellOffY = cellHeight - 1;
                curImageIndex = 2;

                if (bossState == 2)
                {
                    if (playerDirection[1] == 0)
                    {
                        // Here stepFrames is indexed by animTimer[1], not moveStep, so
                        // animTimer[1] must be 0–2. For example, 1 with direction 2 gives 1 + 6 +
                        // 9 = 16.
                        spriteId = (byte)(stepFrames[animTimer[1]] + 0 + 9);
                    }
                    else if (playerDirection[1] == 1)
                    {
                        spriteId = (byte)(stepFrames[animTimer[1]] + 3 + 9);
                    }
                    else if (playerDirection[1] == 2)
                    {
                        spriteId = (byte)(stepFrames[animTimer[1]] + 6 + 9);
                    }
                    else if (playerDirection[1] == 3)
                    {
                        spriteId = (byte)(stepFrames[animTimer[1]] + 3 + 9);
                    }

                    if (playerDirection[1] == 3)
                    {
                        spriteId |= 8192;
                    }
                }
                else
                {
                    spriteId = 15;
                }

                queueCell(1);
            }
        }
    }

    /**
     * Each time 20 units of GameCanvas2.tickStep build up, moves inventorySlot to the next nonzero
     * slot of inventory, wrapping from 4 to 0.
     */
    public static final void cycleInventorySlot()
    {
        // This guard ensures a nonzero slot exists, so the search loop below always ends.
        if (inventory[0] != 0 || inventory[1] != 0 || inventory[2] != 0 || inventory[3] != 0 || inventory[4] != 0)
        {
            inventoryTimer += GameCanvas2.tickStep;

            if (inventoryTimer >= 20)
            {
                // inventoryTimer is set to 0, not reduced by 20, so time beyond 20 in this step is not
                // carried over.
                inventoryTimer = 0;
                ++inventorySlot;

                if (inventorySlot == 5)
                {
                    inventorySlot = 0;
                }

                // Skips empty slots. For example, inventory {0, 2, 0, 1, 0} with inventorySlot 1 steps to
                // 2, finds it empty and stops at 3; a single nonzero slot is found again after a
                // full lap.
                while (inventory[inventorySlot] == 0)
                {
                    ++inventorySlot;

                    if (inventorySlot == 5)
                    {
                        inventorySlot = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the HUD on layer 0: health icons at the top left, a MM:SS timer centred at the top,
     * the current player's charges at screenHeight − 9 pixels, and the selected inventory slot at the
     * top right.
     */
    public static final void drawHud()
    {
        // health is 8.8 fixed point; for example, 700 gives fullUnits 2 and remainder 188.
        int fullUnits = health >> 8;
        int remainder = health - (fullUnits << 8);
        int baseSprite;

        // Two icon sets: 78 onward while inBossRoom is false, 26 onward while it is true.
        if (!inBossRoom)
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
        cellOffY = 0;
        cellOffX = 0;
        cellWidth = 9;
        cellHeight = 8;

        for (int unit = 0; unit < fullUnits; ++unit)
        {
            queueCell(0);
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

            queueCell(0);
        }

        int totalSeconds;
        int minutes;

        // escapeTicks counts 50 per second; for example, 4550 gives 91 seconds, shown as 01:31.
        if (escapeTimerRunning)
        {
            totalSeconds = escapeTicks / 50;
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
            drawText(GameCanvas2.screenWidth / 2 << 8, 512, alignHCenter, GameCanvas2.textBuffer.toString());
        }

        // The room timer shows only when no escape timer runs, so the two never overlap.
        if (roomTimerRunning && !escapeTimerRunning)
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
            drawText(GameCanvas2.screenWidth / 2 << 8, 512, alignHCenter, GameCanvas2.textBuffer.toString());
        }

        // The current player's charges: icon 2 or 6 at 1 pixel from the left and the value at 5
        // pixels (1280), both at (screenHeight − 9) << 8, since the subtraction binds before the shift.
        if (projectileCharges[playerIndex] != 0)
        {
            cellWidth = 6;
            cellHeight = 8;
            cellOffY = 0;
            cellOffX = 0;
            curImageIndex = 0;
            drawX = 256;
            drawY = GameCanvas2.screenHeight - 9 << 8;

            if (playerIndex == 0)
            {
                spriteId = 2;
            }
            else
            {
                spriteId = 6;
            }

            queueCell(0);
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append(projectileCharges[playerIndex]);
            drawText(1280, GameCanvas2.screenHeight - 9 << 8, 0, GameCanvas2.textBuffer.toString());
        }

        cellHeight = 12;
        cellWidth = 12;
        cellOffY = 0;
        cellOffX = 0;
        curImageIndex = 1;
        // Right edge: (screenWidth − 14) << 8, which leaves 2 pixels beyond the 12-pixel cell.
        drawX = GameCanvas2.screenWidth - (cellWidth + 2) << 8;
        drawY = 512;

        if (inventory[0] != 0 || inventory[1] != 0 || inventory[2] != 0 || inventory[3] != 0 || inventory[4] != 0)
        {
            // inventorySlot picks the icon for its slot; slot 4 uses 12 only when stage is 6 and
            // currentRoom is 11.
            switch (inventorySlot)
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
                    if (stage == 6 && currentRoom == 11)
                    {
                        spriteId = 12;
                    }
                    else
                    {
                        spriteId = 26;
                    }

                default:
            }

            queueCell(0);

            // A count such as "3X" is drawn right-aligned 16 pixels from the right edge, only when
            // the slot holds more than 1.
            if (inventory[inventorySlot] > 1)
            {
                GameCanvas2.textBuffer.setLength(0);
                GameCanvas2.textBuffer.append(inventory[inventorySlot]).append("X");
                drawText(GameCanvas2.screenWidth - 16 << 8, 512, alignRight, GameCanvas2.textBuffer.toString());
            }
        }
    }

    /**
     * Pages the open text box. When the game is not paused, key 4 or 5 has just been pressed and
     * more than 200 ms have passed since resumeTime, textFirstLine advances two lines, or on the last
     * page the box closes by clearing textBoxOpen.
     */
    public static final void updateTextBox()
    {
        int lineCount;

        // The line count comes from the same string drawTextBox shows, so the paging matches what is
        // drawn.
        if (scriptRunning)
        {
            lineCount = countLines(scriptLines[textIndex]);
        }
        else
        {
            lineCount = countLines(signTextShown[currentRoom]);
        }

        if (!GameCanvas2.gamePaused)
        {
            lastScrollTime = System.currentTimeMillis();

            if (lastScrollTime - resumeTime > 200L && (GameCanvas2.keyHit[4] || GameCanvas2.keyHit[5]))
            {
                // Advances while lines remain past this page. For example, with 5 lines
                // textFirstLine goes 0, 2, 4, and the next press closes the box because 4 is not
                // below 3.
                if (textFirstLine < lineCount - 2)
                {
                    textFirstLine += 2;
                }
                else
                {
                    textBoxOpen = false;
                }

                // This also runs if textBoxOpen was already false. On close, with scriptRunning set the
                // script position moves on by 2 and opState restarts at 0; the page and text index
                // go back to 0 for the next box.
                if (!textBoxOpen)
                {
                    if (scriptRunning)
                    {
                        scriptPos += 2;
                        opState = 0;
                    }

                    textFirstLine = 0;
                    textIndex = 0;
                }
            }
        }
    }

    /**
     * Draws a 10 by 2 tile frame with its top at screenHeight − 26 pixels, then two wrapped lines
     * starting 2 pixels lower, beginning at line textFirstLine.
     */
    public static final void drawTextBox()
    {
        drawBox(10, 2, GameCanvas2.screenHeight - 26, (byte)0);

        if (scriptRunning)
        {
            drawWrapped(GameCanvas2.screenHeight - 24 << 8, scriptLines[textIndex], textFirstLine, 2);
        }
        else
        {
            drawWrapped(GameCanvas2.screenHeight - 24 << 8, signTextShown[currentRoom], textFirstLine, 2);
        }
    }

    // Lines break at the last space within 18 characters of the line start.
    public static final int countLines(String text)
    {
        // The wrap rule must stay the same as in drawWrapped, or updateTextBox's page count would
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

                drawText(GameCanvas2.screenWidth >> 1 << 8, y, alignHCenter, GameCanvas2.textBuffer.toString());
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
     * row at pixel top, through queueCell on the given layer.
     */
    public static final void drawBox(int columns, int rows, int top, byte layer)
    {
        curImageIndex = 1;
        cellHeight = 12;
        cellWidth = 12;
        cellOffY = 0;
        cellOffX = 0;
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

                queueCell(layer);
                drawX += tileSize << 8;
            }

            drawY += tileSize << 8;
        }
    }

    /*
     * Holds the whole game state as static arrays indexed by the current room and a slot number, and
     * advances that state one frame at a time. Timed shots and missiles are spawned from 8-step bit
     * patterns and moved along one row. Blocks animate, reveal and are picked up, the player's two
     * active projectiles advance, and contact damage is applied. Every hit test compares tile
     * coordinates with playerCol/playerRow at playerIndex, and damage always requires blinkCounter to
     * be zero before calling checkGameOver. collisionMap is a grid of direction bits that these
     * methods both read and overwrite, so all room arrays and the tile sizes must be set before any
     * update runs.
     */
	/**
	 * Runs per frame over the current room's active blocks: hit blocks advance their timer until
	 * done, and a done block is picked up when stepFinished is set and the player stands on its tile.
	 */
	public static final void collectItems() {
		for (int i = 0; i < blockCount[currentRoom]; i++) {
			if (!blockActive[currentRoom][i])
				continue;

			// blocks that were hit but are not finished yet animate
			if (blockHit[i] && !blockOpened[currentRoom][i]) {
				// At 16 per time step a timer from 0 reaches 96 after six calls with tickStep 1;
				// the block is then done and its tile loses all collision bits.
				blockTimers[i] += 16 * GameCanvas2.tickStep;
				if (blockTimers[i] >= 96) {
					blockHit[i] = true;
					blockOpened[currentRoom][i] = true;
					blockTimers[i] = 64;
					// clear the block's collision tile
					byte tx = blockCol[currentRoom][i];
					byte ty = blockRow[currentRoom][i];
					collisionMap[ty * mapWidth + tx] = 0;
				}
				continue;
			}

			// item blocks that are done: check for pickup
			if (blockOpened[currentRoom][i] && stepFinished) {
				byte tx = blockCol[currentRoom][i];
				byte ty = blockRow[currentRoom][i];
				// player walks onto the item tile
				if (playerCol[playerIndex] == tx
						&& playerRow[playerIndex] == ty) {
					// Deactivated before the effect is applied, so a block is collected only once.
					blockActive[currentRoom][i] = false;
					switch (blockTypes[currentRoom][i]) {
					case 0: // restores health
						// For example 640 + 256 = 896, clamped to 768.
						health += 256;
						if (health > 768)
							health = 768;
						SoundPlayer.playClip(4, false);
						break;
					case 1:
					case 2:
					case 3:
						if (inventory[0] == 0 && inventory[1] == 0 && inventory[2] == 0 && inventory[3] == 0 && inventory[4] == 0) {
							inventorySlot = 0;
						}
						inventory[0] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 4:
						if (inventory[0] == 0 && inventory[1] == 0 && inventory[2] == 0 && inventory[3] == 0 && inventory[4] == 0) {
							inventorySlot = 1;
						}
						inventory[1] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 5:
						if (inventory[0] == 0 && inventory[1] == 0 && inventory[2] == 0 && inventory[3] == 0 && inventory[4] == 0) {
							inventorySlot = 2;
						}
						inventory[2] += 1;
						SoundPlayer.playClip(4, false);
						break;
					case 6:
						if (inventory[0] == 0 && inventory[1] == 0 && inventory[2] == 0 && inventory[3] == 0 && inventory[4] == 0) {
							inventorySlot = 3;
						}
						inventory[3] += 1;
						SoundPlayer.playClip(4, false);
						// In stages 4 and 5 this also loads a script; stage 4 uses
						// levelScripts[13].
						if (stage >= 4 && stage <= 5) {
							loadScript(levelScripts[stage * 3+1]);
						}
						break;
					case 7:
						if (inventory[0] == 0 && inventory[1] == 0 && inventory[2] == 0 && inventory[3] == 0 && inventory[4] == 0) {
							inventorySlot = 4;
						}
						inventory[4] += 1;
						SoundPlayer.playClip(4, false);	
						break;
					case 8: // refills the player's charges
						// For example 25 + 10 = 35, clamped to 30.
						projectileCharges[playerIndex] += 10;
						if (projectileCharges[playerIndex] > 30)
							projectileCharges[playerIndex] = 30;
						SoundPlayer.playClip(4, false);
						break;
					}
				}
			}
		}
	}

	/**
	 * For each shooter tile, counts down its reload timer; on expiry it may spawn a shot from its
	 * bit pattern, then it moves live shots along the shooter's row and tests walls and the
	 * player.
	 */
	public static final void updateShots() {
		for (int idx = 0; idx < shooterCount[currentRoom]; idx++) {
			shooterTimer[idx] -= GameCanvas2.frameDelta;
			if (shooterTimer[idx] <= 0) {
				// The reload restarts from the per-shooter period, so one pattern step passes per
				// period.
				shooterTimer[idx] = shooterPeriod[currentRoom][idx];

				// fire a shot when the pattern bit for this phase is set
				if ((shooterPattern[currentRoom][idx] & (1 << shooterStep[idx])) != 0) {
					// At most two shots per shooter are alive; if both slots are busy, this
					// step's shot is skipped.
					for (int k = 0; k < 2; k++) {
						if (!shotActive[idx * 2 + k]) {
							shotActive[idx * 2 + k] = true;
							shotX[idx * 2 + k] = (shooterCol[currentRoom][idx]
									* tileWidth + tileWidth / 2) << 8;
							SoundPlayer.playClip(0, false);
							break;
						}
					}
				}
				// Wraps the step to 0 to 7, so shooterPattern repeats every eight reloads.
				shooterStep[idx]++;
				shooterStep[idx] &= 7;
			}

			for (int k = 0; k < 2; k++) {
				if (shotActive[idx * 2 + k]) {
					// 768 per time step is 3 pixels in fixed point, signed by the shooter
					// direction.
					shotX[idx * 2 + k] += shooterDir[currentRoom][idx]
							* 768 * GameCanvas2.tickStep;
					int bulletTileX = (shotX[idx * 2 + k] >> 8) / tileWidth;
					int bulletTileY = shooterRow[currentRoom][idx];
					byte moveDir = shooterDir[currentRoom][idx];
					// While still inside the shooter's own column, the shot skips wall and player
					// tests.
					if (bulletTileX != shooterCol[currentRoom][idx]) {
						if (bulletTileX < 0 || bulletTileX >= mapWidth
								|| bulletTileY < 0 || bulletTileY >= mapHeight) {
							shotActive[idx * 2 + k] = false;
						} else if ((moveDir > 0 && (collisionMap[bulletTileY
								* mapWidth + bulletTileX]
								& 8) != 0)
								|| (moveDir < 0 && (collisionMap[bulletTileY
										* mapWidth + bulletTileX]
										& 4) != 0)) {
							// wall hit
							boolean found = false;
							// A wall bit does not stop the shot on a listed hazard tile.
							for (int h = 0; h < hazardCount[currentRoom]; h++) {
								if (bulletTileX == hazardCol[currentRoom][h]
										&& bulletTileY == hazardRow[currentRoom][h]) {
									found = true;
								}
							}
							if (!found) {
								shotActive[idx * 2 + k] = false;
							}
						}
						// player hit check
						if (bulletTileX == playerCol[playerIndex]
								&& bulletTileY == playerRow[playerIndex]) {
							// The shot stays alive after hitting; only blinkCounter limits repeat
							// damage.
							if (blinkCounter == 0) {
								health -= 128;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same scheme as updateShots at twice the speed (1536 per time step) and 64 damage, except
	 * that a missile is removed when it hits the player.
	 */
	public static final void updateMissiles() {
		for (int idx = 0; idx < launcherCount[currentRoom]; idx++) {
			launcherTimer[idx] -= GameCanvas2.frameDelta;
			if (launcherTimer[idx] <= 0) {
				launcherTimer[idx] = launcherPeriod[currentRoom][idx];
				// spawn a missile when the pattern bit for this phase is set
				if ((launcherPattern[currentRoom][idx] & (1 << launcherStep[idx])) != 0) {
					for (int k = 0; k < 2; k++) {
						if (!missileActive[idx * 2 + k]) {
							missileActive[idx * 2 + k] = true;
							missilePosX[idx * 2 + k] = (launcherCol[currentRoom][idx]
									* tileWidth + tileWidth / 2) << 8;
							SoundPlayer.playClip(1, false);
							break;
						}
					}
				}
				launcherStep[idx]++;
				launcherStep[idx] &= 7;
			}

			for (int j = 0; j < 2; j++) {
				if (missileActive[idx * 2 + j]) {
					missilePosX[idx * 2 + j] += launcherDir[currentRoom][idx]
							* 1536 * GameCanvas2.tickStep;
					int mx = (missilePosX[idx * 2 + j] >> 8) / tileWidth;
					int my = launcherRow[currentRoom][idx];
					byte dir = launcherDir[currentRoom][idx];
					if (mx != launcherCol[currentRoom][idx]) {
						// wall collision
						if (mx < 0 || mx >= mapWidth || my < 0
								|| my >= mapHeight) {
							missileActive[idx * 2 + j] = false;
						} else if ((dir > 0 && (collisionMap[my * mapWidth + mx]
								& 8) != 0)
								|| (dir < 0 && (collisionMap[my * mapWidth + mx]
										& 4) != 0)) {
							boolean found = false;
							for (int h = 0; h < hazardCount[currentRoom]; h++) {
								if (mx == hazardCol[currentRoom][h]
										&& my == hazardRow[currentRoom][h]) {
									found = true;
								}
							}
							if (!found) {
								missileActive[idx * 2 + j] = false;
							}
						}
						// player hit
						if (mx == playerCol[playerIndex]
								&& my == playerRow[playerIndex]) {
							if (blinkCounter == 0) {
								missileActive[idx * 2 + j] = false;
								health -= 64;
								blinkCounter = 20;
								checkGameOver();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Per-tick rules: respawns the refill item, ramps crateBreakProgress, ends the escape and room timers,
	 * then advances both active projectiles and stops them on walls or entities.
	 */
	public static final void tickGame() {
		// respawn a refill item when the first player's charges run low
		if (inBossRoom) {
			// Block slot 0 is reused for the refill item and placed in the quadrant away from
			// player 0, for example column 8 and row 3 give tile (1, 10).
			if (projectileCharges[0] < 10 && !blockActive[currentRoom][0]) {
				int tx;
				if (playerCol[0] > 6)
					tx = 1;
				else
					tx = 10;
				int ty;
				if (playerRow[0] > 6)
					ty = 2;
				else
					ty = 10;
				// All four bits block the tile until the item is collected.
				collisionMap[ty * mapWidth + tx] = 15;
				blockActive[currentRoom][0] = true;
				blockTypes[currentRoom][0] = 8;
				blockHit[0] = false;
				blockOpened[currentRoom][0] = false;
				blockCol[currentRoom][0] = (byte) tx;
				blockRow[currentRoom][0] = (byte) ty;
				blockTimers[0] = 0;
			}
		}
		if (crateBreakState == 1) {
			crateBreakProgress += 8;
			if (crateBreakProgress >= 32) {
				crateBreakProgress = 32;
				crateBreakState = 2;
			}
		}
		// escapeTimerRunning is cleared so this fires once.
		if (escapeTimerRunning && escapeTicks <= 0) {
			health = 0;
			checkGameOver();
			escapeTimerRunning = false;
		}
		// Ending the countdown disables type-5 actions, starts the crate break and opens the crate
		// tiles.
		if (roomTimerRunning && !escapeTimerRunning && countdownTicks <= 0) {
			roomTimerRunning = false;
			// deactivate type-5 actions
			for (int i = 0; i < actionCount[currentRoom]; i++) {
				if (actionTypes[currentRoom][i] == 5) {
					actionActive[currentRoom][i] = false;
				}
			}
			crateBreakState = 1;
			crateBreakProgress = 0;
			// clear the collision tiles under crate positions
			for (int i = 0; i < crateCount[currentRoom]; i++) {
				int col = (crateX[currentRoom][i] >> 8) / tileWidth;
				int row = (crateY[currentRoom][i] >> 8) / tileHeight;
				collisionMap[row * mapWidth + col] = 0;
			}
		}

		for (int side = 0; side < 2; side++) {
			if (!projectileActive[side])
				continue;

			projectileDrawX[side] += 2304 * projectileDirX[side];
			projectileDrawY[side] += 2304 * projectileDirY[side];
			projectileX[side] += 2304 * projectileDirX[side];
			projectileY[side] += 2304 * projectileDirY[side];

			// Picks the collisionMap bit for the direction of travel: 2 up, 1 down, 8 left and 4
			// right.
			int dirMask;
			if (projectileDirY[side] == -1)
				dirMask = 2;
			else if (projectileDirY[side] == 1)
				dirMask = 1;
			else if (projectileDirX[side] == -1)
				dirMask = 8;
			else
				dirMask = 4;

			// stop at wall
			int tileCol = (projectileX[side] >> 8) / tileWidth;
			int tileRow = (projectileY[side] >> 8) / tileHeight;
			// Leaving the map always stops the projectile; a wall bit stops it unless the
			// half-resolution tile is 21 or the tile is a hazard.
			if (tileCol < 0 || tileCol >= mapWidth || tileRow < 0
					|| tileRow >= mapHeight) {
				projectileActive[side] = false;
			} else if ((collisionMap[tileRow * mapWidth + tileCol]
					& dirMask) != 0) {
				byte tt = tileMap[(tileRow >> 1) * (mapWidth >> 1)
						+ (tileCol >> 1)];
				if (tt != 21) {
					boolean onHazard = false;
					for (int h = 0; h < hazardCount[currentRoom]; h++) {
						if (tileCol == hazardCol[currentRoom][h]
								&& tileRow == hazardRow[currentRoom][h]) {
							onHazard = true;
							break;
						}
					}
					if (!onHazard)
						projectileActive[side] = false;
				}
			}

			// stop at entity
			if (projectileActive[side]) {
				// Entities in modes 3, 4 and 5 are passed through.
				for (int idx = 0; idx < entityCounts[currentRoom]; idx++) {
					if (entityMode[currentRoom][idx] == 4
							|| entityMode[currentRoom][idx] == 3
							|| entityMode[currentRoom][idx] == 5)
						continue;

					int dx, dy;
					if (entityKind[currentRoom][idx] == 2) {
						dx = bossX - projectileX[side];
						dy = bossY - projectileY[side];
					} else {
						dx = entityPosX[idx] - projectileX[side];
						dy = entityPosY[idx] - projectileY[side];
					}
					// Contact means both axis offsets are under 6 whole pixels after dropping the
					// fraction.
					if ((projectileDirX[side] == 0 && GameCanvas2.abs(dy >> 8) < 6 && GameCanvas2.abs(dx >> 8) < 6)
							|| (projectileDirY[side] == 0 && GameCanvas2.abs(dx >> 8) < 6 && GameCanvas2.abs(dy >> 8) < 6)) {
						// A kind-2 entity only stops the projectile when bossScriptStarted[1] is set and
						// bossState is below 2.
						if (entityKind[currentRoom][idx] != 2
								|| (entityKind[currentRoom][idx] == 2
										&& bossScriptStarted[1] && bossState < 2)) {
							projectileActive[side] = false;

							// Damage is applied only when the cooldown is zero, so one contact
							// cannot hit twice within the cooldown.
							if (entityHurtTimer[idx] == 0) {
								if (projectileOwner[side] == 0) {
									entityHealth[idx] -= 256;
								} else {
									entityHealth[idx] -= 172;
								}
								entityHurtTimer[idx] = 10;
							}
							if (entityHealth[idx] <= 0) {
								entityHealth[idx] = 0;
								entityMode[currentRoom][idx] = 3;
								entityHurtTimer[idx] = 0;
								entityPhase[idx] = 0;
								SoundPlayer.playClip(9, false);
							}
						}
						if (entityKind[currentRoom][idx] == 2 && bossScriptStarted[1]
								&& bossState < 2) {
							// The eighth such contact forces entities 1 and 2 into mode 3 unless
							// they are already in mode 3 or 4.
							if (++bossHits == 8) {
								bossHits = 0;
								bossState = 2;
								if (entityMode[currentRoom][1] != 4
										&& entityMode[currentRoom][1] != 3)
									entityMode[currentRoom][1] = 3;
								if (entityMode[currentRoom][2] != 4
										&& entityMode[currentRoom][2] != 3)
									entityMode[currentRoom][2] = 3;

								if (playerCol[0] > 2) {
									walkTargetCol = (byte) (playerCol[0] - 1);
								} else {
									walkTargetCol = (byte) (playerCol[0] + 1);
								}
								walkTargetRow = playerRow[0];
								if (playerCol[1] == walkTargetCol) {
									partnerWalkLeg = 1;
								} else {
									partnerWalkLeg = 0;
								}
							}
						}
						// Stops the entity scan once this projectile has been stopped.
						if (!projectileActive[side])
							break;
					}
				}
			}
		}
	}

	/**
	 * For each active projectile, chooses sprite, cell size and half sizes from projectileOwner and
	 * direction, moves side 1 one pixel across its path, converts to screen space with the camera,
	 * then calls queueCell(1).
	 */
	public static final void drawProjectiles() {
		for (int side = 0; side < 2; side++) {
			if (!projectileActive[side]) {
				continue;
			}
			for (int pass = 0; pass < 2; pass++) {
				drawX = projectileDrawX[side];
				drawY = projectileDrawY[side];
				curDepth = drawY;
				curImageIndex = 1;
				if (projectileOwner[side] == 0) {
					if (projectileDirY[side] == -1 || projectileDirY[side] == 1) {
						cellWidth = 1;
						cellHeight = 2;
						if (projectileDirY[side] == -1) {
							spriteId = 500;
						} else {
							spriteId = 464;
						}
						drawX += (side << 8);
					} else if (projectileDirX[side] == -1 || projectileDirX[side] == 1) {
						cellWidth = 2;
						cellHeight = 1;
						if (projectileDirX[side] == -1) {
							spriteId = 568;
						} else {
							spriteId = 569;
						}
						drawY += (side << 8);
					}
					// Half extents, for example a 4-by-1 sprite gives 2 and 0.
					cellOffX = cellWidth >> 1;
					cellOffY = cellHeight >> 1;
				} else {
					if (projectileDirY[side] == -1 || projectileDirY[side] == 1) {
						cellWidth = 1;
						cellHeight = 4;
						if (projectileDirY[side] == -1) {
							spriteId = 249;
						} else {
							spriteId = 231;
						}
						drawX += (side << 8);
					} else if (projectileDirX[side] == -1 || projectileDirX[side] == 1) {
						cellWidth = 4;
						cellHeight = 1;
						if (projectileDirX[side] == -1) {
							spriteId = 348;
						} else {
							spriteId = 349;
						}
						drawY += (side << 8);
					}
					cellOffX = cellWidth >> 1;
					cellOffY = cellHeight >> 1;
				}
				drawX -= cameraX;
				drawY -= cameraY;
				queueCell(1);
			}
		}
	}

	/**
	 * Loads the stage's closing script when its pickup counter is nonzero, for example stage 0
	 * with inventory[1] loads levelScripts[2]; stages 4 and 5 also need the player below the altar
	 * tile.
	 */
	public static final void checkLevelComplete() {
		if (stage == 0) {
			if (inventory[1] != 0) {
				loadScript(levelScripts[stage * 3+2]);
				nextLevelPending = true;
				return;
			}
		} else if (stage >= 1 && stage <= 3) {
			if (inventory[2] != 0) {
				loadScript(levelScripts[stage * 3+2]);
				nextLevelPending = true;
				return;
			}
		} else if (stage >= 4 && stage <= 5) {
			if (inventory[3] != 0) {
				if (altarRoom == currentRoom && stepFinished) {
					byte tx = altarCol;
					int ty = altarRow;
					ty += 1;
					if (playerCol[playerIndex] == tx
							&& playerRow[playerIndex] == ty) {
						loadScript(levelScripts[stage * 3+2]);
						nextLevelPending = true;
						return;
					}		
				}
			}
		} else if (stage == 6) {
			if (bossDefeated) {
				if (currentRoom == 0) {
					if (stepFinished && playerCol[playerIndex] <= 13) {
						if (!bossScriptStarted[3]) {
							// Stage 6 uses levelScripts[21], and bossScriptStarted[3] keeps it from loading
							// again.
							loadScript(levelScripts[stage * 3 + 3]);
							bossScriptStarted[3] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Any health at or below zero is clamped to zero and sets panelSliding and gameOver; every damage site
	 * calls this after subtracting.
	 */
	public static final void checkGameOver() {
		if (health <= 0) {
			health = 0;
			panelSliding = true;
			gameOverTimer = 0;
			gameOver = true;
			SoundPlayer.playClip(11, false);
		}
	}

	/**
	 * Enables type-4 actions while roomSolved is set and type-2 actions while entitiesDefeated is
	 * set, for the current room only.
	 */
	public static final void openActionTiles() {
		for (int idx = 0; idx < actionCount[currentRoom]; idx++) {
			if (actionTypes[currentRoom][idx] == 4
					&& !actionActive[currentRoom][idx] && roomSolved[currentRoom]) {
				actionActive[currentRoom][idx] = true;
			}
			if (actionTypes[currentRoom][idx] == 2
					&& !actionActive[currentRoom][idx]
							&& entitiesDefeated[currentRoom]) {
				actionActive[currentRoom][idx] = true;
			}
		}
	}

	/**
	 * For each entity, applies contact damage when it shares the player's tile, then either runs
	 * down its cooldown or runs its mode.
	 */
	public static final void updateEnemies() {
		for (int idx = 0; idx < entityCounts[currentRoom]; idx++) {
			int tileX, tileY;
			if (entityKind[currentRoom][idx] == 2) {
				tileX = (bossX >> 8) / tileWidth;
				tileY = (bossY >> 8) / tileHeight;
			} else {
				tileX = (entityPosX[idx] >> 8) / tileWidth;
				tileY = (entityPosY[idx] >> 8) / tileHeight;
			}
			if (tileX == playerCol[playerIndex]
					&& tileY == playerRow[playerIndex]
					&& blinkCounter == 0
					&& (entityMode[currentRoom][idx] != 3 && entityMode[currentRoom][idx] != 4
					&& entityMode[currentRoom][idx] != 5)) {
			switch (entityKind[currentRoom][idx]) {
			case 0:
				health -= 192;
				blinkCounter = 20;
				checkGameOver();
				break;
			case 1:
				health -= 128;
				blinkCounter = 20;
				checkGameOver();
				break;
			case 2:
				// Kind 2 hurts only without bossDefeated, with bossEnabled and before bossState 2.
				if (!bossDefeated && bossEnabled) {
					if (bossState < 2) {
						health -= 128;
						blinkCounter = 20;
						checkGameOver();
					}
				}
				break;
			}
		}
			
			if (entityHurtTimer[idx] != 0) {
				entityHurtTimer[idx] -= GameCanvas2.tickStep;
				if (entityHurtTimer[idx] < 0)
					entityHurtTimer[idx] = 0;
			} else if (entityKind[currentRoom][idx] != 2) {
				// Runs only for non-kind-2 entities whose cooldown is zero.
				switch (entityMode[currentRoom][idx]) {
				case 0:
					patrolUnit(idx);
					break;
				case 1:
					chaseUnit(idx);
					break;
				case 2:
					attackWithUnit(idx);
					break;
				case 3: {
					// Three calls at 16 reach 48, after which the entity is counted as defeated.
					entityPhase[idx] += 16;
					if (entityPhase[idx] >= 48) {
						entityPhase[idx] = 0;
						entityMode[currentRoom][idx] = 4;
						if (inBossRoom && bossState < 2) {
							bossUnitsLeft--;
							if (bossUnitsLeft == 0) {
								if (bossWaveCount >= 4) {
									bossState = 1;
									bossTimer = 0;
								}
							}
						}
						// 都显示完，检测消灭的数
						{
							// Counts the tracked entities and how many are in mode 4.
							int defeated = 0;
							int total = 0;
							for (int idx2 = 0; idx2 < entityCounts[currentRoom]; idx2++) {
								if (entityRequired[currentRoom][idx2]) {
									total++;
									if (entityMode[currentRoom][idx2] == 4) {
										defeated++;
									}
								}
							}
							// With no tracked entities the counts are both zero, so hidden type-2
							// blocks still appear, but the sound and entitiesDefeated need at least
							// one.
							if (defeated == total) {
								if (total > 0) {
									SoundPlayer.playClip(2, false);
									entitiesDefeated[currentRoom] = true;
								}
								for (int i = 0; i < blockCount[currentRoom]; i++) {
									if (blockTypes[currentRoom][i] == 2
											&& !blockActive[currentRoom][i]
											&& !blockHit[i]
											&& !blockOpened[currentRoom][i]) {
										// Revealed blocks get full collision until hit.
										blockActive[currentRoom][i] = true;
										byte tx = blockCol[currentRoom][i];
										byte ty = blockRow[currentRoom][i];
										collisionMap[ty * mapWidth + tx] = 15;
									}
								}
							}
						}
					}
				}
					break;
				case 4: // 消灭
					break;
				}
			} else {
				// Kind-2 entities with a zero cooldown go to updateBossFight instead of the mode switch.
				updateBossFight(idx);
			}
		}
	}


    /*
     * Runs the per-tick logic and the sprite setup for a tile-based stage with a player and a set of
     * path-following units, all kept in static fields that the rest of the program shares. Positions
     * are pixels shifted left by 8, and the per-room tables are indexed by currentRoom and then by
     * unit number. updateBossFight drives a four-state sequence in bossState: it respawns units 1 and 2,
     * walks the boss between fixed columns, steers the second playable character toward a target tile and
     * finally starts the escape. patrolUnit, chaseUnit and attackWithUnit each advance one unit and pass new
     * targets to planMove. drawUnits turns the resulting state into queueCell calls.
     */
	/**
	 * Advances bossState by one tick and does nothing unless bossScriptStarted[0] and bossEnabled are both
	 * set. State 0 counts bossTimer up and respawns units 1 and 2 each time it reaches 96. State
	 * 1 walks the boss sideways and state 2 steers the second playable character. State 3 retires the
	 * units and starts the escape.
	 */
	public static final void updateBossFight(int unit)
	{
	  	if (bossScriptStarted[0] && bossEnabled)
	  	{
	  		if (bossState == 0)
		  	{
		  		if (bossUnitsLeft == 0)
		  		{
		  			// This fires once, when bossWaveCount is 3 (3 + 1 gives 4) and bossUnitsLeft
		  			// is 0. It loads the script and parks units 1 and 2 in mode 5, which
		  			// drawUnits skips. It also centres the boss on its tile before the walk
		  			// of state 1 begins.
		  			int bb = bossWaveCount + 1;
		  			if (bb == 4 && !bossScriptStarted[1])
	  				{	
	  					loadScript(levelScripts[(stage * 3) + 1]);
	  					bossScriptStarted[1] = true;

	  					bossFacing = 1;
	  					bossTimer = 0;
	  					bossState = 1;
						entityMode[currentRoom][1] = 5;
						entityMode[currentRoom][2] = 5;
	  					bossX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
	  					bossY = (bossRow * tileHeight + (tileHeight / 2)) << 8;
	  					// Returning keeps the count below from also running in this tick.
	  					return;
	  				}
	  			}

		  		if (bossUnitsLeft == 0)
		  		{
					{
						// bossTimer climbs by 4 per time step and drops back to 48 on reaching
						// 96, so after the first respawn the next one takes 48 / (4 * tickStep)
						// ticks, 12 when tickStep is 1.
						bossTimer += 4 * GameCanvas2.tickStep;
						if (bossTimer >= 96)
						{
	  						SoundPlayer.playClip(10, false);
							bossTimer = 48;
							// A nonzero bossUnitsLeft sends later ticks to the branch that only
							// lowers bossTimer; this method never clears it.
							bossUnitsLeft = 2;

							// Only units 1 and 2 are respawned; unit 0 is left as it is.
							for(int spawnedUnit = 1; spawnedUnit < 3; spawnedUnit++)
							{
								{
									entityMode[currentRoom][spawnedUnit] = 1;
									entityChaseLeg[spawnedUnit] = 0;
									// unitSpawnCol supplies the column and unitSpawnRow the row, so unit 1
									// starts at tile (2, 6) and unit 2 at (9, 6).
									entityStartCol[currentRoom][spawnedUnit] = unitSpawnCol[spawnedUnit - 1];
									entityStartRow[currentRoom][spawnedUnit] = unitSpawnRow[spawnedUnit - 1];
									// The shift binds after the additions, so this is the tile
									// centre in fixed point, the same value as the parenthesized
									// form used elsewhere.
									entityPosX[spawnedUnit] = entityStartCol[currentRoom][spawnedUnit] * tileWidth + (tileWidth / 2) << 8;
									entityPosY[spawnedUnit] = entityStartRow[currentRoom][spawnedUnit] * tileHeight + (tileHeight / 2) << 8;
									entityPhase[spawnedUnit] = 0;
									entityHurtTimer[spawnedUnit] = 0;
									entityTargetRow[spawnedUnit] = 0;
									entityTargetCol[spawnedUnit] = 0;
									entityTrailStep[spawnedUnit] = 0;

									// planMove runs before the kind below is written, so any read
									// of entityKind inside it still sees the value from before
									// this respawn.
									planMove(spawnedUnit, entityStartCol[currentRoom][spawnedUnit], entityStartRow[currentRoom][spawnedUnit]);

									// The kind alternates every four respawns: bossWaveCount 0 to
									// 3 gives kind 0, 4 to 7 gives kind 1, and 8 to 11 gives kind
									// 0 again.
									entityKind[currentRoom][spawnedUnit] = (byte)((bossWaveCount / 4) & 1);
									if (entityKind[currentRoom][spawnedUnit] == 0)
									{
										entityHealth[spawnedUnit] = 512;
									}
									else
									{
										entityHealth[spawnedUnit] = 4 * 256;
									}
								}
							}

							// Swap the unit images when the kind changes
							if (bossWaveCount > 0)
							{
								// previousKind is the kind of the previous respawn and newKind the kind of
								// this one; they differ only at bossWaveCount 4, 8, 12 and so on.
								byte previousKind = (byte)(((bossWaveCount - 1) / 4) & 1);
								byte newKind = (byte)(((bossWaveCount - 0) / 4) & 1);

								if (previousKind != newKind)
								{
									isLoadingImage = true;
									// The old image is dropped and a collection is requested
									// before the new one is created, so the two are never held
									// together; isLoadingImage marks that gap. If createImage
									// throws, the IOException is ignored and slot 7 stays null.
									ImageCache.images[7] = null;
									System.gc();

									if (newKind == (byte)0)
									{
										// Load images
										try
								        	{ImageCache.images[7] = Image.createImage("/E1.png");}
								        	catch (IOException e) {}
									}
									else
									{
										// Load images
										try
								        	{ImageCache.images[7] = Image.createImage("/E2.png");}
								        	catch (IOException e) {}
									}
									isLoadingImage = false;
								}
							}
							
							// Raised last, so the kind and image choices above use the value from
							// before this respawn.
							bossWaveCount++;
						}
					}
				}
				else
				{
					// Below zero the timer is held at 0.
					bossTimer -= 4 * GameCanvas2.tickStep;
					if (bossTimer <= 0)
					{								
						bossTimer = 0;
					}
				}
		  	}
		  	else if (bossState == 1)
		  	{
		  		// Move boss
		  		bossX += (bossFacing << 1) << 8;
	  			// The boss moves 2 pixels per tick along bossFacing (1 or -1), and its column
	  			// is checked only on every sixth tick, that is every 12 pixels; bossTimer
	  			// therefore stays within 0..5 in this state.
	  			bossTimer += 1;
	  			if (bossTimer == 6)
	  			{
	  				bossTimer = 0;
		  			// Columns 2, 6 and 9 are the stops. At 2 and 9 the facing is reversed so the
		  			// next walk heads back, while at 6 it is kept.
		  			int bossColumn = ((bossX >> 8) / tileWidth);

					if (bossColumn == 2 || bossColumn == 6 || bossColumn == 9)
					{
						bossState = 0;
			  			if (bossColumn == 9)
						{
							bossFacing = -1;
						}
						else if (bossColumn == 2)
						{
							bossFacing = (byte)1;
						}
						bossTimer = 0;
					}
				}
		  	}
		  	else if (bossState == 2)
		  	{
	  			// bossFacing cycles through 0..3 every tick here, and drawUnits draws that
	  			// as a turning pose.
	  			bossFacing++;
	  			bossFacing &= 3;
	  					// rx and ry are the tile of the second playable character, taken from its
	  					// fixed-point position.
	  					int rx = ((playerX[1] >> 8) / tileWidth);
	  					int ry = ((playerY[1] >> 8) / tileHeight);
	  				int stepX = 0;
	  				int stepY = 0;
		  			if (partnerWalkLeg == 0)
		  			{
		  				// First, align horizontally by matching the current column
				    	if (walkTargetCol < rx)
				    	{
				    		playerDirection[1] = (byte)3;
				    		stepX = -1;
				    	}
				    	else if (walkTargetCol > rx)
				    	{
				    		playerDirection[1] = (byte)1;
				    		stepX = 1;
				    	}
				    	else
				    	{
		    				// column matches, so keep the current horizontal direction
				    		if (playerDirection[1] == 1)
				    		{
				    			stepX = 1;
				    		}
				    		else
				    		{
				    			stepX = -1;
				    		}
				    	}
		  			}
				    else
				    {
				    	// Then align vertically by comparing the current row
				    	if (walkTargetRow < ry)
				    	{
				    		playerDirection[1] = (byte)0;
				    		stepY = -1;
				    	}
				    	else if (walkTargetRow > ry)
				    	{
				    		playerDirection[1] = (byte)2;
				    		stepY = 1;
				    	}
				    	else
				    	{
		    				// row matches, so keep the current vertical direction
				    		if (playerDirection[1] == 0)
				    		{
				    			stepY = -1;
				    		}
				    		else
				    		{
				    			stepY = 1;
				    		}
				    	}
				    } 

				    // Each tick moves the character 4 pixels along one axis only, since just one of
				    // the two deltas is nonzero.
				    playerX[1] += (stepX << 2) << 8;
			    	playerY[1] += (stepY << 2) << 8;
				    
					animTimer[1]++;
				    // Every third tick (12 pixels) the column is checked to switch to the row leg,
				    // and the tile entries are compared with the target.
				    if (animTimer[1] == 3)
				    {
				    	animTimer[1] = 0;

				    	int partnerCol = ((playerX[1] >> 8) / tileWidth);
				    	if (partnerWalkLeg == 0)
				    	{
					    	if (partnerCol == walkTargetCol)
					    	{
					    		partnerWalkLeg = 1;
					    	}
				    	}

				    	// Reaching the target tile activates the second character and loads the next
				    	// script, but bossState is not changed here.
				    	if (playerCol[1] == walkTargetCol && playerRow[1] == walkTargetRow)
			  			{
			  				playerPresent[1] = true;
			  				loadScript(levelScripts[(stage * 3) + 2]);
			  				bossScriptStarted[2] = true;
			  			}
				    }
		  	}  	
		  	else if (bossState == 3)
			{
				// From a timer of 0, three ticks (16, 32, 48) finish this state, and bossTimer is
				// left at 32.
				bossTimer += 16;
				if (bossTimer >= 48)
				{
					bossTimer = 32;

					// Units already in mode 3 or 4 keep their mode, so they are not put back into
					// mode 3.
					if (entityMode[currentRoom][1] != 4 && entityMode[currentRoom][1] != 3)
						entityMode[currentRoom][1] = 3;
					if (entityMode[currentRoom][2] != 4 && entityMode[currentRoom][2] != 3)
						entityMode[currentRoom][2] = 3;

					// Clearing bossEnabled stops updateBossFight from doing anything more and also turns
					// off the boss drawing in drawUnits.
					bossEnabled = false;
					bossState = 0;

					escapeTicks = 6000;
					escapeTimerRunning = true;
				}
			}
	  	}
	}

	/**
	 * Advances a path-following unit by one tick. It works out the tile of its current path entry
	 * and steps 2 pixels toward it, rows first. It moves on to the next entry once a 6-tick check
	 * finds it on that tile. For kind 1 units it then looks for the player in a cone ahead.
	 */
	public static final void patrolUnit(int unit)
	{
		// Absolute paths use the entry at the current index directly as the target tile.
		if ((pathFlags[entityPath[currentRoom][unit]] & 64) != 0)
		{
			short cur = entityPathStep[currentRoom][unit];
			short p = pathStart[entityPath[currentRoom][unit]];
			entityTargetCol[unit] = (byte)pathPointCol[p + cur];
			entityTargetRow[unit] = (byte)pathPointRow[p + cur];
		}
		else
		{
			short cur = entityPathStep[currentRoom][unit];
			short p = pathStart[entityPath[currentRoom][unit]];
			// Relative paths add the offsets of entries 0 through cur to the start tile, so the
			// do-while always adds at least entry 0. Example: start (3, 5) with offsets (1, 0) and
			// (0, 2), and cur 1, gives target (4, 7).
			int r = 0;
			entityTargetCol[unit] = entityStartCol[currentRoom][unit];
			entityTargetRow[unit] = entityStartRow[currentRoom][unit];
			do
			{
				entityTargetCol[unit] += pathPointCol[p + r];
				entityTargetRow[unit] += (byte)pathPointRow[p + r];
			}
			while (++r <= cur);
		}

		int dx = 0;
		int dy = 0;

		int cx = ((entityPosX[unit] >> 8) / tileWidth);
		int cy = ((entityPosY[unit] >> 8) / tileHeight);
		// The row is closed first, then the column; on the target tile the unit keeps going in its
		// current facing until the 6-tick check moves the path on.
		if (entityTargetRow[unit] < cy)
		{
			entityFacing[unit] = (byte)0;
			dx = 0;
			dy = -1;
		}
		else if (entityTargetRow[unit] > cy)
		{
			entityFacing[unit] = (byte)2;
			dx = 0;
			dy = 1;
		}
		else if (entityTargetCol[unit] < cx)
		{
			entityFacing[unit] = (byte)3;
			dx = -1;
			dy = 0;
		}
		else if (entityTargetCol[unit] > cx)
		{
			entityFacing[unit] = (byte)1;
			dx = 1;
			dy = 0;
		}
		else
		{
			dx = 0;
			dy = 0;
			if (entityFacing[unit] == 0)
			{
				dy = -1;
			}
			else if (entityFacing[unit] == 1)
			{
				dx = 1;
			}
			else if (entityFacing[unit] == 2)
			{
				dy = 1;
			}
			else
			{
				dx = -1;
			}
		}

		{
			int speed = 2;
			entityPosX[unit] += (dx * speed) << 8;
			entityPosY[unit] += (dy * speed) << 8;
		}

		// stepped marks the tick on which the 6-tick counter rolled over; the tile and sight
		// checks happen only then.
		int stepped = 0;
		entityPhase[unit]++;
		if (entityPhase[unit] == 6)
		{
			stepped = 1;
			entityPhase[unit] = 0;

			{
				cx = ((entityPosX[unit] >> 8) / tileWidth);
				cy = ((entityPosY[unit] >> 8) / tileHeight);

				// On the target tile the entry index moves on. At the end it wraps to 1 for
				// absolute paths and to 0 for relative ones, which restarts the offset sum from
				// the start tile.
				if (cx == entityTargetCol[unit] && cy == entityTargetRow[unit])
				{
					entityPathStep[currentRoom][unit]++;
					if (entityPathStep[currentRoom][unit] == pathLength[entityPath[currentRoom][unit]])
					{
						if ((pathFlags[entityPath[currentRoom][unit]] & 64) != 0)
						{
							entityPathStep[currentRoom][unit] = 1;
						}
						else
						{
							entityPathStep[currentRoom][unit] = 0;
						}
					}
				}
			}
		}

		if (entityPhase[unit] == 0 && entityKind[currentRoom][unit] == 1 && stepped != 0)
		{
			// Detect if the player is within a 4-tile radius of the unit
			int dx1 = playerCol[(byte)playerIndex] - cx;
			// A squared tile distance up to 16 means within 4 tiles in a straight line: offsets
			// (3, 2) give 13 and pass, while (3, 3) give 18 and fail.
			int dy1 = playerRow[(byte)playerIndex] - cy;
			int dist = (dx1 * dx1) + (dy1 * dy1);

			if (dist <= (4 * 4))
			{
				// get the angle to the player from the unit
				int angle0 = computeAngle(dx1 << 12, dy1 << 12);
				// rotate by a quarter turn so the ranges below match the facings
				angle0 += 4 * 256;
				// The 0xFFF mask keeps the angle in 0..4095, so a full turn is 4096 and each
				// facing cone below spans 1024.
				angle0 &= 0xFFF;

				// determine if the player is within the quarter cone the unit is facing
				boolean inSight = false;
				switch (entityFacing[unit])
				{
					default: inSight = false; break;
					case 0:
					{
						// facing up / angle3584 - angle512
						if (angle0 >= 3584 || angle0 < 512) { inSight = true; }
					}
					break;

					case 1:
					{
						// facing right / angle512 - angle1536
						if (angle0 >= 512 && angle0 < 1536) { inSight = true; }
					}
					break;

					case 2:
					{
						// facing down / angle1536 - angle2560
						if (angle0 >= 1536 && angle0 < 2560) { inSight = true; }
					}
					break;

					case 3:
					{
						// facing left / angle2560 - angle 3584
						if (angle0 >= 2560 && angle0 < 3584) { inSight = true; }
					}
					break;
				}

				// if the unit can see the player
				if (inSight == true)
				{
					// only re-plan while fewer than two units are moving or catching
					int countMoving = 0;
					// The count includes this unit itself when its own mode is 1 or 2.
					for 
					(	int other = 0; 
						other < entityCounts[currentRoom]; 
						other++
					)
					{
						int otherMode = entityMode[currentRoom][other];
						if 
						(	otherMode == 1 
						|| 	otherMode == 2
						)
						{
							countMoving++;
						}
					}

					if (countMoving < (2))
					{ 
						planMove(unit, cx, cy);
					}
				}
			}
		}
	}

	/**
	 * Moves a unit toward the tile in entityTargetCol and entityTargetRow at 2 pixels per tick, column first
	 * and then row, as tracked by entityChaseLeg. Every 6 ticks it checks its tile: reaching the column
	 * switches to the row leg, and reaching the whole tile resets the leg and calls planMove. For
	 * kind 1 units it then tests whether a player stands on the unit's tile or on the one in front
	 * of it.
	 */
	public static final void chaseUnit(int unit)
	{
		int dx = 0;
		int dy = 0;
		int cx = ((entityPosX[unit] >> 8) / tileWidth);
		int cy = ((entityPosY[unit] >> 8) / tileHeight);
		if (entityChaseLeg[unit] == 0)
		{
			// First move horizontally toward the target column
	    	if (entityTargetCol[unit] < cx)
	    	{
	    		entityFacing[unit] = (byte)3;
	    		dx = -1;
	    	}
	    	else if (entityTargetCol[unit] > cx)
	    	{
	    		entityFacing[unit] = (byte)1;
	    		dx = 1;
	    	}
	    	else
	    	{
				// column matches, so check which direction to continue
	    		if (entityFacing[unit] == 1)
	    		{
	    			dx = 1;
	    		}
	    		else
	    		{
	    			dx = -1;
	    		}
	    	}
		}
		else
		{
			if (entityTargetRow[unit] < cy)
	    	{
	    		entityFacing[unit] = (byte)0;
	    		dx = 0;
	    		dy = -1;
	    	}
	    	else if (entityTargetRow[unit] > cy)
	    	{
	    		entityFacing[unit] = (byte)2;
	    		dx = 0;
	    		dy = 1;
	    	}
	    	else
	    	{
				// row matches, so check which direction to continue
	    		if (entityFacing[unit] == 0)
	    		{
	    			dy = -1;
	    		}
	    		else
	    		{
	    			dy = 1;
	    		}
	    	}
		}

	    {
	    	int speed = 2;
	    	entityPosX[unit] += (dx * speed) << 8;
    		entityPosY[unit] += (dy * speed) << 8;
	    }

		entityPhase[unit]++;
		if (entityPhase[unit] == 6)
		{
			entityPhase[unit] = 0;

		    int col = ((entityPosX[unit] >> 8) / tileWidth);
		    int row = ((entityPosY[unit] >> 8) / tileHeight);

		    // Only the column leg ends here; the row leg ends when the whole target tile is
		    // reached below.
		    if (entityChaseLeg[unit] == 0 && col == entityTargetCol[unit])
		    	entityChaseLeg[unit] = 1;

		    if (col == entityTargetCol[unit] && row == entityTargetRow[unit])
		    {
		    	entityChaseLeg[unit] = 0;
		    	planMove(unit, col, row);
		    	
			    // The tile in front comes from entityFacing, which can still hold a sideways facing
			    // on the tick the row leg begins.
			    if (entityKind[currentRoom][unit] == 1)
			    {
					int frontCol = col;
					int frontRow = row;

					// Example: a unit on (4, 5) facing 1 checks (5, 5), and facing 0 checks (4,
					// 4).
					if (entityFacing[unit] == 0)
					{
						frontRow = row - 1;
					}
					else if (entityFacing[unit] == 1)
					{
						frontCol = col + 1;
					}
					else if (entityFacing[unit] == 2)
					{
						frontRow = row + 1;
					}
					else
					{
						frontCol = col - 1;
					}

					// the unit caught a player on or in front of its tile
					if 
					(
						(frontCol == playerCol[(byte)0] && frontRow == playerRow[(byte)0]) ||
						(col == playerCol[(byte)0] && row == playerRow[(byte)0]) ||
						
						(playerPresent[1] && (frontCol == playerCol[(byte)1] && frontRow == playerRow[(byte)1])) ||
						(playerPresent[1] && (col == playerCol[(byte)1] && row == playerRow[(byte)1]))
					)
					{
						// Mode 2 makes drawUnits draw fixed frames for the facing instead of
						// walking frames; SoundPlayer.stopAll is called right after clip 7 is
						// started.
						entityMode[currentRoom][unit] = 2;
						SoundPlayer.playClip(7, false);
						SoundPlayer.stopAll();
						return;
					}
			    }
		    }
		    else
		    {
			    // The same catch test runs on ticks that did not end on the target tile, without
			    // calling planMove.
			    if (entityKind[currentRoom][unit] == 1)
			    {
					int frontCol = col;
					int frontRow = row;

					if (entityFacing[unit] == 0)
					{
						frontRow = row - 1;
					}
					else if (entityFacing[unit] == 1)
					{
						frontCol = col + 1;
					}
					else if (entityFacing[unit] == 2)
					{
						frontRow = row + 1;
					}
					else
					{
						frontCol = col - 1;
					}

					// the unit caught a player on or in front of its tile
					if 
					(
						(frontCol == playerCol[(byte)0] && frontRow == playerRow[(byte)0]) ||
						(col == playerCol[(byte)0] && row == playerRow[(byte)0]) ||
						
						(playerPresent[1] && (frontCol == playerCol[(byte)1] && frontRow == playerRow[(byte)1])) ||
						(playerPresent[1] && (col == playerCol[(byte)1] && row == playerRow[(byte)1]))
					)
					{
						entityMode[currentRoom][unit] = 2;
						SoundPlayer.playClip(7, false);
						SoundPlayer.stopAll();
					}
			    }
		    }
		}
	}

	/**
	 * Turns a unit toward the chosen player and raises entityPhase by 4 per tick. When entityPhase
	 * reaches 32, after 8 ticks, the unit calls planMove, goes to mode 1 and is recentred on its
	 * tile, and it hits the player if the player is closer than 18 pixels.
	 */
	public static final void attackWithUnit(int unit)
	{
		int cx = ((entityPosX[unit] >> 8) / tileWidth);
		int cy = ((entityPosY[unit] >> 8) / tileHeight);

		// Facing is chosen by priority: a player above gives 0, else a player to the right gives
		// 1, else a player below gives 2, and anything else gives 3, including the same tile.
		if (cy > playerRow[(byte)playerIndex])
		    entityFacing[unit] = (byte)0;
	    else if (cx < playerCol[(byte)playerIndex])
	    	entityFacing[unit] = (byte)1;
	    else if (cy < playerRow[(byte)playerIndex])
	    	entityFacing[unit] = (byte)2;
	    else
	    	entityFacing[unit] = (byte)3;

		int speed = 4;
		// drawUnits shows the first mode 2 pose of a kind 1 unit while this is below 16 and
		// the second from 16 on, which takes four ticks.
		entityPhase[unit] += speed;
		if (entityPhase[unit] >= 32)
		{
		    planMove(unit, cx, cy);

			entityMode[currentRoom][unit] = 1;

			entityPhase[unit] = 0;

			// Recentring puts the unit back on the tile grid before it resumes moving.
			entityPosX[unit] = (cx * tileWidth + (tileWidth / 2)) << 8;
			entityPosY[unit] = (cy * tileHeight + (tileHeight / 2)) << 8;
			
			int dx = playerX[(byte)playerIndex]-entityPosX[unit];
			int dy = playerY[(byte)playerIndex]-entityPosY[unit];

			// The difference is taken in fixed point and then shifted down to whole pixels,
			// rounding toward negative infinity.
			dx = dx>>8;
			dy = dy>>8;

			int len = dx * dx + dy * dy;
			// Example: offsets of 10 and 14 pixels give 296, which is under 324, so the player is
			// hit; 12 and 14 give 340 and miss.
			if (len < (18*18))
			{	
	  			// Damage the player
	  			health -= 192;
	  			{
	  				blinkCounter = (5 * 4);
	  				checkGameOver();
	  			}
			}
		}
	}

	/**
	 * Makes one queueCell(1) call per visible sprite: the boss first when bossEnabled is set,
	 * then each unit of the current room. The shared draw fields are written before each call, so
	 * each sprite's values must be complete before its call. Any exception ends the rest of this
	 * call's drawing silently.
	 */
	public static final void drawUnits()
	{
		try
		{
		{
			if (bossEnabled)
			{
				// With the script running and inBossRoom false, the boss is drawn at the centre of
				// bossCol/bossRow rather than at bossX/Y.
				if (scriptRunning && inBossRoom == false)
				{
					if (opcode == (byte)9)
					{
						// bossTimer >> 4 picks the frame: 0..15 gives sprite 20, 16..31 gives 19
						// and 32..47 gives 18, and from 48 on sprite 6 of image 7 is used.
						int frame = bossTimer >> 4;
						if (frame <= 2)
						{
							cellWidth = 14;
							cellHeight = 23;
							cellOffX = cellWidth >> 1;
							cellOffY = cellHeight;

							drawX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (bossRow * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 2;
							spriteId = (2 - frame) + 18;
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
							cellOffX = cellWidth >> 1;
							cellOffY = cellHeight;

							drawX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (bossRow * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 7;
							spriteId = 6;

						}
					}
					else if (opcode == (byte)11)
					{
						int frame = bossTimer >> 4;
						cellWidth = 15;
						cellHeight = 23;
						cellOffX = cellWidth >> 1;
						cellOffY = cellHeight;

						drawX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
						drawY = curDepth = (bossRow * tileHeight + (tileHeight / 2)) << 8;

						drawX -= cameraX;
						drawY -= cameraY;
						curImageIndex = 7;
						// The sequence runs 9, 10, 11 and then stays on 11.
						spriteId = 9 + (frame);
						if (spriteId > 11) spriteId = 11;
					}
					else
					{
						if (vanishing)
						{
							cellWidth = 14;
							cellHeight = 23;
							cellOffX = cellWidth >> 1;
							cellOffY = cellHeight;

							drawX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (bossRow * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 2;
							spriteId = 18 + (animTimer[1] >> 4);
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
							cellOffX = cellWidth >> 1;
							cellOffY = cellHeight;

							drawX = (bossCol * tileWidth + (tileWidth / 2)) << 8;
							drawY = curDepth = (bossRow * tileHeight + (tileHeight / 2)) << 8;
							drawX -= cameraX;
							drawY -= cameraY;
							curImageIndex = 7;
							spriteId = 6;
						}
					}
			
					queueCell(1);
				}
				else
				{
					// blink while the blink counter runs
					int visible = 0;
					// The boss blinks only while entityHurtTimer[0] is nonzero and bossScriptStarted[1] is set,
					// and is then drawn when the counter modulo 4 is 0 or 1.
					if (entityHurtTimer[0] != 0 && bossScriptStarted[1])
					{
						if ((entityHurtTimer[0] % 4) < 2)
						{
							visible = 1;
						}
					}
					else
					{
						visible = 1;
					}

		{
			cellWidth = 15;
			cellHeight = 23;
			cellOffX = cellWidth >> 1;
			cellOffY = cellHeight;
			
			curImageIndex = 5;
			
			if (bossState == 0)
			{
				drawX = bossX;
				drawY = curDepth = bossY;
				drawX -= cameraX;
				drawY -= cameraY;
				int frame = bossTimer >> 4;
				boolean ok = (frame == 0);
				if (ok)
				{
					spriteId = 6;
				}
				else
				{
					spriteId = GameCanvas2.min(2, frame);
					spriteId += 9;
				}
			}	
			else if (bossState == 1)
			{
				drawX = bossX;
				drawY = curDepth = bossY;
				drawX -= cameraX;
				drawY -= cameraY;
				if (scriptRunning)
				{
					spriteId = 6;	
				}
				else
				{
					// Here bossTimer stays within 0..5, matching the six entries of
					// animFrameTable, so 0..2 give sprite 3 and 3..5 give sprite 4; bit 13 mirrors
					// the sprite when walking left.
					spriteId = animFrameTable[bossTimer];
					spriteId += 3;
					if (bossFacing == -1)
					{
						spriteId |= (1 << 13);
					}
				}
			}	
			else if (bossState == 2)
			{
				drawX = bossX;
				drawY = curDepth = bossY;
				drawX -= cameraX;
				drawY -= cameraY;
				// The facing cycled by updateBossFight becomes sprites 0, 3, 6 and a mirrored 3.
				if (bossFacing == 0)
				{
					spriteId = 0;
				}
				else if (bossFacing == 1)
				{
					spriteId = 3;
				}
				else if (bossFacing == 2)
				{
					spriteId = 6;
				}
				else 
				{
					spriteId = (1 << 13) | 3;
				}
			}	
			else
			{
				cellWidth = 14;
				cellHeight = 23;
				cellOffX = cellWidth >> 1;
				cellOffY = cellHeight;
				
				drawX = bossX;
				drawY = curDepth = bossY;
				drawX -= cameraX;
				drawY -= cameraY;
				curImageIndex = 2;
				// In state 3, bossTimer 16 gives sprite 19 and 32 gives 20.
				spriteId = 18 + (bossTimer >> 4);
			}

		}
					
					if (visible != 0)
						queueCell(1);
				}   			
				
			}
		}

	    // Units in mode 4 or 5, and units of kind 2, are not drawn.
	    for (int unit = 0; unit < entityCounts[currentRoom]; unit++)
	    {
			if (entityMode[currentRoom][unit] != 4 && entityMode[currentRoom][unit] != 5 && entityKind[currentRoom][unit] != 2)
			{
				if (entityMode[currentRoom][unit] == 3)
				{
					curImageIndex = 2;
					cellWidth = 14;
					cellHeight = 23;
					cellOffX = cellWidth >> 1;
					cellOffY = cellHeight;

					drawX = entityPosX[unit] - cameraX;
					drawY = curDepth = entityPosY[unit];
					drawY -= cameraY;
					// Mode 3 units use frames from 21 on in image 2, advanced by entityPhase >> 4.
					spriteId = 21 + (entityPhase[unit] >> 4);
					queueCell(1);
				}
				else
				{
					{
						int visible = 0;
						// A nonzero entityHurtTimer shows the unit only when the counter modulo 4 is
						// below 2.
						if (entityHurtTimer[unit] == 0)
						{
							visible = 1;
						}
						else
						{
							if ((entityHurtTimer[unit] % 4) < 2)
							{
								visible = 1;
							}
						}
					
						curImageIndex = 7;						
						// Kind 1 uses a cell 17 pixels wide; kind 0 and any other kind use 15.
						if (entityKind[currentRoom][unit] == 0)
						{
							cellWidth = 15;
							cellHeight = 22;
						}
						else if (entityKind[currentRoom][unit] == 1)
						{
							cellWidth = 17;
							cellHeight = 22;
						}
						else
						{
							cellWidth = 15;
							cellHeight = 23;
						}

						cellOffX = cellWidth >> 1;
						cellOffY = cellHeight;
								
						if (entityMode[currentRoom][unit] == 2)
						{
							if (entityKind[currentRoom][unit] == 0)
							{
								// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
								if (entityFacing[unit] == 0)
								{
									spriteId = 0;
								}
								else if (entityFacing[unit] == 1)
								{
									spriteId = 2;
								}
								else if (entityFacing[unit] == 2)
								{
									spriteId = 4;
								}
								else if (entityFacing[unit] == 3)
								{
									spriteId = (1 << 13) | 2;
								}
							}
							else
							{
								// Kind 1 switches to the second pose at entityPhase 16.
								int frame = GameCanvas2.min(1, (entityPhase[unit] >> 4));
								if (frame == 0)
								{
									// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
									if (entityFacing[unit] == 0)
									{
										spriteId = 0;
									}
									else if (entityFacing[unit] == 1)
									{
										spriteId = 2;
									}
									else if (entityFacing[unit] == 2)
									{
										spriteId = 4;
									}
									else if (entityFacing[unit] == 3)
									{
										spriteId = (1 << 13) | 2;
									}
								}
								else
								{
									// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
									if (entityFacing[unit] == 0)
									{
										spriteId = 6;
									}
									else if (entityFacing[unit] == 1)
									{
										spriteId = 7;
									}
									else if (entityFacing[unit] == 2)
									{
										spriteId = 8;
									}
									else if (entityFacing[unit] == 3)
									{
										spriteId = (1 << 13) | 7;
									}
								}
							}
						}
						else
						{
							// facing: 0 up, 1 right, 2 down, 3 left (right sprite mirrored)
							if (entityFacing[unit] == 0)
							{
								// entityPhase stays within 0..5 while patrolUnit or chaseUnit runs
								// the unit, which keeps this index inside animFrameTable; the
								// frame alternates between the base sprite and the next one every
								// 3 ticks.
								spriteId = 0 + animFrameTable[entityPhase[unit]];
							}
							else if (entityFacing[unit] == 1)
							{
								spriteId = 2 + animFrameTable[entityPhase[unit]];
							}
							else if (entityFacing[unit] == 2)
							{
								spriteId = 4 + animFrameTable[entityPhase[unit]];
							}
							else if (entityFacing[unit] == 3)
							{
								spriteId = (1 << 13) | (2 + animFrameTable[entityPhase[unit]]);
							}
						}

						drawX = entityPosX[unit] - cameraX;
						drawY = curDepth = entityPosY[unit];
						drawY -= cameraY;

						if (visible != 0)
							queueCell(1);
					}
				}
			}
	    }
		}
		catch (Exception e) {}
	}

    /*
     * Holds the loaded level as static state and provides a few per-frame helpers that work on it.
     * openLevelResource opens the level resource and skips whole records until it reaches the one for
     * stage. readLevelHeader must run next, on the same stream: it sizes the per-room tables, sets
     * each player's start tile and fixed-point position, and reads the level's strings, while
     * byteOffset counts every byte consumed. planMove uses the collision map, the player state and the
     * ten waypoint slots to choose an entity's next target tile. computeAngle turns a vector into an
     * angle, and checkPauseToggle flips GameCanvas2's pause state on key 6.
     */
    /** Valid values for playerIndex are 0 & 1. playerIndex indicates which
     player is 'current' in the game. */

    /** Sends the entity towards the current player, or else to the nearest reachable waypoint. */
    public static final void planMove(int entity, int startCol, int startRow) {
        // Player positions are 8.8 fixed point, so >> 8 gives whole pixels before dividing by tile
        // size; e.g. 14336 with tileWidth 16 gives 56 / 16 = column 3.
        int targetCol = (playerX[playerIndex] >> 8) / tileWidth;
        int targetRow = (playerY[playerIndex] >> 8) / tileHeight;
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
            for (int step = 0; step <= GameCanvas2.abs(dx); step++) {
                if (collisionMap[row * mapWidth + col] != 0) {
                    clear = false;
                }
                col += GameCanvas2.sign(dx);
                if (step < GameCanvas2.abs(dx) && (col < 0 || col >= mapWidth)) {
                    clear = false;
                    break;
                }
            }
            // The loop leaves col one cell past the target; stepping back puts it on the target
            // column so that the vertical walk runs down that column.
            col -= GameCanvas2.sign(dx);
        }

        // The vertical leg is only tested when the horizontal leg was clear, giving an L-shaped
        // path whose corner cell is tested by both legs.
        if (dy != 0 && clear) {
            for (int step = 0; step <= GameCanvas2.abs(dy); step++) {
                if (collisionMap[row * mapWidth + col] != 0) {
                    clear = false;
                }
                row += GameCanvas2.sign(dy);
                if (step < GameCanvas2.abs(dy) && (row < 0 || row >= mapHeight)) {
                    clear = false;
                    break;
                }
            }
        }

        // A clear L-path sends the entity straight to the player's tile; entityChaseLeg becomes 1 for a
        // purely vertical move and 0 when there is a horizontal part.
        if (clear) {
            GameWorld.entityTargetCol[entity] = (byte) targetCol;
            entityTargetRow[entity] = (byte) targetRow;
            entityMode[currentRoom][entity] = 1;
            if (dx == 0) {
                entityChaseLeg[entity] = 1;
                return;
            }
            entityChaseLeg[entity] = 0;
            return;
        }

        // Fallback: a waypoint's squared tile distance to the player must be under 400, so within
        // 20 tiles. The limit then tightens to each accepted candidate's distance, so the closest
        // reachable waypoint wins and ties keep the lower slot.
        int bestDistance = 400;
        int best = -1;

        for (int i = 0; i < 10; i++) {
            if (startCol != trailCol[i] || startRow != trailRow[i]) {
                dx = trailCol[i] - startCol;
                int wayDy = trailRow[i] - startRow;
                int toPlayerX = playerCol[playerIndex] - trailCol[i];
                int toPlayerY = playerRow[playerIndex] - trailRow[i];
                // The cheap distance and priority test runs first, so slots that cannot win skip
                // the collision walk.
                if (toPlayerX * toPlayerX + toPlayerY * toPlayerY < bestDistance && trailStep[i] > entityTrailStep[entity]) {
                    boolean reachable = true;
                    col = startCol;
                    row = startRow;
                    // Same L-shaped walk as above, from the entity's tile to this waypoint.
                    if (dx != 0) {
                        for (int step = 0; step <= GameCanvas2.abs(dx); step++) {
                            if (collisionMap[row * mapWidth + col] != 0) {
                                reachable = false;
                            }
                            col += GameCanvas2.sign(dx);
                            if (step < GameCanvas2.abs(dx) && (col < 0 || col >= mapWidth)) {
                                reachable = false;
                                break;
                            }
                        }
                        col -= GameCanvas2.sign(dx);
                    }

                    if (wayDy != 0 && reachable) {
                        for (int step = 0; step <= GameCanvas2.abs(wayDy); step++) {
                            if (collisionMap[row * mapWidth + col] != 0) {
                                reachable = false;
                            }
                            row += GameCanvas2.sign(wayDy);
                            if (step < GameCanvas2.abs(wayDy) && (row < 0 || row >= mapHeight)) {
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

        // If no waypoint qualifies, the entity's target, mode and leg stay as they were.
        if (best != -1) {
            GameWorld.entityTargetCol[entity] = trailCol[best];
            entityTargetRow[entity] = trailRow[best];
            // Records this waypoint's priority, so the next call needs a higher one.
            entityTrailStep[entity] = trailStep[best];
            entityMode[currentRoom][entity] = 1;
            if (trailCol[best] == startCol) {
                entityChaseLeg[entity] = 1;
            } else {
                entityChaseLeg[entity] = 0;
            }
            // Phase restarts at 0 for each new waypoint target.
            entityPhase[entity] = 0;
        }
    }

    public static final void checkPauseToggle() {
        // Acts only while key 6 is down and GameCanvas2.exitRequested is zero; this method does not change
        // exitRequested itself.
        if (GameCanvas2.keyHit[6] && GameCanvas2.exitRequested == 0) {
            if (!GameCanvas2.gamePaused) {
                // Entering pause puts the menu back on its first entry, then calls GameCanvas2.clearKeys
                // and returns.
                GameCanvas2.gamePaused = true;
                GameCanvas2.pauseMenuPage = 0;
                GameCanvas2.pauseMenuCursor[0] = 0;
                GameCanvas2.clearKeys();
                return;
            }
            GameCanvas2.gamePaused = false;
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
            // Builds the resource path in the shared GameCanvas2.textBuffer, overwriting whatever it
            // held.
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append("/").append("L.bin");
            // Loading through java.lang.Thread's class means the leading slash resolves from the
            // root of the classpath.
            resourceInput = Class.forName("java.lang.Thread").getResourceAsStream(GameCanvas2.textBuffer.toString());
            levelStream = new DataInputStream(resourceInput);
            int level = 0;

            // An IOException ends the skipping early and is ignored, leaving the stream wherever
            // the failure happened.
            try {
                // Each record is a type byte, a two-byte length passed through swapBytes16, then
                // that many payload bytes. byteOffset grows by 3 plus the length per record and is
                // not reset here.
                for (; level != stage; level++) {
                    levelStream.readByte();
                    short length = (short) swapBytes16(levelStream.readShort());
                    byteOffset += 3;
                    levelStream.skipBytes(length);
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
            short recordType = (short) levelStream.readByte();
            // Both record lengths are read and discarded; only the type bytes are checked.
            levelStream.readShort();
            byteOffset += 3;
            if (recordType == 0) {
                short headerType = (short) levelStream.readByte();
                levelStream.readShort();
                byteOffset += 3;
                if (headerType == 1) {
                    // Level numbers are stored one-based.
                    byte levelNumber = (byte) (levelStream.readByte() - 1);
                    byteOffset++;
                    if (levelNumber == stage) {
                        roomCount = levelStream.readByte();
                        byteOffset++;
                        // Every per-room table gets roomCount slots; two-dimensional ones get
                        // only their outer array here, and each row is still null.
                        roomMapIndex = new short[roomCount];
                        actionCount = new byte[roomCount];
                        roomSolved = new boolean[roomCount];
                        entitiesDefeated = new boolean[roomCount];
                        actionCol = new byte[roomCount][];
                        actionRow = new byte[roomCount][];
                        actionTypes = new byte[roomCount][];
                        actionTargetRoom = new byte[roomCount][];
                        actionTargetEntry = new byte[roomCount][];
                        actionSide = new byte[roomCount][];
                        actionActive = new boolean[roomCount][];
                        actionStartsActive = new boolean[roomCount][];
                        crateCount = new byte[roomCount];
                        crateStartCol = new byte[roomCount][];
                        crateStartRow = new byte[roomCount][];
                        crateColor = new byte[roomCount][];
                        cratePicture = new byte[roomCount][];
                        crateX = new int[roomCount][];
                        crateY = new int[roomCount][];
                        switchCount = new byte[roomCount];
                        switchCol = new byte[roomCount][];
                        switchRow = new byte[roomCount][];
                        switchAction = new byte[roomCount][];
                        goalCount = new byte[roomCount];
                        goalCol = new byte[roomCount][];
                        goalRow = new byte[roomCount][];
                        goalColor = new byte[roomCount][];
                        entityCounts = new byte[roomCount];
                        entityStartCol = new byte[roomCount][];
                        entityStartRow = new byte[roomCount][];
                        entityKind = new byte[roomCount][];
                        entityMode = new byte[roomCount][];
                        entityRequired = new boolean[roomCount][];
                        entityPath = new byte[roomCount][];
                        entityPathStep = new short[roomCount][];
                        hazardCount = new byte[roomCount];
                        hazardCol = new byte[roomCount][];
                        hazardRow = new byte[roomCount][];
                        obstacleCount = new byte[roomCount];
                        obstacleCol = new byte[roomCount][];
                        obstacleRow = new byte[roomCount][];
                        gateCount = new byte[roomCount];
                        gateCol = new byte[roomCount][];
                        gateRow = new byte[roomCount][];
                        blockCount = new byte[roomCount];
                        blockCol = new byte[roomCount][];
                        blockRow = new byte[roomCount][];
                        blockTypes = new byte[roomCount][];
                        blockActive = new boolean[roomCount][];
                        blockOpened = new boolean[roomCount][];
                        launcherCount = new byte[roomCount];
                        launcherCol = new byte[roomCount][];
                        launcherRow = new byte[roomCount][];
                        launcherPattern = new byte[roomCount][];
                        launcherDir = new byte[roomCount][];
                        launcherPeriod = new int[roomCount][];
                        shooterCount = new byte[roomCount];
                        shooterCol = new byte[roomCount][];
                        shooterRow = new byte[roomCount][];
                        shooterPattern = new byte[roomCount][];
                        shooterDir = new byte[roomCount][];
                        shooterPeriod = new int[roomCount][];
                        altarRoom = -1;
                        hasSign = new boolean[roomCount];
                        signCol = new byte[roomCount];
                        signRow = new byte[roomCount];
                        signTextShown = new String[roomCount];
                        signText = new String[roomCount];
                        unreadableSignText = "I CAN'T MAKE THIS OUT. EVY, CAN YOU READ IT?";
                        sceneryCount = new byte[roomCount];
                        sceneryCol = new byte[roomCount][];
                        sceneryRow = new byte[roomCount][];
                        portalCount = new byte[roomCount];
                        portalCol = new byte[roomCount][];
                        portalRow = new byte[roomCount][];
                        portalEndCol = new byte[roomCount][];
                        portalEndRow = new byte[roomCount][];
                        roomTimeLimit = new short[roomCount];
                        // Bit 0 enables player 0 and bit 1 player 1; both are cleared first, so a
                        // missing bit always leaves that player inactive.
                        byte playerFlags = levelStream.readByte();
                        byteOffset++;
                        playerPresent[1] = false;
                        playerPresent[0] = false;
                        if ((playerFlags & 1) == 1) {
                            playerPresent[0] = true;
                        }

                        if ((playerFlags & 2) == 2) {
                            playerPresent[1] = true;
                        }

                        // Each player has three bytes: a room byte, a start column and a start
                        // row. Only player 1's room byte survives.
                        currentRoom = levelStream.readByte();
                        playerCol[0] = levelStream.readByte();
                        playerRow[0] = levelStream.readByte();
                        currentRoom = levelStream.readByte();
                        playerCol[1] = levelStream.readByte();
                        playerRow[1] = levelStream.readByte();
                        currentRoom--;
                        entryCol[0] = playerCol[0];
                        entryRow[0] = playerRow[0];
                        entryCol[1] = playerCol[1];
                        entryRow[1] = playerRow[1];
                        byteOffset += 6;
                        // Start positions are tile centres in 8.8 fixed point; e.g. column 3 with
                        // tileWidth 16 gives (48 + 8) << 8 = 14336. tileWidth and tileHeight must
                        // already be set.
                        playerX[0] = (playerCol[0] * tileWidth + tileWidth / 2) << 8;
                        playerY[0] = (playerRow[0] * tileHeight + tileHeight / 2) << 8;
                        playerX[1] = (playerCol[1] * tileWidth + tileWidth / 2) << 8;
                        playerY[1] = (playerRow[1] * tileHeight + tileHeight / 2) << 8;
                        // Two four-byte counts pass through swapBytes32 and size the path
                        // tables: pathCount for the per-path arrays and pathPointCount for the
                        // per-point entries.
                        pathCount = swapBytes32(levelStream.readInt());
                        pathRecordCount = pathCount;
                        pathPointCount = swapBytes32(levelStream.readInt());
                        byteOffset += 8;
                        pathLength = new short[pathCount];
                        pathStart = new short[pathCount];
                        pathPointCol = new byte[pathPointCount];
                        pathPointRow = new byte[pathPointCount];
                        pathFlags = new byte[pathCount];
                        pathCount = 0;
                        pathPointCount = 0;
                        introLineCount = levelStream.readByte();
                        byteOffset++;
                        introLines = new String[introLineCount];

                        // Zero-terminated strings
                        for (int i = 0; i < introLineCount; i++) {
                            introLines[i] = new String();
                            GameCanvas2.textBuffer.setLength(0);
                            byte character;
                            // Each byte is widened straight to a char. The terminating zero is
                            // read but not counted inside the loop, which is why introLineCount is
                            // added to byteOffset afterwards.
                            while ((character = levelStream.readByte()) != 0) {
                                GameCanvas2.textBuffer.append((char) character);
                                byteOffset++;
                            }
                            introLines[i] = GameCanvas2.textBuffer.toString();
                        }

                        byteOffset += introLineCount;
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

    /*
     * Parses the level resource /L.bin into static per-room parallel arrays, then reads the path
     * records that follow the room records. Each type-4 record is read twice. The first pass walks
     * its tagged entries only to count each kind, so every per-room array can be allocated at its
     * exact size. The stream is then reopened and skipped forward to the body's start, and a second
     * pass fills the arrays, using the freshly zeroed counts as write cursors. byteOffset must equal
     * the bytes consumed from the start of the file, because the reopen depends on it. Callers must
     * allocate the outer arrays and set roomCount, pathRecordCount, the tile sizes and levelStream
     * before calling.
     */
	/**
	 * Reads roomCount records, parsing only type 4 in the two-pass way, then reads pathRecordCount
	 * path records from the same stream. An IOException abandons the current record and the
	 * loop moves on to the next index.
	 */
	public static final void readRoomRecords() {
		short recordType = 0;
		short size = 0;

		for (int recordIndex = 0; recordIndex < roomCount; recordIndex++) {
			roomTimeLimit[recordIndex] = 0;

			try {
				// Each record starts with a 1-byte type and a 2-byte length read through
				// swapBytes16, giving the 3 header bytes counted below.
				recordType = (short) levelStream.readByte();
				size = (short) swapBytes16(levelStream.readShort());
				byteOffset += 3;
				// Only type-4 records are parsed; any other record's body is skipped and the loop
				// goes on to the next index.
				if (recordType != 4) {
					levelStream.skipBytes(size);
					byteOffset += size;
					continue;
				}

				// The file stores the room and mapIndex one-based, so a stored 1 becomes room 0.
				short room = (short) ((short) swapBytes16(levelStream.readShort()) - 1);
				short mapIndex = (short) ((short) swapBytes16(levelStream.readShort()) - 1);
				byteOffset += 4;
				roomMapIndex[room] = (short) mapIndex;
				roomSolved[room] = false;
				entitiesDefeated[room] = false;
				crateCount[room] = 0;
				actionCount[room] = 0;
				entityCounts[room] = 0;
				goalCount[room] = 0;
				switchCount[room] = 0;
				obstacleCount[room] = 0;
				hazardCount[room] = 0;
				sceneryCount[room] = 0;
				portalCount[room] = 0;
				// Body entries begin right after the 7 header bytes; the second pass skips to this
				// offset after reopening.
				int bodyOffset = byteOffset;

				// First pass: count the entries of each kind so the arrays can be sized
				DataInputStream stream = levelStream;
				// Starts at 4 because the two shorts just read count toward the record length.
				int pos = 4;
				short bodyLength = size;

				// Each entry is a 1-byte tag and a 2-byte size, followed by size payload bytes.
				// Only the tag matters here, so the payload is skipped.
				while (pos < bodyLength) {
					byte tag = stream.readByte();
					size = (short) swapBytes16(stream.readShort());
					// The byteOffset total from this pass is discarded, since the second pass
					// resets it to bodyOffset.
					++byteOffset;
					switch (tag) {
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
							actionCount[room]++;
							break;
						case 25:
						case 52:
							goalCount[room]++;
							break;
						case 26:
							switchCount[room]++;
							break;
						case 27:
						case 50:
						case 51:
							crateCount[room]++;
							break;
						case 28:
							gateCount[room]++;
							break;
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 37:
						case 56:
							blockCount[room]++;
							break;
						case 38:
							obstacleCount[room]++;
							break;
						case 39:
							sceneryCount[room]++;
							break;
						case 40:
							hazardCount[room]++;
							break;
						case 42:
						case 43:
							launcherCount[room]++;
							break;
						case 44:
						case 45:
							shooterCount[room]++;
							break;
						case 46:
						case 47:
							entityCounts[room]++;
							break;
						case 48:
							hasSign[room] = true;
							break;
						case 49:
							portalCount[room]++;
					}

					// Example: with a body length of 12 and one 5-byte entry, pos goes from 4 to
					// 12 and the loop stops.
					pos += 3 + size;
					stream.skipBytes(size);
					byteOffset += size;
				}

				// Stage 6, room 11 always gets room for three entities and one block, and the
				// setup after the second pass relies on these sizes. Its data must not hold more
				// entries than that, or the filling pass runs past these arrays.
				if (stage == 6 && room == 11) {
					entityCounts[room] = 3;
					blockCount[room] = 1;
				}

				// Sizes each per-room array from the counts. A count of zero gives an empty array,
				// not null.
				crateStartCol[room] = new byte[crateCount[room]];
				crateStartRow[room] = new byte[crateCount[room]];
				crateColor[room] = new byte[crateCount[room]];
				cratePicture[room] = new byte[crateCount[room]];
				crateX[room] = new int[crateCount[room]];
				crateY[room] = new int[crateCount[room]];
				actionTargetEntry[room] = new byte[actionCount[room]];
				actionSide[room] = new byte[actionCount[room]];
				actionTargetRoom[room] = new byte[actionCount[room]];
				actionTypes[room] = new byte[actionCount[room]];
				actionActive[room] = new boolean[actionCount[room]];
				actionStartsActive[room] = new boolean[actionCount[room]];
				actionCol[room] = new byte[actionCount[room]];
				actionRow[room] = new byte[actionCount[room]];
				entityMode[room] = new byte[entityCounts[room]];
				entityRequired[room] = new boolean[entityCounts[room]];
				entityKind[room] = new byte[entityCounts[room]];
				entityStartCol[room] = new byte[entityCounts[room]];
				entityStartRow[room] = new byte[entityCounts[room]];
				entityPath[room] = new byte[entityCounts[room]];
				entityPathStep[room] = new short[entityCounts[room]];
				goalCol[room] = new byte[goalCount[room]];
				goalRow[room] = new byte[goalCount[room]];
				goalColor[room] = new byte[goalCount[room]];
				switchCol[room] = new byte[switchCount[room]];
				switchRow[room] = new byte[switchCount[room]];
				switchAction[room] = new byte[switchCount[room]];
				hazardCol[room] = new byte[hazardCount[room]];
				hazardRow[room] = new byte[hazardCount[room]];
				obstacleCol[room] = new byte[obstacleCount[room]];
				obstacleRow[room] = new byte[obstacleCount[room]];
				gateCol[room] = new byte[gateCount[room]];
				gateRow[room] = new byte[gateCount[room]];
				blockCol[room] = new byte[blockCount[room]];
				blockRow[room] = new byte[blockCount[room]];
				blockActive[room] = new boolean[blockCount[room]];
				blockOpened[room] = new boolean[blockCount[room]];
				blockTypes[room] = new byte[blockCount[room]];
				launcherCol[room] = new byte[launcherCount[room]];
				launcherRow[room] = new byte[launcherCount[room]];
				launcherPattern[room] = new byte[launcherCount[room]];
				launcherPeriod[room] = new int[launcherCount[room]];
				launcherDir[room] = new byte[launcherCount[room]];
				shooterCol[room] = new byte[shooterCount[room]];
				shooterRow[room] = new byte[shooterCount[room]];
				shooterPattern[room] = new byte[shooterCount[room]];
				shooterPeriod[room] = new int[shooterCount[room]];
				shooterDir[room] = new byte[shooterCount[room]];
				sceneryCol[room] = new byte[sceneryCount[room]];
				sceneryRow[room] = new byte[sceneryCount[room]];
				portalCol[room] = new byte[portalCount[room]];
				portalRow[room] = new byte[portalCount[room]];
				portalEndCol[room] = new byte[portalCount[room]];
				portalEndRow[room] = new byte[portalCount[room]];
				// Zeroed so the second pass can use the counts as write cursors; after that pass
				// they return to the same totals.
				crateCount[room] = 0;
				actionCount[room] = 0;
				entityCounts[room] = 0;
				switchCount[room] = 0;
				goalCount[room] = 0;
				hazardCount[room] = 0;
				obstacleCount[room] = 0;
				gateCount[room] = 0;
				blockCount[room] = 0;
				launcherCount[room] = 0;
				shooterCount[room] = 0;
				hasSign[room] = false;
				sceneryCount[room] = 0;
				portalCount[room] = 0;

				// Reopen the resource and seek back to the body start for the second pass
				levelStream.close();
				GameCanvas2.textBuffer.setLength(0);
				GameCanvas2.textBuffer.append("/").append("L.bin");

				try {
					Class threadClass = Class.forName("java.lang.Thread");
					// The leading slash makes the name resolve from the classpath root, not
					// relative to the Thread class's package.
					resourceInput = threadClass.getResourceAsStream(GameCanvas2.textBuffer.toString());
				} catch (ClassNotFoundException e) {
				}

				levelStream = new DataInputStream(resourceInput);
				levelStream.skipBytes(bodyOffset);
				byteOffset = bodyOffset;
				stream = levelStream;

				// Second pass: fill the arrays
				for (int readPos = 4; readPos < bodyLength; readPos += 3 + size) {
					byte tag = stream.readByte();
					size = (short) swapBytes16(stream.readShort());
					// Each case adds its own payload length to byteOffset, so the total tracks
					// exactly what was read.
					byteOffset += 3;
					switch (tag) {
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
							// Five payload bytes: actionCol, actionRow, actionTargetRoom, actionTargetEntry, then
							// actionSide.
							actionCol[room][actionCount[room]] = (byte) stream.readByte();
							actionRow[room][actionCount[room]] = (byte) stream.readByte();
							actionTargetRoom[room][actionCount[room]] = (byte) stream.readByte();
							actionTargetEntry[room][actionCount[room]] = (byte) stream.readByte();
							actionSide[room][actionCount[room]] = (byte) stream.readByte();
							actionActive[room][actionCount[room]] = false;
							actionStartsActive[room][actionCount[room]] = false;
							if (tag == 21) {
								actionTypes[room][actionCount[room]] = 1;
							} else if (tag == 22) {
								actionTypes[room][actionCount[room]] = 2;
							} else if (tag == 23) {
								actionTypes[room][actionCount[room]] = 3;
							} else if (tag == 24) {
								actionTypes[room][actionCount[room]] = 4;
							} else {
								actionTypes[room][actionCount[room]] = 0;
							}

							// Only tag 20 marks an entry as actionActive and actionStartsActive.
							if (tag == 20) {
								actionActive[room][actionCount[room]] = true;
								actionStartsActive[room][actionCount[room]] = true;
							}

							actionCount[room]++;
							byteOffset += 5;
							break;
						case 25:
							goalCol[room][goalCount[room]] = (byte) stream.readByte();
							goalRow[room][goalCount[room]] = (byte) stream.readByte();
							goalColor[room][goalCount[room]] = 0;
							goalCount[room]++;
							byteOffset += 2;
							break;
						case 26:
							switchCol[room][switchCount[room]] = (byte) stream.readByte();
							switchRow[room][switchCount[room]] = (byte) stream.readByte();
							switchAction[room][switchCount[room]] = (byte) stream.readByte();
							// Stored one lower than in the file; a stored 3 becomes 2.
							switchAction[room][switchCount[room]]--;
							switchCount[room]++;
							byteOffset += 3;
							break;
						case 27:
							byte col = (byte) stream.readByte();
							byte row = (byte) stream.readByte();
							crateStartCol[room][crateCount[room]] = (byte) col;
							crateStartRow[room][crateCount[room]] = (byte) row;
							// << binds looser than + and *, so the whole sum is shifted. With
							// tileWidth 16 and col 3: 3*16+8 = 56, and 56<<8 = 14336.
							crateX[room][crateCount[room]] = col * tileWidth + tileWidth / 2 << 8;
							crateY[room][crateCount[room]] = row * tileHeight + tileHeight / 2 << 8;
							cratePicture[room][crateCount[room]] = 0;
							crateColor[room][crateCount[room]] = 0;
							crateCount[room]++;
							byteOffset += 2;
							break;
						case 28:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							gateCol[room][gateCount[room]] = (byte) col;
							gateRow[room][gateCount[room]] = (byte) row;
							gateCount[room]++;
							byteOffset += 2;
							break;
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 37:
						case 56:
							blockCol[room][blockCount[room]] = (byte) stream.readByte();
							blockRow[room][blockCount[room]] = (byte) stream.readByte();
							blockOpened[room][blockCount[room]] = false;
							// Tags 30 and 31 start inactive; every other block tag starts active.
							if (tag != 29
								&& tag != 37
								&& tag != 32
								&& tag != 33
								&& tag != 35
								&& tag != 34
								&& tag != 56) {
								blockActive[room][blockCount[room]] = false;
							} else {
								blockActive[room][blockCount[room]] = true;
							}

							if (tag == 29) {
								blockTypes[room][blockCount[room]] = 0;
							}

							if (tag == 37) {
								blockTypes[room][blockCount[room]] = 1;
							}

							if (tag == 30) {
								blockTypes[room][blockCount[room]] = 2;
							}

							if (tag == 31) {
								blockTypes[room][blockCount[room]] = 3;
							}

							if (tag == 32) {
								blockTypes[room][blockCount[room]] = 4;
							}

							if (tag == 33) {
								blockTypes[room][blockCount[room]] = 5;
							}

							if (tag == 34) {
								blockTypes[room][blockCount[room]] = 6;
							}

							if (tag == 35) {
								blockTypes[room][blockCount[room]] = 7;
							}

							if (tag == 56) {
								blockTypes[room][blockCount[room]] = 8;
							}

							blockCount[room]++;
							byteOffset += 2;
							break;
						case 36:
							// Only the first tag-36 entry is kept. Later ones still have their two
							// bytes skipped so the stream stays aligned.
							if (altarRoom == -1) {
								altarRoom = (byte) room;
								altarCol = (byte) stream.readByte();
								altarRow = (byte) stream.readByte();
							} else {
								// The data of later tag-36 entries is consumed without being
								// stored.
								stream.skipBytes(2);
							}

							byteOffset += 2;
							break;
						case 38:
						case 40:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							// Tags 38 and 40 both carry column and row; the tag alone decides
							// which array pair receives them.
							if (tag == 40) {
								hazardCol[room][hazardCount[room]] = (byte) col;
								hazardRow[room][hazardCount[room]] = (byte) row;
								hazardCount[room]++;
							} else {
								obstacleCol[room][obstacleCount[room]] = (byte) col;
								obstacleRow[room][obstacleCount[room]] = (byte) row;
								obstacleCount[room]++;
							}

							byteOffset += 2;
							break;
						case 39:
							sceneryCol[room][sceneryCount[room]] = (byte) stream.readByte();
							sceneryRow[room][sceneryCount[room]] = (byte) stream.readByte();
							sceneryCount[room]++;
							byteOffset += 2;
							break;
						case 41:
							// Tag 41 carries two bytes that are read past and not stored.
							stream.skipBytes(2);
							byteOffset += 2;
							break;
						case 42:
						case 43:
							launcherCol[room][launcherCount[room]] = (byte) stream.readByte();
							launcherRow[room][launcherCount[room]] = (byte) stream.readByte();
							// The period is the third byte and pattern the fourth, as the array
							// names suggest; the same order holds for the shooter entries.
							launcherPeriod[room][launcherCount[room]] = stream.readByte();
							launcherPattern[room][launcherCount[room]] = (byte) stream.readByte();
							if (tag == 42) {
								launcherDir[room][launcherCount[room]] = 1;
							} else {
								launcherDir[room][launcherCount[room]] = -1;
							}

							launcherCount[room]++;
							byteOffset += 4;
							break;
						case 44:
						case 45:
							shooterCol[room][shooterCount[room]] = (byte) stream.readByte();
							shooterRow[room][shooterCount[room]] = (byte) stream.readByte();
							shooterPeriod[room][shooterCount[room]] = stream.readByte();
							shooterPattern[room][shooterCount[room]] = (byte) stream.readByte();
							if (tag == 44) {
								shooterDir[room][shooterCount[room]] = 1;
							} else {
								shooterDir[room][shooterCount[room]] = -1;
							}

							shooterCount[room]++;
							byteOffset += 4;
							break;
						case 46:
						case 47:
							entityKind[room][entityCounts[room]] = (byte) stream.readByte();
							entityStartCol[room][entityCounts[room]] = (byte) stream.readByte();
							entityStartRow[room][entityCounts[room]] = (byte) stream.readByte();
							// Stored one lower than in the file.
							entityPath[room][entityCounts[room]] = (byte) (stream.readByte() - 1);
							entityMode[room][entityCounts[room]] = 0;
							if (tag == 46) {
								entityRequired[room][entityCounts[room]] = true;
							} else {
								entityRequired[room][entityCounts[room]] = false;
							}

							entityCounts[room]++;
							byteOffset += 4;
							break;
						case 48:
							// Only a room's first tag-48 entry is kept. Later ones are consumed
							// without being stored, so the stream stays on the next entry.
							if (!hasSign[room]) {
								hasSign[room] = true;
								signCol[room] = (byte) stream.readByte();
								signRow[room] = (byte) stream.readByte();
								signTextShown[room] = new String();

								byte character = 0;

								GameCanvas2.textBuffer.setLength(0);

								// Zero-terminated sign text
								while ((character = (byte) stream.readByte()) != 0) {
									GameCanvas2.textBuffer.append((char) character);
									++byteOffset;
								}

								// One byte for the terminator and two for the column and row bytes read
								// above.
								++byteOffset;
								byteOffset += 2;
								signTextShown[room] = GameCanvas2.textBuffer.toString();
								// signText receives the same text as signTextShown.
								signText[room] = new String();
								signText[room] = GameCanvas2.textBuffer.toString();
							} else {
								stream.skipBytes(2);
								byteOffset += 2;

								while (stream.readByte() != 0) {
									++byteOffset;
								}

								++byteOffset;
							}
							break;
						case 49:
							portalCol[room][portalCount[room]] = (byte) stream.readByte();
							portalRow[room][portalCount[room]] = (byte) stream.readByte();
							portalEndCol[room][portalCount[room]] = (byte) stream.readByte();
							portalEndRow[room][portalCount[room]] = (byte) stream.readByte();
							portalCount[room]++;
							byteOffset += 4;
							break;
						case 50:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							crateStartCol[room][crateCount[room]] = (byte) col;
							crateStartRow[room][crateCount[room]] = (byte) row;
							crateX[room][crateCount[room]] = col * tileWidth + tileWidth / 2 << 8;
							crateY[room][crateCount[room]] = row * tileHeight + tileHeight / 2 << 8;
							cratePicture[room][crateCount[room]] = (byte) stream.readByte();
							crateColor[room][crateCount[room]] = (byte) stream.readByte();
							crateCount[room]++;
							byteOffset += 4;
							break;
						case 51:
							col = (byte) stream.readByte();
							row = (byte) stream.readByte();
							crateStartCol[room][crateCount[room]] = (byte) col;
							crateStartRow[room][crateCount[room]] = (byte) row;
							crateX[room][crateCount[room]] = col * tileWidth + tileWidth / 2 << 8;
							crateY[room][crateCount[room]] = row * tileHeight + tileHeight / 2 << 8;
							cratePicture[room][crateCount[room]] = 0;
							crateColor[room][crateCount[room]] = (byte) stream.readByte();
							crateCount[room]++;
							byteOffset += 3;
							break;
						case 52:
							goalCol[room][goalCount[room]] = (byte) stream.readByte();
							goalRow[room][goalCount[room]] = (byte) stream.readByte();
							goalColor[room][goalCount[room]] = (byte) stream.readByte();
							goalCount[room]++;
							byteOffset += 3;
							break;
						case 54:
							// Tag 54 sets the room's time limit and marks a one-based action
							// index as type 5. A stored index of 1 marks entry 0.
							roomTimeLimit[room] = (short) swapBytes16(stream.readShort());
							byte actionIndex = (byte) stream.readByte();
							// If the referenced action entry comes later in the body, its own tag
							// overwrites this 5.
							actionTypes[room][actionIndex - 1] = 5;
							byteOffset += 3;
							break;
						case 55:
							roomTimeLimit[room] = (short) swapBytes16(stream.readShort());
							byteOffset += 2;
							break;
						default:
							// Unknown tags are skipped by their declared size.
							stream.skipBytes(size);
							byteOffset += size;
					}
				}

				// Final setup for stage 6, room 11: three entities, of which entities 1 and 2 get
				// mode 5. The boss tile is taken from entity 0, and the one block is made
				// inactive.
				if (stage == 6 && room == 11) {
					entityCounts[room] = 3;
					entityMode[room][1] = 5;
					entityMode[room][2] = 5;
					bossTimer = 0;
					bossCol = (byte) entityStartCol[room][0];
					bossRow = (byte) entityStartRow[room][0];
					playerCol[1] = 5;
					playerRow[1] = 2;
					// Example with tileWidth 16: 5*16+8 = 88, and 88<<8 = 22528.
					playerX[1] = playerCol[1] * tileWidth + tileWidth / 2 << 8;
					playerY[1] = playerRow[1] * tileHeight + tileHeight / 2 << 8;
					blockCount[room] = 1;
					blockActive[room][0] = false;
				}
			} catch (IOException e) {
			}
		}

		// Path records follow the room records in the same stream. Only type 3 is stored;
		// pathCount and pathPointCount keep counting from their current values.
		for (int pathRecord = 0; pathRecord < pathRecordCount; pathRecord++) {
			DataInputStream stream = levelStream;

			try {
				short pathRecordType = (short) levelStream.readByte();
				short pathRecordLength = (short) swapBytes16(levelStream.readShort());
				byteOffset += 3;
				if (pathRecordType != 3) {
					stream.skipBytes(pathRecordLength);
					byteOffset += pathRecordLength;
				} else {
					byte flags = stream.readByte();
					// Low bits hold the value plus one, bit 0x40 is kept as a flag
					pathFlags[pathCount] = (byte) ((flags & ~0x40) - 1);
					pathFlags[pathCount] |= flags & 0x40;
					pathStart[pathCount] = (short) pathPointCount;
					// One flag byte comes before two bytes per point, so a length of 7 gives 3
					// points.
					pathLength[pathCount] = (short) ((pathRecordLength - 1) / 2);

					for (int frame = 0; frame < pathLength[pathCount]; frame++) {
						pathPointCol[pathPointCount] = (byte) stream.readByte();
						pathPointRow[pathPointCount] = (byte) stream.readByte();
						pathPointCount++;
					}

					pathCount++;
				}
			} catch (IOException e) {
			}
		}
	}


    /*
     * Reads one byte-coded script from the CS.bin resource and runs it one step per call, driving
     * shared static state for two characters, timers, sounds and image slots. loadScript must run
     * first: it fills scriptBytes with the script's opcodes and scriptLines with its strings. runOpcode
     * is then called repeatedly; it reads the opcode at scriptPos and moves scriptPos past the opcode
     * and its operands once that opcode's work is done. Opcodes that span several calls use opState,
     * where 0 means set up and any other value means count down by GameCanvas2.tickStep. Opcode 0 ends
     * the script, drops both arrays and may advance the stage.
     */
    // Loads script number scriptIndex from CS.bin: its opcode bytes and its string table.
    public static final void loadScript(int scriptIndex) {
        scriptRunning = true;
        scriptPos = 0;
        opState = 0;
        opcode = 0;
        // Counts bytes consumed from the start of the file so a second stream can be skipped
        // forward to the same point.
        byteOffset = 0;
        byte stringCount = 0;

        try {
            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append("/").append("CS.bin");
            // An absolute path makes getResourceAsStream resolve CS.bin from the classpath root.
            resourceInput = Class.forName("java.lang.Thread").getResourceAsStream(GameCanvas2.textBuffer.toString());
            DataInputStream stream = new DataInputStream(resourceInput);

            // skip the scripts stored before the requested one
            try {
                // Each earlier script is skipped as a 3-byte header (a byte plus a length
                // converted by swapBytes16) and then length bytes; with lengths 10 and 20, asking
                // for script 2 leaves byteOffset at 3+10+3+20 = 36.
                for (int i = 0; i != scriptIndex; ++i) {
                    stream.readByte();
                    int readCount = 0;
                    short length = (short) swapBytes16(stream.readShort());
                    byteOffset += 3;
                    stream.skipBytes(length);
                    byteOffset += length;
                }
            } catch (IOException ex) {
            }

            // The requested script's 4-byte header holds a byte, a short that is read and not
            // used, and the number of strings.
            try {
                stream.readByte();
                stream.readShort();
                stringCount = stream.readByte();
                byteOffset += 4;
            } catch (IOException ex) {
            }

            // Where the opcodes begin in the file, kept so the second stream can be positioned
            // there.
            int scriptStart = byteOffset;
            int scriptLength = 0;
            boolean ended = false;

            // measure the opcode stream up to its terminating 0, counting operand bytes
            byte value;
            // Every opcode is one byte; 1, 2, 9 and 10 carry two operand bytes, and 5, 6, 8, 13
            // and 14 carry one. For the bytes 13, 4, 7, 0 the length is 2 + 1 + 1 = 4, and the
            // closing 0 is included.
            do {
                try {
                    value = stream.readByte();
                    ++scriptLength;
                    switch (value) {
                    case 0:
                        ended = true;
                        break;
                    case 1:
                    case 2:
                    case 9:
                    case 10:
                        scriptLength += 2;
                        stream.skipBytes(2);
                        break;
                    case 5:
                    case 6:
                    case 8:
                    case 13:
                    case 14:
                        ++scriptLength;
                        stream.skipBytes(1);
                    }
                } catch (IOException ex) {
                }
            } while (!ended);

            // This pass only measured the script; the stream reads forward only, so a fresh one is
            // opened to copy the bytes.
            try {
                stream.close();
                System.gc();
            } catch (IOException ex) {
            }

            GameCanvas2.textBuffer.setLength(0);
            GameCanvas2.textBuffer.append("/").append("CS.bin");
            resourceInput = Class.forName("java.lang.Thread").getResourceAsStream(GameCanvas2.textBuffer.toString());
            DataInputStream scriptStream = new DataInputStream(resourceInput);

            int skipped = 0;
            // Skips one byte at a time to reach the first opcode again.
            while (skipped != scriptStart) {
                try {
                    scriptStream.readByte();
                    ++skipped;
                } catch (IOException ex) {
                }
            }

            // Sized to hold exactly the opcodes plus the trailing 0 that runOpcode needs to end
            // the script.
            scriptBytes = new byte[scriptLength];

            int pos = 0;
            while (pos != scriptLength) {
                try {
                    scriptBytes[pos] = scriptStream.readByte();
                    ++pos;
                } catch (IOException ex) {
                }
            }

            scriptLines = new String[stringCount];

            // zero-terminated strings follow the opcodes
            for (int line = 0; line < stringCount; ++line) {
                scriptLines[line] = new String();

                try {
                    GameCanvas2.textBuffer.setLength(0);

                    while ((value = scriptStream.readByte()) != 0) {
                        GameCanvas2.textBuffer.append((char) value);
                        ++byteOffset;
                    }

                    scriptLines[line] = GameCanvas2.textBuffer.toString();
                } catch (IOException ex) {
                }
            }

            try {
                scriptStream.close();
                System.gc();
            } catch (IOException ex) {
            }

        } catch (ClassNotFoundException ex) {
            return;
        }
    }

    // Runs one step of the opcode at scriptPos.
    public static final void runOpcode() {
        // Each case either moves scriptPos on when its work is done, or leaves it so the same
        // opcode runs again on the next call.
        opcode = scriptBytes[scriptPos];
        switch (opcode) {
        case 0:
            scriptPos = 0;
            scriptRunning = false;
            isLoadingImage = true;
            scriptBytes = null;
            scriptLines = null;
            System.gc();
            isLoadingImage = false;
            // Stage is capped at 6 and levelsUnlocked at 7; from stage 5 the stage becomes 6 and
            // levelsUnlocked 7, and the save is written before startLevel runs.
            if (nextLevelPending) {
                ImageCache.releaseImages();
                nextLevelPending = false;
                ++stage;
                if (stage > 6) {
                    stage = 6;
                }

                GameCanvas2.levelsUnlocked = (byte) (stage + 1);
                if (GameCanvas2.levelsUnlocked > 7) {
                    GameCanvas2.levelsUnlocked = 7;
                }

                GameCanvas2.saveSettings();
                startLevel(stage);
            }

            if (inBossRoom && bossScriptStarted[2] && !bossScriptStarted[3]) {
                bossState = 3;
                bossTimer = 0;
                bossDefeated = true;
            }

            if (stage == 6 && currentRoom == 0 && bossScriptStarted[3] && bossDefeated) {
                GameCanvas2.gamePaused = true;
                gameCompleted = true;
            }
            break;
        // Waits until character 0 stands at column walkTargetCol and row walkTargetRow while stepFinished is set; then
        // it stops that character and skips the 3 bytes. Until then walkingToTarget stays true and
        // scriptPos does not move.
        case 1:
            walkTargetCol = scriptBytes[scriptPos + 1];
            walkTargetRow = scriptBytes[scriptPos + 2];
            playerIndex = 0;
            walkingToTarget = true;
            if (stepFinished && playerCol[0] == walkTargetCol && playerRow[0] == walkTargetRow) {
                moveDx[0] = moveDy[0] = 0;
                scriptPos = (byte) (scriptPos + 3);
                walkingToTarget = false;
            }
            break;
        // Same wait for character 1, and image slot 3 is reloaded from C3.png first.
        case 2:
            walkTargetCol = scriptBytes[scriptPos + 1];
            walkTargetRow = scriptBytes[scriptPos + 2];
            playerIndex = 1;
            // Clearing the slot and collecting before decoding lets the old image be freed first;
            // if loading fails the slot stays null.
            ImageCache.images[3] = null;
            System.gc();

            try {
                ImageCache.images[3] = Image.createImage("/C3.png");
            } catch (IOException ex) {
            }

            walkingToTarget = true;
            if (stepFinished && playerCol[1] == walkTargetCol && playerRow[1] == walkTargetRow) {
                moveDx[1] = moveDy[1] = 0;
                scriptPos = (byte) (scriptPos + 3);
                walkingToTarget = false;
            }
            break;
        // Does nothing and does not move scriptPos, so the script stays on this opcode.
        case 3:
            return;
        // Switches to the other character and loads its image into slot 3: C2.png for 0, C3.png
        // for 1.
        case 4:
            if (playerIndex == 0) {
                playerIndex = 1;
            } else {
                playerIndex = 0;
            }

            ++scriptPos;
            ImageCache.images[3] = null;
            System.gc();

            try {
                if (playerIndex == 0) {
                    ImageCache.images[3] = Image.createImage("/C2.png");
                } else {
                    ImageCache.images[3] = Image.createImage("/C3.png");
                }
            } catch (IOException ex) {
            }
            break;
        // Opens the text box at textIndex from the operand, one less for opcode 14. This case only
        // sets up; it never moves scriptPos or resets opState itself.
        case 5:
        case 6:
        case 14:
            if (opState == 0) {
                textBoxOpen = true;
                textIndex = scriptBytes[scriptPos + 1];
                if (opcode == 14) {
                    --textIndex;
                }

                textFirstLine = 0;
                ++opState;
            }
            break;
        // Columns are compared before rows: if character 0 is left of character 1 it gets 1 and
        // the other 3. With equal positions nothing changes.
        case 7:
            if (playerCol[0] < playerCol[1]) {
                playerDirection[0] = 1;
                playerDirection[1] = 3;
            } else if (playerCol[0] > playerCol[1]) {
                playerDirection[0] = 3;
                playerDirection[1] = 1;
            } else if (playerRow[0] < playerRow[1]) {
                playerDirection[0] = 2;
                playerDirection[1] = 0;
            } else if (playerRow[0] > playerRow[1]) {
                playerDirection[0] = 0;
                playerDirection[1] = 2;
            }

            ++scriptPos;
            break;
        // Waits for the operand's count; with operand 30 and tickStep 10 the count reaches 0 on
        // the third later call, and then the 2 bytes are skipped.
        case 8:
            if (opState == 0) {
                scriptTimer = scriptBytes[scriptPos + 1];
                screenShaking = true;
                ++opState;
                if (stage == 6) {
                    inventory[4] = 0;
                    break;
                }
            } else {
                scriptTimer -= GameCanvas2.tickStep;
                if (scriptTimer <= 0) {
                    scriptTimer = 0;
                    opState = 0;
                    screenShaking = false;
                    scriptPos = (byte) (scriptPos + 2);
                }
            }
            break;
        // Loads E3.png into slot 7 and places the boss at character 0's column and the row from
        // the second operand, which leaves the first operand unused here. bossTimer then grows by
        // 4 * tickStep; with tickStep 8 it reaches 96 on the third call, is set to 80, and the 3
        // bytes are skipped.
        case 9:
            if (opState == 0) {
                isLoadingImage = true;
                ImageCache.images[7] = null;
                System.gc();

                try {
                    ImageCache.images[7] = Image.createImage("/E3.png");
                } catch (IOException ex) {
                }

                isLoadingImage = false;
                bossCol = playerCol[0];
                bossRow = scriptBytes[scriptPos + 2];
                bossTimer = 0;
                bossEnabled = true;
                bossDefeated = false;
                ++opState;
            } else {
                bossTimer += 4 * GameCanvas2.tickStep;
                if (bossTimer >= 96) {
                    bossTimer = 80;
                    opState = 0;
                    scriptPos = (byte) (scriptPos + 3);
                }
            }
            break;
        // Shows character 0 facing the direction from the first operand, with scriptActionPending set, for a
        // countdown from the second operand.
        case 10:
            if (opState == 0) {
                isLoadingImage = true;
                ImageCache.images[3] = null;
                System.gc();

                try {
                    ImageCache.images[3] = Image.createImage("/C2.png");
                } catch (IOException ex) {
                }

                isLoadingImage = false;
                playerIndex = 0;
                playerDirection[0] = scriptBytes[scriptPos + 1];
                scriptTimer = scriptBytes[scriptPos + 2];
                scriptActionPending = true;
                animTimer[0] = 0;
                ++opState;
            } else {
                scriptTimer -= GameCanvas2.tickStep;
                if (scriptTimer <= 0) {
                    scriptTimer = 0;
                    opState = 0;
                    scriptPos = (byte) (scriptPos + 3);
                }
            }
            break;
        // Counts bossTimer up to 80, then plays clip 10, sets the timer to 64 and moves on one
        // byte.
        case 11:
            if (opState == 0) {
                bossTimer = 0;
                ++opState;
            } else {
                bossTimer += 4 * GameCanvas2.tickStep;
                if (bossTimer >= 80) {
                    SoundPlayer.playClip(10, false);
                    bossTimer = 64;
                    opState = 0;
                    ++scriptPos;
                }
            }
            break;
        // Runs animTimer[1] up to 48 in steps of 4 * tickStep, then deactivates character 1 and
        // clears bossEnabled and vanishing.
        case 12:
            if (opState == 0) {
                ++opState;
                vanishing = true;
                animTimer[1] = 0;
            } else {
                animTimer[1] = (byte) (animTimer[1] + 4 * GameCanvas2.tickStep);
                if (animTimer[1] >= 48) {
                    animTimer[1] = 0;
                    playerPresent[1] = false;
                    bossEnabled = false;
                    vanishing = false;
                    opState = 0;
                    ++scriptPos;
                }
            }
            break;
        // Plays the clip named by the operand and skips the 2 bytes. After that, scriptPos points
        // at the next opcode, so scriptBytes[scriptPos + 1] is that opcode's first operand.
        case 13:
            SoundPlayer.playClip(scriptBytes[scriptPos + 1], false);
            scriptPos = (byte) (scriptPos + 2);
            if (stage == 5 && scriptPos + 1 < scriptBytes.length && scriptBytes[scriptPos + 1] == 5) {
                inventory[4] = 1;
            }
        }

    }

}
