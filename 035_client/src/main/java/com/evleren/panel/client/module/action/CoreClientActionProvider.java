/*
 * Gives each registered action listener its own freshly built set of client actions, here a single
 * MyStreamAction bound to the application UI, and reports them back as unregistered when the
 * listener leaves. startup must run first with a ClientRootUI under "app", because registration
 * logs with it and builds the actions from it. The map keyed by listener remembers which set each
 * listener received, so unregistration reports exactly those action instances.
 */
package com.evleren.panel.client.module.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ClientActionListener;
import com.evleren.panel.client.action.ClientActionProvider;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreClientActionProvider implements ClientActionProvider {
	private final static Logger logger=LoggerFactory.getLogger(CoreClientActionProvider.class);

	private ClientRootUI app;
	private final Map<ClientActionListener,Set<ClientAction>> actions=new BPConcurrentHashMap<ClientActionListener,Set<ClientAction>>();
	
	public void startup(Map<String, Object> properties) {
		// app
		Object appObj=properties.get("app");
		// Anything other than a ClientRootUI under "app", including a missing entry, aborts
		// startup, since every later call depends on app.
		if (appObj instanceof ClientRootUI) app=(ClientRootUI)appObj;
		else throw new IllegalArgumentException("No ClientApplication provided.");
		
		logger.debug("{}: Starting up CoreClientActionProvider",app.hashCode());
	}

	@Override
	public void registerClientActionListener(ClientActionListener listener) {
		logger.debug("{}: Registering ClientActionListener: {}",app.hashCode(),listener);
		// A new set is built per listener, so listeners never share action instances or their UI
		// components.
		Set<ClientAction> actions=buildActions();
		this.actions.put(listener, actions);
		for (ClientAction action : actions) {
			listener.clientActionRegistered(action);
		}
	}

	@Override
	public void unregisterClientActionListener(ClientActionListener listener) {
		logger.debug("{}: Unregistering ClientActionListener: {}",app.hashCode(),listener);
		// Expects a listener that is currently registered; the returned set is the one handed out
		// at registration.
		Set<ClientAction> actions=this.actions.remove(listener);
		for (ClientAction action : actions) {
			listener.clientActionUnregistered(action);
		}
	}


	private Set<ClientAction> buildActions() {
		Set<ClientAction> actions=new CopyOnWriteArraySet<ClientAction>();
		
		actions.add(new MyStreamAction(app));
		
		return actions;
	}

}
