/*
 * Frames messages as byte arrays: a big-endian two-byte total length, a type byte and a sub-type
 * byte, then for full frames a state byte, a two-byte command, one zero byte and the payload.
 * encode builds buffer from the public fields, and setBuffer followed by decode parses an incoming
 * array back into them. One position counter serves both reading and writing, so each packet is
 * encoded or decoded once, starting from the reset state.
 */
package unnamed;

public final class Packet {

	private int bodyLength = 0;

	public byte[] buffer = null;

	private int writePos = 0;

	public byte type = -1;

	public byte subType = 0;

	public byte state = -1;

	public int logicCmd = -1;

	public byte[] payload = null;

	public final void reset() {
		this.writePos = 0;
		this.bodyLength = 0;
		this.type = -1;
		this.subType = 0;
		this.state = -1;
		this.logicCmd = -1;
		this.payload = null;
		this.buffer = null;
	}

	public final void setBuffer(byte[] data) {
		reset();
		this.buffer = data;
	}

	/**
	 * A bare 4-byte frame: length 4, type byte -127, then the sub-type. decode treats any declared
	 * length of 4 as this header-only form.
	 */
	public final void writeEmptyHeader() {
		this.bodyLength = 4;
		this.buffer = new byte[bodyLength];
		writeShort(this.bodyLength);
		writeByte(-127);
		writeByte(this.subType);
	}

	public final void encode() {
		System.out.println(new StringBuffer("encode::state :").append(this.state).toString());
		System.out.println(new StringBuffer("encode::logicCmd :").append(this.logicCmd).toString());
		// If any of these three fields is still at its -1 reset value, only the short header is
		// written.
		if (this.type == -1 || this.state == -1 || this.logicCmd == -1) {
			writeEmptyHeader();
			return;
		}
		// Eight header bytes come before the payload, so a 3-byte payload gives length 11, written
		// as 0x00 0x0B.
		this.bodyLength = 8 + this.payload.length;
		this.buffer = new byte[bodyLength];
		writeShort(this.bodyLength);
		writeByte(65);
		writeByte(0);
		writeByte(this.state);
		writeShort(this.logicCmd);
		writeByte(0);
		System.arraycopy(this.payload, 0, this.buffer, this.writePos, this.payload.length);
	}

	public final void decode() {
		if (this.buffer == null || this.buffer.length < 4) {
			return;
		}
		int length = readShort();
		this.type = readByte();
		this.subType = readByte();
		if (length != 4) {
			// A length of 5 to 7, or one longer than the array, stops here. type and subType stay
			// set, while state, logicCmd and payload keep their reset values.
			if (length < 8 || length > this.buffer.length) {
				return;
			}
			// The top bit is dropped, so a state byte of 0x85 reads as 5.
			this.state = (byte) (readByte() & 0x7F);
			this.logicCmd = readShort();
			System.out.println(new StringBuffer("decode::state : ").append(this.state).toString());
			System.out.println(new StringBuffer("decode::logicCmd : ").append(this.logicCmd).toString());
			readByte();
			// The position is 8 after the header, so a declared length of 12 gives a 4-byte
			// payload. Bytes past the declared length are ignored.
			this.payload = new byte[length - this.writePos];
			System.arraycopy(this.buffer, this.writePos, this.payload, 0, this.payload.length);
		}
	}

	private void writeByte(int value) {
		this.buffer[this.writePos++] = (byte) value;
	}

	private void writeShort(int value) {
		// Big-endian: high byte first, then low byte
		this.buffer[this.writePos++] = (byte) (value >> 8);
		this.buffer[this.writePos++] = (byte) value;
	}

	private int readShort() {
		// Masking with 0xFF stops sign extension, so the bytes 0x01 0xF4 give 500 rather than a
		// negative value.
		int high = this.buffer[this.writePos++] & 0xFF;
		int low = this.buffer[this.writePos++] & 0xFF;
		return (high << 8) | low;
	}

	private byte readByte() {
		return this.buffer[this.writePos++];
	}
}
