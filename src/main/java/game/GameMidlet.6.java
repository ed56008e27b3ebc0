/*
 * Dispatches game actions: onKeyEvent takes an action type, a state or object id and an extra
 * argument, and turns them into state changes through setState, message screens through
 * showScreen(screen, id), sequences through startSequence, and edits to the board Actor. Progress
 * is shared through the static flags2 array and the counters array, which many cases both read and
 * write, so one case often unlocks another. Targets stored in outdoorState or indoorState are
 * resolved after the switch against flags2[63]. Any action left unhandled ends in navigate(1).
 */
package game;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.MenuCanvas;

public class GameMidlet extends MIDlet implements Runnable {

	/*
	 * [Class] fields
	 */
	public MenuCanvas canvas = new MenuCanvas(this);

	public boolean isLoading = false;

	public boolean dirty = false;

	public static int charHeight;

	public static String language = "en";

	public static int glyphWidth = 5;

	public String appName;

	public static long lastFrameTime = 0L;

	public static String title;

	public static int frameCount2 = 6;

	public static int lineGap = 2;

	public static int boardHeight = 6;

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

	public static boolean hasSubMenu;

	public long elapsedTime = 0L;

	public static int colorMask = -1;

	/**
	 * Item id checked by hasItem and canUseItem; it starts at -1, and state 25 with type 5 sets it
	 * to 35.
	 */
	public int selectedItem = -1;

	/**
	 * Board edited directly by the handlers through values, drawCodes, setCell, markKnown and the
	 * add methods; cells are found with Actor.indexFor(id) or with stored indices such as
	 * selectionCell, colorCellA and pendingTimers.
	 */
	public Actor board;

	/**
	 * Image that the code entry in states 167 to 178 paints each entered digit onto, starting at
	 * drawX plus drawOffset and drawY.
	 */
	public Image backgroundImage;

	public Image[] tiles;

	public static boolean[] flags;

	public Vector actionStack = new Vector();

	/**
	 * Set to 1 or 10 immediately before showScreen(11, ...) in states 186 and 226.
	 */
	public static int cutsceneIndex;

	public static final short[] bitMasks;

	/**
	 * Holds state ids rather than digits: each entry is compared with the raw state (167 to 178)
	 * of the matching code entry.
	 */
	public static int[] expectedKeys;

	/**
	 * Filled by states 215 and 235: slot 0 receives the number of items granted, and the following
	 * slots receive their ids.
	 */
	public static int[] jumpTable;

	/**
	 * Rows of item ids: state 215 scans row 0 and state 235 scans row 1 when granting items.
	 */
	public static int[][] MATRIX;

	public int cursor;

	/**
	 * Copied from cursor just before states 215 and 235 grant items.
	 */
	public int bonus;

	/**
	 * Per-item amounts indexed by item id; pickups set a single entry to 1, and grants add the
	 * matching counts entry.
	 */
	public byte[] counters = new byte[itemTypeCount];

	/**
	 * Amount of each item that states 215 and 235 add to counters; an entry of zero means that
	 * item is skipped.
	 */
	public byte[] counts = new byte[itemTypeCount];

	/**
	 * Maps each of the four slot positions to the piece currently in it; states 257 to 260 swap
	 * pairs of entries.
	 */
	public byte[] slotOrder;

	/**
	 * Index into bitMasks for the cell colorCellA; state 262 advances it and wraps it back to
	 * zero.
	 */
	public byte colorIndexA;

	/**
	 * Index into bitMasks for the cell colorCellB; state 261 advances it and wraps it back to
	 * zero.
	 */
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

	/**
	 * Target of state 63.
	 */
	public int returnState;

	/**
	 * Next button id expected in the 288 to 293 sequence; after a failed round it is reset to 288.
	 */
	public int depth;

	/**
	 * Value returned by board.addAnimation when state 141 or 142 opens; it is handed back to
	 * board.markKnown when the same state closes.
	 */
	public int animationHandle;

	/**
	 * Board cell of each of the six buttons 288 to 293, indexed by state minus 288.
	 */
	public int[] pendingTimers = new int[6];

