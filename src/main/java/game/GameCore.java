/*
 * Runs the whole game as one MIDlet. It owns the frame-loop thread, the point-and-click scene
 * state, the bottom menu system, text loading, save games and sound. Every 70 ms the run loop
 * updates the active Scene, the open menu or a scene transition, then repaints the MenuScreen
 * canvas; paint draws the scene, the menus and the soft-key labels. Menus are built by
 * handleAction, which fills menuEntries and commandQueue, and driven by updateMenu, which reads
 * keys and hands the chosen option to handleBack. Scene interactions arrive in handleOption and
 * handleSelect, and most shared state sits in static fields that Scene and MenuScreen also read. A
 * text id only resolves after loadLevel has loaded its section.
 */
package game;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Scene;
import unnamed.MenuScreen;

public class GameCore extends MIDlet implements Runnable {
	
	/**
	 * Set by the constructor so that static helpers and other classes can reach the running
	 * MIDlet; the most recently constructed instance is the one kept.
	 */
	public static GameCore instance;
	/**
	 * Created during field initialisation, which runs before the constructor body loads the arrow
	 * images and the array.bin tables.
	 */
	public MenuScreen canvas = new MenuScreen(this);
	
	/**
	 * Set by quit; it ends both the inner frame loop and the outer error-recovery loop in run.
	 */
	public boolean finished = false;
	/**
	 * While false, the run loop neither updates the scene nor advances transitions. An open menu
	 * still receives keys. Menus, intro screens and pauses clear it, and handleBack or nextScreen
	 * set it again.
	 */
	public boolean inputEnabled = false;
	public boolean running = false;
	/**
	 * The small plain system font chosen in startApp. wrapText and every text draw use it, so no
	 * text may be wrapped before startApp has run.
	 */
	public static Font font = null;
	/**
	 * Font height plus MenuScreen.lineSpacing. Menu rows, title heights and maxHeight are all
	 * built from it.
	 */
	public static int lineHeight;
	/**
	 * When set, leaving the paused state opens the main menu and marks the intro as done.
	 */
	public static boolean sessionActive = false;
	/**
	 * While set, the main menu leaves out option 2.
	 */
	public boolean upsellShown = false;
	/**
	 * Inserted into the level and text resource names; for example, the strings are read from
	 * /l_en_txt.bin.
	 */
	public String language = "en";
	
	public static int textPadding = 2;	// distância do texto à esquerda
	/**
	 * updateMenu flips blinkOn once blinkCounter exceeds this value, so with 5 the scroll arrows
	 * change every sixth frame.
	 */
	public static int blinkPeriod = 5;
	
	public String appName;
	public String appVersion;
	public String appVendor;
	/**
	 * Time of the previous paint. A gap of more than 2500 ms makes paint cycle the canvas's hide
	 * and show notifications.
	 */
	public static long lastRepaintTime = 0L;
	
	/**
	 * Read from the ms-upSell and ms-demoMode application properties. readDemoProperties treats
	 * modes 1 and 2 as enabled only when the matching URL property is also present.
	 */
	public static int upSellMode;
	public static String upSellUrl;
	public static int demoMode;
	public static String demoUrl;
	
	/**
	 * Values 1 to 3 make paintLoading blank a 15-pixel strip at the bottom of the screen. It is
	 * set to 1 or 2 when a demo message takes over.
	 */
	public static byte messageState = 0;
	
	/**
	 * Number of title menu entries. menuItems holds their text ids and menuFlags holds extra
	 * per-entry values; readDemoProperties fills all three, and any flag it does not set stays -1.
	 */
	public static int menuCount = 4;
	public static int[] menuItems;
	public static byte[] menuFlags = new byte[]{-1,-1,-1,-1,-1,-1,-1};
	/**
	 * saveOrLoad saves and restores these four values as single signed bytes, so each must stay
	 * within -128..127.
	 */
	public static int optionOne = 6;
	public static int optionTwo = 2;
	public static int optionThree = 6;
	public static int optionFour = 4;
	/**
	 * Cleared when a choice is confirmed in updateMenu.
	 */
	public static boolean pendingBack = false;
	/**
	 * While set, paintIntro shows text 8710 on a light background instead of the current screen
	 * text, and the first advance only clears this flag.
	 */
	public static boolean introShowing = false;
	/**
	 * Together with savedQueue, savedType and savedArg, this holds a menu to reopen once history
	 * becomes empty. updateMenu restores that menu after a confirm or back.
	 */
	public static boolean hasQueuedMenu;
	/**
	 * Incremented once per 70 ms frame in run. Intro screen timing compares it with
	 * nextScreenTime.
	 */
	public long frameCounter = 0L;
	/**
	 * Used only as a flag. It is zero until startApp first runs, so a later startApp after a pause
	 * does not reload texts or start a second thread.
	 */
	public long threadStarted = 0L;
	
	public static Random random = new Random();
	
	/**
	 * Scratch value for the right soft-key text that paint chooses for scene labels.
	 */
	private int textId;
	
	/**
	 * While true, paint draws only the loading bar, and the run loop skips the canvas refresh
	 * unless loading is set. loadLevel also repaints during long reads while this is set.
	 */
	public static boolean paused = false;
	
	/**
	 * X position of the moving block in the loading bar. It is reset to 0 each time a pause
	 * starts.
	 */
	public static int scrollX = 0;
	/**
	 * Colour that paintLoading fills the screen with underneath the bar; -1 means no overlay.
	 * Transition wipes are drawn only while it is -1.
	 */
	public static int overlayColor = -1;
	/**
	 * Fill colour of the type 1 wipe.
	 */
	public int wipeColor = 0;
	/**
	 * Scene id that the current transition will load. loadScene copies it into sceneId.
	 */
	public int pendingLevel = 0;
	/**
	 * -1 before any scene has loaded. Scene 4 places an icon for the last visited scene and is
	 * excluded from the level bookkeeping in loadScene.
	 */
	public int sceneId = -1;
	/**
	 * 0 means no transition. The other values are 1 for a wipe followed by a load, 2 for a reveal
	 * of an already loaded scene, 3 for clear, load and then reveal, 4 for an instant load, and 5
	 * for a delayed load without a reveal; updateTransition advances all of them.
	 */
	public byte transitionType = 0;
	/**
	 * Pixel row of the wipe or reveal edge. It grows by 10 each frame.
	 */
	public short transitionProgress = 0;
	/**
	 * Frames left before a type 5 transition loads its scene. It is reset to 10 afterwards.
	 */
	public int transitionCountdown = 10;
	/**
	 * Per-entry offsets for the backgrounds listed in scaledIds, indexed in parallel. For example,
	 * background 9 is index 0, so it is drawn at (0, 76) inside a 128 by 128 tile.
	 */
	public static final int[] imageOffsetX = new int[]{ 0, 4, 0, 0 };
	public static final int[] imageOffsetY = new int[]{ 76, 0, 14, 78 };
	public static final int[] scaledIds = new int[]{ 9, 10, 19, 22 };
    /**
     * Background ids that loadBackground widens by appending a mirrored copy on the right.
     */
    public static final int[] mirroredIds = new int[]{ 3, 7, 18, 20 };
    public Scene scene;
	public Image background;
	public Image[] tiles;
	/**
	 * One byte per 16-pixel tile, 16 tiles per row. Each byte is read unsigned as an index into
	 * tiles.
	 */
	public byte[] tileMap;
	public static Image arrowUpImage;
	public static Image arrowDownImage;
	/**
	 * Size of the drawable area in pixels. loadScene resets it to 128 by 128, and paint centres
	 * and scrolls the view only when it is larger than the screen.
	 */
	public int mapWidth;
    public int mapHeight;
    /**
     * Parallel tables read from array.bin. The image at mirrorSourceIds[k] can be made by flipping
     * the image at mirrorTargetIds[k], and loadImages uses this to avoid decoding the mirrored
     * image.
     */
    public static int[] mirrorSourceIds;
    public static int[] mirrorTargetIds;
    public static boolean[] optionFlags;
    /**
     * characterIndex picks one of these names to build the level resource name in loadLevel.
     */
    public static final String[] characterNames = new String[]{"ben", "moon", "karen"};
    /**
     * For each text section, the indices into texts of that section's strings. Sections that
     * loadLevel was not asked for stay null.
     */
    public short[][] levelData;
    /**
     * Only the strings referenced by loaded sections are filled. The rest stay null, and getText
     * shows them as ---.
     */
    public String[] texts;
    /**
     * Each element is an Object[] holding an int[] of metadata (kind 0 for text or 1 for image,
     * option id, row height, and image width for images) followed by the string or the image.
     */
    public Vector menuEntries;	// coleção de entradas do menu
    /**
     * Pixel offset of the menu list. updateMenu computes scrollTarget and copies it into scrollPos
     * only when the menu is scrollable.
     */
    public int scrollPos;
    public int scrollTarget;
    /**
     * In option menus this picks the highlighted row. In text-only menus it is the first visible
     * row.
     */
    public int selectedIndex;	// índice actual seleccionado
	public int contentHeight;
	/**
	 * Option id of the row at selectedIndex, or -1 when the menu has no options. It is also set to
	 * the first item's id when that item is added.
	 */
	public int focusedId;
	/**
	 * Frame counter and visibility state for the blinking scroll arrows. setMenuText resets them
	 * so the arrows start out visible.
	 */
	public byte blinkCounter;
	public boolean blinkOn;
	/**
	 * While set, paint draws the menu over the scene and the run loop passes keys to updateMenu.
	 */
	public boolean menuOpen = false;
	/**
	 * Becomes true once any item with an id other than -1 is added. While it is set, a confirm
	 * only proceeds when an option has focus.
	 */
	public boolean hasSelectable;
    public String[] wrappedLines;	// texto de menu
	public int menuHeight;			// altura actual
	public int titleHeight;		// altura do texto do menu
	public int maxHeight;			// altura máxima desejada de acordo com o estado actual
	/**
	 * setMenuMode sets this when contentHeight exceeds the space below the title. It enables
	 * scrolling and the blinking arrows.
	 */
	public boolean scrollable = false;
	/**
	 * First-in, first-out list of int[] commands. Element 0 of each command is a title text id or
	 * -1, and the rest are body text ids. runNextCommand shows the head, and updateMenu removes it
	 * when the player confirms or backs out.
	 */
	public Vector commandQueue;
	/**
	 * Commands of a menu waiting to be reopened. updateMenu copies them back into commandQueue and
	 * then empties this vector.
	 */
	public static Vector savedQueue;
	/**
	 * -1 when the menu is closed. Otherwise it holds the type passed to handleAction, which
	 * decides the soft-key labels in paint and what handleBack does on close.
	 */
	public int menuType;
	public int menuArg;
	public int savedType;	// estado guardado
	public int savedArg;
	/**
	 * Stack of Long entries that pack type << 24 | arg << 16 | sub. handleBack(4) removes the top
	 * entry and reopens the one below it.
	 */
	public Vector history = new Vector();
	/**
	 * Rows of text-id pairs read from array.bin. Menu types 10 and 11 queue each pair of a row as
	 * one command.
	 */
	public static int[][] actionPairsA;
	public static int[][] actionPairsB;
	/**
	 * Index of the intro screen that starts when a type 11 menu closes.
	 */
	public static int cutsceneIndex;
	/**
	 * Three bytes per scene id: the scene's level (negative for none), then x and y coordinates
	 * that buildScene scales by 128/88.
	 */
	public static byte[] sceneInfo;
	public static int[] scoreTable;
	public static byte[] itemFlags;
	public static int[] itemValues;
	/**
	 * Starting values of stateBytes for character 0. Its length fixes stateSize and the size of
	 * every state array.
	 */
	public static final byte[] defaultState = new byte[]{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * 23 with the table above. The save record layout depends on this value.
	 */
	public static final byte stateSize = (byte)defaultState.length;
	/**
	 * Maps an item number to its icon in Scene.itemIcons. Menu types 5 and 6 use it.
	 */
	public static byte[] itemImageIndex;
	/**
	 * For each held item, a bit set of the actions that menu type 2 offers: bit i gives option id
	 * 1 << i.
	 */
	public static byte[] itemMask;
	/**
	 * Pairs read by menu type 9: a text id, then the index of the stateBytes entry to set.
	 */
	public static int[] itemSlots;
	/**
	 * stateSize + 1 = 24 entries. handleBack treats element 0 as the last stage number, and menu
	 * type 6 shows the item at stageTable[stage].
	 */
	public static int[] stageTable = new int[stateSize+1];
	public static int[][] sceneTable;
	/**
	 * Current index into stageTable, counted from 1. resetGame sets it to 1, and handleBack sets
	 * it to 0 after the last stage.
	 */
	public static int stage;
	public int prevProgress;
	public int progress;
	public int health;
	/**
	 * Per-game state bytes, stored in the save record. resetGame copies the current array into
	 * prevStateBytes before replacing it.
	 */
	public byte[] stateBytes = new byte[stateSize];
	public byte[] prevStateBytes = new byte[stateSize];
	public int lastItem;
	public int lastScene;
	public int previousScene;
	public int nextCounter;
	public int choiceIndex;
	/**
	 * Scene object indices of the six small rectangles built for scene 0, indexed by region id
	 * minus 288.
	 */
	public int[] slotIds = new int[6];
	/**
	 * Set by resetGame for character 0. It is cleared the first time scene 7 starts, which is also
	 * when sound 0 is queued.
	 */
	public static boolean firstRun = true;
	/**
	 * 67 progress flags, all saved. Flag 63 switches map choices to the alternate scene set in
	 * handleOption and changes the rules in isOptionVisible.
	 */
	public static boolean[] achievementFlags = new boolean[67];
	/**
	 * Ranges from 0 to 2 and wraps to 0 in resetGame. It selects the level resource and changes
	 * several option rules.
	 */
	public static int characterIndex = 0;
	/**
	 * While set, a paused canvas still gets its refresh in the run loop. When not paused, paint
	 * shows only the two loading labels instead of the scene soft keys.
	 */
	public static boolean loading;
	public int level = 1;
	public static int savedLevel;
	/**
	 * Image id of the last-scene marker on scene 4. loadScene chooses it from lastScene, and it
	 * defaults to 103.
	 */
	public static int iconId = 103;
	public int tickCount = 0;
	/**
	 * Options 77 and 72 set this to 34 or 40. Option 80 and onSceneEnter branch on its value.
	 */
	public static int endingMode;
	/**
	 * One row per intro screen: [0] background colour, [1] text colour, [2] scene to enter
	 * afterwards (or a negative value), and from [3] onward the text ids shown one at a time.
	 */
	public static int[][] screenTable;
	public static int screenIndex;
	public static int screenStep;
	/**
	 * Frame number at which paintIntro advances. run increments it every frame while screenDone is
	 * set, so the timer stands still.
	 */
	public static int nextScreenTime;
	public static boolean screenDone;
	public static boolean screenActive;
	public static boolean musicEnabled = true;
	/**
	 * When false, playSound does nothing.
	 */
	public static boolean soundEnabled = true;
	/**
	 * Sound index queued by game logic. The run loop plays it on its next frame and then resets it
	 * to -1.
	 */
	public static int pendingSound = -1;
	/**
	 * Set by clearScene. The run loop then releases the current sound and clears the flag.
	 */
	public static boolean pendingSoundStop = false;
	/**
	 * Sounds stored as hex strings, converted by hexToBytes and indexed by pendingSound.
	 */
	public static String[] soundData = { "024a3a4004000d1c83002e02c0240000", "024a3a4004000518620000" };
	/**
	 * The single Sound object in use. It is released before another one is created.
	 */
	public static Sound currentSound = null;
	
	static {
		short[] unusedMasks = { 0, 240, 15, 4080, 3855, 3840 };
		byte[] unusedOrder = { 3, 1, 0, 2 };
		byte[] altState1 = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] altState2 = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}
	  
	/**
	 * Loads the optional scroll-arrow images; if they are missing the fields stay null, which
	 * paintMenu checks for. It then reads the array.bin tables and the demo properties. Display
	 * setup waits until startApp.
	 */
	public GameCore() {
		instance = this;
		try {
			arrowDownImage = Image.createImage("/arrow_down.png");
		} catch (Exception ex) {
		}
		try {
			arrowUpImage = Image.createImage("/arrow_up.png");
		} catch (Exception ex) {
		}
		loadGameData();
		readDemoProperties();
	}
	
	public final void destroyApp(boolean flag) throws MIDletStateChangeException {
	}
	
	/**
	 * If the system pauses the MIDlet during a loading pause, only the sound is released.
	 * Otherwise the main menu opens, so play resumes behind it.
	 */
	public final void pauseApp() {
		if (paused) {
			releaseSound();
			return;
		}
		goTo(0);
	    // In canvas state 2, setting frameCounter to nextScreenTime makes the timed check in
	    // paintIntro due at once.
	    if (MenuScreen.state == 2) frameCounter = nextScreenTime;
		releaseSound();
		// Input stays blocked until a menu choice enables it again.
		inputEnabled = false;
	}
	
