/*
 * Builds an admin form section that controls which users and groups hold permission sets on one
 * configuration object, and which permissions each set grants. startup reads that object from the
 * component properties and fills three lists: a combo box of users and groups that hold no set
 * yet, a table of the existing sets, and a checkbox table of permissions that is filled only while
 * sets are selected. Picking a subject creates a set that grants every applicable permission.
 * Selecting rows in the set table lists the permissions, and each checkbox writes to all selected
 * sets at once. Listeners on the config model's "user" and "userGroup" collections keep these
 * lists current, and postCommit sends the whole object to the active core server; startup must run
 * first because it creates every field the other members use.
 */
package com.evleren.panel.admin.util;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.IPermisisonConfigurationSubject;
import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.PermissionSetConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupPermissionSetConfig;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.lib.admin.model.UserSelfPermissionConfigDescriptor;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.Constants;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.vaadin.ui.CustomCheckBox;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays three roles: it listens to config model collections, supplies a Delete shortcut action,
 * and acts as a field group commit handler whose postCommit saves the edited object.
 */
public class PermissionFormSection extends AbstractFormSection implements CollectionChangeListener, Action.Handler, FieldGroup.CommitHandler {
	private static final long serialVersionUID = -1479887329911500544L;
	
	/**
	 * Wraps IPermisisonConfigurationSubject objects so that the ComboBox can display and sort the subjects.
	 */
	private class PermissionSubjectWrapper implements Comparable<PermissionSubjectWrapper> {
		/**
		 * The subject being wrapped.
		 */
		private IPermisisonConfigurationSubject subject;
		
		/**
		 * Create a new instance of this class.
		 * @param subject the subject object to be wrapped
		 */
		public PermissionSubjectWrapper(IPermisisonConfigurationSubject subject) {
			this.subject = subject;
		}
		
		/**
		 * @return The subject object stored in this wrapper.
		 */
		public IPermisisonConfigurationSubject getSubject() {
			return subject;
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Yields the type-prefixed text, for example "[User] admin", which the combo box
			// shows, its CONTAINS filtering matches against and compareTo orders by.
			return getSubjectDisplayString(subject, true);
		}
		
		/**
		 * @return An integer value that represents the type of the subject object, for sorting.
		 */
		public int getTypeValue() {
			// Ranks the subject kinds for sorting: other subjects 0, groups 1, users 2. An
			// ascending sort therefore lists other subjects, then groups, then users.
			if (subject instanceof UserConfiguration)
				return 2;
			else if (subject instanceof UserGroupConfiguration)
				return 1;
			else
				return 0;
		}
		
		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(PermissionSubjectWrapper object) {
			// Compares the kind ranks first, then falls back to text within the same kind.
			int thisTypeValue = getTypeValue();
			int objectTypeValue = object.getTypeValue();
			if (thisTypeValue == objectTypeValue) {
				// Within one kind the prefix is the same, so this orders by name, ignoring case:
				// "[Group] ops" sorts after "[Group] Admins".
				return this.toString().compareToIgnoreCase(object.toString());
			} else {
				// A group (1) compared with a user (2) gives a negative result, so groups come
				// before users here, the reverse of the order PermissionSetSorter uses for the set
				// table.
				return (new Integer(thisTypeValue)).compareTo(objectTypeValue);
			}
		}
	}

	/** The logging facility used throughout this class. **/
	private static final Logger logger = LoggerFactory.getLogger(PermissionFormSection.class);

	/** The name of the factory component loading this class. **/
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.PermissionFormSection";
	
	/** The property specified by the factory. **/
	public static final String PROPERTY_OBJECT = "permissionObject";
	
	/** The primary object being edited by this form. **/
	private IPermissibleConfiguration primaryObject;
	
	/** The layout holding the subject and permission panels. **/
	private HorizontalLayout mainLayout;
	
	/** The ComboBox used to select a new subject for the permission sets. **/
	private ComboBox subjectComboBox;

	/** The table used to select subjects to edit. */
	private Table subjectTable;
	
	/** The text field used to filter the visible permissions. **/
	private TextField permissionFilterField;
	
	/** The table used to display all permissions available to the system. **/
	private Table permissionTable;
	
	/** The current PermissionTextFilter being applied to the permissions container. **/
	private PermissionTextFilter currentPermissionFilter;
	
	/** The primary subject data container for this object. **/
	private BeanItemContainer<PermissionSubjectWrapper> subjects;
	
	/** The primary selected subject data container for this object. **/
	private BeanItemContainer<PermissionSetConfiguration> selectedSubjects;

