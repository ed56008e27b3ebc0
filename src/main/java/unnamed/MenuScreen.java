/*
 * Runs the game's front end on a full-screen canvas. It shows an intro logo, an options screen, a
 * splash, the main menu with its play, help and sound sub menus, a scrolling text box and message
 * screens, and hands the in-game state to GameCore for drawing. The static field state picks the
 * branch in both paint, which draws the current screen, and handleInput, which reads one key
 * through pollKey and moves between screens with setState. keyPressed and keyReleased only record
 * the latest key, translated to small negative codes, so menus react only when handleInput is
 * called. Screen state is shared statically with GameCore: setState clears its interrupt flag and
 * its saved action queue, and hideNotify pauses play and saves that queue.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sh.GameCore;

/**
 * All layout is computed from the static screenWidth and screenHeight, which start at 128, and
 * from lineHeight, so every screen below assumes this size unless those fields change.
 */
public final class MenuScreen extends FullCanvas {
    public GameCore engine;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public int centerX;
    public int centerY;
    /**
     * Extra pixels added to the font height for each text row; as a static byte with no
     * initializer it starts at 0, so lineHeight equals the default font height unless this is
     * changed before construction.
     */
    public static byte lineSpacing;
    /**
     * Raw device key codes, set in the constructor; keyPressed compares each incoming code against
     * these and replaces a match with a fixed code from -1 to -10 that handleInput switches on.
     */
    public int keyCodeSoftLeft; // key left
    public int keyCodeSoftRight; // key right
    public int keyCodeGameLeft;
    public int keyCodeGameRight;
    public int keyCodeGameFire;
    public int keyCodeGameUp;
    public int keyCodeGameDown;
    public int keyCodeGameA;
    public int keyCodeGameB;
    public int keyCodeGameC;

    /**
     * Frame counter and toggle for the text box scroll arrows; the toggle flips each time the
     * counter passes GameCore.blinkInterval, and setState(7) restarts both with the arrows
     * visible.
     */
    private static int blinkCounter;
    private static boolean blinkOn;
    /**
     * Row pitch in pixels, default font height plus lineSpacing, computed once in the constructor
     * and used by paint and by setState(7).
     */
    private static int lineHeight;
    /**
     * Lines drawn centred by message states 9 and 10; handleInput assigns them just before
     * entering those states.
     */
    public static String[] creditLines;
    /**
     * Current screen, read by paint and handleInput: 0 options, 1 intro, 2 splash, 3 main menu, 4
     * play sub menu, 5 help, 6 sound, 7 text box, 8 in game, 9 and 10 message screens. Starting at
     * 1 makes the first frame show the intro.
     */
    public static int state = 1;
    public static Image splashImage = null;
    /**
     * Highlighted row in the current menu; setState resets it to 0, and the up and down handlers
     * wrap it around at both ends.
     */
    public static int selectedIndex;
    /**
     * Text ids drawn as rows; each array's length sets how many rows its screen lays out and
     * centres.
     */
    public static final int[] subMenuIds = {0x1A01, 0x1A00};
    public static final int[] soundMenuIds = {0x1902};
    public static final int[] optionMenuIds = {0x1902};
    public static final int[] helpMenuIds = {0x1806, 0x1803};
    /**
     * Index of the first wrapped line shown in the text box; handleInput keeps it between 0 and
     * wrappedLines.length - visibleLineCount.
     */
    public static int scrollOffset;
    public static int visibleLineCount;
    /**
     * Text shown by the text box; it must be assigned before setState(7), which reads its length
     * to size the view.
     */
    public static String[] wrappedLines;
    /**
     * State the text box goes back to when it is dismissed with the right soft key.
     */
    public static int returnState;
    /**
     * Time the intro logo was first loaded; the intro ends 1668 ms after it.
     */
    public long stateStartTime;
    public Image logoImage;

    /**
     * Set by showNotify and hideNotify when the canvas is shown or hidden while GameCore.loading
     * is true.
     */
    public static boolean pendingRepaint = false;

