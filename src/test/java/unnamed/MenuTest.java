/*
 * Walks the menus of one running game in test name order, each test starting where the last left
 * the cursor and menu mode. It checks the splash and its timing, the main-menu cursor bounds, the
 * sound toggle through the player object, and the paging of the help and credits texts. s5 hides
 * the screen and calls the game's readers directly on each level, room and script. s6 and s7 check
 * the save record, through MicroEmulator's record store and the game's own loadSettings and
 * saveSettings. After each test, any exception that escaped a thread fails it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One MIDlet, walked in order: start, splash, main menu, sound, help, credits, then the readers on
 * the shipped data (with the screen hidden, so the menu draws nothing meanwhile), then quit and
 * the save record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Only start: s1 checks the splash itself, so the menu is not reached here.
        start();
    }

    @After
    public void noUncaughtException() {
        noCrash();
    }

    /**
     * getState is called by reflection on the player object; the tests treat 0 as playing and 1 as
     * stopped.
     */
    private static int soundState() throws Exception {
        Object player = get(S, "player");
        return (Integer) player.getClass().getMethod("getState").invoke(player);
    }

    @Test
    public void s1_splashFramesThenMenuWithTune() throws Exception {
        String l = "unnamed.LoadingCanvas";
        await("splash frame 0", () -> screen().equals("LoadingCanvas") && b(l, "loading") && i(l, "imageFrame") == 0);
        // One confirm moves the splash from frame 0 to frame 1.
        tap(FIVE, "splash frame 1", () -> b(l, "loading") && i(l, "imageFrame") == 1);
        long shown = System.currentTimeMillis();
        await("the main menu", () -> screen().equals("GameCanvas2") && b(C, "menuActive"), 10000);
        long waited = System.currentTimeMillis() - shown;
        // 150 ticks of 20 ms is 3000 ms; more than 2000 ms shows that the confirm did not skip
        // frame 1.
        assertTrue("frame 1 ends by itself after 150 ticks, not after " + waited + " ms", waited > 2000);
        assertEquals(0, i(C, "menuMode"));
        await("the tune", () -> get(S, "player") != null && soundState() == 0);
    }

    @Test
    public void s2_menuCursorAndSoundToggle() throws Exception {
        // The cursor is at 0, so up has nothing to move to.
        tap(UP);
        assertEquals("the cursor stops at PLAY", 0, i(C, "menuSelection"));
        for (int k = 1; k <= 4; k++) {
            final int want = k;
            tap(DOWN, "cursor " + k, () -> i(C, "menuSelection") == want);
        }
        tap(DOWN);
        assertEquals("the cursor stops at QUIT", 4, i(C, "menuSelection"));
        for (int k = 3; k >= 1; k--) {
            final int want = k;
            tap(UP, "cursor " + k, () -> i(C, "menuSelection") == want);
        }
        // The loop left the cursor on 1, the sound entry.
        tap(FIVE, "sound off", () -> i(C, "soundOn") == 0);
        Object player = get(S, "player");
        assertEquals("the tune stops", 1, soundState());
        assertFalse(b(S, "looping"));
        sleep(500);
        // The same object shows that no new clip was made while sound is off.
        assertSame("no clip while sound is off", player, get(S, "player"));
        assertEquals("the toggle stays in the menu", 0, i(C, "menuMode"));
        assertEquals(1, i(C, "menuSelection"));
        tap(FIVE, "sound on", () -> i(C, "soundOn") == 1);
        // A new player object, playing and looping, shows that turning sound on starts the tune
        // again.
        await("the tune again", () -> get(S, "player") != player && soundState() == 0 && b(S, "looping"));
    }

    @Test
    public void s3_howToPlayPages() throws Exception {
        // From the sound entry (1), one down reaches the help entry (2).
        tap(DOWN, "cursor on HOW TO PLAY", () -> i(C, "menuSelection") == 2);
        tap(FIVE, "the help text", () -> i(C, "menuMode") == 2);
        String[] lines = (String[]) get(C, "fileLines");
        assertEquals(70, lines.length);
        assertEquals("HOW TO PLAY", lines[0]);
        assertEquals(7, i(C, "pageLines"));
        for (int page = 1; page < 10; page++) {
            final int start = page * 7;
            tap(FIVE, "help page " + page, () -> i(C, "textStart") == start);
        }
        tap(FIVE, "back to the main menu", () -> i(C, "menuMode") == 0);
        assertEquals(0, i(C, "menuSelection"));
    }

    @Test
    public void s4_creditsTurnByThemselvesConfirmLeaves() throws Exception {
        // s3 left the cursor on 0, so three downs reach the credits entry.
        for (int k = 1; k <= 3; k++) {
            final int want = k;
            tap(DOWN, "cursor " + k, () -> i(C, "menuSelection") == want);
        }
        tap(FIVE, "the credits", () -> i(C, "menuMode") == 3);
        String[] lines = (String[]) get(C, "fileLines");
        assertEquals(35, lines.length);
        assertEquals("first page: up to the line marked 4", 6, i(C, "pageLines"));
        await("the page turns by itself", () -> i(C, "textStart") == 7, 5000);
        assertEquals(6, i(C, "pageLines"));
        tap(FIVE, "back to the main menu", () -> i(C, "menuMode") == 0);
    }

    @Test
    public void s5_readers_everyLevelRoomAndScriptLoads() throws Exception {
        // Hidden, the menu draws nothing while the readers below overwrite the game's level
        // statics.
        hide();
        await("the menu suspended", () -> b(M, "paused"));
        try {
            // Room counts and intro titles for levels 0 to 6, by index.
            int[] rooms = {1, 2, 3, 4, 1, 1, 12};
            String[] names = {"A QUIET CELLAR", "THE STORE ROOM", "LOCKED DOORS", "COLOURS", "THE ALTAR",
                "THE GUARDED ALTAR", "THE LAST HALL"};
            for (int s = 0; s <= 6; s++) {
                set(W, "stage", s);
                set(W, "byteOffset", 0);
                // The stage and byteOffset are set first; the readers then run in order: header,
                // room records, then each room.
                call(W, "openLevelResource");
                call(W, "readLevelHeader");
                assertEquals("rooms of level " + s, rooms[s], i(W, "roomCount"));
                assertEquals(names[s], ((String[]) get(W, "introLines"))[0]);
                assertEquals("start room", 0, i(W, "currentRoom"));
                call(W, "readRoomRecords");
                short[] map = (short[]) get(W, "roomMapIndex");
                for (int r = 0; r < rooms[s]; r++) {
                    call(W, "loadRoom", map[r], (short) r, false);
                    int w = i(W, "mapWidth"), h = i(W, "mapHeight");
                    assertEquals(12, i(W, "tileWidth"));
                    assertTrue("level " + s + " room " + r + " map " + w + "x" + h, w >= 12 && h >= 10);
                    // The collision map holds one byte per cell: a 12x10 map has 120.
                    assertEquals(w * h, ((byte[]) get(W, "collisionMap")).length);
                }
            }
            // Level 6 as read last: the boss room, its units and the one reserved block.
            assertEquals(3, i(W, "entityCounts", 11));
            assertEquals(2, i(W, "entityKind", 11, 0));
            assertEquals(1, i(W, "blockCount", 11));
            assertEquals(2, i(W, "actionCount", 10));
            // Spot checks that the entries of other levels were read where DATA puts them.
            set(W, "stage", 3);
            set(W, "byteOffset", 0);
            call(W, "openLevelResource");
            call(W, "readLevelHeader");
            call(W, "readRoomRecords");
            assertEquals("room timer of level 3 room 2", 3000, i(W, "roomTimeLimit", 2));
            assertEquals("teleport pads", 2, i(W, "portalCount", 3));
            assertEquals("coloured crates", 2, i(W, "crateCount", 0));
            assertEquals(2, i(W, "crateColor", 0, 1));

            // Negative entries are skipped; every other entry is a script number to load.
            byte[] used = (byte[]) get(W, "levelScripts");
            // The number of operand bytes after each opcode 0 to 14; the walk skips 1 +
            // operands[op], so opcode 1 moves p by 3.
            int[] operands = {0, 2, 2, 0, 0, 1, 1, 0, 1, 2, 2, 0, 0, 1, 1};
            for (byte n : used) {
                if (n < 0) {
                    continue;
                }
                call(W, "loadScript", (int) n);
                byte[] ops = (byte[]) get(W, "scriptBytes");
                String[] texts = (String[]) get(W, "scriptLines");
                assertEquals("script " + n + " ends with opcode 0", 0, ops[ops.length - 1]);
                int p = 0;
                while (ops[p] != 0) {
                    assertTrue("script " + n + " opcode " + ops[p], ops[p] > 0 && ops[p] <= 14);
                    // Opcodes 5 and 6 take a text index as their first operand, which must fall
                    // inside scriptLines.
                    if (ops[p] == 5 || ops[p] == 6) {
                        assertTrue("script " + n + " text " + ops[p + 1], ops[p + 1] < texts.length);
                    }
                    p += 1 + operands[ops[p]];
                }
                // The walk must land exactly on the closing 0, or an operand count is off.
                assertEquals("script " + n + " is measured to its end", ops.length - 1, p);
                for (String t : texts) {
                    assertTrue("script " + n + " text", t.length() > 0);
                }
            }
            // scriptLines still holds the last script loaded, the final non-negative entry.
            assertEquals("WE MADE IT.", ((String[]) get(W, "scriptLines"))[0]);
        } finally {
            set(W, "scriptRunning", false);
            set(W, "stage", 0);
            // The finally block restores the stage and shows the screen even when an assertion
            // fails, so later tests still have a menu.
            show();
        }
        await("the menu resumed", () -> !b(M, "paused"));
    }

    private static RecordStore store() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // Exactly one record store is expected; it is opened without creating a new one.
        assertEquals(1, names.length);
        return RecordStore.openRecordStore(names[0], false);
    }

    @Test
    public void s6_quitSavesAndNextStartReadsBack() throws Exception {
        // Unlocking levels takes finishing them; set the count that the quit must save.
        set(C, "levelsUnlocked", 3);
        tap(DOWN, "cursor on SOUND", () -> i(C, "menuSelection") == 1);
        tap(FIVE, "sound off", () -> i(C, "soundOn") == 0);
        for (int k = 2; k <= 4; k++) {
            final int want = k;
            tap(DOWN, "cursor " + k, () -> i(C, "menuSelection") == want);
        }
        // With the cursor on QUIT (4), confirm ends the MIDlet, seen as the cleared instance.
        tap(FIVE, "the MIDlet ended", () -> get(M, "instance") == null);
        RecordStore rs = store();
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        // 45 bytes; byte 1 holds sound and byte 3 the unlocked count.
        assertEquals(45, rec.length);
        assertEquals("sound", 0, rec[1]);
        assertEquals("unlocked levels", 3, rec[3]);
        // The next start reads the record with the game's own loader.
        set(C, "soundOn", 1);
        set(C, "levelsUnlocked", 0);
        // Both statics were set to other values first, so the values read back must come from the
        // record.
        call(C, "loadSettings");
        assertEquals(0, i(C, "soundOn"));
        assertEquals(3, i(C, "levelsUnlocked"));
    }

    @Test
    public void s7_saveRecordIsTrustedOnlyAt45Bytes() throws Exception {
        RecordStore rs = store();
        // One byte short, with 6 at the level byte; loadSettings must ignore it.
        byte[] shortRecord = new byte[44];
        shortRecord[3] = 6;
        rs.setRecord(1, shortRecord, 0, 44);
        rs.closeRecordStore();
        set(C, "soundOn", 0);
        call(C, "loadSettings");
        // A rejected record still turns sound back on, but leaves the level count at 3.
        assertEquals("a 44-byte record is ignored: sound on", 1, i(C, "soundOn"));
        assertEquals("levels unchanged", 3, i(C, "levelsUnlocked"));
        // saveSettings writes the whole record again: 45 bytes, sound 1 at byte 1 and 3 levels at
        // byte 3.
        call(C, "saveSettings");
        rs = store();
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("the save writes 45 bytes again", 45, rec.length);
        assertArrayEquals(new byte[] {0, 1, 1, 3}, java.util.Arrays.copyOf(rec, 4));
    }
}
