/*
 * Runs the game's front-end screens on a full-screen canvas and hands the in-game view to the
 * midlet's paintGame. Those screens are a fading logo, a sound prompt, a timed splash, the main
 * menu with its play, help and settings sub-menus, a scrollable message box and yes/no
 * confirmations. The static screenState decides both what paint draws and how handleAction reacts;
 * within this file it changes only through setState, which also resets the selection, drops any
 * parked message queue and sizes the message view. Input goes from keyPressed, which remaps raw
 * key codes and stores one pending key, to pollKey, which handleAction reads; handlers mark the
 * key consumed so a held key acts only once. The logo and splash screens advance only from inside
 * paint, so they rely on repaints continuing. showNotify and hideNotify work with static
 * GameMidlet flags to pause play and park queued messages while the canvas is hidden.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.GameMidlet;

/**
 * Menu state is kept in static fields so the static setState can switch screens from anywhere;
 * paint and handleAction both dispatch on screenState.
 */
public final class MenuCanvas extends FullCanvas {

    public GameMidlet midlet;

    /**
     * Layout basis for every screen; updateSize does not change it, so all positions assume a 128
     * by 128 area whose centre is 64, 64.
     */
    public static int screenWidth = 128;

    public static int screenHeight = 128;
    public int centerX;
    public int centerY;
    /**
     * Extra pixels added to the default font height to give lineHeight, and added between lines in
     * drawMultilineText.
     */
    public static byte lineSpacing = 0;
    /**
     * Raw key codes that keyPressed compares against; a matching code is replaced by a fixed
     * internal code before handleAction sees it.
     */
    public int keyOk;
    public int keyBack;
    public int keyLeftSoft;
    public int keyRightSoft;
    public int keySelect;
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyClear;


    /**
     * Paint counter and visibility flag for the message screen's scroll arrows; setState resets
     * both, so each new message starts with the arrows visible.
     */
    private static int animTick;
    private static boolean blinkOn;
    /**
     * Default font height plus lineSpacing, set by the constructor and used by setState and paint;
     * with lineHeight still 0, the division in setState for the message screen would throw, so no
     * message may open before a MenuCanvas exists.
     */
    private static int lineHeight;
    /**
     * Wrapped text for the two confirmation screens; it must be set before either screen is
     * entered, because paint reads its length.
     */
    public static String[] descriptionLines;

    /**
     * Screen ids read by paint and handleAction; id 0, the sound prompt shown after the logo, has
     * no named constant.
     */
    public static final int SCREEN_SPLASH = 2;
    public static final int SCREEN_MENU_MAIN = 3;
    public static final int SCREEN_PLAY_MENU = 4;
    public static final int SCREEN_HELP_MENU = 5;
    public static final int SCREEN_SETTINGS = 6;
    public static final int SCREEN_CONFIRM_EXIT = 9;
    public static final int SCREEN_CONFIRM_NEW_GAME = 10;
    public static final int SCREEN_PLAYING = 8;
    public static final int SCREEN_MESSAGE = 7;
    public static final int SCREEN_VENDOR_LOGO = 1;
    /**
     * Starts on the logo screen, where paint loads and fades the logo.
     */
    public static int screenState = SCREEN_VENDOR_LOGO;

    public static Image splashImage = null;
    /**
     * Highlighted row of the current list; setState resets it to 0, and each list wraps it around
     * at both ends.
     */
    public static int selectedIndex;

    /**
     * String ids passed to midlet.getString for each row; the lengths of the sound prompt and
     * settings arrays set how many rows those screens draw and wrap over.
     */
    public static final int[] playMenuTextIds = new int[]{8961, 8960};
    public static final int[] settingsTextIds = {8707};
    public static final int[] soundPromptTextIds = {8707};
    public static final int[] helpMenuTextIds = {8454, 8451};

    /**
     * First text line shown on the message screen; the scroll keys keep it between 0 and
     * textLines.length - visibleLines.
     */
    public static int scrollIndex;
    /**
     * Rows that fit on the message screen, computed by setState; textLines must be set before that
     * call.
     */
    public static int visibleLines;
    public static String[] textLines;
    /**
     * The screen a message screen returns to on the back key, unless fadeMode overrides it.
     */
    public static int returnState;

    /**
     * Time of the last logo fade step; each step waits at least 167 ms from it.
     */
    public long fadeStepTime;
    public Image logoImage = null;

    /**
     * Logo as ARGB pixels; non-null means the logo is loaded, and the end of the fade sets it back
     * to null to release it.
     */
    public int[] logoPixels = null;
    public int logoWidth;
    public int logoHeight;

    /**
     * Stage label (0, 25, 50, 75, 100) that selects which alpha step comes next.
     */
    public int logoAnimStep;

    /**
     * When true, paint draws the two HUD strips around the content; set at the end of the logo
     * fade and by showNotify outside the logo screen.
     */
    public boolean showHud = false;

    private Image hudImageUp = null;
    private Image hudImageDown = null;

    /**
     * Set by showNotify or hideNotify when they arrive while the game is loading.
     */
    public static boolean deferredRedraw = false;

    /**
     * Handshake with pollKey: keyPending marks an unread press, keyHeld follows press and release,
     * and keyConsumed stops a held key from being returned again once a handler has acted on it.
     */
    public boolean keyPending = false;
    public boolean keyHeld = false;
    public boolean keyConsumed = false;