    /**
     * keyPending is set on each press and cleared by pollKey; keyHeld is true between press and
     * release; keyHandled is set by handler branches so a held key is not returned again.
     */
    public boolean keyPending = false;
    public boolean keyHeld = false;
    public boolean keyHandled = false;

    /**
     * Translated code of the latest press. Integer.MIN_VALUE means no key and matches no case, so
     * handlers write it back to drop a key they have consumed.
     */
    private int lastKey = Integer.MIN_VALUE;

    /**
     * Fixes the device key codes compared in keyPressed. centerX and centerY halve the static 128
     * defaults to 64; the cast of null works because only static fields are read through it.
     */
    public MenuScreen(GameCore engine) {
        this.logoImage = null;
        this.centerX = ((MenuScreen) null).screenWidth >> 1;
        this.centerY = ((MenuScreen) null).screenHeight >> 1;
        this.engine = engine;
        keyCodeSoftLeft = -6;
        keyCodeSoftRight = -7;
        keyCodeGameFire = -5;

        keyCodeGameLeft = -10;
        keyCodeGameRight = -11;
        keyCodeGameFire = -5;
        keyCodeGameUp = -1;
        keyCodeGameDown = -2;
        keyCodeGameA = -3;
        keyCodeGameB = -4;
        keyCodeGameC = -8;
        refreshSize();
        // lineHeight is static, so each construction overwrites it for every screen; it is
        // computed after refreshSize, using the default font.
        lineHeight = Font.getDefaultFont().getHeight() + lineSpacing;
    }

    public final void refreshSize() {
        ((Canvas) this).getWidth();
        ((Canvas) this).getHeight();
    }

    /**
     * Switches screens and resets per-screen state: clears GameCore.interrupted, discards any
     * queue saved by hideNotify and zeroes selectedIndex. Entering 3 resets the text box mode to
     * 0, so a mode set before setState(3) is lost; entering 7 restarts scrolling and blinking and
     * sizes the view from wrappedLines, which must already hold the new text.
     */
    public static void setState(int newState) {
        GameCore.interrupted = false;

        if (GameCore.savedActionQueue != null) {
            GameCore.savedActionQueue.removeAllElements();
            GameCore.savedActionQueue = null;
        }

        state = newState;
        selectedIndex = 0;

        if (newState == 3) {
            GameCore.textBoxMode = 0;
        }

        if (newState == 7) {
            scrollOffset = 0;
            blinkCounter = 0;
            blinkOn = true;

            // Rows fit between the text top at 20 and the 15-pixel soft key bar: with height 128
            // and lineHeight 13, (128 - 35) / 13 = 7. The cap below makes a 4-line text show 4.
            visibleLineCount = (screenHeight - 20 - 15) / lineHeight;
            if (visibleLineCount > wrappedLines.length) {
                visibleLineCount = wrappedLines.length;
            }
        }
    }

