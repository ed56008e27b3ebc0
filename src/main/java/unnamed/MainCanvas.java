/*
 * Runs a full-screen MIDP canvas as a numbered screen-state machine: a fading logo (state 1), a
 * splash page (2), three selectable menus (3, 4, 5), a scrolling text page (7), short message
 * pages (9, 10), and state 8, whose drawing is handed entirely to midlet.a(graphics). paint draws
 * whatever screenState names. tick reads at most one buffered key through pollKey and moves
 * between states with setScreenState, which resets the shared selection, scroll and flag fields on
 * every change. keyPressed and keyReleased fill that key buffer from key events. Most state is
 * static and shared with M, and scrollLines must be filled before switching to state 7, and
 * textLines before states 9 and 10.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import sh.M;

public final class MainCanvas extends Canvas {
    public M midlet;
    /**
     * Logical screen size used for every layout calculation; nothing in this class replaces these
     * defaults with the real canvas size, so all drawing assumes 128 by 116.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 116;
    public int centerX;
    public int centerY;
    /**
     * Extra pixels added to the font height for each text row; with 0 the row height equals the
     * default font height.
     */
    public static byte lineSpacing = 0;
    public Image logoImage;
    public int[] logoPixels;
    public int logoWidth;
    public int logoHeight;
    /**
     * Percentage of the logo fade reached, stepping 0, 25, 50, 75, 100; paint advances it one step
     * at a time.
     */
    public int fadeStep;
    /**
     * Set by showNotify and hideNotify when M.g_2 is true, in place of their normal work.
     */
    public static boolean resumePending = false;
    /**
     * Set on every key press and cleared by pollKey, so each press is reported once even if the
     * key is released before the next tick.
     */
    public boolean keyPending;
    /**
     * True between keyPressed and keyReleased; lets pollKey report the same key again on later
     * ticks while it stays down.
     */
    public boolean keyHeld;
    /**
     * Controls repeat while a key is held: handlers that act once (menu moves, selections) set it
     * to true, scroll handlers set it to false so holding a key keeps scrolling, and every new
     * press clears it.
     */
    public boolean actionFlag;
    /**
     * Last key after mapping by keyPressed; handlers reset it to Integer.MIN_VALUE after acting, a
     * value that matches no case in tick.
     */
    private int pendingKey;
    /**
     * Device key codes compared in keyPressed; the second assignments in the constructor are the
     * values in effect.
     */
    public int keySoftLeft;
    public int keySoftRight;
    public int keyGameA;
    public int keyGameB;
    public int keyFire;
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyClear;
    /**
     * Counts paints of state 7; when it passes M.c_2 it restarts and blinkOn flips.
     */
    private static int frameCounter;
    private static boolean blinkOn;
    /**
     * Row height in pixels computed once in the constructor; setScreenState and every text layout
     * read it, so a canvas must exist before state 7 is entered.
     */
    private static int lineHeight;
    /**
     * Rows drawn centred by states 9 and 10; tick sets them just before switching to those states.
     */
    public static String[] textLines;
    /**
     * Current screen number; it starts at 1, so the first paint shows the logo.
     */
    public static int screenState;
    public static Image splashImage;
    /**
     * Highlighted row of whichever menu is showing; shared by states 3, 4 and 5 and reset to 0 on
     * every state change.
     */
    public static int selectedIndex;
    /**
     * Text ids passed to midlet.a_3 for the two rows of state 4.
     */
    public static final int[] optionTextIds;
    /**
     * Text ids passed to midlet.a_3 for the two rows of state 5.
     */
    public static final int[] helpTextIds;
    /**
     * Index in scrollLines of the top visible row in state 7; the scroll handlers keep it between
     * 0 and scrollLines.length minus visibleLines.
     */
    public static int scrollOffset;
    /**
     * Rows that fit in the state 7 panel, computed by setScreenState and never more than
     * scrollLines.length.
     */
    public static int visibleLines;
    public static String[] scrollLines;
    /**
     * State that a back press from state 7 switches to unless M.a_7 is 1; the paths that enter
     * state 7 with M.a_7 set to 3 do not update it.
     */
    public static int returnState;
    /**
     * Timestamp in milliseconds of the last logo fade step, compared against
     * System.currentTimeMillis in paint.
     */
    public long stateTimer;
    
    static {
        MainCanvas.screenState = 1;
        MainCanvas.splashImage = null;
        optionTextIds = new int[] { 8961, 8960 };
        helpTextIds = new int[] { 8454, 8451 };
    }
    
    /**
     * Stores the midlet, fixes the key codes, derives the centre point from the logical screen
     * size, computes the shared row height and switches to full-screen mode, in which the canvas
     * itself draws the labels in its bottom-left and bottom-right corners.
     */
    public MainCanvas(final M midlet) {
        this.logoImage = null;
        this.logoPixels = null;
        this.keyPending = false;
        this.keyHeld = false;
        this.actionFlag = false;
        // Integer.MIN_VALUE matches no case in tick, so nothing is acted on before the first
        // press.
        this.pendingKey = Integer.MIN_VALUE;
        this.midlet = midlet;
        // Default key codes, then overridden by the device-specific set
        this.keySoftLeft = -7;
        this.keySoftRight = -6;
        this.keyFire = -5;
        this.keyGameA = -10;
        this.keyGameB = -11;
        this.keyFire = -5;
        this.keyUp = -1;
        this.keyDown = -2;
        this.keyLeft = -3;
        this.keyRight = -4;
        this.keyClear = -8;
        this.keySoftLeft = -21;
        this.keySoftRight = -22;
        this.keyGameA = -10;
        this.keyGameB = -11;
        this.keyFire = -20;
        this.keyUp = -1;
        this.keyDown = -6;
        this.keyLeft = -2;
        this.keyRight = -5;
        this.keyClear = -8;
        this.keyFire = -20;
        // Half of the logical size, e.g. 64 and 58 for the default 128 by 116; used as the centre
        // for menus and the splash image.
        this.centerX = MainCanvas.screenWidth >> 1;
        this.centerY = MainCanvas.screenHeight >> 1;
        this.updateSize();
        this.setFullScreenMode(true);
        // Example: a default font 14 pixels high with lineSpacing 0 gives lineHeight 14, which the
        // menu, text page and message layouts all scale from.
        MainCanvas.lineHeight = Font.getDefaultFont().getHeight() + MainCanvas.lineSpacing;
    }
    
    public final void updateSize() {
        this.getWidth();
        this.getHeight();
    }
    
    /**
     * Switches screens and resets the shared per-screen state: the M.f_3 flag, the M.c_8 vector
     * (emptied before being dropped), the menu selection, M.a_7 when entering the main menu, and
     * the scroll, blink and visible-row values when entering the text page. Because every switch
     * clears M.c_8 and M.f_3, whatever hideNotify stored there lasts only until the next state
     * change.
     */
    public static void setScreenState(final int screenState) {
        M.f_3 = false;
        if (M.c_8 != null) {
            M.c_8.removeAllElements();
            M.c_8 = null;
        }
        MainCanvas.screenState = screenState;
        MainCanvas.selectedIndex = 0;
        // Entering the main menu clears M.a_7, which the text page uses to pick both its corner
        // labels and its soft-key actions.
        if (MainCanvas.screenState == 3) {
            M.a_7 = 0;
        }
        if (MainCanvas.screenState == 7) {
            MainCanvas.scrollOffset = 0;
            MainCanvas.frameCounter = 0;
            MainCanvas.blinkOn = true;
            // The text page loses 20 pixels of margin and 15 for the bottom labels; e.g. (116 -
            // 35) / 14 = 5 rows.
            MainCanvas.visibleLines = (MainCanvas.screenHeight - 20 - 15) / MainCanvas.lineHeight;
            // Caps short texts so the draw loop never indexes past the end; scrollLines must
            // already be set, or this line throws.
            if (MainCanvas.visibleLines > MainCanvas.scrollLines.length) {
                MainCanvas.visibleLines = MainCanvas.scrollLines.length;
            }
        }
    }
    
    // Replaces the alpha channel of every logo pixel
    private void setLogoAlpha(final int alpha) {
        if (this.logoPixels != null) {
            for (int i = 0; i < this.logoPixels.length; ++i) {
                // Clearing the old alpha first matters because the OR below can only add bits:
                // going from 191 (0xBF) straight to 63 without it would leave 0xBF.
                this.logoPixels[i] &= 0xFFFFFF;
                final int[] logoPixels = this.logoPixels;
                final int index = i;
                logoPixels[index] |= alpha << 24;
            }
        }
    }
    
    /**
     * Draws the current screen; nothing is drawn while midlet.c is false. Any exception is printed
     * and swallowed, so an image load that fails before its field is assigned leaves the state
     * unchanged and is tried again on the next paint.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (!this.midlet.c) {
            return;
        }
        try {
            switch (MainCanvas.screenState) {
                case 1: {
                    // Runs once per visit: the logo is decoded into an int array so its alpha can
                    // be rewritten, and the Image is dropped right after the copy; the array
                    // starts fully transparent.
                    if (this.logoPixels == null) {
                        this.logoImage = Image.createImage("/konami_logo.png");
                        this.logoWidth = this.logoImage.getWidth();
                        this.logoHeight = this.logoImage.getHeight();
                        this.logoPixels = new int[this.logoWidth * this.logoHeight];
                        this.logoImage.getRGB(this.logoPixels, 0, this.logoWidth, 0, 0, this.logoWidth, this.logoHeight);
                        this.setLogoAlpha(0);
                        this.logoImage = null;
                        this.fadeStep = 0;
                        this.stateTimer = System.currentTimeMillis();
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // Centred with a 4-pixel shift to the right; '-' binds tighter than '>>', so
                    // e.g. a 100-pixel-wide logo lands at (128 - 100) / 2 + 4 = 18, and
                    // processAlpha true blends the rewritten alpha onto the white fill.
                    graphics.drawRGB(this.logoPixels, 0, this.logoWidth, (MainCanvas.screenWidth - this.logoWidth >> 1) + 4, MainCanvas.screenHeight - this.logoHeight >> 1, this.logoWidth, this.logoHeight, true);
                    // Fade the logo in, then hold it before moving on to the splash screen
                    switch (this.fadeStep) {
                        case 0: {
                            // Each step waits 167 ms and raises alpha by about a quarter (0, 63,
                            // 127, 191, 255), so the fade lasts about 0.67 s before the 2 s hold
                            // in step 100.
                            if (System.currentTimeMillis() - this.stateTimer >= 167L) {
                                this.setLogoAlpha(63);
                                this.fadeStep = 25;
                                this.stateTimer = System.currentTimeMillis();
                                break;
                            }
                            break;
                        }
                        case 25: {
                            if (System.currentTimeMillis() - this.stateTimer >= 167L) {
                                this.setLogoAlpha(127);
                                this.fadeStep = 50;
                                this.stateTimer = System.currentTimeMillis();
                                break;
                            }
                            break;
                        }
                        case 50: {
                            if (System.currentTimeMillis() - this.stateTimer >= 167L) {
                                this.setLogoAlpha(191);
                                this.fadeStep = 75;
                                this.stateTimer = System.currentTimeMillis();
                                break;
                            }
                            break;
                        }
                        case 75: {
                            if (System.currentTimeMillis() - this.stateTimer >= 167L) {
                                this.setLogoAlpha(255);
                                this.fadeStep = 100;
                                this.stateTimer = System.currentTimeMillis();
                                break;
                            }
                            break;
                        }
                        case 100: {
                            if (System.currentTimeMillis() - this.stateTimer >= 2000L) {
                                // Dropping the pixels means a later return to state 1 decodes the
                                // logo again and restarts the fade; clearing pendingKey keeps a
                                // press made during the logo from acting on the next screen.
                                this.logoPixels = null;
                                this.pendingKey = Integer.MIN_VALUE;
                                setScreenState(2);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // The first paint of the splash loads the image and sets the exit point M.ah
                    // to 43 above the current midlet.a_10.
                    if (MainCanvas.splashImage == null) {
                        MainCanvas.splashImage = Image.createImage("/splash.png");
                        M.ah = (int)this.midlet.a_10 + 43;
                        M.aj = 0;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.drawImage(MainCanvas.splashImage, this.centerX, 15, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("\u00a9 2007 Example ", this.centerX, MainCanvas.screenHeight - 52, 17);
                    graphics.drawString("Games", this.centerX, MainCanvas.screenHeight - 36, 17);
                    graphics.drawString("Studio Inc.", this.centerX, MainCanvas.screenHeight - 20, 17);
                    // The splash stays until midlet.a_10 has grown by 43 from that starting value;
                    // on exit midlet.b(null) runs only while midlet.b_10 is still null.
                    if (this.midlet.a_10 >= M.ah) {
                        if (this.midlet.b_10 == null) {
                            this.midlet.b((int[])null);
                        }
                        this.pendingKey = Integer.MIN_VALUE;
                        MainCanvas.splashImage = null;
                        setScreenState(3);
                        break;
                    }
                    break;
                }
                case 3: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // While M.g_2 is set, menu drawing is replaced by midlet.a(graphics); state 4
                    // does the same.
                    if (M.g_2) {
                        this.midlet.a(graphics);
                        break;
                    }
                    // Rows start at centerY - (lineHeight + 2) * rowCount / 2 + 10 and advance by
                    // lineHeight - 5; e.g. with centerY 58, lineHeight 14 and five rows, y starts
                    // at 58 - 16 * 5 / 2 + 10 = 28 and steps by 9.
                    int y = this.centerY - (MainCanvas.lineHeight + 2) * M.f_2 / 2 + 10;
                    for (int i = 0; i < M.f_2; ++i) {
                        if (i == MainCanvas.selectedIndex) {
                            graphics.setColor(16711680);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        // M.a_8[i] supplies the text id for row i; the selected row is drawn in
                        // red, the others in white.
                        graphics.drawString(this.midlet.a_3(M.a_8[i]), this.centerX, y, 17);
                        y += MainCanvas.lineHeight - 5;
                    }
                    graphics.setFont(M.a_4);
                    graphics.setColor(16777215);
                    // Bottom-left label with anchor 20, LEFT | TOP; the right-hand labels
                    // elsewhere use 24, RIGHT | TOP.
                    graphics.drawString(this.midlet.a_3(1034), 5, MainCanvas.screenHeight - 15, 20);
                    break;
                }
                case 4: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (M.g_2) {
                        this.midlet.a(graphics);
                        break;
                    }
                    // Two rows centred on centerY: with lineHeight 14 the first row starts at 58 -
                    // 14 = 44 and the second at 58.
                    int y = this.centerY - MainCanvas.lineHeight * 2 / 2;
                    for (int j = 0; j < 2; ++j) {
                        if (j == MainCanvas.selectedIndex) {
                            graphics.setColor(16711680);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawString(this.midlet.a_3(MainCanvas.optionTextIds[j]), this.centerX, y, 17);
                        y += MainCanvas.lineHeight;
                    }
                    graphics.setFont(M.a_4);
                    graphics.setColor(16777215);
                    graphics.drawString(this.midlet.a_3(1034), 5, MainCanvas.screenHeight - 15, 20);
                    graphics.drawString(this.midlet.a_3(1024), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                    break;
                }
                // Same two-row layout as state 4, but drawn from helpTextIds and without the M.g_2
                // hand-off.
                case 5: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    int y = this.centerY - MainCanvas.lineHeight * 2 / 2;
                    for (int k = 0; k < 2; ++k) {
                        if (k == MainCanvas.selectedIndex) {
                            graphics.setColor(16711680);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawString(this.midlet.a_3(MainCanvas.helpTextIds[k]), this.centerX, y, 17);
                        y += MainCanvas.lineHeight;
                    }
                    graphics.setFont(M.a_4);
                    graphics.setColor(16777215);
                    graphics.drawString(this.midlet.a_3(1034), 5, MainCanvas.screenHeight - 15, 20);
                    graphics.drawString(this.midlet.a_3(1024), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                    break;
                }
                case 7: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.setColor(15458995);
                    // The filled panel leaves a 2-pixel margin and the bottom 15 pixels for
                    // labels; the frame is drawn one pixel inside it.
                    graphics.fillRect(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 15 - 4);
                    graphics.setColor(0);
                    graphics.drawRect(3, 3, MainCanvas.screenWidth - 7, MainCanvas.screenHeight - 15 - 7);
                    // Blink the scroll arrows
                    ++MainCanvas.frameCounter;
                    // The arrows toggle every M.c_2 + 1 paints, since the counter must exceed
                    // M.c_2 before it resets.
                    if (MainCanvas.frameCounter > M.c_2) {
                        MainCanvas.frameCounter = 0;
                        MainCanvas.blinkOn = !MainCanvas.blinkOn;
                    }
                    if (MainCanvas.blinkOn) {
                        // The up arrow M.c_5 shows only when rows are hidden above, the down arrow
                        // M.d_5 only when rows remain below; either is skipped if its image is
                        // null.
                        if (MainCanvas.scrollOffset > 0 && M.c_5 != null) {
                            graphics.drawImage(M.c_5, MainCanvas.screenWidth - M.c_5.getWidth() - 5, 5, 0);
                        }
                        if (MainCanvas.scrollOffset + MainCanvas.visibleLines < MainCanvas.scrollLines.length && M.d_5 != null) {
                            graphics.drawImage(M.d_5, MainCanvas.screenWidth - M.d_5.getWidth() - 5, MainCanvas.screenHeight - M.d_5.getHeight() - 15 - 5, 0);
                        }
                    }
                    graphics.setColor(0);
                    graphics.setFont(M.a_4);
                    // Rows start 10 pixels down and are lineHeight apart; scrollOffset +
                    // visibleLines never exceeds scrollLines.length, so indexing stays in range.
                    for (int l = 0; l < MainCanvas.visibleLines; ++l) {
                        graphics.drawString(MainCanvas.scrollLines[MainCanvas.scrollOffset + l], 5, 10 + MainCanvas.lineHeight * l, 20);
                    }
                    // The label set depends on M.a_7, the same value tick checks: 3 shows both
                    // corner labels, 1 only the left, 2 the right plus a left one when M.e_2 is 2,
                    // 4 only the right, and any other value a single right label.
                    if (M.a_7 == 3) {
                        graphics.setFont(M.a_4);
                        graphics.setColor(16777215);
                        graphics.drawString(this.midlet.a_3(1033), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                        graphics.drawString(this.midlet.a_3(1026), 5, MainCanvas.screenHeight - 15, 20);
                        break;
                    }
                    if (M.a_7 == 1) {
                        graphics.setFont(M.a_4);
                        graphics.setColor(16777215);
                        graphics.drawString(this.midlet.a_3(1026), 5, MainCanvas.screenHeight - 15, 20);
                        break;
                    }
                    if (M.a_7 == 2) {
                        graphics.setFont(M.a_4);
                        graphics.setColor(16777215);
                        if (M.e_2 == 2) {
                            graphics.drawString(this.midlet.a_3(1027), 5, MainCanvas.screenHeight - 15, 20);
                        }
                        graphics.drawString(this.midlet.a_3(1028), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                        break;
                    }
                    if (M.a_7 == 4) {
                        graphics.setFont(M.a_4);
                        graphics.setColor(16777215);
                        graphics.drawString(this.midlet.a_3(1028), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                        break;
                    }
                    graphics.setFont(M.a_4);
                    graphics.setColor(16777215);
                    graphics.drawString(this.midlet.a_3(1024), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                    break;
                }
                case 8: {
                    // State 8 paints nothing of its own; midlet.a draws the whole frame.
                    this.midlet.a(graphics);
                    break;
                }
                case 9:
                case 10: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.setColor(16777215);
                    // Centres the block by starting (n / 2 + 1) rows above mid-screen; e.g. three
                    // rows with lineHeight 14 start at 58 - 2 * 14 = 30.
                    int top = (MainCanvas.screenHeight >> 1) - ((MainCanvas.textLines.length >> 1) + 1) * MainCanvas.lineHeight;
                    for (int i = 0; i < MainCanvas.textLines.length; ++i) {
                        graphics.drawString(MainCanvas.textLines[i], MainCanvas.screenWidth >> 1, top + MainCanvas.lineHeight * i, 17);
                    }
                    graphics.setFont(M.a_4);
                    graphics.drawString(this.midlet.a_3(1036), 5, MainCanvas.screenHeight - 15, 20);
                    graphics.drawString(this.midlet.a_3(1030), MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 15, 24);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Advances the state machine by one step: reads at most one key through pollKey, acts on it
     * for states 3, 4, 5, 7, 9 and 10, then sleeps 15 ms whatever the state. In the key cases, -7
     * and 56 (the '8' key) move down or to the next row, -6 and 50 ('2') move up, -5, -1 and 53
     * ('5') select, and -2 goes back; the negative values are the codes produced by keyPressed.
     */
    public final void tick() {
        switch (MainCanvas.screenState) {
            case 3: {
                switch (this.pollKey()) {
                    case -7:
                    case 56: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        ++MainCanvas.selectedIndex;
                        // Wraps round: moving past the last of M.f_2 rows returns to row 0, and
                        // moving up from row 0 goes to the last.
                        if (MainCanvas.selectedIndex >= M.f_2) {
                            MainCanvas.selectedIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case 50: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        --MainCanvas.selectedIndex;
                        if (MainCanvas.selectedIndex < 0) {
                            MainCanvas.selectedIndex = M.f_2 - 1;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -1:
                    case 53: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // Menu positions are compared with entries of M.a_9 rather than fixed
                        // numbers, so each action follows its configured slot; a position matching
                        // no entry does nothing.
                        if (MainCanvas.selectedIndex == M.a_9[0]) {
                            // When M.b_3() is true the two-choice menu (state 4) comes first;
                            // otherwise a text page is shown when M.e_2 is 1 or 2, or state 8
                            // starts directly after midlet.a(true), h(0) and a(false).
                            if (M.b_3()) {
                                setScreenState(4);
                                break;
                            }
                            if (M.e_2 == 2 || M.e_2 == 1) {
                                // The page rows are filled before the switch because
                                // setScreenState(7) sizes visibleLines from scrollLines.
                                MainCanvas.scrollLines = M.a(this.midlet.a_3(8462), MainCanvas.screenWidth - 10);
                                M.a_7 = 3;
                                setScreenState(7);
                                break;
                            }
                            this.midlet.a(true);
                            this.midlet.h(0);
                            this.midlet.a(false);
                            setScreenState(8);
                            break;
                        }
                        else if (MainCanvas.selectedIndex == M.a_9[6]) {
                            setScreenState(6);
                            break;
                        }
                        else if (MainCanvas.selectedIndex == M.a_9[1]) {
                            setScreenState(5);
                            break;
                        }
                        else if (MainCanvas.selectedIndex == M.a_9[2]) {
                            // Builds one string joined with '^': a header, three labelled values
                            // from the midlet, then text ids 5142 through 5160 (19 entries), each
                            // followed by '^^'; M.a receives it with width screenWidth - 10, and
                            // its result becomes the page rows.
                            String string = this.midlet.a_3(256) + "^^" + this.midlet.a_3(257) + ": " + this.midlet.b_4 + "^" + this.midlet.a_3(259) + ": " + this.midlet.c_3 + "^" + this.midlet.a_3(258) + ": " + this.midlet.d_2 + "^^";
                            for (int textId = 5142; textId <= 5160; ++textId) {
                                string = string + this.midlet.a_3(textId) + "^^";
                            }
                            MainCanvas.scrollLines = M.a(string, MainCanvas.screenWidth - 10);
                            MainCanvas.returnState = 3;
                            setScreenState(7);
                            break;
                        }
                        else if (MainCanvas.selectedIndex == M.a_9[3]) {
                            // Message rows use three quarters of the width, e.g. 128 * 3 >> 2 =
                            // 96.
                            MainCanvas.textLines = M.a(this.midlet.a_3(8449), MainCanvas.screenWidth * 3 >> 2);
                            setScreenState(9);
                            break;
                        }
                        else if (MainCanvas.selectedIndex == M.a_9[4]) {
                            // With M.e_2 equal to 2 and a target in M.f, platformRequest hands it
                            // to the platform, any failure is ignored and midlet.b() runs either
                            // way; otherwise a text page with M.a_7 set to 2 is shown.
                            if (M.e_2 == 2 && M.f != null) {
                                try {
                                    ((MIDlet)this.midlet).platformRequest(M.f);
                                }
                                catch (Exception ex) {}
                                this.midlet.b();
                                break;
                            }
                            M.a_7 = 2;
                            MainCanvas.scrollLines = M.a(this.midlet.a_3(8457), MainCanvas.screenWidth - 10);
                            MainCanvas.returnState = 3;
                            setScreenState(7);
                            break;
                        }
                        else {
                            if (MainCanvas.selectedIndex == M.a_9[5]) {
                                // Same pattern as the previous entry, but gated by M.d_3 and M.e,
                                // and falling back to a page with M.a_7 set to 4.
                                if (M.d_3 == 2 && M.e != null) {
                                    try {
                                        ((MIDlet)this.midlet).platformRequest(M.e);
                                    }
                                    catch (Exception ex) {}
                                    this.midlet.b();
                                    break;
                                }
                                M.a_7 = 4;
                                MainCanvas.scrollLines = M.a(this.midlet.a_3(8458), MainCanvas.screenWidth - 10);
                                MainCanvas.returnState = 3;
                                setScreenState(7);
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                switch (this.pollKey()) {
                    case -7:
                    case 56: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        ++MainCanvas.selectedIndex;
                        if (MainCanvas.selectedIndex >= 2) {
                            MainCanvas.selectedIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case 50: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        --MainCanvas.selectedIndex;
                        if (MainCanvas.selectedIndex < 0) {
                            MainCanvas.selectedIndex = 1;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -1:
                    case 53: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // Row 0 resets a group of midlet and M flags before entering state 8,
                        // calling midlet.a(false, false) between midlet.a(true) and
                        // midlet.a(false) the way the main menu calls midlet.h(0).
                        if (MainCanvas.selectedIndex == 0) {
                            this.midlet.b_2 = true;
                            this.midlet.i_2 = false;
                            M.p_2 = false;
                            M.o_2 = false;
                            M.m_3 = false;
                            this.midlet.a(true);
                            this.midlet.a(false, false);
                            this.midlet.a(false);
                            setScreenState(8);
                            break;
                        }
                        if (MainCanvas.selectedIndex == 1) {
                            if (M.e_2 == 2 || M.e_2 == 1) {
                                MainCanvas.scrollLines = M.a(this.midlet.a_3(8462), MainCanvas.screenWidth - 10);
                                M.a_7 = 3;
                                setScreenState(7);
                                break;
                            }
                            // When M.e_2 is neither 1 nor 2, textLines for message screen 10 are
                            // filled first, so its paint finds them ready.
                            MainCanvas.textLines = M.a(this.midlet.a_3(8450), MainCanvas.screenWidth * 3 >> 2);
                            setScreenState(10);
                            break;
                        }
                        break;
                    }
                    // The right soft key returns to the main menu, whose selection setScreenState
                    // resets to row 0.
                    case -2: {
                        setScreenState(3);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.pollKey()) {
                    case -7:
                    case 56: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        ++MainCanvas.selectedIndex;
                        if (MainCanvas.selectedIndex >= 2) {
                            MainCanvas.selectedIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case 50: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        --MainCanvas.selectedIndex;
                        if (MainCanvas.selectedIndex < 0) {
                            MainCanvas.selectedIndex = 1;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -1:
                    case 53: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // setScreenState(7) resets selectedIndex to 0 here, so the row 1 test
                        // below cannot also fire and only one page is opened.
                        if (MainCanvas.selectedIndex == 0) {
                            MainCanvas.scrollLines = M.a(this.midlet.a_3(5633), MainCanvas.screenWidth - 10);
                            MainCanvas.returnState = 5;
                            setScreenState(7);
                        }
                        if (MainCanvas.selectedIndex == 1) {
                            MainCanvas.scrollLines = M.a(this.midlet.a_3(5632), MainCanvas.screenWidth - 10);
                            MainCanvas.returnState = 5;
                            setScreenState(7);
                            break;
                        }
                        break;
                    }
                    case -2: {
                        setScreenState(3);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (this.pollKey()) {
                    case -7:
                    case 56: {
                        // Scroll keys clear actionFlag so pollKey keeps returning them while held,
                        // giving one row per tick.
                        this.actionFlag = false;
                        ++MainCanvas.scrollOffset;
                        // Clamps at the last full page; e.g. 12 rows with 5 visible stop at offset
                        // 7.
                        if (MainCanvas.scrollOffset + MainCanvas.visibleLines >= MainCanvas.scrollLines.length) {
                            MainCanvas.scrollOffset = MainCanvas.scrollLines.length - MainCanvas.visibleLines;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case 50: {
                        this.actionFlag = false;
                        --MainCanvas.scrollOffset;
                        if (MainCanvas.scrollOffset < 0) {
                            MainCanvas.scrollOffset = 0;
                            break;
                        }
                        break;
                    }
                    case -2: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // Back: an M.a_7 of 3 calls midlet.b(), and 2 returns to the main menu
                        // with M.a_7 cleared. Then, unless M.a_7 is 1, the rows are released and
                        // returnState is entered, so with M.a_7 at 1 back does nothing.
                        if (M.a_7 == 3) {
                            this.midlet.b();
                        }
                        else if (M.a_7 == 2) {
                            setScreenState(3);
                            MainCanvas.returnState = 3;
                            M.a_7 = 0;
                        }
                        if (M.a_7 != 1) {
                            MainCanvas.scrollLines = null;
                            setScreenState(MainCanvas.returnState);
                            break;
                        }
                        break;
                    }
                    case -1: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // Left soft key: 3 starts state 8 as the main menu does; 2, when M.e_2 is
                        // 2 and M.f is present, requests M.f from the platform and calls
                        // midlet.b(); 1 opens a second page chosen by M.e_2 and moves M.a_7 to 2.
                        if (M.a_7 == 3) {
                            setScreenState(MainCanvas.returnState = 8);
                            this.midlet.a(true);
                            this.midlet.h(0);
                            this.midlet.a(false);
                        }
                        if (M.a_7 == 2 && M.e_2 == 2 && M.f != null) {
                            try {
                                ((MIDlet)this.midlet).platformRequest(M.f);
                            }
                            catch (Exception ex) {}
                            this.midlet.b();
                        }
                        if (M.a_7 == 1) {
                            // If M.e_2 is neither 1 nor 2, the current rows are kept and
                            // setScreenState(7) only rewinds them to the top.
                            switch (M.e_2) {
                                case 1: {
                                    MainCanvas.scrollLines = M.a(this.midlet.a_3(8457), MainCanvas.screenWidth - 10);
                                    break;
                                }
                                case 2: {
                                    MainCanvas.scrollLines = M.a(this.midlet.a_3(8456), MainCanvas.screenWidth - 10);
                                    break;
                                }
                            }
                            setScreenState(7);
                            // Incremented after setScreenState(7), which does not touch M.a_7 for
                            // that state, so the next paint shows the labels for 2.
                            ++M.a_7;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (this.pollKey()) {
                    case -5:
                    case -1:
                    case 53: {
                        // Select on message screen 9 calls midlet.b(); back returns to the main
                        // menu.
                        this.midlet.b();
                        break;
                    }
                    case -2: {
                        setScreenState(3);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (this.pollKey()) {
                    case -5:
                    case -1:
                    case 53: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // returnState is assigned 8 inside the call argument before the setup
                        // calls run.
                        setScreenState(MainCanvas.returnState = 8);
                        this.midlet.a(true);
                        M.a_4();
                        M.n = 0;
                        this.midlet.h(0);
                        this.midlet.a(false);
                        // The second switch to state 8 repeats the resets of M.f_3, M.c_8 and
                        // selectedIndex after the setup calls have run.
                        setScreenState(8);
                        break;
                    }
                    case -2: {
                        this.pendingKey = Integer.MIN_VALUE;
                        this.actionFlag = true;
                        // Back from message screen 10 goes to the two-choice menu, the only state
                        // that opens it.
                        setScreenState(4);
                        break;
                    }
                }
                break;
            }
        }
        // A fixed 15 ms pause on every call, including states with no input handling; an interrupt
        // is ignored.
        try {
            Thread.sleep(15L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * With M.g_2 set, only resumePending is raised and M.d keeps its value; otherwise becoming
     * visible clears M.d.
     */
    @Override
    public final void showNotify() {
        if (M.g_2) {
            MainCanvas.resumePending = true;
            return;
        }
        M.d = false;
    }
    
    /**
     * On hiding, unless M.g_2 is set, M.d becomes true. In state 8, with midlet.d_6 empty and
     * midlet.D not 13, 18, 20 or 21, the contents of midlet.b_11 are copied into a fresh M.c_8,
     * b_11 is emptied and dropped, and D and E are saved into F and G; when b_11 is null or empty,
     * M.c_8 is cleared instead. midlet.f(0) then runs and M.o_2 and M.f_3 are set.
     */
    @Override
    public final void hideNotify() {
        if (M.g_2) {
            MainCanvas.resumePending = true;
            return;
        }
        if (!M.g_2 && MainCanvas.screenState == 8 && this.midlet.d_6.isEmpty() && this.midlet.D != 18 && this.midlet.D != 20 && this.midlet.D != 21 && this.midlet.D != 13) {
            if (this.midlet.b_11 != null && !this.midlet.b_11.isEmpty()) {
                M.c_8 = new Vector<>();
                for (int i = 0; i < this.midlet.b_11.size(); ++i) {
                    // Copies element by element into a new Vector, so emptying b_11 afterwards
                    // leaves the saved list intact.
                    M.c_8.addElement(this.midlet.b_11.elementAt(i));
                }
                this.midlet.b_11.removeAllElements();
                this.midlet.b_11 = null;
                this.midlet.F = this.midlet.D;
                this.midlet.G = this.midlet.E;
            }
            else if (M.c_8 != null) {
                M.c_8.removeAllElements();
                M.c_8 = null;
            }
            this.midlet.f(0);
            M.o_2 = true;
            M.f_3 = true;
        }
        M.d = true;
    }
    
    /**
     * Fills a rounded rectangle starting 3 pixels left of and 2 above the given corner, 5 wider
     * and 2 taller, with 5-pixel corner arcs; a negative borderColor skips the outline.
     */
    private static void drawRoundBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int borderColor, final int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);
        if (borderColor >= 0) {
            graphics.setColor(borderColor);
            graphics.drawRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);
        }
    }
    
    // Draws '^'-separated lines of text inside a rounded box
    public static void drawTextBox(final Graphics graphics, String text, int x, int y, final int textColor, final int borderColor, final int fillColor, final int anchor) {
        // Splits on '^' (code 94) while tracking the widest line, sizes the box from the line
        // count, shifts by the anchor, then draws each line. Example: 'AB^CDE' with a 14-pixel
        // font and lineSpacing 0 gives two lines, boxHeight (14 + 0 + 2) * 2 = 32, a box body of
        // 32 - 4 * 2 + 1 = 25 before drawRoundBox pads it, and rows 11 pixels apart.
        final Font font = graphics.getFont();
        int maxWidth = 0;
        final Vector<String> vector = new Vector<String>();
        int separatorIndex;
        while ((separatorIndex = text.indexOf(94)) != -1) {
            final String line = text.substring(0, separatorIndex);
            vector.addElement(line);
            final int stringWidth;
            if ((stringWidth = font.stringWidth(line)) > maxWidth) {
                maxWidth = stringWidth;
            }
            text = text.substring(separatorIndex + 1, text.length());
        }
        // The text after the last '^', or all of it when there is none, is the final line; an
        // empty string still yields one line.
        vector.addElement(text);
        final int lastWidth;
        if ((lastWidth = font.stringWidth(text)) > maxWidth) {
            maxWidth = lastWidth;
        }
        final int size = vector.size();
        int boxHeight;
        if (size > 1) {
            boxHeight = (font.getHeight() + MainCanvas.lineSpacing + 2) * size;
        }
        else {
            boxHeight = font.getHeight() + MainCanvas.lineSpacing;
        }
        // Uses the Graphics anchor bits: RIGHT (8) shifts left by the full width, HCENTER (1) by
        // half; BOTTOM (32) and VCENTER (2) move up by the box height or about half of it.
        if ((anchor & 0x8) == 0x8) {
            x -= maxWidth;
        }
        else if ((anchor & 0x1) == 0x1) {
            x -= maxWidth >> 1;
        }
        if ((anchor & 0x20) == 0x20) {
            y -= boxHeight - 1;
        }
        else if ((anchor & 0x2) == 0x2) {
            y -= (boxHeight >> 1) - 1;
        }
        drawRoundBox(graphics, x, y, maxWidth + 1, boxHeight - 4 * size + 1, borderColor, fillColor);
        graphics.setColor(textColor);
        for (int i = 0; i < size; ++i) {
            // Each line is drawn with anchor 0, which Graphics treats as TOP | LEFT at the
            // adjusted point.
            graphics.drawString((String)vector.elementAt(i), x, y, 0);
            y += font.getHeight() + MainCanvas.lineSpacing - 3;
        }
    }
    
    // Maps device key codes to the internal key codes
    public final void keyPressed(final int keyCode) {
        // Marks a fresh press and clears actionFlag, so the new key is reported even if the
        // previous action blocked repeats.
        this.keyHeld = true;
        this.keyPending = true;
        this.actionFlag = false;
        // Known device codes become fixed codes from -1 to -10 (left soft -1, right soft -2, fire
        // -5, up -6, down -7, and so on); any other code, such as the digit keys 50, 53 and 56,
        // passes through unchanged. The checks run in order, so a code equal to two fields takes
        // the first match.
        int pendingKey = keyCode;
        if (keyCode == this.keySoftLeft) {
            pendingKey = -1;
        }
        else if (keyCode == this.keySoftRight) {
            pendingKey = -2;
        }
        else if (keyCode == this.keyGameA) {
            pendingKey = -3;
        }
        else if (keyCode == this.keyGameB) {
            pendingKey = -4;
        }
        else if (keyCode == this.keyFire) {
            pendingKey = -5;
        }
        else if (keyCode == this.keyUp) {
            pendingKey = -6;
        }
        else if (keyCode == this.keyDown) {
            pendingKey = -7;
        }
        else if (keyCode == this.keyLeft) {
            pendingKey = -8;
        }
        else if (keyCode == this.keyRight) {
            pendingKey = -9;
        }
        else if (keyCode == this.keyClear) {
            pendingKey = -10;
        }
        this.pendingKey = pendingKey;
    }
    
    /**
     * Only ends the hold; the buffered key and keyPending stay as they are, so a quick tap is
     * still reported once.
     */
    public final void keyReleased(final int keyCode) {
        this.keyHeld = false;
    }
    
    /**
     * Returns the buffered key, or Integer.MIN_VALUE when nothing is due. A key is due once after
     * each press, through keyPending, and then on every call while it stays held, unless a handler
     * has set actionFlag. For example, holding down on the text page scrolls one row per tick,
     * while holding it on a menu moves the highlight only once.
     */
    public final int pollKey() {
        if (!this.keyPending && (!this.keyHeld || this.actionFlag)) {
            return Integer.MIN_VALUE;
        }
        this.keyPending = false;
        return this.pendingKey;
    }
}
