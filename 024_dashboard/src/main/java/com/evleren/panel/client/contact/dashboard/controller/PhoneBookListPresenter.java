/*
 * Shows the current user's phone books in a tree and drives the contact list beside it. The
 * constructor loads owned, shared and foreign public directories from the phonebook service into
 * the tree and into directoryMap, which maps each listed directory id to its directory. init wires
 * the UI listeners and subscribes directoryListener to three directory topics. Selecting a
 * directory moves contactListener onto that directory's contact topic and loads its contacts.
 * Change events reach the tree and list through rootUI.access, split-panel state is written into
 * the configuration map and saved through the dashboard module, and destroy undoes init's
 * registrations.
 */
package com.evleren.panel.client.contact.dashboard.controller;

import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.data.util.filter.Or;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.view.PhoneBookListView;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.services.PhonebookService;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.model.ChangeEventType;
import com.evleren.panel.lib.contact.database.model.ContactChangeEvent;
import com.evleren.panel.lib.contact.database.model.DirectoryChangeEvent;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.contact.exception.PhonebookException;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.vaadin.ConfirmationDialog2;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.contextmenu.ContextMenu;

public class PhoneBookListPresenter extends ContactPresenter {

	/**
	 * Keys passed to rootUI.__ to get the displayed text for permission window titles and tray
	 * notification titles.
	 */
	private static final String PERMISSIONS_TITLE_EDIT_BOOK = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.titles.editphonebook";
	private static final String PERMISSION_TITLE_NEW_BOOK = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.titles.newphonebook";
	private static final String NEW_PUB_TITLE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.notication.titles.newpub";
	private static final String PUB_DEL_TITLE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.notication.titles.pubdel";
	private static final String LOST_ACCESS_TITLE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.notication.titles.lostaccess";
	private static final String GAINED_ACCESS_TITLE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.notication.titles.gainedacces";
	private static final String REGAINED_ACCESS_TITLE =  "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.sharing.notication.titles.regainedacces";
	
	/**
	 * Keys passed to rootUI.__ for the tree context menu entries, the delete confirmation dialog
	 * and its failure notification.
	 */
	private final static String CONTEXT_DELETE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete";
	private final static String CONTEXT_EDIT = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_edit";

	private final static String CONTEXT_DELETE_TITLE = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_title";
	private final static String CONTEXT_DELETE_YES = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_yes";
	private final static String CONTEXT_DELETE_NO = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_no";
	private final static String CONTEXT_DELETE_EXCEPTION = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_exception";
	private final static String CONTEXT_DELETE_EXCEPTION_MSG = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_exception_msg";
	private final static String CONTEXT_DELETE_MSG = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.context_delete_msg";
	private final static String QUESTION = "com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter.question";
	
	/**
	 * Container property holding each tree item's displayed name; both addCaptionedItem and the
	 * search filter use it.
	 */
	private static final String CAPTION_PROPERTY = "caption";

	/**
	 * Keys under which the split panel's collapse flag and pixel position are stored, as strings,
	 * in the configuration map.
	 */
	private static final String PHONE_BOOK_SPLIT_COLLAPSE_KEY = "phoneBookSplitCollapse";
	private static final String PHONE_BOOK_SPLIT_POSITION_KEY = "phoneBookSplitPosition";
	
	private final static Logger logger = LoggerFactory.getLogger(PhoneBookListPresenter.class);

	private final PhoneBookListView phoneBookListView;
	private final ContactLayoutPresenter contactLayoutPresenter;
	private final ContactListPresenter contactListPresenter;

	/**
	 * The Or filter currently on the tree container, kept so it can be removed before the next
	 * search adds a new one; null until the first non-empty search.
	 */
	private Or filter;

	private final User currentUser;

	private ContextMenu contextMenu;

	private PhonebookService phoneBookService;

	private PhoneBookSplitPositionChangeListener phoneBookSplitPositionChangeListener;
	private PhoneBookSplitPanelClickListener phoneBookSplitPanelClickListener;
	private PhoneBookItemClickListener phoneBookItemClickListener;
	private PhoneBookSearchTextChangeListener phoneBookSearchTextChangeListener;

	/**
	 * Directory id to directory for every phone book added to the tree by this class; the two root
	 * branch nodes are never put here. Whether an id is present decides whether removePhoneBook
	 * touches the tree and whether getCurrentDirName finds a name.
	 */
	private final Map<Long, ContactDirectory> directoryMap;
	/**
	 * Set by applyConfig; the split listeners and toggleCollapseSplitPanel write into it, so
	 * applyConfig must run before the user can move or click the splitter.
	 */
	private Map<String, String> configuration;

	/**
	 * collapsed mirrors the locked, zero-width state of the split; lastSplitPosition is the pixel
	 * position restored on expand, 150 until a stored value or a drag replaces it.
	 */
	private boolean collapsed = false;
	private float lastSplitPosition = 150;

	/**
	 * -1 means no directory is selected; createContact and the context menu rely on this sentinel,
	 * and deselectDirectory resets to it.
	 */
	private long selectedContactDirectoryId = -1;
	private long clickItemId = -1; // The id of the item that the context menu is currently on.

	/**
	 * Derived once from the current user's configuration id; used both to subscribe
	 * directoryListener and to pick notification titles by the event's topic.
	 */
	private final String publicDirTopic;
	private final String userDirTopic;
	private final String sharedDirTopic;
	/**
	 * Topic of the selected directory's contacts that contactListener is currently subscribed to;
	 * null until the first selection and after destroy.
	 */
	private String contactTopic;
	
