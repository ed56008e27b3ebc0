/*
 * Drives start-up and the front-end screens through Phone. It checks the canvas state, the drawn
 * text ids, the selected row, the sound and save state, and how long screens take. Timing cases
 * measure wall-clock time from a press and compare it with frame lengths, leaving some slack. Save
 * cases either play to scene 24 and save, or put a hand-made 126-byte record into the store before
 * the main menu; restart copies the record stores across a relaunch so a save survives it. The
 * after hook quits a MIDlet that is still running.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Jobs A: start-up and the front end (canvas states 0 to 10). Texts read as their ids. */
public class FrontEndTest {

    /**
     * Key codes of the number keys, equal to the character codes of '2', '4', '5', '6' and '8'.
     */
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null && !phone.closed()) {
            phone.quit();
        }
    }

    /**
     * Row index of the canvas's current menu.
     */
    private int selected() throws Exception {
        return ((Integer) phone.canvasGet("selectedIndex")).intValue();
    }

    /** The lines of the canvas's text screen (state 7) without the blank ones. */
    private List<String> textScreen() throws Exception {
        // Blank lines are spacing on the text screen; dropping them keeps the expected lists to
        // the texts themselves.
        List<String> lines = new ArrayList<String>();
        for (String line : (String[]) phone.canvasGet("textLines")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    // --- start, vendor logo ----------------------------------------------------------------------

    @Test
    public void startShowsLogoThenSoundPromptThenSplashThenMainMenu() throws Exception {
        phone = Phone.start();
        // State 1 is the vendor logo; state 0, the sound prompt, follows it.
        assertEquals("vendor logo first", 1, phone.screen());
        phone.awaitScreen(0, 5000);
        // The prompt's right soft key moves on to the splash.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("splash", 2, phone.screen());
        // Eight seconds covers the splash's 43 frames of at least 70 ms each.
        phone.awaitScreen(3, 8000);
        assertEquals("Play, Settings, Help, About, Exit and the Select label",
                Arrays.asList("8463", "8461", "8460", "8448", "8453", "1034"), phone.shown());
    }

    @Test
    public void vendorLogoHoldsAboutOneAndAHalfSecondsAndIgnoresKeys() throws Exception {
        phone = Phone.start();
        // Timed from start so the logo's full length is measured.
        long start = System.currentTimeMillis();
        // During the logo press gives up after two seconds because the logo reads no keys, which
        // leaves the key pending.
        phone.press(Phone.RIGHT_SOFT); // would leave the sound prompt if it were kept
        phone.awaitScreen(0, 5000);
        // Four steps of 167 ms plus one second held make 1668 ms; the 1600 ms bound leaves a
        // little slack for the timer.
        assertTrue("4 fade steps of 167 ms and 1 s held", System.currentTimeMillis() - start >= 1600);
        // Half a second on the prompt: had the pending key been kept, it would have moved on to
        // the splash (state 2).
        Phone.sleep(500);
        assertEquals("the key pressed during the logo is dropped", 0, phone.screen());
    }

    // --- sound prompt, splash --------------------------------------------------------------------

    @Test
    public void soundPromptTogglesSoundWithEachToggleKeyAndRightSoftGoesOn() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(0, 5000);
        // Sound starts on: the prompt row is the sound label with the on text, then the two
        // soft-key labels.
        assertEquals(Arrays.asList("8707: 8706", "1025", "1026"), phone.shown());
        // Seven toggle keys. Sound starts on, so the first key switches it off and each next one
        // flips it: i = 0 off, 1 on, and so on until 6 off.
        int[] toggles = { Phone.FIRE, Phone.LEFT_SOFT, Phone.LEFT, Phone.RIGHT, KEY_4, KEY_5, KEY_6 };
        for (int i = 0; i < toggles.length; i++) {
            // The player field is read before each press; a new object after the press means a
            // clip was started.
            Object player = phone.get("player");
            phone.press(toggles[i]);
            boolean on = i % 2 == 1;
            assertEquals("key " + toggles[i], on, phone.is("soundEnabled"));
            assertEquals("key " + toggles[i], "8707: " + (on ? "8706" : "8705"), phone.shown().get(0));
            if (on) {
                assertNotSame("switching on plays a clip", player, phone.get("player"));
            } else {
                assertSame("switching off plays nothing", player, phone.get("player"));
            }
        }
        phone.press(Phone.DOWN); // the only row: the selection stays on it
        // After seven toggles sound is off; UP and DOWN only move the selection, so it must stay
        // off.
        phone.press(Phone.UP);
        assertFalse("arrows up/down do not toggle", phone.is("soundEnabled"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("splash", 2, phone.screen());
    }

    @Test
    public void splashShowsCopyrightAndTitleClipForFortyThreeFramesThenMainMenu() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(0, 5000);
        // Captured before the splash, so a new player object shows that the title clip started.
        Object player = phone.get("player");
        long start = System.currentTimeMillis();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.shown().containsAll(Arrays.asList("\u00a9 2007 Acme ", "Mobile", "Games Studio")));
        phone.await("the title clip started", 3000, () -> phone.get("player") != player);
        phone.awaitScreen(3, 8000);
        // 43 frames of 70 ms make 3010 ms; the 2900 ms bound leaves slack for timing.
        assertTrue("43 frames of at least 70 ms", System.currentTimeMillis() - start >= 2900);
    }

    @Test
    public void pauseDuringSplashEndsItAtOnce() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(0, 5000);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.screen());
        // pauseApp is called as the device would call it, and the splash must end at once rather
        // than run out its three seconds.
        phone.call("pauseApp"); // the device pauses the application (a call comes in)
        // One second is well below the splash's length, so reaching the main menu in time proves
        // it ended early.
        phone.awaitScreen(3, 1000);
    }

    // --- main menu, new game ---------------------------------------------------------------------

    @Test
    public void mainMenuMovesWithWrapAroundAndConfirmRunsTheSelectedRow() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Five rows, from 0 Play to 4 Exit; the selection starts on Play.
        assertEquals(0, selected());
        phone.press(Phone.UP);
        assertEquals("up from the first row wraps to Exit", 4, selected());
        phone.press(Phone.DOWN);
        assertEquals("down from the last row wraps to Play", 0, selected());
        // Number keys move too: 8 moves down, 2 moves up and 5 confirms. From 0, two presses of 8
        // give 2, 2 gives 1, DOWN gives 2 again, and 5 opens row 2, Help.
        phone.press(KEY_8);
        phone.press(KEY_8);
        assertEquals(2, selected());
        phone.press(KEY_2);
        phone.press(Phone.DOWN);
        phone.press(KEY_5);
        assertEquals("Help", 5, phone.screen());
    }

    @Test
    public void playWithoutSaveStartsTheIntroOfEpisodeZero() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Without a save Play skips state 4 and starts a new game at once.
        phone.press(Phone.FIRE);
        phone.awaitScreen(8, 3000);
        assertEquals("episode", 0, phone.getInt("episode"));
        assertTrue("intro running", phone.is("firstPlay"));
        assertEquals("intro slide (message menu 15)", 15, phone.getInt("currentScreen"));
        // In play shown() runs game code, so the intro's text is read from the dialog entries.
        assertEquals(Arrays.asList("5161"), phone.dialog());
        assertNull("nothing saved", Phone.savedGame());
    }

    // --- continue, new game over a save, back ----------------------------------------------------

    @Test
    public void continueSavedGameAfterRelaunchResumesTheSavedScene() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.skipToFirstScene();
        phone.saveFromPauseMenu(); // the pause menu's Save
        byte[] saved = Phone.savedGame();
        // Byte 1 of the save record is the scene.
        assertEquals("saved in scene 24", 24, saved[1]);

        // The relaunch copies the record stores over, so the save is still there.
        phone = phone.restart();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // With a save, Play first offers Continue and New game.
        assertEquals("continue / new game", 4, phone.screen());
        assertEquals(Arrays.asList("8961", "8960", "1034", "1024"), phone.shown());
        // FIRE on the first row, Continue.
        phone.press(Phone.FIRE);
        phone.await("scene 24 loaded", 5000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.getInt("currentScene") == 24 && phone.getInt("mode") == 0;
            }
        });
        assertEquals(8, phone.screen());
        assertFalse("no intro", phone.is("firstPlay"));
        assertNotNull("the scene's board", phone.get("board"));
        // Bytes 2 to 24 of the record are the 23 counters, restored as saved.
        assertArrayEquals("inventory as saved", Arrays.copyOfRange(saved, 2, 25), (byte[]) phone.get("counters"));
        // Continuing reads the save but leaves it in place.
        assertArrayEquals("the save is kept", saved, Phone.savedGame());
    }

    @Test
    public void continueSaveMadeAtEpisodeChangeRestartsThatEpisodeWithSavedValues() throws Exception {
        phone = Phone.start();
        // The record the episode change writes (episode 1, init flag set), put in the store directly
        // to skip playing episode 0; the user path writing it is tested with the episode change.
        byte[] record = new byte[126];
        record[0] = 1;            // episode 1
        record[1] = 62;           // scene 62, the episode change
        record[2] = 1;            // counters[0]
        record[2 + 5] = 1;        // counters[5]: not in episode 1's start inventory
        record[48 + 10] = 1;      // progress flag 10
        record[115] = 1;          // init: restart the episode
        record[116] = 5;          // lives
        // Written before the front end reads the store, which holds no record yet, so this becomes
        // record 1.
        Phone.keepSave(record);
        phone.toMainMenu();
        // Play, then Continue on the first row.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.awaitScreen(8, 3000);
        assertEquals("episode 1", 1, phone.getInt("episode"));
        // With the init byte set the episode restarts from its first story screen rather than
        // resuming scene 62.
        assertEquals("its first story screen", 4, phone.getInt("storyScreen"));
        assertTrue("story screen showing", phone.is("storyShown"));
        // Counter 5 is not in episode 1's start inventory, so its value 1 can only come from the
        // record.
        assertEquals("saved inventory laid over the episode's", 1, ((byte[]) phone.get("counters"))[5]);
        assertTrue("saved flags laid over", ((boolean[]) phone.get("flags2"))[10]);
    }

    @Test
    public void newGameOverSaveAsksFirstThenDeletesTheSave() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.skipToFirstScene();
        phone.saveFromPauseMenu(); // the pause menu's Save
        phone.press(Phone.RIGHT_SOFT); // pause menu, Quit, Yes: back to the main menu
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Leaving play this way writes nothing, so the earlier save is still in the store.
        phone.awaitScreen(3, 3000);

        phone.press(Phone.FIRE);
        assertEquals(4, phone.screen());
        // DOWN to New game; with a save it asks first.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("are you sure", 10, phone.screen());
        assertEquals(Arrays.asList("8450", "1036", "1030"), phone.shown());
        // The right soft key answers No.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: back to continue / new game", 4, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the main menu", 3, phone.screen());
        // Answering No keeps the save.
        assertNotNull(Phone.savedGame());
        // Play, New game, then FIRE for Yes: the save is deleted before the intro starts.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.awaitScreen(8, 3000);
        assertNull("save deleted", Phone.savedGame());
        assertEquals(0, phone.getInt("episode"));
        assertEquals("intro", 15, phone.getInt("currentScreen"));
    }

    @Test
    public void rightSoftInSubMenusGoesBackToMainMenu() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Settings is row 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("settings", 6, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
        // The selection is back on Play after returning, so two DOWNs reach Help at row 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("help", 5, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
        // state 4 (continue / new game, needs a save) is left the same way in
        // newGameOverSaveAsksFirstThenDeletesTheSave
    }

    // --- settings, help, about, text screen, exit ------------------------------------------------

    @Test
    public void settingsTogglesSound() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Same sound row as the prompt; only the right-hand label differs.
        assertEquals(Arrays.asList("8707: 8706", "1025", "1024"), phone.shown());
        Object player = phone.get("player");
        // FIRE and RIGHT each flip the sound: first off, then on again, which starts a clip.
        phone.press(Phone.FIRE);
        assertFalse(phone.is("soundEnabled"));
        assertEquals("8707: 8705", phone.shown().get(0));
        phone.press(Phone.RIGHT);
        assertTrue(phone.is("soundEnabled"));
        assertEquals("8707: 8706", phone.shown().get(0));
        assertNotSame("switching on plays a clip", player, phone.get("player"));
    }

    @Test
    public void helpOpensEachPageAndBackReturnsToHelp() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Help lists two pages; FIRE opens the selected one as a text screen.
        assertEquals(Arrays.asList("8454", "8451", "1034", "1024"), phone.shown());
        phone.press(Phone.FIRE);
        assertEquals(7, phone.screen());
        assertEquals(Arrays.asList("5633", "1024"), phone.shown());
        // The right soft key leaves a help page for the help menu, not the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to help", 5, phone.screen());
        // DOWN to the second page.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("5632", "1024"), phone.shown());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.screen());
    }

    @Test
    public void aboutShowsCreditsWithSuiteNameVendorAndVersion() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.UP);
        // Two UPs from Play wrap through Exit to About.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("credits", 7, phone.screen());
        // Credits: the header, three ids with the suite's name, vendor and version from the
        // descriptor, then ids 5142 to 5160, which are nineteen lines.
        List<String> expected = new ArrayList<String>(Arrays.asList("256", "257: Game", "259: Game", "258: 1.0.0"));
        for (int id = 5142; id <= 5160; id++) {
            expected.add(Integer.toString(id));
        }
        // Blank spacing lines are dropped before comparing.
        assertEquals(expected, textScreen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
    }

    @Test
    public void longTextScrollsWhileArrowHeldAndStopsAtItsEnds() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE); // About: the longest text
        assertEquals(7, phone.screen());
        String[] lines = (String[]) phone.canvasGet("textLines");
        // visibleLines is how many lines the screen holds; the case needs more than three lines
        // beyond that.
        int visible = ((Integer) phone.canvasGet("visibleLines")).intValue();
        assertTrue("more lines than fit", lines.length > visible + 3);
        // A single press scrolls at least one line.
        phone.press(Phone.DOWN);
        assertTrue(((Integer) phone.canvasGet("scrollIndex")).intValue() >= 1);
        // Holding DOWN for five more frames than there are lines is enough to reach the end, so
        // scrolling must stop at lines.length - visible; for example, 30 lines with 10 visible
        // stop at 20.
        phone.hold(Phone.DOWN, lines.length + 5);
        assertEquals("stops with the last line at the bottom", lines.length - visible, phone.canvasGet("scrollIndex"));
        List<String> shown = phone.shown();
        // shown() starts with the visible window, so its entry at visible - 1 is the bottom line.
        assertEquals(lines[lines.length - 1], shown.get(visible - 1));
        // KEY_2 scrolls up the same way and stops at 0.
        phone.hold(KEY_2, lines.length + 5);
        assertEquals("back at the top", 0, phone.canvasGet("scrollIndex"));
        assertEquals(lines[0], phone.shown().get(0));
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.UP);
        // UP from Play wraps to Exit, and FIRE asks first (state 9).
        phone.press(Phone.FIRE);
        assertEquals(9, phone.screen());
        assertEquals(Arrays.asList("8449", "1036", "1030"), phone.shown());
        // The right soft key answers No.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: main menu", 3, phone.screen());
        // The selection is on Play again; UP, FIRE, then FIRE for Yes ends the run loop.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue("the loop ends", phone.is("quitRequested"));
        assertTrue("the application is gone", phone.closed());
    }
}
