/*
 * Wires the AMI proxy into the OSGi runtime. The component framework binds the communication
 * services into static fields, and activate then builds and starts the AMIProxy, which reaches
 * those services through the static getters. Deactivation stops the proxy and shuts down the
 * executor, and a failed start runs the same teardown before rethrowing.
 */
package com.evleren.panel.proxy.asterisk;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.communication.util.ICommunicationManagerService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator {

	/**
	 * Static so AMIProxy and its inner listeners can reach these without a reference to this
	 * component.
	 */
	private static BundleContext context;
	private static AMIProxy proxy;

	private static ExecutorService executorService;

	private static CommunicationManager communicationManager;
	private static ModelClient modelClient;
	private static ModelServer modelServer;
	private static RequestServer requestServer;
	private static EventPublisher eventPublisher;

	private static Logger logger = LoggerFactory.getLogger(Activator.class);

	/**
	 * The proxy constructor uses the communication manager and request server, so those services
	 * must be bound before this runs.
	 */
	public void activate(ComponentContext componentContext) throws Exception {
		context = componentContext.getBundleContext();

		executorService = Executors.newCachedThreadPool();

		try {
			proxy = new AMIProxy(executorService);
			proxy.start();
		} catch (Exception e) {
			logger.error("Failed to start proxy", e);
			// Stops what was started and shuts down the executor before the exception is passed
			// back to the framework.
			deactivate(componentContext);
			throw e;
		}
	}

	public void deactivate(ComponentContext componentContext) {
		if (proxy != null) {
			try {
				// A failure here is only logged so that the executor is still shut down.
				proxy.stop();
			} catch (Exception e) {
				logger.error("Failed to stop the ami proxy");
			}
		}

		if (executorService != null) {
			executorService.shutdown();
		}
	}

	public void bindCommunicationManagerService(ICommunicationManagerService communicationManagerService) {
		communicationManager = communicationManagerService.getCommunicationManager();
	}

	public void unbindCommunicationManagerService(ICommunicationManagerService communicationManagerService) {
		communicationManager = null;
	}

	public void bindModelClient(ModelClient modelClient) {
		Activator.modelClient = modelClient;
	}

	public void bindModelServer(ModelServer modelServer) {
		Activator.modelServer = modelServer;
	}

	public void bindRequestServer(RequestServer requestServer) {
		Activator.requestServer = requestServer;
	}

	public void bindEventPublisher(EventPublisher eventPublisher) {
		Activator.eventPublisher = eventPublisher;
	}

	public static BundleContext getContext() {
		return context;
	}

	public static CommunicationManager getCommunicationManager() {
		return communicationManager;
	}

	public static ModelClient getModelClient() {
		return modelClient;
	}

	public static ModelServer getModelServer() {
		return modelServer;
	}

	public static RequestServer getRequestServer() {
		return requestServer;
	}

	public static EventPublisher getEventPublisher() {
		return eventPublisher;
	}
}
