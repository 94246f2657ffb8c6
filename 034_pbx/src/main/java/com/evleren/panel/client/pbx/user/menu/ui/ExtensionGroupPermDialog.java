/*
 * Lets a user pick which users and groups may act on one permissible object and with which
 * permissions, and writes each change straight into that object. A restricted check box sets the
 * object's restricted flag and shows or hides the editor. On the left, a filtering combo box
 * offers the users and groups that have no permission set yet, and a multi-select table lists the
 * object's permission sets. The rows selected there decide which sets the tri-state permission
 * check boxes on the right edit. attach fills the containers from the core server model and
 * listens for user and group changes; detach undoes both.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.IPermisisonSubject;
import com.evleren.panel.lib.core.model.IPermissible;
import com.evleren.panel.lib.core.model.PermissionDescriptor;
import com.evleren.panel.lib.core.model.PermissionSet;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;
import com.evleren.panel.lib.core.model.UserGroupPermissionSet;
import com.evleren.panel.lib.core.model.UserPermissionSet;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.vaadin.ui.CustomCheckBox;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Dialog window that is also the Delete-key action handler and the listener for user and group
 * collection changes in the core server model.
 */
@SuppressWarnings("unused")
public class ExtensionGroupPermDialog extends Window implements Action.Handler, CollectionChangeListener {
	
	/**
	 * Object being edited; every add, remove, grant and restricted toggle is applied to it at
	 * once, not when the dialog closes.
	 */
	private IPermissible primaryObject;
	
	private HorizontalLayout mainLayout;

	private ComboBox subjectComboBox;
	
	private Table subjectTable;
	
	private TextField permissionFilterField;

	private Table permissionTable;

	/**
	 * Filter now on the permissions container, kept so the next keystroke can remove it before
	 * adding its replacement.
	 */
	private PermissionFilter currentPermissionFilter;

	/**
	 * Combo box choices: a wrapper for each user or group that has no permission set on
	 * primaryObject.
	 */
	private BeanItemContainer<PermissionSubjectWrapper> subjects;

	/**
	 * Rows of the subject table, one per user or group permission set held by primaryObject.
	 */
	private BeanItemContainer<PermissionSet> selectedSubjects;
	
	private BeanItemContainer<PermissionDescriptor> permissions;

	/**
	 * Copy of the subject table's current multi-selection; null when nothing is selected.
	 * Permission check boxes apply their changes to every set in it.
	 */
	private Set<PermissionSet> selectedPermissionSets;
	
	/**
	 * Maps each subject offered in the combo box to its wrapper, so a model change or a selection
	 * can find and remove the right combo box item.
	 */
	private Map<IPermisisonSubject,PermissionSubjectWrapper> subjectToWrapperRegistry;

	private FactoriedPbxClientSession session;
	
	private ClientRootUI app;

	/**
	 * Filled with the name label built for each subject row.
	 */
	private Map<IPermisisonSubject,Label> subjectNameLabels;

	private static final long serialVersionUID = 1L;

	/**
	 * Combo box item for one user or group; its toString supplies the shown text, and compareTo
	 * gives the combo box order.
	 */
	private class PermissionSubjectWrapper implements Comparable<PermissionSubjectWrapper> {
		
		private IPermisisonSubject subject;
		
		public PermissionSubjectWrapper(IPermisisonSubject subject) {
			this.subject = subject;
		}
		
		public IPermisisonSubject getSubject() {
			return subject;
		}
		
		@Override
		public String toString() {
			return getSubjectDisplayString(subject, true);
		}
		
		/**
		 * Sort rank of the subject: groups 1, users 2, anything else 0, so ascending order lists
		 * groups before users.
		 */
		public int getTypeValue() {
			if (subject instanceof User) {
				return 2;
			} else if (subject instanceof UserGroup) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int compareTo(PermissionSubjectWrapper object) {
			int thisTypeValue = getTypeValue();
			int objectTypeValue = object.getTypeValue();
			if(thisTypeValue == objectTypeValue) {
				return toString().compareToIgnoreCase(object.toString());
			}
			return new Integer(thisTypeValue).compareTo(objectTypeValue);
		}
	    
	}
	