	/**
	 * Applies directory change events from the public, user and shared topics to the tree. DELETE
	 * removes the directory; NEW and UPDATE fetch the directory's current state from the service
	 * and re-add it, so name, branch and access are refreshed. An UPDATE whose lookup fails
	 * removes the directory as if deleted.
	 */
	private final EventSubscriber.EventListener directoryListener = event -> {
		DirectoryChangeEvent dirEvent = (DirectoryChangeEvent) event;
		String userUUID = rootUI.getCurrentUser().getConfigurationId();
		
		logger.debug("User: {} RECIEVED event of Type: {} on topic: {} dir: {}", getCurrentUser().getDisplayedName(), 
		    dirEvent.getType(), dirEvent.getEventId(), dirEvent.getEntityId());
		
		// Only public-topic events that carry an entity owned by the current user stop here;
		// public events without an entity continue.
		if(dirEvent.getEventId().equals(DirectoryChangeEvent.topicForPublicDirectories())
		    &&	dirEvent.getEntity().isPresent() && dirEvent.getEntity().get().getOwnerUUID().equals(userUUID)) {
			
		  logger.debug(
          "User: {} CANCELED event of Type: {} on topic: {} dir: {}",
          getCurrentUser().getDisplayedName(), dirEvent.getType(),
          dirEvent.getEventId(), dirEvent.getEntityId());
			
		  // This event is a cancel because the current user created the public directory. We want to dismiss this event.
			return;
		}
		
		// The name is read before removePhoneBook drops the entry from directoryMap, so a
		// notification is shown only for a directory that was listed. Passing true clears the
		// contact list if it was the selected one.
		if(dirEvent.getType() == ChangeEventType.DELETE) {
			rootUI.access(() -> {
			  getCurrentDirName(dirEvent.getEntityId()).ifPresent(name -> {
			    displayDirectoryEventNotification(dirEvent, name);
			  });
				removePhoneBook(dirEvent.getEntityId(), true);
			});
			return;
		}
		
		// lookUpDir turns a security exception into empty, so a directory the user can no longer
		// read ends with target null. selected is captured now because deselecting below resets
		// the selected id to -1.
		ContactDirectory target = lookUpDir(userUUID, dirEvent.getEntityId()).orElse(null);
		boolean selected = dirEvent.getEntityId() == getSelectedContactDirectoryId();
		// Records whether the directory was already listed before an UPDATE removes it.
		boolean[] wasListed = {false};
		
		// With a target, the item is removed without deselecting so the selected id and shown
		// contacts survive the re-add below; without one, the directory is removed and deselected,
		// e.g. when access was withdrawn.
		if(dirEvent.getType() == ChangeEventType.UPDATE) {
			rootUI.access(() -> {
				// Records listing state before the removal; an UPDATE for a directory that was not
				// listed is reported below as regained access.
				wasListed[0] = getCurrentDirName(dirEvent.getEntityId()).isPresent();
				if(target != null) {
					removePhoneBook(dirEvent.getEntityId(), false);
				} else {
					removePhoneBook(dirEvent.getEntityId(), true);
				}
			});
		}
		
		// Re-adds the fetched directory under the owned or shared branch by comparing its owner
		// with the current user, then notifies. For example, a NEW event for directory 42 not yet
		// in directoryMap shows a notification using the fetched name, then adds it.
		rootUI.access(() -> {
			if(target != null) {
			  	Optional<String> currentDirName = getCurrentDirName(dirEvent.getEntityId());
				if(dirEvent.getType() == ChangeEventType.UPDATE && !wasListed[0]) {
				  dirEvent.getEntity().ifPresent(dir -> displayDirectoryEventNotification(dirEvent, dir.getName()));
				} else if(!currentDirName.isPresent() && dirEvent.getType() == ChangeEventType.NEW){
				  displayDirectoryEventNotification(dirEvent, target.getName());
				}
				if(target.getOwnerUUID().equals(userUUID)) {
					addOwnedPhoneBook(target);					
				} else {
					addSharedPhoneBook(target);
				}
				// The tree item was removed and added again, so a directory that was selected
				// before the event is selected again in the tree.
				if(selected) {
				  rootUI.access(() -> {
				    getView().getPhoneBookTree().select(target.getId());
				  });
				}
			}
		});
	};
	
	/**
	 * Empty when the directory is not in directoryMap, so callers also use it as an "is listed"
	 * test.
	 */
	private Optional<String> getCurrentDirName(long id) {
	  return Optional.ofNullable(directoryMap.get(id)).map(dir -> dir.getName());
	}
	
