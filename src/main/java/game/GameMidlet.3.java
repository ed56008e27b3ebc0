/*
 * Runs a menu-driven MIDlet game: runAction fills the shared entries list and title for a numbered
 * menu type, afterAction sizes the panel and opens it, paintItems draws it above a footer strip,
 * and dryGun receives the chosen command and dispatches on the menu type that was open, often
 * opening the next menu. Top-level menus are packed into track so the back command can rebuild the
 * previous one. saveGame, hasSave and deleteSave keep one fixed-layout record in the "shsav"
 * record store, and resetGame puts the shared static and instance state back to the start of an
 * episode.
 */
package game;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Actor;
import unnamed.MenuCanvas;

/**
 * Holds both the menu state read by the canvas and the game progress that gets saved, so most
 * fields are shared between painting, menu building and command handling.
 */
public class GameMidlet extends MIDlet implements Runnable {

    public MenuCanvas canvas = new MenuCanvas(this);
    public boolean rollbackToIntro = false;
    public boolean playing = false;
    public boolean stopped = false;
    public static Font font = null;
    public static int fontHeight;
    public static boolean debugMode = false;

    /** Language code, e.g. "en" */
    public static String language = "en";
    /** Left margin of text lines in the menu panel */
    public static int textMargin = 2;

    public static String labelText;
    public static int msgCount;
    public static String titleText;
    public static byte fadeMode = 0;

    public static int cellHeight = 6;
    public static int separatorHeight = 2;
    public static int cellDepth = 6;
    public static int cellWidth = 4;
    public static int extraH = -1;
    public int colorFlags = 0;
    public static int fadeColor = -1;
    public int progress = 0;
    public int level = -1;
    public int textHeight = 10;
    public static final int[] palette;
    public Actor board;
    public String[] lines;
    /**
     * Contains Object[2] entries:
     * 0 int[] {type (0 = text, 1 = image), id, height}
     * 1 String or Image
     */
    public Vector entries;
    /**
     * Pixel offset of the list; paintItems starts the first row this many pixels above the list
     * top.
     */
    public int scrollY;
    /**
     * Compared with the entry count to decide which scroll arrows to draw; the sound and vibration
     * menus preset it to 0 when the option is on and 1 when it is off.
     */
    public int cursorRow;
    /**
     * afterAction compares it with the list height (panelHeight minus titleHeight) to decide
     * whether arrows are needed.
     */
    public int contentHeight;
    /**
     * -1 means no row is highlighted, and arrows are only drawn in that case; otherwise the entry
     * whose id equals it gets a grey band.
     */
    public int highlightId;
    public boolean scrollable;
    public boolean menuOpen = false;
    public boolean actionChosen;
    public String[] titleLines;
    /**
     * Grows by titleHeight in afterAction and is clamped in paintItems so the panel never overlaps
     * the footer.
     */
    public int panelHeight;
    public int titleHeight;
    public int menuHeight;
    public boolean showArrows = false;
    public Vector pendingCommands;
    public static Vector eventQueue;
    public int menuType;
    public int menuParam;
    /** History of opened menus, packed as Long values */
    public Vector track = new Vector();
    /**
     * Each row is a list of (title id, text id) pairs; menu 10 adds one entry per pair.
     */
    public static int[][] messageScripts;
    /**
     * Same pair layout as messageScripts, used by menu 11.
     */
    public static int[][] hintScripts;
    public static int startScene;
    public static final byte[] startInventory0;
    public static final byte[] startInventory1;
    public static final byte[] startInventory2;
    public static final byte inventorySize;
    /**
     * Maps an item index to an index into Actor.images; types 4 and 1 also show a remaining count
     * in the item menu.
     */
    public static byte[] itemTypes;
    /**
     * Indexed by board.cols; bit i enables action option i in menu 2.
     */
    public static byte[] actionMasks;
    /**
     * Two ints per grant n: [2n] is the text id shown by menu 4 and [2n+1] is the inventory slot
     * set to 1.
     */
    public static int[] itemGrants;
    /**
     * Element 0 holds the count of queued items, which start at index 1; menu 6 shows
     * itemQueue[itemQueueIndex].
     */
    public static int[] itemQueue;
    public static int itemQueueIndex;
    public int storedCollected;
    public int collected;
    public int lives;
    public byte[] inventory = new byte[inventorySize];
    public byte[] previousInventory = new byte[inventorySize];
    public int currentItem;
    public boolean itemUsed;
    public byte[] savedData;
    public byte turnsLeft;
    public byte actionsLeft;
    public byte[] mapData;
    public int bonusPoints;
    public int hintsUsed;
    /**
     * 67 entries, each saved as one byte by saveGame.
     */
    public static boolean[] flags;
    public static boolean saving;
    public static int episode;
    public static boolean introRunning;
    public static int introStep;
    public int speed = 1;
    public static int bombs;
    public static boolean resumePending;
    public static boolean defeat;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static int soundRequest;

