/*
 * Contract shared by providers and accounts: registration of property and collection listeners,
 * plus an init and destroy lifecycle. init binds the UI and User, and destroy ends the object's
 * use.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeListener;

public interface XUserAccountObject {

  public void addPropertyChangeListener(PropertyChangeListener listener);

  public void removePropertyChangeListener(PropertyChangeListener listener);

  public void addCollectionChangeListener(CollectionChangeListener listener);

  public void removeCollectionChangeListener(CollectionChangeListener listener);

  public void init(ClientRootUI app, User user);
  
  public void destroy();
}
