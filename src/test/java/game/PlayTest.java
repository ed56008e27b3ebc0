/*
 * Plays the game end to end through a Phone harness, pressing keys and then reading game fields
 * back by name to check dialogs, focus, inventory and scene changes. Each test starts a fresh game
 * from a deleted store. The setup helpers build on each other: toMap calls toScene24, which calls
 * newGame. The reading helpers turn raw fields (labels, entries, cells, storyScreens) into short
 * strings or ids that the assertions compare. The shortcut tests write into the arrays that
 * counters() and flags2() return and expect the game to act on those values.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs B 18-25: the intro, story screens, exploring a scene, leaving it, the travel map, the held
 * item, receiving items and dialogue. A new game goes Play -> intro (10 slides) -> story screen 0
 * -> scene 24. Scene 24's hotspots: 182 (far left), 183, 181/187/185 (middle), 189, 190, 191
 * (right), and exit 24 (the bottom strip).
 */
public class PlayTest {

    /**
     * Character code of '0'. Pressing it opens the inventory, as holdItem does before stepping
     * along its rows.
     */
    private static final int KEY_0 = 48;

    /**
     * Set by newGame and quit after each test. It stays null if a test fails before Phone.start
     * returns.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Without this guard, a test that failed before starting a phone would also throw here and
        // hide the first failure.
        if (phone != null) {
            phone.quit();
        }
    }

    // --- one test per job ------------------------------------------------------------------------

    @Test
    public void introShowsTenSlidesOneConfirmEachThenStoryScreen0() throws Exception {
        newGame();
        // The ten slides use text ids 5161 to 5170. None of them has a title, so slide 3 must read
        // "[]5164|". A story page must not appear until after the tenth FIRE.
        for (int slide = 0; slide < 10; slide++) {
            assertEquals("slide " + slide, "[]" + (5161 + slide) + "|", dialog());
            assertEquals("no story screen yet", null, storyPage());
            phone.press(Phone.FIRE);
        }
        assertEquals("story screen 0 follows the last slide", "5189", storyPage());
    }

    @Test
    public void storyScreenAfterSkippedIntroTurnsByItselfToScene24() throws Exception {
        newGame();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft skipped the intro to story screen 0", "5189", storyPage());
        // The timer starts when story screen 0 shows. A wait of more than 3500 ms before scene 24
        // is ready shows that the page was not skipped at once.
        long shown = System.currentTimeMillis();
        awaitScene(24, 10000);
        assertTrue("the page stayed about 60 frames", System.currentTimeMillis() - shown > 3500);
        assertEquals(null, storyPage());
        assertEquals("the first-visit script of scene 24", "[]5175|", dialog());
    }

    @Test
    public void lookingAtAHotspotShowsItsMessage() throws Exception {
        toScene24();
        // After toScene24 closes the first-visit script, the focus must already be on a hotspot,
        // so focusId is not -1.
        assertEquals("focus starts on the first named hotspot", 182, focusId());
        phone.press(Phone.RIGHT);
        assertEquals(183, focusId());
        phone.press(Phone.FIRE);
        // The first FIRE only opens the verb picker. A second FIRE is needed to pick a verb, which
        // is why the helpers always press FIRE both first and last.
        assertTrue("verb picker open", (Boolean) phone.boardGet("choosing"));
        phone.press(Phone.FIRE); // verb 0: look
        assertEquals("[11267]11035|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("message closed", false, phone.is("dialogOpen"));
        // talkToFocused steps two verbs right, to verb 2. Hotspot 183 has no talk script, so the
        // generic menu 1 text shows instead.
        talkToFocused();
        assertEquals("nothing to say to 183: menu 1", "[]11268|", dialog());
    }

    @Test
    public void theExitOfScene24LoadsTheMapWithItsTexts() throws Exception {
        toScene24();
        phone.press(Phone.DOWN);
        assertEquals("the exit strip", 24, focusId());
        phone.press(Phone.FIRE);
        // Checked straight after FIRE, before awaitScene, because the loading flag is only set
        // while the new scene is loading.
        assertTrue("loading bar while the scene loads", phone.is("loading"));
        awaitScene(4, 5000);
        assertEquals("map texts loaded", "1281", phone.text(1281));
        assertTrue("a map background", phone.get("backgroundImage") != null);
        // indexFor returns -1 when an id is not on the current board. So 71 being present and 182
        // being absent shows that the board was replaced, not merged.
        assertTrue("map places on the new board", indexFor(71) >= 0 && indexFor(182) == -1);
    }

    @Test
    public void mapStartsOnTheCurrentPlaceAndTravelsToAnother() throws Exception {
        toMap();
        // Place 71 stands for scene 24 on the map, so the map's focus starts where the player came
        // from.
        assertEquals("you are here: scene 24's place", 71, focusId());
        phone.press(Phone.DOWN);
        assertEquals(72, focusId());
        phone.press(Phone.FIRE);
        awaitScene(27, 5000);
        assertTrue("scene 27's hotspots", indexFor(192) >= 0);
    }

    @Test
    public void examiningTheHeldItemOnATargetShowsItsTitleAndText() throws Exception {
        toScene24();
        phone.press(KEY_0);
        // Arrays.toString of the inventory array. Two RIGHT presses then reach row 2, item 11.
        assertEquals("the starting items", "[0, 2, 11]", inventory());
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals("item 11 held", 11, ((Number) phone.boardGet("heldItem")).intValue());
        phone.press(Phone.FIRE); // on hotspot 182
        // With an item held, FIRE over a hotspot opens menu 2 instead of the verb picker. Over 182
        // the rows are examine and put away.
        assertEquals("menu 2: examine, put away", "[]6146|6147|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("menu 3: title 0x1716, text 0x1717", "[5910]5911|", dialog());
    }

    @Test
    public void usingHotspot182GrantsItem7AndShowsIt() throws Exception {
        toScene24();
        useFocused();
        assertEquals("menu 9: the grant text", "[11267]5185|", dialog());
        // The grant shows up in counters[7] as soon as the grant text opens, before the item
        // dialog is confirmed.
        assertEquals(1, counters()[7]);
        phone.press(Phone.FIRE);
        assertEquals("menu 5: icon and name of item 7", "[11276]<image>|5902|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("[11267]11059|", dialog());
        phone.press(Phone.FIRE);
        phone.press(KEY_0);
        // Item 7 is listed in sorted position between 2 and 11, not added at the end.
        assertEquals("item 7 in the inventory", "[0, 2, 7, 11]", inventory());
    }

    @Test
    public void talkingToHotspot191PlaysItsScriptOnceThenTheFollowUp() throws Exception {
        toScene24();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(191, focusId());
        // The first talk plays script row 2. The second assertion shows that later talks play row
        // 3, so the script remembers that it has run.
        talkToFocused();
        assertEquals("message script row 2", "[]5173|", dialog());
        phone.press(Phone.FIRE);
        talkToFocused();
        assertEquals("message script row 3 from then on", "[]5174|", dialog());
    }

    // --- rules the jobs rest on ------------------------------------------------------------------

    @Test
    public void focusMovesToTheNearestHotspotThatWayAndWrapsAtTheEdge() throws Exception {
        toScene24();
        phone.press(Phone.RIGHT);
        assertEquals(183, focusId());
        phone.press(Phone.LEFT);
        // Moving left from 183 picks the nearer middle hotspot 185, not 182 at the far left.
        assertEquals("the middle one, nearer than 182", 185, focusId());
        phone.press(Phone.LEFT);
        assertEquals(182, focusId());
        phone.press(Phone.LEFT);
        assertEquals("nothing further left: wraps to the right side", 189, focusId());
        // The character '2' is code 50, the same code as the numeric key.
        phone.press('2'); // key 2 (50)
        assertEquals("2 works as up", 190, focusId());
    }

    @Test
    public void mapRefusesPlace75WithAMessageAndRightSoftReturnsToScene24() throws Exception {
        toMap();
        phone.press(Phone.UP);
        // From the top place, UP wraps to the bottom row (74). LEFT then reaches 75, which refuses
        // travel but still takes verbs.
        assertEquals("up from the top place wraps to the bottom row", 74, focusId());
        phone.press(Phone.LEFT);
        assertEquals("refused place: named, takes verbs", 75, focusId());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // look
        assertEquals("[11267]7424|", dialog());
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        awaitScene(24, 5000);
        assertEquals("no pause menu on the way", false, phone.is("dialogOpen"));
    }

    @Test
    public void heldItemDropsOnRightSoftAndUseOnIsOfferedOnlyOverATargetWhereUnhandledItGives11269()
            throws Exception {
        toScene24();
        // Giving item 7 ahead of time makes the inventory [0, 2, 7, 11], so row 2 holds item 7.
        counters()[7] = 1; // granted by hotspot 182, see usingHotspot182GrantsItem7AndShowsIt
        phone.press(Phone.DOWN); // the exit strip: takes no verbs
        holdItem(2); // [0, 2, 7, 11]: item 7
        // RIGHT_SOFT with an item held only drops it and opens no pause menu. With menu 2 open, it
        // only closes the menu and keeps the hold.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("dropped", -1, ((Number) phone.boardGet("heldItem")).intValue());
        assertEquals("and no pause menu", false, phone.is("dialogOpen"));
        holdItem(2);
        phone.press(Phone.FIRE);
        assertEquals("no use-on over the exit", "[]6146|6147|", dialog());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("menu 2 closed, item still held", 7, ((Number) phone.boardGet("heldItem")).intValue());
        phone.press(Phone.UP);
        assertEquals(183, focusId());
        phone.press(Phone.FIRE);
        // Over a target, menu 2 gains 6145 (use on) as its first row, so FIRE picks use-on.
        assertEquals("[]6145|6146|6147|", dialog());
        phone.press(Phone.FIRE); // use on 183: nothing there for item 7
        assertEquals("[11267]11269|", dialog());
        // An unhandled use-on shows 11269 and sets heldToken back to -1.
        assertEquals("the hold ended", -1, ((Number) phone.boardGet("heldToken")).intValue());
    }

    @Test
    public void scene59ItemAndHotspotsReplaceEachOtherKeepingTheFocusNearAndTheKind3PassageLeadsTo60()
            throws Exception {
        toScene24();
        // Shortcut to the start: item 10 in hand (granted at hotspot 251 of scene 42 the way
        // usingHotspot182GrantsItem7AndShowsIt grants item 7), inside (flags2[63], set at door 186),
        // and travelled to scene 59 (the map's place 64 inside, as mapStartsOnTheCurrentPlace...).
        counters()[10] = 1;
        flags2()[63] = true;
        // Jumps straight to scene 59. The call takes the scene number and a byte.
        phone.call("setState", 59, (byte) 3);
        awaitScene(59, 5000);
        phone.press(Phone.DOWN);
        assertEquals(274, focusId());
        holdItem(2); // [0, 2, 10, 11]: item 10
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // use on 274
        assertEquals("[11267]4628|", dialog());
        // Using the item swaps hotspot 274 for 276 on the same board. Focus must then move to 275,
        // the nearest one left, because 274 is gone.
        assertEquals("274 replaced by 276", -1, indexFor(274));
        assertTrue(indexFor(276) >= 0);
        assertEquals("the focus went to the nearest hotspot left", 275, focusId());
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        assertEquals(276, focusId());
        useFocused();
        assertEquals("275 replaced by the unnamed kind-3 passage 277", -1, indexFor(275));
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        assertEquals(277, focusId());
        phone.press(Phone.FIRE);
        awaitScene(60, 5000);
    }

    @Test
    public void lookingAtTheCharacterOfScene42PlaysItsDialogueThenItFights() throws Exception {
        toScene24();
        // Shortcut to the start: inside (flags2[63], set at door 186) and travelled to scene 42
        // (the map's place 74 inside, as mapStartsOnTheCurrentPlaceAndTravelsToAnother travels).
        flags2()[63] = true;
        phone.call("setState", 42, (byte) 3);
        awaitScene(42, 5000);
        assertEquals("[11267]11280|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("the character has the focus", 252, focusId());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // look
        assertEquals("menu 7, first line", "[11267]2050|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("[11267]2051|", dialog());
        // The character's value on the board stays 0 while the dialogue runs and becomes 7 once
        // the last line is confirmed.
        assertEquals("inert while it talks", 0, focusedValue());
        phone.press(Phone.FIRE);
        assertEquals("fighting once the dialogue is over", 7, focusedValue());
    }

    @Test
    public void examiningItem13EndsWithATitledNote() throws Exception {
        toScene24();
        counters()[13] = 1; // shortcut: granted by the button sequence of scene 0
        // With counters[13] set, item 13 sorts last, giving [0, 2, 11, 13], so row 3 is item 13.
        holdItem(3); // [0, 2, 11, 13]: item 13
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // examine
        assertEquals("menu 3 of item 13", "[5914]5915|", dialog());
        phone.press(Phone.FIRE);
        assertEquals("menu 16 under title 11281", "[11281]5141|", dialog());
        // Confirming the note must set flags2[24] as a side effect, not just show text.
        assertTrue("the note opens the end of episode 0 (map place 77)", flags2()[24]);
    }

    // --- helpers -------------------------------------------------------------------------------

    /** START, then Play on a phone without a save: the intro's first slide. */
    private void newGame() throws Exception {
        // Deleting the store first means every test starts from a phone without a save, so Play
        // leads to the intro.
        Phone.deleteStore();
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // Screen 8 is what the game shows after Play, checked so that later failures are not
        // blamed on the menu.
        assertEquals("play", 8, phone.screen());
    }