	/**
	 * Builds the full layout but loads no data; the containers are filled in attach. The subject
	 * and permission panes share the width equally, and the whole editor starts hidden unless the
	 * object is already restricted.
	 */
	public ExtensionGroupPermDialog(FactoriedPbxClientSession session, IPermissible primaryObject) {
		this.session = session;
		this.app = session.getApp();
		this.primaryObject = primaryObject;
		
		subjectNameLabels = new BPConcurrentHashMap<IPermisisonSubject, Label>();
		
		permissions = new BeanItemContainer<PermissionDescriptor>(PermissionDescriptor.class);
		permissions.setItemSorter(new PermissionSorter());

		subjectToWrapperRegistry = new BPConcurrentHashMap<IPermisisonSubject, ExtensionGroupPermDialog.PermissionSubjectWrapper>();
		
		this.setCaption(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_ExtensionGroupPermissionsLabel"));
		this.setModal(true);
		
		this.center();
		
		this.setSizeUndefined();
		this.addActionHandler(this);
		
		VerticalLayout vLayout = new VerticalLayout();
		vLayout.setSizeFull();
		vLayout.setMargin(true);
		vLayout.setSpacing(true);
		this.setContent(vLayout);
		
		CheckBox restrictedCheckBox = new CheckBox(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_RestrictedLabel"));
		restrictedCheckBox.setDescription(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_RestrictedDescriptionLabel"));
		restrictedCheckBox.setValue(primaryObject.isRestricted());
		restrictedCheckBox.setImmediate(true);
		restrictedCheckBox.setSizeUndefined();
		restrictedCheckBox.addValueChangeListener(new RestrictedSelectionChangeListener());
		vLayout.addComponent(restrictedCheckBox);
		
		mainLayout = new HorizontalLayout();
		mainLayout.setVisible(primaryObject.isRestricted());
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		vLayout.addComponent(mainLayout);
		// The editor row takes all spare height, so the OK button stays at the bottom.
		vLayout.setExpandRatio(mainLayout, 1f);
		
		VerticalLayout permissionSubjectLayout = new VerticalLayout();
		permissionSubjectLayout.setCaption(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_UsersAndGroupsLabel"));
		permissionSubjectLayout.setSizeFull();
		mainLayout.addComponent(permissionSubjectLayout);
		mainLayout.setExpandRatio(permissionSubjectLayout, 0.5f);

		subjects = new BeanItemContainer<PermissionSubjectWrapper>(PermissionSubjectWrapper.class);
		// The sorter ignores property ids, so the sort calls that pass a "dummy" property still
		// order items by PermissionSubjectWrapper.compareTo.
		subjects.setItemSorter(new PermissionSubjectSorter());
		
		subjectComboBox = new ComboBox();
		subjectComboBox.setWidth("100%");
		subjectComboBox.setContainerDataSource(subjects);
		subjectComboBox.setFilteringMode(FilteringMode.CONTAINS);
		subjectComboBox.setImmediate(true);
		subjectComboBox.setInputPrompt(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_UsersAndGroupsPrompt"));
		subjectComboBox.addValueChangeListener(new SubjectSelectionListener());
		
		permissionSubjectLayout.addComponent(subjectComboBox);

		selectedSubjects = new BeanItemContainer<PermissionSet>(PermissionSet.class);
		selectedSubjects.setItemSorter(new PermissionSetSorter());
		
		subjectTable = new Table();
		subjectTable.setSizeFull();
		subjectTable.setImmediate(true);
		subjectTable.setSelectable(true);
		// With multi-select on, the table value is a Set of PermissionSet, which
		// PermissionSetSelectionChangeListener casts and copies.
		subjectTable.setMultiSelect(true);
		subjectTable.addValueChangeListener(new PermissionSetSelectionChangeListener());
		
		subjectTable.setContainerDataSource(selectedSubjects);

		// All three columns are generated from the PermissionSet item itself rather than read as
		// bean properties.
		subjectTable.addGeneratedColumn("type", new SubjectTypeGenerator());
		subjectTable.addGeneratedColumn("name", new SubjectNameGenerator());
		subjectTable.addGeneratedColumn("actions", new SubjectActionGenerator());
		
		subjectTable.setVisibleColumns(new Object[]{
					"type", "name", "actions"
				});
		subjectTable.setColumnHeaders(new String[]{
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_TypeLabel"),
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_NameLabel"),
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_ActionsLabel")
				});
		subjectTable.setColumnWidth("type", 60);
		subjectTable.setColumnWidth("actions", 60);
		permissionSubjectLayout.addComponent(subjectTable);
		permissionSubjectLayout.setExpandRatio(subjectTable, 1f);
		
		VerticalLayout permissionLayout = new VerticalLayout();
		permissionLayout.setCaption(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_PermissionsLabel"));
		permissionLayout.setSizeFull();
		mainLayout.addComponent(permissionLayout);
		mainLayout.setExpandRatio(permissionLayout, 0.5f);
		
		permissionFilterField = new TextField();
		permissionFilterField.setWidth("100%");
		permissionFilterField.setImmediate(true);
		permissionFilterField.setInputPrompt(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_FilterPermissionsPrompt"));
		permissionFilterField.addTextChangeListener(new PermissionFilterFieldTextListener());
		permissionLayout.addComponent(permissionFilterField);
		
		permissionTable = new Table();
		permissionTable.setSizeFull();
		permissionTable.setImmediate(true);
		// Rows are not selectable; editing happens only through the check box in each row.
		permissionTable.setSelectable(false);
		permissionTable.setMultiSelect(false);
		permissionTable.setContainerDataSource(permissions);
		
		permissionTable.addGeneratedColumn("select", new PermissionCheckedGenerator());
		permissionTable.addGeneratedColumn("permission", new PermissionNameGenerator());
		
		permissionTable.setVisibleColumns(new Object[]{
					"select",
					"permission"
				});
		permissionTable.setColumnHeaders(new String[]{
					"",
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_PermissionLabel")
				});
		permissionTable.setColumnWidth("select", 20);
		
		permissionLayout.addComponent(permissionTable);
		permissionLayout.setExpandRatio(permissionTable, 1f);
		
		Button okButton = new Button(app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_OKLabel"));
		okButton.addClickListener(new OkButtonSelectionListener());
		vLayout.addComponent(okButton);
		vLayout.setComponentAlignment(okButton, Alignment.BOTTOM_RIGHT);
    }

	/**
	 * Fills the combo box with every user (as a copy) and every group, loads the object's existing
	 * permission sets into the table, then removes from the combo box each subject that already
	 * has a set. Lookups use the model's own subject objects as registry keys.
	 */
	public void attach() {
        super.attach();
        
        for (User user: session.getCoreServerModel().getUsers()) {
			PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper((User)user.copy());
			subjects.addBean(wrapper);
			subjectToWrapperRegistry.put(user, wrapper);
        }
        
        for (UserGroup userGroup: session.getCoreServerModel().getUserGroups()) {
        	PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(userGroup);
			subjects.addBean(wrapper);
			subjectToWrapperRegistry.put(userGroup, wrapper);
        }

        // The property name is ignored by PermissionSubjectSorter; only the ascending flag array
        // has to match the property array in length.
        subjects.sort(new String[] {"dummy"}, new boolean[] {true});
        
        selectedSubjects.addAll(primaryObject.getUserPermissionSets().values());
		selectedSubjects.addAll(primaryObject.getUserGroupPermissionSets().values());
		selectedSubjects.sort(new String[] {"dummy"}, new boolean[] {true});
		
		// Subjects already granted on the object are taken out of the choices, so the same subject
		// cannot be added twice through the combo box.
		for (UserPermissionSet set: primaryObject.getUserPermissionSets()) {
        	PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(set.getSubject());
        	if (wrapper != null) {
        		subjects.removeItem(wrapper);
        		subjectToWrapperRegistry.remove(wrapper.getSubject());
        	}
        }
        
        for (UserGroupPermissionSet set: primaryObject.getUserGroupPermissionSets()) {
        	PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(set.getSubject());
        	if (wrapper != null) {
        		subjects.removeItem(wrapper);
        		subjectToWrapperRegistry.remove(wrapper.getSubject());
        	}
        }

        // Registering here and removing in detach keeps model events arriving only while the
        // window is shown.
        session.getCoreServerModel().addCollectionChangeListener("user", this);
        
        session.getCoreServerModel().addCollectionChangeListener("userGroup", this);
        
        // Uses the compact size when the object is not restricted, because only the check box and
        // OK button are visible then.
        setWindowSize();
    }
	
	/**
	 * Clears the three collections so a later attach starts empty and does not add duplicate
	 * items.
	 */
	public void detach() {
        super.detach();
        
        session.getCoreServerModel().removeCollectionChangeListener("user", this);
        
        session.getCoreServerModel().removeCollectionChangeListener("userGroup", this);
        
        subjects.removeAllItems();
        
        selectedSubjects.removeAllItems();
        
        subjectToWrapperRegistry.clear();
    }
	
	private void setWindowSize() {
		// Unrestricted shows only the check box and OK button, so a small window suffices;
		// restricted needs room for both tables.
		if (!primaryObject.isRestricted()) {
			setWidth("200px");
	    	setHeight("150px");
		} else {
			setWidth("650px");
	    	setHeight("450px");
		}
	}
	
	/**
	 * Rebuilds the permission rows from the descriptors whose subjectClass is the edited object's
	 * class. With no set selected the table stays empty, so no check box can edit a set.
	 */
	private void refreshPermissionTable() {
        permissions.removeAllItems();
        if (selectedPermissionSets == null || selectedPermissionSets.isEmpty()) {
        	return;
        }
		permissions.addAll(session.getCoreServerModel().getPermissionDescriptors().getAll(
        		"subjectClass", primaryObject.getClass()));
        permissions.sort(new String[] {"dummy"}, new boolean[] {true});
	}

	/**
	 * Builds the label for a user or group, optionally prefixed by a translated type label. A user
	 * shows the user name, followed by the displayed name in parentheses when it differs; for
	 * example user name "u100" with displayed name "Front Desk" gives "u100 (Front Desk)". Any
	 * other subject type gives an empty string.
	 */
	private String getSubjectDisplayString(IPermisisonSubject subject, boolean withType) {
		if (subject instanceof User) {
			User user = (User)subject;
			String commonName = "";
			if (user != null) {
				String displayName = user.getDisplayedName();
				if (!displayName.equals(user.getUserName())) {
					commonName = (" (" + displayName + ")");
				}
			}
			return (
					(withType ? 
						app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_UserParenLabel") : 
							"") + 
					user.getUserName() + 
					commonName
				);
		} else if (subject instanceof UserGroup) {
			return (
					(withType ? 
						app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_GroupParenLabel") : 
							"") + 
					((UserGroup)subject).getDisplayName()
				);
		}
		return "";
	}
	
	/**
	 * Reacts to a choice in the combo box by creating a permission set for that subject, adding it
	 * to the object and the table, and granting every permission that applies to the object's
	 * class.
	 */
	private class SubjectSelectionListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			// Clearing the combo box below fires this listener again with a null value; this check
			// makes that second call do nothing.
			if (subjectComboBox.getValue() != null) {
				PermissionSubjectWrapper wrapper = (PermissionSubjectWrapper)subjectComboBox.getValue();
				PermissionSet permissionSet = null;
				if (wrapper.getSubject() instanceof User) {
					permissionSet = new UserPermissionSet((User)wrapper.getSubject());
					primaryObject.addUserPermissionSet((UserPermissionSet)permissionSet);
					selectedSubjects.addItem(permissionSet);
				} else if (wrapper.getSubject() instanceof UserGroup) {
					permissionSet = new UserGroupPermissionSet((UserGroup)wrapper.getSubject());
					primaryObject.addUserGroupPermissionSet((UserGroupPermissionSet)permissionSet);
					selectedSubjects.addItem(permissionSet);
				}
				// A newly added subject starts with all applicable permissions; the user then
				// unchecks the ones to withhold.
				for (PermissionDescriptor descriptor: session.getCoreServerModel().getPermissionDescriptors().getAll(
						"subjectClass", primaryObject.getClass())) {
					permissionSet.addPermission(descriptor.getIdentifier());
				}
				selectedSubjects.sort(new String[] {"dummy"}, new boolean[] {true});
				// The subject now has a set, so it leaves the combo box choices.
				subjects.removeItem(wrapper);
				subjectComboBox.setValue(null);
				
				// Selecting only the new row makes its permissions show at once, through
				// PermissionSetSelectionChangeListener.
				Set<PermissionSet> selectionSet = new HashSet<PermissionSet>();
				selectionSet.add(permissionSet);
				subjectTable.setValue(selectionSet);
			}
		}

	}

	/**
	 * Copies the table's selection into selectedPermissionSets and rebuilds the permission rows
	 * for it.
	 */
	private class PermissionSetSelectionChangeListener  implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			Object value = subjectTable.getValue();
			if (value == null) {
				selectedPermissionSets = null;
			} else {
				// A CopyOnWriteArraySet lets handleAction remove sets while iterating over it, and
				// keeps changes away from the set the table returned.
				selectedPermissionSets = new CopyOnWriteArraySet<PermissionSet>((Set<PermissionSet>)value);
			}
			refreshPermissionTable();
		}

	}

	/**
	 * Applies the check box state to the object's restricted flag, then shows or hides the editor
	 * and resizes the window to match.
	 */
	private class RestrictedSelectionChangeListener implements Property.ValueChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			boolean value = (Boolean)event.getProperty().getValue();
			primaryObject.setRestricted(value);
			mainLayout.setVisible(value);
			setWindowSize();
		}

	}
	
	/**
	 * Orders combo box items through PermissionSubjectWrapper.compareTo; the empty
	 * setSortProperties is why the property ids passed to sort have no effect.
	 */
	private class PermissionSubjectSorter implements ItemSorter {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Object itemId1, Object itemId2) {
			return ((PermissionSubjectWrapper)itemId1).compareTo((PermissionSubjectWrapper)itemId2);
		}

		@Override
		public void setSortProperties(Container.Sortable container,
				Object[] propertyId, boolean[] ascending) {
		}
		
	}
	
	/**
	 * Orders table rows with users before groups, and otherwise by the subject's display text
	 * without type prefix, ignoring case. Two sets of the same kind fall through to the name
	 * comparison.
	 */
	private class PermissionSetSorter implements ItemSorter {

		private static final long serialVersionUID = -1753041942024621533L;

		@Override
		public void setSortProperties(Container.Sortable container,
				Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			if (itemId1 instanceof UserPermissionSet && itemId2 instanceof UserGroupPermissionSet) {
				return -1;
			} else if (itemId2 instanceof UserPermissionSet && itemId1 instanceof UserGroupPermissionSet) {
				return 1;
			}
			
			return (getSubjectDisplayString(((PermissionSet)itemId1).getSubject(), false)).compareToIgnoreCase(
					getSubjectDisplayString(((PermissionSet)itemId2).getSubject(), false));
		}

	}
	
	/**
	 * Orders permission rows by display name, ignoring case.
	 */
	private class PermissionSorter implements ItemSorter {

		private static final long serialVersionUID = 1L;

		@Override
		public void setSortProperties(Container.Sortable container,
				Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			return ((PermissionDescriptor)itemId1).getDisplayName().
					compareToIgnoreCase(((PermissionDescriptor)itemId2).getDisplayName());
		}

	}
	
	/**
	 * Keeps permissions whose display name contains the typed text, ignoring case; an empty text
	 * keeps every row.
	 */
	private class PermissionFilter implements Container.Filter {
		private static final long serialVersionUID = -5645235152283659842L;
		
		private String filterString;
		
		public PermissionFilter(String filterString) {
			// Lowercased once here so each row check compares lowercase against lowercase.
			this.filterString = filterString.toLowerCase();
		}
	
		@Override
	    public boolean passesFilter(Object itemId, Item item)
	            throws UnsupportedOperationException {
	    	PermissionDescriptor descriptor = (PermissionDescriptor)itemId;
	    	return descriptor.getDisplayName().
	    			toLowerCase().contains(filterString);
	    }
	    
	    @Override
	    public boolean appliesToProperty(Object propertyId) {
	    	return true;
	    }
	}
	
	/**
	 * Replaces the filter on every text change, so at most one PermissionFilter is on the
	 * container at a time.
	 */
	private class PermissionFilterFieldTextListener implements FieldEvents.TextChangeListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void textChange(FieldEvents.TextChangeEvent event) {
			if (currentPermissionFilter != null) {
				permissions.removeContainerFilter(currentPermissionFilter);
			}
			currentPermissionFilter = new PermissionFilter(event.getText());
			permissions.addContainerFilter(currentPermissionFilter);
		}

	}
	