	/** The primary permission data container for this object. **/
	private BeanItemContainer<PermissionConfigDescriptor> permissions;
	
	/** The currently selected permission sets. **/
	private Set<PermissionSetConfiguration> selectedPermissionSets;
	
	/** A registry mapping the subjects with the wrappers used for display purposes. **/
	private Map<IPermisisonConfigurationSubject, PermissionSubjectWrapper> subjectToWrapperRegistry;

	/** The core administration session that this component is tied to. **/
	private CoreAdministrationSession session;
	
	/** Maps subjects to labels that display their name. **/
	private Map<IPermisisonConfigurationSubject, Label> subjectNameLabels;
	
	/**
	 * @see com.evleren.panel.admin.service.AbstractFormSection#startup(org.osgi.service.component.ComponentContext)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		// A missing property reads as null and fails the instanceof test, so startup stops with an
		// exception unless a permissible configuration was supplied.
		Object permissibleObj = context.getProperties().get(PROPERTY_OBJECT);
		if(permissibleObj instanceof IPermissibleConfiguration)
			primaryObject = (IPermissibleConfiguration)permissibleObj;
		else
			throw new IllegalArgumentException("No permissible configuration object provided.");

		// The session's config model supplies the users, groups and permission descriptors, and it
		// receives the collection listeners registered at the end of startup.
		session = rootUI.getCoreSession();
		// Filled by SubjectNameGenerator with one label per subject, keyed by the subject object;
		// a newer label replaces the older one each time a cell is generated.
		subjectNameLabels = new BPConcurrentHashMap<IPermisisonConfigurationSubject, Label>();
		
		permissions = new BeanItemContainer<PermissionConfigDescriptor>(PermissionConfigDescriptor.class);
		// The sorter and the type filter are installed before any items are added, so every
		// refresh is sorted and filtered the same way. The text filter is added next to the type
		// filter later and does not replace it.
		permissions.setItemSorter(new PermissionSorter());
		permissions.addContainerFilter(new PermissionTypeFilter());

		// Lets the code find the combo box wrapper for a subject, so that removals from the combo
		// box can work from the subject alone.
		subjectToWrapperRegistry = new BPConcurrentHashMap<IPermisisonConfigurationSubject, PermissionSubjectWrapper>();

		// Heading
		Label title = new Label(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_PermissionsLabel"));
		title.addStyleName("h2");
		components.add(title);

		// Should the permissions be restricted?
		CheckBox restrictedCheckBox = new CheckBox(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_RestrictedLabel"));
		restrictedCheckBox.setDescription(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_RestrictedDescriptionLabel"));
		// The checkbox starts from the object's flag, and mainLayout below uses the same flag, so
		// the editing area is visible exactly when the checkbox is ticked.
		restrictedCheckBox.setValue(primaryObject.isRestricted());
		// Immediate mode sends each toggle to the server at once, so the listener updates the flag
		// and the layout's visibility without waiting for a commit.
		restrictedCheckBox.setImmediate(true);
		restrictedCheckBox.addValueChangeListener(new RestrictedSelectionChangeListener());
		components.add(restrictedCheckBox);

		// The main layout containing the subjects and permissions.
		mainLayout = new HorizontalLayout();
		mainLayout.setVisible(primaryObject.isRestricted());
		mainLayout.setWidth("100%");
		mainLayout.setHeight("300px");
		mainLayout.setSpacing(true);
		components.add(mainLayout);
		
		// The layout that holds the users and groups of the permission.
		VerticalLayout permissionSubjectLayout = new VerticalLayout();
		permissionSubjectLayout.setCaption(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_UserAndGroupsLabel"));
		permissionSubjectLayout.setWidth("100%");
		permissionSubjectLayout.setHeight("100%");
		mainLayout.addComponent(permissionSubjectLayout);
		// This ratio and the one given to the permission layout are both 0.5, so the subject area
		// and the permission area each take half the width.
		mainLayout.setExpandRatio(permissionSubjectLayout, 0.5f);

		// The container used by the user/group selection combo box.
		subjects = new BeanItemContainer<PermissionSubjectWrapper>(PermissionSubjectWrapper.class);
		// Every user and group is wrapped and registered here. Subjects that already hold a set
		// are removed again after the tables are built.
		for(UserConfiguration user : session.getConfigModel().getUsers().values()) {
			PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(user);
			subjects.addBean(wrapper);
			subjectToWrapperRegistry.put(user, wrapper);
		}
		for(UserGroupConfiguration userGroup : session.getConfigModel().getUserGroups().values()) {
			PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(userGroup);
			subjects.addBean(wrapper);
			subjectToWrapperRegistry.put(userGroup, wrapper);
		}
		subjects.setItemSorter(new PermissionSubjectSorter());
		// The custom sorter's setSortProperties ignores its arguments, so the placeholder property
		// id does nothing but trigger a re-sort with the comparator.
		subjects.sort(new String[] { "dummy" }, new boolean[] { true });
		
		// The combo box used to select a user/groups
		subjectComboBox = new ComboBox();
		subjectComboBox.setWidth("100%");
		subjectComboBox.setContainerDataSource(subjects);
		// CONTAINS matches the typed text anywhere in the wrapper's toString, so typing "Group"
		// also matches the "[Group] " prefix of every group.
		subjectComboBox.setFilteringMode(FilteringMode.CONTAINS);
		subjectComboBox.setImmediate(true);
		subjectComboBox.setInputPrompt(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_SubjectInputPrompt"));
		subjectComboBox.addValueChangeListener(new SubjectSelectionListener());
		permissionSubjectLayout.addComponent(subjectComboBox);
		
		// The set of selected permission sets
		selectedSubjects = new BeanItemContainer<PermissionSetConfiguration>(PermissionSetConfiguration.class);
		// Starts with the object's existing user sets and group sets; the set objects themselves
		// are the item ids, so later removals pass these same instances.
		selectedSubjects.addAll(primaryObject.getUserPermissionSets().values());
		selectedSubjects.addAll(primaryObject.getUserGroupPermissionSets().values());
		selectedSubjects.setItemSorter(new PermissionSetSorter());
		selectedSubjects.sort(new String[] { "dummy" }, new boolean[] { true });
		
		// The table used to select user and groups
		subjectTable = new Table();
		subjectTable.setWidth("100%");
		subjectTable.setHeight("100%");
		subjectTable.setImmediate(true);
		subjectTable.setSelectable(true);
		// With multi-select on, the table's value is a Set of the selected permission sets, which
		// PermissionSetSelectionChangeListener copies.
		subjectTable.setMultiSelect(true);
		subjectTable.addValueChangeListener(new PermissionSetSelectionChangeListener());
		subjectTable.setContainerDataSource(selectedSubjects);
		// Each of these columns is built by a generator from the set object. setVisibleColumns
		// below limits the table to exactly these three.
		subjectTable.addGeneratedColumn("type", new SubjectTypeGenerator());
		subjectTable.addGeneratedColumn("name", new SubjectNameGenerator());
		subjectTable.addGeneratedColumn("actions", new SubjectActionGenerator());
		subjectTable.setVisibleColumns(new Object[] { "type", "name", "actions" });
		subjectTable.setColumnHeaders(new String[]{
				rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_TypeLabel"),
				rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_NameLabel"),
				rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_ActionsLabel")});
		subjectTable.setColumnWidth("type", 60);
		subjectTable.setColumnWidth("actions", 60);
		permissionSubjectLayout.addComponent(subjectTable);
		permissionSubjectLayout.setExpandRatio(subjectTable, 1f);

		// The main layout containing the permissions and the filter field.
		VerticalLayout permissionLayout = new VerticalLayout();
		permissionLayout.setCaption(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_PermissionsLabel"));
		permissionLayout.setWidth("100%");
		permissionLayout.setHeight("100%");
		mainLayout.addComponent(permissionLayout);
		mainLayout.setExpandRatio(permissionLayout, 0.5f);

		// The text field used to filter the visible permissions.
		permissionFilterField = new TextField();
		permissionFilterField.setWidth("100%");
		permissionFilterField.setImmediate(true);
		permissionFilterField.setInputPrompt(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_PermissionsPrompt"));
		permissionFilterField.addTextChangeListener(new PermissionFilterFieldTextListener());
		permissionLayout.addComponent(permissionFilterField);

		// The table used to display all permissions available to the system.
		permissionTable = new Table();
		permissionTable.setWidth("100%");
		permissionTable.setHeight("100%");
		permissionTable.setImmediate(true);
		// The permission table cannot be selected; a user changes it only through the generated
		// checkboxes.
		permissionTable.setSelectable(false);
		permissionTable.setMultiSelect(false);
		permissionTable.setContainerDataSource(permissions);
		permissionTable.addGeneratedColumn("select", new PermissionCheckedGenerator());
		permissionTable.addGeneratedColumn("permission", new PermissionNameGenerator());
		permissionTable.setVisibleColumns(new Object[] { "select", "permission" });
		permissionTable.setColumnHeaders(new String[]{ "", rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_PermissionLabel") });
		permissionTable.setColumnWidth("select", 20);
		permissionLayout.addComponent(permissionTable);
		permissionLayout.setExpandRatio(permissionTable, 1f);

		// Remove subjects that already have a permission set on the object.
		for(UserPermissionSetConfig set : primaryObject.getUserPermissionSets()) {
			PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(set.getSubject());
			if (wrapper != null) {
				subjects.removeItem(wrapper);
				subjectToWrapperRegistry.remove(wrapper.getSubject());
			}
		}
		for(UserGroupPermissionSetConfig set : primaryObject.getUserGroupPermissionSets()) {
			PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(set.getSubject());
			if (wrapper != null) {
				subjects.removeItem(wrapper);
				subjectToWrapperRegistry.remove(wrapper.getSubject());
			}
		}
		
		// Register listeners for group/user changes.
		session.getConfigModel().addCollectionChangeListener("user", this);
		session.getConfigModel().addCollectionChangeListener("userGroup", this);
	}
	
	/**
	 * Refresh the permission table.
	 */
	private void refreshPermissionTable() {
		// Clears the table first, so an empty or null selection leaves an empty permission table.
		permissions.removeAllItems();
		
		if (selectedPermissionSets == null || selectedPermissionSets.isEmpty()) {
			return;
		}
		
		// Loads the descriptors whose "subjectClass" equals the edited object's class. The
		// container filters, type and text, stay installed and hide the matching items as they are
		// added.
		permissions.addAll(session.getConfigModel().getPermissionDescriptors().getAll("subjectClass", primaryObject.getClass()));
		permissions.sort(new String[] { "dummy" }, new boolean[] { true });
	}

