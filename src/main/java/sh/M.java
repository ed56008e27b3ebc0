/*
 * Builds the clickable and drawn elements of one screen on the shared Actor board, choosing the
 * layout from cursor3. Each branch adds areas, item areas, boxes, sprites, characters and
 * animations at fixed coordinates. Persistent progress flags in flags2, plus langIndex, speed,
 * bombs, counter2 and tileIndex, decide which elements appear. Handles returned by the board are
 * kept in fields such as bufferCells, cellA, cellB, buffer2, confirmSlot, handle and choice, so
 * later input handling can find those elements. Some branches also reset cursor and drag fields,
 * or bump gold and call showScreen.
 */
package sh;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.MenuCanvas;

/**
 * MIDlet that holds the shared state read and written while a screen's layout is built.
 */
public class M extends MIDlet implements Runnable {
	public boolean isLoading = false;
	public boolean dirty = false;
	public static int charHeight;
	public String appVendor;
	public static String title;
	/**
	 * Passed as the frame-count argument when the character of layout 6 is added.
	 */
	public static int frameCount2 = 6;
	/**
	 * Passed in the same argument position as frameCount2 when the character of layout 57 is
	 * added.
	 */
	public static int boardWidth = 4;
	/**
	 * Holds the area id of the last character placed (81, 252, 319 or 287).
	 */
	public static int noSelection = -1;
	/**
	 * Selects the layout built by drawScreen; -1 and any value without a case add nothing.
	 */
	public int cursor3 = -1;
	public int lineSpacing = 10;
	public Actor board;
	/**
	 * Set to 24 by layout 4 and added to the marker position there.
	 */
	public int cameraMode;
	/**
	 * Three bytes per tile; bytes tileIndex*3+1 and tileIndex*3+2 give the marker coordinates on
	 * an 88-unit scale.
	 */
	public static byte[] levelData;
	public static int[] offsets;
	/**
	 * Indexed by colorIndexA and colorIndexB to get the fill colour of the two cells in layout 2.
	 */
	public static final short[] bitMasks;
	/**
	 * Its length fixes the slot count in layout 2, and it seeds order when order is null.
	 */
	public static final byte[] defaultOrder;
	/**
	 * Counts characters placed while below 2, so showScreen(4, 11280) runs only for the first two
	 * placements.
	 */
	public int gold = 0;
	public int bonus;
	/**
	 * order[i] is the slot id drawn in row i of layout 2; it must be a permutation of
	 * 0..defaultOrder.length-1.
	 */
	public byte[] order;
	public byte colorIndexA;
	public byte colorIndexB;
	public byte dragSlot;
	public byte[] buffer2;
	public int cellA;
	public int cellB;
	public byte confirmSlot;
	/**
	 * A negative value suppresses the position marker in layout 4.
	 */
	public int tileIndex;
	public int targetId;
	public int handle;
	/**
	 * Box handles from layout 0; bufferCells[k] is the box under area 288+k.
	 */
	public int[] bufferCells = new int[6];
	public int choice;
	public static boolean[] flags2;
	public static int langIndex;
	/**
	 * Picks the sub-layout (0, 1 or 2) of layout 4, and is compared with bombs to decide whether
	 * the marker is drawn.
	 */
	public int speed = 1;
	public static int bombs;
	public static int defaultVolume;
	public int cursor2 = 0;
	public int drawOffset = 0;
	public boolean hasError;
	public static int counter2;

