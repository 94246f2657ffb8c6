/*
 * Callbacks run when a broker connection comes up or is lost.
 */
package com.evleren.panel.lib.communication.jms;

public interface IJMSConnectionListener {
	public void connectionEstablished();

	public void connectionLost();
}
