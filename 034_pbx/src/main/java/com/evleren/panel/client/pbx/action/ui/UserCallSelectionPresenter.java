/*
 * Builds the list of a user's calls for a call-picking panel and keeps it live as the user's
 * extensions, phone-number call containers and permissions change. At init, each extension and
 * phone-number container gets a wrapper that turns its call segments into selection items, pushes
 * them into the panel, and follows later segment additions and removals through a state watcher.
 * Each item watches the segment properties named by a BoundCallSegmentDiscriminator and flips its
 * active flag when isBound changes, which triggers a panel refresh. The panel's
 * CallSelectionFilter then shows only active items whose owner passes the required permission
 * keys, and registered CallChangeListeners get the displayed count after each refresh.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.ui.Panel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ViewPresenter;
import com.evleren.panel.client.pbx.CallSegmentContainerStateWatcher;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.ExtensionStateWatcher;
import com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallSegmentContainer;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the current user's collections for extension and phone-number changes, and to
 * permission changes for keys in the filter's set.
 */
public class UserCallSelectionPresenter implements ViewPresenter<Panel, UserCallSelectionPanel, UserCallSelectionPresenter>,
		CollectionChangeListener, PermissionService.PermissionListener {

	private ClientRootUI rootUI;

	private UserCallSelectionPanel userCallSelectionPanel;

	/**
	 * One entry per tracked extension or phone-number container; trackingModelObject scans this
	 * list, so a model object is wrapped at most once.
	 */
	private List<CallSelectionItemContainer> callSelectionItemContainers;

	/**
	 * Decides which segment properties to watch and whether a segment counts as active; shared by
	 * every selection item.
	 */
	private BoundCallSegmentDiscriminator boundCallSegmentDiscrimantor;

	private Set<CallChangeListener> callChangeListeners;

	/**
	 * The filter's required permission keys; may be null, in which case no permission listeners
	 * are registered anywhere in this class.
	 */
	private Set<String> permissionSet;

	/**
	 * Maps permission keys to the class they apply to; keys absent from the map are never listened
	 * for.
	 */
	private Map<String, Class<? extends LivePermissionTarget>> objectPermissions;

	private User currentUser;

	private PermissionsClientModule permissions;

	/**
	 * Must be called once before any other method, since every other method reads the fields set
	 * here.
	 */
	public void init(final ClientRootUI rootUI, final BoundCallSegmentDiscriminator boundCallSegmentDiscriminator,
			final CallSelectionFilter callFilter) {
		this.rootUI = rootUI;
		this.currentUser = this.rootUI.getCurrentUser();
		this.boundCallSegmentDiscrimantor = boundCallSegmentDiscriminator;
		this.permissionSet = callFilter.getPermissionsToBeActive();
		this.callChangeListeners = new HashSet<>();
		this.userCallSelectionPanel = new UserCallSelectionPanel(this.rootUI, false, false);
		this.userCallSelectionPanel.setSizeFull();
		this.callSelectionItemContainers = new ArrayList<>();
		this.userCallSelectionPanel.setFilter(callFilter);
		this.permissions = this.rootUI.getModule(PermissionsClientModule.class);
		// The permission set and key map must be in place before loadData, because each container
		// constructor reads both to register its permission listeners.
		this.objectPermissions = this.objectForPermission();

		this.addListeners();
		// Listeners are added before loading, so a collection change that arrives during loading
		// is also handled; duplicate loads are skipped by trackingModelObject.
		this.loadData();
	}

	/**
	 * Selects the first row of the panel's list inside rootUI.access, like the other panel updates
	 * here.
	 */
	public void setDefaultSelection() {
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				UserCallSelectionPresenter.this.userCallSelectionPanel.selectValue(0);
			}
		});
	}

	/**
	 * Undoes init: drops call-count listeners, user collection and permission listeners, and
	 * destroys every container, which also removes its items from the panel.
	 */
	public void destroy() {
		this.removeListeners();
	}

	/**
	 * Counts only rows the panel shows, that is, items that pass its filter.
	 */
	public int getDisplayedCallCount() {
		return this.userCallSelectionPanel.getDisplayedCallCount();
	}

	/**
	 * Assumes the selection wraps a CallSegment, which is the only kind of object this presenter
	 * adds. Returns null when nothing is selected.
	 */
	public CallSegment getSelectedCallSegment() {
		final CallSelectionItem selection = this.userCallSelectionPanel.getCurrentSelection();
		return (selection == null) ? null : (CallSegment) selection.getObject();
	}

	/**
	 * Counts every item held by any container, active or not and whatever the filter says;
	 * containers with items 2 and 3 give 5, while getDisplayedCallCount may report fewer.
	 */
	public int getAllCallsCount() {
		int count = 0;
		for (final CallSelectionItemContainer container : this.callSelectionItemContainers) {
			if (container.getCallSelectionItems() != null) {
				count += container.getCallSelectionItems().size();
			}
		}
		return count;
	}

	/**
	 * @see com.evleren.panel.client.ViewPresenter#getView()
	 */
	@Override
	public Panel getView() {
		return this.userCallSelectionPanel;
	}

	/**
	 * Reapplies the panel filter and then reports the new displayed count, both in the same access
	 * call so listeners see the count after refresh.
	 */
	public void refreshView() {
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				final UserCallSelectionPanel panel = UserCallSelectionPresenter.this.userCallSelectionPanel;
				panel.refresh();
				UserCallSelectionPresenter.this.notifyActiveCallCountListeners(panel.getDisplayedCallCount());
			}
		});
	}

	/**
	 * Listens on the user's general parameter collection and on the two named collections that
	 * hold its extensions and phone-number containers.
	 */
	private void addListeners() {
		this.currentUser.addCollectionChangeListener("parameter", this);
		if (this.permissionSet != null) {
			for (final String key : this.permissionSet) {
				final Class<? extends LivePermissionTarget> permissible = this.objectPermissions.get(key);
				// A key gets a listener on the user only when its mapped class equals the user's
				// runtime class.
				if (permissible != null && permissible.equals(this.currentUser.getClass())) {
					this.permissions.addPermissionListener(this.currentUser, key, this);
				}
			}
		}
		this.currentUser.addCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);
		this.currentUser.addCollectionChangeListener("com.evleren.panel.pbx.user.param.phone_number_cs_collection",
				this);
	}

	/**
	 * Must mirror addListeners: the same collection names and the same key test are used to
	 * unregister.
	 */
	private void removeListeners() {
		this.callChangeListeners.clear();
		this.currentUser.removeCollectionChangeListener("parameter", this);
		this.currentUser.removeCollectionChangeListener("com.evleren.panel.pbx.user.param.ext_collection", this);
		this.currentUser.removeCollectionChangeListener(
				"com.evleren.panel.pbx.user.param.phone_number_cs_collection", this);
		// Each container's destroy also stops its state watcher and its items' segment listeners.
		for (final CallSelectionItemContainer callSelectionItemContainer : this.callSelectionItemContainers) {
			callSelectionItemContainer.destroy();
		}

		if (this.permissionSet != null) {

			for (final String key : this.permissionSet) {
				final Class<? extends LivePermissionTarget> permissible = this.objectPermissions.get(key);
				if (permissible != null && permissible.equals(this.currentUser.getClass())) {
					this.permissions.removePermissionListener(this.currentUser, key, this);
				}
			}
		}
	}

	/**
	 * Synchronized on the presenter, so two loads cannot interleave their container lookups and
	 * additions.
	 */
	private synchronized void loadData() {
		this.loadExtensionData(ClientPbxUtilities.getUserExtensions(this.currentUser).values());
		this.loadPhoneNumberData(ClientPbxUtilities.getUserPhoneNumbers(this.currentUser).values());
	}

	private void loadExtensionData(final Collection<Extension> extensions) {
		for (final Extension extension : extensions) {
			this.loadExtensionCallSelectionItemContainer(extension);
		}
	}

	private void loadPhoneNumberData(final Collection<PhoneNumberCallSegmentContainer> phoneNumberCallSegmentContainers) {
		for (final PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer : phoneNumberCallSegmentContainers) {
			this.loadPhoneNumberCallSegementContainerCallSelectionItemContainer(phoneNumberCallSegmentContainer);
		}
	}

	/**
	 * Removes every container whose model object's class is exactly the given class; subclasses do
	 * not match because equals is used, not isAssignableFrom.
	 */
	private <T extends ModelObject> void removeContainerData(final Class<T> containerClassObject) {
		final Set<CallSelectionItemContainer> removedItemContainers = new HashSet<>();
		// Matches are collected first and removed in a second loop, because
		// removeCallSelectionItemContainer removes from the list being scanned.
		for (final CallSelectionItemContainer item : this.callSelectionItemContainers) {
			if (item.getObject().getClass().equals(containerClassObject)) {
				removedItemContainers.add(item);
			}
		}
		for (final CallSelectionItemContainer removedItemContainer : removedItemContainers) {
			this.removeCallSelectionItemContainer(removedItemContainer);
		}
	}

	/**
	 * Returns early if this extension is already wrapped, which makes repeated loads of the same
	 * extension harmless.
	 */
	private void loadExtensionCallSelectionItemContainer(final Extension extension) {
		if (this.trackingModelObject(extension) != null) {
			return;
		}
		// Holds the extension's monitor while the container is built and its devices' segments are
		// read.
		synchronized (extension) {
			final ExtensionCallSelectionItemContainer container = new ExtensionCallSelectionItemContainer(extension);
			this.callSelectionItemContainers.add(container);
			// Each device is read as a call segment container, so segments already present on the
			// extension's devices become items.
			for (final Device device : extension.getDevices()) {
				this.loadPhoneNumberContainerData(container, device);
			}
		}
	}

	/**
	 * Same flow as for an extension, but the container itself holds the segments, so there is a
	 * single load instead of one per device.
	 */
	private void loadPhoneNumberCallSegementContainerCallSelectionItemContainer(
			final PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer) {
		if (this.trackingModelObject(phoneNumberCallSegmentContainer) != null) {
			return;
		}
		synchronized (phoneNumberCallSegmentContainer) {
			final PhoneNumberCallSegmentContainerCallSelectionItemContainer callSelectionContainer = new PhoneNumberCallSegmentContainerCallSelectionItemContainer(
					phoneNumberCallSegmentContainer);
			this.callSelectionItemContainers.add(callSelectionContainer);

			this.loadPhoneNumberContainerData(callSelectionContainer, phoneNumberCallSegmentContainer);
		}
	}

	/**
	 * First turns each segment into an item in the container, then pushes every item the container
	 * holds into the panel, not only those just created.
	 */
	private void loadPhoneNumberContainerData(final CallSelectionItemContainer callSelectionContainer,
			final CallSegmentContainer callSegmentContainer) {
		Iterator<CallSegment> itr = callSegmentContainer.getCallSegments().iterator();
		// A null iterator is treated as an empty segment collection.
		while ((itr != null) && (itr.hasNext())) {
			callSelectionContainer.addCallSelectionItem(itr.next());
		}
		for (final CallSelectionItem item : callSelectionContainer.getCallSelectionItems()) {
			this.addCallSelectionItem(item);
		}
	}

	/**
	 * Panel additions go through rootUI.access, like every other change this class makes to the
	 * panel.
	 */
	private void addCallSelectionItem(final CallSelectionItem callSelectionItemToAdd) {
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				final UserCallSelectionPanel panel = UserCallSelectionPresenter.this.userCallSelectionPanel;
				panel.addCallSegment(callSelectionItemToAdd);
			}
		});
	}

	private void removeCallSelectionItem(final CallSelectionItem callSelectionItemToRemove) {
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				UserCallSelectionPresenter.this.userCallSelectionPanel.removeCallSegment(callSelectionItemToRemove);
			}
		});
	}

	/**
	 * Called from refreshView with the panel's displayed count, so listeners get a filtered count,
	 * not getAllCallsCount.
	 */
	private void notifyActiveCallCountListeners(final int newActiveCallCount) {
		for (final CallChangeListener listener : this.callChangeListeners) {
			listener.activeCallCountChanged(newActiveCallCount);
		}
	}

	/**
	 * Looks up the wrapper by equality; if none tracks the object, the null passes through and
	 * nothing happens.
	 */
	private void removeCallSelectionItemContainer(final ModelObject modelObject) {
		this.removeCallSelectionItemContainer(this.trackingModelObject(modelObject));
	}

	// Returns the container that tracks the given model object, or null if none does.
	private CallSelectionItemContainer trackingModelObject(final ModelObject modelObject) {
		for (final CallSelectionItemContainer callSelectionItemContainer : this.callSelectionItemContainers) {
			if (callSelectionItemContainer.getObject().equals(modelObject)) {
				return callSelectionItemContainer;
			}
		}
		return null;
	}

	/**
	 * Removes the container's items from the panel, destroys the container, then stops tracking
	 * it; null is ignored.
	 */
	private void removeCallSelectionItemContainer(final CallSelectionItemContainer callSelectionItemContainer) {
		if (callSelectionItemContainer != null) {
			for (final CallSelectionItem item : callSelectionItemContainer.getCallSelectionItems()) {
				this.removeCallSelectionItem(item);
			}
			callSelectionItemContainer.destroy();
			this.callSelectionItemContainers.remove(callSelectionItemContainer);
		}
	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		if (event.getValue() instanceof Extension) {
			final Extension extension = (Extension) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				this.loadExtensionCallSelectionItemContainer(extension);
			} else {
				this.removeCallSelectionItemContainer(extension);
			}
		} else if (event.getValue() instanceof PhoneNumberCallSegmentContainer) {
			final PhoneNumberCallSegmentContainer container = (PhoneNumberCallSegmentContainer) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				this.loadPhoneNumberCallSegementContainerCallSelectionItemContainer(container);
			} else {
				this.removeCallSelectionItemContainer(container);
			}
		} else if (event.getValue() instanceof UserParameter) {
			final UserParameter parameter = (UserParameter) event.getValue();

			// Parameter keys other than the two collection keys are ignored.
			if (parameter.getKey().equals("com.evleren.panel.pbx.user.param.ext_collection")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					// Reloads every current extension; those already tracked are skipped, so only
					// new ones get containers.
					this.loadExtensionData(ClientPbxUtilities.getUserExtensions(this.currentUser).values());
				} else {
					// Drops every tracked extension container at once, not only one.
					this.removeContainerData(Extension.class);
				}
			} else if (parameter.getKey().equals("com.evleren.panel.pbx.user.param.phone_number_cs_collection")) {
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					this.loadPhoneNumberData(ClientPbxUtilities.getUserPhoneNumbers(this.currentUser).values());
				} else {
					this.removeContainerData(PhoneNumberCallSegmentContainer.class);
				}
			}
		}
	}

	/**
	 * Wraps one model object and the selection items made from its call segments.
	 */
	private interface CallSelectionItemContainer {

		ModelObject getObject();

		Set<CallSelectionItem> getCallSelectionItems();

		void addCallSelectionItem(CallSelectionItem callSelectionItem);

		CallSelectionItem addCallSelectionItem(CallSegment callSegment);

		void removeCallSelectionItem(CallSelectionItem callSelectionItem);

		CallSelectionItem removeCallSelectionItem(CallSegment callSegment);

		CallSelectionItem getCallSelectionItem(ModelObject modelObject);

		void destroy();

	}

	/**
	 * Items live in a HashSet, so adding the same item twice keeps one copy.
	 */
	private class BaseCallSelectionItemContainer implements CallSelectionItemContainer, PermissionService.PermissionListener {

		private final ModelObject modelObject;

		private final Set<CallSelectionItem> callSelectionItems;

		private BaseCallSelectionItemContainer(final ModelObject modelObject) {
			this.modelObject = modelObject;
			this.callSelectionItems = new HashSet<>();
			// Reads the outer permission fields, which init sets before any container is built.
			this.addPermissionListeners();
		}

		@Override
		public ModelObject getObject() {
			return this.modelObject;
		}

		@Override
		public void removeCallSelectionItem(final CallSelectionItem callSelectionItem) {
			this.callSelectionItems.remove(callSelectionItem);
		}

		/**
		 * Finds the item by segment, drops it from the set, stops its segment listener and
		 * refreshes the view; returns null when no item wraps the segment.
		 */
		@Override
		public CallSelectionItem removeCallSelectionItem(final CallSegment callSegment) {
			final CallSelectionItem itemToRemove = this.getCallSelectionItem(callSegment);
			if (itemToRemove != null) {
				this.removeCallSelectionItem(itemToRemove);
				itemToRemove.destroy();
				UserCallSelectionPresenter.this.refreshView();
			}
			return itemToRemove;
		}

		@Override
		public void addCallSelectionItem(final CallSelectionItem callSelectionItem) {
			this.callSelectionItems.add(callSelectionItem);
		}

		/**
		 * Creates an item owned by this container; the item's constructor evaluates its active
		 * state at once.
		 */
		@Override
		public CallSelectionItem addCallSelectionItem(final CallSegment callSegment) {
			final CallSelectionItem item = new CallSegmentCallSelectionItem(callSegment, this);
			this.addCallSelectionItem(item);
			return item;
		}

		@Override
		public Set<CallSelectionItem> getCallSelectionItems() {
			return this.callSelectionItems;
		}

		/**
		 * Only call segments are looked up, by a linear scan comparing with equals; any other
		 * object gives null.
		 */
		@Override
		public CallSelectionItem getCallSelectionItem(final ModelObject modelObject) {
			if (modelObject instanceof CallSegment) {
				return this.callSelectionItems.stream() //
						.filter(xItem -> xItem.getObject().equals(modelObject)) //
						.findFirst() //
						.orElse(null);
			}
			return null;
		}

		/**
		 * Each item's segment listener is stopped and the item is removed from the panel before
		 * the set is cleared.
		 */
		@Override
		public void destroy() {
			for (final CallSelectionItem callSegmentItem : this.callSelectionItems) {
				callSegmentItem.destroy();
				UserCallSelectionPresenter.this.removeCallSelectionItem(callSegmentItem);
			}
			this.callSelectionItems.clear();
			this.removePermissionListeners();
		}

		/**
		 * Registers only when the wrapped object is a LivePermissionTarget and its class exactly
		 * equals the class mapped to a key; extensions match the map's keys.
		 */
		public void addPermissionListeners() {
			if (!(this.modelObject instanceof LivePermissionTarget) || UserCallSelectionPresenter.this.permissionSet == null) {
				return;
			}
			for (final String key : UserCallSelectionPresenter.this.permissionSet) {
				final Class<? extends LivePermissionTarget> appliesToPermissible = UserCallSelectionPresenter.this.objectPermissions
						.get(key);
				if (appliesToPermissible != null && appliesToPermissible.equals(this.modelObject.getClass())) {
					UserCallSelectionPresenter.this.permissions.addPermissionListener(UserCallSelectionPresenter.this.currentUser, key,
							this);
				}
			}
		}

		/**
		 * Removal uses isAssignableFrom, so a key matches when the wrapped object's class is the
		 * mapped class or a subclass of it.
		 */
		public void removePermissionListeners() {
			if (!(this.modelObject instanceof LivePermissionTarget) || UserCallSelectionPresenter.this.permissionSet == null) {
				return;
			}

			for (final String key : UserCallSelectionPresenter.this.permissionSet) {
				final Class<? extends LivePermissionTarget> appliesToPermissible = UserCallSelectionPresenter.this.objectPermissions
						.get(key);
				if (appliesToPermissible != null && appliesToPermissible.isAssignableFrom(this.modelObject.getClass())) {
					UserCallSelectionPresenter.this.permissions.removePermissionListener(UserCallSelectionPresenter.this.currentUser, key,
							this);
				}
			}
		}

		/**
		 * Any permission change reported here refreshes the view, with no check of user or key.
		 */
		@Override
		public void permissionModified(final User user, final String key, final boolean allowed, final LivePermissionTarget target) {
			UserCallSelectionPresenter.this.refreshView();
		}

	}

	/**
	 * Adds an extension state watcher so segments that appear or vanish on the extension are
	 * mirrored into items.
	 */
	private class ExtensionCallSelectionItemContainer extends BaseCallSelectionItemContainer {

		private final ExtensionListener extensionListener;

		private ExtensionCallSelectionItemContainer(final Extension extension) {
			super(extension);
			// The watcher is started after the base constructor has set up the item set it writes
			// into.
			this.extensionListener = new ExtensionListener(extension);
			this.extensionListener.init();
		}

		/**
		 * The watcher is stopped before the items are destroyed, so no segment event arrives for a
		 * container that is being torn down.
		 */
		@Override
		public void destroy() {
			this.extensionListener.destroy();
			super.destroy();
		}

		private class ExtensionListener extends ExtensionStateWatcher {

			public ExtensionListener(final Extension extension) {
				super(extension);
			}

			/**
			 * Lets the watcher update its own state first, then creates the item in this container
			 * and shows it in the panel.
			 */
			@Override
			protected synchronized void addCallSegment(final Device device, final CallSegment callSegment) {
				super.addCallSegment(device, callSegment);
				final CallSelectionItem itemToAdd = ExtensionCallSelectionItemContainer.this.addCallSelectionItem(callSegment);
				UserCallSelectionPresenter.this.addCallSelectionItem(itemToAdd);
			}

			@Override
			protected synchronized void removeCallSegment(final Device device, final CallSegment callSegment) {
				super.removeCallSegment(device, callSegment);
				final CallSelectionItem itemToRemove = ExtensionCallSelectionItemContainer.this.removeCallSelectionItem(callSegment);
				UserCallSelectionPresenter.this.removeCallSelectionItem(itemToRemove);
			}
		}
	}

	/**
	 * Same pattern as the extension container, for a phone-number call segment container watched
	 * directly.
	 */
	private class PhoneNumberCallSegmentContainerCallSelectionItemContainer extends BaseCallSelectionItemContainer {

		private final PhoneNumberListener phoneNumberListener;

		private PhoneNumberCallSegmentContainerCallSelectionItemContainer(
				final PhoneNumberCallSegmentContainer phoneNumberCallSegmentContainer) {
			super(phoneNumberCallSegmentContainer);
			this.phoneNumberListener = new PhoneNumberListener(phoneNumberCallSegmentContainer);
			this.phoneNumberListener.init();
		}

		@Override
		public void destroy() {
			this.phoneNumberListener.destroy();
			super.destroy();
		}

		private class PhoneNumberListener extends CallSegmentContainerStateWatcher {

			public PhoneNumberListener(final CallSegmentContainer callSegmentContainer) {
				super(callSegmentContainer);
			}

			@Override
			protected synchronized void addCallSegment(final CallSegment callSegment) {
				super.addCallSegment(callSegment);
				final CallSelectionItem itemToAdd = PhoneNumberCallSegmentContainerCallSelectionItemContainer.this
						.addCallSelectionItem(callSegment);
				UserCallSelectionPresenter.this.addCallSelectionItem(itemToAdd);
			}

			@Override
			protected synchronized void removeCallSegment(final CallSegment callSegment) {
				super.removeCallSegment(callSegment);
				final CallSelectionItem itemToRemove = PhoneNumberCallSegmentContainerCallSelectionItemContainer.this
						.removeCallSelectionItem(callSegment);
				UserCallSelectionPresenter.this.removeCallSelectionItem(itemToRemove);
			}
		}

	}

	/**
	 * Supplied by the caller: the segment property keys to watch, and the test that marks a
	 * segment as active.
	 */
	public static interface BoundCallSegmentDiscriminator {
		public Set<String> getCallSegmentPropertyKeys();

		public boolean isBound(CallSegment callSegment);
	}

	/**
	 * One selectable row for one call segment; its active flag is what the panel filter checks
	 * first.
	 */
	private class CallSegmentCallSelectionItem implements CallSelectionItem {

		private final CallSegment callSegment;

		private final CallSelectionItemContainer owner;

		private final CallSegmentListener callSegmentListener;

		/**
		 * Starts false and changes only in evaluateActiveState or when the item is destroyed.
		 */
		private boolean active;

		private CallSegmentCallSelectionItem(final CallSegment callSegment, final CallSelectionItemContainer owner) {
			// Set before the listener starts, because init compares the current flag with isBound.
			this.active = false;
			this.callSegment = callSegment;
			this.owner = owner;
			this.callSegmentListener = new CallSegmentListener();
			this.callSegmentListener.init();
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#getName()
		 */
		@Override
		public String getName() {
			// Name and number are computed from the segment on every read, so the setters below
			// store nothing.
			return ClientPbxUtilities.getCallerIdNameText(this.callSegment);
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#getNumber()
		 */
		@Override
		public String getNumber() {
			return ClientPbxUtilities.getCallerIdNumberText(this.callSegment);
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#getObject()
		 */
		@Override
		public ModelObject getObject() {
			return this.callSegment;
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#setName(java.lang.String)
		 */
		@Override
		public void setName(final String name) {
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#setNumber(java.lang.String)
		 */
		@Override
		public void setNumber(final String number) {
		}

		/**
		 * @see com.evleren.panel.client.pbx.action.ui.UserCallSelectionPanel.CallSelectionItem#isActive()
		 */
		@Override
		public boolean isActive() {
			return this.active;
		}

		/**
		 * Stops watching the segment; the item itself stays in whatever set or panel still holds
		 * it.
		 */
		@Override
		public void destroy() {
			this.callSegmentListener.destroy();
		}

		/**
		 * Returns the wrapped extension or phone-number container; the filters use it for the
		 * permission and extension checks.
		 */
		@Override
		public ModelObject getOwner() {
			return this.owner.getObject();
		}

		/**
		 * Registered only for the discriminator's keys, and re-evaluates the active flag when any
		 * of them changes.
		 */
		private class CallSegmentListener implements PropertyChangeListener, CollectionChangeListener {

			public void init() {
				// The flag is set once before any listener is added, so a segment that is already
				// bound starts active.
				this.evaluateActiveState();
				for (final String propertyKey : UserCallSelectionPresenter.this.boundCallSegmentDiscrimantor.getCallSegmentPropertyKeys()) {
					// This key names a collection on the segment, so it needs a collection
					// listener; every other key is a plain property.
					if (propertyKey.equals("dialingToCallSegment")) {
						CallSegmentCallSelectionItem.this.callSegment
						.addCollectionChangeListener("dialingToCallSegment", this);
					} else {
						CallSegmentCallSelectionItem.this.callSegment.addPropertyChangeListener(propertyKey, this);
					}
				}
			}

			/**
			 * Unregisters by asking the discriminator for its keys again, so it matches init only
			 * if that key set has not changed.
			 */
			public void destroy() {
				for (final String propertyKey : UserCallSelectionPresenter.this.boundCallSegmentDiscrimantor.getCallSegmentPropertyKeys()) {
					if (propertyKey.equals("dialingToCallSegment")) {
						CallSegmentCallSelectionItem.this.callSegment
						.removeCollectionChangeListener("dialingToCallSegment", this);
					} else {
						CallSegmentCallSelectionItem.this.callSegment.removePropertyChangeListener(propertyKey, this);
					}
				}
				if (CallSegmentCallSelectionItem.this.active) {
					CallSegmentCallSelectionItem.this.active = false;
				}
			}

			/**
			 * Refreshes only on a real transition: false with bound true sets active and
			 * refreshes, while a second bound event changes nothing.
			 */
			private synchronized void evaluateActiveState() {

				final boolean bound = UserCallSelectionPresenter.this.boundCallSegmentDiscrimantor
						.isBound(CallSegmentCallSelectionItem.this.callSegment);
				if (!CallSegmentCallSelectionItem.this.active && bound) {

					CallSegmentCallSelectionItem.this.active = true;

					UserCallSelectionPresenter.this.refreshView();
				} else if (CallSegmentCallSelectionItem.this.active && !bound) {
					// Bound has become false for an active item, so it is deactivated and the
					// panel filter is reapplied.
					CallSegmentCallSelectionItem.this.active = false;
					UserCallSelectionPresenter.this.refreshView();
				}
			}

			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// Events for other property names are ignored.
				if (UserCallSelectionPresenter.this.boundCallSegmentDiscrimantor.getCallSegmentPropertyKeys().contains(event.getPropertyName())) {
					this.evaluateActiveState();
				}
			}

			@Override
			public void collectionChange(final CollectionChangeEvent event) {
				// Only the dialingToCallSegment collection counts; changes to other collections do
				// not re-evaluate.
				if (event.getCollectionName().equals("dialingToCallSegment")) {
					this.evaluateActiveState();
				}
			}
		}

	}

	/**
	 * Narrows the base filter to items whose owner is an extension, so phone-number rows never
	 * show.
	 */
	public static class ExtensionCallSelectionFilter extends CallSelectionFilter {

		private static final long serialVersionUID = 1L;

		public ExtensionCallSelectionFilter(final User currentUser, final Set<String> permissionsRequiredToBeActive,
				final PermissionsClientModule permissions) {
			super(currentUser, permissionsRequiredToBeActive, permissions);
		}

		@Override
		public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {
			if (itemId instanceof CallSelectionItem) {
				final ModelObject owner = ((CallSelectionItem) itemId).getOwner();
				// A null owner already fails the instanceof test; such items are rejected before
				// the permission check.
				if (owner == null || !(owner instanceof Extension)) {
					return false;
				}
				return super.passesFilter(itemId, item);
			}
			return false;
		}

	}

	/**
	 * Vaadin container filter used by the panel: a row shows only if its item is active and its
	 * owner passes every required permission key.
	 */
	public static class CallSelectionFilter implements Container.Filter {

		private static final long serialVersionUID = 1L;

		private final Set<String> permissionsNeededToBeActive;

		private final PermissionsClientModule permissions;

		/**
		 * The user argument is not kept; permission checks go through the permissions module
		 * alone.
		 */
		public CallSelectionFilter(final User currentUser, final Set<String> permissionsNeededToBeActive,
				final PermissionsClientModule permissions) {
			this.permissionsNeededToBeActive = permissionsNeededToBeActive;
			this.permissions = permissions;
		}

		@Override
		public boolean passesFilter(final Object itemId, final Item item) {
			// Any item id that is not a CallSelectionItem is rejected.
			if (itemId instanceof CallSelectionItem) {
				if (((CallSelectionItem) itemId).isActive() && this.hasPermission((CallSelectionItem) itemId)) {
					return true;
				}
				return false;
			}
			return false;
		}

		private boolean hasPermission(final CallSelectionItem item) {
			// A null or empty key set means no permission is needed, so every active item passes.
			if (this.permissionsNeededToBeActive == null || this.permissionsNeededToBeActive.size() == 0) {
				return true;
			}

			// Owners that are not permission targets, a null owner included, always pass.
			if (!(item.getOwner() instanceof LivePermissionTarget)) {
				return true;
			}
			final LivePermissionTarget permissible = (LivePermissionTarget) item.getOwner();
			// All keys must be granted: with callHold allowed and callHangup denied, the result is
			// false.
			for (final String key : this.permissionsNeededToBeActive) {
				if (!this.permissions.can(key, permissible)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returning false tells Vaadin this filter depends on no single property, so it is not
		 * tied to changes of one column.
		 */
		@Override
		public boolean appliesToProperty(final Object propertyId) {
			return false;
		}

		public Set<String> getPermissionsToBeActive() {
			return this.permissionsNeededToBeActive;
		}

	}

	/**
	 * Receives the displayed call count after each refresh of the panel.
	 */
	public static interface CallChangeListener {
		public void activeCallCountChanged(int callCount);
	}

	/**
	 * Listeners are held in a set, so registering one twice has no extra effect; destroy clears
	 * them all.
	 */
	public void addCallChangeListener(final CallChangeListener callChangeListener) {
		this.callChangeListeners.add(callChangeListener);
	}

	public void removeCallChangeListener(final CallChangeListener callChangeListener) {
		this.callChangeListeners.remove(callChangeListener);
	}

	/**
	 * This presenter registers itself only when permissionSet is non-null, so contains below is
	 * reached only then.
	 */
	@Override
	public void permissionModified(final User user, final String permissionKey, final boolean allowed, final LivePermissionTarget target) {
		// Refreshes only for the current user and a key from the filter's set; other changes are
		// ignored.
		if (this.currentUser.equals(user)) {
			if (this.permissionSet.contains(permissionKey)) {
				this.refreshView();
			}
		}
	}

	/**
	 * Every key listed maps to Extension, so container permission listeners are added only for
	 * extension containers.
	 */
	private Map<String, Class<? extends LivePermissionTarget>> objectForPermission() {
		final Map<String, Class<? extends LivePermissionTarget>> permissionPermissibleClassMap = new HashMap<>();
		permissionPermissibleClassMap.put("extensionTransferTo", Extension.class);
		permissionPermissibleClassMap.put("extensionTransferFrom", Extension.class);
		permissionPermissibleClassMap.put("extensionOriginateTo", Extension.class);
		permissionPermissibleClassMap.put("extensionOriginateFrom", Extension.class);
		permissionPermissibleClassMap.put("extensionView", Extension.class);
		permissionPermissibleClassMap.put("callHold", Extension.class);
		permissionPermissibleClassMap.put("callHangup", Extension.class);

		return permissionPermissibleClassMap;
	}
}
