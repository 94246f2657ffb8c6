/*
 * Keeps a selectable list of users in a UserSelectionPanel in step with the "user" collection of
 * the core model. init builds the panel, registers this presenter as a collection listener and
 * loads the current users. After that, ADD and REMOVE events add or drop wrapped items, and
 * destroy unregisters the presenter and tears every item down. Each user is wrapped in a
 * DefaultUserSelectionItem and tracked both in a list handed to the panel and in a two-way
 * user-to-item map. Both are changed while holding the list's lock, panel updates are queued
 * through clientRootUI.access, and each item watches its user's display-name parameter so the
 * panel can be redrawn when the name changes.
 */
package com.evleren.panel.client.core.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.ui.CustomComponent;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.core.action.ui.UserSelectionPanel.UserSelectionItem;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.util.BidirectionalMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User selection panel presenter.
 * 
 * 
 */
public class UserSelectionPresenter implements ViewPresenter <CustomComponent, UserSelectionPanel, UserSelectionPresenter>, CollectionChangeListener {
	private static Logger logger = LoggerFactory.getLogger(UserSelectionPresenter.class);
	private UserSelectionPanel userSelectionPanel;
    private ClientRootUI clientRootUI;
    /**
     * Same list instance the panel receives in loadData; it also serves as the lock guarding this
     * list and the map.
     */
    private List<UserSelectionItem> userSelectionItems;
	/**
	 * Lets a user be mapped to its item, which is how duplicates are skipped and how removeUser
	 * finds what to drop.
	 */
	private final BidirectionalMap<User, UserSelectionItem> userSelectionItemMap = new BidirectionalMap<User, UserSelectionItem>();
	
    /**
     * Must run before any other method, since the fields stay null until here. clientRootUI is set
     * first because the panel and the listener registration both use it, and the list must exist
     * before loadData locks on it.
     */
    public void init (ClientRootUI clientRootUI) {
        this.clientRootUI = clientRootUI;
    	this.userSelectionItems = new ArrayList<UserSelectionItem>();
        this.userSelectionPanel = new UserSelectionPanel(this.clientRootUI, new UserSelectionPresenterFilter());
        this.addListeners ();
        loadData ();
	}

    public void destroy () {
		this.removeListeners ();
    }
	
    /**
     * Destroying each item removes the display-name listeners it put on its user. Afterwards the
     * list and map are empty, so a later loadData would rebuild every item.
     */
    public void removeListeners () {
    	(clientRootUI.getModule (BaseModelClientModule.class)).getCoreModel().removeCollectionChangeListener("user", this);
    	for (UserSelectionItem userSelectionItem : userSelectionItems) {
    		userSelectionItem.destroy();
    	}
    	userSelectionItems.clear();
    	userSelectionItemMap.clear();
    }
    
	private void addListeners () {
    	(clientRootUI.getModule (BaseModelClientModule.class)).getCoreModel().addCollectionChangeListener("user", this);
    }

	/**
	 * Users already in the map are skipped, so calling this again only adds users not yet wrapped.
	 * The whole list is passed to the panel once, after the loop.
	 */
	private void loadData () {
		synchronized (userSelectionItems) {
	    	for (User user : (clientRootUI.getModule (BaseModelClientModule.class)).getCoreModel().getUsers()) {
	    		if (userSelectionItemMap.getValue(user) != null) {
	    			continue;
	    		}
	    		final UserSelectionItem item = new DefaultUserSelectionItem(user);
	    		userSelectionItems.add(item);
	    		userSelectionItemMap.put(user, item);
	    	}
			// Hands the panel the presenter's own list object, so the panel and this presenter
			// share one list.
			clientRootUI.access (new Runnable() {
				public void run () {
					userSelectionPanel.setUserSelectionItems(userSelectionItems);
				}
			});
		}
	}
    
