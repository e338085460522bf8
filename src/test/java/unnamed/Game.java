package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the running MIDlet for the tests that play it: keys go through the canvases' own key handlers
 * (Emulator.keyPressed/keyReleased), state is read from the game's own classes (reflectively, see
 * Emulator). The game polls keys every 20 ms tick (menus) or every 9 ticks (levels), so a key is
 * held for a while, and every effect is awaited by polling with a generous timeout.
 */
final class Game {

    static final String W = "unnamed.GameWorld";
    static final String C = "unnamed.GameCanvas2";
    static final String M = "ralmetro.RalmeTroMidlet";
    static final String S = "unnamed.SoundPlayer";
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = '5', ONE = '1', PAUSE = -7;

    static MIDlet midlet;
    private static Displayable hiddenFrom;
    /** Exceptions that escaped any thread, e.g. the game's paint on MicroEmulator's event thread. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private Game() {
    }

    static MIDlet start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
        midlet = Emulator.start("ralmetro.RalmeTroMidlet");
        return midlet;
    }

    /** Splash skipped, main menu up. */
    static void toMainMenu() throws Exception {
        start();
        await("splash", () -> screen().equals("LoadingCanvas") && b("unnamed.LoadingCanvas", "loading"));
        tap(FIVE);
        tap(FIVE);
        await("the main menu", () -> screen().equals("GameCanvas2") && b(C, "menuActive"), 15000);
        sleep(300);
    }

