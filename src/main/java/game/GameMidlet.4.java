/*
 * Runs a MIDlet's intro slideshow and sets up its scenes. renderScene paints the intro slide
 * picked by bonus2, and processInput moves forward through that slideshow or skips it. Both ask
 * for screen 15 with text id 5161 plus the slide index. loadScene drops the previous scene's
 * images and actions and keeps the old cursor3 in savedCursor and lastCursor. It then picks
 * per-scene string ids, element ids, dialog commands and a background, and builds the shared Actor
 * board only on its first call. addDialogs then adds named regions to that board for three scenes,
 * and packColor turns 32-bit ARGB into a 16-bit 4444 value.
 */
package game;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.MenuCanvas;

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Built during field initialisation with this MIDlet, so the canvas exists before any
     * lifecycle method runs.
     */
    public MenuCanvas canvas = new MenuCanvas(this);

    /**
     * processInput clears actionLatched at the end of every pass.
     */
    public boolean isLoading, actionLatched, dirty;

    public static Font font = null;
    public static int charHeight;

    public static boolean debugMode = false;
    public static String labelText;
    public static int frameCount2 = 6, frameDelay = 6, frameStep = 4;
    public static int noSelection = -1;

    /**
     * loadScene replaces cursor3 with mode2, after saving the old value in savedCursor and, for
     * most values, in lastCursor.
     */
    public int mode2 = 0;
    public int cursor3 = -1;

    public Actor board;
    public Image background;

    public Image[] tiles;
    public byte[] levelBytes;

    public Image footerImage;

    /**
     * loadScene resets screenWidth and duration to 176 each, and renderScene uses them as the
     * width and height of the area it clears and centres slides in.
     */
    public int screenWidth;
    public int duration;
    public boolean dialogOpen = false;
    /**
     * While labels is null, renderScene paints the items itself; once it is set, renderScene may
     * re-request screen 15 instead.
     */
    public String[] labels;
    public int currentScreen;

    public Vector actionStack = new Vector();
    /**
     * Read in groups of three bytes per cursor value; when the first byte of a group is
     * non-negative, loadScene copies it into speed and bombs.
     */
    public static byte[] levelData;

    public int bonus;
    public int lastCursor;
    public int savedCursor;
    public static boolean[] flags2;
    public static boolean firstPlay;
    /**
     * Index of the intro slide, 0 to 9; processInput leaves the slideshow for screen 0 once it
     * passes 9.
     */
    public static int bonus2;
    public int speed = 1;
    /**
     * Scene 1 sets drawX and drawY to the point where the '_' blank starts in its text.
     */
    public static int drawX;
    public static int drawY;

    public static int bombs;
    public static int defaultVolume;
    
    public final void renderScene(Graphics graphics) {
        // Clear screen area first (from 0,0 to screenWidth, duration)
        graphics.setColor(0x000000);
        // Only the screenWidth by duration area is cleared here; the 6-pixel strip along the
        // bottom of the full canvas is blanked separately below, also in black.
        graphics.fillRect(0, 0, screenWidth, duration);
        
        // Slides are centred horizontally but placed a quarter of the way down; with the 176 by
        // 176 area set by loadScene that is (88, 44).
        int centerX = screenWidth >> 1;
        int centerY = duration >> 2;
        
        graphics.fillRect(0, MenuCanvas.screenHeight - 6, MenuCanvas.screenWidth, 6);
        // Slides 1 to 4 stack three images: image 8, then image 10 at a slide-specific offset,
        // then image 9 on top, so image 10 sits between the two layers; slide 0 leaves image 10
        // out.
        switch (bonus2) {
            case 0:
                graphics.drawImage(Actor.images[8], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(Actor.images[9], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 1:
                graphics.drawImage(Actor.images[8], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(Actor.images[10], centerX - 7, centerY - 28, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(Actor.images[9], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 2:
                graphics.drawImage(Actor.images[8], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(Actor.images[10], centerX + 13, centerY - 9, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(Actor.images[9], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 3:
                graphics.drawImage(Actor.images[8], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(Actor.images[10], centerX - 9, centerY + 11, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(Actor.images[9], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 4:
                graphics.drawImage(Actor.images[8], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(Actor.images[10], centerX - 27, centerY - 8, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(Actor.images[9], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 5:
                graphics.drawImage(Actor.images[3], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 6:
                graphics.drawImage(Actor.images[2], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case 7:
                graphics.drawImage(Actor.images[6], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                // Only the last three slides draw the HUD over their picture.
                drawHud(graphics);
                break;
            case 8:
                graphics.drawImage(Actor.images[7], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                drawHud(graphics);
                break;
            case 9:
                graphics.drawImage(Actor.sceneImages[4], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                drawHud(graphics);
                break;
        }
        // The footer is anchored at y 176, directly below the 176-pixel area that loadScene sets
        // up.
        graphics.drawImage(footerImage, 0, 176, Graphics.TOP|Graphics.LEFT);
      if (labels == null) {
            paintItems(graphics);
      } else if ((currentScreen != 0 && currentScreen != 17 && currentScreen != 18 && currentScreen != 19 && currentScreen != 20 && currentScreen != 21 && currentScreen != 14)) {
          showScreen(15, 5161 + bonus2);
      }

    }

    // Select/fire keys advance to the next intro slide, the down key skips the intro.
    public final void processInput() {
        int pressed = this.canvas.pollKey();
        switch (pressed) {
            case -5:
            case -1:
            // 53 is the character code of '5'; all three codes press soft-left and run handleInput
            // before the slide index moves.
            case 53:
                this.canvas.keyPressed(canvas.keySoftLeft);
                handleInput(false);
                ++bonus2;
                // After the tenth slide (index 9) the intro is marked as played and screen 0 is
                // entered; otherwise the next slide's text is requested, e.g. index 4 gives id
                // 5165.
                if (bonus2 > 9) {
                    this.firstPlay = false;
                    enterScreen(0);
                } else {
                    showScreen(15, 5161 + bonus2);
                }
                break;
            case -2:
                this.canvas.keyPressed(canvas.keySoftLeft);
                handleInput(false);
                this.firstPlay = false;
                enterScreen(0);
                break;
            default:
                handleInput(false);
                break;
        }

        // 0x80000000 is Integer.MIN_VALUE; every other poll result, including 0, marks the key as
        // consumed.
        if (pressed != 0x80000000) {
            this.canvas.keyConsumed = true;
        }

        // Both flags are cleared after every poll, whichever key was handled.
        dialogOpen = false;
        actionLatched = false;

    }

    public final void loadScene(int sceneId) {
        // Sound is stopped and queued actions are dropped before any of the old scene's state is
        // replaced.
        stopSound();

        actionStack.removeAllElements();
        // The outgoing cursor3 is always kept in savedCursor; lastCursor, speed and bombs change
        // only when it is neither 3 nor 4.
        savedCursor = cursor3;

        if (cursor3 != 4 && cursor3 != 3) {
            if (cursor3 >= 0) {
                // A negative first byte in the cursor's three-byte group leaves speed, bombs and
                // lastCursor unchanged; e.g. cursor3 = 5 reads levelData[15].
                if (levelData[cursor3*3] >= 0) {
                    speed = levelData[cursor3*3];
                    bombs = speed;
                    lastCursor = cursor3;
                }
            } else {
                // A negative cursor, e.g. -1, is copied into lastCursor without any levelData
                // lookup.
                lastCursor = cursor3;
            }
        }

        cursor3 = mode2;
        // The previous scene's image and byte references are cleared so the System.gc call at the
        // end can reclaim them.
        background = null;
        tiles = null;
        levelBytes = null;
        screenWidth = 176;
        duration = 176;

        int[] loadElements = null;
        int[] dialogCommands = null;
        int[] stringIds = null;

        switch (sceneId) {
            case 0:
                // Every scene's list begins with the same nine ids (4, 37, 33, 34, 22, 44, 23, 24,
                // 20), followed by the ids specific to that scene.
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20 };
                loadBackground(0);
                break;

            case 1:
            {
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 3 };
                // Scene 1 loads its strings here because it skips the shared loadStrings call
                // after the switch.
                loadStrings(stringIds);

                int sepX = 0;
                int y_3 = 30;
                String[] linesStr = new String[] {
                    "Et resedit qui",
                    "erat mortuus et",
                    "coepit loqui et",
                    "_      illum",
                    "matri suae"
                };

                // Scene 1 paints its own background instead of loading one: five lines of grey
                // text on black, starting at y 30 and moving down by charHeight per line.
                background = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                Graphics g = background.getGraphics();
                g.setColor(0x000000);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                g.setColor(0xa0a0a0);
                Font current = g.getFont();
                g.setFont(GameMidlet.font);

                for (int i = 0; i < linesStr.length; i++) {
                    int position;
                    // For the line that holds '_', drawX and drawY record where the blank starts.
                    // The first six characters are replaced by five 5-pixel dashes at a 7-pixel
                    // pitch (x 10 to 43), and the rest of the line is drawn from x 38 plus one
                    // space width.
                    if ((position = linesStr[i].indexOf('_')) != -1) {
                        drawX = sepX + 10 + font.substringWidth(linesStr[i], 0,
                                position);
                        drawY = y_3;
                        g.drawString(linesStr[i].substring(6), sepX + 38 + font.charWidth(' '), y_3, 0);
                        for (int i2 = 0; i2 < 5; i2++) {
                            g.drawLine(sepX + 10 + 7 * i2, y_3 + font.getHeight() - 1,
                                    sepX + 15 + 7 * i2, y_3 + font.getHeight() - 1);
                        }
                    } else {
                        g.drawString(linesStr[i], sepX + 10, y_3, 0);
                    }
                    y_3 += charHeight;
                }

                g.setFont(current);
                break;
            }

            case 2:
                loadBackground(24);
                loadElements = Actor.introElements;
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 21 };
                break;

            case 3:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20 };
                loadBackground(21);
                break;

            case 4:
                loadElements = new int[] { -1, 32, 109 };
                // defaultVolume starts at 103 and changes according to lastCursor, whose listed
                // cases match scene ids in this switch; e.g. coming from scene 27 gives 111, so
                // loadElements becomes {111, 32, 109}.
                defaultVolume = 103;
                switch (lastCursor) {
                    case 34:
                    case 17:
                    case 51:
                        defaultVolume = 113;
                        break;
                    case 27:
                    case 35:
                    case 40:
                    case 36:
                    case 41:
                    case 29:
                    case 24:
                    case 25:
                        defaultVolume = 111;
                        break;
                    case 44:
                    case 42:
                    case 32:
                    case 30:
                        defaultVolume = 112;
                        break;
                    case 57:
                    case 60:
                    case 59:
                    case 11:
                    case 8:
                    case 7:
                    case 6:
                        defaultVolume = 110;
                        break;
                    default:
                        break;
                }
                loadElements[0] = defaultVolume;

                // speed, taken from levelData, selects the string set and the background; a speed
                // outside 0 to 2 leaves stringIds null and loads no background.
                switch (speed) {
                    case 0:
                        stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 5, 30 };
                        loadBackground(15);
                        break;
                    case 1:
                        stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 5, 14, 13, 38 };
                        loadBackground(23);
                        break;
                    case 2:
                        stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 5, 29, 10, 11, 12, 28 };
                        loadBackground(12);
                        break;
                }
                break;

            case 5:
                loadElements = new int[] { 36, 49, 88, 87 };
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 5, 14 };
                // Scene 5 fills its background instead of loading an image.
                fillBackground(0);
                break;

            case 6:
                dialogCommands = new int[] { 3, 2 };
                loadElements = new int[] { 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 2, 8 };
                loadBackground(20);
                break;

            case 7:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 38 };
                loadBackground(1);
                break;

            case 8:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 39 };
                loadElements = new int[] { 27, 28, 29, 30, 31 };
                loadBackground(2);
                break;

            case 11:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 41 };
                loadElements = new int[] { 34 };
                loadBackground(4);
                break;

            case 17:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 42 };
                loadElements = new int[] { 39, 41, 40, 42 };
                loadBackground(5);
                break;

            case 24:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 43 };
                loadElements = new int[] { 45, 43 };
                loadBackground(6);
                break;

            case 25:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 32 };
                dialogCommands = new int[] { 4 };
                loadElements = new int[] { 68, 21 };
                loadBackground(18);
                break;

            case 27:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 25, 40 };
                loadElements = new int[] { 48 };
                loadBackground(7);
                break;

            case 29:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 26 };
                loadElements = new int[] { 51 };
                loadBackground(7);
                break;

            case 30:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 27 };
                loadBackground(7);
                break;

            case 32:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 28 };
                loadElements = new int[] { 47 };
                loadBackground(14);
                break;

            case 34:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 31 };
                loadBackground(13);
                break;

            // Scene 35 uses the same background and elements as scene 25, in the opposite order
            // and without dialog command 4.
            case 35:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 32 };
                loadElements = new int[] { 21, 68 };
                loadBackground(18);
                break;

            case 36:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 19 };
                dialogCommands = new int[] { 0 };
                loadElements = new int[] { 70, 69 };
                loadBackground(8);
                break;

            case 40:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 6 };
                dialogCommands = new int[] { 0 };
                loadElements = new int[] { 64, 65 };
                loadBackground(9);
                break;

            case 41:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 7 };
                dialogCommands = new int[] { 0 };
                loadBackground(9);
                break;

            case 44:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 9 };
                dialogCommands = new int[] { 0 };
                loadElements = new int[] { 66 };
                loadBackground(22);
                break;

            case 42:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 8 };
                dialogCommands = new int[] { 0, 3, 2 };
                loadElements = new int[] { 59, 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                loadBackground(9);
                break;

            case 51:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 16, 14 };
                loadElements = new int[] { 67 };
                loadBackground(19);
                break;

            case 57:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 15, 8 };
                dialogCommands = new int[] { 0 };
                loadElements = new int[] { 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                loadBackground(16);
                break;

            case 59:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 18 };
                dialogCommands = new int[] { 0 };
                loadElements = new int[] { 56, 57 };
                loadBackground(10);
                break;

            case 60:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 17, 8 };
                dialogCommands = new int[] { 0, 3, 2 };
                loadElements = new int[] { 58, 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                loadBackground(17);
                break;

            case 63:
                // Scene 63 loads no background, so background stays null.
                loadElements = new int[] { 2, 3, 6, 7, 8, 9, 10, 11 };
                dialogCommands = new int[] { 0 };
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20 };
                break;
        }

        // A sceneId with no case in the switch reaches loadStrings with stringIds still null.
        if (sceneId != 1) {
            loadStrings(stringIds);
        }

        // The board is built only once, so loadElements reach the Actor constructor only on the
        // first loadScene call.
        if (board == null) {
            board = new Actor(this, canvas, loadElements);
        }

        if (sceneId == 1) {
            // Render each character of the text as its own image
            char[] aogstring = getString(770).toCharArray();
            // Each character of string 770 gets its own grey-on-black image, as wide as the
            // character and charHeight tall, stored at Actor.glyphSlots[i]; glyphSlots needs at
            // least as many entries as the string has characters.
            for (int i = 0; i < aogstring.length; i++) {
                int ii = font.charWidth(aogstring[i]);
                Image image = Image.createImage(ii, charHeight);
                Graphics g = image.getGraphics();
                g.setFont(font);
                g.setColor(0x000000);
                g.fillRect(0, 0, ii, charHeight);
                g.setColor(0xa0a0a0);
                g.drawChar(aogstring[i], 0, 0, 0);
                Actor.images[Actor.glyphSlots[i]] = image;
            }
        }

        // Sound 1 is always requested and merged with the scene's dialog commands, which are still
        // null for scenes that set none.
        int[] sound = new int[] { 1 };
        loadSounds(mergeSorted(new int[][] { sound, dialogCommands }));
        System.gc();
    }

    public static short packColor(int argb) {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = (argb >> 0) & 0xFF;

        // Quantize each 8-bit channel to 4 bits
        a = (a * 16 / 256);
        // For a in 0 to 255, a * 16 / 256 equals a >> 4, so all four channels are truncated the
        // same way.
        r >>= 4;
        g >>= 4;
        b >>= 4;

        // Nibbles are packed A, R, G, B from high to low, e.g. 0xFF80C040 gives 15, 8, 12, 4,
        // which is 0xF8C4; any alpha of 8 or more sets bit 15, so the returned short is negative.
        return (short)((a << 12) | (r << 8) | (g << 4) | b);
    }

    public final void addDialogs(int what) {
        // Only scenes 42, 57 and 60 add anything; other values leave the board unchanged. Each
        // region takes a text from getString, an id, the constant 4 and four position and size
        // numbers.
        switch (what) {
            case 42:
                // Both regions of scene 42 share text 2053 but have different ids.
                board.addRegion(getString(2053), 249, 4, 5, 41, 49, 95);
                board.addRegion(getString(2053), 250, 4, 114, 36, 48, 100);
                return;

            case 57:
                board.addRegion(getString(3848), 318, 4, 133, 34, 41, 60);
                board.addRegion(getString(3849), 317, 4, 11, 66, 14, 34);
                board.addRegion(getString(3851), 316, 4, 63, 92, 27, 8);
                board.addRegion(getString(3852), 314, 4, 21, 111, 34, 37);
                board.addRegion(getString(3853), 315, 4, 67, 107, 88, 43);
                // The sixth region of scene 57 appears only while flags2[47] is set.
                if (flags2[47]) {
                    board.addRegion(getString(3850), 313, 4, 15, 54, 12, 11);
                }
                break;

            case 60:
                board.addRegion(getString(4359), 284, 4, 106, 144, 37, 16);
                // flags2[55] takes priority and places object 58 at (124, 67); only when it is
                // clear does flags2[56] add region 286 at that same point, so the two are never
                // both present.
                if (flags2[55]) {
                    board.addObject(124, 67, new int[]{58}, 1L, (byte) 0);
                } else if (flags2[56]) {
                    board.addRegion(getString(4361), 286, 4, 124, 67, 12, 12);
                }
                board.addRegion(getString(4362), 282, 4, 38, 88, 103, 22);
                board.addRegion(getString(4360), 285, 4, 3, 74, 27, 43);
                board.addRegion(getString(4363), 283, 4, 104, 113, 55, 23);
                board.addRegion(getString(4364), 281, 4, 86, 60, 33, 24);
                return;
        }
    }

}
