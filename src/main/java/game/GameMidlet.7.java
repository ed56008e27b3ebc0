/*
 * Runs the game's shared state and story flow from one MIDlet whose static fields are used by the
 * rest of the program. readData fills the lookup tables, including the Actor tables, from
 * /array.bin, and it must run before any screen or menu code reads matrix or the other tables.
 * loadSounds copies selected MIDI clips from /sound.bin so that playSound can play them later.
 * handleInput turns item events into counter and flag changes and then hands off to showScreen or
 * setState. Story screens follow a fixed cycle: enterScreen starts one, drawScreen draws and
 * advances it each frame, and finishScreen picks where to go next.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.MenuCanvas;

public class GameMidlet extends MIDlet implements Runnable {
	public static GameMidlet instance;
	public MenuCanvas canvas = new MenuCanvas(this);
	public boolean isAppActive = false;
	/**
	 * Set to true by finishScreen and cleared by enterScreen, so it tells whether the last story
	 * screen has ended.
	 */
	public boolean actionLatched = false;
	public boolean isLoading = false;

	public static Font font = null;
	public static boolean debugMode = false;
	public String appName;
	public static int score;
	public static String labelText;
	public static int demoMode;
	public static String title;

	public static int menuLength = 4;
	public static int[] menu;
	/**
	 * Seven menu slots that start at -1; readAppProperties fills them with positions in menu, or
	 * with small codes in slots 0, 4 and 5.
	 */
	public static byte[] menuAction = { -1, -1, -1, -1, -1, -1, -1 };

	public static int windowHeight = 6;

	public static int windowWidth = 4;
	public static int noSelection = -1;
	public static boolean inFlash = false;
	/**
	 * Used as the frame clock for story-screen timeouts. It is cast to int when a deadline is
	 * stored in elapsedTicks.
	 */
	public long frameCount = 0L;
	public int frameCount2 = 0;
	public static int globalCounter = 0;
	public int cursorIndex = 0;
	public int selectedId = -1;

	public Actor board;
	public static int[] firstTable;
	public static int[] secondTable;

	public static boolean[] flags;

	public boolean dialogOpen = false;

	public static int[][] layoutA;
	public static int[][] altTable;
	public static byte[] levelData;

	public static int[] offsets;

	public static final short[] bitMasks;

	public static byte[] codes;

	public static int[] expectedKeys;

	public static byte[] buffer;

	public static byte[] flags3;

	public static int[] actionPairs;

	public static int[][] grid;

	public int bonus;

	public int dropCount;

	public byte[] counters = new byte[counterSize];

	public boolean animating;

	public byte[] order;
	public byte colorIndexA;
	public byte colorIndexB;
	public int handle;

	public static boolean[] flags2;

	public static int langIndex;
	/**
	 * Each row is one story screen. Index 0 holds the background colour, 1 the text colour, 2 the
	 * next state (a negative value means the fallback routing in finishScreen), and 3 onward hold
	 * string ids shown one per frame.
	 */
	public static int[][] matrix;

	public static int screen;
	public static int frame;
	/**
	 * Value of frameCount at which drawScreen moves to the next frame even if no key was pressed.
	 */
	public static int elapsedTicks;
	public static boolean exiting;
	public static boolean defeat;
	public static boolean vibrationEnabled;
	public static boolean soundEnabled;

	private static byte[][] sounds;
	private static Player player;

	/**
	 * Dispatches on itemId and then on eventType. Each handled case sets consumed. Many cases also
	 * set a flags2 entry that their own guard tests, so the action runs only once per game.
	 */
	public final void handleInput(int targetId, byte itemId, byte eventType) {
		boolean consumed = false;
		switch (itemId) {
		case 0:
			if (eventType == 4) {
				if (isTileBlocked(selectedId)) {
					board.cancelAction();
					setState(4, (byte) 4);
				} else if (selectedId == 44) {
					showScreen(4, 2304);
				} else if (selectedId == 35) {
					showScreen(4, 8241);
				} else if (selectedId == 6) {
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
				board.slots[board.slotIndex] = 6;
				board.closeDialog(board.cursor);
			}
			break;
		case 4:
			if (eventType == 2) {
				// Item 4 can be used only while its counter is positive. The use also sets
				// dropCount to 5, which blocks the next use with screen 11279 until dropCount
				// changes somewhere else.
				if (instance.counters[4] > 0) {
					if (instance.dropCount == 5) {
						instance.showScreen(4, 11279);
					} else {
						counters[itemId]--;
						board.consume(itemId);
						dropCount = 5;
					}
				} else {
					instance.showScreen(4, 11278);
				}
				consumed = true;
			}
			break;
		case 5:
			if (eventType == 2 && targetId == 198 && !flags2[37]) {
				board.closeDialog(board.cursor);
				flags2[37] = true;
				showChoice(16, 6414, 11281);
				consumed = true;
			}
			break;
		case 6:
			if (eventType == 2 && targetId == 139) {
				board.closeDialog(board.cursor);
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
				board.closeDialog(board.cursor);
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
				board.closeDialog(board.cursor);
				showScreen(4, 11072);
				board.closeDialog(Actor.actorTextId(185));
				flags2[17] = true;
				consumed = true;
			}
			break;
		case 9:
			if (eventType == 2 && targetId == 141) {
				board.closeDialog(board.cursor);
				// The actor is spawned only once, because flags2[10] is set right after the spawn
				// and is part of this condition.
				if (flags2[9] && !flags2[10]) {
					handle = board.spawnActor(53, 115, Actor.defaultPath, 2L,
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
				board.closeDialog(board.cursor);
				board.closeDialog(Actor.actorTextId(274));
				board.addText(56, getString(4619), 276, 4, 88, 80, (byte) 0);
				showScreen(4, 4628);
				flags2[28] = true;
				counters[10] = 0;
				consumed = true;
			}
			break;
		case 13:
			if (eventType == 4) {
				board.closeDialog(board.cursor);
				flags2[24] = true;
			}
			break;
		case 14:
			if (eventType == 2 && targetId == 165 && !flags2[40]) {
				board.closeDialog(board.cursor);
				setState(1, (byte) 3);
				consumed = true;
			}
			break;
		case 15:
			if (eventType == 2 && targetId == 75 && !flags2[63]) {
				board.closeDialog(board.cursor);
				setState(32, (byte) 3);
				flags2[39] = true;
				consumed = true;
			}
			break;
		case 17:
			if (eventType == 4) {
				board.closeDialog(board.cursor);
				flags2[44] = true;
			}
			break;
		case 18:
			if (eventType == 2 && targetId == 107 && !flags2[42]) {
				board.closeDialog(board.cursor);
				counters[5] = 1;
				flags2[42] = true;
				showScreen(5, 5);
				consumed = true;
			}
			break;
		case 19:
			if (eventType == 2 && targetId == 67 && flags2[63]) {
				board.closeDialog(board.cursor);
				flags2[57] = true;
				showScreen(4, 3593);
				consumed = true;
				counters[19] = 0;
			}
			break;
		case 20:
			if (eventType == 2 && targetId == 67 && flags2[63]) {
				board.closeDialog(board.cursor);
				flags2[58] = true;
				showScreen(4, 3592);
				consumed = true;
				counters[20] = 0;
			}
			break;
		case 21:
			if (eventType == 2 && targetId == 286 && !flags2[55]) {
				board.closeDialog(board.cursor);
				flags2[55] = true;
				board.closeDialog(Actor.actorTextId(286));
				board.spawnActor(124, 67, new int[] { 58 }, 1L, (byte) 0);
				showScreen(9, 3);
				consumed = true;
			}
			break;
		case 22:
			if (eventType == 4) {
				if (selectedId == 6) {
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
			board.closeDialog(board.cursor);
			if (eventType != 8) {
				showScreen(4, 11269);
			}
		}
	}

	// Compares the check tables against their expected values and reacts once on a mismatch.
	public final void checkIntegrity() {
		int checksum = 0;
		boolean legit = true;
		legit &= bitMasks[colorIndexA] == 3840;
		legit &= bitMasks[colorIndexB] == 240;
		// order must hold the values 0, 1, 2 and so on in sequence; one entry out of place clears
		// legit.
		for (int i = 0; i < order.length; i++) {
			legit &= order[i] == i;
		}
		if (legit != flags2[61]) {
			showScreen(4, 0x1500);
			flags2[61] = true;
			setState(4, (byte) 5);
		}
	}

	public final void drawScreen(Graphics g) {
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		if (inFlash) {
			g.setColor(0xEBE2B3);
		} else {
			// The background comes from column 0 of the current screen row, and the flash colour
			// takes its place while inFlash is set.
			g.setColor(matrix[screen][0]);
		}
		g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		try {
			stopPlayer();
		} catch (Exception e) {
		}
		// Text is wrapped at width 100. While flashing, string 11270 replaces the frame's own
		// text.
		String[] lines = wrapText(getString(matrix[screen][frame]), 100);
		if (inFlash) {
			lines = wrapText(getString(11270), 100);
		}
		// Centres the block of lines vertically with 15 pixels per line. For example, a 320-pixel
		// screen with 4 lines gives 160 - 30 = 130 as the first baseline.
		int totalheight = (MenuCanvas.screenHeight >> 1) - (lines.length * 15 >> 1);
		g.setColor(matrix[screen][1]);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], MenuCanvas.screenWidth >> 1, totalheight,
					Graphics.TOP | Graphics.HCENTER);
			totalheight += 15;
		}
		if (!dialogOpen) {
			g.setFont(font);
			if (inFlash) {
				g.drawString(getString(1031), 1, MenuCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString(getString(1029), 1, MenuCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (screen != 13 && !inFlash) {
				g.drawString(getString(1035), MenuCanvas.screenWidth - 1,
						MenuCanvas.screenHeight - 1, Graphics.BOTTOM
								| Graphics.RIGHT);
			}
		}
		// Once exiting is set, the frame is drawn but no input is read and no frame advance
		// happens.
		if (exiting) {
			return;
		}

		// Key -2 skips the whole screen, except on screen 13 and during a flash. The timeout or
		// one of the keys -5, 53 or -1 moves to the next frame, or ends the flash without moving.
		int key = canvas.pollKey();
		if (key == -2 && screen != 13 && !inFlash) {
			canvas.keyConsumed = true;
			finishScreen();
		} else if (frameCount >= elapsedTicks || key == -5
				|| key == 53 || key == -1) {
			canvas.keyConsumed = true;
			// Each advance pushes the deadline 60 frames forward, so a screen steps through its
			// text on its own when no key is pressed.
			elapsedTicks = (int) frameCount + 60;
			if (inFlash) {
				inFlash = false;
			} else {
				frame++;
			}
			// Frames start at index 3, so a row of length 5 shows two frames before finishScreen
			// runs.
			if (frame >= matrix[screen].length) {
				finishScreen();
			}
		}
	}

	/**
	 * Resets per-screen state for the story screen at row screenId of matrix. Call it only after
	 * readData has filled matrix.
	 */
	public final void enterScreen(int screenId) {
		screen = screenId;
		// Indices 0 to 2 of a matrix row hold colours and the next state, so the first text frame
		// is at index 3.
		frame = 3;
		elapsedTicks = (int) frameCount + 60;
		defeat = true;
		actionLatched = false;
		dialogOpen = false;
		exiting = false;
	}

	public final void finishScreen() {
		actionLatched = true;
		dialogOpen = false;
		defeat = false;
		exiting = false;
		// Uses the row's own next state when it is not negative. Otherwise, with langIndex 2,
		// screen 13 is shown before MenuCanvas state 3. In every other case the flow goes to state
		// 62.
		if (matrix[screen][2] >= 0) {
			setState(matrix[screen][2], (byte) 3);
		} else if (langIndex == 2) {
			if (screen == 13) {
				MenuCanvas.setState(3);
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
					stream.read(sounds[i], 0, size);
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
			short[] skipped = new short[count];
			for (int i = 0; i < count; i++) {
				skipped[i] = stream.readShort();
			}
			// These first lengths are read as signed bytes, so each must be between 0 and 127. The
			// later tables mask with 0xff and allow up to 255 entries.
			firstTable = new int[stream.readByte()];
			for (int i = 0; i < firstTable.length; i++) {
				firstTable[i] = stream.readByte() & 0xff;
			}
			secondTable = new int[stream.readByte()];
			for (int i = 0; i < secondTable.length; i++) {
				secondTable[i] = stream.readByte() & 0xff;
			}
			flags = new boolean[stream.readByte()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = stream.readBoolean();
			}
			layoutA = new int[stream.readByte()][];
			for (int i = 0; i < layoutA.length; i++) {
				layoutA[i] = new int[stream.readByte()];
				for (int j = 0; j < layoutA[i].length; j++) {
					layoutA[i][j] = stream.readInt();
				}
			}
			altTable = new int[stream.readByte()][];
			for (int i = 0; i < altTable.length; i++) {
				altTable[i] = new int[stream.readByte()];
				for (int j = 0; j < altTable[i].length; j++) {
					altTable[i][j] = stream.readInt();
				}
			}
			levelData = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < levelData.length; i++) {
				levelData[i] = (byte) (stream.readByte() & 0xff);
			}
			offsets = new int[stream.readByte() & 0xff];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = stream.readInt();
			}
			codes = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = (byte) (stream.readByte() & 0xff);
			}
			expectedKeys = new int[stream.readByte() & 0xff];
			for (int i = 0; i < expectedKeys.length; i++) {
				expectedKeys[i] = stream.readInt();
			}
			buffer = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte) (stream.readByte() & 0xff);
			}
			flags3 = new byte[stream.readByte() & 0xff];
			for (int i = 0; i < flags3.length; i++) {
				flags3[i] = (byte) (stream.readByte() & 0xff);
			}
			actionPairs = new int[stream.readByte() & 0xff];
			for (int i = 0; i < actionPairs.length; i++) {
				actionPairs[i] = stream.readInt();
			}
			grid = new int[stream.readByte() & 0xff][];
			for (int i = 0; i < grid.length; i++) {
				grid[i] = new int[stream.readByte() & 0xff];
				for (int j = 0; j < grid[i].length; j++) {
					grid[i][j] = stream.readInt();
				}
			}
			matrix = new int[stream.readByte() & 0xff][];
			for (int i = 0; i < matrix.length; i++) {
				matrix[i] = new int[stream.readByte() & 0xff];
				for (int j = 0; j < matrix[i].length; j++) {
					matrix[i][j] = stream.readInt();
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
	 * Plain membership test over a fixed set of codes; any other value, including a negative one,
	 * gives false.
	 */
	public static boolean isWaitCode(int code) {
		switch (code) {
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
}
