/*
 * Ties one ClientRootUI's client actions to both a layout and keyboard shortcuts. init registers
 * this object as the UI's action handler and then as a listener with ClientActionProviderManager;
 * while that call runs, the initializing flag makes resetLayout return, and a single rebuild
 * follows. Each later registration or unregistration updates the sorted action set and the hot-key
 * map, then rebuilds the layout so it holds exactly the registered actions' components.
 * handleAction maps a fired hot key back to its ClientAction, showing popup components through the
 * UI's access method and calling onAction for everything else; shutdown reverses init.
 */
package com.evleren.panel.client.action;

import com.vaadin.event.Action;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ui.NotificationPopupAction;
import com.evleren.panel.client.action.ui.PopupAction;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientActionManager implements ClientActionListener, Action.Handler {

	private static final long			serialVersionUID		= 3503011841996549897L;
	/*****************************************************************
	 ****************************** FIELDS ***************************
	 *****************************************************************/
	private static final Logger			logger					= LoggerFactory.getLogger(ClientActionManager.class);

	private final ClientRootUI			app;

	/**
	 * A TreeSet keeps actions in their sort order, which resetLayout uses, and drops any action
	 * that compares equal to one already present.
	 */
	private final SortedSet<ClientAction>	actions					= new TreeSet<ClientAction>();
	/**
	 * Maps each action's hot key to its owner; getActions exposes the keys and handleAction
	 * resolves them, and a later action with the same hot key replaces the earlier entry.
	 */
	private final Map<Action, ClientAction>	actionToClientAction	= new BPConcurrentHashMap<Action, ClientAction>();

	/**
	 * Null until setLayout is called; resetLayout does nothing while it is null.
	 */
	private Layout						layout;

	/**
	 * True only while registerListener runs in init, so registration callbacks then update the set
	 * and map without rebuilding the layout.
	 */
	private boolean						initializing;

	/*****************************************************************
	 *************************** INITIALIZATION **********************
	 *****************************************************************/
	public ClientActionManager(ClientRootUI rootUI) {
		app = rootUI;
	}

	/*
	 * Initialize action definitions
	 */
	public void init() {
		logger.debug("{}: Initializing ClientActionManager", app.hashCode());

		/* Add to root ui. */
		app.addActionHandler(this);

		/* initialize the ClientAction definitions. */
		initializing = true;
		ClientActionProviderManager.registerListener(app, this);
		initializing = false;

		resetLayout();
	}

	public void shutdown() {
		ClientActionProviderManager.unregisterListener(app, this);
		app.removeActionHandler(this);
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
		// Rebuilds into the new layout; the previous layout keeps whatever components it already
		// held.
		resetLayout();
	}

	public Layout getLayout() {
		return layout;
	}

	public Set<ClientAction> getRegisteredActions() {
		// A read-only view that reflects later registrations rather than a copy.
		return Collections.unmodifiableSet(actions);
	}

	/*****************************************************************
	 ********************* MANAGING ACTION REGISTRATION **************
	 *****************************************************************/
	@Override
	public synchronized void clientActionRegistered(ClientAction action) {
		logger.debug("{}: Registering client action: {}", app.hashCode(), action);
		actions.add(action);
		actionToClientAction.put(action.getActionHotKey(), action);
		resetLayout();
	}

	@Override
	public synchronized void clientActionUnregistered(ClientAction action) {
		logger.debug("{}: Unregistering client action: {}", app.hashCode(), action);
		actionToClientAction.remove(action.getActionHotKey());
		actions.remove(action);
		resetLayout();
	}

	/**
	 * Marks every current child as dead, then, for each action in set order, unmarks and adds its
	 * component; whatever is still marked, including components not owned by any action, is
	 * removed.
	 */
	private synchronized void resetLayout() {
		if (layout == null || initializing)
			return;
		Set<Component> deadComponents = new HashSet<Component>();

		Iterator<Component> componentIter = layout.iterator();
		while (componentIter.hasNext()) {
			deadComponents.add(componentIter.next());
		}

		for (ClientAction action : actions) {
			deadComponents.remove(action.getComponent());
			layout.addComponent(action.getComponent());

		}

		for (Component c : deadComponents) {
			layout.removeComponent(c);
		}
	}

	/*****************************************************************
	 ***************************** ACTIONS ***************************
	 *****************************************************************/
	@Override
	public Action[] getActions(Object target, Object sender) {
		// Returns the same hot keys whatever the target and sender are.
		return actionToClientAction.keySet().toArray(new Action[actionToClientAction.size()]);
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		logger.debug("{}: Handling action {}", app.hashCode(), action);
		ClientAction clientAction = actionToClientAction.get(action);
		if (clientAction != null) {
			// Popup components are shown through the UI's access method instead of calling
			// onAction.
			if (clientAction.getComponent() instanceof PopupAction) {
				logger.debug("{}: Showing PopupAction: {}", app.hashCode(), clientAction);
				final PopupAction popupAction = (PopupAction)clientAction.getComponent();
				app.access(new Runnable() {
					@Override
					public void run() {
						popupAction.setPopupVisible(true);
					}
				});
			} else if (clientAction.getComponent() instanceof NotificationPopupAction) {
				logger.debug("{}: Showing PopupAction: {}", app.hashCode(), clientAction);
				final NotificationPopupAction popupAction = (NotificationPopupAction)clientAction.getComponent();
				app.access(new Runnable() {
					@Override
					public void run() {
						popupAction.setPopupVisible(true);
					}
				});
			} else
				clientAction.onAction();
		} else
			logger.warn("{}: handleAction invoked with invalid action: {}", app.hashCode(), action);
	}

}
