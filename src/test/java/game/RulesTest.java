/*
 * Checks, through the started game, the save record's byte layout and its load back, the text
 * lookup by id, text wrapping, the sorted merge of id lists, and how flag 25 ends the demo but not
 * the full game. Each test starts its own game in the shared phone field, and stop quits it after
 * every test. Game fields are read and written by name with get and set, and game methods run
 * through call, so a test can set a state directly instead of playing up to it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Rules the pause menu and the system events rest on: the saved game, the text lookup, text
 * wrapping, the merge of id lists and the demo's end. The game's methods are called inside the
 * started MIDlet, which holds the device they need (fonts, record stores).
 */
public class RulesTest {

    /**
     * The game started by the current test; it stays null until Phone.start returns.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        // A test that fails before starting the game leaves phone null, so there is nothing to
        // quit.
        if (phone != null) {
            phone.quit();
        }
    }

    private boolean hasSave() throws Exception {
        // The reflective call returns the game's boolean boxed, so it is unwrapped here.
        return ((Boolean) phone.call("hasSave")).booleanValue();
    }

    private static int records() throws Exception {
        // Opened with createIfNecessary false, so this throws when the game has never made the
        // "shsav" store.
        RecordStore rs = RecordStore.openRecordStore("shsav", false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void saveRecordHoldsEachFieldAtItsOffsetAndLoadsBack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        assertFalse(hasSave());
        // The state of a game in episode 1, scene 27, set directly: this checks the record itself.
        // Every value differs, so a field at a wrong offset shows.
        phone.set("episode", 1);
        phone.set("currentScene", 27);
        byte[] counters = (byte[]) phone.get("counters");
        byte[] counts = (byte[]) phone.get("counts");
        boolean[] flags = (boolean[]) phone.get("flags2");
        // Counter i gets i + 1 and count i gets 40 + i. Every stored byte then differs, and
        // counters[2] is 3, which is above zero.
        for (int i = 0; i < 23; i++) {
            counters[i] = (byte) (i + 1); // counters[2] > 0: "collected" is the live count
            counts[i] = (byte) (40 + i);
        }
        Arrays.fill(flags, false);
        flags[0] = flags[25] = flags[66] = true;
        // values[i] goes into the field names[i]. storedCollected (4) is the one value left out of
        // the expected tail, because counters[2] > 0 makes byte 117 take bonus (9).
        int[] values = { 3, 9, 4, 11, 2, 5, 17, 7, 8, 9, 10 };
        String[] names = { "lives", "bonus", "storedCollected", "savedCursor", "subMap", "markerSubMap", "lastCursor",
                "cellHeight", "separatorHeight", "cellDepth", "cellWidth" };
        for (int i = 0; i < names.length; i++) {
            phone.set(names[i], values[i]);
        }
        phone.call("saveGame", true, true);

        // Layout of the record: 0 episode, 1 scene, 2 to 24 counters, 25 to 47 counts, 48 to 114
        // one byte per flag (flag 66 lands at 114), 115 the restart mark, then 116 to 125 the
        // tail.
        byte[] expected = new byte[126];
        expected[0] = 1;
        expected[1] = 27;
        for (int i = 0; i < 23; i++) {
            expected[2 + i] = (byte) (i + 1);
            expected[25 + i] = (byte) (40 + i);
        }
        // A set flag is stored as 1 and a clear one as 0.
        expected[48] = expected[48 + 25] = expected[48 + 66] = 1;
        expected[115] = 1; // restart the episode on load
        byte[] tail = { 3, 9, 11, 2, 5, 17, 7, 8, 9, 10 }; // lives, collected, previous scene, sub-map, marker sub-map, last scene, cells
        System.arraycopy(tail, 0, expected, 116, tail.length);
        assertArrayEquals(expected, Phone.savedGame());
        assertTrue(hasSave());

        // Loading restarts episode 1 (its first story screen), then puts the saved values back.
        Arrays.fill(counters, (byte) 0);
        Arrays.fill(counts, (byte) 0);
        Arrays.fill(flags, false);
        phone.set("episode", 0);
        for (String name : names) {
            phone.set(name, 0);
        }
        // With both arguments false, saveGame reads the record back instead of writing it.
        phone.call("saveGame", false, false);
        assertEquals(1, phone.getInt("episode"));
        assertEquals("story screen of episode 1", 4, phone.getInt("storyScreen"));
        assertArrayEquals(Arrays.copyOfRange(expected, 2, 25), counters);
        assertArrayEquals(Arrays.copyOfRange(expected, 25, 48), counts);
        assertTrue(flags[0] && flags[25] && flags[66] && !flags[1]);
        int[] loaded = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            loaded[i] = phone.getInt(names[i]);
        }
        // storedCollected was reset to 0 and is not in the record, so it stays 0, while bonus gets
        // back 9 from byte 117.
        assertArrayEquals("collected moves to storedCollected only without counters[2]",
                new int[] { 3, 9, 0, 11, 2, 5, 17, 7, 8, 9, 10 }, loaded);

        // Without counters[2], the kept count is saved, and loads into storedCollected.
        counters[2] = 0;
        phone.set("storedCollected", 4);
        phone.call("saveGame", true, true);
        // A second save replaces the first record instead of adding another, so the store still
        // holds exactly one.
        assertEquals("the save overwrites record 1", 1, records());
        assertEquals(4, Phone.savedGame()[117]);
        phone.call("saveGame", false, false);
        assertEquals(4, phone.getInt("storedCollected"));
        // With counters[2] at 0, byte 117 goes to storedCollected, and bonus is left at 0 after
        // the load.
        assertEquals(0, phone.getInt("bonus"));

        phone.call("deleteSave");
        // Once deleteSave has run, savedGame returns null because no record is left.
        assertNull(Phone.savedGame());
        assertFalse(hasSave());
    }

    @Test
    public void getStringSplitsTheIdIntoLayoutAndSlotOfTheLoadedLayouts() throws Exception {
        phone = Phone.start(); // startApp loads the base list {4,37,33,34,22,44,23,24,20}
        // The id's high byte picks the layout and its low byte the slot, for example 8463 = 33 *
        // 256 + 15. A loaded string reads as its own id.
        assertEquals("layout 33, slot 15", "8463", phone.text(8463));
        assertEquals("layout 37, slot 3", "9475", phone.text(9475));
        assertEquals("layout 4, slot 0", "1024", phone.text(1024));
        try {
            // 770 = 3 * 256 + 2, and layout 3 is not loaded, so the lookup throws
            // NullPointerException.
            phone.text(770); // layout 3 (scene 1) is not in the list
            fail("text of a layout that is not loaded");
        } catch (NullPointerException expected) {
        }
        // The new list replaces the loaded layouts instead of adding to them.
        phone.call("loadStrings", (Object) new int[] { 3 });
        assertEquals("770", phone.text(770));
        try {
            phone.text(8463);
            fail("only the listed layouts are kept");
        } catch (NullPointerException expected) {
        }
        phone.set("strings", null); // as before the first load, and while loadStrings reads
        assertEquals("-", phone.text(8463));
    }

    private String[] wrap(String text, int width) throws Exception {
        return (String[]) phone.call("wrapText", text, width);
    }

    @Test
    public void wrapTextBreaksBetweenWordsAndCutsWordsWiderThanTheLine() throws Exception {
        phone = Phone.start(); // startApp sets the font
        Font font = (Font) phone.get("font");
        // An empty text gives no lines at all, not one empty line.
        assertEquals(0, wrap("", 100).length);
        int w = font.stringWidth("one two");
        assertArrayEquals(new String[] { "one two" }, wrap("one two", w + 1));
        // At a width exactly equal to "one two", the line no longer fits, so each line must be
        // strictly narrower than the width.
        assertArrayEquals("a line stays narrower than the width", new String[] { "one", "two" }, wrap("one two", w));
        assertArrayEquals("'^' ends the line", new String[] { "one", "two" }, wrap("one^two", 1000));
        assertArrayEquals("'+' is a space that keeps its words together", new String[] { "one", "two three" },
                wrap("one two+three", font.stringWidth("two three") + 1));

        String word = "abcdefghijklmnopqrstuvwxyz";
        // The limit is eight letters wide, so the 26-letter word has to be cut into several
        // pieces.
        int narrow = font.stringWidth("abcdefgh");
        String[] pieces = wrap(word, narrow);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i];
            assertTrue(piece + " fits", font.stringWidth(piece) < narrow);
            if (i < pieces.length - 1) {
                assertTrue(piece + " ends in a hyphen", piece.endsWith("-"));
                // The hyphen is dropped before joining, so the pieces must rebuild the word with
                // no letter lost or repeated.
                piece = piece.substring(0, piece.length() - 1);
            }
            joined.append(piece);
        }
        assertEquals("the cut word reads whole: " + Arrays.toString(pieces), word, joined.toString());
    }

    private int[] merge(int[]... lists) throws Exception {
        return (int[]) phone.call("mergeSorted", (Object) lists);
    }

    @Test
    public void mergeSortedGivesTheSortedUnionWithoutDuplicates() throws Exception {
        phone = Phone.start();
        int[] unsorted = { 5, 1, 3 };
        int[][] lists = { unsorted, null, { 3, 2 } };
        // {5,1,3}, a missing list and {3,2} merge into {1,2,3,5}: the shared 3 appears once.
        assertArrayEquals(new int[] { 1, 2, 3, 5 }, merge(lists));
        assertArrayEquals("the lists are sorted in place", new int[] { 1, 3, 5 }, unsorted);
        // mergeSorted writes an empty array into the slot of the missing list in the caller's
        // array.
        assertEquals("a missing list counts as empty", 0, lists[1].length);
        assertArrayEquals(new int[0], merge(new int[0], null));
        assertArrayEquals("a value repeated in one list", new int[] { 2, 4, 9 }, merge(new int[] { 4, 4, 4 }, new int[] { 2, 9 }));
        // The two 1s in the second list must both be skipped while the first list's 1 is taken
        // once.
        assertArrayEquals("a value repeated in the list that is not advanced", new int[] { 1, 3 },
                merge(new int[] { 1, 3 }, new int[] { 1, 1 }));
    }

    @Test
    public void demoEndsOnceFlag25IsSetWhileTheFullGameGoesOn() throws Exception {
        // Flag 25 is set by taking item 9 in scene 27 (the trial cut-off's path); here it
        // is set in the intro, whose slides are dialogs confirmed like any other.
        phone = Phone.start();
        phone.toMainMenu();
        // The first FIRE opens the intro, whose slides are dialogs.
        phone.press(Phone.FIRE);
        ((boolean[]) phone.get("flags2"))[25] = true;
        phone.press(Phone.FIRE);
        // In the full game, confirming with flag 25 set just moves on to the next slide, 5162, and
        // play goes on (screen 8).
        assertEquals("full game: the next slide", Arrays.asList("5162"), phone.dialog());
        assertEquals(8, phone.screen());
        phone.quit();

        // The line passed to Phone.start turns on demo mode.
        phone = Phone.start("ms-demoMode: 1");
        phone.toMainMenu();
        phone.press(Phone.FIRE); // the demo notice
        phone.press(Phone.LEFT_SOFT); // new game
        ((boolean[]) phone.get("flags2"))[25] = true;
        phone.press(Phone.FIRE);
        // In the demo, the same confirm goes to screen 7, which shows the trial-end text 8452.
        assertEquals("demo: the trial ends", 7, phone.screen());
        assertArrayEquals(new String[] { "8452" }, (String[]) phone.canvasGet("textLines"));
        phone.press(Phone.LEFT_SOFT);
        assertArrayEquals("then the buy page of demo 1", new String[] { "8457" }, (String[]) phone.canvasGet("textLines"));
        // Right soft leaves the buy page for the main menu, screen 3.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("main menu", 3, phone.screen());
    }
}
