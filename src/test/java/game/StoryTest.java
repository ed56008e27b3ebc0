package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs B 26-33: dialogs, puzzles, the character encounter, cutscenes, the episode chain, the end of
 * the game, the demo's trial cut-off and the automatic saves; then the rules they rest on.
 *
 * Reaching these scenes by playing is too slow, so each test starts where its job starts: a saved
 * game at that scene is put in the "shsav" store and the player continues it from the main menu
 * (Play, then Continue, tested with the front end). From there everything goes through
 * keys and the run loop.
 */
public class StoryTest {

    // Offsets in the 126-byte record (data.md, section 9).
    private static final int COUNTERS = 2;
    private static final int FLAGS = 48;
    private static final int INIT = 115;
    private static final int LIVES = 116;
    private static final int SPEED = 119;
    private static final int LAST_SCENE = 121;

    // Verb picker order on the board: look, use, talk.
    private static final int LOOK = 0;
    private static final int USE = 1;

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    // --- navigate a dialog -----------------------------------------------------------------------

    @Test
    public void dialogRowsAreChosenWithUpDownAndConfirmedOrClosed() throws Exception {
        // flags2[25]: the trial item is taken, which ends a demo at the next confirm but
        // not the full game
        continueAt(game(0, 24, 19, 25));
        phone.press('0'); // the inventory
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE); // holds item 2
        phone.press(Phone.FIRE); // on the focused hotspot: the item's actions (menu 2)
        assertEquals(2, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList("6145", "6146", "6147"), phone.dialog());
        assertEquals("first row", 2, phone.getInt("cursor"));
        phone.press(Phone.DOWN);
        assertEquals(4, phone.getInt("cursor"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("wraps to the last row", 8, phone.getInt("cursor"));

        phone.press(Phone.RIGHT_SOFT);
        assertFalse("right soft closes a choice", phone.is("dialogOpen"));
        assertTrue("the item stays in hand", ((Number) phone.boardGet("heldToken")).intValue() != -1);

        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // examine: menu 3, the item's title and text
        assertEquals(3, phone.getInt("currentScreen"));
        assertArrayEquals(new String[] { "5892" }, (String[]) phone.get("labels"));
        assertEquals(Arrays.asList("5893"), phone.dialog());
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("a message stays until confirmed", phone.is("dialogOpen"));
        phone.press(Phone.FIRE);
        assertFalse("closed", phone.is("dialogOpen"));
        assertEquals("still playing", 8, phone.screen());
    }

    // --- solve puzzles ---------------------------------------------------------------------------

    @Test
    public void codeOfFiveKeysInSceneOneOpensTheLock() throws Exception {
        continueAt(game(0, 1));
        assertEquals(Arrays.asList("769"), phone.dialog());
        phone.press(Phone.FIRE);
        moveTo(167);
        phone.press(Phone.FIRE);
        // The code in the placeholder data is 167, 169, 168, 169, 167.
        int[][] route = { { 169, Phone.RIGHT, Phone.RIGHT }, { 168, Phone.LEFT }, { 169, Phone.RIGHT }, { 167, Phone.LEFT, Phone.LEFT } };
        for (int[] step : route) {
            assertFalse("no verdict before the fifth key", phone.is("dialogOpen"));
            moveTo(step[0], Arrays.copyOfRange(step, 1, step.length));
            phone.press(Phone.FIRE);
        }
        assertTrue("the verdict", phone.is("dialogOpen"));
        assertEquals(Arrays.asList("771"), phone.dialog());
        assertTrue("the code is known (flags2[40])", flag(40));
    }

    @Test
    public void colourAndOrderPuzzleInSceneTwoLeadsToTheMap() throws Exception {
        continueAt(game(0, 2, 62)); // flags2[62]: the puzzle is unlocked
        moveTo(261);
        phone.press(Phone.FIRE); // left cell: colour 1
        moveTo(262, Phone.RIGHT);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.FIRE); // right cell: colour 5
        }
        // pieces {3,1,0,2}: swap rows 3 and 2, then rows 0 and 3
        moveTo(260, Phone.DOWN);
        phone.press(Phone.FIRE);
        moveTo(259, Phone.LEFT);
        phone.press(Phone.FIRE);
        moveTo(257, Phone.LEFT, Phone.LEFT);
        phone.press(Phone.FIRE);
        assertFalse("not yet", flag(61));
        moveTo(260, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        phone.press(Phone.FIRE);

        byte[] pieces = (byte[]) phone.get("slotCells");
        for (int piece = 0; piece < 4; piece++) {
            assertEquals("piece " + piece + " in row " + piece, 52 + 23 * piece, ((int[]) phone.boardGet("objectX"))[pieces[piece]]);
        }
        assertEquals(Arrays.asList("5376"), phone.dialog());
        assertTrue("solved (flags2[61])", flag(61));
        awaitScene(4); // the map loads behind the message
        phone.press(Phone.FIRE);
        assertFalse("closed", phone.is("dialogOpen"));
    }

