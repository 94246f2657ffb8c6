/*
 * Checked exception, so callers must catch or declare it. Apart from the empty constructor, its
 * constructors forward a message, a cause, or both unchanged to Exception.
 */
package com.evleren.panel.lib.asterisk.exception;

public class AsteriskVoiceMailException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public AsteriskVoiceMailException(){}
	
	public AsteriskVoiceMailException(String message){
		super(message);
	}
	
	public AsteriskVoiceMailException(Throwable cause){
		super(cause);
	}
	
	public AsteriskVoiceMailException(String message, Throwable cause){
		super(message, cause);
	}
}
