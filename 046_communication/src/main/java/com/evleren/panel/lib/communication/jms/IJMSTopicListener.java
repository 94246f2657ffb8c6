/*
 * Callback for each message delivered from a topic.
 */
package com.evleren.panel.lib.communication.jms;

import javax.jms.Message;

public interface IJMSTopicListener {
	public void handleMessage(Message message);
}
