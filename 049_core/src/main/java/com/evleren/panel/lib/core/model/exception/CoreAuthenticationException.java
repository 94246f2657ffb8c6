/*
 * Checked exception for authentication failures; each constructor passes its optional message and
 * cause straight to Exception, and the no-argument one sets neither.
 */
package com.evleren.panel.lib.core.model.exception;

public class CoreAuthenticationException extends Exception {
	
	private static final long serialVersionUID = 1L;


	public CoreAuthenticationException() {
		
	}
	
	public CoreAuthenticationException(String message, Throwable cause){
		super(message, cause);
	}
	
	
	public CoreAuthenticationException(String message){
		super(message);
	}
	
	public CoreAuthenticationException(Throwable cause){
		super(cause);
	}
}
