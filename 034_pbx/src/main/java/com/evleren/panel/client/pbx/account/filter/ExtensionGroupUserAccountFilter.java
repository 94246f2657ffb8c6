/*
 * Filters user accounts and users by the PBX extension group picked in a combo box, and keeps that
 * box in step with the live PBX model. getFilterUIComponent builds the box once, asks
 * PbxModelClientModule to load the model, and then waits in getPbxModel, for up to one second,
 * until modelAvailable hands the model over through a lock and condition. Only groups that are
 * public or list the current user as a viewer are offered, and the model and group listeners add,
 * remove, rename or refresh them through app.access. The passFilter methods read the current
 * selection, and the chosen group is saved and restored in the configuration map under CONFIG_ID.
 */
package com.evleren.panel.client.pbx.account.filter;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.XUserAccount;
import com.evleren.panel.client.account.filter.AbstractUserAccountFilter;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.account.PhoneNumberAccount;
import com.evleren.panel.client.pbx.account.XExtensionAccount;
import com.evleren.panel.client.pbx.account.XPhoneNumberAccount;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionGroupUserAccountFilter extends AbstractUserAccountFilter implements CollectionChangeListener,
	PropertyChangeListener, ModelClient.ModelListener {
    private static final Logger logger = LoggerFactory.getLogger(ExtensionGroupUserAccountFilter.class);
    /**
     * Key passed to app.__ to get the tooltip text of the combo box.
     */
    private static final String GROUP_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_account_filter_ExtensionGroupUserAccountFilter_GroupDescriptionLabel"; //$NON-NLS-1$
    /**
     * System property read once when the box is built; if it holds an integer, it becomes the
     * combo box page length.
     */
    private static final String COMBOBOX_PAGE_LENGTH_PROPERTY_NAME = "com.evleren.panel.client.pbx.account.filter.ExtensionGroupUserAccountFilter.comboBox.pageLength"; //$NON-NLS-1$ 

    private ClientRootUI app;
    /**
     * The lock and condition let getPbxModel wait for modelAvailable, and pbxModel is volatile so
     * the fast path in getPbxModel can read it without taking the lock.
     */
    private final Lock pbxModelLock = new ReentrantLock();
    private final Condition pbxModelAvailable = pbxModelLock.newCondition();
    private volatile PBXModel pbxModel;
    private HorizontalLayout layout;
    private ComboBox groupSelection;
    private BeanItemContainer<ExtensionGroup> extensionGroupData;
    /**
     * The selection captured by dispose before the groups are removed, so getConfiguration still
     * saves the group the user had picked after the box has been emptied.
     */
    private ExtensionGroup disposeExtensionGroup;
    private static final String CONFIG_ID = "ExtensionGroupUserAccountFilter.selectedGroup"; //$NON-NLS-1$

    /**
     * Set by dispose so that selection changes caused by removing groups neither fire updates nor
     * save configuration.
     */
    private boolean shuttingDown = false;
    /**
     * Optional; when it is null, the configuration is saved on the thread that handled the value
     * change.
     */
    private TaskExecutorService taskExecutorService;
    
    public ExtensionGroupUserAccountFilter() {
	
    }

    public ExtensionGroupUserAccountFilter(TaskExecutorService taskExecutorService) {
	this.taskExecutorService = taskExecutorService;
    }

    @Override
    public int getSortOrder() {
	return 2;
    }

    @Override
    public boolean passFilter(UserAccount userAccount) {
	// Account types other than extensions and phone numbers are never filtered out, and every
	// account passes until getFilterUIComponent has built the combo box.
	if (!(userAccount instanceof ExtensionAccount || userAccount instanceof PhoneNumberAccount)
		|| groupSelection == null)
	    return true;

	ExtensionGroup selectedGroup = (ExtensionGroup) groupSelection.getValue();
	// With no selected group, for example when no group is visible to the current user, no
	// extension or phone number account passes.
	if (groupSelection.getValue() == null)
	    return false;

	// An extension passes if it is itself in the group or if any of its users is; for example, an
	// extension outside the group whose user is listed in the group's users still passes.
	if (userAccount instanceof ExtensionAccount) {
	    Extension ext = ((ExtensionAccount) userAccount).getExtension();

	    if (selectedGroup.getExtensions().contains(ext))
		return true;

	    // Also check if a user belonging to the extension belongs to the group
	    for (User user : ext.getUsers()) {
		if (selectedGroup.getUsers().contains(user)) {
		    return true;
		}
	    }
	} else if (userAccount instanceof PhoneNumberAccount) {
	    // A phone number account can pass only through its user's membership in the group.
	    if (selectedGroup.getUsers().contains(userAccount.getUser()))
		return true;
	}

	return false;
    }

    @Override
    public boolean passFilter(XUserAccount userAccount) {
	// Applies the same rules as the UserAccount overload to the X account types.
	if (!(userAccount instanceof XExtensionAccount || userAccount instanceof XPhoneNumberAccount)
		|| groupSelection == null) {
	    return true;
	}

	ExtensionGroup selectedGroup = (ExtensionGroup) groupSelection.getValue();
	if (groupSelection.getValue() == null)
	    return false;

	if (userAccount instanceof XExtensionAccount) {
	    Extension ext = ((XExtensionAccount) userAccount).getExtension();

	    if (selectedGroup.getExtensions().contains(ext))
		return true;

	    // Also check if a user belonging to the extension belongs to the group
	    for (User user : ext.getUsers()) {
		if (selectedGroup.getUsers().contains(user)) {
		    return true;
		}
	    }
	} else if (userAccount instanceof XPhoneNumberAccount) {
	    if (selectedGroup.getUsers().contains(userAccount.getUser()))
		return true;
	}

	return false;
    }

    @Override
    public boolean passFilter(User user) {
	// Before the box exists every user passes; once it is built, a null selection rejects all
	// users.
	if (groupSelection == null)
	    return true;
	ExtensionGroup selectedGroup = (ExtensionGroup) groupSelection.getValue();

	if (groupSelection.getValue() == null)
	    return false;
	// A user passes by direct membership or, failing that, when any extension returned by
	// ClientPbxUtilities.getUserExtensions belongs to the group.
	if (selectedGroup.getUsers().contains(user))
	    return true;

	IndexedCollection<Extension> extensions = ClientPbxUtilities.getUserExtensions(user);
	for (Extension ext : extensions) {
	    if (selectedGroup.getExtensions().contains(ext)) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public Component getFilterUIComponent(ClientRootUI app) {
	// Builds the UI only on the first call; later calls return the same layout and keep the app
	// given the first time.
	if (layout == null) {
	    this.app = app;
	    buildComboBox();
	}
	return layout;
    }

    private void buildComboBox() {
	extensionGroupData = new BeanItemContainer<ExtensionGroup>(ExtensionGroup.class);
	extensionGroupData.setItemSorter(new ExtensionGroupSorter());

	layout = new HorizontalLayout();
	layout.setMargin(false);
	layout.setSpacing(true);
	layout.setSizeUndefined();

	groupSelection = new ComboBox();
	groupSelection.setDescription(app.__(GROUP_DESCRIPTION_LABEL));
	groupSelection.setWidth("150px"); //$NON-NLS-1$
	groupSelection.setImmediate(true);
	groupSelection.setNewItemsAllowed(false);
	groupSelection.setNullSelectionAllowed(false);
	// No null entry, free text or new items, so the user can only pick one of the groups already
	// in the container.
	groupSelection.setTextInputAllowed(false);
	groupSelection.addValueChangeListener(new ExtensonGroupSelectionListener());
	// Captions are set explicitly for each item in activateExtensionGroup, using the translated
	// group name.
	groupSelection.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
	groupSelection.setContainerDataSource(extensionGroupData);

	layout.addComponent(groupSelection);
	layout.setComponentAlignment(groupSelection, Alignment.MIDDLE_LEFT);
	
	// Integer.getInteger yields null when the system property is unset or not a number, and then
	// the default page length is kept.
	Integer pageLength = Integer.getInteger(COMBOBOX_PAGE_LENGTH_PROPERTY_NAME);
	if (pageLength != null) {
	    groupSelection.setPageLength(pageLength);
	}

	// Load PBX Model
	app.getModule(PbxModelClientModule.class).loadPbxModel(this);

	PBXModel pbxModel = getPbxModel();
	if (pbxModel == null) {
	    logger.error("Couldn't load PBX model within 1 second, extension group filter not available."); //$NON-NLS-1$
	    return;
	}

	// Add the extension groups
	for (ExtensionGroup group : pbxModel.getExtensionGroups()) {
	    addExtensionGroup(group);
	}
	pbxModel.addCollectionChangeListener("extensionGroup", this); //$NON-NLS-1$
    }

    private void addExtensionGroup(ExtensionGroup extensionGroup) {
	// Only public groups, or groups that list the current user as a viewer, go into the box, but
	// listeners are attached to every group so that a hidden group can appear when it turns public
	// or gains the user as a viewer.
	if (extensionGroup.isPublicGroup() || extensionGroup.getViewers().contains(app.getCurrentUser()))
	    activateExtensionGroup(extensionGroup);

	extensionGroup.addPropertyChangeListener("publicGroup", this); //$NON-NLS-1$
	extensionGroup.addCollectionChangeListener("viewer", this); //$NON-NLS-1$
	extensionGroup.addCollectionChangeListener("user", this); //$NON-NLS-1$
	extensionGroup.addCollectionChangeListener("extension", this); //$NON-NLS-1$
    }

    /**
     * Detaches the listeners, then deactivates the group, which removes its item and moves the
     * selection if that group was selected.
     */
    private void removeExtensionGroup(ExtensionGroup extensionGroup) {
	extensionGroup.removePropertyChangeListener("publicGroup", this); //$NON-NLS-1$
	extensionGroup.removeCollectionChangeListener("viewer", this); //$NON-NLS-1$
	extensionGroup.removeCollectionChangeListener("user", this); //$NON-NLS-1$
	extensionGroup.removeCollectionChangeListener("extension", this); //$NON-NLS-1$
	deactivateExtensionGroup(extensionGroup);
    }

    private void activateExtensionGroup(ExtensionGroup extensionGroup) {
	extensionGroupData.addItem(extensionGroup);
	groupSelection.setItemCaption(extensionGroup,
		ClientPbxUtilities.getTranslatedExtensionGroupName(app, extensionGroup));
	extensionGroup.addPropertyChangeListener("displayName", this); //$NON-NLS-1$
	extensionGroup.addCollectionChangeListener("extension", this); //$NON-NLS-1$
	// ExtensionGroupSorter ignores the property ids, so the "dummy" id only triggers a re-sort by
	// its compare method after each addition.
	extensionGroupData.sort(new String[] { "dummy" }, new boolean[] { true }); //$NON-NLS-1$
    }

    private void deactivateExtensionGroup(ExtensionGroup extensionGroup) {
	// The selection is read before the item is removed, so the check below can tell whether the
	// removed group was the selected one.
	ExtensionGroup currentValue = (ExtensionGroup) groupSelection.getValue();

	extensionGroupData.removeItem(extensionGroup);
	extensionGroup.removePropertyChangeListener("displayName", this); //$NON-NLS-1$
	extensionGroup.removeCollectionChangeListener("extension", this); //$NON-NLS-1$

	// If the removed group was selected, the selection moves to the first remaining group, or to
	// null when none is left.
	if (extensionGroup.equals(currentValue)) {
	    defaultSelect();
	}
	extensionGroupData.sort(new String[] { "dummy" }, new boolean[] { true }); //$NON-NLS-1$
    }

    /**
     * Picks index 0 of the sorted container, which is the all-extensions group whenever it is
     * present, because the sorter places it first.
     */
    private void defaultSelect() {
	// Select one element
	if (extensionGroupData.size() == 0) {
	    groupSelection.select(null);
	    return;
	}

	ExtensionGroup defaultExtension = extensionGroupData.getIdByIndex(0);
	groupSelection.select(defaultExtension);
    }

    @Override
    public void loadConfiguration(Map<String, String> configuration) {
	// Restores the saved group by its configuration id; a missing entry, an unknown id or no model
	// within the wait falls back to defaultSelect.
	String selectedGroup = configuration.get(CONFIG_ID);

	PBXModel pbxModel = getPbxModel();

	if (pbxModel == null) {
	    logger.error("Couldn't load PBX model within 1 second, configuration not available."); //$NON-NLS-1$
	    defaultSelect();
	    return;
	}

	ExtensionGroup extensionGroup = null;
	// The group is looked up in the model's collection through its "configurationId" index.
	if (selectedGroup == null || (extensionGroup = pbxModel.getExtensionGroups().get("configurationId", selectedGroup)) == null) { //$NON-NLS-1$
	    defaultSelect();
	    return;
	}
	groupSelection.select(extensionGroup);
	fireUpdate();
    }

    @Override
    public void getConfiguration(Map<String, String> configuration) {
	// After dispose the box has been emptied, so the group captured in disposeExtensionGroup is
	// saved instead of the current value; nothing is written when no group was selected.
	ExtensionGroup selectedGroup = disposeExtensionGroup == null ? (ExtensionGroup) groupSelection.getValue()
		: disposeExtensionGroup;

	if (selectedGroup != null) {
	    configuration.put(CONFIG_ID, selectedGroup.getConfigurationId());
	}
    }

    @Override
    public void collectionChange(final CollectionChangeEvent event) {
	app.access(new Runnable() {
	    @Override
	    public void run() {
		// A group added to or removed from the model's "extensionGroup" collection is shown or
		// withdrawn, subject to the visibility rule in addExtensionGroup.
		if (event.getValue() instanceof ExtensionGroup) {
		    if (event.getType() == CollectionChangeEvent.Type.ADD)
			addExtensionGroup((ExtensionGroup) event.getValue());
		    else
			removeExtensionGroup((ExtensionGroup) event.getValue());
		} else if (event.getValue() instanceof Extension) {
		    // Changes to extension membership matter only for the selected group, so changes to
		    // other groups are ignored.
		    if (event.getSource().equals(groupSelection.getValue()))
			fireUpdate();
		} else if (event.getValue() instanceof User && event.getCollectionName().equals("viewer") //$NON-NLS-1$
			&& event.getValue() == app.getCurrentUser()) {
		    if (event.getType() == CollectionChangeEvent.Type.ADD)
			activateExtensionGroup((ExtensionGroup) event.getSource());
		    else
			deactivateExtensionGroup((ExtensionGroup) event.getSource());
		} else if (event.getValue() instanceof User && event.getCollectionName().equals("user") //$NON-NLS-1$
			&& event.getSource().equals(groupSelection.getValue())) {
		    fireUpdate();
		}
	    }
	});
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
	// A renamed group gets a new translated caption and the list is re-sorted, since the order
	// depends on that caption.
	if (event.getPropertyName().equals("displayName")) { //$NON-NLS-1$
	    app.access(new Runnable() {
		@Override
		public void run() {
		    groupSelection.setItemCaption(event.getSource(),
			    ClientPbxUtilities.getTranslatedExtensionGroupName(app, (ExtensionGroup) event.getSource()));
		    extensionGroupData.sort(new String[] { "dummy" }, new boolean[] { true }); //$NON-NLS-1$
		}
	    });
	} else if (event.getPropertyName().equals("publicGroup")) { //$NON-NLS-1$
	    app.access(new Runnable() {
		@Override
		public void run() {
		    ExtensionGroup group = (ExtensionGroup) event.getSource();
		    // A group that turns public is shown; a group that turns private is hidden only when
		    // the current user is not one of its viewers.
		    if (group.isPublicGroup()) {
			activateExtensionGroup(group);
		    } else if (!group.getViewers().contains(app.getCurrentUser())) {
			deactivateExtensionGroup(group);
		    }
		}
	    });
	}
    }

    /**
     * Orders the group whose display name equals ExtensionGroup.allExtensionGroupName first and
     * the rest by translated name; setSortProperties is empty because the order does not depend on
     * any property.
     */
    private class ExtensionGroupSorter implements ItemSorter {
	private static final long serialVersionUID = 1L;

	@Override
	public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
	}

	@Override
	public int compare(Object itemId1, Object itemId2) {
	    ExtensionGroup group1 = (ExtensionGroup) itemId1;
	    ExtensionGroup group2 = (ExtensionGroup) itemId2;

	    // For example, the all-extensions group compared with any other group returns -1, and with
	    // the arguments swapped returns 1, so it always sorts to the top.
	    if (group1.getDisplayName().equals(ExtensionGroup.allExtensionGroupName)
		    && !group2.getDisplayName().equals(ExtensionGroup.allExtensionGroupName))
		return -1;
	    else if (!group1.getDisplayName().equals(ExtensionGroup.allExtensionGroupName)
		    && group2.getDisplayName().equals(ExtensionGroup.allExtensionGroupName))
		return 1;
	    return ClientPbxUtilities.getTranslatedExtensionGroupName(app, group1).compareTo(
		    ClientPbxUtilities.getTranslatedExtensionGroupName(app, group2));
	}
    }

    private class ExtensonGroupSelectionListener implements Property.ValueChangeListener {
	private static final long serialVersionUID = 1L;

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
	    // Skips the selection changes that dispose causes while it empties the box.
	    if (shuttingDown)
		return;

	    fireUpdate();
	    // Saving runs on the executor when one is set, off the thread handling the UI event.
	    if (taskExecutorService == null) {
		fireSaveConfiguration();
		return;
	    }
	    taskExecutorService.execute(new Runnable() {
		
		@Override
		public void run() {
		    fireSaveConfiguration();
		}
	    });
	}
    }

    @Override
    public void dispose() {
	// The flag is set and the selection captured before the loop below, because removing the
	// groups resets the selection through defaultSelect.
	shuttingDown = true;
	disposeExtensionGroup = (ExtensionGroup) groupSelection.getValue();
	PBXModel pbxModel = getPbxModel();

	if (pbxModel == null) {
	    logger.error("Couldn't load PBX model within 1 second, not able to shut not available."); //$NON-NLS-1$
	    return;
	}
	pbxModel.removeCollectionChangeListener("extensionGroup", this); //$NON-NLS-1$
	for (ExtensionGroup group : pbxModel.getExtensionGroups()) {
	    removeExtensionGroup(group);
	}
	app.getModule(PbxModelClientModule.class).loadPbxModel(this);
    }

    /**
     * Returns the model at once when it is set; otherwise it rechecks under the lock, so a signal
     * sent between the first read and locking is not missed, then waits at most one second and
     * returns null on timeout or interrupt.
     */
    private PBXModel getPbxModel() {
	PBXModel pbxModel = this.pbxModel;
	if (pbxModel == null) {
	    pbxModelLock.lock();
	    try {
		pbxModel = this.pbxModel;
		if (pbxModel == null) {
		    pbxModelAvailable.await(1, TimeUnit.SECONDS);
		    pbxModel = this.pbxModel;
		}
	    } catch (InterruptedException e) {
		return null;
	    } finally {
		pbxModelLock.unlock();
	    }
	}

	return pbxModel;
    }

    @Override
    public void modelAvailable(String key, Model model) {
	logger.debug("PBX Model available: {}", model); //$NON-NLS-1$
	pbxModelLock.lock();
	try {
	    // The model is assigned and one waiter is signalled under the same lock that getPbxModel
	    // checks it under.
	    pbxModel = (PBXModel) model;
	    pbxModelAvailable.signal();
	} finally {
	    pbxModelLock.unlock();
	}
    }

    @Override
    public void modelUnavailable(String key, Model model) {
	logger.debug("PBX Model unavailable: {}", model); //$NON-NLS-1$
	pbxModelLock.lock();
	try {
	    // The woken waiter can continue only after this block releases the lock, so it reads the
	    // cleared null and returns without waiting out the timeout.
	    pbxModelAvailable.signal();
	    pbxModel = null;
	} finally {
	    pbxModelLock.unlock();
	}

    }
}
