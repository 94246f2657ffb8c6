/*
 * A user model that listeners can observe. It holds identity fields, profile fields that are left
 * out of JSON, and several indexed child collections: groups, logins, status colors,
 * notifications, parameters and named collections. The scalar setters fire property changes. Each
 * add method appends to its collection and fires an ADD collection change. Each remove method
 * first checks the element's id in the "id" index, then fires REMOVE carrying the result of the
 * removal. UserCollection lets extra typed lists hang off the user under a key and forwards its
 * changes to the owning user. The configuration id also serves as the permission id.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class User extends ModelObject implements LivePermissionTarget, IPermisisonSubject {
   private static final long serialVersionUID = 7127961118691604514L;

   @IndexedCollection.Indexed(true)
   private String configurationId;

   @IndexedCollection.Indexed(true)
   private String userName;

   @JsonIgnore
   private String password;

   @JsonIgnore
   private String firstName;

   @JsonIgnore
   private String middleName;

   @JsonIgnore
   private String lastName;

   @JsonIgnore
   private UserStatus userStatus;

   /**
    * New users start enabled and not full.
    */
   @JsonIgnore
   private boolean enabled = true;

   @IndexedCollection.Indexed
   @JsonIgnore
   private boolean full = false;

   /**
    * A keyed, typed list owned by one user. All reads go to the inner collection. Each add or
    * remove is reported twice: once on this object as "element", and once on the owning user under
    * this collection's key.
    */
   public static class UserCollection<T extends ModelObject> extends ModelObject implements IndexedCollection<T> {
      private static final long serialVersionUID = 9092843514905894879L;

      private User user;

      @IndexedCollection.Indexed(true)
      private String key;

      private BaseIndexedCollection<T> elements;

      /**
       * This constructor leaves user, key and elements null, so adding, removing or reading before
       * they are set throws. The three-argument constructor sets all three.
       */
      public UserCollection() {
         super();
      }

      public UserCollection(User user, String key, Class<T> clazz) {
         super();
         this.user = user;
         this.key = key;
         elements = new BaseIndexedCollection<T>(clazz);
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
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "element", element);
         // Because of this forward, a listener on the User sees an ADD named after the collection
         // key, for example "favorites", for each element added here.
         user.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, key, element);
      }

      public void removeElement(T element) {
         // Nothing fires when the element's id is not in the id index, so removing an absent
         // element does nothing and reports nothing.
         if (elements.containsIndex("id", element.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "element", elements.remove(element));
            // The owner's event carries the argument, while the local event above carries whatever
            // remove returned.
            user.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, key, element);
         }
      }

      @Override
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

      @Override
      public IndexedCollection<T> filter(String propertyName, Object index) {
         return elements.filter(propertyName, index);
      }

      @Override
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

      @Override
      public boolean containsIndex(String propertyName, Object index) {
         return elements.containsIndex(propertyName, index);
      }
   }

   @JsonIgnore
   private BaseIndexedCollection<UserGroup> userGroups;

   @JsonIgnore
   private final BaseIndexedCollection<UserLogin> userLogins;

   @JsonIgnore
   private final BaseIndexedCollection<UserStatusColor> userStatusColors = new BaseIndexedCollection<>(UserStatusColor.class);

   @JsonIgnore
   private final BaseIndexedCollection<Notification> notifications = new BaseIndexedCollection<>(Notification.class);

   @JsonIgnore
   private final BaseIndexedCollection<UserParameter> parameters;

   @JsonIgnore
   private final BaseIndexedCollection<UserCollection> collections = new BaseIndexedCollection<UserCollection>(UserCollection.class);

   /**
    * Both constructors create the login, group and parameter collections, and the other
    * collections are created at their declarations, so every collection exists whichever
    * constructor runs.
    */
   public User() {
      userLogins = new BaseIndexedCollection<>(UserLogin.class);
      userGroups = new BaseIndexedCollection<>(UserGroup.class);
      parameters = new BaseIndexedCollection<UserParameter>(UserParameter.class);
   }

   public User(String id) {
      super(id);
      userLogins = new BaseIndexedCollection<UserLogin>(UserLogin.class);
      userGroups = new BaseIndexedCollection<>(UserGroup.class);
      parameters = new BaseIndexedCollection<UserParameter>(UserParameter.class);
   }

   public String getConfigurationId() {
      return configurationId;
   }

   public void setConfigurationId(String configurationId) {
      // Unlike the other setters, this one fires no property change, so listeners are not told
      // when the configuration id, which is also the permission id, changes.
      this.configurationId = configurationId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldUserName = this.userName;
      this.userName = userName;
      propertyChangeSupport.firePropertyChange("userName", oldUserName, userName);
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldPassword = this.password;
      this.password = password;
      propertyChangeSupport.firePropertyChange("password", oldPassword, password);
   }

   public String getFirstName() {
      return firstName;
   }

   public void setFirstName(String firstName) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldFirstName = this.firstName;
      this.firstName = firstName;
      propertyChangeSupport.firePropertyChange("firstName", oldFirstName, firstName);
   }

   public String getMiddleName() {
      return middleName;
   }

   public void setMiddleName(String middleName) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldMiddleName = this.middleName;
      this.middleName = middleName;
      propertyChangeSupport.firePropertyChange("middleName", oldMiddleName, middleName);
   }

   public String getLastName() {
      return lastName;
   }

   public void setLastName(String lastName) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldLastName = this.lastName;
      this.lastName = lastName;
      propertyChangeSupport.firePropertyChange("lastName", oldLastName, lastName);
   }

   public String getDisplayedName() {
      // Looks up the parameter through the "key" index. A missing parameter, or one whose value is
      // blank after trimming, falls back to userName. A value of "  " therefore yields the user
      // name, while " x " is returned untrimmed.
      UserParameter parameter = getParameters().get("key", "com.evleren.panel.user.param.displayName");
      if (parameter == null || parameter.getValue().toString().trim().isEmpty()) {
         return userName;
      }
      return parameter.getValue().toString();
   }

   public UserStatus getUserStatus() {
      return userStatus;
   }

   public void setUserStatus(UserStatus userStatus) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      UserStatus oldUserStatus = this.userStatus;
      this.userStatus = userStatus;
      propertyChangeSupport.firePropertyChange("userStatus", oldUserStatus, userStatus);
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldEnabled = this.enabled;
      this.enabled = enabled;
      propertyChangeSupport.firePropertyChange("enabled", oldEnabled, enabled);
   }

   public boolean isFull() {
      return full;
   }

   public void setFull(boolean full) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldFull = this.full;
      this.full = full;
      propertyChangeSupport.firePropertyChange("full", oldFull, full);
   }

   public IndexedCollection<UserLogin> getUserLogins() {
      return userLogins;
   }

   public void addUserLogin(UserLogin userLogin) {
      userLogins.add(userLogin);
      // There is no duplicate check here, unlike addParameter.
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userLogin", userLogin);
   }

   public void removeUserLogin(UserLogin userLogin) {
      if (userLogins.containsIndex("id", userLogin.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userLogin", userLogins.remove(userLogin));
      }
   }

   public IndexedCollection<UserGroup> getUserGroups() {
      return userGroups;
   }

   public void addUserGroup(UserGroup userGroup) {
      userGroups.add(userGroup);
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userGroup", userGroup);
   }

   public void removeUserGroup(UserGroup userGroup) {
      if (userGroups.containsIndex("id", userGroup.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userGroup", userGroups.remove(userGroup));
      }
   }

   public IndexedCollection<UserParameter> getParameters() {
      return parameters;
   }

   public void addParameter(UserParameter parameter) {
      // Parameters must be unique by key: a second parameter with an existing key throws before
      // anything is added or fired. Replacing a value therefore needs removeParameter first, and
      // that method matches by id, not by key.
      if (parameters.containsIndex("key", parameter.getKey())) {
         throw new UnsupportedOperationException("Cannot add a parameter that already exists.");
      }
      parameters.add(parameter);
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "parameter", parameter);
   }

   public void removeParameter(UserParameter parameter) {
      if (parameters.containsIndex("id", parameter.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "parameter", parameters.remove(parameter));
      }
   }

   public IndexedCollection<UserCollection> getCollections() {
      return collections;
   }

   @SuppressWarnings("unchecked")
   public <T extends ModelObject> IndexedCollection<T> getCollection(String key, Class<T> clazz) {
      // Finds the UserCollection through its indexed key and casts it without a check. clazz is
      // not compared with the stored element type, so a mismatch shows up only when elements are
      // read.
      IndexedCollection<T> result = (IndexedCollection<T>) collections.get("key", key);
      if (result != null) {
         return result;
      }
      // When no collection has the key, a fresh empty collection is returned. It is never added to
      // collections, so elements added to it are not kept on this user and fire no events.
      return new BaseIndexedCollection<T>(clazz);
   }

   public void addCollection(UserCollection<?> collection) {
      // The collection is added with no check on its key, unlike parameters.
      collections.add(collection);
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "collection", collection);
   }

   public void removeCollection(UserCollection<?> collection) {
      if (collections.containsIndex("id", collection.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "collection", collections.remove(collection));
      }
   }

   @Override
   public String toString() {
      // Returns the user name, so this is null until setUserName is called.
      return getUserName();
   }

   @Override
   public String getPermissionId() {
      // Permission rules address users by configuration id. This is the same value
      // Notification.setUser copies into userIdentifier.
      return getConfigurationId();
   }

   public IndexedCollection<UserStatusColor> getUserStatusColors() {
      return userStatusColors;
   }

   public void addUserStatusColor(UserStatusColor userStatusColor) {
      userStatusColors.add(userStatusColor);
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "userStatusColor", userStatusColor);
   }

   public void removeUserStatusColor(UserStatusColor userStatusColor) {
      if (userStatusColors.containsIndex("id", userStatusColor.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "userStatusColor", userStatusColors.remove(userStatusColor));
      }
   }

   public IndexedCollection<Notification> getNotifications() {
      return notifications;
   }

   public void addNotification(Notification notification) {
      notifications.add(notification);
      getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "notification", notification);
   }

   public void removeNotification(Notification notification) {
      if (notifications.containsIndex("id", notification.getId())) {
         getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "notification", notifications.remove(notification));
      }
   }

}
