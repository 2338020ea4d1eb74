/*
 * Holds one record read from a stream in a fixed order: long, UTF name, int, char, byte, UTF
 * description. If a read fails, the later fields keep their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public final class PetRecord {

	public byte kind = 0;

	public boolean active;

	public boolean hidden;

	public long id;// 编号

	public String name;// 名称

	public int value;

	public char grade;

	public String description;// 描述

	public PetRecord() {
	}

	public PetRecord(DataInputStream dis) {
		try {
			id = dis.readLong();
			name = dis.readUTF();
			value = dis.readInt();
			grade = dis.readChar();
			kind = dis.readByte();
			description = dis.readUTF();
		} catch (Exception e) {
		}
	}
}