    static void noCrash() {
        assertTrue("uncaught: " + crashes, crashes.isEmpty());
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = Emulator.gameClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return Emulator.get(cls, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A numeric or boolean static as an int (true = 1); with an index, an element of an array. */
    static int i(String cls, String name, int... index) {
        Object v = get(cls, name);
        for (int k : index) {
            v = Array.get(v, k);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return ((Number) v).intValue();
    }

    static boolean b(String cls, String name, int... index) {
        return i(cls, name, index) != 0;
    }

    /** Sets a static; only to reach a state quickly that keys would take minutes to reach. */
    static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        Class<?> t = f.getType();
        if (t == byte.class) {
            f.setByte(null, ((Number) value).byteValue());
        } else if (t == short.class) {
            f.setShort(null, ((Number) value).shortValue());
        } else if (t == int.class) {
            f.setInt(null, ((Number) value).intValue());
        } else {
            f.set(null, value);
        }
    }

    /** Calls a static method of the game's copy of a class (the only method of that name). */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Emulator.gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Through a method handle: reflective calls would, after a few, generate accessor
                // classes that MicroEmulator's MIDlet class loader cannot link.
                try {
                    return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String screen() {
        Displayable d = Emulator.current();
        return d == null ? "null" : d.getClass().getSimpleName();
    }

    static void await(String what, Callable<Boolean> cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; " + state() + threads());
            }
            Thread.sleep(5);
        }
    }

    static void await(String what, Callable<Boolean> cond) throws Exception {
        await(what, cond, 8000);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Presses and releases a key, held long enough for one poll of the slowest loop. */
    static void tap(int key) throws Exception {
        Emulator.keyPressed(key);
        Thread.sleep(250);
        Emulator.keyReleased(key);
        Thread.sleep(150);
    }

    /**
     * Taps a key and waits for its effect; the key is let go as soon as the effect shows (so menus
     * do not repeat it), and pressed again if a starved game thread missed it.
     */
    static void tap(int key, String what, Callable<Boolean> effect) throws Exception {
        for (int attempt = 0; attempt < 3; attempt++) {
            Emulator.keyPressed(key);
            long up = System.currentTimeMillis() + 300;
            while (!effect.call() && System.currentTimeMillis() < up) {
                Thread.sleep(5);
            }
            Emulator.keyReleased(key);
            long end = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < end) {
                if (effect.call()) {
                    Thread.sleep(150);
                    return;
                }
                Thread.sleep(5);
            }
        }
        await(what, effect, 1);
    }

    /**
     * One step of the chosen character in a room: holds the direction until the step starts
     * (a turn comes first when the character faces elsewhere), then lets go before the step's
     * three updates end, so that exactly one cell is walked.
     */
    static void step(int key) throws Exception {
        Emulator.keyPressed(key);
        try {
            await("a step to start", () -> b(W, "stepping"), 4000);
        } finally {
            Emulator.keyReleased(key);
        }
        await("the step to end", () -> !b(W, "stepping") && !b(W, "isLoadingImage"), 4000);
        nextUpdate();
    }

    /** Waits for one more level update, e.g. one that sees a direction key released. */
    static void nextUpdate() throws Exception {
        int last = i("unnamed.GameCanvas", "lastTick");
        await("a level update", () -> i("unnamed.GameCanvas", "lastTick") != last, 2000);
        Thread.sleep(20);
    }

    static void steps(int key, int n) throws Exception {
        for (int k = 0; k < n; k++) {
            step(key);
        }
    }

    /** Holds a direction against something that refuses the move, for a few updates. */
    static void bump(int key) throws Exception {
        Emulator.keyPressed(key);
        Thread.sleep(700);
        Emulator.keyReleased(key);
        Thread.sleep(250);
    }

    static int col() {
        return i(W, "playerCol", i(W, "playerIndex"));
    }

    static int row() {
        return i(W, "playerRow", i(W, "playerIndex"));
    }

    /** Hides the game's screen behind a form, as an incoming call would. */
    static void hide() {
        hiddenFrom = Emulator.current();
        Display.getDisplay(midlet).setCurrent(new Form("call"));
    }

    static void show() {
        Display.getDisplay(midlet).setCurrent(hiddenFrom);
    }

    /** Confirms text boxes until the running script ends. */
    static void finishScript() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (b(W, "scriptRunning")) {
            if (System.currentTimeMillis() > end) {
                fail("script did not end; " + state());
            }
            if (b(W, "textBoxOpen")) {
                tap(FIVE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Stacks of the game's and the emulator's threads, for a timeout's message. */
    static String threads() {
        StringBuilder s = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String st = java.util.Arrays.toString(e.getValue());
            if (st.contains("unnamed.G") || st.contains("ralmetro") || st.contains("EventDispatcher")) {
                s.append("\n  ").append(e.getKey().getName()).append(": ");
                s.append(st, 0, Math.min(st.length(), 600));
            }
        }
        return s.toString();
    }

    static String state() {
        StringBuilder s = new StringBuilder("crashes=").append(crashes.size()).append(" screen=").append(screen());
        String[][] names = {{M, "frameCount"}, {"unnamed.GameCanvas", "lastTick"}, {W, "isLoadingImage"}, {C, "menuMode"}, {C, "menuSelection"}, {C, "menuActive"}, {C, "soundOn"},
            {C, "levelsUnlocked"}, {C, "gamePaused"}, {C, "pauseMenuPage"}, {C, "exitRequested"}, {C, "keyState"}, {W, "stage"},
            {W, "currentRoom"}, {W, "playerIndex"}, {W, "showingLevelIntro"}, {W, "scriptRunning"}, {W, "textBoxOpen"},
            {W, "gameOver"}, {W, "playerDead"}, {W, "gameCompleted"}, {W, "health"}, {W, "stepping"}};
        for (String[] n : names) {
            try {
                Object v = get(n[0], n[1]);
                s.append(' ').append(n[1]).append('=').append(v instanceof boolean[]
                    ? java.util.Arrays.toString((boolean[]) v) : v);
            } catch (Throwable t) {
                s.append(' ').append(n[1]).append("=?");
            }
        }
        s.append(" pauseMenuCursor=").append(java.util.Arrays.toString((byte[]) get(C, "pauseMenuCursor")));
        try {
            s.append(" cols=").append(i(W, "playerCol", 0)).append(',').append(i(W, "playerCol", 1))
                .append(" rows=").append(i(W, "playerRow", 0)).append(',').append(i(W, "playerRow", 1));
        } catch (Throwable t) {
            // before the first level
        }
        return s.toString();
    }
}
