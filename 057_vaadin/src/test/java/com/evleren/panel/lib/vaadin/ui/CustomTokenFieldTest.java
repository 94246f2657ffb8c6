/*
 * Checks that CustomTokenField reports token changes through its change listener and captions each
 * token button with the bean's displayName. Adding the same bean twice gives one ADD event. A bean
 * outside the container can still be added. Clicking a token's button removes it with a REMOVE
 * event.
 */
package com.evleren.panel.lib.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CustomTokenFieldTest {

	public static class Group {
		private String displayName;

		public Group(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	@Test
	public void reportsTokenChangesAndNamesTokensByTheirBean() {
		Group sales = new Group("Sales");
		BeanItemContainer<Group> choices = new BeanItemContainer<Group>(Group.class, Collections.singleton(sales));
		CustomTokenField field = new CustomTokenField("Groups");
		field.setContainerDataSource(choices);
		field.setTokenCaptionPropertyId("displayName");
		final List<String> events = new ArrayList<String>();
		field.addChangeListener(event -> {
			events.add(event.getType() + " " + ((Group) event.getSource()).getDisplayName());
			// Each reported bean is removed from the choices, yet Sales is still in the field's
			// value at the end. Removing Support, which the container never held, does nothing.
			choices.removeItem(event.getSource());
		});

		field.addToken(sales);
		// The second add of the same bean produces no event; only one "ADD Sales" is expected.
		field.addToken(sales);
		Group support = new Group("Support");
		field.addToken(support);
		Button supportButton = null;
		// The field's first child is the layout of token buttons; Support's button is found by the
		// caption taken from its displayName.
		for (Component component : (CssLayout) field.iterator().next()) {
			if ("Support".equals(component.getCaption())) {
				supportButton = (Button) component;
			}
		}
		supportButton.click();

		assertEquals(Collections.singleton(sales), field.getValue());
		assertEquals(Arrays.asList("ADD Sales", "ADD Support", "REMOVE Support"), events);
	}
}
