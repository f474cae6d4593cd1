// Stand-in for the platform's input packet: a received message and the read offset converters share.
package com.dc.eai.conv;

public class InputPacket {

	private byte[] buff;

	/**
	 * Byte offset of the next unread byte.
	 */
	private int offset = 0;

	public InputPacket(byte[] buff) {
		this.buff = buff;
	}

	/**
	 * The whole message, whatever has been read of it.
	 */
	public byte[] getBuff() {
		return buff;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
