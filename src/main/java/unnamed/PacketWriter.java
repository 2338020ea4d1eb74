/*
 * Builds outgoing packets and turns the queued ones into one hex string. A caller runs begin, then
 * any write calls, then end. end encodes the one reused header Packet with the buffered payload
 * and queues its byte array. sendEmpty queues a header-only packet. buildHex then empties the
 * queue, putting a new sequence number into byte 3 of each packet before joining them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class PacketWriter {
	/**
	 * 包头(每个数据包开始时,都是包头).
	 */
	private Packet header;

	/**
	 * 数据缓冲区.
	 */
	private ByteArrayOutputStream buffer = null;

	/**
	 * 字节输出流.
	 */
	private DataOutputStream out = null;

	/**
	 * 存储所有数据包.
	 */
	private Vector packets;

	/**
	 * Rolling counter from 0 to 0xFF. begin and sendEmpty copy it into subType, and buildHex
	 * advances it once for each packet it emits.
	 */
	public int sequence = 0;

	public PacketWriter(NetworkThread thread) {
		packets = new Vector();
		header = new Packet();
	}

	/**
	 * 新的数据包开始发送.
	 */
	public final void begin(int type, int state, int logicCmd) {
		// begin must run before any write call, because out starts as null. The same header object
		// serves every packet, so it is reset here.
		header.reset();
		header.type = (byte) type;
		header.subType = (byte) sequence;

		header.state = (byte) state;
		header.logicCmd = logicCmd;
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	/**
	 * 更新当前SUBTYPE值, 到0xFF后回到0.
	 */
	private void nextSequence() {
		int i = 0;

		// Wraps after 0xFF, so 254 becomes 255 and 255 becomes 0.
		if (sequence == 0xFF) {
			i = 0;
		}else{
			i = sequence + 1;
		}
		sequence = i;
	}

	/**
	 * 向数据包中写入LONG型数据.
	 */
	public final void writeLong(long l) {
		try { out.writeLong(l);
		} catch (Exception exception) {
		}
	}

	/**
	 * 向数据包中写入INT型数据.
	 */
	public final void writeInt(int i) {
		try { out.writeInt(i);
		} catch (Exception exception) {
		}
	}

	/**
	 * 向数据包中写入BYTE型数据.
	 */
	public final void writeByte(byte b) {
		try {out.writeByte(b);
		} catch (Exception exception) {
		}
	}

	/**
	 * 向数据包中写入CHAR型数据.
	 */
	public final void writeChar(char ch) {
		try {out.writeChar(ch);
		} catch (Exception exception) {
		}
	}

	/**
	 * 向数据包中写入字符串.
	 */
	public final synchronized void writeUTF(String s) {
		try { out.writeUTF(s);
		}  catch (Exception exception) {
		}
	}

	/**
	 * 结束并生成数据包.
	 */
	public final synchronized void end() {

		// The payload is whatever the big-endian writes put into buffer since begin.
		header.payload = buffer.toByteArray();
		header.encode();
		packets.addElement(header.buffer);
		System.out.println("************");
	}
	public final void sendEmpty() {
		Packet p=new Packet();
		p.subType = (byte) sequence;
		p.writeEmptyHeader();
		packets.addElement(p.buffer);
		System.out.println("**********************************test");
	}
	/**
	 * 返回所有数据包拼接后的十六进制字符串, 每个数据包的SUBTYPE字段会依次递增.
	 */
	public final String buildHex() {
		Vector tempPackets = new Vector();

		//将数据包移到临时工作向量中
		while(packets.size()>0){
			// Takes packets from the front until the shared queue is empty, so later end calls
			// start a new batch.
			tempPackets.addElement(packets.elementAt(0));
			packets.removeElementAt(0);
		}
		int numPackets = tempPackets.size();
		byte[] byteStream = null;
		String str = null;
		StringBuffer sb = null;

		try {
			//计算总得字节流大小
			int length = 0;
			for (int i = 0; i < numPackets; i++) {
				length += ((byte[]) tempPackets.elementAt(i)).length;
			}
			byteStream = new byte[length];

			int pos = 0;
			byte[] tempByteStream = null;
			for (int j = 0; j < tempPackets.size(); j++) {
				tempByteStream =(byte[]) tempPackets.elementAt(j);
				this.nextSequence();//生成新的SUBTYPE
				// Overwrites byte 3 in place. With sequence 4, three packets get 5, 6 and 7, and
				// sequence ends at 7.
				tempByteStream[3] = (byte) this.sequence;
				System.arraycopy(tempByteStream, 0, byteStream, pos,
						tempByteStream.length);
				pos += tempByteStream.length;
			}

			sb=new StringBuffer();
			str = null;

			for (int i = 0; i < byteStream.length; i++) {
				// Masks to 0..255 and pads to two upper-case digits: byte -1 gives FF, and byte 10
				// gives 0A.
				str = Integer.toHexString(byteStream[i] & 0xff).toUpperCase();
				sb.append(((str.length() == 1) ? new StringBuffer().append("0").append(str) : new StringBuffer().append(str)).toString());
			}

		} catch (Exception ev) {
			ev.printStackTrace();
		}
		return sb.toString();
	}

	public final int packetCount() {
		return packets.size();
	}

}
