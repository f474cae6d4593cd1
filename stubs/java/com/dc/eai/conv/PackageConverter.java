// Stand-in for the platform's package converter: reads a message into CompositeData and writes it back, per a layout.
package com.dc.eai.conv;

import com.dc.eai.data.CompositeData;

public interface PackageConverter {

	/**
	 * Reads from the packet offset into data and moves the offset past what was read.
	 * 
	 * @param ioConfig the layout; its type depends on the converter
	 */
	public void unpack(InputPacket packet, CompositeData data, Object ioConfig);

	/**
	 * Appends data to the packet.
	 */
	public void pack(OutputPacket packet, CompositeData data, Object ioConfig);
}
