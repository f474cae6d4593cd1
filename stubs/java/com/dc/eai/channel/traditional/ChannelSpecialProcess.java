// Stand-in for the platform's hooks of a traditional channel, called around every step of a request.
package com.dc.eai.channel.traditional;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;

public interface ChannelSpecialProcess {

	/**
	 * First look at the raw request; the returned bytes are what the channel reads.
	 */
	public byte[] afterRecvRequest(byte[] data);

	/**
	 * Reads the message header into data and moves the packet offset past it.
	 */
	public void beforeUnpack(InputPacket packet, CompositeData data);

	public void beforeMapIn(CompositeData data);

	/**
	 * The name of the tran the request belongs to.
	 */
	public String getTranName(InputPacket packet, CompositeData data);

	public void beforeMapOut(CompositeData data);

	/**
	 * Writes the reply header.
	 */
	public void beforePack(OutputPacket packet, CompositeData data);

	public void beforePackError(OutputPacket packet, CompositeData data);

	public void beforePackSystemError(OutputPacket packet, CompositeData data);

	/**
	 * Last look at the reply; the returned bytes are sent.
	 */
	public byte[] beforeSendResponse(byte[] data);
}
