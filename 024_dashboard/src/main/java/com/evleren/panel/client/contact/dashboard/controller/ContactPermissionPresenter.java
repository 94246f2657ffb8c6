package com.evleren.panel.client.contact.dashboard.controller;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.filter.Or;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.view.ContactPermissionView;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.services.PhonebookService;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.contact.exception.PhonebookException;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.vaadin.ConfirmationDialog2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the contact permission view.
 *
 */
public class ContactPermissionPresenter extends ContactPresenter implements
		CollectionChangeListener, PropertyChangeListener {

	/**
	 * Except DISPLAY_NAME_PARAMETER, these are keys passed to rootUI.__ to fetch localized text.
	 * DISPLAY_NAME_PARAMETER is the user parameter key whose "value" changes refresh the name
	 * column.
	 */
	private static final String DIALOG_OK = "com_evleren_panel_lib_vaadin_ConfirmationDialog_OKLabel";
	private static final String PERMISSIONS_TITLE_EDIT_BOOK = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.editphonebook";
	private static final String DIALOG_CANCEL = "com_evleren_panel_lib_vaadin_ConfirmationDialog_CancelLabel";
	private static final String DIALOG_TITLE = "com_evleren_panel_lib_vaadin_ConfirmationDialog_ConfirmationRequiredLabel";
	private static final String DIALOG_MAKE_PRIVATE = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.dialog.makeprivate";
	private static final String DIALOG_MAKE_PUBLIC = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.dialog.makepublic";
	private static final String MAKE_PUBLIC = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.makepublic";
	private static final String MAKE_PRIVATE = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.makeprivate";
	private static final String DEFAULT_PHONE_BOOK_TOOLTIP = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons_default_phoneBook_tooltip";
	private static final String CONTEXT_DELETE_TITLE = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.delete.title";
	private static final String CONTEXT_DELETE_YES = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.delete.yes";
	private static final String CONTEXT_DELETE_NO = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.delete.no";
	private static final String CONTEXT_DELETE_MSG = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.delete.msg";
	private static final String QUESTION = "com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter.buttons.delete.question";
	private static final String DISPLAY_NAME_PARAMETER = "com.evleren.panel.user.param.displayName";

	/**
	 * The permission view
	 */
	private final ContactPermissionView contactPermissionView;

	/**
	 * The filter that is applied to the user table.
	 */
	private Container.Filter permissionFilter;

	/**
	 * A change listener for all user parameters.
	 */
	private ParameterCollectionChangeListener parameterCollectionChangeListener;

	/**
	 * The phone book service
	 */
	private final PhonebookService phonebook;

	/**
	 * The current user id
	 */
	private final String currentUserId;

	/**
	 * The directories owner name.
	 */
	private String directoryOwnerName;

	public String getCurrentUserId() {
		return currentUserId;
	}

	public FullContactDirectory getActiveDirectory() {
		return activeDirectory;
	}

	/**
	 * A negative value marks a phone book that is being created and has no stored id yet.
	 */
	public long getInitDirectoryId() {
		return initDirectoryId;
	}

	/**
	 * The current stored contact book
	 */
	private FullContactDirectory activeDirectory;

	/**
	 * The contact book id that is passed through the system. When saving a new
	 * contact, the {@link #activeDirectory} should be used instead.
	 */
	private final long initDirectoryId;

	/**
	 * A Map of the permissions on this screen.
	 */
	private final Map<String, ContactDirectoryPermission> permissionMap = new ConcurrentHashMap<>();

	/**
	 * A Map of the users on this screen, keyed by configuration id.
	 */
	private final Map<String, User> userMap = new ConcurrentHashMap<>();

	private static final Logger logger = LoggerFactory
			.getLogger(ContactPermissionPresenter.class);

	/**
	 * Initialize the permission window.
	 * 
	 * @param rootUI
	 *            The UI that is use by the rest of the application.
	 * @param parent
	 *            The parent controller
	 * @param activeDirectory
	 *            The directory that is passed through to the permission screen.
	 */
	public ContactPermissionPresenter(ClientRootUI rootUI,
			ContactPresenter parent, long activeDirectory) {
		super(rootUI, parent);
		logger.debug("Constructing.");
		// The current user's configuration id is used for every phonebook service call and to keep
		// that user out of the permission table.
		this.currentUserId = rootUI.getCurrentUser().getConfigurationId();
		this.phonebook = rootUI
				.getModule(PhonebookService.class);
		this.initDirectoryId = activeDirectory;
		contactPermissionView = new ContactPermissionView(this);
	}

	@Override
	public void init() {
		logger.debug("Initializing.");
		// A negative id means a new book. Delete, save and public stay disabled until a name is
		// typed and the book is saved, and activeDirectory stays null.
		if (initDirectoryId < 0) /* This means a new phone book is being created */
		{
			getView().getDeleteButton().setEnabled(false);
			getView().getSaveButton().setEnabled(false);
			getView().getPublicButton().setEnabled(false);
		} else {
			Optional<FullContactDirectory> dir = phonebook.findFullDirectory(
					currentUserId, initDirectoryId);
			if (!dir.isPresent()) {
				// An existing id must still be found for the current user, otherwise init fails
				// instead of showing an empty screen.
				throw new IllegalStateException("The phone book was deleted.");
			}
			this.activeDirectory = dir.get();
			// A user's default book cannot be deleted; the tooltip tells the user why the button
			// is disabled.
			if (activeDirectory.isUserDefault()) {
				getView().getDeleteButton().setEnabled(false);
				getView()
						.getDeleteButton()
						.setDescription(
								rootUI.__(DEFAULT_PHONE_BOOK_TOOLTIP));
			}
		}
		parameterCollectionChangeListener = new ParameterCollectionChangeListener();

		/* The changes to the users are registered with this class. */
		rootUI.getModule(BaseModelClientModule.class)
				.getCoreModel().addCollectionChangeListener("user", this);
		
		/* Find the owner name and register all other users. */
		rootUI.getModule(BaseModelClientModule.class)
				.getCoreModel().getUsers().forEach((user) -> {
					// For a new book the current user is the owner. In both cases the owner and
					// the current user are left out of the table, and every other user is
					// registered.
					if (activeDirectory == null) {
						if (user.getConfigurationId().equals(currentUserId)) {
							directoryOwnerName = user.getDisplayedName();
						} else {
							register(user);
						}
					} else if (user.getConfigurationId().equals(
							activeDirectory.getOwnerUUID())) {
						directoryOwnerName = user.getDisplayedName();
					} else if (!user.getConfigurationId().equals(currentUserId)) {
						register(user);
					}
				});

		// Shows null when no user matched the owner id.
		updateLabel(directoryOwnerName);

		/*
		 * First the directory is loaded, so that the permissions are reloaded.
		 */
		reloadDirectory();

		/* Now the table is correctly updated. */
		updateTable();
		
		// Listeners are attached last, so no button or text event runs before the directory,
		// permissions and table are loaded.
		attachClickListeners();
	}

	/**
	 * Update the directory before interacting more.
	 */
	private void reloadDirectory() {
		// A book that has not been saved yet has nothing to reload.
		if (activeDirectory == null) {
			return;
		}
		logger.trace("Reloading the directory.");
		try {
			Optional<FullContactDirectory> newBook = phonebook
					.findFullDirectory(currentUserId, activeDirectory.getId());
			if (newBook.isPresent()) {
				// The map is rebuilt from the stored permissions, keyed by user id, so entries
				// removed elsewhere do not linger. It is cleared only when the book was found.
				permissionMap.clear();
				activeDirectory = newBook.get();
				activeDirectory.getPermissions().forEach(
						(permission) -> permissionMap.put(
								permission.getUserId(), permission));
			} else { /* The phone book was deleted and we can't be on it. */
				rootUI.access(() -> {
					logger.debug("Closing phone book, it was deleted.");
					rootUI.access(() -> contactPermissionView.close());
				});
			}
		} catch (PhonebookException.PhonebookSecurityException e) {
			// Losing access closes the screen and skips the field updates below.
			logger.debug("Closing phone book, the user: {} has lost access.",
					currentUserId);
			rootUI.access(() -> contactPermissionView.close());
			return;
		}
		// The name field, the public caption and the table state are refreshed from the stored
		// book. The caption offers the opposite of the current state, and the permission table is
		// disabled while the book is public.
		rootUI.access(() -> {
			contactPermissionView.getPhoneBookNameTextField().setValue(
					activeDirectory.getName());
			contactPermissionView
					.getPublicButton()
					.setCaption(
							activeDirectory.isPublicDirectory() ? rootUI
									.__(MAKE_PRIVATE) : rootUI
									.__(MAKE_PUBLIC));
			contactPermissionView.getPermissionTable().setEnabled(
					!activeDirectory.isPublicDirectory());
			contactPermissionView.getPublicButton().setEnabled(
					activeDirectory != null);
			// Only the owner may switch the book between public and private.
			setPublicButton(activeDirectory.getOwnerUUID().equals(
					currentUserId));
		});
	}
	
	/**
	 * Set the visibility of the button to set the phone book private or public.
	 * Only the owner of the phone book sees this button.
	 * @param visible Whether the button is visible.
	 */
	private void setPublicButton(boolean visible) {
		contactPermissionView.getPublicButton().setVisible(visible);
		if(!visible) {
			// When the button is hidden, the name field takes the space it leaves in the layout.
			contactPermissionView.gethLayout().setExpandRatio(contactPermissionView.getPhoneBookNameTextField(), 1.0F);
		}
	}

	/**
	 * Attach click listeners to the buttons.
	 */
	private void attachClickListeners() {
		contactPermissionView.getPermissionFilterTextField()
				.addTextChangeListener(new PermissionFilterTextChangeListener());
		// Save is enabled only while the typed name is non-empty.
		contactPermissionView
				.getPhoneBookNameTextField()
				.addTextChangeListener(
						(FieldEvents.TextChangeListener & Serializable) event -> rootUI
								.access(() -> contactPermissionView
										.getSaveButton().setEnabled(
												!event.getText().isEmpty())));
		contactPermissionView.getSaveButton().addClickListener(
				(Button.ClickListener & Serializable) event -> {
					// The permissions are copied into a new set, so later edits to permissionMap
					// do not change the directory being sent.
					Set<ContactDirectoryPermission> permissions = new HashSet<>(
							getContactDirectoryPermissionMap().values());
					FullContactDirectory newDirectory = new FullContactDirectory();
					newDirectory.setPermissions(permissions);
					newDirectory.setName(contactPermissionView
							.getPhoneBookNameTextField().getValue());
					// The current user is set as owner on the sent directory, for both create and
					// update.
					newDirectory.setOwnerUUID(currentUserId);

					/*
					 * If the update goes ok, the result will not be empty
					 */
					Optional<FullContactDirectory> result = Optional.empty();
					try {
						if (activeDirectory != null) {
							result = phonebook.updateDirectory(currentUserId, this.activeDirectory
									.getId(), newDirectory);
						} else {
							// ofNullable makes a null from createDirectory behave like a failed
							// update.
							result = Optional.ofNullable(phonebook
									.createDirectory(currentUserId,
											newDirectory));
						}
					} catch (PhonebookException.PhonebookSecurityException e) {
						rootUI.access(() -> contactPermissionView.close());
					}

					// An empty result closes the screen. It comes from a missing book, a null
					// create result or a lost-access exception.
					if (result.isPresent()) {
						FullContactDirectory newDir = result.get();
						// Once saved, activeDirectory is set, so later saves update this book
						// instead of creating another.
						this.activeDirectory = newDir;
						rootUI.access(() -> {
							getView().getDeleteButton().setEnabled(true);
							/*
							 * Only editing will work when the directory is
							 * saved to the database
							 */
							getView().setTitle(
									rootUI.__(PERMISSIONS_TITLE_EDIT_BOOK)
											+ activeDirectory.getName());
							// Reload first so the table is rebuilt after the permissions are
							// refreshed.
							reloadDirectory();
							updateTable();
						});
					} else {
						logger.debug("Phone book was deleted, closing the permission screen.");
						rootUI.access(() -> contactPermissionView.close());
					}
				});

		contactPermissionView
				.getPublicButton()
				.addClickListener(
						(Button.ClickListener & Serializable) event -> {
							String confirm = rootUI.__(DIALOG_OK);
							String cancel = rootUI.__(DIALOG_CANCEL);
							String title = rootUI.__(DIALOG_TITLE);
							// The question matches the action: a public book asks to become
							// private, and a private book asks to become public.
							String localQuestion = activeDirectory
									.isPublicDirectory() ? rootUI
									.__(DIALOG_MAKE_PRIVATE) : rootUI
									.__(DIALOG_MAKE_PUBLIC);
							new ConfirmationDialog2(title, confirm, cancel)
									.onAnwser(
											(confirmation) -> {
												if (confirmation) {
													try {
														// The stored flag is set to the inverse of the one
														// last loaded.
														phonebook
														.modifyDirPublicFlag(
																currentUserId,
																activeDirectory
																		.getId(),
																!activeDirectory
																		.isPublicDirectory());
													} catch (PhonebookException.PhonebookSecurityException e) {
														contactPermissionView.close();
													}
													// Reloads even after a lost-access exception, so the
													// caption and table follow the stored state.
													reloadDirectory();
													rootUI.access(() -> updateTable());
												}
											}).ask(localQuestion);
						});

		contactPermissionView.getDeleteButton().addClickListener(
				(Button.ClickListener & Serializable) event -> {
					String confirm = rootUI.__(CONTEXT_DELETE_YES);
					String cancel = rootUI.__(CONTEXT_DELETE_NO);
					String title = rootUI.__(CONTEXT_DELETE_TITLE);
					// Built as message, space, book name, then the question text with no space
					// before it.
					String localQuestion = rootUI.__(CONTEXT_DELETE_MSG) + " "
							+ activeDirectory.getName()
							+ rootUI.__(QUESTION);

					new ConfirmationDialog2(title, confirm, cancel).onAnwser(
							(confirmation) -> {
								if (confirmation) {
									phonebook.deleteDirectory(currentUserId,
											activeDirectory.getId());
									rootUI.access(() -> contactPermissionView.close());
								}
							}).ask(localQuestion);
				});

		contactPermissionView.getCancelButton().addClickListener(
				(Button.ClickListener & Serializable) event -> rootUI
						.access(() -> contactPermissionView.close()));
	}

	/**
	 * Update the owner label.
	 * 
	 * @param directoryOwnerName
	 *            The new label
	 */
	private void updateLabel(String directoryOwnerName) {
		rootUI.access(() -> contactPermissionView.getPhoneBookOwnerNameLabel()
				.setValue(directoryOwnerName));
	}

	/**
	 * Track all added users.
	 * 
	 * @param user
	 *            The added user.
	 */
	private void register(User user) {
		// userMap, keyed by configuration id, makes repeated calls for the same user a no-op.
		if (!userMap.containsKey(user.getConfigurationId())) {
			logger.debug("Registering listeners for user: {}", user);
			// Follows user name changes, the display name parameter's value, and the parameter
			// collection, so a display name parameter added later is also followed.
			user.addPropertyChangeListener("userName", this);
			UserParameter parameter = user.getParameters().get("key",
					DISPLAY_NAME_PARAMETER);
			loadParameter(parameter);
			user.addCollectionChangeListener("parameter",
					parameterCollectionChangeListener);
			userMap.put(user.getConfigurationId(), user);
			addPermissionTableUser(user);
		}
	}

	/**
	 * Always the inverse of the register method.
	 * 
	 * @param user The removed user.
	 */
	private void unRegister(User user) {
		// The table row is not removed here; collectionChange removes it separately.
		if (userMap.containsKey(user.getConfigurationId())) {
			logger.debug("Removing user: {}", user);
			user.removePropertyChangeListener("userName", this);
			UserParameter parameter = user.getParameters().get("key",
					DISPLAY_NAME_PARAMETER);
			unloadParameter(parameter);
			user.removeCollectionChangeListener("parameter",
					parameterCollectionChangeListener);
			userMap.remove(user.getConfigurationId());
		}
	}

	@Override
	public void destroy() {
		rootUI.getModule(BaseModelClientModule.class)
				.getCoreModel().removeCollectionChangeListener("user", this);
		// ConcurrentHashMap lets unRegister remove entries while forEach walks the map.
		userMap.forEach((k, v) -> unRegister(v));
	}

	/**
	 * @return the permissionView
	 */
	public ContactPermissionView getView() {
		return contactPermissionView;
	}

	/**
	 * @return the rootUI
	 */
	public ClientRootUI getRootUI() {
		return rootUI;
	}

	/**
	 * @return the permissionMap
	 */
	public Map<String, ContactDirectoryPermission> getContactDirectoryPermissionMap() {
		return permissionMap;
	}

	/**
	 * Update all the table with all the users.
	 */
	private void updateTable() {
		// The table is emptied and refilled from userMap, so only registered users are shown.
		contactPermissionView.getPermissionTable().removeAllItems();
		rootUI.access(() -> {
			for (User user : userMap.values()) {
				logger.debug("Found user: {}", user);
				addPermissionTableUser(user);
			}
		});
	}

	/**
	 * Listen to parameter updates.
	 * 
	 * @param parameter
	 *            The new parameter
	 */
	private void loadParameter(UserParameter parameter) {
		if (parameter != null) {
			parameter.addPropertyChangeListener("value", this);
		}
	}

	/**
	 * Make sure that the parameter is free of listeners.
	 * 
	 * @param parameter
	 *            The unloaded parameter
	 */
	private void unloadParameter(UserParameter parameter) {
		if (parameter != null) {
			parameter.removePropertyChangeListener("value", this);
		}
	}

	/**
	 * Add the entry to the permission table.
	 * 
	 * @param user
	 *            The user to add to the table.
	 */
	public void addPermissionTableUser(User user) {
		logger.debug("Adding user: " + user + " user config id: "
				+ user.getConfigurationId());
		Table table = contactPermissionView.getPermissionTable();
		// The row id is the configuration id, which propertyChange and removePermissionTableUser
		// use to find the row again.
		table.addItem(
				new Object[] { user.getDisplayedName(), user.getUserName() },
				user.getConfigurationId());
		table.refreshRowCache();
	}

	/**
	 * Remove the given user from the permission table.
	 * 
	 * @param user
	 *            The user to remove from the table.
	 */
	public void removePermissionTableUser(User user) {
		contactPermissionView.getPermissionTable().removeItem(
				user.getConfigurationId());
	}

	/**
	 * @return The users shown on the permission table.
	 */
	public Map<String, User> getUsers() {
		return userMap;
	}

	/**
	 * Filter the user table with the given filter String on the
	 * <code>name</code> and <code>user name</code> properties.
	 * 
	 * @param filterString
	 *            The new filter
	 */
	public void filterPermissionTable(String filterString) {
		// The table's data source must be an IndexedContainer.
		IndexedContainer container = (IndexedContainer) contactPermissionView
				.getPermissionTable().getContainerDataSource();
		rootUI.access(() -> {
			/*
			 * Remove the last filter if it exists.
			 */
			if (permissionFilter != null) {
				// The previous filter is removed first so filters never stack.
				logger.trace("Removing filter from the table.");
				container.removeContainerFilter(permissionFilter);
			}
			/*
			 * Add a new filter if necessary.
			 */
			if (filterString != null && !filterString.isEmpty()) {
				// A null or empty string leaves the table unfiltered.
				logger.trace("Adding filterString: {} to the table.",
						filterString);
				// Matching is a case-insensitive substring on either column: "ann" matches the
				// name "Joanna" or the user name "ANNA1".
				permissionFilter = new Or(
						new Container.Filter[] {
								new SimpleStringFilter("name", filterString,
										true, false),
								new SimpleStringFilter("user name",
										filterString, true, false) });
				container.addContainerFilter(permissionFilter);
			}
		});
	}

	/**
	 * This listener for text on the filter text field.
	 */
	class PermissionFilterTextChangeListener implements FieldEvents.TextChangeListener {
		private static final long serialVersionUID = 1417762787333059605L;

		@Override
		public void textChange(FieldEvents.TextChangeEvent event) {
			filterPermissionTable(event.getText());
		}
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		User user = (User) event.getValue();
		// Any event type other than ADD is treated as a removal.
		if (event.getType() == CollectionChangeEvent.Type.ADD) {
			register(user);
			addPermissionTableUser(user);
		} else {
			unRegister(user);
			removePermissionTableUser(user);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		User user;
		// The source is either a display name parameter (property "value") or a user (property
		// "userName").
		if (evt.getSource() instanceof UserParameter) {
			user = ((UserParameter) evt.getSource()).getUser();
		} else {
			user = (User) evt.getSource();
		}
		Item item = contactPermissionView.getPermissionTable().getItem(
				user.getConfigurationId());
		if (evt.getPropertyName().equals("userName")) {
			// The stored User receives the new user name before the row shows it.
			userMap.get(user.getConfigurationId()).setUserName(
					(String) evt.getNewValue());
			if (item != null) {
				item.getItemProperty("user name").setValue(user.getUserName());
			}
		} else if (item != null && evt.getPropertyName().equals("value")) {
			item.getItemProperty("name").setValue(user.getDisplayedName());
		}
	}

	/**
	 * This class listen to changes to parameters. The ones of interest are the
	 * displayed names.
	 */
	private class ParameterCollectionChangeListener implements
			CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			UserParameter parameter = (UserParameter) event.getValue();
			// Only the display name parameter is followed, and any event other than ADD stops
			// listening to it.
			if (parameter.getKey().equals(DISPLAY_NAME_PARAMETER)) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					loadParameter(parameter);
				} else {
					unloadParameter(parameter);
				}
			}
		}
	}
}