    @Test
    public void sixButtonSequenceInSceneZeroGivesItemThirteen() throws Exception {
        continueAt(game(0, 0));
        moveTo(288, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        phone.press(Phone.FIRE);
        moveTo(289, Phone.LEFT, Phone.LEFT);
        phone.press(Phone.FIRE);
        moveTo(290, Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertFalse("nothing yet", phone.is("dialogOpen"));
        moveTo(291, Phone.LEFT, Phone.LEFT);
        phone.press(Phone.FIRE);

        assertEquals("item received (menu 5)", 5, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList("5914"), phone.dialog());
        assertEquals(1, counter(13));
        phone.press(Phone.FIRE);
        awaitScene(8);
    }

    // --- get caught ------------------------------------------------------------------------------

    @Test
    public void characterCatchesThePlayerAfterItsAttacksAndTheGameEnds() throws Exception {
        byte[] save = game(2, 6); // episode 2 starts without the weapon
        save[LIVES] = 2; // two HUD bars left: two attacks
        continueAt(save);
        assertEquals(Arrays.asList("11280"), phone.dialog());
        phone.press(Phone.FIRE); // the queued briefing follows
        assertEquals(Arrays.asList("5181"), phone.dialog());
        phone.press(Phone.FIRE); // briefed: the fight starts
        assertFalse("briefed", phone.is("dialogOpen"));
        act(USE);
        assertEquals("no weapon in this episode: no hit", 0, ((Number) phone.boardGet("hitsLanded")).intValue());

        phone.await("the first attack", 15000, () -> phone.getInt("lives") == 1);
        assertFalse("one bar per attack", phone.is("dialogOpen"));
        phone.await("the second attack", 15000, () -> phone.is("dialogOpen"));
        assertEquals(0, phone.getInt("lives"));
        assertEquals("caught (menu 8)", 8, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList("11275"), phone.dialog());
        phone.press(Phone.FIRE);
        assertEquals("main menu", 3, phone.screen());
    }

    // --- cutscene then jump, automatic save ------------------------------------------------------

    @Test
    public void doorCutsceneThenJumpsToTheInside() throws Exception {
        // flags2[15], [17]: the door (186) is uncovered; [19]: the scene's first-visit talk is over
        continueAt(game(0, 24, 15, 17, 19));
        moveTo(186, Phone.UP, Phone.UP, Phone.UP);
        act(LOOK);
        assertEquals("cutscene (menu 11)", 11, phone.getInt("currentScreen"));
        assertEquals(Arrays.asList(phone.text(((int[][]) phone.get("hintScripts"))[0][1])), phone.dialog());
        phone.press(Phone.FIRE);
        awaitStory(1);
        phone.press(Phone.FIRE);
        awaitScene(36);
    }

    @Test
    public void chapterCutsceneSavesTheGameFirst() throws Exception {
        continueAt(game(1, 24, 15, 17, 19));
        Phone.deleteStore(); // what the store holds from here on was written by the game
        moveTo(186, Phone.UP, Phone.UP, Phone.UP);
        act(LOOK);
        awaitStory(5);

        byte[] saved = Phone.savedGame();
        assertNotNull("saved", saved);
        assertEquals(126, saved.length);
        assertEquals("episode", 1, saved[0]);
        assertEquals("scene", 24, saved[1]);
        assertEquals("resumes in the scene", 0, saved[INIT]);
        assertEquals("flags2[15]", 1, saved[FLAGS + 15]);
    }

    // --- next episode ----------------------------------------------------------------------------

    @Test
    public void endOfEpisodeZeroStartsEpisodeOneAndSavesIt() throws Exception {
        byte[] save = game(0, 4, 24); // flags2[24]: episode 0's last task is done
        save[SPEED] = 0; // the map part with place 77
        save[LAST_SCENE] = 34;
        continueAt(save);
        moveTo(77);
        act(USE);
        awaitStory(3); // the last of episode 0
        phone.press(Phone.FIRE);

        awaitStory(4); // the first of episode 1
        assertEquals(1, phone.getInt("episode"));
        byte[] saved = Phone.savedGame();
        assertEquals("episode", 1, saved[0]);
        assertEquals("restarts the episode", 1, saved[INIT]);
        assertTrue("the saved notice (11270) comes first", phone.is("savedNoticeShown"));
        for (int[] row : (int[][]) phone.get("storyScreens")) {
            assertTrue("the text reads on its page and on the notice's (0xEBE2B3)",
                    standsOut(row[1], row[0]) && standsOut(row[1], 0xEBE2B3));
        }
        phone.press(Phone.FIRE);
        assertFalse("then the story page", phone.is("savedNoticeShown"));
        phone.press(Phone.FIRE);
        awaitScene(7);
    }

    // --- finish the game -------------------------------------------------------------------------

    @Test
    public void beatingTheLastCharacterFinishesTheGame() throws Exception {
        byte[] save = game(2, 6);
        save[COUNTERS + 2] = 1; // the weapon
        continueAt(save);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // after the briefing the fight starts
        for (int hit = 0; hit < 6; hit++) { // it takes six hits (cellHeight)
            phone.await("the character can be hit again", 3000, () -> (Boolean) phone.boardGet("pending"));
            act(USE);
        }
        awaitStory(12);
        phone.press(Phone.FIRE);
        awaitStory(13); // the final screen
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("cannot be skipped", 13, phone.getInt("storyScreen"));
        phone.press(Phone.FIRE);
        assertEquals("main menu", 3, phone.screen());
    }

    // --- trial cut-off ---------------------------------------------------------------------------

    @Test
    public void demoEndsAfterTheTrialItemIsTaken() throws Exception {
        continueAt(game(0, 27, 5), "ms-demoMode: 1"); // flags2[5]: the scene's first-visit talk is over
        moveTo(197, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        act(USE);
        assertEquals("item 9 received (menu 5)", 5, phone.getInt("currentScreen"));
        phone.press(Phone.FIRE);
        assertEquals(7, phone.screen());
        assertArrayEquals(new String[] { "8452" }, (String[]) phone.canvasGet("textLines"));
        phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(new String[] { "8457" }, (String[]) phone.canvasGet("textLines"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("main menu", 3, phone.screen());
    }

    // --- rules ------------------------------------------------------------------------------

    @Test
    public void puzzleScenesRejectWrongInput() throws Exception {
        continueAt(game(0, 1));
        phone.press(Phone.FIRE);
        moveTo(167);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.FIRE); // the first key five times
        }
        assertEquals(Arrays.asList("772"), phone.dialog());
        assertFalse("not known", flag(40));
        phone.await("the scene reloaded", 3000, () -> ((Number) phone.get("mode")).intValue() == 0 && !phone.is("loading"));
        phone.press(Phone.FIRE);
        assertEquals("the code starts over", Arrays.asList("769"), phone.dialog());
        phone.press(Phone.FIRE);

        enter(0);
        int[] colours = buttonColours();
        moveTo(292);
        phone.press(Phone.FIRE); // 288 comes first
        assertTrue("pressed", buttonColours()[4] != colours[4]);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.FIRE);
        }
        assertArrayEquals("after four presses all buttons are up again", colours, buttonColours());
        assertFalse("no item", phone.is("dialogOpen"));
        assertEquals(0, counter(13));

        enter(2);
        moveTo(261);
        phone.press(Phone.FIRE);
        assertEquals("locked until flags2[62]", Arrays.asList("5377"), phone.dialog());
        phone.press(Phone.FIRE);
        phone.press('0'); // the inventory
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE); // holds the weapon (item 2)
        phone.press(Phone.FIRE);
        assertEquals("no 'use on' in a puzzle scene", Arrays.asList("6146", "6147"), phone.dialog());
    }

