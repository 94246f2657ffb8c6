/*
 * Checks that a click on a call button reaches the button item listener with its own item, and
 * that a removed button leaves the layout.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.shared.ui.CallButtonItem;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CallComponentTest {

	@Test
	public void buttonClicksNameTheirItem() {
		final List<CallButtonItem> clicked = new ArrayList<CallButtonItem>();
		CallComponent call = new CallComponent();
		call.addCallButtonItemClickListener(new CallComponent.CallButtonItemClickListener() {
			@Override
			public void click(MouseEvents.ClickEvent event) {
				clicked.add(((CallComponent.CallButtonItemClickEvent) event).getItem());
			}
		});
		CallButtonItem hangup = call.addCallButtonItem(new ThemeResource("hangup.png"));
		CallButtonItem hold = call.addCallButtonItem(new ThemeResource("hold.png"));
		call.removeCallButtonItem(hangup);

		// The component's first child is a horizontal layout, and its fourth component holds the
		// buttons. After one of the two buttons is removed, one remains, and clicking it must
		// report the item that was kept.
		CssLayout buttons = (CssLayout) ((HorizontalLayout) call.iterator().next()).getComponent(3);
		assertEquals(1, buttons.getComponentCount());
		((Button) buttons.getComponent(0)).click();

		assertEquals(Arrays.asList(hold), clicked);
	}
}
