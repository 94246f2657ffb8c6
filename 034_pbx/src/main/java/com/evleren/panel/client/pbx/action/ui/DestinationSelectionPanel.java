/*
 * Shows a searchable tree table of call destinations and keeps it in step with the core and PBX
 * models. The destinations are users, their extensions and contact phone numbers, queues and
 * conference rooms. attach() loads users, extensions, queues and conference rooms through
 * addModelObject, which records each in destinationData and hooks its listeners; filter() then
 * sorts that list and rebuilds the table row by row through addTableItem, which checks the current
 * DestinationFilter. Model events reach collectionChange and propertyChange and are applied inside
 * app.access runnables, either patching one row's name or rebuilding through filter(). The
 * user/extension and user/phone maps must be updated before filter() runs, because both the filter
 * and the tree parenting read them.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Item;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DestinationSelectionPanel extends Panel implements PropertyChangeListener, CollectionChangeListener,
		Action.Handler, FieldEvents.TextChangeListener {

	private static final long serialVersionUID = -7467952288985911282L;

	private FactoriedPbxClientSession session;

	private ClientRootUI app;
	private TreeTable destinationTable;
	private TextField filterField;
	
	/**
	 * Maps each user to the extensions it belongs to; doesUserHaveAllowedExtensions reads it to
	 * decide whether a user row gets expandable children.
	 */
	private Map<User, Set<Extension>> userExtensionMap;
	private Map<User, Set<PhoneNumber>> userPhoneMap;
	
	/**
	 * Inverse maps holding one owner per phone number and per extension; addTableItem uses
	 * phoneUserMap to parent number rows, and parentPassesFilter uses both to let a child match
	 * through its owner's name.
	 */
	private Map<PhoneNumber, User> phoneUserMap;
	private Map<Extension, User> extensionUserMap;
	
	/**
	 * Orders destinations by type rank, then by display name within a rank. A User ranks 0, so
	 * user rows are already in the table when extension and phone rows call setParent on them.
	 * Example: User "Zed" (0) sorts before Extension "Alice" (1); Users "Bob" and "Ann" tie on
	 * rank, so the name comparison puts "Ann" first.
	 */
	private class DestinationComparitor implements Comparator<ModelObject> {

		@Override
		public int compare(ModelObject o1, ModelObject o2) {

			Integer o1Value = this.getIntValue(o1);
			Integer o2Value = this.getIntValue(o2);
			
			if (o1Value.equals(o2Value)) {
				return this.getDisplayName(o1).compareTo(this.getDisplayName(o2));
			}
			else {
				return o1Value.compareTo(o2Value);
			}			
		}
		
		public Integer getIntValue(ModelObject object) {
			if (object instanceof User) {
				return 0;
			}
			else if (object instanceof Extension) {
				return 1;
			}
			else if (object instanceof ConferenceRoom) {
				return 2;
			}
			else if (object instanceof Queue) {
				return 3;
			}
			else if (object instanceof PhoneNumber) {
				return 4;
			}
			else {
				// Unknown types sort after every known one; Integer.compareTo does not overflow on
				// MAX_VALUE.
				return Integer.MAX_VALUE;
			}
		}
		
		public String getDisplayName(ModelObject object) {			
			if (object instanceof User) {
				return ((User)object).getDisplayedName();
			}
			else if (object instanceof Extension) {
				return ((Extension)object).getDisplayName();
			}
			else if (object instanceof ConferenceRoom) {
				return ((ConferenceRoom)object).getDisplayName();
			}
			else if (object instanceof Queue) {
				return ((Queue)object).getDisplayName();
			}
			else if (object instanceof PhoneNumber) {
				return ((PhoneNumber)object).getNumber();
			}
			else {
				// Unknown types get an empty name, so two of them compare as equal.
				return "";
			}
		}
		
	}

	/**
	 * Master list of every registered model object, from which filter() rebuilds the table; it
	 * also serves as the lock around sorting and iterating.
	 */
	private List<ModelObject> destinationData;
	/**
	 * Replaced with a new instance whenever the search text changes or is cleared, rather than
	 * changed in place.
	 */
	private DestinationFilter destinationFilter;
	
	public DestinationSelectionPanel(FactoriedPbxClientSession session) {
		this.session = session;		
		app = session.getApp();
		this.userExtensionMap = new BPConcurrentHashMap();
		this.userPhoneMap = new HashMap<User, Set<PhoneNumber>>();
		this.destinationData = new ArrayList<ModelObject>();
		this.phoneUserMap = new HashMap<PhoneNumber, User>();
		this.extensionUserMap = new HashMap<Extension, User>();
		this.setCaption(app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_DestinationLabel"));
		this.addActionHandler(this);

		VerticalLayout innerLayout = new VerticalLayout();
		this.setContent(innerLayout);		
		innerLayout.setSizeFull();
		innerLayout.setMargin(false);

		filterField = new TextField();
		filterField.setInputPrompt(app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_SearchPrompt"));
		filterField.setImmediate(true);
		filterField.setWidth("100%");
		filterField.addTextChangeListener(this);
		innerLayout.addComponent(filterField);

		destinationTable = new TreeTable();
		destinationTable.setSizeFull();
		destinationTable.setImmediate(true);
		destinationTable.setSelectable(true);
		destinationTable.setMultiSelect(false);
		destinationTable.setNullSelectionAllowed(false);
		
		destinationTable.addContainerProperty("name", String.class, "",
				app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_NameLabel"), null, null);
		
		destinationTable.addContainerProperty("type", String.class, "",
				app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_TypeLabel"), null, null);
		
		innerLayout.addComponent(destinationTable);
		innerLayout.setExpandRatio(destinationTable, 1);
		
		// At construction the table has no rows yet, so defaultSelect selects nothing here; rows
		// arrive in attach().
		this.destinationFilter = new DestinationFilter("");
		this.defaultSelect();
		
	}

	public TreeTable getTable() {
		return destinationTable;
	}
	
	/**
	 * Resets the search box and the filter to empty text, which matches every name, then rebuilds
	 * the table.
	 */
	public void clear() {
		this.filterField.setValue("");
		this.destinationFilter = new DestinationFilter("");		
		this.filter();
	}
	
	public TextField getFilterField() {
		return filterField;
	}
	
	/**
	 * Table item ids are the model objects themselves, so the selected id is returned directly as
	 * the chosen destination.
	 */
	public ModelObject getCurrentValue() {
		return (ModelObject)destinationTable.getValue();
	}

	/**
	 * Selects the first row in table order that passes with skipUserChildRelationship set. A user
	 * shown only because of a matching child is therefore passed over. Example: with filter "12",
	 * user "Ann" fails on her own name, so her row "Desk<12>" is selected instead.
	 */
	private void defaultSelect() {
		if (!destinationTable.getItemIds().isEmpty()) {			
			for (Object modelObject : destinationTable.getItemIds()) {
				if (this.destinationFilter.passesFilter(modelObject, true)) {
					destinationTable.setValue(modelObject);
					return;
				}
			}
		}
	}
	
	/**
	 * Full rebuild: clears the rows, sorts destinationData and re-adds each entry, then restores a
	 * default selection.
	 */
	public void filter() {	
		destinationTable.removeAllItems();

		synchronized (destinationData) {
			Collections.sort(destinationData, new DestinationComparitor());				
			for (ModelObject modelObject : destinationData) {
				if (modelObject instanceof User) {
					// Users whose isFull is false get no row; their extensions are still added,
					// but addTableItem does not parent them to such users.
					if (!((User) modelObject).isFull()) {
						continue;
					}
				}
				if (modelObject instanceof PhoneNumber) {
					// A number is skipped only when its owner is known and not full; a number with
					// no recorded owner is still added.
					User phoneNumberUser = this.phoneUserMap.get(modelObject);
					if (phoneNumberUser != null) {
						if (!phoneNumberUser.isFull()) {
							continue;
						}
					}
				}

				this.addTableItem(modelObject);
			}
		}
		this.defaultSelect();
	}

	/**
	 * Registers an object and hooks its listeners. When addTableItem is true it also shows the
	 * object and rebuilds the table; otherwise the row waits for the next filter().
	 */
	public void addModelObject(ModelObject modelObject, boolean addTableItem) {
			
		synchronized (destinationData) {
			destinationData.add(modelObject);
			if (modelObject instanceof Permissible) {
				((Permissible) modelObject).addPermissionListener("display",
						app.getCurrentUser(), displayPermissionListener);
			}
			if (modelObject instanceof Queue) {
				((Queue) modelObject).addPropertyChangeListener("enabled",
						queueEnabledListener);
			}
		}

		if (modelObject instanceof User) {
			User user = (User)modelObject;

			// A user without the contact parameter has no phone numbers in this panel.
			UserParameter param = (UserParameter) (Object) user.getParameters().get("key", "com.evleren.panel.user.param.contact");
			
			if (param != null) {
				Contact contact = (Contact) (Object) param.getValue();
				for (PhoneNumber phone : contact.getPhoneNumbers()) {
					// The owner is recorded before the recursive add, so phoneUserMap already
					// holds it when the number is later filtered and parented. Numbers are added
					// with false, so they get no row until filter() runs.
					this.addUserPhoneNumberRelationship(user, phone);
					
					this.addModelObject(phone, false);
				}
				// Listening on the contact's phone number collection makes number additions and
				// removals arrive in collectionChange with the Contact as source.
				contact.addCollectionChangeListener("phoneNumber",this);
			}
		}
		
		if (addTableItem) {
			// filter() clears and rebuilds every row, so the new object ends up in its sorted
			// position.
			this.addTableItem(modelObject);			
			this.filter();
		}
		this.addModelObjectListeners(modelObject);
	}
	
	/**
	 * Undoes addModelObject's listener hooks, drops the object from destinationData and the table,
	 * and rebuilds. The relationship maps are left alone; collectionChange updates them before
	 * calling this.
	 */
	public void removeModelObject(ModelObject modelObject) {
		this.removeModelObjectListeners(modelObject);
		
		synchronized (destinationData) {
			if (modelObject instanceof Queue) {
				((Queue) modelObject).removePropertyChangeListener(
						"enabled", queueEnabledListener);
			}
			if (modelObject instanceof Permissible) {
				((Permissible) modelObject).removePermissionListener("display",
						app.getCurrentUser(), displayPermissionListener);
			}

			if (modelObject instanceof User) {
				User user = (User)modelObject;

				UserParameter param = (UserParameter) (Object) user.getParameters().get("key", "com.evleren.panel.user.param.contact");
				
				if (param != null) {
					Contact contact = (Contact) (Object) param.getValue();
					contact.removeCollectionChangeListener("phoneNumber",this);
				}
			}
			
			destinationData.remove(modelObject);
			
			destinationTable.removeItem(modelObject);
			this.filter();
		}

	}

	/**
	 * Single shared instances, so each remove call passes the same listener object that was
	 * registered.
	 */
	private DisplayPermissionListener displayPermissionListener = new DisplayPermissionListener();
	private QueueEnabledListener queueEnabledListener = new QueueEnabledListener();

	/**
	 * Hooks property and collection listeners according to type. Extensions also watch their user
	 * collection, so membership changes reach collectionChange. Phone numbers get none here.
	 */
	private void addModelObjectListeners(ModelObject modelObject) {
		if (modelObject instanceof Extension) {
			modelObject.addCollectionChangeListener("user", this);
			modelObject.addPropertyChangeListener("displayName", this);
			modelObject.addPropertyChangeListener("extensionNumber", this);
		} else if (modelObject instanceof User) {
			modelObject.addPropertyChangeListener("userName", this);
			modelObject.addPropertyChangeListener("full", this);
		} else if (modelObject instanceof ConferenceRoom) {
			modelObject.addPropertyChangeListener("displayName", this);
		} else if (modelObject instanceof Queue) {
			modelObject.addPropertyChangeListener("displayName", this);
		}
	}

	private void removeModelObjectListeners(ModelObject modelObject) {
		if (modelObject instanceof Extension) {
			modelObject.removeCollectionChangeListener("user", this);
			modelObject.removePropertyChangeListener("displayName", this);
			modelObject.removePropertyChangeListener("extensionNumber", this);
		} else if (modelObject instanceof User) {
			modelObject.removePropertyChangeListener("userName", this);
			modelObject.removePropertyChangeListener("full", this);
		} else if (modelObject instanceof ConferenceRoom) {
			modelObject.removePropertyChangeListener("displayName", this);
		} else if (modelObject instanceof Queue) {
			modelObject.removePropertyChangeListener("displayName", this);
		}
	}

	/**
	 * Adds one row if the object passes the filter, with child matches counted for users. A user
	 * allows children and is expanded only when at least one of its extensions or numbers would
	 * pass.
	 */
	public void addTableItem(ModelObject modelObject) {
		if (!this.destinationFilter.passesFilter(modelObject, false)) {
			return;
		}
		if (modelObject instanceof User) {
			User user = (User) modelObject;
			destinationTable
					.addItem(
							new Object[] { user.getDisplayedName(),
									app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_UserLabel")
									}, user);
			
			boolean hasAllowedExtension = this.doesUserHaveAllowedExtensions(user);
			boolean hasAllowedPhoneNumber = this.doesUserHaveAllowedPhoneNumbers(user);
			
			destinationTable.setChildrenAllowed(user, hasAllowedExtension || hasAllowedPhoneNumber);
						
			if (hasAllowedExtension || hasAllowedPhoneNumber) {
				this.destinationTable.setCollapsed(user, false);
			}
			
		} else if (modelObject instanceof Extension) {
			Extension extension = (Extension)modelObject;
			// Extension rows read "name<number>", e.g. "Reception<100>"; propertyChange rebuilds
			// this same format on renames.
			destinationTable
					.addItem(
							new Object[] {
									extension.getDisplayName() + "<"
											+ extension.getExtensionNumber()
											+ ">",
									app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_ExtensionLabel") },
							extension);
			destinationTable.setChildrenAllowed(extension, false);
			// A tree item has a single parent, so with several full users the extension ends up
			// under the last one iterated.
			for (User user : extension.getUsers().values()) {
				if (!user.isFull()) {
					continue;
				}
				destinationTable.setParent(extension, user);
			}
			
		} else if (modelObject instanceof Queue) {
			Queue queue = (Queue) modelObject;
			destinationTable.addItem(
					new Object[] { queue.getDisplayName(), app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_QueueLabel") },
					queue);
			destinationTable.setChildrenAllowed(queue, false);
		} else if (modelObject instanceof ConferenceRoom) {
			ConferenceRoom conferenceRoom = (ConferenceRoom) modelObject;
			destinationTable.addItem(
					new Object[] { conferenceRoom.getDisplayName(),
							app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_ConferenceRoomLabel") },
					conferenceRoom);
			destinationTable.setChildrenAllowed(conferenceRoom, false);

		}
		else if (modelObject instanceof PhoneNumber) {
			PhoneNumber number = (PhoneNumber) modelObject;
			destinationTable.addItem(
					new Object[] { number.getNumber(),
							app.getLanguage().get("com.evleren.panel.client.pbx.destination.phone_number_label") },
					number);
			destinationTable.setChildrenAllowed(number, false);
			// An unknown owner yields null, which leaves the number as a root row.
			this.destinationTable.setParent(number, this.phoneUserMap.get(number));
		}
	}

	
	/**
	 * True when any of the user's extensions passes the filter on its own or through its recorded
	 * owner; an absent entry means false.
	 */
	private boolean doesUserHaveAllowedExtensions(User user) {
		Set<Extension> extensions = userExtensionMap.get(user);
		if (extensions != null) {
			for (Extension extension : extensions) {
				if (!this.destinationFilter.passesFilter(extension, false)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same test as doesUserHaveAllowedExtensions, applied to the user's contact phone numbers.
	 */
	private boolean doesUserHaveAllowedPhoneNumbers(User user) {
		Set<PhoneNumber> numbers = userPhoneMap.get(user);
		if (numbers != null) {
			for (PhoneNumber phoneNumber : numbers) {
				if (!this.destinationFilter.passesFilter(phoneNumber, false)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * The set ignores duplicate extensions. extensionUserMap is overwritten, so when an extension
	 * has several users the last one added becomes its recorded owner.
	 */
	private void addUserExtenisonRelationship(User user, Extension extension) {
		Set<Extension> extensions = userExtensionMap.get(user);
		if (extensions == null) {
			extensions = new CopyOnWriteArraySet<Extension>();
			userExtensionMap.put(user, extensions);
		}
		extensions.add(extension);
		
		this.extensionUserMap.put(extension, user);
	}

	/**
	 * Removes the extension from the user's set and drops the set once it is empty, so the map
	 * never keeps empty entries.
	 */
	private void removeUserExtenisonRelationship(User user, Extension extension) {
		Set<Extension> extensions = userExtensionMap.get(user);
		if (extensions == null) {
			return;
		}
		extensions.remove(extension);
		if (extensions.isEmpty()) {
			userExtensionMap.remove(user);
		}
		
		// If this user was the recorded owner, ownership moves to another user whose set still
		// holds the extension (the last found wins), or is left empty if none does.
		if (user.equals(this.extensionUserMap.get(extension))) {
			this.extensionUserMap.remove(extension);
			for (Map.Entry<User, Set<Extension>> entry : userExtensionMap.entrySet()) {
				if (entry.getValue().contains(extension)) {
					this.extensionUserMap.put(extension, entry.getKey());
				}
			}
		}
	}
	
	/**
	 * Mirror of addUserExtenisonRelationship for phone numbers; the latest owner recorded for a
	 * number wins.
	 */
	private void addUserPhoneNumberRelationship(User user, PhoneNumber phoneNumber) {
		Set<PhoneNumber> phoneNumbers = this.userPhoneMap.get(user);
		if (phoneNumbers == null) {
			phoneNumbers = new CopyOnWriteArraySet<PhoneNumber>();
			this.userPhoneMap.put(user, phoneNumbers);
		}
		phoneNumbers.add(phoneNumber);
		this.phoneUserMap.put(phoneNumber, user);
	}

	/**
	 * Finds the user whose contact parameter value is this very object (identity, not equals) by
	 * scanning destinationData; returns null if none matches.
	 */
	private User getContactUser(Object contact) {
		synchronized (destinationData) {
			for (ModelObject modelObject : destinationData) {
				if (modelObject instanceof User) {
					UserParameter param = (UserParameter) (Object) ((User) modelObject).getParameters().get("key", "com.evleren.panel.user.param.contact");
					if (param != null && (Object) param.getValue() == contact) {
						return (User) modelObject;
					}
				}
			}
		}
		return null;
	}
		

	/**
	 * A display permission change can hide or reveal queues and conference rooms, so the whole
	 * table is rebuilt.
	 */
	private class DisplayPermissionListener implements
			IPermissionChangeListener {

		@Override
		public void permissionChanged(Permissible source,
				String permissionIdentifier, User user, boolean newValue) {
			app.access(new Runnable() {

				@Override
				public void run() {
					DestinationSelectionPanel.this.filter();
				}

			});

		}

	}

	/**
	 * Disabled queues fail the filter, so a change to "enabled" triggers a rebuild.
	 */
	private class QueueEnabledListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			app.access(new Runnable() {

				@Override
				public void run() {
					DestinationSelectionPanel.this.filter();
				}

			});
		}

	}

	/**
	 * Loads users first, then records each extension's users before adding the extension, so the
	 * maps are filled before the single filter() call. Model listeners are attached only after the
	 * initial load.
	 */
	@Override
	public void attach() {
		super.attach();

		for (User user : session.getCoreServerModel().getUsers().values()) {
			this.addModelObject(user, false);
		}
		for (Extension extension : session.getPbxModel().getExtensions()
				.values()) {
			for (User user : extension.getUsers().values()) {
				this.addUserExtenisonRelationship(user, extension);
			}
			this.addModelObject(extension, false);
		}
		for (Queue queue : session.getPbxModel().getQueues().values()) {
			this.addModelObject(queue, false);
		}
		for (ConferenceRoom conferenceRoom : session.getPbxModel()
				.getConferenceRooms().values()) {
			this.addModelObject(conferenceRoom, false);

		}

		this.filter();

		session.getCoreServerModel().addCollectionChangeListener("user", this);
		session.getPbxModel().addCollectionChangeListener("conferenceRoom",
				this);
		session.getPbxModel().addCollectionChangeListener("queue", this);
		session.getPbxModel().addCollectionChangeListener("extension",
				this);
	}

	/**
	 * Unsubscribes from the models first, then removes each object over a copy, because
	 * removeModelObject changes destinationData while the loop runs.
	 */
	@Override
	public void detach() {
		super.detach();
		session.getCoreServerModel().removeCollectionChangeListener("user",
				this);
		session.getPbxModel().removeCollectionChangeListener("conferenceRoom",
				this);
		session.getPbxModel().removeCollectionChangeListener("queue", this);
		session.getPbxModel().removeCollectionChangeListener("extension",
				this);

		List<ModelObject> copyList = new ArrayList<ModelObject>(destinationData);
		for (ModelObject modelObject : copyList) {
			this.removeModelObject(modelObject);
		}

		userExtensionMap.clear();
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// The first branch takes extensions, queues, conference rooms and users from the PBX or
		// core model, and phone numbers from any source, such as a watched Contact. The second
		// handles users joining or leaving an extension.
		if (((event.getSource() instanceof PBXModel) || (event.getSource() instanceof CoreServerModel))
				&& ((event.getValue() instanceof Extension)
						|| (event.getValue() instanceof Queue)
						|| (event.getValue() instanceof ConferenceRoom) || (event
						.getValue() instanceof User)) || (event.getValue() instanceof PhoneNumber)) {
			// On add, relationships are recorded before addModelObject(value, true), because its
			// filter() reads them for matching and parenting.
			if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
				session.getApp().access(new Runnable() {

					@Override
					public void run() {
						ModelObject value = (ModelObject) event.getValue();
						if (value instanceof Extension) {
							for (User user : ((Extension) value).getUsers().values()) {
								DestinationSelectionPanel.this.addUserExtenisonRelationship(user, (Extension) value);
							}
						} else if (value instanceof PhoneNumber) {
							// The event source is the Contact; if no loaded user holds it, the
							// number is added without an owner and shows as a root row.
							User owner = DestinationSelectionPanel.this.getContactUser(event.getSource());
							if (owner != null) {
								DestinationSelectionPanel.this.addUserPhoneNumberRelationship(owner, (PhoneNumber) value);
							}
						}
						DestinationSelectionPanel.this.addModelObject(value, true);
					}

				});
			} else {
				session.getApp().access(new Runnable() {

					@Override
					public void run() {
						ModelObject value = (ModelObject) event.getValue();
						if (value instanceof Extension) {
							// Iterates over a copy because removeUserExtenisonRelationship can
							// remove keys from userExtensionMap.
							for (User user : new ArrayList<User>(userExtensionMap.keySet())) {
								DestinationSelectionPanel.this.removeUserExtenisonRelationship(user, (Extension) value);
							}
						} else if (value instanceof PhoneNumber) {
							// Drops the number from both phone maps before its row is removed.
							User owner = phoneUserMap.remove(value);
							if (owner != null && userPhoneMap.get(owner) != null) {
								userPhoneMap.get(owner).remove(value);
							}
						}
						DestinationSelectionPanel.this.removeModelObject(value);
					}

				});

			}
		} else if (event.getSource() instanceof Extension
				&& event.getValue() instanceof User) {
			// The relationship maps are updated together with the table rebuild, under the UI lock.
			session.getApp().access(new Runnable() {

				@Override
				public void run() {
					if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
						DestinationSelectionPanel.this.addUserExtenisonRelationship((User)event.getValue(), (Extension)event
								.getSource());
					} else {
						DestinationSelectionPanel.this.removeUserExtenisonRelationship((User)event.getValue(), (Extension)event
								.getSource());
					}
					DestinationSelectionPanel.this.filter();
				}

			});

		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		// Objects without a row, whether filtered out or not yet shown, are ignored; the item is
		// looked up now and patched later inside access.
		final Item item = this.destinationTable.getItem(event.getSource());

		if (item == null) {
			return;
		}

		if (event.getSource() instanceof Extension
				&& (event.getPropertyName().equals("displayName") || event
						.getPropertyName().equals("extensionNumber"))) {
			final Extension extension = (Extension) event.getSource();
			session.getApp().access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name").setValue(
							extension.getDisplayName() + "<"
									+ extension.getExtensionNumber() + ">");
				}

			});
		} else if (event.getSource() instanceof User
				&& event.getPropertyName().equals("full")) {
			session.getApp().access(new Runnable() {

				@Override
				public void run() {
					DestinationSelectionPanel.this.filter();
				}

			});
		} else if (event.getSource() instanceof User
				&& event.getPropertyName().equals("userName")) {
			session.getApp().access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name").setValue(
							((User) event.getSource()).getDisplayedName());
				}

			});
		} else if (event.getSource() instanceof Queue
				&& event.getPropertyName().equals("displayName")) {
			session.getApp().access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name").setValue(
							((Queue) event.getSource()).getDisplayName());
				}

			});
		} else if (event.getSource() instanceof ConferenceRoom
				&& event.getPropertyName().equals("displayName")) {
			session.getApp().access(new Runnable() {
				@Override
				public void run() {
					item.getItemProperty("name").setValue(
							((ConferenceRoom) event.getSource())
									.getDisplayName());
				}

			});
		}

	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		// Fresh action instances are returned on each call; handleAction dispatches any that
		// implement CustomAction.
		return new Action[] { new UpAction(), new DownAction() };
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof CustomAction) {
			((CustomAction) action).fire();
		}
	}

	/**
	 * Moves the selection to the previous item id; at the first row prevItemId gives null and the
	 * selection stays.
	 */
	private class UpAction extends ShortcutAction implements CustomAction {
		private static final long serialVersionUID = 1L;

		public UpAction() {
			super(app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_UpLabel"), null,
					KeyCode.ARROW_UP, null);
		}

		@Override
		public void fire() {
			ModelObject modelObject = (ModelObject) destinationTable.getValue();
			ModelObject prevItem = (ModelObject) destinationTable
					.prevItemId(modelObject);
			if (prevItem != null) {
				destinationTable.setValue(prevItem);
			}
		}
	}

	/**
	 * Moves the selection to the next item id; at the last row it stays where it is.
	 */
	private class DownAction extends ShortcutAction implements CustomAction {

		private static final long serialVersionUID = 1L;

		public DownAction() {
			super(app.getLanguage().get("com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_DownLabel"), null,
					KeyCode.ARROW_DOWN, null);
		}

		@Override
		public void fire() {
			ModelObject modelObject = (ModelObject) destinationTable.getValue();
			ModelObject nextItem = (ModelObject) destinationTable
					.nextItemId(modelObject);
			if (nextItem != null) {
				destinationTable.setValue(nextItem);
			}
		}
	}

	private interface CustomAction {
		public void fire();
	}

	/**
	 * Each text change builds a new filter from the typed text and rebuilds the table.
	 */
	@Override
	public void textChange(FieldEvents.TextChangeEvent event) {
		this.destinationFilter = new DestinationFilter(event.getText());
		this.filter();
	}
	
	/**
	 * Case-insensitive substring matching on display names; empty text matches every name, since
	 * any string contains "". Queues and conference rooms also need the current user's display
	 * permission, queues must be enabled, and unknown types always fail.
	 */
	private class DestinationFilter {
		
		private String text;
		
		public DestinationFilter(String text) {
			this.text = text;
		}
		
		// With skipUserChildRelationship set, a user passes only on its own name, not through its extensions or numbers.
		public boolean passesFilter(Object itemId, boolean skipUserChildRelationship) {
			String filterString = this.text.toLowerCase();
			if (itemId instanceof Extension) {
				Extension extension = (Extension) itemId;
				// An extension passes on its name or number, or else through its owner. Example:
				// with filter "ann", "Desk<200>" owned by "Ann Lee" passes.
				if (!extension.getDisplayName().toLowerCase().contains(filterString.toLowerCase())
						&& !extension
								.getExtensionNumber().toLowerCase().contains(filterString.toLowerCase())) {
					if (!this.parentPassesFilter(extension)) {
						return false;
					}
				}
			} else if (itemId instanceof Queue) {
				Queue queue = (Queue) itemId;
				if (!app.getModule(PermissionsClientModule.class).can(app.getCurrentUser(), "display", queue)) {
					return false;
				}

				if (!queue.isEnabled()) {
					return false;
				}
				if (!queue.getDisplayName().toLowerCase().contains(filterString.toLowerCase())) {
					return false;
				}
			} else if (itemId instanceof ConferenceRoom) {
				ConferenceRoom conferenceRoom = (ConferenceRoom) itemId;
				if (!app.getModule(PermissionsClientModule.class).can(app.getCurrentUser(), "display", conferenceRoom)) {
					return false;
				}

				if (!conferenceRoom.getDisplayName().toLowerCase().contains(filterString.toLowerCase())) {
					return false;
				}
			} else if (itemId instanceof User) {
				User user = (User) itemId;
				if (!user.getDisplayedName().toLowerCase().contains(filterString.toLowerCase())) {
					if (skipUserChildRelationship || !(DestinationSelectionPanel.this
							.doesUserHaveAllowedExtensions(user) || DestinationSelectionPanel.this
							.doesUserHaveAllowedPhoneNumbers(user))) {
						return false;
					}
				}
			}
			else if (itemId instanceof PhoneNumber) {
				PhoneNumber number = (PhoneNumber) itemId;
				// Only the filter text is lowercased here; e.g. "555" matches "+1 555 0100".
				if (!number.getNumber().contains(filterString)) {
					if (!this.parentPassesFilter(number)) {
						return false;
					}
				}
				
			}
			else {
				return false;
			}
			return true;
		}
		
		/**
		 * Checks the owner with skipUserChildRelationship set, so the user test does not recurse
		 * back into its children. That ends the extension → user → extension cycle, and an orphan
		 * child fails.
		 */
		private boolean parentPassesFilter(ModelObject child) {
			User parent = null;
			if (child instanceof Extension) {
				parent = DestinationSelectionPanel.this.extensionUserMap.get(child);
			}
			else if (child instanceof PhoneNumber) {
				parent = DestinationSelectionPanel.this.phoneUserMap.get(child);
			}
			if (parent != null) {
				if (this.passesFilter(parent, true)) {
					return true;
				}
			}
			
			return false;
		}
		
	}
}