    public final void paintItems(Graphics g) {
        g.setFont(font);
        // The footer strip is one text line plus 2 pixels and is kept free for the buttons.
        int footer = fontHeight + 2;
        // The panel is anchored to the bottom, just above the footer. This uses panelHeight before
        // the clamp below, so a panel too tall for the screen starts at the top.
        int y = MenuCanvas.screenHeight - panelHeight - 2 - footer;
        if (y < 0) {
            y = 0;
        }
        // Caps the panel to the space above the footer; for example, with a screen height of 208
        // and fontHeight 14 the footer is 16 and the cap is 190.
        if (panelHeight > MenuCanvas.screenHeight - footer - 2) {
            panelHeight = MenuCanvas.screenHeight - footer - 2;
        }
        // Resets the clip to the whole screen, because a narrower clip from the list area of an
        // earlier paint would otherwise hide the top line.
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.setColor(0x000000);
        g.drawLine(0, y, MenuCanvas.screenWidth, y);
        y++;
        g.setColor(0xEBE2B3);
        g.fillRect(0, y, MenuCanvas.screenWidth, panelHeight);
        y++;
        g.setColor(0x000000);
        if (titleLines != null) {
            // The three ids compared here are the titles that runAction uses for episodes 0, 1 and
            // 2, so each episode's messages get their own colour; any other title stays black.
            if (titleLines[0].equals(getString(11267))) {
                g.setColor(0x1C0E70);
            } else if (titleLines[0].equals(getString(11266))) {
                g.setColor(0xA30C0C);
            } else if (titleLines[0].equals(getString(11271))) {
                g.setColor(0xA20B8A);
            }
            for (int line = 0; line < titleLines.length; line++) {
                g.drawString(titleLines[line], textMargin, y, 0);
                y += fontHeight;
            }
            // Returns to black for the line under the title, whatever colour the title used.
            g.setColor(0x000000);
            g.drawLine(0, y, MenuCanvas.screenWidth, y);
            y++;
        }

        /* list area */
        g.setClip(0, y, MenuCanvas.screenWidth, MenuCanvas.screenHeight - y - footer + 1);
        if (titleLines != null) {
            y += 2;
        }
        // scroll arrows
        if (showArrows && highlightId == -1 && scrollable) {
            if (cursorRow > 0) {
                // Saves and restores the current colour around the up arrow, so a title colour set
                // above still applies to the rows.
                int color = g.getColor();
                g.setColor(0x000000);
                // The up arrow is three rows of 1, 3 and 5 pixels near the right edge, at the top
                // of the list.
                g.fillRect(MenuCanvas.screenWidth - 5 + 1, y, 1, 1);
                g.fillRect(MenuCanvas.screenWidth - 5 + 0, y + 1, 3, 1);
                g.fillRect(MenuCanvas.screenWidth - 5 - 1, y + 2, 5, 2);
                g.setColor(color);
            }
            // Uses the height of the first entry as the height of every row, so entries must be
            // non-empty here. For example, a panelHeight of 60, a titleHeight of 17 and 14-pixel
            // rows give 3 visible rows.
            int visibleRows = (panelHeight - titleHeight) / ((int[]) ((Object[]) entries.elementAt(0))[0])[2];
            if (cursorRow + visibleRows < entries.size()) {
                g.setColor(0x000000);
                // The down arrow is drawn at fixed rows 173 to 176, not relative to the list, and
                // widens upward from the tip.
                g.fillRect(MenuCanvas.screenWidth - 5 - 1, 173, 5, 2);
                g.fillRect(MenuCanvas.screenWidth - 5 - 0, 175, 3, 1);
                g.fillRect(MenuCanvas.screenWidth - 5 + 1, 176, 1, 1);
            }
        }
        int offset = -scrollY;
        if (entries.isEmpty()) {
            return;
        }
        Enumeration e = entries.elements();
        Object[] item = (Object[]) e.nextElement();
        int[] cords = (int[]) item[0];
        // skip entries scrolled above the list area
        while (offset + cords[2] < 0) {
            offset += cords[2];
            item = (Object[]) e.nextElement();
            cords = (int[]) item[0];
        }
        int rowY = y + offset;
        // Draws only entries whose bottom edge fits above the footer line; an entry that would be
        // cut by the footer is not drawn at all.
        while (rowY + cords[2] < MenuCanvas.screenHeight - footer + 1) {
            boolean active = highlightId != -1 && cords[1] == highlightId;
            int block = cords[2];
            if (active) {
                g.setColor(0x777777);
                // The highlight band starts 2 pixels above the row so it also covers the text
                // ascent.
                g.fillRect(0, rowY - 2, MenuCanvas.screenWidth, block + 2);
            }
            g.setColor(0x000000);
            if (cords[0] == 0) {/* text */
                String text = (String) item[1];
                // Text rows use the same episode colour as the title, so a message and its heading
                // match.
                if (titleLines != null) {
                    if (titleLines[0].equals(getString(11267))) {
                        g.setColor(0x1C0E70);
                    } else if (titleLines[0].equals(getString(11266))) {
                        g.setColor(0xA30C0C);
                    } else if (titleLines[0].equals(getString(11271))) {
                        g.setColor(0xA20B8A);
                    }
                }
                g.drawString(text, textMargin, rowY, 0);
            } else if (cords[0] == 1) {/* Image */
                g.drawImage((Image) item[1], 4, rowY, 0);
            }
            rowY += block;
            // Stops after the last entry even when room remains below it.
            if (!e.hasMoreElements()) {
                break;
            }
            item = (Object[]) e.nextElement();
            cords = (int[]) item[0];
        }

        /* separator line above the buttons */
        g.setColor(0x000000);
        g.drawLine(0, MenuCanvas.screenHeight - footer - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - footer - 1);
    }

