// The scene board: one instance per loaded scene holds the scene's areas, items, boxes,
// animations, slot sprites and characters, paints them, moves a focus between the selectable
// ones with the keys and reports the player's actions back to GameMidlet.
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameMidlet;

public final class Actor {

    /** Sprite pack, indexed by pack entry; entries the current scene did not ask for are null. */
    public static Image[] images;
    /** Item icons, indexed by the GameMidlet.itemTypes value of an item. */
    public static Image[] itemIcons;
    /** Pack images of the scene-2 slot pieces (states 15 + slot id). */
    public static int[] slotPieceImages = { 15, 16, 17, 18 };
    /** Pack slots that receive the scene-1 letter images; imageIndex is the same table. */
    public static int[] glyphSlots = { 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101 };
    public static int[] imageIndex = glyphSlots;
    /** Frames of the scene-17 sprite. */
    public static int[] idleFrames = { 39, 40 };
    /** Filled by GameMidlet.readData; this board does not use them. */
    public static int[] frameTable, offsetTable, valueTable;
    public static int[][] shapeTable;
    public static byte[][] byteTable;

    /** The player has been briefed about the scene's character: its fight may start. */
    public static boolean unlocked;
    /** The player has engaged the character (hit it or talked to it). */
    public static boolean flagged;
    /** Hits landed on characters since the board was built. */
    public static int hitsLanded;
    /** The held item is being applied to a real target (menu 2 then offers "use on"). */
    public static boolean extendedActions;

    /**
     * Per-object state. -1 draws nothing; 0..0xFFFF draws that pack image at the object's
     * top-left corner; 0x20000 | c fills the object's rectangle with the 4444 colour c. A
     * character uses 0 (inert), 7 (fighting) and 6 (hit, written by the MIDlet).
     */
    public int[] values;
    /** Reference point of each object: top-left corner, or bottom centre for a character. */
    public int[] objectX;
    public int[] objectY;
    /** Low 16 bits: object id (0xFFFF for objects without one); setCell keeps its value above. */
    public long[] cells;
    /** Handle of the focused object, -1 if nothing can take the focus. */
    public int focusIndex = -1;
    /** Handle of the held-item token, -1 when no item is held; its cells word holds the target. */
    public int heldToken = -1;
    /** Item number held, -1 when none. */
    public byte heldItem = -1;
    /** The verb picker or the inventory is open. */
    public boolean choosing;
    /** The scene's character can be hit now. */
    public boolean pending;
    /** Picture given to new slot sprites; the layout then sets their state. */
    public int slotImage = -1;

    /** HUD images drawn in every scene. */
    private static final int[] BASE_IDS = { 11, 13 };
    private static final String PACK_NAME = "sprites.bin";
    private static final String ICON_PACK_NAME = "icons.bin";
    private static final int PACK_SIZE = 114;
    private static final int ITEM_COUNT = 23;
    /** Height of the scene area; the MIDlet draws its footer below it. */
    private static final int VIEW_HEIGHT = 176;

    // Object types; NONE marks a removed object, whose handle is never reused.
    private static final byte NONE = 0;
    private static final byte AREA = 1;
    private static final byte ITEM = 2;
    private static final byte BOX = 3;
    private static final byte ANIMATION = 4;
    private static final byte SPRITE = 5;
    private static final byte CHARACTER = 6;
    private static final byte TOKEN = 7;

    /** Interaction kinds (addArea's third argument): 4 takes verbs, 5 is pressed, others activate. */
    private static final int KIND_VERBS = 4;
    private static final int KIND_PRESS = 5;

    // onObjectEvent types.
    private static final int EVENT_USE = 1;
    private static final int EVENT_LOOK = 3;
    private static final int EVENT_TALK = 4;
    private static final int EVENT_ACTIVATE = 5;
    private static final int EVENT_FIGHT = 6;
    private static final int EVENT_CAUGHT = 7;
    private static final int EVENT_BEATEN = 8;
    private static final int EVENT_WON = 9;
    private static final int EVENT_PRESS = 10;
    private static final int[] VERBS = { EVENT_LOOK, EVENT_USE, EVENT_TALK };

