package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * Pause an agent so it will not get calls from a queue.
 *
 */
public class QueueAgentPauseRequest extends QueueAgentRequest
{
	/**
	 * Defaults to true, so a request built with the no-arg constructor reports isPause() as true.
	 */
	private boolean pause = true;
	
	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueAgentPauseRequest()
	{
		super();
	}
	
	/**
	 * pause is stored as given; queue and agent ids are taken by QueueAgentRequest.
	 */
	public QueueAgentPauseRequest(User user, Queue queue, Agent agent, boolean pause)
	{
		super(user, queue, agent);
		this.pause = pause;
	}

	/**
	 * @return the pause
	 */
	public boolean isPause() {
		return pause;
	}

}
