// Stand-in for the platform's output packet: a growable buffer converters append a message to.
package com.dc.eai.conv;

import java.io.ByteArrayOutputStream;

public class OutputPacket {

	private ByteArrayOutputStream buff = new ByteArrayOutputStream();

	public void write(byte[] data) {
		buff.write(data, 0, data.length);
	}

	/**
	 * A copy of what has been written so far.
	 */
	public byte[] toByteArray() {
		return buff.toByteArray();
	}
}
