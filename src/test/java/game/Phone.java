package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started as a phone starts it: MicroEmulator, without a display, loads the built suite
 * (target/game.jad and its JAR) in its own class loader and runs the MIDlet. The test reads the
 * game's fields by name, and presses the device's keys on its canvas.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** One run-loop frame is at least 70 ms. */
    private static final long FRAME = 70;

    final Object midlet;
    final Class<?> game;
    final Class<?> canvasClass;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        game = midlet.getClass();
        canvasClass = game.getClassLoader().loadClass("unnamed.MenuCanvas");
    }

    /**
     * Starts the built suite. Extra lines ("ms-demoMode: 1", ...) go into a copy of its JAD beside
     * the JAR, as a phone reads them from the descriptor it downloads.
     */
    static Phone start(String... jadLines) throws Exception {
        File jad = new File("target/game.jad");
        if (jadLines.length > 0) {
            StringBuffer text = new StringBuffer(new String(Files.readAllBytes(jad.toPath()), "UTF-8"));
            for (String line : jadLines) {
                text.append(line).append('\n');
            }
            jad = new File("target/test.jad");
            Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { jad.toURI().toString() });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the MIDlet started", midlet != before && midlet.getClass().getName().equals("game.GameMidlet"));
        return new Phone(midlet);
    }

    /** Ends the MIDlet the way its Exit entry does. */
    void quit() throws Exception {
        call("quit");
        sleep(4 * FRAME);
    }

    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("shsav");
        } catch (Exception e) {
            // no save yet
        }
    }

    // --- reading the game -------------------------------------------------------------------

    Object get(String name) throws Exception {
        return field(game, name).get(midlet);
    }

    Object canvasGet(String name) throws Exception {
        return field(canvasClass, name).get(get("canvas"));
    }

    Object boardGet(String name) throws Exception {
        Object board = get("board");
        return field(board.getClass(), name).get(board);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    int screen() throws Exception {
        return ((Integer) canvasGet("screenState")).intValue();
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String text(int id) throws Exception {
        return (String) call("getString", Integer.valueOf(id));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // --- acting -------------------------------------------------------------------------------

    /** Presses and releases a key, then lets the run loop turn a few frames. */
    void press(int key) throws Exception {
        Object canvas = get("canvas");
        canvasClass.getMethod("keyPressed", int.class).invoke(canvas, Integer.valueOf(key));
        sleep(2 * FRAME);
        canvasClass.getMethod("keyReleased", int.class).invoke(canvas, Integer.valueOf(key));
        sleep(3 * FRAME);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing with the message after the time limit. */
    void await(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            sleep(FRAME);
        }
    }

    void awaitScreen(final int state, long millis) throws Exception {
        await("canvas state " + state, millis, new Condition() {
            public boolean holds() throws Exception {
                return screen() == state;
            }
        });
    }

    /** Logo, then the sound prompt (right soft key), then the splash, to the main menu. */
    void toMainMenu() throws Exception {
        awaitScreen(0, 5000);
        press(RIGHT_SOFT);
        awaitScreen(3, 8000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
