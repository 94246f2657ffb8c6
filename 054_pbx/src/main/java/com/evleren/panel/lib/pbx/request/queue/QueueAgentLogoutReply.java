package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Remove an agent from the queue.
 *
 */
public class QueueAgentLogoutReply extends PermissibleReply
{

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentLogoutReply()
	{
		super();
	}

	/**
	 * The allow flag is handed unchanged to PermissibleReply.
	 */
	public QueueAgentLogoutReply(boolean allow) {
		super(allow);
	}
	
	
	/**
	 * For a failed logout; the exception goes to PermissibleReply instead of an allow flag.
	 */
	public QueueAgentLogoutReply(Exception error)
	{
		super(error);
	}
	
}
