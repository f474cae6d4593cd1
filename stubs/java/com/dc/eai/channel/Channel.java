// Stand-in for the platform's channel: identifies the tran of a raw request and builds replies.
package com.dc.eai.channel;

import com.dc.eai.config.ChannelConfig;

public interface Channel {

	public ChannelConfig getConfig();

	/**
	 * Finds the tran the request belongs to.
	 * 
	 * @throws ChannelException when the request names no configured tran
	 */
	public Tran getTran(Object request);

	/**
	 * The reply to send when no tran could handle the request.
	 */
	public Object processError(String errCode, String errMsg);
}