	/**
	 * Picks a title key from the event's topic and type and shows it as a tray notification with
	 * the directory name as description. Public topic: NEW gives the new-public title, every other
	 * type the deleted title. User topic and unknown topics show nothing. Shared topic: NEW,
	 * UPDATE and DELETE map to gained, regained and lost access.
	 */
	private void displayDirectoryEventNotification(DirectoryChangeEvent event, String directoryName) {
	  rootUI.access(() -> {
      String title = "";
      ChangeEventType eventType = event.getType();
      
      // An UPDATE for a directory already present in the tree is not reported.
      if(eventType == ChangeEventType.UPDATE && phoneBookListView.getPhoneBookTree().containsId(event.getEntityId())) {
        return;
      }
      
      if(event.getEventId().equals(publicDirTopic)) {
        title = event.getType() == ChangeEventType.NEW ? NEW_PUB_TITLE : PUB_DEL_TITLE;
      } else if(event.getEventId().equals(userDirTopic)){
        return;
      } else if(event.getEventId().equals(sharedDirTopic)) {
        switch(eventType) {
          case NEW:
            title = GAINED_ACCESS_TITLE;
            break;
          case UPDATE:
            title = REGAINED_ACCESS_TITLE;
            break;
          case DELETE:
            title = LOST_ACCESS_TITLE;
            break;
          // Only reached by a ChangeEventType other than the three handled above; the exception is
          // thrown inside the access task.
          default:
            logger.debug("Invalid ChangeEventType: {}", eventType);
            throw new IllegalArgumentException("Invalid ChangeEventType: " + eventType);
        }
      } else {
        return;
      }
      
      logger.trace("Displaying event notification for event: {} for directory: {}", event, directoryName);
      
      Notification.show(rootUI.__(title), directoryName, Notification.Type.TRAY_NOTIFICATION);
	  });
	}
	
	/**
	 * Applies contact change events for the selected directory to the contact list. DELETE removes
	 * the contact; otherwise the contact is fetched again and, for UPDATE, the old row is removed
	 * first, then the fetched one added. If the fetch is empty, an UPDATE leaves the contact
	 * removed and a NEW adds nothing.
	 */
	private final EventSubscriber.EventListener contactListener = event -> {
		 ContactChangeEvent contactEvent = (ContactChangeEvent) event;
		 String userUUID = rootUI.getCurrentUser().getConfigurationId();
		 
		 logger.debug("Received ContactChangeEvent: {} for user: {}", contactEvent, userUUID);
		 
		 // Carries only the event's entity id, which is all the removal calls below are given.
		 Contact contact = new Contact();
		 contact.setId(contactEvent.getEntityId());
		 
		 if(contactEvent.getType() == ChangeEventType.DELETE) {
			 rootUI.access(() -> {
				 getContactListPresenter().removeContact(contact, true);
			 });
			 return;
		 }
		 
		 // lookupContact searches in the currently selected directory and maps a security
		 // exception to empty.
		 Optional<FullContact> target = lookupContact(contactEvent, userUUID);
		 
		 if(contactEvent.getType() == ChangeEventType.UPDATE) {
			 rootUI.access(() -> {
				 getContactListPresenter().removeContact(contact, false);
			 });
		 }
		 
		 rootUI.access(() -> {
			 target.ifPresent(found -> {
				 getContactListPresenter().addContact(found.toContact());
			 });
		 });
	 };
	
	/**
	 * The parent must be the ContactLayoutPresenter, or the cast throws ClassCastException. The
	 * contact list presenter is created before addPhoneBooks because adding phone books calls
	 * refreshEditable, which reads its detailed view presenter. Listeners are only registered
	 * later, in init.
	 */
	public PhoneBookListPresenter(ClientRootUI rootUI, ContactPresenter parent) {
		super(rootUI, parent);
		logger.debug("Constructing.");
		this.contactLayoutPresenter = (ContactLayoutPresenter) parent;
		this.directoryMap = new HashMap<>();

		this.phoneBookListView = new PhoneBookListView(rootUI);
		this.phoneBookListView.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
		this.contactListPresenter = new ContactListPresenter(rootUI, this);
		this.phoneBookListView.setSecondComponent(contactListPresenter.getView());
		
		this.currentUser = rootUI.getCurrentUser();

		// Must precede addPhoneBooks, which reads from the service.
		setPhoneBookService();

		// Populate phoneBookListView
		this.addPhoneBooks();

		this.addContextMenu();
	
		// Computed after the tree is filled; nothing subscribes to them until init runs.
		this.publicDirTopic = DirectoryChangeEvent.topicForPublicDirectories();
		this.userDirTopic = DirectoryChangeEvent.topicForUserDirectories(currentUser.getConfigurationId());
		this.sharedDirTopic = DirectoryChangeEvent.topicForUsersSharedDirectories(currentUser.getConfigurationId());
	}

	/**
	 * Initialize this presenter.
	 */
	@Override
	public void init() {
		logger.debug("Initializing.");
		// Listener instances are kept in fields so destroy can remove exactly the ones registered
		// here; init is meant to be called once per construction.
		this.contactListPresenter.init();
		this.phoneBookSplitPositionChangeListener = new PhoneBookSplitPositionChangeListener();
		this.phoneBookSplitPanelClickListener = new PhoneBookSplitPanelClickListener();
		this.phoneBookItemClickListener = new PhoneBookItemClickListener();
		this.phoneBookSearchTextChangeListener = new PhoneBookSearchTextChangeListener();

		this.phoneBookListView.getPhoneBookSearchField().addTextChangeListener(phoneBookSearchTextChangeListener);
		this.phoneBookListView.addSplitPositionChangeListener(phoneBookSplitPositionChangeListener);
		this.phoneBookListView.addSplitterClickListener(phoneBookSplitPanelClickListener);
		this.phoneBookListView.getPhoneBookTree().addItemClickListener(phoneBookItemClickListener);

		// One listener on three topics; it tells them apart by the event id.
		contactLayoutPresenter.getEventSubscriber().addEventListener(publicDirTopic, directoryListener);
		contactLayoutPresenter.getEventSubscriber().addEventListener(userDirTopic, directoryListener);
		contactLayoutPresenter.getEventSubscriber().addEventListener(sharedDirTopic, directoryListener);
	}

