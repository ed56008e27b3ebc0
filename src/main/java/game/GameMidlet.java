/*
 * Runs the whole game as a MIDlet: the constructor records the single instance and loads data, and
 * startApp shows the MenuCanvas, sets font metrics and, on first start only, loads strings and
 * sounds and starts a thread running run(). That thread drives a frame loop of at least 70 ms:
 * while the canvas state is 8 it advances game logic, then it repaints synchronously and carries
 * out queued sound and stop requests. paintGame renders the pause transition, a story screen or
 * first-play screen, or the scrolled map with board, HUD, softkey labels and overlays. The loop
 * thread and the painting code communicate only through the shared fields below, such as mode,
 * timer, animY, combo and hitFrame.
 */
package game;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Actor;
import unnamed.MenuCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Set in the constructor before anything else runs; setPaused reaches the game through it.
     */
    public static GameMidlet instance;
    public MenuCanvas canvas = new MenuCanvas(this);
    public boolean quitRequested = false;
    /**
     * Gates game logic in run(); pauseApp clears it, so no update happens until other code sets it
     * again.
     */
    public boolean actionLatched = false;
    public boolean paintEnabled = false;

    public static Font font = null;
    public static int charHeight;
    public static boolean canvasHidden = false;
    public static String language = "en";
    public static int difficulty = 2;
    public static int cursorBlinkRate = 5;
    public String appName;
    public String appVersion;
    public String appVendor;
    /**
     * Time of the previous paintGame call in milliseconds; zero means no frame has been painted
     * yet.
     */
    public static long lastFrameTime = 0;
    public static int score;
    public static String labelText;
    public static int demoMode;
    public static String title;
    /**
     * Values 1 to 3 make paintTransition black out a strip along the bottom edge.
     */
    public static byte fadeMode = 0;
    public static int menuLength = 4;
    public static int[] menu;
    /**
     * Seven menu slots that start at -1; readAppProperties fills them with positions in menu, or
     * with small codes in slots 0, 4 and 5.
     */
    public static byte[] menuAction = {-1, -1, -1, -1, -1, -1, -1};

    public static int frameDelay = 6, frameStep = 4;
    public static int noSelection = -1;
    public static boolean gameOver = false;
    public static boolean savedNoticeShown = false;

    public static boolean restoreParkedQueue;

    public long frameCount = 0;
    public long threadStarted = 0;
    public static Random random = new Random();

    private int labelId;
    public int hitFrame = 0;

    public static boolean loading = false;
    /**
     * Left edge of the moving progress block in paintTransition; reset to 0 each time the game
     * pauses.
     */
    public static int barX = 0;
    /**
     * -1 means no full-screen colour overlay; any other value is the colour paintTransition fills
     * with. Unpausing resets it to -1.
     */
    public static int colorMask = -1;
    /**
     * Current vertical offset of the sliding HUD image; updateSlide eases it toward (10 - combo) *
     * 9.
     */
    public int animY = 0;
    public int fillColor = 0;
    public int nextScene = 0;
    /**
     * Id of the current scene, set by loadScene; canLeaveScene and canAct test it. State 25 with
     * type 5 sets it to 35 before leaving for the map.
     */
    public int currentScene = -1;
    /**
     * Zero is normal play; any other value makes run() call update() instead of board logic, and
     * values 1 and 2 select a wipe in paintWipe.
     */
    public byte mode = 0;
    /**
     * Row in pixels where the wipe boundary currently sits in paintWipe.
     */
    public short timer = 0;
    public int loadDelay = 10;

    public static final int[] unlockIds = {0x09, 0x0A, 0x13, 0x16};
    public static final int[] mirroredBackgrounds = {0x03, 0x07, 0x12, 0x14};
    public Actor board;
    public Image backgroundImage;
    public Image[] tiles;
    public byte[] levelBytes;
    public Image footerImage;
    /**
     * Map width in pixels; together with mapHeight it drives camera clamping in
     * paintGame.
     */
    public int mapWidth;
    public int mapHeight;
    public int mapOffset;

    public static int[] mirroredImages;
    public static int[] mirrorSources;
    public static boolean[] flags;
    public static final String[] characterNames = {"ben", "moon", "karen"};
    public short[][] layouts;

    public String[] strings;
    public Vector entries;

    public int playerX;
    public int playerY;

    public int selected;
    public int fullHeight;

    public int focusedId;
    public byte blinkCounter;
    public boolean cursorVisible;
    public boolean dialogOpen = false;
    public boolean confirmPending;

    public String[] labels;
    /**
     * Grows by offset in afterAction and is clamped in paintItems so the panel never overlaps
     * the footer.
     */
    public int contentHeight;

    public int itemCount;
    /**
     * Pixel offset of the list; paintItems starts the first row this many pixels above the list
     * top.
     */
    public int scrollY;
    public boolean animate = false;

    public Vector messageQueue;

    public static Vector activeSprites;
    public int currentScreen;
    public int scrollTarget;
    public int menuArg;
    public int savedReturn;

    /** History of opened menus, packed as Long values */
    public Vector actionStack = new Vector();

    /**
     * Each row is a list of (title id, text id) pairs; menu 10 adds one entry per pair.
     */
    public static int[][] messageScripts;
    /**
     * Same pair layout as messageScripts, used by menu 11.
     */
    public static int[][] hintScripts;
    public static byte[] levelData;
    public static int[] offsets;

    public static final short[] boxColors = {0x00, 0xF0, 0x0F, 0x0FF0, 0x0F0F, 0x0F00};
    public static final byte[] defaultOrder = {0x03, 0x01, 0x00, 0x02};

    public static byte[] codes;
    public static int[] presetB;
    public static final byte[] episode0Items = {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] episode1Items = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] episode2Items = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Equal to the length of episode0Items, 23; counters, counts and itemQueue are sized from it.
     */
    public static final byte inventorySize = (byte) episode0Items.length;
    /**
     * Maps an item index to its icon in Actor.itemIcons; types 4 and 1 also show a remaining count
     * in the item menu.
     */
    public static byte[] itemTypes;
    public static byte[] buffer_unused;

    /**
     * Two ints per grant n: [2n] is the text id shown by menu 4 and [2n+1] is the inventory slot
     * set to 1.
     */
    public static int[] itemGrants;
    /**
     * One entry longer than inventorySize, so 24 entries.
     */
    public static int[] itemQueue = new int[inventorySize + 1];
    /**
     * Rows of item ids: state 215 scans row 0 and state 235 scans row 1 when granting items.
     */
    public static int[][] keptItemLists;
    public static int phase;
    public int characterNoticeCount = 0;
    public int combo;
    public int lives;
    public byte[] counters = new byte[inventorySize];
    public byte[] counts = new byte[inventorySize];
    public int slotIndex;
    public boolean animating;
    /**
     * Maps each of the four slot positions to the piece currently in it; states 257 to 260 swap
     * pairs of entries.
     */
    public byte[] slotOrder;
    public byte colorIndexA;
    public byte colorIndexB;
    /**
     * -1 while no slot is picked; otherwise 0 to 3, the slot chosen by the first press of states
     * 257 to 260.
     */
    public byte selectedSlot;
    /**
     * Board cell of each piece, indexed by the piece id that slotOrder stores.
     */
    public byte[] slotCells;
    public int colorCellA;
    public int colorCellB;
    /**
     * Board cell that shows the selection marker while selectedSlot is not -1.
     */
    public byte selectionCell;
    public int cols;
    public int targetId;
    public int handle;
    /**
     * Board cell of each of the six buttons 288 to 293, indexed by state minus 288.
     */
    public int[] buttonCells = new int[6];
    /**
     * Passed to board.removeObject the first time state 201 is examined in chapter 1.
     */
    public int buttonIndex;
    /**
     * Indices 15 and 17 decide whether paintWipe draws two extra overlay images when nextScene is 24.
     */
    public static boolean[] flags2 = new boolean[67];
    public static boolean debugDraw = false;
    /**
     * The episode, 0 to 2, which picks the character file; several states branch on it.
     */
    public static int episode = 0;
    public static boolean firstPlay;
    public static int introSlide;
    public int subMap = 1;
    public static int drawX;
    public static int drawY;
    public static int markerSubMap;
    public static int markerImage = 103;
    public int drawOffset = 0;
    public int scrollOffset = 0;
    public boolean hasError;
    public static int levelIndex;

    public static int[][] storyScreens;

    public static int storyScreen;

    public static int storyPage;
    public static int deadlineFrame;
    public static boolean interrupted;
    public static boolean storyShown;
    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    /**
     * -1 means no pending music request; run() plays the given value once and resets it to -1.
     */
    public static int pendingSound = -1;
    /**
     * Request to stop sound, honoured and cleared by run() on the next frame.
     */
    public static boolean stopSoundRequested = false;
    private static byte[][] sounds = new byte[5][];
    private static Player player;


    /**
     * Stores the instance first so code reached from readData can already use it. Each image load
     * has its own try block, so a missing resource is printed and the next step still runs.
     */
    /**
     * Scroll arrows of the canvas's text screen; null when the image could not be loaded.
     */
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    /**
     * Baseline of the canvas's soft-key labels, the same place paintGame draws its own.
     */
    public int softKeyY = MenuCanvas.screenHeight - 2;
    /**
     * Set once the main menu has been painted.
     */
    public static boolean menuShown;

    /**
     * The canvas calls this when it is shown or hidden: no sound plays while it is hidden.
     */
    public static void checkInterrupt() {
        if (canvasHidden) {
            stopSound();
        }
    }

    public GameMidlet() {
        instance = this;
        try {
            arrowDownImage = Image.createImage("/arrow_down.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            arrowUpImage = Image.createImage("/arrow_up.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        readData();
        readAppProperties();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Sound is stopped in both branches. Outside the menu, when the canvas state is 2 the frame
     * counter is overwritten with deadlineFrame, and actionLatched is cleared so the loop stops
     * advancing game logic.
     */
    public final void pauseApp() {
        if (loading) {
            stopSound();
        } else {
            if (MenuCanvas.screenState == MenuCanvas.SCREEN_SPLASH) {
                frameCount = deadlineFrame;
            }
            stopSound();
            actionLatched = false;
        }
    }

    /**
     * The AMS may call startApp again after each pause, so display, font and footer setup are
     * repeated every time while the block below runs only once.
     */
    public final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Line height used for text layout: the small system font height plus the canvas padding.
        charHeight = font.getHeight() + MenuCanvas.lineSpacing;

        canvas.updateSize();
        appName = getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");

        try {
            footerImage = Image.createImage("/bigScreenHUD.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // threadStarted is set to 1 before the thread starts, so a later startApp after a resume
        // neither reloads resources nor starts a second loop thread.
        if (threadStarted == 0) {
            //Application initialization
            loadStrings(new int[]{0x04, 0x25, 0x21, 0x22, 0x16, 0x2C, 0x17, 0x18,
                    0x14
            });

            loadSounds(new int[]{1, 0});

            frameCount = 0;
            threadStarted = 1;
            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Calling hideNotify then showNotify reruns the canvas visibility handling without a real
     * display change; paintGame does the same after long gaps between frames.
     */
    public final void refreshDisplay() {
        canvas.hideNotify();
        canvas.showNotify();
    }

    /**
     * The outer loop survives exceptions thrown inside a frame: each one is printed and costs one
     * of ten allowed failures, and the tenth calls quit(). Both loops end once quit sets
     * quitRequested.
     */
    public final void run() {
        int errorCount = 10;
        paintEnabled = true;

        while (!quitRequested) {
            try {
                while (!quitRequested) {
                    // Deadline for this frame; the yield loop below waits for it, so one frame
                    // takes at least 70 ms, about 14 frames per second at most.
                    long frameTime = System.currentTimeMillis() + 70;
                    if (MenuCanvas.screenState == MenuCanvas.SCREEN_PLAYING) {

                        // In state 8, logic runs only while latched and no story screen shows. In
                        // mode 0, key -2 is acted on only when the board is not choosing, has no
                        // selected item and no dialog is open; it is marked consumed, then either
                        // goes back to lastCursor with transition 3 when currentScene is 4, or
                        // navigates to 0.
                        if (actionLatched && !storyShown) {
                            if (mode != 0) {
                                update();
                            } else {
                                int key = canvas.pollKey();
                                if (key == -2 && !board.choosing && board.heldToken == -1 && !dialogOpen) {
                                    canvas.keyConsumed = true;
                                    if (currentScene == 4) {
                                        setState(lastCursor, (byte) 3);
                                    } else {
                                        navigate(0);
                                    }
                                }
                                // Board logic and the HUD slide advance every frame in mode 0,
                                // whether or not a key arrived.
                                board.update();
                                updateSlide();
                            }
                        }

                        // Dialog input is handled even when logic is not latched, as long as the
                        // canvas is in state 8.
                        if (dialogOpen) {
                            handleInput(false);
                        }
                    }

                    // serviceRepaints blocks until the paint finishes, so the frame is drawn
                    // before the deadline wait begins.
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (MenuCanvas.screenState != MenuCanvas.SCREEN_PLAYING) {
                        canvas.handleAction();
                    }
                    // While a story screen is interrupted, its deadline moves on with the frames.
                    if (storyShown && interrupted) {
                        deadlineFrame++;
                    }
                    if (pendingSound != -1) {
                        playSound(pendingSound);
                        pendingSound = -1;
                    }
                    if (stopSoundRequested) {
                        stopSound();
                        stopSoundRequested = false;
                    }


                    while (System.currentTimeMillis() < frameTime) {
                        Thread.yield();
                    }

                    frameCount++;
                    // A pending resume refresh is applied only in mode 0, and only outside the
                    // menu or during first play; the flag is cleared first so it happens once.
                    if ((!loading || firstPlay) && MenuCanvas.deferredRedraw && mode == 0) {
                        MenuCanvas.deferredRedraw = false;
                        refreshDisplay();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCount--;
                if (errorCount <= 0) {
                    quit();
                }
            }
        }
    }

    /**
     * Setting quitRequested ends both loops in run() after the current frame, then the AMS is told the
     * MIDlet is gone.
     */
    public final void quit() {
        quitRequested = true;
        notifyDestroyed();
    }

    // Scales the unsigned 32-bit random value into [0, range)
    public static int randomInt(int range) {
        // Masking with 0xFFFFFFFFL turns the signed int into an unsigned value in [0, 2^32).
        long l1 = random.nextInt() & 0xFFFFFFFFL;
        // Taking the top 32 bits of l1 * range gives floor(l1 * range / 2^32). For example l1 =
        // 2^31 with range 20 gives 10; range 0 always gives 0.
        return (int) ((l1 * range) >> 32);
    }

    /**
     * In-place bubble sort; null returns at once, and arrays of length 0 or 1 skip the loop. Each
     * pass moves the largest remaining value to index last, and sorting stops early after a pass
     * with no swaps. swaps starts at -1 so the first pass always runs. Example {3,1,2}: the first
     * pass gives {1,2,3} with two swaps, the second pass swaps nothing and ends the sort.
     */
    public static void sortAscending(int[] values) {
        if (values == null) {
            return;
        }
        int swaps = -1;
        for (int last = values.length - 1; last > 0 && swaps != 0; last--) {
            swaps = 0;
            for (int idx = 0; idx < last; idx++) {
                int left = values[idx];
                int right = values[idx + 1];
                if (left > right) {
                    values[idx] = right;
                    values[idx + 1] = left;
                    swaps++;
                }
            }
        }
    }

    public final void paintGame(Graphics g) {
        long timenow = System.currentTimeMillis();

        if (lastFrameTime == 0) {
            lastFrameTime = timenow;
        }

        // A gap of more than 8 s between paints in the menu, or 1.6 s in play, is treated as the
        // display having been hidden, so canvas visibility is refreshed. The timestamp is taken
        // after the check so the gap is measured from paint to paint.
        if ((loading && timenow - lastFrameTime > 8000) || (!loading && timenow - lastFrameTime > 1600)) {
            canvas.hideNotify();
            canvas.showNotify();
        }
        lastFrameTime = System.currentTimeMillis();

        // The clip is reset because the helpers below narrow it for their own drawing.
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        // A wipe is drawn only for modes other than 0 and 5, and only when no colour overlay is
        // active.
        if (mode != 0 && mode != 5) {
            if (colorMask == -1) {
                paintWipe(g);
            }
        }
        // While paused only the transition is drawn; the return skips the map, dialog and softkey
        // labels.
        if (loading) {
            paintTransition(g);
            return;
        }
        if (storyShown) {
            drawScreen(g);
        } else if (firstPlay) {
            renderScene(g);
            // Input is processed during first play except on screens 0, 14 and 17 to 21.
            if (currentScreen != 0 && currentScreen != 17 && currentScreen != 18 && currentScreen != 19 && currentScreen != 20 && currentScreen != 21 && currentScreen != 14) {
                processInput();
            }
        } else {
            int cameraX = 0;
            int cameraY = 0;

            // Scroll map if it's larger than the screen
            if (mapWidth > MenuCanvas.screenWidth || mapHeight > MenuCanvas.screenHeight) {
                // Start with the camera centred on the map; the halved difference is how far the
                // map overhangs each side.
                int offsetX = (mapWidth - MenuCanvas.screenWidth) >> 1;
                int offsetY = (mapHeight - MenuCanvas.screenHeight) >> 1;

                // The camera is pulled toward the focused object by three quarters of half its
                // distance from the map centre. Example with map width 320 and screen 240: offsetX
                // is 40; an object at x = 60 gives (160 - 60) >> 1 = 50, then 50 * 6 >> 2 = 75, so
                // offsetX = -35, which the clamp below raises to 0.
                if (board != null && board.focusIndex != -1) {
                    offsetX -= (((((mapWidth >> 1) - board.objectX[board.focusIndex]) >> 1)) * 6) >> 2;
                    offsetY -= (((((mapHeight >> 1) - board.objectY[board.focusIndex]) >> 1)) * 6) >> 2;

                }

                // Clamping to [0, map size - screen size] keeps the view inside the map on both
                // axes.
                cameraX = Math.max(0, Math.min(offsetX, mapWidth - MenuCanvas.screenWidth));
                cameraY = Math.max(0, Math.min(offsetY, mapHeight - MenuCanvas.screenHeight));
            }

            // A background image takes priority over tiles; the black fill first covers whatever
            // the centred image leaves uncovered.
            if (backgroundImage != null) {
                g.setColor(0x00000000);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                // background centered on the map, shifted by the camera
                g.drawImage(backgroundImage, -cameraX + (mapWidth >> 1), -cameraY + (mapHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

            } else if (levelBytes != null) {
                drawTiles(g, cameraX, cameraY);
            }

            if (board != null) {
                board.paint(g, cameraX, cameraY);
                // The HUD is shown when the focused object has type 6 or 7, or when an item is
                // selected.
                if ((board.focusIndex != -1 && (board.values[board.focusIndex] == 6 || board.values[board.focusIndex] == 7)) || board.heldToken != -1) {
                    drawHud(g);
                }
            }
            if (debugDraw) {
                MenuCanvas.drawMultilineText(g, getString(0x2C0D), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 0x00EBE2B3, 0x21);
            }
            // The footer always sits at a fixed y of 176, whatever the screen height.
            g.drawImage(footerImage, 0, 176, Graphics.TOP | Graphics.LEFT);
        }

        if (hitFrame > 0) {
            paintHitFlash(g);
        }
        if (dialogOpen) {
            // Black text is used on a story screen or when currentScene is 4 or 2, but the
            // isOutdoorScene test below switches back to white in every scene that is not outdoors
            // while no story screen shows.
            if (storyShown || currentScene == 4 || currentScene == 2) {
                g.setColor(0);
            } else {
                g.setColor(0x00FFFFFF);
            }
            if (!isOutdoorScene(currentScene) && !storyShown) {
                g.setColor(0x00FFFFFF);
            }
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setFont(font);
            switch (currentScreen) {
                case 0x00:
                case 0x02:
                case 0x0C:
                case 0x0E:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                    // The current colour is saved and restored around the white softkey labels so
                    // paintItems draws with the colour chosen above. Screen 0x15 omits the left
                    // label and screen 0x0C the right one.
                    int color = g.getColor();
                    g.setColor(0xFFFFFF);
                    if (currentScreen != 0x15) {
                        MenuCanvas.drawMultilineText(g, getString(0x040A), 1, MenuCanvas.screenHeight - 1, 0, -1, 0x00EBE2B3, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    if (currentScreen != 0x0C) {
                        MenuCanvas.drawMultilineText(g, getString(0x0400), MenuCanvas.screenWidth - 2, MenuCanvas.screenHeight, 0, -1, 0x00EBE2B3, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    g.setColor(color);
                    break;
                case 0x01:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                case 0x0D:
                case 0x0F:
                case 0x10:
                    // Left soft-key label
                    if (!isOutdoorScene(currentScene)) {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(getString(0x0407), 2, MenuCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);

                    break;
            }
            paintItems(g);

        } else if (!storyShown) {
            if (mode == 0) {
                if (currentScene == 4 || currentScene == 2) {
                    g.setColor(0x00FFFFFF);
                } else {
                    g.setColor(0x00FFFFFF);
                }
                g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                g.setFont(font);
                if (firstPlay) {
                    g.drawString(getString(0x0405), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(getString(0x040B), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

                } else {
                    // With no choice or selection in progress, the right label depends on currentScene,
                    // and the left one appears only when currentScene is 4 and the focused object has
                    // type 1. Otherwise a fixed pair of labels is shown.
                    if (!board.choosing && board.heldToken == -1) {
                        if (currentScene == 4) {
                            labelId = 0x0400;
                        } else {
                            labelId = 0x0408;
                        }
                        if (currentScene == 4 && board.focusIndex != -1 && board.values[board.focusIndex] == 1) {
                            g.drawString(getString(0x040A), 2, MenuCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                        }

                        g.drawString(getString(labelId), MenuCanvas.screenWidth - 2, MenuCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        g.setColor(0x00FFFFFF);
                        g.drawString(getString(0x040A), 2, MenuCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawString(getString(0x0400), MenuCanvas.screenWidth - 2, MenuCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    }

                }

            }

        }
    }


    /**
     * Stamping lastFrameTime keeps paintGame from treating the time spent paused as a display gap.
     * Leaving the pause polls once and marks the key consumed, so a key pressed during the pause
     * is not acted on.
     */
    public final void setPaused(boolean paused) {
        lastFrameTime = System.currentTimeMillis();
        loading = paused;
        if (loading) {
            barX = 0;
        } else {
            colorMask = -1;
            canvas.pollKey();
            canvas.keyConsumed = true;

            // While the canvas is hidden, unpausing also navigates to 0 and sets interrupted, which
            // starts deadlineFrame moving on while storyShown is set.
            if (canvasHidden) {
                instance.navigate(0);
                interrupted = true;
            }
        }
    }

    public final void paintTransition(Graphics g) {
        if (fadeMode >= 1 && fadeMode <= 3) {
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            g.setColor(0x0000);
            // The height expression reduces to 20, so this blacks out the bottom 20 pixels.
            g.fillRect(0, MenuCanvas.screenHeight - 20, MenuCanvas.screenWidth, MenuCanvas.screenHeight - (MenuCanvas.screenHeight - 20));
        }
        if (colorMask != -1) {
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

            g.setColor(colorMask);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        }
        // moving progress bar along the bottom edge
        int barY = MenuCanvas.screenHeight - 6;
        int barWidth = 20;
        int barHeight = 6;
        int step = 3;

        // The clip limits drawing to the 6-pixel track until it is restored at the end of the
        // method.
        g.setClip(0, barY, MenuCanvas.screenWidth, 6);
        g.setColor(0x0000);
        g.fillRect(0, barY, MenuCanvas.screenWidth, 6);
        g.setColor(0xCDCDCD);
        g.fillRect(0, barY + 1, MenuCanvas.screenWidth, 4);
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);

        if (barX < MenuCanvas.screenWidth) {
            barX += step;
        } else {
            barX = -barWidth;
        }
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    }

    /**
     * The map is a 16 by 16 grid of 16-pixel tiles, 256 pixels square, stored row by row in
     * levelBytes. cameraX >> 4 picks the first column and cameraX & 15 the sub-tile shift.
     * Example: cameraX = 40 gives column 2 drawn at x = -8, covering map pixels 32 to 47.
     */
    public final void drawTiles(Graphics g, int cameraX, int cameraY) {
        int tileX = 0;
        int tileY = 0;
        int drawW = MenuCanvas.screenWidth;
        int drawH = MenuCanvas.screenHeight;
        int tileStartX = cameraX >> 4;
        int tileStartY = cameraY >> 4;
        int mapLeft = tileX - cameraX;
        int mapTop = tileY - cameraY;
        int mapRight = mapLeft + 256;
        int mapBottom = mapTop + 256;
        int startX = tileX - (cameraX & 15);
        int startY = tileY - (cameraY & 15);
        int tileRow = tileStartY;
        for (int y = startY; y < drawH; y += 16, tileRow++) {
            int tileCol = tileStartX;
            for (int x = startX; x < drawW; x += 16, tileCol++) {
                // Cells outside the 256-pixel map are skipped, so with a non-negative camera, as
                // paintGame clamps it, mapIndex stays within 0 to 255.
                if (y < mapTop || y >= mapBottom || x < mapLeft || x >= mapRight) {
                    continue;
                }

                int mapIndex = tileRow * 16 + tileCol;
                // The byte is read unsigned, so tile numbers run from 0 to 255.
                int tileIndex = levelBytes[mapIndex] & 0xFF;
                g.drawImage(tiles[tileIndex], x, y, 0);
            }
        }
    }


    /**
     * The second image is clipped to a 13 by 9 window and shifted up by animY, so updateSlide
     * scrolls which part of it shows. Five red bars follow, each 6 pixels right, 2 pixels shorter
     * and 2 lower, so all their bottoms line up at y = 16.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.drawImage(Actor.images[11], 2, 5, 0);
        g.setClip(22, 5, 13, 9);
        g.drawImage(Actor.images[13], 22, 5 - (animY), 0);
        int x = 145;
        int y = 2;
        int h = 14;
        // Bars with index at or above 5 - lives are filled: lives 2 fills bars 3 and 4, 0
        // fills none, and 5 or more fills all.
        int filled = 5 - lives;
        int i = 0;
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.setColor(0xff0000);
        while (i < 5) {
            if (i >= filled) {
                g.fillRect(x, y, 4, h);
            }
            x += 6;
            h -= 2;
            y += 2;
            i++;
        }
    }


    private void updateSlide() {
        // combo 10 gives target 0 and combo 0 gives 90. animY moves 2 pixels per frame and snaps
        // once within 3. Example: target 27 from 33 goes 31, 29, then snaps to 27.
        int target = (10 - combo) * 9;
        int diff = target - animY;
        if (Math.abs(diff) < 3) {
            animY = target;
            // On arrival while animating, one unit of counters[1] is turned into a combo step and
            // the board is triggered, moving the target 9 pixels up for the next slide. This
            // repeats until combo hits 10 or counters[1] runs out.
            if (animating) {
                if (combo != 10 && counters[1] != 0) {
                    combo++;
                    counters[1]--;
                    board.dropIfUsedUp((byte) 1);
                } else {
                    animating = false;
                }
            }
        } else {
            animY += diff < 0 ? -2 : 2;
        }
    }

    /**
     * Nothing is drawn without a background image, even when mode asks for a wipe.
     */
    private void paintWipe(Graphics g) {
        if (backgroundImage == null) {
            return;
        }
        switch (mode) {
            case 1: {
                g.setColor(fillColor);
                // Mode 1 covers the rows above timer with fillColor, then eight one-pixel rows at
                // random up to 19 pixels below timer give the edge a ragged look.
                g.fillRect(0, 0, MenuCanvas.screenWidth, timer);
                for (int i = 0; i < 8; i++) {

                    int offset = timer + randomInt(20);
                    g.fillRect(0, offset, MenuCanvas.screenWidth, 1);

                }
                break;
            }
            case 2: {
                // Mode 2 blacks out everything below timer and shows the background and board
                // above it. Eight random one-pixel scanlines within 20 pixels below timer then
                // redraw the background, roughening the boundary.
                g.setClip(0, timer, MenuCanvas.screenWidth, MenuCanvas.screenHeight - timer);

                g.setColor(0x000000);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

                g.setClip(0, 0, MenuCanvas.screenWidth, timer);
                g.drawImage(backgroundImage, mapWidth >> 1, mapHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (nextScene == 24) {
                    if (!flags2[15]) {
                        g.drawImage(Actor.images[45], 59, 49, Graphics.TOP | Graphics.LEFT);
                    }
                    if (!flags2[17]) {
                        g.drawImage(Actor.images[43], 58, 75, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (board != null) {
                    board.paint(g, 0, 0);
                }
                for (int i = 0; i < 8; i++) {
                    g.setClip(0, timer + randomInt(20), MenuCanvas.screenWidth, 1);
                    g.setColor(0x000000);
                    // When defeated the scanline clears the full screen height, otherwise only the
                    // map height.
                    if (storyShown) {
                        g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    } else {
                        g.fillRect(0, 0, MenuCanvas.screenWidth, mapHeight);
                    }
                    g.drawImage(backgroundImage, mapWidth >> 1, mapHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (nextScene == 24) {
                        if (!flags2[15]) {
                            g.drawImage(Actor.images[45], 59, 49, Graphics.TOP | Graphics.LEFT);
                        }
                        if (!flags2[17]) {
                            g.drawImage(Actor.images[43], 58, 75, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * hitFrame is a frame number, compared with frameCount rather than wall time. Until two frames
     * past it the screen is tiled with image 104. After that hitFrame is reset to 0, which stops
     * paintGame calling this method. Example: hitFrame = 100 tiles during frames before 102 and
     * clears at 102.
     */
    public final void paintHitFlash(Graphics g) {
        long timenow = frameCount;
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (timenow < hitFrame + 2) {
            int cellW = Actor.images[104].getWidth();
            int cellH = Actor.images[104].getHeight();

            for (int x = 0; x < MenuCanvas.screenWidth; x += cellW) {
                for (int y = 0; y < MenuCanvas.screenHeight; y += cellH) {
                    g.drawImage(Actor.images[104], x, y, 0);
                }
            }
            return;
        } else if (timenow < (hitFrame + 2 + 0)) {
            g.setColor(0xFC0D0D);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            return;
        } else {
            hitFrame = 0;
        }
    }
	public static int keyPressed = -1;
	/**
	 * Row index of the current selection in entries, moved by the up and down keys in handleInput.
	 */
	private int end;
	/**
	 * -1 means no row is highlighted, and arrows are only drawn in that case; otherwise the entry
	 * whose id equals it gets a grey band.
	 */
	public int cursor;
	public byte count2;
	public boolean flash;
	/**
	 * Becomes true once any entry with an id other than -1 is added; after that, confirm requires
	 * the selection to carry an id.
	 */
	private boolean mpqState;
	private int offset;
	public int viewHeight;
	public boolean animateCursor = false;
	/**
	 * Queue parked while a sub-menu runs; handleInput moves it back into messageQueue when
	 * actionStack empties and restoreParkedQueue is set.
	 */
	public static Vector parkedQueue;
	public int parkedScreen;
	public int parkedMenuArg;
	private int extData;

	/**
	 * Changes game state to specified mode
	 * 
	 * @param id - mode/level id
	 * @param newMode - The new mode
	 */
	public final void setState(int id, byte newMode)
	{
		// Every state change restarts the timer, so update measures the new mode from zero.
		timer = 0;
		nextScene = id;
		mode = newMode;

		switch(mode)
		{
			case 2:
				// load the scene, repainting the screen between the steps
				canvas.repaint();
				canvas.serviceRepaints();
				loadScene(nextScene);
				canvas.repaint();
				canvas.serviceRepaints();
				addSceneObjects();
				canvas.repaint();
				canvas.serviceRepaints();
				// Clears any key code recorded before or during the load.
				keyPressed = -1;
				break;

			default:
				break;
		}
	}
	
	public final void update() {
		// check if current mode should end
		switch (mode) {
		// When its timer is zero, mode 3 switches to mode 2 at once. setState zeroes the timer and
		// sets mode to 2, and the fall-through then starts counting that mode.
		case 3:
			if (timer == 0) {
				reset();
				setState(nextScene, (byte)2);
			}
			// falls through
		case 1:
		case 2:
		{
			// Example: with mapHeight 50 the timer reads 10, 20 and so on, and passes the limit on
			// the sixth call, at 60.
			timer += 10;
			int limit;
			if (storyShown) {
				limit = MenuCanvas.screenHeight + 20;
			}
			else {
				limit = mapHeight;
			}
			if (timer > limit) {
				// When mode 1 expires, setState loads the scene and leaves mode at 2, so timing
				// starts again. When mode 2 expires, updateState runs and the machine goes idle.
				if (mode == 1) {
					reset();
					setState(nextScene, (byte)2);
				}
				else if (mode == 2) {
					updateState();
					mode = 0;
				}
				timer = 0;
			}
			break;
		}

		// Mode 4 loads and finishes within one call, without the repaints and timing of mode 2.
		case 4:
			reset();
			loadScene(nextScene);
			addSceneObjects();
			updateState();
			mode = 0;
			timer = 0;
			break;

		// Starting from 10, ten calls count down and the eleventh loads the scene, forces idle
		// mode and restores the counter.
		case 5:
			if (loadDelay == 0) {
				reset();
				setState(nextScene, (byte)2);
				mode = 0;
				updateState();
				loadDelay = 10;
				break;
			}
			loadDelay--;
			break;

		default:
			break;
		}

		// Any path that ends in mode 0 unpauses, including a mode that was already 0 on entry.
		if (mode == 0) {
			setPaused(false);
		}
	}
	
	// load background
    public final void loadBackground(int bgType) {
		// Entries before bgType are skipped by their length. If bgType is past the count or
		// reading fails, backgroundImage stays null.
		backgroundImage = null;

		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/backs.bin"));
	    	
	    	int num = in.readUnsignedShort();
	    	for (int i = 0; i < num; i++) {
	    		int length = in.readUnsignedShort();
	    		if (bgType != i) {
	    			in.skip(length);
	    			continue;
	    		}
				byte[] col = new byte[length];
				in.readFully(col);
				backgroundImage = Image.createImage(col, 0, length);
				// A listed background is doubled to full width by mirroring.
				if (lastIndexOf(mirroredBackgrounds, 0, mirroredBackgrounds.length, bgType) >= 0) {
					backgroundImage = mirrorImageDouble(backgroundImage);
				}
				break;
	    	}

			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Builds a mutable screen-sized image, so later drawing into backgroundImage works the same as
	 * with a loaded background.
	 */
	public final void fillBackground(int color) {
		backgroundImage = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		Graphics g = backgroundImage.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
	}
	
	/**
	 * Copies one column per pass. The clip admits only column i, and drawing the source at x = 2i
	 * + 1 - width puts source column width - 1 - i there. Example: for width 4 and i = 0 the
	 * source is drawn at -3, so source column 3 lands in column 0.
	 */
	public static Image mirrorImage(Image in) {
		int width = in.getWidth();
		int height = in.getHeight();
		// create backwards image
		Image out = Image.createImage(width, height);
		Graphics g = out.getGraphics();
		for (int i = 0; i < width; i++) {
			g.setClip(i, 0, 1, height);
			g.drawImage(in, 0 - ((width - 2 * (i + 1))) - 1, 0, 0);
		}
		return out;
	}

	/**
	 * The right half uses the same trick, offset by the original width W. Column W + i receives
	 * source column W - 1 - i because the source is drawn at x = 2i + 1. Example: for W = 4 and i
	 * = 0, source column 3 lands in column 4, next to the unchanged copy.
	 */
	public static Image mirrorImageDouble(Image in) {
		int width = in.getWidth();
		int height = in.getHeight();
		// original on the left, mirrored copy on the right
		Image out = Image.createImage(width * 2, height);
		Graphics g = out.getGraphics();
		g.drawImage(in, 0, 0, 0);
		for (int i = 0; i < width; i++) {
			g.setClip(width+i, 0, 1, height);
			g.drawImage(in, (width-((width - 2 * (i+1)))) - 1, 0, 0);
		}
		return out;
	}
	
	// searches backwards, returns -1 when not found
	public static int lastIndexOf(int[] array, int off, int len, int v) {
		// Scans from off + len - 1 down to off, so with duplicates the last match wins. A len of 0
		// returns -1 without reading the array.
		for (int i = off + len - 1; i >= off; i--) {
			if (v == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keeps only the indices in unique, or every index when unique is null. Any non-null
	 * prevImages entry is reused, and images listed in mirroredImages are mirrored from their
	 * source in mirrorSources instead of being decoded. When given, unique is widened with the
	 * source of every listed reflection.
	 */
	public final Image[] loadImages(Image[] prevImages, int[] unique, String name) throws IOException {
		int[] diffNew = null;
		int[] diffOld = null;
		int count = 0;
		if (unique != null) {
			diffNew = new int[mirroredImages.length];
			diffOld = new int[mirroredImages.length];
			int[] rogueImages = new int[mirrorSources.length];
			int rogueLength = 0;
			for (int i = 0; i < unique.length; i++) {
				int idx;
				if ((idx = lastIndexOf(mirroredImages, 0, mirroredImages.length, unique[i])) >= 0) {
					// remember reflections whose source comes later in the file
					if (mirrorSources[idx] > mirroredImages[idx]) {
						// At the same position, diffNew holds a later source and diffOld its
						// reflection, so the reflection can be filled in once the source is
						// decoded.
						diffNew[count] = mirrorSources[idx];
						diffOld[count] = mirroredImages[idx];
						count++;
					}
					rogueImages[rogueLength++] = mirrorSources[idx];
				}
			}
			int[] newImages = new int[rogueLength];
			System.arraycopy(rogueImages, 0, newImages, 0, rogueLength);
			unique = mergeSorted(new int[][] { 
					unique,
					newImages // append reflection sources to list too
			});
		}
		// The read loop walks unique with ptr in step with i, which needs ascending order.
		sortAscending(unique);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
				"/" + name
				));

		int num = in.readUnsignedShort();
		Image[] images = new Image[num];
		int ptr = 0;
		for (int i = 0; i < num; i++) {
			int length = in.readUnsignedShort();
			Image image = null;
			// Example: unique {2, 5} reads images 2 and 5 and skips the bytes of every other
			// index. Once ptr passes the end, everything after is skipped.
			if (unique != null && (ptr >= unique.length || unique[ptr] != i)) {
				// skip non-required images
				in.skip(length);
			}
			else {
				ptr++;
				// read previous picture to keep
				if (prevImages != null && (i < prevImages.length) && prevImages[i] != null) {
					image = prevImages[i];
					in.skip(length);
				}
				else if (unique != null) {
					int idx;
					// The source index is lower here, so it was decoded in an earlier pass of this
					// loop.
					if ((idx = lastIndexOf(mirroredImages, 0, mirroredImages.length, i)) >= 0 && images[mirrorSources[idx]] != null) {
						// reflection
						image = mirrorImage(images[mirrorSources[idx]]);
						in.skip(length);
					}
					else {
						// A reflection whose source comes later is not decoded. images[i] stays
						// null until the source arrives and fills the slot.
						if (lastIndexOf(diffOld, 0, count, i) < 0) {
							byte[] col = new byte[length];
							in.readFully(col);
							image = Image.createImage(col, 0, length);
						}
						else {
							in.skip(length);
						}
						if ((idx = lastIndexOf(diffNew, 0, count, i)) >= 0) {
							// Writes the mirror into the earlier reflection slot, which the loop
							// has already passed, so it is not overwritten.
							images[diffOld[idx]] = mirrorImage(image);
						}
					}
				}
				else if (length != 0) {
					byte[] col = new byte[length];
					in.readFully(col);
					image = Image.createImage(col, 0, length);
				}
			}
			images[i] = image;
		}

		in.close();
		return images;
	}

	public final void loadStrings(int[] unique)
	{
		// Drops the old tables and requests collection before the new arrays are built.
		layouts = null;
		strings = null;
		System.gc();
		// The layout file holds a byte count, then for each layout a byte length and that many
		// shorts, each an index into the string table. Only layouts listed in unique, or all of
		// them when unique is null, are kept.
		sortAscending(unique);
		try {
			DataInputStream in;

			Vector vector = new Vector();
			// levels
			in = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_" + characterNames[episode] + ".bin"));

			int items = in.readUnsignedByte();
			layouts = new short[items][];
			int count = items / 5;
			for (int j = 0; j < items; j++) {
				int len = in.readUnsignedByte();
				// Skipped layouts are still walked: len shorts take 2 * len bytes.
				if (unique != null && lastIndexOf(unique, 0, unique.length, j) == -1) {
					in.skip(len << 1);
				}
				else {
					layouts[j] = new short[len];
					for (int i = 0; i < len; i++) {
						short value = in.readShort();
						layouts[j][i] = value;
						// Every kept string index is queued, so the string pass knows which
						// entries to decode.
						vector.addElement(new Short(value));
					}
				}
				// During startup a repaint is forced about every fifth of the layouts. For
				// example, 20 layouts repaint at 0, 4, 8, 12 and 16.
				if (loading && count > 0 && (j % count) == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			in.close();
			
			// strings
			in = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_txt.bin"));

			// An int count is followed by modified UTF-8 entries, each led by an unsigned short
			// byte length. Reading that length lets an unwanted string be skipped.
			int total = in.readInt();
			strings = new String[total];
			int stringGroups = total / 15;
			// Stops once every queued index has been removed. removeElement takes out one
			// occurrence only, so an index queued twice keeps the vector non-empty and the loop
			// runs on to total.
			for (int j = 0; j < total && vector.size() != 0; j++) {
				if (vector.removeElement(new Short((short)j))) {
					strings[j] = in.readUTF();
				}
				else {
					in.skip(in.readUnsignedShort());
				}
				if (loading && stringGroups > 0 && (j % stringGroups) == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			in.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The high byte of id picks a layout and the low byte a slot in it, and that slot holds the
	 * strings index. Example: 0x0203 reads layouts[2][3]. Returns "-" before any strings are
	 * loaded and "---" for a string that was not kept.
	 */
	public final String getString(int id) {
		int ref = (id >> 8) & 0xFF;
		int num = id & 0xFF;
		
		return strings == null ? "-" : ((strings[layouts[ref][num]]) == null ? "---" : strings[layouts[ref][num]]);
	}
	
	// merges sorted lists into one sorted list without duplicates
	public static int[] mergeSorted(int[][] lists) {
		// Null lists are replaced with an empty array and each list is sorted in place, so the
		// caller's arrays change. Each pass takes the smallest head, and a head equal to the
		// current minimum is stepped past as a duplicate. Example: {1, 3} and {3, 4} give 1, then
		// 3 with both heads advanced, then 4; the fourth pass finds nothing and trims the result
		// to {1, 3, 4}.
		int length = 0;
		int[] empty = new int[0];
		boolean valid; // a minimum value was found
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				lists[i] = empty;
			}
			length += lists[i].length;
			sortAscending(lists[i]);
		}
		int[] idx = new int[lists.length]; // list traversal index
		int[] buf = new int[length];
		int min; // minimum value
		for (int i = 0; i < length; i++) {
			valid = false;
			min = 0;
			for (int j = 0; j < lists.length; j++) {
				if (idx[j] < lists[j].length) {
					int v = lists[j][idx[j]];
					if (v < min || !valid) {
						min = v;
						valid = true;
					}
					else if (v == min) {
						idx[j]++;
					}
				}
			}
			// Duplicates make the result shorter than the summed lengths, so the buffer is cut to
			// the i values written.
			if (!valid) {
				int[] trimmed = new int[i];
				System.arraycopy(buf, 0, trimmed, 0, i);
				buf = trimmed;
				break;
			}
			buf[i] = min;
			// remove duplicates, in every list
			for (int j = 0; j < lists.length; j++) {
				while (idx[j] < lists[j].length && lists[j][idx[j]] == min) {
					idx[j]++;
				}
			}
		}
		return buf;
	}

	/**
	 * Splits text into lines that fit the given width.
	 * 
	 * @param src text to wrap
	 * @param w maximum line width
	 * @return stringTable
	 */
	public static String[] wrapText(String src, int w)
	{
		// Builds each line in sb word by word, measured with the static font, which must already
		// be set. A line is kept only while its width is strictly below w. Whitespace ends a word
		// unless the next character is a slash or backslash; '^' ends the word and forces a line
		// break; '+' shows as a space without ending the word.
		Vector strings = new Vector(10);
		
		StringBuffer sb = new StringBuffer();
		StringBuffer text = new StringBuffer();
		byte movedChars = 0;
		int srcLen = src.length();

		int i = 0;
		while (i < srcLen) {
			char c = src.charAt(i);
			boolean space = false;
			boolean end = src.length() == i + 1;

			if (c <= ' ') {
				c = ' ';
				space = i < srcLen - 1 ? (!((src.charAt(i + 1) == '/') || (src.charAt(i + 1) == '\\'))) : false;
			}
			else if (c == '^') {
				c = ' ';
				end = true; // auto finish current line
			}
			else if (c == '+') {
				c = ' '; // hide '+'
			}

			text.append(c);

			if (space || end) {
				// separate each string block and test string widths
				while (text.length() > 0) {
					// set buffer position
					int pos = sb.length();

					// append buffer
					sb.append(text);

					// When the test fails, the word stays in text and the enclosing loop retries
					// it on a fresh line.
					boolean pass = font.stringWidth(new String(sb)) < w;

					if (pass && !end) {
						// word fits, continue with the next one
						text = new StringBuffer();
						continue;
					}

					// Reached only when the line must end or the word is too wide. With pos 0 the
					// word is alone, so it is emitted either way.
					if (pos == 0) {
						text = new StringBuffer(); // next word
						boolean cutLine = false;
						boolean hyphenAdded = false;
						
						// word alone is too long: cut it and add a hyphen
						while ((font.stringWidth(new String(sb)) >= w) || cutLine) {
							// Each round moves characters from the line end back into text until
							// three non-punctuation characters have moved, then adds a hyphen and
							// checks the width again. If the line is still too wide, the cut
							// repeats; the moved characters start the next line.
							int offset = sb.length() - 1;
							if (offset == -1) {
								break;
							}
							if (!cutLine) {
								cutLine = true;
								movedChars = 0;
								// The hyphen of the previous round is not part of the word.
								if (hyphenAdded) {
									hyphenAdded = false;
									sb.setLength(offset);
									continue;
								}
							}
							char ch = sb.charAt(offset);
							if (cutLine) {
								if (movedChars > 2) {
									cutLine = false;
									if (ch != '-') {
										sb.append('-');
										hyphenAdded = true;
									}
									continue;
								}
								sb.setLength(offset);
								text.insert(0, ch);
								if (!(ch == ' ' || ch == '.' || ch == ',' || ch == ':' || ch == '!' || ch == '?')) {
									movedChars++;
								}
							}
						}
					}
					else if (!pass) {
						// remove new word when it does not fit
						sb.setLength(pos);
					}
					else {
						// start a new word and clear the line end flag
						end = !(text = new StringBuffer()).equals(text);
					}

					// append line and clear line
					strings.addElement(new String(sb).trim());
					sb = new StringBuffer();
				}
			}

			i++;
		}
		
		// An empty src gives an empty array.
		String[] stringTable = new String[strings.size()];
		strings.copyInto(stringTable);
		return stringTable;
	}

	public final void setTextId(int textId) {
		setText(getString(textId));
	}

	public final void setText(String text) {
		// Resets scroll, selection and blink state for a fresh dialog. labels holds the heading
		// wrapped to the screen width, or null when text is null.
		entries = new Vector();
		fullHeight = 0;
		scrollTarget = 0;
		scrollY = 0;
		end = 0;
		mpqState = false;
		cursor = -1;
		contentHeight = 0;
		offset = 0;
		count2 = 0;
		flash = true;
		if (text != null) {
			labels = wrapText(text, MenuCanvas.screenWidth);
			return;
		}
		labels = null;
	}

	/**
	 * The queue is created lazily, so a null messageQueue means no message is pending.
	 */
	public final void enqueue(int[] message) {
		if (messageQueue == null) {
			messageQueue = new Vector();
		}
		messageQueue.addElement(message);
	}

	public final void queueMessage(int titleId, int textId) {
		enqueue(new int[] { titleId, textId });
	}

	public final void showNext() {
		// Shows the head without removing it; handleInput removes it when the player moves on. The
		// queue must not be empty.
		int[] vec = (int[])messageQueue.firstElement();
		if (vec[0] != -1) {
			setTextId(vec[0]);
		}
		else {
			setText(null);
		}
		for (int i = 1; i < vec.length; i++) {
			addTextId(vec[i]);
		}
	}

	public final void addTextId(int textId) {
		addEntry(-1, getString(textId));
	}

	public final void addObject(Object obj)
	{
		addEntry(-1, obj);
	}

	public final void addTextWithId(int id, int msgId) {
		addEntry(id, getString(msgId));
	}

	/**
	 * A string is wrapped to the screen width less 6 and adds one row per line. All its rows share
	 * one metadata array, so they carry the same id. The first call on an empty list sets the
	 * initial cursor. fullHeight keeps the full height, while contentHeight is capped at
	 * viewHeight. Other object types add no rows.
	 */
	public final void addEntry(int id, Object obj)
	{
		int[] entry = null;
		mpqState |= id != -1;
		if (entries.size() == 0) {
			cursor = id;
		}
		int lines = 1;
		if (obj instanceof String) 
		{
			// entry: type, id, line height
			entry = new int[] { 0, id, charHeight + 1 };
			String[] model = wrapText((String)obj, MenuCanvas.screenWidth - 6);
			for (int i = 0; i < model.length; i++)
				entries.addElement(new Object[] { entry, model[i] });
			lines = model.length;
		}
		else if ((obj instanceof Image) || (obj.getClass().getName().indexOf("Image") > -1)) {
			// entry: type, id, height, width
			Image img = (Image)obj;
			entry = new int[] { 1, id, img.getHeight() + 3, img.getWidth() };
			entries.addElement(new Object[] { entry, obj });
		}
		if (entry != null) {
			fullHeight += entry[2] * lines;
			contentHeight += entry[2] * lines;
			contentHeight = Math.min(contentHeight, viewHeight);
		}
	}

	/**
	 * With refreshOnly false the key is interpreted first. Codes 56 and 50 are the characters '8'
	 * and '2' and move the selection down and up; -5, -1 and 53 confirm; -2 closes. With refreshOnly
	 * true only the position and blink are refreshed.
	 */
	public final void handleInput(boolean refreshOnly) {
		int code = canvas.pollKey();

		if (!refreshOnly) {
			switch (code) {
			case -7:
			case 56:
				// Wraps only when an id is selected and there are more than two rows; otherwise
				// the selection stops at either end.
				if (end < (entries.size() - 1)) {
					end++;
				}
				else if ((cursor != -1) && (entries.size() > 2)) {
					end = 0;
				}
				
				canvas.keyConsumed = true;
				break;

			case -6:
			case 50:
				if (end > 0) {
					end--;
				}
				else if ((cursor != -1) && (entries.size() > 2)) {
					end = entries.size() - 1;
				}

				canvas.keyConsumed = true;
				break;

			case -5:
			case -1:
			case 53:
				if (gameOver) {
					setState(32, (byte)5);
					gameOver = false;
				}
				if (currentScreen == 21) {
					return;
				}
				// Confirm works only while the selection carries an id, unless the dialog has no
				// ids at all.
				if ((mpqState && (cursor != -1)) || !mpqState)
				{
					// Stepping to the next queued message breaks out with refreshOnly true, so the
					// repositioning below runs for the new entries and handleMenuChoice is skipped.
					if (messageQueue != null && ((actionStack.isEmpty()) || (currentScreen == 13))) {
						messageQueue.removeElementAt(0);
						if (!messageQueue.isEmpty())
						{
							// going to next item
							showNext();
							afterAction(currentScreen);
							refreshOnly = true;
							break;
						}
						// no more elements in queue
						messageQueue = null;
					}
					canvas.keyConsumed = true;
					
					int choice = cursor;
					handleMenuChoice(choice);

					// These ids also run command 4, and when no actions remain stacked they close
					// the dialog and latch the action.
					if (choice == 11 || choice == 14 || choice == 15 || choice == 17 || choice == 18) {
						handleMenuChoice(4);
						if (actionStack.size() == 0) {
							dialogOpen = false;
							currentScreen = -1;
							actionLatched = true;
							messageQueue = null;
						}
					}
					if (choice == -1) {
						actionStack.removeAllElements();
					}
					// restore the saved queue
					if (actionStack.isEmpty() && restoreParkedQueue && parkedQueue != null) {
						messageQueue = new Vector();
						for (int i = 0; i < parkedQueue.size(); i++) {
							messageQueue.addElement(parkedQueue.elementAt(i));
						}
						parkedQueue.removeAllElements();
						parkedQueue = null;
						menuArg = parkedMenuArg;
						currentScreen = parkedScreen;
						showNext();
						afterAction(currentScreen);
						restoreParkedQueue = false;
					}
					
					if ((demoMode == 1 || demoMode == 2) && flags2[25]) {
						fadeMode = 1;
						MenuCanvas.textLines = wrapText(instance.getString(8452), MenuCanvas.screenWidth - 10);
						MenuCanvas.returnState = MenuCanvas.SCREEN_MESSAGE;
						actionStack.removeAllElements();
						MenuCanvas.setState(MenuCanvas.SCREEN_MESSAGE);
					}
					
					return;
				}
				break;

			case -2:
				// Screens in this list do nothing with the key except mark it consumed.
				if ((currentScreen != 12) &&
						(currentScreen != 1) &&
						(currentScreen != 3) &&
						(currentScreen != 4) &&
						(currentScreen != 5) &&
						(currentScreen != 6) &&
						(currentScreen != 7) &&
						(currentScreen != 8) &&
						(currentScreen != 9) &&
						(currentScreen != 10) &&
						(currentScreen != 11) &&
						(currentScreen != 13) &&
						(currentScreen != 15) &&
						(currentScreen != 16)) {
					if (messageQueue != null && ((actionStack.isEmpty()) || (currentScreen == 21))) {
						messageQueue.removeElementAt(0);
						if (!messageQueue.isEmpty())
						{
							showNext();
							afterAction(currentScreen);
							refreshOnly = true;
							break;
						}
						messageQueue = null;
					}
					if (currentScreen != 2) {
						handleMenuChoice(4);
					}

					if (actionStack.size() == 0) {
						dialogOpen = false;
						currentScreen = -1;
						actionLatched = true;
						messageQueue = null;
					}

					// restore the saved queue
					if (actionStack.isEmpty() && restoreParkedQueue && parkedQueue != null) {
						messageQueue = new Vector();
						for (int i = 0; i < parkedQueue.size(); i++) {
							messageQueue.addElement(parkedQueue.elementAt(i));
						}
						parkedQueue.removeAllElements();
						parkedQueue = null;
						menuArg = parkedMenuArg;
						currentScreen = parkedScreen;
						showNext();
						afterAction(currentScreen);
						restoreParkedQueue = false;
					}
				}
				canvas.keyConsumed = true;
				return;

			default: break;
			}
		}
		if (code != Integer.MIN_VALUE || refreshOnly) {
			canvas.keyConsumed = true;
			// Every row is stepped by the first entry's height, so entries must not be empty here.
			// limit is the number of rows that fit.
			int height = ((int[])((Object[])entries.elementAt(0))[0])[2]; // height of first element
			int limit = (contentHeight - offset) / height;

			scrollTarget = -height;

			// Without a selected id, end is clamped so the last screen stays full. For example, 10
			// rows with 4 visible cap end at 6.
			if (cursor == -1 && end > (entries.size() - limit)) {
				end = entries.size() - limit;
			}

			// reposition cursor
			for (int i = 0; i <= end; i++) {
				if (i == end) {
					cursor = ((int[])((Object[])entries.elementAt(i))[0])[1];
				}
				scrollTarget += height;
			}
			if (cursor != -1 && end > 0) {
				scrollTarget -= height;
				if (end >= entries.size() - 1) {
					scrollTarget -= height;
				}
			}
		}
		if (animateCursor) {
			scrollY = scrollTarget;
			// cursor blinking
			count2++;
			// With cursorBlinkRate 5, count2 reaches 6 on the sixth call, so flash flips every six
			// calls.
			if (count2 > cursorBlinkRate) {
				count2 = 0;
				flash = !flash;
			}
		}

		canvas.keyConsumed = true;
	}
    public boolean rollbackToIntro = false;
    public boolean stopped = false;
    /** Left margin of text lines in the menu panel */
    public static int textMargin = 2;
    public static String titleText;

    public static int cellHeight = 6;
    public static int separatorHeight = 2;
    public static int cellDepth = 6;
    public static int cellWidth = 4;
    public static int extraH = -1;
    public int colorFlags = 0;
    public int progress = 0;
    public int textHeight = 10;
    public String[] lines;
    public boolean actionChosen;
    /**
     * Set to 1 or 10 immediately before showScreen(11, ...) in states 186 and 226.
     */
    public static int cutsceneIndex;
    /**
     * Indexed by board.heldItem; bit i enables action option i in menu 2.
     */
    public static byte[] actionMasks;
    public static int itemQueueIndex;
    public int storedCollected;
    public int bonus;
    public int currentItem;
    public boolean itemUsed;
    public byte[] savedData;
    public byte turnsLeft;
    public byte actionsLeft;
    public byte[] mapData;
    public static boolean saving;

    public final void paintItems(Graphics g) {
        g.setFont(font);
        // The footer strip is one text line plus 2 pixels and is kept free for the buttons.
        int footer = charHeight + 2;
        // The panel is anchored to the bottom, just above the footer. This uses contentHeight before
        // the clamp below, so a panel too tall for the screen starts at the top.
        int y = MenuCanvas.screenHeight - contentHeight - 2 - footer;
        if (y < 0) {
            y = 0;
        }
        // Caps the panel to the space above the footer; for example, with a screen height of 208
        // and charHeight 14 the footer is 16 and the cap is 190.
        if (contentHeight > MenuCanvas.screenHeight - footer - 2) {
            contentHeight = MenuCanvas.screenHeight - footer - 2;
        }
        // Resets the clip to the whole screen, because a narrower clip from the list area of an
        // earlier paint would otherwise hide the top line.
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        g.setColor(0x000000);
        g.drawLine(0, y, MenuCanvas.screenWidth, y);
        y++;
        g.setColor(0xEBE2B3);
        g.fillRect(0, y, MenuCanvas.screenWidth, contentHeight);
        y++;
        g.setColor(0x000000);
        if (labels != null) {
            // The three ids compared here are the titles that openMenu uses for episodes 0, 1 and
            // 2, so each episode's messages get their own colour; any other title stays black.
            if (labels[0].equals(getString(11267))) {
                g.setColor(0x1C0E70);
            } else if (labels[0].equals(getString(11266))) {
                g.setColor(0xA30C0C);
            } else if (labels[0].equals(getString(11271))) {
                g.setColor(0xA20B8A);
            }
            for (int line = 0; line < labels.length; line++) {
                g.drawString(labels[line], textMargin, y, 0);
                y += charHeight;
            }
            // Returns to black for the line under the title, whatever colour the title used.
            g.setColor(0x000000);
            g.drawLine(0, y, MenuCanvas.screenWidth, y);
            y++;
        }

        /* list area */
        g.setClip(0, y, MenuCanvas.screenWidth, MenuCanvas.screenHeight - y - footer + 1);
        if (labels != null) {
            y += 2;
        }
        // scroll arrows
        if (animateCursor && cursor == -1 && flash) {
            if (end > 0) {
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
            // non-empty here. For example, a contentHeight of 60, an offset of 17 and 14-pixel
            // rows give 3 visible rows.
            int visibleRows = (contentHeight - offset) / ((int[]) ((Object[]) entries.elementAt(0))[0])[2];
            if (end + visibleRows < entries.size()) {
                g.setColor(0x000000);
                // The down arrow is drawn at fixed rows 173 to 176, not relative to the list, and
                // widens upward from the tip.
                g.fillRect(MenuCanvas.screenWidth - 5 - 1, 173, 5, 2);
                g.fillRect(MenuCanvas.screenWidth - 5 - 0, 175, 3, 1);
                g.fillRect(MenuCanvas.screenWidth - 5 + 1, 176, 1, 1);
            }
        }
        int rowOffset = -scrollY;
        if (entries.isEmpty()) {
            return;
        }
        Enumeration e = entries.elements();
        Object[] item = (Object[]) e.nextElement();
        int[] rowInfo = (int[]) item[0];
        // skip entries scrolled above the list area
        while (rowOffset + rowInfo[2] < 0) {
            rowOffset += rowInfo[2];
            item = (Object[]) e.nextElement();
            rowInfo = (int[]) item[0];
        }
        int rowY = y + rowOffset;
        // Draws only entries whose bottom edge fits above the footer line; an entry that would be
        // cut by the footer is not drawn at all.
        while (rowY + rowInfo[2] < MenuCanvas.screenHeight - footer + 1) {
            boolean active = cursor != -1 && rowInfo[1] == cursor;
            int block = rowInfo[2];
            if (active) {
                g.setColor(0x777777);
                // The highlight band starts 2 pixels above the row so it also covers the text
                // ascent.
                g.fillRect(0, rowY - 2, MenuCanvas.screenWidth, block + 2);
            }
            g.setColor(0x000000);
            if (rowInfo[0] == 0) {/* text */
                String text = (String) item[1];
                // Text rows use the same episode colour as the title, so a message and its heading
                // match.
                if (labels != null) {
                    if (labels[0].equals(getString(11267))) {
                        g.setColor(0x1C0E70);
                    } else if (labels[0].equals(getString(11266))) {
                        g.setColor(0xA30C0C);
                    } else if (labels[0].equals(getString(11271))) {
                        g.setColor(0xA20B8A);
                    }
                }
                g.drawString(text, textMargin, rowY, 0);
            } else if (rowInfo[0] == 1) {/* Image */
                g.drawImage((Image) item[1], 4, rowY, 0);
            }
            rowY += block;
            // Stops after the last entry even when room remains below it.
            if (!e.hasMoreElements()) {
                break;
            }
            item = (Object[]) e.nextElement();
            rowInfo = (int[]) item[0];
        }

        /* separator line above the buttons */
        g.setColor(0x000000);
        g.drawLine(0, MenuCanvas.screenHeight - footer - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - footer - 1);
    }

    public final void pushState(int other) {
        // 5632 and 5633 are the values sent by commands 21 and 20 of the handleMenuChoice default
        // branch; opening them pauses play.
        if (other == 5632 || other == 5633) {
            actionLatched = false;
        }
        // Records other in the history under a fixed high tag, so the back command has an entry to
        // drop.
        actionStack.addElement(new Long(0x15000000 | (0xffff & other) << 16));
        // Uses the full screen height instead of the three-line default that openMenu sets.
        viewHeight = MenuCanvas.screenHeight;
        queueMessage(-1, other);
        if (messageQueue != null) {
            showNext();
        }
        // Sets currentScreen to 21, which handleMenuChoice has no case for, so the choice falls
        // into the generic command switch.
        afterAction(21);
        menuArg = other;
    }

    public final void navigate(int action) {
        showScreen(action, 0);
    }

    /**
     * Opens a menu that needs no title; titleId is 0.
     */
    public final void showScreen(int action, int initValue) {
        openMenu(action, initValue, 0);
    }

    /**
     * Builds and opens the menu of the given type.
     */
    public final void openMenu(int action, int initValue, int titleId) {
        // Only these top-level menus are recorded in actionStack. Submenus such as 12 are left out, so
        // back from them returns to the last recorded menu.
        if (action == 0 || action == 20 || action == 14 || action == 17 || action == 18 || action == 19) {
            actionLatched = false;
            // Packs the action from bit 24, initValue from bit 16 and titleId in the low 16 bits;
            // handleMenuChoice command 4 unpacks it with the same shifts.
            actionStack.addElement(new Long((0xffff & action) << 24 | (0xffff & initValue) << 16 | 0xffff & titleId));
        }
        // Default room for three text lines; the item menus override it for their image.
        viewHeight = charHeight * 3 + 4;
        switch (action) {
            case 0:
                actionLatched = false;
                stopSound();
                setTextId(9475);
                addTextWithId(4, 9472);
                // The save option (command 2) is hidden on a story screen, during the intro, once
                // Actor.unlocked is set, while parkedQueue exists, or on level 6.
                if (!storyShown && !firstPlay && !Actor.unlocked && parkedQueue == null && currentScene != 6) {
                    addTextWithId(2, 9474);
                }
                addTextWithId(12, 8461);
                addTextWithId(19, 8460);
                addTextWithId(0, 9476);
                break;
            case 1:
                queueMessage(-1, 11268);
                break;
            case 2:
                setText(null);
                // With item 2 held in a scene that fails canAct(), only commands 4 and 8 are
                // offered instead of the mask-driven list.
                if (board.heldItem == 2 && !canAct(currentScene)) {
                    addTextWithId(4, 6146);
                    addTextWithId(8, 6147);
                } else {
                    for (int i = 0; i < 8; i++) {
                        int mask = 1 << i;
                        // Offers option i when its bit is set in actionMasks[board.heldItem].
                        // (0x1800 | i) equals 6144 only for i 0, so with item 1 that option also
                        // needs counters[2] > 0. Option 1 needs Actor.extendedActions or item 2 or
                        // 4.
                        if ((actionMasks[board.heldItem] & mask) > 0 && (board.heldItem != 1 || counters[2] > 0 || (0x1800 | i) != 6144)
                                && (i != 1 || Actor.extendedActions || board.heldItem == 2 || board.heldItem == 4)) {
                            // The command sent back is the bit value itself, which handleMenuChoice
                            // passes to useItem as a byte.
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
                    queueMessage(textId, textId + 1);
                    break;
                }
            case 4:
                if (episode == 0) {
                    queueMessage(11267, initValue);
                    break;
                }
                if (episode == 1) {
                    queueMessage(11266, initValue);
                    break;
                }
                if (episode == 2) {
                    queueMessage(11271, initValue);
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
                    viewHeight = charHeight * 2 + Actor.itemIcons[initValue].getHeight();
                    setTextId(11276);
                    addObject(Actor.itemIcons[initValue]);
                    if (initValue == 4) {
                        // Type 4 shows how many of 2 remain; with counters[4] at 1 the label ends
                        // in "(1)".
                        int left = 2 - counters[4];
                        addObject(getString(textId) + " (" + Integer.toString(left) + ")");
                    } else if (initValue == 1) {
                        // Type 1 counts toward 13; with bonus 10 and counters[1] at 1 it shows
                        // "(2)".
                        int left = 13 - (bonus + counters[1]);
                        addObject(getString(textId) + " (" + Integer.toString(left) + ")");
                    } else {
                        addTextId(textId);
                    }
                    break;
                }
            case 7:
                if (episode == 0) {
                    queueMessage(11267, 2050);
                    queueMessage(11267, 2051);
                    break;
                }
                if (episode == 1) {
                    queueMessage(11266, 2050);
                    queueMessage(11266, 2051);
                    break;
                }
                if (episode == 2) {
                    queueMessage(11271, 2050);
                    queueMessage(11271, 2051);
                }
                break;
            case 8:
                setText(null);
                addTextId(initValue);
                break;
            case 9:
                // The nested call opens menu 4 and runs afterAction. The outer afterAction then
                // overwrites currentScreen with 9, so the dismissal is handled as menu 9, which shows
                // the granted item.
                showScreen(4, itemGrants[initValue << 1]);
                counters[itemGrants[(initValue << 1) + 1]] = 1;
                currentItem = itemGrants[(initValue << 1) + 1];
                break;
            case 10:
                for (int i = 0; i < messageScripts[initValue].length; i += 2) {
                    queueMessage(messageScripts[initValue][i], messageScripts[initValue][i + 1]);
                }
                break;
            case 11:
                for (int i = 0; i < hintScripts[initValue].length; i += 2) {
                    queueMessage(hintScripts[initValue][i], hintScripts[initValue][i + 1]);
                }
                break;
            case 12:
                setTextId(9218);
                addTextWithId(5, 9217);
                addTextWithId(6, 9216);
                break;
            case 13:
                queueMessage(-1, 11270);
                break;
            case 14:
                setTextId(9477);
                addTextWithId(10, 1036);
                addTextWithId(11, 1030);
                break;
            case 15:
                queueMessage(-1, initValue);
                break;
            case 16:
                // Other titles add nothing, but the menu is still opened by afterAction below.
                if (titleId != 11267 && titleId != 11266 && titleId != 11271 && titleId != 11281) {
                    break;
                }
                queueMessage(titleId, initValue);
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
                end = soundEnabled ? 0 : 1;
                break;
            case 19:
                setTextId(8714);
                addTextWithId(17, 8710);
                addTextWithId(18, 8709);
                end = vibrationEnabled ? 0 : 1;
                break;
            case 20:
                setTextId(8460);
                addTextWithId(20, 8454);
                addTextWithId(21, 8451);
                break;
            default:
                break;
        }
        // The main menu (0) never consumes messageQueue.
        if (messageQueue != null && action != 0) {
            showNext();
        }
        afterAction(action);
        // Stored after afterAction so that handleMenuChoice can read which item or text this menu
        // was opened for.
        menuArg = initValue;
    }

    private void afterAction(int action) {
        if (labels != null) {
            // Title lines plus 3 pixels for the gap and the separator line drawn under them.
            offset = labels.length * charHeight + 3;
            contentHeight += offset;
        }
        // Arrows are needed when the content is taller than the panel space left under the title.
        animateCursor = contentHeight - offset < fullHeight;
        currentScreen = action;
        dialogOpen = true;
        handleInput(true);
    }

    /**
     * Handles the option chosen in the open menu.
     */
    public final void handleMenuChoice(int cmd) {
        // Closes the menu and resumes play before dispatching; the branches below may open another
        // menu at once.
        dialogOpen = false;
        actionLatched = true;
        // Clears currentScreen first, so a menu opened by a branch sets its own type without confusion
        // with this one.
        int closedMenu = currentScreen;
        currentScreen = -1;
        // Dismissing a message menu on level 6 with -1 only unlocks, with no further handling.
        if (closedMenu == 10 && currentScene == 6 && cmd == -1) {
            Actor.unlocked = true;
            return;
        }
        switch (closedMenu) {
            case 2:
                // Passes the low 16 bits of the cell under the board cursor, the held item and
                // the chosen action bit.
                useItem((int) (board.cells[board.heldToken] & 0xffffL), board.heldItem, (byte) cmd);
                return;
            case 3:
                // menuArg holds the item index menu 3 was opened with; only items 17 and 13 have
                // a follow-up message.
                if (menuArg == 17) {
                    showScreen(4, 5935);
                    return;
                }
                if (menuArg == 13) {
                    openMenu(16, 5141, 11281);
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
                MenuCanvas.setState(MenuCanvas.SCREEN_MENU_MAIN);
                return;
            case 9:
                showScreen(5, currentItem);
                return;
            case 11:
                // Strings are loaded between setPaused calls before the starting scene is entered
                // with a white fade colour.
                setPaused(true);
                colorMask = 0xFFFFFF;
                loadStrings(new int[]{4, 37, 33, 34, 22, 44, 23, 24, 20});
                setPaused(false);
                enterScreen(cutsceneIndex);
                return;
            default:
                switch (cmd) {
                    case 0:
                        // Depending on demoMode, quitting first shows a wrapped message in canvas
                        // state 7 instead of the exit menu. A count above 2 keeps whatever
                        // messageLines were already set.
                        if (demoMode > 0) {
                            switch (demoMode) {
                                case 1:
                                    MenuCanvas.textLines = wrapText(getString(8457), MenuCanvas.screenWidth - 10);
                                    break;
                                case 2:
                                    MenuCanvas.textLines = wrapText(getString(8456), MenuCanvas.screenWidth - 10);
                                    break;
                                default:
                                    break;
                            }
                            MenuCanvas.setState(MenuCanvas.SCREEN_MESSAGE);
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
                        if (actionStack.size() != 0) {
                            // Drops the entry of the menu being left; the next one is popped too,
                            // because openMenu pushes it again. For example, actionStack [0, 17]
                            // becomes [], and reopening 0 makes it [0].
                            actionStack.removeElementAt(actionStack.size() - 1);
                        }
                        if (actionStack.size() != 0) {
                            long packed = ((Long) actionStack.elementAt(actionStack.size() - 1)).longValue();
                            actionStack.removeElementAt(actionStack.size() - 1);
                            openMenu((int) (0xffffL & packed >> 24), (int) (0xffffL & packed >> 16),
                                    (int) (0xffffL & packed));
                            return;
                        }
                        // With no history left, a pending resume is only cleared and the menu
                        // stays closed.
                        if (interrupted) {
                            interrupted = false;
                            return;
                        }
                        break;
                    case 5:
                        episode++;
                        setPaused(true);
                        colorMask = 0;
                        resetGame(episode);
                        // init is true, so loading this save restarts the new episode from its
                        // beginning instead of resuming mid-level.
                        saveGame(true, true);
                        setPaused(false);
                        return;
                    case 6:
                        episode++;
                        setPaused(true);
                        colorMask = 0;
                        resetGame(episode);
                        setPaused(false);
                        return;
                    case 10:
                        // History is cleared because the game leaves the menus for canvas state 3.
                        actionStack.removeAllElements();
                        loadStrings(new int[]{4, 33, 35, 34, 22, 1, 20});
                        MenuCanvas.setState(MenuCanvas.SCREEN_MENU_MAIN);
                        break;
                    case 12:
                        navigate(17);
                        return;
                    case 13:
                        navigate(18);
                        return;
                    case 14:
                        soundEnabled = true;
                        // pendingSound 1 asks for sound to be started along with enabling it.
                        pendingSound = 1;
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
        // Layout: episode, level, inventory, counts, 67 flag bytes, then 11 bytes holding init,
        // lives, bonus, savedCursor, subMap, markerSubMap, lastCursor and the four cell sizes.
        // Every value is cast to a byte, so values outside -128 to 127 do not round-trip.
        byte[] buffer = new byte[2 + inventorySize * 2 + 67 + 7 + 4];
        try {
            // Opening with create true makes the store on the first save.
            RecordStore rs = RecordStore.openRecordStore("shsav", true);
            if (save) {
                // Repaints synchronously with saving set, so that frame is on screen while the
                // record is written, and again after it is cleared.
                saving = true;
                canvas.repaint();
                canvas.serviceRepaints();
                buffer[0] = (byte) episode;
                buffer[1] = (byte) currentScene;
                System.arraycopy(counters, 0, buffer, 2, inventorySize);
                System.arraycopy(counts, 0, buffer, 2 + inventorySize, inventorySize);
                for (int y = 0; y < 67; y++) {
                    if (flags2[y]) {
                        buffer[2 + inventorySize * 2 + y] = 1;
                    }
                }
                buffer[2 + inventorySize * 2 + 67] = (byte) (init ? 1 : 0);
                buffer[2 + inventorySize * 2 + 67 + 1] = (byte) lives;
                // Stores bonus only while counters[2] is held, otherwise the value kept in
                // storedCollected; loading mirrors this.
                if (counters[2] > 0) {
                    buffer[2 + inventorySize * 2 + 67 + 2] = (byte) bonus;
                } else {
                    buffer[2 + inventorySize * 2 + 67 + 2] = (byte) storedCollected;
                }
                buffer[2 + inventorySize * 2 + 67 + 3] = (byte) savedCursor;
                buffer[2 + inventorySize * 2 + 67 + 4] = (byte) subMap;
                buffer[2 + inventorySize * 2 + 67 + 5] = (byte) markerSubMap;
                buffer[2 + inventorySize * 2 + 67 + 6] = (byte) lastCursor;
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
                canvas.repaint();
                canvas.serviceRepaints();
            } else if (rs.getNumRecords() > 0) {
                rs.getRecord(1, buffer, 0);
                // Kept to decide whether the episode's strings must be reloaded.
                int old = episode;
                episode = buffer[0];
                currentScene = buffer[1];
                boolean restartEpisode = buffer[2 + inventorySize * 2 + 67] == 1;
                // A save made with init set first resets the episode, then the saved inventory,
                // flags and counters below are copied over the fresh state.
                if (restartEpisode) {
                    resetGame(episode);
                }
                System.arraycopy(buffer, 2, counters, 0, inventorySize);
                System.arraycopy(buffer, 2 + inventorySize, counts, 0, inventorySize);
                for (int y = 0; y < 67; y++) {
                    if (buffer[2 + inventorySize * 2 + y] == 1) {
                        flags2[y] = true;
                    } else {
                        flags2[y] = false;
                    }
                }
                lives = buffer[2 + inventorySize * 2 + 67 + 1];
                bonus = buffer[2 + inventorySize * 2 + 67 + 2];
                savedCursor = buffer[2 + inventorySize * 2 + 67 + 3];
                subMap = buffer[2 + inventorySize * 2 + 67 + 4];
                markerSubMap = buffer[2 + inventorySize * 2 + 67 + 5];
                lastCursor = buffer[2 + inventorySize * 2 + 67 + 6];
                cellHeight = buffer[2 + inventorySize * 2 + 67 + 7];
                separatorHeight = buffer[2 + inventorySize * 2 + 67 + 8];
                cellDepth = buffer[2 + inventorySize * 2 + 67 + 9];
                cellWidth = buffer[2 + inventorySize * 2 + 67 + 10];
                // Without counters[2], the loaded count moves to storedCollected and bonus restarts
                // at 0, as resetGame does for later episodes.
                if (counters[2] <= 0) {
                    storedCollected = bonus;
                    bonus = 0;
                }
                // A resumed save rebuilds the level in state 2; a restarted one leaves the scene
                // that resetGame loaded.
                if (!restartEpisode) {
                    if (episode != old) {
                        loadStrings(null); /* reload strings */
                    }
                    reset();
                    setState(currentScene, (byte) 2);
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
        currentScene = -1;
        progress = 0;
        currentScreen = -1;
        menuArg = -1;
        dialogOpen = false;
        messageQueue = null;
        board = null;
        // Keeps the current inventory as counts before it is overwritten.
        System.arraycopy(counters, 0, counts, 0, inventorySize);
        if (choice == 0) {
            System.arraycopy(episode0Items, 0, counters, 0, inventorySize);
        } else if (choice == 1) {
            System.arraycopy(episode1Items, 0, counters, 0, inventorySize);
        } else if (choice == 2) {
            System.arraycopy(episode2Items, 0, counters, 0, inventorySize);
        }
        itemUsed = false;
        turnsLeft = 3;
        actionsLeft = 2;
        mapData = null;
        savedData = null;
        // Starts at 1 because element 0 of itemQueue is the count.
        itemQueueIndex = 1;
        // Only the first episode clears every flag and starts bonus at 10; later episodes keep
        // flags and move bonus into storedCollected.
        if (choice == 0) {
            for (int i = 0; i < 67; i++) {
                flags2[i] = false;
            }
            bonus = 10;
        } else {
            storedCollected = bonus;
            bonus = 0;
        }
        lives = 5;
        // Flag 63 is cleared in every episode.
        flags2[63] = false;
        loadStrings(new int[]{4, 37, 33, 34, 22, 44, 23, 24, 20});
        // Episode 0 loads the intro images (scene 63) and runs the intro through message menu 15;
        // episodes 1 and 2 go straight to story screens 4 and 9.
        if (choice == 0) {
            loadScene(63);
            storyShown = false;
            actionLatched = false;
            dialogOpen = false;
            firstPlay = true;
            introSlide = 0;
            showScreen(15, 5161);
            return;
        }
        if (choice == 1) {
            enterScreen(4);
            return;
        }
        if (choice == 2) {
            enterScreen(9);
        }
    }

    /**
     * The last scene left that was not the map (4) or scene 3: right soft key on the map returns to
     * it, and layout 4 marks it; a negative value suppresses the position marker.
     */
    public int lastCursor;
    /**
     * The scene left by the latest scene change; state 63 returns to it.
     */
    public int savedCursor;
    
    public final void renderScene(Graphics graphics) {
        // Clear screen area first (from 0,0 to mapWidth, mapHeight)
        graphics.setColor(0x000000);
        // Only the mapWidth by mapHeight area is cleared here; the 6-pixel strip along the
        // bottom of the full canvas is blanked separately below, also in black.
        graphics.fillRect(0, 0, mapWidth, mapHeight);
        
        // Slides are centred horizontally but placed a quarter of the way down; with the 176 by
        // 176 area set by loadScene that is (88, 44).
        int centerX = mapWidth >> 1;
        int centerY = mapHeight >> 2;
        
        graphics.fillRect(0, MenuCanvas.screenHeight - 6, MenuCanvas.screenWidth, 6);
        // Slides 1 to 4 stack three images: image 8, then image 10 at a slide-specific offset,
        // then image 9 on top, so image 10 sits between the two layers; slide 0 leaves image 10
        // out.
        switch (introSlide) {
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
                graphics.drawImage(Actor.itemIcons[4], centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
                drawHud(graphics);
                break;
        }
        // The footer is anchored at y 176, directly below the 176-pixel area that loadScene sets
        // up.
        graphics.drawImage(footerImage, 0, 176, Graphics.TOP|Graphics.LEFT);
      if (labels == null) {
            paintItems(graphics);
      } else if ((currentScreen != 0 && currentScreen != 17 && currentScreen != 18 && currentScreen != 19 && currentScreen != 20 && currentScreen != 21 && currentScreen != 14)) {
          showScreen(15, 5161 + introSlide);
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
                this.canvas.keyPressed(canvas.keyOk);
                handleInput(false);
                ++introSlide;
                // After the tenth slide (index 9) the intro is marked as played and screen 0 is
                // entered; otherwise the next slide's text is requested, e.g. index 4 gives id
                // 5165.
                if (introSlide > 9) {
                    this.firstPlay = false;
                    enterScreen(0);
                } else {
                    showScreen(15, 5161 + introSlide);
                }
                break;
            case -2:
                this.canvas.keyPressed(canvas.keyOk);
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
        // The outgoing currentScene is always kept in savedCursor; lastCursor, subMap and
        // markerSubMap change only when it is neither 3 nor 4.
        savedCursor = currentScene;

        if (currentScene != 4 && currentScene != 3) {
            if (currentScene >= 0) {
                // A negative first byte in the cursor's three-byte group leaves subMap,
                // markerSubMap and lastCursor unchanged; e.g. currentScene = 5 reads levelData[15].
                if (levelData[currentScene*3] >= 0) {
                    subMap = levelData[currentScene*3];
                    markerSubMap = subMap;
                    lastCursor = currentScene;
                }
            } else {
                // A negative cursor, e.g. -1, is copied into lastCursor without any levelData
                // lookup.
                lastCursor = currentScene;
            }
        }

        currentScene = nextScene;
        // The previous scene's image and byte references are cleared so the System.gc call at the
        // end can reclaim them.
        backgroundImage = null;
        tiles = null;
        levelBytes = null;
        mapWidth = 176;
        mapHeight = 176;

        int[] loadElements = null;
        int[] soundIds = null;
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
                backgroundImage = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                Graphics g = backgroundImage.getGraphics();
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
                loadElements = Actor.slotPieceImages;
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 21 };
                break;

            case 3:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20 };
                loadBackground(21);
                break;

            case 4:
                loadElements = new int[] { -1, 32, 109 };
                // markerImage starts at 103 and changes according to lastCursor, whose listed
                // cases match scene ids in this switch; e.g. coming from scene 27 gives 111, so
                // loadElements becomes {111, 32, 109}.
                markerImage = 103;
                switch (lastCursor) {
                    case 34:
                    case 17:
                    case 51:
                        markerImage = 113;
                        break;
                    case 27:
                    case 35:
                    case 40:
                    case 36:
                    case 41:
                    case 29:
                    case 24:
                    case 25:
                        markerImage = 111;
                        break;
                    case 44:
                    case 42:
                    case 32:
                    case 30:
                        markerImage = 112;
                        break;
                    case 57:
                    case 60:
                    case 59:
                    case 11:
                    case 8:
                    case 7:
                    case 6:
                        markerImage = 110;
                        break;
                    default:
                        break;
                }
                loadElements[0] = markerImage;

                // subMap, taken from levelData, selects the string set and the background; a sub-map
                // outside 0 to 2 leaves stringIds null and loads no background.
                switch (subMap) {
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
                soundIds = new int[] { 3, 2 };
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
                soundIds = new int[] { 4 };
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
                soundIds = new int[] { 0 };
                loadElements = new int[] { 70, 69 };
                loadBackground(8);
                break;

            case 40:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 6 };
                soundIds = new int[] { 0 };
                loadElements = new int[] { 64, 65 };
                loadBackground(9);
                break;

            case 41:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 7 };
                soundIds = new int[] { 0 };
                loadBackground(9);
                break;

            case 44:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 9 };
                soundIds = new int[] { 0 };
                loadElements = new int[] { 66 };
                loadBackground(22);
                break;

            case 42:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 8 };
                soundIds = new int[] { 0, 3, 2 };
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
                soundIds = new int[] { 0 };
                loadElements = new int[] { 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                loadBackground(16);
                break;

            case 59:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 18 };
                soundIds = new int[] { 0 };
                loadElements = new int[] { 56, 57 };
                loadBackground(10);
                break;

            case 60:
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20, 17, 8 };
                soundIds = new int[] { 0, 3, 2 };
                loadElements = new int[] { 58, 62, 63, 60, 61, 104, 105, 106, 107, 108 };
                loadBackground(17);
                break;

            case 63:
                // Scene 63 loads no background, so background stays null.
                loadElements = new int[] { 2, 3, 6, 7, 8, 9, 10, 11 };
                soundIds = new int[] { 0 };
                stringIds = new int[] { 4, 37, 33, 34, 22, 44, 23, 24, 20 };
                break;
        }

        // A sceneId with no case in the switch reaches loadStrings with stringIds still null.
        if (sceneId != 1) {
            loadStrings(stringIds);
        }

        // reset() and resetGame() drop the board before every scene load, so each scene builds a
        // new board from its own loadElements.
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

        // Sound 1 is always requested and merged with the scene's own sounds, which are still
        // null for scenes that set none.
        loadSounds(mergeSorted(new int[][] { new int[] { 1 }, soundIds }));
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

    public final void addSceneAreas(int sceneId) {
        // Only scenes 42, 57 and 60 add anything; other values leave the board unchanged. Each
        // region takes a text from getString, an id, the constant 4 and four position and size
        // numbers.
        switch (sceneId) {
            case 42:
                // Both regions of scene 42 share text 2053 but have different ids.
                board.addArea(getString(2053), 249, 4, 5, 41, 49, 95);
                board.addArea(getString(2053), 250, 4, 114, 36, 48, 100);
                return;

            case 57:
                board.addArea(getString(3848), 318, 4, 133, 34, 41, 60);
                board.addArea(getString(3849), 317, 4, 11, 66, 14, 34);
                board.addArea(getString(3851), 316, 4, 63, 92, 27, 8);
                board.addArea(getString(3852), 314, 4, 21, 111, 34, 37);
                board.addArea(getString(3853), 315, 4, 67, 107, 88, 43);
                // The sixth region of scene 57 appears only while flags2[47] is set.
                if (flags2[47]) {
                    board.addArea(getString(3850), 313, 4, 15, 54, 12, 11);
                }
                break;

            case 60:
                board.addArea(getString(4359), 284, 4, 106, 144, 37, 16);
                // flags2[55] takes priority and places object 58 at (124, 67); only when it is
                // clear does flags2[56] add region 286 at that same point, so the two are never
                // both present.
                if (flags2[55]) {
                    board.addAnimation(124, 67, new int[]{58}, 1L, (byte) 0);
                } else if (flags2[56]) {
                    board.addArea(getString(4361), 286, 4, 124, 67, 12, 12);
                }
                board.addArea(getString(4362), 282, 4, 38, 88, 103, 22);
                board.addArea(getString(4360), 285, 4, 3, 74, 27, 43);
                board.addArea(getString(4363), 283, 4, 104, 113, 55, 23);
                board.addArea(getString(4364), 281, 4, 86, 60, 33, 24);
                return;
        }
    }

    /**
     * Branches that show a one-time screen set their flags2 entry immediately afterwards, so
     * repeated calls with the same currentScene skip the screen.
     */
    public final void updateState() {
        switch (currentScene) {
        case 57:
            // pendingSound becomes 3 only when episode is 1 and flags2[47] is still clear; every
            // other combination resets it to 0.
            if (episode == 1 && !flags2[47]) {
                pendingSound = 3;
            } else {
                pendingSound = 0;
            }
            showScreen(4, 3840);
            break;

        case 59:
            pendingSound = 0;
            break;

        case 24:
            if (!flags2[19]) {
                showScreen(10, 4);
                flags2[19] = true;
            }
            break;

        case 42:
            if (!flags2[27]) pendingSound = 3;
            else pendingSound = 0;
            break;

        case 40:
        case 41:
        case 44:
        case 51:
            pendingSound = 0;
            break;

        case 36:
            pendingSound = 0;
            if (!flags2[65]) {
                flags2[65] = true;
                showScreen(10, 11);
            }
            break;

        case 62:
            // Advances episode, then resets and saves for that new value. The work is bracketed
            // by setPaused(true) and setPaused(false), so it all runs while paused.
            episode++;
            savedNoticeShown = true;
            setPaused(true);
            colorMask = 0;
            resetGame(episode);
            saveGame(true, true);
            setPaused(false);
            // resetGame dropped the board and the next episode opens on a story screen, so there
            // is no board to refresh.
            return;

        case 25:
            pendingSound = 4;
            showScreen(4, 8207);
            break;

        case 60:
            if (episode == 2 && !flags2[56]) {
                pendingSound = 3;
            } else {
                pendingSound = 0;
            }
            break;

        case 7:
            if (episode == 1 && !flags2[33]) {
                showScreen(4, 9728);
                flags2[33] = true;
            }
            break;

        case 8:
            if (episode == 1 && !flags2[64]) {
            }
            break;

        case 4:
            // Which sub-check runs depends on subMap, which starts at 1. Sub-map 0 additionally needs
            // flags2[19] set and flags2[63] clear.
            if (subMap == 0) {
                if (!flags2[23] && flags2[19] && !flags2[63]) {
                    showScreen(10, 5);
                    flags2[23] = true;
                }
            } else if (subMap == 1) {
                if (episode == 1 && !flags2[64]) {
                    openMenu(16, 9729, 11281);
                    flags2[64] = true;
                }
            } else if (subMap == 2) {
                if (episode == 1 && flags2[40] && !flags2[66]) {
                    openMenu(16, 7168, 11281);
                    flags2[66] = true;
                }
            }
            break;

        case 34:
            if (!flags2[34]) {
                showScreen(10, 6);
                flags2[34] = true;
            }
            break;

        case 5:
            // Same screen and guard as case 4 with subMap 0, but triggered by pendingObject being
            // exactly 34 instead of flags2[63].
            if (!flags2[23] && flags2[19] && pendingObject == 34) {
                showScreen(10, 5);
                flags2[23] = true;
            }
            break;

        case 1:
            if (!flags2[38]) showScreen(4, 769);
            break;

        case 27:
            if (!flags2[5]) {
                showScreen(10, 0);
                flags2[5] = true;
            }
            break;

        case 6:
            showScreen(10, 10);
            break;
        }

        // Runs after every branch but 62, including currentScene values with no case.
        board.refresh();
    }

    public final void reset() {
        // Pauses and drops board, then requests a sound stop.
        setPaused(true);
        colorMask = 0;
        board = null;
        stopSoundRequested = true;
    }

    public final boolean canAct(int a) {
        // Codes 0 to 4 are never actionable. Any other code depends only on counters[2] being
        // positive; bytes are signed, so a negative count also gives false.
        if (a == 4 || a == 1 || a == 3 || a == 2 || a == 0) {
            return false;
        }

        return counters[2] > 0;
    }

    public static boolean canLeaveScene(int sceneId) {
        // Scene 44 can be left unless flags2[43] is set and flags2[44] is clear. Scene 35 can be
        // left only once flags2[51] is set. Every other scene except 6 can always be left.
        if (sceneId == 44) {
            if (!flags2[43] || flags2[44]) return true;
        } else if (sceneId == 35) {
            if (flags2[51]) return true;
        } else if (sceneId != 6) return true;

        return false;
    }

    public final boolean tryUpgrade(int a) {
        boolean b = false;
        if (a == 4) {
            if (counters[4] < 2) {
                showScreen(5, 4);
                counters[4] = 2;
                b = true;
            }
        } else if (a == 1) {
            // Tops counters[1] up so that bonus plus counters[1] equals 13. Example: bonus 5 and
            // counters[1] 3 give total 8, so counters[1] grows by 5 to 8. If total is already 13
            // or more, nothing changes and the method returns false.
            int total = bonus + counters[1];
            if (total < 13) {
                showScreen(5, 1);
                counters[1] += 13 - total;
                b = true;
            }
        }
        return b;
    }

    public static boolean isActionAllowed(int a) {
        // Defaults to true; only the listed codes can be refused.
        if (a == 66) {
            if (flags2[63] && (episode == 0 || episode == 2)) {
                return false;
            }
        } else if (a == 67) {
            if (flags2[63]) {
                return false;
            }
        } else if (a == 71) {
            if (flags2[63] && episode == 1 && flags2[44]) {
                return false;
            }
        } else if (a == 72) {
            if (flags2[63] && episode == 0) {
                return false;
            }
        } else if (a == 75) {
            // Code 75 is allowed only when both flags2[63] and flags2[40] are set.
            if (flags2[63]) {
                if (!flags2[40]) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (a == 77) {
            if (episode == 0) return false;
        } else if (a == 78) {
            if (episode != 2) return false;
        } else if (a == 79) {
            if (flags2[63]) return false;
        }
        return true;
    }

	public static int glyphWidth = 5;

	public static int keyLock = -1;

	/**
	 * Set to true only when all entries of the code typed through states 167 to 178 match
	 * expectedKeys.
	 */
	public static boolean puzzleSolved = false;

	/**
	 * Set to true in state 186 just before a first-visit cutscene or sequence starts; nothing in
	 * this method clears it.
	 */
	public static boolean transitionPending = false;



	/**
	 * Holds state ids rather than digits: each entry is compared with the raw state (167 to 178)
	 * of the matching code entry.
	 */
	public static int[] expectedKeys;








	/**
	 * Value returned by board.addAnimation when state 141 or 142 opens; it is handed back to
	 * board.removeObject when the same state closes.
	 */
	public int animationHandle;




	/**
	 * Entry counter shared by the code entry in states 167 to 178 and the button sequence in
	 * states 288 to 293.
	 */
	public int cursor2 = 0; // Set when an entered code digit does not match expectedKeys

	/**
	 * Object id stored by states 66, 67, 71, 72, 75, 77, 78 and 79, so that state 80 can repeat
	 * the same action on it.
	 */
	public static int pendingObject;

	/**
	 * Handles an action of the given type on the given object or state id.
	 */
	public final void onObjectEvent(int type, int state, int p3)
	{
		// Any branch that ignores the given type clears this; if it is false at the end, control
		// goes to navigate(1).
		boolean handled = true;
		// Alternative target states; flags2[63] decides which one is used
		int outdoorState = -1;
		int indoorState = -1;
		// Cases come in groups. Short ones call setState directly. Most objects answer type 3 and
		// type 1 with a message through showScreen(4, id) and treat other types as unhandled. A
		// few change flags, counters or the board.
		switch (state)
		{
			case 0:
				setState(8, (byte) 3);
				break;
			case 1:
				setState(32, (byte) 3);
				break;
			case 2:
				setState(4, (byte) 3);
				break;
			case 5:
				setState(4, (byte) 3);
				break;
			case 8:
				setState(7, (byte) 3);
				break;
			case 11:
				setState(4, (byte) 3);
				break;
			case 17:
				setState(4, (byte) 3);
				break;
			case 24:
				setState(4, (byte) 3);
				break;
			case 25:
				// Only type 5 is accepted here; currentScene must be set before setState so the
				// new state sees scene 35.
				if (type == 5)
				{
					currentScene = 35;
					setState(4, (byte) 3);
				}
				else
					handled = false;
				break;
			case 27:
				setState(4, (byte) 3);
				break;
			case 29:
				setState(4, (byte) 3);
				break;
			case 30:
				setState(4, (byte) 3);
				break;
			case 32:
				setState(4, (byte) 3);
				break;
			case 34:
				setState(4, (byte) 3);
				break;
			case 35:
				// Moves on only when canLeaveScene accepts the current scene; otherwise a message
				// is shown and the state is kept.
				if (canLeaveScene(currentScene))
					setState(4, (byte) 3);
				else
					showScreen(4, 8241);
				break;
			case 36:
				setState(4, (byte) 3);
				break;
			case 40:
				setState(4, (byte) 3);
				break;
			case 41:
				setState(4, (byte) 3);
				break;
			case 42:
				// The board is cleared before the state change, as in states 57 and 60.
				board.clear();
				setState(4, (byte) 3);
				break;
			case 44:
				if (canLeaveScene(currentScene))
					setState(4, (byte) 3);
				else
					showScreen(4, 2304);
				break;
			case 51:
				setState(4, (byte) 3);
				break;
			case 57:
				board.clear();
				setState(4, (byte) 3);
				break;
			case 60:
				board.clear();
				setState(59, (byte) 3);
				break;
			case 63:
				setState(savedCursor, (byte) 3);
				break;
			case 64:
				// Both targets are set, so the outcome depends only on flags2[63] after the
				// switch: for example, with it set, state 64 goes to 59.
				outdoorState = 7;
				indoorState = 59;
				break;
			case 65:
				outdoorState = 8;
				indoorState = 60;
				break;
			case 66:
				// With flags2[63] set and a chapter other than 0 and 2, the indoor target 57 is
				// used. In chapters 0 and 2 the object is remembered and a message is shown
				// instead; for example, chapter 2 with type 1 shows 3330.
				if (flags2[63])
				{
					if (episode != 0 && episode != 2)
					{
						indoorState = 57;
					}
					else
					{
						pendingObject = 57;
						if (type == 3)
							showScreen(4, 3328);
						else if (type == 1)
							showScreen(4, 3330);
						else
							handled = false;
					}
				}
				else
					outdoorState = 11;
				break;
			case 67:
				if (flags2[63])
				{
					pendingObject = 51;
					if (type == 3)
						showScreen(4, 3594);
					else if (type == 1)
					{
						// Entry needs both flags2[58] and flags2[57]; if either is missing, the
						// refusal message is shown.
						if (flags2[58] && flags2[57])
							indoorState = 51;
						else
							showScreen(4, 3596);
					}
					else
						handled = false;
				}
				else
					outdoorState = 17;
				break;
			case 68:
				subMap = 2;
				setState(4, (byte) 3);
				break;
			case 69:
				subMap = 0;
				setState(4, (byte) 3);
				break;
			case 70:
			case 76:
				subMap = 1;
				setState(4, (byte) 3);
				break;
			case 71:
				if (flags2[63])
				{
					// Only chapter 1 with flags2[44] intercepts the indoor move to 36; type 1 then
					// starts sequence 8 instead.
					if (episode == 1 && flags2[44])
					{
						pendingObject = 36;
						if (type == 3)
							showScreen(4, 2560);
						else if (type == 1)
							enterScreen(8);
						else
							handled = false;
					}
					else
						indoorState = 36;
				}
				else
					outdoorState = 24;
				break;
			case 72:
				if (flags2[63])
				{
					if (episode == 0)
					{
						pendingObject = 40;
						if (type == 3)
							showScreen(4, 2816);
						else if (type == 1)
							showScreen(4, 2818);
						else
							handled = false;
					}
					else
						indoorState = 40;
				}
				else
					outdoorState = 27;
				break;
			case 73:
				outdoorState = 29;
				indoorState = 41;
				break;
			case 74:
				outdoorState = 30;
				indoorState = 42;
				break;
			case 75:
				if (flags2[63])
				{
					if (flags2[40])
					{
						indoorState = 44;
					}
					else
					{
						pendingObject = 44;
						if (type == 3)
							showScreen(4, 3072);
						else if (type == 1)
							showScreen(4, 3076);
						else
							handled = false;
					}
				}
				else
				{
					// When flags2[63] is clear this object is 32 rather than 44, and flags2[39]
					// must be set before outdoorState 32 is used.
					pendingObject = 32;
					if (type == 3)
						showScreen(4, 7424);
					else if (type == 1)
					{
						if (flags2[39])
							outdoorState = 32;
						else
							showScreen(4, 7428);
					}
					else
						handled = false;
				}
				break;
			case 77:
				if (episode == 0)
				{
					pendingObject = 34;
					if (type == 3)
						showScreen(4, 7684);
					else if (type == 1)
					{
						if (flags2[24])
						{
							// colorMask is set first. The loadStrings runs between setPaused(true) and
							// setPaused(false), and sequence 3 starts only after resuming.
							setPaused(true);
							colorMask = 16777215;
							loadStrings(new int[] { 4, 33, 35, 34, 22, 1, 44, 20 });
							setPaused(false);
							enterScreen(3);
						}
						else
							showScreen(4, 7687);
					}
					else
						handled = false;
				}
				else
					outdoorState = 34;
				break;
			case 78:
				if (episode == 2)
				{
					outdoorState = 35;
				}
				else
				{
					pendingObject = 35;
					if (type == 3)
						showScreen(4, 7684);
					else if (type == 1)
						showScreen(4, 7686);
					else
						handled = false;
				}
				break;
			case 79:
				if (flags2[63])
				{
					pendingObject = 6;
					if (type == 3)
						showScreen(4, 3073);
					else if (type == 1)
					{
						if (flags2[61])
							indoorState = 6;
						else
							indoorState = 2;
					}
					else
						handled = false;
				}
				// With flags2[63] clear nothing is set, both targets stay -1 and handled stays
				// true, so the call has no effect.
				break;
			case 80:
				// Repeats the action on the object remembered in pendingObject
				if (pendingObject == 51)
				{
					if (type == 3)
						showScreen(4, 3594);
					else if (type == 1)
					{
						if (flags2[58] && flags2[57])
							indoorState = 51;
						else
							showScreen(4, 3596);
					}
					else
						handled = false;
				}
				else if (pendingObject == 36)
				{
					if (type == 3)
						showScreen(4, 2560);
					else if (type == 1)
						enterScreen(8);
					else
						handled = false;
				}
				else if (pendingObject == 40)
				{
					if (type == 3)
						showScreen(4, 2816);
					else if (type == 1)
						showScreen(4, 2818);
					else
						handled = false;
				}
				else if (pendingObject == 44)
				{
					if (type == 3)
						showScreen(4, 3072);
					else if (type == 1)
						showScreen(4, 3076);
					else
						handled = false;
				}
				else if (pendingObject == 32)
				{
					if (type == 3)
						showScreen(4, 7424);
					else if (type == 1)
					{
						if (flags2[39])
							outdoorState = 32;
						else
							showScreen(4, 7428);
					}
					else
						handled = false;
				}
				else if (pendingObject == 34)
				{
					if (type == 3)
						showScreen(4, 7684);
					else if (type == 1)
					{
						if (flags2[24])
						{
							setPaused(true);
							colorMask = 16777215;
							loadStrings(new int[] { 4, 33, 35, 34, 22, 1, 44, 20 });
							setPaused(false);
							enterScreen(3);
						}
						else
							showScreen(4, 7687);
					}
					else
						handled = false;
				}
				else if (pendingObject == 35)
				{
					if (type == 3)
						showScreen(4, 7684);
					else if (type == 1)
						showScreen(4, 7686);
					else
						handled = false;
				}
				else if (pendingObject == 57)
				{
					if (type == 3)
						showScreen(4, 3328);
					else if (type == 1)
						showScreen(4, 3330);
					else
						handled = false;
				}
				else if (pendingObject == 6)
				{
					if (type == 3)
						showScreen(4, 3073);
					else if (type == 1)
					{
						if (flags2[61])
							indoorState = 6;
						else
							indoorState = 2;
					}
					else
						handled = false;
				}
				break;
			case 81:
				if (type == 3)
				{
					// Only type 3 with Actor.hitsLanded above 0 shows a message. The other listed
					// types each have their own action, and unlisted types still count as handled.
					if (Actor.hitsLanded > 0)
						showScreen(4, 2052);
				}
				else if (type == 1)
				{
					// Writes 6 into the board cell at board.focusIndex and clears board.pending,
					// so another use needs pending to be set again.
					if (canAct(currentScene) && board.pending)
					{
						board.values[board.focusIndex] = 6;
						Actor.flagged = true;
						board.pending = false;
					}
				}
				else if (type == 4)
					Actor.flagged = true;
				else if (type == 8)
					enterScreen(12);
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
					pendingSound = 3;
				else if (type == 9)
					pendingSound = 2;
				break;
			case 87:
				if (type == 3)
					showScreen(4, 9733);
				else if (type == 1)
					showScreen(4, 9746);
				else
					handled = false;
				break;
			case 88:
				if (type == 3)
					showScreen(4, 9731);
				else if (type == 1)
					showScreen(4, 9745);
				else
					handled = false;
				break;
			case 89:
				if (type == 3)
					showScreen(4, 9730);
				else if (type == 1)
					showScreen(4, 9744);
				else
					handled = false;
				break;
			case 90:
				if (type == 3)
					showScreen(4, 9736);
				else if (type == 1)
					showScreen(4, 9747);
				else
					handled = false;
				break;
			case 91:
				if (type == 3)
					showScreen(4, 9735);
				else if (type == 1)
					setState(8, (byte) 3);
				else
					handled = false;
				break;
			case 92:
				if (type == 3)
					showScreen(4, 9732);
				else if (type == 1)
					setState(4, (byte) 3);
				else
					handled = false;
				break;
			case 93:
				if (type == 3)
				{
					if (flags2[1])
						showScreen(4, 9995);
					else
						showScreen(4, 9994);
				}
				else if (type == 1)
				{
					// Toggles the flag and mirrors it on the board: 27 while it is set, -1 once it
					// is cleared.
					flags2[1] = !flags2[1];
					if (flags2[1])
						board.values[Actor.indexFor(93)] = 27;
					else
						board.values[Actor.indexFor(93)] = -1;
				}
				else
					handled = false;
				break;
			case 94:
			case 95:
				if (type == 3)
					showScreen(4, 9984);
				else if (type == 1)
					showScreen(4, 10005);
				else
					handled = false;
				break;
			case 96:
				if (type == 3)
					showScreen(4, 9986);
				else if (type == 1)
					showScreen(4, 10007);
				else
					handled = false;
				break;
			case 97:
				if (type == 3)
					showScreen(4, 9985);
				else if (type == 1)
					showScreen(4, 10006);
				else
					handled = false;
				break;
			case 98:
				if (type == 3)
					showScreen(4, 9987);
				else if (type == 1)
					showScreen(4, 10008);
				else
					handled = false;
				break;
			case 99:
				if (type == 3)
				{
					showScreen(4, 9990);
					// The second message is shown after the first only while counters[12] is zero;
					// state 281 can raise it to 1 in chapter 0.
					if (counters[12] == 0)
						showScreen(4, 9991);
				}
				else if (type == 1)
				{
					board.removeObject(Actor.indexFor(99));
					// Adds button 30, which leads to state 100, and, while flags2[30] is clear,
					// button 31, which leads to state 102.
					board.addItemArea(30, getString(10001), 100, 4, 124, 79, (byte) 0);
					flags2[2] = true;
					if (!flags2[30])
					{
						board.addItemArea(31, getString(10002), 102, 4, 98, 44, (byte) 0);
					}
				}
				else
					handled = false;
				break;
			case 100:
				if (type == 3)
					showScreen(4, 9990);
				else if (type == 1)
					showScreen(4, 10009);
				else
					handled = false;
				break;
			case 101:
				if (type == 3)
				{
					if (flags2[3])
						showScreen(4, 9989);
					else
						showScreen(4, 9988);
				}
				else if (type == 1)
				{
					// One-time action: once flags2[3] is set, type 1 counts as unhandled.
					if (!flags2[3])
					{
						board.values[Actor.indexFor(101)] = 28;
						flags2[3] = true;
						showScreen(4, 9989);
					}
					else
						handled = false;
				}
				else
					handled = false;
				break;
			case 102:
				// Only types 3 and 1 are accepted; moving to state 0 needs counters[12] above
				// zero.
				if (type != 3 && type != 1)
					handled = false;
				else if (counters[12] > 0)
					setState(0, (byte) 3);
				else
					showScreen(4, 9992);
				break;
			case 107:
			case 111:
				if (type == 3)
					showScreen(4, 10503);
				else if (type == 1)
					showScreen(4, 10523);
				else
					handled = false;
				break;
			case 108:
			case 116:
				if (type == 3)
					showScreen(4, 10501);
				else if (type == 1)
					showScreen(4, 10521);
				else
					handled = false;
				break;
			case 109:
				if (type == 3)
					showScreen(4, 10499);
				else if (type == 1)
					showScreen(4, 10519);
				else
					handled = false;
				break;
			case 110:
				if (type == 3)
					showScreen(4, 10502);
				else if (type == 1)
					showScreen(4, 10522);
				else
					handled = false;
				break;
			case 112:
			case 113:
				if (type == 3)
					showScreen(4, 10505);
				else if (type == 1)
					showScreen(4, 10525);
				else
					handled = false;
				break;
			case 114:
				if (type == 3)
				{
					if (flags2[6])
						showScreen(4, 10498);
					else
						showScreen(4, 10497);
				}
				else if (type == 1)
					showScreen(4, 10518);
				else
					handled = false;
				break;
			case 115:
				if (type == 3)
					showScreen(4, 10496);
				else if (type == 1)
				{
					// Pickup pattern: the counter is set to 1, screen 5 shows the item by its
					// index, and the board marks the object as known.
					counters[6] = 1;
					showScreen(5, 6);
					board.removeObject(Actor.indexFor(115));
					flags2[6] = true;
				}
				else
					handled = false;
				break;
			case 117:
				if (type == 3)
					showScreen(4, 10500);
				else if (type == 1)
					showScreen(4, 10520);
				else
					handled = false;
				break;
			case 118:
			case 119:
				if (type == 3)
					showScreen(4, 10506);
				else if (type == 1)
					showScreen(4, 10526);
				else
					handled = false;
				break;
			case 120:
			case 121:
				if (type == 3)
					showScreen(4, 10504);
				else if (type == 1)
					showScreen(4, 10524);
				else
					handled = false;
				break;
			case 135:
			case 136:
				if (type == 3)
					showScreen(4, 10756);
				else if (type == 1)
					showScreen(4, 10774);
				else
					handled = false;
				break;
			case 137:
				if (type == 3)
					showScreen(4, 10753);
				else if (type == 1)
					showScreen(4, 10771);
				else
					handled = false;
				break;
			case 138:
				if (type == 3)
					showScreen(4, 10757);
				else if (type == 1)
					showScreen(4, 10775);
				else
					handled = false;
				break;
			case 139:
				if (type == 3)
				{
					// Flags are checked in priority order: 13, then 12, then 10 and 11 together,
					// then 11 alone.
					if (flags2[13])
						showScreen(4, 10764);
					else if (flags2[12])
						showScreen(4, 10763);
					else if (flags2[10] && flags2[11])
						showScreen(4, 10762);
					else if (flags2[11])
						showScreen(4, 10761);
					else
						showScreen(4, 10760);
				}
				else if (type == 1)
				{
					if (flags2[12])
						showScreen(4, 10777);
					else
						showScreen(4, 10776);
				}
				else if (type == 4)
					showScreen(4, 10778);
				else
					handled = false;
				break;
			case 141:
			case 142:
				if (type == 3)
				{
					if (flags2[9])
						showScreen(4, 10759);
					else
						showScreen(4, 10758);
				}
				else if (type == 1)
				{
					// Toggles flags2[9]. Closing restores value 41 and may set flags2[12], which
					// needs both 10 and 11. Opening clears the value, adds button 42 and, with
					// flags2[10], an animation whose handle closing later passes to removeObject.
					if (flags2[9])
					{
						flags2[9] = false;
						showScreen(4, 10752);
						board.values[Actor.indexFor(141)] = 41;
						board.removeObject(Actor.indexFor(142));
						if (flags2[10])
							board.removeObject(animationHandle);
						if (flags2[10] && flags2[11])
							flags2[12] = true;
					}
					else
					{
						flags2[9] = true;
						showScreen(4, 10770);
						board.values[Actor.indexFor(141)] = -1;
						board.addItemArea(42, getString(10768), 142, 4, 55, 130, (byte) 2);
						if (flags2[10])
							animationHandle = board.addAnimation(53, 115, Actor.idleFrames, 2L, (byte) 1);
					}
				}
				else
					handled = false;
				break;
			case 159:
				if (type == 3)
				{
					if (flags2[41])
						showScreen(4, 7175);
					else
						showScreen(4, 7174);
				}
				else if (type == 1)
				{
					if (flags2[41])
						showScreen(4, 7188);
					else
						showScreen(4, 7187);
				}
				else
					handled = false;
				break;
			case 160:
				if (type == 3)
					showScreen(4, 7172);
				else if (type == 1)
				{
					counters[14] = 1;
					flags2[41] = true;
					showScreen(5, 14);
					board.removeObject(Actor.indexFor(160));
				}
				else
					handled = false;
				break;
			case 161:
			case 163:
				if (type == 3)
					showScreen(4, 7173);
				else if (type == 1)
					showScreen(4, 7186);
				else
					handled = false;
				break;
			case 162:
			case 164:
				if (type == 3)
					showScreen(4, 7171);
				else if (type == 1)
					showScreen(4, 7185);
				else
					handled = false;
				break;
			case 165:
				if (type == 3)
				{
					if (flags2[40])
						showScreen(4, 7170);
					else
						showScreen(4, 7169);
				}
				else if (type == 1)
				{
					if (flags2[40])
						showScreen(4, 7184);
					else
						showScreen(4, 7183);
				}
				else
					handled = false;
				break;
			case 166:
				if (type == 3)
					showScreen(4, 7176);
				else if (type == 1)
					setState(7, (byte) 3);
				else
					handled = false;
				break;
			case 167:
			case 168:
			case 169:
			case 170:
			case 171:
			case 172:
			case 173:
			case 174:
			case 175:
			case 176:
			case 177:
			case 178:
				// Code entry: draws each entered digit and checks it against expectedKeys
				if (cursor2 < 5)
				{
					// Maps states 167 to 178 to images 0 to 11 through Actor.imageIndex.
					int digit = state - 167;
					// Compares the raw state with the expected entry; one mismatch leaves hasError
					// set for the rest of the code.
					if (state != expectedKeys[cursor2])
						hasError = true;
					if (type == 10)
					{
						backgroundImage.getGraphics().fillRect(drawX + drawOffset, drawY, 7, 14);
						// Centres the image in a 5-pixel cell: an image 3 pixels wide is drawn at
						// (5 - 3) / 2 = 1.
						backgroundImage.getGraphics().drawImage(Actor.images[Actor.imageIndex[digit]],
								drawX + drawOffset + (5 - Actor.images[Actor.imageIndex[digit]].getWidth()) / 2, drawY, 0);
						drawOffset += 8;
					}
					else
						handled = false;
				}
				// The fifth entry (cursor2 equal to 4) ends the code; after board.refresh, any
				// earlier mismatch fails it and moves to state 1 with argument 5.
				if (cursor2 == 4)
				{
					board.refresh();
					if (hasError)
					{
						showScreen(4, 772);
						setState(1, (byte) 5);
					}
					else
					{
						flags2[40] = true;
						puzzleSolved = true;
						showScreen(4, 771);
					}
				}
				// Increases on every call, including past 5, so later entries neither draw nor
				// check again.
				cursor2++;
				break;
			case 179:
				if (type == 3)
					showScreen(4, 11027);
				else if (type == 1)
				{
					board.removeObject(Actor.indexFor(179));
					board.addArea(getString(11046), 182, 4, 27, 91, 19, 33);
					flags2[14] = true;
				}
				else
					handled = false;
				break;
			case 180:
				if (type == 3)
					showScreen(4, 11030);
				else if (type == 1)
				{
					board.removeObject(Actor.indexFor(180));
					board.addArea(getString(11048), 183, 4, 95, 89, 14, 27);
					flags2[16] = true;
				}
				else
					handled = false;
				break;
			case 181:
				if (type == 3)
				{
					if (flags2[15])
						showScreen(4, 11029);
					else
						showScreen(4, 11028);
				}
				else if (type == 1)
				{
					// Needs flags2[17]; it then marks two objects as known and adds hotspots
					// leading to states 184, 188 and 186.
					if (flags2[17])
					{
						board.removeObject(Actor.indexFor(181));
						board.removeObject(Actor.indexFor(187));
						board.addArea(getString(11047), 184, 4, 62, 92, 16, 25);
						board.addArea(getString(11038), 188, 4, 65, 80, 5, 9);
						board.addArea(getString(11045), 186, 4, 62, 59, 17, 17);
						flags2[15] = true;
					}
					else
						showScreen(4, 11053);
				}
				else
					handled = false;
				break;
			case 182:
				if (type == 3)
					showScreen(4, 11033);
				else if (type == 1)
				{
					if (!flags2[20])
					{
						// Shows screen 9 with 0 only once; flags2[20] turns later uses into a
						// plain message.
						showScreen(9, 0);
						flags2[20] = true;
					}
					else
						showScreen(4, 11058);
				}
				else
					handled = false;
				break;
			case 183:
				if (type == 3)
					showScreen(4, 11035);
				else if (type == 1)
					showScreen(4, 11061);
				else
					handled = false;
				break;
			case 184:
				if (type == 3)
					showScreen(4, 11034);
				else if (type == 1)
					showScreen(4, 11060);
				else
					handled = false;
				break;
			case 185:
				if (type == 3)
					showScreen(4, 11032);
				else if (type == 1)
					showScreen(4, 11055);
				else
					handled = false;
				break;
			case 186:
				if (type == 3)
				{
					// Each chapter plays its entry scene once, guarded by flags2[21], [36] or
					// [52], after saveGame(true, false). Later visits go to state 36, except
					// chapter 1 with flags2[40], which starts sequence 7.
					if (episode == 0)
					{
						if (!flags2[21])
						{
							saveGame(true, false);
							cutsceneIndex = 1;
							transitionPending = true;
							showScreen(11, 0);
							flags2[21] = true;
						}
						else
							setState(36, (byte) 3);
					}
					else if (episode == 1)
					{
						if (!flags2[36])
						{
							saveGame(true, false);
							transitionPending = true;
							enterScreen(5);
							flags2[36] = true;
						}
						else if (flags2[40])
							enterScreen(7);
						else
							setState(36, (byte) 3);
					}
					else if (!flags2[52])
					{
						saveGame(true, false);
						transitionPending = true;
						enterScreen(11);
						flags2[52] = true;
					}
					else
						setState(36, (byte) 3);
					// Set in every type 3 branch, so indoorState is used from here on until state
					// 228 clears the flag.
					flags2[63] = true;
				}
				else if (type == 1)
					showScreen(4, 11056);
				else
					handled = false;
				break;
			case 187:
				if (type == 3)
					showScreen(4, 11026);
				else if (type == 1)
					showScreen(4, 11052);
				else
					handled = false;
				break;
			case 188:
				if (type == 3)
					showScreen(4, 11025);
				else if (type == 1)
					showScreen(4, 11051);
				else
					handled = false;
				break;
			case 189:
				if (type == 3)
					showScreen(4, 11037);
				else if (type == 1)
					showScreen(4, 11063);
				else
					handled = false;
				break;
			case 190:
				if (type == 3)
					showScreen(4, 11031);
				else if (type == 1)
					showScreen(4, 11054);
				else
					handled = false;
				break;
			case 191:
				if (type == 3)
					showScreen(4, 11036);
				else if (type == 1)
					showScreen(4, 11062);
				else if (type == 4 && episode == 0)
				{
					// Type 4 counts only in chapter 0; the first use shows screen 10 with 2 and
					// later uses show 3.
					if (!flags2[18])
					{
						showScreen(10, 2);
						flags2[18] = true;
					}
					else
						showScreen(10, 3);
				}
				else
					handled = false;
				break;
			case 192:
			case 193:
				if (type == 3)
					showScreen(4, 6400);
				else if (type == 1)
					showScreen(4, 6409);
				else
					handled = false;
				break;
			case 194:
				if (type == 3)
					showScreen(4, 6404);
				else if (type == 1)
					showScreen(4, 6413);
				else
					handled = false;
				break;
			case 195:
			case 196:
			case 197:
				if (type == 3)
					showScreen(4, 6401);
				else if (type == 1)
				{
					// 195, 196 and 197 share one type 3 message but split on type 1:
					// tryUpgrade(4), tryUpgrade(1), or a one-time pickup of item 9 guarded by
					// flags2[25].
					if (state == 195)
					{
						if (!tryUpgrade(4))
							showScreen(4, 11279);
					}
					else if (state == 196)
					{
						if (!tryUpgrade(1))
							showScreen(4, 6411);
					}
					else if (!flags2[25])
					{
						counters[9] = 1;
						flags2[25] = true;
						showScreen(5, 9);
					}
					else
						showScreen(4, 6410);
				}
				else
					handled = false;
				break;
			case 198:
				if (type == 3)
				{
					if (flags2[37])
						showScreen(4, 6403);
					else
						showScreen(4, 6402);
				}
				else if (type == 1)
					showScreen(4, 6412);
				else
					handled = false;
				break;
			case 201:
				// In chapter 1 this object has its own handling and one-time reveal; in other
				// chapters control falls into state 200.
				if (episode == 1)
				{
					if (type == 3)
					{
						if (flags2[38])
							showScreen(4, 6658);
						else
						{
							showScreen(9, 2);
							flags2[38] = true;
							board.removeObject(buttonIndex);
						}
					}
					else if (type == 1)
						showScreen(4, 6666);
					else
						handled = false;
					break;
				}
				// falls through to 200 in the other chapters
			case 200:
				if (type == 3)
					showScreen(4, 6656);
				else if (type == 1)
					showScreen(4, 6665);
				else
					handled = false;
				break;
			case 202:
				if (type == 3)
					showScreen(4, 6660);
				else if (type == 1)
					showScreen(4, 6669);
				else
					handled = false;
				break;
			case 203:
			case 204:
			case 205:
				if (type == 3)
					showScreen(4, 6659);
				else if (type == 1)
				{
					if (state == 203)
					{
						if (!tryUpgrade(4))
							showScreen(4, 11279);
					}
					else if (state == 204)
					{
						if (!tryUpgrade(1))
							showScreen(4, 6668);
					}
					else
						showScreen(4, 6667);
				}
				else
					handled = false;
				break;
			case 207:
				// Only chapter 2 with type 3 gets message 6913; every other combination runs the
				// state 206 code.
				if (episode == 2 && type == 3)
				{
					showScreen(4, 6913);
					break;
				}
				// falls through to 206 otherwise
			case 206:
				if (type == 3)
					showScreen(4, 6912);
				else if (type == 1)
					showScreen(4, 6919);
				else
					handled = false;
				break;
			case 208:
				if (type == 3)
					showScreen(4, 6915);
				else if (type == 1)
					showScreen(4, 6922);
				else
					handled = false;
				break;
			case 209:
			case 210:
			case 211:
				if (type == 3)
					showScreen(4, 6914);
				else if (type == 1)
				{
					if (state == 209)
					{
						if (!tryUpgrade(4))
							showScreen(4, 11279);
					}
					else if (state == 210)
					{
						if (!tryUpgrade(1))
							showScreen(4, 6921);
					}
					else
						showScreen(4, 6920);
				}
				else
					handled = false;
				break;
			case 214:
				if (type == 3)
					showScreen(4, 7946);
				else if (type == 1)
					showScreen(4, 7956);
				else if (type == 4 && episode == 1)
					showScreen(4, 7960);
				else
					handled = false;
				break;
			case 215:
				if (type == 3)
				{
					if (flags2[35])
						showScreen(4, 7945);
					else
						showScreen(4, 7944);
				}
				else if (type == 1)
				{
					if (!flags2[35])
					{
						// found starts at 1 so it doubles as the next free itemQueue slot. With
						// matching items a and b it goes 1, 2, 3, and --found stores 2, giving
						// itemQueue [2, a, b].
						int found = 1;
						this.bonus = storedCollected;
						for (int index = 0; index < keptItemLists[0].length; index++)
						{
							int item = keptItemLists[0][index];
							// Items with a zero count are skipped and get no itemQueue slot.
							if (counts[item] > 0)
							{
								counters[item] += counts[item];
								itemQueue[found] = item;
								found++;
							}
						}
						itemQueue[0] = --found;
						// Screen 15 lists the granted items; when none matched, a plain message is
						// shown instead.
						if (found > 0)
							showScreen(15, 7943);
						else
							showScreen(4, 7955);
						// Set even when nothing was granted, so the grant runs at most once.
						flags2[35] = true;
					}
					else
						showScreen(4, 7955);
				}
				else
					handled = false;
				break;
			case 216:
				if (type == 3)
					showScreen(4, 7948);
				else if (type == 1)
					showScreen(4, 7958);
				else
					handled = false;
				break;
			case 217:
				if (type == 3)
					showScreen(4, 7947);
				else if (type == 1)
					showScreen(4, 7957);
				else
					handled = false;
				break;
			case 218:
				if (type == 3)
					showScreen(4, 7949);
				else if (type == 1)
					showScreen(4, 7959);
				else
					handled = false;
				break;
			case 219:
				if (type == 3)
					showScreen(4, 8213);
				else if (type == 1)
					showScreen(4, 8232);
				else if (type == 4)
					showScreen(4, 8238);
				else
					handled = false;
				break;
			case 220:
				if (type == 3)
					showScreen(4, 8214);
				else if (type == 1)
					showScreen(4, 8233);
				else if (type == 4)
					showScreen(4, 8239);
				else
					handled = false;
				break;
			case 221:
				if (type == 3)
					showScreen(4, 8215);
				else if (type == 1)
					showScreen(4, 8234);
				else
					handled = false;
				break;
			case 222:
				if (type == 3)
					showScreen(4, 8216);
				else if (type == 1)
					showScreen(4, 8235);
				else
					handled = false;
				break;
			case 223:
				if (type == 3)
					showScreen(4, 8208);
				else if (type == 1)
					showScreen(4, 8227);
				else
					handled = false;
				break;
			case 224:
				if (type == 3)
				{
					if (flags2[49])
						showScreen(4, 8210);
					else
						showScreen(4, 8209);
				}
				else if (type == 1)
				{
					if (flags2[49])
						showScreen(4, 8228);
					else
					{
						counters[21] = 1;
						flags2[49] = true;
						showScreen(5, 21);
					}
				}
				else
					handled = false;
				break;
			case 225:
				if (type == 3)
					showScreen(4, 8211);
				else if (type == 1)
					showScreen(4, 8229);
				else if (type == 4)
					showScreen(4, 8237);
				else
					handled = false;
				break;
			case 226:
				if (type == 3)
					showScreen(4, 8212);
				else if (type == 1)
				{
					// Needs flags2[49] from state 224 and plays the cutscene only once, guarded by
					// flags2[51].
					if (flags2[49] && !flags2[51])
					{
						cutsceneIndex = 10;
						showScreen(11, 1);
						flags2[51] = true;
					}
					else
						showScreen(4, 8230);
				}
				else
					handled = false;
				break;
			case 227:
				if (type == 3)
					showScreen(4, 8217);
				else if (type == 1)
					showScreen(4, 8236);
				else if (type == 4)
				{
					if (flags2[50])
						showScreen(4, 8240);
					else
					{
						showScreen(10, 8);
						flags2[50] = true;
					}
				}
				else
					handled = false;
				break;
			case 228:
				if (type == 3)
				{
					if (episode == 0)
					{
						setState(24, (byte) 3);
					}
					else if (episode == 1)
					{
						// Sequence 6 plays once, only after flags2[46] has been set by state 313.
						if (!flags2[45] && flags2[46])
						{
							enterScreen(6);
							flags2[45] = true;
						}
						else
						{
							setState(24, (byte) 3);
						}
					}
					else
					{
						setState(24, (byte) 3);
					}
					// Clearing this makes later targets resolve through outdoorState.
					flags2[63] = false;
				}
				else if (type == 1)
				{
					showScreen(4, 4889);
				}
				else
					handled = false;
				break;
			case 229:
				// Only chapter 2 gives item 20, once; other chapters show fixed messages.
				if (episode == 2)
				{
					if (type == 3)
					{
						if (flags2[54])
							showScreen(4, 4874);
						else
							showScreen(4, 4873);
					}
					else if (type == 1)
					{
						if (flags2[54])
							showScreen(4, 4890);
						else
						{
							counters[20] = 1;
							showScreen(5, 20);
							flags2[54] = true;
						}
					}
					else
						handled = false;
				}
				else if (type == 3)
					showScreen(4, 4873);
				else if (type == 1)
					showScreen(4, 4890);
				else
					handled = false;
				break;
			case 230:
				if (type == 3)
					showScreen(4, 4870);
				else if (type == 1)
					showScreen(4, 4886);
				else
					handled = false;
				break;
			case 231:
				if (type == 3)
					showScreen(4, 4871);
				else if (type == 1)
					showScreen(4, 4887);
				else
					handled = false;
				break;
			case 232:
				if (type == 3)
					showScreen(4, 4869);
				else if (type == 1)
					showScreen(4, 4885);
				else
					handled = false;
				break;
			case 233:
				if (type == 3)
					showScreen(4, 4872);
				else if (type == 1)
					showScreen(4, 4888);
				else
					handled = false;
				break;
			case 234:
				if (type == 3)
					showScreen(4, 4875);
				else if (type == 1)
					showScreen(4, 4891);
				else
					handled = false;
				break;
			case 235:
				if (type == 3)
				{
					if (flags2[53])
						showScreen(4, 4868);
					else
						showScreen(4, 4867);
				}
				else if (type == 1)
				{
					if (flags2[53])
						showScreen(4, 4884);
					else
					{
						// Same grant as state 215, but over keptItemLists[1] and guarded by flags2[53].
						int found = 1;
						this.bonus = storedCollected;
						for (int index = 0; index < keptItemLists[1].length; index++)
						{
							int item = keptItemLists[1][index];
							if (counts[item] > 0)
							{
								counters[item] += counts[item];
								itemQueue[found] = item;
								found++;
							}
						}
						itemQueue[0] = --found;
						if (found > 0)
							showScreen(15, 4866);
						else
							showScreen(4, 4884);
						flags2[53] = true;
					}
				}
				else
					handled = false;
				break;
			case 243:
				if (type == 3)
					showScreen(4, 1539);
				else if (type == 1)
				{
					counters[15] = 1;
					showScreen(5, 15);
					flags2[48] = true;
					board.removeObject(Actor.indexFor(243));
				}
				else
					handled = false;
				break;
			case 244:
				if (type == 3)
				{
					if (flags2[37])
						showScreen(4, 1537);
					else
						showScreen(4, 1536);
				}
				else if (type == 1)
				{
					if (flags2[37])
						showScreen(4, 1546);
					else
						showScreen(4, 1545);
				}
				else
					handled = false;
				break;
			case 245:
				if (type == 3)
					showScreen(4, 1538);
				else if (type == 1)
					showScreen(4, 1547);
				else
					handled = false;
				break;
			case 246:
				if (type == 3)
					showScreen(4, 1540);
				else if (type == 1)
					showScreen(4, 1548);
				else
					handled = false;
				break;
			case 247:
			case 248:
				if (type == 3)
					showScreen(4, 1792);
				else if (type == 1)
					showScreen(4, 1794);
				else
					handled = false;
				break;
			case 249:
			case 250:
				if (type == 3)
					showScreen(4, 2048);
				else if (type == 1)
					showScreen(4, 2056);
				else
					handled = false;
				break;
			case 251:
				if (type == 3)
					showScreen(4, 2049);
				else if (type == 1)
				{
					// Clears flags2[26], which state 252 sets with type 8 when it adds the button
					// leading here.
					counters[10] = 1;
					showScreen(5, 10);
					board.removeObject(Actor.indexFor(251));
					flags2[26] = false;
				}
				else
					handled = false;
				break;
			case 252:
				if (type == 3)
				{
					if (Actor.flagged)
						showScreen(4, 2052);
					else
						navigate(7);
				}
				else if (type == 1)
				{
					if (canAct(currentScene) && board.pending)
					{
						board.values[board.focusIndex] = 6;
						board.pending = false;
						Actor.flagged = true;
					}
				}
				else if (type == 4)
				{
					Actor.flagged = true;
				}
				else if (type == 8)
				{
					// Adds button 59 leading to state 251 and sets flags 27 and 26.
					board.addItemArea(59, getString(2054), 251, 4, 78, 130, (byte) 0);
					flags2[27] = true;
					flags2[26] = true;
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pendingSound = 3;
				}
				else if (type == 9)
					pendingSound = 2;
				break;
			case 257:
			case 258:
			case 259:
			case 260:
				// Slot puzzle: the first press selects a slot, the second swaps it with another one
				if (flags2[62])
				{
					// Nothing works until flags2[62] is set; otherwise message 5377 is shown.
					if (selectedSlot == -1)
					{
						selectedSlot = (byte) (state - 257);
						// Marks the chosen slot with draw code 52 + 23 * slot (slot 2 gives 98)
						// and shows the marker through values and setCell.
						board.objectX[selectionCell] = 52 + 23 * selectedSlot;
						board.values[selectionCell] = 135128;
						board.setCell(selectionCell, 13);
					}
					else
					{
						byte slot;
						// Pressing the selected slot again only deselects it; otherwise the two
						// slotOrder entries swap.
						if ((slot = (byte) (state - 257)) != selectedSlot)
						{
							byte first = slotOrder[selectedSlot];
							byte second = slotOrder[slot];
							slotOrder[slot] = first;
							slotOrder[selectedSlot] = second;
							// Each moved piece's cell takes the draw code of its new slot; slot 3
							// gives 52 + 69 = 121.
							board.objectX[slotCells[first]] = 52 + 23 * slot;
							board.objectX[slotCells[second]] = 52 + 23 * selectedSlot;
						}
						board.values[selectionCell] = -1;
						selectedSlot = -1;
						// checkPuzzleSolved runs after every swap or deselect, as it does after each
						// colour change.
						checkPuzzleSolved();
					}
				}
				else
					showScreen(4, 5377);
				break;
			case 261:
				if (flags2[62])
				{
					// Wraps around: with six colours, index 5 goes back to 0. The cell stores
					// 0x20000 ORed with the colour.
					colorIndexB = (byte) ((colorIndexB + 1) % boxColors.length);
					board.values[colorCellB] = 0x20000 | boxColors[colorIndexB];
					checkPuzzleSolved();
				}
				else
					showScreen(4, 5377);
				break;
			case 262:
				if (flags2[62])
				{
					colorIndexA = (byte) ((colorIndexA + 1) % boxColors.length);
					board.values[colorCellA] = 0x20000 | boxColors[colorIndexA];
					checkPuzzleSolved();
				}
				else
					showScreen(4, 5377);
				break;
			case 263:
				if (type == 3)
				{
					if (flags2[43])
						showScreen(4, 2308);
					else
						showScreen(4, 2307);
				}
				else if (type == 1)
					showScreen(4, 2318);
				else
					handled = false;
				break;
			case 264:
				if (type == 3)
					showScreen(4, 2309);
				else if (type == 1)
					showScreen(4, 2319);
				else
					handled = false;
				break;
			case 265:
				if (type == 3)
					showScreen(4, 2306);
				else if (type == 1)
					showScreen(4, 2317);
				else
					handled = false;
				break;
			case 266:
				if (type == 3)
					showScreen(4, 2305);
				else if (type == 1)
					showScreen(4, 2316);
				else
					handled = false;
				break;
			case 267:
				if (type == 3)
					showScreen(4, 2310);
				else if (type == 1)
				{
					counters[17] = 1;
					flags2[43] = true;
					showScreen(5, 17);
					board.removeObject(Actor.indexFor(267));
				}
				else
					handled = false;
				break;
			case 273:
				if (type == 3)
					showScreen(4, 4609);
				else if (type == 1)
					setState(4, (byte) 3);
				else
					handled = false;
				break;
			case 274:
				if (type == 3)
					showScreen(4, 4611);
				else if (type == 1)
					showScreen(4, 4624);
				else
					handled = false;
				break;
			case 275:
				if (type == 3)
					showScreen(4, 4613);
				else if (type == 1)
					showScreen(4, 4626);
				else
					handled = false;
				break;
			case 276:
				if (type == 3)
					showScreen(4, 4612);
				else if (type == 1)
				{
					if (!flags2[29])
					{
						board.removeObject(Actor.indexFor(275));
						// Adds a button with null text leading to state 277, once, guarded by
						// flags2[29]; the message is shown every time.
						board.addItemArea(57, null, 277, 3, 63, 67, (byte) 0);
						flags2[29] = true;
					}
					showScreen(4, 4625);
				}
				else
					handled = false;
				break;
			case 277:
				if (type == 5)
					setState(60, (byte) 3);
				else
					handled = false;
				break;
			case 278:
				if (type == 3)
					showScreen(4, 4608);
				else if (type == 1)
					showScreen(4, 4622);
				else
					handled = false;
				break;
			case 279:
				if (type == 3)
					showScreen(4, 4614);
				else if (type == 1)
					showScreen(4, 4627);
				else
					handled = false;
				break;
			case 280:
				if (type == 3)
					showScreen(4, 4610);
				else if (type == 1)
					showScreen(4, 4623);
				else
					handled = false;
				break;
			case 281:
				if (type == 3)
				{
					showScreen(4, 4358);
					// In chapter 0, while counters[12] is zero, item 11 is swapped for item 12 and
					// screen 15 shows the result.
					if (episode == 0 && counters[12] == 0)
					{
						counters[11] = 0;
						counters[12] = 1;
						showScreen(15, 4370);
					}
				}
				else
					handled = false;
				break;
			case 282:
				if (type == 3)
					showScreen(4, 4356);
				else if (type == 1)
					showScreen(4, 4368);
				else
					handled = false;
				break;
			case 283:
				if (type == 3)
					showScreen(4, 4357);
				else if (type == 1)
					showScreen(4, 4369);
				else
					handled = false;
				break;
			case 284:
				if (type == 3)
					showScreen(4, 4353);
				else if (type == 1)
					showScreen(4, 4365);
				else
					handled = false;
				break;
			case 285:
				if (type == 3)
					showScreen(4, 4354);
				else if (type == 1)
					showScreen(4, 4366);
				else
					handled = false;
				break;
			case 286:
				if (type == 3)
					showScreen(4, 4355);
				else if (type == 1)
					showScreen(4, 4367);
				else
					handled = false;
				break;
			case 287:
				if (type == 3)
				{
					if (Actor.flagged)
						showScreen(4, 2052);
					else
						navigate(7);
				}
				else if (type == 1)
				{
					if (canAct(currentScene) && board.pending)
					{
						board.values[board.focusIndex] = 6;
						board.pending = false;
						Actor.flagged = true;
					}
				}
				else if (type == 4)
				{
					Actor.flagged = true;
				}
				else if (type == 8)
				{
					flags2[56] = true;
					board.addArea(getString(4361), 286, 4, 124, 67, 12, 12);
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pendingSound = 3;
				}
				else if (type == 9)
					pendingSound = 2;
				break;
			case 288:
			case 289:
			case 290:
			case 291:
			case 292:
			case 293:
				// Button sequence: buttons must be pressed in order starting at 288
				if (type == 10)
				{
					// targetId is the next id expected. A correct press advances it, except at 291
					// with no earlier mistake, which completes the puzzle: 288, 289, 290, 291 in
					// order grants item 13. A wrong press sets flags2[32].
					if (state == targetId)
					{
						if ((targetId == 291) && (!flags2[32]))
						{
							flags2[30] = true;
							counters[13] = 1;
							flags2[4] = true;
							showScreen(5, 13);
						}
						else
							targetId++;
					}
					else
						flags2[32] = true;
					// Colours the pressed button's cell with the low 16 bits of packColor, tagged
					// with 0x20000.
					board.values[buttonCells[state - 288]] = 0x20000 | (0xFFFF & packColor(4735545));
					cursor2++;
					// After four presses with a mistake the round resets: the flag, cursor2 and
					// targetId return to their starting values, and all six buttons take the second
					// colour.
					if ((cursor2 == 4) && (flags2[32]))
					{
						flags2[32] = false;
						cursor2 = 0;
						targetId = 288;
						for (int button = 0; button < 6; button++)
						{
							board.values[buttonCells[button]] = 0x20000 | (0xFFFF & packColor(11117720));
						}
					}
				}
				else
					handled = false;
				break;
			case 300:
				if (type == 3)
					showScreen(4, 4101);
				else if (type == 1)
					showScreen(4, 4110);
				else
					handled = false;
				break;
			case 301:
				if (type == 3)
					showScreen(4, 4097);
				else if (type == 1)
					showScreen(4, 4107);
				else
					handled = false;
				break;
			case 302:
				if (type == 3)
				{
					if (flags2[60])
						showScreen(4, 4100);
					else
						showScreen(4, 4099);
				}
				else if (type == 1)
					showScreen(4, 4109);
				else
					handled = false;
				break;
			case 303:
				if (type == 3)
					showScreen(4, 4098);
				else if (type == 1)
					showScreen(4, 4108);
				else
					handled = false;
				break;
			case 304:
				if (type == 3)
					showScreen(4, 4096);
				else if (type == 1)
				{
					board.removeObject(Actor.indexFor(304));
					flags2[60] = true;
					counters[22] = 1;
					showScreen(5, 22);
				}
				else
					handled = false;
				break;
			case 313:
				if (type == 3)
				{
					if (flags2[46])
						showScreen(4, 3844);
					else
						showScreen(4, 3843);
				}
				else if (type == 1)
				{
					// The item is given once, and only after flags2[47] has been set by state 319
					// with type 8.
					if (!flags2[46] && flags2[47])
					{
						counters[18] = 1;
						flags2[46] = true;
						showScreen(5, 18);
					}
					else
						showScreen(4, 3856);
				}
				else
					handled = false;
				break;
			case 314:
				if (type == 3)
					showScreen(4, 3846);
				else if (type == 1)
					showScreen(4, 3858);
				else if (type == 4)
					showScreen(4, 3861);
				else
					handled = false;
				break;
			case 315:
				if (type == 3)
					showScreen(4, 3847);
				else if (type == 1)
					showScreen(4, 3859);
				else
					handled = false;
				break;
			case 316:
				if (type == 3)
					showScreen(4, 3845);
				else if (type == 1)
					showScreen(4, 3857);
				else if (type == 4)
					showScreen(4, 3860);
				else
					handled = false;
				break;
			case 317:
				if (type == 3)
					showScreen(4, 3842);
				else if (type == 1)
					showScreen(4, 3855);
				else
					handled = false;
				break;
			case 318:
				if (type == 3)
					showScreen(4, 3841);
				else if (type == 1)
					showScreen(4, 3854);
				else
					handled = false;
				break;
			case 319:
				if (type == 3)
				{
					if (Actor.flagged)
						showScreen(4, 2052);
					else
						navigate(7);
				}
				else if ((type == 1) && (board.pending))
				{
					// Here board.pending is tested before canAct, so canAct is not called
					// while nothing is pending.
					if (canAct(currentScene))
					{
						board.values[board.focusIndex] = 6;
						board.pending = false;
						Actor.flagged = true;
					}
				}
				else if (type == 4)
				{
					Actor.flagged = true;
				}
				else if (type == 8)
				{
					// Sets flags2[47] and adds the hotspot for state 313, which state 313 needs
					// before it hands out item 18.
					flags2[47] = true;
					board.addArea(getString(3850), 313, 4, 15, 54, 12, 11);
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pendingSound = 3;
				}
				else if (type == 9)
					pendingSound = 2;
				break;
			default:
				// An unlisted state counts as handled only for type 5 with p3 equal to -1.
				if (type != 5 || p3 != -1)
				{
					handled = false;
				}
				break;
		}
		// With flags2[63] clear only outdoorState counts, and with it set only indoorState; for
		// example, state 73 goes to 29 or 41. If the chosen one is -1, the action is unhandled.
		if (outdoorState != -1 || indoorState != -1)
		{
			if (!flags2[63] && outdoorState != -1)
				setState(outdoorState, (byte) 3);
			else if (flags2[63] && indoorState != -1)
				setState(indoorState, (byte) 3);
			else
				handled = false;
		}
		// Unhandled actions, whether refused types or unresolved targets, all end in navigate(1).
		if (!handled)
			navigate(1);
	}
	public boolean isAppActive = false;


	public static int windowHeight = 6;

	public static int windowWidth = 4;
	public static int globalCounter = 0;
	public int cursorIndex = 0;



	/**
	 * Dispatches on itemId and then on eventType. Each handled case sets consumed. Many cases also
	 * set a flags2 entry that their own guard tests, so the action runs only once per game.
	 */
	public final void useItem(int targetId, byte itemId, byte eventType) {
		boolean consumed = false;
		switch (itemId) {
		case 0:
			if (eventType == 4) {
				if (canLeaveScene(currentScene)) {
					board.cancelAction();
					setState(4, (byte) 4);
				} else if (currentScene == 44) {
					showScreen(4, 2304);
				} else if (currentScene == 35) {
					showScreen(4, 8241);
				} else if (currentScene == 6) {
					showScreen(4, 2052);
				}
				consumed = true;
			}
			break;
		case 1:
			// A press event while counters[2] is positive only starts the animation and skips the
			// case's message screen.
			if (eventType == 1 && counters[2] > 0) {
				consumed = true;
				animating = true;
				break;
			}
			if (eventType == 4) {
				if (counters[1] == 1) {
					showScreen(4, 5934);
				} else {
					showScreen(4, 5891);
				}
				consumed = true;
			}
			break;
		case 2:
			if (eventType == 2) {
				consumed = true;
				board.values[board.focusIndex] = 6;
				board.removeObject(board.heldToken);
			}
			break;
		case 4:
			if (eventType == 2) {
				// Item 4 can be used only while its counter is positive. The use also sets
				// lives to 5, which blocks the next use with screen 11279 until lives
				// changes somewhere else.
				if (instance.counters[4] > 0) {
					if (instance.lives == 5) {
						instance.showScreen(4, 11279);
					} else {
						counters[itemId]--;
						board.consume(itemId);
						lives = 5;
					}
				} else {
					instance.showScreen(4, 11278);
				}
				consumed = true;
			}
			break;
		case 5:
			if (eventType == 2 && targetId == 198 && !flags2[37]) {
				board.removeObject(board.heldToken);
				flags2[37] = true;
				openMenu(16, 6414, 11281);
				consumed = true;
			}
			break;
		case 6:
			if (eventType == 2 && targetId == 139) {
				board.removeObject(board.heldToken);
				flags2[11] = true;
				showScreen(4, 10782);
				counters[6] = 0;
				// flags2[12] becomes set only when step 10 is done and step 9 is not, and case 7
				// reads it later to choose its screen.
				if (flags2[10] && !flags2[9]) {
					flags2[12] = true;
				}
				consumed = true;
			}
			break;
		case 7:
			if (eventType == 2 && targetId == 139 && !flags2[13]) {
				board.removeObject(board.heldToken);
				if (flags2[13]) {
					showScreen(4, 10783);
				} else if (flags2[12]) {
					showScreen(9, 1);
					flags2[13] = true;
				} else if (flags2[11]) {
					showScreen(4, 10784);
				} else {
					showScreen(4, 10783);
				}
				consumed = true;
			}
			break;
		case 8:
			if (eventType == 2 && targetId == 185) {
				board.removeObject(board.heldToken);
				showScreen(4, 11072);
				board.removeObject(Actor.indexFor(185));
				flags2[17] = true;
				consumed = true;
			}
			break;
		case 9:
			if (eventType == 2 && targetId == 141) {
				board.removeObject(board.heldToken);
				// The actor is spawned only once, because flags2[10] is set right after the spawn
				// and is part of this condition.
				if (flags2[9] && !flags2[10]) {
					animationHandle = board.addAnimation(53, 115, Actor.idleFrames, 2L,
							(byte) 1);
					flags2[10] = true;
					showScreen(4, 10780);
				} else {
					showScreen(4, 10779);
				}
				consumed = true;
			}
			break;
		case 10:
			if (eventType == 2 && targetId == 274) {
				board.removeObject(board.heldToken);
				board.removeObject(Actor.indexFor(274));
				board.addItemArea(56, getString(4619), 276, 4, 88, 80, (byte) 0);
				showScreen(4, 4628);
				flags2[28] = true;
				counters[10] = 0;
				consumed = true;
			}
			break;
		case 13:
			if (eventType == 4) {
				board.removeObject(board.heldToken);
				flags2[24] = true;
			}
			break;
		case 14:
			if (eventType == 2 && targetId == 165 && !flags2[40]) {
				board.removeObject(board.heldToken);
				setState(1, (byte) 3);
				consumed = true;
			}
			break;
		case 15:
			if (eventType == 2 && targetId == 75 && !flags2[63]) {
				board.removeObject(board.heldToken);
				setState(32, (byte) 3);
				flags2[39] = true;
				consumed = true;
			}
			break;
		case 17:
			if (eventType == 4) {
				board.removeObject(board.heldToken);
				flags2[44] = true;
			}
			break;
		case 18:
			if (eventType == 2 && targetId == 107 && !flags2[42]) {
				board.removeObject(board.heldToken);
				counters[5] = 1;
				flags2[42] = true;
				showScreen(5, 5);
				consumed = true;
			}
			break;
		case 19:
			if (eventType == 2 && targetId == 67 && flags2[63]) {
				board.removeObject(board.heldToken);
				flags2[57] = true;
				showScreen(4, 3593);
				consumed = true;
				counters[19] = 0;
			}
			break;
		case 20:
			if (eventType == 2 && targetId == 67 && flags2[63]) {
				board.removeObject(board.heldToken);
				flags2[58] = true;
				showScreen(4, 3592);
				consumed = true;
				counters[20] = 0;
			}
			break;
		case 21:
			if (eventType == 2 && targetId == 286 && !flags2[55]) {
				board.removeObject(board.heldToken);
				flags2[55] = true;
				board.removeObject(Actor.indexFor(286));
				board.addAnimation(124, 67, new int[] { 58 }, 1L, (byte) 0);
				showScreen(9, 3);
				consumed = true;
			}
			break;
		case 22:
			if (eventType == 4) {
				if (currentScene == 6) {
					showScreen(4, 2052);
				} else {
					setState(3, (byte) 4);
					flags2[62] = true;
				}
				consumed = true;
			}
			break;
		default:
			break;
		}
		// When no case consumed the event, eventType 4 shows the generic item screen for itemId.
		// Any other type closes the dialog, and every type except 8 also shows screen 11269.
		if (!consumed) {
			if (eventType == 4) {
				showScreen(3, itemId);
				return;
			}
			board.removeObject(board.heldToken);
			if (eventType != 8) {
				showScreen(4, 11269);
			}
		}
	}

	// The scene-2 puzzle is solved when both colour boxes show their colour and every slot holds
	// its own piece; when that differs from flags2[61], the solved message shows and play leaves
	// for the map.
	public final void checkPuzzleSolved() {
		boolean solved = true;
		solved &= boxColors[colorIndexA] == 3840;
		solved &= boxColors[colorIndexB] == 240;
		// slotOrder must hold the values 0, 1, 2 and so on in sequence; one entry out of place
		// clears solved.
		for (int i = 0; i < slotOrder.length; i++) {
			solved &= slotOrder[i] == i;
		}
		if (solved != flags2[61]) {
			showScreen(4, 0x1500);
			flags2[61] = true;
			setState(4, (byte) 5);
		}
	}

	public final void drawScreen(Graphics g) {
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		if (savedNoticeShown) {
			g.setColor(0xEBE2B3);
		} else {
			// The background comes from column 0 of the current screen row, and the flash colour
			// takes its place while savedNoticeShown is set.
			g.setColor(storyScreens[storyScreen][0]);
		}
		g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		try {
			stopPlayer();
		} catch (Exception e) {
		}
		// Text is wrapped at width 100. While flashing, string 11270 replaces the page's own
		// text.
		String[] lines = wrapText(getString(storyScreens[storyScreen][storyPage]), 100);
		if (savedNoticeShown) {
			lines = wrapText(getString(11270), 100);
		}
		// Centres the block of lines vertically with 15 pixels per line. For example, a 320-pixel
		// screen with 4 lines gives 160 - 30 = 130 as the first baseline.
		int lineY = (MenuCanvas.screenHeight >> 1) - (lines.length * 15 >> 1);
		g.setColor(storyScreens[storyScreen][1]);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], MenuCanvas.screenWidth >> 1, lineY,
					Graphics.TOP | Graphics.HCENTER);
			lineY += 15;
		}
		if (!dialogOpen) {
			g.setFont(font);
			if (savedNoticeShown) {
				g.drawString(getString(1031), 1, MenuCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString(getString(1029), 1, MenuCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (storyScreen != 13 && !savedNoticeShown) {
				g.drawString(getString(1035), MenuCanvas.screenWidth - 1,
						MenuCanvas.screenHeight - 1, Graphics.BOTTOM
								| Graphics.RIGHT);
			}
		}
		// Once interrupted is set, the frame is drawn but no input is read and no frame advance
		// happens.
		if (interrupted) {
			return;
		}

		// Key -2 skips the whole screen, except on screen 13 and during a flash. The timeout or
		// one of the keys -5, 53 or -1 moves to the next page, or ends the flash without moving.
		int key = canvas.pollKey();
		if (key == -2 && storyScreen != 13 && !savedNoticeShown) {
			canvas.keyConsumed = true;
			finishScreen();
		} else if (frameCount >= deadlineFrame || key == -5
				|| key == 53 || key == -1) {
			canvas.keyConsumed = true;
			// Each advance pushes the deadline 60 frames forward, so a screen steps through its
			// text on its own when no key is pressed.
			deadlineFrame = (int) frameCount + 60;
			if (savedNoticeShown) {
				savedNoticeShown = false;
			} else {
				storyPage++;
			}
			// Frames start at index 3, so a row of length 5 shows two frames before finishScreen
			// runs.
			if (storyPage >= storyScreens[storyScreen].length) {
				finishScreen();
			}
		}
	}

	/**
	 * Resets per-screen state for the story screen at row screenId of storyScreens. Call it only after
	 * readData has filled storyScreens.
	 */
	public final void enterScreen(int screenId) {
		storyScreen = screenId;
		// Indices 0 to 2 of a storyScreens row hold colours and the next state, so the first text page
		// is at index 3.
		storyPage = 3;
		deadlineFrame = (int) frameCount + 60;
		storyShown = true;
		actionLatched = false;
		dialogOpen = false;
		interrupted = false;
	}

	public final void finishScreen() {
		actionLatched = true;
		dialogOpen = false;
		storyShown = false;
		interrupted = false;
		// Uses the row's own next state when it is not negative. Otherwise, with episode 2,
		// screen 13 is shown before MenuCanvas state 3. In every other case the flow goes to state
		// 62.
		if (storyScreens[storyScreen][2] >= 0) {
			setState(storyScreens[storyScreen][2], (byte) 3);
		} else if (episode == 2) {
			if (storyScreen == 13) {
				MenuCanvas.setState(MenuCanvas.SCREEN_MENU_MAIN);
			} else {
				enterScreen(13);
			}
		} else {
			setState(62, (byte) 3);
		}
	}

	public static void vibrate(int duration) {
		if (vibrationEnabled) {
			Display.getDisplay(instance).vibrate(duration);
		}
	}

	// Loads the requested clips from /sound.bin; the ids are visited in ascending order.
	public static void loadSounds(int[] ids) {
		// Returns with no reading at all when ids is empty, which also keeps ids[next] in range.
		if (ids.length == 0) {
			return;
		}
		try {
			sortAscending(ids);
			DataInputStream stream = new DataInputStream("/sound.bin".getClass()
					.getResourceAsStream("/sound.bin"));
			int count = stream.readUnsignedShort();
			int next = 0;
			for (int i = 0; i < count; i++) {
				int size = stream.readUnsignedShort();
				// Every entry scanned before the last wanted id is cleared, so clips loaded by an
				// earlier call are released unless they are asked for again.
				sounds[i] = null;
				// A repeated id matches only once. After that, ids[next] stays below i, so no
				// later clip loads. For example, ids {2, 2, 5} loads only clip 2.
				if (ids[next] == i) {
					sounds[i] = new byte[size];
					stream.readFully(sounds[i], 0, size);
					next++;
					// Stops reading once the highest wanted id is loaded; entries after it are
					// neither read nor cleared.
					if (next >= ids.length) {
						break;
					}
				} else {
					stream.skip(size);
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopSound() {
		try {
			stopPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while sound is disabled. Otherwise it stops any current player before making a
	 * new MIDI player from the stored clip bytes.
	 */
	public static void playSound(int index) {
		if (!soundEnabled) {
			return;
		}
		try {
			stopPlayer();
			InputStream stream = new ByteArrayInputStream(sounds[index]);
			player = Manager.createPlayer(stream, "audio/midi");
			stream.close();
			// A loop count of 1 plays the clip once.
			player.setLoopCount(1);
			// Prefetch and start sit in separate try blocks, so start is still tried after a
			// failed prefetch.
			try {
				player.prefetch();
				player.realize();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void stopPlayer() throws Exception {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Loads the game tables from /array.bin.
	public static void readData() {
		try {
			DataInputStream stream = new DataInputStream("/array.bin".getClass()
					.getResourceAsStream("/array.bin"));
			// The file opens with a count and that many shorts, which are read only to get past
			// them.
			short count = stream.readShort();
			for (int i = 0; i < count; i++) {
				stream.readShort();
			}
			// These first lengths are read as signed bytes, so each must be between 0 and 127. The
			// later tables mask with 0xff and allow up to 255 entries.
			mirroredImages = new int[stream.readByte()];
			for (int i = 0; i < mirroredImages.length; i++) {
				mirroredImages[i] = stream.readByte() & 0xff;
			}
			mirrorSources = new int[stream.readByte()];
			for (int i = 0; i < mirrorSources.length; i++) {
				mirrorSources[i] = stream.readByte() & 0xff;
			}
			flags = new boolean[stream.readByte()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = stream.readBoolean();
			}
			messageScripts = new int[stream.readByte()][];
			for (int i = 0; i < messageScripts.length; i++) {
				messageScripts[i] = new int[stream.readByte()];
				for (int j = 0; j < messageScripts[i].length; j++) {
					messageScripts[i][j] = stream.readInt();
				}
			}
			hintScripts = new int[stream.readByte()][];
			for (int i = 0; i < hintScripts.length; i++) {
				hintScripts[i] = new int[stream.readByte()];
				for (int j = 0; j < hintScripts[i].length; j++) {
					hintScripts[i][j] = stream.readInt();
				}
			}
			levelData = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < levelData.length; i++) {
				levelData[i] = stream.readByte();
			}
			offsets = new int[stream.readByte() & 0xff];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = stream.readInt();
			}
			codes = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = stream.readByte();
			}
			expectedKeys = new int[stream.readByte() & 0xff];
			for (int i = 0; i < expectedKeys.length; i++) {
				expectedKeys[i] = stream.readInt();
			}
			itemTypes = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < itemTypes.length; i++) {
				itemTypes[i] = stream.readByte();
			}
			actionMasks = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < actionMasks.length; i++) {
				actionMasks[i] = stream.readByte();
			}
			itemGrants = new int[stream.readByte() & 0xff];
			for (int i = 0; i < itemGrants.length; i++) {
				itemGrants[i] = stream.readInt();
			}
			keptItemLists = new int[stream.readByte() & 0xff][];
			for (int i = 0; i < keptItemLists.length; i++) {
				keptItemLists[i] = new int[stream.readByte() & 0xff];
				for (int j = 0; j < keptItemLists[i].length; j++) {
					keptItemLists[i][j] = stream.readInt();
				}
			}
			storyScreens = new int[stream.readByte() & 0xff][];
			for (int i = 0; i < storyScreens.length; i++) {
				storyScreens[i] = new int[stream.readByte() & 0xff];
				for (int j = 0; j < storyScreens[i].length; j++) {
					storyScreens[i][j] = stream.readInt();
				}
			}
			// The Actor tables follow in a fixed order, so the file layout must match the order of
			// these reads exactly.
			Actor.frameTable = new int[stream.readByte() & 0xff];
			for (int i = 0; i < Actor.frameTable.length; i++) {
				Actor.frameTable[i] = stream.readInt();
			}
			Actor.offsetTable = new int[stream.readByte() & 0xff];
			for (int i = 0; i < Actor.offsetTable.length; i++) {
				Actor.offsetTable[i] = stream.readInt();
			}
			Actor.valueTable = new int[stream.readByte() & 0xff];
			for (int i = 0; i < Actor.valueTable.length; i++) {
				Actor.valueTable[i] = stream.readInt();
			}
			Actor.shapeTable = new int[stream.readByte() & 0xff][];
			for (int i = 0; i < Actor.shapeTable.length; i++) {
				Actor.shapeTable[i] = new int[stream.readByte() & 0xff];
				for (int j = 0; j < Actor.shapeTable[i].length; j++) {
					// Shape entries are stored as signed shorts and widened to int.
					Actor.shapeTable[i][j] = stream.readShort();
				}
			}
			Actor.byteTable = new byte[stream.readByte() & 0xff][];
			for (int i = 0; i < Actor.byteTable.length; i++) {
				Actor.byteTable[i] = new byte[stream.readByte() & 0xff];
				for (int j = 0; j < Actor.byteTable[i].length; j++) {
					Actor.byteTable[i][j] = stream.readByte();
				}
			}
			stream.close();
		} catch (Exception e) {
			// Any read error stops the load partway, so the tables after the failing one keep
			// their earlier values, which may be null.
			e.printStackTrace();
		}
	}

	/**
	 * The outdoor scenes, those the map leads to while flags2[63] is clear; any other id,
	 * including a negative one, gives false.
	 */
	public static boolean isOutdoorScene(int sceneId) {
		switch (sceneId) {
		case 7:
		case 8:
		case 11:
		case 17:
		case 24:
		case 27:
		case 29:
		case 30:
		case 32:
		case 34:
		case 35:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the main menu from the ms-upSell and ms-demoMode properties. A missing or non-numeric
	 * value throws inside parseInt, and the catch then resets that mode to 0.
	 */
	public final void readAppProperties() {
		int idx = 0;
		try {
			score = Integer.parseInt(getAppProperty("ms-upSell"));
			labelText = getAppProperty("ms-upSellUrl");
		} catch (Throwable interruptedexception) {
			score = 0;
		}

		try {
			demoMode = Integer.parseInt(getAppProperty("ms-demoMode"));
			title = getAppProperty("ms-demoUrl");
		} catch (Throwable interruptedexception) {
			demoMode = 0;
		}

		// A demo entry needs mode 1 or 2 and a non-null ms-demoUrl. An up-sell entry needs the
		// same for ms-upSell and ms-upSellUrl.
		if ((demoMode == 1 || demoMode == 2) && title != null) {
			if ((score == 1 || score == 2) && labelText != null) {
				menuLength = 6;
				menuAction[5] = 2;
			} else {
				menuLength = 5;
			}

			menuAction[0] = 1;
			menuAction[4] = 0;
		} else {
			if ((score == 1 || score == 2) && labelText != null) {
				menuLength = 5;
				menuAction[5] = 1;
			} else {
				menuLength = 4;
			}

			menuAction[0] = 0;
		}

		// Adds one more slot so the three fixed entries written at the end always fit.
		menuLength++;

		menu = new int[menuLength];

		if ((demoMode == 1 || demoMode == 2) && title != null) {
			menu[0] = 8455;
			menu[1] = 8464;
			idx += 2;
		} else {
			menu[0] = 8463;
			idx++;
		}

		if ((score == 1 || score == 2) && labelText != null) {
			menu[idx] = 8459;
			idx++;
		}
		menu[idx] = 8461;

		// With both demo and up-sell enabled, menuLength is 7: menu becomes 8455, 8464, 8459,
		// 8461, 8460, 8448, 8453, and menuAction slots 6, 1, 2 and 3 get 3, 4, 5 and 6. With
		// neither, menuLength is 5 and slot 6 gets 1.
		menuAction[6] = ((byte) (menuLength - 4));
		menu[menuLength - 3] = 8460;
		menuAction[1] = ((byte) (menuLength - 3));
		menu[menuLength - 2] = 8448;
		menuAction[2] = ((byte) (menuLength - 2));
		menu[menuLength - 1] = 8453;
		menuAction[3] = ((byte) (menuLength - 1));
	}
	/**
	 * Appends the elements for currentScene to board. Nothing here clears the board first, so any reset
	 * must happen before the call.
	 */
	public final void addSceneObjects() {
		switch (currentScene) {
		case 0: {
			// Area 0 covers the background strip, then six 6x8 boxes each get a matching area.
			// Handles are stored by area id, not by x order: x 65, 75, 85 get indices 4, 5, 3 and
			// x 104, 114, 124 get 1, 2, 0.
			this.board.addArea(null, 0, 0, 0, 166, 177, 11);
			// Converted once and shared by all six boxes.
			short color = packColor(11117720);
			buttonCells[4] = this.board.addBox(color, 65, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 292, 5, 65, 87, 6, 8);
			buttonCells[5] = this.board.addBox(color, 75, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 293, 5, 75, 87, 6, 8);
			buttonCells[3] = this.board.addBox(color, 85, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 291, 5, 85, 87, 6, 8);
			buttonCells[1] = this.board.addBox(color, 104, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 289, 5, 104, 87, 6, 8);
			buttonCells[2] = this.board.addBox(color, 114, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 290, 5, 114, 87, 6, 8);
			buttonCells[0] = this.board.addBox(color, 124, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 288, 5, 124, 87, 6, 8);
			cursor2 = 0;
			// Starts on area 288, whose box is buttonCells[0].
			targetId = 288;

			break;
		}
		case 1: {
			this.board.addArea(null, 1, 0, 0, 166, 177, 11);
			// One item area per offsets entry: item 90+i, area 167+i, stepping by 11, so i=0 is at
			// 20 and i=3 at 53.
			for (int i = 0; i < offsets.length; i++) {
				this.board.addItemArea(90 + i, null, 167 + i, 5,
						i * 11 + 20, 95, (byte) 3);
			}
			cursor2 = 0;
			drawOffset = 0;
			hasError = false;

			break;
		}
		case 3: {
			showScreen(4, 5933);
			this.board.addArea(null, 63, 0, 0, 0, 255, 255);

			break;
		}
		case 5: {
			// The extra animations appear only when pendingObject is 51; flags 58 and 57 each add one
			// more frame on top.
			if (pendingObject == 51) {
				this.board.addAnimation(62, 58, new int[] { 49 }, 1, (byte) 1);
				if (flags2[58]) {
					this.board.addAnimation(62, 66, new int[] { 88 }, 1, (byte) 2);
				}
				if (flags2[57]) {
					this.board.addAnimation(62, 58, new int[] { 87 }, 1, (byte) 2);
				}
			}
			// Text 3075 is used only when pendingObject is exactly 6; every other value, including 51,
			// uses 1281.
			int textId = pendingObject != 6 ? 1281 : 3075;
			this.board.addItemArea(36, getString(textId), 80, 4, 52, 48, (byte) 0);
			this.board.addArea(null, 5, 0, 0, 0, 255, 255);

			break;
		}
		case 7: {
			this.board.addArea(getString(9740), 87, 4, 96, 81, 14, 38);
			this.board.addArea(getString(9738), 88, 4, 117, 74, 15, 44);
			this.board.addArea(getString(9737), 89, 4, 0, 106, 51, 32);
			this.board.addArea(getString(9743), 90, 4, 7, 63, 18, 23);
			this.board.addArea(getString(9742), 91, 4, 61, 62, 23, 51);
			this.board.addArea(getString(9739), 92, 4, 153, 52, 18, 85);

			break;
		}
		case 11: {
			this.board.addArea(null, 11, 0, 0, 167, 175, 8);
			this.board.addArea(getString(10513), 107, 4, 1, 89, 26, 34);
			this.board.addArea(getString(10511), 108, 4, 36, 51, 45, 38);
			this.board.addArea(getString(10509), 109, 4, 40, 93, 18, 69);
			this.board.addArea(getString(10512), 110, 4, 66, 115, 109, 44);
			this.board.addArea(getString(10515), 112, 4, 154, 52, 22, 14);
			this.board.addArea(getString(10508), 114, 4, 91, 92, 19, 18);

			// Item 34 stays available until flags2[6] is set.
			if (!flags2[6]) {
				this.board.addItemArea(34, getString(10507), 115, 4, 100, 80, (byte) 1);

			}
			this.board.addArea(getString(10510), 117, 4, 71, 11, 23, 32);
			this.board.addAreaLayered(getString(10516), 118, 4, 44, 55, 12, 26, (byte) 1);
			this.board.addAreaLayered(getString(10516), 119, 4, 81, 58, 11, 23, (byte) 1);
			this.board.addArea(getString(10514), 120, 4, 121, 59, 7, 21);
			this.board.addArea(getString(10514), 121, 4, 135, 55, 14, 26);

			break;
		}
		case 17: {

			// The idle animation needs both flags 9 and 10; its handle is kept in animationHandle.
			if (flags2[10] && flags2[9]) {
				animationHandle = this.board.addAnimation(53, 115, Actor.idleFrames, 2, (byte) 1);
			}
			this.board.addArea(null, 17, 0, 0, 165, 176, 11);
			this.board.addArea(getString(10766), 135, 4, 109, 103, 44, 26);
			this.board.addArea(getString(10766), 136, 4, 111, 43, 65, 23);
			this.board.addArea(getString(10765), 137, 4, 81, 44, 23, 76);
			this.board.addArea(getString(10767), 138, 4, 12, 113, 63, 41);
			this.board.addArea(getString(10769), 139, 4, 33, 95, 18, 16);
			this.board.addItemArea(41, getString(10768), 141, 4, 55, 114, (byte) 2);
			// Once flags2[9] is set, area 141 has its state set to -1 and the same text is offered
			// again as item 42 at 130. Here values is indexed through indexFor of an area id,
			// while layout 2 indexes it directly with returned handles.
			if (flags2[9]) {
				this.board.values[Actor.indexFor(141)] = -1;
				this.board.addItemArea(42, getString(10768), 142, 4, 55, 130, (byte) 2);

			}
			break;
		}
		case 2: {
			// Each coloured cell is a 19x19 box with colour 0 plus a 17x17 box coloured from
			// boxColors; only the coloured boxes' handles are kept.
			this.board.addBox((short) 0, 40, 48, 19, 19, (byte) 0, 4);
			colorCellB = this.board.addBox(boxColors[colorIndexB], 41, 49, 17, 17,
					(byte) 1, 0);
			// While flags2[61] is unset, clickable overlays 261 and 262 sit over the two cells.
			if (!flags2[61]) {
				this.board.addAreaLayered(null, 261, 5, 41, 49, 18, 18, (byte) 1);
			}
			this.board.addBox((short) 0, 118, 48, 19, 19, (byte) 0, 6);
			colorCellA = this.board.addBox(boxColors[colorIndexA], 119, 49, 17, 17,
					(byte) 1, 0);
			if (!flags2[61]) {
				this.board.addAreaLayered(null, 262, 5, 119, 49, 18, 18, (byte) 1);
			}
			// The default order is copied only once. A reordered array survives later redraws of
			// this layout.
			if (slotOrder == null) {
				slotOrder = new byte[defaultOrder.length];
				System.arraycopy(defaultOrder, 0, slotOrder, 0, defaultOrder.length);
			}

			// Reallocated on every draw and indexed by slot id, not row. For order {2,0,1}, row 0
			// at 52 stores its sprite handle in slotCells[2], and row 1 at 75 stores it in
			// slotCells[0].
			slotCells = new byte[defaultOrder.length];
			for (int i = 0; i < slotCells.length; i++) {
				int id = slotOrder[i];
				int slotX = 52 + i * 23;
				slotCells[id] = (byte) this.board.addSprite(this.board.slotImage, (byte) 1, slotX,
						155, 0, (byte) 1);

				// The sprite for slot id k gets state 15+k, so the state identifies the slot
				// wherever the row lands.
				this.board.values[slotCells[id]] = 15 + id;
				this.board.setCell(slotCells[id], 13);

				if (!flags2[61]) {
					// Overlay ids follow the row (257+i), not the slot id, and start 7 units
					// before the sprite.
					this.board.addAreaLayered(null, 257 + i, 5, slotX - 7, 74, 20, 84,
							(byte) 1);
				}
			}
			// Confirm box with state -1; its handle is kept in selectionCell.
			selectionCell = (byte) this.board.addBox((short) 4056, 52, 157, 23, 86,
					(byte) 0, 4);
			this.board.values[selectionCell] = -1;

			// -1 means no slot is being dragged when the layout opens.
			selectedSlot = -1;
			this.board.addArea(null, 2, 0, 0, 165, 176, 11);

			break;
		}
		case 4: {
			// Every coordinate in this layout is offset by 24. Storing it in mapOffset lets the
			// marker below use the same shift.
			int levelIndex = 24;
			mapOffset = levelIndex;
			// Areas that isActionAllowed refuses get this label and kind 4; allowed ones get no
			// label and kind 5.
			String refusedLabel = getString(1281);
			switch (subMap) {
			case 0: {
				this.board.addArea(null, 76, 5, 64 + levelIndex, 69
						+ levelIndex, 13, 23);
				// With flags2[63] set only area 76 is added. The break leaves only the inner
				// switch, so the marker code still runs.
				if (flags2[63]) {
					break;
				}
				if (isActionAllowed(77)) {
					this.board.addArea(null, 77, 5, 16 + levelIndex,
							43 + levelIndex, 39, 24);
				} else {
					this.board.addArea(refusedLabel, 77, 4, 16 + levelIndex,
							43 + levelIndex, 39, 24);
				}
				if (isActionAllowed(78)) {
					this.board.addArea(null, 78, 5, 85 + levelIndex,
							43 + levelIndex, 25, 24);
				} else {
					this.board.addArea(refusedLabel, 78, 4, 85 + levelIndex,
							43 + levelIndex, 25, 24);
				}

				break;
			}
			case 1: {
				this.board.addArea(null, 64, 5, 31 + levelIndex,
						85 + levelIndex, 31, 26);
				// Area 65 is skipped only when flag 63 is set and flag 29 is not.
				if (!flags2[63] || flags2[29]) {
					this.board.addArea(null, 65, 5, 31 + levelIndex,
							52 + levelIndex, 31, 31);
				}
				if (isActionAllowed(66)) {
					this.board.addArea(null, 66, 5, 87 + levelIndex,
							29 + levelIndex, 32, 63);
				} else {
					this.board.addArea(refusedLabel, 66, 4, 87 + levelIndex,
							29 + levelIndex, 32, 63);
				}
				if (isActionAllowed(67)) {
					this.board.addArea(null, 67, 5, 31 + levelIndex,
							21 + levelIndex, 31, 29);
				} else {
					// A rejected action 67 becomes item area 109 with its own text, unlike the
					// other rejected actions.
					this.board.addItemArea(109, getString(3595), 67, 4, 38 + levelIndex,
							32 + levelIndex, (byte) 0);
				}
				this.board.addArea(null, 68, 5, 9 + levelIndex,
						86 + levelIndex, 10, 25);
				this.board.addArea(null, 69, 5, 22 + levelIndex,
						86 + levelIndex, 7, 25);

				break;
			}
			case 2: {
				this.board.addArea(null, 70, 5, 18 + levelIndex,
						91 + levelIndex, 11, 21);
				if (isActionAllowed(71)) {
					this.board.addArea(null, 71, 5, 97 + levelIndex,
							5 + levelIndex, 23, 24);
				} else {
					this.board.addArea(refusedLabel, 71, 4, 97 + levelIndex, 5
							+ levelIndex, 23, 24);
				}
				if (isActionAllowed(72)) {
					this.board.addArea(null, 72, 5, 97 + levelIndex, 31
							+ levelIndex, 23, 28);
				} else {
					this.board.addArea(refusedLabel, 72, 4, 97 + levelIndex, 31
							+ levelIndex, 23, 28);
				}
				this.board.addArea(null, 73, 5, 97 + levelIndex, 61
						+ levelIndex, 23, 28);
				this.board.addArea(null, 74, 5, 82 + levelIndex, 91
						+ levelIndex, 38, 21);
				if (isActionAllowed(75)) {
					this.board.addArea(null, 75, 5, 31 + levelIndex, 91
							+ levelIndex, 49, 21);
				} else {
					this.board.addArea(refusedLabel, 75, 4, 31 + levelIndex, 91
							+ levelIndex, 49, 21);
				}
				// Item 32 shares area slot 79 and appears only once flags2[63] is set.
				if (flags2[63]) {
					this.board.addItemArea(32, getString(3075), 79, 4, 46 + levelIndex,
							55 + levelIndex, (byte) 0);
				}

				break;
			}
			}
			// The marker is drawn only in the sub-layout whose number equals markerSubMap.
			if (markerSubMap == subMap && lastCursor >= 0) {
				// level coordinates are stored on an 88-unit scale; map them to 128
				int x = (levelData[lastCursor * 3 + 1] << 7) / 88;
				// Integer division truncates, so a byte value of 44 gives 5632/88 = 64, then 88
				// after the 24 offset; 45 gives 65. Stored bytes above 127 read as negative
				// values.
				int y = (levelData[lastCursor * 3 + 2] << 7) / 88;
				x = x + mapOffset;
				y = y + mapOffset;
				// Tiles 7 and 59 are the only ones raised by 10 units.
				if (lastCursor == 7 || lastCursor == 59) {
					y -= 10;
				}
				// scaleCoord is applied after the 24 offset. The two-frame list pairs
				// markerImage with -1.
				this.board.addAnimation(Actor.scaleCoord(x), Actor.scaleCoord(y), new int[] {
						markerImage, -1 }, 4, (byte) 1);
			}
			break;
		}
		case 6: {
			this.board.addCharacter(91, 121, 81, 1, cellHeight, false);
			noSelection = 81;
			// Same counter as in layouts 42, 57 and 60; the third and later character placements
			// skip showScreen.
			if (characterNoticeCount < 2) {
				characterNoticeCount++;
				showScreen(4, 11280);
			}
			break;
		}
		case 8: {
			this.board.addArea(getString(10004), 93, 4, 10, 38, 38, 73);
			// Area 93 gets state 27 once flags2[1] is set, otherwise -1.
			if (flags2[1]) {
				this.board.values[Actor.indexFor(93)] = 27;
			} else {
				this.board.values[Actor.indexFor(93)] = -1;
			}
			this.board.addArea(getString(9996), 95, 4, 19, 114, 37, 25);
			this.board.addArea(getString(9996), 94, 4, 78, 121, 29, 32);
			this.board.addArea(getString(9998), 96, 4, 95, 73, 18, 14);
			this.board.addArea(getString(9997), 97, 4, 48, 41, 14, 11);
			this.board.addArea(getString(9999), 98, 4, 58, 88, 70, 30);
			// The same text 10001 is offered as item 29 at area 99 before flags2[2] is set and as
			// item 30 at area 100 after. Item 31 stays available only until flags2[30] is set.
			if (flags2[2]) {
				if (!flags2[30]) {
					this.board.addItemArea(31, getString(10002), 102, 4, 98, 44, (byte) 0);
				}
				this.board.addItemArea(30, getString(10001), 100, 4, 124, 79, (byte) 0);
			} else {
				this.board.addItemArea(29, getString(10001), 99, 4, 94, 36, (byte) 0);
			}
			this.board.addArea(getString(10000), 101, 4, 148, 93, 28, 23);
			if (flags2[3]) {
				this.board.values[Actor.indexFor(101)] = 28;
			} else {
				this.board.values[Actor.indexFor(101)] = -1;
			}
			this.board.addArea(null, 8, 0, 0, 165, 176, 11);
			break;
		}
		case 24: {
			this.board.addArea(null, 24, 0, 0, 165, 176, 11);
			this.board.addArea(getString(11046), 182, 4, 27, 91, 19, 33);
			this.board.addArea(getString(11048), 183, 4, 95, 89, 14, 27);
			// flags2[15] swaps the item and its area for three plain areas at the same spot.
			if (!flags2[15]) {
				this.board.addItemArea(45, getString(11041), 181, 4, 59, 49, (byte) 0);
				this.board.addArea(getString(11039), 187, 4, 62, 40, 16, 10);
			} else {
				this.board.addArea(getString(11038), 188, 4, 65, 80, 5, 9);
				this.board.addArea(getString(11045), 186, 4, 62, 59, 17, 17);
				this.board.addArea(getString(11047), 184, 4, 62, 92, 16, 25);
			}
			if (!flags2[17]) {
				this.board.addItemArea(43, getString(11044), 185, 4, 58, 75, (byte) 3);
			}
			this.board.addArea(getString(11050), 189, 4, 133, 93, 41, 21);
			this.board.addArea(getString(11043), 190, 4, 144, 49, 23, 37);
			this.board.addArea(getString(11049), 191, 4, 136, 29, 18, 18);
			break;
		}
		case 25: {
			this.board.addArea(null, 25, 0, 0, 0, 255, 255);
			this.board.addAnimation(88, 89, new int[] { 68 }, 1, (byte) 0);
			this.board.addAnimation(43, 38, new int[] { 21 }, 1, (byte) 0);
			break;
		}
		case 27: {
			this.board.addArea(getString(6405), 192, 4, 0, 36, 61, 92);
			this.board.addArea(getString(6405), 193, 4, 120, 41, 66, 92);
			this.board.addItemArea(48, getString(6407), 198, 4, 16, 143, (byte) 0);
			this.board.addArea(getString(6408), 194, 4, 74, 55, 26, 35);
			this.board.addArea(getString(6406), 195, 4, 74, 96, 28, 5);
			this.board.addArea(getString(6406), 196, 4, 73, 101, 29, 5);
			this.board.addArea(getString(6406), 197, 4, 73, 106, 29, 5);
			this.board.addArea(null, 27, 0, 0, 165, 176, 11);
			break;
		}
		case 29: {
			this.board.addArea(getString(6661), 200, 4, 0, 36, 61, 92);
			this.board.addArea(getString(6661), 201, 4, 120, 41, 66, 92);
			// buttonIndex is set only while flags2[38] is unset; otherwise it keeps its earlier
			// value.
			if (!flags2[38]) {
				this.buttonIndex = this.board.addAnimation(126, 120, new int[] { 51 }, 1,
						(byte) 0);
			}
			this.board.addArea(getString(6664), 202, 4, 74, 55, 26, 35);
			this.board.addArea(getString(6663), 203, 4, 74, 96, 28, 5);
			this.board.addArea(getString(6663), 204, 4, 73, 101, 29, 5);
			this.board.addArea(getString(6663), 205, 4, 73, 106, 29, 5);
			this.board.addArea(null, 29, 0, 0, 165, 176, 11);
			break;
		}
		case 30: {
			this.board.addArea(getString(6916), 206, 4, 0, 36, 61, 92);
			this.board.addArea(getString(6916), 207, 4, 120, 41, 66, 92);
			this.board.addArea(getString(6918), 208, 4, 74, 55, 26, 35);
			this.board.addArea(getString(6917), 209, 4, 74, 96, 28, 5);
			this.board.addArea(getString(6917), 210, 4, 73, 101, 29, 5);
			this.board.addArea(getString(6917), 211, 4, 73, 106, 29, 5);
			this.board.addArea(null, 30, 0, 0, 165, 176, 11);

			break;
		}
		case 32: {
			this.board.addArea(getString(7178), 162, 4, 74, 108, 16, 42);
			this.board.addArea(getString(7180), 161, 4, 92, 108, 20, 42);
			this.board.addArea(getString(7178), 164, 4, 17, 114, 9, 11);
			this.board.addArea(getString(7180), 163, 4, 28, 101, 19, 48);
			this.board.addArea(getString(7181), 159, 4, 127, 99, 24, 39);
			if (!flags2[41]) {
				this.board.addItemArea(47, getString(7179), 160, 4, 139, 96, (byte) 1);
			}
			this.board.addArea(getString(7177), 165, 4, 148, 45, 27, 39);
			this.board.addArea(getString(7182), 166, 4, 74, 50, 24, 34);
			this.board.addArea(null, 32, 0, 0, 165, 176, 11);
			break;
		}
		case 34: {
			this.board.addArea(getString(7953), 216, 4, 12, 30, 43, 60);
			this.board.addArea(getString(7952), 217, 4, 81, 65, 16, 20);
			this.board.addArea(getString(7954), 218, 4, 77, 91, 23, 13);
			this.board.addArea(getString(7951), 214, 4, 28, 126, 48, 20);
			this.board.addArea(getString(7950), 215, 4, 89, 142, 21, 21);
			this.board.addArea(null, 34, 0, 0, 165, 176, 11);
			break;
		}
		case 35: {
			this.board.addArea(getString(8218), 223, 4, 66, 95, 18, 18);
			this.board.addArea(getString(8219), 224, 4, 91, 95, 16, 19);
			this.board.addAnimation(88, 89, new int[] { 68 }, 1, (byte) 0);
			this.board.addArea(getString(8220), 225, 4, 0, 117, 27, 41);
			this.board.addArea(getString(8221), 226, 4, 63, 129, 51, 16);
			this.board.addArea(getString(8222), 219, 4, 33, 104, 18, 18);
			this.board.addArea(getString(8223), 220, 4, 142, 120, 33, 37);
			this.board.addArea(getString(8224), 221, 4, 0, 48, 34, 54);
			this.board.addArea(getString(8225), 222, 4, 133, 34, 43, 66);
			this.board.addItemArea(21, getString(8226), 227, 4, 49, 42, (byte) 0);
			this.board.addArea(null, 35, 0, 0, 165, 176, 11);
			break;
		}
		case 41: {
			this.board.addArea(getString(1793), 247, 4, 5, 41, 49, 95);
			this.board.addArea(getString(1793), 248, 4, 114, 36, 48, 100);
			this.board.addArea(null, 41, 0, 0, 165, 176, 11);
			break;
		}
		case 40: {
			this.board.addArea(getString(1542), 245, 4, 109, 125, 52, 33);
			this.board.addArea(getString(1541), 244, 4, 5, 76, 70, 77);
			// Without flags2[37], a 100-count animation and a layered area replace item 64.
			if (flags2[37]) {
				if (!flags2[48]) {
					this.board.addItemArea(64, getString(1543), 243, 4, 16, 143,
							(byte) 1);
				}
			} else {
				this.board.addAnimation(5, 81, new int[] { 65 }, 100, (byte) 1);
				this.board.addAreaLayered(getString(1544), 246, 4, 18, 126, 22, 14,
						(byte) 1);
			}
			this.board.addArea(null, 40, 0, 0, 165, 176, 11);
			break;
		}
		case 36: {
			this.board.addArea(getString(4877), 232, 4, 81, 135, 22, 23);
			this.board.addArea(getString(4878), 230, 4, 63, 109, 26, 16);
			this.board.addArea(getString(4879), 231, 4, 100, 95, 21, 21);
			this.board.addArea(getString(4880), 233, 4, 146, 50, 21, 37);
			this.board.addAreaLayered(getString(4882), 229, 4, 21, 47, 36, 68, (byte) 1);
			this.board.addArea(getString(4883), 234, 4, 131, 97, 33, 13);
			// The animation and item 70 exist only when episode is 2.
			if (episode == 2) {
				this.board.addAnimation(11, 34, new int[] { 69 }, 1, (byte) 0);
				this.board.addItemArea(70, getString(4876), 235, 4, 137, 124, (byte) 1);
			}
			this.board.addArea(getString(4881), 228, 4, 60, 60, 19, 18);
			this.board.addArea(null, 36, 0, 0, 165, 176, 11);
			break;
		}
		case 42: {
			// The two flags2[27] tests are opposite, so exactly one of dialogs or the character is
			// added.
			if (flags2[27]) {
				this.addSceneAreas(42);
			}
			if (flags2[26]) {
				this.board.addItemArea(59, getString(2054), 251, 4, 78, 130, (byte) 0);
			}
			if (!flags2[27]) {
				this.board.addCharacter(106, 125, 252, 0, 2, false);
				noSelection = 252;
				if (characterNoticeCount < 2) {
					characterNoticeCount++;
					showScreen(4, 11280);
				}
			}
			this.board.addArea(null, 42, 0, 0, 165, 176, 11);
			break;
		}
		case 44: {
			this.board.addArea(getString(2311), 266, 4, 145, 56, 27, 37);
			this.board.addArea(getString(2312), 265, 4, 74, 111, 11, 30);
			this.board.addArea(getString(2313), 263, 4, 88, 114, 16, 25);
			this.board.addAreaLayered(getString(2314), 264, 4, 89, 114, 5, 8, (byte) 1);
			if (!flags2[43]) {
				this.board.addItemArea(66, getString(2315), 267, 4, 96, 147, (byte) 2);
			}
			this.board.addArea(null, 44, 0, 0, 165, 176, 11);
			break;
		}
		case 51: {
			this.board.addArea(getString(4105), 302, 4, 85, 96, 52, 34);
			this.board.addArea(getString(4103), 301, 4, 7, 25, 107, 33);
			this.board.addArea(getString(4104), 303, 4, 139, 111, 34, 44);
			this.board.addArea(getString(4106), 300, 4, 12, 66, 70, 98);
			if (!flags2[60]) {
				this.board.addItemArea(67, getString(4102), 304, 4, 112, 112, (byte) 1);
			}
			this.board.addArea(null, 51, 0, 0, 165, 176, 11);
			break;
		}
		case 57: {
			// The two conditions are opposite: dialogs appear unless episode is 1 and flags2[47]
			// is unset, in which case the character is placed.
			if (flags2[47] || episode != 1) {
				this.addSceneAreas(57);
			}
			if (episode == 1 && !flags2[47]) {
				this.board.addCharacter(87, 89, 319, 3, cellWidth, false);
				noSelection = 319;
				if (characterNoticeCount < 2) {
					characterNoticeCount++;
					showScreen(4, 11280);
				}
			}
			this.board.addArea(null, 57, 0, 0, 165, 176, 11);
			break;
		}
		// This layout adds no full background area, unlike its neighbours.
		case 59: {
			this.board.addArea(getString(4615), 278, 4, 70, 44, 69, 19);
			this.board.addArea(getString(4621), 279, 4, 7, 65, 16, 15);
			this.board.addArea(getString(4617), 280, 4, 41, 95, 15, 21);
			// flags2[28] turns area 274 into item 56 at nearly the same place.
			if (flags2[28]) {
				this.board.addItemArea(56, getString(4619), 276, 4, 88, 80, (byte) 0);
			} else {
				this.board.addArea(getString(4618), 274, 4, 88, 79, 8, 8);
			}
			// Once flags2[29] is set, area 275 becomes item 57 with no text and kind 3.
			if (flags2[29]) {
				this.board.addItemArea(57, null, 277, 3, 63, 67, (byte) 0);
			} else {
				this.board.addArea(getString(4620), 275, 4, 63, 67, 19, 45);
			}
			this.board.addArea(getString(4616), 273, 4, 153, 51, 19, 78);

			break;
		}
		case 60: {
			// The same opposite pair as layout 57, keyed on episode 2 and flags2[56].
			if (flags2[56] || episode != 2) {
				this.addSceneAreas(60);
			}
			if (episode == 2 && !flags2[56]) {
				this.board.addCharacter(48, 146, 287, 2, 6, false);
				noSelection = 287;
				if (characterNoticeCount < 2) {
					characterNoticeCount++;
					showScreen(4, 11280);
				}
			}
			this.board.addArea(null, 60, 0, 0, 165, 176, 11);

			break;
		}
		case 62: {
			// A single box of colour 0 covering the full MenuCanvas size.
			this.board.addBox((short) 0, 0, 0, MenuCanvas.screenWidth,
					MenuCanvas.screenHeight, (byte) 0, 4);
			break;
		}
		}
	}
}