    public final void pushState(int other) {
        // 5632 and 5633 are the values sent by commands 21 and 20 of the dryGun default branch;
        // opening them pauses play.
        if (other == 5632 || other == 5633) {
            playing = false;
        }
        // Records other in the history under a fixed high tag, so the back command has an entry to
        // drop.
        track.addElement(new Long(0x15000000 | (0xffff & other) << 16));
        // Uses the full screen height instead of the three-line default that runAction sets.
        menuHeight = MenuCanvas.screenHeight;
        addItem(-1, other);
        if (pendingCommands != null) {
            showNext();
        }
        // Sets menuType to 21, which dryGun has no case for, so the choice falls into the generic
        // command switch.
        afterAction(21);
        menuParam = other;
    }

    public final void navigate(int action) {
        showScreen(action, 0);
    }

    /**
     * Opens a menu that needs no third argument; action2 is 0.
     */
    public final void showScreen(int action, int initValue) {
        runAction(action, initValue, 0);
    }

    /**
     * Builds and opens the menu of the given type.
     */
    public final void runAction(int action, int initValue, int action2) {
        // Only these top-level menus are recorded in track. Submenus such as 12 are left out, so
        // back from them returns to the last recorded menu.
        if (action == 0 || action == 20 || action == 14 || action == 17 || action == 18 || action == 19) {
            playing = false;
            // Packs the action from bit 24, initValue from bit 16 and action2 in the low 16 bits;
            // dryGun command 4 unpacks it with the same shifts.
            track.addElement(new Long((0xffff & action) << 24 | (0xffff & initValue) << 16 | 0xffff & action2));
        }
        // Default room for three text lines; the item menus override it for their image.
        menuHeight = fontHeight * 3 + 4;
        switch (action) {
            case 0:
                playing = false;
                stopSound();
                setTextId(9475);
                addTextWithId(4, 9472);
                // The save option (command 2) is hidden after a defeat, during the intro, once
                // Actor.unlocked is set, while eventQueue exists, or on level 6.
                if (!defeat && !introRunning && !Actor.unlocked && eventQueue == null && level != 6) {
                    addTextWithId(2, 9474);
                }
                addTextWithId(12, 8461);
                addTextWithId(19, 8460);
                addTextWithId(0, 9476);
                break;
            case 1:
                addItem(-1, 11268);
                break;
            case 2:
                setText(null);
                // On boards with cols 2 whose level fails can(), only commands 4 and 8 are offered
                // instead of the mask-driven list.
                if (board.cols == 2 && !can(level)) {
                    addTextWithId(4, 6146);
                    addTextWithId(8, 6147);
                } else {
                    for (int i = 0; i < 8; i++) {
                        int mask = 1 << i;
                        // Offers option i when its bit is set in actionMasks[board.cols]. (0x1800
                        // | i) equals 6144 only for i 0, so on cols 1 that option also needs
                        // inventory[2] > 0. Option 1 needs Actor.extendedActions or cols 2 or 4.
                        if ((actionMasks[board.cols] & mask) > 0 && (board.cols != 1 || inventory[2] > 0 || (0x1800 | i) != 6144)
                                && (i != 1 || Actor.extendedActions || board.cols == 2 || board.cols == 4)) {
                            // The command sent back is the bit value itself, which dryGun passes
                            // to handlePair as a byte.
                            addTextWithId(mask, 0x1800 | i);
                        }
                    }
                }
                actionChosen = false;
                break;
            case 3:
                {
                    // Each item has two consecutive strings, an even title id and the text after
                    // it; item 5 gives 0x170A and 0x170B.
                    int textId = 0x1700 | initValue << 1;
                    addItem(textId, textId + 1);
                    break;
                }
            case 4:
                if (episode == 0) {
                    addItem(11267, initValue);
                    break;
                }
                if (episode == 1) {
                    addItem(11266, initValue);
                    break;
                }
                if (episode == 2) {
                    addItem(11271, initValue);
                }
                break;
            case 6:
                // Reads the next queued item index and continues as menu 5 with it.
                initValue = itemQueue[itemQueueIndex];
                // falls through
            case 5:
                {
                    // currentItem keeps the item index, and initValue is then reused to hold its
                    // type.
                    currentItem = (byte) initValue;
                    int textId = 0x1700 | initValue << 1;
                    initValue = itemTypes[initValue];
                    // Room for two text lines plus the item image.
                    menuHeight = fontHeight * 2 + Actor.images[initValue].getHeight();
                    setTextId(11276);
                    addEntry(Actor.images[initValue]);
                    if (initValue == 4) {
                        // Type 4 shows how many of 2 remain; with inventory[4] at 1 the label ends
                        // in "(1)".
                        int left = 2 - inventory[4];
                        addEntry(getString(textId) + " (" + Integer.toString(left) + ")");
                    } else if (initValue == 1) {
                        // Type 1 counts toward 13; with collected 10 and inventory[1] at 1 it
                        // shows "(2)".
                        int left = 13 - (collected + inventory[1]);
                        addEntry(getString(textId) + " (" + Integer.toString(left) + ")");
                    } else {
                        addTextId(textId);
                    }
                    break;
                }
            case 7:
                if (episode == 0) {
                    addItem(11267, 2050);
                    addItem(11267, 2051);
                    break;
                }
                if (episode == 1) {
                    addItem(11266, 2050);
                    addItem(11266, 2051);
                    break;
                }
                if (episode == 2) {
                    addItem(11271, 2050);
                    addItem(11271, 2051);
                }
                break;
            case 8:
                setText(null);
                addTextId(initValue);
                break;
            case 9:
                // The nested call opens menu 4 and runs afterAction. The outer afterAction then
                // overwrites menuType with 9, so the dismissal is handled as menu 9, which shows
                // the granted item.
                showScreen(4, itemGrants[initValue << 1]);
                inventory[itemGrants[(initValue << 1) + 1]] = 1;
                currentItem = itemGrants[(initValue << 1) + 1];
                break;
            case 10:
                for (int i = 0; i < messageScripts[initValue].length; i += 2) {
                    addItem(messageScripts[initValue][i], messageScripts[initValue][i + 1]);
                }
                break;
            case 11:
                for (int i = 0; i < hintScripts[initValue].length; i += 2) {
                    addItem(hintScripts[initValue][i], hintScripts[initValue][i + 1]);
                }
                break;
            case 12:
                setTextId(9218);
                addTextWithId(5, 9217);
                addTextWithId(6, 9216);
                break;
            case 13:
                addItem(-1, 11270);
                break;
            case 14:
                setTextId(9477);
                addTextWithId(10, 1036);
                addTextWithId(11, 1030);
                break;
            case 15:
                addItem(-1, initValue);
                break;
            case 16:
                // Other titles add nothing, but the menu is still opened by afterAction below.
                if (action2 != 11267 && action2 != 11266 && action2 != 11271 && action2 != 11281) {
                    break;
                }
                addItem(action2, initValue);
                break;
            case 17:
                setTextId(8461);
                addTextWithId(13, 8712);
                addTextWithId(16, 8714);
                break;
            case 18:
                setTextId(8712);
                addTextWithId(14, 8710);
                addTextWithId(15, 8709);
                // Preselects the row that matches the current setting.
                cursorRow = soundEnabled ? 0 : 1;
                break;
            case 19:
                setTextId(8714);
                addTextWithId(17, 8710);
                addTextWithId(18, 8709);
                cursorRow = vibrationEnabled ? 0 : 1;
                break;
            case 20:
                setTextId(8460);
                addTextWithId(20, 8454);
                addTextWithId(21, 8451);
                break;
            default:
                break;
        }
        // The main menu (0) never consumes pendingCommands.
        if (pendingCommands != null && action != 0) {
            showNext();
        }
        afterAction(action);
        // Stored after afterAction so that dryGun can read which item or text this menu was opened
        // for.
        menuParam = initValue;
    }

