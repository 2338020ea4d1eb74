/*
 * Holds an item record read from a stream in a fixed field order: id, name, kind, value range,
 * description, rarity, slot index and extra. getId widens the id to long for Attachment, and
 * getDisplayId adds 10000.
 */
package unnamed;

import java.io.DataInputStream;

public final class Item2 implements Attachment {


	private int id;
	public String name;
	public int kind;
	public int minValue;
	public int maxValue;
	public String description;
	public byte rarity;
	public byte slotIndex=-1;
	public int extra;



	public Item2(int id) {
		this.id = id;
	}

	public Item2(DataInputStream dataInputStream) {
		try {
			this.id = dataInputStream.readInt();
			this.name = dataInputStream.readUTF();
			this.kind = dataInputStream.readInt();
			this.minValue = dataInputStream.readInt();
			this.maxValue = dataInputStream.readInt();
			this.description = dataInputStream.readUTF();
			// '$' in the stored description marks a line break.
			this.description = this.description.replace('$', '\n');
			this.rarity = dataInputStream.readByte();
			this.slotIndex = dataInputStream.readByte();
			this.extra = dataInputStream.readInt();
		} catch (Exception e) {
			return;
		}

	}

	@Override
	public final long getId() {
		return this.id;
	}

	public final int getDisplayId() {
		return this.id + 10000;
	}
}