	/**
	 * Gets the string to be displayed for a particular subject.
	 * @param subject the subject to get the display string for.
	 * @param withType true if the type identifier should be included, false if only the name should be included.
	 * @return a string that represents the given parameter.
	 */
	private String getSubjectDisplayString(IPermisisonConfigurationSubject subject, boolean withType) {
		// With withType true the text carries a "[User] " or "[Group] " prefix, which the combo
		// box uses; with false it is the bare name, used for table cells and set sorting. Any
		// other subject kind yields an empty string.
		if (subject instanceof UserConfiguration) {
			UserConfiguration userConfiguration = (UserConfiguration)subject;
			return (withType ? "[User] " : "") + userConfiguration.getUsername();
		} else if (subject instanceof UserGroupConfiguration) {
			return (withType ? "[Group] " : "") + ((UserGroupConfiguration)subject).getDisplayName();
		} else {
			return "";
		}
	}

	/**
	 * @see com.evleren.panel.admin.service.AbstractFormSection#shutdown(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);

		// Unregisters the same two collection listeners that startup added, so model changes stop
		// reaching this section after shutdown.
		session.getConfigModel().removeCollectionChangeListener("user", this);
		session.getConfigModel().removeCollectionChangeListener("userGroup", this);
	}
	
	/**
	 * @see com.evleren.panel.admin.service.AbstractFormSection#getSortOrder()
	 */
	@Override
	public int getSortOrder() {
		// Returns the largest int, so in an ascending order by this value no section with a
		// smaller value comes after this one.
		return Integer.MAX_VALUE;
	}

