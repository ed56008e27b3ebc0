/*
 * Starts the game through Phone with extra descriptor lines for the demo and up-sell properties.
 * It drives the main menu with key presses and checks the canvas state, the drawn text ids and the
 * URLs the game hands to the device. Phone keeps one static list of requested URLs, so the before
 * hook empties it and each test sees only its own requests. The after hook quits the MIDlet when a
 * test leaves it running; tests that end in a quit have already closed it. The cases cover the
 * notice before play, the Buy and More games rows, and which property values add rows at all.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The demo (ms-demoMode, ms-demoUrl) and up-sell (ms-upSell, ms-upSellUrl) properties in the front
 * end: the notice before play, Buy, More games and the main-menu rows.
 * The device only reports a platformRequest; nothing is bought or opened.
 */
public class DemoTest {

    /**
     * Passed as ms-demoUrl; a Buy row in mode 2 must hand exactly this string to the device.
     */
    private static final String BUY_URL = "http://buy.example/game";
    /**
     * Passed as ms-upSellUrl and expected back unchanged from a More games row in mode 2.
     */
    private static final String MORE_URL = "http://more.example/games";
    /**
     * Drawn texts of the main menu without demo or up-sell rows, in drawing order: the five rows,
     * then the Select label.
     */
    private static final List<String> FULL_MENU = Arrays.asList("8463", "8461", "8460", "8448", "8453", "1034");

    /**
     * Set by each test; it stays null if start fails, which the after hook checks before quitting.
     */
    private Phone phone;

    @Before
    public void forgetUrls() {
        // With none expected, takeRequestedUrls waits four frames for late reports and then clears
        // the static list, so a request left over from an earlier test cannot show up here.
        Phone.takeRequestedUrls(0);
    }

    @After
    public void stop() throws Exception {
        // Skipped once the MIDlet is gone, as after the notice's Quit, after the Buy or More games
        // rows in mode 2, or after the loop that quits each phone itself.
        if (phone != null && !phone.closed()) {
            phone.quit();
        }
    }

