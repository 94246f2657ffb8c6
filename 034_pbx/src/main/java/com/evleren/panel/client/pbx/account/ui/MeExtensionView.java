/*
 * Shows one extension of the current user's account list as a 20px row, keeps its styling and
 * default-extension controls current, and turns drops into PBX requests. attach registers
 * listeners on two user parameters (default_ext, set_default_ext), a permission listener for
 * "extensionSetDefault", the ExtensionStateWatcher and the active-account listener, and detach
 * removes each of them again. Most callbacks are handed to rootUI.access and end in the abstract
 * toggle hooks, updateDisplayName or updateState, which subclasses use to render. Dropping an
 * Extension or User starts a call to this extension, dropping a CallSegment transfers that call
 * here, and a left click activates the account.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.ExtensionStateWatcher;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.OriginateToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.user.SetUserDefaultExtensionRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class MeExtensionView.
 */
public abstract class MeExtensionView extends DragAndDropComponent implements
		PropertyChangeListener, ActiveUserAccountListener,
		PermissionService.PermissionListener {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8906600064410367115L;

	/** The LOGGER. */
	private static final Logger logger = LoggerFactory
			.getLogger(MeExtensionView.class);

	/** The rootUI. */
	protected ClientRootUI rootUI;

	/** The pbx model. */
	protected final PbxModelClientModule module;

	/** The extension. */
	protected final Extension extension;

	/**
	 * Current user captured at construction; used for parameter lookups, permission listening and
	 * as the owner of the default-extension request.
	 */
	private final User user;

	/**
	 * Composition root that subclasses fill; its click listener activates this row's account.
	 */
	protected final HorizontalLayout rootLayout = new HorizontalLayout();

	/**
	 * Reports state changes of this extension, but only between init in attach and destroy in
	 * detach.
	 */
	private final ExtensionStateWatcher watcher;

	/**
	 * Whether the set-default control is enabled; attach, permissionModified and a set_default_ext
	 * parameter change all write it, so whichever ran last decides.
	 */
	protected boolean allowedToSetDefaultExt = false;
	
	protected final ExtensionAccount account;
	
	protected final UserAccountListener listener;

	/**
	 * Subclass hook showing whether this extension is the user's default; receives true only when
	 * the default extension equals this one.
	 */
	protected abstract void toggleDefaultExtension(boolean b);

	/**
	 * Subclass hook to enable or disable the set-default control; always receives the current
	 * allowedToSetDefaultExt.
	 */
	protected abstract void toggleAllowedToSetDefault(boolean b);

	/**
	 * Subclass hook to refresh the label; called on each extension state change reported by the
	 * watcher.
	 */
	protected abstract void updateDisplayName();

	/**
	 * Update default extension.
	 */
	protected void updateDefaultExtension() {
		// Update the user's default extension if allowed.
		if (allowedToSetDefaultExt) {
			// The request is built once here and captured by the anonymous UIRequest, which only
			// supplies routing and messages around it.
			final SetUserDefaultExtensionRequest request = new SetUserDefaultExtensionRequest(
					user, extension);
			// Sent asynchronously: success stays silent (no notification, null message) and only a
			// failure shows the error text below.
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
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
							// The id is rebuilt on every call from a fixed prefix plus the current
							// core server's id, so it follows whichever core server is current
							// when the request module reads it.
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem saving your default extension.";
						}

					});
		}
	}

	@Override
	public void attach() {
		super.attach();
		// Finds the parameter whose "key" equals the default-extension key; if it is absent, no
		// listener is added and toggleDefaultExtension is never called here.
		UserParameter defaultExtParam = user.getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.default_ext");
		if (defaultExtParam != null) {
			// Value changes arrive in propertyChange, which recomputes the default flag.
			defaultExtParam.addPropertyChangeListener("value",
					this);
			// Update toggleDefaultExtension.
			final Extension defaultExt = (Extension) defaultExtParam
					.getValue();
			// A null value means no default is set, so this row is shown as not default.
			if (defaultExt != null)
				toggleDefaultExtension(defaultExt.equals(extension));
			else
				toggleDefaultExtension(false);
		}
		UserParameter setDefaultExtParam = user.getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.set_default_ext");
		// Only listens here; the initial allowed flag comes from the permission check below, not
		// from this parameter's value.
		if (setDefaultExtParam != null)
			setDefaultExtParam.addPropertyChangeListener("value", this);

		// Update the active state.
		allowedToSetDefaultExt = rootUI
				.getModule(PermissionsClientModule.class)
				.can("extensionSetDefault");
		// Pushes the initial permission result, then subscribes so later changes for this user
		// reach permissionModified.
		toggleAllowedToSetDefault(allowedToSetDefaultExt);
		rootUI.getModule(PermissionsClientModule.class).addPermissionListener(
				user, "extensionSetDefault", this);

		// Starts watching before calling updateState, so the row is styled at once instead of
		// waiting for the first event.
		watcher.init();
		listener.addActiveAccountListener(this);
		updateState();
	}

	@Override
	public void detach() {
		super.detach();
		// Undoes each attach registration; the parameters are looked up again by key rather than
		// kept from attach.
		watcher.destroy();
		listener.removeActiveAccountListener(this);
		UserParameter defaultExtParam = user.getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.default_ext");
		if (defaultExtParam != null) {
			defaultExtParam.removePropertyChangeListener("value",
					this);
		}
		UserParameter setDefaultExtParam = user.getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.set_default_ext");
		if (setDefaultExtParam != null)
			setDefaultExtParam.removePropertyChangeListener("value", this);
		rootUI.getModule(PermissionsClientModule.class)
				.removePermissionListener(user, "extensionSetDefault", this);
	}

	/**
	 * Instantiates a new abstract me extension view.
	 * 
	 * @param rootUI
	 *            the rootUI
	 * @param listener
	 *            the user account listener
	 * @param account
	 *            the extension account
	 */
	public MeExtensionView(ClientRootUI rootUI, UserAccountListener listener,
			ExtensionAccount account) {
		// Drop types accepted by DragAndDropComponent, with the extension as this component's own
		// value; handleDrop acts on User, CallSegment and Extension only.
		super(new Class[] { User.class, CallSegment.class, Extension.class,
				PhoneNumber.class }, account.getExtension());
		this.rootUI = rootUI;
		this.module = rootUI.getModule(PbxModelClientModule.class);
		this.extension = account.getExtension();
		this.listener = listener;
		this.account = account;
		setWidth("100%");
		setHeight("20px");
		this.user = rootUI.getCurrentUser();
		// Watcher callbacks go through rootUI.access, then refresh the label and the style in that
		// order.
		this.watcher = new ExtensionStateWatcher(extension) {
			protected void extensionStateChanged() {
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						updateDisplayName();
						updateState();
					}
				});

			}
		};
		this.rootLayout.setWidth("100%");
		this.rootLayout.setHeight("20px");

		
		rootLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

			private static final long serialVersionUID = -5407685934532230414L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				// Only the left mouse button activates the account; other buttons are ignored.
				if (event.getButton() == MouseEventDetails.MouseButton.LEFT)
					listener.activateAccount(account);
			}
		});

		setCompositionRoot(rootLayout);
	}

	/**
	 * Empty by default; updateState calls it with the listener's active account so subclasses can
	 * mark the active row.
	 */
	@Override
	public void activeAccountChanged(UserAccount activeAccount) {
	}

	/**
	 * Update state.
	 */
	protected void updateState() {
		// First passes the current active account through activeAccountChanged, then sets style
		// names from the extension's most active state.
		activeAccountChanged(listener.getActiveAccount());
		ClientPbxUtilities.updateStyleNames(this,
				ClientPbxUtilities.getMostActiveState(extension));
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// Events whose source is not a UserParameter are ignored.
				if (event.getSource() instanceof UserParameter) {
					logger.debug("UserParameter changed: {}",
							event.getSource());
					UserParameter param = (UserParameter) event.getSource();
					if (param.getKey().equals(
							"com.evleren.panel.pbx.user.param.default_ext")) {
						// Recomputes through findDefaultExtension(user) instead of reading the
						// event's new value; equals is called on extension, so a null default
						// gives false.
						toggleDefaultExtension(extension
								.equals(ClientPbxUtilities
										.findDefaultExtension(user)));
					} else if (param.getKey().equals(
							"com.evleren.panel.pbx.user.param.set_default_ext")) {
						// Expects a ModelObjectWrapper holding a Boolean; any other type throws
						// ClassCastException, and a null Boolean throws NullPointerException on
						// unboxing.
						allowedToSetDefaultExt = (Boolean) ((ModelObjectWrapper<?>) param.getValue()).getObject();
						toggleAllowedToSetDefault(allowedToSetDefaultExt);
					}

				}
			}
		});
	}

	@Override
	public void permissionModified(User user, String key, boolean allowed,
			LivePermissionTarget target) {
		// Reference comparison, so only events for the same User instance count; the allowed
		// argument is ignored and can() is queried again, without going through rootUI.access.
		if (user == this.user) {
			allowedToSetDefaultExt = rootUI
					.getModule(PermissionsClientModule.class).can(user,
							"extensionSetDefault");
			toggleAllowedToSetDefault(allowedToSetDefaultExt);
		}
	}

	@Override
	protected void handleDrop(DragAndDropEvent event, Object object) {
		// The dropped extension becomes the call source and this view's extension the destination.
		if (object instanceof Extension) {
			// Originate to extension
			Extension src = (Extension) object;
			Extension dest = extension;
			final Request request = new OriginateToExtensionRequest(
					rootUI.getCurrentUser(), dest, src);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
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
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem initiating the call.";
						}

					});
		} else if (object instanceof User) {
			// Originate to extension
			Extension src = ClientPbxUtilities
					.findDefaultExtension((User) object);
			// The source is the dropped user's default extension; whatever findDefaultExtension
			// returns, null included, goes into the request unchanged.
			Extension dest = extension;
			final Request request = new OriginateToExtensionRequest(
					rootUI.getCurrentUser(), dest, src);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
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
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem initiating the call.";
						}

					});
		} else if (object instanceof CallSegment) {
			// Transfer to extension
			final CallSegment callSegment = (CallSegment) object;
			// Transfers the dropped call segment to this extension, with false as the last
			// argument.
			final Request request = new TransferToExtensionRequest(
					rootUI.getCurrentUser(), callSegment, extension, false);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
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
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem transferring the call.";
						}

					});
		}
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Identifies the view by extension number.
		return "MeExtensionView[ext=" + extension.getExtensionNumber() + "]";
	}

}
