package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet headless in MicroEmulator, the way org.microemu.app.Headless does
 * (default device: a full-screen canvas is 176x220; record stores kept in memory), with its
 * classes and resources taken from target/classes.
 *
 * Class identity: MicroEmulator's MIDlet class loader defines the MIDlet's classes itself (it
 * rewrites their resource calls, which is how Class.forName("java.lang.Thread")
 * .getResourceAsStream("/L.bin") finds the game's files), although the test's class path holds
 * the same classes. A game class that the test names in its code (GameCanvas2.soundOn) is
 * therefore a second copy with statics of its own, which the running game never reads or writes.
 * Reach the game's state through gameClass and get, which go through the MIDlet's loader. Only
 * the API classes (javax.microedition.*) are shared, so a Displayable can be cast to Canvas; the
 * com.nokia stand-ins are the game's own copies too. Each start loads fresh copies (fresh statics,
 * empty record stores); the threads of an earlier start are not stopped.
 */
public final class Emulator {

    private static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the MIDlet class, e.g. "ralmetro.RalmeTroMidlet", and returns its instance. */
    public static MIDlet start(String midletClass) throws InterruptedException {
        String classes = new File("target/classes").getAbsoluteFile().toURI().toString();
        Headless.main(new String[] {"--classpath", classes, midletClass});
        for (int i = 0; i < 500; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals(midletClass)) {
                loader = midlet.getClass().getClassLoader();
                return midlet;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException(midletClass + " did not start");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable on screen now (null before the MIDlet sets one). */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Key codes as the device sends them: '5' for 5, -1..-4 up/down/left/right, -6/-7 soft keys.
     *  The event goes through MicroEmulator's event queue, as on a phone, so it arrives later. */
    public static void keyPressed(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void keyReleased(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** The game's own copy of a class, as loaded by the MIDlet's class loader. */
    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** The value of a static field of the game's copy of a class, e.g. get("unnamed.GameCanvas2", "soundOn"). */
    public static Object get(String className, String fieldName) throws ReflectiveOperationException {
        Field field = gameClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }
}