    /**
     * Each press waits until the key is read and a frame has passed after release, so back-to-back
     * presses each move the selection once.
     */
    private void pressTimes(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.press(key);
        }
    }

    /** In a scene with nothing open: pause menu, Quit (last row), which in the demo shows the up-sell page. */
    private void quitFromPauseMenuToUpSellPage() throws Exception {
        // Opens the pause menu on Resume; UP wraps the selection to the last row, Quit, and FIRE
        // confirms it.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("up-sell page", 7, phone.screen());
    }

    // --- notice before play ----------------------------------------------------------------------

    @Test
    public void demoNoticeBeforePlayLeftSoftStartsTheGame() throws Exception {
        phone = Phone.start("ms-demoMode: 1"); // no URL needed for the notice
        phone.toMainMenu();
        // A demo mode alone adds no Buy row: that row also needs ms-demoUrl.
        assertEquals("no Buy row without a URL", FULL_MENU, phone.shown());
        // FIRE on the first row, Play, shows the notice (text state 7) instead of starting the
        // game.
        phone.press(Phone.FIRE);
        assertEquals("notice", 7, phone.screen());
        assertEquals("text, Quit and Play labels", Arrays.asList("8462", "1033", "1026"), phone.shown());
        // The left soft key is the notice's Play: a new game begins with the intro, message screen
        // 15 of episode 0.
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(8, 3000);
        assertEquals("intro of a new game", 15, phone.getInt("currentScreen"));
        assertEquals(0, phone.getInt("episode"));
    }

    @Test
    public void demoNoticeRightSoftQuits() throws Exception {
        phone = Phone.start("ms-demoMode: 2");
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("8462", "1033", "1026"), phone.shown());
        // The right soft key, Quit, ends the run loop even in mode 2 without a URL;
        // takeRequestedUrls(0) then waits four frames for a late report and finds none.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("the loop ends", phone.is("quitRequested"));
        assertTrue("the application is gone", phone.closed());
        assertEquals("nothing requested", Collections.emptyList(), Phone.takeRequestedUrls(0));
    }

    @Test
    public void demoContinueIsNotGatedButNewGameOverSaveShowsTheNotice() throws Exception {
        phone = Phone.start("ms-demoMode: 1");
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.skipToFirstScene();
        // Playing to scene 24 and saving gives the next Play a save to offer, so Play leads to the
        // continue / new game screen.
        phone.saveFromPauseMenu(); // the pause menu's Save
        quitFromPauseMenuToUpSellPage();
        // The up-sell page's right soft key returns to the main menu, state 3.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());

        // Play with a save goes to state 4 without the notice: Continue is not gated.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.screen());
        // FIRE on Continue, the first row, loads the saved scene 24 and plays it (mode 0).
        phone.press(Phone.FIRE);
        phone.await("the saved scene", 5000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.screen() == 8 && phone.getInt("currentScene") == 24 && phone.getInt("mode") == 0;
            }
        });
        quitFromPauseMenuToUpSellPage();
        phone.press(Phone.RIGHT_SOFT);

        // Play, then DOWN to New game and FIRE: with a save this would ask are-you-sure (state
        // 10), but the demo shows its notice first.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("notice instead of the are-you-sure screen", 7, phone.screen());
        assertEquals(Arrays.asList("8462", "1033", "1026"), phone.shown());
    }

    // --- after a game: the main menu reached from play keeps its texts ---------------------------

    @Test
    public void aboutWorksAfterLeavingAGameThroughTheDemoUpSellPage() throws Exception {
        phone = Phone.start("ms-demoMode: 1");
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.skipToFirstScene();
        quitFromPauseMenuToUpSellPage();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
        // Back on the main menu the selection is on Play; two UPs wrap through Exit to About.
        pressTimes(Phone.UP, 2);
        phone.press(Phone.FIRE);
        assertEquals("credits", 7, phone.screen());
        // The credits header id drawn first shows that the menu texts are loaded again after play.
        assertEquals("256", phone.shown().get(0));
    }

    // --- Buy -------------------------------------------------------------------------------------

    @Test
    public void buyRowInDemoOneShowsBuyPageWhereOnlyBackActs() throws Exception {
        phone = Phone.start("ms-demoMode: 1", "ms-demoUrl: " + BUY_URL);
        phone.toMainMenu();
        // With a URL the Buy row comes first, so Play moves to row 1 and the list has seven
        // entries.
        assertEquals("Buy, Play, Settings, Help, About, Exit",
                Arrays.asList("8455", "8464", "8461", "8460", "8448", "8453", "1034"), phone.shown());
        phone.press(Phone.FIRE);
        assertEquals(7, phone.screen());
        // Mode 1 shows a page with its text and a Back label only, and the URL is never handed
        // over.
        assertEquals("no Buy label in demo 1", Arrays.asList("8457", "1028"), phone.shown());
        phone.press(Phone.LEFT_SOFT);
        assertEquals("left soft does not buy", Collections.emptyList(), Phone.takeRequestedUrls(0));
        assertEquals(7, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
        // DOWN from Buy reaches Play, which still shows the notice.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Play (row 1) shows the notice", Arrays.asList("8462", "1033", "1026"), phone.shown());
    }

    @Test
    public void buyRowInDemoTwoOpensTheBuyUrlAndQuits() throws Exception {
        phone = Phone.start("ms-demoMode: 2", "ms-demoUrl: " + BUY_URL);
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // Waits up to three seconds for the one report the device sends from its own thread.
        assertEquals(Arrays.asList(BUY_URL), Phone.takeRequestedUrls(1));
        // Mode 2 hands the URL over and then quits.
        assertTrue("the loop ends", phone.is("quitRequested"));
        assertTrue("the application is gone", phone.closed());
    }

    // --- More games ------------------------------------------------------------------------------

    @Test
    public void moreGamesRowInUpSellOneShowsPageThatGoesBack() throws Exception {
        phone = Phone.start("ms-upSell: 1", "ms-upSellUrl: " + MORE_URL);
        phone.toMainMenu();
        // Up-sell adds More games as row 1, right after Play.
        assertEquals("More games before Settings",
                Arrays.asList("8463", "8459", "8461", "8460", "8448", "8453", "1034"), phone.shown());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.screen());
        // Mode 1 shows the More games page with its text and Back; nothing is requested.
        assertEquals(Arrays.asList("8458", "1028"), phone.shown());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.screen());
        assertEquals(Collections.emptyList(), Phone.takeRequestedUrls(0));
    }

    @Test
    public void moreGamesRowInUpSellTwoOpensItsUrlAndQuits() throws Exception {
        phone = Phone.start("ms-upSell: 2", "ms-upSellUrl: " + MORE_URL);
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList(MORE_URL), Phone.takeRequestedUrls(1));
        assertTrue("the application is gone", phone.closed());
    }

    // --- main-menu rows -----------------------------------------------------------------------

    @Test
    public void withDemoAndUpSellEachRowRunsItsOwnAction() throws Exception {
        phone = Phone.start("ms-demoMode: 1", "ms-demoUrl: " + BUY_URL, "ms-upSell: 1", "ms-upSellUrl: " + MORE_URL);
        phone.toMainMenu();
        // With demo and up-sell together the menu is Buy, Play, More games, the four usual rows,
        // then Select.
        assertEquals(Arrays.asList("8455", "8464", "8459", "8461", "8460", "8448", "8453", "1034"), phone.shown());
        // Pairs of DOWN presses from the top and the screen expected: 2 gives More games (7), 3
        // Settings (6), 4 Help (5), 6 Exit (9). The counts only hold because the right soft key
        // returns to the main menu with the selection on row 0; otherwise the second pair,
        // starting from row 2, would land on About.
        int[][] rowToScreen = { { 2, 7 }, { 3, 6 }, { 4, 5 }, { 6, 9 } };
        for (int[] r : rowToScreen) {
            pressTimes(Phone.DOWN, r[0]);
            phone.press(Phone.FIRE);
            assertEquals("row " + r[0], r[1], phone.screen());
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(3, phone.screen());
        }
        // Without any move, FIRE on row 0 opens the Buy page, again showing the selection is back
        // at the top.
        phone.press(Phone.FIRE);
        assertEquals("Buy page", Arrays.asList("8457", "1028"), phone.shown());
    }

    @Test
    public void demoAndUpSellRowsNeedModeOneOrTwoAndAUrl() throws Exception {
        // Each descriptor lacks either a URL or a mode of 1 or 2: a mode without its URL, mode 3
        // or a non-number with a URL, and up-sell 3 with a URL.
        String[][] fullGame = {
            { "ms-demoMode: 2" },
            { "ms-upSell: 2" },
            { "ms-demoMode: 3", "ms-demoUrl: " + BUY_URL },
            { "ms-demoMode: two", "ms-demoUrl: " + BUY_URL },
            { "ms-upSell: 3", "ms-upSellUrl: " + MORE_URL },
        };
        for (String[] jad : fullGame) {
            phone = Phone.start(jad);
            // rows() reads the menu field as built at start-up, so numbers are compared rather
            // than drawn strings, and no Select label appears.
            assertEquals(Arrays.toString(jad), Arrays.asList(8463, 8461, 8460, 8448, 8453), rows());
            // Quits before the next start loads a new MIDlet.
            phone.quit();
        }
    }

    /** The main menu's rows, as built at start-up. */
    private List<Integer> rows() throws Exception {
        // Only the first menuLength entries of the menu array are rows; the array is read again on
        // each pass.
        Integer[] rows = new Integer[phone.getInt("menuLength")];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((int[]) phone.get("menu"))[i];
        }
        return Arrays.asList(rows);
    }
}
