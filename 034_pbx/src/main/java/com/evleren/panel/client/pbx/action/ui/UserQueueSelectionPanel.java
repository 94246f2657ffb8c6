/*
 * Shows queues in a single-select Vaadin table, with a search field above it and a
 * UserAgentActionPanel below it that receives whichever queue is selected. Each QueueSelectionItem
 * is wrapped in a DisplayQueueSelectionItem, whose label getters rebuild text and style from the
 * item's current state each time they are read. A container filter hides items that cannot be
 * viewed or whose name lacks the search text, ignoring case, and a custom ItemSorter orders rows
 * by the items' own compareTo. After data or filter changes the code re-sorts and falls back to
 * the first visible row, and every selection change is pushed to the action panel.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Widget for viewing queues and modifying logged-in extension state
 */
@SuppressWarnings("serial")
public class UserQueueSelectionPanel extends Panel implements
		Action.Handler,
		ClientView<Panel, UserQueueSelectionPanel, UserQueueSelectionPresenter> {

	private static final long serialVersionUID = 1L;

	/**
	 * Translation keys passed to rootUI.__; PAUSED_LABEL is used both as a column header and as
	 * the cell text for paused members.
	 */
	private static final String SEARCH_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionQueuePanel_SearchLabel";
	private static final String PENALTY_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionQueuePanel_PenaltyLabel";
	private static final String PAUSED_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionQueuePanel_PausedLabel";
	private static final String QUEUE_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionQueuePanel_QueueLabel";
	private static final String UNPAUSED_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionQueuePanel_UnpausedLabel";

	/**
	 * Interface for access to the information held in a QueueSelectionItem
	 */
	public interface QueueSelectionItem extends Comparable<QueueSelectionItem> {
		boolean isPaused();

		boolean isLoggedIn();

		int getPenalty();

		String getName();

		/**
		 * Of these permission flags, only canView is read in this file, by the filter, which hides
		 * any item returning false.
		 */
		boolean canLogin();

		boolean canPause();

		boolean canSetPenalty();

		boolean canView();

		/**
		 * Indicates we have no more use for this
		 */
		void destroy();
	}

	/**
	 * Wrapper around a QueueSelectionItem to hold display information
	 */
	public class DisplayQueueSelectionItem implements
			Comparable<DisplayQueueSelectionItem> {

		/**
		 * The three labels are created once per wrapper and reused, and their getters change them
		 * in place instead of making new ones.
		 */
		private final QueueSelectionItem item;
		private final Label penaltyLabel;
		private final Label nameLabel;
		private final Label pausedLabel;

		public DisplayQueueSelectionItem(QueueSelectionItem item) {
			this.item = item;
			this.nameLabel = new Label();
			this.penaltyLabel = new Label();
			this.pausedLabel = new Label();
		}

		private static final String LOGGED_IN_STYLE = "queue-agent-table-item-logged-in";

		/**
		 * @return Label used to correctly display value in column
		 */
		public Label getNameLabel() {
			// The container exposes this getter as the nameLabel property, so every read re-syncs
			// the label's text and logged-in style from the wrapped item.
			if (this.item.isLoggedIn()) {
				this.nameLabel.setStyleName(LOGGED_IN_STYLE);
			} else {
				this.nameLabel.removeStyleName(LOGGED_IN_STYLE);
			}
			nameLabel.setValue(item.getName());
			return this.nameLabel;
		}

		public void setNamelabel(Label nameLabel) {
			// allow bean method discovery
		}

		/**
		 * @return Label used to correctly display value in column
		 */
		public Label getPausedLabel() {
			// A member who is not logged in gets a blank paused cell; a logged-in member gets the
			// translated paused or unpaused text.
			if (this.item.isLoggedIn()) {
				this.pausedLabel.setStyleName(LOGGED_IN_STYLE);
				if (this.item.isPaused()) {
					this.pausedLabel.setValue(UserQueueSelectionPanel.this.rootUI
							.__(PAUSED_LABEL));
				} else {
					this.pausedLabel.setValue(UserQueueSelectionPanel.this.rootUI
							.__(UNPAUSED_LABEL));
				}
			} else {
				this.pausedLabel.removeStyleName(LOGGED_IN_STYLE);
				this.pausedLabel.setValue("");
			}
			return this.pausedLabel;
		}

		public void setPausedlabel(Label pausedLabel) {
			// allow bean method discovery
		}

		/**
		 * @return Label used to correctly display value in column
		 */
		public Label getPenaltyLabel() {
			if (this.item.isLoggedIn()) {
				// The penalty is shown as its decimal text, e.g. 3 becomes "3", and only for
				// logged-in members.
				this.penaltyLabel.setValue(String.valueOf(item.getPenalty()));
				this.penaltyLabel.setStyleName(LOGGED_IN_STYLE);
			} else {
				this.penaltyLabel.setValue("");
				this.penaltyLabel.removeStyleName(LOGGED_IN_STYLE);
			}
			return this.penaltyLabel;
		}

		public void setPenaltyLabel(Label penaltyLabel) {
			// allow bean method discovery
		}

		public QueueSelectionItem getQueueSelectionItem() {
			return this.item;
		}

		@Override
		public int compareTo(final DisplayQueueSelectionItem otherItem) {
			// Ordering is delegated to the wrapped items, so the table order depends entirely on
			// QueueSelectionItem.compareTo.
			return getQueueSelectionItem().compareTo(
					otherItem.getQueueSelectionItem());
		}

	}

	private final TextField filterField;

	private final Table table;
	private final QueueSelectionItemFilter queueSelectionItemFilter;
	private final BeanItemContainer<DisplayQueueSelectionItem> queueData;
	private final UserAgentActionPanel userAgentActionPanel;

	/**
	 * Last text typed into the search field, kept so refresh() can reapply it; the empty start
	 * value matches every viewable item, since any name contains "".
	 */
	private String currentFilterValue = "";

	private final ClientRootUI rootUI;

	/**
	 * Constructor
	 * 
	 * @param rootUI
	 *            Root UI
	 */
	public UserQueueSelectionPanel(final ClientRootUI rootUI) {
		this.rootUI = rootUI;
		setCaption(this.rootUI
				.__("com_evleren_panel_client_pbx_action_ui_UserQueueSelectionPanel_QueuesLabel"));
		// The panel is registered as action handler here and again on the table below;
		// handleAction filters calls by sender.
		addActionHandler(this);
		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setMargin(false);
		setContent(mainLayout);

		// Table
		this.queueData = new BeanItemContainer<DisplayQueueSelectionItem>(
				DisplayQueueSelectionItem.class);
		this.filterField = new TextField();
		this.filterField.setInputPrompt(this.rootUI.__(SEARCH_LABEL));
		this.filterField.setImmediate(true);
		this.filterField.setWidth("100%");
		this.filterField.addTextChangeListener(new FilterTextListener());
		mainLayout.addComponent(this.filterField);
		this.table = new Table();
		this.table.setSizeFull();
		this.table.setImmediate(true);
		this.table.setSelectable(true);
		this.table.setMultiSelect(false);
		this.table.setNullSelectionAllowed(false);
		this.table.setContainerDataSource(this.queueData);
		this.table.addActionHandler(this);
		this.table.addValueChangeListener(new SelectedQueueListener());
		// These ids must match the bean property names derived from the getNameLabel,
		// getPausedLabel and getPenaltyLabel getters.
		this.table.setVisibleColumns(new Object[] { "nameLabel", "pausedLabel",
				"penaltyLabel" });
		this.table.setColumnHeaders(new String[] {
				this.rootUI.__(QUEUE_LABEL), this.rootUI.__(PAUSED_LABEL),
				this.rootUI.__(PENALTY_LABEL) });
		mainLayout.addComponent(this.table);
		this.userAgentActionPanel = new UserAgentActionPanel(rootUI);
		this.userAgentActionPanel.setWidth("100%");
		mainLayout.addComponent(this.userAgentActionPanel);
		// Only the table expands, so the search field and action panel keep their natural height.
		mainLayout.setExpandRatio(this.table, 1.0f);

		// Filter
		this.queueSelectionItemFilter = new QueueSelectionItemFilter();
		// The string is set before the filter is added because passesFilter calls toLowerCase on
		// it, which would fail on null.
		this.queueSelectionItemFilter.setFilterString("");
		this.queueData.addContainerFilter(this.queueSelectionItemFilter);

		this.queueData.setItemSorter(new QueueSorter());
	}

	public QueueSelectionItem getCurrentSelection() {
		final DisplayQueueSelectionItem value = (DisplayQueueSelectionItem) this.table
				.getValue();
		// Returns the wrapped item rather than the wrapper, or null when no row is selected.
		return value != null ? value.item : null;
	}

	public TextField getFilterField() {
		return this.filterField;
	}

	public Table getTable() {
		return this.table;
	}

	public TextField getPenaltyField() {
		return this.userAgentActionPanel.getPenaltyField();
	}

	public void resetData(
			final Collection<QueueSelectionItem> queueSelectionItems) {
		// Every call builds new wrappers; a null collection just leaves the table empty.
		this.queueData.removeAllItems();
		if (queueSelectionItems != null) {
			for (final QueueSelectionItem queueSelectionItem : queueSelectionItems) {
				this.queueData
						.addBean(new DisplayQueueSelectionItem(queueSelectionItem));
			}
		}
		// QueueSorter ignores the property ids and flags, so these one-element arrays only trigger
		// a sort by compareTo.
		this.queueData.sort(new Object[1], new boolean[1]);
		// Selecting the first visible row fires the value listener, which updates the action panel
		// before its own refresh below.
		defaultSelect();
		this.userAgentActionPanel.refresh();
	}

	/**
	 * Re-applies the current queueSelectionItemFilter to refresh item display
	 */
	public void refresh() {
		// Reapplies the stored search text, which re-sorts and may move the selection, then
		// refreshes the action panel and puts focus on the search field.
		filter(this.currentFilterValue);
		this.userAgentActionPanel.refresh();
		focus();
	}

	/**
	 * Add a single queue selection item
	 * 
	 * @param queueSelectionItem
	 */
	public void addQueueSelectionItem(final QueueSelectionItem queueSelectionItem) {
		this.queueData.addBean(new DisplayQueueSelectionItem(
				queueSelectionItem));
		this.queueData.sort(new Object[1], new boolean[1]);
		// An existing selection is kept; the first row is chosen only when nothing is selected.
		if (this.table.getValue() == null) {
			defaultSelect();
		}
	}

	/**
	 * Remove a single queue selection item
	 * 
	 * @param queueSelectionItem
	 */
	public void removeQueueSelectionItem(
			final QueueSelectionItem queueSelectionItem) {
		// Item ids are the display wrappers; lift the filter so hidden ones are found too
		this.queueData.removeContainerFilter(this.queueSelectionItemFilter);
		// Iterating over a copy of the ids lets rows be removed inside the loop; every wrapper
		// whose item equals the argument is removed.
		for (final DisplayQueueSelectionItem displayItem : new ArrayList<DisplayQueueSelectionItem>(
				this.queueData.getItemIds())) {
			if (displayItem.getQueueSelectionItem() != null
					&& displayItem.getQueueSelectionItem().equals(queueSelectionItem)) {
				this.queueData.removeItem(displayItem);
			}
		}
		// The same filter instance is added back, so the current search text still applies after
		// removal.
		this.queueData.addContainerFilter(this.queueSelectionItemFilter);
		// sanitizeSelection drops a selection that was removed; defaultSelect then selects the
		// first visible row in every case, even if another row was selected.
		this.table.sanitizeSelection();
		defaultSelect();
	}

	private void updateUserAgentActionPanel() {
		final DisplayQueueSelectionItem selected = (DisplayQueueSelectionItem) this.table
				.getValue();
		// Passes null when no row is selected.
		this.userAgentActionPanel
				.setQueueSelectionItem(selected != null ? selected
						.getQueueSelectionItem() : null);
	}

	private void selectValue(final int index) {
		// size() counts only rows passing the filter, so with 3 visible rows index 0 selects the
		// first and -1 or 3 clears the selection.
		if (index >= 0 && index < this.queueData.size()) {
			this.table.setValue(this.queueData.getIdByIndex(index));
		} else {
			this.table.setValue(null);
		}
	}

	private void defaultSelect() {
		if (this.queueData.size() > 0) {
			selectValue(0);
		} else {
			selectValue(-1);
		}
	}

	private void filter(final String filterText) {
		// Removing and re-adding the filter makes the container re-evaluate all items; changing
		// the string alone would not re-filter. Null text is treated as "".
		this.queueData
				.removeContainerFilter(this.queueSelectionItemFilter);
		this.queueSelectionItemFilter
				.setFilterString(filterText == null ? "" : filterText);
		this.queueData.addContainerFilter(this.queueSelectionItemFilter);
		this.queueData.sort(new Object[1], new boolean[1]);
		if (this.queueSelectionItemFilter != null) {
			// A selected row that still passes the new filter stays selected; otherwise the first
			// visible row is chosen, or none.
			if (this.table.getValue() == null
					|| !this.queueSelectionItemFilter
							.passesFilter(this.table.getValue(),
									this.table.getItem(this.table.getValue()))) {
				defaultSelect();
			}
		}
	}

	private interface CustomAction {
		public void fire();
	}

	@Override
	public Action[] getActions(final Object target, final Object sender) {
		// The same two arrow shortcuts are offered for every target and sender.
		return new Action[] { new UpAction(), new DownAction() };
	}

	@Override
	public void handleAction(final Action action, final Object sender,
			final Object target) {
		// Only actions whose sender is this panel fire; calls where the table is the sender do
		// nothing.
		if (action instanceof CustomAction && sender instanceof UserQueueSelectionPanel) {
			((CustomAction) action).fire();
		}
	}

	private class UpAction extends ShortcutAction implements CustomAction {

		private static final long serialVersionUID = 1L;

		public UpAction() {
			// No caption, no icon and no modifier keys; only the bare up arrow triggers it.
			super("", null, KeyCode.ARROW_UP, null);
		}

		@Override
		public void fire() {
			final DisplayQueueSelectionItem displayQueueSelectionItem = (DisplayQueueSelectionItem) UserQueueSelectionPanel.this.table
					.getValue();
			final DisplayQueueSelectionItem prevDisplayQueueSelectionItem = (DisplayQueueSelectionItem) UserQueueSelectionPanel.this.table
					.prevItemId(displayQueueSelectionItem);
			// At the first row prevItemId gives null, so the selection stays put instead of
			// wrapping.
			if (prevDisplayQueueSelectionItem != null) {
				UserQueueSelectionPanel.this.table
						.setValue(prevDisplayQueueSelectionItem);
			}
		}
	}

	private class DownAction extends ShortcutAction implements CustomAction {

		private static final long serialVersionUID = 1L;

		public DownAction() {
			super("", null, KeyCode.ARROW_DOWN, null);
		}

		@Override
		public void fire() {
			final DisplayQueueSelectionItem displayQueueSelectionItem = (DisplayQueueSelectionItem) UserQueueSelectionPanel.this.table
					.getValue();
			final DisplayQueueSelectionItem nextDisplayQueueSelectionItem = (DisplayQueueSelectionItem) UserQueueSelectionPanel.this.table
					.nextItemId(displayQueueSelectionItem);
			// At the last row nextItemId gives null, so the selection stays on the last row.
			if (nextDisplayQueueSelectionItem != null) {
				UserQueueSelectionPanel.this.table
						.setValue(nextDisplayQueueSelectionItem);
			}
		}
	}

	private class SelectedQueueListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(final Property.ValueChangeEvent event) {

			// Keeps the action panel in step with every selection change, including changes made
			// by defaultSelect and the arrow actions.
			updateUserAgentActionPanel();
		}

	}

	private class QueueSorter implements ItemSorter {

		private static final long serialVersionUID = 1L;

		/**
		 * Deliberately ignores its arguments; order comes only from compare.
		 */
		public void setSortProperties(
				final com.vaadin.data.Container.Sortable container,
				Object[] propertyId, boolean[] ascending) {

		}

		@Override
		public int compare(final Object itemId1, final Object itemId2) {
			final DisplayQueueSelectionItem selectionItem1 = (DisplayQueueSelectionItem) itemId1;
			final DisplayQueueSelectionItem selectionItem2 = (DisplayQueueSelectionItem) itemId2;
			return selectionItem1.compareTo(selectionItem2);
		}

	}

	private class FilterTextListener implements FieldEvents.TextChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void textChange(final FieldEvents.TextChangeEvent event) {
			// The text is stored before filtering so a later refresh() reapplies the same search.
			UserQueueSelectionPanel.this.currentFilterValue = event.getText();
			filter(UserQueueSelectionPanel.this.currentFilterValue);
		}

	}

	private class QueueSelectionItemFilter implements Container.Filter {

		private static final long serialVersionUID = 1L;

		private String filterString;

		private void setFilterString(final String filterString) {
			this.filterString = filterString;
		}

		@Override
		public boolean passesFilter(final Object itemId, final Item item)
				throws UnsupportedOperationException {

			final QueueSelectionItem queueSelectionItem = ((DisplayQueueSelectionItem) itemId)
					.getQueueSelectionItem();
			// Items with canView false are hidden whatever the text; otherwise matching ignores
			// case, e.g. search "SAL" matches "Sales" because "sales" contains "sal".
			if (queueSelectionItem.canView()) {
				return queueSelectionItem.getName().toLowerCase()
						.contains(this.filterString.toLowerCase());
			}
			return false;
		}

		@Override
		public boolean appliesToProperty(final Object propertyId) {
			// Claims every property, so the container treats this filter as affected by any
			// property.
			return true;
		}

	}

	public void selectAllFilterText() {
		// Selects the whole search text, so the next typed text replaces it.
		this.filterField.selectAll();
	}

	@Override
	public void setPresenter(UserQueueSelectionPresenter presenter) {
		// The presenter is handed straight to the action panel; this panel keeps no reference to
		// it.
		this.userAgentActionPanel.setPresenter(presenter);
	}

	@Override
	public void focus() {
		// Focus goes to the search field rather than the panel itself.
		this.filterField.focus();
	}
}