	/**
	 * Responsible for handling new user or group selection events.
	 *
	 */
	private class SubjectSelectionListener implements Property.ValueChangeListener {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.Property.ValueChangeListener#valueChange(com.vaadin.data.Property.ValueChangeEvent)
		 */
		@SuppressWarnings("serial")
		public void valueChange(Property.ValueChangeEvent event) {
			// Setting the combo box back to null further down fires this listener again; this
			// early return ends that second call.
			if (subjectComboBox.getValue() == null) {
				return;
			}
			PermissionSubjectWrapper wrapper = (PermissionSubjectWrapper) subjectComboBox.getValue();
			PermissionSetConfiguration newSet = null;

			if (wrapper.getSubject() instanceof UserConfiguration) {
				// The new set holds a copy of the user, not the model's instance, and it is
				// attached to the edited object at once and shown in the set table.
				newSet = new UserPermissionSetConfig((UserConfiguration)wrapper.getSubject().copy());
				primaryObject.addUserPermissionSet((UserPermissionSetConfig)newSet);
				selectedSubjects.addItem(newSet);
			} else if (wrapper.getSubject() instanceof UserGroupConfiguration) {
				newSet = new UserGroupPermissionSetConfig((UserGroupConfiguration)wrapper.getSubject().copy());
				primaryObject.addUserGroupPermissionSet((UserGroupPermissionSetConfig)newSet);
				selectedSubjects.addItem(newSet);
			}
			
			// A new set starts with every descriptor for the object's class. This includes
			// user-self descriptors, which the type filter only hides from the table and so cannot
			// be unchecked.
			for(PermissionConfigDescriptor descriptor : session.getConfigModel().getPermissionDescriptors().getAll("subjectClass", primaryObject.getClass())) {
				newSet.addPermission(descriptor.getIdentifier());
			}
			
			selectedSubjects.sort(new String[] { "dummy" }, new boolean[] { true });
			// Removes the chosen subject from the combo box so it cannot be picked again while it
			// holds a set.
			subjects.removeItem(wrapper);
			subjectComboBox.setValue(null);
			
			Set<PermissionSetConfiguration> selectionSet = new HashSet<PermissionSetConfiguration>();
			selectionSet.add(newSet);
			// Selecting only the new set fires PermissionSetSelectionChangeListener, which
			// refreshes the permission table; every visible box then shows as checked.
			subjectTable.setValue(selectionSet);
		}
	}

