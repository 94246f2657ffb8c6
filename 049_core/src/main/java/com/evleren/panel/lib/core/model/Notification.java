/*
 * Models a single notification or alert that listeners can observe. Each setter saves the old
 * value, stores the new one, then fires a property change named after the field through the
 * inherited support. PropertyChangeSupport sends nothing when the old and new values are equal and
 * non-null, so setting the same value again is silent. setUser also copies the user's
 * configuration id into userIdentifier, so the two stay in step. setUserIdentifier changes only
 * the identifier and fires no event. Notifications sort by time through compareTo.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Date;

public class Notification extends ModelObject implements Comparable<Notification> {
   private static final long serialVersionUID = -1712585332836200561L;
   public static final String PROPERTY_CONFIG = "config";

   public enum Type {
      NOTIFICATION,
      ALERT;
   }

   private Date time;

   @IndexedCollection.Indexed
   private Type type;

   @IndexedCollection.Indexed(false)
   private boolean read;

   @IndexedCollection.Indexed(false)
   private boolean hidden;

   @IndexedCollection.Indexed
   private User user;
   private String userIdentifier;

   private String iconPath;
   private String titleI18nKey;

   @IndexedCollection.Indexed
   private String configuration;

   @IndexedCollection.Indexed
   private String viewFactory;

   private boolean transientType = false;
   /**
    * The popup timeout starts at -1 and transientType starts false until their setters are called.
    */
   private long popupTimeout = -1;

   public User getUser() {
      return user;
   }

   public void setUser(User user) {
      // The identifier is read before anything else, so a null user throws before any field
      // changes or any event fires.
      this.userIdentifier = user.getConfigurationId();
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      User oldUser = this.user;
      this.user = user;
      // The event reports the previous user object, which is null the first time a user is set.
      propertyChangeSupport.firePropertyChange("user", oldUser, user);
   }

   public void setUserIdentifier(String userIdentifier) {
      // This setter fires no event, and it does not change the user reference, so the identifier
      // and getUser can drift apart when it is called alone.
      this.userIdentifier = userIdentifier;
   }

   public String getUserIdentifier() {
      return userIdentifier;
   }

   public Date getTime() {
      return time;
   }

   public void setTime(Date time) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      Date oldTime = this.time;
      this.time = time;
      propertyChangeSupport.firePropertyChange("time", oldTime, time);
   }

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      Type oldType = this.type;
      this.type = type;
      propertyChangeSupport.firePropertyChange("type", oldType, type);
   }

   public String getConfiguration() {
      return configuration;
   }

   public void setConfiguration(String configuration) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldConfiguration = this.configuration;
      this.configuration = configuration;
      propertyChangeSupport.firePropertyChange("configuration", oldConfiguration, configuration);
   }

   public String getViewFactory() {
      return viewFactory;
   }

   public void setViewFactory(String viewFactory) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldViewFactory = this.viewFactory;
      this.viewFactory = viewFactory;
      propertyChangeSupport.firePropertyChange("viewFactory", oldViewFactory, viewFactory);
   }

   public boolean isRead() {
      return read;
   }

   public void setRead(boolean read) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldRead = this.read;
      this.read = read;
      // The boolean overload of firePropertyChange fires only when the flag actually flips, so
      // marking an already-read notification read again notifies no one.
      propertyChangeSupport.firePropertyChange("read", oldRead, read);
   }

   public boolean isHidden() {
      return hidden;
   }

   public void setHidden(boolean hidden) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldHidden = this.hidden;
      this.hidden = hidden;
      propertyChangeSupport.firePropertyChange("hidden", oldHidden, hidden);
   }

   public String getIconPath() {
      return iconPath;
   }

   public void setIconPath(String iconPath) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldIconPath = this.iconPath;
      this.iconPath = iconPath;
      propertyChangeSupport.firePropertyChange("iconPath", oldIconPath, iconPath);
   }

   public String getTitleI18nKey() {
      return titleI18nKey;
   }

   public void setTitleI18nKey(String titleI18nKey) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldTitleI18nKey = this.titleI18nKey;
      this.titleI18nKey = titleI18nKey;
      propertyChangeSupport.firePropertyChange("titleI18nKey", oldTitleI18nKey, titleI18nKey);
   }

   public boolean isTransientType() {
      return transientType;
   }

   public void setTransientType(boolean transientType) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldTransientType = this.transientType;
      this.transientType = transientType;
      propertyChangeSupport.firePropertyChange("transientType", oldTransientType, transientType);
   }

   public long getPopupTimeout() {
      return popupTimeout;
   }

   public void setPopupTimeout(long popupTimeout) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      // The old value is boxed to Long, so the call resolves to the Object overload, which still
      // skips the event when both timeouts are equal, for example -1 and -1.
      Long oldPopupTimeout = this.popupTimeout;
      this.popupTimeout = popupTimeout;
      propertyChangeSupport.firePropertyChange("popupTimeout", oldPopupTimeout, popupTimeout);
   }

   @Override
   public int compareTo(Notification o) {
      // Orders by time, earliest first, and both notifications need a non-null time or this throws
      // NullPointerException. Two notifications with the same time compare as 0 whatever their
      // other fields hold.
      return getTime().compareTo(o.getTime());
   }

   @Override
   public String toString() {
      return "Notification [time=" + time + ", user=" + user + ", titleI18nKey=" + titleI18nKey + ", configuration=" + configuration + "]";
   }

}
