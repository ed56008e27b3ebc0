/*
 * Keeps the state of one menu: entry keys and their display texts in two parallel vectors, the
 * selected index with wrap-around movement, position, title, icon and texts, and change and redraw
 * flags. A static stack of menus is shared by all instances. peekMenu returns its top or null,
 * popMenu removes the top, and clearStack starts a new empty stack.
 */
import java.util.Vector;

final class MenuState {
	boolean dirty;
	public int offset;
	int lastVisible;
	String title;
	String[] labels;
	boolean enabled;

	/**
	 * Stays null until set elsewhere.
	 */
	String[][] rows = (String[][]) null;

	boolean changed;
	Vector entries = new Vector();
	Vector values = new Vector();
	int selected;
	int scrollTop;
	int originX;
	int originY;
	int lastSelected;
	boolean wrap;

	/**
	 * The top of the stack is the last element of the vector.
	 */
	public static Vector menuStack = new Vector();
	SpriteFrame icon;

	String primaryText;
	String secondaryText;

	public int focusIndex;
	int pageSize;
	boolean hidden;
	int anchor;
	boolean pressed;
	int minWidth;
	int minHeight;
	int maxWidth;
	int maxHeight;
	int paddingLeft;
	int paddingTop;
	int paddingRight;
	int paddingBottom;
	int spacing;
	int columns;
	int gap;
	Vector listeners;
	Vector history;
	int depth;
	boolean needsRedraw;
	int cursorOffset;
	boolean atEnd;
	int touchX;
	int touchY;
	boolean active;

	/**
	 * Selection starts at 0, while lastSelected, focusIndex and the touch coordinates start at -1,
	 * with the change, dirty and redraw flags all set.
	 */
	MenuState() {
		anchor = 0;
		changed = true;
		dirty = true;
		enabled = true;
		selected = 0;
		scrollTop = 0;
		lastSelected = -1;
		wrap = false;
		primaryText = null;
		secondaryText = null;
		focusIndex = -1;
		needsRedraw = true;
		touchX = -1;
		touchY = -1;
		active = false;
	}

	/**
	 * Key and text go in at the same index of entries and values, which keeps the two vectors
	 * aligned; duplicate keys are accepted.
	 */
	public final void addEntry(Object key, String text) {
		this.entries.addElement(key);
		this.values.addElement(text);
		changed = true;
		needsRedraw = true;
	}

	public final void addIntEntry(int value, String text) {
		addEntry(new Integer(value), text);
	}

	public final int count() {
		return this.entries.size();
	}

	/**
	 * With 3 entries, selected 2 goes to 3 and wraps to 0. On that wrap a negative cursorOffset is
	 * raised to 0.
	 */
	public final void next() {
		this.selected++;
		if (this.selected >= count()) {
			this.selected = 0;
			this.cursorOffset = this.cursorOffset < 0 ? 0
					: this.cursorOffset;
		}
		needsRedraw = true;
	}

	/**
	 * With 3 entries, 0 wraps to 2; with none it ends at -1. A negative cursorOffset moves one
	 * step toward 0 on every call.
	 */
	public final void previous() {
		this.selected--;
		if (this.selected < 0) {
			this.selected = count() - 1;
		}
		this.cursorOffset += this.cursorOffset < 0 ? 1 : 0;
		needsRedraw = true;
	}

	public final void setAtEnd() {
		this.cursorOffset += this.cursorOffset < 0 ? 1 : 0;
		this.atEnd = true;
		needsRedraw = true;
	}

	/**
	 * Subtracts from cursorOffset only while atEnd is set, so a second call in a row changes
	 * nothing.
	 */
	public final void clearAtEnd() {
		this.cursorOffset -= this.atEnd ? 1 : 0;
		this.atEnd = false;
		needsRedraw = true;
	}

	public final void setIcon(SpriteFrame ico) {
		this.icon = ico;
	}

	public final void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final void setTitle(String newTitle) {
		this.title = newTitle;
		this.enabled = true;
		needsRedraw = true;
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Vector.elementAt throws if selected is outside the entries, as on an empty menu.
	 */
	public final Object getSelectedEntry() {
		return entries.elementAt(selected);
	}

	/**
	 * removeElement drops the first equal element, and MenuState keeps Object's identity equals,
	 * so this is the lowest copy of the top instance; an empty stack is left alone.
	 */
	static final void popMenu() {
		if (hasMenus()) {
			menuStack.removeElement(MenuState.peekMenu());
			if (hasMenus()) {
				MenuState lastMenu = MenuState.peekMenu();
			}
		}
	}


	/**
	 * Swaps in a new vector instead of emptying the old one.
	 */
	static final void clearStack() {
		menuStack = new Vector();
	}

	static final MenuState peekMenu() {
		if (menuStack.size() == 0) {
			return null;
		}
		return (MenuState) menuStack.lastElement();
	}

	static final boolean hasMenus() {
		if (menuStack.size() > 0) {
			return true;
		}
		return false;
	}

	public final void setTexts(String primaryText, String secondaryText) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
	}

}
