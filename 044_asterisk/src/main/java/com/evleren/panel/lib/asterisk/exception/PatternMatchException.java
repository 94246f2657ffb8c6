/*
 * Checked exception with the standard Exception constructors. Apart from the empty one, they
 * forward a message, a cause, or both unchanged to the superclass.
 */
package com.evleren.panel.lib.asterisk.exception;

public class PatternMatchException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PatternMatchException(){}
	
	public PatternMatchException(String message){
		super(message);
	}
	
	public PatternMatchException(Throwable cause){
		super(cause);
	}
	
	public PatternMatchException(String message, Throwable cause){
		super(message, cause);
	}
}
