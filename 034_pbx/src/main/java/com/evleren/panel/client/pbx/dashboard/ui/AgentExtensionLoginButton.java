/*
 * Provides a popup button whose combo box lists PBX extensions that the current user may log into
 * the parent panel's queue and that the parent does not report as logged in; choosing one sends a
 * queue login request. The inner panel fills its container from the PBX model on attach and keeps
 * it current through extension collection events and per-extension "agentLogin" permission events,
 * removing both on detach. Every visibility decision goes through one method that adds or removes
 * the wrapper inside rootUI.access. filter and updateExtensionVisibility let callers recompute
 * visibility after login state changes.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;
import com.evleren.panel.lib.vaadin.OverlayPopupButton;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.ShortcutBlockingComboBox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This button will contain a popup panel with a combobox containing all of the relevant extensions. Selecting an
 * extension logs it into the queue.
 */
public class AgentExtensionLoginButton extends OverlayPopupButton {
	private static final long serialVersionUID = -7755695989477853241L;

	private static final String I18N_KEY_SELECT_EXTENSION_LABEL =
			"com.evleren.panel.client.pbx.dashboard.ui.AgentExtensionLoginButton.SelectExtensionLabel";

	private static final String I18N_KEY_DESCRIPTION =
			"com.evleren.panel.client.pbx.dashboard.ui.AgentExtensionLoginButton.Description";

	private final ClientRootUI rootUI;

	private final User currentUser;

	private final PermissionsClientModule permissions;

	private final QueueAgentPanel parent;

	private final ExtensionSelectionPanel extensionSelectionPanel;

	/**
	 * Cleared by attach while it bulk-adds extensions, so each added item does not trigger its own
	 * sort; attach then sorts once and sets it back to true.
	 */
	private boolean sort = true;

