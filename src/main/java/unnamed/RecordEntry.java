/*
 * Reads one record: int id, name, int version, a skipped boolean, a description with each '$'
 * turned into a newline, and a byte category. A read error prints the trace and leaves later
 * fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public final class RecordEntry implements Attachment {

	private long id;

	public String name;

	public String description;

	public int version;

	public byte category;
	

	public RecordEntry(DataInputStream dis) {

		this.readFields(dis);

	}

	private void readFields(DataInputStream dis) {

		try {

			this.id = dis.readInt();

			this.name = dis.readUTF();

			this.version = dis.readInt();

			dis.readBoolean();

			this.description = dis.readUTF().replace('$', '\n');

			this.category = dis.readByte();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}



	public final long getId() {

		return this.id;

	}

	public final int getIntId() {

		return (int) this.id;

	}
	
}
