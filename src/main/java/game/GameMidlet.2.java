/*
 * Runs a timed mode machine, loads scenes, backgrounds, image packs and localized strings from
 * bundled binary resources, and drives a scrolling dialog of text lines and images. update
 * advances the timed modes and calls setState, which in mode 2 loads the scene and forces repaints
 * between the steps. Background and image files share one layout: an unsigned short count, then
 * for each item an unsigned short length and that many bytes, so unwanted items are skipped by
 * length rather than decoded. Dialog text flows from getString through wrapText into entries via
 * addEntry. handleInput moves the selection, consumes commandQueue heads, runs onCommand, and
 * restores a parked queue from st once actionStack is empty.
 */
package game;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuCanvas;

public class GameMidlet extends MIDlet implements Runnable {
	public static GameMidlet instance;
	public MenuCanvas canvas = new MenuCanvas(this);
	public boolean isLoading = false;
	public boolean actionLatched = false;
	public boolean dirty = false;
	public static Font font = null;
	public static int charHeight;
	public static boolean debugMode = false;
	public static String language = "en";
	public static int cursorBlinkRate = 5;
	public static int demoMode;
	public static String title; // game title
	public static byte fadeMode = 0;
	public static int frameCount = 6;
	public static int lineGap = 2;
	public static int boardHeight = 6;
	public static boolean gameOver = false;
	public static boolean hasSubMenu;
	public static boolean startup = false;
	public static int keyPressed = -1;
	public int mode2 = 0;
	public byte mode = 0;
	/**
	 * Advances by 10 on each update in modes 1 and 2 and is compared against duration, or against
	 * screenHeight + 20 after a defeat.
	 */
	public short timer = 0;
	/**
	 * Also serves as the mode 5 countdown in update, which restores it to 10 after the countdown
	 * fires.
	 */
	public int lineSpacing = 10;
	// backgrounds that are stored as a left half and drawn mirrored to full width
	public static int[] bitMask;
	public Image backgroundImage;
	public int duration;
	/**
	 * Paired with cellData by index: entry k names an image that loadImages builds as the
	 * horizontal mirror of image cellData[k].
	 */
	public static int[] firstTable;
	public static int[] cellData;
	public static String[] characterNames;
	public short[][] layouts;
	public String[] itemNames;
	/**
	 * Each element is an Object[] holding a metadata int[] (type, id, row height, plus width for
	 * images) and the String line or Image it describes.
	 */
	private Vector entries;
	public int cursorY;
	public int cursorX;
	/**
	 * Row index of the current selection in entries, moved by the up and down keys in handleInput.
	 */
	private int end;
	public int minHeight;
	public int cursor;
	public byte count2;
	public boolean flash;
	public boolean dialogActive = false;
	/**
	 * Becomes true once any entry with an id other than -1 is added; after that, confirm requires
	 * the selection to carry an id.
	 */
	private boolean mpqState;
	public String[] labels;
	public int contentHeight;
	private int offset;
	public int viewHeight;
	public boolean animateCursor = false;
	/**
	 * Queue of int[] messages: element 0 is a heading text id or -1, and the rest are text ids for
	 * entries. The head is the message on screen.
	 */
	public Vector commandQueue;
	/**
	 * Queue parked while a sub-menu runs; handleInput moves it back into commandQueue when
	 * actionStack empties and hasSubMenu is set.
	 */
	public static Vector st;
	public int currentScreen;
	public int cursorY2;
	public int currentScreen2;
	public int savedCursorY2;
	public Vector actionStack = new Vector();
	private int extData;
	public static boolean[] flags2;
	public static int langIndex;
	public static boolean defeat;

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
		mode2 = id;
		mode = newMode;

