/*
 * Lists calls in a single-select table whose rows are CallSelectionItem beans held in a
 * BeanItemContainer. The rows show three generated columns: a hot-key digit, the name, and the
 * number. Pressing the digit keys 0–9 selects the row at that position. callLabels maps each item
 * to the label showing its digit, so after an add or remove, reAssignHotKeys renumbers the
 * existing labels in place. Each add or remove then re-applies the optional filter and selects the
 * first row.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserCallSelectionPanel extends Panel implements
		ClientView<Panel, UserCallSelectionPanel, UserCallSelectionPresenter>, Action.Handler
{
	private static final String I18N_KEY_NUMBER_LABEL = "com_evleren_panel_client_pbx_action_ui_UserCallSelectionPanel_NumberLabel";

	private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_client_pbx_action_ui_UserCallSelectionPanel_NameLabel";

	private static final String I18N_KEY_SELECT = "com_evleren_panel_client_pbx_action_ui_UserCallSelectionPanel_Select";

	private static final String I18N_KEY_CALL_LABEL = "com_evleren_panel_client_pbx_action_ui_UserCallSelectionPanel_CallLabel";

	private final ClientRootUI rootUI;

	private final Table callTable;

	/**
	 * One holder per displayed item, created lazily by the column generators and removed in
	 * removeCallSegment.
	 */
	private final Map<CallSelectionItem, RowLabelHolder> callLabels;

	private final BeanItemContainer<CallSelectionItem> callData;

	/**
	 * Optional; null means refresh re-applies no filter.
	 */
	private Container.Filter filter;

	private static final long serialVersionUID = 1L;

	public UserCallSelectionPanel(ClientRootUI rootUI, boolean hideNonExtensionCalls, boolean hideNonLinkedCalls)
	{
		this.rootUI = rootUI;

		callLabels = new BPConcurrentHashMap<CallSelectionItem, RowLabelHolder>();
		addActionHandler(this);

		setSizeFull();
		setCaption(rootUI.__(I18N_KEY_CALL_LABEL));

		final VerticalLayout innerLayout = new VerticalLayout();
		setContent(innerLayout);
		innerLayout.setSizeFull();
		innerLayout.setMargin(false);

		// Call table
		callTable = new Table();
		callTable.setSizeFull();
		callTable.setImmediate(true);
		callTable.setSelectable(true);
		callTable.setMultiSelect(false);
		callTable.setNullSelectionAllowed(false);
		callTable.addActionHandler(this);

		innerLayout.addComponent(callTable);

		callData = new BeanItemContainer<CallSelectionItem>(CallSelectionItem.class);
		callTable.setContainerDataSource(callData);
		// Each column is generated; the "callerId." ids only name the columns, and the cell text
		// comes from getName and getNumber.
		callTable.addGeneratedColumn("hotKey", new SelectHotKeyColunmGenerator());
		callTable.addGeneratedColumn("callerId.name", new NameColunmGenerator());
		callTable.addGeneratedColumn("callerId.number", new NumberColunmGenerator());

		// Only the generated columns are shown, and the headers follow the same order.
		callTable.setVisibleColumns("hotKey", "callerId.name", "callerId.number");
		callTable.setColumnHeaders(rootUI.__(I18N_KEY_SELECT), rootUI.__(I18N_KEY_NAME_LABEL),
				rootUI.__(I18N_KEY_NUMBER_LABEL));

	}

	public void setFilter(Container.Filter filter)
	{
		this.filter = filter;
	}

	public void refresh()
	{
		// Removing before adding keeps the filter from being added twice and makes the container
		// filter its current items again.
		if (filter != null)
		{
			callData.removeContainerFilter(filter);
			callData.addContainerFilter(filter);
		}

		// Selects the first row, or does nothing when the container is empty.
		selectValue(0);
	}

	public Table getCallTable()
	{
		return callTable;
	}

	public CallSegment getCurrentValue()
	{
		return (CallSegment) callTable.getValue();
	}

	public CallSelectionItem getCurrentSelection()
	{
		return (CallSelectionItem) callTable.getValue();
	}

	@Override
	public void setPresenter(UserCallSelectionPresenter presenter)
	{

	}

	public void setDefaultSelection()
	{
		selectValue(0);
	}

	public void selectValue(int index)
	{
		// Out-of-range indexes are ignored, e.g. pressing 5 with three rows leaves the selection
		// unchanged.
		if (index < callData.size())
		{
			final CallSelectionItem item = callData.getIdByIndex(index);
			callTable.setValue(item);
		}
	}

	/**
	 * For each stored holder, finds the item's position in the container's item id list and writes
	 * that digit; positions 10 and above get an empty label. Example: after the row at 0 is
	 * removed, the row that showed 1 now shows 0.
	 */
	private void reAssignHotKeys()
	{
		for (final Map.Entry<CallSelectionItem, RowLabelHolder> entry : callLabels.entrySet())
		{
			final int index = (new ArrayList<CallSelectionItem>(callData.getItemIds())).indexOf(entry.getKey());
			entry.getValue().getHotKeyLabel().setValue(index < 10 ? String.valueOf(index) : "");
		}
	}

	public void addCallSegment(CallSelectionItem callSelectionItem)
	{

		// Adds the item, renumbers the labels already stored, then refilters and selects row 0.
		callData.addItem(callSelectionItem);
		reAssignHotKeys();
		refresh();
	}

	public void removeCallSegment(CallSelectionItem callSelectionItem)
	{
		// Removes the item, drops its holder so renumbering skips it, clears any selection of the
		// removed row, then renumbers and refreshes.
		callData.removeItem(callSelectionItem);
		callLabels.remove(callSelectionItem);
		callTable.sanitizeSelection();
		reAssignHotKeys();
		refresh();
	}

	public int getDisplayedCallCount()
	{
		return callData.size();
	}

	/**
	 * Returns the existing holder for the item, or creates and stores an empty one.
	 */
	private RowLabelHolder getRowLableHolderWithCreate(CallSelectionItem callSelectionItem)
	{
		RowLabelHolder rowLabelHolder = callLabels.get(callSelectionItem);

		if (rowLabelHolder == null)
		{
			rowLabelHolder = new RowLabelHolder();
			callLabels.put(callSelectionItem, rowLabelHolder);

		}

		return rowLabelHolder;
	}

	@Override
	public Action[] getActions(Object target, Object sender)
	{
		final List<CallSelectAction> actions = new ArrayList<CallSelectAction>();
		// One shortcut for each digit 0–9, matching the ten labelled positions.
		for (int i = 0; i < 10; i++)
		{
			actions.add(new CallSelectAction(i));
		}

		return actions.toArray(new CallSelectAction[actions.size()]);
	}

	@Override
	public void handleAction(Action action, Object sender, Object target)
	{
		// Other actions are ignored.
		if (action instanceof CallSelectAction)
		{
			((CallSelectAction) action).fire();
		}

	}

	@Override
	public void focus()
	{
		callTable.focus();
	}

	/**
	 * Instances serve both as container item ids and as callLabels keys, so their equality decides
	 * row and holder identity.
	 */
	public static interface CallSelectionItem
	{
		public String getName();

		public String getNumber();

		public void setName(String name);

		public void setNumber(String number);

		public ModelObject getObject();

		public ModelObject getOwner();

		public boolean isActive();

		public void destroy();

	}

	private class RowLabelHolder
	{
		private Label hotKeyLabel;

		public Label getHotKeyLabel()
		{
			return hotKeyLabel;
		}

		public void setHotKeyLabel(Label hotKeyLabel)
		{
			this.hotKeyLabel = hotKeyLabel;
		}
	}

	private class CallSelectAction extends ShortcutAction
	{
		private int number = -1;
		private static final long serialVersionUID = 1L;

		public CallSelectAction(int number)
		{
			// The key code is 48 plus the digit, e.g. 3 gives 51, and the caption is the digit
			// itself.
			super(String.valueOf(number), null, 48 + number, null);
			this.number = number;
		}

		public void fire()
		{
			selectValue(number);
		}
	}

	private class SelectHotKeyColunmGenerator implements Table.ColumnGenerator
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId)
		{
			// Uses the same position rule as reAssignHotKeys, so a new cell and a renumbered label
			// show the same digit.
			final int index = (new ArrayList<CallSelectionItem>(callData.getItemIds())).indexOf(itemId);
			final Label label = new Label(index < 10 ? String.valueOf(index) : "");

			final RowLabelHolder rowLabelHolder = getRowLableHolderWithCreate((CallSelectionItem) itemId);
			// Stores the label so later renumbering can update it without regenerating the cell.
			rowLabelHolder.setHotKeyLabel(label);

			return label;
		}

	}

	private class NameColunmGenerator implements Table.ColumnGenerator
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId)
		{
			final CallSelectionItem item = (CallSelectionItem) itemId;
			final Label label = new Label(item.getName());

			// Ensures the item has a holder even when this column is generated before the hot-key
			// column.
			getRowLableHolderWithCreate((CallSelectionItem) itemId);

			return label;
		}

	}

	private class NumberColunmGenerator implements Table.ColumnGenerator
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId)
		{
			final CallSelectionItem item = (CallSelectionItem) itemId;
			final Label label = new Label(item.getNumber());

			// Same as in the name column: it only guarantees a holder exists.
			getRowLableHolderWithCreate((CallSelectionItem) itemId);

			return label;
		}

	}
}
