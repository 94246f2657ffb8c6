package com.evleren.panel.client.action;

import com.vaadin.event.Action;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.module.ViewClientModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.vaadin.popupbutton.PopupButton;

/**
 * A client action module shown as a popup button. The popup holds the licensed component only
 * while the current user holds a full license; otherwise the button is disabled. Cancelling the
 * action panel closes the popup.
 */
public abstract class LicensedClientPopupAction extends ClientAction implements ViewClientModule, PropertyChangeListener, ActionPanelCloseListener {

	protected ClientRootUI rootUI;

	private PopupButton button;

	public void startup(ComponentContext context) {
		final Object rootUIObj = context.getProperties().get(BaseClientModule.PARAM_ROOT_UI);
		if (!(rootUIObj instanceof ClientRootUI)) {
			throw new IllegalArgumentException("No ClientRootUI provided.");
		}
		rootUI = (ClientRootUI) rootUIObj;
		button = new PopupButton();
		rootUI.getCurrentUser().addPropertyChangeListener("full", this);
	}

	public void shutdown(ComponentContext context) {
		rootUI.getCurrentUser().removePropertyChangeListener("full", this);
	}

	public abstract String getDisplayName();

	public abstract String getDescription();

	protected abstract Component getLicensedComponent();

	/**
	 * Built on first use, after the subclass's startup made its licensed component.
	 */
	@Override
	public Component getComponent() {
		if (button.getCaption() == null) {
			updateContent();
		}
		return button;
	}

	@Override
	public void onAction() {
		if (button.isVisible() && button.isEnabled()) {
			button.setPopupVisible(true);
		}
	}

	public void setVisible(boolean visible) {
		button.setVisible(visible);
	}

	private void updateContent() {
		button.setCaption(getDisplayName());
		button.setDescription(getDescription());
		final boolean full = rootUI.getCurrentUser().isFull();
		button.setEnabled(full);
		final Component content = full ? getLicensedComponent() : null;
		if (content instanceof ActionPanel) {
			((ActionPanel) content).setActionPanelCloseListener(this);
		}
		button.setContent(content);
	}

	/**
	 * The panel was cancelled: its popup closes.
	 */
	@Override
	public void cancel() {
		button.setPopupVisible(false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				updateContent();
			}
		});
	}

	@Override
	public abstract Action getActionHotKey();
}
