/**
 * Interprets a Script's code bytes from pos as nested prefix expressions: each op byte holds the
 * operator in its low six bits and the operand count in its top two, where 3 means the count is in
 * the next byte. executeOp evaluates all operands recursively before applying its operator, and
 * runFrom keeps calling it while state is 1. Operators stop the loop by setting state to 2, 3
 * (return), 4 (end) or 5 (pause), and a run ending in 4 or 5 is stored in the static lastRunner.
 * Operator codes not handled here go to GameState.runOperator.
 */
final class ScriptVm {
	public Script constants;
	public int state;
	public int pos;
	public Sprite owner;

	/**
	 * Cleared by execute, set by runFrom, and read by the start-script operators to decide whether
	 * this VM ends.
	 */
	public static ScriptVm lastRunner;

	ScriptVm(Script constants, int pos, Sprite owner) {
		this.constants = constants;
		this.pos = pos;
		this.owner = owner;
		state = 0;
	}

	/**
	 * pos is kept between calls, so calling again after a pause carries on from where it stopped;
	 * the result is the value of the last top-level op.
	 */
	public final Object runFrom(Object value) {
		state = 1;

		while (state == 1) {
			value = executeOp();
		}

		if (state == 4 || state == 5)
			lastRunner = this;
		return value;
	}

	public final Object execute() {
		lastRunner = null;
		return runFrom(null);
	}

	/**
	 * For one byte signBit is 0x80, so 0xFF gives 255 - 256 = -1. For four bytes signBit + signBit
	 * overflows to 0, leaving the int unchanged, which is already correct.
	 */
	private int readSigned(int byteCount) {
		int value = readBytes(byteCount);
		int signBit = 1 << ((byteCount << 3) - 1);
		if ((value & signBit) != 0) {
			value -= signBit + signBit;
		}
		return value;
	}

	/**
	 * Big-endian: bytes 0x01 0x02 give 258.
	 */
	private int readBytes(int byteCount) {
		int value = 0;
		for (int i = 0; i < byteCount; i++) {
			value = (value << 8) + readByte();
		}
		return value;
	}

	/**
	 * The mask turns Java's signed byte into 0..255.
	 */
	private int readByte() {
		return constants.code[pos++] & 0xff;
	}

