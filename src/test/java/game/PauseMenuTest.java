/*
 * Plays a new game to scene 24 with nothing open, then opens the in-game pause menu with the right
 * soft key and walks its rows and sub-menus. In play, drawing runs game code, so titles, rows and
 * selection are read from the game's fields (labels, entries through dialog(), currentScreen,
 * cursor) rather than from shown(). The Save, sound and vibration cases check the record store and
 * the flags each choice changes. The Quit cases check both the normal way back to the main menu
 * and the demo's up-sell page. The after hook quits the phone each test started.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs C (34-41): the in-game pause menu (menu 0) and its sub-menus. */
public class PauseMenuTest {

    /** Rows of the pause menu in a scene: Resume, Save, Options, Help, Quit. */
    private static final int SAVE = 1;
    /**
     * Row indexes counted from Resume at 0; choose presses DOWN this many times. Quit, the last
     * row, is reached with UP instead.
     */
    private static final int OPTIONS = 2;
    private static final int HELP = 3;

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    /** START, Play with no save: a new game, through the intro to scene 24, with nothing open. */
    private void playFirstScene(String... jadLines) throws Exception {
        // Descriptor lines, if any, go to Phone.start, as in the demo cases.
        phone = Phone.start(jadLines);
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.skipToFirstScene();
    }

