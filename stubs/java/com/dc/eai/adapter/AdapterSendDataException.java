// Stand-in for the platform's adapter exception: unchecked, wraps the cause of a failed send data.
package com.dc.eai.adapter;

import com.dc.exception.BaseException;

public class AdapterSendDataException extends BaseException {

	private static final long serialVersionUID = 1L;

	public AdapterSendDataException(Throwable cause) {
		super("adapter_send_data_error", cause);
	}
}