	/**
	 * Strings that fail to parse, and any other type, count as 1, so "abc" is true in conditions.
	 */
	public static final int toInt(Object obj) {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}
		if (obj instanceof String) {
			try {
				return Integer.parseInt((String) obj);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	// skips over encoded expressions without running them, stopping once the given operator is read
	final boolean skipTo(int target) {
		// Only the operator bits are compared, so the target is found at any depth and pos is left
		// just after its op byte. Number literals skip 1, 2 or 4 bytes, string references skip one
		// index byte, op 2 has no operands, and every other op is skipped by recursing into its
		// operands.
		int op = readByte();
		int operator = op&63;
		if (operator == target) {
			return true;
		}
		int length = op >> 6;
		if (length == 3) {
			length = readByte();
		}
		boolean result = false;
		if (operator == 5) {
			if (length == 0) {
				readSigned(1);
			} else if (length == 1) {
				readSigned(2);
			} else {
				readSigned(4);
			}
			return false;
		}
		if (operator == 6) {
			readByte();
			return false;
		}
		if (operator == 2) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			result = skipTo(target);
			if (result) {
				return true;
			}
		}

		return result;
	}

	final Object executeOp() {
		Object returnvalue = null;

		// Example: op byte 0x45 is 69, giving operator 69 & 63 = 5 and count 69 >> 6 = 1, a
		// two-byte number.
		int op = readByte();
		int operator = op & 63;

		int length = op >> 6;
		if (length == 3) {
			length = readByte();
		}

		// Count bits 0 and 1 select 1 or 2 bytes; any other count means 4 bytes.
		if (operator == 5) {
			int number;
			if (length == 0)
				number =  readSigned(1);
			else if (length == 1)
				number = readSigned(2);
			else
				number = readSigned(4);
			return new Integer(number);
		}

		if (operator == 6) {
			int stringindex = readByte();
			return this.constants
					.getString(stringindex);
		}

		// Has no operands and stops runFrom with state 2.
		if (operator == 2)
		{
			this.state = 2;
			return null;
		}
		else
		{
			// Operands run left to right before the operator, so their side effects come first and
			// jumps measure from pos after the last operand.
			Object[] values = new Object[length];
			for (int i = 0; i < length; i++) {
				values[i] = executeOp();
			}

			switch (operator) {
				case 48:
					Utils.setFlag(
							length == 1 ?
									Utils.toBoolean(values[0])
									:
									true);
					return null;

				case 7:
					returnvalue = values;
					return returnvalue;
				// Operand 0 names a stored number and the amount defaults to 1. A third operand
				// caps an increment or floors a decrement: 8 plus 5 with cap 10 gives 10.
				case 11:
				case 12:
					int value = Script.loadNumber((String) values[0]);
					int amount = 1;
					if (length >= 2)
						amount = ScriptVm.toInt(values[1]);
					if (operator == 11) {
						value += amount;
						if (length == 3)
							value = Utils.min(value,ScriptVm.toInt(values[2]));
					} else {
						value -= amount;
						if (length == 3)
							value = Utils.max(value,
									ScriptVm.toInt(values[2]));
					}
					Script.storeValue((String) values[0], new Integer(value));
					if (!GameState.silentUpdates)
						Utils.valuesChanged = true;
					return null;
				// A relative jump; a negative offset moves backward.
				case 3:
					this.pos += ScriptVm.toInt(values[0]);
					return null;
				// Jumps by operand 1 only when operand 0 evaluates to 0.
				case 4:
					if (ScriptVm.toInt(values[0]) == 0)
						this.pos += ScriptVm.toInt(values[1]);
					return null;

				case 1:
					this.state = 3;
					return values[0];
				// A missing value yields the string "0", which toInt reads as 0; the break leads
				// to the final return.
				case 9:
					Object deref = Utils.lookup((String)values[0]);
					if(deref != null)
						returnvalue = deref;
					else
						returnvalue = "0";
					break;


				case 18: // cached_name
				{
					return Script.cachedName;
				}

				case 19: // has_item
				{
					int cnt = Script.loadInv((String)values[0]);
					return new Integer(cnt == 0 ? 0 : 1);
				}

				case 20: // hasnt_item
				{
					int cnt = Script.loadInv((String)values[0]);
					return new Integer(cnt == 0 ? 1 : 0);
				}

				case 25: // end script
					Script.context = null;
					this.state = 4;
					return null;

				case 26: // cached_obj
					return Script.cachedObject;

				case 27: // obj_is
					return Script.cachedObject.equals(values[0]) ? new Integer(1) : new Integer(0);

				// Without operands the limit is 2.
				case 28: // rnd
				{
					int rndlimit = 2;
					if(length != 0)
						rndlimit = ScriptVm.toInt(values[0]);
					return new Integer(Utils.random(rndlimit));
				}

				// pauseUntil is now plus the operand in milliseconds; state 5 stops the run and
				// records this VM in lastRunner.
				case 29: //pause
					Utils.paused = true;
					Script.startTime = System.currentTimeMillis();
					Script.pauseUntil = Script.startTime + ScriptVm.toInt(values[0]);
					this.state = 5;
					return null;

				// This VM ends unless, after the start, lastRunner is set and belongs to a
				// different Script.
				case 37: // StartSpec
				case 13: // Start
				{
					String name = (String)values[0];
					String objref = null;
					if(length == 2)
						objref = (String)values[1];
					GameState.startScript(name, objref, false);
					if(lastRunner == null ||  lastRunner.constants == this.constants)
						this.state = 4;
					return null;
				}
				case 38: // reset_game
				{
					if(MenuState.hasMenus())
						MenuState.clearStack();
					Utils.resetRequested = true;
					return null;
				}
				// Without an amount one is removed; a count of zero or less clears the entry, so 3
				// minus 5 clears it.
				case 42: // remove_item
				{
					int cnt = Script.loadInv((String)values[0]);
					if(length > 1)
						cnt -= ScriptVm.toInt(values[1]);
					else
						--cnt; // no amt, so just remove one.

					if(cnt <= 0) {
						Script.clearInv((String)values[0]);
					} else {
						Script.storeInv((String) values[0], cnt);
					}
					return null;
				}
				case 43: // item_amount
					return new Integer(Script.loadInv((String)values[0]));

				case 40: // gt
					return new Integer(ScriptVm.toInt(values[0]) > ScriptVm.toInt(values[1]) ? 1 : 0);

				case 41: // lt
					return new Integer(ScriptVm.toInt(values[0]) < ScriptVm.toInt(values[1]) ? 1 : 0);

				// First operand minus all the rest: 10, 3, 2 gives 5.
				case 44: // sub
				{
					int total = ScriptVm.toInt(values[0]);
					for(int i=1;i<length;++i)
						total -= ScriptVm.toInt(values[i]);
					return new Integer(total);
				}
				case 8: //not
				{
					return new Integer(ScriptVm.toInt(values[0]) == 0 ? 1 : 0);
				}
				case 14: // sum
				{
					int total = 0;
					for(int i=0;i<length;++i)
						total += ScriptVm.toInt(values[i]);
					return new Integer(total);
				}
				// Yields 1 if any operand is non-zero, 0 with no operands.
				case 17: // "|"
				{
					boolean total = false;
					for(int i=0;i<length;++i)
						total  = total || ScriptVm.toInt(values[i]) != 0;
					return new Integer(total ? 1 : 0);
				}
				// Compares the first operand with every other one, matching Integers and Strings
				// by their text form, so "5" and 5 are equal; it stops at the first mismatch.
				case 15: // "eq"
				{
					boolean total = true;
					if((values[0] instanceof String)) {
						for(int i=1;i<length && total;++i) {
							if( (values[i] instanceof Integer) ) {
								if(!values[0].equals(((Integer)values[i]).toString()))
									total = false;
							} else {
								if(!values[0].equals(values[i])) {
									total = false;
								}
							}
						}
					} else {
						for(int i=1;i<length && total;++i) {
							if( (values[i] instanceof Integer) ) {
								if(((Integer)values[0]).intValue() != ((Integer)values[i]).intValue())
									total = false;
							} else {
								if(!((Integer)values[0]).toString().equals(values[i])) {
									total = false;
								}
							}
						}

					}
					return new Integer(total ? 1 : 0);
				}
				// Yields 1 only if every operand is non-zero, which includes having none.
				case 16: // and
				{
					boolean total = true;
					for(int i=0;i<length;++i)
						total  = total && ScriptVm.toInt(values[i]) != 0;
					return new Integer(total ? 1 : 0);
				}


				// Any running vibration is stopped before the new one; the repeat count defaults
				// to 1.
				case 23: // vib
				{
					if(Utils.vibrationEnabled == false)
						return null;
					int itr = 1;
					if(length > 1)
						itr = ScriptVm.toInt(values[1]);
					Vibration.stop();
					Vibration.play((String)values[0], itr);
					return null;
				}
				case 49: // stop vibration
				{
					if(Utils.vibrationEnabled == false)
						return null;
					Vibration.stop();
					return null;
				}
				default:
					return GameState.runOperator(this, operator, values);
			}

		}
		// Reached only through the lookup operator, 9.
		return returnvalue;
	}

}
