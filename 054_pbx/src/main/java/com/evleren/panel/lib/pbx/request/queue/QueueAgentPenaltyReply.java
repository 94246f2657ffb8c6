package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Sets the penalty on an agent in the queue.
 *
 */
public class QueueAgentPenaltyReply extends PermissibleReply
{

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentPenaltyReply()
	{
		super();
	}

	/**
	 * The allow flag is handed unchanged to PermissibleReply.
	 */
	public QueueAgentPenaltyReply(boolean allow)
	{
		super(allow);
	}
	
	/**
	 * For a failed penalty change; the exception goes to PermissibleReply instead of an allow
	 * flag.
	 */
	public QueueAgentPenaltyReply(Exception error)
	{
		super(error);
	}
	
}
