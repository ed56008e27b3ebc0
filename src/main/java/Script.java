/*
 * Holds one compiled script read from a stream: a shared string table, a byte-code array, a table
 * of entry offsets into that code and a default value. Other code finds scripts by name in the
 * static scripts table and evaluates an entry by number through a fresh ScriptVm, and an entry the
 * script lacks yields the caller's default. Static helpers save tagged values and inventory counts
 * as Utils records and poll a timed pause that resumes the last ScriptVm runner.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

final class Script
{
	/**
	 * String table shared with the loader; ids in the stream are 1-based, so getString(1) returns
	 * strings[0].
	 */
	private String[]			strings;
	public byte					code[];		  // Script
	public int					entryOffsets[];
	private Object				value;
	public static Hashtable		scripts		  = new Hashtable();
	public static long			startTime;
	public static long			pauseUntil;						  // Pause current script until then (ms)
	public static MenuState		context;
	public static Object		cachedObject;
	public static String		cachedName;
	public static final int		INTEGER		  = 2, STRING = 1;

	/**
	 * The stream holds a type tag and value, an entry count, then pairs of an entry number byte
	 * and an offset short, and finally a 16-bit code length and the code. Entry numbers must be
	 * below 57. A read failure is printed, and fields set before it keep their values.
	 */
	Script(DataInputStream is, String[] strings)
	{
		try
		{
			this.strings = strings;
			switch (is.readUnsignedByte())
			{
			case STRING:
				value = getString(is.readUnsignedByte());
				break;
			case INTEGER:
				value = new Integer(is.readUnsignedShort());
				break;
			}
			// Read entry offsets for later
			entryOffsets = new int[57];
			// -1 marks an entry the stream does not list; hasEntry and dispatch test for it.
			for (int i = 0; i < entryOffsets.length; i++)
				entryOffsets[i] = -1; // Not found yet
			int entryCount = is.readUnsignedByte();
			for (int iEntry = 0; iEntry < entryCount; ++iEntry)
			{
				int entryNumber = is.readUnsignedByte();
				int entryOffset = is.readUnsignedShort();
				entryOffsets[entryNumber] = entryOffset;
			}
			// Get script code
			code = new byte[is.readUnsignedShort()];
			is.readFully(code);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final String getString(int id)
	{
		return strings[id - 1];
	}

	// Try each present entry in turn until one handles the given entry
	final boolean dispatch(int entry)
	{
		// Entry 0 is never tried. For each listed entry from 1 to 56, a new ScriptVm starts at its
		// offset and skipTo is asked for the wanted entry; the first true ends the loop.
		boolean handled = false;
		for (int i = 1; !handled && i <= 56; ++i)
		{
			if (entryOffsets[i] == -1)
				continue; // Skip missing entries
			handled = new ScriptVm(this, entryOffsets[i], null)
					.skipTo(entry);
		}
		return handled;
	}

	/**
	 * Tests whether the script has the given entry
	 */
	final boolean hasEntry(int entry)
	{
		if (entryOffsets[entry] != -1)
			return true;
		return false;
	}

	final Object evaluate(int entryID, Object value, Sprite sprite)
	{
		return evaluateEntry(entryID, value, sprite, false);
	}

	final Object evaluateEntry(int entryID, Object value, Sprite sprite, boolean terminate)
	{
		if (!hasEntry(entryID))
		{
			return value; // Return default
		}
		// Create script runner with context
		ScriptVm sr = new ScriptVm(this, entryOffsets[entryID], sprite);
		// Run it with the default value
		Object result = sr.runFrom(value);
		return result;
	}

	static final Object evaluateNamed(String scriptName, int entryID, Object value, Sprite sprite)
	{
		// Find script by name
		Script script = (Script) scripts.get(scriptName);
		if (script == null)
			return null;
		return script.evaluateEntry(entryID, value, sprite, false);
	}

	/**
	 * Strings are written with type 'S' and integers with 'I'. An integer 0 deletes the record,
	 * which loadNumber then reads back as 0 anyway. Null and other types are ignored.
	 */
	static final void storeValue(String name, Object value)
	{
		if (value != null)
		{
			if (value instanceof String)
			{
				Utils.writeRecord(name, (String) value, Utils.encodeType('S'));
			} else if (value instanceof Integer)
			{
				if (((Integer) value).intValue() == 0)
				{ // Zero? Remove value instead
					Utils.remove(name);
				} else
				{
					Utils.writeRecord(name, value.toString(), new String(Utils
							.encodeType('I')));
				}
			}
		}
	}

	static final Object loadValue(String name)
	{
		Object value = null;
		String key = name;
		if ((value = Utils.readValue(name)) == null)
			return null;
		String type = Utils.readType(key);
		// Only 'S' and 'I' are decoded: a stored Integer 5 is written as "5" under 'I' and comes
		// back as Integer 5, while any other type gives null.
		if (type.charAt(0) == 'S')
			return value;
		else if (type.charAt(0) == 'I')
			return new Integer(Integer.parseInt((String) value));
		else
			return null;
	}

	/**
	 * An absent value reads as 0; a string that does not parse, such as "abc", or a value of any
	 * other type counts as 1.
	 */
	static final int loadNumber(String name)
	{
		int value = 0;
		Object valueObj = loadValue(name);
		if (valueObj == null)
			return value;
		if (valueObj instanceof Integer)
		{
			value = ((Integer) valueObj).intValue();
		} else if (valueObj instanceof String)
		{
			try
			{
				value = Integer.parseInt(((String) valueObj));
			} catch (Exception e)
			{
				value = 1;
			}
		} else
		{
			value = 1;
		}
		return value;
	}

	/**
	 * Inventory counts live under "inv-" plus the name with type 'V'; loadInv returns 0 when the
	 * record is absent.
	 */
	static final void storeInv(String inv, int value)
	{
		Utils.writeRecord(new String("inv-" + inv), Integer.toString(value), Utils
				.encodeType('V'));
	}

	static final void clearInv(String inv)
	{
		Utils.remove(new String("inv-" + inv));
	}

	static final int loadInv(String inv)
	{
		String valueStr;
		if ((valueStr = (String) Utils.readValue(new String("inv-" + inv))) != null)
			return Utils.toInt(valueStr);
		else
			return 0;
	}

	static final SpriteFrame loadImage(String scriptName)
	{
		Object value = null;
		// Entry 4 is evaluated with no sprite; if it yields null, the value read from the stream
		// is used. The acquired frame is added to SpriteFrame.spare only once.
		Script script = (Script) scripts.get(scriptName);
		value = script.evaluate(4, null, null);
		if (value == null)
			value = script.value;
		SpriteFrame image = SpriteFrame.acquire(value, 0);
		if (image != null && !SpriteFrame.spare.contains(image))
			SpriteFrame.spare.addElement(image);
		return image;
	}

	static final String loadText(String tag)
	{
		return (String) evaluateNamed(tag, 1, "?", null);
	}

	static final boolean isPaused()
	{
		// The first call after the deadline resets pauseUntil to 0 and resumes the last runner, so
		// a paused script resumes only when something calls isPaused.
		if (pauseUntil > 0 && System.currentTimeMillis() < pauseUntil)
			return true;
		if (pauseUntil > 0)
		{ // Resume paused process
			pauseUntil = 0;
			resumePaused();
		}
		return false;
	}

	static final void resumePaused()
	{
		if (ScriptVm.lastRunner != null)
			ScriptVm.lastRunner.execute();
	}

	static final void stopScripts()
	{ // No paused process
		// With the runner cleared, a pause that expires later resumes nothing.
		if (ScriptVm.lastRunner != null)
			ScriptVm.lastRunner = null;
	}
}
