/*
 * Builds and drives a UserExtensionSelectionPanel for the current user. init must run first: it
 * creates the panel, applies the optional discriminator as filter, subscribes to the user's
 * extensions and sets a default selection. Each extension add or remove event registers or drops
 * property and permission listeners, notifies the registered selection listeners and then updates
 * the panel inside rootUI.access. Property and permission changes are passed on the same way, and
 * permission changes also reapply the filter. destroy unsubscribes and clears the listener set.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.ui.Panel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Presents the {@link Extension}s of the current user in a {@link UserExtensionSelectionPanel} and forwards
 * extension, permission and selection changes to registered listeners.
 */
public class UserExtensionSelectionPresenter implements ViewPresenter<Panel, UserExtensionSelectionPanel, UserExtensionSelectionPresenter>, CollectionChangeListener, PropertyChangeListener, PermissionService.PermissionListener
{
  private ClientRootUI rootUI;
  private com.evleren.panel.lib.core.model.User currentUser;
  private PermissionsClientModule permissions;
  private UserExtensionSelectionPanel userExtensionSelectionPanel;
  private UserExtensionDiscriminator userExtensionDiscriminator;

  /**
   * Created in init, so addUserExtensionSelectionListener and every notification loop require init
   * to have run first.
   */
  private Set<UserExtensionSelectionListener> userExtensionSelectionListeners;

  /*
   * initializes the presenter. The optional userExtensionDiscriminator is used as filter for the displayed extensions.
   */
  public void init(ClientRootUI rootUI, UserExtensionDiscriminator userExtensionDiscriminator)
  {
    this.rootUI = rootUI;
    this.userExtensionDiscriminator = userExtensionDiscriminator;

    this.permissions = rootUI.getModule(PermissionsClientModule.class);
    userExtensionSelectionListeners = new HashSet<>();
    currentUser = rootUI.getCurrentUser();
    userExtensionSelectionPanel = new UserExtensionSelectionPanel(rootUI);
    userExtensionSelectionPanel.setSizeFull();
    userExtensionSelectionPanel.addStyleName("extension-selector");
    // From here on the panel forwards table value changes to selectionChanged.
    userExtensionSelectionPanel.setPresenter(this);

    // The discriminator doubles as the container filter for the panel.
    if (userExtensionDiscriminator != null)
      userExtensionSelectionPanel.setFilter(userExtensionDiscriminator);

    // Registers this presenter with ClientPbxUtilities for the user's extensions; the events it
    // receives are handled in collectionChange.
    ClientPbxUtilities.listenForExtensions(currentUser, this);


    // Sets the table value directly to the default extension, not inside rootUI.access as the
    // later updates are.
    if (userExtensionSelectionPanel.getCurrentSelection() == null)
    {
      Extension defaultExtension = ClientPbxUtilities.findDefaultExtension(currentUser);
      userExtensionSelectionPanel.getExtensionTable().setValue(defaultExtension);
    }
  }

  public void destroy()
  {
    ClientPbxUtilities.unlistenForExtensions(currentUser, this);
    // Also removes the listener for the user's "parameter" collection.
    currentUser.removeCollectionChangeListener("parameter", this);

    // Cleared so that no listener is notified by events after destroy.
    userExtensionSelectionListeners.clear();
  }

  private void addExtension(Extension extension)
  {
    // Only the two properties shown as table columns are watched.
    extension.addPropertyChangeListener("displayName", this);
    extension.addPropertyChangeListener("extensionNumber", this);

    // One permission listener per permission and extension; removeExtension unregisters the same
    // pairs.
    if (userExtensionDiscriminator != null)
      for (String permission : userExtensionDiscriminator.getPermissions())
        permissions.addPermissionListener(currentUser, permission, this, extension);
    for (UserExtensionSelectionListener listener : userExtensionSelectionListeners)
      listener.extensionAdded(extension);
  }

  private void removeExtension(Extension extension)
  {
    extension.removePropertyChangeListener("displayName", this);
    extension.removePropertyChangeListener("extensionNumber", this);

    if (userExtensionDiscriminator != null)
      for (String permission : userExtensionDiscriminator.getPermissions())
        permissions.removePermissionListener(currentUser, permission, this, extension);
    for (UserExtensionSelectionListener listener : userExtensionSelectionListeners)
      listener.extensionRemoved(extension);
  }

