/*
 * Represents one screen element read from a stream: an image, a hit-only rectangle, a pointer, a
 * filled rectangle, text or a thumbnail group, optionally tied to a named Script whose numbered
 * entries supply its state. refresh pulls activity, visibility, image, color, text, alignment and
 * seven frame-animation tables from that script and reports whether the element needs redrawing.
 * computeBounds caches the hit box, treating maxX > 0 as already computed. paint draws the static
 * look, while paintIdle, paintAnimation and paintOverlay time one animation slot and pass the
 * elapsed milliseconds to paintFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class Sprite
{
	final static int IMAGE = 1, RECT = 2;

	final static int TEXT = 5;

	final static int POINTER = 3, FILL_RECT = 4, THUMBS = 6;
	public int		type, x, y, width, height;
	/**
	 * Hit and culling box in world coordinates, filled by computeBounds; setting maxX to 0 makes
	 * the next computeBounds recalculate it.
	 */
	public int		offsetX/* Of image */, offsetY, minX, maxX, minY, maxY;
	private int			anchor;
	/** Image reference: a String name or an Integer id */
	private Object		value;
	private String		scriptName;
	public Script		script;
	public boolean		visible, active;

	// For FILL_RECT and TEXT:
	private int			color = 0x00FFFFFF;

	// For TEXT:
	private String		text = null;
	private int			textAlign;
	/**
	 * Seven animation slots filled by refresh. Each array holds four items per frame: image
	 * reference, duration in ms (a negative value also cues a vibration), x offset and y offset.
	 */
	private Object[][]	frames;
	/**
	 * Per slot: the number of frames (array length / 4) and the total duration, which is the sum
	 * of the absolute frame durations.
	 */
	private int[]		frameCounts, frameDurations;
	/**
	 * Two ints per frame, the draw position used when a frame's image differs from value; null
	 * when EventRouter.useFrameCoords is off.
	 */
	private int[][]		frameCoords;
	/**
	 * Start time of the running one-shot or overlay animation, shared by paintAnimation and
	 * paintOverlay; 0 means none is running.
	 */
	public long			frameStartTime;
	public static long	unsetTime = -1;
	/**
	 * Static, so once a frame clears it, no sprite vibrates until something sets it true again.
	 */
	public static boolean soundPending = true;
	public long		 	lastFrameTime;
	/**
	 * Remaining overlay cycles; while it is positive, paint leaves every animated slot to the
	 * animation painters.
	 */
	public int			repeatsLeft;

	public static int	minSpeed = 4, maxSpeed = 7;

	/**
	 * Layout: a type byte; for IMAGE, signed x and y, an anchor byte and a tagged value (1 for a
	 * string index, 2 for an unsigned short); for the other known types, signed x and y then width
	 * and height bytes; last, a 1-based script name index where 0 means none. Read errors are
	 * swallowed, so later fields keep their defaults.
	 */
	Sprite(DataInputStream dataStream, String[] stringArray)
	{
		try
		{
			lastFrameTime = 0;
			visible = true;
			active = false;
			type = dataStream.readUnsignedByte();
			switch (type)
			{
			case IMAGE:
				x = dataStream.readShort();
				y = dataStream.readShort();
				anchor = dataStream.readUnsignedByte();
				switch (dataStream.readUnsignedByte())
				{
				case Script.STRING:
					value = stringArray[dataStream.readUnsignedByte() - 1];
					break;
				case Script.INTEGER:
					value = new Integer(dataStream.readUnsignedShort());
					break;
				}
				break;
			case Sprite.RECT:
			case Sprite.POINTER:
			case Sprite.FILL_RECT:
			case Sprite.TEXT:
			case Sprite.THUMBS:
				x = dataStream.readShort();
				y = dataStream.readShort();
				width = dataStream.readUnsignedByte();
				height = dataStream.readUnsignedByte();
			}
			int scriptID;
			if ((scriptID = dataStream.readUnsignedByte()) != 0)
				scriptName = stringArray[scriptID - 1];
		} catch (Exception e)
		{
		}
	}

	/** Evaluate entry key from sprite's script, or use the default */
	public final Object getValue(int key, Object fallback, boolean clearCache)
	{
		// The script is looked up by name once and then cached. A sprite without a script name
		// always gets the fallback, and clearCache is passed on as the last argument to
		// evaluateEntry.
		if (script == null)
		{
			if (scriptName == null)
				return fallback;
			script = (Script) Script.scripts.get(scriptName);
		}
		return script.evaluateEntry(key, fallback, this, clearCache);
	}

	/** Set up sprite, return true if its appearance changed */
	public final boolean refresh()
	{
		if (scriptName == null)
		{
			computeBounds();
			return false;
		}
		Utils.println(Utils.loadString(1, scriptName));
		// Entries 6 and 5 default to 1 when the script does not define them.
		active = Utils.isTrue(getValue(6, new Integer(1), false));
		boolean nowVisible = Utils.isTrue(getValue(5, new Integer(1), false));
		boolean hideImage = (type == IMAGE || type == FILL_RECT || type == TEXT || type == THUMBS)
				&& visible != nowVisible;
		if (type == POINTER)
		{
			// Only a pointer without an image is repositioned, based on the speed from entry 40.
			if (EventRouter.inGame && value == null)
			{
				int index = Utils.toInt(getValue(40, new Integer(-1), false));
				if (index >= minSpeed && index <= maxSpeed)
				{
					x = 0; // Move to left edge
					// With screenWidth 240, screenHeight 320, graphScroll 50 and y 200, y becomes
					// 50 + 200 - 160 = 90. Screens 160 wide or less also lift it by twice the
					// height.
					if (Utils.screenWidth > 160)
					{
						y = Utils.graphScroll
								+ (y - (Utils.screenHeight >> 1));
					} else
						y = Utils.graphScroll
								+ (y - height - height - (Utils.screenHeight >> 1));
				}
				Object image = getValue(3, null, false);
				if (image != null)
				{
					if (value == null)
						value = image;
					else if (!value.equals(image))
					{
						maxX = 0; // to force computeBounds
						computeBounds();
					}
				}
			} else if (!EventRouter.inGame && value != null)
			{
				hideImage = true;
			}
			// Pointers are never visible, whatever entry 5 returns.
			nowVisible = false;
		}
		visible = nowVisible;
		if (type == IMAGE)
		{ // Check if image (value) changed
			Object image = getValue(3, null, false);
			if (image != null)
			{
				if (value == null)
				{
					value = image;
					hideImage = true;
				} else if (!value.equals(image))
				{
					value = image;
					hideImage = true;
					maxX = 0; // To force computeBounds()
					computeBounds();
				}
			}
			if (!Utils.animDone)
			{ // Override hideImage if overlay present and visible
				// While Utils.animDone is false, a true entry 38 forces a redraw even if nothing
				// else changed.
				if (!hideImage && Utils.isTrue(getValue(38, new Integer(
						0), false)))
					hideImage = true;
			}
		} else if (type == Sprite.FILL_RECT || type == Sprite.TEXT)
		{ // Rect or text
			// Entry 36 gives the color and defaults to white (0x00FFFFFF); any change forces a
			// redraw.
			int newColor = 0x00FFFFFF;
			Object result = getValue(36, null, false);
			if (result != null)
				newColor = Utils.toInt(result);
			if (color != newColor)
			{
				color = newColor;
				hideImage = true;
			}
			if (type == Sprite.TEXT)
			{ // Text
				Object newTxtValue = getValue(37, null, false);
				String newStrText;
				// Entry 37 may be a String, or an Integer shown as its decimal text; anything else
				// clears the text.
				if (newTxtValue == null)
					newStrText = null;
				else if (newTxtValue instanceof String)
					newStrText = (String) newTxtValue;
				else if (newTxtValue instanceof Integer)
					newStrText = ((Integer) newTxtValue).toString();
				else
					newStrText = null;
				boolean textChanged = false;
				if (text == null)
				{
					textChanged = newStrText != null;
				} else
				{
					textChanged = !text.equals(newStrText);
				}
				if (textChanged)
				{
					text = newStrText;
					hideImage = true;
				}
				// Entry 47 sets the alignment, which paint reads as 0 left, 1 centered and 2
				// right.
				result = getValue(47, null, false);
				int align = 0;
				if (result != null)
					align = Utils.toInt(result);
				if (textAlign != align)
				{
					textAlign = align;
					hideImage = true;
				}
			}
		}
		Object oldFrames[][] = frames;
		int oldFrameCoords[][] = frameCoords;
		frames = new Object[7][];
		frameCounts = new int[7];
		frameDurations = new int[7];
		frameCoords = new int[7][];
		// Slot i is filled from entryTable[i]. Slot 0 is the looping idle animation, and slot 6,
		// from entry 53, is the repeated overlay.
		final int entryTable[] = { 18, 19,
				20, 21, 22,
				23, 53 };
		for (int iSpr = 0; iSpr < 7; ++iSpr)
		{
			Object oldAnimation[] = oldFrames == null ? null : oldFrames[iSpr];
			Object result = getValue(entryTable[iSpr], null, false);
			if (result != null) // Frames for animation
			{
				Object imageAnimation[] = frames[iSpr] = (Object[]) result;
				// Example: 8 items with durations 100 and -200 give 2 frames and a frameDurations
				// value of 300.
				final int numFrames = frameCounts[iSpr] = imageAnimation.length / 4;
				int ms = 0;
				for (int iFrame = 0; iFrame < numFrames; ++iFrame)
					ms += Math.abs(Utils.toInt(imageAnimation[iFrame * 4 + 1]));
				frameDurations[iSpr] = ms;
				if (EventRouter.useFrameCoords)
					frameCoords[iSpr] = new int[numFrames << 1];
				else
				{
					// With frame coordinates off, the whole table is dropped, not just this slot,
					// so paintFrame draws every frame at x and y plus its offsets.
					frameCoords = null;
					oldFrameCoords = null;
				}
				// A new slot, a length change or any differing item forces a redraw; identical
				// contents reuse the old coordinates below.
				boolean same = false;
				if (oldAnimation == null)
				{
					hideImage = true;
				} else if (oldAnimation.length != imageAnimation.length)
				{
					hideImage = true;
				} else
				{ // Compare to old
					same = true;
					for (int iCheck = 0; iCheck < imageAnimation.length && same; ++iCheck)
						same = imageAnimation[iCheck].equals(oldAnimation[iCheck]);
					hideImage |= !same;
				}
				if (frameCoords != null)
				{
					if (!same || oldFrameCoords == null)
					{
						for (int iCoord = 0, iFrame = 0; iFrame < imageAnimation.length; iFrame += 4)
						{
							// A non-empty image that differs from the previous frame's gets a new
							// position from its SpriteFrame offsets. A repeated image copies the
							// previous pair, and an empty image gets 0, 0.
							if (!imageAnimation[iFrame].equals("")
									&& ((iFrame > 0 && !imageAnimation[iFrame]
											.equals(imageAnimation[iFrame - 4])) || iFrame == 0))
							{ // Non-dup frame
								SpriteFrame frame = SpriteFrame.acquire(imageAnimation[iFrame],
										anchor);
								frameCoords[iSpr][iCoord] = x + offsetX - frame.offsetX; // XOffset
								frameCoords[iSpr][iCoord + 1] = y - offsetY + frame.offsetY; // YOffset
							} else if (!imageAnimation[iFrame].equals(""))
							{ // Dup frame -> copy previous
								frameCoords[iSpr][iCoord] = frameCoords[iSpr][iCoord - 2];
								frameCoords[iSpr][iCoord + 1] = frameCoords[iSpr][iCoord - 1];
							} else
							{ // "" frame
								frameCoords[iSpr][iCoord] = 0;
								frameCoords[iSpr][iCoord + 1] = 0;
							}
							iCoord += 2;
						}
					} else
					{
						frameCoords[iSpr] = oldFrameCoords[iSpr];
					}
				}
			} else
				hideImage |= oldAnimation != null;
		}
		if (visible)
			computeBounds();
		// Before Utils.ready, entry 7 runs for its effect, EventRouter.drawing is cleared and a
		// redraw is reported.
		if (!Utils.ready)
		{
			getValue(7, null, false);
			hideImage = true;
			EventRouter.drawing = false;
		}
		// The first sprite whose script defines entry 56 takes the focus.
		if (EventRouter.focusSprite == null && script.hasEntry(56))
		{
			EventRouter.focusSprite = this;
			EventRouter.focusMode = EventRouter.focusValue;
		}
		// Before the game starts, the sprite named setupScript ends setup, resets state and starts
		// the game, while any other sprite marks the game started. Afterwards, setupScript
		// launches the configured start script if one is named.
		if (!Utils.started)
		{
			if (scriptName.equals("setupScript"))
			{
				Utils.setupRunning = false;
				EventRouter.resetState();
				EventRouter.startGame();
			} else
				Utils.started = true;
		} else
		{
			if (scriptName.equals("setupScript"))
			{
				if (Utils.getStartScript().length() > 0)
					EventRouter.startScript(Utils.getStartScript(), false);
				Utils.setupRunning = false;
			}
		}
		return hideImage;
	}

	public final void computeBounds()
	{
		// The box stays cached until maxX is reset to 0; a box whose maxX ends at 0 or below is
		// recomputed on every call.
		if (maxX > 0)
			return; // Skip if already set
		if (type == IMAGE)
		{
			SpriteFrame.loadInto(this, value, anchor);
			minX = Utils.boundsX(x, width, height, offsetX, offsetY, anchor);
			minY = Utils.boundsY(y, width, height, offsetX, offsetY, anchor);
			// Anchor bit 2 swaps the spans, so a 20 by 40 image covers 40 across and 20 down.
			if ((anchor & 2) == 0)
			{ // Non-vertical
				maxX = minX + width;
				maxY = minY + height;
			} else
			{
				maxX = minX + height;
				maxY = minY + width;
			}
		} else if (type == Sprite.THUMBS)
		{
			minX = minY = 0;
			maxX = maxY = 0xFF;
		} else
		{
			minX = x;
			minY = y;
			maxX = x + width;
			maxY = y + height;
		}
	}

	/**
	 * Paint the sprite if it lies within the visible area
	 */
	public final void paint(Graphics g, int xOffset, int yOffset, int screenWidth, int screenHeight)
	{
		if (type == RECT)
			return; // Rect for hit only
		else if (!visible)
			return;
		// Don't draw if an animation will be shown instead
		if (scriptName != null)
		{
			// Slot 0, or any slot while repeatsLeft is positive, is drawn by the animation
			// painters instead of the static look.
			for (int iSprite = 0; iSprite < 7; ++iSprite)
				if (frames[iSprite] != null && (repeatsLeft > 0 || iSprite == 0))
					return;
		}
		if (maxX < xOffset)
			return;
		if (maxY < yOffset)
			return;
		if (minX > xOffset + screenWidth)
			return;
		if (minY > yOffset + screenHeight)
			return;
		if (type == FILL_RECT)
		{
			g.setColor(color);
			g.fillRect(x - xOffset, y - yOffset, width, height);
		} else if (type == THUMBS)
		{
			// Thumbnails come from five parallel arrays: entry 49 images, 50 anchors, 48
			// visibility, 51 x and 52 y. Only indexes present in all five are drawn.
			Object thumbImages = getValue(49, null, false);
			Object thumbAnchors = getValue(50, null, false);
			Object thumbVisible = getValue(48, null, false);
			Object thumbX = getValue(51, null, false);
			Object thumbY = getValue(52, null, false);
			if (thumbImages != null && thumbAnchors != null && thumbVisible != null
					&& thumbX != null && thumbY != null)
			{
				Object thumbImageList[] = (Object[]) thumbImages;
				Object thumbAnchorList[] = (Object[]) thumbAnchors;
				Object thumbVisibleList[] = (Object[]) thumbVisible;
				Object thumbXList[] = (Object[]) thumbX;
				Object thumbYList[] = (Object[]) thumbY;
				int countImages = Utils.min(thumbImageList.length, thumbAnchorList.length);
				countImages = Utils.min(countImages, thumbVisibleList.length);
				countImages = Utils.min(countImages, thumbXList.length);
				countImages = Utils.min(countImages, thumbYList.length);
				for (int iImage = 0; iImage < countImages; ++iImage)
				{
					if (Utils.isTrue(thumbVisibleList[iImage]))
					{
						SpriteFrame image = SpriteFrame.acquire(thumbImageList[iImage],
								Utils.toInt(thumbAnchorList[iImage]));
						image.paint(g, Utils.toInt(thumbXList[iImage]) - xOffset,
								Utils.toInt(thumbYList[iImage]) - yOffset, Utils
										.toInt(thumbAnchorList[iImage]));
					}
				}
			}
		} else if (type == TEXT)
		{
			if (text != null)
			{
				int anchor, xPos = x - xOffset;
				// Right alignment moves the anchor point 30 pixels right. Vertical centering with
				// height 20 and fontHeight 12 adds (20 - 12) >> 1 = 4.
				if (textAlign == 2)
				{
					anchor = Graphics.RIGHT | Graphics.TOP;
					xPos += 30;
				} else if (textAlign == 1)
				{
					anchor = Graphics.HCENTER | Graphics.TOP;
					xPos += 15;
				} else
				{
					anchor = Graphics.LEFT | Graphics.TOP;
				}
				g.setColor(color);
				g.drawString(text, xPos, y - yOffset + (height - EventRouter.fontHeight >> 1), anchor);
			}
		} else
		{
			// Paint the image
			SpriteFrame image = SpriteFrame.acquire(value, anchor);
			image.paint(g, x - xOffset, y - yOffset, anchor);
			// Paint the overlay
			Object overlay;
			// The bars from entries 41 and 42 are drawn only while entry 38 is true; entry 39
			// chooses horizontal stacking (the default) or vertical.
			if ((overlay = getValue(38, null, false)) != null)
			{
				if (Utils.isTrue(overlay))
				{
					Object result;
					boolean horiz = true;
					if ((result = getValue(39, null, false)) != null)
						horiz = Utils.isTrue(result);
					if ((result = getValue(41, null, false)) != null)
					{ // Display first overlay
						// Data holds an image name, a start cell and a count. With start 3 and a
						// 10-pixel image, drawing begins 20 pixels along and repeats count times,
						// one image size apart.
						Object data[] = (Object[]) result;
						String imgName = (String) data[0];
						int width = Utils.toInt(data[1]);
						int number = Utils.toInt(data[2]);
						image = SpriteFrame.acquire(imgName, 0);
						if (image != null && width > 0 && number >= 0)
						{
							int cx = image.width, cy = image.height;
							int x1 = x - xOffset, y1 = y - yOffset;
							if (horiz)
							{
								x1 += (width - 1) * cx;
							} else
							{
								y1 += (width - 1) * cy;
							}
							for (int i = number; i > 0; --i)
							{
								g.drawImage(image.image, x1, y1, Graphics.LEFT | Graphics.TOP);
								if (horiz)
								{
									x1 += cx;
								} else
								{
									y1 += cy;
								}
							}
						}
					}
					// Display second overlay
					if ((result = getValue(42, null, false)) != null)
					{
						Object data[] = (Object[]) result;
						String imgName = (String) data[0];
						int width = Utils.toInt(data[1]);
						int number = Utils.toInt(data[2]);
						image = SpriteFrame.acquire(imgName, 0);
						if (image != null && width > 0 && number >= 0)
						{
							int cx = image.width, cy = image.height;
							int x1 = x - xOffset, y1 = y - yOffset;
							if (horiz)
							{
								x1 += (width - 1) * cx;
							} else
							{
								y1 += (width - 1) * cy;
							}
							for (int i = number; i > 0; --i)
							{
								g.drawImage(image.image, x1, y1, Graphics.LEFT | Graphics.TOP);
								if (horiz)
								{
									x1 += cx;
								} else
								{
									y1 += cy;
								}
							}
						}
					}
				}
			}
		}
	}

	public final void paintIdle(Graphics g, int xOffset, int yOffset)
	{
		if (scriptName == null)
			return;
		if (!visible)
			return;
		if (frames == null || frames[0] == null)
			return;
		int time = 0;
		// Slot 0 loops: once the elapsed time reaches its total duration, the cycle restarts at
		// time 0.
		if (lastFrameTime == 0)
		{
			lastFrameTime = System.currentTimeMillis();
		} else if ((time = (int) (System.currentTimeMillis() - lastFrameTime)) >= frameDurations[0]) // End
																								// of
																								// animation
		{
			lastFrameTime = System.currentTimeMillis();
			time = 0;
		}
		paintFrame(g, time, xOffset, yOffset, 0);
	}

	public final void paintAnimation(Graphics g, int xOffset, int yOffset, int iAnim)
	{
		if (scriptName == null)
			return;
		if (frames == null || frames[iAnim] == null)
			return;
		int time = 0;
		// One-shot: the first call starts the clock and sets EventRouter.animating. The call that
		// reaches the duration clears both and draws nothing.
		if (frameStartTime == 0)
		{
			EventRouter.animating = true;
			frameStartTime = System.currentTimeMillis();
		} else if ((time = (int) (System.currentTimeMillis() - frameStartTime)) >= frameDurations[iAnim]) // End
																								// of
																								// animation
		{
			EventRouter.animating = false;
			frameStartTime = 0;
			return;
		}
		paintFrame(g, time, xOffset, yOffset, iAnim);
	}

	public final void paintOverlay(Graphics g, int xOffset, int yOffset)
	{
		if (scriptName == null)
			return;
		if (frames == null || frames[6] == null)
			return;
		int time = 0;
		// Each completed cycle uses up one repeat. After the last one, the base image is drawn if
		// visible and Utils.animDone is set.
		if (frameStartTime == 0)
		{
			frameStartTime = Utils.nowMillis();
		} else if ((time = (int) (Utils.nowMillis() - frameStartTime)) >= frameDurations[6])
		{
			if (--repeatsLeft <= 0)
			{
				frameStartTime = 0;
				if (visible)
				{
					// Render the original image
					SpriteFrame image = SpriteFrame.acquire(value, anchor);
					image.paint(g, x - xOffset, y - yOffset, anchor);
				}
				Utils.animDone = true;
				return;
			}
			frameStartTime = Utils.nowMillis();
		}
		paintFrame(g, time, xOffset, yOffset, 6);
	}

	public final void paintFrame(Graphics g, int time, int xOffset, int yOffset, int iAnim)
	{
		Object imageAnimation[] = frames[iAnim];
		int imageAnimTime = 0;
		int numFrames = frameCounts[iAnim];
		SpriteFrame image;
		Object imageName = value;
		int xOffset2 = 0, yOffset2 = 0, frameX = x, frameY = y;
		// Select correct image
		for (int iFrame = 0; iFrame < numFrames; ++iFrame)
		{
			int frameIndex = iFrame * 4;
			int frameTime = Utils.toInt(imageAnimation[++frameIndex]);
			imageAnimTime += Math.abs(frameTime);
			if (time < imageAnimTime)
			{ // Draw this frame
				if (soundPending && frameTime < 0)
				{
					// In that example the frame began at 300 - 200 = 100, and 100 < 150 + 400, so
					// a 200 ms vibration plays.
					if (imageAnimTime + frameTime < time + 400)
						Vibration.vibrate(200);
					soundPending = false;
				}
				if ((imageName = imageAnimation[frameIndex - 1]).equals(""))
					return;
				if (!imageName.equals(value))
				{ // Not main image -> get x, y, offset
					if (frameCoords != null && frameCoords[iAnim] != null)
					{
						frameX = frameCoords[iAnim][iFrame << 1];
						frameY = frameCoords[iAnim][(iFrame << 1) + 1];
					}
				}
				xOffset2 = Utils.toInt(imageAnimation[frameIndex + 1]);
				yOffset2 = Utils.toInt(imageAnimation[frameIndex + 2]);
				break;
			}
		}
		image = SpriteFrame.acquire(imageName, anchor);
		image.paint(g, frameX - xOffset + xOffset2, frameY - yOffset + yOffset2, anchor);
	}

	public final boolean containsPoint(int x, int y)
	{
		// A hit needs the sprite visible and active, and the box edges count as inside.
		if (!visible)
			return false;
		if (!active)
			return false;
		if (x < minX)
			return false;
		if (x > maxX)
			return false;
		if (y < minY)
			return false;
		if (y > maxY)
			return false;
		return true;
	}

	public final String getText()
	{ // Get sprite's text attribute
		return (String) getValue(1, "?", false);
	}

	public final String getTitle()
	{ // Get sprite's title attribute
		return (String) getValue(30, null, false);
	}

	/**
	 * Entry 54 runs only for its effect; the sprite is returned if its script has that entry,
	 * otherwise null.
	 */
	public final Sprite activate()
	{
		if (script != null && script.hasEntry(54))
		{
			getValue(54, null, false);
			return this;
		} else
			return null;
	}
}