	/**
	 * Responsible for handling permission set selection events.
	 *
	 */
	private class PermissionSetSelectionChangeListener implements Property.ValueChangeListener {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.Property.ValueChangeListener#valueChange(com.vaadin.data.Property.ValueChangeEvent)
		 */
		@SuppressWarnings("unchecked")
		public void valueChange(Property.ValueChangeEvent event) {
			// A null value means nothing is selected, and the permission table is then emptied.
			Object value = subjectTable.getValue();
			if (value == null) {
				selectedPermissionSets = null;
			} else {
				// The copy decouples the selection from the table's own value. Its snapshot
				// iterators also let handleAction remove sets from it while looping over it.
				selectedPermissionSets = new CopyOnWriteArraySet<PermissionSetConfiguration>((Set<PermissionSetConfiguration>)value);
			}
			
			refreshPermissionTable();
		}
	}
	
	/**
	 * Responsible for handling restricted selection events.
	 *
	 */
	private class RestrictedSelectionChangeListener implements Property.ValueChangeListener {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.Property.ValueChangeListener#valueChange(com.vaadin.data.Property.ValueChangeEvent)
		 */
		public void valueChange(Property.ValueChangeEvent event) {
			// Only the object's flag and the layout's visibility change here; the flag reaches the
			// server when postCommit sends the object.
			boolean value = (Boolean)event.getProperty().getValue();
			primaryObject.setRestricted(value);
			mainLayout.setVisible(value);
		}
	}
	
	/**
	 * Responsible for sorting subject wrapper objects.
	 *
	 */
	private class PermissionSubjectSorter implements ItemSorter {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.util.ItemSorter#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object itemId1, Object itemId2) {
			// Delegates to the wrapper's compareTo, so the combo box lists groups before users and
			// names alphabetically within each kind.
			return ((PermissionSubjectWrapper)itemId1).compareTo((PermissionSubjectWrapper)itemId2);
		}

