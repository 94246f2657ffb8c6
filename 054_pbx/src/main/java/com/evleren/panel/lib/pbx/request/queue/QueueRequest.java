package com.evleren.panel.lib.pbx.request.queue;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.Queue;

/**
 * Does not make sense to have a queue request without the queue
 */
public class QueueRequest extends PermissibleRequest {

	/**
	 * Does not make sense to have a queue request without the queue
	 */
	private String queueId;

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no inputs.
	 */
	public QueueRequest() {
		// queueId stays null here.
		super();
	}

	/**
	 * @param user
	 *            user who made request
	 * @param queue
	 *            queue associated with this request
	 */
	public QueueRequest(User user, Queue queue) {
		// Only queue.getId() is kept, so the request holds a string rather than the Queue; a null
		// queue throws NullPointerException after super(user) has run.
		super(user);
		this.queueId = queue.getId();
	}

	/**
	 * @return the queue id
	 */
	public String getQueueId() {
		return queueId;
	}
}
