/*
 * Adds a queue entry, bound to the Q key, to the client action module and shows it only when the
 * queue presenter has at least one extension and at least one agent. startup creates the presenter
 * over rootUI, subscribes to its queue callbacks, builds the shortcut, registers the action and
 * calls updateQueueAction. Every extension or queue callback that can affect those counts calls
 * updateQueueAction again; the selection and property callbacks do nothing. The display name also
 * reflects presenter state, adding the logged-in agent count when it is above zero.
 */
package com.evleren.panel.client.pbx.action;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.evleren.panel.client.action.ClientActionClientModule;
import com.evleren.panel.client.action.LicensedClientPopupAction;
import com.evleren.panel.client.pbx.action.ui.QueuePresenter;
import com.evleren.panel.client.pbx.action.ui.UserExtensionSelectionPresenter;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;

import org.osgi.service.component.ComponentContext;

public class ClientQueueAction extends LicensedClientPopupAction implements
		QueuePresenter.QueueExtensionListener, UserExtensionSelectionPresenter.UserExtensionSelectionListener {

	private final static String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.client_action.queue";
	private final static String QUEUE_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ClientQueueAction_QueueDescriptionLabel";
	/**
	 * The Q shortcut created in startup; getActionHotKey returns it and getDescription reads its
	 * caption.
	 */
	private final static String QUEUE_LABEL = "com_evleren_panel_client_pbx_action_ClientQueueAction_QueueLabel";		private Action action;
	private QueuePresenter queuePresenter;
	/**
	 * Holds the module looked up in startup; it stays null when no module is present. shutdown
	 * looks the module up again instead of reading this field.
	 */
	private ClientActionClientModule clientActionModule;

	public void startup(ComponentContext context) {
		super.startup(context);

		queuePresenter = new QueuePresenter();
		queuePresenter.init(rootUI);
		queuePresenter.addQueueListener(this);

		action = new ShortcutAction("Q", null, KeyCode.Q, null);
		clientActionModule = rootUI.getModule(ClientActionClientModule.class);
		if (clientActionModule != null) {
			clientActionModule.addClientAction(this);
		}
		// The first visibility is set at startup from the presenter's current extension and agent
		// counts.
		updateQueueAction();
	}

	public void shutdown(ComponentContext context) {
		ClientActionClientModule module = rootUI.getModule(ClientActionClientModule.class);
		if (module != null) {
			module.removeClientAction(this);
		}
		// The presenter is destroyed before super.shutdown, the reverse of the order used in
		// startup.
		queuePresenter.destroy();
		super.shutdown(context);
	}

	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return getClass();
	}

	@Override
	public int getSortOrder() {
		return 10;
	}

	public Action getActionHotKey() {
		return action;
	}

	/**
	 * Builds the label on each call, so it tracks the presenter. With 3 logged-in agents the
	 * result is the translated label followed by " (3)"; with 0 the count is left off. The count
	 * is read twice, once for the test and once for the text.
	 */
	public String getDisplayName() {
		int agentLoginCount = queuePresenter.getLoggedInAgentCount();
		return rootUI.__(QUEUE_LABEL)
				+ (agentLoginCount > 0 ? (" (" + queuePresenter
						.getLoggedInAgentCount() + ")") : "");
	}

	public String getDescription() {
		// Needs the shortcut from startup; with caption Q the description ends in " (Q)".
		return rootUI.__(QUEUE_DESCRIPTION_LABEL)+" ("+action.getCaption()+")";
	}

	@Override
	protected Component getLicensedComponent() {
		return queuePresenter.getView();
	}

	@Override
	public void extensionPermissionChanged(Extension e, String permission,
			boolean newValue) {
		// Permission, add, remove, change and queue callbacks all funnel into updateQueueAction,
		// because any of them may change the extension or agent counts.
		updateQueueAction();
	}

	@Override
	public void extensionAdded(Extension e) {
		updateQueueAction();
	}

	@Override
	public void extensionRemoved(Extension e) {
		updateQueueAction();

	}

	@Override
	public void extensionChanged(Extension e) {
		updateQueueAction();
	}

	@Override
	public void queueChanged() {
		updateQueueAction();

	}

	@Override
	public void extensionSelected(Extension extension) {
	}

	@Override
	public void extensionPropertyChanged(PropertyChangeEvent evt) {
	}

	/**
	 * Both counts must be positive. For example, 2 extensions with 0 agents hides the action, and
	 * 2 extensions with 1 agent shows it.
	 */
	public void updateQueueAction() {
		setVisible(queuePresenter.extensionCount() > 0
				&& queuePresenter.agentCount() > 0);
	}
}
