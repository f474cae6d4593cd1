/*
 * Unchecked exception that Field throws when a write or typed read targets anything but its value,
 * or a typed read meets a mismatched declared type.
 */
package com.dc.eai.data;

public class NOAllowedException extends RuntimeException
{

	private static final long serialVersionUID = 3576229017811540758L;

	public NOAllowedException()
	{
		super();
	}

	public NOAllowedException(String message)
	{
		super(message);
	}

	public NOAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NOAllowedException(Throwable cause)
	{
		super(cause);
	}

}
