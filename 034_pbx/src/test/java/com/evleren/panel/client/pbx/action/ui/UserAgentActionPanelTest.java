/*
 * Builds a UserAgentActionPanel on a fixture with no user and no modules, and feeds it a proxy
 * queue selection item. It clicks the penalty set button with an empty field, then searches the
 * component tree for the error label and checks that it is shown with the invalid-penalty message
 * key.
 */
package com.evleren.panel.client.pbx.action.ui;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Clicking the penalty set button with an empty field shows the invalid-penalty label instead of failing.
 */
public class UserAgentActionPanelTest {

	@Test
	public void emptyPenaltyShowsTheErrorLabel() {
		// No user and a null for every module: the click path must not depend on either.
		final ClientRootUI rootUI = new ClientRootUIFixture(null, clazz -> null);
		final UserAgentActionPanel panel = new UserAgentActionPanel(rootUI);
		new VerticalLayout().addComponent(panel);
		// isLoggedIn answers false, every other boolean method true, int methods 0 and everything
		// else null.
		panel.setQueueSelectionItem((UserQueueSelectionPanel.QueueSelectionItem) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UserQueueSelectionPanel.QueueSelectionItem.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? !method.getName().equals("isLoggedIn")
						: method.getReturnType() == int.class ? 0 : null));
		// An empty value, which is not a number, is the input under test.
		panel.getPenaltyField().setValue("");

		((Button) find(panel, Button.class, "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PenalyFeildSetButtonLabel")).click();

		// A null caption makes find match by the "error-label" style instead.
		final Label errorLabel = (Label) find(panel, Label.class, null);
		assertTrue(errorLabel.isVisible());
		// The fixture's __ returns the key itself, so the shown text ends with the message key.
		assertTrue(errorLabel.getValue().endsWith("InvalidPenaltyMessage"));
	}

	/**
	 * Depth-first search returning the first component of the given type. A component matches by
	 * exact caption, or by an "error-label" style when caption is null, and the search gives null
	 * when nothing matches.
	 */
	private static Component find(Component component, Class<?> type, String caption) {
		if (type.isInstance(component) && (caption == null ? component.getStyleName().contains("error-label")
				: caption.equals(component.getCaption()))) {
			return component;
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				final Component found = find(child, type, caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
