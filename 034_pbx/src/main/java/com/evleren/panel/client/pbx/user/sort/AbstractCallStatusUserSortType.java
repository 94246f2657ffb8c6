/*
 * Watches the PBX objects behind the users being sorted and calls fireUpdate whenever one of them
 * changes, so the sort can be reapplied. addUser and removeUser pass the user to
 * ClientPbxUtilities with this object as the listener. Collection events then drive the add and
 * remove methods down the tree: extension, then device, then call segment. Each add method first
 * walks the existing children and then registers its own listeners. Each remove method unregisters
 * first and then walks the children. Subclasses override addCallSegment and removeCallSegment to
 * watch more call segment properties, and they must call super.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.user.sort.AbstractUserSortType;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base sort type for sorting users by their call status; listens for changes of the users' extensions,
 * devices and call segments and fires an update when they change.
 * 
 */
public abstract class AbstractCallStatusUserSortType extends AbstractUserSortType implements CollectionChangeListener,
    PropertyChangeListener {

  public void addUser(User user) {

    ClientPbxUtilities.listenForExtensions(user, this);

  }

  public void removeUser(User user) {

    ClientPbxUtilities.unlistenForExtensions(user, this);

  }

  /**
   * Registers the devices already present before listening for later "device" changes, so devices
   * added after this point arrive as collection events.
   */
  private void addExtension(Extension extension) {

    for (Device device : extension.getDevices()) {
      addDevice(device);
    }
    extension.addCollectionChangeListener("device", this);

  }

  /**
   * The listener is detached before the devices are torn down, so no device event reaches this
   * object during the removal.
   */
  private void removeExtension(Extension extension) {

    extension.removeCollectionChangeListener("device", this);
    for (Device device : extension.getDevices()) {
      removeDevice(device);
    }

  }

  /**
   * Also listens to the device's "active" property, which triggers an update without any change to
   * the call segment set.
   */
  private void addDevice(Device device) {

    for (CallSegment callSegment : device.getCallSegments()) {
      addCallSegment(callSegment);
    }
    device.addCollectionChangeListener("callSegment", this);
    device.addPropertyChangeListener("active", this);

  }

  private void removeDevice(Device device) {

    device.removeCollectionChangeListener("callSegment", this);
    device.removePropertyChangeListener("active", this);
    for (CallSegment callSegment : device.getCallSegments()) {
      removeCallSegment(callSegment);
    }

  }

  /**
   * Overridable hook; subclasses add listeners after calling super, and every listener added here
   * must be removed in removeCallSegment.
   */
  protected void addCallSegment(CallSegment callSegment) {

    callSegment.addPropertyChangeListener("linkedCallSegment", this);
    callSegment.addCollectionChangeListener("dialingToCallSegment", this);
    callSegment.addPropertyChangeListener("dialingFromCallSegment", this);
    callSegment.addPropertyChangeListener("extendedCallSegment", this);

  }

  protected void removeCallSegment(CallSegment callSegment) {

    callSegment.removePropertyChangeListener("linkedCallSegment", this);
    callSegment.removeCollectionChangeListener("dialingToCallSegment", this);
    callSegment.removePropertyChangeListener("dialingFromCallSegment", this);
    callSegment.removePropertyChangeListener("extendedCallSegment", this);

  }

  /**
   * Any watched property change triggers a re-sort; the event's content is not inspected.
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {

    fireUpdate();

  }

  public void collectionChange(CollectionChangeEvent event) {

    // This check must run before the generic CallSegment branch below. Without it, a segment added
    // to another segment's dialing-to set would be registered as if the user owned it.
    if (event.getValue() instanceof CallSegment
      && event.getCollectionName().equals("dialingToCallSegment")) {
      // ignore the collection element.
      fireUpdate();
      return;
    }

    // Any event type other than ADD is treated as a removal. Values that are not an extension,
    // device or call segment fire no update.
    if (event.getValue() instanceof Extension) {
      if (event.getType() == CollectionChangeEvent.Type.ADD) {
        addExtension((Extension) event.getValue());
      } else {
        removeExtension((Extension) event.getValue());
      }
      fireUpdate();
      return;

    } else if (event.getValue() instanceof Device) {
      if (event.getType() == CollectionChangeEvent.Type.ADD) {
        addDevice((Device) event.getValue());
      } else {
        removeDevice((Device) event.getValue());
      }
      fireUpdate();
      return;

    } else if (event.getValue() instanceof CallSegment) {
      if (event.getType() == CollectionChangeEvent.Type.ADD) {
        addCallSegment((CallSegment) event.getValue());
      } else {
        removeCallSegment((CallSegment) event.getValue());
      }
      fireUpdate();
      return;
    }

  }

}
