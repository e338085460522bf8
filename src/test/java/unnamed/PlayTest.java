/*
 * Drives one running game through key presses and field reads, from the main menu through level 0
 * into level 1 and back to the menus. The tests run in name order and share that single session:
 * each starts at the screen, room, cell and settings the previous one left, so renaming,
 * reordering or running one alone changes its starting point. Moves and menu choices go through
 * the tap, step, steps, bump and await helpers, and results are checked by reading game fields by
 * name. noCrash is checked after every test, and pz also checks it after each of its rounds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
 * One MIDlet, played from the main menu through level 0 (intro, script, moves, hazard, game over,
 * the gold box) into level 1 (crate, gate, exit to the next room, trapped, sound, pause).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Runs once for the whole class, so every test shares the one session it reaches.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Game.toMainMenu();
    }

    @After
    public void noUncaughtException() {
        noCrash();
    }

    /** PLAY with no level unlocked starts level 0 directly; waits for its intro panel. */
    private static void playLevel0() throws Exception {
        // FIVE starts level 0 here only while no level is unlocked; once p5 unlocks level 1, the
        // same key on the main menu opens CHOOSE LEVEL instead, as pz and q show.
        tap(FIVE, "the level intro", () -> screen().equals("GameCanvas") && b(W, "showingLevelIntro"));
    }

    @Test
    public void p1_levelLoadsThenIntroPanelTimesOut() throws Exception {
        playLevel0();
        assertFalse(b(C, "menuActive"));
        assertEquals(0, i(W, "stage"));
        // loadingStepsDone equal to loadingSteps, here 10, means loading ran to its end before the
        // intro showed.
        assertEquals("the loading bar stepped to 100%", i(W, "loadingSteps"), i(W, "loadingStepsDone"));
        assertEquals(10, i(W, "loadingStepsDone"));
        assertFalse(b(W, "loading"));
        assertEquals("A QUIET CELLAR", ((String[]) get(W, "introLines"))[0]);
        // The intro must close before p2 starts, because p2 expects the start script's text boxes
        // next.
        await("the intro to time out", () -> !b(W, "showingLevelIntro"), 10000);
    }

    @Test
    public void p2_startScriptWalksFacesAndTalks() throws Exception {
        // Relies on p1 having left level 0 just past its intro, with script 0 still running.
        assertTrue("script 0 runs at level 0's start", b(W, "scriptRunning"));
        // Opcode 5 marks the first text box and 6 the second; the walk to (5,4) and (4,4) is
        // already done when the first one opens.
        await("the first text box", () -> b(W, "textBoxOpen") && i(W, "opcode") == 5);
        assertEquals("character 0 walked to (5,4)", 5, i(W, "playerCol", 0));
        assertEquals(4, i(W, "playerRow", 0));
        assertEquals("character 1 walked to (4,4)", 4, i(W, "playerCol", 1));
        assertEquals("WHERE ARE WE?", ((String[]) get(W, "scriptLines"))[i(W, "textIndex")]);
        tap(FIVE, "the second text box", () -> b(W, "textBoxOpen") && i(W, "opcode") == 6);
        assertEquals("EVY: LET US LOOK AROUND.", ((String[]) get(W, "scriptLines"))[i(W, "textIndex")]);
        tap(FIVE, "the script to end", () -> !b(W, "scriptRunning") && !b(W, "textBoxOpen"));
        // The script ends with character 0 in control, facing left toward character 1, which
        // stands one column to its left.
        assertEquals("swapped back to character 0", 0, i(W, "playerIndex"));
        assertEquals("faces character 1 (left)", 3, i(W, "playerDirection", 0));
        assertEquals(1, i(W, "playerDirection", 1));
    }

    @Test
    public void p3_walkWallsHazardAndSwitch() throws Exception {
        // Starts from p2's (5,4): three steps right reach column 8, and the follower moves into
        // column 7, the leader's previous cell.
        steps(RIGHT, 3);
        assertEquals(8, col());
        assertEquals(4, row());
        assertEquals("the follower takes the leader's last cell", 7, i(W, "playerCol", 1));
        bump(RIGHT);
        assertEquals("the gold box blocks", 8, col());
        steps(DOWN, 2);
        assertEquals(6, row());
        // At (8,6) the cell to the right is the hazard: one bump costs 64 of the 768 health,
        // leaving 704, and the leader does not move.
        bump(RIGHT);
        assertEquals("the hazard hurts once", 768 - 64, i(W, "health"));
        assertEquals(8, col());
        tap(ONE, "switch to character 1", () -> i(W, "playerIndex") == 1);
        tap(ONE, "switch back", () -> i(W, "playerIndex") == 0);
    }

    @Test
    public void p4_gameOverRetryThenQuitToMenus() throws Exception {
        // A second hurt needs the cooldown from p3's hit to end, shown by blinkCounter back at 0.
        await("the hurt cooldown", () -> i(W, "blinkCounter") == 0);
        // Draining 768 health takes twelve hazard bumps; start from the last one.
        set(W, "health", 64);
        bump(RIGHT);
        // Waits until the panel has fully arrived (timer at 2048, no slide) before pressing keys
        // on it.
        await("the game-over panel", () -> b(W, "gameOver") && i(W, "gameOverTimer") == 2048 && !b(W, "panelSliding"));
        assertEquals(0, i(W, "health"));
        // DOWN then UP checks that the cursor moves both ways between RETRY (0) and QUIT TO MENUS
        // (1).
        tap(DOWN, "QUIT TO MENUS", () -> i(W, "gameOverChoice") == 1);
        tap(UP, "RETRY", () -> i(W, "gameOverChoice") == 0);
        tap(FIVE, "retry", () -> !b(W, "gameOver"));
        // Retry restores half of 768 health, 384, gives each character 15 projectile charges and
        // puts the leader back at the room's start, (3,4).
        assertEquals("half energy", 384, i(W, "health"));
        assertEquals("half health", 15, i(W, "projectileCharges", 0));
        assertEquals(15, i(W, "projectileCharges", 1));
        assertEquals("the room is reset", 3, col());
        assertEquals(4, row());

        set(W, "health", 64);
        // Second game over from the reset room: right 5 from column 3 to 8, down 2 to row 6, then
        // into the hazard with health 64.
        steps(RIGHT, 5);
        steps(DOWN, 2);
        bump(RIGHT);
        await("the game-over panel", () -> b(W, "gameOver") && i(W, "gameOverTimer") == 2048);
        tap(DOWN, "QUIT TO MENUS", () -> i(W, "gameOverChoice") == 1);
        tap(FIVE, "the main menu", () -> screen().equals("GameCanvas2") && b(C, "menuActive"));
        assertEquals(0, i(C, "menuMode"));
        // Gives the main menu time before p5 presses FIVE on it.
        sleep(300);
    }

    @Test
    public void p5_goldBoxFinishesLevelAndUnlocksNext() throws Exception {
        playLevel0();
        finishScript();
        // With the script finished the leader is back at (5,4), so three steps right reach column
        // 8 beside the gold box.
        steps(RIGHT, 3);
        assertEquals(8, col());
        // After blockOpened at (0,1) is set, the step into column 9 is no longer blocked.
        tap(FIVE, "the box is hit", () -> b(W, "blockOpened", 0, 1));
        step(RIGHT);
        assertEquals(9, col());
        // Entering the box's cell starts script 1; finishing it moves the game on to level 1.
        assertTrue("script 1 runs", b(W, "scriptRunning"));
        finishScript();
        await("level 1's intro", () -> i(W, "stage") == 1 && b(W, "showingLevelIntro") && !b(W, "loading"));
        assertEquals("levels 0 and 1 unlocked", 2, i(C, "levelsUnlocked"));
        assertEquals("THE STORE ROOM", ((String[]) get(W, "introLines"))[0]);
        // Opens the first listed record store; byte 3 of record 1 must hold 2, the same count as
        // levelsUnlocked.
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals("saved", 2, rs.getRecord(1)[3]);
        rs.closeRecordStore();
        await("the intro to time out", () -> !b(W, "showingLevelIntro"), 10000);
    }

    @Test
    public void p6_crateOnGoalOpensGateAndExitToNextRoom() throws Exception {
        assertEquals(3, col());
        step(DOWN);
        // These four steps end with the crate on its goal, which at once solves the room, opens
        // the gate and the exit, and shows the hidden key.
        step(RIGHT);
        steps(RIGHT, 3);
        // Shifting right by 8 drops the low 8 bits of crateX before the comparison.
        assertEquals("the crate is on its goal", 8 * 12 + 6, i(W, "crateX", 0, 0) >> 8);
        assertTrue("the room is solved", b(W, "roomSolved", 0));
        assertTrue("the gate opened", b(W, "gateOpen", 0));
        assertTrue("the exit opened", b(W, "actionActive", 0, 0));
        assertTrue("the hidden key appeared", b(W, "blockActive", 0, 0));
        // Up, four right and down walk to (11,5); the next step right leaves for room 1, arriving
        // at (2,5).
        step(UP);
        steps(RIGHT, 4);
        step(DOWN);
        assertEquals(11, col());
        assertEquals(5, row());
        step(RIGHT);
        await("room 1", () -> i(W, "currentRoom") == 1);
        assertEquals("arrives beside the entry", 2, col());
        assertEquals(5, row());
    }

    @Test
    public void p7_trappedPanelResetsTheRoom() throws Exception {
        // p6 left the leader on room 1's entry cell (2,5); one step away gives the reset below a
        // cell to return from.
        step(RIGHT);
        assertEquals(3, col());
        // No shipped room can be jammed within a few pushes: raise the trap as updateGame does
        // when a crate comes to rest before an exit between two walls.
        set(C, "gamePaused", true);
        set(W, "playerDead", true);
        // PAUSE on the panel must leave both flags set; only FIVE clears them and returns the
        // leader to the entry cell.
        tap(PAUSE);
        assertTrue("pause is refused on the panel", b(W, "playerDead"));
        assertTrue(b(C, "gamePaused"));
        tap(FIVE, "the reset", () -> !b(W, "playerDead") && !b(C, "gamePaused"));
        assertEquals("back at the room's entry cell", 2, col());
        assertEquals(5, row());
    }

    @Test
    public void p8_clipsReachTheStandInOnlyWithSoundOn() throws Exception {
        // The test expects the player field to be a new object after a clip plays and the same
        // object when none plays.
        Object before = get(S, "player");
        int charges = i(W, "projectileCharges", 0);
        // Each action uses one projectile charge, so the count dropping by one confirms the action
        // happened.
        tap(FIVE, "an action", () -> i(W, "projectileCharges", 0) == charges - 1);
        assertNotSame("the action clip is played", before, get(S, "player"));
        tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
        tap(DOWN, "the SOUND row", () -> i(C, "pauseMenuCursor", 0) == 1);
        // soundOn stays 0 when this test ends; p9 switches it back on.
        tap(FIVE, "sound off", () -> i(C, "soundOn") == 0);
        tap(UP, "CONTINUE", () -> i(C, "pauseMenuCursor", 0) == 0);
        tap(FIVE, "play again", () -> !b(C, "gamePaused"));
        // The sleeps give a clip that would follow an action time to arrive before the object is
        // compared.
        sleep(300);
        Object off = get(S, "player");
        tap(FIVE, "an action", () -> i(W, "projectileCharges", 0) == charges - 2);
        sleep(300);
        assertSame("no clip with sound off", off, get(S, "player"));
    }

    @Test
    public void p9_pauseMenuContinueSoundQuit() throws Exception {
        tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
        assertEquals(0, i(C, "pauseMenuPage"));
        tap(FIVE, "CONTINUE", () -> !b(C, "gamePaused"));
        tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
        tap(DOWN, "the SOUND row", () -> i(C, "pauseMenuCursor", 0) == 1);
        tap(FIVE, "sound on", () -> i(C, "soundOn") == 1);
        tap(DOWN, "QUIT TO MENUS", () -> i(C, "pauseMenuCursor", 0) == 2);
        tap(DOWN);
        // The pause menu has rows 0 to 2, and DOWN on the last row leaves the cursor there.
        assertEquals("the cursor stops at the last row", 2, i(C, "pauseMenuCursor", 0));
        // FIVE on QUIT TO MENUS opens page 1, a NO/YES choice with the cursor on NO (0); choosing
        // NO returns to page 0 without quitting.
        tap(FIVE, "NO/YES", () -> i(C, "pauseMenuPage") == 1);
        assertEquals(0, i(C, "pauseMenuCursor", 1));
        tap(FIVE, "NO goes back", () -> i(C, "pauseMenuPage") == 0);
        tap(DOWN, "the SOUND row", () -> i(C, "pauseMenuCursor", 0) == 1);
        tap(DOWN, "QUIT TO MENUS", () -> i(C, "pauseMenuCursor", 0) == 2);
        tap(FIVE, "NO/YES", () -> i(C, "pauseMenuPage") == 1);
        tap(DOWN, "YES", () -> i(C, "pauseMenuCursor", 1) == 1);
        tap(FIVE, "the main menu", () -> screen().equals("GameCanvas2") && b(C, "menuActive"));
        assertEquals(0, i(C, "menuMode"));
        sleep(300);
    }

    /** From the pause menu's first row: QUIT TO MENUS, YES, and the main menu is up. */
    private static void quitFromPauseMenu() throws Exception {
        tap(DOWN, "the SOUND row", () -> i(C, "pauseMenuCursor", 0) == 1);
        tap(DOWN, "QUIT TO MENUS", () -> i(C, "pauseMenuCursor", 0) == 2);
        tap(FIVE, "NO/YES", () -> i(C, "pauseMenuPage") == 1);
        tap(DOWN, "YES", () -> i(C, "pauseMenuCursor", 1) == 1);
        tap(FIVE, "the main menu", () -> screen().equals("GameCanvas2") && b(C, "menuActive"));
        // Gives the main menu time before the caller's next press.
        sleep(300);
    }

    /** Fixed in efe61e9: the level canvas's first paint ran before startLevel. */
    @Test
    public void pz_levelStartsRepeatedlyWithoutPaintCrash() throws Exception {
        // Four rounds of starting level 0 from the level list and quitting straight from its
        // intro; with levels unlocked, FIVE opens CHOOSE LEVEL (menuMode 1) and FIVE again starts
        // level 0.
        for (int round = 0; round < 4; round++) {
            tap(FIVE, "CHOOSE LEVEL", () -> i(C, "menuMode") == 1);
            tap(FIVE, "level 0", () -> screen().equals("GameCanvas") && b(W, "showingLevelIntro"));
            tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
            quitFromPauseMenu();
            noCrash();
        }
    }

    /** A level left mid-step must not steer the next level's start script. */
    @Test
    public void q_startScriptWalksThePairAfterALevelLeftMidStep() throws Exception {
        // Each round plays level 0's start script to its end and checks both characters' cells;
        // round 1 follows a level that was quit mid-step.
        for (int round = 0; round < 2; round++) {
            tap(FIVE, "CHOOSE LEVEL", () -> i(C, "menuMode") == 1);
            tap(FIVE, "level 0", () -> screen().equals("GameCanvas") && b(W, "showingLevelIntro"));
            finishScript();
            assertEquals("round " + round + ": character 0 walked to (5,4)", 5, i(W, "playerCol", 0));
            assertEquals(4, i(W, "playerRow", 0));
            assertEquals("character 1 walked to (4,4)", 4, i(W, "playerCol", 1));
            assertEquals(4, i(W, "playerRow", 1));
            // DOWN is held rather than tapped, so a step is still in progress when the pause menu
            // opens and the level is quit.
            Emulator.keyPressed(DOWN);
            try {
                await("a step to start", () -> b(W, "stepping"), 4000);
                tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
            } finally {
                // Released in finally so a failed wait does not leave DOWN held for the rounds and
                // tests after it.
                Emulator.keyReleased(DOWN);
            }
            quitFromPauseMenu();
        }
    }
}