    private void afterAction(int action) {
        if (titleLines != null) {
            // Title lines plus 3 pixels for the gap and the separator line drawn under them.
            titleHeight = titleLines.length * fontHeight + 3;
            panelHeight += titleHeight;
        }
        // Arrows are needed when the content is taller than the panel space left under the title.
        showArrows = panelHeight - titleHeight < contentHeight;
        menuType = action;
        menuOpen = true;
        handleInput(true);
    }

    /**
     * Handles the option chosen in the open menu.
     */
    public final void dryGun(int cmd) {
        // Closes the menu and resumes play before dispatching; the branches below may open another
        // menu at once.
        menuOpen = false;
        playing = true;
        // Clears menuType first, so a menu opened by a branch sets its own type without confusion
        // with this one.
        int prec = menuType;
        menuType = -1;
        // Dismissing a message menu on level 6 with -1 only unlocks, with no further handling.
        if (prec == 10 && level == 6 && cmd == -1) {
            Actor.unlocked = true;
            return;
        }
        switch (prec) {
            case 2:
                // Passes the low 16 bits of the cell under the board cursor, the board's cols and
                // the chosen action bit.
                handlePair((int) (board.cells[board.cursor] & 0xffffL), board.cols, (byte) cmd);
                return;
            case 3:
                // menuParam holds the item index menu 3 was opened with; only items 17 and 13 have
                // a follow-up message.
                if (menuParam == 17) {
                    showScreen(4, 5935);
                    return;
                }
                if (menuParam == 13) {
                    runAction(16, 5141, 11281);
                }
                return;
            case 5:
                if (currentItem == 6) {
                    showScreen(4, 10517);
                    return;
                }
                if (currentItem == 5) {
                    showScreen(10, 7);
                    return;
                }
                if (currentItem == 13) {
                    setState(8, (byte) 5);
                    return;
                }
                if (currentItem == 22) {
                    showScreen(10, 9);
                    return;
                }
                if (currentItem == 7) {
                    showScreen(4, 11059);
                }
                return;
            case 6:
                // Advances through the queue; element 0 is the count, so the loop stops after the
                // last index equal to it.
                itemQueueIndex++;
                if (itemQueueIndex <= itemQueue[0]) {
                    showScreen(6, 0);
                    return;
                }
                itemQueueIndex = 0;
                return;
            case 7:
                Actor.unlocked = true;
                return;
            case 8:
                MenuCanvas.setState(3);
                return;
            case 9:
                showScreen(5, currentItem);
                return;
            case 11:
                // Strings are loaded between setBusy calls before the starting scene is entered
                // with a white fade colour.
                setBusy(true);
                fadeColor = 0xFFFFFF;
                loadStrings(new int[]{4, 37, 33, 34, 22, 44, 23, 24, 20});
                setBusy(false);
                loadScene(startScene);
                return;
            default:
                switch (cmd) {
                    case 0:
                        // Depending on msgCount, quitting first shows a wrapped message in canvas
                        // state 7 instead of the exit menu. A count above 2 keeps whatever
                        // messageLines were already set.
                        if (msgCount > 0) {
                            switch (msgCount) {
                                case 1:
                                    MenuCanvas.messageLines = wrapText(getString(8457), MenuCanvas.screenWidth - 10);
                                    break;
                                case 2:
                                    MenuCanvas.messageLines = wrapText(getString(8456), MenuCanvas.screenWidth - 10);
                                    break;
                                default:
                                    break;
                            }
                            MenuCanvas.setState(7);
                            fadeMode = 2;
                            return;
                        }
                        navigate(14);
                        return;
                    case 2:
                        // Saves with init false, so a later load resumes where play stopped, then
                        // shows the confirmation menu 13.
                        saveGame(true, false);
                        navigate(13);
                        return;
                    case 4:
                        // back: drop the current menu and reopen the previous one
                        if (track.size() != 0) {
                            // Drops the entry of the menu being left; the next one is popped too,
                            // because runAction pushes it again. For example, track [0, 17]
                            // becomes [], and reopening 0 makes it [0].
                            track.removeElementAt(track.size() - 1);
                        }
                        if (track.size() != 0) {
                            long packed = ((Long) track.elementAt(track.size() - 1)).longValue();
                            track.removeElementAt(track.size() - 1);
                            runAction((int) (0xffffL & packed >> 24), (int) (0xffffL & packed >> 16),
                                    (int) (0xffffL & packed));
                            return;
                        }
                        // With no history left, a pending resume is only cleared and the menu
                        // stays closed.
                        if (resumePending) {
                            resumePending = false;
                            return;
                        }
                        break;
                    case 5:
                        episode++;
                        setBusy(true);
                        fadeColor = 0;
                        resetGame(episode);
                        // init is true, so loading this save restarts the new episode from its
                        // beginning instead of resuming mid-level.
                        saveGame(true, true);
                        setBusy(false);
                        return;
                    case 6:
                        episode++;
                        setBusy(true);
                        fadeColor = 0;
                        resetGame(episode);
                        setBusy(false);
                        return;
                    case 10:
                        // History is cleared because the game leaves the menus for canvas state 3.
                        track.removeAllElements();
                        loadStrings(new int[]{4, 33, 35, 34, 22, 1, 20});
                        MenuCanvas.setState(3);
                        break;
                    case 12:
                        navigate(17);
                        return;
                    case 13:
                        navigate(18);
                        return;
                    case 14:
                        soundEnabled = true;
                        // soundRequest 1 asks for sound to be started along with enabling it.
                        soundRequest = 1;
                        return;
                    case 15:
                        soundEnabled = false;
                        return;
                    case 16:
                        navigate(19);
                        return;
                    case 17:
                        vibrationEnabled = true;
                        // Vibrates for 200 ms as feedback that vibration is on.
                        vibrate(200);
                        return;
                    case 18:
                        vibrationEnabled = false;
                        return;
                    case 19:
                        navigate(20);
                        return;
                    case 20:
                        pushState(5633);
                        return;
                    case 21:
                        pushState(5632);
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Deletes the saved game.
     */
    public static boolean deleteSave() {
        // Always returns true, even when deletion fails; the exception is only printed.
        try {
            RecordStore.deleteRecordStore("shsav");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Saves the game (save = true) or loads it.
     * @param save
     * @param init stored flag: on load the episode is restarted instead of resumed
     */
    public final void saveGame(boolean save, boolean init) {
        int offset = 0;
        // Layout: episode, level, inventory, previousInventory, 67 flag bytes, then 11 bytes
        // holding init, lives, collected, hintsUsed, speed, bombs, bonusPoints and the four cell
        // sizes. Every value is cast to a byte, so values outside -128 to 127 do not round-trip.
        byte[] buffer = new byte[2 + inventorySize * 2 + 67 + 7 + 4];
        try {
            // Opening with create true makes the store on the first save.
            RecordStore rs = RecordStore.openRecordStore("shsav", true);
            if (save) {
                // Repaints synchronously with saving set, so that frame is on screen while the
                // record is written, and again after it is cleared.
                saving = true;
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
                buffer[0] = (byte) episode;
                buffer[1] = (byte) level;
                System.arraycopy(inventory, 0, buffer, 2, inventorySize);
                System.arraycopy(previousInventory, 0, buffer, 2 + inventorySize, inventorySize);
                for (int y = 0; y < 67; y++) {
                    if (flags[y]) {
                        buffer[2 + inventorySize * 2 + y] = 1;
                    }
                }
                buffer[2 + inventorySize * 2 + 67] = (byte) (init ? 1 : 0);
                buffer[2 + inventorySize * 2 + 67 + 1] = (byte) lives;
                // Stores collected only while inventory[2] is held, otherwise the value kept in
                // storedCollected; loading mirrors this.
                if (inventory[2] > 0) {
                    buffer[2 + inventorySize * 2 + 67 + 2] = (byte) collected;
                } else {
                    buffer[2 + inventorySize * 2 + 67 + 2] = (byte) storedCollected;
                }
                buffer[2 + inventorySize * 2 + 67 + 3] = (byte) hintsUsed;
                buffer[2 + inventorySize * 2 + 67 + 4] = (byte) speed;
                buffer[2 + inventorySize * 2 + 67 + 5] = (byte) bombs;
                buffer[2 + inventorySize * 2 + 67 + 6] = (byte) bonusPoints;
                buffer[2 + inventorySize * 2 + 67 + 7] = (byte) cellHeight;
                buffer[2 + inventorySize * 2 + 67 + 8] = (byte) separatorHeight;
                buffer[2 + inventorySize * 2 + 67 + 9] = (byte) cellDepth;
                buffer[2 + inventorySize * 2 + 67 + 10] = (byte) cellWidth;
                // Only record id 1 is ever used: it is added on the first save and overwritten
                // after that.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buffer, 0, buffer.length);
                } else {
                    rs.setRecord(1, buffer, 0, buffer.length);
                }
                saving = false;
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            } else if (rs.getNumRecords() > 0) {
                rs.getRecord(1, buffer, 0);
                // Kept to decide whether the episode's strings must be reloaded.
                int old = episode;
                episode = buffer[0];
                level = buffer[1];
                boolean blocked = buffer[2 + inventorySize * 2 + 67] == 1;
                // A save made with init set first resets the episode, then the saved inventory,
                // flags and counters below are copied over the fresh state.
                if (blocked) {
                    resetGame(episode);
                }
                System.arraycopy(buffer, 2, inventory, 0, inventorySize);
                System.arraycopy(buffer, 2 + inventorySize, previousInventory, 0, inventorySize);
                for (int y = 0; y < 67; y++) {
                    if (buffer[2 + inventorySize * 2 + y] == 1) {
                        flags[y] = true;
                    } else {
                        flags[y] = false;
                    }
                }
                lives = buffer[2 + inventorySize * 2 + 67 + 1];
                collected = buffer[2 + inventorySize * 2 + 67 + 2];
                hintsUsed = buffer[2 + inventorySize * 2 + 67 + 3];
                speed = buffer[2 + inventorySize * 2 + 67 + 4];
                bombs = buffer[2 + inventorySize * 2 + 67 + 5];
                bonusPoints = buffer[2 + inventorySize * 2 + 67 + 6];
                cellHeight = buffer[2 + inventorySize * 2 + 67 + 7];
                separatorHeight = buffer[2 + inventorySize * 2 + 67 + 8];
                cellDepth = buffer[2 + inventorySize * 2 + 67 + 9];
                cellWidth = buffer[2 + inventorySize * 2 + 67 + 10];
                // Without inventory[2], the loaded count moves to storedCollected and collected
                // restarts at 0, as resetGame does for later episodes.
                if (inventory[2] <= 0) {
                    storedCollected = collected;
                    collected = 0;
                }
                // A resumed save rebuilds the level in state 2; a restarted one leaves the scene
                // that resetGame loaded.
                if (!blocked) {
                    if (episode != old) {
                        loadStrings(null); /* reload strings */
                    }
                    reset();
                    setState(level, (byte) 2);
                }
                // Turns and actions are not saved and always restart at 3 and 2.
                turnsLeft = 3;
                actionsLeft = 2;
            }
            rs.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static boolean hasSave() {
        boolean b = false;
        try {
            // Opening with create true means a check on a fresh install leaves an empty store;
            // true is returned only when a record exists, and false on any error.
            RecordStore rs = RecordStore.openRecordStore("shsav", true);
            if (rs.getNumRecords() > 0) {
                b = true;
            }
            rs.closeRecordStore();
        } catch (Exception rse) {
            rse.printStackTrace();
        }
        return b;
    }

    /**
     * Starts the given episode (0..2) from its beginning.
     */
    public final void resetGame(int choice) {
        // Restores the same cell sizes the fields start with, because a loaded save may have
        // changed them.
        separatorHeight = 2;
        cellHeight = 6;
        cellDepth = 6;
        cellWidth = 4;
        extraH = -1;
        // Any episode past 2 wraps to 0, so advancing after the last episode starts the game over.
        if (choice >= 3) {
            choice = 0;
        }
        episode = choice;
        level = -1;
        progress = 0;
        menuType = -1;
        menuParam = -1;
        menuOpen = false;
        pendingCommands = null;
        board = null;
        // Keeps the current inventory as previousInventory before it is overwritten; all three
        // copies use the length of startInventory0.
        System.arraycopy(inventory, 0, previousInventory, 0, startInventory0.length);
        if (choice == 0) {
            System.arraycopy(startInventory0, 0, inventory, 0, startInventory0.length);
        } else if (choice == 1) {
            System.arraycopy(startInventory1, 0, inventory, 0, startInventory0.length);
        } else if (choice == 2) {
            System.arraycopy(startInventory2, 0, inventory, 0, startInventory0.length);
        }
        itemUsed = false;
        turnsLeft = 3;
        actionsLeft = 2;
        mapData = null;
        savedData = null;
        // Starts at 1 because element 0 of itemQueue is the count.
        itemQueueIndex = 1;
        // Only the first episode clears every flag and starts collected at 10; later episodes keep
        // flags and move collected into storedCollected.
        if (choice == 0) {
            for (int i = 0; i < 67; i++) {
                flags[i] = false;
            }
            collected = 10;
        } else {
            storedCollected = collected;
            collected = 0;
        }
        lives = 5;
        // Flag 63 is cleared in every episode; episode 0 then sets it again through triggerEvent.
        flags[63] = false;
        loadStrings(new int[]{4, 37, 33, 34, 22, 44, 23, 24, 20});
        // Episode 0 runs the intro through message menu 15 instead of loading a scene; episodes 1
        // and 2 go straight to scenes 4 and 9.
        if (choice == 0) {
            triggerEvent(63);
            defeat = false;
            playing = false;
            menuOpen = false;
            introRunning = true;
            introStep = 0;
            showScreen(15, 5161);
            return;
        }
        if (choice == 1) {
            loadScene(4);
            return;
        }
        if (choice == 2) {
            loadScene(9);
        }
    }
}
