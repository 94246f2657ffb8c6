package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * For agent queue requests, we need both a queue and agent with the request.
 *
 */
public class QueueAgentRequest extends QueueRequest
{

	/**
	 * The id of the agent associated with this request
	 */
	private String agentId;

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentRequest()
	{
		// agentId stays null here.
		super();
	}

	/**
	 * Keeps only agent.getId() beside the queue id, so later changes to the Agent are not seen; a
	 * null agent throws NullPointerException.
	 */
	public QueueAgentRequest(User user, Queue queue, Agent agent)
	{
		super(user, queue);
		this.agentId = agent.getId();
	}

	/**
	 * @return the agent id
	 */
	public String getAgentId() {
		return agentId;
	}

}
