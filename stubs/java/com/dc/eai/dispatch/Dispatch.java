// Stand-in for the platform's dispatcher: handles one request and returns the reply.
package com.dc.eai.dispatch;

public interface Dispatch {

	/**
	 * @param request the request as received, e.g. the bytes a connector read
	 * @return the reply, e.g. the bytes to send back
	 */
	public Object doDispatch(Object request);
}
