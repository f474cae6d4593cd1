// Stand-in for the platform's transaction: one request of a channel, unpacked to data and packed back.
package com.dc.eai.channel;

import com.dc.eai.config.TranConfig;
import com.dc.eai.data.CompositeData;

public interface Tran {

	public TranConfig getConfig();

	/**
	 * The name of the service component that serves this tran.
	 */
	public String getServiceName();

	/**
	 * @throws ChannelException when the channel's own steps (header) fail
	 * @throws TranException    when the tran's body cannot be read
	 */
	public CompositeData unpack(Object request);

	/**
	 * The reply to a successful service result.
	 * 
	 * @throws TranException when the reply cannot be built
	 */
	public Object pack(CompositeData data);

	/**
	 * The reply to a service that ended with an error result.
	 * 
	 * @throws TranException when the reply cannot be built
	 */
	public Object packError(CompositeData data);

	/**
	 * The reply to a failure of the node itself (no service output).
	 */
	public Object packSystemError(String errCode, String errMsg);
}
