/*
 * Builds the core section of the Asterisk status-sync settings form and saves it back. startup
 * reads the inherited statusSync settings and the session's Asterisk status types into widgets: an
 * enable checkbox, outgoing and incoming sync-method option groups, a drag-reorderable priority
 * table, and one combo box per server user status type. The table and every combo box share one
 * container, filled with the copy() results of the session descriptors. postCommit, called as a
 * FieldGroup commit handler, writes the widget values into statusSync, rebuilds the type mappings,
 * collects the priorities and sends an edit request to the active core server. startup must run
 * before postCommit, because the widget fields are only set there.
 */
package com.evleren.panel.admin.asterisk.ui.statussync.forms;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.asterisk.statussync.service.AsteriskStatusSyncFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskStatusSyncConfig;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeMapping;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserStatusSyncEditRequest;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class CoreStatusSyncFormSection extends AsteriskStatusSyncFormSection implements FieldGroup.CommitHandler {

	/**
	 * Translation keys passed to rootUI.__; the translated outgoing and incoming method labels are
	 * also used as option-group item values, so saving compares against the same translated
	 * strings.
	 */
	private static final String STATUS_MAPPING_DESCRIPTION_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusMappingDescription";
	private static final String STATUS_MAPPINGS_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_forms_StatusMappingsLabel";
	private static final String STATUS_TYPE_PRIORITY_DESCRIPTION_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_StatusTypePriorityDescription";
	private static final String STATUS_TYPE_PRIORITY_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_StatusTypePriority";
	private static final String INCOMING_SYNC_METHOD_PRIORITY_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_IncomingSyncMethodPriorityLabel";
	private static final String INCOMING_SYNC_METHOD_LATEST_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_IncomingSyncMethodLatestLabel";
	private static final String INCOMING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_IncomingSyncMethodDefaultLabel";
	private static final String INCOMING_SYNC_METHOD_DESCRIPTION_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_IncomingSyncMethodDescription";
	private static final String INCOMING_SYNC_METHOD_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_IncomingSyncMethodLabel";
	private static final String OUTGOING_SYNC_METHOD_ALL_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_OutgoingSyncMethodAllLabel";
	private static final String OUTGOING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_OutgoingSyncMethodDefaultLabel";
	private static final String OUTGOING_SYNC_METHOD_DESCRIPTION_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_OutgoingSyncMethodDescription";
	private static final String OUTGOING_SYNC_METHOD_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_OutgoingSyncMethodLabel";
	private static final String MULTI_EXTENSION_SYNCHRONIZATION_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_MultiExtensionSynchronizationLabel";
	private static final String ENABLED_DESCRIPTION_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_EnabledDescription";
	private static final String ENABLED_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_StatusSyncPropertiesComposite_EnabledLabel";
	private static final String CORE_SETTINGS_LABEL_I18NKEY =
	    "com_evleren_panel_admin_asterisk_ui_statussync_forms_CoreSettingsLabel";
	private static final long serialVersionUID = -1156333212386165210L;
	private static final Logger logger = LoggerFactory.getLogger(CoreStatusSyncFormSection.class);

	private CheckBox enabledCheckBox;
	private OptionGroup incomingSyncMethodOptionGroup;
	private OptionGroup outgoingSyncMethodOptionGroup;
	private Table statusTypePriorityTable;
	/**
	 * Container shared by the priority table and all mapping combo boxes; drops in the table
	 * change the priorities of these items, and postCommit reads them back.
	 */
	private BeanItemContainer<AsteriskUserStatusTypeConfigDescriptor> asteriskStatusTypeData;
	/**
	 * One combo box per server status type, filled in startup and read by postCommit and by
	 * StatusMappingValueChangeListener when it clears duplicate selections.
	 */
	private final Map<UserStatusTypeConfigDescriptor, ComboBox> asteriskStatusTypeComboBoxes =
	    new ConcurrentHashMap<UserStatusTypeConfigDescriptor, ComboBox>();

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		Label coreSettingsHeader = new Label(rootUI.__(CORE_SETTINGS_LABEL_I18NKEY));
		coreSettingsHeader.addStyleName("h2");
		components.add(coreSettingsHeader);

		// Items are the copy() results, not the session model's descriptor objects, so reordering
		// edits these items.
		asteriskStatusTypeData = new BeanItemContainer<AsteriskUserStatusTypeConfigDescriptor>(
		    AsteriskUserStatusTypeConfigDescriptor.class);
		for (AsteriskUserStatusTypeConfigDescriptor desriptor : session.getConfigurationModel()
		    .getAsteriskUserStatusTypeConfigDescriptors()) {
			asteriskStatusTypeData.addItem(desriptor.copy());
		}

		enabledCheckBox = new CheckBox(rootUI.__(ENABLED_LABEL_I18NKEY));
		enabledCheckBox.setDescription(rootUI.__(ENABLED_DESCRIPTION_I18NKEY));
		enabledCheckBox.setSizeUndefined();
		enabledCheckBox.setValue(statusSync.isStatusSyncEnabled());
		components.add(enabledCheckBox);

		Label mulitExtensionHeader = new Label(rootUI.__(MULTI_EXTENSION_SYNCHRONIZATION_LABEL_I18NKEY));
		mulitExtensionHeader.addStyleName("h2");
		components.add(mulitExtensionHeader);

		outgoingSyncMethodOptionGroup = new OptionGroup(rootUI.__(OUTGOING_SYNC_METHOD_LABEL_I18NKEY));
		outgoingSyncMethodOptionGroup.addStyleName("status-sync-option-group");
		outgoingSyncMethodOptionGroup.setDescription(rootUI.__(OUTGOING_SYNC_METHOD_DESCRIPTION_I18NKEY));
		outgoingSyncMethodOptionGroup.setSizeUndefined();
		outgoingSyncMethodOptionGroup.addItem(rootUI.__(OUTGOING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY));
		outgoingSyncMethodOptionGroup.addItem(rootUI.__(OUTGOING_SYNC_METHOD_ALL_LABEL_I18NKEY));
		// Any outgoing method other than ALL is shown as the default option.
		outgoingSyncMethodOptionGroup.setValue((statusSync.getOutgoingSyncMethod() == AsteriskStatusSyncConfig.OutgoingSyncMethodType.ALL) ? rootUI
		    .__(OUTGOING_SYNC_METHOD_ALL_LABEL_I18NKEY) : rootUI.__(OUTGOING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY));
		components.add(outgoingSyncMethodOptionGroup);

		incomingSyncMethodOptionGroup = new OptionGroup(rootUI.__(INCOMING_SYNC_METHOD_LABEL_I18NKEY));
		incomingSyncMethodOptionGroup.addStyleName("status-sync-option-group");
		incomingSyncMethodOptionGroup.setDescription(rootUI.__(INCOMING_SYNC_METHOD_DESCRIPTION_I18NKEY));
		incomingSyncMethodOptionGroup.setSizeUndefined();
		incomingSyncMethodOptionGroup.addItem(rootUI.__(INCOMING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY));
		incomingSyncMethodOptionGroup.addItem(rootUI.__(INCOMING_SYNC_METHOD_LATEST_LABEL_I18NKEY));
		incomingSyncMethodOptionGroup.addItem(rootUI.__(INCOMING_SYNC_METHOD_PRIORITY_LABEL_I18NKEY));
		// The initial selection is made before the listener is added at the next step, so it does
		// not fire it; table visibility is set directly further down instead.
		switch (statusSync.getIncomingSyncMethod()) {
			case DEFAULT:
				incomingSyncMethodOptionGroup.setValue(rootUI.__(INCOMING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY));
			break;
			case PRIORITY:
				incomingSyncMethodOptionGroup.setValue(rootUI.__(INCOMING_SYNC_METHOD_PRIORITY_LABEL_I18NKEY));
			break;
			case LATEST:
				incomingSyncMethodOptionGroup.setValue(rootUI.__(INCOMING_SYNC_METHOD_LATEST_LABEL_I18NKEY));
			break;
		}
		incomingSyncMethodOptionGroup.addValueChangeListener(new IncomingSyncModeValueChangedListener());
		components.add(incomingSyncMethodOptionGroup);

		statusTypePriorityTable = new Table(rootUI.__(STATUS_TYPE_PRIORITY_I18NKEY));
		statusTypePriorityTable.setContainerDataSource(asteriskStatusTypeData);
		statusTypePriorityTable.setDescription(rootUI.__(STATUS_TYPE_PRIORITY_DESCRIPTION_I18NKEY));
		// Only the identifier column is shown, with no header, so each row is just the type name.
		statusTypePriorityTable.setVisibleColumns(new Object[] { "identifier" });
		statusTypePriorityTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
		// Descending priority order puts the highest priority on top, the same order the drop
		// handler's comparator uses when it renumbers rows.
		statusTypePriorityTable.setSortContainerPropertyId("priority");
		statusTypePriorityTable.setSortAscending(false);
		statusTypePriorityTable.setDragMode(Table.TableDragMode.ROW);
		statusTypePriorityTable.setItemCaptionPropertyId("identifier");
		statusTypePriorityTable.setVisible((statusSync.getIncomingSyncMethod() == AsteriskStatusSyncConfig.IncomingSyncMethodType.PRIORITY));
		statusTypePriorityTable.setDragMode(Table.TableDragMode.ROW);
		statusTypePriorityTable.setDropHandler(new AsteriskStatusTypeTableDropListener());
		// Page length equals the item count, so every type is visible without scrolling; the count
		// does not change after startup.
		statusTypePriorityTable.setPageLength(asteriskStatusTypeData.getItemIds().size());
		components.add(statusTypePriorityTable);

		Label mappingHeader = new Label(rootUI.__(STATUS_MAPPINGS_LABEL_I18NKEY));
		mappingHeader.addStyleName("h2");
		components.add(mappingHeader);

		List<UserStatusTypeConfigDescriptor> serverStatusTypes =
		    new ArrayList<UserStatusTypeConfigDescriptor>(rootUI.getCoreSession().getConfigModel().getUserStatusTypeConfigDescriptors()
		        .values());
		// Server types are laid out in ascending sortOrder.
		Collections.sort(serverStatusTypes, new StatusTypeComparator());
		for (UserStatusTypeConfigDescriptor serverType : serverStatusTypes) {
			ComboBox asteriskTypeComboBox = new ComboBox(rootUI.__(serverType.getI18nKey()));
			asteriskTypeComboBox.setNewItemsAllowed(false);
			asteriskTypeComboBox.setInvalidAllowed(false);
			asteriskTypeComboBox.setTextInputAllowed(false);
			// Icon path comes from the identifier, e.g. identifier "away" gives
			// "images/user_status_away.png".
			asteriskTypeComboBox.setIcon(new ThemeResource(new StringBuilder("images/user_status_").append(
			    serverType.getIdentifier()).append(".png").toString()));
			asteriskTypeComboBox.setSizeUndefined();
			// Sharing the container means every combo box offers every Asterisk status type.
			asteriskTypeComboBox.setContainerDataSource(asteriskStatusTypeData);
			asteriskTypeComboBox.setItemCaptionPropertyId("identifier");
			asteriskTypeComboBox.setDescription(rootUI.__(STATUS_MAPPING_DESCRIPTION_I18NKEY).replace("${userstatusname}",
			    rootUI.__(serverType.getI18nKey())));
			// The listener is attached before the stored mapping is applied and before this box is
			// put in the map. If two stored mappings use the same Asterisk type, loading the later
			// one clears the earlier box.
			asteriskTypeComboBox.addValueChangeListener(new StatusMappingValueChangeListener(asteriskTypeComboBox));
			components.add(asteriskTypeComboBox);

			AsteriskUserStatusTypeMapping mapping =
			    statusSync.getAsteriskUserStatusTypeMappings().get("serverType", serverType);
			if (mapping != null) {
				asteriskTypeComboBox.setValue(mapping.getAsteriskType());
			}
			asteriskStatusTypeComboBoxes.put(serverType, asteriskTypeComboBox);
		}
	}

	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);
	}

	/**
	 * Nothing is checked before commit; all work happens in postCommit.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// Boolean checkbox value unboxed into the sync settings.
		statusSync.setStatusSyncEnabled(enabledCheckBox.getValue().booleanValue());

		// Any selection other than the default label is saved as ALL.
		statusSync
		    .setOutgoingSyncMethod(outgoingSyncMethodOptionGroup.getValue().equals(
		        rootUI.__(OUTGOING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY)) ? AsteriskStatusSyncConfig.OutgoingSyncMethodType.DEFAULT
		        : AsteriskStatusSyncConfig.OutgoingSyncMethodType.ALL);

		// If the selection matches none of the three labels, the stored incoming method is left
		// unchanged.
		if (incomingSyncMethodOptionGroup.getValue().equals(rootUI.__(INCOMING_SYNC_METHOD_DEFAULT_LABEL_I18NKEY))) {
			statusSync.setIncomingSyncMethod(AsteriskStatusSyncConfig.IncomingSyncMethodType.DEFAULT);
		}
		else if (incomingSyncMethodOptionGroup.getValue().equals(rootUI.__(INCOMING_SYNC_METHOD_LATEST_LABEL_I18NKEY))) {
			statusSync.setIncomingSyncMethod(AsteriskStatusSyncConfig.IncomingSyncMethodType.LATEST);
		}
		else if (incomingSyncMethodOptionGroup.getValue().equals(rootUI.__(INCOMING_SYNC_METHOD_PRIORITY_LABEL_I18NKEY))) {
			statusSync.setIncomingSyncMethod(AsteriskStatusSyncConfig.IncomingSyncMethodType.PRIORITY);
		}

		// Existing mappings are removed so the set is rebuilt only from the current combo box
		// selections.
		for (AsteriskUserStatusTypeMapping mapping : statusSync.getAsteriskUserStatusTypeMappings()) {
			statusSync.removeAsteriskUserStatusTypeMapping(mapping);
		}

		// Empty combo boxes add no mapping. Because the mapping listener clears duplicates, each
		// Asterisk type normally ends up in at most one mapping.
		for (Map.Entry<UserStatusTypeConfigDescriptor, ComboBox> entry : asteriskStatusTypeComboBoxes.entrySet()) {
			if (entry.getValue().getValue() == null) {
				continue;
			}
			AsteriskUserStatusTypeMapping mapping =
			    new AsteriskUserStatusTypeMapping((AsteriskUserStatusTypeConfigDescriptor) entry.getValue().getValue(), entry.getKey());
			statusSync.addAsteriskUserStatusTypeMapping(mapping);
		}

		// Priorities are keyed by identifier; if two items shared an identifier, the one iterated
		// later would win.
		Map<String, Integer> priorities = new HashMap<String, Integer>();
		for (AsteriskUserStatusTypeConfigDescriptor type : asteriskStatusTypeData.getItemIds()) {
			priorities.put(type.getIdentifier(), type.getPriority());
		}

		AsteriskUserStatusSyncEditRequest request = new AsteriskUserStatusSyncEditRequest(statusSync, priorities);
		// The destination is a fixed prefix plus the active core server id; e.g. id "7" gives
		// "com.evleren.panel.server.core.asterisk.config.request-7". Sending is asynchronous, and
		// the outcome arrives only through the callback.
		rootUI.<CommunicationModule> getModule(CommunicationModule.class).send(
		    new StringBuilder("com.evleren.panel.server.core.asterisk.config.request-").append(
		        rootUI.getActiveCoreServer().getId()).toString(), request, new RequestClient.Callback() {

			// A successful reply needs no UI change.
			@Override
			public void onSuccess(Reply reply) {}

			@Override
			public void onException(final Exception exception) {
				// The error dialog is opened through rootUI.access, as with Vaadin UI.access, so
				// the UI is changed under its session lock even though the callback may run on
				// another thread.
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						logger.error("Exception saving asterisk status synchronization settings: ", exception);
						rootUI.openErrorDialog(new StringBuilder(
						    "There was a problem saving the status synchronization settings: ").append(exception.getMessage())
						    .toString(), exception);
					}
				});
			}
		});
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	/**
	 * Shows the priority table only while the priority option is selected, since priorities matter
	 * only for that incoming method.
	 */
	private class IncomingSyncModeValueChangedListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			statusTypePriorityTable.setVisible(event.getProperty().getValue()
			    .equals(rootUI.__(INCOMING_SYNC_METHOD_PRIORITY_LABEL_I18NKEY)));
		}
	}

	/**
	 * Reorders priorities when a row of the priority table is dragged onto another row, then
	 * re-sorts the table.
	 */
	private class AsteriskStatusTypeTableDropListener implements DropHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public void drop(DragAndDropEvent event) {
			final Transferable t = event.getTransferable();
			// Accepts only row drags that come from this same table and carry an item id;
			// everything else is dropped silently.
			if (t.getSourceComponent() != statusTypePriorityTable || !(t instanceof DataBoundTransferable)) {
				return;
			}
			final AbstractSelect.AbstractSelectTargetDetails dropData =
			    (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
			final Object sourceItemId = ((DataBoundTransferable) t).getItemId();
			final Object targetItemId = dropData.getItemIdOver();
			// Dropping a row onto itself changes nothing.
			if (sourceItemId.equals(targetItemId)) {
				return;
			}

			VerticalDropLocation location = dropData.getDropLocation();
			List<AsteriskUserStatusTypeConfigDescriptor> sortedTypes =
			    new ArrayList<AsteriskUserStatusTypeConfigDescriptor>(asteriskStatusTypeData.getItemIds());
			// Sorted by descending priority so list order matches the table's display order.
			Collections.sort(sortedTypes, new AsteriskStatusTypeComparator());
			// The source is removed before the target's index is looked up, so the index counts
			// positions without the dragged row.
			sortedTypes.remove(sourceItemId);

			// TOP and MIDDLE insert before the target, BOTTOM after it. Example: rows A,B,C,D with
			// priorities 3,2,1,0; dragging A to the bottom of C gives B,C,D, with C at index 1, so
			// A is inserted at 2, giving B,C,A,D.
			if (location == VerticalDropLocation.MIDDLE || location == VerticalDropLocation.TOP) {
				sortedTypes.add(sortedTypes.indexOf(targetItemId),
				    (AsteriskUserStatusTypeConfigDescriptor) sourceItemId);
			}
			else if (location == VerticalDropLocation.BOTTOM) {
				sortedTypes.add(sortedTypes.indexOf(targetItemId) + 1,
				    (AsteriskUserStatusTypeConfigDescriptor) sourceItemId);
			}

			// now update all priorities
			int i = sortedTypes.size() - 1;
			// The first row gets size-1 and the last gets 0, so after any drop priorities are
			// contiguous. In the example above, B=3, C=2, A=1, D=0.
			for (AsteriskUserStatusTypeConfigDescriptor descriptor : sortedTypes) {
				descriptor.setPriority(i--);
			}
			// An array from new boolean[1] holds false, so the table is re-sorted descending by
			// the new priorities.
			statusTypePriorityTable.sort(new String[] { "priority" }, new boolean[1]);
		}

		/**
		 * All drops are accepted here; drop() does the filtering itself.
		 */
		@Override
		public AcceptCriterion getAcceptCriterion() {
			return AcceptAll.get();
		}
	}

	/**
	 * Orders by descending priority, the same order the table displays.
	 */
	private class AsteriskStatusTypeComparator implements Comparator<AsteriskUserStatusTypeConfigDescriptor> {

		@Override
		public int compare(AsteriskUserStatusTypeConfigDescriptor o1, AsteriskUserStatusTypeConfigDescriptor o2) {
			return o2.getPriority() - o1.getPriority();
		}
	}

	/**
	 * Keeps each Asterisk type selected in at most one mapping combo box by clearing it from any
	 * other box that already holds it.
	 */
	private class StatusMappingValueChangeListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		private final ComboBox comboBox;

		public StatusMappingValueChangeListener(ComboBox comboBox) {
			this.comboBox = comboBox;
		}

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			AsteriskUserStatusTypeConfigDescriptor type = (AsteriskUserStatusTypeConfigDescriptor) event.getProperty().getValue();
			// Clearing another box sets it to null, which fires that box's listener; returning on
			// null stops it from cascading further.
			if (type == null) {
				return;
			}
			for (ComboBox checkComboBox : asteriskStatusTypeComboBoxes.values()) {
				// The box that triggered the change is skipped, so the new selection itself is
				// kept.
				if (type.equals(checkComboBox.getValue()) && !checkComboBox.equals(comboBox)) {
					checkComboBox.setValue(null);
				}
			}
		}
	}

	/**
	 * Orders server status types by ascending sortOrder for the mapping combo box layout.
	 */
	private class StatusTypeComparator implements Comparator<UserStatusTypeConfigDescriptor> {

		@Override
		public int compare(UserStatusTypeConfigDescriptor o1, UserStatusTypeConfigDescriptor o2) {
			return o1.getSortOrder() - o2.getSortOrder();
		}
	}
}