	/**
	 * Appends the elements for cursor3 to board. Nothing here clears the board first, so any reset
	 * must happen before the call.
	 */
	public final void drawScreen() {
		switch (cursor3) {
		case 0: {
			// Area 0 covers the background strip, then six 6x8 boxes each get a matching area.
			// Handles are stored by area id, not by x order: x 65, 75, 85 get indices 4, 5, 3 and
			// x 104, 114, 124 get 1, 2, 0.
			this.board.addArea(null, 0, 0, 0, 166, 177, 11);
			// Converted once and shared by all six boxes.
			short color = packColor(11117720);
			bufferCells[4] = this.board.addBox(color, 65, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 292, 5, 65, 87, 6, 8);
			bufferCells[5] = this.board.addBox(color, 75, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 293, 5, 75, 87, 6, 8);
			bufferCells[3] = this.board.addBox(color, 85, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 291, 5, 85, 87, 6, 8);
			bufferCells[1] = this.board.addBox(color, 104, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 289, 5, 104, 87, 6, 8);
			bufferCells[2] = this.board.addBox(color, 114, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 290, 5, 114, 87, 6, 8);
			bufferCells[0] = this.board.addBox(color, 124, 87, 6, 8, (byte) 0, 4);
			this.board.addArea(null, 288, 5, 124, 87, 6, 8);
			cursor2 = 0;
			// Starts on area 288, whose box is bufferCells[0].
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
			// The extra animations appear only when counter2 is 51; flags 58 and 57 each add one
			// more frame on top.
			if (counter2 == 51) {
				this.board.addAnimation(62, 58, new int[] { 49 }, 1, (byte) 1);
				if (flags2[58]) {
					this.board.addAnimation(62, 66, new int[] { 88 }, 1, (byte) 2);
				}
				if (flags2[57]) {
					this.board.addAnimation(62, 58, new int[] { 87 }, 1, (byte) 2);
				}
			}
			// Text 3075 is used only when counter2 is exactly 6; every other value, including 51,
			// uses 1281.
			int textId = counter2 != 6 ? 1281 : 3075;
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

			// The idle animation needs both flags 9 and 10; its handle is kept in handle.
			if (flags2[10] && flags2[9]) {
				handle = this.board.addAnimation(53, 115, Actor.idleFrames, 2, (byte) 1);
			}
			this.board.addArea(null, 17, 0, 0, 165, 176, 11);
			this.board.addArea(getString(10766), 135, 4, 109, 103, 44, 26);
			this.board.addArea(getString(10766), 136, 4, 111, 43, 65, 23);
			this.board.addArea(getString(10765), 137, 4, 81, 44, 23, 76);
			this.board.addArea(getString(10767), 138, 4, 12, 113, 63, 41);
			this.board.addArea(getString(10769), 139, 4, 33, 95, 18, 16);
			this.board.addItemArea(41, getString(10768), 141, 4, 55, 114, (byte) 2);
			// Once flags2[9] is set, area 141 has its state set to -1 and the same text is offered
			// again as item 42 at 130. Here areaStates is indexed through areaIndex of an area id,
			// while layout 2 indexes it directly with returned handles.
			if (flags2[9]) {
				this.board.areaStates[Actor.areaIndex(141)] = -1;
				this.board.addItemArea(42, getString(10768), 142, 4, 55, 130, (byte) 2);

			}
			break;
		}
		case 2: {
			// Each coloured cell is a 19x19 box with colour 0 plus a 17x17 box coloured from
			// bitMasks; only the coloured boxes' handles are kept.
			this.board.addBox((short) 0, 40, 48, 19, 19, (byte) 0, 4);
			cellB = this.board.addBox(bitMasks[colorIndexB], 41, 49, 17, 17,
					(byte) 1, 0);
			// While flags2[61] is unset, clickable overlays 261 and 262 sit over the two cells.
			if (!flags2[61]) {
				this.board.addAreaLayered(null, 261, 5, 41, 49, 18, 18, (byte) 1);
			}
			this.board.addBox((short) 0, 137, 48, 19, 19, (byte) 0, 6);
			cellA = this.board.addBox(bitMasks[colorIndexA], 119, 49, 17, 17,
					(byte) 1, 0);
			if (!flags2[61]) {
				this.board.addAreaLayered(null, 262, 5, 119, 49, 18, 18, (byte) 1);
			}
			// The default order is copied only once. A reordered array survives later redraws of
			// this layout.
			if (order == null) {
				order = new byte[defaultOrder.length];
				System.arraycopy(defaultOrder, 0, order, 0, defaultOrder.length);
			}

			// Reallocated on every draw and indexed by slot id, not row. For order {2,0,1}, row 0
			// at 52 stores its sprite handle in buffer2[2], and row 1 at 75 stores it in
			// buffer2[0].
			buffer2 = new byte[defaultOrder.length];
			for (int i = 0; i < buffer2.length; i++) {
				int id = order[i];
				int y = 52 + i * 23;
				buffer2[id] = (byte) this.board.addSprite(this.board.slotImage, (byte) 1, y,
						155, 0, (byte) 1);

				// The sprite for slot id k gets state 15+k, so the state identifies the slot
				// wherever the row lands.
				this.board.areaStates[buffer2[id]] = 15 + id;
				this.board.setSlotFrame(buffer2[id], 13);

				if (!flags2[61]) {
					// Overlay ids follow the row (257+i), not the slot id, and start 7 units
					// before the sprite.
					this.board.addAreaLayered(null, 257 + i, 5, y - 7, 74, 20, 84,
							(byte) 1);
				}
			}
			// Confirm box with state -1; its handle is kept in confirmSlot.
			confirmSlot = (byte) this.board.addBox((short) 4056, 52, 157, 23, 86,
					(byte) 0, 4);
			this.board.areaStates[confirmSlot] = -1;

			// -1 means no slot is being dragged when the layout opens.
			dragSlot = -1;
			this.board.addArea(null, 2, 0, 0, 165, 176, 11);

			break;
		}
		case 4: {
			// Every coordinate in this layout is offset by 24. Storing it in cameraMode lets the
			// marker below use the same shift.
			int levelIndex = 24;
			cameraMode = levelIndex;
			// Areas whose action isAllowed rejects get this label and kind 4; allowed ones get no
			// label and kind 5.
			String skipButton = getString(1281);
			switch (speed) {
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
					this.board.addArea(skipButton, 77, 4, 16 + levelIndex,
							43 + levelIndex, 39, 24);
				}
				if (isActionAllowed(78)) {
					this.board.addArea(null, 78, 5, 85 + levelIndex,
							43 + levelIndex, 25, 24);
				} else {
					this.board.addArea(skipButton, 78, 4, 85 + levelIndex,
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
					this.board.addArea(skipButton, 66, 4, 87 + levelIndex,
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
					this.board.addArea(skipButton, 71, 4, 97 + levelIndex, 5
							+ levelIndex, 23, 24);
				}
				if (isActionAllowed(72)) {
					this.board.addArea(null, 72, 5, 97 + levelIndex, 31
							+ levelIndex, 23, 28);
				} else {
					this.board.addArea(skipButton, 72, 4, 97 + levelIndex, 31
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
					this.board.addArea(skipButton, 75, 4, 31 + levelIndex, 91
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
			// The marker is drawn only in the sub-layout whose number equals bombs.
			if (bombs == speed && tileIndex >= 0) {
				// level coordinates are stored on an 88-unit scale; map them to 128
				int x = (levelData[tileIndex * 3 + 1] << 7) / 88;
				// Integer division truncates, so a byte value of 44 gives 5632/88 = 64, then 88
				// after the 24 offset; 45 gives 65. Stored bytes above 127 read as negative
				// values.
				int y = (levelData[tileIndex * 3 + 2] << 7) / 88;
				x = x + cameraMode;
				y = y + cameraMode;
				// Tiles 7 and 59 are the only ones raised by 10 units.
				if (tileIndex == 7 || tileIndex == 59) {
					y -= 10;
				}
				// scaleCoord is applied after the 24 offset. The two-frame list pairs
				// defaultVolume with -1.
				this.board.addAnimation(Actor.scaleCoord(x), Actor.scaleCoord(y), new int[] {
						defaultVolume, -1 }, 4, (byte) 1);
			}
			break;
		}
		case 6: {
			this.board.addCharacter(91, 121, 81, 1, frameCount2, false);
			noSelection = 81;
			// Same counter as in layouts 42, 57 and 60; the third and later character placements
			// skip showScreen.
			if (gold < 2) {
				gold++;
				showScreen(4, 11280);
			}
			break;
		}
		case 8: {
			this.board.addArea(getString(10004), 93, 4, 10, 38, 38, 73);
			// Area 93 gets state 27 once flags2[1] is set, otherwise -1.
			if (flags2[1]) {
				this.board.areaStates[Actor.areaIndex(93)] = 27;
			} else {
				this.board.areaStates[Actor.areaIndex(93)] = -1;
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
				this.board.areaStates[Actor.areaIndex(101)] = 28;
			} else {
				this.board.areaStates[Actor.areaIndex(101)] = -1;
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
			// choice is updated only while flags2[38] is unset; otherwise it keeps its earlier
			// value.
			if (!flags2[38]) {
				this.choice = this.board.addAnimation(126, 120, new int[] { 51 }, 1,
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
			// The animation and item 70 exist only when langIndex is 2.
			if (langIndex == 2) {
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
				this.addDialogs(42);
			}
			if (flags2[26]) {
				this.board.addItemArea(59, getString(2054), 251, 4, 78, 130, (byte) 0);
			}
			if (!flags2[27]) {
				this.board.addCharacter(106, 125, 252, 0, 2, false);
				noSelection = 252;
				if (gold < 2) {
					gold++;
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
			// The two conditions are opposite: dialogs appear unless langIndex is 1 and flags2[47]
			// is unset, in which case the character is placed.
			if (flags2[47] || langIndex != 1) {
				this.addDialogs(57);
			}
			if (langIndex == 1 && !flags2[47]) {
				this.board.addCharacter(87, 89, 319, 3, boardWidth, false);
				noSelection = 319;
				if (gold < 2) {
					gold++;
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
			// The same opposite pair as layout 57, keyed on langIndex 2 and flags2[56].
			if (flags2[56] || langIndex != 2) {
				this.addDialogs(60);
			}
			if (langIndex == 2 && !flags2[56]) {
				this.board.addCharacter(48, 146, 287, 2, 6, false);
				noSelection = 287;
				if (gold < 2) {
					gold++;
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