	/**
	 * Destroy this presenter.
	 */
	@Override
	public void destroy() {
		logger.debug("Destroying.");
		// Runs first so the contact list is cleared, the selected id becomes -1 and the overlay
		// shows before listeners are detached.
		deselectDirectory();
		this.contactListPresenter.destroy();
		this.phoneBookListView.getPhoneBookSearchField().removeTextChangeListener(phoneBookSearchTextChangeListener);
		this.phoneBookListView.removeSplitPositionChangeListener(phoneBookSplitPositionChangeListener);
		this.phoneBookListView.removeSplitterClickListener(phoneBookSplitPanelClickListener);
		this.phoneBookListView.getPhoneBookTree().removeItemClickListener(phoneBookItemClickListener);

		contactLayoutPresenter.getEventSubscriber().removeEventListener(publicDirTopic, directoryListener);
		contactLayoutPresenter.getEventSubscriber().removeEventListener(userDirTopic, directoryListener);
		contactLayoutPresenter.getEventSubscriber().removeEventListener(sharedDirTopic, directoryListener);
		// A contact topic exists only if a directory was selected at some point.
		if(this.contactTopic != null) {
			contactLayoutPresenter.getEventSubscriber().removeEventListener(this.contactTopic, this.contactListener);
			this.contactTopic = null;
		}
	}

	/**
	 * Apply the configuration
	 * 
	 * @param configuration The configuration to apply.
	 */
	public void applyConfig(Map<String, String> configuration) {
		logger.trace("Applying config.");
		// Keeps a reference to the caller's map, so later writes by the split listeners go into
		// the same map that the dashboard module saves.
		this.configuration = configuration;

		// Float.parseFloat throws NumberFormatException for a non-numeric stored value. The
		// position is applied before the collapse flag so that an expand uses the stored position.
		// Example: {"phoneBookSplitPosition":"220.0","phoneBookSplitCollapse":"true"} sets 220 px,
		// then collapses to 0 and locks; a later expand returns to 220.
		rootUI.access(() -> {
			if (this.configuration.containsKey(PHONE_BOOK_SPLIT_POSITION_KEY)) {
				logger.trace("Setting last position to: {}", configuration.get(PHONE_BOOK_SPLIT_POSITION_KEY));
				this.lastSplitPosition = Float.parseFloat(configuration.get(PHONE_BOOK_SPLIT_POSITION_KEY));
				this.phoneBookListView.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
			}
	    });

		rootUI.access(() -> {
			if (this.configuration.containsKey(PHONE_BOOK_SPLIT_COLLAPSE_KEY)) {
				logger.trace("Setting split collapse state to: {}", configuration.get(PHONE_BOOK_SPLIT_COLLAPSE_KEY));
				// Boolean.parseBoolean yields false for anything but "true" ignoring case;
				// toggleCollapseSplitPanel also writes the value back and saves.
				toggleCollapseSplitPanel(Boolean.parseBoolean(configuration.get(PHONE_BOOK_SPLIT_COLLAPSE_KEY)));
			}
		});

		this.contactListPresenter.applyConfig(configuration);

	}

	/**
	 * Add a context menu to the phone book table.
	 */
	public void addContextMenu() {
		//Add context menu.
		contextMenu = new ContextMenu();
		// Right-clicking a tree item fires the tree listener registered at the end of this method,
		// which sets clickItemId and enables or disables both entries before either can be chosen.
		contextMenu.setAsContextMenuOf(phoneBookListView.getPhoneBookTree());

		//Add the delete option.
		ContextMenu.ContextMenuItem deleteItem = contextMenu.addItem(rootUI.__(CONTEXT_DELETE), new ThemeResource("images/delete.png"));

		// Asks for confirmation, then deletes through the service. This handler does not change
		// the tree or directoryMap itself. Only PhonebookSecurityException is caught, and it is
		// reported as a tray notification naming the directory.
		deleteItem.addItemClickListener(clickEvent -> {
			ConfirmationDialog2 dialog = new ConfirmationDialog2(rootUI.__(CONTEXT_DELETE_TITLE), rootUI.__(CONTEXT_DELETE_YES), rootUI.__(CONTEXT_DELETE_NO));
			// User id and name are captured when the menu item is clicked, for the confirmation
			// text and the logs.
			final String userId = getCurrentUser().getConfigurationId();
			final String dirName = directoryMap.get(clickItemId).getName();
			dialog.onAnwser(confirmation -> {
				//Attempt to delete the phone book
				try {
					if(confirmation) {
						logger.trace("User: {} deleted phone book: {}", userId, dirName);
						phoneBookService.deleteDirectory(userId, clickItemId);
					}
				} catch (PhonebookException.PhonebookSecurityException e) {
					logger.debug("User: {} did not have permission to delete dierectory: {}", userId, dirName);
					rootUI.access(() -> {
						Notification.show(
								rootUI.__(CONTEXT_DELETE_EXCEPTION),
								rootUI.__(CONTEXT_DELETE_EXCEPTION_MSG)+" "+dirName, Notification.Type.TRAY_NOTIFICATION);
					});
				}
			});
			// Built as translated prefix, a space, the directory name, then the translated
			// question suffix.
			String msg = rootUI.__(CONTEXT_DELETE_MSG)+" "+dirName+rootUI.__(QUESTION);
			dialog.ask(msg);
		});

		ContextMenu.ContextMenuItem editItem = contextMenu.addItem(rootUI.__(CONTEXT_EDIT), new ThemeResource("images/edit.png"));

		// Opens the permission window for the right-clicked directory; a non-negative id gives the
		// edit title rather than the new-book title.
		editItem.addItemClickListener(clickEvent -> addPhoneBookWindow(clickItemId));

		contextMenu.addContextMenuTreeListener(e -> {
			// Update the ID of the item we're running functions on.
			// This updated id will have the most recent ID that was right clicked on.
			clickItemId = (Long) e.getItemId();
			
			ContactDirectory dir = directoryMap.get(clickItemId);
			
			// Editing needs a non-root item with write access or ownership by the current user.
			// The root test comes first, so dir is not read for the two root nodes. Deletion
			// additionally excludes the user's default directory: an owned default directory can
			// be edited but not deleted.
			boolean permission = !isDirectoryRoot(clickItemId) && (dir.isWriteAccess() || dir.getOwnerUUID().equals(currentUser.getConfigurationId()));
			
			editItem.setEnabled(permission);
			deleteItem.setEnabled(permission && !dir.isUserDefault());
		});
	}

