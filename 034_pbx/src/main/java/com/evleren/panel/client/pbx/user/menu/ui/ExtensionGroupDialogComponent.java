/*
 * A modal window for managing PBX extension groups. The left list shows only the groups the
 * current user owns or edits, and the right pane edits one selected group: its name, its public
 * flag, and member, viewer and editor checkboxes for each user and extension row. attach() fills
 * two containers from the core and PBX models and registers collection, property and permission
 * listeners, and detach() undoes all of it, so the two calls must come in pairs. Choosing a group
 * stores the object returned by copy() in selectedExtensionGroup; the form binder, converter,
 * validator and every checkbox listener read or write that object. Save sends a create or edit
 * request depending on whether its id is already in the model, and Delete confirms, then sends one
 * delete request per selected group, skipping the all-extensions group.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupCreateRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupDeleteRequest;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupEditRequest;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PermissionListener so that permissionModified can show or hide the "+" button when
 * the createExtensionGroup permission changes while the window is open.
 */
public class ExtensionGroupDialogComponent extends Window implements PermissionService.PermissionListener {
	private static final long		serialVersionUID		= 4343543578071108342L;

	/**
	 * Header keys for the three generated checkbox columns; setColumnHeaders at the end of the
	 * constructor pairs them with the visible columns in order.
	 */
	private static final String		I18N_KEY_EDITOR			= "com.evleren.panel.client.pbx.extension_groups.table.column.editor";
	private static final String		I18N_KEY_VIEWER			= "com.evleren.panel.client.pbx.extension_groups.table.column.viewer";
	private static final String		I18N_KEY_MEMBER			= "com.evleren.panel.client.pbx.extension_groups.table.column.member";

	/**
	 * Type-column text for extension rows; addUser uses I18N_KEY_USER_COLUMN_CAPTION for user rows
	 * instead.
	 */
	private static final String		I18N_KEY_TYPE_COLUMN_EXTENSION_CAPTION	= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_EXtensionLabel";
	private static final String		I18N_KEY_USER_COLUMN_CAPTION	= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_UserLabel";
	private static final String		I18N_KEY_TYPE_COLUMN_USER_CAPTION   = "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_UserLabel";
	private static final String		I18N_KEY_SAVE_CAPTION				= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_SaveLabel";
	private static final String		I18N_KEY_CANCEL_CAPTION				= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_CancelLabel";
	private static final String		I18N_KEY_TYPE_COLUMN_CAPTION	= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_TypeLabel";
	private static final String		I18N_KEY_NO_GROUP_SELECTED			= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_NullSelectionLabel";
	private static final String		I18N_KEY_NAME_ERROR_REQUIRED		= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_NameRequiredMessage";
	private static final String		I18N_KEY_NAME_DESC					= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_NameDescriptionLabel";
	private static final String		I18N_KEY_NAME_CAPTION				= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_NameLabel";
	private static final String		I18N_KEY_PUBLIC_CAPTION				= "com.evleren.panel.client.pbx.extension_group.dialog.public.caption";
	private static final String		I18N_KEY_PUBLIC_DESC				= "com.evleren.panel.client.pbx.extension_group.dialog.public.desc";
	private static final String		I18N_KEY_FILTER_CAPTION				= "com.evleren.panel.client.pbx.extension_group.dialog.filter.caption";
	private static final String		I18N_KEY_TITLE						= "com.evleren.panel.client.pbx.user_menu.extension_groups";

	/**
	 * Shown in place of a delete request when the all-extensions group is among the groups chosen
	 * for deletion.
	 */
	private static final String		I18N_KEY_ALL_EXTENSION_GROUP_DELETE_ERROR = "com.evleren.panel.client.pbx.extension_groups.all_extension_group.delete_error";
	
	private final ClientRootUI		rootUI;
	private final User				currentUser;
	/**
	 * Item ids are the ExtensionGroup beans themselves. Only groups passed to
	 * activateExtensionGroup appear here, so the list is limited to groups the current user owns
	 * or edits.
	 */
	private final BeanItemContainer<ExtensionGroup>	extensionGroupContainer;
	private final TextField			groupFilterField;
	private final Table				groupTable;
	private final HorizontalSplitPanel	mainSplit;
	private final Panel				propertiesPanel;
	private final Panel				nullSelectionPropertiesPanel;

	private final ValidatingForm.ErrorLabel	errorLabel;
	private final FieldGroup		formBinder;
	private final TextField			displayNameTextField;
	private final CheckBox			publicCheckBox;
	
	private final TextField			extensionFilterField;
	
	// Extensions
	private final HierarchicalContainer	extensionContainer;
	private final TreeTable			extensionTable;

	private final Button			saveButton;

	// Models
	private final ManagePermissionListener	editorListener;
	private final ExtensionGroupNameListener		groupNameListener;
	private final ExtensionGroupListener		groupsListener;
	private final ExtensionListener	extensionsListener;
	private final UserListener		usersListener;
	private final ExtensionNameListener	extensionNameListener;
	private final UserNameListener	userNameListener;

	// State
	private ExtensionGroup		selectedExtensionGroup;

	// Modules
	private final BaseModelClientModule	coreModel;
	private final PbxModelClientModule	pbxModel;
	private final Button	newButton;

	/**
	 * Shows stored group names as translated text. The lookup key is a fixed prefix plus the name
	 * with spaces turned into underscores, and the raw name is passed as the second argument.
	 * Example: "Front Desk" is looked up as ...extensionGroup.displayName.Front_Desk.
	 */
	private class ExtensionGroupDisplayNameConverter implements Converter<String, String>{
		
		private static final long serialVersionUID = -6394128073941128511L;

		/**
		 * The round trip matters because displayNameTextField uses this converter. Without the
		 * check, saving an untouched name would store the translated text in place of the stored
		 * name.
		 */
		@Override
		public String convertToModel(final String display, final Class<? extends String> targetType, final Locale locale) throws com.vaadin.data.util.converter.Converter.ConversionException {
			// The selected group's unchanged translated text gives back its stored name; any other
			// text is taken as the name itself.
			if (selectedExtensionGroup != null
					&& convertToPresentation(selectedExtensionGroup.getDisplayName(), targetType, locale).equals(display)) {
				return selectedExtensionGroup.getDisplayName();
			}
			return display;
		}