  public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target)
  {

    // Listeners are told only about Extension targets, while the filter is reapplied for any
    // target.
    if (target instanceof Extension)
    {
      for (UserExtensionSelectionListener listener : userExtensionSelectionListeners)
        listener.extensionPermissionChanged((Extension) target, key, allowed);
    }

    if (userExtensionDiscriminator != null)// reapply the filter since the permissions have changed
      rootUI.access(new Runnable()
      {
        public void run()
        {
          userExtensionSelectionPanel.setFilter(userExtensionDiscriminator);
        }
      });
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {

    // Only Extension sources update the panel, but listeners receive every event.
    if (evt.getSource() instanceof Extension)
    {
      rootUI.access(new Runnable()
      {
        public void run()
        {
          userExtensionSelectionPanel.propertyChange(evt);
        }
      });

    }

    for (UserExtensionSelectionListener listener : userExtensionSelectionListeners)
      listener.extensionPropertyChanged(evt);
  }

  public void collectionChange(final CollectionChangeEvent event)
  {
    if (!(event.getValue() instanceof Extension))
      return;
    Extension extension = (Extension) event.getValue();
    boolean selectNew = false;
    if (event.getType() == CollectionChangeEvent.Type.ADD)
      addExtension(extension);
    else
    {
      removeExtension(extension);

      // Checked before the panel is told of the removal, while the table value can still be the
      // removed extension; the panel call below then drops that value.
      selectNew = extension.equals(getSelectedExtension()); // if we are removing the extension we are on, select a new extension.
    }
    rootUI.access(new Runnable()
    {
      public void run()
      {
        userExtensionSelectionPanel.collectionChange(event);
      }
    });
    // If findDefaultExtension gives null, the panel keeps a still valid selection or takes the
    // first row.
    if (selectNew)
      selectDefaultExtension();

  }

  @Override
  public Panel getView()
  {
    return userExtensionSelectionPanel;
  }

  /*
   * change the extension selected by the UI aka userExtensionSelectionPanel
   */
  public void selectDefaultExtension()
  {
    // Looked up before rootUI.access and kept final so the runnable can capture it.
    final Extension extension = ClientPbxUtilities.findDefaultExtension(currentUser);
    rootUI.access(new Runnable()
    {
      public void run()
      {
        userExtensionSelectionPanel.selectExtension(extension);
      }
    });
  }

  public Extension getSelectedExtension()
  {
    return userExtensionSelectionPanel.getCurrentSelection();
  }

  /*
   * selects the default extension if nothing is selected yet
   */
  public void initialSelection()
  {
    if (userExtensionSelectionPanel.getCurrentSelection() == null)
      selectDefaultExtension();
  }

  /*
   * how many extensions does this user have.
   */
  public int extensionCount()
  {
    // Counts every extension of the user, including ones the discriminator hides.
    return ClientPbxUtilities.getUserExtensions(currentUser).size();
  }

  /*
   * how many extensions have any of the permissions, ignoring the discriminator
   */
  public int extensionCount(Set<String> permissions)
  {
    // Example: with permissions {a, b} and three extensions, one allowing a, one allowing b and
    // one neither, the result is 2.
    int size = 0;
    for (Extension extension : ClientPbxUtilities.getUserExtensions(currentUser))
      if (hasPermission(extension, permissions))
        size++;
    return size;
  }

  private boolean hasPermission(Extension extension, Set<String> permissions)
  {
    // Returns at the first granted permission; an empty set gives false.
    for (String permission : permissions)
      if (this.permissions.can(permission, extension))
        return true;
    return false;
  }

  public void selectionChanged()
  {
    for (UserExtensionSelectionListener listener : userExtensionSelectionListeners)
      listener.extensionSelected(userExtensionSelectionPanel.getCurrentSelection());
  }

  /*
   * add listener for selection, extension property, permission and collection changes
   */
  public void addUserExtensionSelectionListener(UserExtensionSelectionListener userExtensionSelectionListener)
  {
    // A HashSet, so adding the same listener twice still notifies it once, in no defined order.
    userExtensionSelectionListeners.add(userExtensionSelectionListener);
  }

  /**
   * All callbacks except extensionSelected are called outside rootUI.access, in the thread that
   * delivers the event.
   */
  public static interface UserExtensionSelectionListener
  {
    /*
     * a display name or extension number of an extension has changed
     */
    void extensionPropertyChanged(PropertyChangeEvent evt);
    /*
     * a permission has changed for this extension
     */

    void extensionPermissionChanged(Extension extension, String permission, boolean value);

    /*
     * an extension was added to the user's extensions
     */
    void extensionAdded(Extension extension);

    /*
     * an extension was removed from the user's extensions
     */
    void extensionRemoved(Extension extension);

    /*
     * the extension the view is currently on has changed.
     */
    void extensionSelected(Extension selectedExtension);

  }

  /*
   * filter for the displayed extensions, providing the permissions to listen for.
   */
  public static abstract class UserExtensionDiscriminator implements Container.Filter
  {
    public UserExtensionDiscriminator()
    {
    }

    private static final long serialVersionUID = -6921658054343460741L;

    /**
     * These permissions get a listener per extension, and a change to any of them reapplies the
     * filter.
     */
    public abstract Set<String> getPermissions();

    @Override
    public boolean appliesToProperty(Object propertyId)
    {
      // Declares every property relevant to the filter.
      return true;
    }
  }

}
