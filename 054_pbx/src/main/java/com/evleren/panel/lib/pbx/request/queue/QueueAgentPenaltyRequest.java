package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * Sets the penalty on an agent in the queue.
 * 
 *
 */
public class QueueAgentPenaltyRequest extends QueueAgentRequest
{

	/**
	 * Public and defaulting to 0, so it can be written directly and stays 0 after the no-arg
	 * constructor.
	 */
	public int penalty = 0;

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentPenaltyRequest()
	{
		super();
	}

	/**
	 * Any int is accepted, negative included; no range check is made here.
	 */
	public QueueAgentPenaltyRequest(User user, Queue queue, Agent agent, int penalty)
	{
		super(user, queue, agent);
		this.penalty = penalty;
	}

	/**
	 * @return the penalty
	 */
	public int getPenalty() {
		return penalty;
	}
}
