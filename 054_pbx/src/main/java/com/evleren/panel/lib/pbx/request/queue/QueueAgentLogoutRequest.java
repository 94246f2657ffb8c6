package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * Remove an agent from the queue.
 *  
 *
 */
public class QueueAgentLogoutRequest extends QueueAgentRequest
{

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentLogoutRequest()
	{
		super();
	}
	
	/**
	 * Only the ids of queue and agent are kept, not the objects; a null queue or agent throws
	 * NullPointerException.
	 */
	public QueueAgentLogoutRequest(User user, Queue queue, Agent agent)
	{
		super(user, queue, agent);
	}

}