    /**
     * Last mapped key; Integer.MIN_VALUE means none, and handlers reset it to that after acting.
     */
    private int pendingKey = Integer.MIN_VALUE;

    /**
     * Must run before any setState call, because it sets the shared lineHeight; the centre comes
     * from the preset 128 size, giving 64, 64.
     */
    public MenuCanvas(GameMidlet midlet) {
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.midlet = midlet;
        this.keyOk = -6;
        this.keyBack = -7;
        this.keyLeftSoft = -10;
        this.keyRightSoft = -11;
        this.keySelect = -5;
        this.keyUp = -1;
        this.keyDown = -2;
        this.keyLeft = -3;
        this.keyRight = -4;
        this.keyClear = -8;
        updateSize();
        lineHeight = Font.getDefaultFont().getHeight() + lineSpacing;
    }

    /**
     * Queries the canvas size but discards both results, so screenWidth and screenHeight keep
     * their preset values.
     */
    public final void updateSize() {
        getWidth();
        getHeight();
    }

    /**
     * Callers must set textLines before entering SCREEN_MESSAGE and descriptionLines before a
     * confirmation screen. Every call clears restoreParkedQueue and the parked queue, so messages
     * parked by hideNotify survive only until the next change of screen.
     */
    public static void setState(int state) {
        // The main menu's sub-menus and About read layouts 35 and 1, which only the menu list
        // holds: load it before the menu shows, unless it is there (first launch, or back from
        // play other than through Quit).
        GameMidlet game = GameMidlet.instance;
        if (state == SCREEN_MENU_MAIN && (game.layouts == null || game.layouts[1] == null || game.layouts[35] == null)) {
            game.loadStrings(new int[]{4, 33, 35, 34, 22, 1, 20});
        }
        GameMidlet.restoreParkedQueue = false;

        if (GameMidlet.parkedQueue != null) {
            GameMidlet.parkedQueue.removeAllElements();
            GameMidlet.parkedQueue = null;
        }

        screenState = state;
        // Each new screen starts on its first row.
        selectedIndex = 0;
        if (state == SCREEN_MENU_MAIN) {
            // Entering the main menu clears the message mode, so a fadeMode set before this call
            // is lost.
            GameMidlet.fadeMode = 0;
        }

        if (state == SCREEN_MESSAGE) {
            scrollIndex = 0;
            animTick = 0;
            blinkOn = true;
            // Rows that fit below a 10-pixel top margin: with screenHeight 128 and lineHeight 13,
            // (128 - 20) / 13 = 8. A 5-line text lowers it to 5, so the draw loop and the scroll
            // clamp stay within the array.
            visibleLines = ((screenHeight - 20) / lineHeight);
            if (visibleLines > textLines.length) {
                visibleLines = textLines.length;
            }
        }
    }

    /**
     * Replaces the alpha byte of every logo pixel and keeps the RGB bits: 0xFF336699 with alpha 63
     * becomes 0x3F336699. Any per-pixel transparency in the source image is overwritten too. Does
     * nothing once the pixels have been released.
     */
    private void setLogoAlpha(int alpha) {
        if (logoPixels == null) {
            return;
        }
        for (int i = 0; i < logoPixels.length; i++) {
            logoPixels[i] &= 16777215;
            logoPixels[i] |= (alpha << 24);
        }
    }

