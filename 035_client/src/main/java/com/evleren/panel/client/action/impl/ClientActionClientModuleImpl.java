/*
 * Hot keys map to their actions, so a key dispatched by the root UI finds its action. Add and
 * remove update both structures under the instance lock, then rebuild the layout inside
 * rootUI.access from a snapshot. startup hands the layout to the main workspace and registers this
 * module as an action handler; shutdown undoes both before the base shutdown.
 */
package com.evleren.panel.client.action.impl;

import com.vaadin.event.Action;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the client actions in sort order in the main workspace's action area, and exposes their
 * hot keys as actions of the root UI.
 */
public class ClientActionClientModuleImpl extends BaseClientModule implements ClientActionClientModule, Action.Handler {
	private static final Logger logger = LoggerFactory.getLogger(ClientActionClientModuleImpl.class);

	/**
	 * Ordered by ClientAction.compareTo, which breaks sort-order ties by identity hash, so two
	 * distinct actions with the same sort order are both kept.
	 */
	private final SortedSet<ClientAction> actions = new TreeSet<ClientAction>();
	/**
	 * Keyed by hot key: an action registered with a hot key equal to an earlier one's replaces
	 * that earlier mapping.
	 */
	private final Map<Action, ClientAction> actionToClientAction = new BPConcurrentHashMap<Action, ClientAction>();

	private final HorizontalLayout layout = new HorizontalLayout();

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		layout.setSpacing(true);
		layout.addStyleName("client-actions");
		final MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
		if (mainWorkspace != null) {
			mainWorkspace.setClientActionComponent(layout);
		} else {
			logger.error("Cannot load main workspace.");
		}
		rootUI.addActionHandler(this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		rootUI.removeActionHandler(this);
		final MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
		if (mainWorkspace != null) {
			mainWorkspace.setClientActionComponent(null);
		}
		super.shutdown(context);
	}

	@Override
	public synchronized void addClientAction(ClientAction action) {
		logger.debug("{}: Registering client action: {}", rootUI.hashCode(), action);
		actions.add(action);
		actionToClientAction.put(action.getActionHotKey(), action);
		resetLayout();
	}

	@Override
	public synchronized void removeClientAction(ClientAction action) {
		logger.debug("{}: Unregistering client action: {}", rootUI.hashCode(), action);
		// Removal looks up the hot key the action returns now, so the mapping for that key is
		// dropped whichever action it pointed to.
		actionToClientAction.remove(action.getActionHotKey());
		actions.remove(action);
		resetLayout();
	}

	/**
	 * Refills the layout with the action components in set order.
	 */
	private void resetLayout() {
		// The copy is taken while the synchronized caller holds the lock, so the deferred access
		// task works on a fixed list even if actions changes before it runs.
		final List<ClientAction> current = new ArrayList<ClientAction>(actions);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				layout.removeAllComponents();
				for (ClientAction action : current) {
					// getComponent may build the component on its first call, as
					// LicensedClientPopupAction does.
					final Component component = action.getComponent();
					layout.addComponent(component);
				}
			}
		});
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		// Returns a fresh array of the current hot keys, in the map's iteration order.
		return actionToClientAction.keySet().toArray(new Action[actionToClientAction.size()]);
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		// An action without a mapping, such as one removed after getActions ran, is only logged.
		final ClientAction clientAction = actionToClientAction.get(action);
		if (clientAction != null) {
			clientAction.onAction();
		} else {
			logger.warn("{}: handleAction invoked with invalid action: {}", rootUI.hashCode(), action);
		}
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		return ClientActionClientModule.class;
	}
}
