/*
 * Plays level 3 on one running game, in test name order, each test starting from the state the
 * previous one leaves. l1 checks that the level choice stays between 0 and the unlocked count,
 * then enters level 3. l2 writes crate colours straight into the game's array and walks fixed
 * routes through rooms 0 and 1. l3 and l4 measure the room countdown in the timed room: running,
 * frozen by the pause menu, and frozen while another screen hides the game. After each test, any
 * exception that escaped a thread fails it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One MIDlet: the level choice into level 3, its two crate rooms (coloured crates, the crate
 * row), the timed room's countdown, and hiding and showing the screen there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Game.toMainMenu();
    }

    @After
    public void noUncaughtException() {
        noCrash();
    }

    @Test
    public void l1_levelChoiceWithinUnlockedLevels() throws Exception {
        // Unlocking four levels takes finishing three; set the count.
        set(C, "levelsUnlocked", 4);
        tap(FIVE, "CHOOSE LEVEL", () -> i(C, "menuMode") == 1);
        // At stage 0, left has no lower level to go to.
        tap(LEFT);
        assertEquals("no level below 0", 0, i(W, "stage"));
        for (int s = 1; s <= 3; s++) {
            final int want = s;
            tap(RIGHT, "level " + s, () -> i(W, "stage") == want);
        }
        // With four levels unlocked, 3 is the highest stage, so this tap leaves it at 3.
        tap(RIGHT);
        assertEquals("no level past the unlocked ones", 3, i(W, "stage"));
        // Down moves the cursor from the level row to BACK (menuSelection 1); a second down cannot
        // go further.
        tap(DOWN, "BACK", () -> i(C, "menuSelection") == 1);
        tap(DOWN);
        assertEquals(1, i(C, "menuSelection"));
        tap(FIVE, "the main menu", () -> i(C, "menuMode") == 0);
        tap(FIVE, "CHOOSE LEVEL", () -> i(C, "menuMode") == 1);
        // Reopening the choice resets the stage to 0, so the three right taps are needed again.
        assertEquals("the choice starts at level 0", 0, i(W, "stage"));
        for (int s = 1; s <= 3; s++) {
            final int want = s;
            tap(RIGHT, "level " + s, () -> i(W, "stage") == want);
        }
        tap(FIVE, "level 3", () -> screen().equals("GameCanvas") && b(W, "showingLevelIntro"));
        assertEquals("COLOURS", ((String[]) get(W, "introLines"))[0]);
        assertEquals(4, i(W, "roomCount"));
        tap(FIVE, "confirm ends the intro", () -> !b(W, "showingLevelIntro"));
    }

    @Test
    public void l2_colouredCratesAndCrateRowOpenTheirExits() throws Exception {
        assertEquals(3, col());
        // First as a room whose crate 1 has no colour and crate 2 the colour of goal 1.
        byte[] keys = ((byte[][]) get(W, "crateColor"))[0];
        keys[0] = 0;
        keys[1] = 1;
        step(UP);
        steps(RIGHT, 4);
        // Shifting right by 8 and dividing by the tile width gives the column: 24576 >> 8 = 96,
        // and 96 / 12 = 8.
        assertEquals("crate 1 on goal 1", 8, (i(W, "crateX", 0, 0) >> 8) / 12);
        assertFalse("one crate does not solve the room", b(W, "roomSolved", 0));
        steps(DOWN, 2);
        steps(LEFT, 3);
        step(DOWN);
        assertEquals(4, col());
        assertEquals(6, row());
        steps(RIGHT, 3);
        assertFalse("crate 2 on a goal of another colour", b(W, "roomSolved", 0));
        // Crate 1 now wants goal colour 1 and crate 2 colour 2; the next two steps up then finish
        // the pushes.
        keys[0] = 1;
        keys[1] = 2;
        steps(UP, 2);
        assertTrue("both crates on their colours", b(W, "roomSolved", 0));
        steps(RIGHT, 4);
        step(RIGHT);
        await("room 1", () -> i(W, "currentRoom") == 1);
        assertEquals(2, col());
        assertEquals(4, row());

        step(DOWN);
        steps(RIGHT, 3);
        step(DOWN);
        step(RIGHT);
        assertFalse(b(W, "roomSolved", 1));
        step(UP);
        assertTrue("the crate row is complete", b(W, "roomSolved", 1));
        steps(RIGHT, 5);
        step(UP);
        assertEquals(11, col());
        step(RIGHT);
        await("room 2", () -> i(W, "currentRoom") == 2);
    }

    /**
     * The drop in countdownTicks over ms milliseconds: 0 while frozen, positive while it runs.
     */
    private static int countdownAfter(long ms) throws Exception {
        int before = i(W, "countdownTicks");
        sleep(ms);
        return before - i(W, "countdownTicks");
    }

    @Test
    public void l3_roomCountdownRunsAt50PerSecondAndStopsWhenFrozen() throws Exception {
        assertTrue("the timed room arms the countdown", b(W, "roomTimerRunning"));
        int ran = countdownAfter(2000);
        // Two seconds at 50 per second is 100 ticks; 80 to 120 allows for scheduling.
        assertTrue("ran " + ran + " ticks in 2 s", ran >= 80 && ran <= 120);
        tap(PAUSE, "the pause menu", () -> b(C, "gamePaused"));
        assertEquals("stopped while paused", 0, countdownAfter(1000));
        tap(FIVE, "CONTINUE", () -> !b(C, "gamePaused"));
        assertTrue("runs again", countdownAfter(1000) > 30);
    }

    @Test
    public void l4_hiddenScreenSuspendsAndShownResumes() throws Exception {
        // The held key is awaited into keyState[0] before hiding, so the test can show that
        // suspending clears it.
        Emulator.keyPressed(UP);
        await("the key seen", () -> b(C, "keyState", 0), 2000);
        hide();
        await("suspended", () -> b(M, "paused") && b(C, "gamePaused"));
        // The key is released while hidden; keyState must already be clear and stay so.
        Emulator.keyReleased(UP);
        sleep(400);
        assertFalse("keys cleared", b(C, "keyState", 0));
        assertEquals("stopped while hidden", 0, countdownAfter(600));
        show();
        await("resumed", () -> !b(M, "paused"));
        // Showing the screen again resumes the MIDlet but keeps the pause menu, so only a confirm
        // lets play run.
        assertTrue("the pause menu waits", b(C, "gamePaused"));
        sleep(300);
        tap(FIVE, "CONTINUE", () -> !b(C, "gamePaused"));
        assertTrue("play runs again", countdownAfter(600) > 0);
    }
}
