// Stand-in for the platform's adapter exception: unchecked, wraps the cause of a failed receive data.
package com.dc.eai.adapter;

import com.dc.exception.BaseException;

public class AdapterReceiveDataException extends BaseException {

	private static final long serialVersionUID = 1L;

	public AdapterReceiveDataException(Throwable cause) {
		super("adapter_receive_data_error", cause);
	}
}