    // Character states and pictures (pack images 60..63 are loaded by every character scene).
    private static final int STATE_INERT = 0;
    private static final int STATE_HIT = 6;
    private static final int STATE_LIVE = 7;
    private static final int CHARACTER_IMAGE = 60;
    private static final int ATTACK_IMAGE = 62;
    private static final int HIT_IMAGE = 63;
    /** Ticks between two attacks of a fighting character (about 5 s at 70 ms a frame). */
    private static final int ATTACK_TICKS = 70;
    /** The attack picture is shown during the last ticks before an attack. */
    private static final int WINDUP_TICKS = 10;
    /** After a hit the character cannot be hit again for this many ticks. */
    private static final int HIT_TICKS = 6;

    private static final int KEY_NONE = Integer.MIN_VALUE;
    private static final int KEY_INVENTORY = 48; // '0'

    private static final byte CHOOSE_VERB = 1;
    private static final byte CHOOSE_ITEM = 2;

    private static final int PANEL_COLOR = 0xEBE2B3;
    private static final int MARK_COLOR = 0xCC0000;
    private static final int CELL = 20;

    /** The board of the current scene, for the static indexFor. */
    private static Actor current;

    private final GameMidlet midlet;
    private final MenuCanvas canvas;

    // Per-object data besides the public arrays; all are indexed by handle.
    private int count;
    private byte[] types;
    private byte[] kinds;
    private byte[] layers;
    private int[] widths;
    private int[] heights;
    private Object[] texts;
    /** Animation frame lists (int[]). */
    private Object[] frames;
    /** Animation: ticks per frame. */
    private int[] periods;
    /** Character: hits still needed to beat it. */
    private int[] hits;
    /** Character: ticks until its next attack, 0 while it is not fighting. */
    private int[] timers;

    private int maxLayer;
    private int ticks;
    private int hitTimer;
    private byte chooser;
    private int choice;
    /** Item numbers listed by the open inventory. */
    private int[] inventory;

