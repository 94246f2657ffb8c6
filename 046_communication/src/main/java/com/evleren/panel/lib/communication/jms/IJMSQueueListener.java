/*
 * Receives queue messages; handleRequestMessage returns the reply, or null to send none.
 */
package com.evleren.panel.lib.communication.jms;

import javax.jms.Message;

public interface IJMSQueueListener {
	public void handleMessage(Message message);

	public Message handleRequestMessage(Message message);
}