		switch(mode)
		{
			case 2:
				// load the scene, repainting the screen between the steps
				canvas.repaint();
				canvas.serviceRepaints();
				loadScene(mode2);
				canvas.repaint();
				canvas.serviceRepaints();
				drawScreen();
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
				setState(mode2, (byte)2);
			}
			// falls through
		case 1:
		case 2:
		{
			// Example: with duration 50 the timer reads 10, 20 and so on, and passes the limit on
			// the sixth call, at 60.
			timer += 10;
			int limit;
			if (defeat) {
				limit = MenuCanvas.screenHeight + 20;
			}
			else {
				limit = duration;
			}
			if (timer > limit) {
				// When mode 1 expires, setState loads the scene and leaves mode at 2, so timing
				// starts again. When mode 2 expires, updateState runs and the machine goes idle.
				if (mode == 1) {
					reset();
					setState(mode2, (byte)2);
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
			loadScene(mode2);
			drawScreen();
			updateState();
			mode = 0;
			timer = 0;
			break;

		// Starting from 10, ten calls count down and the eleventh loads the scene, forces idle
		// mode and restores the counter.
		case 5:
			if (lineSpacing == 0) {
				reset();
				setState(mode2, (byte)2);
				mode = 0;
				updateState();
				lineSpacing = 10;
				break;
			}
			lineSpacing--;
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
				in.read(col);
				backgroundImage = Image.createImage(col, 0, length);
				// bitMask must be set before this runs. A listed background is doubled to full
				// width by mirroring.
				if (indexOf2(bitMask, 0, bitMask.length, bgType) >= 0) {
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
		int originalWidth = width;
		int height = in.getHeight();
		// original on the left, mirrored copy on the right
		Image out = Image.createImage(width * 2, height);
		Graphics g = out.getGraphics();
		g.drawImage(in, 0, 0, 0);
		for (int i = 0; i < originalWidth; i++) {
			g.setClip(originalWidth+i, 0, 1, height);
			g.drawImage(in, (originalWidth-((width - 2 * (i+1)))) - 1, 0, 0);
		}
		return out;
	}
	
	// searches backwards, returns -1 when not found
	public static int indexOf2(int[] array, int off, int len, int v) {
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
	 * prevImages entry is reused, and images listed in firstTable are mirrored from their cellData
	 * source instead of being decoded. When given, unique is widened with the source of every
	 * listed reflection.
	 */
	public final Image[] loadImages(Image[] prevImages, int[] unique, String name) throws IOException {
		int[] diffNew = null;
		int[] diffOld = null;
		int count = 0;
		if (unique != null) {
			diffNew = new int[firstTable.length];
			diffOld = new int[firstTable.length];
			int[] rogueImages = new int[cellData.length];
			int rogueLength = 0;
			for (int i = 0; i < unique.length; i++) {
				int idx;
				if ((idx = indexOf2(firstTable, 0, firstTable.length, unique[i])) >= 0) {
					// remember reflections whose source comes later in the file
					if (cellData[idx] > firstTable[idx]) {
						// At the same position, diffNew holds a later source and diffOld its
						// reflection, so the reflection can be filled in once the source is
						// decoded.
						diffNew[count] = cellData[idx];
						diffOld[count] = firstTable[idx];
						count++;
					}
					rogueImages[rogueLength++] = cellData[idx];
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
					if ((idx = indexOf2(firstTable, 0, firstTable.length, i)) >= 0 && images[cellData[idx]] != null) {
						// reflection
						image = mirrorImage(images[cellData[idx]]);
						in.skip(length);
					}
					else {
						// A reflection whose source comes later is not decoded. images[i] stays
						// null until the source arrives and fills the slot.
						if (indexOf2(diffOld, 0, count, i) < 0) {
							byte[] col = new byte[length];
							in.read(col);
							image = Image.createImage(col, 0, length);
						}
						else {
							in.skip(length);
						}
						if ((idx = indexOf2(diffNew, 0, count, i)) >= 0) {
							// Writes the mirror into the earlier reflection slot, which the loop
							// has already passed, so it is not overwritten.
							images[diffOld[idx]] = mirrorImage(image);
						}
					}
				}
				else if (length != 0) {
					byte[] col = new byte[length];
					in.read(col);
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
		itemNames = null;
		System.gc();
		// The layout file holds a byte count, then for each layout a byte length and that many
		// shorts, each an index into the string table. Only layouts listed in unique, or all of
		// them when unique is null, are kept.
		sortAscending(unique);
		try {
			DataInputStream in;

			Vector vector = new Vector();
			// levels
			in = new DataInputStream(getClass().getResourceAsStream("/l_" + language + "_" + characterNames[langIndex] + ".bin"));

			int items = in.readUnsignedByte();
			layouts = new short[items][];
			int count = items / 5;
			for (int j = 0; j < items; j++) {
				int len = in.readUnsignedByte();
				// Skipped layouts are still walked: len shorts take 2 * len bytes.
				if (unique != null && indexOf2(unique, 0, unique.length, j) == -1) {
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
				if (startup && count > 0 && (j % count) == 0) {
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
			itemNames = new String[total];
			int stringGroups = total / 15;
			// Stops once every queued index has been removed. removeElement takes out one
			// occurrence only, so an index queued twice keeps the vector non-empty and the loop
			// runs on to total.
			for (int j = 0; j < total && vector.size() != 0; j++) {
				if (vector.removeElement(new Short((short)j))) {
					itemNames[j] = in.readUTF();
				}
				else {
					in.skip(in.readUnsignedShort());
				}
				if (startup && stringGroups > 0 && (j % stringGroups) == 0) {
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
	 * itemNames index. Example: 0x0203 reads layouts[2][3]. Returns "-" before any strings are
	 * loaded and "---" for a string that was not kept.
	 */
	public final String getString(int id) {
		int ref = (id >> 8) & 0xFF;
		int num = id & 0xFF;
		
		return itemNames == null ? "-" : ((itemNames[layouts[ref][num]]) == null ? "---" : itemNames[layouts[ref][num]]);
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
		int ptr; // list to traverse for next element
		for (int i = 0; i < length; i++) {
			valid = false;
			min = 0;
			ptr = 0;
			for (int j = 0; j < lists.length; j++) {
				if (idx[j] < lists[j].length) {
					int v = lists[j][idx[j]];
					if (v < min || !valid) {
						min = v;
						ptr = j;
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
			// remove duplicates
			while (idx[ptr] < lists[ptr].length && lists[ptr][idx[ptr]] == min) {
				idx[ptr]++;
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
		byte breakPoint = 0;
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
								breakPoint = 0;
							}
							char ch = sb.charAt(offset);
							if (cutLine) {
								if (breakPoint > 2) {
									cutLine = false;
									if (ch != '-') {
										sb.append('-');
									}
									continue;
								}
								sb.setLength(offset);
								text.insert(0, ch);
								if (!(ch == ' ' || ch == '.' || ch == ',' || ch == ':' || ch == '!' || ch == '?')) {
									breakPoint++;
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
		minHeight = 0;
		cursorX = 0;
		cursorY = 0;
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
	 * The queue is created lazily, so a null commandQueue means no message is pending.
	 */
	public final void enqueue(int[] message) {
		if (commandQueue == null) {
			commandQueue = new Vector();
		}
		commandQueue.addElement(message);
	}

	public final void addItem(int msg, int msg2) {
		enqueue(new int[] { msg, msg2 });
	}

	public final void showNext() {
		// Shows the head without removing it; handleInput removes it when the player moves on. The
		// queue must not be empty.
		int[] vec = (int[])commandQueue.firstElement();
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
	 * initial cursor. minHeight keeps the full height, while contentHeight is capped at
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
			minHeight += entry[2] * lines;
			contentHeight += entry[2] * lines;
			contentHeight = Math.min(contentHeight, viewHeight);
		}
	}

	/**
	 * With eventLoop false the key is interpreted first. Codes 56 and 50 are the characters '8'
	 * and '2' and move the selection down and up; -5, -1 and 53 confirm; -2 closes. With eventLoop
	 * true only the position and blink are refreshed.
	 */
	public final void handleInput(boolean eventLoop) {
		int code = canvas.pollKey();

		if (!eventLoop) {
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
					// Stepping to the next queued message breaks out with eventLoop true, so the
					// repositioning below runs for the new entries and onCommand is skipped.
					if (commandQueue != null && ((actionStack.isEmpty()) || (currentScreen == 13))) {
						commandQueue.removeElementAt(0);
						if (!commandQueue.isEmpty())
						{
							// going to next item
							showNext();
							afterAction(currentScreen);
							eventLoop = true;
							break;
						}
						// no more elements in queue
						commandQueue = null;
					}
					canvas.keyConsumed = true;
					
					int msgId = cursor;
					onCommand(msgId);

					// These ids also run command 4, and when no actions remain stacked they close
					// the dialog and latch the action.
					if (msgId == 11 || msgId == 14 || msgId == 15 || msgId == 17 || msgId == 18) {
						onCommand(4);
						if (actionStack.size() == 0) {
							dialogActive = false;
							currentScreen = -1;
							actionLatched = true;
							commandQueue = null;
						}
					}
					if (msgId == -1) {
						actionStack.removeAllElements();
					}
					// restore the saved queue
					if (actionStack.isEmpty() && hasSubMenu && st != null) {
						commandQueue = new Vector();
						for (int i = 0; i < st.size(); i++) {
							commandQueue.addElement(st.elementAt(i));
						}
						st.removeAllElements();
						st = null;
						cursorY2 = savedCursorY2;
						currentScreen = currentScreen2;
						showNext();
						afterAction(currentScreen);
						hasSubMenu = false;
					}
					
					if ((demoMode == 1 || demoMode == 2) && flags2[25]) {
						fadeMode = 1;
						MenuCanvas.pageLines = wrapText(instance.getString(8452), MenuCanvas.screenWidth - 10);
						MenuCanvas.returnState = 7;
						actionStack.removeAllElements();
						MenuCanvas.setState(7);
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
					if (commandQueue != null && ((actionStack.isEmpty()) || (currentScreen == 21))) {
						commandQueue.removeElementAt(0);
						if (!commandQueue.isEmpty())
						{
							showNext();
							afterAction(currentScreen);
							eventLoop = true;
							break;
						}
						commandQueue = null;
					}
					if (currentScreen != 2) {
						onCommand(4);
					}

					if (actionStack.size() == 0) {
						dialogActive = false;
						currentScreen = -1;
						actionLatched = true;
						commandQueue = null;
					}

					// restore the saved queue
					if (actionStack.isEmpty() && hasSubMenu && st != null) {
						commandQueue = new Vector();
						for (int i = 0; i < st.size(); i++) {
							commandQueue.addElement(st.elementAt(i));
						}
						st.removeAllElements();
						st = null;
						cursorY2 = savedCursorY2;
						currentScreen = currentScreen2;
						showNext();
						afterAction(currentScreen);
						hasSubMenu = false;
					}
				}
				canvas.keyConsumed = true;
				return;

			default: break;
			}
		}
		if (code != Integer.MIN_VALUE || eventLoop) {
			canvas.keyConsumed = true;
			// Every row is stepped by the first entry's height, so entries must not be empty here.
			// limit is the number of rows that fit.
			int height = ((int[])((Object[])entries.elementAt(0))[0])[2]; // height of first element
			int limit = (contentHeight - offset) / height;

			cursorX = -height;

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
				cursorX += height;
			}
			if (cursor != -1 && end > 0) {
				cursorX -= height;
				if (end >= entries.size() - 1) {
					cursorX -= height;
				}
			}
		}
		if (animateCursor) {
			cursorY = cursorX;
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
}