	public PhoneBookListView getView() {
		return this.phoneBookListView;
	}

	public ContactListPresenter getContactListPresenter() {
		return this.contactListPresenter;
	}

	public long getSelectedContactDirectoryId() {
		return selectedContactDirectoryId;
	}

	/**
	 * @return The current user.
	 */
	public User getCurrentUser() {
		return currentUser;
	}

	private void setPhoneBookService() {
		// Looks the service up as a module of the root UI; every later service call goes through
		// this field.
		this.phoneBookService = rootUI.getModule(PhonebookService.class);
	}

	/**
	 * Asks the service to create a directory with the given name and copies the id it assigns onto
	 * a local ContactDirectory with that name and owner. The result is not added to the tree or to
	 * directoryMap here.
	 */
	public ContactDirectory createPhoneBook(final String ownerUUID, String phoneBookName) {
		logger.trace("Creating a new phone book with name: {} for owner: {}", phoneBookName, ownerUUID);
		final ContactDirectory phoneBook = new ContactDirectory(phoneBookName, ownerUUID);
		FullContactDirectory newDir = new FullContactDirectory();
		newDir.setName(phoneBookName);
		phoneBook.setId(phoneBookService.createDirectory(ownerUUID, newDir).getId());
		return phoneBook;
	}

	/**
	 * Owned directories go under the owned branch; shared ones and public ones owned by someone
	 * else go under the shared branch. Public directories the user owns are skipped here.
	 */
	private void addPhoneBooks() {
		phoneBookService.listDirectories(currentUser.getConfigurationId()).forEach(phoneBook -> addOwnedPhoneBook(phoneBook));
		phoneBookService.listSharedDirectories(currentUser.getConfigurationId()).forEach(sharedDir -> addSharedPhoneBook(sharedDir));
		phoneBookService.listPublicDirectories(currentUser.getConfigurationId()).forEach(publicDir -> {
			if(!publicDir.getOwnerUUID().equals(currentUser.getConfigurationId())) {
				addSharedPhoneBook(publicDir);
			}
		});
	}

	/**
	 * Same owner comparison as the event path, wrapped in rootUI.access.
	 */
	public void addPhoneBook(ContactDirectory phoneBook) {
		rootUI.access(() -> {
			if(currentUser.getConfigurationId().equals(phoneBook.getOwnerUUID())) {
				addOwnedPhoneBook(phoneBook);
			} else {
				addSharedPhoneBook(phoneBook);
			}
		});
	}

	private void addOwnedPhoneBook(ContactDirectory phoneBook) {
		logger.trace("Adding an owned phone book: {}", phoneBook);
		long id = phoneBook.getId();
		// The tree item is placed under the owned root node; the map entry and editable refresh
		// follow.
		addCaptionedItem(id, phoneBook.getName(), PhoneBookListView.getMyContactsId());
		this.directoryMap.put(id, phoneBook);
		refreshEditable();
	}

	private void addSharedPhoneBook(ContactDirectory phoneBook) {
		logger.trace("Adding a shared phone book: {}", phoneBook);
		long id = phoneBook.getId();
		// Same as addOwnedPhoneBook but placed under the shared root node.
		addCaptionedItem(id, phoneBook.getName(), PhoneBookListView.getSharedContactsId());
		this.directoryMap.put(id, phoneBook);
		refreshEditable();
	}

	/**
	 * Refreshes the detailed contact view's editable state only when a contact is open and it
	 * belongs to the selected directory, since access to that directory may just have changed.
	 */
	private void refreshEditable() {
		logger.trace("Checking if editable state needs refresh.");
		ContactDetailedViewPresenter detailedPresenter = contactListPresenter.getContactDetailedViewPresenter();
		FullContact fc = detailedPresenter.getCurrentFullContact();
		if(fc == null) {
			return;
		}
		if(fc.getDirectoryId() == this.selectedContactDirectoryId) {
			logger.trace("Refreshing editable state.");
			detailedPresenter.refreshEditable();
		}

	}

	public Map<Long, ContactDirectory> getDirectoryMap() {
		return directoryMap;
	}