    /** New game, intro skipped, story page confirmed, first-visit script closed. */
    private void toScene24() throws Exception {
        newGame();
        // RIGHT_SOFT skips the intro, and FIRE confirms story screen 0 instead of waiting for the
        // page to turn by itself.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        awaitScene(24, 5000);
        // This FIRE closes the first-visit script "[]5175|" that opens on arrival.
        phone.press(Phone.FIRE);
        assertEquals(false, phone.is("dialogOpen"));
    }

    /** Scene 24, then its exit strip: the map. */
    private void toMap() throws Exception {
        toScene24();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        awaitScene(4, 5000);
    }

    private void useFocused() throws Exception {
        // Opens the verb picker, steps one right to verb 1, and picks it.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
    }

    /** Opens the inventory ('0'), steps right to the given row and takes that item. */
    private void holdItem(int row) throws Exception {
        phone.press(KEY_0);
        // Row 0 is the first item. Each RIGHT moves one row, so the caller passes the row in the
        // sorted inventory, not the item number.
        for (int i = 0; i < row; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    private void talkToFocused() throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
    }

    /** Waits until the scene is loaded and its transition is over. */
    private void awaitScene(final int scene, long millis) throws Exception {
        // The condition is checked again until it holds or the given time runs out. The message
        // names the scene it waited for.
        phone.await("scene " + scene, millis, new Phone.Condition() {
            public boolean holds() throws Exception {
                // All five checks must hold together. The scene number alone is set before loading
                // and any story page are over.
                return phone.getInt("currentScene") == scene && ((Number) phone.get("mode")).intValue() == 0
                        && !phone.is("loading") && !phone.is("storyShown") && phone.get("board") != null;
            }
        });
    }

    /** The open dialog as drawn: [title lines] then its rows, "<image>" for a picture. */
    private String dialog() throws Exception {
        StringBuffer b = new StringBuffer();
        // When labels is null, the dialog has no title and is drawn as "[]".
        String[] labels = (String[]) phone.get("labels");
        b.append('[');
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                b.append(labels[i]);
            }
        }
        b.append(']');
        Vector entries = (Vector) phone.get("entries");
        for (int i = 0; i < entries.size(); i++) {
            // Each entry is an Object[] whose element 1 is the row. Anything that is not a String
            // is written as "<image>", as in "[11276]<image>|5902|".
            Object row = ((Object[]) entries.elementAt(i))[1];
            b.append(row instanceof String ? (String) row : "<image>").append('|');
        }
        return b.toString();
    }

    /** The text of the story page on screen, null when no story screen is shown. */
    private String storyPage() throws Exception {
        if (!phone.is("storyShown")) {
            return null;
        }
        // storyScreens is indexed as [screen][page] and gives a text id, which phone.text turns
        // into the drawn text.
        int[][] matrix = (int[][]) phone.get("storyScreens");
        return phone.text(matrix[phone.getInt("storyScreen")][phone.getInt("storyPage")]);
    }

    private int focusId() throws Exception {
        int focus = ((Integer) phone.boardGet("focusIndex")).intValue();
        // Each cell is a long whose low 16 bits hold the hotspot id. For example, a cell with low
        // bits 0x00B6 gives 182. No focus (-1) returns -1 without reading cells.
        return focus < 0 ? -1 : (int) (((long[]) phone.boardGet("cells"))[focus] & 0xFFFF);
    }

    private int focusedValue() throws Exception {
        // Reads the value at the focused index, so it needs a focus of 0 or more.
        return ((int[]) phone.boardGet("values"))[((Integer) phone.boardGet("focusIndex")).intValue()];
    }

    private int indexFor(int id) throws Exception {
        Object board = phone.get("board");
        // Calls the board class's indexFor through reflection with a null receiver, so it is used
        // as a static method.
        return ((Integer) Phone.invoke(board.getClass().getMethod("indexFor", int.class), null, id)).intValue();
    }

    private String inventory() throws Exception {
        return Arrays.toString((int[]) phone.boardGet("inventory"));
    }

    private byte[] counters() throws Exception {
        return (byte[]) phone.get("counters");
    }

    private boolean[] flags2() throws Exception {
        return (boolean[]) phone.get("flags2");
    }
}
