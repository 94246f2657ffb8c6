/*
 * Links a session identifier to a user identifier, with an expiry date and a flag for renewing
 * that expiry. Each setter stores the new value, then fires a property change named after the
 * field with the old and new values through the inherited support. No event goes out when the
 * value does not change. The class has no constructor of its own, so every field starts null or
 * false until it is set.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;
import java.util.Date;

public class SavedUserSession extends ModelObject {
   private static final long serialVersionUID = 6160270711311261630L;

   private String sessionIdentifier;

   private String userIdentifier;

   private Date expiry;

   private boolean renewExpiry;

   public String getSessionIdentifier() {
      return sessionIdentifier;
   }

   public void setSessionIdentifier(String sessionIdentifier) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldSessionIdentifier = this.sessionIdentifier;
      this.sessionIdentifier = sessionIdentifier;
      propertyChangeSupport.firePropertyChange("sessionIdentifier", oldSessionIdentifier, sessionIdentifier);
   }

   public String getUserIdentifier() {
      return userIdentifier;
   }

   public void setUserIdentifier(String userIdentifier) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      String oldUserIdentifier = this.userIdentifier;
      this.userIdentifier = userIdentifier;
      propertyChangeSupport.firePropertyChange("userIdentifier", oldUserIdentifier, userIdentifier);
   }

   public Date getExpiry() {
      return expiry;
   }

   public void setExpiry(Date expiry) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      Date oldExpiry = this.expiry;
      // The Date is kept by reference, so if the caller later mutates the same Date object, the
      // expiry changes with no event fired.
      this.expiry = expiry;
      propertyChangeSupport.firePropertyChange("expiry", oldExpiry, expiry);
   }

   public boolean isRenewExpiry() {
      return renewExpiry;
   }

   public void setRenewExpiry(boolean renewExpiry) {
      PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
      boolean oldRenewExpiry = this.renewExpiry;
      this.renewExpiry = renewExpiry;
      // The boolean overload fires only when the flag actually changes from one value to the
      // other.
      propertyChangeSupport.firePropertyChange("renewExpiry", oldRenewExpiry, renewExpiry);
   }

}
