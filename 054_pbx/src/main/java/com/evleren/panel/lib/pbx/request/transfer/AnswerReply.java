/*
 * A plain Reply subtype with no fields of its own, built either empty or wrapping an Exception.
 */
package com.evleren.panel.lib.pbx.request.transfer;

import com.evleren.panel.lib.communication.request.Reply;

public class AnswerReply extends Reply {

	private static final long serialVersionUID = 1L;
	
	/*
	 * Constructors
	 */
	public AnswerReply() {
		super();
	}	
	public AnswerReply(Exception e) {
		super(e);
	}
	
}