	/**
	 * Adds a user to the user list.
	 * @param user
	 */
    public void addUser (User user) {
    	// The item is built before taking the lock, and its constructor already registers
    	// listeners on the user, so the duplicate path must call destroy to undo that.
    	final UserSelectionItem item = new DefaultUserSelectionItem(user);
    	synchronized (userSelectionItems) {
    		if (userSelectionItemMap.getValue(user) != null) {
    			item.destroy();
    			return;
    		}
    		userSelectionItems.add(item);
    		userSelectionItemMap.put(user, item);
		// The panel update is queued while the lock is still held, right after the list and map
		// change.
		clientRootUI.access (new Runnable() {
			public void run () {
				userSelectionPanel.addUserSelectionItem(item);
			}
		});
    	}
    }
    
	/**
	 * Finds the user selection item that is associated with the specified user.
	 * @param user
	 * @return
	 */
    public UserSelectionItem findItemByUser (User user) {
    	return userSelectionItemMap.getValue(user);
    }
    
	/**
	 * Removes a specified user from the user list.
	 * @param user
	 */
    public void removeUser (User user) {
    	// An unknown user gives a null item, which the private overload ignores.
    	removeUser (findItemByUser (user));
    }
    
	/**
	 * Removes a specified user from the user list.
	 * @param itemToRemove
	 */
    private void removeUser (UserSelectionItem itemToRemove) {
    	if (itemToRemove == null) {
    		return;
    	}
    	
		// The panel removal is queued first, then the item leaves the list and map and has its
		// listeners removed.
		clientRootUI.access (new Runnable() {
			public void run () {
				userSelectionPanel.removeUserSelectionItem(itemToRemove);
			}
		});
    	
    	synchronized (userSelectionItems) {
    		userSelectionItems.remove(itemToRemove);
    		userSelectionItemMap.removeByValue(itemToRemove);
    		itemToRemove.destroy();
    	}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evleren.panel.client.ViewPresenter#getView()
	 */
	@Override
    public CustomComponent getView() {
	    return this.userSelectionPanel;
    }
    
	/**
	 * Returns a set of selected users.
	 * @return
	 */
    public synchronized Set<User> getSelectedUsers () {
    	// Reads selection from the items the panel holds, not from the presenter's list; the set
    	// collapses duplicate users.
    	final Set<User> selectedUsers = new HashSet<User>();
    	for (UserSelectionItem item : userSelectionPanel.getUserSelectionItems()) {
    		if (item.isSelected()) {
    			selectedUsers.add(item.getObject());
    		}
    	}
	    return selectedUsers;
    }

    /**
     * Only "user" collection events whose source is a CoreServerModel are handled; any type other
     * than ADD or REMOVE is logged as a warning and ignored.
     */
    public void collectionChange (CollectionChangeEvent event) {
    	if (event.getSource() instanceof CoreServerModel) {
            if (event.getCollectionName().equals("user")) {
                switch (event.getType()) {
                	case ADD:
                		addUser ((User) event.getValue());
                		break;
                	case REMOVE:
                		removeUser ((User) event.getValue());
                		break;
                	default:
                		logger.warn ("Unhandled collection change received: {} ", event);
                }
            }
    	}
    }

    // Refreshes the panel when a user's display name changes
    private void userPropertyChanged (UserSelectionItem userSelectionItem) {
    	// The item argument is not used; the whole panel display is refreshed.
    	clientRootUI.access (new Runnable() {
    		public void run () {
    			userSelectionPanel.refreshDisplay();
    		}
    	});
    }

	/**
	 * Simple wrapper for a {@link User} instance that adds selection information.
	 *
	 */
	private class DefaultUserSelectionItem implements UserSelectionItem {
		private final User user;
		/**
		 * Starts false and changes only through setSelected.
		 */
		private boolean isSelected;
		private final UserDisplayNameListener userDisplayNameListener;
		
		/**
		 * Creates a new {@link DefaultUserSelectionItem} instance.
		 * @param user
		 */
		public DefaultUserSelectionItem (User user) {
			// The listener is registered as soon as the item is built, so every item must later
			// get destroy to detach from its user.
			this.user = user;
			this.userDisplayNameListener = new UserDisplayNameListener (this.user);
			this.userDisplayNameListener.init ();
		}
		
		@Override
		public void destroy () {
			this.userDisplayNameListener.destroy ();
		}
		
		@Override
		public String getName() {
			return this.user.getDisplayedName();
		}

		/**
		 * Left empty: the name always comes from the user's displayed name.
		 */
		@Override
		public void setName(String name) {
			//nothing
		}
		
		public boolean isEnabled() {
			return this.user.isEnabled();
		}

		@Override
		public User getObject() {
			return this.user;
		}

		@Override
		public boolean isSelected() {
			return this.isSelected;
		}

		@Override
        public void setSelected (boolean isSelected) {
	        this.isSelected = isSelected;	        
        }

        /**
         * Follows at most one display-name parameter per user: it listens to the user's
         * "parameter" collection for that parameter appearing or disappearing, and to the
         * parameter's "value" property for edits.
         */
        private class UserDisplayNameListener implements CollectionChangeListener, PropertyChangeListener {
			private final User user;
			private UserParameter parameter;
			
			public UserDisplayNameListener (User user) {
				this.user = user;
			}
			
			public void init () {
				// Looks up the display-name parameter by its "key" field; without one, only the
				// collection listener is set up.
				UserParameter parameter = user.getParameters().get ("key", "com.evleren.panel.user.param.displayName");
				
				if (parameter != null) {
					loadParameter (parameter);
				}
				
				this.user.addCollectionChangeListener("parameter", this);
			}
			
			public void destroy () {
				this.user.removeCollectionChangeListener ("parameter", this);
				unloadParameter ();
			}
			
			private void loadParameter (UserParameter parameter) {
				this.parameter = parameter;
				this.parameter.addPropertyChangeListener ("value", this);
			}
			
			private void unloadParameter () {
				if (this.parameter != null) {
					this.parameter.removePropertyChangeListener ("value", this);
					this.parameter = null;
				}
			}

			@Override
            public void propertyChange (PropertyChangeEvent evt) {
				// Warn about content change...
				userPropertyChanged (DefaultUserSelectionItem.this);        
            }

			public void collectionChange (CollectionChangeEvent event) {
				// Every "parameter" event value is cast to UserParameter, and only the
				// display-name key is acted on.
				UserParameter parameter = (UserParameter) event.getValue();
				if (parameter.getKey().equals ("com.evleren.panel.user.param.displayName")) {
					if (event.getType() == CollectionChangeEvent.Type.ADD) {
						loadParameter (parameter);
					}
					else {
						// Any event type other than ADD for this key is treated as removal and
						// drops the value listener.
						unloadParameter ();
					}
					// The panel is refreshed after both adding and removing, since the shown name
					// may change either way.
					userPropertyChanged (DefaultUserSelectionItem.this);
				}
            }        
        }

		@Override
        public int compareTo (UserSelectionItem o) {
			// A null argument throws a RuntimeException instead of sorting nulls first or last.
			if (o == null) {
				throw new RuntimeException ("Trying to compare non-UserSelectionItem: " + o);
			}
			
			UserSelectionItem userSelectionItem = o;
	        // Plain String ordering is case-sensitive: "Bob" sorts before "alice" because 'B' (66)
	        // is lower than 'a' (97).
	        return this.getName().compareTo (userSelectionItem.getName());
        }
	}

    /**
     * Filter for showing/hiding certain users in the user selection grid(only full users)
     *
     */
    private class UserSelectionPresenterFilter implements Container.Filter {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
            // Expects item ids to be UserSelectionItem objects; only users whose isFull is true
            // are shown.
            UserSelectionItem userSelectionItem = (UserSelectionItem) itemId;            
            User user = userSelectionItem.getObject();
            
            return user.isFull();
        }

        /**
         * Claims every property, so the filter is considered for any property change.
         */
        public boolean appliesToProperty(Object o) {
            return true;
        }
    }
}