	/**
	 * Acts only when the id was in directoryMap, so unknown ids and repeated calls do nothing.
	 * With deselect false, the selected id and shown contacts are kept, which the UPDATE path
	 * relies on before re-adding.
	 */
	public void removePhoneBook(long cdId, boolean deselect) {
		logger.trace("Attempting to remove phone book with id: {} deselect: {}", cdId, deselect);
		if(getDirectoryMap().remove(cdId) != null) {
			if(selectedContactDirectoryId == cdId && deselect) {
				deselectDirectory();
			}
			removeCaptionedItem(cdId);
		}
	}

	/**
	 * Creates a contact for the selected contact directory. If no directory is selected, then the contact
	 * is not created and {@link Optional#empty()} is returned.
	 * 
	 * @param requestingUserUUID The UUID of the {@link User} requesting the operation.
	 * @param newContact The {@link FullContact} to create.
	 * 
	 * @return An {@link Optional} containing a {@link FullContact} representing the newContact created if the
	 * operation succeeded or {@link Optional#empty()} if the operation failed or no valid directory was selected.
	 */
	public Optional<FullContact> createContact(String requestingUserUUID, FullContact newContact) {
		logger.trace("Attempting to create contact: {} for requesting user: {}", newContact, requestingUserUUID);
		// The root branch nodes cannot hold contacts. On success the contact is added to the
		// visible list and the overlay is hidden because the list is no longer empty; a null
		// result from the list presenter becomes empty.
		if (selectedContactDirectoryId != -1 && !isDirectoryRoot(selectedContactDirectoryId)) {
			FullContact fullContact = contactListPresenter.createContact(requestingUserUUID, selectedContactDirectoryId, newContact);
			if (fullContact != null) {
				contactListPresenter.addContact(fullContact.toContact());
				toggleContactOverLay(false);
			}
			return Optional.ofNullable(fullContact);
		}
		logger.trace("Not creating contact: {}, no valid directory selected.", newContact);
		return Optional.empty();
	}
	
	/**
	 * Creates a contact and attempts to add it to the directory with {@code directoryId}.
	 * 
	 * @param requestingUserUUID The UUID of the {@link User} requesting the operation.
	 * @param directoryId The id of the directory to add to.
	 * @param newContact The {@link FullContact} to create.
	 */
	public void createContact(String requestingUserUUID, long directoryId, FullContact newContact) {
		logger.trace("Attempting to create contact: {} for requesting user: {} for directoryId: {}", newContact, requestingUserUUID, directoryId);
		// Creating in the selected directory goes through the other overload so the new contact
		// also appears in the list.
		if(selectedContactDirectoryId == directoryId) {
			createContact(requestingUserUUID, newContact);
			return;
		}
		// For another directory, the contact is created but not added to the visible list, which
		// shows only the selected directory; the created contact is not returned. This branch
		// still requires some directory to be selected.
		if (selectedContactDirectoryId != -1 && !isDirectoryRoot(directoryId)) {
			contactListPresenter.createContact(requestingUserUUID, directoryId, newContact);
			toggleContactOverLay(false);
			return;
		}
		logger.trace("Not creating contact: {}, no valid directory selected.", newContact);
		
	}

	/**
	 * Adds all the {@link Contact}s associated with directory with id {@code directoryId}.
	 *
	 * @param requestingUserUUID The UUID of the {@link User} requesting the operation.
	 * @param directoryId The id of the directory.
	 */
	public void addDirectoryContacts(String requestingUserUUID, long directoryId) {
		logger.debug("Adding contact set for directoryId: {}", directoryId);

		// The list is cleared before loading; if the service throws PhonebookSecurityException it
		// stays cleared and the overlay is left as it was.
		this.contactListPresenter.removeAllContacts();
		try {
			Set<Contact> contactSet = phoneBookService.listContacts(requestingUserUUID, directoryId).orElse(Collections.emptySet());
			// An empty Optional from the service counts as an empty set. Empty shows the overlay
			// with the empty label; otherwise the overlay is hidden and each contact is added.
			if(contactSet.isEmpty()) {
				logger.debug("The contact set was empty for directoryId: {}", directoryId);
				toggleContactOverlayLabel(false);
				toggleContactOverLay(true);
			} else {
				toggleContactOverLay(false);
				contactSet.forEach(contact -> this.contactListPresenter.addContact(contact));
			}
		} catch(PhonebookException.PhonebookSecurityException e) {
			logger.debug("User: {} did not have access to the directory: {}", requestingUserUUID, directoryId);
		}
	}
	
	/**
	 * True only for the owned and shared branch nodes at the top of the tree.
	 */
	private boolean isDirectoryRoot(long directoryId) {
		return directoryId == PhoneBookListView.getMyContactsId() || directoryId == PhoneBookListView.getSharedContactsId();
	}
	
	/**
	 * Also deselects any contact in the list each time the overlay is toggled.
	 */
	private void toggleContactOverLay(boolean enabled) {
		rootUI.access(() -> {
			logger.trace("Toggling contact overlay to: {}", enabled);
			this.contactListPresenter.deselectContact();
			this.contactListPresenter.getView().getOverlay().setOverlayVisible(enabled);
		});
	}

	/**
	 * Exactly one of the two labels is visible: true shows the not-selected label, false shows the
	 * empty-directory label.
	 */
	private void toggleContactOverlayLabel(boolean notSelectedLabelEnabled) {
		rootUI.access(() -> {
			logger.trace("Toggling contact label overlay to: {}", notSelectedLabelEnabled);
			this.contactListPresenter.getView().getNotSelectedLabel().setVisible(notSelectedLabelEnabled);
			this.contactListPresenter.getView().getEmptyLabel().setVisible(!notSelectedLabelEnabled);
		});
	}

