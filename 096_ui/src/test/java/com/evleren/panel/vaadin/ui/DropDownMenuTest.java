/*
 * Checks that a menu click finds its item by id even when two items share a name, and that a click
 * after all items are removed still fires, with a null item.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.shared.ui.DropDownMenuItem;
import com.vaadin.event.MouseEvents;
import com.vaadin.shared.MouseEventDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DropDownMenuTest {

	@Test
	public void clicksResolveToTheMenuItemsById() {
		final List<DropDownMenuItem> clicked = new ArrayList<DropDownMenuItem>();
		DropDownMenu menu = new DropDownMenu();
		menu.addMenuItemClickListener(new DropDownMenu.MenuItemClickListener() {
			@Override
			public void click(MouseEvents.ClickEvent event) {
				clicked.add(((DropDownMenu.MenuItemClickEvent) event).getItem());
			}
		});
		menu.addMenuItem("Bob", "User");
		DropDownMenuItem second = menu.addMenuItem("Bob", "Extension");

		menu.rpc.menuItemClicked(second.getId(), new MouseEventDetails());
		menu.removeAllMenuItems();
		menu.rpc.menuItemClicked(second.getId(), new MouseEventDetails());

		// The null entry comes from the second click, made after removeAllMenuItems.
		assertEquals(Arrays.asList(second, null), clicked);
	}
}
