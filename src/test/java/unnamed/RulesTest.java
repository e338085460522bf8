/*
 * Checks single helpers of GameCanvas2 and GameWorld by calling them directly, with the static
 * state each one reads set by hand first. Each test sets the fields its helper reads, on top of
 * the screen size and draw buffers that @Before sets, and positions are passed with 8 fractional
 * bits, so pixel x is written x << 8. The helpers covered are random, text layout, draw-queue
 * culling and capacity, level record reading, chase planning and one script opcode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The helpers the game rests on, called directly: no MIDlet runs in this JVM, so the test's own
 * copies of the classes are the ones used (see Emulator).
 */
public class RulesTest {

    @Before
    public void screen() {
        GameCanvas2.screenWidth = 176;
        GameCanvas2.screenHeight = 220;
        GameWorld.allocateBuffers(100, 10, 10);
    }

    @Test
    public void randomStaysWithinItsBoundsAndReachesThem() {
        // One flag for each value 3 to 6, indexed by r - 3.
        boolean[] seen = new boolean[4];
        for (int n = 0; n < 2000; n++) {
            // frameCount steps through 2000 values between calls, and the test expects random's
            // result to vary with it.
            ralmetro.RalmeTroMidlet.frameCount = n;
            int r = GameCanvas2.random(3, 6);
            assertTrue("random(3, 6) gave " + r, r >= 3 && r <= 6);
            seen[r - 3] = true;
            // Equal bounds must give that single value back.
            assertEquals(-2, GameCanvas2.random(-2, -2));
        }
        for (boolean s : seen) {
            assertTrue("every value in range comes up", s);
        }
    }

    @Test
    public void drawTextAnchorsAndAdvances() {
        int x = 50 << 8, y = 20 << 8;
        // 'A' and 'B' advance 6 pixels, 'I' 5 and a space 2, which is skipped but advances.
        assertEquals(x + (19 << 8), GameWorld.drawText(x, y, 0, "A BI"));
        assertEquals("the space queues nothing", 3, GameWorld.frontCount);
        assertEquals(50, GameWorld.frontX[0]);
        assertEquals(58, GameWorld.frontX[1]);
        assertEquals(64, GameWorld.frontX[2]);
        assertEquals("glyph = character - 32", 'I' - 32, GameWorld.frontFrame[2]);
        assertEquals(20, GameWorld.frontY[0]);
        assertEquals(6, GameWorld.frontWidth[0]);
        assertEquals(8, GameWorld.frontHeight[0]);
        assertEquals("font sheet", 0, GameWorld.frontImageIndex[0]);

        // Resetting frontCount puts the next string's first glyph back in slot 0.
        GameWorld.frontCount = 0;
        // "AB" is 12 pixels wide, so right alignment starts it at 50 - 12 = 38 and centring at 50
        // - 6 = 44.
        GameWorld.drawText(x, y, GameWorld.alignRight, "AB");
        assertEquals("right: ends at x", 38, GameWorld.frontX[0]);
        GameWorld.frontCount = 0;
        GameWorld.drawText(x, y, GameWorld.alignHCenter, "AB");
        assertEquals("centred on x", 44, GameWorld.frontX[0]);
        GameWorld.frontCount = 0;
        // Vertical centring subtracts half the 8-pixel glyph height: 20 - 4 = 16.
        GameWorld.drawText(x, y, GameWorld.alignHCenter | GameWorld.alignVCenter, "AB");
        assertEquals(44, GameWorld.frontX[0]);
        assertEquals("vertical centring raises 4 pixels", 16, GameWorld.frontY[0]);
        GameWorld.frontCount = 0;
        GameWorld.drawText(x, y, GameWorld.alignRight | GameWorld.alignHCenter, "AB");
        // With both bits set, right alignment is applied and centring is not.
        assertEquals("right wins over centre", 38, GameWorld.frontX[0]);
    }

    /**
     * Empties all three queues, queues one 10x8 cell with offsets (2, 1) at pixel (px, py) on the
     * given layer, and returns how many entries were queued, 0 or 1.
     */
    private static int queued(int layer, int px, int py) {
        GameWorld.frontCount = GameWorld.overlayCount = GameWorld.backCount = 0;
        GameWorld.cellWidth = 10;
        GameWorld.cellHeight = 8;
        GameWorld.cellOffX = 2;
        GameWorld.cellOffY = 1;
        GameWorld.drawX = px << 8;
        GameWorld.drawY = py << 8;
        GameWorld.queueCell(layer);
        return GameWorld.frontCount + GameWorld.overlayCount + GameWorld.backCount;
    }

    @Test
    public void queueCellCullsOffScreenCellsByTheirCorner() {
        // The corner is the position minus (cellOffX, cellOffY) = (2, 1).
        assertEquals(1, queued(0, 2 - 10, 10));
        // Corner x -10 plus width 10 reaches 0 and is kept, while -11 reaches -1 and is dropped.
        assertEquals("wholly left", 0, queued(0, 2 - 11, 10));
        // On the right, corner 175 is kept and 176, the screen width, is dropped.
        assertEquals(1, queued(1, 2 + 175, 10));
        assertEquals("wholly right", 0, queued(1, 2 + 176, 10));
        // Vertically, corner -8 with height 8 is kept and -9 dropped; at the bottom, 219 is kept
        // and 220, the screen height, is dropped.
        assertEquals(1, queued(2, 20, 1 - 8));
        assertEquals("wholly above", 0, queued(2, 20, 1 - 9));
        assertEquals(1, queued(0, 20, 1 + 219));
        assertEquals("wholly below", 0, queued(0, 20, 1 + 220));
        // Layer values outside 0 to 2 queue nothing.
        assertEquals("unknown queue", 0, queued(3, 20, 20));
        // The overlay entry keeps the given x, 30, and stores the offset 2 beside it instead of
        // subtracting it.
        queued(1, 30, 40);
        assertEquals("stored without the offsets", 30, GameWorld.overlayX[0]);
        assertEquals(2, GameWorld.overlayOffX[0]);
    }

