/*
 * Loads sprite frames with their size and draw offset, keeping them in a static cache ordered from
 * most to least recently used. acquire matches a frame by source and frame number, moves a hit to
 * the front, and on a miss reads width, height and offsets from the IHDR and oFFs chunks, then
 * reopens the resource and decodes it as an Image. Before decoding it evicts frames from the back
 * of the cache while free memory is short. paint shifts the image by the frame's offset for the
 * transform given.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFrame {
	public int sourceId;
	public Object source;
	public Image image;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int frame;

	/**
	 * Index 0 is the most recently acquired frame; evictions remove from the end.
	 */
	static Vector cache = new Vector();
	public static Vector spare = new Vector();

	public SpriteFrame(int sourceId, Object source2, int frame) {
		this.sourceId = sourceId;
		this.source = source2;
		this.frame = frame;
	}

	@Override
	public final boolean equals(Object other) {
		if (other == null)
			return false;

		if (!(other instanceof SpriteFrame))
			return false;

		SpriteFrame sf = (SpriteFrame) other;
		// Image and size are not compared, so a fresh probe key matches a loaded cache entry.
		if (sf.sourceId == this.sourceId && sf.source.equals(this.source)
				&& sf.frame == this.frame) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, int startX, int startY, int transform) {
		if (image == null) {
			return;
		}
		// Both coordinates are adjusted for size, offset and transform before drawing.
		startX = Utils.transformX(startX, this.width, height, offsetX, offsetY, transform);
		startY = Utils.transformY(startY, this.width, height, offsetX, offsetY, transform);
		if (transform == 0) {
			g.drawImage(image, startX, startY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(image, 0, 0, this.width, height, Vibration.transforms[transform], startX, startY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawRaw(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Goes through acquire, so the frame is loaded, cached and moved to the front as a side
	 * effect.
	 */
	public static final void loadInto(Sprite target, Object source,
			int frame) {
		SpriteFrame sf = SpriteFrame.acquire(source, frame);
		target.width = sf.width;
		target.height = sf.height;
		target.offsetX = sf.offsetX;
		target.offsetY = sf.offsetY;
	}

	/**
	 * Not cached. The resource is opened twice because seekChunk has already consumed the stream;
	 * any failure, including a missing chunk, returns null.
	 */
	public static final SpriteFrame loadFromPath(String path, String spriteContainerName) {
		SpriteFrame result = new SpriteFrame(1,
				spriteContainerName, 0);
		try {
			DataInputStream dis = new DataInputStream(
					Utils.openResource(path));
			Utils.seekChunk(dis, "IHDR");
			result.width = dis.readInt();
			result.height = dis.readInt();
			Utils.seekChunk(dis, "oFFs");
			result.offsetX = dis.readInt();
			result.offsetY = dis.readInt();
			dis.close();

			dis = new DataInputStream(Utils.openResource(path));
			result.image = Image.createImage(dis);

			dis.close();
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static final SpriteFrame acquire(Object source2, int frame) {
		// A probe key with sourceId 1, matching what this method caches.
		SpriteFrame sf = new SpriteFrame(1, source2, frame);
		int idx = cache.indexOf(sf);
		if (idx > -1) {
			sf = (SpriteFrame) cache.elementAt(idx);
			// Taken out so it can go back in at the front below.
			cache.removeElement(sf);
		}

		// Also retried for a cached frame whose earlier load failed; a failed frame is still
		// cached with a null image, which paint then skips.
		if (sf.image == null) {
			try {
				String fileName = Utils.spriteFileName(source2, frame);
				DataInputStream dis = new DataInputStream(
						Utils.openResource(fileName));
				Utils.seekChunk(dis, "IHDR");
				sf.width = dis.readInt();
				sf.height = dis.readInt();
				Utils.seekChunk(dis, "oFFs");
				sf.offsetX = dis.readInt();
				sf.offsetY = dis.readInt();
				try {
					dis.close();
				} catch (Exception e) {
				}
				dis = new DataInputStream(
						Utils.openResource(fileName));

				// drop the oldest cached frames until the image fits in free memory
				int neededBytes = Utils.max(Utils.minFreeMemory, sf.width * sf.height << 2);
				while ((Utils.freeMemory() < neededBytes) && !cache.isEmpty()) {
					cache.removeElement(cache.lastElement());
				}
				sf.image = Image.createImage(dis);
				dis.close();
			} catch (Exception e) {
			}
		}
		// Misses and failed loads go to the front as well.
		cache.insertElementAt(sf, 0);
		return sf;
	}
}