	/**
	 * Passed to board.markKnown the first time state 201 is examined in chapter 1.
	 */
	public int buttonIndex;

	/**
	 * Progress flags indexed by number. flags2[63] chooses between outdoorState and indoorState;
	 * state 186 sets it and state 228 clears it.
	 */
	public static boolean[] flags2;

	/**
	 * Compared with 0, 1 and 2 below; several states branch on it.
	 */
	public static int chapter;

	/**
	 * Set to 2, 0 or 1 by states 68, 69, and 70 or 76.
	 */
	public int speed = 1;

	public static int drawX;

	public static int drawY;

	/**
	 * Entry counter shared by the code entry in states 167 to 178 and the button sequence in
	 * states 288 to 293.
	 */
	public int cursor2 = 0;

	/**
	 * x offset of the next digit drawn by the code entry; it grows by 8 per digit.
	 */
	public int drawOffset = 0;

	public boolean hasError; // Set when an entered code digit does not match expectedKeys

	/**
	 * Object id stored by states 66, 67, 71, 72, 75, 77, 78 and 79, so that state 80 can repeat
	 * the same action on it.
	 */
	public static int pendingObject;

	/**
	 * Set to 3 for type 6 and to 2 for type 9 in states 81, 252, 287 and 319.
	 */
	public static int pauseFrames;

