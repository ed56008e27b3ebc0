package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs D (42-46): what the phone does to the running game. */
public class SystemEventsTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null && !phone.closed()) {
            phone.quit();
        }
    }

    /** START, Play with no save: a new game, at its intro. */
    private void newGame() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
    }

    /** A new game, through the intro to scene 24, with nothing open. */
    private void playFirstScene() throws Exception {
        newGame();
        phone.skipToFirstScene();
    }

    /** The application manager pauses the MIDlet, as MicroEmulator's own launcher does. */
    private void systemPause() throws Exception {
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).pauseApp();
        phone.nextFrame(); // the frame under way may have read the keys before the pause
    }

    /** The application manager starts the MIDlet again. */
    private void systemResume() throws Exception {
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).startApp();
        Phone.sleep(300);
    }

    /** The canvas is hidden (an incoming call) or shown again: the notifications the phone sends it. */
    private void canvasNotify(String which) throws Exception {
        Phone.invoke(phone.canvasClass.getMethod(which), phone.get("canvas"));
        phone.nextFrame();
        phone.nextFrame(); // a whole frame since, with the refresh at its end
    }

    /** Keeps the phone's event thread, which paints the canvas, busy: the game cannot paint. */
    private void stall(final long millis) throws Exception {
        final AtomicBoolean over = new AtomicBoolean();
        Display.getDisplay((MIDlet) phone.midlet).callSerially(new Runnable() {
            public void run() {
                Phone.sleep(millis);
                over.set(true);
            }
        });
        phone.await("the stall over", millis + 3000, () -> over.get());
        phone.nextFrame(); // a whole frame after the stall
    }

    private String title() throws Exception {
        return Arrays.toString((String[]) phone.get("labels"));
    }

    @Test
    public void systemPauseHaltsPlay() throws Exception {
        playFirstScene();
        systemPause();
        assertFalse("game logic halted", phone.is("actionLatched"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("the keys do nothing: no pause menu", phone.is("dialogOpen"));
        assertEquals(24, phone.getInt("currentScene"));
    }

    @Test
    public void systemPauseDuringTheSplashEndsIt() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(0, 5000);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("splash", 2, phone.screen());
        systemPause();
        phone.awaitScreen(3, 1000); // the splash alone lasts 43 frames, about 3 s
    }

    @Test
    public void systemResumeShowsTheCanvasAgainWithoutStartingOver() throws Exception {
        playFirstScene();
        Object texts = phone.get("strings");
        systemPause();
        systemResume();
        assertSame("the canvas is shown", phone.get("canvas"), Display.getDisplay((MIDlet) phone.midlet).getCurrent());
        assertSame("the texts are not loaded again", texts, phone.get("strings"));
        assertEquals("the scene is kept", 24, phone.getInt("currentScene"));
        long frames = phone.getInt("frameCount");
        long start = System.currentTimeMillis();
        Phone.sleep(1400);
        long perSecond = (phone.getInt("frameCount") - frames) * 1000 / (System.currentTimeMillis() - start);
        assertTrue("one game loop (at most 14 frames a second), not two: " + perSecond, perSecond > 5 && perSecond < 20);
    }

    @Test
    public void interruptionParksTheMessageBehindThePauseMenuAndBringsItBack() throws Exception {
        newGame();
        phone.skipToFirstMessage();
        List<String> message = phone.dialog();
        canvasNotify("hideNotify");
        assertEquals("pause menu", 0, phone.getInt("currentScreen"));
        assertEquals("[9475]", title());
        assertEquals("no Save while a message is parked", Arrays.asList("9472", "8461", "8460", "9476"), phone.dialog());
        canvasNotify("showNotify");
        assertEquals("still paused once shown again", 0, phone.getInt("currentScreen"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("the message is back", 10, phone.getInt("currentScreen"));
        assertEquals(message, phone.dialog());
        phone.press(Phone.FIRE);
        assertFalse(phone.is("dialogOpen"));
        assertTrue("play goes on", phone.is("actionLatched"));
    }

    @Test
    public void interruptionDuringTheIntroPausesItAndReturnsToTheSlide() throws Exception {
        newGame();
        phone.press(Phone.FIRE); // second slide
        assertEquals(Arrays.asList("5162"), phone.dialog());
        canvasNotify("hideNotify");
        canvasNotify("showNotify");
        assertEquals("pause menu", 0, phone.getInt("currentScreen"));
        assertEquals("no Save", Arrays.asList("9472", "8461", "8460", "9476"), phone.dialog());
        phone.press(Phone.RIGHT_SOFT); // Resume, not "skip the intro"
        assertEquals("the slide's text is back", Arrays.asList("5162"), phone.dialog());
        phone.press(Phone.FIRE);
        assertEquals("and the intro goes on", Arrays.asList("5163"), phone.dialog());
    }

    @Test
    public void stallInPlayOpensThePauseMenuButAShortOneDoesNot() throws Exception {
        playFirstScene();
        stall(1100);
        assertFalse("1.1 s without a frame is tolerated", phone.is("dialogOpen"));
        stall(2000);
        assertEquals("more than 1.6 s: pause menu", 0, phone.getInt("currentScreen"));
        assertTrue(phone.is("dialogOpen"));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("resumed", phone.is("actionLatched"));
    }

    @Test
    public void theTenthErrorInTheLoopQuits() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // A fault is injected, as no player action throws on purpose: without its row table, every
        // Confirm in the main menu throws once inside the loop.
        phone.set("menuAction", null);
        for (int i = 1; i <= 9; i++) {
            phone.press(Phone.FIRE);
        }
        phone.nextFrame();
        assertFalse("nine errors: the loop still runs", phone.closed());
        phone.press(Phone.FIRE);
        phone.await("the application ends", 1000, new Phone.Condition() {
            public boolean holds() {
                return phone.closed();
            }
        });
    }
}
