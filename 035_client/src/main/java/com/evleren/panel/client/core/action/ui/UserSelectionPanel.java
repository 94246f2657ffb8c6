/*
 * The panel keeps its own full list of items in all and copies it, sorted by the items' compareTo,
 * into the bean container behind the table. The optional filter on the container then hides some
 * items from view. Each row shows two generated columns: a check box that writes back to the
 * item's selected state, and a label with its name. Setting or adding items rebuilds the whole
 * container, while removal drops the item from both lists directly.
 */
package com.evleren.panel.client.core.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.lib.core.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * User selection view: a table of the presenter's items, each with a check box for its selection
 * and its name, filtered by the presenter's filter.
 */
public class UserSelectionPanel extends CustomComponent implements ClientView<CustomComponent, UserSelectionPanel, UserSelectionPresenter> {
	private static final long serialVersionUID = 1L;

	/**
	 * A user of the selection list, with its selection state and displayed name.
	 */
	public interface UserSelectionItem extends Comparable<UserSelectionItem> {

		void destroy();

		String getName();

		void setName(String name);

		User getObject();

		boolean isSelected();

		void setSelected(boolean isSelected);
	}

	private final Table userTable = new Table();
	/**
	 * Items are their own ids, so the column generators receive the UserSelectionItem itself as
	 * itemId.
	 */
	private final BeanItemContainer<UserSelectionItem> items = new BeanItemContainer<UserSelectionItem>(UserSelectionItem.class);

	/**
	 * A copy-on-write list, so the copies made in getUserSelectionItems and refreshDisplay iterate
	 * a stable snapshot even while items are added or removed.
	 */
	private final List<UserSelectionItem> all = new CopyOnWriteArrayList<UserSelectionItem>();

	private UserSelectionPresenter presenter;

	public UserSelectionPanel(ClientRootUI rootUI, Container.Filter filter) {
		setSizeFull();

		final Panel wrapperPanel = new Panel(rootUI.__("com_evleren_panel_client_module_action_ui_UserSelectionPanel_UsersLabel"));
		wrapperPanel.setSizeFull();
		setCompositionRoot(wrapperPanel);

		final VerticalLayout innerLayout = new VerticalLayout();
		innerLayout.setSizeFull();
		wrapperPanel.setContent(innerLayout);

		userTable.setSizeFull();
		userTable.setImmediate(true);
		innerLayout.addComponent(userTable);

		// The filter is set on the container before it becomes the table's source; with a null
		// filter every item is shown.
		if (filter != null) {
			items.addContainerFilter(filter);
		}
		userTable.setContainerDataSource(items);
		userTable.addGeneratedColumn("selected", new Table.ColumnGenerator() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				final UserSelectionItem item = (UserSelectionItem) itemId;
				final CheckBox checkBox = new CheckBox();
				// The check box starts from the item's current state; a change to a null value
				// counts as unselected through Boolean.TRUE.equals.
				checkBox.setValue(item.isSelected());
				checkBox.addValueChangeListener(new Property.ValueChangeListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						item.setSelected(Boolean.TRUE.equals(event.getProperty().getValue()));
					}
				});
				return checkBox;
			}
		});
		userTable.addGeneratedColumn("displayedName", new Table.ColumnGenerator() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				// The name is read when the cell is generated, so a later setName shows only once
				// the row is rebuilt.
				return new Label(((UserSelectionItem) itemId).getName());
			}
		});
		// Only the two generated columns are shown; the check box column has an empty header and a
		// width of 25.
		userTable.setVisibleColumns(new Object[] { "selected", "displayedName" });
		userTable.setColumnHeaders(new String[] { "", rootUI.__("com_evleren_panel_client_module_action_ui_UserSelectionPanel_NameLabel") });
		userTable.setColumnWidth("selected", 25);
	}

	public void setUserSelectionItems(Collection<UserSelectionItem> userSelectionItems) {
		// Replaces the held items instead of merging with them.
		all.clear();
		all.addAll(userSelectionItems);
		refreshDisplay();
	}

	public void addUserSelectionItem(UserSelectionItem item) {
		// Each single add re-sorts and rebuilds every row, so adding n items one at a time costs n
		// rebuilds where setUserSelectionItems costs one.
		all.add(item);
		refreshDisplay();
	}

	public void removeUserSelectionItem(UserSelectionItem item) {
		all.remove(item);
		// Removing an item leaves the remaining order intact, so no re-sort is needed here.
		items.removeItem(item);
	}

	/**
	 * All items the panel holds, shown or filtered out.
	 */
	public List<UserSelectionItem> getUserSelectionItems() {
		// A copy, so callers cannot change the panel's list through it.
		return new ArrayList<UserSelectionItem>(all);
	}

	/**
	 * Rebuilds the rows in name order, for example after a name changed.
	 */
	public void refreshDisplay() {
		final List<UserSelectionItem> sorted = new ArrayList<UserSelectionItem>(all);
		Collections.sort(sorted);
		// The container is emptied and refilled because it keeps insertion order; re-adding the
		// sorted copy is what puts the rows in name order.
		items.removeAllItems();
		items.addAll(sorted);
	}

	@Override
	public void setPresenter(UserSelectionPresenter presenter) {
		// The presenter is only stored here.
		this.presenter = presenter;
	}
}
