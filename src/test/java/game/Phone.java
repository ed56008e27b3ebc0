package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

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

    /**
     * Quits, then launches the suite again with the record stores kept, as a phone keeps them
     * between launches (the headless device holds them in memory only, per start).
     */
    Phone restart(String... jadLines) throws Exception {
        String[] names = RecordStore.listRecordStores();
        List<byte[][]> kept = new ArrayList<byte[][]>();
        for (int n = 0; names != null && n < names.length; n++) {
            RecordStore rs = RecordStore.openRecordStore(names[n], false);
            byte[][] records = new byte[rs.getNextRecordID() - 1][];
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    records[id - 1] = rs.getRecord(id);
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                    // stays null
                }
            }
            rs.closeRecordStore();
            kept.add(records);
        }
        quit();
        Phone phone = start(jadLines);
        for (int n = 0; names != null && n < names.length; n++) {
            RecordStore rs = RecordStore.openRecordStore(names[n], true);
            byte[][] records = kept.get(n);
            for (int i = 0; i < records.length; i++) {
                byte[] r = records[i] == null ? new byte[0] : records[i];
                rs.addRecord(r, 0, r.length); // same ids as before
                if (records[i] == null) {
                    rs.deleteRecord(i + 1);
                }
            }
            rs.closeRecordStore();
        }
        return phone;
    }

    /** Record 1 of the game's "shsav" store, or null when there is none. */
    static byte[] savedGame() throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore("shsav", false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            return null;
        }
    }

    /** Puts a record into "shsav" as record 1 (the store must not hold one yet). */
    static void keepSave(byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("shsav", true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
    }

    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("shsav");
        } catch (Exception e) {
            // no save yet
        }
    }

    /** True once the MIDlet has told the device it is gone (the device then shows its launcher). */
    boolean closed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // --- what the device was asked to do -------------------------------------------------------

    private static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";
    private static final List<String> URLS = new ArrayList<String>();

    static {
        // The headless device only reports a platformRequest; nothing is opened.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.startsWith(URL_REQUEST)) {
                    synchronized (URLS) {
                        URLS.add(text.substring(URL_REQUEST.length()));
                    }
                }
            }
        });
    }

    /**
     * The URLs the app has handed to the device (platformRequest) since the last call, once the
     * expected number has come: the device reports each from a thread of its own. With none
     * expected, a late report is given four frames.
     */
    static List<String> takeRequestedUrls(int expected) {
        long end = System.currentTimeMillis() + (expected == 0 ? 4 * FRAME : 3000);
        while (System.currentTimeMillis() < end) {
            synchronized (URLS) {
                if (expected > 0 && URLS.size() >= expected) {
                    break;
                }
            }
            sleep(5);
        }
        synchronized (URLS) {
            List<String> urls = new ArrayList<String>(URLS);
            URLS.clear();
            return urls;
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

    /** Sets a GameMidlet field (static or instance). */
    void set(String name, Object value) throws Exception {
        field(game, name).set(midlet, value);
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
                return invoke(m, midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The texts the canvas draws for its current screen, in drawing order: the canvas paints into
     * a Graphics that keeps the strings. What a paint error leaves out is missing here too. Meant
     * for the front-end states: in play (state 8) paint runs game code (during the intro it polls
     * the keys), so read the game's fields there instead, e.g. dialog().
     */
    List<String> shown() throws Exception {
        TextRecorder g = new TextRecorder();
        invoke(canvasClass.getMethod("paint", Graphics.class), get("canvas"), g);
        return g.texts;
    }

    /** The rows of the open in-game dialog (title excluded), as wrapped for the screen. */
    List<String> dialog() throws Exception {
        List<String> rows = new ArrayList<String>();
        Vector entries = (Vector) get("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            Object row = ((Object[]) entries.elementAt(i))[1];
            if (row instanceof String) {
                rows.add((String) row);
            }
        }
        return rows;
    }

    String text(int id) throws Exception {
        return (String) call("getString", Integer.valueOf(id));
    }

    /**
     * Calls a method of the game through a method handle. Core reflection (JDK 17) would, from the
     * 16th call of a method on, generate an accessor class in the MIDlet's class loader, which
     * cannot see the JDK's accessor base class: NoClassDefFoundError.
     */
    static Object invoke(Method m, Object target, Object... args) throws Exception {
        MethodHandle h = MethodHandles.publicLookup().unreflect(m);
        if (!Modifier.isStatic(m.getModifiers())) {
            h = h.bindTo(target);
        }
        try {
            return h.invokeWithArguments(args);
        } catch (Exception e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // --- acting -------------------------------------------------------------------------------

    /**
     * Presses a key and keeps it down until the game has read it and ended the frame that read it,
     * then releases it and waits for one more frame: what the key brings about is done and the
     * screen it leads to is drawn, and the next press cannot replace it in the canvas's one key
     * slot before it is read. A screen that reads no keys (the vendor logo, a paused game) leaves
     * the press pending after two seconds.
     */
    void press(int key) throws Exception {
        Object canvas = get("canvas");
        invoke(canvasClass.getMethod("keyPressed", int.class), canvas, Integer.valueOf(key));
        long end = System.currentTimeMillis() + 2000;
        while (((Boolean) canvasGet("keyPending")).booleanValue() && System.currentTimeMillis() < end) {
            sleep(5);
        }
        nextFrame();
        invoke(canvasClass.getMethod("keyReleased", int.class), canvas, Integer.valueOf(key));
        nextFrame();
    }

    /** Holds a key down for the given number of frames (auto-repeat where the screen has it), then releases it. */
    void hold(int key, int frames) throws Exception {
        Object canvas = get("canvas");
        invoke(canvasClass.getMethod("keyPressed", int.class), canvas, Integer.valueOf(key));
        for (int i = 0; i < frames; i++) {
            nextFrame();
        }
        invoke(canvasClass.getMethod("keyReleased", int.class), canvas, Integer.valueOf(key));
        nextFrame();
    }

    /**
     * Waits until the run loop has ended the frame under way, or, once the game quits, until it is
     * gone: what the rest of that frame does to the keys (a scene change drops the key pressed
     * meanwhile) is then done.
     */
    void nextFrame() throws Exception {
        long frame = ((Number) get("frameCount")).longValue();
        long end = System.currentTimeMillis() + 3000;
        while ((((Number) get("frameCount")).longValue() == frame || is("quitRequested")) && !closed()) {
            assertTrue("timed out waiting: the next frame", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits until the condition holds, failing with the message after the time limit, then until
     * the frame in which it came to hold has ended.
     */
    void await(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
        nextFrame();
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

    /**
     * From the intro of a new game: skips the intro and the first story screen (right soft key),
     * then closes the first dialog of the first scene (24), leaving the scene with nothing open.
     */
    void skipToFirstScene() throws Exception {
        skipToFirstMessage();
        press(FIRE);
        await("the dialog closed", 3000, new Condition() {
            public boolean holds() throws Exception {
                return !is("dialogOpen");
            }
        });
    }

    /** As skipToFirstScene, but stops at the first scene with its first-visit message open. */
    void skipToFirstMessage() throws Exception {
        await("intro", 5000, new Condition() {
            public boolean holds() throws Exception {
                return screen() == 8 && is("firstPlay");
            }
        });
        press(RIGHT_SOFT);
        await("story screen 0", 3000, new Condition() {
            public boolean holds() throws Exception {
                return is("storyShown");
            }
        });
        press(RIGHT_SOFT);
        await("scene 24 with its first dialog", 5000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentScene") == 24 && is("dialogOpen");
            }
        });
    }

    /** In a scene with nothing open: pause menu (right soft), Save (second row), then closes "saved". */
    void saveFromPauseMenu() throws Exception {
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        await("the saved message (menu 13)", 3000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentScreen") == 13;
            }
        });
        press(FIRE);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A Graphics that draws nothing and keeps the strings drawn on it. */
    private static final class TextRecorder extends Graphics {
        final List<String> texts = new ArrayList<String>();
        private Font font = Font.getDefaultFont();
        private int color;
        private int tx;
        private int ty;

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            texts.add(s.substring(offset, offset + len));
        }

        public void drawChars(char[] c, int offset, int len, int x, int y, int anchor) {
            texts.add(new String(c, offset, len));
        }

        public void drawChar(char c, int x, int y, int anchor) {
            texts.add(String.valueOf(c));
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font f) {
            font = f == null ? Font.getDefaultFont() : f;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int rgb) {
            color = rgb & 0xFFFFFF;
        }

        public void setColor(int r, int g, int b) {
            color = (r << 16) | (g << 8) | b;
        }

        public void setGrayScale(int v) {
            setColor(v, v, v);
        }

        public int getRedComponent() {
            return color >> 16;
        }

        public int getGreenComponent() {
            return (color >> 8) & 0xFF;
        }

        public int getBlueComponent() {
            return color & 0xFF;
        }

        public int getGrayScale() {
            return color & 0xFF;
        }

        public int getDisplayColor(int c) {
            return c;
        }

        public void translate(int x, int y) {
            tx += x;
            ty += y;
        }

        public int getTranslateX() {
            return tx;
        }

        public int getTranslateY() {
            return ty;
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 1000;
        }

        public int getClipHeight() {
            return 1000;
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public void setStrokeStyle(int style) {
        }

        public int getStrokeStyle() {
            return SOLID;
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int x, int y, int a) {
        }

        public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void drawArc(int x, int y, int w, int h, int s, int a) {
        }

        public void fillArc(int x, int y, int w, int h, int s, int a) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        public void copyArea(int xs, int ys, int w, int h, int x, int y, int a) {
        }
    }
}