	public AgentExtensionLoginButton(ClientRootUI rootUI, QueueAgentPanel parent) {
		this.rootUI = rootUI;
		this.parent = parent;

		addStyleName("add-agent-popup-button");

		currentUser = rootUI.getCurrentUser();
		permissions = rootUI.getModule(PermissionsClientModule.class);

		button.setDescription(rootUI.__(I18N_KEY_DESCRIPTION));

		button.setWidth("16px");
		button.setHeight("16px");
		button.addStyleName("link");
		button.setIcon(new ThemeResource("images/add_agent.png"));

		// Focus the combobox whenever the popup is opened
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 3112566469099907224L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Focus is requested only when isOverlayVisible reports the popup showing, so a
				// click that leaves the popup hidden does nothing.
				if (isOverlayVisible()) {
					extensionSelectionPanel.focusOnComboBox();
				}
			}
		});

		extensionSelectionPanel = new ExtensionSelectionPanel();

		setPopupContent(extensionSelectionPanel);
	}

	public void filter() {
		extensionSelectionPanel.filter();
	}

	/**
	 * Gets the number of extensions available to be logged in.
	 */
	public int getExtensionCount() {
		return extensionSelectionPanel.getExtensionCount();
	}

	public void updateExtensionVisibility(Extension extension) {
		extensionSelectionPanel.updateExtensionVisibility(extension);
	}

	private void loginExtension(final Extension extension) {
		// The request carries the current user, the queue from the parent panel and the chosen
		// extension; it is sent asynchronously with no success notice and a fixed error message.
		final Request request = new QueueExtensionLoginRequest(currentUser, parent.getQueue(), extension);

		final CoreServerRequestClientModule requestService =
			rootUI.getModule(CoreServerRequestClientModule.class);

		requestService.asyncRequest(new UIRequest() {
			@Override
			public boolean notifyOnSuccess() {
				return false;
			}

			@Override
			public String getSuccessMessage() {
				return null;
			}

			@Override
			public String getRequestId() {
				// Keyed by the current core server id, using the same prefix as the penalty
				// request in AgentPenaltyDialog.
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest() {
				return request;
			}

			@Override
			public String getErrorMessage() {
				return "There was a problem logging the extension into the queue.";
			}
		});
	}

	/**
	 * The panel containing the combobox of extensions.
	 */
	public class ExtensionSelectionPanel extends VerticalLayout
			implements CollectionChangeListener, Property.ValueChangeListener, ItemSorter,
			PermissionService.PermissionListener {
		private static final long serialVersionUID = 5781073358591712741L;

		/**
		 * Backs the combo box and holds only wrappers that are currently visible.
		 */
		private final BeanItemContainer<ExtensionWrapper> extensionData;

		/**
		 * Holds a wrapper for every tracked extension, visible or not, so filter can re-check
		 * hidden ones and bring them back.
		 */
		private final Map<Extension, ExtensionWrapper> extensionWrappers = new ConcurrentHashMap<Extension, ExtensionWrapper>();

		private final ShortcutBlockingComboBox comboBox;

		public ExtensionSelectionPanel() {
			addStyleName("popup-content");
			setSizeUndefined();
			setMargin(true);
			setSpacing(true);

			extensionData = new BeanItemContainer<ExtensionWrapper>(ExtensionWrapper.class);
			// Sorting always goes through this panel's compare, whatever property ids are passed
			// to sort.
			extensionData.setItemSorter(this);

			final Label label = new Label(rootUI.__(I18N_KEY_SELECT_EXTENSION_LABEL));
			label.setSizeUndefined();
			addComponent(label);

			final HorizontalLayout layout = new HorizontalLayout();
			layout.setSizeUndefined();
			layout.setMargin(false);
			layout.setSpacing(true);
			addComponent(layout);

			comboBox = new ShortcutBlockingComboBox();
			comboBox.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);

			// Don't allow new items
			comboBox.setNewItemsAllowed(false);
			comboBox.setNullSelectionAllowed(false);
			comboBox.setHeight(null);
			comboBox.setWidth("160px");
			comboBox.addValueChangeListener(this);
			comboBox.setContainerDataSource(extensionData);
			// Matches typed text anywhere in the caption, so typing "12" matches an item shown as
			// "Reception «1203»".
			comboBox.setFilteringMode(FilteringMode.CONTAINS);
			comboBox.setItemCaptionPropertyId("displayName");
			layout.addComponent(comboBox);
			layout.setComponentAlignment(comboBox, Alignment.MIDDLE_LEFT);
			layout.setExpandRatio(comboBox, 1.0f);
		}

		private void login() {
			final ExtensionWrapper selectedQueueAgent = (ExtensionWrapper) comboBox.getValue();
			if (selectedQueueAgent != null) {
				// Clearing the selection fires valueChange again; that nested login call reads
				// null and does nothing, so each pick logs in once.
				comboBox.select(null);
				loginExtension(selectedQueueAgent.getExtension());
			}
		}

		/**
		 * Gets the number of extensions available to be logged in.
		 */
		public int getExtensionCount() {
			return extensionData.size();
		}

		public void filter() {
			// Goes over all tracked wrappers, including hidden ones, so an extension that becomes
			// eligible reappears.
			for (final ExtensionWrapper extensionWrapper : extensionWrappers.values()) {
				updateExtensionWrapperVisibility(extensionWrapper);
			}
		}

		public void focusOnComboBox() {
			// Runs through rootUI.access so the focus call happens while the UI is locked.
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					comboBox.focus();
				}
			});
		}

		@Override
		public void attach() {
			super.attach();

			// Do nothing while the parent queue dashboard widget is moving
			if (parent.getParentQueueDashboardWidget().isMoving()) {
				return;
			}

			final PBXModel pbxModel = rootUI.getModule(PbxModelClientModule.class).getPbxModel();

			sort = false;
			// For each extension
			for (final Extension extension : pbxModel.getExtensions().values()) {
				addExtension(extension);
			}
			// One sort after the bulk add, matching the order compare gives by display string.
			extensionData.sort(new Object[] { "displayName" }, new boolean[] { true });
			sort = true;

			// Listen to the extension collection
			pbxModel.addCollectionChangeListener("extension", this);
		}

		@Override
		public void detach() {
			super.detach();

			// Do nothing while the parent queue dashboard widget is moving
			if (parent.getParentQueueDashboardWidget().isMoving()) {
				return;
			}

			final PBXModel pbxModel = rootUI.getModule(PbxModelClientModule.class).getPbxModel();

			// No need to listen anymore
			pbxModel.removeCollectionChangeListener("extension", this);

			// For each extension in the model
			for (final Extension extension : pbxModel.getExtensions().values()) {
				removeExtension(extension);
			}
		}

		/**
		 * Adds an extension's listeners and data
		 */
		private void addExtension(Extension extension) {
			final ExtensionWrapper agentWrapper = new ExtensionWrapper(extension);

			// Add the wrapper to the wrapper map
			extensionWrappers.put(extension, agentWrapper);

			updateExtensionWrapperVisibility(agentWrapper);

			// One permission listener per extension, so permissionModified re-checks only the
			// extension whose permission changed.
			permissions.addPermissionListener(currentUser, "agentLogin", this, extension);
		}

		/**
		 * Removes an extension's listeners and data
		 */
		private void removeExtension(Extension extension) {
			// Stop listening to login permission changes for the extension
			permissions.removePermissionListener(currentUser, "agentLogin", this, extension);

			// Remove the wrapper from the wrapper map
			final ExtensionWrapper extensionWrapper = extensionWrappers.remove(extension);

			// Null when the extension was never tracked, for example a REMOVE event for an
			// extension added while the panel was detached; then nothing is removed from the
			// container.
			if (extensionWrapper != null) {
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						extensionData.removeItem(extensionWrapper);
					}
				});
			}
		}

		public void updateExtensionVisibility(Extension extension) {
			final ExtensionWrapper extensionWrapper = extensionWrappers.get(extension);

			if (extensionWrapper != null) {
				updateExtensionWrapperVisibility(extensionWrapper);
			}
		}

		private void updateExtensionWrapperVisibility(final ExtensionWrapper extensionWrapper) {
			// Visible only if the parent does not report the extension as logged in and the user
			// can "agentLogin" on it; a logged-in extension stays hidden even with permission.
			final boolean visible =
					!parent.isExtensionLoggedIn(extensionWrapper.getExtension()) && permissions.can(
						"agentLogin", extensionWrapper.getExtension());

			// Add the wrapper to the data if visible, remove it if invisible
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					// The containsId checks make this idempotent: a repeated visible result adds
					// no duplicate, and a repeated hidden result removes nothing.
					if (!extensionData.containsId(extensionWrapper) && visible) {
						extensionData.addItem(extensionWrapper);
						if (sort) {
							extensionData.sort(new Object[] { "displayName" }, new boolean[] { true });
						}
					} else if (extensionData.containsId(extensionWrapper) && !visible) {
						extensionData.removeItem(extensionWrapper);
						// After removal the combo box reconciles its selection with the smaller
						// container.
						comboBox.sanitizeSelection();
					}
				}
			});
		}

		public class ExtensionWrapper {
			private final Extension extension;

			public ExtensionWrapper(Extension extension) {
				this.extension = extension;
			}

			public String getDisplayName() {
				return getExtensionDisplayString(extension);
			}

			public Extension getExtension() {
				return extension;
			}
		}

		public String getExtensionDisplayString(Extension extension) {
			// For display name "Reception" and number 1203 this yields "Reception «1203»", which
			// is both the caption and the sort key.
			return extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»";
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Events whose value is not an Extension are ignored; any type other than ADD is
			// handled as a removal.
			if (event.getValue() instanceof Extension) {
				final Extension extension = (Extension) event.getValue();

				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					addExtension(extension);
				} else {
					removeExtension(extension);
				}
			}
		}

		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			login();
			// Focus returns to the combo box after each pick so another extension can be chosen at
			// once.
			focusOnComboBox();
		}

		@Override
		public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {
		}

		@Override
		public int compare(Object itemId1, Object itemId2) {
			// Plain String.compareTo, so ordering is case-sensitive and character by character:
			// "Zed «1»" sorts before "alice «2»".
			return getExtensionDisplayString(((ExtensionWrapper) itemId1).getExtension()).compareTo(
				getExtensionDisplayString(((ExtensionWrapper) itemId2).getExtension()));
		}

		@Override
		public void permissionModified(User user, String permission, boolean canPerform,
				LivePermissionTarget target) {
			// The cast holds because addExtension registers this listener only with Extension
			// targets.
			updateExtensionVisibility((Extension) target);
		}
	}
}
