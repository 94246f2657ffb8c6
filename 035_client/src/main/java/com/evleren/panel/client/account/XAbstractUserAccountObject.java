/*
 * Common base that holds the UI and User context and the two listener registries that subclasses
 * fire through. init stores the context, and until it runs getApp and getUser return null.
 * Property events use java.beans PropertyChangeSupport and collection events use
 * CollectionChangeSupport.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeSupport;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class XAbstractUserAccountObject implements XUserAccountObject {
  
  protected ClientRootUI rootUI;
  protected User user;

  /**
   * Both supports are created with this object as their source, so a property event reports this
   * account object as its source bean.
   */
  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  protected CollectionChangeSupport collectionChangeSupport = new CollectionChangeSupport(this);

  @Override
  public void init(ClientRootUI app, User user) {
    this.rootUI = app;
    this.user = user;
  }

  public ClientRootUI getApp() {
    return rootUI;
  }

  public User getUser() {
    return user;
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  @Override
  public void addCollectionChangeListener(CollectionChangeListener listener) {
    collectionChangeSupport.addCollectionChangeListener(listener);
  }

  @Override
  public void removeCollectionChangeListener(CollectionChangeListener listener) {
    collectionChangeSupport.removeCollectionChangeListener(listener);
  }
}
