/*
 * Runs the whole game as a MIDlet: the constructor records the single instance and loads data, and
 * startApp shows the MenuCanvas, sets font metrics and, on first start only, loads strings and
 * sounds and starts a thread running run(). That thread drives a frame loop of at least 70 ms:
 * while the canvas state is 8 it advances game logic, then it repaints synchronously and carries
 * out queued music and stop requests. paintGame renders either the pause transition, a defeat or
 * first-play screen, or the scrolled map with board, HUD, softkey labels and overlays. The loop
 * thread and the painting code communicate only through the shared fields below, such as mode,
 * timer, animY, combo and counter3.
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

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Set in the constructor before anything else runs; setPaused reaches the game through it.
     */
    public static GameMidlet instance;
    public MenuCanvas canvas = new MenuCanvas(this);
    public boolean isLoading = false;
    /**
     * Gates game logic in run(); pauseApp clears it, so no update happens until other code sets it
     * again.
     */
    public boolean actionLatched = false;
    public boolean dirty = false;

    public static Font font = null;
    public static int charHeight;
    public static boolean debugMode = false;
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
    public static int maxHealth = 4;
    public static int[] menuItems;
    public static byte[] inventory = {-1, -1, -1, -1, -1, -1, -1};

    public static int frameCount2 = 6;
    public static int lineGap = 2;
    public static int boardHeight = 6;
    public static int boardWidth = 4;
    public static int noSelection = -1;
    public static boolean gameOver = false;
    public static boolean inFlash = false;

    public static boolean hasSubMenu;

    public long frameCount = 0;
    public long elapsedTime = 0;
    public static Random random = new Random();

    private int labelId;
    public int counter3 = 0;

    public static boolean inMenu = false;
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
    public int mode2 = 0;
    public int cursor3 = -1;
    /**
     * Zero is normal play; any other value makes run() call update() instead of board logic, and
     * values 1 and 2 select a wipe in paintWipe.
     */
    public byte mode = 0;
    /**
     * Row in pixels where the wipe boundary currently sits in paintWipe.
     */
    public short timer = 0;
    public int lineSpacing = 10;

    public static final int[] unlockIds = {0x09, 0x0A, 0x13, 0x16};
    public static final int[] bitMask = {0x03, 0x07, 0x12, 0x14};
    public Actor board;
    public Image backgroundImage;
    public Image[] tiles;
    public byte[] levelBytes;
    public Image footerImage;
    /**
     * Map width in pixels; together with duration (map height) it drives camera clamping in
     * paintGame.
     */
    public int screenWidth;
    public int duration;
    public int cameraMode;

    public static int[] firstTable;
    public static int[] cellData;
    public static boolean[] flags;
    public static final String[] characterNames = {"ben", "moon", "karen"};
    public short[][] layouts;

    public String[] itemNames;
    public Vector entries;

    public int playerX;
    public int playerY;

    public int selected;
    public int minHeight;

    public int focusedId;
    public byte blinkCounter;
    public boolean cursorVisible;
    public boolean dialogOpen = false;
    public boolean confirmPending;

    public String[] labels;
    public int contentHeight;

    public int itemCount;
    public int cursorY;
    public boolean animate = false;

    public Vector commandQueue;

    public static Vector activeSprites;
    public int currentScreen;
    public int cursorX;
    public int cursorY2;
    public int savedReturn;

    public Vector actionStack = new Vector();

    public static int[][] layoutA;
    public static int[][] altTable;
    public static int counter2;
    public static byte[] levelData;
    public static int[] offsets;

    public static final short[] bitMasks = {0x00, 0xF0, 0x0F, 0x0FF0, 0x0F0F, 0x0F00};
    public static final byte[] defaultOrder = {0x03, 0x01, 0x00, 0x02};

    public static byte[] codes;
    public static int[] presetB;
    public static final byte[] collisionTable = {(byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    public static final byte[] presetB_unused = {(byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    public static final byte[] presetC = {(byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    /**
     * Equal to the length of collisionTable, 23; counters, counts and jumpTable are sized from it.
     */
    public static final byte stateSize = (byte) collisionTable.length;
    public static byte[] buffer;
    public static byte[] buffer_unused;

    public static int[] actionPairs;
    /**
     * One entry longer than stateSize, so 24 entries.
     */
    public static int[] jumpTable = new int[stateSize + 1];
    public static int[][] grid;
    public static int phase;
    public int gold = 0;
    public int level;
    public int combo;
    public int dropCount;
    public byte[] counters = new byte[stateSize];
    public byte[] counts = new byte[stateSize];
    public int slotIndex;
    public boolean animating;
    public byte[] order;
    public byte colorIndexA;
    public byte colorIndexB;
    public byte dragSlot;
    public byte[] buffer2;
    public int cellA;
    public int cellB;
    public byte confirmSlot;
    public int pendingAction;
    public int cols;
    public int depth;
    public int handle;
    public int[] bufferCells = new int[6];
    public int choice;
    /**
     * Indices 15 and 17 decide whether paintWipe draws two extra overlay images when mode2 is 24.
     */
    public static boolean[] flags2 = new boolean[67];
    public static boolean debugDraw = false;
    public static int langIndex = 0;
    public static boolean firstPlay;
    public static int bonus2;
    public int speed = 1;
    public static int drawX;
    public static int drawY;
    public static int bombs;
    public static int defaultVolume = 103;
    public int drawOffset = 0;
    public int scrollOffset = 0;
    public boolean hasError;
    public static int levelIndex;

    public static int[][] matrix;

    public static int screen;

    public static int frame;
    public static int elapsedTicks;
    public static boolean exiting;
    public static boolean defeat;
    public static boolean ready = true;
    public static boolean loading = true;
    /**
     * -1 means no pending music request; run() plays the given value once and resets it to -1.
     */
    public static int pauseFrames = -1;
    /**
     * Request to stop sound, honoured and cleared by run() on the next frame.
     */
    public static boolean finished = false;
    private static byte[][] soundData = new byte[5][];
    private static Player player;


    /**
     * Stores the instance first so code reached from loadData can already use it. Each image load
     * has its own try block, so a missing resource is printed and the next step still runs.
     */
    public GameMidlet() {
        instance = this;
        try {
            Image.createImage("/arrow_down.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Image.createImage("/arrow_up.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadData();
        readAppProperties();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Sound is stopped in both branches. Outside the menu, when the canvas state is 2 the frame
     * counter is overwritten with elapsedTicks, and actionLatched is cleared so the loop stops
     * advancing game logic.
     */
    public final void pauseApp() {
        if (inMenu) {
            stopSound();
        } else {
            if (MenuCanvas.state == 2) {
                frameCount = elapsedTicks;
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
        charHeight = font.getHeight() + MenuCanvas.textPadding;

        canvas.refreshSize();
        appName = getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");

        try {
            footerImage = Image.createImage("/bigScreenHUD.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // elapsedTime is set to 1 before the thread starts, so a later startApp after a resume
        // neither reloads resources nor starts a second loop thread.
        if (elapsedTime == 0) {
            //Application initialization
            loadStrings(new int[]{0x04, 0x25, 0x21, 0x22, 0x16, 0x2C, 0x17, 0x18,
                    0x14
            });

            loadSounds(new int[]{1, 0});

            frameCount = 0;
            elapsedTime = 1;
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
     * isLoading.
     */
    public final void run() {
        int errorCount = 10;
        dirty = true;

        while (!isLoading) {
            try {
                while (!isLoading) {
                    // Deadline for this frame; the yield loop below waits for it, so one frame
                    // takes at least 70 ms, about 14 frames per second at most.
                    long frameTime = System.currentTimeMillis() + 70;
                    if (MenuCanvas.state == 8) {

                        // In state 8, logic runs only while latched and not defeated. In mode 0,
                        // key -2 is acted on only when the board is not choosing, has no selected
                        // item and no dialog is open; it is marked consumed, then either applies
                        // pendingAction with state 3 when cursor3 is 4, or navigates to 0.
                        if (actionLatched && !defeat) {
                            if (mode != 0) {
                                update();
                            } else {
                                int key = canvas.pollKey();
                                if (key == -2 && !board.choosing && board.selectedItem == -1 && !dialogOpen) {
                                    canvas.keyConsumed = true;
                                    if (cursor3 == 4) {
                                        setState(pendingAction, (byte) 3);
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
                    if (MenuCanvas.state != 8) {
                        canvas.handleAction();
                    }
                    // elapsedTicks counts frames only while both defeat and exiting are set.
                    if (defeat && exiting) {
                        elapsedTicks++;
                    }
                    if (pauseFrames != -1) {
                        playMusic(pauseFrames);
                        pauseFrames = -1;
                    }
                    if (finished) {
                        stopSound();
                        finished = false;
                    }


                    while (System.currentTimeMillis() < frameTime) {
                        Thread.yield();
                    }

                    frameCount++;
                    // A pending resume refresh is applied only in mode 0, and only outside the
                    // menu or during first play; the flag is cleared first so it happens once.
                    if ((!inMenu || firstPlay) && MenuCanvas.resumePending && mode == 0) {
                        MenuCanvas.resumePending = false;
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
     * Setting isLoading ends both loops in run() after the current frame, then the AMS is told the
     * MIDlet is gone.
     */
    public final void quit() {
        isLoading = true;
        notifyDestroyed();
    }

    // Scales the unsigned 32-bit random value into [0, range)
    public static int randomInt(int range) {
        int i;
        // Masking with 0xFFFFFFFFL turns the signed int into an unsigned value in [0, 2^32).
        long l1 = (i = random.nextInt()) & 0xFFFFFFFFL;
        long l2 = l1 * range;
        // Taking the top 32 bits of l1 * range gives floor(l1 * range / 2^32). For example l1 =
        // 2^31 with range 20 gives 10; range 0 always gives 0.
        i = (int) (l2 >> 32);
        return i;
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
        if ((inMenu && timenow - lastFrameTime > 8000) || (!inMenu && timenow - lastFrameTime > 1600)) {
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
        if (inMenu) {
            paintTransition(g);
            return;
        }
        if (defeat) {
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
            if (screenWidth > MenuCanvas.screenWidth || duration > MenuCanvas.screenHeight) {
                // Start with the camera centred on the map; the halved difference is how far the
                // map overhangs each side.
                int offsetX = (screenWidth - MenuCanvas.screenWidth) >> 1;
                int offsetY = (duration - MenuCanvas.screenHeight) >> 1;

                // The camera is pulled toward the focused object by three quarters of half its
                // distance from the map centre. Example with map width 320 and screen 240: offsetX
                // is 40; an object at x = 60 gives (160 - 60) >> 1 = 50, then 50 * 6 >> 2 = 75, so
                // offsetX = -35, which the clamp below raises to 0.
                if (board != null && board.focusIndex != -1) {
                    offsetX -= (((((screenWidth >> 1) - board.objectX[board.focusIndex]) >> 1)) * 6) >> 2;
                    offsetY -= (((((duration >> 1) - board.objectY[board.focusIndex]) >> 1)) * 6) >> 2;

                }

                // Clamping to [0, map size - screen size] keeps the view inside the map on both
                // axes.
                cameraX = Math.max(0, Math.min(offsetX, screenWidth - MenuCanvas.screenWidth));
                cameraY = Math.max(0, Math.min(offsetY, duration - MenuCanvas.screenHeight));
            }

            // A background image takes priority over tiles; the black fill first covers whatever
            // the centred image leaves uncovered.
            if (backgroundImage != null) {
                g.setColor(0x00000000);
                g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                // background centered on the map, shifted by the camera
                g.drawImage(backgroundImage, -cameraX + (screenWidth >> 1), -cameraY + (duration >> 1), Graphics.HCENTER | Graphics.VCENTER);

            } else if (levelBytes != null) {
                drawTiles(g, cameraX, cameraY);
            }

            if (board != null) {
                board.paint(g, cameraX, cameraY);
                // The HUD is shown when the focused object has type 6 or 7, or when an item is
                // selected.
                if ((board.focusIndex != -1 && (board.objectType[board.focusIndex] == 6 || board.objectType[board.focusIndex] == 7)) || board.selectedItem != -1) {
                    drawHud(g);
                }
            }
            if (debugDraw) {
                MenuCanvas.drawText(g, getString(0x2C0D), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 0x00EBE2B3, 0x21);
            }
            // The footer always sits at a fixed y of 176, whatever the screen height.
            g.drawImage(footerImage, 0, 176, Graphics.TOP | Graphics.LEFT);
        }

        if (counter3 > 0) {
            paintIntro(g);
        }
        if (dialogOpen) {
            // Black text is used on defeat or when cursor3 is 4 or 2, but the isWaitCode test
            // below switches back to white whenever cursor3 is not a wait code and the game is not
            // defeated.
            if (defeat || cursor3 == 4 || cursor3 == 2) {
                g.setColor(0);
            } else {
                g.setColor(0x00FFFFFF);
            }
            if (!isWaitCode(cursor3) && !defeat) {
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
                        MenuCanvas.drawText(g, getString(0x040A), 1, MenuCanvas.screenHeight - 1, 0, -1, 0x00EBE2B3, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    if (currentScreen != 0x0C) {
                        MenuCanvas.drawText(g, getString(0x0400), MenuCanvas.screenWidth - 2, MenuCanvas.screenHeight, 0, -1, 0x00EBE2B3, Graphics.RIGHT | Graphics.BOTTOM);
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
                    //CMD INFERIOR ESQUERDO
                    if (!isWaitCode(cursor3)) {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(getString(0x0407), 2, MenuCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);

                    break;
            }
            paintItems(g);

        } else if (!defeat) {
            if (mode == 0) {
                if (cursor3 == 4 || cursor3 == 2) {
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
                    // With no choice or selection in progress, the right label depends on cursor3,
                    // and the left one appears only when cursor3 is 4 and the focused object has
                    // type 1. Otherwise a fixed pair of labels is shown.
                    if (!board.choosing && board.selectedItem == -1) {
                        if (cursor3 == 4) {
                            labelId = 0x0400;
                        } else {
                            labelId = 0x0408;
                        }
                        if (cursor3 == 4 && board.objectType[board.focusIndex] == 1) {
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
        inMenu = paused;
        if (inMenu) {
            barX = 0;
        } else {
            colorMask = -1;
            canvas.pollKey();
            canvas.keyConsumed = true;

            // In debug mode unpausing also navigates to 0 and sets exiting, which starts
            // elapsedTicks counting once defeat is set.
            if (debugMode) {
                instance.navigate(0);
                exiting = true;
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
        // Bars with index at or above 5 - dropCount are filled: dropCount 2 fills bars 3 and 4, 0
        // fills none, and 5 or more fills all.
        int filled = 5 - dropCount;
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
                    board.trigger((byte) 1);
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
                // Mode 1 covers the rows above timer with fillColor, then eight fills starting at
                // random rows up to 19 pixels below timer give the edge a ragged look.
                g.fillRect(0, 0, MenuCanvas.screenWidth, timer);
                for (int i = 0; i < 8; i++) {

                    int offset = timer + randomInt(20);
                    g.fillRect(0, offset, MenuCanvas.screenWidth, offset + 1);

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
                g.drawImage(backgroundImage, screenWidth >> 1, duration >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (mode2 == 24) {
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
                    if (defeat) {
                        g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    } else {
                        g.fillRect(0, 0, MenuCanvas.screenWidth, duration);
                    }
                    g.drawImage(backgroundImage, screenWidth >> 1, duration >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (mode2 == 24) {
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
     * counter3 is a frame number, compared with frameCount rather than wall time. Until two frames
     * past it the screen is tiled with image 104. After that counter3 is reset to 0, which stops
     * paintGame calling this method. Example: counter3 = 100 tiles during frames before 102 and
     * clears at 102.
     */
    public final void paintIntro(Graphics g) {
        long timenow = frameCount;
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (timenow < counter3 + 2) {
            int cellW = Actor.images[104].getWidth();
            int cellH = Actor.images[104].getHeight();

            for (int x = 0; x < MenuCanvas.screenWidth; x += cellW) {
                for (int y = 0; y < MenuCanvas.screenHeight; y += cellH) {
                    g.drawImage(Actor.images[104], x, y, 0);
                }
            }
            return;
        } else if (timenow < (counter3 + 2 + 0)) {
            g.setColor(0xFC0D0D);
            g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            return;
        } else {
            counter3 = 0;
        }
    }
}
