/*
 * Shows whether an extension has any agents and opens an agent menu when clicked. The icon
 * switches between an off image and an on image. init computes the icon from the extension's
 * current agents before it listens to the extension's "agent" collection, and every change to that
 * collection recomputes the icon. A click replaces any menu left open by an earlier click with a
 * fresh AgentMenu placed at the click position. destroy only unregisters the collection listener.
 */
package com.evleren.panel.client.pbx.account.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.XAbstractUserAccountAction;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.pbx.account.action.ui.AgentMenu;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.vaadin.ui.UserComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAccountAgentAction extends XAbstractUserAccountAction implements
	CollectionChangeListener {
    /**
     * Translation key that getToolTip resolves through the root UI on every call, so the text
     * follows the UI's current translation.
     */
    final static private String TOOL_TIP = "com_evleren_panel_client_pbx_account_action_XAccountAgentAction_ToolTip";

    private static final Logger logger = LoggerFactory
	    .getLogger(XAccountAgentAction.class);

    private final PBXModel pbxModel;

    private final Extension extension;

    private final ThemeResource agentOffIcon = new ThemeResource(
	    "images/agent.png");

    private final ThemeResource agentOnIcon = new ThemeResource(
	    "images/agent_on.png");

    /**
     * Starts as the off icon, so the first updateState in init reports a change from off to
     * whatever the agents map shows.
     */
    private ThemeResource currentIcon = this.agentOffIcon;

    /**
     * Holds the menu from the last click so the next click can remove it, which keeps at most one
     * agent menu attached from this action.
     */
    private AgentMenu previousMenu;

    public XAccountAgentAction(final XUserAccount userAccount,
	    final PBXModel pbxModel, final Extension extension) {
	super(userAccount);
	this.pbxModel = pbxModel;
	this.extension = extension;
    }

    @Override
    public void init(final ClientRootUI app, final User user) {
	super.init(app, user);

	// The icon is set from the present agents before the listener is added, because only later
	// changes produce events.
	this.updateState();

	this.extension.addCollectionChangeListener("agent", this);
    }

    @Override
    public void destroy() {
	this.extension.removeCollectionChangeListener("agent", this);
    }

    /**
     * Switches the icon depending on whether the extension has agents.
     */
    private void updateState() {
	XAccountAgentAction.logger.debug("Updating state");

	// Java evaluates arguments left to right, so the first argument is the old icon and the
	// assignment in the second yields the new one. When an extension with no agents gains its
	// first, the event goes from the off icon to the on icon.
	this.fireIconUpdateEvent(
		this.currentIcon,
		this.currentIcon = this.extension.getAgents().values().isEmpty() ? this.agentOffIcon
			: this.agentOnIcon);
    }

    @Override
    public Resource getIcon() {
	return this.currentIcon;
    }

    @Override
    public int getSortOrder() {
	// Agent 30, DND 40 and voicemail 50 give these three actions a fixed relative order.
	return 30;
    }

    @Override
    public String getToolTip() {
	return this.rootUI
		.__(XAccountAgentAction.TOOL_TIP);
    }

    @Override
    public void onClick(final MouseEvents.ClickEvent event) {
	if (this.previousMenu != null) {
	    this.previousMenu.remove();
	}
	final AgentMenu menu = new AgentMenu(this.rootUI, this.pbxModel,
		this.extension);
	this.previousMenu = menu;
	// Assumes the clicked component is an AbstractClientConnector, or the cast throws.
	menu.setAsContextMenuOf((AbstractClientConnector) event.getComponent());
	// The menu is opened explicitly at the click coordinates below rather than by the connector
	// itself.
	menu.setOpenAutomatically(false);
	menu.open(event.getClientX(), event.getClientY());
    }

    /**
     * Drops on this action are ignored.
     */
    @Override
    public void onDrop(final UserComponent.ObjectDropEvent event) {
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
	// Adds and removals are not applied one by one; the state is always recomputed from the whole
	// agents map.
	this.updateState();
    }
}