	/**
	 * Shows the canvas and sets up fonts and application details each time the system starts or
	 * resumes the MIDlet. Text loading and the game thread start only once.
	 */
	public final void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(canvas);
		// Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
		// lineHeight depends on the font, so it is computed before any text is wrapped.
		font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight() + MenuScreen.lineSpacing;
		canvas.refreshSize();
		appName = getAppProperty("MIDlet-Name");
		appVersion = getAppProperty("MIDlet-Version");
		appVendor = getAppProperty("MIDlet-Vendor");
		// startApp also runs on resume, so loading the texts and starting the thread are guarded
		// by threadStarted.
		if (threadStarted == 0L) {
			// Loads the text sections used by menus and soft keys. For example, 6914 = 0x1B02 is
			// in section 27, 522 = 0x020A in section 2 and 8708 = 0x2204 in section 34, and all
			// three sections are in this list.
			loadLevel(new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15 });
			int[] unusedPair = { 1, 0 };
			frameCounter = 0L;
			threadStarted = 1L;
			new Thread(this).start();
		}
	}
	
	/**
	 * Cycles the canvas's hide and show notifications. run calls this when
	 * MenuScreen.pendingRepaint is set; paint performs the same cycle itself after a stall of more
	 * than 2.5 seconds.
	 */
	public final void refreshCanvas() {
		canvas.hideNotify();
		canvas.showNotify();
	}
	
	/**
	 * Game thread. Each 70 ms frame it updates the scene, any transition or the open menu,
	 * repaints and waits for the paint to finish, plays queued sound, and then paces to the end of
	 * the frame.
	 */
	public final void run() {
        // Exceptions are counted over the whole run, not per frame. The tenth one ends the MIDlet.
        int errorCount = 10;
				
		running = true;	
		while (!finished) {
			// tratamento de erros
			try {
				while (!finished) {
					// fim da frame actual (70 ms)
					long frameEnd = System.currentTimeMillis() + 70L;
			        		
					// Canvas state 8 is the state in which scene, transitions and menus are
					// updated here. In every other state the canvas handles input itself further
					// below.
					if (MenuScreen.state == 8) {
						// Scene and transition updates are skipped while input is blocked or an
						// intro screen is running. An open menu still gets its keys below.
						if (inputEnabled && !screenActive) {
							// verificação se a cena está em transição
							if (transitionType != 0) {
								updateTransition();
							} else {
								// verifica se o utilizador quer sair para o menu
								if (canvas.pollKey() == -2 && !scene.busy && scene.targetIndex == -1 && !menuOpen) {
									// Key -2 leaves to the main menu only when the scene is idle,
									// has no target and no menu is open. From scene 4 it instead
									// returns to lastScene with a type 3 transition.
									canvas.keyHandled = true;
									if (sceneId == 4)
										startTransition(lastScene, (byte) 3);
									else
										goTo(0);
								}
								// actualiza o estado animado da cena actual
								scene.update();
							}
						}
						
						// verifica que existe um menu aberto
						if (menuOpen)
							updateMenu(false);
					}
					
			        // serviceRepaints waits until the pending paint has run, so the drawing always
			        // reflects this frame's state.
			        canvas.repaint();
			        canvas.serviceRepaints();
			        
			        if (MenuScreen.state != 8)
			        	canvas.handleInput();
			            
			        // Moving nextScreenTime forward together with frameCounter keeps the intro
			        // timer frozen while screenDone is set.
			        if (screenActive && screenDone)
			        	nextScreenTime++;
			        		
			        // toca o som pendente
			        if (pendingSound != -1) {
			        	// Sound requests are queued in fields by game code and played here on the
			        	// loop thread.
			        	playSound(pendingSound);
			        	pendingSound = -1;
			        }
			        		
			        if (pendingSoundStop) {
			        	releaseSound();
			        	pendingSoundStop = false;
			        }        	
					
					// Busy-waits with yield until the 70 ms frame is over. A frame that overruns
					// starts the next one at once.
					while (System.currentTimeMillis() < frameEnd)
						Thread.yield();
					// incrementa o contador.
					frameCounter++;
						
			        // Skips the canvas refresh while paused and not loading, when no refresh was
			        // requested, or while a transition is running. Otherwise the request is
			        // consumed and the refresh done.
			        if ((paused && (!loading)) || (!MenuScreen.pendingRepaint) || (transitionType != 0))
			        	continue;
			        MenuScreen.pendingRepaint = false;
			        refreshCanvas();
				}
			} catch (Exception e) {
	            // After ten failures in total, quit is called. Until then the outer loop simply
	            // restarts the frame loop.
	            if (--errorCount <= 0)
	            	quit();
	        }
		}
	}

    public final void quit() {
        finished = true;
        notifyDestroyed();
    }
	
    /**
     * Maps the 32 random bits, taken as unsigned, onto 0..n-1 with a 64-bit multiply and shift.
     * For example, bits 0x80000000 with n = 20 give 2^31 * 20 >> 32 = 10. n must be positive.
     */
    public static int randomBelow(int n) {
    	return (int) ((random.nextInt() & 0xffffffffL) * n >> 32);
    }
    
    /**
     * In-place bubble sort. j counts swaps in a pass and starts at -1 only so the loop is entered;
     * a pass with no swaps ends the sort. For example, {3,1,2} becomes {1,2,3} in the first pass
     * and the second pass stops it. Null is ignored.
     */
    public static void sortAscending(int[] list) {
		if (list == null)
			return;
		for (int j = -1, i = list.length - 1; i > 0 && j != 0; --i)
			for (int left, right, k = j = 0; k < i; ++k)
				if ((left = list[k]) > (right = list[k + 1])) {
					list[k] = right;
					list[k + 1] = left;
					++j;
				}
	}
    
    /**
     * Draws one frame: transition wipe, loading bar or intro screen, otherwise the background or
     * tiles with the scene, then menu or scene soft-key labels.
     */
    public final void paint(Graphics gfx) {
        long now = System.currentTimeMillis();
        if(lastRepaintTime == 0L)
        	lastRepaintTime = now;
        // A gap of more than 2.5 seconds since the last paint cycles the canvas notifications,
        // just as refreshCanvas does.
        if(now - lastRepaintTime > 2500L) {
        	canvas.hideNotify();
        	canvas.showNotify();
        }
        lastRepaintTime = System.currentTimeMillis();
        gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        // The wipe is drawn first. While paused, paintLoading then adds only the bar and returns,
        // so the wipe stays visible.
        if(transitionType != 0 && transitionType != 5 && overlayColor == -1)
        	paintWipe(gfx);
        if(paused) {
        	paintLoading(gfx);
        	return;
        }
		// An intro screen replaces the scene entirely.
		if(screenActive) 
			paintIntro(gfx);
	    else {
			int xOffset = 0;
			int yOffset = 0;
			// The view scrolls only on maps larger than the screen. It starts centred and is
			// pulled toward the cursor object by 1.5 times half that object's distance from the
			// map centre, then clamped. For example, a 256-wide map on a 128 screen with the
			// cursor at x 200 gives base 64, centreX (128 - 200) >> 1 = -36, offset -54, so
			// xOffset is 118.
			if(mapWidth > MenuScreen.screenWidth || mapHeight > MenuScreen.screenHeight) {
				int baseX = mapWidth - MenuScreen.screenWidth >> 1;
				int baseY = mapHeight - MenuScreen.screenHeight >> 1;
				if(scene != null && scene.cursorIndex != -1) {
					int centerX = (mapWidth >> 1) - scene.objectX[scene.cursorIndex] >> 1;
					int centerY = (mapHeight >> 1) - scene.objectY[scene.cursorIndex] >> 1;
					int offsetX = centerX * 6 >> 2;
					int offsetY = centerY * 6 >> 2;
					baseX -= offsetX;
					baseY -= offsetY;
				}
				xOffset = Math.max(0, Math.min(baseX, mapWidth - MenuScreen.screenWidth));
				yOffset = Math.max(0, Math.min(baseY, mapHeight - MenuScreen.screenHeight));
			}
			// The background is drawn centred on the map centre. Tiles are used only when there is
			// no background.
			if(background != null) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
				gfx.drawImage(background, -xOffset + (mapWidth >> 1), -yOffset + (mapHeight >> 1), 3);	
	        } else if(tileMap != null) {
	            paintTiles(gfx, xOffset, yOffset);
	        }
			if(scene != null)
				scene.paint(gfx, xOffset, yOffset);
		}
        
		// Menu labels are white on scenes other than 4 outside intros, and black otherwise.
		if (menuOpen) {
			if (!screenActive && sceneId != 4)
				gfx.setColor(0xffffff);
			else
				gfx.setColor(0);
			gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
			gfx.setFont(font);
			// Menu types share label layouts. The first group shows both labels, except that type
			// 21 has no left label and type 12 no right label. The second group shows only text
			// 519, and any other type shows none.
			switch (menuType) {
				case 0:
				case 2:
				case 12:
				case 14:
				case 17:
				case 18:
				case 20:
				case 21: {
					// Scenes accepted by isWideScene draw labels with drawTextAligned and an extra
					// colour, and without the 1- or 2-pixel margins.
					if(isWideScene(sceneId)) {
			            if(menuType != 21)
			            	MenuScreen.drawTextAligned(gfx, getText(522), 1, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 36);
						if(menuType != 12)
			            	MenuScreen.drawTextAligned(gfx, getText(512), MenuScreen.screenWidth, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 40);
						break;
					}
					int previousColor = gfx.getColor();
					gfx.setColor(0xffffff);
					if(menuType != 21)
						MenuScreen.drawTextAligned(gfx, getText(522), 1, MenuScreen.screenHeight - 1, 0, -1, 0xebe2b3, 36);	
					if(menuType != 12)
						MenuScreen.drawTextAligned(gfx, getText(512), MenuScreen.screenWidth - 2, MenuScreen.screenHeight - 1, 0, -1, 0xebe2b3, 40);
					gfx.setColor(previousColor);
					break;
				}
	            case 1:
	            case 3:
	            case 4:
	            case 5:
	            case 6:
	            case 8:
	            case 9:
	            case 10:
	            case 11:
	            case 13:
	            case 15:
	            case 16:
					if(isWideScene(sceneId))
			            MenuScreen.drawTextAligned(gfx, getText(519), 1, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 36);
					else
			            gfx.drawString(getText(519), 2, MenuScreen.screenHeight - 2, 36);  
					break;
				default:
					break;
			}
			// The menu is drawn last and the method returns, so scene soft keys are never drawn
			// beneath it.
			paintMenu(gfx);
			return;
		}
		// Scene soft keys appear only when no intro and no transition is running.
		if (!screenActive && transitionType == 0) {
			if (sceneId == 4)
				gfx.setColor(0);
			else
				gfx.setColor(0xffffff);
			gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
			gfx.setFont(font);
			// While loading, only the two loading labels are shown.
			if (loading) {
				gfx.drawString(getText(517), 1, MenuScreen.screenHeight - 1, 36);
				gfx.drawString(getText(523), MenuScreen.screenWidth - 1, MenuScreen.screenHeight - 1, 40);
		        return;
			}
			// While the scene is busy or has a target, the two action labels 522 and 512 replace
			// the normal ones.
			if (scene.busy || scene.targetIndex != -1) {
				if (isWideScene(sceneId)) {
					MenuScreen.drawTextAligned(gfx, getText(522), 1, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 36);
					MenuScreen.drawTextAligned(gfx, getText(512), MenuScreen.screenWidth, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 40);
					return;
				}
				gfx.drawString(getText(522), 2, MenuScreen.screenHeight - 2, 36);
				gfx.drawString(getText(512), MenuScreen.screenWidth - 2, MenuScreen.screenHeight - 2, 40);
				return;
			}
			// Scene 4 uses text 512 on the right instead of 520, and shows 522 on the left only
			// when the cursor object's data equals 1.
			if (sceneId == 4)
				textId = 512;
			else
				textId = 520;
			if (sceneId == 4 && scene.objectData[scene.cursorIndex] == 1) {
				if (isWideScene(sceneId)) 
					MenuScreen.drawTextAligned(gfx, getText(522), 1, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 36);
				else 
					gfx.drawString(getText(522), 2, MenuScreen.screenHeight - 2, 36);
			}
			if (isWideScene(sceneId))
				MenuScreen.drawTextAligned(gfx, getText(textId), MenuScreen.screenWidth, MenuScreen.screenHeight, 0, -1, 0xebe2b3, 40);
			else
				gfx.drawString(getText(textId), MenuScreen.screenWidth - 2, MenuScreen.screenHeight - 2, 40);
		}
	}
	
	/**
	 * Pausing only resets the loading bar. Unpausing removes the overlay, swallows any key pressed
	 * during loading and, when a session is active, opens the main menu with the intro marked
	 * done.
	 */
	public final void setPaused(boolean flag) {
		// Resetting lastRepaintTime makes the stall check in paint measure from this moment.
		lastRepaintTime = System.currentTimeMillis();
		paused = flag;
		if (paused) {
			scrollX = 0;
			return;
		}
		overlayColor = -1;
		canvas.pollKey();
		canvas.keyHandled = true;
		if (sessionActive) {
			instance.goTo(0);
			screenDone = true;
		}
	}
	
	/**
	 * Draws the paused screen: an optional bottom strip, an optional full-screen overlay colour,
	 * and the animated loading bar.
	 */
	public final void paintLoading(Graphics gfx) {
		if (messageState >= 1 && messageState <= 3) {
			gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, MenuScreen.screenHeight - 15, MenuScreen.screenWidth, MenuScreen.screenHeight - (MenuScreen.screenHeight - 15));
		}
		if (overlayColor != -1) {
			gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
			gfx.setColor(overlayColor);
			gfx.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		}
		// A 6-pixel bar at the bottom: black border, grey fill, and a 20-pixel white block that
		// moves 3 pixels per paint and restarts at -20 once it passes the right edge.
		int h = 6;
		int pos = MenuScreen.screenHeight - h;
		gfx.setClip(0, pos, MenuScreen.screenWidth, h);
		gfx.setColor(0);
		gfx.fillRect(0, pos, MenuScreen.screenWidth, h);
		gfx.setColor(0xcdcdcd);
		gfx.fillRect(0, pos + 1, MenuScreen.screenWidth, h - 2);
		gfx.setColor(0);
		gfx.fillRect(scrollX, pos, 20, h);
		gfx.setColor(0xffffff);
		gfx.fillRect(scrollX + 1, pos + 1, 20 - 2, h - 2);
		if (scrollX < MenuScreen.screenWidth) {
			scrollX += 3;
		} else {
			scrollX = -20;
		}
		gfx.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
	}
	
	/**
	 * Draws the 16 by 16 tile grid of a 256 by 256 map at the given scroll offset. The first
	 * column and row start at the negative pixel remainder; for example, startX 20 gives
	 * startTileX 1 and initialX -4. Tiles outside the map rectangle, tested against startPixel and
	 * maxPixel, are skipped. tileSize also serves as the row length in tileMap.
	 */
	public final void paintTiles(Graphics gfx, int startX, int startY) {
        int drawX = 0;
        int drawY = 0;
        int drawWidth = MenuScreen.screenWidth;
        int drawHeight = MenuScreen.screenHeight;
        int tileSize = 16;
        int startTileX = startX >> 4;
        int row = startY >> 4;
        int startPixelX = drawX - startX;
        int startPixelY = drawY - startY;
        int maxPixelX = 256 - startX;
        int maxPixelY = 256 - startY;
        int initialX = drawX - (startX & 0xf);
        int currentY = drawY - (startY & 0xf);

        while(currentY < drawHeight) {
            int currentX = initialX;
            // Index into tileMap is row * 16 + column.
            int tileIndex = row * tileSize + startTileX;
            while(currentX < drawWidth) {
                if(currentY >= startPixelY && currentY < maxPixelY && currentX >= startPixelX && currentX < maxPixelX) {
                    int imageIndex = tileMap[tileIndex] & 0xff;
                    gfx.drawImage(tiles[imageIndex], currentX, currentY, 0);
                }
                currentX += tileSize;
                tileIndex++;
            }
            currentY += tileSize;
            row++;
        }
    }
	
	/**
	 * Draws the wipe for transition types 1 and 2. It draws nothing while there is no background.
	 */
	private void paintWipe(Graphics g) {
		if(background == null) return;
		
		switch (transitionType) {
			// Type 1 fills the screen down to the edge with wipeColor, then adds 8 one-pixel bands
			// at random depths up to 19 pixels below it for a ragged edge.
			case 1:
				g.setColor(wipeColor);
				g.fillRect(0, 0, MenuScreen.screenWidth, transitionProgress);
				for(int i = 0; i < 8; i++) // 8 linhas
				{
					int y = transitionProgress + randomBelow(20);
					g.fillRect(0, y, MenuScreen.screenWidth, 1);
				}
				break;
			// Type 2 blacks out everything below the edge and draws the new background and scene
			// above it. Eight random single-pixel rows just below the edge also show the
			// background.
			case 2:
				g.setClip(0, transitionProgress, MenuScreen.screenWidth, MenuScreen.screenHeight - transitionProgress);
				g.setColor(0);
				g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
				// desenha apenas a parte superior já revelada
				g.setClip(0, 0, MenuScreen.screenWidth, transitionProgress);
				g.drawImage(background, mapWidth >> 1, mapHeight >> 1, 3);
				// On scene 24 the two item sprites are drawn here directly, at the same spots and
				// under the same flags as buildScene adds them, because the scattered rows do not
				// paint the scene.
				if(pendingLevel == 24) {
	                if(!achievementFlags[15])
	        			g.drawImage(Scene.sprites[45], 43, 33, 20);
	                if(!achievementFlags[17])
	            		g.drawImage(Scene.sprites[43], 42, 55, 20);
				}
				if (scene != null)
					scene.paint(g, 0, 0);
				for(int i = 0; i < 8; i++) {
					g.setClip(0, transitionProgress + randomBelow(20), MenuScreen.screenWidth, 1);
					g.setColor(0);
					g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
					g.drawImage(background, mapWidth >> 1, mapHeight >> 1, 3);
					if(pendingLevel == 24) {
						if(!achievementFlags[15])
							g.drawImage(Scene.sprites[45], 43, 33, 20);
						if(!achievementFlags[17])
							g.drawImage(Scene.sprites[43], 42, 55, 20);
					}
				}
				return;
			default:
				break;
		}
	}

    /**
     * Records the target and the kind of transition. Only type 2 does work here: it loads and
     * builds the scene at once, repainting between steps so the loading bar moves. The other types
     * are driven frame by frame by updateTransition. Progress restarts at 0, which is how
     * updateTransition recognises the first frame of a type 3.
     */
    public final void startTransition(int targetLevel, byte type) {
        transitionProgress = 0;
        pendingLevel = targetLevel;
        transitionType = type;
        switch(type) {
        case 2: 
        	canvas.repaint();
            canvas.serviceRepaints();
            loadScene(targetLevel);
            canvas.repaint();
            canvas.serviceRepaints();
            buildScene();
            canvas.repaint();
            canvas.serviceRepaints();
            // The overlay is dropped so that paint is allowed to draw the reveal wipe.
            overlayColor = -1;
            break;
        default:
            break;
        }
    }

    /**
     * Advances the active transition by one frame. When transitionType reaches 0, setPaused(false)
     * ends the loading pause.
     */
    public final void updateTransition() {
    	switch (transitionType) {
            // On its first frame, type 3 clears the old scene and switches to type 2, then falls
            // through so the reveal starts moving in the same frame.
            case 3:
                if (transitionProgress == 0) {
                	clearScene();
                	startTransition(pendingLevel, (byte) 2);
                }
            case 1:
            case 2: {
            	// The edge moves 10 pixels per frame and finishes once past screenHeight + 20. On
            	// a 128-pixel screen that takes 15 frames, since 150 > 148.
            	transitionProgress += 10;
                int limit = MenuScreen.screenHeight + 20;
                if (transitionProgress > limit) {
                    // A finished wipe loads the target as a type 2 reveal. A finished reveal
                    // starts the scene.
                    if (transitionType == 1) {
                    	clearScene();
                    	startTransition(pendingLevel, (byte) 2);
                    } else if (transitionType == 2) {
                    	onSceneEnter();
                    	transitionType = 0;
                    }
                    transitionProgress = 0;
                }
                break;
            }
            // Type 4 loads, builds and starts the scene in a single frame, with no wipe.
            case 4:
            	clearScene();
            	loadScene(pendingLevel);
            	buildScene();
            	onSceneEnter();
            	transitionType = 0;
            	transitionProgress = 0;
            	break;
            // Type 5 waits transitionCountdown frames, then loads and starts the scene without a
            // reveal.
            case 5:
            	if (transitionCountdown == 0) {
            		clearScene();
            		startTransition(pendingLevel, (byte) 2);
                    transitionType = 0;
            		onSceneEnter();
            		transitionCountdown = 10;
            		break;
            	}
            	transitionCountdown--;
				break;
            default:
            	break;
        }
    	if (transitionType == 0)
        	setPaused(false);
    }

    /**
     * Reads backs.bin, which holds an unsigned-short count followed by size-prefixed image
     * entries, skipping ahead to entry id. Ids in mirroredIds get a mirrored copy appended, and
     * ids in scaledIds are placed inside a 128 by 128 tile. If id is past the end or reading
     * fails, background stays null.
     */
    public final void loadBackground(int id) {
        background = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/backs.bin"));
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int size = stream.readUnsignedShort();
                if (id != i) {
                    stream.skip(size);
                } else {
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    background = Image.createImage(data, 0, size);
                    int idx;
                    if (lastIndexOf(mirroredIds, 0, mirroredIds.length, id) >= 0) {
                        background = doubleMirrorImage(background);
                    } else if ((idx = lastIndexOf(scaledIds, 0, scaledIds.length, id)) >= 0) {
                        background = makeTile(background, imageOffsetX[idx], imageOffsetY[idx]);
                    }
                    break;
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void createColorBackground(int color) {
        background = Image.createImage(MenuScreen.screenWidth, MenuScreen.screenHeight);
        Graphics g = background.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
    }

    /**
     * Builds a left-right flipped copy one column at a time. With the clip set to column x, the
     * source is drawn at 2x + 1 - width, so its column width - 1 - x lands there. For example,
     * width 4 and x 0 draws source column 3.
     */
    public static Image mirrorImage(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Image result = Image.createImage(width, height);
        Graphics g = result.getGraphics();
        for (int x = 0; x < width; x++) {
            g.setClip(x, 0, 1, height);
            g.drawImage(source, 0 - (width - (x + 1) * 2) - 1, 0, 0);
        }
        return result;
    }

    /**
     * Returns an image twice as wide as the source: the source on the left and its flip on the
     * right, using the same column method shifted right by width.
     */
    public static Image doubleMirrorImage(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Image result = Image.createImage(width * 2, height);
        Graphics g = result.getGraphics();
        g.drawImage(source, 0, 0, 0);
        for (int x = 0; x < width; x++) {
            g.setClip(width + x, 0, 1, height);
            g.drawImage(source, width - (width - (x + 1) * 2) - 1, 0, 0);
        }
        return result;
    }

    /**
     * Places the source at (x, y) on a black 128 by 128 image. Any part outside is cut off.
     */
    public static Image makeTile(Image source, int x, int y) {
        Image tile = Image.createImage(128, 128);
        Graphics g = tile.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(source, x, y, 0);
        return tile;
    }

    // procura a partir do fim do intervalo
    public static int lastIndexOf(int[] arr, int startIndex, int length, int target) {
        // Returns the highest index in [startIndex, startIndex + length) that holds target, or -1.
        // Callers pass a length below arr.length to search only the filled part of a table.
        for (int i = startIndex + length - 1; i >= startIndex; i--) {
            if (target == arr[i])
                return i;
        }
        return -1;
    }

    /**
     * Loads entries of a size-prefixed image resource into an array indexed by entry number. With
     * requiredIds null, every non-empty entry is decoded. Otherwise only the listed ids are, after
     * the mirror partner of each requested id is added and the list is sorted. Images already
     * present in existing are reused. An image whose partner loads first is made with mirrorImage
     * instead of being decoded.
     */
    public final Image[] loadImages(Image[] existing, int[] requiredIds, String resourcePath) throws IOException {
        int[] mirrorDestIds = null;
        int[] mirrorSrcIds = null;
        int mirrorCount = 0;
        if (requiredIds != null) {
            mirrorDestIds = new int[mirrorSourceIds.length];
            mirrorSrcIds = new int[mirrorSourceIds.length];
            int[] tmp = new int[mirrorTargetIds.length];
            int tmpCount = 0;
            for (int i = 0; i < requiredIds.length; i++) {
                int idx;
                if ((idx = lastIndexOf(mirrorSourceIds, 0, mirrorSourceIds.length, requiredIds[i])) >= 0) {
                    // When the partner comes later in the file, the pair is remembered so the
                    // mirror can be made once the partner has been decoded.
                    if (mirrorTargetIds[idx] > mirrorSourceIds[idx]) {
                        mirrorDestIds[mirrorCount] = mirrorTargetIds[idx];
                        mirrorSrcIds[mirrorCount] = mirrorSourceIds[idx];
                        mirrorCount++;
                    }
                    tmp[tmpCount++] = mirrorTargetIds[idx];
                }
            }
            int[] trimmedTmp = new int[tmpCount];
            System.arraycopy(tmp, 0, trimmedTmp, 0, tmpCount);
            // mergeSorted returns the sorted union, so a partner that was already requested is not
            // listed twice.
            requiredIds = mergeSorted(new int[][]{requiredIds, trimmedTmp});
        }
        sortAscending(requiredIds);

        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
        int totalCount = stream.readUnsignedShort();
        Image[] result = new Image[totalCount];
        int reqIndex = 0;
        for (int i = 0; i < totalCount; i++) {
            int size = stream.readUnsignedShort();
            Image img = null;
            // requiredIds is sorted, so a single pointer walks it alongside the file. Entries that
            // were not requested are skipped.
            if (requiredIds != null && (reqIndex >= requiredIds.length || requiredIds[reqIndex] != i)) {
                stream.skip(size);
            } else {
                reqIndex++;
                if (existing != null && i < existing.length && existing[i] != null) {
                    img = existing[i];
                    stream.skip(size);
                } else if (requiredIds != null) {
                    int mirrorOf;
                    if ((mirrorOf = lastIndexOf(mirrorSourceIds, 0, mirrorSourceIds.length, i)) >= 0 && result[mirrorTargetIds[mirrorOf]] != null) {
                        img = mirrorImage(result[mirrorTargetIds[mirrorOf]]);
                        stream.skip(size);
                    } else {
                        int isMirrorSrc;
                        // An entry waiting for a later partner is skipped now and filled in when
                        // that partner loads.
                        if ((isMirrorSrc = lastIndexOf(mirrorSrcIds, 0, mirrorCount, i)) < 0) {
                            byte[] data = new byte[size];
                            stream.readFully(data);
                            img = Image.createImage(data, 0, size);
                        } else {
                            stream.skip(size);
                        }
                        int mirrorDest;
                        // Once a partner has been decoded, the entry that was waiting for it
                        // receives its mirror.
                        if ((mirrorDest = lastIndexOf(mirrorDestIds, 0, mirrorCount, i)) >= 0) {
                            result[mirrorSrcIds[mirrorDest]] = mirrorImage(img);
                        }
                    }
                } else if (size != 0) {
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    img = Image.createImage(data, 0, size);
                }
            }
            result[i] = img;
        }
        stream.close();
        return result;
    }

    /**
     * Loads the text sections listed in requiredIds (all of them when null) for the current
     * language and character, then reads only the strings those sections refer to. Both resource
     * names depend on language and characterIndex. While paused, the canvas is repainted every
     * fifth of the sections and every fifteenth of the strings so the loading bar moves. An
     * IOException keeps whatever was loaded so far.
     */
    public final void loadLevel(int[] requiredIds) {
        // The old tables are dropped before gc, so the old and new copies are not held at the same
        // time.
        levelData = null;
        texts = null;
        System.gc();
        sortAscending(requiredIds);
        try {
            Vector usedIds = new Vector();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_" + characterNames[characterIndex] + ".bin"));
            int levelCount = stream.readUnsignedByte();
            levelData = new short[levelCount][];
            int progressStep = levelCount / 5;
            for (int i = 0; i < levelCount; i++) {
                int itemCount = stream.readUnsignedByte();
                // Each section is a byte count followed by that many shorts, so an unwanted
                // section is skipped as count * 2 bytes.
                if (requiredIds != null && lastIndexOf(requiredIds, 0, requiredIds.length, i) == -1)
                    stream.skip(itemCount << 1);
                else {
                    levelData[i] = new short[itemCount];
                    for (int j = 0; j < itemCount; j++) {
                        short value = stream.readShort();
                        levelData[i][j] = value;
                        // Every text index referenced by a loaded section is remembered, so the
                        // string pass knows which strings to decode.
                        usedIds.addElement(new Short(value));
                    }
                }
                if (paused && i % progressStep == 0) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            stream.close();
            DataInputStream textStream = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_txt.bin"));
            int count = textStream.readInt();
            texts = new String[count];
            int textProgressStep = count / 15;
            // Strings are UTF entries with a 2-byte length prefix, so an unneeded one is skipped
            // by reading its length. The pass stops once every remembered index has been found.
            for (int i = 0; i < count && usedIds.size() != 0; i++) {
                if (usedIds.removeElement(new Short((short) i)))
                    texts[i] = textStream.readUTF();
                else
                    textStream.skip(textStream.readUnsignedShort());
                if (paused && i % textProgressStep == 0) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            textStream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Resolves a text id whose high byte is the section and low byte the slot within levelData.
     * For example, 522 = 0x020A is section 2, slot 10. Returns - when no texts are loaded and ---
     * when that string was not loaded. The section itself must have been requested in loadLevel.
     */
    public final String getText(int textId) {
        int section = textId >> 8 & 255;
        int index = textId & 255;
        String result;
        if (texts == null) {
            result = "-";
        } else if ((result = texts[levelData[section][index]]) == null) {
            result = "---";
        }
        return result;
    }

    /**
     * Returns the sorted union of several int arrays without duplicates. Null inner arrays are
     * replaced with an empty array, and each array is sorted in place, so the caller's arrays
     * change. Each step takes the smallest head value and skips other heads equal to it. For
     * example, {1,3} and {1,2} give {1,2,3}.
     */
    public static int[] mergeSorted(int[][] outer) {
        int totalLen = 0;
        int[] empty = new int[0];
        for (int k = 0; k < outer.length; k++) {
            if (outer[k] == null) outer[k] = empty;
            totalLen += outer[k].length;
            sortAscending(outer[k]);
        }
        int[] ptrs = new int[outer.length];
        int[] result = new int[totalLen];
        for (int k = 0; k < totalLen; k++) {
            boolean found = false;
            int minVal = 0;
            int minIdx = 0;
            for (int i = 0; i < outer.length; i++) {
                if (ptrs[i] < outer[i].length) {
                    int val;
                    // found stays false until some array still has values, so the first available
                    // head always becomes the candidate.
                    if ((val = outer[i][ptrs[i]]) < minVal || !found) {
                        found = true;
                        minVal = val;
                        minIdx = i;
                    } else if (val == minVal) {
                        ptrs[i]++;
                    }
                }
            }
            // Duplicates make the union shorter than totalLen, so the result is cut down to the k
            // values written.
            if (!found) {
                int[] trimmed = new int[k];
                System.arraycopy(result, 0, trimmed, 0, k);
                result = trimmed;
                break;
            }
            result[k] = minVal;
            while (ptrs[minIdx] < outer[minIdx].length && outer[minIdx][ptrs[minIdx]] == minVal)
                ptrs[minIdx]++;
        }
        return result;
    }

    /**
     * Splits text into lines narrower than maxWidth pixels in the shared font. Control characters
     * and spaces become spaces and end a word, unless the next character is / or a backslash. ^
     * forces a line break, and + becomes a space that does not end a word. A word that does not
     * fit starts the next line, and a word too long for an empty line is cut with a hyphen. Lines
     * are trimmed.
     */
    public static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector(10);
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        byte wordLen = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The last character always flushes the pending word.
            boolean forceBreak = text.length() == i + 1;
            boolean wordBreak = false;
            if (ch <= 32) {
                ch = ' ';
                // A space followed by / or a backslash stays inside the word, so the pair is never
                // split across lines.
                if (i < text.length() - 1 && text.charAt(i + 1) != '/' && text.charAt(i + 1) != '\\') {
                    wordBreak = true;
                }
            } else if (ch == '^') {
                ch = ' ';
                forceBreak = true;
            } else if (ch == '+') {
                ch = ' ';
            }
            word.append(ch);
            if (wordBreak || forceBreak) {
                // Each pass of this loop either places the pending word on the current line or
                // emits a line. It repeats while part of the word is still pending.
                while (word.length() > 0) {
                    int lineLen = line.length();
                    line.append(word);
                    boolean fits;
                    // A word that fits stays on the line unless a break is forced.
                    if ((fits = font.stringWidth(new String(line)) < maxWidth) && !forceBreak) {
                        word = new StringBuffer();
                        continue;
                    }
                    // The word alone overflows an empty line. Trailing characters are moved back
                    // into word until the line fits, and once more than two letters have moved, a
                    // hyphen is appended. Spaces and the listed punctuation are not counted as
                    // letters.
                    if (lineLen == 0) {
                        word = new StringBuffer();
                        boolean hyphen = false;
                        while ((font.stringWidth(new String(line)) >= maxWidth || hyphen) && line.length() - 1 != -1) {
                            if (!hyphen) {
                                hyphen = true;
                                wordLen = 0;
                            }
                            char lastChar = line.charAt(line.length() - 1);
                            if (hyphen) {
                                if (wordLen > 2) {
                                    hyphen = false;
                                    if (lastChar != '-') 
                                        line.append('-');
                                } else {
                                    line.setLength(line.length() - 1);
                                    word.insert(0, lastChar);
                                    if (lastChar != ' ' && lastChar != '.' && lastChar != ',' && lastChar != ':' && lastChar != '!' && lastChar != '?')
                                        wordLen += 1;
                                }
                            }
                        }
                    } else if (!fits) {
                        line.setLength(lineLen);
                    } else {
                        word = new StringBuffer();
                        forceBreak = false;
                    }
                    lines.addElement(new String(line).trim());
                    line = new StringBuffer();
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void showTextById(int textId) {
        setMenuText(getText(textId));
    }

    /**
     * Starts a new menu. It clears entries, scroll, selection and heights, resets the blink so the
     * arrows start visible, and wraps the title to the full screen width; null means no title.
     * Items are added afterwards, and then setMenuMode adds the title height.
     */
    public final void setMenuText(String text) {
        menuEntries = new Vector();
        contentHeight = 0;
        scrollTarget = 0;
        scrollPos = 0;
        selectedIndex = 0;
        hasSelectable = false;
        focusedId = -1;
        menuHeight = 0;
        titleHeight = 0;
        blinkCounter = 0;
        blinkOn = true;
        if (text != null)
        	wrappedLines = wrapText(text, MenuScreen.screenWidth);
	    else
	    	wrappedLines = null;
    }

    /**
     * Appends a command to commandQueue, creating the queue on first use. runNextCommand shows the
     * head.
     */
    public final void addCommand(int[] cmd) {
        if (commandQueue == null) {
            commandQueue = new Vector();
        }
        commandQueue.addElement(cmd);
    }

    /**
     * Builds a command with title typeId (or -1 for no title) and one body text.
     */
    public final void addCommandPair(int typeId, int id) {
        addCommand(new int[]{typeId, id});
    }

    /**
     * Shows the head command without removing it: first the title text or no title, then each body
     * text id as a non-selectable entry. updateMenu removes the head when the player confirms or
     * backs out.
     */
    public final void runNextCommand() {
        int[] cmd = (int[])commandQueue.firstElement();
        int mainTextId;
        if ((mainTextId = cmd[0]) != -1) {
            showTextById(mainTextId);
        } else {
            setMenuText(null);
        }
        for (int i = 1; i < cmd.length; i++) {
            addTextEntry(cmd[i]);
        }
    }

    /**
     * Adds a text as a non-selectable entry with id -1.
     */
    public final void addTextEntry(int textId) {
        addMenuItem(-1, getText(textId));
    }

    public final void addObjectItem(Object obj) {
        addMenuItem(-1, obj);
    }

    /**
     * Adds a selectable option. id is the value handleBack receives when this option is chosen.
     */
    public final void addTextItem(int id, int textId) {
        addMenuItem(id, getText(textId));
    }

    /**
     * Appends an entry and grows contentHeight and menuHeight, capping menuHeight at maxHeight,
     * which callers must set first. Text is wrapped to screenWidth - 6, and each line becomes its
     * own entry sharing one metadata array, so all lines of an option carry its id and highlight
     * together. The first entry's id becomes focusedId.
     */
    public final void addMenuItem(int id, Object obj) {
        int[] metadata = null;
        hasSelectable |= id != -1;
        if (menuEntries.size() == 0) {
            focusedId = id;
        }
        int wrapCount = 1;
        if (obj instanceof String) {
        	// tipo 0 (texto), id da opção, altura da linha
            metadata = new int[]{0, id, lineHeight + 1};
            String[] lines = wrapText((String)obj, MenuScreen.screenWidth - 6);
            for (int i = 0; i < lines.length; i++) {
                menuEntries.addElement(new Object[]{metadata, lines[i]});
            }
            wrapCount = lines.length;
        } else if (obj instanceof Image || obj.getClass().getName().indexOf("Image") > -1) {
            metadata = new int[]{1, id, ((Image)obj).getHeight() + 3, ((Image)obj).getWidth()};
            menuEntries.addElement(new Object[]{metadata, obj});
        }
        if (metadata != null) {
            // Text adds lineHeight + 1 per wrapped line; for example, a two-line option with
            // lineHeight 12 adds 26.
            contentHeight += metadata[2] * wrapCount;
            menuHeight += metadata[2] * wrapCount;
            menuHeight = Math.min(menuHeight, maxHeight);
        }
    }

    /**
     * Handles one frame of menu input and recomputes the scroll. Key -7 and digit 8 (key code 56)
     * move forward, and key -6 and digit 2 move back; both wrap only in option menus with more
     * than two entries. Confirm keys (-5, -1, digit 5) advance the command queue or pass the
     * focused option to handleBack, and -2 backs out. With forceUpdate, set by setMenuMode, no key
     * is interpreted.
     */
    public final void updateMenu(boolean forceUpdate) {
    	int key = canvas.pollKey();
    	if (!forceUpdate) {
            switch (key) {
                case -7:
                case 56:
                    if (selectedIndex < menuEntries.size() - 1) {
                        selectedIndex++;
                    } else if (focusedId != -1 && menuEntries.size() > 2) {
                        selectedIndex = 0;
                    }
                    canvas.keyHandled = true;
                    break;
                case -6:
                case 50:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else if (focusedId != -1 && menuEntries.size() > 2) {
                        selectedIndex = menuEntries.size() - 1;
                    }
                    canvas.keyHandled = true;
                    break;
                case -5:
                case -1:
		        case 53:
                	if (pendingBack) {
		                pendingBack = false;
	                }
		            // Type 21 menus, which pushHistory opens, ignore confirm.
		            if (menuType == 21) return;
		            // só avança se houver uma opção seleccionada ou se não houver opções
		            if (hasSelectable && focusedId != -1 || !hasSelectable) {
			            // A confirm first steps through queued commands. If another command is
			            // left, it is shown and the menu stays open; menus that have history do
			            // this only for type 13.
			            if (commandQueue != null && (history.isEmpty() || menuType == 13)) {
			                commandQueue.removeElementAt(0);
			                if (!commandQueue.isEmpty()) {
			                    runNextCommand();
			                    setMenuMode(menuType);
			                    forceUpdate = true;
			                    break;
			                }
			                commandQueue = null;
			            }
			            canvas.keyHandled = true;
			            // efectua o back com a opção seleccionada
			            int oldFocus = focusedId;
			            // The focused option id (-1 in text menus) decides the effect. Options 11,
			            // 14 and 15 also step back one menu level, and the menu closes when
			            // history is empty.
			            handleBack(focusedId);
			            if (oldFocus == 11 || oldFocus == 14 || oldFocus == 15) {
			                handleBack(4);
			                if (history.size() == 0) {
			                    menuOpen = false;
			                    menuType = -1;
			                    inputEnabled = true;
			                    commandQueue = null;
			                }
			            }
			            // Confirming a text-only menu discards the whole history.
			            if (oldFocus == -1) {
			                history.removeAllElements();
			            }
			            // When history is empty, a saved menu is restored: its commands are copied
			            // back, its type and argument are reinstated, and it is shown again.
			            if (history.isEmpty() && hasQueuedMenu && savedQueue != null) {
			                commandQueue = new Vector();
			                for (int i = 0; i < savedQueue.size(); i++) {
			                    commandQueue.addElement(savedQueue.elementAt(i));
			                }
			                savedQueue.removeAllElements();
			                savedQueue = null;
			                menuArg = savedArg;
			                menuType = savedType;
			                runNextCommand();
			                setMenuMode(menuType);
			                hasQueuedMenu = false;
			            }
			            // In demo modes 1 and 2, once achievementFlags[25] is set, any confirm
			            // reloads the menu sections and switches to canvas state 7 with the demo
			            // message.
			            if ((demoMode == 1 || demoMode == 2) && achievementFlags[25]) {
			                messageState = 1;
			                MenuScreen.wrappedLines = wrapText(instance.getText(6148), MenuScreen.screenWidth - 10);
			                MenuScreen.returnState = 7;
			                history.removeAllElements();
			                loadLevel(new int[]{2, 24, 26, 25, 16, 1, 15});
			                MenuScreen.setState(7);
			            }
						return;
		            }
		            break;
                case -2:                	
                    // Back is ignored for the listed message types. For every other type it
                    // advances queued commands just as confirm does, then steps back one level,
                    // except from type 2.
                    if (menuType != 12 && menuType != 1 && menuType != 3 && menuType != 4 && menuType != 5 && menuType != 6 && menuType != 8 && menuType != 9 && menuType != 10 && menuType != 11 && menuType != 13 && menuType != 15 && menuType != 16) {
	                    if (commandQueue != null && (history.isEmpty() || menuType == 21)) {
			                commandQueue.removeElementAt(0);
			                if (!commandQueue.isEmpty()) {
			                    runNextCommand();
			                    setMenuMode(menuType);
			                    forceUpdate = true;
			                    break;
			                }
			                commandQueue = null;
			            }
	                    if (menuType != 2) 
		                    handleBack(4);
			            if (history.size() == 0) {
			            	menuOpen = false;
			            	menuType = -1;
			            	inputEnabled = true;
			            	commandQueue = null;
		            	}
			            if (history.isEmpty() && hasQueuedMenu && savedQueue != null) {
			                commandQueue = new Vector();
			                for (int i = 0; i < savedQueue.size(); i++) {
			                    commandQueue.addElement(savedQueue.elementAt(i));
			                }
			                savedQueue.removeAllElements();
			                savedQueue = null;
			                menuArg = savedArg;
			                menuType = savedType;
			                runNextCommand();
			                setMenuMode(menuType);
			                hasQueuedMenu = false;
			            }
                    }
		            canvas.keyHandled = true;
					return;
                default:
                	break;
            }
    	}
    	// The scroll is recomputed after any key or a forced update; Integer.MIN_VALUE from
    	// pollKey is treated here as no key.
    	if (key != Integer.MIN_VALUE || forceUpdate) {
	    	canvas.keyHandled = true;
	        // Row height is taken from the first entry and used for every row.
	        int rowHeight = ((int[])((Object[])menuEntries.elementAt(0))[0])[2];
	        int visibleCount = (menuHeight - titleHeight) / rowHeight;
	        scrollTarget = -rowHeight;
	        // In text-only menus the top row is clamped so the last page is full. For example, 10
	        // entries with 4 visible allow at most index 6.
	        if (focusedId == -1 && selectedIndex > menuEntries.size() - visibleCount)
	        	selectedIndex = menuEntries.size() - visibleCount;
	        
	        // scrollTarget ends up as selectedIndex * rowHeight (for example 3 * 13 = 39), and
	        // focusedId becomes the selected row's id.
	        for (int i = 0; i <= selectedIndex; i++) {
	        	if (i == selectedIndex) 
	        		focusedId = ((int[])((Object[])menuEntries.elementAt(i))[0])[1];
	        	scrollTarget += rowHeight;
	        }
	        // In option menus one row above the selection stays in view, and two rows when the
	        // last entry is selected, so 39 becomes 26, or 13 on the last row.
	        if(focusedId != -1 && selectedIndex > 0) {
		        scrollTarget -= rowHeight;
		        if(selectedIndex >= menuEntries.size() - 1) 
		        	scrollTarget -= rowHeight; 
	        }
    	}
        // Menus that do not scroll keep scrollPos unchanged and never blink.
        if(scrollable) { 
        	scrollPos = scrollTarget;
	        blinkCounter++;
	        if(blinkCounter > blinkPeriod) {
	            blinkCounter = 0;
	            blinkOn = !blinkOn;
	        }
        }
        canvas.keyHandled = true;
    }

    /**
     * Draws the menu panel from the bottom up. The body is menuHeight tall, and the bottom lineH
     * pixels are left free for soft-key labels. Title lines come first, in a special colour for
     * three particular titles, then the entries clipped between the title and the labels, starting
     * scrollPos pixels in. Rows wholly above the view are skipped, and drawing stops before a row
     * would cross the label line.
     */
    public final void paintMenu(Graphics g) {
        g.setFont(font);
        int lineH = lineHeight + 2;
        // Top edge of the panel. For example, screenHeight 128, menuHeight 40 and lineH 14 give
        // 128 - 40 - 2 - 14 = 72.
        int y = MenuScreen.screenHeight - menuHeight - 2 - lineH;
        g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        g.setColor(0);
        g.drawLine(0, y, MenuScreen.screenWidth, y);
        y++;
        g.setColor(0xebe2b3);
        g.fillRect(0, y, MenuScreen.screenWidth, menuHeight);
        y++;
		g.setColor(0);
		// título do menu
		if(wrappedLines != null) {
			// Titles equal to texts 8707, 8706 and 8711 are drawn, together with their entries, in
			// their own colours. The comparison uses the loaded strings, so it follows the current
			// language.
			if(wrappedLines[0].equals(getText(8707)))
				g.setColor(0x330099); 
			else if(wrappedLines[0].equals(getText(8706)))
				g.setColor(0xa30c0c); 
			else if(wrappedLines[0].equals(getText(8711)))
				g.setColor(0xa20b8a);
			for(int i = 0; i < wrappedLines.length; i++) {
				g.drawString(wrappedLines[i], textPadding, y, 0);
				y += lineHeight;
			}
			g.setColor(0);
			g.drawLine(0, y, MenuScreen.screenWidth, y);
			y++;
		}
		g.setClip(0, y, MenuScreen.screenWidth, (MenuScreen.screenHeight - y - lineH) + 1);
		if(wrappedLines != null)
			y += 2;
		// setas de scroll
		if(scrollable && focusedId == -1 && blinkOn) {
			// Arrows blink only in scrollable text menus: the up arrow once scrolled down, and the
			// down arrow while rows remain below the visible count.
			if(selectedIndex > 0 && arrowUpImage != null)
				g.drawImage(arrowUpImage, MenuScreen.screenWidth - arrowUpImage.getWidth() - 1, y, 0); 
			int menuVisibleLines = (menuHeight - titleHeight) / ((int[])((Object[])menuEntries.elementAt(0))[0])[2];
			if(selectedIndex + menuVisibleLines < menuEntries.size() && arrowDownImage != null)
				g.drawImage(arrowDownImage, MenuScreen.screenWidth - arrowDownImage.getWidth() - 1, (MenuScreen.screenHeight - lineH) - arrowDownImage.getHeight() - 1, 0); 
		}
		// Rows start scrollPos pixels above the first visible line.
		int offset = -scrollPos;
		if(menuEntries.isEmpty()) 
			return;
		Enumeration items = menuEntries.elements();
		Object[] item = (Object[])items.nextElement();
		int[] itemMetadata = (int[])item[0];
		// salta as entradas acima da área visível
        while(offset + itemMetadata[2] < 0)	{
            offset += itemMetadata[2];
            item = (Object[])items.nextElement();
            itemMetadata = (int[])item[0];
        }
        y += offset;
		while(y + itemMetadata[2] < (MenuScreen.screenHeight - lineH) + 1) {
			// Every row carrying the focused id is highlighted, so all wrapped lines of an option
			// light up together.
			boolean focused = focusedId != -1 && itemMetadata[1] == focusedId;
			int rowHeight = itemMetadata[2];
			if(focused) { // altera a cor da caixa de opção
				g.setColor(0x777777);
				g.fillRect(0, y - 2 + 1, MenuScreen.screenWidth, (rowHeight + 2) - 1);
			}
			g.setColor(0);
			if(itemMetadata[0] == 0) {
				String line = (String)item[1];
				if(wrappedLines != null) {
					if(wrappedLines[0].equals(getText(8707))) g.setColor(0x330099); 
					else if(wrappedLines[0].equals(getText(8706))) g.setColor(0xa30c0c); 
					else if(wrappedLines[0].equals(getText(8711))) g.setColor(0xa20b8a); 
				}
				g.drawString(line, textPadding, y, 0);
			} else if(itemMetadata[0] == 1) {
				Image img = (Image)item[1];
				g.drawImage(img, 4, y, 0);
			}
			y += rowHeight;
			if(!items.hasMoreElements())
				break;
			item = (Object[])items.nextElement();
			itemMetadata = (int[])item[0];
		}
		g.setColor(0);
		g.drawLine(0, (MenuScreen.screenHeight - lineH) - 1, MenuScreen.screenWidth, (MenuScreen.screenHeight - lineH) - 1);
    }

    /**
     * Opens a type 21 message menu showing textId and records it in history with 21 in the top
     * byte (0x15000000 = 21 << 24). Texts 4096 and 4097 also block game input. maxHeight allows
     * almost the full screen.
     */
    public final void pushHistory(int textId) 
    {
    	if (textId == 4096 || textId == 4097)
    		inputEnabled = false;
        // The text id goes into bits 16 and up, the arg field that handleBack(4) decodes.
        history.addElement(new Long(0x15000000 | (textId & 65535) << 16));
        maxHeight = MenuScreen.screenHeight - lineHeight - 4;
        addCommandPair(-1, textId);
        if (commandQueue != null) {
            runNextCommand();
        }
        setMenuMode(21);
        menuArg = textId;
    }

    public final void goTo(int menuType) 
    {
        goToWithArg(menuType, 0);
    }

    public final void goToWithArg(int menuType, int arg) 
    {
        handleAction(menuType, arg, 0);
    }

    /**
     * Builds and opens a menu of the given type. Types 0, 14, 17, 18 and 20 are pushed onto
     * history so that handleBack(4) can reopen them; the others are messages made of queued
     * commands, or option lists. After filling, the first queued command is shown (except for type
     * 0, whose items are added directly), and then setMenuMode computes the heights and opens the
     * menu. maxHeight is three lines unless a case changes it.
     */
    public final void handleAction(int menuType, int arg, int sub) 
    {
        if (menuType == 0 || menuType == 20 || menuType == 14 || menuType == 17 || menuType == 18) {
			// bloqueia o jogo e guarda o menu no histórico
        	inputEnabled = false;
            // Packed as type << 24 | arg << 16 | sub. handleBack(4) unpacks it with the same
            // shifts.
            history.addElement(new Long((menuType & 65535) << 24 | (arg & 65535) << 16 | sub & 65535));
        }
        maxHeight = lineHeight * 3 + 4;
        switch (menuType) {
		// Main menu with options 4, 2, 12, 19 and 0, all handled in handleBack. Option 2 appears
		// only outside intros and loading, when no upsell has been shown and no menu is saved.
		case 0:
			inputEnabled = false;
			releaseSound();
			showTextById(6914);
			addTextItem(4, 6912);
			if (!screenActive && !loading && !upsellShown && savedQueue == null) 
				addTextItem(2, 6913);
			addTextItem(12, 6158);
			addTextItem(19, 6156);
			addTextItem(0, 6915);
			break;
		case 1:
			addCommandPair(-1, 8708);
			break;
		// Action list for the held item. Bit i of itemMask gives option id 1 << i with text 0x1200
		// | i, and bit 1 appears only when Scene.extraActionEnabled is set. hasSelectable is
		// cleared, so confirm always reaches handleBack with the focused bit.
		case 2:
			setMenuText(null);
            for (int i = 0; i < 8; i++) {
                int flag = 1 << i;
                if ((itemMask[scene.heldItem] & flag) > 0 && (i != 1 || Scene.extraActionEnabled))
                	addTextItem(flag, 0x1200 | i);
            }
			hasSelectable = false;
			break;
		// Generic message for item namespace arg. Title and body are slots 2 * arg and 2 * arg + 1
		// of section 0x11; for example, arg 5 gives 0x110A and 0x110B.
		case 3: {
			int tmp = 0x1100 | arg << 1;
			addCommandPair(tmp, tmp + 1);
			break;
		}
		// Plain message arg under title 8707. It is queued only for character 0.
		case 4:
			if (characterIndex == 0)
				addCommandPair(8707, arg);
			break;
		// Shows the item for the current stage, then continues as type 5.
		case 6:
			arg = stageTable[stage];
		// Item received: the item's icon between title 8716 and its text in slot 2 * arg of
		// section 0x11. maxHeight leaves room for two lines plus the icon, and lastItem keeps the
		// item number for handleBack.
		case 5: {
			lastItem = (byte) arg;
            int tmp2 = 0x1100 | arg << 1;
            arg = itemImageIndex[arg];
            maxHeight = lineHeight * 2 + Scene.itemIcons[arg].getHeight();
            showTextById(8716);
            addObjectItem(Scene.itemIcons[arg]);
            addTextEntry(tmp2);
			break;
		}
		case 8:
			setMenuText(null);
            addTextEntry(arg);
			break;
		// Reads pair arg of itemSlots. It queues a type 4 message with the first value and sets
		// the stateBytes entry named by the second. This call then reopens the menu as type 9, so
		// closing it leads on to type 5 for lastItem.
		case 9:
			goToWithArg(4, itemSlots[arg << 1]);
            stateBytes[itemSlots[(arg << 1) + 1]] = 1;
            lastItem = itemSlots[(arg << 1) + 1];
			break;
		// Queues every (title, body) pair in the table row as its own command.
		case 10:
			for (int i = 0; i < actionPairsA[arg].length; i += 2)
                addCommandPair(actionPairsA[arg][i], actionPairsA[arg][i + 1]);
			break;
		case 11:
			for (int i = 0; i < actionPairsB[arg].length; i += 2)
                addCommandPair(actionPairsB[arg][i], actionPairsB[arg][i + 1]);
			break;
		case 13:
			addCommandPair(-1, 8710);
			break;
		case 14:
			showTextById(6916);
            addTextItem(10, 524);
            addTextItem(11, 518);	
			break;
		case 15:
			addCommandPair(-1, arg);
			break;
		// Queued only for the four listed titles.
		case 16:
            if (sub == 8707 || sub == 8706 || sub == 8711 || sub == 8718)
                addCommandPair(sub, arg);
			break;
		case 17:
			showTextById(6158);
            addTextItem(13, 6402);
			break;
		case 18:
			showTextById(6402);
            addTextItem(14, 6401);
            addTextItem(15, 6400);
            // Preselects the row that matches the current sound setting.
            selectedIndex = soundEnabled ? 0 : 1;
			break;
		case 20:
			showTextById(6156);
            addTextItem(20, 6150);
            addTextItem(21, 6147);
			break;
        default:
            break;
        } 
		// Type 0 has no queue. For every other type, the head command becomes the menu text.
		if (commandQueue != null && menuType != 0) {
            runNextCommand();
        }
		setMenuMode(menuType);
		menuArg = arg;
    }
    
    /**
     * Adds the title height to menuHeight, decides whether the menu scrolls, marks it open and
     * runs a forced updateMenu to set the initial scroll and focus. It must run after all items
     * have been added.
     */
    private void setMenuMode(int menuType) {
    	// soma a altura do título à altura do menu
		if(wrappedLines != null) {
			// Title height is lines * lineHeight + 3; for example, two lines at 12 give 27.
			titleHeight = wrappedLines.length * lineHeight + 3;
			menuHeight += titleHeight;
		}
    	scrollable = menuHeight - titleHeight < contentHeight;
    	this.menuType = menuType;
		menuOpen = true;
		updateMenu(true);
    } 

    /**
     * Closes the current menu and acts on the chosen option id according to the type that was
     * open. It may open another menu, change scene or reset the game. Option id -1 from a type 10
     * menu does nothing further.
     */
    public final void handleBack(int id) {
        menuOpen = false;
        inputEnabled = true;
        int prevType = menuType;
        menuType = -1;
        if (prevType == 10 && id == -1) {
            return;
        }
        switch (prevType) {
            // An action chosen from type 2: the target's id (its low 16 bits), the held item and
            // the chosen bit go to handleSelect.
            case 2:
            	handleSelect((int) (scene.objectIds[scene.targetIndex] & 0xffffL), scene.heldItem, (byte) id);
                return;
            case 3:
                if (menuArg == 13) {
                    handleAction(16, 3861, 8718);
                }
                return;
            // Follow-up actions for particular items received.
            case 5:
            	if (lastItem == 6) {
                    goToWithArg(4, 7957);
                } else if (lastItem == 13) {
                	startTransition(8, (byte) 5);
                } else if (lastItem == 7) {
                	goToWithArg(4, 8499);
                }
                return;
            // Shows each stage item in turn while stage does not exceed stageTable[0], then sets
            // stage back to 0.
            case 6:
                stage++;
                if (stage <= stageTable[0]) {
                	goToWithArg(6, 0);
                	return;
                }
                stage = 0;
                return;
            case 8:
                upsellShown = false;
                MenuScreen.setState(3);
                return;
            case 9:
            	goToWithArg(5, lastItem);
                return;
            // Reloads the menu sections behind a white loading overlay, then starts intro screen
            // cutsceneIndex.
            case 11:
            	setPaused(true);
            	overlayColor = 0xffffff;
            	loadLevel(new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15 });
            	setPaused(false);
            	startScreen(cutsceneIndex);
                return;
            default:
                switch (id) {
                    // Option 0: in demo modes 1 and 2 it shows the matching demo message in canvas
                    // state 7; otherwise it opens the type 14 confirm menu.
                    case 0:
                        if (demoMode > 0) {
                        	switch (demoMode) {
                        		case 1:
                        			MenuScreen.wrappedLines = wrapText(getText(6153), MenuScreen.screenWidth - 10);
                        			break;								
                        		case 2:
                        			MenuScreen.wrappedLines = wrapText(getText(6152), MenuScreen.screenWidth - 10);
                        			break;
                        		default:
                        			break;
                        	}
                        	MenuScreen.setState(7);
			        	    messageState = 2;
                        	return;
                        }  
                        goTo(14);
                        return;
                    // Option 2 saves without the restart flag, then shows the type 13 message.
                    case 2:
                    	saveOrLoad(true, false);
                        goTo(13);
                        return;
                    // Option 4 steps back. The open menu's entry is dropped, then the entry below
                    // it is popped and rebuilt by handleAction, which pushes it again for history
                    // types. When nothing is left, a pending intro-done flag is cleared instead.
                    case 4:
                        if (history.size() != 0) {
                            history.removeElementAt(history.size() - 1);
                        }
                        if (history.size() != 0) {
                            long val = ((Long)history.elementAt(history.size() - 1)).longValue();
                            history.removeElementAt(history.size() - 1);
                            handleAction(
                                (int)(0xffffL & val >> 24),
                                (int)(0xffffL & val >> 16),
                                (int)(0xffffL & val)
                            );
                            return;
                        }
                        if (screenDone) {
                        	screenDone = false;
                        	return;
                        }
                        break;
                    // Options 5 and 6 move to the next character (wrapping after 2 in resetGame)
                    // behind a black overlay. Option 5 also saves with the restart flag, so
                    // loading that save later resets to this character.
                    case 5:
                    	characterIndex++;
                    	setPaused(true);
                    	overlayColor = 0;
                    	resetGame(characterIndex);
                    	saveOrLoad(true, true);
                    	setPaused(false);
                        return;
                    case 6:
			        	characterIndex++;
			        	setPaused(true);
			        	overlayColor = 0;
			        	resetGame(characterIndex);
			        	setPaused(false);
                        return;
                    // Option 10 clears history, reloads the title sections and returns to canvas
                    // state 3.
                    case 10:
                        history.removeAllElements();
                        loadLevel(new int[]{2, 24, 26, 25, 16, 1, 15});
                        upsellShown = false;
                        MenuScreen.setState(3);
                        break;
                    case 12:
                        goTo(17);
                        return;
                    case 13:
                        goTo(18);
                        return;
                    // Options 14 and 15 switch sound on or off; switching it on also queues sound
                    // 1.
                    case 14:
                        soundEnabled = true;
                        pendingSound = 1;
                        return;
                    case 15:
                        soundEnabled = false;
                        return;
                    case 19:
                        goTo(20);
                        return;
                    // Options 20 and 21 show messages 4097 and 4096 as type 21 menus.
                    case 20:
                        pushHistory(4097);
                        return;
                    case 21:
			        	pushHistory(4096);
                        return;
                    default:
                        break;
                }
                return;
        }
    }
    
    /**
     * Deletes the shsav store. A failure, such as when no store exists, is printed and ignored,
     * and the method always returns true.
     */
    public static boolean deleteSave() {
        try {
            RecordStore.deleteRecordStore("shsav");
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return true;
    }

	/**
	 * With save true, writes the game into record 1 of shsav; otherwise loads record 1 if it
	 * exists. With stateSize 23 the record is 126 bytes: character at 0, scene at 1, stateBytes at
	 * 2..24, prevStateBytes at 25..47, achievement flags at 48..114, the restart flag at 115, then
	 * health, a progress value, previousScene, level, savedLevel, lastScene and the four options
	 * at 116..125. Every value is one signed byte, and errors are ignored.
	 */
	public final void saveOrLoad(boolean save, boolean explicit) {
	    byte[] data = new byte[2 + stateSize * 2 + 67 + 7 + 4];
	    try {
	        RecordStore store = RecordStore.openRecordStore("shsav", true);
	        if (save) {
	        	data[0] = (byte) characterIndex;
	        	data[1] = (byte) sceneId;
	        	System.arraycopy(stateBytes, 0, data, 2, stateSize);
	        	System.arraycopy(prevStateBytes, 0, data, 2 + stateSize, stateSize);
	        	for (int i = 0; i < 67; i++) {
	        		if (achievementFlags[i]) data[2 + stateSize * 2 + i] = 1;
	        	}
	        	data[2 + stateSize * 2 + 67] = (byte) (explicit ? 1 : 0);
	        	data[2 + stateSize * 2 + 67 + 1] = (byte) health;
	        	data[2 + stateSize * 2 + 67 + 2] = (byte) prevProgress;
	        	data[2 + stateSize * 2 + 67 + 3] = (byte) previousScene;
	        	data[2 + stateSize * 2 + 67 + 4] = (byte) level;
	        	data[2 + stateSize * 2 + 67 + 5] = (byte) savedLevel;
	        	data[2 + stateSize * 2 + 67 + 6] = (byte) lastScene;
	        	data[2 + stateSize * 2 + 67 + 7] = (byte) optionOne;
	        	data[2 + stateSize * 2 + 67 + 8] = (byte) optionTwo;
	        	data[2 + stateSize * 2 + 67 + 9] = (byte) optionThree;
	        	data[2 + stateSize * 2 + 67 + 10] = (byte) optionFour;
	        	// The first record added to a new store gets id 1, which setRecord and getRecord
	        	// use from then on.
	        	if (store.getNumRecords() == 0) {
	        		store.addRecord(data, 0, data.length);
	        	} else {
		        	store.setRecord(1, data, 0, data.length);
		        }
	        } else if (store.getNumRecords() > 0) {
	        	store.getRecord(1, data, 0);
	        	int previousCharacter = characterIndex;
    			characterIndex = data[0];
    			sceneId = data[1];
        		// A save made with the restart flag first resets the game for that character, and
        		// the saved bytes are then copied over the fresh state.
        		boolean restart = data[2 + stateSize * 2 + 67] == 1;
        		if (restart)
        			resetGame(characterIndex);
    			System.arraycopy(data, 2, stateBytes, 0, stateSize);
    			System.arraycopy(data, 2 + stateSize, prevStateBytes, 0, stateSize);
    			for (int i1 = 0; i1 < 67; i1++) {
    				if (data[2 + stateSize * 2 + i1] == 1)
    					achievementFlags[i1] = true;
    				else
    					achievementFlags[i1] = false;
    			}
    			health = data[2 + stateSize * 2 + 67 + 1];
    			prevProgress = data[2 + stateSize * 2 + 67 + 2];
    			previousScene = data[2 + stateSize * 2 + 67 + 3];
    			level = data[2 + stateSize * 2 + 67 + 4];
    			savedLevel = data[2 + stateSize * 2 + 67 + 5];
    			lastScene = data[2 + stateSize * 2 + 67 + 6];
    			optionOne = data[2 + stateSize * 2 + 67 + 7];
    			optionTwo = data[2 + stateSize * 2 + 67 + 8];
    			optionThree = data[2 + stateSize * 2 + 67 + 9];
    			optionFour = data[2 + stateSize * 2 + 67 + 10];
	    		// A normal save reloads the texts if the character changed, then re-enters the
	    		// saved scene with a type 3 transition.
	    		if (!restart) {
	    			if (characterIndex != previousCharacter)
	    				loadLevel(null);
	        		clearScene();
	        		startTransition(sceneId, (byte) 2);
	    		}
	        }
	        store.closeRecordStore();
	    } catch (Exception ex) {
	    }
	}
	
    /**
     * Returns true when shsav holds a record. Opening with create set to true makes an empty store
     * when none exists.
     */
    public static boolean hasSave() 
    {
        boolean bool=false;
        RecordStore recordstore;
        try
        {
        	recordstore = RecordStore.openRecordStore("shsav", true);
            if(recordstore.getNumRecords()>0)
            	bool=true;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        return bool;
    }
    
    /**
     * Starts a character's run; an index of 3 or more wraps to 0. Menus and the scene are dropped,
     * and the current stateBytes move to prevStateBytes. For character 0, state and all
     * achievement flags return to their defaults with progress 10; other characters keep their
     * state and carry progress into prevProgress. The menu sections are then reloaded, and
     * character 0 starts intro screen 0.
     */
    public final void resetGame(int index) {
    	if (index >= 3)
        	index = 0;
        characterIndex = index;
        sceneId = -1;
        pendingLevel = 0;
        menuType = -1;
        menuArg = -1;
        menuOpen = false;
        commandQueue = null;
        scene = null;
        System.arraycopy(stateBytes, 0, prevStateBytes, 0, defaultState.length);
        if (index == 0)
        	System.arraycopy(defaultState, 0, stateBytes, 0, defaultState.length);
        stage = 1;	
        if (index == 0) {
	        for(int i = 0; i < 67; i++)
	        	achievementFlags[i] = false;
	        progress = 10;
        } else {
        	prevProgress = progress;
        	progress = 0;
        }
        health = 5;
        // Flag 63 is cleared for every character.
        achievementFlags[63] = false;
        loadLevel(new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15 });
        if (index == 0) {
        	firstRun = true;
        	startScreen(0);
        }
	}
	
    /**
     * Releases sound and history, updates the level bookkeeping, then sets up the new scene's
     * background and the text sections it needs. When leaving a scene other than 4 whose sceneInfo
     * level is not negative, that level becomes level and savedLevel, and the scene becomes
     * lastScene. Each case lists the menu sections plus the scene's own section; for example,
     * scene 8 adds 29, which holds texts such as 7444 = 0x1D14.
     */
    public final void loadScene(int id) {
    	releaseSound();
    	history.removeAllElements();
    	previousScene = sceneId;
    	if (sceneId != 4) {
            if (sceneId >= 0) {
            	if (sceneInfo[sceneId * 3] >= 0) {
	            	level = sceneInfo[sceneId * 3];
	                savedLevel = level;
	                lastScene = sceneId;
            	}                              
            } else
                lastScene = sceneId;
    	}
    	// sceneId comes from pendingLevel, which startTransition sets equal to id.
    	sceneId = pendingLevel;
    	background =  null;
        tiles = null;
        tileMap = null;
        // Scenes are 128 by 128 pixels unless a case changes this.
        mapWidth = 128;
        mapHeight = 128;
        int[] requiredImages = null;
        int[] requiredTiles = null;
        int[] requiredBackgrounds = null;
        switch (id) {
        	case 0:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15 };
        		createColorBackground(0);
        		break;
        	// Scene 4: the marker icon depends on the last scene visited, and the background
        	// depends on level. A level outside 0..2 leaves no background.
        	case 4:
        		requiredImages = new int[]{ -1 };
                iconId = 103;
                switch(lastScene) {
                    case 7:
                    case 8:
                    case 11:
                    case 59:
                    case 60:
                        iconId = 110;
                        break;
                    case 17:
                    case 34:
                        iconId = 113;
                        break;
                    case 24:
                    case 27:
                    case 29:
                    case 36:
                    case 40:
                    case 41:
                        iconId = 111;
                        break;
                    case 30:
                    case 42:
                        iconId = 112;
                        break;
                    default:
                        break;
                }
            	requiredImages[0] = iconId;
                switch (level) {
	                case 0:
	                    requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 3, 23 };
	                    loadBackground(15);
	                    break;
	                case 1:
	                    requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 3, 11, 10, 28 };
	                    loadBackground(23);
	                    break;
	                case 2:
	                    requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 3, 22, 7, 8, 9 };
	                    loadBackground(12);
	                    break;
	                default:
	                    break;
                }
            	break;
        	case 5:
        		requiredImages = new int[]{ 36, 49 };
                requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 3, 11 };
                createColorBackground(0);
        		break;
        	case 7:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 28 };
        		loadBackground(1);
        		break;
        	case 8:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 29 };
        		requiredImages = new int[]{ 27, 28, 29, 30, 31 };
        		loadBackground(2);
        		break;
        	case 11:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 31 };
        		requiredImages = new int[]{ 34 };
        		loadBackground(4);
        		break;
        	case 17:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 32 };
        		requiredImages = new int[]{ 39, 41, 40, 42 };
        		loadBackground(5);
        		break;
        	case 24:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 33 };
        		requiredImages = new int[]{ 45, 43 };
        		loadBackground(6);
        		break;
        	case 27:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 19, 30 };
        		requiredImages = new int[]{ 48 };
        		loadBackground(7);
        		break;
        	case 29:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 20 };
        		loadBackground(7);
        		break;
        	case 30:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 21 };
        		loadBackground(7);
        		break;
        	case 36:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 14 };
        		requiredTiles = new int[]{ 0 };
        		loadBackground(8);
        		break;
        	case 40:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 4 };
        		requiredTiles = new int[]{ 0 };
        		loadBackground(9);
        		break;
        	case 41:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 5 };
        		requiredTiles = new int[]{ 0 };
        		loadBackground(9);
        		break;
        	case 42:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 6 };
        		requiredImages = new int[]{ 59 };
        		loadBackground(9);
        		break;
        	case 59:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 13 };
        		requiredTiles = new int[]{ 0 };
        		requiredImages = new int[]{ 56, 57 };
        		loadBackground(10);
        		break;
        	case 60:
        		requiredBackgrounds = new int[]{ 2, 27, 24, 25, 16, 34, 17, 18, 15, 12, 6 };
        		requiredTiles = new int[]{ 0, 3, 2 };
        		requiredImages = new int[]{ 58 };
        		loadBackground(17);
        		break;
        	default:
        		break;
        }
        // Loading sections here replaces all texts, so any section not listed is unavailable until
        // it is loaded again. A Scene is created only when none exists.
        loadLevel(requiredBackgrounds);
        if (scene == null)
        	scene = new Scene(this, canvas, requiredImages);
        mergeSorted(new int[][]{ {1}, requiredTiles });
        System.gc();
    }
    
    /**
     * Packs a 32-bit colour into 16 bits by keeping the top 4 bits of each byte. For example,
     * 0xFF8040 gives 0x0F84.
     */
    public static short toNibbleColor(int num) {
    	int i = (num >> 24 & 255) * 16 / 256 << 12;
    	int j = (num >> 16 & 255) * 16 / 256 << 8 & 3840;
    	int k = (num >> 8 & 255) * 16 / 256 << 4 & 240;
    	int l = (num >> 0 & 255) * 16 / 256 << 0 & 15;
    	return (short)(i | j | k | l);
    }
	
	/**
	 * Adds the regions shared by scenes 42 and 60. Scene 60 also shows sprite 58 once
	 * achievementFlags[55] is set.
	 */
	public final void addSceneSprites(int id) {
    	switch (id) {
    		case 42:
    			scene.addRegion(getText(1538), 249, 4, 4, 30, 36, 0x45);
    			scene.addRegion(getText(1538), 250, 4, 83, 26, 35, 0x49);
    			return;
    		case 60:
    			scene.addRegion(getText(3079), 284, 4, 77, 105, 27, 0xc);
    			if(achievementFlags[55])
    				scene.addSprite(90, 49, new int[]{ 58 }, 1L, (byte)0);
    			scene.addRegion(getText(3082), 282, 4, 28, 64, 75, 0x10);
    			scene.addRegion(getText(3080), 285, 4, 2, 54, 20, 0x1f);
    			scene.addRegion(getText(3083), 283, 4, 76, 82, 40, 0x11);
    			scene.addRegion(getText(3084), 281, 4, 55, 41, 24, 0x18);
    			break;
    		default:
    			break;
    	}
	}
    
	/**
	 * Adds the regions, items and sprites of sceneId to the freshly created scene. Achievement
	 * flags decide which ones, so a revisited scene matches what the player has already done. The
	 * object ids given here are the ids that handleOption later receives, and several scenes add a
	 * full-screen region carrying the scene's own id.
	 */
	public final void buildScene() {
        switch (sceneId) {
        	case 0:
        		scene.addRegion(null, 0, 0, 0, 121, 129, 8);
        		// Scene 0 builds two panels of three small rectangles. Each rectangle's object
        		// index is stored in slotIds at its region id minus 288 (288 is at x 92, 289 at x
        		// 70, and so on), and the press-sequence state is reset.
        		short backbodyColor = toNibbleColor(11117720);
        		scene.addRect(backbodyColor, 23, 58, 38, 18, (byte)0, 4);
                scene.addRect(toNibbleColor(0), 24, 59, 36, 16, (byte)0, 4);
                slotIds[4] = scene.addRect(backbodyColor, 28, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 292, 5, 28, 63, 6, 8);
                slotIds[5] = scene.addRect(backbodyColor, 39, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 293, 5, 39, 63, 6, 8);
                slotIds[3] = scene.addRect(backbodyColor, 50, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 291, 5, 50, 63, 6, 8);

                scene.addRect(backbodyColor, 65, 58, 38, 18, (byte)0, 4);
                scene.addRect(toNibbleColor(0), 66, 59, 36, 16, (byte)0, 4);
                slotIds[1] = scene.addRect(backbodyColor, 70, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 289, 5, 70, 63, 6, 8);
                slotIds[2] = scene.addRect(backbodyColor, 81, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 290, 5, 81, 63, 6, 8);
                slotIds[0] = scene.addRect(backbodyColor, 92, 63, 6, 8, (byte)0, 4);
                scene.addRegion(null, 288, 5, 92, 63, 6, 8);
                
                tickCount = 0;
                nextCounter = 288;
        		return;			
        	case 4:
        		String text = getText(769);
        		switch(level) {
	        	    case 0:
	            	    scene.addRegion(null, 76, 5, 64, 69, 13, 23);
		        		// A region uses type 5 without text when isOptionVisible returns true;
		        		// otherwise it uses type 4 with text 769.
		        		if(!achievementFlags[63]) {
		        			if(isOptionVisible(77))
			        		    scene.addRegion(null, 77, 5, 16, 43, 39, 24);
			                else
			                    scene.addRegion(text, 77, 4, 16, 43, 39, 24);
				        	if(isOptionVisible(78))
				                scene.addRegion(null, 78, 5, 85, 43, 25, 24);
				            else
				                scene.addRegion(text, 78, 4, 85, 43, 25, 24);
		        		}
				        break;
	    	        case 1:
	    	        	scene.addRegion(null, 64, 5, 31, 85, 31, 26);
				        if(!achievementFlags[63] || achievementFlags[29])
			                scene.addRegion(null, 65, 5, 31, 52, 31, 31);
				    	if(isOptionVisible(66))
				            scene.addRegion(null, 66, 5, 87, 29, 32, 63);
			            else
			                scene.addRegion(text, 66, 4, 87, 29, 32, 63);
					    if(isOptionVisible(67))
					        scene.addRegion(null, 67, 5, 31, 21, 31, 29);
					    else
					        scene.addRegion(text, 67, 4, 31, 21, 31, 29);
			            scene.addRegion(null, 68, 5, 9, 86, 10, 25);
			            scene.addRegion(null, 69, 5, 22, 86, 7, 25);
	    	            break;
		            case 2:
		            	scene.addRegion(null, 70, 5, 18, 91, 11, 21);
				    	if(isOptionVisible(71))
					        scene.addRegion(null, 71, 5, 97, 5, 23, 24);
						else
		    		        scene.addRegion(text, 71, 4, 97, 5, 23, 24);
						if(isOptionVisible(72))
				    	    scene.addRegion(null, 72, 5, 97, 31, 23, 28);
						else
		            	    scene.addRegion(text, 72, 4, 97, 31, 23, 28);
	            		scene.addRegion(null, 73, 5, 97, 61, 23, 28);
				        scene.addRegion(null, 74, 5, 82, 91, 38, 21);
					    if(isOptionVisible(75))
					        scene.addRegion(null, 75, 5, 31, 91, 49, 21);
			            else
					        scene.addRegion(text, 75, 4, 31, 91, 49, 21);
			            break;
			        default:
				        break;
					}
				// ícone da última cena visitada no mapa
			    if(savedLevel == level && lastScene >= 0) {
			    	// The marker is placed only on the map of the level it belongs to. Coordinates
			    	// are scaled by 128/88, so 44 becomes 64, and scenes 7 and 59 are raised by 10
			    	// pixels.
			    	int x = sceneInfo[lastScene * 3 + 1] << 7;
			        x /= 88;
			        int y = sceneInfo[lastScene * 3 + 2] << 7;
			        y /= 88;
			        if(lastScene == 7 || lastScene == 59)
			            y -= 10;
			        scene.addSprite(Scene.scale(x), Scene.scale(y), new int[]{iconId,-1}, 4L, (byte)1);
			        return;
			    }
		        break;		
	        case 7:
	            scene.addRegion(getText(7178), 87, 4, 70, 59, 10, 28);
		        scene.addRegion(getText(7176), 88, 4, 85, 54, 11, 32);
		        scene.addRegion(getText(7175), 89, 4, 0, 77, 37, 23);
        		scene.addRegion(getText(7181), 90, 4, 5, 46, 13, 17);
                scene.addRegion(getText(7180), 91, 4, 46, 47, 14, 35);
	            scene.addRegion(getText(7177), 92, 4, 111, 38, 13, 62);		
                return;
        	case 8:
        		scene.addRegion(getText(7444), 93, 4, 10, 28, 20, 50);
        		// Object 93's data mirrors achievementFlags[1]; case 93 in handleOption toggles
        		// both together.
        		if(achievementFlags[1])
                    scene.objectData[Scene.indexOfId(93)] = 27;
                else
        		    scene.objectData[Scene.indexOfId(93)] = -1;
                scene.addRegion(getText(7436), 95, 4, 14, 83, 27, 18);
                scene.addRegion(getText(7436), 94, 4, 57, 88, 21, 23);
                scene.addRegion(getText(7438), 96, 4, 69, 53, 13, 10);
                scene.addRegion(getText(7437), 97, 4, 35, 30, 10, 8);
                scene.addRegion(getText(7439), 98, 4, 42, 64, 51, 22);
        		// Which items appear depends on flags 2 and 30, matching what case 99 in
        		// handleOption builds.
        		if(achievementFlags[2]) {
    			    if(!achievementFlags[30])
                        scene.addItem(31, getText(7442), 102, 4, 68, 29, (byte)0);
                    scene.addItem(30, getText(7441), 100, 4, 91, 59, (byte)0);
                } else
    		        scene.addItem(29, getText(7441), 99, 4, 67, 23, (byte)0);
	            scene.addRegion(getText(7440), 101, 4, 109, 68, 18, 16);
        		if(achievementFlags[3])
                    scene.objectData[Scene.indexOfId(101)] = 28;
                else
        		    scene.objectData[Scene.indexOfId(101)] = -1;
        		scene.addRegion(null, 8, 0, 0, 120, 128, 8);
        		return;
            case 11:                
        	    scene.addRegion(null, 11, 0, 0, 120, 128, 8);
        	    scene.addRegion(getText(7953), 107, 4, 1, 65, 19, 25);
        	    scene.addRegion(getText(7951), 108, 4, 26, 37, 33, 28);
                scene.addRegion(getText(7949), 109, 4, 29, 68, 13, 50);
                scene.addRegion(getText(7952), 110, 4, 48, 84, 79, 32);
                scene.addRegion(getText(7955), 112, 4, 112, 38, 16, 10);
                scene.addRegion(getText(7948), 114, 4, 66, 67, 14, 13);
                if(!achievementFlags[6])
                    scene.addItem(34, getText(7947), 115, 4, 69, 54, (byte)1);
                scene.addRegion(getText(7950), 117, 4, 52, 8, 17, 23);
                scene.addLayeredRegion(getText(7956), 118, 4, 32, 40, 9, 19, (byte)1);
                scene.addLayeredRegion(getText(7956), 119, 4, 59, 42, 8, 17, (byte)1);
                scene.addRegion(getText(7954), 120, 4, 88, 43, 5, 15);
                scene.addRegion(getText(7954), 121, 4, 98, 40, 10, 19);
        	    return;
        	case 17:
        		// The sprite appears when flags 9 and 10 are both set. Its index is kept in
        		// choiceIndex so handleOption can remove it later.
        		if(achievementFlags[10] && achievementFlags[9])
	        	    choiceIndex = scene.addSprite(41, 85, Scene.spriteFrames, 2L, (byte)1);
        		scene.addRegion(null, 17, 0, 0, 120, 128, 8);
        		scene.addRegion(getText(8206), 135, 4, 79, 75, 32, 19);
        		scene.addRegion(getText(8206), 136, 4, 81, 31, 47, 17);
        		scene.addRegion(getText(8205), 137, 4, 59, 32, 17, 55);
        		scene.addRegion(getText(8207), 138, 4, 9, 82, 46, 30);
        		scene.addRegion(getText(8209), 139, 4, 24, 69, 13, 12);
        		scene.addItem(41, getText(8208), 141, 4, 38, 82, (byte)2);
		        if(achievementFlags[9]) {
		            scene.objectData[Scene.indexOfId(141)] = -1;
		            scene.addItem(42, getText(8208), 142, 4, 39, 92, (byte)2);
		            return;
		        }
        		break;
        	case 24:
        		scene.addRegion(null, 24, 0, 0, 120, 128, 8);
                scene.addRegion(getText(8486), 182, 4, 20, 66, 14, 24);
                scene.addRegion(getText(8488), 183, 4, 69, 65, 10, 20);
        		// Flags 15 and 17 choose the same layouts that case 181 in handleOption and
        		// handleSelect produce.
        		if(!achievementFlags[15]) {
    			    scene.addItem(45, getText(8481), 181, 4, 43, 33, (byte)0);
			        scene.addRegion(getText(8479), 187, 4, 45, 26, 12, 7);
			    } else {
			        scene.addRegion(getText(8478), 188, 4, 45, 28, 13, 13);
			        scene.addRegion(getText(8485), 186, 4, 44, 43, 12, 12);
			    	scene.addRegion(getText(8487), 184, 4, 45, 67, 12, 20);
    			}
        		if(!achievementFlags[17])
                    scene.addItem(43, getText(8484), 185, 4, 42, 55, (byte)3);
                scene.addRegion(getText(8490), 189, 4, 97, 68, 30, 15);
        	    scene.addRegion(getText(8483), 190, 4, 105, 36, 17, 27);
        	    scene.addRegion(getText(8489), 191, 4, 99, 21, 13, 13);
        		return;
        	case 27:
        		scene.addRegion(getText(4869), 192, 4, 1, 34, 37, 63);
                scene.addRegion(getText(4869), 193, 4, 90, 34, 38, 57);
                scene.addItem(48, getText(4871), 198, 4, 6, 106, (byte)0);
        		scene.addRegion(getText(4872), 194, 4, 56, 48, 16, 20);
        		scene.addRegion(getText(4870), 195, 4, 54, 74, 18, 2);
        		scene.addRegion(getText(4870), 196, 4, 54, 77, 18, 2);
                scene.addRegion(getText(4870), 197, 4, 54, 80, 18, 3);
                scene.addRegion(null, 27, 0, 0, 120, 128, 8);
        		return;
        	case 29:
        		scene.addRegion(getText(5125), 200, 4, 4, 30, 36, 69);
                scene.addRegion(getText(5125), 201, 4, 83, 26, 35, 73);
        		scene.addRegion(getText(5128), 202, 4, 53, 43, 16, 18);
	            scene.addRegion(getText(5127), 203, 4, 54, 74, 18, 2);
	            scene.addRegion(getText(5127), 204, 4, 54, 77, 18, 2);
	            scene.addRegion(getText(5127), 205, 4, 54, 80, 18, 3);                
                scene.addRegion(null, 29, 0, 0, 120, 128, 8);
                return;
        	case 30:
		        scene.addRegion(getText(5380), 206, 4, 4, 30, 36, 69);
                scene.addRegion(getText(5380), 207, 4, 83, 26, 35, 73);
		        scene.addRegion(getText(5382), 208, 4, 53, 43, 16, 18);
		        scene.addRegion(getText(5381), 209, 4, 54, 74, 18, 2);
	            scene.addRegion(getText(5381), 210, 4, 54, 77, 18, 2);
	            scene.addRegion(getText(5381), 211, 4, 54, 80, 18, 3);
                scene.addRegion(null, 30, 0, 0, 120, 128, 8);
                return;
        	case 36:
        		scene.addRegion(getText(3594), 232, 4, 52, 98, 16, 17);
                scene.addRegion(getText(3595), 230, 4, 46, 79, 19, 12);
                scene.addRegion(getText(3596), 231, 4, 73, 69, 15, 15);
                scene.addRegion(getText(3597), 233, 4, 106, 38, 15, 22);
                scene.addLayeredRegion(getText(3599), 229, 4, 15, 34, 26, 46, (byte)1);
                scene.addRegion(getText(3600), 234, 4, 95, 67, 24, 15);
                scene.addRegion(getText(3598), 228, 4, 44, 37, 15, 23);
                scene.addRegion(null, 36, 0, 0, 120, 128, 8);
                return;
            case 40:
            	scene.addRegion(getText(1029), 245, 4, 79, 91, 38, 24);
            	scene.addRegion(getText(1028), 244, 4, 4, 55, 51, 56);
            	scene.addRegion(null, 40, 0, 0, 120, 128, 8);
            	return;
        	case 41:
        		scene.addRegion(getText(1281), 247, 4, 4, 30, 36, 69);
                scene.addRegion(getText(1281), 248, 4, 83, 26, 35, 73);
                scene.addRegion(null, 41, 0, 0, 120, 128, 8);
        		return;
        	case 42:
        		addSceneSprites(42);
        		scene.addItem(59, getText(1539), 251, 4, 53, 93, (byte)0);
                scene.addRegion(null, 42, 0, 0, 120, 128, 8);
        		return;
        	case 59:
                scene.addRegion(getText(3335), 278, 4, 51, 32, 50, 14);
                scene.addRegion(getText(3341), 279, 4, 5, 47, 12, 11);
                scene.addRegion(getText(3337), 280, 4, 30, 67, 11, 15);
        		// Flags 28 and 29 choose between an item and a plain region, in the same way that
        		// handleSelect and handleOption switch them.
        		if(achievementFlags[28]) {
                    scene.addItem(56, getText(3339), 276, 4, 65, 58, (byte)0);
                } else
            	    scene.addRegion(getText(3338), 274, 4, 63, 56, 7, 7);
        		if(achievementFlags[29]) {
                    scene.addItem(57, null, 277, 3, 46, 47, (byte)0);
                } else
                    scene.addRegion(getText(3340), 275, 4, 46, 47, 14, 33);
                scene.addRegion(getText(3336), 273, 4, 111, 37, 14, 57);
                return;
        	case 60:
        		addSceneSprites(60);
        		scene.addRegion(null, 60, 0, 0, 120, 128, 8);
        		break;
        	default:
        		break;
        }
    }
	
	/**
	 * Runs when a transition finishes. It opens one-time messages guarded by achievement flags,
	 * queues sound 0 for several scenes, and then starts the scene. Each flag is set when its
	 * message opens, so the message appears once per saved game.
	 */
	public final void onSceneEnter() {
		switch (sceneId) {
		case 4:
			if (level == 0 && !achievementFlags[23] && achievementFlags[19] && !achievementFlags[63]) {
				goToWithArg(10, 4);
				achievementFlags[23] = true;
			}
			break;
		case 5:
			if (!achievementFlags[23] && achievementFlags[19] && endingMode == 34) {
				goToWithArg(10, 4);
				achievementFlags[23] = true;
			}
			break;
		case 7:
			// Scene 7 plays sound 0 only on the first visit after character 0 has been reset.
			if (firstRun) {
				pendingSound = 0;
				firstRun = false;
			}
			break;
		case 24:
			if (!achievementFlags[19]) {
				goToWithArg(10, 3);
				achievementFlags[19] = true;
			}
			break;
		case 27:
			if (!achievementFlags[5]) {
				goToWithArg(10, 0);
				achievementFlags[5] = true;
			}
			break;
		case 36:
			pendingSound = 0;
			if (!achievementFlags[65]) {
				achievementFlags[65] = true;
				goToWithArg(10, 5);
			}
			break;
		case 40:
			pendingSound = 0;
			break;
		case 41:
			pendingSound = 0;
			break;
		case 42:
			pendingSound = 0;
			break;
		case 59:
			pendingSound = 0;
			break;
		case 60:
			pendingSound = 0;
			break;
		default:
			break;
		}
		scene.start();
	}
	
	/**
	 * Pauses with a black overlay, drops the scene so that loadScene builds a new one, and asks
	 * the run loop to stop the sound.
	 */
	public final void clearScene() {
		setPaused(true);
		overlayColor = 0;
		scene = null;
		pendingSoundStop = true;
	}
	
	public static boolean isEnabled() {
		return true;
	}
		
	/**
	 * Visibility rules for the map regions built by buildScene, based on flag 63, flag 40 and the
	 * character. 78 is never visible, and 77 is hidden for character 0. 67 and 79 are hidden once
	 * flag 63 is set, 66 and 72 are hidden for character 0 with flag 63 set, and 75 shows only
	 * when flags 63 and 40 are both set. All other ids are visible.
	 */
	public static boolean isOptionVisible(int id) {
    	boolean visible = true;
    	switch (id) {
        case 66:
        	if (achievementFlags[63] && characterIndex == 0)
        		visible = false;
        	break;
        case 67:
        	if (achievementFlags[63])
        		visible = false;
			break;
		case 71:
			break;
		case 72:
			if (achievementFlags[63] && characterIndex == 0)
				visible = false;
			break;
		case 75:
			if (achievementFlags[63]) {
				if (!achievementFlags[40])
					visible = false;
			} else
				visible = false;
			break;
		case 77:
			if (characterIndex == 0)
				visible = false;
			break;
		case 78:
			visible = false;
			break;
		case 79:
			if (achievementFlags[63])
				visible = false;
			break;
		}
		return visible;
	}
	
	/**
	 * Reacts to a verb key used on scene object id. Most objects map key 3 and key 1 to two type 4
	 * messages, while some change flags, objects or the scene, and navigation ids start type 3
	 * transitions. Map ids set nextCharacterScene and nextRobotScene, and achievementFlags[63]
	 * picks which is used. An unhandled key or a missing target clears verified and shows the
	 * generic type 1 message.
	 */
	public final void handleOption(int key, int id, int sub) {
    	boolean verified = true;
    	int nextCharacterScene = -1;
    	int nextRobotScene = -1;
    	switch (id) {
    		case 0:
    			startTransition(8, (byte) 3);
    			break;
    		case 5:
    			startTransition(4, (byte) 3);
    			break;
            case 8:
    			startTransition(7, (byte) 3);
                break;
            case 11:
            	startTransition(4, (byte) 3);
            	break;
    		case 17:
    			startTransition(4, (byte) 3);
    			break;
    		case 24:
    			startTransition(4, (byte) 3);
    			break;
    		case 27:
    			startTransition(4, (byte) 3);
    			break;
    		case 29:
    			startTransition(4, (byte) 3);
    			break;
    		case 30:
    			startTransition(4, (byte) 3);
    			break;
    		case 36:
    			startTransition(4, (byte) 3);
    			break;
    		case 40:
    			startTransition(4, (byte) 3);
    			break;
    		case 41:
    			startTransition(4, (byte) 3);
    			break;
            case 42:
            	startTransition(4, (byte) 3);
            	break;
    		case 60:
    			startTransition(59, (byte) 3);
    			break;
    		case 63:
    			startTransition(previousScene, (byte) 3);
    			break;
    		// Map ids 64 and 65 lead to different scenes depending on flag 63; the choice is
    		// resolved at the end of the method.
    		case 64:
                nextCharacterScene = 7;
                nextRobotScene = 59;
                break;
            case 65:
                nextCharacterScene = 8;
                nextRobotScene = 60;
                break;
    		// With flag 63 set, 66 shows messages; otherwise it leads to scene 11.
    		case 66:
    			if (achievementFlags[63]) {
                    if (key == 3) {
                        goToWithArg(4, 2560);
                        break;                    
                    } else if (key == 1) {
                        goToWithArg(4, 2562);
                        break;                    
                    } else {
                    	verified = false;
                    }
    			} else
    				nextCharacterScene = 11;
				break;
    		case 67:
    			if (achievementFlags[63]) {
                    if (key == 3) {
                        goToWithArg(4, 2818);
                        break;                    
                    } else if (key == 1) {
                        goToWithArg(4, 2820);
                        break;                    
                    } else {
                    	verified = false;
                    }
    			} else
    				nextCharacterScene = 17;
				break;
            // Map ids 68, 69, 70 and 76 set level and return to the map scene.
            case 68:
                level = 2;
                startTransition(4, (byte) 3);
                break;
            case 69:
                level = 0;
                startTransition(4, (byte) 3);
                break;
            case 70:
            case 76:
                level = 1;
                startTransition(4, (byte) 3);
                break;
    		case 71:
    			if (achievementFlags[63]){
    				nextRobotScene = 36;
                    break;
                }
    			nextCharacterScene = 24;
				break;
    		case 72:
    			if (achievementFlags[63]) {
                	if (characterIndex == 0) {
                    	endingMode = 40;
                        if (key == 3) { 
                            goToWithArg(4, 2048);
                            break; 
                        } else if (key == 1) { 
                            goToWithArg(4, 2050);
                            break; 
                        } else { 
                        	verified = false;
                        }
                        break;
                    }
                    nextRobotScene = 40;
                    break;
    			} else
    				nextCharacterScene = 27;
				break;
            case 73:
                nextCharacterScene = 29;
                nextRobotScene = 41;
                break;
            case 74:
                nextCharacterScene = 30;
                nextRobotScene = 42;
                break;
            case 77:
                if (characterIndex == 0) {
                	endingMode = 34;
                    if (key == 3) { 
                        goToWithArg(4, 5892);
                        break; 
                    } else if (key == 1) {
                    	// Key 1 with flag 24 set reloads the menu sections and section 26 behind a
                    	// white overlay, then starts intro screen 3. Without flag 24, message 5895
                    	// is shown instead.
                    	if(achievementFlags[24]) {
                    		setPaused(true);
                    		overlayColor = 0xffffff;
                        	loadLevel(new int[]{ 2, 24, 26, 25, 16, 1, 34, 15 });
                        	setPaused(false);
                    		startScreen(3);
                    	} else {
                    		goToWithArg(4, 5895);
                    	}
                    	break;
                    } else {
                    	verified = false;
                    }
                    break;
                }
                nextCharacterScene = 34;
                break;
        	// Repeats the choice of the object that set endingMode: 40 behaves like object 72, 34
        	// like object 77, and 36 has its own message. Any other value does nothing.
        	case 80:
        		if (endingMode == 36) {
                    if (key == 3) { 
                        goToWithArg(4, 1792);
                        break; 
                    } else if (key == 1) {
                        break;
                    } else {
                    	verified = false;
                    }
        		} else if (endingMode == 40) {
                    if (key == 3) {
                        goToWithArg(4, 2048);
                        break;
                    } else if (key == 1) {
                        goToWithArg(4, 2050);
                        break;
                    } else {
                    	verified = false;
                    }
        		} else if(endingMode == 34) {
                    if (key == 3) { 
                        goToWithArg(4, 5892);
                        break; 
                    } else if (key == 1) {
                    	if(achievementFlags[24]) {
                    		setPaused(true);
        		        	overlayColor = 0xffffff;
        		        	loadLevel(new int[]{ 2, 24, 26, 25, 16, 1, 34, 15 });
        		        	setPaused(false);
        		        	startScreen(3);
                    	} else {
                    		goToWithArg(4, 5895);
                    	}
                        break;
                    } else {
                    	verified = false;
                    }
        		}
				break;
        	case 87:
        		if (key == 3) {
                    goToWithArg(4, 7171);
                    break; 
                } else if (key == 1) {
                    goToWithArg(4, 7184);
                    break; 
                } else {
                	verified = false;
                }
				break;
        	case 88:
 				if (key == 3) {
                    goToWithArg(4, 7169);
                    break; 
                } else if (key == 1) {
                    goToWithArg(4, 7183);
                    break; 
                } else {
                	verified = false;
                }
				 break;
        	case 89:
 				if (key == 3) {
                    goToWithArg(4, 7168);
                    break; 
                } else if (key == 1) {
                    goToWithArg(4, 7182);
                    break; 
                } else {
                	verified = false;
                }
				break;
        	case 90:
 				if (key == 3) { 
                    goToWithArg(4, 7174);
                    break; 
                } else if (key == 1) {
                    goToWithArg(4, 7185);
                    break; 
                } else {
                	verified = false;
                }
				break;
        	case 91:
 				if (key == 3) { 
                    goToWithArg(4, 7173);
                    break; 
                } else if (key == 1) {
                	startTransition(8, (byte) 3);
                    break; 
                } else {
                	verified = false;
                }
			break;
        	case 92:
            	if (key == 3) { 
                    goToWithArg(4, 7170);
                    break; 
                } else if (key == 1) {
                	startTransition(4, (byte) 3);
                    break; 
                } else {
                	verified = false;
                }
    		break;
        	case 93:
        		if (key == 3) { 
        			if (achievementFlags[1])
        				goToWithArg(4, 7435);
                    else
                    	goToWithArg(4, 7434);
        			break;
        		} else if (key == 1) {
        			// Key 1 toggles achievementFlags[1] and object 93's data together, matching
        			// buildScene.
        			achievementFlags[1] = !achievementFlags[1];
        			if (achievementFlags[1])
        				scene.objectData[Scene.indexOfId(93)] = 27;
                    else
        				scene.objectData[Scene.indexOfId(93)] = -1;
        			break;
        		} else {
                	verified = false;
                }
        		break;
    		case 94:
    		case 95:
    			if (key == 3) { 
                    goToWithArg(4, 7424);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7445);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 96:
    			if (key == 3) { 
                    goToWithArg(4, 7426);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7447);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 97:
    			if (key == 3) { 
                    goToWithArg(4, 7425);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7446);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 98:
    			if (key == 3) { 
                    goToWithArg(4, 7427);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7448);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 99:
    			if (key == 3) { 
                    goToWithArg(4, 7430);
                    if (stateBytes[12] == 0)
                        goToWithArg(4, 7431);
        			break;
        		} else if (key == 1) {
        			// Taking object 99 replaces it with item 100, and with item 102 unless flag 30
        			// is set, and sets flag 2. buildScene rebuilds the same state later.
        			scene.removeObject(Scene.indexOfId(99));
        			scene.addItem(30, getText(7441), 100, 4, 91, 59, (byte)0);
			        achievementFlags[2] = true;
			        if(!achievementFlags[30])
			            scene.addItem(31, getText(7442), 102, 4, 68, 29, (byte)0);
			        break;
		        } else {
		        	verified = false;
                }
    			break;
    		case 100:
        		if (key == 3) { 
                    goToWithArg(4, 7430);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7449);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 101:
        		if (key == 3) {
                	if (achievementFlags[3])
                		goToWithArg(4, 7429);
                    else
                    	goToWithArg(4, 7428);
        			break;
        		} else if (key == 1) {
        			if (!achievementFlags[3]) {
	        			scene.objectData[Scene.indexOfId(101)] = 28;
	        			achievementFlags[3] = true;
	        			goToWithArg(4, 7429);
				        break;
        			}
        			verified = false;
                } else {
                	verified = false;
                }
    			break;
    		case 102:
    			if (key == 3 || key == 1) { 
                    // Leaving to scene 0 requires stateBytes[12], which object 0x119 sets for
                    // character 0.
                    if (stateBytes[12] > 0)
                        startTransition(0, (byte) 3);
                    else
                        goToWithArg(4, 7432);
                } else
                	verified = false;
    			break;
    		case 107:
    		case 111:
        		if (key == 3) { 
                    goToWithArg(4, 7943);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7963);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 108:
    		case 116:
        		if (key == 3) { 
                    goToWithArg(4, 7941);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7961);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 109:
        		if (key == 3) { 
                    goToWithArg(4, 7939);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7959);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 110:
        		if (key == 3) { 
                    goToWithArg(4, 7942);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7962);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 112:
    		case 113:
        		if (key == 3) { 
                    goToWithArg(4, 7945);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7965);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 114:
        		if (key == 3) { 
        			if (achievementFlags[6])
        				goToWithArg(4, 7938);
                    else
                    	goToWithArg(4, 7937);
        			break;
        		} else if (key == 1) {
        			goToWithArg(4, 7958);
        			break;
        		} else {
        			verified = false;
                }
    			break;
    		case 115:
        		if (key == 3) {
                	goToWithArg(4, 7936);
        			break;
        		} else if (key == 1) {
        			// Taking item 115 sets state byte 6, shows the item with menu type 5 and
        			// removes it from the scene.
        			stateBytes[6] = 1;
        			goToWithArg(5, 6);
        			scene.removeObject(Scene.indexOfId(115));
	    			achievementFlags[6] = true;
			        break;
		        } else {
		        	verified = false;
                }
    			break;
    		case 117:
        		if (key == 3) { 
                    goToWithArg(4, 7940);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7960);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 118:
    		case 119:
        		if (key == 3) { 
                    goToWithArg(4, 7946);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7966);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 120:
    		case 121:
        		if (key == 3) { 
                    goToWithArg(4, 7944);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 7964);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 135:
    		case 136:
        		if (key == 3) { 
                    goToWithArg(4, 8196);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 8214);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 137:
        		if (key == 3) { 
                    goToWithArg(4, 8193);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 8211);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 138:
        		if (key == 3) { 
                    goToWithArg(4, 8197);
                    break;
                } else if (key == 1) {
                    goToWithArg(4, 8215);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 139:
    			if (key == 3) {
    				if (achievementFlags[13])
                        goToWithArg(4, 8204);
        			else if (achievementFlags[12])
                        goToWithArg(4, 8203);
            		else if (achievementFlags[10] && achievementFlags[11])
            			goToWithArg(4, 8202);
            		else if (achievementFlags[11])
            			goToWithArg(4, 8201);
            		else
            			goToWithArg(4, 8200);
    			} else if (key == 1) {
			        if(achievementFlags[12])
			            goToWithArg(4, 8217);
			        else
                        goToWithArg(4, 8216);
    			} else if (key == 4) { 
                    goToWithArg(4, 8218);
                } else
                	verified = false;
		        break;
    		case 141:
    		case 142:
    			if (key == 3) { 
                    if (achievementFlags[9])
                        goToWithArg(4, 8199);
        			else
        				goToWithArg(4, 8198);
        		} else if (key == 1) {
        			// Toggles flag 9 and swaps objects 141 and 142. The sprite at choiceIndex
        			// follows flag 10, and taking with flags 10 and 11 set also sets flag 12.
        			if(achievementFlags[9]) {
        		        achievementFlags[9] = false;
        		    	goToWithArg(4, 8192);
        		        scene.objectData[Scene.indexOfId(141)] = 41;
        		        scene.removeObject(Scene.indexOfId(142));
        		        if(achievementFlags[10])
        		            scene.removeObject(choiceIndex);
        		        if(achievementFlags[10] && achievementFlags[11])
        		            achievementFlags[12] = true;
        	        } else {
        		        achievementFlags[9] = true;
        		        goToWithArg(4, 8210);
        		        scene.objectData[Scene.indexOfId(141)] = -1;
        		        scene.addItem(42, getText(8208), 142, 4, 39, 92, (byte)2);
        		        if(achievementFlags[10])
					        choiceIndex = scene.addSprite(41, 85, Scene.spriteFrames, 2L, (byte)1);
        		    }
                } else
			    	verified = false;
    			break;
    		case 179:
        		if (key == 3) { 
                    goToWithArg(4, 8467);
                    break;
                } else if (key == 1) {
                    scene.removeObject(Scene.indexOfId(179));
                    scene.addRegion(getText(8486), 182, 4, 20, 66, 14, 24);
                    achievementFlags[14] = true;
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 180:
        		if (key == 3) { 
                    goToWithArg(4, 8470);
                    break;
                } else if (key == 1) {
                	scene.removeObject(Scene.indexOfId(180));
                    scene.addRegion(getText(8488), 183, 4, 69, 65, 10, 20);
                    achievementFlags[16] = true;
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 181:
        		if (key == 3) {
        			if(achievementFlags[15])
                        goToWithArg(4, 8469);
                    else
                    	goToWithArg(4, 8468);
                } else if (key == 1) {
                	// Key 1 rebuilds the area as buildScene does with flag 15 only when flag 17 is
                	// already set.
                	if(achievementFlags[17]) {
                		scene.removeObject(Scene.indexOfId(181));
                		scene.removeObject(Scene.indexOfId(187));
                        scene.addRegion(getText(8487), 184, 4, 45, 67, 12, 20);
                        scene.addRegion(getText(8478), 188, 4, 45, 28, 13, 13);
                        scene.addRegion(getText(8485), 186, 4, 44, 43, 12, 12);
                        achievementFlags[15] = true;
                    } else {
                    	goToWithArg(4, 8493);
                    }
			    } else {
			    	verified = false;
                }
    			break;
    		case 182:
        		if (key == 3) {
                    goToWithArg(4, 8473);
                    break;
                } else if (key == 1) {
                	if(!achievementFlags[20]) {
                		goToWithArg(9, 0);
                		achievementFlags[20] = true;
                    } else {
                    	goToWithArg(4, 8498);
                    }
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 183:
        		if (key == 3) { 
                    goToWithArg(4, 8475);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8501);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 184:
        		if(key == 3) { 
                    goToWithArg(4, 8474);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8500);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 185:
        		if (key == 3) {
                    goToWithArg(4, 8472);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8495);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 186:
                // For character 0, the first use saves, prepares intro screen 1 and opens type 11,
                // whose closing starts that screen; later uses go to scene 36. Flag 63 is set for
                // every character.
                if (key == 3) {
                	if (characterIndex == 0) {
                		if(!achievementFlags[21]) {
                			saveOrLoad(true, false);
        			        cutsceneIndex = 1;
        			        introShowing = true;
        			        goToWithArg(11, 0);
        			        achievementFlags[21] = true;
        		    	} else {
        		    		startTransition(36, (byte) 3);
        		    	}
					}
					achievementFlags[63] = true;
			        break;
		        } else if (key == 1) {
		        	goToWithArg(4, 8496);
			        break;
                } else {
                	verified = false;
                }
    			break;
    		case 187:
        		if (key == 3) {
                    goToWithArg(4, 8466);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8492);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 188:
        		if (key == 3) {
                    goToWithArg(4, 8465);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8491);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 189:
        		if (key == 3) {
                    goToWithArg(4, 8477);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8503);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 190:
        		if (key == 3) {
                    goToWithArg(4, 8471);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8494);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 191:
        		if (key == 3) {
                    goToWithArg(4, 8476);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 8502);
                    break;
                } else if (key == 4 && characterIndex == 0) {
                	if (!achievementFlags[18]) {
                		goToWithArg(10, 1);
                		achievementFlags[18] = true;
                    } else
                    	goToWithArg(10, 2);
			        break;
                } else {
                	verified = false;
                }
    			break;
    		case 192:
    		case 193:
        		if (key == 3) {
                    goToWithArg(4, 4864);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 4873);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 194:
        		if (key == 3) {
                    goToWithArg(4, 4868);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 4876);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 195:
    		case 196:
    		case 197:
    			if (key == 3) {
                    goToWithArg(4, 4865);
                    break;
                } else if (key == 1) {
                	if(id == 195) {
                		goToWithArg(4, 4874);
                        break;
                    } else if(id == 196) {
                        goToWithArg(4, 4874);
                        break;
                    } else {
                    	// The third object of the group gives item 9 once, setting state byte 9
                    	// and flag 25. Flag 25 later triggers the demo message in updateMenu.
                    	if(!achievementFlags[25]) {
                    		stateBytes[9] = 1;
                    		achievementFlags[25] = true;
                    		goToWithArg(5, 9);
                            break;
                        } else {
                        	goToWithArg(4, 4874);
                            break;
                        }
                    }
                } else {
                	verified = false;
                }
    			break;
    		case 198:
    			if (key == 3) {
                    goToWithArg(4, 4866);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 4875);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 200:
    			if (key == 3) {
                    goToWithArg(4, 5120);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5129);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 202:
    			if (key == 3) {
                    goToWithArg(4, 5124);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5132);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 203:
    		case 204:
    		case 205:
    			if (key == 3) {
                    goToWithArg(4, 5123);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5131);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 206:
    		case 207:
    			if (key == 3) {
                    goToWithArg(4, 5376);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5383);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 208:
    			if (key == 3) {
                    goToWithArg(4, 5379);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5385);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 209:
    		case 210:
    		case 211:
    			if (key == 3) {
                    goToWithArg(4, 5378);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 5384);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 228: 
    			if (key == 3) {
    				// For character 0 this returns to scene 24. Flag 63 is cleared for every
    				// character.
    				if(characterIndex == 0)
     	        		startTransition(24, (byte) 3);
	        	    achievementFlags[63] = false;
	                break;
	            } else if (key == 1) {
	            	goToWithArg(4, 3605);
	        	    break;
	            } else {
	            	verified = false;
                }
	        	break;
    		case 229:
    			if (key == 3) {
                    goToWithArg(4, 3591);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3606);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 230:
    			if (key == 3) {
                    goToWithArg(4, 3588);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3602);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 231:
    			if (key == 3) {
                    goToWithArg(4, 3589);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3603);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 232:
    	        if (key == 3) {
                    goToWithArg(4, 3587);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3601);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 233:
    			if (key == 3) {
                    goToWithArg(4, 3590);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3604);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 234:
    			if (key == 3) {
                    goToWithArg(4, 3593);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3607);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 244:
        		if (key == 3) {
                    if(achievementFlags[37])
                        goToWithArg(4, 1025);
    		    	else
    		    		goToWithArg(4, 1024);
    			    break;
		        } else if (key == 1) {
			    	if(achievementFlags[37])
				        goToWithArg(4, 1032);
				    else
				        goToWithArg(4, 1031);
			        break;
                } else  {
                	verified = false;
                }
		        break;
    		case 245:
    			if (key == 3) {
                    goToWithArg(4, 1026);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 1033);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 246:
    			if (key == 3) {
                    goToWithArg(4, 1027);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 1034);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 247:
    		case 248:
    			if (key == 3) {
                    goToWithArg(4, 1280);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 1282);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 249:
    		case 250:
    			if (key == 3) {
                    goToWithArg(4, 1536);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 1540);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 251:
                if (key == 3) {
                    goToWithArg(4, 1537);
                    break;
                } else if (key == 1) {
                	stateBytes[10] = 1;
                    goToWithArg(5, 10);
                    scene.removeObject(Scene.indexOfId(251));
                    achievementFlags[26] = false;
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x111:
    			if (key == 3) {
                    goToWithArg(4, 3329);
                    break;
                } else if (key == 1) {
                	startTransition(4, (byte) 3);
                    break;
                } else {
                	verified = false;
                }
			    break;
    		case 0x112:
	            if (key == 3) {
                    goToWithArg(4, 3331);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3344);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x113:
		        if (key == 3) {
                    goToWithArg(4, 3333);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3346);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x114:
		        if (key == 3) {
                    goToWithArg(4, 3332);
                    break;
                } else if (key == 1) {
                	if(!achievementFlags[29]) {
                		scene.removeObject(Scene.indexOfId(275));
                		scene.addItem(57, null, 277, 3, 46, 47, (byte)0);
                		achievementFlags[29] = true;
                	}
                	goToWithArg(4, 3345);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x115:
		        // Object 0x115 reacts only to key 5.
		        if (key == 5)
            	    startTransition(60, (byte) 3);
		        else
		           	verified = false;
                break;
    		case 0x116:
	            if (key == 3) {
                    goToWithArg(4, 3328);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3342);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x117:
		        if (key == 3) {
                    goToWithArg(4, 3334);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3347);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x118:
	            if (key == 3) {
                    goToWithArg(4, 3330);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3343);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x119:
	            if (key == 3) {
                    goToWithArg(4, 3078);
                    // For character 0, the first use sets state byte 12, clears byte 11 and queues
                    // message 3090 as type 15 after message 3078.
                    if(characterIndex == 0 && stateBytes[12] == 0) {
                        stateBytes[11] = 0;
                        stateBytes[12] = 1;
                        goToWithArg(15, 3090);
                    }
                } else {
                	verified = false;
                }
    			break;
    		case 0x11a:
                if (key == 3) {
                    goToWithArg(4, 3076);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3088);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x11b:
	            if (key == 3) {
                    goToWithArg(4, 3077);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3089);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x11c:
                if (key == 3) {
                    goToWithArg(4, 3073);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3085);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x11d:
	            if (key == 3) {
                    goToWithArg(4, 3074);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3086);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x11e:
	            if (key == 3) {
                    goToWithArg(4, 3075);
                    break;
                } else if (key == 1) {
                	goToWithArg(4, 3087);
                    break;
                } else {
                	verified = false;
                }
    			break;
    		case 0x120:
    		case 0x121:
    		case 0x122:
    		case 0x123:
    		case 0x124:
    		case 0x125:
    			// A sequence puzzle on the six slots of scene 0. Pressing 288, 289, 290 and 291 in
    			// order with no wrong press gives item 13 and sets flags 30 and 4, while a wrong
    			// press sets flag 32. Every press recolours its slot, and after four presses with
    			// a mistake all slots return to the base colour and the sequence restarts at 288.
    			if (key == 10) {
                    if(id == nextCounter) {
                        if(nextCounter == 291 && !achievementFlags[32])	{
                            achievementFlags[30] = true;
                            stateBytes[13] = 1;
                            achievementFlags[4] = true;
                            goToWithArg(5, 13);
                        } else {
                            nextCounter++;
                        }
                    } else
         	        	achievementFlags[32] = true;
                    // The pressed colour and the base colour use the same 0x20000 tag combined
                    // with a 16-bit colour from toNibbleColor.
                    scene.objectData[slotIds[id - 288]] = 0x20000 | 0xffff & toNibbleColor(4735545);
                    tickCount++;
    			    if(tickCount == 4 && achievementFlags[32]) {                    	
		    		    achievementFlags[32] = false;    		                
    			        tickCount = 0;
     		            nextCounter = 288;
     		            for(int i = 0; i < 6; i++)
		                    scene.objectData[slotIds[i]] = 0x20000 | 0xffff & toNibbleColor(11117720);
                    }
                    break;
                } else {
                	verified = false;
                }
    			break;
    		default:
    			// Objects without a case accept only key 5, and only when sub is -1.
    			if (key == 5) {
                    if (sub != -1) {
                    	verified = false;
                    }
                } else {
                	verified = false;
                }
    			break;
        }
    	// A map choice with no target for the current flag 63 state counts as unhandled.
    	if (nextCharacterScene != -1 || nextRobotScene != -1) {
            if (!achievementFlags[63] && nextCharacterScene != -1)
            	startTransition(nextCharacterScene, (byte) 3);
            else if (achievementFlags[63] && nextRobotScene != -1)
            	startTransition(nextRobotScene, (byte) 3);
            else {
            	verified = false;
            }
        }
    	if (!verified) {
    		goTo(1);
    	}
    }
	
	/**
	 * Handles an action from the type 2 menu: itemId is the held item and key the chosen action
	 * bit (2, 4 or 8). Meaningful combinations are handled per item. Any other key 4 shows the
	 * item's generic message through type 3; other keys remove the target object and show text
	 * 8709, unless the key is 8.
	 */
	public final void handleSelect(int id, byte itemId, byte key) {
		boolean verified = false;
        switch (itemId) {
		case 0:
			// Item 0 with action 4 moves to scene 4 within one frame.
			if (key == 4) {
                if (isEnabled())
                	startTransition(4, (byte) 4);
			    verified = true;
            }
			break;
		case 6:
			if (key == 2 && id == 139) {
                scene.removeObject(scene.targetIndex);
                achievementFlags[11] = true;
                goToWithArg(4, 8222);
                stateBytes[6] = 0;
                if (achievementFlags[10] && !achievementFlags[9]) {
                    achievementFlags[12] = true;
                }
                verified = true;
            }
			break;
		case 7:
			// Item 7 on object 139 works only while flag 13 is clear. With flag 12 set it opens
			// type 9 for itemSlots pair 1 and sets flag 13.
			if (key == 2 && id == 139 && !achievementFlags[13]) {
                scene.removeObject(scene.targetIndex);
                if(achievementFlags[13])
                    goToWithArg(4, 8223);
                else if(achievementFlags[12]) {
                    goToWithArg(9, 1);
                    achievementFlags[13] = true;
                } else if(achievementFlags[11])
                    goToWithArg(4, 8224);
                else
                    goToWithArg(4, 8223);
                verified = true;
            }
			break;
		case 8:
			if (key == 2 && id == 185) {
                scene.removeObject(scene.targetIndex);
                goToWithArg(4, 8512);
                scene.removeObject(Scene.indexOfId(185));
                achievementFlags[17] = true;
                verified = true;
            }
			break;
		case 9:
			if (key == 2 && id == 141) {
                scene.removeObject(scene.targetIndex);
                if (achievementFlags[9] && !achievementFlags[10]) {
			        choiceIndex = scene.addSprite(41, 85, Scene.spriteFrames, 2L, (byte)1);
                	achievementFlags[10] = true;
                    goToWithArg(4, 8220);
                } else {
                    goToWithArg(4, 8219);
                }
                verified = true;
            }
			break;
		case 10:
			if (key == 2 && id == 274) {
                scene.removeObject(scene.targetIndex);
                scene.removeObject(Scene.indexOfId(274));
                scene.addItem(56, getText(3339), 276, 4, 65, 58, (byte)0);
                goToWithArg(4, 3348);
                achievementFlags[28] = true;
                stateBytes[10] = 0;
                verified = true;
            }
			break;
		case 13:
			// Item 13 with action 4 removes the target and sets flag 24 without counting as
			// handled, so the generic type 3 message for itemId 13 follows.
			if (key == 4) {
                scene.removeObject(scene.targetIndex);
                achievementFlags[24] = true;
            }
			break;
		default:
			break;
        }
    	if (!verified) {
	        if (key == 4) {
	            goToWithArg(3, itemId);
	            return;
	        }
            scene.removeObject(scene.targetIndex);
            if (key != 8) 
            	goToWithArg(4, 8709);
    	}
    }
	
	/**
	 * Draws the current intro screen and advances it. Text is wrapped to 100 pixels and centred
	 * with 18-pixel spacing; for example, 3 lines on a 128-pixel screen start at 64 - 27 = 37. The
	 * screen moves to its next text every 60 frames or on a confirm key (-5, -1, digit 5), and key
	 * -2 skips the rest except on screen 13 or while introShowing is set. Nothing advances while
	 * screenDone is set.
	 */
	public final void paintIntro(Graphics g) {
		g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		if(introShowing) 
			g.setColor(0xebe2b3);
		else 
			g.setColor(screenTable[screenIndex][0]);
		// pinta a caixa do ecrã
		g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		String[] lines = wrapText(getText(screenTable[screenIndex][screenStep]), 100);
		if(introShowing) 
			lines = wrapText(getText(8710), 100);
		// alinhamento vertical do texto
		int y = (MenuScreen.screenHeight >> 1) - ((lines.length * 18) >> 1);
		g.setColor(screenTable[screenIndex][1]);
		for(int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], MenuScreen.screenWidth >> 1, y, 17);
			y += 18;
		}
		if(!menuOpen) {
			g.setFont(font);
			if(introShowing) {
				g.drawString(getText(519), 1, MenuScreen.screenHeight - 1, 36);
			} else {
				g.drawString(getText(517), 1, MenuScreen.screenHeight - 1, 36);
			}
			// Screen 4 and the introShowing page have no right label.
			if(screenIndex != 4 && !introShowing) {
				g.drawString(getText(523), MenuScreen.screenWidth - 1, MenuScreen.screenHeight - 1, 40);
			}
		}
		if(screenDone) {
			return;
		}
		int key = canvas.pollKey();
		// salta a introdução
		if(key == -2 && screenIndex != 13 && !introShowing) {
			canvas.keyHandled = true;
			nextScreen();
			return;
		}
		// avança por tempo ou por tecla
		if(frameCounter >= nextScreenTime || key == -5 || key == 53 || key == -1) {
			canvas.keyHandled = true;
			nextScreenTime = (int) frameCounter + 60;
			if(introShowing)
				introShowing = false;
			else
				screenStep++;
			if(screenStep >= screenTable[screenIndex].length)
				nextScreen();
		}
	}

	/**
	 * Starts intro screen screenId at its first text, slot 3, due to advance after 60 frames
	 * (about 4.2 seconds at 70 ms per frame), and blocks game input.
	 */
	public final void startScreen(int screenId) {
		screenIndex = screenId;
		screenStep = 3;
		nextScreenTime = (int) frameCounter + 60;
		screenActive = true;
		inputEnabled = false;
		menuOpen = false;
		screenDone = false;
	}

	/**
	 * Ends an intro screen. Column 2 of its row, when not negative, is the scene to enter;
	 * otherwise screen 4 returns to canvas state 3, and any other screen continues with screen 4.
	 */
	public final void nextScreen() {
		inputEnabled = true;
		menuOpen = false;
		screenActive = false;
		screenDone = false;
		if(screenTable[screenIndex][2] >= 0) {
			startTransition(screenTable[screenIndex][2], (byte) 3);
			return;
		}
		if(screenIndex == 4) {
			upsellShown = false;
			MenuScreen.setState(3);
			return;
		}
		startScreen(4);
	}
	
    /**
     * Converts pairs of lowercase hex digits to bytes; for example, 4a becomes 74. The input must
     * have even length and use only 0-9 and a-f.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
			int nibble2;
            if ((nibble2 = hex.charAt(i + 1)) >= '0' && nibble2 <= '9') {
				nibble2 -= 48;
			}
			else {
				nibble2 = nibble2 - 97 + 10;
			}
            int nibble1;
            if ((nibble1 = hex.charAt(i)) >= '0' && nibble1 <= '9') {
				nibble1 = nibble1 - 48;
			}
			else {
				nibble1 = nibble1 - 97 + 10;
			}
            result[i / 2] = (byte) (nibble1 * 16 + nibble2);
        }
        return result;
    }
    
    /**
     * Plays entry idx of soundData once, replacing any sound already playing. It does nothing when
     * sound is off or idx is out of range.
     */
    public static void playSound(int idx) {
    	if (soundEnabled && idx >= 0 && idx < soundData.length) {
			stopSound();
			try {
				currentSound = new Sound(hexToBytes(soundData[idx]), 1);
				currentSound.play(1);
			} catch (Exception ex) {
			}
    	}
	}
        
    /**
     * Stops the current sound when its state is 0, then releases it. currentSound still refers to
     * the released object until releaseSound clears it.
     */
    public static void stopSound() 
    {
        if(currentSound != null)
        {
            if(currentSound.getState() == 0)
            	currentSound.stop();
            currentSound.release();
        }
    }
    
    public static void releaseSound() {
        stopSound();
        currentSound = null;
    }
    
    /**
     * Reads array.bin, a series of length-prefixed tables in a fixed order that this code must
     * follow exactly. The first block of shorts is read only to reach the next table. The early
     * counts are signed bytes and must stay below 128, while later counts are read unsigned up to
     * 255. Any failure stops reading and leaves the remaining tables null.
     */
    public static void loadGameData() {
        try {
			// The resource is looked up through String's class; the absolute path still resolves
			// from the root of the application's resources.
			DataInputStream stream = new DataInputStream("/array.bin".getClass().getResourceAsStream("/array.bin"));
			short[] shorts = new short[stream.readShort()];
			for(int i = 0; i < shorts.length; i++) 
				shorts[i] = stream.readShort();
			mirrorSourceIds = new int[stream.readByte()];
            for(int i = 0; i < mirrorSourceIds.length; i++) 
            	mirrorSourceIds[i] = stream.readByte() & 255;
            mirrorTargetIds = new int[stream.readByte()];
            for(int i = 0; i < mirrorTargetIds.length; i++) 
            	mirrorTargetIds[i] = stream.readByte() & 255;
            optionFlags = new boolean[stream.readByte()];
            for(int i = 0; i < optionFlags.length; i++) 
            	optionFlags[i] = stream.readBoolean();
            actionPairsA = new int[stream.readByte()][];
            for(int i = 0; i < actionPairsA.length; i++) {
                actionPairsA[i] = new int[stream.readByte()];
                for(int j = 0; j < actionPairsA[i].length; j++) 
                	actionPairsA[i][j] = stream.readInt();
            }
            actionPairsB = new int[stream.readByte()][];
            for(int i = 0; i < actionPairsB.length; i++) {
                actionPairsB[i] = new int[stream.readByte()];
                for(int j = 0; j < actionPairsB[i].length; j++) 
                	actionPairsB[i][j] = stream.readInt();
            }
            sceneInfo = new byte[stream.readByte() & 255];
            for(int i = 0; i < sceneInfo.length; i++)
            	sceneInfo[i] = (byte) (stream.readByte() & 255);
            scoreTable = new int[stream.readByte() & 255];
            for(int i = 0; i < scoreTable.length; i++)
            	scoreTable[i] = stream.readInt();
            itemFlags = new byte[stream.readByte() & 255];
            for(int i = 0; i < itemFlags.length; i++)
            	itemFlags[i] = (byte) (stream.readByte() & 255);
            itemValues = new int[stream.readByte() & 255];
            for(int i = 0; i < itemValues.length; i++)
            	itemValues[i] = stream.readInt();
            itemImageIndex = new byte[stream.readByte() & 255];
            for(int i = 0; i < itemImageIndex.length; i++)
            	itemImageIndex[i] = (byte) (stream.readByte() & 255);
            itemMask = new byte[stream.readByte() & 255];
            for(int i = 0; i < itemMask.length; i++)
            	itemMask[i] = (byte) (stream.readByte() & 255);
            itemSlots = new int[stream.readByte() & 255];
            for(int i = 0; i < itemSlots.length; i++)
            	itemSlots[i] = stream.readInt();
            sceneTable = new int[stream.readByte() & 255][];
            for(int i = 0; i < sceneTable.length; i++) {
                sceneTable[i] = new int[stream.readByte() & 255];
                for(int j = 0; j < sceneTable[i].length; j++) 
                	sceneTable[i][j] = stream.readInt();
            }
            screenTable = new int[stream.readByte() & 255][];
            for(int i = 0; i < screenTable.length; i++) {
                screenTable[i] = new int[stream.readByte() & 255];
                for(int j = 0; j < screenTable[i].length; j++) 
                	screenTable[i][j] = stream.readInt();
            }
            Scene.frameTable = new int[stream.readByte() & 255];
            for(int i = 0; i < Scene.frameTable.length; i++)
            	Scene.frameTable[i] = stream.readInt();
			stream.close();
		}
        catch(Exception e) { 
        }
	}
    
    /**
     * Scenes 7, 8, 11, 17, 24, 27, 29 and 30 draw their labels with MenuScreen.drawTextAligned
     * instead of drawString.
     */
    public static boolean isWideScene(int sceneId) {
        switch(sceneId) {
        case 7:
        case 8:
        case 11:
        case 17:
        case 24:
        case 27:
        case 29:
        case 30:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Builds the title menu from the application properties. Missing or non-numeric values count
     * as mode 0, and a demo or upsell entry appears only for mode 1 or 2 together with its URL.
     * The fixed tail is 6158, 6156, 6144 and 6149, preceded by 6160, or by 6151 and 6161 in demo
     * mode, plus 6155 for upsell. With neither, menuCount is 5 and menuItems is {6160, 6158, 6156,
     * 6144, 6149}.
     */
    public final void readDemoProperties() {
    	int count = 0;
        try {
            upSellMode = Integer.parseInt(getAppProperty("ms-upSell"));
            upSellUrl = getAppProperty("ms-upSellUrl");
        }
        catch(Throwable throwable) {
            upSellMode = 0;
        }
        try {
            demoMode = Integer.parseInt(getAppProperty("ms-demoMode"));
            demoUrl = getAppProperty("ms-demoUrl");
        }
        catch(Throwable throwable1) {
            demoMode = 0;
        }
        if(demoMode != 1 && demoMode != 2 || demoUrl == null) {
            if(upSellMode != 1 && upSellMode != 2 || upSellUrl == null) {
                menuCount = 4;
            } else {
                menuCount = 5;
                menuFlags[5] = 1;
            }
            menuFlags[0] = 0;
        } else {
            if(upSellMode != 1 && upSellMode != 2 || upSellUrl == null) {
                menuCount = 5;
            } else {
                menuCount = 6;
                menuFlags[5] = 2;
            }
            menuFlags[0] = 1;
            menuFlags[4] = 0;
        }
        // One extra slot for the first entry. With it, 6158 always lands at menuCount - 4, which
        // menuFlags[6] records, and flags 1 to 3 record the positions of the last three entries.
        menuCount++;
        menuItems = new int[menuCount];
        if(demoMode != 1 && demoMode != 2 || demoUrl == null) {
            menuItems[0] = 6160;
            count++;
        } else {
            menuItems[0] = 6151;
            menuItems[1] = 6161;
            count += 2;
        }
        if((upSellMode == 1 || upSellMode == 2) && upSellUrl != null) {
            menuItems[count] = 6155;
            count++;
        }
        menuItems[count] = 6158;
        menuFlags[6] = (byte)(menuCount - 4);
        menuItems[menuCount - 3] = 6156;
        menuFlags[1] = (byte)(menuCount - 3);
        menuItems[menuCount - 2] = 6144;
        menuFlags[2] = (byte)(menuCount - 2);
        menuItems[menuCount - 1] = 6149;
        menuFlags[3] = (byte)(menuCount - 1);
    }
}