	public void addPhoneBookWindow(Long id) {
		// Name is empty for ids not in directoryMap; a negative id means a new phone book and uses
		// the new-book title, any other id the edit title followed by the name.
		final String directoryName = getCurrentDirName(id).isPresent() ? getCurrentDirName(id).get() : "";
		final String title = id < 0 ? rootUI.__(PERMISSION_TITLE_NEW_BOOK) : rootUI.__(PERMISSIONS_TITLE_EDIT_BOOK)+directoryName;
		Window window = new Window(title);
		window.setWidth(800.0f, Sizeable.Unit.PIXELS);
		window.setHeight(600.0f, Sizeable.Unit.PIXELS);
		window.setModal(true);

		ContactPermissionPresenter permissionPresenter = new ContactPermissionPresenter(rootUI, this, id);

		try {
			//Initialize the permission presenter
			permissionPresenter.init();
			// The presenter is destroyed when the window closes; the intersection cast makes the
			// lambda serializable along with the window.
			window.addCloseListener((Window.CloseListener & Serializable) e -> {
			  permissionPresenter.destroy();
			});

			window.setContent(permissionPresenter.getView());
			logger.trace("Adding new phone book permissions window for id: {}", id);
			rootUI.access(() -> {
				rootUI.addWindow(window);
			});
		} catch(IllegalStateException ise) {
			logger.debug("PermissionPresenter was in illegal state, likely due to the directory being deleted. Not opening presenter.");
		} catch(PhonebookException.PhonebookSecurityException pse) {
			logger.debug("The user: {} did not have permission to access the permission screen for directory: {}", currentUser, selectedContactDirectoryId);
		}
	}

	/**
	 * Removes the previous filter, then, for a non-empty search, adds one that keeps items whose
	 * caption contains the text ignoring case, plus the two root nodes by their labels. Example:
	 * "work" keeps "Work Team" and "Homework" along with both roots. markAsDirty forces the tree
	 * to repaint after the filter is removed.
	 */
	public void filterPhoneBookTable(String filterString) {
		HierarchicalContainer container = (HierarchicalContainer) phoneBookListView.getPhoneBookTree().getContainerDataSource();
		rootUI.access(() -> {

			if (filter != null) {
				logger.trace("Removing phone book table filter.");
				container.removeContainerFilter(filter);
				phoneBookListView.getPhoneBookTree().markAsDirty();
			}

			if (filterString != "" && filterString != null) {
				logger.trace("Adding phone book table filter for filterString: {}", filterString);
				filter = new Or(
						new SimpleStringFilter(CAPTION_PROPERTY, filterString, true, false),
						new SimpleStringFilter(CAPTION_PROPERTY, PhoneBookListView.getPhoneBookTreeMyContactLabel(), false, false),
						new SimpleStringFilter(CAPTION_PROPERTY, PhoneBookListView.getPhoneBookTreeSharedContactLabel(), false, false));
				container.addContainerFilter(filter);
			}
		});
	}

	/**
	 * Collapsing moves the divider to 0 and locks it; expanding restores lastSplitPosition and
	 * unlocks. The new state is stored in the configuration map and saved right away.
	 */
	private void toggleCollapseSplitPanel(boolean collapse) {
		collapsed = collapse;
		logger.trace("Setting collapsed state to: {}", collapse);
		if (collapsed) {
			this.phoneBookListView.setSplitPosition(0.0f);
			this.phoneBookListView.setLocked(true);
		} else {
			this.phoneBookListView.setSplitPosition(lastSplitPosition);
			this.phoneBookListView.setLocked(false);
		}
		configuration.put(PHONE_BOOK_SPLIT_COLLAPSE_KEY, Boolean.toString(collapsed));
		rootUI.getModule(DashboardClientModule.class).save();
	}

	/**
	 * Adds the item, sets its caption, and under a parent lets the parent hold children, marks the
	 * new item as a leaf and expands the parent so the item is visible. The id is returned
	 * unchanged.
	 */
	private Object addCaptionedItem(Object id, String caption, Object parent) {
	    logger.trace("Adding new phone book for id: {} caption: {} with parent: {}", id, caption, parent);
	    
	    Tree tree = this.phoneBookListView.getPhoneBookTree();
	    
		rootUI.access(() -> {
			tree.addItem(id);
		    tree.getItem(id).getItemProperty(CAPTION_PROPERTY).setValue(caption);
		    
		    if(parent != null) {
			tree.setChildrenAllowed(parent, true);
		        tree.setParent(id, parent);
		        tree.setChildrenAllowed(id, false);
		        tree.expandItem(parent);
		    }
		});
		
	    return id;
	}

	private void removeCaptionedItem(Object targetId) {
		logger.trace("Removing phone book with id: {}", targetId);
		Tree tree = this.phoneBookListView.getPhoneBookTree();
		rootUI.access(() -> {
		    // The parent has to be looked up before the item is removed.
		    Object parentId = tree.getParent(targetId);
			tree.removeItem(targetId);
		    // When the last child of a branch is removed, the branch is marked as unable to hold
		    // children.
		    if(parentId != null && !tree.hasChildren(parentId)) {
			tree.setChildrenAllowed(parentId, false);
		    }
		});
	}