    /**
     * Draws the screen chosen by state; nothing is drawn until engine.initialized. The intro and
     * splash branches also call setState when their time runs out, so those transitions happen
     * only as frames are painted. Any exception while drawing, such as a failed image load, is
     * caught at the end and ends the frame with whatever was already drawn.
     */
    public final void paint(Graphics g) {
        if (!engine.initialized)
            return;
        try {
            switch (state) {
            // options
            case 0:
                // Resources are loaded with a null list on the first options frame, before any
                // getText call below.
                if (engine.resources == null) {
                    engine.loadResources((int[]) null);
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Rows are centred on centerY: one option with lineHeight 13 starts at 64 - 13 / 2
                // = 58, using integer division.
                int optionY = centerY - lineHeight * optionMenuIds.length / 2;

                for (int i = 0; i < optionMenuIds.length; i++) {
                    if (i == selectedIndex) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }

                    // Row 0 shows the sound flag and any other row the secondary option, each
                    // followed by text 6401 when on and 6400 when off.
                    if (i == 0) {
                        g.drawString(new StringBuffer().append(engine.getText(optionMenuIds[i])).append(": ")
                                .append(GameCore.soundEnabled ? engine.getText(6401) : engine.getText(6400)).toString(),
                                centerX, optionY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(new StringBuffer().append(engine.getText(optionMenuIds[i])).append(": ")
                                .append(GameCore.secondaryOptionEnabled ? engine.getText(6401) : engine.getText(6400)).toString(),
                                centerX, optionY, Graphics.TOP | Graphics.HCENTER);
                    }

                    optionY += lineHeight;
                }

                g.setFont(GameCore.menuFont);
                g.setColor(0xffffff);
                // Soft key labels sit 15 pixels above the bottom, 5 pixels in from the left and
                // right edges.
                g.drawString(engine.getText(513), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(engine.getText(514), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                break;

            // intro
            case 1:
                int y = 0;

                // Loaded on the first intro frame with its start time recorded; nulling it on exit
                // means a later entry would reload it and restart the timer.
                if (logoImage == null) {
                    logoImage = Image.createImage("/konami_logo.png");
                    stateStartTime = System.currentTimeMillis();
                }

                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is drawn 4 pixels right of the screen centre.
                g.drawImage(logoImage, (screenWidth >> 1) + 4, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

                long elapsed = System.currentTimeMillis() - stateStartTime;
                // After 1668 ms the intro ends; lastKey is cleared so a key pressed during the
                // intro is not acted on by the options screen.
                if (elapsed >= 1668L) {
                    logoImage = null;
                    lastKey = Integer.MIN_VALUE;
                    setState(0);
                }

                break;

            // splash
            case 2:

                // On the first splash frame the image loads, the end is set 43 engine ticks ahead
                // and musicRequest is set to 0. The splash ends when tickCount reaches that tick,
                // so its length follows the engine's tick rate, not wall time.
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                    GameCore.splashEndTick = (int) engine.tickCount + 43;
                    GameCore.musicRequest = 0;
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(splashImage, centerX, 15, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xFFFFFF);
                g.drawString("\u00a9 2007 Konami ", centerX, screenHeight - 52, Graphics.TOP | Graphics.HCENTER);

                g.drawString("Digital", centerX, screenHeight - 36, Graphics.TOP | Graphics.HCENTER);

                g.drawString("Entertainment Co.Ltd", centerX, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);

                if (engine.tickCount >= GameCore.splashEndTick) {
                    // Resource list handed to loadResources before the main menu opens; the splash
                    // image is released and lastKey cleared in the same step.
                    int[] bytecode = {2, 24, 26, 25, 16, 1, 15};

                    engine.loadResources(bytecode);
                    lastKey = Integer.MIN_VALUE;
                    splashImage = null;
                    setState(3);
                }

                break;

            // main menu
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // While GameCore.loading is true the engine draws instead of the menu.
                if (GameCore.loading) {
                    engine.paintGame(g);
                } else {

                    // Rows use lineHeight + 2 spacing and are centred: 5 items with lineHeight 13
                    // start at 64 - 15 * 5 / 2 = 64 - 37 = 27.
                    y = centerY - (lineHeight + 2) * GameCore.menuItemCount / 2;
                    for (int i = 0; i < GameCore.menuItemCount; i++) {

                        if (i == selectedIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString(engine.getText(GameCore.menuTextIds[i]), centerX, y, Graphics.TOP | Graphics.HCENTER);
                        y += lineHeight + 2;
                    }

                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(522), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

                }

                break;

            // play sub menu
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (GameCore.loading) {
                    engine.paintGame(g);
                } else {
                    // Same centred layout as the options screen, with the two sub menu entries.
                    int temp = centerY - lineHeight * subMenuIds.length / 2;

                    for (int i = 0; i < subMenuIds.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }

                        g.drawString(engine.getText(subMenuIds[i]), centerX, temp, Graphics.TOP | Graphics.HCENTER);

                        temp += lineHeight;
                    }

                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(522), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(engine.getText(512), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                }

                break;

            // help sub menu
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Same centred layout for the two help entries.
                int temp = centerY - lineHeight * helpMenuIds.length / 2;

                for (int i = 0; i < helpMenuIds.length; i++) {
                    if (i == selectedIndex) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }

                    g.drawString(engine.getText(helpMenuIds[i]), centerX, temp, Graphics.TOP | Graphics.HCENTER);

                    temp += lineHeight;
                }

                g.setFont(GameCore.menuFont);
                g.setColor(0xffffff);
                g.drawString(engine.getText(522), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(engine.getText(512), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                break;

            // sound setting menu
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // temp is the variable declared in case 5; the switch body is one scope, so it is
                // assigned here before use.
                temp = centerY - lineHeight * soundMenuIds.length / 2;

                for (int i = 0; i < soundMenuIds.length; i++) {

                    if (i == selectedIndex) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }

                    // Each row reads as "text: ", and only row 0 gets the on or off text appended.
                    String label = new StringBuffer().append(engine.getText(soundMenuIds[i])).append(":").append(" ").toString();

                    if (i == 0) {
                        label = new StringBuffer().append(label).append(GameCore.soundEnabled ? engine.getText(6401) : engine.getText(6400)).toString();
                    }

                    g.drawString(label, centerX, temp, Graphics.TOP | Graphics.HCENTER);

                    temp += lineHeight;
                }

                g.setFont(GameCore.menuFont);
                g.setColor(0xffffff);
                g.drawString(engine.getText(513), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(engine.getText(512), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);

                break;

            // render text box
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xebe2b3);
                // The panel leaves a 2-pixel border and stops above the 15-pixel soft key bar; the
                // outline sits one pixel inside it.
                g.fillRect(2, 2, screenWidth - 4, screenHeight - 15 - 4);
                g.setColor(0);
                g.drawRect(3, 3, screenWidth - 7, screenHeight - 15 - 7);
                // The counter advances once per painted frame, so the arrows blink at a rate set
                // by frames and GameCore.blinkInterval.
                blinkCounter++;

                if (blinkCounter > GameCore.blinkInterval) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }

                if (blinkOn) {
                    // The up arrow shows only when scrolled down; the down arrow only while lines
                    // remain below. With 10 lines, 7 visible and offset 3, 3 + 7 < 10 is false, so
                    // it is hidden.
                    if (scrollOffset > 0 && GameCore.arrowUpImage != null) {
                        g.drawImage(GameCore.arrowUpImage, screenWidth - GameCore.arrowUpImage.getWidth() - 5, 5, 0);
                    }

                    if (scrollOffset + visibleLineCount < wrappedLines.length && GameCore.arrowDownImage != null) {
                        g.drawImage(GameCore.arrowDownImage, screenWidth - GameCore.arrowDownImage.getWidth() - 5, screenHeight - GameCore.arrowDownImage.getHeight() - 15 - 5, 0);
                    }
                }

                g.setColor(0);
                g.setFont(GameCore.menuFont);

                // Visible lines are drawn from y 20, one lineHeight apart, starting at
                // scrollOffset.
                for (int i = 0; i < visibleLineCount; i++) {
                    g.drawString(wrappedLines[scrollOffset + i], 5, 20 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
                }

                // Footer labels depend on textBoxMode: mode 3 shows 514 left and 521 right, mode 1
                // only 514 left, mode 2 516 right plus 515 left when accessMode is 2, mode 4 516
                // right, and any other mode 512 right.
                if (GameCore.textBoxMode == 3) {
                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(521), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(engine.getText(514), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else if (GameCore.textBoxMode == 1) {
                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(514), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else if (GameCore.textBoxMode == 2) {
                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    if (GameCore.accessMode == 2) {
                        g.drawString(engine.getText(515), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString(engine.getText(516), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                } else if (GameCore.textBoxMode == 4) {
                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(516), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.setFont(GameCore.menuFont);
                    g.setColor(0xffffff);
                    g.drawString(engine.getText(512), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                }

                break;

            // in game
            case 8:
                engine.paintGame(g);
                break;

            // message screen
            case 9:
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xffffff);

                // The block starts above the centre by half the line count plus one row: 4 lines
                // at lineHeight 13 start at 64 - (2 + 1) * 13 = 25.
                y = (screenHeight >> 1) - ((creditLines.length >> 1) + 1) * lineHeight;

                for (int i = 0; i < creditLines.length; i++) {
                    g.drawString(creditLines[i], screenWidth >> 1, y + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                }

                g.setFont(GameCore.menuFont);
                g.drawString(engine.getText(524), 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(engine.getText(518), screenWidth - 5, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads at most one key per call through pollKey and acts on it for the current state.
     * Branches that consume a key set lastKey to Integer.MIN_VALUE and keyHandled, so a held key
     * is not repeated. Branches that skip this, such as several soft key exits, leave lastKey set,
     * so pollKey keeps returning it while the key stays down.
     */
    public final void handleInput() {

        switch (state) {
        // options
        case 0:
            // These are the translated codes from keyPressed plus raw digit codes: -1 left soft,
            // -5 fire, -8 and -9 game A and B, and 52, which is '4', together with '5' and '6',
            // all toggle the highlighted option.
            switch (pollKey()) {
            case -9:
            case -8:
            case -5:
            case -1:
            case 52:
            case '5':
            case '6':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                if (selectedIndex == 0) {
                    GameCore.soundEnabled = !GameCore.soundEnabled;
                    // Turning sound on here sets musicRequest to 1.
                    if (GameCore.soundEnabled) {
                        GameCore.musicRequest = 1;
                    }
                } else if (selectedIndex == 1) {
                    GameCore.secondaryOptionEnabled = !GameCore.secondaryOptionEnabled;
                }

                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex++;
                if (selectedIndex >= optionMenuIds.length) {
                    selectedIndex = 0;
                }
                break;

            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = optionMenuIds.length - 1;
                }
                break;

            // RIGHT SOFT KEY
            case -2:
                // The right soft key leaves options for the splash screen.
                setState(2);
                break;
            }

            break;

        // main menu
        case 3:
            switch (pollKey()) {
            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = GameCore.menuItemCount - 1;
                }
                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex++;
                if (selectedIndex >= GameCore.menuItemCount) {
                    selectedIndex = 0;
                }

                break;

            // PAD SELECT/CENTER
            case -5:
            case -1:
            case '5':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // GameCore.menuSlots gives the row index of each main menu action; a selected row
                // that matches no slot does nothing.
                if (selectedIndex == GameCore.menuSlots[0]) {
                    if (GameCore.hasSavedGame())
                        setState(4);
                    else if (GameCore.accessMode == 2 || GameCore.accessMode == 1) {
                        wrappedLines = GameCore.wrapText(engine.getText(6159), screenWidth - 10);
                        GameCore.textBoxMode = 3;
                        setState(7);
                    } else {
                        engine.setLoading(true);
                        engine.loadStage(0);
                        engine.setLoading(false);
                        setState(8);
                    }

                } else if (selectedIndex == GameCore.menuSlots[6]) {
                    setState(6);
                } else if (selectedIndex == GameCore.menuSlots[1]) {
                    setState(5);
                } else if (selectedIndex == GameCore.menuSlots[2]) {
                    // Builds an info text: title 256, then version, vendor and name labelled by
                    // texts 257, 259 and 258, with parts separated by '^' markers, before the text
                    // box opens with returnState 3.
                    String label = new StringBuffer().append(engine.getText(256)).append("^")
                            .append("^").append(engine.getText(257)).append(":").append(" ").append(engine.appVersion).append("^")
                            .append(engine.getText(259)).append(":").append(" ").append(engine.appVendor).append("^")
                            .append(engine.getText(258)).append(":").append(" ").append(engine.appName).append("^")
                            .append("^")
                            .toString();

                    // Appends texts 3862 to 3880 inclusive, 19 entries, each followed by two
                    // markers.
                    for (int i = 3862; i <= 3880; i++) {
                        label = new StringBuffer().append(label).append(engine.getText(i)).append("^").append("^")
                                .toString();
                    }

                    wrappedLines = GameCore.wrapText(label, screenWidth - 10);
                    returnState = 3;
                    setState(7);

                } else if (selectedIndex == GameCore.menuSlots[3]) {
                    // Wraps to three quarters of the width: 128 * 3 >> 2 = 96, because
                    // multiplication binds tighter than the shift.
                    creditLines = GameCore.wrapText(engine.getText(6145),
                            screenWidth * 3 >> 2);
                    setState(9);
                } else if (selectedIndex == GameCore.menuSlots[4]) {
                    // The mode is set before setState(7), which leaves textBoxMode alone; only
                    // setState(3) zeroes it.
                    GameCore.textBoxMode = 2;
                    wrappedLines = GameCore.wrapText(engine.getText(6153), screenWidth - 10);
                    returnState = 3;
                    setState(7);
                } else if (selectedIndex == GameCore.menuSlots[5]) {
                    GameCore.textBoxMode = 4;
                    wrappedLines = GameCore.wrapText(engine.getText(6154), screenWidth - 10);
                    returnState = 3;
                    setState(7);
                }
                break;
            }

            break;

        // sub menu
        case 4:
            switch (pollKey()) {
            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // The bounds 0 and 1 are written out to match the two entries of subMenuIds.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 1;
                }
                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex++;
                if (selectedIndex >= 2) {
                    selectedIndex = 0;
                }
                break;

            // PAD SELECT/CENTER
            case -5:
            case -1:
            case '5':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // A new game clears the resume and end flags, then prepareGame runs with loading
                // raised, so paint draws the engine meanwhile.
                if (selectedIndex == 0) {

                    engine.freshStart = true;
                    engine.restored = false;
                    GameCore.gameOver = false;
                    GameCore.paused = false;
                    GameCore.stageCleared = false;

                    engine.setLoading(true);
                    engine.prepareGame(false, false);
                    engine.setLoading(false);
                    setState(8);
                } else if (selectedIndex == 1) {
                    // Same access check as the main menu. Otherwise message state 10 opens, whose
                    // select starts from stage 0 and whose right soft key returns here.
                    if (GameCore.accessMode == 2 || GameCore.accessMode == 1) {
                        wrappedLines = GameCore.wrapText(engine.getText(6159), screenWidth - 10);
                        GameCore.textBoxMode = 3;
                        setState(7);
                    } else {
                        creditLines = GameCore.wrapText(engine.getText(6146),
                                screenWidth * 3 >> 2);
                        setState(10);

                    }

                }

                break;

            // RIGHT SOFT KEY
            case -2:
                setState(3);
                break;
            }

            break;

        // help sub menu
        case 5:
            switch (pollKey()) {
            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 1;
                }
                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex++;
                if (selectedIndex >= 2) {
                    selectedIndex = 0;
                }
                break;

            // PAD SELECT/CENTER
            case -5:
            case -1:
            case '5':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // returnState 5 brings the text box back to help. setState zeroes selectedIndex,
                // so the second check cannot also fire after the first.
                if (selectedIndex == 0) {
                    wrappedLines = GameCore.wrapText(engine.getText(4097), screenWidth - 10);
                    returnState = 5;
                    setState(7);
                }

                if (selectedIndex == 1) {
                    wrappedLines = GameCore.wrapText(engine.getText(4096), screenWidth - 10);
                    returnState = 5;
                    setState(7);
                }

                break;

            // RIGHT SOFT KEY
            case -2:
                setState(3);
                break;
            }

            break;
        // sound setting
        case 6:
            switch (pollKey()) {
            case -9:
            case -8:
            case -5:
            case -1:
            case 52:
            case '5':
            case '6':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // Turning sound on sets musicRequest to 1; turning it off sets soundStopRequested.
                if (selectedIndex == 0) {
                    GameCore.soundEnabled = !GameCore.soundEnabled;
                    if (GameCore.soundEnabled) {
                        GameCore.musicRequest = 1;
                    } else {
                        GameCore.soundStopRequested = true;
                    }
                }

                break;
            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = soundMenuIds.length - 1;
                }
                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                selectedIndex++;
                if (selectedIndex >= soundMenuIds.length) {
                    selectedIndex = 0;
                }
                break;

            // RIGHT SOFT KEY
            case -2:
                setState(3);
                break;
            }

            break;

        // render text box
        case 7:
            switch (pollKey()) {
            // PAD UP
            case -6:
            case '2':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // Scrolling up stops at the first line.
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;

            // PAD DOWN
            case -7:
            case '8':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                scrollOffset++;
                // Scrolling down stops at the last full page: with 10 lines and 7 visible, moving
                // from offset 2 gives 3 + 7 = 10 >= 10, so the offset stays at 3. A text shorter
                // than the view holds the offset at 0.
                if (scrollOffset + visibleLineCount >= wrappedLines.length) {
                    scrollOffset = wrappedLines.length - visibleLineCount;
                }
                break;

            // RIGHT SOFT KEY
            case -2:
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // Mode 3 quits the engine. Mode 2 goes to the main menu with the mode cleared. Any
                // mode except 1 then drops the text and enters returnState, which is 3 again for
                // mode 2. In mode 1 this key does nothing.
                if (GameCore.textBoxMode == 3) {
                    engine.quit();
                } else if (GameCore.textBoxMode == 2) {
                    setState(3);
                    returnState = 3;
                    GameCore.textBoxMode = 0;
                }

                if (GameCore.textBoxMode != 1) {
                    wrappedLines = null;
                    setState(returnState);
                }
                break;

            // LEFT SOFT KEY
            case -1:
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // Mode 3 enters the game state before loading stage 0, so paint shows the engine
                // while loadStage runs.
                if (GameCore.textBoxMode == 3) {
                    returnState = 8;
                    setState(8);
                    engine.setLoading(true);
                    engine.loadStage(0);
                    engine.setLoading(false);
                }

                // Mode 1 replaces the text by accessMode, 6152 for 2 and 6153 for 1, or keeps the
                // old text otherwise. It then reopens the box with scrolling reset and advances to
                // mode 2.
                if (GameCore.textBoxMode == 1) {
                    switch (GameCore.accessMode) {
                    case 2:
                        wrappedLines = GameCore.wrapText(engine.getText(6152), screenWidth - 10);
                        break;
                    case 1:
                        wrappedLines = GameCore.wrapText(engine.getText(6153), screenWidth - 10);
                        break;
                    }
                    setState(7);
                    GameCore.textBoxMode++;
                }
                break;
            }

            break;

        // message screen
        case 9:
            switch (pollKey()) {
            // PAD SELECT/CENTER
            case -5:
            case -1:
            case '5':
                // Select quits the engine from this message screen; the right soft key returns to
                // the main menu.
                engine.quit();
                break;

            // RIGHT SOFT KEY
            case -2:
                setState(3);
                break;
            }

            break;

        // message screen (for play menu)
        case 10:
            switch (pollKey()) {
            // PAD SELECT/CENTER
            case -5:
            case -1:
            case '5':
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;

                // The state switches to 8 before loading begins and again after, so setState's
                // resets of the interrupt flag, saved queue and selection run once more after
                // loadStage. Progress and stageIndex are reset so play starts from stage 0.
                returnState = 8;
                setState(8);

                engine.setLoading(true);
                GameCore.resetProgress();

                GameCore.stageIndex = 0;

                engine.loadStage(0);
                engine.setLoading(false);
                setState(8);
                break;

            // RIGHT SOFT KEY
            case -2:
                lastKey = Integer.MIN_VALUE;
                keyHandled = true;
                setState(4);
                break;
            }

            break;
        }
    }

    /**
     * Syncs sound first. While loading it only marks pendingRepaint and leaves GameCore.hidden
     * unchanged.
     */
    public final void showNotify() {
        GameCore.syncSound();

        if (GameCore.loading) {
            pendingRepaint = true;
            return;
        }

        GameCore.hidden = false;
    }

    /**
     * On hide, sound is synced and, while loading, only pendingRepaint is marked. Otherwise an
     * in-game screen may be paused before GameCore.hidden is set.
     */
    public final void hideNotify() {
        GameCore.syncSound();

        if (GameCore.loading) {
            pendingRepaint = true;
            return;
        }

        // Pausing happens only in state 8 with no pending actions and an actionType other than 13,
        // 18, 20 and 21; in any other case the screen is only marked hidden.
        if (!GameCore.loading && state == 8 && engine.pendingActions.isEmpty()
                && engine.actionType != 18 && engine.actionType != 20 && engine.actionType != 21
                && engine.actionType != 13) {

            // keep the queued actions so they can be restored later
            if (engine.actionQueue != null && !engine.actionQueue.isEmpty()) {
                // The queued actions are copied into a new Vector, then the engine's queue is
                // emptied and nulled, and the current action type and parameter are kept in the
                // engine's saved fields.
                GameCore.savedActionQueue = new Vector();

                for (int i = 0; i < engine.actionQueue.size(); i++) {
                    GameCore.savedActionQueue.addElement(engine.actionQueue.elementAt(i));
                }

                engine.actionQueue.removeAllElements();
                engine.actionQueue = null;

                engine.savedActionType = engine.actionType;
                engine.savedActionParam = engine.actionParam;
            } else if (GameCore.savedActionQueue != null) {
                GameCore.savedActionQueue.removeAllElements();
                GameCore.savedActionQueue = null;
            }

            // The engine is put in mode 0 and flagged paused and interrupted; a later setState
            // clears interrupted and the saved queue again.
            engine.setMode(0);
            GameCore.paused = true;
            GameCore.interrupted = true;
        }

        // syncSound runs again after hidden is set, so it sees the new value.
        GameCore.hidden = true;
        GameCore.syncSound();
    }

    /**
     * Fills a round-cornered box starting 3 pixels left of and 2 above the text origin, 5 wider
     * and 2 taller than the text, with corner arcs of 5. A negative outlineColor skips the
     * outline.
     */
    private static void drawRoundedBox(Graphics graphics, int x,
                                       int y, int width, int height, int outlineColor, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);

        if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);
        }
    }

    /**
     * Draws text on a backing box. The anchor is converted to a top-left origin here, and the text
     * is then drawn with anchor 0, which means top-left. Example: 40-pixel-wide text with HCENTER
     * at x 64 starts at 44; with VCENTER and a row height of 13, y moves up by 6 - 1 = 5. RIGHT is
     * tested before HCENTER and BOTTOM before VCENTER, so the first wins when both are set.
     */
    public static void drawTextAligned(Graphics g, String text, int x, int y, int textColor, int outlineColor, int fillColor, int anchor) {
        Font f = g.getFont();
        int tw = f.stringWidth(text);
        int th = f.getHeight() + lineSpacing;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= tw;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= tw >> 1;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= th - 1;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= (th >> 1) - 1;
        }

        drawRoundedBox(g, x, y, tw, th, outlineColor, fillColor);
        g.setColor(textColor);
        g.drawString(text, x, y + 1, 0);
    }


    /**
     * Records a press: sets keyPending and keyHeld, clears keyHandled, and translates configured
     * codes to fixed values from -1 (left soft) to -10. Unmatched codes, such as digit keys, pass
     * through unchanged. Only the latest press is kept, so two presses between polls lose the
     * first.
     */
    public final void keyPressed(int keyCode) {
        int key;

        keyHeld = true;
        keyPending = true;
        keyHandled = false;

        key = keyCode;

        if (keyCode == keyCodeSoftLeft) { // if key is the left softkey
            key = -1;
        } else if (keyCode == keyCodeSoftRight) { // if key is the right softkey
            key = -2;
        } else if (keyCode == keyCodeGameLeft) {
            key = -3;
        } else if (keyCode == keyCodeGameRight) {
            key = -4;
        } else if (keyCode == keyCodeGameFire) {
            key = -5;
        } else if (keyCode == keyCodeGameUp) {
            key = -6;
        } else if (keyCode == keyCodeGameDown) {
            key = -7;
        } else if (keyCode == keyCodeGameA) {
            key = -8;
        } else if (keyCode == keyCodeGameB) {
            key = -9;
        } else if (keyCode == keyCodeGameC) {
            key = -10;
        }

        lastKey = key;
    }

    /**
     * Release only clears keyHeld; a press not yet read is still delivered once through
     * keyPending.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    /**
     * Returns lastKey when a press is unread, or while the key is held and no branch has marked it
     * handled; otherwise it returns Integer.MIN_VALUE. Reading clears keyPending, so a tapped key
     * is reported once, and a held unhandled key is reported on every call.
     */
    public final int pollKey() {
        if (!keyPending && (!keyHeld || keyHandled))
            return Integer.MIN_VALUE;
        else {
            keyPending = false;
            return lastKey;
        }
    }

}