    public Actor(GameMidlet midlet, MenuCanvas canvas, int[] loadElements) {
        this.midlet = midlet;
        this.canvas = canvas;
        try {
            int[] ids = GameMidlet.mergeSorted(new int[][] { BASE_IDS, loadElements });
            images = midlet.loadImages(images, ids, PACK_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (images == null) {
            images = new Image[PACK_SIZE];
        }
        if (itemIcons == null) {
            try {
                itemIcons = midlet.loadImages(null, null, ICON_PACK_NAME);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (itemIcons == null) {
                itemIcons = new Image[ITEM_COUNT];
            }
        }
        unlocked = false;
        flagged = false;
        hitsLanded = 0;
        extendedActions = false;

        int n = 32;
        values = new int[n];
        objectX = new int[n];
        objectY = new int[n];
        cells = new long[n];
        types = new byte[n];
        kinds = new byte[n];
        layers = new byte[n];
        widths = new int[n];
        heights = new int[n];
        texts = new Object[n];
        frames = new Object[n];
        periods = new int[n];
        hits = new int[n];
        timers = new int[n];
        current = this;
    }

    /** Adds an invisible rectangle on layer 0 with a name (or null), an id and a kind. */
    public int addArea(String text, int id, int kind, int x, int y, int w, int h) {
        return add(AREA, text, id, kind, x, y, w, h, -1, 0);
    }

    /** As addArea on the given layer; a higher layer is drawn later. */
    public int addAreaLayered(String text, int id, int kind, int x, int y, int w, int h, byte layer) {
        return add(AREA, text, id, kind, x, y, w, h, -1, layer);
    }

    /** Adds pack image {@code image} with its top-left corner at (x, y), selectable like an area. */
    public int addItemArea(int image, String text, int id, int kind, int x, int y, byte layer) {
        Image picture = image(image);
        int w = picture != null ? picture.getWidth() : 16;
        int h = picture != null ? picture.getHeight() : 16;
        return add(ITEM, text, id, kind, x, y, w, h, image, layer);
    }

    /** Adds a sprite cycling through pack images (-1 draws nothing), period ticks per frame. */
    public int addAnimation(int x, int y, int[] frameList, long period, byte layer) {
        Image picture = null;
        for (int i = 0; i < frameList.length && picture == null; i++) {
            picture = image(frameList[i]);
        }
        int h = add(ANIMATION, null, 0xFFFF, 0, x, y, picture != null ? picture.getWidth() : 0,
                picture != null ? picture.getHeight() : 0, frameList[0], layer);
        frames[h] = frameList;
        periods[h] = (int) Math.max(1L, period);
        return h;
    }

    /**
     * Adds an opaque box in the 4444 colour {@code color} (the alpha nibble is ignored). With
     * flags 6, x is the box's right edge; otherwise (x, y) is its top-left corner.
     */
    public int addBox(short color, int x, int y, int w, int h, byte layer, int flags) {
        if (flags == 6) {
            x -= w;
        }
        return add(BOX, null, 0xFFFF, 0, x, y, w, h, 0x20000 | (color & 0xFFFF), layer);
    }

    /**
     * Adds a slot-puzzle piece showing pack image {@code image} at (x, y); the layout then sets
     * its state. The byte argument and the initial state are not used by this board.
     */
    public int addSprite(int image, byte b, int x, int y, int state, byte layer) {
        Image picture = image(image);
        return add(SPRITE, null, 0xFFFF, 0, x, y, picture != null ? picture.getWidth() : 0,
                picture != null ? picture.getHeight() : 0, image, layer);
    }

    /**
     * Adds an encounter character standing at (x, y) (bottom centre) that must be hit
     * {@code hitCount} times. The character number and the flag are not used by this board.
     */
    public int addCharacter(int x, int y, int id, int character, int hitCount, boolean flag) {
        Image picture = image(CHARACTER_IMAGE);
        int h = add(CHARACTER, null, id, KIND_VERBS, x, y, picture != null ? picture.getWidth() : 32,
                picture != null ? picture.getHeight() : 48, STATE_INERT, 0);
        hits[h] = Math.max(1, hitCount);
        return h;
    }

    /** Removes an object; -1 and handles already removed are ignored. */
    public void removeObject(int handle) {
        if (handle < 0 || handle >= count || types[handle] == NONE) {
            return;
        }
        types[handle] = NONE;
        if (handle == heldToken) {
            heldToken = -1;
            heldItem = -1;
            extendedActions = false;
        }
        if (handle == focusIndex) {
            if (chooser == CHOOSE_VERB) {
                closeChooser();
            }
            focusIndex = nearest(centerX(handle), centerY(handle));
        }
    }

    /** Handle of the live object with this id on the current board, -1 if there is none. */
    public static int indexFor(int id) {
        Actor board = current;
        if (board != null) {
            for (int h = 0; h < board.count; h++) {
                if (board.types[h] != NONE && board.types[h] != TOKEN && board.id(h) == id) {
                    return h;
                }
            }
        }
        return -1;
    }

    /** Map coordinates are already in this build's screen space. */
    public static int scaleCoord(int v) {
        return v;
    }

    /** Stores an attribute word of an object above its id; the board does not interpret it. */
    public void setCell(int handle, int value) {
        cells[handle] = (cells[handle] & 0xFFFFL) | ((long) value << 16);
    }

    /** One frame of play: animations, the character fight, then the key. */
    public void update() {
        ticks++;
        for (int h = 0; h < count; h++) {
            if (types[h] == ANIMATION) {
                int[] list = (int[]) frames[h];
                values[h] = list[(ticks / periods[h]) % list.length];
            }
        }
        // While a MIDlet menu is open the keys are its own and the fight waits.
        if (midlet.dialogOpen) {
            return;
        }
        if (focusIndex == -1) {
            focusIndex = initialFocus();
        }
        if (!runEncounters()) {
            readKey();
        }
    }

    /** Paints the objects by layer, then the focus, its name, the held item and any chooser. */
    public void paint(Graphics g, int camX, int camY) {
        int color = g.getColor();
        Font font = g.getFont();
        for (int layer = 0; layer <= maxLayer; layer++) {
            for (int h = 0; h < count; h++) {
                if (layers[h] == layer && types[h] != NONE && types[h] != TOKEN) {
                    paintObject(g, h, left(h) - camX, top(h) - camY);
                }
            }
        }
        if (GameMidlet.font != null) {
            g.setFont(GameMidlet.font);
        }
        int f = focusIndex;
        if (f >= 0 && selectable(f)) {
            int x = left(f) - camX;
            int y = top(f) - camY;
            // No frame around an object that covers the whole scene ("continue" areas).
            if (widths[f] < 165 || heights[f] < 165) {
                g.setColor(((ticks >> 2) & 1) == 0 ? 0xFFFFFF : 0x000000);
                g.drawRect(x - 1, y - 1, widths[f] + 1, heights[f] + 1);
            }
            if (heldToken != -1) {
                Image icon = icon(heldItem);
                if (icon != null) {
                    g.drawImage(icon, x + (widths[f] >> 1), y + (heights[f] >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The name goes above the object, else below it, else at the top of the screen.
            if (texts[f] != null && chooser != CHOOSE_ITEM) {
                String text = (String) texts[f];
                int cx = x + (widths[f] >> 1);
                int above = g.getFont().getHeight() + 6;
                if (y - above >= 0) {
                    paintLabel(g, text, cx, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (y + heights[f] + above <= viewHeight()) {
                    paintLabel(g, text, cx, y + heights[f] + 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    paintLabel(g, text, cx, 3, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (choosing) {
            paintChooser(g);
        }
        g.setColor(color);
        g.setFont(font);
    }

    /** Starts interaction at the scene start: no choice, no held item, a valid focus. */
    public void refresh() {
        cancelAction();
        if (focusIndex < 0 || !selectable(focusIndex)) {
            focusIndex = initialFocus();
        }
    }

    /** Ends the fight and any interaction before the player leaves a character scene. */
    public void clear() {
        unlocked = false;
        flagged = false;
        hitsLanded = 0;
        pending = false;
        for (int h = 0; h < count; h++) {
            if (types[h] == CHARACTER) {
                timers[h] = 0;
                values[h] = STATE_INERT;
            }
        }
        cancelAction();
    }

    /** One unit of the item was applied (the HUD refill); once none is left it is no longer held. */
    public void dropIfUsedUp(byte item) {
        if (item == heldItem && midlet.counters[item] <= 0) {
            cancelAction();
        }
    }

    /** The held item was used up: the hold ends. */
    public void consume(byte item) {
        if (item == heldItem && heldToken != -1) {
            removeObject(heldToken);
        }
    }

    /** Closes any choice and drops the held item. */
    public void cancelAction() {
        closeChooser();
        if (heldToken != -1) {
            removeObject(heldToken);
        }
        heldItem = -1;
        extendedActions = false;
    }

    private int add(byte type, String text, int id, int kind, int x, int y, int w, int h, int state, int layer) {
        if (count == types.length) {
            grow(count * 2);
        }
        int n = count++;
        types[n] = type;
        texts[n] = text;
        cells[n] = id & 0xFFFF;
        kinds[n] = (byte) kind;
        objectX[n] = x;
        objectY[n] = y;
        widths[n] = w;
        heights[n] = h;
        values[n] = state;
        layers[n] = (byte) layer;
        if (layer > maxLayer) {
            maxLayer = layer;
        }
        return n;
    }

    private void grow(int n) {
        values = grow(values, n);
        objectX = grow(objectX, n);
        objectY = grow(objectY, n);
        widths = grow(widths, n);
        heights = grow(heights, n);
        periods = grow(periods, n);
        hits = grow(hits, n);
        timers = grow(timers, n);
        long[] longs = new long[n];
        System.arraycopy(cells, 0, longs, 0, count);
        cells = longs;
        types = grow(types, n);
        kinds = grow(kinds, n);
        layers = grow(layers, n);
        texts = grow(texts, n);
        frames = grow(frames, n);
    }

    private static int[] grow(int[] a, int n) {
        int[] b = new int[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static byte[] grow(byte[] a, int n) {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static Object[] grow(Object[] a, int n) {
        Object[] b = new Object[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private int id(int h) {
        return (int) (cells[h] & 0xFFFFL);
    }

    private boolean selectable(int h) {
        return types[h] == AREA || types[h] == ITEM || types[h] == CHARACTER;
    }

    /** An object that takes the verbs look, use and talk. */
    private boolean takesVerbs(int h) {
        return types[h] == CHARACTER || kinds[h] == KIND_VERBS;
    }

    private int left(int h) {
        return types[h] == CHARACTER ? objectX[h] - (widths[h] >> 1) : objectX[h];
    }

    private int top(int h) {
        return types[h] == CHARACTER ? objectY[h] - heights[h] : objectY[h];
    }

    private int centerX(int h) {
        return left(h) + (widths[h] >> 1);
    }

    private int centerY(int h) {
        return top(h) + (heights[h] >> 1);
    }

    private static Image image(int index) {
        return index >= 0 && index < images.length ? images[index] : null;
    }

    private static Image icon(int item) {
        if (item < 0) {
            return null;
        }
        int index = item;
        if (GameMidlet.itemTypes != null && item < GameMidlet.itemTypes.length) {
            index = GameMidlet.itemTypes[item] & 0xFF;
        }
        return index < itemIcons.length ? itemIcons[index] : null;
    }

    /** The selectable object nearest to (x, y), -1 if there is none. */
    private int nearest(int x, int y) {
        int best = -1;
        int bestDistance = 0;
        for (int h = 0; h < count; h++) {
            if (selectable(h)) {
                int dx = centerX(h) - x;
                int dy = centerY(h) - y;
                int distance = dx * dx + dy * dy;
                if (best == -1 || distance < bestDistance) {
                    best = h;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * On the map, the place nearest to the blinking "you are here" marker (the only animation
     * with an empty frame); elsewhere the first character, else the first named object, else
     * the first button, else the first exit.
     */
    private int initialFocus() {
        for (int h = 0; h < count; h++) {
            if (types[h] == ANIMATION) {
                int[] list = (int[]) frames[h];
                for (int i = 0; i < list.length; i++) {
                    if (list[i] == -1) {
                        return nearest(objectX[h], objectY[h]);
                    }
                }
            }
        }
        int best = -1;
        int bestRank = 0;
        for (int h = 0; h < count; h++) {
            if (selectable(h)) {
                int rank = types[h] == CHARACTER ? 4 : texts[h] != null ? 3 : kinds[h] != 0 ? 2 : 1;
                if (rank > bestRank) {
                    best = h;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    /**
     * Moves the focus to the nearest selectable object in direction (dx, dy), scored by the
     * distance along it plus twice the sideways distance; with nothing that way it wraps to the
     * far side.
     */
    private void moveFocus(int dx, int dy) {
        int from = focusIndex;
        if (from < 0) {
            focusIndex = initialFocus();
            return;
        }
        int x = centerX(from);
        int y = centerY(from);
        int ahead = -1;
        int aheadScore = 0;
        int behind = -1;
        int behindScore = 0;
        for (int h = 0; h < count; h++) {
            if (h == from || !selectable(h)) {
                continue;
            }
            int ax = centerX(h) - x;
            int ay = centerY(h) - y;
            int along = ax * dx + ay * dy;
            int score = along + 2 * Math.abs(ax * dy + ay * dx);
            if (along > 0) {
                if (ahead == -1 || score < aheadScore) {
                    ahead = h;
                    aheadScore = score;
                }
            } else if (behind == -1 || score < behindScore) {
                behind = h;
                behindScore = score;
            }
        }
        if (ahead != -1) {
            focusIndex = ahead;
        } else if (behind != -1) {
            focusIndex = behind;
        }
    }

    /**
     * Key map (codes after MenuCanvas.keyPressed): arrows or 2/4/6/8 move; fire, 5 or the left
     * soft key confirm; 0 opens the inventory; the right soft key (-2) backs out of a choice or
     * drops the held item. -2 while idle belongs to run(). A handled key is consumed before any
     * callback, so a menu it opens does not see it again.
     */
    private void readKey() {
        int key = canvas.pollKey();
        if (key == KEY_NONE) {
            return;
        }
        int dx = key == -8 || key == 52 ? -1 : key == -9 || key == 54 ? 1 : 0;
        int dy = key == -6 || key == 50 ? -1 : key == -7 || key == 56 ? 1 : 0;
        boolean confirm = key == -5 || key == -1 || key == 53;
        boolean back = key == -2 && (choosing || heldToken != -1);
        if (dx == 0 && dy == 0 && !confirm && !back && key != KEY_INVENTORY) {
            return;
        }
        canvas.keyConsumed = true;

        if (choosing) {
            int n = chooser == CHOOSE_VERB ? VERBS.length : inventory.length;
            if (dx != 0 || dy != 0) {
                choice = (choice + dx + dy + n) % n;
            } else if (confirm) {
                byte chosen = chooser;
                closeChooser();
                if (chosen == CHOOSE_ITEM) {
                    holdItem(inventory[choice]);
                } else if (focusIndex >= 0) {
                    midlet.onObjectEvent(VERBS[choice], id(focusIndex), -1);
                }
            } else if (back || chooser == CHOOSE_ITEM && key == KEY_INVENTORY) {
                closeChooser();
            }
        } else if (dx != 0 || dy != 0) {
            moveFocus(dx, dy);
        } else if (key == KEY_INVENTORY) {
            openInventory();
        } else if (back) {
            cancelAction();
        } else if (heldToken != -1) {
            useHeldItem();
        } else if (focusIndex >= 0) {
            activate(focusIndex);
        }
    }

    /** Kinds 0 and 3 send event 5, kind 5 event 10; named objects and characters offer verbs. */
    private void activate(int h) {
        if (takesVerbs(h)) {
            chooser = CHOOSE_VERB;
            choice = 0;
            choosing = true;
        } else {
            midlet.onObjectEvent(kinds[h] == KIND_PRESS ? EVENT_PRESS : EVENT_ACTIVATE, id(h), -1);
        }
    }

    /** Lists the items the player holds (counters > 0) that have at least one action. */
    private void openInventory() {
        byte[] counters = midlet.counters;
        int[] list = new int[counters.length];
        int n = 0;
        for (int i = 0; i < counters.length; i++) {
            if (counters[i] > 0 && (GameMidlet.actionMasks == null || i >= GameMidlet.actionMasks.length
                    || GameMidlet.actionMasks[i] != 0)) {
                list[n++] = i;
            }
        }
        if (n == 0) {
            return;
        }
        inventory = new int[n];
        System.arraycopy(list, 0, inventory, 0, n);
        choice = 0;
        for (int k = 0; k < n; k++) {
            if (inventory[k] == heldItem) {
                choice = k;
            }
        }
        chooser = CHOOSE_ITEM;
        choosing = true;
    }

    /** Takes the item in hand: a token object stands for it until the MIDlet ends the hold. */
    private void holdItem(int item) {
        if (heldToken != -1) {
            removeObject(heldToken);
        }
        heldToken = add(TOKEN, null, 0xFFFF, 0, 0, 0, 0, 0, -1, 0);
        heldItem = (byte) item;
    }

    /** Hands the held item and the focused target to the MIDlet's item action menu (menu 2). */
    private void useHeldItem() {
        int h = focusIndex;
        boolean target = h >= 0 && takesVerbs(h);
        cells[heldToken] = target ? id(h) : 0xFFFF;
        extendedActions = target;
        midlet.navigate(2);
    }

    private void closeChooser() {
        choosing = false;
        chooser = 0;
    }

    /**
     * Minimal fight rules. A character is inert until the player has been briefed (unlocked)
     * or has engaged it (flagged, also set by any hit); then event 6 starts the fight. The
     * MIDlet marks a hit by writing 6 into the character's state (verb "use" while
     * {@code pending}, or item 2); the last hit needed sends 9 and 8 (beaten) and removes the
     * character. While fighting it attacks every ATTACK_TICKS, flashing the screen and taking
     * one HUD bar (lives); losing the last bar sends 7 (caught). Returns true when a
     * callback may have changed the game.
     */
    private boolean runEncounters() {
        if (hitTimer > 0) {
            hitTimer--;
        }
        boolean any = false;
        for (int h = 0; h < count; h++) {
            if (types[h] != CHARACTER) {
                continue;
            }
            any = true;
            int id = id(h);
            if (values[h] == STATE_HIT) {
                flagged = true;
                hitsLanded++;
                hitTimer = HIT_TICKS;
                if (--hits[h] <= 0) {
                    removeObject(h);
                    endFight();
                    midlet.onObjectEvent(EVENT_WON, id, -1);
                    midlet.onObjectEvent(EVENT_BEATEN, id, -1);
                    return true;
                }
                values[h] = timers[h] > 0 ? STATE_LIVE : STATE_INERT;
            }
            if (timers[h] == 0) {
                if (unlocked || flagged) {
                    timers[h] = ATTACK_TICKS;
                    values[h] = STATE_LIVE;
                    midlet.onObjectEvent(EVENT_FIGHT, id, -1);
                }
            } else if (--timers[h] == 0) {
                timers[h] = ATTACK_TICKS;
                midlet.hitFrame = (int) midlet.frameCount;
                if (--midlet.lives <= 0) {
                    midlet.lives = 0;
                    timers[h] = 0;
                    values[h] = STATE_INERT;
                    endFight();
                    midlet.onObjectEvent(EVENT_CAUGHT, id, -1);
                    return true;
                }
            }
        }
        pending = any && hitTimer == 0;
        return false;
    }

    private void endFight() {
        unlocked = false;
        flagged = false;
        pending = false;
    }

    private void paintObject(Graphics g, int h, int x, int y) {
        int v = values[h];
        if (types[h] == CHARACTER) {
            int picture = CHARACTER_IMAGE + ((ticks >> 3) & 1);
            if (hitTimer > 0) {
                picture = HIT_IMAGE;
            } else if (timers[h] > 0 && timers[h] <= WINDUP_TICKS) {
                picture = ATTACK_IMAGE;
            }
            Image im = image(picture);
            if (im != null) {
                g.drawImage(im, x + (widths[h] >> 1), y + heights[h], Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (v >= 0 && (v & 0x20000) != 0) {
            int c = v & 0xFFFF;
            g.setColor(((c >> 8) & 15) * 0x110000 + ((c >> 4) & 15) * 0x1100 + (c & 15) * 0x11);
            g.fillRect(x, y, widths[h], heights[h]);
        } else if (v >= 0) {
            Image im = image(v);
            if (im != null) {
                g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static int viewHeight() {
        return Math.min(VIEW_HEIGHT, MenuCanvas.screenHeight);
    }

    /** A name box in the MIDlet's text style, kept inside the screen width. */
    private static void paintLabel(Graphics g, String text, int x, int y, int anchor) {
        int half = (g.getFont().stringWidth(text) >> 1) + 4;
        x = Math.max(half, Math.min(x, MenuCanvas.screenWidth - half));
        MenuCanvas.drawMultilineText(g, text, x, y, 0x000000, -1, PANEL_COLOR, anchor);
    }

    /** The verb picker or the inventory: a strip of cells at the bottom of the scene. */
    private void paintChooser(Graphics g) {
        int n = chooser == CHOOSE_VERB ? VERBS.length : inventory.length;
        int visible = Math.min(n, (MenuCanvas.screenWidth - 8) / CELL);
        int first = Math.max(0, Math.min(choice - visible / 2, n - visible));
        int x0 = (MenuCanvas.screenWidth - visible * CELL) >> 1;
        int y0 = viewHeight() - CELL - 4;
        g.setColor(PANEL_COLOR);
        g.fillRoundRect(x0 - 3, y0 - 3, visible * CELL + 6, CELL + 6, 5, 5);
        g.setColor(0x000000);
        g.drawRoundRect(x0 - 3, y0 - 3, visible * CELL + 6, CELL + 6, 5, 5);
        for (int k = 0; k < visible; k++) {
            int i = first + k;
            int x = x0 + k * CELL;
            if (chooser == CHOOSE_VERB) {
                paintVerb(g, VERBS[i], x + 2, y0 + 2);
            } else {
                Image icon = icon(inventory[i]);
                if (icon != null) {
                    g.drawImage(icon, x + CELL / 2, y0 + CELL / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            if (i == choice) {
                g.setColor(MARK_COLOR);
                g.drawRect(x, y0, CELL - 1, CELL - 1);
            }
        }
        if (chooser == CHOOSE_ITEM) {
            // Title of the item, as menu 3 shows it.
            paintLabel(g, midlet.getString(0x1700 | inventory[choice] << 1), MenuCanvas.screenWidth >> 1, y0 - 6,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** 16x16 verb icons: an eye (look), a pointer (use), a speech bubble (talk). */
    private static void paintVerb(Graphics g, int verb, int x, int y) {
        g.setColor(0x000000);
        if (verb == EVENT_LOOK) {
            g.drawArc(x + 1, y + 4, 14, 8, 0, 360);
            g.fillArc(x + 5, y + 5, 6, 6, 0, 360);
        } else if (verb == EVENT_USE) {
            g.fillTriangle(x + 4, y + 1, x + 4, y + 13, x + 12, y + 9);
            g.drawLine(x + 7, y + 10, x + 10, y + 15);
        } else {
            g.drawRoundRect(x + 1, y + 2, 14, 9, 4, 4);
            g.fillTriangle(x + 4, y + 11, x + 8, y + 11, x + 4, y + 15);
        }
    }
}