		/**
		 * @see com.vaadin.data.util.ItemSorter#setSortProperties(com.vaadin.data.Container.Sortable, java.lang.Object[], boolean[])
		 */
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) { }
	};
	
	/**
	 * Responsible for sorting permission set configuration objects.
	 *
	 */
	private class PermissionSetSorter implements ItemSorter {
		private static final long serialVersionUID = -1753041942024621533L;

		/**
		 * @see com.vaadin.data.util.ItemSorter#setSortProperties(com.vaadin.data.Container.Sortable, java.lang.Object[], boolean[])
		 */
		@Override
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) { }

		/**
		 * @see com.vaadin.data.util.ItemSorter#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object itemId1, Object itemId2) {
			// Users before groups
			if (itemId1 instanceof UserPermissionSetConfig && itemId2 instanceof UserGroupPermissionSetConfig) {
				return -1;
			} else if (itemId2 instanceof UserPermissionSetConfig && itemId1 instanceof UserGroupPermissionSetConfig) {
				return 1;
			} else {
				return getSubjectDisplayString(((PermissionSetConfiguration)itemId1).getSubject(), false).compareToIgnoreCase(getSubjectDisplayString(((PermissionSetConfiguration)itemId2).getSubject(), false));
			}
		}
	};
	
	/**
	 * Responsible for sorting permission configuration objects.
	 *
	 */
	private class PermissionSorter implements ItemSorter {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.data.util.ItemSorter#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object itemId1, Object itemId2) {
			// Orders the permission rows by display name, ignoring case.
			return ((PermissionConfigDescriptor)itemId1).getDisplayName().compareToIgnoreCase(((PermissionConfigDescriptor)itemId2).getDisplayName());
		}

		/**
		 * @see com.vaadin.data.util.ItemSorter#setSortProperties(com.vaadin.data.Container.Sortable, java.lang.Object[], boolean[])
		 */
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) { }
	};
	
	/**
	 * Filter out the permissions that pertain to user self modification.
	 *
	 */
	private class PermissionTypeFilter implements Container.Filter {
		/**
		 * The version serial UID.
		 */
		private static final long serialVersionUID = 1738120939941856686L;

		/**
		 * @see com.vaadin.data.Container.Filter#passesFilter(java.lang.Object, com.vaadin.data.Item)
		 */
		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			// This filter is never removed, so user-self permission descriptors never appear in
			// the permission table.
			return !(itemId instanceof UserSelfPermissionConfigDescriptor);
		}

		/**
		 * @see com.vaadin.data.Container.Filter#appliesToProperty(java.lang.Object)
		 */
		@Override
		public boolean appliesToProperty(Object propertyId) {
			return true;
		}
	}
	
	/**
	 * Used to filter the permission objects based on a particular text string.
	 *
	 */
	private class PermissionTextFilter implements Container.Filter {
		/**
		 * The version serial UID.
		 */
		private static final long serialVersionUID = -5645235152283659842L;
		
		/** The text to use when filtering the permissions. **/
		private String filterString;
		
		/**
		 * Create a new instance of this filter using the supplied filter parameters.
		 * @param filterString the text that permission display names must contain, case-insensitively
		 */
		public PermissionTextFilter(String filterString) {
			// The search text is lowercased once here, and each name is lowercased in
			// passesFilter, so "EDIT" matches "Can edit". Empty text matches every name because
			// every string contains "".
			this.filterString = filterString.toLowerCase();
		}

		/**
		 * @see com.vaadin.data.Container.Filter#passesFilter(java.lang.Object, com.vaadin.data.Item)
		 */
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			PermissionConfigDescriptor descriptor = (PermissionConfigDescriptor)itemId;
			return descriptor.getDisplayName().toLowerCase().contains(filterString);
		}

		/**
		 * @see com.vaadin.data.Container.Filter#appliesToProperty(java.lang.Object)
		 */
		public boolean appliesToProperty(Object propertyId) {
			return true;
		}
	}

	/**
	 * Responsible for handling change events on the permission filter text field.
	 *
	 */
	private class PermissionFilterFieldTextListener implements FieldEvents.TextChangeListener {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.event.FieldEvents.TextChangeListener#textChange(com.vaadin.event.FieldEvents.TextChangeEvent)
		 */
		public void textChange(FieldEvents.TextChangeEvent event) {
			// Replaces the previous text filter instead of stacking filters, while the type filter
			// stays in place.
			if (currentPermissionFilter != null) {
				permissions.removeContainerFilter(currentPermissionFilter);
			}
			
			// Each keystroke builds a new filter from the field's current text.
			currentPermissionFilter = new PermissionTextFilter(event.getText());
			permissions.addContainerFilter(currentPermissionFilter);
		}
	}
	
	/**
	 * Generates the subject type label for the table cell.
	 *
	 */
	private class SubjectTypeGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.ui.Table.ColumnGenerator#generateCell(com.vaadin.ui.Table, java.lang.Object, java.lang.Object)
		 */
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			PermissionSetConfiguration set = (PermissionSetConfiguration)itemId;

			// Any set that is not a user set is labelled as a group.
			return new Label(set instanceof UserPermissionSetConfig ? rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_UserLabel") : rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_GroupLabel"));
		}
	}
	
	/**
	 * Generates the subject name label for the table cell.
	 *
	 */
	private class SubjectNameGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.ui.Table.ColumnGenerator#generateCell(com.vaadin.ui.Table, java.lang.Object, java.lang.Object)
		 */
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			PermissionSetConfiguration set = (PermissionSetConfiguration)itemId;
			// Any set that is not a user set is read as a group set for its subject.
			IPermisisonConfigurationSubject subject = set instanceof UserPermissionSetConfig ? ((UserPermissionSetConfig)set).getUser() : ((UserGroupPermissionSetConfig)set).getUserGroup();
			Label label = new Label(getSubjectDisplayString(subject, false));
			// Keeps the newest label for this subject in subjectNameLabels.
			subjectNameLabels.put(subject, label);

			return label;
		}
	}
	
	/**
	 * Generates the action button for the table cell.
	 *
	 */
	private class SubjectActionGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.ui.Table.ColumnGenerator#generateCell(com.vaadin.ui.Table, java.lang.Object, java.lang.Object)
		 */
		@Override
		public Object generateCell(Table source, final Object itemId, Object columnId) {
			final PermissionSetConfiguration set = (PermissionSetConfiguration)itemId;
			Button deleteButton = new Button(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_RemoveLabel"));
			deleteButton.addStyleName("link");
			deleteButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Removes the set from both the table and the edited object, then offers its
					// subject in the combo box again under a new wrapper.
					selectedSubjects.removeItem(set);
					
					if (set instanceof UserPermissionSetConfig) {
						primaryObject.removeUserPermissionSet((UserPermissionSetConfig)set);
					} else if (set instanceof UserGroupPermissionSetConfig) {
						primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSetConfig)set);
					}

					PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(set.getSubject());
					subjects.addItem(wrapper);
					subjectToWrapperRegistry.put(set.getSubject(), wrapper);
					// Both containers are re-sorted so the restored subject and the remaining sets
					// appear in their sorted places.
					selectedSubjects.sort(new String[] { "dummy" }, new boolean[] { true });
					subjects.sort(new String[] { "dummy" }, new boolean[] { true });
					
					// If the removed set was part of the current selection, it is dropped from the
					// working copy and the permission table is rebuilt for the remaining sets.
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
	 * Generates the enabled checkbox for the table cell.
	 *
	 */
	private class PermissionCheckedGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.ui.Table.ColumnGenerator#generateCell(com.vaadin.ui.Table, java.lang.Object, java.lang.Object)
		 */
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final PermissionConfigDescriptor descriptor = (PermissionConfigDescriptor)itemId;
			final CustomCheckBox customCheckbox = new CustomCheckBox();
			customCheckbox.setImmediate(true);
			customCheckbox.setCaption(descriptor.getDisplayName());
			customCheckbox.setDescription(descriptor.getDescription());
			customCheckbox.addValueChangeListener(new Property.ValueChangeListener() {
				/**
				 * The serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				/**
				 * @see com.vaadin.data.Property.ValueChangeListener#valueChange(com.vaadin.data.Property.ValueChangeEvent)
				 */
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// A change applies to every selected set at once. For example, ticking a box
					// with three sets selected adds that permission identifier to all three.
					Boolean checked = customCheckbox.getValue();
					if (selectedPermissionSets != null) {
						for(PermissionSetConfiguration set : selectedPermissionSets) {
							if (checked) {
								set.addPermission(descriptor.getIdentifier());
							} else {
								set.removePermission(descriptor.getIdentifier());
							}
						}
					}
				}
			});

			// Checked if every selected set has the permission, indeterminate if only some do.
			if (selectedPermissionSets != null) {
				// Starts as checked and clears checkValue when any selected set lacks the
				// permission; found records whether at least one set has it.
				boolean checkValue = true;
				boolean found = false;
				for(PermissionSetConfiguration set : selectedPermissionSets) {
					if (set.getPermissions().contains(descriptor.getIdentifier())) {
						found = true;
					} else {
						checkValue = false;
					}
				}
				
				// Three sets selected and two holding the permission gives found true and
				// checkValue false, so the box shows as indeterminate and none of its value is
				// set. If none of the sets hold it the box is unchecked, and if all hold it the
				// box is checked.
				if (found && !checkValue) {
					customCheckbox.setIndeterminate(true);
				} else {
					// The listener is already attached, so any change event this fires only
					// reapplies the same state to every selected set, which already agree on it.
					customCheckbox.setValue(checkValue);
				}
			}

			return customCheckbox;
		}
	}
	
	/**
	 * Generates the name of the permission to the table cell.
	 *
	 */
	private class PermissionNameGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		/**
		 * @see com.vaadin.ui.Table.ColumnGenerator#generateCell(com.vaadin.ui.Table, java.lang.Object, java.lang.Object)
		 */
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			PermissionConfigDescriptor descriptor = (PermissionConfigDescriptor)itemId;
			Label label = new Label(descriptor.getDisplayName());
			// The permission's description appears as the label's tooltip, matching the checkbox's
			// description.
			label.setDescription(descriptor.getDescription());

			return label;
		}
	}
	
	/**
	 * @see com.vaadin.data.fieldgroup.FieldGroup.CommitHandler#preCommit(com.vaadin.data.fieldgroup.FieldGroup.CommitEvent)
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException { }

	/**
	 * @see com.vaadin.data.fieldgroup.FieldGroup.CommitHandler#postCommit(com.vaadin.data.fieldgroup.FieldGroup.CommitEvent)
	 */
	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		try {
			// Save what we have done.
			PermissionEditRequest request = new PermissionEditRequest(primaryObject);
			// The address ends with the active core server's id, and the wait for the reply is
			// bounded by the shared reply timeout. A timeout or interrupted wait is caught below
			// like any other failure.
			Reply reply = rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.permission.request-" + session.getRootUI().getActiveCoreServer().getId(), request, null).get(Constants.REQUEST_MANAGER_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			// A reply of the wrong type is wrapped with the reply's own exception as its cause; a
			// correct reply that carries an exception rethrows that exception.
			if (!(reply instanceof PermissionEditReply)) { throw new Exception("Invalid response type returned", reply.getException()); }
			if (reply.getException() != null) { throw reply.getException(); }
		} catch (Exception e) {
			// Failures are logged and shown in an error dialog, not rethrown, so the commit itself
			// does not fail when saving does.
			logger.error("Exception saving permissions.", e);
			session.getRootUI().openErrorDialog("There was a problem saving the permssions.", e);
		}
	}
	
	/**
	 * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		// Model events are applied inside rootUI.access, which runs the update with the UI's
		// session lock held, as Vaadin requires for changes that arrive outside a request.
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				IPermisisonConfigurationSubject subject = (IPermisisonConfigurationSubject)event.getValue();
				if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
					// A newly added subject is offered in the combo box as a copy, while the
					// registry key stays the event's own subject object.
					PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper((IPermisisonConfigurationSubject)subject.copy());
					subjects.addItem(wrapper);
					subjectToWrapperRegistry.put(subject, wrapper);
					subjects.sort(new String[] { "dummy" }, new boolean[] { true });
				} else {
					// Every event type other than ADD is handled as a removal.
					@SuppressWarnings("unchecked")
					PermissionSubjectWrapper wrapper = subjectToWrapperRegistry.get(subject);
					// Takes the subject out of the combo box when it has a registered wrapper
					// there.
					if (wrapper != null) {
						subjects.removeItem(wrapper);
						subjectToWrapperRegistry.remove(subject);
					}
					
					PermissionSetConfiguration set = null;
					// Anything that is not a user is looked up among the group sets.
					if (subject instanceof UserConfiguration) {
						// Finds any set this object holds for the removed user and deletes it from
						// both the table and the object, so the departed user keeps no permissions
						// on it.
						set = primaryObject.getUserPermissionSets().get("user", subject);
						if (set != null) {
							selectedSubjects.removeItem(set);
							primaryObject.removeUserPermissionSet((UserPermissionSetConfig)set);
						}
					} else {
						set = primaryObject.getUserGroupPermissionSets().get("userGroup", subject);
						if (set != null) {
							selectedSubjects.removeItem(set);
							primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSetConfig)set);
						}
					}
					
					// If the deleted set was selected, the permission table is rebuilt without it.
					if (set != null && selectedPermissionSets != null && selectedPermissionSets.contains(set)) {
						selectedPermissionSets.remove(set);
						refreshPermissionTable();
					}
				}
			}
		});
	}

	/**
	 * @see com.vaadin.event.Action.Handler#getActions(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Action[] getActions(Object target, Object sender) {
		// Offers a single Delete-key shortcut, whose handling removes every selected set.
		return new Action[] { new ShortcutAction(rootUI.getLanguage().get("com_evleren_panel_admin_util_PermissionFromSection_DeleteLabel"), null, ShortcutAction.KeyCode.DELETE, null) };
	}

	/**
	 * @see com.vaadin.event.Action.Handler#handleAction(com.vaadin.event.Action, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		// Iterates the copy-on-write selection, which iterates over a snapshot, so removing each
		// set inside the loop is allowed.
		for(PermissionSetConfiguration set : selectedPermissionSets) {
			// Each set is removed from the table and from the edited object, and its subject
			// returns to the combo box under a new wrapper.
			selectedSubjects.removeItem(set);
			if (set instanceof UserPermissionSetConfig) {
				primaryObject.removeUserPermissionSet((UserPermissionSetConfig)set);
			} else if (set instanceof UserGroupPermissionSetConfig) {
				primaryObject.removeUserGroupPermissionSet((UserGroupPermissionSetConfig)set);
			}

			PermissionSubjectWrapper wrapper = new PermissionSubjectWrapper(set.getSubject());
			subjects.addItem(wrapper);
			subjectToWrapperRegistry.put(set.getSubject(), wrapper);
			selectedPermissionSets.remove(set);
		}
		
		// After the loop the selection is empty, so the refresh below clears the permission table.
		selectedSubjects.sort(new String[] { "dummy" }, new boolean[] { true });
		subjects.sort(new String[] { "dummy" }, new boolean[] { true });
		refreshPermissionTable();
	}
}
