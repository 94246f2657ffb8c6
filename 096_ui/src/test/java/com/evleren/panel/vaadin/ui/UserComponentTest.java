/*
 * Drives a user component through its server RPC object, its drop handler and its transferable
 * with no client attached, and records what the listeners receive in one shared list.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evleren.panel.vaadin.shared.ui.UserAccountPopupItem;
import com.evleren.panel.vaadin.shared.ui.UserButtonItem;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.MouseEventDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UserComponentTest {

	private final UserComponent component = new UserComponent();
	private final List<Object> received = new ArrayList<Object>();

	@Test
	public void itemClicksReachTheListenersOfTheirKind() {
		UserAccountPopupItem account = component.addUserAccountPopupItem("Bob", "User");
		UserButtonItem first = component.addUserButtonItem(new ThemeResource("a.png"));
		// The inserted button goes first in the list, yet clicks still find both buttons by id.
		UserButtonItem inserted = component.insertUserButtonItem(new ThemeResource("b.png"), 0);
		component.addUserAccountPopupItemClickListener(new UserComponent.UserAccountPopupItemClickListener() {
			@Override
			public void click(MouseEvents.ClickEvent event) {
				received.add(((UserComponent.UserComponentItemClickEvent) event).getItem());
			}
		});
		component.addUserButtonItemClickListener(new UserComponent.UserButtonItemClickListener() {
			@Override
			public void click(MouseEvents.ClickEvent event) {
				received.add(((UserComponent.UserButtonItemClickEvent) event).getItem());
			}
		});

		component.rpc.accountPopupItemClicked(account.getId(), new MouseEventDetails());
		component.rpc.userButtonItemClicked(first.getId(), new MouseEventDetails());
		component.rpc.userButtonItemClicked(inserted.getId(), new MouseEventDetails());
		// Once the first button is removed its id no longer resolves, so the last click adds
		// nothing.
		component.removeUserButtonItem(first);
		component.rpc.userButtonItemClicked(first.getId(), new MouseEventDetails());

		assertEquals(Arrays.<Object> asList(account, first, inserted), received);
	}

	@Test
	public void dropsOfAcceptedObjectsReachListenersWithTheTargetItem() {
		UserAccountPopupItem account = component.addUserAccountPopupItem("Bob", "User");
		// Only strings are accepted, so the Integer 42 dropped on the account is ignored.
		component.setAcceptedDropClasses(new Class<?>[] { String.class });
		component.addObjectDropListener(new UserComponent.ObjectDropListener() {
			@Override
			public void onDrop(UserComponent.ObjectDropEvent event) {
				received.add(event.getDropObject());
				received.add(event.getDropItem());
			}
		});

		// Each accepted drop records the object and then the target item. A drop without an item
		// id records null as the item.
		drop(new DragAndDropComponent(new Class<?>[0], "call"), account.getId());
		drop(new DragAndDropComponent(new Class<?>[0], "user"), null);
		drop(new DragAndDropComponent(new Class<?>[0], 42), account.getId());

		assertEquals(Arrays.<Object> asList("call", account, "user", null), received);
	}

	@Test
	public void dragCarriesConversationOrUserObject() {
		component.setUserDragObject("user");
		component.setConvDragObject("conversation");
		Map<String, Object> raw = new HashMap<String, Object>();
		assertEquals("user", component.getTransferable(raw).getObject());
		// A true conversation flag switches to the conversation object. With the user object
		// cleared and no flag, the transferable carries null.
		raw.put(UserComponent.DRAG_CONVERSATION, true);
		assertEquals("conversation", component.getTransferable(raw).getObject());
		component.setUserDragObject(null);
		assertNull(component.getTransferable(Collections.<String, Object> emptyMap()).getObject());
	}

	@Test
	public void convStylesAreKeptOnce() {
		// Adding "active" twice keeps one copy, and removing it leaves only "held".
		component.addConvStyle("active");
		component.addConvStyle("active");
		component.addConvStyle("held");
		component.removeConvStyle("active");
		assertEquals(Collections.singletonList("held"), component.getConvStyles());
	}

	/**
	 * Builds a drop with the item id as a Double under the key the drop handler reads, leaves that
	 * key out when there is no item, and calls the drop handler directly.
	 */
	private void drop(DragAndDropComponent source, Double itemId) {
		Map<String, Object> details = new HashMap<String, Object>();
		if (itemId != null) {
			details.put(UserComponent.DROP_ITEM_ID, itemId);
		}
		DragAndDropEvent event = new DragAndDropEvent(source.getTransferable(new HashMap<String, Object>()),
				new TargetDetailsImpl(details, component));
		component.getDropHandler().drop(event);
	}
}
