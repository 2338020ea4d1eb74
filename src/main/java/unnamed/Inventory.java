/*
 * Keeps a fixed-length array of Attachment slots and lets callers fill it from a stream or
 * ResourceTable entries, add into the first free slot, count occupants and grow it with resize.
 * Slot moves are tracked through order. buildOrder snapshots where each item sits, swapSlots moves
 * items and their order entries together, and sendOrderChanges sends moved items over
 * NetworkThread.session. swapSlots and sendOrderChanges need buildOrder first, since order stays
 * null until then. drawSlot draws a slot's icon from five sprite sheets that are loaded lazily.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-length item slots. Indexes 0-19 are the base slots and resize adds GameSession.instance.width
 * more after them.
 */
public final class Inventory {

	public int size;
	private Attachment[] slots;
	private byte[] order;
	private Image[][] imageCache;
	public Inventory(int size) {
		this.size=size;
		// The backing array starts as Item2[], so storing another Attachment type throws
		// ArrayStoreException until resize replaces it with Attachment[]. ResourceTable.instance
		// must already exist, because initImageCache reads table sizes from it.
		this.slots=new Item2[this.size];
		this.imageCache = new Image[5][];
		this.initImageCache();

	}

	public final void readSlots(DataInputStream dataInputStream) {
		try {
			byte count;
			// Wire format: a count byte, then for each entry an int entry id and a byte slot
			// index. A negative count throws, which the catch below absorbs.
			int[][] entries = new int[count = dataInputStream.readByte()][2];

			for(int index = 0; index < count; ++index) {
				entries[index][0] = dataInputStream.readInt();
				entries[index][1] = dataInputStream.readByte();
				// Out-of-range indexes are skipped only after both fields are read, so the stream
				// stays aligned for the next entry. Any exception ends reading, and slots set
				// before it stay set.
				if (entries[index][1] < 0 || entries[index][1] >= this.slots.length) {
					continue;
				}
				this.setSlotFromTable(entries[index][0], entries[index][1]);
			}
		} catch (Exception exception) {
			Exception error = exception;
			exception.printStackTrace();
		}
	}

	public final Attachment getSlot(int index) {
		return this.slots[index];
	}

	public final void setSlotFromTable(int entryId, int index) {
		this.slots[index] = ResourceTable.instance.getEntry(entryId);
	}

	public final void setSlot(int index, Attachment item) {
		this.slots[index] = item;
	}

	public final boolean addSlot(Attachment item) {
		boolean added = false;
		// Fills the lowest empty index, and returns false when every slot is taken.
		for (int index = 0; index < this.slots.length; ++index) {
			if (this.slots[index] == null) {
				this.slots[index] = item;
				added = true;
				break;
			}
		}

		return added;
	}

	public final void clearSlot(int index) {
		if (index < this.slots.length) {
			this.slots[index] = null;
		}
	}

	public final void swapSlots(int first, int second) {
		Attachment item = this.slots[first];
		this.slots[first] = this.slots[second];
		this.slots[second] = item;
		byte position = this.order[second];
		this.order[second] = this.order[first];
		this.order[first] = position;
	}

	public final byte countItems() {
		byte count = 0;

		// Only the 20 base slots are counted; slots added by resize are ignored.
		for(int index = 0; index < 20; ++index) {
			if (this.slots[index] != null) {
				++count;
			}
		}

		return count;
	}

	public static byte countAllItems() {
		byte count = 0;

		for(int index = 0; index < GameSession.instance.slots.size; ++index) {
			if (GameSession.instance.slots.getSlot(index) != null) {
				++count;
			}
		}

		return count;
	}

	public static byte countFirstTwenty() {
		byte count = 0;

		for(int index = 0; index < 20; ++index) {
			if (GameSession.instance.slots.getSlot(index) != null) {
				++count;
			}
		}

		return count;
	}

	public final byte countCategoryOne() {
		byte count = 0;

		// Counts ids from 1000 to 1999 in the base slots plus GameSession's extra width. After
		// resize this bound equals the array length.
		for(int index = 0; index < 20 + GameSession.instance.width; ++index) {
			if (this.slots[index] != null && this.slots[index].getId() / 1000L == 1L) {
				++count;
			}
		}

		return count;
	}

	public final boolean addItem(int entryId) {
		return this.addItemInRange(entryId, false);
	}

	private boolean addItemInRange(int entryId, boolean limited) {
		boolean added = false;
		// Limited mode stops at the base slots. For example, with slots 0-19 full and five extra
		// slots, addItemLimited returns false while addItem fills slot 20.
		byte limit = (byte)(limited ? 20 : this.slots.length);
		for(int index = 0; index < limit; ++index) {
			if (this.slots[index] == null) {
				this.slots[index] = ResourceTable.instance.getEntry(entryId);
				added = true;
				break;
			}
		}

		return added;
	}

	public final boolean addItemLimited(int entryId) {
		return this.addItemInRange(entryId, true);
	}

	public final byte findCardIndex() {
		for(int index = 0; index < this.size; ++index) {
			// Returns the first slot holding id 4012, or -1 if there is none.
			if (this.slots[index] != null && this.slots[index].getId() == 4012L) {
				return (byte)index;
			}
		}

		return -1;
	}