	/**
	 * Handles an action of the given type on the given object or state id.
	 */
	public final void onKeyEvent(int type, int state, int p3)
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
				// Only type 5 is accepted here; selectedItem must be set before setState so the
				// new state sees item 35.
				if (type == 5)
				{
					selectedItem = 35;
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
				// Moves on only when hasItem accepts the current selectedItem; otherwise a message
				// is shown and the state is kept.
				if (hasItem(selectedItem))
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
				if (hasItem(selectedItem))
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
				setState(returnState, (byte) 3);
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
					if (chapter != 0 && chapter != 2)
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
				speed = 2;
				setState(4, (byte) 3);
				break;
			case 69:
				speed = 0;
				setState(4, (byte) 3);
				break;
			case 70:
			case 76:
				speed = 1;
				setState(4, (byte) 3);
				break;
			case 71:
				if (flags2[63])
				{
					// Only chapter 1 with flags2[44] intercepts the indoor move to 36; type 1 then
					// starts sequence 8 instead.
					if (chapter == 1 && flags2[44])
					{
						pendingObject = 36;
						if (type == 3)
							showScreen(4, 2560);
						else if (type == 1)
							startSequence(8);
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
					if (chapter == 0)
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
				if (chapter == 0)
				{
					pendingObject = 34;
					if (type == 3)
						showScreen(4, 7684);
					else if (type == 1)
					{
						if (flags2[24])
						{
							// colorMask is set first. The preload runs between setPaused(true) and
							// setPaused(false), and sequence 3 starts only after resuming.
							setPaused(true);
							colorMask = 16777215;
							preload(new int[] { 4, 33, 35, 34, 22, 1, 44, 20 });
							setPaused(false);
							startSequence(3);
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
				if (chapter == 2)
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
						startSequence(8);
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
							preload(new int[] { 4, 33, 35, 34, 22, 1, 44, 20 });
							setPaused(false);
							startSequence(3);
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
					// Only type 3 with Actor.flagCount above 0 shows a message. The other listed
					// types each have their own action, and unlisted types still count as handled.
					if (Actor.flagCount > 0)
						showScreen(4, 2052);
				}
				else if (type == 1)
				{
					// Writes 6 into the board cell at board.cursorIndex and clears board.pending,
					// so another use needs pending to be set again.
					if (canUseItem(selectedItem) && board.pending)
					{
						board.values[board.cursorIndex] = 6;
						Actor.flagged = true;
						board.pending = false;
					}
				}
				else if (type == 4)
					Actor.flagged = true;
				else if (type == 8)
					startSequence(12);
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
					pauseFrames = 3;
				else if (type == 9)
					pauseFrames = 2;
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
					board.markKnown(Actor.indexFor(99));
					// Adds button 30, which leads to state 100, and, while flags2[30] is clear,
					// button 31, which leads to state 102.
					board.addButton(30, getString(10001), 100, 4, 124, 79, (byte) 0);
					flags2[2] = true;
					if (!flags2[30])
					{
						board.addButton(31, getString(10002), 102, 4, 98, 44, (byte) 0);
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
					board.markKnown(Actor.indexFor(115));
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
					// flags2[10], an animation whose handle closing later passes to markKnown.
					if (flags2[9])
					{
						flags2[9] = false;
						showScreen(4, 10752);
						board.values[Actor.indexFor(141)] = 41;
						board.markKnown(Actor.indexFor(142));
						if (flags2[10])
							board.markKnown(animationHandle);
						if (flags2[10] && flags2[11])
							flags2[12] = true;
					}
					else
					{
						flags2[9] = true;
						showScreen(4, 10770);
						board.values[Actor.indexFor(141)] = -1;
						board.addButton(42, getString(10768), 142, 4, 55, 130, (byte) 2);
						if (flags2[10])
							animationHandle = board.addAnimation(53, 115, Actor.defaultFrames, 2L, (byte) 1);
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
					board.markKnown(Actor.indexFor(160));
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
					board.markKnown(Actor.indexFor(179));
					board.addHotspot(getString(11046), 182, 4, 27, 91, 19, 33);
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
					board.markKnown(Actor.indexFor(180));
					board.addHotspot(getString(11048), 183, 4, 95, 89, 14, 27);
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
						board.markKnown(Actor.indexFor(181));
						board.markKnown(Actor.indexFor(187));
						board.addHotspot(getString(11047), 184, 4, 62, 92, 16, 25);
						board.addHotspot(getString(11038), 188, 4, 65, 80, 5, 9);
						board.addHotspot(getString(11045), 186, 4, 62, 59, 17, 17);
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
					if (chapter == 0)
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
					else if (chapter == 1)
					{
						if (!flags2[36])
						{
							saveGame(true, false);
							transitionPending = true;
							startSequence(5);
							flags2[36] = true;
						}
						else if (flags2[40])
							startSequence(7);
						else
							setState(36, (byte) 3);
					}
					else if (!flags2[52])
					{
						saveGame(true, false);
						transitionPending = true;
						startSequence(11);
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
				else if (type == 4 && chapter == 0)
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
				if (chapter == 1)
				{
					if (type == 3)
					{
						if (flags2[38])
							showScreen(4, 6658);
						else
						{
							showScreen(9, 2);
							flags2[38] = true;
							board.markKnown(buttonIndex);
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
				if (chapter == 2 && type == 3)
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
				else if (type == 4 && chapter == 1)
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
						// found starts at 1 so it doubles as the next free jumpTable slot. With
						// matching items a and b it goes 1, 2, 3, and --found stores 2, giving
						// jumpTable [2, a, b].
						int found = 1;
						this.bonus = cursor;
						for (int index = 0; index < MATRIX[0].length; index++)
						{
							int item = MATRIX[0][index];
							// Items with a zero count are skipped and get no jumpTable slot.
							if (counts[item] > 0)
							{
								counters[item] += counts[item];
								jumpTable[found] = item;
								found++;
							}
						}
						jumpTable[0] = --found;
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
					if (chapter == 0)
					{
						setState(24, (byte) 3);
					}
					else if (chapter == 1)
					{
						// Sequence 6 plays once, only after flags2[46] has been set by state 313.
						if (!flags2[45] && flags2[46])
						{
							startSequence(6);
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
				if (chapter == 2)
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
						// Same grant as state 215, but over MATRIX[1] and guarded by flags2[53].
						int found = 1;
						this.bonus = cursor;
						for (int index = 0; index < MATRIX[1].length; index++)
						{
							int item = MATRIX[1][index];
							if (counts[item] > 0)
							{
								counters[item] += counts[item];
								jumpTable[found] = item;
								found++;
							}
						}
						jumpTable[0] = --found;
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
					board.markKnown(Actor.indexFor(243));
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
					board.markKnown(Actor.indexFor(251));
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
					if (canUseItem(selectedItem) && board.pending)
					{
						board.values[board.cursorIndex] = 6;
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
					board.addButton(59, getString(2054), 251, 4, 78, 130, (byte) 0);
					flags2[27] = true;
					flags2[26] = true;
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pauseFrames = 3;
				}
				else if (type == 9)
					pauseFrames = 2;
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
						board.drawCodes[selectionCell] = 52 + 23 * selectedSlot;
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
							board.drawCodes[slotCells[first]] = 52 + 23 * slot;
							board.drawCodes[slotCells[second]] = 52 + 23 * selectedSlot;
						}
						board.values[selectionCell] = -1;
						selectedSlot = -1;
						// checkIntegrity runs after every swap or deselect, as it does after each
						// colour change.
						checkIntegrity();
					}
				}
				else
					showScreen(4, 5377);
				break;
			case 261:
				if (flags2[62])
				{
					// Wraps around: with four masks, index 3 goes back to 0. The cell stores
					// 0x20000 ORed with the mask.
					colorIndexB = (byte) ((colorIndexB + 1) % bitMasks.length);
					board.values[colorCellB] = 0x20000 | bitMasks[colorIndexB];
					checkIntegrity();
				}
				else
					showScreen(4, 5377);
				break;
			case 262:
				if (flags2[62])
				{
					colorIndexA = (byte) ((colorIndexA + 1) % bitMasks.length);
					board.values[colorCellA] = 0x20000 | bitMasks[colorIndexA];
					checkIntegrity();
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
					board.markKnown(Actor.indexFor(267));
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
						board.markKnown(Actor.indexFor(275));
						// Adds a button with null text leading to state 277, once, guarded by
						// flags2[29]; the message is shown every time.
						board.addButton(57, null, 277, 3, 63, 67, (byte) 0);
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
					if (chapter == 0 && counters[12] == 0)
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
					if (canUseItem(selectedItem) && board.pending)
					{
						board.values[board.cursorIndex] = 6;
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
					board.addHotspot(getString(4361), 286, 4, 124, 67, 12, 12);
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pauseFrames = 3;
				}
				else if (type == 9)
					pauseFrames = 2;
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
					// depth is the next id expected. A correct press advances it, except at 291
					// with no earlier mistake, which completes the puzzle: 288, 289, 290, 291 in
					// order grants item 13. A wrong press sets flags2[32].
					if (state == depth)
					{
						if ((depth == 291) && (!flags2[32]))
						{
							flags2[30] = true;
							counters[13] = 1;
							flags2[4] = true;
							showScreen(5, 13);
						}
						else
							depth++;
					}
					else
						flags2[32] = true;
					// Colours the pressed button's cell with the low 16 bits of getColor, tagged
					// with 0x20000.
					board.values[pendingTimers[state - 288]] = 0x20000 | (0xFFFF & getColor(4735545));
					cursor2++;
					// After four presses with a mistake the round resets: the flag, cursor2 and
					// depth return to their starting values, and all six buttons take the second
					// colour.
					if ((cursor2 == 4) && (flags2[32]))
					{
						flags2[32] = false;
						cursor2 = 0;
						depth = 288;
						for (int button = 0; button < 6; button++)
						{
							board.values[pendingTimers[button]] = 0x20000 | (0xFFFF & getColor(11117720));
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
					board.markKnown(Actor.indexFor(304));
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
					// Here board.pending is tested before canUseItem, so canUseItem is not called
					// while nothing is pending.
					if (canUseItem(selectedItem))
					{
						board.values[board.cursorIndex] = 6;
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
					board.addHotspot(getString(3850), 313, 4, 15, 54, 12, 11);
				}
				else if (type == 7)
					showScreen(8, 11275);
				else if (type == 6)
				{
					pauseFrames = 3;
				}
				else if (type == 9)
					pauseFrames = 2;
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

}