	/**
	 * Shows a translated "user" label for user permission sets and a "group" label for every other
	 * set.
	 */
	private class SubjectTypeGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			PermissionSet set = (PermissionSet)itemId;
			return new Label(
					(set instanceof UserPermissionSet) ? 
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_UserLabel") : 
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_GroupLabel"));
		}

	}

	/**
	 * Shows the subject name without type prefix, and records the label under its subject.
	 */
	private class SubjectNameGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			PermissionSet set = (PermissionSet)itemId;
			IPermisisonSubject subject = (set instanceof UserPermissionSet) ? 
					((UserPermissionSet)set).getUser() : ((UserGroupPermissionSet)set).getUserGroup();
			Label label = new Label(
					getSubjectDisplayString(subject, false));

			subjectNameLabels.put(subject, label);
			
			return label;
		}

	}

	/**
	 * Builds a Remove link per row that undoes an add: the set leaves the table and the object,
	 * and the subject goes back into the combo box choices and the registry.
	 */
	private class SubjectActionGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final PermissionSet set = (PermissionSet)itemId;
			Button deleteButton = new Button(
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_RemoveLabel"));
			deleteButton.addStyleName("link");
			deleteButton.addClickListener(new Button.ClickListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					selectedSubjects.removeItem(set);
					if (set instanceof UserPermissionSet) {
						primaryObject.removeUserPermissionSet((UserPermissionSet)set);
					} else if (set instanceof UserGroupPermissionSet) {
						primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSet)set);
					}
					
					PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(set.getSubject());
					subjects.addItem(wrapper);
					subjectToWrapperRegistry.put(set.getSubject(), wrapper);
					

					// Both lists are re-sorted because the row removal and the new combo box item
					// were added in no particular order.
					selectedSubjects.sort(new String[] {"dummy"}, new boolean[] {true});
					subjects.sort(new String[] {"dummy"}, new boolean[] {true});
					
					// The permission rows are rebuilt only if the removed set was among those
					// being edited; otherwise they still match the selection.
					if (selectedPermissionSets != null && selectedPermissionSets.contains(set)) {
						selectedPermissionSets.remove(set);
						refreshPermissionTable();
					}
				}
				
			});
			return deleteButton;
		}

	}

	/**
	 * Builds the check box for one permission. Checking or unchecking it adds or removes that
	 * permission in every selected set.
	 */
	private class PermissionCheckedGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;
	
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final PermissionDescriptor descriptor = (PermissionDescriptor)itemId;
			
			final CustomCheckBox customCheckbox = new CustomCheckBox();
			customCheckbox.setImmediate(true);
			customCheckbox.setCaption(descriptor.getDisplayName());
			customCheckbox.setDescription(descriptor.getDescription());
			customCheckbox.addValueChangeListener(new Property.ValueChangeListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					Boolean checked = customCheckbox.getValue();
					if (selectedPermissionSets != null) {
						for(PermissionSet set: selectedPermissionSets) {
							if (checked) {
								set.addPermission(descriptor.getIdentifier());
							} else {
								set.removePermission(descriptor.getIdentifier());
							}
						}
					}
				}
				
			});
			
			// Derives a tri-state value over the selected sets: checked when all of them hold the
			// permission, unchecked when none do, and indeterminate when some do. For example,
			// with two sets selected and only one holding it, found is true and checkValue false,
			// giving indeterminate.
			if (selectedPermissionSets != null) {
				boolean checkValue = true;
				boolean found = false;
				for (PermissionSet set: selectedPermissionSets) {
					if (set.getPermissions().contains(descriptor.getIdentifier())) {
						found = true;
					} else {
						checkValue = false;
					}
				}
				if (found && !checkValue) {
					customCheckbox.setIndeterminate(true);
				} else {
					customCheckbox.setIndeterminate(false);
					// checkValue is true only when every set already holds the permission, and
					// false here only when none does. Any add or remove the listener makes in
					// response therefore leaves the sets as they were.
					customCheckbox.setValue(checkValue);
				}
			}
			
			return customCheckbox;
		}

	}
	
	private class PermissionNameGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;
	
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final PermissionDescriptor descriptor = (PermissionDescriptor)itemId;
			
			Label label = new Label(descriptor.getDisplayName());
			label.setDescription(descriptor.getDescription());
			return label;
		}

	}

	/**
	 * Only closes the window; every edit was already written into primaryObject as it was made.
	 */
	private class OkButtonSelectionListener implements Button.ClickListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void buttonClick(Button.ClickEvent event) {
			session.getApp().removeWindow(ExtensionGroupPermDialog.this);
		}

	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		app.access(new Runnable() {

			@Override
			public void run() {
				IPermisisonSubject subject = (IPermisisonSubject)event.getValue();
				if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
					// A new subject is offered as a copy, like users in attach, while the registry
					// key stays the model's own object.
					PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(
							(IPermisisonSubject)subject.copy());
					subjects.addItem(wrapper);
					subjectToWrapperRegistry.put(subject, wrapper);
				} else {
					PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(subject);
                	if (wrapper != null) {
                		subjects.removeItem(wrapper);
                		subjectToWrapperRegistry.remove(subject);
                	}
                	
                	PermissionSet set = null;
                	
                	if (subject instanceof User) {
                		set = primaryObject.getUserPermissionSets().get("user", subject);
                		if (set != null) {
                			selectedSubjects.removeItem(set);
                			primaryObject.removeUserPermissionSet((UserPermissionSet)set);
                		}
                	} else {
                		set = primaryObject.getUserGroupPermissionSets().get("userGroup", subject);
                		if (set != null) {
                			selectedSubjects.removeItem(set);
                			primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSet)set);
                		}
                	}
                	
                	// The permission rows are rebuilt only when the dropped set was being edited.
                	if (set != null && selectedPermissionSets != null && selectedPermissionSets.contains(set)) {
						selectedPermissionSets.remove(set);
						refreshPermissionTable();
					}
				}
			}

		});
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[] {
			new ShortcutAction(
					app.getLanguage().get("com_evleren_panel_client_pbx_preference_ui_ExtensionGroupPermDialog_DeleteLabel"),
					null, 
					ShortcutAction.KeyCode.DELETE, null)
		};
	}

	/**
	 * On Delete, removes every selected permission set from the table and the object and returns
	 * its subject to the combo box. Nothing happens with no selection, or when the key is pressed
	 * in the filter field, where Delete must keep editing the text.
	 */
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (this.selectedPermissionSets == null || target == permissionFilterField) {
			return;
		}
		for (PermissionSet set: this.selectedPermissionSets) {
			selectedSubjects.removeItem(set);
			if (set instanceof UserPermissionSet) {
				primaryObject.removeUserPermissionSet((UserPermissionSet)set);
			} else if (set instanceof UserGroupPermissionSet) {
				primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSet)set);
			}
			
			PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(set.getSubject());
			subjects.addItem(wrapper);
			subjectToWrapperRegistry.put(set.getSubject(), wrapper);

			// Removing while iterating works because selectedPermissionSets is a
			// CopyOnWriteArraySet. After the loop it is empty, so the refresh below leaves the
			// permission table empty.
			selectedPermissionSets.remove(set);
		}
		selectedSubjects.sort(new String[] {"dummy"}, new boolean[] {true});
		subjects.sort(new String[] {"dummy"}, new boolean[] {true});
		refreshPermissionTable();
	}

}
