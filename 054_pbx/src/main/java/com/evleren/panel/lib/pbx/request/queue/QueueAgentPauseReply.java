package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Pause an agent so it will not get calls from a queue
 *
 */
public class QueueAgentPauseReply extends PermissibleReply
{

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentPauseReply()
	{
		super();
	}

	/**
	 * The allow flag is handed unchanged to PermissibleReply.
	 */
	public QueueAgentPauseReply(boolean allow)
	{
		super(allow);
	}
	
	/**
	 * For a failed pause; the exception goes to PermissibleReply instead of an allow flag.
	 */
	public QueueAgentPauseReply(Exception error)
	{
		super(error);
	}
	
}
