package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.admin.util.RecentList;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Setters and add/remove methods fire change events so listeners see each update. Changing the
 * returned collections directly fires nothing from this object.
 */
public class Administrator extends ModelObject {

	/**
	 * @uml.property  name="userName"
	 */
	@IndexedCollection.Indexed(true)
	private String userName;
	
	/**
	 * @uml.property  name="password"
	 */
	private String password;
	
	/**
	 * @uml.property  name="superUser"
	 */
	private boolean superUser = false;
	
	/**
	 * @uml.property  name="recentlyAcessedCoreServerInstances"
	 */
	@JsonIgnore
	private final RecentList<CoreServerInstance> recentlyAcessedCoreServerInstances;
	
	/**
	 * @uml.property  name="managedCoreServerInstances"
	 */
	@JsonIgnore
	@SuppressWarnings("unchecked")
	private final BaseIndexedCollection<CoreServerInstance> managedCoreServerInstances;

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor. Used by serialization frameworks.
	 */
	public Administrator(){
		// Both constructors build the same two collections. Keep the recent-list size of three in
		// step between them.
		recentlyAcessedCoreServerInstances = new RecentList<CoreServerInstance>(3);
		managedCoreServerInstances = 
			new BaseIndexedCollection<CoreServerInstance>(CoreServerInstance.class);
	}
	
	/**
	 * Constructor.
	 * @param id ModelObject's id.
	 * @param userName Administrator's name.
	 * @param password Administrator's password.
	 * @param superUser Super User flag.
	 */
	public Administrator(String id, String userName, String password, boolean superUser) {
		super(id);
		this.userName = userName;
		this.password = password;
		this.superUser = superUser;
		recentlyAcessedCoreServerInstances = new RecentList<CoreServerInstance>(3);
		managedCoreServerInstances = 
			new BaseIndexedCollection<CoreServerInstance>(CoreServerInstance.class);
	}
	
	/**
	 * Gets the administrator's name.
	 * @return Administrators name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the administrator's name.
	 * @param userName Administrators name.
	 */
	public void setUserName(String userName) {
		// The old value is read before assignment so the event carries both. PropertyChangeSupport
		// does not fire when old and new are equal and non-null.
		PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		String oldUserName = this.userName;
		this.userName = userName;
		propertyChangeSupport.firePropertyChange("userName", oldUserName, userName);
	}

	/**
	 * Gets the administrator's password.
	 * @return Administrators password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the administrator's password.
	 * @param password Administrators password.
	 */
	public void setPassword(String password) {
		PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		String oldPassword = this.password;
		this.password = password;
		propertyChangeSupport.firePropertyChange("password", oldPassword, password);
	}
	
	/**
	 * Gets the super user flag.
	 * @return <b>True</b> if administrator is super user, <b>False</b> otherwise.
	 */
	public boolean isSuperUser() {
		return superUser;
	}

	/**
	 * Sets the super user flag.
	 * @param superUser Super user flag.
	 */
	public void setSuperUser(boolean superUser) {
		PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		boolean oldSuperUser = this.superUser;
		this.superUser = superUser;
		// The boolean overload fires only when the flag actually changes; setting the same value
		// is silent.
		propertyChangeSupport.firePropertyChange("superUser", oldSuperUser, superUser);
	}
	
	/**
	 * Adds a recently acessed core server instance.
	 * @param coreServerInstance The new element to be added.
	 */
	public void addRecentlyAcessedCoreServerInstance(CoreServerInstance coreServerInstance) {
		// ADD is fired whatever the list did with the element.
		recentlyAcessedCoreServerInstances.add(coreServerInstance);
		getCollectionChangeSupport().fireCollectionChange(
				com.evleren.panel.lib.communication.mtl.api
						.CollectionChangeEvent.Type.ADD,
				"recentlyAcessedCoreServerInstance", coreServerInstance);
	}
	
	/**
	 * Removes a recently acessed core server instance.
	 * @param coreServerInstance The element to be removed.
	 */
	public void removeRecentlyAcessedCoreServerInstance(CoreServerInstance coreServerInstance) {
		// REMOVE is fired even if the element was not in the list, unlike
		// removeManagedCoreServerInstance.
		recentlyAcessedCoreServerInstances.remove(coreServerInstance);
		getCollectionChangeSupport().fireCollectionChange(
				com.evleren.panel.lib.communication.mtl.api
					.CollectionChangeEvent.Type.REMOVE,
				"recentlyAcessedCoreServerInstance", coreServerInstance);
	}
	
	/**
	 * Gets the recently acessed core server instances, limited to three entries.
	 * @return Recently acessed core server instances.
	 */
	public RecentList<CoreServerInstance> getRecentlyAcessedCoreServerInstances() {
		return recentlyAcessedCoreServerInstances;
	}

	/**
	 * Adds a managed core server instance.
	 * @param coreServerInstance New managed core server instance.
	 */
	public void addManagedCoreServerInstance(CoreServerInstance coreServerInstance) {
		managedCoreServerInstances.add(coreServerInstance);
		getCollectionChangeSupport().fireCollectionChange(
				com.evleren.panel.lib.communication.mtl.api
						.CollectionChangeEvent.Type.ADD,
				"managedCoreServerInstance", coreServerInstance);
	}

	/**
	 * Removes a managed core server instance.
	 * @param managedCoreServerInstance Target managed core server instance.
	 */
	public void removeManagedCoreServerInstance(
			CoreServerInstance managedCoreServerInstance) {
		// Matches by id, not by object. A null argument throws NullPointerException at getId(). No
		// event fires when the id is absent.
		if (managedCoreServerInstances
				.containsIndex("id", managedCoreServerInstance.getId())) {
			// The event payload is what remove returns, not the argument itself.
			getCollectionChangeSupport().fireCollectionChange(
					com.evleren.panel.lib.communication.mtl.api
							.CollectionChangeEvent.Type.REMOVE,
					"managedCoreServerInstance",
					managedCoreServerInstances
							.remove(managedCoreServerInstance));
		}
	}

	/**
	 * Gets all managed core server instances.
	 * @return Managed core server instances.
	 */
	public IndexedCollection<CoreServerInstance> getManagedCoreServerInstances() {
		// Returns the field itself, not a copy.
		return managedCoreServerInstances;
	}
}