    @Test
    public void queueCellDropsCellsPastEachQueuesCapacity() {
        // Nine calls per layer overfill capacities of 5, 3 and 4, and each count stops at its
        // capacity.
        GameWorld.allocateBuffers(5, 3, 4);
        GameWorld.drawX = GameWorld.drawY = 20 << 8;
        // An 8x8 cell at (20, 20) lies wholly on screen, so culling plays no part.
        GameWorld.cellWidth = GameWorld.cellHeight = 8;
        for (int n = 0; n < 9; n++) {
            GameWorld.queueCell(0);
            GameWorld.queueCell(1);
            GameWorld.queueCell(2);
        }
        assertEquals(5, GameWorld.frontCount);
        assertEquals(3, GameWorld.overlayCount);
        assertEquals(4, GameWorld.backCount);
    }

    @Test
    public void readRoomRecordsSkipsTheBodyOfARecordItDoesNotParse() {
        // One room record of type 1 with a 4-byte body, then a path record of two points;
        // lengths are stored low byte first.
        byte[] level = {1, 4, 0, 7, 7, 7, 7, 3, 5, 0, 1, 1, 2, 3, 4};
        // Type 1 with length 4 (bytes 4, 0) must have its four 7s skipped to land on the type byte
        // 3 at offset 7, whose 5-byte body 1, 1, 2, 3, 4 ends with the point (3, 4) checked below.
        GameWorld.levelStream = new DataInputStream(new ByteArrayInputStream(level));
        GameWorld.byteOffset = 0;
        GameWorld.roomCount = 1;
        // The arrays are sized for exactly one room, one path and two points.
        GameWorld.roomTimeLimit = new short[1];
        GameWorld.pathRecordCount = 1;
        GameWorld.pathCount = GameWorld.pathPointCount = 0;
        GameWorld.pathFlags = new byte[1];
        GameWorld.pathStart = new short[1];
        GameWorld.pathLength = new short[1];
        GameWorld.pathPointCol = new byte[2];
        GameWorld.pathPointRow = new byte[2];
        GameWorld.readRoomRecords();
        assertEquals("the path record is read", 1, GameWorld.pathCount);
        assertEquals(2, GameWorld.pathLength[0]);
        assertEquals(3, GameWorld.pathPointCol[1]);
        assertEquals(4, GameWorld.pathPointRow[1]);
    }

    @Test
    public void planMoveFacesTheChosenWaypointNotTheLastOneTried() {
        // A 5x5 room, the player at (4, 0) behind a wall at (2, 0); the entity at (0, 0).
        GameWorld.mapWidth = GameWorld.mapHeight = 5;
        // Row-major 5x5 map: index 2 is cell (2, 0), the wall between the entity and the player.
        GameWorld.collisionMap = new byte[25];
        GameWorld.collisionMap[2] = 15;
        GameWorld.tileWidth = GameWorld.tileHeight = 16;
        GameWorld.playerIndex = 0;
        GameWorld.playerCol[0] = 4;
        GameWorld.playerRow[0] = 0;
        // Centre of cell (4, 0) with 16-pixel tiles, (4 * 16 + 8, 8), with 8 fractional bits.
        GameWorld.playerX[0] = (4 * 16 + 8) << 8;
        GameWorld.playerY[0] = 8 << 8;
        GameWorld.currentRoom = 0;
        GameWorld.entityMode = new byte[1][1];
        GameWorld.entityTargetCol = new byte[1];
        GameWorld.entityTargetRow = new byte[1];
        GameWorld.entityTrailStep = new int[1];
        GameWorld.entityChaseLeg = new byte[1];
        GameWorld.entityPhase = new byte[1];
        // Clears ten trail slots so only the two waypoints set below differ from (0, 0) at step 0.
        for (int i = 0; i < 10; i++) {
            GameWorld.trailCol[i] = GameWorld.trailRow[i] = 0;
            GameWorld.trailStep[i] = 0;
        }
        // Waypoint 0 lies straight below the entity; waypoint 9, tried last, is to its right but
        // too old to be taken.
        GameWorld.trailRow[0] = 2;
        GameWorld.trailStep[0] = 5;
        GameWorld.trailCol[9] = 3;
        // planMove must keep the target and leg of waypoint 0 at (0, 2), not those of waypoint 9
        // at (3, 0), which it tries after it.
        GameWorld.planMove(0, 0, 0);
        assertEquals("waypoint 0 taken", 2, GameWorld.entityTargetRow[0]);
        assertEquals(0, GameWorld.entityTargetCol[0]);
        assertEquals("a vertical move", 1, GameWorld.entityChaseLeg[0]);
    }

    @Test
    public void soundOpcodeLastInAStage5ScriptReadsNothingPastTheScript() {
        GameWorld.stage = 5;
        GameWorld.inventory[4] = 0;
        GameWorld.scriptBytes = new byte[] {13, 2, 0};
        GameWorld.scriptPos = 0;
        // Starting at position 0 of the bytes 13, 2, 0, runOpcode must stop on the closing 0 at
        // position 2 and leave inventory[4] at 0.
        GameWorld.runOpcode();
        assertEquals("on the closing 0", 2, GameWorld.scriptPos);
        assertEquals(0, GameWorld.inventory[4]);
    }
}