    /**
     * Draws the current screen. The logo and splash timers advance only here, so their timing
     * depends on paint being called again and again; nothing is drawn while midlet.paintEnabled is
     * false.
     */
    public final void paint(Graphics g) {
        if (!midlet.paintEnabled) {
            return;
        }
        // The HUD images are loaded on first use and kept; the lower strip sits at y 144, which is
        // the 16-pixel top strip plus the 128-pixel screen.
        if (this.showHud) {
            try {
                if (this.hudImageUp == null) {
                    this.hudImageUp = Image.createImage("/bigScreenHUD_hor.png");
                }
                if (this.hudImageDown == null) {
                    this.hudImageDown = Image.createImage("/bigScreenHUD_horDown.png");
                }
            } catch (Exception e) {
                System.out.println("" + e);
            }

            g.drawImage(this.hudImageDown, 0, 0, 0);
            g.drawImage(this.hudImageUp, 0, 144, 0);
        }
        // Moves all screen drawing 16 pixels down so it fills the area between the two HUD strips.
        g.translate(0, 16);
        try {
            switch (screenState) {

                // Sound prompt shown after the logo: each row shows its label with the current
                // value appended, chosen from two strings by the flag for that row, and the rows
                // are centred around centerY.
                case 0:
                    if (midlet.strings == null) {
                        midlet.loadStrings(null);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // With one row and lineHeight 13, the row starts at 64 - 13 / 2 = 58 (integer
                    // division).
                    int startY = centerY - (lineHeight * soundPromptTextIds.length) / 2;
                    for (int i = 0; i < soundPromptTextIds.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        if (i == 0) {
                            g.drawString(midlet.getString(soundPromptTextIds[i]) + ": " + (GameMidlet.soundEnabled ? midlet.getString(8706) : midlet.getString(8705)), centerX, startY, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(midlet.getString(soundPromptTextIds[i]) + ": " + (GameMidlet.vibrationEnabled ? midlet.getString(8706) : midlet.getString(8705)), centerX, startY, Graphics.HCENTER | Graphics.TOP);
                        }
                        startY += lineHeight;
                    }

                    g.setFont(GameMidlet.font);
                    g.setColor(0xFFFFFF);
                    g.drawString(midlet.getString(1025), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(midlet.getString(1026), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case SCREEN_VENDOR_LOGO:
                    // The first paint on this screen turns the logo into a pixel array at alpha 0
                    // and drops the Image, so only the array stays in memory.
                    if (logoPixels == null) {
                        logoImage = Image.createImage("/konami_logo.png");
                        logoWidth = logoImage.getWidth();
                        logoHeight = logoImage.getHeight();
                        logoPixels = new int[logoWidth * logoHeight];
                        logoImage.getRGB(logoPixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
                        setLogoAlpha(0);
                        logoImage = null;
                        logoAnimStep = 0;
                        fadeStepTime = System.currentTimeMillis();
                    }

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // Placed 4 pixels right of the horizontal centre and centred vertically; with
                    // processAlpha set to true, the partly transparent pixels blend over the white
                    // fill.
                    g.drawRGB(logoPixels, 0, logoWidth, 4 + ((screenWidth - logoWidth) >> 1), (screenHeight - logoHeight) >> 1, logoWidth, logoHeight, true);

                    // Each stage waits at least 150 + 17 = 167 ms and raises alpha by about a
                    // quarter (63, 127, 191, 255); the full logo then stays for 1000 ms, so the
                    // screen lasts at least 4 × 167 + 1000 = 1668 ms.
                    switch (logoAnimStep) {

                        case 0:
                            if (System.currentTimeMillis() - fadeStepTime >= 150 + 17) {
                                setLogoAlpha(63);
                                logoAnimStep = 25;
                                fadeStepTime = System.currentTimeMillis();
                            }

                            break;

                        case 25:
                            if (System.currentTimeMillis() - fadeStepTime >= 150 + 17) {
                                setLogoAlpha(127);
                                logoAnimStep = 50;
                                fadeStepTime = System.currentTimeMillis();
                            }

                            break;

                        case 50:
                            if (System.currentTimeMillis() - fadeStepTime >= 150 + 17) {
                                setLogoAlpha(191);
                                logoAnimStep = 75;
                                fadeStepTime = System.currentTimeMillis();
                            }

                            break;

                        case 75:
                            if (System.currentTimeMillis() - fadeStepTime >= 150 + 17) {
                                setLogoAlpha(255);
                                logoAnimStep = 100;
                                fadeStepTime = System.currentTimeMillis();
                            }

                            break;

                        // Clearing pendingKey drops any key pressed during the logo, so it cannot
                        // act on the sound prompt.
                        case 100:

                            if (System.currentTimeMillis() - fadeStepTime >= 1000) {
                                logoPixels = null;
                                pendingKey = Integer.MIN_VALUE;
                                showHud = true;
                                setState(0);
                            }

                        default:

                    }
                    break;

                case SCREEN_SPLASH:

                    // The image load and the deadline happen once, on the first paint of this
                    // screen.
                    if (splashImage == null) {
                        splashImage = Image.createImage("/splash.png");

                        // The splash stays for 43 ticks of frameCount, measured from the first
                        // paint that loads the image.
                        GameMidlet.deadlineFrame = (int) midlet.frameCount + 43;
                        GameMidlet.pendingSound = 0;
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
                    // Moved 11 pixels down for the three text lines and moved back before any
                    // other drawing; with screenHeight 128 they start at 76, 92 and 108 before the
                    // shift.
                    g.translate(0, 11);

                    g.drawString("\u00a9 2007 Acme ", centerX,
                            screenHeight - 52, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Mobile", centerX,
                            screenHeight - 52 + 16, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Games Studio", centerX,
                            screenHeight - 52 + 32, Graphics.HCENTER | Graphics.TOP);
                    g.translate(0, -11);
                    // After the deadline, strings are loaded if still missing and any key pressed
                    // during the splash is dropped. The image reference is released, so a later
                    // visit reloads it and restarts the timer.
                    if (midlet.frameCount >= GameMidlet.deadlineFrame) {

                        if (midlet.strings == null) {
                            midlet.loadStrings(null);
                        }

                        pendingKey = Integer.MIN_VALUE;
                        splashImage = null;
                        setState(SCREEN_MENU_MAIN);
                    }
                    break;

                case SCREEN_MENU_MAIN:

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    GameMidlet.menuShown = true;

                    // While loading, the game frame is drawn in place of the menu.
                    if (GameMidlet.loading) {
                        midlet.paintGame(g);
                    } else {
                        // Rows are centred with 2 extra pixels between them: with lineHeight 13
                        // and 6 entries, 64 - (15 × 6) / 2 = 19, then 34, 49 and so on. menu[i]
                        // gives the string id of each row.
                        int menuY = centerY - ((lineHeight + 2) * GameMidlet.menuLength) / 2;
                        for (int i = 0; i < GameMidlet.menuLength; i++) {
                            if (i == selectedIndex) {
                                g.setColor(0xFF0000);
                            } else {
                                g.setColor(0xFFFFFF);
                            }

                            g.drawString(midlet.getString(GameMidlet.menu[i]), centerX,
                                    menuY, Graphics.HCENTER | Graphics.TOP);
                            menuY += lineHeight + 2;
                        }

                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1034), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    break;

                case SCREEN_PLAY_MENU:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    if (GameMidlet.loading) {
                        midlet.paintGame(g);
                    } else {
                        // Two fixed rows centred on centerY: with lineHeight 13 the first starts
                        // at 64 - 13 = 51.
                        int playMenuY = centerY - (lineHeight * 2) / 2;

                        for (int i = 0; i < 2; i++) {
                            if (i == selectedIndex) {
                                g.setColor(0xFF0000);
                            } else {
                                g.setColor(0xFFFFFF);
                            }

                            g.drawString(midlet.getString(playMenuTextIds[i]), centerX,
                                    playMenuY, Graphics.HCENTER | Graphics.TOP);
                            playMenuY += lineHeight;
                        }

                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1034), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(midlet.getString(1024), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                // Unlike the main and play menus, this screen does not check the loading flag and
                // always draws its rows.
                case SCREEN_HELP_MENU:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    int helpMenuY = centerY - (lineHeight * 2) / 2;

                    for (int i = 0; i < 2; i++) {
                        if (i == selectedIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }

                        g.drawString(midlet.getString(helpMenuTextIds[i]), centerX,
                                helpMenuY, Graphics.HCENTER | Graphics.TOP);
                        helpMenuY += lineHeight;
                    }

                    g.setFont(GameMidlet.font);
                    g.setColor(0xFFFFFF);
                    g.drawString(midlet.getString(1034), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(midlet.getString(1024), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);

                    break;
                case SCREEN_SETTINGS:

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int settingsY = centerY - (lineHeight * settingsTextIds.length) / 2;

                    for (int i = 0; i < settingsTextIds.length; i++) {

                        if (i == selectedIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }

                        // Only row 0 gets the sound value appended; any further row would show its
                        // label followed by ': ' alone.
                        String label = midlet.getString(settingsTextIds[i]) + ": ";
                        if (i == 0) {
                            label = label + (GameMidlet.soundEnabled ? midlet.getString(8706) : midlet.getString(8705));
                        }

                        g.drawString(label, centerX, settingsY,
                                Graphics.HCENTER | Graphics.TOP);
                        settingsY += lineHeight;
                    }

                    g.setFont(GameMidlet.font);
                    g.setColor(0xFFFFFF);
                    g.drawString(midlet.getString(1025), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(midlet.getString(1024), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);

                    break;
                case SCREEN_MESSAGE:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // Light panel inset 2 pixels, with a 1-pixel dark frame just inside it.
                    g.setColor(0xEBE2B3);
                    g.fillRect(2, 2, screenWidth - 4, screenHeight - 4);
                    g.setColor(0);
                    g.drawRect(3, 3, screenWidth - 7, screenHeight - 7);

                    // Counts paints. Each blink phase lasts cursorBlinkRate + 1 paints. The up arrow
                    // appears only when lines are hidden above, and the down arrow only when lines
                    // remain below.
                    animTick++;
                    if (animTick > GameMidlet.cursorBlinkRate) {
                        animTick = 0;
                        blinkOn = !blinkOn;
                    }
                    if (blinkOn == true) {
                        if (scrollIndex > 0 && GameMidlet.arrowUpImage != null) {
                            g.drawImage(GameMidlet.arrowUpImage, screenWidth - GameMidlet.arrowUpImage.getWidth() - 5, 5, 0);
                        }
                        if ((scrollIndex + visibleLines) < textLines.length && GameMidlet.arrowDownImage != null) {
                            g.drawImage(GameMidlet.arrowDownImage, screenWidth - GameMidlet.arrowDownImage.getWidth() - 5, (screenHeight - GameMidlet.arrowDownImage.getHeight() - 5), 0);
                        }
                    }

                    g.setColor(0);
                    g.setFont(GameMidlet.font);

                    // Text starts 10 pixels down, and visibleLines rows from scrollIndex are
                    // drawn; any index past the end is skipped.
                    int ty = 10;
                    for (int i = 0; i < visibleLines; i++) {
                        if (scrollIndex + i < textLines.length) {
                            g.drawString(textLines[scrollIndex + i], 5, ty + i * lineHeight,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // The soft-key labels depend on fadeMode, which also sets what the back and
                    // confirm keys do in handleAction. Mode 2 adds a left label only when demoMode
                    // is 2, and any mode not listed shows the single right label.
                    if (GameMidlet.fadeMode == 3) {
                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1033), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawString(midlet.getString(1026), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (GameMidlet.fadeMode == 1) {
                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1026), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (GameMidlet.fadeMode == 2) {
                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        if (GameMidlet.demoMode == 2) {
                            g.drawString(midlet.getString(1027), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.drawString(midlet.getString(1028), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    } else if (GameMidlet.fadeMode == 4) {
                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1028), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        g.setFont(GameMidlet.font);
                        g.setColor(0xFFFFFF);
                        g.drawString(midlet.getString(1024), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    break;
                case SCREEN_PLAYING:
                    midlet.paintGame(g);
                    break;
                case SCREEN_CONFIRM_EXIT:
                case SCREEN_CONFIRM_NEW_GAME:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);

                    // Centres the description with one extra line of headroom: 3 lines at
                    // lineHeight 13 start at 64 - (1 + 1) × 13 = 38.
                    int descY = (screenHeight >> 1) - ((descriptionLines.length >> 1) + 1) * lineHeight;
                    for (int i = 0; i < descriptionLines.length; i++) {
                        g.drawString(descriptionLines[i], screenWidth >> 1,
                                descY + lineHeight * i, Graphics.HCENTER | Graphics.TOP);
                    }

                    g.setFont(GameMidlet.font);
                    g.drawString(midlet.getString(1036), 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(midlet.getString(1030), screenWidth - 2, midlet.softKeyY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads at most one key through pollKey and acts for the current screen. Mapped codes and MIDP
     * digit codes share each switch: -7 or 56 (KEY_NUM8) moves down, -6 or 50 (KEY_NUM2) moves up,
     * -5, -1 or 53 (KEY_NUM5) confirms, and -2 comes from keyBack. The logo, splash and play
     * screens have no case, so they ignore input here.
     */
    public final void handleAction() {

        switch (screenState) {
            case 0:

                // The toggle keys also include -8, -9 and digits 52 and 54 (KEY_NUM4, KEY_NUM6).
                // Turning sound on queues sound 1 through pendingSound, and -2 moves on to the
                // splash.
                switch (pollKey()) {
                    case -9:
                    case -8:
                    case -5:
                    case -1:
                    case 52:
                    case 53:
                    case 54:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        if (selectedIndex == 0) {
                            GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                            if (GameMidlet.soundEnabled) {
                                GameMidlet.pendingSound = 1;
                            }
                        } else if (selectedIndex == 1) {
                            GameMidlet.vibrationEnabled = !GameMidlet.vibrationEnabled;
                        }
                        break;
                    case -7:
                    case 56:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex++;
                        if (selectedIndex >= soundPromptTextIds.length) {
                            selectedIndex = 0;
                        }
                        break;
                    case -6:
                    case 50:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = soundPromptTextIds.length - 1;
                        }
                        break;
                    case -2:
                        setState(SCREEN_SPLASH);
                }
                return;
            case SCREEN_MENU_MAIN:

                switch (pollKey()) {
                    case -7:
                    case 56:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex++;
                        // The row count comes from GameMidlet.menuLength, the same value paint
                        // uses to draw the rows.
                        if (selectedIndex >= GameMidlet.menuLength) {
                            selectedIndex = 0;
                        }
                        break;
                    case -6:
                    case 50:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = GameMidlet.menuLength - 1;
                        }
                        break;
                    case -5:
                    case -1:
                    case 53:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        // Actions are chosen by comparing against menuAction, not by row
                        // position. A row that matches no entry does nothing.
                        if (selectedIndex == GameMidlet.menuAction[0]) {
                            if (GameMidlet.hasSave()) {
                                setState(SCREEN_PLAY_MENU);
                            } else {
                                if (GameMidlet.demoMode == 2 || GameMidlet.demoMode == 1) {
                                    textLines = GameMidlet.wrapText(midlet.getString(8462), screenWidth - 10);
                                    GameMidlet.fadeMode = 3;
                                    setState(SCREEN_MESSAGE);
                                } else {
                                    // setPaused brackets resetGame so the loading flag covers
                                    // the whole level start.
                                    midlet.setPaused(true);

                                    midlet.resetGame(0);
                                    midlet.setPaused(false);

                                    setState(SCREEN_PLAYING);
                                }
                            }
                        } else if (selectedIndex == GameMidlet.menuAction[6]) {

                            setState(SCREEN_SETTINGS);
                        } else if (selectedIndex == GameMidlet.menuAction[1]) {
                            setState(SCREEN_HELP_MENU);
                        } else if (selectedIndex == GameMidlet.menuAction[2]) {
                            // Builds the about text from the labelled app name, vendor and version
                            // plus the 19 strings 5142 to 5160, joined with '^', the separator
                            // drawMultilineText splits on. It is wrapped to screenWidth - 10 = 118
                            // pixels.
                            String credits = midlet.getString(256) + "^^" + midlet.getString(257) + ": " + midlet.appName + "^" +
                                    midlet.getString(259) + ": " + midlet.appVendor + "^" +
                                    midlet.getString(258) + ": " + midlet.appVersion + "^^";
                            for (int i = 5142; i <= 5160; i++) {
                                credits = credits + midlet.getString(i) + "^^";
                            }
                            textLines = GameMidlet.wrapText(credits, screenWidth - 10);
                            returnState = SCREEN_MENU_MAIN;
                            setState(SCREEN_MESSAGE);
                        } else if (selectedIndex == GameMidlet.menuAction[3]) {
                            // The confirmation text is wrapped to three quarters of the width:
                            // (128 × 3) >> 2 = 96 pixels.
                            descriptionLines = GameMidlet.wrapText(midlet.getString(8449), (screenWidth * 3) >> 2);
                            setState(SCREEN_CONFIRM_EXIT);
                        } else if (selectedIndex == GameMidlet.menuAction[4]) {
                            // When both conditions hold, title is passed to MIDlet.platformRequest
                            // and the app quits even if that call throws. Otherwise a mode-2
                            // message opens, and its confirm key can make the same request.
                            if (GameMidlet.demoMode == 2 && GameMidlet.title != null) {
                                try {
                                    ((MIDlet) midlet).platformRequest(GameMidlet.title);
                                } catch (Exception ignored) {
                                }
                                midlet.quit();
                            } else {

                                GameMidlet.fadeMode = 2;
                                textLines = GameMidlet.wrapText(midlet.getString(8457), screenWidth - 10);
                                returnState = SCREEN_MENU_MAIN;
                                setState(SCREEN_MESSAGE);
                            }
                        } else if (selectedIndex == GameMidlet.menuAction[5]) {
                            // Same pattern keyed on score and labelText; the fallback message uses
                            // mode 4, which shows only a right soft-key label.
                            if (GameMidlet.score == 2 && GameMidlet.labelText != null) {
                                try {
                                    ((MIDlet) midlet).platformRequest(GameMidlet.labelText);
                                } catch (Exception ignored) {
                                }
                                midlet.quit();
                            } else {

                                GameMidlet.fadeMode = 4;
                                textLines = GameMidlet.wrapText(midlet.getString(8458), screenWidth - 10);
                                returnState = SCREEN_MENU_MAIN;
                                setState(SCREEN_MESSAGE);
                            }
                        }
                }
                return;
            case SCREEN_PLAY_MENU:

                switch (pollKey()) {
                    case -7:
                    case 56:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex++;
                        // Two fixed rows, so the selection wraps between 0 and 1.
                        if (selectedIndex >= 2) {
                            selectedIndex = 0;
                        }
                        break;
                    case -6:
                    case 50:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 1;
                        }
                        break;
                    case -5:
                    case -1:
                    case 53:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        // Row 0 continues: the game-over, interrupted and intro flags are cleared
                        // before the save is loaded, so the loaded game does not inherit them.
                        if (selectedIndex == 0) {

                            midlet.actionLatched = true;
                            midlet.dialogOpen = false;
                            GameMidlet.gameOver = false;
                            GameMidlet.interrupted = false;
                            GameMidlet.firstPlay = false;

                            midlet.setPaused(true);
                            midlet.saveGame(false, false);
                            midlet.setPaused(false);

                            setState(SCREEN_PLAYING);
                        } else if (selectedIndex == 1) {
                            // Demo modes 1 and 2 show a mode-3 message instead of the
                            // confirmation; on that message the confirm key starts a fresh game
                            // and the back key quits.
                            if (GameMidlet.demoMode == 2 || GameMidlet.demoMode == 1) {
                                textLines = GameMidlet.wrapText(midlet.getString(8462), screenWidth - 10);
                                GameMidlet.fadeMode = 3;
                                setState(SCREEN_MESSAGE);
                            } else {

                                descriptionLines = GameMidlet.wrapText(midlet.getString(8450), (screenWidth * 3) >> 2);
                                setState(SCREEN_CONFIRM_NEW_GAME);
                            }
                        }
                        break;
                    case -2:
                        setState(SCREEN_MENU_MAIN);
                }
                return;
            case SCREEN_HELP_MENU:

                switch (pollKey()) {
                    case -7:
                    case 56:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex++;
                        if (selectedIndex >= 2) {
                            selectedIndex = 0;
                        }
                        break;
                    case -6:
                    case 50:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 1;
                        }
                        break;
                    case -5:
                    case -1:
                    case 53:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        // setState resets selectedIndex to 0, so after row 0 opens its text the
                        // second check cannot also fire.
                        if (selectedIndex == 0) {
                            textLines = GameMidlet.wrapText(midlet.getString(5633), screenWidth - 10);
                            returnState = SCREEN_HELP_MENU;
                            setState(SCREEN_MESSAGE);
                        }
                        if (selectedIndex == 1) {
                            textLines = GameMidlet.wrapText(midlet.getString(5632), screenWidth - 10);
                            returnState = SCREEN_HELP_MENU;
                            setState(SCREEN_MESSAGE);
                        }
                        break;
                    case -2:
                        setState(SCREEN_MENU_MAIN);
                }
                return;
            case SCREEN_SETTINGS:

                switch (pollKey()) {
                    case -9:
                    case -8:
                    case -5:
                    case -1:
                    case 52:
                    case 53:
                    case 54:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        // Only row 0 has an action; turning sound off raises stopSoundRequested
                        // instead of queuing a sound.
                        if (selectedIndex == 0) {
                            GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                            if (GameMidlet.soundEnabled) {

                                GameMidlet.pendingSound = 1;
                            } else {
                                GameMidlet.stopSoundRequested = true;
                            }
                        }
                        break;
                    case -7:
                    case 56:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex++;
                        if (selectedIndex >= settingsTextIds.length) {
                            selectedIndex = 0;
                        }
                        break;
                    case -6:
                    case 50:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = settingsTextIds.length - 1;
                        }
                        break;
                    case -2:
                        setState(SCREEN_MENU_MAIN);
                }
                return;
            case SCREEN_MESSAGE:

                switch (pollKey()) {
                    // Scrolling leaves keyConsumed false, so a held key keeps coming back from
                    // pollKey and scrolls one line per call. With 20 lines and 8 visible,
                    // scrollIndex stops at 12; when all lines fit, the clamp keeps it at 0.
                    case -7:
                    case 56:
                        keyConsumed = false;
                        scrollIndex++;
                        if ((scrollIndex + visibleLines) >= textLines.length) {
                            scrollIndex = textLines.length - visibleLines;
                        }

                        return;
                    case 50:
                    case -6:
                        keyConsumed = false;
                        scrollIndex--;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }
                        return;
                    // Mode 3 calls quit, and mode 2 first resets returnState to the main menu and
                    // the mode to 0. In every mode but 1 the text is then dropped and returnState
                    // is entered; mode 1 ignores the key.
                    case -2:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        if (GameMidlet.fadeMode == 3) {
                            midlet.quit();
                        } else if (GameMidlet.fadeMode == 2) {
                            setState(SCREEN_MENU_MAIN);
                            returnState = SCREEN_MENU_MAIN;
                            GameMidlet.fadeMode = 0;
                        }
                        if (GameMidlet.fadeMode != 1) {
                            textLines = null;
                            setState(returnState);
                        }
                        break;
                    // Mode 3 starts a fresh game in the play state. Mode 2 with demoMode 2 and a
                    // non-null title makes the platform request and quits; modes 0 and 4 ignore
                    // the key.
                    case -1:
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        if (GameMidlet.fadeMode == 3) {
                            returnState = SCREEN_PLAYING;
                            setState(returnState);

                            midlet.setPaused(true);
                            midlet.resetGame(0);
                            midlet.setPaused(false);
                        }
                        if (GameMidlet.fadeMode == 2 && GameMidlet.demoMode == 2 && GameMidlet.title != null) {
                            try {
                                ((MIDlet) midlet).platformRequest(GameMidlet.title);

                            } catch (Exception ignored) {
                            }
                            midlet.quit();
                        }
                        // Mode 1 shows a second text chosen by demoMode, then moves to mode 2 so
                        // that a back press returns to the main menu.
                        if (GameMidlet.fadeMode == 1) {
                            switch (GameMidlet.demoMode) {
                                case 1:
                                    textLines = GameMidlet.wrapText(midlet.getString(8457), screenWidth - 10);
                                    break;
                                case 2:
                                    textLines = GameMidlet.wrapText(midlet.getString(8456), screenWidth - 10);
                                    break;
                                default:
                                    break;
                            }
                            setState(SCREEN_MESSAGE);
                            GameMidlet.fadeMode++;
                        }
                        break;
                }
                return;
            case SCREEN_CONFIRM_EXIT:
                // Confirming quits and -2 returns to the main menu; neither sets keyConsumed.
                switch (pollKey()) {
                    case -5:
                    case -1:
                    case 53:
                        midlet.quit();
                        return;
                    case -2:
                        setState(SCREEN_MENU_MAIN);
                        return;
                }
                return;
            case SCREEN_CONFIRM_NEW_GAME:
                switch (pollKey()) {
                    case -5:
                    case -1:
                    case 53:
                        // Confirming drops the save and resets colorMask before the new level
                        // loads.
                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        returnState = SCREEN_PLAYING;
                        // The state is switched to play before loading, so the canvas is already
                        // in the play state while resetGame runs. It is then set again
                        // afterwards.
                        setState(returnState);

                        midlet.setPaused(true);
                        GameMidlet.deleteSave();
                        GameMidlet.colorMask = 0;
                        midlet.resetGame(0);
                        midlet.setPaused(false);

                        setState(SCREEN_PLAYING);

                        return;
                    // -2 returns to the play menu, not the main menu.
                    case -2:

                        keyConsumed = true;
                        pendingKey = Integer.MIN_VALUE;
                        setState(SCREEN_PLAY_MENU);
                        return;
                }
                return;
        }
    }

    /**
     * While loading, only a deferred redraw is recorded and hidden is left as it was.
     */
    public final void showNotify() {

        // checkInterrupt runs first, whether or not the game is loading.
        GameMidlet.checkInterrupt();
        if (GameMidlet.loading == true) {
            deferredRedraw = true;
            return;
        }

        GameMidlet.canvasHidden = false;

        // The HUD is turned back on when the canvas returns, unless the logo is still fading; the
        // logo screen turns it on itself when its fade ends.
        if (screenState != SCREEN_VENDOR_LOGO) {
            showHud = true;
        }
    }

    /**
     * When the canvas is hidden during play with an empty action stack, this parks pending
     * messages, navigates to screen 0 and marks the game interrupted. restoreParkedQueue asks for
     * the parked queue to be restored later, but any setState call clears both first.
     */
    public final void hideNotify() {

        GameMidlet.checkInterrupt();
        if (!GameMidlet.loading) {
            // Pauses only during play and only when the event queue is empty. currentScreen values 18,
            // 20, 21 and 13 are excluded and are left running while hidden.
            if (GameMidlet.loading == false && screenState == SCREEN_PLAYING && midlet.actionStack.isEmpty() == true && midlet.currentScreen != 18 && midlet.currentScreen != 20 && midlet.currentScreen != 21 && midlet.currentScreen != 13) {
                // Parks the pending messages, the open menu's type and its argument so they can be
                // restored after the pause. The live queue is then emptied and set to null.
                if (midlet.messageQueue != null && !midlet.messageQueue.isEmpty()) {
                    GameMidlet.parkedQueue = new Vector();
                    for (int i = 0; i < midlet.messageQueue.size(); i++) {
                        GameMidlet.parkedQueue.addElement(midlet.messageQueue.elementAt(i));
                    }
                    midlet.messageQueue.removeAllElements();
                    midlet.messageQueue = null;
                    midlet.parkedScreen = midlet.currentScreen;
                    midlet.parkedMenuArg = midlet.menuArg;
                } else if (GameMidlet.parkedQueue != null) {
                    GameMidlet.parkedQueue.removeAllElements();
                    GameMidlet.parkedQueue = null;
                }

                midlet.navigate(0);
                GameMidlet.interrupted = true;
                GameMidlet.restoreParkedQueue = true;
            }
        } else {
            // While loading, hidden is not set and the pause logic is skipped. Only a redraw is
            // deferred.
            deferredRedraw = true;
            return;
        }

        // Hidden is recorded after the pause work, then checkInterrupt runs again and sees the new
        // value.
        GameMidlet.canvasHidden = true;
        GameMidlet.checkInterrupt();
    }

    /**
     * Fills a rounded box 3 pixels left of and 2 above the text block, 5 wider and 2 taller, with
     * 5-pixel corner arcs; a negative borderColor skips the outline.
     */
    private static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRoundRect(x - 3, y - 2, w + 5, h + 2, 5, 5);
        if (borderColor < 0) {
            return;
        }
        g.setColor(borderColor);
        g.drawRoundRect(x - 3, y - 2, w + 5, h + 2, 5, 5);
    }

    /**
     * Draws '^'-separated text as a block of lines on a rounded box, placed by the same anchor
     * bits MIDP's Graphics uses. Text with no '^' gives one line, and an empty string gives one
     * empty line of width 0.
     */
    public static void drawMultilineText(Graphics g, String text, int x, int y, int textColor, int borderColor, int fillColor, int anchor) {
        int i;
        Font font = g.getFont();
        int blockHeight = 0;
        int maxWidth = 0, lineCount = 0;
        Vector lines = new Vector();
        // Each pass cuts off the text before the first '^', records its width and keeps the rest;
        // the part after the last '^' is added as the final line.
        while ((i = text.indexOf('^')) != -1) {
            String line = text.substring(0, i);
            lines.addElement(line);
            int width = font.stringWidth(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
            text = text.substring(i + 1, text.length());
        }
        lines.addElement(text);
        int w = font.stringWidth(text);
        if (w > maxWidth) {
            maxWidth = w;
        }
        // With font height 12 and lineSpacing 0, the text "A^BC" gives 2 lines and a block height
        // of (12 + 0 + 2) × 2 = 28; a single line gets no 2-pixel gap, giving 12.
        if ((lineCount = lines.size()) > 1) {
            blockHeight = (font.getHeight() + lineSpacing + 2) * lineCount;
        } else {
            blockHeight = font.getHeight() + lineSpacing;
        }
        // Bits 8 (RIGHT) and 1 (HCENTER) move x left by the full or half width; bits 32 (BOTTOM)
        // and 2 (VCENTER) move y up by the height less 1 or half of it less 1. With block height
        // 28 and VCENTER, y moves up 13.
        if ((anchor & 8) == 8) {
            x -= maxWidth;
        } else if ((anchor & 1) == 1) {
            x -= maxWidth >> 1;
        }
        if ((anchor & 32) == 32) {
            y -= blockHeight - 1;
        } else if ((anchor & 2) == 2) {
            y -= (blockHeight >> 1) - 1;
        }
        drawRoundedBox(g, x, y, maxWidth, blockHeight, borderColor, fillColor);
        g.setColor(textColor);
        // Each line is drawn with anchor 0, which MIDP treats as TOP | LEFT, and steps down by the
        // same pitch used for the block height.
        for (int n = 0; n < lineCount; n++) {
            g.drawString((String) lines.elementAt(n), x, y, 0);
            y += font.getHeight() + lineSpacing + 2;
        }
    }

    /**
     * Records a press and maps it to an internal code: a raw code equal to keyOk becomes -1,
     * keyBack -2, keySelect -5, keyUp -6, keyDown -7, keyLeft -8, keyRight -9, keyClear -10,
     * keyLeftSoft -3 and keyRightSoft -4. Only the first match applies, and any other code, such
     * as a digit key, passes through unchanged.
     */
    public final void keyPressed(int keyCode) {
        this.keyHeld = true;
        this.keyPending = true;
        this.keyConsumed = false;
        int mapped = keyCode;
        if (keyCode == this.keyOk) {
            mapped = -1;
        } else if (keyCode == this.keyBack) {
            mapped = -2;
        } else if (keyCode == this.keyLeftSoft) {
            mapped = -3;
        } else if (keyCode == this.keyRightSoft) {
            mapped = -4;
        } else if (keyCode == this.keySelect) {
            mapped = -5;
        } else if (keyCode == this.keyUp) {
            mapped = -6;
        } else if (keyCode == this.keyDown) {
            mapped = -7;
        } else if (keyCode == this.keyLeft) {
            mapped = -8;
        } else if (keyCode == this.keyRight) {
            mapped = -9;
        } else if (keyCode == this.keyClear) {
            mapped = -10;
        }
        this.pendingKey = mapped;
    }

    /**
     * Only ends the hold; pendingKey is kept, but pollKey returns it again only after a new press
     * sets keyPending.
     */
    public final void keyReleased(int keyCode) {
        this.keyHeld = false;
    }

    /**
     * Returns the pending key once per press, and again on each call while the key is held and no
     * handler has consumed it; otherwise returns Integer.MIN_VALUE. For example, a press followed
     * by a scroll on the message screen repeats while held, whereas a menu move sets keyConsumed
     * and stops.
     */
    public final int pollKey() {

        if (!(this.keyPending || (this.keyHeld && !this.keyConsumed))) {

            return Integer.MIN_VALUE;
        } else {
            this.keyPending = false;
            return this.pendingKey;
        }
    }
}
