/*
 * Resource server instance that also carries a request identifier and, optionally, the transport
 * type, host and port of a message broker. Only setRequestIdentifier fires a property change; the
 * broker fields have no setters.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.util.CommunicationManager.TransportType;

public class TokenizedResourceServerInstance extends ResourceServerInstance {

	private static final long serialVersionUID = 4934245793319965935L;

	private String requestIdentifier;

	/**
	 * The transport, host and port are set only by the six-argument constructor; otherwise they
	 * stay null, null and 0.
	 */
	private TransportType transportType;

	private String brokerHost;

	private int brokerPort;

	public TokenizedResourceServerInstance() {
		super();
	}

	public TokenizedResourceServerInstance(String slug, String resourceDirectory, String requestIdentifier) {
		super(slug, resourceDirectory);

		this.requestIdentifier = requestIdentifier;
	}

	/**
	 * Also names the broker through which the token requests arrive.
	 */
	public TokenizedResourceServerInstance(String slug, String resourceDirectory, String requestIdentifier,
			TransportType transportType, String brokerHost, int brokerPort) {
		// Delegates to the three-argument constructor so the slug, resource directory and
		// identifier are set in one place before the broker fields.
		this(slug, resourceDirectory, requestIdentifier);

		this.transportType = transportType;
		this.brokerHost = brokerHost;
		this.brokerPort = brokerPort;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public String getBrokerHost() {
		return brokerHost;
	}

	public int getBrokerPort() {
		return brokerPort;
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		String oldValue = this.requestIdentifier;
		this.requestIdentifier = requestIdentifier;

		// Fired under "requestIdentifier" with the old and new values so listeners can follow the
		// change.
		this.getPropertyChangeSupport().firePropertyChange("requestIdentifier", oldValue, requestIdentifier);
	}

}
