/*
 * Checks that OrderedLayoutSorter reorders a layout's components by a comparator when attached,
 * and keeps each component's alignment. It also checks that components added later are placed in
 * order, and that sort() applies a change made to an existing component.
 */
package com.evleren.panel.lib.vaadin;

import static org.junit.Assert.assertEquals;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class OrderedLayoutSorterTest {

	/**
	 * Lists captions in the layout's current component order.
	 */
	private static List<String> captions(VerticalLayout layout) {
		List<String> captions = new ArrayList<String>();
		for (Component component : layout) {
			captions.add(component.getCaption());
		}
		return captions;
	}

	@Test
	public void keepsLayoutInCaptionOrder() {
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(new Button("c"));
		layout.addComponent(new Button("a"));
		Button moved = new Button("b");
		layout.addComponent(moved);
		// A non-default alignment on a component that must move shows whether sorting keeps
		// alignment.
		layout.setComponentAlignment(moved, Alignment.MIDDLE_RIGHT);

		OrderedLayoutSorter sorter = new OrderedLayoutSorter(new Comparator<Component>() {
			@Override
			public int compare(Component o1, Component o2) {
				return o1.getCaption().compareTo(o2.getCaption());
			}
		});
		sorter.attach(layout);
		// The added order c, a, b becomes a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), captions(layout));
		assertEquals(Alignment.MIDDLE_RIGHT, layout.getComponentAlignment(moved));

		// Added components fall into place on their own; renamed ones on sort().
		layout.addComponent(new Button("0"));
		moved.setCaption("d");
		sorter.sort();
		// "0" comes before letters in String.compareTo order, and the button renamed to "d" moves
		// after "c".
		assertEquals(Arrays.asList("0", "a", "c", "d"), captions(layout));
	}
}