		@Override
		public String convertToPresentation(final String extGroupDisplayName, final Class<? extends String> targetType, final Locale locale) throws com.vaadin.data.util.converter.Converter.ConversionException {
			// Every space becomes an underscore, so "A B" and "A_B" map to the same key.
			return rootUI.__("com.evleren.panel.client.pbx.extensionGroup.displayName." + extGroupDisplayName.replace(" ", "_"), extGroupDisplayName);
		}

		@Override
		public Class<String> getModelType() {
			return String.class;
		}

		@Override
		public Class<String> getPresentationType() {
			return String.class;
		}
		
	}
	
	private static final Logger			logger					= LoggerFactory
	.getLogger(ExtensionGroupDialogComponent.class);

	/**
	 * Only builds the layout and wires the listeners; no model data is loaded until attach() runs.
	 */
	public ExtensionGroupDialogComponent(final ClientRootUI rootUI) {
		this.rootUI = rootUI;
		currentUser = rootUI.getCurrentUser();
		this.coreModel = rootUI.getModule(BaseModelClientModule.class);
		this.pbxModel = rootUI.getModule(PbxModelClientModule.class);

		this.editorListener = new ManagePermissionListener();
		this.groupsListener = new ExtensionGroupListener();
		this.groupNameListener = new ExtensionGroupNameListener();
		this.extensionsListener = new ExtensionListener();
		this.usersListener = new UserListener();
		this.extensionNameListener = new ExtensionNameListener();
		this.userNameListener = new UserNameListener();

		setWidth("700px");
		setHeight("600px");
		setModal(true);
		center();
		setCaption(rootUI.__(I18N_KEY_TITLE));
		// Delete, Enter and Escape are handled by WindowActionHandler, which decides by the key
		// and the focused target.
		addActionHandler(new WindowActionHandler());

		// The main layout for the entire dialog
		final VerticalLayout rootLayout = new VerticalLayout();
		rootLayout.setSizeFull();
		rootLayout.setSpacing(false);
		rootLayout.setMargin(true);
		setContent(rootLayout);

		// This horizontal split panel holds the actual dialog
		mainSplit = new HorizontalSplitPanel();
		mainSplit.setSizeFull();
		// The group list gets a fixed 150-pixel left pane; the properties pane takes the rest.
		mainSplit.setSplitPosition(150, Sizeable.Unit.PIXELS);
		rootLayout.addComponent(mainSplit);
		rootLayout.setExpandRatio(mainSplit, 1);

		// Left side of the split panel. FIRST VIEW.
		final Panel listPanel = new Panel();
		listPanel.setSizeFull();
		mainSplit.setFirstComponent(listPanel);

		// Main layout for the searcher left view
		final VerticalLayout listMainLayout = new VerticalLayout();
		listMainLayout.setHeight("100%");
		listPanel.setContent(listMainLayout);

		// Top search bar including the add button
		final HorizontalLayout filterAndNewLayout = new HorizontalLayout();
		filterAndNewLayout.setWidth("100%");
		listMainLayout.addComponent(filterAndNewLayout);

		// The sorting text field that will parse through the list of extension
		// groups
		groupFilterField = new TextField();
		groupFilterField.addStyleName("search");
		groupFilterField.setWidth("100%");
		// Each keystroke rebuilds the word filters on the group container through
		// refreshExtensionGroupFilter.
		groupFilterField
		.addTextChangeListener(new ExtensionGroupFilterTextListener());
		filterAndNewLayout.addComponent(groupFilterField);
		filterAndNewLayout.setExpandRatio(groupFilterField, 1);
		groupFilterField.focus();

		// The new button will create a new extension group once clicked
		newButton = new Button("+");
		newButton.addClickListener(new NewButtonSelectionListener());
		// The starting visibility comes from the permission module; permissionModified updates it
		// later while the window is attached.
		newButton
		.setVisible(rootUI
				.getModule(PermissionsClientModule.class)
				.can("createExtensionGroup"));
		filterAndNewLayout.addComponent(newButton);

		// Setting up the table itself. Its items are kept sorted by
		// translated name.
		extensionGroupContainer = new BeanItemContainer<ExtensionGroup>(
				ExtensionGroup.class);
		// The custom sorter puts the all-extensions group first and orders the rest by translated
		// name. activateExtensionGroup and the name listener re-sort after every change.
		extensionGroupContainer.setItemSorter(new ExtensionGroupSorter());
		groupTable = new Table();
		groupTable.setContainerDataSource(extensionGroupContainer);
		groupTable.setSizeFull();
		// With multi-select on, the table value is a Set. Deletion works on all selected groups,
		// but the properties pane only opens when exactly one is selected.
		groupTable.setMultiSelect(true);
		groupTable.setSelectable(true);
		groupTable.setImmediate(true);
		groupTable
		.setVisibleColumns(new Object[] { "displayName" });
		groupTable.setColumnExpandRatio("displayName",
				1);
		groupTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
		groupTable
		.addValueChangeListener(new ExtensionGroupSelctionListener());
		groupTable.setConverter("displayName", new ExtensionGroupDisplayNameConverter());		
		
		listMainLayout.addComponent(groupTable);
		listMainLayout.setExpandRatio(groupTable, 1);

		// Layout for the selected extension group. SECOND VIEW.
		propertiesPanel = new Panel();
		propertiesPanel.setSizeFull();
		final VerticalLayout propertiesLayout = new VerticalLayout();
		propertiesLayout.setSpacing(true);
		propertiesLayout.setSizeFull();
		propertiesLayout.addStyleName("extension-properties");
		propertiesLayout.setMargin(true);
		propertiesPanel.setContent(propertiesLayout);

		// View for when no extension group has been selected.
		nullSelectionPropertiesPanel = new Panel();
		nullSelectionPropertiesPanel.setSizeFull();
		mainSplit.setSecondComponent(nullSelectionPropertiesPanel);
		
		final VerticalLayout nullSelectionPropertiesLayout = new VerticalLayout();
		nullSelectionPropertiesLayout.setSizeFull();
		nullSelectionPropertiesPanel.setContent(nullSelectionPropertiesLayout);
		final Label nullSelectionLabel = new Label(
				rootUI.__(I18N_KEY_NO_GROUP_SELECTED));
		nullSelectionLabel.setContentMode(ContentMode.HTML);
		nullSelectionLabel.addStyleName("cent-txt");
		nullSelectionLabel.setSizeUndefined();
		nullSelectionPropertiesLayout.addComponent(nullSelectionLabel);
		nullSelectionPropertiesLayout.setComponentAlignment(nullSelectionLabel,
				Alignment.MIDDLE_CENTER);

		// Name of the selected extension group. SECOND VIEW. LOGIC
		formBinder = new FieldGroup();
		displayNameTextField = new TextField(rootUI.__(I18N_KEY_NAME_CAPTION));
		displayNameTextField
		.setDescription(rootUI.__(I18N_KEY_NAME_DESC));
		displayNameTextField.setWidth("150px");
		displayNameTextField.setRequired(true);
		displayNameTextField.setRequiredError(rootUI
				.__(I18N_KEY_NAME_ERROR_REQUIRED));
		// Fails when another group in the model already has the typed name; see
		// ExtensionGroupNameValidator.
		displayNameTextField.addValidator(new ExtensionGroupNameValidator());
		// Lets the field show the translated name while commit() stores the original name when the
		// text is unchanged.
		displayNameTextField.setConverter(new ExtensionGroupDisplayNameConverter());
		formBinder.bind(displayNameTextField, "displayName");
		propertiesLayout.addComponent(displayNameTextField);

		publicCheckBox = new CheckBox(
				rootUI.__(I18N_KEY_PUBLIC_CAPTION));
		publicCheckBox.setDescription(rootUI.__(I18N_KEY_PUBLIC_DESC));
		publicCheckBox.setImmediate(true);
		// Writes the flag into the working group at once and regenerates all rows, so the viewer
		// column redraws: public groups show every viewer box checked and disabled. This relies on
		// selectedExtensionGroup being non-null, which holds because setSelectedExtensionGroup
		// assigns it before it binds the form.
		publicCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long	serialVersionUID	= -8576608484351283442L;

			public void valueChange(final Property.ValueChangeEvent event) {
				selectedExtensionGroup.setPublicGroup(publicCheckBox.getValue());
				extensionTable.refreshRowCache();
			}
		});
		formBinder.bind(publicCheckBox, "publicGroup");
		propertiesLayout.addComponent(publicCheckBox);

		// The place where the error message will appear.
		errorLabel = new ValidatingForm.ErrorLabel();
		errorLabel.setSizeUndefined();
		propertiesLayout.addComponent(errorLabel);

		// The text box that will parse through the list of extensions
		extensionFilterField = new TextField();
		extensionFilterField.setSizeUndefined();
		extensionFilterField.setImmediate(true);
		extensionFilterField.setInputPrompt(rootUI.__(I18N_KEY_FILTER_CAPTION));
		// Replaces the previous filter on every change. The call matches case-insensitively
		// anywhere in "name" (ignoreCase true, onlyMatchPrefix false), so "10" matches "Desk 101".
		extensionFilterField
		.addTextChangeListener(new FieldEvents.TextChangeListener() {
			private static final long	serialVersionUID	= 7891889750186894166L;

			@Override
			public void textChange(final FieldEvents.TextChangeEvent event) {
				extensionContainer.removeAllContainerFilters();
				extensionContainer.addContainerFilter("name",
						event.getText(), true, false);
			}
		});
		propertiesLayout.addComponent(extensionFilterField);
		propertiesLayout.setComponentAlignment(extensionFilterField,
				Alignment.BOTTOM_RIGHT);

		// Table for extensions within the selected extension group. SECOND
		// VIEW.
		extensionContainer = new HierarchicalContainer();
		// The tree table has no caption and shares extensionContainer, so the rows added by
		// addUser and addExtension show up directly.
		extensionTable = new TreeTable(null, extensionContainer);
		extensionTable.setSizeFull();
		extensionTable.setImmediate(true);
		// Rows cannot be selected; all editing happens through the checkboxes in the generated
		// columns.
		extensionTable.setSelectable(false);
		// Defines the container's two stored properties; the "member", "viewer" and "editor"
		// columns below are generated and are not stored in the container.
		extensionTable.addContainerProperty("name",
				String.class, "",
				rootUI.__(I18N_KEY_NAME_CAPTION), null, null);
		extensionTable.addContainerProperty("type",
				String.class, "",
				rootUI.__(I18N_KEY_TYPE_COLUMN_CAPTION), null, null);

		// Builds a fresh checkbox per row each time the row cache is rebuilt. Each value is set
		// before its listener is added, so filling a cell never changes the group; only user
		// clicks do.
		extensionTable.addGeneratedColumn("member",
				new Table.ColumnGenerator() {
			private static final long	serialVersionUID	= -2406229935601386006L;

			@Override
			public Object generateCell(final Table source,
					final Object itemId, final Object columnId) {
				// If no extension group has been selected, do nothing
				if (selectedExtensionGroup == null)
					return null;

				// Creates the physical checkbox within the member column for
				// each extension
				final CheckBox result = new CheckBox();
				result.setImmediate(true);

				// The all-extensions group is recognized by its display name, and its member boxes
				// stay read-only.
				if (selectedExtensionGroup.getDisplayName().equals(ExtensionGroup.allExtensionGroupName)){
					result.setEnabled(false);
				}
				
				// If the current item is an extension
				if (itemId instanceof Extension) {
					final Extension ext = (Extension) itemId;
					// If the extension group contains this specific extension
					// under evaluation, check the checkbox
					result.setValue(selectedExtensionGroup
							.getExtensions().contains(ext));
					// If the current extension is part of a user member
					if (extensionContainer.getParent(ext) != null) {
						final User parent = (User) extensionContainer
								.getParent(ext);
						// If the parent whom owns the extension is already part
						// of the extension group
						if (selectedExtensionGroup.getUsers()
								.contains(parent)) {
							// Disable editing permissions on that checkbox
							result.setEnabled(false);
							// Check the box to represent the parent is in the
							// extension group
							result.setValue(true);
						}
					}
					// Add a value change listener for the current checkbox
					result.addValueChangeListener(new Property.ValueChangeListener() {
						private static final long	serialVersionUID	= -5260354298715456432L;

						@Override
						public void valueChange(
								final Property.ValueChangeEvent event) {
							// If the extension gets checked, add it to the
							// group
							if ((boolean) result.getValue()) {
								selectedExtensionGroup
								.addExtension(ext);
							}
							// Else remove it from the group
							else {
								selectedExtensionGroup
								.removeExtension(ext);
							}
						}
					});
				}

				// If the current item is a user
				else if (itemId instanceof User) {
					final User user = (User) itemId;
					// If the extension group has the user as a current member,
					// check the checkbox
					result.setValue(selectedExtensionGroup.getUsers()
							.contains(user));

					// Add a value change listener to the current checkbox
					// evaluation
					result.addValueChangeListener(new Property.ValueChangeListener() {
						private static final long	serialVersionUID	= -8853422977819007744L;

						@Override
						public void valueChange(
								final Property.ValueChangeEvent event) {
							// If the user exists as a checked checkbox, add the
							// user.
							if ((boolean) result.getValue()) {
								selectedExtensionGroup.addUser(user);
							}
							// Else remove that user
							else {
								selectedExtensionGroup
								.removeUser(user);
							}
							// Refresh so the user's extension rows reflect the
							// changed membership
							extensionTable.refreshRowCache();
						}

					});
				}
				// Return the checkbox for this row
				return result;
			}
		});


		// Gives only user rows a cell. Example: for a public group every user's box is checked and
		// disabled; otherwise a box is checked only if that user is in getViewers().
		extensionTable.addGeneratedColumn("viewer", new Table.ColumnGenerator() {
			private static final long serialVersionUID = -9009657404854555158L;

			@Override
			public Object generateCell(final Table source,

					final Object itemId, final Object columnId) {
				// If the selected extension group does not exist, nothing
				// happens
				if (selectedExtensionGroup == null){
					return null;
				}
								
				// The checkbox to be created per every user row

				if (itemId instanceof User){
					final CheckBox checkbox = new CheckBox();
					final User user = (User) itemId;
					checkbox.setImmediate(true);
					checkbox.setValue(selectedExtensionGroup.isPublicGroup() || selectedExtensionGroup.getViewers().contains(user));
					checkbox.setEnabled(!selectedExtensionGroup.isPublicGroup());
					checkbox.addValueChangeListener(new Property.ValueChangeListener() {
						private static final long	serialVersionUID	= -8853422977819007744L;					
						@Override
						public void valueChange(final Property.ValueChangeEvent event) {
							if ((boolean) checkbox.getValue()){
								selectedExtensionGroup.addViewer(user);
							} else {
								selectedExtensionGroup.removeViewer(user);														
							}											
						}			
					});				
					return checkbox;
				}	
				return null;
			}			
		});				
	

			// Like the viewer column but never disabled: a box is checked when the user is in
			// getEditors(), and clicks add or remove that user as an editor of the working group.
			extensionTable.addGeneratedColumn("editor", new Table.ColumnGenerator() {
				private static final long serialVersionUID = -9009657404854555158L;

				@Override
				public Object generateCell(final Table source, final Object itemId, final Object columnId) {
					// If the selected extension group does not exist, nothing happens
					if (selectedExtensionGroup == null){
						return null;
					}

					if (itemId instanceof User){
						final CheckBox result = new CheckBox();
						final User user = (User) itemId;
						result.setImmediate(true);
						result.setValue(selectedExtensionGroup.getEditors().contains(user));
						result.addValueChangeListener(new Property.ValueChangeListener() {
							private static final long	serialVersionUID	= -8853422977819007744L;					
							@Override
							public void valueChange(final Property.ValueChangeEvent event) {
								if ((boolean) result.getValue()){
									selectedExtensionGroup.addEditor(user);
								} else {
									selectedExtensionGroup.removeEditor(user);
								}											
							}			
						});				
						return result;
					}	
					return null;
				}		
		});
		
		
		// The five headers follow the visible columns in the order they were added: name, type,
		// then the generated member, viewer and editor columns. The array must keep that length
		// and order.
		extensionTable.setColumnHeaders(new String[] {
				rootUI.__(I18N_KEY_NAME_CAPTION),
				rootUI.__(I18N_KEY_TYPE_COLUMN_CAPTION),
				rootUI.__(I18N_KEY_MEMBER),
				rootUI.__(I18N_KEY_VIEWER),
				rootUI.__(I18N_KEY_EDITOR) });
		propertiesLayout.addComponent(extensionTable);
		propertiesLayout.setExpandRatio(extensionTable, 1.0f);

		// SAVE AND CANCEL BUTTONS. LOGIC

		// The buttonLayout will house the cancel and the save buttons. This is
		// at the very bottom of the extension group dialog.
		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.addStyleName("buttonlayout");
		buttonLayout.setMargin(true);
		buttonLayout.setSpacing(true);
		buttonLayout.setSizeUndefined();
		rootLayout.addComponent(buttonLayout);
		rootLayout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

		// Make the cancel button
		final Button cancelButton = new Button(
				rootUI.__(I18N_KEY_CANCEL_CAPTION));
		cancelButton.setSizeUndefined();
		cancelButton.addClickListener(new CancelButtonClickListener());
		buttonLayout.addComponent(cancelButton);

		// Make the save button
		saveButton = new Button(rootUI.__(I18N_KEY_SAVE_CAPTION));
		saveButton.setSizeUndefined();
		saveButton.addClickListener(new SaveButtonClickListener());
		buttonLayout.addComponent(saveButton);

	}

	/**
	 * Loads each model collection and then registers its change listener. Extensions are added
	 * before users because addUser calls setParent on extension items, and setParent has no effect
	 * on items the container doesn't have yet.
	 */
	@Override
	public void attach() {
		super.attach();

		// Load the pre-existing extension groups from the model
		for (final ExtensionGroup extensionGroup : pbxModel.getPbxModel()
				.getExtensionGroups()) {
			addExtensionGroup(extensionGroup);
		}
		pbxModel.getPbxModel().addCollectionChangeListener("extensionGroup",
				groupsListener);

		// Load the pre-existing extensions into the table from the model
		for (final Extension extension : pbxModel.getPbxModel()
				.getExtensions()) {
			addExtension(extension);
		}
		pbxModel.getPbxModel().addCollectionChangeListener("extension",
				extensionsListener);

		for (final User user : coreModel.getCoreModel().getUsers()) {
			addUser(user);
		}
		coreModel.getCoreModel().addCollectionChangeListener(
				"user", usersListener);

		// Registered with this window as the listener, so permissionModified receives changes to
		// createExtensionGroup for the current user.
		rootUI
				.getModule(PermissionsClientModule.class).addPermissionListener(currentUser,
						"createExtensionGroup",
						this);
	}

	/**
	 * Unregisters the model and permission listeners, then runs the remove helpers over the
	 * model's current collections. The helpers also drop the listeners each object got in attach
	 * and clear the container rows.
	 */
	@Override
	public void detach() {
		super.detach();

		// Remove the permission listener for extension group creation
		rootUI
				.getModule(PermissionsClientModule.class).removePermissionListener(currentUser,
						"createExtensionGroup",
						this);

		// Remove the user collection listener
		coreModel.getCoreModel().removeCollectionChangeListener(
				"user", usersListener);

		// Remove the extension collection listener
		pbxModel.getPbxModel().removeCollectionChangeListener("extension",
				extensionsListener);

		// Remove the extension group collection listener
		pbxModel.getPbxModel().removeCollectionChangeListener("extensionGroup",
				groupsListener);

		// Remove the user table listener
		for (final User user : coreModel.getCoreModel().getUsers()) {
			removeUser(user);
		}

		// Remove the extension table listener
		for (final Extension extension : pbxModel.getPbxModel()
				.getExtensions()) {
			removeExtension(extension);
		}

		// Remove the group table listener
		for (final ExtensionGroup extensionGroup : pbxModel.getPbxModel()
				.getExtensionGroups()) {
			removeExtensionGroup(extensionGroup);
		}
	}

	/**
	 * Shows the group only if the current user is its owner or appears in its editor list (checked
	 * through the "id" index). The editor listener goes on every group, so a group can appear or
	 * disappear later when the current user is added to or removed from its editors.
	 */
	private void addExtensionGroup(final ExtensionGroup extensionGroup) {
		logger.debug("Adding extension group {}", extensionGroup);

		if (currentUser.equals(extensionGroup.getOwner())
				|| extensionGroup.getEditors().containsIndex("id",
						currentUser.getId())) {
			activateExtensionGroup(extensionGroup);
		}

		extensionGroup.addCollectionChangeListener(
				"editor", editorListener);
	}

	/**
	 * Drops the editor listener first so that no activation can follow, then hides the group and
	 * clears the selection if it was the selected one.
	 */
	private void removeExtensionGroup(final ExtensionGroup extensionGroup) {
		logger.debug("Removing extension group {}", extensionGroup);

		extensionGroup.removeCollectionChangeListener(
				"editor", editorListener);

		deactivateExtensionGroup(extensionGroup);
	}

	/**
	 * Adds the group and re-sorts inside rootUI.access, as every UI change made from a model
	 * listener here does. The name listener is added only for shown groups, so its events always
	 * refer to an item in extensionGroupContainer.
	 */
	private void activateExtensionGroup(final ExtensionGroup extensionGroup) {
		logger.debug("Activating extension group {}", extensionGroup);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				extensionGroupContainer.addItem(extensionGroup);
				extensionGroupContainer.sort(new Object[] {"dummy"},
						new boolean[] {true});
			}
		});
		extensionGroup.addPropertyChangeListener(
				"displayName",
				groupNameListener);
	}

	/**
	 * Removes the name listener before the row, so a late rename can't look up an item that is
	 * gone. The selection is cleared when the group equals the selected working object.
	 */
	private void deactivateExtensionGroup(final ExtensionGroup extensionGroup) {
		logger.debug("Deactivating extension group {}", extensionGroup);
		extensionGroup.removePropertyChangeListener(
				"displayName",
				groupNameListener);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				extensionGroupContainer.removeItem(extensionGroup);
				extensionGroupContainer.sort(new Object[] {"dummy"},
						new boolean[] {true});
			}
		});
		if (extensionGroup.equals(this.selectedExtensionGroup)) {
			setSelectedExtensionGroup(null);
		}
	}

	/**
	 * Adds the user as a tree row, moves each of its extensions under it, and expands it. The name
	 * listener keeps the row's "name" in step with getDisplayedName().
	 */
	private void addUser(final User user) {
		logger.debug("Adding user {}", user);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				final Item item = extensionContainer.addItem(user);
				item.getItemProperty("name")
				.setValue(user.getDisplayedName());
				item.getItemProperty("type")
				.setValue(rootUI.__(I18N_KEY_USER_COLUMN_CAPTION));
				// Only the map's values are used; each extension must already be an item for
				// setParent to attach it.
				for(Extension ext : ClientPbxUtilities.getUserExtensions(user).values()) {
					extensionContainer.setParent(ext, user);
				}
				extensionTable.setCollapsed(user, false);
			}
		});
		user.addPropertyChangeListener("displayedName",
				userNameListener);
	}

	private void removeUser(final User user) {
		logger.debug("Removing user {}", user);

		user.removePropertyChangeListener("displayedName",
				userNameListener);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				extensionContainer.removeItem(user);
			}
		});
	}

	/**
	 * Adds the extension as a root row with its display name and type text. Children are
	 * disallowed, so it always shows as a leaf and can only get a parent through addUser.
	 */
	private void addExtension(final Extension extension) {
		logger.debug("Adding extension {}", extension);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				final Item item = extensionContainer.addItem(extension);
				item.getItemProperty("name").setValue(
						extension.getDisplayName());
				item.getItemProperty("type").setValue(
						rootUI.__(I18N_KEY_TYPE_COLUMN_EXTENSION_CAPTION));
				extensionContainer.setChildrenAllowed(extension, false);
			}
		});
		extension.addPropertyChangeListener(
				"displayName", extensionNameListener);
	}

	/**
	 * Drops the name listener before the row, in the same order as removeUser.
	 */
	private void removeExtension(final Extension extension) {
		logger.debug("Removing extension {}", extension);

		extension.removePropertyChangeListener(
				"displayName", extensionNameListener);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				extensionContainer.removeItem(extension);
			}
		});
	}

	/**
	 * Stores the working object in the field before the UI block runs, so generated cells, the
	 * converter and the checkbox listener all see it when the form is bound and rows are rebuilt.
	 * A null argument shows the empty-state pane and hides Save.
	 */
	private void setSelectedExtensionGroup(
			final ExtensionGroup extensionGroup) {
		logger.debug("Setting selected extension group to {}",
				extensionGroup);
		// The working object is whatever copy() returns. The form, checkboxes and Save all act on
		// it rather than on the group held by the table or model.
		final ExtensionGroup extensionGroupCopy = extensionGroup != null ? (ExtensionGroup) extensionGroup
				.copy() : null;

		selectedExtensionGroup = extensionGroupCopy;
		rootUI.access(new Runnable() {
			@Override
			public void run() {

				if (extensionGroupCopy == null) {
					mainSplit.setSecondComponent(nullSelectionPropertiesPanel);
					saveButton.setVisible(false);
					return;
				}
				mainSplit.setSecondComponent(propertiesPanel);
				saveButton.setVisible(true);
				displayNameTextField.setValue(extensionGroupCopy.getDisplayName());

				// Bind the form to the working copy of the group
				formBinder.setItemDataSource(new BeanItem<ExtensionGroup>(
						extensionGroupCopy));
				errorLabel.clearError();

				// Regenerates every member, viewer and editor cell for the new working group.
				extensionTable.refreshRowCache();

				// The name field is locked for the all-extensions group, matched by display name
				// as in the member column.
				final boolean isAllGroup = extensionGroupCopy.getDisplayName()
						.equals(ExtensionGroup.allExtensionGroupName);

				// The textbox containing the name of the selected extension
				// group will be a grayed out uneditable textbox for when "All
				// Extensions" is the selected group
				displayNameTextField.setEnabled(!isAllGroup);
			}
		});
	}

	/**
	 * Opens the properties pane on a new group with a random UUID id. Because that id is not in
	 * the model, commit() will send a create request for it.
	 */
	private void createNewExtensionGroup() {
		String name = "";
		// If no groups are shown, use the filter text as the new group's name
		if (extensionGroupContainer.getItemIds().isEmpty()) {
			name = groupFilterField.getValue();
			groupFilterField.setValue("");
			refreshExtensionGroupFilter("");
		}
		setSelectedExtensionGroup(new ExtensionGroup(UUID.randomUUID().toString(), name));

		// This will highlight the "Name" field in the right table to show the
		// new group configuration
		displayNameTextField.focus();
	}

	/**
	 * Splits the text on single whitespace characters and adds one filter per word. All filters
	 * must pass, so "Sales East" keeps only groups whose translated name contains both words,
	 * matched case-sensitively. Leading whitespace yields an empty word, which every name
	 * contains.
	 */
	private void refreshExtensionGroupFilter(final String text) {
		extensionGroupContainer.removeAllContainerFilters();
		if (text != null && !text.equals("")) {
			for (final String word : text.split("\\s")) {
				extensionGroupContainer
				.addContainerFilter(new TranslatedExtensionGroupFilter(word));
			}
		}
	}

	/**
	 * Runs the validators and writes the bound fields into the working group. On failure it shows
	 * the cause's message and stops before any request is built.
	 */
	private void commit() {
		logger.debug("Committing the form");
		try {
			formBinder.commit();
		} catch (final Exception e) {
			errorLabel.setError(e.getCause().getMessage());
			logger.error("Failed to commit extension group form", e);
			return;
		}

		// Takes the converted value, so an unchanged translated name is saved as the group's
		// original stored name.
		selectedExtensionGroup.setDisplayName((String) displayNameTextField.getConvertedValue());

		final boolean isAddition;
		final Request request;
		// The choice between edit and create rests only on whether the model's "id" index already
		// holds this id.
		if (pbxModel.getPbxModel().getExtensionGroups().containsIndex("id", selectedExtensionGroup.getId())) {
			isAddition = false;
			request = new ExtensionGroupEditRequest(currentUser, selectedExtensionGroup);
		} else {
			isAddition = true;
			request = new ExtensionGroupCreateRequest(currentUser, selectedExtensionGroup);
		}

		final boolean addition = isAddition;
		final Request finalRequest = request;
		rootUI
				.getModule(CoreServerRequestClientModule.class).asyncRequest(new CallbackUiRequest() {
					@Override
					public boolean notifyOnSuccess() {
						return false;
					}

					@Override
					public String getSuccessMessage() {
						return null;
					}

					@Override
					public String getRequestId() {
						// Requests are keyed per current core server, and the delete requests
						// below use the same id.
						return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
					}

					@Override
					public Request getRequest() {
						return finalRequest;
					}

					@Override
					public String getErrorMessage() {
						return "There was a problem saving the extension group.";
					}

					@Override
					public void onSuccess(final Reply reply) {
						rootUI.access(new Runnable() {
							@Override
							public void run() {
								new Notification("The extension group was saved successfully.")
								.show(Page.getCurrent());
							}
						});
						// After a create, the model's copy is found by configurationId and
						// selected again, so a later Save edits that group instead of creating
						// another. If the model doesn't have it yet when the reply arrives, the
						// pane stays on the unsaved object and an error is logged.
						if (addition) {
							final ExtensionGroup extensionGroup = pbxModel.getPbxModel().getExtensionGroups().get("configurationId", selectedExtensionGroup.getConfigurationId());
							if (extensionGroup != null) {
								setSelectedExtensionGroup(extensionGroup);
							} else {
								logger.error("Failed to locate the newly added extension group");
							}
						}
					}
				});
	}

	/**
	 * Reads the multi-select value as a Set and returns when it is empty. The confirmation text is
	 * a single message for one group, or the count placed between two translated fragments for
	 * several.
	 */
	private void handleExtensionGroupDelete() {
		final Set<ExtensionGroup> selectedExtensionGroups = (Set<ExtensionGroup>) groupTable.getValue();
		final int selectedNum = selectedExtensionGroups.size();
		if (selectedNum == 0) {
			return;
		}
		final ConfirmationDialog confirm = new ConfirmationDialog(rootUI,
				selectedNum == 1 ? rootUI.__("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_DeleteExtensionGroupNotification") :
					rootUI.__("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_DeleteNotification1") + selectedNum + rootUI.__("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_DeleteNotification2"));
		confirm.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
			@Override
			public void accepted() {
				// If there are any "all extensions" groups, we will post a different notification
				for(final ExtensionGroup extensionGroup : selectedExtensionGroups){
					// The all-extensions group is recognized here by configuration id, not by
					// display name, and is skipped with a tray notice while the other selected
					// groups still get delete requests.
					if(extensionGroup.getConfigurationId().equals(ExtensionGroup.allExtensionGroupConfigId)){
						final Notification notification = new Notification("", rootUI.__(I18N_KEY_ALL_EXTENSION_GROUP_DELETE_ERROR), Notification.Type.TRAY_NOTIFICATION);
						notification.setPosition(Position.TOP_CENTER);
						notification.setDelayMsec(10000);
						notification.show(rootUI.getPage());
						continue;
					}
					final Request request = new ExtensionGroupDeleteRequest(currentUser, extensionGroup);
					rootUI
							.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
								@Override
								public boolean notifyOnSuccess() {
									return false;
								}

								@Override
								public String getSuccessMessage() {
									return null;
								}

								@Override
								public String getRequestId() {
									return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
								}

								@Override
								public Request getRequest() {
									return request;
								}

								@Override
								public String getErrorMessage() {
									return "There was a problem deleting the extension group.";
								}
							});
				}		    
			}
		});
		rootUI.addWindow(confirm);
	}

	/**
	 * Any event type other than ADD is treated as a removal.
	 */
	private class ExtensionGroupListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addExtensionGroup((ExtensionGroup) event.getValue());
			} else {
				removeExtensionGroup((ExtensionGroup) event.getValue());
			}
		}
	}

	/**
	 * Only registered on shown groups (see activateExtensionGroup), so the event source is always
	 * an item in extensionGroupContainer. It writes the new name through the bean item and
	 * re-sorts so the list stays in name order.
	 */
	private class ExtensionGroupNameListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					extensionGroupContainer.getItem(event.getSource())
					.getItemProperty("displayName")
					.setValue(event.getNewValue());
					extensionGroupContainer.sort(new Object[] {"dummy"},
							new boolean[] {true});
				}
			});
		}
	}

	private class ExtensionListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addExtension((Extension) event.getValue());
			} else {
				removeExtension((Extension) event.getValue());
			}
		}
	}

	private class UserListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addUser((User) event.getValue());
			} else {
				removeUser((User) event.getValue());
			}
		}
	}

	/**
	 * The item is looked up from the event source at once, and the name is copied from the
	 * extension inside the UI access block.
	 */
	private class ExtensionNameListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			final Item item = extensionTable.getItem(event.getSource());
			final Extension extension = (Extension) event.getSource();
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name")
					.setValue(
							extension.getDisplayName());
				}
			});
		}
	}

	private class UserNameListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			final Item item = extensionTable.getItem(event.getSource());
			final User user = (User) event.getSource();
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name").setValue(
							user.getDisplayedName());
				}
			});
		}
	}

	/**
	 * Compares with == against currentUser, so it only reacts when the event carries that same
	 * User instance. Being added to a group's editors shows the group, and any other change hides
	 * it.
	 */
	private class ManagePermissionListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
			final User user = (User) event.getValue();
			if (user == currentUser) {
				final ExtensionGroup group = (ExtensionGroup) event.getSource();
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					activateExtensionGroup(group);
				} else {
					deactivateExtensionGroup(group);
				}
			}
		}
	}

	private class ExtensionGroupFilterTextListener implements
	FieldEvents.TextChangeListener {
		private static final long	serialVersionUID	= 1L;

		@Override
		public void textChange(final FieldEvents.TextChangeEvent event) {
			ExtensionGroupDialogComponent.this.refreshExtensionGroupFilter(event
					.getText());
		}
	}

	/**
	 * Exactly one selected group opens it for editing, and none clears the pane. Two or more leave
	 * the previous working group in place, so multi-select only serves deletion.
	 */
	private class ExtensionGroupSelctionListener implements
	Property.ValueChangeListener {
		private static final long	serialVersionUID	= 1L;

		@Override
		public void valueChange(final Property.ValueChangeEvent event) {
			if(groupTable.getValue() == null){
				setSelectedExtensionGroup(null);
			}
			else{
				@SuppressWarnings("unchecked")
				final
				Set<ExtensionGroup> selectedExtensionGroups = (Set<ExtensionGroup>) groupTable.getValue();
				if(selectedExtensionGroups.size() == 1){
					setSelectedExtensionGroup(selectedExtensionGroups.iterator().next());
				}
				else if(selectedExtensionGroups.size() == 0){
					setSelectedExtensionGroup(null);				  
				}
			}
		}
	}

	/**
	 * setSortProperties is empty, so the property ids passed to sort(), such as "dummy", have no
	 * effect. Order comes from compare alone: the all-extensions group first, then the translated
	 * names by String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	private class ExtensionGroupSorter implements ItemSorter {
		private static final long serialVersionUID = 1L;

		@Override
		public void setSortProperties(final Container.Sortable container,
				final Object[] propertyId, final boolean[] ascending) {
		}

		@Override
		public int compare(final Object itemId1, final Object itemId2) {
			final ExtensionGroup group1 = (ExtensionGroup) itemId1;
			final ExtensionGroup group2 = (ExtensionGroup) itemId2;

			if (group1.getDisplayName().equals(
					ExtensionGroup.allExtensionGroupName)
					&& !group2.getDisplayName().equals(
							ExtensionGroup.allExtensionGroupName)) {
				return -1;
			}
			if (!group1.getDisplayName().equals(
					ExtensionGroup.allExtensionGroupName)
					&& group2.getDisplayName().equals(
							ExtensionGroup.allExtensionGroupName)) {
				return 1;
			}
			return ClientPbxUtilities.getTranslatedExtensionGroupName(rootUI, group1).compareTo(
					ClientPbxUtilities.getTranslatedExtensionGroupName(rootUI, group2));
		}
	}

	private class NewButtonSelectionListener implements Button.ClickListener {
		private static final long	serialVersionUID	= 2845887890236299701L;

		@Override
		public void buttonClick(final Button.ClickEvent event) {
			createNewExtensionGroup();
		}
	}

	/**
	 * The shortcuts are registered on the window, and handleAction picks behavior by key and
	 * target: Delete acts only on the group table, Enter only in the group filter, and Escape
	 * anywhere.
	 */
	private class WindowActionHandler implements Action.Handler {
		private static final long	serialVersionUID	= 1L;

		@Override
		public Action[] getActions(final Object target, final Object sender) {
			return new Action[] { new ShortcutAction("", ShortcutAction.KeyCode.DELETE, null),
					new ShortcutAction("", ShortcutAction.KeyCode.ENTER, null),
					new ShortcutAction("", ShortcutAction.KeyCode.ESCAPE, null)};
		}

		@Override
		public void handleAction(final Action action, final Object sender,
				final Object target) {
			// If the user presses delete in the group table, delete the
			// selected extension groups
			if (((ShortcutAction) action).getKeyCode() == ShortcutAction.KeyCode.DELETE
					&& target.equals(groupTable)) {
				// Only when there is a selection

				if (groupTable.getValue() != null) {
					handleExtensionGroupDelete();
				}
				return;
			}

			// If the user is currently inputing text in the search text field
			// and hits enter, do the same thing they would if they had hit the
			// new button
			if (((ShortcutAction) action).getKeyCode() == ShortcutAction.KeyCode.ENTER
					&& target.equals(groupFilterField)) {
				createNewExtensionGroup();
				return;
			}
			if (((ShortcutAction) action).getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {
				// Escape closes the dialog
				ExtensionGroupDialogComponent.this.close();
				return;
			}
		}
	}

	/**
	 * Checks the raw field text rather than the passed value against the model's "displayName"
	 * index. Example: with a group "Sales" in the model, typing "Sales" fails unless that group
	 * has the same configuration id as the working group.
	 */
	private class ExtensionGroupNameValidator implements Validator {
		private static final String	I18N_KEY_NAME_ERROR_ALREADY_USED	= "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_NameInUseMessage";
		private static final long	serialVersionUID					= 1L;

		@Override
		public void validate(final Object value)
				throws InvalidValueException {
			if (!isValid(value)) {
				throw new InvalidValueException(
						rootUI.__(I18N_KEY_NAME_ERROR_ALREADY_USED));
			}
		}

		public boolean isValid(final Object value) {
			final ExtensionGroup checkGroup = pbxModel.getPbxModel()
					.getExtensionGroups()
					.get("displayName",
							displayNameTextField.getValue());
			if (checkGroup != null
					&& !checkGroup.getConfigurationId().equals(
							selectedExtensionGroup.getConfigurationId())) {
				return false;
			}
			return true;
		}
	}
	
	private class SaveButtonClickListener implements Button.ClickListener {
		private static final long	serialVersionUID	= 2845887890236299701L;

		@Override
		public void buttonClick(final Button.ClickEvent event) {
			commit();
		}
	}

	private class CancelButtonClickListener implements Button.ClickListener {
		private static final long	serialVersionUID	= 2845887890236299701L;

		@Override
		public void buttonClick(final Button.ClickEvent event) {
			ExtensionGroupDialogComponent.this.close();
		}
	}

	/**
	 * One filter per search word (see refreshExtensionGroupFilter); an item passes when its
	 * translated name contains the word, matched case-sensitively.
	 */
	private class TranslatedExtensionGroupFilter implements Container.Filter {
		
		private static final long serialVersionUID = -8349625896444253457L;
		private final String filterText;

		public TranslatedExtensionGroupFilter(final String filterText) {
			this.filterText = filterText;
		}

		@Override
		public boolean passesFilter(final Object itemId, final Item item)
				throws UnsupportedOperationException {
			final ExtensionGroup group = (ExtensionGroup) itemId;
			return ClientPbxUtilities.getTranslatedExtensionGroupName(
					rootUI, group).contains(filterText);
		}

		@Override
		public boolean appliesToProperty(final Object propertyId) {
			return true;
		}
	}

	/**
	 * Only the createExtensionGroup key is registered in attach(), so allowed directly sets the
	 * "+" button's visibility.
	 */
	@Override
	public void permissionModified(final User user, final String key,
			final boolean allowed, final LivePermissionTarget target) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				newButton.setVisible(allowed);
			}
		});
	}
}
