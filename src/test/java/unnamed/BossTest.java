/*
 * Plays the last level and the game's ending on one running game. The class setup unlocks seven
 * levels by writing the game's static, taps right six times in the level choice to reach stage 6,
 * and confirms past the intro. The tests run in name order on that shared game, so b2 starts where
 * b1 leaves the character, in room 11 after the boss script. b1 walks a fixed route through rooms
 * 10 and 11. b2 writes the state an ended fight leaves, then checks the escape timer, the final
 * script, THE END and the return to the menu.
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

/** One MIDlet: the last level, its boss room, the escape and THE END, then credits and menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    @BeforeClass
    public static void toLastLevel() throws Exception {
        Game.toMainMenu();
        // Reaching the last level takes finishing six; unlock all seven.
        set(C, "levelsUnlocked", 7);
        // The main-menu cursor starts on its first entry, so confirm is awaited to switch menuMode
        // to 1.
        tap(FIVE, "CHOOSE LEVEL", () -> i(C, "menuMode") == 1);
        // Each right tap raises the stage by one, from 0 to 6; each tap waits for its own value,
        // so a missed key is pressed again rather than miscounted.
        for (int s = 1; s <= 6; s++) {
            final int want = s;
            tap(RIGHT, "level " + s, () -> i(W, "stage") == want);
        }
        tap(FIVE, "level 6", () -> screen().equals("GameCanvas") && b(W, "showingLevelIntro"));
        tap(FIVE, "the intro ends", () -> !b(W, "showingLevelIntro"));
    }

    @After
    public void noUncaughtException() {
        noCrash();
    }

    @Test
    public void b1_bossRoomArmsTheFight() throws Exception {
        // Twelve rooms, numbered 0 to 11; the route below ends in room 11, the boss room.
        assertEquals(12, i(W, "roomCount"));
        // The route is fixed cell by cell, because each step walks exactly one cell.
        steps(UP, 6);
        steps(RIGHT, 2);
        step(RIGHT);
        await("room 10", () -> i(W, "currentRoom") == 10);
        steps(RIGHT, 4);
        // These two steps push the crate home, which roomSolved[10] then confirms.
        steps(DOWN, 2);
        assertTrue("the crate is home", b(W, "roomSolved", 10));
        steps(UP, 2);
        steps(RIGHT, 5);
        step(RIGHT);
        await("room 11", () -> i(W, "currentRoom") == 11);
        assertTrue("the boss room", b(W, "inBossRoom"));
        assertTrue("the boss is armed", b(W, "bossEnabled"));
        // One step into the room does not start the script yet; the next one does.
        step(RIGHT);
        assertFalse(b(W, "scriptRunning"));
        step(RIGHT);
        assertTrue("near the boss, script 10 runs", b(W, "scriptRunning"));
        assertTrue(b(W, "bossScriptStarted", 0));
        // Every text box is confirmed until scriptRunning drops; afterwards player 1 is gone and
        // the boss is still armed.
        finishScript();
        assertFalse("Evy is taken", b(W, "playerPresent", 1));
        assertTrue("the boss appeared", b(W, "bossEnabled"));
        assertFalse(b(W, "bossDefeated"));
    }

    @Test
    public void b2_escapeFinalScriptTheEndCreditsMenu() throws Exception {
        // The fight itself takes minutes: put the state its end leaves (updateBossFight, script 12):
        // boss beaten, Evy free, the escape timer running.
        set(W, "bossEnabled", false);
        set(W, "bossState", 0);
        set(W, "bossDefeated", true);
        set(W, "escapeTicks", 6000);
        set(W, "escapeTimerRunning", true);
        int before = i(W, "escapeTicks");
        sleep(1000);
        // At 50 ticks per second, one second is about 50 ticks; 35 to 65 leaves room for thread
        // scheduling.
        int ran = before - i(W, "escapeTicks");
        assertTrue("the escape timer ran " + ran + " ticks in 1 s", ran >= 35 && ran <= 65);
        // Column 1 is the cell next to the left exit, so the following step crosses into room 0.
        steps(LEFT, 2);
        assertEquals(1, col());
        step(LEFT);
        await("room 0", () -> i(W, "currentRoom") == 0);
        // The room change clears the step's end (loadRoom resets stepFinished): the next step runs it.
        step(LEFT);
        assertTrue("script 13 runs on the first step in room 0", b(W, "scriptRunning"));
        await("its text box", () -> b(W, "textBoxOpen"));
        // The count is read once the text box is open and must not change in the next half second.
        int frozen = i(W, "escapeTicks");
        sleep(500);
        assertEquals("the timer stops while the text shows", frozen, i(W, "escapeTicks"));
        finishScript();
        await("THE END", () -> b(W, "gameCompleted") && b(C, "gamePaused"));
        // The tap has no awaited effect; the assertion that follows checks that nothing changed.
        tap(PAUSE);
        assertTrue("the pause key is refused", b(W, "gameCompleted") && b(C, "gamePaused"));
        tap(FIVE, "the credits", () -> screen().equals("GameCanvas2") && i(C, "menuMode") == 3);
        assertTrue(b(C, "menuActive"));
        // A plain confirm must leave the credits running (menuMode 3).
        tap(FIVE);
        assertEquals("confirm does not skip the final credits", 3, i(C, "menuMode"));
        // The credits leave on their own, so the timeout is 30 s; the return also clears
        // gameCompleted.
        await("the main menu", () -> i(C, "menuMode") == 0 && !b(W, "gameCompleted"), 30000);
    }
}