    private void openPauseMenu() throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        // currentScreen 0 is the pause menu, menu 0.
        assertEquals("pause menu", 0, phone.getInt("currentScreen"));
    }

    /** Moves the selection down to the row, then confirms it. */
    private void choose(int row) throws Exception {
        // choose assumes each dialog opens with row 0 selected.
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    private String title() throws Exception {
        // The dialog's title labels as one string, such as "[9475]" for the pause menu.
        return Arrays.toString((String[]) phone.get("labels"));
    }

    @Test
    public void rightSoftKeyInASceneOpensThePauseMenuAndHaltsPlay() throws Exception {
        playFirstScene();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.is("dialogOpen"));
        assertEquals(0, phone.getInt("currentScreen"));
        assertEquals("[9475]", title());
        assertEquals(Arrays.asList("9472", "9474", "8461", "8460", "9476"), phone.dialog());
        // actionLatched false means game logic is halted while the menu is open.
        assertFalse("game logic halted", phone.is("actionLatched"));
        assertEquals("still in the scene", 24, phone.getInt("currentScene"));
    }

    @Test
    public void resumeClosesThePauseMenuAndPlayGoesOn() throws Exception {
        playFirstScene();
        openPauseMenu();
        phone.press(Phone.FIRE); // Resume, the first row
        assertFalse(phone.is("dialogOpen"));
        // Closing the menu sets actionLatched again, so logic runs.
        assertTrue("game logic runs", phone.is("actionLatched"));
        assertEquals(24, phone.getInt("currentScene"));
        openPauseMenu(); // and the right soft key opens it again
    }

    @Test
    public void saveWritesTheRecordAndSaysSaved() throws Exception {
        playFirstScene();
        assertNull("no save yet", Phone.savedGame());
        openPauseMenu();
        choose(SAVE);
        // Save shows the saved message, menu 13, and writes record 1 of the store right away.
        assertEquals("menu 13", 13, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList("11270"), phone.dialog());
        byte[] record = Phone.savedGame();
        assertEquals(126, record.length);
        assertEquals("episode", 0, record[0]);
        assertEquals("scene", 24, record[1]);
        // Byte 115 is the init flag: 0 resumes in the saved scene, while the episode change sets
        // it to 1 to restart the episode.
        assertEquals("resume in the scene, not restart the episode", 0, record[115]);
        // FIRE closes the message and returns straight to play, not to the pause menu.
        phone.press(Phone.FIRE);
        assertFalse("back to play", phone.is("dialogOpen"));
    }

    @Test
    public void optionsSwitchSoundOffAndOnAgain() throws Exception {
        playFirstScene();
        openPauseMenu();
        choose(OPTIONS);
        assertEquals("[8461]", title());
        assertEquals(Arrays.asList("8712", "8714"), phone.dialog());
        choose(0); // Sound
        assertEquals("[8712]", title());
        assertEquals(Arrays.asList("8710", "8709"), phone.dialog());
        // cursor holds the selected entry; it is one higher when Off is selected (14 for On, 15
        // for Off here).
        assertEquals("On is selected while sound is on", 14, phone.getInt("cursor"));
        // Choosing Off switches sound off and returns to Options, screen 17.
        choose(1); // Off
        assertFalse(phone.is("soundEnabled"));
        assertEquals("back in Options", 17, phone.getInt("currentScreen"));
        choose(0);
        assertEquals("Off is selected while sound is off", 15, phone.getInt("cursor"));
        // With Off selected, UP moves to On.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE); // On
        assertTrue(phone.is("soundEnabled"));
        assertEquals(17, phone.getInt("currentScreen"));
    }

    @Test
    public void optionsSwitchVibrationOffAndOnAgain() throws Exception {
        playFirstScene();
        openPauseMenu();
        choose(OPTIONS);
        choose(1); // Vibration
        assertEquals("[8714]", title());
        assertEquals(Arrays.asList("8710", "8709"), phone.dialog());
        // Vibration's On and Off entries have their own cursor values, 17 and 18.
        assertEquals("On is selected while vibration is on", 17, phone.getInt("cursor"));
        choose(1); // Off
        assertFalse(phone.is("vibrationEnabled"));
        assertEquals("back in Options", 17, phone.getInt("currentScreen"));
        choose(1);
        assertEquals("Off is selected while vibration is off", 18, phone.getInt("cursor"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE); // On
        assertTrue(phone.is("vibrationEnabled"));
    }

    @Test
    public void helpShowsTheHelpPagesAndBackReturnsToTheHelpMenu() throws Exception {
        playFirstScene();
        openPauseMenu();
        choose(HELP);
        assertEquals("[8460]", title());
        assertEquals(Arrays.asList("8454", "8451"), phone.dialog());
        // The first help page, screen 21, is shown as a dialog.
        choose(0);
        assertEquals("help page", 21, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList("5633"), phone.dialog());
        // The right soft key returns to the help menu, not to the pause menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("[8460]", title());
        choose(1);
        assertEquals(Arrays.asList("5632"), phone.dialog());
        // Help pages keep play halted.
        assertFalse("play stays halted", phone.is("actionLatched"));
    }

    @Test
    public void quitAsksThenGoesToTheMainMenuWithoutSaving() throws Exception {
        playFirstScene();
        openPauseMenu();
        phone.press(Phone.UP); // the selection wraps to the last row, Quit
        phone.press(Phone.FIRE);
        assertEquals("[9477]", title());
        assertEquals(Arrays.asList("1036", "1030"), phone.dialog());
        // No is row 1 of the quit question, and it returns to the pause menu.
        choose(1); // No
        assertEquals("back in the pause menu", 0, phone.getInt("currentScreen"));
        // UP wraps to Quit again; FIRE asks, and the next FIRE takes Yes, the first row.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // Yes
        phone.awaitScreen(3, 2000);
        // Quitting writes nothing to the store.
        assertNull("progress is not saved", Phone.savedGame());
        // getString returns the id as text once the menu texts are loaded.
        assertEquals("the menu texts are loaded (credits header, layout 1)", "256", phone.text(256));
    }

    @Test
    public void quitInTheDemoShowsTheUpSellThenTheMainMenu() throws Exception {
        phone = Phone.start("ms-demoMode: 1");
        phone.toMainMenu();
        phone.press(Phone.FIRE); // Play: the demo notice first
        phone.press(Phone.LEFT_SOFT); // then a new game
        phone.skipToFirstScene();
        openPauseMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE); // Quit
        // In the demo Quit leads to the up-sell page, a text screen with one line.
        assertEquals("text screen", 7, phone.screen());
        assertArrayEquals(new String[] { "8457" }, (String[]) phone.canvasGet("textLines"));
        // The up-sell page runs in message mode 2.
        assertEquals("message mode 2", 2, ((Number) phone.get("fadeMode")).intValue());
        // Its right soft key goes on to the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("main menu", 3, phone.screen());
    }
}