	/**
	 * Searches in the currently selected directory; a security exception yields empty rather than
	 * propagating.
	 */
	private Optional<FullContact> lookupContact(ContactChangeEvent contactEvent, String userUUID) {
		try {
			return phoneBookService.findContact(userUUID, getSelectedContactDirectoryId(), contactEvent.getEntityId());
		 } catch (PhonebookException.PhonebookSecurityException e) {
			 return Optional.empty();
		 }
	}

	/**
	 * Security exceptions become empty, which directoryListener treats as the directory being gone
	 * for this user.
	 */
	private Optional<ContactDirectory> lookUpDir(String userUUID, long directoryId) {
		try {
			return phoneBookService.findDirectory(userUUID, directoryId);
		} catch(PhonebookException.PhonebookSecurityException e) {
			return Optional.empty();
		}
	}

	public static String getCaptionProperty() {
		return CAPTION_PROPERTY;
	}

	public ContactLayoutPresenter getContactLayoutPresenter() {
		return contactLayoutPresenter;
	}

	/**
	 * Does nothing when the id is already selected, so re-clicking a phone book does not reload
	 * it. Otherwise contactListener moves to the new directory's topic. A real directory refreshes
	 * the add-contact button by the same rule as the context menu's edit entry and loads its
	 * contacts; a root node disables the button and deselects, resetting the id to -1 while
	 * contactTopic stays set.
	 */
	public void selectPhoneBook(long phoneBookId) {
		if(this.selectedContactDirectoryId != phoneBookId) {
			logger.trace("Selecting phone book with id: {}", phoneBookId);
			this.selectedContactDirectoryId = phoneBookId;
			
			// If the topic isn't null, we need to remove the old listener from the previous selected contact directory.
			if(this.contactTopic != null) {
				contactLayoutPresenter.getEventSubscriber().removeEventListener(this.contactTopic, this.contactListener);
			}
			
			// Register the listener for the newly selected contact directory.
			this.contactTopic = ContactChangeEvent.topicForDirectoryContacts(getSelectedContactDirectoryId());
			contactLayoutPresenter.getEventSubscriber().addEventListener(this.contactTopic, this.contactListener);
			
			if(!isDirectoryRoot(selectedContactDirectoryId)) {

				ContactDirectory dir = directoryMap.get(phoneBookId);
				
				boolean permission = !isDirectoryRoot(phoneBookId) && (dir.isWriteAccess() || dir.getOwnerUUID().equals(currentUser.getConfigurationId()));
				rootUI.access(() -> {
					contactLayoutPresenter.getContactWidget().refreshAddContactButton(permission);
				});
			
				addDirectoryContacts(currentUser.getConfigurationId(), selectedContactDirectoryId);
			} else {
				// Disable new contact button
				rootUI.access(() -> {
					this.contactLayoutPresenter.getContactWidget().refreshAddContactButton(false);
				});
				deselectDirectory();
				
			}
		}
	}

	/**
	 * Clears the list, resets the selected id to -1, clears the tree selection and shows the
	 * overlay with the not-selected label. The contact topic subscription is left unchanged.
	 */
	public void deselectDirectory() {
		logger.trace("Deselecting the currently selected directory.");
		this.contactListPresenter.removeAllContacts();
		this.selectedContactDirectoryId = -1;
		this.phoneBookListView.getPhoneBookTree().select(null);
		toggleContactOverlayLabel(true);
		toggleContactOverLay(true);
	}
	
	/**
	 * Selects on left clicks only, so right-clicks open the context menu without changing the
	 * selection; tree item ids are Long values.
	 */
	private class PhoneBookItemClickListener implements ItemClickEvent.ItemClickListener {
		private static final long serialVersionUID = -2163656709847977694L;

		public void itemClick(ItemClickEvent event) {
			if (event.getButton() == MouseEventDetails.MouseButton.LEFT && event.getItem() != null) {
				long dirId = (Long) event.getItemId();
				selectPhoneBook(dirId);
			}
		}
	}

	private class PhoneBookSplitPositionChangeListener implements AbstractSplitPanel.SplitPositionChangeListener {
		private static final long serialVersionUID = 5054787974840111078L;

		@Override
        public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
            float newSplitPosition = phoneBookListView.getSplitPosition();
            // Changes while collapsed are ignored so the 0 px collapsed position never overwrites
            // the position to restore; otherwise the new position is stored and saved.
            if (!collapsed) {
                lastSplitPosition = newSplitPosition;
                configuration.put(PHONE_BOOK_SPLIT_POSITION_KEY, Float.toString(lastSplitPosition));
                rootUI.getModule(DashboardClientModule.class).save();
            }
        }
	}

	private class PhoneBookSplitPanelClickListener implements AbstractSplitPanel.SplitterClickListener {
		private static final long serialVersionUID = 2953681385106110746L;

		@Override
        public void splitterClick(AbstractSplitPanel.SplitterClickEvent event) {
            // The lock flag stands for the collapsed state: a click on an unlocked splitter
            // collapses it, a click on a locked one expands it.
            boolean collapse = !phoneBookListView.isLocked();
            toggleCollapseSplitPanel(collapse);
        }
	}

	private class PhoneBookSearchTextChangeListener implements FieldEvents.TextChangeListener {
		private static final long serialVersionUID = 6327195590845062106L;

		@Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            // Refilters the tree on every text change event from the search field.
            filterPhoneBookTable(event.getText());
        }
	}
}