    @Test
    public void sceneFortyFourCannotBeLeftUntilTheNoteIsRead() throws Exception {
        byte[] save = game(1, 44, 43); // flags2[43]: the scene's item is taken, which shuts it
        save[COUNTERS + 17] = 1; // the note
        continueAt(save);
        moveTo(44, Phone.DOWN, Phone.DOWN);
        phone.press(Phone.FIRE); // the exit
        assertEquals(Arrays.asList("2304"), phone.dialog());
        phone.press(Phone.FIRE);
        assertEquals(44, phone.getInt("currentScene"));

        phone.press('0'); // the inventory
        phone.press(Phone.FIRE); // holds the map
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // its first action: go to the map
        assertEquals(Arrays.asList("2304"), phone.dialog());
        phone.press(Phone.FIRE);

        phone.press('0'); // the inventory
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE); // holds item 17
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // reads it
        assertEquals(Arrays.asList("5923"), phone.dialog());
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("5935"), phone.dialog());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE); // the exit
        awaitScene(4);
    }

    @Test
    public void episodeTwoKeepsTheProgressFlagsButNotTheKit() throws Exception {
        // flags2[63]: indoors, [44]: episode 1's last task done, [21]: some earlier progress
        byte[] save = game(1, 4, 63, 44, 21);
        save[COUNTERS + 17] = 1;
        save[SPEED] = 2; // the map part with place 71
        save[LAST_SCENE] = 24;
        continueAt(save);
        moveTo(71);
        act(USE);
        awaitStory(8); // the last of episode 1
        phone.press(Phone.FIRE);

        awaitStory(9); // the first of episode 2
        assertEquals(2, phone.getInt("episode"));
        assertTrue("progress kept", flag(21) && flag(44));
        assertFalse("flags2[63] is cleared by every episode", flag(63));
        byte[] kit = new byte[23];
        kit[0] = 1;
        assertArrayEquals("episode 2's own kit", kit, (byte[]) phone.get("counters"));
        assertEquals("episode 1's items are kept aside", 1, ((byte[]) phone.get("counts"))[17]);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        awaitScene(35);
    }

    // --- helpers ----------------------------------------------------------------------------

    /**
     * A saved game (data.md, section 9) in the given episode and scene with the given progress
     * flags set: the episode's starting kit, five HUD bars, the usual cell sizes.
     */
    private static byte[] game(int episode, int scene, int... flags) {
        byte[] r = new byte[126];
        r[0] = (byte) episode;
        r[1] = (byte) scene;
        r[COUNTERS] = 1; // the map
        if (episode == 0) {
            r[COUNTERS + 2] = 1;
            r[COUNTERS + 11] = 1;
        }
        for (int f : flags) {
            r[FLAGS + f] = 1;
        }
        r[LIVES] = 5;
        r[SPEED] = 1;
        r[SPEED + 1] = 1;
        r[LAST_SCENE] = (byte) scene;
        r[122] = 6;
        r[123] = 2;
        r[124] = 6;
        r[125] = 4;
        return r;
    }

    /** Starts the game with this save in the store and continues it; returns in the scene. */
    private void continueAt(byte[] save, String... jadLines) throws Exception {
        Phone.deleteStore();
        phone = Phone.start(jadLines);
        Phone.keepSave(save);
        phone.toMainMenu();
        phone.press(Phone.FIRE); // Play: a save exists, so the continue/new sub-menu
        phone.press(Phone.FIRE); // Continue
        awaitScene(save[1]);
    }

    /** Waits until the scene is loaded and its transition is over. */
    private void awaitScene(final int scene) throws Exception {
        phone.await("scene " + scene, 5000, () -> phone.screen() == 8 && phone.getInt("currentScene") == scene
                && ((Number) phone.get("mode")).intValue() == 0 && !phone.is("storyShown") && !phone.is("loading"));
    }

    /** Waits until story screen n is up. */
    private void awaitStory(final int n) throws Exception {
        phone.await("story screen " + n, 5000, () -> phone.is("storyShown") && phone.getInt("storyScreen") == n
                && ((Number) phone.get("mode")).intValue() == 0 && !phone.is("loading"));
    }

    /** Goes to the scene as the game's own exits do (setState(scene, 3)). */
    private void enter(int scene) throws Exception {
        phone.call("setState", Integer.valueOf(scene), Byte.valueOf((byte) 3));
        awaitScene(scene);
    }

    /** The colours of the six buttons of scene 0, by button (288 to 293). */
    private int[] buttonColours() throws Exception {
        int[] cells = (int[]) phone.get("buttonCells");
        int[] values = (int[]) phone.boardGet("values");
        int[] colours = new int[6];
        for (int i = 0; i < 6; i++) {
            colours[i] = values[cells[i]];
        }
        return colours;
    }

    /** Id of the object the board's focus is on. */
    private int focused() throws Exception {
        int f = ((Number) phone.boardGet("focusIndex")).intValue();
        return f < 0 ? -1 : (int) (((long[]) phone.boardGet("cells"))[f] & 0xFFFF);
    }

    /** Moves the focus with the keys and checks where it lands. */
    private void moveTo(int id, int... keys) throws Exception {
        for (int key : keys) {
            phone.press(key);
        }
        assertEquals("focus", id, focused());
    }

    /** Opens the verb picker on the focused object and confirms the verb at this position. */
    private void act(int verb) throws Exception {
        phone.press(Phone.FIRE);
        for (int i = 0; i < verb; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    /** The two colours' grey levels lie far apart. */
    private static boolean standsOut(int text, int page) {
        return Math.abs(grey(text) - grey(page)) > 96;
    }

    private static int grey(int rgb) {
        return ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
    }

    private boolean flag(int i) throws Exception {
        return ((boolean[]) phone.get("flags2"))[i];
    }

    private int counter(int item) throws Exception {
        return ((byte[]) phone.get("counters"))[item];
    }
}
