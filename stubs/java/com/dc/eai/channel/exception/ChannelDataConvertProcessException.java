// Stand-in for the platform's exception of a channel's special process (header unpack, pack or mapping).
package com.dc.eai.channel.exception;

import com.dc.eai.channel.ChannelException;

/**
 * A ChannelException, so a failed header step gets the channel's error reply.
 */
public class ChannelDataConvertProcessException extends ChannelException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param errCode the failed step, e.g. "unpack", "map_in", "map_out", "pack"
	 * @param cause   what went wrong
	 */
	public ChannelDataConvertProcessException(String errCode, Exception cause) {
		super(errCode, cause);
	}
}
