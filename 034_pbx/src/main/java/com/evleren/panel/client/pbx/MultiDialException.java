/*
 * Checked exception with no state of its own; its four constructors pass message and cause
 * straight to Exception.
 */
package com.evleren.panel.client.pbx;

public class MultiDialException extends Exception {

	private static final long serialVersionUID = 1L;

	public MultiDialException()
	{
		super();
	}
	
	public MultiDialException(String message)
	{
		super(message);
	}
	
	public MultiDialException(Throwable cause)
	{
		super(cause);
	}
	
	public MultiDialException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
