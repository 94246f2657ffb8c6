/*
 * Lists the calls a screen makes to reach the servers, and is found through UIModule like other
 * modules. It covers listener registration for events by id and for models by key, plus two send
 * methods.
 */
package com.evleren.panel.lib.vaadin.module.communication;

import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.util.concurrent.Future;

/**
 * The UI module through which a screen talks to the servers: requests, actions, events and
 * models.
 */
public interface CommunicationModule extends UIModule {

	void addEventListener(String eventId, EventSubscriber.EventListener listener);

	void removeEventListener(String eventId, EventSubscriber.EventListener listener);

	void addModelListener(String key, ModelClient.ModelListener listener);

	void removeModelListener(String key, ModelClient.ModelListener modelListener);

	/**
	 * A request goes to a request channel, takes a callback and returns a Future of its Reply. An
	 * action goes to an action channel and returns nothing.
	 */
	Future<Reply> send(String requestChannel, Request request, RequestClient.Callback callback);

	void send(String actionChannel, Action action);
}