	public final void resize(int extra) {
		Attachment[] oldSlots = this.slots;
		this.slots = null;
		// The new length is 20 + extra, so an old array longer than that throws while copying.
		// Empty new slots stay null.
		this.slots = new Attachment[extra + 20];
		int index;
		for(index = 0; index < oldSlots.length; ++index) {
			this.slots[index] = oldSlots[index];
		}

		// Keeps GameSession's width equal to the extra slot count, which countCategoryOne relies
		// on for its bound.
		GameSession.instance.width = extra;
		this.size = this.slots.length;
	}

	private void initImageCache() {
		for(int table = 0; table < this.imageCache.length; ++table) {
			// Allocates one array per resource table 0-4, sized by ResourceTable; entries stay
			// null until set.
			this.imageCache[table] = new Image[ResourceTable.instance.getTableSize(table)];
		}

	}

	private static void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int frame, int anchor) {
		graphics.setClip(x, y, width, height);
		// Frames run row-major across the sheet. For example, a 100-wide sheet with 20-wide frames
		// has 5 columns, so frame 7 is column 2, row 1, and the image is drawn at x-40, y-20 so
		// that cell falls inside the clip.
		int columns = image.getWidth() / width;
		if(frame<columns * (image.getHeight() / height)) {
			graphics.drawImage(image, x - frame % columns * width, y - frame / columns * height, anchor);
		}
		// Restores a full-screen clip so later drawing is not cut to the cell.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

	}

	private String[] imageNames = new String[]{"ci.png", "cr.png", "card.png", "grade.png", "level.png"};
	public final void drawSlot(Graphics graphics, int x, int y, int entryId) {
		// grade is loaded in the same step as the other four sheets, so checking it alone tells
		// whether the sheets are loaded.
		if (this.grade == null) {
			this.ci = loadSlotImage(imageNames[0]);
			this.cr = loadSlotImage(imageNames[1]);
			this.card = loadSlotImage(imageNames[2]);
			this.grade = loadSlotImage(imageNames[3]);
			this.level = loadSlotImage(imageNames[4]);
		}

		// kind is encoded as category * 1000 + value
		int value = ResourceTable.instance.getEntry(entryId).kind;
		int category = value / 1000;
		value = value % 1000;
		// For example, kind 1023 gives category 1, value 23, which draws card frame 2 and grade
		// frame 3. Kind 2015 gives card frame 8 and level frame 5. Categories without a branch
		// draw nothing.
		if (category == 5) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			drawClipped(graphics, this.ci, x + 0, y + 0, 20, 20, value - 1, 20);
		} else if (category == 4) {
			drawClipped(graphics, this.cr, x + 0, y + 0, 20, 20, value - 1, 20);
		} else if (category == 0 && value == 0) {
			drawClipped(graphics, this.card, x + 3, y + 0, 15, 20, 12, 20);
		} else if (category == 1) {
			drawClipped(graphics, this.card, x + 3, y + 0, 15, 20, 0 + value / 10, 20);
			drawClipped(graphics, this.grade, x + 13, y + 3, 7, 7, value % 10, 20);
		} else if (category == 2) {
			drawClipped(graphics, this.card, x + 3, y + 0, 15, 20, 7 + value / 10, 20);
			drawClipped(graphics, this.level, x + 13, y + 3, 6, 7, value % 10, 20);
		}

	}


	private Image ci;
	private Image cr;
	private Image card;
	private Image grade;
	private Image level;
	public final void releaseImages() {
		int table;
		// Clears only the per-table cache; the five slot sprite sheets stay loaded.
		for(table = 0; table < this.imageCache.length; ++table) {
			for(int index = 0; index < this.imageCache[table].length; ++index) {
				this.imageCache[table][index] = null;
			}
		}
		System.gc();
	}

	private static Image loadSlotImage(String name) {
		return Util.loadImage("", name);
	}


	public final byte mapIndex(byte index) {
		// Before buildOrder runs, indexes map to themselves.
		return this.order == null ? index : this.order[index];
	}

	public final void buildOrder() {
		this.order = new byte[this.slots.length];

		for(int index = 0; index < this.slots.length; ++index) {
			// Each occupied slot records its own index as its starting position, and empty slots
			// get -1.
			this.order[index] = (byte)((Item2)this.slots[index] != null ? index : -1);
		}

	}

	// Sends every slot whose position changed since buildOrder().
	public final void sendOrderChanges() {
		byte changed = 0;

		for(int index = 0; index < this.order.length; ++index) {
			if ((Item2)this.slots[index] != null) {
				// order[index] holds the starting index of the item now at index, because
				// swapSlots swaps order entries along with items.
				if (this.order[index] >= 0 && this.order[index] != index) {
					++changed;
				}
			} else if (this.order[index] >= 0) {
				// An item that has left this slot must not be reported, so its entry is cleared.
				this.order[index] = -1;
			}
		}

		if (changed > 0) {
			NetworkThread.session.begin(0, 3, 5);
			// The message is the count, then one (old index, new index) byte pair per moved item.
			// For example, items at 0 and 1 swapped give count 2, then 1,0 and 0,1. order is not
			// rebuilt here, so another call sends the same pairs again.
			NetworkThread.session.writeByte((byte) changed);

			for(int index = 0; index < this.order.length; ++index) {
				if (this.order[index] >= 0 && this.order[index] != index) {
					NetworkThread.session.writeByte(this.order[index]);
					NetworkThread.session.writeByte((byte) index);
				}
			}

			NetworkThread.session.end();
			MainCanvas.showBusy();
		}
	}
}
