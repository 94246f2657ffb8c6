/*
 * Models a user account as a permissible configuration: username, password, enabled and full
 * flags, display name, status settings, and four indexed child collections (parameters, named
 * collections, status colors and permissions). Each add and remove method changes its collection
 * and fires a collection change event named after the child kind, while the scalar setters fire
 * property change events. Remove methods act only when the element's id is indexed in the
 * collection. Only addParameter replaces an existing entry by key; the other add methods do not
 * check for duplicates.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties in incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserConfiguration extends PermissibleConfiguration implements PermissionTarget, IPermisisonConfigurationSubject {

	private static final long serialVersionUID = 6467028970018463211L;

	/**
	 * The permissions that can be given on a user.
	 */
	public static final Set<PermissionConfigDescriptor> permissionDescriptors = new HashSet<PermissionConfigDescriptor>();

	static {
		// Filled once at class load with three descriptors; the password entry uses the
		// self-permission descriptor type while the two status entries use the plain type.
		permissionDescriptors.add(new PermissionConfigDescriptor("setStatus", "Set Status", "Allows users to set the status of this user.", UserConfiguration.class));
		permissionDescriptors.add(new PermissionConfigDescriptor("setCustomStatus", "Set Custom Status", "Allows users to set a status note on this user.", UserConfiguration.class));
		permissionDescriptors.add(new UserSelfPermissionConfigDescriptor("changePassword", "Change Password", "Allows this user to change the own password.", UserConfiguration.class));
	}

	/**
	 * Named per-user collection of model objects, indexed by its key. Each add or remove fires one
	 * event on the collection itself under "element" and one on the owning user, using this
	 * collection's key as the property name.
	 */
	public static class UserConfigurationCollection<T extends ModelObject> extends
			ModelObject implements IndexedCollection<T> {

		private static final long serialVersionUID = 250996098766424314L;

		private UserConfiguration user;

		@IndexedCollection.Indexed(true)
		private String key;
		
		private BaseIndexedCollection<T> elements;

		public UserConfigurationCollection() {
			super();
		}
		
		/**
		 * Only this constructor sets the owning user and creates the element store, and both are
		 * needed by addElement and removeElement.
		 */
		public UserConfigurationCollection(UserConfiguration user, String key, Class<T> clazz) {
			super();
			
			this.user = user;
			this.key = key;
			
			this.elements = new BaseIndexedCollection<T>(clazz);
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}
		
		public IndexedCollection<T> getElements() {
			return elements;
		}

		public void addElement(T element) {
			elements.add(element);
			this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "element", element);
			
			user.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, key, element);
		}

		@SuppressWarnings("unchecked")
		public void removeElement(T element) {
			// Checks for the element by its id, does nothing if it is absent, and reports the
			// object returned by the store's remove in both events.
			if (elements.containsIndex("id", element.getId())) {
				T removedElement = elements.remove(element);
				this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "element", removedElement);
				
				user.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, key, removedElement);
			}
		}

		public Iterator<T> iterator() {
			return elements.iterator();
		}

		@Override
		public T get(String propertyName, Object index) {
			return elements.get(propertyName, index);
		}

		@Override
		public T get(String propertyName, Object index, boolean checkNonUnique) {
			return elements.get(propertyName, index, checkNonUnique);
		}

		public Set<T> getAll(String propertyName, Object index) {
			return elements.getAll(propertyName, index);
		}

		public IndexedCollection<T> filter(String propertyName, Object index) {
			return elements.filter(propertyName, index);
		}

		public int size() {
			return elements.size();
		}

		public Collection<T> values() {
			return elements.values();
		}

		@Override
		public boolean contains(T object) {
			return elements.contains(object);
		}

		public boolean containsIndex(String propertyName, Object index) {
			return elements.containsIndex(propertyName, index);
		}
	}

	@IndexedCollection.Indexed(true)
	private String username;

	@IndexedCollection.Indexed
	private String password;

	@IndexedCollection.Indexed
	private boolean enabled = false;
	
	@IndexedCollection.Indexed
	private boolean full = false;

	@IndexedCollection.Indexed
	private String displayName;

	private Date lastPasswordChangedAt;

	/**
	 * The status config and the four collections are excluded from Jackson JSON, so they travel
	 * only through the change events or other serialization.
	 */
	@JsonIgnore
	private UserStatusConfig userStatusConfig;

	@JsonIgnore
	private final BaseIndexedCollection<UserConfigurationParameter> parameters = new BaseIndexedCollection<UserConfigurationParameter>(
			UserConfigurationParameter.class);

	@JsonIgnore
	private final BaseIndexedCollection<UserConfigurationCollection> collections = new BaseIndexedCollection<UserConfigurationCollection>(
			UserConfigurationCollection.class);

	@JsonIgnore
	private final BaseIndexedCollection<UserStatusColorConfig> userStatusColors = new BaseIndexedCollection<UserStatusColorConfig>(
			UserStatusColorConfig.class);

	@JsonIgnore
	private final BaseIndexedCollection<PermissionConfig> permissions = new BaseIndexedCollection<PermissionConfig>(
			PermissionConfig.class);

	public UserConfiguration() {
		super();
	}

	public UserConfiguration(String id, String username, String password) {
		super(id);

		this.username = username;
		this.password = password;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		boolean oldValue = this.full;
		this.full = full;
		
		this.getPropertyChangeSupport().firePropertyChange("full", oldValue, full);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		String old = this.username;
		this.username = username;

		this.getPropertyChangeSupport().firePropertyChange("username", old, username);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		String old = this.password;
		this.password = password;

		this.getPropertyChangeSupport().firePropertyChange("password", old, password);
	}

	public Date getLastPasswordChangedAt() {
		return lastPasswordChangedAt;
	}

	public void setLastPasswordChangedAt(Date lastPasswordChangedAt) {
		// Unlike the other setters, this one fires no property change.
		this.lastPasswordChangedAt = lastPasswordChangedAt;
	}

	public UserStatusConfig getUserStatusConfig() {
		return userStatusConfig;
	}

	public void setUserStatusConfig(UserStatusConfig userStatusConfig) {
		UserStatusConfig oldValue = this.userStatusConfig;
		this.userStatusConfig = userStatusConfig;

		this.getPropertyChangeSupport().firePropertyChange("userStatusConfig",
				oldValue, userStatusConfig);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean oldValue = this.enabled;
		this.enabled = enabled;

		this.getPropertyChangeSupport().firePropertyChange("enabled", oldValue,
				enabled);
	}

	public IndexedCollection<UserConfigurationParameter> getParameters() {
		return parameters;
	}

	/**
	 * Keeps one parameter per key: an existing parameter with the same key is removed first,
	 * firing REMOVE, before the new one is added and ADD fires. For example, adding key "theme"
	 * twice produces REMOVE(old) then ADD(new).
	 */
	public void addParameter(UserConfigurationParameter parameter) {
		if (parameters.containsIndex("key", parameter.getKey())) {
			removeParameter(parameters.get("key", parameter.getKey()));
		}
		parameters.add(parameter);

		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
				"parameter", parameter);
	}

	public void removeParameter(UserConfigurationParameter parameter) {
		if (parameters.containsIndex("id", parameter.getId())) {
			// The event carries the object returned by the collection's remove, not necessarily
			// the argument passed in.
			this.getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "parameter", parameters.remove(parameter));
		}
	}

	public IndexedCollection<UserConfigurationCollection> getCollections() {
		return collections;
	}

	/**
	 * Looks the named collection up by key; clazz is used only to build an empty fallback.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ModelObject> IndexedCollection<T> getCollection(
			String key, Class<T> clazz) {
		IndexedCollection<T> result = collections.get("key", key);
		if (result != null) {
			return result;
		}

		// The fallback is not added to collections, so elements added to it are not stored on this
		// user.
		return new BaseIndexedCollection<T>(clazz);
	}

	public void addCollection(UserConfigurationCollection<?> collection) {
		// Unlike addParameter, there is no check for an existing key, so a second collection with
		// the same key is added as well.
		collections.add(collection);
		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
				"collection", collection);
	}

	public void removeCollection(UserConfigurationCollection<?> collection) {
		if (collections.containsIndex("id", collection.getId())) {
			this.getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "collection", collections.remove(collection));
		}
	}

	@Override
	public String toString() {
		return "UserConfiguration[username=" + getUsername() + "]";
	}

	public IndexedCollection<UserStatusColorConfig> getUserStatusColors() {
		return userStatusColors;
	}

	public void addUserStatusColor(UserStatusColorConfig userStatusColor) {
		userStatusColors.add(userStatusColor);

		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
				"userStatusColor", userStatusColor);
	}

	public void removeUserStatusColor(UserStatusColorConfig userStatusColor) {
		if (userStatusColors.containsIndex("id", userStatusColor.getId())) {
			this.getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "userStatusColor",
					userStatusColors.remove(userStatusColor));
		}
	}

	public IndexedCollection<PermissionConfig> getPermissions() {
		return permissions;
	}

	public void addPermission(PermissionConfig permission) {
		permissions.add(permission);

		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
				"permission", permission);
	}

	public void removePermission(PermissionConfig permission) {
		if (permissions.containsIndex("id", permission.getId())) {
			this.getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "permission", permissions.remove(permission));
		}
	}

	public String getDisplayName() {
		// Falls back to the username while no display name is set, so permission display names and
		// callers always get a label when a username exists.
		return displayName != null ? displayName : getUsername();
	}

	public void setDisplayName(String displayName) {
		String oldValue = this.displayName;
		this.displayName = displayName;

		// Fires with the raw field values, so the old value may be null even when getDisplayName
		// returned the username.
		this.getPropertyChangeSupport().firePropertyChange("displayName",
				oldValue, displayName);
	}

	@Override
	public String getPermissionId() {
		// The model id doubles as the permission target id.
		return this.getId();
	}

	@Override
	public String getPermissionDisplayName() {
		return this.getDisplayName();
	}
}
