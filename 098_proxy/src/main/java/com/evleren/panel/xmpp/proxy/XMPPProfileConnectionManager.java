/*
 * Keeps at most one XMPP profile connection for each pair of core server id and user configuration
 * id, and starts or stops these connections on request. Once the four setters have been called,
 * startup registers the manager with the request server under a fixed name. Incoming requests are
 * routed by type to a start or a stop handler, and both handlers update a two-level map. Starting
 * a pair that already has a connection stops the old connection and replaces it. Shutdown
 * unregisters the manager, stops every stored connection and empties the map.
 */
package com.evleren.panel.xmpp.proxy;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.xmpp.request.XMPPConnectionStartRequest;
import com.evleren.panel.lib.xmpp.request.XMPPConnectionStopRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMPPProfileConnectionManager implements RequestServer.RequestListener {

	private final static Logger logger = LoggerFactory.getLogger(XMPPProfileConnectionManager.class);
	
	private RequestServer requestServer;
	private EventSubscriber eventSubscriber;
	private EventPublisher eventPublisher;
	private TaskExecutorService taskExecutorService;
	
	/**
	 * The outer key is the core server id and the inner key is the user configuration id; inner
	 * maps are created on the first start for a core server and removed once their last connection
	 * is stopped.
	 */
	private final Map<String, Map<String, XMPPProfileConnection>> xmppProfileConnections = new ConcurrentHashMap<>();
	
	public void setRequestServer(RequestServer requestServer) {
		this.requestServer = requestServer;
	}
	
	public void setEventSubscriber(EventSubscriber eventSubscriber) {
		this.eventSubscriber = eventSubscriber;
	}
		
	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
	
	public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
		this.taskExecutorService = taskExecutorService;
	}	
	
	/**
	 * Needs setRequestServer to have been called first; the other collaborators are only used once
	 * a start request arrives.
	 */
	public void startup() {
		logger.debug("Starting up XMPPProfileConnectionManager");
		requestServer.registerRequestListener("com.evleren.panel.xmpp.proxy.request", this);
	}
	 
	public void shutdown() {
		logger.debug("Shutting down XMPPProfileConnectionManager");
		requestServer.unregisterRequestListener("com.evleren.panel.xmpp.proxy.request");
		// Every connection in every inner map is stopped before the map is cleared, so a later
		// startup begins with no connections.
		for (Map<String, XMPPProfileConnection> connections:xmppProfileConnections.values()) {
			for (XMPPProfileConnection connection:connections.values()) {
				connection.stop();
			}
		}
		xmppProfileConnections.clear();
	}

	@Override
	public Reply handleRequest(Request request) {
		
		if (request instanceof XMPPConnectionStartRequest) {
			return handle((XMPPConnectionStartRequest)request);
		
		} else if (request instanceof XMPPConnectionStopRequest) {
			return handle((XMPPConnectionStopRequest)request);
		}
		// A request of any other type gets a null reply.
		return null;
	}

	/**
	 * Synchronized on the manager, so one start or stop handler finishes its get-then-put on the
	 * maps before another can begin; two starts for core "A" and configuration "1" therefore leave
	 * exactly one live connection.
	 */
	private synchronized Reply handle(XMPPConnectionStartRequest request) {
		
		logger.debug("Handling XMPPConnectionStartRequest coreServerId:{} userConfigurationId:{} host:{} port:{} username:{}", 
				request.getCoreServerId(), request.getUserConfigurationId(), request.getHost(), 
				request.getPort(), request.getUsername());
		
		Map<String, XMPPProfileConnection> coreServerConnections = 
				xmppProfileConnections.get(request.getCoreServerId());
		if (coreServerConnections == null) {
			coreServerConnections = new ConcurrentHashMap<>();
			xmppProfileConnections.put(request.getCoreServerId(), coreServerConnections);
		}
		XMPPProfileConnection xmppProfileConnection =
				coreServerConnections.get(request.getUserConfigurationId());
		// Stopping the previous connection first makes a repeated start a restart rather than
		// leaving two connections running for the same pair.
		if (xmppProfileConnection != null) {
			xmppProfileConnection.stop();
		}
		xmppProfileConnection = 
				new XMPPProfileConnection(request.getCoreServerId(), 
						request.getUserConfigurationId(), request.getHost(), 
						request.getPort(), request.getUsername(), request.getPassword(), 
						request.getDomain(), request.getResource(), request.isAcceptUntrustedCerts(), 
						taskExecutorService);
		xmppProfileConnection.setEventSubscriber(eventSubscriber);
		xmppProfileConnection.setEventPublisher(eventPublisher);
		// The connection is stored before start() is called, so if start() throws, the entry
		// remains and a later stop request can still find and stop it.
		coreServerConnections.put(request.getUserConfigurationId(), xmppProfileConnection);
		
		xmppProfileConnection.start();
		return new Reply();
	}
	
	private synchronized Reply handle(XMPPConnectionStopRequest request) {
		logger.debug("Handling XMPPConnectionStopRequest coreServerId:{} userConfigurationId:{}", 
				request.getCoreServerId(), request.getUserConfigurationId());
		Map<String, XMPPProfileConnection> coreServerConnections = 
				xmppProfileConnections.get(request.getCoreServerId());
		// Stopping a pair that has no connection changes nothing and still returns an empty Reply.
		if (coreServerConnections != null) {
			XMPPProfileConnection xmppProfileConnection =
					coreServerConnections.remove(request.getUserConfigurationId());
			if (xmppProfileConnection != null) {
				xmppProfileConnection.stop();
			}
			// Removing the emptied inner map leaves no core server entry without connections; the
			// next start for that core server creates a new inner map.
			if (coreServerConnections.isEmpty()) {
				xmppProfileConnections.remove(request.getCoreServerId());
			}
		}
		return new Reply();
	}

	@Override
	public void handleAction(Action action) {
		// Actions are not supported, and every call throws.
		throw new UnsupportedOperationException();
	}

}
